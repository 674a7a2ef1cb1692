/*
 * Builds a DefaultLogContext for one invocation. It resolves the method on the target class and
 * reads that method's Log annotation into metadata. It then fills the map with each argument under
 * its parameter name, followed by args and target.
 */
package com.renbetec.gone.logging.support.aop;

import com.renbetec.gone.logging.LogContext;
import com.renbetec.gone.logging.LogContextFactory;
import com.renbetec.gone.logging.LogMetadata;
import com.renbetec.gone.logging.annotation.Log;
import com.renbetec.gone.logging.support.DefaultLogContext;

import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.aop.support.AopUtils;
import org.springframework.core.DefaultParameterNameDiscoverer;
import org.springframework.core.ParameterNameDiscoverer;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * 方法调用的日志上下文工厂：上下文含 {@link Log} 元数据、以参数名为键的各参数、
 * 参数数组 {@code args} 以及调用目标 {@code target}
 */
public class MethodInvocationLogContextFactory implements LogContextFactory<MethodInvocation> {
    private static final ParameterNameDiscoverer PARAMETER_NAME_DISCOVERER = new DefaultParameterNameDiscoverer();

    @Override
    public LogContext createLogContext(MethodInvocation invocation) {
        Object target = invocation.getThis();
        // Using the target-class method lets both the annotation and the parameter names come from
        // the implementation rather than an interface declaration.
        Method method = AopUtils.getMostSpecificMethod(invocation.getMethod(), AopUtils.getTargetClass(target));
        LogContext context = new DefaultLogContext(new LogMetadata(AnnotationUtils.findAnnotation(method, Log.class)));
        Object[] args = invocation.getArguments();
        String[] names = PARAMETER_NAME_DISCOVERER.getParameterNames(method);
        // When parameter names cannot be discovered, names is null and no per-name entries are
        // added. Arguments then stay reachable only by index through args.
        for (int i = 0; null != names && i < names.length; i++) {
            context.put(names[i], args[i]);
        }
        // These are put after the parameters, so a parameter named args or target is overwritten.
        context.put("args", args);
        context.put("target", target);
        return context;
    }
}

/*
 * AOP Alliance interceptor with no logic of its own. It forwards each invocation to the injected
 * handler and returns whatever the handler returns or throws. The handler must be set before the
 * first call arrives.
 */
package com.renbetec.gone.logging.support.aop;

import com.renbetec.gone.logging.support.MethodInvokeLoggingHandler;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;

/**
 * 将每次方法调用交给 {@link MethodInvokeLoggingHandler} 处理
 */
public class MethodInvokeLogInterceptor implements MethodInterceptor {
    private MethodInvokeLoggingHandler methodInvokeLoggingHandler;

    @Override
    public Object invoke(MethodInvocation invocation) throws Throwable {
        return methodInvokeLoggingHandler.handle(invocation);
    }

    public void setMethodInvokeLoggingHandler(MethodInvokeLoggingHandler methodInvokeLoggingHandler) {
        this.methodInvokeLoggingHandler = methodInvokeLoggingHandler;
    }
}

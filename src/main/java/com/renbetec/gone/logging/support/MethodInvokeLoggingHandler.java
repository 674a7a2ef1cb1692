/*
 * Wraps one intercepted call. It builds a log context from the invocation, runs the call inside
 * that context and records the outcome. It then hands the context to the appender and finally
 * returns the result or rethrows the original throwable. The factory and the appender can both be
 * replaced through setters; by default the resolved message is written at info level.
 */
package com.renbetec.gone.logging.support;

import com.renbetec.gone.logging.LogAppender;
import com.renbetec.gone.logging.LogContext;
import com.renbetec.gone.logging.LogContextFactory;
import com.renbetec.gone.logging.support.aop.MethodInvocationLogContextFactory;

import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 方法调用记录：在日志上下文中执行方法，记下结果 {@code result} 和异常 {@code exception}
 * （未发生的一项为 {@code null}），然后输出日志
 */
public class MethodInvokeLoggingHandler {
    private static final Logger LOG = LoggerFactory.getLogger(MethodInvokeLoggingHandler.class);

    private LogContextFactory<MethodInvocation> logContextFactory = new MethodInvocationLogContextFactory();

    private LogAppender logAppender = context -> LOG.info(context.getMessage());

    public Object handle(MethodInvocation invocation) throws Throwable {
        LogContext context = logContextFactory.createLogContext(invocation);
        // A disabled context skips execute and the appender entirely, so no thread binding and no
        // message resolution take place.
        if (!context.isEnabled()) {
            return invocation.proceed();
        }

        // A one-element array lets the lambda pass the throwable out, since captured locals must
        // be effectively final.
        Throwable[] thrown = new Throwable[1];
        Object result = context.execute(() -> {
            try {
                Object r = invocation.proceed();
                context.put("result", r);
                // Both keys are set on each path, so a template can test exception == null without
                // failing on a missing key.
                context.put("exception", null);
                return r;
            } catch (Throwable t) {
                thrown[0] = t;
                context.put("result", null);
                context.put("exception", t);
                return null;
            }
        });
        // The appender runs after execute has restored the thread binding, so it cannot reach this
        // context through ResourceThreadState.
        logAppender.append(context);
        if (null != thrown[0]) {
            throw thrown[0];
        }
        return result;
    }

    public void setLogContextFactory(LogContextFactory<MethodInvocation> logContextFactory) {
        this.logContextFactory = logContextFactory;
    }

    public void setLogAppender(LogAppender logAppender) {
        this.logAppender = logAppender;
    }
}

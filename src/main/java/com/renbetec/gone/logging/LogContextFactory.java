package com.renbetec.gone.logging;

/**
 * 日志上下文对象创建工厂
 *
 * @param <T> 创建日志上下文所依赖的上下文
 */
public interface LogContextFactory<T> {
    /**
     * 使用上下文 {@code context}，创建日志上下文
     *
     * @param context 创建日志上下文所依赖的上下文
     * @return {@code context}的日志上下文
     */
    LogContext createLogContext(T context);
}

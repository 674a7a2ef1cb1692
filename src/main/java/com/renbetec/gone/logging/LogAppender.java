package com.renbetec.gone.logging;

/**
 * 日志输出器
 */
public interface LogAppender {
    /**
     * 输出一条已完成的日志
     *
     * @param context 日志上下文
     */
    void append(LogContext context);
}

package com.renbetec.gone.logging;

import java.util.Map;
import java.util.concurrent.Callable;

/**
 * 日志上下文，支持GL表达式解析
 */
public interface LogContext extends Map<String, Object> {
    /**
     * 日志上下文在线程间传递时的主键键值
     */
    String CONTEXT_THREAD_KEY = LogContext.class.getName() + ".THREAD-CONTEXT";

    /**
     * 获取指定键的上下文值
     *
     * @param key 键
     * @return 键对应的值
     */
    Object get(String key);

    /**
     * 用上下文存放键值对
     *
     * @param key   键
     * @param value 值
     * @return 原来key的值，如果key原来无值，则返回为 {@code null}
     */
    Object put(String key, Object value);

    /**
     * 以当前的上下文为当前线程的上下文执行指定的过程，并将执行的结果返回
     *
     * @param c 执行过程
     * @param <V> 过程返回值类型
     * @return 执行结果值
     */
    <V> V execute(Callable<V> c);

    /**
     * 获取日志元数据
     *
     * @return 日志元数据
     */
    LogMetadata getMetadata();

    /**
     * 此上下文启用标志位
     *
     * @return {@code true}为启用上下文
     */
    boolean isEnabled();

    /**
     * 获取该日志内容
     *
     * @return 日志内容
     */
    String getMessage();

    /**
     * 获取日志内容模板
     *
     * @return 日志内容模板
     */
    String getTemplate();

    /**
     * 解析GL表达式，并根据上下文，将表达式值以字符串形式返回
     *
     * @param expr GL表达式，形如“{变量|函数}”
     * @return 表达式的值
     */
    String resolve(String expr);

    /**
     * 解析GL表达式
     * @param expr GL表达式，形如“{变量|函数}”
     * @param type 返回值类型
     * @param <T>  返回值范型
     * @return 解析表达式的值
     */
    <T> T resolve(String expr, Class<T> type);
}

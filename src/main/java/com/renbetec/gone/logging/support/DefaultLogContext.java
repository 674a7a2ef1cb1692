/*
 * Holds the values a log message may name in a map, and evaluates SpEL templates against that map.
 * The same map serves as the root object, read by key through MapAccessor, and as the variable
 * set. execute binds this context to the current thread for the length of one callable. Code
 * running inside it can then fetch the context and add entries before the message is resolved.
 */
package com.renbetec.gone.logging.support;

import com.renbetec.gone.logging.LogContext;
import com.renbetec.gone.logging.LogMetadata;
import com.renbetec.gone.util.ResourceThreadState;
import com.renbetec.gone.util.ThreadState;

import java.lang.reflect.UndeclaredThrowableException;
import java.util.HashMap;
import java.util.concurrent.Callable;

import org.springframework.context.expression.MapAccessor;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.ParserContext;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

/**
 * 日志上下文，GL表达式的每个 “{...}” 部分作为 Spring 表达式（SpEL）对上下文求值：
 * {@code {name}} 读取键 name，{@code {#name}} 读取同名变量
 */
public class DefaultLogContext extends HashMap<String, Object> implements LogContext {
    private static final long serialVersionUID = 1L;

    /**
     * One parser serves every context. Each resolve call parses its expression again, and nothing
     * is cached.
     */
    private static final ExpressionParser PARSER = new SpelExpressionParser();

    /**
     * With { and } as delimiters, text outside the braces stays literal. For example, "greet
     * {name}" with name bob yields "greet bob".
     */
    private static final ParserContext TEMPLATE = new TemplateParserContext("{", "}");

    private final LogMetadata metadata;

    public DefaultLogContext(LogMetadata metadata) {
        this.metadata = metadata;
    }

    @Override
    public Object get(String key) {
        return super.get(key);
    }

    /**
     * 执行期间当前线程的日志上下文可以通过
     * {@code ResourceThreadState.get(LogContext.CONTEXT_THREAD_KEY)} 取得
     */
    @Override
    public <V> V execute(Callable<V> c) {
        // Binding before the call and restoring in finally puts back whatever context was bound
        // outside. Nested executes therefore unwind correctly, even when the callable throws.
        ThreadState state = new ResourceThreadState(CONTEXT_THREAD_KEY, this);
        state.bind();
        try {
            return c.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new UndeclaredThrowableException(e);
        } finally {
            state.restore();
        }
    }

    @Override
    public LogMetadata getMetadata() {
        return metadata;
    }

    @Override
    public boolean isEnabled() {
        return metadata.isEnabled();
    }

    @Override
    public String getMessage() {
        return resolve(getTemplate());
    }

    @Override
    public String getTemplate() {
        return metadata.getTemplate();
    }

    @Override
    public String resolve(String expr) {
        return resolve(expr, String.class);
    }

    @Override
    public <T> T resolve(String expr, Class<T> type) {
        // A new evaluation context is built on every call, so the variables reflect the map's
        // entries at resolve time, including result and exception added after creation.
        StandardEvaluationContext context = new StandardEvaluationContext(this);
        // Without MapAccessor, a bare name such as {name} would be looked up as a property of the
        // HashMap object rather than as a key.
        context.addPropertyAccessor(new MapAccessor());
        context.setVariables(this);
        return PARSER.parseExpression(expr, TEMPLATE).getValue(context, type);
    }
}

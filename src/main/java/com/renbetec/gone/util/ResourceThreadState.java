/*
 * Binds a key to a value in a per-thread map for the span between bind and restore. bind copies
 * the thread's current map before adding the key, so the outer map is never changed. restore puts
 * the saved map back, so nested bindings unwind in reverse order.
 */
package com.renbetec.gone.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 将一个键值绑定到当前线程，当前线程可以通过 {@link #get(String)} 取得绑定的值
 */
public class ResourceThreadState implements ThreadState {
    private static final ThreadLocal<Map<String, Object>> RESOURCES = new ThreadLocal<>();

    private final String key;

    private final Object value;

    private Map<String, Object> original;

    public ResourceThreadState(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    /**
     * 取得当前线程绑定的值
     *
     * @param key 键
     * @return 值，未绑定则返回 {@code null}
     */
    public static Object get(String key) {
        Map<String, Object> resources = RESOURCES.get();
        return (null == resources) ? null : resources.get(key);
    }

    @Override
    public void bind() {
        // Each bind needs a matching restore on the same instance and thread.
        original = RESOURCES.get();
        Map<String, Object> resources = (null == original) ? new HashMap<>() : new HashMap<>(original);
        resources.put(key, value);
        RESOURCES.set(resources);
    }

    @Override
    public void restore() {
        if (null == original) {
            RESOURCES.remove();
        } else {
            RESOURCES.set(original);
        }
        original = null;
    }

    @Override
    public void clear() {
        // This removes every key bound on the thread, not only this one.
        RESOURCES.remove();
    }
}

/*
 * Copies the values of a Log annotation into final fields once, so later readers need no
 * reflection. The template comes from the annotation's value element. The constructor reads each
 * element directly, so the annotation passed in must not be null.
 */
package com.renbetec.gone.logging;

import com.renbetec.gone.logging.annotation.Log;

/**
 * 日志元数据，即 {@link Log} 注解的内容
 */
public class LogMetadata {
    private final String name;

    private final boolean enabled;

    private final int level;

    private final String[] tags;

    private final String template;

    public LogMetadata(Log log) {
        this.name = log.name();
        this.enabled = log.enabled();
        this.level = log.level();
        this.tags = log.tags();
        this.template = log.value();
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getLevel() {
        return level;
    }

    public String[] getTags() {
        return tags;
    }

    /**
     * 日志内容模板，即 {@link Log#value()}
     *
     * @return 日志内容模板
     */
    public String getTemplate() {
        return template;
    }
}

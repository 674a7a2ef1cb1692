/*
 * Marks methods, visible at runtime through reflection, with a required log template in value plus
 * an optional name, enabled flag, level and tags.
 */
package com.renbetec.gone.logging.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 日志注解
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Log {
    String name() default "#default#";

    boolean enabled() default true;

    int level() default 0;

    String[] tags() default {};

    String value();
}

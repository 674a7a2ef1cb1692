/*
 * Resolves the called method to the version declared on the target class before searching for Log.
 * An annotation on the implementation therefore counts even when the call arrives through an
 * interface. Matching is static and ignores arguments.
 */
package com.renbetec.gone.logging.support.aop;

import com.renbetec.gone.logging.annotation.Log;

import java.lang.reflect.Method;

import org.springframework.aop.support.AopUtils;
import org.springframework.aop.support.StaticMethodMatcherPointcut;
import org.springframework.core.annotation.AnnotationUtils;

/**
 * 匹配标注了 {@link Log} 的方法，注解可以在类的方法上，也可以在其实现的接口方法上
 */
public class LogMeasuringMethodPointcut extends StaticMethodMatcherPointcut {

    @Override
    public boolean matches(Method method, Class<?> targetClass) {
        return null != AnnotationUtils.findAnnotation(AopUtils.getMostSpecificMethod(method, targetClass), Log.class);
    }
}

/*
 * Maps the method-logging element of this XML namespace to MethodLoggingBeanDefinitionParser,
 * using one static parser instance shared by every handler.
 */
package com.renbetec.gone.config;

import com.renbetec.gone.logging.config.MethodLoggingBeanDefinitionParser;

import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

/**
 * 命名空间处理器
 */
public class GoneNamespaceHandler extends NamespaceHandlerSupport {
    private static final BeanDefinitionParser METHOD_LOGGING_BDP = new MethodLoggingBeanDefinitionParser();

    public void init() {
        // Spring calls init before it parses any element of this namespace, so the mapping is in
        // place when the element is met.
        registerBeanDefinitionParser("method-logging", METHOD_LOGGING_BDP);
    }
}

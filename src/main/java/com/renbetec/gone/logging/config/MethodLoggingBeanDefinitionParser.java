/*
 * Parses the method-logging XML element into a DefaultPointcutAdvisor bean that pairs a
 * LogMeasuringMethodPointcut with a MethodInvokeLogInterceptor. The interceptor gets an inner
 * MethodInvokeLoggingHandler whose log context factory and appender come from the element's
 * attributes. Parsing also registers an auto-proxy creator if none exists, so the advisor is
 * applied to matching beans.
 */
package com.renbetec.gone.logging.config;

import com.renbetec.gone.logging.support.MethodInvokeLoggingHandler;
import com.renbetec.gone.logging.support.aop.LogMeasuringMethodPointcut;
import com.renbetec.gone.logging.support.aop.MethodInvokeLogInterceptor;

import org.springframework.aop.config.AopNamespaceUtils;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.AbstractSingleBeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * Spring XML命名空间扩展：用于方法调用记录，在Spring配置文件某处使用如下配置即可进行插件织入，
 * 实现方法调用记录
 * <pre>{@code <gw:method-logging id="methodLogging"/>}</pre>
 */
public class MethodLoggingBeanDefinitionParser extends AbstractSingleBeanDefinitionParser {
    @Override
    protected boolean shouldGenerateIdAsFallback() {
        // Lets the element be written without an id; a bean name is generated instead.
        return true;
    }

    @Override
    protected Class<?> getBeanClass(Element element) {
        return DefaultPointcutAdvisor.class;
    }

    @Override
    protected void doParse(Element element, ParserContext parserContext, BeanDefinitionBuilder builder) {
        super.doParse(element, parserContext, builder);
        AopNamespaceUtils.registerAspectJAnnotationAutoProxyCreatorIfNecessary(parserContext, element);

        // DOM getAttribute returns an empty string for a missing attribute, hence the isEmpty
        // checks below.
        String factory = element.getAttribute("factory");
        String logger = element.getAttribute("appender");
        String factoryRef = element.getAttribute("context-factory-ref");
        String loggerRef = element.getAttribute("appender-ref");

        BeanDefinitionBuilder handlerBuilder = BeanDefinitionBuilder
                .rootBeanDefinition(MethodInvokeLoggingHandler.class);
        // Each dependency can be given as a bean reference or as a class name built into an inner
        // bean; both set the same property, and when both are present the class-name value, added
        // later, replaces the reference.
        if (null != factoryRef && !factoryRef.isEmpty()) {
            handlerBuilder.addPropertyReference("logContextFactory", factoryRef);
        }
        if (null != factory && !factory.isEmpty()) {
            handlerBuilder.addPropertyValue("logContextFactory",
                    BeanDefinitionBuilder.rootBeanDefinition(factory).getBeanDefinition());
        }
        if (null != loggerRef && !loggerRef.isEmpty()) {
            handlerBuilder.addPropertyReference("logAppender", loggerRef);
        }
        if (null != logger && !logger.isEmpty()) {
            handlerBuilder.addPropertyValue("logAppender",
                    BeanDefinitionBuilder.rootBeanDefinition(logger).getBeanDefinition());
        }
        BeanDefinitionBuilder interceptorBuilder = BeanDefinitionBuilder
                .rootBeanDefinition(MethodInvokeLogInterceptor.class);
        interceptorBuilder.addPropertyValue("methodInvokeLoggingHandler",
                handlerBuilder.getBeanDefinition());

        builder.addPropertyValue("advice", interceptorBuilder.getBeanDefinition());
        // The pointcut is a new instance stored directly as a property value rather than as a bean
        // definition.
        builder.addPropertyValue("pointcut", new LogMeasuringMethodPointcut());
    }
}

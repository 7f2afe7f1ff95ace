/*
 * Lazily created singleton that owns one class-path Spring context. getInstance builds the context
 * on first call, and getBean looks beans up by name in it.
 */
package com.mitebex.apex.datasynchronizer.configuration;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Holds the beans of the synchronizer's own configuration: the file handlers "xsdFileHandler"
 * (configuration schema) and "xsltFileHandler" (stylesheet that turns a configuration into the
 * synchronizer context). The context is loaded from the class path on first use and kept for the
 * rest of the JVM.
 */
public final class ConfigurationBeanFactory {

    private static final String CONFIGURATION_CONTEXT_FILE = "resources/spring/configurationApplicationContext.xml";

    private static ConfigurationBeanFactory instance;

    private final ApplicationContext context;

    private ConfigurationBeanFactory(ApplicationContext context) {
        this.context = context;
    }

    /**
     * synchronized so that two threads making the first call at once cannot each build a context.
     * If loading the file throws, instance stays null and the next call tries again.
     */
    public static synchronized ConfigurationBeanFactory getInstance() {
        if (instance == null) {
            instance = new ConfigurationBeanFactory(new ClassPathXmlApplicationContext(CONFIGURATION_CONTEXT_FILE));
        }
        return instance;
    }

    public Object getBean(String name) {
        return context.getBean(name);
    }
}

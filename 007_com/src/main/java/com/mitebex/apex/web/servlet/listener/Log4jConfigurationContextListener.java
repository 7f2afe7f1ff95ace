/*
 * Sets up Log4j through Spring's Log4jWebConfigurer when the web context starts and shuts it down
 * when the context is destroyed. Before configuring, it can install a custom Log4j repository
 * selector named by a context init parameter, unless the system property below is already set.
 * Initialization runs with the thread's context class loader switched to this listener's loader.
 * Any failure is only written to the servlet context log.
 */
package com.mitebex.apex.web.servlet.listener;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.LogManager;
import org.apache.log4j.spi.RepositorySelector;
import org.springframework.web.util.Log4jWebConfigurer;

public class Log4jConfigurationContextListener implements ServletContextListener {
    /**
     * The presence of this system property, whatever its value, makes setSelector skip installing
     * a selector.
     */
    private static final String REPOSITORY_SELECTOR_PROPERTY = "telviro.log4j.repository.selector";
    /**
     * Context init parameter holding the fully qualified class name of the RepositorySelector to
     * install.
     */
    private static final String PARAM_LOG4J_PREF_SELECTOR = "log4jSelector";

    @Override // javax.servlet.ServletContextListener
    public void contextInitialized(ServletContextEvent event) {
        initializeLogging(event.getServletContext());
    }

    @Override // javax.servlet.ServletContextListener
    public void contextDestroyed(ServletContextEvent event) {
        shutdownLogging(event.getServletContext());
    }

    public void shutdownLogging(ServletContext context) {
        context.log("Cleaning up Log4j resources for context: " + context.getServletContextName() + "...");
        Log4jWebConfigurer.shutdownLogging(context);
        context.log("Log4j cleaned up.");
    }

    private void initializeLogging(ServletContext context) {
        // Stays null only if reading the loader is refused, and then the finally block leaves the
        // loader alone.
        ClassLoader currentClassLoader = null;
        try {
            currentClassLoader = Thread.currentThread().getContextClassLoader();
            Thread.currentThread().setContextClassLoader(Log4jConfigurationContextListener.class.getClassLoader());
        } catch (SecurityException e) {
            // keep the current context class loader
        }
        try {
            // The selector is set first so that the initLogging call below already runs against
            // it.
            setSelector(context);
            Log4jWebConfigurer.initLogging(context);
        } catch (Throwable th) {
            context.log("Logging initialization failed.", th);
        } finally {
            if (currentClassLoader != null) {
                Thread.currentThread().setContextClassLoader(currentClassLoader);
            }
        }
    }

    private void setSelector(ServletContext context) {
        if (System.getProperty(REPOSITORY_SELECTOR_PROPERTY) != null) {
            context.log("Preferred selector already supplied.");
            return;
        }
        String selectorClass = context.getInitParameter(PARAM_LOG4J_PREF_SELECTOR);
        if (selectorClass == null) {
            context.log("No preferred selector supplied. Using default repository selector...");
            return;
        }
        try {
            // A fresh guard that is not kept anywhere, so no later caller can present it to
            // LogManager to replace this selector.
            Object guard = new Object();
            // Loads and initializes the class through the context loader, which is this listener's
            // own loader when the switch in initializeLogging succeeded.
            Class clazz = Class.forName(selectorClass, true, Thread.currentThread().getContextClassLoader());
            RepositorySelector selector = (RepositorySelector) clazz.newInstance();
            LogManager.setRepositorySelector(selector, guard);
        } catch (ClassNotFoundException e) {
            context.log("Preferred selector not found. Using default repository selector...");
        } catch (InstantiationException e) {
            context.log("Error in instantiation of preferred selector. Using default repository selector...");
        } catch (IllegalAccessException e) {
            context.log("Unable to access preferred selector. Using default repository selector...");
        } catch (IllegalArgumentException e) {
            // Log4j throws this when a selector was already installed under a different guard, and
            // the existing selector then stays in place.
            context.log("Preferred repository selector not installed because one has already exists.  No problem, using existing selector...");
        }
    }
}

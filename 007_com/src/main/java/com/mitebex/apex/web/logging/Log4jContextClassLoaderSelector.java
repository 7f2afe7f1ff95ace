package com.mitebex.apex.web.logging;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.log4j.Hierarchy;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggerRepository;
import org.apache.log4j.spi.RepositorySelector;
import org.apache.log4j.spi.RootLogger;

 /**
  * Keeps a separate log4j hierarchy per thread context class loader, so each loader logs
  * independently.
  */
 public class Log4jContextClassLoaderSelector implements RepositorySelector {

     /**
      * WeakHashMap guarantees that the references to classloaders and
      * hierarchies will be automatically cleared if the classloader
      * itself goes out of scope. So when a particular classloader is
      * garbage collected by the JVM, we can count on the references
      * inside this HashMap getting garbage collected as well.
      */
     private final Map<ClassLoader,Hierarchy> hierMap =
          Collections.synchronizedMap(new WeakHashMap<ClassLoader,Hierarchy>());
     
    /**
     * System property naming the repository selector in use
     */
     private static final String REPOSITORY_SELECTOR_PROPERTY = "telviro.log4j.repository.selector";


     /**
      * Sets a JVM-wide system property on every construction, overwriting any earlier value.
      */
     public Log4jContextClassLoaderSelector() {
            // records this class as the repository selector in use
            System.setProperty(REPOSITORY_SELECTOR_PROPERTY, "Log4jContextClassLoaderSelector");
     }
    	 
     public LoggerRepository getLoggerRepository() {
         /*
          * the loggerRepository is linked to the contextclassloader
          */
         ClassLoader cl =
             Thread.currentThread().getContextClassLoader();

         LoggerRepository repository = (LoggerRepository) hierMap.get(cl);

         if (repository != null) {
             return repository;
         }

        // A hierarchy created here starts with its root logger at DEBUG until it is configured.
        Hierarchy hierarchy =
             new Hierarchy(new RootLogger((Level.DEBUG)));

         // The map holds its class loader keys weakly, so this entry does not keep the loader
         // alive.
         hierMap.put(cl, hierarchy);

         repository = (LoggerRepository) hierarchy;

         return repository;                 
     }
 }

/*
 * Runs a database patch update when the web context starts, using the data source bean from the
 * Spring root web application context. If the update fails with the database exception, the whole
 * JVM exits with status -1. Nothing is done on shutdown.
 */
package com.mitebex.apex.web.servlet.listener;

import com.mitebex.apex.dao.TelviRoDataSource;
import com.mitebex.apex.exceptions.TelviRoDatabaseException;
import com.mitebex.installer.database.PatchDatabaseUpdateHandler;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.springframework.context.ApplicationContext;

public class PatchDatabaseUpdateContextListener implements ServletContextListener {
    private static final String DATA_SOURCE_BEAN = "telviRoDataSource";

    @Override // javax.servlet.ServletContextListener
    public void contextInitialized(ServletContextEvent event) {
        // Reads Spring's root context attribute directly, so whatever stores that context must run
        // before this listener.
        ApplicationContext appCtx = (ApplicationContext) event.getServletContext().getAttribute("org.springframework.web.context.WebApplicationContext.ROOT");
        TelviRoDataSource adataSource = (TelviRoDataSource) appCtx.getBean(DATA_SOURCE_BEAN);
        try {
            PatchDatabaseUpdateHandler updateHandler = new PatchDatabaseUpdateHandler(adataSource);
            updateHandler.updateDatabase();
        } catch (TelviRoDatabaseException e) {
            // Ends the whole JVM, not just this web context, so every other application in the
            // same process stops too.
            System.exit(-1);
        }
    }

    @Override // javax.servlet.ServletContextListener
    public void contextDestroyed(ServletContextEvent event) {
    }
}

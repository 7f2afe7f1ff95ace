/*
 * Runs the patch update from the command line. The connection opened for printing metadata is
 * separate from the one the handler takes from the same data source. Any exception from building
 * the context, the handler or the update propagates out of main.
 */
package com.mitebex.installer.database;

import com.mitebex.apex.dao.TelviRoDataSource;

import java.sql.Connection;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Command-line entry point. It loads the Spring context from the classpath, takes the
 * "telviRoDataSource" bean, prints connection details, and runs the patch update.
 */
public class PatchDatabaseUpdateLauncher {

    public static void main(String[] args) throws Exception {
        final String configFile = "resources/spring/integration/applicationContext.xml";

        final ApplicationContext ac = new ClassPathXmlApplicationContext(configFile);
        final TelviRoDataSource datasource = (TelviRoDataSource) ac.getBean("telviRoDataSource");
        
        displayConnectionInfo(datasource.getConnection());
        final PatchDatabaseUpdateHandler patchHandler = new PatchDatabaseUpdateHandler(datasource);
        // Returns without work when the update folder is missing or empty.
        patchHandler.updateDatabase();

    }

    public static void displayConnectionInfo(Connection conn) throws Exception {
        displayInformation("Database: " + conn.getMetaData().getDatabaseProductName());
        displayInformation("Version : " + conn.getMetaData().getDatabaseProductVersion());
        displayInformation("Major   : " + conn.getMetaData().getDatabaseMajorVersion());
        displayInformation("Minor   : " + conn.getMetaData().getDatabaseMinorVersion());
    }

    /**
     * Writes to the debug log and to standard output, so the details show even when debug logging
     * is off.
     */
    public static void displayInformation(String msg) {
        Logger.getLogger(PatchDatabaseUpdateLauncher.class).debug(msg);
        System.out.println(msg);
    }

}

/*
 * Lazily builds one Spring application context from a classpath XML file and fetches the log
 * manager bean from it. Both are cached in static fields, so later calls reuse the same instances.
 * Asking for the manager first creates the context if needed.
 */
package com.mitebex.apex.datasynchronizer;

import com.mitebex.apex.TelviRoObject;

import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Context which contains the logger which will be used for the synchronizer.
 * 
 */
public class DataSynchronizerLogContext extends TelviRoObject {

	private static final String LOGGER_CONFIG_FILE = "resources/spring/logApplicationContext.xml";
	private static final String DATA_SYNCHRONIZER_LOG_MANAGER = "dataSynchronizerLogManager";

	private static ApplicationContext logApplicationContext;
	private static DataSynchronizerLogManager dataSynchronizerLogManager;

	public static ApplicationContext getLoggerApplicationContext() {
		if (logApplicationContext == null) {
			logApplicationContext = new ClassPathXmlApplicationContext(LOGGER_CONFIG_FILE);
		}
		return logApplicationContext;
	}

	public static DataSynchronizerLogManager getDataSynchronizerLogManager() {
		if (dataSynchronizerLogManager == null) {
			// The bean name must match a bean in the XML file, and the cast expects that bean to
			// be a DataSynchronizerLogManager.
			dataSynchronizerLogManager = (DataSynchronizerLogManager) getLoggerApplicationContext().getBean(DATA_SYNCHRONIZER_LOG_MANAGER);
		}
		return dataSynchronizerLogManager;
	}
}

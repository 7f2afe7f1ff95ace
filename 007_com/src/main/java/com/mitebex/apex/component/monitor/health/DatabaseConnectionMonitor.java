package com.mitebex.apex.component.monitor.health;

import java.util.Date;

public interface DatabaseConnectionMonitor {

	/**
	 * checkDatabaseConnection
	 * 
	 * Attempts to get a connection to the database using the datasource information.
	 * This uses the java.sql.DriverManager instead of pooling.
	 * 
	 * @return True if the connection status changed
	 */
	public boolean checkDatabaseConnection();

	/**
	 * @return The last connection status.
	 */
	public boolean isConnected();

	public Date getLastDatabaseConnectionTime();
}

package com.mitebex.apex.dao;

import java.util.Date;

/**
 * One entry in a list of failover connection configurations, identified by getConfigIndex.
 * TelviRoDataSource.initialize copies the driver, URL, user and password into the pool once. If
 * failover changes the configuration, an already-initialized pool does not see it until initialize
 * runs again.
 */
public interface DatabaseConnection {
	
	/**
	 * A valid JDBC Driver Class
	 * @return the JDBC Driver Class
	 */
	public String getDriverClass();
	
	/**
	 * A valid connect string for the JDBC Driver class.
	 * 
	 * @return the connect string.
	 */
	public String getJdbcUrl();
	
	/**
	 * The password corresponding to the user id.
	 * 
	 * @return the password.
	 */
	public String getPassword();	
	
	/**
	 * The user name of the user
	 * 
	 * @return the user name.
	 */
	public String getUser();
	
	/**
	 * The index of the config within the list of failover configurations
	 * 
	 * @return the configuration index.
	 */
    public int getConfigIndex();	
    
    /**
     * Check to see if it is time to fail over. This method differs from failover because it will increment the number of failover attempts taken since the
     * last success.
     * 
     * @param lastAttemptTime
     * @return
     */
    public boolean shouldFailover(Date lastAttemptTime);
	
    /**
     * Check to see if there is a failover configured.
     * @return
     */
    public boolean isFailoverConfigured();
    
    /**
     * Fail over to the next available configuration
     */
    public void failover();
    
    /**
     * Check to see if the maximum number of retries has been exceeded.
     * @return
     */
    public boolean maxAttemptsReached();
    
    /**
     * Called upon success of connection - clears out old attempts so that the failover connection can be tried again.
     */
    public void resetFailoverAttempts();
}

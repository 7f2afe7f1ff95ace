/*
 * Loads database connection settings from a bootstrap configuration and exposes them as user,
 * password, JDBC URL and driver class. initialize must run after the cipher and property file
 * location are set, since it asks the cipher to load the configuration from that file. It then
 * reads the first value of each of the four keys. Until initialize has run, the four getters
 * return null.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.hibernate.ConfigurationCipher;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;

import java.util.List;

public class B2CDatabaseConnectionImpl extends TelviRoObject implements B2CDatabaseConnection
{
	private String user;
	private String password;
	private String jdbcUrl;
	private String driverClass;

	private ConfigurationCipher dbConfigurationCipher;
	private Configuration dbBootstrapConfiguration; // Database connection parameters from the bootstrap configuration
	private String dbPropertyFile; // Location of database property file

	public void initialize()
	{
		setDbBootstrapConfiguration(getDbConfigurationCipher().loadBootstrapConfiguration(getDbPropertyFile()));
		setUser(getDbConfigString(ConfigurationParameterKey.JDBC_USERNAME, 0));
		setPassword(getDbConfigString(ConfigurationParameterKey.JDBC_PASSWORD, 0));
		setJdbcUrl(getDbConfigString(ConfigurationParameterKey.JDBC_URL, 0));
		setDriverClass(getDbConfigString(ConfigurationParameterKey.JDBC_DRIVER_CLASS_NAME, 0));
	}

	/**
	 * Looks up the key and returns the value at the given index of its value list. A missing key
	 * is logged and raised as IllegalArgumentException, so initialize stops at the first absent
	 * key and leaves the fields after it unset.
	 */
	protected String getDbConfigString(ConfigurationParameterKey key, int index)
	{
		ConfigurationParameter configParam = getDbBootstrapConfiguration().get(key);
		if (configParam == null)
		{
			logError(LogMessages.MISSING_CONFIGURATION_PARAMETER, key.name());
			throw new IllegalArgumentException(logString(LogMessages.MISSING_CONFIGURATION_VALUE, key));
		}
		return configParam.getValues().get(index);
	}

	public ConfigurationCipher getDbConfigurationCipher()
	{
		return dbConfigurationCipher;
	}

	public void setDbConfigurationCipher(ConfigurationCipher configurationCipher)
	{
		this.dbConfigurationCipher = configurationCipher;
	}

	protected Configuration getDbBootstrapConfiguration()
	{
		return dbBootstrapConfiguration;
	}

	protected void setDbBootstrapConfiguration(Configuration bootstrapConfiguration)
	{
		this.dbBootstrapConfiguration = bootstrapConfiguration;
	}

	public String getDbPropertyFile()
	{
		return dbPropertyFile;
	}

	public void setDbPropertyFile(String propertyFile)
	{
		this.dbPropertyFile = propertyFile;
	}

	@Override
	public String getUser()
	{
		return user;
	}

	/**
	 * The setters for the four connection values are private, so within this class only initialize
	 * fills them.
	 */
	private void setUser(String user)
	{
		this.user = user;
	}

	@Override
	public String getPassword()
	{
		return password;
	}

	private void setPassword(String password)
	{
		this.password = password;
	}

	@Override
	public String getJdbcUrl()
	{
		return jdbcUrl;
	}

	private void setJdbcUrl(String jdbcUrl)
	{
		this.jdbcUrl = jdbcUrl;
	}

	@Override
	public String getDriverClass()
	{
		return driverClass;
	}

	private void setDriverClass(String driverClass)
	{
		this.driverClass = driverClass;
	}
}

/*
 * Resolves the JDBC user, password, URL and driver class for one of two database connections from
 * a bootstrap configuration that a ConfigurationCipher loads from a property file, and tracks
 * failover between the two. Each connection key holds a list of values, where position 0 belongs
 * to the primary connection and position 1 to the secondary. initialize must run after the cipher,
 * the property file name and the patch-version file name are set, and before any method that reads
 * the bootstrap configuration. Failover decisions write the active index and an attempt counter
 * back to the property file through the cipher, while the connection fields of this object are
 * filled only by initialize.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.hibernate.ConfigurationCipher;
import com.mitebex.apex.database.TelviRoSupportedDBMS;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Implementation for DatabaseConnection
 */
public class DatabaseConnectionImpl 
extends TelviRoObject 
implements DatabaseConnection {

    private static final Logger LOGGER = Logger.getLogger(DatabaseConnectionImpl.class);
    
    /**
     * Positions into each connection key's value list, and also the numbers written to and
     * compared against CONFIG_INDEX.
     */
    public static final int PRIMARY_CONNECTION = 0;
    public static final int SECONDARY_CONNECTION = 1;
    private ConfigurationCipher dbConfigurationCipher;
    private Configuration dbBootstrapConfiguration;
    private String dbPropertyFile;
    private String dbPatchVersionRestrictionFile;
    /**
     * Stays empty unless initialize finds DEFAULT_SCHEMA in the bootstrap configuration.
     */
    private String defaultSchema = "";
    private String user;
    private String password;
    private String jdbcUrl;
    private String driverClass;
    /**
     * Starts at the primary connection, and initialize replaces it only when CONFIG_INDEX is
     * present.
     */
    private int configIndex = PRIMARY_CONNECTION;
    /**
     * Remains 0 when the patch-version resource is missing or cannot be parsed.
     */
    private int dbPatchVersion = 0;
    

    public void initialize() {
        // Every later read of the configuration in this class goes through the object stored here.
        setDbBootstrapConfiguration(getDbConfigurationCipher().loadBootstrapConfiguration(getDbPropertyFile()));

        if (getDbBootstrapConfiguration().containsKey(ConfigurationParameterKey.CONFIG_INDEX)) {
            setConfigIndex(getDbConfig(ConfigurationParameterKey.CONFIG_INDEX).getIntValue());
        }

        // Only an index of exactly 1 selects the secondary values, so any other number, such as 2
        // or -1, falls through to position 0.
        if (getConfigIndex() == 1) {
            // A missing key throws IllegalArgumentException from getDbConfigString, and a value
            // list shorter than the index fails in List.get, so all four keys must exist with
            // enough values for the chosen position.
            setUser(getDbConfigString(ConfigurationParameterKey.JDBC_USERNAME, 1));
            setPassword(getDbConfigString(ConfigurationParameterKey.JDBC_PASSWORD, 1));
            setJdbcUrl(getDbConfigString(ConfigurationParameterKey.JDBC_URL, 1));
            setDriverClass(getDbConfigString(ConfigurationParameterKey.JDBC_DRIVER_CLASS_NAME, 1));
        } else {
            setUser(getDbConfigString(ConfigurationParameterKey.JDBC_USERNAME, 0));
            setPassword(getDbConfigString(ConfigurationParameterKey.JDBC_PASSWORD, 0));
            setJdbcUrl(getDbConfigString(ConfigurationParameterKey.JDBC_URL, 0));
            setDriverClass(getDbConfigString(ConfigurationParameterKey.JDBC_DRIVER_CLASS_NAME, 0));
        }
        if (getDbBootstrapConfiguration().containsKey(ConfigurationParameterKey.DEFAULT_SCHEMA)) {
            setDefaultSchema(getDbConfig(ConfigurationParameterKey.DEFAULT_SCHEMA).getString());
        }
        // Must follow setJdbcUrl, because the patch-version lookup derives the database type from
        // jdbcUrl.
        loadDbVersionRestriction();
    }
    
    /**
     * Reads a classpath properties resource and takes the entry whose key is the database type's
     * text, an underscore, then the DB_PATCH_VERSION key's text.
     */
    void loadDbVersionRestriction() {
        Properties dbVersionRestrictionProperties = new Properties(); 
        try {
            InputStream dbPatchVersionFileStream = this.getClass().getClassLoader().getResourceAsStream(getDbPatchVersionRestrictionFile());
            // A missing resource is only logged at debug level, and the patch version keeps its
            // earlier value.
            if (null == dbPatchVersionFileStream) {
                logDebug(LogMessages.MISSING_DB_PATCH_VERSION_FILE);
                return;
            }
            dbVersionRestrictionProperties.load(dbPatchVersionFileStream);
            // If the properties lack that key, get returns null and Integer.parseInt rejects it
            // with NumberFormatException, which lands in the last catch.
            dbPatchVersion = Integer.parseInt((String)dbVersionRestrictionProperties.get(
                    TelviRoSupportedDBMS
                    .getDBType(jdbcUrl).toString()
                    + "_"
                    + ConfigurationParameterKey.DB_PATCH_VERSION.toString()));
        } catch (NullPointerException npe) {
            // None of the three caught failures propagates; each is logged at debug level and
            // dbPatchVersion is left unchanged.
            logDebug(LogMessages.INVALID_DATABASE_PATCH_VERSION_FILE, getDbPatchVersionRestrictionFile());
        } catch (IOException e) {
            logDebug(LogMessages.INVALID_DATABASE_PATCH_VERSION_FILE, getDbPatchVersionRestrictionFile());
        } catch (NumberFormatException nfe) {
            logDebug(LogMessages.INVALID_DATABASE_PATCH_VERSION, dbVersionRestrictionProperties.get(ConfigurationParameterKey.DB_PATCH_VERSION.toString()));
        }
    }
    
    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.dao.DatabaseConnection
     */
    public boolean shouldFailover(Date lastConnectionTime) {
        // Starts from the key's default period and takes the configured value when one is present.
        long databaseFailoverPeriod = ConfigurationParameterKey.DB_CONNECTION_FAILOVER_PERIOD.defaultLongValue();
        if (getDbBootstrapConfiguration().containsKey(ConfigurationParameterKey.DB_CONNECTION_FAILOVER_PERIOD)) {
            ConfigurationParameter param = getDbBootstrapConfiguration().get(ConfigurationParameterKey.DB_CONNECTION_FAILOVER_PERIOD);
            databaseFailoverPeriod = param.getLongValue();
        }
        // Elapsed time is measured in milliseconds, so the period is read as milliseconds: with a
        // period of 60000, a connection last made 60000 ms ago gives false and one made 60001 ms
        // ago gives true.
        if (System.currentTimeMillis() - lastConnectionTime.getTime() <= databaseFailoverPeriod) {
            return false;
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.dao.DatabaseConnection
     */
    public boolean isFailoverConfigured() {
        // True only when CONFIG_INDEX exists and each of the four connection keys has a non-null
        // value at both position 0 and position 1.
        if (getDbBootstrapConfiguration().containsKey(ConfigurationParameterKey.CONFIG_INDEX) && 
                  hasDbConfigString(ConfigurationParameterKey.JDBC_DRIVER_CLASS_NAME, PRIMARY_CONNECTION) && 
                  hasDbConfigString(ConfigurationParameterKey.JDBC_DRIVER_CLASS_NAME, SECONDARY_CONNECTION) && 
                  hasDbConfigString(ConfigurationParameterKey.JDBC_PASSWORD, PRIMARY_CONNECTION) &&
                  hasDbConfigString(ConfigurationParameterKey.JDBC_PASSWORD, SECONDARY_CONNECTION) && 
                  hasDbConfigString(ConfigurationParameterKey.JDBC_URL, PRIMARY_CONNECTION) && 
                  hasDbConfigString(ConfigurationParameterKey.JDBC_URL, SECONDARY_CONNECTION) && 
                  hasDbConfigString(ConfigurationParameterKey.JDBC_USERNAME, PRIMARY_CONNECTION) && 
                  hasDbConfigString(ConfigurationParameterKey.JDBC_USERNAME, SECONDARY_CONNECTION)) {
            return true;
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.dao.DatabaseConnection
     */
    public void failover() {
        // Decides from the index held in the configuration loaded by initialize, so CONFIG_INDEX
        // must be present there, which isFailoverConfigured checks among its conditions.
        ConfigurationParameter configIndex = getDbBootstrapConfiguration().get(ConfigurationParameterKey.CONFIG_INDEX);
        // Only a switch away from the primary counts as an attempt: for example a stored count of
        // 2 is written as 3 and CONFIG_INDEX is written as 1, while switching back to the primary
        // writes only the index.
        if (configIndex.getIntValue() == PRIMARY_CONNECTION) {
            long dbConnectionAttempts = 0;
            if (getDbBootstrapConfiguration().containsKey(ConfigurationParameterKey.DB_CONNECTION_FAILOVER_ATTEMPTS)) {
                ConfigurationParameter paramAttempts = getDbBootstrapConfiguration().get(ConfigurationParameterKey.DB_CONNECTION_FAILOVER_ATTEMPTS);
                dbConnectionAttempts = paramAttempts.getLongValue();
            }
            ++dbConnectionAttempts;
            ConfigurationParameter paramAttempts = new ConfigurationParameter(ConfigurationParameterKey.DB_CONNECTION_FAILOVER_ATTEMPTS, Long.toString(dbConnectionAttempts));
            // The counter and the index are two separate writes to the property file, counter
            // first.
            getDbConfigurationCipher().storeBootstrapProperty(dbPropertyFile, paramAttempts);
            getDbConfigurationCipher().storeBootstrapProperty(dbPropertyFile, new ConfigurationParameter(ConfigurationParameterKey.CONFIG_INDEX, Integer.toString(SECONDARY_CONNECTION)));
        } else {
            getDbConfigurationCipher().storeBootstrapProperty(dbPropertyFile, new ConfigurationParameter(ConfigurationParameterKey.CONFIG_INDEX, Integer.toString(PRIMARY_CONNECTION)));
        }
    }

    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.dao.DatabaseConnection
     */
    public boolean maxAttemptsReached() {
        // Both values fall back when absent, the maximum to the key's default and the count to 0.
        long dbConnectionAttemptMax = ConfigurationParameterKey.DB_CONNECTION_FAILOVER_ATTEMPTS_MAX.defaultLongValue();
        if (getDbBootstrapConfiguration().containsKey(ConfigurationParameterKey.DB_CONNECTION_FAILOVER_ATTEMPTS_MAX)) {
            ConfigurationParameter paramAttemptMax = getDbBootstrapConfiguration().get(ConfigurationParameterKey.DB_CONNECTION_FAILOVER_ATTEMPTS_MAX);
            dbConnectionAttemptMax = paramAttemptMax.getLongValue();
        }
        long dbConnectionAttempts = 0;
        if (getDbBootstrapConfiguration().containsKey(ConfigurationParameterKey.DB_CONNECTION_FAILOVER_ATTEMPTS)) {
            ConfigurationParameter paramAttempts = getDbBootstrapConfiguration().get(ConfigurationParameterKey.DB_CONNECTION_FAILOVER_ATTEMPTS);
            dbConnectionAttempts = paramAttempts.getLongValue();
        }
        // Uses >=, so with a maximum of 3 the third recorded attempt already reports true, and a
        // maximum of 0 reports true even with no attempts.
        return (dbConnectionAttempts >= dbConnectionAttemptMax);
    }

    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.dao.DatabaseConnection
     */
    public void resetFailoverAttempts() {
        long dbConnectionAttempts = 0;
        if (getDbBootstrapConfiguration().containsKey(ConfigurationParameterKey.DB_CONNECTION_FAILOVER_ATTEMPTS)) {
            ConfigurationParameter paramAttempts = getDbBootstrapConfiguration().get(ConfigurationParameterKey.DB_CONNECTION_FAILOVER_ATTEMPTS);
            dbConnectionAttempts = paramAttempts.getLongValue();
        }
        // Writes to the property file only when a positive count is stored, so a zero or absent
        // count causes no write.
        if (dbConnectionAttempts > 0) {
            ConfigurationParameter paramAttempts = new ConfigurationParameter(ConfigurationParameterKey.DB_CONNECTION_FAILOVER_ATTEMPTS, Long.toString(0));
            getDbConfigurationCipher().storeBootstrapProperty(dbPropertyFile, paramAttempts);
        }
    }

    public DatabaseConnectionImpl() {
        super();
    }

    public ConfigurationCipher getDbConfigurationCipher() {
        return dbConfigurationCipher;
    }

    public void setDbConfigurationCipher(
            ConfigurationCipher configurationCipher) {
        this.dbConfigurationCipher = configurationCipher;
    }

    /**
     * Null until initialize runs, and the failover methods and the config helpers dereference it.
     */
    private Configuration getDbBootstrapConfiguration() {
        return dbBootstrapConfiguration;
    }

    private void setDbBootstrapConfiguration(Configuration bootstrapConfiguration) {
        this.dbBootstrapConfiguration = bootstrapConfiguration;
    }

    public String getDbPropertyFile() {
        return dbPropertyFile;
    }

    public void setDbPropertyFile(String propertyFile) {
        this.dbPropertyFile = propertyFile;
    }
    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.dao.DatabaseConnection
     */
    public String getDriverClass() {
        return driverClass;
    }

    private void setDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }
    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.dao.DatabaseConnection
     */
    public String getJdbcUrl() {
        return jdbcUrl;
    }

    protected void setJdbcUrl(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }
    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.dao.DatabaseConnection
     */
    public String getPassword() {
        return password;
    }

    private void setPassword(String password) {
        this.password = password;
    }
    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.dao.DatabaseConnection
     */
    public String getUser() {
        // The four connection values are null until initialize copies them from the chosen
        // position.
        return user;
    }
    
    private void setUser(String user) {
        this.user = user;
    }

    private ConfigurationParameter getDbConfig(ConfigurationParameterKey key) {
        return getDbBootstrapConfiguration().get(key);
    }

    /**
     * Returns the value at the given position of the key's list, so index 1 gives the secondary
     * connection's value.
     */
    private String getDbConfigString(ConfigurationParameterKey key, int index) {
        ConfigurationParameter configParam = getDbBootstrapConfiguration().get(key);
        if (configParam == null) {
            LOGGER.error("Inexistent configuration parameter requested: " + key.name());
            throw new IllegalArgumentException("Value does not exist for key " + key);
        }
        
        List<String> configParamValues = configParam.getValues();
        
        return configParamValues.get(index);
    }

    /**
     * Returns false instead of throwing when the key is absent, the list is empty or too short, or
     * the value at the position is null.
     */
    private boolean hasDbConfigString(ConfigurationParameterKey key, int index) {
        if (!getDbBootstrapConfiguration().containsKey(key)) {
            return false;
        }
        ConfigurationParameter configParam = getDbBootstrapConfiguration().get(key);
        List<String> configParamValues = configParam.getValues();
        
        if (configParamValues.isEmpty() || index >= configParamValues.size() || configParamValues.get(index) == null) {
            return false;
        }
        return true;
    }

    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.dao.DatabaseConnection
     */
    public int getConfigIndex() {
        // Reflects the index read at initialize; failover writes a new index to the file but does
        // not change this field.
        return this.configIndex;
    }

    public void setConfigIndex(int configIndex) {
        this.configIndex = configIndex;
    }

    public void setDbPatchVersionRestrictionFile(String dbPatchVersionRestrictionFile) {
        this.dbPatchVersionRestrictionFile = dbPatchVersionRestrictionFile;
    }

    /**
     * Classpath resource name passed to getResourceAsStream in loadDbVersionRestriction.
     */
    public String getDbPatchVersionRestrictionFile() {
        return dbPatchVersionRestrictionFile;
    }
    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.dao.DatabaseConnection
     */
    public int getDbPatchVersion() {
        // Value parsed from the restriction resource for the database type of jdbcUrl, or 0 if
        // none was loaded.
        return dbPatchVersion;
    }
    /*
     * (non-Javadoc)
     * @see com.mitebex.apex.dao.DatabaseConnection
     */
    public String getDefaultSchema() {
        return defaultSchema;
    }

    /**
     * A value set before initialize survives only if DEFAULT_SCHEMA is absent, since initialize
     * overwrites it when the key is present.
     */
    public void setDefaultSchema(String defaultSchema) {
        this.defaultSchema = defaultSchema;
    }
}

/*
 * Holds the database connection settings for one node, read from a bootstrap property file through
 * a ConfigurationCipher, and records primary-to-secondary failover state in that file. The cipher
 * and property file must be set before initialize. initialize loads the configuration, picks slot
 * 0 or 1 from CONFIG_INDEX, and copies user, password, URL and driver class from that slot. Other
 * methods that read the configuration need initialize to have run first. The failover methods read
 * the loaded configuration and write changes back through the cipher. The cached connection fields
 * change only when initialize runs again.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.hibernate.ConfigurationCipher;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Provides access to bootstrap configuration for database connections.
 *
 */
public class DatabaseConnectionImpl extends TelviRoObject implements DatabaseConnection {
    private static final Logger LOGGER = Logger.getLogger(DatabaseConnectionImpl.class);
    /**
     * The primary connection.
     * 
     */
    public static final int PRIMARY_CONNECTION = 0;
    /**
     * The secondary "failover" connection.
     */
    public static final int SECONDARY_CONNECTION = 1;

    /**
     * Loads the bootstrap configuration in initialize and stores single properties for failover,
     * failback and counter reset.
     */
    private ConfigurationCipher dbConfigurationCipher;
    /**
     * Null until initialize runs, so the failover methods and the config helpers dereference null
     * if called earlier.
     */
    private Configuration dbBootstrapConfiguration;
    /**
     * The same path is used for loading and for every storeBootstrapProperty write.
     */
    private String dbPropertyFile;
    /**
     * These four fields are set only by initialize through private setters, all from one slot of
     * each multi-valued key.
     */
    private String user;
    private String password;
    private String jdbcUrl;
    private String driverClass;
    /**
     * Stays primary unless initialize finds CONFIG_INDEX, in which case the stored value replaces
     * whatever was set here.
     */
    private int configIndex = PRIMARY_CONNECTION;

    /**
     * Built once at class load; getDbConfigString uses index 1 as the log prefix and index 0 as
     * the exception message prefix.
     */
    private static final String[] STRINGS = { decode(""), decode("") };

    // Reverses the XOR masking applied to the string table.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends only on the character position modulo 5, so positions 0, 5 and 10
            // share a key.
            switch (i % 5) {
                case 0:
                    key = 116;
                    break;
                case 1:
                    key = 42;
                    break;
                case 2:
                    key = 76;
                    break;
                case 3:
                    key = 114;
                    break;
                default:
                    key = 5;
                    break;
            }
            // XOR with the same key is its own inverse, so masking twice with this loop returns
            // the input.
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded texts share one String instance.
        return new String(chars).intern();
    }
    
    /** 
     * Loads the bootstrap configuration and selects the settings of the
     * active connection.
     */
    public void initialize() {
        // Must come first: every later step reads the configuration stored here.
        setDbBootstrapConfiguration(getDbConfigurationCipher().loadBootstrapConfiguration(getDbPropertyFile()));
        
        // load the config index first
        if ( getDbBootstrapConfiguration().containsKey(ConfigurationParameterKey.CONFIG_INDEX)) {
            // Any integer is kept, so a stored 2 makes getConfigIndex return 2 while the else
            // branch below still selects the primary slot.
            setConfigIndex(getDbConfig(ConfigurationParameterKey.CONFIG_INDEX).getIntValue());
        }
        
        if ( getConfigIndex() == SECONDARY_CONNECTION ) {
            // getDbConfigString throws IllegalArgumentException for a missing key. Fields assigned
            // earlier in this branch then keep their new values while later ones stay unchanged.
            setUser(getDbConfigString(ConfigurationParameterKey.JDBC_USERNAME, SECONDARY_CONNECTION));
            setPassword(getDbConfigString(ConfigurationParameterKey.JDBC_PASSWORD, SECONDARY_CONNECTION));
            setJdbcUrl(getDbConfigString(ConfigurationParameterKey.JDBC_URL, SECONDARY_CONNECTION));
            setDriverClass(getDbConfigString(ConfigurationParameterKey.JDBC_DRIVER_CLASS_NAME, SECONDARY_CONNECTION));            
        } else {
            setUser(getDbConfigString(ConfigurationParameterKey.JDBC_USERNAME, PRIMARY_CONNECTION));
            setPassword(getDbConfigString(ConfigurationParameterKey.JDBC_PASSWORD, PRIMARY_CONNECTION));
            setJdbcUrl(getDbConfigString(ConfigurationParameterKey.JDBC_URL, PRIMARY_CONNECTION));
            setDriverClass(getDbConfigString(ConfigurationParameterKey.JDBC_DRIVER_CLASS_NAME, PRIMARY_CONNECTION));            
        }        
    }

    /**
     * {@inheritDoc}
     * 
     * @see com.mitebex.apex.dao.DatabaseConnection#shouldFailover(java.util.Date)
     */
    public boolean shouldFailover(Date firstConnAttempt) {
        // The key's own default applies unless the configuration overrides it.
        long failoverPeriod = ConfigurationParameterKey.DB_CONNECTION_FAILOVER_PERIOD.defaultLongValue();
        if (getDbBootstrapConfiguration().containsKey(ConfigurationParameterKey.DB_CONNECTION_FAILOVER_PERIOD)) {
            failoverPeriod = getDbBootstrapConfiguration()
                    .get(ConfigurationParameterKey.DB_CONNECTION_FAILOVER_PERIOD).getLongValue();
        }
        
        // firstConnAttempt must be non-null. The period is compared with a millisecond difference.
        // For example, with a period of 30000, an attempt 31000 ms ago returns true, and one
        // exactly 30000 ms ago returns false.
        long timeElapsed = System.currentTimeMillis() - firstConnAttempt.getTime();
        if  (timeElapsed <= failoverPeriod) {
            return false;
        }
        
        return true;
    }
    
    /**
     * {@inheritDoc}
     * 
     * @see com.mitebex.apex.dao.DatabaseConnection#isFailoverConfigured()
     */
    public boolean isFailoverConfigured() {
        // determine if all of the keys are configured
        if (getDbBootstrapConfiguration().containsKey(ConfigurationParameterKey.CONFIG_INDEX) &&
                hasDbConfigString(ConfigurationParameterKey.JDBC_DRIVER_CLASS_NAME, PRIMARY_CONNECTION) &&
                hasDbConfigString(ConfigurationParameterKey.JDBC_DRIVER_CLASS_NAME, SECONDARY_CONNECTION) &&
                hasDbConfigString(ConfigurationParameterKey.JDBC_PASSWORD, PRIMARY_CONNECTION) &&
                hasDbConfigString(ConfigurationParameterKey.JDBC_PASSWORD, SECONDARY_CONNECTION) &&
                hasDbConfigString(ConfigurationParameterKey.JDBC_URL, PRIMARY_CONNECTION) &&
                hasDbConfigString(ConfigurationParameterKey.JDBC_URL, SECONDARY_CONNECTION) &&
                hasDbConfigString(ConfigurationParameterKey.JDBC_USERNAME, PRIMARY_CONNECTION) &&
                hasDbConfigString(ConfigurationParameterKey.JDBC_USERNAME, SECONDARY_CONNECTION)) {
            // Reached only when CONFIG_INDEX exists and both slots of all four connection keys are
            // present and non-null. The && chain stops at the first failed check.
            return true;
        }
        
        
        return false;
    }    

    /**
     * {@inheritDoc}
     * 
     * @see com.mitebex.apex.dao.DatabaseConnection#failover()
     */
    public void failover() {
        // Reads the index from the loaded configuration, not the configIndex field, so
        // setConfigIndex does not change the direction of the flip. Any value other than 0 fails
        // back to primary.
        if (getDbBootstrapConfiguration().get(ConfigurationParameterKey.CONFIG_INDEX).getIntValue() == PRIMARY_CONNECTION) {
            // flip to secondary and increment the failover counter.
            long failoverAttempts = 0;
            if (getDbBootstrapConfiguration().containsKey(ConfigurationParameterKey.DB_CONNECTION_FAILOVER_ATTEMPTS)) {
                failoverAttempts = getDbBootstrapConfiguration()
                        .get(ConfigurationParameterKey.DB_CONNECTION_FAILOVER_ATTEMPTS).getLongValue();
            }
            // A stored counter of 2 is written as "3". An absent counter is treated as 0 and
            // written as "1". Failback below leaves the counter alone.
            ConfigurationParameter failoverCounter = new ConfigurationParameter(
                    ConfigurationParameterKey.DB_CONNECTION_FAILOVER_ATTEMPTS, Long.toString(failoverAttempts + 1));
            getDbConfigurationCipher().storeBootstrapProperty(this.dbPropertyFile, failoverCounter);
            
            // flip to secondary connection
            ConfigurationParameter configIndex = new ConfigurationParameter(ConfigurationParameterKey.CONFIG_INDEX,
                                                Integer.toString(SECONDARY_CONNECTION));
            // The new index reaches the connection fields only after initialize runs again, since
            // only initialize assigns them.
            getDbConfigurationCipher().storeBootstrapProperty(this.dbPropertyFile, configIndex);
        } else {
            // failback to primary
            ConfigurationParameter configIndex = new ConfigurationParameter(ConfigurationParameterKey.CONFIG_INDEX,
                    Integer.toString(PRIMARY_CONNECTION));
            getDbConfigurationCipher().storeBootstrapProperty(this.dbPropertyFile, configIndex);
        }
    }
    
    /**
     * {@inheritDoc}
     * 
     * @see com.mitebex.apex.dao.DatabaseConnection#maxAttemptsReached()
     */
    public boolean maxAttemptsReached() {
        long maxAttempts = ConfigurationParameterKey.DB_CONNECTION_FAILOVER_ATTEMPTS_MAX.defaultLongValue();
        if (getDbBootstrapConfiguration().containsKey(ConfigurationParameterKey.DB_CONNECTION_FAILOVER_ATTEMPTS_MAX)) {
            maxAttempts = getDbBootstrapConfiguration()
                    .get(ConfigurationParameterKey.DB_CONNECTION_FAILOVER_ATTEMPTS_MAX).getLongValue();
        }
        long failoverAttempts = 0;
        if (getDbBootstrapConfiguration().containsKey(ConfigurationParameterKey.DB_CONNECTION_FAILOVER_ATTEMPTS)) {
            failoverAttempts = getDbBootstrapConfiguration()
                    .get(ConfigurationParameterKey.DB_CONNECTION_FAILOVER_ATTEMPTS).getLongValue();
        }
        // The check is inclusive. For example, with a maximum of 3, three recorded failovers
        // return true and two return false.
        if (failoverAttempts >= maxAttempts) {
            return true;
        }
        
        return false;
    }
    
    /**
     * {@inheritDoc}
     * 
     * @see com.mitebex.apex.dao.DatabaseConnection#resetFailoverAttempts()
     */
    public void resetFailoverAttempts() {
        long failoverAttempts = 0;
        if (getDbBootstrapConfiguration().containsKey(ConfigurationParameterKey.DB_CONNECTION_FAILOVER_ATTEMPTS)) {
            failoverAttempts = getDbBootstrapConfiguration()
                    .get(ConfigurationParameterKey.DB_CONNECTION_FAILOVER_ATTEMPTS).getLongValue();
        }
        // Writes zero only when the counter is positive, so an absent, zero or negative counter
        // leaves the file untouched.
        if ( failoverAttempts > 0 ) {
            ConfigurationParameter failoverCounter = new ConfigurationParameter(
                    ConfigurationParameterKey.DB_CONNECTION_FAILOVER_ATTEMPTS, Long.toString(0));
            getDbConfigurationCipher().storeBootstrapProperty(this.dbPropertyFile, failoverCounter);
        }        
    }
    
    /**
     * @return the dbConfigurationCipher
     */
    public ConfigurationCipher getDbConfigurationCipher() {
        return dbConfigurationCipher;
    }

    /**
     * @param dbConfigurationCipher the dbConfigurationCipher to set
     */
    public void setDbConfigurationCipher(ConfigurationCipher dbConfigurationCipher) {
        this.dbConfigurationCipher = dbConfigurationCipher;
    }

    /**
     * @return the dbBootstrapConfiguration
     */
    private Configuration getDbBootstrapConfiguration() {
        return dbBootstrapConfiguration;
    }

    /**
     * @param dbBootstrapConfiguration the dbBootstrapConfiguration to set
     */
    private void setDbBootstrapConfiguration(Configuration dbBootstrapConfiguration) {
        this.dbBootstrapConfiguration = dbBootstrapConfiguration;
    }

    /**
     * @return the dbPropertyFile
     */
    public String getDbPropertyFile() {
        return dbPropertyFile;
    }

    /**
     * @param dbPropertyFile the dbPropertyFile to set
     */
    public void setDbPropertyFile(String dbPropertyFile) {
        this.dbPropertyFile = dbPropertyFile;
    }

    /**
     * @return the driverClass
     */
    public String getDriverClass() {
        return driverClass;
    }

    /**
     * @param driverClass the driverClass to set
     */
    private void setDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }

    /**
     * @return the jdbcUrl
     */
    public String getJdbcUrl() {
        return jdbcUrl;
    }

    /**
     * @param jdbcUrl the jdbcUrl to set
     */
    private void setJdbcUrl(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    /**
     * @return the password
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password the password to set
     */
    private void setPassword(String password) {
        this.password = password;
    }

    /**
     * @return the user
     */
    public String getUser() {
        return user;
    }

    /**
     * @param user the user to set
     */
    private void setUser(String user) {
        this.user = user;
    }
    
    /**
     * initialize calls this only after containsKey has confirmed the key.
     */
    private ConfigurationParameter getDbConfig(ConfigurationParameterKey key) {
        return getDbBootstrapConfiguration().get(key);
    }
    
    @SuppressWarnings("unchecked")
    private String getDbConfigString(ConfigurationParameterKey key, int itemOffset) {
        // A missing key is logged and rejected rather than yielding null connection settings.
        ConfigurationParameter value = getDbBootstrapConfiguration().get(key);
        if ( value == null ) {
            // db config not set
            LOGGER.error(STRINGS[1] + key.name());
            throw new IllegalArgumentException(STRINGS[0] + key);
        }
        
        // itemOffset picks the slot, 0 for primary and 1 for secondary. A single-valued list asked
        // for offset 1 throws IndexOutOfBoundsException, and a stored null element is returned as
        // null.
        return value.getValues().get(itemOffset);
    }
    
    @SuppressWarnings("unchecked")
    private boolean hasDbConfigString(ConfigurationParameterKey key, int itemOffset) {
        // Unlike getDbConfigString, this never throws. A missing key, a short list or a null slot
        // all give false. For example, values ["a"] with offset 1 fail the size check.
        if (!getDbBootstrapConfiguration().containsKey(key)) {
            return false;
        }
        
        List<String> values = getDbBootstrapConfiguration().get(key).getValues();
        if (values.isEmpty() || itemOffset >= values.size() || values.get(itemOffset) == null) {
            return false;
        }
        
        return true;
    }

    /**
     * @return the configIndex
     */
    public int getConfigIndex() {
        return configIndex;
    }

    /**
     * @param configIndex the configIndex to set
     */
    public void setConfigIndex(int configIndex) {
        // Public, but initialize overwrites it whenever CONFIG_INDEX is present, and failover
        // ignores it.
        this.configIndex = configIndex;
    }
}

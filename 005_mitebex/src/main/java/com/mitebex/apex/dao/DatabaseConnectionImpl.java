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
 * Holder for configuration details related to database connections.
 * Used in combination with database configuration failover functionality.
 *
 * Can have an alternate connection defined for failover purposes.
 *
 * If Failover, there are attributes set for two different connections.
 *    There is one connection that is currently being used at all times: Primary or Secondary.
 *
 */
public class DatabaseConnectionImpl extends TelviRoObject implements DatabaseConnection {

    // Constant for index referencing configuration details.
    public static final int PRIMARY_CONNECTION = 0;
    /**
     * These index constants are positions in each parameter's list of values: 0 is the primary
     * connection and 1 is the secondary.
     */
    public static final int SECONDARY_CONNECTION = 1;

    /**
     * Must be set before initialize(), which loads through it. failover() and
     * resetFailoverAttempts() also write through it.
     */
    private ConfigurationCipher dbConfigurationCipher;

    private Configuration dbBootstrapConfiguration;

    /**
     * initialize() reads this file, and failover() and resetFailoverAttempts() write to it. All
     * three must name the same file or the stored counter and index drift apart.
     */
    private String dbPropertyFile;

    // Configuration properties for current database being used..

    private String user;

    /**
     * Set only by initialize(), from the chosen index of the JDBC_PASSWORD values.
     */
    private String password;

    private String jdbcUrl;

    private String driverClass;

    // Index to indicate which set of connection settings we should use.

    private int configIndex = PRIMARY_CONNECTION;

    private static final Logger LOGGER = Logger.getLogger(DatabaseConnectionImpl.class);

    /**
     * Method initializes which values should be used for establishing database connections,
     * based on whether a database configuration failover was performed for the application.
     */
    public void initialize() {

        // Load the latest configuration from the database property file.
        setDbBootstrapConfiguration(getDbConfigurationCipher().loadBootstrapConfiguration(this.getDbPropertyFile()));

        // Set which connection we should be working on.

        if (getDbBootstrapConfiguration().containsKey(ConfigurationParameterKey.CONFIG_INDEX)) {
            // Any stored value other than SECONDARY_CONNECTION (1) selects the primary branch
            // below. For example, 0, 2 and -1 all use index 0. When the key is absent, configIndex
            // stays at its PRIMARY_CONNECTION default.
            setConfigIndex(getDbConfig(ConfigurationParameterKey.CONFIG_INDEX).getIntValue());
        }

        // Set the bootstrap attributes as local values.
        if (getConfigIndex() == SECONDARY_CONNECTION) {
            // Needs each JDBC key to hold at least two values. A missing key throws
            // IllegalArgumentException, and a single-value list throws IndexOutOfBoundsException
            // from List.get.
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
     * Indicates if should apply failover logic.
     * Failover will occur if the current time exceeds
     * the configured period of allowed failure from time when db last successfully connected
     *
     * @param lastConnectionTime Time when DB last successfully connected
     * @return True if should failover now
     */
    public boolean shouldFailover(Date lastConnectionTime) {

        // Assume the default failover period if none is specified.
        long databaseFailoverPeriod =
                ConfigurationParameterKey.DB_CONNECTION_FAILOVER_PERIOD.defaultLongValue();

        // The period is compared with a difference of epoch milliseconds, so it is in
        // milliseconds. With a period of 300000, a connection exactly 300000 ms ago returns false
        // and one 300001 ms ago returns true. A null lastConnectionTime throws
        // NullPointerException.
        if (getDbBootstrapConfiguration().containsKey(ConfigurationParameterKey.DB_CONNECTION_FAILOVER_PERIOD)) {
            ConfigurationParameter param =
                getDbBootstrapConfiguration().get(ConfigurationParameterKey.DB_CONNECTION_FAILOVER_PERIOD);
            databaseFailoverPeriod = param.getLongValue();
        }

        // Indicate if should fail over now or not.
        // We need to get the current time first for calculations.
        if (System.currentTimeMillis() - lastConnectionTime.getTime() <= databaseFailoverPeriod) {
            // Have not reached the end of the failover period yet.
            return false;
        } else {
            // We've passed the end of failover period.
            // Indicate if should fail over now or not.
            return true;
        }
    }

    /**
     * Verifies that failover is correctly configured so connections can be restored in that manner.
     * Primary and secondary connections are the only options at this time, for failover, and they
     * need to be properly configured for this.
     *
     * @return True if configuration appropriately configured for failover, false if not.
     */
    public boolean isFailoverConfigured() {

        // Check for on index, and configured values for both 0 and 1 for jdbc driver class name, password, url, and username.
        // Basically it all needs to be there.
        // If anything is not in place, then we're not configured for failover.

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

        // Any missing key, short value list or null entry at either index means failover is not
        // configured. The value held by CONFIG_INDEX is not checked, only its presence.
        return false;
    }

    /**
     * Indicate that a failover should occur, where the next
     * set of connection settings should be used.
     *
     * Applies only to connections for the primary and secondary databases, with
     * no choosing to be made
     */
    public void failover() {

        // Switch away from the connection settings indicated by our current index.
        ConfigurationParameter configIndex = getDbBootstrapConfiguration().get(ConfigurationParameterKey.CONFIG_INDEX);
        // CONFIG_INDEX must be present here. isFailoverConfigured() is the check that requires it.
        // This reads the loaded configuration rather than the configIndex field, so
        // setConfigIndex() has no effect on which way the switch goes.
        if (configIndex.getIntValue() == PRIMARY_CONNECTION) {
            // Start using set indicated by secondary index 1.

            // Failover attempts will be used to store how many failover attempts we've made.
            // This helps on the maxAttemptsReached method.
            long dbConnectionAttempts = 0;
            // The attempt counter only grows on a primary-to-secondary switch. Switching back to
            // primary leaves it unchanged. For example, a stored 2 becomes 3 and the index becomes
            // 1.
            if (getDbBootstrapConfiguration().containsKey(ConfigurationParameterKey.DB_CONNECTION_FAILOVER_ATTEMPTS)) {
                ConfigurationParameter paramAttempts =
                    getDbBootstrapConfiguration().get(ConfigurationParameterKey.DB_CONNECTION_FAILOVER_ATTEMPTS);
                dbConnectionAttempts = paramAttempts.getLongValue();
            }
            dbConnectionAttempts++;
            ConfigurationParameter paramAttempts =
                new ConfigurationParameter(ConfigurationParameterKey.DB_CONNECTION_FAILOVER_ATTEMPTS,
                        Long.toString(dbConnectionAttempts));
            // These are two separate writes. If the index write below fails, the counter has
            // already been incremented.
            this.getDbConfigurationCipher().storeBootstrapProperty(
                    this.dbPropertyFile, paramAttempts);

            // Set the configuration index to new value, and store change.

            // Use the database identified by the second index.
            this.getDbConfigurationCipher().storeBootstrapProperty(
                    this.dbPropertyFile, new ConfigurationParameter(ConfigurationParameterKey.CONFIG_INDEX, Integer.toString(SECONDARY_CONNECTION)));

        } else {
            // Start using set indicated primary index 0.
            // Use the database identified by the first index.
            this.getDbConfigurationCipher().storeBootstrapProperty(
                    this.dbPropertyFile, new ConfigurationParameter(ConfigurationParameterKey.CONFIG_INDEX, Integer.toString(PRIMARY_CONNECTION)));
        }

    }

    /**
     * Indicates if the maximum number of configured attempts to failover to a connection
     * have been made.
     *
     * @return True if max attempts reached, false if still some attempts to make
     */
    public boolean maxAttemptsReached() {

        boolean attemptsReached = false;

        long dbConnectionAttemptMax =
            ConfigurationParameterKey.DB_CONNECTION_FAILOVER_ATTEMPTS_MAX.defaultLongValue();

        if (getDbBootstrapConfiguration().containsKey(ConfigurationParameterKey.DB_CONNECTION_FAILOVER_ATTEMPTS_MAX)) {
            ConfigurationParameter paramAttemptMax =
                getDbBootstrapConfiguration().get(ConfigurationParameterKey.DB_CONNECTION_FAILOVER_ATTEMPTS_MAX);
            dbConnectionAttemptMax = paramAttemptMax.getLongValue();
        }

        long dbConnectionAttempts = 0;
        if (getDbBootstrapConfiguration().containsKey(ConfigurationParameterKey.DB_CONNECTION_FAILOVER_ATTEMPTS)) {
            ConfigurationParameter paramAttempts =
                getDbBootstrapConfiguration().get(ConfigurationParameterKey.DB_CONNECTION_FAILOVER_ATTEMPTS);
            dbConnectionAttempts = paramAttempts.getLongValue();
        }

        // The comparison is >=, so with a maximum of 3, a count of 3 already returns true, and a
        // maximum of 0 always returns true. Both values come from the configuration loaded by the
        // last initialize(), so counts written by failover() since then are not seen.
        if (dbConnectionAttempts >= dbConnectionAttemptMax) {
            return true;
        }

        return attemptsReached;
    }

    /**
     * Clear the number of past failover attempts.
     */
    public void resetFailoverAttempts() {

        // Failover attempts will be used to store how many failover attempts we've made.
        // This helps on the maxAttemptsReached method.
        long dbConnectionAttempts = 0; // default value.
        // This decision uses the configuration loaded by the last initialize(). An attempt count
        // written to the file since then is not seen here, and no reset is written.
        if (getDbBootstrapConfiguration().containsKey(ConfigurationParameterKey.DB_CONNECTION_FAILOVER_ATTEMPTS)) {
            ConfigurationParameter paramAttempts =
                getDbBootstrapConfiguration().get(ConfigurationParameterKey.DB_CONNECTION_FAILOVER_ATTEMPTS);
            dbConnectionAttempts = paramAttempts.getLongValue();
        }

        // No reason to store default value back if nothing changed.
        if (dbConnectionAttempts > 0) {

            // Remove previous attempts by resetting to zero.
            dbConnectionAttempts = 0;

            // Save value in properties.
            ConfigurationParameter paramAttempts =
                    new ConfigurationParameter(ConfigurationParameterKey.DB_CONNECTION_FAILOVER_ATTEMPTS,
                            Long.toString(dbConnectionAttempts));
            // This is reached only when the loaded count is above zero. Zero or negative counts
            // are left as they are in the file.
            this.getDbConfigurationCipher().storeBootstrapProperty(
                    this.dbPropertyFile, paramAttempts);

        }

    }

    public ConfigurationCipher getDbConfigurationCipher() {
        return dbConfigurationCipher;
    }

    public void setDbConfigurationCipher(
            ConfigurationCipher configurationCipher) {
        this.dbConfigurationCipher = configurationCipher;
    }

    /**
     * This is null until initialize() runs, and every other method dereferences it, so
     * initialize() must come first.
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

    public String getDriverClass() {
        return driverClass;
    }

    private void setDriverClass(String driverClass) {
        this.driverClass = driverClass;
    }

    public String getJdbcUrl() {
        return jdbcUrl;
    }

    private void setJdbcUrl(String jdbcUrl) {
        this.jdbcUrl = jdbcUrl;
    }

    public String getPassword() {
        return password;
    }

    private void setPassword(String password) {
        this.password = password;
    }

    public String getUser() {
        return user;
    }

    private void setUser(String user) {
        this.user = user;
    }

    private ConfigurationParameter getDbConfig(ConfigurationParameterKey key) {
        return getDbBootstrapConfiguration().get(key);
    }

    /**
     * A helper method for accessing configuration values.
     *
     * @param key Desired configuration key
     * @param index Desired index of value sought
     * @return Value at the specified index
     */
    private String getDbConfigString(ConfigurationParameterKey key, int index) {
        ConfigurationParameter configParam = getDbBootstrapConfiguration().get(key);
        // Fail with a clear message instead of a null pointer exception
        if (configParam == null) {
            LOGGER.error("Inexistent configuration parameter requested: "
                    + key.name());
            throw new IllegalArgumentException("Value does not exist for key " + key);
        }
        // A key that is present but has fewer than index+1 values throws
        // IndexOutOfBoundsException. A null entry is returned as null.
        List<String> configParamValues = configParam.getValues();
        return configParamValues.get(index);
    }

    /**
     * This method is used to determine if there is a value configured for
     * a particular configuration parameter and configuration index.
     *
     * @param configParameterKey Key for configuration setting.
     * @param index Index of value.
     * @return True if value present, false if not.
     */
    private boolean hasDbConfigString(
            ConfigurationParameterKey configParameterKey, int index) {

        if (!getDbBootstrapConfiguration().containsKey(configParameterKey)) {
            return false;
        }
        ConfigurationParameter configParam = getDbBootstrapConfiguration()
                .get(configParameterKey);
        List<String> configParamValues = configParam.getValues();
        // A value counts as present when the key exists and the list has a non-null entry at
        // index. An empty string counts as present. A negative index throws from List.get rather
        // than returning false.
        if (configParamValues.isEmpty() || index >= configParamValues.size()
                || configParamValues.get(index) == null) {
            return false;
        }
        return true;
    }

    public int getConfigIndex() {
        return configIndex;
    }

    /**
     * Changing this does not reload the connection settings. Only initialize() uses the index to
     * choose them, and initialize() overwrites it from the file when CONFIG_INDEX is stored.
     */
    public void setConfigIndex(int configIndex) {
        this.configIndex = configIndex;
    }

}

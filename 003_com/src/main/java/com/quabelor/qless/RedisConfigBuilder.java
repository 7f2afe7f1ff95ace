/*
 * A fluent builder: each with-method sets one field and returns this, so calls can be chained, and
 * build copies the current values into a new RedisConfig. The builder can be reused; each build
 * call gives an independent config.
 */
package com.quabelor.qless;

/**
 * Builds a RedisConfig. Unset values are the Redis defaults: localhost, port 6379, database 0, no
 * password and a 2000 ms timeout.
 */
public class RedisConfigBuilder {

    /**
     * No password.
     */
    public static final String DEFAULT_PASSWORD = null;

    private String host = "localhost";
    private int port = 6379;
    private int database = 0;
    private String password = DEFAULT_PASSWORD;
    private int timeout = 2000;

    public RedisConfigBuilder withHost(String host) {
        this.host = host;
        return this;
    }

    public RedisConfigBuilder withPort(int port) {
        this.port = port;
        return this;
    }

    public RedisConfigBuilder withDatabase(int database) {
        this.database = database;
        return this;
    }

    /**
     * An empty password counts as none.
     */
    public RedisConfigBuilder withPassword(String password) {
        // Null and "" both become null, so build never passes an empty password on to the config.
        this.password = password == null || password.isEmpty() ? null : password;
        return this;
    }

    public RedisConfigBuilder withTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public RedisConfig build() {
        return new RedisConfig(host, port, database, password, timeout);
    }
}

/*
 * An immutable value holder that Context.open reads to build its JedisPool.
 */
package com.quabelor.qless;

/**
 * Where the Redis server of the job queues is: host, port, database number, password (null for
 * none) and the connection and socket timeout in ms. Built with RedisConfigBuilder.
 */
public final class RedisConfig {

    private final String host;
    private final int port;
    private final int database;
    private final String password;
    private final int timeout;

    /**
     * Package-private, so code outside this package gets a RedisConfig through
     * RedisConfigBuilder.build.
     */
    RedisConfig(String host, int port, int database, String password, int timeout) {
        this.host = host;
        this.port = port;
        this.database = database;
        this.password = password;
        this.timeout = timeout;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getDatabase() {
        return database;
    }

    public String getPassword() {
        return password;
    }

    public int getTimeout() {
        return timeout;
    }
}

/*
 * Enumerates the health monitor's log templates. They cover the database check and failover,
 * connection pool statistics, node startup and shutdown, message bus connectivity listings and
 * pings.
 */
package com.mitebex.apex.component.monitor.health;

/**
 * Log messages of this package. Templates use java.text.MessageFormat placeholder syntax, where
 * {n} is the nth argument.
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages {

    DATABASE_MONITOR_ERROR("Database connection check failed: {0}"),
    /**
     * Takes four arguments in order: total, busy, idle and orphaned connections.
     */
    CONNECTION_POOL_STATS("Connection pool: {0} connections, {1} busy, {2} idle, {3} orphaned."),
    DATABASE_FAILOVER("The database cannot be reached: failing over to the backup database."),
    DATABASE_FAILOVER_NOT_CONFIGURED("The database cannot be reached and no failover database is configured."),
    DATABASE_UNABLE_TO_CONNECT("Unable to connect to the database."),
    /**
     * Ends with a colon; STACK_ELEMENT_PREFIX lines, indented four spaces, can list frames beneath
     * it.
     */
    UNRETURNED_CONNECTION("A database connection has not been returned to the pool; it was taken at:"),
    STACK_ELEMENT_PREFIX("    at {0}"),
    HEALTH_EVENT_OCCURED("Health event {0} on node {1}: {2}"),
    NODE_STARTUP_DETECTED("Startup of node {0} ({1}) detected."),
    NODE_SHUTDOWN_DETECTED("Shutdown of node {0} ({1}) detected."),
    /**
     * A listing starts with BEGIN, has one indented line per node in one of the four connectivity
     * forms, and ends with END. Each node line takes two arguments, the second shown in
     * parentheses.
     */
    ENUMERATE_NODE_CONNECTIVITY_BEGIN("Connectivity of message bus {0} ({1}):"),
    ENUMERATE_NODE_CONNECTIVITY_BIDIRECTIONAL("  node {0} ({1}): inbound and outbound"),
    ENUMERATE_NODE_CONNECTIVITY_INBOUND("  node {0} ({1}): inbound only"),
    ENUMERATE_NODE_CONNECTIVITY_OUTBOUND("  node {0} ({1}): outbound only"),
    ENUMERATE_NODE_CONNECTIVITY_NONE("  node {0} ({1}): no connection"),
    ENUMERATE_NODE_CONNECTIVITY_END("End of the connectivity list."),
    RECEIVE_PING_NO_STABLE("Ping from node {0} ({1}) ignored: the message bus is not stable yet."),
    RECEIVE_PING("Ping received from node {0} ({1})."),
    SEND_PING("Sending a ping to node {0} ({1}).");

    private String logMessage;

    LogMessages(String logMessage) {
        this.logMessage = logMessage;
    }

    public String getLogMessage() {
        return logMessage;
    }
}

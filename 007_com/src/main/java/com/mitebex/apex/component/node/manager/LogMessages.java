/*
 * Enumerates the node manager's log templates. They cover startup, licensing, the scheduler,
 * keep-alive and failure, message processing counts, the staged shutdown of the node and the
 * external stopper that waits for it. Unlike the sibling enums, toString is overridden to return
 * the template. String conversion of a constant therefore gives its text, while name() still gives
 * the constant name used by valueOf.
 */
package com.mitebex.apex.component.node.manager;

/**
 * Log messages of this package. Templates use java.text.MessageFormat placeholder syntax, where
 * {n} is the nth argument.
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages {

    /**
     * {0} is the version. A string argument passes through as is, while a number argument would
     * get locale grouping.
     */
    STARTED("TelviRo node started, version {0}."),
    INVALID_NODE_LICENSE_KEY("The license key of this node is invalid."),
    SCHEDULER_START_FAILED("The scheduler could not be started: {0}"),
    NODE_UPDATE_HOSTNAME("Updating the node host from {0} to {1}."),
    FAILED_TO_SAVE_ADMIN_URL("Failed to save the administration URL of the node."),
    REDIRECTED_STDERR("Standard error is redirected to the node log."),
    REDIRECTED_STDOUT("Standard output is redirected to the node log."),
    UNKNOWN_NODE_ID("The node id of this node is unknown."),
    REFRESH_SCHEDULER("Refreshing scheduled job {0} of group {1}."),
    FAILED_REFRESH_SCHEDULER("Failed to refresh the scheduler: {0}"),
    SHUTDOWN_REQUESTED("Shutdown of the node requested."),
    NODE_KEEP_ALIVE("Node keep-alive."),
    /**
     * Takes two arguments: the failed node, then the time it was last seen alive.
     */
    NODE_FAILED("Node {0} failed; last alive at {1}."),
    BEGIN_PROCESSING_MESSAGES("Begin processing {0} messages."),
    COMPLETE_PROCESSING_MESSAGES("Completed processing messages."),
    UNCONSUMED_MESSAGES_SIZE("{0} messages are not consumed yet."),
    WORKLOAD_SIZE("Workload: {0} messages consumed."),
    HIBERNATE_STATISTICS_LOGGING_ENABLED("Hibernate statistics logging is enabled."),
    HIBERNATE_STATISTICS_LOGGING_DISABLED("Hibernate statistics logging is disabled."),
    SHUTDOWN_TIMED_OUT("Shutdown of the node timed out."),
    /**
     * The shutdown messages come in pairs such as BEGIN/DONE, STARTED/ENDED, BEFORE/AFTER and
     * START/END. A log that shows only the first half of a pair points to the stage that did not
     * finish.
     */
    STOP_CONTACT_SESSIONS_BEGIN("Stopping contact sessions ..."),
    STOP_CONTACT_SESSIONS_DONE("Contact sessions stopped."),
    STOP_FAILOVER_TIMER_BEGIN("Stopping the failover timer ..."),
    STOP_FAILOVER_TIMER_DONE("Failover timer stopped."),
    STOP_HEARTBEAT_TIMER_BEGIN("Stopping the heartbeat timer ..."),
    SCHEDULER_SHUTDOWN_STARTED("Scheduler shutdown started ..."),
    SCHEDULER_SHUTDOWN_ENDED("Scheduler shutdown ended."),
    SCHEDULER_SHUTDOWN_FAILED("Scheduler shutdown failed: {0}"),
    STOP_COMPONENTS_BEGIN("Stopping the node components ..."),
    WAITING_FOR_COMPONENTS_TO_STOP("Waiting for the node components to stop ..."),
    STOP_COMPONENTS_DONE("Node components stopped."),
    STOP_COMPONENTS_ERROR("Error while stopping the node components."),
    /**
     * The timeout argument is in milliseconds, while NODE_STOPPER_WAIT_FAILED takes seconds, so
     * pass values in the unit each text names.
     */
    STOP_MESSAGING_SERVER_BEGIN("Stopping the messaging server (timeout {0} ms) ..."),
    STOP_MESSAGING_SERVER_DONE("Messaging server stopped."),
    PERSIST_STOP_STATE_BEFORE("Persisting the stop state of the node ..."),
    PERSIST_STOP_STATE_AFTER("Stop state of the node persisted."),
    PERSIST_STOP_REQUEST("Persisting the stop request of the node."),
    CLOSE_DB_DATASOURCE_START("Closing the database data source ..."),
    CLOSE_DB_DATASOURCE_END("Database data source closed."),
    NODE_EXITING("Node exiting with status {0}."),
    ALREADY_STOPPED_COMPONENT("Component {0} is already stopped."),
    STOP_COMPONENT_BEGIN("Stopping component {0} ..."),
    STOP_COMPONENT_DONE("Component {0} stopped."),
    MESSAGING_SERVER_STARTUP_FAILED("The messaging server could not be started at {0}."),
    FAILED_ADD_NEW_COMPONENT("Failed to add a new component: {0}"),
    FAILED_REMOVE_COMPONENT("Failed to remove a component: {0}"),
    FAILED_DB_CONNECTION("Failed to connect to the database."),
    /**
     * {0} is the retry delay in milliseconds. MessageFormat prints a number such as 5000 as 5,000
     * in English locales.
     */
    FAILED_DB_CONNECTION_ATTEMPT("Database connection attempt failed; retrying in {0} ms."),
    NODE_STOP_DISPATCHED("Stop request sent to the node."),
    NODE_UNREACHABLE("The node at {0} cannot be reached."),
    NODE_STOPPER_WAIT_FAILED("The node did not stop within {0} seconds."),
    NODE_STOPPER_WAITING("Waiting for the node to stop ..."),
    NODE_STOPPED("Node stopped."),
    NODE_STOPPER_STARTED("Node stopper started."),
    NODE_STOPPER_STOPPED("Node stopper stopped.");

    /**
     * The template itself, so that callers that format the constant directly get the text.
     */
    @Override
    public String toString() {
        return getLogMessage();
    }

    /**
     * Set once by the constructor; both getLogMessage and toString return it.
     */
    private String logMessage;

    LogMessages(String logMessage) {
        this.logMessage = logMessage;
    }

    public String getLogMessage() {
        return logMessage;
    }
}

/*
 * Enumerates the Notification Dispatcher's log templates. They run from startup and uninitialized
 * handlers, through work request handling and company quota application and dispatch, to resets of
 * notification dispatch and delivery failures.
 */
package com.mitebex.apex.component.notification.dispatcher;

/**
 * Log messages of this package. Templates use java.text.MessageFormat placeholder syntax, where
 * {n} is the nth argument.
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages {

    START("Starting the Notification Dispatcher component ..."),
    DISPATCH_UNINITIAL("The dispatch handler of the Notification Dispatcher is not initialized."),
    CON_SESSION_UNINITIAL("The contact session service of the dispatch handler is not initialized."),
    PROCESS_WORK_FAILED("Cannot process the work request."),
    /**
     * The three work request texts share their arguments in the same order: protocol, cluster,
     * engine.
     */
    WORK_REQUEST_HIT("Work request received: protocol {0}, cluster {1}, engine {2}."),
    WORK_REQUEST_PROCESSING("Processing work request: protocol {0}, cluster {1}, engine {2}."),
    WORK_REQUEST_PROCESSED("Work request processed: protocol {0}, cluster {1}, engine {2}."),
    APPLYING_COMPANY_QUOTAS("Applying company quotas for protocol {0}: {1} active lines."),
    /**
     * Takes two counts: the active lines available, then the lines reserved by the configured
     * quotas.
     */
    AVAILABLE_CAPACITY_BELOW_CONFIGURED_QUOTAS("Available capacity ({0} active lines) is below the configured quotas ({1} reserved lines)."),
    NO_CONFIGURED_QUOTAS("No company quotas configured for protocol {0}."),
    NO_AVAILABLE_CAPACITY("No capacity available for protocol {0}."),
    DISPATCHING_TO_ORGS("Dispatching to companies: {0}"),
    SENDING_WORK("Sending work to cluster {0}: {1}"),
    /**
     * {0} is the set of notifications being reset. MessageFormat prints an object that is neither
     * a number nor a date through its toString, so a collection appears in its own bracket form.
     */
    RESET_WORK("Resetting the dispatch of notifications {0}."),
    RESET_WORK_BY_EXPIRED("Resetting the dispatch of expired notifications {0}."),
    /**
     * The two resource texts differ only in where the notifications go back to: serviceable, or
     * querying the provider.
     */
    RESET_NOTIFICATION_WORK_BY_RESOURCE("Resetting notifications {0} to serviceable: the device engine is out of resources."),
    RESET_QUERY_WORK_BY_RESOURCE("Resetting notifications {0} to query the provider: the device engine is out of resources."),
    NOTIFICATION_EXPIRED("The notification expired."),
    NOTIFICATION_DELIVERY_FAIURE("The notification could not be delivered."),
    UNHANDLED_EXCEPTION("Unhandled exception: {0}");

    private String logMessage;

    LogMessages(String logMessage) {
        this.logMessage = logMessage;
    }

    public String getLogMessage() {
        return logMessage;
    }
}

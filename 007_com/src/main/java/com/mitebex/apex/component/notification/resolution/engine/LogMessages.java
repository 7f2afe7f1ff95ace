/*
 * Enumerates the Notification Resolution Engine's log templates. They cover its startup, the
 * notify, delink, deliver and requeue requests, contact session events, and the handling of
 * notification events and their terminated targets.
 */
package com.mitebex.apex.component.notification.resolution.engine;

/**
 * Log messages of this package. Templates use java.text.MessageFormat placeholder syntax, where
 * {n} is the nth argument.
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages {

    START("Starting the Notification Resolution Engine component ..."),
    PROCESS_EVENT("Processing notification message: {0}"),
    PROCESS_NOTIFY("Processing a notify request."),
    PROCESS_DELINK("Processing a delink request."),
    PROCESS_DELIVER("Processing a deliver request."),
    PROCESS_REQUEUE("Processing a requeue request."),
    DELINK_NON_EXISTENT_NOTIFICATION("Cannot delink notification {0}: it does not exist."),
    NOTIFICATION_ALREADY_DELINKED("Notification {0} is already delinked."),
    INDETERMINATE_RECIPIENTS("The recipients of the notification could not be determined."),
    DELAYED_NOTIFICATION_EVENT_READY("Delayed notification event of event {0} is ready."),
    /**
     * Takes two arguments: the session, then its status.
     */
    RECEIVED_CONTACT_EVENT("Received contact session event: session {0}, status {1}."),
    FAILED_CONTACT_EVENT("Contact session {0} failed."),
    /**
     * Takes four arguments in order: status, origin notification, in-coverage time, custom fields.
     */
    RECEIVED_NOTIFICATION_EVENT("Received notification event: status {0}, origin notification {1}, in coverage at {2}, custom fields {3}."),
    TARGET_NOTIFICATION_NOT_FOUND("Target notification {0} not found."),
    PROCESSING_EVENT_FAILED_NO_TARGET("Cannot process the notification event of event {0}: it has no target notification."),
    /**
     * These two texts take only the terminated event; they report a response or a provider
     * delivery that was ignored.
     */
    PROCESSING_NOTIFICATION_EVENT_TERMINATED_ERROR_RESPONSE("Event {0} is terminated: the response is ignored."),
    PROCESSING_NOTIFICATION_EVENT_TERMINATED_PROVIDER_DELIVERED("Event {0} is terminated: the provider delivery is ignored."),
    /**
     * {0} is the event being processed and {1} the terminated event that blocks it.
     */
    PROCESSING_NOTIFICATION_EVENT_FAILED_EVENT_TERMINATED("Cannot process the notification event of event {0}: event {1} is terminated."),
    PROCESSING_EVENT_STATUS("Processing notification {0} with status {1}.");

    /**
     * Shared control flag of the compiled component; 0 unless set by a component.
     */
    public static int z;

    /**
     * Set by the constructor and returned unchanged by getLogMessage.
     */
    private String logMessage;

    LogMessages(String logMessage) {
        this.logMessage = logMessage;
    }

    public String getLogMessage() {
        return logMessage;
    }
}

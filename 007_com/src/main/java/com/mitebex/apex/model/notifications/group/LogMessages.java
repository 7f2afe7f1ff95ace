/*
 * Log message templates for group notification processing, each bound to its constant through the
 * constructor and read back through getLogMessage.
 */
package com.mitebex.apex.model.notifications.group;

/*
 * These are the log messages used in this serviceapp
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages {

    /**
     * Placeholders follow java.text.MessageFormat: {1,number,0} prints an integer with no grouping
     * separators, and arguments are matched by index.
     */
    PROCESS_EVENT("BEGIN PROCESSING GROUP: {0} Id: {1,number,0} State: {2}  Event: {3} "),
    PROCESS_EVENT_COMPLETE("END PROCESSING"),
    PUBLISH("BEGIN PUBLISH"),
    PUBLISH_COMPLETE("END PUBLISH"),
    GROUP_DEFAULT("Group Notification State: {0} unable to process {1} event! Ignoring."),
    GROUP_ALREADY_DELIVERED("Already in DELIVERED state. Do nothing."),
    CIRCULAR_REFERENCE_FOUND("Circular reference found for recipient {0}. The recipient will not be notified again."),
    INACTIVE_RECIPIENT("Recipient {0} is inactive and will not be notified."),
    NO_TEAM("No team is on duty for coverage [{0,number,0}]."),
    RECIPIENT_DELETED_EVENT_IGNORED("Group for notification [{0}] has been removed from the system. Notification Event {1}, will be ignored. "),
    UNINI_STATE("State was not initialized!");


    /**
     * Set once through the private setter, which only the constructor calls, so the text does not
     * change after the enum loads.
     */
    private String logMessage;

    LogMessages(String logMessage) {
        setLogMessage(logMessage);
    }

    public String getLogMessage() {
        return logMessage;
    }

    private void setLogMessage(String logMessage) {
        this.logMessage = logMessage;
    }
}

/*
 * Holds the team-notification log message patterns, one enum constant per message, each read
 * through getLogMessage. The parent interface is written fully qualified because inside this file
 * the simple name LogMessages means this enum itself. Placeholders use java.text.MessageFormat
 * syntax, so each constant expects one argument per index, {0} upward.
 */
package com.mitebex.apex.model.notifications.team;

/*
 * These are the log messages used in this serviceapp
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages {

    /**
     * {1,number,0} formats the number with the pattern 0, so an id of 12345 prints as 12345,
     * without grouping separators or decimals.
     */
    PROCESS_EVENT("BEGIN PROCESSING TEAM: {0} Id: {1,number,0} State: {2}  Event: {3} "),
    PROCESS_EVENT_COMPLETE("END PROCESSING"),
    PUBLISH("BEGIN PUBLISH"),
    PUBLISH_COMPLETE("END PUBLISH"),
    TEAM_DEFAULT("Team Notification State: {0} unable to process {1} event! Ignoring."),
    ALREADY_DELIVERED("Already in DELIVERED state. Do nothing."),
    CREATED_NOTIFICATION("Created team member notification {0}"),
    CIRCULAR_REFERENCE_FOUND("Circular reference found for recipient {0}. The recipient will not be notified again."),
    REPLACEMENT_CIRCULAR_REFERENCE("Circular reference found in the vacation replacements of team member {0}. No replacement is used."),
    INVALID_TYPE("Team member {0} [{1,number,0}] is of a type that cannot be notified. The member is skipped."),
    INVALID_WEB_SERVICE_TYPE("Team member {0} [{1,number,0}] is a web service user and cannot be notified. The member is skipped."),
    TEAM_RECIPIENT_INACTIVE("Team member {0} is inactive and will not be notified."),
    TEAM_RECIPIENT_INCOMPLETE("Team member {0} is incomplete and will not be notified."),
    /**
     * With arguments 2, 5 and 3 this reads: BEGIN ESCALATION at index 2 of 5 notifications and 3
     * delays.
     */
    ESCALATION_BEGIN("BEGIN ESCALATION at index {0} of {1} notifications and {2} delays"),
    ESCALATION_END_CONTINUED("END ESCALATION, continued: next index {0}, current index {1}"),
    ESCALATION_END_FINISHED("END ESCALATION, all team members have been notified"),
    ESCALATION_NULL_DELAY("Escalation delay is null. No escalation is scheduled."),
    ESCALATION_NULL_RECIPIENT_NOTIFICAION("Escalation notification has no recipient. It is skipped."),
    ESCALATION_EXCEPTION("Escalation failed: {0}"),
    RECIPIENT_DELETED_EVENT_IGNORED("Team for notification [{0}] has been removed from the system. Notification Event {1}, will be ignored. "),
    UNINI_STATE("State was not initialized!");


    private String logMessage;

    /**
     * Runs once per constant while the enum loads, and the setter is private, so a pattern never
     * changes afterwards.
     */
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

/*
 * Lists the log message templates for notification handling; each constant keeps its text and
 * exposes it through getLogMessage for the foundation logging interface, and NotificationBase
 * passes these constants to logString when it rejects an argument.
 */
package com.mitebex.apex.model.notifications;

public enum LogMessages implements com.mitebex.foundation.log.LogMessages
{
    /**
     * In NOTIFICATION_DEFAULT, {0} stands for the notification state and {1} for the event it
     * could not process.
     */
    NULL_CHILD("Children nodes should not be set to null"), PARENT_SELF("A Notification cannot set itself as a parent"), DUPL_ADD_NOTIF("Notifications should only be added to index once."), NOTIFICATION_DEFAULT(
            "Notification State: {0} unable to process {1} event! Ignoring."),
    /** {0} is the message of the database error. */
    INTERPRETER_HALT_DUE_TO_DATABASE_ERROR("Content generation stopped because of a database error: {0}");

    private String logMessage;

    LogMessages(String logMessage) {
        setLogMessage(logMessage);
    }

    @Override
    public String getLogMessage() {
        return logMessage;
    }

    private void setLogMessage(String logMessage) {
        this.logMessage = logMessage;
    }
}

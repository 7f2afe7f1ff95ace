/*
 * Defines the log message templates of the report services; each constant keeps its template text,
 * and getLogMessage hands it back unformatted.
 */
package com.quabelor.reb.services.report;

/**
 * Log messages of this package. Templates use java.text.MessageFormat placeholder syntax, where
 * {n} is the nth argument.
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages {

    /**
     * With argument 42, this formats as Event 42 not found.
     */
    EVENT_NOT_FOUND("Event {0} not found."),
    CREATION_EVENT_NOT_FOUND("No creation audit record found for event {0}."),
    CREATION_MESSAGE_INVALID("Invalid creation audit message {0} for event {1}.");

    private final String logMessage;

    LogMessages(String logMessage) {
        this.logMessage = logMessage;
    }

    public String getLogMessage() {
        return logMessage;
    }
}

/*
 * Defines the log message templates for sending status updates; getLogMessage returns a template
 * unformatted.
 */
package com.quabelor.reb.services.reportstatus;

/**
 * Log messages of this package. Templates use java.text.MessageFormat placeholder syntax, where
 * {n} is the nth argument.
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages {

    SEND_STATUS_UPDATE_SUCCESSFUL("Status update sent: {0}"),
    /**
     * Takes three arguments, in order: the status detail, the HTTP status code and the response
     * body.
     */
    SEND_STATUS_UPDATE_FAILED("Status update failed: {0}; HTTP status {1}, response: {2}"),
    SEND_STATUS_UPDATE_EXCEPTION("Status update could not be sent: {0}"),
    JOB_TIMING_LOG("Status update {0} took {1} ms");

    private final String logMessage;

    LogMessages(String logMessage) {
        this.logMessage = logMessage;
    }

    public String getLogMessage() {
        return logMessage;
    }
}

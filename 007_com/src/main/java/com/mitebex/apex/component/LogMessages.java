/*
 * Templates reached through getLogMessage. None has a placeholder, so each prints as written. A
 * new template containing an apostrophe must double it, because MessageFormat treats a single
 * quote as the start of quoted text.
 */
package com.mitebex.apex.component;

/**
 * Log messages of this package. Templates use java.text.MessageFormat placeholder syntax, where
 * {n} is the nth argument.
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages {

    INVALID_CONTACT("Invalid contact: the job has no contact to process."),
    INVALID_NOTIFICAION("Invalid notification: the job has no notification to process."),
    INVALID_PROTOCOL("Invalid message protocol.");

    private String logMessage;

    LogMessages(String logMessage) {
        this.logMessage = logMessage;
    }

    public String getLogMessage() {
        return logMessage;
    }
}

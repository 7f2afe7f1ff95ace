/*
 * Log templates for the internal event thread component. ERROR_RUNNING takes one argument, placed
 * at {0}.
 */
package com.mitebex.apex.component.thread;

/**
 * Log messages of this package. Templates use java.text.MessageFormat placeholder syntax, where
 * {n} is the nth argument.
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages {

    ERROR_RUNNING("Error while running an internal event: {0}");

    private String logMessage;

    LogMessages(String logMessage) {
        this.logMessage = logMessage;
    }

    public String getLogMessage() {
        return logMessage;
    }
}

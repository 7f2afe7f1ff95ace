/*
 * Start and stop log templates of the Service Broker component, read through getLogMessage.
 * Neither template has a placeholder, so both are logged without arguments.
 */
package com.mitebex.apex.component.broker.service;

/**
 * Log messages of this package. Templates use java.text.MessageFormat placeholder syntax, where
 * {n} is the nth argument.
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages {

    START("Starting the Service Broker component ..."),
    STOP("Stopping the Service Broker component ...");

    /**
     * Shared control flag of the compiled component; false unless set by a component.
     */
    public static boolean z;

    private String logMessage;

    LogMessages(String logMessage) {
        this.logMessage = logMessage;
    }

    public String getLogMessage() {
        return logMessage;
    }
}

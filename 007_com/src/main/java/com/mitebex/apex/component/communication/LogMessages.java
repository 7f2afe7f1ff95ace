/*
 * Templates logged when a work, remote-listen or remote-consume request is ignored. Each takes one
 * MessageFormat argument, {0}, naming the component or target.
 */
package com.mitebex.apex.component.communication;

/**
 * Log messages of this package. Templates use java.text.MessageFormat placeholder syntax, where
 * {n} is the nth argument.
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages {

    IGNORING_WORKREQUEST("Ignoring a work request of component {0}."),
    IGNORING_REMOTELISTEN("Ignoring a remote listen request for {0}."),
    IGNORING_REMOTECONSUME("Ignoring a remote consume request for {0}.");

    private String logMessage;

    LogMessages(String logMessage) {
        this.logMessage = logMessage;
    }

    public String getLogMessage() {
        return logMessage;
    }
}

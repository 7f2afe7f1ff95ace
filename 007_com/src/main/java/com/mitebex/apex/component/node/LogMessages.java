/*
 * Holds the two templates logged when a component configuration parameter is removed or updated;
 * the update form takes the parameter, the component and the new value, in that order.
 */
package com.mitebex.apex.component.node;

/**
 * Log messages of this package. Templates use java.text.MessageFormat placeholder syntax, where
 * {n} is the nth argument.
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages {

    COMPONENT_CONFIGURATION_REMOVED("Configuration parameter {0} removed from component {1}."),
    COMPONENT_CONFIGURATION_UPDATED("Configuration parameter {0} of component {1} updated to {2}.");

    private String logMessage;

    LogMessages(String logMessage) {
        this.logMessage = logMessage;
    }

    public String getLogMessage() {
        return logMessage;
    }
}

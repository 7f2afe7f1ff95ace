/*
 * Message templates for the log entries of the notification response processor. Each constant
 * holds one template, which getLogMessage returns and which is filled by argument position.
 */
package com.mitebex.apex.component.notification.response;

/**
 * Log messages of this package. Templates use java.text.MessageFormat placeholder syntax, where
 * {n} is the nth argument.
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages {

    START("Starting the Notification Response Processor component ..."),
    RECEIVED_NOTIFICATION_RESPONSE("Received notification response with status {0} for notification {1}."),
    NOTIFICATION_EVENT_TARGET_INVALID("Target notification {0} of the response is invalid."),
    VALDATION_SUCCESS("Response address validation passed: PIN {0}, address {1}, notification {2}."),
    /**
     * Takes eight arguments, {0} to {7}. Under MessageFormat, any placeholder without an argument
     * is printed as its literal {n} text.
     */
    VALDATION_LOGDETAILED("Response address validation failed: PIN {0}, address {1}, notification {2}, pattern {3}, template {4}, matched values {5} and {6}, expression {7}."),
    VALDATION_FAILED("Response address validation failed (logged only): PIN {0}, address {1}, notification {2}."),
    VALDATION_REJECT("Response rejected by address validation: PIN {0}, address {1}, notification {2}."),
    /**
     * The text shows {1} before {0}, but callers still pass the PIN first and the address second,
     * as for the other validation messages.
     */
    VALDATION_REJECT_AUDIT("Response rejected: address {1} does not match PIN {0}."),
    /**
     * {1} is the level used in place of the invalid level {0}.
     */
    VALDATION_LEVEL_INVALID("Invalid response validation level {0}; using {1}."),
    UNKNOWN_DEVICE_TYPE("Unknown device type: {0}");

    private String logMessage;

    LogMessages(String logMessage) {
        this.logMessage = logMessage;
    }

    public String getLogMessage() {
        return logMessage;
    }
}

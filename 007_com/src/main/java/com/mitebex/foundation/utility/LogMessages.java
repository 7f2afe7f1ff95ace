/*
 * Holds the pattern text of each utility log message. getLogMessage returns it unformatted, and
 * the caller fills the numbered placeholders in the order each constant's comment gives.
 */
package com.mitebex.foundation.utility;

/**
 * Log messages of the utility package. Patterns use MessageFormat syntax.
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages {

    /**
     * {0} is the number of keys, {1} the number of values.
     */
    CONSTANT_MAP_SIZE_MISMATCH("A constant map needs as many values as keys: {0} keys but {1} values were given."),
    /**
     * {0} is the unknown key, {1} the set of known keys.
     */
    UNRECOGNIZED_CONSTANT("Unrecognized constant: {0}.  Known constants: {1}"),
    /**
     * {0} and {1} are the time zone ids of the two calendars.
     */
    DIFFERENT_TIMEZONES("The two calendars must use the same time zone, but one uses {0} and the other {1}."),
    /**
     * {0} is the string as given, {1} the normalized string (trimmed, null when blank).
     */
    STRING_NORMALIZED("The string \"{0}\" was normalized to \"{1}\".");

    private String logMessage;

    private LogMessages(String logMessage) {
        this.logMessage = logMessage;
    }

    /**
     * Placeholders stay as {0} and {1} in the returned text; MessageFormat leaves any placeholder
     * without an argument as it is.
     */
    public String getLogMessage() {
        return logMessage;
    }
}

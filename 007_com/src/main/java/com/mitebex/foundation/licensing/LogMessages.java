package com.mitebex.foundation.licensing;

/**
 * Log messages of the licence encryption classes.
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages {

    CANNOT_GEN_LIC("Cannot generate the licence data."),
    /**
     * Used when the CRC checksum cannot be computed.
     */
    INVALID_CRC_CHK("Cannot compute the CRC checksum of the licence data."),
    /**
     * Used when the checksum cannot be computed.
     */
    INVALID_CHK("Cannot compute the checksum of the licence data."),
    /**
     * Logged when a stream used for licence encryption cannot be closed; {0} is the exception when
     * the caller passes one.
     */
    LICENSE_ENCRYPTION_PROBLEM("Problem closing a licence encryption stream. {0}");

    /**
     * Holds the raw pattern, with its {0} placeholder unfilled.
     */
    private String logMessage;

    /**
     * The placeholders are filled later by the logging code, not here.
     */
    private LogMessages(String logMessage) {
        this.logMessage = logMessage;
    }

    /**
     * Returns the pattern exactly as it was declared.
     */
    public String getLogMessage() {
        return logMessage;
    }
}

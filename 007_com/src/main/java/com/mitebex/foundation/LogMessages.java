/*
 * Enum of fixed log texts: each constant stores one pattern, set once by the private constructor
 * and read through getLogMessage, where {n} markers stand for arguments supplied when the message
 * is logged.
 */
package com.mitebex.foundation;

/**
 * Log messages of the foundation classes that have no LogMessages enum of their own package
 * (audit, xml, security, utility.HttpRequestParser) and of the audit service.
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages {

    /**
     * {0} is the audit event (its toString()).
     */
    AUDIT_EVENT_OCCURRED("Audit event occurred: {0}"),
    /**
     * No placeholders here or in the next four constants, so their texts are complete as they
     * stand.
     */
    INVALID_COMP_EVENT("Cannot compare audit events: one of the events is null."),
    INVALID_JDOM("Cannot create an XML document from a null element."),
    INVALID_PARA("The parameter name must not be null."),
    INVALID_UNI_KEY("The key store could not be found on the class path."),
    INVALID_KEY("The key store holds no secret key under the configured alias."),
    /**
     * {0} is the property key, {1} the file.
     */
    INVALID_ENCRYPTED_VALUE("The encrypted value of property {0} in {1} was altered or was not encrypted with this key.");

    /**
     * Assigned only in the constructor and never changed afterwards.
     */
    private String logMessage;

    private LogMessages(String logMessage) {
        this.logMessage = logMessage;
    }

    /**
     * Returns the raw pattern with its {n} markers still unfilled.
     */
    public String getLogMessage() {
        return logMessage;
    }
}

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
     * Arguments in order: event type, audit message, call id, node id, phone number, person id,
     * notification id, conference id, external conference flag, country code.
     */
    CALLUID_IS_NULL("A phone audit event has no unique call id; it is saved without one.  Type: {0}, message: {1}, call id: {2}, node id: {3}, phone number: {4}, person id: {5}, notification id: {6}, conference id: {7}, external conference: {8}, country code: {9}"),
    INVALID_COMP_EVENT("Cannot compare audit events: one of the events is null."),
    INVALID_JDOM("Cannot create an XML document from a null element."),
    INVALID_PARA("The parameter name must not be null."),
    INVALID_UNI_KEY("The key store could not be found on the class path."),
    INVALID_KEY("The key store holds no secret key under the configured alias."),
    /**
     * {0} is the property key, {1} the file.
     */
    INVALID_ENCRYPTED_VALUE("The encrypted value of property {0} in {1} was altered or was not encrypted with this key.");

    private String logMessage;

    private LogMessages(String logMessage) {
        this.logMessage = logMessage;
    }

    public String getLogMessage() {
        return logMessage;
    }
}

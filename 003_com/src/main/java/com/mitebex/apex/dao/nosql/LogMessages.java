/*
 * Patterns are looked up per constant through getLogMessage; the comment above each constant lists
 * the arguments its placeholders expect, in order. For example, TOO_MANY_EVENTS_WITH_SAME_ID takes
 * the count first and the id second.
 */
package com.mitebex.apex.dao.nosql;

/**
 * Log messages of the ElasticSearch DAOs and client. Each constant pairs a key with a message
 * pattern in java.text.MessageFormat syntax, where {n} is replaced by the n-th argument.
 */
public enum LogMessages implements com.mitebex.foundation.log.LogMessages {

    /** {0} URL of the host. */
    CONNECTION_FAILED("Failed to connect to the ElasticSearch host {0}"),
    /** {0} id of the event. */
    EVENT_NOT_FOUND("No event found with id {0}"),
    /** {0} count of the events, {1} id of the events. */
    TOO_MANY_EVENTS_WITH_SAME_ID("{0} events found with id {1}"),
    /** {0} the document. */
    INVALID_SOURCE("The document is no B2C event: {0}"),
    /** {0} reason of the failure. */
    FAILED_BULK_OPERATION("ElasticSearch bulk operation failed: {0}"),
    /**
     * Takes no arguments, because the pattern has no placeholder.
     */
    PARTIAL_FAILED_BULK_OPERATION("Some documents of an ElasticSearch bulk operation failed"),
    /** {0} response or reason of the failure. */
    FAILED_QUERY_NODES("Failed to query the ElasticSearch nodes: {0}");

    private String logMessage;

    private LogMessages(String logMessage) {
        this.logMessage = logMessage;
    }

    /**
     * Returns the raw pattern with its placeholders unfilled.
     */
    public String getLogMessage() {
        return logMessage;
    }
}

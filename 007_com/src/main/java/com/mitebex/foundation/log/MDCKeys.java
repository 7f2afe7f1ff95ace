/*
 * Names the MDC keys as an enum whose toString returns the key, so layouts can print the values
 * with %X{key}.
 */
package com.mitebex.foundation.log;

/**
 * Keys of the values the server puts into the log4j mapped diagnostic context (MDC), so that log
 * layouts can print them with %X{key}. toString() returns the key.
 */
public enum MDCKeys {

    /** The id of the event being processed. */
    EVENT_ID("eventId"),
    /** The id of the notification being processed. */
    NOTIFICATION_ID("notificationId"),
    /** The name of the company the processed message belongs to. */
    COMPANY_NAME_KEY("companyName");

    /**
     * The key string that log layouts use.
     */
    private final String key;

    /**
     * Binds each constant to its key string.
     */
    private MDCKeys(String key) {
        this.key = key;
    }

    /**
     * Returns the key, so that a constant can be passed wherever its string form is used as the
     * MDC key.
     */
    @Override
    public String toString() {
        return key;
    }
}

/*
 * Seven plain constants, four of them TERMINATED variants told apart only by suffix.
 */
package com.quabelor.messaging.schema.revisions.v2;

/**
 * State of an event; the same states as the event status of the model.
 */
public enum EventStatus {
    CREATE,
    ACTIVE,
    TERMINATED,
    TERMINATED_EXTERNAL,
    TERMINATED_BY_USER,
    TERMINATED_WITH_ERR,
    SUSPENDED
}

/*
 * Three constants declared from LOW to HIGH, so ordinal() rises with priority.
 */
package com.quabelor.messaging.schema.revisions.v1;

/**
 * Priority of an event; the same levels as the notification priority of the model.
 */
public enum EventPriority {
    LOW,
    MEDIUM,
    HIGH
}

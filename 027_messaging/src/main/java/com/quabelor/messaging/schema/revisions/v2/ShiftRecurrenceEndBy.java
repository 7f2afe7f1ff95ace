/*
 * Two plain constants; the date or count itself is stored elsewhere.
 */
package com.quabelor.messaging.schema.revisions.v2;

/**
 * How a shift recurrence ends: on the date of its ShiftRecurrenceEnd or after its number of repetitions.
 */
public enum ShiftRecurrenceEndBy {
    DATE,
    REPETITIONS
}

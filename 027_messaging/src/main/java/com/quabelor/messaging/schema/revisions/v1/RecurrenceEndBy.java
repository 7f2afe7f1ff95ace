/*
 * Two constants choosing the end condition; DATE has ordinal 0.
 */
package com.quabelor.messaging.schema.revisions.v1;

/**
 * How a recurrence ends: on the date of its RecurrenceEnd or after its number of repetitions.
 */
public enum RecurrenceEndBy {
    DATE,
    REPETITIONS
}

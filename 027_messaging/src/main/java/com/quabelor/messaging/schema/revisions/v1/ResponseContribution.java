/*
 * Three constants from POSITIVE to NEGATIVE; NEUTRAL has ordinal 1.
 */
package com.quabelor.messaging.schema.revisions.v1;

/**
 * How a response choice counts towards the event's response counts.
 */
public enum ResponseContribution {
    POSITIVE,
    NEUTRAL,
    NEGATIVE
}

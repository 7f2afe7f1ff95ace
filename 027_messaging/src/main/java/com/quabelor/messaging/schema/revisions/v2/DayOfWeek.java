/*
 * Seven plain constants, Monday first through Sunday, with no fields or methods.
 */
package com.quabelor.messaging.schema.revisions.v2;

/**
 * Day of the week of a recurrence.
 */
public enum DayOfWeek {
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY,
    SUNDAY
}

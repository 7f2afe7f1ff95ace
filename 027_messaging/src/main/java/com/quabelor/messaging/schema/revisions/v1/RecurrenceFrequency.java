/*
 * Eight frequencies from ONCE to HOLIDAY; declared order fixes ordinal() and values() order.
 */
package com.quabelor.messaging.schema.revisions.v1;

/**
 * Frequency of a recurrence; each recurrence class fixes its own constant.
 */
public enum RecurrenceFrequency {
    ONCE,
    DAILY,
    EVERY_WEEKDAY,
    EVERY_WEEKEND_DAY,
    WEEKLY,
    MONTHLY,
    YEARLY,
    HOLIDAY
}

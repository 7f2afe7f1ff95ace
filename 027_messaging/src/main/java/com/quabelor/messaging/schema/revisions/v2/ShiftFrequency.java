/*
 * Eight plain constants, ONCE through YEARLY plus HOLIDAY, with no fields or methods.
 */
package com.quabelor.messaging.schema.revisions.v2;

/**
 * Frequency of a shift recurrence; each shift recurrence class fixes its own constant.
 */
public enum ShiftFrequency {
    ONCE,
    DAILY,
    EVERY_WEEKDAY,
    EVERY_WEEKEND_DAY,
    WEEKLY,
    MONTHLY,
    YEARLY,
    HOLIDAY
}

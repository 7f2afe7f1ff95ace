/*
 * Four counted positions followed by LAST, as plain constants with no fields.
 */
package com.quabelor.messaging.schema.revisions.v2;

/**
 * Which occurrence of the day of week in the month a monthly recurrence falls on.
 */
public enum DayOfWeekClassifier {
    FIRST,
    SECOND,
    THIRD,
    FOURTH,
    LAST
}

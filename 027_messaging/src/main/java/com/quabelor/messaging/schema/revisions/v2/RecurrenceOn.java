/*
 * Two plain constants picking a date anchor or a weekday anchor.
 */
package com.quabelor.messaging.schema.revisions.v2;

/**
 * What a monthly recurrence is fixed to: a date of the month or a day of the week.
 */
public enum RecurrenceOn {
    DATE_OF_MONTH,
    DAY_OF_WEEK
}

/*
 * Twelve constants, January to December, with no fields or methods of their own.
 */
package com.quabelor.messaging.schema.revisions.v2;

/**
 * Month of the year of a recurrence.
 */
public enum Month {
    JANUARY,
    FEBRUARY,
    MARCH,
    APRIL,
    MAY,
    JUNE,
    JULY,
    AUGUST,
    SEPTEMBER,
    OCTOBER,
    NOVEMBER,
    DECEMBER
}

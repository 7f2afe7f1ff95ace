/*
 * Plain constants without fields; declaration order fixes each ordinal and the order values()
 * returns.
 */
package com.mitebex.apex.model.reports;

/**
 * The activity report columns rows can be sorted by.
 */
public enum ActivityReportRowFieldType {
    TIME_STAMP,
    EVENT_ID,
    INCIDENT,
    DOMAIN,
    DETAIL1,
    DETAIL2,
    DETAIL3,
    SENDER,
    STATUS,
    NOTIFICATION_ID,
    RECIPIENT,
    RESPONSE_TIME,
    MESSAGE;
}

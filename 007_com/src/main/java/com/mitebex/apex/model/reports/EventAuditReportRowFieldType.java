/*
 * Three constants, no fields; values() returns them in declared order.
 */
package com.mitebex.apex.model.reports;

/**
 * The event audit report columns rows can be sorted by.
 */
public enum EventAuditReportRowFieldType {
    TIME,
    TYPE,
    MESSAGE;
}

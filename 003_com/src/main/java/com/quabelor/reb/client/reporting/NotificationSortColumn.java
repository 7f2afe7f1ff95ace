/*
 * Lets enums act as sort columns, since ordinal and name are methods every enum already has.
 */
package com.quabelor.reb.client.reporting;

/**
 * A column a notification report can be sorted by; implemented by the column enums of the report
 * kinds, whose position picks the sort column.
 */
public interface NotificationSortColumn {

    int ordinal();

    String name();
}

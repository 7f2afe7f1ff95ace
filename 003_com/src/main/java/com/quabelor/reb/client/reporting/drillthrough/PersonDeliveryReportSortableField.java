/*
 * Lists the only column, the person's name, by which rows of the person delivery report can be
 * sorted.
 */
package com.quabelor.reb.client.reporting.drillthrough;

import com.quabelor.reb.helper.sorting.SortableField;

/**
 * The columns the person delivery report can be sorted by.
 */
public enum PersonDeliveryReportSortableField implements SortableField {
    PERSON_NAME
}

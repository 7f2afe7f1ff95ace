/*
 * A read-only view of one page's position that report results can share.
 */
package com.quabelor.reb.client.common;

/**
 * Where a page of a report stands: first row index, page size, current page and total rows.
 */
public interface Page
{
    int getStartIndex();

    int getPageSize();

    long getCurrentPage();

    long getTotalRecords();
}

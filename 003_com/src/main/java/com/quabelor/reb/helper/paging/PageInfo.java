/*
 * Adds no fields or behavior: both constructors pass straight to ReportPage, so paging state and
 * its rules live there. The arguments run startIndex, pageSize, currentPage, totalCount.
 */
package com.quabelor.reb.helper.paging;

import com.quabelor.reb.client.reporting.ReportPage;

/**
 * Where a page stands in a result: first row index, page size, zero-based page number and the
 * total number of rows. The same as a ReportPage, under the name the paged report DTOs use.
 */
public class PageInfo extends ReportPage {

    private static final long serialVersionUID = -3286411563402155838L;

    public PageInfo() {
        super();
    }

    public PageInfo(int startIndex, int pageSize, long currentPage, long totalCount) {
        super(startIndex, pageSize, currentPage, totalCount);
    }
}

package com.quabelor.reb.helper.paging;

import java.io.Serializable;

/**
 * Where a page stands in a result: first row index, page size, zero-based page number and the
 * total number of rows.
 */
public class PageInfo implements Serializable {

    private static final long serialVersionUID = -3286411563402155838L;

    private int startIndex;
    private int pageSize;
    private long currentPage;
    private long totalCount;

    public PageInfo() {
        super();
    }

    public PageInfo(int startIndex, int pageSize, long currentPage, long totalCount) {
        this.startIndex = startIndex;
        this.pageSize = pageSize;
        this.currentPage = currentPage;
        this.totalCount = totalCount;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(int startIndex) {
        this.startIndex = startIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public long getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(long currentPage) {
        this.currentPage = currentPage;
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    @Override
    public String toString() {
        return "PageInfo[startIndex=" + startIndex + ", pageSize=" + pageSize + ", currentPage=" + currentPage
            + ", totalCount=" + totalCount + "]";
    }
}

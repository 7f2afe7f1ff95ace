/*
 * Declares the contract for a tabular audit report. It covers the column headers and a filter flag
 * per column, the revision and current-copy table names with the inner queries used to read them,
 * and the full row content. It also exposes the rows of the page chosen through setPaginationInfo
 * and the page count.
 */
package com.mitebex.apex.web.reports;

import com.mitebex.apex.web.search.PageListIterator;

import java.util.List;
import java.util.Map;

public interface ApplicationAuditReport {

    List<String> getHeaders();

    Map<String, String> getFilterabilityMap();

    List<List<String>> getContent();

    String getRevisionTableName();

    String getCurrentCopyTableName();

    String getInnerQueryForOrg();

    List<Boolean> getFilterabilityList();

    void setPaginationInfo(PageListIterator paginationInfo);

    int getTotalNumberOfPages();

    List<List<String>> getCurPageContent();

    Map<String, String> getPostProcessQueries();

    Map<String, String> getCurrentInnerSelectQueries();

    void setCurrentInnerSelectQueries(Map<String, String> currentInnerSelectQueries);

    Map<String, String> getRevInnerSelectQueries();

    void setRevInnerSelectQueries(Map<String, String> revInnerSelectQueries);

    boolean isHasDeletedIdColumn();

    void setHasDeletedIdColumn(boolean hasDeletedIdColumn);
}

/*
 * Holds an audit report definition and its rows as plain fields, with lazily created lists and
 * maps so that most getters do not return null. The copy constructor clones another report's
 * definition into a fresh instance whose rows are empty. Rows go into the list from getContent or
 * setContent first. setPaginationInfo then cuts the requested page out of them into
 * curPageContent, and getTotalNumberOfPages divides the row count by the same page size.
 * Filterability is stored as text per header and turned into booleans in header order by
 * getFilterabilityList.
 */
package com.mitebex.apex.web.reports;

import com.mitebex.apex.web.search.PageListIterator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApplicationAuditReportImpl implements ApplicationAuditReport {

    private List<String> headers;

    /**
     * Every row of the report, each a list of cell strings; paging slices pages out of this list.
     */
    private List<List<String>> content;

    /**
     * Rows of the current page only, rebuilt by setPaginationInfo; it holds the same row lists as
     * content, not copies of them.
     */
    private List<List<String>> curPageContent;

    private String revisionTableName;

    private String innerQueryForOrg;

    private String currentCopyTableName;

    /**
     * Maps a header to a text flag; getFilterabilityList reads a flag as true only when it is
     * "true", ignoring case.
     */
    private Map<String, String> filterabilityMap;


    private PageListIterator paginationInfo;

    /**
     * Unlike the other maps this one is not created on demand, so its getter can return null.
     */
    private Map<String, String> postProcessQueries;




    private Map<String, String> currentInnerSelectQueries;
    private Map<String, String> revInnerSelectQueries;

    private boolean hasDeletedIdColumn;

    public ApplicationAuditReportImpl() {
    }

    /**
     * Copies only the report definition. Content, pagination and the current page start empty. A
     * null current copy table name on the source stays null in the copy; null post-process queries
     * become an empty map, which populating the report reads.
     */
    public ApplicationAuditReportImpl(ApplicationAuditReport srcReport) {
        List<String> srcHeaders = srcReport.getHeaders();
        String srcTableName = srcReport.getRevisionTableName();
        String srcInnerQuery = srcReport.getInnerQueryForOrg();
        String srcCurrentCopyTableName = srcReport.getCurrentCopyTableName();
        Map<String, String> srcFilterabilityMap = srcReport.getFilterabilityMap();
        Map<String, String> srcPostProcessQueries = srcReport.getPostProcessQueries();
        Map<String, String> srcCurrentInnerSelectQueries = srcReport.getCurrentInnerSelectQueries();
        Map<String, String> srcRevInnerSelectQueries = srcReport.getRevInnerSelectQueries();

        // getHeaders creates the empty list on first use, so the copied headers go into a list
        // this instance owns.
        for (String header : srcHeaders) {
            getHeaders().add(new String(header));
        }

        this.setRevisionTableName(new String(srcTableName));
        this.setCurrentCopyTableName(srcCurrentCopyTableName == null ? null : new String(srcCurrentCopyTableName));
        this.setInnerQueryForOrg(new String(srcInnerQuery));
        this.setFilterabilityMap(new HashMap(srcFilterabilityMap));
        this.setPostProcessQueries(srcPostProcessQueries == null ? new HashMap<String, String>() : new HashMap<String, String>(srcPostProcessQueries));
        this.setCurrentInnerSelectQueries(new HashMap<String, String>(srcCurrentInnerSelectQueries));
        this.setRevInnerSelectQueries(new HashMap<String, String>(srcRevInnerSelectQueries));

        this.setHasDeletedIdColumn(srcReport.isHasDeletedIdColumn());
    }

    /**
     * Gives one flag per header, in header order, by looking each header up in the filterability
     * map. A header missing from the map, or mapped to anything but "true" in any case, yields
     * false. Example: headers [Name, Date] with map {Name=true, Date=no} give [true, false].
     */
    public List<Boolean> getFilterabilityList() {
        ArrayList<Boolean> filterabilityList = new ArrayList<Boolean>();
        for (String header : getHeaders()) {
            filterabilityList.add(new Boolean(this.getFilterabilityMap().get(header)));
        }
        return filterabilityList;
    }

    /**
     * Returns the live list, created empty on first call; callers add headers to it directly, as
     * the copy constructor does.
     */
    public List<String> getHeaders() {
        if (headers == null) {
            headers = new ArrayList<String>();
        }
        return headers;
    }

    public void setHeaders(List<String> headers) {
        this.headers = headers;
    }

    public List<List<String>> getContent() {
        if (content == null) {
            content = new ArrayList<List<String>>();
        }
        return content;
    }

    public void setContent(List<List<String>> content) {
        this.content = content;
    }

    /**
     * Call this only after the content is filled, since the page is copied out of it at this
     * moment and is not recomputed when content changes later. A null argument clears the stored
     * info but leaves the previous page in place.
     */
    public void setPaginationInfo(PageListIterator paginationInfo) {
        this.paginationInfo = paginationInfo;
        if (paginationInfo != null) {
            int displayListSize = paginationInfo.getDisplayListSize();
            int currentPageNumber = paginationInfo.getCurrentPageNumber();
            curPageContent = new ArrayList<List<String>>();
            // Pages are numbered from 1. Example: page 3 with 10 rows per page starts at index 20
            // and takes indexes 20 to 29; with 25 rows only 20 to 24 exist, giving a page of 5.
            // Page 0 or below makes the start negative and leaves the page empty.
            int firstRecord = (currentPageNumber - 1) * displayListSize;
            if (firstRecord >= 0) {
                for (int i = 0; i < displayListSize; i++) {
                    int targetIdx = firstRecord + i;
                    if (targetIdx < getContent().size()) {
                        // Indexes stay contiguous from 0: once targetIdx passes the end every
                        // later one does too, so add(i, ...) never skips a position.
                        curPageContent.add(i, this.getContent().get(targetIdx));
                    }
                }
            }
        }
    }

    /**
     * Rounds the row count up to whole pages: 25 rows at 10 per page give 3, 20 rows give 2, and
     * no rows give 0. Without pagination info the report counts as one page. The display size must
     * be above zero, or the modulo throws ArithmeticException.
     */
    public int getTotalNumberOfPages() {
        int totalNumberOfPages = 1;
        if (paginationInfo != null) {
            int contentSize = getContent().size();
            int displaySize = paginationInfo.getDisplayListSize();
            if (contentSize % displaySize > 0) {
                totalNumberOfPages = (contentSize / displaySize) + 1;
            } else {
                totalNumberOfPages = contentSize / displaySize;
            }
        }
        return totalNumberOfPages;
    }

    public List<List<String>> getCurPageContent() {
        if (curPageContent == null) {
            curPageContent = new ArrayList<List<String>>();
        }
        return curPageContent;
    }

    /**
     * Turns a null name into an empty string without storing it, whereas getInnerQueryForOrg
     * stores the empty string it returns.
     */
    public String getRevisionTableName() {
        return (this.revisionTableName == null) ? "" : this.revisionTableName;
    }

    public void setRevisionTableName(String revisionTableName) {
        this.revisionTableName = revisionTableName;
    }

    public String getInnerQueryForOrg() {
        if (innerQueryForOrg == null) {
            this.innerQueryForOrg = "";
        }
        return innerQueryForOrg;
    }

    public void setInnerQueryForOrg(String innerQueryForOrg) {
        this.innerQueryForOrg = innerQueryForOrg;
    }

    /**
     * No default here: this name may be null, and the copy constructor keeps it null.
     */
    public String getCurrentCopyTableName() {
        return currentCopyTableName;
    }

    public void setCurrentCopyTableName(String currentCopyTableName) {
        this.currentCopyTableName = currentCopyTableName;
    }

    public void setFilterabilityMap(Map<String, String> filterability) {
        this.filterabilityMap = filterability;
    }

    public Map<String, String> getFilterabilityMap() {
        if (filterabilityMap == null) {
            filterabilityMap = new HashMap<String, String>();
        }
        return filterabilityMap;
    }

    public Map<String, String> getPostProcessQueries() {
        return postProcessQueries;
    }

    public void setPostProcessQueries(Map<String, String> postProcessQueries) {
        this.postProcessQueries = postProcessQueries;
    }

    /**
     * Both inner-select maps are created empty on first call and returned live, so callers can
     * fill them in place.
     */
    public Map<String, String> getCurrentInnerSelectQueries() {
        if (currentInnerSelectQueries == null) {
            currentInnerSelectQueries = new HashMap<String, String>();
        }
        return currentInnerSelectQueries;
    }

    public void setCurrentInnerSelectQueries(Map<String, String> currentInnerSelectQueries) {
        this.currentInnerSelectQueries = currentInnerSelectQueries;
    }

    public Map<String, String> getRevInnerSelectQueries() {
        if (revInnerSelectQueries == null) {
            revInnerSelectQueries = new HashMap<String, String>();
        }
        return revInnerSelectQueries;
    }

    public void setRevInnerSelectQueries(Map<String, String> revInnerSelectQueries) {
        this.revInnerSelectQueries = revInnerSelectQueries;
    }

    public boolean isHasDeletedIdColumn() {
        return hasDeletedIdColumn;
    }

    public void setHasDeletedIdColumn(boolean hasDeletedIdColumn) {
        this.hasDeletedIdColumn = hasDeletedIdColumn;
    }
}

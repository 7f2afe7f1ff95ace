/*
 * Carries one page of event-log rows together with its ReportPage and recipient-matching counters,
 * and exposes the rows through RecipientMatchableDTO. The rows field uses a wildcard type so
 * getRows fits the interface, while getReportRows and toString cast it back to
 * EventLogReportRowDTO. The rows and page start as an empty list and a new ReportPage, and the
 * constructor keeps those defaults for null arguments. The setters store whatever they are given,
 * null included.
 */
package com.quabelor.reb.client.reporting;

import com.quabelor.reb.client.common.RecipientMatchableDTO;
import com.quabelor.reb.client.common.RecipientMatchableRowDTO;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Covers the unchecked casts of reportRows in toString and getReportRows.
 */
@SuppressWarnings("unchecked")
public class EventLogReportDTO implements Serializable, RecipientMatchableDTO {
    private static final long serialVersionUID = 4995857668817495985L;

    /**
     * Only lists of EventLogReportRowDTO are assigned through the constructor and setter, which is
     * what keeps the casts back to that type valid.
     */
    private List<? extends RecipientMatchableRowDTO> reportRows = new ArrayList<RecipientMatchableRowDTO>();

    private ReportPage page = new ReportPage();

    private int totalMatchedRecipient;
    private int matchedRecipient;

    /**
     * Stored for RecipientMatchableDTO.isPageCycled; this class only sets and returns the flag.
     */
    private boolean pageCycled;

    public EventLogReportDTO() {
    }

    public EventLogReportDTO(List<EventLogReportRowDTO> reportRows, ReportPage page) {
        if (reportRows != null)
            this.reportRows = reportRows;
        if (page != null)
            this.page = page;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("\nEventLogReportDTO: \n");
        // After setReportRows(null) or setPage(null), this method throws NullPointerException.
        for (EventLogReportRowDTO row : (List<EventLogReportRowDTO>)this.reportRows) {
            result.append(row.toString());
        }
        result.append(this.page.toString());
        return result.toString();
    }

    public List<EventLogReportRowDTO> getReportRows() {
        // The raw cast returns the stored list itself, so edits through it change this DTO.
        return (List) reportRows;
    }

    /**
     * Replaces the list of reportRows to be this list.
     */
    public void setReportRows(List<EventLogReportRowDTO> reportRows) {
        // The caller's list is kept without copying, and a null list is accepted.
        this.reportRows = reportRows;
    }

    public ReportPage getPage() {
        return page;
    }

    public void setPage(ReportPage page) {
        this.page = page;
    }

    public int getTotalMatchedRecipient() {
        return totalMatchedRecipient;
    }

    public void setTotalMatchedRecipient(int totalMatchedRecipient) {
        this.totalMatchedRecipient = totalMatchedRecipient;
    }

    public void setPageCycled(boolean pageCycled) {
        this.pageCycled = pageCycled;
    }

    @Override
    public boolean isPageCycled() {
        return this.pageCycled;
    }

    public void setMatchedRecipient(int matchedRecipient) {
        this.matchedRecipient = matchedRecipient;
    }

    public int getMatchedRecipient() {
        return this.matchedRecipient;
    }

    @Override
    public List<? extends RecipientMatchableRowDTO> getRows() {
        // Returns the same list object as getReportRows.
        return reportRows;
    }
}

/*
 * Holds a total row count and a list of report rows, and the count is set apart from the rows, so
 * it need not match how many rows are held. Callers set the count through the constructor or the
 * setter, append rows with addRows, and read them through getRows.
 */
package com.quabelor.reb.client.reporting.livenotifications;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implementation for {@link LiveNotificationsReportDTO}
 * 
 * @see LiveNotificationsReportDTO
 * 
 *
 */
public class LiveNotificationsReportDTOImpl implements LiveNotificationsReportDTO {
    
    private static final long serialVersionUID = 8472945776412624759L;

    private int totalRowCount;
    /**
     * Starts empty, so addRows can append at once, even after the default constructor.
     */
    private List<LiveNotificationsReportDTO.Row> rows = new ArrayList<LiveNotificationsReportDTO.Row>();
    
    /**
     * Required default constructor for GWT
     */
    public LiveNotificationsReportDTOImpl() {
        super();
    }

    public LiveNotificationsReportDTOImpl(int totalRowCount) {
        super();
        
        this.totalRowCount = totalRowCount;
    }

    /**
     * Appends every element of the given list in order and keeps duplicates; a null list makes
     * addAll throw.
     */
    public void addRows(List<LiveNotificationsReportDTO.Row> row) {
        rows.addAll(row);
    }
    
    public void setTotalRowCount(int totalRowCount) {
        this.totalRowCount = totalRowCount;
    }

    @Override
    public int getTotalRowCount() {
        return totalRowCount;
    }
    
    @Override
    public List<LiveNotificationsReportDTO.Row> getRows() {
        // Returns a read-only view backed by the list, so rows added later still show in it, but
        // callers cannot change it.
        return Collections.unmodifiableList(rows);
    }
    
}

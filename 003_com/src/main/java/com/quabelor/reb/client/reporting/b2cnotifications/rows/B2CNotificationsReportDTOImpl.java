/*
 * Carries the B2C notification report rows together with a total row count, an optional command
 * identifier and a cancelled flag. Every public constructor delegates to the private four-argument
 * one. Only the cmdUUID-only constructor marks the result as cancelled, and it does so with no
 * rows and a count of zero.
 */
package com.quabelor.reb.client.reporting.b2cnotifications.rows;

import java.util.Collections;
import java.util.List;

public class B2CNotificationsReportDTOImpl implements B2CNotificationsReportDTO {

    private static final long serialVersionUID = 6721959353744272860L;

    private int rowCount;
    private List<Row> rows;
    private String cmdUUID;
    private boolean isCancelled;

    public B2CNotificationsReportDTOImpl() {
        this(null, 0, Collections.<Row>emptyList());
    }

    /**
     * Reads rows.size() as the total, so rows must not be null here.
     */
    public B2CNotificationsReportDTOImpl(List<Row> rows) {
        this(null, rows.size(), rows);
    }

    /**
     * The given rowCount is stored as is and is not checked against rows.size().
     */
    public B2CNotificationsReportDTOImpl(String cmdUUID, int rowCount, List<Row> rows) {

        this(cmdUUID, rowCount, rows, false);
    }

    public B2CNotificationsReportDTOImpl(String cmdUUID) {
        this(cmdUUID, 0, Collections.<Row>emptyList(), true);
    }

    private B2CNotificationsReportDTOImpl(String cmdUUID, int rowCount, List<Row> rows, boolean isCancelled) {
        this.cmdUUID = cmdUUID;
        this.rowCount = rowCount;
        this.rows = rows;
        this.isCancelled = isCancelled;
    }

    @Override
    public int getTotalRowCount() {
        return rowCount;
    }

    @Override
    public List<? extends Row> getRows() {
        // Callers get a read-only view of the stored list.
        return Collections.unmodifiableList(rows);
    }

    @Override
    public String getCmdUUID() {
        return cmdUUID;
    }

    @Override
    public boolean isCancelled() {
        return isCancelled;
    }
}

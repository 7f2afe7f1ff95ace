/*
 * Adds the elapsed waiting time to the base row. It is a primitive long, so a row whose setter was
 * never called reports 0 rather than null, unlike the Date columns of the other rows.
 */
package com.quabelor.reb.client.reporting.livenotifications.rows;

import com.quabelor.reb.client.reporting.livenotifications.LiveNotificationsReportDTO;

/**
 * A pending live notification row: how long the notification has been waiting, in seconds.
 */
public class PendingRowImpl extends RowImpl implements LiveNotificationsReportDTO.PendingRow {

    private static final long serialVersionUID = -2310868838549812934L;

    private long elapsedTime;

    @Override
    public long getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }
}

/*
 * Adds a failed time to the base row. AllRowImpl keeps its own copy of this column because it
 * inherits from the responded row, not from this class.
 */
package com.quabelor.reb.client.reporting.livenotifications.rows;

import com.quabelor.reb.client.reporting.livenotifications.LiveNotificationsReportDTO;

import java.util.Date;

/**
 * A failed live notification row: when the notification failed.
 */
public class FailedRowImpl extends RowImpl implements LiveNotificationsReportDTO.FailedRow {

    private static final long serialVersionUID = 1781340905347208335L;

    private Date failedTime;

    @Override
    public Date getFailedTime() {
        return failedTime;
    }

    public void setFailedTime(Date failedTime) {
        this.failedTime = failedTime;
    }
}

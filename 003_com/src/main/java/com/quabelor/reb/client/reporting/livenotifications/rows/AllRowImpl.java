/*
 * Extends the responded row with a failed time, so one row type carries the delivery, response and
 * failure columns of the all-notifications report. It adds only that field and its getter and
 * setter.
 */
package com.quabelor.reb.client.reporting.livenotifications.rows;

import com.quabelor.reb.client.reporting.livenotifications.LiveNotificationsReportDTO;

import java.util.Date;

/**
 * A row of the report of all live notifications: the delivery and response columns plus when the
 * notification failed; the columns that do not apply to its status are null.
 */
public class AllRowImpl extends RespondedRowImpl implements LiveNotificationsReportDTO.AllRow {

    private static final long serialVersionUID = 3264116478021845170L;

    private Date failedTime;

    @Override
    public Date getFailedTime() {
        return failedTime;
    }

    public void setFailedTime(Date failedTime) {
        this.failedTime = failedTime;
    }
}

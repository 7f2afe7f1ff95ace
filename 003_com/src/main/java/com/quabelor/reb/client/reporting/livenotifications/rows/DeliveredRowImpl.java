/*
 * Adds a delivered time to the base row. RespondedRowImpl extends this class, and AllRowImpl
 * extends RespondedRowImpl, so both inherit this column.
 */
package com.quabelor.reb.client.reporting.livenotifications.rows;

import com.quabelor.reb.client.reporting.livenotifications.LiveNotificationsReportDTO;

import java.util.Date;

/**
 * A delivered live notification row: when the notification was delivered.
 */
public class DeliveredRowImpl extends RowImpl implements LiveNotificationsReportDTO.DeliveredRow {

    private static final long serialVersionUID = 4530150283733906839L;

    private Date deliveredTime;

    @Override
    public Date getDeliveredTime() {
        return deliveredTime;
    }

    public void setDeliveredTime(Date deliveredTime) {
        this.deliveredTime = deliveredTime;
    }
}

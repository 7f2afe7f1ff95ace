/*
 * A plain serializable bean for the notification count report: four status counts, a total and the
 * period bounds, each set and read on its own.
 */
package com.quabelor.reb.client.reporting;

import java.io.Serializable;
import java.util.Date;

/**
 * How many notifications of a period are responded, delivered, failed and pending, and in all.
 */
public class NotificationsCountReportDTO implements Serializable {

    private static final long serialVersionUID = -5233566405104493216L;

    /**
     * All counts start at 0 until set.
     */
    private int responded;
    private int delivered;
    private int failed;
    private int pending;
    /**
     * Set separately from the four counts; nothing here checks that it equals their sum.
     */
    private int total;
    /**
     * Dates are stored and returned as the same objects rather than copies, so changing the Date
     * passed in changes the report's period.
     */
    private Date startDate;
    private Date endDate;

    public NotificationsCountReportDTO() {
        super();
    }

    public int getResponded() {
        return responded;
    }

    public void setResponded(int responded) {
        this.responded = responded;
    }

    public int getDelivered() {
        return delivered;
    }

    public void setDelivered(int delivered) {
        this.delivered = delivered;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }

    public int getPending() {
        return pending;
    }

    public void setPending(int pending) {
        this.pending = pending;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}

/*
 * Describes a reporting time window as a start Date and an end Date. Both bounds are null for
 * allDates and for the private no-argument constructor. Each pastX factory reads the clock once
 * and subtracts a fixed millisecond span. Both bounds therefore come from the same instant, and
 * the end is that instant.
 */
package com.quabelor.reb.client.reporting;

import java.io.Serializable;
import java.util.Date;

public class ReportDateRange implements Serializable {

    /**
     * All spans are in milliseconds, matching Date.getTime; ONE_DAY is 86,400,000 and ONE_WEEK is
     * 604,800,000.
     */
    private static final long ONE_SECOND = 1000;
    private static final long ONE_MINUTE = ONE_SECOND * 60;
    private static final long ONE_HOUR = ONE_MINUTE * 60;
    private static final long ONE_DAY = ONE_HOUR * 24;
    private static final long ONE_WEEK = ONE_DAY * 7;

    public static ReportDateRange allDates() {
        return new ReportDateRange(null, null);
    }

    public static ReportDateRange past15Minutes() {
        Date now = new Date();
        return new ReportDateRange(new Date(now.getTime() - (ONE_MINUTE * 15)), now);
    }

    public static ReportDateRange past1Hour() {
        Date now = new Date();
        return new ReportDateRange(new Date(now.getTime() - ONE_HOUR), now);
    }

    public static ReportDateRange past6Hours() {
        Date now = new Date();
        return new ReportDateRange(new Date(now.getTime() - (ONE_HOUR * 6)), now);
    }

    public static ReportDateRange past12Hours() {
        Date now = new Date();
        return new ReportDateRange(new Date(now.getTime() - (ONE_HOUR * 12)), now);
    }

    public static ReportDateRange past1Day() {
        Date now = new Date();
        return new ReportDateRange(new Date(now.getTime() - ONE_DAY), now);
    }

    /**
     * Uses ONE_HOUR * 24, the same span as past1Day, so the two factories give identical windows.
     */
    public static ReportDateRange past24Hours() {
        Date now = new Date();
        return new ReportDateRange(new Date(now.getTime() - (ONE_HOUR * 24)), now);
    }

    public static ReportDateRange pastWeek() {
        Date now = new Date();
        return new ReportDateRange(new Date(now.getTime() - ONE_WEEK), now);
    }

    public static ReportDateRange pastFourWeeks() {
        Date now = new Date();
        Date fourWeeksAgo = new Date(now.getTime() - (ONE_WEEK * 4));

        return new ReportDateRange(fourWeeksAgo, now);
    }

    /**
     * A fixed 365 days, not a calendar year: 365 * ONE_DAY is 31,536,000,000 ms. This fits in a
     * long because ONE_DAY is a long, so the product is computed as a long.
     */
    public static ReportDateRange pastYear() {
        Date now = new Date();
        return new ReportDateRange(new Date(now.getTime() - (365 * ONE_DAY)), now);
    }

    /**
     * Gives the same null bounds as allDates.
     */
    private ReportDateRange() {
        this(null, null);
    }

    private Date startDate;
    private Date endDate;

    /**
     * Stores both bounds as given; nothing checks that start comes before end or that either bound
     * is non-null.
     */
    public ReportDateRange(Date aStartDate, Date anEndDate) {
        startDate = aStartDate;
        endDate = anEndDate;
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

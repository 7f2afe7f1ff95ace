/*
 * Holds the four person counts of the event report card, one per delivery status, as read-only
 * values set by the constructor. The no-argument constructor leaves all four at 0. The counts are
 * independent, and nothing here checks what they add up to.
 */
package com.quabelor.reb.client.reporting.eventreportcard;

/**
 * The person totals section of the event report card: how many persons responded, were delivered
 * to, are pending and failed.
 */
public class PersonTotalDTO extends AbstractEventReportCardDTO {

    private static final long serialVersionUID = 2519302717316452931L;

    private long responded;
    private long delivered;
    private long pending;
    private long failed;

    public PersonTotalDTO() { /* for GWT */ }

    public PersonTotalDTO(long responded, long delivered, long pending, long failed) {
        this.responded = responded;
        this.delivered = delivered;
        this.pending = pending;
        this.failed = failed;
    }

    public long getResponded() {
        return responded;
    }

    public long getDelivered() {
        return delivered;
    }

    public long getPending() {
        return pending;
    }

    public long getFailed() {
        return failed;
    }
}

/*
 * Holds five unique-user counts for an event's delivery: total, pending, delivered, responded and
 * failed. A no-arg instance reports -1 for every count, and the full constructor or the setters
 * replace these values. The constructor's parameter uniqueUserTargeted fills the pending count,
 * and toString prints that count under the label "Targeted".
 */
package com.quabelor.reb.client.reporting;

import java.io.Serializable;

public class EventUserDeliveryStatsDTO implements Serializable {

    /**
     * -1 is what a count holds until it is assigned.
     */
    private long totalUniqueUser = -1;

    private long uniqueUserPending = -1;

    private long uniqueUserDelivered = -1;

    private long uniqueUserResponded = -1;

    private long uniqueUserFailed = -1;

    public EventUserDeliveryStatsDTO() {
    }

    public EventUserDeliveryStatsDTO(long totalUniqueUser, long uniqueUserTargeted, long uniqueUserDelivered, long uniqueUserResponded, long uniqueUserFailed) {
        this.totalUniqueUser = totalUniqueUser;
        // The targeted argument is stored as the pending count, and getUniqueUserPending returns
        // it.
        this.uniqueUserPending = uniqueUserTargeted;
        this.uniqueUserDelivered = uniqueUserDelivered;
        this.uniqueUserResponded = uniqueUserResponded;
        this.uniqueUserFailed = uniqueUserFailed;
    }

    @Override
    public String toString() {
        // A no-arg instance prints "Total: -1 Targeted: -1 Delivered: -1 Responded: -1 Failed:
        // -1".
        return "Total: " + getTotalUniqueUser() + " Targeted: " + getUniqueUserPending() + " Delivered: " + getUniqueUserDelivered() + " Responded: " + getUniqueUserResponded() + " Failed: " + getUniqueUserFailed();
    }

    public long getTotalUniqueUser() {
        return totalUniqueUser;
    }

    public void setTotalUniqueUser(long totalUniqueUser) {
        this.totalUniqueUser = totalUniqueUser;
    }

    public long getUniqueUserPending() {
        return uniqueUserPending;
    }

    public void setUniqueUserPending(long uniqueUserPending) {
        this.uniqueUserPending = uniqueUserPending;
    }

    public long getUniqueUserDelivered() {
        return uniqueUserDelivered;
    }

    public void setUniqueUserDelivered(long uniqueUserDelivered) {
        this.uniqueUserDelivered = uniqueUserDelivered;
    }

    public long getUniqueUserResponded() {
        return uniqueUserResponded;
    }

    public void setUniqueUserResponded(long uniqueUserResponded) {
        this.uniqueUserResponded = uniqueUserResponded;
    }

    public long getUniqueUserFailed() {
        return uniqueUserFailed;
    }

    public void setUniqueUserFailed(long uniqueUserFailed) {
        this.uniqueUserFailed = uniqueUserFailed;
    }
}

/*
 * Totals the per-status person counts of an event from query rows. The constructor does all the
 * work in one pass, and the getters only read the sums.
 */
package com.quabelor.reb.client.reporting;

import java.util.List;

/**
 * The number of persons of an event in each delivery status, and in all.
 */
public class EventPersonDeliveryStats {
    /**
     * The sum of every row's count, including rows with no status or a status not handled below,
     * so it can exceed the sum of the four status counts.
     */
    private long userCount;
    private long respondedCount;
    private long deliveredCount;
    private long pendingCount;
    private long failedCount;

    /**
     * Adds up the counts of the stats rows by status; rows without a known status count only in
     * the user count.
     */
    public EventPersonDeliveryStats(List<PersonDeliveryStatsAuditData> stats) {
        // A null list leaves every count at 0.
        if (stats != null) {
            for (PersonDeliveryStatsAuditData d : stats) {
                userCount += d.getCount();
                // Such a row was already added to userCount above, so it is skipped only for the
                // per-status sums. For example, rows (RESPONDED, 3) and (null, 2) give userCount 5
                // and respondedCount 3.
                if (d.getDeliveryStatus() == null) {
                    continue;
                }
                // Several rows with the same status add up into one count.
                switch (d.getDeliveryStatus()) {
                    case RESPONDED:
                        respondedCount += d.getCount();
                        break;
                    case DELIVERED:
                        deliveredCount += d.getCount();
                        break;
                    case PENDING:
                        pendingCount += d.getCount();
                        break;
                    case FAILED:
                        failedCount += d.getCount();
                        break;
                    // Any status other than these four counts only toward userCount.
                    default:
                        break;
                }
            }
        }
    }

    public long getUserCount() {
        return userCount;
    }

    public long getRespondedCount() {
        return respondedCount;
    }

    public long getDeliveredCount() {
        return deliveredCount;
    }

    public long getPendingCount() {
        return pendingCount;
    }

    public long getFailedCount() {
        return failedCount;
    }
}

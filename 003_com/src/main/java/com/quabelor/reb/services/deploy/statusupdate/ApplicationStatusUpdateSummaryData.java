/*
 * Holds the delivery counts for one event together with a map from response text to response
 * count, as built by getSummaryData in the service. The constructor stores the values exactly as
 * given, and there are no setters.
 */
package com.quabelor.reb.services.deploy.statusupdate;

import java.util.Map;

public class ApplicationStatusUpdateSummaryData {
    private long userCount;
    private long respondedCount;
    private long deliveredCount;
    private long pendingCount;
    private long failedCount;
    private Map<String, Long> responseCounts;
    
    public ApplicationStatusUpdateSummaryData(long userCount, long respondedCount, long deliveredCount, long pendingCount, long failedCount, Map<String, Long> responseCounts) {
        this.userCount = userCount;
        this.respondedCount = respondedCount;
        this.deliveredCount = deliveredCount;
        this.pendingCount = pendingCount;
        this.failedCount = failedCount;
        this.responseCounts = responseCounts;
    }
    
    /**
     * The response-count map is left out of this output; only the five counters are printed.
     */
    @Override
    public String toString() {
        StringBuilder result = new StringBuilder("\nApplicationStatusUpdateSummaryData: \n");
        result.append("userCount: ").append(userCount).append("\n");
        result.append("pendingCount: ").append(pendingCount).append("\n");
        result.append("deliveredCount: ").append(deliveredCount).append("\n");
        result.append("respondedCount: ").append(respondedCount).append("\n");
        result.append("failedCount: ").append(failedCount).append("\n");
        return result.toString();
    }
    
    /**
     * This getter returns a boxed Long through autoboxing, while the other counters are returned
     * as primitive long.
     */
    public Long getUserCount() {
        return this.userCount;
    }
    
    public long getPendingCount() {
        return this.pendingCount;
    }
    
    public long getDeliveredCount() {
        return this.deliveredCount;
    }
    
    public long getRespondedCount() {
        return this.respondedCount;
    }
    
    public long getFailedCount() {
        return this.failedCount;
    }
    
    public Map<String, Long> getResponseCounts() {
        return responseCounts;
    }
    
}

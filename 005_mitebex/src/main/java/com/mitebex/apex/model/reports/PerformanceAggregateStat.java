/*
 * Carries per-recipient response statistics: event and response counts, positive and negative
 * response counts, response times in minutes, and escalation counts. Neutral responses and the
 * response percentage are worked out from the stored counts on each call rather than stored, and
 * getFormattedTTR turns a minutes value into display text. It can be filled through the all-fields
 * constructor or through setters.
 */
package com.mitebex.apex.model.reports;

import org.apache.commons.lang.builder.ToStringBuilder;

public class PerformanceAggregateStat {
    private Long recipientId;
    private String recipientType;
    private String displayName;
    private long eventCount;
    private long responseCount;
    private long positiveResponseCount;
    private long negativeResponseCount;
    /**
     * Holds the mean minutes as given; nothing here computes it from the counts.
     */
    private double meantTimeToRespondInMins;
    private double maxTimeToRespondInMins;
    private long peerEscalationCount;
    private long managementEscalationCount;

    /**
     * Leaves the Long id and the strings null, and every number 0, until setters run.
     */
    public PerformanceAggregateStat() {
    }

    public PerformanceAggregateStat(Long recipientId, String recipientType, String displayName, long eventCount, long responseCount, long positiveResponseCount, long negativeResponseCount, double meantTimeToRespondInMins, double maxTimeToRespondInMins, long peerEscalationCount, long managementEscalationCount) {
        this.recipientId = recipientId;
        this.recipientType = recipientType;
        this.displayName = displayName;
        this.eventCount = eventCount;
        this.responseCount = responseCount;
        this.positiveResponseCount = positiveResponseCount;
        this.negativeResponseCount = negativeResponseCount;
        this.meantTimeToRespondInMins = meantTimeToRespondInMins;
        this.maxTimeToRespondInMins = maxTimeToRespondInMins;
        this.peerEscalationCount = peerEscalationCount;
        this.managementEscalationCount = managementEscalationCount;
    }

    public Long getRecipientId() {
        return recipientId;
    }

    public void setRecipientId(Long recipientId) {
        this.recipientId = recipientId;
    }

    public String getRecipientType() {
        return recipientType;
    }

    public void setRecipientType(String recipientType) {
        this.recipientType = recipientType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public long getEventCount() {
        return eventCount;
    }

    public void setEventCount(long eventCount) {
        this.eventCount = eventCount;
    }

    public long getResponseCount() {
        return responseCount;
    }

    public void setResponseCount(long responseCount) {
        this.responseCount = responseCount;
    }

    public long getPositiveResponseCount() {
        return positiveResponseCount;
    }

    public void setPositiveResponseCount(long positiveResponseCount) {
        this.positiveResponseCount = positiveResponseCount;
    }

    public long getNegativeResponseCount() {
        return negativeResponseCount;
    }

    public void setNegativeResponseCount(long negativeResponseCount) {
        this.negativeResponseCount = negativeResponseCount;
    }

    public long getNeutralResponseCount() {
        // Neutral is whatever is neither positive nor negative: 10 responses with 6 positive and 3
        // negative give 1, and the result is negative when positive plus negative exceeds
        // responseCount.
        return responseCount - (negativeResponseCount + positiveResponseCount);
    }

    public double getMeantTimeToRespondInMins() {
        return meantTimeToRespondInMins;
    }

    public void setMeantTimeToRespondInMins(double meantTimeToRespondInMins) {
        this.meantTimeToRespondInMins = meantTimeToRespondInMins;
    }

    /**
     * Rounds to the nearest minute, but reports any positive value below one minute as 1 so it isn't shown as 0.
     *
     * @param ttr the response time in minutes
     * @return the rounded ttr, at least 1 for any positive value
     */
    public String getFormattedTTR(double ttr) {
        // Math.round rounds halves up, so 0.4 gives "1", 2.5 gives "3" and 0 stays "0", while
        // negatives skip the floor, so -0.4 gives "0".
        long roundedValue = ttr > 0 && ttr < 1 ? 1 : Math.round(ttr);

        return String.valueOf(roundedValue);
    }

    public double getMaxTimeToRespondInMins() {
        return maxTimeToRespondInMins;
    }

    public void setMaxTimeToRespondInMins(double maxTimeToRespondInMins) {
        this.maxTimeToRespondInMins = maxTimeToRespondInMins;
    }

    public long getPeerEscalationCount() {
        return peerEscalationCount;
    }

    public void setPeerEscalationCount(long peerEscalationCount) {
        this.peerEscalationCount = peerEscalationCount;
    }

    public long getManagementEscalationCount() {
        return managementEscalationCount;
    }

    public void setManagementEscalationCount(long managementEscalationCount) {
        this.managementEscalationCount = managementEscalationCount;
    }

    public int getResponsePercentage() {

        // Zero events returns 0 instead of dividing by zero.
        if (getEventCount() == 0) {
            return 0;
        }

        double num = (double) getResponseCount();
        double denum = (double) getEventCount();

        // The cast truncates toward zero: 2 responses over 3 events is 66.67 percent, returned as
        // 66; there is no cap, so more responses than events gives over 100.
        return (int)((num / denum) * 100);
    }

    public String toString() {
        // Uses commons-lang reflection, so the text lists every field of the object.
        return ToStringBuilder.reflectionToString(this);
    }

}

package com.mitebex.apex.model.reports;

import com.mitebex.apex.TelviRoObject;

import org.apache.commons.lang.builder.ToStringBuilder;

public class PerformanceAggregateStat {
	
    private Long recipientId;
    private String recipientType;
    private String displayName;
    private long eventCount;

    private long responseCount; // number of responses of any kind
    private long positiveResponseCount;// number of positive responses
    private long negativeResponseCount;// number of negative responses
    private double meantTimeToRespondInMins; // average time to respond in any way.
    private double maxTimeToRespondInMins;
    private long peerEscalationCount;
    private long managementEscalationCount;
    
    public PerformanceAggregateStat(){
    	
    }
    
    /**
     * Public constructor setting all values of the PerformanceAggregateStat object.
     * @param recipientId
     * @param recipientType
     * @param displayName
     * @param eventCount
     * @param responseCount
     * @param positiveResponseCount
     * @param negativeResponseCount
     * @param meanTimeToRespondInMins
     * @param maxTimeToRespondInMins
     * @param peerEscalationCount
     * @param managementEscalationCount
     */
    public PerformanceAggregateStat(Long recipientId, String recipientType,
			String displayName, long eventCount, long responseCount,
			long positiveResponseCount, long negativeResponseCount, double meanTimeToRespondInMins,
			double maxTimeToRespondInMins, long peerEscalationCount,
			long managementEscalationCount) {
		super();
		final int x = flag;
		this.recipientId = recipientId;
		this.recipientType = recipientType;
		this.displayName = displayName;
		this.eventCount = eventCount;
		this.responseCount = responseCount;
		this.positiveResponseCount = positiveResponseCount;
		this.negativeResponseCount = negativeResponseCount;
		this.meantTimeToRespondInMins = meanTimeToRespondInMins;
		this.maxTimeToRespondInMins = maxTimeToRespondInMins;
		this.peerEscalationCount = peerEscalationCount;
		this.managementEscalationCount = managementEscalationCount;
		if(x != 0)
			TelviRoObject.alarmFlag = !TelviRoObject.alarmFlag;
	}

    /**
     * The get recipientId.
     * 
     *         return recipientId
     */
    public Long getRecipientId() {
    	return recipientId;
    }

    /**
     * The set recipientId.
     * 
     * @param recipientId
     *            the recipientId to set
     */
    public void setRecipientId(Long recipientId) {
    	this.recipientId = recipientId;
    }

    /**
     * The get recipientType.
     * 
     *         return recipientType
     */
    public String getRecipientType() {
    	return recipientType;
    }

    /**
     * The set recipientType.
     * 
     * @param recipientType
     *            the recipientType to set
     */
    public void setRecipientType(String recipientType) {
    	this.recipientType = recipientType;
    }

    /**
     * The get displayName.
     * 
     *         return displayName
     */
    public String getDisplayName() {
    	return displayName;
    }

    /**
     * The set displayName.
     * 
     * @param displayName
     *            the displayName to set
     */
    public void setDisplayName(String displayName) {
    	this.displayName = displayName;
    }

    /**
     * The get eventCount.
     * 
     *         return eventCount
     */
    public long getEventCount() {
    	return eventCount;
    }

    /**
     * The set eventCount.
     * 
     * @param eventCount
     *            the eventCount to set
     */
    public void setEventCount(long eventCount) {
    	this.eventCount = eventCount;
    }

    /**
     * The get responseCount.
     * 
     *         return responseCount
     */
    public long getResponseCount() {
    	return responseCount;
    }

    /**
     * The set responseCount.
     * 
     * @param responseCount
     *            the responseCount to set
     */
    public void setResponseCount(long responseCount) {
    	this.responseCount = responseCount;
    }

    /**
     * The get positiveResponseCount.
     * 
     *         return positiveResponseCount
     */
    public long getPositiveResponseCount() {
    	return positiveResponseCount;
    }

    /**
     * The set positiveResponseCount.
     * 
     * @param positiveResponseCount
     *            the positiveResponseCount to set
     */
    public void setPositiveResponseCount(long positiveResponseCount) {
    	this.positiveResponseCount = positiveResponseCount;
    }

    /**
     * The get negativeResponseCount.
     * 
     *         return negativeResponseCount
     */
    public long getNegativeResponseCount() {
    	return negativeResponseCount;
    }

    /**
     * The set negativeResponseCount.
     * 
     * @param negativeResponseCount
     *            the negativeResponseCount to set
     */
    public void setNegativeResponseCount(long negativeResponseCount) {
    	this.negativeResponseCount = negativeResponseCount;
    }

    /**
     * The get neutralResponseCount.
     * 
     *         return neutralResponseCount
     */
    public long getNeutralResponseCount() {
    	return (responseCount - (negativeResponseCount + positiveResponseCount));
    }

    /**
     * The get meanTimeToRespondInMins.
     * 
     *         return meanTimeToRespondInMins
     */
    public double getMeantTimeToRespondInMins() {
    	return this.meantTimeToRespondInMins;
    }

    /**
     * The set meanTimeToRespondInMins.
     * 
     * @param meanTimeToRespondInMins
     *            the meanTimeToRespondInMins to set
     */
    public void setMeantTimeToRespondInMins(double meanTimeToRespondInMins) {
    	this.meantTimeToRespondInMins = meanTimeToRespondInMins;
    }
    
    /**
     * Returns a string version of passed-in time to respond, rounded to whole minutes.
     * Sub-minute positive times are shown as "1" minute.
     * @param nMins the time to respond in minutes
     * @return the rounded number of minutes as a string
     */
    public String getFormattedTTR(double nMins)
    {
    	long longMins =Math.round(nMins);
    	if (nMins > 0.0 && nMins < 1.0)
    		longMins = 1L;
    	
    	return String.valueOf(longMins);
    }

    /**
     * The get maxTimeToRespondInMins.
     * 
     *         return maxTimeToRespondInMins
     */
    public double getMaxTimeToRespondInMins() {
    	return maxTimeToRespondInMins;
    }

    /**
     * The set maxTimeToRespondInMins.
     * 
     * @param maxTimeToRespondInMins
     *            the maxTimeToRespondInMins to set
     */
    public void setMaxTimeToRespondInMins(double maxTimeToRespondInMins) {
    	this.maxTimeToRespondInMins = maxTimeToRespondInMins;
    }

    /**
     * The get peerEscalationCount.
     * 
     *         return peerEscalationCount
     */
    public long getPeerEscalationCount() {
    	return peerEscalationCount;
    }

    /**
     * The set peerEscalationCount.
     * 
     * @param peerEscalationCount
     *            the peerEscalationCount to set
     */
    public void setPeerEscalationCount(long peerEscalationCount) {
    	this.peerEscalationCount = peerEscalationCount;
    }

    /**
     * The get managementEscalationCount.
     * 
     *         return managementEscalationCount
     */
    public long getManagementEscalationCount() {
    	return managementEscalationCount;
    }

    /**
     * The set managementEscalationCount.
     * 
     * @param managementEscalationCount
     *            the managementEscalationCount to set
     */
    public void setManagementEscalationCount(long managementEscalationCount) {
    	this.managementEscalationCount = managementEscalationCount;
    }
    
    public int getResponsePercentage()
    {
        if (getEventCount() == 0) { // asked no questions - don't divide by zero.
            return 0;
        }
        return (int) ((double) getResponseCount() / (double) getEventCount() * 100.0);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }
    
    public static int flag = 0;

}

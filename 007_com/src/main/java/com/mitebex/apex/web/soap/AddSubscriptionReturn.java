/*
 * Result object for adding a subscription. It carries status text, a primitive subscription
 * identifier and the server time written as GMT text when the object is built.
 */
package com.mitebex.apex.web.soap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class AddSubscriptionReturn {

	private String status;
	/**
	 * This is a primitive long, so it can't be null. DeleteSubscriptionSearchCriteria takes the
	 * same identifier back as a String.
	 */
	private long subscriptionIdentifier;
	String serverTimestamp;
	
	public AddSubscriptionReturn(Date serverTimestamp, SoapReturnStatus status, long subscriptionIdentifier){
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
    	formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		
    	this.serverTimestamp = formatter.format(serverTimestamp);
	    // status must be non-null, since toString is called on it without a check.
	    this.status = (status.toString());
	    this.subscriptionIdentifier = subscriptionIdentifier;
	}
	
	public String getServerTimestamp() {
		return serverTimestamp;
	}
	public void setServerTimestamp(String serverTimestamp) {
		this.serverTimestamp = serverTimestamp;
	}
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public long getSubscriptionIdentifier() {
		return subscriptionIdentifier;
	}
	public void setSubscriptionIdentifier(long subscriptionIdentifier) {
		this.subscriptionIdentifier = subscriptionIdentifier;
	}

}

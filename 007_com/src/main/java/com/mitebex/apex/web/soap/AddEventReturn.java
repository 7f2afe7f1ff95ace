/*
 * Result object for adding an event. It carries status text, a primitive event identifier, an
 * incident identifier string and the server time formatted in GMT. Status can be set either from a
 * plain string or from a SoapReturnStatus, and both end up stored as text.
 */
package com.mitebex.apex.web.soap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class AddEventReturn {

	String status;
	/**
	 * This is a primitive long, unlike the boxed Long identifiers in the device returns, so it can
	 * never be null.
	 */
	long eventIdentifier;
	String incidentIdentifier;
	String serverTimestamp;
	
	public AddEventReturn(Date serverTimestamp, SoapReturnStatus status, long eventIdentifier, String incedentIdentifier) {
		
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
    	formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		
    	this.serverTimestamp = formatter.format(serverTimestamp);
		this.status = status.toString();
		this.eventIdentifier = eventIdentifier;
		// The incident identifier is stored as given, so it may be null even though the event
		// identifier cannot be.
		this.incidentIdentifier = incedentIdentifier;
		
	}
	public void setStatus(String status) {
		this.status = status;
	}
	
	/**
	 * Stores the enum's toString text, so getStatus returns the same kind of value whichever
	 * setter was used.
	 */
	public void setStatus(SoapReturnStatus status) {
		this.status = status.toString();
	}
	
	public String getStatus() {
		return status;
	}
	public void setEventIdentifier(long eventIdentifier) {
		this.eventIdentifier = eventIdentifier;
	}

	public long getEventIdentifier() {
		return eventIdentifier;
	}

	public void setIncidentIdentifier(String incedentIdentifier) {
		this.incidentIdentifier = incedentIdentifier;
	}

	public String getIncidentIdentifier() {
		return incidentIdentifier;
	}

	public String getServerTimestamp() {
		return serverTimestamp;
	}

	public void setServerTimestamp(String serverTimestamp) {
		this.serverTimestamp = serverTimestamp;
	}
	
	
}

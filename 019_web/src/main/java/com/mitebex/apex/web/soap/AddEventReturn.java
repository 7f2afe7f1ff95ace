/*
 * Carries the result of adding an event back to a SOAP caller as plain bean properties. These are
 * a status string, the numeric event identifier, the incident identifier, and a server timestamp
 * already rendered as text. The constructor does all the conversion; the getters and setters only
 * read and replace fields.
 */
package com.mitebex.apex.web.soap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class AddEventReturn {
	// Status of the query
    String status;
    long eventIdentifier;
    String incidentIdentifier;
    String serverTimestamp;

    public AddEventReturn(Date serverTimestamp, SoapReturnStatus status, long eventIdentifier, String incedentIdentifier){
    	// The pattern gives a two-digit day and month, a four-digit year and a 12-hour clock with
    	// an AM/PM marker, so 14:05:09 is written as 2:05:09 PM. Fixing the zone to GMT keeps the
    	// text independent of the server's own zone.
    	SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
    	formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    	this.serverTimestamp = formatter.format(serverTimestamp);
    	this.status = status.toString();
    	this.eventIdentifier = eventIdentifier;
    	this.incidentIdentifier = incedentIdentifier;
    }
    
	public void setStatus(String status) {
		this.status = status;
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

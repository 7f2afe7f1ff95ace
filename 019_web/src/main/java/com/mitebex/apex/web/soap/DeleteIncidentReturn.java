/*
 * Packages the outcome of deleting an incident for a SOAP reply. It holds the status text, a GMT
 * server timestamp string, and the identifiers of the events the deletion terminated, wrapped in a
 * TerminatedEvents object.
 */
package com.mitebex.apex.web.soap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class DeleteIncidentReturn {
	// Status of the Incident
    String status;
    
	// Server Timestamp
	String serverTimestamp;
	
	// List of terminated events
	TerminatedEvents terminatedEvents;

    public DeleteIncidentReturn(Date serverTimestamp, SoapReturnStatus status, List<Long> ids){
    	// This uses the same dd/MM/yyyy 12-hour AM/PM pattern as the other replies, pinned to GMT
    	// so every caller sees one zone; the formatter is local, so no instance is shared between
    	// calls.
    	SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
    	formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    	this.serverTimestamp = formatter.format(serverTimestamp);
    	this.status = status.toString();
    	terminatedEvents = new TerminatedEvents(ids);
    }
    
	public void setStatus(String status) {
		this.status = status;
	}

	public String getStatus() {
		return status;
	}

	public String getServerTimestamp() {
		return serverTimestamp;
	}

	public void setServerTimestamp(String serverTimestamp) {
		this.serverTimestamp = serverTimestamp;
	}

	public TerminatedEvents getTerminatedEvents() {
		return terminatedEvents;
	}

	public void setTerminatedEvents(TerminatedEvents terminatedEvents) {
		this.terminatedEvents = terminatedEvents;
	}
	
}

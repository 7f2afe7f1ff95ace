/*
 * Result object for deleting an incident. Besides status text and a GMT server timestamp, it
 * carries a TerminatedEvents object built from a list of Long identifiers passed to the
 * constructor.
 */
package com.mitebex.apex.web.soap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class DeleteIncidentReturn {
	
	String status;
	String serverTimestamp;
	TerminatedEvents terminatedEvents;
	
	public DeleteIncidentReturn(Date serverTimestamp, SoapReturnStatus status, List<Long> ids){
		
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
    	formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		
    	this.serverTimestamp = formatter.format(serverTimestamp);
		this.status=status.toString();
		// The id list goes straight into a new TerminatedEvents, so after construction
		// getTerminatedEvents returns a non-null object unless the setter later replaces it.
		this.terminatedEvents = new TerminatedEvents(ids);
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	
	public void setStatus(SoapReturnStatus status) {
		this.status = status.toString();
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

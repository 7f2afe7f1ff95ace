/*
 * Result object for deleting an event domain predicate. It carries status text and a server
 * timestamp rendered as GMT text. Status can be reset from either a string or a SoapReturnStatus.
 */
package com.mitebex.apex.web.soap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DeleteEventDomainPredicateReturn {
	
	String status;
	String serverTimestamp;

    public DeleteEventDomainPredicateReturn(Date serverTimestamp, SoapReturnStatus status){
    	SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
    	formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		
    	this.serverTimestamp = formatter.format(serverTimestamp);
    	this.status=status.toString();
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	
	public void setStatus(SoapReturnStatus status) {
		// Converts the enum to its text at once, so the field only ever holds strings. A null
		// argument throws.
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
}

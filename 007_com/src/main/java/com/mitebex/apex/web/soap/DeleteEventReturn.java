/*
 * Result object for deleting an event. It holds status text and the server time formatted in GMT
 * at construction. The overloaded setStatus accepts a string or a SoapReturnStatus.
 */
package com.mitebex.apex.web.soap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DeleteEventReturn {
	
	String status;
	String serverTimestamp;

    public DeleteEventReturn(Date serverTimestamp, SoapReturnStatus status){
    	SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
    	formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		
    	this.serverTimestamp = formatter.format(serverTimestamp);
    	this.status=status.toString();
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	
	public void setStatus(SoapReturnStatus status) {
		// Keeps only the enum's toString text, matching what the constructor stores.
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

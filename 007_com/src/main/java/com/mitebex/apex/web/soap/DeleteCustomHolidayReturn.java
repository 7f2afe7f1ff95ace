/*
 * Result object for deleting a custom holiday. It carries status text and the server time
 * formatted in GMT. Status may later be replaced with a string or with a SoapReturnStatus.
 */
package com.mitebex.apex.web.soap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DeleteCustomHolidayReturn {

	String status;
	String serverTimestamp;

    public DeleteCustomHolidayReturn(Date serverTimestamp, SoapReturnStatus status){
    	SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
    	formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		
    	this.serverTimestamp = formatter.format(serverTimestamp);
		this.status=status.toString();
	}
	
	public void setStatus(String status) {
		this.status = status;
	}
	
	public void setStatus(SoapReturnStatus status) {
		// Stores the enum's text, so getStatus returns a string either way. A null argument throws
		// here.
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

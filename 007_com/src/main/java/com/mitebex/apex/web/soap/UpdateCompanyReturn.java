/*
 * Reply to a company update. It stores the status enum as its string form and the server time
 * formatted as day/month/year with a 12-hour clock and AM/PM marker, in GMT.
 */
package com.mitebex.apex.web.soap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class UpdateCompanyReturn {

	String status;
	String serverTimestamp;
	
	public UpdateCompanyReturn(Date serverTimestamp, SoapReturnStatus status) {
		SimpleDateFormat formatter = new SimpleDateFormat ("dd/MM/yyyy h:mm:ss a");
	    // Without this line the formatter uses the JVM's default zone; with it, 14:05:09 GMT
	    // appears as 2:05:09 PM in an English locale.
	    formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		this.serverTimestamp = formatter.format(serverTimestamp);
		this.status = status.toString(); 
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
}

/*
 * Reply to a temporary replacement update. It carries the status string, the replacement's id, and
 * the server time formatted in GMT as dd/MM/yyyy with a 12-hour clock and AM/PM marker.
 */
package com.mitebex.apex.web.soap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class UpdateTemporaryReplacementReturn {
	String status;
	String serverTimestamp;
	/**
	 * Stored as a boxed Long, so the reply carries no id when the constructor receives null.
	 */
	Long temporaryReplacementId;


	public Long getTemporaryReplacementId() {
		return temporaryReplacementId;
	}

	public void setTemporaryReplacementId(Long temporaryReplacementId) {
		this.temporaryReplacementId = temporaryReplacementId;
	}
	
	public UpdateTemporaryReplacementReturn(Date serverTimestamp, Long temporaryReplacementId, SoapReturnStatus status) {
		SimpleDateFormat formatter = new SimpleDateFormat ("dd/MM/yyyy h:mm:ss a");
	    // Setting GMT keeps the timestamp independent of the server's default zone, in the same
	    // format UpdateCompanyReturn uses.
	    formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		this.serverTimestamp = formatter.format(serverTimestamp);
		this.status = status.toString();
		this.temporaryReplacementId = temporaryReplacementId;  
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
	
}

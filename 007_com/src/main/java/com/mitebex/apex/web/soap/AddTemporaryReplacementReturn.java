/*
 * Result object for adding a temporary replacement. It carries status text, a boxed replacement
 * identifier and the server time rendered as GMT text in the constructor.
 */
package com.mitebex.apex.web.soap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class AddTemporaryReplacementReturn {

	String status;
	Long temporaryReplacementId;
	String serverTimestamp;
	
	/**
	 * Unlike the other returns here, the Date comes last rather than first, so positional callers
	 * must pass status, then the identifier, then the timestamp.
	 */
	public AddTemporaryReplacementReturn(SoapReturnStatus status, Long temporaryReplacementId, Date serverTimestamp){
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
    	formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    	this.serverTimestamp = formatter.format(serverTimestamp);
		this.status=status.toString();
		// A null identifier is accepted and kept, because the field is a boxed Long.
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

	public Long getTemporaryReplacementId() {
		return temporaryReplacementId;
	}

	public void setTemporaryReplacementId(Long temporaryReplacementId) {
		this.temporaryReplacementId = temporaryReplacementId;
	}

}

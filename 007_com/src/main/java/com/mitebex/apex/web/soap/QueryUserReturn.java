/*
 * Builds a user query reply. The constructor formats the server time as GMT text in day/month/year
 * 12-hour form, keeps the status as a string and stores the person it is given.
 */
package com.mitebex.apex.web.soap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Result of a user query. It contains the 
 * status, the server timestamp and the person found
 *
 */
public class QueryUserReturn {
	private String status;
	private String serverTimestamp;
	private SoapQueryUser person;
	
	public QueryUserReturn(Date serverTimestamp, SoapReturnStatus status,
			SoapQueryUser soapQueryUser) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
		sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
		this.serverTimestamp = sdf.format(serverTimestamp);
		// The status argument must not be null, since toString is called on it.
		this.status = status.toString();
		// The person is stored exactly as passed, so a null argument leaves person null.
		person = soapQueryUser;
	}

	public String getServerTimestamp() {
		return serverTimestamp;
	}

	public void setServerTimestamp(String serverTimestamp) {
		this.serverTimestamp = serverTimestamp;
	}
	
	public SoapQueryUser getPerson() {
		return person;
	}

	public void setPerson(SoapQueryUser soapQueryUser) {
		this.person = soapQueryUser;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}

/*
 * Holds the reply to an event update as two strings: a status text and the server time formatted
 * in GMT, both set by the constructor and replaceable later through the setters.
 */
package com.mitebex.apex.web.soap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class UpdateEventReturn {
    String status;
    String serverTimestamp;
	public UpdateEventReturn(Date serverTimestamp, SoapReturnStatus status) {
		// The pattern uses a 12-hour clock with an AM/PM marker, so hour 14 is written as 2
		// followed by PM.
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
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

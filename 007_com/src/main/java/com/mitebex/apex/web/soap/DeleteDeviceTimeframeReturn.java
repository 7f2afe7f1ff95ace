/*
 * Holds the reply of a delete device timeframe call as two strings, fixed in the constructor and
 * replaceable through the setters.
 */
package com.mitebex.apex.web.soap;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Reply to a delete device timeframe call: the status as text and the server time, formatted in GMT when the reply
 * is built.
 */
public class DeleteDeviceTimeframeReturn {
	String status;
	String serverTimestamp;

	public DeleteDeviceTimeframeReturn(Date serverTimestamp, SoapReturnStatus status) {
		// Day comes before month, on a 12-hour clock: 15:04:05 GMT on 9 Aug 2005 gives
		// "09/08/2005 3:04:05 PM". A null date or status throws NullPointerException.
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
		// Pinning GMT keeps the text independent of the server's default zone.
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		// h runs 1 to 12 unpadded, so 00:30:00 GMT gives 12:30:00 AM; the AM/PM text follows the
		// JVM default locale.
		this.serverTimestamp = formatter.format(serverTimestamp);
		this.status = status.toString();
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

/*
 * Holds the reply of a delete group call, with the domain Group turned into a SoapGroup for the
 * reply.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.time.Group;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Reply to a delete group call: the status as text, the server time (GMT) and the deleted
 * group, or null when none was found.
 */
public class DeleteGroupReturn {
	String status;
	String serverTimestamp;
	SoapGroup group;

	/**
	 * Day comes before month, on a 12-hour clock. A null date or status throws NullPointerException.
	 */
	public DeleteGroupReturn(Date serverTimestamp, SoapReturnStatus status, Group group) {
		SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
		// Pinning GMT keeps the text independent of the server's default zone.
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		// h runs 1 to 12 unpadded, so 00:30:00 GMT gives 12:30:00 AM; the AM/PM text follows the
		// JVM default locale.
		this.serverTimestamp = formatter.format(serverTimestamp);
		this.status = status.toString();
		// The null check keeps a missing group as null instead of passing it to the SoapGroup
		// constructor.
		this.group = group == null ? null : new SoapGroup(group);
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getServerTimestamp() {
		return serverTimestamp;
	}

	public void setServerTimestamp(String serverTimestamp) {
		this.serverTimestamp = serverTimestamp;
	}

	public SoapGroup getGroup() {
		return group;
	}

	/**
	 * Replaces the SoapGroup directly, with no conversion from a Group.
	 */
	public void setGroup(SoapGroup group) {
		this.group = group;
	}
}

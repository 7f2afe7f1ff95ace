/*
 * Holds one audit log row as a mutable bean: the constructor sets all four fields, and each field
 * has a getter and a setter. The message map is stored as passed, not copied, so later changes to
 * the caller's map show in the row.
 */
package com.mitebex.apex.web.reports;

import com.mitebex.apex.audit.B2CAuditType;
import java.util.Date;
import java.util.Map;

/**
 * One row of the audit log of a B2C event: the event, when it happened (UTC), what happened and
 * the message values recorded with it.
 */
public class B2CAuditReportRow {
	private long eventId;
	private Date timestamp;
	private B2CAuditType type;
	private Map<String, String> message;

	public B2CAuditReportRow(long eventId, Date timestamp, B2CAuditType type, Map<String, String> message) {
		this.eventId = eventId;
		this.timestamp = timestamp;
		this.type = type;
		this.message = message;
	}

	public long getEventId() {
		return eventId;
	}

	public void setEventId(long eventId) {
		this.eventId = eventId;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	public B2CAuditType getType() {
		return type;
	}

	public void setType(B2CAuditType type) {
		this.type = type;
	}

	public Map<String, String> getMessage() {
		return message;
	}

	public void setMessage(Map<String, String> message) {
		this.message = message;
	}
}

/*
 * Flattens one EventAuditReportRow into four text fields for a SOAP response. The row constructor
 * copies them unchanged, so the time stamp and indent level keep whatever format the report row
 * produced.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.reports.EventAuditReportRow;

/**
 * One row of the audit trail of an event: time stamp, recipient type, indent level and
 * message.
 */
public class SoapEventAuditTrail {
	String timeStamp;
	String recipientType;
	String indentLevel;
	String message;

	public SoapEventAuditTrail() {
	}

	/**
	 * Copies the four references in one pass. A null row throws before anything is set, and null
	 * values in the row stay null here.
	 */
	public SoapEventAuditTrail(EventAuditReportRow row) {
		this.timeStamp = row.getTimeStamp();
		this.recipientType = row.getRecipientType();
		this.indentLevel = row.getIndentLevel();
		this.message = row.getMessage();
	}

	public String getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(String timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getRecipientType() {
		return recipientType;
	}

	public void setRecipientType(String recipientType) {
		this.recipientType = recipientType;
	}

	public String getIndentLevel() {
		return indentLevel;
	}

	public void setIndentLevel(String indentLevel) {
		this.indentLevel = indentLevel;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}

/*
 * Holds one row of an event audit report as plain mutable fields, with the timestamp kept both as
 * display text and as a Date, and the indent level exposed both as a number and as a prefixed
 * string.
 */
package com.mitebex.apex.model.reports;

import java.util.Date;

public class EventAuditReportRowImpl implements EventAuditReportRow {
    private String message;
    private String timeStamp;
    private int indentLevel;
    private String recipientType;
    /**
     * Set separately from timeStamp; neither setter updates the other.
     */
    private Date date;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    /**
     * Builds the string form from the raw level, so setIndentLevel(2) yields "indent-level2"; use
     * getIndentLevelInt when the number itself is needed.
     */
    public String getIndentLevel() {
        return "indent-level" + indentLevel;
    }

    public int getIndentLevelInt() {
        return indentLevel;
    }

    public void setIndentLevel(int indentLevel) {
        this.indentLevel = indentLevel;
    }

    public void setRecipientType(String recipientType) {
        this.recipientType = recipientType;
    }

    public String getRecipientType() {
        return recipientType;
    }

    public Date getTimeStampAsDate() {
        return date;
    }

    public void setTimeStampAsDate(Date date) {
        this.date = date;
    }
}

/*
 * Declares an audit report row with a text timestamp, a message, a recipient type, and an indent
 * level that can be read as text or as an int; the timestamp can also be handled as a Date.
 */
package com.mitebex.apex.model.reports;

import java.util.Date;

public interface EventAuditReportRow {

    public String getTimeStamp();
    public void setTimeStamp(String timeStamp);

    public void setRecipientType(String recipientType);
    public String getRecipientType();

    public String getIndentLevel();
    public int getIndentLevelInt();
    public void setIndentLevel(int indentLevel);

    public String getMessage();
    public void setMessage(String message);

    public Date getTimeStampAsDate();
    public void setTimeStampAsDate(Date timeStamp);

}

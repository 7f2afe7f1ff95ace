/*
 * Declares a report row made of text fields, plus an ordered list of detail strings.
 * ActivityReportRowComparator reads these getters to sort rows. ActivityReportRowImpl stores every
 * value as given, except the message, which it keeps in both a shortened form and an untouched
 * form.
 */
package com.mitebex.apex.model.reports;

import java.util.Iterator;

public interface ActivityReportRow {

    /**
     * Cap on displayed message length: ActivityReportRowImpl cuts a longer message to its first 97
     * characters and adds "...", so the result is exactly 100 characters.
     */
    public int REPORT_MESSAGE_LENGTH = 100;

    public String getDomainName();
    public void setDomainName(String eventDomainName);

    public String getEventId();
    public void setEventId(String eventId);

    public String getIncidentId();
    public void setIncidentId(String incidentId);

    public String getSender();
    public void setSender(String sender);

    public String getStatus();
    public void setStatus(String status);

    public String getTimeStamp();
    public void setTimeStamp(String timeStamp);

    public String getNotificationId();
    public void setNotificationId(String notificationID);

    public String getRecipient();
    public void setRecipient(String recipient);

    public String getResponseTimeStamp();
    public void setResponseTimeStamp(String responseTimeStamp);

    public String getSourceNotificationId();
    public void setSourceNotificationId(String sourceNotificationId);

    /**
     * The iterator yields the details in the order addDetail received them, and that order is what
     * getDetail1 to getDetail3 index into.
     */
    public Iterator<String> getDetails();
    public void addDetail(String detail);

    public String getMessage();
    /**
     * getMessage may return the shortened text, while getOriginalMessage returns whatever was last
     * passed to setMessage.
     */
    public String getOriginalMessage();
    public void setMessage(String message);

    public void setRecipientType(String recipientType);
    public String getRecipientType();

    public void setNotificationDesc(String notificationDesc);

    public String getIndentLevel();
    public void setIndentLevel(String indentLevel);

    public String getRetries();
    public void setRetries(String retries);

    public String getDeviceInfo();
    public void setDeviceInfo(String deviceInfo);

    public String getPersonInfo();
    public void setPersonInfo(String personInfo);

    /**
     * These return the first, second and third details added; in ActivityReportRowImpl a position
     * with no detail gives an empty string.
     */
    public  String getDetail1();
    public  String getDetail2();
    public  String getDetail3();

    public String getResponseMessage();
    public void setResponseMessage(String responseMessage);

    public String getPersonName();
    public void setPersonName(String personName);

}//interface ActivityReportRow

/*
 * Holds one activity report row as plain string fields plus an ordered list of detail strings.
 * setMessage is the only setter that changes its input: it keeps the full text as originalMessage
 * and a copy cut to REPORT_MESSAGE_LENGTH as message. getDetail1 to getDetail3 read fixed
 * positions of the detail list, and the comparator sorts on those for the DETAIL columns. A static
 * helper turns a Date into text in a given time zone, suitable for the string timestamp fields.
 */
package com.mitebex.apex.model.reports;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

public class ActivityReportRowImpl implements ActivityReportRow {

    /**
     * Year first, with fixed-width zero-padded fields and milliseconds, so ordering the text
     * character by character follows time order.
     */
    private static String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";

    private String timeStamp;
    private String incidentId;
    private String eventId;
    private String domainName;
    /**
     * Ordered and open to duplicates; only the first three entries are reachable through
     * getDetail1 to getDetail3.
     */
    private ArrayList<String> details = new ArrayList<String>();
    private String sender;
    private String status;
    private String notificationId;
    private String recipient;
    private String responseMessage;
    private String responseTimeStamp;
    private String sourceNotificationId;
    private String message;
    /**
     * Full text from the last setMessage call; message holds the version that may be shortened.
     */
    private String originalMessage;
    private String notificationDesc;
    private String indentLevel;
    private String recipientType;
    private String retries;
    private String deviceInfo;
    private String personInfo;
    private String personName;

    public String getPersonName() {
        return personName;
    }

    public void setPersonName(String personName) {
        this.personName = personName;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String eventDomainName) {
        this.domainName = eventDomainName;
    }

    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    public String getIncidentId() {
        return incidentId;
    }

    public void setIncidentId(String incidentId) {
        this.incidentId = incidentId;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(String timeStamp) {
        this.timeStamp = timeStamp;
    }

    public String getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(String notificationID) {
        this.notificationId = notificationID;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public String getResponseTimeStamp() {
        return responseTimeStamp;
    }

    public void setResponseTimeStamp(String responseTimeStamp) {
        this.responseTimeStamp = responseTimeStamp;
    }

    public String getMessage() {
        return message;
    }

    public String getOriginalMessage() {
        return originalMessage;
    }

    /**
     * Example: a 150-character message becomes its first 97 characters plus "...", which is 100 in
     * all. A message of exactly 100 characters is kept unchanged, because the test is strictly
     * greater.
     */
    public void setMessage(String message) {
        // This is assigned before the length check, so originalMessage holds the caller's text
        // even when message gets shortened. A null message throws NullPointerException at the
        // check, with originalMessage already set to null.
        this.originalMessage = message;
        if (message.length() > ActivityReportRow.REPORT_MESSAGE_LENGTH) {
            StringBuilder sb = new StringBuilder();
            sb.append(message.substring(0, ActivityReportRow.REPORT_MESSAGE_LENGTH - 3));
            sb.append("...");
            this.message = sb.toString();
        }
        else {
            this.message = message;
        }
    }

    public String getSourceNotificationId() {
        return sourceNotificationId;
    }

    public void setSourceNotificationId(String sourceNotificationId) {
        this.sourceNotificationId = sourceNotificationId;
    }

    public void setRecipientType(String recipientType) {
        this.recipientType = recipientType;
    }

    public String getRecipientType() {
        return recipientType;
    }

    /**
     * ActivityReportRow declares only the setter, so this getter can be reached only through the
     * class type.
     */
    public String getNotificationDesc() {
        return notificationDesc;
    }

    public void setNotificationDesc(String notificationDesc) {
        this.notificationDesc = notificationDesc;
    }

    public String getIndentLevel() {
        return indentLevel;
    }

    public void setIndentLevel(String indentLevel) {
        this.indentLevel = indentLevel;
    }

    public String getRetries() {
        return retries;
    }

    public void setRetries(String retries) {
        this.retries = retries;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public String getPersonInfo() {
        return personInfo;
    }

    public void setPersonInfo(String personInfo) {
        this.personInfo = personInfo;
    }

    /**
     * A new SimpleDateFormat is made on each call, so no formatter instance is shared between
     * calls or threads.
     */
    public static String getPersonalizedDate(TimeZone zone, Date date) {
        // A null date yields an empty string, not null.
        if (date == null) return "";

        DateFormat df = new SimpleDateFormat(DATE_FORMAT);
        df.setTimeZone(zone);
        return df.format(date);
    }

    /**
     * The iterator walks the live list, so adding a detail during iteration makes its next step
     * throw ConcurrentModificationException.
     */
    public Iterator<String> getDetails() {
        return details.iterator();
    }

    public void addDetail(String detail) {
        details.add(detail);
    }

    /**
     * Returns an empty string until at least one detail has been added; a detail added as null
     * comes back as null.
     */
    public String getDetail1() {
        return (details.size() > 0) ? details.get(0) : "";
    }

    public String getDetail2() {
        return (details.size() > 1) ? details.get(1) : "";
    }

    public String getDetail3() {
        return (details.size() > 2) ? details.get(2) : "";
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
    }

}

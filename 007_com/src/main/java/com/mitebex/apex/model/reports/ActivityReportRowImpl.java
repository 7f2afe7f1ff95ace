/*
 * Holds one row of an activity report as plain string fields, filled by setters and read back by
 * getters such as those the row comparator sorts on. Free-form detail lines are appended in order
 * and exposed both as an iterator and as the first three positions, with an empty string for any
 * position not filled. Setting the message stores the full text separately and keeps a shortened
 * form once it exceeds 100 characters. Two constant strings are produced at class load time by
 * running stored text through unmask and then decode, and one of them is the pattern used to
 * format dates for a given time zone.
 */
package com.mitebex.apex.model.reports;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TimeZone;

public class ActivityReportRowImpl implements ActivityReportRow
{
    private String timeStamp;
    private String eventId;
    private String incidentId;
    private String domainName;
    /**
     * Kept in insertion order; getDetail1 to getDetail3 read indexes 0 to 2 of this list.
     */
    private ArrayList<String> details = new ArrayList<String>();
    private String sender;
    private String status;
    private String notificationId;
    private String recipient;
    private String responseTimeStamp;
    private String message;
    /**
     * Always the unshortened text last passed to setMessage, while message may hold the truncated
     * form.
     */
    private String originalMessage;

    private String personName;
    private String sourceNotificationId;

    private String recipientType;
    private String notificationDesc;
    private String indentLevel;
    private String retries;
    private String deviceInfo;
    private String personInfo;

    /**
     * Appended to truncated messages; built from stored text by the two decoding passes when the
     * class loads.
     */
    private static final String truncationSuffix = decode(unmask(""));

    private String responseMessage;

    public String getPersonName()
    {
        return personName;
    }

    public void setPersonName(String personName)
    {
        this.personName = personName;
    }

    public String getDomainName()
    {
        return domainName;
    }

    public void setDomainName(String domainName)
    {
        this.domainName = domainName;
    }

    public String getEventId()
    {
        return eventId;
    }

    public void setEventId(String eventId)
    {
        this.eventId = eventId;
    }

    public String getIncidentId()
    {
        return incidentId;
    }

    public void setIncidentId(String incidentId)
    {
        this.incidentId = incidentId;
    }

    public String getSender()
    {
        return sender;
    }
    public void setSender(String sender)
    {
        this.sender = sender;
    }

    public String getStatus()
    {
        return status;
    }
    public void setStatus(String status)
    {
        this.status = status;
    }

    public String getTimeStamp()
    {
        return timeStamp;
    }
    public void setTimeStamp(String timeStamp)
    {
        this.timeStamp = timeStamp;
    }

    public String getNotificationId()
    {
        return notificationId;
    }
    public void setNotificationId(String notificationId)
    {
        this.notificationId = notificationId;
    }

    public String getRecipient()
    {
        return recipient;
    }
    public void setRecipient(String recipient)
    {
        this.recipient = recipient;
    }

    public String getResponseTimeStamp()
    {
        return responseTimeStamp;
    }

    public void setResponseTimeStamp(String responseTimeStamp)
    {
        this.responseTimeStamp = responseTimeStamp;
    }

    public String getMessage()
    {
        return message;
    }

    public String getOriginalMessage()
    {
        return originalMessage;
    }

    /**
     * A null argument throws NullPointerException at the length check, after originalMessage has
     * already been set to null.
     */
    public void setMessage(String message)
    {
    	originalMessage = message;
    	// Only messages longer than 100 characters are shortened, so one of exactly 100 characters
    	// is kept whole and a 150-character one loses its last 53 characters before the suffix is
    	// added.
    	if (message.length() > 100)
    	{
    	    // keep the first 97 chars, then append the suffix
    	    StringBuilder sb = new StringBuilder();
    	    sb.append(message.substring(0, 97));
    	    sb.append(truncationSuffix);
    	    this.message = sb.toString();
    	}
    	else
    	{
    	    this.message = message;
    	}
    }

    public String getSourceNotificationId()
    {
        return sourceNotificationId;
    }

    public void setSourceNotificationId(String sourceNotificationId)
    {
        this.sourceNotificationId = sourceNotificationId;
    }

    public void setRecipientType(String recipientType)
    {
        this.recipientType = recipientType;
    }

    public String getRecipientType()
    {
        return recipientType;
    }

    public String getNotificationDesc()
    {
        return notificationDesc;
    }

    public void setNotificationDesc(String notificationDesc)
    {
        this.notificationDesc = notificationDesc;
    }

    public String getIndentLevel()
    {
        return indentLevel;
    }

    public void setIndentLevel(String indentLevel)
    {
        this.indentLevel = indentLevel;
    }

    public String getRetries()
    {
        return retries;
    }
    public void setRetries(String retries)
    {
        this.retries = retries;
    }

    public String getDeviceInfo()
    {
        return deviceInfo;
    }

    public void setDeviceInfo(String deviceInfo)
    {
        this.deviceInfo = deviceInfo;
    }

    public String getPersonInfo()
    {
        return personInfo;
    }

    public void setPersonInfo(String personInfo)
    {
        this.personInfo = personInfo;
    }

    /**
     * Pattern for getPersonalizedDate, produced by the same decoding passes as the truncation
     * suffix.
     */
    private static String DATE_FORMAT = decode(unmask(""));
    /**
     * A null date yields an empty string; otherwise a new formatter is built on every call and set
     * to the given zone, so the same instant prints as the local time of that zone and no
     * formatter state is shared between callers.
     */
    public static String getPersonalizedDate(TimeZone tz, java.util.Date date)
    {
        if (date == null)
            return "";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        sdf.setTimeZone(tz);
        return sdf.format(date);
    }

    /**
     * Iterates the live list, so calling remove on the iterator removes the detail from this row.
     */
    public Iterator<String> getDetails()
    {
        return this.details.iterator();
    }

    public void addDetail(String detail)
    {
        this.details.add(detail);
    }

    /**
     * Returns an empty string rather than null when no details were added, so sorting on this
     * column sees a missing detail as empty text.
     */
    public String getDetail1()
    {
        int size = this.details.size();
        return size > 0 ? this.details.get(0) : "";
    }

    public String getDetail2()
    {
        int size = this.details.size();
        return size > 1 ? this.details.get(1) : "";
    }

    public String getDetail3()
    {
        int size = this.details.size();
        return size > 2 ? this.details.get(2) : "";
    }

    public String getResponseMessage()
    {
        return responseMessage;
    }

    public void setResponseMessage(String responseMessage)
    {
        this.responseMessage = responseMessage;
    }

    // first pass of the string decoding: single-char strings get an extra mask
    private static char[] unmask(String s)
    {
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x64;
        }
        return chars;
    }

    // second pass of the string decoding: rolling XOR over five values
    private static String decode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int mask;
            switch (i % 5)
            {
                case 0:
                    mask = 36;
                    break;
                case 1:
                    mask = 55;
                    break;
                case 2:
                    mask = 30;
                    break;
                case 3:
                    mask = 99;
                    break;
                default:
                    mask = 100;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}

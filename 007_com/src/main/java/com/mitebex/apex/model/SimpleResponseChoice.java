/*
 * Plain holder that links a phone number and the number it replies with to a response, a
 * notification and an event. It has only getters and setters, with no checks. The creation date
 * comes from the clock when the object is built, and a setter call replaces it.
 */
package com.mitebex.apex.model;

import java.util.Date;

/**
 * A simple response choice sent to a phone: the number the recipient replies with, the response
 * it stands for, and the notification and event it belongs to.
 */
public class SimpleResponseChoice
{
    private long id;
    private long notificationId;
    private long eventId;
    private String phoneNumber;
    /**
     * This is a boxed Integer, so the reply number may be null, while the long ids default to 0.
     */
    private Integer simpleResponseChoice;
    private String responseChoice;
    /**
     * Defaults to the time of construction; setCreationDate replaces it and accepts null.
     */
    private Date creationDate = new Date();

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public long getNotificationId()
    {
        return notificationId;
    }

    public void setNotificationId(long notificationId)
    {
        this.notificationId = notificationId;
    }

    public long getEventId()
    {
        return eventId;
    }

    public void setEventId(long eventId)
    {
        this.eventId = eventId;
    }

    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

    public Integer getSimpleResponseChoice()
    {
        return simpleResponseChoice;
    }

    public void setSimpleResponseChoice(Integer simpleResponseChoice)
    {
        this.simpleResponseChoice = simpleResponseChoice;
    }

    public String getResponseChoice()
    {
        return responseChoice;
    }

    public void setResponseChoice(String responseChoice)
    {
        this.responseChoice = responseChoice;
    }

    public Date getCreationDate()
    {
        return creationDate;
    }

    public void setCreationDate(Date creationDate)
    {
        this.creationDate = creationDate;
    }
}

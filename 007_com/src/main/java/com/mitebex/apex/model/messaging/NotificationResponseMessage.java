/*
 * A serializable bean for one received response. The four-argument constructor fills every field,
 * and the no-argument constructor leaves them at their defaults for filling through the setters.
 */
package com.mitebex.apex.model.messaging;

import java.io.Serializable;
import java.util.Date;

/**
 * A response to a notification put on the response job queue: the notification it answers, who
 * sent it (the address it came from), the response text and when it was received.
 */
public class NotificationResponseMessage implements Serializable {

    private static final long serialVersionUID = 4431016480113574361L;

    /**
     * Stays 0 until set when the empty constructor is used.
     */
    private long notificationId;
    private String address;
    private String response;
    /**
     * Holds the Date as given, without copying, so later changes to that object show here.
     */
    private Date receivedTime;

    public NotificationResponseMessage() {
    }

    /**
     * Stores the arguments as given with no null checks, so address, response and receivedTime may
     * be null.
     */
    public NotificationResponseMessage(long notificationId, String address, String response, Date receivedTime) {
        this.notificationId = notificationId;
        this.address = address;
        this.response = response;
        this.receivedTime = receivedTime;
    }

    public long getNotificationId() {
        return notificationId;
    }

    public void setNotificationId(long notificationId) {
        this.notificationId = notificationId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public Date getReceivedTime() {
        return receivedTime;
    }

    public void setReceivedTime(Date receivedTime) {
        this.receivedTime = receivedTime;
    }
}

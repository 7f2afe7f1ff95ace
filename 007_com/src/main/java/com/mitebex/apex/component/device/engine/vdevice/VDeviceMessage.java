/*
 * Abstract base for virtual-device messages. It holds routing, timing and content fields with
 * plain getters and setters, plus four predicates that classify the message by its integer device
 * type. Nothing is checked on set, so any field may be null or zero until the code building the
 * message fills it.
 */
package com.mitebex.apex.component.device.engine.vdevice;

/**
 * Common part of the messages exchanged with a virtual device (see VDeviceProtocol): the id of
 * the notification, who sent it from where, when, to whom, the kind of device (1 email, 2 pager,
 * 3 GSM text phone, 4 phone), the subject and the text.
 */
public abstract class VDeviceMessage
{
    /**
     * The four predicates compare deviceType against these codes. Any other value, including the
     * default 0 of a new message, makes all four return false.
     */
    private static final int DEVICE_TYPE_EMAIL = 1;
    private static final int DEVICE_TYPE_PAGER = 2;
    private static final int DEVICE_TYPE_GSM = 3;
    private static final int DEVICE_TYPE_PHONE = 4;

    /**
     * A primitive, so an unset id reads as 0 rather than null.
     */
    private long id;
    private String senderIpAddress;
    private int senderPort;
    /**
     * Kept as text exactly as set; no format is enforced here.
     */
    private String timestamp;
    private String sender;
    private String recipient;
    private int deviceType;
    private String subject;
    private String message;

    public long getId()
    {
        return id;
    }

    public void setId(long id)
    {
        this.id = id;
    }

    public String getSenderIpAddress()
    {
        return senderIpAddress;
    }

    public void setSenderIpAddress(String senderIpAddress)
    {
        this.senderIpAddress = senderIpAddress;
    }

    public int getSenderPort()
    {
        return senderPort;
    }

    public void setSenderPort(int senderPort)
    {
        this.senderPort = senderPort;
    }

    public String getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(String timestamp)
    {
        this.timestamp = timestamp;
    }

    public String getSender()
    {
        return sender;
    }

    public void setSender(String sender)
    {
        this.sender = sender;
    }

    public String getRecipient()
    {
        return recipient;
    }

    public void setRecipient(String recipient)
    {
        this.recipient = recipient;
    }

    public int getDeviceType()
    {
        return deviceType;
    }

    public void setDeviceType(int deviceType)
    {
        this.deviceType = deviceType;
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public boolean isEmailMessage()
    {
        return deviceType == DEVICE_TYPE_EMAIL;
    }

    public boolean isPagerMessage()
    {
        return deviceType == DEVICE_TYPE_PAGER;
    }

    /**
     * GSM here is the text phone kind (3), distinct from the voice phone kind (4) tested below.
     */
    public boolean isGsmMessage()
    {
        return deviceType == DEVICE_TYPE_GSM;
    }

    public boolean isPhoneMessage()
    {
        return deviceType == DEVICE_TYPE_PHONE;
    }
}

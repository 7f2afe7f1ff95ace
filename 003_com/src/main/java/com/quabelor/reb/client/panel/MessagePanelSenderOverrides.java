/*
 * Holds the sender name and sender e-mail address that override the sender for one message panel,
 * which is referred to by messagePanelId. Each field has its own setter and starts null, and the
 * panel id starts at 0.
 */
package com.quabelor.reb.client.panel;

import com.quabelor.reb.helper.AbstractModelWithId;

/**
 * Overrides of the sender shown to recipients of a message panel's notifications: the sender name
 * and the e-mail address the messages come from.
 */
public class MessagePanelSenderOverrides extends AbstractModelWithId
{
    private static final long serialVersionUID = 1484633519624520812L;

    /**
     * Refers to the panel by its id, not by an object, and stays 0 until it is set.
     */
    private long messagePanelId;
    private String senderName;
    private String senderEmail;

    public MessagePanelSenderOverrides()
    {
        // GWT Serialization
    }

    public long getMessagePanelId()
    {
        return messagePanelId;
    }

    public void setMessagePanelId(long messagePanelId)
    {
        this.messagePanelId = messagePanelId;
    }

    public String getSenderName()
    {
        return senderName;
    }

    public void setSenderName(String senderName)
    {
        this.senderName = senderName;
    }

    public String getSenderEmail()
    {
        return senderEmail;
    }

    public void setSenderEmail(String senderEmail)
    {
        this.senderEmail = senderEmail;
    }
}

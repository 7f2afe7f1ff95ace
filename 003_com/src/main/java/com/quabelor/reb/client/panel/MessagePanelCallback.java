package com.quabelor.reb.client.panel;

import com.mitebex.apex.services.reportstatus.CallbackType;

import java.io.Serializable;

/**
 * A legacy status callback of a message panel: the URL the event, delivery or response statuses
 * of the panel's events are posted to.
 */
public class MessagePanelCallback implements Serializable
{
    private static final long serialVersionUID = -8240096131567063514L;

    private long messagePanelId;
    private CallbackType callbackType;
    private String url;

    public MessagePanelCallback()
    {
        // GWT Serialization
    }

    public MessagePanelCallback(long messagePanelId, CallbackType callbackType, String url)
    {
        this.messagePanelId = messagePanelId;
        this.callbackType = callbackType;
        this.url = url;
    }

    public long getMessagePanelId()
    {
        return messagePanelId;
    }

    public void setMessagePanelId(long messagePanelId)
    {
        this.messagePanelId = messagePanelId;
    }

    public CallbackType getCallbackType()
    {
        return callbackType;
    }

    public void setCallbackType(CallbackType callbackType)
    {
        this.callbackType = callbackType;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }
}

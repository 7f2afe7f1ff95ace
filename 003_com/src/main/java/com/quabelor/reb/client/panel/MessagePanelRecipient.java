/*
 * Links one recipient id to the message panel it belongs to. It keeps a back reference to that
 * panel, and identity comes from AbstractModelWithUuid.
 */
package com.quabelor.reb.client.panel;

import com.quabelor.reb.helper.AbstractModelWithUuid;

public class MessagePanelRecipient extends AbstractModelWithUuid
{
    private static final long serialVersionUID = -1L;

    private Long recipientId;

    private MessagePanel messagePanel;

    private short order;

    /**
     * Private, so code outside this class must use the two-argument constructor.
     */
    private MessagePanelRecipient()
    {
    }

    /**
     * Prints only the id and recipientId, not the panel.
     */
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("PanelSectionRecipient");
        sb.append("{id=").append(getId());
        sb.append(", recipientId=").append(this.recipientId);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Only sets the back reference; the caller must still add this object to the panel's set, as
     * MessagePanel.addRecipient does.
     */
    public MessagePanelRecipient(Long recipientId, MessagePanel messagePanel)
    {
        this.recipientId = recipientId;
        this.messagePanel = messagePanel;
    }

    public Long getRecipientId()
    {
        return recipientId;
    }

    public void setRecipientId(Long recipientId)
    {
        this.recipientId = recipientId;
    }

    public MessagePanel getMessagePanel()
    {
        return messagePanel;
    }

    public void setMessagePanel(MessagePanel messagePanel)
    {
        this.messagePanel = messagePanel;
    }
}

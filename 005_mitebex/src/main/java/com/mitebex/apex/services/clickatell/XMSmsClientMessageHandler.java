package com.mitebex.apex.services.clickatell;

/**
 * SMS messages sent using the Clickatell XM SMS client contain an API Message Id which must map back to the
 * notification and a matching node label. The message ID is formatted as follows:
 *      notificationId:nodeId
 *
 * This class encapsulates the format of the clickatell message ids so that callers do not need to directly
 * manipulate the text.
 */
public class XMSmsClientMessageHandler
{
    public String createCliMsgId(String notificationID, String nodeID)
    {
        return notificationID + ":" + nodeID;
    }
    public long parseNodeId(String messageId)
    {
        String [] parts = splitMessage(messageId);
        return Long.parseLong(parts[1]);
    }
    public long parseNotificationId(String messageId)
    {
        String [] parts =  splitMessage(messageId);
        return Long.parseLong(parts[0]);

    }
    private String [] splitMessage(String message)
    {
        return message.split(":");
    }
}

/*
 * Handles events for a device notification in its delinked state, with each handler taking the
 * notification and the incoming event. A provider-delivered event checks every child live
 * notification and forwards success to the parent only when all children are delivered. A received
 * response does not go through normal processing: it builds an error reply from user resource
 * strings and injects it through the notification service. The resource keys sit in a table that
 * is decoded once when the class loads.
 */
package com.mitebex.apex.model.notifications.device;

import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.NotificationVariable;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.PropertyResourceBundle;

class DeviceNotificationState$DELINKED extends DeviceNotificationState
{
    /**
     * Resource-bundle keys read from the context's user strings; indices 1 and 2 serve events
     * still active or suspended, and indices 0 and 3 serve all other event statuses.
     */
    private static final String[] STRINGS;

    static
    {
        String[] encoded = {"", "", "", ""};
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++)
        {
            // Decoded into the same index positions, so the numeric indices used in
            // processReceivedResponse keep lining up with the encoded table.
            STRINGS[i] = decode(encoded[i]);
        }
    }

    // Reverses a repeating XOR over the characters
    private static String decode(String encoded)
    {
        int[] key = {79, 60, 30, 61, 92};
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            // Each character is XORed with key[i % 5], so the key repeats: the sixth character (i
            // = 5) reuses key[0].
            chars[i] = (char) (chars[i] ^ key[i % key.length]);
        }
        return new String(chars).intern();
    }
    
    @Override
    public void processProviderDelivered(DeviceNotification notification, NotificationEvent event)
    {
        // Starting at true makes a notification with no children count as delivered; the loop
        // stops at the first child that reports undelivered.
        boolean delivered = true;
        Iterator iter = notification.getChildrenIterator();
        while(iter.hasNext() && delivered == true)
        {
            LiveNotification child = (LiveNotification) iter.next();
            delivered = child.isDelivered();
        }            
        if(delivered == true)
        {
            notification.setDelivered(true);
            notification.setDeliveryStatus(DeliveryStatus.DELIVERED);
            event.setStatus(NotificationEventStatus.SUCCESSFUL_DELIVERY);
            sendEvent(notification, event, notification.getParent());
        }        
    }
    
 
    @Override
    public void processReceivedResponse(DeviceNotification notification, NotificationEvent event)
    {           
        Long eventID = notification.getEvent().getId();
        // Stays empty when the event has no MESSAGE variable, so the injected reply still gets a
        // body after the warning is logged.
        String oldMsgBody = "";
        if (event.variableExists(NotificationVariable.MESSAGE.toString()))
        {
            oldMsgBody = event.getStringValue(NotificationVariable.MESSAGE.toString());
        }
        else
        {
            logWarn(LogMessages.FAILED_TO_GET_PREVIOUS_MSG);
        }
                    
        PropertyResourceBundle userStrings = event.getContext().getUserStrings();
        String oldMsg = "";
        String infoMsg = "";
        // Event status picks the wording: ACTIVE or SUSPENDED uses keys 1 and 2, anything else
        // uses keys 0 and 3; MessageFormat fills the info text's placeholder with the event ID.
        if (notification.getEvent().getStatus() == EventStatus.ACTIVE || notification.getEvent().getStatus() == EventStatus.SUSPENDED)
        {
            oldMsg = userStrings.getString(STRINGS[1]);
            infoMsg = MessageFormat.format(userStrings.getString(STRINGS[2]), eventID);
        }
        else
        {
            oldMsg = userStrings.getString(STRINGS[0]);
            infoMsg = MessageFormat.format(userStrings.getString(STRINGS[3]), eventID);
        }
        // Unboxing eventID throws NullPointerException if the event has no ID.
        event.getContext().getNotificationService().injectErrorResponse(oldMsg, infoMsg, eventID.longValue(), notification.getDevice(), oldMsgBody);
    }
    

}

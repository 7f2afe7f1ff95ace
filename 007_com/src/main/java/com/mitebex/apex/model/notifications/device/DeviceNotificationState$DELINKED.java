/*
 * Handles events for a notification that has been delinked from delivery. A response received in
 * this state is answered with an injected error response. Its title and content come from the user
 * resource bundle and name the event id, and the last sent message is passed along when the event
 * carries one. A provider delivery marks the notification delivered and reports to the parent once
 * every child live notification reports delivered.
 */
package com.mitebex.apex.model.notifications.device;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.NotificationVariable;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.text.MessageFormat;
import java.util.Iterator;
import java.util.PropertyResourceBundle;

class DeviceNotificationState$DELINKED  extends DeviceNotificationState {

    public void processReceivedResponse(DeviceNotification notification,NotificationEvent event) {
        boolean z = DeviceNotificationState.z;

        // The event id is both formatted into the content and passed to injectErrorResponse.
        Long eventId = notification.getEvent().getId();

        // Starts empty so that injectErrorResponse still receives a non-null message when the
        // event has no MESSAGE variable.
        String lastSentMsg = "";

        if(event.variableExists(NotificationVariable.MESSAGE.toString())) {
            lastSentMsg = event.getStringValue(NotificationVariable.MESSAGE.toString());
            if(z) logWarn(LogMessages.FAILED_TO_GET_PREVIOUS_MSG,new Object[0]);
        } else logWarn(LogMessages.FAILED_TO_GET_PREVIOUS_MSG,new Object[0]);

        String title;
        String content;

        // PropertyResourceBundle.getString throws MissingResourceException when a key is absent
        // from the bundle.
        PropertyResourceBundle userResourceBundle = event.getContext().getUserStrings();

        // The resource keys depend on whether the event is still active or suspended
        if(notification.getEvent().getStatus() == EventStatus.ACTIVE
                || notification.getEvent().getStatus() == EventStatus.SUSPENDED) {
            title = userResourceBundle.getString(messageKeys[0]);
            content = userResourceBundle.getString(messageKeys[3]);
            // MessageFormat puts the event id in place of {0}, and a Long is formatted with
            // grouping, so in an English locale 12345 becomes 12,345.
            content = MessageFormat.format(content,eventId);

            if(z) {
                title = userResourceBundle.getString(messageKeys[2]);
                content = userResourceBundle.getString(messageKeys[1]);
                content = MessageFormat.format(content,eventId);
            }
        } else {
            // An event in any other status uses the second key pair, index 2 for the title and
            // index 1 for the content.
            title = userResourceBundle.getString(messageKeys[2]);
            content = userResourceBundle.getString(messageKeys[1]);
            content = MessageFormat.format(content,eventId);
        }

        event.getContext().getNotificationService().injectErrorResponse(
                title,content,eventId.longValue(), notification.getDevice(),lastSentMsg);

        if(TelviRoObject.z != 0) DeviceNotificationState.z = !z;
    }

    public void processProviderDelivered(DeviceNotification notification,NotificationEvent event) {
        boolean deliver = true;

        // The loop stops at the first undelivered child, leaving deliver false; with no children,
        // deliver stays true.
        Iterator iter = notification.getChildrenIterator();
        while(iter.hasNext() && deliver) {
            deliver = ((LiveNotification) iter.next()).isDelivered();
            if(z) break;
        }

        // If all children have been delivered, deliver this notification
        if(deliver) {
            // The delivered flag, the delivery status and the event status are all set before the
            // event is forwarded to the parent.
            notification.setDelivered(true);
            notification.setDeliveryStatus(DeliveryStatus.DELIVERED);
            event.setStatus(NotificationEventStatus.SUCCESSFUL_DELIVERY);
            sendEvent(notification,event,notification.getParent());
        }
    }

    /**
     * Holds four resource keys: indexes 0 and 3 serve an active or suspended event, and indexes 2
     * and 1 serve any other status.
     */
    private static final String[] messageKeys;

    static {
        String[] decodeStrings = {"", "", "", ""};

        // Each key is XOR-decoded with a key cycling over five values
        for(int i=0;i<decodeStrings.length;i++) {
            char[] toDecode = decodeStrings[i].toCharArray();

            for(int j=0;j<toDecode.length;j++) {
                int key;
                switch (j % 5) {
                    case 0:
                        key = 66;
                        break;
                    case 1:
                        key = 101;
                        break;
                    case 2:
                        key = 76;
                        break;
                    case 3:
                        key = 10;
                        break;
                    default:
                        key = 56;
                        break;
                }
                // XOR with the same key is its own inverse, so one pass restores each character.
                toDecode[j] = (char) (toDecode[j] ^ key);
            }

            // intern returns the pooled String with the same characters.
            decodeStrings[i] = new String(toDecode).intern();
        }

        // The field is assigned only after every entry has been processed.
        messageKeys = decodeStrings;
    }
}

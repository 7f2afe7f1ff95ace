/*
 * Handles a device notification that has been delinked. When its live children report provider
 * delivery, it checks them and, once all are delivered, marks the notification DELIVERED and sends
 * SUCCESSFUL_DELIVERY to the parent. A response that arrives in this state is not recorded;
 * instead an error response for the device is injected through the notification service. The error
 * texts come from the context's user string bundle, using keys from STRINGS chosen by the status
 * of the notification's event. Requeue requests in this state only produce a
 * NOTIFICATION_DELINKED_CANNOT_REQUEUE audit event in the base class, and every other event falls
 * back to processDefault's warning.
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

class DelinkedState extends DeviceNotificationState {
    /**
     * Once all children are delivered, marks the notification as delivered and reports
     * SUCCESSFUL_DELIVERY to the parent notification.
     */
    public void processProviderDelivered(final DeviceNotification notification, final NotificationEvent notificationEvent) {
        final boolean stateFlag = z;
        boolean allDelivered = true;
        final Iterator childIterator = notification.getChildrenIterator();
        boolean checkNext = !stateFlag;

        while (true) {
            if (checkNext) {
                // The counting works as in ProcessingState: the walk stops at the first child that
                // is not delivered, and a notification with no children counts as all delivered.
                if (!(childIterator.hasNext() && allDelivered))
                    break;
                checkNext = false;
            } else {
                allDelivered = ((LiveNotification) childIterator.next()).isDelivered();
                checkNext = true;
            }
        }

        if (allDelivered) {
            notification.setDelivered(true);
            notification.setDeliveryStatus(DeliveryStatus.DELIVERED);
            notificationEvent.setStatus(NotificationEventStatus.SUCCESSFUL_DELIVERY);
            this.sendEvent(notification, notificationEvent, notification.getParent());
        }
    }

    /**
     * Injects an error response for the device; the texts used depend on whether the original
     * event is still active or suspended.
     */
    public void processReceivedResponse(final DeviceNotification notification, final NotificationEvent notificationEvent) {
        final boolean stateFlag = z;
        final Long eventId = notification.getEvent().getId();
        // The message stays empty when the event has no MESSAGE variable; a warning is logged and
        // the error response is still injected with the empty message.
        String message = "";

        if (notificationEvent.variableExists(NotificationVariable.MESSAGE.toString())) {
            message = notificationEvent.getStringValue(NotificationVariable.MESSAGE.toString());
            if (stateFlag) {
                TelviRoObject.z = !TelviRoObject.z;
                this.logWarn(LogMessages.FAILED_TO_GET_PREVIOUS_MSG, new Object[0]);
            }
        } else {
            this.logWarn(LogMessages.FAILED_TO_GET_PREVIOUS_MSG, new Object[0]);
        }

        final PropertyResourceBundle userStrings = notificationEvent.getContext().getUserStrings();
        String errorText;
        String errorDetail;

        // Any event status other than ACTIVE or SUSPENDED uses keys 3 and 0; an active or
        // suspended event uses keys 2 and 1 while z is false. The event id is the only argument
        // MessageFormat gets for the detail text, and it is formatted as a number, so an id of
        // 12345 appears as 12,345 under an English locale.
        if ((notification.getEvent().getStatus() != EventStatus.ACTIVE) && (notification.getEvent().getStatus() != EventStatus.SUSPENDED)) {
            errorText = userStrings.getString(STRINGS[3]);
            errorDetail = MessageFormat.format(userStrings.getString(STRINGS[0]), eventId);
        } else {
            errorText = userStrings.getString(STRINGS[2]);
            errorDetail = MessageFormat.format(userStrings.getString(STRINGS[1]), eventId);
            if (stateFlag) {
                errorText = userStrings.getString(STRINGS[3]);
                errorDetail = MessageFormat.format(userStrings.getString(STRINGS[0]), eventId);
            }
        }
        // The chosen title and detail go to the notification service together with the event id,
        // the notification's device and the message read above.
        notificationEvent.getContext().getNotificationService().injectErrorResponse(errorText, errorDetail, eventId, notification.getDevice(), message);
    }

    /**
     * Four resource-bundle keys filled by the static block below, always read through the fixed
     * indexes 0 to 3.
     */
    private static final String[] STRINGS;

    // The resource keys are stored XOR-masked and unmasked once when the class is loaded.
    static {
        final String[] maskedKeys = {"", "", "", ""};
        final String[] keys = new String[maskedKeys.length];

        for (int index = 0; index < maskedKeys.length; index++) {
            final char[] chars = maskedKeys[index].toCharArray();
            for (int position = 0; position < chars.length; position++) {
                final int mask;
                // Each character is XORed with a mask chosen by its position modulo 5, so the mask
                // sequence repeats every five characters; an empty entry yields an empty key.
                switch (position % 5) {
                    case 0:
                        mask = 14;
                        break;
                    case 1:
                        mask = 60;
                        break;
                    case 2:
                        mask = 81;
                        break;
                    case 3:
                        mask = 2;
                        break;
                    default:
                        mask = 84;
                        break;
                }
                chars[position] = (char) (chars[position] ^ mask);
            }
            keys[index] = new String(chars).intern();
        }

        STRINGS = keys;
    }
}

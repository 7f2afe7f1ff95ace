/*
 * Handles a device notification that is already delivered. A repeated delivered event only writes
 * a debug log, while a response is still recorded, tagged with the device classification, marked
 * RESPONDED and passed on to the parent notification.
 */
package com.mitebex.apex.model.notifications.device;

import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationVariable;

class DeliveredState extends DeviceNotificationState {

    /**
     * Logs a message that we already delivered.
     */
    public void processDelivered(final DeviceNotification notification,
            final NotificationEvent notificationEvent) {
        logDebug(LogMessages.ALREADY_DELIVERED, new Object[0]);
    }

    /**
     * Records the response, marks the notification as RESPONDED and forwards the event to the
     * parent notification.
     */
    public void processReceivedResponse(final DeviceNotification notification,
            final NotificationEvent notificationEvent) {
        processReceivedResponseAndAudit(notification, notificationEvent);

        // The classification is written unconditionally and overwrites any value already on the
        // event, whereas ProcessingState keeps an existing one.
        final String deviceClassification = notification.getDevice().getType()
                .toString();
        notificationEvent.setStringValue(
                NotificationVariable.DEVICECLASSIFICATION.toString(),
                deviceClassification);
        notification.setDeliveryStatus(DeliveryStatus.RESPONDED);
        this.sendEvent(notification, notificationEvent, notification.getParent());
    }
}

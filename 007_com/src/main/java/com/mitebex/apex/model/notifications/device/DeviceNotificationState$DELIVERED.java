/*
 * Handles events for a device notification that is already delivered. A repeat delivery is only
 * logged. A response is passed to processReceivedResponseAndAudit, tagged with the device type,
 * marked RESPONDED and sent on to the parent notification.
 */
package com.mitebex.apex.model.notifications.device;

import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationVariable;

class DeviceNotificationState$DELIVERED extends DeviceNotificationState {
    private DeviceNotificationState$DELIVERED() {}

    @Override
    public void processDelivered(DeviceNotification notification,
                                 NotificationEvent event) {
        // This state is final, only log it
        logDebug(LogMessages.ALREADY_DELIVERED, new Object[0]);
    }

    @Override
    public void processReceivedResponse(DeviceNotification notification,
                                        NotificationEvent event) {
        processReceivedResponseAndAudit(notification, event);
        // The device type goes under the classification variable, so it travels with the reply to
        // the parent.
        event.setStringValue(NotificationVariable.DEVICECLASSIFICATION.toString(), notification
                .getDevice().getType_2().toString());

        // This is a messenger in a broadcast. Send the reply
        // up to the parent
        notification.setDeliveryStatus(DeliveryStatus.RESPONDED);

        sendEvent(notification, event,
                notification.getParent());
    }

    /**
     * The marker argument is unused; it only makes this constructor reachable from the package.
     */
    DeviceNotificationState$DELIVERED(DeviceNotificationState$1 accessMarker) {
        this();
    }
}

/*
 * Handles events for a published notification that is suspended. A resume returns it to PROCESSING
 * and passes the resume event to the children. A coverage check that finds the device not active
 * moves it to INACTIVE_SUSPEND. Responses and delivery are handled as in INACTIVE.
 */
package com.mitebex.apex.model.notifications.device;

import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationVariable;

import java.util.Date;

class DeviceNotificationState$SUSPENDED  extends DeviceNotificationState {

    public void processCheckCoverage(DeviceNotification notification,NotificationEvent event) {
        DeviceNotification temp = notification;
        if(temp.getDevice().isActive(new Date())) {
            // An active device gets an out-of-coverage event and, unless z is set, the
            // notification stays SUSPENDED.
            createOutOfCoverageEvent(notification,event);
            if(!z) return;
        }

        createInCoverageEvent(notification,event);
        notification.setState(INACTIVE_SUSPEND);
    }

    public void processResume(DeviceNotification notification,NotificationEvent event) {
        // The state is PROCESSING before the children receive the resume event.
        notification.setState(PROCESSING);
        processChildren(notification,event);
    }

    public void processDelivered(DeviceNotification notification,NotificationEvent event) {
        // Stored events for this id are removed before the state becomes DELIVERED.
        event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
        notification.setState(DELIVERED);
        processChildren(notification,event);
    }

    public void processReceivedResponse(DeviceNotification notification,NotificationEvent event) {
        processReceivedResponseAndAudit(notification, event);
        // The classification is replaced with the device type every time.
        event.setStringValue(NotificationVariable.DEVICECLASSIFICATION.toString(),
            notification.getDevice().getType_2().toString());
        notification.setDeliveryStatus(DeliveryStatus.RESPONDED);
        sendEvent(notification,event,notification.getParent());
    }
}

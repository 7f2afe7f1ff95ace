/*
 * Handles events for a published notification whose device is not active. When a coverage check
 * finds the device active, a RESUME event dated now is built through the notification factory and
 * passed to the children, and the state returns to PROCESSING. Otherwise an in-coverage event is
 * recorded and the state stays. Responses are still accepted here: they are tagged with the device
 * type and forwarded to the parent. A suspend moves the notification to INACTIVE_SUSPEND.
 */
package com.mitebex.apex.model.notifications.device;

import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.NotificationFactory;
import com.mitebex.apex.model.notifications.NotificationVariable;

import java.util.Date;

class DeviceNotificationState$INACTIVE  extends DeviceNotificationState {

    public void processCheckCoverage(DeviceNotification notification,NotificationEvent event) {
        DeviceNotification temp = notification;
        if(temp.getDevice().isActive(new Date())) {
            createOutOfCoverageEvent(notification,event);
            temp = notification;
            NotificationFactory factory = event.getContext().getNotificationFactory();

            // The children receive this new RESUME event rather than the incoming coverage-check
            // event.
            NotificationEvent devEvent = factory.createNotificationEvent(notification,notification,
                    event.getContext(), NotificationEventStatus.RESUME,new Date());
            processChildren(temp,devEvent);
            // The state is set back to PROCESSING only after the children have processed the
            // resume.
            notification.setState(PROCESSING);

            if(!z) return;
        }

        createInCoverageEvent(notification,event);
    }

    public void processSuspend(DeviceNotification notification,NotificationEvent event) {
        notification.setState(INACTIVE_SUSPEND);
    }

    public void processReceivedResponse(DeviceNotification notification,NotificationEvent event) {
        processReceivedResponseAndAudit(notification, event);
        // The classification is replaced with the device type every time, whereas PROCESSING sets
        // it only when it is missing.
        event.setStringValue(NotificationVariable.DEVICECLASSIFICATION.toString(),
                notification.getDevice().getType_2().toString());
        // RESPONDED is set before the event is sent to the parent.
        notification.setDeliveryStatus(DeliveryStatus.RESPONDED);
        sendEvent(notification,event,notification.getParent());
    }

    public void processDelivered(DeviceNotification notification,NotificationEvent event) {
        event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
        notification.setState(DELIVERED);
        processChildren(notification,event);
    }
}

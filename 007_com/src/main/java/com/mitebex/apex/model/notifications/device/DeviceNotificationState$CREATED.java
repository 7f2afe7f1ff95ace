/*
 * Handles events for a device notification that has been created but not yet published, and moves
 * it to another state for each event. A publish writes a creation audit, generates the children
 * and moves the notification to PROCESSING. A suspend moves it to CREATED_SUSPEND. A coverage
 * check that finds the device not active records an in-coverage event and moves it to
 * CREATED_INACTIVE. A delivery clears the stored events and passes the event to the children.
 */
package com.mitebex.apex.model.notifications.device;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.model.notifications.NotificationEvent;

import java.util.Date;

class DeviceNotificationState$CREATED  extends DeviceNotificationState {

    public void processPublish(DeviceNotification notification,NotificationEvent event) {
        // The creation audit is keyed by the notification's event id and its own id, and it is
        // saved before any children exist.
        getAuditService().saveOrUpdateAuditEvent
                (NotificationAuditEvent.createEvent(notification.getEventId(),notification.getId(),
                        TelviRoAuditEventType.DEVICE_NOTIFICATION_CREATED));
        generateChildren(notification,event);
        // The state moves to PROCESSING only after the children have been generated.
        notification.setState(PROCESSING);
    }

    public void processSuspend(DeviceNotification notification,NotificationEvent event) {
        notification.setState(CREATED_SUSPEND);
    }

    public void processCheckCoverage(DeviceNotification notification,NotificationEvent event) {
        DeviceNotification temp = notification;

        // When the device is active at the current time, an out-of-coverage event is recorded and,
        // unless z is set, the notification stays CREATED.
        if(temp.getDevice().isActive(new Date())) {
            createOutOfCoverageEvent(notification,event);
            if(!z) return;
        }

        createInCoverageEvent(notification,event);
        notification.setState(CREATED_INACTIVE);
    }

    public void processDelivered(DeviceNotification notification,NotificationEvent event) {
        // Stored notification events for this id are removed before the state becomes DELIVERED
        // and the children are processed.
        event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
        notification.setState(DELIVERED);
        processChildren(notification,event);
    }
}

/*
 * Handles events for a created notification that is both suspended and on a device found not
 * active. Activation moves it to CREATED_SUSPEND and resume moves it to CREATED_INACTIVE. A
 * publish is recorded as a flag and acted on later.
 */
package com.mitebex.apex.model.notifications.device;

import com.mitebex.apex.model.notifications.NotificationEvent;

import java.util.Date;

class DeviceNotificationState$CREATED_INACTIVE_SUSPEND extends DeviceNotificationState{
    
    public void processCheckCoverage(DeviceNotification notification,NotificationEvent event) {
        DeviceNotification temp = notification;
        if(temp.getDevice().isActive(new Date())) {
            createOutOfCoverageEvent(notification,event);
            // Only the inactive mark is dropped here; the suspension remains until a resume.
            notification.setState(CREATED_SUSPEND);
            if(!z) return;
        }

        createInCoverageEvent(notification,event);
    }

    public void processResume(DeviceNotification notification,NotificationEvent event) {
        notification.setState(CREATED_INACTIVE);
    }

    public void processDelivered(DeviceNotification notification,NotificationEvent event) {
        event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
        notification.setState(DELIVERED);
        processChildren(notification,event);
    }

    public void processPublish(DeviceNotification notification,NotificationEvent event) {
        // The flag is carried through resume or activation, and is acted on by the CREATED_SUSPEND
        // resume handler or the CREATED_INACTIVE coverage check.
        notification.setPublishOnActivate(true);
    }
}

/*
 * Handles events for a created notification whose device was found not active. A publish arriving
 * here only sets the publish-on-activate flag. A later coverage check that finds the device active
 * acts on that flag: it generates the children and moves to PROCESSING if the flag is set, or
 * returns to CREATED if it is not.
 */
package com.mitebex.apex.model.notifications.device;

import com.mitebex.apex.model.notifications.NotificationEvent;

import java.util.Date;

class DeviceNotificationState$CREATED_INACTIVE extends DeviceNotificationState {

    public void processCheckCoverage(DeviceNotification notification,NotificationEvent event) {
        DeviceNotification temp = notification;
        if(temp.getDevice().isActive(new Date())) {
            createOutOfCoverageEvent(notification,event);
            // The flag is cleared once the children exist, so a later activation does not generate
            // them a second time.
            if(notification.isPublishOnActivate()) {
                generateChildren(notification,event);
                notification.setPublishOnActivate(false);
                notification.setState(PROCESSING);
                if(!z) return;
            }

            // With no pending publish, the notification goes back to CREATED to wait for a
            // publish.
            notification.setState(CREATED);
            if(!z) return;
        }

        // The device is still not active, so only an in-coverage event is recorded and the state
        // stays CREATED_INACTIVE.
        createInCoverageEvent(notification,event);
    }

    public void processSuspend(DeviceNotification notification,NotificationEvent event) {
        notification.setState(CREATED_SUSPEND);
    }

    public void processDelivered(DeviceNotification notification,NotificationEvent event) {
        event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
        notification.setState(DELIVERED);
        processChildren(notification,event);
    }

    public void processPublish(DeviceNotification notification,NotificationEvent event) {
        // The publish is deferred, and the flag is read on the next activation in
        // processCheckCoverage.
        notification.setPublishOnActivate(true);
    }
}

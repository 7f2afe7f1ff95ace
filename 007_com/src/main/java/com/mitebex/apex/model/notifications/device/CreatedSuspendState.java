package com.mitebex.apex.model.notifications.device;

import com.mitebex.apex.model.notifications.NotificationEvent;

import java.util.Date;

class CreatedSuspendState extends DeviceNotificationState {
    /**
     * If the device is active, schedules the out of coverage check, else schedules the next in
     * coverage check and changes the notification state to CREATED_INACTIVE_SUSPEND
     */
    public void processCheckCoverage(final DeviceNotification notification, final NotificationEvent notificationEvent) {
        if (notification.getDevice().isActive(new Date())) {
            this.createOutOfCoverageEvent(notification, notificationEvent);
            if (!z)
                return;
        }

        this.createInCoverageEvent(notification, notificationEvent);
        notification.setState(CREATED_INACTIVE_SUSPEND);
    }

    /**
     * Publishes the notification if a publish is pending and changes the state to PROCESSING,
     * otherwise changes the state to CREATED.
     */
    public void processResume(final DeviceNotification notification, final NotificationEvent notificationEvent) {
        if (notification.isPublishOnActivate()) {
            this.generateChildren(notification, notificationEvent);
            notification.setPublishOnActivate(false);
            notification.setState(PROCESSING);
            if (!z)
                return;
        }

        notification.setState(CREATED);
    }

    /**
     * Indicates that we need to publish the notification when resumed.
     */
    public void processPublish(final DeviceNotification notification, final NotificationEvent e) {
        notification.setPublishOnActivate(true);
    }

    /**
     * Changes the state of this notification to DELIVERED and processes all of its children.
     */
    public void processDelivered(final DeviceNotification notification, final NotificationEvent notificationEvent) {
        notificationEvent.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());

        notification.setState(DeviceNotificationState.DELIVERED);
        this.processChildren(notification, notificationEvent);
    }
}

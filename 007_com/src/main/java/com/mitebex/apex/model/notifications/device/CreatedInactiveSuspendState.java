package com.mitebex.apex.model.notifications.device;

import com.mitebex.apex.model.notifications.NotificationEvent;

import java.util.Date;

class CreatedInactiveSuspendState extends DeviceNotificationState {

    /**
     * Indicates that we need to publish the notification when resumed.
     */
    public void processPublish(final DeviceNotification notification, final NotificationEvent e) {
        notification.setPublishOnActivate(true);
    }

    /**
     * If the device is active again, schedules the out of coverage check and changes the
     * notification state to CREATED_SUSPEND, else schedules the next in coverage check.
     */
    public void processCheckCoverage(final DeviceNotification notification, final NotificationEvent notificationEvent) {
        if (notification.getDevice().isActive(new Date())) {
            this.createOutOfCoverageEvent(notification, notificationEvent);
            notification.setState(CREATED_SUSPEND);
            if (!z)
                return;
        }

        this.createInCoverageEvent(notification, notificationEvent);
    }

    /**
     * Changes the state of this notification to CREATED_INACTIVE
     */
    public void processResume(final DeviceNotification notification, final NotificationEvent notificationEvent) {
        notification.setState(CREATED_INACTIVE);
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

package com.mitebex.apex.model.notifications.device;

import com.mitebex.apex.model.notifications.NotificationEvent;

import java.util.Date;

class CreatedInactiveState extends DeviceNotificationState {

    /**
     * Indicates that the notification should be published upon becoming active
     */
    public void processPublish(final DeviceNotification notification, final NotificationEvent notificationEvent) {
        notification.setPublishOnActivate(true);
    }

    /**
     * Changes the state of the notification to CREATED_INACTIVE_SUSPEND
     */
    public void processSuspend(final DeviceNotification notification, final NotificationEvent queued) {
        notification.setState(CREATED_INACTIVE_SUSPEND);
    }

    /**
     * Creates initial out of coverage event if the device is active, publishing a pending
     * notification, else keeps the in coverage event going.
     */
    public void processCheckCoverage(final DeviceNotification notification, final NotificationEvent notificationEvent) {
        final boolean stateFlag = z;

        if (notification.getDevice().isActive(new Date())) {
            this.createOutOfCoverageEvent(notification, notificationEvent);

            if (notification.isPublishOnActivate()) {
                this.generateChildren(notification, notificationEvent);
                notification.setPublishOnActivate(false);
                notification.setState(PROCESSING);
                if (!stateFlag)
                    return;
            }
            notification.setState(CREATED);
            if (!stateFlag)
                return;
        }

        this.createInCoverageEvent(notification, notificationEvent);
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

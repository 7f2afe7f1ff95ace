package com.mitebex.apex.model.notifications.device;

import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationVariable;

import java.util.Date;

class InactiveSuspendState extends DeviceNotificationState {
    /**
     * Sets the state back to INACTIVE.
     */
    @Override
    public void processResume(DeviceNotification notification,
            NotificationEvent event) {
        notification.setState(INACTIVE);
    }

    /**
     * Schedules a new coverage event if the device is still inactive, otherwise schedules the out
     * of coverage check and sets the state to SUSPENDED.
     */
    @Override
    public void processCheckCoverage(DeviceNotification notification,
            NotificationEvent event) {
        if (notification.getDevice().isActive(new Date())) {
            this.createOutOfCoverageEvent(notification, event);
            notification.setState(SUSPENDED);
            if (!z)
                return;
        }

        this.createInCoverageEvent(notification, event);
    }

    /**
     * Changes the state of the notification to DELIVERED and processes all of its children.
     */
    @Override
    public void processDelivered(DeviceNotification notification,
            NotificationEvent notificationEvent) {
        notificationEvent.getContext().getNotificationService()
                .deleteAllNotificationEvents(notification.getId());

        notification.setState(DeviceNotificationState.DELIVERED);
        this.processChildren(notification, notificationEvent);
    }

    @Override
    public void processReceivedResponse(DeviceNotification notification,
            NotificationEvent event) {
        processReceivedResponseAndAudit(notification, event);

        final String deviceClassification = notification.getDevice().getType()
                .toString();
        event.setStringValue(
                NotificationVariable.DEVICECLASSIFICATION.toString(),
                deviceClassification);
        notification.setDeliveryStatus(DeliveryStatus.RESPONDED);
        this.sendEvent(notification, event, notification.getParent());
    }
}

package com.mitebex.apex.model.notifications.device;

import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationVariable;

import java.util.Date;

class SuspendedState extends DeviceNotificationState {

    /**
     * If the device is active, schedules the out of coverage check, else schedules the next in
     * coverage check and sets the state to INACTIVE_SUSPEND
     */
    public void processCheckCoverage(final DeviceNotification notification, final NotificationEvent notificationEvent) {
        if (notification.getDevice().isActive(new Date())) {
            this.createOutOfCoverageEvent(notification, notificationEvent);
            if (!z)
                return;
        }

        this.createInCoverageEvent(notification, notificationEvent);
        notification.setState(INACTIVE_SUSPEND);
    }

    /**
     * Sets the state to PROCESSING and forwards the event to the children.
     */
    public void processResume(final DeviceNotification notification, final NotificationEvent notificationEvent) {
        notification.setState(PROCESSING);
        this.processChildren(notification, notificationEvent);
    }

    /**
     * Changes the state of the notification to DELIVERED and processes all of its children.
     */
    public void processDelivered(final DeviceNotification notification, final NotificationEvent notificationEvent) {
        notificationEvent.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());

        notification.setState(DeviceNotificationState.DELIVERED);
        this.processChildren(notification, notificationEvent);
    }

    public void processReceivedResponse(final DeviceNotification notification, final NotificationEvent event) {
        processReceivedResponseAndAudit(notification, event);

        final String deviceClassification = notification.getDevice().getType().toString();
        event.setStringValue(NotificationVariable.DEVICECLASSIFICATION.toString(), deviceClassification);
        notification.setDeliveryStatus(DeliveryStatus.RESPONDED);
        this.sendEvent(notification, event, notification.getParent());
    }
}

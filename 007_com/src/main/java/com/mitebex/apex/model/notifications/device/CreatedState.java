package com.mitebex.apex.model.notifications.device;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.model.notifications.NotificationEvent;

import java.util.Date;

class CreatedState extends DeviceNotificationState {
    /**
     * Creates an audit event that the device notification was created, publishes this device
     * notification and changes the state of the device notification to PROCESSING.
     */
    public void processPublish(final DeviceNotification notification, final NotificationEvent notificationEvent) {


        final NotificationAuditEvent createdAuditEvent = NotificationAuditEvent.createEvent(notification.getEventId(), notification.getId(), TelviRoAuditEventType
                .DEVICE_NOTIFICATION_CREATED);

        this.getAuditService().saveOrUpdateAuditEvent(createdAuditEvent);
        this.generateChildren(notification, notificationEvent);

        notification.setState(PROCESSING);
    }

    public void processSuspend(final DeviceNotification notification, final NotificationEvent queued) {
        notification.setState(CREATED_SUSPEND);
    }

    /**
     * Creates initial out of coverage event if the device is active, otherwise creates an initial
     * in coverage event and changes the state to CREATED_INACTIVE.
     */
    public void processCheckCoverage(final DeviceNotification notification, final NotificationEvent inActiveNotificationEvent) {

        if (notification.getDevice().isActive(new Date())) {
            this.createOutOfCoverageEvent(notification, inActiveNotificationEvent);
            if (!z)
                return;
        }

        this.createInCoverageEvent(notification, inActiveNotificationEvent);
        notification.setState(CREATED_INACTIVE);
    }

    /**
     * Changes the state of the notification to DELIVERED and processes all of its children.
     */
    public void processDelivered(final DeviceNotification notification, final NotificationEvent notificationEvent) {
        notificationEvent.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());

        notification.setState(DeviceNotificationState.DELIVERED);
        this.processChildren(notification, notificationEvent);
    }
}

package com.mitebex.apex.model.notifications.device;

import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.NotificationVariable;

import java.util.Date;

class InactiveState extends DeviceNotificationState {
    /**
     * If the device is active again, pushes a RESUME notification event to the notification's
     * children and sets the state to PROCESSING, else schedules the next in coverage check.
     */
    public void processCheckCoverage(final DeviceNotification notification, final NotificationEvent event) {
        if (notification.getDevice().isActive(new Date())) {
            this.createOutOfCoverageEvent(notification, event);
            final NotificationEvent resumeEvent = event.getContext().getNotificationFactory().createNotificationEvent(notification,
                    notification, event.getContext(), NotificationEventStatus.RESUME, new Date());
            this.processChildren(notification, resumeEvent);
            notification.setState(PROCESSING);
            if (!z)
                return;
        }

        this.createInCoverageEvent(notification, event);
    }

    /**
     * Sets the state to INACTIVE_SUSPEND
     */
    public void processSuspend(final DeviceNotification notification, final NotificationEvent e) {
        notification.setState(INACTIVE_SUSPEND);
    }

    /**
     * Changes the state of the notification to DELIVERED and processes all of its children.
     */
    public void processDelivered(final DeviceNotification notification, final NotificationEvent notificationEvent) {
        notificationEvent.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());

        notification.setState(DeviceNotificationState.DELIVERED);
        this.processChildren(notification, notificationEvent);
    }

    /**
     * Records the response, marks the notification as RESPONDED and forwards the event to the
     * parent notification.
     */
    public void processReceivedResponse(final DeviceNotification notification, final NotificationEvent event) {
        processReceivedResponseAndAudit(notification, event);

        final String deviceClassification = notification.getDevice().getType().toString();
        event.setStringValue(NotificationVariable.DEVICECLASSIFICATION.toString(), deviceClassification);
        notification.setDeliveryStatus(DeliveryStatus.RESPONDED);
        this.sendEvent(notification, event, notification.getParent());
    }
}

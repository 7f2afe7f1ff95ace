/*
 * Handles a device notification whose children have been published and are being delivered.
 * Coverage checks leave it running while the device is active; otherwise they move it to INACTIVE
 * and send SUSPEND to the children. A delivery failure publishes the fallbacks returned by
 * notification.publish, or, when there are none, marks the notification FAILED and DELINKED.
 * Provider delivery reports from the children lead to SUCCESSFUL_DELIVERY for the parent once all
 * are delivered. Device read, delivered and attempt-failure reports are passed on to the source
 * notification.
 */
package com.mitebex.apex.model.notifications.device;

import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventImpl;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.NotificationVariable;
import com.mitebex.apex.model.notifications.live.LiveNotification;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;

class ProcessingState extends DeviceNotificationState {

    /**
     * If the device is active, schedules the out of coverage check, else schedules the next in
     * coverage check, changes the state to INACTIVE and sends a SUSPEND event to the children.
     */
    @Override
    public void processCheckCoverage(final DeviceNotification notification,
            final NotificationEvent event) {

        final Date now = new Date();

        // With z false, an active device only gets its out-of-coverage check scheduled and the
        // method returns; the state stays PROCESSING.
        if (notification.getDevice().isActive(now)) {
            this.createOutOfCoverageEvent(notification, event);
            if (!z)
                return;
        }

        this.createInCoverageEvent(notification, event);

        // An inactive device moves to INACTIVE, where InactiveState sends RESUME to the children
        // once a later check finds the device active again.
        notification.setState(INACTIVE);

        final NotificationEvent suspendEvent = event.getContext()
                .getNotificationFactory()
                .createNotificationEvent(notification, notification,
                        event.getContext(), NotificationEventStatus.SUSPEND,
                        new Date());
        // Copies the in-coverage date from the check event, which createOutOfCoverageEvent filled
        // with the next active timeframe, so the children receive that date too.
        suspendEvent.setInCoverageDate(event.getInCoverageDate());

        this.processChildren(notification, suspendEvent);

    }

    /**
     * Changes the state of the notification to SUSPENDED and, unless out of coverage
     * notifications are allowed, forwards the event to its children.
     */
    @Override
    public void processSuspend(final DeviceNotification notification,
            final NotificationEvent notificationEvent) {
        notification.setState(SUSPENDED);

        // When the source notification allows out-of-coverage notifications, only this
        // notification is suspended and the children are not told.
        if (!notification.getSourceNotification()
                .isAllowOutOfCoverageNotifications()) {
            this.processChildren(notification, notificationEvent);
        }
    }

    /**
     * Changes the state of the notification to DELIVERED and processes all of its children.
     */
    @Override
    public void processDelivered(final DeviceNotification notification,
            final NotificationEvent notificationEvent) {
        notificationEvent.getContext().getNotificationService()
                .deleteAllNotificationEvents(notification.getId());

        notification.setState(DELIVERED);

        this.processChildren(notification, notificationEvent);
    }

    @Override
    public void processReceivedResponse(final DeviceNotification notification,
            final NotificationEvent event) {
        processReceivedResponseAndAudit(notification, event);

        // Unlike the other states, an existing DEVICECLASSIFICATION on the event is kept and is
        // filled in only when missing.
        if (!event.variableExists(
                NotificationVariable.DEVICECLASSIFICATION.toString())) {
            final String deviceClassification = notification.getDevice().getType()
                    .toString();
            event.setStringValue(
                    NotificationVariable.DEVICECLASSIFICATION.toString(),
                    deviceClassification);
        }

        notification.setDeliveryStatus(DeliveryStatus.RESPONDED);
        this.sendEvent(notification, event, notification.getParent());
    }

    @Override
    public void processDeliveryFailure(final DeviceNotification notification,
            final NotificationEvent notificationEvent) {
        final boolean stateFlag = z;
        // The set returned by publish decides the path: an empty set means final failure, and
        // anything else is published as fallbacks.
        final Set fallbacks = notification
                .publish(notificationEvent);
        if (fallbacks.isEmpty()) {

            // With nothing to fall back to, the event becomes DELIVERY_FAILURE, the notification
            // becomes FAILED and DELINKED, and both the parent and the source notification are
            // told; with z false the method ends here.
            notificationEvent.setStatus(
                    NotificationEventStatus.DELIVERY_FAILURE);
            notification.setDeliveryStatus(DeliveryStatus.FAILED);
            notification.setState(DELINKED);
            this.sendEvent(notification, notificationEvent,
                    notification.getParent());
            this.sendEvent(notification, notificationEvent,
                    notification.getSourceNotification());
            if (!stateFlag)
                return;
        }

        // With fallbacks present, only the source notification hears of this failure, with the
        // event's original status, and the state stays PROCESSING.
        this.sendEvent(notification, notificationEvent,
                notification.getSourceNotification());

        final Iterator fallbackIterator = fallbacks.iterator();
        boolean checkNext = !stateFlag;
        while (true) {
            if (checkNext) {
                if (!fallbackIterator.hasNext())
                    break;
                checkNext = false;
            } else {
                final LiveNotification liveFallback = (LiveNotification) fallbackIterator
                        .next();
                // Each fallback gets a new PUBLISH event; unlike generateChildren, no target date
                // is set on it.
                NotificationEvent publishEvent = new NotificationEventImpl();
                publishEvent
                        .setOriginNotificationID(notification.getId());
                publishEvent
                        .setTargetNotification(liveFallback);
                publishEvent
                        .setStatus(NotificationEventStatus.PUBLISH);
                publishEvent.setContext(
                        notificationEvent.getContext());
                publishEvent.setCompanyName(
                        notificationEvent.getCompanyName());
                liveFallback.process(publishEvent);
                checkNext = true;
            }
        }
    }

    @Override
    public void processProviderDelivered(final DeviceNotification notification,
            final NotificationEvent notificationEvent) {
        final boolean stateFlag = z;
        boolean allDelivered = true;
        final Iterator childIterator = notification
                .getChildrenIterator();
        boolean checkNext = !stateFlag;

        while (true) {
            if (checkNext) {
                // The walk stops at the first child that is not delivered, and a notification with
                // no children counts as all delivered. For example, children that are delivered,
                // not delivered, delivered stop after the second child with allDelivered false.
                if (!(childIterator.hasNext() && allDelivered))
                    break;
                checkNext = false;
            } else {
                allDelivered = ((LiveNotification) childIterator.next()).isDelivered();
                checkNext = true;
            }
        }

        if (allDelivered) {
            notification.setDelivered(true);
            notification.setDeliveryStatus(DeliveryStatus.DELIVERED);
            notificationEvent.setStatus(
                    NotificationEventStatus.SUCCESSFUL_DELIVERY);
            this.sendEvent(notification, notificationEvent,
                    notification.getParent());
        }
    }

    /**
     * Read reports go to the source notification with their status unchanged, and the state and
     * delivery status stay as they are.
     */
    public void processDeviceRead(final DeviceNotification notification,
            final NotificationEvent notificationEvent) {
        this.sendEvent(notification, notificationEvent,
                notification.getSourceNotification());
    }

    public void processDeviceDelivered(final DeviceNotification notification,
            final NotificationEvent notificationEvent) {
        // A voice device is marked DELIVERED here unless it has already RESPONDED, so a late
        // delivery report does not replace a response; other device types keep their status.
        if (notification.getDevice().getType().equals(DeviceType.VOICE)
                && !notification.getDeliveryStatus()
                        .equals(DeliveryStatus.RESPONDED)) {
            notification.setDeliveryStatus(DeliveryStatus.DELIVERED);
        }
        this.sendEvent(notification, notificationEvent,
                notification.getSourceNotification());
    }

    public void processDeviceAttemptFailure(final DeviceNotification notification,
            final NotificationEvent notificationEvent) {
        this.sendEvent(notification, notificationEvent,
                notification.getSourceNotification());
    }
}

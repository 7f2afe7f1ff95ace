package com.mitebex.apex.model.notifications.person;

import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventStatus;

import java.util.Iterator;

class PersonNotificationState$PROCESSING extends PersonNotificationState
{
    private PersonNotificationState$PROCESSING() {
    }
    
    @Override
    public void processSuspend(final PersonNotification notification, final NotificationEvent event) {
        notification.setState(PersonNotificationState.SUSPENDED);
        this.processChildren(notification, event);
    }
    
    /**
     * Escalates the members at once. SUSPENDED holds escalation until resume instead.
     */
    @Override
    public void processEscalate(final PersonNotification notification, final NotificationEvent event) {
        notification.escalateMemberNotifications(event);
    }
    
    @Override
    public void processReceivedResponse(final PersonNotification notification, final NotificationEvent event) {
        this.processReceivedResponseAndAudit(notification, event);
    }
    
    /**
     * The failure reaches the parent only when no child device notification is delivered; one
     * delivered child is enough to stop it. With no children at all, the failure is always passed
     * on.
     */
    @Override
    public void processDeliveryFailure(final PersonNotification notification, final NotificationEvent event) {
        boolean anyDelivered = false;
        final Iterator itNotifications = notification.getChildrenIterator();
        while (itNotifications.hasNext()) {
            if (event.getContext().getNotificationService()
                    .castToDeviceNotification((Notification) itNotifications.next()).isDelivered()) {
                anyDelivered = true;
                break;
            }
        }
        // the parent only hears about the failure once no child was delivered
        if (!anyDelivered) {
            notification.setDelivered(false);
            notification.setAttempted(true);
            notification.setDeliveryStatus(DeliveryStatus.FAILED);
            // The incoming event's status is overwritten too before it is forwarded.
            event.setStatus(NotificationEventStatus.DELIVERY_FAILURE);
            this.sendEvent(notification, event, notification.getParent(), event.getStatus(), 0L);
        }
    }
    
    /**
     * Every success goes to the parent, without checking the other children.
     */
    @Override
    public void processSuccessfulDelivery(final PersonNotification notification, final NotificationEvent event) {
        notification.setDelivered(true);
        notification.setAttempted(true);
        notification.setDeliveryStatus(DeliveryStatus.DELIVERED);
        event.setStatus(NotificationEventStatus.SUCCESSFUL_DELIVERY);
        this.sendEvent(notification, event, notification.getParent(), event.getStatus(), 0L);
    }
    
    /**
     * Clears queued events before moving to DELIVERED, so nothing left in the queue runs against
     * the delivered notification.
     */
    @Override
    public void processDelivered(final PersonNotification notification, final NotificationEvent event) {
        event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
        notification.setState(PersonNotificationState.DELIVERED);
        this.processChildren(notification, event);
    }
    
    PersonNotificationState$PROCESSING(PersonNotificationState$PROCESSING processing) {
    }
}

package com.mitebex.apex.model.notifications.person;

import com.mitebex.apex.model.notifications.NotificationEvent;

class PersonNotificationState$SUSPENDED extends PersonNotificationState
{
    private PersonNotificationState$SUSPENDED() {
    }
    
    /**
     * The state becomes PROCESSING before the children resume and before any escalation held while
     * suspended runs. The flag is cleared after that escalation.
     */
    @Override
    public void processResume(final PersonNotification notification, final NotificationEvent event) {
        notification.setState(PersonNotificationState.PROCESSING);
        this.processChildren(notification, event);
        if (notification.isEscalateOnActivate()) {
            notification.escalateMemberNotifications(event);
            notification.setEscalateOnActivate(false);
        }
    }
    
    /**
     * Escalation is held until resume rather than run now.
     */
    @Override
    public void processEscalate(final PersonNotification notification, final NotificationEvent event) {
        notification.setEscalateOnActivate(true);
    }
    
    @Override
    public void processReceivedResponse(final PersonNotification notification, final NotificationEvent event) {
        this.processReceivedResponseAndAudit(notification, event);
    }
    
    /**
     * Delivery is accepted while suspended and ends the suspension by moving straight to
     * DELIVERED.
     */
    @Override
    public void processDelivered(final PersonNotification notification, final NotificationEvent event) {
        event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
        notification.setState(PersonNotificationState.DELIVERED);
        this.processChildren(notification, event);
    }
    
    PersonNotificationState$SUSPENDED(PersonNotificationState$SUSPENDED suspended) {
    }
}

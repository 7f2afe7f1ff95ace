package com.mitebex.apex.model.notifications.person;

import com.mitebex.apex.model.notifications.NotificationEvent;

class PersonNotificationState$DELIVERED extends PersonNotificationState
{
    private PersonNotificationState$DELIVERED() {
    }
    
    /**
     * A repeated delivered event is only logged, so the children are not processed twice.
     */
    @Override
    public void processDelivered(final PersonNotification notification, final NotificationEvent event) {
        logDebug(LogMessages.ALREADY_DELIVERED, new Object[0]);
    }
    
    /**
     * Responses are still accepted after delivery.
     */
    @Override
    public void processReceivedResponse(final PersonNotification notification, final NotificationEvent event) {
        this.processReceivedResponseAndAudit(notification, event);
    }
    
    PersonNotificationState$DELIVERED(PersonNotificationState$DELIVERED delivered) {
    }
}

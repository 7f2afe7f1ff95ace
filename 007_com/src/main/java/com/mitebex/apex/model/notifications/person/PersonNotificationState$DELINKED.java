package com.mitebex.apex.model.notifications.person;

import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.NotificationEvent;

class PersonNotificationState$DELINKED extends PersonNotificationState
{
    private PersonNotificationState$DELINKED() {
    }
    
    /**
     * After delinking, a delivery only records the outcome. The state stays DELINKED and nothing
     * is sent to the parent.
     */
    @Override
    public void processSuccessfulDelivery(final PersonNotification notification, final NotificationEvent event) {
        notification.setDelivered(true);
        notification.setAttempted(true);
        notification.setDeliveryStatus(DeliveryStatus.DELIVERED);
    }
    
    PersonNotificationState$DELINKED(PersonNotificationState$DELINKED delinked) {
    }
}

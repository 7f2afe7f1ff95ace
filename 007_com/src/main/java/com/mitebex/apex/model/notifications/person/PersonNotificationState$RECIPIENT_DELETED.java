package com.mitebex.apex.model.notifications.person;

/**
 * Overrides nothing, so every event except requeue and delink is only logged as unhandled.
 */
class PersonNotificationState$RECIPIENT_DELETED extends PersonNotificationState
{
    private PersonNotificationState$RECIPIENT_DELETED() {
    }
    
    PersonNotificationState$RECIPIENT_DELETED(PersonNotificationState$RECIPIENT_DELETED deleted) {
    }
}

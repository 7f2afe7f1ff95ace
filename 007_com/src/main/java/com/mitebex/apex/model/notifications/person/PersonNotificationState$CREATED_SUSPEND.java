package com.mitebex.apex.model.notifications.person;

import com.mitebex.apex.component.communication.messages.ProcessNotificationEventMessage;
import com.mitebex.apex.model.notifications.NotificationEvent;

class PersonNotificationState$CREATED_SUSPEND extends PersonNotificationState
{
    private PersonNotificationState$CREATED_SUSPEND() {
    }
    
    /**
     * A publish deferred while suspended is replayed here: children are generated and posted, and
     * the flag is cleared. With no deferred publish, the notification goes back to CREATED.
     */
    @Override
    public void processResume(final PersonNotification notification, final NotificationEvent event)
    {
        if (notification.isPublishOnActivate()) {
            final ProcessNotificationEventMessage toPost = this.generateChildren(notification, event);
            notification.setState(PersonNotificationState.PROCESSING);
            notification.setPublishOnActivate(false);
            PersonNotificationState.postGeneratedChildren(toPost, event);
        }
        else {
            notification.setState(PersonNotificationState.CREATED);
        }
    }
    
    /**
     * Publishing is deferred until resume.
     */
    @Override
    public void processPublish(final PersonNotification notification, final NotificationEvent event) {
        notification.setPublishOnActivate(true);
    }
    
    @Override
    public void processReceivedResponse(final PersonNotification notification, final NotificationEvent event) {
        this.processReceivedResponseAndAudit(notification, event);
    }
    
    /**
     * Unlike CREATED, this sets neither the delivery status nor the device content.
     */
    @Override
    public void processDelivered(final PersonNotification notification, final NotificationEvent event) {
        event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
        notification.setState(PersonNotificationState.DELIVERED);
        this.processChildren(notification, event);
    }
    
    PersonNotificationState$CREATED_SUSPEND(PersonNotificationState$CREATED_SUSPEND suspend) {
    }
}

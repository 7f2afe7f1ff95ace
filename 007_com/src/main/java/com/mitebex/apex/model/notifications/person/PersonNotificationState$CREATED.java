package com.mitebex.apex.model.notifications.person;

import com.mitebex.apex.component.communication.messages.ProcessNotificationEventMessage;
import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.NotificationEvent;

class PersonNotificationState$CREATED extends PersonNotificationState
{
    private PersonNotificationState$CREATED() {
    }
    
    @Override
    public void processPublish(final PersonNotification notification, final NotificationEvent event)
    {
        // Children are generated while still CREATED, and the message is posted only after the
        // state is PROCESSING.
        final ProcessNotificationEventMessage toPost = this.generateChildren(notification, event);
        notification.setState(PersonNotificationState.PROCESSING);
        PersonNotificationState.postGeneratedChildren(toPost, event);
    }
    
    @Override
    public void processSuspend(final PersonNotification notification, final NotificationEvent event) {
        notification.setState(PersonNotificationState.CREATED_SUSPEND);
    }
    
    /**
     * Clears queued events for this notification before marking it delivered. Device content is
     * filled in before the children are processed.
     */
    @Override
    public void processDelivered(final PersonNotification notification, final NotificationEvent event) {
        event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
        notification.setState(PersonNotificationState.DELIVERED);
        notification.setDeliveryStatus(DeliveryStatus.DELIVERED);
        notification.populateDeviceContent(event.getContext());
        this.processChildren(notification, event);
    }
    
    PersonNotificationState$CREATED(PersonNotificationState$CREATED created) {
    }
}

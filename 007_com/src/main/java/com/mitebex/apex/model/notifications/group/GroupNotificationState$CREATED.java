/*
 * Handles events for a group notification that exists but has not been published. Publish moves it
 * to PROCESSING and then generates its children, suspend parks it in CREATED_SUSPEND, and
 * delivered clears the events stored under the group id before marking it DELIVERED.
 */
package com.mitebex.apex.model.notifications.group;

import com.mitebex.apex.model.notifications.NotificationEvent;

// **********************************************
// CREATED
// **********************************************
class GroupNotificationState$CREATED extends GroupNotificationState {
    @Override
    public void processPublish(GroupNotification gn, NotificationEvent ev) {
        gn.setState(PROCESSING);
        generateChildren(gn, ev);
    }

    @Override
    public void processSuspend(GroupNotification gn, NotificationEvent ev) {
        gn.setState(CREATED_SUSPEND);
    }

    @Override
    public void processDelivered(GroupNotification gn, NotificationEvent ev) {
        ev.getContext().getNotificationService().deleteAllNotificationEvents(gn.getId());
        gn.setState(DELIVERED);
    }

    private GroupNotificationState$CREATED() {
    }

    /**
     * The argument is ignored; this only delegates to the private constructor.
     */
    GroupNotificationState$CREATED(GroupNotificationState$1 x0) {
        this();
    }
}

/*
 * Handles a group notification that was suspended before it was published. A publish arriving now
 * is only remembered in the publishOnActivate flag, and the deferred work runs when resume
 * arrives. Responses are still forwarded to the parent, and delivery ends the group.
 */
package com.mitebex.apex.model.notifications.group;

import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.NotificationEvent;

// **********************************************
// CREATED_SUSPEND
// **********************************************
class GroupNotificationState$CREATED_SUSPEND extends GroupNotificationState {
    @Override
    public void processPublish(GroupNotification gn, NotificationEvent ev) {
        gn.setPublishOnActivate(true);
    }

    @Override
    public void processResume(GroupNotification gn, NotificationEvent ev) {
        // Example: publish then resume sets PROCESSING, generates children and clears the flag, so
        // a second resume would find it false.
        if (gn.isPublishOnActivate()) {
            gn.setState(PROCESSING);
            generateChildren(gn, ev);
            gn.setPublishOnActivate(false);
            // When z is false the group stays PROCESSING; when true, control falls through and the
            // state is overwritten with CREATED.
            if (!GroupNotificationState.z) {
                return;
            }
        }
        gn.setState(CREATED);
    }

    @Override
    public void processReceivedResponse(GroupNotification gn, NotificationEvent ev) {
        gn.setDeliveryStatus(DeliveryStatus.RESPONDED);
        sendEvent(gn, ev, gn.getParent(), ev.getStatus(), 0L);
    }

    @Override
    public void processDelivered(GroupNotification gn, NotificationEvent ev) {
        ev.getContext().getNotificationService().deleteAllNotificationEvents(gn.getId());
        gn.setState(DELIVERED);
        // Unlike CREATED, delivery from here also calls processChildren.
        processChildren(gn, ev);
    }

    private GroupNotificationState$CREATED_SUSPEND() {
    }

    GroupNotificationState$CREATED_SUSPEND(GroupNotificationState$1 x0) {
        this();
    }
}

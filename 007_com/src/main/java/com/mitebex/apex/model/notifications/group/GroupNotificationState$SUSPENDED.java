/*
 * Handles a published group notification that is paused. Resume returns it to PROCESSING and calls
 * processChildren, a response is marked RESPONDED, audited and sent to the parent, and delivered
 * clears the stored events, sets DELIVERED and calls processChildren.
 */
package com.mitebex.apex.model.notifications.group;

import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.NotificationEvent;

// **********************************************
// SUSPENDED
// **********************************************
class GroupNotificationState$SUSPENDED extends GroupNotificationState {
    @Override
    public void processResume(GroupNotification gn, NotificationEvent ev) {
        gn.setState(PROCESSING);
        // Unlike CREATED_SUSPEND, no children are generated here; they were built when the group
        // was published.
        processChildren(gn, ev);
    }

    @Override
    public void processReceivedResponse(GroupNotification gn, NotificationEvent ev) {
        gn.setDeliveryStatus(DeliveryStatus.RESPONDED);
        processReceivedResponseAndAudit(gn, ev);
        sendEvent(gn, ev, gn.getParent(), ev.getStatus(), 0L);
    }

    @Override
    public void processDelivered(GroupNotification gn, NotificationEvent ev) {
        ev.getContext().getNotificationService().deleteAllNotificationEvents(gn.getId());
        gn.setState(DELIVERED);
        processChildren(gn, ev);
    }

    private GroupNotificationState$SUSPENDED() {
    }

    GroupNotificationState$SUSPENDED(GroupNotificationState$1 x0) {
        this();
    }
}

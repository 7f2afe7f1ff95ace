/*
 * Active state of a published group notification. Delivery failure and success both pass through
 * checkAndSetAttempted and then send the event status to the parent. A response is marked, audited
 * and forwarded the same way. Delivered clears the stored events, switches to DELIVERED and calls
 * processChildren, and suspend switches to SUSPENDED and calls processChildren.
 */
package com.mitebex.apex.model.notifications.group;

import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.NotificationEvent;

// **********************************************
// PROCESSING
// **********************************************
class GroupNotificationState$PROCESSING extends GroupNotificationState {
    @Override
    public void processDeliveryFailure(GroupNotification gn, NotificationEvent ev) {
        // Failure and success share this same pair of steps; only the status carried by the event
        // differs.
        checkAndSetAttempted(gn, ev);
        sendEvent(gn, ev, gn.getParent(), ev.getStatus(), 0L);
    }

    @Override
    public void processReceivedResponse(GroupNotification gn, NotificationEvent ev) {
        gn.setDeliveryStatus(DeliveryStatus.RESPONDED);
        processReceivedResponseAndAudit(gn, ev);
        sendEvent(gn, ev, gn.getParent(), ev.getStatus(), 0L);
    }

    @Override
    public void processSuccessfulDelivery(GroupNotification gn, NotificationEvent ev) {
        checkAndSetAttempted(gn, ev);
        sendEvent(gn, ev, gn.getParent(), ev.getStatus(), 0L);
    }

    @Override
    public void processDelivered(GroupNotification gn, NotificationEvent ev) {
        ev.getContext().getNotificationService().deleteAllNotificationEvents(gn.getId());
        gn.setState(DELIVERED);
        processChildren(gn, ev);
    }

    @Override
    public void processSuspend(GroupNotification gn, NotificationEvent ev) {
        // The state is set before processChildren runs, so the children are processed while the
        // group already reads SUSPENDED.
        gn.setState(SUSPENDED);
        processChildren(gn, ev);
    }

    private GroupNotificationState$PROCESSING() {
    }

    GroupNotificationState$PROCESSING(GroupNotificationState$1 x0) {
        this();
    }
}

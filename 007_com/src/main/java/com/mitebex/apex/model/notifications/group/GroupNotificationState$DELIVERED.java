/*
 * Final state of a delivered group notification. A second delivered event is only logged and
 * changes nothing. A late response is still recorded as RESPONDED, audited and forwarded to the
 * parent with the event's status.
 */
package com.mitebex.apex.model.notifications.group;

import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.NotificationEvent;

// **********************************************
// DELIVERED
// **********************************************
class GroupNotificationState$DELIVERED extends GroupNotificationState {
    @Override
    public void processDelivered(GroupNotification gn, NotificationEvent ev) {
        logDebug(LogMessages.GROUP_ALREADY_DELIVERED, new Object[0]);
    }

    @Override
    public void processReceivedResponse(GroupNotification gn, NotificationEvent ev) {
        gn.setDeliveryStatus(DeliveryStatus.RESPONDED);
        // Audit runs after the delivery status is set, so it sees RESPONDED.
        processReceivedResponseAndAudit(gn, ev);
        sendEvent(gn, ev, gn.getParent(), ev.getStatus(), 0L);
    }

    private GroupNotificationState$DELIVERED() {
    }

    GroupNotificationState$DELIVERED(GroupNotificationState$1 x0) {
        this();
    }
}

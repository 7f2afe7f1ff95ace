package com.mitebex.apex.model.notifications.group;

import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.NotificationEvent;

/**
 * Delivered state: the state is kept and a response is passed on to the parent.
 */
class GroupNotificationStateDelivered extends GroupNotificationState {
    GroupNotificationStateDelivered() {
	}

	@Override
	public void processDelivered(GroupNotification gn, NotificationEvent event) {
		// A repeated delivery is only logged; no events are deleted and no children are notified.
		this.logDebug(LogMessages.GROUP_ALREADY_DELIVERED, new Object[]{});
	}

    @Override
	public void processReceivedResponse(GroupNotification gn, NotificationEvent event) {
    	// The delivery status becomes RESPONDED while the state stays DELIVERED. The response is
    	// then recorded and forwarded.
    	gn.setDeliveryStatus(DeliveryStatus.RESPONDED);
		processReceivedResponseAndAudit(gn, event);
		sendEvent(gn, event, gn.getParent(), event.getStatus(), 0);
	}
   
}

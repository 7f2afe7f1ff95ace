/*
 * Suspended after publication: resuming returns to PROCESSING and passes the resume event to each
 * child; a response is recorded, marks the group RESPONDED and is queued to the parent; delivery
 * clears queued events, sets DELIVERED and forwards to children. Other events fall to the logged
 * default.
 */
package com.mitebex.apex.model.notifications.group;

import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.NotificationEvent;

class GroupNotificationStateSuspended extends GroupNotificationState {
    GroupNotificationStateSuspended() {
	}

    @Override
	public void processResume(GroupNotification gn, NotificationEvent event) {
    	gn.setState(GroupNotificationState.PROCESSING);
		processChildren(gn, event);
	}
    
    @Override
	public void processReceivedResponse(GroupNotification gn, NotificationEvent event) {
    	gn.setDeliveryStatus(DeliveryStatus.RESPONDED);
		processReceivedResponseAndAudit(gn, event);
		sendEvent(gn, event, gn.getParent(), event.getStatus(), 0);
	}
    
    @Override
	public void processDelivered(GroupNotification gn, NotificationEvent event) {
    	event.getContext().getNotificationService().deleteAllNotificationEvents(gn.getId());

    	gn.setState(GroupNotificationState.DELIVERED);
		processChildren(gn, event);
	}
}

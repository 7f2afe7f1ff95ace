/*
 * Initial state: publishing moves to PROCESSING and generates the children, suspension moves to
 * CREATED_SUSPEND before any child exists, and delivery clears queued events and marks the group
 * DELIVERED without touching children.
 */
package com.mitebex.apex.model.notifications.group;

import com.mitebex.apex.model.notifications.NotificationEvent;

class GroupNotificationStateCreated extends GroupNotificationState {
    GroupNotificationStateCreated() {
	}

    @Override
	public void processPublish(GroupNotification gn, NotificationEvent event) {
    	gn.setState(GroupNotificationState.PROCESSING);
		generateChildren(gn, event);
	}

    @Override
	public void processSuspend(GroupNotification gn, NotificationEvent event) {
    	gn.setState(GroupNotificationState.CREATED_SUSPEND);
	}

    @Override
	public void processDelivered(GroupNotification gn, NotificationEvent event) {
    	event.getContext().getNotificationService().deleteAllNotificationEvents(gn.getId());

    	gn.setState(GroupNotificationState.DELIVERED);
	}

}

/*
 * Suspended before publication: a publish is only remembered in the publishOnActivate flag, and
 * resuming either publishes then (PROCESSING, children generated, flag cleared) or returns to
 * CREATED. A response marks the group RESPONDED and is queued to the parent; delivery clears
 * queued events, sets DELIVERED and passes the event to any children.
 */
package com.mitebex.apex.model.notifications.group;

import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.NotificationEvent;

class GroupNotificationStateCreatedSuspend extends GroupNotificationState {
    GroupNotificationStateCreatedSuspend() {
	}

    @Override
	public void processPublish(GroupNotification gn, NotificationEvent event) {
    	gn.setPublishOnActivate(true);
	}

    @Override
	public void processResume(GroupNotification gn, NotificationEvent event) {
    	if (gn.isPublishOnActivate()) {
			gn.setState(GroupNotificationState.PROCESSING);
			generateChildren(gn, event);
			gn.setPublishOnActivate(false);
		} else {
			gn.setState(GroupNotificationState.CREATED);
		}
	}

    @Override
	public void processReceivedResponse(GroupNotification gn, NotificationEvent event) {
    	gn.setDeliveryStatus(DeliveryStatus.RESPONDED);
		sendEvent(gn, event, gn.getParent(), event.getStatus(), 0);

	}
    
    @Override
	public void processDelivered(GroupNotification gn, NotificationEvent event) {
    	event.getContext().getNotificationService().deleteAllNotificationEvents(gn.getId());

    	gn.setState(GroupNotificationState.DELIVERED);
		processChildren(gn, event);
	}
    
}

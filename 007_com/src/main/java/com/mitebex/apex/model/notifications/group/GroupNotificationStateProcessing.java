/*
 * State while children are out: child delivery results and responses update the group and are
 * queued to its parent with the same status and no delay; delivery ends the group and pushes the
 * event down to its children; suspension moves to SUSPENDED and suspends the children too.
 */
package com.mitebex.apex.model.notifications.group;

import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.NotificationEvent;

class GroupNotificationStateProcessing extends GroupNotificationState {
    GroupNotificationStateProcessing() {
	}

    @Override
	public void processDeliveryFailure(GroupNotification gn, NotificationEvent event) {
    	checkAndSetAttempted(gn, event);
		sendEvent(gn, event, gn.getParent(), event.getStatus(), 0);		
    }
    
    @Override
	public void processReceivedResponse(GroupNotification gn, NotificationEvent event) {
    	gn.setDeliveryStatus(DeliveryStatus.RESPONDED);
		processReceivedResponseAndAudit(gn, event);
		sendEvent(gn, event, gn.getParent(), event.getStatus(), 0);		
    }
	
    @Override
	public void processSuccessfulDelivery(GroupNotification gn, NotificationEvent event) {
    	checkAndSetAttempted(gn, event);
    	sendEvent(gn, event, gn.getParent(), event.getStatus(), 0);
	}
	
    @Override
	public void processDelivered(GroupNotification gn, NotificationEvent event) {
    	event.getContext().getNotificationService().deleteAllNotificationEvents(gn.getId());

    	gn.setState(GroupNotificationState.DELIVERED);
		processChildren(gn, event);
	}
	
	@Override
	public void processSuspend(GroupNotification gn, NotificationEvent event) {
		gn.setState(GroupNotificationState.SUSPENDED);
		processChildren(gn, event);
	}
}

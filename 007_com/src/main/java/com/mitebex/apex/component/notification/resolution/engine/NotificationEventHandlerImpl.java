/*
 * Recovers notification events stored as pending for this node. Each one is turned into a
 * ProcessNotificationEventMessage aimed at its target notification and posted through the node
 * component context. The stored event is removed only after that. The handler also lets callers
 * set the global script object directory on the shared notification event context.
 */
package com.mitebex.apex.component.notification.resolution.engine;

import com.mitebex.apex.component.communication.messages.ProcessNotificationEventMessage;
import com.mitebex.apex.component.node.NodeSubcomponentImpl;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventContext;
import com.mitebex.apex.services.node.NotificationService;

public class NotificationEventHandlerImpl extends NodeSubcomponentImpl implements NotificationEventHandler {
	
	/**
	 * Supplies the pending events and deletes each one once it has been re-posted.
	 */
	private NotificationService notificationService;
	/**
	 * Shared event context; here it is used only to hold the global script object directory.
	 */
	private NotificationEventContext notificationEventContext;
	
	/**
	 * Retrieves all pending NotificationEvents of this node, posts a
	 * ProcessNotificationEventMessage for each of them and deletes the stored event.
	 */
	@Override
	public void onRecoverNotificationEventsEvent() {
		// The node whose pending events are read comes from the node component model, so each
		// handler recovers only its own node's events.
		for (NotificationEvent notificationEvent : getNotificationService().getPendingNotificationEvents(getNodeComponentContext().getNodeComponentModel().getNode())) {
				logInfo(LogMessages.DELAYED_NOTIFICATION_EVENT_READY, notificationEvent.getEventId());
				Notification targetNotification = notificationEvent.getTargetNotification();
				ProcessNotificationEventMessage pNote = new ProcessNotificationEventMessage();
				pNote.getTargetNotificationIds().add(targetNotification.getId());
				// The event id comes from the target notification, not from the stored event,
				// whose id is only logged above.
				pNote.setEventId(targetNotification.getEventId());
				pNote.setOriginNotificationId(notificationEvent.getOriginNotificationID());
				pNote.setStatus(notificationEvent.getStatus());
				pNote.setCompanyName(targetNotification.getEvent().getDomain().getOrganization().getName());
				pNote.setInCoverageDate(notificationEvent.getInCoverageDate());
				pNote.setCustomFields(notificationEvent.getCustomFields());
				getNodeComponentContext().post(pNote);
				// Deleting after posting means a post that throws leaves the event stored and
				// pending for a later recovery.
				getNotificationService().deleteNotificationEvent(notificationEvent);
		}
	}

	public NotificationService getNotificationService() {
		return notificationService;
	}

	public void setNotificationService(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	public NotificationEventContext getNotificationEventContext() {
		return notificationEventContext;
	}

	public void setNotificationEventContext(NotificationEventContext notificationEventContext) {
		this.notificationEventContext = notificationEventContext;
	}

	/**
	 * Synchronized on this handler, so concurrent calls through this method set the directory one
	 * at a time.
	 */
	public synchronized void setGlobalScriptObjectDir(String callBackScript) {
		getNotificationEventContext().setGlobalScriptObjectDir(callBackScript);
	}

}

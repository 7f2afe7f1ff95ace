/*
 * Turns delayable notification messages into notification events and offers them to the shared
 * notification event context. process reads the message type and sends it to one of four builders.
 * Notify publishes the source notification once its recipients are populated. Delink marks open
 * notifications as delinked, delivered marks them delivered, and requeue queues them again,
 * skipping device duplicates. Each built event takes its target date and company name from the
 * message, and its origin id from the notification it targets. handleEvent offers an already built
 * event without changing it.
 */
package com.mitebex.apex.component.notification.resolution.engine;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.NodeLogManager;
import com.mitebex.apex.component.communication.messages.DelayableNotificationMessage;
import com.mitebex.apex.component.communication.messages.DelinkNotificationsMessage;
import com.mitebex.apex.component.communication.messages.DeliverNotificationsMessage;
import com.mitebex.apex.component.communication.messages.EventMessageType;
import com.mitebex.apex.component.communication.messages.GenerateNotificationsMessage;
import com.mitebex.apex.component.communication.messages.RequeueNotificationMessage;
import com.mitebex.apex.component.node.NodeComponentContext;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventContext;
import com.mitebex.apex.model.notifications.NotificationEventImpl;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.BusinessScriptService;
import com.mitebex.apex.services.view.ProcessService;

import java.util.ArrayList;
import java.util.List;

public class NotificationProcessEventHandlerImpl extends TelviRoObject implements NotificationProcessEventHandler {

	private ProcessService processService;
	private NotificationService notificationService;
	/**
	 * Every event this handler builds or receives is offered to this context, which is also set as
	 * each built event's own context.
	 */
	private NotificationEventContext context;
	private BusinessScriptService businessScriptService;
	private NodeComponentContext nodeComponentContext;

	
	public NotificationProcessEventHandlerImpl() {
		super();
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.component.notification.resolution.engine.NotificationProcessEventHandler#process(com.mitebex.apex.component.communication.messages.DelayableNotificationMessage)
	 */
	public void process(DelayableNotificationMessage delayableNotificationMessage) {
		logInfo(LogMessages.PROCESS_EVENT, delayableNotificationMessage);
		
		// Dispatch goes by getMessageType(), and the casts assume the message's class matches that
		// type; a mismatch throws ClassCastException.
		if (delayableNotificationMessage.getMessageType() == EventMessageType.NOTIFY) {
			notify((GenerateNotificationsMessage) delayableNotificationMessage);
			return;
		}

		if (delayableNotificationMessage.getMessageType() == EventMessageType.DELINK) {
			delink((DelinkNotificationsMessage) delayableNotificationMessage);
			return;
		}

		if (delayableNotificationMessage.getMessageType() == EventMessageType.DELIVER) {
			delivered((DeliverNotificationsMessage) delayableNotificationMessage);
			return;
		}

		if (delayableNotificationMessage.getMessageType() == EventMessageType.REQUEUE) {
			requeue((RequeueNotificationMessage) delayableNotificationMessage);
			return;
		}
		
		// Any other type, null included, ends here with TelviRoNotFoundException, and no event is
		// offered.
		throw new TelviRoNotFoundException(unsupportedMessage);
	}

	
	/**
	 * delink is a request to remove notifications from the queue.  Delink is NOT delivery.
	 * Notifications which do not exist or are already completed are skipped.
	 */
	private void delink(DelinkNotificationsMessage delinkMessage) {
		NodeLogManager.configureNotification(delinkMessage.getNotificationIds());
		
		logInfo(LogMessages.PROCESS_DELINK);
		for (Long notificationId : delinkMessage.getNotificationIds()) {
			// A fresh event is made on each pass, even for ids skipped just below, so no state
			// carries from one notification to the next.
			NotificationEvent notificationEvent = new NotificationEventImpl();
			
			Notification notification = getNotificationService().getNotification(notificationId);
			if (notification == null) {
				logWarn(LogMessages.DELINK_NON_EXISTENT_NOTIFICATION, notificationId);
				continue;
			}
			if (notification.isCompleted()) {
				logDebug(LogMessages.NOTIFICATION_ALREADY_DELINKED, notificationId);
				continue;
			}
				
			notificationEvent.setOriginNotificationID(notification.getId());
			notificationEvent.setTargetNotification(notification);
			notificationEvent.setContext(getNotificationEventContext());
			notificationEvent.setTargetDate(delinkMessage.getTargetDate());
			notificationEvent.setStatus(NotificationEventStatus.DELINKED);
			notificationEvent.setCompanyName(delinkMessage.getCompanyName());

			// Parent processing runs only for non-source notifications, and it runs before the
			// event is offered, so the parent is handled before the DELINKED event is queued.
			if (notification.getCategory() != NotificationCategory.SOURCE) {
				getNotificationService().processParentForDelink(notificationId, getNodeComponentContext());
			}
			getNotificationEventContext().offer(notificationEvent);			
		}
	}
	
	/**
	 * delivered queues a DELIVERED event for each notification that has been delivered.
	 * Deliver is NOT delink.
	 */
	private void delivered(DeliverNotificationsMessage deliveryMessage) {
		NodeLogManager.configureNotification(deliveryMessage.getNotificationIds());
		logInfo(LogMessages.PROCESS_DELIVER);
		for (Long notificationId : deliveryMessage.getNotificationIds()) {

			NotificationEvent notificationEvent = new NotificationEventImpl();
			
			// The notification's completed state is not looked at here, so each listed id gets a
			// DELIVERED event.
			Notification notification = getNotificationService().getNotification(notificationId);
			notificationEvent.setOriginNotificationID(notification.getId());
			notificationEvent.setTargetNotification(notification);
			notificationEvent.setTargetDate(deliveryMessage.getTargetDate());
			notificationEvent.setContext(getNotificationEventContext());
			notificationEvent.setStatus(NotificationEventStatus.DELIVERED);
			notificationEvent.setCompanyName(deliveryMessage.getCompanyName());
			getNotificationEventContext().offer(notificationEvent);	
		}
	}

	private void requeue(RequeueNotificationMessage requeueNotificationMessage) {
		NodeLogManager.configureNotification(requeueNotificationMessage.getSourceNotificationId());
		logInfo(LogMessages.PROCESS_REQUEUE);
		// The list is replaced by the service's result when a recipient target name is given.
		// Without one, it holds only the source id: for example, a message with no target name
		// yields one id, one REQUEUE event and no duplicate check.
		List<Long> notificationIds = new ArrayList<Long>();
		if (requeueNotificationMessage.getRecipientTargetName() != null) {
			notificationIds = getNotificationService().getRecipientNotificationIds(requeueNotificationMessage.getSourceNotificationId(), requeueNotificationMessage.getRecipientTargetName());
		} else {
			notificationIds.add(requeueNotificationMessage.getSourceNotificationId());
		}
		
		// Only the recipient lookup can give an empty list, and then nothing is queued.
		if (notificationIds.isEmpty()) {
			return;
		}
		
		for (Long notificationId : notificationIds) {

			NotificationEvent notificationEvent = new NotificationEventImpl();
			
			Notification notification = getNotificationService().getNotification(notificationId);
			notificationEvent.setOriginNotificationID(notification.getId());
			notificationEvent.setTargetNotification(notification);
			notificationEvent.setTargetDate(requeueNotificationMessage.getTargetDate());
			notificationEvent.setContext(getNotificationEventContext());
			notificationEvent.setStatus(NotificationEventStatus.REQUEUE);
			notificationEvent.setCompanyName(requeueNotificationMessage.getCompanyName());
			
			boolean duplicate = false;
			
			// with several recipients, device notifications duplicating the source notification are not requeued
			if (notificationIds.size() > 1) {
				if (notification.isDeviceNotification()) {
					SourceNotification sourceNotification = getNotificationService().getSourceNotification(requeueNotificationMessage.getSourceNotificationId());
					// The duplicate check goes through the service held by the event's context,
					// which is the context set just above, not this handler's own
					// notificationService.
					duplicate = notificationEvent.getContext().getNotificationService().isDuplicate((DeviceNotification)notification, sourceNotification);
				}
			}
			
			if (!duplicate) {
				getNotificationEventContext().offer(notificationEvent);
			}
		}
	}
	
	private void notify(GenerateNotificationsMessage notifyMessage) {
		NodeLogManager.configureNotification(notifyMessage.getSourceNotificationId());
		logInfo(LogMessages.PROCESS_NOTIFY);
		// The returned count decides what happens next: 3 means a PUBLISH event for the source
		// notification is queued, and 0 means only a warning is logged.
		int i = getNotificationService().populateSourceRecipients(notifyMessage.getSourceNotificationId());
		
		if (i > 0) {
			NotificationEvent notificationEvent = new NotificationEventImpl();

			SourceNotification sourceNotification = getNotificationService().getSourceNotification(notifyMessage.getSourceNotificationId());
			notificationEvent.setOriginNotificationID(sourceNotification.getId());
			// The source notification is both origin and target, so one PUBLISH event stands for
			// the whole notification rather than one per recipient.
			notificationEvent.setTargetNotification(sourceNotification);
			notificationEvent.setTargetDate(notifyMessage.getTargetDate());
			notificationEvent.setContext(getNotificationEventContext());
			notificationEvent.setStatus(NotificationEventStatus.PUBLISH);
			notificationEvent.setCompanyName(notifyMessage.getCompanyName());
			getNotificationEventContext().offer(notificationEvent);
		} else {
			//This is a horrible situation - there are no recipients for this source notification.  Log a warning.
			logWarn(LogMessages.INDETERMINATE_RECIPIENTS);
		}
	}

	
	@Override
	public void handleEvent(NotificationEvent notificationEvent) {
		// The event is offered as given, with no logging and no context, status or date filled in,
		// so the caller must have set them.
		getNotificationEventContext().offer(notificationEvent);
	}

	public BusinessScriptService getBusinessScriptService() {
		return businessScriptService;
	}

	public void setBusinessScriptService(BusinessScriptService businessScriptService) {
		this.businessScriptService = businessScriptService;
	}

	public NodeComponentContext getNodeComponentContext() {
		return nodeComponentContext;
	}

	public void setNodeComponentContext(NodeComponentContext nodeComponentContext) {
		this.nodeComponentContext = nodeComponentContext;
	}

	public ProcessService getProcessService() {
		return processService;
	}

	public void setProcessService(ProcessService processService) {
		this.processService = processService;
	}

	public NotificationService getNotificationService() {
		return notificationService;
	}

	public void setNotificationService(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	public NotificationEventContext getNotificationEventContext() {
		return context;
	}

	public void setNotificationEventContext(NotificationEventContext context) {
		this.context = context;
	}

	/**
	 * Passes all five injected collaborators to createRequiredList, which is inherited from
	 * TelviRoObject.
	 */
	public List<Object> registerRequired() {
		return createRequiredList(getProcessService(), getNodeComponentContext(), getBusinessScriptService(), getNotificationEventContext(), getNotificationService());
	}
	
	/**
	 * Used only as the message of the exception thrown for unsupported message types.
	 */
	private static final String unsupportedMessage = "".intern();

}

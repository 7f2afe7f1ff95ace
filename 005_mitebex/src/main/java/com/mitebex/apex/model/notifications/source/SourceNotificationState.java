/*
 * Implements the source notification's state machine as four shared state instances, each a
 * private subclass that overrides only the event handlers valid in that state. Every handler a
 * state leaves alone falls back to processDefault, which logs a warning and ignores the event.
 * Publishing moves the notification to PROCESSING and fans its generated children out to the node
 * in batched ProcessNotificationEventMessage posts. While processing, response and delivery events
 * become a ProcessEventResponseMessage for the broker. Requeue and completion events are forwarded
 * to each child through sendEvent.
 */
package com.mitebex.apex.model.notifications.source;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.component.communication.messages.ProcessEventResponseMessage;
import com.mitebex.apex.component.communication.messages.ProcessNotificationEventMessage;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventImpl;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.NotificationState;
import com.mitebex.apex.model.notifications.NotificationVariable;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.springframework.beans.factory.annotation.Configurable;

/**
 * The value names the bean definition that Spring uses to configure each state instance, although
 * these instances are created with new rather than by the container.
 */
@Configurable(value="sourceNotificationState")
public abstract class SourceNotificationState extends NotificationState {
	
	/**
	 * Initial state. Publish is the only handler overridden, so response and delivery events
	 * reaching a newly created notification are logged and ignored.
	 */
	private static class CREATED extends SourceNotificationState {
		@Override
		public void processPublish(SourceNotification sourceNotification, NotificationEvent event) {
			
			// The state is set before children are generated, so it already reads PROCESSING if
			// publish or posting throws part way.
			sourceNotification.setState(PROCESSING);
			generateChildren(sourceNotification, event);
		}
	}
	
	/**
	 * Terminal state with no overrides. Every event except completed is logged and ignored, and
	 * processRequeue records an audit here instead of forwarding.
	 */
	private static class COMPLETE extends SourceNotificationState {

	}
	
	/**
	 * Has no overrides, so events are logged and ignored. Unlike in COMPLETE, a requeue here is
	 * still forwarded to the children.
	 */
	private static class SUSPENDED extends SourceNotificationState {
		
	}
	
	/**
	 * Active state. All six delivery and response handlers hand the event to
	 * sendEventToProcessBroker, and a repeated publish generates and posts children again.
	 */
	private static class PROCESSING extends SourceNotificationState {
		@Override
		public void processReceivedResponse(SourceNotification sourceNotification, NotificationEvent event) {
			sendEventToProcessBroker(sourceNotification, event );
		}
	
		@Override
		public void processSuccessfulDelivery(SourceNotification sourceNotification, NotificationEvent event) {
			sendEventToProcessBroker(sourceNotification,event);
		}
	
		@Override
		public void processDeliveryFailure(SourceNotification sourceNotification, NotificationEvent event) {
			sendEventToProcessBroker(sourceNotification,event);
		}
		
		@Override
		public void processDeviceRead(SourceNotification sourceNotification, NotificationEvent event) {
			sendEventToProcessBroker(sourceNotification,event);
		}
	
		@Override
		public void processDeviceDelivered(SourceNotification sourceNotification, NotificationEvent event) {
			sendEventToProcessBroker(sourceNotification,event);
		}		

		@Override
		public void processDeviceAttemptFailure(SourceNotification sourceNotification, NotificationEvent event) {
			sendEventToProcessBroker(sourceNotification,event);
		}
		
		@Override
		public void processPublish(SourceNotification sourceNotification, NotificationEvent event) {	
			sourceNotification.setState(PROCESSING);
			generateChildren(sourceNotification, event);
		}
	}
	
	/**
	 * Batch threshold for generateChildren. Because the check is strictly greater than this value,
	 * a batch is posted once it holds 21 ids.
	 */
	private static final int NOTIFICATION_BATCH_SIZE = 20;
	/**
	 * Shared stateless instances. They are compared by identity, as processRequeue does with this
	 * == COMPLETE.
	 */
	public static final SourceNotificationState CREATED = new CREATED();
	public static final SourceNotificationState COMPLETE = new COMPLETE();
	public static final SourceNotificationState SUSPENDED = new SUSPENDED();
	public static final SourceNotificationState PROCESSING = new PROCESSING();
	
	/**
	 * Returned by values() in this order, which differs from declaration order. The same array
	 * instance is handed to every caller.
	 */
	private static final SourceNotificationState[] values = 
		{CREATED, SUSPENDED, PROCESSING, COMPLETE};
	
	public static SourceNotificationState[] values() {
		return values;
	}
	
	/**
	 * Publishes the source notification to get its children, saves one SOURCE_NOTIFY_RECIPIENT
	 * audit event per child, and posts the child ids in PUBLISH messages marked for immediate
	 * posting. For example, 45 children go out as posts of 21, 21 and 3 ids, and an empty set
	 * posts nothing.
	 */
	protected void generateChildren(SourceNotification sourceNotification, NotificationEvent event) {
		Set<Notification> notifications = sourceNotification.publish(event);
		Set<Long> targetNotificationIds= new HashSet<Long>();
		for(Notification notification : notifications){
				NotificationAuditEvent auditEvent =
				NotificationAuditEvent.createEvent(notification.getEventId(), 
						notification.getId(), TelviRoAuditEventType.SOURCE_NOTIFY_RECIPIENT);
				getAuditService().saveOrUpdateAuditEvent(auditEvent);
			 
				// Ids are gathered in a set, so a repeated id does not count toward the batch.
				targetNotificationIds.add(notification.getId());
				 if(targetNotificationIds.size()>NOTIFICATION_BATCH_SIZE){
					 // Send the batch of collected recipients for processing
					 ProcessNotificationEventMessage processEventMessage = new ProcessNotificationEventMessage();
					 processEventMessage.getTargetNotificationIds().addAll(targetNotificationIds);
					 // Batches posted inside the loop take the event id and company from the child
					 // that filled the batch. The trailing batch below uses the source
					 // notification's values instead.
					 processEventMessage.setEventId(notification.getEventId());
					 processEventMessage.setOriginNotificationId(sourceNotification.getId());
					 processEventMessage.setStatus(NotificationEventStatus.PUBLISH);
					 processEventMessage.setCompanyName(notification.getEvent().getDomain().getOrganization().getName());
					 processEventMessage.setIsImmediatePost(true);
					 event.getContext().getNodeComponentContext().post(processEventMessage);
					 // Clearing after each post keeps ids from being sent twice and leaves only
					 // the remainder for the trailing check.
					 targetNotificationIds.clear();
				 }

		}
		if(!targetNotificationIds.isEmpty()){
			 ProcessNotificationEventMessage processEventMessage = new ProcessNotificationEventMessage();
			 processEventMessage.getTargetNotificationIds().addAll(targetNotificationIds);
			 processEventMessage.setEventId(sourceNotification.getEventId());
			 processEventMessage.setOriginNotificationId(sourceNotification.getId());
			 processEventMessage.setStatus(NotificationEventStatus.PUBLISH);
			 processEventMessage.setIsImmediatePost(true);
			 processEventMessage.setCompanyName(sourceNotification.getEvent().getDomain().getOrganization().getName());
			 event.getContext().getNodeComponentContext().post(processEventMessage);		
		}
	}
	
	/**
	 * Converts the event's script object into interaction variables and posts them to the node,
	 * with the source id and incident id, as a ProcessEventResponseMessage. Successful delivery
	 * and delivery failure are only logged unless the notification handles delivery events. A
	 * received response also records who answered and when.
	 */
	protected void sendEventToProcessBroker(SourceNotification sourceNotification, NotificationEvent event) {
		// The variable is set only when absent, so a RESPONSE_EVENT value already in the script
		// object is kept rather than replaced by the status name.
		if (!event.getScriptObject().variableExists(NotificationVariable.RESPONSE_EVENT.toString())) {
			event.getScriptObject().createStrVariable(NotificationVariable.RESPONSE_EVENT.toString(), event.getStatus().toString());
		}
				
		// Conversion happens after the variable is set, so the posted variables carry
		// RESPONSE_EVENT.
		NotificationCommodity interactionVariables = new NotificationCommodity();
		interactionVariables.convert( event.getScriptObject());
		
		if ( event.getStatus() == NotificationEventStatus.SUCCESSFUL_DELIVERY) {
			logDebug(LogMessages.NOTIFICATION_DELIVERED, new Object[] { interactionVariables });
			// Returning here skips the post entirely, while the debug log above has still been
			// written.
			if (!sourceNotification.isHandleDeliveryEvents()) {
				return;
			}
		} else if (event.getStatus() == NotificationEventStatus.DELIVERY_FAILURE) {
			logDebug(LogMessages.NOTIFICATION_DELIVERY_FAILURE, new Object[] { interactionVariables });
			if (!sourceNotification.isHandleDeliveryEvents()) {
				return;
			}
		} else if (event.getStatus() == NotificationEventStatus.RECEIVED_RESPONSE) {		
			Long lastUpdatedRecipientId = null;
			// The person id wins when both ids are present. A non-numeric value makes parseLong
			// throw NumberFormatException before anything is posted.
			if (event.variableExists(NotificationVariable.PERSON_ID.toString())) {
				lastUpdatedRecipientId = Long.parseLong(event.getStringValue(NotificationVariable.PERSON_ID.toString()));
				sourceNotification.setLastUpdateRecipientId(lastUpdatedRecipientId);
				
			} else if (event.variableExists(NotificationVariable.GROUP_ID.toString())) {
				lastUpdatedRecipientId = Long.parseLong(event.getStringValue(NotificationVariable.GROUP_ID.toString()));
				sourceNotification.setLastUpdateRecipientId(lastUpdatedRecipientId);
			}
			// The date is stamped even when neither id variable exists, which leaves the previous
			// last recipient id unchanged.
			sourceNotification.setLastUpdateDate(new Date());			

			logDebug(LogMessages.NOTIFICATION_RECEIVED_RESPONSE, new Object[] { interactionVariables });
			
		}
		// Device read, device delivered and attempt failure events skip all three branches and
		// reach this point directly.
		ProcessEventResponseMessage responseMessage = new ProcessEventResponseMessage(sourceNotification.getEvent().getIncidentId());
		responseMessage.setSourceNotificationId(sourceNotification.getId());
		responseMessage.setInteractionVariables(interactionVariables);	
		responseMessage.setCompanyName(sourceNotification.getEvent().getDomain().getOrganization().getName());
		
		event.getContext().getNodeComponentContext().post(responseMessage);
	}
	
	/**
	 * Builds a new event aimed at the child, carrying the source id, context, status and company,
	 * with a target date of now plus delay milliseconds. A positive delay queues it on the
	 * context. Zero or a negative delay runs the child's process on this thread, so an exception
	 * from the child reaches the caller.
	 */
	protected void sendEvent(SourceNotification sourceNotification, NotificationEvent sourceEvent, Notification targetNotification, long delay) {
		
		NotificationEvent targetEvent = new NotificationEventImpl();
		targetEvent.setOriginNotificationID(sourceNotification.getId());
		targetEvent.setTargetNotification(targetNotification);
		targetEvent.setContext(sourceEvent.getContext());
		targetEvent.setStatus(sourceEvent.getStatus());
		targetEvent.setTargetDate(new Date(System.currentTimeMillis() + delay));
		targetEvent.setCompanyName(sourceEvent.getCompanyName());
		
		if(delay > 0){
			sourceEvent.getContext().offer(targetEvent);		
		}else{
			targetNotification.process(targetEvent);
		}
		
	}
	
	/**
	 * Fallback for any event the current state does not handle. It logs the concrete state class
	 * name, such as SourceNotificationState$COMPLETE, with the event status, and does nothing
	 * else.
	 */
	public void processDefault(Notification notification, NotificationEvent event) {
		logWarn(LogMessages.NOTIFICATION_DEFAULT, new Object[] {getClass().getName(),
			event.getStatus()});
	}
	
	public void processPublish(SourceNotification sourceNotification, NotificationEvent event) {
		processDefault(sourceNotification, event);
	}
	
	public void processReceivedResponse(SourceNotification sourceNotification, NotificationEvent event) {
		processDefault(sourceNotification, event);
	}
	
	public void processSuccessfulDelivery(SourceNotification sourceNotification, NotificationEvent event) {
		processDefault(sourceNotification, event);
	}
	
	public void processDeliveryFailure(SourceNotification sourceNotification, NotificationEvent event) {
		processDefault(sourceNotification, event);
	}

	public void processDeviceAttemptFailure(SourceNotification sourceNotification, NotificationEvent event) {
		processDefault(sourceNotification, event);
	}
	/**
	 * Forwards a requeue to every child with no delay in all states except COMPLETE. In COMPLETE
	 * it only saves a NOTIFICATION_DELINKED_CANNOT_REQUEUE audit event.
	 */
	public void processRequeue(SourceNotification sourceNotification, NotificationEvent event) {
		
		// if something requeues we need to look at the state of things
		if ( this == COMPLETE ) {
			// we should not get this event, record it in the audit.
			
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(
					sourceNotification.getEventId(), sourceNotification.getId(), TelviRoAuditEventType.NOTIFICATION_DELINKED_CANNOT_REQUEUE);
			  
			 getAuditService().saveOrUpdateAuditEvent(auditEvent);	
			
			 return;
		} 
		
		// forward the event to each child
		for(Notification notification : sourceNotification.getChildren()) {
			
			sendEvent(sourceNotification, event, notification,  0l);
		}
		
		
	}
	
	
	/**
	 * Handled the same way in every state. It marks COMPLETE first, deletes the stored
	 * notification events for the source id, then passes the completed event to each child
	 * synchronously. A requeue arriving afterwards is therefore audited rather than forwarded.
	 */
	public void processCompleted(SourceNotification sourceNotification, NotificationEvent event) {
		sourceNotification.setState(COMPLETE);
		event.getContext().getNotificationService().deleteAllNotificationEvents(
				sourceNotification.getId());
		
		for (Iterator<Notification> it = sourceNotification.getChildrenIterator(); it.hasNext();) {
			Notification child = it.next();
			sendEvent(sourceNotification,event,child,0l);
		}
	}
	
	/**
	 * No state here overrides this handler, so provider delivered events are always logged and
	 * ignored.
	 */
	public void processProviderDelivered(SourceNotification sourceNotification, NotificationEvent event) {
		processDefault(sourceNotification, event);
	}
	
	public void processDeviceDelivered(SourceNotification sourceNotification, NotificationEvent event) {
		processDefault(sourceNotification, event);
	}	
		
	public void processDeviceRead(SourceNotification sourceNotification, NotificationEvent event) {
		processDefault(sourceNotification, event);
	}	
	
	/**
	 * Converts the name of this state constant into a format acceptable
	 * for user display. This involves:
	 * <UL>
	 *		<LI> Replacing all underscores with spaces.
	 *		<LI> Changing to lower case.
	 *		<LI> Capitalizing letters which follow underscores.
	 *		<LI> Leaving the first letter unchanged.
	 *</UL>
	 * @return a formatted version of the id. 
	 */
	public String getFormattedName() {
		// Trace: a name AB_CD becomes Ab Cd. Index 0 is never visited, so the first letter keeps
		// its case, and an empty or one-character name comes back unchanged.
		StringBuffer buffer = new StringBuffer(getName());
		boolean capitalizeNext = false;
		for (int i = 1; i < buffer.length(); i++) {
			char c = buffer.charAt(i);
			if (c == '_') {
				buffer.setCharAt(i, ' ');
				capitalizeNext = true;
			} else if (capitalizeNext) {
				buffer.setCharAt(i, Character.toUpperCase(c));
				capitalizeNext = false;
			} else {
				buffer.setCharAt(i, Character.toLowerCase(c));
			}
		}
		return buffer.toString();
	}
}

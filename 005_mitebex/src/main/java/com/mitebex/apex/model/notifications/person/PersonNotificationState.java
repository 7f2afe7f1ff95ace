/*
 * Runs a person notification through its life cycle, from creation and publishing through
 * suspension, delivery, delinking and responses, with one shared singleton object per state. Each
 * nested subclass overrides only the handlers that mean something in its state. Every other
 * handler falls through to processDefault, which only logs. A transition is made by calling
 * setState on the PersonNotification, so the state objects themselves hold no per-notification
 * data. Events go down to children either as the same event object (processChildren) or as a fresh
 * event (sendEvent), and go up to the parent through sendEvent. Publishing creates the children
 * through PersonNotification.publish and then posts one message that lists their ids.
 */
package com.mitebex.apex.model.notifications.person;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.component.communication.messages.ProcessNotificationEventMessage;
import com.mitebex.apex.model.Contribution;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventImpl;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.NotificationState;
import com.mitebex.apex.model.notifications.NotificationVariable;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.springframework.beans.factory.annotation.Configurable;

/**
 * Base of all states: processRequeue and processDelinked have real bodies here and no subclass
 * overrides them, so they behave the same in every state. The other handlers default to a logged
 * warning.
 */
@Configurable("personNotificationState")
public abstract class PersonNotificationState extends NotificationState {

	// ================================/ INNER CLASS /======================================
	/**
	 * Created but not yet published
	 */
	private static class CREATED extends PersonNotificationState {
		/**
		 * Order matters: children are created first, then the state becomes PROCESSING, and only
		 * then is the message posted. The message lists the new child ids, leaving out escalation
		 * devices, and it is skipped when that list is empty.
		 */
		public void processPublish(PersonNotification personNotification, NotificationEvent event) {
			ProcessNotificationEventMessage processEventMessage = this.generateChildren(personNotification, event);
			personNotification.setState(PersonNotificationState.PROCESSING);
			PersonNotificationState.postGenerateChildrenEvent(processEventMessage, event);
		}

		/**
		 * Suspending before publish goes to CREATED_SUSPEND rather than SUSPENDED, so that a later
		 * resume knows no children exist yet.
		 */
		public void processSuspend(PersonNotification personNotification, NotificationEvent event) {
			personNotification.setState(PersonNotificationState.CREATED_SUSPEND);
		}

		/**
		 * Only this state's delivered handler also sets the delivery status and fills device
		 * content. The pending events are deleted, and the same event object is then passed to
		 * each child.
		 */
		public void processDelivered(PersonNotification personNotification, NotificationEvent event) {
			event.getContext().getNotificationService().deleteAllNotificationEvents(personNotification.getId());
			personNotification.setState(DELIVERED);
			personNotification.setDeliveryStatus(DeliveryStatus.DELIVERED);
			personNotification.populateDeviceContent(event.getContext());
			this.processChildren(personNotification, event);
		}
	}

	/**
	 * Suspended
	 */
	private static class SUSPENDED extends PersonNotificationState {
		/**
		 * The state is set to PROCESSING before the children are resumed. An escalation that
		 * arrived during suspension is then replayed once and its flag is cleared, so it cannot
		 * repeat on a later resume.
		 */
		public void processResume(PersonNotification personNotification, NotificationEvent event) {
			personNotification.setState(PersonNotificationState.PROCESSING);
			this.processChildren(personNotification, event);
			if (personNotification.isEscalateOnActivate()) {
				personNotification.escalateMemberNotifications(event);
				personNotification.setEscalateOnActivate(false);
			}
		}

		/**
		 * Escalation is deferred: it only records the flag, and processResume acts on it.
		 */
		public void processEscalate(PersonNotification personNotification, NotificationEvent event) {
			personNotification.setEscalateOnActivate(true);
		}

		/**
		 * Responses are still recorded and forwarded upward while suspended.
		 */
		public void processReceivedResponse(PersonNotification personNotification, NotificationEvent event) {
			processReceivedResponseAndAudit(personNotification, event);
		}

		/**
		 * Unlike CREATED, this leaves the delivery status and device content untouched.
		 */
		public void processDelivered(PersonNotification personNotification, NotificationEvent event) {
			event.getContext().getNotificationService().deleteAllNotificationEvents(personNotification.getId());
			personNotification.setState(DELIVERED);
			this.processChildren(personNotification, event);
		}
	}

	/**
	 * Published and Delivering
	 */
	private static class PROCESSING extends PersonNotificationState {
		/**
		 * The state changes first, then the same suspend event is handed to each child so they
		 * suspend too.
		 */
		public void processSuspend(PersonNotification personNotification, NotificationEvent event) {
			personNotification.setState(PersonNotificationState.SUSPENDED);
			this.processChildren(personNotification, event);
		}

		/**
		 * In this state escalation is applied at once, in contrast to SUSPENDED, which defers it.
		 */
		public void processEscalate(PersonNotification personNotification, NotificationEvent event) {
			personNotification.escalateMemberNotifications(event);
		}

		public void processReceivedResponse(PersonNotification personNotification, NotificationEvent event) {
			processReceivedResponseAndAudit(personNotification, event);
		}

		/**
		 * One delivered child is enough to stop this person from counting as failed. For example,
		 * if device A failed and device B delivered, nothing happens. The state stays PROCESSING
		 * either way.
		 */
		public void processDeliveryFailure(PersonNotification personNotification, NotificationEvent event) {
			// Check to see if there are any delivered notifications. If so, there is nothing to be done.
			boolean successfulDelivery = false;
			for (Iterator it = personNotification.getChildrenIterator(); it.hasNext(); ) {
				DeviceNotification deviceNotification = event.getContext().getNotificationService().castToDeviceNotification((Notification) it.next());
				if (deviceNotification.isDelivered()) {
					successfulDelivery = true;
					break;
				}
			}
			// The incoming event's own status is overwritten with DELIVERY_FAILURE before a new
			// event with that status is sent to the parent at once.
			if (!successfulDelivery) { // None of the device notifications successfully delivered
				personNotification.setDelivered(false);
				personNotification.setAttempted(true);
				personNotification.setDeliveryStatus(DeliveryStatus.FAILED);
				event.setStatus(NotificationEventStatus.DELIVERY_FAILURE);
				sendEvent(personNotification, event, personNotification.getParent(), event.getStatus(), 0);
			}
		}

		/**
		 * Any child success marks the person delivered and reports to the parent at once. The move
		 * to DELIVERED comes later, through processDelivered.
		 */
		public void processSuccessfulDelivery(PersonNotification personNotification, NotificationEvent event) {
			personNotification.setDelivered(true);
			personNotification.setAttempted(true);
			personNotification.setDeliveryStatus(DeliveryStatus.DELIVERED);
			event.setStatus(NotificationEventStatus.SUCCESSFUL_DELIVERY);
			sendEvent(personNotification, event, personNotification.getParent(), event.getStatus(), 0);
		}

		public void processDelivered(PersonNotification personNotification, NotificationEvent event) {
			event.getContext().getNotificationService().deleteAllNotificationEvents(personNotification.getId());
			personNotification.setState(DELIVERED);
			this.processChildren(personNotification, event);
		}
	}

	/**
	 * Created but not yet published, and suspended
	 */
	private static class CREATED_SUSPEND extends PersonNotificationState {
		/**
		 * If a publish arrived while suspended, the same create, set-PROCESSING and post sequence
		 * as CREATED.processPublish runs, and the flag is cleared. Otherwise the state returns to
		 * CREATED and no children are created.
		 */
		public void processResume(PersonNotification personNotification, NotificationEvent event) {
			if (personNotification.isPublishOnActivate()) {
				ProcessNotificationEventMessage processEventMessage = this.generateChildren(personNotification, event);
				personNotification.setState(PersonNotificationState.PROCESSING);
				personNotification.setPublishOnActivate(false);
				PersonNotificationState.postGenerateChildrenEvent(processEventMessage, event);
			}
			else {
				personNotification.setState(PersonNotificationState.CREATED);
			}
		}

		public void processPublish(PersonNotification personNotification, NotificationEvent event) {
			// Publishing is deferred until resume; no children are created here.
			personNotification.setPublishOnActivate(true);
		}

		public void processReceivedResponse(PersonNotification personNotification, NotificationEvent event) {
			processReceivedResponseAndAudit(personNotification, event);
		}

		public void processDelivered(PersonNotification personNotification, NotificationEvent event) {
			event.getContext().getNotificationService().deleteAllNotificationEvents(personNotification.getId());
			personNotification.setState(DELIVERED);
			this.processChildren(personNotification, event);
		}
	}

	/**
	 * Delivered
	 */
	private static class DELIVERED extends PersonNotificationState {
		/**
		 * A repeated delivered event is only logged, so pending events are not deleted again and
		 * the children are not reprocessed.
		 */
		public void processDelivered(PersonNotification personNotification, NotificationEvent event) {
			this.logDebug(LogMessages.ALREADY_DELIVERED);
		}

		public void processReceivedResponse(PersonNotification personNotification, NotificationEvent event) {
			processReceivedResponseAndAudit(personNotification, event);
		}
	}

	/**
	 * Delinked
	 */
	private static class DELINKED extends PersonNotificationState {

		//This state is reached when a person placed into
		//de-linked state receives a positive response
		public void processSuccessfulDelivery(PersonNotification personNotification, NotificationEvent event) {
			// Only the flags and status change: there is no state change and no event goes to the
			// parent, unlike the PROCESSING handler.
			personNotification.setDelivered(true);
			personNotification.setAttempted(true);
			personNotification.setDeliveryStatus(DeliveryStatus.DELIVERED);
		}
	}

	/**
	 * RECIPIENT_DELETED state indicates the recipient has been deleted.
	 */
	private static class RECIPIENT_DELETED extends PersonNotificationState {
	}

	// ================================/ PERSON NOTIFICATION STATES /======================================

	public static final PersonNotificationState CREATED = new CREATED();
	public static final PersonNotificationState SUSPENDED = new SUSPENDED();
	public static final PersonNotificationState PROCESSING = new PROCESSING();
	public static final PersonNotificationState CREATED_SUSPEND = new CREATED_SUSPEND();
	public static final PersonNotificationState DELIVERED = new DELIVERED();
	public static final PersonNotificationState DELINKED = new DELINKED();
	/**
	 * RECIPIENT_DELETED overrides nothing, so in it every event except requeue and delinked is
	 * only logged.
	 */
	public static final PersonNotificationState RECIPIENT_DELETED = new RECIPIENT_DELETED();

	/**
	 * Backs values(). The order of the array is the order callers see.
	 */
	private static final PersonNotificationState[] values = { CREATED, SUSPENDED, PROCESSING, CREATED_SUSPEND, DELIVERED, DELINKED, RECIPIENT_DELETED };

	public static PersonNotificationState[] values() {
		return values;
	}

	// ================================/ HELPER /======================================

	private static HashSet<String> ACTIVE_STATES = new HashSet(16);

	/**
	 * Returns the shared set itself, so a change made by any caller is seen by every later caller.
	 */
	public static HashSet<String> getActiveStates() {
		return ACTIVE_STATES;
	}

	static {
		// Active means PROCESSING, SUSPENDED or DELIVERED, stored by name. The static fields above
		// are initialized earlier in textual order, so the singletons already exist when this
		// block runs.
		ACTIVE_STATES.add(PROCESSING.getName());
		ACTIVE_STATES.add(SUSPENDED.getName());
		ACTIVE_STATES.add(DELIVERED.getName());
	}

	// ============================/ NOTIFICATION EVENT PROCESSING /==================================

	public void processDefault(PersonNotification personNotification, NotificationEvent event) {
		// Catch-all for an event the current state does not handle: it logs the state and event
		// status and changes nothing.
		this.logWarn(LogMessages.PERSON_DEFAULT, this, event.getStatus());
	}

	public void processPublish(PersonNotification personNotification, NotificationEvent event) {
		this.processDefault(personNotification, event);
	}

	public void processEscalate(PersonNotification personNotification, NotificationEvent event) {
		this.processDefault(personNotification, event);
	}

	public void processDeliveryFailure(PersonNotification personNotification, NotificationEvent event) {
		this.processDefault(personNotification, event);
	}

	public void processReceivedResponse(PersonNotification personNotification, NotificationEvent event) {
		this.processDefault(personNotification, event);
	}

	public void processSuccessfulDelivery(PersonNotification personNotification, NotificationEvent event) {
		this.processDefault(personNotification, event);
	}

	public void processDelivered(PersonNotification personNotification, NotificationEvent event) {
		this.processDefault(personNotification, event);
	}

	public void processSuspend(PersonNotification personNotification, NotificationEvent event) {
		this.processDefault(personNotification, event);
	}

	public void processResume(PersonNotification personNotification, NotificationEvent event) {
		this.processDefault(personNotification, event);
	}

	/**
	 * Requeue forwards the event's status unchanged, with no delay, to each child, except in
	 * DELINKED, where it only writes an audit record.
	 */
	public void processRequeue(PersonNotification personNotification, NotificationEvent event) {

		// A delinked notification cannot be requeued; only audit it
		if (this == DELINKED) {
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(
					personNotification.getEventId(), personNotification.getId(),
					TelviRoAuditEventType.NOTIFICATION_DELINKED_CANNOT_REQUEUE);
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
		} else {
			// The children are copied first, so the loop does not walk the live collection while
			// each child is processed synchronously inside sendEvent.
			Set childrenNotifications = new HashSet();
			childrenNotifications.addAll(personNotification.getChildren());
			for (Iterator it = childrenNotifications.iterator(); it.hasNext(); ) {
				Notification notification = (Notification) it.next();
				sendEvent(personNotification, event, notification, event.getStatus(), 0);
			}
		}
	}

	/**
	 * The state and CANCELLED status are set before the children are told. Pending events are
	 * deleted, so any queued work for this person is dropped.
	 */
	public void processDelinked(PersonNotification personNotification, NotificationEvent event) {
		personNotification.setState(PersonNotificationState.DELINKED);
		personNotification.setDeliveryStatus(DeliveryStatus.CANCELLED);
		event.getContext().getNotificationService().deleteAllNotificationEvents(personNotification.getId());
		for (Iterator it = personNotification.getChildrenIterator(); it.hasNext(); ) {
			Notification child = (Notification) it.next();
			// With a DELINKED status, sendEvent skips all the script variables.
			sendEvent(personNotification, event, child, event.getStatus(), 0);
		}
		//At this point, the person notification's state is set to delinked and the event has been forwarded to the children.
		personNotification.setActive(false);
	}

	public void processPhoneDelivery(PersonNotification personNotification, NotificationEvent event) {
		this.processDefault(personNotification, event);
	}

	/**
	 * Each child receives this very event object rather than a copy, and processes it
	 * synchronously in iteration order.
	 */
	protected void processChildren(PersonNotification personNotification, NotificationEvent event) {
		for (Iterator it = personNotification.getChildrenIterator(); it.hasNext(); ) {
			Notification child = (Notification) it.next();
			child.process(event);
		}
	}

	// Builds an event for the target notification, filling in person and response variables,
	// and either queues it (delay > 0) or processes it immediately.
	protected void sendEvent(PersonNotification personNotification, NotificationEvent personEvent,
			Notification targetNotification, NotificationEventStatus targetEventStatus, long delay) {
		// The target date is now plus delay milliseconds. For example, delay 0 gives the current
		// time and immediate processing, while delay 5000 gives five seconds ahead and queues the
		// event.
		NotificationEvent targetEvent = new NotificationEventImpl();
		targetEvent.setOriginNotificationID(personNotification.getId());
		targetEvent.setTargetNotification(targetNotification);
		targetEvent.setContext(personEvent.getContext());
		targetEvent.setStatus(targetEventStatus);
		targetEvent.setTargetDate(new Date(System.currentTimeMillis() + delay));
		targetEvent.setCompanyName(personEvent.getCompanyName());

		// The new event gets the incoming event's script object itself, so the variables created
		// below are also added to the incoming event.
		ScriptObject vns = personEvent.getScriptObject();
		if (targetEventStatus != NotificationEventStatus.DELINKED) {
			// The PERSON_* variables are created on every call. The RECIPIENT_* variables are
			// created only when absent, so an earlier value for one of them is kept.
			vns.createVariable(NotificationVariable.PERSON_ID.toString(),
					new Long(personNotification.getRecipient().getId()));
			vns.createStrVariable(NotificationVariable.PERSON_TARGET.toString(),
					personNotification.getRecipient().getNotificationTargetName());
			vns.createVariable(NotificationVariable.PERSON_NOTIFICATION_ID.toString(),
					new Long(personNotification.getId()));
			if (!vns.variableExists(NotificationVariable.RECIPIENT_ID.toString()))
				vns.createVariable(NotificationVariable.RECIPIENT_ID.toString(),
						personNotification.getRecipient().getId());
			if (!vns.variableExists(NotificationVariable.RECIPIENT_TARGET.toString()))
				vns.createStrVariable(NotificationVariable.RECIPIENT_TARGET.toString(),
						personNotification.getRecipient().getNotificationTargetName());
			if (!vns.variableExists(NotificationVariable.RECIPIENT_NOTIFICATION_ID.toString()))
				vns.createVariable(NotificationVariable.RECIPIENT_NOTIFICATION_ID.toString(),
						new Long(personNotification.getId()));

			// The response variables are added only for a received response and only when not
			// already present. DEVICECLASSIFICATION falls back to BROWSER.
			if (personEvent.getStatus() == NotificationEventStatus.RECEIVED_RESPONSE) {
				if (!vns.variableExists(NotificationVariable.RESPONSE_EVENT.toString()))
					vns.createStrVariable(NotificationVariable.RESPONSE_EVENT.toString(),
							NotificationEventStatus.RECEIVED_RESPONSE.toString());
				if (!vns.variableExists(NotificationVariable.REPLY.toString())
						&& personEvent.variableExists(NotificationVariable.REPLY.toString()))
					vns.createStrVariable(NotificationVariable.REPLY.toString(),
							personEvent.getStringValue(NotificationVariable.REPLY.toString()));
				if (!vns.variableExists(NotificationVariable.RESPONDER_SOURCE_NOTIFICATION_ID.toString()))
					vns.createVariable(NotificationVariable.RESPONDER_SOURCE_NOTIFICATION_ID.toString(),
							new Long(personNotification.getSourceNotification().getId()));
				if (!vns.variableExists(NotificationVariable.DEVICECLASSIFICATION.toString()))
					vns.createStrVariable(NotificationVariable.DEVICECLASSIFICATION.toString(),
							DeviceType.BROWSER.toString());
				if (!vns.variableExists(NotificationVariable.RESPONDER_TARGET.toString()))
					vns.createVariable(NotificationVariable.RESPONDER_TARGET.toString(),
							personNotification.getPerson().getTargetName());
			}
		}
		targetEvent.setScriptObject(vns);

		// A positive delay hands the event to the context's queue. Zero or a negative delay
		// processes the target at once on this thread.
		if (delay > 0)
			personEvent.getContext().offer(targetEvent);
		else
			targetNotification.process(targetEvent);
	}

	// ==============================================/ UTILITY METHODS /===========================================================================

	// Return the name of the state in the form "This Is State Name".
	public String getFormattedName() {
		// The first character is kept as is. Each underscore becomes a space and the next
		// character is upper-cased, and every other character is lower-cased. For example, a name
		// "CREATED_SUSPEND" gives "Created Suspend". An empty name is returned unchanged, and
		// after two underscores in a row both become spaces and the following character is still
		// capitalized.
		StringBuffer buffer = new StringBuffer(this.getName());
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

	protected ProcessNotificationEventMessage generateChildren(PersonNotification personNotification, NotificationEvent event) {
		// publish creates the children; this method only collects their ids for the message.
		Set notifications = personNotification.publish(event);

		ProcessNotificationEventMessage processEventMessage = new ProcessNotificationEventMessage();
		Iterator itr = notifications.iterator();
		while (itr.hasNext()) {
			Notification notification = (Notification) itr.next();
			// Escalation device notifications are left out of the PUBLISH message, so they are not
			// started with the rest.
			if (!personNotification.getEscalationDeviceNotifications().contains(notification))
				processEventMessage.getTargetNotificationIds().add(notification.getId());
		}

		processEventMessage.setEventId(personNotification.getEventId());
		processEventMessage.setOriginNotificationId(personNotification.getId());
		processEventMessage.setStatus(NotificationEventStatus.PUBLISH);
		return processEventMessage;
	}

	private static void postGenerateChildrenEvent(ProcessNotificationEventMessage processEventMessage, NotificationEvent event) {
		Set targetIds = processEventMessage.getTargetNotificationIds();
		// A null or empty target set posts nothing.
		if (targetIds != null && targetIds.size() > 0)
			event.getContext().getNodeComponentContext().post(processEventMessage);
	}

	protected void processReceivedResponseAndAudit(PersonNotification personNotification, NotificationEvent event) {
		// A response sets RESPONDED in every state that calls this, and never changes the state.
		personNotification.setDeliveryStatus(DeliveryStatus.RESPONDED);

		DeviceType deviceType = DeviceType.BROWSER;//Defaults to browser; may be overridden by the event's device classification
		String reply = "";
		boolean replyExist = false;
		if (event.variableExists(NotificationVariable.REPLY.toString())) {
			reply = event.getStringValue(NotificationVariable.REPLY.toString());
			// An empty reply counts as no reply, so no response is recorded, but the event is
			// still forwarded and audited with an empty reply.
			if (!StringUtility.isEmptyString(reply))
				replyExist = true;
			else
				reply = "";
		}

		if (event.variableExists(NotificationVariable.DEVICECLASSIFICATION.toString())) {
			String sType = event.getStringValue(NotificationVariable.DEVICECLASSIFICATION.toString());
			// The classification is upper-cased before lookup, so "voice" maps to VOICE. A value
			// matching no DeviceType makes Enum.valueOf throw IllegalArgumentException.
			if (!StringUtility.isEmptyString(sType))
				deviceType = DeviceType.valueOf(sType.toUpperCase());
		}

		if (replyExist) {
			Contribution contribution = personNotification.getEvent().getDomain().getContributionForResponse(reply);
			personNotification.setLastResponseValue(reply);
			personNotification.setLastResponseReceived(new Date());
			personNotification.setLastResponseContribution(contribution);

			// The last-response fields are updated for any device type, but a response entry is
			// added only for VOICE or BROWSER.
			if (deviceType == DeviceType.VOICE || deviceType == DeviceType.BROWSER)
				personNotification.addNotificationResponse(reply, new Date(), deviceType, contribution);
		}

		// The parent is told before the audits are written, using the event's status unchanged and
		// no delay.
		sendEvent(personNotification, event, personNotification.getParent(), event.getStatus(), 0);

		ScriptObject so = event.getScriptObject();
		// When the event carries a device notification id, no audit is written here.
		if (!so.variableExists(NotificationVariable.DEVICE_NOTIFICATION_ID.name())) {
			//These audits are generated only for direct responses to the person notification, not for responses coming from a device notification.
			if (deviceType == DeviceType.BROWSER) {
				getAuditService().saveOrUpdateAuditEvent(NotificationAuditEvent.createEvent(
						personNotification.getEventId(), personNotification.getId(),
						TelviRoAuditEventType.PERSON_NOTIFICATION_BROWSER_RESPONDED, reply));
			}
			if (deviceType == DeviceType.VOICE) {
				getAuditService().saveOrUpdateAuditEvent(NotificationAuditEvent.createEvent(
						personNotification.getEventId(), personNotification.getId(),
						TelviRoAuditEventType.PERSON_NOTIFICATION_PHONE_RESPONDED, reply));
			}
		}
	}
}

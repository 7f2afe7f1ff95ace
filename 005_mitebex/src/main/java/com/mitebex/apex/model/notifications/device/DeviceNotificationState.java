/*
 * Runs the per-device notification lifecycle as a state pattern. Each state is a singleton
 * subclass held in a static field, and its handlers take the device notification and an incoming
 * event. A handler changes the notification's state, delivery status and stored events, and
 * forwards events to the children, the parent or the source notification. The states combine three
 * conditions: whether children have been published yet (the CREATED family versus PROCESSING),
 * whether a suspend is in force, and whether the device is outside its coverage timeframe.
 * Coverage is tracked by self-scheduling CHECK_COVERAGE events, offered to the event context one
 * second past the next boundary, so each check plans the next one. A handler a state does not
 * override falls through to processDefault and is only logged; no state overrides processRequeue
 * or processDelinked.
 */
package com.mitebex.apex.model.notifications.device;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.model.Contribution;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventImpl;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.NotificationFactory;
import com.mitebex.apex.model.notifications.NotificationState;
import com.mitebex.apex.model.notifications.NotificationVariable;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.model.time.DeviceTimeframe;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.PropertyResourceBundle;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Configurable;

@Configurable("deviceNotificationState")
public abstract class DeviceNotificationState extends NotificationState {
	
	/**
	 * These defaults route every event kind a state does not override to processDefault. An event
	 * arriving in a state not built for it therefore changes nothing.
	 */
	public void processPublish(DeviceNotification deviceNotification, NotificationEvent event) {
		processDefault(deviceNotification, event);
	}
	
	public void processDeliveryFailure(DeviceNotification deviceNotification, NotificationEvent event) {
		processDefault(deviceNotification, event);
	}

	public void processReceivedResponse(DeviceNotification deviceNotification, NotificationEvent event) {
		processDefault(deviceNotification, event);
	}
	
	public void processProviderDelivered(DeviceNotification deviceNotification, NotificationEvent event) {
		processDefault(deviceNotification, event);
	}

	public void processDeviceAttemptFailure(DeviceNotification deviceNotification, NotificationEvent event) {
		processDefault(deviceNotification, event);
	}
	
	public void processDelivered(DeviceNotification deviceNotification, NotificationEvent event) {
		processDefault(deviceNotification, event);
	}
	
	public void processCheckCoverage(DeviceNotification deviceNotification, NotificationEvent event) {
		processDefault(deviceNotification, event);
	}
	
	public void processSuspend(DeviceNotification deviceNotification, NotificationEvent parentResponseEvent) {
		processDefault(deviceNotification, parentResponseEvent);
	}
	
	public void processResume(DeviceNotification deviceNotification, NotificationEvent parentResponseEvent) {
		processDefault(deviceNotification, parentResponseEvent);
	}
	
	public void processDeviceRead(DeviceNotification deviceNotification, NotificationEvent event) {
		processDefault(deviceNotification, event);
	}
	
	public void processDeviceDelivered(DeviceNotification deviceNotification, NotificationEvent event) {
		processDefault(deviceNotification, event);
	}
	
	/**
	 * Creates a fresh device notification for the same recipient, parent, source notification and
	 * cluster, then publishes it; this notification is left as it is. The isRequeued guard stops a
	 * notification that is itself a requeue from spawning another. A delinked notification is
	 * refused and an audit entry records that instead.
	 */
	public void processRequeue(DeviceNotification deviceNotification, NotificationEvent event) {
		if (deviceNotification.isRequeued()) return;
		if (this == DELINKED) {
			NotificationAuditEvent failureAuditEvent = NotificationAuditEvent.createEvent(deviceNotification.getEventId(), deviceNotification.getId(), TelviRoAuditEventType.NOTIFICATION_DELINKED_CANNOT_REQUEUE);
			getAuditService().saveOrUpdateAuditEvent(failureAuditEvent);
			return;
		}
		//For requeuing.
		NotificationFactory factory = event.getContext().getNotificationFactory();
		// The new notification is saved before the audit entry is built. That entry pairs the
		// original event id with the new notification's id, not the old one's.
		DeviceNotification requeueNotification = factory.createDeviceNotification(deviceNotification.getRecipient(), deviceNotification.getParent(), deviceNotification.getSourceNotification(), false, true, deviceNotification.getClusterId());
		requeueNotification.setRequeued(true);
		event.getContext().getNotificationService().saveOrUpdateDeviceNotification(requeueNotification);
		
		//Audit
		NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(deviceNotification.getEventId(), requeueNotification.getId(), TelviRoAuditEventType.NOTIFICATION_REQUEUE);
		getAuditService().saveOrUpdateAuditEvent(auditEvent);
		//Start the new requeued notification publication.
		NotificationEvent requeueEvent = factory.createNotificationEvent(deviceNotification, requeueNotification, event.getContext(), NotificationEventStatus.PUBLISH, new Date());
		// Publication starts at once with a PUBLISH event whose origin is the old notification, so
		// whatever state the factory gave the new notification handles it before this returns.
		requeueNotification.process(requeueEvent);
	}
	
	/**
	 * There is one shared instance per state, and notifications hold these references. States are
	 * compared by identity, as in this == DELINKED.
	 */
	public final static DeviceNotificationState CREATED = new DeviceNotificationState.CREATED();
	public final static DeviceNotificationState SUSPENDED = new DeviceNotificationState.SUSPENDED();
	public final static DeviceNotificationState INACTIVE = new DeviceNotificationState.INACTIVE();
	public final static DeviceNotificationState INACTIVE_SUSPEND = new DeviceNotificationState.INACTIVE_SUSPEND();
	public final static DeviceNotificationState PROCESSING = new DeviceNotificationState.PROCESSING();
	public final static DeviceNotificationState CREATED_SUSPEND = new DeviceNotificationState.CREATED_SUSPEND();
	public final static DeviceNotificationState CREATED_INACTIVE = new DeviceNotificationState.CREATED_INACTIVE();
	public final static DeviceNotificationState CREATED_INACTIVE_SUSPEND = new DeviceNotificationState.CREATED_INACTIVE_SUSPEND();
	public final static DeviceNotificationState DELIVERED = new DeviceNotificationState.DELIVERED();
	public final static DeviceNotificationState DELINKED = new DeviceNotificationState.DELINKED();
	public final static DeviceNotificationState RECIPIENT_DELETED = new DeviceNotificationState.RECIPIENT_DELETED();
	
	/**
	 * Lists every state in declaration order; values() hands back this same array.
	 */
	private static final DeviceNotificationState[] values = {	CREATED,
																SUSPENDED,
																INACTIVE,
																INACTIVE_SUSPEND,
																PROCESSING,
																CREATED_SUSPEND,
																CREATED_INACTIVE,
																CREATED_INACTIVE_SUSPEND,
																DELIVERED,
																DELINKED,
																RECIPIENT_DELETED};
	
	public static DeviceNotificationState[] values(){
		return values;
	}
	
	/**
	 * Relays the very same event object to each child in iteration order, so a DELIVERED, SUSPEND
	 * or RESUME status reaches the children unchanged.
	 */
	protected void processChildren(DeviceNotification deviceNotification, NotificationEvent event){
		Iterator<Notification> itr = deviceNotification.getChildrenIterator();
		while(itr.hasNext()){
			Notification notification = itr.next();
			notification.process(event);
		}
	}
	
	/**
	 * Builds a new event aimed at the given notification, copying origin, context, status and
	 * company name. It then attaches the incoming event's script object after filling in the
	 * variables the target may read. Device-level variables are written on every call.
	 * Recipient-level ones are only added when absent, so a value placed by an earlier hop stays.
	 * The target is processed before this method returns.
	 */
	protected void sendEvent(DeviceNotification deviceNotification, NotificationEvent event, Notification notification){
		NotificationEvent responseEvent = new NotificationEventImpl();
		responseEvent.setOriginNotificationID(deviceNotification.getId());
		responseEvent.setTargetNotification(notification);
		responseEvent.setContext(event.getContext());
		responseEvent.setStatus(event.getStatus());
		responseEvent.setCompanyName(event.getCompanyName());
		ScriptObject so = event.getScriptObject();
		
		// A DELINKED event gets no device, recipient or response variables at all.
		if (event.getStatus() != NotificationEventStatus.DELINKED) {
			so.createVariable(NotificationVariable.DEVICE_ID.toString(), deviceNotification.getRecipient().getId());
			so.createStrVariable(NotificationVariable.DEVICE_TARGET.toString(), deviceNotification.getRecipient().getNotificationTargetName());
			so.createVariable(NotificationVariable.DEVICE_NOTIFICATION_ID.toString(), new Long(deviceNotification.getId()));
			if (!so.variableExists(NotificationVariable.RECIPIENT_ID.toString())) {
				so.createVariable(NotificationVariable.RECIPIENT_ID.toString(), deviceNotification.getRecipient().getId());
			}
			if (!so.variableExists(NotificationVariable.RECIPIENT_TARGET.toString())) {
				so.createStrVariable(NotificationVariable.RECIPIENT_TARGET.toString(), deviceNotification.getRecipient().getNotificationTargetName());
			}
			if (!so.variableExists(NotificationVariable.RECIPIENT_NOTIFICATION_ID.toString())) {
				so.createVariable(NotificationVariable.RECIPIENT_NOTIFICATION_ID.toString(), new Long(deviceNotification.getId()));
			}
			if (!so.variableExists(NotificationVariable.DEVICECLASSIFICATION.toString())) {
				// DEVICECLASSIFICATION holds the device type as text, taken from getType_2 of the
				// device.
				so.createStrVariable(NotificationVariable.DEVICECLASSIFICATION.toString(), deviceNotification.getDevice().getType_2().toString());
			}
			// Only response events get the response marker, the reply text copied from the event's
			// own variables, and the id of the source notification that was answered.
			if (event.getStatus() == NotificationEventStatus.RECEIVED_RESPONSE) {
				if (!so.variableExists(NotificationVariable.RESPONSE_EVENT.toString())) {
					so.createStrVariable(NotificationVariable.RESPONSE_EVENT.toString(), NotificationEventStatus.RECEIVED_RESPONSE.toString());
				}
				if (!so.variableExists(NotificationVariable.REPLY.toString()) && event.variableExists(NotificationVariable.REPLY.toString())) {
					so.createStrVariable(NotificationVariable.REPLY.toString(), event.getStringValue((NotificationVariable.REPLY.toString())));
				}
				if (!so.variableExists(NotificationVariable.RESPONDER_SOURCE_NOTIFICATION_ID.toString())) {
					so.createVariable(NotificationVariable.RESPONDER_SOURCE_NOTIFICATION_ID.toString(), new Long(deviceNotification.getSourceNotification().getId()));
				}
			}
		}
		responseEvent.setScriptObject(so);
		logInfo(LogMessages.SEND_EVENT, event.getStatus(), notification.getId());
		notification.process(responseEvent);
	}
	
	/**
	 * Logs the current state and the event status as a warning and leaves the notification
	 * untouched.
	 */
	public void processDefault(DeviceNotification deviceNotification, NotificationEvent event) {
		logWarn(LogMessages.DEVICE_DEFAULT, this, event.getStatus());
	}
	
	/**
	 * The initial state: children are not yet published, the device is in coverage and there is no
	 * suspend. A publish audits creation and generates the children. A coverage check that finds
	 * the device inactive moves to CREATED_INACTIVE, so a later publish is only flagged.
	 */
	private static class CREATED extends DeviceNotificationState {

		public void processPublish(DeviceNotification deviceNotification, NotificationEvent event) {
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(deviceNotification.getEventId(), deviceNotification.getId(),
					TelviRoAuditEventType.DEVICE_NOTIFICATION_CREATED);
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
			generateChildren(deviceNotification, event);
			// generateChildren has already set PROCESSING; either way the notification leaves
			// CREATED here.
			deviceNotification.setState(DeviceNotificationState.PROCESSING);
		}

		public void processSuspend(DeviceNotification deviceNotification, NotificationEvent event) {
			deviceNotification.setState(DeviceNotificationState.CREATED_SUSPEND);
		}

		/**
		 * If isActive(now) is true, the device is inside its timeframe, so only the
		 * end-of-coverage check is scheduled and the state stays CREATED.
		 */
		public void processCheckCoverage(DeviceNotification deviceNotification, NotificationEvent event) {
			if (deviceNotification.getDevice().isActive(new Date())) {
				createOutOfCoverageEvent(deviceNotification, event);
			} else {
				createInCoverageEvent(deviceNotification, event);
				deviceNotification.setState(DeviceNotificationState.CREATED_INACTIVE);
			}
		}

		/**
		 * Purges this notification's stored events, marks it DELIVERED and relays the event to the
		 * children. The same three steps appear in the eight states from CREATED through
		 * CREATED_INACTIVE_SUSPEND. Setting the state before relaying means that a child calling
		 * back in finds DELIVERED, whose processDelivered only logs.
		 */
		public void processDelivered(DeviceNotification deviceNotification, NotificationEvent event) {
			event.getContext().getNotificationService().deleteAllNotificationEvents(deviceNotification.getId());
			deviceNotification.setState(DeviceNotificationState.DELIVERED);
			processChildren(deviceNotification, event);
		}

	}
	
	/**
	 * Children are published, but a suspend is in force while the device is in coverage. A resume
	 * returns to PROCESSING and relays the resume to the children. Losing coverage moves to
	 * INACTIVE_SUSPEND, so a later resume leads to INACTIVE rather than PROCESSING.
	 */
	private static class SUSPENDED extends DeviceNotificationState {

		public void processCheckCoverage(DeviceNotification deviceNotification, NotificationEvent event) {
			if (deviceNotification.getDevice().isActive(new Date())) {
				createOutOfCoverageEvent(deviceNotification, event);
			} else {
				createInCoverageEvent(deviceNotification, event);
				deviceNotification.setState(DeviceNotificationState.INACTIVE_SUSPEND);
			}			
		}

		public void processResume(DeviceNotification deviceNotification, NotificationEvent event) {
			deviceNotification.setState(DeviceNotificationState.PROCESSING);
			processChildren(deviceNotification, event);
		}

		public void processDelivered(DeviceNotification deviceNotification, NotificationEvent event) {
			event.getContext().getNotificationService().deleteAllNotificationEvents(deviceNotification.getId());
			deviceNotification.setState(DeviceNotificationState.DELIVERED);
			processChildren(deviceNotification, event);
		}

		/**
		 * Responses are still accepted while suspended. The reply is recorded, the event is tagged
		 * with the device type (overwriting any earlier value), the delivery status becomes
		 * RESPONDED and the event goes up to the parent.
		 */
		public void processReceivedResponse(DeviceNotification deviceNotification, NotificationEvent event) {
			processReceivedResponseAndAudit(deviceNotification, event);
			event.setStringValue(NotificationVariable.DEVICECLASSIFICATION.toString(), deviceNotification.getDevice().getType_2().toString());
			deviceNotification.setDeliveryStatus(DeliveryStatus.RESPONDED);
			sendEvent(deviceNotification, event, deviceNotification.getParent());
		}
		
	}
	
	/**
	 * Published but out of coverage. PROCESSING sends the children a SUSPEND when it moves here.
	 */
	private static class INACTIVE extends DeviceNotificationState {

		public void processSuspend(DeviceNotification deviceNotification, NotificationEvent event) {
			deviceNotification.setState(DeviceNotificationState.INACTIVE_SUSPEND);
		}

		/**
		 * The device is back in coverage. Schedule the end-of-coverage check, relay a fresh RESUME
		 * event to the children with this notification as both origin and target, then become
		 * PROCESSING.
		 */
		public void processCheckCoverage(DeviceNotification deviceNotification, NotificationEvent event) {
			if (deviceNotification.getDevice().isActive(new Date())) {
				createOutOfCoverageEvent(deviceNotification, event);
				NotificationEvent resumeEvent = event.getContext().getNotificationFactory().createNotificationEvent(deviceNotification, deviceNotification, event.getContext(),
						NotificationEventStatus.RESUME, new Date());
				processChildren(deviceNotification, resumeEvent);
				deviceNotification.setState(DeviceNotificationState.PROCESSING);
			} else {
				// Still out of coverage, so only the next check is scheduled and the state stays
				// INACTIVE.
				createInCoverageEvent(deviceNotification, event);
			}
		}

		public void processDelivered(DeviceNotification deviceNotification, NotificationEvent event) {
			event.getContext().getNotificationService().deleteAllNotificationEvents(deviceNotification.getId());
			deviceNotification.setState(DeviceNotificationState.DELIVERED);
			processChildren(deviceNotification, event);
		}

		/**
		 * Same response handling as in SUSPENDED; lack of coverage does not block replies.
		 */
		public void processReceivedResponse(DeviceNotification deviceNotification, NotificationEvent event) {
			processReceivedResponseAndAudit(deviceNotification, event);
			event.setStringValue(NotificationVariable.DEVICECLASSIFICATION.toString(), deviceNotification.getDevice().getType_2().toString());
			deviceNotification.setDeliveryStatus(DeliveryStatus.RESPONDED);
			sendEvent(deviceNotification, event, deviceNotification.getParent());
		}
		
	}
	
	/**
	 * Out of coverage and suspended, and each condition clears on its own. Returning coverage
	 * gives SUSPENDED and a resume gives INACTIVE. Only once both have cleared can the
	 * notification reach PROCESSING again.
	 */
	private static class INACTIVE_SUSPEND extends DeviceNotificationState {

		public void processCheckCoverage(DeviceNotification deviceNotification, NotificationEvent event) {
			if (deviceNotification.getDevice().isActive(new Date())) {
				createOutOfCoverageEvent(deviceNotification, event);
				deviceNotification.setState(DeviceNotificationState.SUSPENDED);
			} else {
				createInCoverageEvent(deviceNotification, event);
			}			
		}

		/**
		 * The resume is not relayed to the children because the device is still out of coverage.
		 * INACTIVE sends its own RESUME once coverage returns.
		 */
		public void processResume(DeviceNotification deviceNotification, NotificationEvent parentResumeEvent) {
			deviceNotification.setState(DeviceNotificationState.INACTIVE);
		}

		public void processDelivered(DeviceNotification deviceNotification, NotificationEvent event) {
			event.getContext().getNotificationService().deleteAllNotificationEvents(deviceNotification.getId());
			deviceNotification.setState(DeviceNotificationState.DELIVERED);
			processChildren(deviceNotification, event);
		}

		public void processReceivedResponse(DeviceNotification deviceNotification, NotificationEvent event) {
			processReceivedResponseAndAudit(deviceNotification, event);
			event.setStringValue(NotificationVariable.DEVICECLASSIFICATION.toString(), deviceNotification.getDevice().getType_2().toString());
			deviceNotification.setDeliveryStatus(DeliveryStatus.RESPONDED);
			sendEvent(deviceNotification, event, deviceNotification.getParent());
		}
		
	}
	
	/**
	 * The active delivery state: children exist, the device is in coverage and nothing is
	 * suspended. It handles provider and device feedback, delivery failure, suspension and
	 * coverage loss.
	 */
	private static class PROCESSING extends DeviceNotificationState {

		public void processCheckCoverage(DeviceNotification deviceNotification, NotificationEvent event) {
			if (deviceNotification.getDevice().isActive(new Date())) {
				createOutOfCoverageEvent(deviceNotification, event);
			} else {
				// Coverage is lost. Schedule the check for when coverage returns, become INACTIVE
				// and send the children a SUSPEND event. The in-coverage date carried by the
				// triggering check, set when createOutOfCoverageEvent scheduled it, is passed on
				// with the suspend.
				createInCoverageEvent(deviceNotification, event);
				deviceNotification.setState(DeviceNotificationState.INACTIVE);
				NotificationEvent parentSuspendEvent = event.getContext().getNotificationFactory().createNotificationEvent(deviceNotification, deviceNotification, event.getContext(),
						NotificationEventStatus.SUSPEND, new Date());
				parentSuspendEvent.setInCoverageDate(event.getInCoverageDate());
				processChildren(deviceNotification, parentSuspendEvent);
			}
		}

		/**
		 * The state becomes SUSPENDED in every case. The children are only suspended when the
		 * source notification does not allow out-of-coverage notifications; otherwise they keep
		 * running.
		 */
		public void processSuspend(DeviceNotification deviceNotification, NotificationEvent event) {
			deviceNotification.setState(DeviceNotificationState.SUSPENDED);
			if (!deviceNotification.getSourceNotification().isAllowOutOfCoverageNotifications()) {
				processChildren(deviceNotification, event);
			}
		}

		public void processDelivered(DeviceNotification deviceNotification, NotificationEvent event) {
			event.getContext().getNotificationService()
					.deleteAllNotificationEvents(deviceNotification.getId());
			deviceNotification.setState(DeviceNotificationState.DELIVERED);
			processChildren(deviceNotification, event);
		}
		
		public void processReceivedResponse(DeviceNotification deviceNotification, NotificationEvent event) {
			processReceivedResponseAndAudit(deviceNotification, event);
			// Unlike the other states, PROCESSING keeps a DEVICECLASSIFICATION that the event
			// already carries.
			if (!event.variableExists(NotificationVariable.DEVICECLASSIFICATION.toString())) {
				event.setStringValue(NotificationVariable.DEVICECLASSIFICATION.toString(), deviceNotification.getDevice().getType_2().toString());
			}
			deviceNotification.setDeliveryStatus(DeliveryStatus.RESPONDED);
			sendEvent(deviceNotification, event, deviceNotification.getParent());
		}
		
		/**
		 * Publishing again yields the children to try next. If there are any, the failure goes to
		 * the source notification first. Each new child, which must be a LiveNotification or the
		 * cast throws ClassCastException, then gets a PUBLISH event with no target date set,
		 * unlike in generateChildren. If none remain, delivery has failed for good.
		 */
		public void processDeliveryFailure(DeviceNotification deviceNotification, NotificationEvent event) {
			
			Set<Notification> children = deviceNotification.publish(event);
			
			if (!children.isEmpty()){
				sendEvent(deviceNotification, event, deviceNotification.getSourceNotification());

				for (Notification childNotification : children){
					LiveNotification liveChild = (LiveNotification) childNotification;
					NotificationEvent publishEvent = new NotificationEventImpl();
					publishEvent.setOriginNotificationID(deviceNotification.getId());
					publishEvent.setTargetNotification(liveChild);
					publishEvent.setStatus(NotificationEventStatus.PUBLISH);
					publishEvent.setContext(event.getContext());
					publishEvent.setCompanyName(event.getCompanyName());
					
					liveChild.process(publishEvent);
				}
			}else {
				// The incoming event is rewritten to DELIVERY_FAILURE and reused for both the
				// parent and the source notification. Voice devices end in DELIVERED and all
				// others in DELINKED. A later response to a non-voice device is then answered with
				// an error message.
				event.setStatus(NotificationEventStatus.DELIVERY_FAILURE);
				deviceNotification.setDeliveryStatus(DeliveryStatus.FAILED);
				
				if (deviceNotification.getDevice().getType_2().equals(DeviceType.VOICE)) {
					deviceNotification.setState(DeviceNotificationState.DELIVERED);
				} else {
					deviceNotification.setState(DeviceNotificationState.DELINKED);
				}
				sendEvent(deviceNotification, event, deviceNotification.getParent());
				sendEvent(deviceNotification, event, deviceNotification.getSourceNotification());
			}			
		}

		/**
		 * Reports success upward only once every child reports delivered, and the loop stops at
		 * the first undelivered child. With no children the flag stays true, so the notification
		 * counts as delivered. Example: with three children where the second is undelivered, the
		 * third is never checked and nothing is sent.
		 */
		public void processProviderDelivered(DeviceNotification deviceNotification, NotificationEvent event) {
			boolean delivered = true;
			
			Iterator<? extends LiveNotification> iter = deviceNotification.getChildrenIterator();
			while(iter.hasNext() && delivered){
				LiveNotification liveNotification = iter.next();
				delivered = liveNotification.isDelivered();
			}
				
			if (delivered) {
				deviceNotification.setDelivered(true);
				deviceNotification.setDeliveryStatus(DeliveryStatus.DELIVERED);
				event.setStatus(NotificationEventStatus.SUCCESSFUL_DELIVERY);
				Notification targetNotification = deviceNotification.getParent();
				sendEvent(deviceNotification, event, targetNotification);
			}
		}

		/**
		 * Read receipts go to the source notification, not the parent, with no change of state.
		 */
		public void processDeviceRead(DeviceNotification deviceNotification, NotificationEvent event) {
			sendEvent(deviceNotification, event, deviceNotification.getSourceNotification());
		}

		public void processDeviceDelivered(DeviceNotification deviceNotification, NotificationEvent event) {
			// For a voice device, delivery is recorded unless a response was already seen, so
			// DELIVERED never overwrites RESPONDED. Other device types keep their status.
			if (deviceNotification.getDevice().getType_2().equals(DeviceType.VOICE) && !deviceNotification.getDeliveryStatus().equals(DeliveryStatus.RESPONDED)) {
				deviceNotification.setDeliveryStatus(DeliveryStatus.DELIVERED);
			}
			sendEvent(deviceNotification, event, deviceNotification.getSourceNotification());
		}

		/**
		 * A single failed attempt is only reported to the source notification; state and delivery
		 * status stay as they are.
		 */
		public void processDeviceAttemptFailure(DeviceNotification deviceNotification, NotificationEvent event) {
			sendEvent(deviceNotification, event, deviceNotification.getSourceNotification());
		}
		
	}
	
	/**
	 * Not yet published and suspended while in coverage. A resume publishes if a publish was
	 * flagged, clearing the flag and moving to PROCESSING. Otherwise it returns to CREATED to wait
	 * for a publish.
	 */
	private static class CREATED_SUSPEND extends DeviceNotificationState {

		public void processPublish(DeviceNotification deviceNotification, NotificationEvent event) {
			deviceNotification.setPublishOnActivate(true);
		}

		public void processCheckCoverage(DeviceNotification deviceNotification, NotificationEvent event) {
			if (deviceNotification.getDevice().isActive(new Date())) {
				createOutOfCoverageEvent(deviceNotification, event);
			} else {
				createInCoverageEvent(deviceNotification, event);
				deviceNotification.setState(DeviceNotificationState.CREATED_INACTIVE_SUSPEND);
			}
		}

		public void processResume(DeviceNotification deviceNotification, NotificationEvent event) {
			if (deviceNotification.isPublishOnActivate()) {
				generateChildren(deviceNotification, event);
				deviceNotification.setPublishOnActivate(false);
				deviceNotification.setState(DeviceNotificationState.PROCESSING);
			} else {
				deviceNotification.setState(DeviceNotificationState.CREATED);
			}
		}

		public void processDelivered(DeviceNotification deviceNotification, NotificationEvent event) {
			event.getContext().getNotificationService()
					.deleteAllNotificationEvents(deviceNotification.getId());
			deviceNotification.setState(DeviceNotificationState.DELIVERED);
			processChildren(deviceNotification, event);
		}

	}
	
	/**
	 * Not yet published and out of coverage.
	 */
	private static class CREATED_INACTIVE extends DeviceNotificationState {

		public void processPublish(DeviceNotification deviceNotification, NotificationEvent event) {
			//Only flag the publish here; it fires once the device comes into coverage.
			deviceNotification.setPublishOnActivate(true);
		}

		public void processSuspend(DeviceNotification deviceNotification, NotificationEvent event) {
			deviceNotification.setState(DeviceNotificationState.CREATED_INACTIVE_SUSPEND);
		}

		/**
		 * Coverage is back. Schedule the end-of-coverage check, then publish if a publish was held
		 * back, or else return to CREATED. The triggering CHECK_COVERAGE event is the one handed
		 * to generateChildren and so to deviceNotification.publish.
		 */
		public void processCheckCoverage(DeviceNotification deviceNotification, NotificationEvent event) {
			if (deviceNotification.getDevice().isActive(new Date())) {
				createOutOfCoverageEvent(deviceNotification, event);
				if(deviceNotification.isPublishOnActivate()){
					generateChildren(deviceNotification, event);
					deviceNotification.setPublishOnActivate(false);
					deviceNotification.setState(DeviceNotificationState.PROCESSING);
				}else {
					deviceNotification.setState(DeviceNotificationState.CREATED);
				}
			} else {
				createInCoverageEvent(deviceNotification, event);
			}			
		}

		public void processDelivered(DeviceNotification deviceNotification, NotificationEvent event) {
			event.getContext().getNotificationService()
					.deleteAllNotificationEvents(deviceNotification.getId());
			deviceNotification.setState(DeviceNotificationState.DELIVERED);
			processChildren(deviceNotification, event);
		}
		
	}
	
	/**
	 * Not yet published, out of coverage and suspended. Each condition clears separately: coverage
	 * gives CREATED_SUSPEND and a resume gives CREATED_INACTIVE. A publish only sets the flag that
	 * those states act on later.
	 */
	private static class CREATED_INACTIVE_SUSPEND extends DeviceNotificationState {

		public void processPublish(DeviceNotification deviceNotification, NotificationEvent event) {
			deviceNotification.setPublishOnActivate(true);
		}

		public void processCheckCoverage(DeviceNotification deviceNotification, NotificationEvent event) {
			if (deviceNotification.getDevice().isActive(new Date())) {
				createOutOfCoverageEvent(deviceNotification, event);
				deviceNotification.setState(DeviceNotificationState.CREATED_SUSPEND);
			} else {
				createInCoverageEvent(deviceNotification, event);
			}			
		}

		public void processResume(DeviceNotification deviceNotification, NotificationEvent parentResumeEvent) {
			deviceNotification.setState(DeviceNotificationState.CREATED_INACTIVE);
		}

		public void processDelivered(DeviceNotification deviceNotification, NotificationEvent event) {
			event.getContext().getNotificationService()
					.deleteAllNotificationEvents(deviceNotification.getId());
			deviceNotification.setState(DeviceNotificationState.DELIVERED);
			processChildren(deviceNotification, event);
		}
		
	}
	
	/**
	 * Delivery is finished. A repeated delivered event is only logged, but responses are still
	 * recorded and sent to the parent.
	 */
	private static class DELIVERED extends DeviceNotificationState {

		public void processDelivered(DeviceNotification deviceNotification, NotificationEvent event) {
			logDebug(LogMessages.ALREADY_DELIVERED);
		}

		public void processReceivedResponse(DeviceNotification deviceNotification, NotificationEvent event) {
			processReceivedResponseAndAudit(deviceNotification, event);
			event.setStringValue(NotificationVariable.DEVICECLASSIFICATION.toString(), deviceNotification.getDevice().getType_2().toString());
			deviceNotification.setDeliveryStatus(DeliveryStatus.RESPONDED);
			sendEvent(deviceNotification, event, deviceNotification.getParent());
		}
		
	}
	
	/**
	 * Entered through processDelinked, or through a final delivery failure on a non-voice device.
	 * Late provider confirmations still report success to the parent. A response is answered with
	 * an error message to the device instead of being recorded.
	 */
	private static class DELINKED extends DeviceNotificationState {

		public void processProviderDelivered(DeviceNotification deviceNotification, NotificationEvent event) {
			boolean delivered = true;
			
			Iterator<? extends LiveNotification> iter = deviceNotification.getChildrenIterator();
			while(iter.hasNext() && delivered){
				LiveNotification liveNotification = iter.next();
				delivered = liveNotification.isDelivered();
			}
				
			if (delivered) {
				deviceNotification.setDelivered(true);
				deviceNotification.setDeliveryStatus(DeliveryStatus.DELIVERED);
				event.setStatus(NotificationEventStatus.SUCCESSFUL_DELIVERY);
				Notification targetNotification = deviceNotification.getParent();
				sendEvent(deviceNotification, event, targetNotification);
			}
		}
		
		public void processReceivedResponse(DeviceNotification deviceNotification, NotificationEvent event) {
			Long targetEventID = deviceNotification.getEvent().getId();
			String oldMessage = "";
			// The previous message stays empty when the event carries no MESSAGE, and a warning is
			// logged.
			if (event.variableExists(NotificationVariable.MESSAGE.toString())) {
				oldMessage = event.getStringValue(NotificationVariable.MESSAGE.toString());
			} else {
				logWarn(LogMessages.FAILED_TO_GET_PREVIOUS_MSG);
			}
			String responseSubject;
			String responseMessage;
			PropertyResourceBundle prb = event.getContext().getUserStrings();
			// While the owning event is ACTIVE or SUSPENDED, the reply is refused because this
			// recipient was delinked; any other event status is treated as terminated. Both
			// messages take the event id as argument {0}. With a plain {0}, MessageFormat writes a
			// Long such as 12345 as 12,345 in an English locale. A missing key makes the bundle
			// throw MissingResourceException.
			if (deviceNotification.getEvent().getStatus() == EventStatus.ACTIVE || 
					deviceNotification.getEvent().getStatus() == EventStatus.SUSPENDED) {
				responseSubject = prb.getString("INVALID_RESPONSE_RECIPIENT_DELINKED_SUBJECT");
				responseMessage = MessageFormat.format(prb.getString("INVALID_RESPONSE_RECIPIENT_DELINKED_MSG"),
						new Object[]{targetEventID});
				
			} else {
				responseSubject = prb.getString("INVALID_RESPONSE_EVENT_TERMINATED_SUBJECT");
				responseMessage = MessageFormat.format(prb.getString("INVALID_RESPONSE_EVENT_TERMINATED_MSG"), new Object[]{targetEventID});
			}
			event.getContext().getNotificationService().injectErrorResponse(responseSubject, responseMessage, targetEventID, 
					deviceNotification.getDevice(), oldMessage);	
		}
	}
	
	/**
	 * Defines no handlers: only the shared processRequeue and processDelinked act here, and every
	 * other event is just logged.
	 */
	private static class RECIPIENT_DELETED extends DeviceNotificationState {
		
	}

	/**
	 * Stores a reply only if the event carries REPLY. The owning event's domain maps the reply
	 * text to a Contribution, and the response is added with the current time and the device type.
	 * Without REPLY nothing is recorded, though the callers still set RESPONDED.
	 */
	protected void processReceivedResponseAndAudit(DeviceNotification deviceNotification, NotificationEvent event) {
		if (event.variableExists(NotificationVariable.REPLY.toString())) {
			String reply = event.getStringValue(NotificationVariable.REPLY.toString());
			Contribution received = deviceNotification.getEvent().getDomain().getContributionForResponse(reply);
			DeviceType deviceType = deviceNotification.getDevice().getType_2();
			deviceNotification.addNotificationResponse(reply, new Date(), deviceType, received);
		}
	}
	
	/**
	 * Marks the notification DELINKED and cancels its delivery status, unless a voice device
	 * already reached DELIVERED or RESPONDED. It then purges its stored events, relays the event
	 * to every child through sendEvent, and finally deactivates the notification. When the event
	 * status is DELINKED, sendEvent adds no script variables.
	 */
	public void processDelinked(DeviceNotification deviceNotification, NotificationEvent event) {
		deviceNotification.setState(DeviceNotificationState.DELINKED);
		if (deviceNotification.getDevice().getType_2().equals(DeviceType.VOICE) 
			&& (deviceNotification.getDeliveryStatus().equals(DeliveryStatus.DELIVERED) 
				|| deviceNotification.getDeliveryStatus().equals(DeliveryStatus.RESPONDED))) {
			logInfo(LogMessages.VOICE_DELIVERED_OR_RESPONDED);
		} else {
			deviceNotification.setDeliveryStatus(DeliveryStatus.CANCELLED);
		}
		event.getContext().getNotificationService().deleteAllNotificationEvents(deviceNotification.getId());
		Iterator<? extends LiveNotification> itr = deviceNotification.getChildrenIterator();
		
		while(itr.hasNext()){
			LiveNotification notification = itr.next();
			sendEvent(deviceNotification, event, notification);
		}
		deviceNotification.setActive(false);
	}

	/**
	 * Turns a constant-style state name into display text. Index 0 is kept as is, an underscore
	 * becomes a space and capitalizes the next character, and every other character is lowercased.
	 * For example, INACTIVE_SUSPEND becomes Inactive Suspend. An empty name comes back empty; a
	 * null name makes the StringBuffer constructor throw NullPointerException.
	 */
	public String getFormattedName() {
		String name = getName();
		StringBuffer sb = new StringBuffer(name);
		boolean nextCaps = false;
		
		for(int i = 1; i < sb.length(); i++){
			char current = sb.charAt(i);
			
			if(current == '_'){
				sb.setCharAt(i, ' ');
				nextCaps = true;
			}else if(nextCaps){
				sb.setCharAt(i, Character.toUpperCase(current));
				nextCaps = false;
			}else{
				sb.setCharAt(i, Character.toLowerCase(current));
			}
		}
		
		return sb.toString();
	}
	
	/**
	 * Asks the notification to publish, which returns its new children. Each child gets its own
	 * PUBLISH event stamped with the current time, with this notification as origin, and is
	 * processed before the next one. The state becomes PROCESSING even when the set is empty.
	 */
	protected void generateChildren(DeviceNotification deviceNotification, NotificationEvent event){
		Set<Notification> children = deviceNotification.publish(event);
		
		for (Notification child : children){
			NotificationEvent publishEvent = new NotificationEventImpl();
			publishEvent.setOriginNotificationID(deviceNotification.getId());
			publishEvent.setTargetNotification(child);
			publishEvent.setContext(event.getContext());
			publishEvent.setStatus(NotificationEventStatus.PUBLISH);
			publishEvent.setTargetDate(new Date());
			publishEvent.setCompanyName(event.getCompanyName());
			child.process(publishEvent);
		}
		
		deviceNotification.setState(PROCESSING);
	}
	
	/**
	 * Called while the device is in coverage. It asks the timeframe when coverage ends between now
	 * and the source notification's end date. If that moment comes before the end date, a
	 * CHECK_COVERAGE event is offered to the context 1000 milliseconds after it, so a boundary at
	 * 17:00:00 gives a check at 17:00:01. The next start of coverage travels on the event, and the
	 * stored start of next shift is cleared. If no boundary comes before the end date, nothing is
	 * scheduled and the chain of checks stops.
	 */
	protected void createOutOfCoverageEvent(DeviceNotification deviceNotification, NotificationEvent event) {
		//find lapse time to timeWindow
		DeviceTimeframe deviceTimeframe = deviceNotification.getDevice().getDeviceTimeframe();
		Date endPeriod = deviceNotification.getSourceNotification().getNotificationEndDate();
		Date outOfCoverage = deviceTimeframe.getOutOfCoverageTime(new Date(), endPeriod);
		Date inCoverage = deviceTimeframe.getNextActiveTimeframe(new Date());
		
		if (outOfCoverage != null && outOfCoverage.before(endPeriod)) {
			NotificationEvent suspendEvent = new NotificationEventImpl();
			deviceNotification.setStartOfNextShift(null);
			suspendEvent.setOriginNotificationID(deviceNotification.getId());
			suspendEvent.setTargetNotification(deviceNotification);
			suspendEvent.setContext(event.getContext());
			suspendEvent.setStatus(NotificationEventStatus.CHECK_COVERAGE);
			suspendEvent.setTargetDate(new Date(outOfCoverage.getTime() + TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS)));
			suspendEvent.setInCoverageDate(inCoverage);
			suspendEvent.setCompanyName(event.getCompanyName());
			event.getContext().offer(suspendEvent);
		}
	}
	
	/**
	 * The counterpart for a device out of coverage. It finds when coverage next starts before the
	 * end date, records that moment as the start of next shift, and schedules a CHECK_COVERAGE
	 * just past it, so a start at 08:00:00 gives a check at 08:00:01. With no start before the end
	 * date, nothing is scheduled and the start of next shift keeps its old value.
	 */
	protected void createInCoverageEvent(DeviceNotification deviceNotification, NotificationEvent event) {
		//find lapse time to timeWindow
		DeviceTimeframe deviceTimeframe = deviceNotification.getDevice().getDeviceTimeframe();
		Date endPeriod = deviceNotification.getSourceNotification().getNotificationEndDate();
		Date startTime = deviceTimeframe.getInCoverageTime(new Date(), endPeriod);
		
		if (startTime != null && startTime.before(endPeriod)) {
			NotificationEvent resumeEvent = new NotificationEventImpl();
			deviceNotification.setStartOfNextShift(startTime);
			resumeEvent.setOriginNotificationID(deviceNotification.getId());
			resumeEvent.setTargetNotification(deviceNotification);
			resumeEvent.setContext(event.getContext());
			resumeEvent.setStatus(NotificationEventStatus.CHECK_COVERAGE);
			//fires one second after the timeframe starts
			resumeEvent.setTargetDate(new Date(startTime.getTime() + TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS)));
			resumeEvent.setCompanyName(event.getCompanyName());
			event.getContext().offer(resumeEvent);
		}
	}

	
}

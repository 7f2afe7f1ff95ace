/*
 * Runs group notifications as a state machine: each state is one shared singleton, and a group's
 * current state handles each incoming NotificationEvent through the matching process method, which
 * falls back to a logged warning. Going down, publishing expands the group into child
 * notifications that are processed at once, and delinking, suspending, resuming or delivering hand
 * the same event to each child. Going up, delivery results and responses are turned into new
 * events aimed at the group's parent by sendEvent, which adds group and recipient variables to the
 * script object. All per-group data lives on the GroupNotification passed in, so the states keep
 * none.
 */
package com.mitebex.apex.model.notifications.group;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.model.Contribution;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventImpl;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.NotificationState;
import com.mitebex.apex.model.notifications.NotificationVariable;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;

import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import org.springframework.beans.factory.annotation.Configurable;

/**
 * Spring's Configurable annotation lets these singletons, built with new, still receive Spring
 * configuration.
 */
@Configurable("groupNotificationState")
public abstract class GroupNotificationState extends NotificationState {

	/**
	 * One instance per state, shared by every group; handlers receive the group as a parameter, so
	 * no per-group field may be added here.
	 */
	public static final GroupNotificationState CREATED = new GroupNotificationStateCreated();
	public static final GroupNotificationState SUSPENDED = new GroupNotificationStateSuspended();
	public static final GroupNotificationState PROCESSING = new GroupNotificationStateProcessing();
	public static final GroupNotificationState CREATED_SUSPEND = new GroupNotificationStateCreatedSuspend();
	public static final GroupNotificationState DELIVERED = new GroupNotificationStateDelivered();
	public static final GroupNotificationState DELINKED = new GroupNotificationStateDelinked();
	public static final GroupNotificationState RECIPIENT_DELETED = new GroupNotificationStateRecipientDeleted();

    private static final GroupNotificationState values[] = {CREATED, 
    											 SUSPENDED, 
    											 PROCESSING,
    											 CREATED_SUSPEND, 
    											 DELIVERED,
    											 DELINKED,
    											 RECIPIENT_DELETED
    												};

    public static GroupNotificationState[] values(){
        return values;
    }
    
    /**
     * Fallback for events a state does not expect: logs the state and event status as a warning
     * and changes nothing.
     */
    public void processDefault(GroupNotification gn, NotificationEvent event) {
    	this.logWarn(LogMessages.GROUP_DEFAULT, new Object[] { this, event.getStatus() });
    }
    
    public void processPublish(GroupNotification gn, NotificationEvent event) {
    	processDefault(gn, event);
    }
    
    public void processDelivered(GroupNotification gn, NotificationEvent event) {
    	processDefault(gn, event);
    }
    
    public void processDeliveryFailure(GroupNotification gn, NotificationEvent event) {
    	processDefault(gn, event);
    }
    
    /**
     * Even this default logs the warning first, then records a reply in the group's response
     * history.
     */
    public void processReceivedResponse(GroupNotification gn, NotificationEvent event) {
    	processDefault(gn, event);
    	DeviceType dt = DeviceType.BROWSER;
    	
    	if (event.variableExists(NotificationVariable.DEVICECLASSIFICATION.toString())) {
    		// DeviceType.valueOf throws IllegalArgumentException if the string names no constant.
    		dt = DeviceType.valueOf(event.getStringValue(NotificationVariable.DEVICECLASSIFICATION.toString()));
    	}
    	
    	// A reply is recorded only when no device classification is present, so dt is always
    	// BROWSER when passed on below.
    	if (event.variableExists(NotificationVariable.REPLY.toString()) && !event.variableExists(NotificationVariable.DEVICECLASSIFICATION.toString())) {
    		// only log app responses here
    		String resp = event.getStringValue(NotificationVariable.REPLY.toString());
    		Contribution c = gn.getEvent().getDomain().getContributionForResponse(resp);
    		gn.addNotificationResponse(resp, new Date(), dt, c);
        }
    }    
    
    
    public void processSuccessfulDelivery(GroupNotification gn, NotificationEvent event) {
    	processDefault(gn, event);
    }

    public void processSuspend(GroupNotification gn, NotificationEvent event) {
    	processDefault(gn, event);
    }

    public void processEscalate(GroupNotification gn, NotificationEvent event) {
    	processDefault(gn, event);
    }    

    public void processResume(GroupNotification gn, NotificationEvent event) {
    	processDefault(gn, event);
    }


    /**
     * Works the same in every state: the group's queued events are deleted, it is marked DELINKED
     * and CANCELLED before the event reaches its children, and only then made inactive.
     */
    public void processDelinked(GroupNotification gn, NotificationEvent event) {
    	event.getContext().getNotificationService().deleteAllNotificationEvents(gn.getId());

   		gn.setState(GroupNotificationState.DELINKED);
   		gn.setDeliveryStatus(DeliveryStatus.CANCELLED);
   		
   		processChildren(gn, event);

   		gn.setActive(false);
    }


	public void processRequeue(GroupNotification gn, NotificationEvent event) {
		// A delinked group only records an audit event; any other state queues a new event with
		// the incoming status for each child, due at once.
		if (this == (GroupNotificationState.DELINKED)) {
			NotificationAuditEvent ae = NotificationAuditEvent.createEvent(gn.getEventId(), gn.getId(), TelviRoAuditEventType.NOTIFICATION_DELINKED_CANNOT_REQUEUE);
			getAuditService().saveOrUpdateAuditEvent(ae);		
		} else {		
			for (Notification nChild : gn.getChildren()) { 
				this.sendEvent(gn, event, nChild, event.getStatus(), 0);
			}
		}
	}

	/**
     * send event to all children in parent's state
     * @param parent
     * @param event
     */
    protected void processChildren(final GroupNotification parent, final NotificationEvent event) {
    	// The same event object is handed to each child in turn, synchronously.
    	for (Iterator<Notification> i = parent.getChildrenIterator(); i.hasNext();) {
    		Notification nChild = i.next();
    		
    		nChild.process(event);
    	}
    }
    
    /**
     * Queues a new event with the given status for the target notification,
     * adding the group variables to the script object of the incoming event.
     * @param gParent
     * @param _event
     * @param target
     * @param ness
     * @param ntime delay in milliseconds
     */
    protected void sendEvent(GroupNotification gParent, NotificationEvent _event, Notification target, NotificationEventStatus ness, long ntime) {
		// Fresh event aimed at target with the group as origin, reusing the incoming context and
		// company name; the delay is added to now, so 0 makes it due immediately.
		final NotificationEvent event = new NotificationEventImpl();

		event.setOriginNotificationID(gParent.getId());
		event.setTargetNotification(target);
		event.setContext(_event.getContext());
		event.setStatus(ness);
		event.setTargetDate(new Date(System.currentTimeMillis() + ntime));
		event.setCompanyName(_event.getCompanyName());

		// the new event which we set a modified script engine
		ScriptObject sc = _event.getScriptObject();
		// A DELINKED event gets no variables. Otherwise the group variables are written each time,
		// while recipient and response variables are created only if absent, so values already on
		// the script object are kept.
		if (ness!=NotificationEventStatus.DELINKED) {
			sc.createVariable(NotificationVariable.GROUP_ID.toString(), new Long(gParent.getRecipient().getId()));
			sc.createStrVariable(NotificationVariable.GROUP_TARGET.toString(), gParent.getRecipient().getNotificationTargetName());
			sc.createVariable(NotificationVariable.GROUP_NOTIFICATION_ID.toString(), new Long(gParent.getId()));
			if (!sc.variableExists(NotificationVariable.RECIPIENT_ID.toString())) {
				sc.createVariable(NotificationVariable.RECIPIENT_ID.toString(), gParent.getRecipient().getId());
			}
			if (!sc.variableExists(NotificationVariable.RECIPIENT_TARGET.toString())) {
				sc.createStrVariable(NotificationVariable.RECIPIENT_TARGET.toString(), gParent.getRecipient().getNotificationTargetName());
			}
			if (!sc.variableExists(NotificationVariable.RECIPIENT_NOTIFICATION_ID.toString())) {
				sc.createVariable(NotificationVariable.RECIPIENT_NOTIFICATION_ID.toString(), new Long(gParent.getId()));
			}
			// Response variables are added only for a received response; the responder source id
			// is the group's source notification id.
			if (_event.getStatus()==NotificationEventStatus.RECEIVED_RESPONSE) {
				if (!sc.variableExists(NotificationVariable.RESPONSE_EVENT.toString())) {
					sc.createStrVariable(NotificationVariable.RESPONSE_EVENT.toString(), 
									NotificationEventStatus.RECEIVED_RESPONSE.toString());
				}
				if (!sc.variableExists(NotificationVariable.REPLY.toString()) 
						&& _event.variableExists(NotificationVariable.REPLY.toString())) {
					sc.createStrVariable(NotificationVariable.REPLY.toString(), _event.getStringValue(NotificationVariable.REPLY.toString()));
				}
				if (!sc.variableExists(NotificationVariable.RESPONDER_SOURCE_NOTIFICATION_ID.toString())) {
					sc.createVariable(NotificationVariable.RESPONDER_SOURCE_NOTIFICATION_ID.toString(), 
									  new Long(gParent.getSourceNotification().getId()));
				}
			}
		}
		// The script object from the incoming event, with its added variables, goes onto the new
		// event, which is handed to the context's offer rather than processed here.
		event.setScriptObject(sc);
 
		_event.getContext().offer(event);
	}
	
	/**
	 * checks if all children attempted and target has been delivered to
	 * @param gn
	 * @param event
	 */
	protected void checkAndSetAttempted(GroupNotification gn, NotificationEvent event) {
		NotificationService ns = event.getContext().getNotificationService();
		
		// check to see if all children are attempted.
		if ((!gn.isAttempted()) && ns.unattemptedChildCount(gn, ns.getNotification(event.getOriginNotificationID()))<=0) {
			gn.setAttempted(true);
		}
		
		// Only an attempted group whose status is not already one of these four gets a final
		// status; a status in the list is left alone.
		if (gn.isAttempted() && 
				(gn.getDeliveryStatus()!= DeliveryStatus.FAILED &&
				 gn.getDeliveryStatus()!= DeliveryStatus.DELIVERED &&
				 gn.getDeliveryStatus()!= DeliveryStatus.DEVICE_DELIVERED &&
				 gn.getDeliveryStatus()!= DeliveryStatus.DEVICE_READ
				 )) {
			// This flag is true only when the origin notification is FAILED and no child is
			// non-failed. Example: origin FAILED with 0 non-failed children gives FAILED; origin
			// FAILED with 1 non-failed child, or any other origin status, gives DELIVERED.
			boolean isChildDeliverySuccess = false;
			
			final Notification parentNotfication = ns.getNotification(event.getOriginNotificationID());
			
			// check to see if all children are failed
			isChildDeliverySuccess = (
											parentNotfication.getDeliveryStatus() == DeliveryStatus.FAILED
									 	&&	(ns.nonFailedChildCount(gn, parentNotfication) < 1)			
									);
			
			if (isChildDeliverySuccess) {
				gn.setDeliveryStatus(DeliveryStatus.FAILED);
			} else {
				gn.setDeliveryStatus(DeliveryStatus.DELIVERED);
			}
		}

	}    
	
	/**
	 * Checks whether a group notification among the ancestors, up to the source
	 * notification, targets the same recipient.
	 * @param gn
	 * @param event
	 * @return true if a cycle would be created
	 */
	protected boolean isToCreateCycle(GroupNotification gn, NotificationEvent event) {
		boolean bRet = false;
		Notification nSib = gn.getParent();
		Recipient r = gn.getRecipient();

		// Walks up from the parent until the top or the source notification, which itself is not
		// checked; only GROUP ancestors are loaded and compared by recipient id. Example: group B
		// for recipient 7 under group A for recipient 7 finds A and returns true.
		while (nSib!=null && nSib.getId()!= gn.getSourceNotification().getId())
		{
		
			if (nSib.getCategory() == NotificationCategory.GROUP) {
				GroupNotification gn1 = event.getContext().getNotificationService().getGroupNotification(nSib.getId());
				Recipient r1 = gn1.getRecipient();
				if (r.getId() == r1.getId()) {
					bRet = true; 
					break;
				}
			} 
			nSib = nSib.getParent();
		}

		return bRet;
	}
	
	/**
	 * Turns the state name into words: underscores become spaces, the letter after
	 * an underscore is upper case and the other letters after the first are lower case.
	 */
	public String getFormattedName() {
		StringBuffer sb = new StringBuffer(getName());
		boolean bNextUpper = false;
		char ch = 0;
		// Starting at index 1 keeps the first character as is; CREATED_SUSPEND becomes C, then
		// reated, a space, S, uspend, giving Created Suspend.
		for (int i=1; i<sb.length();i++) {
			ch = sb.charAt(i);
			if (ch == '_') {
				sb.setCharAt(i, ' ');
				bNextUpper = true;
				continue;
			}
			if (bNextUpper) {
				sb.setCharAt(i, Character.toUpperCase(ch));
				bNextUpper = false;
			} else {
				sb.setCharAt(i, Character.toLowerCase(ch));
				
			}
				
		}
		
		return sb.toString();
	}

	/**
	 * generate all children given static aspect of the group notification such as recipient, escalation, devices 
	 * @param gn
	 * @param event
	 */
	protected void generateChildren(GroupNotification gn, NotificationEvent event) {
		Collection<Notification> nChildren;

		// A cycle stops expansion: the group is marked attempted, logged, audited and set DELINKED
		// with no child published, replacing a PROCESSING state set by the caller.
		if (isToCreateCycle(gn, event)) {
			gn.setAttempted(true);
			Recipient roriginal = gn.getRecipient();
			this.logWarn(LogMessages.CIRCULAR_REFERENCE_FOUND, new Object[] { roriginal.getNotificationTargetName() });
			NotificationAuditEvent ae = NotificationAuditEvent.createEvent(gn.getEventId(), gn.getId(), TelviRoAuditEventType.GROUP_CIRCULAR_REFERENCE);
			getAuditService().saveOrUpdateAuditEvent(ae);
			gn.setState(DELINKED);
			return;
		}
		// Each child built by publish gets its own PUBLISH event dated now and processes it
		// immediately, outside the context queue.
		nChildren = gn.publish(event);

		NotificationEvent nEvent = null;
		for (Iterator<Notification> i = nChildren.iterator(); i.hasNext(); ) {
			Notification nChild = i.next();
			nEvent = event.getContext().getNotificationFactory().createNotificationEvent(nChild,
				   					nChild, event.getContext(), NotificationEventStatus.PUBLISH, new Date() );
			nChild.process(nEvent);
		}
	}
	
	/**
	 * Any reply updates the last response value, time and contribution; it joins the response
	 * history, always as BROWSER, only without a device classification. Events with no reply
	 * change nothing.
	 */
	protected void processReceivedResponseAndAudit(final GroupNotification gn, NotificationEvent event) {
		if (event.variableExists(NotificationVariable.REPLY.toString())) {
			String resp = event.getStringValue(NotificationVariable.REPLY.toString());
			Contribution c = gn.getEvent().getDomain().getContributionForResponse(resp);
			gn.setLastResponseValue(resp);
			gn.setLastResponseReceived(new Date());
			gn.setLastResponseContribution(c);
			if (!event.variableExists(NotificationVariable.DEVICECLASSIFICATION.toString())) {
				gn.addNotificationResponse(resp, new Date(), DeviceType.BROWSER, c);
			}
		}
	}
	
	
}

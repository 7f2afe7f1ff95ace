/*
 * Drives a person-level notification through its lifecycle as a state machine, with one shared
 * singleton object per state. A PersonNotification holds one of these states and passes each
 * incoming NotificationEvent to the matching process* handler. The nested state classes override
 * the handlers that apply to them; anything else falls back to processDefault, which only logs a
 * warning. On publish, device notifications are generated as children, the state moves to
 * PROCESSING, and each child then gets its own PUBLISH event. Suspend, resume and delivered events
 * are passed down to the children. Delivery outcomes and responses are passed up to the parent
 * notification through sendEvent.
 */
package com.mitebex.apex.model.notifications.person;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.component.communication.messages.ProcessNotificationEventMessage;
import com.mitebex.apex.model.Contribution;
import com.mitebex.apex.model.Person;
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
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.model.notifications.live.LiveNotificationState;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.springframework.beans.factory.annotation.Configurable;

/**
 * The state objects have no instance fields, so one instance per state is shared by every
 * notification; all per-notification data (flags, delivery status, children) lives on the
 * PersonNotification passed to each handler, and getAuditService comes from the superclass.
 */
@Configurable(value = "personNotificationState")
public abstract class PersonNotificationState extends NotificationState {

    /**
     * Notification was created
     */
    public static final PersonNotificationState CREATED = new CREATED();

    /**
     * Notification was suspended after it was processing
     */
    public static final PersonNotificationState SUSPENDED = new SUSPENDED();

    /**
     * Notification is publishing content/delivering
     */
    public static final PersonNotificationState PROCESSING = new PROCESSING();

    /**
     * Notification was suspended before it was processing
     */
    public static final PersonNotificationState CREATED_SUSPEND = new CREATED_SUSPEND();
    /**
     * Notification was delivered
     */
    public static final PersonNotificationState DELIVERED = new DELIVERED();
    /**
     * Notification was delinked
     */
    public static final PersonNotificationState DELINKED = new DELINKED();

    /**
     * Notification recipient was deleted
     */
    public static final PersonNotificationState RECIPIENT_DELETED = new RECIPIENT_DELETED();

    /**
     * The order here is the order values() reports; the constants must be declared above this line
     * so the array is built from non-null instances.
     */
    private static final PersonNotificationState[] values =
            new PersonNotificationState[]{
            CREATED, SUSPENDED, PROCESSING, CREATED_SUSPEND, DELIVERED, DELINKED, RECIPIENT_DELETED
    };

    /**
     * Returns the shared array itself, so a caller that writes into it changes what every later
     * caller sees.
     */
    public static PersonNotificationState[] values() {
        return values;
    }

    /**
     * Initial state; publishing generates the device notifications and moves to PROCESSING.
     */
    private static class CREATED extends PersonNotificationState {

        /**
         * The order is required: the children are generated first, then the state is set, then the
         * children get their PUBLISH events. Because PROCESSING is set before
         * postGenerateChildrenEvent runs, an empty child set can still overwrite it with
         * DELIVERED.
         */
        public void processPublish(PersonNotification personNotification, NotificationEvent event) {

            // The returned set leaves out device notifications that are only kept for escalation,
            // so those are never published here.
            Set<Notification> notifications = generateChildren(personNotification, event);
            personNotification.setState(PROCESSING);

            // Warning - Do not migrate postGenerateChildrenEvent() back to AbstractPersonNotification
            //             Interceptor adds device messages that were just created.  If the device messages
            //             are not added yet the device may dead lock.
            postGenerateChildrenEvent(notifications, event, personNotification);
        }

        /**
         * Suspending before processing moves to CREATED_SUSPEND.
         */
        public void processSuspend(PersonNotification personNotification, NotificationEvent event) {
            // Nothing is forwarded to children here, unlike PROCESSING.processSuspend, so a later
            // resume goes through CREATED_SUSPEND.processResume.
            personNotification.setState(CREATED_SUSPEND);
        }

        /**
         * Delivery that arrives before publishing still closes the notification and pushes the
         * delivered event to any children.
         */
        public void processDelivered(PersonNotification personNotification, NotificationEvent event) {
            // clean up notification events if we were suspended before we processed
            event.getContext().getNotificationService().deleteAllNotificationEvents(personNotification.getId());
            personNotification.setState(DELIVERED);
            personNotification.setDeliveryStatus(DeliveryStatus.DELIVERED);
            // Only this path fills device content before the children are processed; the delivered
            // handlers of the other states skip this step.
            personNotification.populateDeviceContent(event.getContext());
            processChildren(personNotification, event);
        }
    }

    /**
     * Suspended after publishing: escalation requests are held back until resume, while responses
     * and delivery are still handled.
     */
    private static class SUSPENDED extends PersonNotificationState {

        /**
         * Resume goes back to PROCESSING and forwards the resume event to every child before any
         * deferred escalation is carried out.
         */
        public void processResume(PersonNotification personNotification, NotificationEvent event) {
            personNotification.setState(PROCESSING);
            processChildren(personNotification, event);
            // The flag is set by processEscalate while suspended. It is cleared after escalating
            // so a later suspend/resume cycle does not escalate again.
            if (personNotification.isEscalateOnActivate()) {
                personNotification.escalateMemberNotifications(event);
                personNotification.setEscalateOnActivate(false);
            }
        }

        /**
         * Escalation is only recorded here and is run by processResume.
         */
        public void processEscalate(PersonNotification personNotification, NotificationEvent event) {
            personNotification.setEscalateOnActivate(true);
        }

        public void processReceivedResponse(PersonNotification personNotification, NotificationEvent event) {
            processReceivedResponseAndAudit(personNotification, event);
        }

        /**
         * Removes the pending events for this notification before closing it, so later scheduled
         * events for it are not processed.
         */
        public void processDelivered(PersonNotification personNotification, NotificationEvent event) {
            event.getContext().getNotificationService().deleteAllNotificationEvents(personNotification.getId());
            personNotification.setState(DELIVERED);
            personNotification.setDeliveryStatus(DeliveryStatus.DELIVERED);
            processChildren(personNotification, event);
            }
        }

    /**
     * Processing means content has been published and the system is attempting to deliver
     */
    private static class PROCESSING extends PersonNotificationState {

        /**
         * The suspend event is pushed down so each device notification can suspend itself as well.
         */
        public void processSuspend(PersonNotification personNotification, NotificationEvent event) {
            personNotification.setState(SUSPENDED);
            processChildren(personNotification, event);
        }

        /**
         * Request from one of the devices to escalate
         */
        public void processEscalate(PersonNotification personNotification, NotificationEvent event) {
            // Escalation runs immediately while processing, unlike SUSPENDED, which defers it.
            personNotification.escalateMemberNotifications(event);
        }

        /**
         * A device has indicated that a delivery has failed; the failure is passed to the parent
         * only once every live notification has failed.
         */
        public void processDeliveryFailure(PersonNotification personNotification, NotificationEvent event) {
            // allFailed starts true and turns false at the first live notification that is not in
            // FAILURE. The break leaves only the inner loop, but the flag cannot become true
            // again. If there are no device notifications, or none has live children, the flag
            // stays true and failure is reported.
            boolean allFailed = true;
            Set<Notification> deviceNotifications = personNotification.getChildren();
            for (Notification child : deviceNotifications) {
                // Each child is converted to a DeviceNotification through the notification service
                // so that its own children, the live notifications, can be read.
                DeviceNotification deviceNotification = event.getContext().getNotificationService().castToDeviceNotification(child);
                Set<Notification> liveNotifications = deviceNotification.getChildren();
                for (Notification grandChild : liveNotifications) {
                    // The live notification is fetched again by id, and its state is read from
                    // that fetched copy rather than from the child set entry.
                    LiveNotification liveNotification = event.getContext().getNotificationService().getLiveNotificationById(grandChild.getId());
                    if (liveNotification.getState() != LiveNotificationState.FAILURE) {
                        allFailed = false;
                        break;
                    }
                }
            }
            // ok if all have failed then we have failed to deliver
            if (allFailed) {
                // The state stays PROCESSING; only the delivery flags change before the parent is
                // told.
                personNotification.setDelivered(false);
                personNotification.setAttempted(true);
                personNotification.setDeliveryStatus(DeliveryStatus.FAILED);
                // The incoming event's status is overwritten so it can be forwarded. Because
                // sendEvent tests this same event for RECEIVED_RESPONSE, no response variables are
                // added for this failure.
                event.setStatus(NotificationEventStatus.DELIVERY_FAILURE);
                // A delay of 0 makes sendEvent process the new event on the parent right away
                // instead of queuing it.
                sendEvent(personNotification, event, personNotification.getParent(), event.getStatus(), 0);
            }
        }

        /**
         * One successful device is enough to report success to the parent; unlike failure, there
         * is no check over the other children, and the state stays PROCESSING.
         */
        public void processSuccessfulDelivery(PersonNotification personNotification, NotificationEvent event) {
            personNotification.setDelivered(true);
            personNotification.setAttempted(true);
            personNotification.setDeliveryStatus(DeliveryStatus.DELIVERED);
            event.setStatus(NotificationEventStatus.SUCCESSFUL_DELIVERY);
            sendEvent(personNotification, event, personNotification.getParent(), event.getStatus(), 0);
        }

        /**
         * Delivered ends processing: pending events are removed, the state becomes DELIVERED, and
         * the event is pushed to every device notification.
         */
        public void processDelivered(PersonNotification personNotification, NotificationEvent event) {
            // clean up any timers that are scheduled
            event.getContext().getNotificationService().deleteAllNotificationEvents(personNotification.getId());
            personNotification.setState(DELIVERED);
            personNotification.setDeliveryStatus(DeliveryStatus.DELIVERED);
            processChildren(personNotification, event);

        }

        /**
         * A device has recognized a response
         */
        public void processReceivedResponse(PersonNotification personNotification, NotificationEvent event) {
            processReceivedResponseAndAudit(personNotification, event);
        }
    }

    /**
     *   Suspended before processing. On resume the content is published if a publish arrived
     *   while suspended, otherwise the notification returns to CREATED.
     *
     */
    private static class CREATED_SUSPEND extends PersonNotificationState {

        /**
         * Runs the same publish sequence as CREATED.processPublish, in the same order, but only if
         * a publish arrived while suspended.
         */
        public void processResume(PersonNotification personNotification, NotificationEvent event) {
            if (personNotification.isPublishOnActivate()) {
                Set<Notification> notifications = generateChildren(personNotification, event);
                personNotification.setState(PROCESSING);
                // The flag is cleared so a later suspend/resume cycle does not publish twice.
                personNotification.setPublishOnActivate(false);
                /*
                   Warning - Do not migrate postGenerateChildrenEvent() back to AbstractPersonNotification
                             Interceptor adds device messages that were just created.  If the device messages
                             are not added yet the device may dead lock.
                */
                postGenerateChildrenEvent(notifications, event, personNotification);
            }
            else {
                // no publish was requested while suspended, so go back to CREATED and wait for it
                personNotification.setState(CREATED);
            }
        }

        /**
         * Remember to publish once resumed
         */
        public void processPublish(PersonNotification personNotification, NotificationEvent event) {
            // The state stays CREATED_SUSPEND; processResume reads this flag.
            personNotification.setPublishOnActivate(true);
        }

        public void processReceivedResponse(PersonNotification personNotification, NotificationEvent event) {
            processReceivedResponseAndAudit(personNotification, event);
        }

        /**
         * Delivery while suspended before publishing closes the notification directly, without
         * populating device content as CREATED does.
         */
        public void processDelivered(PersonNotification personNotification, NotificationEvent event) {
            event.getContext().getNotificationService().deleteAllNotificationEvents(personNotification.getId());
            personNotification.setState(DELIVERED);
            personNotification.setDeliveryStatus(DeliveryStatus.DELIVERED);
            processChildren(personNotification, event);
        }
    }

    /**
     * A delivered notification still accepts responses; a second delivered event is only logged at
     * debug level and changes nothing.
     */
    private static class DELIVERED extends PersonNotificationState {

        public void processDelivered(PersonNotification personNotification, NotificationEvent event) {
            logDebug(LogMessages.ALREADY_DELIVERED);
        }

        public void processReceivedResponse(PersonNotification personNotification, NotificationEvent event) {
            processReceivedResponseAndAudit(personNotification, event);
        }
    }

    private static class DELINKED extends PersonNotificationState {
        /**
         * Overrides the base processDelinked, so a repeated delink does not delete events again,
         * write a second audit or forward to the children again.
         */
        public void processDelinked(PersonNotification personNotification, NotificationEvent event) {
            //can get duplicate delinking
        }
    }

    /**
     * Overrides nothing. Every event goes to processDefault except delink and requeue, whose base
     * implementations still act.
     */
    private static class RECIPIENT_DELETED extends PersonNotificationState {
    }

    /**
     * Holds state names rather than state objects, so callers can compare against a stored name.
     * It is filled once in the static block below.
     */
    private static HashSet<String> ACTIVE_STATES = new HashSet<String>(16);

    static {
        // Static initialisers run in textual order, so this block must stay below the state
        // constants or getName would be called on null.
        ACTIVE_STATES.add(PROCESSING.getName());
        ACTIVE_STATES.add(SUSPENDED.getName());
        ACTIVE_STATES.add(DELIVERED.getName());
    }

    /**
     * Returns the names of the states that are considered active
     */
    public static HashSet<String> getActiveStates() {
        // Returns the shared mutable set itself; anything a caller adds or removes changes the
        // result for every other caller.
        return ACTIVE_STATES;
    }

    /**
     * Shared fallback for any event a state does not handle: logs the current state and event
     * status and leaves the notification unchanged.
     */
    public void processDefault(PersonNotification personNotification, NotificationEvent event) {
        logWarn(LogMessages.PERSON_DEFAULT, this, event.getStatus());
    }

    /**
     * Every child is given the same event object, so each device notification sees the same status
     * and variables that reached this notification.
     */
    protected void processChildren(PersonNotification personNotification, NotificationEvent event) {
        for (Iterator<Notification> it = personNotification.getChildrenIterator(); it.hasNext();) {
            Notification child = it.next();
            child.process(event);
        }
    }

    /**
     * Builds a new event for targetNotification with this notification as origin. It copies the
     * context, company name and script object from personEvent, and fills in person variables
     * unless the target status is DELINKED.
     */
    protected void sendEvent(PersonNotification personNotification, NotificationEvent personEvent, Notification targetNotification, NotificationEventStatus targetEventStatus, long delay) {

        // a notification event is being sent
        NotificationEvent targetEvent = new NotificationEventImpl();

        // the origin is the sender
        targetEvent.setOriginNotificationID(personNotification.getId());

        // the target is the notification that will process the event
        targetEvent.setTargetNotification(targetNotification);

        // set the context
        targetEvent.setContext(personEvent.getContext());

        targetEvent.setStatus(targetEventStatus);

        // set the target date
        targetEvent.setTargetDate(new Date(System.currentTimeMillis() + delay));

        // setup the company name
        targetEvent.setCompanyName(personEvent.getCompanyName());

        ScriptObject vns = personEvent.getScriptObject();
        
        // Delink events carry no person or recipient variables.
        if (targetEventStatus != NotificationEventStatus.DELINKED) {
            // PERSON_* variables are written on every call, whereas the RECIPIENT_* ones below are
            // written only when absent, so values set earlier by a lower level are kept.
            vns.createVariable(NotificationVariable.PERSON_ID.toString(), new Long(personNotification.getRecipient().getId()));
            vns.createStrVariable(NotificationVariable.PERSON_TARGET.toString(), personNotification.getRecipient().getNotificationTargetName());
            vns.createVariable(NotificationVariable.PERSON_NOTIFICATION_ID.toString(), new Long(personNotification.getId()));

            // device recipient and notification at PN level
            if (!vns.variableExists(NotificationVariable.RECIPIENT_ID.toString()))
                vns.createVariable(NotificationVariable.RECIPIENT_ID.toString(), personNotification.getRecipient().getId());
            if (!vns.variableExists(NotificationVariable.RECIPIENT_TARGET.toString()))
                vns.createStrVariable(NotificationVariable.RECIPIENT_TARGET.toString(), personNotification.getRecipient().getNotificationTargetName());
            if (!vns.variableExists(NotificationVariable.RECIPIENT_NOTIFICATION_ID.toString()))
                vns.createVariable(NotificationVariable.RECIPIENT_NOTIFICATION_ID.toString(), new Long(personNotification.getId()));

            // Tests the status of the incoming event, not targetEventStatus, so response variables
            // are added only when a response is being relayed.
            if (personEvent.getStatus() == NotificationEventStatus.RECEIVED_RESPONSE) {

                // response_event
                if (!vns.variableExists(NotificationVariable.RESPONSE_EVENT.toString()))
                    vns.createStrVariable(NotificationVariable.RESPONSE_EVENT.toString(), NotificationEventStatus.RECEIVED_RESPONSE.toString());

                // reply?
                if (!vns.variableExists(NotificationVariable.REPLY.toString()) &&
                    personEvent.variableExists(NotificationVariable.REPLY.toString())) {
                    vns.createStrVariable(NotificationVariable.REPLY.toString(), 
                        personEvent.getStringValue(NotificationVariable.REPLY.toString()));
                }

                // source notification of the response
                if (!vns.variableExists(NotificationVariable.RESPONDER_SOURCE_NOTIFICATION_ID.toString()))
                    vns.createVariable(NotificationVariable.RESPONDER_SOURCE_NOTIFICATION_ID.toString(), 
                        new Long(personNotification.getSourceNotification().getId()));
                
                // Without a classification from the device, the response is treated as coming from
                // a browser, matching the default in processReceivedResponseAndAudit.
                if (!vns.variableExists(NotificationVariable.DEVICECLASSIFICATION.toString()))
                    vns.createStrVariable(NotificationVariable.DEVICECLASSIFICATION.toString(), 
                        DeviceType.BROWSER.toString());
                    
                // replying person target
                if (!vns.variableExists(NotificationVariable.RESPONDER_TARGET.toString())) {
                    vns.createStrVariable(NotificationVariable.RESPONDER_TARGET.toString(), 
                        personNotification.getPerson().getTargetName());
                }

                if (!vns.variableExists(NotificationVariable.RESPONDER_TARGET_FULLNAME.toString())) {
                    // replying person full name
					Person person = personNotification.getPerson();
					// This check runs only when Java assertions are enabled.
					assert (person != null);
                    // The full name is built as last name, comma, space, first name; for example,
                    // "Lastname, Firstname".
                    vns.createStrVariable(NotificationVariable.RESPONDER_TARGET_FULLNAME.toString(), 
                        person.getLastName() + ", " + person.getFirstName());            
                }
            }
        }
        targetEvent.setScriptObject(vns);
        // A positive delay hands the event to the context queue. Zero processes it right away on
        // the caller's thread, so the target's handlers finish before sendEvent returns.
        if (delay > 0) {
            personEvent.getContext().offer(targetEvent);
        }
        else {
            targetNotification.process(targetEvent);
        }
    }

    /**
     * The base handlers below only route to processDefault; a state accepts an event kind only by
     * overriding the matching method.
     */
    public void processPublish(PersonNotification personNotification, NotificationEvent event) {
        processDefault(personNotification, event);
    }

    public void processEscalate(PersonNotification personNotification, NotificationEvent event) {
        processDefault(personNotification, event);
    }

    public void processDeliveryFailure(PersonNotification personNotification, NotificationEvent event) {
        processDefault(personNotification, event);
    }

    public void processReceivedResponse(PersonNotification personNotification, NotificationEvent event) {
        processDefault(personNotification, event);
    }

    public void processSuccessfulDelivery(PersonNotification personNotification, NotificationEvent event) {
        processDefault(personNotification, event);
    }

    public void processDelivered(PersonNotification personNotification, NotificationEvent event) {
        processDefault(personNotification, event);
    }

    public void processSuspend(PersonNotification personNotification, NotificationEvent event) {
        processDefault(personNotification, event);
    }

    public void processResume(PersonNotification personNotification, NotificationEvent event) {
        processDefault(personNotification, event);
    }

    /*
        Resends the event to every child notification. A delinked notification cannot be requeued;
        this is only audited.
          */
    public void processRequeue(PersonNotification personNotification, NotificationEvent event) {
        // Identity comparison works because each state is a single shared instance.
        if (this == DELINKED)
        {
            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(personNotification,TelviRoAuditEventType.NOTIFICATION_DELINKED_CANNOT_REQUEUE );
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
            return;
        }

        // A copy is iterated so the loop is not affected if processing a child changes the
        // notification's own child set.
        Set<Notification> childrenNotifications = new HashSet<Notification>();// iterate over a copy of the children
            childrenNotifications.addAll(personNotification.getChildren());

        // Each child gets a new event built by sendEvent with the incoming status, rather than the
        // incoming event object itself as processChildren passes.
        for (Notification notification : childrenNotifications){
                  // resend a new event for each child
                  // (does not change our state)
              sendEvent(personNotification, event, notification, event.getStatus(), 0);

        }
    }

    /**
     * Applies in every state except DELINKED. Pending events are deleted first, then the state,
     * status and active flag change, the delink is audited, and finally the children are notified.
     */
    public void processDelinked(PersonNotification personNotification, NotificationEvent event) {
        // clean up any notification events that were created for this notification
        event.getContext().getNotificationService().deleteAllNotificationEvents(personNotification.getId());
        personNotification.setState(DELINKED);
        personNotification.setDeliveryStatus(DeliveryStatus.CANCELLED);
        personNotification.setActive(false);
        // audit the delink
        NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(personNotification,TelviRoAuditEventType.DELINK_PERSON_NOTIFICATION );
        getAuditService().saveOrUpdateAuditEvent(auditEvent);
        // send to all children so that they can also mark themselves as cancelled
        sendToChildren(personNotification, event);

    }

    /**
     * Phone delivery is not handled by any person state, so it always goes to processDefault.
     */
    public void processPhoneDelivery(PersonNotification personNotification, NotificationEvent event) {
        processDefault(personNotification, event);
    }

    /**
     * Turns an upper-case underscore name into words: for example, CREATED_SUSPEND keeps "C",
     * lowercases "REATED", turns "_" into a space, capitalizes "S" and lowercases the rest, giving
     * "Created Suspend".
     */
    public String getFormattedName() {
        StringBuffer buffer = new StringBuffer(this.getName());
        boolean capitalizeNext = false;
        // leave the first character alone
        for (int i = 1; i < buffer.length(); ++i) {
            char c = buffer.charAt(i);
            if (c == '_') {
                buffer.setCharAt(i, ' ');
                capitalizeNext = true;
            }
            else {
                if (capitalizeNext) {
                    buffer.setCharAt(i, Character.toUpperCase(c));
                    capitalizeNext = false;
                }
                else {
                    buffer.setCharAt(i, Character.toLowerCase(c));
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Publishes the notification and keeps only the resulting device notifications that are not in
     * the escalation set. The result can be empty, which postGenerateChildrenEvent treats as a
     * delivery failure.
     */
    protected Set<Notification> generateChildren(PersonNotification personNotification, NotificationEvent event) {
             Set<Notification> notifications = personNotification.publish(event);
             Set<Notification> publishNotifications = new HashSet<Notification>();
             ProcessNotificationEventMessage processEvent = new ProcessNotificationEventMessage();
             //we don't want DeviceNotifications from Escalation to be published. Only for building the escalation set
             for (Notification notification : notifications)
            {
                 if (!personNotification.getEscalationDeviceNotifications().contains(notification))
                    publishNotifications.add(notification);
            }
               return publishNotifications;
         }


    /**
     * Sends each generated device notification its own PUBLISH event, created by the factory with
     * the notification as both origin and target, and processes it at once. A null or empty set
     * instead closes the notification as failed.
     */
    private static void postGenerateChildrenEvent(Set<Notification> notifications, NotificationEvent event, PersonNotification
            personNotification){
        if (notifications != null && notifications.size() > 0)
        {
            for (Notification notification : notifications)
            {
                NotificationFactory notificationFactory = event.getContext().getNotificationFactory();
                NotificationEvent publishEvent = notificationFactory.createNotificationEvent(notification, notification, event.getContext(), NotificationEventStatus.PUBLISH, new Date());
                notification.process(publishEvent);
            }

        }
        else
        {
            // No device could be published to: the event is marked as a delivery failure and the
            // notification is closed as DELIVERED with FAILED status. Nothing is sent to the
            // parent here.
            event.setStatus(NotificationEventStatus.DELIVERY_FAILURE);
            personNotification.setDeliveryStatus(DeliveryStatus.FAILED);
            personNotification.setState(DELIVERED);
        }


    }

    /**
     * Marks the notification as responded and rejects the response if its event has terminated.
     * Otherwise it records a non-empty reply with its contribution, forwards the event to the
     * parent, and writes a per-device audit.
     */
    protected void processReceivedResponseAndAudit(PersonNotification personNotification, NotificationEvent event){
    // RESPONDED is set before the termination check, so it applies even when the response is then
    // rejected.
    personNotification.setDeliveryStatus(DeliveryStatus.RESPONDED);
		DeviceType deviceType = DeviceType.BROWSER;
		String reply = "";
		boolean replyExist = false;
		
		if (event.variableExists(NotificationVariable.REPLY.toString()))
		{
			reply = event.getStringValue(NotificationVariable.REPLY.toString());
			if (!StringUtility.isEmptyString(reply)) {
				replyExist = true;
			}
			else {
				// A null or empty reply becomes "", since the value is later stored in script
				// variables and audits.
				reply = ""; // can't create null string variable
			}
		}

        // The status of the event that owns this notification decides whether responses are still
        // accepted; a terminated event gets only a "response disabled" audit, and nothing is sent
        // to the parent.
        EventStatus status = personNotification.getEvent().getStatus();
        if(status != null && EventStatus.isTerminated(status))
        {
            NotificationAuditEvent    replyAudit = NotificationAuditEvent.createEvent(personNotification, TelviRoAuditEventType.NOTIFICATION_RESPONSE_DISABLED);
            replyAudit.setAuditMessage(reply);
            getAuditService().saveOrUpdateAuditEvent(replyAudit);
            return;
        }

        if (event.variableExists(NotificationVariable.DEVICECLASSIFICATION.toString()))
        {
            String sType = event.getStringValue(NotificationVariable.DEVICECLASSIFICATION.toString());
            if (!StringUtility.isEmptyString(sType)) {
                // The classification is upper-cased before lookup, so "voice" becomes VOICE; a
                // name with no matching DeviceType makes Enum.valueOf throw
                // IllegalArgumentException.
                deviceType = DeviceType.valueOf(sType.toUpperCase());
            }
        }
		
		if (replyExist) {
			// The contribution may be null; in that case the audit below gets no token message.
			Contribution contribution = personNotification.determineResponseContribution(event.getContext(), reply);
			personNotification.setLastResponseValue(reply);
			personNotification.setLastResponseReceived(new Date());
			personNotification.setLastResponseContribution(contribution);
			
		    NotificationAuditEvent    replyAudit = NotificationAuditEvent.createEvent(personNotification, TelviRoAuditEventType.NOTIFICATION_RECEIVED_RESPONSE);
			replyAudit.setResponse(reply);
		   	if (contribution != null) {
					replyAudit.setTokenMessage(contribution.name());
			}
			getAuditService().saveOrUpdateAuditEvent(replyAudit);

		// Only voice, browser and Apple push responses are added to the notification's response
		// list; other device types are audited above but not listed.
		if (deviceType == DeviceType.VOICE ||
				deviceType == DeviceType.BROWSER ||
				deviceType == DeviceType.APPLE_PUSH ) // only these devices record a notification response
			{
				personNotification.addNotificationResponse(reply, new Date( ), deviceType, contribution);
			}		
		}

		// Pass the received response on to the parent notification
		sendEvent(personNotification, event, personNotification.getParent(), event.getStatus(), 0L);
	
		// The parent has already been sent the response by this point, so the audits below run
		// after the parent's handling when the delay is 0.
		ScriptObject so = event.getScriptObject();
		boolean isInitiationOrConclusion = personNotification.isInitiationOrConclusion();
		
		// Make sure that we do not print out audits if this is an escalated device
        if (!(so.variableExists(NotificationVariable.DEVICE_NOTIFICATION_ID.name()))) {
			// At most one of these audits applies, chosen by device type; other device types get
			// no responded audit.
			if (deviceType == DeviceType.BROWSER) {
	            getAuditService().saveOrUpdateAuditEvent(createRespondedEvent(personNotification, reply, TelviRoAuditEventType.PERSON_NOTIFICATION_BROWSER_RESPONDED, isInitiationOrConclusion));
			}
			if (deviceType == DeviceType.VOICE) {
	            getAuditService().saveOrUpdateAuditEvent(createRespondedEvent(personNotification, reply, TelviRoAuditEventType.PERSON_NOTIFICATION_PHONE_RESPONDED, isInitiationOrConclusion));
			}
			if (deviceType == DeviceType.APPLE_PUSH) {
                getAuditService().saveOrUpdateAuditEvent(createRespondedEvent(personNotification, reply, TelviRoAuditEventType.PERSON_NOTIFICATION_APPLEPUSH_RESPONDED, isInitiationOrConclusion));
            }
        }
    }

    /**
     * Small wrapper that builds the responded audit with the reply text and the
     * initiation/conclusion flag.
     */
    private NotificationAuditEvent createRespondedEvent(PersonNotification personNotification, String reply,
                                                     TelviRoAuditEventType type,
                                                     boolean isInitiationOrConclusion) {
        NotificationAuditEvent audit = NotificationAuditEvent.createEvent(personNotification, type, reply,
                isInitiationOrConclusion);
        return audit;
    }
}

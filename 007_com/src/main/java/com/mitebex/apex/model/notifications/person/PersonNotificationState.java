/*
 * Runs the lifecycle of a person notification through a set of shared state objects, one nested
 * subclass per state. A notification holds one of these objects and passes each incoming event to
 * its handlers. The base class gives every handler a default that only logs a warning. Each state
 * overrides just the events it reacts to and moves the notification on by calling setState with
 * another constant. Events travel along the notification tree: sendEvent builds a new event for a
 * parent or child and either processes it at once or queues it, while generateChildren and
 * postGeneratedChildren publish a message to the children. The states keep no data of their own;
 * everything they change lives on the notification, the event context or the script object.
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
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.springframework.beans.factory.annotation.Configurable;

/**
 * Encapsulates the logic for transitioning a notification making all transaction to next state
 * 
 * For each sub class you should only override the methods that actually do alter the state as the super class works most of the
 * time
 */
@Configurable(value = "personNotificationState")
public abstract class PersonNotificationState extends NotificationState
{
    // DO NOT ADD ACCESSORS OR MUTATORS AS THESE ARE DEFINED AS ENUM OBJECTS
    public static final PersonNotificationState CREATED = new CREATED(null);

    public static final PersonNotificationState SUSPENDED = new SUSPENDED(null);

    public static final PersonNotificationState PROCESSING = new PROCESSING(null);

    public static final PersonNotificationState CREATED_SUSPEND = new CREATED_SUSPEND(null);

    public static final PersonNotificationState DELIVERED = new DELIVERED(null);

    public static final PersonNotificationState DELINKED = new DELINKED(null);

    public static final PersonNotificationState RECIPIENT_DELETED = new RECIPIENT_DELETED(null);

    /**
     * Lists the seven states in declaration order; values() hands out this same array rather than
     * a copy.
     */
    private static final PersonNotificationState[] values =
    { CREATED, SUSPENDED, PROCESSING, CREATED_SUSPEND, DELIVERED, DELINKED, RECIPIENT_DELETED };

    /**
     * Holds the states' getName() strings, not the state objects. Only PROCESSING, SUSPENDED and
     * DELIVERED are active, so CREATED, CREATED_SUSPEND, DELINKED and RECIPIENT_DELETED are not.
     */
    private static HashSet<String> ACTIVE_STATES = new HashSet<String>(16);

    /**
     * Runs once when the class loads, after the constants above have been assigned, because it
     * reads their names.
     */
    static
    {
        ACTIVE_STATES.add(PROCESSING.getName());
        ACTIVE_STATES.add(SUSPENDED.getName());
        ACTIVE_STATES.add(DELIVERED.getName());
    }

    public PersonNotificationState()
    {
        // dependencies are injected through @Configurable
    }
    
    /**
     * Returns the set itself, so a change a caller makes to it is seen by every later caller.
     */
    public static HashSet<String> getActiveStates()
    {
        return ACTIVE_STATES;
    }
    
    public static PersonNotificationState[] values()
    {
        return values;
    }
    
    /**
     * Logs a warning for an event this state does not handle.
     */
    public void processDefault(PersonNotification notification, NotificationEvent event)
    {
        // The state and the event's status go into the warning. Logging the warning is the only
        // effect an unhandled event has.
        logWarn(LogMessages.PERSON_DEFAULT, this, event.getStatus());
    }
    
    /**
     * Each handler below falls back to processDefault unless a state subclass overrides it.
     */
    public void processPublish(PersonNotification notification, NotificationEvent event)
    {
        processDefault(notification, event);
    }
    
    public void processEscalate(PersonNotification notification, NotificationEvent event)
    {
        processDefault(notification, event);
    }
    
    public void processDeliveryFailure(PersonNotification notification, NotificationEvent event)
    {
        processDefault(notification, event);
    }
    
    public void processReceivedResponse(PersonNotification notification, NotificationEvent event)
    {
        processDefault(notification, event);
    }
    
    public void processSuccessfulDelivery(PersonNotification notification, NotificationEvent event)
    {
        processDefault(notification, event);
    }
    
    public void processDelivered(PersonNotification notification, NotificationEvent event)
    {
        processDefault(notification, event);
    }
    
    public void processSuspend(PersonNotification notification, NotificationEvent event)
    {
        processDefault(notification, event);
    }
    
    public void processResume(PersonNotification notification, NotificationEvent event)
    {
        processDefault(notification, event);
    }
    
    /**
     * No subclass overrides requeue, so this logic serves every state.
     */
    public void processRequeue(PersonNotification notification, NotificationEvent event)
    {
        // The identity check works because each state is a single shared instance. A delinked
        // notification only records an audit event and forwards nothing.
        if (this == DELINKED)
        {
            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification.getEventId(), notification.getId(),
                    TelviRoAuditEventType.NOTIFICATION_DELINKED_CANNOT_REQUEUE);
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
        }
        else
        {
            // Iterates over a snapshot copy of the children. Changes to the children collection
            // made while a child processes its event therefore do not affect this loop.
            for (Iterator itChildren = new HashSet<Notification>(notification.getChildren()).iterator(); itChildren.hasNext();)
            {
                Notification nextNotification = (Notification) itChildren.next();
                // Each child gets an event with the same status and no delay, so each child is
                // processed synchronously before the next one.
                sendEvent(notification, event, nextNotification, event.getStatus(), 0);
            }
        }
    }
    
    /**
     * No subclass overrides this either. The steps run in order: the state becomes DELINKED, the
     * delivery status becomes cancelled, and the queued events for this notification are deleted,
     * all before any child is told.
     */
    public void processDelinked(PersonNotification notification, NotificationEvent event)
    {
        notification.setState(DELINKED);
        notification.setDeliveryStatus(DeliveryStatus.CANCELLED);
        // clean up queue.
        event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());

        // Children are forwarded the incoming status with no delay. When that status is DELINKED,
        // sendEvent adds no script variables.
        for (Iterator itChildren = notification.getChildrenIterator(); itChildren.hasNext();)
        {
            Notification child = (Notification) itChildren.next();
            sendEvent(notification, event, child, event.getStatus(), 0);
        }

        // The notification is marked inactive only after every child has been sent the event.
        notification.setActive(false);
    }
    
    public void processPhoneDelivery(PersonNotification notification, NotificationEvent event)
    {
        processDefault(notification, event);
    }
    
    /**
     * Turns the underscored state name into words. For example, CREATED_SUSPEND keeps its first C,
     * lower-cases "REATED", turns the underscore into a space, keeps S upper case after it, and
     * lower-cases the rest, giving "Created Suspend".
     */
    public String getFormattedName()
    {
        StringBuffer name = new StringBuffer(getName());
        boolean makeUpperCase = false;
        // Starts at index 1, so the first character keeps whatever case it already has.
        for (int inx = 1; inx < name.length(); inx++)
        {
            char ch = name.charAt(inx);
            if (ch == '_')
            {
                name.setCharAt(inx, ' ');
                makeUpperCase = true;
            }
            else if (makeUpperCase)
            {
                name.setCharAt(inx, Character.toUpperCase(ch));
                makeUpperCase = false;
            }
            else
            {
                name.setCharAt(inx, Character.toLowerCase(ch));
            }
        }
        return name.toString();
    }
    
    /**
     * Passes the event on to every child notification.
     */
    protected void processChildren(PersonNotification notification, NotificationEvent event)
    {
        // All children handle the same event object, synchronously and in the order the iterator
        // yields them.
        Iterator childrenIterator = notification.getChildrenIterator();
        while (childrenIterator.hasNext())
        {
            Notification child = (Notification) childrenIterator.next();
            child.process(event);
        }
    }
    
    /**
     * Sends a new event with the given status to the target notification; a positive delay queues it instead of
     * processing it right away.
     */
    protected void sendEvent(PersonNotification notification, NotificationEvent event, Notification targetNotification,
            NotificationEventStatus status, long delayMillis)
    {
        // The new event copies the context and company name from the incoming event and records
        // this notification as its origin.
        NotificationEvent newEvent = new NotificationEventImpl();
        newEvent.setOriginNotificationID(notification.getId());
        newEvent.setTargetNotification(targetNotification);
        newEvent.setContext(event.getContext());
        newEvent.setStatus(status);
        // A delay of 0 gives a target date of now; a delay of 60000 puts the target date one
        // minute ahead.
        Date targetDate = new Date(System.currentTimeMillis() + delayMillis);
        newEvent.setTargetDate(targetDate);
        newEvent.setCompanyName(event.getCompanyName());

        // The incoming event's script object is filled in and then attached to the new event.
        // Variables set here therefore land on whatever object event.getScriptObject() returned.
        ScriptObject scriptObject = event.getScriptObject();
        if (status != NotificationEventStatus.DELINKED)
        {
            // The PERSON_* variables are written on every call. The RECIPIENT_* variables below
            // are added only when missing, so they keep the values from the first person
            // notification that filled this script object.
            scriptObject.createVariable(NotificationVariable.PERSON_ID.toString(), new Long(notification.getRecipient().getId()));
            scriptObject.createStrVariable(NotificationVariable.PERSON_TARGET.toString(), notification.getRecipient()
                    .getNotificationTargetName());
            scriptObject.createVariable(NotificationVariable.PERSON_NOTIFICATION_ID.toString(), new Long(notification.getId()));
            if (!scriptObject.variableExists(NotificationVariable.RECIPIENT_ID.toString()))
            {
                scriptObject.createVariable(NotificationVariable.RECIPIENT_ID.toString(), notification.getRecipient()
                        .getId());
            }
            if (!scriptObject.variableExists(NotificationVariable.RECIPIENT_TARGET.toString()))
            {
                scriptObject.createStrVariable(NotificationVariable.RECIPIENT_TARGET.toString(), notification.getRecipient()
                        .getNotificationTargetName());
            }
            if (!scriptObject.variableExists(NotificationVariable.RECIPIENT_NOTIFICATION_ID.toString()))
            {
                scriptObject.createVariable(NotificationVariable.RECIPIENT_NOTIFICATION_ID.toString(), new Long(notification
                        .getId()));
            }
            // This checks the incoming event's status, not the status passed in. Each response
            // detail is added only if it is absent.
            if (event.getStatus() == NotificationEventStatus.RECEIVED_RESPONSE)
            {
                if (!scriptObject.variableExists(NotificationVariable.RESPONSE_EVENT.toString()))
                {
                    scriptObject.createStrVariable(NotificationVariable.RESPONSE_EVENT.toString(),
                            NotificationEventStatus.RECEIVED_RESPONSE.toString());
                }

                if (!scriptObject.variableExists(NotificationVariable.REPLY.toString())
                        && event.variableExists(NotificationVariable.REPLY.toString()))
                {
                    scriptObject.createStrVariable(NotificationVariable.REPLY.toString(), event.getStringValue(NotificationVariable.REPLY
                            .toString()));
                }

                if (!scriptObject.variableExists(NotificationVariable.RESPONDER_SOURCE_NOTIFICATION_ID.toString()))
                {
                    // Reads the source notification's id, so a source notification must be set
                    // whenever a received response passes through here.
                    scriptObject.createVariable(NotificationVariable.RESPONDER_SOURCE_NOTIFICATION_ID.toString(), new Long(
                            notification.getSourceNotification().getId()));
                }

                if (!scriptObject.variableExists(NotificationVariable.DEVICECLASSIFICATION.toString()))
                {
                    // When no device classification is present, the response is recorded as coming
                    // from a browser, the same default that processReceivedResponseAndAudit uses.
                    scriptObject.createStrVariable(NotificationVariable.DEVICECLASSIFICATION.toString(), DeviceType.BROWSER
                            .toString());
                }

                if (!scriptObject.variableExists(NotificationVariable.RESPONDER_TARGET.toString()))
                {
                    scriptObject.createVariable(NotificationVariable.RESPONDER_TARGET.toString(), notification.getPerson()
                            .getTargetName());
                }
            }
        }

        newEvent.setScriptObject(scriptObject);

        // A positive delay hands the event to the context's queue. A zero or negative delay makes
        // the target process it right away, inside this call.
        if (delayMillis > 0)
        {
            event.getContext().offer(newEvent);
        }
        else
        {
            targetNotification.process(newEvent);
        }
    }
    
    /**
     * Publishes the notification and builds the publish message for its children that are not escalation device
     * notifications.
     * 
     * @return the message to post for the children
     */
    protected ProcessNotificationEventMessage generateChildren(PersonNotification notification, NotificationEvent event)
    {
        // publish runs first and returns the children. Every child that is not an escalation
        // device notification becomes a target id.
        Set childrenSet = notification.publish(event);

        ProcessNotificationEventMessage childEventMessage = new ProcessNotificationEventMessage();

        for (Iterator itNotifications = childrenSet.iterator(); itNotifications.hasNext();)
        {
            Notification nextNotification = (Notification) itNotifications.next();
            // escalation device notifications are left out
            if (!notification.getEscalationDeviceNotifications().contains(nextNotification))
            {
                childEventMessage.getTargetNotificationIds().add(nextNotification.getId());
            }
        }
        // The message carries the event id, this notification as origin and PUBLISH status. It is
        // only built here; posting is left to the caller.
        childEventMessage.setEventId(notification.getEventId());
        childEventMessage.setOriginNotificationId(notification.getId());
        childEventMessage.setStatus(NotificationEventStatus.PUBLISH);
        return childEventMessage;
    }

    /**
     * Posts the generated children event, but only when it targets at least one notification.
     */
    private static void postGenerateChildrenEvent(ProcessNotificationEventMessage childEventMessage, NotificationEvent event)
    {
        // A null or empty id list posts nothing. That happens, for example, when every published
        // child was an escalation device notification.
        if (childEventMessage.getTargetNotificationIds() != null && childEventMessage.getTargetNotificationIds().size() > 0)
        {
            event.getContext().getNodeComponentContext().post(childEventMessage);
        }
    }

    /**
     * Marks the notification as responded, records any non-empty reply, forwards the response to
     * the parent right away, and then audits browser and voice responses.
     */
    protected void processReceivedResponseAndAudit(PersonNotification notification, NotificationEvent event)
    {
        notification.setDeliveryStatus(DeliveryStatus.RESPONDED);

        // Defaults: the device is BROWSER and there is no reply.
        DeviceType deviceType = DeviceType.BROWSER;
        String reply = "";
        boolean hasReply = false;
        // An empty reply is reset to "" and does not count as a reply.
        if (event.variableExists(NotificationVariable.REPLY.toString()))
        {
            reply = event.getStringValue(NotificationVariable.REPLY.toString());
            if (!StringUtility.isEmptyString(reply))
            {
                hasReply = true;
            }
            else
            {
                reply = "";
            }
        }

        if (event.variableExists(NotificationVariable.DEVICECLASSIFICATION.toString()))
        {
            String deviceClass = event.getStringValue(NotificationVariable.DEVICECLASSIFICATION.toString());
            if (!StringUtility.isEmptyString(deviceClass))
            {
                // The classification is upper-cased before the lookup, so "voice" selects VOICE.
                deviceType = DeviceType.valueOf(deviceClass.toUpperCase());
            }
        }

        // Only a non-empty reply becomes the last response, along with the contribution the
        // event's domain maps it to. The response history is updated only for voice or browser
        // devices.
        if (hasReply)
        {
            Contribution contribution = notification.getEvent().getDomain().getContributionForResponse(reply);
            notification.setLastResponseValue(reply);
            notification.setLastResponseReceived(new Date());
            notification.setLastResponseContribution(contribution);

            if (deviceType == DeviceType.VOICE || deviceType == DeviceType.BROWSER)
            {
                notification.addNotificationResponse(reply, new Date(), deviceType, contribution);
            }
        }
        // send response on to notification chain.
        sendEvent(notification, event, notification.getParent(), event.getStatus(), 0);

        // Runs after the response has gone to the parent. Auditing is skipped when the script
        // object carries a device notification id; otherwise browser and voice responses each get
        // their own audit type, and other device types are not audited.
        if (!event.getScriptObject().variableExists(NotificationVariable.DEVICE_NOTIFICATION_ID.name()))
        {
            if (deviceType == DeviceType.BROWSER)
            {
                getAuditService().saveOrUpdateAuditEvent(
                        NotificationAuditEvent.createEvent(notification.getEventId(), notification.getId(),
                                TelviRoAuditEventType.PERSON_NOTIFICATION_BROWSER_RESPONDED, reply));
            }

            if (deviceType == DeviceType.VOICE)
            {
                getAuditService().saveOrUpdateAuditEvent(
                        NotificationAuditEvent.createEvent(notification.getEventId(), notification.getId(),
                                TelviRoAuditEventType.PERSON_NOTIFICATION_PHONE_RESPONDED, reply));
            }
        }
    }

    // lets the state subclasses post the generated children event
    static void postGeneratedChildren(ProcessNotificationEventMessage childEventMessage, NotificationEvent event)
    {
        postGenerateChildrenEvent(childEventMessage, event);
    }

/**
 * A newly created notification. Publishing moves it to PROCESSING, suspending moves it to
 * CREATED_SUSPEND, and a delivered event moves it to DELIVERED.
 */
static class CREATED extends PersonNotificationState
{
    private CREATED() {
    }
    
    @Override
    public void processPublish(final PersonNotification notification, final NotificationEvent event)
    {
        // Children are generated before the state changes, and the message is posted only after
        // the notification is in PROCESSING.
        final ProcessNotificationEventMessage toPost = this.generateChildren(notification, event);
        notification.setState(PersonNotificationState.PROCESSING);
        PersonNotificationState.postGeneratedChildren(toPost, event);
    }
    
    @Override
    public void processSuspend(final PersonNotification notification, final NotificationEvent event) {
        notification.setState(PersonNotificationState.CREATED_SUSPEND);
    }
    
    @Override
    public void processDelivered(final PersonNotification notification, final NotificationEvent event) {
        // Queued events for this notification are dropped before it becomes DELIVERED. Device
        // content is filled from the context before the children receive the event.
        event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
        notification.setState(PersonNotificationState.DELIVERED);
        notification.setDeliveryStatus(DeliveryStatus.DELIVERED);
        notification.populateDeviceContent(event.getContext());
        this.processChildren(notification, event);
    }
    
    CREATED(CREATED created) {
    }
}

/**
 * Suspended before it was published. A publish that arrives in this state is remembered in the
 * publish-on-activate flag and carried out on resume.
 */
static class CREATED_SUSPEND extends PersonNotificationState
{
    private CREATED_SUSPEND() {
    }
    
    @Override
    public void processResume(final PersonNotification notification, final NotificationEvent event)
    {
        // With a publish pending, resume runs the same steps as the CREATED publish and clears the
        // flag. Otherwise the notification simply goes back to CREATED.
        if (notification.isPublishOnActivate()) {
            final ProcessNotificationEventMessage toPost = this.generateChildren(notification, event);
            notification.setState(PersonNotificationState.PROCESSING);
            notification.setPublishOnActivate(false);
            PersonNotificationState.postGeneratedChildren(toPost, event);
        }
        else {
            notification.setState(PersonNotificationState.CREATED);
        }
    }
    
    @Override
    public void processPublish(final PersonNotification notification, final NotificationEvent event) {
        // Only the flag is set; no children are generated while suspended.
        notification.setPublishOnActivate(true);
    }
    
    @Override
    public void processReceivedResponse(final PersonNotification notification, final NotificationEvent event) {
        this.processReceivedResponseAndAudit(notification, event);
    }
    
    @Override
    public void processDelivered(final PersonNotification notification, final NotificationEvent event) {
        // Moves to DELIVERED after deleting queued events, but does not set the delivery status or
        // populate device content as CREATED does.
        event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
        notification.setState(PersonNotificationState.DELIVERED);
        this.processChildren(notification, event);
    }
    
    CREATED_SUSPEND(CREATED_SUSPEND suspend) {
    }
}

/**
 * Records a successful delivery on the notification itself but, unlike PROCESSING, does not
 * forward it to the parent. Other events use the base class handlers.
 */
static class DELINKED extends PersonNotificationState
{
    private DELINKED() {
    }
    
    @Override
    public void processSuccessfulDelivery(final PersonNotification notification, final NotificationEvent event) {
        notification.setDelivered(true);
        notification.setAttempted(true);
        notification.setDeliveryStatus(DeliveryStatus.DELIVERED);
    }
    
    DELINKED(DELINKED delinked) {
    }
}

/**
 * The delivered state. A repeated delivered event is only logged at debug level, while responses
 * are still recorded and forwarded.
 */
static class DELIVERED extends PersonNotificationState
{
    private DELIVERED() {
    }
    
    @Override
    public void processDelivered(final PersonNotification notification, final NotificationEvent event) {
        logDebug(LogMessages.ALREADY_DELIVERED, new Object[0]);
    }
    
    @Override
    public void processReceivedResponse(final PersonNotification notification, final NotificationEvent event) {
        this.processReceivedResponseAndAudit(notification, event);
    }
    
    DELIVERED(DELIVERED delivered) {
    }
}

/**
 * The active publishing state. It reports delivery outcomes to the parent, handles suspend,
 * escalate and response, and moves to DELIVERED when a delivered event arrives.
 */
static class PROCESSING extends PersonNotificationState
{
    private PROCESSING() {
    }
    
    @Override
    public void processSuspend(final PersonNotification notification, final NotificationEvent event) {
        // The state changes before the children receive the suspend event.
        notification.setState(PersonNotificationState.SUSPENDED);
        this.processChildren(notification, event);
    }
    
    @Override
    public void processEscalate(final PersonNotification notification, final NotificationEvent event) {
        notification.escalateMemberNotifications(event);
    }
    
    @Override
    public void processReceivedResponse(final PersonNotification notification, final NotificationEvent event) {
        this.processReceivedResponseAndAudit(notification, event);
    }
    
    @Override
    public void processDeliveryFailure(final PersonNotification notification, final NotificationEvent event) {
        // Stops at the first delivered child. For example, with two children where the second was
        // delivered, nothing is sent. With no children at all, the failure is forwarded.
        boolean anyDelivered = false;
        final Iterator itNotifications = notification.getChildrenIterator();
        while (itNotifications.hasNext()) {
            if (event.getContext().getNotificationService()
                    .castToDeviceNotification((Notification) itNotifications.next()).isDelivered()) {
                anyDelivered = true;
                break;
            }
        }
        // the parent only hears about the failure once no child was delivered
        if (!anyDelivered) {
            notification.setDelivered(false);
            notification.setAttempted(true);
            notification.setDeliveryStatus(DeliveryStatus.FAILED);
            // The incoming event's own status is overwritten before forwarding, so the parent sees
            // DELIVERY_FAILURE.
            event.setStatus(NotificationEventStatus.DELIVERY_FAILURE);
            this.sendEvent(notification, event, notification.getParent(), event.getStatus(), 0L);
        }
    }
    
    @Override
    public void processSuccessfulDelivery(final PersonNotification notification, final NotificationEvent event) {
        // A single successful delivery marks this notification delivered and forwards
        // SUCCESSFUL_DELIVERY to the parent right away.
        notification.setDelivered(true);
        notification.setAttempted(true);
        notification.setDeliveryStatus(DeliveryStatus.DELIVERED);
        event.setStatus(NotificationEventStatus.SUCCESSFUL_DELIVERY);
        this.sendEvent(notification, event, notification.getParent(), event.getStatus(), 0L);
    }
    
    @Override
    public void processDelivered(final PersonNotification notification, final NotificationEvent event) {
        event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
        notification.setState(PersonNotificationState.DELIVERED);
        this.processChildren(notification, event);
    }
    
    PROCESSING(PROCESSING processing) {
    }
}

/**
 * Overrides nothing. Apart from the requeue and delinked handling in the base class, every event
 * is only logged as unhandled.
 */
static class RECIPIENT_DELETED extends PersonNotificationState
{
    private RECIPIENT_DELETED() {
    }
    
    RECIPIENT_DELETED(RECIPIENT_DELETED deleted) {
    }
}

/**
 * Suspended after publishing. Escalation is postponed until resume, while responses and delivery
 * are still handled.
 */
static class SUSPENDED extends PersonNotificationState
{
    private SUSPENDED() {
    }
    
    @Override
    public void processResume(final PersonNotification notification, final NotificationEvent event) {
        // The state returns to PROCESSING before the children receive the resume event. A
        // postponed escalation runs last and then clears its flag.
        notification.setState(PersonNotificationState.PROCESSING);
        this.processChildren(notification, event);
        if (notification.isEscalateOnActivate()) {
            notification.escalateMemberNotifications(event);
            notification.setEscalateOnActivate(false);
        }
    }
    
    @Override
    public void processEscalate(final PersonNotification notification, final NotificationEvent event) {
        // The escalation is deferred, not dropped: the flag makes the next resume escalate the
        // members.
        notification.setEscalateOnActivate(true);
    }
    
    @Override
    public void processReceivedResponse(final PersonNotification notification, final NotificationEvent event) {
        this.processReceivedResponseAndAudit(notification, event);
    }
    
    @Override
    public void processDelivered(final PersonNotification notification, final NotificationEvent event) {
        event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
        notification.setState(PersonNotificationState.DELIVERED);
        this.processChildren(notification, event);
    }
    
    SUSPENDED(SUSPENDED suspended) {
    }
}
}

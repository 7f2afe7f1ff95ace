/*
 * Handles the events a source notification receives, with one shared state object per state. Most
 * handlers in the base class only log a warning, and the nested CREATED and PROCESSING subclasses
 * override the ones that do real work. A publish event in CREATED or PROCESSING moves the
 * notification to PROCESSING, then creates its child notifications, audits each one and posts
 * their ids in ProcessNotificationEventMessage batches. While PROCESSING, delivery, read, failure
 * and response events are turned into a NotificationCommodity and posted as a
 * ProcessEventResponseMessage. Requeue and completion events go on to the children through
 * sendEvent, which either processes each new event at once or queues it on the event context.
 */
package com.mitebex.apex.model.notifications.source;

import com.mitebex.apex.TelviRoObject;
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
 * Marks instances for Spring dependency injection. Every nested constructor calls
 * AnnotationBeanConfigurerAspect.configureBean on itself, so the shared state objects are
 * configured as soon as they are built.
 */
@Configurable("sourceNotificationState")
public abstract class SourceNotificationState extends NotificationState {

    // transition to processing state, then create all children
    public static final SourceNotificationState CREATED = new CREATED(null);

    // recipient complete
    public static final SourceNotificationState COMPLETE = new COMPLETE(null); // no processing for this state

    // suspend processing
    public static final SourceNotificationState SUSPENDED = new SUSPENDED(null); // no processing for this state

    // forward delivery and response events to the process broker
    public static final SourceNotificationState PROCESSING = new PROCESSING(null);

    /**
     * This array is built from the static fields above it, so its declaration must stay below
     * them; placed earlier, it would capture nulls during class initialisation.
     */
    private static final SourceNotificationState[] values = new SourceNotificationState[] {CREATED, SUSPENDED, PROCESSING, COMPLETE};

    public static boolean alternateFlow;

    public SourceNotificationState() {
        super();
    }

    /**
     * Returns the same array on every call, ordered CREATED, SUSPENDED, PROCESSING, COMPLETE,
     * which is not declaration order.
     */
    public static SourceNotificationState[] values() {
        return values;
    }

    /**
     * Used by generateChildren as the size a set of collected child ids must exceed before it is
     * posted.
     */
    private static final int NOTIFICATION_BATCH_SIZE = 20;

    /**
     * generates all children (recipients) of the alarm and posts them for processing in batches.
     *
     * @param notification the notification to create children for
     * @param event the event to create children for
     */
    protected void generateChildren(SourceNotification notification, NotificationEvent event) {
        // Each child gets its own SOURCE_NOTIFY_RECIPIENT audit event, saved before its id joins
        // the pending set. Ids are held in a Set, so a repeated id is posted only once per batch.
        Set<Notification> children = notification.publish(event);
        Set<Long> notificationIds = new HashSet<>();
        for (Notification n : children) {
            NotificationAuditEvent ae = NotificationAuditEvent.createEvent(n.getEventId(), n.getId(),
                    TelviRoAuditEventType.SOURCE_NOTIFY_RECIPIENT);
            getAuditService().saveOrUpdateAuditEvent(ae);
            notificationIds.add(n.getId());
            // Once the pending set grows past NOTIFICATION_BATCH_SIZE, it is copied into a
            // message, posted with immediate-post set, and cleared so the next batch starts empty.
            if (notificationIds.size() > NOTIFICATION_BATCH_SIZE) {
                ProcessNotificationEventMessage processNotificationEventMessage = new ProcessNotificationEventMessage();
                processNotificationEventMessage.getTargetNotificationIds().addAll(notificationIds);
                processNotificationEventMessage.setEventId(n.getEventId());
                processNotificationEventMessage.setOriginNotificationId(notification.getId());
                processNotificationEventMessage.setStatus(NotificationEventStatus.PUBLISH);
                processNotificationEventMessage.setCompanyName(n.getEvent().getDomain().getOrganization().getName());
                processNotificationEventMessage.setIsImmediatePost(true);
                event.getContext().getNodeComponentContext().post(processNotificationEventMessage);
                notificationIds.clear();
            }
        }

        // Posts whatever is left after the loop. If there were no children, or the count landed
        // exactly on a flush, nothing more is sent.
        if (!notificationIds.isEmpty()) {
            ProcessNotificationEventMessage processNotificationEventMessage = new ProcessNotificationEventMessage();
            processNotificationEventMessage.getTargetNotificationIds().addAll(notificationIds);
            processNotificationEventMessage.setEventId(notification.getEventId());
            processNotificationEventMessage.setOriginNotificationId(notification.getId());
            processNotificationEventMessage.setStatus(NotificationEventStatus.PUBLISH);
            processNotificationEventMessage.setIsImmediatePost(true);
            processNotificationEventMessage.setCompanyName(notification.getEvent().getDomain().getOrganization()
                    .getName());
            event.getContext().getNodeComponentContext().post(processNotificationEventMessage);
        }

    }

    /**
     *
     * Posts the event to the process broker as a ProcessEventResponseMessage.
     *
     * SUCCESSFUL_DELIVERY and DELIVERY_FAILURE events are only posted if the notification handles delivery events.
     * RECEIVED_RESPONSE events are always posted and also record the responding recipient and the update date.
     *
     * @param notification the sourceNotification
     * @param event the event to process
     */
    protected void sendEventToProcessBroker(SourceNotification notification, NotificationEvent event) {
        // Sets RESPONSE_EVENT to the event's status only when the script object lacks it, so a
        // value that is already there is kept and ends up in the commodity.
        if(!event.getScriptObject().variableExists(NotificationVariable.RESPONSE_EVENT.toString()))
            event.getScriptObject().createStrVariable(NotificationVariable.RESPONSE_EVENT.toString(), event.getStatus().toString());
        NotificationCommodity commodity = new NotificationCommodity();
        commodity.convert(event.getScriptObject());

        // Delivery success and failure are always logged, but they are posted only when the
        // notification handles delivery events. Any status not matched here, such as a device
        // read, skips these checks and is always posted.
        if (event.getStatus() == NotificationEventStatus.SUCCESSFUL_DELIVERY) {
            logDebug(LogMessages.NOTIFICATION_DELIVERED, new Object[] {commodity});
            if (!notification.isHandleDeliveryEvents()) {
                return;
            }
        } else if (event.getStatus() == NotificationEventStatus.DELIVERY_FAILURE) {
            logDebug(LogMessages.NOTIFICATION_DELIVERY_FAILURE, new Object[] {commodity});
            if (!notification.isHandleDeliveryEvents()) {
                return;
            }
        } else if (event.getStatus() == NotificationEventStatus.RECEIVED_RESPONSE) {

            // A person id takes precedence over a group id. Long.parseLong throws
            // NumberFormatException when the stored string is not a whole number, and the last
            // update date is stamped even when neither variable exists.
            if(event.variableExists(NotificationVariable.PERSON_ID.toString()))
                notification.setLastUpdateRecipientId(Long.parseLong(event.getStringValue(NotificationVariable.PERSON_ID.toString())));
            else if(event.variableExists(NotificationVariable.GROUP_ID.toString()))
                notification.setLastUpdateRecipientId(Long.parseLong(event.getStringValue(NotificationVariable.GROUP_ID.toString())));
            notification.setLastUpdateDate(new Date());

            logDebug(LogMessages.NOTIFICATION_RECEIVED_RESPONSE, new Object[] {commodity});
        }

        // The message is keyed by the incident id of the notification's own event and carries the
        // commodity as its interaction variables.
        ProcessEventResponseMessage post = new ProcessEventResponseMessage(notification.getEvent().getIncidentId());
        post.setSourceNotificationId(notification.getId());
        post.setInteractionVariables(commodity);
        post.setCompanyName(notification.getEvent().getDomain().getOrganization().getName());
        event.getContext().getNodeComponentContext().post(post);

    }

    /************************************************************************
     * HELPER METHOD: sendEvent
     ************************************************************************/
    protected void sendEvent(SourceNotification notification, NotificationEvent event, Notification target, long delay) {
        // Builds a new event for the target that copies the context, status and company name of
        // the incoming event and names this notification as its origin.
        boolean alternate = alternateFlow;
        // Create notification event
        NotificationEvent notificationEvent = new NotificationEventImpl();
        notificationEvent.setOriginNotificationID(notification.getId());
        notificationEvent.setTargetNotification(target);
        notificationEvent.setContext(event.getContext());
        notificationEvent.setStatus(event.getStatus());
        // The target date is the current time plus the delay in milliseconds; a delay of 5000
        // gives a date five seconds ahead, and zero gives the present time.
        notificationEvent.setTargetDate(new Date(System.currentTimeMillis() + delay));
        notificationEvent.setCompanyName(event.getCompanyName());

        // delayed events are queued, immediate ones are processed directly
        if (delay > 0) {
            // A positive delay hands the event to the context to be processed later, while zero or
            // a negative delay runs target.process straight away in the calling thread.
            event.getContext().offer(notificationEvent);
            if (alternate) {
                target.process(notificationEvent);
            }
        } else {
            target.process(notificationEvent);
        }
        if (TelviRoObject.z) {
            alternateFlow = !alternate;
        }
    }

    /**
     *
     * Logs a warning that this state does not handle the event's status.
     *
     * @param notification - the notification the event was sent to
     * @param event - the unhandled event
     */
    public void processDefault(Notification notification, NotificationEvent event) {
        // Only logs the state's class name and the event status, and changes nothing, so an event
        // this state does not handle is dropped.
        logWarn(LogMessages.NOTIFICATION_DEFAULT, new Object[] {getClass().getName(), event.getStatus()});
    }

    /**
     *
     * Default implementation. Specific to state.
     *
     * @param notification the notification to process the event against
     * @param event the event to process.
     */
    public void processPublish(SourceNotification notification, NotificationEvent event) {
        // The base handlers below all fall through to processDefault; a state subclass overrides
        // only the events it acts on.
        processDefault(notification, event);
    }

    public void processReceivedResponse(SourceNotification notification, NotificationEvent event) {
        processDefault(notification, event);
    }

    public void processSuccessfulDelivery(SourceNotification notification, NotificationEvent event) {
        processDefault(notification, event);
    }

    public void processDeliveryFailure(SourceNotification notification, NotificationEvent event) {
        processDefault(notification, event);
    }

    public void processDeviceAttemptFailure(SourceNotification notification, NotificationEvent event) {
        processDefault(notification, event);
    }

    /**
     * Resends the event to all children. A completed notification cannot be requeued; this is audited instead.
     */
    public void processRequeue(SourceNotification notification, NotificationEvent event) {
        // The check compares identity, which works because each state is one shared instance.
        if (this == COMPLETE) {
            NotificationAuditEvent ae = NotificationAuditEvent.createEvent(notification.getEventId(),
                    notification.getId(), TelviRoAuditEventType.NOTIFICATION_DELINKED_CANNOT_REQUEUE);
            getAuditService().saveOrUpdateAuditEvent(ae);
        } else {
            // Each child gets the event with zero delay, so it is processed in turn before this
            // method returns.
            for (Notification target : notification.getChildren()) {
                sendEvent(notification, event, target, 0);
            }
        }
    }

    /**
     * Marks the notification complete, deletes its events and forwards the event to all children.
     */
    public void processCompleted(SourceNotification notification, NotificationEvent event) {
        // The state changes before the events are deleted and the children are notified, so a
        // later requeue of this notification reaches the COMPLETE branch and is audited instead of
        // resent.
        notification.setState(SourceNotificationState.COMPLETE);
        // delete all events that belong to this notification
        event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
        // Children are walked through getChildrenIterator and each one gets the completion event
        // with zero delay.
        for (Iterator<Notification> iterator = notification.getChildrenIterator(); iterator.hasNext();) {
            sendEvent(notification, event, iterator.next(), 0);
        }
    }

    public void processProviderDelivered(SourceNotification notification, NotificationEvent event) {
        processDefault(notification, event);
    }

    public void processDeviceDelivered(SourceNotification notification, NotificationEvent event) {
        processDefault(notification, event);
    }

    public void processDeviceRead(SourceNotification notification, NotificationEvent event) {
        processDefault(notification, event);
    }

    /**
     *
     * Returns the name of this state with formatting for use to the user.
     *
     * @return formatted name
     */
    public String getFormattedName() {
        // Character 0 is left unchanged, and the loop starts at index 1 for that reason. An
        // underscore becomes a space and marks the next character for upper case, and every other
        // character is lowered.
        StringBuffer buf = new StringBuffer(getName());
        boolean capitalize = false;
        // With alternateFlow false, a name such as ABC_DEF becomes Abc Def: B and C are lowered,
        // the underscore becomes a space, D is capitalised, and E and F are lowered.
        for (int i = 1; i < buf.length(); i++) {
            char c = buf.charAt(i);
            if (c == '_') {
                capitalize = true;
                buf.setCharAt(i, ' ');
                if (!alternateFlow) {
                    continue;
                }
            }

            if (capitalize) {
                buf.setCharAt(i, Character.toUpperCase(c));
                capitalize = false;
                if (alternateFlow) {
                    buf.setCharAt(i, Character.toLowerCase(c));
                }
            } else {
                buf.setCharAt(i, Character.toLowerCase(c));
            }
        }

        return buf.toString();
    }


/**
 * Overrides no handler, so only the base requeue and completion handlers act here; every other
 * event just logs a warning.
 */
static class COMPLETE extends SourceNotificationState {
  private COMPLETE(){ 
    org.springframework.beans.factory.aspectj.AnnotationBeanConfigurerAspect.aspectOf().configureBean((Object) this);
  }

  // used by SourceNotificationState to create the shared instance
  COMPLETE(COMPLETE complete){
    // The unused parameter separates this constructor from the private no-argument one; the shared
    // COMPLETE field calls it with null.
    org.springframework.beans.factory.aspectj.AnnotationBeanConfigurerAspect.aspectOf().configureBean((Object) this);
  }
}

/**
 * Only handles publish, and does not act on responses or delivery events until the notification
 * has moved to PROCESSING.
 */
static class CREATED extends SourceNotificationState {
    private CREATED(){ org.springframework.beans.factory.aspectj.AnnotationBeanConfigurerAspect.aspectOf().configureBean((Object) this); }

    public void processPublish(SourceNotification notification, NotificationEvent event) {
      // The state changes before the children are created, so the notification is already
      // PROCESSING when their batch messages are posted.
      notification.setState(PROCESSING);
      generateChildren(notification, event);
    }

    // used by SourceNotificationState to create the shared instance
    CREATED(CREATED created){ org.springframework.beans.factory.aspectj.AnnotationBeanConfigurerAspect.aspectOf().configureBean((Object) this); }
}

/**
 * Sends every delivery, device and response event to sendEventToProcessBroker, which decides which
 * ones are posted.
 */
static class PROCESSING extends SourceNotificationState {
    private PROCESSING(){ org.springframework.beans.factory.aspectj.AnnotationBeanConfigurerAspect.aspectOf().configureBean((Object) this); }

    public void processReceivedResponse(SourceNotification notification, NotificationEvent event) {
      sendEventToProcessBroker(notification, event);
    }

    public void processSuccessfulDelivery(SourceNotification notification, NotificationEvent event) {
      sendEventToProcessBroker(notification, event);
    }

    public void processDeliveryFailure(SourceNotification notification, NotificationEvent event) {
      sendEventToProcessBroker(notification, event);
    }

    public void processDeviceRead(SourceNotification notification, NotificationEvent event) {
      sendEventToProcessBroker(notification, event);
    }

    public void processDeviceDelivered(SourceNotification notification, NotificationEvent event) {
      sendEventToProcessBroker(notification, event);
    }

    public void processDeviceAttemptFailure(SourceNotification notification, NotificationEvent event) {
      sendEventToProcessBroker(notification, event);
    }

    /**
     * A publish received while processing keeps the state and runs generateChildren again for the
     * new event.
     */
    public void processPublish(SourceNotification notification, NotificationEvent event) {
      notification.setState(PROCESSING);
      generateChildren(notification, event);
    }

    // used by SourceNotificationState to create the shared instance
    PROCESSING(PROCESSING processing){ org.springframework.beans.factory.aspectj.AnnotationBeanConfigurerAspect.aspectOf().configureBean((Object) this); }
}

/**
 * Overrides no handler: requeue still resends to the children because this is not COMPLETE,
 * completion still marks the notification complete, and every other event just logs a warning.
 */
static class SUSPENDED extends SourceNotificationState {
  private SUSPENDED(){
      org.springframework.beans.factory.aspectj.AnnotationBeanConfigurerAspect.aspectOf().configureBean((Object) this); }

  // used by SourceNotificationState to create the shared instance
  SUSPENDED(SUSPENDED suspended){
      org.springframework.beans.factory.aspectj.AnnotationBeanConfigurerAspect.aspectOf().configureBean((Object) this); }
}
}

/*
 * Defines the shared state objects of a device notification and the behaviour common to all of
 * them. The states are eleven singletons created once in the static block; the base event handlers
 * only log a warning, and the subclasses override the events they accept and move the notification
 * on with setState. The protected helpers do the shared work: publishing children with fresh
 * PUBLISH events, passing one event to every child, forwarding an event to another notification
 * with device and recipient script variables filled in, and scheduling the next coverage check
 * from the device's timeframe. Requeue and delink are implemented here, and no state subclass
 * overrides them.
 */
package com.mitebex.apex.model.notifications.device;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.model.Contribution;
import com.mitebex.apex.model.devices.DeviceType;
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

import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Configurable;

@Configurable("deviceNotificationState")
public abstract class DeviceNotificationState extends NotificationState {
    /**
     * Each constant is one instance shared by every device notification in that state, so a state
     * object must not keep data about a single notification; the handlers receive the notification
     * as an argument instead.
     */
    public static final DeviceNotificationState CREATED;

    public static final DeviceNotificationState SUSPENDED;

    public static final DeviceNotificationState INACTIVE;

    public static final DeviceNotificationState INACTIVE_SUSPEND;

    public static final DeviceNotificationState PROCESSING;

    public static final DeviceNotificationState CREATED_SUSPEND;

    public static final DeviceNotificationState CREATED_INACTIVE;

    public static final DeviceNotificationState CREATED_INACTIVE_SUSPEND;

    public static final DeviceNotificationState DELIVERED;

    public static final DeviceNotificationState DELINKED;

    public static final DeviceNotificationState RECIPIENT_DELETED;

    /**
     * The same eleven states in declaration order, as returned by values().
     */
    private static final DeviceNotificationState[] values;

    /**
     * Shared control flag; the state handlers take alternative paths while it is set.
     */
    public static boolean z;

    static {
        CREATED = new CreatedState();
        SUSPENDED = new SuspendedState();
        INACTIVE = new InactiveState();
        INACTIVE_SUSPEND = new InactiveSuspendState();
        PROCESSING = new ProcessingState();
        CREATED_SUSPEND = new CreatedSuspendState();
        CREATED_INACTIVE = new CreatedInactiveState();
        CREATED_INACTIVE_SUSPEND = new CreatedInactiveSuspendState();
        DELIVERED = new DeliveredState();
        DELINKED = new DelinkedState();
        RECIPIENT_DELETED = new RecipientDeletedState();
        // This order is the order values() exposes, so a new state has to be added both as a
        // constant and here.
        values = new DeviceNotificationState[] {CREATED,
                SUSPENDED, INACTIVE, INACTIVE_SUSPEND, PROCESSING,
                CREATED_SUSPEND, CREATED_INACTIVE, CREATED_INACTIVE_SUSPEND,
                DELIVERED, DELINKED, RECIPIENT_DELETED};
    }

    /**
     * Returns the array itself rather than a copy, so every caller shares the same instance.
     */
    public static DeviceNotificationState[] values() {
        return values;
    }

    /**
     * Fallback for any event a state does not handle: the notification is left unchanged and only
     * a warning naming this state and the event status is logged.
     */
    public void processDefault(final DeviceNotification notification,
            final NotificationEvent notificationEvent) {
        logWarn(LogMessages.DEVICE_DEFAULT, new Object[] {this,
                notificationEvent.getStatus()});
    }

    /**
     * Passes the same event object to each child in iterator order, so a change one child makes to
     * the event is visible to the next child. With z false an empty child set returns immediately.
     */
    protected void processChildren(final DeviceNotification notification,
            final NotificationEvent notificationEvent) {
        final boolean stateFlag = z;
        final Iterator childIterator = notification.getChildrenIterator();
        // checkNext alternates between testing hasNext and consuming one element; with z false the
        // loop starts on the test, giving an ordinary iteration.
        boolean checkNext = !stateFlag;
        while (true) {
            if (checkNext) {
                if (childIterator.hasNext()) {
                    checkNext = false;
                } else {
                    return;
                }
            } else {
                ((Notification) childIterator.next()).process(notificationEvent);
                checkNext = true;
            }
        }
    }

    /**
     * Builds a new event for target that keeps the incoming status, context and company name,
     * records this notification as the origin, and then calls target.process with it directly.
     */
    protected void sendEvent(final DeviceNotification notification,
            final NotificationEvent notificationEvent,
            final Notification target) {
        final boolean stateFlag = z;
        final NotificationEvent forwardedEvent = new NotificationEventImpl();
        forwardedEvent.setOriginNotificationID(
                notification.getId());
        forwardedEvent.setTargetNotification(target);
        forwardedEvent.setContext(notificationEvent.getContext());
        forwardedEvent.setStatus(notificationEvent.getStatus());
        forwardedEvent.setCompanyName(
                notificationEvent.getCompanyName());
        // The script object taken from the incoming event is what forwardedEvent receives at the
        // end; the variables below are added to it in place.
        final ScriptObject scriptObject = notificationEvent
                .getScriptObject();
        // For DELINKED events the script object travels as it is; for every other status the
        // device and recipient variables are added.
        if (notificationEvent.getStatus() != NotificationEventStatus.DELINKED) {
            // DEVICE_ID, DEVICE_TARGET and DEVICE_NOTIFICATION_ID are created without an existence
            // check, unlike the RECIPIENT_ variables below.
            scriptObject.createVariable(
                    NotificationVariable.DEVICE_ID.toString(),
                    notification.getRecipient().getId());
            scriptObject.createStrVariable(
                    NotificationVariable.DEVICE_TARGET.toString(),
                    notification.getRecipient().getNotificationTargetName());
            scriptObject.createVariable(
                    NotificationVariable.DEVICE_NOTIFICATION_ID.toString(),
                    new Long(notification.getId()));
            // The RECIPIENT_ variables are set only when missing, so the first notification that
            // forwards the event fixes them and later forwards keep those values.
            if (!scriptObject.variableExists(
                    NotificationVariable.RECIPIENT_ID.toString()))
                scriptObject.createVariable(
                        NotificationVariable.RECIPIENT_ID.toString(),
                        notification.getRecipient().getId());
            if (!scriptObject.variableExists(
                    NotificationVariable.RECIPIENT_TARGET.toString()))
                scriptObject.createStrVariable(
                        NotificationVariable.RECIPIENT_TARGET.toString(),
                        notification.getRecipient().getNotificationTargetName());
            if (!scriptObject.variableExists(
                    NotificationVariable.RECIPIENT_NOTIFICATION_ID.toString()))
                scriptObject.createVariable(
                        NotificationVariable.RECIPIENT_NOTIFICATION_ID
                                .toString(),
                        new Long(notification.getId()));
            // The classification is added only when absent, taken from the device type.
            if (!scriptObject
                    .variableExists(NotificationVariable.DEVICECLASSIFICATION
                            .toString()))
                scriptObject.createStrVariable(
                        NotificationVariable.DEVICECLASSIFICATION.toString(),
                        notification.getDevice().getType().toString());
            // When a response is forwarded, the following are added, each only if not already
            // present: RESPONSE_EVENT, the REPLY copied from the incoming event when it has one,
            // and the source notification's id as RESPONDER_SOURCE_NOTIFICATION_ID.
            if (notificationEvent
                    .getStatus() == NotificationEventStatus.RECEIVED_RESPONSE) {
                if (!scriptObject
                        .variableExists(NotificationVariable.RESPONSE_EVENT
                                .toString()))
                    scriptObject.createStrVariable(
                            NotificationVariable.RESPONSE_EVENT.toString(),
                            NotificationEventStatus.RECEIVED_RESPONSE
                                    .toString());
                if (!scriptObject.variableExists(
                        NotificationVariable.REPLY.toString())
                        && notificationEvent.variableExists(
                                NotificationVariable.REPLY.toString()))
                    scriptObject.createStrVariable(
                            NotificationVariable.REPLY.toString(),
                            notificationEvent.getStringValue(
                                    NotificationVariable.REPLY.toString()));
                if (!scriptObject.variableExists(
                        NotificationVariable.RESPONDER_SOURCE_NOTIFICATION_ID
                                .toString()))
                    scriptObject.createVariable(
                            NotificationVariable.RESPONDER_SOURCE_NOTIFICATION_ID
                                    .toString(),
                            new Long(notification.getSourceNotification()
                                    .getId()));
            }
        }
        forwardedEvent.setScriptObject(scriptObject);
        logInfo(LogMessages.SEND_EVENT, new Object[] {
                notificationEvent.getStatus(), target.getId()});
        target.process(forwardedEvent);
        if (TelviRoObject.z)
            z = !stateFlag;
    }

    /**
     * The event handlers from here on all fall back to processDefault; each state subclass
     * overrides only the events it accepts.
     */
    public void processPublish(final DeviceNotification notification,
            final NotificationEvent notificationEvent) {
        processDefault(notification, notificationEvent);
    }

    public void processDeliveryFailure(final DeviceNotification notification,
            final NotificationEvent notificationEvent) {
        processDefault(notification, notificationEvent);
    }

    public void processReceivedResponse(final DeviceNotification notification,
            final NotificationEvent notificationEvent) {
        processDefault(notification, notificationEvent);
    }

    public void processProviderDelivered(final DeviceNotification notification,
            final NotificationEvent notificationEvent) {
        processDefault(notification, notificationEvent);
    }

    public void processDeviceAttemptFailure(final DeviceNotification notification,
            final NotificationEvent notificationEvent) {
        processDefault(notification, notificationEvent);
    }

    public void processDelivered(final DeviceNotification notification,
            final NotificationEvent notificationEvent) {
        processDefault(notification, notificationEvent);
    }

    public void processCheckCoverage(final DeviceNotification notification,
            final NotificationEvent notificationEvent) {
        processDefault(notification, notificationEvent);
    }

    public void processSuspend(final DeviceNotification notification,
            final NotificationEvent notificationEvent) {
        processDefault(notification, notificationEvent);
    }

    public void processResume(final DeviceNotification notification,
            final NotificationEvent notificationEvent) {
        processDefault(notification, notificationEvent);
    }

    public void processDeviceRead(final DeviceNotification notification,
            final NotificationEvent notificationEvent) {
        processDefault(notification, notificationEvent);
    }

    public void processDeviceDelivered(final DeviceNotification notification,
            final NotificationEvent notificationEvent) {
        processDefault(notification, notificationEvent);
    }

    /**
     * Creates and publishes a fresh copy of this device notification for the same recipient,
     * parent, source notification and cluster. Nothing happens when this notification is itself a
     * requeued copy, and a DELINKED notification is not copied; only a cannot-requeue audit event
     * is saved for it.
     */
    public void processRequeue(final DeviceNotification notification,
            final NotificationEvent notificationEvent) {
        // The copy is given setRequeued(true) below, so calling processRequeue on the copy does
        // nothing at all, not even an audit.
        if (!notification.isRequeued())
            if (this == DELINKED) {
                final NotificationAuditEvent cannotRequeueAuditEvent = NotificationAuditEvent
                        .createEvent(notification.getEventId(),
                                notification.getId(),
                                TelviRoAuditEventType.NOTIFICATION_DELINKED_CANNOT_REQUEUE);
                this.getAuditService()
                        .saveOrUpdateAuditEvent(cannotRequeueAuditEvent);
            } else {
                final NotificationFactory notificationFactory = notificationEvent
                        .getContext().getNotificationFactory();
                final DeviceNotification requeuedNotification = notificationFactory
                        .createDeviceNotification(notification.getRecipient(),
                                notification.getParent(),
                                notification.getSourceNotification(), false,
                                true, notification.getClusterId());
                requeuedNotification.setRequeued(true);
                // The copy is saved before its audit event is built, and that audit event pairs
                // the original's event id with the copy's id.
                notificationEvent.getContext().getNotificationService()
                        .saveOrUpdateDeviceNotification(requeuedNotification);
                final NotificationAuditEvent requeueAuditEvent = NotificationAuditEvent
                        .createEvent(notification.getEventId(),
                                requeuedNotification.getId(),
                                TelviRoAuditEventType.NOTIFICATION_REQUEUE);
                this.getAuditService()
                        .saveOrUpdateAuditEvent(requeueAuditEvent);
                // The factory builds the PUBLISH event from the original and the copy with the
                // current time, and the copy processes it immediately.
                final NotificationEvent publishEvent = notificationFactory
                        .createNotificationEvent(notification,
                                requeuedNotification,
                                notificationEvent.getContext(),
                                NotificationEventStatus.PUBLISH, new Date());
                requeuedNotification.process(publishEvent);
            }
    }

    /**
     * Moves the notification to DELINKED, cancels it unless it is a voice notification that was
     * already delivered or answered, forwards the event to all children and deactivates it.
     */
    public void processDelinked(final DeviceNotification notification,
            final NotificationEvent notificationEvent) {
        final boolean stateFlag = z;
        notification.setState(DELINKED);
        // A voice notification that already reached DELIVERED or RESPONDED keeps that status while
        // z is false; every other case becomes CANCELLED. For example, a non-voice device that is
        // already DELIVERED is still cancelled.
        if ((notification.getDevice().getType()
                .equals(DeviceType.VOICE) && (notification.getDeliveryStatus()
                        .equals(DeliveryStatus.DELIVERED)
                || notification.getDeliveryStatus()
                        .equals(DeliveryStatus.RESPONDED)))) {

            logInfo(LogMessages.VOICE_DELIVERED_OR_RESPONDED, new Object[0]);
            if (stateFlag) {
                notification.setDeliveryStatus(DeliveryStatus.CANCELLED);
            }
        } else {
            notification.setDeliveryStatus(DeliveryStatus.CANCELLED);
        }
        // This notification's stored events are removed through the notification service before
        // any child is told about the delink.
        notificationEvent.getContext().getNotificationService()
                .deleteAllNotificationEvents(notification.getId());
        final Iterator childIterator = notification
                .getChildrenIterator();
        boolean checkNext = !stateFlag;
        while (true) {
            if (checkNext) {
                if (childIterator.hasNext())
                    checkNext = false;
                else
                    break;
            } else {
                // Each child gets its own forwarded event through sendEvent with the incoming
                // status; when that status is DELINKED, the script object is passed on without the
                // device variables.
                sendEvent(notification, notificationEvent,
                        (LiveNotification) childIterator.next());
                checkNext = true;
            }
        }
        // Deactivation comes last, after every child has been sent its event.
        notification.setActive(false);
    }

    /**
     * Turns getName() into words. The first character is kept, each underscore becomes a space,
     * the character after it is upper-cased and every other character is lower-cased while z is
     * false. For example, CREATED_INACTIVE_SUSPEND becomes Created Inactive Suspend, and an empty
     * or one-character name comes back unchanged.
     */
    public String getFormattedName() {
        final boolean stateFlag = z;
        final StringBuffer buffer = new StringBuffer(getName());
        boolean capitalizeNext = false;
        // The loop starts at index 1, so the first character is never changed, even if it is lower
        // case or an underscore.
        for (int i = 1; i < buffer.length(); i++) {
            char ch = buffer.charAt(i);
            if (ch == '_') {
                buffer.setCharAt(i, ' ');
                capitalizeNext = true;
                if (!stateFlag)
                    continue;
            }
            if (capitalizeNext) {
                buffer.setCharAt(i, Character.toUpperCase(ch));
                capitalizeNext = false;
                if (!stateFlag)
                    continue;
                buffer.setCharAt(i, Character.toLowerCase(ch));
                continue;
            }
            buffer.setCharAt(i, Character.toLowerCase(ch));
        }
        return buffer.toString();
    }

    /**
     * notification.publish decides which children exist. Each child gets a new PUBLISH event with
     * this notification as origin, the current time as target date and the incoming context and
     * company name, and processes it before the next child's event is built.
     */
    protected void generateChildren(final DeviceNotification notification,
            final NotificationEvent notificationEvent) {
        final boolean stateFlag = z;
        final Iterator childIterator = notification.publish(notificationEvent)
                .iterator();

        boolean checkNext = !stateFlag;
        while (true) {
            if (checkNext) {
                if (!childIterator.hasNext())
                    break;
                checkNext = false;
            } else {
                final Notification child = (Notification) childIterator
                        .next();
                final NotificationEvent publishEvent = new NotificationEventImpl();
                publishEvent.setOriginNotificationID(
                        notification.getId());
                publishEvent.setTargetNotification(child);
                publishEvent.setContext(notificationEvent.getContext());
                publishEvent
                        .setStatus(NotificationEventStatus.PUBLISH);
                publishEvent.setTargetDate(new Date());
                publishEvent.setCompanyName(
                        notificationEvent.getCompanyName());

                child.process(publishEvent);
                checkNext = true;
            }
        }
        // The state becomes PROCESSING only after every child has processed its event, and also
        // when publish returns no children.
        notification.setState(PROCESSING);
    }

    /**
     * Schedules a CHECK_COVERAGE event on this notification for one second after the device leaves
     * coverage, as given by its timeframe between now and the source notification's end date. For
     * example, leaving coverage at t milliseconds gives a target date of t + 1000 milliseconds.
     */
    protected void createOutOfCoverageEvent(
            final DeviceNotification notification,
            final NotificationEvent notificationEvent) {
        final DeviceTimeframe deviceTimeframe = notification.getDevice()
                .getDeviceTimeframe();
        final Date notificationEndDate = notification.getSourceNotification()
                .getNotificationEndDate();
        final Date outOfCoverageTime = deviceTimeframe
                .getOutOfCoverageTime(new Date(), notificationEndDate);
        final Date nextActiveTimeframe = deviceTimeframe
                .getNextActiveTimeframe(new Date());
        // Nothing is scheduled when the timeframe returns null or a time that is not strictly
        // before the end date; a time equal to the end date also schedules nothing.
        if ((outOfCoverageTime != null) && (outOfCoverageTime.before(notificationEndDate))) {
            final NotificationEvent coverageEvent = new NotificationEventImpl();
            // startOfNextShift is cleared only when a check is scheduled; when no check is
            // scheduled, the previous value stays.
            notification.setStartOfNextShift(null);
            coverageEvent.setOriginNotificationID(
                    notification.getId());
            coverageEvent.setTargetNotification(notification);
            coverageEvent.setContext(notificationEvent.getContext());
            coverageEvent
                    .setStatus(NotificationEventStatus.CHECK_COVERAGE);
            coverageEvent.setTargetDate(new Date(outOfCoverageTime.getTime()
                    + TimeUnit.MILLISECONDS.convert(1L, TimeUnit.SECONDS)));
            // The next active timeframe is sent along as the in-coverage date; ProcessingState
            // copies it onto the SUSPEND event for the children when such a check finds the device
            // inactive.
            coverageEvent.setInCoverageDate(nextActiveTimeframe);
            coverageEvent.setCompanyName(
                    notificationEvent.getCompanyName());
            // The event is offered to the context instead of being processed here.
            notificationEvent.getContext().offer(coverageEvent);
        }
    }

    /**
     * Works like createOutOfCoverageEvent but for an inactive device: it schedules the next
     * CHECK_COVERAGE one second after the device comes back into coverage and records that time as
     * startOfNextShift. Nothing is scheduled when that time is null or not before the end date,
     * and this event carries no in-coverage date.
     */
    protected void createInCoverageEvent(final DeviceNotification notification,
            final NotificationEvent notificationEvent) {
        final DeviceTimeframe deviceTimeframe = notification.getDevice()
                .getDeviceTimeframe();
        final Date notificationEndDate = notification.getSourceNotification()
                .getNotificationEndDate();
        final Date inCoverageTime = deviceTimeframe
                .getInCoverageTime(new Date(), notificationEndDate);
        if ((inCoverageTime != null) && (inCoverageTime.before(notificationEndDate))) {
            final NotificationEvent coverageEvent = new NotificationEventImpl();
            notification.setStartOfNextShift(inCoverageTime);
            coverageEvent.setOriginNotificationID(
                    notification.getId());
            coverageEvent.setTargetNotification(notification);
            coverageEvent.setContext(notificationEvent.getContext());
            coverageEvent
                    .setStatus(NotificationEventStatus.CHECK_COVERAGE);
            coverageEvent.setTargetDate(new Date(inCoverageTime.getTime()
                    + TimeUnit.MILLISECONDS.convert(1L, TimeUnit.SECONDS)));
            coverageEvent.setCompanyName(
                    notificationEvent.getCompanyName());
            notificationEvent.getContext().offer(coverageEvent);
        }
    }

    /**
     * Stores a reply only when the event carries a REPLY variable; otherwise the call changes
     * nothing. The contribution is looked up from the event's domain for the reply text and saved
     * together with the current time and the device type.
     */
    protected void processReceivedResponseAndAudit(
            final DeviceNotification notification,
            final NotificationEvent notificationEvent) {
        if (notificationEvent.variableExists(NotificationVariable.REPLY.toString())) {
            final String reply = notificationEvent.getStringValue(NotificationVariable.REPLY.toString());

            final Contribution contribution = notification.getEvent()
                    .getDomain().getContributionForResponse(reply);
            final DeviceType deviceType = notification.getDevice().getType();

            notification.addNotificationResponse(reply, new Date(), deviceType,
                    contribution);
        }
    }
}

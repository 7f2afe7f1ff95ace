/*
 * Runs the lifecycle of a team notification as a state machine built from static state objects.
 * Each private subclass overrides the handlers that mean something in its state, and most other
 * handlers fall back to processDefault, which only logs a warning. A handler moves the
 * notification with setState, passes events to children either at once through processChildren or
 * later by queuing new events on the event context, and records audit events. CHECK_COVERAGE
 * events switch between the active and inactive variants of each state, and each one schedules the
 * next check. The publishOnActivate flag, the escalateOnActivate flag and the escalation index on
 * the notification hold work that is put off while the team is suspended or out of coverage.
 */
package com.mitebex.apex.model.notifications.team;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.model.Contribution;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventContext;
import com.mitebex.apex.model.notifications.NotificationEventImpl;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.NotificationState;
import com.mitebex.apex.model.notifications.NotificationVariable;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.timing.TimingLog;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;

import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Configurable;

@Configurable("teamNotificationState")
public abstract class TeamNotificationState extends NotificationState {


    /**
     * These constants are the only instances, because every subclass is private, so a state can be
     * compared by identity, as processRequeue does with this == DELINKED.
     */
    public static final TeamNotificationState CREATED = new CREATED();
    public static final TeamNotificationState SUSPENDED = new SUSPENDED();
    public static final TeamNotificationState INACTIVE = new INACTIVE();
    public static final TeamNotificationState INACTIVE_SUSPEND = new INACTIVE_SUSPEND();
    public static final TeamNotificationState PROCESSING = new PROCESSING();
    public static final TeamNotificationState CREATED_SUSPEND = new CREATED_SUSPEND();
    public static final TeamNotificationState CREATED_INACTIVE = new CREATED_INACTIVE();
    public static final TeamNotificationState CREATED_INACTIVE_SUSPEND = new CREATED_INACTIVE_SUSPEND();
    public static final TeamNotificationState DELIVERED = new DELIVERED();
    public static final TeamNotificationState DELINKED = new DELINKED();
    public static final TeamNotificationState RECIPIENT_DELETED = new RECIPIENT_DELETED();

    /**
     * Static initializers run from top to bottom, so this array must stay below the constants;
     * moved above them, it would be filled with nulls.
     */
    private static final TeamNotificationState[] values = new TeamNotificationState[] {CREATED, SUSPENDED, INACTIVE, INACTIVE_SUSPEND, PROCESSING, CREATED_SUSPEND, CREATED_INACTIVE, CREATED_INACTIVE_SUSPEND, DELIVERED, DELINKED, RECIPIENT_DELETED};

    /**
     * Returns the array itself rather than a copy, so a caller that writes into it changes it for
     * every later caller.
     */
    public static TeamNotificationState[] values() {
        return values;
    }

    /**
     * A handler with no meaning in the current state lands here: the state and the event status
     * are logged and the notification is left unchanged.
     */
    public void processDefault(TeamNotification notification, NotificationEvent event) {
        logWarn(LogMessages.TEAM_DEFAULT, new Object[]{this, event.getStatus()});
    }

    /**
     * Hands the same event object to each child in the thread that is running now, so every child
     * has handled it before this returns; nothing is queued.
     */
    protected void processChildren(TeamNotification notification, NotificationEvent event) {
        for (Iterator i = notification.getChildrenIterator(); i.hasNext(); ) {
            ((Notification) i.next()).process(event);
        }
    }

    /**
     * Builds a new event for target with this notification as its origin, copying the context,
     * status and company name, and due ms milliseconds from now (0 means now). The status argument
     * only decides whether the variables below are written; the new event always takes the
     * incoming event's status. The event is queued on the context with offer rather than handled
     * here.
     */
    protected void sendEvent(TeamNotification notification, NotificationEvent event, Notification target, NotificationEventStatus status, long ms) {
        NotificationEvent clonedEvent = new NotificationEventImpl();
        clonedEvent.setOriginNotificationID(notification.getId());
        clonedEvent.setTargetNotification(target);
        clonedEvent.setContext(event.getContext());
        clonedEvent.setStatus(event.getStatus());
        clonedEvent.setTargetDate(new Date(System.currentTimeMillis() + ms));
        clonedEvent.setCompanyName(event.getCompanyName());
        ScriptObject script = event.getScriptObject();
        // The TEAM_* variables are written on every call, while the RECIPIENT_* variables are
        // written only when absent, so a value set by an earlier notification in the chain is
        // kept.
        if (status != NotificationEventStatus.DELINKED) {
            script.createVariable(NotificationVariable.TEAM_ID.toString(), new Long(notification.getRecipient().getId()));
            script.createStrVariable(NotificationVariable.TEAM_TARGET.toString(), notification.getRecipient().getNotificationTargetName());
            script.createVariable(NotificationVariable.TEAM_NOTIFICATION_ID.toString(), new Long(notification.getId()));
            if (!script.variableExists(NotificationVariable.RECIPIENT_ID.toString()))
                script.createVariable(NotificationVariable.RECIPIENT_ID.toString(), notification.getRecipient().getId());
            if (!script.variableExists(NotificationVariable.RECIPIENT_TARGET.toString()))
                script.createStrVariable(NotificationVariable.RECIPIENT_TARGET.toString(), notification.getRecipient().getNotificationTargetName());
            if (!script.variableExists(NotificationVariable.RECIPIENT_NOTIFICATION_ID.toString()))
                script.createVariable(NotificationVariable.RECIPIENT_NOTIFICATION_ID.toString(), new Long(notification.getId()));
            // For responses, TEAM_NOTIFICATION_IDS gains this team's id through addVariableValue
            // on each forward, so the list grows by one entry for every team the response passes
            // through. The source notification must not be null here.
            if (event.getStatus() == NotificationEventStatus.RECEIVED_RESPONSE) {
                if (!script.variableExists(NotificationVariable.RESPONSE_EVENT.toString()))
                    script.createStrVariable(NotificationVariable.RESPONSE_EVENT.toString(), NotificationEventStatus.RECEIVED_RESPONSE.toString());
                if (!script.variableExists(NotificationVariable.REPLY.toString()) && event.variableExists(NotificationVariable.REPLY.toString()))
                    script.createStrVariable(NotificationVariable.REPLY.toString(), event.getStringValue(NotificationVariable.REPLY.toString()));
                if (!script.variableExists(NotificationVariable.RESPONDER_SOURCE_NOTIFICATION_ID.toString()))
                    script.createVariable(NotificationVariable.RESPONDER_SOURCE_NOTIFICATION_ID.toString(), new Long(
                            notification.getSourceNotification().getId()));
                script.addVariableValue(NotificationVariable.TEAM_NOTIFICATION_IDS.toString(), new Long(notification.getId()));
            }
        }
        clonedEvent.setScriptObject(script);
        // The event is offered to the context queue, so the target handles it later, at or after
        // its target date, not inside this call.
        event.getContext().offer(clonedEvent);
    }

    public void processPublish(TeamNotification notification, NotificationEvent event) {
        processDefault(notification, event);
    }

    public void processEscalate(TeamNotification notification, NotificationEvent event) {
        processDefault(notification, event);
    }

    public void processDelivered(TeamNotification notification, NotificationEvent event) {
        processDefault(notification, event);
    }

    public void processDeliveryFailure(TeamNotification notification, NotificationEvent event) {
        processDefault(notification, event);
    }

    public void processReceivedResponse(TeamNotification notification, NotificationEvent event) {
        processDefault(notification, event);
    }

    public void processSuccessfulDelivery(TeamNotification notification, NotificationEvent event) {
        processDefault(notification, event);
    }

    public void processCheckCoverage(TeamNotification notification, NotificationEvent event) {
        processDefault(notification, event);
    }

    public void processSuspend(TeamNotification notification, NotificationEvent event) {
        processDefault(notification, event);
    }

    public void processResume(TeamNotification notification, NotificationEvent event) {
        processDefault(notification, event);
    }

    /**
     * Not overridden by any state. DELINKED only records that it cannot requeue. Every other
     * state, including DELIVERED, re-sends the incoming status to each child with no delay.
     */
    public void processRequeue(TeamNotification notification, NotificationEvent event) {
        if (this == DELINKED) {
            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(
                    notification,
                    TelviRoAuditEventType.NOTIFICATION_DELINKED_CANNOT_REQUEUE);
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
        } else {
            for (Notification child: notification.getChildren()) {
                sendEvent(notification, event, child, event.getStatus(), 0);
            }
        }
    }

    /**
     * Pending events for this notification are deleted first, so scheduled coverage checks or
     * queued events cannot act on it after it is cancelled. It is then marked DELINKED, CANCELLED
     * and inactive, and the change is audited before the event goes to sendToChildren. DELINKED
     * overrides this with a no-op, so a second delink does none of this again.
     */
    public void processDelinked(TeamNotification notification, NotificationEvent event) {

        event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());

        notification.setState(DELINKED);
        notification.setDeliveryStatus(DeliveryStatus.CANCELLED);
        notification.setActive(false);

        NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(
                notification,
                TelviRoAuditEventType.DELIVERY_STATE_CHANGED, notification.getDeliveryStatus().toString());
        getAuditService().saveOrUpdateAuditEvent(auditEvent);

        sendToChildren(notification, event);

    }

    /**
     * Called when a child reports delivery success or failure. The local flag named delinked only
     * decides between the FAILED and DELIVERED status; it does not change the state.
     */
    protected void checkAndDelink(TeamNotification notification, NotificationEvent event) {

        boolean delinked = false;

        // Once all child notifications have been attempted, mark this notification as attempted
        // and then determine its delivery status from the status of the origin notification

        NotificationService notificationService = event.getContext().getNotificationService();

        // The team becomes attempted once the service reports zero or fewer unattempted children
        // with respect to the reporting child; after that the flag is never cleared here.
        if (!notification.isAttempted())
            if (notificationService.unAttemptedChildCount(notification, notificationService.getNotification(event.getOriginNotificationID())) <= 0)
                notification.setAttempted(true);

        // FAILED, DELIVERED, DEVICE_READ and DEVICE_DELIVERED are left as they are. Any other
        // status, RESPONDED included, is replaced below once the team is attempted.
        if (notification.isAttempted() && notification.getDeliveryStatus() != DeliveryStatus.FAILED &&
                notification.getDeliveryStatus() != DeliveryStatus.DELIVERED && notification.getDeliveryStatus() != DeliveryStatus.DEVICE_READ &&
                notification.getDeliveryStatus() != DeliveryStatus.DEVICE_DELIVERED
                ) {

            Notification originNotification = notificationService.getNotification(event.getOriginNotificationID());
            // FAILED is chosen only when the reporting child failed and at most one non-failed
            // child is counted. For example, a failed child with a count of 1 gives FAILED, while
            // a count of 2, or a child that did not fail, gives DELIVERED.
            if (originNotification.getDeliveryStatus() == DeliveryStatus.FAILED) {
                if (notificationService.nonFailedChildCount(notification, originNotification) <= 1)
                    delinked = true;
            }
            if (delinked) {
                notification.setDeliveryStatus(DeliveryStatus.FAILED);
            } else {
                notification.setDeliveryStatus(DeliveryStatus.DELIVERED);
            }
            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(
                    notification,
                    TelviRoAuditEventType.DELIVERY_STATE_CHANGED, notification.getDeliveryStatus().toString());
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
        }
    }

    // custom field key holding the pending escalation index
    private static final String customFieldKey = "".intern();
    /**
     * The stored index is put on the event before escalateMemberNotifications receives it, and
     * only when it is positive. Afterwards the flag and the index are cleared, so a deferred
     * escalation runs once per activation.
     */
    protected void escalateOnActivate(TeamNotification notification, NotificationEvent event) {
        if (notification.getEscalationIndex() > 0) {
            event.setCustomField(customFieldKey, notification.getEscalationIndex());
        }
        notification.escalateMemberNotifications(event);
        notification.setEscalateOnActivate(false);
        notification.setEscalationIndex(0);
    }

    /**
     * Records an escalation that must wait until the team is active again. An absent, zero or
     * negative index becomes 0, so 3 is kept as 3 while -1 becomes 0. A later escalation before
     * activation overwrites the index with its own value.
     */
    protected void prepareToEscalateOnActivate(TeamNotification notification, NotificationEvent event) {

        notification.setEscalateOnActivate(true);

        Integer index = event.getCustomFieldAsInteger(customFieldKey);

        if (index == null || index <= 0)
            notification.setEscalationIndex(0);
        else
            notification.setEscalationIndex(index);
    }

    /**
     * The loop starts at 1, so the first character keeps its case. Each underscore becomes a space
     * and the next character is uppercased; all other characters are lowercased. For example,
     * CREATED_INACTIVE_SUSPEND becomes Created Inactive Suspend. Two underscores in a row give two
     * spaces, and a name of length 0 or 1 comes back unchanged.
     */
    public String getFormattedName() {
        StringBuffer buf = new StringBuffer(getName());
        boolean capNext = false;

        for (int ii = 1; ii < buf.length(); ii++)
            switch (buf.charAt(ii)) {
                case '_' :
                    capNext = true;
                    buf.setCharAt(ii, ' ');
                    break;

                default:
                    if (capNext) {
                        capNext = false;
                        buf.setCharAt(ii, Character.toUpperCase(buf.charAt(ii)));
                    } else {
                        buf.setCharAt(ii, Character.toLowerCase(buf.charAt(ii)));
                    }
            }

        return buf.toString();
    }

    /**
     * Callers set PROCESSING before calling this. When a cycle is found, the state is overwritten
     * to DELINKED and the team is marked attempted without publishing. Its delivery status and
     * active flag are not changed, unlike in processDelinked.
     */
    protected void generateChildren(TeamNotification notification, NotificationEvent event) {

        if (isToCreateCycle(notification, event)) {
            notification.setAttempted(true);
            Recipient recipient = notification.getRecipient();
            logWarn(LogMessages.CIRCULAR_REFERENCE_FOUND, new Object[]{recipient.getNotificationTargetName()});
            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification,
                    TelviRoAuditEventType.TEAM_CIRCULAR_REFERENCE);
        	getAuditService().saveOrUpdateAuditEvent(auditEvent);
        	notification.setState(DELINKED);
            return;
        }

        notification.publish(event);
    }

    /**
     * Walks up the parents until it finds null or the notification whose id matches the source
     * notification. The source itself is not compared. Any TEAM ancestor with the same recipient
     * id counts as a cycle; for example, team A under team B under team A is found at the second
     * step. The source notification must not be null.
     */
    protected boolean isToCreateCycle(TeamNotification notification, NotificationEvent event) {
        boolean toCreateCycle = false;
        Notification lastParent = notification.getParent();
        Recipient recipient = notification.getRecipient();
        while (lastParent != null && (lastParent.getId() != notification.getSourceNotification().getId())) {
            if (lastParent.getCategory() == NotificationCategory.TEAM) {
                Recipient lastRecipient = event.getContext().getNotificationService().castToTeamNotification(lastParent).getRecipient();
                if (recipient.getId() == lastRecipient.getId()) {
                    toCreateCycle = true;
                    break;
                }
            }
            lastParent = lastParent.getParent();
        }
        return toCreateCycle;
    }

    /**
     * Does nothing without a timeframe. If coverage ends before the source's end date, it
     * schedules a CHECK_COVERAGE one second after that moment and carries the start of the next
     * active timeframe as the in-coverage date. Coverage ending at 18:00:00 gives a check at
     * 18:00:01, just past the boundary. The end date must not be null, because Date.before throws
     * on null.
     */
    protected void createOutOfCoverageEvent(TeamNotification notification, NotificationEvent event) {

        CoverageTimeframe timeframe = notification.getTimeframe();
        if (timeframe == null)
            return;
        Date endDate = notification.getSourceNotification().getNotificationEndDate();
        Date outOfCoverageTime = timeframe.getOutOfCoverageTime(new Date(), endDate);
        Date inCoverageTime = timeframe.getNextActiveTimeframe(new Date());
        if (outOfCoverageTime != null && outOfCoverageTime.before(endDate)) {
            NotificationEvent outOfCoverageEvent = new NotificationEventImpl();
            outOfCoverageEvent.setOriginNotificationID(notification.getId());
            outOfCoverageEvent.setTargetNotification(notification);
            outOfCoverageEvent.setContext(event.getContext());
            outOfCoverageEvent.setStatus(NotificationEventStatus.CHECK_COVERAGE);
            outOfCoverageEvent.setInCoverageDate(inCoverageTime);
            outOfCoverageEvent.setTargetDate(new Date(outOfCoverageTime.getTime() +
                                                              TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS)));
            outOfCoverageEvent.setCompanyName(event.getCompanyName());
            event.getContext().offer(outOfCoverageEvent);
        }
    }

    /**
     * Does the same for the start of coverage and also logs a timing entry. Its delta is the time
     * in milliseconds until the check runs; a check due at 10:00:01, computed at 09:30:01, gives
     * 1,800,000.
     */
    protected void createInCoverageEvent(TeamNotification notification, NotificationEvent event) {

        CoverageTimeframe timeframe = notification.getTimeframe();
        if (timeframe == null)
            return;
        Date endDate = notification.getSourceNotification().getNotificationEndDate();
        Date inCoverageTime = timeframe.getInCoverageTime(new Date(), endDate);
        if (inCoverageTime != null && inCoverageTime.before(endDate)) {
            NotificationEvent inCoverageEvent = new NotificationEventImpl();
            inCoverageEvent.setOriginNotificationID(notification.getId());
            inCoverageEvent.setTargetNotification(notification);
            NotificationEventContext context = event.getContext();
            inCoverageEvent.setContext(context);
            inCoverageEvent.setStatus(NotificationEventStatus.CHECK_COVERAGE);
            inCoverageEvent
                    .setTargetDate(new Date(inCoverageTime.getTime() + TimeUnit.MILLISECONDS.convert(1, TimeUnit.SECONDS)));
            inCoverageEvent.setCompanyName(event.getCompanyName());
            // The delta is measured after the target date is set and before the event is queued,
            // so it covers only the wait, including the extra second.
            long delta = inCoverageEvent.getTargetDate().getTime() - System.currentTimeMillis();
            Node node = context.getNodeComponentContext().getNodeComponentModel().getNode();
            getTimingLogService().inject(TimingLog.newSuspendedDueToTimeframe(node, notification, delta));
            context.offer(inCoverageEvent);
        }
    }

    /**
     * Every response sets RESPONDED and is audited, even one without a reply. When there is a
     * reply, its value, time and contribution are stored and a second audit event carries them.
     * The event then goes to the parent with no delay.
     */
    protected void processResponse(TeamNotification notification, NotificationEvent event) {
        notification.setDeliveryStatus(DeliveryStatus.RESPONDED);
        NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(
                notification,
        TelviRoAuditEventType.DELIVERY_STATE_CHANGED, notification.getDeliveryStatus().toString());
        getAuditService().saveOrUpdateAuditEvent(auditEvent);

        if (event.variableExists(NotificationVariable.REPLY.toString())) {
            String reply = event.getStringValue(NotificationVariable.REPLY.toString());
            Contribution contribution = notification.determineResponseContribution(event.getContext(), reply);
            notification.setLastResponseValue(reply);
            notification.setLastResponseReceived(new Date());
            notification.setLastResponseContribution(contribution);
            auditEvent = NotificationAuditEvent.createEvent(
                    notification,
                    TelviRoAuditEventType.NOTIFICATION_RECEIVED_RESPONSE);
            auditEvent.setResponse(reply);
            if (contribution != null) {
                auditEvent.setTokenMessage(contribution.name());
            }
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
        }
        sendEvent(notification, event, notification.getParent(), event.getStatus(), 0);
    }

    /**
     * Reached from PROCESSING on a suspend. Resume either publishes work that was put off or
     * returns to CREATED. Leaving coverage moves the team to CREATED_INACTIVE_SUSPEND.
     */
    private static class SUSPENDED extends TeamNotificationState {

        @Override
        public void processCheckCoverage(TeamNotification notification, NotificationEvent event) {

            if (notification.getTimeframe().isActive(new Date())) {
                createOutOfCoverageEvent(notification, event);
            } else {
                createInCoverageEvent(notification, event);
                notification.setState(CREATED_INACTIVE_SUSPEND);
            }

        }

        @Override
        public void processResume(TeamNotification notification, NotificationEvent event) {
            // The state is set before generateChildren, so a cycle found there can still replace
            // it with DELINKED. The flag is cleared afterwards, so the deferred publish happens
            // once.
            if (notification.isPublishOnActivate()) {
                notification.setState(PROCESSING);
                generateChildren(notification, event);
                notification.setPublishOnActivate(false); // this one-time stuff
            } else {
                notification.setState(CREATED);
            }
        }

        @Override
        public void processPublish(TeamNotification notification, NotificationEvent event) {
            // Publishing while suspended only sets the flag; the children are built when a resume
            // arrives.
            notification.setPublishOnActivate(true);
        }


        @Override
        public void processDelivered(TeamNotification notification, NotificationEvent event) {

            // The same delivered sequence is used in most states: pending events are deleted
            // before the move to DELIVERED, so no queued coverage check runs afterwards, and then
            // the children receive the delivered event at once.
            event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
            
        	notification.setState(DELIVERED); //change state
            processChildren(notification, event);
        }
    }

    /**
     * The state before the first publish. No children exist yet, so suspend and coverage changes
     * only change the state.
     */
    private static class CREATED extends TeamNotificationState {

        @Override
        public void processPublish(TeamNotification notification, NotificationEvent event) {
            // PROCESSING is set before the children are built, so a second publish is treated as a
            // republish, and a cycle found while building can still mark the team DELINKED.
            notification.setState(PROCESSING); // change state
            generateChildren(notification, event);
        }

        @Override
        public void processSuspend(TeamNotification notification, NotificationEvent event) {
            notification.setState(CREATED_SUSPEND);
        }

        @Override
        public void processCheckCoverage(TeamNotification notification, NotificationEvent event) {
            // The timeframe must not be null here, because isActive is called on it before
            // createOutOfCoverageEvent and createInCoverageEvent test for null.
            if (notification.getTimeframe().isActive(new Date())) {
                createOutOfCoverageEvent(notification, event);
            } else {
                createInCoverageEvent(notification, event);
                notification.setState(CREATED_INACTIVE);
            }
        }

        @Override
        public void processDelivered(TeamNotification notification, NotificationEvent event) {

            event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
            
        	notification.setState(DELIVERED); //change state
            processChildren(notification, event);
        }
    }

    /**
     * A published team that is out of coverage; its children were suspended when it left
     * PROCESSING. An escalation is stored and waits for coverage to return.
     */
    private static class INACTIVE extends TeamNotificationState {

        @Override
        public void processCheckCoverage(TeamNotification notification, NotificationEvent event) {
            if (notification.getTimeframe().isActive(new Date())) {
                createOutOfCoverageEvent(notification, event);
                // we were inactive and now became active: children need a RESUME event
                NotificationEventContext context = event.getContext();
                // The RESUME event is built with this team as both origin and target, and it is
                // handed to the children at once, before the state becomes PROCESSING.
                processChildren(notification, context.getNotificationFactory().createNotificationEvent(
                        notification, notification, context, NotificationEventStatus.RESUME,
                        new Date()));

                notification.setState(PROCESSING); //change state
                // check whether we have any pending escalate events to process
                if (notification.isEscalateOnActivate())
                    escalateOnActivate(notification, event);

            } else {
                createInCoverageEvent(notification, event);
            }
        }

        @Override
        public void processEscalate(TeamNotification notification, NotificationEvent event) {
            // Escalating while out of coverage only records the wish and the index for
            // escalateOnActivate to use later.
            prepareToEscalateOnActivate(notification, event);
        }

        @Override
        public void processSuspend(TeamNotification notification, NotificationEvent event) {
            notification.setState(INACTIVE_SUSPEND);
        }


        @Override
        public void processDelivered(TeamNotification notification, NotificationEvent event) {

            event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
            
        	notification.setState(DELIVERED); //change state
            processChildren(notification, event);
        }

        @Override
        public void processDeliveryFailure(TeamNotification notification, NotificationEvent event) {
            // checkAndDelink first updates this team's status, and then the child's result goes on
            // to the parent, so the parent's own check sees the status it needs.
            checkAndDelink(notification, event);
            sendEvent(notification, event, notification.getParent(), event.getStatus(), 0);
        }

        @Override
        public void processReceivedResponse(TeamNotification notification, NotificationEvent event) {
            processResponse(notification, event);
        }

        @Override
        public void processSuccessfulDelivery(TeamNotification notification, NotificationEvent event) {
            checkAndDelink(notification, event);
            sendEvent(notification, event, notification.getParent(), event.getStatus(), 0);
        }
    }

    /**
     * The active, published state. Here, escalations run at once, a second publish rebuilds the
     * children, and results from children are passed up to the parent.
     */
    private static class PROCESSING extends TeamNotificationState {

        @Override
        public void processCheckCoverage(TeamNotification notification, NotificationEvent event) {
            if (notification.getTimeframe().isActive(new Date())) {
                createOutOfCoverageEvent(notification, event);
            } else {
                // The next in-coverage check is scheduled before the state changes. The children
                // then receive a SUSPEND built by the factory, not the CHECK_COVERAGE event
                // itself.
                createInCoverageEvent(notification, event);
                notification.setState(INACTIVE); //change state
                NotificationEvent suspendEvent = event.getContext().getNotificationFactory().createNotificationEvent(
                        notification, notification, event.getContext(), NotificationEventStatus.SUSPEND,
                        new Date());
                // pass the in-coverage date on to the suspend event sent to the children
                suspendEvent.setInCoverageDate(event.getInCoverageDate());
                processChildren(notification, suspendEvent);
            }
        }

        @Override
        public void processPublish(TeamNotification notification, NotificationEvent event) {
            // A second publish keeps the state, is audited as a republish, and runs
            // generateChildren again, cycle check included.
            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(
                    notification,
            TelviRoAuditEventType.TEAM_NOTIFICATION_REPUBLISH);
        	getAuditService().saveOrUpdateAuditEvent(auditEvent);

        	generateChildren(notification, event);
        }

        @Override
        public void processEscalate(TeamNotification notification, NotificationEvent event) {
            notification.escalateMemberNotifications(event);
        }

        @Override
        public void processSuspend(TeamNotification notification, NotificationEvent event) {
            // The state changes before the children receive the same suspend event, so the team is
            // already SUSPENDED while they handle it.
            notification.setState(SUSPENDED); //change state
            this.processChildren(notification, event);
        }

        @Override
        public void processDelivered(TeamNotification notification, NotificationEvent event) {

            event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
            
        	notification.setState(DELIVERED); //change state
            processChildren(notification, event);
        }

        @Override
        public void processDeliveryFailure(TeamNotification notification, NotificationEvent event) {
            checkAndDelink(notification, event);
            sendEvent(notification, event, notification.getParent(), event.getStatus(), 0);
        }

        @Override
        public void processReceivedResponse(TeamNotification notification, NotificationEvent event) {
            processResponse(notification, event);
        }

        @Override
        public void processSuccessfulDelivery(TeamNotification notification, NotificationEvent event) {
            checkAndDelink(notification, event);
            sendEvent(notification, event, notification.getParent(), event.getStatus(), 0);
        }

	}

    /**
     * Both suspended and out of coverage. Coverage returning leads to SUSPENDED and resume leads
     * to INACTIVE, so each event clears only one of the two conditions.
     */
    private static class INACTIVE_SUSPEND extends TeamNotificationState {

        @Override
        public void processCheckCoverage(TeamNotification notification, NotificationEvent event) {

            if (notification.getTimeframe().isActive(new Date())) {
                createOutOfCoverageEvent(notification, event);
                notification.setState(SUSPENDED);
            } else {
                createInCoverageEvent(notification, event);
            }

        }

        @Override
        public void processEscalate(TeamNotification notification, NotificationEvent event) {
            // Same deferral as in INACTIVE; the escalation runs only when CREATED_SUSPEND or
            // INACTIVE reaches PROCESSING.
            prepareToEscalateOnActivate(notification, event);
        }

        @Override
        public void processResume(TeamNotification notification, NotificationEvent event) {
            notification.setState(INACTIVE);
        }
        
        @Override
        public void processDelivered(TeamNotification notification, NotificationEvent event) {

            event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
            
        	notification.setState(DELIVERED); //change state
            processChildren(notification, event);
        }

        @Override
        public void processDeliveryFailure(TeamNotification notification, NotificationEvent event) {
            checkAndDelink(notification, event);
            sendEvent(notification, event, notification.getParent(), event.getStatus(), 0);
        }

        @Override
        public void processReceivedResponse(TeamNotification notification, NotificationEvent event) {
            processResponse(notification, event);
        }

        @Override
        public void processSuccessfulDelivery(TeamNotification notification, NotificationEvent event) {
            checkAndDelink(notification, event);
            sendEvent(notification, event, notification.getParent(), event.getStatus(), 0);
        }
    }

    /**
     * Not yet published and out of coverage. A publish only sets publishOnActivate; when coverage
     * returns, the team either publishes and goes to PROCESSING or goes back to CREATED.
     */
    private static class CREATED_INACTIVE extends TeamNotificationState {

        @Override
        public void processCheckCoverage(TeamNotification notification, NotificationEvent event) {
            if (notification.getTimeframe().isActive(new Date())) {
                createOutOfCoverageEvent(notification, event);
                // The out-of-coverage event is scheduled before publishing, so the next boundary
                // is queued even if generateChildren then marks a cycle.
                if (notification.isPublishOnActivate()) {
                    notification.setState(PROCESSING);
                    generateChildren(notification, event);
                    notification.setPublishOnActivate(false);
                } else {
                    notification.setState(CREATED);
                }
            } else {
                createInCoverageEvent(notification, event);
            }
        }

        @Override
        public void processPublish(TeamNotification notification, NotificationEvent event) {
            notification.setPublishOnActivate(true);
        }

        @Override
        public void processSuspend(TeamNotification notification, NotificationEvent event) {
            notification.setState(CREATED_INACTIVE_SUSPEND);
        }
        
        
        @Override
        public void processDelivered(TeamNotification notification, NotificationEvent event) {

            event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
        	
            notification.setState(DELIVERED); //change state
            processChildren(notification, event);
        }
    }

    /**
     * Overrides nothing, so all handlers other than processRequeue and processDelinked only log a
     * warning in this state.
     */
    private static class RECIPIENT_DELETED extends TeamNotificationState {

    }

    /**
     * A repeated delivered event is logged at debug level. Every other event except requeue and
     * delink warns through processDefault. A requeue still re-sends to each child.
     */
    private static class DELIVERED extends TeamNotificationState {

        @Override
        public void processDelivered(TeamNotification notification, NotificationEvent event) {
            logDebug(LogMessages.ALREADY_DELIVERED, new Object[0]);
        }
    }

    /**
     * Reached from CREATED on a suspend. Leaving coverage moves it to INACTIVE_SUSPEND, and an
     * escalation is stored until resume.
     */
    private static class CREATED_SUSPEND extends TeamNotificationState {

        @Override
        public void processCheckCoverage(TeamNotification notification, NotificationEvent event) {
            if (notification.getTimeframe().isActive(new Date())) {
                createOutOfCoverageEvent(notification, event);
            } else {
                createInCoverageEvent(notification, event);
                notification.setState(INACTIVE_SUSPEND);
            }
        }

        /**
         * Resume goes to PROCESSING, not back to CREATED. The children receive the resume first,
         * then the state changes, then any stored escalation runs.
         */
        @Override
        public void processResume(TeamNotification notification, NotificationEvent event) {

            processChildren(notification, event);
            notification.setState(PROCESSING);

            if (notification.isEscalateOnActivate()) {
                escalateOnActivate(notification, event);
            }
        }

        @Override
        public void processEscalate(TeamNotification notification, NotificationEvent event) {
            prepareToEscalateOnActivate(notification, event);
        }
        
        @Override
        public void processDelivered(TeamNotification notification, NotificationEvent event) {

            event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
            
        	notification.setState(DELIVERED); //change state
            processChildren(notification, event);
        }

        @Override
        public void processDeliveryFailure(TeamNotification notification, NotificationEvent event) {
            checkAndDelink(notification, event);
            sendEvent(notification, event, notification.getParent(), event.getStatus(), 0);
        }

        @Override
        public void processReceivedResponse(TeamNotification notification, NotificationEvent event) {
            processResponse(notification, event);
        }
        
        @Override
        public void processSuccessfulDelivery(TeamNotification notification, NotificationEvent event) {
            checkAndDelink(notification, event);
            sendEvent(notification, event, notification.getParent(), event.getStatus(), 0);
        }

    }

    /**
     * Terminal for delinking: processDelinked does nothing, and processRequeue only audits that
     * requeue is refused.
     */
    private static class DELINKED extends TeamNotificationState {

        @Override
        public void processDelinked(TeamNotification notification, NotificationEvent event) {
            // already delinked; nothing to do
        }
    }

    /**
     * Unpublished, suspended and out of coverage. Coverage returning leads to CREATED_SUSPEND,
     * resume leads to CREATED_INACTIVE, and a publish is held in publishOnActivate until
     * CREATED_INACTIVE or SUSPENDED acts on it.
     */
    private static class CREATED_INACTIVE_SUSPEND extends TeamNotificationState {

        @Override
        public void processCheckCoverage(TeamNotification notification, NotificationEvent event) {
            if (notification.getTimeframe().isActive(new Date())) {
                createOutOfCoverageEvent(notification, event);
                notification.setState(CREATED_SUSPEND);
            } else
                createInCoverageEvent(notification, event);
        }

        @Override
        public void processResume(TeamNotification notification, NotificationEvent event) {
            // Only the suspension is lifted; the team stays out of coverage until a CHECK_COVERAGE
            // finds the timeframe active.
            notification.setState(CREATED_INACTIVE);
        }

        @Override
        public void processPublish(TeamNotification notification, NotificationEvent event) {
            notification.setPublishOnActivate(true);
        }
        
        @Override
        public void processDelivered(TeamNotification notification, NotificationEvent event) {

            // Here, as in the other unpublished states, processChildren is reached, but it hands
            // the event to whatever children the notification currently has.
            event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
            
        	notification.setState(DELIVERED); //change state
            processChildren(notification, event);
        }
    }

}

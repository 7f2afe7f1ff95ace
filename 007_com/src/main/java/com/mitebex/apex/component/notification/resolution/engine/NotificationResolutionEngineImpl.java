/*
 * Runs on a node as the component that turns incoming notification traffic into events for the
 * notification process handler. Its start method schedules two repeating timer tasks, for
 * recovering notification events and for expiring old ones, and registers the message types it
 * publishes and consumes. Contact session status and dispatch-complete messages are consumed only
 * when routed to this node's id. Contact-session outcomes can post a connection-failure response
 * and always delete the session. Dispatch completions move a live notification from DISPATCHING to
 * PROCESSING, with both paths holding a per-notification lock from the lock manager. Collaborators
 * are injected through setters; start uses the timer and node context at once, so they must be set
 * before it runs.
 */
package com.mitebex.apex.component.notification.resolution.engine;

import com.mitebex.apex.audit.ProtocolServiceProviderAuditEvent;
import com.mitebex.apex.component.NodeLogManager;
import com.mitebex.apex.component.communication.messages.ContactSessionStatusMessage;
import com.mitebex.apex.component.communication.messages.DelayableNotificationMessage;
import com.mitebex.apex.component.communication.messages.DelinkNotificationsMessage;
import com.mitebex.apex.component.communication.messages.DeliverNotificationsMessage;
import com.mitebex.apex.component.communication.messages.DispatchCompleteMessage;
import com.mitebex.apex.component.communication.messages.GenerateNotificationsMessage;
import com.mitebex.apex.component.communication.messages.ProcessEventResponseMessage;
import com.mitebex.apex.component.communication.messages.ProcessNotificationEventMessage;
import com.mitebex.apex.component.communication.messages.ProcessNotificationResponseMessage;
import com.mitebex.apex.component.communication.messages.RequeueNotificationMessage;
import com.mitebex.apex.component.device.engine.NotificationStatusEventFactory;
import com.mitebex.apex.component.device.engine.transports.AbstractEngineTransport;
import com.mitebex.apex.component.node.NodeComponentImpl;
import com.mitebex.apex.component.thread.InternalEventTimer;
import com.mitebex.apex.invoqscript.TelviRoScriptObjectName;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.notifications.ContactResponseEventStatus;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventImpl;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.NotificationLockManager;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.model.notifications.live.LiveNotificationState;
import com.mitebex.apex.services.node.ContactSessionService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.apex.services.view.NodeService;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.component.communication.RoutingProperty;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObjectImpl;

import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements both the engine interface and its internal timer listener; the two timer events built
 * in start receive this instance, and onRecoverNotificationEventsEvent and
 * onNotificationEventExpiryEvent are the listener callbacks.
 */
public class NotificationResolutionEngineImpl extends NodeComponentImpl implements
        NotificationResolutionEngine, NotificationResolutionEngineInternalEventListener {
    /**
     * Collaborators are null until their setters are called; no default instances are created
     * here.
     */
    private NotificationService notificationService;
    private ContactSessionService contactSessionService;
    private InternalEventTimer internalEventTimer;
    private NotificationProcessEventHandler notificationProcessEventHandler;
    // 3 days in milliseconds
    private long notificationEventExpiryPeriod = 259200000L;
    // 1 hour in milliseconds
    private long notificationEventExpiryPollingPeriod = 3600000L;
    /**
     * Hands out a ReentrantLock per notification id; every getLock here is paired with unlock and
     * removeLock in a finally block.
     */
    private NotificationLockManager notificationLockManager;

    @Override
    public void start() {
        int flag = LogMessages.z;
        logInfo(LogMessages.START);
        // Both tasks use a zero initial delay, so recovery and expiry run once right away and then
        // repeat; the recovery period is the default of NRE_RECOVER_EVENT_PERIOD, while expiry
        // polling reads the field, one hour unless set.
        getInternalEventTimer().schedule(new RecoverNotificationEventsEvent(this), 0L, ConfigurationParameterKey.NRE_RECOVER_EVENT_PERIOD.defaultLongValue());
        getInternalEventTimer().schedule(new NotificationEventExpiryEvent(this), 0L, getNotificationEventExpiryPollingPeriod());


        getNodeComponentContext().publish(ProcessEventResponseMessage.class);
        getNodeComponentContext().publish(ProcessNotificationEventMessage.class);
        getNodeComponentContext().publish(ProcessNotificationResponseMessage.class);

        getNodeComponentContext().consume(GenerateNotificationsMessage.class);
        getNodeComponentContext().consume(DelinkNotificationsMessage.class);
        getNodeComponentContext().consume(DeliverNotificationsMessage.class);

        // The node id becomes a routing criterion so that contact session status and
        // dispatch-complete messages are consumed only when their NODE_ID property matches this
        // node; every other consumed type is taken unfiltered.
        String nodeId = getNodeComponentModel().getNodeId().toString();

        RoutingCriteria criteria = new RoutingCriteria();
        criteria.add(RoutingProperty.NODE_ID, nodeId);
        getNodeComponentContext().consume(ContactSessionStatusMessage.class, criteria);
        getNodeComponentContext().consume(ProcessNotificationEventMessage.class);
        getNodeComponentContext().consume(RequeueNotificationMessage.class);
        // A separate criteria object carries the same node filter for the dispatch-complete
        // subscription.
        RoutingCriteria criteria1 = new RoutingCriteria();
        criteria1.add(RoutingProperty.NODE_ID, nodeId);
        getNodeComponentContext().consume(DispatchCompleteMessage.class, criteria1);

        // started() is reached only after every publish and consume registration is in place.
        started();
        // shared control flag toggled as in the compiled component
        if (flag != 0) {
            AbstractEngineTransport.z = !AbstractEngineTransport.z;
        }
    }

    @Override
    public void stop() {
        // The timer is cancelled first, so no recovery or expiry tick runs while the registrations
        // are being removed.
        getInternalEventTimer().cancel();

        // The three unpublished and seven unsubscribed types mirror start;
        // ProcessNotificationEventMessage appears in both lists because it is both published and
        // consumed.
        getNodeComponentContext().unpublish(ProcessEventResponseMessage.class);
        getNodeComponentContext().unpublish(ProcessNotificationEventMessage.class);
        getNodeComponentContext().unpublish(ProcessNotificationResponseMessage.class);

        getNodeComponentContext().unsubscribe(GenerateNotificationsMessage.class);
        getNodeComponentContext().unsubscribe(DelinkNotificationsMessage.class);
        getNodeComponentContext().unsubscribe(DeliverNotificationsMessage.class);
        getNodeComponentContext().unsubscribe(ContactSessionStatusMessage.class);
        getNodeComponentContext().unsubscribe(ProcessNotificationEventMessage.class);
        getNodeComponentContext().unsubscribe(RequeueNotificationMessage.class);
        getNodeComponentContext().unsubscribe(DispatchCompleteMessage.class);

        stopped();
    }

    @Override
    public void onScriptLogDirChanged(String globalScriptLogDir) {
        // Goes to the event handler, not the process handler that receives messages.
        getNotificationEventHandler().setGlobalScriptObjectDir(globalScriptLogDir);
    }

    @Override
    public void submit(DelayableNotificationMessage delayableNotificationMessage) {
        // The log context is cleared after processing so the event and notification ids it held do
        // not tag later log lines.
        getNotificationProcessEventHandler().process(delayableNotificationMessage);
        NodeLogManager.resetEvent();
        NodeLogManager.resetNotification();
    }

    @Override
    public void update(ContactSessionStatusMessage contactSessionStatusMessage) {
        // Validity is checked before any logging or session work.
        ensureValid();

        // The notification log context is set only when the message names a live notification.
        if (contactSessionStatusMessage.getLiveNotificationId() != null) {
            NodeLogManager.configureNotification(contactSessionStatusMessage.getLiveNotificationId());
        }

        logInfo(LogMessages.RECEIVED_CONTACT_EVENT, contactSessionStatusMessage.getContactSessionId(),
                contactSessionStatusMessage.getStatus());


        // Session handling happens only for sessions the contact session service knows; COMPLETED,
        // DELIVERED, RESPONDED and FAILED all end the session, FAILED also logs an error, and any
        // other status leaves the session in place.
        if (getContactSessionService().isContactSession(contactSessionStatusMessage.getContactSessionId())) {
            if (contactSessionStatusMessage.getStatus() == ContactResponseEventStatus.COMPLETED) {
                processContactSessionDone(contactSessionStatusMessage);
            } else if (contactSessionStatusMessage.getStatus() == ContactResponseEventStatus.DELIVERED) {
                processContactSessionDone(contactSessionStatusMessage);
            } else if (contactSessionStatusMessage.getStatus() == ContactResponseEventStatus.RESPONDED) {
                processContactSessionDone(contactSessionStatusMessage);
            } else if (contactSessionStatusMessage.getStatus() == ContactResponseEventStatus.FAILED) {
                processContactSessionDone(contactSessionStatusMessage);
                logError(LogMessages.FAILED_CONTACT_EVENT, contactSessionStatusMessage.getContactSessionId());
            }
        }

        // The audit record does not depend on the session check: a FAILED status from a valid
        // protocol provider is audited even when the session is unknown.
        if (contactSessionStatusMessage.getStatus() == ContactResponseEventStatus.FAILED &&
                contactSessionStatusMessage.isValidProtocolProvider()) {

            ProtocolServiceProviderAuditEvent auditEvent = new ProtocolServiceProviderAuditEvent();
            auditEvent.setProtocolProviderId(contactSessionStatusMessage.getProtocolProviderId());
            auditEvent.setNodeId(contactSessionStatusMessage.getNodeId());
            auditEvent.setLineNumber(contactSessionStatusMessage.getLineNumber());
            auditEvent.setAuditMessage(contactSessionStatusMessage.getMessage());
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
        }

        // Runs on every path, so the log context never outlives this message.
        NodeLogManager.resetEvent();
        NodeLogManager.resetNotification();
    }

    @Override
    public void update(ProcessNotificationEventMessage delayableNotificationEventMessage) {
        int flag = LogMessages.z;
        ensureValid();

        // Both the event id and all target notification ids are placed in the log context before
        // the loop.
        NodeLogManager.configureEvent(delayableNotificationEventMessage.getEventId());
        NodeLogManager.configureNotification(delayableNotificationEventMessage.getTargetNotificationIds());

        logInfo(LogMessages.RECEIVED_NOTIFICATION_EVENT,
                delayableNotificationEventMessage.getStatus(),
                delayableNotificationEventMessage.getOriginNotificationId(),
                delayableNotificationEventMessage.getInCoverageDate(),
                delayableNotificationEventMessage.getCustomFields());

        // One event instance is created before the loop and reused; each pass overwrites target,
        // origin, status, script object, company, coverage date and custom fields, so the handler
        // receives the same object for every target.
        NotificationEvent event = new NotificationEventImpl();

        // with the control flag set, the first element is read without checking hasNext()
        boolean skipCheck = flag != 0;
        for (Iterator iterator = delayableNotificationEventMessage.getTargetNotificationIds().iterator();
             skipCheck || iterator.hasNext(); skipCheck = false) {
            Long notificationId = (Long) iterator.next();
            // A target id with no stored notification is logged as a warning.
            Notification notification = getNotificationService().getNotification(notificationId);
            if (notification == null) {
                logWarn(LogMessages.TARGET_NOTIFICATION_NOT_FOUND, notificationId);
                if (flag == 0) continue;
            }
            event.setTargetNotification(notification);
            event.setOriginNotificationID(delayableNotificationEventMessage.getOriginNotificationId());
            event.setStatus(delayableNotificationEventMessage.getStatus());
            // A fresh script object named from TelviRoScriptObjectName.interaction is built per
            // target, holding the commodity's fields extracted as script variables.
            ScriptObject interactionScriptObject = new ScriptObjectImpl();
            interactionScriptObject.setName(TelviRoScriptObjectName.interaction.toString());
            interactionScriptObject.setVariableContainer(
                    delayableNotificationEventMessage.getNotificationCommodity().extractAsScriptVariables(true));
            event.setScriptObject(interactionScriptObject);
            event.setCompanyName(delayableNotificationEventMessage.getCompanyName());
            event.setInCoverageDate(delayableNotificationEventMessage.getInCoverageDate());
            event.setCustomFields(delayableNotificationEventMessage.getCustomFields());
            getNotificationProcessEventHandler().handleEvent(event);
        }
        // The log context is cleared only after all targets have been handed over.
        NodeLogManager.resetEvent();
        NodeLogManager.resetNotification();
    }


    @Override
    public void onRecoverNotificationEventsEvent() {
        // Recovery work is delegated entirely to the event handler.
        getNotificationEventHandler().onRecoverNotificationEventsEvent();
    }

    @Override
    public void onNotificationEventExpiryEvent() {
        // The cutoff is now minus the expiry period; with the three-day default and a clock of
        // 1,000,000,000,000 ms, the cutoff is 999,740,800,000 ms, and the service deletes events
        // older than that.
        Date expiryDate = new Date(System.currentTimeMillis() - getNotificationEventExpiryPeriod());
        getNotificationService().deleteExpiredNotificationEvents(expiryDate);
    }

    /**
     * Without a live notification id no lock is taken and no response is posted; the session is
     * still deleted.
     */
    private void processContactSessionDone(ContactSessionStatusMessage contactSessionStatusMessage) {
        Long liveNotificationId = contactSessionStatusMessage.getLiveNotificationId();
        if (liveNotificationId != null) {
            ReentrantLock lock = getNotificationLockManager().getLock(liveNotificationId);
            lock.lock();
            try {
                ContactResponseEventStatus status = contactSessionStatusMessage.getStatus();
                // Of the four statuses update passes here, COMPLETED and FAILED get past this
                // test, while DELIVERED and RESPONDED skip straight to the finally block.
                if (status != null
                        && status != ContactResponseEventStatus.DELIVERED
                        && status != ContactResponseEventStatus.RESPONDED) {
                    LiveNotification liveNotification = getNotificationService().
                            getLiveNotificationById(liveNotificationId);
                    // Only a live notification still in PROCESSING gets a failure response; any
                    // other state is left untouched.
                    if (liveNotification.getState() == LiveNotificationState.PROCESSING) {
                        Node node = getNodeService().getNodeById(contactSessionStatusMessage.getNodeId());
                        // The factory builds the response from the live notification id, the
                        // decodedText constant and the node looked up from the message's node id;
                        // this is one of the message types start publishes.
                        ProcessNotificationResponseMessage processNotificationResponseMessage =
                                NotificationStatusEventFactory.getInstance()
                                        .createConnectionFailureNotificationEvent(
                                                liveNotification.getId(),
                                                decodedText,
                                                node);
                        getNodeComponentContext().post(processNotificationResponseMessage);
                    }
                }
            } finally {
                // Unlocking and removing the lock sit in finally so a failed lookup or post cannot
                // leave the id locked; removeLock is given the same lock instance that was taken.
                lock.unlock();
                getNotificationLockManager().removeLock(liveNotificationId,lock);
            }
        }
        // Runs after the lock is released and whether or not the message named a live
        // notification.
        getContactSessionService().deleteSessionById(contactSessionStatusMessage.getContactSessionId());
    }

    public void setNotificationService(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    private NotificationService getNotificationService() {
        return notificationService;
    }

    public ContactSessionService getContactSessionService() {
        return contactSessionService;
    }

    public void setContactSessionService(ContactSessionService contactSessionService) {
        this.contactSessionService = contactSessionService;
    }

    public InternalEventTimer getInternalEventTimer() {
        return internalEventTimer;
    }

    public void setInternalEventTimer(InternalEventTimer internalEventTimer) {
        this.internalEventTimer = internalEventTimer;
    }

    public NotificationProcessEventHandler getNotificationProcessEventHandler() {
        return notificationProcessEventHandler;
    }

    public void setNotificationProcessEventHandler(NotificationProcessEventHandler notificationProcessEventHandler) {
        this.notificationProcessEventHandler = notificationProcessEventHandler;
    }

    /**
     * Milliseconds; read on each expiry tick, so a change takes effect on the next tick.
     */
    public long getNotificationEventExpiryPeriod() {
        return notificationEventExpiryPeriod;
    }

    public void setNotificationEventExpiryPeriod(long notificationEventExpiryPeriod) {
        this.notificationEventExpiryPeriod = notificationEventExpiryPeriod;
    }

    public long getNotificationEventExpiryPollingPeriod() {
        return notificationEventExpiryPollingPeriod;
    }

    /**
     * Read once in start and passed to the timer as a long, so changing it after start does not
     * alter the running schedule.
     */
    public void setNotificationEventExpiryPollingPeriod(long notificationEventExpiryPollingPeriod) {
        this.notificationEventExpiryPollingPeriod = notificationEventExpiryPollingPeriod;
    }

    public AuditService getAuditService() {
        return auditService;
    }

    public void setAuditService(AuditService auditService) {
        this.auditService = auditService;
    }

    @Override
    public void consumeDispatchComplete(DispatchCompleteMessage dispatchCompleteMessage) {
        int flag = LogMessages.z;
        // The dispatched notification id serves as log context, lock key and lookup key.
        NodeLogManager.configureNotification(dispatchCompleteMessage.getDispatchedNotificationID());
        Long notificationId = dispatchCompleteMessage.getDispatchedNotificationID();
        ReentrantLock lock = getNotificationLockManager().getLock(notificationId);
        lock.lock();
        try {
            LiveNotification liveNotification = notificationService.getLiveNotificationById(notificationId);
            // The DISPATCHED event uses the live notification as both target and origin.
            NotificationEvent event = new NotificationEventImpl();
            event.setTargetNotification(liveNotification);
            event.setOriginNotificationID(liveNotification.getId());
            event.setStatus(NotificationEventStatus.DISPATCHED);
            event.setCompanyName(dispatchCompleteMessage.getCompanyName());
            getNotificationProcessEventHandler().handleEvent(event);

            // The live notification is read again after the handler runs, so the state check and
            // save use what the service holds after handling rather than the copy fetched before
            // it.
            liveNotification = getNotificationService().
                    getLiveNotificationById(notificationId);
            // A DISPATCHING notification becomes PROCESSING; any other state is kept, yet the
            // notification is still saved and flushed.
            if (liveNotification.getState() == LiveNotificationState.DISPATCHING) {
                liveNotification.setState(LiveNotificationState.PROCESSING);
            }
            getNotificationService().saveOrUpdateLiveNotification(liveNotification);
            // The flush happens while the lock is held, before another thread locking the same id
            // can read it.
            getNotificationService().flush();
        } finally {
            lock.unlock();
            getNotificationLockManager().removeLock(notificationId,lock);
        }
        // The log context is reset outside the finally block, after the lock has been released and
        // removed.
        NodeLogManager.resetEvent();
        NodeLogManager.resetNotification();
        if (AbstractEngineTransport.z) {
            flag++;
            LogMessages.z = flag;
        }
    }

    public NotificationLockManager getNotificationLockManager() {
        return notificationLockManager;
    }

    public void setNotificationLockManager(NotificationLockManager notificationLockManager) {
        this.notificationLockManager = notificationLockManager;
    }

    public NotificationEventHandler getNotificationEventHandler() {
        return notificationEventHandler;
    }

    public void setNotificationEventHandler(NotificationEventHandler notificationEventHandler) {
        this.notificationEventHandler = notificationEventHandler;
    }

    public NodeService getNodeService() {
        return nodeService;
    }

    public void setNodeService(NodeService nodeService) {
        this.nodeService = nodeService;
    }
    /**
     * A different handler from NotificationProcessEventHandler: this one receives recovery ticks
     * and script log directory changes, while message processing goes to the process handler.
     */
    private NotificationEventHandler notificationEventHandler;
    private NodeService nodeService;
    private AuditService auditService;
    /**
     * Assigned once by the static initializer and used only as an argument when building the
     * connection-failure response.
     */
    private static final String decodedText;

    // XOR-decodes a string with the five-character key
    static String decode(String s) {
        // Works on a copy of the characters and builds a new string, so the argument is not
        // changed.
        char[] c2 = s.toCharArray();
        int i = c2.length;
        for (int j = 0; i > j; ++j) {
            char c = c2[j] ;
            // The XOR value depends on the position modulo 5, so positions 0, 5 and 10 share one
            // value; for example, index 7 gives 7 % 5 = 2 and uses 61. Because XOR undoes itself,
            // applying decode twice returns the input.
            switch (j % 5) {
                case 0:
                    c2[j] = (char) (c ^ (char) 12);
                    break;
                case 1:
                    c2[j] = (char) (c ^ (char) 85);
                    break;
                case 2:
                    c2[j] = (char) (c ^ (char) 61);
                    break;
                case 3:
                    c2[j] = (char) (c ^ (char) 127);
                    break;
                // Covers positions where j % 5 is 4.
                default:
                    c2[j] = (char) (c ^ (char) 100);
                    break;
            }
        }
        s = new String(c2);
        // Interning makes equal results share one String instance.
        return s.intern();

    }
    static {
        // Runs once when the class is loaded, before any instance method can read decodedText.
        decodedText = decode("");
    }
}

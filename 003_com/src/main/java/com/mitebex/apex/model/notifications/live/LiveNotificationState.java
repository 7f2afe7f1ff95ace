/*
 * Drives the life cycle of one live notification as a state machine in which each state is a
 * singleton subclass. A subclass overrides only the events it accepts and inherits the
 * warning-only defaults for the rest. Publishing or resuming goes through prepareForDelivery,
 * which either builds merged device content and posts a dispatch message, or parks the
 * notification in QUEUED_SUSPENDED. Provider, device and reply events then move it through the
 * delivered, viewed, responded, failed or delinked states. Each transition sets state and delivery
 * status on the LiveNotification, saves audit events, and forwards a derived event to the parent
 * through sendEvent, either at once or after a delay for retries.
 */
package com.mitebex.apex.model.notifications.live;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.audit.messages.NotificationCreationMessage;
import com.mitebex.apex.audit.messages.PersonRelatedMessage;
import com.mitebex.apex.audit.messages.ProviderDeliveredMessage;
import com.mitebex.apex.audit.messages.ResponseMessage;
import com.mitebex.apex.component.broker.process.scriptObjects.UserSessionStatus;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.component.communication.messages.DispatchNotificationMessage;
import com.mitebex.apex.component.communication.messages.SendNotificationMessage;
import com.mitebex.apex.component.device.engine.misc.DevicePhoneNumberProcessor;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.TextPhoneDevice;
import com.mitebex.apex.model.engines.providers.ProtocolServiceProvider;
import com.mitebex.apex.model.engines.providers.QueryableProvider;
import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventImpl;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.NotificationState;
import com.mitebex.apex.model.notifications.NotificationVariable;
import com.mitebex.apex.model.notifications.RecipientNotification;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.foundation.interpreter.invoqscript.Variable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Configurable;

/**
 * Every state is a stateless singleton held in a static field, so states are compared by identity
 * (==) throughout, and handlers receive the notification and event as arguments. A subclass such
 * as QUEUED extends another state to inherit all of its handlers and override a few. Any event a
 * state does not override falls to the base methods further down, most of which only log a
 * warning.
 */
@Configurable("liveNotificationState")
public abstract class LiveNotificationState extends NotificationState<LiveNotificationState> {

    //~ Static fields --------------------------------------------------------------------------------------------------
    public static final LiveNotificationState CREATED = new CREATED();
    public static final LiveNotificationState SUSPENDED = new SUSPENDED();
    public static final LiveNotificationState RETRY = new RETRY();

    public static final LiveNotificationState PROCESSING = new PROCESSING();
    public static final LiveNotificationState FAILURE = new FAILURE();
    public static final LiveNotificationState DELIVERED_PROVIDER = new DELIVERED_PROVIDER();

    public static final LiveNotificationState QUEUED_PROVIDER = new QUEUED_PROVIDER();
    public static final LiveNotificationState DELIVERED_DEVICE = new DELIVERED_DEVICE();
    public static final LiveNotificationState VIEWED_DEVICE = new VIEWED_DEVICE();
    public static final LiveNotificationState RECEIVED_RESPONSE = new RECEIVED_RESPONSE();
    public static final LiveNotificationState DUPLICATE = new DUPLICATE();
    public static final LiveNotificationState DELIVERED = new DELIVERED();
    public static final LiveNotificationState DELINKED = new DELINKED();

    public static final LiveNotificationState QUEUED = new QUEUED();
    public static final LiveNotificationState QUEUED_SUSPENDED = new QUEUED_SUSPENDED();

    /**
     * Holds every state in declaration order; values() returns this same array on each call.
     */
    private static final LiveNotificationState[] values = new LiveNotificationState[]{ CREATED, SUSPENDED, RETRY, PROCESSING, FAILURE, DELIVERED_PROVIDER, QUEUED_PROVIDER,
        DELIVERED_DEVICE, VIEWED_DEVICE, RECEIVED_RESPONSE, DUPLICATE, DELIVERED, DELINKED, QUEUED, QUEUED_SUSPENDED };

    /**
     * Gets the values attribute.
     *
     * @return   The values value.
     */
    public static LiveNotificationState[] values() {
        return values;
    }

    /**
     * processRetriableError method
     *
     * @param  live   the live value
     * @param  event  the event value
     */
    protected void processRetriableError(LiveNotification live, NotificationEvent event) {

        // Retry decision, with retryTimes 3 as an example: calls made with 0, 1 and 2 attempts
        // recorded each schedule a retry and bump the count, and the call made with 3 recorded
        // goes to the failure branch. The retry interval is configured in seconds and converted to
        // milliseconds, so 30 becomes 30000.
        ProtocolServiceProvider provider = live.getDeliveryProvider();
        if (live.getRetryAttempts() < provider.getRetryTimes()) {

            //Delay the retry time between retry failures
            live.setRetryAttempts(live.getRetryAttempts() + 1);
            // The state must already be RETRY when the delayed RESUME arrives, because
            // RETRY.processResume is the handler that calls prepareForDelivery again.
            live.setState(RETRY);
            long retryInterval = TimeUnit.MILLISECONDS.convert(provider.getRetryInterval(), TimeUnit.SECONDS);

            // Fallback node name written into the retry audit when the event carries no
            // deliveryNode variable.
            String nodeName = "Not Available";
            if (event.variableExists("deliveryNode")) {
                nodeName = event.getStringValue("deliveryNode");
            }

            List<String> messageList = new ArrayList<String>();
            messageList.add(nodeName);
            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(live, TelviRoAuditEventType.LIVE_NOTIFICATION_RETRY, messageList);

            // The optional timestamp variable is parsed as epoch milliseconds so the audit records
            // when the event happened rather than when it was handled. A non-numeric value makes
            // Long.parseLong throw NumberFormatException. The same pattern recurs in the handlers
            // below.
            if (event.variableExists("timestamp")) {
                String timestamp = event.getStringValue("timestamp");
                if (timestamp != null) {
                    auditEvent.setTimestamp(new Date(Long.parseLong(timestamp)));
                }
            }

            getAuditService().saveOrUpdateAuditEvent(auditEvent);
            // Targets this notification itself rather than its parent, with a positive delay, so
            // sendEvent queues the RESUME on the context to fire after retryInterval instead of
            // processing it now.
            sendEvent(live, event, live, NotificationEventStatus.RESUME, retryInterval);

        } else {
            // Retries exhausted: the notification ends in FAILURE with status FAILED, and the
            // parent is told at once.
            logWarn(LogMessages.EXCEED_MAX_RETRIES);
            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(live, TelviRoAuditEventType.LIVE_NOTIFICATION_EXCEEDED_MAX_RETRIES);
            if (event.variableExists("timestamp")) {
                String timestamp = event.getStringValue("timestamp");
                if (timestamp != null) {
                    auditEvent.setTimestamp(new Date(Long.parseLong(timestamp)));
                }
            }
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
            live.setState(FAILURE);
            live.setDeliveryStatus(DeliveryStatus.FAILED);

            // The presence check is made on the script object, while the value is read through the
            // event.
            if (event.getScriptObject().variableExists("error_msg")) {
                live.setErrorMessage(event.getStringValue("error_msg"));
            } else {
                live.setErrorMessage("Unknown");
            }
            // A delay of 0 makes sendEvent call process on the parent synchronously, before this
            // method returns.
            sendEvent(live, event, live.getParent(), NotificationEventStatus.DELIVERY_FAILURE, 0);
        }
    }

    //~ Static class ---------------------------------------------------------------------------------------------------
    private static class CREATED extends LiveNotificationState {

        /**
         * In CREATED, a publish and a timeout both start delivery the same way.
         */
        public void processPublish(LiveNotification live, NotificationEvent event) {
            prepareForDelivery(live, event);
        }

        public void processTimedOut(LiveNotification live, NotificationEvent event) {
            prepareForDelivery(live, event);
        }
    }

    //~ Static class ---------------------------------------------------------------------------------------------------
    private static class SUSPENDED extends LiveNotificationState {

        /**
         * Resuming re-runs prepareForDelivery, which re-checks whether the owning event is still
         * suspended and may land in QUEUED_SUSPENDED again.
         */
        public void processResume(LiveNotification live, NotificationEvent event) {
            prepareForDelivery(live, event);
        }
    }

    //~ Static class ---------------------------------------------------------------------------------------------------
    private static class RETRY extends LiveNotificationState {

        /**
         * Reached from the delayed RESUME scheduled by processRetriableError; content is
         * regenerated and the notification is dispatched again.
         */
        public void processResume(LiveNotification live, NotificationEvent event) {
            prepareForDelivery(live, event);
        }
    }

    //~ Static class ---------------------------------------------------------------------------------------------------
    private static class PROCESSING extends LiveNotificationState {

        /**
         * processProviderDelivered method
         *
         * @param  live   the live value
         * @param  event  the event value
         */
        public void processProviderDelivered(LiveNotification live, NotificationEvent event) {
            // QUEUED extends PROCESSING and inherits this handler, so while the notification is
            // still QUEUED this is not PROCESSING and a debug line is logged. The transition to
            // DELIVERED_PROVIDER proceeds either way.
            if (this != PROCESSING) {
                logDebug(LogMessages.SKIPPING_PROCESSING, live.getId());
            }
            live.setState(DELIVERED_PROVIDER);
            processProviderDeliveredEvent(live, event);
        }

        /**
         * processConnectionFailure method
         *
         * @param  live   the live value
         * @param  event  the event value
         */
        public void processConnectionFailure(LiveNotification live, NotificationEvent event) {
            // A connection failure counts against the provider's retry limit rather than failing
            // outright.
            super.processRetriableError(live, event);
        }

        /**
         * processDeliveryFailure method
         *
         * @param  live   the live value
         * @param  event  the event value
         */
        public void processDeliveryFailure(LiveNotification live, NotificationEvent event) {
            // A delivery failure is final: no retry, state FAILURE, and the parent is notified.
            internalProcessDeliveryFailure(live, event);
        }

        /**
         * processProviderQueued method
         *
         * @param  live   the live value
         * @param  event  the event value
         */
        public void processProviderQueued(LiveNotification live, NotificationEvent event) {
            // Only records the queued state and the time of the last query; there is no audit and
            // no parent event. QUEUED_PROVIDER overrides no handlers, so its later events reach
            // the base defaults; for example, processProviderDelivered moves it to
            // DELIVERED_PROVIDER.
            live.setState(QUEUED_PROVIDER);
            live.setLastQueryDate(new Date());
        }

        public void processDeviceRead(LiveNotification live, NotificationEvent event) {
            internalProcessDeviceRead(live, event);
        }

        public void processDeviceAttemptFailure(LiveNotification live, NotificationEvent event) {
            super.processRetriableError(live, event);
        }

        /**
         * A provider timeout fails without retries and sets the failure type to TIMED_OUT, which
         * sendEvent copies into the FAILURE_TYPE variable when that variable is absent. The parent
         * is notified before the audit timestamp is set and the audit is saved.
         */
        public void processProviderTimeout(LiveNotification live, NotificationEvent event) {
            live.setState(FAILURE);
            live.setDeliveryStatus(DeliveryStatus.FAILED);
            live.setFailureType(UserSessionStatus.TIMED_OUT);
            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(live, TelviRoAuditEventType.LIVE_NOTIFICATION_PROVIDER_TIMEOUT);
            auditEvent.setAuditMessage(live.getDeliveryProvider().getName());
            sendEvent(live, event, live.getParent(), NotificationEventStatus.DELIVERY_FAILURE, 0);

            if (event.variableExists("timestamp")) {
                String timestamp = event.getStringValue("timestamp");
                if (timestamp != null) {
                    auditEvent.setTimestamp(new Date(Long.parseLong(timestamp)));
                }
            }
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
        }

        /**
         * A failed status query is not a delivery failure. The state moves to DELIVERED_PROVIDER
         * and only the query failure is audited. processProviderDeliveredEvent is not run, so no
         * parent event is sent here.
         */
        public void processQueryFailure(LiveNotification live, NotificationEvent event) {
            live.setState(DELIVERED_PROVIDER);
            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(live, TelviRoAuditEventType.LIVE_NOTIFICATION_QUERY_FAILURE);
            if (event.variableExists("timestamp")) {
                String timestamp = event.getStringValue("timestamp");
                if (timestamp != null) {
                    auditEvent.setTimestamp(new Date(Long.parseLong(timestamp)));
                }
            }
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
        }

        @Override
        public void processResume(LiveNotification live, NotificationEvent event) {
            // A resume while processing counts as a retry: the count is bumped, the state switched
            // to RETRY, and the same event handed back to the notification to be handled under the
            // new state.
            live.setRetryAttempts(live.getRetryAttempts() + 1);
            live.setState(RETRY);
            live.process(event);

        }

        @Override
        public void processSuspend(LiveNotification live, NotificationEvent event) {
            // The audit message is the event's in-coverage date in epoch milliseconds, so
            // getInCoverageDate must not return null here. Nothing is dispatched; a later resume
            // in SUSPENDED calls prepareForDelivery.
            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(live, TelviRoAuditEventType.LIVE_NOTIFICATION_SUSPENDED,
                    String.valueOf(event.getInCoverageDate().getTime()));
            if (event.variableExists("timestamp")) {
                String timestamp = event.getStringValue("timestamp");
                if (timestamp != null) {
                    auditEvent.setTimestamp(new Date(Long.parseLong(timestamp)));
                }
            }
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
            live.setState(SUSPENDED);
        }

    }

    //~ Static class ---------------------------------------------------------------------------------------------------
    private static class FAILURE extends LiveNotificationState {
        // No events apply
    }

    //~ Static class ---------------------------------------------------------------------------------------------------
    private static class DELIVERED_PROVIDER extends LiveNotificationState {

        /**
         * processProviderDelivered method
         *
         * @param  live   the live value
         * @param  event  the event value
         */
        public void processProviderDelivered(LiveNotification live, NotificationEvent event) {
            // A repeated provider-delivered event only audits, which may flag a duplicate serial
            // number, and then warns. The state stays DELIVERED_PROVIDER and no second parent
            // event is sent.
            logProviderDelivered2AuditEvent(live, event);
            logWarn(LogMessages.UNABLE_TO_PROCESS, this, event.getStatus());
        }

        /**
         * Failures and reads reported after provider delivery are still honoured in this state.
         */
        public void processDeliveryFailure(LiveNotification live, NotificationEvent event) {
            internalProcessDeliveryFailure(live, event);
        }

        public void processDeviceRead(LiveNotification live, NotificationEvent event) {
            internalProcessDeviceRead(live, event);
        }
    }

    //~ Static class ---------------------------------------------------------------------------------------------------
    private static class QUEUED_PROVIDER extends LiveNotificationState {
    }

    //~ Static class ---------------------------------------------------------------------------------------------------
    private static class DELIVERED_DEVICE extends LiveNotificationState {

        /**
         * A read report advances DELIVERED_DEVICE to VIEWED_DEVICE.
         */
        public void processDeviceRead(LiveNotification live, NotificationEvent event) {
            internalProcessDeviceRead(live, event);
        }
    }

    //~ Static class ---------------------------------------------------------------------------------------------------
    private static class VIEWED_DEVICE extends LiveNotificationState {
    }

    //~ Static class ---------------------------------------------------------------------------------------------------
    private static class RECEIVED_RESPONSE extends LiveNotificationState {
        // No events apply
    }

    private static class DUPLICATE extends LiveNotificationState {
        /**
         * Duplicate publishes are dropped silently instead of reaching the warning in
         * processDefault.
         */
        public void processPublish(LiveNotification live, NotificationEvent event) {
            // Skip this event.
        }

    }

    //~ Static class ---------------------------------------------------------------------------------------------------
    private static class DELIVERED extends LiveNotificationState {
        /**
         * In DELIVERED, late failure reports are ignored so they cannot start a retry or mark a
         * failure.
         */
        public void processDeviceAttemptFailure(LiveNotification live, NotificationEvent event) {
            //No-op
        }

        public void processConnectionFailure(LiveNotification live, NotificationEvent event) {
            //No-op
        }
    }

    //~ Static class ---------------------------------------------------------------------------------------------------
    private static class DELINKED extends LiveNotificationState {

        /**
         * Calls sendResponse without changing state. Because the state is still DELINKED,
         * sendResponse skips the reply audit but still notifies the parent and marks the
         * notification as responded.
         */
        public void processRecievedResponse(LiveNotification live, NotificationEvent event) {
            sendResponse(live, event);
        }


        /**
         *processProviderDelivered method
         *
         * @param  live   the live value
         * @param  event  the event value
         */
        @Override
        public void processProviderDelivered(LiveNotification live, NotificationEvent event) {
            // Even if we are delinked still process the provider delivered event.
            processProviderDeliveredEvent(live, event);
        }

        /**
         * Overrides the base handler so that a second delink neither deletes events nor audits
         * again.
         */
        @Override
        public void processDelinked(LiveNotification live, NotificationEvent event) {
            //do nothing - already delinked
        }

    }

    //~ Static class ---------------------------------------------------------------------------------------------------
    private static class QUEUED extends LiveNotificationState.PROCESSING {
        /**
         * QUEUED inherits every PROCESSING handler; a dispatch confirmation switches it to
         * PROCESSING proper.
         */
        public void processDispatched(LiveNotification live, NotificationEvent event) {
            //resumed from queued state - now delivering
            live.setState(LiveNotificationState.PROCESSING);
        }

        @Override
        public void processSuspend(LiveNotification live, NotificationEvent event) {
            // Compares the suspend event's origin id with this notification's id. A suspend that
            // originated elsewhere takes the PROCESSING route to SUSPENDED. One this notification
            // raised parks it in QUEUED_SUSPENDED, with no timestamp override on the audit.
            if (event.getOriginNotificationID() != live.getId()) {
                // Its from another notification - honor it.
                super.processSuspend(live, event);
            } else {
                NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(live, TelviRoAuditEventType.LIVE_NOTIFICATION_QUEUED_SUSPENDED);
                // Put us in the queue suspended state. Do not dispatch to the queue for processing.
                live.setState(QUEUED_SUSPENDED);
                getAuditService().saveOrUpdateAuditEvent(auditEvent);
            }
        }

        @Override
        public void processTimedOut(LiveNotification live, NotificationEvent event) {
            // A timeout while still queued is a retriable error, whereas in CREATED a timeout
            // starts delivery.
            processRetriableError(live, event);
        }
    }

    //~ Static class ---------------------------------------------------------------------------------------------------
    private static class QUEUED_SUSPENDED extends LiveNotificationState.SUSPENDED {

        /**
         * Suspending again moves from QUEUED_SUSPENDED to plain SUSPENDED, audited with the
         * in-coverage date as in PROCESSING.processSuspend. From SUSPENDED, a resume runs
         * prepareForDelivery.
         */
        public void processSuspend(LiveNotification live, NotificationEvent event) {
            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(live, TelviRoAuditEventType.LIVE_NOTIFICATION_SUSPENDED,
                    String.valueOf(event.getInCoverageDate().getTime()));
            if (event.variableExists("timestamp")) {
                String timestamp = event.getStringValue("timestamp");
                if (timestamp != null) {
                    auditEvent.setTimestamp(new Date(Long.parseLong(timestamp)));
                }
            }
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
            live.setState(SUSPENDED);
        }

        /**
         * Performs the dispatch half of prepareForDelivery without re-checking the owning event's
         * status and without saving another creation audit.
         */
        public void processResume(LiveNotification live, NotificationEvent event) {
            // Reset our state and dispatch ourselves to the queue!
            // Add an audit entry that we are resuming from the queued suspend.
            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(live, TelviRoAuditEventType.LIVE_NOTIFICATION_QUEUED_RESUMED);
            getAuditService().saveOrUpdateAuditEvent(auditEvent);

            // Create the transient content, set it, and dispatch to the delivery queue.
            live.setState(QUEUED);
            // The merged content is stored on the notification before the dispatch message is
            // posted.
            live.setTransientContent(generateTransientContent(live, event).getData());
            DispatchNotificationMessage msg = new DispatchNotificationMessage(new SendNotificationMessage(live, event.getContext()));
            event.getContext().getNodeComponentContext().post(msg);
        }
    }

    /**
     * Base reply handling for every state except DELINKED. The state moves to RECEIVED_RESPONSE
     * first, so sendResponse sees a state other than DELINKED and audits the reply.
     */
    public void processRecievedResponse(LiveNotification live, NotificationEvent event) {
        live.setState(RECEIVED_RESPONSE);
        sendResponse(live, event);
    }

    /**
     * Delinking applies in every state except DELINKED, which overrides it. All notification
     * events stored for this id are deleted first, then the state becomes DELINKED with status
     * CANCELLED. The audit is saved with no person id and the notification's device id.
     */
    public void processDelinked(LiveNotification live, NotificationEvent event) {
        event.getContext().getNotificationService().deleteAllNotificationEvents(live.getId());
        live.setState(DELINKED);
        live.setDeliveryStatus(DeliveryStatus.CANCELLED);
        getAuditService().saveOrUpdateAuditEvent(
                NotificationAuditEvent.createEvent(live, null, live.getDeviceId(), TelviRoAuditEventType.LIVE_NOTIFICATION_DELINKED, false));
    }


    /**
     * processDelivered method
     *
     * @param  live   the live value
     * @param  event  the event value
     */
    public void processDelivered(LiveNotification live, NotificationEvent event) {
        // No subclass overrides this, so a delivered event is accepted in every state.
        live.setState(DELIVERED);
        live.setDeliveryStatus(DeliveryStatus.DELIVERED);
    }


    /**
     * processDefault method
     *
     * @param  live   the live value
     * @param  event  the event value
     */
    public void processDefault(LiveNotification live, NotificationEvent event) {
        // Fallback for unhandled events: it logs a warning naming the state and event status and
        // leaves the notification unchanged.
        logWarn(LogMessages.UNABLE_TO_PROCESS, this, event.getStatus());
    }

    /******************** Default States before we move to default process flow *******************/

    public void processDispatched(LiveNotification live, NotificationEvent event) {
        // Only QUEUED overrides this; in every other state a dispatch is logged and ignored.
        logWarn(LogMessages.UNABLE_TO_PROCESS, this, event.getStatus());
    }

    public void processPublish(LiveNotification live, NotificationEvent event) {
        processDefault(live, event);
    }

    public void processConnectionFailure(LiveNotification live, NotificationEvent event) {
        processDefault(live, event);
    }

    public void processDeviceAttemptFailure(LiveNotification live, NotificationEvent event) {
        processDefault(live, event);
    }

    public void processDeliveryFailure(LiveNotification live, NotificationEvent event) {
        processDefault(live, event);
    }


    /**
     * Default for every state except PROCESSING, QUEUED, DELIVERED_PROVIDER and DELINKED. It logs
     * at debug, moves to DELIVERED_PROVIDER and runs the common delivered handling, so a
     * provider-delivered event advances the notification from any of those other states.
     */
    public void processProviderDelivered(LiveNotification live, NotificationEvent event) {
        logDebug(LogMessages.SKIPPING_PROCESSING, live.getId());
        live.setState(DELIVERED_PROVIDER);
        processProviderDeliveredEvent(live, event);
    }

    public void processProviderQueued(LiveNotification live, NotificationEvent event) {
        processDefault(live, event);
    }

    /**
     * No state overrides this, so a device-delivered event is handled in every state.
     */
    public void processDeviceDelivered(LiveNotification live, NotificationEvent event) {
        internalProcessDeviceDelivered(live, event);
    }

    public void processResume(LiveNotification live, NotificationEvent event) {
        processDefault(live, event);
    }

    public void processSuspend(LiveNotification live, NotificationEvent event) {
        processDefault(live, event);
    }

    public void processDeviceRead(LiveNotification live, NotificationEvent event) {
        processDefault(live, event);
    }

    public void processQueryProvider(LiveNotification live, NotificationEvent event) {
        processDefault(live, event);
    }

    public void processQueryFailure(LiveNotification live, NotificationEvent event) {
        processDefault(live, event);
    }

    public void processProviderTimeout(LiveNotification live, NotificationEvent event) {
        processDefault(live, event);
    }

    public void processTimedOut(LiveNotification live, NotificationEvent event) {
        processDefault(live, event);
    }

    /**
     * addClaimCheck method
     *
     * @param  live   the live value
     * @param  event  the event value
     */
    @SuppressWarnings("unchecked")
    protected void addClaimCheck(LiveNotification live, NotificationEvent event) {
        // When the event's script holds a queryclaim variable, it is stored in the notification's
        // content under the variable's own name. Without it, the content is left untouched.
        if (event.getScriptObject().variableExists("queryclaim")) {
            Variable var = event.getScriptObject().getVariable("queryclaim");
            live.putContentField(var.getName(), var);
        }
    }

    /**
     * internalProcessDeviceDelivered method
     *
     * @param  live   the live value
     * @param  event  the event value
     */
    protected void internalProcessDeviceDelivered(LiveNotification live, NotificationEvent event) {
        // State and last query date are updated on every call. The parent event and the audit
        // happen only on the first move to DEVICE_DELIVERED status, so repeated device-delivered
        // reports do not re-notify the parent.
        live.setState(DELIVERED_DEVICE);
        live.setLastQueryDate(new Date());
        //Don't dispatch the same device delivered audit event back to the parent.
        if (live.getDeliveryStatus() != DeliveryStatus.DEVICE_DELIVERED) {
            live.setDeliveryStatus(DeliveryStatus.DEVICE_DELIVERED);
            sendEvent(live, event, live.getParent(), NotificationEventStatus.DEVICE_DELIVERED, 0);
            // The parent must be a DeviceNotification; otherwise the cast throws
            // ClassCastException.
            DeviceNotification deviceNotification = (DeviceNotification) live.getParent();
            Device device = deviceNotification.getDevice();
            // If we have a device, on which we queried, then we can have a device ID and a user ID.
            Long personId = (device != null && device.getOwnerId() > 0) ? device.getOwnerId() : null;
            // Ids are passed only when positive. An owner id of 0 gives a null person id, and a
            // missing device gives null for both.
            Long deviceId = (device != null && device.getId() > 0) ? device.getId() : null;
            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(live, personId, deviceId, TelviRoAuditEventType.LIVE_NOTIFICATION_DEVICE_DELIVERED,
                                                                                   live.isInitiationOrConclusion());

            // Token message used when the parent has no device.
            String tokenMessage = LogMessages.DEVICE_NOT_AVAILABLE.getLogMessage();

            if (device != null) {
                PersonRelatedMessage deviceDeliveredMessage = new PersonRelatedMessage(device.getOwnerId());
                tokenMessage = deviceDeliveredMessage.getTokenMessage();
            }

            auditEvent.setTokenMessage(tokenMessage);

            if (event.variableExists("timestamp")) {
                String timestamp = event.getStringValue("timestamp");
                if (timestamp != null) {
                    auditEvent.setTimestamp(new Date(Long.parseLong(timestamp)));
                }
            }
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
        }
    }

    /**
     * internalProcessDeviceRead method
     *
     * @param  live   the live value
     * @param  event  the event value
     */
    protected void internalProcessDeviceRead(LiveNotification live, NotificationEvent event) {
        // Same once-only pattern as device delivered, keyed on DEVICE_READ status; repeated read
        // reports only refresh state and last query date.
        live.setState(VIEWED_DEVICE);
        live.setLastQueryDate(new Date());

        //Don't dispatch to the parent the same device read audit event.
        if (live.getDeliveryStatus() != DeliveryStatus.DEVICE_READ) {
            live.setDeliveryStatus(DeliveryStatus.DEVICE_READ);
            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(live, TelviRoAuditEventType.LIVE_NOTIFICATION_DEVICE_READ);
            // The parent is notified before the audit timestamp is set and the audit is saved.
            sendEvent(live, event, live.getParent(), NotificationEventStatus.DEVICE_READ, 0l);
            if (event.variableExists("timestamp")) {
                String timestamp = event.getStringValue("timestamp");
                if (timestamp != null) {
                    auditEvent.setTimestamp(new Date(Long.parseLong(timestamp)));
                }
            }
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
        }
    }

    /**
     * internalProcessDeliveryFailure method
     *
     * @param  live   the live value
     * @param  event  the event value
     */
    protected void internalProcessDeliveryFailure(LiveNotification live, NotificationEvent event) {
        // Fails at once without retry, unlike processRetriableError, which retries while attempts
        // remain.
        live.setState(FAILURE);
        live.setDeliveryStatus(DeliveryStatus.FAILED);
        NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(live, TelviRoAuditEventType.LIVE_NOTIFICATION_DELIVERY_FAILURE);
        if (event.variableExists("timestamp")) {
            String timestamp = event.getStringValue("timestamp");
            if (timestamp != null) {
                auditEvent.setTimestamp(new Date(Long.parseLong(timestamp)));
            }
        }
        getAuditService().saveOrUpdateAuditEvent(auditEvent);
        sendEvent(live, event, live.getParent(), NotificationEventStatus.DELIVERY_FAILURE, 0);
    }

    /**
     * sendResponse method
     *
     * @param  live   the live value
     * @param  event  the event value
     */
    protected void sendResponse(LiveNotification live, NotificationEvent event) {
        // The reply text comes from the REPLY variable, and the presentation service maps it to
        // the audit text for this notification id.
        String response = event.getStringValue(NotificationVariable.REPLY.toString());
        String responseForAudit = getPresentationService().getTextResponseForAuditByNotificationId(live.getId(), response);

        // For a source-recipient that was delinked, we should not audit the response.
        if (DELINKED != live.getState()) {
            // Requires a DeviceNotification parent. The asserts only run with assertions enabled,
            // and the null checks below still guard device.
            DeviceNotification deviceNotification = (DeviceNotification) live.getParent();
            assert(deviceNotification != null);
            Device device = deviceNotification.getDevice();
            assert(device != null);

            Long personId = (device != null && device.getOwnerId() > 0) ? device.getOwnerId() : null;
            Long deviceId = (device != null && device.getId() > 0) ? device.getId() : null;

            // Audit a reply received - with the audit response text.
            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(live, personId, deviceId, responseForAudit, TelviRoAuditEventType.LIVE_NOTIFICATION_REPLY_RECEIVED,
                                                                                   live.isInitiationOrConclusion());

            // Supplies the source-side ids for the response token message below.
            RecipientNotification ancestor = deviceNotification.getAncestorRecipientNotification();

            if (device != null) {
                // Record a response token message, the message, that
                // the recipient replied with which could be still wrapped with placeholders
                // and the ID of the related source notification.
                ResponseMessage responseMessage = new ResponseMessage(personId, deviceId, responseForAudit, ancestor.getId(), ancestor.getRecipientId());
                auditEvent.setTokenMessage(responseMessage.getTokenMessage());
            }

            if (event.variableExists("timestamp")) {
                String timestamp = event.getStringValue("timestamp");
                if (timestamp != null) {
                    auditEvent.setTimestamp(new Date(Long.parseLong(timestamp)));
                }
            }

            getAuditService().saveOrUpdateAuditEvent(auditEvent);
        }

        // And send a received response message.
        sendEvent(live, event, live.getParent(), NotificationEventStatus.RECEIVED_RESPONSE, 0);
        // The parent event, RESPONDED status and reply flag are applied whether or not the reply
        // was audited.
        live.setDeliveryStatus(DeliveryStatus.RESPONDED);
        live.setReplyReceived(true);
    }

    /**
     * sendEvent method
     * @param liveNotification
     * @param liveEvent
     * @param targetNotification
     * @param status
     * @param delay
     */
    protected void sendEvent(LiveNotification liveNotification, NotificationEvent liveEvent,
            Notification targetNotification, NotificationEventStatus status, long delay) {
        // Builds a fresh event addressed to targetNotification. It carries this notification's id
        // as origin, plus the context, the company name and the same script object as the incoming
        // event.
        NotificationEvent targetEvent = new NotificationEventImpl();
        targetEvent.setOriginNotificationID(liveNotification.getId());
        targetEvent.setTargetNotification(targetNotification);
        targetEvent.setContext(liveEvent.getContext());
        targetEvent.setStatus(status);
        // The target date is now plus the delay, so 30000 means thirty seconds from now and 0
        // means immediately.
        targetEvent.setTargetDate(new Date(System.currentTimeMillis() + delay));
        targetEvent.setCompanyName(liveEvent.getCompanyName());
        targetEvent.setScriptObject(liveEvent.getScriptObject());

        // IMPORTANT: Conserve some important variables from the script.
        if (!targetEvent.variableExists(NotificationVariable.MESSAGE.toString())) {
            // MESSAGE, LIVE_NOTIFICATION_ID and FAILURE_TYPE are filled only when absent, so
            // values already present in the script take priority. The failure type is written with
            // String.valueOf, which yields the text null when it is unset.
            targetEvent.setStringValue(NotificationVariable.MESSAGE.toString(), liveNotification.getContentBody());
        }
        if (!targetEvent.variableExists(NotificationVariable.LIVE_NOTIFICATION_ID.toString())) {
            targetEvent.setStringValue(NotificationVariable.LIVE_NOTIFICATION_ID.toString(), String.valueOf(liveNotification.getId()));
        }
        if (!targetEvent.variableExists(NotificationVariable.FAILURE_TYPE.toString())) {
            targetEvent.setStringValue(NotificationVariable.FAILURE_TYPE.toString(), String.valueOf(liveNotification.getFailureType()));
        }


        // A positive delay offers the event to the context to run later, as retries do. Zero or a
        // negative delay has the target process it synchronously, so any handler it triggers runs
        // before sendEvent returns.
        if (delay > 0) {
            liveEvent.getContext().offer(targetEvent);
        } else {
            targetNotification.process(targetEvent);
        }

    }

    /**
     * Turns an underscore-separated name into words. The first character is kept as is,
     * underscores become spaces, each character after an underscore is upper-cased and the rest
     * are lower-cased, so DELIVERED_PROVIDER becomes Delivered Provider.
     */
    public String getFormattedName() {
        StringBuffer name = new StringBuffer(getName());
        boolean isPreviousDelimiter = false;

        for (int i = 1; i < name.length(); i++) {
            char ch = name.charAt(i);
            // if we find the delimiter, replace it with a space
            if (ch == '_') {
                name.setCharAt(i, ' ');
                isPreviousDelimiter = true;
            } else {
                if (isPreviousDelimiter) {
                    isPreviousDelimiter = false;
                    name.setCharAt(i, Character.toUpperCase(ch));
                } else {
                    name.setCharAt(i, Character.toLowerCase(ch));
                }

            }

        }

        return name.toString();
    }

    /**
     * processProviderDeliveredEvent method
     *
     * @param  live   the live value
     * @param  event  the event value
     */
    protected void processProviderDeliveredEvent(LiveNotification live, NotificationEvent event) {
        // Auditing runs first. For a queryable provider, the claim check and last query date are
        // then recorded.
        logProviderDelivered2AuditEvent(live, event);
        ProtocolServiceProvider provider = live.getDeliveryProvider();
        if (provider instanceof QueryableProvider) {
            addClaimCheck(live, event);
            live.setLastQueryDate(new Date());
        }
        // The delivered flag makes the PROVIDER_DELIVERED parent event fire only once, even when
        // the DELINKED or base handlers call this again.
        if (!live.isDelivered()) {
            // By default lets consider this delivered.
            live.setDelivered(true);
            sendEvent(live, event, live.getParent(), NotificationEventStatus.PROVIDER_DELIVERED, 0);
        }
    }


    /**
     * prepareForDelivery method
     *
     * @param  live   the live value
     * @param  event  the event value
     */
    protected void prepareForDelivery(LiveNotification live, NotificationEvent event) {

        // Checks the status of the owning event, not this state. If that event is SUSPENDED, the
        // notification goes to QUEUED_SUSPENDED and nothing is posted. Otherwise it becomes
        // QUEUED, its content is generated and stored, and a dispatch message is posted to the
        // node component context.
        if (live.getEvent().getStatus() != EventStatus.SUSPENDED) { // Test the event, not the state itself.
            // If the event is good to dispatch we are good to go for dispatch - immediately
            live.setState(QUEUED);
            live.setTransientContent(generateTransientContent(live, event).getData());
            DispatchNotificationMessage msg = new DispatchNotificationMessage(new SendNotificationMessage(live, event.getContext()));
            event.getContext().getNodeComponentContext().post(msg);
        } else {
            live.setState(QUEUED_SUSPENDED);
        }

        //Create our audit events that we are queued for delivery.
        NotificationAuditEvent creationAudit = NotificationAuditEvent.createEvent(live, null, live.getDeviceId(), live.getDeliveryProvider().getName(),
        		TelviRoAuditEventType.LIVE_NOTIFICATION_CREATED, false);
        // The creation audit is saved in both branches; the token message with protocol category
        // and provider name is added only when a provider is present.
        ProtocolServiceProvider protocolProvider = live.getDeliveryProvider();
        if (protocolProvider != null) {
            //add token message
            NotificationCreationMessage creationMessage = new NotificationCreationMessage(protocolProvider.getProtocolCategory().toString(), protocolProvider.getName());
            creationAudit.setTokenMessage(creationMessage.getTokenMessage());
        }
        getAuditService().saveOrUpdateAuditEvent(creationAudit);
        // A second audit is saved only in the suspended branch.
        if (live.getState() == QUEUED_SUSPENDED) {
            // If we are in a suspended state - log that as well.
            getAuditService().saveOrUpdateAuditEvent(NotificationAuditEvent.createEvent(live, TelviRoAuditEventType.LIVE_NOTIFICATION_QUEUED_SUSPENDED));
        }
    }

    /**
     * Generate the notification content.
     *
     * @param live  The live notification that is persisting the content
     * @param event Notification event that is carrying the context.
     * @return Notification commodity - fully merged.
     */
    protected NotificationCommodity generateTransientContent(LiveNotification live, NotificationEvent event) {

        // The selected content is cloned and then extended below with simple responses, provider
        // content and voice data, in that order. The service is flushed afterwards, before the
        // content is read further.
        NotificationCommodity deviceContent = getMessageContent(live, event).clone();

        // At this point the output must be flushed and made durable since it may be reread.
        event.getContext().getNotificationService().flush();

        ProtocolServiceProvider provider = live.getDeliveryProvider();
        DeviceNotification device = event.getContext().getNotificationService().castToDeviceNotification(live.getParent());
        Device recipientDevice = device.getDevice();

        /* If this protocol accepts simple responses and we have an actual text phone device to use, map and merge the next
         * chained simple responses.
         */
        if (provider.isSimpleSMSApplicable() && event.getContext().getSimpleResponseService().isSimpleResponseEnabled() && recipientDevice instanceof TextPhoneDevice) {
            // Simple responses are added only when all three conditions hold: the provider allows
            // simple SMS, the service has simple responses enabled, and the recipient device is a
            // TextPhoneDevice.
            addSimpleResponseContent(deviceContent, live, event, (TextPhoneDevice)recipientDevice);
        }

        // Merge in the content generated by the protocol provider.
        deviceContent.addAll(provider.generateNotificationContent(recipientDevice, event.getContext()));

        // Add the script package version id that was used to generate the content.
        if (live.getDeviceType() == DeviceType.VOICE) {
            // Only voice notifications receive the script package version id.
            addVoiceContent(deviceContent, live);
        }

        return deviceContent;
    }

    /**
     * Get the message content.
     *
     * @param live  The live notification that content will saved
     * @param event The event that carries a service context to work with.
     * @return The message content.
     */
    private static NotificationCommodity getMessageContent(LiveNotification live, NotificationEvent event) {

        // Content priority, where the first source with a message field wins: device content
        // generated at run time, which is attempted only for application messages or when the
        // source has a presentation script for the device type; then the source's content for the
        // device type; then its generic content; otherwise an empty commodity.
        DeviceNotification device = event.getContext().getNotificationService().castToDeviceNotification(live.getParent());
        SourceNotification source = (SourceNotification) live.getRoot();

        // Attempt to render the content @ run-time if there is a user defined presentation script or its an application notification
        NotificationCommodity content = (live.getEvent().isApplicationMessage() || source.retrievePresentationScript(live.getDeviceType()) != null)
                    ? device.generateDeviceContent(event.getContext(), device.getDevice(), live.getDeviceType()) : null;

        if (isContentDefined(content)) {
            return content; // Content is valid - use this content.
        }

        // Fall back to the source's content for this device type.
        content = source.getDeviceContent() != null ? (NotificationCommodity) source.getDeviceContent().get(live.getDeviceType()) : null;

        if (isContentDefined(content)) {
                return content;
        }

        // Fall back to the source's generic content.
        content = source.getGenericContent();
        if (isContentDefined(content)) {
            return content;
        }

        // No content for message.
        return new NotificationCommodity();
    }

    private static boolean isContentDefined(NotificationCommodity content) {
        // Content counts as defined only if it has a message field, so a commodity with other
        // fields but no message falls through to the next source.
        return content != null && content.fieldExists("message");
    }

    private void addSimpleResponseContent(NotificationCommodity deviceContent, LiveNotification live, NotificationEvent event, TextPhoneDevice recipientDevice) {

        // Using the device notification, get the simple response choices for this device, the phone number and notification.
        @SuppressWarnings("unchecked")
        List<String> choices = (List<String>) deviceContent.getStringListValue("choices");

        // The recipient's phone number is derived from the device's global PIN and serves as the
        // key for mapping simple responses.
        DevicePhoneNumberProcessor pProcessor = new DevicePhoneNumberProcessor(event.getContext().getDeviceService(), event.getContext().getLocaleService());
        String phoneNumber = pProcessor.calculatePhoneNumber(false, recipientDevice, recipientDevice.getGlobalPIN().toString());

        // Map the simple responses into this session.
        DeviceNotification device = event.getContext().getNotificationService().castToDeviceNotification(live.getParent());
        logDebug(LogMessages.MAPPING_SIMPLE_RESPONSES_FOR_NTFN, phoneNumber, choices.toString(), device.getId());
        // The service returns the choices to use for this number, device notification and event,
        // given the content's own choices list; the result is stored under
        // simple_response_choices.
        List<String> simpleResponseChoices = event.getContext().getSimpleResponseService().getNextResponseChoicesForNumber(phoneNumber, device.getId(), live.getEventId(), choices);
        logDebug(LogMessages.SIMPLE_RESPONSES_RETURNED_FOR_NTFN, phoneNumber, simpleResponseChoices.toString(), device.getId());
        deviceContent.addData("simple_response_choices", simpleResponseChoices);
    }

    /**
     * Add voice content to help with the template processing.
     *
     * @param deviceContent The content generated for the live notification.
     * @param live The live notification being transmitted.
     */
    private void addVoiceContent(NotificationCommodity deviceContent, LiveNotification live) {

        // Record the script package version id used for the voice content.
        deviceContent.addData("csverionid", live.getEvent().getScriptPackageVersion().getId());
    }

    protected void logProviderDelivered2AuditEvent(LiveNotification live, NotificationEvent event) {
        // The ser_num custom field decides the outcome: null or 0 may be audited as provider
        // delivered, and any other value leaves status and audit untouched. A 0 that arrives when
        // status is already DELIVERED is also flagged as a duplicate, with a warning and its own
        // audit.
        Integer serialNumber = event.getCustomFieldAsInteger("ser_num");
        boolean isZeroSerialNumber = (serialNumber != null && serialNumber == 0);
        boolean isNullSerialNumber = (serialNumber == null);

        if (isZeroSerialNumber && live.getDeliveryStatus() == DeliveryStatus.DELIVERED) {
            logWarn(LogMessages.DUPLICATED_LIVE_NOTIFICAION, live.getId());
            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(live, TelviRoAuditEventType.LIVE_NOTIFICATION_DUPLICATED);
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
        }

        // Only events without a serial number or with a zero serial number are audited as provider delivered,
        // and only once per delivery.
        if (isNullSerialNumber || isZeroSerialNumber) {
            // DELIVERED status is the once-only guard. For example, a first event with ser_num 0
            // audits and sets DELIVERED, while a second one with ser_num 0 produces only the
            // duplicate audit above.
            if (live.getDeliveryStatus() != DeliveryStatus.DELIVERED) {
                live.setDeliveryStatus(DeliveryStatus.DELIVERED);
                String nodeName = "Not Available";
                if (event.variableExists("deliveryNode"))
                    nodeName = event.getStringValue("deliveryNode");

                // The segment count defaults to 1: the text 3 gives 3, and an unparsable value
                // keeps 1.
                int deliveredSegments = 1;
                if (event.variableExists("delivered_segments")) {
                    String val = event.getStringValue("delivered_segments");
                    try {
                        deliveredSegments = Integer.parseInt(val);
                    }
                    catch (NumberFormatException nfe) {
                        // keep the default of one segment
                    }
                }
                live.setDeliveredSegments(deliveredSegments);

                // Requires a DeviceNotification parent. If device is null with assertions off,
                // both ids stay null and the default token message is used.
                Device device = ((DeviceNotification) live.getParent()).getDevice();
                assert (device != null);
                Long personId = (device != null && device.getOwnerId() > 0) ? device.getOwnerId() : null;
                Long deviceId = (device != null && device.getId() > 0) ? device.getId() : null;
                NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(live, personId, deviceId, TelviRoAuditEventType.LIVE_NOTIFICATION_PROVIDER_DELIVERED, nodeName, live
                        .isInitiationOrConclusion());

                String tokenMessage = LogMessages.DEVICE_NOT_AVAILABLE.getLogMessage();

                if (device != null) {
                    ProviderDeliveredMessage providerDeliveredMessage = new  ProviderDeliveredMessage(device.getOwnerId(), String.valueOf(device.getId()), nodeName);
                    tokenMessage = providerDeliveredMessage.getTokenMessage();
                }

                auditEvent.setTokenMessage(tokenMessage);

                if (event.variableExists("timestamp")) {
                    String timestamp = event.getStringValue("timestamp");
                    if (timestamp != null) {
                        auditEvent.setTimestamp(new Date(Long.parseLong(timestamp)));
                    }
                }

                getAuditService().saveOrUpdateAuditEvent(auditEvent);
            }
        }
    }

    /**
     * Six states count as handed to the provider; CREATED, SUSPENDED, RETRY, PROCESSING, FAILURE,
     * QUEUED_PROVIDER, DUPLICATE, QUEUED and QUEUED_SUSPENDED do not.
     */
    public boolean isSentToProvider() {
        return (this == DELIVERED_PROVIDER || this == DELINKED || this == DELIVERED || this == RECEIVED_RESPONSE || this
                == DELIVERED_DEVICE || this == VIEWED_DEVICE);
    }

    public boolean isSuspended() {
        // QUEUED_SUSPENDED also counts as suspended.
        return (this == SUSPENDED || this == QUEUED_SUSPENDED);
    }

    public boolean isFailed() {
        return (this == FAILURE);
    }

}

/*
 * Runs the lifecycle of a live notification as a set of singleton state objects, one private
 * subclass per state, each overriding only the transition handlers it accepts. A caller passes a
 * LiveNotification and an incoming NotificationEvent to the current state's processX method. The
 * handler changes the notification's state and delivery status, saves an audit event, and may send
 * a new NotificationEvent to the parent notification or back to the same notification through
 * sendEvent. Handlers that a state does not override fall back to processDefault, which logs a
 * warning and changes nothing. Provider polling runs on self-addressed QUERY_PROVIDER events,
 * built from a stored query claim and the provider's poll settings.
 */
package com.mitebex.apex.model.notifications.live;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.component.broker.process.scriptObjects.UserSessionStatus;
import com.mitebex.apex.model.engines.providers.ProtocolServiceProvider;
import com.mitebex.apex.model.engines.providers.QueryableProvider;
import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.NotificationEvent;
import com.mitebex.apex.model.notifications.NotificationEventImpl;
import com.mitebex.apex.model.notifications.NotificationEventStatus;
import com.mitebex.apex.model.notifications.NotificationState;
import com.mitebex.apex.model.notifications.NotificationVariable;
import com.mitebex.foundation.interpreter.invoqscript.Variable;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.annotation.Configurable;

@Configurable(value = "liveNotificationState")
public abstract class LiveNotificationState extends NotificationState<LiveNotificationState>
{
    /**
     * Each state is one shared instance of its own private subclass. Code compares states by
     * identity (as in this != PROCESSING), so no other instances of these subclasses should be
     * created.
     */
    public static final LiveNotificationState CREATED = new CREATED();
    public static final LiveNotificationState SUSPENDED = new SUSPENDED();
    public static final LiveNotificationState SERVICEABLE = new SERVICEABLE();
    public static final LiveNotificationState RETRY = new RETRY();
    public static final LiveNotificationState PROCESSING = new PROCESSING();
    public static final LiveNotificationState FAILURE = new FAILURE();
    public static final LiveNotificationState QUERY_PROVIDER = new QUERY_PROVIDER();
    public static final LiveNotificationState DELIVERED_PROVIDER = new DELIVERED_PROVIDER();
    public static final LiveNotificationState QUEUED_PROVIDER = new QUEUED_PROVIDER();
    public static final LiveNotificationState DELIVERED_DEVICE = new DELIVERED_DEVICE();
    public static final LiveNotificationState VIEWED_DEVICE = new VIEWED_DEVICE();
    public static final LiveNotificationState RECEIVED_RESPONSE = new RECEIVED_RESPONSE();
    public static final LiveNotificationState DUPLICATE = new DUPLICATE();
    public static final LiveNotificationState DELIVERED = new DELIVERED();
    public static final LiveNotificationState DELINKED = new DELINKED();
    public static final LiveNotificationState DISPATCHING = new DISPATCHING();

    /**
     * Holds all sixteen states in declaration order. A new state must be added both as a constant
     * and here, or values() will not report it.
     */
    private final static LiveNotificationState[] VALUES = {
		CREATED,
		SUSPENDED,
		SERVICEABLE,
		RETRY,
		PROCESSING,
		FAILURE,
		QUERY_PROVIDER,
		DELIVERED_PROVIDER,
		QUEUED_PROVIDER,
		DELIVERED_DEVICE,
		VIEWED_DEVICE,
		RECEIVED_RESPONSE,
        DUPLICATE,
        DELIVERED,
        DELINKED,
        DISPATCHING,
	};

    /**
     * Returns the VALUES array itself rather than a copy, so every caller gets the same array
     * object.
     */
    public static LiveNotificationState[] values()
    {
        return VALUES;
    }

    /**
     * Initial state. Apart from publish, it uses only the handlers of the base class.
     */
    private static class CREATED extends LiveNotificationState
    {
        public void processPublish(LiveNotification live, NotificationEvent event)
        {
            // The notification service is flushed first. Only then does the state move to
            // SERVICEABLE and the creation audit, carrying the delivery provider's name, get
            // saved.
            event.getContext().getNotificationService().flush();
            live.setState(SERVICEABLE);
            getAuditService().saveOrUpdateAuditEvent( NotificationAuditEvent.createEvent(live.getEventId(), 
            		live.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_CREATED, live.getDeliveryProvider().getName()));
        }
    }

    /**
     * Entered through processSuspend. Resume returns the notification to SERVICEABLE; every other
     * event goes to the base handlers.
     */
    private static class SUSPENDED extends LiveNotificationState
    {
        public void processResume(LiveNotification live, NotificationEvent event)
        {
            live.setState(SERVICEABLE);
        }
    }

    /**
     * State reached after publish or resume. It accepts delivery failure, suspend and provider
     * delivered.
     */
    private static class SERVICEABLE extends LiveNotificationState
    {
        public void processDeliveryFailure(LiveNotification live, NotificationEvent event)
        {
            live.setState(FAILURE);
            live.setDeliveryStatus(DeliveryStatus.FAILED);
            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(live.getEventId(), live.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_DELIVERY_FAILURE);
            // Set Time stamp in the audit event from script object it it was passed to it
            if (event.variableExists("timestamp")) {
                // If timestamp holds text that is not a whole number, Long.parseLong throws
                // NumberFormatException and no audit is saved. State FAILURE and status FAILED
                // have already been set above by then.
                String timestampStr = event.getStringValue("timestamp");
                if (timestampStr != null) {
                    auditEvent.setTimestamp(new Date(Long.parseLong(timestampStr)));
                }
            }
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
            // With a delay of zero, sendEvent calls the parent's process directly, so the parent
            // handles DELIVERY_FAILURE before this method returns.
            sendEvent(live, event, live.getParent(), NotificationEventStatus.DELIVERY_FAILURE, 0L);
        }

        public void processSuspend(LiveNotification live, NotificationEvent event)
        {
            // The audit message is the event's in-coverage date in epoch milliseconds, so 1,000 ms
            // after the epoch is recorded as "1000". getInCoverageDate must therefore be non-null
            // here.
            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(
                live.getEventId(), live.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_SUSPENDED,
                String.valueOf(event.getInCoverageDate().getTime()));
            
            // Set Time stamp in the audit event from script object it it was passed to it
            if (event.variableExists("timestamp")) {
                String timestampStr = event.getStringValue("timestamp");
                if (timestampStr != null) {
                    auditEvent.setTimestamp(new Date(Long.parseLong(timestampStr)));
                }
            }
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
            // The state changes only after the audit is saved. A failure while building or saving
            // the audit leaves the notification SERVICEABLE.
            live.setState(SUSPENDED);
        }

        public void processProviderDelivered(LiveNotification live, NotificationEvent event) 
        {
        	// In SERVICEABLE, this is never PROCESSING, so the skipping message is logged on every
        	// call before the notification goes straight to DELIVERED_PROVIDER.
        	if (this != PROCESSING)
        	{
	        	logDebug(LogMessages.SKIPPING_PROCESSING, new Object[] {
	        		live.getId()
	        	});
        	}

        	// Setting the state first means the notification is already DELIVERED_PROVIDER when
        	// processProviderDeliveredEvent may send a QUERY_PROVIDER event back to it.
        	live.setState(DELIVERED_PROVIDER);
        	processProviderDeliveredEvent(live, event);
        }
    }

    /**
     * Waiting state after a connection failure. The delayed RESUME event sent by
     * processConnectionFailure moves it back to SERVICEABLE.
     */
    private static class RETRY extends LiveNotificationState
    {
        public void processResume(LiveNotification live, NotificationEvent event)
        {
            live.setState(SERVICEABLE);
        }
    }

    /**
     * Handles the outcomes reported by the provider and the device. DISPATCHING extends this class
     * and inherits every handler here.
     */
    private static class PROCESSING extends LiveNotificationState
    {
        public void processProviderDelivered(LiveNotification live, NotificationEvent event) 
        {
        	// Here the check is false only for the PROCESSING instance itself. When this method
        	// runs on the DISPATCHING instance, which inherits it, the skipping message is logged.
        	if (this != PROCESSING)
        	{
	        	logDebug(LogMessages.SKIPPING_PROCESSING, new Object[] {
	        		live.getId()
	        	});
        	}

        	live.setState(DELIVERED_PROVIDER);
        	processProviderDeliveredEvent(live, event);
        }

        public void processConnectionFailure(LiveNotification live, NotificationEvent event)
        {
            ProtocolServiceProvider provider =  live.getDeliveryProvider();

            // Example with getRetryTimes() of 3: failures seen at 0, 1 and 2 attempts each
            // schedule a retry and raise the count to 1, 2 and 3. The next failure, at 3, goes to
            // FAILURE. processResume in this class raises the same counter, so resumes use up the
            // same budget.
            if (live.getRetryAttempts() < provider.getRetryTimes())
            {
                live.setRetryAttempts(live.getRetryAttempts() + 1);
                live.setState(RETRY);
                // The provider's retry interval is in seconds. For example, 30 becomes 30,000 ms,
                // which is used as the delay of the RESUME event.
                long retryInterval = TimeUnit.MILLISECONDS.convert(provider.getRetryInterval(),
                    TimeUnit.SECONDS);
                
                // The node named by deliveryNode becomes the only message variable of the retry
                // audit. "Not Available" is used when the event has no such variable.
                String failingNode =  "Not Available";
                if ( event.variableExists("deliveryNode"))
                	failingNode = event.getStringValue("deliveryNode");
                List<String> msgVariables = new ArrayList<String> ();
                msgVariables.add( failingNode);
 
                NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(live.getEventId(), live.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_RETRY, msgVariables);
                if (event.variableExists("timestamp")) {
                    String timestampStr = event.getStringValue("timestamp");
                    if (timestampStr != null) {
                        auditEvent.setTimestamp(new Date(Long.parseLong(timestampStr)));
                    }
                }
                getAuditService().saveOrUpdateAuditEvent(auditEvent);
                // The RESUME event targets the notification itself. With a positive interval it is
                // offered to the context for later. With an interval of zero, it is processed at
                // once while the notification is in RETRY.
                sendEvent(live, event, live, NotificationEventStatus.RESUME, retryInterval);
            }
            else
            {
                // Retry budget used up: the notification fails for good, and the parent receives
                // DELIVERY_FAILURE.
                logWarn(LogMessages.EXCEED_MAX_RETRIES, new Object[0]);
                NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(live.getEventId(),
                                live.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_EXCEEDED_MAX_RETRIES);
                if (event.variableExists("timestamp")) {
                    String timestampStr = event.getStringValue("timestamp");
                    if (timestampStr != null) {
                        auditEvent.setTimestamp(new Date(Long.parseLong(timestampStr)));
                    }
                }
                getAuditService().saveOrUpdateAuditEvent(auditEvent);
                live.setState(FAILURE);
                live.setDeliveryStatus(DeliveryStatus.FAILED);
                // The error message comes from error_msg when the script object has that variable,
                // and is "Unknown" otherwise.
                if (event.getScriptObject().variableExists("error_msg"))
                {
                    live.setErrorMessage(event.getStringValue("error_msg"));
                }
                else
                {
                    live.setErrorMessage("Unknown");
                }
                sendEvent(live, event, live.getParent(), NotificationEventStatus.DELIVERY_FAILURE, 0L);
            }
        }

        public void processDeliveryFailure(LiveNotification live, NotificationEvent event)
        {
            live.setState(FAILURE);
            live.setDeliveryStatus(DeliveryStatus.FAILED);
            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(live.getEventId(),
                live.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_DELIVERY_FAILURE);
            if (event.variableExists("timestamp")) {
                String timestampStr = event.getStringValue("timestamp");
                if (timestampStr != null) {
                    auditEvent.setTimestamp(new Date(Long.parseLong(timestampStr)));
                }
            }
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
            sendEvent(live, event, live.getParent(), NotificationEventStatus.DELIVERY_FAILURE, 0L);
        }

        /**
         * Moves to QUEUED_PROVIDER. A follow-up QUERY_PROVIDER event is scheduled only for a
         * QueryableProvider, and only if a query claim was stored earlier.
         */
        public void processProviderQueued(LiveNotification live, NotificationEvent event)
        {
            live.setState(QUEUED_PROVIDER);

            ProtocolServiceProvider provider =  live.getDeliveryProvider();

            if (provider instanceof QueryableProvider)
            {
                setNextQueryEvent(live, event, (QueryableProvider)provider);
            }
        }

        public void processDeviceDelivered(LiveNotification live, NotificationEvent event)
        {
            internalProcessDeviceDelivered(live, event);
        }

        public void processDeviceRead(LiveNotification live, NotificationEvent event)
        {
            internalProcessDeviceRead(live, event);
        }

        public void processDeviceAttemptFailure(LiveNotification live, NotificationEvent event)
        {
            // The attempt failure is only passed to the parent. The state and delivery status stay
            // unchanged.
            sendEvent(live, event, live.getParent(), NotificationEventStatus.DEVICE_ATTEMPT_FAILURE, 0L);
        }

        public void processProviderTimeout(LiveNotification live, NotificationEvent event)
        {
            live.setState(FAILURE);
            live.setDeliveryStatus(DeliveryStatus.FAILED);
            // The TIMED_OUT failure type is set before sendEvent, which copies it into
            // FAILURE_TYPE when the event does not already carry one.
            live.setFailureType(UserSessionStatus.TIMED_OUT);

            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(live.getEventId(),
                live.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_PROVIDER_TIMEOUT);
            
            auditEvent.setAuditMessage(live.getDeliveryProvider().getName());
            // The parent receives DELIVERY_FAILURE, and handles it at once because the delay is
            // zero, before this audit gets its timestamp and is saved.
            sendEvent(live, event, live.getParent(), NotificationEventStatus.DELIVERY_FAILURE, 0L);
            
            // Set Time stamp in the audit event from script object it it was passed to it
            if (event.variableExists("timestamp")) {
                String timestampStr = event.getStringValue("timestamp");
                if (timestampStr != null) {
                    auditEvent.setTimestamp(new Date(Long.parseLong(timestampStr)));
                }
            }
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
        }

        @Override
        public void processQueryFailure(LiveNotification live, NotificationEvent event)
        {
            // A failed query does not fail delivery. The state goes to DELIVERED_PROVIDER, where
            // the next QUERY_PROVIDER event is accepted. Another query is scheduled as long as the
            // poll period has not expired.
            live.setState(DELIVERED_PROVIDER);
            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(
                live.getEventId(), live.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_QUERY_FAILURE);
            // Set Time stamp in the audit event from script object it it was passed to it
            if (event.variableExists("timestamp")) {
                String timestampStr = event.getStringValue("timestamp");
                if (timestampStr != null) {
                    auditEvent.setTimestamp(new Date(Long.parseLong(timestampStr)));
                }
            }
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
            ProtocolServiceProvider provider =  live.getDeliveryProvider();

            if (provider instanceof QueryableProvider)
            {
                setNextQueryEvent(live, event, (QueryableProvider)provider);
            }
        }

        /**
         * A resume while processing counts as one more attempt. The same event is then submitted
         * again, so it is handled under RETRY.
         */
        public void processResume(LiveNotification live, NotificationEvent event)
        {
            live.setRetryAttempts(live.getRetryAttempts() + 1);
            live.setState(RETRY);
            live.process(event);
        }

        public void processSuspend(LiveNotification live, NotificationEvent event)
        {
            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(
                live.getEventId(), live.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_SUSPENDED,
                String.valueOf(event.getInCoverageDate().getTime()));
            // Set Time stamp in the audit event from script object it it was passed to it
            if (event.variableExists("timestamp")) {
                String timestampStr = event.getStringValue("timestamp");
                if (timestampStr != null) {
                    auditEvent.setTimestamp(new Date(Long.parseLong(timestampStr)));
                }
            }
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
            live.setState(SUSPENDED);
        }
    }

    /**
     * Final failed state with no overrides. Only the shared base handlers for a received response,
     * delink or delivered change it; every other event logs a warning.
     */
    private static class FAILURE extends LiveNotificationState
    {
    }

    /**
     * Entered when a query starts. It has no overrides, so the QUERY_FAILURE handling in
     * PROCESSING does not apply here.
     */
    private static class QUERY_PROVIDER extends LiveNotificationState
    {
    }

    /**
     * Provider has accepted the message. This state accepts queries, device receipts, delivery
     * failure and repeated provider-delivered events.
     */
    private static class DELIVERED_PROVIDER extends LiveNotificationState
    {
        @Override
        public void processProviderDelivered(LiveNotification live, NotificationEvent event)
        {
        	// A repeated provider-delivered event still goes through the audit logic, which can
        	// record a duplicate or a first DELIVERED status. A warning follows, and the state
        	// does not change.
        	logProviderDelivered2AuditEvent(live, event);
			logWarn(LogMessages.UNABLE_TO_PROCESS, new Object[] {
				this,
				event.getStatus()
			});
        }

        @Override
        public void processQueryProvider(LiveNotification live, NotificationEvent event)
        {
            // The last query date records when this query started. QUEUED_PROVIDER,
            // DELIVERED_DEVICE and VIEWED_DEVICE do the same.
            live.setState(QUERY_PROVIDER);
            live.setLastQueryDate(new Date());
        }

        @Override
        public void processDeliveryFailure(LiveNotification live, NotificationEvent event)
        {
            live.setState(FAILURE);
            live.setDeliveryStatus(DeliveryStatus.FAILED);
            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(live.getEventId(),
                live.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_DELIVERY_FAILURE);
            if (event.variableExists("timestamp")) {
                String timestampStr = event.getStringValue("timestamp");
                if (timestampStr != null) {
                    auditEvent.setTimestamp(new Date(Long.parseLong(timestampStr)));
                }
            }
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
            sendEvent(live, event, live.getParent(), NotificationEventStatus.DELIVERY_FAILURE, 0L);
        }

        @Override
        public void processDeviceDelivered(LiveNotification live, NotificationEvent event)
        {
            internalProcessDeviceDelivered(live, event);
        }

        @Override
        public void processDeviceRead(LiveNotification live, NotificationEvent event)
        {
            internalProcessDeviceRead(live, event);
        }
    }

    private static class QUEUED_PROVIDER extends LiveNotificationState
    {
        public void processQueryProvider(LiveNotification live, NotificationEvent event)
        {
            live.setState(QUERY_PROVIDER);
            live.setLastQueryDate(new Date());
        }
    }

    /**
     * Accepts a query or a read receipt. A second device-delivered event falls to processDefault.
     */
    private static class DELIVERED_DEVICE extends LiveNotificationState
    {
        public void processQueryProvider(LiveNotification live, NotificationEvent event)
        {
            live.setState(QUERY_PROVIDER);
            live.setLastQueryDate(new Date());
        }

        public void processDeviceRead(LiveNotification live, NotificationEvent event)
        {
            internalProcessDeviceRead(live, event);
        }
    }

    /**
     * Accepts only the next query, besides the shared base handlers.
     */
    private static class VIEWED_DEVICE extends LiveNotificationState
    {
        public void processQueryProvider(LiveNotification live, NotificationEvent event)
        {
            live.setState(QUERY_PROVIDER);
            live.setLastQueryDate(new Date());
        }
    }

    /**
     * Entered through the base processRecievedResponse. It has no overrides.
     */
    private static class RECEIVED_RESPONSE extends LiveNotificationState
    {

    }

    private static class DUPLICATE extends LiveNotificationState
    {
        public void processPublish(LiveNotification live, NotificationEvent event)
        {
            // Do nothing
            // NOTE: This will cause publish to be implicitly ignored...all other
            // transitions will log a warning if they are received in this state.
        }
    }

    /**
     * Entered through the base processDelivered. It has no overrides.
     */
    private static class DELIVERED extends LiveNotificationState
    {

    };

    /**
     * After a delink, replies and the first provider delivery are still passed to the parent, and
     * the state stays DELINKED.
     */
    private static class DELINKED extends LiveNotificationState
    {
        @Override
        public void processRecievedResponse(LiveNotification live, NotificationEvent event)
        {
            // Unlike the base version, this does not move the state to RECEIVED_RESPONSE.
            sendResponse(live, event);
        }

        @Override
        public void processProviderDelivered(LiveNotification live, NotificationEvent event)
        {
        	logProviderDelivered2AuditEvent(live, event);
            // The delivered flag limits the parent to one PROVIDER_DELIVERED event per
            // notification. processProviderDeliveredEvent checks the same flag.
            if (!live.isDelivered())
            {
                live.setDelivered(true);
                sendEvent(live, event, live.getParent(), NotificationEventStatus.PROVIDER_DELIVERED, 0L);
            }
        }
    }

    /**
     * Inherits every PROCESSING handler. A dispatched event moves it on to PROCESSING.
     */
    private static class DISPATCHING extends PROCESSING
    {
        public void processDispatched(LiveNotification live, NotificationEvent event)
        {
            live.setState(PROCESSING);
        }

        public void processSuspend(LiveNotification live, NotificationEvent event)
        {
            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(
                live.getEventId(), live.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_SUSPENDED,
                String.valueOf(event.getInCoverageDate().getTime()));
            // Set Time stamp in the audit event from script object it it was passed to it
            if (event.variableExists("timestamp")) {
                String timestampStr = event.getStringValue("timestamp");
                if (timestampStr != null) {
                    auditEvent.setTimestamp(new Date(Long.parseLong(timestampStr)));
                }
            }
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
            live.setState(SUSPENDED);
        }
    }

    /*
     * TRANSITION HANDLER METHODS
     */

    public void processRecievedResponse(LiveNotification live, NotificationEvent event)
    {
        // Only DELINKED overrides this. So a reply moves a notification in any other state,
        // including FAILURE or DELIVERED, to RECEIVED_RESPONSE.
        live.setState(RECEIVED_RESPONSE);
        sendResponse(live, event);
    }

    public void processDelinked(LiveNotification live, NotificationEvent event)
    {
        // No state overrides this, so a delink works from any state. It marks the notification
        // CANCELLED and asks the notification service to delete all events stored under its id.
        live.setState(DELINKED);
        live.setDeliveryStatus(DeliveryStatus.CANCELLED);
        event.getContext().getNotificationService().deleteAllNotificationEvents(live.getId());
    }

    public void processDelivered(LiveNotification live, NotificationEvent event)
    {
        // No state overrides this. It sets DELIVERED without changing the delivery status and
        // without saving an audit.
        live.setState(DELIVERED);
    }


    public void processDefault(LiveNotification live, NotificationEvent event)
    {
        // Fallback for an event the current state does not accept. It logs the state and the event
        // status and changes nothing.
        logWarn(LogMessages.UNABLE_TO_PROCESS, new Object[] {
            this,
            event.getStatus()
        });
    }

    public void processDispatched(LiveNotification live, NotificationEvent event)
    {
        // Only DISPATCHING overrides this, so a dispatched event in any other state is logged and
        // ignored.
        logWarn(LogMessages.UNABLE_TO_PROCESS, new Object[] {
            this,
            event.getStatus()
        });
    }

    public void processPublish(LiveNotification live, NotificationEvent event)
    {
        // Each default handler from here down delegates to processDefault, so a state subclass
        // overrides only the transitions it accepts.
        processDefault(live, event);
    }

    public void processConnectionFailure(LiveNotification live, NotificationEvent event)
    {
        processDefault(live, event);
    }

    public void processDeviceAttemptFailure(LiveNotification live, NotificationEvent event)
    {
        processDefault(live, event);
    }

    public void processDeliveryFailure(LiveNotification live, NotificationEvent event)
    {
        processDefault(live, event);
    }

    public void processProviderDelivered(LiveNotification live, NotificationEvent event)
    {
        processDefault(live, event);
    }

    public void processProviderQueued(LiveNotification live, NotificationEvent event)
    {
        processDefault(live, event);
    }

    public void processDeviceDelivered(LiveNotification live, NotificationEvent event)
    {
        processDefault(live, event);
    }

    public void processResume(LiveNotification live, NotificationEvent event)
    {
        processDefault(live, event);
    }

    public void processSuspend(LiveNotification live, NotificationEvent event)
    {
        processDefault(live, event);
    }

    public void processDeviceRead(LiveNotification live, NotificationEvent event)
    {
        processDefault(live, event);
    }

    public void processQueryProvider(LiveNotification live, NotificationEvent event)
    {
        processDefault(live, event);
    }

    public void processQueryFailure(LiveNotification live, NotificationEvent event)
    {
        processDefault(live, event);
    }

    public void processProviderTimeout(LiveNotification live, NotificationEvent event)
    {
        processDefault(live, event);
    }


    protected void addClaimCheck(LiveNotification live , NotificationEvent event)
    {
        // Keep the query claim from the script object as a content field for later provider queries.
        if (event.getScriptObject().variableExists("queryclaim"))
        {
            Variable claimVariable = event.getScriptObject().getVariable("queryclaim");
            live.putContentField(claimVariable.getName() , claimVariable);
        }
    }

    protected void setNextQueryEvent(LiveNotification live, NotificationEvent event, QueryableProvider qProvider)
    {
    	// A query is scheduled only when all three hold: the queryclaim field exists, its first
    	// element is a non-empty string, and the poll period has not expired. If any fails, no
    	// event is sent and polling stops.
    	if (live.isContentField("queryclaim"))
    	{
	        List<?> claimValues = live.getContentListField("queryclaim");
	        if (claimValues != null && claimValues.size() > 0 &&
	            !StringUtility.isEmptyString((String)claimValues.get(0)))
	        {
	        	// The delay comes from getPollInterval. An interval of zero makes sendEvent
	        	// process the QUERY_PROVIDER event on this notification right away.
	        	if (!isPollExpired(live, qProvider))
		            sendEvent(live, event, live, NotificationEventStatus.QUERY_PROVIDER, getPollInterval(live, qProvider));
	        }
    	}
    }

    protected void internalProcessDeviceDelivered(LiveNotification live, NotificationEvent event)
    {
        // The state always moves to DELIVERED_DEVICE. The parent event and the audit happen only
        // when the delivery status actually changes, so a repeated receipt only schedules the next
        // query.
        live.setState(DELIVERED_DEVICE);
        if (live.getDeliveryStatus() != DeliveryStatus.DEVICE_DELIVERED)
        {
            live.setDeliveryStatus(DeliveryStatus.DEVICE_DELIVERED);
            // Log an audit event only if we change the delivery status otherwise we skip it
            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(
                live.getEventId(), live.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_DEVICE_DELIVERED);
            
            // The parent handles DEVICE_DELIVERED before the audit gets its timestamp and is
            // saved.
            sendEvent(live, event, live.getParent(), NotificationEventStatus.DEVICE_DELIVERED, 0L);
            
            // Set Time stamp in the audit event from script object it passed to it
            if (event.variableExists("timestamp")) {
                String timestampStr = event.getStringValue("timestamp");
                if (timestampStr != null) {
                    auditEvent.setTimestamp(new Date(Long.parseLong(timestampStr)));
                }
            }
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
        }

        ProtocolServiceProvider provider =  live.getDeliveryProvider();

        if (provider instanceof QueryableProvider)
        {
            setNextQueryEvent(live, event, (QueryableProvider)provider);
        }
    }

    protected void internalProcessDeviceRead(LiveNotification live, NotificationEvent event)
    {
        // Same pattern as device delivered, but with VIEWED_DEVICE, DEVICE_READ and the read audit
        // type.
        live.setState(VIEWED_DEVICE);
        if (live.getDeliveryStatus() != DeliveryStatus.DEVICE_READ)
        {
            live.setDeliveryStatus(DeliveryStatus.DEVICE_READ);
            // Log an audit event only if we change the delivery status otherwise we skip it
            NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(
                live.getEventId(), live.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_DEVICE_READ);
            
            sendEvent(live, event, live.getParent(), NotificationEventStatus.DEVICE_READ, 0L);
            
            // Set Time stamp in the audit event from script object it passed to it
            if (event.variableExists("timestamp")) {
                String timestampStr = event.getStringValue("timestamp");
                if (timestampStr != null) {
                    auditEvent.setTimestamp(new Date(Long.parseLong(timestampStr)));
                }
            }
            getAuditService().saveOrUpdateAuditEvent(auditEvent);
        }

        ProtocolServiceProvider provider = live.getDeliveryProvider();

        if (provider instanceof QueryableProvider)
        {
            setNextQueryEvent(live, event, (QueryableProvider)provider);
        }
    }

    protected void sendResponse(LiveNotification live, NotificationEvent event)
    {
        // The reply text from the REPLY variable becomes the audit message.
        String response = event.getStringValue(NotificationVariable.REPLY.toString());
        NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(live.getEventId(), live.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_REPLY_RECEIVED, response);
        // Set Time stamp in the audit event from script object it it passed to it
        if (event.variableExists("timestamp")) {
            String timestampStr = event.getStringValue("timestamp");
            if (timestampStr != null) {
                auditEvent.setTimestamp(new Date(Long.parseLong(timestampStr)));
            }
        }
        getAuditService().saveOrUpdateAuditEvent(auditEvent);
        sendEvent(live, event, live.getParent(), NotificationEventStatus.RECEIVED_RESPONSE, 0L);
        // The delivery status and reply flag are set only after the parent has processed
        // RECEIVED_RESPONSE, so the parent's handling runs while this notification still has its
        // earlier status.
        live.setDeliveryStatus(DeliveryStatus.RESPONDED);
        live.setReplyReceived(true);
    }

    protected void sendEvent(LiveNotification liveNotification, NotificationEvent liveEvent, Notification targetNotification, NotificationEventStatus status, long delay)
    {
        // Builds a new event whose origin is this notification. It copies the context, company
        // name and script object from the incoming event and targets the given notification.
        NotificationEvent targetEvent = new NotificationEventImpl();
        targetEvent.setOriginNotificationID(liveNotification.getId());
        targetEvent.setTargetNotification(targetNotification);
        targetEvent.setContext(liveEvent.getContext());
        targetEvent.setStatus(status);
        // For example, a delay of 30,000 ms gives a target date 30 seconds from now, and a delay
        // of 0 gives the current time.
        targetEvent.setTargetDate(new Date(System.currentTimeMillis() + delay));
        targetEvent.setCompanyName(liveEvent.getCompanyName());
        targetEvent.setScriptObject(liveEvent.getScriptObject());

        // Each of these three defaults is written only when the variable is absent, so values
        // already on the target event are kept.
        if (!targetEvent.variableExists(NotificationVariable.MESSAGE.toString()))
        {
            targetEvent.setStringValue(NotificationVariable.MESSAGE.toString(), liveNotification.getContentBody());
        }
        
        if (!targetEvent.variableExists(NotificationVariable.LIVE_NOTIFICATION_ID.toString()))
        {
            targetEvent.setStringValue(NotificationVariable.LIVE_NOTIFICATION_ID.toString(), String.valueOf(liveNotification.getId()));
        }
        
        if (!targetEvent.variableExists(NotificationVariable.FAILURE_TYPE.toString()))
        {
            targetEvent.setStringValue(NotificationVariable.FAILURE_TYPE.toString(), String.valueOf(liveNotification.getFailureType()));
        }



        // A positive delay queues the event on the context. A delay of zero or less makes the
        // target process it on the caller's thread before sendEvent returns.
        if (delay > 0)
        {
            liveEvent.getContext().offer(targetEvent);
        }
        else
        {
            targetNotification.process(targetEvent);
        }
    }

    protected long getPollInterval(LiveNotification ln, QueryableProvider qpa)
    {
        // Uses the root notification's poll interval when it is above zero, and the provider's
        // poll frequency otherwise. Both are in seconds: a root value of 0 with a frequency of 60
        // gives 60,000 ms, and a root value of 15 gives 15,000 ms.
        long queryInterval = qpa.getPollFrequency();
        if (ln.getRoot().getPollInterval() > 0)
        {
            queryInterval = ln.getRoot().getPollInterval();
        }

        return TimeUnit.MILLISECONDS.convert(queryInterval, TimeUnit.SECONDS);
    }

    protected boolean isPollExpired(LiveNotification ln, QueryableProvider qpa)
    {
        // The root's poll period wins when it is above zero; otherwise the provider default
        // applies. The period is counted from the notification's creation date, not from the last
        // query.
        long queryPeriod = qpa.getDefaultPollPeriod();
        if (ln.getRoot().getPollPeriod() > 0)
        {
            queryPeriod = ln.getRoot().getPollPeriod();
        }

        Date now = new Date();

        // Example: a period of 3,600 s is 3,600,000 ms. A notification created two hours ago gives
        // 7,200,000 > 3,600,000, so polling has expired. An age of exactly 3,600,000 ms is not yet
        // expired.
        if (now.getTime() - ln.getCreationDate().getTime() > TimeUnit.MILLISECONDS.convert(queryPeriod, TimeUnit.SECONDS))
        {
            return true;
        }

        return false;
    }

    public String getFormattedName()
    {
        // Turns each underscore into a space, upper-cases the letter after it and lower-cases the
        // rest, so a name "QUERY_PROVIDER" becomes "Query Provider".
        StringBuffer buffer = new StringBuffer(getName());
        boolean capNext = false;
        char c;
        // The loop starts at index 1, so the first character is kept exactly as getName returns
        // it.
        for (int i = 1; i < buffer.length();++i)
        {
            c = buffer.charAt(i);
            if (c == '_')
            {
                buffer.setCharAt(i ,' ');
                capNext = true;
            }
            else
            {
                if (capNext)
                {
                    buffer.setCharAt(i , Character.toUpperCase(c));
                    capNext = false;
                }
                else
                {
                    buffer.setCharAt(i, Character.toLowerCase(c));
                }
            }
        }

        return buffer.toString();
    }

    protected void processProviderDeliveredEvent(LiveNotification live, NotificationEvent event)
    {
        // Runs in a fixed order: first the audit and DELIVERED status, then storing the claim and
        // scheduling a query, and last a single PROVIDER_DELIVERED event to the parent.
        logProviderDelivered2AuditEvent(live, event);

   		ProtocolServiceProvider provider = live.getDeliveryProvider();		
   		if (provider instanceof QueryableProvider)
   		{
   			addClaimCheck(live, event);
   			setNextQueryEvent(live, event, (QueryableProvider)provider);
   		}
						
        if (!live.isDelivered())
        {
            live.setDelivered(true);
            sendEvent(live, event, live.getParent(), NotificationEventStatus.PROVIDER_DELIVERED, 0L);
        }
    }

    protected void logProviderDelivered2AuditEvent(LiveNotification live, NotificationEvent event)
    {
    	// A missing ser_num and a ser_num of 0 both continue to the status update below. Any other
    	// value, such as 3, returns early with no audit and no status change.
    	Integer serialNumber = event.getCustomFieldAsInteger("ser_num");
    	boolean isZeroSerialNumber = serialNumber != null && serialNumber.intValue() == 0;
    	boolean isNullSerialNumber = serialNumber == null;
			
		// Log a warning about receipt of a delivered message that
		// has a serial number of zero where the LN is already in
		// delivered status (multiple deliveries)
		if (isZeroSerialNumber && live.getDeliveryStatus() == DeliveryStatus.DELIVERED)
		{
			logWarn(LogMessages.DUPLICATED_LIVE_NOTIFICAION, new Object[] {
				live.getId()
			});

			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(live.getEventId(), live.getId(),
				TelviRoAuditEventType.LIVE_NOTIFICATION_DUPLICATED);

		 	getAuditService().saveOrUpdateAuditEvent(auditEvent);
		}
		else if (!isNullSerialNumber && !isZeroSerialNumber)
		{
			return;
		}
					
		// Only the first delivery moves the status to DELIVERED and saves the provider-delivered
		// audit, with the delivery node, or "Not Available", as its message variable.
		if (live.getDeliveryStatus() != DeliveryStatus.DELIVERED)
		{
			live.setDeliveryStatus(DeliveryStatus.DELIVERED);
            String deliveryNode =  "Not Available";
            if ( event.variableExists("deliveryNode")) 
               	deliveryNode = event.getStringValue("deliveryNode");
            List<String> msgVariables = new ArrayList<String> ();
            msgVariables.add(deliveryNode);
               	
         	NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(live.getEventId(), 
      			live.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_PROVIDER_DELIVERED, msgVariables);
			if (event.variableExists("timestamp")) {
				String timestampStr = event.getStringValue("timestamp");
				if (timestampStr != null) {
					auditEvent.setTimestamp(new Date(Long.parseLong(timestampStr)));
				}
			}
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
        }
    }
}

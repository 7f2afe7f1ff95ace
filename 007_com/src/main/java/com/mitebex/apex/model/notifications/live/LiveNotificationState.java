/*
 * Runs the state machine for a live notification. Each of the sixteen states is a shared singleton
 * built in the static block from a nested subclass, and each subclass overrides only the event
 * handlers it accepts. Most base handlers fall through to processDefault, which only logs a
 * warning. Handlers move the LiveNotification with setState, update its DeliveryStatus and save
 * NotificationAuditEvents. They report progress with sendEvent, which either processes a new event
 * on the target at once or, when given a positive delay, offers it to the event context for later;
 * retries and provider polling use the delayed form. State instances hold only static data, so
 * everything that varies per notification lives on the LiveNotification and its commodity.
 */
package com.mitebex.apex.model.notifications.live;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.component.communication.NotificationCommodity;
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
import com.mitebex.apex.model.notifications.FailureType;

/**
 * Abstract base for every live state: it supplies default handlers and shared helpers, and each
 * nested subclass overrides the handlers for the events it accepts.
 */
@Configurable("liveNotificationState")
public abstract class LiveNotificationState extends NotificationState<LiveNotificationState>{

	/** Created state, awaiting publish
	 */
	public static final LiveNotificationState CREATED;
	
	/** Suspended state
	 */
	public static final LiveNotificationState SUSPENDED;

	/**General Processing, waiting to be processed
	 */
	public static final LiveNotificationState SERVICEABLE;

	/** Retry state
	 */
	public static final LiveNotificationState RETRY;

	/**Processing state
	 */
	public static final LiveNotificationState PROCESSING;
	
	/**Failure state
	 */
	public static final LiveNotificationState FAILURE;

	/**Query sent to provider
	 */
	public static final LiveNotificationState QUERY_PROVIDER;

	/** Provider Delivered state
	 */
	public static final LiveNotificationState DELIVERED_PROVIDER;

	/** Provider Queued
	 */
	public static final LiveNotificationState QUEUED_PROVIDER;

	/**Device Delivered
	 */
	public static final LiveNotificationState DELIVERED_DEVICE;

	/**Device Viewed
	 */
	public static final LiveNotificationState VIEWED_DEVICE;

	/**Received Response
	 */
	public static final LiveNotificationState RECEIVED_RESPONSE;

	/** Duplicate Transaction
	 */
	public static final LiveNotificationState DUPLICATE;

	/**Process Delivered
	 */
	public static final LiveNotificationState DELIVERED;

	/** Delinked
	 */
	public static final LiveNotificationState DELINKED;

	/** Dispatching
	 */
	public static final LiveNotificationState DISPATCHING;


	/**
	 * Holds the states in declaration order; it is filled only after every constant has been
	 * constructed, so it never contains nulls.
	 */
	private static final LiveNotificationState[] values;

	/**
	 * Holds the variable and field names that the helpers look up on events and commodities; each
	 * method refers to a name only by its index here. PROCESSING declares its own array with the
	 * same name, which hides this one inside that class and inside DISPATCHING.
	 */
	private static final String[] strings = {"", "", "", "", ""};
	static{
		// Every constant is a different nested subclass, so which handler runs depends on which of
		// these objects is currently stored on the notification.
		CREATED = new CREATED();
		SUSPENDED = new SUSPENDED();
		SERVICEABLE = new SERVICEABLE();
		RETRY = new RETRY();
		PROCESSING = new PROCESSING();
		FAILURE = new FAILURE(); 
		QUERY_PROVIDER = new QUERY_PROVIDER(); 
		DELIVERED_PROVIDER = new DELIVERED_PROVIDER(); 
		QUEUED_PROVIDER = new QUEUED_PROVIDER(); 
		DELIVERED_DEVICE = new DELIVERED_DEVICE(); 
		VIEWED_DEVICE = new VIEWED_DEVICE(); 
		RECEIVED_RESPONSE = new RECEIVED_RESPONSE(); 
		DUPLICATE = new DUPLICATE(); 
		DELIVERED = new DELIVERED(); 
		DELINKED = new DELINKED();
		DISPATCHING = new DISPATCHING();
		// Must stay after the assignments above, because array elements are read at the moment the
		// array is created.
		values = new LiveNotificationState[]{CREATED, SUSPENDED, SERVICEABLE, RETRY, PROCESSING, FAILURE, 
			QUERY_PROVIDER, DELIVERED_PROVIDER, QUEUED_PROVIDER, DELIVERED_DEVICE, 
			VIEWED_DEVICE, RECEIVED_RESPONSE, DUPLICATE, DELIVERED, DELINKED, DISPATCHING};
	}

	/**
	 * Returns the shared array itself, so a caller that writes into it changes the result of every
	 * later call.
	 */
	public static LiveNotificationState[] values() {
		return values;
	}

	//Overridden state logic methods.	
	/** Process Dispatch Event
	 * 
	 * @param notification
	 * @param event
	 */
	public void processDispatched(LiveNotification notification, NotificationEvent event){
		// Dispatch completion is accepted only by DISPATCHING; for every other state this logs the
		// event status and changes nothing.
		logWarn(LogMessages.UNABLE_TO_PROCESS, this, event.getStatus());
	}
	/** Process Publish Event
	 * 
	 * @param notification
	 * @param event
	 */
	public void processPublish(LiveNotification notification, NotificationEvent event){
		// Publishing is accepted only by CREATED.
		processDefault(notification, event);
	}

	/** Process Suspend Event
	 * 
	 * @param notification
	 * @param event
	 */
	public void processSuspend(LiveNotification notification, NotificationEvent event){
		processDefault(notification, event);
	}

	/** Process Resume Event
	 * 
	 * @param notification
	 * @param event
	 */
	public void processResume(LiveNotification notification, NotificationEvent event){
		processDefault(notification, event);
	}

	/** Process Connection Failure Event
	 * 
	 * @param notification
	 * @param event
	 */
	public void processConnectionFailure(LiveNotification notification, NotificationEvent event){
		processDefault(notification, event);
	}

	/** Process Device Delivery Attempt Failure
	 * 
	 * @param notification
	 * @param event
	 */
	public void processDeviceAttemptFailure(LiveNotification notification, NotificationEvent event){
		processDefault(notification, event);
	}
	
	/** Process Delivery Failure Event
	 * 
	 * @param notification
	 * @param event
	 */
	public void processDeliveryFailure(LiveNotification notification, NotificationEvent event){
		processDefault(notification, event);
	}

	/** Process Provider Delivered Event
	 * 
	 * @param notification
	 * @param event
	 */
	public void processProviderDelivered(LiveNotification notification, NotificationEvent event){
		processDefault(notification, event);
	}

	/** Process Provider Queue Event
	 * 
	 * @param notification
	 * @param event
	 */
	public void processProviderQueued(LiveNotification notification, NotificationEvent event){
		processDefault(notification, event);
	}
	
	/** Process Recieved Response
	 * 
	 * @param notification
	 * @param event
	 */
	public void processRecievedResponse(LiveNotification notification, NotificationEvent event){
		// Applies in every state except DELINKED, which overrides this method so that it keeps its
		// own state but still records the reply.
		notification.setState(RECEIVED_RESPONSE);
		sendResponse(notification, event);
	}

	/** Process Device Delivered Event
	 * 
	 * @param notification
	 * @param event
	 */
	public void processDeviceDelivered(LiveNotification notification, NotificationEvent event){
		processDefault(notification, event);
	}

	/**Process Query Provider
	 * 
	 * @param notification
	 * @param event
	 */
	public void processQueryProvider(LiveNotification notification, NotificationEvent event){
		processDefault(notification, event);
	}

	/** Process Query Failure Event
	 * 
	 * @param notification
	 * @param event
	 */
	public void processQueryFailure(LiveNotification notification, NotificationEvent event){
		processDefault(notification, event);
	}

	/**Process Provider Timeout Event
	 * 
	 * @param notification
	 * @param event
	 */
	public void processProviderTimeout(LiveNotification notification, NotificationEvent event){
		processDefault(notification, event);
	}

	
	/**Process received device read
	 * 
	 * @param notification
	 * @param event
	 */
	public void processDeviceRead(LiveNotification notification, NotificationEvent event){
		processDefault(notification, event);
	}

	/**Process Default
	 * 
	 * @param notification
	 * @param event
	 */
	public void processDefault(LiveNotification notification, NotificationEvent event){
		logWarn(LogMessages.UNABLE_TO_PROCESS, this, event.getStatus());
	}
	
	/**Process Delinked
	 * 
	 * @param notification
	 * @param event
	 */
	public void processDelinked(LiveNotification notification, NotificationEvent event){
		// Not overridden by any state, so delinking works from anywhere: the notification is
		// cancelled and every stored event for its id is deleted through the notification service.
		notification.setState(DELINKED);
		notification.setDeliveryStatus(DeliveryStatus.CANCELLED);
		event.getContext().getNotificationService().deleteAllNotificationEvents(notification.getId());
	}

	/**Process Delivered
	 * 
	 * @param notification
	 * @param event
	 */
	public void processDelivered(LiveNotification notification, NotificationEvent event){
		// Not overridden by any state, so any state can be moved straight to DELIVERED; the
		// delivery status is left unchanged.
		notification.setState(DELIVERED);
	}

	
	//Helper Methods

	protected void addClaimCheck(LiveNotification notification, NotificationEvent event){
		// Copies the script variable named by strings[4] into the commodity under that variable's
		// own name. setNextQueryEvent later reads the same name from the commodity, so this copy
		// must happen first.
		NotificationCommodity commodity = notification.getNotificationCommodity();
		if(event.getScriptObject().variableExists(strings[4])){
			Variable var = event.getScriptObject().getVariable(strings[4]);
			commodity.addData(var.getName(), var);
		}

	}
	
	/**
	 * Schedules the next self-addressed QUERY_PROVIDER event, but only when the commodity holds a
	 * non-empty first entry under strings[4] and the polling window has not expired. Otherwise no
	 * further query is scheduled, so polling stops.
	 */
	protected void setNextQueryEvent(LiveNotification notification, NotificationEvent event, QueryableProvider provider){
		NotificationCommodity data = notification.getNotificationCommodity();
		if(data.fieldExists(strings[4])){
			List claimChecks = data.getStringListValue(strings[4]);
			// Checks the list in order, so a null list, an empty list and an empty first string
			// each skip the query without throwing.
			if(claimChecks != null && claimChecks.size() > 0 && !StringUtility.isEmptyString((String) claimChecks.get(0))){
				if(!isPollExpired(notification, provider)){
					//Send the event to self to query Provider
					sendEvent(notification, event, notification, NotificationEventStatus.QUERY_PROVIDER, getPollInterval(notification, provider));
				}
			} 
		}
	}


	/**
	 * Always moves the notification to DELIVERED_DEVICE. The status check makes the parent event
	 * and the audit record happen only once, so a repeated device-delivered event only refreshes
	 * the state and the polling.
	 */
	protected void internalProcessDeviceDelivered(LiveNotification notification, NotificationEvent event){
		notification.setState(DELIVERED_DEVICE);

		if(notification.getDeliveryStatus() != DeliveryStatus.DEVICE_DELIVERED){
			notification.setDeliveryStatus(DeliveryStatus.DEVICE_DELIVERED);
			// The audit event is created before the parent is told, but it is saved only after its
			// timestamp may have been replaced by the event's value.
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification.getEventId(), notification.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_DEVICE_DELIVERED);
			//send event that the device delivered
			sendEvent(notification, event, notification.getParent(), NotificationEventStatus.DEVICE_DELIVERED, 0);
			if(event.variableExists(strings[0])){
				String timestampStr = event.getStringValue(strings[0]);
				if(timestampStr != null){
					// The variable is parsed as a long and passed to new Date, so it is read as
					// epoch milliseconds; text that is not a number throws NumberFormatException
					// before the audit is saved.
					Date timestamp = new Date(Long.parseLong(timestampStr));
					auditEvent.setTimestamp(timestamp);
				}
			}

			getAuditService().saveOrUpdateAuditEvent(auditEvent);
		}

		// Polling continues after device delivery only for providers that can be queried.
		ProtocolServiceProvider delivery = notification.getDeliveryProvider();
		if(delivery instanceof QueryableProvider){
			setNextQueryEvent(notification, event, (QueryableProvider) delivery);
		}

	}
	/**
	 * Mirrors internalProcessDeviceDelivered for the read stage: the state always becomes
	 * VIEWED_DEVICE, the parent event and audit happen only on the first read, and polling
	 * continues for queryable providers.
	 */
	protected void internalProcessDeviceRead(LiveNotification notification, NotificationEvent event){
		notification.setState(VIEWED_DEVICE);

		if(notification.getDeliveryStatus() != DeliveryStatus.DEVICE_READ){
			notification.setDeliveryStatus(DeliveryStatus.DEVICE_READ);
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification.getEventId(), notification.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_DEVICE_READ);
			//send event that the device read
			sendEvent(notification, event, notification.getParent(), NotificationEventStatus.DEVICE_READ, 0);
			if(event.variableExists(strings[0])){
				String timestampStr = event.getStringValue(strings[0]);
				if(timestampStr != null){
					Date timestamp = new Date(Long.parseLong(timestampStr));
					auditEvent.setTimestamp(timestamp);
				}
			}

			getAuditService().saveOrUpdateAuditEvent(auditEvent);
		}
		ProtocolServiceProvider delivery = notification.getDeliveryProvider();
		if(delivery instanceof QueryableProvider){
			setNextQueryEvent(notification, event, (QueryableProvider) delivery);
		}

	}


	/**
	 * Records the reply text from the event's REPLY variable in the audit. The parent receives
	 * RECEIVED_RESPONSE synchronously, and only afterwards are the delivery status and reply flag
	 * updated, so parent handling runs while the old status is still set.
	 */
	protected void sendResponse(LiveNotification notification, NotificationEvent event){

		String reply = event.getStringValue(NotificationVariable.REPLY.toString());
		NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification.getEventId(), notification.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_REPLY_RECEIVED , reply);
		if(event.variableExists(strings[0])){
			String timestampStr = event.getStringValue(strings[0]);
			if(timestampStr != null){
				Date timestamp = new Date(Long.parseLong(timestampStr));
				auditEvent.setTimestamp(timestamp);
			}
		}

		getAuditService().saveOrUpdateAuditEvent(auditEvent);
		sendEvent(notification, event, notification.getParent(), NotificationEventStatus.RECEIVED_RESPONSE, 0);
		notification.setDeliveryStatus(DeliveryStatus.RESPONDED);
		notification.setReplyReceived(true);
	}
	/** Sends an internal notification event for the live notification
	 * @param notification
	 * 			the origin notification
	 * @param event
	 * 			the event being processed
	 * @param target
	 * 			the target notification for the event
	 * @param status
	 * 			the status of the event
	 * @param retrySendDelayMS
	 * 			the delay to send in MS.
	 */
	protected void sendEvent(LiveNotification notification, NotificationEvent event, Notification target, NotificationEventStatus status, long retrySendDelayMS){
		// Builds a new event rather than forwarding the incoming one. It carries the origin id,
		// target, context, company name and script object, and its target date is now plus the
		// delay.
		NotificationEvent liveEvent = new NotificationEventImpl();
		liveEvent.setOriginNotificationID(notification.getId());
		liveEvent.setTargetNotification(target);
		liveEvent.setContext(event.getContext());
		liveEvent.setStatus(status);
		liveEvent.setTargetDate(new Date(System.currentTimeMillis() + retrySendDelayMS));
		liveEvent.setCompanyName(event.getCompanyName());
		liveEvent.setScriptObject(event.getScriptObject());

		//add needed live notification fields if needed.
		if(notification.getNotificationCommodity() != null && !liveEvent.variableExists(NotificationVariable.MESSAGE.toString())){
			liveEvent.setStringValue(NotificationVariable.MESSAGE.toString(), notification.getNotificationCommodity().getBody());
		}
		if(!liveEvent.variableExists(NotificationVariable.LIVE_NOTIFICATION_ID.toString())){
			liveEvent.setStringValue(NotificationVariable.LIVE_NOTIFICATION_ID.toString(), String.valueOf(notification.getId()));
		}
		if(!liveEvent.variableExists(NotificationVariable.FAILURE_TYPE.toString())){
			liveEvent.setStringValue(NotificationVariable.FAILURE_TYPE.toString(), String.valueOf(notification.getFailureType()));
		}

		// A positive delay queues the event on the context to run later. Zero or a negative delay
		// calls target.process on this thread, so the target's handlers finish before sendEvent
		// returns.
		if(retrySendDelayMS > 0){
			event.getContext().offer(liveEvent);
		} else {
			target.process(liveEvent);
		}
		
	}

	/**
	 * Uses the provider's poll frequency unless the root notification sets a positive interval,
	 * then converts seconds to milliseconds. For example, a provider frequency of 30 and a root
	 * interval of 0 give 30000; a root interval of 10 gives 10000. A result of 0 makes sendEvent
	 * process the query at once instead of queueing it.
	 */
	protected long getPollInterval(LiveNotification notification, QueryableProvider provider){
		long pollFreq = provider.getPollFrequency();
		if(notification.getRoot().getPollInterval() > 0){
			pollFreq = notification.getRoot().getPollInterval();
		}
		return TimeUnit.MILLISECONDS.convert(pollFreq , TimeUnit.SECONDS);
	}

	/**
	 * Takes the poll period in seconds from the root when it is positive, otherwise from the
	 * provider, and compares it with the notification's age since creation. With a period of 3600
	 * and an age of 7200000 ms the limit is 3600000, so polling has expired. The comparison is
	 * strict, so an age exactly equal to the limit has not expired.
	 */
	protected boolean isPollExpired(LiveNotification notification, QueryableProvider provider){
		long pollPeriod = provider.getDefaultPollPeriod();
		if(notification.getRoot().getPollPeriod() > 0){
			pollPeriod = notification.getRoot().getPollPeriod();
		} 

		Date currentTime = new Date();
		if(currentTime.getTime() - notification.getCreationDate().getTime() > TimeUnit.MILLISECONDS.convert(pollPeriod , TimeUnit.SECONDS)){
			return true;
		} else {
			return false;
		}

	}

	/** Formats the name as replacing all _ with spaces, and the first letter of each word
	 * capitalized.
	 * @return the formatted name string
	 */
	public String getFormattedName() {
		// Starts at index 1, so the first character keeps its case. An input such as
		// "QUERY_PROVIDER" keeps Q, lowercases UERY, turns the underscore into a space, uppercases
		// P and lowercases the rest, giving "Query Provider".
		StringBuffer name = new StringBuffer(getName());
		boolean upper = false;
		for ( int i = 1; i < name.length(); i++ ) {
			char c = name.charAt( i );
			if ( c == '_' ) {
				name.setCharAt( i, ' ' );
				upper = true;
			}
			else if ( upper ) {
				name.setCharAt( i, Character.toUpperCase( c ) );
				upper = false;
			}
			else {
				name.setCharAt( i, Character.toLowerCase( c ) );
			}
		}
		return name.toString();

	}
	
	/**
	 * Shared by the PROCESSING and SERVICEABLE handlers after they switch to DELIVERED_PROVIDER.
	 * It writes the audit first, then stores the claim check and schedules polling for queryable
	 * providers, and it tells the parent only on the first delivery.
	 */
	protected void processProviderDeliveredEvent(LiveNotification notification, NotificationEvent event){
		logProviderDelivered2AuditEvent(notification, event);

		ProtocolServiceProvider delivery = notification.getDeliveryProvider();
		if(delivery instanceof QueryableProvider){
			addClaimCheck(notification, event);
			setNextQueryEvent(notification, event, (QueryableProvider) delivery);
		}

		// The delivered flag stops a repeated provider-delivered event from notifying the parent
		// twice.
		if(!notification.isDelivered()){
			notification.setDelivered(true);
			sendEvent(notification, event, notification.getParent(), NotificationEventStatus.PROVIDER_DELIVERED, 0);
		}
	}
	
	/**
	 * The custom field read from strings[3] decides the outcome. Null means a normal delivery; 0
	 * marks a duplicate; any other number writes no audit at all.
	 */
	protected void logProviderDelivered2AuditEvent(LiveNotification notification, NotificationEvent event){

		boolean logAuditEvent = false;
		boolean isDuplicated = false;
		Integer update = event.getCustomFieldAsInteger(strings[3]);
		if(update != null && update == 0){
			isDuplicated = true;
		}

		// Cases: update null with status QUEUED gives one delivered audit; update 0 with status
		// already DELIVERED gives only the duplicate warning and audit; update 5 gives nothing.
		if(update == null){
			logAuditEvent = true;
		}
		
		if(isDuplicated && notification.getDeliveryStatus() == DeliveryStatus.DELIVERED){
			logWarn(LogMessages.DUPLICATED_LIVE_NOTIFICAION, notification.getId());
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification.getEventId(), notification.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_DUPLICATED);
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
		}
		
		// A duplicate that arrives before the status is DELIVERED is treated as the first delivery
		// and recorded normally.
		if(logAuditEvent || isDuplicated){
			if(notification.getDeliveryStatus() != DeliveryStatus.DELIVERED){
				notification.setDeliveryStatus(DeliveryStatus.DELIVERED);
				// Falls back to the default name in strings[1] when the event does not name the
				// provider.
				String providerName = strings[1];
				if(event.variableExists(strings[2])){
					providerName = event.getStringValue(strings[2]);
				}				
				List<String> providerNames = new ArrayList<String>();
				providerNames.add(providerName);
				NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification.getEventId(), notification.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_PROVIDER_DELIVERED, providerNames);
				
				if(event.variableExists(strings[0])){
					String timestampStr = event.getStringValue(strings[0]);
					if(timestampStr != null){
						Date timestamp = new Date(Long.parseLong(timestampStr));
						auditEvent.setTimestamp(timestamp);
					}
				}
				getAuditService().saveOrUpdateAuditEvent(auditEvent);
			}
		}
	}
	

/**
 * Initial state; the only event it accepts is publish.
 */
static class CREATED extends LiveNotificationState {

		CREATED() {
			super();
		}

		@Override
		public void processPublish(LiveNotification notification, NotificationEvent event){
			// Flushes the notification service before the state changes to SERVICEABLE. The
			// creation audit then records the delivery provider's name, so a notification without
			// a provider throws here.
			event.getContext().getNotificationService().flush();
			notification.setState(SERVICEABLE);

			//audit live notification created
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification.getEventId(), notification.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_CREATED, notification.getDeliveryProvider().getName());
			getAuditService().saveOrUpdateAuditEvent(auditEvent);

		}
	}

static class DELINKED extends LiveNotificationState {

		DELINKED() {
			super();
		}

		/**
		 * In DELINKED the reply is still audited and sent to the parent, but the state stays
		 * DELINKED.
		 */
		@Override
		public void processRecievedResponse(LiveNotification notification, NotificationEvent event){
			sendResponse(notification, event);
		}

		/**
		 * Records the provider delivery and notifies the parent once, but does not change state or
		 * schedule polling.
		 */
		@Override
		public void processProviderDelivered(LiveNotification notification, NotificationEvent event){
			logProviderDelivered2AuditEvent(notification, event);
			if(!notification.isDelivered()){
				notification.setDelivered(true);
				sendEvent(notification, event, notification.getParent(), NotificationEventStatus.PROVIDER_DELIVERED, 0);
			}
		}
	}

/**
 * Terminal for events: none are overridden, so only the received-response, delink and delivered
 * handlers from the base change anything.
 */
static class DELIVERED extends LiveNotificationState {

		DELIVERED() {
			super();
		}

	}

/**
 * Reached after device delivery; it accepts query and read events.
 */
static class DELIVERED_DEVICE extends LiveNotificationState {

		DELIVERED_DEVICE() {
			super();
		}

		/**
		 * Only switches state and stamps the query time; the query itself is neither sent nor
		 * scheduled here.
		 */
		@Override
		public void processQueryProvider(LiveNotification notification, NotificationEvent event){
			notification.setState(QUERY_PROVIDER);
			notification.setLastQueryDate(new Date());

		}

		@Override
		public void processDeviceRead(LiveNotification notification, NotificationEvent event){
			internalProcessDeviceRead(notification, event);
		}
	}

/**
 * Reached after the provider confirmed delivery; it accepts queries, failures and device-level
 * events.
 */
static class DELIVERED_PROVIDER extends LiveNotificationState {
		private static final String variableName = "";
		DELIVERED_PROVIDER() {
			super();
		}


		/**
		 * A repeated provider delivery is still passed to the audit logic, which detects
		 * duplicates, and then logged as unprocessable; the state is unchanged.
		 */
		@Override
		public void processProviderDelivered(LiveNotification notification, NotificationEvent event){
			logProviderDelivered2AuditEvent(notification, event);
			logWarn(LogMessages.UNABLE_TO_PROCESS, this, event.getStatus());
		}
		
		@Override
		public void processQueryProvider(LiveNotification notification, NotificationEvent event){
			notification.setState(QUERY_PROVIDER);
			notification.setLastQueryDate(new Date());

		}

		@Override
		public void processDeliveryFailure(LiveNotification notification, NotificationEvent event){
			notification.setState(FAILURE);
			notification.setDeliveryStatus(DeliveryStatus.FAILED);
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification.getEventId(), notification.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_DELIVERY_FAILURE);
			// Reads the timestamp under this class's own variableName, not under strings[0].
			if(event.variableExists(variableName)){
				String timestampStr = event.getStringValue(variableName);
				if(timestampStr != null){
					Date timestamp = new Date(Long.parseLong(timestampStr));
					auditEvent.setTimestamp(timestamp);
				}
			}
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
			sendEvent(notification, event, notification.getParent(), NotificationEventStatus.DELIVERY_FAILURE, 0);
		}

		@Override
		public void processDeviceDelivered(LiveNotification notification, NotificationEvent event){
			internalProcessDeviceDelivered(notification, event);
		}
		
		@Override
		public void processDeviceRead(LiveNotification notification, NotificationEvent event){
			internalProcessDeviceRead(notification, event);
		}
	}

/**
 * Extends PROCESSING, so it inherits all the PROCESSING handlers and adds a dispatch-complete
 * transition and its own suspend handling.
 */
static class DISPATCHING extends PROCESSING{
	private static final String variableName = "";
		DISPATCHING() {
			super();
		}
		
		@Override
		public void processDispatched(LiveNotification notification, NotificationEvent event){
			notification.setState(PROCESSING);
		}
		
		/**
		 * Matches the PROCESSING suspend handler except that the timestamp is read under
		 * variableName; the in-coverage date is audited as epoch milliseconds.
		 */
		@Override
		public void processSuspend(LiveNotification notification, NotificationEvent event){
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification.getEventId(), notification.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_SUSPENDED, String.valueOf(event.getInCoverageDate().getTime()));
			if(event.variableExists(variableName)){
				String timestampStr = event.getStringValue(variableName);
				if(timestampStr != null){
					Date timestamp = new Date(Long.parseLong(timestampStr));
					auditEvent.setTimestamp(timestamp);
				}
			}
			getAuditService().saveOrUpdateAuditEvent(auditEvent);	
			notification.setState(SUSPENDED);
		}
	}

/**
 * Has no overrides, so nearly every event only logs a warning.
 */
static class DUPLICATE extends LiveNotificationState {

		DUPLICATE() {
			super();
		}
	
	}

/**
 * Has no overrides; after a failure only the received-response, delink and delivered base handlers
 * change anything.
 */
static class FAILURE extends LiveNotificationState {

		FAILURE() {
			super();
		}

	}

/**
 * Main working state. It handles provider, device and failure events, and because DISPATCHING
 * subclasses it, these handlers also run while dispatching.
 */
static class PROCESSING extends LiveNotificationState{
		/**
		 * Hides the outer strings array, so every strings[i] inside this class and inside
		 * DISPATCHING reads this array.
		 */
		private static final String[] strings = {"", "", "", "", ""};
		PROCESSING() {
			super();
		}

		@Override
		public void processProviderDelivered(LiveNotification notification, NotificationEvent event){
			// True only when the current instance is DISPATCHING, so the debug line marks a
			// provider delivery that arrived before dispatch completed.
			if(this != PROCESSING){
				logDebug(LogMessages.SKIPPING_PROCESSING, notification.getId());
			}
			notification.setState(DELIVERED_PROVIDER);
			processProviderDeliveredEvent(notification, event);
		}

		@Override
		public void processConnectionFailure(LiveNotification notification, NotificationEvent event){

			// Retries while attempts are below the provider's retry limit. With a limit of 3,
			// failures at attempts 0, 1 and 2 each schedule a retry, and the failure at attempt 3
			// ends the notification.
			ProtocolServiceProvider service = notification.getDeliveryProvider();
			//retry if max retry times is not reached yet.
			if(notification.getRetryAttempts() < service.getRetryTimes()){
				notification.setRetryAttempts(notification.getRetryAttempts() + 1);
				notification.setState(RETRY);

				// The retry interval is in seconds; an interval of 60 queues RESUME 60000 ms
				// later. An interval of 0 processes RESUME on this thread at once, which RETRY
				// turns into SERVICEABLE.
				long retrySendDelayMS = TimeUnit.MILLISECONDS.convert(service.getRetryInterval(), TimeUnit.SECONDS);
				String message = strings[1];
				if(event.variableExists(strings[2])){
					message = event.getStringValue(strings[2]);
				}
				List<String> messageList = new ArrayList<String>();
				messageList.add(message);
				NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification.getEventId(), notification.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_RETRY, messageList);					
				if(event.variableExists(strings[0])){
					String timestampStr = event.getStringValue(strings[0]);
					if(timestampStr != null){
						Date timestamp = new Date(Long.parseLong(timestampStr));
						auditEvent.setTimestamp(timestamp);
					}
				}
				getAuditService().saveOrUpdateAuditEvent(auditEvent);	
				sendEvent(notification, event, notification, NotificationEventStatus.RESUME, retrySendDelayMS);	
				return;
			} 

			// Retries are exhausted, so the notification fails permanently and the parent is told.
			logWarn(LogMessages.EXCEED_MAX_RETRIES);
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification.getEventId(), notification.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_EXCEEDED_MAX_RETRIES);
			if(event.variableExists(strings[0])){
				String timestampStr = event.getStringValue(strings[0]);
				if(timestampStr != null){
					Date timestamp = new Date(Long.parseLong(timestampStr));
					auditEvent.setTimestamp(timestamp);
				}
			}
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
			//set live notification state to FAILURE
			notification.setState(FAILURE);
			notification.setDeliveryStatus(DeliveryStatus.FAILED);
			// Checks the script object but reads the message through the event; when the variable
			// is absent, the fixed text in strings[3] is used.
			if (event.getScriptObject().variableExists(strings[4])) {
				notification.setErrorMessage(event.getStringValue(strings[4]));

			} else {
				//getting here means retry attempts exhausted
				notification.setErrorMessage(strings[3]);
			}

			sendEvent(notification, event, notification.getParent(), NotificationEventStatus.DELIVERY_FAILURE, 0);
		} 

		/**
		 * Any delivery failure in this state is final: there is no retry, and the parent receives
		 * DELIVERY_FAILURE.
		 */
		@Override
		public void processDeliveryFailure(LiveNotification notification, NotificationEvent event){
			notification.setState(FAILURE);
			notification.setDeliveryStatus(DeliveryStatus.FAILED);
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification.getEventId(), notification.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_DELIVERY_FAILURE);
			if(event.variableExists(strings[0])){
				String timestampStr = event.getStringValue(strings[0]);
				if(timestampStr != null){
					Date timestamp = new Date(Long.parseLong(timestampStr));
					auditEvent.setTimestamp(timestamp);
				}
			}
			getAuditService().saveOrUpdateAuditEvent(auditEvent);

			sendEvent(notification, event, notification.getParent(), NotificationEventStatus.DELIVERY_FAILURE, 0);

		}

		/**
		 * The provider only queued the message, so for queryable providers polling starts to learn
		 * the outcome.
		 */
		@Override
		public void processProviderQueued(LiveNotification notification, NotificationEvent event){
			notification.setState(QUEUED_PROVIDER);
			ProtocolServiceProvider delivery = notification.getDeliveryProvider();
			if(delivery instanceof QueryableProvider){
				setNextQueryEvent(notification, event, (QueryableProvider) delivery);
			}
		}

		@Override
		public void processDeviceDelivered(LiveNotification notification, NotificationEvent event){
			internalProcessDeviceDelivered(notification, event);
		}

		@Override
		public void processDeviceRead(LiveNotification notification, NotificationEvent event){
			internalProcessDeviceRead(notification, event);
		}
		
		/**
		 * Forwards the device attempt failure to the parent without changing state or status.
		 */
		@Override
		public void processDeviceAttemptFailure(LiveNotification notification, NotificationEvent event){
			sendEvent(notification, event, notification.getParent(), NotificationEventStatus.DEVICE_ATTEMPT_FAILURE, 0);
		}

		/**
		 * Marks the notification failed with FailureType.TIMED_OUT. The parent is told before the
		 * audit timestamp is set and the audit is saved.
		 */
		@Override
		public void processProviderTimeout(LiveNotification notification, NotificationEvent event){
			notification.setState(FAILURE);
			notification.setDeliveryStatus(DeliveryStatus.FAILED);
			notification.setFailureType(FailureType.TIMED_OUT);
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification.getEventId(), notification.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_PROVIDER_TIMEOUT);	
			auditEvent.setAuditMessage(notification.getDeliveryProvider().getName());
			sendEvent(notification, event, notification.getParent(), NotificationEventStatus.DELIVERY_FAILURE, 0);
			if(event.variableExists(strings[0])){
				String timestampStr = event.getStringValue(strings[0]);
				if(timestampStr != null){
					Date timestamp = new Date(Long.parseLong(timestampStr));
					auditEvent.setTimestamp(timestamp);
				}
			}
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
		}


		/**
		 * A failed query returns the notification to DELIVERED_PROVIDER and schedules the next
		 * poll, as long as polling has not expired.
		 */
		@Override
		public void processQueryFailure(LiveNotification notification, NotificationEvent event){
			notification.setState(DELIVERED_PROVIDER);

			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification.getEventId(), notification.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_QUERY_FAILURE);
			if(event.variableExists(strings[0])){
				String timestampStr = event.getStringValue(strings[0]);
				if(timestampStr != null){
					Date timestamp = new Date(Long.parseLong(timestampStr));
					auditEvent.setTimestamp(timestamp);
				}
			}
			getAuditService().saveOrUpdateAuditEvent(auditEvent);	

			ProtocolServiceProvider delivery = notification.getDeliveryProvider();
			if(delivery instanceof QueryableProvider){
				setNextQueryEvent(notification, event, (QueryableProvider) delivery);
			}

		}

		/**
		 * Counts the resume as another attempt and switches to RETRY, then hands the same event
		 * back to notification.process; RETRY's own processResume moves the notification to
		 * SERVICEABLE.
		 */
		@Override
		public void processResume(LiveNotification notification, NotificationEvent event){
			notification.setRetryAttempts(notification.getRetryAttempts() + 1);
			notification.setState(RETRY);
			notification.process(event);
		}

		/**
		 * Audits the suspension with the event's in-coverage date as epoch milliseconds, then
		 * parks the notification in SUSPENDED until a resume.
		 */
		@Override
		public void processSuspend(LiveNotification notification, NotificationEvent event){
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification.getEventId(), notification.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_SUSPENDED, String.valueOf(event.getInCoverageDate().getTime()));
			if(event.variableExists(strings[0])){
				String timestampStr = event.getStringValue(strings[0]);
				if(timestampStr != null){
					Date timestamp = new Date(Long.parseLong(timestampStr));
					auditEvent.setTimestamp(timestamp);
				}
			}
			getAuditService().saveOrUpdateAuditEvent(auditEvent);	
			notification.setState(SUSPENDED);
		}
		
		
	}

/**
 * Has no overrides: while a query is outstanding, every event except received response, delink and
 * delivered only logs a warning.
 */
static class QUERY_PROVIDER extends LiveNotificationState {

		QUERY_PROVIDER() {
			super();
		}
	}

/**
 * Reached when the provider queued the message; it accepts only the query event.
 */
static class QUEUED_PROVIDER extends LiveNotificationState {

		QUEUED_PROVIDER() {
			super();
		}

		@Override
		public void processQueryProvider(LiveNotification notification, NotificationEvent event){
			notification.setState(QUERY_PROVIDER);
			notification.setLastQueryDate(new Date());

		}
	}

/**
 * Has no overrides, so any later reply goes through the base handler again and is recorded again.
 */
static class RECEIVED_RESPONSE extends LiveNotificationState {

		RECEIVED_RESPONSE() {
			super();
		}

	
	}

/**
 * Waits for the delayed RESUME that the connection-failure handler scheduled.
 */
static class RETRY extends LiveNotificationState {

		RETRY() {
			super();
		}

		/**
		 * Returns the notification to SERVICEABLE so it can be processed again; the retry count
		 * was already increased by the sender.
		 */
		@Override
		public void processResume(LiveNotification notification, NotificationEvent event){
			notification.setState(SERVICEABLE);
		}

	
	}

/**
 * Published and waiting to be processed; it accepts delivery failure, suspension and provider
 * delivery.
 */
static class SERVICEABLE extends LiveNotificationState {

		/**
		 * This class reads the timestamp under its own name, so it does not use strings[0].
		 */
		private static final String variableName = "";
		SERVICEABLE() {
			super();
		}

		@Override
		public void processDeliveryFailure(LiveNotification notification, NotificationEvent event){
			notification.setState(FAILURE);
			notification.setDeliveryStatus(DeliveryStatus.FAILED);
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification.getEventId(), notification.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_DELIVERY_FAILURE);
			if(event.variableExists(variableName)){
				String timestampStr = event.getStringValue(variableName);
				if(timestampStr != null){
					Date timestamp = new Date(Long.parseLong(timestampStr));
					auditEvent.setTimestamp(timestamp);
				}
			}
			getAuditService().saveOrUpdateAuditEvent(auditEvent);
			sendEvent(notification, event, notification.getParent(), NotificationEventStatus.DELIVERY_FAILURE, 0);

		}

		@Override
		public void processSuspend(LiveNotification notification, NotificationEvent event){
			NotificationAuditEvent auditEvent = NotificationAuditEvent.createEvent(notification.getEventId(), notification.getId(), TelviRoAuditEventType.LIVE_NOTIFICATION_SUSPENDED, String.valueOf(event.getInCoverageDate().getTime()));
			if(event.variableExists(variableName)){
				String timestampStr = event.getStringValue(variableName);
				if(timestampStr != null){
					Date timestamp = new Date(Long.parseLong(timestampStr));
					auditEvent.setTimestamp(timestamp);
				}
			}
			getAuditService().saveOrUpdateAuditEvent(auditEvent);	
			notification.setState(SUSPENDED);
		}
		
		@Override
		public void processProviderDelivered(LiveNotification notification, NotificationEvent event){
			// This instance is SERVICEABLE, never PROCESSING, so the debug line is written on
			// every provider delivery received here.
			if(this != PROCESSING){
				logDebug(LogMessages.SKIPPING_PROCESSING, notification.getId());
			}
			notification.setState(DELIVERED_PROVIDER);
			processProviderDeliveredEvent(notification, event);
		}
	}

/**
 * Entered on suspension; only a resume moves it on.
 */
static class SUSPENDED extends LiveNotificationState {

		SUSPENDED() {
			super();
		}
		@Override
		public void processResume(LiveNotification notification, NotificationEvent event){
			notification.setState(SERVICEABLE);
		}

	
	}

/**
 * Reached after the device reported a read; it accepts only the query event.
 */
static class VIEWED_DEVICE extends LiveNotificationState {

		VIEWED_DEVICE() {
			super();
		}


		@Override
		public void processQueryProvider(LiveNotification notification, NotificationEvent event){
			notification.setState(QUERY_PROVIDER);
			notification.setLastQueryDate(new Date());

		}
	}
}

/*
 * Exposes one stored event to process scripts: each method marked for interpreter access lets a
 * script create notifications, check whether recipients are reachable, delink or deliver
 * recipients, terminate the event or delete its incident, write audit reports, read domain
 * constants and build helper objects. Most actions call ensureValid, write audit records through
 * the audit service, and then hand the real work to the event service. Delink and deliver audits
 * go against the notification named in a response object stored by setResponseObject when it
 * carries one, and otherwise against the event, using the responder or a fixed cause name. Only
 * the event id, owning process id and creation time survive save and load; hydrate must run next
 * to set the node context and reload the Event, which most methods read through getEvent.
 * populateVariables fills the variable container once from the event and then adds reserved
 * read-only variables the event did not supply.
 */
package com.mitebex.apex.component.broker.process.scriptObjects.impl;

import com.mitebex.apex.audit.TelviRoAuditEvent;
import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.audit.ProcessAuditEvent;
import com.mitebex.apex.component.broker.process.TelviRoHydrationController;
import com.mitebex.apex.component.broker.process.scriptObjects.AdvancedMessageScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.CompanyScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.ContentScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.EventScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.ExternalServiceMessageScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.ExternalServiceRequest2ScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.ExternalServiceRequestScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.LogMessages;
import com.mitebex.apex.component.broker.process.scriptObjects.NotificationScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.RecipientScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.ScriptObjectContainer;
import com.mitebex.apex.component.broker.process.scriptObjects.SubscriptionScriptObject;
import com.mitebex.apex.component.broker.process.scriptObjects.URLAliasScriptObject;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.component.communication.messages.EventDeleteMessage;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.EventDomainConstant;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.services.alias.URLAliasService;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.apex.services.view.EventDomainConstantService;
import com.mitebex.apex.services.view.ProcessService;
import com.mitebex.foundation.interpreter.invoqscript.InterpreterAccessable;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObject;
import com.mitebex.foundation.interpreter.invoqscript.ScriptObjectImpl;
import com.mitebex.foundation.interpreter.invoqscript.processor.ScriptVariable;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Configurable;

/**
 * Script object exposing an event to process scripts.
 */
@Configurable("eventScriptObject")
public class EventScriptObjectImpl extends TelviRoScriptObjectImpl implements
		EventScriptObject
{
	/**
	 * Reserved variable names that populateVariables adds only when the event's own extracted
	 * variables do not already define them; OBJECT_NAME becomes this script object's name in the
	 * constructor.
	 */
	public static final transient String OBJECT_NAME = "";
	public static final transient String RESERVED_VARIABLE_ID = "";
	public static final transient String RESERVED_VARIABLE_DOMAIN = "";
	public static final transient String RESERVED_VARIABLE_CREATION_TIME = "";
	public static final transient String RESERVED_VARIABLE_CREATION_TIME_VALUE = "";
	public static final transient String RESERVED_VARIABLE_INCIDENT_ID = "";
	public static final transient String RESERVED_VARIABLE_TERMINATED = "";
	/**
	 * Sentinel returned by getDeepestNotificationIdForReponse when the response object holds none
	 * of the notification id variables; callers then audit against the event instead of a
	 * notification.
	 */
	private static final transient long INVALID_NOTIFICATION_ID = -1L;

	/**
	 * Fallback responder written into delink and deliver audits when no response object is set, or
	 * when the response carries no responder value.
	 */
	private static final transient String CAUSE_NAME = decode("");
	/** Default timeout for new URL aliases */
	private static final transient int ALIAS_DEFAULT_TIMEOUT = 14400;

	// encoded strings, decoded once at class load by decode(String)
	private static final String[] STRINGS = {
		decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode("")
	};

	/**
	 * Persisted identity of the event: save and load carry it, hydrate uses it to reload the
	 * Event, and populateVariables writes it into the reserved id variable.
	 */
	private long eventId;
	/**
	 * Process id passed to the factory whenever this object creates notification or subscription
	 * script objects.
	 */
	private long owningProcessId;
	/**
	 * Creation time in milliseconds since the epoch; set by populateVariables and restored by
	 * load.
	 */
	private long eventCreationTime;
	/**
	 * Transient service references are skipped by XStream serialization in save, so after load
	 * they hold whatever was injected or set on this instance, not values from the saved data.
	 */
	private transient EventService eventService;
	private transient ProcessService processService;
	private transient AuditService auditService;
	private transient URLAliasService urlAliasService;
	private transient NotificationService notificationService;
	/**
	 * Cached Event, stays null until hydrate or setEvent runs; every method that calls getEvent or
	 * reads this field depends on it being set.
	 */
	private transient Event event;
	private transient EventDomainConstantService eventDomainConstantService;
	
	/**
	 * Response that triggered the current script run, set by setResponseObject; when non-null,
	 * delink and deliver methods take the notification id and responder for their audits from it.
	 */
	private transient ScriptObject responseObject = null;

	public EventScriptObjectImpl()
	{
		setName(OBJECT_NAME);
	}

	/**
	 * Asks the event service to create a new source notification for this event id and wraps it in
	 * a notification script object tied to the owning process and the current node context.
	 */
	@InterpreterAccessable
	public NotificationScriptObject notification()
	{
		ensureValid();
		SourceNotification notification = null;

		notification = getEventService().createNotificationForEvent(getEventId());

		return getTelviRoScriptObjectFactory().createNotificationScriptObject(getOwningProcessId(), getNodeComponentContext(), notification);
	}

	/**
	 * @param recipients is a list of names representing recipients.
	 * 		
	 * @return
	 * 		returns a ScriptObject containing two variables: a Boolean result
	 * 		and a String output with a message, which might be
	 * 		an error message or a pass along message from an underlying service.
	 * 		If the result is true, then at least one
	 * 		recipient on the list is reachable via the notification service.
	 */
	@InterpreterAccessable
	public ScriptObject isAnyRecipientNotifiable(List<String> recipients)
	{
		ScriptObject out = new ScriptObjectImpl();
		String tmpOutput = null;
		// The result starts false and turns true only when a recipient passes the reachability
		// check, so an empty or unresolvable list reports false.
		ScriptVariable resultVar = new ScriptVariable(STRINGS[6]);
		ScriptVariable outputVar = new ScriptVariable(STRINGS[5]);
		resultVar.setValue(false);
		// Joins the requested names with STRINGS[0] between entries but not after the last one;
		// for a, b, c this yields a, separator, b, separator, c. The joined text is used only in
		// the no-recipient message.
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < recipients.size(); ++i){
			sb.append(recipients.get(i));
			if (i < recipients.size()-1){
				sb.append(STRINGS[0]);
			}
		}
		List<Recipient> notificationRecipients = null;
		// Resolves the names inside the event's organization; names that match nothing simply do
		// not appear in the returned list.
		notificationRecipients = getEventService().getRealRecipients(
				getEvent().getDomain().getOrganization(), recipients);
		
		StringBuffer sbValidation = new StringBuffer();
		// The map and the single timestamp are passed to every reachability check in the loop
		// below, so all recipients are judged against the same moment and share one map.
		Map<Recipient, ScriptObject> savedRecipientReference = new HashMap<Recipient, ScriptObject>();
		Date now = new Date();
		
		// Nothing resolved: the output carries the no-recipient message listing the requested
		// names, and the result stays false.
		if (notificationRecipients.size() <= 0){
			tmpOutput = logString(LogMessages.NO_RECIPIENT, new Object[] { sb.toString() });
			sbValidation.append(tmpOutput);
		} else{
			// Stops at the first reachable recipient, so the validation text holds only messages
			// written by the recipients checked up to that point.
			for (Recipient recip : notificationRecipients){
				
				if (recip.isNotificationReachable(sbValidation
						, savedRecipientReference, now)){
					resultVar.setValue(true);
					break;
				}
			}
		} 
		outputVar.setValue(sbValidation.toString(), true);
		out.saveVariable(resultVar);
		out.saveVariable(outputVar);
		return out;
	}

	@InterpreterAccessable
	public AdvancedMessageScriptObject advancedMessage()
	{
		ensureValid();
		Long advancedMessageId = event.getEnhancedMessageId();

		// An event without an enhanced message id gives the script null rather than an error.
		if (advancedMessageId == null)
		{
			return null;
		}

		return getTelviRoScriptObjectFactory().createEnhancedMessageScriptObject(	advancedMessageId, getEvent(), getNodeComponentContext());
	}

	@InterpreterAccessable
	public boolean delink(List<String> recipients)
	{
		ensureValid();
		// Three audit paths: a response with a notification id gives two notification audits
		// (responder, then the recipient list); a response without one gives two event audits
		// using the responder or CAUSE_NAME when the responder is empty; no response gives two
		// event audits with CAUSE_NAME.
		if (responseObject != null){
			long responseNotificationId = getDeepestNotificationIdForReponse(responseObject);
			String responder = getResponder();
			if (responseNotificationId != INVALID_NOTIFICATION_ID){
				// audit against the notification the response came from
				NotificationAuditEvent audit 
					= NotificationAuditEvent.createEvent(eventId, 
							responseNotificationId
							, TelviRoAuditEventType.DELINK_EVENT_FROM_NOTIF, responder );
				auditService.saveOrUpdateAuditEvent(audit);
				audit  = NotificationAuditEvent.createEvent(eventId, 
						responseNotificationId
						, TelviRoAuditEventType.DELINK_EVENT_LIST, recipients);
				auditService.saveOrUpdateAuditEvent( audit);
			} else{
				// getResponder returns an empty string when the response has no responder
				// variable, which is what this length check detects.
				String l_responder = responder.length() > 0 ? responder : CAUSE_NAME;
				// no notification known, audit against the event
				ProcessAuditEvent auditEvent = ProcessAuditEvent.createEvent(eventId, TelviRoAuditEventType.DELINK_EVENT, l_responder);
				auditService.saveOrUpdateAuditEvent( auditEvent );
				auditEvent = ProcessAuditEvent.createEvent(eventId, TelviRoAuditEventType.DELINK_EVENT_LIST, recipients);
				auditService.saveOrUpdateAuditEvent( auditEvent );
				
			}
		} else { // no response object captured
			ProcessAuditEvent auditEvent = ProcessAuditEvent.createEvent(eventId, 
					TelviRoAuditEventType.DELINK_EVENT, CAUSE_NAME);
			auditService.saveOrUpdateAuditEvent( auditEvent );
			auditEvent =  ProcessAuditEvent.createEvent(eventId, 
					TelviRoAuditEventType.DELINK_EVENT_LIST, recipients);
			auditService.saveOrUpdateAuditEvent( auditEvent );
		}
		// Recipients are delinked after auditing on every path; the method always returns true, so
		// failures reach the script only as exceptions.
		getEventService().delinkRecipients(eventId, recipients,
				getNodeComponentContext());
		return true;
	}

	@InterpreterAccessable
	public boolean delink(String recipient)
	{
		// Wraps the single name in a one-element list so the auditing and delinking are exactly
		// those of the list version.
		List<String> recipients = new ArrayList<String>();

		recipients.add(recipient);
		return delink(recipients);
	}

	
	/**
	 * Ignores the key and delinks all recipients.
	 */
	@InterpreterAccessable
	public boolean delinkAll(
			String subscriptionOrIncidentKey)
	{
		return this.delinkAll();
	}
	
	@InterpreterAccessable
	public boolean delinkAll()
	{
		ensureValid();
		// Uses the same three-way choice of audit target as delink, but writes a single record per
		// path and no recipient list before delinking every recipient of the cached event.
		if (responseObject != null){
			long responseNotificationId = getDeepestNotificationIdForReponse(responseObject);
			String responder = getResponder();
			if (responseNotificationId != INVALID_NOTIFICATION_ID){
				// audit against the notification the response came from
				NotificationAuditEvent audit 
					= NotificationAuditEvent.createEvent(eventId, 
							responseNotificationId
							, TelviRoAuditEventType.DELINK_EVENT_ALL_FROM_NOTIF, responder );
				auditService.saveOrUpdateAuditEvent(audit);
			} else{
				String l_responder = responder.length() > 0 ? responder : CAUSE_NAME;
				// no notification known, audit against the event
				ProcessAuditEvent processAudit = ProcessAuditEvent.createEvent(eventId,
						TelviRoAuditEventType.DELINK_EVENT_ALL,
						 l_responder);
				auditService.saveOrUpdateAuditEvent(processAudit);
			}
		} else { // no response object captured
			ProcessAuditEvent processAudit = ProcessAuditEvent.createEvent(eventId,
					TelviRoAuditEventType.DELINK_EVENT_ALL,
					CAUSE_NAME);
			auditService.saveOrUpdateAuditEvent(processAudit);
		}
		getEvent().delinkAll(getNodeComponentContext());
		return true;
	}

	@InterpreterAccessable
	public void delinkAllExcept(List<String> recipients)
	{
		// collect the notifications of the given recipients, with their
		// parents and children, and delink everything else
		List<SourceNotification> notifications = null;
		// A set, because the parent and child chains of different recipients' notifications can
		// overlap and each id must be kept only once.
		Set<Long> notificationIds = new HashSet<Long>();
		
		Event event  = getEvent();
		notifications = event.getSourceNotifications();
		for (SourceNotification notification : notifications){
			for (String targetName : recipients){
				// Names that cannot be found as a recipient of this notification are skipped for
				// it, but are still tried against the other notifications.
				if (!this.isValidTargetName(notification, targetName)){
					continue;
				}
			    List<Long> notificationIdList = new ArrayList<Long>();
			   
				Notification notif = null;
				// Only when the service reports the recipient as related to this notification are
				// its notification ids fetched.
				if (getNotificationService().isRecipientRelated(
						notification.getId(), targetName)){
					
					notificationIdList = getNotificationService().
									getRecipientNotificationIds(notification.getId(), targetName);
					// For each of the recipient's notification ids, keeps the notification itself
					// plus its children and parents, so the whole chain linked to a named
					// recipient stays linked.
					for (Long id : notificationIdList){
						notif = getNotificationService().getNotification(id);
						notificationIds.add(id);
						notificationIds.addAll(getNotificationService().getChildrenNotificationList(notif));
						notificationIds.addAll(getNotificationService().getParentNotificationList(notif));
					}
				}
			}
		}
		// When no name matched any notification there is nothing to keep, so every recipient is
		// delinked instead of calling delinkAllExcept with an empty list.
		if (notificationIds.size() == 0){
			event.delinkAll(getNodeComponentContext());
		} else{
			event.delinkAllExcept(getNodeComponentContext(), new ArrayList<Long>(notificationIds));
		}
		// when called from a response, audit against the notification it came from
		if (responseObject != null){		
			long responseNotificationId = getDeepestNotificationIdForReponse(responseObject);
			NotificationAuditEvent audit 
				= NotificationAuditEvent.createEvent(eventId, 
						responseNotificationId
						, TelviRoAuditEventType.DELINK_EXCEPT, recipients );
			getAuditService().saveOrUpdateAuditEvent(audit);
		}
	}

	@InterpreterAccessable
	public boolean deleteIncident() {
		// Fetches every event that shares this event's incident id; these are then filtered and
		// grouped per node.
		String incidentId = getEvent().getIncidentId();
		List<Event> incidents = getEventService().getEventsByIncident(incidentId);
		//events of this company grouped by node id
		Map<Long, List<Event>> nodes = new HashMap<Long, List<Event>>();
		//Audit the delete incident request
		TelviRoAuditEvent pa = ProcessAuditEvent.createEvent(TelviRoAuditEventType.DELETE_INCIDENT, incidentId) ;
		getAuditService().saveOrUpdateAuditEvent(pa);
		for (Event event : incidents) {
			// Null entries and events of other companies are skipped; the rest are grouped by the
			// id of the node that holds them.
			if(event != null && event.getCompanyId() == getEvent().getCompanyId()) {
				long node = event.getNode().getId();
				// Creates the node's list on first use; putting it back on every pass leaves the
				// same list in the map.
				List<Event> incidentIds = nodes.get(node);
				if(incidentIds == null) {
					incidentIds = new ArrayList<Event>();
				}
				incidentIds.add(event);
				nodes.put(node, incidentIds);
			}
		}
		// Posts one delete message per node, listing all that node's events of the incident, and
		// writes an EVENT_COMPLETED audit per event; three events on nodes 1, 1 and 2 give two
		// messages and three audits.
		for(Long node : nodes.keySet()) {
			//send a delete event message to each node
			EventDeleteMessage deleteMessage = new EventDeleteMessage(incidentId);
			List<Event> incidentIds = nodes.get(node) ;
			for(Event eventId : incidentIds) {
				deleteMessage.addEventId(eventId.getId());
				//Audit - delete incident events.
				ProcessAuditEvent paEvent = ProcessAuditEvent.createEvent(eventId.getId(), TelviRoAuditEventType.EVENT_COMPLETED) ;
				getAuditService().saveOrUpdateAuditEvent(paEvent);
			}
			getNodeComponentContext().post(deleteMessage);
		}
		return true;
	}
	
	/**
	 * Checks with the notification service whether a person is delinked.
	 * 
	 * @param personId
	 * @return
	 */
	@InterpreterAccessable
	public boolean isDelinked(long personId){
			// Only the person id is passed to the service; this event's id is not part of the
			// check.
			return getNotificationService().
				isPersonDelinked(personId);
	}

	@InterpreterAccessable
	public boolean deliveredIncident(String incident)
	{
		ensureValid();

		// Delegates with the given incident key; this event's own incident id is not used.
		return getEventService().deliveredIncident(incident);
	}

	@InterpreterAccessable
	public boolean delinkIncident(String incident)
	{
		ensureValid();

		// Delegates with the given incident key after the validity check; no audit record is
		// written here, unlike delink.
		return getEventService().delinkIncident(incident);
	}

	@InterpreterAccessable
	public boolean delivered(List<String> recipients)
	{
		ensureValid();
		// Follows the same three-way audit choice as delink, but the first record's message comes
		// from assembleDeliverEventMessage, combining the recipient names with the responder or
		// CAUSE_NAME.
		if (responseObject != null){			
			long responseNotificationId = getDeepestNotificationIdForReponse(responseObject);
			String responder = getResponder(); 
			if (responseNotificationId != INVALID_NOTIFICATION_ID){
				// audit against the notification the response came from
				NotificationAuditEvent notifAudit 
					= NotificationAuditEvent.createEvent(eventId, 
						responseNotificationId
						, TelviRoAuditEventType.DELIVER_EVENT_FROM_NOTIF, 
						assembleDeliverEventMessage(recipients,	responder));
				auditService.saveOrUpdateAuditEvent(notifAudit);
				notifAudit
					= NotificationAuditEvent.createEvent(eventId, 
						responseNotificationId
						, TelviRoAuditEventType.DELIVER_EVENT_LIST, 
						recipients);
				auditService.saveOrUpdateAuditEvent(notifAudit);
			}else{
				String l_responder = responder.length() > 0 ? responder : CAUSE_NAME;
				// no notification known, audit against the event
				ProcessAuditEvent auditEvent  = ProcessAuditEvent.createEvent(eventId, 
						TelviRoAuditEventType.DELIVER_EVENT, 
						assembleDeliverEventMessage(recipients,	l_responder));
				auditService.saveOrUpdateAuditEvent(auditEvent );
				
				auditEvent = ProcessAuditEvent.createEvent(eventId, 
						TelviRoAuditEventType.DELIVER_EVENT_LIST, recipients);
				auditService.saveOrUpdateAuditEvent(auditEvent);
			}
		} else {
			ProcessAuditEvent auditEvent = ProcessAuditEvent.createEvent(eventId, 
					TelviRoAuditEventType.DELIVER_EVENT, 
					assembleDeliverEventMessage(recipients,	CAUSE_NAME));
			auditService.saveOrUpdateAuditEvent(auditEvent);
			
			auditEvent = ProcessAuditEvent.createEvent(eventId, 
					TelviRoAuditEventType.DELIVER_EVENT_LIST, recipients);
			auditService.saveOrUpdateAuditEvent(auditEvent);
		}
		// Recipients are marked delivered after auditing on every path, and the method always
		// returns true.
		getEventService().deliverRecipients(eventId, recipients,
				getNodeComponentContext());
		return true;
	}

	@InterpreterAccessable
	public boolean delivered(String recipient)
	{
		// Wraps the single name in a one-element list so auditing and delivery match the list
		// version.
		List<String> recipients = new ArrayList<String>();

		recipients.add(recipient);
		return delivered(recipients);
	}

	/**
	 * Ignores the key and marks all recipients as delivered.
	 */
	@InterpreterAccessable
	public boolean deliveredAll(
			String subscriptionOrIncidentKey)
	{
		return this.deliveredAll();
	}

	@InterpreterAccessable
	public boolean deliveredAll()
	{
		ensureValid();

		// Same audit target choice as deliveredAll's delink counterpart: a notification audit with
		// the responder, or one event audit with the responder or CAUSE_NAME.
		if (responseObject != null){
			long responseNotificationId = getDeepestNotificationIdForReponse(responseObject);
			String responder = getResponder();
			if (responseNotificationId != INVALID_NOTIFICATION_ID){
				// audit against the notification the response came from
				NotificationAuditEvent notifAudit 
					= NotificationAuditEvent.createEvent(eventId, 
						responseNotificationId
						, TelviRoAuditEventType.DELIVER_EVENT_ALL_FROM_NOTIF, responder);
				auditService.saveOrUpdateAuditEvent(notifAudit);
			}else{
				String l_responder = responder.length() > 0 ? responder : CAUSE_NAME;
				ProcessAuditEvent p_audit = ProcessAuditEvent.createEvent(eventId, 
						TelviRoAuditEventType.DELIVER_EVENT_ALL, l_responder);
				auditService.saveOrUpdateAuditEvent(p_audit);
			}
		} else {
			ProcessAuditEvent p_audit = ProcessAuditEvent.createEvent(eventId, 
					TelviRoAuditEventType.DELIVER_EVENT_ALL, CAUSE_NAME);
			auditService.saveOrUpdateAuditEvent(p_audit);
		}
		getEventService().deliveredAll(eventId, getNodeComponentContext());
		return true;
	}

	@InterpreterAccessable
	public void terminate()
	{
		ensureValid();

		// Sets the status on the cached Event before writing the audit and asking the event
		// service to terminate the event, then populates recipient response statistics using the
		// cached event's id.
		getEvent().setStatus(EventStatus.TERMINATED_BY_USER);
		ProcessAuditEvent p_audit = ProcessAuditEvent.createEvent(eventId, 
				TelviRoAuditEventType.TERMINATED_EVENT_BY_USER);
		auditService.saveOrUpdateAuditEvent(p_audit);
		getEventService().terminateEvent(eventId, getNodeComponentContext());
		getEventService().populateRecipientResponseStatistics(event.getId());
	}

	@InterpreterAccessable
	public List<String> getStakeHolders()
	{
		ensureValid();
		return getEventService().getEventStakeHolders(getEvent());
	}

	@InterpreterAccessable
	public List<String> getSubscriptions()
	{
		ensureValid();

		return getEventService().getSubscriptionIdsForEvent(getEvent());
	}

	@InterpreterAccessable
	public SubscriptionScriptObject getSubscription(String identity)
	{
		ensureValid();

		// The identity is parsed as a number before lookup, so non-numeric text throws
		// NumberFormatException rather than the invalid-subscription error.
		long id = new Long(identity);
		Subscription sub = getEventService().getSubscriptionForEvent(getEventId(), id);

		// A subscription id not found for this event is rejected with an invalid-argument
		// exception.
		if (sub == null)
		{
			throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_SUBSCRIPTION, new Object[] {}));
		}

		return getTelviRoScriptObjectFactory().createSubscriptionScriptObject(getOwningProcessId(), getNodeComponentContext(), sub
				, getEvent());
	}

	@SuppressExceptionLogging
	@InterpreterAccessable
	public RecipientScriptObject getRecipient(String recipientName)
	{
		// Reuses the recipient's script object when its key is already stored in the event's
		// recipient contexts; otherwise loads a fresh one. If the recipient is not found, the
		// error is logged and the script gets null.
		ensureValid();

		RecipientScriptObject scriptObject = null;

		try
		{
			final Recipient recipient = getNotificationService().findRecipient(getEvent().getDomain().getOrganization(), recipientName);

			// Recipient contexts map a recipient id to the object key of a previously saved
			// recipient script object.
			if (getEvent().getRecipientContexts().containsKey(recipient.getId()))
			{
				String key = (String) getEvent().getRecipientContexts().get(recipient.getId());

				scriptObject = (RecipientScriptObject) getTelviRoScriptObjectFactory().getScriptFactory().getObjectManualService().getScriptObject(key);
			}

			if (scriptObject == null)
			{
				final ScriptObjectContainer soContainer = getTelviRoScriptObjectFactory().loadRecipientScriptObject(getEvent().getId(), recipientName);

				scriptObject = getTelviRoScriptObjectFactory().getRecipientScriptObject(soContainer);
				// Only a persistent object registers the new script object under a random key and
				// saves it, so later calls find it through the contexts; otherwise a new object is
				// loaded on every call.
				if (isPersistent())
				{
					scriptObject.setObjectKey(UUID.randomUUID().toString());
					scriptObject.setName(recipientName);
					getEvent().getRecipientContexts().put(scriptObject.getRecipientId(), scriptObject.getObjectKey());
					getTelviRoScriptObjectFactory().getScriptFactory().getObjectManualService().saveScriptObject(scriptObject);
				}
			}
		}
		catch (TelviRoNotFoundException ape)
		{
			// The lookup failure is logged, not thrown, and scriptObject is still null here.
			logError(LogMessages.NO_RECIPIENT, new Object[] { recipientName });
		}

		return scriptObject;
	}

	@InterpreterAccessable
	public ExternalServiceRequestScriptObject createExternalServiceRequest()
	{
		ensureValid();

		// The created request needs a node context, so the call fails with an invalid-state
		// exception before anything is built.
		if (getNodeComponentContext() == null)
		{
			throw new TelviRoInvalidStateException(logString(LogMessages.INCORRECT_CONTEXT, new Object[] {}));
		}

		// Takes the first value of two variables of this object; the incident id is read from a
		// fresh service lookup of the event, not from the cached Event.
		String eventId = (String) getVariable(STRINGS[4]).get(0);
		String eventDomain = (String) getVariable(STRINGS[3]).get(0);
		String logIncidentId = getEventService().getEvent(getEventId()).getIncidentId();
		
		ExternalServiceRequestScriptObject object = getTelviRoScriptObjectFactory().createExternalServiceRequestScriptObject(	getNodeComponentContext(), eventId, eventDomain, logIncidentId, getEventId());

		// The new object stores its own object key as a string variable, so a script can read the
		// key back from it.
		object.createStrVariable(STRINGS[2], object.getObjectKey());

		return object;
	}

	@InterpreterAccessable
	public ExternalServiceRequest2ScriptObject createExternalServiceRequest2()
	{
		ensureValid();

		if (getNodeComponentContext() == null)
		{
			throw new TelviRoInvalidStateException(logString(LogMessages.INCORRECT_CONTEXT, new Object[] {}));
		}

		String eventId = (String) getVariable(STRINGS[4]).get(0);
		String eventDomain = (String) getVariable(STRINGS[3]).get(0);
		String logIncidentId =getEventService().getEvent(getEventId()).getIncidentId();
		// The second request type also takes the company name from the cached event.
		String companyName = getEvent().getCompanyName();
		ExternalServiceRequest2ScriptObject object = getTelviRoScriptObjectFactory().createExternalServiceRequest2ScriptObject(	
				getNodeComponentContext(), companyName, eventId, eventDomain, logIncidentId, getEventId());

		object.createStrVariable(STRINGS[2], object.getObjectKey());

		return object;
	}

	@InterpreterAccessable
	public ExternalServiceMessageScriptObject createExternalServiceMessage()
	{
		ensureValid();

		if (getNodeComponentContext() == null)
		{
			throw new TelviRoInvalidStateException(logString(LogMessages.INCORRECT_CONTEXT, new Object[] {}));
		}

		String eventId = null;
		
		// Here the two variables are optional; a missing one is passed on to the factory as null.
		if(variableExists(STRINGS[4])) 
			eventId = (String) getVariable(STRINGS[4]).get(0);
		
		String eventDomain = null;
		
		if(variableExists(STRINGS[3]))
			eventDomain = (String) getVariable(STRINGS[3]).get(0);
		
		String eventIncidentId = getEventService().getEvent(getEventId()).getIncidentId();
		
		ExternalServiceMessageScriptObject object = getTelviRoScriptObjectFactory().createExternalServiceMessageScriptObject(	
				getNodeComponentContext(), eventId, eventDomain, eventIncidentId, getEventId());
		object.createStrVariable(STRINGS[2], object.getObjectKey());

		return object;
	}

	@InterpreterAccessable
	public boolean report(String source)
	{
		// Empty text returns false without auditing; any exception while creating or saving the
		// audit is caught and also returns false.
		boolean rval = true;

		if (source.length() == 0)
		{
			rval = false;
		}
		else
		{
			try
			{
				ProcessAuditEvent event = ProcessAuditEvent.createEvent(eventId, TelviRoAuditEventType.SCRIPT_REPORT);

				event.setAuditMessage(source);
				auditService.saveOrUpdateAuditEvent(event);
			}
			catch (Exception ex)
			{
				rval = false;
			}
		}

		return rval;
	}

	@InterpreterAccessable
	public boolean report(String personSource, RecipientScriptObject recipient)
	{
		boolean rval = true;

		if (personSource.length() == 0)
		{
			rval = false;
		}
		else
		{
			try
			{
				// The person report is keyed by the recipient id of the given script object; a
				// null recipient raises an exception inside the try and so returns false.
				NotificationAuditEvent event = NotificationAuditEvent.createRecipientAuditEvent(eventId, recipient.getRecipientId(), TelviRoAuditEventType.SCRIPT_PERSON_REPORT);

				event.setAuditMessage(personSource);
				auditService.saveOrUpdateAuditEvent(event);
			}
			catch (Exception ex)
			{
				rval = false;
			}
		}

		return rval;
	}

	@InterpreterAccessable
	public boolean report(String systemSource, String notificationId)
	{
		boolean rval = true;

		if (systemSource.length() == 0)
		{
			rval = false;
		}
		else
		{
			try
			{
				// Non-numeric notification ids fail here, inside the try, and return false.
				long notificationLongId = Long.parseLong(notificationId);
				NotificationAuditEvent event = NotificationAuditEvent.createEvent(eventId, notificationLongId, TelviRoAuditEventType.SCRIPT_NOTIFICATION_REPORT);

				event.setAuditMessage(systemSource);
				auditService.saveOrUpdateAuditEvent(event);
			}
			catch (Exception ex)
			{
				rval = false;
			}
		}

		return rval;
	}

	@InterpreterAccessable
	public ContentScriptObject createContent()
	{
		// Returns a new content script object from the factory; this event's state is not passed
		// to it.
		return getTelviRoScriptObjectFactory().createContentScriptObject();
	}

	/**
	 * Generate serialized form of the EventScriptObject.
	 * 
	 * @return the serialized string form of this object
	 */
	@Override
	public synchronized String save()
	{
		// XStream writes the non-transient fields of this class, so only the event id, owning
		// process id and creation time of this class are kept.
		return getXStream().toXML(this);
	}

	/**
	 * Load the EventScriptObject with information from the serialized object.
	 * Do not call this method without populating the EventScriptObject with a
	 * NodeComponentContext and other services.
	 * 
	 * @param scriptObjectSaveData
	 *            the serialized form of the object to recreate
	 */
	public synchronized void load(String scriptObjectSaveData)
	{
		// Deserializes a temporary copy and copies just three values into this instance; services,
		// the cached Event and the node context of this instance are left as they were.
		EventScriptObjectImpl loaded = (EventScriptObjectImpl) getXStream().fromXML(scriptObjectSaveData);

		setEventId(loaded.getEventId());
		setOwningProcessId(loaded.getOwningProcessId());
		setEventCreationTime(loaded.getEventCreationTime());
	}

	/**
	 * Hydrate the service and keep a reference to the event, so it does not
	 * have to be looked up again.
	 * 
	 * @param hydrationData
	 */
	@Override
	public void hydrate(List<Object> hydrationData)
	{
		// The first element must be the hydration controller, so an empty list is rejected before
		// any cast.
		if (hydrationData.size() <= 0)
		{
			throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_HYDRATION, new Object[] {}));
		}

		TelviRoHydrationController controller = (TelviRoHydrationController) hydrationData.get(0);

		ensureValidParameter(controller);
		// The parent hydrates first; the Event is reloaded last from the stored id, so eventId
		// must already be set (by load or setEventId) and the event service injected.
		super.hydrate(hydrationData);

		setNodeComponentContext(controller.getNodeComponentContext());

		setEvent(getEventService().getEvent(getEventId()));
	}

	public EventService getEventService()
	{
		return eventService;
	}

	public void setEventService(EventService service)
	{
		eventService = service;
	}

	public AuditService getAuditService() {
		return auditService;
	}

	public void setAuditService(AuditService service) {
		auditService = service;
	}
	
	public NotificationService getNotificationService() 
	{
		return notificationService;
	}
	
	public void setNotificationService(NotificationService service)
	{
		notificationService = service;
	}

	/**
	 * Description: Gather all objects required for hydration.
	 * 
	 * @return List
	 */
	@Override
	public List<Object> registerRequired()
	{
		// Values needed to hydrate this object again: the event id, the event service and the
		// process service, in that order.
		return createRequiredList(new Object[] { getEventId(), getEventService(), getProcessService() });
	}

	public ProcessService getProcessService()
	{
		return processService;
	}

	public void setProcessService(ProcessService processService)
	{
		this.processService = processService;
	}

	public Event getEvent()
	{
		return event;
	}

	public void setEvent(Event event)
	{
		this.event = event;
	}

	public long getEventId()
	{
		return eventId;
	}

	public void setEventId(long eventId)
	{
		this.eventId = eventId;
	}

	public long getOwningProcessId()
	{
		return owningProcessId;
	}

	public void setOwningProcessId(long owningProcessId)
	{
		this.owningProcessId = owningProcessId;
	}

	public void populateVariables(Event event)
	{
		ensureValid();

		// Runs only on an empty container; a second call throws, because setVariableContainer
		// would otherwise discard existing variables.
		if (getVariableContainer().size() > 0)
		{
			throw new TelviRoInvalidStateException(logString(LogMessages.DUPLICATE_SET_EVENT, new Object[] {}));
		}
		
		// Replaces the container with the event's own variables; the reserved variables below are
		// added read-only only when absent, so values the event supplies take precedence.
		setVariableContainer(event.extractAsScriptVariables());
		setEventCreationTime(event.getCreationDate().getTime());

		if (!variableExists(RESERVED_VARIABLE_DOMAIN))
		{
			addScriptVariable(RESERVED_VARIABLE_DOMAIN, event.getDomain().getName(), false);
		}

		if (!variableExists(RESERVED_VARIABLE_ID))
		{
			// The id comes from the eventId field, not from the passed event, so setEventId must
			// be called before this method.
			addScriptVariable(RESERVED_VARIABLE_ID, Long.toString(eventId), false);
		}

		if (!variableExists(RESERVED_VARIABLE_CREATION_TIME))
		{
			Date date = event.getCreationDate();
			// FULL date and time style, formatted in the JVM's default locale and time zone.
			DateFormat format = DateFormat.getDateTimeInstance(DateFormat.FULL, DateFormat.FULL);
			addScriptVariable(RESERVED_VARIABLE_CREATION_TIME, format.format(date), false);
		}

		if (!variableExists(RESERVED_VARIABLE_CREATION_TIME_VALUE))
		{
			// Stores the creation time as its numeric millisecond value, alongside the formatted
			// text above.
			ScriptVariable scriptVariable = new ScriptVariable(RESERVED_VARIABLE_CREATION_TIME_VALUE);

			scriptVariable.setValue(event.getCreationDate().getTime());
			scriptVariable.setWritable(false);
			saveVariable(scriptVariable);
		}

		if (!variableExists(RESERVED_VARIABLE_INCIDENT_ID))
		{
			addScriptVariable(RESERVED_VARIABLE_INCIDENT_ID, event.getIncidentId(), false);
		}
	}

	public long getEventCreationTime()
	{
		return eventCreationTime;
	}

	public void setEventCreationTime(long eventCreationTime)
	{
		this.eventCreationTime = eventCreationTime;
	}

	@InterpreterAccessable
	public ScriptObject getNotificationContext(ScriptVariable notificationId)
	{
		// Get the notification the id is for
		long realId = notificationId.toLong();
		SourceNotification notification = getNotificationService().getSourceNotification(realId);
		
		// Get the notification context variables for this notification
		Map<DeviceType, NotificationCommodity> notifDeviceMap = notification.getDeviceContent();
		// Only the GENERIC device content is used; when it is missing, the result is built from a
		// new, unfilled commodity.
		NotificationCommodity notifCommodity = notifDeviceMap.get(DeviceType.GENERIC);
		if (null == notifCommodity) {
			notifCommodity = new NotificationCommodity();
			notifDeviceMap.put(DeviceType.GENERIC, new NotificationCommodity());
		}
		
		// Create the script object
		ScriptObject so = new ScriptObjectImpl();
		List<ScriptVariable> soSvList = notifCommodity.extractAsScriptVariables(false);
		so.setVariableContainer(soSvList);
		
		return so;
	}
	
	/**
	 * Appends each recipient followed by STRINGS[0], cuts the final two characters, then appends
	 * the responder; a null or empty list gives just the responder text.
	 */
	private String assembleDeliverEventMessage(List<String> recipients, String responder){
		String out = "";
		if (recipients != null ){
			if (recipients.size() > 0){
				StringBuilder sb  = new StringBuilder();
				for (String s : recipients){
					sb.append(s).append(STRINGS[0]);
				}
				out = sb.substring(0, sb.length() - 2);
			} 
		}
		out = new StringBuilder().append(out).append("").append(responder)
			.toString();
		return out;
	}
	
	
	// takes the first notification id found, most specific first
	private long getDeepestNotificationIdForReponse(ScriptObject blob){
		long output = (long)INVALID_NOTIFICATION_ID;
		String nId = null;
		if (blob.variableExists(STRINGS[11])){
			nId = 
				(String) blob.getVariable(STRINGS[11]).get(0);
			output = Long.parseLong(nId);
		} else if (blob.variableExists(STRINGS[10])){
			nId = 
				(String) blob.getVariable(STRINGS[10]).get(0);
			output = Long.parseLong(nId);
		} else if (blob.variableExists(STRINGS[7])){
			nId = 
				(String) blob.getVariable(STRINGS[7]).get(0);
			output = Long.parseLong(nId);
		} else if (blob.variableExists(STRINGS[9])){
			nId = 
				(String) blob.getVariable(STRINGS[9]).get(0);
			output = Long.parseLong(nId);
		} else if (blob.variableExists(STRINGS[8])){
			nId = 
				(String) blob.getVariable(STRINGS[8]).get(0);
			output = Long.parseLong(nId);
		}
		return output;
	}
	/**
	 * Returns the first value of the responder variable, or an empty string when absent; callers
	 * check responseObject for null before calling.
	 */
	private String getResponder(){
		
    	String responder = "";
    	if (responseObject.variableExists(STRINGS[1])){
    		responder = 
    			(String) responseObject.getVariable(STRINGS[1]).get(0);
    	}
    	return responder;
		
	}
	
	/**
	 * Saves the response object to the current script object. It is used
	 * to audit delink and deliver actions against the responding notification.
	 * 
	 * @param blob
	 */
	public void setResponseObject(ScriptObject blob){
		// The field is transient, so the stored response is not kept by save and must be set again
		// for each run.
		this.responseObject = blob;
		
	}
	/**
	 * @returns the response object received from the client.
	 */
	public ScriptObject getResponseObject(){
		return this.responseObject;
	}
	
	@InterpreterAccessable
	public CompanyScriptObject getCompany(){
		// Wraps the organization of the cached event's domain in a company script object for the
		// current node context.
		Organization org = getEvent().getDomain().getOrganization();
		return getTelviRoScriptObjectFactory().createCompanyScriptObject(getNodeComponentContext(), org);
	}

	@InterpreterAccessable
	public URLAliasScriptObject createURLAlias(){
		// Builds the alias object directly rather than through the factory, wiring in the factory
		// and alias service and setting the default timeout.
		URLAliasScriptObject  o = new URLAliasScriptObjectImpl();
	    o.setTelviRoScriptObjectFactory(getTelviRoScriptObjectFactory());
	    o.setUrlAliasService(getUrlAliasService());
	    o.setTimeout(ALIAS_DEFAULT_TIMEOUT);
		return (URLAliasScriptObject)o;
	}
	
	public URLAliasService getUrlAliasService() {
		return urlAliasService;
	}

	public void setUrlAliasService(URLAliasService aliasService) {
		this.urlAliasService = aliasService;
	}
	
	@InterpreterAccessable
	public String getCompanyName(){
		// Reads the name from the cached event's domain organization, so hydrate must have run.
		return getEvent().getDomain().getOrganization().getName();
	}
	
	@SuppressExceptionLogging
	private boolean isValidTargetName(SourceNotification notif, String targetName){
		boolean output  = true;
		try{
			Recipient r = getNotificationService().findRecipient(notif, targetName);
			if (r == null){
				output = false;
			}
		} catch (TelviRoNotFoundException e){
			output = false;
		}
		return output;
	}
	
	/**
	 * @return - Returns the event domain constant service
	 */
	public EventDomainConstantService getEventDomainConstantService()
	{
		return eventDomainConstantService;
	}

	/**
	 * @param eventDomainConstantService
	 */
	public void setEventDomainConstantService(EventDomainConstantService eventDomainConstantService)
	{
		this.eventDomainConstantService = eventDomainConstantService;
	}
	
	/**
	 * Gets the event domain constant based on the constant name,
	 * from the event domain constant service.
	 * This method will return a ScriptVariable that has the value set. 
	 *  
	 * @param name
	 *            the name of the event domain constant
	 */
	@InterpreterAccessable
	public ScriptVariable getEventDomainConstant(String name)
	{
		// The name is upper-cased before the lookup, so scripts may use any case; an unknown
		// constant is logged and the variable keeps the value set at its start.
		ScriptVariable var = new ScriptVariable();

		var.setValueAsString("");

		String upperName = name.toUpperCase();
		if (!getEventDomainConstantService().checkIfConstantExist(upperName,getEvent().getDomain()))
		{
			logError(LogMessages.UNDEFINED_EVENT_DOMAIN_CONSTANT, new Object[] { name });
		}
		else
		{
			EventDomainConstant edc = 	getEventDomainConstantService().getEventDomainConstant(upperName, getEvent().getDomain());
			// An existing constant whose record is null leaves the initial value in place.
			if (edc != null)
				var.setValue(edc.getValue());	
		}
		return var;
	}
	
	/**
	 * Gets the event domain constant based on the constant name,
	 * from the event domain constant service.
	 * If no constant is found then the defaultValue is returned.
	 * Otherwise the constant value.
	 * This method will return a ScriptVariable that has the value set. 
	 *  
	 * @param name
	 *            the name of the event domain constant
	 * @param defaultValue
	 *            the default value to be returned
	 */
	@InterpreterAccessable
	public ScriptVariable getEventDomainConstant(String name, ScriptVariable defaultValue)
	{
		// Returns the supplied default when the looked-up value equals, ignoring case, the initial
		// value the one-argument version starts from, whether the constant is missing or defined
		// with that value.
		ScriptVariable var = getEventDomainConstant(name);
		String value = var.getValueString();
		if(value.equalsIgnoreCase(""))
		{
			return defaultValue;
		}
		return var;
	}

	@InterpreterAccessable
	public List<String> getUniquePersons(List<String> nameList)
	{
		// Only null is rejected; an empty list passes through and gives an empty result.
		if(nameList == null) {
			throw new TelviRoInvalidArgumentException(logString(LogMessages.EMPTY_RECIPIENT_LIST, new Object[] {}));
		}
		List<String> rval = new ArrayList<String>(nameList.size());
		List<String> comandNameList = new ArrayList<String>(nameList.size());

		
		// cut each name at the delimiter before querying the recipient list
		for(String name : nameList) {
			 // The name is cut only when the delimiter is found after the first character;
			 // otherwise the whole name is looked up.
			 int index = name.indexOf("");
			 if(index > 0 ) {
				 comandNameList.add(name.substring(0, index));
			 } else {
				 // no delimiter found, append name as is
				 comandNameList.add(name);
			 }
		}
		// Resolves the trimmed names inside the event's organization, then expands each recipient
		// by category into person target names.
		List<Recipient> recipientList = getEventService().getRecipients(	getEvent().getDomain().getOrganization(), comandNameList);
		
		// The result holds unique target names in first-seen order; each add is guarded by a
		// contains check on the list.
		for(Recipient r: recipientList) {
			if (r.getCategory() == RecipientCategory.DEVICE)
			{
				extractDeviceRecipient(rval, (Device) r);
			}
			else if (r.getCategory() == RecipientCategory.DYNAMIC_TEAM)
			{
				extractDynamicTeamRecipient(rval, (DynamicTeam) r);
			}
			else if (r.getCategory() == RecipientCategory.GROUP)
			{
				extractGroupRecipient(rval, (Group) r);
			}
			else if (r.getCategory() == RecipientCategory.PERSON)
			{
				extractPersonRecipient(rval, (Person)r);
			}
			else if (r.getCategory() == RecipientCategory.TEAM)
			{
				extractTeamRecipient(rval, (Team) r);
			} else {
				logWarn(LogMessages.UNKNOWN_RECIPIENT_TYPE, new Object[]{r.getCategory()});
			}
		}
		

		return rval;
	}
	
	/**
	 * A group contributes the members of each team it owns.
	 */
	private void extractGroupRecipient(List<String> rval, Group groupRecipient)
	{
		for (Team t : groupRecipient.getOwnedTeams())
		{
			extractTeamRecipient(rval, t);
		}
	}

	/**
	 * Each team member is expanded by its own category, so nested teams and groups are followed
	 * recursively.
	 */
	private void extractTeamRecipient(List<String> rval, Team teamRecipient)
	{		
		for (GroupableRecipient r : teamRecipient.getMembers())
		{
			extractOneMember(rval, r);
		}
	}

	private void extractDynamicTeamRecipient(List<String> rval, DynamicTeam dynamicTeamRecipient)
	{	
		// Dynamic team members are expanded the same way as static team members.
		for (GroupableRecipient r : dynamicTeamRecipient.getMembers())
		{
			extractOneMember(rval, r);
		}
	}
			
	private void extractDeviceRecipient(List<String> rval, Device deviceRecipient)
	{
		// A device contributes its owner's target name, skipped when it has no owner or the name
		// is already present.
		Person p = deviceRecipient.getOwner();
		if((p!= null)&&(!rval.contains(p.getTargetName())))
			rval.add(p.getTargetName());
	}

	private void extractPersonRecipient(List<String> rval, Person p){

		// A person is added by target name unless already present.
		if(!rval.contains(p.getTargetName()))
			rval.add(p.getTargetName());
	}
	private void extractOneMember(List<String> rval, GroupableRecipient r)
	{

		// Same category dispatch as getUniquePersons, applied to a single member of a team or
		// dynamic team.
		if (r.getCategory() == RecipientCategory.DEVICE)
		{
			extractDeviceRecipient(rval, (Device) r);
		}
		else if (r.getCategory() == RecipientCategory.DYNAMIC_TEAM)
		{
			extractDynamicTeamRecipient(rval, (DynamicTeam) r);
		}
		else if (r.getCategory() == RecipientCategory.GROUP)
		{
			extractGroupRecipient(rval, (Group) r);
		}
		else if (r.getCategory() == RecipientCategory.PERSON)
		{
			extractPersonRecipient(rval, (Person) r);
		}
		else if (r.getCategory() == RecipientCategory.TEAM)
		{
			extractTeamRecipient(rval, (Team) r);
		} else {
			logWarn(LogMessages.UNKNOWN_RECIPIENT_TYPE, new Object[]{r.getCategory()});
		}
	}

	// decodes a string stored XOR-encoded in the class file
	private static String decode(String encoded) {
		// A one-character input gets an extra XOR first; then each character is XORed with a key
		// chosen by its position modulo five, and the result is interned so equal strings share
		// one instance.
		char[] cArray = encoded.toCharArray();
		if (cArray.length == 1) {
			cArray[0] ^= 0x72;
		}
		for (int i = 0; i < cArray.length; i++) {
			switch (i % 5) {
			case (0):
				cArray[i] ^= 39;
				break;
			case (1):
				cArray[i] ^= 100;
				break;
			case (2):
				cArray[i] ^= 81;
				break;
			case (3):
				cArray[i] ^= 41;
				break;
			default:
				cArray[i] ^= 114;
				break;
			}
		}
		return new String(cArray).intern();
	}
}

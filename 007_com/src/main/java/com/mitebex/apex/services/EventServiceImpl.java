/*
 * Service layer for events that mostly passes calls to EventDAO and NotificationService, but also
 * builds new events from token tables and puts delete, suspend and resume messages on the message
 * bus through MessageDAO. addEvent is the main path. It fills a fresh EventImpl and resolves its
 * domain through findEventDomain and SubscriptionService. It then stores the token data on the
 * event commodity, attaches the event to get its id, and derives an incident id. Last, it may link
 * a conference bridge, persists the event and hands it to NotificationService. Several readers
 * call saveOrUpdateEvent first so that an event passed in can have its collections read. All
 * collaborators are injected through setters.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.hub.MessageTransformer;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.model.messaging.Conference;
import com.mitebex.apex.services.node.ConferenceService;
import com.mitebex.apex.services.view.SubscriptionService;
import java.util.Hashtable;
import java.util.UUID;
import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.ProcessAuditEvent;
import com.mitebex.apex.component.communication.messages.EventDeleteMessage;
import com.mitebex.apex.component.communication.messages.EventResumeMessage;
import com.mitebex.apex.component.communication.messages.EventSuspendMessage;
import com.mitebex.apex.component.node.NodeComponentContext;
import com.mitebex.apex.dao.CommodityDAO;
import com.mitebex.apex.dao.EventDAO;
import com.mitebex.apex.dao.EventDAO.EventsPage;
import com.mitebex.apex.dao.MessageDAO;
import com.mitebex.apex.dao.jdbc.SpringJDBCDAOImpl;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.event.EventImpl;
import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.notifications.source.SourceNotificationImpl;
import com.mitebex.apex.model.reports.CompanyDomainSummary;
import com.mitebex.apex.model.reports.EventCountBySender;
import com.mitebex.apex.model.reports.EventCountBySender.SortOrder;
import com.mitebex.apex.model.reports.EventCountBySender.SortType;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.foundation.component.communication.MessageBusMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class EventServiceImpl extends TelviRoObject implements EventService {
	private CommodityDAO commodityDAO;
	private EventDAO eventDAO;
	private NotificationService notificationService;
	private PersonService personService;
	/**
	 * Within this class it is used only to hand out new primary keys for generateUniqueId.
	 */
	private SpringJDBCDAOImpl springJDBCDAO;
	private MessageDAO messageDAO;
	/**
	 * Receives the UNDEFINED_DOMAIN, UNDEFINED_DEFAULT_DOMAIN and EVENT_COMPLETED audit records
	 * written by this class.
	 */
	private AuditService auditService;

	@Override
	public void saveOrUpdateEvent(Event event) {
		// Other methods in this class call this to reattach an event before reading its source
		// notifications or subscriptions.
		getEventDAO().saveOrUpdateEvent(event);
	}

	@Override
	public Event attachEvent(Event event) {
		// Callers must go on with the returned event rather than the argument; addEvent reassigns
		// its local variable to it and reads the new id from it.
		return getEventDAO().attachEvent(event);
	}

	@Override
	public void persistEvent(Event event) {
		getEventDAO().persistEvent(event);		
	}

	@Override
	public Event getEvent(long eventId) {
		return getEventDAO().getEvent(eventId);
	}

	@Override
	public Event createEvent() {
		// The new event has no stored id yet; addEvent only gets one after attachEvent.
		return new EventImpl();		
	}

	/**
	 * Middle part of a generated incident id: with token incident_id_prefix "A-" and event id 42
	 * the result is "A-INCIDENT_ID-42", and with no prefix token it is "INCIDENT_ID-42".
	 */
	private static final String INCIDENT_ID_PREFIX = "INCIDENT_ID-";

	private SubscriptionService subscriptionService;
	private ConferenceService conferenceService;

	/**
	 * Builds, attaches, persists and announces a new event. eventTokens must not be null, since
	 * incident_id and incident_id_prefix are read from it directly and the whole table goes
	 * through MessageTransformer. conferenceId is read only when isConferenceBridge is true. The
	 * event returned is the one produced by attachEvent.
	 */
	@Override
	public Event addEvent(long companyId, String companyName, String applicationName, String messagePanelName,
			String senderTargetName, String domainName, Long messagePanelId, Long presentationId,
			Hashtable<String, String> eventTokens, boolean isConferenceBridge, Long conferenceId) {
		Event event = createEvent();
		event.setCompanyId(companyId);
		event.setCompanyName(companyName);
		event.setApplicationName(applicationName);
		event.setMessagePanelName(messagePanelName);
		event.setSender(senderTargetName);
		event.setDomainName(domainName);
		// The domain is resolved before the event is attached; with no domain and no company
		// default this throws and nothing is attached.
		event.setDomain(findEventDomain(event));
		event.setMessagePanelId(messagePanelId);
		event.setPresentationId(presentationId);
		// The sender is recorded as the last action user of a newly created event.
		event.setLastActionUser(senderTargetName);

		// "incident_id" is used as given; else a random one stands until the event has its id.
		boolean hasIncidentId = eventTokens.containsKey("incident_id");
		event.setIncidentId(hasIncidentId ? eventTokens.get("incident_id") : UUID.randomUUID().toString());

		MessageTransformer messageTransformer = new MessageTransformer();
		// From here on each token key maps to a list of values, the form that the extraction steps
		// below work on.
		Hashtable<String, List<String>> listTokens = messageTransformer.transformEventDataList(eventTokens);
		// Each special entry is stored on the commodity as a single string value under its own
		// key.
		Hashtable<String, String> specialTokens = messageTransformer.extractSpecialData(listTokens);
		for (String key : specialTokens.keySet()) {
			event.getEventCommodity().addData(key, specialTokens.get(key));
		}
		// The recipient list is stored under "recipients" even when no recipient tokens were
		// found, so the key is present for every event made here.
		List<String> recipients = new ArrayList<String>();
		messageTransformer.extractRecipientList(listTokens, recipients);
		event.getEventCommodity().addData("recipients", recipients);
		// Runs only after the special data and recipients have been read from listTokens, because
		// those reads need the keys this call removes.
		messageTransformer.removeSpecialDataKeys(listTokens);
		for (String key : listTokens.keySet()) {
			// one value is stored as a plain string, none or several as a list
			if (listTokens.get(key).size() == 1) {
				event.getEventCommodity().addData(key, listTokens.get(key).get(0));
			} else {
				event.getEventCommodity().addData(key, listTokens.get(key));
			}
		}

		// The event must be attached before its id is read below, both for the generated incident
		// id and for a new hosted conference bridge.
		event = attachEvent(event);
		if (!hasIncidentId) {
			String prefix = eventTokens.containsKey("incident_id_prefix") ? eventTokens.get("incident_id_prefix") : "";
			// Replaces the temporary UUID with the id-based form, e.g. no prefix token and id 42
			// give "INCIDENT_ID-42".
			event.setIncidentId(prefix + INCIDENT_ID_PREFIX + Long.toString(event.getId()));
		}

		if (isConferenceBridge) {
			// an unknown conference id falls back to a new hosted bridge
			Conference conference = (conferenceId == null) ? null : getConferenceService().findByConferenceId(conferenceId);
			if (conference == null) {
				// The new bridge is keyed by the event id, which is why this step comes after
				// attachEvent.
				conference = getConferenceService().createHostedConferenceBridge(event.getId());
			}
			event.setConference(conference);
		}

		// persisted before the message is injected, so its handler can load the finished event
		persistEvent(event);
		// The notification service receives the event only after persistEvent has completed.
		getNotificationService().injectEventMessage(event);
		return event;
	}

	/**
	 * A domain already set on the event is returned as is; else the domain of that name by company
	 * id, then by company name, then the company default (audited as UNDEFINED_DOMAIN).
	 */
	public EventDomain findEventDomain(Event event) {
		EventDomain eventDomain = event.getDomain();
		if (eventDomain == null) {
			// Lookup by company id is tried first; the company-name lookup only runs when it finds
			// nothing.
			eventDomain = getSubscriptionService().getEventDomainByName(event.getDomainName(), event.getCompanyId());
			if (eventDomain == null) {
				eventDomain = getSubscriptionService().getEventDomainByName(event.getDomainName(), event.getCompanyName());
			}
			if (eventDomain == null) {
				ProcessAuditEvent audit = ProcessAuditEvent.createEvent(event.getId(), TelviRoAuditEventType.UNDEFINED_DOMAIN, Long.valueOf(event.getCompanyId()));
				// The requested domain name is kept as the audit message, so the record shows
				// which name had no match.
				audit.setAuditMessage(event.getDomainName());
				getAuditService().saveOrUpdateAuditEvent(audit);
				logWarn(com.mitebex.apex.component.broker.process.LogMessages.UNDEFINED_DOMAIN);
				// The company default is used in place of the missing named domain, and the event
				// carries on with it.
				eventDomain = getSubscriptionService().getDefaultEventDomain(event.getCompanyId());
				if (eventDomain == null) {
					// Both audit records are saved before the exception is thrown, so the failure
					// stays recorded even though no domain is returned.
					audit = ProcessAuditEvent.createEvent(event.getId(), TelviRoAuditEventType.UNDEFINED_DEFAULT_DOMAIN, Long.valueOf(event.getCompanyId()));
					getAuditService().saveOrUpdateAuditEvent(audit);
					throw new TelviRoInvalidStateException(logString(com.mitebex.apex.component.broker.process.LogMessages.UNDEFINED_DEFAULT_DOMAIN));
				}
			}
		}
		// loads the predicates before the domain is handed back
		eventDomain.getPredicates().size();
		return eventDomain;
	}

	public SubscriptionService getSubscriptionService() {
		return subscriptionService;
	}

	public void setSubscriptionService(SubscriptionService subscriptionService) {
		this.subscriptionService = subscriptionService;
	}

	public ConferenceService getConferenceService() {
		return conferenceService;
	}

	public void setConferenceService(ConferenceService conferenceService) {
		this.conferenceService = conferenceService;
	}

	/**
	 * Looks up the event, records the last action user on it
	 * and delegates to sendDeleteEvent(Event).
	 */
	@Override
	public void sendDeleteEvent(long eventId, String lastActionUser) {
		Event event = getEventDAO().getEvent(eventId);
		// Set on the loaded event before sendDeleteEvent(Event) builds the delete message from
		// that same event.
		event.setLastActionUser(lastActionUser);
		sendDeleteEvent(event);
	}

	/**
	 * Constructs an EventDeleteMessage for the event, records an EVENT_COMPLETED
	 * audit event and injects the message into the bus.
	 */
	@Override
	public void sendDeleteEvent(Event event) {
		EventDeleteMessage message = new EventDeleteMessage(event);
		
		// The company name on the message comes from the domain's organization, not from
		// event.getCompanyName(), so the event needs a domain with an organization here.
		final Organization organization = event.getDomain().getOrganization();
		final String companyName = organization.getName();
		message.setCompanyName(companyName);
		ProcessAuditEvent auditEvent = ProcessAuditEvent.createEvent(event
				.getId(), TelviRoAuditEventType.EVENT_COMPLETED);
		// The completion audit is written before the message is injected.
		this.getAuditService().saveOrUpdateAuditEvent(auditEvent);
		getMessageDAO().injectMessage(message);
	}
	
	@Override
	public void sendDeleteEvents(List<String> eventIds, String lastActionUser) {
		// A null list is a no-op. Each id must parse as a long; a bad one throws
		// NumberFormatException and stops the loop, and the ids before it have already been sent.
		if (eventIds == null) {
			return;
		}
		for (String eventId : eventIds) {
			this.sendDeleteEvent(Long.parseLong(eventId), lastActionUser);
		}
	}
	
	@Override
	public void sendDeleteIncident(String incidentId) {
		// Sends one delete message per node, each naming the incident and carrying the ids of that
		// node's events. For example, events 1 and 2 on node 7 and event 3 on node 9 give two
		// messages, with [1, 2] and [3]. An incident with no events sends nothing.
		List<MessageBusMessage> deleteEvents = new ArrayList<>();
		List<Event> allEvents = this.getEventsByIncident(incidentId);
		// Order the events by their nodes
		//  - this allows us to message by node
		Map<Long, List<Event>> eventNodes = new HashMap<>();
		for (Event event : allEvents) {
			// Null entries in the DAO result are skipped rather than grouped.
			if (event != null){
				long nodeId = event.getNode().getId();
				List<Event> nodeEvents = eventNodes.get(nodeId);
				if (nodeEvents == null) {
					nodeEvents = new ArrayList<>();
				} 
				nodeEvents.add(event);
				// For a new list this adds the entry; for an existing one it puts the same list
				// back, which changes nothing.
				eventNodes.put(nodeId, nodeEvents);
			}
		}
		// The map is a HashMap, so the messages are built and sent in no set node order.
		Set<Long> nodes = eventNodes.keySet();
		for (Long node : nodes) {
			EventDeleteMessage deleteEvent = new EventDeleteMessage(incidentId);
			for (Event event : eventNodes.get(node)){
				deleteEvent.addEventId(event.getId());
			}
			deleteEvents.add(deleteEvent);
		}
		// All messages are built before any is injected.
		for (MessageBusMessage message : deleteEvents){
			this.getMessageDAO().injectMessage(message);
		}
	}


	@Override
	public List<Recipient> getRealRecipients(Organization organization,
			List<String> recipientIds) {
		return getNotificationService().getRealRecipients(organization, recipientIds);
	}

	@Override
	public List<Recipient> getRecipients(List<String> recipientIds) {
		return getNotificationService().getRecipients(recipientIds);
	}

	@Override
	public List<String> getEventStakeHolders(Event event) {
		// reattach the event before reading its notifications
		saveOrUpdateEvent(event);
		List<String> uniqueStakeHolders = new ArrayList<String>();
		// The stakeholders of each copied source notification are appended in notification order,
		// with nothing removed along the way.
		for (SourceNotification notification : event.getCopySourceNotifications()) {
			uniqueStakeHolders.addAll(getNotificationService().getStakeHoldersForNotification(notification));
		}
		return uniqueStakeHolders;
	}

	@Override
	public void delinkRecipients(long eventId, List<String> stakeholders,
			NodeComponentContext context) {
		Event  event = getEvent(eventId);
		// The event itself does the delinking and is given the notification service to work with.
		event.delink(stakeholders, context, getNotificationService());
	}
	
	@Override
	public void delinkAll(long eventId) {
		getNotificationService().delinkEventNotifications(eventId);
	}

	@Override
	public void deliverRecipients(long eventId,
			List<String> stakeholders, NodeComponentContext context) {
		Event  event = getEvent(eventId);
		event.delivered(stakeholders, context, getNotificationService());		
	}

	@Override
	public void deliveredAll(long eventId, NodeComponentContext context) {
		Event  event = getEvent(eventId);
		event.deliveredAll(context);
	}

	@Override
	public void terminateEvent(long eventId, NodeComponentContext context) {
		Event  event = getEvent(eventId);
		// Each source notification is delinked for every one of its stakeholders, one delink call
		// per notification.
		for (SourceNotification notification : event.getCopySourceNotifications()) {
			List<String> stakeholders = getNotificationService().getStakeHoldersForNotification(notification);
			getNotificationService().delink(eventId, notification.getId(),
					stakeholders, context, false);
		}
	}

	@Override
	public void suspendEvents(List<String> eventIds, String lastActionUser) {
		// A null list is a no-op; an id that is not a long throws NumberFormatException part way
		// through the list.
		if (eventIds == null) {
			return;
		}
		for (String eventId : eventIds) {
			suspendEvent(Long.parseLong(eventId), lastActionUser);
		}
	}

	@Override
	public void suspendEvent(long eventId, String lastActionUser) {
		// Evicting first makes getEvent load the event again, so the status check below is made
		// against stored state.
		getEventDAO().evictEvent(eventId);
		Event event = getEvent(eventId);
		
		EventSuspendMessage message = new EventSuspendMessage(event);
		message.setLastActionUser(lastActionUser);
		// Only an ACTIVE event gets the suspend message; for any other status, or no event, the
		// call does nothing visible.
		if (event != null && event.getStatus() == EventStatus.ACTIVE) {
			getMessageDAO().injectMessage(message);
		}

		}

	@Override
	public void resumeEvents(List<String> eventIds, String lastActionUser) {
		// Same rules as suspendEvents: null is a no-op and each id must parse as a long.
		if (eventIds == null) {
			return;
		}
		for (String eventId : eventIds) {
			resumeEvent(Long.parseLong(eventId), lastActionUser);
		}		
	}

	@Override
	public void resumeEvent(long eventId, String lastActionUser) {
		getEventDAO().evictEvent(eventId);
		Event event = getEvent(eventId);
		EventResumeMessage message = new EventResumeMessage(event);
		message.setLastActionUser(lastActionUser);
		// Only a SUSPENDED event gets the resume message; any other status is ignored.
		if (event != null && event.getStatus() == EventStatus.SUSPENDED) {
			getMessageDAO().injectMessage(message);
		}
		
	}

	@Override
	public void populateSubscriptionForEvent(Event event) {
		saveOrUpdateEvent(event); // reattach the event
		
		// The DAO supplies candidate subscriptions, and each one is checked again with isRelated
		// before it is added to the event.
		for (Subscription subscription : getEventDAO().getRelatedSubscriptions(event)) {
			if (subscription.isRelated(event)) {
				event.addSubscription(subscription);
			}
		}
	}

	@Override
	public SourceNotification createNotificationForEvent(long eventId) {
		Event event = getEvent(eventId);
		SourceNotification notification = new SourceNotificationImpl();
		// The notification and the event are linked both ways, and the notification is saved
		// before the event.
		notification.setEvent(event);
		notification.setCompanyName(event.getCompanyName());
		
		event.addSourceNotification(notification);
		getNotificationService().saveOrUpdateSourceNotification(notification);
		saveOrUpdateEvent(event);
		return notification;
	}

	@Override
	public List<String> getSubscriptionIdsForEvent(Event event) {
		// reattach the event before reading its subscriptions
		saveOrUpdateEvent(event);
		List<String> subscriptionIds = new ArrayList<String>();
		Iterator<Subscription> subscriptions = event.getSubscriptionIterator();
		while (subscriptions.hasNext()) {
			Subscription subscription = subscriptions.next();
			// Ids are returned as decimal strings, e.g. subscription 15 gives "15".
			subscriptionIds.add(Long.toString(subscription.getId()));
		}
		return subscriptionIds;
	
	}

	@Override
	public Subscription getSubscriptionForEvent(long eventId,
			long subscriptionId) {
		// A linear scan of the event's subscriptions that returns the first match on id, or null
		// when the event has none with that id. Unlike the methods above, it does not reattach the
		// event first.
		Iterator<Subscription> subscriptions = getEvent(eventId).getSubscriptionIterator();
		while (subscriptions.hasNext()) {
			Subscription subscription = subscriptions.next();
			if (subscription.getId() == subscriptionId) {
				return subscription;
			}
		}
		return null;
	}

	@Override
	public long generateUniqueId() {
		return getSpringJDBCDAO().newPrimaryKey();
	}

	@Override
	public int getEventCount(DateRange dateRange, Long nodeId) {
		return getEventDAO().getEventCount(dateRange, nodeId);
	}

	@Override
	public int getDomainEventCount(String domain, DateRange dateRange) {
		return getEventDAO().getDomainEventCount(domain, dateRange);
	}

	@Override
	public CompanyDomainSummary[] getDomains(DateRange dateRange, long nodeId) {
		return getEventDAO().getDomains(dateRange, nodeId);
	}

	@Override
	public EventCountBySender[] getEventCountBySender(SortType sortType,
			SortOrder sortOrder, DateRange dateRange, Long nodeId) {
		return getEventDAO().getEventCountBySender(sortType, sortOrder, dateRange, nodeId);
	}

	@Override
	public List<Event> getEventsByIncidentId(String incidentId) {
		return getEventDAO().getEventsByIncidentId(incidentId);
	}
	
	@Override
	public List<Event> getEventsByNode(Node node) {
		return getEventDAO().getEventsByNode(node);
	}

	@Override
	public List<String> getIncidentsByNode(Node node) {
		return getEventDAO().getIncidentsByNode(node);
	}

	@Override
	public List<String> getInactiveContinuationsByNode(long nodeId, int inactiveState) {
		return getEventDAO().getInactiveContinuationsByNode(nodeId, inactiveState);
	}
	
	@Override
	public List<Event> getAllEvents() {
		return getEventDAO().getAllEvents();
	}
	
	@Override
	public List<Event> findEvents(SearchCriteria searchCriteria, Person person) {
		//sync up the person object
		getPersonService().saveOrUpdatePerson(person);
		final Organization org = person.getOrganization();
		// The person's organization limits which events the filter can return.
		return getEventDAO().filterEvents(org, searchCriteria);
	}
	

	@Override
	public EventsPage getPageOfEvents(SearchCriteria criteria, Person person,
			int startIndex, int count) {
		// Unlike findEvents, the person is not saved or updated before the organization is read;
		// startIndex and count go to the DAO unchanged.
		final Organization org = person.getOrganization();
		return getEventDAO().filterEvents(org, criteria, startIndex, count);
	}
	
	public List<Object> registerRequired() {
		// Only the event DAO and the notification service are listed as required; the other
		// injected collaborators are not.
		return createRequiredList(new Object[]{getEventDAO(), getNotificationService()});
	}

	/**
	 * Not supported for incidents; always returns false.
	 */
	@Override
	public boolean deliveredIncident(String incidentId) {
		return false;
	}

	/**
	 * Delink all of the events associated with an internal incidentId
	 */
	@Override
	public boolean delinkIncident(String incidentId) {
		// Returns true whether or not any events or nodes were found for the incident.
		sendDeleteIncident(incidentId);
		return true;
	}

	/**
	 * Has the DAO populate the recipient response statistics for an event.
	 */
	@Override
	public int populateRecipientResponseStatistics(long eventId) {
		return getEventDAO().populateRecipientResponseStatistics(eventId);
	}

	@Override
	public List<Event> getEventsByIncident(String incidentId) {
		// Same DAO call as getEventsByIncidentId.
		return getEventDAO().getEventsByIncidentId(incidentId);
	}

	@Override
	public EventDomain getEventDomain(long id) {
		return getEventDAO().getEventDomain(id);
	}

	@Override
	public List<EventDomain> getEventDomainsWithMessaging(
			Organization organization) {
		return getEventDAO().getMessagingEventDomainsByOrg(organization);
	}

	public CommodityDAO getCommodityDAO() {
		return commodityDAO;
	}

	public void setCommodityDAO(CommodityDAO commodityDAO) {
		this.commodityDAO = commodityDAO;
	}

	public void setEventDAO(EventDAO eventDAO) {
		this.eventDAO = eventDAO;
	}

	public EventDAO getEventDAO() {
		return eventDAO;
	}

	public NotificationService getNotificationService() {
		return notificationService;
	}

	public void setNotificationService(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	public PersonService getPersonService() {
		return personService;
	}

	public void setPersonService(PersonService personService) {
		this.personService = personService;
	}

	public SpringJDBCDAOImpl getSpringJDBCDAO() {
		return springJDBCDAO;
	}

	public void setSpringJDBCDAO(SpringJDBCDAOImpl springJDBCDAO) {
		this.springJDBCDAO = springJDBCDAO;
	}

	public MessageDAO getMessageDAO() {
		return messageDAO;
	}

	public void setMessageDAO(MessageDAO messageDAO) {
		this.messageDAO = messageDAO;
	}

	public AuditService getAuditService() {
		return auditService;
	}

	public void setAuditService(AuditService auditService) {
		this.auditService = auditService;
	}

	@Override
	public void addActiveContinuation(String continuationClassName, long eventId) {
		getEventDAO().addActiveContinuation(continuationClassName, eventId);
	}

	@Override
	public void removeActiveContinuation(String continuationClassName,
			long eventId) {
		getEventDAO().removeActiveContinuation(continuationClassName, eventId);		
	}

	@Override
	public void removeAllActiveContinuations(long eventId) {
		getEventDAO().removeAllActiveContinuations(eventId);
	}
	
}

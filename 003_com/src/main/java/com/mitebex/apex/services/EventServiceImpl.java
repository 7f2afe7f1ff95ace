/*
 * Manages events and their notifications on top of an event DAO, and turns admin actions into bus
 * messages. addEvent builds an event from a token table in a fixed order: it resolves the domain,
 * fills commodity data, attaches the event to get an id, derives the incident id, optionally binds
 * a conference, persists, and injects an event message. Kill, suspend and resume are never applied
 * to the event directly; each is sent as a message through the message DAO. updateEvents first
 * narrows the ids to one organization. Notifications are built by createNotificationForEvent from
 * commodity flags, which handleEventConclusion reuses for completion notices. Most read methods
 * pass straight through to the DAO, and every collaborator arrives through a setter.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.ProcessAuditEvent;
import com.mitebex.apex.component.communication.CommodityField;
import com.mitebex.apex.component.communication.EventCommodity;
import com.mitebex.apex.component.communication.messages.EventDeleteMessage;
import com.mitebex.apex.component.communication.messages.EventResumeMessage;
import com.mitebex.apex.component.communication.messages.EventSuspendMessage;
import com.mitebex.apex.component.communication.messages.GenerateNotificationsMessage;
import com.mitebex.apex.component.hub.MessageTransformer;
import com.mitebex.apex.component.node.NodeComponentContext;
import com.mitebex.apex.dao.CommodityDAO;
import com.mitebex.apex.dao.EventDAO;
import com.mitebex.apex.dao.MessageDAO;
import com.mitebex.apex.dao.jdbc.SpringJDBCDAOImpl;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.event.EventImpl;
import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.messaging.Conference;
import com.mitebex.apex.model.notifications.NotificationEventContext;
import com.mitebex.apex.model.notifications.NotificationPriority;
import com.mitebex.apex.model.notifications.NotificationType;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.notifications.source.SourceNotificationImpl;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.services.node.ConferenceService;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.services.view.SubscriptionService;
import com.mitebex.foundation.audit.AuditEvent;
import com.mitebex.foundation.component.communication.MessageBusMessage;
import com.mitebex.foundation.type.Priority;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.reb.client.event.EventAdminAction;
import com.quabelor.reb.services.activityupdates.ActivityUpdatesService;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.log4j.Logger;

public class EventServiceImpl extends TelviRoObject implements EventService {
    /**
     * Used only by addEvent to build generated incident ids. Event id 42 gives "INCIDENT_ID-42",
     * or "ops-INCIDENT_ID-42" when the tokens carry incident_id_prefix "ops-".
     */
    private static final String INCIDENT_ID_PREFIX = "INCIDENT_ID-";

    private CommodityDAO commodityDAO;
    private EventDAO eventDAO;
    private NotificationService notificationService;
    private SubscriptionService subscriptionService;
    private PersonService personService;
    /**
     * Only generateUniqueId uses this, to draw new primary keys.
     */
    private SpringJDBCDAOImpl springJDBCDAO;
    private MessageDAO messageDAO;
    private AuditService auditService;
    private ConferenceService conferenceService;
    /**
     * Supplies completion targets and device filter names for handleEventConclusion, keyed by the
     * event's presentation id.
     */
    private ActivityUpdatesService activityUpdatesService;


    /**
     * Binds the logger to this class, so logInfo, logWarn and logString output from this service
     * falls under its category.
     */
    public EventServiceImpl() {
        super();
        setLogger(Logger.getLogger(EventServiceImpl.class));
    }

    /**
     * Plain pass-through. Several methods below call it before reading an event's notifications or
     * subscriptions.
     */
    public void saveOrUpdateEvent(Event event) {
        getEventDAO().saveOrUpdateEvent(event);
    }

    /**
     * Callers should carry on with the returned instance rather than the argument. addEvent
     * reassigns its local for this reason and then reads the new id from it.
     */
    public Event attachEvent(Event event) {
        return getEventDAO().attachEvent(event);
    }

    public void persistEvent(Event event) {
        getEventDAO().persistEvent(event);
    }

    public Event getEvent(long eventID) {
        return getEventDAO().getEvent(eventID);
    }


    /**
     * eventIdsInOrg treats a null result as "not in this organization" and drops the id.
     */
    public Event getEventInOrg(long eventId, long orgId) {
        return getEventDAO().getEventInOrg(eventId, orgId);
    }

    /**
     * Fills the caller's map with clones of each non-null commodity field, so the caller gets its
     * own field objects rather than the event's. Keys already in the map are overwritten, and null
     * fields are skipped. When no event exists the map is left as it was and null is returned. The
     * map must be non-null whenever the event is found.
     */
    public Event getEvent(long eventID, Map<String, CommodityField> commodities) {
        Event event = getEvent(eventID);
        if (event != null) {
            Map<String, CommodityField> coms = event.getEventCommodity().getData();
            Set<String> keys = coms.keySet();
            for (String key : keys) {
                CommodityField f = coms.get(key);
                if (f != null) {
                    commodities.put(key, f.clone());
                }
            }
        }
        return event;
    }


    /**
     * Returns a fresh, unsaved event with no id. addEvent fills it, and attachEvent is what
     * assigns the id.
     */
    public Event createEvent() {
        return new EventImpl();
    }


    /**
     * Throws TelviRoInvalidArgumentException for an unknown id. The overload it calls takes origin
     * before lastActionUser, so the arguments are swapped on purpose in the call below.
     */
    public void sendDeleteEvent(long eventId, String lastActionUser, String origin) {
        Event event = getEventDAO().getEvent(eventId);
        if (event == null) {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.EVENT_NOT_EXIST, new Object[]{eventId}));
        }
        sendDeleteEvent(event, origin, lastActionUser);
    }

    /**
     * Records an EVENT_COMPLETED audit entry before injecting the delete message. The event's
     * domain and that domain's organization must be non-null, because the company name is read
     * through them. That is why terminateMigratedInFlightEvents fills a missing domain first.
     */
    public void sendDeleteEvent(Event event, String origin, String lastActionUser) {
        EventDeleteMessage message = new EventDeleteMessage(event);
        message.setOrigin(origin);
        message.setLastActionUser(lastActionUser);
        message.setCompanyName(event.getDomain().getOrganization().getName());
        ProcessAuditEvent auditEvent = ProcessAuditEvent.createEvent(event.getId(), TelviRoAuditEventType.EVENT_COMPLETED, Long.valueOf(event.getCompanyId()));
        getAuditService().saveOrUpdateAuditEvent(auditEvent);
        getMessageDAO().injectMessage(message);
    }

    /**
     * Deletes every migrated in-flight event, with "MGT_SYS" as both origin and user. A missing
     * domain is resolved first. If findEventDomain throws for one event, the loop stops and later
     * events are not deleted. Events handled earlier have already had their messages injected.
     */
    public void terminateMigratedInFlightEvents() {
        List<Event> events = eventDAO.getMigratedInFlightEvents();
        if (events != null) {
            for (Event event : events) {
                if (event.getDomain() == null) {
                    event.setDomain(findEventDomain(event));
                }
                sendDeleteEvent(event, "MGT_SYS", "MGT_SYS");
            }
        }
    }

    /**
     * A null list does nothing. Each string goes through Long.parseLong, so a non-numeric entry
     * throws NumberFormatException, and so does an unknown id via the id overload. Either way the
     * loop stops, and ids before it have already been sent.
     */
    public void sendDeleteEvents(List<String> eventIds, String lastActionUser, String origin) {
        if (eventIds == null) {
            return;
        }
        for (String idString : eventIds) {
            long id = Long.parseLong(idString);
            sendDeleteEvent(id, lastActionUser, origin);
        }
    }

    /**
     * Set form used by updateEvents. Null elements are skipped, and an unknown id still throws
     * from the id overload.
     */
    @SuppressWarnings({"ConstantConditions"})
    @Override
    public void sendDeleteEvents(Set<Long> eventIds, String lastActionUser, String origin) {
        if (eventIds == null) {
            return;
        }

        for (Long eventId : eventIds) {
            if (eventId != null) {
                sendDeleteEvent(eventId.longValue(), lastActionUser, origin);
            }
        }
    }

    /**
     * Deletes the incident's non-terminated events in batches. All events without a node go into
     * one delete message, which is injected first. Then one message is built per node. For
     * example, A and B on node 1, C on node 2 and D with no node give three messages: {D}, {A,B}
     * and {C}. The order of the per-node messages follows HashMap iteration, so it is not fixed. A
     * null or empty event list only logs.
     */
    public void sendDeleteIncident(String incidentId) {

        List<MessageBusMessage> result = new ArrayList<>();

        List<Event> events = getNonTerminatedEventsByIncident(incidentId);
        Map<Long, List<Event>> node2Events = new HashMap<>();
        List<Long> orphanEvents = new ArrayList<>();

        if (events != null && !events.isEmpty()) {
            for (Event event : events) {
                if (event.getNode() == null) {
                    orphanEvents.add(event.getId());
                }
            }

            // Created lazily, so no orphan message is injected when every event has a node.
            EventDeleteMessage omsg = null;
            for (Long eventId : orphanEvents) {
                if (omsg == null) {
                    omsg = new EventDeleteMessage(incidentId);
                }
                omsg.addEventId(eventId);
            }
            if (omsg != null) {
                getMessageDAO().injectMessage(omsg);
            }

            for (Event event : events) {
                if (event != null && event.getNode() != null) {
                    long nodeId = event.getNode().getId();
                    // Groups the events by node id. The list is put back into the map each time,
                    // which covers the first event seen for a node.
                    List<Event> savedEvents = node2Events.get(nodeId);
                    if (savedEvents == null) {
                        savedEvents = new ArrayList<>();
                    }
                    savedEvents.add(event);
                    node2Events.put(nodeId, savedEvents);
                }
            }

            Set<Long> nodeIds = node2Events.keySet();
            EventDeleteMessage msg;
            for (Long nodeId : nodeIds) {
                msg = new EventDeleteMessage(incidentId);
                List<Event> savedEvents = node2Events.get(nodeId);
                for (Event savedEvent : savedEvents) {
                    msg.addEventId(savedEvent.getId());
                }
                // The per-node messages are collected here and injected only after all of them are
                // built.
                result.add(msg);
            }

            for (MessageBusMessage message : result) {
                getMessageDAO().injectMessage(message);
            }
        } else {
            logInfo(LogMessages.INCIDENT_HAS_NO_NONTERMINATED_EVENTS, new Object[] {incidentId});
        }
    }

    public List<Recipient> getRealRecipients(Organization org, List<String> names) {
        return getNotificationService().getRealRecipients(org, names);
    }

    public List<Recipient> getRecipients(Organization org, List<String> names) {
        return getNotificationService().getRecipients(org, names);
    }

    /**
     * The event is saved or updated before its notification copies are read. Stakeholders from
     * each notification are appended without de-duplication, so a stakeholder on two notifications
     * appears twice.
     */
    public List<String> getEventStakeHolders(Event event) {

        saveOrUpdateEvent(event);
        List<String> stakeHolders = new ArrayList<>();
        Set<SourceNotification> notifications = event.getCopySourceNotifications();
        for (SourceNotification notification : notifications) {
            stakeHolders.addAll(getNotificationService().getStakeHoldersForNotification(notification));

        }
        return stakeHolders;
    }

    /**
     * eventId must name an existing event, because the result of getEvent is dereferenced
     * directly. The event itself performs the delink, using the notification service.
     */
    public void delinkRecipients(long eventId, List<String> targetNames, NodeComponentContext nodeComponentContext) {
        Event event = getEvent(eventId);
        event.delink(targetNames, nodeComponentContext, getNotificationService());
    }

    /**
     * Unlike the other delink methods, this one works by id alone and never loads the event.
     */
    public void delinkAll(final long eventId) {
        getNotificationService().delinkEventNotifications(eventId);
    }

    /**
     * Same precondition as delinkRecipients. The event records delivery for the named targets.
     */
    public void deliverRecipients(long eventId, List<String> targetNames, NodeComponentContext nodeComponentContext) {
        Event event = getEvent(eventId);
        event.delivered(targetNames, nodeComponentContext, getNotificationService());

    }

    /**
     * Same precondition: the id must exist.
     */
    public void deliveredAll(long eventId, NodeComponentContext nodeComponentContext) {
        Event event = getEvent(eventId);
        event.deliveredAll(nodeComponentContext);
    }


    /**
     * For each notification copy, delinks all of its stakeholders from the event. It sends no
     * message and does not itself change the event's status.
     */
    public void terminateEvent(long eventId, NodeComponentContext nodeComponentContext) {
        Event event = getEvent(eventId);
        // look at event and see if there are some stake holders associated with the notifications
        Set<SourceNotification> notifications = event.getCopySourceNotifications();
        for (SourceNotification notification : notifications) {
            List<String> recipients = getNotificationService().getStakeHoldersForNotification(notification);
            // delink them
            getNotificationService().delink(eventId, notification.getId(), recipients, nodeComponentContext, false);
        }
    }

    /**
     * Non-numeric strings throw NumberFormatException from Long.parseLong and stop the loop.
     */
    public void suspendEvents(List<String> eventIds, String lastActionUser) {
        if (eventIds == null) {
            return;
        }
        for (String idString : eventIds) {
            long id = Long.parseLong(idString);
            suspendEvent(id, lastActionUser);
        }
    }

    /**
     * Null ids are skipped.
     */
    public void suspendEvents(Set<Long> eventIds, String lastActionUser) {
        if (eventIds == null) {
            return;
        }
        for (Long eventId : eventIds) {
            if (eventId != null) {
                suspendEvent(eventId, lastActionUser);
            }
        }
    }

    /**
     * Suspension is requested by message, keyed by incident id and event id. An unknown id is
     * silently ignored here, whereas sendDeleteEvent throws.
     */
    public void suspendEvent(long eventId, String lastActionUser) {
        Event event = getEvent(eventId);
        if (event != null) {
            getMessageDAO().injectMessage(new EventSuspendMessage(event.getIncidentId(), eventId, lastActionUser));
        }
    }


    /**
     * Non-numeric strings throw NumberFormatException and stop the loop.
     */
    public void resumeEvents(List<String> eventIds, String lastActionUser) {
        if (eventIds == null) {
            return;
        }
        for (String idString : eventIds) {
            long id = Long.parseLong(idString);
            resumeEvent(id, lastActionUser);
        }
    }

    /**
     * Null ids are skipped.
     */
    public void resumeEvents(Set<Long> eventIds, String lastActionUser) {
        if (eventIds == null) {
            return;
        }
        for (Long eventId : eventIds) {
            if (eventId != null) {
                resumeEvent(eventId, lastActionUser);
            }
        }
    }

    /**
     * Mirrors suspendEvent: a resume message for existing events, and nothing for unknown ids.
     */
    public void resumeEvent(long eventId, String lastActionUser) {
        Event event = getEvent(eventId);
        if (event != null) {
            getMessageDAO().injectMessage(new EventResumeMessage(event.getIncidentId(), eventId, lastActionUser));
        }
    }

    /**
     * The DAO returns candidate subscriptions. Only those whose isRelated check passes for this
     * event are added to it.
     */
    public void populateSubscriptionForEvent(Event event) {
        saveOrUpdateEvent(event);
        List<Subscription> subscriptions = getEventDAO().getRelatedSubscriptions(event);

        for (Subscription subscription : subscriptions) {
            if (subscription.isRelated(event)) {
                event.addSubscription(subscription);
            }
        }
    }

    /**
     * Uses the event's own priority, with no recipients and no device filters.
     */
    public SourceNotification createNotificationForEvent(long eventId) {
        return createNotificationForEvent(eventId, null, null, null);
    }

    /**
     * Builds a source notification from the event's commodity flags. overrideDeviceRestrictions is
     * audited and turns on both the timeframe override and ignoring device delays.
     * escalationOverride sets the escalation override to "0". A null priority falls back to the
     * event's priority. Recipients and device filters are applied only when they are non-empty.
     * The notification is added to the event and saved before the event itself is saved.
     */
    public SourceNotification createNotificationForEvent(long eventId, NotificationPriority priority, List<String> recipients, Set<String> deviceFilters) {

        Event event = getEvent(eventId);

        boolean overrideDeviceHandling = event.getEventCommodity().getBooleanValue("overrideDeviceRestrictions");

        if (overrideDeviceHandling) {
            // Audit the fact that device handling is disabled
            ProcessAuditEvent auditEvent = ProcessAuditEvent.createEvent(eventId, TelviRoAuditEventType.SCRIPT_REPORT, Long.valueOf(event.getCompanyId()));
            auditEvent.setAuditMessage(com.mitebex.apex.component.broker.process.scriptObjects.LogMessages.OVERRIDE_DEVICE_RESTRICTIONS.getLogMessage() );
            auditService.saveOrUpdateAuditEvent(auditEvent);
        }

        boolean escalationOverride = event.getEventCommodity().getBooleanValue("escalationOverride");

        SourceNotification notification = new SourceNotificationImpl();
        notification.setEvent(event);

        notification.setCompanyName(event.getCompanyName());
        if (priority != null) {
            notification.setPriority(priority);
        } else {
            notification.setPriority(NotificationPriority.valueOf(event.getPriority()));
        }
        notification.setTimeframeOverride(overrideDeviceHandling);
        notification.setIgnoreDeviceDelays(overrideDeviceHandling);
        if (escalationOverride) {
            notification.setEscalationOverride("0");
        }

        if (recipients != null && recipients.size() > 0) {
            notification.link(recipients);
        }

        if (deviceFilters != null && deviceFilters.size() > 0) {
            notification.setDeviceFilters(deviceFilters);
        }

        event.addSourceNotification(notification);
        getNotificationService().saveOrUpdateSourceNotification(notification);

        saveOrUpdateEvent(event);

        return notification;
    }

    /**
     * The event is saved or updated first. Ids come back as decimal strings in the order of the
     * subscription iterator.
     */
    public List<String> getSubscriptionIdsForEvent(Event event) {
        saveOrUpdateEvent(event);
        List<String> subscriptionIds = new ArrayList<>();

        Iterator<Subscription> subscriptionIter = event.getSubscriptionIterator();
        while (subscriptionIter.hasNext()) {
            Subscription subscription = subscriptionIter.next();
            subscriptionIds.add(Long.toString(subscription.getId()));
        }

        return subscriptionIds;
    }

    /**
     * Linear scan of the event's subscriptions. Returns null when none matches. The event id must
     * exist.
     */
    public Subscription getSubscriptionForEvent(long eventId, long subscriptionId) {
        Event event = getEvent(eventId);

        Iterator<Subscription> subscriptionIter = event.getSubscriptionIterator();
        while (subscriptionIter.hasNext()) {
            Subscription subscription = subscriptionIter.next();
            if (subscription.getId() == subscriptionId) {
                return subscription;
            }
        }

        return null;
    }

    /**
     * Keys come from the JDBC DAO's primary-key source, not from the event DAO.
     */
    public long generateUniqueId() {
        return getSpringJDBCDAO().newPrimaryKey();
    }

    public List<Event> getEventsByIncidentId(String incidentId) {
        return getEventDAO().getEventsByIncidentId(incidentId);
    }

    @Override
    public List<Event> getEventsByIncidentIdInOrg(String incidentId, long orgId) {
        return getEventDAO().getEventsByIncidentIdInOrg(incidentId, orgId);
    }

    public List<Event> getEventsByNode(Node node) {
        return getEventDAO().getEventsByNode(node);
    }

    public List<String> getIncidentsByNode(Node node) {
        return getEventDAO().getIncidentsByNode(node);
    }

    public List<String> getInactiveContinuationsByNode(long nodeId,
                                                       int maxIncidents) {
        return getEventDAO().getInactiveContinuationsByNode(nodeId, maxIncidents);
    }

    public List<Event> getAllEvents() {
        return getEventDAO().getAllEvents();
    }

    /**
     * The user is saved or updated before the search. The search is scoped to that user's
     * organization.
     */
    public List<Event> findEvents(SearchCriteria criteria, Person user) {
        getPersonService().saveOrUpdatePerson(user);
        Organization org = user.getOrganization();
        return getEventDAO().filterEvents(org, criteria);
    }

    /**
     * Same organization scoping as findEvents, but the person is not saved first.
     */
    public EventDAO.EventsPage getPageOfEvents(SearchCriteria criteria, Person user, int pageNumber, int pageSize) {
        Organization org = user.getOrganization();
        return getEventDAO().filterEvents(org, criteria, pageNumber, pageSize);
    }

    /**
     * Lists the event DAO and notification service as this service's required collaborators. The
     * other injected services are not in this list.
     */
    @SuppressWarnings({"AccessingNonPublicFieldOfAnotherObject"})
    public List<Object> registerRequired() {
        return createRequiredList(new Object[]{
                getEventDAO(), getNotificationService()});
    }

    /**
     * Reports false for every incident and does nothing else.
     */
    public boolean deliveredIncident(String incidentId) {
        return false;
    }

    /**
     * Always reports true once the delete messages have been injected. An incident with no live
     * events still returns true after only a log entry.
     */
    public boolean delinkIncident(String incidentId) {
        sendDeleteIncident(incidentId);
        return true;
    }

    public int populateRecipientResponseStatistics(long eventId) {
        return getEventDAO().populateRecipientResponseStatistics(eventId);
    }

    /**
     * Same DAO call as getEventsByIncidentId.
     */
    public List<Event> getEventsByIncident(String incidentId) {
        return getEventDAO().getEventsByIncidentId(incidentId);
    }

    /**
     * sendDeleteIncident uses this, so events already terminated are never sent delete messages.
     */
    public List<Event> getNonTerminatedEventsByIncident(String incidentId) {
        return getEventDAO().getNonTerminatedEventsByIncidentId(incidentId);
    }

    @Override
    public long getEventIdByPersonNotificationId(long personNotificationId) {
        return eventDAO.getEventIdByPersonNotificationId(personNotificationId);
    }

    @Override
    public Long getEventOwner(long eventId) {
        return eventDAO.getEventOwner(eventId);
    }

    public EventDomain getEventDomain(long eventDomainID) {

        return getEventDAO().getEventDomain(eventDomainID);
    }

    public List<EventDomain> getEventDomainsWithMessaging(Organization org) {

        return getEventDAO().getMessagingEventDomainsByOrg(org);
    }

    /**
     * Short form with no application, message panel, presentation or conference.
     */
    public Event addEvent(long companyId, String companyName, String senderTargetName, String domainName, Hashtable<String, String> eventTokens) {
        return addEvent(companyId, companyName,  null, null, senderTargetName, domainName, null, null, eventTokens, false, null);
    }

    /**
     * eventTokens must be non-null. The domain is resolved from the company and domain name, and
     * findEventDomain may throw if no domain and no default are found. A supplied xm_priority goes
     * through Priority.valueOf, and a supplied incident_id is kept exactly as given.
     */
    public Event addEvent(long companyId, String companyName, String applicationName, String messagePanelName,
                          String senderTargetName, String domainName, Long messagePanelId, Long presentationId, Hashtable<String, String> eventTokens,
                          boolean isConferenceBridge, Long conferenceId) {
        Event event = createEvent();
        event.setCompanyId(companyId);
        event.setCompanyName(companyName);
        event.setApplicationName(applicationName);
        event.setMessagePanelName(messagePanelName);
        event.setSender(senderTargetName);
        event.setDomainName(domainName);
        event.setDomain(findEventDomain(event));
        event.setMessagePanelId(messagePanelId);
        event.setPresentationId(presentationId);
        event.setLastActionUser(senderTargetName);

        if (eventTokens.containsKey("xm_priority")) {
            event.setPriority(Priority.valueOf(eventTokens.get("xm_priority")));
        }

        // Records whether the caller chose the incident id. If not, a placeholder is used until
        // the event has an id.
        boolean hasIncidentId = false;
        if (eventTokens.containsKey("incident_id")) {
            event.setIncidentId(eventTokens.get("incident_id"));
            hasIncidentId = true;
        }

        // The transformer turns the flat tokens into lists. Special data is copied into the
        // commodity first, and recipients are gathered into one "recipients" list. Special keys
        // are then removed, so they are not stored a second time by the loop below.
        MessageTransformer messageTransformer = new MessageTransformer();
        Hashtable<String, List<String>> listTokens = messageTransformer.transformEventDataList(eventTokens);

        Hashtable<String, String> specialTokens = messageTransformer.extractSpecialData(listTokens);

        for (String key : specialTokens.keySet()) {
            event.getEventCommodity().addData(key, specialTokens.get(key));
        }

        List<String> recipients = new ArrayList<>();
        messageTransformer.extractRecipientList(listTokens, recipients);

        event.getEventCommodity().addData("recipients", recipients);

        messageTransformer.removeSpecialDataKeys(listTokens);

        // A one-element list is stored as a single value and longer lists as lists. For example,
        // "color" with ["red"] becomes "red", while ["a","b"] stays a list.
        for (String key : listTokens.keySet()) {
            if (listTokens.get(key).size() == 1) {
                event.getEventCommodity().addData(key, listTokens.get(key).get(0));
            } else {
                event.getEventCommodity().addData(key, listTokens.get(key));
            }
        }

        // Gives the event a non-null incident id during validation and attach. It is replaced
        // below once the id is known.
        if (!hasIncidentId) {
            event.setIncidentId(UUID.randomUUID().toString());
        }

        event.finalValidateTokens(auditService);
        // Attach event so it gets an id to save against.
        event = attachEvent(event);

        // Only generated ids are rewritten. For id 42 with incident_id_prefix "ops-", the result
        // is "ops-INCIDENT_ID-42". Without a prefix it is "INCIDENT_ID-42".
        if (!hasIncidentId) {
            if (eventTokens.containsKey("incident_id_prefix")) {
                event.setIncidentId(eventTokens.get("incident_id_prefix") + INCIDENT_ID_PREFIX + Long.toString(event.getId()));
            } else {
                event.setIncidentId(INCIDENT_ID_PREFIX + Long.toString(event.getId()));
            }
        }

        // A null conferenceId creates a hosted bridge for this event. An id that cannot be found
        // also falls back to creating a new bridge.
        if (isConferenceBridge) {
            Conference conference = null;
            if (conferenceId == null) {
                conference = getConferenceService().createHostedConferenceBridge(event.getId());
            } else {
                conference = getConferenceService().findByConferenceId(conferenceId);
                if (conference == null) {
                    conference = getConferenceService().createHostedConferenceBridge(event.getId());
                }
            }
            event.setConference(conference);
        }

        // The event is persisted before the event message is injected. The instance returned is
        // the attached one.
        persistEvent(event);

        notificationService.injectEventMessage(event);
        return event;
    }

    /**
     * Reverses the commodity data into flat string tokens. A multi-valued field is joined with its
     * companion "<key>-list-item-delimiter" field. For example, ["a","b"] with ";" becomes "a;b".
     * Without a delimiter field, a "," delimiter token is added and the field's own string form is
     * used. Because the companion field is itself in the map, it is also emitted as a token.
     * Hashtable rejects null values, so every field and its string form must be non-null.
     */
    public Hashtable<String, String> extractTokens(Event event) {
        EventCommodity commodity = event.getEventCommodity();
        Map<String, CommodityField> tokens = commodity.getData();

        Hashtable<String, String> eventTokens = new Hashtable<>();
        for (String tokenKey : tokens.keySet()) {
            CommodityField tokenValue = tokens.get(tokenKey);


            if (tokenValue.getValues().size() > 1) {
                CommodityField delimiter = tokens.get(tokenKey + "-list-item-delimiter");
                if (delimiter != null) {
                    eventTokens.put(tokenKey, StringUtility.join(tokenValue.getValues(), delimiter.getStringRepresentationOfValue()));
                } else {
                    eventTokens.put(tokenKey + "-list-item-delimiter", ",");
                    eventTokens.put(tokenKey, tokenValue.getStringRepresentationOfValue());
                }
            } else {
                eventTokens.put(tokenKey, tokenValue.getStringRepresentationOfValue());
            }
        }

        return eventTokens;
    }

    /**
     * The setters store references without checks. Most methods reach collaborators through these
     * getters, but a few read the fields directly.
     */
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

    public ActivityUpdatesService getActivityUpdatesService() {
        return activityUpdatesService;
    }

    public void setActivityUpdatesService(ActivityUpdatesService activityUpdatesService) {
        this.activityUpdatesService = activityUpdatesService;
    }


    /**
     * The continuation methods below pass straight through to the event DAO, keyed by incident id
     * and node id.
     */
    public void addActiveContinuation(String incidentId, long nodeId) {
        getEventDAO().addActiveContinuation(incidentId, nodeId);
    }

    public void removeActiveContinuation(String incidentId, long nodeId) {
        getEventDAO().removeActiveContinuation(incidentId, nodeId);
    }

    public void removeAllActiveContinuations(long nodeId) {
        getEventDAO().removeAllActiveContinuations(nodeId);
    }

    /**
     * Returns the event's existing domain unchanged. Otherwise it looks the domain up by name with
     * the company id, then with the company name. Failing both, it audits UNDEFINED_DOMAIN, logs a
     * warning and takes the company's default domain. If there is no default either, it audits
     * UNDEFINED_DEFAULT_DOMAIN and throws TelviRoInvalidStateException. The result is not stored
     * on the event; callers do that.
     */
    public EventDomain findEventDomain(Event event) {
        EventDomain eventDomain = event.getDomain();
        if (eventDomain == null) {
            // Try the company lookup by id first, then by name
            eventDomain = getSubscriptionService().getEventDomainByName(event.getDomainName(), event.getCompanyId());

            if (eventDomain == null) {
                eventDomain = getSubscriptionService().getEventDomainByName(event.getDomainName(), event.getCompanyName());

            }

            if (eventDomain == null) {
                AuditEvent audit = ProcessAuditEvent.createEvent(event.getId(), TelviRoAuditEventType.UNDEFINED_DOMAIN, event.getDomainName(), Long.valueOf(event.getCompanyId()));
                getAuditService().saveOrUpdateAuditEvent(audit);
                logWarn(LogMessages.UNDEFINED_DOMAIN, new Object[0]);
                eventDomain = getSubscriptionService().getDefaultEventDomain(event.getCompanyId());

                if (eventDomain == null) {
                    audit = ProcessAuditEvent.createEvent(event.getId(), TelviRoAuditEventType.UNDEFINED_DEFAULT_DOMAIN, Long.valueOf(event.getCompanyId()));
                    getAuditService().saveOrUpdateAuditEvent(audit);
                    throw new TelviRoInvalidStateException(logString(LogMessages.UNDEFINED_DEFAULT_DOMAIN, new Object[0]));
                }
            }
        }
        // Touches the predicates collection and discards the count, so the collection has been
        // accessed before the domain is returned.
        eventDomain.getPredicates().size();
        return eventDomain;
    }

    public EventStatus getEventStatus(long eventId) {
        return getEventDAO().getEventStatus(eventId);
    }

    public List<Event> getEventWithActiveConferencesByMessagePanelId(long panelId) {
        return getEventDAO().getEventWithActiveConferencesByMessagePanelId(panelId);
    }

    /**
     * Acts only for application messages that are not dev messages and have a presentation id.
     * context is checked only on that path. Completion targets become the recipients of a
     * HIGH-priority notification, restricted to the presentation's device filters. If there are no
     * targets, nothing is created.
     */
    public void handleEventConclusion(Event event, NotificationEventContext context) {
      if (event == null) {
        throw new IllegalArgumentException("event null");
      }
      if ( event.isApplicationMessage() && !event.isDevMessage() &&  event.getPresentationId() != null) {
        if (context == null) {
          throw new IllegalArgumentException("context null");
        }
        List<String> recipients = new ArrayList<>(activityUpdatesService.retrieveCompletionTargets(event.getPresentationId().longValue()));
        if (recipients != null && !recipients.isEmpty()) {
          Set<String> deviceFilter = new HashSet<>(getActivityUpdatesService().retrieveDeviveFilterNames(event.getPresentationId().longValue()));
          SourceNotification notification = createNotificationForEvent(event.getId(), NotificationPriority.HIGH, recipients, deviceFilter);
          notification.setType(NotificationType.CONCLUSION);
          // Runs the notification at the current time with its own out-of-coverage setting. Any
          // message returned is posted through the node component context.
          GenerateNotificationsMessage notifyMessage = getNotificationService().performNotification(notification.getId(), new Date(), notification.isAllowOutOfCoverageNotifications());
          if (notifyMessage != null) {
            context.getNodeComponentContext().post(notifyMessage);

          }
        }
      }
    }

    /**
     * Same save as saveOrUpdateEvent, but hands back the very instance passed in.
     */
    public Event persistNow(Event event) {
        getEventDAO().saveOrUpdateEvent(event);
        return event;
    }

    /**
     * Ids outside the organization are dropped before any action is taken. KILL, SUSPEND and
     * RESUME map to delete, suspend and resume messages, and any other action does nothing. A null
     * set stays null, and each handler returns early on it.
     */
    public void updateEvents(long orgId, String userId, String origin, EventAdminAction action, Set<Long> eventIds) {
        eventIds = eventIdsInOrg(orgId, eventIds);
        switch (action) {
            case KILL:
                sendDeleteEvents(eventIds, userId, origin);
                break;
            case SUSPEND:
                suspendEvents(eventIds, userId);
                break;
            case RESUME:
                resumeEvents(eventIds, userId);
                break;
            default:
                break;
        }
    }

    /**
     * Returns a new set in input order, skipping nulls and ids not found in the organization, with
     * one DAO lookup per id. For example, {5, null, 9}, where 9 belongs to another organization,
     * gives {5}.
     */
    private Set<Long> eventIdsInOrg(long orgId, Set<Long> eventIds) {
        if (eventIds == null) {
            return null;
        }
        Set<Long> result = new LinkedHashSet<>();
        for (Long eventId : eventIds) {
            if (eventId != null && getEventInOrg(eventId.longValue(), orgId) != null) {
                result.add(eventId);
            }
        }
        return result;
    }

}

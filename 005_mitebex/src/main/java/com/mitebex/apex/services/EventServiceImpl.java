/*
 * Implements the event service by passing storage and queries to EventDAO, recipient and
 * stakeholder work to NotificationService, and state changes (delete, suspend, resume) to messages
 * injected through MessageDAO. The bulk methods parse string ids and loop over the single-event
 * versions. Incident deletion sorts an incident's events by node so that each node gets its own
 * delete message, and events without a node share one extra message. Several methods save the
 * event before reading its associations. The collaborators are set through setters, and
 * registerRequired names the event DAO and notification service as required.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.ProcessAuditEvent;
import com.mitebex.apex.component.communication.messages.EventDeleteMessage;
import com.mitebex.apex.component.communication.messages.EventResumeMessage;
import com.mitebex.apex.component.communication.messages.EventSuspendMessage;
import com.mitebex.apex.component.node.NodeComponentContext;
import com.mitebex.apex.dao.CommodityDAO;
import com.mitebex.apex.dao.EventDAO;
import com.mitebex.apex.dao.MessageDAO;
import com.mitebex.apex.dao.jdbc.SpringJDBCDAOImpl;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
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

public class EventServiceImpl extends TelviRoObject
                                implements EventService {
    
    private CommodityDAO commodityDAO;        
    private EventDAO eventDAO;
    private NotificationService notificationService;
    private PersonService personService;
    /**
     * Supplies new primary keys for generateUniqueId.
     */
    private SpringJDBCDAOImpl springJDBCDAO;
    /**
     * Receives the outgoing delete, suspend and resume messages built by this service.
     */
    private MessageDAO messageDAO;
    /**
     * Stores the completion audit event written by sendDeleteEvent(Event) before its message is
     * injected.
     */
    private AuditService auditService;
    
    public EventServiceImpl() {
        super();
    }

    public void saveOrUpdateEvent(Event event) {
        getEventDAO().saveOrUpdateEvent(event);
    }

    public Event attachEvent(Event event) {
        return getEventDAO().attachEvent(event);
    }

    public void persistEvent(Event event) {
        getEventDAO().persistEvent(event);
    }

    public Event getEvent(long eventID) {
       return getEventDAO().getEvent(eventID);
    }

    public Event createEvent() {
        return new EventImpl();
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.services.node.EventService#sendDeleteEvent(long,java.lang.String)
     */
    public void sendDeleteEvent(long eventId, String lastActionUser) {
        // An unknown id raises TelviRoInvalidArgumentException carrying the id, so a delete
        // request for a missing event fails loudly instead of doing nothing.
        Event event = getEventDAO().getEvent(eventId);
        if (event == null) {       
            // validate whether it's existed or not
            throw new TelviRoInvalidArgumentException(
                    logString(LogMessages.EVENT_NOT_EXIST,
                       new Object[] {Long.valueOf(eventId)}));
        }
        // set the last action user before sending out the message
        event.setLastActionUser(lastActionUser);
        // The user is set on the event itself, so it travels inside the message that the Event
        // overload builds from that event.
        sendDeleteEvent(event);
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.services.node.EventService#sendDeleteEvent(com.mitebex.apex.model.event.Event)
     */
    public void sendDeleteEvent(Event event) {
        // The event's domain and the domain's organization must be present, because the company
        // name is read through both. The EVENT_COMPLETED audit record is saved first and the
        // message is injected after it.
        EventDeleteMessage message = new EventDeleteMessage(event);
        message.setCompanyName(event.getDomain().getOrganization().getName());
        ProcessAuditEvent auditEvent = ProcessAuditEvent.createEvent(
                event.getId(), 
             TelviRoAuditEventType.EVENT_COMPLETED);
        getAuditService().saveOrUpdateAuditEvent(auditEvent);
        getMessageDAO().injectMessage(message);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.services.node.EventService#sendDeleteEvents(java.util.List,java.lang.String)
     */
    public void sendDeleteEvents(List<String> eventIds,String lastActionUser) {
        // A null list is a no-op. Each entry goes through Long.parseLong, so a non-numeric entry
        // throws NumberFormatException: ids before it have already been sent and ids after it are
        // not processed. Each id can also throw for a missing event.
        if (eventIds == null)
            return;
        for (String idString : eventIds) {
            long id = Long.parseLong(idString);
            sendDeleteEvent(id,lastActionUser);
        }
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.services.node.EventService#sendDeleteIncident(java.lang.String)
     */
    public void sendDeleteIncident(String incidentId) {
        // Traced example: events A (no node), B and C on node 7, and D on node 9 give one message
        // with A, injected at once, then one message with B and C and one with D, injected
        // afterwards. The order of the per-node messages follows HashMap key order.
        List<MessageBusMessage> result = new ArrayList<MessageBusMessage>();
        List<Event> events = getEventsByIncident(incidentId);
        // node id to events on that node
        Map<Long,List<Event>> node2Events = new HashMap<Long,List<Event>>();
        List<Long> orphanEvents = new ArrayList<Long>();        
        // A null or empty result means the incident id matched nothing, and that is reported as an
        // invalid argument.
        if (events == null || events.isEmpty()) {       
            // validate whether it's existed or not
            throw new TelviRoInvalidArgumentException(
                    logString(LogMessages.INCIDENT_NOT_EXIST,
                       new Object[] {incidentId}));
        }
        
        for (Event event : events) {
            // Events with no node are collected by id only. They share a single message built
            // below.
            if (event.getNode() == null) {
                orphanEvents.add(event.getId());                       
            } 
        } 
        EventDeleteMessage omsg = null;     
        for (Long eventId : orphanEvents) {
            // The message is created lazily, so nothing is sent when there are no node-less
            // events.
            if (omsg == null) {
                omsg = new EventDeleteMessage(incidentId);
            } 
            omsg.addEventId(eventId);                
        }
        if (omsg != null) {
            getMessageDAO().injectMessage(omsg);              
        }
        for (Event event : events) {
            if (event == null) 
                continue;
            // Only events with a node are grouped here, keyed by node id. The node-less events
            // were already handled above.
            if (event.getNode() != null) {
                long nodeId = event.getNode().getId();
                List<Event> savedEvents = node2Events.get(nodeId);
                if (savedEvents == null) {
                    savedEvents = new ArrayList<Event>();
                }
                savedEvents.add(event);
                // Putting the list back on every pass is harmless when it already exists, and it
                // stores the list when it was just created.
                node2Events.put(nodeId,savedEvents);
            }
        }
        
        Set<Long> nodeIds = node2Events.keySet();
        for (Long nodeId : nodeIds) {
            // Each node gets a fresh message tagged with the incident id that holds only the ids
            // of that node's events.
            EventDeleteMessage msg = new EventDeleteMessage(incidentId);
            List<Event> savedEvents = node2Events.get(nodeId);
            for (Event savedEvent : savedEvents) {
                msg.addEventId(savedEvent.getId());
            }
            result.add(msg);
        }
        // The per-node messages are injected only after all of them are built, and after the
        // node-less message.
        for (MessageBusMessage message1 : result) {
            getMessageDAO().injectMessage(message1);    
        }
    }

    /**
     * Passes to the notification service unchanged. These overloads only differ in whether an
     * organization scopes the name lookup.
     */
    public List<Recipient> getRealRecipients(Organization org, List<String> names) {
        return getNotificationService().getRealRecipients(org,names);
    }

    public List<Recipient> getRecipients(Organization org, List<String> names) {
        return getNotificationService().getRecipients(org,names);        
    }
    
    public List<Recipient> getRecipients(List<String> names) {
        return getNotificationService().getRecipients(names);      
    }


    /**
     * Saves the event first, then merges the stakeholders of each copied source notification into
     * one list. A name shared by two notifications therefore appears twice.
     */
    public List<String> getEventStakeHolders(Event event) {
        saveOrUpdateEvent(event);
        List<String> stakeHolders = new ArrayList<String>();
        Set<SourceNotification> notifications = event.getCopySourceNotifications();
        for (SourceNotification notification : notifications) {
           stakeHolders.addAll(getNotificationService().getStakeHoldersForNotification(notification));
        }
        return stakeHolders;
    }


    /**
     * The id must resolve to an event, because it is dereferenced at once. The delinking itself
     * runs on the Event, which is given the node context and the notification service to act
     * through.
     */
    public void delinkRecipients(long eventId, List<String> targetNames,NodeComponentContext nodeComponentContext) {
        Event event = getEvent(eventId);
        event.delink(targetNames,nodeComponentContext,getNotificationService());        
    }
    
    /**
     * Works by event id alone, without loading the event.
     */
    public void delinkAll(long eventId) {
        getNotificationService().delinkEventNotifications(eventId);
    }
    
        
    /**
     * Like delinkRecipients, but marks the named targets delivered through the Event.
     */
    public void deliverRecipients(long eventId, List<String> targetNames,NodeComponentContext nodeComponentContext) {
        Event event = getEvent(eventId);
        event.delivered(targetNames,nodeComponentContext,getNotificationService());          
    }
    
    /**
     * Unlike deliverRecipients, this call gets no notification service or target names, and the
     * event handles all recipients itself.
     */
    public void deliveredAll(long eventId, NodeComponentContext nodeComponentContext) {
        Event event = getEvent(eventId);
        event.deliveredAll(nodeComponentContext);
    }

    /**
     * Ends an event by finding every stakeholder of each of its copied source notifications and
     * delinking them all through the notification service. The event's own record is not changed
     * here.
     */
    public void terminateEvent(long eventId, NodeComponentContext nodeComponentContext) {
        Event event = getEvent(eventId);
        Set<SourceNotification> notifications = event.getCopySourceNotifications();        
        // delink all stakeholders of every source notification of the event
        for (SourceNotification notification : notifications) {  
            List<String> recipients = getNotificationService().getStakeHoldersForNotification(notification);
            getNotificationService().delink(eventId,notification.getId(),recipients,nodeComponentContext,false);
        }
    }
    

    /* (non-Javadoc)
     * @see com.mitebex.apex.services.node.EventService#suspendEvents(java.util.List,java.lang.String)
     */
    public void suspendEvents(List<String> eventIds,String lastActionUser) {
        // Same parsing rules as sendDeleteEvents. A null list is ignored, and a non-numeric id
        // throws partway through.
        if (eventIds == null)
            return;
        for (String idString : eventIds) {
            long id = Long.parseLong(idString);
            suspendEvent(id,lastActionUser);
        }       
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.services.node.EventService#suspendEvent(long,java.lang.String)
     */
    public void suspendEvent(long eventId,String lastActionUser) {
        // evict the cached object before reloading the event
        getEventDAO().evictEvent(eventId);
        // Reloading after the eviction makes the status test below read the stored status rather
        // than a cached copy.
        Event event = getEvent(eventId);
        EventSuspendMessage message = new EventSuspendMessage(event);
        message.setLastActionUser(lastActionUser);
        // Only ACTIVE events are suspended. A missing event or any other status is skipped with no
        // error.
        if ((event != null) && (event.getStatus() == EventStatus.ACTIVE))  
            getMessageDAO().injectMessage(message);       
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.services.node.EventService#resumeEvents(java.util.List,java.lang.String)
     */
    public void resumeEvents(List<String> eventIds,String lastActionUser) {
        if (eventIds == null)
            return;
        for (String idString : eventIds) {
            long id = Long.parseLong(idString);
            resumeEvent(id,lastActionUser); 
        }          
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.services.node.EventService#resumeEvent(long,java.lang.String)
     */
    public void resumeEvent(long eventId,String lastActionUser) {
        // evict the cached object before reloading the event
        getEventDAO().evictEvent(eventId);
        Event event = getEvent(eventId);
        EventResumeMessage message = new EventResumeMessage(event);
        message.setLastActionUser(lastActionUser);
        // Only SUSPENDED events are resumed. Anything else, including a missing event, is skipped
        // silently.
        if ((event != null) && (event.getStatus() == EventStatus.SUSPENDED))  
            getMessageDAO().injectMessage(message);      
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.services.node.EventService#populateSubscriptionForEvent(com.mitebex.apex.model.event.Event)
     */
    public void populateSubscriptionForEvent(Event event) {
        // The event is saved before the query so the DAO can look up candidates for it. The DAO's
        // list is then narrowed with isRelated, and only matches are attached.
        saveOrUpdateEvent(event);
        List<Subscription> subscriptions = getEventDAO().getRelatedSubscriptions(event);    
        // add the related subscriptions to the event
        for (Subscription subscription : subscriptions) {   
            if (subscription.isRelated(event)) {
                event.addSubscription(subscription);
            }
        }        
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.services.node.EventService#createNotificationForEvent(long)
     */
    public SourceNotification createNotificationForEvent(long eventId) {
        // Links both sides (the notification to the event and the event to the notification) and
        // copies the event's company name across. It saves the notification, then the event, and
        // returns the new notification.
        Event event = getEvent(eventId);
        SourceNotification notification =  new SourceNotificationImpl();
        notification.setEvent(event);
        // set the company name of the event on the notification
        notification.setCompanyName(event.getCompanyName());
        event.addSourceNotification(notification);
        getNotificationService().saveOrUpdateSourceNotification(notification);
        saveOrUpdateEvent(event);
        return notification;
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.services.node.EventService#getSubscriptionIdsForEvent(com.mitebex.apex.model.event.Event)
     */
    public List<String> getSubscriptionIdsForEvent(Event event){
        // Saves the event, then returns each attached subscription's id as a decimal string; for
        // example, id 42 becomes "42".
        saveOrUpdateEvent(event);
        List<String> subscriptionIds = new ArrayList<String>();
        for (Iterator<Subscription> subscriptionIter = event
                .getSubscriptionIterator(); subscriptionIter.hasNext();) {
            Subscription subscription = subscriptionIter.next();
            subscriptionIds.add(Long.toString(subscription.getId()));
        }
        return subscriptionIds;
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.services.node.EventService#getSubscriptionForEvent(long,long)
     */
    public Subscription getSubscriptionForEvent(long eventId, long subscriptionId) {
        // Linear scan of the event's subscriptions. It returns the first one whose id matches, or
        // null when none does.
        Event event = getEvent(eventId);
        Subscription subscription = null;
        for (Iterator<Subscription> subscriptionIter = event
                .getSubscriptionIterator(); subscriptionIter.hasNext();) {
            subscription = subscriptionIter.next();
            if (subscription.getId() == subscriptionId) {
                return subscription;
            }
        }
        // not found we will return null
        return null;
    }
    
    /* (non-Javadoc)
     * @see com.mitebex.apex.services.node.EventService#generateUniqueId()
     */
    public long generateUniqueId() {
        // Keys come from the JDBC DAO, not from the event DAO.
        return getSpringJDBCDAO().newPrimaryKey();
    }

    public int getEventCount(DateRange dateRange, Long orgId) {
    	return getEventDAO().getEventCount(dateRange, orgId);
    }
    
    public int getDomainEventCount(String domain, DateRange dateRange) {
    	return getEventDAO().getDomainEventCount(domain, dateRange);
    }
    
    public CompanyDomainSummary[] getDomains(DateRange dateRange, long orgId) {
    	return getEventDAO().getDomains(dateRange, orgId);
    }
    
    public EventCountBySender[] getEventCountBySender(EventCountBySender.SortType sortType, EventCountBySender.SortOrder sortOrder, DateRange dateRange, Long orgId) {
        return getEventDAO().getEventCountBySender(sortType, sortOrder, dateRange, orgId);
    }
    
    public List<Event> getEventsByIncidentId(String incidentId) {
        return getEventDAO().getEventsByIncidentId(incidentId);
    }
    
    public List<Event> getEventsByNode(Node node) {
        return getEventDAO().getEventsByNode(node);
    }
    
    public List<String> getIncidentsByNode(Node node) { 
        return getEventDAO().getIncidentsByNode(node);
    }

    public List<String> getInactiveContinuationsByNode(long nodeId,int maxIncidents) { 
        return getEventDAO().getInactiveContinuationsByNode(nodeId,maxIncidents);
    }

    public List<Event> getAllEvents() {
    	return getEventDAO().getAllEvents();
    }
    
    /**
     * Results are limited to the user's organization, which is read only after the person has been
     * saved.
     */
    public List<Event> findEvents(SearchCriteria criteria, Person user) {
        // save the user to the datastore before reading its organization
        getPersonService().saveOrUpdatePerson(user);
        Organization org = user.getOrganization();
        return getEventDAO().filterEvents(org,criteria);
    }
    
    /**
     * Same organization scoping as findEvents, but the user's organization is read as given,
     * without saving the person first.
     */
    public EventDAO.EventsPage getPageOfEvents(SearchCriteria criteria,Person user,int pageNumber, int pageSize) {
        Organization org = user.getOrganization();
        return getEventDAO().filterEvents(org,criteria,pageNumber,pageSize);
    }
    
    /**
     * Declares the event DAO and notification service as required collaborators through the
     * inherited createRequiredList.
     */
    public List<Object>registerRequired() {
        return createRequiredList(new Object[] {getEventDAO(),
                getNotificationService()});
    }
    
    public boolean deliveredIncident(String incidentId) {
        return false;
    }
    
    /**
     * Sends delete messages for the whole incident, then returns true. An incident with no events
     * throws instead of returning.
     */
    public boolean delinkIncident(String incidentId) {
        sendDeleteIncident(incidentId);
        return true;
    }

    public int populateRecipientResponseStatistics(long eventId) {
        return getEventDAO().populateRecipientResponseStatistics(eventId);
    }

    /**
     * Same DAO query as getEventsByIncidentId. This is the version sendDeleteIncident relies on.
     */
    public List<Event> getEventsByIncident(String incidentId) {
       return getEventDAO().getEventsByIncidentId(incidentId);

    }
    
    public EventDomain getEventDomain(long eventDomainID) {
        return getEventDAO().getEventDomain(eventDomainID);
    }
    
    public List<EventDomain> getEventDomainsWithMessaging(Organization org) {
    	// Only domains set up for messaging within the given organization are returned.
    	List<EventDomain> domains = getEventDAO().getMessagingEventDomainsByOrg(org);
    	return domains;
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
    
    /**
     * Active continuations are tracked per incident and node pair. The DAO holds that state, and
     * these three methods only forward to it.
     */
    public void addActiveContinuation(String incidentId,long nodeId) {
        getEventDAO().addActiveContinuation(incidentId,nodeId);
    }

    public void removeActiveContinuation(String incidentId, long nodeId) {
        getEventDAO().removeActiveContinuation(incidentId,nodeId);

    }

    /**
     * Clears every continuation for the node at once, whatever its incident.
     */
    public void removeAllActiveContinuations(long nodeId) {
        getEventDAO().removeAllActiveContinuations(nodeId);

    }
}

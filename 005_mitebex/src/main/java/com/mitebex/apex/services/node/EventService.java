/*
 * Declares the event operations used by node components: storing and loading events, sending
 * deletes, counts and reports over a DateRange, searches and paging, and linking or delivering
 * recipients. It also covers suspending and resuming events, subscription lookup, and tracking
 * active continuations per incident. Events are named in two forms, a long oid for single events
 * and String oids in lists for batch calls. Incidents are always named by String ids. Some
 * delivery and termination calls need a NodeComponentContext, while delinkAll and the incident
 * calls do not.
 */
package com.mitebex.apex.services.node;

import com.mitebex.apex.component.node.NodeComponentContext;
import com.mitebex.apex.dao.EventDAO;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.notifications.source.SourceNotification;
import com.mitebex.apex.model.reports.CompanyDomainSummary;
import com.mitebex.apex.model.reports.EventCountBySender;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.time.DateRange;

import java.util.List;

public interface EventService {

  /**
   * Three separate store operations take an Event; only attachEvent returns one, for the caller to
   * use from then on.
   */
  public void saveOrUpdateEvent(Event event); 
  
  public Event attachEvent(Event event);
  
  public void persistEvent(Event event);

  public Event getEvent(long id);

  public Event createEvent();

  public void sendDeleteEvent(Event event);

  /**
   * The single-id and list forms both carry a decision string, while the Event overload above
   * takes none.
   */
  public void sendDeleteEvent(long id, String decision);

  public void sendDeleteEvents(List<String> eventOids, String decision);

  public void sendDeleteIncident(String incidentOid);

  public int getEventCount(DateRange range, Long organizationId);

  public int getDomainEventCount(String domainOid, DateRange range);

  public CompanyDomainSummary[] getDomains(DateRange range, long rootOrganizationId);
  
  public EventCountBySender[] getEventCountBySender(
      EventCountBySender.SortType sortType,
      EventCountBySender.SortOrder sortOrder,
      DateRange range,
      Long organizationOid
    );

  public List<Event> getEventsByIncidentId(String incidentId);

  public List<Event> getEventsByNode(Node node);

  public List<String> getIncidentsByNode(Node node); 

  public List<String> getInactiveContinuationsByNode(long inactiveMillis, int limit);
  
  public List<Event> getAllEvents();

  public List<Event> findEvents(SearchCriteria searchCriteria, Person p);

  /**
   * The page type is EventDAO's nested EventsPage, so callers of this interface compile against
   * EventDAO. Both page and pageSize are passed as plain ints.
   */
  public EventDAO.EventsPage getPageOfEvents(
      SearchCriteria searchCriteria,
      Person person, int page, int pageSize
    );

  public List<String> getEventStakeHolders(Event event);
  
  public void delinkRecipients(long eventOid, List<String> recipientOids, NodeComponentContext context);
  
  public void delinkAll(long eventOid);
  
  public void deliverRecipients(long eventOid, List<String> recipientOids, NodeComponentContext context);
  
  public void deliveredAll(long eventOid, NodeComponentContext context);

  public void terminateEvent(long eventOid, NodeComponentContext context);
  
  /**
   * The batch forms take String oid lists and the single forms take a long oid; each one carries a
   * reason string.
   */
  public void suspendEvents(List<String> eventOids, String reason);
  
  public void suspendEvent(long eventOid, String reason);
  
  public void resumeEvents(List<String> eventOids, String reason);
  
  public void resumeEvent(long eventOid, String reason);

  public void populateSubscriptionForEvent(Event event);

  public SourceNotification createNotificationForEvent(long eventOid);

  public List<String> getSubscriptionIdsForEvent(Event event);

  public Subscription getSubscriptionForEvent(
      long eventOid,
      long subscriptionOid
    );

  public boolean deliveredIncident(String incidentId);

  public boolean delinkIncident(String incidentId);

  public long generateUniqueId();
  
  /**
   * Has no public modifier, yet like every interface method it is implicitly public.
   */
  int populateRecipientResponseStatistics(long eventId);
  
  public List<Event> getEventsByIncident(String incidentId);
  
  public EventDomain getEventDomain(long domainId);
  
  public List<EventDomain> getEventDomainsWithMessaging(Organization org);
  
  public List<Recipient> getRealRecipients(Organization org, List<String> recipients);
  
  public List<Recipient> getRecipients(List<String> recipients);
  
  /**
   * Shares its parameter types, Organization and a String list, with getRealRecipients above; only
   * the method name tells them apart.
   */
  public List<Recipient> getRecipients(
      Organization org, List<String> oids
  );
  
  /**
   * A continuation is added or removed as an incident-id and event-oid pair, while
   * removeAllActiveContinuations clears by event oid alone.
   */
  public void addActiveContinuation(String incidentId, long eventOid);
  
  public void removeActiveContinuation(String incidentId, long eventOid);
  
  public void removeAllActiveContinuations(long eventOid);
}

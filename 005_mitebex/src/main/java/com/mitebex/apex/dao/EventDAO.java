/*
 * Declares the persistence contract for events and the records around them. Single events are
 * fetched by numeric id, by entity id within a domain, or by incident id. Writes come in several
 * forms: save-or-update, attach, persist, delete and evict. Report counts run over a DateRange,
 * and paged searches return the nested EventsPage holder. Other methods reach into event domains,
 * subscriptions and active continuations, keyed by ids or by Node and Organization objects.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.reports.CompanyDomainSummary;
import com.mitebex.apex.model.reports.EventCountBySender;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.time.DateRange;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * EventDAO.java
 * DAO for the Event
 */
public interface EventDAO {

  public Event getEvent(long eventId);

  public Event getEventFromEntity(String id, long domainId);

  /**
   * One of two getEventsByIncidentId overloads; this one takes a domain name as well as the
   * incident id, the other takes the incident id alone.
   */
  public List<Event> getEventsByIncidentId(final String incidentId, final String domainName);

  public void deleteEvent(final Event event);

  public void saveOrUpdateEvent(final Event event);

  /**
   * attachEvent is the only write method here that returns an Event, so a caller that needs the
   * result must keep the returned reference.
   */
  public Event attachEvent(final Event event);

  public void persistEvent(final Event event);

  public int populateRecipientResponseStatistics(final long id);

  /**
   * The user id is a boxed Long and so may be passed as null; the meaning of null is left to the
   * implementation.
   */
  public int getEventCount(final DateRange dateRange, final Long userID);

  public int getDomainEventCount(final String domainName, final DateRange dateRange);

  public CompanyDomainSummary[] getDomains(DateRange dr, final long requestingOrgId);

  /**
   * Returns an array sorted by the given SortType and SortOrder, with an optional boxed sender id.
   */
  public EventCountBySender[] getEventCountBySender(EventCountBySender.SortType sortType,
      EventCountBySender.SortOrder sortOrder, final DateRange dateRange, final Long senderID);

  public List<Event> getEventsByIncidentId(final String incidentId);

  public List<Event> getAllEvents();

  /**
   * This overload pages by offset and max and returns an EventsPage; the two-argument filterEvents
   * returns a plain List instead.
   */
  public EventsPage filterEvents(final Organization org, final SearchCriteria searchCriteria,
      final int offset, final int max);
  
  /**
   * Pages by pageNumber and pageSize rather than offset and max, and takes sorts as an untyped
   * List of Object.
   */
  public EventsPage getPageOfEventsByRecipientAndCriteria(final long personId, 
      final List<SearchCriterion> criteriaList, final String domainName, final boolean onlyActive, 
      final int pageNumber, final int pageSize, final List<Object> sorts, final long orgId, 
      final Map<String, String> eventSearchFields); 

  public void reposessEvents(final Node oldOwner, final Node newOwner);

  public List<Event> getEventsByNode(final Node node);

  public List<String> getIncidentsByNode(final Node node);

  /**
   * Takes the node by id plus an int depth, unlike the Node-typed lookups beside it.
   */
  public List<String> getInactiveContinuationsByNode(final long nodeId, final int depth);

  public List<EventDomain> getMessagingEventDomainsByOrg(final Organization org);

  public EventDomain getEventDomain(final long id);

  public List<Event> filterEvents(final Organization org, final SearchCriteria searchCriteria);

  public void adoptOrphanedEvents(final long parentId, final long orphanedId);

  public List<Subscription> getRelatedSubscriptions(final Event event);

  public SubscriptionsPage getPageOfRelatedSubscriptions(final SubscriptionDomain domain,
      final HashMap<String, List<String>> searchMap, final PaginationSettings paginationSettings);

  /**
   * Active continuations are keyed by the pair of domain event id and person id;
   * removeAllActiveContinuations clears them by person id alone.
   */
  public void addActiveContinuation(final String domainEventId, final long personId);

  public void removeActiveContinuation(final String domainEventId, final long personId);

  public void removeAllActiveContinuations(final long personId);

  public long getEventIdByPersonNotificationId(final long personNotificationId);

  /**
   * Extends the three-argument overload with recipients, other users and a flag for personal
   * subscriptions.
   */
  public SubscriptionsPage getPageOfRelatedSubscriptions(final SubscriptionDomain domain,
      final HashMap<String, List<String>> searchMap, final PaginationSettings paginationSettings,
      final List<Recipient> recipients, final List<Person> otherUsers,
      final boolean returnPersonalSubscriptions);

  public void evictEvent(final long eventId);

  /**
   * Returns a boxed Long, so an implementation can return null.
   */
  public Long getEventOwner(final long eventId);

  /**
   * Pairs one page of events with the total page count; each implementation supplies its own
   * holder class.
   */
  public static interface EventsPage {

    public abstract List<Event> getEvents();

    public abstract void setEvents(final List<Event> events);

    public abstract int getNumberOfPages();

    public abstract void setNumberOfPages(final int numberOfPages);

  }

}

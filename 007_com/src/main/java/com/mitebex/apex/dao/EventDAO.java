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
 * The Data Access Object interface for accessing persisted {@link Event}
 * information.
 * <p>An event typically corresponds to an incident, and the details around it
 * (i.e. recipients, who it is sent from, etc..).  This does not include the
 * actual contact information, as that is contained in
 * {@link Recipient} and {@link Notification}.
 */
public interface EventDAO {
    /**
     * Fetch an event by its associated id.
     *
     * @param eventId the unique id of the desired event.
     * @return the {@link Event} data for the passed in id.
     */
    Event getEvent(final long eventId);

    Event getEventFromEntity(final String recipientId, final long sourcePrimaryKey);

    List<Event> getEventsByIncidentId(final String incidentId, final String model);

    /**
     * Delete the supplied event from the backing data source.
     *
     * @param toDelete the event to delete.
     */
    void deleteEvent(final Event toDelete);

    /**
     * Save the event to the backing data source.  If the event is already in
     * the data source, an update to the event will take place.
     *
     * @param toSave the event to either save or update.
     */
    void saveOrUpdateEvent(final Event toSave);

    /**
     * Reattach the passed in event, this does the opposite of 
     * {@link Event#detach()}.
     *
     * @param toBeAttached the event object to be reattached to the data store.
     * @return the event that was reattached.
     */
    Event attachEvent(final Event toBeAttached);

    void persistEvent(Event event);

    /**
     * Recalculate the message response statistics for the messages in an event.
     *
     * @param id The event id to process.
     */
    int populateRecipientResponseStatistics(final long id);

    /**
     * Generate the number of events since the passed in date, across all security domains and messaging channels.
     * 
     * <b>**ADMIN ACCESS ONLY**</b>
     *
     * @param dateRange restrict search to events sent within date range. must not be null.
     * @return the total number of events sent since that time.
     */
    int getEventCount(DateRange dateRange, Long userId);

    /**
     * Generate the number of events sent in a specific security domain.  Events 
     * sent as Destination events to this security domain are not included in the 
     * count.
     * 
     * @param domain the specific domain that the counts should be generated for.
     * @param dateRange restrict search to events sent within date range. must not be null.
     * @return the total count of all events sent in the security domain. This
     * does not include events that belong to child domains.
     */
    int getDomainEventCount(String domain, DateRange dateRange);

    /**
     * Get a summary of all currently in use security domains.  Destination
     * security domains are included in the output if there was a cross domain
     * message sent.
     *
     * @param dateRange restrict search to events sent within date range. must not be null.
     * @param organizationId filter the results by the selected organization.
     * @return a collection of {@link CompanyDomainSummary} objects.
     */
    CompanyDomainSummary[] getDomains(DateRange dateRange, long organizationId);

    /**
     * Get a summary of all of the senders, and their number of sent events for a
     * specific date range.
     *
     * @param sortType specifies the field by which to sort. May be null to not sort.
     * @param sortOrder specifies the order by which the results are sorted. May be null.
     * @param dateRange restrict search to events sent within date range. must not be null.
     * @return an array of {@link EventCountBySender} objects.
     */
    EventCountBySender[] getEventCountBySender(EventCountBySender.SortType sortType, EventCountBySender.SortOrder sortOrder,
                                               DateRange dateRange, Long userId);

    List<Event> getEventsByIncidentId(final String incidentId);

    List<Event> getAllEvents();

    interface EventsPage {
        List<Event> getEvents();
        void setEvents(List<Event> events);
        int getNumberOfPages();
        void setNumberOfPages(int numberOfPages);
    }

    EventsPage filterEvents(Organization org, SearchCriteria searchCriteria,
                                            int pageNumber, int pageSize);

    EventsPage getPageOfEventsByRecipientAndCriteria(final long org,
                                                          final List<SearchCriterion> criteria, 
                                                          final String sort, 
                                                          final boolean asc,
                                                          final int offset,
                                                          final int pageSize,
                                                          final List<Object> binds,
                                                          final long timezoneOffset,
                                                          Map<String, String> sortFieldMap);

    void reposessEvents(final Node oldOwner, final Node newOwner);

    List<Event> getEventsByNode(final Node nodeToCleanup);

    List<String> getIncidentsByNode(final Node nodeToCleanup);
    List<String> getInactiveContinuationsByNode(final long myNodeId, final int serverInterval);

    List<EventDomain> getMessagingEventDomainsByOrg(final Organization org);

    EventDomain getEventDomain(final long id);

    List<Event> filterEvents(Organization org, SearchCriteria searchCriteria);

    void adoptOrphanedEvents(final long oldNodeId, final long newNodeId);

    List<Subscription> getRelatedSubscriptions(final Event event);
    SubscriptionsPage getPageOfRelatedSubscriptions(final SubscriptionDomain sd,
            final HashMap<String, List<String>> queryToResultFieldMapping,
            final PaginationSettings settings);

    SubscriptionsPage getPageOfRelatedSubscriptions(final SubscriptionDomain sd,
            final HashMap<String, List<String>> queryToResultFieldMapping,
            final PaginationSettings settings,
            final List<Recipient> messageCriteria,
            final List<Person> responseCriteria, boolean subActivated);

    void addActiveContinuation(final String type, final long nodeId);
    void removeActiveContinuation(final String type, final long nodeId);
    void removeAllActiveContinuations(final long nodeId);
    long getEventIdByPersonNotificationId(long value);
    
    void evictEvent(long eventId);

    Long getEventOwner(long eventId);

}

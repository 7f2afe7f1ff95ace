/*
 * Declares the node-side contract for events: creating and persisting them, looking them up by id,
 * incident, node, domain or search criteria, counting them over a date range, and moving them
 * through deletion, suspension, resumption, termination, delinking and delivery. Deletion,
 * suspension and resumption each come in two forms: one keyed by a single event id and one by a
 * list of incident ids, both carrying the acting username. Recipient-level delink and delivery
 * calls take a NodeComponentContext. Active continuations are recorded per incident and node id.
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
     * Covers both new and existing events in one call; attachEvent and persistEvent are the
     * separate alternatives.
     */
    public void saveOrUpdateEvent(Event event);

    /**
     * Returns an Event, so callers should keep using the returned instance rather than the
     * argument.
     */
    public Event attachEvent(Event event);

    public void persistEvent(Event event);

    public Event getEvent(long eventId);

    public Event createEvent();

    /**
     * Creates, persists and injects an event of the company's domain with the given tokens; with
     * isConferenceBridge the event gets the conference of conferenceId, else a new hosted bridge.
     */
    public Event addEvent(long companyId, String companyName, String applicationName, String messagePanelName,
            String senderTargetName, String domainName, Long messagePanelId, Long presentationId,
            java.util.Hashtable<String, String> eventTokens, boolean isConferenceBridge, Long conferenceId);

    public void sendDeleteEvent(Event event);

    public void sendDeleteEvent(long eventId, String username);

    public void sendDeleteEvents(List<String> incidentIds, String username);

    public void sendDeleteIncident(String incidentId);

    /**
     * nodeId is a boxed Long here and in getEventCountBySender, so callers can pass null;
     * getDomains takes a primitive long and cannot receive null.
     */
    public int getEventCount(DateRange dateRange, Long nodeId);

    public int getDomainEventCount(String domain, DateRange dateRange);

    public CompanyDomainSummary[] getDomains(DateRange dateRange, long nodeId);

    /**
     * Sorting is chosen by both the SortType and the SortOrder arguments.
     */
    public EventCountBySender[] getEventCountBySender(
            EventCountBySender.SortType sortType,
            EventCountBySender.SortOrder dir, DateRange dateRange, Long nodeId);

    public List<Event> getEventsByIncidentId(String incidentId);

    public List<Event> getEventsByNode(Node node);

    public List<String> getIncidentsByNode(Node node);

    /**
     * maxIncidents is passed alongside the node id as a limit on the incidents returned.
     */
    public List<String> getInactiveContinuationsByNode(long nodeId,
            int maxIncidents);

    public List<Event> getAllEvents();

    public List<Event> findEvents(SearchCriteria criteria, Person person);

    /**
     * Returns one page of the search results as an EventDAO.EventsPage, addressed by pageNo and
     * numRecords, rather than the full list that findEvents returns.
     */
    public EventDAO.EventsPage getPageOfEvents(SearchCriteria criteria,
            Person person, int pageNo, int numRecords);

    public List<String> getEventStakeHolders(Event event);

    /**
     * Unlike delinkAll, this variant names the recipients and needs a NodeComponentContext.
     */
    public void delinkRecipients(long eventId, List<String> recipients,
            NodeComponentContext nodeCtx);

    public void delinkAll(long eventId);

    public void deliverRecipients(long eventId, List<String> recipients,
            NodeComponentContext nodeCtx);

    /**
     * Applies to every recipient of the event, where deliverRecipients takes an explicit list.
     */
    public void deliveredAll(long eventId, NodeComponentContext nodeCtx);

    public void terminateEvent(long eventId, NodeComponentContext context);

    public void suspendEvents(List<String> incidentIds, String username);

    public void suspendEvent(long eventId, String username);

    public void resumeEvents(List<String> incidentIds, String username);

    public void resumeEvent(long eventId, String username);

    public void populateSubscriptionForEvent(Event event);

    public SourceNotification createNotificationForEvent(long eventId);

    public List<String> getSubscriptionIdsForEvent(Event event);

    public Subscription getSubscriptionForEvent(long eventId,
            long subscriptionId);

    /**
     * Works on a whole incident and reports the outcome as a boolean, as delinkIncident does.
     */
    public boolean deliveredIncident(String incidentId);

    public boolean delinkIncident(String incidentId);

    public long generateUniqueId();

    public int populateRecipientResponseStatistics(long eventId);

    public List<Event> getEventsByIncident(String incident);

    public EventDomain getEventDomain(long eventDomainId);

    public List<EventDomain> getEventDomainsWithMessaging(Organization org);

    /**
     * Resolves recipient ids within an Organization, whereas getRecipients takes the ids alone.
     */
    public List<Recipient> getRealRecipients(Organization organization,
            List<String> recipientIds);

    public List<Recipient> getRecipients(List<String> recipientIds);

    /**
     * Entries are keyed by the pair of incident id and node id, so removeActiveContinuation needs
     * both values.
     */
    public void addActiveContinuation(String incidentId, long nodeId);

    public void removeActiveContinuation(String incidentId, long nodeId);

    /**
     * Takes only a node id, so it clears that node's entries without naming incidents.
     */
    public void removeAllActiveContinuations(long nodeId);

}

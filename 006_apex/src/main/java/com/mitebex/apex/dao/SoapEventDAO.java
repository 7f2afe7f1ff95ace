/*
 * Declares event data access beyond EventDAO: paged event lookups narrowed by organization, search
 * criteria and a date range, a paged query for subscriptions tied to related recipients and
 * persons, and lookups of updated device notifications and active person notifications.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.notifications.person.PersonNotification;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.search.SearchCriterion;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SoapEventDAO extends EventDAO {

    public EventsPage getPageOfEventsByDate(long orgId, List<SearchCriterion> criteria, List<Date> dateRange, String orderBy,
                                            boolean descending, int pageIndex, int pageSize, Map<String, String> aliases);

    /**
     * Adds an event id and a separate timezone window to the filters of getPageOfEventsByDate, and
     * both date bounds arrive as plain lists of dates.
     */
    public EventsPage getPageOfEventsByRecipientAndCriteria(long orgId, long eventId, List<SearchCriterion> criteria,
                                                            List<Date> dateRange, String orderBy, boolean descending,
                                                            int pageIndex, int pageSize, List<Date> timezoneWindow,
                                                            Map<String, String> aliases);

    /**
     * Each filter key maps to a list of accepted values, and paging comes bundled in
     * PaginationSettings rather than as an index and size.
     */
    public SubscriptionsPage getPageOfRelatedSubscriptionsAnyMatch(SubscriptionDomain domain, HashMap<String, List<String>> filters, PaginationSettings settings,
                                                                   List<Recipient> relatedRecipients, List<Person> relatedPersons, boolean isSubOwner);
    /**
     * Unlike the paged queries, this takes the organization id as a String and returns only ids.
     */
    public Set<Long> getUpdatedDeviceNotifications(String orgId, List<Date> timezoneWindow);

    public List<PersonNotification> getActivePersonNotifications(String orgId, String personIds, String userName, Organization org);
}

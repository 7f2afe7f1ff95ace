/*
 * Declares a data-access contract that extends EventDAO with paged event queries filtered by
 * search criteria and dates, optionally narrowed to one recipient, plus a paged subscription
 * lookup and two notification lookups. It holds no state and fixes no call order, so how criteria,
 * dates and the properties map are applied is left to each implementation.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.model.notifications.person.PersonNotification;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.search.SearchCriterion;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface SoapEventDAO extends EventDAO
{
  public abstract EventDAO.EventsPage getPageOfEventsByDate(List<SearchCriterion> criteria, List<Date> dates, String sortField, boolean ascending, int startIndex, int pageSize, Map<String, String> properties);
  
  /**
   * Takes a recipient id and a second date list, otherDates, on top of the by-date query's
   * parameters.
   */
  public abstract EventDAO.EventsPage getPageOfEventsByRecipientAndCriteria(long recipientId, List<SearchCriterion> criteria, List<Date> dates, String sortField, boolean ascending, int startIndex, int pageSize, List<Date> otherDates, Map<String, String> properties);
  
  public abstract SubscriptionsPage getPageOfRelatedSubscriptionsAnyMatch(SubscriptionDomain subscriptionDomain, HashMap<String, List<String>> criteria, PaginationSettings paginationSettings, List<Recipient> recipients, List<Person> persons, boolean flag);
  
  /**
   * Returns a Set, so each id appears at most once in the result.
   */
  public abstract Set<Long> getUpdatedDeviceNotifications(List<Date> dates);
  
  public abstract List<PersonNotification> getActivePersonNotifications(String first, String second, String third);
}

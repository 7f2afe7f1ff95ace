package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.EventDAO.EventsPage;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.SoapEventDAO;
import com.mitebex.apex.dao.SubscriptionsPage;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.apex.dao.hibernate.util.TelviRoQueryBuilder;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil.HibernateQueryParameter;
import com.mitebex.apex.exceptions.TelviRoDatabaseAccessException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.model.SubscriptionImpl;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.notifications.person.PersonNotification;
import com.mitebex.apex.model.notifications.person.PersonNotificationState;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.foundation.utility.StringUtility;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.type.Type;

public class SoapEventDAOImpl extends EventDAOImpl implements SoapEventDAO
{

    private static final String QUERY_NTFN_AUDIT_EVENTS_BY_DATE = decode("");
    private static final String QUERY_UPDATED_DEVICE_NTFN = decode("");
    private static final String QUERY_UPDATED_DEVICE_NTFN_BY_LIVE_NTFN = decode("");
    private static final String CREATION_DATE = decode("");
    private static final String QUERY_EVENTS_BY_RECIPIENT_ENTITY = decode("");
    private static final String QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_FROM = decode("");
    private static final String COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_FROM = decode("");
    private static final String QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT = decode("");
    private static final String COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT = decode("");
    private static final String QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN = decode("");
    private static final String COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN = decode("");
    private static final String QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_PARTIAL_MATCH = decode("");
    private static final String QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_ANY_VALUE = decode("");
    private static final String QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_VALUE = decode("");
    private static final String GENERIC_QUERY_MATCH_PREDICATE_VALUE = decode("");
    private static final String DB2_QUERY_MATCH_PREDICATE_VALUE = decode("");
    private static final String QUERY_BASE = decode("");
    private static final String QUERY_EVENT_DOMAIN_INCLUDE = decode("");
    private static final String QUERY_ORDER_INCLUDE = decode("");
    private static final String QUERY_INCIDENT_ID_INCLUDE = decode("");
    private static final String QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT = decode("");
    private static final String QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT_NO_DOMAIN = decode("");
    private static final String QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT_USE_INCIDENT_ID = decode("");
    private static final String QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT_USE_INCIDENT_ID_NO_DOMAIN = decode("");

    private static final String[] STRINGS = new String[] {
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
        decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    // strings are stored XOR-masked with a repeating five-value key
    private static String decode(String masked)
    {
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++)
        {
            int mask;
            switch (index % 5)
            {
                case 0:
                    mask = 108;
                    break;
                case 1:
                    mask = 41;
                    break;
                case 2:
                    mask = 111;
                    break;
                case 3:
                    mask = 114;
                    break;
                default:
                    mask = 44;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
        }
        return new String(chars).intern();
    }

	/**
	 * Retrieves a set of events within a defined date range
	 * @param searchCriteria the criteria define
	 * @param dateRange the date range of which events to select
	 * @param sort the field to sort by 
	 * @param sortAscending whether to sort ascending or not
	 * @param startPage the page currently on
	 * @param recordsPerPage the amount of records to retrieve per page
	 * @param aliasMap minimal dependencies mapping
	 * @return {@link EventsPage} object containing a collection of events
	 */
	@Override
	public EventsPage getPageOfEventsByDate(List<SearchCriterion> searchCriteria, List<Date> dateRange, String sort, boolean sortAscending, int startPage, int recordsPerPage, Map<String, String> aliasMap)
	{
		return getPageOfEventsByRecipientAndCriteria(-1L, searchCriteria, dateRange, sort, sortAscending, startPage, recordsPerPage, null, aliasMap);
	}

	
	/**
	 * Retrieves a set of events for the given notification recipient, within a defined date range
	 * @param notificationRecipientId the id to restrict events to only show those addressed to the recipient
	 * @param searchCriteria the criteria define
	 * @param dateRange the date range of which events to select
	 * @param sort the field to sort by 
	 * @param sortAscending whether to sort ascending or not
	 * @param startPage the page currently on
	 * @param recordsPerPage the amount of records to retrieve per page
	 * @param updatedDates  dates used to filter events by last updated dates
	 * @param aliasMap minimal dependencies mapping
	 * @return {@link EventsPage} object containing a collection of events
	 */
	@Override
	public EventsPage getPageOfEventsByRecipientAndCriteria(long notificationRecipientId, List<SearchCriterion> searchCriteria, List<Date> dateRange, String sort, boolean sortAscending, int startPage, int recordsPerPage, List<Date> updatedDates, Map<String, String> aliasMap)
	{
	    // a query that is built around the hql
		TelviRoQueryBuilder queryBuilder = new TelviRoQueryBuilder();

		// needed to work on
		Session hibSession = getHibernateTemplate().getSessionFactory().getCurrentSession();

		// string to keep track of the parts of the where clause that need to be added based on the parameter updatedDates		
		String updatedDatesWhereClause = STRINGS[45];
		int lastUpdatedDatesValuesPresent = 0; // indicates if updatedDates list has valid date values: 1 = valid date, 0 = not a valid date
		if (updatedDates != null) 
		{
		    // create the where clause dynamically based on how many dates are in the list
		    int numUpdatedDates = 1;
		    Iterator<Date> itUpdatedDates = updatedDates.iterator();
		    while (itUpdatedDates.hasNext()) 
		    {
		        Date d = itUpdatedDates.next();
		        if (!(d==null || StringUtility.isEmptyString(d.toString()))) 
		        {
		            updatedDatesWhereClause = updatedDatesWhereClause.concat(STRINGS[18] + numUpdatedDates + " ");
		            lastUpdatedDatesValuesPresent = 1;
		        }
		        numUpdatedDates++;
		    }
		}

		if (notificationRecipientId < 0 && lastUpdatedDatesValuesPresent != 0)
		{
		    // Query target
		    queryBuilder.setEntityName(QUERY_EVENTS_BY_RECIPIENT_ENTITY);
	        queryBuilder.setUseAlias(false);

	        queryBuilder.setSelectDistinct(true);

	        String alias = (String) aliasMap.get(STRINGS[41]);

	        queryBuilder.setQueryString(STRINGS[43] + alias + STRINGS[39] + updatedDatesWhereClause + STRINGS[31]);

	        // needed to work on
	        queryBuilder.setHibernateSession(hibSession);
		}
		else if (lastUpdatedDatesValuesPresent != 0) // there are lastModifiedDate values as filtering criteria
		{
		    // Query target
		    queryBuilder.setEntityName(QUERY_EVENTS_BY_RECIPIENT_ENTITY);
	        queryBuilder.setUseAlias(false);

	        queryBuilder.setSelectDistinct(true);

	        // needed to work on
	        queryBuilder.setHibernateSession(hibSession);

	        queryBuilder.setIncludeSelect(true);

	        String alias = (String) aliasMap.get(STRINGS[25]);

	        queryBuilder.setQueryString(STRINGS[43] + alias + STRINGS[29] + STRINGS[20] + updatedDatesWhereClause + STRINGS[44]);

	        HibernateQueryParameter queryParameter = new HibernateQueryParameter(STRINGS[17]);

	        queryParameter.setOperator(SearchType.EQUALS);
	        queryParameter.setValue(new Long(notificationRecipientId));

	        queryBuilder.addParameter(queryParameter);
		}
		else if (notificationRecipientId < 0)
		{
			// use the default query target
			String alias = (String) aliasMap.get(STRINGS[41]);

			queryBuilder.setQueryString(STRINGS[43] + alias + STRINGS[34]);

			// needed to work on
			queryBuilder.setHibernateSession(hibSession);
		}
		else
		{
			// this query joins to the recipients table which does not guarantee a limit of 1 row per event,
			// thus we need to add on a distinct here.
		    queryBuilder.setEntityName(QUERY_EVENTS_BY_RECIPIENT_ENTITY);
            queryBuilder.setUseAlias(false);

            // needed to work on
            queryBuilder.setHibernateSession(hibSession);

            queryBuilder.setIncludeSelect(true);

            queryBuilder.setSelectDistinct(true);

			// flag use of notificationRecipient alias
			String alias = (String) aliasMap.get(STRINGS[25]);

			queryBuilder.setQueryString(STRINGS[43] + alias + STRINGS[29] + STRINGS[20] + STRINGS[44]);
			
			HibernateQueryParameter queryParameter = new HibernateQueryParameter(STRINGS[17]);
            
            queryParameter.setOperator(SearchType.EQUALS);
            
			queryParameter.setValue(new Long(notificationRecipientId));

			queryBuilder.addParameter(queryParameter);
		}

		if (searchCriteria != null) {
			Iterator<SearchCriterion> iterator = searchCriteria.iterator();
			while (iterator.hasNext()) {
				SearchCriterion searchCriterion = iterator.next();
				queryBuilder.and(searchCriterion);
			}
		}

		// add date range
		if (dateRange != null && dateRange.size() == 2)
		{
		    String alias = (String) aliasMap.get(STRINGS[28]);

		    queryBuilder.and(" " + queryBuilder.getEntityName() +  STRINGS[30] + STRINGS[19] + alias + STRINGS[37] + STRINGS[35] + STRINGS[22] + STRINGS[2]);
		}

		// add the criteria for the updated dates
		if (lastUpdatedDatesValuesPresent != 0) 
		{
		    int numUpdatedDates = 1;
		    Iterator<Date> itUpdatedDates = updatedDates.iterator();
		    while (itUpdatedDates.hasNext()) 
		    {
		        Date d = itUpdatedDates.next();
		        if (!(d==null || StringUtility.isEmptyString(d.toString()))) 
		        {
		            queryBuilder.and(STRINGS[36] + numUpdatedDates + STRINGS[38] + STRINGS[33] + STRINGS[21] + STRINGS[32] + STRINGS[24] + numUpdatedDates +   STRINGS[23] + STRINGS[26] + STRINGS[42] + numUpdatedDates + STRINGS[40] +  numUpdatedDates + STRINGS[27]);
		        }
		        numUpdatedDates++;
		    }
		}

		// create a count query
		Query countQuery = queryBuilder.getCountQuery();

		if (dateRange != null && dateRange.size() == 2)
		{
			countQuery.setParameter(STRINGS[0], dateRange.get(0), Hibernate.custom(TimestampUTCUserType.class));

			countQuery.setParameter(STRINGS[1], dateRange.get(1), Hibernate.custom(TimestampUTCUserType.class));
		}

		// set the update date parameters for this query
		if (lastUpdatedDatesValuesPresent != 0) 
		{
		    int numUpdatedDates = 1;
		    Iterator<Date> itUpdatedDates = updatedDates.iterator();
		    while (itUpdatedDates.hasNext()) 
		    {
		        Date d = itUpdatedDates.next();
		        if (!(d==null || StringUtility.isEmptyString(d.toString()))) 
		        {
		            countQuery.setParameter(STRINGS[46] + numUpdatedDates,d.toString());
		        }
		        numUpdatedDates++;
		    }
		}

		Integer totalResults = ((Long) countQuery.uniqueResult()).intValue();

		// if the total results is null then return the object right away
		if (totalResults == null) return new EventsPageImpl();

		// set the number of records to work on
		if (recordsPerPage <= 0) recordsPerPage = 10;

		if (startPage < 1) startPage = 1;

		// inspect the startPage to ensure it is not greater than the possible number of pages based on initRecords and recordsPerPage 
		if (totalResults.intValue() <= (recordsPerPage * (startPage - 1)))
		{
			// the calc for the new page will be the result quotient plus 1 for the current page
			startPage = Integer.valueOf(totalResults.intValue() / recordsPerPage) + 1;
		}

		int initRecords = (recordsPerPage * (startPage - 1));

		/*Order by clause to be applied */
		if (sort == null || "".equals(sort)) //$NON-NLS-1$
		{
			queryBuilder.orderBy(Order.desc(CREATION_DATE));
		}
		else
		{
			Order order = null;

			if (sortAscending) order = Order.asc(sort);
			else order = Order.desc(sort);

			queryBuilder.orderBy(order);
		}

		queryBuilder.setMaxResults(recordsPerPage);
		queryBuilder.setFirstResult(initRecords);

		Query query = queryBuilder.getQuery();

		if (dateRange != null && dateRange.size() == 2)
		{
			query.setParameter(STRINGS[0], dateRange.get(0), Hibernate.custom(TimestampUTCUserType.class));

			query.setParameter(STRINGS[1], dateRange.get(1), Hibernate.custom(TimestampUTCUserType.class));
		}
		// set the update date parameters for this query
		if (lastUpdatedDatesValuesPresent != 0) 
		{
		    int numUpdatedDates = 1;
		    Iterator<Date> itUpdatedDates = updatedDates.iterator();
		    while (itUpdatedDates.hasNext()) 
		    {
		        Date d = itUpdatedDates.next();
		        if (!(d==null || StringUtility.isEmptyString(d.toString()))) 
		        {
		            query.setParameter(STRINGS[46] + numUpdatedDates,d.toString());
		        }
		        numUpdatedDates++;
		    }
		}

		List<Event> eventsList = query.list();
		List<Event> events = new ArrayList<Event>();

		// keep only the events that have an event commodity and evict the rest from the session
		for (Event event : eventsList) 
		{
            boolean hasEventCommodity = event.hasEventCommodity();
            if (hasEventCommodity) 
            {    
                events.add(event);
            }
            else
            {
                hibSession.evict(event);
            } 
		}

		// construct the eventsPage class for display
		EventsPage eventsPage = new EventsPageImpl();

		eventsPage.setEvents(events);
		
		// calculate the number of pages
		int numberOfPages = 0;

		if (totalResults.intValue() % recordsPerPage > 0)
		{
			numberOfPages = ((totalResults.intValue() / recordsPerPage) + 1);
		}
		else
		{
			numberOfPages = (totalResults.intValue() / recordsPerPage);
		}

		eventsPage.setNumberOfPages(numberOfPages);

		return eventsPage;
	}

	/**
	 * Retrieves a SubscriptionsPage of all related subscriptions that has a predicate which has any of the values of the collection 
	 * of predicate values passed in.
	 * 
	 * @param domain representing the subscription domain that will be used to filter subscriptions
	 * @param predicateValues a collection of predicate values that will be used to filter subscriptions
	 * @param pageSettings representing the pagesettings to apply in the form of page number, page size and sort direction
	 * to apply towards the subscriptions
	 * @param filterRecipients collection of recipients to filter subscriptions by.  If this list is empty no filtering will be done.
	 * @param filterPersons collection of persons to filter subscriptions by.  If this list is empty no filtering will be done.
	 * @param numberUnique flag whether to use distinct during the retrieval of the subscriptions.
	 * 
	 * @return SubscriptionsPage that meets all of the criteria passed in during invocation.
	 */
	@Override
	public SubscriptionsPage getPageOfRelatedSubscriptionsAnyMatch(SubscriptionDomain domain, HashMap<String, List<String>> predicateValues, PaginationSettings pageSettings, List<Recipient> filterRecipients, List<Person> filterPersons, boolean numberUnique) 
	{
		int currentPageNumber = pageSettings.getCurrentPageNumber();
		int pageSize =  pageSettings.getDisplayListSize();
		int firstResult = (currentPageNumber -1 ) * pageSize;

		Collection<Predicate> filterPredicateNames = domain.getPredicates();
		
		String query = QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN;
		String countQuery = COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN;
		
		if (numberUnique)
		{
			query = QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT;
			countQuery = COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT;
		}
		
		// add parameters to query in the form of an array list.  These represent all the parameters that need
		// to be iterated upon and utilized for query execution.
		List<Object> parameterPairs = new ArrayList<Object>();
		parameterPairs.add(domain);

		// if there is a list of persons involved then filter on that too.
		if (filterPersons != null)
		{
			Iterator<Person> iterator = filterPersons.iterator();
			while (iterator.hasNext()) 
			{
				Person filterPerson = (Person) iterator.next();
				query += STRINGS[4];
				countQuery += STRINGS[4];

				// alter the order of pairs to match the sql employed.  This will insure
				// that values applied during the execution of the query correspond to the 
				// correct index position.
				parameterPairs.add(filterPerson);
			}
		}

		// if there is a list of recipients involved then filter on that too.
		if (filterRecipients != null)
		{
			Iterator<Recipient> iterator = filterRecipients.iterator();
			while (iterator.hasNext()) 
			{
				Recipient filterRecipient = (Recipient) iterator.next();
				query += STRINGS[3];
				countQuery += STRINGS[3];
				// alter the order of pairs to match the sql employed.  This will insure
				// that values applied during the execution of the query correspond to the 
				// correct index position.
				parameterPairs.add(filterRecipient);
			}
		}

		if (!predicateValues.isEmpty()) 
		{
			String matchPredicateValueQuery = GENERIC_QUERY_MATCH_PREDICATE_VALUE;
			
			// if database is DB2 then use the DB2 specific matching query.
			if (isDB2()) 
			{
				matchPredicateValueQuery = DB2_QUERY_MATCH_PREDICATE_VALUE;
			}
			
			query += STRINGS[7];
			countQuery += STRINGS[7];
			int orEntryIndex = 0;
			
			// iterate across all predicate names to construct query
			Iterator<Predicate> predicateItr = filterPredicateNames.iterator();
			while (predicateItr.hasNext())
			{
				Predicate predicate = predicateItr.next();
				String predicateName = predicate.getName();
				List<String> predicateValueList = (List<String>) predicateValues.get(predicateName);
				
				if (predicateValueList != null) 
				{
					if (orEntryIndex > 0) 
					{
						query += STRINGS[11];
						countQuery += STRINGS[11];
					}

					parameterPairs.add(predicateName);

					String valueClause = "";
					Iterator<String> itValues = predicateValueList.iterator();
					while (itValues.hasNext())
					{
						String predicateValue = itValues.next();
						valueClause += MessageFormat.format(QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_VALUE, matchPredicateValueQuery);
						parameterPairs.add(predicateName);
						parameterPairs.add(predicateValue);
						parameterPairs.add(predicateName);
						parameterPairs.add(predicateValue);
					}
					
					query += MessageFormat.format(QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_PARTIAL_MATCH, QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_ANY_VALUE, valueClause);
					countQuery += MessageFormat.format(QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_PARTIAL_MATCH, QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_ANY_VALUE, valueClause);		
					
					orEntryIndex++;
				}
			}
			query += STRINGS[2];
			countQuery += STRINGS[2];
		}

		Query queryCount = this.getSession().createQuery(countQuery);
		int parameterCount = 0;
		// set the parameters to the query
		Iterator<Object> iterator = parameterPairs.iterator();
        while (iterator.hasNext())
        {
            queryCount.setParameter(parameterCount, iterator.next());
            parameterCount++;
        }
		
        int totalResults = 0;
        Type[] resultTypes = queryCount.getReturnTypes();
        if (resultTypes.length == 1) 
        {
        	totalResults = ((Long) queryCount.uniqueResult()).intValue();
        }
		else
		{
			totalResults = ((Long) queryCount.list().get(0)).intValue();
		}
		
		if ( firstResult > totalResults) 
		{
			firstResult = totalResults;
		}
		
		Comparator comparator = pageSettings.getComparator();

		// apply the sort order when a comparator is given and distinct results were not requested
		if (comparator != null && !numberUnique)
		{
			if (comparator.getClass().equals(SubscriptionImpl.getSubscriptionNameComparator().getClass()))
			{
				query += STRINGS[6];
			}
			else if (comparator.getClass().equals(SubscriptionImpl.getSubscriptionDomainComparator().getClass()))
			{
                query += STRINGS[10];
			}
			else
			{
                query += STRINGS[6];
			}

			if (STRINGS[5].equals(pageSettings.getSortDirectionLabel())) 
			{
				query += STRINGS[9];
			}
			else
			{
				query += STRINGS[8];
			}
		}

		Query hQuery = this.getSession().createQuery(query);
		int queryParameterIndex = 0;
		// set the parameters to the query
		Iterator<Object> itParameters = parameterPairs.iterator();
        while (itParameters.hasNext()) 
        {
            hQuery.setParameter(queryParameterIndex, itParameters.next());
            queryParameterIndex++;
        }
		
		//grab results
		if (pageSize > 0)
		{
			hQuery.setMaxResults(pageSize);
		}

		if ( firstResult > 0)
		{
			hQuery.setFirstResult(firstResult);
		}

		SubscriptionsPage subPage = getSubscriptionsPage(hQuery, pageSize);
		int totalPages = 1;
		if (pageSize > 0)
		{
			totalPages = totalResults/pageSize;

			if (totalResults % pageSize > 0)
			{
				totalPages++;
			}
		}

		subPage.setNumberOfPages(totalPages);
		subPage.setNumberOfSubscriptions(totalResults);

		return subPage;
	}
	@Override
	public Set<Long> getUpdatedDeviceNotifications(List<Date> updDateRange)
	{
	    Set<Long> updatedDeviceNotificationIds = new HashSet<Long>();
        List<Long> updatedDeviceNotifications = getUpdatedDeviceNotifications(QUERY_UPDATED_DEVICE_NTFN, updDateRange);
        if (updatedDeviceNotifications != null && !updatedDeviceNotifications.isEmpty()) 
        {
            updatedDeviceNotificationIds.addAll(updatedDeviceNotifications);
        }
        // Find the updated devices in Live notifications
        List<Long> updatedDeviceLiveNotifications = getUpdatedDeviceNotifications(QUERY_UPDATED_DEVICE_NTFN_BY_LIVE_NTFN, updDateRange);
        if (updatedDeviceLiveNotifications != null && !updatedDeviceLiveNotifications.isEmpty()) 
        {
            updatedDeviceNotificationIds.addAll(updatedDeviceLiveNotifications);
        }
            return updatedDeviceNotificationIds;
	}
	private List<Long> getUpdatedDeviceNotifications(final String sqlQuery, List<Date> updDateRange) {
	    Query updNotificationQueryResults = getSession().createQuery(sqlQuery);
            if (updDateRange != null && updDateRange.size() == 2) 
            {
                updNotificationQueryResults.setParameter(STRINGS[0], updDateRange.get(0), Hibernate.custom(TimestampUTCUserType.class));
                updNotificationQueryResults.setParameter(STRINGS[1], updDateRange.get(1), Hibernate.custom(TimestampUTCUserType.class));
            }
            return (List<Long>) updNotificationQueryResults.list();
	}
	
	private SubscriptionsPage getSubscriptionsPage(final Query query, final int pageSize)
	{
		List<Subscription> subscriptions = new ArrayList<Subscription>(pageSize);
		List<Recipient> recipients = new ArrayList<Recipient>(pageSize);
		
		if (query.getReturnTypes().length == 1)
		{
			subscriptions.addAll(query.list());
		}
		else
		{
			//get results through join
			for (Object[] row : (List<Object[]>) query.list()) 
			{
				subscriptions.add((Subscription) row[0]);
				recipients.add((Recipient) row[1]);
			}
		}
		
		SubscriptionsPage page = new EventDAOImpl.SubscriptionsPageImpl();
	    
		page.setSubscriptions(subscriptions);
		page.setRecipients(recipients);

		return page;
	}
	
	
	private boolean isDB2() 
    {
		try 
		{
			return getSession().connection().getMetaData().getDatabaseProductName().contains(STRINGS[12]);
		}
		catch (SQLException sqle) 
		{
			throw new TelviRoDatabaseAccessException(sqle);
		}
	}
	
	@Override
	public List<PersonNotification> getActivePersonNotifications(String recipientCommodityName, String eventDomainName, String incidentId) 
    {
	    if (StringUtility.isEmptyString(recipientCommodityName))
		{
			throw new TelviRoInvalidArgumentException(LogMessages.INVALID_NOTI_RECIP.toString());
		}
		
		boolean isEventDomainEmpty = StringUtility.isEmptyString(eventDomainName);
		boolean isIncidentIdEmpty = StringUtility.isEmptyString(incidentId);
		
	    String hqlQuery = (isEventDomainEmpty ? QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT_NO_DOMAIN : QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT);
	    
		if (!isIncidentIdEmpty) 
        {
            hqlQuery = isEventDomainEmpty ? QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT_USE_INCIDENT_ID_NO_DOMAIN : QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT_USE_INCIDENT_ID;   
        }
	    
	    Query query = this.getSession().createQuery(hqlQuery);
	    query.setParameter(STRINGS[13], recipientCommodityName);
	    query.setParameterList(STRINGS[16], PersonNotificationState.getActiveStates());

        if (!isEventDomainEmpty)
        {
            query.setParameter(STRINGS[15], eventDomainName);
        }
        if (!isIncidentIdEmpty) 
        {
            query.setParameter(STRINGS[14], incidentId);
        }

        return query.list();
	}
	
}

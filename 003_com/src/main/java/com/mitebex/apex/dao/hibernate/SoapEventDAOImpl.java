package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.dao.EventDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.SoapEventDAO;
import com.mitebex.apex.dao.SubscriptionsPage;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.apex.dao.hibernate.util.TelviRoQueryBuilder;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.exceptions.TelviRoDatabaseAccessException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientImpl;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.model.SubscriptionImpl;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.event.EventImpl;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.device.DeviceAlert;
import com.mitebex.apex.model.notifications.person.PersonNotification;
import com.mitebex.apex.model.notifications.person.PersonNotificationState;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.web.reports.alerts.DeviceAlertImpl;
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

/**
 * Hibernate implementation of {@link SoapEventDAO}.
 *
 * @see SoapEventDAO
 */
public class SoapEventDAOImpl extends EventDAOImpl implements SoapEventDAO {

	// SQL used to get ntfn audit events by date:
	private static final String QUERY_NTFN_AUDIT_EVENTS_BY_DATE = "select notificationId " +
	"from RuntimeNotificationAuditEvent where timestamp between :startDate and :endDate";
	// SQL used to get updated device ntfns
	private static final String QUERY_UPDATED_DEVICE_NTFN = "select distinct dn.notificationId " +
	"from RuntimeNotificationAuditEvent as dn, RuntimeEventImpl as ev " +
	"where dn.notificationId in (select notificationId from RuntimeNotificationAuditEvent where timestamp between :startDate and :endDate) " +
	"and dn.eventId = ev.id " +
	"and ev.companyName = :companyName " +
	"and dn.category = '" + NotificationCategory.DEVICE + "'";
	// SQL used to get updated device ntfns by live ntfn
	private static final String QUERY_UPDATED_DEVICE_NTFN_BY_LIVE_NTFN = "select distinct ln.parentNotificationId " +
	"from RuntimeNotificationAuditEvent as ln, RuntimeEventImpl as ev " +
	"where ln.notificationId in (select notificationId from RuntimeNotificationAuditEvent where timestamp between :startDate and :endDate) " +
	"and ln.eventId = ev.id " +
	"and ev.companyName = :companyName " +
	"and ln.category = '" + NotificationCategory.LIVE + "'";
	// SQL used to get updated device ntfns detail by ntfn id
	private static final String QUERY_DEVICE_NTFN_BY_ID = "select nae from " + NotificationAuditEvent.class.getName() +
	" as nae where nae.notificationId = :notificationId order by nae.timestamp";
	// SQL used to get event by id
	private static final String QUERY_EVENT_BY_ID = "select ev from " + EventImpl.class.getName()	+ " as ev where ev.id = :eventId";

	/**
	 * The audit type is inlined as its enum name, so it must match the stored string exactly.
	 */
	private static final String QUERY_AUDIT_PERSON_NTFN =
		"select rec.targetName, nae from " +
		" RuntimeNotificationAuditEvent as nae," + RecipientImpl.class.getName() + " as rec, " +
		" RuntimeEventImpl as ev " +
		"where nae.apAuditEventType = '" + TelviRoAuditEventType.PERSON_NOTIFICATION_CREATED + "' " +
		"and rec.id = nae.recipientId " +
		"and nae.timestamp between :startDate and :endDate and ev.id = nae.eventId and ev.companyName = :companyName ";
	// Get recipient name
	private static final String QUERY_RECIPIENT_NAME = 
		"select rec.targetName, rec.subTargetName from " + NotificationAuditEvent.class.getName() + " as nae," + 
		RecipientImpl.class.getName() + " as rec " +
		"where nae.apAuditEventType = 'TEAM_NOTIFICATION_CREATED' " +
		"and rec.id = nae.recipientId " +
		"and nae.notificationId = :notificationId";

	/**
	 * Property used for the default descending order of events.
	 */
	private static final String CREATION_DATE = "creationDate";

	/**
	 * Alias given to the builder, matching "event" in the query strings below.
	 */
	private static final String QUERY_EVENTS_BY_RECIPIENT_ENTITY = "event";

	private static final String QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_FROM =
		"from com.mitebex.apex.model.SubscriptionImpl sub " +
		"left join sub.recipients as recipient " +
		"where sub.subscriptionDomain = ? " +
		"  and sub.deletedId = -1 ";

	private static final String COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_FROM =
		"from com.mitebex.apex.model.SubscriptionImpl sub " +
		"left join sub.recipients as recipient " +
		"where sub.subscriptionDomain = ? " +
		"  and sub.deletedId = -1 ";
	
	private static final String QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT =
		"select distinct(sub) " +
		"from com.mitebex.apex.model.SubscriptionImpl sub " +
		"left join sub.recipients as recipient " +
		"where sub.subscriptionDomain = ? " +
		"  and sub.deletedId = -1 ";

	/**
	 * Used when distinct is true, together with the select of sub alone.
	 */
	private static final String COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT =
		"select count(distinct sub) " +
		"from com.mitebex.apex.model.SubscriptionImpl sub " +
		"left join sub.recipients as recipient " +
		"where sub.subscriptionDomain = ? " +
		"  and sub.deletedId = -1 ";
	
	private static final String QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN =
		"select sub, recipient.recipient, sub.name, sub.subscriptionDomain.name " +
		"from com.mitebex.apex.model.SubscriptionImpl sub " +
		"left join sub.recipients as recipient " +
		"where sub.subscriptionDomain = ? " +
		"  and sub.deletedId = -1 ";

	/**
	 * Counts joined recipient rows, matching the one-row-per-recipient select above.
	 */
	private static final String COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN =
		"select count(recipient.id) " +
		"from com.mitebex.apex.model.SubscriptionImpl sub " +
		"left join sub.recipients as recipient " +
		"where sub.subscriptionDomain = ? " +
		"  and sub.deletedId = -1 ";

	private static final String QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_PARTIAL_MATCH =
		"( {0} " +
		"  {1} " +
		") ";

	/**
	 * A LIST predicate whose stored values include the literal '%' matches whatever values are
	 * searched for, because this EXISTS is OR'ed with the per-value checks.
	 */
	private static final String QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_ANY_VALUE =
		"          (EXISTS (select pv.id from com.mitebex.apex.model.PredicateValueImpl pv " +
		"                   where pv.subscription = sub " +
		"                     and pv.predicate.name = ? " +
		"                     and pv.predicate.type = 'LIST' " +
		"                     and '%' in elements(pv.values)) ) ";
 
	/**
	 * This fragment starts with "or" so it can follow the any-value EXISTS inside the parentheses
	 * of QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_PARTIAL_MATCH. It repeats once for each searched
	 * value.
	 */
	private static final String QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_VALUE =
		"       or " +
		"          (EXISTS (select pv.id from com.mitebex.apex.model.PredicateValueImpl pv " +
		"                   where pv.subscription = sub " +
		"                     and pv.predicate.name = ? " +
		"                     and pv.predicate.type = ''STRING'' " +
		"                     and {0} ))" +
		"       or " +
		"          (EXISTS (select pv.id from com.mitebex.apex.model.PredicateValueImpl pv " +
		"                   where pv.subscription = sub " +
		"                     and pv.predicate.name = ? " +
		"                     and pv.predicate.type = ''LIST'' " +
		"                     and UPPER(?) in elements(pv.upperValues))) ";

	// The below two queries are used to string match the user inputted string. The operator type is determined by the data from the database
	private static final String GENERIC_QUERY_MATCH_PREDICATE_VALUE =
		"UPPER(?) like                          (case when pv.operatorType = 'CONTAINS' then concat(concat('%',pv.upperValues.minElement),'%') " +
		"                               when pv.operatorType = 'MATCHES' then pv.upperValues.minElement " +
		"                               when pv.operatorType = 'ENDS_WITH' then concat('%',pv.upperValues.minElement) " +
		"                               when pv.operatorType = 'STARTS_WITH' then concat(pv.upperValues.minElement,'%') " +
		"                         end)";

	/**
	 * This fills the same single positional ? that the generic match fills, so swapping between
	 * the two keeps the parameter order built below intact.
	 */
	private static final String DB2_QUERY_MATCH_PREDICATE_VALUE =
		"eval_pred_val_match(CAST(? AS string), pv.operatorType, pv.id) = 1";

	/**
	 * Return a paged list of events filtered by the criteria, regardless of recipient.
	 *
     * Results are paged and ordered by the given sort property, or by creation date
     * (descending) when no sort property is given.
     * @param companyId id of the current company
     * @param criteria a list of search criterion that when evaluated will get the appropriate events
     * @param createdBetweenDates if this param exists use it to get events whose audit events were created between dates
	 * @param sort determines what the order of the criteria is
	 * @param isAscending define if the sort is going to be ascending or descending
     * @param recordOffset the number of the requested page
     * @param maxRecords the number of events per page
	 * @param entityNames map of entity names used to build the query
	 * @return {@link EventDAO.EventsPage} containing a list of events and the number of pages in this filtered set
	 */
	@Override
	public EventsPage getPageOfEventsByDate(long companyId, List<SearchCriterion> criteria,
			List<Date> createdBetweenDates, String sort, boolean isAscending, int recordOffset, int maxRecords,
			Map<String, String> entityNames) {
		// recipientId -1 and null details take the branch that queries events directly.
		return getPageOfEventsByRecipientAndCriteria(companyId, -1, criteria,
			createdBetweenDates, sort, isAscending, recordOffset, maxRecords, null, entityNames);
	}

	/**
	 * Return a paged list of events filtered by the criteria that are assigned to the
	 * given recipient. If criteria are not provided return all events assigned to this recipient.
	 * If no recipient is provided, return all events.
	 *
	 * @param companyId id of the current company
     * @param recipientId get events associated with this recipient. if negative get all events
     * @param criteria a list of search criterion that when evaluated will get the appropriate events
     * @param createdBetweenDates if this param exists use it to get events whose audit events were created between dates
	 * @param sort determines what the order of the criteria is
	 * @param isAscending define if the sort is going to be ascending or descending
     * @param recordOffset the number of the requested page
     * @param maxRecords the number of events per page
	 * @param detailsList values compared with the event details of the important predicate whose ranking number matches the position in the list
	 * @param entityNames map of entity names used to build the query
	 * @return {@link EventDAO.EventsPage} containing a list of events and the number of pages in this filtered set
	 */
	@Override
	@SuppressWarnings("unchecked")
	public EventsPage getPageOfEventsByRecipientAndCriteria(long companyId,
			long recipientId,
			List<SearchCriterion> criteria,
			List<Date> createdBetweenDates,
			String sort,
			boolean isAscending,
			int recordOffset,
			int maxRecords,
			List<Date> detailsList,
			Map<String, String> entityNames) {
		TelviRoQueryBuilder hibernateQueryUtil = new TelviRoQueryBuilder();
		Session currentSession = this.getHibernateTemplate().getSessionFactory().getCurrentSession();

		String joins = "inner join event.eventCommodity as comm ";
		boolean detailFiltering = false;

		if (detailsList != null) {
			// counter advances for every slot, including null or empty ones, so alias comm_field_N
			// always means list position N. For example, [null, "x"] joins only comm_field_2, and
			// that alias is later matched against rankingNumber '2'.
			int counter = 1;
			for (Object details : detailsList) {
				if (details != null && !StringUtility.isEmptyString(details.toString())) {
					joins = joins.concat("inner join comm.data as comm_field_" + counter + " ");
					detailFiltering = true;
				}
				counter++;
			}
		}

		// Negative recipientId queries events directly, so events still show when no
		// RecipientNotification exists. Otherwise the query goes through RecipientNotification
		// filtered by :recipientId. Detail filtering adds the comm_field joins to either form.
		if (recipientId < 0 && detailFiltering) {
			// Return results even if RecipientNotification no longer exists
			hibernateQueryUtil.setEntityName(QUERY_EVENTS_BY_RECIPIENT_ENTITY);
			hibernateQueryUtil.setUseAlias(false);
			hibernateQueryUtil.setSelectDistinct(true);
			String entity = entityNames.get("EventImpl");
			// "WHERE 1=1" lets every later and() clause be appended uniformly.
			hibernateQueryUtil.setQueryString("from " + entity + " event " + joins + " WHERE 1=1 ");
			hibernateQueryUtil.setHibernateSession(currentSession);
		} else if (detailFiltering) {
			// Search for criteria in details
			hibernateQueryUtil.setEntityName(QUERY_EVENTS_BY_RECIPIENT_ENTITY);
			hibernateQueryUtil.setUseAlias(false);
			hibernateQueryUtil.setSelectDistinct(true);
			hibernateQueryUtil.setHibernateSession(currentSession);
			hibernateQueryUtil.setIncludeSelect(true);
			// entityNames must supply the entity name under this key, and under "EventImpl" and
			// "ProcessAuditEvent" for the other branches.
			String recipientNotfication = entityNames.get("com.mitebex.apex.model.notifications.RecipientNotification");
			hibernateQueryUtil.setQueryString(
				"from " + recipientNotfication + " rn " +
				"inner join rn.event as event " + joins +
				"where rn.recipientId = :recipientId ");
			HibernateQueryUtil.HibernateQueryParameter queryParam = new HibernateQueryUtil.HibernateQueryParameter("recipientId");
			queryParam.setOperator(SearchType.EQUALS);
			queryParam.setValue(recipientId);
			hibernateQueryUtil.addParameter(queryParam);
		} else if (recipientId < 0) {
			// Return results even if RecipientNotification no longer exists
			String entity = entityNames.get("EventImpl");
			hibernateQueryUtil.setQueryString("from " + entity + " entity_alias WHERE 1=1 ");
			hibernateQueryUtil.setHibernateSession(currentSession);
		} else {
			hibernateQueryUtil.setEntityName(QUERY_EVENTS_BY_RECIPIENT_ENTITY);
			hibernateQueryUtil.setUseAlias(false);
			hibernateQueryUtil.setHibernateSession(currentSession);
			hibernateQueryUtil.setIncludeSelect(true);
			hibernateQueryUtil.setSelectDistinct(true);

			final String recipientNotfication = entityNames.get("com.mitebex.apex.model.notifications.RecipientNotification");
			String eventsByRecipient = "from " + recipientNotfication + " rn " +
					"inner join rn.event as event " +
					"where rn.recipientId = :recipientId ";
			hibernateQueryUtil.setQueryString(eventsByRecipient);
			HibernateQueryUtil.HibernateQueryParameter queryParam = new HibernateQueryUtil.HibernateQueryParameter("recipientId");
			queryParam.setOperator(SearchType.EQUALS);
			queryParam.setValue(recipientId);
			hibernateQueryUtil.addParameter(queryParam);
		}
		if (criteria != null) {
			for (SearchCriterion sc : criteria) {
				hibernateQueryUtil.and(sc);
			}
		}

		// The date filter applies only when the list holds exactly [start, end]. Any other size
		// ignores it, and the same check guards parameter binding on both queries.
		if (createdBetweenDates != null && createdBetweenDates.size() == 2) {
			final String entity = entityNames.get("ProcessAuditEvent");
			hibernateQueryUtil.and(" " + hibernateQueryUtil.getEntityName() + ".id in (" +
					"select eventId from " +  entity + " audit " + "where " +
					" audit.timestamp between :startDate and :endDate " + " ) ");
		}

		// The three loops below must skip exactly the same entries as the join loop above. That
		// way each comm_field_N alias and each :predStringN parameter exists exactly once in both
		// the count query and the result query.
		if (detailFiltering) {
			int counter = 1;
			for (Object details : detailsList) {
				if (details != null && !StringUtility.isEmptyString(details.toString())) {
					// Keeps only events whose commodity data field N is named after the domain's
					// important predicate with rankingNumber N, and whose values contain the given
					// detail string.
					hibernateQueryUtil.and("lower(comm_field_" + counter + ".name) in (" +
							"select lower(pred.name) from com.mitebex.apex.model.EventDomainImpl domain " +
							"left join domain.predicates as pred " +
							"where domain = event.domain " +
							"and '" + counter + "' = pred.rankingNumber " +
							"and pred.important = 'Y') " +
							"and :predString" + counter + " in elements(comm_field_" + counter + ".values)");
				}
				counter++;
			}
		}

		// The company filter applies only for positive ids. The id is concatenated as a number,
		// not bound as a parameter.
		if (companyId > 0) {
			hibernateQueryUtil.and("companyId = " + companyId);
		}
		Query countQuery = hibernateQueryUtil.getCountQuery();
		// The count query and the result query are separate Query objects, so every named
		// parameter is bound on each.
		if (createdBetweenDates != null && createdBetweenDates.size() == 2) {
			countQuery.setParameter("startDate", createdBetweenDates.get(0), Hibernate.custom(TimestampUTCUserType.class));
			countQuery.setParameter("endDate", createdBetweenDates.get(1), Hibernate.custom(TimestampUTCUserType.class));
		}
		if (detailFiltering) {
			int counter = 1;
			for (Object details : detailsList) {
				if (details != null && !StringUtility.isEmptyString(details.toString())) {
					countQuery.setParameter("predString" + counter, details.toString());
				}
				counter++;
			}
		}
		Integer size = ((Long) countQuery.uniqueResult()).intValue();
        if (size == null) {
            return new EventsPageImpl();
        }

		// Limit the max size of page returned, in case pageNumber is 0 or negative
		// Since use (pageSize * (pageNumber - 1)) in some places. Defaulting it to 10rows.
		if(maxRecords <= 0) {
			maxRecords = 10;
		}
		if(recordOffset < 1) {
			recordOffset = 1;
		}
		// Pulls an out-of-range page back into range. For example, size 25, maxRecords 10 and
		// recordOffset 5: 25 <= 40, so recordOffset becomes 3 and firstRecord is 20, giving the
		// last 5 rows.
		if (size <= (maxRecords * (recordOffset - 1))) {
			recordOffset = (size / maxRecords) + 1;
		}
		
		int firstRecord = (recordOffset - 1) * maxRecords;
		// A non-empty sort is passed to Order as a property name. Without one, results are ordered
		// by creationDate descending.
		if (sort != null && !"".equals(sort)) {
			Order newOrder;
			if(isAscending) {
				newOrder = Order.asc(sort);
			} else {
				newOrder = Order.desc(sort);
			}
			hibernateQueryUtil.orderBy(newOrder);
		} else {
			hibernateQueryUtil.orderBy(Order.desc(CREATION_DATE));
		}
		hibernateQueryUtil.setMaxResults(maxRecords);
		hibernateQueryUtil.setFirstResult(firstRecord);

		// Hibernate query for results
		Query resultQuery = hibernateQueryUtil.getQuery();
		if (createdBetweenDates != null && createdBetweenDates.size() == 2) {
			resultQuery.setParameter("startDate", createdBetweenDates.get(0), Hibernate.custom(TimestampUTCUserType.class));
			resultQuery.setParameter("endDate", createdBetweenDates.get(1), Hibernate.custom(TimestampUTCUserType.class));
		}
		if (detailFiltering) {
			int counter = 1;
			for (Object details : detailsList) {
				if (details != null && !StringUtility.isEmptyString(details.toString())) {
					resultQuery.setParameter("predString" + counter, details.toString());
				}
				counter++;
			}
		}
		
		List<Event> results = (List<Event>) resultQuery.list();

		List<Event> displayableEvents = new ArrayList<>();
		// Events without a commodity are dropped and detached from the session. The page can
		// therefore hold fewer than maxRecords events, while numberOfPages still comes from the
		// unfiltered count.
		for (Event event : results) {
			if (event.hasEventCommodity()) {
				displayableEvents.add(event);				
			} else {
				currentSession.evict(event);
			}
		}

		EventsPage page = new EventsPageImpl();
		page.setEvents(displayableEvents);
		int numberOfPages = 0;
		// Ceiling division. For example, size 25 and maxRecords 10 give 3 pages, and size 0 gives
		// 0.
		if(size % maxRecords > 0) {
			numberOfPages = (size / maxRecords) + 1;
		} else {
			numberOfPages = size / maxRecords;
		}
		page.setNumberOfPages(numberOfPages);
		return page;
	}

	/**
	 * Get a page of Subscriptions related to the SubscriptionDomain. This query is meant to find all Subscriptions
	 * conditionally, where at least one Predicate of a Subscription matches the conditions included in the
	 * predicates parameter. For example, a call with:
	 * 
	 * predicates           = [ ..., type = LIST, values = [ Water Main Break, Storm Sewer Alarm ] ]
	 * 
	 * would return any subscriptions where a predicate has any value matching any of the values included in the
	 * predicates parameter.
	 * 
	 * @param domain
	 *            the subscription domain
	 * @param predicates
	 *            map of predicate name to predicate values
	 * @param settings
	 *            the paging settings
	 * @param notificationTargets
	 *            recipients the subscriptions must have
	 * @param users
	 *            persons that must be managers of the subscriptions
	 * @param distinct
	 *            query on one or multiple recipients if true or false
	 * @return {@link SubscriptionsPage} containting subscriptions matching the query
	 */
	@Override
	@SuppressWarnings("unchecked")
	public SubscriptionsPage getPageOfRelatedSubscriptionsAnyMatch(final SubscriptionDomain domain,
			final HashMap<String, List<String>> predicates, final PaginationSettings settings,
			final List<Recipient> notificationTargets, final List<Person> users, boolean distinct) {

		int pageNumber = settings.getCurrentPageNumber();
		int pageSize = settings.getDisplayListSize();
		int firstRecord = (pageNumber - 1) * pageSize;

		Collection<Predicate> domainPredicates = domain.getPredicates();

		String queryString = QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN;
		String countString = COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN;

		if (distinct) {
			queryString = QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT;
			countString = COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT;
		}

		List<Object> queryParameters = new ArrayList<Object>();
		queryParameters.add(domain);

		if (users != null) {
			for (Person pers : users) {
				queryString = queryString + " AND ? in elements(sub.managers) ";
				countString = countString + " AND ? in elements(sub.managers) ";
				queryParameters.add(pers);
			}
		}

		if (notificationTargets != null) {
			for (Recipient r : notificationTargets) {
				queryString = queryString + " AND recipient.recipient = ? ";
				countString = countString + " AND recipient.recipient = ? ";
				queryParameters.add(r);
			}
		}

		if (!predicates.isEmpty()) {

			String predMatchQuery = GENERIC_QUERY_MATCH_PREDICATE_VALUE;
			if (isDB2()) {
				predMatchQuery = DB2_QUERY_MATCH_PREDICATE_VALUE;
			}

			queryString = queryString + " AND ( ";
			countString = countString + " AND ( ";
			// Iterate over the predicate collection, adding parameters for the queries
			// matching any value of the list
			int predIdx = 0;
			// Only domain predicates named in the predicates map add a clause. Clauses for
			// different predicates are joined with OR, and predIdx counts only the predicates that
			// added one.
			for (Predicate pred : domainPredicates) {
				String predName = pred.getName();
				List<String> queryPredicateValues = predicates.get(predName);

				if (queryPredicateValues == null) {
					continue;
				}

				if (predIdx > 0) {
					queryString = queryString + " OR ";
					countString = countString + " OR ";
				}

				queryParameters.add(predName);
				String predicateValueQuery = "";

				for (String pv : queryPredicateValues) {
					// MessageFormat treats single quotes in the pattern as escapes, so
					// QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_VALUE writes ''STRING'' and ''LIST''
					// to get single-quoted literals out. predMatchQuery is only substituted into
					// {0} as an argument, so its own quotes pass through unchanged.
					predicateValueQuery = predicateValueQuery + MessageFormat.format(QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_VALUE, predMatchQuery);
					// The order of these adds must match the order of the ? markers in each
					// appended fragment: predicate name, the match-query value, predicate name,
					// then the LIST value. The predicate name added above fills the single ? in
					// QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_ANY_VALUE. For example, one predicate
					// with two values adds 1 + 2 * 4 = 9 parameters after the domain.
					queryParameters.add(predName);
					queryParameters.add(pv);
					queryParameters.add(predName);
					queryParameters.add(pv);
				}
				queryString = queryString + 
						MessageFormat.format(QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_PARTIAL_MATCH, QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_ANY_VALUE, predicateValueQuery);

				countString = countString + 
						MessageFormat.format(QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_PARTIAL_MATCH, QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_ANY_VALUE, predicateValueQuery);
				predIdx++;
			}

			queryString = queryString + " ) ";
			countString = countString + " ) ";
		}

		Query countQuery = getSession().createQuery(countString);

		int queryParameterIndex = 0;
		for (Object queryParameter : queryParameters) {
			countQuery.setParameter(queryParameterIndex, queryParameter);
			queryParameterIndex++;
		}

		int size = 0;
		// The count query is read as a single Long in either branch.
		if (countQuery.getReturnTypes().length == 1) {
			size = ((Long) countQuery.uniqueResult()).intValue();
		} else {
			size = ((Long) countQuery.list().get(0)).intValue();
		}

		// A page past the end starts at size, so it returns no rows. For example, size 25,
		// pageSize 10 and page 5 give firstRecord 40, clamped to 25.
		if (firstRecord > size) {
			firstRecord = size;
		}

		Comparator<Object> comparator = settings.getComparator();
		// The distinct query selects only sub and gets no ORDER BY. The comparator is recognised
		// by its class rather than by the instance, and an unrecognised class sorts by name.
		if (comparator != null && !distinct) {
			if (comparator.getClass().equals(SubscriptionImpl.getSubscriptionNameComparator().getClass())) {
				queryString = queryString + " ORDER BY sub.name ";
			} else if (comparator.getClass().equals(SubscriptionImpl.getSubscriptionDomainComparator().getClass())) {
				queryString = queryString + " ORDER BY sub.subscriptionDomain.name ";
			} else {
				queryString = queryString + " ORDER BY sub.name ";
			}
			// Only the label "REVERSE" sorts descending. Any other value, including null, sorts
			// ascending.
			if ("REVERSE".equals(settings.getSortDirectionLabel())) {
				queryString = queryString + "DESC";
			} else {
				queryString = queryString + "ASC";
			}
		}

		Query query = getSession().createQuery(queryString);

		queryParameterIndex = 0;
		for (Object queryParameter : queryParameters) {
			query.setParameter(queryParameterIndex, queryParameter);
			queryParameterIndex++;
		}

		// A pageSize of 0 or less leaves the result unlimited, and numberOfPages then stays 1.
		if (pageSize > 0) {
			query.setMaxResults(pageSize);
		}
		if (firstRecord > 0) {
			query.setFirstResult(firstRecord);
		}

		SubscriptionsPage subPage = getSubscriptionsPage(query, pageSize);

		// Ceiling division. For example, size 25 and pageSize 10 give 3 pages.
		int numberOfPages = 1;
		if (pageSize > 0) {
			numberOfPages = size / pageSize;
			if (size % pageSize > 0) {
				numberOfPages = numberOfPages + 1;
			}
		}

		subPage.setNumberOfPages(numberOfPages);
		subPage.setNumberOfSubscriptions(size);

		return subPage;
	}

	/**
	 * Class holding a list of events and the number of pages in the returned
	 * filtered list.
	 */
	public class EventsPageImpl implements EventDAO.EventsPage {
		List<Event> events;
		int numberOfPages;
		@Override
		public List<Event> getEvents() {
			return events;
		}
		@Override
		public void setEvents(List<Event> events) {
			this.events = events;
		}
		@Override
		public int getNumberOfPages() {
			return numberOfPages;
		}
		@Override
		public void setNumberOfPages(int numberOfPages) {
			this.numberOfPages = numberOfPages;
		}		
	}
	
	/**
	 * Get all the Updated Device Notifications within the date range by company name
	 * 
	 * @param companyName
	 *            the name of the company
	 * @param createdBetweenDates
	 *            the start date and the end date
	 * @return set of {@link DeviceAlert}
	 * @see NotificationAuditEvent
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Set<DeviceAlert> getUpdatedDeviceNotifications(String companyName, List<Date> createdBetweenDates) {
		HashSet<DeviceAlert> result = new HashSet<>();
        HashSet<Long> rids = new HashSet<Long>();
        
        // Get all the device ntfns directly updated
        List<Long> ids = getUpdatedDeviceNotifications(QUERY_UPDATED_DEVICE_NTFN, createdBetweenDates, companyName);
        if (ids != null && !ids.isEmpty()) {
        	rids.addAll(ids);
        }

        // Get the parent device ntfns of any updated live ntfns
        ids = getUpdatedDeviceNotifications(QUERY_UPDATED_DEVICE_NTFN_BY_LIVE_NTFN, createdBetweenDates, companyName);
        if (ids != null && !ids.isEmpty()) {
        	rids.addAll(ids);
        }

        // Get details from each ntfn id
        Iterator<Long> itr = rids.iterator();
        while(itr.hasNext()) {
        	long id = itr.next().longValue();
        	EventImpl ev = null;
    		// Two queries run per id. Audit events come back ordered by timestamp, and the event
    		// id is taken from the earliest one.
    		Query query = getSession().createQuery(QUERY_DEVICE_NTFN_BY_ID);
    		query.setParameter("notificationId", id);
        	List<NotificationAuditEvent> aes = (List<NotificationAuditEvent>) query.list();
        	if (aes.size() > 0) {
        		Query equery = getSession().createQuery(QUERY_EVENT_BY_ID);
        		equery.setParameter("eventId", aes.get(0).getEventId());
        		List<EventImpl> evs = (List<EventImpl>) equery.list();
        		if (evs.size() > 0) {
        			ev = (EventImpl)evs.get(0);
        		}
        	}
        	// Ids with no audit events or no matching event are skipped.
        	if (ev != null) {
				DeviceAlert alert = new DeviceAlertImpl(ev, aes);
				result.add(alert);
        	}
        }

		return result;
	}
	
	/**
	 * Get all the Person Notification Audit Events within the date range and company name
	 * 
	 * @param companyName
	 *            the name of the company
	 * @param startDate
	 *            the start of the date range
	 * @param endDate
	 *            the end of the date range
	 * @return Set<NotificationAuditRow>
	 * @see NotificationAuditEvent
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Set<NotificationAuditRow> getPersonNotifications(String companyName, Date startDate, Date endDate) {
		Set<NotificationAuditRow> result = new HashSet<>();
		Query query = getSession().createQuery(QUERY_AUDIT_PERSON_NTFN);
		query.setParameter("startDate", startDate, Hibernate.custom(TimestampUTCUserType.class));
		query.setParameter("endDate", endDate, Hibernate.custom(TimestampUTCUserType.class));
		query.setParameter("companyName", companyName);
		List<Object[]> ls = (List<Object[]> )query.list();
		// Column 0 is the recipient target name and column 1 is the audit event, following the
		// select order.
		for (Object[] r:ls) {
			NotificationAuditRow rs = new NotificationAuditRow();
			rs.targetName = (String) r[0];
			rs.notificationAuditEvent = (NotificationAuditEvent) r[1];
        	result.add(rs);
        }
		return result;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public NotificationAuditRow getRecipientName(long notificationId) {
		Query query = getSession().createQuery(QUERY_RECIPIENT_NAME);
		query.setParameter("notificationId", notificationId);
		List<Object[]> r = (List<Object[]> )query.list();
		// Only the first row is used. null means no TEAM_NOTIFICATION_CREATED audit event exists
		// for this notification id.
		if (r.size() > 0) {
			NotificationAuditRow rs = new NotificationAuditRow();
			rs.targetName = (String) r.get(0)[0];
			rs.subTargetName = (String) r.get(0)[1];
			return rs;
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	private List<Long> getUpdatedDeviceNotifications(String sql, List<Date> createdBetweenDates, String companyName) {
		Query query = getSession().createQuery(sql);

		// createdBetweenDates must hold exactly [start, end]. Both queries passed here use all
		// three named parameters, and they are bound only in that case.
		if (createdBetweenDates != null && createdBetweenDates.size() == 2) {
			query.setParameter("startDate", createdBetweenDates.get(0), Hibernate.custom(TimestampUTCUserType.class));
			query.setParameter("endDate", createdBetweenDates.get(1), Hibernate.custom(TimestampUTCUserType.class));
			query.setParameter("companyName", companyName);
		}

		return (List<Long>) query.list();
	}

	/**
	 * Process the query to produce a SubscriptionsPage
	 * @param query full hibernate query
	 * @param pageSize how many subscriptions do we want in the list
	 * @return SubscriptionsPage with list of matching subscriptions
	 */
	@SuppressWarnings("unchecked")
	private SubscriptionsPage getSubscriptionsPage(final Query query, int pageSize) {
		List<Subscription> subscriptions = new ArrayList<Subscription>(pageSize);
		List<Recipient> recipients = new ArrayList<Recipient>(pageSize);

		// With a single return type we are getting a List<Subscription>;
		// otherwise each row also holds the recipient
		if (query.getReturnTypes().length == 1) {
			// With a single return type each row is a Subscription and recipients stays empty.
			// Otherwise each row is [subscription, recipient, name, domain name], and the two
			// lists stay parallel by index.
			List<Subscription> results = (List<Subscription>) query.list();
			subscriptions.addAll(results);
		} else {
			List<Object[]> results = (List<Object[]>) query.list();
			for (Object[] objArray : results) {
				Subscription sub = (Subscription)objArray[0];
				subscriptions.add(sub);
				recipients.add((Recipient)objArray[1]);
			}
		}

		// Build the page
		SubscriptionsPage page = new SubscriptionsPageImpl();

		page.setSubscriptions(subscriptions);
		page.setRecipients(recipients);

		return page;
	}

	/**
	 * Queries the database to get the current database type and returns true if it is DB2
	 * @return true if DB2 database
	 */
	private boolean isDB2() {
		try {
			// The product name is read from connection metadata on every call. An SQLException is
			// rethrown as TelviRoDatabaseAccessException.
			return getSession().connection().getMetaData().getDatabaseProductName().contains("DB2");
		} catch (SQLException ex) {
			throw new TelviRoDatabaseAccessException(ex);
		}
	}

    /**
     * Get all active {@link PersonNotification}. PersonNotification is considered active if
     * its state is one of the active states of {@link PersonNotificationState}
     *
     * @param targetName
     *            target name of the {@link PersonNotification} recipient(s)
     * @param eventDomain
     *            the Domain of the notifications
     * @param incidentId
     * 				the ID of the group that the notification could belong to
     * @param organization
     *            the Organization of the Recipient
     * @return List of {@link com.mitebex.apex.model.notifications.person.PersonNotification}
     */
	@Override
	@SuppressWarnings("unchecked")
	public List<PersonNotification> getActivePersonNotifications(String targetName, String eventDomain, String incidentId, Organization organization) {
		// targetName is required. It is compared case-insensitively through lowerTargetName =
		// LOWER(:targetName).
		if(StringUtility.isEmptyString(targetName)) {
			throw new TelviRoInvalidArgumentException(LogMessages.INVALID_NOTI_RECIP.toString());
		}
		// organization must be non-null with a non-zero id, otherwise INVALID_ORG is thrown.
		if(organization != null && organization.getId() != 0) {
			boolean emptyEventDomain = StringUtility.isEmptyString(eventDomain);
			boolean emptyIncidentId = StringUtility.isEmptyString(incidentId);

			// Picks one of four queries depending on whether a domain and an incidentId are given.
			// Named parameters are then bound only for the clauses the chosen query contains.
			String strQuery = emptyEventDomain ?
					QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT_NO_DOMAIN :
					QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT;

			if(!emptyIncidentId) {
				strQuery =	emptyEventDomain ?
						QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT_USE_INCIDENT_ID_NO_DOMAIN :
						QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT_USE_INCIDENT_ID;
			}

			final Query query = getSession().createQuery(strQuery);

			query.setParameter("targetName", targetName);
			query.setParameterList("activeStates", PersonNotificationState.getActiveStates());
			query.setParameter("org", organization);

			if(!emptyEventDomain) {
				query.setParameter("domain", eventDomain);
			}

			if(!emptyIncidentId) {
				query.setParameter("incidentId", incidentId);
			}

			return (List<PersonNotification>)query.list();
		} else {
			throw new TelviRoInvalidArgumentException(LogMessages.INVALID_ORG.toString());
		}
	}

	/** Base query for active person notifications of a recipient within an organization */
	private static final String QUERY_BASE = " " +
			"SELECT distinct pn " +
			" FROM RuntimePersonNotificationImpl as pn, RecipientImpl as r " +
			"WHERE pn.recipientId = r.id and r.lowerTargetName = LOWER(:targetName) " +
			" AND pn.active = 'Y' " +
			" AND pn.state in (:activeStates) " +
			"AND r.organization = :org";

	/**
	 * Fragments are always appended in the order base, domain, incident id, order by, so ORDER BY
	 * stays last.
	 */
	private static final String QUERY_EVENT_DOMAIN_INCLUDE = " AND pn.event.domain.name = :domain ";

	private static final String QUERY_ORDER_INCLUDE = " order by pn.creationDate desc ";

	private static final String QUERY_INCIDENT_ID_INCLUDE = " AND pn.event.incidentId = :incidentId ";

	/** Query for searching for open person notifications without specifying a domain */
	private static final String QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT_NO_DOMAIN =
			QUERY_BASE +
			QUERY_ORDER_INCLUDE;

	/** Query for searching for open person notifications for a specified domain */
	private static final String QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT =
			QUERY_BASE +
			QUERY_EVENT_DOMAIN_INCLUDE +
			QUERY_ORDER_INCLUDE;

	/** Query for searching for open person notification with a domain and a specified incidentId */
	private static final String QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT_USE_INCIDENT_ID =
			QUERY_BASE +
			QUERY_EVENT_DOMAIN_INCLUDE +
			QUERY_INCIDENT_ID_INCLUDE +
			QUERY_ORDER_INCLUDE;

	/** Query for searching for open person notification with no domain and a specified incidentId */
	private static final String QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT_USE_INCIDENT_ID_NO_DOMAIN =
			QUERY_BASE +
					QUERY_INCIDENT_ID_INCLUDE +
					QUERY_ORDER_INCLUDE;
}

/*
 * Runs the Hibernate queries behind paged event searches, related-subscription searches, updated
 * device notification lookups and active person notification lookups, on top of the inherited
 * EventDAOImpl session access. The event search assembles HQL through TelviRoQueryBuilder, runs a
 * count query and then a paged result query, and binds the same date and detail parameters on each
 * one separately. The subscription search concatenates HQL fragments with positional placeholders
 * while it fills a parameter list in the same order, and the count and result queries share that
 * list. Person notification lookups choose one of four prebuilt query strings that differ only in
 * their domain and incident filters.
 */
package com.mitebex.apex.dao.hibernate;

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
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.model.SubscriptionImpl;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.location.Organization;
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
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Order;

/**
 * Adds SOAP-facing query methods to the inherited event DAO and reuses its session, template and
 * SubscriptionsPageImpl.
 */
public class SoapEventDAOImpl extends EventDAOImpl
        implements SoapEventDAO
{

    /**
     * Subquery of notification ids whose audit timestamp falls in the range; any query that embeds
     * it needs startDate and endDate bound.
     */
    private static final String QUERY_NTFN_AUDIT_EVENTS_BY_DATE = 
        "select notificationId from RuntimeNotificationAuditEvent where timestamp " +
        "between :startDate and :endDate";

    /**
     * Device notifications whose own id was audited in the range, limited to one company by name.
     */
    private static final String QUERY_UPDATED_DEVICE_NTFN = 
        "select distinct dn.id from RuntimeDeviceNotificationImpl as dn where dn.id " +
        "in (" + SoapEventDAOImpl.QUERY_NTFN_AUDIT_EVENTS_BY_DATE + ") and dn.companyName = :companyName";

    /**
     * Device notifications that have a child notification audited in the range; a row whose left
     * join found no child has a null ln.id, fails the in test and is dropped.
     */
    private static final String QUERY_UPDATED_DEVICE_NTFN_BY_LIVE_NTFN = 
        "select distinct dn.id from RuntimeDeviceNotificationImpl as dn left join dn.children as ln " +
        "where ln.id in (" + SoapEventDAOImpl.QUERY_NTFN_AUDIT_EVENTS_BY_DATE + ") and dn.companyName = :companyName";

    private static final String CREATION_DATE = "creationDate";

    private static final String QUERY_EVENTS_BY_RECIPIENT_ENTITY = "event";

    private static final String QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_FROM =
        "from com.mitebex.apex.model.SubscriptionImpl sub left join sub.recipients as recipient " +
        "where sub.subscriptionDomain = ? " +
        "  and sub.deletedId = -1 ";

    private static final String COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_FROM =
        "from com.mitebex.apex.model.SubscriptionImpl sub left join sub.recipients as recipient " +
        "where sub.subscriptionDomain = ? " +
        "  and sub.deletedId = -1 ";

    /**
     * Selects only the subscription entity, so each row has one column and getSubscriptionsPage
     * fills subscriptions without recipients.
     */
    private static final String QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT =
            "select distinct(sub) from com.mitebex.apex.model.SubscriptionImpl sub left join sub.recipients as recipient " +
            "where sub.subscriptionDomain = ? " +
            "  and sub.deletedId = -1 ";

    /**
     * Counts each subscription once, however many recipient rows the left join produces for it.
     */
    private static final String COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT =
            "select count(distinct sub) from com.mitebex.apex.model.SubscriptionImpl sub left join sub.recipients as recipient " +
            "where sub.subscriptionDomain = ? " +
            "  and sub.deletedId = -1 ";
    
    /**
     * Yields one row per subscription and recipient pair with four columns; getSubscriptionsPage
     * reads the subscription at index 0 and the recipient at index 1.
     */
    private static final String QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN =
        "select sub, recipient.recipient, sub.name, sub.subscriptionDomain.name " +
        "from com.mitebex.apex.model.SubscriptionImpl sub left join sub.recipients as recipient " +
        "where sub.subscriptionDomain = ? " +
        "  and sub.deletedId = -1 ";

    /**
     * count(recipient.id) ignores rows where the left join found no recipient, because the counted
     * column is null there.
     */
    private static final String COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN =
        "select count(recipient.id) from com.mitebex.apex.model.SubscriptionImpl sub left join sub.recipients as recipient " +
        "where sub.subscriptionDomain = ? " +
        "  and sub.deletedId = -1 ";

    // {0} -> clause matching the "any value" list entry
    // {1} -> clauses matching the given predicate values
    private static final String QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_PARTIAL_MATCH =
        "( {0} " +
        "  {1} ) ";

    /**
     * Matches a subscription whose LIST value for the named predicate holds '%', meaning any
     * value; it has one placeholder for the predicate name, and its quotes stay single because it
     * is passed to MessageFormat as an argument, not as the pattern.
     */
    private static final String QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_ANY_VALUE =
        "          (EXISTS (select pv.id from com.mitebex.apex.model.PredicateValueImpl pv " +
        "                   where pv.subscription = sub " +
        "                     and pv.predicate.name = ? " +
        "                     and pv.predicate.type = 'LIST' " +
        "                     and '%' in elements(pv.values)) ) ";

    private static final String QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_VALUE =
	"       or " +
        "          (EXISTS (select pv.id from com.mitebex.apex.model.PredicateValueImpl pv " +
        "                   where pv.subscription = sub " +
        "                     and pv.predicate.name = ? " +
        "                     and pv.predicate.type = ''STRING'' " +
        "                     and {0} )) " +
	"      or " +
        "          (EXISTS (select pv.id from com.mitebex.apex.model.PredicateValueImpl pv " +
        "                   where pv.subscription = sub " +
        "                     and pv.predicate.name = ? " +
        "                     and pv.predicate.type = ''LIST'' " +
        "                     and UPPER(?) in elements(pv.upperValues))) ";

    /**
     * Builds a LIKE pattern from the operator type; for example CONTAINS with a stored upper value
     * ABC gives %ABC%, and the input xabcx is upper-cased to XABCX and matches. minElement takes
     * the smallest element of upperValues, and MATCHES uses that stored value as the pattern
     * itself, so any % or _ in it act as wildcards.
     */
    private static final String GENERIC_QUERY_MATCH_PREDICATE_VALUE =
        "UPPER(?) like                          (case when pv.operatorType = 'CONTAINS' then concat(concat('%',pv.upperValues.minElement),'%')" +
    	"                                when pv.operatorType = 'MATCHES' then pv.upperValues.minElement" +
    	"                                when pv.operatorType = 'ENDS_WITH' then concat('%',pv.upperValues.minElement)" +
    	"                                when pv.operatorType = 'STARTS_WITH' then concat(pv.upperValues.minElement,'%')" +
    	"                          end)";

    /**
     * On DB2 the comparison is made by a database function that gets the value cast to string, the
     * operator type and the predicate value id; the clause holds when it returns 1.
     */
    private static final String DB2_QUERY_MATCH_PREDICATE_VALUE =
        "eval_pred_val_match(CAST(? AS string), pv.operatorType, pv.id) = 1";

    /**
     * Shared prefix: distinct person notifications for one target name and organization that have
     * the active flag set and a state in the bound list; named parameters are targetName,
     * activeStates and org.
     */
    private static final String QUERY_BASE = " SELECT distinct pn " +
                                             " FROM RuntimePersonNotificationImpl as pn" +
                                             " WHERE pn.recipient.targetName = :targetName " +
                                             " AND pn.active = 'Y' " +
                                             " AND pn.state in (:activeStates)" +
                                             " AND pn.recipient.organization = :org";

    private static final String QUERY_EVENT_DOMAIN_INCLUDE = " AND pn.event.domain.name = :domain ";

    private static final String QUERY_ORDER_INCLUDE = " order by pn.creationDate desc ";

    private static final String QUERY_INCIDENT_ID_INCLUDE = " AND pn.event.incidentId = :incidentId ";

    /**
     * The four variants add the domain filter, the incident filter, both or neither, and each one
     * ends with the newest-first ordering.
     */
    private static final String QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT = QUERY_BASE +
                                                                          QUERY_EVENT_DOMAIN_INCLUDE +
                                                                          QUERY_ORDER_INCLUDE;

    private static final String QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT_NO_DOMAIN = QUERY_BASE +
                                                                                    QUERY_ORDER_INCLUDE;

    private static final String QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT_USE_INCIDENT_ID = QUERY_BASE +
                                                                                          QUERY_EVENT_DOMAIN_INCLUDE +
                                                                                          QUERY_INCIDENT_ID_INCLUDE +
                                                                                          QUERY_ORDER_INCLUDE;

    private static final String QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT_USE_INCIDENT_ID_NO_DOMAIN = QUERY_BASE +
                                                                                                     QUERY_INCIDENT_ID_INCLUDE +
                                                                                                     QUERY_ORDER_INCLUDE;
    
    /**
     * Passes recipientId -1 and a null details list, so the recipient method takes its plain
     * event-table branch with no detail joins.
     */
    @Override
	public EventsPage getPageOfEventsByDate(final long companyId,
    		final List<SearchCriterion> criteriaList,
    		final List<Date> auditCreationDates,
    		final String sort,
            final boolean isAscending,
            final int pageNumber,
            final int pageSize,
            final Map<String, String> entityNames)
    {
        return getPageOfEventsByRecipientAndCriteria(companyId, -1l, criteriaList,
                auditCreationDates, sort, isAscending, pageNumber, pageSize, null, entityNames);
    }

    /**
     * Picks one of four query shapes from the sign of recipientId and whether any detail is
     * present, adds criteria, audit-date, detail and company filters, counts the matches, clamps
     * the page, then fetches the page. entityNames must map "EventImpl", the RecipientNotification
     * name, and "ProcessAuditEvent" when two dates are given.
     */
    @Override
	public EventsPage getPageOfEventsByRecipientAndCriteria(final long companyId,
            final long recipientId,
            final List<SearchCriterion> criteriaList,
            final List<Date> auditCreationDates,
            final String sort,
            final boolean isAscending,
            int pageNumber,
            int pageSize,
            final List<Date> detailsList,
    		final Map<String,String> entityNames)
    {

        TelviRoQueryBuilder hibernateQueryUtil = new TelviRoQueryBuilder();
        Session currentSession = this.getHibernateTemplate().getSessionFactory().getCurrentSession();

        // The commodity join is always built, but only the two detail-filtering branches put joins
        // into their query string.
        String joins = "inner join event.eventCommodity as comm ";
        boolean detailFiltering = false;

        // Each non-null detail with non-empty text adds the alias comm_field_N, where N is its
        // 1-based position; counter also advances past skipped entries, so [d1, null, d3] yields
        // comm_field_1 and comm_field_3.
        if (detailsList != null) {
            int counter = 1;
            for (Date detail : detailsList) {
                if ((detail != null) &&
                    !StringUtility.isEmptyString(detail.toString())) {
                    joins = joins.concat("inner join comm.data as comm_field_"+counter+" ");
                    detailFiltering = true;
                }
                counter++;
            }
        }

        // Queries events directly under the alias event; distinct is set because the collection
        // joins can return the same event more than once.
        if (recipientId < 0 && detailFiltering) {
            hibernateQueryUtil.setEntityName(QUERY_EVENTS_BY_RECIPIENT_ENTITY);
            hibernateQueryUtil.setUseAlias(false);
            hibernateQueryUtil.setSelectDistinct(true);

    		String entity = entityNames.get("EventImpl");
            hibernateQueryUtil.setQueryString("from "+entity+" event " + joins + " WHERE 1=1 ");
            hibernateQueryUtil.setHibernateSession(currentSession);

        } else if (detailFiltering) {
            hibernateQueryUtil.setEntityName(QUERY_EVENTS_BY_RECIPIENT_ENTITY);
            hibernateQueryUtil.setUseAlias(false);
            hibernateQueryUtil.setSelectDistinct(true);
            hibernateQueryUtil.setHibernateSession(currentSession);
            hibernateQueryUtil.setIncludeSelect(true);
    		
    		String recipientNotfication = entityNames.get("com.mitebex.apex.model.notifications.RecipientNotification");
            StringBuilder queryString = new StringBuilder();
            queryString.append("from ").append(recipientNotfication).append(" rn ").append(
                "inner join rn.event as event ").append(
                joins).append(
                "where rn.recipient.id = :recipientId ");
            hibernateQueryUtil.setQueryString(queryString.toString());
            HibernateQueryUtil.HibernateQueryParameter queryParam =
                new HibernateQueryUtil.HibernateQueryParameter("recipientId");
            queryParam.setOperator(SearchType.EQUALS);
            queryParam.setValue(recipientId);
            hibernateQueryUtil.addParameter(queryParam);
        } else if (recipientId < 0) {
    		String entity = entityNames.get("EventImpl");
            hibernateQueryUtil.setQueryString("from "+entity+" entity_alias WHERE 1=1 ");
            hibernateQueryUtil.setHibernateSession(currentSession);
        } else {
            hibernateQueryUtil.setEntityName(QUERY_EVENTS_BY_RECIPIENT_ENTITY);
            hibernateQueryUtil.setUseAlias(false);
            hibernateQueryUtil.setHibernateSession(currentSession);
            hibernateQueryUtil.setIncludeSelect(true);
            hibernateQueryUtil.setSelectDistinct(true);
    		String recipientNotfication = entityNames.get("com.mitebex.apex.model.notifications.RecipientNotification");
            StringBuilder queryString = new StringBuilder();
            queryString.append("from ").append(recipientNotfication).append(" rn ").append(
            	"inner join rn.event as event ").append(
                "where rn.recipient.id = :recipientId ");
            
            hibernateQueryUtil.setQueryString(queryString.toString());
            HibernateQueryUtil.HibernateQueryParameter queryParam =
                new HibernateQueryUtil.HibernateQueryParameter("recipientId");
            queryParam.setOperator(SearchType.EQUALS);
            queryParam.setValue(recipientId);
            hibernateQueryUtil.addParameter(queryParam);
        }

        if (criteriaList != null)
        {
            // Each search criterion is ANDed onto the query in list order.
            for (SearchCriterion sc : criteriaList)
            {
                hibernateQueryUtil.and(sc);
            }
        }
        // The audit filter applies only when exactly two dates are given, start then end; any
        // other size drops it. Its named parameters are not given to the builder, so they are
        // bound later on both the count and result queries.
        if (auditCreationDates != null && auditCreationDates.size() == 2)
        {
    		String entity = entityNames.get("ProcessAuditEvent");
            String q=" "+hibernateQueryUtil.getEntityName()+".id in ("+
            		"select eventId from "+entity+" audit "+
            		"where "+
            		" audit.timestamp between :startDate and :endDate "+
            		" ) ";
			hibernateQueryUtil.and(q);
        }

        // For detail N the joined field's name must equal, ignoring case, the name of an important
        // predicate of the event's domain whose rankingNumber is N, and the detail text must be
        // one of the field's values; a detail at position 2 checks comm_field_2 against ranking
        // '2'.
        if (detailFiltering) {
            int counter = 1;
            for (Date detail : detailsList) {
                if ((detail != null) &&
                    !StringUtility.isEmptyString(detail.toString())) {
					String q = "lower(comm_field_"+counter+".name) in ("+
					   	"select lower(pred.name) from com.mitebex.apex.model.EventDomainImpl domain "+
						  "left join domain.predicates as pred "+
						  "where domain = event.domain "+
						  "and '"+counter+"' = pred.rankingNumber "+
						  "and pred.important = 'Y') "+
                    	  "and :predString"+counter+" in elements(comm_field_"+counter+".values)";
					hibernateQueryUtil.and(q);
                }
                counter++;
            }
        }

        // A companyId of zero or below adds no company filter; a positive id is written into the
        // HQL as a number literal.
        if (companyId > 0)
        {
            hibernateQueryUtil.and("companyId" + " = " + companyId);
        }

        // The count query is taken before ordering and paging are set on the builder.
        Query countQuery = hibernateQueryUtil.getCountQuery();

        // The count and result queries are separate Query objects, so each needs its own date and
        // predString bindings.
        if (auditCreationDates != null && auditCreationDates.size() == 2)
        {
            countQuery.setParameter("startDate", auditCreationDates.get(0), Hibernate.custom(TimestampUTCUserType.class));
            countQuery.setParameter("endDate", auditCreationDates.get(1), Hibernate.custom(TimestampUTCUserType.class));
        }
        if (detailFiltering) {
            int counter = 1;
            for (Date detail : detailsList) {
                if ((detail != null) &&
                    !StringUtility.isEmptyString(detail.toString())) {
                    countQuery.setParameter("predString"+counter,detail.toString());
                }
                counter++;
            }
        }
        // The count comes back as a Long and is narrowed to int.
        Integer size = ( (Long) countQuery.uniqueResult()).intValue();

        
        if (size == null)
		{
			return new EventsPageImpl();
		}

        if (pageSize<=0) { pageSize = 10; }    // Default page size to 10.
        // Page numbers start at 1, so anything lower falls back to the first page.
        if (pageNumber < 1) { pageNumber = 1; }
        
        // A page that would start past the last match moves to size/pageSize + 1; with 25 matches,
        // page size 10 and page 5, 25 <= 40, so page becomes 3 and firstRecord 20.
        if (size <= pageSize * (pageNumber-1))
        {
            pageNumber = Integer.valueOf(size/pageSize).intValue() + 1;
        }
        int firstRecord = (pageNumber-1)*pageSize;

        // sort is passed to Order as a property name; null or empty sorts by creationDate, newest
        // first.
        if (sort != null && !"".equals(sort)) {
            Order newOrder;
            if (isAscending) {
                newOrder = Order.asc(sort);
            }
            else {
                newOrder = Order.desc(sort);
            }
            hibernateQueryUtil.orderBy(newOrder);
        }
        else {
            hibernateQueryUtil.orderBy(Order.desc(SoapEventDAOImpl.CREATION_DATE));
        }

        // Paging is set on the builder before getQuery, so it applies to the result query only.
        hibernateQueryUtil.setMaxResults(pageSize);
        hibernateQueryUtil.setFirstResult(firstRecord);

        Query resultQuery = hibernateQueryUtil.getQuery();

        if (auditCreationDates != null && auditCreationDates.size() == 2)
        {
            resultQuery.setParameter("startDate", auditCreationDates.get(0), Hibernate.custom(TimestampUTCUserType.class));
            resultQuery.setParameter("endDate", auditCreationDates.get(1), Hibernate.custom(TimestampUTCUserType.class));
        }
        if (detailFiltering) {
            int counter = 1;
            for (Date detail : detailsList) {
                if ((detail != null) &&
                    !StringUtility.isEmptyString(detail.toString())) {
                    resultQuery.setParameter("predString"+counter,detail.toString());
                }
                counter++;
            }
        }

        List<Event> results = resultQuery.list();

        List<Event> displayableEvents = new ArrayList<Event>();

        // Events without a commodity are left out and evicted from the session so it stops
        // tracking them; the page can then hold fewer than pageSize events while numberOfPages
        // still counts them.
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

        // Ceiling division: 25 matches at 10 per page gives 3 pages, 20 gives 2, and 0 gives 0.
        if (size % pageSize > 0) {
            numberOfPages = size / pageSize + 1;
        }
        else {
            numberOfPages = size / pageSize;
        }
        
        page.setNumberOfPages(numberOfPages);
        return page;
    }

    /**
     * Builds the where clause by string concatenation while queryParameters collects one value per
     * positional placeholder in the same order; the count and result queries share clause and
     * list, and only the result query gets ordering and paging.
     */
    @Override
    public SubscriptionsPage getPageOfRelatedSubscriptionsAnyMatch(final SubscriptionDomain subscriptionDomain, 
            final HashMap<String, List<String>> predicates, 
            final PaginationSettings paginationSettings,
            final List<Recipient> recipients,
            final List<Person> supervisors,
            final boolean distinct) {
        int pageNumber = paginationSettings.getCurrentPageNumber();
        int pageSize = paginationSettings.getDisplayListSize();

	// Page 1 starts at record 0; no defaults are applied here, and a pageSize of zero or below
	// later leaves the result unbounded.
	int firstRecord = (pageNumber - 1) * pageSize;

        Collection<Predicate> domainPredicates = subscriptionDomain.getPredicates();
        String queryString = SoapEventDAOImpl.QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN;
        String countString = SoapEventDAOImpl.COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN;
        // With distinct each subscription appears once and is counted once, in place of one row
        // per recipient.
        if (distinct) {
                queryString = SoapEventDAOImpl.QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT;
                countString = SoapEventDAOImpl.COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT;
        }
        List<Object> queryParameters = new ArrayList<Object>();
        queryParameters.add(subscriptionDomain);

        // Each supervisor adds its own AND clause, so every listed supervisor must be among the
        // subscription's managers.
        if (supervisors != null) {
            for (Person supervisor : supervisors)
            {
                queryString += " AND " + "? in elements(sub.managers) ";
                countString += " AND " + "? in elements(sub.managers) ";
                queryParameters.add(supervisor);
            }
        }

        // Recipients are ORed inside one parenthesised group; two recipients give " AND
        // (recipient.recipient = ?  OR recipient.recipient = ? ) " with two parameters added in
        // list order.
        if (recipients != null && !recipients.isEmpty()) {
            String recipientClause = "";
            for (Recipient recipient : recipients)
            {
                recipientClause += (recipientClause.length() == 0 ? " AND (" : " OR ") + "recipient.recipient = ? ";
                queryParameters.add(recipient);
            }
            queryString += recipientClause + ") ";
            countString += recipientClause + ") ";
        }

        // Predicates are ORed together; the loop walks the domain's predicates, so map keys that
        // name no domain predicate are never used.
        if (!predicates.isEmpty()) {
        	// DB2 matches predicate values through a database function.
        	String predMatchQuery = SoapEventDAOImpl.GENERIC_QUERY_MATCH_PREDICATE_VALUE;
        	// isDB2 reads the connection metadata on each call, so the matcher is picked per
        	// query.
        	if (isDB2()) {
            	predMatchQuery = SoapEventDAOImpl.DB2_QUERY_MATCH_PREDICATE_VALUE;
            }

            queryString += " AND ( ";
            countString += " AND ( ";
            int predIdx = 0;
            for (Predicate predicate : domainPredicates) {
                String name = predicate.getName();
                List<String> predicateValues = predicates.get(name);
                // A domain predicate without an entry in the map adds no clause and no parameters.
                if (predicateValues == null) {
                    continue;
                }

                if (predIdx > 0) {
                    queryString += " OR ";
                    countString += " OR ";
                }
                // This first name fills the placeholder in the any-value clause, which comes
                // before the value alternatives.
                queryParameters.add(name);
                String predicateValueQuery = "";
                // For predicate region with values east and west the parameters added are region,
                // region, east, region, east, region, west, region, west: one for the any-value
                // clause and four for each value.
                for (String predicateValue : predicateValues) {
                    predicateValueQuery += MessageFormat.format(SoapEventDAOImpl.QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_VALUE, predMatchQuery);
                    queryParameters.add(name);
                    queryParameters.add(predicateValue);
                    queryParameters.add(name);
                    queryParameters.add(predicateValue);
                }
                // Wraps the any-value clause and the value alternatives in one group; an empty
                // value list leaves only the any-value clause.
                queryString += MessageFormat.format(SoapEventDAOImpl.QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_PARTIAL_MATCH, 
                        SoapEventDAOImpl.QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_ANY_VALUE,
                        predicateValueQuery);
                countString += MessageFormat.format(SoapEventDAOImpl.QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_PARTIAL_MATCH, 
                        SoapEventDAOImpl.QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_ANY_VALUE,
                        predicateValueQuery);
                predIdx++;
            }
            // When no domain predicate had an entry, 1=1 fills the group so " AND (  ) " never
            // reaches the parser.
            if (predIdx == 0) {
                queryString += " 1=1 ";
                countString += " 1=1 ";
            }
            queryString += " ) ";
            countString += " ) ";
        }

        // Created before any ORDER BY is added, so the count query keeps only the filters.
        Query countQuery = this.getSession().createQuery(countString);

        int queryParameterIndex = 0;
        for (Object queryParameter : queryParameters) {
            countQuery.setParameter(queryParameterIndex, queryParameter);
            queryParameterIndex++;
        }
        int size = 0;
        // Reads the count as a Long, from the unique result when there is one return column,
        // otherwise from the first row.
        if (countQuery.getReturnTypes().length == 1) {
            size = ((Long) countQuery.uniqueResult()).intValue();
        } else {
            size = ((Long) countQuery.list().get(0)).intValue();
        }
        // Keeps the offset from passing the number of matches.
        if (firstRecord > size) {
                firstRecord = size;
        }

        Comparator<Object> comparator = paginationSettings.getComparator();
        // Ordering is added only for non-distinct queries with a comparator; the comparator is
        // matched by class to the name or domain comparator, any other class sorts by name, and
        // only "REVERSE" gives DESC.
        if (comparator != null && !distinct) {
            if (comparator.getClass().equals(
                    SubscriptionImpl.getSubscriptionNameComparator().getClass())) {
                queryString += " ORDER BY sub.name ";
            } else if (comparator.getClass().equals(
                    SubscriptionImpl.getSubscriptionDomainComparator().getClass())) {
                queryString += " ORDER BY sub.subscriptionDomain.name ";
            } else {
                queryString += " ORDER BY sub.name ";
            }
            if ("REVERSE".equals(paginationSettings.getSortDirectionLabel()))
            {
                queryString += "DESC";
            }
            else
            {
                queryString += "ASC";
            }
        }

        Query query = this.getSession().createQuery(queryString);
        queryParameterIndex = 0;
        for (Object queryParameter : queryParameters) {
            query.setParameter(queryParameterIndex, queryParameter);
            queryParameterIndex++;
        }
        // A page size of zero or below sets no row limit, and an offset of 0 is left unset.
        if (pageSize > 0)
        {
            query.setMaxResults(pageSize);
        }
        if (firstRecord > 0)
        {
            query.setFirstResult(firstRecord);
        }

        // Page count is the ceiling of size over pageSize, so 7 matches at 3 per page give 3; a
        // page size of zero or below reports one page.
        SubscriptionsPage page = getSubscriptionsPage(query, pageSize);
        int numberOfPages = 1;
        if (pageSize > 0) {
            numberOfPages = size / pageSize;
            if (size % pageSize > 0)
                numberOfPages++;
        }
        page.setNumberOfPages(numberOfPages);
        page.setNumberOfSubscriptions(size);
        return page;
    }

    /**
     * Inner holder for one page of events and the page count; a fresh instance has null events and
     * 0 pages.
     */
    public class EventsPageImpl implements EventsPage 
	{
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
     * Merges the ids from both device notification queries into one set, so an id found by both
     * appears once.
     */
    @Override
    public Set<Long> getUpdatedDeviceNotifications(final String companyName, final List<Date> auditCreationDates) {
        Set<Long> result = new HashSet<Long>();

        List<Long> ids = this.getUpdatedDeviceNotifications(QUERY_UPDATED_DEVICE_NTFN, auditCreationDates, companyName);
        if (ids != null && !ids.isEmpty()) {
            result.addAll(ids);
        }

        ids = this.getUpdatedDeviceNotifications(QUERY_UPDATED_DEVICE_NTFN_BY_LIVE_NTFN, auditCreationDates, companyName);
        if (ids != null && !ids.isEmpty()) {
            result.addAll(ids);
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private List<Long> getUpdatedDeviceNotifications(final String sql, final List<Date> auditCreationDates, final String companyName) {
        Query query = this.getSession().createQuery(sql);

        if (auditCreationDates != null && auditCreationDates.size() == 2) {
            query.setParameter("startDate", auditCreationDates.get(0), Hibernate.custom(TimestampUTCUserType.class));
            query.setParameter("endDate", auditCreationDates.get(1), Hibernate.custom(TimestampUTCUserType.class));
            query.setParameter("companyName", companyName);
        }

        return query.list();
    }

    /**
     * Distinct queries return one column and fill only subscriptions; otherwise each row adds its
     * subscription and recipient at the same index, so the two lists stay paired.
     */
    private SubscriptionsPage getSubscriptionsPage(Query query, int pageSize) {
        List<Subscription> subscriptions = new ArrayList<Subscription>(pageSize);
        List<Recipient> recipients = new ArrayList<Recipient>(pageSize);
        if (query.getReturnTypes().length == 1) {
            List results = query.list();
            subscriptions.addAll(results);
        } else {
            List<Object[]> results = query.list();
            for (Object[] objArray : results) {
                Subscription sub = (Subscription) objArray[0];
                subscriptions.add(sub);
                recipients.add((Recipient) objArray[1]);
            }
        }
        SubscriptionsPage page = new EventDAOImpl.SubscriptionsPageImpl();
        page.setSubscriptions(subscriptions);
        page.setRecipients(recipients);
        return page;
    }

    /**
     * Reads the product name from the connection metadata on every call; a SQLException is
     * rethrown as TelviRoDatabaseAccessException.
     */
    private boolean isDB2() {
    	try {
			// Any product name that contains the substring DB2 counts as DB2.
			return this.getSession().connection()
				.getMetaData().getDatabaseProductName().contains("DB2");
		} catch (SQLException ex) {
			throw new TelviRoDatabaseAccessException(ex);
		}
	}

    /**
     * Rejects an empty target name or an organization with id 0, picks one of the four prebuilt
     * queries from which optional filters are present, and returns the matches newest first.
     */
    @SuppressWarnings("unchecked")
    @Override
    public List<PersonNotification> getActivePersonNotifications(final String targetName,
        final String eventDomain,
        final String incidentId,
        final Organization org)
    {
        if (StringUtility.isEmptyString(targetName)) {
            throw new TelviRoInvalidArgumentException(LogMessages.INVALID_NOTI_RECIP.toString());
        }

        if (org == null || org.getId() == 0) {
            throw new TelviRoInvalidArgumentException(LogMessages.INVALID_ORG.toString());
        }

        boolean emptyEventDomain = StringUtility.isEmptyString(eventDomain);
        boolean emptyIncidentId = StringUtility.isEmptyString(incidentId);

        // Empty domain and incident use the base query, domain alone adds the domain filter,
        // incident alone the incident filter, and both add both.
        String strQuery = emptyEventDomain
                              ? SoapEventDAOImpl.QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT_NO_DOMAIN
                              : SoapEventDAOImpl.QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT;
        if (!emptyIncidentId) {
            strQuery = emptyEventDomain
                           ? SoapEventDAOImpl.QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT_USE_INCIDENT_ID_NO_DOMAIN
                           : SoapEventDAOImpl.QUERY_PERSON_NOTIFICATIONS_WITH_CONTENT_USE_INCIDENT_ID;
        }
        Query query = this.getSession().createQuery(strQuery);
        query.setParameter("targetName", targetName);
        // The states come from PersonNotificationState and fill the in list as a collection
        // parameter.
        query.setParameterList("activeStates", PersonNotificationState.getActiveStates());
        query.setParameter("org", org);

        // Each optional parameter is bound only when its clause was chosen above, so the query
        // text and its bindings stay in step.
        if (!emptyEventDomain) {
            query.setParameter("domain", eventDomain);
        }
        if (!emptyIncidentId) {
            query.setParameter("incidentId", incidentId);
        }

        return query.list();
    }

}

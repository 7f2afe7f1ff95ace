/*
 * Provides Hibernate data access for events and the records around them: event lookup and
 * persistence, date-ranged counts, per-domain and per-sender reports, paged event searches, node
 * failover updates, continuation bookkeeping and matching subscriptions to an event's predicate
 * values. Most methods take an HQL constant from the top of the class and switch to a variant with
 * id bounds when the superclass reports partition pruning as available. They then bind parameters
 * and run the query on the current session. Paged methods run a count query first, clamp the page
 * number against it, then fetch with first-result and max-results set. Subscription matching
 * appends one block per predicate and binds positional parameters from a list filled in
 * placeholder order, so the string building and the parameter list must change together.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.component.communication.Commodity;
import com.mitebex.apex.component.communication.CommodityField;
import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.dao.EventDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.SubscriptionsPage;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.apex.dao.hibernate.util.TelviRoQueryBuilder;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoDatabaseAccessException;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.EventDomainImpl;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.model.SubscriptionImpl;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.event.EventImpl;
import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.apex.model.location.Node;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.notifications.RecipientNotificationImpl;
import com.mitebex.apex.model.process.Continuation;
import com.mitebex.apex.model.reports.CompanyDomainSummary;
import com.mitebex.apex.model.reports.EventCountBySender;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.foundation.interpreter.invoqscript.processor.InterpreterContext;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.springframework.dao.DataAccessException;

/**
 * Extends DBMetaDataDAOImpl for the partition-prune check, table names, id-bound lookups and prune
 * criterion helpers. Its only instance field is the log proxy, so each method works from its
 * arguments and the current Hibernate session.
 */
public class EventDAOImpl extends DBMetaDataDAOImpl implements EventDAO {
	/**
	 * Read through getLogProxy for the error logged in populateRecipientResponseStatistics, the
	 * debug count in adoptOrphanedEvents and the message text of the null-event exceptions.
	 */
	private LogProxy logProxy = new LogProxy(this.getClass());
	/**
	 * Property name given to Order.desc for newest-first ordering, and matched exactly, with case,
	 * against criterion field names in addPageOfEventsPartitionPrune.
	 */
	private static final String CREATION_DATE = "creationDate";
	/**
	 * Unfiltered HQL over every event row; getAllEvents loads the whole table with it.
	 */
	private static final String QUERY_EVENTS = "from com.mitebex.apex.model.event.EventImpl";
	/**
	 * Positional parameters: index 0 is the range start and 1 the range end, both inclusive, and 2
	 * is the organization id, reached through the event's domain.
	 */
	private static final String QUERY_EVENTS_COUNT = "select count(*) from com.mitebex.apex.model.event.EventImpl e where e.creationDate >= ? and e.creationDate <= ? and e.domain.organization.id = ?";
	/**
	 * Appends exclusive :lowerBound and :upperBound id limits after the positional ones; callers
	 * bind that named pair only when they pick this variant, because Hibernate throws when asked
	 * to bind a name the query does not declare.
	 */
	private static final String QUERY_EVENTS_COUNT_USE_PRUNE = 
		QUERY_EVENTS_COUNT + " AND e.id > :lowerBound AND e.id < :upperBound";
	/**
	 * Uses named parameters only, and :creationDate holds the start of the inclusive range;
	 * getSentMessageCountBySender may append ADDITION_DOMAIN_CRITERIA to this string or to its
	 * prune variant.
	 */
	private static final String QUERY_SEND_MESSAGES_COUNT_BY_SENDER =
		"select count(*) from com.mitebex.apex.model.event.EventImpl e "
		+ "where e.sender = :sender and e.creationDate >= :creationDate "
		+ "and e.creationDate <= :endDate ";
	private static final String QUERY_SEND_MESSAGES_COUNT_BY_SENDER_USE_PRUNE =
		QUERY_SEND_MESSAGES_COUNT_BY_SENDER + " AND e.id > :lowerBound AND e.id < :upperBound";
	/**
	 * Appended only for a non-empty domain name; it starts with " and", so it fits after either
	 * sender count string.
	 */
	private static final String ADDITION_DOMAIN_CRITERIA =
		" and e.domainName = :domainName ";
	/**
	 * Positional order here is domain name at 0, start at 1 and end at 2, unlike
	 * QUERY_EVENTS_COUNT, where the dates come first.
	 */
	private static final String QUERY_DOMAIN_EVENTS_COUNT = "select count(*) from com.mitebex.apex.model.event.EventImpl e where e.domainName = ? and e.creationDate >= ? and e.creationDate <= ?";
	private static final String QUERY_DOMAIN_EVENTS_COUNT_USE_PRUNE = 
		QUERY_DOMAIN_EVENTS_COUNT + " AND e.id > :lowerBound AND e.id < :upperBound";
	/**
	 * Builds one CompanyDomainSummary per distinct domainName through a constructor expression,
	 * and mixes two positional dates with the named :orgId.
	 */
	private static final String QUERY_DOMAINS = "select new com.mitebex.apex.model.reports.CompanyDomainSummary(domainName)from com.mitebex.apex.model.event.EventImpl e where e.creationDate >= ? and e.creationDate <= ? and e.domain.organization.id = :orgId group by domainName order by domainName";
	/**
	 * Derived by String.replace, which needs an exact text match, spaces included; if
	 * QUERY_DOMAINS is edited so the searched fragment no longer occurs, the replace changes
	 * nothing and getDomains then fails when binding :lowerBound.
	 */
	private static final String QUERY_DOMAINS_USE_PRUNE = 
		QUERY_DOMAINS.replace(" e.creationDate >= ? and e.creationDate <= ?",
				" e.creationDate >= ? and e.creationDate <= ?  and e.id > :lowerBound and e.id < :upperBound ");
	/**
	 * Constructor expression that yields one EventCountBySender of sender and count per sender,
	 * for one organization and an inclusive date range.
	 */
	private static final String QUERY_EVENTS_COUNT_BY_SENDER = "select new com.mitebex.apex.model.reports.EventCountBySender("
		+"\te.sender, "
		+"\tcount(*)) from com.mitebex.apex.model.event.EventImpl e "
		+ "where e.creationDate >= :startDate and e.creationDate <= :endDate and e.domain.organization.id = :orgId group by Sender";
	/**
	 * Uses the same exact-text replace as QUERY_DOMAINS_USE_PRUNE, so the searched fragment must
	 * stay identical to the text inside QUERY_EVENTS_COUNT_BY_SENDER.
	 */
	private static final String QUERY_EVENTS_COUNT_BY_SENDER_USE_PRUNE = QUERY_EVENTS_COUNT_BY_SENDER.replace(" e.creationDate >= :startDate and e.creationDate <= :endDate", 
							" e.creationDate >= :startDate and e.creationDate <= :endDate  and e.id > :lowerBound and e.id < :upperBound");
	/**
	 * Passed to TelviRoQueryBuilder.setEntityName in every branch of
	 * getPageOfEventsByRecipientAndCriteria; the hand-written query strings there alias the event
	 * as "event" to match.
	 */
	private static final String QUERY_EVENTS_BY_RECIPIENT_ENTITY = "event";
	/**
	 * Bulk HQL update that moves every event of the failed node to the adopter; it bypasses the
	 * session, so event objects already loaded keep their old node.
	 */
	private static final String REPOSESS_EVENTS = "update com.mitebex.apex.model.event.EventImpl set node = :adopterNode where node = :failedNode";
	/**
	 * Adds a lower id limit from the database function part_prune.pk, which is given the events
	 * table name as :evActivePrune.
	 */
	private static final String REPOSESS_EVENTS_USE_PRUNE = REPOSESS_EVENTS + " and id > part_prune.pk(:evActivePrune)";	
	private static final String EVENTS_BY_NODE = "from com.mitebex.apex.model.event.EventImpl where node = :node ";
	/**
	 * Returns the distinct incidentId values of a node's events, which is why getIncidentsByNode
	 * returns List<String>.
	 */
	private static final String INCIDENTS_BY_NODE = "select distinct event.incidentId from com.mitebex.apex.model.event.EventImpl event where node = :node ";
	private static final String QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_FROM = "from com.mitebex.apex.model.SubscriptionImpl sub "
		+ "left join sub.recipients as recipient "
		+ "where sub.subscriptionDomain = ? "
		+ "  and sub.deletedId = -1 ";
	private static final String COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_FROM = "from com.mitebex.apex.model.SubscriptionImpl sub "
		+ "left join sub.recipients as recipient "
		+ "where sub.subscriptionDomain = ? "
		+ "  and sub.deletedId = -1 ";
	/**
	 * Selects only the subscription, so getSubscriptionsPage sees one return type and leaves the
	 * recipients list empty.
	 */
	private static final String QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT = "select distinct(sub) from com.mitebex.apex.model.SubscriptionImpl sub "
		+ "left join sub.recipients as recipient "
		+ "where sub.subscriptionDomain = ? "
		+ "  and sub.deletedId = -1 ";	
	/**
	 * Counts each matching subscription once, however many recipient rows it joins. The
	 * declaration after it, GET_INACTIVE_CONTINUATIONS_BY_NODE, pairs each incident of a node's
	 * events with the wake-up time of the InterpreterContext whose generatorId equals that
	 * incident id. It keeps contexts with wakeupTime before :now or with startNow = 'Y', drops
	 * incidents that already have a Continuation row for the node, and orders by wake-up time.
	 */
	private static final String COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT = "select count(distinct sub) from com.mitebex.apex.model.SubscriptionImpl sub "
		+ "left join sub.recipients as recipient "
		+ "where sub.subscriptionDomain = ? "
		+ "  and sub.deletedId = -1 ";	private static String GET_INACTIVE_CONTINUATIONS_BY_NODE = new StringBuilder().
		append("select distinct event.incidentId, context.wakeupTime from com.mitebex.apex.model.event.EventImpl event, ").
		append(InterpreterContext.class.getName()).
		append(" context ").
		append("where event.node.id = :nodeId AND event.incidentId = context.generatorId AND ").
		append("(context.wakeupTime < :now OR context.startNow = 'Y') ").
		append(" AND event.incidentId not in (select incidentId from com.mitebex.apex.model.process.Continuation where nodeId = :nodeId) ").
		append(" ORDER BY context.wakeupTime").toString();	
	/**
	 * Incident ids are lower-cased on both sides, so removal ignores case, while the node id must
	 * match exactly.
	 */
	private static final String DELETE_ACTIVE_CONTINUATIONS_BY_INCIDENT = "Delete com.mitebex.apex.model.process.Continuation c where lower(c.incidentId) = lower(:incidentId) and c.nodeId = :nodeId ";
	private static final String DELETE_ACTIVE_CONTINUATIONS_BY_NODE = "Delete com.mitebex.apex.model.process.Continuation c where c.nodeId = :nodeId ";
	/**
	 * Matches the incident case-insensitively; its single positional parameter is bound at index
	 * 0.
	 */
	private static final String QUERY_EVENTS_BY_INCIDENT = "from com.mitebex.apex.model.event.EventImpl ev where lower(ev.incidentId) = lower(?)";
	/**
	 * :excludeNames is a collection parameter, bound with setParameterList and expanded into the
	 * not-in list.
	 */
	private static final String QUERY_EVENT_DOMAINS_WITH_MESSAGING = "select dom from com.mitebex.apex.model.EventDomainImpl dom " +
			"where dom.organization = :org and dom.name not in (:excludeNames) ";
	/**
	 * Returns only the id of the event linked to the notification, so the event itself is not
	 * loaded.
	 */
	private static final String QUERY_EVENT_ID_BY_PERSON_NOTIFICATION_ID = "select pn.event.id from PersonNotificationImpl as pn where pn.id = :personNotificationId ";

	/**
	 * Built once at class load, with the enum names inlined as literals from toString(), so those
	 * strings must equal the stored status values. It reassigns ACTIVE or SUSPENDED events that
	 * have no node or whose node is STOPPED, and CREATE events created before :timeout.
	 */
	private static final String ADOPT_ORPHANS = new StringBuilder().
		append("update com.mitebex.apex.model.event.EventImpl set node.id=:adopterNodeId where ").
		append("  ((status = '").append(EventStatus.ACTIVE.toString()).append("'").
		append("  or status = '").append(EventStatus.SUSPENDED.toString()).append("')").
		append("  and (node is null ").
		append("       or node.id in ").
		append("          (select id from com.mitebex.apex.model.location.NodeImpl where activityStatus = '").append(ActivityStatus.STOPPED.toString()).append("')").
		append("       )) ").
		append("  or (status = '").append(EventStatus.CREATE.toString()).
		append("' and creationDate < :timeout)").toString();
	/**
	 * Appends the part_prune.pk id limit, fed the events table name, to the end of the update's
	 * condition text.
	 */
	private static final String ADOPT_ORPHANS_USE_PRUNE = 
		ADOPT_ORPHANS + " and id > part_prune.pk(:evActivePrune)";
	/**
	 * Returns the distinct predicates that have at least one PredicateValue on a subscription
	 * whose subscription domain belongs to the given event domain; a predicate that no such
	 * subscription uses is never checked.
	 */
	private static final String QUERY_ACTIVE_EVENT_DOMAIN_PREDICATES =
		"select distinct pv.predicate " +
		"from com.mitebex.apex.model.PredicateValueImpl pv " +
		"where pv.subscription.subscriptionDomain.eventDomain = :eventDomain ";
	/**
	 * Base query for getRelatedSubscriptions. The inner join drops subscriptions that have no
	 * recipients, distinct removes the repeated rows the join creates, and only rows with
	 * deletedId = -1 are kept. Its one positional parameter is the event domain.
	 */
	private static final String QUERY_RELATED_SUBSCRIPTIONS = 
		"select distinct sub " +
		"from com.mitebex.apex.model.SubscriptionImpl sub " +
		"inner join sub.recipients as recipient " +
		"where sub.subscriptionDomain.eventDomain = ? " +
		"  and sub.deletedId = -1 ";
	/**
	 * Selects four columns, but getSubscriptionsPage reads only index 0 and index 1. It gives one row
	 * per recipient; selecting recipient.recipient joins it as an inner join, so a subscription that
	 * has none gives no row.
	 */
	private static final String QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN = "select sub, recipient.recipient, sub.name, sub.subscriptionDomain.name from com.mitebex.apex.model.SubscriptionImpl sub "
		+ "left join sub.recipients as recipient "
		+ "where sub.subscriptionDomain = ? "
		+ "  and sub.deletedId = -1 ";
	/**
	 * count(recipient.id) skips the nulls the left join yields for a subscription with no
	 * recipients, so it counts the same rows the four-column data query returns.
	 */
	private static final String COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN = "select count(recipient.id) from com.mitebex.apex.model.SubscriptionImpl sub "
		+ "left join sub.recipients as recipient "
		+ "where sub.subscriptionDomain = ? "
		+ "  and sub.deletedId = -1 ";
	// query parts
	private static final String QUERY_RELATED_SUBSCRIPTIONS_PREDICATE =
		"  and (NOT EXISTS( " +
		"select pv.id " +
		"from com.mitebex.apex.model.PredicateValueImpl pv " +
		"                   where pv.subscription = sub " +
		"                     and pv.predicate.name = ? " +
		")" +
		"  {0} " +
		" {1} ) ";
	/**
	 * Filled in as argument {0} of QUERY_RELATED_SUBSCRIPTIONS_PREDICATE, and MessageFormat does
	 * not reparse arguments, so its single quotes stay as written. It accepts a subscription whose
	 * LIST value holds the '%' element, whatever the event value. Its one positional parameter is
	 * the predicate name.
	 */
	private static final String QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_ANY_VALUE =
			"       or " +			
		"          (EXISTS (select pv.id " +
		"from com.mitebex.apex.model.PredicateValueImpl pv " +
		"                   where pv.subscription = sub " +
		"                     and pv.predicate.name = ? " +
		"                     and pv.predicate.type = 'LIST' " +
		"                     and '%' in elements(pv.values)) " +
		") ";
	/**
	 * Passed through MessageFormat with the match expression as {0}, so its own quotes are doubled
	 * and '' becomes '. It takes four positional parameters: name, value, name, value. The first
	 * branch tests STRING values through the operator-based match; the second tests whether the
	 * upper-cased event value is among the LIST value's upperValues.
	 */
	private static final String QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_VALUE =
		"       or " +
		"          (EXISTS (select pv.id " +
		"from com.mitebex.apex.model.PredicateValueImpl pv " +
		"                   where pv.subscription = sub " +
		"                     and pv.predicate.name = ? " +
		"                     and pv.predicate.type = ''STRING'' " +
		"                     and {0} " +
		"))" +
		"       or " +
		"          (EXISTS (select pv.id " +
		"from com.mitebex.apex.model.PredicateValueImpl pv " +
		"                   where pv.subscription = sub " +
		"                     and pv.predicate.name = ? " +
		"                     and pv.predicate.type = ''LIST'' " +
		"                     and UPPER(?) in elements(pv.upperValues))" +
		") ";
	/**
	 * Matches one event value case-insensitively by comparing it with LIKE against a pattern built
	 * from the smallest element of upperValues and the operator. Example: value "abc", operator
	 * CONTAINS and element "B" give 'ABC' like '%B%', which is true; with STARTS_WITH the pattern
	 * is 'B%', which is false. It takes one positional parameter.
	 */
	private static final String GENERIC_QUERY_MATCH_PREDICATE_VALUE =
		"UPPER(?) like " +
		"                         (case when pv.operatorType = 'CONTAINS' then concat(concat('%',pv.upperValues.minElement),'%') " +
		"                               when pv.operatorType = 'MATCHES' then pv.upperValues.minElement " +
		"                               when pv.operatorType = 'ENDS_WITH' then concat('%',pv.upperValues.minElement) " +
		"                               when pv.operatorType = 'STARTS_WITH' then concat(pv.upperValues.minElement,'%') " +
		"                         end)";
	/**
	 * Used in place of the generic match when the database product name contains DB2. It hands the
	 * value, operator and value id to the database function eval_pred_val_match, and a row passes
	 * when that returns 1. Its one positional parameter fills the same slot as in the generic
	 * form.
	 */
	private static final String DB2_QUERY_MATCH_PREDICATE_VALUE =
		"eval_pred_val_match(CAST(? AS string), pv.operatorType, pv.id) = 1";
	
	/**
	 * Returns the owning node's id, so no node object is loaded.
	 */
	private static final String EVENT_OWNER = "select event.node.id from com.mitebex.apex.model.event.EventImpl event "
		+ " where event.id = :eventId ";
	
	/**
	 * Compared case-insensitively with criterion field names in the paged filterEvents, to pick
	 * out the values for its count query.
	 */
	private static final String SENDER_KEYWORD = "sender";
	
	private static final String CREATE_DATE_KEYWORD = "creationDate";
	
	private static final String DOMAIN_NAME_KEYWORD = "domainName"; 
	
	/**
	 * @see com.mitebex.apex.dao.EventDAO#getEventsByIncidentId(java.lang.String)
	 */
	public java.util.List<Event> getEventsByIncidentId(final String incidentId) {
		// Matching ignores the incident id's case; no match gives an empty list.
		Query query = getSession().createQuery(QUERY_EVENTS_BY_INCIDENT);
		query.setParameter(0, incidentId);
		return query.list();
	}

	/**
	 * @see com.mitebex.apex.dao.EventDAO#getEventsByIncidentId(java.lang.String, java.lang.String)
	 */
	public java.util.List<Event> getEventsByIncidentId(final String entityName, final String incidentId) {
		// The entity name is concatenated into the HQL, so it must be a mapped entity name; only
		// the incident id is bound as a parameter.
		final Query query = getSession().createQuery(
			new StringBuilder().append("from ").append(entityName).
				append(" as ev where lower(ev.incidentId) = lower(?)").toString());
		query.setParameter(0, incidentId);
		return query.list();
	}
	
	/**
	 * @see com.mitebex.apex.dao.EventDAO#getEvent(long)
	 */
	public Event getEvent(final long id) {
		// HibernateTemplate.get returns null, rather than throwing, when no row has this id.
		return (Event) getHibernateTemplate().get(EventImpl.class, new Long(id));
	}

	/**
	 * @see com.mitebex.apex.dao.EventDAO#getEventFromEntity(java.lang.String, long)
	 */
	public Event getEventFromEntity(final String entityName, final long id) {
		// Clears the entity from the second-level cache first, so the get that follows does not
		// read a cached copy from there; the current session can still return an instance it
		// already holds.
		getHibernateTemplate().getSessionFactory().evictEntity(entityName, id);
		return (Event) getHibernateTemplate().get(entityName, new Long(id));
	}		
	
	/**
	 * @see com.mitebex.apex.dao.EventDAO#evictEvent(long)
	 */
	public void evictEvent(final long id) {
		// Evicts only the second-level cache entry for this id; the session and the database row
		// are left unchanged.
		getHibernateTemplate().getSessionFactory().evict(EventImpl.class, id);
	}
	
	/**
	 * @see com.mitebex.apex.dao.EventDAO#deleteEvent(com.mitebex.apex.model.event.Event)
	 */
	public void deleteEvent(final Event event) {
		getHibernateTemplate().delete(event);
	}

	/**
	 * @see com.mitebex.apex.dao.EventDAO#saveOrUpdateEvent(Event)
	 */
	public void saveOrUpdateEvent(final Event event) {
	    // Rejects a null event with TelviRoCouldNotSaveOrUpdateException, carrying the logged
	    // INVALID_EVENT text, before the session is touched.
	    if (event == null) {
	        throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
		        LogMessages.INVALID_EVENT));
	    }
	    // saveOrUpdate inserts a transient event and reattaches a detached one for update.
	    getHibernateTemplate().saveOrUpdate(event);
	}

    /**
     * @see com.mitebex.apex.dao.EventDAO#attachEvent(com.mitebex.apex.model.event.Event)
     */
    public Event attachEvent(final Event event) {
        if (event == null) {
	        throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
		        LogMessages.INVALID_EVENT));
        }
        
        // saveOrUpdate fails, for example, when the session already holds another instance with
        // the same id; HibernateTemplate then throws a DataAccessException, and merge copies the
        // state onto the persistent instance. Callers must use the returned object, which is the
        // argument only on the first path.
        try {
            getHibernateTemplate().saveOrUpdate(event);
            return event;
        } catch (DataAccessException dae) {
            // fall back to merging into the persistent instance
            return getHibernateTemplate().merge(event);
        }
    }
    
    /**
     * @see com.mitebex.apex.dao.EventDAO#persistEvent(com.mitebex.apex.model.event.Event)
     */
    public void persistEvent(final Event event) {
        // The event is used only for this null check. The database receives whatever the session
        // already has pending, and then clear detaches every loaded object, so callers must reload
        // or reattach objects before using them again.
        if (event == null) {
	        throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
		        LogMessages.INVALID_EVENT));
	    }
        getHibernateTemplate().flush();
        getHibernateTemplate().clear();
    }

    /**
     * @see com.mitebex.apex.dao.EventDAO#populateRecipientResponseStatistics(long)
     */ 
    public int populateRecipientResponseStatistics(final long eventId) {
        try {
            // Loads the native named query POPULATE_RESPONSE_STATISTICS and passes it through the
            // superclass's convertStringConcatForDBMS before binding; its single positional
            // parameter is the event id.
            SQLQuery q = (SQLQuery) getSession().getNamedQuery("POPULATE_RESPONSE_STATISTICS");
            q = convertStringConcatForDBMS(q);
            q.setLong(0, eventId);
            // Returns the number of rows the statement changed.
            return q.executeUpdate();
        } catch (Exception e) {
            // Any exception, not only a database one, is logged with its message and turned into
            // -1, so callers must test for -1 rather than catch anything.
            getLogProxy().logError(LogMessages.FAILED_POPULATE_STATS, e.getMessage());
        }
        return -1;
    }
	
	/**
	 * @see com.mitebex.apex.dao.EventDAO#getEventCount(com.mitebex.apex.model.time.DateRange, Long)
	 */
	public int getEventCount(final DateRange dateRange, final Long orgId) {
		// Picks the prune variant when it is available; the positional date and organization
		// bindings are the same for both variants.
		String strQuery = new String(QUERY_EVENTS_COUNT);
		if (isPartitionPruneAvailable()) {
			strQuery = QUERY_EVENTS_COUNT_USE_PRUNE;
		}
        final Query query = getSession().createQuery(strQuery);
        query.setParameter(0, dateRange.getStartDate());
        query.setParameter(1, dateRange.getEndDate());
		query.setParameter(2, orgId);
		
		// The superclass supplies the id bounds for the events table at the two ends of the range;
		// they are bound only here because only the prune variant declares them.
		if (isPartitionPruneAvailable()) {
			String evsTable = getTableName(EventImpl.class);
			query.setParameter("lowerBound", 
					getMaxHighValueOlderThan(evsTable, dateRange.getStartDate()));
	        query.setParameter("upperBound", 
					getMinHighValueNewerThan(evsTable, dateRange.getEndDate()));
		}
		
        Long result = (Long) query.uniqueResult();

        // A null count result is mapped to 0.
        if (result == null) {
            return 0;
        }

        return result.intValue();
	}
	
	public int getSentMessageCountBySender(final String sender, final Date startDate, final Date endDate, 
			final String domainName)
	{
		String queryString = QUERY_SEND_MESSAGES_COUNT_BY_SENDER;
		if (isPartitionPruneAvailable()) {
			queryString = QUERY_SEND_MESSAGES_COUNT_BY_SENDER_USE_PRUNE;
		}
		
		// An empty domainName means no domain filter. The domain clause goes after the optional
		// prune clause and is bound only when it was appended.
		if (domainName.length() != 0)
		{
			queryString += ADDITION_DOMAIN_CRITERIA;
		}
		
        final Query query = getSession().createQuery(queryString);
        query.setParameter("sender", sender);
        // The query names the start date :creationDate.
        query.setParameter("creationDate", startDate);
		query.setParameter("endDate", endDate);
		
		if (isPartitionPruneAvailable()) {
			String evsTable = getTableName(EventImpl.class);
			query.setParameter("lowerBound", 
					getMaxHighValueOlderThan(evsTable, startDate));
	        query.setParameter("upperBound", 
					getMinHighValueNewerThan(evsTable, endDate));
		}
		
		if (domainName.length() != 0)
		{
			query.setParameter("domainName", domainName);
		}
		
        Long result = (Long) query.uniqueResult();

        if (result == 0) {
            return 0;
        }

        return result.intValue();
	}

	/**
	 * @see com.mitebex.apex.dao.EventDAO#getDomainEventCount(java.lang.String, com.mitebex.apex.model.time.DateRange)
	 */
	public int getDomainEventCount(final String domain, final DateRange dateRange) {
		String strQuery = QUERY_DOMAIN_EVENTS_COUNT;
		if (isPartitionPruneAvailable()) {
			strQuery = QUERY_DOMAIN_EVENTS_COUNT_USE_PRUNE;
		}
        final Query query = getSession().createQuery(strQuery);
        query.setString(0, domain);
        query.setParameter(1, dateRange.getStartDate());
        query.setParameter(2, dateRange.getEndDate());
		
		// Binds the same id bounds as getEventCount, but for this domain's date range.
		if (isPartitionPruneAvailable()) {
			String evsTable = getTableName(EventImpl.class);
			query.setParameter("lowerBound", 
					getMaxHighValueOlderThan(evsTable, dateRange.getStartDate()));
	        query.setParameter("upperBound", 
					getMinHighValueNewerThan(evsTable, dateRange.getEndDate()));
		}

        Long result = (Long) query.uniqueResult();
        
        if (result == null) {
            return 0;
        }

        return result.intValue();
	}

	/**
	 * @see com.mitebex.apex.dao.EventDAO#getDomains(com.mitebex.apex.model.time.DateRange, long)
	 */
	public CompanyDomainSummary[] getDomains(final DateRange dateRange, final long orgId) {
		String strQuery = QUERY_DOMAINS;
		if (isPartitionPruneAvailable()) {
			strQuery = QUERY_DOMAINS_USE_PRUNE;
		}
        final Query query = getSession().createQuery(strQuery);
        query.setParameter(0, dateRange.getStartDate());
        query.setParameter(1, dateRange.getEndDate());
		// orgId is boxed with Long.valueOf for the named :orgId binding.
		query.setParameter("orgId", Long.valueOf(orgId));

		if (isPartitionPruneAvailable()) {
			String evsTable = getTableName(EventImpl.class);
			query.setParameter("lowerBound", 
					getMaxHighValueOlderThan(evsTable, dateRange.getStartDate()));
	        query.setParameter("upperBound", 
					getMinHighValueNewerThan(evsTable, dateRange.getEndDate()));
		}
		
		// Sort by domain name, ascending order
		return CompanyDomainSummary.sort(
			(CompanyDomainSummary[]) query.list().toArray(new CompanyDomainSummary[0]), 
			CompanyDomainSummary.SortType.Domain, CompanyDomainSummary.SortOrder.Ascending);
	}

	/**
	 * Returns per-sender counts for one organization and date range, sorted by the caller's
	 * sortType and sortOrder through EventCountBySender.sort; the HQL itself sets no order.
	 */
	public EventCountBySender[] getEventCountBySender(final EventCountBySender.SortType sortType, final EventCountBySender.SortOrder sortOrder, final DateRange dateRange, final Long orgId) {
		String strQuery = QUERY_EVENTS_COUNT_BY_SENDER;
		if (isPartitionPruneAvailable()) {
			strQuery = QUERY_EVENTS_COUNT_BY_SENDER_USE_PRUNE;
		}
        final Query query = getSession().createQuery(strQuery);
        query.setParameter("startDate", dateRange.getStartDate());
        query.setParameter("endDate", dateRange.getEndDate());
        query.setParameter("orgId", orgId);
		
		if (isPartitionPruneAvailable()) {
			String evsTable = getTableName(EventImpl.class);
			query.setParameter("lowerBound", 
					getMaxHighValueOlderThan(evsTable, dateRange.getStartDate()));
	        query.setParameter("upperBound", 
					getMinHighValueNewerThan(evsTable, dateRange.getEndDate()));
		}
        
		return EventCountBySender.sort((EventCountBySender[]) query.list().toArray(new EventCountBySender[0]), sortType, sortOrder);
	}

	/**
	 * @see com.mitebex.apex.dao.EventDAO#getAllEvents()
	 */	
	public List<Event> getAllEvents() {
		// Loads every event into memory; the raw List is cast to List<Event>.
		return (List) getHibernateTemplate().find(QUERY_EVENTS);
	}

	/**
	 * @see com.mitebex.apex.dao.EventDAO#filterEvents(com.mitebex.apex.model.location.Organization, com.mitebex.apex.model.search.SearchCriteria)
	 */
	public List<Event> filterEvents(Organization org, SearchCriteria criteria) {
		// getCurrentSession needs a session already bound to the current context.
		Session currentSession = getHibernateTemplate().getSessionFactory().getCurrentSession();
		HibernateQueryUtil hibernateQueryUtil = new HibernateQueryUtil();
		hibernateQueryUtil.setEntityClass(EventImpl.class);
		hibernateQueryUtil.setHibernateSession(currentSession);
		// With no criterion, no filter and no ordering are added before list is called.
		if (criteria.hasCriterion()) {
			hibernateQueryUtil.and(criteria);
			hibernateQueryUtil.orderBy(Order.desc(CREATION_DATE));
		} 							
		return hibernateQueryUtil.list();		
	}

	/**
	 * Returns a page whose event list is indexed by absolute position: the fetched events sit at
	 * their real offsets and every other slot holds one shared blank EventImpl, so the list size
	 * equals the total. The total comes from getSentMessageCountBySender, using only the sender,
	 * domain and creation dates found in the criteria.
	 */
	public EventsPage filterEvents(final Organization org, final SearchCriteria criteria, final int pageNumber, final int pageSize) {
		Session currentSession = getHibernateTemplate().getSessionFactory().getCurrentSession();
		HibernateQueryUtil hibernateQueryUtil = new HibernateQueryUtil();
		hibernateQueryUtil.setEntityClass(EventImpl.class);
		hibernateQueryUtil.setHibernateSession(currentSession);
		String senderString = "";
		String domainNameString = "";
		Date startDate = null;
		Date endDate = null;
		if (criteria.hasCriterion()) {
			// Picks out the sender, the domain name and up to a start/end pair of creation dates,
			// matching field names case-insensitively; the full criteria are still applied to the
			// result query below.
			for(SearchCriterion entry : criteria.getSearchCriterion()){
				if(entry.getSearchFieldName().equalsIgnoreCase(SENDER_KEYWORD)){
					senderString = entry.getFormattedStringValue();						
				} else if(entry.getSearchFieldName().equalsIgnoreCase(DOMAIN_NAME_KEYWORD)){
					domainNameString = entry.getFormattedStringValue();
				} else if(entry.getSearchFieldName().equalsIgnoreCase(CREATE_DATE_KEYWORD)){
					// The first date becomes the start, and a second one is ordered against it:
					// day 5 followed by day 1 gives start day 1 and end day 5. With a single date,
					// endDate stays null.
					if(startDate==null){
						startDate = (Date) entry.getValue();
					}else{
						final Date temp = (Date) entry.getValue();
						if(startDate.before(temp)){
							endDate = temp;
						}else{
							endDate = startDate;
							startDate = temp;
						}
					}						
				}					
			}
			hibernateQueryUtil.and(criteria);
			hibernateQueryUtil.orderBy(Order.desc(CREATION_DATE));			
		}
		// The total uses sender, domain and dates only, so criteria on other fields do not reduce
		// it; it is raised to cover at least the fetched page.
		int numberOfResult = getSentMessageCountBySender(senderString,
				startDate,endDate,domainNameString);
		hibernateQueryUtil.setMaxResults(pageSize);
		// Offset of the first row, with pageNumber counting from 1: page 3 of size 10 starts at
		// row 20.
		final int startPos = (pageNumber-1)*pageSize;
		hibernateQueryUtil.setFirstResult((pageNumber-1)*pageSize);
		final Query resultQuery = hibernateQueryUtil.getQuery();
		final List queryResult = resultQuery.list();
		numberOfResult = Math.max(numberOfResult, startPos + queryResult.size());
		final List returnedList = new ArrayList();
		final EventImpl defaultFill = new EventImpl();
		// Example: startPos 20, 10 rows fetched and a total of 45 give 20 fillers, the 10 events
		// at positions 20 to 29, then 15 more fillers up to 45. A total of 0 leaves the list
		// empty.
		if(numberOfResult>0){
			for(int index=0;index<startPos;index++){
				returnedList.add(defaultFill);
			}
			returnedList.addAll(startPos,queryResult);
			for(int index = returnedList.size();index<numberOfResult;index++){
				returnedList.add(defaultFill);
			}
		}			
		final EventsPageImpl page = new EventsPageImpl();
		page.setEvents(returnedList);
		// The page count comes from the padded list size: 45 entries at size 10 give (44/10)+1 =
		// 5, and an empty list gives (-1/10)+1 = 1, because Java division truncates toward zero.
		// pageSize must not be 0 here.
		page.setNumberOfPages(((returnedList.size()-1)/pageSize)+1);
		return page;	
	}

	/**
	 * Adds id-range criteria derived from creationDate criteria and appends them to the caller's
	 * list, which therefore grows; calling twice with the same list adds them twice. Returns how
	 * many were added, and 0 when pruning is unavailable.
	 */
	private int addPageOfEventsPartitionPrune(boolean byRecipient, List<Object> detailsList, 
			List<SearchCriterion> criteria) {
		List pruneCriteria = new ArrayList();
		boolean haveDetails = false;
		
		if (!isPartitionPruneAvailable()) {
			return 0;
		}
		// Only creationDate criteria with GREATER_THAN or LESS_THAN produce bounds; other
		// operators add nothing.
		for (SearchCriterion sc : criteria) {
			if (!sc.getSearchFieldName().equals(CREATION_DATE)) {
				continue;
			}
			
			// A non-empty detail at position N adds bounds on comm_field_N, the alias
			// getPageOfEventsByRecipientAndCriteria gives the Nth commodity field join; counter
			// also advances past empty details, so the numbering matches.
			if (detailsList != null) {
				int counter = 1;
				for (Object detail : detailsList) {
					if (detail != null && !StringUtility.isEmptyString(detail.toString())) {
						// In this case the pruning should ignore the fact that we are query on something else 
						// as well, just like the Date is the only criteria, and just rely on Events / Related evs
						// pruning rather than non-existing Events/Commodity/Fields that might not exist and then
						// we would miss records.  This does not make the query any worse than it already is.
						haveDetails = true;
						pruneDetail(pruneCriteria, sc, counter);
					}
					counter++;
				}
			}
			
			if (sc.getOperator() == SearchType.GREATER_THAN) {
				pruneGreaterThan(pruneCriteria, (Date) sc.getValue(), "id", getTableName(EventImpl.class));
				
				// The alias rn.id exists only in the queries that start from recipient
				// notifications, which is exactly when byRecipient is true.
				if (byRecipient) {
					pruneGreaterThan(pruneCriteria, (Date) sc.getValue(), "rn.id",
							getTableName(RecipientNotificationImpl.class));
				}
				
				// The comm.id bounds are added once any non-empty detail was seen, and haveDetails
				// stays true for later date criteria as well.
				if (haveDetails) {
					// See above about not ignoring detail search by Date
					pruneGreaterThan(pruneCriteria, (Date) sc.getValue(), "comm.id",
							getTableName(Commodity.class));
				}
			} else if (sc.getOperator() == SearchType.LESS_THAN) {
				pruneLessThan(pruneCriteria, (Date) sc.getValue(), "id", getTableName(EventImpl.class));
				
				if (byRecipient) {
					pruneLessThan(pruneCriteria, (Date) sc.getValue(), "rn.id", 
							getTableName(RecipientNotificationImpl.class));
				}
				
				if (haveDetails) {
					// See above about not ignoring detail search by Date
					pruneLessThan(pruneCriteria, (Date) sc.getValue(), "comm.id", 
							getTableName(Commodity.class));
				}
			}
		}
		
		// New criteria are collected separately and appended only after the loop, so the loop
		// never iterates a list it is modifying.
		criteria.addAll(pruneCriteria);
		
		return pruneCriteria.size();
	}
	
	/**
	 * Adds a bound on the comm_field_<counter> alias over the CommodityField table for a
	 * GREATER_THAN or LESS_THAN date criterion, and returns the count the helper reports; other
	 * operators return 0. The caller above ignores the result.
	 */
	int pruneDetail(List<SearchCriterion> pruneCriteria, SearchCriterion sc, int counter) {
		int count = 0;
		
		if (sc.getOperator() == SearchType.GREATER_THAN) {
			count += pruneGreaterThan(pruneCriteria, (Date) sc.getValue(), "comm_field_" + counter + ".id",
					getTableName(CommodityField.class));
		} else if (sc.getOperator() == SearchType.LESS_THAN) {
			count += pruneLessThan(pruneCriteria, (Date) sc.getValue(), "comm_field_" + counter + ".id",
					getTableName(CommodityField.class));
		}
		
		return count;
	}
	
	/**
	 * Returns one page of events: those delivered to a recipient, or all of the organization's
	 * events for a negative recipientId. They are filtered by criteria and by optional detail
	 * values, which are matched against the domain's important predicates by rank. It counts
	 * first, normalizes the page against the count, then fetches. entityNames must map "EventImpl"
	 * and the RecipientNotification interface name to the entity names used in the query text.
	 */
	public EventsPage getPageOfEventsByRecipientAndCriteria(long recipientId, List<SearchCriterion> criteriaList, String sort,
			boolean isAscending, int pageNumber, int pageSize, List<Object> detailsList, long orgId, Map<String, String> entityNames){
        final TelviRoQueryBuilder hibernateQueryUtil = new TelviRoQueryBuilder();
		Session currentSession = getHibernateTemplate().getSessionFactory().getCurrentSession();
		boolean byRecipient = false;
		// Queries with details join the event's commodity as comm, plus one comm_field_N per
		// non-empty detail, where N is the detail's 1-based position; details ["a", "", "b"] give
		// comm_field_1 and comm_field_3.
		String joins="inner join event.eventCommodity as comm ";
		boolean detailFiltering = false;
		if(detailsList!=null){
			int counter =1;
			for(Object detail : detailsList){
				if(detail!=null&&! StringUtility.isEmptyString (detail.toString())){
					joins = joins.concat("inner join comm.data as comm_field_"+counter+" ");
					detailFiltering = true;
				}
				counter++;
			}
		}
        // There are four query shapes. A negative id with details selects distinct events of the
        // organization with the joins. Details with a recipient start from recipient notifications
        // joined to the event and the joins. A negative id without details selects the
        // organization's events with no join. Otherwise the query is recipient notifications
        // joined to events. byRecipient is true only for the two notification shapes, and it
        // enables the rn.id prune bounds.
        if (recipientId < 0 && detailFiltering) {
            hibernateQueryUtil.setEntityName(QUERY_EVENTS_BY_RECIPIENT_ENTITY);
            hibernateQueryUtil.setUseAlias(false);
            hibernateQueryUtil.setSelectDistinct(true);
            String entity = entityNames.get("EventImpl");
            StringBuilder builder = new StringBuilder();
            builder.append("from ").append(entity).append(" event ").append(joins).append(" WHERE 1=1 ");
            hibernateQueryUtil.setQueryString(builder.toString());
            hibernateQueryUtil.and("event.domain.organization.id = :orgId");
            HibernateQueryUtil.HibernateQueryParameter queryOrgIdParam = new HibernateQueryUtil.HibernateQueryParameter("orgId");
            queryOrgIdParam.setOperator(SearchType.EQUALS);
            queryOrgIdParam.setValue(orgId);
            hibernateQueryUtil.addParameter(queryOrgIdParam);
            hibernateQueryUtil.setHibernateSession(currentSession);
        } else if(detailFiltering){
			byRecipient = true;
			hibernateQueryUtil.setEntityName(QUERY_EVENTS_BY_RECIPIENT_ENTITY);                                                                                                                                                
            hibernateQueryUtil.setUseAlias(false);
            hibernateQueryUtil.setSelectDistinct(true);
			hibernateQueryUtil.setHibernateSession(currentSession);
			hibernateQueryUtil.setIncludeSelect(true);
			String recipientNotfication = entityNames.get("com.mitebex.apex.model.notifications.RecipientNotification");
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("from ").append(recipientNotfication).append(" rn ").
				append("inner join rn.event as event ").append(joins).append("where rn.recipient.id = :recipientId ");
			hibernateQueryUtil.setQueryString(stringBuilder.toString());
			hibernateQueryUtil.and("event.domain.organization.id = :orgId");
			HibernateQueryUtil.HibernateQueryParameter queryParam = new HibernateQueryUtil.HibernateQueryParameter("recipientId");
			queryParam.setOperator(SearchType.EQUALS);
			queryParam.setValue(recipientId);
			HibernateQueryUtil.HibernateQueryParameter queryOrgIdParam = new HibernateQueryUtil.HibernateQueryParameter("orgId");
	        queryOrgIdParam.setOperator(SearchType.EQUALS);
	        queryOrgIdParam.setValue(orgId);
			hibernateQueryUtil.addParameter(queryParam);
	        hibernateQueryUtil.addParameter(queryOrgIdParam);
		}
        else if (recipientId < 0) {
            // orphan recipientId is a negative number
            hibernateQueryUtil.setEntityName(QUERY_EVENTS_BY_RECIPIENT_ENTITY);
            hibernateQueryUtil.setUseAlias(false);
            String entity = entityNames.get("EventImpl");
            StringBuilder builder = new StringBuilder();
            builder.append("from ").append(entity).append(" event WHERE 1=1 ");
            hibernateQueryUtil.setQueryString(builder.toString());
            hibernateQueryUtil.and("event.domain.organization.id = :orgId");
            HibernateQueryUtil.HibernateQueryParameter queryOrgIdParam = new HibernateQueryUtil.HibernateQueryParameter("orgId");
            queryOrgIdParam.setOperator(SearchType.EQUALS);
            queryOrgIdParam.setValue(orgId);
            hibernateQueryUtil.addParameter(queryOrgIdParam);
            hibernateQueryUtil.setHibernateSession(currentSession);
        } 
		else{		
			byRecipient = true;
			hibernateQueryUtil.setEntityName(QUERY_EVENTS_BY_RECIPIENT_ENTITY);
            hibernateQueryUtil.setUseAlias(false);
			hibernateQueryUtil.setHibernateSession(currentSession);
			hibernateQueryUtil.setIncludeSelect(true);
			hibernateQueryUtil.setSelectDistinct(true);
			final String recipientNotfication = entityNames.get("com.mitebex.apex.model.notifications.RecipientNotification");
			final String eventsByRecipient =  new StringBuilder().
				append("from ").append(recipientNotfication).append(" rn ").
				append("inner join rn.event as event ").
				append("where rn.recipient.id = :recipientId ").toString();
			hibernateQueryUtil.setQueryString(eventsByRecipient);			
			hibernateQueryUtil.and("event.domain.organization.id = :orgId");
			HibernateQueryUtil.HibernateQueryParameter queryParam = new HibernateQueryUtil.HibernateQueryParameter("recipientId");
			queryParam.setOperator(SearchType.EQUALS);
			queryParam.setValue(recipientId);
			hibernateQueryUtil.addParameter(queryParam);
            HibernateQueryUtil.HibernateQueryParameter queryOrgIdParam = new HibernateQueryUtil.HibernateQueryParameter("orgId");
            queryOrgIdParam.setOperator(SearchType.EQUALS);
            queryOrgIdParam.setValue(orgId);
            hibernateQueryUtil.addParameter(queryOrgIdParam);
		}
		// For each non-empty detail N, the field comm_field_N must be named like an important
		// predicate of the event's domain whose rankingNumber is N, with both names lower-cased.
		// The detail text, bound as :predStringN, must also be among that field's values.
		if(detailFiltering){
			int counter = 1;
		for(Object detail : detailsList){
				if(detail!=null&&! StringUtility.isEmptyString (detail.toString())){
					hibernateQueryUtil.and(new StringBuilder().
							append("lower(comm_field_").append(counter).append(".name) in (").
							append("select lower(pred.name) from com.mitebex.apex.model.EventDomainImpl domain ").
							append("left join domain.predicates as pred ").
							append("where domain = event.domain ").
							append("and ").append(counter).append(" = pred.rankingNumber ").
							append("and pred.important = 'Y') ").
							append("and :predString").append(counter).append(" in elements(comm_field_").append(counter).append(".values)").toString());								
					}
				counter++;
				}
		}
		// The prune criteria are added to criteriaList before the loop, so they are applied along
		// with the caller's criteria, and the caller's list is modified.
		if (criteriaList != null) {
			addPageOfEventsPartitionPrune(byRecipient, detailsList, criteriaList);
			for (SearchCriterion sc : criteriaList) {
				hibernateQueryUtil.and(sc);
			}
		}

        // Built before ordering and paging are set, so the count carries neither.
        Query countQuery = hibernateQueryUtil.getCountQuery();
		
		// :predStringN is bound on the count query here and again on the result query below, since
		// each is a separate Query object.
		if(detailFiltering){
			int counter = 1;
		for(Object detail : detailsList){
				if(detail!=null&&! StringUtility.isEmptyString (detail.toString())){
					countQuery.setParameter(
							new StringBuilder().
							append("predString").append(counter).toString(), detail.toString());
				}
				counter++;
				}
		}
        Integer size = ((Long)countQuery.uniqueResult()).intValue();

        if (size == null) {
            return new EventsPageImpl();
        }

        // Paging is normalized: size defaults to 10 when not positive, the page to 1 when below 1,
        // and a page past the last is pulled back to the last. Example: 25 rows, size 10 and page
        // 5 give 25 <= 40, so the page becomes (24/10)+1 = 3 and firstRecord 20. With 0 rows the
        // page becomes (-1/10)+1 = 1.
        if (pageSize <= 0) {
            pageSize = 10;
        }				
        if (pageNumber < 1) {
            pageNumber = 1;
        }
        if (size <= (pageSize * (pageNumber - 1))) {
            pageNumber = (Integer.valueOf((size - 1) / pageSize).intValue()) +1 ;
        }
        int firstRecord = (pageNumber - 1) * pageSize;

        Order newOrder;

        // An empty sort falls back to newest first by creationDate; otherwise sort is passed to
        // Order as a property name, so it must name a property of the queried entity.
        if ((sort == null) || ("".equals(sort))) {
            newOrder = Order.desc(CREATION_DATE);
            hibernateQueryUtil.orderBy(newOrder);
        } else {
            if (isAscending) {
                newOrder = Order.asc(sort);             
            } else {
                newOrder = Order.desc(sort);              
            }
            hibernateQueryUtil.orderBy(newOrder);
        }
		
		hibernateQueryUtil.setMaxResults(pageSize);
		hibernateQueryUtil.setFirstResult(firstRecord);
		final Query resultQuery = hibernateQueryUtil.getQuery();
		if(detailFiltering){
			int counter = 1;
			for(Object detail : detailsList){
				if(detail!=null&&! StringUtility.isEmptyString (detail.toString())){
					resultQuery.setParameter(
							new StringBuilder().
							append("predString").append(counter).toString(), detail.toString());
				}
				counter++;
			}
		}
		final List results = resultQuery.list();
		List<Event> displayableEvents = new ArrayList<Event>();
		// Events without a commodity are dropped after paging, so a page can hold fewer than
		// pageSize events while the page count still uses the unfiltered total.
		for (final Event event : (List<Event>) results) {
		    if(event.hasEventCommodity()) {
		    	displayableEvents.add(event);
		    } else {
		        // events without a commodity are left out and evicted from the session
		        currentSession.evict(event);
		    }
		}
		final EventsPageImpl page = new EventsPageImpl();
		page.setEvents(displayableEvents);
		int numberOfPages = 0;

		// Rounds size/pageSize up: 25 rows at size 10 give 3 pages, 20 rows give 2 and 0 rows give
		// 0.
		if (size%pageSize > 0) {
		    numberOfPages =  size/pageSize + 1;
		} else {
		    numberOfPages = size/pageSize;
		}
		page.setNumberOfPages(numberOfPages);
		return page;
	}

	/**
	 * Plain holder returned by both paged event queries; it stores the list it is given without
	 * copying, and as a non-static inner class each instance keeps a reference to the DAO.
	 */
	public class EventsPageImpl implements EventsPage {
		
		List <Event> events;
		int numberOfPages;
		
		public List<Event> getEvents() {
			return events;
		}
		public void setEvents(List<Event> events) {
			this.events = events;
		}
		public int getNumberOfPages() {
			return numberOfPages;
		}
		public void setNumberOfPages(int numberOfPages) {
			this.numberOfPages = numberOfPages;
		}
		
	}

	/**
	 * @see com.mitebex.apex.dao.EventDAO#reposessEvents(com.mitebex.apex.model.location.Node, Node)
	 */
    public void reposessEvents(final Node failedNode, final Node adopterNode) {
		// Moves every event of a failed node to another node in one bulk update; the number of
		// changed rows is discarded.
		String strQuery = REPOSESS_EVENTS;
		if (isPartitionPruneAvailable()) {
			strQuery = REPOSESS_EVENTS_USE_PRUNE;
		}
        final Query query = getSession().createQuery(strQuery);
		// The prune variant receives the events table name as :evActivePrune for part_prune.pk.
		if (isPartitionPruneAvailable()) {
			query.setParameter("evActivePrune", getTableName(EventImpl.class));
		}

        // A null node is bound with an explicit Hibernate.LONG type instead of as an entity.
        if (failedNode == null) {
            query.setParameter("failedNode", null, Hibernate.LONG);
        } else {
            query.setParameter("failedNode", failedNode);
        }
        if (adopterNode == null) {
            query.setParameter("adopterNode", null, Hibernate.LONG);
        } else {
            query.setParameter("adopterNode", adopterNode);
        }

        query.executeUpdate();
    }
	
	/**
	 * @see com.mitebex.apex.dao.EventDAO#getEventsByNode(com.mitebex.apex.model.location.Node)
	 */
	public List<Event> getEventsByNode(final Node node) {
		return getSession().createQuery(EVENTS_BY_NODE).
				setParameter("node", node).list();	
	}
	
	/**
	 * @see com.mitebex.apex.dao.EventDAO#getIncidentsByNode(com.mitebex.apex.model.location.Node)
	 */
	public List<String> getIncidentsByNode(final Node node) {
		return getSession().createQuery(INCIDENTS_BY_NODE).
				setParameter("node", node).list();	
	}	
	
	/**
	 * @see com.mitebex.apex.dao.EventDAO#getInactiveContinuationsByNode(long, int)
	 */
	public List<String> getInactiveContinuationsByNode(final long nodeId, final int maxIncidents) {
		// Returns incident ids whose interpreter context is due on this node and that have no
		// continuation registered for it, earliest wake-up first. A maxIncidents above 0 caps the
		// rows fetched; rows are incident and wake-up pairs, so a repeated incident uses up the
		// cap and fewer ids can come back. Zero or less means no cap.
		List obj = null;
		final Query query = getSession().createQuery(GET_INACTIVE_CONTINUATIONS_BY_NODE);
		// The current time is bound through TimestampUTCUserType, the same custom type
		// adoptOrphanedEvents uses for its cutoff.
		query.setParameter("now", new Date(), Hibernate.custom(TimestampUTCUserType.class));
		query.setParameter("nodeId", Long.valueOf(nodeId));		
		if (maxIncidents > 0) {
			query.setMaxResults(maxIncidents);
		}
		obj = query.list();			
		List out = null;	
		// Each row is an Object[] of incident id and wake-up time; only the incident id is kept,
		// as a String, in query order.
		if (obj != null && obj.size() > 0) {				
			out = new ArrayList(obj.size());
			Object[] obs;
			for (int i=0; i<obj.size(); i++) {
				obs = (Object[]) obj.get(i);
				if (!out.contains(obs[0])) {//avoid duplicate incident ids
					out.add(obs[0].toString()); 
				}
			}			
		} else {
			// An empty result gives an empty list, never null.
			out = new ArrayList();
		}
		
		return out;	
	}

	public List<EventDomain> getMessagingEventDomainsByOrg(
			final Organization org) {
		// Domains named exactly ping, default or devicevalidation are left out by the not-in list.
		ArrayList excludeNames = new ArrayList();
		excludeNames.add("ping");
		excludeNames.add("default");
		excludeNames.add("devicevalidation");	
        final Query query = getSession().createQuery(QUERY_EVENT_DOMAINS_WITH_MESSAGING);
		query.setEntity("org", org);
		query.setParameterList("excludeNames", excludeNames);
		return query.list();
	}	
	
	/**
	 * @see com.mitebex.apex.dao.EventDAO#getEventDomain(long)
	 */
	public EventDomain getEventDomain(final long eventDomainID) {
		return (EventDomain) getHibernateTemplate().get(EventDomainImpl.class, new Long(eventDomainID));
	}

    /**
     * @see com.mitebex.apex.dao.EventDAO#adoptOrphanedEvents(long, long)
     */
    public void adoptOrphanedEvents(final long adopterNodeId, final long timeout) {
        // timeout is in milliseconds, counted back from now: 60000 puts the cutoff one minute ago,
        // so CREATE events older than that are taken over.
        Date time = new Date(new Date().getTime() - timeout);
		String strQuery = ADOPT_ORPHANS;
		if (isPartitionPruneAvailable()) {
			strQuery = ADOPT_ORPHANS_USE_PRUNE;
		}
        final Query query = getSession().createQuery(strQuery);
        query.setParameter("adopterNodeId", Long.valueOf(adopterNodeId), Hibernate.LONG);
        query.setParameter("timeout", time, Hibernate.custom(TimestampUTCUserType.class));
		if (isPartitionPruneAvailable()) {
			query.setParameter("evActivePrune", getTableName(EventImpl.class));
		}
        
        // The row count is logged, at debug level, only when some events were adopted.
        int rows = query.executeUpdate();
        if (rows > 0) {
            getLogProxy().logDebug(LogMessages.ADOPT_ORPHANED_EVENTS, rows);
        }
    }

	/**
	 * @see com.mitebex.apex.dao.EventDAO#getRelatedSubscriptions(com.mitebex.apex.model.event.Event)
	 */
	public List<Subscription> getRelatedSubscriptions(final Event event) {

		// get the domain predicates
		final Query domainPredicatesQuery = getSession().createQuery(QUERY_ACTIVE_EVENT_DOMAIN_PREDICATES);
		// Only predicates that some subscription of this event domain has a value for are checked,
		// against the values the event's commodity holds for them.
		domainPredicatesQuery.setParameter("eventDomain", event.getDomain());
		List domainPredicates = domainPredicatesQuery.list();
		
		String queryString = QUERY_RELATED_SUBSCRIPTIONS;
		List queryParameters = new ArrayList();
		String predicateValueQuery;
			
		// The match expression is chosen once per call through isDB2, which reads the connection
		// metadata.
		String predMatchQuery = GENERIC_QUERY_MATCH_PREDICATE_VALUE;
		if (isDB2()) {
			predMatchQuery = DB2_QUERY_MATCH_PREDICATE_VALUE;
		}
		// Parameter order must follow placeholder order: first the event domain for the base
		// query, then two names per predicate, for the NOT EXISTS and the '%' test, then four
		// entries per event value: name, value, name, value.
		queryParameters.add(event.getDomain());
		
		for (Object obj : domainPredicates) {
			Predicate predicate = (Predicate) obj;
			String predicateName = predicate.getName();
            predicateValueQuery = "";
			
			queryParameters.add(predicateName);
			queryParameters.add(predicateName);
			
			// Each value the commodity holds for the predicate adds one OR block. With no values,
			// only the no-value and '%' branches remain, so only subscriptions that leave the
			// predicate unset or accept any value pass.
			List eventValues = event.getEventCommodity().getStringListValue(
					predicateName);
			
			for (Object eventValue : eventValues) {
				String value = (String) eventValue;
				
				predicateValueQuery += MessageFormat.format(QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_VALUE,
						predMatchQuery);
				
				queryParameters.add(predicateName);
				queryParameters.add(value);
				queryParameters.add(predicateName);
				queryParameters.add(value);			
			}
			
			// Each predicate adds an AND condition that passes when the subscription has no value
			// for it, when its LIST holds '%', or when one value block matches. Example: predicate
			// region with event values east and west binds name, name, then name, east, name,
			// east, name, west, name, west.
			queryString +=
			MessageFormat.format(QUERY_RELATED_SUBSCRIPTIONS_PREDICATE, 
					QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_ANY_VALUE,
					predicateValueQuery);
		}
		
		final Query query = getSession().createQuery(queryString);

		int queryParameterIndex = 0;
		for (Object parameter: queryParameters) {
			// Binds the list by position from 0, so the list order must equal the placeholder
			// order in queryString.
			query.setParameter(queryParameterIndex, parameter);
			queryParameterIndex++;
		}
		
		List results = query.list();

		return results;
	}

	/**
	 * @see com.mitebex.apex.dao.EventDAO#getPageOfRelatedSubscriptions(com.mitebex.apex.model.SubscriptionDomain, java.util.HashMap, com.mitebex.apex.model.search.PaginationSettings)
	 */
	public SubscriptionsPage getPageOfRelatedSubscriptions(
			final SubscriptionDomain subscriptionDomain, final HashMap<String, List<String>> predicates,
			final PaginationSettings paginationSettings) {
	    // Delegates with no recipient or supervisor filter and distinct false, so rows come one
	    // per recipient and the recipients are returned.
	    return getPageOfRelatedSubscriptions(subscriptionDomain, predicates, paginationSettings, null, null, false);
	}
	
    /**
     * Returns one page of a subscription domain's subscriptions with deletedId = -1, filtered by
     * supervisors, recipients and chosen predicate values. The count and data queries get the same
     * clauses and the same parameter list; the count runs first, then the data query with optional
     * ordering and paging. With distinct, each subscription appears once, with no recipients and
     * no ordering.
     */
    public SubscriptionsPage getPageOfRelatedSubscriptions(
		        final SubscriptionDomain subscriptionDomain, final HashMap<String, List<String>> predicates,
		        final PaginationSettings paginationSettings, final List<Recipient> recipients, final List<Person> supervisors,
		        final boolean distinct) {
        final int pageNumber = paginationSettings.getCurrentPageNumber();
        final int pageSize = paginationSettings.getDisplayListSize();
        // pageNumber counts from 1, so page 2 of size 20 starts at row 20.
        int firstRecord = (pageNumber - 1) * pageSize;
        final Collection domainPredicates = subscriptionDomain.getPredicates();
        // build the query
        String queryString = QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN;
        String countString = COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN;
        if (distinct) {
            queryString = QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT;
            countString = COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT;
        }
        final List queryParameters = new ArrayList();
        String predicateValueQuery;                
        // Parameter order is fixed: the subscription domain, one entry per supervisor, one per
        // recipient, then the predicate values. Supervisor clauses are ANDed, so with several of
        // them each must hold; a row passes the recipient clause when it holds any given recipient.
        queryParameters.add(subscriptionDomain);
        if(supervisors!=null){
		    for(Person supervisor : supervisors){
		        queryString = queryString.concat(" AND ? in elements(sub.managers) ");
		        countString = countString.concat(" AND ? in elements(sub.managers) ");
		        queryParameters.add(supervisor);
		    }
		}
		if(recipients!=null && !recipients.isEmpty()){
		    String recipientClause = "";
		    for(Recipient recipient : recipients){
                // Two recipients give " AND (recipient.recipient = ?  OR recipient.recipient = ? )
                // ", binding both in the same order.
                recipientClause += (recipientClause.length() == 0 ? " AND (" : " OR ") + "recipient.recipient = ? ";
		        queryParameters.add(recipient);
		    }
		    queryString = queryString.concat(recipientClause + ") ");
		    countString = countString.concat(recipientClause + ") ");
		}
        // Predicate blocks are added only when the caller chose at least one value. Every
        // predicate of the subscription domain then gets a block, and map keys that are not domain
        // predicates are ignored.
        if (!predicates.isEmpty()) {                        
            String predMatchQuery = GENERIC_QUERY_MATCH_PREDICATE_VALUE;
            if (isDB2()) {
                predMatchQuery = DB2_QUERY_MATCH_PREDICATE_VALUE;
            }
            
            // append predicates to the query            
            for (Object obj : domainPredicates) {
                final Predicate predicate = (Predicate) obj;
                final String name = predicate.getName();                              
                predicateValueQuery = "";             
                queryParameters.add(name);                 
                queryParameters.add(name);
                List predicateValues = predicates.get(name);
                // predicate is not listed - nothing has been chosen
                if(predicateValues==null){
                    // A predicate with no chosen values still gets one block, with the empty
                    // string as its value.
                    predicateValues = new ArrayList<String>();
                    predicateValues.add("");
                }
                for (Object predicateValueObject : predicateValues) {
                    final String predicateValue = (String) predicateValueObject;

                    predicateValueQuery += MessageFormat.format(QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_VALUE,
                            predMatchQuery);

                    queryParameters.add(name);
                    queryParameters.add(predicateValue);
                    queryParameters.add(name);
                    queryParameters.add(predicateValue);                    
                }
                queryString += MessageFormat.format(QUERY_RELATED_SUBSCRIPTIONS_PREDICATE,
                        QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_ANY_VALUE,
                        predicateValueQuery);
                // The same block goes into the count string, so both queries take the identical
                // parameter list.
                countString += MessageFormat.format(QUERY_RELATED_SUBSCRIPTIONS_PREDICATE,
                        QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_ANY_VALUE,
                        predicateValueQuery);
            }           
        }        
        // count the results                        
        final Query countQuery = getSession().createQuery(countString);
        int queryParameterIndex = 0;
        for (Object parameter: queryParameters) {
            countQuery.setParameter(queryParameterIndex, parameter);
            queryParameterIndex++;
        }
        int size = 0;
        // The count query selects one count column, so uniqueResult is used; the list branch takes
        // the first row when Hibernate reports a different shape.
        if(countQuery.getReturnTypes().length == 1){
        	size = ((Long)countQuery.uniqueResult()).intValue();
        }else{
        	size = ((Long)countQuery.list().get(0)).intValue();
        }
        // Only an offset past the total is clamped, to the total itself, which fetches no rows: 5
        // rows with page 3 of size 10 turn offset 20 into 5.
        if (firstRecord > size) {
            //if the firstRecord is larger than the result size, return the last one
            firstRecord = size;
        }
        final Comparator comparator = paginationSettings.getComparator();
		// Ordering applies only to non-distinct queries that have a comparator, which is
		// recognized by its class. SubscriptionImpl's domain comparator orders by subscription
		// domain name; any other comparator orders by subscription name. The label REVERSE gives
		// DESC and anything else ASC. The clause goes on the data query only.
		if(comparator!=null&&!distinct){
			if(comparator.getClass().equals(SubscriptionImpl.getSubscriptionNameComparator()
					.getClass())){
				queryString = queryString.concat(" ORDER BY sub.name "); 
			}else if(comparator.getClass().equals(SubscriptionImpl.getSubscriptionDomainComparator().getClass())){
				queryString = queryString.concat(" ORDER BY sub.subscriptionDomain.name "); 
			}else{
				queryString = queryString.concat(" ORDER BY sub.name "); 
			}
			if("REVERSE".equals(paginationSettings.getSortDirectionLabel())){
				queryString = queryString.concat("DESC");
			}else{
				queryString = queryString.concat("ASC");
			}
			
		}
        final Query query = getSession().createQuery(queryString);
        queryParameterIndex = 0;
        for (Object parameter: queryParameters) {
            query.setParameter(queryParameterIndex, parameter);
            queryParameterIndex++;
        }
        // A pageSize of 0 or less leaves the query unlimited, and an offset of 0 is left unset.
        if (pageSize > 0) {
            query.setMaxResults(pageSize);
        }
        if (firstRecord > 0) {
            query.setFirstResult(firstRecord);
        }                
        final SubscriptionsPage page = getSubscriptionsPage(query, pageSize);
        int numberOfPages = 1;
        // Rounds size/pageSize up, with 1 page when pageSize is not positive: 45 rows at size 20
        // give 3 pages.
        if (pageSize > 0) {
            numberOfPages = size / pageSize;
            if (size % pageSize > 0) {
                numberOfPages++;
            }
        }
        page.setNumberOfPages(numberOfPages);
        page.setNumberOfSubscriptions(size);
        return page; 
    }

    /**
     * Splits the rows into parallel lists. The four-column form adds one entry per row to both
     * lists, so a subscription with several recipients appears once per recipient and index i of
     * each list belongs together. The one-column distinct form fills only the subscriptions list.
     */
    private SubscriptionsPage getSubscriptionsPage(final Query query, final int pageSize) {
        final List subscriptions = new ArrayList(pageSize);
        final List recipients = new ArrayList(pageSize);
        // rows carry the subscription and its recipient unless only subscriptions are selected
        if (query.getReturnTypes().length != 1) {
            final List results = query.list();
            for (Object row : results) {
                final Object[] objArray = (Object[]) row;
                final Subscription sub = (Subscription) objArray[0];
                subscriptions.add(sub);
                recipients.add((Recipient) objArray[1]);
            }
        } else {
            final List results = query.list();
            subscriptions.addAll(results);
        }
        final SubscriptionsPage page = new SubscriptionsPageImpl();
        page.setSubscriptions(subscriptions);
        page.setRecipients(recipients);
        return page;
    }

    /**
     * Holder for the parallel subscription and recipient lists, the page count and the total; it
     * keeps the lists it is given without copying.
     */
    public class SubscriptionsPageImpl implements SubscriptionsPage {
	    
	    List <Subscription> subscriptions;
	    List <Recipient> subscriptionRecipients;
	    int numberOfPages;
		int totalSubscriptions;

	    public List<Subscription> getSubscriptions() {
	        return subscriptions;
	    }
	    public void setSubscriptions(final List<Subscription> subscriptions) {
	        this.subscriptions = subscriptions;
	    }
	    
	    public List<Recipient> getRecipients() {
	        return subscriptionRecipients;
	    }
	    public void setRecipients(final List<Recipient> recipients) {
	        this.subscriptionRecipients = recipients;
	    }

	    public int getNumberOfPages() {
	        return numberOfPages;
	    }
	    public void setNumberOfPages(final int numberOfPages) {
	        this.numberOfPages = numberOfPages;
	    }
	    
        public int getNumberOfSubscriptions() {
            return totalSubscriptions;
        }
        public void setNumberOfSubscriptions(final int totalSubscriptions) {
            this.totalSubscriptions= totalSubscriptions;
        }
	}

    /**
     * Registers the incident as continued by this node. The flush sends the insert at once, so the
     * continuation exclusion in GET_INACTIVE_CONTINUATIONS_BY_NODE sees it on later queries.
     */
    public void addActiveContinuation(final String incidentId, final long nodeId) {
        final Continuation continuation = new Continuation();
        continuation.setIncidentId(incidentId);
        continuation.setNodeId(nodeId);
        getHibernateTemplate().save(continuation);
        getSession().flush();
    }

	/**
	 * Deletes by bulk HQL, bypassing the session, and matches incident ids case-insensitively; an
	 * id with no row changes nothing.
	 */
	public void removeActiveContinuation(final String incidentId, final long nodeId) {
		final Query query = getSession().createQuery(DELETE_ACTIVE_CONTINUATIONS_BY_INCIDENT);
		query.setParameter("incidentId", incidentId);
		query.setParameter("nodeId", Long.valueOf(nodeId));
		query.executeUpdate();
	}	

	/**
	 * Deletes every continuation row of the node in one bulk statement, whatever its incident.
	 */
	public void removeAllActiveContinuations(final long nodeId) {
		final Query query = getSession().createQuery(DELETE_ACTIVE_CONTINUATIONS_BY_NODE);
		query.setParameter("nodeId", Long.valueOf(nodeId));
		query.executeUpdate();
	}
	
	/**
	 * Returns the first node id the query yields, or null when no row comes back.
	 */
	public Long getEventOwner(long eventId) {
		final Query query = getSession().createQuery(EVENT_OWNER);
		query.setParameter("eventId", Long.valueOf(eventId));
		List obj = query.list();
		if (obj == null || obj.isEmpty()) {
			return null;
		} else {
			return (Long)obj.get(0);
		}
		
	}
	
	 /**
	  * Returns the event id linked to a person notification, unboxed from the Long the query
	  * yields.
	  */
	 public long getEventIdByPersonNotificationId(long personNotificationId) {
	        final Query query = getSession().createQuery(QUERY_EVENT_ID_BY_PERSON_NOTIFICATION_ID);
	        query.setParameter("personNotificationId", Long.valueOf(personNotificationId));
	        return (Long) query.uniqueResult();
	    }
	
	/**
	 * Reads the product name from the session's JDBC connection metadata on every call; any name
	 * containing DB2 selects the DB2 match expression.
	 */
	private boolean isDB2() {
		try {
			// A SQLException from the metadata lookup is rethrown as
			// TelviRoDatabaseAccessException.
			return getSession().connection().
				getMetaData().getDatabaseProductName()
				.contains("DB2");
		} catch (SQLException e) {
			throw new TelviRoDatabaseAccessException(e);
		}
	}

	private LogProxy getLogProxy() {
		return logProxy;
	}
}

/*
 * Reads, writes and searches event records, plus their subscriptions, continuations and event
 * domains, through the current Hibernate session and the inherited HibernateTemplate. Most methods
 * take one of the static HQL constants, bind named or positional parameters and run it. Search and
 * paging methods instead assemble queries through HibernateQueryUtil or TelviRoQueryBuilder and
 * run a count query before the page query. Two static maps turn base entity names into
 * runtime-only or archive-only entity names, and that choice decides which rows a search reads.
 * The database type selects query variants: named statistics queries, a native SQL Server orphan
 * update, a DB2 matching function, and partition-pruned text when the inherited metadata reports
 * pruning is available.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.component.communication.CommodityField;
import com.mitebex.apex.component.communication.EventCommodity;
import com.mitebex.apex.component.node.manager.ActivityStatus;
import com.mitebex.apex.dao.EventDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.SubscriptionsPage;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.apex.dao.hibernate.util.TelviRoQueryBuilder;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.database.TelviRoSupportedDBMS;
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
import com.mitebex.apex.model.process.Continuation;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.HibernateSearchCriteriaImpl;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.foundation.interpreter.invoqscript.processor.InterpreterContext;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.reb.client.common.SuggestionResult;
import com.quabelor.reb.client.event.B2BEventAttribute;
import com.quabelor.reb.client.event.B2BEventsFilter;
import com.quabelor.reb.client.event.EventAttribute;
import com.quabelor.reb.client.reporting.BufferedResults;
import com.quabelor.reb.client.reporting.ReportDateRange;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.springframework.dao.DataAccessException;

/**
 * Hibernate implementation of the EventDAO interface.
 */
@SuppressWarnings("unchecked")
public class EventDAOImpl extends DBMetaDataDAOImpl implements EventDAO
{
	/**
	 * SQL Server error code compared with the SQLException cause of a HibernateException in
	 * adoptOrphanedEvents; only this code is logged and swallowed there, any other
	 * HibernateException is rethrown.
	 */
	private static final int SQLSERVER_LOCKERROR_CODE = 1222;
	
	/**
	 * Selects the query-building strategy in getRelatedSubscriptions. True embeds predicate names
	 * and event field ids into the HQL. False binds every name and value as a positional
	 * parameter. It stays false until the setter is called.
	 */
	private boolean subscriptionOptimizationFlag = false;

	/**
	 * Built from getClass(), so a subclass logs under its own runtime class rather than under
	 * EventDAOImpl.
	 */
	private final LogProxy logProxy = new LogProxy(getClass());
	
	/**
	 * Maps a base entity name to its archive-only entity name. Keys mix short entity names and
	 * fully qualified class names, so lookups must use exactly the same key form. The map is
	 * filled in the last static block and handed out as is by getArchiveOnlyEntityNames.
	 */
	private static final Map<String,String> ARCHIVE_ONLY_ENTITY_NAMES = new HashMap<String, String>();
	/**
	 * Holds the same keys as ARCHIVE_ONLY_ENTITY_NAMES, mapped to runtime-only entity names.
	 * Search methods pick one of the two maps to decide whether archived or runtime rows are
	 * queried.
	 */
	private static final Map<String,String> RUNTIME_ONLY_ENTITY_NAMES = new HashMap<String, String>();
	
	private static final String CREATION_DATE = "creationDate";
	/**
	 * Unfiltered HQL over every event; getAllEvents runs it and loads the whole set in one list.
	 */
	private static final String QUERY_EVENTS = "from com.mitebex.apex.model.event.EventImpl";
	
	/**
	 * Both date bounds are inclusive. The start bound's parameter is named by CREATION_DATE, so
	 * binding it through that constant keeps text and binding in step.
	 */
	private static final String QUERY_SEND_MESSAGES_COUNT_BY_SENDER = "select count(*) from com.mitebex.apex.model.event.EventImpl e where e.companyId = :companyId and e.sender = :sender and e.creationDate >= :creationDate and e.creationDate <= :endDate ";
	/**
	 * Adds exclusive bounds on e.id. getSentMessageCountBySender fills them from the inherited
	 * partition helpers for the start and end dates.
	 */
	private static final String QUERY_SEND_MESSAGES_COUNT_BY_SENDER_USE_PRUNE = QUERY_SEND_MESSAGES_COUNT_BY_SENDER + " AND e.id > :lowerBound AND e.id < :upperBound";
	/**
	 * Appended only when a non-empty domain name is passed; the domainName parameter is bound
	 * under that same test, so the text and the binding must change together.
	 */
	private static final String ADDITION_DOMAIN_CRITERIA = " and e.domainName = :domainName ";
	/**
	 * Bulk HQL update that moves every event in one of the listed statuses from the failed node to
	 * the adopter node. Being a bulk update, it does not change event objects already loaded in
	 * the session.
	 */
	private static final String REPOSESS_EVENTS = "update com.mitebex.apex.model.event.EventImpl set node = :adopterNode where node = :failedNode and status in (:status)";
	/**
	 * Appends a lower bound on id taken from the database function part_prune.pk, called with the
	 * events table name.
	 */
	private static final String REPOSESS_EVENTS_USE_PRUNE = REPOSESS_EVENTS + " and id > part_prune.pk(:evActivePrune)";
	
	/**
	 * Events owned by one node; the parameter is bound as a Node entity.
	 */
	private static final String EVENTS_BY_NODE = "from com.mitebex.apex.model.event.EventImpl where node = :node ";
	/**
	 * Distinct incident ids over the node's events, because several events can share one incident.
	 */
	private static final String INCIDENTS_BY_NODE = "select distinct event.incidentId from com.mitebex.apex.model.event.EventImpl event where node = :node ";
	/**
	 * The left join keeps subscriptions that have no recipients, and rows are limited to those
	 * whose deletedId is -1.
	 */
	private static final String QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_FROM = "from com.mitebex.apex.model.SubscriptionImpl sub "
			+ "left join sub.recipients as recipient "
			+ "where sub.subscriptionDomain = ?   and sub.deletedId = -1 ";
	
	private static final String COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_FROM = "from com.mitebex.apex.model.SubscriptionImpl sub "
			+ "left join sub.recipients as recipient "
			+ "where sub.subscriptionDomain = ?   and sub.deletedId = -1 ";

	// Use a distinct query string in cases where we may have duplicate subscriptions
	private static final String QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT = "select distinct(sub) from com.mitebex.apex.model.SubscriptionImpl sub "
			+ "left join sub.recipients as recipient "
			+ "where sub.subscriptionDomain = ?   and sub.deletedId = -1 ";
	
	/**
	 * Counts each subscription once, however many recipient rows the left join produces;
	 * getPageOfRelatedSubscriptions pairs it with the distinct select.
	 */
	private static final String COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT = "select count(distinct sub) from com.mitebex.apex.model.SubscriptionImpl sub "
			+ "left join sub.recipients as recipient "
			+ "where sub.subscriptionDomain = ?   and sub.deletedId = -1 ";
		
	/**
	 * Assigned in the following static block because its text embeds InterpreterContext's class
	 * name as an entity name.
	 */
	private static String GET_INACTIVE_CONTINUATIONS_BY_NODE;
	
	static {
		// Selects incident ids of this node's events whose interpreter context is due, either
		// woken before :now or flagged startNow 'Y'. Incidents that already have a Continuation
		// for the node are skipped. Rows pair incident id with wakeup time, earliest wakeup first.
		String query = "select distinct event.incidentId, context.wakeupTime "
					 + "from com.mitebex.apex.model.event.EventImpl event, "
					 + InterpreterContext.class.getName() + " context "
					 + "where event.node.id = :nodeId AND event.incidentId = context.generatorId AND "
					 + "(context.wakeupTime < :now OR context.startNow = 'Y') "
					 + " AND event.incidentId not in (select incidentId from com.mitebex.apex.model.process.Continuation where nodeId = :nodeId) "
					 + " ORDER BY context.wakeupTime";
		
		GET_INACTIVE_CONTINUATIONS_BY_NODE = query;
	}
	
	/**
	 * Deletes the node's continuation for one incident, comparing incident ids ignoring case, so
	 * ids that differ only in letter case count as the same incident.
	 */
	private static final String DELETE_ACTIVE_CONTINUATIONS_BY_INCIDENT = "Delete com.mitebex.apex.model.process.Continuation c "
					+ "where lower(c.incidentId) = lower(:incidentId) and c.nodeId = :nodeId ";
	
	/**
	 * Deletes every continuation row held by one node.
	 */
	private static final String DELETE_ACTIVE_CONTINUATIONS_BY_NODE = "Delete com.mitebex.apex.model.process.Continuation c "
					+ "where c.nodeId = :nodeId ";
	/**
	 * Case-insensitive incident match with one positional parameter.
	 */
	private static final String QUERY_EVENTS_BY_INCIDENT = "from com.mitebex.apex.model.event.EventImpl ev where lower(ev.incidentId) = lower(?)";
	/**
	 * Named-parameter variant of the incident match that also restricts to one organization's
	 * companyId.
	 */
	private static final String QUERY_EVENTS_BY_INCIDENT_IN_ORG = "from com.mitebex.apex.model.event.EventImpl ev where lower(ev.incidentId) = lower(:incidentId) and ev.companyId = :orgId";
	/**
	 * Completed in the static block below, which appends exclusions for terminated statuses.
	 */
	private static String QUERY_NON_TERMINATED_EVENTS_BY_INCIDENT;
	
	static {
		QUERY_NON_TERMINATED_EVENTS_BY_INCIDENT = "from com.mitebex.apex.model.event.EventImpl ev where lower(ev.incidentId) = lower(?)";
		
		// Adds one AND ev.status <> '<status>' clause per terminated status. The status names are
		// written into the HQL as literals at class load, not bound as parameters.
		for (EventStatus status : EventStatus.terminatedValues()) {
			QUERY_NON_TERMINATED_EVENTS_BY_INCIDENT += " AND ev.status <> '" + status.toString() + "' ";
		}
	}
	
	/**
	 * Event domains of one organization whose names are not in the bound exclusion list.
	 */
	private static final String QUERY_EVENT_DOMAINS_WITH_MESSAGING = "select dom from com.mitebex.apex.model.EventDomainImpl dom " +
							"where dom.organization = :org and dom.name not in (:excludeNames) ";
	
	/**
	 * Looks up the event id behind one person notification, found by the notification's id.
	 */
	private static final String QUERY_EVENT_ID_BY_PERSON_NOTIFICATION_ID = "select pn.event.id from PersonNotificationImpl as pn " +
							"where pn.id = :personNotificationId ";
	
	/**
	 * Orphans are ACTIVE or SUSPENDED events that have no node or whose node has activity status
	 * STOPPED, plus CREATE events older than the :timeout cutoff whatever their node. Every status
	 * value is embedded as a literal.
	 */
	private static final String COUNT_ORPHANS = "select count(*) from com.mitebex.apex.model.event.EventImpl where "
					+ "  ((status = '" + EventStatus.ACTIVE.toString() + "'"
					+ "  or status = '" + EventStatus.SUSPENDED.toString() + "')"
					+ "  and (node is null "
					+ "       or node.id in "
					+ "          (select id from com.mitebex.apex.model.location.NodeImpl where activityStatus = '" + ActivityStatus.STOPPED.toString() + "')"
					+ "       )) "
					+ "  or (status = '" + EventStatus.CREATE.toString() + "' and creationDate < :timeout)";
	
	/**
	 * Uses the same orphan test as COUNT_ORPHANS, except that the CREATE branch also leaves out
	 * events already on the adopter node. Matching rows get node.id set to the adopter.
	 */
	private static final String ADOPT_ORPHANS = "update com.mitebex.apex.model.event.EventImpl set node.id=:adopterNodeId where "
					+ "  ((status = '" + EventStatus.ACTIVE.toString() + "'"
					+ "  or status = '" + EventStatus.SUSPENDED.toString() + "')"
					+ "  and (node is null "
					+ "       or node.id in "
					+ "          (select id from com.mitebex.apex.model.location.NodeImpl where activityStatus = '" + ActivityStatus.STOPPED.toString() + "')"
					+ "       )) "
					+ "  or (status = '" + EventStatus.CREATE.toString() + "' and creationDate < :timeout and node.id <> :adopterNodeId)";
	
	/**
	 * Appends an id lower bound from part_prune.pk to the end of the update's where clause.
	 */
	private static final String ADOPT_ORPHANS_USE_PRUNE = ADOPT_ORPHANS + " and id > part_prune.pk(:evActivePrune)";
	
	/**
	 * Distinct predicates that occur in predicate values of subscriptions in the event domain, so
	 * a predicate no subscription uses is not returned.
	 */
	private static final String QUERY_ACTIVE_EVENT_DOMAIN_PREDICATES = "select distinct pv.predicate from com.mitebex.apex.model.PredicateValueImpl pv "
			+ "where pv.subscription.subscriptionDomain.eventDomain = :eventDomain ";
	

	/**
	 * The inner join on recipients keeps only subscriptions with at least one recipient, and
	 * distinct folds the per-recipient rows back to one subscription each. The first positional
	 * parameter is the event domain.
	 */
	private static final String QUERY_RELATED_SUBSCRIPTIONS =
			"select distinct sub from com.mitebex.apex.model.SubscriptionImpl sub inner join sub.recipients as recipient "
			+ "where sub.subscriptionDomain.eventDomain = ?   and sub.deletedId = -1 ";
	
	/**
	 * Returns one row per subscription and recipient pair: subscription, recipient, subscription
	 * name and domain name. getSubscriptionsPage reads elements 0 and 1.
	 */
	private static final String QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN =
			"select sub, recipient.recipient, sub.name, sub.subscriptionDomain.name from com.mitebex.apex.model.SubscriptionImpl sub "
			+ "left join sub.recipients as recipient "
			+ "where sub.subscriptionDomain = ?   and sub.deletedId = -1 ";
	
	/**
	 * Counts joined recipient ids. Rows with no recipient carry a null id and are not counted.
	 */
	private static final String COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN =
			"select count(recipient.id) from com.mitebex.apex.model.SubscriptionImpl sub "
			+ "left join sub.recipients as recipient "
			+ "where sub.subscriptionDomain = ?   and sub.deletedId = -1 ";
	
	/**
	 * Template added once per domain predicate. A subscription passes if it has no value for the
	 * predicate name (the ? here), or if {0} accepts any value, or if one of the {1} value
	 * fragments matches.
	 */
	private static final String QUERY_RELATED_SUBSCRIPTIONS_PREDICATE =
			"  and (NOT EXISTS( select pv.id from com.mitebex.apex.model.PredicateValueImpl pv                    where pv.subscription = sub                      and pv.predicate.name = ? )  {0}  {1} ) ";

	/**
	 * Matches a LIST predicate whose values contain '%'. It is handed to MessageFormat as an
	 * argument, not a pattern, so its single quotes reach the HQL unchanged. It carries one
	 * positional parameter, the predicate name.
	 */
	private static final String QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_ANY_VALUE =
			"       or           (EXISTS (select pv.id from com.mitebex.apex.model.PredicateValueImpl pv                    where pv.subscription = sub                      and pv.predicate.name = ?                      and pv.predicate.type = 'LIST'                      and '%' in elements(pv.values)) ) ";
	
	/**
	 * Used as a MessageFormat pattern, so ''STRING'' and ''LIST'' come out single-quoted and {0}
	 * takes the match fragment. Each copy carries four positional parameters: name, value inside
	 * the match fragment, name, value. The LIST branch compares the trimmed, upper-cased value
	 * with upperValues.
	 */
	private static final String QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_VALUE =
			"       or           (EXISTS (select pv.id from com.mitebex.apex.model.PredicateValueImpl pv                    where pv.subscription = sub                      and pv.predicate.name = ?                      and pv.predicate.type = ''STRING''                      and {0} ))       or           (EXISTS (select pv.id from com.mitebex.apex.model.PredicateValueImpl pv                    where pv.subscription = sub                      and pv.predicate.name = ?                      and pv.predicate.type = ''LIST''                      and UPPER(trim(?)) in elements(pv.upperValues))) ";
	
	/**
	 * Builds a like pattern from the smallest upper-cased stored value (minElement) according to
	 * operatorType. For a stored ABC, CONTAINS gives %ABC%, STARTS_WITH ABC%, ENDS_WITH %ABC and
	 * MATCHES ABC, and the bound value is upper-cased. Being a MessageFormat argument, it keeps
	 * its quotes as written.
	 */
	private static final String GENERIC_QUERY_MATCH_PREDICATE_VALUE =
			"UPPER(?) like                          (case when pv.operatorType = 'CONTAINS' then concat(concat('%',pv.upperValues.minElement),'%')                                when pv.operatorType = 'MATCHES' then pv.upperValues.minElement                                when pv.operatorType = 'ENDS_WITH' then concat('%',pv.upperValues.minElement)                                when pv.operatorType = 'STARTS_WITH' then concat(pv.upperValues.minElement,'%')                          end)";
	
	/**
	 * DB2 alternative that hands the match to the database function eval_pred_val_match. It keeps
	 * exactly one positional parameter, so parameter lists built for the generic fragment still
	 * line up.
	 */
	private static final String DB2_QUERY_MATCH_PREDICATE_VALUE =
					"eval_pred_val_match(CAST(? AS string), pv.operatorType, pv.id) = 1";

	/**
	 * Selects the id of the node that owns one event.
	 */
	private static final String EVENT_OWNER = "select event.node.id from com.mitebex.apex.model.event.EventImpl event "
			+ " where event.id = :eventId ";

	/* CONSTANTS FOR BUILD QUERY */
	// The query fragment used to build queries for predicates. In this fragment,
	// the elements are as follows:
	// {0} - The predicate name query fragment.
	// {1} - The "any value" query fragment.
	// {2} - The predicate value query fragment.
	private static final String QUERY_CONSTRUCT_PREDICATE =  " and ( " + "{0} "
			+ " {1} " + " {2} " + ")";

	// The query fragment indicating a subscription for an event should not have
	// a specific predicate. The
	// elements are as follows:
	// {0} - The name of the predicate.
	private static final String QUERY_NO_SUBSCRIPTION_PREDICATE = "  NOT EXISTS( select pv.id from com.mitebex.apex.model.PredicateValueImpl pv                    where pv.subscription = sub                      and pv.predicate.name = ''{0}'' ) ";

	// The query fragment indicating the subscription should match any value for a
	// specific predicate. The
	// elements are as follows:
	// {0} - The name of the predicate.
	private static final String QUERY_ANY_SUBSCRIPTION_PREDICATE = "       or           (EXISTS (select pv.id from com.mitebex.apex.model.PredicateValueImpl pv                    where pv.subscription = sub                      and pv.predicate.name = ''{0}''                      and pv.predicate.type = ''LIST''                      and ''%'' in elements(pv.values)) ) ";

	// The query fragment for matching on the text value of a predicate. The
	// elements are as follows:
	// {0} - The name of the predicate.
	// {1} - The predicate value query fragment.
	private static final String QUERY_RELATED_SUBSCRIPTIONS_TEXT_PREDICATE_VALUE = "       or           (EXISTS (select pv.id from com.mitebex.apex.model.PredicateValueImpl pv                    where pv.subscription = sub                      and pv.predicate.name = ''{0}''                      and pv.predicate.type = ''STRING''                      and {1} )) ";

	// The query fragment for matching on the list values of a predicate. The
	// elements are as follows:
	// {0} - The name of the predicate.
	// {1} - The id of the event's commodity field.
	private static final String QUERY_RELATED_SUBSCRIPTIONS_LIST_PREDICATE_VALUE = "       or           (EXISTS (select pv.id from com.mitebex.apex.model.PredicateValueImpl pv                                        left outer join pv.values puv                    where pv.subscription = sub                      and pv.predicate.name = ''{0}''                      and pv.predicate.type = ''LIST''                      and upper(puv) in (select upper(cv)                                           from com.mitebex.apex.component.communication.CommodityField cf                                                left outer join cf.values cv                                where cf.id = {1,number,0} ))) ";
	
	/**
	 * Selects only the status column of one event.
	 */
	private static final String QUERY_EVENT_STATUS = "select ev.status from com.mitebex.apex.model.event.EventImpl ev where ev.id = :eventId";
	
	/**
	 * Events of one message panel whose conference is present and has no end time, oldest first.
	 */
	private static final String QUERY_EVENT_WITH_ACTIVE_CONFERENCES_BY_MESSAGEPANELID = "select ev from com.mitebex.apex.model.event.EventImpl ev where " +
			"ev.messagePanelId = :panelId and ev.conference is not null and ev.conference.endTime is null order " +
			"by ev.creationDate";
	
	/**
	 * Commodity fields with a given name on events of one domain created on or before a cutoff.
	 * Only the stored name is lowered, so the bound name must already be lower-case.
	 */
	private static final String QUERY_COMMODITY_FIELD_BY_NAME_CREATIONDATE_DOMAIN = "select comm_field from com.mitebex.apex.model.event.EventImpl as e " +
			"inner join e.eventCommodity as comm inner join comm.data as comm_field where lower(comm_field.name) = :name and e.creationDate <= :creationDate  " +
			"and e.domainName = :domainName ";
	
	/**
	 * Optional clause that leaves out ACTIVE events.
	 */
	private static final String EVENT_STATUS_NOTACTIVE_CRITERIA = "and e.status <> '" + EventStatus.ACTIVE.toString() + "' ";
	
	/**
	 * Field names matched ignoring case against search criteria in the paged filterEvents, used to
	 * recover the sender, domain and creation date values for the count.
	 */
	private static final String SENDER_KEYWORD = "sender";
	private static final String CREATE_DATE_KEYWORD = "creationDate";
	private static final String DOMAIN_NAME_KEYWORD = "domainName";
	
	/**
	 * Events saved with the migrated version number that are still ACTIVE, CREATE or SUSPENDED.
	 * The version number and the statuses are embedded as literals.
	 */
	private static final String GET_MIGRATED_IN_FLIGHT_EVENTS_QUERY = "SELECT ev FROM com.mitebex.apex.model.event.EventImpl ev WHERE ev.version = " + Event.EventVersion.MIGRATED_SYSTEM_VERSION_41.getSupportedVersion()
																	+ " AND (ev.status = '" + EventStatus.ACTIVE.toString() + "'"
																	+ "  OR ev.status = '" + EventStatus.CREATE.toString() + "'"
																	+ "  OR ev.status = '" + EventStatus.SUSPENDED.toString() + "')";
	
    /**
     * Parenthesised literal IN list of the four notification-created audit types; every recipient
     * join restricts its audit rows to these types.
     */
    private static final String FILTER_AUDIT_TYPES = "('" + TelviRoAuditEventType.PERSON_NOTIFICATION_CREATED + "', '"
			+ TelviRoAuditEventType.GROUP_NOTIFICATION_CREATED + "', '"
			+ TelviRoAuditEventType.TEAM_NOTIFICATION_CREATED + "', '"
			+ TelviRoAuditEventType.DEVICE_NOTIFICATION_CREATED + "')";
    
	/**
	 * Event by id, restricted to one organization.
	 */
	private static final String QUERY_EVENT_IN_ORG_BY_ID = "from com.mitebex.apex.model.event.EventImpl as e where e.id = :eventId and e.companyId = :orgId";
	/**
	 * Where clause appended after a caller-supplied entity name in getEventFromEntityInOrg.
	 */
	private static final String QUERY_EVENT_FROM_ENTITY_IN_ORG_WHERE_CLAUSE = " as e where e.id = :eventId and e.companyId = :orgId";
	
	/**
	 * Key for looking up the notification audit entity in the runtime or archive name maps.
	 */
	private static final String NOTIFICATION_AUDIT_EVENT_NAME = NotificationAuditEvent.class.getName();
	/**
	 * Key for looking up the event entity in the runtime or archive name maps.
	 */
	private static final String EVENT_ENTITY_NAME = "EventImpl";
	private static final String RECIPIENT_ID_QUERY_PARAM = "recipientId";
	private static final String EVENT_COMMODITY_NAME_PARAM = "commodityName";
	private static final String EVENT_COMMODITY_VALUE_PARAM = "commodityValue";
	/**
	 * Ordering expression that sorts upper-cased by message panel name and falls back to domain
	 * name when the panel name is null.
	 */
	private static final String MESSAGE_PANEL_OR_DOMAIN_FORMULA = "UPPER(COALESCE(event.messagePanelName, event.domainName))";
	/**
	 * Completed by a select and an entity prefix in findEventCommodityNames. It matches field
	 * names ignoring case within one organization and orders them by name.
	 */
	private static final String QUERY_PART_MATCHING_COMMODITY_FIELD_NAMES = "inner join e.eventCommodity as comm inner join comm.data as comm_field where lower(comm_field.name) like lower(concat(:prefix, concat('%', concat(:name, '%')))) and e.companyId = :orgId order by comm_field.name";
	
	static {
		// The archive and runtime maps receive the same six keys, so a key that works for one map
		// also works for the other.
		ARCHIVE_ONLY_ENTITY_NAMES.put(EVENT_ENTITY_NAME, "ArchiveEventImpl");
		ARCHIVE_ONLY_ENTITY_NAMES.put("com.mitebex.apex.model.notifications.RecipientNotification", "ArchiveRecipientNotificationImpl");
		ARCHIVE_ONLY_ENTITY_NAMES.put("ProcessAuditEvent", "ArchiveProcessAuditEvent");
		ARCHIVE_ONLY_ENTITY_NAMES.put("NotificationBase", "ArchiveNotificationBase");
		ARCHIVE_ONLY_ENTITY_NAMES.put("com.mitebex.apex.model.notifications.live.LiveNotification", "ArchiveLiveNotificationImpl");
		ARCHIVE_ONLY_ENTITY_NAMES.put(NotificationAuditEvent.class.getName(), "ArchiveNotificationAuditEvent");
		
		RUNTIME_ONLY_ENTITY_NAMES.put(EVENT_ENTITY_NAME, "RuntimeEventImpl");
		RUNTIME_ONLY_ENTITY_NAMES.put("com.mitebex.apex.model.notifications.RecipientNotification", "RuntimeRecipientNotificationImpl");
		RUNTIME_ONLY_ENTITY_NAMES.put("ProcessAuditEvent", "RuntimeProcessAuditEvent");
		RUNTIME_ONLY_ENTITY_NAMES.put("NotificationBase", "RuntimeNotificationBase");
		RUNTIME_ONLY_ENTITY_NAMES.put("com.mitebex.apex.model.notifications.live.LiveNotification", "RuntimeLiveNotificationImpl");
		RUNTIME_ONLY_ENTITY_NAMES.put(NotificationAuditEvent.class.getName(), "RuntimeNotificationAuditEvent");
	}
	
	/**
	 * Returns every event whose incident id equals the argument ignoring case; an unknown id gives
	 * an empty list.
	 */
	@Override
	public List<Event> getEventsByIncidentId(String incidentId)
	{
		Query query = getSession().createQuery(QUERY_EVENTS_BY_INCIDENT);
		query.setParameter(0, incidentId);
		return query.list();
	}

	@Override
	public List<Event> getEventsByIncidentIdInOrg(String incidentId, long orgId)
	{
		Query query = getSession().createQuery(QUERY_EVENTS_BY_INCIDENT_IN_ORG);
		query.setParameter("incidentId", incidentId);
		query.setParameter("orgId", Long.valueOf(orgId));
		return query.list();
	}

	/**
	 * Uses the same case-insensitive incident match but leaves out events in any terminated
	 * status.
	 */
	@Override
	public List<Event> getNonTerminatedEventsByIncidentId(String incidentId)
	{
		Query query = getSession().createQuery(QUERY_NON_TERMINATED_EVENTS_BY_INCIDENT);
		query.setParameter(0, incidentId);
		return query.list();
	}
	
	/**
	 * Runs the incident match against a caller-chosen entity, such as a runtime or archive name
	 * from the entity maps; the name is concatenated into the HQL.
	 */
	@Override
	public List<Event> getEventsByIncidentId(String entityName, String incidentId)
	{
		Query query = getSession().createQuery("from " + entityName + " as ev where lower(ev.incidentId) = lower(?)");
		query.setParameter(0, incidentId);
		return query.list();
	}

	@Override
	public Event getEvent(long id)
	{
		// HibernateTemplate.get returns null when no event has this id.
		Event event = (Event)getHibernateTemplate().get(EventImpl.class, new Long(id));
		return event;
	}
	
	@Override
	public Event getEventInOrg(long eventId, long orgId)
	{
		Query query = getSession().createQuery(QUERY_EVENT_IN_ORG_BY_ID);
		query.setParameter("eventId", Long.valueOf(eventId));
		query.setParameter("orgId", Long.valueOf(orgId));
		// uniqueResult returns null when the event does not exist or belongs to another
		// organization.
		return (Event) query.uniqueResult();
	}

	@Override
	public Event getEventFromEntity(String entityName, long id)
	{
		// Removes the entity from the session factory's second-level cache before loading, so the
		// get is not served from that cache.
		getHibernateTemplate().getSessionFactory().evictEntity(entityName, id);
		return (Event) getHibernateTemplate().get(entityName, Long.valueOf(id));
	}
	
	@Override
	public Event getEventFromEntityInOrg(String entityName, long eventId, long orgId)
	{
		// Applies the same cache eviction as getEventFromEntity, then loads by id and
		// organization; the result is null when the event is absent or in another organization.
		getHibernateTemplate().getSessionFactory().evictEntity(entityName, eventId);
		Query query = getSession().createQuery("from " + entityName + QUERY_EVENT_FROM_ENTITY_IN_ORG_WHERE_CLAUSE);
		query.setParameter("eventId", Long.valueOf(eventId));
		query.setParameter("orgId", Long.valueOf(orgId));
		return (Event) query.uniqueResult();
	}

	@Override
	public void evictEvent(long id)
	{
		// Evicts only the second-level cache entry; objects already held by the current session
		// are unaffected.
		getHibernateTemplate().getSessionFactory().evict(EventImpl.class, id);
	}

	@Override
	public void deleteEvent(Event event)
	{
		getHibernateTemplate().delete(event);
	}

	@Override
	public void saveOrUpdateEvent(Event event) {
		
		// A null event raises TelviRoCouldNotSaveOrUpdateException with a logged message before
		// Hibernate is called.
		if (event == null)
		{
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_EVENT, new Object[0]));
		}
		
		getHibernateTemplate().saveOrUpdate(event);
	}
	
	/**
	 * Returns the instance the session manages afterwards. When saveOrUpdate succeeds that is the
	 * argument itself. When saveOrUpdate throws a DataAccessException, merge returns a separate
	 * managed copy, so callers must carry on with the return value.
	 */
	@Override
	public Event attachEvent(Event event) {
		if (event == null)
		{
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_EVENT, new Object[0]));
		}
		
		Event maybeAttachedEvent;
		try {
			getHibernateTemplate().saveOrUpdate(event);
			maybeAttachedEvent = event;
		} catch (DataAccessException dae) {
			// Saving failed, so merge the event's state into the session instead.
			maybeAttachedEvent = (Event) getHibernateTemplate().merge(event);
		}
		
		return maybeAttachedEvent;
	}

	@Override
	public void persistEvent(Event event) {
		
		if (event == null)
		{
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_EVENT, new Object[0]));
		}
		
		// After the null check, flushes every pending change in the session and then clears it,
		// which detaches all loaded objects including the event; the event is not saved here.
		getHibernateTemplate().flush();
		getHibernateTemplate().clear();
	}

	/**
	 * Returns -1 when statistics for the event already exist or when any step fails, and logs the
	 * failure. Otherwise it returns the row count of the populate query, after also running the
	 * matching update query.
	 */
	@Override
	public int populateRecipientResponseStatistics(long eventId) {

		try {
			Query existsQuery = getSession().getNamedQuery("QUERY_STATISTICS_EXISTS");
			existsQuery.setLong(0, eventId);
			
			// The exists query yields a count. Any positive count stops here, so statistics are
			// not inserted twice.
			if (((Number) existsQuery.uniqueResult()).longValue() > 0) {
				return -1;
			}
			
			String queryName;
			String updateQueryName;
			
	    	// Database query variances for populating recipient response statistics (switch on database type)
	    	TelviRoSupportedDBMS dbType = TelviRoSupportedDBMS.getDBType(getCurrentConnection());
	    	
			// Oracle, Postgres and DB2 share the named queries prefixed ORACLE. Any other database
			// throws, and the catch below turns that exception into a logged -1.
			switch (dbType) {
		    	case ORACLE:
		    	case POSTGRES:
		    	case DB2:
		    		queryName = "ORACLE_POPULATE_RESPONSE_STATISTICS";
		    		updateQueryName = "ORACLE_UPDATE_RESPONSE_STATISTICS";
		    		break; // End Oracle
		    	case SQLSERVER:
		    		queryName = "SQLSERVER_POPULATE_RESPONSE_STATISTICS";
		    		updateQueryName = "SQLSERVER_UPDATE_RESPONSE_STATISTICS";
		    		break; // End SQL Server
		    	default:
		    		throw new RuntimeException("There is no response statistic query for database " + dbType);    		
	    	} // End database query variances

			Query q = getSession().getNamedQuery(queryName);
			q.setLong(0, eventId);
			
			// This populate row count is what the method returns; the update query's count is
			// discarded.
			int rowsAffected = q.executeUpdate();

	    	Query updateQuery = getSession().getNamedQuery(updateQueryName);		
			updateQuery.setLong(0, eventId);
			updateQuery.executeUpdate();
			
			return rowsAffected;
		} catch (Exception ex) {
			getLogProxy().logError(LogMessages.FAILED_POPULATE_STATS, new Object[]{ex.getMessage()});
			return -1;
		}
	}

	/**
	 * Counts events of one company and sender created in the inclusive date window, optionally
	 * limited to a domain. Pruning availability is tested twice and both tests must agree, because
	 * the pruned text declares lowerBound and upperBound, which are bound only in the second test.
	 */
	public int getSentMessageCountBySender(long companyId, String sender, Date startDate, Date endDate, String domainName) {

		// Build query string
		String queryString = QUERY_SEND_MESSAGES_COUNT_BY_SENDER;
		
		// Modify query string if we are going to use partition pruning
		if (isPartitionPruneAvailable()) {
			queryString = QUERY_SEND_MESSAGES_COUNT_BY_SENDER_USE_PRUNE;
		}
		
		if (domainName.length() != 0) {
			queryString += ADDITION_DOMAIN_CRITERIA;
		}
		Query query = getSession().createQuery(queryString);
		query.setParameter("companyId", companyId);
		query.setParameter("sender", sender);
		query.setParameter(CREATION_DATE, startDate);
		query.setParameter("endDate", endDate);

		if (isPartitionPruneAvailable()) {
			String evsTable = getTableName(EventImpl.class);
			query.setParameter("lowerBound", getMaxHighValueOlderThan(evsTable, startDate));
			query.setParameter("upperBound", getMinHighValueNewerThan(evsTable, endDate));
		}

		if (domainName.length() != 0) {
			query.setParameter("domainName", domainName);
		}
		// count(*) comes back as a Long and is narrowed to int.
		Long result = (Long) query.uniqueResult();
		if (result.longValue() == 0) {
			return 0; // return 0 if no events found
		}		
		return result.intValue();
	}

	@Override
	public List<Event> getAllEvents() {
		// Loads every event in one list, with no paging.
		return getHibernateTemplate().find(QUERY_EVENTS);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Event> getMigratedInFlightEvents() {
		return (List<Event>) getSession().createQuery(GET_MIGRATED_IN_FLIGHT_EVENTS_QUERY).list();
	}

	/**
	 * The query is always restricted to the organization's companyId. Newest-first ordering is
	 * added only when criteria holds at least one criterion, so an unfiltered call returns rows in
	 * no set order.
	 */
	@Override
	public List<Event> filterEvents(Organization org, SearchCriteria criteria) {
		SearchCriterion orgCriterion = new BasicSearchCriterionImpl();
		orgCriterion.setSearchFieldName("companyId");
		orgCriterion.setOperator(SearchType.EQUALS);
		orgCriterion.setValue(org.getId());
		Session currentSession = getHibernateTemplate().getSessionFactory().getCurrentSession();
		HibernateQueryUtil hibernateQueryUtil = new HibernateQueryUtil();
		hibernateQueryUtil.setEntityClass(EventImpl.class);
		hibernateQueryUtil.setHibernateSession(currentSession);
		hibernateQueryUtil.and(orgCriterion);
		if (criteria.hasCriterion()) {
			hibernateQueryUtil.and(criteria);
			hibernateQueryUtil.orderBy(Order.desc(CREATION_DATE));
		}
		return hibernateQueryUtil.list();
	}

	/**
	 * Page holder whose events list, in the paged filterEvents, is padded to the full result size.
	 * As an inner class, each instance keeps a reference to the DAO.
	 */
	public class EventsPageImpl implements EventsPage {
		List<Event> events;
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

	@SuppressWarnings("unchecked")
	@Override
	public EventsPage filterEvents(Organization org, SearchCriteria criteria, int pageNumber, int pageSize) {
		// Builds the same organization-restricted query as the unpaged filterEvents. While walking
		// the criteria it keeps the sender, domain name and creation date values for the total
		// count.
		Session currentSession = getHibernateTemplate().getSessionFactory().getCurrentSession();
		SearchCriterion orgCriterion = new BasicSearchCriterionImpl();
		orgCriterion.setSearchFieldName("companyId");
		orgCriterion.setOperator(SearchType.EQUALS);
		orgCriterion.setValue(org.getId());
		HibernateQueryUtil hibernateQueryUtil = new HibernateQueryUtil();
		hibernateQueryUtil.setEntityClass(EventImpl.class);
		hibernateQueryUtil.setHibernateSession(currentSession);
		hibernateQueryUtil.and(orgCriterion);
		String senderString = "";
		String domainNameString = "";
		Date startDate = null;
		Date endDate = null;
		if (criteria.hasCriterion()) {
			for (SearchCriterion entry : criteria.getSearchCriterion()) {
				if (entry.getSearchFieldName().equalsIgnoreCase(SENDER_KEYWORD)) {
					senderString = entry.getFormattedStringValue();
				} else if (entry.getSearchFieldName().equalsIgnoreCase(DOMAIN_NAME_KEYWORD)) {
					domainNameString = entry.getFormattedStringValue();
				} else if (entry.getSearchFieldName().equalsIgnoreCase(CREATE_DATE_KEYWORD)) {
					// The first creationDate value becomes the start. When a second one is not
					// after it, the two swap, so 10 followed by 1 gives start 1 and end 10. With
					// only one date entry, endDate stays null.
					if (startDate == null) {
						startDate = (Date) entry.getValue();
					} else {
						Date tempDate = (Date) entry.getValue();
						if (startDate.before(tempDate)) {
							endDate = tempDate;
						} else {
							endDate = startDate;
							startDate = tempDate;
						}
					}
				}
			}
			hibernateQueryUtil.and(criteria);
			hibernateQueryUtil.orderBy(Order.desc(CREATION_DATE));
		}

		// The total comes from the sender, domain and creation date values read out of the
		// criteria above, and is raised to cover at least the fetched page.
		int numberOfResult = getSentMessageCountBySender(org.getId(), senderString, startDate, endDate, domainNameString);
		hibernateQueryUtil.setMaxResults(pageSize);
		// pageNumber is 1-based: page 3 of size 10 starts at position 20.
		int startPos = (pageNumber - 1) * pageSize;
		hibernateQueryUtil.setFirstResult((pageNumber - 1) * pageSize);
		Query resultQuery = hibernateQueryUtil.getQuery();
		List<Event> queryResult = resultQuery.list();
		// Raises the total when the count query reported fewer rows than the page reaches, so the
		// padded list always holds the fetched rows.
		numberOfResult = Math.max(numberOfResult, startPos + queryResult.size());
		List<Event> returnedList = new ArrayList<Event>();
		// One shared empty EventImpl instance fills every slot outside the fetched page.
		EventImpl defaultFill = new EventImpl();
		// we would like to put the results from startPos
		if (numberOfResult > 0) {
			for (int index = 0; index < startPos; index++) {
				returnedList.add(defaultFill);
			}
			returnedList.addAll(startPos, queryResult);
			for (int index = returnedList.size(); index < numberOfResult; index++) {
				returnedList.add(defaultFill);
			}
		}
		EventsPageImpl page = new EventsPageImpl();
		page.setEvents(returnedList);
		// Ceiling of size over pageSize: 35 entries of size 10 give 34 / 10 + 1 = 4 pages. An
		// empty list gives (-1) / 10 + 1 = 1, since integer division rounds toward zero.
		page.setNumberOfPages((returnedList.size() - 1) / pageSize + 1);
		return page;

	}
	
	/**
	 * Adds prune criteria on the commodity field alias comm_field_<counter>.id when the criterion
	 * is a GREATER_THAN or LESS_THAN comparison; other operators add nothing. It returns the count
	 * the inherited prune helper reports, and the criterion value must be a Date or the cast
	 * fails.
	 */
	int pruneDetail(List<SearchCriterion> pruneCriteria, SearchCriterion sc, int counter){
	
		int count = 0;
		
		if(sc.getOperator() == SearchType.GREATER_THAN ) {
			count += pruneGreaterThan(pruneCriteria, (Date)sc.getValue(), "comm_field_" + counter + ".id", getTableName(CommodityField.class));
		} else if (sc.getOperator() == SearchType.LESS_THAN) {
			count += pruneLessThan(pruneCriteria, (Date)sc.getValue(), "comm_field_" + counter + ".id", getTableName(CommodityField.class));
		}
		return count;
		
	}

	@Override
	public BufferedResults<Event> findEvents(long orgId, Person loggedInUser, B2BEventsFilter filter) {
		// Start 0 with buffer 0 returns every matching event, newest first.
		return findEvents(orgId, loggedInUser, filter, 0, 0, null, true);
	}

	/**
	 * Runs a count query first and returns an empty BufferedResults when nothing matches, so no
	 * page query is run. Filter criteria, and for users without view-all rights a sender
	 * restriction, are ANDed onto the base query from buildEventsQuery.
	 */
	@Override
	public BufferedResults<Event> findEvents(long orgId, Person loggedInUser, B2BEventsFilter filter, int startIndex, int bufferSize, B2BEventAttribute sortColumn, boolean isAscending) {
		Session currentSession = getHibernateTemplate().getSessionFactory().getCurrentSession();
		
		SearchCriteria searchCriteria = buildEventsSearchCriteria(filter);
		HibernateQueryUtil hibernateQueryUtil = buildEventsQuery(orgId, filter, currentSession);
		if (searchCriteria != null && searchCriteria.hasCriterion()) {
			hibernateQueryUtil.and(searchCriteria);
		}
		
		searchCriteria = buildUserPermissionsSearchCriteria(loggedInUser);
		if (searchCriteria != null && searchCriteria.hasCriterion()) {
			hibernateQueryUtil.and(searchCriteria);
		}
		
		Query countQuery = hibernateQueryUtil.getCountQuery();
		int totalSize = ((Long) countQuery.uniqueResult()).intValue();
		if (totalSize == 0) {
			return new BufferedResults<Event>();
		}
		
		// A negative start index is treated as 0.
		if (startIndex < 0) {
			startIndex = 0;
		}
		
		boolean includeOrderColumns = false;
		if (sortColumn == null) {
			hibernateQueryUtil.orderBy(Order.desc(CREATION_DATE)); // default order
		} else if (sortColumn == B2BEventAttribute.MESSAGE_PANEL_NAME) {
			// messagePanelName is actually just an alias for the COALESCE of message panel name
			// and domain name, meaning we can't order on messagePanelName.
			List<String> columnsToOrder = new ArrayList<String>();
			// With these order columns the rows come back as arrays whose first element is the
			// event, which the loop below unpacks. The event id is added as a second key so rows
			// with equal panel names keep a fixed order.
			columnsToOrder.add(MESSAGE_PANEL_OR_DOMAIN_FORMULA);
			columnsToOrder.add(B2BEventAttribute.EVENT_ID.getFieldName());
			includeOrderColumns = true;
			hibernateQueryUtil.orderBy(columnsToOrder, isAscending);
		} else {
			String fieldName = sortColumn.getFieldName();
			Order newOrder;
			if (isAscending) {
				newOrder = Order.asc(fieldName);
			} else {
				newOrder = Order.desc(fieldName);
			}
			hibernateQueryUtil.orderBy(newOrder);
		}
		
		// A buffer size of 0 or less leaves the result unbounded from startIndex.
		if (bufferSize > 0) {			
			hibernateQueryUtil.setMaxResults(bufferSize);
		}
		hibernateQueryUtil.setFirstResult(startIndex);
		
		Query resultQuery = hibernateQueryUtil.getQuery();
		BufferedResults<Event> bufferedResults = new BufferedResults<Event>();
		
		bufferedResults.setStartIndex(startIndex);
		bufferedResults.setBufferSize(bufferSize);
		bufferedResults.setTotalSize(totalSize);
		if (includeOrderColumns) {
			List<Object[]> results = (List<Object[]>) resultQuery.list();
			List<Event> events = new ArrayList<Event>();
			for (Object[] object: results) {
				events.add((Event)object[0]);
			}
			bufferedResults.setResults(events);
		} else {
			List<Event> results = (List<Event>) resultQuery.list();
			bufferedResults.setResults(results);
		}
		
		return bufferedResults;
	}

	/**
	 * Assembles the HQL by hand, with numbered aliases and parameter names that must stay in step.
	 * Recipient i uses rn<i> and recipientId<i>; property field i uses comm_field_<i>,
	 * commodityName<i> and commodityValue<i>. Example: two recipients and one field give
	 * comm_field_0, rn0, rn1 and the parameters recipientId0, recipientId1, commodityName0 and
	 * commodityValue0.
	 */
	private HibernateQueryUtil buildEventsQuery(long orgId, B2BEventsFilter filter, Session currentSession) {
		// choose if we want to include archived events or not.
        Map<String,String> entityNames = filter.isArchivedEvents() ? getArchiveOnlyEntityNames() : getRuntimeOnlyEntityNames();
        
        // Each listed recipient adds its own audit join, and the conditions are joined with and,
        // so an event matches only when every listed recipient has a notification-created audit
        // row for it.
        boolean hasRecipient = (filter.getRecipientIds() != null) && (filter.getRecipientIds().size() > 0);
		boolean hasCommodity = filter.getEventPropertyFields().size() > 0;
		
        TelviRoQueryBuilder hibernateQueryUtil = new TelviRoQueryBuilder();
		hibernateQueryUtil.setEntityName("event");
		hibernateQueryUtil.setUseAlias(false);
		hibernateQueryUtil.setIncludeSelect(true);
		hibernateQueryUtil.setSelectDistinct(hasRecipient); // apex can send a single event to many recipients
		hibernateQueryUtil.setHibernateSession(currentSession);

		String query = "from " + entityNames.get(EVENT_ENTITY_NAME) + " event";
		// Every property field gets its own inner join on comm.data, so each field is matched
		// through a separate alias.
		if (hasCommodity) {
			query = query + " inner join event.eventCommodity as comm ";
			for (int i = 0; i < filter.getEventPropertyFields().size(); i++) {
				query = query + " inner join comm.data as comm_field_" + i;
			}
		}
		if (hasRecipient) {
			String recipientNotification = entityNames.get(NOTIFICATION_AUDIT_EVENT_NAME);
			for (int i = 0; i < filter.getRecipientIds().size(); i++) {
				query = query + " , " + recipientNotification + " rn" + i;
			}
			for (int i = 0; i < filter.getRecipientIds().size(); i++) {
				if (i == 0) {
					query = query + " where";
				} else {
					query = query + " and";
				}
				query = query + " rn" + i + ".recipientId = :" + RECIPIENT_ID_QUERY_PARAM + i +
						" and event.id = rn" + i + ".eventId" +
						" and rn" + i + ".apAuditEventType" +
						" in " + FILTER_AUDIT_TYPES;
			}
		} else {
			// fake having a where clause if we don't have a recipient.
			query = query + " where 1 = 1 ";
		}
		
		// Field conditions are appended with and, relying on the where clause opened in either
		// branch above. Each matches the field name exactly and any one of its values with a
		// lower-cased like.
		for (int i = 0; i < filter.getEventPropertyFields().size(); i++) {
			query = query + " and comm_field_" + i + ".name = :" + EVENT_COMMODITY_NAME_PARAM +
					i + " and exists (select value from comm_field_" + i + ".values as value" +
							" where lower(value) like :" + EVENT_COMMODITY_VALUE_PARAM + i + ")"; 
		}
		
        hibernateQueryUtil.setQueryString(query);

		if (hasRecipient) {
			int i = 0;
			// Any id may take any index, because every rn<i> alias is constrained the same way;
			// the number of parameters only has to equal the number of aliases.
			for (Long id: filter.getRecipientIds()) {
				HibernateQueryUtil.HibernateQueryParameter recipientParam = new HibernateQueryUtil.HibernateQueryParameter(RECIPIENT_ID_QUERY_PARAM + i);
				recipientParam.setOperator(SearchType.EQUALS);
				recipientParam.setValue(id);
				hibernateQueryUtil.addParameter(recipientParam);
				i++;
			}
		}

		int i = 0;
		// A field's name parameter and value parameter share one index, which ties each value to
		// its own field name.
		for (Map.Entry<String, String> entry: filter.getEventPropertyFields().entrySet()) {
			String name = entry.getKey();
			String value = entry.getValue();
			HibernateQueryUtil.HibernateQueryParameter nameParam = new HibernateQueryUtil.HibernateQueryParameter(EVENT_COMMODITY_NAME_PARAM + i);
			nameParam.setOperator(SearchType.EQUALS);
			nameParam.setValue(name);
			
			HibernateQueryUtil.HibernateQueryParameter valueParam = new HibernateQueryUtil.HibernateQueryParameter(EVENT_COMMODITY_VALUE_PARAM + i);
			valueParam.setOperator(SearchType.CONTAINS);
			// values are compared lower-cased, so the match is case insensitive
			valueParam.setValue(value.toLowerCase());
			
			hibernateQueryUtil.addParameter(nameParam);
			hibernateQueryUtil.addParameter(valueParam);
			
			i++;
		}

		// An orgId of zero or less leaves out the organization filter.
		if (orgId > 0) {
			hibernateQueryUtil.and("event.domain.organization.id = :orgId");

			HibernateQueryUtil.HibernateQueryParameter queryOrgIdParam = new HibernateQueryUtil.HibernateQueryParameter("orgId");
			queryOrgIdParam.setOperator(SearchType.EQUALS);
			queryOrgIdParam.setValue(orgId);
			hibernateQueryUtil.addParameter(queryOrgIdParam);
		}
		
		return hibernateQueryUtil;
	}

	/**
	 * Always returns a criteria object with ALL logic, possibly holding no criterion. Each
	 * excluded terminated status and each system domain becomes a separate NOT_EQUALS criterion.
	 */
	private static SearchCriteria buildEventsSearchCriteria(B2BEventsFilter filter) {
		SearchCriteria searchCriteria = new HibernateSearchCriteriaImpl();
		searchCriteria.setSearchCriteriaLogic(SearchCriteriaLogic.ALL);
		
        if (!filter.isIncludeCompletedEvents()) {
    		for (EventStatus status: EventStatus.terminatedValues()) {
    			SearchCriterion eventStatusCriterion = new BasicSearchCriterionImpl();
    	        eventStatusCriterion.setSearchFieldName(B2BEventAttribute.STATUS.getFieldName());
    	        eventStatusCriterion.setOperator(SearchType.NOT_EQUALS);
    	        eventStatusCriterion.setValue(status.toString());
    			searchCriteria.addSearchCriterion(eventStatusCriterion);
    		}
        }
        
        // ignore the system event domains
		if (!filter.isIncludeSystemEvents()) {
			for (String systemEventDomain : NotificationService.SYSTEM_EVENT_DOMAINS) {
				SearchCriterion eventDomainCriterion = new BasicSearchCriterionImpl();
		        eventDomainCriterion.setSearchFieldName(B2BEventAttribute.DOMAIN_NAME.getFieldName());
		        eventDomainCriterion.setOperator(SearchType.NOT_EQUALS);
		        eventDomainCriterion.setValue(systemEventDomain);
				searchCriteria.addSearchCriterion(eventDomainCriterion);
			}
		}
		
		ReportDateRange dateRange = filter.getDateRange();
		// Both date bounds are strict: GREATER_THAN the start and LESS_THAN the end.
		if (dateRange.getStartDate() != null) {
			SearchCriterion startDateCriterion = new BasicSearchCriterionImpl();
			startDateCriterion.setSearchFieldName(B2BEventAttribute.CREATION_DATE.getFieldName());
			startDateCriterion.setOperator(SearchType.GREATER_THAN);
			startDateCriterion.setValue(dateRange.getStartDate());
			startDateCriterion.setIsCaseInsensitive(false);
			searchCriteria.addSearchCriterion(startDateCriterion);
		}
		if (dateRange.getEndDate() != null) {
			SearchCriterion endDateCriterion = new BasicSearchCriterionImpl();
			endDateCriterion.setSearchFieldName(B2BEventAttribute.CREATION_DATE.getFieldName());
			endDateCriterion.setOperator(SearchType.LESS_THAN);
			endDateCriterion.setValue(dateRange.getEndDate());
			endDateCriterion.setIsCaseInsensitive(false);
			searchCriteria.addSearchCriterion(endDateCriterion);
		}
		
		// Each attribute becomes a case-insensitive CONTAINS criterion with wildcard escaping
		// turned on. Keys are cast to B2BEventAttribute.
		for (Map.Entry<EventAttribute,String> entry: filter.getEventAttributes().entrySet()) {
			B2BEventAttribute eventAttribute = (B2BEventAttribute)entry.getKey();
			String value = entry.getValue();
			SearchCriterion criterion = new BasicSearchCriterionImpl();
			criterion.setSearchFieldName(eventAttribute.getFieldName());
			criterion.setOperator(SearchType.CONTAINS);
			criterion.setValue(value);
			criterion.setIsCaseInsensitive(true);
			criterion.setEscapeWildcards(true);
			
			searchCriteria.addSearchCriterion(criterion);
		}
		return searchCriteria;
	}

	/**
	 * Returns null, meaning no extra restriction, for company admins, super admins and holders of
	 * ability.act.ViewAllEvents. Every other user sees only events whose sender equals their
	 * target name, ignoring case.
	 */
	private static SearchCriteria buildUserPermissionsSearchCriteria(Person loggedInUser) {
		SearchCriteria searchCriteria = null; 
		if (!loggedInUser.isCompanyAdmin() && !loggedInUser.isSuperAdmin()
				&& !loggedInUser.hasPermission("ability.act.ViewAllEvents")) {
			searchCriteria = new HibernateSearchCriteriaImpl();
			searchCriteria.setSearchCriteriaLogic(SearchCriteriaLogic.ALL);
			SearchCriterion criterion = new BasicSearchCriterionImpl();
			criterion.setSearchFieldName(B2BEventAttribute.SENDER.getFieldName());
			criterion.setOperator(SearchType.EQUALS);
			criterion.setValue(loggedInUser.getTargetName());
			criterion.setIsCaseInsensitive(true);
			searchCriteria.addSearchCriterion(criterion);
		}
		return searchCriteria;
	}

	@Override
	public SuggestionResult<String> findEventCommodityNames(long orgId, B2BEventsFilter filter, String searchText, int limit) {
		// Delegates with an empty field prefix, so names are matched on the search text alone.
		return findEventCommodityNames(orgId, filter, searchText, limit, "");
	}

	/**
	 * Reads distinct commodity field names from the runtime or archive events of one organization.
	 * limit caps how many names come back, and the suggestion count is the number returned, not
	 * the number that exist.
	 */
	@Override
	public SuggestionResult<String> findEventCommodityNames(long orgId, B2BEventsFilter filter, String searchText, int limit, String fieldPrefix) {
		Map<String, String> entityNames = filter.isArchivedEvents() ? getArchiveOnlyEntityNames() : getRuntimeOnlyEntityNames();
		String entity = entityNames.get(EVENT_ENTITY_NAME);
		searchText = searchText.trim();
		// The pattern is prefix, '%', name, '%', all lower-cased. Prefix "evt." with name "host"
		// gives "evt.%host%". No escape character is set.
		String namesQueryString = "select distinct(comm_field.name) from " + entity + " e " +
				QUERY_PART_MATCHING_COMMODITY_FIELD_NAMES;
		Query namesQuery = getSession().createQuery(namesQueryString);
		namesQuery.setParameter("name", searchText);
		namesQuery.setParameter("orgId", Long.valueOf(orgId));
		namesQuery.setParameter("prefix", fieldPrefix);
		namesQuery.setMaxResults(limit);
		List<String> tokenNames = namesQuery.list();		
		
		SuggestionResult<String> result = new SuggestionResult<String>();		
		result.setItems(tokenNames);
		result.setSuggestionCount(tokenNames.size());
		return result;
	}

	/**
	 * Picks one of four query shapes: with or without a recipient (a recipientId below zero means
	 * none) and with or without detail filtering. Detail filtering adds one inner join on
	 * comm.data per non-empty detail. A count query decides whether a page is built and how many
	 * pages there are.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public EventsPage getPageOfEventsByRecipientAndCriteria(long recipientId,
			List<SearchCriterion> criteriaList, String sort,
			boolean isAscending, int pageNumber, int pageSize, List<Object> detailsList, long orgId, Map<String, String> entityNames) {
		
		TelviRoQueryBuilder hibernateQueryUtil = new TelviRoQueryBuilder();
		Session currentSession = getHibernateTemplate().getSessionFactory().getCurrentSession();
		String joins = "inner join event.eventCommodity as comm ";
		boolean detailFiltering = false;
		if (detailsList!=null){
			// The counter advances for every detail, empty or not, so alias numbers follow list
			// positions: details a, null, b give comm_field_1 and comm_field_3.
			int counter = 1;
			for (Object detail: detailsList){
				if (detail != null && !StringUtility.isEmptyString(detail.toString())){
					joins = joins.concat("inner join comm.data as comm_field_" + counter + " ");
					detailFiltering = true;
				}
				counter++;
			}
		}
		// Without a recipient no audit join is made. Only the detail-filtering branch asks for
		// distinct rows, since only its joins can repeat an event.
		if (recipientId < 0){
			if (detailFiltering){
				hibernateQueryUtil.setEntityName("event");
				hibernateQueryUtil.setUseAlias(false);
				hibernateQueryUtil.setSelectDistinct(true); // apex can send a single event to many recipients
				String entity = entityNames.get(EVENT_ENTITY_NAME);
				hibernateQueryUtil.setQueryString("from " + entity + " event " + joins + " WHERE 1=1 ");
				hibernateQueryUtil.and("event.domain.organization.id = :orgId");
				
				HibernateQueryUtil.HibernateQueryParameter queryOrgIdParam = new HibernateQueryUtil.HibernateQueryParameter("orgId");
				queryOrgIdParam.setOperator(SearchType.EQUALS);
				queryOrgIdParam.setValue(orgId);
				hibernateQueryUtil.addParameter(queryOrgIdParam);
				
				hibernateQueryUtil.setHibernateSession(currentSession);
			} else {
				hibernateQueryUtil.setEntityName("event");
				hibernateQueryUtil.setUseAlias(false);
				String entity = entityNames.get(EVENT_ENTITY_NAME);
				hibernateQueryUtil.setQueryString("from " + entity + " event WHERE 1=1 ");
				hibernateQueryUtil.and("event.domain.organization.id = :orgId");
				
				HibernateQueryUtil.HibernateQueryParameter queryOrgIdParam = new HibernateQueryUtil.HibernateQueryParameter("orgId");
				queryOrgIdParam.setOperator(SearchType.EQUALS);
				queryOrgIdParam.setValue(orgId);
				hibernateQueryUtil.addParameter(queryOrgIdParam);
				
				hibernateQueryUtil.setHibernateSession(currentSession);
			}
		} else {
			// Recipient branches join the notification audit entity on the recipient id and limit
			// its type to FILTER_AUDIT_TYPES.
			if (detailFiltering){
				String entity = entityNames.get(EVENT_ENTITY_NAME);
				hibernateQueryUtil.setEntityName("event");
				hibernateQueryUtil.setUseAlias(false);
				hibernateQueryUtil.setSelectDistinct(true); // apex can send a single event to many recipients
				hibernateQueryUtil.setHibernateSession(currentSession);
				hibernateQueryUtil.setIncludeSelect(true);
				String recipientNotfication = entityNames.get(NOTIFICATION_AUDIT_EVENT_NAME);
				hibernateQueryUtil.setQueryString("from " + entity + " event " + joins + 
						", " + recipientNotfication + " rn where rn.recipientId = :recipientId" +
						" and event.id = rn.eventId");
				hibernateQueryUtil.and("rn.apAuditEventType"
						+ " in " + FILTER_AUDIT_TYPES);
				hibernateQueryUtil.and("event.domain.organization.id = :orgId");
				HibernateQueryUtil.HibernateQueryParameter queryParam = new HibernateQueryUtil.HibernateQueryParameter(RECIPIENT_ID_QUERY_PARAM);
				queryParam.setOperator(SearchType.EQUALS);
				queryParam.setValue(recipientId);
				
				HibernateQueryUtil.HibernateQueryParameter queryOrgIdParam = new HibernateQueryUtil.HibernateQueryParameter("orgId");
				queryOrgIdParam.setOperator(SearchType.EQUALS);
				queryOrgIdParam.setValue(orgId);
				
				hibernateQueryUtil.addParameter(queryParam);
				hibernateQueryUtil.addParameter(queryOrgIdParam);
			} else {
				String entity = entityNames.get(EVENT_ENTITY_NAME);
				hibernateQueryUtil.setEntityName("event");
				hibernateQueryUtil.setUseAlias(false);
				hibernateQueryUtil.setHibernateSession(currentSession);
				hibernateQueryUtil.setIncludeSelect(true);
				hibernateQueryUtil.setSelectDistinct(true); // apex can send a single event to many recipients
				String recipientNotfication = entityNames.get(NOTIFICATION_AUDIT_EVENT_NAME);
				hibernateQueryUtil.setQueryString("from " + entity + " event, " + recipientNotfication + " rn where rn.recipientId = :recipientId" +
						" and event.id = rn.eventId");
				hibernateQueryUtil.and("rn.apAuditEventType"
						+ " in " + FILTER_AUDIT_TYPES);
				hibernateQueryUtil.and("event.domain.organization.id = :orgId");
				HibernateQueryUtil.HibernateQueryParameter queryParam = new HibernateQueryUtil.HibernateQueryParameter(RECIPIENT_ID_QUERY_PARAM);
				queryParam.setOperator(SearchType.EQUALS);
				queryParam.setValue(recipientId);
				hibernateQueryUtil.addParameter(queryParam);
				
				HibernateQueryUtil.HibernateQueryParameter queryOrgIdParam = new HibernateQueryUtil.HibernateQueryParameter("orgId");
				queryOrgIdParam.setOperator(SearchType.EQUALS);
				queryOrgIdParam.setValue(orgId);
				hibernateQueryUtil.addParameter(queryOrgIdParam);
			}
		}
		
		if (criteriaList != null) {
			for (SearchCriterion sc : criteriaList) {
				hibernateQueryUtil.and(sc);
			}
		}
		
		// Detail n must match the commodity field named by the domain predicate whose important
		// ranking number is n, and one of that field's values must contain the detail text. The
		// predString<n> parameters are not registered with the builder.
		if (detailFiltering) {
			int counter = 1;
			for (Object detail: detailsList){
				if (detail != null && !StringUtility.isEmptyString(detail.toString())){
					hibernateQueryUtil.and("lower(comm_field_"+ counter + ".name)" 
							+" in ("
							+ "select lower(pred.name) "
							+ "from com.mitebex.apex.model.EventDomainImpl domain "
							+ "left join domain.predicates as pred "
							+ "left join domain.importantPredicates as impred "
							+ "where domain = event.domain "
							+ "and pred.rankingNumber = impred.rankingNumber "
							+ "and " + counter + " = impred.importantRankingNumber) "
							+ "and exists (select value from comm_field_" + counter
							+ ".values as value where lower(value) like :predString" + counter +")");
				}
				counter++;
			}
		}
		
		Query countQuery = hibernateQueryUtil.getCountQuery();
		// The predString parameters are bound on each built Query in turn, once for the count
		// query and again for the result query, with the lower-cased detail wrapped in %.
		if (detailFiltering){
			int counter = 1;
			for (Object detail: detailsList){
				if (detail != null && !StringUtility.isEmptyString(detail.toString())){
					countQuery.setParameter("predString"+counter, "%"+detail.toString().toLowerCase()+"%");
				}
				counter++;
			}
		}		
		int size = ((Long)countQuery.uniqueResult()).intValue();
		if (size==0){
			// When nothing matches, the page has no events list set and zero pages.
			return new EventsPageImpl();
		} else {
			// Out-of-range paging is clamped: a size of 0 or less becomes 10, a page below 1
			// becomes 1, and a page past the end becomes the last one. Example: 25 matches, size
			// 10, page 5: 25 <= 40, so the page becomes 24 / 10 + 1 = 3 and the first record is
			// 20.
			if (pageSize<=0){
				pageSize = 10;
			}
			if (pageNumber<1) {
				pageNumber = 1;
			}
			if (size <= (pageSize*(pageNumber-1))) {
				pageNumber = ((size - 1) / pageSize) + 1;
			}
			int firstRecord = (pageNumber - 1) * pageSize;
			// sort is passed to Order as a property name; a null or empty sort falls back to
			// newest first.
			if (sort != null && !"".equals(sort)) {
				Order newOrder;
				if (isAscending) {
					newOrder = Order.asc(sort);
				} else {
					newOrder = Order.desc(sort);
				}
				hibernateQueryUtil.orderBy(newOrder);
			} else {
				hibernateQueryUtil.orderBy(Order.desc(CREATION_DATE)); // default order
			}
			hibernateQueryUtil.setMaxResults(pageSize);
			hibernateQueryUtil.setFirstResult(firstRecord);
			Query resultQuery = hibernateQueryUtil.getQuery();
			if (detailFiltering){
				int counter = 1;
				for (Object detail: detailsList){
					if (detail != null && !StringUtility.isEmptyString(detail.toString())){
						resultQuery.setParameter("predString"+counter, "%"+detail.toString().toLowerCase()+"%");
					}
					counter++;
				}
			}
			
			List results = resultQuery.list();
			
			List<Event> displayableEvents = new ArrayList<Event>();
			// Dropped events are also evicted from the session. A page can then hold fewer than
			// pageSize events, while the page count still comes from the full count.
			for (Object object : results) {
				Event event = (Event)object;
				if (event.hasEventCommodity()) {
					displayableEvents.add((Event) object);
				} else {
					// events without an event commodity are not shown on the events page
					currentSession.evict(object);
				}
			}

			EventsPageImpl page = new EventsPageImpl();
			page.setEvents(displayableEvents);
			int numberOfPages = 0;
			// Ceiling division: 25 matches at size 10 give 3 pages.
			if (size % pageSize > 0) {
				numberOfPages = (size / pageSize) + 1;
			} else {
				numberOfPages = size / pageSize;
			}
			page.setNumberOfPages(numberOfPages);
			return page;
		}
	}

	/**
	 * Builds positional HQL whose parameter list must follow the order of ? marks: the domain,
	 * each supervisor, each recipient, then per domain predicate two names, followed by name,
	 * value, name, value for each value. Example: one predicate with values x and y adds name,
	 * name, name, x, name, x, name, y, name, y.
	 */
	@Override
	public SubscriptionsPage getPageOfRelatedSubscriptions(SubscriptionDomain subscriptionDomain, HashMap<String, List<String>> predicates, PaginationSettings paginationSettings, List<Recipient> recipients, List<Person> supervisors, boolean distinct) {
		
		int pageNumber = paginationSettings.getCurrentPageNumber();
		int pageSize = paginationSettings.getDisplayListSize();
		// pageNumber is 1-based: page 3 of size 20 starts at record 40.
		int firstRecord = (pageNumber - 1) * pageSize;
		
		// Add the predicate information for each subscription predicate but order based on the actual predicates for the domain.
		Collection<Predicate> domainPredicates = subscriptionDomain.getPredicates();
		
		String queryString = QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN;
		String countString = COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN;
		
		if (distinct) {
			queryString = QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT;
			countString = COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT;
		}
		
		List<Object> queryParameters = new ArrayList<Object>();
		queryParameters.add(subscriptionDomain);

		// apply any manager filtering
		if (supervisors != null) {
			// Each supervisor must be among the subscription's managers, so adding supervisors
			// narrows the result.
			for (Person supervisor : supervisors) {
				queryString += " AND ? in elements(sub.managers) ";
				countString += " AND ? in elements(sub.managers) ";
				queryParameters.add(supervisor);
			}
		}
		
		// Each recipient adds an equality on the single joined recipient alias.
		if (recipients != null) {
			for (Recipient recipient : recipients) {
				queryString += " AND recipient.recipient = ? ";
				countString += " AND recipient.recipient = ? ";
				queryParameters.add(recipient);
			}
		}
		
		// Predicate fragments are added only when the map has entries, and then for every
		// predicate of the domain, not only those named in the map.
		if (!predicates.isEmpty()) {
			
			// Prepare the query fragment that is to go into each predicate.
			// Use the matching UDF in place of the normal match query for DB2.
			String predMatchQuery = GENERIC_QUERY_MATCH_PREDICATE_VALUE;
			if (isDB2()) {
				predMatchQuery = DB2_QUERY_MATCH_PREDICATE_VALUE;
			}

			for (Predicate predicate : domainPredicates) {
				
				// Add the individual predicate information into the query string.
				String name = predicate.getName();
				queryParameters.add(name);
				queryParameters.add(name);
				
				// Get the predicate values for this predicate. There could either be an empty string or several different values for the predicate. 
				List<String> predicateValues = predicates.get(name);
				
				// Prepare the predicate for the specified values.
				if (predicateValues == null) {
					// This is a null predicate so make the value an empty string.
					predicateValues = new ArrayList<String>();
					predicateValues.add("");
				}
				
				String predicateValueQuery = "";
				// Each value appends one copy of the value fragment and four parameters. The
				// fragment is a MessageFormat pattern with the match fragment as its argument, so
				// its doubled quotes become single quotes.
				for (String predicateValue : predicateValues) {
					// If there are values, individual predicate value fragments must be created and appended.
					predicateValueQuery = predicateValueQuery +
							MessageFormat.format(QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_VALUE, predMatchQuery);
					
					queryParameters.add(name);
					queryParameters.add(predicateValue);

					queryParameters.add(name);
					queryParameters.add(predicateValue);
				}
				
				// The any-value fragment and the concatenated value fragments fill the two slots
				// of the per-predicate template, identically in the count and page queries.
				queryString += MessageFormat.format(QUERY_RELATED_SUBSCRIPTIONS_PREDICATE, QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_ANY_VALUE, predicateValueQuery);
				countString += MessageFormat.format(QUERY_RELATED_SUBSCRIPTIONS_PREDICATE, QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_ANY_VALUE, predicateValueQuery);
			}
		}
		
		Query countQuery = getSession().createQuery(countString);
		int queryParameterIndex = 0;
		for (Object queryParameter : queryParameters) {
			countQuery.setParameter(queryParameterIndex, queryParameter);
			queryParameterIndex++;
		}
		
		int size = 0;
		// A single return type uses uniqueResult; otherwise only the first row of the count is
		// read.
		if (countQuery.getReturnTypes().length == 1) {
			size = ((Long)countQuery.uniqueResult()).intValue();
		} else {
			size = ((Long)countQuery.list().get(0)).intValue();
		}
 			
		// A first record beyond the total is pulled back to the total, so the page starts at the
		// end and returns no rows.
		if (firstRecord > size) {
			firstRecord = size;
		}
		
		Comparator<Object> comparator = paginationSettings.getComparator();
		// Ordering is added only for the non-distinct query. The comparator's class is compared
		// with the classes of SubscriptionImpl's name and domain comparators, and any other
		// comparator sorts by name. A REVERSE sort label gives DESC, anything else ASC.
		if (comparator != null && !distinct) {
			if (comparator.getClass().equals(SubscriptionImpl.getSubscriptionNameComparator().getClass())) {
				queryString += " ORDER BY sub.name ";
			} else if (comparator.getClass().equals(SubscriptionImpl.getSubscriptionDomainComparator().getClass())) {
				queryString += " ORDER BY sub.subscriptionDomain.name ";
			} else
				queryString += " ORDER BY sub.name ";
			
			if ("REVERSE".equals(paginationSettings.getSortDirectionLabel()))
				queryString += "DESC";
			else
				queryString += "ASC";
		}
		
		Query query = getSession().createQuery(queryString);
		queryParameterIndex = 0;
		for (Object queryParameter : queryParameters) {
			query.setParameter(queryParameterIndex, queryParameter);
			queryParameterIndex++;
		}
		
		// A page size of 0 or less leaves the query unbounded and reports one page.
		if (pageSize > 0) {
			query.setMaxResults(pageSize);
		}
		if (firstRecord > 0) {
			query.setFirstResult(firstRecord);
		}
		SubscriptionsPage page = getSubscriptionsPage(query, pageSize);
		int numberOfPages = 1;
		// Ceiling division: 23 subscriptions at size 10 give 2 full pages plus one more, 3 in all.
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
	 * Bulk-moves acquirable events from the failed node to the adopter. A null node is bound as a
	 * null of type Hibernate.LONG rather than as an entity.
	 */
	@Override
	public void reposessEvents(Node failedNode, Node adopterNode) {
		// Build query string
		String strQuery = REPOSESS_EVENTS;
		// Modify query string if we are going to use partition pruning
		if (isPartitionPruneAvailable()) {
			strQuery = REPOSESS_EVENTS_USE_PRUNE;
		}
		Query query = getSession().createQuery(strQuery);

		// Add partition pruning to query if it is available
		if (isPartitionPruneAvailable()) {
			query.setParameter("evActivePrune", getTableName(EventImpl.class));
		}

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
		query.setParameterList("status", EventStatus.ACQUIRABLE_STATUS);
		query.executeUpdate();
	}
	
	@Override
	public List<Event> getEventsByNode(Node node) {
		return (List<Event>) getSession().createQuery(EVENTS_BY_NODE).setParameter("node", node).list();
	}

	@Override
	public List<String> getIncidentsByNode(Node node) {
		return getSession().createQuery(INCIDENTS_BY_NODE).setParameter("node", node).list();
	}

	/**
	 * Returns incident ids that are due to wake on this node and have no continuation yet,
	 * earliest wakeup first, and never returns null. A maxIncidents above zero limits the rows
	 * fetched before duplicates are removed, so fewer ids than the limit can come back.
	 */
	@Override
	public List<String> getInactiveContinuationsByNode(long nodeId, int maxIncidents) {
		
		List obj = null;
		Query query = getSession().createQuery(GET_INACTIVE_CONTINUATIONS_BY_NODE);
		// The current time is bound with TimestampUTCUserType rather than the default timestamp
		// type.
		query.setParameter("now", new Date(), Hibernate.custom(TimestampUTCUserType.class));
		query.setParameter("nodeId", Long.valueOf(nodeId));
		if (maxIncidents > 0) {
			query.setMaxResults(maxIncidents);
		}

		obj = query.list();
		List<String> out = null;
		if (obj != null && obj.size() > 0) {
			out = new ArrayList<String>(obj.size());
			for (int i = 0; i < obj.size(); i++) {
				// Each row is an array of incident id and wakeup time; only the id is kept.
				Object[] obs = (Object[])(Object[])obj.get(i);
				
				// It is possible for multiple events for the same incident to appear in the results so we need to make sure to eliminate duplicates.
				if (!out.contains(obs[0])) {
					out.add(obs[0].toString());
				}				
			}
		} else {
			out = new ArrayList<String>();
		}
		
		return out;
	}


	
	@Override
	public List<EventDomain> getMessagingEventDomainsByOrg(Organization org) {
		
		// Leaves out the ping, default and devicevalidation domains by name; the organization is
		// bound as an entity.
		ArrayList<String> excludeNames = new ArrayList<String>();
		excludeNames.add("ping");
		excludeNames.add("default");
		excludeNames.add("devicevalidation");

		Query query = getSession().createQuery(QUERY_EVENT_DOMAINS_WITH_MESSAGING);
		query.setEntity("org", org);
		query.setParameterList("excludeNames", excludeNames);
		List<EventDomain> domains = (List<EventDomain>)query.list();
		
		
		return domains;
	}
	
	@Override
	public EventDomain getEventDomain(long eventDomainID) {
		// Returns null when no domain has this id.
		return (EventDomain) getHibernateTemplate().get(EventDomainImpl.class, new Long(eventDomainID));
	}
	
	/**
	 * timeout is in milliseconds: 60000 puts the cutoff one minute before now, and CREATE events
	 * older than that count as orphans. The count query runs first, and the update runs only when
	 * it finds at least one orphan.
	 */
	@Override
	public void adoptOrphanedEvents(long adopterNodeId, long timeout) {
		
		Date time = new Date(new Date().getTime() - timeout);
		// Count orphaned events older than the timeout period 
		Query countQuery = getSession().createQuery(COUNT_ORPHANS);
		countQuery.setParameter("timeout", time, Hibernate.custom(TimestampUTCUserType.class));
		Long orphanCount = (Long) countQuery.uniqueResult();
		
		if (orphanCount > 0) {
			
			int rows = 0;
			// SQL Server gets native SQL with the nowait table hint on EVS, so a locked row makes
			// the update fail at once instead of waiting; the SQL uses physical column names
			// instead of HQL properties.
			if (getCurrentDBMS().equals(TelviRoSupportedDBMS.SQLSERVER)) {
				try {
					// A lock timeout (error 1222) on the rows being updated is logged and ignored.
					String sql = "update EVS  with (nowait) set node_id = :adopterNodeId where   ((status = '"
							+ EventStatus.ACTIVE.toString() + "'" + " or status = '" + EventStatus.SUSPENDED.toString() + "')"
							+ "  and (node_id is null" + " or node_id in" + " (select nodeimpl1.node_id from NODES nodeimpl1 where  nodeimpl1.activity_status = '"
							+ ActivityStatus.STOPPED.toString() + "')" + "))" + "  or (status = '" + EventStatus.CREATE.toString() + "' and creation_date < :timeout and node_id <> :adopterNodeId)";
					SQLQuery sqlQuery = getSession().createSQLQuery(sql);
					sqlQuery.setParameter("adopterNodeId", Long.valueOf(adopterNodeId), Hibernate.LONG);
					sqlQuery.setParameter("timeout", time, Hibernate.custom(TimestampUTCUserType.class));
					rows = sqlQuery.executeUpdate();
				}
				catch (HibernateException exception) {
					// The lock error leaves rows at 0 and the method returns normally; any other
					// HibernateException is rethrown.
					if(exception.getCause() instanceof SQLException) {
						if (((SQLException) exception.getCause()).getErrorCode() == SQLSERVER_LOCKERROR_CODE) {
							getLogProxy().logInfo(LogMessages.FAILED_ADOPT_ORPHAN, new Object[0]);
						} 
						else {
							throw exception;
						}						
					} else {
						throw exception;
					}
				}
			} else {
				// Build query string
				String strQuery = ADOPT_ORPHANS;
				// Modify query string if we are going to use partition pruning
				if (isPartitionPruneAvailable()) {
					strQuery = ADOPT_ORPHANS_USE_PRUNE;
				}
	
				Query query = getSession().createQuery(strQuery);
				query.setParameter("adopterNodeId", Long.valueOf(adopterNodeId), Hibernate.LONG);
				query.setParameter("timeout", time, Hibernate.custom(TimestampUTCUserType.class));
				// Add partition pruning to query if it is available
				if (isPartitionPruneAvailable()) {
					query.setParameter("evActivePrune", getTableName(EventImpl.class));
				}
				rows = query.executeUpdate();
			}
			// The affected row count is logged at debug level only when it is positive.
			if (rows > 0) {
				getLogProxy().logDebug(LogMessages.ADOPT_ORPHANED_EVENTS, new Object[]{rows});
			}
		}		
	}

	@Override
	public SubscriptionsPage getPageOfRelatedSubscriptions(SubscriptionDomain subscriptionDomain, HashMap<String, List<String>> predicates, PaginationSettings paginationSettings) {
		// Non-distinct form with no supervisor or recipient filter.
		return getPageOfRelatedSubscriptions(subscriptionDomain, predicates, paginationSettings, null, null, false);
	}
	
	/**
	 * Finds subscriptions of the event's domain that have at least one recipient and whose
	 * predicate values accept the event's commodity values. Only predicates used by some
	 * subscription of the domain are tested, each adding one grouped condition. The event domain
	 * is always the first positional parameter.
	 */
	@Override
	public List<Subscription> getRelatedSubscriptions(Event event) {
		
		// Get the list of domain predicates for the event domain.
		Query domainPredicatesQuery = getSession().createQuery(QUERY_ACTIVE_EVENT_DOMAIN_PREDICATES);
		domainPredicatesQuery.setParameter("eventDomain", event.getDomain());
		List<Predicate> domainPredicates = (List<Predicate>) domainPredicatesQuery.list();
		
		String queryString = QUERY_RELATED_SUBSCRIPTIONS;
		List<Object> queryParameters = new ArrayList<Object>();
		
		// Use the matching UDF in place of the normal match query for DB2.
		String predMatchQuery = GENERIC_QUERY_MATCH_PREDICATE_VALUE;
		if (isDB2()) {
			predMatchQuery = DB2_QUERY_MATCH_PREDICATE_VALUE;
		}
				
		queryParameters.add(event.getDomain());

		// Optimised mode embeds predicate names and, for list predicates, the event field's id
		// directly in the HQL. It binds only the first value of each text predicate, and list
		// predicates compare through a subquery on that field's values.
		if (isSubscriptionOptimizationFlag()) {
		
			for (Predicate predicate : domainPredicates) {
				String predicateName = predicate.getName();
				String predicateValueQuery = "";
				
				// Pull the singular value out
				EventCommodity eventCommodity = event.getEventCommodity();
				// The field is looked up by the lower-cased predicate name. A missing field or an
				// empty value list leaves only the no-predicate and any-value alternatives.
				CommodityField eventToken = (CommodityField) eventCommodity.getData().get(predicateName.toLowerCase());
				
				if (eventToken != null && !eventToken.getValues().isEmpty()) {
					
					if (predicate.isListPredicate()) {
						predicateValueQuery += MessageFormat.format(QUERY_RELATED_SUBSCRIPTIONS_LIST_PREDICATE_VALUE, predicateName, eventToken.getId());
					} else {
						predicateValueQuery += MessageFormat.format(QUERY_RELATED_SUBSCRIPTIONS_TEXT_PREDICATE_VALUE, predicateName, predMatchQuery);
						// Only the first value is bound for a text predicate; it fills the one ?
						// inside the match fragment.
						queryParameters.add(eventToken.getValues().get(0));
					}						
				}
				
				String noSubPredicate = MessageFormat.format(QUERY_NO_SUBSCRIPTION_PREDICATE, predicateName);
				String anySubPredicate = MessageFormat.format(QUERY_ANY_SUBSCRIPTION_PREDICATE, predicateName);
				queryString += MessageFormat.format(QUERY_CONSTRUCT_PREDICATE,
						noSubPredicate, anySubPredicate, predicateValueQuery);
			}					
		} else {			
			// Default mode binds names and values as parameters in the same order as
			// getPageOfRelatedSubscriptions: name, name, then name, value, name, value for each
			// event value.
			for (Predicate predicate : domainPredicates) {
				String predicateName = predicate.getName();
				String predicateValueQuery = "";
	
				queryParameters.add(predicateName);
				queryParameters.add(predicateName);
	
	
				// Pull the comparable value out
				List<String> eventValues = event.getEventCommodity().getStringListValue(predicateName);
	
				// An event with no values for the predicate leaves the value slot empty, so only
				// subscriptions without the predicate or accepting any value pass.
				for (String value : eventValues) {
					predicateValueQuery += MessageFormat.format(QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_VALUE, predMatchQuery);
	
					queryParameters.add(predicateName);
					queryParameters.add(value);
	
					queryParameters.add(predicateName);
					queryParameters.add(value);
				}
	
				queryString += MessageFormat.format(QUERY_RELATED_SUBSCRIPTIONS_PREDICATE,
						QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_ANY_VALUE, predicateValueQuery);
			}
		}
				
		Query query = getSession().createQuery(queryString);
		// Parameters are bound by position in list order, which must equal the order of the ?
		// marks appended above.
		int queryParameterIndex = 0;
		for (Object queryParameter : queryParameters) {
			query.setParameter(queryParameterIndex, queryParameter);
			queryParameterIndex++;
		}
		
		List result = query.list();
		
		return result;
	}

	// Holds one page of subscriptions and their recipients.
	public class SubscriptionsPageImpl implements SubscriptionsPage {

		List<Subscription> subscriptions;
		/**
		 * For non-distinct queries, recipients line up by index with subscriptions; for distinct
		 * queries the list is empty.
		 */
		List<Recipient> subscriptionRecipients;
		int numberOfPages;
		/**
		 * Total matching subscriptions across all pages, taken from the count query.
		 */
		int totalSubscriptions;
		
		@Override
		public List<Subscription> getSubscriptions() {
			return subscriptions;
		}
		
		@Override
		public void setSubscriptions(List<Subscription> subscriptions) {
			this.subscriptions = subscriptions;
		}

		@Override
		public List<Recipient> getRecipients() {
			return subscriptionRecipients;
		}
		
		public void setRecipients(List<Recipient> recipients) {
			subscriptionRecipients = recipients;
		}
		
		@Override
		public int getNumberOfPages() {
			return numberOfPages;
		}

		@Override
		public void setNumberOfPages(int numberOfPages) {
			this.numberOfPages = numberOfPages;
		}

		public int getNumberOfSubscriptions() {
			return totalSubscriptions;
		}
		
		public void setNumberOfSubscriptions(int totalSubscriptions) {
			this.totalSubscriptions = totalSubscriptions;
		}
	}

	/**
	 * Translate the result into a SubscriptionsPage object. If the result only has one
	 * result type, then it is assumed that the recipients are not needed, otherwise the
	 * result is a subscription and a recipient object.
	 * 
	 * @param query
	 *            The query to execute.
	 * @param pageSize
	 *            The initial capacity of the result lists.
	 * 
	 * @return The SubscriptionPageImpl object that is created from the query.
	 */
	private SubscriptionsPage getSubscriptionsPage(Query query, int pageSize) {

		List<Subscription> subscriptions = new ArrayList<Subscription>(pageSize);
		List<Recipient> recipients = new ArrayList<Recipient>(pageSize);
				
		// A single-type result comes from the distinct query, and the recipients list then stays
		// empty. Multi-column rows put the subscription in element 0 and the recipient in element
		// 1; the name columns are ignored.
		if (query.getReturnTypes().length == 1) {
			List results = (List) query.list();
			subscriptions.addAll(results);
		} else {
			List<Object[]> results = (List<Object[]>) query.list();
			for (Object[] objArray : results) {
				Subscription sub = (Subscription)objArray[0];
				subscriptions.add(sub);
				recipients.add((Recipient)objArray[1]);	
			}
		}
		
		SubscriptionsPageImpl page = new SubscriptionsPageImpl();
		
		page.setSubscriptions(subscriptions);
		page.setRecipients(recipients);
		return page;
	}
	
	@Override
	public void addActiveContinuation(String incidentId, long nodeId) {
		
		// Saves a continuation for the incident and node, and the flush below writes it to the
		// database at once rather than at the end of the transaction.
		Continuation continuation = new Continuation();
		continuation.setIncidentId(incidentId);
		continuation.setNodeId(nodeId);
		getHibernateTemplate().save(continuation);
		
		// flush changes to the database
		getSession().flush();
	}

	@Override
	public void removeActiveContinuation(String incidentId, long nodeId) {
		
		// Removes the node's continuation using a case-insensitive incident match; when no row
		// matches, nothing is deleted and no error is raised.
		Query query = getSession().createQuery(DELETE_ACTIVE_CONTINUATIONS_BY_INCIDENT);
		query.setParameter("incidentId", incidentId);
		query.setParameter("nodeId", Long.valueOf(nodeId));
		query.executeUpdate();
	}
	
	@Override
	public void removeAllActiveContinuations(long nodeId) {
		
		Query query = getSession().createQuery(DELETE_ACTIVE_CONTINUATIONS_BY_NODE);
		query.setParameter("nodeId", Long.valueOf(nodeId));
		query.executeUpdate();
	}

	@Override
	public Long getEventOwner(long eventId) {
		Query query = getSession().createQuery(EVENT_OWNER);
		query.setParameter("eventId", Long.valueOf(eventId));

		List obj = query.list();
		// Returns the owning node id, or null when no event has this id.
		if (obj == null || obj.isEmpty()) { // event not found
			return null;
		}

		return (Long) obj.get(0);
	}

	@Override
	public long getEventIdByPersonNotificationId(long personNotificationId){
		Query query = getSession().createQuery(QUERY_EVENT_ID_BY_PERSON_NOTIFICATION_ID);
		query.setParameter("personNotificationId", Long.valueOf(personNotificationId));
		
		return (Long) query.uniqueResult();
	}

	/**
	 * Decided on every call from the session connection's product name: any name containing DB2
	 * counts, and an SQLException becomes a TelviRoDatabaseAccessException.
	 */
	private boolean isDB2(){
		
		try {
			return getSession().connection().getMetaData().getDatabaseProductName().contains("DB2");
		}
		catch (SQLException ex) {
			throw new TelviRoDatabaseAccessException(ex);
		}
	}

	private LogProxy getLogProxy() {
		return this.logProxy;
	}

	public boolean isSubscriptionOptimizationFlag() {
		return subscriptionOptimizationFlag;
	}

	public void setSubscriptionOptimizationFlag(boolean subscriptionOptimizationFlag) {
		this.subscriptionOptimizationFlag = subscriptionOptimizationFlag;
	}
	
	@Override
	public EventStatus getEventStatus(long eventId) {
		Query query = getSession().createQuery(QUERY_EVENT_STATUS);
		query.setLong("eventId", eventId);
		
		// Returns null when no event has this id.
		return (EventStatus) query.uniqueResult();
	}
	
	@Override
	public List<Event> getEventWithActiveConferencesByMessagePanelId(long panelId) {
		Query query = getSession().createQuery(QUERY_EVENT_WITH_ACTIVE_CONFERENCES_BY_MESSAGEPANELID);
		query.setLong("panelId", panelId);
		
		return (List<Event>) query.list();
	}

	/**
	 * Collects the values of every commodity field named xAppAttachmentsDirectory on
	 * applications-domain events created on or before expiryTime. With includesActive false,
	 * ACTIVE events are left out. Values from all fields are concatenated, duplicates included.
	 */
	@Override
	public List<String> getAttachmentDirectories(Timestamp expiryTime, boolean includesActive) {
		String qstr = QUERY_COMMODITY_FIELD_BY_NAME_CREATIONDATE_DOMAIN;
		if (!includesActive){
			qstr = qstr + EVENT_STATUS_NOTACTIVE_CRITERIA;
		}
		Query query = getSession().createQuery(qstr);	
		// The name is lower-cased here because the query lowers only the stored field name.
		query.setString("name", "xAppAttachmentsDirectory".toLowerCase());
		query.setParameter(CREATION_DATE, expiryTime);
		query.setParameter(DOMAIN_NAME_KEYWORD, "applications");
		List<CommodityField> fields = query.list();
		List<String> directories = new ArrayList<String>();
		for (CommodityField field : fields){
			directories.addAll(field.getValues());
		}
		return directories;
	}

    @Override
    public Map<String, String> getArchiveOnlyEntityNames() {
        // Returns the shared static map itself, so a caller that modifies it changes it for every
        // instance of this class.
        return ARCHIVE_ONLY_ENTITY_NAMES;
    }
    
    @Override
    public Map<String, String> getRuntimeOnlyEntityNames() {
        return RUNTIME_ONLY_ENTITY_NAMES;
    }
    
}

/*
 * Reads and writes events, event domains, subscriptions and continuation records through
 * Hibernate, on top of DBMetaDataDAOImpl, which supplies the session, the template, table names
 * and the partition helpers. Query text is assembled at class load from the STRINGS table and from
 * per-query constants, each produced by unmask then decode, so every static string that indexes
 * STRINGS must be declared after it. Many count and update methods pick a second query variant
 * when isPartitionPruneAvailable is true, then bind extra partition-bound parameters that exist
 * only in that variant. Paged methods run a count query first, clamp the requested page against
 * that count, and then run the row query with first-result and max-result limits.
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
import com.mitebex.foundation.log.ExceptionLogging;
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

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.classic.Session;
import org.hibernate.criterion.Order;
import org.springframework.dao.DataAccessException;

/**
 * Relies on the base class for getSession, getHibernateTemplate, getTableName,
 * isPartitionPruneAvailable, convertStringConcatForDBMS, pruneGreaterThan, pruneLessThan and the
 * high-value lookups used throughout.
 */
public class EventDAOImpl extends DBMetaDataDAOImpl implements EventDAO {

    /**
     * There is one LogProxy per instance, built from the runtime class, so a subclass logs under
     * its own name; it is reached through getLogProxy.
     */
    private LogProxy logProxy = new LogProxy(getClass());

    // Masked string table, decoded when the class is loaded.
    private static final String[] STRINGS = {
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask("")),
        decode(unmask("")), decode(unmask("")), decode(unmask(""))
    };

    /**
     * Each join point is built once in the static block below and passed to ExceptionLogging only
     * from a catch block. ajc$tjp_0 is used in attachEvent, ajc$tjp_1 in
     * populateRecipientResponseStatistics and ajc$tjp_2 in isDB2.
     */
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_1;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_2;

    // Join points handed to the exception logging aspect.
    static {
        Factory factory;
        try {
            // STRINGS is declared above this block, so Java initialises it first and entries 63
            // and 64 already exist here. A class name that cannot be found becomes
            // ExceptionInInitializerError, and every later use of EventDAOImpl then fails with
            // NoClassDefFoundError.
            factory = new Factory(STRINGS[64], Class.forName(STRINGS[63]));
        } catch (ClassNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
        ajc$tjp_0 = factory.makeESJP(decode(unmask("")),
                factory.makeMethodSig("", decode(unmask("")), STRINGS[63], decode(unmask("")),
                        decode(unmask("")), "", decode(unmask(""))), 356);
        ajc$tjp_1 = factory.makeESJP(decode(unmask("")),
                factory.makeMethodSig("", decode(unmask("")), STRINGS[63], decode(unmask("")),
                        decode(unmask("")), "", decode(unmask(""))), 392);
        ajc$tjp_2 = factory.makeESJP(decode(unmask("")),
                factory.makeMethodSig("", decode(unmask("")), STRINGS[63], "", "", "",
                        decode(unmask(""))), 1564);
    }

    /**
     * Runs without parameters, from getAllEvents.
     */
    private static final String QUERY_EVENTS = decode(unmask(""));
    
    private static final String CREATION_DATE = decode(unmask(""));

    /**
     * Bound by position: index 0 receives the incident id in getEventsByIncidentId(String).
     */
    private static final String QUERY_EVENTS_BY_INCIDENT = decode(unmask(""));

    /**
     * Bound under the name in STRINGS[60] to a person-notification id in
     * getEventIdByPersonNotificationId, which expects a single Long back.
     */
    private static final String QUERY_EVENT_ID_BY_PERSON_NOTIFICATION_ID = decode(unmask(""));

    /**
     * This is the base count query for getEventCount. Positions 0 and 1 take the range start and
     * end, and position 2 takes the company id. Its prune twin must accept the same three
     * positions plus the two named partition bounds.
     */
    private static final String QUERY_EVENTS_COUNT = decode(unmask(""));
    
    /**
     * getSentMessageCountBySender binds the named parameters SENDER_KEYWORD, CREATE_DATE_KEYWORD
     * and STRINGS[56]. ADDITION_DOMAIN_CRITERIA is appended to whichever variant is chosen, so
     * both variants must end where that fragment can follow.
     */
    private static final String QUERY_SEND_MESSAGES_COUNT_BY_SENDER = decode(unmask(""));

    /**
     * Appended only when the domain argument is non-empty, and then bound under
     * DOMAIN_NAME_KEYWORD.
     */
    private static final String ADDITION_DOMAIN_CRITERIA = decode(unmask(""));
    
    private static final String QUERY_EVENTS_COUNT_USE_PRUNE = decode(unmask(""));

    private static final String QUERY_SEND_MESSAGES_COUNT_BY_SENDER_USE_PRUNE = decode(unmask(""));
    
    /**
     * getDomainEventCount binds the domain name as a string at position 0 and the range at
     * positions 1 and 2, for both this query and the prune variant.
     */
    private static final String QUERY_DOMAIN_EVENTS_COUNT = decode(unmask(""));
    
    private static final String QUERY_DOMAIN_EVENTS_COUNT_USE_PRUNE = decode(unmask(""));

    /**
     * getDomains binds positions 0 and 1 to the range and the name in STRINGS[10] to the company
     * id.
     */
    private static final String QUERY_DOMAINS = decode(unmask(""));
    /**
     * Derived by String.replace, which returns the base text unchanged when the search text does
     * not occur. Editing QUERY_DOMAINS can therefore make this variant identical to it, and it
     * would then hold no named prune parameters to bind.
     */
    private static final String QUERY_DOMAINS_USE_PRUNE =
        QUERY_DOMAINS.replace(decode(unmask("")), decode(unmask("")));

    private static final String QUERY_EVENTS_COUNT_BY_SENDER = decode(unmask(""));
    /**
     * Built by the same replace scheme as QUERY_DOMAINS_USE_PRUNE, with the same dependence on the
     * base text containing the searched fragment.
     */
    private static final String QUERY_EVENTS_COUNT_BY_SENDER_USE_PRUNE =
        QUERY_EVENTS_COUNT_BY_SENDER.replace(decode(unmask("")), decode(unmask("")));
    
    /**
     * Not run as query text here: every branch of getPageOfEventsByRecipientAndCriteria passes it
     * to TelviRoQueryBuilder as the entity name.
     */
    private static final String QUERY_EVENTS_BY_RECIPIENT_ENTITY = decode(unmask(""));

    /**
     * reposessEvents binds the names in STRINGS[6] and STRINGS[7] to the source and target node.
     * The prune variant also takes the event table name under STRINGS[5].
     */
    private static final String REPOSESS_EVENTS = decode(unmask(""));

    private static final String REPOSESS_EVENTS_USE_PRUNE = decode(unmask(""));
    
    /**
     * Both node queries bind the name in STRINGS[12] to a Node entity.
     */
    private static final String EVENTS_BY_NODE = decode(unmask(""));

    private static final String INCIDENTS_BY_NODE = decode(unmask(""));

    private static final String QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_FROM = decode(unmask(""));

    private static final String COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_FROM = decode(unmask(""));
    
    /**
     * Starting text for the paged related-subscription queries. Position 0 is always the
     * subscription domain, and the person, recipient and predicate fragments are appended after
     * it.
     */
    private static final String QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN = decode(unmask(""));
    
    private static final String COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN = decode(unmask(""));
    
    /**
     * These two replace the pair above when duplicateFilter is true, and no ordering text is ever
     * appended to them.
     */
    private static final String QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT = decode(unmask(""));

    private static final String COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT = decode(unmask(""));

    /**
     * Built from STRINGS[62], the fully qualified name of InterpreterContext and further decoded
     * parts, so moving or renaming that class changes the query text. Because it reads STRINGS, it
     * has to stay below the table. It is bound under STRINGS[1] to the current time and under
     * STRINGS[0] to the node id.
     */
    private static String GET_INACTIVE_CONTINUATIONS_BY_NODE = 
            STRINGS[62] + InterpreterContext.class.getName()
                    + decode(unmask(""))
                    + decode(unmask(""))
                    + decode(unmask(""))
                    + decode(unmask(""))
                    + decode(unmask(""));
            	
    /**
     * removeActiveContinuation binds STRINGS[55] to the incident id and STRINGS[0] to the node id.
     * The by-node form below takes only STRINGS[0].
     */
    private static final String DELETE_ACTIVE_CONTINUATIONS_BY_INCIDENT = decode(unmask(""));

    private static final String DELETE_ACTIVE_CONTINUATIONS_BY_NODE = decode(unmask(""));

    /**
     * getMessagingEventDomainsByOrg binds STRINGS[16] to the organization entity and STRINGS[15]
     * to a list of three strings.
     */
    private static final String QUERY_EVENT_DOMAINS_WITH_MESSAGING = decode(unmask(""));

    /**
     * The toString values of EventStatus.ACTIVE, EventStatus.SUSPENDED, ActivityStatus.STOPPED and
     * EventStatus.CREATE are spliced into the text, so changing how those enums print changes what
     * the update matches. adoptOrphanedEvents binds the node id under STRINGS[13] and the cutoff
     * time under STRINGS[14].
     */
    private static final String ADOPT_ORPHANS = 
            STRINGS[65]
                    + EventStatus.ACTIVE.toString() + ""
                    + decode(unmask("")) + EventStatus.SUSPENDED.toString()
                    + decode(unmask(""))
                    + decode(unmask(""))
                    + decode(unmask(""))
                    + decode(unmask("")) + ActivityStatus.STOPPED.toString()
                    + decode(unmask(""))
                    + decode(unmask(""))
                    + decode(unmask("")) + EventStatus.CREATE.toString()
                    + decode(unmask(""));
    
    /**
     * The prune form is the base text plus one more piece, which takes the event table name under
     * STRINGS[5].
     */
    private static final String ADOPT_ORPHANS_USE_PRUNE = ADOPT_ORPHANS + decode(unmask(""));
    
    /**
     * Bound under STRINGS[61] to the source event's domain; each row is read as a Predicate.
     */
    private static final String QUERY_ACTIVE_EVENT_DOMAIN_PREDICATES = decode(unmask(""));

    /**
     * The base of getRelatedSubscriptions: position 0 is the event domain, followed by one
     * formatted predicate fragment per predicate.
     */
    private static final String QUERY_RELATED_SUBSCRIPTIONS = decode(unmask(""));

    /**
     * A MessageFormat template: argument 0 receives
     * QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_ANY_VALUE and argument 1 the joined value fragments.
     * Each use is paired with two positional parameters, both holding the predicate name.
     */
    private static final String QUERY_RELATED_SUBSCRIPTIONS_PREDICATE = decode(unmask(""));
    
    private static final String QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_ANY_VALUE = decode(unmask(""));
    
    /**
     * A MessageFormat template whose argument 0 is the match fragment chosen by isDB2. Each copy
     * is paired with four positional parameters: name, value, name, value.
     */
    private static final String QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_VALUE = decode(unmask(""));
    /**
     * isDB2 decides which of these two fragments fills
     * QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_VALUE.
     */
    private static final String GENERIC_QUERY_MATCH_PREDICATE_VALUE = decode(unmask(""));
    private static final String DB2_QUERY_MATCH_PREDICATE_VALUE = decode(unmask(""));

    /**
     * Bound under STRINGS[57] to an event domain id; getEventOwner uses only the first row.
     */
    private static final String EVENT_OWNER = decode(unmask(""));
    
    // Criteria constants
    private static final String SENDER_KEYWORD = decode(unmask(""));
    /**
     * These keywords serve two roles. filterEvents compares them, ignoring case, against
     * search-criterion field names, and they are also used as named query parameters, with
     * CREATE_DATE_KEYWORD doubling as the default order-by property.
     */
    private static final String CREATE_DATE_KEYWORD = decode(unmask(""));
    private static final String DOMAIN_NAME_KEYWORD = decode(unmask(""));

    /**
     * Runs QUERY_EVENTS_BY_INCIDENT with the incident id at position 0 and returns every matching
     * row, unpaged.
     */
    @SuppressWarnings("unchecked")
    public List<Event> getEventsByIncidentId(final String incidentId) {
        Query query = getSession().createQuery(QUERY_EVENTS_BY_INCIDENT);
        query.setParameter(0, incidentId);
        return query.list();

    }

    /**
     * The same lookup against a caller-chosen entity. entityName is spliced into the HQL between
     * STRINGS[50] and STRINGS[54], so it must be a mapped entity name, while incidentId is still
     * bound at position 0.
     */
    @SuppressWarnings("unchecked")
    public List<Event> getEventsByIncidentId(final String entityName, final String incidentId) {
       
    	Query query = getSession().createQuery(STRINGS[50] + entityName + STRINGS[54]);
        query.setParameter(0, incidentId);
        return query.list();

    }

    /**
     * Returns null when no EventImpl row has that id, as HibernateTemplate.get does.
     */
    @Override
    public Event getEvent(final long eventId) {
        return (Event) getHibernateTemplate().get(EventImpl.class, new Long(eventId));
    }

    /**
     * Evicts that id from the second-level cache for entityName first, so the following get is not
     * answered from that cache. The session's own first-level cache is left as it is.
     */
    @Override
    public Event getEventFromEntity(final String entityName, final long eventId) {
        getHibernateTemplate().getSessionFactory().evictEntity(entityName, eventId);
        return (Event) getHibernateTemplate().get(entityName, new Long(eventId));
    }

    /**
     * Drops the EventImpl entry for this id from the second-level cache only; open sessions keep
     * their copies.
     */
    @Override
    public void evictEvent(long eventId) {
        getHibernateTemplate().getSessionFactory().evict(EventImpl.class, new Long(eventId));
    }

    public void deleteEvent(final Event event) {

        getHibernateTemplate().delete(event);

    } // deleteEvent(Event event)

    /**
     * A null event is rejected with TelviRoCouldNotSaveOrUpdateException carrying the
     * INVALID_EVENT text. Otherwise saveOrUpdate inserts a transient event or reattaches and
     * updates a detached one.
     */
    public void saveOrUpdateEvent(Event event) {
        if (event == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(
                    getLogProxy().logString(LogMessages.INVALID_EVENT, new Object[0]));
        } // if

        getHibernateTemplate().saveOrUpdate(event);
    }
    
    /**
     * Returns the instance the caller should keep using. That is the argument itself when
     * saveOrUpdate succeeds, or the persistent copy from merge when saveOrUpdate raised
     * DataAccessException, for example because the session already holds another object with the
     * same id. In the merge case the argument stays detached.
     */
    public Event attachEvent(Event event) {
        if (event == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(
                    getLogProxy().logString(LogMessages.INVALID_EVENT, new Object[0]));
        } // if
        
        try 
        {
            getHibernateTemplate().saveOrUpdate(event);
        }
        catch (DataAccessException e)
        {
            // The exception goes to the ExceptionLogging aspect with ajc$tjp_0 and is not
            // rethrown; a failure inside merge itself propagates to the caller.
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
            return (Event)getHibernateTemplate().merge(event);
        }
        
        return event;
    }

    /**
     * Validates the argument the same way as saveOrUpdateEvent, then flushes all pending changes
     * in the session and clears it. The event is not handed to Hibernate here, so only entities
     * already attached are written, and everything loaded earlier in the session is detached
     * afterwards.
     */
    public void persistEvent(final Event event) {
        if (event == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(
                    getLogProxy().logString(LogMessages.INVALID_EVENT, new Object[0]));
        } // if 

        getHibernateTemplate().flush();
        getHibernateTemplate().clear();

    } // persistEvent(Event event)

    /**
     * Runs the named native query STRINGS[8] with the event id at position 0 and returns the
     * affected row count. Any exception is logged and turned into -1, including a
     * ClassCastException when the named query is not native SQL, so callers can tell failure from
     * zero updated rows.
     */
    public int populateRecipientResponseStatistics(final long eventID)  {

        try {
            SQLQuery q = (SQLQuery) getSession().getNamedQuery(STRINGS[8]);
            // Rewrites string concatenation for the current database before the parameter is
            // bound; the returned query replaces q.
            q = convertStringConcatForDBMS(q);
            q.setLong(0, eventID);

            return q.executeUpdate();
            
        } catch (Exception e) {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_1);
            getLogProxy().logError(LogMessages.FAILED_POPULATE_STATS, new Object[]{
                e.getMessage()});
            return -1;
        }
    }

    @Override
    public int getEventCount(final DateRange dateRange, final Long companyId) {
        String query = new String(QUERY_EVENTS_COUNT);
        
        if (isPartitionPruneAvailable()) {
            query = QUERY_EVENTS_COUNT_USE_PRUNE;
        }

        Query q = getSession().createQuery(query);
        q.setParameter(0, dateRange.getStartDate());
        q.setParameter(1, dateRange.getEndDate());
        q.setParameter(2, companyId);
        
        if (isPartitionPruneAvailable()) {
            String tableName = getTableName(EventImpl.class);            
            Date min = dateRange.getStartDate();
            Date max = dateRange.getEndDate();
            
            // The names in STRINGS[11] and STRINGS[9] receive getMaxHighValueOlderThan for the
            // start date and getMinHighValueNewerThan for the end date, both on the event table.
            // Every prune query here that takes a date range binds this pair the same way.
            q.setParameter(STRINGS[11], getMaxHighValueOlderThan(tableName, min));
            q.setParameter(STRINGS[9], getMinHighValueNewerThan(tableName, max));
        }
        
        Long counter = (Long) q.uniqueResult();
        if (counter == null) {
            return 0;
        }
        return counter.intValue();
    }
    
    /**
     * domain must not be null, since its length decides whether ADDITION_DOMAIN_CRITERIA is
     * appended; an empty domain leaves that clause and its parameter out. startDate and endDate
     * are bound as given, including null when filterEvents found no date criterion.
     */
    public int getSentMessageCountBySender(String senderName, Date startDate, Date endDate, String domain) {
        String query = QUERY_SEND_MESSAGES_COUNT_BY_SENDER;
        
        if (isPartitionPruneAvailable()) {
            query = QUERY_SEND_MESSAGES_COUNT_BY_SENDER_USE_PRUNE;
        }

        if (domain.length() != 0) {
            query += ADDITION_DOMAIN_CRITERIA;
        }
        
        Query q = getSession().createQuery(query);
        q.setParameter(SENDER_KEYWORD, senderName);
        q.setParameter(CREATE_DATE_KEYWORD, startDate);
        q.setParameter(STRINGS[56], endDate);
        
        if (isPartitionPruneAvailable()) {
            String tableName = getTableName(EventImpl.class);            
            Date min = startDate;
            Date max = endDate;
            
            q.setParameter(STRINGS[11], getMaxHighValueOlderThan(tableName, min));
            q.setParameter(STRINGS[9], getMinHighValueNewerThan(tableName, max));
        }
        
        if (domain.length() != 0) {
            q.setParameter(DOMAIN_NAME_KEYWORD, domain);
        }
        
        Long counter = (Long) q.uniqueResult();
        if (counter.longValue() == 0) {
            return 0;
        }
        
        return counter.intValue();
    }
    
    @Override
    public int getDomainEventCount(final String domainName, final DateRange dateRange) {
        String query = QUERY_DOMAIN_EVENTS_COUNT;
        if (isPartitionPruneAvailable()) {
            query = QUERY_DOMAIN_EVENTS_COUNT_USE_PRUNE;
        } // else, use base query

        Query q = getSession().createQuery(query);
        q.setString(0, domainName);
        q.setParameter(1, dateRange.getStartDate());
        q.setParameter(2, dateRange.getEndDate());

        if (isPartitionPruneAvailable()) {
            String tableName = getTableName(EventImpl.class);
            Date min = dateRange.getStartDate();
            Date max = dateRange.getEndDate();
            
            q.setParameter(STRINGS[11], getMaxHighValueOlderThan(tableName, min));
            q.setParameter(STRINGS[9], getMinHighValueNewerThan(tableName, max));
        } // if

        final Long counter = (Long) q.uniqueResult();
        if (counter == null) {
            return 0;
        } // if
        return counter.intValue();
    } // getDomainEventCount

    @Override
    @SuppressWarnings("unchecked")
    public CompanyDomainSummary[] getDomains(final DateRange dateRange, final long companyId) {

        String query = QUERY_DOMAINS;
        
        if (isPartitionPruneAvailable()) {
            query = QUERY_DOMAINS_USE_PRUNE;
        }

        Query q = getSession().createQuery(query);
        q.setParameter(0, dateRange.getStartDate());
        q.setParameter(1, dateRange.getEndDate());
        q.setParameter(STRINGS[10], companyId);
        
        if (isPartitionPruneAvailable()) {
            String tableName = getTableName(EventImpl.class);
            Date min = dateRange.getStartDate();
            Date max = dateRange.getEndDate();
            
            q.setParameter(STRINGS[11], getMaxHighValueOlderThan(tableName, min));
            q.setParameter(STRINGS[9], getMinHighValueNewerThan(tableName, max));
        } // if

        CompanyDomainSummary[] domains = (CompanyDomainSummary[]) q.list().toArray(new CompanyDomainSummary[0]);
                
        domains = CompanyDomainSummary.sort(domains, CompanyDomainSummary.SortType.Domain,
                CompanyDomainSummary.SortOrder.Ascending);
        return domains;
    } // getDomains

    @Override
    @SuppressWarnings("unchecked")
    public EventCountBySender[] getEventCountBySender(
            EventCountBySender.SortType sortType, EventCountBySender.SortOrder sortOrder,
            final DateRange dateRange, final Long companyId) {
        String query = QUERY_EVENTS_COUNT_BY_SENDER;
        
        if (isPartitionPruneAvailable()) {
            query = QUERY_EVENTS_COUNT_BY_SENDER_USE_PRUNE;
        }

        Query q = getSession().createQuery(query);
        q.setParameter(STRINGS[58], dateRange.getStartDate());
        q.setParameter(STRINGS[56], dateRange.getEndDate());
        q.setParameter(STRINGS[10], companyId);

        if (isPartitionPruneAvailable()) {
            String tableName = getTableName(EventImpl.class);            
            Date min = dateRange.getStartDate();
            Date max = dateRange.getEndDate();
            
            q.setParameter(STRINGS[11], getMaxHighValueOlderThan(tableName, min));
            q.setParameter(STRINGS[9], getMinHighValueNewerThan(tableName, max));
        } // if
        
        return EventCountBySender.sort((EventCountBySender[]) q.list().toArray(new EventCountBySender[0]),
                sortType, sortOrder);
    } // getEventCountBySender

    @SuppressWarnings("unchecked")
    public List<Event> getAllEvents() {
        return getHibernateTemplate().find(QUERY_EVENTS);
    }
    
    @SuppressWarnings("unchecked")
    public List<Event> filterEvents(Organization organization, final SearchCriteria criteria) {

        Session hbsession = null;
        hbsession = getHibernateTemplate().getSessionFactory()
                .getCurrentSession();
        
        HibernateQueryUtil queryUtil = new HibernateQueryUtil();
        queryUtil.setEntityClass(EventImpl.class);
        queryUtil.setHibernateSession(hbsession);
        
        if (criteria.hasCriterion()) {
            queryUtil.and(criteria);
            queryUtil.orderBy(Order.desc(CREATE_DATE_KEYWORD));
        }
        
        return queryUtil.list();
    }
    
    @SuppressWarnings("unchecked")
    public EventsPage filterEvents(Organization organization, final SearchCriteria criteria,
            final int startIndex, final int maxPageSize) {
        
        Session hbsession = null;
        hbsession = getHibernateTemplate().getSessionFactory()
                .getCurrentSession();
        Date startDate = null;
        Date endDate = null;
        String sender = "";
        String domain = "";
        
        HibernateQueryUtil queryUtil = new HibernateQueryUtil();
        queryUtil.setEntityClass(EventImpl.class);
        queryUtil.setHibernateSession(hbsession);
        
        // Besides being AND-ed into the query, the criteria are scanned for the sender, the domain
        // and up to two creation dates, which getSentMessageCountBySender needs for the total.
        if (criteria.hasCriterion()) {
            for (SearchCriterion condition : criteria.getSearchCriterion()) {
                if (condition.getSearchFieldName().equalsIgnoreCase(SENDER_KEYWORD)) {
                    sender = condition.getFormattedStringValue();
                    continue;
                }
                if (condition.getSearchFieldName().equalsIgnoreCase(DOMAIN_NAME_KEYWORD)) {
                    domain = condition.getFormattedStringValue();
                    continue;
                }
                if (condition.getSearchFieldName().equalsIgnoreCase(CREATE_DATE_KEYWORD)) {
                    // The first date seen becomes startDate; a later one is compared with it and
                    // swapped in if needed, so startDate is not after endDate. For T2 followed by
                    // an earlier T1, startDate ends as T1 and endDate as T2. A third date is
                    // compared against the current startDate only.
                    if (startDate == null) {
                        startDate = (Date)condition.getValue();    
                        continue;
                    }
                    
                    Date tempDate = (Date)condition.getValue();
                    if (startDate.before(tempDate)) {
                        endDate = tempDate;
                    } else {
                        endDate = startDate;
                        startDate = tempDate;
                    }
                }
            }
            
            queryUtil.and(criteria);
            queryUtil.orderBy(Order.desc(CREATE_DATE_KEYWORD));
        }
        // The total used for padding comes from the sender-count query, not from the criteria
        // query. When only one creation date was given, endDate is still null here.
        int pageSize = getSentMessageCountBySender(sender, startDate, endDate, domain);
        queryUtil.setMaxResults(maxPageSize);
        // Page 1 starts at row 0; for startIndex 3 and maxPageSize 10, rows 20 to 29 are
        // requested.
        int firstResult = (startIndex - 1) * maxPageSize;
        queryUtil.setFirstResult(firstResult);

        List<Event> eventList = queryUtil.getQuery().list();
        List<Event> events = new ArrayList<Event>();
        // One EventImpl instance is reused for every placeholder slot, so all padding entries are
        // the same object.
        Event event = new EventImpl();
        
        // Pad the current page with placeholders so the list covers all matching events.
        if (pageSize > 0) {
            // Padding runs only when the count is positive; otherwise the fetched rows are dropped
            // and the page holds no events.
            for (int i = 0; i < firstResult; i++) {
                events.add(event);
            }
            // At this point events holds exactly firstResult placeholders, so addAll at that index
            // appends the real rows. With firstResult 20, 10 fetched rows and a count of 45, the
            // list ends as 20 placeholders, 10 events and 15 placeholders.
            events.addAll(firstResult, eventList);
            for (int i = events.size(); i < pageSize; i++) {
                events.add(event);
            }
        }
        
      EventsPage page = new EventsPageImpl();
      
      page.setEvents(events);
      // Pages are counted from the padded size: 45 entries at 10 per page give (44 / 10) + 1 = 5.
      // An empty list gives (-1 / 10) + 1 = 1, because integer division truncates toward zero.
      page.setNumberOfPages(((events.size() - 1) / maxPageSize) + 1);
      
      return page;
    }

    /**
     * Appends partition-pruning criteria to criteriaList for each CREATE_DATE_KEYWORD criterion,
     * matched case-sensitively here, and returns how many were added. It returns 0 without
     * touching the list when pruning is unavailable. The caller's list is changed in place, so
     * passing the same list twice adds the criteria twice.
     */
    private int addPageOfEventsPartitionPrune(final boolean setMinValue, 
        final List<Object> domainIds, List<SearchCriterion> criteriaList) {
        
        boolean domainFilterGiven = false;
        // New criteria are collected here and added after the loop, because adding to criteriaList
        // while iterating it would throw ConcurrentModificationException.
        List<SearchCriterion> additionalPredicate = new ArrayList<SearchCriterion>();
        
        if (!isPartitionPruneAvailable()) {
            return 0;
        }
        
        for (SearchCriterion criterion : criteriaList) {
            if (!criterion.getSearchFieldName().equals(CREATE_DATE_KEYWORD)) {
                continue;
            }
            // index counts every entry of domainIds, including the null or blank ones that are
            // skipped. This keeps it in line with the per-domain slot numbers used in
            // getPageOfEventsByRecipientAndCriteria.
            int index = 1;
            if (domainIds != null) {
                for (Object domainId : domainIds) {
                    if (domainId != null && !(StringUtility.isEmptyString(domainId.toString()))) {
                        // Once set, this stays true for every later date criterion in the loop.
                        domainFilterGiven = true;
                        pruneDetail(additionalPredicate, criterion, index);
                    }
                    
                    index++;
                }
            }
            
            // A greater-than date always adds a bound for the event table. The
            // RecipientNotificationImpl table is added only when setMinValue is true, which the
            // caller passes for the branches where recipientEntityId is not negative. The
            // Commodity table is added only when some domain was given.
            if (criterion.getOperator() == SearchType.GREATER_THAN) {
                String tableName = getTableName(EventImpl.class);
                pruneGreaterThan(additionalPredicate, 
                    ((Date)criterion.getValue()), STRINGS[4], tableName);
                
                // RecipientNotification table
                if (setMinValue) {
                    tableName = getTableName(RecipientNotificationImpl.class);
                    pruneGreaterThan(additionalPredicate, 
                        ((Date)criterion.getValue()), STRINGS[3], tableName);
                }
                
                if (domainFilterGiven) {
                    tableName = getTableName(Commodity.class);
                    pruneGreaterThan(additionalPredicate, 
                        ((Date)criterion.getValue()), STRINGS[2], tableName);
                }
            }
            
            // Mirrors the greater-than case with pruneLessThan. Any other operator on the date
            // adds only what pruneDetail returns, and pruneDetail adds nothing for such operators.
            if (criterion.getOperator() == SearchType.LESS_THAN) {
                String tableName = getTableName(EventImpl.class);
                pruneLessThan(additionalPredicate, 
                    ((Date)criterion.getValue()), STRINGS[4], tableName);
                
                // RecipientNotification table
                if (setMinValue) {
                    tableName = getTableName(RecipientNotificationImpl.class);
                    pruneLessThan(additionalPredicate, 
                        ((Date)criterion.getValue()), STRINGS[3], tableName);
                }
                
                if (domainFilterGiven) {
                    tableName = getTableName(Commodity.class);
                    pruneLessThan(additionalPredicate, 
                        ((Date)criterion.getValue()), STRINGS[2], tableName);
                }
            }
        }
        
        criteriaList.addAll(additionalPredicate);
        return additionalPredicate.size();
    }
    
    /**
     * Adds CommodityField criteria for one domain slot, using a reference string made of
     * STRINGS[28], the slot number i and STRINGS[27]; for i = 2 that is STRINGS[28] + "2" +
     * STRINGS[27]. Returns the count reported by pruneGreaterThan or pruneLessThan, or 0 for any
     * other operator.
     */
    int pruneDetail(final List<SearchCriterion> criteriaList, final SearchCriterion crit, final int i) {
        
        int total = 0;
        if (crit.getOperator() == SearchType.GREATER_THAN) {
            StringBuilder query = new StringBuilder(STRINGS[28]);
            query.append(i).append(STRINGS[27]);
            String tableName = getTableName(CommodityField.class);
            total += pruneGreaterThan(criteriaList, (Date)crit.getValue(), 
                query.toString(), tableName);
            return total;
        }
        
        if (crit.getOperator() == SearchType.LESS_THAN) {
            StringBuilder query = new StringBuilder(STRINGS[28]);
            query.append(i).append(STRINGS[27]);
            String tableName = getTableName(CommodityField.class);
            total += pruneLessThan(criteriaList, (Date)crit.getValue(), 
                query.toString(), tableName);
        }
        
        return total;
    }

    /**
     * Pages events with the company always bound and a recipient bound only when recipientEntityId
     * is not negative, optionally restricted to domains. One of four query shapes is chosen from
     * the sign of recipientEntityId and from whether any domain name is non-blank. The raw query
     * text comes from sql under STRINGS[47] for a negative recipient and under STRINGS[51]
     * otherwise.
     */
    @SuppressWarnings("unchecked")
    public EventsPage getPageOfEventsByRecipientAndCriteria(final long recipientEntityId,
            final List<SearchCriterion> criteriaList, final String sortField, final boolean ascending,
            final int startPage, final int pageSize, final List<Object> domainNames, final long companyId,
            final Map<String, String> sql) {

        boolean isFiltering = false;
        TelviRoQueryBuilder queryBuilder = new TelviRoQueryBuilder();
        Session hbsession = 
            getHibernateTemplate().getSessionFactory().getCurrentSession();
        boolean pruneNotifications = false;
        
        // sublist gains STRINGS[41] plus the slot number for each non-blank domain. With
        // domainNames ["a", null, "b"] it gets slots 1 and 3, because index also advances on
        // skipped entries.
        String sublist = STRINGS[48];
        
        if (domainNames != null) {
            int index = 1;
            for (Object domainName : domainNames) {
                if (domainName != null && !(StringUtility.isEmptyString(domainName.toString()))) {
                    sublist = sublist.concat(STRINGS[41] + index + " ");
                    isFiltering = true;
                }
                index++;
            }
        }
        
        // Negative recipient with domains: distinct rows, the company bound under STRINGS[10], no
        // recipient parameter and no notification pruning.
        if (recipientEntityId < 0 && isFiltering) {
            queryBuilder.setEntityName(EventDAOImpl.QUERY_EVENTS_BY_RECIPIENT_ENTITY);
            queryBuilder.setUseAlias(false);
            queryBuilder.setSelectDistinct(true);

            String query = sql.get(STRINGS[47]);
            
            queryBuilder.setQueryString(
                STRINGS[50] + query + STRINGS[43] + sublist + STRINGS[42]);
            queryBuilder.and(STRINGS[45]);
            HibernateQueryUtil.HibernateQueryParameter param = 
                new HibernateQueryUtil.HibernateQueryParameter(STRINGS[10]);
            param.setOperator(SearchType.EQUALS);
            param.setValue(companyId);
            queryBuilder.addParameter(param);
            queryBuilder.setHibernateSession(hbsession);
            
        } else if (isFiltering) {
            // Recipient with domains: the recipient id is bound under STRINGS[39] alongside the
            // company, and notification pruning is switched on for addPageOfEventsPartitionPrune.
            pruneNotifications = true;
            queryBuilder.setEntityName(EventDAOImpl.QUERY_EVENTS_BY_RECIPIENT_ENTITY);
            queryBuilder.setUseAlias(false);
            queryBuilder.setSelectDistinct(true);
            queryBuilder.setHibernateSession(hbsession);
            queryBuilder.setIncludeSelect(true);

            String query = sql.get(STRINGS[51]);
           
            queryBuilder.setQueryString(STRINGS[50] + query + STRINGS[38] + STRINGS[40] + sublist + STRINGS[30]);
            queryBuilder.and(STRINGS[45]);
            HibernateQueryUtil.HibernateQueryParameter recipientParam =
                new HibernateQueryUtil.HibernateQueryParameter(STRINGS[39]);
            recipientParam.setOperator(SearchType.EQUALS);
            recipientParam.setValue(recipientEntityId);
            HibernateQueryUtil.HibernateQueryParameter param = 
                new HibernateQueryUtil.HibernateQueryParameter(STRINGS[10]);
            param.setOperator(SearchType.EQUALS);
            param.setValue(companyId);
            queryBuilder.addParameter(recipientParam);
            queryBuilder.addParameter(param);

        } else if (recipientEntityId < 0) {
            // Negative recipient without domains: rows are not made distinct and only the company
            // is bound.
            queryBuilder.setEntityName(EventDAOImpl.QUERY_EVENTS_BY_RECIPIENT_ENTITY);
            queryBuilder.setUseAlias(false);

            String query = sql.get(STRINGS[47]);
            queryBuilder.setQueryString(STRINGS[50] + query + STRINGS[35]);
            queryBuilder.and(STRINGS[45]);

            HibernateQueryUtil.HibernateQueryParameter param =
                new HibernateQueryUtil.HibernateQueryParameter(STRINGS[10]);
            param.setOperator(SearchType.EQUALS);
            param.setValue(companyId);
            queryBuilder.addParameter(param);
            queryBuilder.setHibernateSession(hbsession);

        } else {
            // Recipient without domains: the same parameters as the recipient-with-domains branch,
            // but with no sublist in the query text.
            pruneNotifications = true;
            queryBuilder.setEntityName(EventDAOImpl.QUERY_EVENTS_BY_RECIPIENT_ENTITY);
            queryBuilder.setUseAlias(false);
            queryBuilder.setHibernateSession(hbsession);
            queryBuilder.setIncludeSelect(true);
            queryBuilder.setSelectDistinct(true);

            String query = sql.get(STRINGS[51]);
            queryBuilder.setQueryString(STRINGS[50] + query + STRINGS[38] + STRINGS[40] + STRINGS[30]);
            queryBuilder.and(STRINGS[45]);

            HibernateQueryUtil.HibernateQueryParameter param =
                new HibernateQueryUtil.HibernateQueryParameter(STRINGS[39]);
            param.setOperator(SearchType.EQUALS);
            param.setValue(recipientEntityId);
            queryBuilder.addParameter(param);
            HibernateQueryUtil.HibernateQueryParameter companyParam = 
                new HibernateQueryUtil.HibernateQueryParameter(STRINGS[10]);
            companyParam.setOperator(SearchType.EQUALS);
            companyParam.setValue(companyId);
            queryBuilder.addParameter(companyParam);

        } // if

        // Filter
        
        if (isFiltering) {
            // Adds one clause per non-blank domain, using the same slot numbers as sublist. The
            // named parameter STRINGS[46] plus that slot is bound later on both queries.
            int index = 1;
            for(Object domainName : domainNames) {
                if (domainName != null && !(StringUtility.isEmptyString(domainName.toString()))) {
                    queryBuilder.and(STRINGS[34] + index + STRINGS[36] + STRINGS[44] + STRINGS[32]
                            + STRINGS[31] + STRINGS[52] + index + STRINGS[37] + STRINGS[49] + STRINGS[33]
                            + index + STRINGS[53] + index + STRINGS[29]); 
                }
                index++;
            }
        }
        
        if (criteriaList != null) {
            // Pruning criteria are appended to the caller's criteriaList before all of its
            // entries, old and new, are AND-ed into the builder.
            addPageOfEventsPartitionPrune(pruneNotifications, domainNames, criteriaList);

            for(SearchCriterion condition : criteriaList) {
                queryBuilder.and(condition);
            }
        }

        // Calculate count
        Query countQuery = queryBuilder.getCountQuery();
        
        // The count query and the row query are separate Query objects, so the domain parameters
        // must be bound on each. This loop and the one before eventsQuery.list must keep the same
        // slot numbering.
        if (isFiltering) {
            int index = 1;
            for (Object domainName : domainNames) {
                if (domainName != null && !(StringUtility.isEmptyString(domainName.toString()))) {
                    countQuery.setParameter(STRINGS[46] + index, domainName.toString());
                }
                index++;
            }
        }
    
        Integer results = (int)((Long)countQuery.uniqueResult()).intValue();
        
        if (results == null) {
            return new EventsPageImpl();
        } // if

        // A non-positive pageSize falls back to 10 rows and a startPage below 1 to page 1. If the
        // requested page starts at or past the count, the page becomes results / pages + 1: with
        // 25 results, 10 rows and page 5, 25 <= 40, so page 3 is used and rows start at 20.
        int pages = pageSize;
        int startPageValue = startPage;
        if (pages <= 0) {
            pages = 10;
        }
        if (startPageValue < 1) {
            startPageValue = 1;
        }

        if (results <= (pages * (startPageValue - 1))) {
            startPageValue = (Integer.valueOf((results / pages))).intValue()+1;
        }

        int startValue = (startPageValue - 1) * pages;

        // Build Order by
        if ((sortField != null) && !"".equals(sortField)) {
            Order order;
            if (ascending) {
                order = Order.asc(sortField);
            } else {
                order = Order.desc(sortField);
            } // if

            queryBuilder.orderBy(order);
        } else {
            // Without a sort field the newest CREATE_DATE_KEYWORD values come first, the same
            // default as filterEvents.
            queryBuilder.orderBy(Order.desc(CREATE_DATE_KEYWORD));
        } // if

        // Limits are set only after the count query was taken, so the count covers all matching
        // rows.
        queryBuilder.setMaxResults(pages);
        queryBuilder.setFirstResult(startValue);
        Query eventsQuery = queryBuilder.getQuery();
        
        if (isFiltering) {
            int index = 1;
            for(Object domainName : domainNames) {
                if (domainName != null && !(StringUtility.isEmptyString(domainName.toString()))) {
                    eventsQuery.setParameter(STRINGS[46] + index, domainName.toString());
                }
                index++;
            }
        } // if
        
        List<Event> events = eventsQuery.list();        
        List<Event> eventList = new ArrayList<Event>();
        
        // Events whose hasEventCommodity is false are evicted from the session and left off the
        // page. A page can therefore hold fewer than pages entries, while numberOfPages still
        // follows the unfiltered count.
        for (Event event : events) {
            if (event.hasEventCommodity()) {
                eventList.add(event);
            } else {
                hbsession.evict(event);
            }
        } // for
        
        EventsPage page = new EventsPageImpl();
        page.setEvents(eventList);
        
        int numberOfPages;
        // This is the ceiling of results / pages: 25 results at 10 per page give 2 full pages plus
        // 1 for the remainder, so 3.
        if (results % pages > 0)
        {
            numberOfPages = (results / pages) + 1;
        }
        else
          numberOfPages = results / pages;

        page.setNumberOfPages(numberOfPages);
        
        return page;
    }

    @SuppressWarnings("unchecked")
    public SubscriptionsPage getPageOfRelatedSubscriptions(
            final SubscriptionDomain domain,
            final HashMap<String, List<String>> eventCriteriaValues,
            final PaginationSettings pagination,
            final List<Recipient> subscribedRecipients,
            final List<Person> subscribedPersons,
            final boolean duplicateFilter) {

        final int pageNumber = pagination.getCurrentPageNumber();
        final int pageSize = pagination.getDisplayListSize();
        // pageNumber is 1-based: page 1 starts at row 0, and page 3 at 10 per page starts at row
        // 20.
        int startValue = (pageNumber - 1) * pageSize;
        
        final Collection<Predicate> predicates = domain.getPredicates();
        
        String queryUsed = QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN;
        String countQueryUsed = COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN;

        if(duplicateFilter) {
            queryUsed = QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT;
            countQueryUsed = COUNT_QUERY_RELATED_SUBSCRIPTIONS_FOR_SUBSCRIPTION_DOMAIN_DISTINCT;
        }

        List<Object> params = new ArrayList<Object>();

        params.add(domain);
        
        // Each person adds one STRINGS[20] fragment and one positional parameter, in list order;
        // recipients follow the same pattern with STRINGS[23].
        if (subscribedPersons != null) {
            for (Person person : subscribedPersons) {
                queryUsed += STRINGS[20];
                countQueryUsed += STRINGS[20];
                params.add(person);
            }
        }
        if (subscribedRecipients != null) {
            for (Recipient recipient : subscribedRecipients) {
                queryUsed += STRINGS[23];
                countQueryUsed += STRINGS[23];
                params.add(recipient);
            }
        }
        
        // Predicate fragments are added only when eventCriteriaValues is non-empty. In that case
        // every predicate of the domain gets one, even those with no entry in the map.
        if (!eventCriteriaValues.isEmpty()) {
            String queryString = GENERIC_QUERY_MATCH_PREDICATE_VALUE;
            if (isDB2())
                queryString = DB2_QUERY_MATCH_PREDICATE_VALUE;

            for(Predicate pred : predicates) {
                String predicateName = pred.getName();
                // The parameter layout per predicate is the name twice, then name, value, name,
                // value for each value. A predicate with values v1 and v2 adds 2 + 8 = 10
                // parameters.
                params.add(predicateName);
                params.add(predicateName);
                List<String> valuesList = eventCriteriaValues.get(predicateName);
                // A predicate missing from the map is given a single empty-string value, so it
                // still contributes one value fragment and four parameters.
                if (valuesList == null) {
                    valuesList = new ArrayList<String>();
                    valuesList.add("");
                }

                String valuesPart = "";
                for(String value : valuesList) {
                    valuesPart += MessageFormat.format(QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_VALUE, queryString);
                    params.add(predicateName);
                    params.add(value);
                    params.add(predicateName);
                    params.add(value);
                }

                // MessageFormat fills argument 0 of QUERY_RELATED_SUBSCRIPTIONS_PREDICATE with the
                // any-value fragment and argument 1 with the joined value fragments; the same text
                // goes onto both queries.
                queryUsed += MessageFormat.format(
                        QUERY_RELATED_SUBSCRIPTIONS_PREDICATE,
                        QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_ANY_VALUE,
                        valuesPart);
                countQueryUsed += MessageFormat.format(
                        QUERY_RELATED_SUBSCRIPTIONS_PREDICATE,
                        QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_ANY_VALUE,
                        valuesPart);
            }
        }
        
        //
        // First execute the query for the count
        //
        Query q = getSession().createQuery(countQueryUsed);
        // Positional parameters are numbered from 0 in the order they were added to params.
        int parameterCount = 0;
        for (Object parameter : params) {
            q.setParameter(parameterCount, parameter);
            parameterCount++;
        }
        
        int subscriptionCount;
        // With one return type the count comes from uniqueResult; otherwise only the first row's
        // value is used. The value is cast to Long in both cases.
        if (q.getReturnTypes().length == 1)
        {
            subscriptionCount = ((Long)(q.uniqueResult())).intValue();
        }
        else
        {
            subscriptionCount = ((Long)q.list().get(0)).intValue();
        }
        
        // A start row beyond the count is pulled back to the count, which yields an empty page
        // rather than an error.
        if (startValue > subscriptionCount) {
            startValue = subscriptionCount;
        }
 
        Comparator<?> comparator = pagination.getComparator();
        // Ordering is appended to the row query only, never to the count query, and not at all
        // when duplicateFilter selects the distinct variant. The name comparator and any
        // unrecognised comparator both use STRINGS[25], and the domain comparator uses
        // STRINGS[21]. Direction is STRINGS[22] when the label equals STRINGS[24], otherwise
        // STRINGS[26].
        if (comparator != null && !duplicateFilter)
        {
            if (comparator.getClass().equals(SubscriptionImpl.getSubscriptionNameComparator().getClass()))
                queryUsed += STRINGS[25];
            else if (comparator.getClass().equals(SubscriptionImpl.getSubscriptionDomainComparator().getClass()))
                queryUsed += STRINGS[21];        
            else
                queryUsed += STRINGS[25];
            
            if (STRINGS[24].equals(pagination.getSortDirectionLabel()))
                queryUsed += STRINGS[22];
            else
                queryUsed += STRINGS[26];
        }
        
        //
        // Now execute the query for the pages of the subscriptions.
        //
        Query qp = getSession().createQuery(queryUsed);
        parameterCount = 0;
        for (Object parameter : params) {
            qp.setParameter(parameterCount, parameter);
            parameterCount++;
        }

        // Set the page limitations
        if (pageSize > 0) {
            // A non-positive pageSize leaves the row query unlimited, and first-result is set only
            // when the start row is positive.
            qp.setMaxResults(pageSize);
        }
        if (startValue > 0) {
            qp.setFirstResult(startValue);
        }

        SubscriptionsPage subscriptionsPage = getSubscriptionsPage(qp, pageSize);
        
        // The page count is the ceiling of count / pageSize, or 1 when pageSize is not positive:
        // 23 subscriptions at 10 per page give 2 + 1 = 3.
        int pageCount = 1;
        if (pageSize > 0) {
            pageCount = subscriptionCount / pageSize;
            if (subscriptionCount % pageSize > 0) {
                pageCount += 1;
            }
        }
        subscriptionsPage.setNumberOfPages(pageCount);
        subscriptionsPage.setNumberOfSubscriptions(subscriptionCount);
        return subscriptionsPage;
    }
    
    /**
     * Splits query rows into parallel lists. A single-entity query fills only subscriptions and
     * leaves recipients empty. Otherwise each row is an Object[] with a Subscription at element 0
     * and a Recipient at element 1, so both lists have equal length and matching positions.
     */
    private SubscriptionsPage getSubscriptionsPage(Query qp, int pageSize) {
        List<Subscription> subscriptions = new ArrayList<Subscription>(pageSize);
        List<Recipient> recipients = new ArrayList<Recipient>(pageSize);
        
        if (qp.getReturnTypes().length == 1)
            subscriptions.addAll(qp.list());
        else
            for (Object resultLine : qp.list()) {
                Object[] result = (Object[])resultLine;
                subscriptions.add((Subscription)result[0]);
                recipients.add((Recipient)result[1]);
            }
        
        SubscriptionsPage subscriptionsPage = new SubscriptionsPageImpl();
        subscriptionsPage.setSubscriptions(subscriptions);
        subscriptionsPage.setRecipients(recipients);
        
        return subscriptionsPage;
    }

    @Override
    public void reposessEvents(final Node fromNode, final Node toNode) {

        String query = REPOSESS_EVENTS;
        if (isPartitionPruneAvailable()) {
            query = REPOSESS_EVENTS_USE_PRUNE;
        }
        
        Query q  = getSession().createQuery(query);
        
        if (isPartitionPruneAvailable()) {
            String tableName = getTableName(EventImpl.class);
            q.setParameter(STRINGS[5], tableName);
        }

        if (fromNode == null) {
            q.setParameter(STRINGS[6],null, Hibernate.LONG); 
        } else {
            q.setParameter(STRINGS[6],fromNode); 
        }

        if (toNode == null) {
            q.setParameter(STRINGS[7],null, Hibernate.LONG);
        } else {
            q.setParameter(STRINGS[7],toNode);
        }

        q.executeUpdate();
    }

    @Override
    @SuppressWarnings("unchecked")
    public List<Event> getEventsByNode(Node node){
        Query q = getSession().createQuery(EVENTS_BY_NODE).setParameter(STRINGS[12], node);
        List<Event> list = q.list();
        return list;
    }
    
    @Override
    @SuppressWarnings("unchecked")
    public List<String> getIncidentsByNode(Node node) {
        Query q = getSession().createQuery(INCIDENTS_BY_NODE).setParameter(STRINGS[12], node);
        List<String> list = q.list();
        return list;
    }
    
    
    @Override
    @SuppressWarnings("unchecked")
    public List<String> getInactiveContinuationsByNode(final long nodeId, final int maxResults)
    {
        Query q = getSession().createQuery(GET_INACTIVE_CONTINUATIONS_BY_NODE);
        
        q.setParameter(STRINGS[1], new Date(), Hibernate.custom(TimestampUTCUserType.class));
        q.setParameter(STRINGS[0], nodeId);
        // limit results to maxResults
        if(maxResults>0)
            q.setMaxResults(maxResults);
        
        List list = q.list();
        if(list!=null && list.size()>0){
            
            List<String> continuationIds = new ArrayList<String>(list.size());
            
            for(int x=0;x<list.size();x++)
            {
                Object[] row = (Object[]) list.get(x);
                // check that element is not already in list
                if(!continuationIds.contains(row[0])){
                    continuationIds.add(row[0].toString());
                }
            }
            return continuationIds;
        }
        else
            return new ArrayList<String>();
    }
    
    @SuppressWarnings("unchecked")
    public List<EventDomain> getMessagingEventDomainsByOrg(Organization currentOrg){
        List<String> receiveMessageTypes = new ArrayList<String>();
        receiveMessageTypes.add(STRINGS[19]);
        receiveMessageTypes.add(STRINGS[17]);
        receiveMessageTypes.add(STRINGS[18]);

        Query q = getSession().createQuery(QUERY_EVENT_DOMAINS_WITH_MESSAGING);
        q.setEntity(STRINGS[16], currentOrg);
        q.setParameterList(STRINGS[15], receiveMessageTypes);
        return q.list();
    }

    @Override
    public EventDomain getEventDomain(final long domainId) {
        return (EventDomain) getHibernateTemplate()
                .get(EventDomainImpl.class, new Long(domainId));
    }

    @Override
    public void adoptOrphanedEvents(final long nodeId, final long dormantMillisecondCutoff) {

        final Date lastUpdateCutoffTime = 
                new Date(new Date().getTime() - dormantMillisecondCutoff);
        String query = ADOPT_ORPHANS;
        if (isPartitionPruneAvailable()) {
            query = ADOPT_ORPHANS_USE_PRUNE;
        }

        Query q = getSession().createQuery(query);
        q.setParameter(STRINGS[13], new Long(nodeId), Hibernate.LONG);
        q.setParameter(STRINGS[14], lastUpdateCutoffTime
                , Hibernate.custom(TimestampUTCUserType.class));
        
        if (isPartitionPruneAvailable()) {
            String tableName = getTableName(EventImpl.class);
            q.setParameter(STRINGS[5], tableName);
        }
        
        final int itemCount = q.executeUpdate();
        if (itemCount > 0) {
            getLogProxy()
                    .logDebug(LogMessages.ADOPT_ORPHANED_EVENTS, new Object[] {
                            itemCount});
        }

    } // adoptOrphanedEvents(long nodeId, long dormantMillisecondCutoff)

    @SuppressWarnings("unchecked")
    public List<Subscription> getRelatedSubscriptions(final Event sourceEvent) {

        Query q = getSession().createQuery(QUERY_ACTIVE_EVENT_DOMAIN_PREDICATES);
        q.setParameter(STRINGS[61], sourceEvent.getDomain());

        final List<Predicate> predicates = q.list();
        String query = QUERY_RELATED_SUBSCRIPTIONS;
        List<Object> params = new ArrayList<Object>();

        String queryString = GENERIC_QUERY_MATCH_PREDICATE_VALUE;
        if (isDB2())
            queryString = DB2_QUERY_MATCH_PREDICATE_VALUE;
        
        // Position 0 is the domain, bound before any predicate parameters; the remaining layout
        // matches getPageOfRelatedSubscriptions.
        params.add(sourceEvent.getDomain());

        for (Predicate pred : predicates) {
            String predName = pred.getName();
            String valuesPart = "";
            params.add(predName);
            params.add(predName);
            
            // get event value settings
            List<String> valuesList = sourceEvent.getEventCommodity().getStringListValue(predName);
            
            for (String value : valuesList) {
                valuesPart += MessageFormat.format(QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_VALUE, queryString);
                params.add(predName);
                params.add(value);
                params.add(predName);
                params.add(value);
            } // for
            
            query += MessageFormat.format(
                    QUERY_RELATED_SUBSCRIPTIONS_PREDICATE,
                    QUERY_RELATED_SUBSCRIPTIONS_PREDICATE_ANY_VALUE,
                    valuesPart);
        }

        Query qp = getSession().createQuery(query);

        int parameterCount = 0;
        for (Object parameter : params) {
            qp.setParameter(parameterCount, parameter);
            parameterCount++;
        }

        List<Subscription> queryList = qp.list();
        return queryList;
    }

    @Override
    public SubscriptionsPage getPageOfRelatedSubscriptions(
            final SubscriptionDomain subscriptionDomain,
            final HashMap<String, List<String>> eventCriteriaValues,
            final PaginationSettings pagination)
    {
        return getPageOfRelatedSubscriptions(subscriptionDomain, eventCriteriaValues, pagination, null, null, false);
    }

    /**
     * Saves a new Continuation for the incident and node and flushes at once, so the row reaches
     * the database before this returns, where the bulk delete queries below can see it.
     */
    public void addActiveContinuation(final String incidentId, final long nodeId){
        Continuation c = new Continuation();
        c.setIncidentId(incidentId);
        c.setNodeId(nodeId);
        getHibernateTemplate().save(c);
        getSession().flush();
    }
    
    /**
     * A bulk delete by incident id and node id. STRINGS[0] is the same node parameter name the
     * other continuation queries use.
     */
    public void removeActiveContinuation(final String incidentId, final long nodeId){
        Query q = getSession().createQuery(DELETE_ACTIVE_CONTINUATIONS_BY_INCIDENT);
        q.setParameter(STRINGS[55], incidentId);
        q.setParameter(STRINGS[0], nodeId);
        q.executeUpdate();
    }

    public void removeAllActiveContinuations(final long nodeId){
        Query q = getSession().createQuery(DELETE_ACTIVE_CONTINUATIONS_BY_NODE);
        q.setParameter(STRINGS[0], nodeId);
        q.executeUpdate();
    }

    @SuppressWarnings("unchecked")
    public Long getEventOwner(final long eventDomainId) {
        List<Long> result;
        Query q = getSession().createQuery(EVENT_OWNER);
        q.setParameter(STRINGS[57], eventDomainId);
        result = q.list();
        if(result == null || result.isEmpty())
            return null;
        else
            return result.get(0);
    }

    /**
     * Expects exactly one row: uniqueResult throws when several match, and a missing row yields
     * null, which cannot be unboxed to long.
     */
    public long getEventIdByPersonNotificationId(final long pnotId) {
        Query q = getSession().createQuery(QUERY_EVENT_ID_BY_PERSON_NOTIFICATION_ID);
        q.setParameter(STRINGS[60], pnotId);
        return (Long)q.uniqueResult();
    }
    
    /**
     * Reads the database product name from the JDBC connection metadata on every call and checks
     * whether it contains STRINGS[59]. A SQLException goes to ExceptionLogging with ajc$tjp_2 and
     * is rethrown as TelviRoDatabaseAccessException.
     */
    private boolean isDB2() {
        try {
            
            return getSession().connection().getMetaData().getDatabaseProductName().contains(STRINGS[59]);
        } catch (SQLException e) {
            ExceptionLogging.aspectOf()
                    .ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_2);
            throw new TelviRoDatabaseAccessException(e);
        }
    }

    /**
     * Return the log proxy.
     * 
     * @return The log proxy.
     */
    private LogProxy getLogProxy() {
        return logProxy;
    }

    // First step of decoding a masked literal: single-character literals get an extra mask.
    private static char[] unmask(String s) {
        // toCharArray returns a new array, so the in-place XOR in decode never alters the source
        // literal. Only a one-character input gets the extra XOR with 0x13 first.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x13;
        }
        return chars;
    }

    // Second step of decoding a masked literal: XOR with a repeating five-value mask.
    private static String decode(char[] chars) {
        // Each character's value depends only on its position modulo 5; XOR is its own inverse, so
        // applying the same values again would restore the input.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 35;
                    break;
                case 1:
                    mask = 40;
                    break;
                case 2:
                    mask = 66;
                    break;
                case 3:
                    mask = 113;
                    break;
                default:
                    mask = 19;
                    break;
            }
            chars[i] ^= mask;
        }
        // intern returns the JVM's canonical instance, so equal decoded texts share one String
        // object.
        return new String(chars).intern();
    }
}

/*
 * Provides Hibernate-backed data access, through Spring's HibernateDaoSupport, for event domains,
 * their predicates, subscription domains and subscriptions. Single records are loaded by primary
 * key through HibernateTemplate.get, and lists come from HQL or native SQL whose text and
 * parameter names sit in static strings that are unmasked when the class initializes. Writes use
 * saveOrUpdate. Removal cascades from an event domain to its subscription domains and on to their
 * subscriptions, mostly by setting deleted flags, and it evicts related second-level cache
 * collections after saves. The paged listings share one pattern: count, clamp the offset, fetch
 * one page, derive the page count and wrap the result in the inner SubscriptionsPageImpl. Some
 * listings enable a session filter first and disable it in a finally block.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.dao.DynamicTeamDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.SubscriptionDAO;
import com.mitebex.apex.dao.SubscriptionsPage;
import com.mitebex.apex.dao.hibernate.util.TelviRoQueryBuilder;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil.HibernateQueryParameter;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.EventDomainImpl;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.PredicateImpl;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.model.SubscriptionDomainImpl;
import com.mitebex.apex.model.SubscriptionImpl;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.HibernateSearchCriteriaImpl;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.classic.Session;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Hibernate implementation of {@link SubscriptionDAO}.
 * 
 */
public class SubscriptionDAOImpl extends HibernateDaoSupport implements SubscriptionDAO {
    /**
     * Log proxy for instances of this class.
     */
    private LogProxy logProxy = new LogProxy(this.getClass());

    // Query strings; they are stored masked and unmasked when the class is loaded.
    private static final String QUERY_CHECK_IF_SUBSCRIPTION_DOMAIN_NAME_EXISTS;

    private static final String QUERY_CHECK_IF_SUBSCRIPTION_NAME_EXISTS;

    private static final String QUERY_CHECK_IF_EVENT_DOMAIN_NAME_EXISTS;

    private static final String QUERY_ALL_SUBSCRIPTION_DOMAINS;

    private static final String QUERY_COUNT_ACTIVE_SYSTEM_SUBSCRIPTION_DOMAINS;

    private static final String QUERY_ALL_MANAGED_SUBSCRIPTION_DOMAINS;

    private static final String QUERY_ALL_SELF_MANAGED_SUBSCRIPTION_DOMAINS;

    private static final String QUERY_ALL_SUBSCRIPTION_DOMAINS_WITH_PREDICATE;

    private static final String QUERY_ALL_SUBSCRIPTION_DOMAINS_BY_NAME;

    private static final String CLAUSE_BY_ROLE;

    private static final String QUERY_ALL_SUBSCRIPTION_DOMAINS_BY_ADMIN_GROUP;

    private static final String QUERY_MANAGED_SUBSCRIPTION_DOMAINS_BY_ADMIN_GROUP;

    private static final String QUERY_SELF_MANAGED_SUBSCRIPTION_DOMAINS_BY_ADMIN_GROUP;

    private static final String QUERY_ALL_SUBSCRIPTIONS;

    private static final String QUERY_ALL_SUBSCRIPTIONS_BY_ROLES;

    private static final String COUNT_QUERY_ALL_SUBSCRIPTIONS_BY_ROLES;

    private static final String QUERY_ALL_SUBSCRIPTIONS_BY_RECIPIENT;

    private static final String QUERY_SELF_SUBSCRIPTIONS_FOR_USER;

    private static final String ORDER_FOR_SUBS;

    private static final String QUERY_ALL_MANAGED_SUBSCRIPTIONS;

    private static final String QUERY_ALL_MANAGED_SUBSCRIPTIONS_BY_SUBSCRIPTION_DOMAIN;

    private static final String COUNT_QUERY_ALL_MANAGED_SUBSCRIPTIONS;

    private static final String COUNT_QUERY_ALL_MANAGED_SUBSCRIPTIONS_BY_SUBSCRIPTION_DOMAIN;

    private static final String QUERY_MANAGED_SUBSCRIPTIONS_FOR_USER;

    private static final String QUERY_SUBSCRIPTIONS_FOR_MANAGER;

    private static final String COUNT_QUERY_MANAGED_SUBSCRIPTIONS_FOR_USER;

    private static final String QUERY_SELF_SUBSCRIPTIONS_BY_RECIPIENT;

    private static final String QUERY_ASSIGNED_SUBSCRIPTIONS_BY_RECIPIENT;

    private static final String QUERY_ALL_SUBSCRIPTION_DOMAINS_BY_SUBSCRIPTION;

    private static final String QUERY_EVENT_DOMAINS;

    private static final String QUERY_EVENT_DOMAINS_BY_ORG;

    private static final String QUERY_ORDERED_EVENT_DOMAIN_BY_ORG;

    private static final String QUERY_DEFAULT_EVENT_DOMAINS;

    private static final String QUERY_DEFAULT_EVENT_DOMAIN;

    private static final String QUERY_EVENT_DOMAINS_BY_NAME;

    private static final String QUERY_COUNT_ACTIVE_SYSTEM_EVENT_DOMAINS;

    private static final String QUERY_FIND_EVENT_DOMAIN_IN_ORG_BY_EXTERNAL_KEY;

    private static final String QUERY_FIND_PREDICATE_BY_EXTERNAL_KEY;

    private static final String QUERY_FIND_EVENT_DOMAIN_WITH_PREDICATE;

    private static final String QUERY_ALL_PREDICATE_IDS_IN_ORG;

    private static final String QUERY_SUBSCRIPTIONS_FOR_RECIPIENT;

    private static final String COUNT_QUERY_SUBSCRIPTIONS_FOR_RECIPIENT;

    private static final String QUERY_IS_UNIQUE_PREDICATE_NAME;

    private static final String QUERY_SUBSCRIPTION_BY_ID_IN_ORG;

    /**
     * Collaborator injected through setDynamicTeamDAO. getAssignedSubscriptions and
     * getSubscriptionDomainsByPerson read it through the getter to find a person's dynamic team
     * memberships, so it must be set before either of them runs.
     */
    private DynamicTeamDAO dynamicTeamDAO;

    /** Parameter names, filter names, cache regions and query fragments, stored masked. */
    private static final String[] strings;

    static {
        // Every constant goes through unmaskChars and then unmask. No assignment depends on
        // another, so their order here does not matter. The JVM runs this block once, at class
        // initialization, before any instance method can use the constants.
        COUNT_QUERY_ALL_SUBSCRIPTIONS_BY_ROLES = unmask(unmaskChars(""));
        QUERY_SUBSCRIPTIONS_FOR_MANAGER = unmask(unmaskChars(""));
        QUERY_FIND_EVENT_DOMAIN_IN_ORG_BY_EXTERNAL_KEY = unmask(unmaskChars(""));
        QUERY_SELF_MANAGED_SUBSCRIPTION_DOMAINS_BY_ADMIN_GROUP = unmask(unmaskChars(""));
        QUERY_ALL_PREDICATE_IDS_IN_ORG = unmask(unmaskChars(""));
        QUERY_SELF_SUBSCRIPTIONS_FOR_USER = unmask(unmaskChars(""));
        QUERY_SELF_SUBSCRIPTIONS_BY_RECIPIENT = unmask(unmaskChars(""));
        COUNT_QUERY_MANAGED_SUBSCRIPTIONS_FOR_USER = unmask(unmaskChars(""));
        QUERY_ALL_SUBSCRIPTION_DOMAINS_BY_ADMIN_GROUP = unmask(unmaskChars(""));
        QUERY_EVENT_DOMAINS = unmask(unmaskChars(""));
        ORDER_FOR_SUBS = unmask(unmaskChars(""));
        QUERY_SUBSCRIPTION_BY_ID_IN_ORG = unmask(unmaskChars(""));
        COUNT_QUERY_SUBSCRIPTIONS_FOR_RECIPIENT = unmask(unmaskChars(""));
        QUERY_EVENT_DOMAINS_BY_NAME = unmask(unmaskChars(""));
        QUERY_ALL_SUBSCRIPTION_DOMAINS_BY_SUBSCRIPTION = unmask(unmaskChars(""));
        QUERY_ASSIGNED_SUBSCRIPTIONS_BY_RECIPIENT = unmask(unmaskChars(""));
        QUERY_DEFAULT_EVENT_DOMAIN = unmask(unmaskChars(""));
        QUERY_DEFAULT_EVENT_DOMAINS = unmask(unmaskChars(""));
        QUERY_FIND_PREDICATE_BY_EXTERNAL_KEY = unmask(unmaskChars(""));
        QUERY_FIND_EVENT_DOMAIN_WITH_PREDICATE = unmask(unmaskChars(""));
        QUERY_IS_UNIQUE_PREDICATE_NAME = unmask(unmaskChars(""));
        QUERY_COUNT_ACTIVE_SYSTEM_SUBSCRIPTION_DOMAINS = unmask(unmaskChars(""));
        COUNT_QUERY_ALL_MANAGED_SUBSCRIPTIONS = unmask(unmaskChars(""));
        QUERY_ALL_SELF_MANAGED_SUBSCRIPTION_DOMAINS = unmask(unmaskChars(""));
        CLAUSE_BY_ROLE = unmask(unmaskChars(""));
        QUERY_MANAGED_SUBSCRIPTIONS_FOR_USER = unmask(unmaskChars(""));
        QUERY_CHECK_IF_SUBSCRIPTION_DOMAIN_NAME_EXISTS = unmask(unmaskChars(""));
        QUERY_EVENT_DOMAINS_BY_ORG = unmask(unmaskChars(""));
        QUERY_CHECK_IF_EVENT_DOMAIN_NAME_EXISTS = unmask(unmaskChars(""));
        QUERY_ALL_MANAGED_SUBSCRIPTION_DOMAINS = unmask(unmaskChars(""));
        QUERY_ALL_SUBSCRIPTION_DOMAINS_WITH_PREDICATE = unmask(unmaskChars(""));
        QUERY_ORDERED_EVENT_DOMAIN_BY_ORG = unmask(unmaskChars(""));
        QUERY_ALL_MANAGED_SUBSCRIPTIONS = unmask(unmaskChars(""));
        QUERY_CHECK_IF_SUBSCRIPTION_NAME_EXISTS = unmask(unmaskChars(""));
        QUERY_MANAGED_SUBSCRIPTION_DOMAINS_BY_ADMIN_GROUP = unmask(unmaskChars(""));
        QUERY_ALL_SUBSCRIPTIONS_BY_RECIPIENT = unmask(unmaskChars(""));
        QUERY_ALL_SUBSCRIPTIONS_BY_ROLES = unmask(unmaskChars(""));
        QUERY_ALL_SUBSCRIPTION_DOMAINS = unmask(unmaskChars(""));
        QUERY_ALL_SUBSCRIPTIONS = unmask(unmaskChars(""));
        QUERY_ALL_SUBSCRIPTION_DOMAINS_BY_NAME = unmask(unmaskChars(""));
        QUERY_ALL_MANAGED_SUBSCRIPTIONS_BY_SUBSCRIPTION_DOMAIN = unmask(unmaskChars(""));
        QUERY_COUNT_ACTIVE_SYSTEM_EVENT_DOMAINS = unmask(unmaskChars(""));
        COUNT_QUERY_ALL_MANAGED_SUBSCRIPTIONS_BY_SUBSCRIPTION_DOMAIN = unmask(unmaskChars(""));
        QUERY_SUBSCRIPTIONS_FOR_RECIPIENT = unmask(unmaskChars(""));

        // The methods below reach these values only by array index: strings[1] binds the
        // organization id in many queries, and strings[12] binds a recipient id. Inserting or
        // reordering entries would silently shift every later index, so new values belong at the
        // end. The trailing numbers record each position.
        strings = new String[] {
                unmask(unmaskChars("")), // 0
                unmask(unmaskChars("")), // 1
                unmask(unmaskChars("")), // 2
                unmask(unmaskChars("")), // 3
                unmask(unmaskChars("")), // 4
                unmask(unmaskChars("")), // 5
                unmask(unmaskChars("")), // 6
                unmask(unmaskChars("")), // 7
                unmask(unmaskChars("")), // 8
                unmask(unmaskChars("")), // 9
                unmask(unmaskChars("")), // 10
                unmask(unmaskChars("")), // 11
                unmask(unmaskChars("")), // 12
                unmask(unmaskChars("")), // 13
                unmask(unmaskChars("")), // 14
                unmask(unmaskChars("")), // 15
                unmask(unmaskChars("")), // 16
                unmask(unmaskChars("")), // 17
                unmask(unmaskChars("")), // 18
                unmask(unmaskChars("")), // 19
                unmask(unmaskChars("")), // 20
                unmask(unmaskChars("")), // 21
                unmask(unmaskChars("")), // 22
                unmask(unmaskChars("")), // 23
                unmask(unmaskChars("")), // 24
                unmask(unmaskChars("")), // 25
                unmask(unmaskChars("")), // 26
                unmask(unmaskChars("")), // 27
                unmask(unmaskChars("")), // 28
                unmask(unmaskChars("")), // 29
                unmask(unmaskChars("")), // 30
                unmask(unmaskChars("")), // 31
                unmask(unmaskChars("")), // 32
                unmask(unmaskChars("")), // 33
                unmask(unmaskChars("")), // 34
                unmask(unmaskChars("")), // 35
                unmask(unmaskChars("")), // 36
                unmask(unmaskChars("")), // 37
                unmask(unmaskChars("")), // 38
                unmask(unmaskChars("")), // 39
                unmask(unmaskChars("")), // 40
                unmask(unmaskChars("")), // 41
                unmask(unmaskChars("")), // 42
                unmask(unmaskChars("")), // 43
                unmask(unmaskChars("")), // 44
                unmask(unmaskChars("")), // 45
                unmask(unmaskChars("")) // 46
        };
    }

    /**
     * Returns the Dynamic Team DAO.
     * 
     * 
     * @return The Dynamic Team DAO.
     */
    public DynamicTeamDAO getDynamicTeamDAO() {
        // Callers in this class go through this getter rather than the field, so it returns null
        // until setDynamicTeamDAO has been called.
        return dynamicTeamDAO;
    }

    /**
     * Sets the Dynamic Team DAO.
     * 
     * 
     * @param dynamicTeamDAO
     *            the Dynamic Team DAO
     */
    public void setDynamicTeamDAO(DynamicTeamDAO dynamicTeamDAO) {
        // Setter injection point for the collaborator that supplies dynamic team memberships.
        this.dynamicTeamDAO = dynamicTeamDAO;
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#saveOrUpdateEventDomain(com.mitebex.apex.model.EventDomain)
     */
    public void saveOrUpdateEventDomain(EventDomain eventDomain) {
        // A null domain is ignored without error, and nothing is saved or evicted.
        if (eventDomain != null) {
            // The save happens before the cache evictions, so the evicted collections are reloaded
            // on their next read and reflect the saved state.
            getHibernateTemplate().saveOrUpdate(eventDomain);
            // Get Organization to clear hibernate-level cache on it
            Organization organization = eventDomain.getOrganization();

            // Evict the cached collections related to this event domain and its organization.
            this.getSessionFactory().evictCollection(strings[22], eventDomain.getId());
            // Each evictCollection call removes one cached collection, named by its role and
            // identified by its owner's key. The roles at indices 22 and 24 are keyed by this
            // domain's id, and the next call clears the role at index 23 under the organization's
            // id. saveOrUpdateSubscriptionDomain evicts the same roles 24 and 23.
            this.getSessionFactory().evictCollection(strings[24], eventDomain.getId());
            // The organization must not be null here, or this dereference throws a
            // NullPointerException after the save has already been issued.
            this.getSessionFactory().evictCollection(strings[23], organization.getId());
        }
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#setDefaultEventDomain(java.lang.String,
     *      com.mitebex.apex.model.EventDomain)
     */
    public void setDefaultEventDomain(final String organizationId, final EventDomain eventDomain) {

        // The given domain is saved only when its flag actually changes. A domain that is already
        // the default skips the write but still goes through the clean-up loop below.
        if (!eventDomain.isDefaultDomain()) {
            eventDomain.setDefaultDomain(true); // Make this domain the default

            getHibernateTemplate().saveOrUpdate(eventDomain);
        }

        // Get all existing defaults of the organization and unset all but the given one
        Collection<EventDomain> eventDomains = this.getDefaultEventDomains(organizationId);
        // The query runs after the given domain was saved, so the given domain can appear among
        // the defaults. The id comparison keeps it set, and each other default is switched off and
        // saved. Afterwards the organization holds one default, assuming the given domain belongs
        // to it.
        for (EventDomain eventDomain2 : eventDomains) {
            if (eventDomain2.getId() != eventDomain.getId()) // make sure it doesn't match the current one.
            {
                eventDomain2.setDefaultDomain(false);
                getHibernateTemplate().saveOrUpdate(eventDomain2);
            }
        }
    }

    /**
     * The organization id is bound as positional parameter 0. Long.parseLong throws
     * NumberFormatException for a null or non-numeric string.
     */
    private Collection<EventDomain> getDefaultEventDomains(String collectionId) {
        return getSession().createQuery(QUERY_DEFAULT_EVENT_DOMAINS).setLong(0, Long.parseLong(collectionId)).list();
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getDefaultEventDomain(long)
     */
    public EventDomain getDefaultEventDomain(long id) {
        // This is a named-parameter query. strings[1] is the organization-id parameter name reused
        // across most queries in this class.
        Query query = getSession().createQuery(QUERY_DEFAULT_EVENT_DOMAIN);
        query.setLong(strings[1], id);
        // Limiting the query to one row keeps uniqueResult from throwing when more than one domain
        // is flagged as default. It returns the first row, or null when the organization has none.
        query.setMaxResults(1);

        return (EventDomain) query.uniqueResult();
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getEventDomain(java.lang.String)
     */
    public EventDomain getEventDomain(String id) {
        // Parses the id and delegates to the long overload. A null or non-numeric id throws
        // NumberFormatException.
        return this.getEventDomain(Long.parseLong(id));
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getEventDomains(java.util.Collection)
     */
    public Collection<EventDomain> getEventDomains(Collection<String> ids) {
        // Ids with no matching row are skipped because get returns null for them, so the result
        // can be shorter than the input. It follows the input's iteration order, and a repeated id
        // adds the same session instance twice.
        Collection<EventDomain> eds = new ArrayList<EventDomain>();
        for (Iterator it = ids.iterator(); it.hasNext();) {
            EventDomain eventDomain = getEventDomain((String) it.next());
            if (eventDomain != null)
                eds.add(eventDomain);
        }
        return eds;
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getEventDomain(long)
     */
    public EventDomain getEventDomain(long id) {
        // HibernateTemplate.get looks in the session first and otherwise queries by key. It
        // returns null rather than a proxy when no row exists.
        return (EventDomain) getHibernateTemplate().get(EventDomainImpl.class, Long.valueOf(id));
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getEventDomainPredicate(long)
     */
    public Predicate getEventDomainPredicate(long id) {
        return (Predicate) getHibernateTemplate().get(PredicateImpl.class, Long.valueOf(id));
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getEventDomainByName(java.lang.String, long)
     */
    public EventDomain getEventDomainByName(String name, long organizationId) {
        // A null name short-circuits to null without querying. Otherwise the name and organization
        // are bound by name, and the one-row limit keeps uniqueResult from failing on duplicate
        // names.
        EventDomain result = null;
        if (name != null) {
            Query query = getSession().createQuery(QUERY_EVENT_DOMAINS_BY_NAME);
            query.setString(strings[36], name);
            query.setLong(strings[1], organizationId);
            query.setMaxResults(1);
            result = (EventDomain) query.uniqueResult();
        }
        return result;
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getAllEventDomains(java.lang.String)
     */
    public Collection<EventDomain> getAllEventDomains(final String organizationId) {
        // Parses then boxes the id so that the Long overload below is selected.
        Long long1 = Long.valueOf(Long.parseLong(organizationId));
        return this.getAllEventDomains(long1);
    }

    /**
     * Gets the all event domains.
     * 
     * 
     * @param organizationId
     *            the organization id
     * 
     * @return the all event domains
     */
    public Collection<EventDomain> getAllEventDomains(final Long organizationId) {
        // Runs the organization query with its single positional parameter. The raw List cast is
        // what lets the untyped find result be returned as a typed collection.
        return (List) getHibernateTemplate().find(QUERY_EVENT_DOMAINS_BY_ORG, organizationId);
    }

    public Collection<Long> getAllEventDomainPredicateIDsInOrg(final long organizationId) {
        // Returns only predicate identifiers, not entities, for the organization bound under
        // strings[1].
        Query query = getSession().createQuery(QUERY_ALL_PREDICATE_IDS_IN_ORG);
        query.setParameter(strings[1], Long.valueOf(organizationId));
        return query.list();
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getEventDomainInOrgByExternalKey(long, java.lang.String)
     */
    public EventDomain getEventDomainInOrgByExternalKey(long organizationId, String externalKey) {
        // The organization id and the external key (strings[0]) are both bound. uniqueResult
        // returns null for no match and throws Hibernate's NonUniqueResultException if several
        // domains share the key in that organization.
        Query query = getSession().createQuery(QUERY_FIND_EVENT_DOMAIN_IN_ORG_BY_EXTERNAL_KEY);
        query.setParameter(strings[1], Long.valueOf(organizationId));
        query.setParameter(strings[0], externalKey);
        return (EventDomain) query.uniqueResult();
    }

    public Predicate getPredicateByExternalKey(String externalKey, long organizationId) {
        // Mirrors getEventDomainInOrgByExternalKey for predicates, using the same two parameter
        // names. The same null-or-single-row rule applies to the result.
        Query query = getSession().createQuery(QUERY_FIND_PREDICATE_BY_EXTERNAL_KEY);
        query.setParameter(strings[1], Long.valueOf(organizationId));
        query.setParameter(strings[0], externalKey);
        return (Predicate) query.uniqueResult();
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getEventDomainWithPredicate(com.mitebex.apex.model.Predicate)
     */
    public EventDomain getEventDomainWithPredicate(Predicate predicate) {
        // The predicate is bound as an entity under strings[39], the same parameter name that
        // getSubscriptionDomainsWithPredicate uses. Null means no event domain references it.
        final Query query = this.getSession().createQuery(QUERY_FIND_EVENT_DOMAIN_WITH_PREDICATE);
        query.setParameter(strings[39], predicate);
        return (EventDomain) query.uniqueResult();
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#removeEventDomains(java.lang.String, java.util.Collection)
     */
    public void removeEventDomains(final String organizationId, final Collection<String> ids) {
        // Ids are resolved through getEventDomains, so unknown ids are dropped before removal and
        // only the ids decide what is removed.
        Collection<EventDomain> collection = getEventDomains(ids);
        for (EventDomain eventDomain : collection) {
            removeEventDomain(eventDomain);
        }
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#removeEventDomain(com.mitebex.apex.model.EventDomain)
     */
    public void removeEventDomain(final EventDomain eventDomain) {
        // Subscription domains are removed first, each one cascading to its subscriptions, before
        // this domain is flagged as deleted.
        Collection<SubscriptionDomain> subscriptionDomains = eventDomain.getSubscriptionDomains();
        for (SubscriptionDomain subscriptionDomain : subscriptionDomains) {
            removeSubscriptionDomain(subscriptionDomain);
        }
        // Only the in-memory flag is set here; this method issues no save of its own for the event
        // domain.
        eventDomain.setIsDeleted(true);

        if (eventDomain.isDefaultDomain()) // For a default domain we should assign another domain as default
        {// when the default is deleted
            // When the deleted domain was the default, another domain of the same organization is
            // promoted. Passing a Long selects the private one-argument overload, not the public
            // (String, EventDomain) one.
            setDefaultEventDomain(Long.valueOf(eventDomain.getOrganization().getId()));
        }
    }

    private void setDefaultEventDomain(Long organizationId) {
        // Get the first event domain and set it as default.
        EventDomain eventDomain = getFirstEventDomain(organizationId);
        eventDomain.setDefaultDomain(true);
        getHibernateTemplate().saveOrUpdate(eventDomain);
    }

    private EventDomain getFirstEventDomain(Long organizationId) {
        // Positional parameter 0 is the organization id. Limiting the ordered query to one row
        // makes uniqueResult return its first row.
        return (EventDomain) getSession().createQuery(QUERY_ORDERED_EVENT_DOMAIN_BY_ORG).setLong(0, organizationId.longValue())
                .setMaxResults(1).uniqueResult();
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#removeSubscriptionDomains(java.util.Collection)
     */
    public void removeSubscriptionDomains(final Collection<String> ids) {
        // Unknown ids are dropped by getSubscriptionDomains, and each domain found is then removed
        // through the same cascade as in removeEventDomain.
        Collection<SubscriptionDomain> collection = getSubscriptionDomains(ids);
        for (SubscriptionDomain subscriptionDomain : collection) {
            removeSubscriptionDomain(subscriptionDomain);
        }

    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#removeSubscriptionDomain(com.mitebex.apex.model.SubscriptionDomain)
     */
    public void removeSubscriptionDomain(final SubscriptionDomain subscriptionDomain) {
        // A null domain is rejected with the project's invalid-argument exception, built from a
        // logged message.
        if (subscriptionDomain == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_SUB_REMOVE));
        }
        // Ensure subscriptions are marked deleted and the subscription domain is marked deleted.
        getHibernateTemplate().saveOrUpdate(subscriptionDomain);
        Collection<Subscription> subscriptions = subscriptionDomain.getSubscriptions();
        for (Iterator it = subscriptions.iterator(); it.hasNext();) {
            // Each subscription is flagged as deleted, and its time frame is deleted outright,
            // through removeSubscription.
            removeSubscription((Subscription) it.next());
        }
        // The domain is taken out of its parent event domain's collection before being flagged, so
        // that collection no longer lists it.
        subscriptionDomain.getEventDomain().removeSubscriptionDomain(subscriptionDomain);
        subscriptionDomain.setIsDeleted(true);
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getSubscriptionDomain(java.lang.String)
     */
    public SubscriptionDomain getSubscriptionDomain(String id) {
        // Parses the id and delegates. A null or non-numeric string throws NumberFormatException.
        return getSubscriptionDomain(Long.parseLong(id));
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getSubscriptionDomains(java.util.Collection)
     */
    public Collection<SubscriptionDomain> getSubscriptionDomains(Collection<String> ids) {
        Collection<SubscriptionDomain> sds = new ArrayList<SubscriptionDomain>();
        for (Iterator it = ids.iterator(); it.hasNext();) {
            SubscriptionDomain subscriptionDomain = getSubscriptionDomain((String) it.next());
            if (subscriptionDomain != null)
                sds.add(subscriptionDomain);
        }
        return sds;
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getSubscriptionDomainsForRoles(java.util.Collection)
     */
    public Collection<SubscriptionDomain> getSubscriptionDomainsForRoles(Collection<AdministrativeGroup> roles) {
        // A null collection is rejected. The roles are bound as a list parameter under
        // strings[11], the administrative-group parameter name shared by the role-based queries.
        if (roles == null) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_ROLE));
        }
        Query query = getSession().createQuery(QUERY_ALL_SUBSCRIPTION_DOMAINS_BY_ADMIN_GROUP);
        query.setParameterList(strings[11], roles);
        return query.list();
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getSubscriptionDomainByName(Organization, java.lang.String)
     */
    public SubscriptionDomain getSubscriptionDomainByName(Organization organization, String name) {
        // A null name is rejected, while the organization is bound as an entity without a check.
        // uniqueResult throws if several domains match.
        if (name == null) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_SUB_NAME));
        }
        Query query = getSession().createQuery(QUERY_ALL_SUBSCRIPTION_DOMAINS_BY_NAME);
        query.setParameter(strings[36], name);
        query.setParameter(strings[10], organization);
        return (SubscriptionDomain) query.uniqueResult();
    }

    @SuppressWarnings("unchecked")
    public Collection<SubscriptionDomain> getSubscriptionDomainsBySubscriptions(Collection<String> subscriptionIds) {
        // getLongIds turns the ids into a HashSet of Longs, so duplicate ids collapse and a
        // non-numeric id throws NumberFormatException before any query runs. The result is copied
        // into a new list.
        final Collection<SubscriptionDomain> subscriptionDomains = new ArrayList<SubscriptionDomain>();
        final List<SubscriptionDomain> subscriptionDomain = getSession().createQuery(QUERY_ALL_SUBSCRIPTION_DOMAINS_BY_SUBSCRIPTION)
                .setParameterList(strings[27], getLongIds(subscriptionIds)).list();
        if (subscriptionDomain != null) {
            subscriptionDomains.addAll(subscriptionDomain);
        }

        return subscriptionDomains;
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getSubscriptionDomain(long)
     */
    public SubscriptionDomain getSubscriptionDomain(long id) {
        // Primary-key load that returns null when no row exists.
        return (SubscriptionDomain) getHibernateTemplate().get(SubscriptionDomainImpl.class, Long.valueOf(id));
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#saveOrUpdateSubscriptionDomain(com.mitebex.apex.model.SubscriptionDomain)
     */
    public void saveOrUpdateSubscriptionDomain(SubscriptionDomain subscriptionDomain) {
        // A null domain is ignored. A non-null one must have an event domain with an organization,
        // or the reads below throw NullPointerException after the save.
        if (subscriptionDomain != null) {
            getHibernateTemplate().saveOrUpdate(subscriptionDomain);
            // Get Event Domain and Organization to clear hibernate-level cache on them
            EventDomain eventDomain = subscriptionDomain.getEventDomain();
            Organization organization = subscriptionDomain.getEventDomain().getOrganization();

            // Evict the cached collections related to this subscription domain, its event domain and its organization.
            this.getSessionFactory().evictCollection(strings[40], subscriptionDomain.getId());
            this.getSessionFactory().evictCollection(strings[41], subscriptionDomain.getId());
            this.getSessionFactory().evictCollection(strings[24], eventDomain.getId());
            this.getSessionFactory().evictCollection(strings[23], organization.getId());
        }
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#saveOrUpdateSubscription(com.mitebex.apex.model.Subscription)
     */
    public void saveOrUpdateSubscription(Subscription subscription) {
        // A null subscription is ignored. Unlike the domain save methods, no cache eviction
        // follows.
        if (subscription != null) {
            getHibernateTemplate().saveOrUpdate(subscription);
        }
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#attachSubscription(com.mitebex.apex.model.Subscription)
     */
    public Subscription attachSubscription(final Subscription subscription) {
        // A null subscription is rejected with a could-not-save exception. Otherwise the
        // subscription is first reattached through saveOrUpdate.
        if (subscription == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_SUB_ATTA));
        }
        try {
            getHibernateTemplate().saveOrUpdate(subscription);
            return subscription;

        } catch (DataAccessException e) {
            // If Spring translates the failure into a DataAccessException, the state is merged
            // instead. merge returns a session-managed copy, not the argument, so callers must
            // continue with the returned object.
            return mergeSubscription(subscription);
        }
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#attachPredicate(com.mitebex.apex.model.Predicate)
     */
    public Predicate attachPredicate(Predicate predicate) {
        // Same attach-or-merge pattern as attachSubscription, but a null predicate raises an
        // invalid-argument exception instead.
        if (predicate == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_PER_ATTA));
        }
        try {
            getHibernateTemplate().saveOrUpdate(predicate);
            return predicate;

        } catch (DataAccessException e) {
            // The merged copy is returned, and any further changes must be made on it rather than
            // on the argument.
            return getHibernateTemplate().merge(predicate);
        }
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#persistSubscription(com.mitebex.apex.model.Subscription)
     */
    public void persistSubscription(final Subscription subscription) {
        // flush all objects to database
        getHibernateTemplate().flush();
        // clear Hibernate cache so it doesn't matter if we save the object twice
        getHibernateTemplate().clear();
    }

    /**
     * Creates a collection of longs from a collection of Strings.
     * 
     * 
     * @param ids
     *            The collection of IDs to convert.
     * 
     * @return The collection of IDs as longs.
     */
    private Collection<Long> getLongIds(Collection<String> ids) {
        // Collecting into a HashSet drops duplicates and loses the input order. Long.valueOf
        // throws NumberFormatException for a non-numeric id.
        Collection<Long> longs = new HashSet<Long>();
        for (Iterator it = ids.iterator(); it.hasNext();) {
            String s = (String) it.next();
            longs.add(Long.valueOf(s));
        }
        return longs;
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#removeSubscriptions(java.util.Collection)
     */
    public void removeSubscriptions(final Collection<String> ids) {
        // Unknown ids are dropped by getSubscriptions, and each subscription found is removed
        // individually.
        Collection<Subscription> collection = getSubscriptions(ids);
        for (Subscription subscription : collection) {
            removeSubscription(subscription);
        }
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#removeSubscription(Subscription)
     */
    public void removeSubscription(Subscription subscription) {
        // Reattaches the subscription to the session before touching its time frame.
        getHibernateTemplate().saveOrUpdate(subscription);
        if (subscription.getTimeFrame() != null) {
            // The time frame row is deleted outright, while the subscription itself is only
            // flagged as deleted. A subscription without a time frame skips this step.
            getHibernateTemplate().delete(subscription.getTimeFrame());
        }
        subscription.setIsDeleted(true);
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getSubscriptions(java.util.Collection)
     */
    public Collection<Subscription> getSubscriptions(Collection<String> ids) {
        // Same lookup pattern as getEventDomains: missing ids are skipped, and the input order is
        // kept.
        Collection<Subscription> s = new ArrayList<Subscription>();
        for (Iterator it = ids.iterator(); it.hasNext();) {
            Subscription subscription = getSubscription((String) it.next());
            if (subscription != null)
                s.add(subscription);
        }
        return s;
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getSubscriptionsForRoles(java.util.Collection)
     */
    public Collection<Subscription> getSubscriptionsForRoles(Collection<AdministrativeGroup> roles) {
        // A null collection is rejected. The roles are bound under the shared administrative-group
        // list parameter.
        if (roles == null) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_ROLE));
        }
        Query query = getSession().createQuery(QUERY_ALL_SUBSCRIPTIONS_BY_ROLES);
        query.setParameterList(strings[11], roles);
        return query.list();
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#removeSubscriptionsForRecipient(com.mitebex.apex.model.Person)
     */
    public void removeSubscriptionsForRecipient(final Person person) {
        if (person == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_SUB_DEL));
        }
        // Only the person's self subscriptions, found by the native query, are removed.
        // Subscriptions assigned to the person through other means are left alone.
        Collection<Subscription> subscriptions = getSelfSubscriptionsByRecipient(person);
        for (Subscription subscription : subscriptions) {
            removeSubscription(subscription);
        }
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#removeRecipientFromSubscriptions(com.mitebex.apex.model.GroupableRecipient)
     */
    @SuppressWarnings("deprecation")
    public void removeRecipientFromSubscriptions(GroupableRecipient recipient) {
        if (recipient == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_SUB_RES_REMOVE));
        }
        // The subscriptions stay in place; only this recipient's id is removed from each one's
        // recipients.
        Collection<Subscription> subscriptions = getSubscriptionsForRecipient(recipient);
        for (Subscription subscription : subscriptions) {
            subscription.removeRecipient(recipient.getId());
        }
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getSubscriptionsForRecipient(com.mitebex.apex.model.GroupableRecipient)
     */
    @SuppressWarnings("unchecked")
    public Collection<Subscription> getSubscriptionsForRecipient(GroupableRecipient recipient) {
        if (recipient == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_RECIPIENT));
        }
        // Native SQL query. addEntity maps the alias named by strings[13] onto SubscriptionImpl so
        // rows come back as managed entities, and the recipient id is bound under strings[12]. The
        // two methods below follow the same pattern.
        SQLQuery q = getSession().createSQLQuery(QUERY_ALL_SUBSCRIPTIONS_BY_RECIPIENT);
        q.addEntity(strings[13], SubscriptionImpl.class);
        q.setLong(strings[12], recipient.getId());
        return q.list();
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getSelfSubscriptionsByRecipient(com.mitebex.apex.model.GroupableRecipient)
     */
    @SuppressWarnings("unchecked")
    public Collection<Subscription> getSelfSubscriptionsByRecipient(GroupableRecipient recipient) {
        if (recipient == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_RECIPIENT));
        }
        // Same alias and parameter binding as getSubscriptionsForRecipient, with a query
        // restricted to self subscriptions.
        SQLQuery q = getSession().createSQLQuery(QUERY_SELF_SUBSCRIPTIONS_BY_RECIPIENT);
        q.addEntity(strings[13], SubscriptionImpl.class);
        q.setLong(strings[12], recipient.getId());
        return q.list();
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getSelfSubscriptionsByRecipient(GroupableRecipient, SubscriptionDomain, com.mitebex.apex.model.search.PaginationSettings)
     */
    public SubscriptionsPage getSelfSubscriptionsByRecipient(GroupableRecipient recipient, SubscriptionDomain subscriptionDomain,
            PaginationSettings pageSettings) {
        // The page starts empty. The null check sits inside the try, so its exception still passes
        // through the finally block that disables the filter.
        SubscriptionsPage subscriptionsPage = new SubscriptionsPageImpl();
        try {
            if (recipient == null) {
                throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_RECIPIENT));
            }

            // pageSettings must not be null. The offset is zero-based: page 3 with 10 rows per
            // page gives (3 - 1) * 10 = 20.
            int currentPageNumber = pageSettings.getCurrentPageNumber();
            int pageSize = pageSettings.getDisplayListSize();
            int offSet = (currentPageNumber - 1) * pageSize; // Zero based Offset

            // The query builder is handed the session factory's current session, while the filter
            // is enabled on the session from getSession().
            Session session = getHibernateTemplate().getSessionFactory().getCurrentSession();

            // Enable the recipient filter for the queries below; it is disabled again in the finally block.
            getSession().enableFilter(strings[44]).setParameter(strings[12], recipient.getId());
            TelviRoQueryBuilder queryBuilder = new TelviRoQueryBuilder();
            queryBuilder.setEntityName(strings[20]);
            queryBuilder.setUseAlias(false);
            queryBuilder.setEntityClass(SubscriptionImpl.class);
            queryBuilder.setHibernateSession(session);

            SearchCriteria searchCriteria = new HibernateSearchCriteriaImpl();
            searchCriteria.setSearchCriteriaLogic(SearchCriteriaLogic.ALL);

            // A criteria object with ALL logic is combined with the fixed clause at index 30,
            // which carries the named parameter strings[14] that the subscription domain is bound
            // to below.
            queryBuilder.and(searchCriteria);
            queryBuilder.and(strings[30]);

            // The count query is taken before the ordering is added, so the ordering affects only
            // the page query.
            org.hibernate.Query countQuery = queryBuilder.getCountQuery();
            countQuery.setParameter(strings[14], subscriptionDomain);
            // The count comes back as a Long and is narrowed to int.
            int totalSubscriptionCount = ((Long) countQuery.uniqueResult()).intValue();

            // A page starting at or past the total steps back one page. With 25 rows, 10 per page
            // and page 4, the offset 30 is at least 25, so it becomes (4 - 2) * 10 = 20, the last
            // page.
            if ((offSet > 0) && (offSet >= totalSubscriptionCount)) {

                if (currentPageNumber > 1) {
                    offSet = (currentPageNumber - 2) * pageSize;
                } else
                {
                    // Reached only when the computed offset is positive while the page number is
                    // at most 1. Starting at the total then yields an empty page.
                    offSet = totalSubscriptionCount;

                }
            }

            // Apply the sort order
            List<String> orderBylist = new ArrayList<String>();
            // Three order-by names from the strings array, applied in this order.
            Collections.addAll(orderBylist, strings[29], strings[33], strings[32]);
            queryBuilder.orderBy(orderBylist, true, true);

            org.hibernate.Query query = queryBuilder.getQuery();
            query.setParameter(strings[14], subscriptionDomain);

            // A page size of zero or less leaves the result unlimited here, and an offset of zero
            // leaves the first result unset.
            if (pageSize > 0) {
                query.setMaxResults(pageSize);
            }

            if (offSet > 0) {
                query.setFirstResult(offSet);
            }

            List<Subscription> subscriptions = (List<Subscription>) query.list();

            subscriptionsPage = new SubscriptionsPageImpl();
            subscriptionsPage.setSubscriptions(subscriptions);

            // Ceiling division: 25 rows with 10 per page gives 25 / 10 = 2, and the remainder 5
            // adds a page for 3. Exactly 20 rows stays at 2.
            int totalPageNo = totalSubscriptionCount / pageSize;

            if ((totalSubscriptionCount % pageSize) > 0) {
                totalPageNo += 1;
            }

            subscriptionsPage.setNumberOfPages(totalPageNo);
            subscriptionsPage.setNumberOfSubscriptions(totalSubscriptionCount);
        } finally {
            // Runs even when an exception is thrown, so the recipient filter is not left enabled
            // for later queries on the same session.
            getSession().disableFilter(strings[44]); // disabling the filter
        }
        return subscriptionsPage;
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getAssignedSubscriptions(com.mitebex.apex.model.GroupableRecipient)
     */
    @SuppressWarnings("unchecked")
    public Collection<Subscription> getAssignedSubscriptions(GroupableRecipient recipient) {
        if (recipient == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_RECIPIENT));
        }
        SQLQuery q = getSession().createSQLQuery(QUERY_ASSIGNED_SUBSCRIPTIONS_BY_RECIPIENT);
        q.addEntity(strings[13], SubscriptionImpl.class);
        q.setLong(strings[12], recipient.getId());
        return q.list();
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getAssignedSubscriptions(com.mitebex.apex.model.GroupableRecipient,
     *      com.mitebex.apex.model.SubscriptionDomain, com.mitebex.apex.model.search.PaginationSettings)
     */
    public SubscriptionsPage getAssignedSubscriptions(GroupableRecipient recipient, SubscriptionDomain subscriptionDomain,
            PaginationSettings pageSettings) {
        SubscriptionsPage subscriptionsPage = new SubscriptionsPageImpl();
        // Records which of the two filters was enabled, so the finally block disables the matching
        // one.
        boolean showOwnSubscriptions = false;
        try {
            if (recipient == null) {
                throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_RECIPIENT));
            }

            int currentPageNumber = pageSettings.getCurrentPageNumber();
            int pageSize = pageSettings.getDisplayListSize();
            // Same zero-based offset as the self-subscription page: page 2 with 5 rows per page
            // gives 5.
            int offSet = (currentPageNumber - 1) * pageSize; // Zero based Offset

            Session session = getHibernateTemplate().getSessionFactory().getCurrentSession();

            // Get dynamic teams where the recipient is a member
            Collection<Long> dynamicTeamIds = new HashSet<Long>();
            // Only a recipient reporting isPerson is looked up in the dynamic team DAO. Every
            // other recipient keeps an empty id set and goes through the own-subscriptions filter.
            if (recipient.isPerson()) // Only persons can be members of dynamic teams
            {
                Collection<DynamicTeam> dynamicTeamCollection = getDynamicTeamDAO().getDynamicTeamMemberships((Person) recipient);
                for (DynamicTeam dynamicTeam : dynamicTeamCollection) {
                    dynamicTeamIds.add(dynamicTeam.getId());
                }
            }

            // With no team ids, the filter at index 34 receives only the recipient id. Otherwise
            // the filter at index 28 receives both the recipient id and the team id list
            // (strings[31]), so assigned subscriptions reached through team membership are
            // included too.
            if (dynamicTeamIds.size() == 0) { // if the recipient not part of any dynamic team.
                showOwnSubscriptions = true;
                getSession().enableFilter(strings[34]).setParameter(strings[12], recipient.getId());

            } else {
                getSession().enableFilter(strings[28]).setParameter(strings[12], recipient.getId());
                getSession().getEnabledFilter(strings[28]).setParameterList(strings[31],
                        dynamicTeamIds);
            }

            TelviRoQueryBuilder queryBuilder = new TelviRoQueryBuilder();
            queryBuilder.setEntityName(strings[20]);
            queryBuilder.setUseAlias(false);
            queryBuilder.setEntityClass(SubscriptionImpl.class);
            queryBuilder.setHibernateSession(session);

            SearchCriteria searchCriteria = new HibernateSearchCriteriaImpl();
            searchCriteria.setSearchCriteriaLogic(SearchCriteriaLogic.ALL);

            queryBuilder.and(searchCriteria);
            queryBuilder.and(strings[30]);

            org.hibernate.Query countQuery = queryBuilder.getCountQuery();
            countQuery.setParameter(strings[14], subscriptionDomain);
            int totalSubscriptionCount = ((Long) countQuery.uniqueResult()).intValue();

            // Same offset clamp as getSelfSubscriptionsByRecipient: an offset at or past the total
            // steps back one page.
            if ((offSet > 0) && (offSet >= totalSubscriptionCount)) {
                if (currentPageNumber > 1) {
                    offSet = (currentPageNumber - 2) * pageSize;
                } else
                {
                    offSet = totalSubscriptionCount;
                }
            }

            // Apply the sort order
            List<String> orderBylist = new ArrayList<String>();
            Collections.addAll(orderBylist, strings[29], strings[33], strings[32]);
            queryBuilder.orderBy(orderBylist, true, true);

            // Built after orderBy, so the page query carries the three order-by names while the
            // count query taken earlier does not.
            org.hibernate.Query query = queryBuilder.getQuery();
            query.setParameter(strings[14], subscriptionDomain);

            if (pageSize > 0) {
                query.setMaxResults(pageSize);
            }

            if (offSet > 0) {
                query.setFirstResult(offSet);
            }

            List<Subscription> subscriptions = (List<Subscription>) query.list();

            subscriptionsPage = new SubscriptionsPageImpl();
            subscriptionsPage.setSubscriptions(subscriptions);

            // The page count rounds up, exactly as in getSelfSubscriptionsByRecipient.
            int totalPageNo = totalSubscriptionCount / pageSize;

            if ((totalSubscriptionCount % pageSize) > 0) {
                totalPageNo += 1;
            }

            subscriptionsPage.setNumberOfPages(totalPageNo);
            subscriptionsPage.setNumberOfSubscriptions(totalSubscriptionCount);
        } finally {
            // Because of the flag, a call that enabled the own-subscriptions filter does not
            // disable the team filter by mistake, and vice versa.
            if (showOwnSubscriptions) {
                getSession().disableFilter(strings[34]); // disabling the filter
            } else {
                getSession().disableFilter(strings[28]); // disabling the filter
            }
        }

        return subscriptionsPage;
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getSubscription(java.lang.String)
     */
    public Subscription getSubscription(String id) {
        // Parses the id and delegates. A null or non-numeric string throws NumberFormatException.
        return getSubscription(Long.parseLong(id));
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getSubscription(long)
     */
    public Subscription getSubscription(long id) {
        // Primary-key load. It returns null when no row exists, so callers such as
        // getSubscriptions can skip missing ids.
        return (Subscription) getHibernateTemplate().get(SubscriptionImpl.class, Long.valueOf(id));
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getSubscriptionInOrg(long, long)
     */
    public Subscription getSubscriptionInOrg(long subscriptionId, long organizationId) {
        // The subscription id is bound under strings[2] and the organization under strings[1], so
        // the lookup returns null unless the subscription matches both.
        Query query = getSession().createQuery(QUERY_SUBSCRIPTION_BY_ID_IN_ORG);
        query.setLong(strings[2], subscriptionId);
        query.setLong(strings[1], organizationId);
        return (Subscription) query.uniqueResult();
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getAllSubscriptions()
     */
    @SuppressWarnings("unchecked")
    public Collection<Subscription> getAllSubscriptions() {
        // Query with no parameters. The raw List cast adapts the untyped find result to the typed
        // return.
        return (List) getHibernateTemplate().find(QUERY_ALL_SUBSCRIPTIONS);
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getAllSubscriptionDomains()
     */
    @SuppressWarnings("unchecked")
    public Collection<SubscriptionDomain> getAllSubscriptionDomains() {
        // Query with no parameters over all subscription domains.
        return (List) getHibernateTemplate().find(QUERY_ALL_SUBSCRIPTION_DOMAINS);
    }

    @SuppressWarnings("unchecked")
    public Collection<SubscriptionDomain> getAllSelfManagedSubscriptionDomains() {
        // Query with no parameters. The overload taking an organization id further down uses a
        // different query text, taken from the strings array.
        return (List) getHibernateTemplate().find(QUERY_ALL_SELF_MANAGED_SUBSCRIPTION_DOMAINS);
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getAllManagedSubscriptionDomains()
     */
    @SuppressWarnings("unchecked")
    public Collection<SubscriptionDomain> getAllManagedSubscriptionDomains() {
        // Query with no parameters. The organization-scoped overload further down likewise uses
        // query text from the strings array.
        return (List) getHibernateTemplate().find(QUERY_ALL_MANAGED_SUBSCRIPTION_DOMAINS);
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getManagedSubscriptionDomains(com.mitebex.apex.access.AdministrativeGroup)
     */
    public Collection<SubscriptionDomain> getManagedSubscriptionDomains(final AdministrativeGroup role) {
        // Wraps the single role in a set and delegates. A null role gets into the set, and its
        // getManagedSubscriptionAdminGroups call then throws.
        Collection<AdministrativeGroup> roles = new HashSet<AdministrativeGroup>();
        roles.add(role);
        return getManagedSubscriptionDomains(roles);
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getManagedSubscriptionDomains(java.util.Collection)
     */
    @SuppressWarnings("unchecked")
    public Collection<SubscriptionDomain> getManagedSubscriptionDomains(final Collection<AdministrativeGroup> roles) {
        if (roles == null) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_ROLE));
        }
        Collection<AdministrativeGroup> managedRoles = new HashSet<AdministrativeGroup>();
        AdministrativeGroup role = null;
        // Collects the union of every role's managed subscription admin groups. The HashSet drops
        // groups that several roles share.
        for (Iterator it = roles.iterator(); it.hasNext();) {
            role = (AdministrativeGroup) it.next();
            managedRoles.addAll(role.getManagedSubscriptionAdminGroups());
        }
        Query query = getSession().createQuery(QUERY_MANAGED_SUBSCRIPTION_DOMAINS_BY_ADMIN_GROUP);
        // When no managed groups were found, an empty list is returned without running the query,
        // which was created but never executed.
        if ((managedRoles == null) || managedRoles.isEmpty()) {
            return new ArrayList<SubscriptionDomain>();
        }

        query.setParameterList(strings[11], managedRoles);
        return query.list();
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getSelfManagedSubscriptionDomains(com.mitebex.apex.access.AdministrativeGroup)
     */
    public Collection<SubscriptionDomain> getSelfManagedSubscriptionDomains(final AdministrativeGroup role) {
        Collection<AdministrativeGroup> roles = new HashSet<AdministrativeGroup>();
        roles.add(role);
        return getSelfManagedSubscriptionDomains(roles);
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getSelfManagedSubscriptionDomains(java.util.Collection)
     */
    @SuppressWarnings("unchecked")
    public Collection<SubscriptionDomain> getSelfManagedSubscriptionDomains(final Collection<AdministrativeGroup> roles) {
        // A null collection is rejected. Unlike the managed variant, the roles themselves are
        // bound rather than the groups they manage.
        if (roles == null) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_ROLE));
        }
        Query query = getSession().createQuery(QUERY_SELF_MANAGED_SUBSCRIPTION_DOMAINS_BY_ADMIN_GROUP);
        query.setParameterList(strings[11], roles);
        return query.list();
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getManagedSubscriptions(com.mitebex.apex.model.Person,
     *      com.mitebex.apex.model.SubscriptionDomain)
     */
    @SuppressWarnings("deprecation")
    public Collection<Subscription> getManagedSubscriptions(final Person recipient, SubscriptionDomain subscriptionDomain) {
        if (recipient == null) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_RECIPIENT));
        }
        // The query binds the person's administrative groups (strings[11]), the person
        // (strings[15]) and the subscription domain (strings[14]). Its rows are arrays, and only
        // the first column, the Subscription, is kept.
        final Query query = getSession().createQuery(QUERY_MANAGED_SUBSCRIPTIONS_FOR_USER);
        query.setParameterList(strings[11], recipient.getAdministrativeGroups());
        query.setParameter(strings[15], recipient);
        query.setParameter(strings[14], subscriptionDomain);
        List rows = query.list();
        List returnlist = new ArrayList();
        for (int i = 0; i < rows.size(); i++) {
            returnlist.add((Subscription) ((Object[]) rows.get(i))[0]);
        }

        return returnlist;
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getManagedSubscriptions(com.mitebex.apex.model.Person,
     *      com.mitebex.apex.model.SubscriptionDomain, com.mitebex.apex.model.search.PaginationSettings)
     */
    @SuppressWarnings("deprecation")
    public SubscriptionsPage getManagedSubscriptions(final Person recipient, SubscriptionDomain subscriptionDomain,
            PaginationSettings pageSettings) {
        if (recipient == null) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_RECIPIENT));
        }

        // Same zero-based offset as the other page methods.
        int currentPageNumber = pageSettings.getCurrentPageNumber();
        int pageSize = pageSettings.getDisplayListSize();
        int offSet = (currentPageNumber - 1) * pageSize; // Zero based Offset

        // The count query binds the same three parameters as the page query below. Each Query
        // object needs its own bindings.
        Query query = getSession().createQuery(COUNT_QUERY_MANAGED_SUBSCRIPTIONS_FOR_USER);
        query.setParameterList(strings[11], recipient.getAdministrativeGroups());
        query.setParameter(strings[15], recipient);
        query.setParameter(strings[14], subscriptionDomain);

        int totalSubscriptionCount = ((Long) query.uniqueResult()).intValue();

        // Same clamp: an offset at or past the total steps back one page, for example page 3 of 10
        // with 20 rows moves from offset 20 to 10.
        if ((offSet > 0) && (offSet >= totalSubscriptionCount)) {

            if (currentPageNumber > 1) {
                offSet = (currentPageNumber - 2) * pageSize;
            } else
            {
                offSet = totalSubscriptionCount;
            }
        }

        final Query query2 = getSession().createQuery(QUERY_MANAGED_SUBSCRIPTIONS_FOR_USER);
        query2.setParameterList(strings[11], recipient.getAdministrativeGroups());
        query2.setParameter(strings[15], recipient);
        query2.setParameter(strings[14], subscriptionDomain);

        if (pageSize > 0) {
            query2.setMaxResults(pageSize);
        }

        if (offSet > 0) {
            query2.setFirstResult(offSet);
        }

        List rows = query2.list();
        final List returnlist = new ArrayList();

        int totalPageNo;

        // Each row is an array whose first element is the Subscription, and the rest of the row is
        // discarded.
        for (int i = 0; i < rows.size(); i++) {
            Object[] rowArray = (Object[]) rows.get(i);
            returnlist.add((Subscription) rowArray[0]);
        }

        SubscriptionsPageImpl subscriptionPage = new SubscriptionsPageImpl();
        subscriptionPage.setSubscriptions(returnlist);

        // The page count rounds up: 21 rows at 10 per page gives 3 pages.
        totalPageNo = totalSubscriptionCount / pageSize;

        if ((totalSubscriptionCount % pageSize) > 0) {
            totalPageNo += 1;
        }

        subscriptionPage.setNumberOfPages(totalPageNo);
        subscriptionPage.setNumberOfSubscriptions(totalSubscriptionCount);

        return subscriptionPage;
    }

    @SuppressWarnings("unchecked")
    public Collection<Subscription> getSubscriptionsByManager(final Person recipient) {
        if (recipient == null) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_RECIPIENT));
        }
        // The person is bound under strings[15], the same parameter name the managed-subscription
        // queries use for the person.
        final Query query = getSession().createQuery(QUERY_SUBSCRIPTIONS_FOR_MANAGER);
        query.setParameter(strings[15], recipient);
        return query.list();
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#removeManagerFromSubscriptions(com.mitebex.apex.model.Person)
     */
    @SuppressWarnings("deprecation")
    public void removeManagerFromSubscriptions(Person recipient) {
        if (recipient == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_SUB_RES_REMOVE));
        }
        Collection<Subscription> subscriptions = getSubscriptionsByManager(recipient);
        for (Subscription subscription : subscriptions) {
            // The person is removed from each subscription's managers collection in place, and the
            // subscriptions themselves are not deleted.
            subscription.getManagers().remove(recipient);
        }
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getAllManagedSubscriptions(com.mitebex.apex.model.Person,
     *      com.mitebex.apex.model.SubscriptionDomain)
     */
    @SuppressWarnings("unchecked")
    public Collection<Subscription> getAllManagedSubscriptions(final Person recipient, SubscriptionDomain subscriptionDomain) {
        // Unlike getManagedSubscriptions, there is no null check and no administrative-group
        // binding, only the person and the subscription domain. Its rows are returned as they
        // come, without column extraction.
        final Query query = getSession().createQuery(QUERY_ALL_MANAGED_SUBSCRIPTIONS_BY_SUBSCRIPTION_DOMAIN);
        query.setParameter(strings[15], recipient);
        query.setParameter(strings[14], subscriptionDomain);
        return query.list();
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getAllManagedSubscriptions(com.mitebex.apex.model.Person,
     *      com.mitebex.apex.model.SubscriptionDomain, com.mitebex.apex.model.search.PaginationSettings)
     */
    public SubscriptionsPage getAllManagedSubscriptions(final Person recipient, SubscriptionDomain subscriptionDomain,
            PaginationSettings pageSettings) {

        // The paged form of getAllManagedSubscriptions, with the same offset arithmetic as the
        // other page methods and no null check on the person.
        int currentPageNumber = pageSettings.getCurrentPageNumber();
        int pageSize = pageSettings.getDisplayListSize();
        int offSet = (currentPageNumber - 1) * pageSize; // Zero based Offset

        Query query = getSession().createQuery(COUNT_QUERY_ALL_MANAGED_SUBSCRIPTIONS_BY_SUBSCRIPTION_DOMAIN);
        query.setParameter(strings[15], recipient);
        query.setParameter(strings[14], subscriptionDomain);
        int totalSubscriptionCount = ((Long) query.uniqueResult()).intValue();

        // Same one-page step-back when the offset reaches or passes the total.
        if ((offSet > 0) && (offSet >= totalSubscriptionCount)) {

            if (currentPageNumber > 1) {
                offSet = (currentPageNumber - 2) * pageSize;
            } else
            {
                offSet = totalSubscriptionCount;

            }
        }

        final Query query2 = getSession().createQuery(QUERY_ALL_MANAGED_SUBSCRIPTIONS_BY_SUBSCRIPTION_DOMAIN);
        query2.setParameter(strings[15], recipient);
        query2.setParameter(strings[14], subscriptionDomain);

        if (pageSize > 0) {
            query2.setMaxResults(pageSize);
        }

        if (offSet > 0) {
            query2.setFirstResult(offSet);
        }

        // The list is used directly because this query's rows are returned without the array
        // unpacking done in getManagedSubscriptions.
        final List returnlist = query2.list();

        SubscriptionsPageImpl subscriptionPage = new SubscriptionsPageImpl();
        subscriptionPage.setSubscriptions(returnlist);

        // The page count rounds up, as in the other paged methods.
        int totalPageNo = totalSubscriptionCount / pageSize;

        if ((totalSubscriptionCount % pageSize) > 0) {
            totalPageNo += 1;
        }

        subscriptionPage.setNumberOfPages(totalPageNo);
        subscriptionPage.setNumberOfSubscriptions(totalSubscriptionCount);

        return subscriptionPage;
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getSelfSubscriptions(com.mitebex.apex.model.Person)
     */
    @SuppressWarnings("unchecked")
    public Collection<Subscription> getSelfSubscriptions(Person recipient) {
        if (recipient == null) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_RECIPIENT));
        }
        // Binds only the person's administrative groups, so the result is whatever the
        // self-subscription query yields for those groups.
        Query query = getSession().createQuery(QUERY_SELF_SUBSCRIPTIONS_FOR_USER);
        query.setParameterList(strings[11], recipient.getAdministrativeGroups());
        return query.list();
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#mergeSubscription(com.mitebex.apex.model.Subscription)
     */
    public Subscription mergeSubscription(final Subscription subscription) {
        // Returns the session-managed copy. Changes to the argument afterwards are not tracked.
        return getHibernateTemplate().merge(subscription);
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getSystemActiveEventDomainCount()
     */
    public int getSystemActiveEventDomainCount() {
        // The count query takes no parameters and returns a Long, narrowed here to int.
        return ((Long) getSession().createQuery(QUERY_COUNT_ACTIVE_SYSTEM_EVENT_DOMAINS).uniqueResult()).intValue();
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getSystemActiveSubscriptionDomainCount(Organization)
     */
    public int getSystemActiveSubscriptionDomainCount(Organization organization) {
        // The organization is bound as an entity under strings[10], the same name
        // getSubscriptionDomainByName uses.
        Query q = getSession().createQuery(QUERY_COUNT_ACTIVE_SYSTEM_SUBSCRIPTION_DOMAINS);
        q.setParameter(strings[10], organization);
        return ((Long) q.uniqueResult()).intValue();
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#checkIfSubscriptionDomainNameExists(java.lang.String, java.lang.Long,
     *      java.lang.Long)
     */
    public boolean checkIfSubscriptionDomainNameExists(String name, Long subscriptionDomainId, Long organizationId) {

        // All three arguments are validated before any query runs, each failure raising an
        // invalid-data exception with its own logged message.
        if (StringUtility.isEmptyString(name)) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_SUB_NAME));
        }

        if (subscriptionDomainId == null) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_SUB_ID));
        }

        if (organizationId == null) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_COMPANY_ID));
        }

        // Binds the name (strings[3]), the domain id (strings[2]) and the organization id
        // (strings[1]). Any count of 1 or more means the name is reported as taken.
        Query query = getSession().createQuery(QUERY_CHECK_IF_SUBSCRIPTION_DOMAIN_NAME_EXISTS);
        query.setString(strings[3], name);
        query.setLong(strings[2], subscriptionDomainId.longValue());
        query.setLong(strings[1], organizationId.longValue());

        Long count = (Long) query.uniqueResult();

        if ((count != null) && (count.longValue() >= 1)) {
            return true;
        }

        return false;
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#checkIfSubscriptionNameExists(java.lang.Long, java.lang.String,
     *      java.lang.Long, java.lang.Long)
     */
    public boolean checkIfSubscriptionNameExists(Long partitionId, String name, Long subscriptionId, Long organizationId) {
        if (StringUtility.isEmptyString(name)) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_SUB_NAME));
        }

        if (subscriptionId == null) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_SUB_ID));
        }

        if (organizationId == null) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_ORG));
        }

        // Binds the partition id under strings[35], followed by the same name, id and organization
        // parameters as checkIfSubscriptionDomainNameExists. A count of at least 1 returns true.
        Query query = getSession().createQuery(QUERY_CHECK_IF_SUBSCRIPTION_NAME_EXISTS);
        query.setLong(strings[35], partitionId.longValue());
        query.setString(strings[3], name);
        query.setLong(strings[2], subscriptionId.longValue());
        query.setLong(strings[1], organizationId.longValue());
        Long count = (Long) query.uniqueResult();

        if ((count != null) && (count.longValue() >= 1)) {
            return true;
        }

        return false;
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getSubscriptionDomainsWithPredicate(Predicate)
     */
    @SuppressWarnings("unchecked")
    public List<SubscriptionDomain> getSubscriptionDomainsWithPredicate(Predicate predicate) {
        // The predicate is bound as an entity under the same parameter name used by
        // getEventDomainWithPredicate.
        Query subscriptionDomainQuery = getSession().createQuery(QUERY_ALL_SUBSCRIPTION_DOMAINS_WITH_PREDICATE);
        subscriptionDomainQuery.setParameter(strings[39], predicate);
        return subscriptionDomainQuery.list();
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getPageOfSubscriptionsForSubscriber(GroupableRecipient,
     *      com.mitebex.apex.model.search.PaginationSettings)
     */
    @SuppressWarnings("unchecked")
    public SubscriptionsPage getPageOfSubscriptionsForSubscriber(GroupableRecipient recipient, PaginationSettings pageSettings) {
        // pageSettings must not be null, and the offset is computed as in the other page methods.
        int currentPageNumber = pageSettings.getCurrentPageNumber();
        int pageSize = pageSettings.getDisplayListSize();
        int offSet = (currentPageNumber - 1) * pageSize; // Zero based Offset

        String query = QUERY_SUBSCRIPTIONS_FOR_RECIPIENT;
        String countQuery = COUNT_QUERY_SUBSCRIPTIONS_FOR_RECIPIENT;

        final Query q1 = getSession().createQuery(countQuery);
        q1.setParameter(strings[9], recipient);
        final int totalSubscriptionCount;
        // With one declared return type the count comes from uniqueResult, and otherwise from the
        // first list element.
        if (q1.getReturnTypes().length == 1) {
            totalSubscriptionCount = ((Long) q1.uniqueResult()).intValue();
        } else {
            totalSubscriptionCount = ((Long) q1.list().get(0)).intValue();
        }

        // Never start beyond the total number of subscriptions
        if (offSet > totalSubscriptionCount) {
            offSet = totalSubscriptionCount;
        }

        // Without a comparator nothing is appended, and the query keeps its own ordering.
        // Otherwise a column fragment is appended first and a direction fragment second, and that
        // order matters because they are concatenated.
        Comparator comparator = pageSettings.getComparator();
        if (comparator != null) {
            // Apply the sort column and the ascending/descending sort order
            if (comparator.getClass().equals(SubscriptionImpl.getSubscriptionNameComparator().getClass())) {
                query += strings[7];
            } else if (comparator.getClass().equals(SubscriptionImpl.getSubscriptionDomainComparator().getClass())) {
                query += strings[6];
            } else {
                query += strings[7];
            }

            // A label equal to strings[8] appends the fragment at index 4, and any other label,
            // including null, appends index 5.
            if (strings[8].equals(pageSettings.getSortDirectionLabel()))
            {
            	query += strings[4];
                
            } else
            {
            	query += strings[5];
            }
        }

        // The query is compiled only after the order fragments are concatenated, and the recipient
        // is bound again because this is a separate Query.
        final Query q2 = getSession().createQuery(query);
        q2.setParameter(strings[9], recipient);

        if (pageSize > 0) {
            q2.setMaxResults(pageSize);
        }
        if (offSet > 0) {
            q2.setFirstResult(offSet);
        }

        // getSubscriptionsPage fills the subscriptions and recipients, and the counts are set on
        // the page afterwards.
        SubscriptionsPage subscriptionPage = getSubscriptionsPage(q2, pageSize);

        // The page count rounds up: 25 rows at 10 per page gives 3.
        int totalPageNo = totalSubscriptionCount / pageSize;
        if ((totalSubscriptionCount % pageSize) > 0) {
            totalPageNo = totalPageNo + 1;
        }
        subscriptionPage.setNumberOfPages(totalPageNo);
        subscriptionPage.setNumberOfSubscriptions(totalSubscriptionCount);

        return subscriptionPage;
    }

    /**
     * Both lists are pre-sized to the page size. A query with one return type fills only the
     * subscriptions, leaving the recipient list empty.
     */
    private SubscriptionsPage getSubscriptionsPage(Query q2, int pageSize) {
        List<Subscription> subscriptions = new ArrayList<Subscription>(pageSize);
        List<Recipient> recipients = new ArrayList<Recipient>(pageSize);

        if (q2.getReturnTypes().length == 1) {
            subscriptions.addAll(q2.list());
        } else {
            // Each row holds a subscription and one of its recipients
            Iterator iterator = q2.list().iterator();
            // The lists are filled in parallel, so recipients.get(i) belongs to
            // subscriptions.get(i). A subscription with several recipients can therefore appear in
            // several positions.
            while (iterator.hasNext()) {
                Object[] next = (Object[]) iterator.next();
                subscriptions.add((Subscription) next[0]);
                recipients.add((Recipient) next[1]);
            }
        }
        SubscriptionsPageImpl subscriptionPage = new SubscriptionsPageImpl();
        subscriptionPage.setSubscriptions(subscriptions);
        subscriptionPage.setRecipients(recipients);
        return subscriptionPage;
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#isPredicateNameUnique(com.mitebex.apex.model.EventDomain, com.mitebex.apex.model.Predicate)
     */
    @SuppressWarnings("unchecked")
    public boolean isPredicateNameUnique(EventDomain eventDomain, Predicate predicate) {
        // Binds the event domain id (strings[38]), the predicate id (strings[43]) and the
        // predicate's name (strings[42]). A count below 1 means no conflicting name was found, so
        // the name is unique.
        Query q = this.getSession().createQuery(QUERY_IS_UNIQUE_PREDICATE_NAME);
        q.setParameter(strings[38], Long.valueOf(eventDomain.getId()));
        q.setParameter(strings[43], Long.valueOf(predicate.getId()));
        q.setParameter(strings[42], predicate.getName());
        long result = ((Long) q.uniqueResult()).longValue();
        if (result < 1) {
            return true;
        }

        return false;
    }

    @SuppressWarnings("unchecked")
    public Collection<SubscriptionDomain> getSubscriptionDomainsByPerson(Person person) {
        // The recipient id list covers the person's owned devices, coverage memberships, dynamic
        // team memberships and the person itself, so subscription domains reached through any of
        // them are matched.
        Collection<Recipient> recipients = new ArrayList<Recipient>(person.getOwnedDevices());
        recipients.addAll(person.getCoverageMemberships());
        recipients.addAll(getDynamicTeamDAO().getDynamicTeamMemberships(person));
        recipients.add(person);

        List<Long> recipientIdList = new ArrayList<Long>();
        for (Recipient recipient : recipients) {
            recipientIdList.add(Long.valueOf(recipient.getId()));
        }

        final List<SubscriptionDomain> result = new ArrayList<SubscriptionDomain>();

        try {
            if (person == null) {
                throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_RECIPIENT));
            }

            // The builder uses the session factory's current session, while the filter below is
            // enabled on getSession().
            Session session = getHibernateTemplate().getSessionFactory().getCurrentSession();

            // Enable the recipient filter for the query below; it is disabled again in the finally block.
            getSession().enableFilter(strings[19]).setParameter(strings[21], person.getId());
            getSession().getEnabledFilter(strings[19]).setParameterList(strings[18],
                    recipientIdList);

            TelviRoQueryBuilder queryBuilder = new TelviRoQueryBuilder();
            queryBuilder.setEntityName(strings[20]);
            queryBuilder.setUseAlias(false);
            queryBuilder.setEntityClass(SubscriptionDomainImpl.class);
            // The builder combines the clause at index 17 with an EQUALS parameter named
            // strings[1], the organization-id name, set to the person's organization id. This
            // restricts the result to that organization.
            queryBuilder.and(strings[17]);
            HibernateQueryParameter parameter = new HibernateQueryParameter(strings[1]);
            parameter.setOperator(SearchType.EQUALS);
            parameter.setValue(person.getOrganization().getId());
            queryBuilder.addParameter(parameter);
            queryBuilder.setHibernateSession(session);

            List<SubscriptionDomain> resultset = queryBuilder.getQuery().list();

            return resultset;
        } finally {
            // Disables the filter on every exit, including thrown exceptions, so it does not
            // affect later queries on the session.
            getSession().disableFilter(strings[19]);
        }
    }

    /** @return the log proxy */
    private LogProxy getLogProxy() {
        return logProxy;
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#checkIfEventDomainNameInUse(Long, String, Long)
     */
    public boolean checkIfEventDomainNameInUse(Long eventDomainId, String eventDomainName, Long organizationId) {
        // The name and organization are validated. The domain id is bound under strings[38] and
        // the name under strings[37], and a count of 1 or more reports the name as in use.
        if (StringUtility.isEmptyString(eventDomainName)) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_EVENT_DOMAIN_NAME));
        }

        if (organizationId == null) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_COMPANY_ID));
        }

        Query query = getSession().createQuery(QUERY_CHECK_IF_EVENT_DOMAIN_NAME_EXISTS);
        query.setLong(strings[38], eventDomainId.longValue());
        query.setString(strings[37], eventDomainName);
        query.setLong(strings[1], organizationId.longValue());

        Long count = (Long) query.uniqueResult();

        if ((count != null) && (count.longValue() >= 1)) {
            return true;
        }

        return false;
    }

    @SuppressWarnings("unchecked")
    public Collection<SubscriptionDomain> getAllSelfManagedSubscriptionDomains(Long organizationId) {
        if (organizationId == null) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_COMPANY_ID));
        }
        // The query text itself comes from the strings array (index 26), not from a named
        // constant, and the organization id is bound under strings[1].
        Query query = getSession().createQuery(strings[26]);
        query.setParameter(strings[1], organizationId);
        return query.list();
    }

    @SuppressWarnings("unchecked")
    public Collection<SubscriptionDomain> getAllManagedSubscriptionDomains(Long organizationId) {
        if (organizationId == null) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_COMPANY_ID));
        }
        // The query text comes from index 25 of the strings array, bound like the self-managed
        // variant.
        Query query = getSession().createQuery(strings[25]);
        query.setParameter(strings[1], organizationId);
        return query.list();
    }

    @SuppressWarnings("unchecked")
    public Collection<SubscriptionDomain> getAllSubscriptionDomains(Long organizationId) {
        if (organizationId == null) {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_COMPANY_ID));
        }
        // The query text comes from index 16 of the strings array, bound with the organization id
        // like the two methods above.
        Query query = getSession().createQuery(strings[16]);
        query.setParameter(strings[1], organizationId);
        return query.list();
    }

    /**
     * First unmasking step: a single-character value has its character masked separately.
     */
    private static char[] unmaskChars(String value) {
        // Only a value of exactly one character is changed here: its character is XORed with 0x29.
        // Longer and empty values pass through untouched, and unmask applies its own cycle
        // afterwards.
        char[] chars = value.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x29;
        }
        return chars;
    }

    /**
     * Second unmasking step: each character is masked with a value that repeats every five positions.
     */
    private static String unmask(char[] chars) {
        // XOR is its own inverse, so applying the same key a second time restores the input. The
        // key cycles every five positions: position 0 uses 29, 1 uses 124, 2 uses 85, 3 uses 2 and
        // 4 uses 41, so position 6 (6 % 5 = 1) uses 124 again.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 29;
                    break;
                case 1:
                    mask = 124;
                    break;
                case 2:
                    mask = 85;
                    break;
                case 3:
                    mask = 2;
                    break;
                default:
                    mask = 41;
                    break;
            }
            // The array is changed in place, which is why unmaskChars hands over a fresh array
            // from toCharArray.
            chars[i] ^= mask;
        }
        // intern returns the pooled instance, so equal results share one String object.
        return new String(chars).intern();
    }

    /**
     * SubscriptionsPage implementation.
     */
    private class SubscriptionsPageImpl implements SubscriptionsPage {
        /** Collection of subscriptions in the page. */
        private List<Subscription> subscriptions = new ArrayList<Subscription>();

        /** The recipients of the subscriptions in the page. */
        private List<Recipient> recipients;

        /** The number of pages. */
        private int numberOfPages;

        /** The number of subscriptions. */
        private int numberOfSubscriptions;

        /** @see com.mitebex.apex.dao.SubscriptionsPage#getSubscriptions() */
        public List<Subscription> getSubscriptions() {
            // Starts as an empty list, but after setSubscriptions it returns the caller's list
            // itself, not a copy.
            return subscriptions;
        }

        /** @see com.mitebex.apex.dao.SubscriptionsPage#setSubscriptions(java.util.List) */
        public void setSubscriptions(List<Subscription> subscriptions) {
            this.subscriptions = subscriptions;
        }

        /** @see com.mitebex.apex.dao.SubscriptionsPage#setRecipients(java.util.List) */
        public void setRecipients(List<Recipient> recipients) {
            // Only getSubscriptionsPage calls this setter. Pages built elsewhere in this class
            // return null from getRecipients.
            this.recipients = recipients;
        }

        /**
         * Returns the recipients of the subscriptions in the page.
         * 
         * 
         * @return The recipients of the subscriptions in the page.
         */
        public List<Recipient> getRecipients() {
            return recipients;
        }

        /** @see com.mitebex.apex.dao.SubscriptionsPage#getNumberOfPages() */
        public int getNumberOfPages() {
            return numberOfPages;
        }

        /** @see com.mitebex.apex.dao.SubscriptionsPage#setNumberOfPages(int) */
        public void setNumberOfPages(int numberOfPages) {
            this.numberOfPages = numberOfPages;
        }

        /** @see com.mitebex.apex.dao.SubscriptionsPage#getNumberOfSubscriptions() */
        public int getNumberOfSubscriptions() {
            return numberOfSubscriptions;
        }

        /** @see com.mitebex.apex.dao.SubscriptionsPage#setNumberOfSubscriptions(int) */
        public void setNumberOfSubscriptions(int numberOfSubscriptions) {
            this.numberOfSubscriptions = numberOfSubscriptions;
        }

        /** Empties the subscriptions of the page. */
        public void clearSubscriptions() {
            // Clears whatever list was last set, so a list passed to setSubscriptions, such as a
            // query result, is emptied as well.
            this.subscriptions.clear();
        }
    }

    @Override
    public Long countActiveMessagesInDomain(Long domainId) {
        // Unlike the rest of the class, the HQL is written inline. It counts events whose domain
        // id matches and whose status is ACTIVE, and returns the Long from uniqueResult unchanged.
        return (Long) getSession().
            createQuery("select count(*) from EventImpl where domain.id = :domainId and status = :active")
            .setParameter("domainId", domainId)
            .setParameter("active", EventStatus.ACTIVE)
            .uniqueResult();
    }
}

/*
 * Reads and writes event domains, subscription domains, subscriptions and predicates through
 * Hibernate, using Spring's HibernateDaoSupport for the current session and the HibernateTemplate.
 * Query text and the names of parameters, filters and cache regions all come from static constants
 * and the strings array, which decode fills once when the class loads. Removal is soft and
 * cascades downward: an event domain removes its subscription domains, each of those removes its
 * subscriptions, and each level sets an isDeleted flag. Only a subscription's time frame is
 * deleted outright. Paged reads run a count query first, correct the start index, then fetch one
 * page into a SubscriptionsPageImpl. Several reads enable a named session filter and disable it in
 * a finally block.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.dao.DynamicTeamDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.SubscriptionDAO;
import com.mitebex.apex.dao.SubscriptionsPage;
import com.mitebex.apex.dao.hibernate.util.TelviRoQueryBuilder;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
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
import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.hibernate.Filter;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.classic.Session;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Defines common functionality accessing subscriptions, schedules, predicates, subscriptions and related data.
 * Handles finding, adding, deleting, loading, persisting of these hibernate objects.
 *
 */
public class SubscriptionDAOImpl extends HibernateDaoSupport implements SubscriptionDAO
{
    /**
     * Turns LogMessages keys into the message text carried by the exceptions that the argument
     * checks below throw.
     */
    private LogProxy logProxy = new LogProxy(getClass());

    /**
     * Query text for each lookup, assigned once in the static initializer through decode. The
     * constants given to createSQLQuery hold native SQL; the others go to createQuery or
     * HibernateTemplate.find.
     */
    private static final String QUERY_CHECK_IF_SUBSCRIPTION_DOMAIN_NAME_EXISTS;
    private static final String QUERY_CHECK_IF_SUBSCRIPTION_NAME_EXISTS;
    private static final String QUERY_CHECK_IF_EVENT_DOMAIN_NAME_EXISTS;
    private static final String QUERY_ALL_SUBSCRIPTION_DOMAINS;
    private static final String QUERY_COUNT_ACTIVE_SYSTEM_SUBSCRIPTION_DOMAINS;
    private static final String QUERY_COUNT_ALL_ACTIVE_SYSTEM_SUBSCRIPTION_DOMAINS;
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
    private static final String QUERY_COUNT_USER_EVENT_DOMAINS;
    private static final String QUERY_FIND_EVENT_DOMAIN_IN_ORG_BY_EXTERNAL_KEY;
    private static final String QUERY_FIND_PREDICATE_BY_EXTERNAL_KEY;
    private static final String QUERY_FIND_EVENT_DOMAIN_WITH_PREDICATE;
    private static final String QUERY_ALL_PREDICATE_IDS_IN_ORG;
    private static final String QUERY_SUBSCRIPTIONS_FOR_RECIPIENT;
    private static final String COUNT_QUERY_SUBSCRIPTIONS_FOR_RECIPIENT;
    private static final String QUERY_IS_UNIQUE_PREDICATE_NAME;
    private static final String QUERY_SUBSCRIPTION_BY_ID_IN_ORG;
    private static final String QUERY_CHECK_EVENT_DOMAIN_NAME_EXISTS;

    /**
     * Injected through setDynamicTeamDAO. getAssignedSubscriptions and
     * getSubscriptionDomainsByPerson call it to find a person's dynamic team memberships, so it
     * must be set before either runs.
     */
    private DynamicTeamDAO dynamicTeamDAO;

    /**
     * Shared texts addressed only by index. They include session filter names, query parameter
     * names, second-level cache region names, an SQL entity alias, order-by fragments, a log
     * format and several whole queries. Each call site is tied to its text by position alone, so
     * inserting or reordering entries changes the meaning of every later index.
     */
    private static final String[] strings;

    /**
     * Runs once at class load, before any instance exists. An exception thrown here would fail
     * class initialization and make the DAO unusable.
     */
    static
    {
        QUERY_COUNT_ALL_ACTIVE_SYSTEM_SUBSCRIPTION_DOMAINS = decode("");
        QUERY_SUBSCRIPTIONS_FOR_MANAGER = decode("");
        QUERY_IS_UNIQUE_PREDICATE_NAME = decode("");
        QUERY_FIND_EVENT_DOMAIN_IN_ORG_BY_EXTERNAL_KEY = decode("");
        QUERY_MANAGED_SUBSCRIPTION_DOMAINS_BY_ADMIN_GROUP = decode("");
        QUERY_FIND_EVENT_DOMAIN_WITH_PREDICATE = decode("");
        COUNT_QUERY_MANAGED_SUBSCRIPTIONS_FOR_USER = decode("");
        QUERY_ALL_SUBSCRIPTION_DOMAINS_WITH_PREDICATE = decode("");
        QUERY_ALL_SUBSCRIPTIONS_BY_ROLES = decode("");
        QUERY_ALL_SUBSCRIPTIONS = decode("");
        CLAUSE_BY_ROLE = decode("");
        QUERY_ALL_SUBSCRIPTIONS_BY_RECIPIENT = decode("");
        QUERY_SELF_SUBSCRIPTIONS_BY_RECIPIENT = decode("");
        QUERY_SUBSCRIPTIONS_FOR_RECIPIENT = decode("");
        QUERY_MANAGED_SUBSCRIPTIONS_FOR_USER = decode("");
        QUERY_ALL_MANAGED_SUBSCRIPTION_DOMAINS = decode("");
        QUERY_DEFAULT_EVENT_DOMAINS = decode("");
        QUERY_SELF_MANAGED_SUBSCRIPTION_DOMAINS_BY_ADMIN_GROUP = decode("");
        QUERY_ALL_SUBSCRIPTION_DOMAINS_BY_NAME = decode("");
        QUERY_ALL_MANAGED_SUBSCRIPTIONS = decode("");
        QUERY_EVENT_DOMAINS_BY_NAME = decode("");
        QUERY_EVENT_DOMAINS = decode("");
        COUNT_QUERY_SUBSCRIPTIONS_FOR_RECIPIENT = decode("");
        QUERY_EVENT_DOMAINS_BY_ORG = decode("");
        QUERY_ALL_PREDICATE_IDS_IN_ORG = decode("");
        QUERY_CHECK_IF_SUBSCRIPTION_NAME_EXISTS = decode("");
        QUERY_ALL_SUBSCRIPTION_DOMAINS = decode("");
        QUERY_CHECK_IF_SUBSCRIPTION_DOMAIN_NAME_EXISTS = decode("");
        QUERY_ASSIGNED_SUBSCRIPTIONS_BY_RECIPIENT = decode("");
        QUERY_ALL_MANAGED_SUBSCRIPTIONS_BY_SUBSCRIPTION_DOMAIN = decode("");
        QUERY_ALL_SUBSCRIPTION_DOMAINS_BY_SUBSCRIPTION = decode("");
        COUNT_QUERY_ALL_SUBSCRIPTIONS_BY_ROLES = decode("");
        ORDER_FOR_SUBS = decode("");
        QUERY_CHECK_EVENT_DOMAIN_NAME_EXISTS = decode("");
        QUERY_CHECK_IF_EVENT_DOMAIN_NAME_EXISTS = decode("");
        QUERY_COUNT_USER_EVENT_DOMAINS = decode("");
        QUERY_SELF_SUBSCRIPTIONS_FOR_USER = decode("");
        QUERY_COUNT_ACTIVE_SYSTEM_EVENT_DOMAINS = decode("");
        QUERY_SUBSCRIPTION_BY_ID_IN_ORG = decode("");
        QUERY_COUNT_ACTIVE_SYSTEM_SUBSCRIPTION_DOMAINS = decode("");
        COUNT_QUERY_ALL_MANAGED_SUBSCRIPTIONS_BY_SUBSCRIPTION_DOMAIN = decode("");
        QUERY_DEFAULT_EVENT_DOMAIN = decode("");
        QUERY_FIND_PREDICATE_BY_EXTERNAL_KEY = decode("");
        COUNT_QUERY_ALL_MANAGED_SUBSCRIPTIONS = decode("");
        QUERY_ALL_SELF_MANAGED_SUBSCRIPTION_DOMAINS = decode("");
        QUERY_ORDERED_EVENT_DOMAIN_BY_ORG = decode("");
        QUERY_ALL_SUBSCRIPTION_DOMAINS_BY_ADMIN_GROUP = decode("");

        // Fifty entries, indexed 0 to 49. The methods below read indexes from 0 through 49, so the
        // array must keep at least that length.
        strings = new String[] {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
        };
    }

    /**
     * Decodes an encoded string literal by xor-ing each character with a repeating five character key.
     */
    private static String decode(String encoded)
    {
        // toCharArray returns a fresh array, so the caller's string is never changed while the
        // characters are rewritten in place.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            // The key depends only on the character's position modulo 5, so positions 0, 5, 10 and
            // so on share one key, positions 1, 6, 11 share the next, and so on.
            switch (i % 5)
            {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 23;
                    break;
                case 2:
                    key = 77;
                    break;
                case 3:
                    key = 7;
                    break;
                default:
                    key = 99;
                    break;
            }
            // XOR is its own inverse, so running decode on its own output restores the input.
            chars[i] = (char)(chars[i] ^ key);
        }
        // Interning returns the pooled canonical instance, so equal decoded texts share one String
        // object.
        return new String(chars).intern();
    }

    public DynamicTeamDAO getDynamicTeamDAO() {
		return dynamicTeamDAO;
	}

	public void setDynamicTeamDAO(DynamicTeamDAO dynamicTeamDAO) {
		this.dynamicTeamDAO = dynamicTeamDAO;
	}

	@Override
	public void saveOrUpdateEventDomain(EventDomain eventDomain)
    {
        // A null event domain is ignored silently rather than rejected.
        if (eventDomain != null)
        {
            // Saving first gives a new domain its id, which the evictions below use as a cache
            // key.
            getHibernateTemplate().saveOrUpdate(eventDomain);
            // The domain must have an organization, because its id keys the third eviction.
            Organization org = eventDomain.getOrganization();
            // Drops cached collection entries from Hibernate's second-level cache so later reads
            // reload what was just saved. Two regions are keyed by the event domain id and one by
            // the organization id. saveOrUpdateSubscriptionDomain evicts the same strings[29] and
            // strings[28] regions.
            getSessionFactory().evictCollection(strings[30], eventDomain.getId());
            getSessionFactory().evictCollection(strings[29], eventDomain.getId());
            getSessionFactory().evictCollection(strings[28], org.getId());
        }
    }

    @Override
    public void setDefaultEventDomain(String organizationId, EventDomain eventDomain)
    {
    	// The given domain is saved only when its flag actually changes. The other defaults are
    	// cleared afterwards, so the organization keeps at most one default domain.
    	if(!eventDomain.isDefaultDomain())
    	{
    		eventDomain.setDefaultDomain(true);
    		getHibernateTemplate().saveOrUpdate(eventDomain);
    	}
    	// Re-reads every flagged domain of the organization. The id check below skips the given
    	// domain, whether or not the query already sees its new flag.
    	Collection<EventDomain> ed = getDefaultEventDomains(organizationId);
    	for(EventDomain each : ed)
    	{
    		if(each.getId() != eventDomain.getId())
    		{
    			each.setDefaultDomain(false);
    			getHibernateTemplate().saveOrUpdate(each);
    		}
    	}
    }

    private Collection<EventDomain> getDefaultEventDomains(String organizationId)
    {
    	// Binds the organization id as positional parameter 0. Long.parseLong throws
    	// NumberFormatException for a null or non-numeric id.
    	Collection<EventDomain> defaultDomains = getSession().createQuery(QUERY_DEFAULT_EVENT_DOMAINS).setLong(0,Long.parseLong(organizationId)).list();
    	return defaultDomains;
    }

	@Override
	public EventDomain getDefaultEventDomain(long organizationId) {
		Query query = getSession().createQuery(QUERY_DEFAULT_EVENT_DOMAIN);
		// strings[1] is the organization-id parameter name. The same name is used by most
		// organization-scoped queries in this class.
		query.setLong(strings[1], organizationId);
		// Capping the result at one row keeps uniqueResult from throwing when several domains
		// carry the default flag. The method returns null when none does.
		query.setMaxResults(1);
		return (EventDomain)query.uniqueResult();
	}

	@Override
	public EventDomain getEventDomain(String eventDomainId)
    {
        // String overload. It throws NumberFormatException for a null or non-numeric id instead of
        // returning null.
        return getEventDomain(Long.parseLong(eventDomainId));
    }

    @Override
    public Collection<EventDomain> getEventDomains(Collection<String> eventDomainIds)
    {
        Collection<EventDomain> eventDomains = new ArrayList<EventDomain>();
        EventDomain eventDomain;
        // Each id is loaded separately, so n ids cost up to n lookups. Ids that match no row are
        // left out rather than added as null, so the result can be shorter than the input.
        for (String eventDomainId : eventDomainIds)
        {
            eventDomain = getEventDomain(eventDomainId);
            if (eventDomain != null)
            {
                eventDomains.add(eventDomain);
            }
        }
        return eventDomains;
    }

    @Override
    public EventDomain getEventDomain(long eventDomainId)
    {
        // HibernateTemplate.get returns null when no row has this id.
        return (EventDomain)getHibernateTemplate().get(EventDomainImpl.class, eventDomainId);
    }

    @Override
    public Predicate getEventDomainPredicate(long eventDomainId)
    {
        // The given value is used directly as the PredicateImpl identifier. The result is null
        // when no predicate has that id.
        return (Predicate)getHibernateTemplate().get(PredicateImpl.class, eventDomainId);
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getEventDomainByName(java.lang.String, long)
     */
    @Override
    public EventDomain getEventDomainByName(String eventDomainName, long organizationId)
    {
        EventDomain eventDomain = null;
        try
        {
            // The filter is enabled on the session before the query and disabled in the finally
            // block. That keeps it from staying active for later queries on the same session, even
            // when the query throws.
            getSession().enableFilter(strings[23]);
            // A null name returns null without running a query, though the filter is still enabled
            // and then disabled.
            if (eventDomainName != null)
            {
                // uniqueResult throws if more than one domain in the organization matches the
                // name, so names are expected to be unique per organization.
                eventDomain = (EventDomain)getSession().createQuery(QUERY_EVENT_DOMAINS_BY_NAME)
                                     .setString(strings[22], eventDomainName)
                                     .setLong(strings[1], organizationId).uniqueResult();
            }
        }
        finally
        {
            getSession().disableFilter(strings[23]);
        }
        return eventDomain;
    }

    public Collection<EventDomain> getAllEventDomains(String organizationId)
    {
        // Parses the string and delegates. A non-numeric id throws NumberFormatException.
        return getAllEventDomains(Long.parseLong(organizationId));
    }

    @Override
    public Collection<EventDomain> getAllEventDomains(Long organizationId)
    {
        // Binds organizationId as the only positional parameter of the query.
        return getHibernateTemplate().find(QUERY_EVENT_DOMAINS_BY_ORG, organizationId);
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getAllEventDomainPredicateIDsInOrg(long)
     */
    @Override
    public Collection<Long> getAllEventDomainPredicateIDsInOrg(long organizationID)
    {
        // Returns bare predicate ids rather than entities, scoped by the organization-id
        // parameter.
        Query query = getSession().createQuery(QUERY_ALL_PREDICATE_IDS_IN_ORG);
        query.setParameter(strings[1], organizationID);
        return query.list();
    }
    

    /**
     * @see SubscriptionDAO#getEventDomainInOrgByExternalKey(long, String)
     */
    @Override
    public EventDomain getEventDomainInOrgByExternalKey(long organizationId, String externalKey)
    {
        // strings[24] is the external-key parameter, shared with getPredicateByExternalKey. The
        // result is null when nothing matches, and uniqueResult throws when several rows do.
        Query query = getSession().createQuery(QUERY_FIND_EVENT_DOMAIN_IN_ORG_BY_EXTERNAL_KEY);
        query.setParameter(strings[1], organizationId);
        query.setParameter(strings[24], externalKey);
        return (EventDomain)query.uniqueResult();
    }

    /**
     * @see SubscriptionDAO#getPredicateByExternalKey(String, long)
     */
    @Override
    public Predicate getPredicateByExternalKey(String externalKey, long organizationId)
    {
        // Same parameter names as getEventDomainInOrgByExternalKey, but the query returns a
        // Predicate.
        Query query = getSession().createQuery(QUERY_FIND_PREDICATE_BY_EXTERNAL_KEY);
        query.setParameter(strings[1], organizationId);
        query.setParameter(strings[24], externalKey);
        return (Predicate)query.uniqueResult();
    }

    @Override
    public EventDomain getEventDomainWithPredicate(Predicate predicate)
    {
        Query query = getSession().createQuery(QUERY_FIND_EVENT_DOMAIN_WITH_PREDICATE);
        // strings[34] takes the predicate entity itself. getSubscriptionDomainsWithPredicate binds
        // the same parameter name.
        query.setParameter(strings[34], predicate);
        return (EventDomain)query.uniqueResult();
    }

    @Override
    public void removeEventDomains(String organizationId, Collection<String> eventDomainIds)
    {
        // Loads every listed domain first, skipping ids with no row, then soft-deletes each
        // through removeEventDomain.
        Collection<EventDomain> eventDomains = getEventDomains(eventDomainIds);
        for (EventDomain eventDomain : eventDomains)
        {
            removeEventDomain(eventDomain);
        }
    }

    @Override
    public void removeEventDomain(EventDomain eventDomain)
    {
        // Children are soft-deleted before the parent, so each subscription domain and its
        // subscriptions are flagged as part of the same call.
        for (SubscriptionDomain subscriptionDomain : eventDomain.getSubscriptionDomains())
        {
            removeSubscriptionDomain(subscriptionDomain);
        }
        // Soft delete: the row stays, and only the flag is set.
        eventDomain.setIsDeleted(true);
        
        // If the removed domain was the default, the flag passes to the organization's first
        // domain under QUERY_ORDERED_EVENT_DOMAIN_BY_ORG. This happens before the removed domain
        // itself is saved.
        if(eventDomain.isDefaultDomain())
        	setDefaultEventDomain(eventDomain.getOrganization().getId());
        
        // Persists the deleted flag. The reassigned default was already saved inside
        // setDefaultEventDomain.
        getHibernateTemplate().saveOrUpdate(eventDomain);
    }

    /**
     * Marks the first event domain of the organization as the default one.
     * 
     * @param orgId
     */
    private void setDefaultEventDomain(Long orgId) {
    	// Relies on the ordered query returning at least one domain for the organization. A null
    	// result would fail at the setter on the next line.
    	EventDomain eventDomain = getFirstEventDomain(orgId);
		eventDomain.setDefaultDomain(true);
		getHibernateTemplate().saveOrUpdate(eventDomain);
	}
    
	private EventDomain getFirstEventDomain(Long orgId) {
		// Binds the organization id as positional parameter 0. setMaxResults(1) makes uniqueResult
		// return the first row of the query's ordering, or null when there are none.
		EventDomain eventDomain = (EventDomain)getSession()
				.createQuery(QUERY_ORDERED_EVENT_DOMAIN_BY_ORG).setLong(0, orgId)
				.setMaxResults(1).uniqueResult();

		return eventDomain;
	}

    /*--------------------------------------------------------------------------------
     * JavaDoc method from interface SubscriptionDAO
     *--------------------------------------------------------------------------------
     */
    @Override
    public void removeSubscriptionDomains(Collection<String> subscriptionDomainIds)
    {
        // Ids that match no subscription domain are skipped, and the rest are soft-deleted one by
        // one.
        Collection<SubscriptionDomain> subscriptionDomains = getSubscriptionDomains(subscriptionDomainIds);
        for (SubscriptionDomain subscriptionDomain : subscriptionDomains)
        {
            removeSubscriptionDomain(subscriptionDomain);
        }
    }

    @Override
    public void removeSubscriptionDomain(SubscriptionDomain subscriptionDomain)
    {
        // A null subscription domain is rejected with an exception instead of being ignored,
        // unlike in saveOrUpdateSubscriptionDomain.
        if (subscriptionDomain == null)
        {
            throw new TelviRoInvalidArgumentException(getLogProxy()
                .logString(LogMessages.INVALID_SUB_REMOVE, new Object[0]));
        }
        // Attaches the domain to the session first. The subscription removals and the flag set
        // afterwards are then written when the session flushes.
        getHibernateTemplate().saveOrUpdate(subscriptionDomain);
        // Each subscription is soft-deleted, and its time frame is hard-deleted, before the domain
        // itself is flagged.
        for (Subscription subscription : subscriptionDomain.getSubscriptions())
        {
            removeSubscription(subscription);
        }

        EventDomain eventDomain = subscriptionDomain.getEventDomain();
        // Unlinks the domain from its parent event domain's collection, then marks it deleted. The
        // domain must still have an event domain at this point.
        eventDomain.removeSubscriptionDomain(subscriptionDomain);
        subscriptionDomain.setIsDeleted(true);
    }

    @Override
    public SubscriptionDomain getSubscriptionDomain(String subscriptionDomainId)
    {
        // Parses and delegates. A null or non-numeric id throws NumberFormatException.
        return getSubscriptionDomain(Long.parseLong(subscriptionDomainId));
    }

    @Override
    public Collection<SubscriptionDomain> getSubscriptionDomains(Collection<String> subscriptionDomainIds)
    {
        Collection<SubscriptionDomain> subscriptionDomains = new ArrayList<SubscriptionDomain>();
        SubscriptionDomain subscriptionDomain;
        // Same lookup pattern as getEventDomains: one load per id, and missing rows are dropped.
        for (String subscriptionDomainId : subscriptionDomainIds)
        {
            subscriptionDomain = getSubscriptionDomain(subscriptionDomainId);
            if (subscriptionDomain != null)
            {
                subscriptionDomains.add(subscriptionDomain);
            }
        }
        return subscriptionDomains;
    }

    /* --------------------------------------------------------------------------------
     * JavaDoc method from interface SubscriptionDAO
     *--------------------------------------------------------------------------------
     */
    @Override
    public Collection<SubscriptionDomain> getSubscriptionDomainsForRoles(Collection<AdministrativeGroup> adminGroups)
    {
        // A null group collection is rejected. An empty collection is passed to the query as it
        // is.
        if (adminGroups == null)
        {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_ROLE, new Object[0]));
        }

        Query query = getSession().createQuery(QUERY_ALL_SUBSCRIPTION_DOMAINS_BY_ADMIN_GROUP);
        // strings[2] is the admin-group list parameter, shared by every role-based query in this
        // class.
        query.setParameterList(strings[2], adminGroups);
        return query.list();
    }

    @Override
    public SubscriptionDomain getSubscriptionDomainByName(Organization currentOrganization,
            String subscriptionDomainName)
    {
        // Only a null name is rejected here. The organization is not checked and is bound as an
        // entity parameter.
        if (subscriptionDomainName == null)
        {
            throw new TelviRoInvalidDataException(getLogProxy()
                .logString(LogMessages.INVALID_SUB_NAME, new Object[0]));
        }

        Query query = getSession().createQuery(QUERY_ALL_SUBSCRIPTION_DOMAINS_BY_NAME);

        // strings[22] is the name parameter, also used by getEventDomainByName. strings[36] takes
        // the Organization entity.
        query.setParameter(strings[22], subscriptionDomainName);
        query.setParameter(strings[36], currentOrganization);

        // uniqueResult throws if more than one domain in the organization has this name.
        return (SubscriptionDomain)query.uniqueResult();
    }

    public Collection<SubscriptionDomain> getSubscriptionDomainsBySubscriptions(Collection<String> subscriptionIds)
    {
        Collection<SubscriptionDomain> result = new ArrayList<SubscriptionDomain>();

        // Ids become a set of Longs, so duplicates are sent once. A null or non-numeric id throws
        // NumberFormatException before the query runs.
        List tmp = getSession().createQuery(QUERY_ALL_SUBSCRIPTION_DOMAINS_BY_SUBSCRIPTION).setParameterList(strings[42], getLongIds(subscriptionIds)).list();
        // Copying into a new ArrayList hands the caller its own list, and the null guard keeps the
        // result non-null.
        if (tmp != null)
        {
            result.addAll(tmp);
        }

        return result;
    }

    /*--------------------------------------------------------------------------------
     * JavaDoc method from interface SubscriptionDAO
     *--------------------------------------------------------------------------------
     */
    @Override
    public SubscriptionDomain getSubscriptionDomain(long id)
    {
        // Returns null when no subscription domain has this id.
        return (SubscriptionDomain)getHibernateTemplate().get(SubscriptionDomainImpl.class, id);
    }

    /*--------------------------------------------------------------------------------
     * JavaDoc method from interface SubscriptionDAO
     *--------------------------------------------------------------------------------
     */
    @Override
    public void saveOrUpdateSubscriptionDomain(SubscriptionDomain subscriptionDomain)
    {
        // A null subscription domain is ignored silently.
        if (subscriptionDomain != null)
        {
            getHibernateTemplate().saveOrUpdate(subscriptionDomain);
            // The domain must have an event domain, and that event domain an organization, because
            // both ids key the evictions below.
            EventDomain oldEventDomain = subscriptionDomain.getEventDomain();
            Organization org = subscriptionDomain.getEventDomain().getOrganization();
            // Evicts the domain's own two cached collections, then the event-domain and
            // organization regions that saveOrUpdateEventDomain also clears. Cached lists at every
            // level then reload the change.
            getSessionFactory().evictCollection(strings[31], subscriptionDomain.getId());
            getSessionFactory().evictCollection(strings[32], subscriptionDomain.getId());
            
            getSessionFactory().evictCollection(strings[29], oldEventDomain.getId());
            getSessionFactory().evictCollection(strings[28], org.getId());
           
        }
    }

    /*--------------------------------------------------------------------------------
     * JavaDoc method from interface SubscriptionDAO
     *--------------------------------------------------------------------------------
     */
    @Override
    public void saveOrUpdateSubscription(Subscription subscription)
    {
        // A null subscription is ignored. No cache regions are evicted here, unlike for domains.
        if (subscription != null)
        {
            getHibernateTemplate().saveOrUpdate(subscription);
        }
    }

    /*--------------------------------------------------------------------------------
     * JavaDoc method from interface SubscriptionDAO
     *--------------------------------------------------------------------------------
     */
    @Override
    public Subscription attachSubscription(Subscription subscription)
    {
        if (subscription == null)
        {
            // A null subscription is rejected before the session is touched.
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
                .logString(LogMessages.INVALID_SUB_ATTA, new Object[0]));
        }
        try
        {
            // On success the very same instance is now attached to the session and is returned.
            getHibernateTemplate().saveOrUpdate(subscription);
            return subscription;
        }
        catch(DataAccessException hdae)
        {
            // Any DataAccessException from the save falls back to merge. merge copies the state
            // onto the session's instance and returns that instance, so callers must keep using
            // the returned object rather than the argument.
            return mergeSubscription(subscription);
        }
    }
    
    @Override
    public Predicate attachPredicate(Predicate predicate)
    {
        // Same attach-or-merge pattern as attachSubscription, applied to predicates.
        if (predicate == null)
        {
            throw new TelviRoInvalidArgumentException(getLogProxy()
                .logString(LogMessages.INVALID_PER_ATTA, new Object[0]));
        }
        try
        {
            getHibernateTemplate().saveOrUpdate(predicate);
            return predicate;
        }
        catch(DataAccessException hdae)
        {
            // The merged, session-managed copy is returned, not the argument.
            return (Predicate)getHibernateTemplate().merge(predicate);
        }
    }

    /*--------------------------------------------------------------------------------
     * JavaDoc method from interface SubscriptionDAO
     *--------------------------------------------------------------------------------
     */
    @Override
    public void persistSubscription(Subscription subscription)
    {
        // Flush must come before clear. Clearing first would discard pending inserts and updates
        // that were never written.
        getHibernateTemplate().flush();
        // After clearing, every object loaded earlier through this session is detached and has to
        // be reattached or merged before further changes are tracked.
        getHibernateTemplate().clear();
    }

    private Collection<Long> getLongIds(Collection<String> entityIds)
    {
        // A HashSet collapses repeated ids, for example "5" and "5" become one Long, 5.
        Collection<Long> longIds = new HashSet<Long>();
        for(String entityId : entityIds)
        {
            // Long.valueOf throws NumberFormatException for a null or non-numeric entry, so one
            // bad id aborts the whole conversion.
            longIds.add(Long.valueOf(entityId));
        }
        return longIds;
    }
    
    /*--------------------------------------------------------------------------------
     * JavaDoc method from interface SubscriptionDAO
     *--------------------------------------------------------------------------------
     */
    @Override
    public void removeSubscriptions(Collection<String> subscriptionIds)
    {
        // Ids that match no subscription are skipped, and the rest are soft-deleted.
        Collection<Subscription> subscriptions = getSubscriptions(subscriptionIds);
        for (Subscription subscription : subscriptions)
        {
            removeSubscription(subscription);
        }
    }

    @SuppressWarnings("unchecked")
	public void removeSubscription(Subscription subscription)
    {
        // Attaches the subscription so that the flag set below is flushed with the session.
        getHibernateTemplate().saveOrUpdate(subscription);
        
        // The time frame is the only part removed from the database outright, and only when one is
        // present.
        if (subscription.getTimeFrame() != null)
        {
            getHibernateTemplate().delete(subscription.getTimeFrame());
        }
        //mark as deleted instead of hibernate hard deleting from database.
        subscription.setIsDeleted(true);
    }

    /*--------------------------------------------------------------------------------
     * JavaDoc method from interface SubscriptionDAO
     *--------------------------------------------------------------------------------
     */
    @Override
    public Collection<Subscription> getSubscriptions(Collection<String> subscriptionIds)
    {
        Collection<Subscription> subscriptions = new ArrayList<Subscription>();
        Subscription subscription;
        // One load per id; ids with no row are omitted from the result.
        for (String subscriptionId : subscriptionIds)
        {
            subscription = getSubscription(subscriptionId);
            if (subscription != null)
            {
                subscriptions.add(subscription);
            }
        }
        return subscriptions;
    }

    /* --------------------------------------------------------------------------------
     * JavaDoc method from interface SubscriptionDAO
     *--------------------------------------------------------------------------------
     */
    @Override
    public Collection<Subscription> getSubscriptionsForRoles(Collection<AdministrativeGroup> adminGroups)
    {
        // Same null rule and admin-group parameter as getSubscriptionDomainsForRoles, but the
        // query returns subscriptions.
        if (adminGroups == null)
        {
            throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_ROLE, new Object[0]));
        }

        Query query = getSession().createQuery(QUERY_ALL_SUBSCRIPTIONS_BY_ROLES);
        query.setParameterList(strings[2], adminGroups);
        return query.list();
    }

    /*--------------------------------------------------------------------------------
     * JavaDoc method from interface SubscriptionDAO
     *--------------------------------------------------------------------------------
     */
    @Override
    public void removeSubscriptionsForRecipient(Person person)
    {
        if (person == null)
        {
            // A null person is rejected with an exception.
            throw new TelviRoInvalidArgumentException(getLogProxy()
                .logString(LogMessages.INVALID_SUB_DEL, new Object[0]));
        }
        // Only the person's self subscriptions are soft-deleted. Assigned subscriptions are left
        // untouched.
        Collection<Subscription> subs = getSelfSubscriptionsByRecipient(person);
        for(Subscription sub : subs)
        {
            removeSubscription(sub);
        }
    }

    /*--------------------------------------------------------------------------------
     * JavaDoc method from interface SubscriptionDAO
     *--------------------------------------------------------------------------------
     */
    @Override
    public void removeRecipientFromSubscriptions(GroupableRecipient recipient)
    {
        if (recipient == null)
        {
            // A null recipient is rejected with an exception.
            throw new TelviRoInvalidArgumentException(getLogProxy()
                .logString(LogMessages.INVALID_SUB_RES_REMOVE, new Object[0]));
        }

        // Loads the subscriptions through the native query, so they are managed by this session.
        // Removing the recipient by id then reaches the database on the next flush.
        Collection<Subscription> subscriptions = getSubscriptionsForRecipient(recipient);
        for (Subscription subscription : subscriptions)
        {
            subscription.removeRecipient(recipient.getId());
        }
    }

    /*-------------------------------------------------------------------------------------------------------------------
     * JavaDoc method from interface SubscriptionDAO
     *-------------------------------------------------------------------------------------------------------------------
     */
    @Override
    public Collection<Subscription> getSubscriptionsForRecipient(GroupableRecipient recipient)
    {
        if (recipient == null)
        {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_RECIPIENT, new Object[0]));
        }

        // Native SQL. addEntity maps each row under alias strings[33] to SubscriptionImpl, and
        // strings[12] takes the recipient id. Both names are shared with
        // getSelfSubscriptionsByRecipient and getAssignedSubscriptions.
        SQLQuery query = getSession().createSQLQuery(QUERY_ALL_SUBSCRIPTIONS_BY_RECIPIENT);
        query.addEntity(strings[33], SubscriptionImpl.class);
        query.setLong(strings[12], recipient.getId());
        return query.list();
    }

    /*--------------------------------------------------------------------------------
     * JavaDoc method from interface SubscriptionDAO
     *--------------------------------------------------------------------------------
     */
    @Override
    public Collection<Subscription> getSelfSubscriptionsByRecipient(GroupableRecipient recipient)
    {
        if (recipient == null)
        {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_RECIPIENT, new Object[0]));
        }

        // Same alias and recipient-id parameter as getSubscriptionsForRecipient, but with the
        // self-subscription query.
        SQLQuery query = getSession().createSQLQuery(QUERY_SELF_SUBSCRIPTIONS_BY_RECIPIENT);
        query.addEntity(strings[33], SubscriptionImpl.class);
        query.setLong(strings[12], recipient.getId());
        return query.list();
    }    
    
    /*--------------------------------------------------------------------------------------------------------------------------------------------------
     * JavaDoc method from interface SubscriptionDAO
     *--------------------------------------------------------------------------------------------------------------------------------------------------
     */
    @Override
    public SubscriptionsPage getSelfSubscriptionsByRecipient(GroupableRecipient recipient, SubscriptionDomain subscriptionDomain,
            PaginationSettings paginationSettings)
    {
        int startIndex = 0;
        SubscriptionsPageImpl subscriptionsPageImpl = new SubscriptionsPageImpl();
        SubscriptionsPage subscriptionsPage;
        try 
        {
            // The null check sits inside the try, so the finally block still runs and disables
            // strings[35] even though that filter was never enabled.
            if (recipient == null)
            {
                throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_RECIPIENT, new Object[0]));
            }
            int pageNumber = paginationSettings.getCurrentPageNumber();
            int numberPerPage = paginationSettings.getDisplayListSize();
            // Zero-based offset of the requested page. For example, page 3 with 10 per page starts
            // at row 20.
            startIndex = (pageNumber - 1) * numberPerPage;
            Session session = getHibernateTemplate().getSessionFactory().getCurrentSession();
            // The strings[35] filter narrows subscriptions to this recipient's id. It stays active
            // for both the count query and the page query, and is disabled in finally.
            Filter filter = getSession().enableFilter(strings[35]);
            filter.setParameter(strings[12], recipient.getId());
            TelviRoQueryBuilder telviRoQueryBuilder = new TelviRoQueryBuilder();
            // The builder targets entity name strings[19] with the SubscriptionImpl class, without
            // an alias. It is restricted by the condition strings[20], whose domain parameter
            // strings[18] is bound separately on each query the builder produces.
            telviRoQueryBuilder.setEntityName(strings[19]);
            telviRoQueryBuilder.setUseAlias(false);
            telviRoQueryBuilder.setEntityClass(SubscriptionImpl.class);
            telviRoQueryBuilder.setHibernateSession(session);
            telviRoQueryBuilder.and(strings[20]);
            // The count query is built from the same builder before the ordering is added, so it
            // counts exactly the rows that the page query will page through.
            Query query = telviRoQueryBuilder.getCountQuery();
            query.setParameter(strings[18], subscriptionDomain);    
            int numberOfSubscriptions = ((Long)query.uniqueResult()).intValue();
    
            // A start beyond the last row moves back one page. For example, page 3 with 10 per
            // page over 20 rows gives start 20, which becomes (3-2)*10 = 10, so page 2's rows are
            // returned. The page number reported in the settings stays 3.
            if (startIndex > 0 && startIndex >= numberOfSubscriptions)
            {
               if(pageNumber > 1)
               {
                   startIndex = (pageNumber - 2) * numberPerPage;             
               }
               else
               {
                   startIndex = numberOfSubscriptions;
               }
            }
            List<String> orderByList = new ArrayList<String>();
            // Sorts on the three fields strings[15], strings[16] and strings[17], applied in that
            // order.
            orderByList.add(strings[15]);
            orderByList.add(strings[16]);
            orderByList.add(strings[17]);
            telviRoQueryBuilder.orderBy(orderByList, true, true);
    
            Query finalQuery = telviRoQueryBuilder.getQuery();  
            finalQuery.setParameter(strings[18], subscriptionDomain);
            // A page size of zero or less sets no row limit.
            if (numberPerPage > 0)
            {
                finalQuery.setMaxResults(numberPerPage);
            }
            // Offset zero is the default, so setFirstResult is only called for later pages.
            if (startIndex > 0)
            {
                finalQuery.setFirstResult(startIndex);
            }
            List<Subscription> subs = finalQuery.list();
            subscriptionsPage = new SubscriptionsPageImpl();
            subscriptionsPage.setSubscriptions(subs);
            // Ceiling division for the page count. For example, 25 subscriptions at 10 per page
            // gives 2 with remainder 5, so 3 pages.
            int num = numberOfSubscriptions / numberPerPage;
            if (numberOfSubscriptions % numberPerPage > 0)
            {
                num++;
            }
    
            subscriptionsPage.setNumberOfPages(num);
            subscriptionsPage.setNumberOfSubscriptions(numberOfSubscriptions);
        }
        finally
        {
            // Disabling in finally keeps the recipient filter from leaking into later queries on
            // this session.
            getSession().disableFilter(strings[35]);
        }
        return subscriptionsPage;
    }
    
    @Override
    public Collection<Subscription> getAssignedSubscriptions(GroupableRecipient recipient)
    {
        if (recipient == null)
        {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_RECIPIENT, new Object[0]));
        }

        // Native query for assigned subscriptions, with the same entity alias and recipient-id
        // parameter as the other two native lookups.
        SQLQuery query = getSession().createSQLQuery(QUERY_ASSIGNED_SUBSCRIPTIONS_BY_RECIPIENT);
        query.addEntity(strings[33], SubscriptionImpl.class);
        query.setLong(strings[12], recipient.getId());
        return query.list();
    }
    
    @Override
    public SubscriptionsPage getAssignedSubscriptions(GroupableRecipient recipient, SubscriptionDomain subscriptionDomain,
            PaginationSettings paginationSettings)
    {
        int startIndex = 0;
        SubscriptionsPageImpl subscriptionsPageImpl = new SubscriptionsPageImpl();
        // Records which of the two filters was enabled, so the finally block disables the matching
        // one.
        boolean persFilterEnabled = false;
        SubscriptionsPage subscriptionsPage;
        try 
        {
            if (recipient == null)
            {
                throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_RECIPIENT, new Object[0]));
            }
            int pageNumber = paginationSettings.getCurrentPageNumber();
            int numberPerPage = paginationSettings.getDisplayListSize();
            startIndex = (pageNumber - 1) * numberPerPage;
            Session session = getHibernateTemplate().getSessionFactory().getCurrentSession();
            Filter filter;
            
            // collect the ids of the dynamic teams the person belongs to
            Collection<Long> teamIds = new HashSet<Long>();
            // Only a Person can have dynamic team memberships. Any other recipient keeps an empty
            // id set and gets the personal filter.
            if (recipient.isPerson())
            {
                Collection<DynamicTeam> teams = getDynamicTeamDAO().getDynamicTeamMemberships((Person)recipient);
                for (DynamicTeam team : teams)
                {
                    teamIds.add(team.getId());
                }
            }
            
            // With no team ids, filter strings[21] restricts by the recipient id alone. Otherwise
            // filter strings[14] also receives the team ids.
            if (teamIds.size() == 0)
            {
                persFilterEnabled = true;
                // there is no teams for this person
                filter = getSession().enableFilter(strings[21]);
                filter.setParameter(strings[12], recipient.getId());
            }
            else
            {
                persFilterEnabled = false;
                // there is/are teams for this person
                Filter overrideFilter = getSession().enableFilter(strings[14]);
                overrideFilter.setParameter(strings[12], recipient.getId());
                Filter asFilter = getSession().getEnabledFilter(strings[14]);
                asFilter.setParameterList(strings[13], teamIds);
            }
    
            // Builder setup, count, start-index correction and page arithmetic all match
            // getSelfSubscriptionsByRecipient. Only the active filter differs.
            TelviRoQueryBuilder telviRoQueryBuilder = new TelviRoQueryBuilder();
            telviRoQueryBuilder.setEntityName(strings[19]);
            telviRoQueryBuilder.setUseAlias(false);
            telviRoQueryBuilder.setEntityClass(SubscriptionImpl.class);
            telviRoQueryBuilder.setHibernateSession(session);
            telviRoQueryBuilder.and(strings[20]);
           
            Query countQuery = telviRoQueryBuilder.getCountQuery();
            countQuery.setParameter(strings[18], subscriptionDomain);   
            int numberOfSubscriptions = ((Long)countQuery.uniqueResult()).intValue();
    
            // Same correction as in the self-subscription page. For example, page 4 at 5 per page
            // over 15 rows starts at 15 and moves back to 10.
            if (startIndex > 0 && startIndex >= numberOfSubscriptions)
            {
               if(pageNumber > 1)
               {
                   startIndex = (pageNumber - 2) * numberPerPage;             
               }
               else
               {
                   startIndex = numberOfSubscriptions;
               }
            }
            List<String> orderByList = new ArrayList<String>();
            orderByList.add(strings[15]);
            orderByList.add(strings[16]);
            orderByList.add(strings[17]);
            telviRoQueryBuilder.orderBy(orderByList, true, true);
    
            Query finalQuery = telviRoQueryBuilder.getQuery();  
            finalQuery.setParameter(strings[18], subscriptionDomain);
            if (numberPerPage > 0)
            {
                finalQuery.setMaxResults(numberPerPage);
            }
            if (startIndex > 0)
            {
                finalQuery.setFirstResult(startIndex);
            }
            List<Subscription> subs = finalQuery.list();
            subscriptionsPage = new SubscriptionsPageImpl();
            subscriptionsPage.setSubscriptions(subs);
            // Ceiling division again, for example 11 rows at 5 per page gives 3 pages.
            int num = numberOfSubscriptions / numberPerPage;
            if (numberOfSubscriptions % numberPerPage > 0)
            {
                num++;
            }
    
            subscriptionsPage.setNumberOfPages(num);
            subscriptionsPage.setNumberOfSubscriptions(numberOfSubscriptions);
        }
        finally
        {
            // Only the filter that the branch above enabled is disabled.
            if (persFilterEnabled)
            {
                getSession().disableFilter(strings[21]);
            }
            else
            {
                getSession().disableFilter(strings[14]);
            }
        }
        return subscriptionsPage;
    }
    
    @Override
    public Subscription getSubscription(String subscriptionId)
    {
        // Parses and delegates. A null or non-numeric id throws NumberFormatException.
        return getSubscription(Long.parseLong(subscriptionId));
    }

    @Override
    public Subscription getSubscription(long subscriptionId)
    {
        // Returns null when no subscription has this id.
        return (Subscription)getHibernateTemplate().get(SubscriptionImpl.class, subscriptionId);
    }

    @Override
    public Subscription getSubscriptionInOrg(long subscriptionId, long organizationId)
    {
        Query query = getSession().createQuery(QUERY_SUBSCRIPTION_BY_ID_IN_ORG);
        // strings[3] is the entity-id parameter, also used by the name-exists checks. The result
        // is null when the subscription exists but belongs to another organization.
        query.setLong(strings[3], subscriptionId);
        query.setLong(strings[1], organizationId);
        return (Subscription) query.uniqueResult();
    }
    
    @Override
    public Collection<Subscription> getAllSubscriptions()
    {
        // Runs a query without parameters across every organization.
        return getHibernateTemplate().find(QUERY_ALL_SUBSCRIPTIONS);
    }

    /*--------------------------------------------------------------------------------
     * JavaDoc method from interface SubscriptionDAO
     *--------------------------------------------------------------------------------
     */
    @Override
    public Collection<SubscriptionDomain> getAllSubscriptionDomains()
    {
        return getHibernateTemplate().find(QUERY_ALL_SUBSCRIPTION_DOMAINS);
    }

    /**
     * @see SubscriptionDAO#getAllSelfManagedSubscriptionDomains()
     */
    @Override
    public Collection<SubscriptionDomain> getAllSelfManagedSubscriptionDomains()
    {
        // Query without parameters; the Long overload further down scopes the same kind of lookup
        // to one organization.
        return getHibernateTemplate().find(QUERY_ALL_SELF_MANAGED_SUBSCRIPTION_DOMAINS);
    }


    @Override
    @SuppressWarnings("unchecked")
	public Collection<SubscriptionDomain> getAllManagedSubscriptionDomains()
    {
        // Query without parameters across all organizations; the Long overload scopes it to one.
        return getHibernateTemplate().find(QUERY_ALL_MANAGED_SUBSCRIPTION_DOMAINS);
    }

    @Override
    @SuppressWarnings("unchecked")
	public Collection<SubscriptionDomain> getManagedSubscriptionDomains(AdministrativeGroup adminGroup)
    {
        // Wraps the single group in a set and reuses the collection overload, including its null
        // and empty handling.
        Collection<AdministrativeGroup> adminGroups = new HashSet<AdministrativeGroup>();
        adminGroups.add(adminGroup);
        return getManagedSubscriptionDomains(adminGroups);
    }

    @Override
    public Collection<SubscriptionDomain> getManagedSubscriptionDomains(Collection<AdministrativeGroup> adminGroups)
    {
        // gather the managed subscription admin groups of all given groups into a single query parameter
        Collection<AdministrativeGroup> combinedAG = new HashSet<AdministrativeGroup>();
        
        // The null check runs after the empty set is created but before any group is read.
        if (adminGroups==null)
		{
			throw new TelviRoInvalidDataException(getLogProxy().logString(
					LogMessages.INVALID_ROLE, new Object[0]));
		}
        // Takes the union of every group's managed-subscription admin groups. The HashSet drops
        // groups reached through more than one input group.
        for (AdministrativeGroup ag : adminGroups)
        {
        	combinedAG.addAll(ag.getManagedSubscriptionAdminGroups());
        }

        Query query = getSession().createQuery(QUERY_MANAGED_SUBSCRIPTION_DOMAINS_BY_ADMIN_GROUP);
        // When the union is empty, an empty list comes back without running the query, so the
        // query never receives an empty parameter list.
        if ((combinedAG!=null) && (!combinedAG.isEmpty()))
        {
            query.setParameterList(strings[2], combinedAG);
            return query.list();
        }
        else
        {
            return new ArrayList<SubscriptionDomain>();
        }
    }


    @Override
    public Collection<SubscriptionDomain> getSelfManagedSubscriptionDomains(AdministrativeGroup adminGroup)
    {
        // Wraps the single group and delegates to the collection overload.
        Collection<AdministrativeGroup> adminGroups = new HashSet<AdministrativeGroup>();
        adminGroups.add(adminGroup);
        return getSelfManagedSubscriptionDomains(adminGroups);
    }


    @Override
    public Collection<SubscriptionDomain> getSelfManagedSubscriptionDomains(Collection<AdministrativeGroup> adminGroups)
    {
    	if (adminGroups==null)
		{
			throw new TelviRoInvalidDataException(getLogProxy().logString(
					LogMessages.INVALID_ROLE, new Object[0]));
		}
        // Unlike getManagedSubscriptionDomains, the given groups are bound directly, not their
        // managed-subscription groups, and an empty collection is still sent to the query.
        Query query = getSession().createQuery(QUERY_SELF_MANAGED_SUBSCRIPTION_DOMAINS_BY_ADMIN_GROUP);
        query.setParameterList(strings[2], adminGroups);
        return query.list();
    }

    @Override
    public Collection<Subscription> getManagedSubscriptions(Person person, SubscriptionDomain subscriptionDomain)
    {
        if (person == null)
        {
            throw new TelviRoInvalidDataException(getLogProxy()
                .logString(LogMessages.INVALID_RECIPIENT, new Object[0]));
        }
        
        // Binds the person's admin groups to strings[2], the person entity to strings[11] and the
        // subscription domain to strings[18].
        Query query = getSession().createQuery(QUERY_MANAGED_SUBSCRIPTIONS_FOR_USER);
        query.setParameterList(strings[2], person.getAdministrativeGroups());
        query.setParameter(strings[11], person);
        query.setParameter(strings[18], subscriptionDomain);
        // Each result row is an Object[] whose first element is the Subscription. The other
        // columns are dropped.
        List subs = query.list();
        List<Subscription> subscriptions = new ArrayList<Subscription>();
        for(int i =0; i < subs.size(); i++)
        {
            Object[] obj = (Object[])subs.get(i);
            subscriptions.add((Subscription)obj[0]);
        }
        return subscriptions;
    }
    
    @Override
    public SubscriptionsPage getManagedSubscriptions(Person person, SubscriptionDomain subscriptionDomain, PaginationSettings paginationSettings)
    {
        if (person == null)
        {
            throw new TelviRoInvalidDataException(getLogProxy()
                .logString(LogMessages.INVALID_RECIPIENT, new Object[0]));
        }

        // Page offset, as elsewhere. For example, page 2 with 25 per page starts at row 25.
        int pageNumber = paginationSettings.getCurrentPageNumber();
        int numberPerPage = paginationSettings.getDisplayListSize();
        int startIndex = (pageNumber - 1) * numberPerPage;
        // The count query takes the same three parameters as the page query, so the total matches
        // the rows being paged.
        Query query = getSession().createQuery(COUNT_QUERY_MANAGED_SUBSCRIPTIONS_FOR_USER);
        query.setParameterList(strings[2], person.getAdministrativeGroups());
        query.setParameter(strings[11], person);
        query.setParameter(strings[18], subscriptionDomain);
        int numberOfSubscriptions = ((Long)query.uniqueResult()).intValue();

        // Same one-page step back when the offset passes the total. For example, page 5 at 10 per
        // page over 40 rows moves from 40 to 30.
        if (startIndex > 0 && startIndex >= numberOfSubscriptions)
        {
           if(pageNumber > 1)
           {
               startIndex = (pageNumber - 2) * numberPerPage;             
           }
           else
           {
               startIndex = numberOfSubscriptions;
           }
        }

        // The page query is a fresh Query object, so every parameter has to be bound again.
        Query finalQuery = getSession().createQuery(QUERY_MANAGED_SUBSCRIPTIONS_FOR_USER);
        finalQuery.setParameterList(strings[2], person.getAdministrativeGroups());
        finalQuery.setParameter(strings[11], person);
        finalQuery.setParameter(strings[18], subscriptionDomain);
       
        if (numberPerPage > 0)
        {
            finalQuery.setMaxResults(numberPerPage);
        }
        if (startIndex > 0)
        {
            finalQuery.setFirstResult(startIndex);
        }
        List subs = finalQuery.list();
        List<Subscription> subscriptions = new ArrayList<Subscription>();
        // Rows are Object[] here too. Only the subscription in column 0 goes into the page.
        for(int i =0; i < subs.size(); i++)
        {
            Object[] obj = (Object[])subs.get(i);
            subscriptions.add((Subscription)obj[0]);
        }
        SubscriptionsPage subscriptionsPage = new SubscriptionsPageImpl();
        subscriptionsPage.setSubscriptions(subscriptions);

        // Ceiling division. For example, 41 rows at 10 per page gives 5 pages.
        int num = numberOfSubscriptions / numberPerPage;
        if (numberOfSubscriptions % numberPerPage > 0)
        {
            num++;
        }

        subscriptionsPage.setNumberOfPages(num);
        subscriptionsPage.setNumberOfSubscriptions(numberOfSubscriptions);

        return subscriptionsPage;
    }

    /**
     * @see SubscriptionDAO#getSubscriptionsByManager(Person)
     */
    @Override
    public Collection<Subscription> getSubscriptionsByManager(Person person)
    {
        if (person == null)
        {
            throw new TelviRoInvalidDataException(getLogProxy()
                .logString(LogMessages.INVALID_RECIPIENT, new Object[0]));
        }

        // strings[11] takes the person entity, the same parameter name the managed-subscription
        // queries use.
        Query query = getSession().createQuery(QUERY_SUBSCRIPTIONS_FOR_MANAGER);
        query.setParameter(strings[11], person);
        return query.list();
    }

    /*--------------------------------------------------------------------------------
     * JavaDoc method from interface SubscriptionDAO
     *--------------------------------------------------------------------------------
     */
    @Override
    public void removeManagerFromSubscriptions(Person person)
    {
        if (person == null)
        {
            throw new TelviRoInvalidArgumentException(getLogProxy()
                .logString(LogMessages.INVALID_SUB_RES_REMOVE, new Object[0]));
        }

        // Each subscription loaded here is attached to the session, so removing the person from
        // its managers collection is written on the next flush.
        Collection<Subscription> subscriptions = getSubscriptionsByManager(person);
        for (Subscription subscription : subscriptions)
        {
            subscription.getManagers().remove(person);
        }
    }

    /**
     * @see SubscriptionDAO#getAllManagedSubscriptions(Person, SubscriptionDomain)
     */
    @Override
    public Collection<Subscription> getAllManagedSubscriptions(Person person, SubscriptionDomain subscriptionDomain)
    {
        // No null check here: a null person is bound as is. strings[11] takes the person and
        // strings[18] the domain.
        Query query = getSession().createQuery(QUERY_ALL_MANAGED_SUBSCRIPTIONS_BY_SUBSCRIPTION_DOMAIN);
        query.setParameter(strings[11], person);
        query.setParameter(strings[18], subscriptionDomain);
        return query.list();
    }
    
    /*--------------------------------------------------------------------------------
     * JavaDoc method from interface SubscriptionDAO
     *--------------------------------------------------------------------------------
     */
    @Override
    public SubscriptionsPage getAllManagedSubscriptions(Person person, SubscriptionDomain subscriptionDomain, PaginationSettings paginationSettings)
    {
        int pageNumber = paginationSettings.getCurrentPageNumber();
        int numberPerPage = paginationSettings.getDisplayListSize();
        int startIndex = (pageNumber - 1) * numberPerPage;
        // Count and page queries take the same person and domain parameters, so the total and the
        // page agree.
        Query query = getSession().createQuery(COUNT_QUERY_ALL_MANAGED_SUBSCRIPTIONS_BY_SUBSCRIPTION_DOMAIN);
        query.setParameter(strings[11], person);
        query.setParameter(strings[18], subscriptionDomain);
        int numberOfSubscriptions = ((Long)query.uniqueResult()).intValue();

        // Steps back one page when the offset reaches the total. For example, page 2 at 10 per
        // page over 10 rows moves from 10 to 0, and the zero offset is then not applied.
        if (startIndex > 0 && startIndex >= numberOfSubscriptions)
        {
           if(pageNumber > 1)
           {
               startIndex = (pageNumber - 2) * numberPerPage;             
           }
           else
           {
               startIndex = numberOfSubscriptions;
           }
        }

        // The page query is built fresh and its parameters are bound again.
        Query finalQuery = getSession().createQuery(QUERY_ALL_MANAGED_SUBSCRIPTIONS_BY_SUBSCRIPTION_DOMAIN);
        finalQuery.setParameter(strings[11], person);
        finalQuery.setParameter(strings[18], subscriptionDomain);
       
        if (numberPerPage > 0)
        {
            finalQuery.setMaxResults(numberPerPage);
        }
        if (startIndex > 0)
        {
            finalQuery.setFirstResult(startIndex);
        }
        // Unlike getManagedSubscriptions, this query returns Subscription entities directly, so
        // the list goes into the page unchanged.
        List subs = finalQuery.list(); 
        SubscriptionsPage subscriptionsPage = new SubscriptionsPageImpl();
        subscriptionsPage.setSubscriptions(subs);
        // Ceiling division for the page count. For example, 7 rows at 3 per page gives 3 pages.
        int num = numberOfSubscriptions / numberPerPage;
        if (numberOfSubscriptions % numberPerPage > 0)
        {
            num++;
        }

        subscriptionsPage.setNumberOfPages(num);
        subscriptionsPage.setNumberOfSubscriptions(numberOfSubscriptions);

        return subscriptionsPage;
    }

    /*--------------------------------------------------------------------------------
     * JavaDoc method from interface SubscriptionDAO
     *--------------------------------------------------------------------------------
     */
    @Override
    public Collection<Subscription> getSelfSubscriptions(Person person)
    {
        if (person == null)
        {
            throw new TelviRoInvalidDataException(getLogProxy()
                .logString(LogMessages.INVALID_RECIPIENT, new Object[0]));
        }
        // Scoped only by the person's admin groups. The person entity itself is not bound.
        Query query = getSession().createQuery(QUERY_SELF_SUBSCRIPTIONS_FOR_USER);
        query.setParameterList(strings[2], person.getAdministrativeGroups());
        return query.list();
    }

    /*--------------------------------------------------------------------------------
     * JavaDoc method from interface SubscriptionDAO
     *--------------------------------------------------------------------------------
     */
    @Override
    public Subscription mergeSubscription(Subscription subscription)
    {
        // Returns the session-managed copy. Changes made afterwards to the argument are not
        // tracked.
        return (Subscription)getHibernateTemplate().merge(subscription);
    }

    /*--------------------------------------------------------------------------------
     * JavaDoc method from interface SubscriptionDAO
     *--------------------------------------------------------------------------------
     */
    @Override
    public int getSystemActiveEventDomainCount()
    {
        // The count arrives as a Long and is narrowed to int.
        return ((Long)getSession().createQuery(QUERY_COUNT_ACTIVE_SYSTEM_EVENT_DOMAINS).uniqueResult()).intValue();
    }

    /*--------------------------------------------------------------------------------
     * JavaDoc method from interface SubscriptionDAO
     *--------------------------------------------------------------------------------
     */
    @Override
    public int getSystemActiveSubscriptionDomainCount(Organization currentOrganization)
    {
        Query query = getSession().createQuery(QUERY_COUNT_ACTIVE_SYSTEM_SUBSCRIPTION_DOMAINS);
      // strings[36] takes the Organization entity, as in getSubscriptionDomainByName.
      query.setParameter(strings[36], currentOrganization);
        return ((Long)query.uniqueResult()).intValue();
    }

    @Override
    public boolean checkIfSubscriptionDomainNameExists(String subscriptionDomainName, Long subscriptionDomainId, 
        Long organizationId)
    {
        // The name, the domain id and the organization id are each required, and each has its own
        // error message.
        if (StringUtility.isEmptyString(subscriptionDomainName))
        {
            throw new TelviRoInvalidDataException(getLogProxy().logString(
                LogMessages.INVALID_SUB_NAME, new Object[0]));
        }
        if (subscriptionDomainId == null)
        {
            throw new TelviRoInvalidDataException(getLogProxy().logString(
                LogMessages.INVALID_SUB_ID, new Object[0]));
        }
        
        if (organizationId == null)
        {
            throw new TelviRoInvalidDataException(getLogProxy().logString(
                LogMessages.INVALID_COMPANY_ID, new Object[0]));
        }
        
        Query query = getSession().createQuery(QUERY_CHECK_IF_SUBSCRIPTION_DOMAIN_NAME_EXISTS);
        // strings[4] is the name parameter and strings[3] the id parameter.
        // checkIfSubscriptionNameExists uses both names as well.
        query.setString(strings[4], subscriptionDomainName);
        query.setLong(strings[3], subscriptionDomainId);
        query.setLong(strings[1], organizationId);
        Long numberOfSubscriptionDomains = (Long)query.uniqueResult();
        // A null or zero count means the name is free. Any count of 1 or more returns true.
        if (numberOfSubscriptionDomains == null || numberOfSubscriptionDomains < 1)
        {
            return false;
        }
        return true;
    }

    @Override
    public boolean checkIfSubscriptionNameExists (Long subscriptionDomainId, String subscriptionName, Long subscriptionId,
            Long organizationId)
    {
        // The name, the subscription id and the organization id are each validated before the
        // query runs.
        if (StringUtility.isEmptyString(subscriptionName))
        {
            throw new TelviRoInvalidDataException(getLogProxy().logString(
                LogMessages.INVALID_SUB_NAME, new Object[0]));
        }
        if (subscriptionId == null)
        {
            throw new TelviRoInvalidDataException(getLogProxy().logString(
                LogMessages.INVALID_SUB_ID, new Object[0]));
        }
        if (organizationId == null)
        {
            throw new TelviRoInvalidDataException(getLogProxy().logString(
                LogMessages.INVALID_ORG, new Object[0]));
        }
        
        Query query = getSession().createQuery(QUERY_CHECK_IF_SUBSCRIPTION_NAME_EXISTS);
        // strings[48] takes the subscription domain id.
        query.setLong(strings[48], subscriptionDomainId);
        query.setString(strings[4], subscriptionName);
        query.setLong(strings[3], subscriptionId);
        query.setLong(strings[1], organizationId);
        Long numberOfSubscriptions = (Long)query.uniqueResult();
        // Same rule as for domain names: at least one matching row means the name is taken.
        if (numberOfSubscriptions == null || numberOfSubscriptions < 1)
        {
            return false;
        }
        return true;
    }

    /*--------------------------------------------------------------------------------
     * JavaDoc method from interface SubscriptionDAO
     *--------------------------------------------------------------------------------
     */
    @Override
    public List<SubscriptionDomain> getSubscriptionDomainsWithPredicate(Predicate predicate)
    {
        // Binds the predicate entity to strings[34], as getEventDomainWithPredicate does.
        Query query = getSession().createQuery(QUERY_ALL_SUBSCRIPTION_DOMAINS_WITH_PREDICATE);
        query.setParameter(strings[34], predicate);
        return query.list();
    }
    
    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getPageOfSubscriptionsForSubscriber(GroupableRecipient, PaginationSettings)
     */
    @Override
    public SubscriptionsPage getPageOfSubscriptionsForSubscriber(GroupableRecipient person, PaginationSettings paginationSettings)
    {
        int pageNumber = paginationSettings.getCurrentPageNumber();
        int numberPerPage = paginationSettings.getDisplayListSize();
        // Page offset before correction. For example, page 4 with 20 per page starts at row 60.
        int startIndex = (pageNumber - 1) * numberPerPage;
        int numberOfSubscriptions = 0;
        // Local copies of the query text, because an order-by fragment may be appended below
        // without touching the shared constants.
        String query = QUERY_SUBSCRIPTIONS_FOR_RECIPIENT;
        String countQuery = COUNT_QUERY_SUBSCRIPTIONS_FOR_RECIPIENT;

        Query cq = getSession().createQuery(countQuery);
        // strings[9] takes the subscriber. It is bound on the count query and again on the page
        // query.
        cq.setParameter(strings[9], person);
        // With one return type the count comes from uniqueResult. Otherwise the first row of
        // list() is taken and cast to Long.
        if (cq.getReturnTypes().length == 1)
        {
            numberOfSubscriptions = ((Long)cq.uniqueResult()).intValue();
        }
        else
        {
             numberOfSubscriptions = ((Long)cq.list().get(0)).intValue();
        }
        
        // The offset is clamped rather than stepped back. For example, page 5 at 10 per page over
        // 35 rows gives 40, which is cut to 35, so the page is empty. The test is strictly
        // greater, so an offset equal to the total is kept.
        if (startIndex > numberOfSubscriptions)
        {
            startIndex = numberOfSubscriptions;
        }
        
        // Without a comparator no order-by fragment is appended, and the query's own ordering
        // applies.
        Comparator c = paginationSettings.getComparator();
        if (c != null)
        {
            // Comparators are matched by exact class. The name comparator, and any comparator that
            // matches neither known class, append strings[8]; the domain comparator appends
            // strings[6].
            if (c.getClass().equals(SubscriptionImpl.getSubscriptionNameComparator().getClass()))
            {
                query += strings[8];
            }
            else if (c.getClass().equals(SubscriptionImpl.getSubscriptionDomainComparator().getClass()))
            {
                query += strings[6];
            }
            else
            {
                query += strings[8];
            }
            // The direction fragment depends on whether the settings' sort label equals
            // strings[5]: strings[7] when it does, strings[10] otherwise.
            if (strings[5].equals(paginationSettings.getSortDirectionLabel()))
            {
                query += strings[7];
            }
            else
            {
                query += strings[10];
            }
        }
        
        // The page query text now carries any appended order and direction fragments.
        Query finalQuery = getSession().createQuery(query);
        finalQuery.setParameter(strings[9], person);
        if (numberPerPage > 0)
        {
            finalQuery.setMaxResults(numberPerPage);
        }
        if (startIndex > 0)
        {
            finalQuery.setFirstResult(startIndex);
        }
        // Runs the page query and splits each row into subscription and recipient. The totals
        // below are added afterwards.
        SubscriptionsPage subscriptionsPage = getSubscriptionsPage(finalQuery, numberPerPage);
        
        // Ceiling division. For example, 35 rows at 10 per page gives 4 pages.
        int totalPages = numberOfSubscriptions / numberPerPage;
        if (numberOfSubscriptions % numberPerPage > 0)
        {
            totalPages++;
        }
        
        subscriptionsPage.setNumberOfPages(totalPages);
        subscriptionsPage.setNumberOfSubscriptions(numberOfSubscriptions);
        return subscriptionsPage;
    }
    
    private SubscriptionsPage getSubscriptionsPage(Query query, int numberPerPage)
    {
        // Both lists are presized to the page size. A negative page size would make the ArrayList
        // constructor throw IllegalArgumentException.
        List<Subscription> subscriptions = new ArrayList<Subscription>(numberPerPage);
        List<Recipient> subscriptionRecipients = new ArrayList<Recipient>(numberPerPage);
        
        // A single return type means each row is already a Subscription, and the recipient list
        // stays empty.
        if (query.getReturnTypes().length == 1)
        {
            subscriptions.addAll(query.list()); 
        }
        else
        {
            // Otherwise each row is an Object[] holding the subscription in column 0 and its
            // recipient in column 1. The two lists stay index-aligned, so recipients.get(i)
            // belongs to subscriptions.get(i).
            List results = query.list();
            for (Object singleResult : results)
            {
                Object[] singleRow = (Object[])singleResult;    
                subscriptions.add((Subscription)singleRow[0]);
                subscriptionRecipients.add((Recipient)singleRow[1]);
            }
        }
        SubscriptionsPage subscriptionsPage = new SubscriptionsPageImpl();
        subscriptionsPage.setSubscriptions(subscriptions);
        subscriptionsPage.setRecipients(subscriptionRecipients);
        return subscriptionsPage;
    }

    /**
     * Mutable holder for one page of results. It is an inner, non-static class, so each instance
     * keeps a reference to the DAO that created it.
     */
    public class SubscriptionsPageImpl implements SubscriptionsPage
    {
        /**
         * Set by the paging methods, and not copied, so it is the query's own result list or a
         * list built by the caller.
         */
        List<Subscription> subscriptions;

        /**
         * Parallel to subscriptions when filled by getSubscriptionsPage. It stays null for pages
         * built elsewhere that never call setRecipients.
         */
        List<Recipient> subscriptionRecipients;

        /**
         * Total page count, derived by ceiling division from the total and the page size.
         */
        int numberOfPages;

        /**
         * Total matching rows across all pages, not just the rows on this page.
         */
        int totalSubscriptions;

        @Override
        public List<Subscription> getSubscriptions()
        {
            return this.subscriptions;
        }

        @Override
        public void setSubscriptions(List<Subscription> subscriptions)
        {
            this.subscriptions = subscriptions;
        }

        @Override
        public List<Recipient> getRecipients()
        {
            return this.subscriptionRecipients;
        }

        @Override
        public void setRecipients(List<Recipient> recipients)
        {
            this.subscriptionRecipients = recipients;
        }

        @Override
        public int getNumberOfPages()
        {
            return numberOfPages;
        }

        @Override
        public void setNumberOfPages(int numberOfPages)
        {
            this.numberOfPages = numberOfPages;
        }

        @Override
        public int getNumberOfSubscriptions()
        {
            return totalSubscriptions;
        }

        @Override
        public void setNumberOfSubscriptions(int totalSubscriptions)
        {
            this.totalSubscriptions = totalSubscriptions;
        }
    }

    @Override
    public boolean isPredicateNameUnique(EventDomain eventDomain, Predicate predicate)
    {
        // Binds the event domain id to strings[27], the predicate's own id to strings[38] and its
        // name to strings[37].
        Query query = getSession().createQuery(QUERY_IS_UNIQUE_PREDICATE_NAME);
        query.setParameter(strings[27], Long.valueOf(eventDomain.getId()));
        query.setParameter(strings[38], Long.valueOf(predicate.getId()));
        query.setParameter(strings[37], predicate.getName());
        Long numberOfPredicateNames = (Long) query.uniqueResult();
        // A count below one means no other matching predicate carries the name, so it is unique.
        if (numberOfPredicateNames < 1)
        {
            return true;
        }
        return false;
    }
    
    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#getSubscriptionDomainsByPerson(com.mitebex.apex.model.Person)
     */
    @Override
    @SuppressWarnings("unchecked")
	public Collection<SubscriptionDomain> getSubscriptionDomainsByPerson(Person person)
    {
        // Collects every recipient the person can act as: owned devices, coverage memberships,
        // dynamic team memberships and the person itself. This happens before the null check
        // below, so the person is dereferenced first.
        Collection<Recipient> recipients =  new ArrayList<Recipient>(person.getOwnedDevices());
        recipients.addAll(person.getCoverageMemberships());
        recipients.addAll(getDynamicTeamDAO().getDynamicTeamMemberships(person));
        recipients.add(person);
        List<Long> recIds = new ArrayList<Long>();
        // A List rather than a set, so an id reached through two routes appears twice in the
        // filter parameter.
        for(Recipient rec: recipients)
        {
            recIds.add(rec.getId());
        }
        List<SubscriptionDomain> subDomains = new ArrayList<SubscriptionDomain>();
        try 
        {
            if (person == null)
            {
                throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_RECIPIENT, new Object[0]));
            }

            Session session = getHibernateTemplate().getSessionFactory().getCurrentSession();
            // Filter strings[44] receives the person id under strings[47]. The getEnabledFilter
            // call on the next line adds the recipient id list under strings[45] to that same
            // filter.
            getSession().enableFilter(strings[44]).setParameter(strings[47], person.getId());
            getSession().getEnabledFilter(strings[44]).setParameterList(strings[45], recIds);
            TelviRoQueryBuilder telviRoQueryBuilder = new TelviRoQueryBuilder();
            // The builder targets the SubscriptionDomainImpl class with entity name strings[19],
            // and adds the condition strings[46].
            telviRoQueryBuilder.setEntityName(strings[19]);
            telviRoQueryBuilder.setUseAlias(false);
            telviRoQueryBuilder.setEntityClass(SubscriptionDomainImpl.class);
            telviRoQueryBuilder.and(strings[46]);
            // Adds an equality restriction named strings[1] whose value is the person's
            // organization id, so only domains in that organization are returned.
            HibernateQueryUtil.HibernateQueryParameter sp = new HibernateQueryUtil.HibernateQueryParameter(strings[1]);
            sp.setOperator(SearchType.EQUALS);
            sp.setValue(person.getOrganization().getId());
            telviRoQueryBuilder.addParameter(sp);
            telviRoQueryBuilder.setHibernateSession(session);
            Query finalQuery = telviRoQueryBuilder.getQuery();
            return finalQuery.list();
        }
        finally{
            // Disabled in finally, so the recipient filter never stays on the session after this
            // lookup, whether it returns or throws.
            getSession().disableFilter(strings[44]);
        }
    }
    
    private LogProxy getLogProxy()
    {
        return this.logProxy;
    }

    /**
     * @see com.mitebex.apex.dao.SubscriptionDAO#checkIfEventDomainNameInUse(java.lang.Long, java.lang.String, java.lang.Long)
     */
    @Override
    public boolean checkIfEventDomainNameInUse(Long eventDomainId, String eventDomainName, Long organizationId)
    {
    	boolean nameUsed = false;
    	
        // Only the name and the organization id are validated. The event domain id goes straight
        // to setLong.
        if (StringUtility.isEmptyString(eventDomainName))
        {
            throw new TelviRoInvalidDataException(getLogProxy().logString(
                LogMessages.INVALID_EVENT_DOMAIN_NAME, new Object[0]));
        }
        if (organizationId == null)
        {
            throw new TelviRoInvalidDataException(getLogProxy().logString(
                LogMessages.INVALID_COMPANY_ID, new Object[0]));
        }
        
        Query query = getSession().createQuery(QUERY_CHECK_IF_EVENT_DOMAIN_NAME_EXISTS);
        // strings[27] takes the event domain id and strings[25] the name. isPredicateNameUnique
        // and checkIfEventDomainNameExist use the same parameter names.
        query.setLong(strings[27], eventDomainId);
        query.setString(strings[25], eventDomainName);
        query.setLong(strings[1], organizationId);
        Long numberOfDomains = (Long) query.uniqueResult();
        // A null or zero count leaves the name free. One or more matching rows marks it as in use.
        if (numberOfDomains == null || numberOfDomains < 1)
        {
            nameUsed = false;
        }
        else
        {
        	nameUsed = true;
        }
        
        // logger is the commons-logging Log inherited from Spring's DaoSupport. strings[26] is
        // formatted with the name and the result.
        logger.debug(String.format(strings[26], eventDomainName, nameUsed));
        
    	return nameUsed;
    }

	@Override
	public boolean checkIfEventDomainNameExist(String eventDomainName, long organizationId) 
	{
		
		boolean nameUsed = false;
		// An empty name returns false without querying, unlike checkIfEventDomainNameInUse, which
		// throws.
		if (StringUtility.isEmptyString(eventDomainName))
        {
			return nameUsed;
        }
		
        Query query = getSession().createQuery(QUERY_CHECK_EVENT_DOMAIN_NAME_EXISTS);
        query.setString(strings[25], eventDomainName);
        query.setLong(strings[1], organizationId);
        Long numberOfDomains = (Long) query.uniqueResult();
        // Same counting rule: at least one row means the name already exists in the organization.
        if (numberOfDomains == null || numberOfDomains < 1)
        {
            nameUsed = false;
        }
        else
        {
        	nameUsed = true;
        }
    	return nameUsed;
	}


	@Override
	public Collection<SubscriptionDomain> getAllSelfManagedSubscriptionDomains(Long organizationId)
	{
		if (organizationId == null)
		{
			throw new TelviRoInvalidDataException(getLogProxy().logString(
				LogMessages.INVALID_COMPANY_ID, new Object[0]));
		}

		// Here the query text comes from strings[0] rather than a named constant. It is bound by
		// the organization-id parameter.
		Query query = getSession().createQuery(strings[0]);
		query.setParameter(strings[1], organizationId);
		return query.list();
	}


	@Override
	public Collection<SubscriptionDomain> getAllManagedSubscriptionDomains(Long organizationId)
	{
		if (organizationId == null)
		{
			throw new TelviRoInvalidDataException(getLogProxy().logString(
				LogMessages.INVALID_COMPANY_ID, new Object[0]));
		}

		// Query text from strings[49], scoped by the organization id.
		Query query = getSession().createQuery(strings[49]);
		query.setParameter(strings[1], organizationId);
		return query.list();
	}


	@Override
	public Collection<SubscriptionDomain> getAllSubscriptionDomains(Long organizationId)
	{
		if (organizationId == null)
		{
			throw new TelviRoInvalidDataException(getLogProxy().logString(
				LogMessages.INVALID_COMPANY_ID, new Object[0]));
		}

		// Query text from strings[43], scoped by the organization id.
		Query query = getSession().createQuery(strings[43]);
		query.setParameter(strings[1], organizationId);
		return query.list();
	}


	@Override
	public Long countActiveMessagesInDomain(Long domainId)
	{
		// Query text is strings[40]. strings[41] takes the domain id and strings[39] the ACTIVE
		// event status, so only active events are counted.
		Query query = getSession().createQuery(strings[40]);
		query.setParameter(strings[41], domainId);
		query.setParameter(strings[39], EventStatus.ACTIVE);

		// Returned as a Long without narrowing to int, unlike the other count methods.
		Long result = (Long)query.uniqueResult();

		return result;
	}
    
    /**
	 * Gets the count of active subscription domains in the system.
	 * 
	 * @return an <code>int</code> that holds the count.
	 */
    @Override
    public int getSystemActiveSubscriptionDomainCount()
    {
        // Query without parameters. The overload that takes an Organization scopes the count
        // instead.
        return ((Long)getSession().createQuery(QUERY_COUNT_ALL_ACTIVE_SYSTEM_SUBSCRIPTION_DOMAINS).uniqueResult()).intValue();
    }

    /**
	 * Gets the count of user event domains.
	 * 
	 * @return an <code>int</code> that holds the count.
	 */
    @Override
    public int getSystemUserEventDomainCount()
    {
        // Query without parameters; the Long count is narrowed to int.
        return ((Long)getSession().createQuery(QUERY_COUNT_USER_EVENT_DOMAINS).uniqueResult()).intValue();
    }
}

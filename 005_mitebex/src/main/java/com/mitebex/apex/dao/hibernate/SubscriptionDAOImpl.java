/*
 * Persists and queries event domains, their predicates, subscription domains and subscriptions
 * through Hibernate, using the session and HibernateTemplate that Spring's HibernateDaoSupport
 * supplies. Query text lives in string constants, and each method binds its parameters to one of
 * them and runs it, mostly on getSession(). Removal flags entities as deleted instead of deleting
 * rows: removeEventDomain walks down through removeSubscriptionDomain to removeSubscription. The
 * paged lookups follow one recipe: count the matching rows, pull the first record back if it lies
 * past the end, fetch one page with max and first results, and derive the page count, all
 * collected in the inner SubscriptionsPageImpl. Several of them narrow results with named session
 * filters, which they enable inside try and disable in finally.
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
import com.mitebex.apex.model.search.HibernateSearchCriteriaImpl;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * getSession and getHibernateTemplate come from HibernateDaoSupport, so a SessionFactory or
 * template must be injected before any method here runs; dynamicTeamDAO is the only other
 * collaborator and must also be set before the methods that consult it.
 */
public class SubscriptionDAOImpl extends HibernateDaoSupport implements
		SubscriptionDAO {
	/**
	 * Used only to turn LogMessages keys into the text of the exceptions thrown on bad arguments.
	 */
	private LogProxy logProxy = new LogProxy(getClass());
	
	/**
	 * Case-insensitive name match within one organization that leaves out the domain whose id is
	 * :subId. Renaming a domain to its own current name therefore counts zero rows and is not
	 * reported as a clash.
	 */
	private final static String QUERY_CHECK_IF_SUBSCRIPTION_DOMAIN_NAME_EXISTS = 
		" select count(sd) "
		+ " from com.mitebex.apex.model.SubscriptionDomainImpl as sd "
		+ " where lower(sd.name) = lower(:subName) "
		+ " and sd.id != :subId "
		+ " and sd.organization.id = :orgId ";
	
	/**
	 * Same idea for subscriptions: lower-cased name equality, excluding the subscription's own id,
	 * limited to one subscription domain that must also belong to :orgId.
	 */
	private final static String QUERY_CHECK_IF_SUBSCRIPTION_NAME_EXISTS =
		" select count(sub) "
			+ " from com.mitebex.apex.model.SubscriptionImpl as sub, "
			+ " com.mitebex.apex.model.SubscriptionDomainImpl as sd "
			+ " where lower(sub.name) = lower(:subName) " 
			+ " and sub.id != :subId "
			+ " and sd.id = sub.subscriptionDomain.id and sd.id = :subDomainId" 
			+ " and sd.organization.id = :orgId";

	
    /**
     * Counts other event domains in the organization whose lower-cased name equals the given one,
     * skipping the domain with id :eventDomainId.
     */
    private final static String QUERY_CHECK_IF_EVENT_DOMAIN_NAME_EXISTS = 
		" select count(ev_dmn) "
		+ " from com.mitebex.apex.model.EventDomainImpl as ev_dmn "
		+ " where lower(ev_dmn.name) = lower(:eventDomainName) "
		+ " and ev_dmn.id != :eventDomainId "
		+ " and ev_dmn.organization.id = :orgId";
	
	/**
	 * Carries no organization condition, so it returns subscription domains from every
	 * organization.
	 */
	private final static String QUERY_ALL_SUBSCRIPTION_DOMAINS = "from com.mitebex.apex.model.SubscriptionDomainImpl";
	
	/**
	 * Counts every subscription domain whose organization is :org. The text adds no other
	 * condition.
	 */
	private final static String QUERY_COUNT_ACTIVE_SYSTEM_SUBSCRIPTION_DOMAINS = "select count(distinct sd) from com.mitebex.apex.model.SubscriptionDomainImpl as sd where sd.organization = :org";
	
	private final static String QUERY_ALL_MANAGED_SUBSCRIPTION_DOMAINS = "from com.mitebex.apex.model.SubscriptionDomainImpl where managed=true";
	
	private final static String QUERY_ALL_SELF_MANAGED_SUBSCRIPTION_DOMAINS = "from com.mitebex.apex.model.SubscriptionDomainImpl where selfManaged=true";
	
	/**
	 * The elements(predicates) test keeps a domain whose predicates collection contains the bound
	 * predicate entity.
	 */
	private final static String QUERY_ALL_SUBSCRIPTION_DOMAINS_WITH_PREDICATE = "from com.mitebex.apex.model.SubscriptionDomainImpl where :predicate in elements(predicates)";
	
	/**
	 * Upper-casing both sides makes the name comparison case-insensitive. The caller uses
	 * uniqueResult, which throws if two domains in the organization match.
	 */
	private final static String QUERY_ALL_SUBSCRIPTION_DOMAINS_BY_NAME = "select distinct sd from com.mitebex.apex.model.SubscriptionDomainImpl as sd where UPPER(sd.name) = UPPER(:name) and sd.organization = :org";
	
	// Returns all subscription domains for a given set of admin groups
	private final static String CLAUSE_BY_ROLE =
		" com.mitebex.apex.model.SubscriptionDomainImpl as sd, "
		+ " com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag "
		+ " where ag in elements(sd.adminGroups) "
		+ " and ag in (:roles)";
	
	/**
	 * Theta join between domains and admin groups. A domain that belongs to several of the given
	 * groups would otherwise appear once per group, so distinct collapses the duplicates.
	 */
	private final static String QUERY_ALL_SUBSCRIPTION_DOMAINS_BY_ADMIN_GROUP = "select distinct sd from "
		+ " com.mitebex.apex.model.SubscriptionDomainImpl as sd, "
		+ " com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag "
		+ " where ag in elements(sd.adminGroups) "
		+ " and ag in (:roles)";
	
	/**
	 * Same as the admin-group query above, but only domains flagged managed.
	 */
	private final static String QUERY_MANAGED_SUBSCRIPTION_DOMAINS_BY_ADMIN_GROUP = "select distinct sd from "
		+ " com.mitebex.apex.model.SubscriptionDomainImpl as sd, "
		+ " com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag "
		+ " where ag in elements(sd.adminGroups) "
		+ " and ag in (:roles) and sd.managed=true";
	
	/**
	 * Same as the admin-group query above, but only domains flagged selfManaged.
	 */
	private final static String QUERY_SELF_MANAGED_SUBSCRIPTION_DOMAINS_BY_ADMIN_GROUP = "select distinct sd from "
		+ " com.mitebex.apex.model.SubscriptionDomainImpl as sd, "
		+ " com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag "
		+ " where ag in elements(sd.adminGroups) "
		+ " and ag in (:roles) and sd.selfManaged=true";
	
	/**
	 * Returns every subscription row with no organization or deleted condition.
	 */
	private final static String QUERY_ALL_SUBSCRIPTIONS = " from com.mitebex.apex.model.SubscriptionImpl subs ";
	
	// Returns all subscriptions for a given set of admin groups
	private final static String QUERY_ALL_SUBSCRIPTIONS_BY_ROLES =
		"select distinct subs "
		+ " from com.mitebex.apex.model.SubscriptionImpl subs , "
		+ " com.mitebex.apex.model.SubscriptionDomainImpl as sd, "
		+ " com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag "
		+ " where ag in elements(sd.adminGroups) "
		+ " and ag in (:roles) and subs.subscriptionDomain = sd";
	
	/**
	 * Counts with count(distinct subs) so the total matches the number of rows the distinct select
	 * above would return.
	 */
	private final static String COUNT_QUERY_ALL_SUBSCRIPTIONS_BY_ROLES =
		"select count(distinct subs) "
		+ " from com.mitebex.apex.model.SubscriptionImpl subs , "
		+ " com.mitebex.apex.model.SubscriptionDomainImpl as sd, "
		+ " com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag "
		+ " where ag in elements(sd.adminGroups) "
		+ " and ag in (:roles) and subs.subscriptionDomain = sd";
	
	//Returns all subscriptions for a given recipient
	private final static String QUERY_ALL_SUBSCRIPTIONS_BY_RECIPIENT = 
		"select distinct {subscription.*} from SUBS subscription, SUB_RECIPIENTS sr " +
		"where subscription.SUB_ID = sr.SUB_ID and sr.recipient_id = :recipientId and DELETED_ID = -1" ;

	//Constant for a subscription query string which returns the self-managed subscriptions for a given set of admin groups
	private final static String QUERY_SELF_SUBSCRIPTIONS_FOR_USER = "select distinct subs "
			+ " from com.mitebex.apex.model.SubscriptionImpl subs , "
			+ " com.mitebex.apex.model.SubscriptionDomainImpl as sd, "
			+ " com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag "
			+ " where ag in elements(sd.adminGroups) "
			+ " and ag in (:roles) and subs.subscriptionDomain = sd and sd.selfManaged=true";
	
	/**
	 * Sort keys, lower-cased so ordering ignores case: event domain name, then subscription domain
	 * name, then subscription name. Only the by-domain managed query appends them.
	 */
	private final static String ORDER_FOR_SUBS = " order by lower(subs.subscriptionDomain.eventDomain.name), "
		+ "  lower(subs.subscriptionDomain.name), "
		+ "  lower(subs.name)";
	
	/**
	 * Subscriptions in managed domains that list :manager among their managers. The select has no
	 * distinct.
	 */
	private final static String QUERY_ALL_MANAGED_SUBSCRIPTIONS = " select subs "
			+ " from com.mitebex.apex.model.SubscriptionImpl subs , "
			+ " com.mitebex.apex.model.SubscriptionDomainImpl as sd "
			+ " where subs.subscriptionDomain = sd "
			+ " and sd.managed=true "
			+ " and :manager in elements(subs.managers)";
	/**
	 * Narrows the managed query to one subscription domain and sorts with ORDER_FOR_SUBS. Both the
	 * list and the paged getAllManagedSubscriptions run it.
	 */
	private final static String QUERY_ALL_MANAGED_SUBSCRIPTIONS_BY_SUBSCRIPTION_DOMAIN = " select subs "
		+ " from com.mitebex.apex.model.SubscriptionImpl subs , "
		+ " com.mitebex.apex.model.SubscriptionDomainImpl as sd "
		+ " where subs.subscriptionDomain = sd "
		+ " and sd.managed=true "
		+ " and :manager in elements(subs.managers) and sd = (:subDomain)"
		+ ORDER_FOR_SUBS;
	/**
	 * Counts distinct managed subscriptions for a manager across all domains.
	 */
	private final static String COUNT_QUERY_ALL_MANAGED_SUBSCRIPTIONS = " select count(distinct subs) "
		+ " from com.mitebex.apex.model.SubscriptionImpl subs , "
		+ " com.mitebex.apex.model.SubscriptionDomainImpl as sd "
		+ " where subs.subscriptionDomain = sd "
		+ " and sd.managed=true "
		+ "and :manager in elements(subs.managers) ";
	/**
	 * Count partner of the by-domain managed query; the paged getAllManagedSubscriptions divides
	 * this total into pages.
	 */
	private final static String COUNT_QUERY_ALL_MANAGED_SUBSCRIPTIONS_BY_SUBSCRIPTION_DOMAIN = " select count(distinct subs) "
		+ " from com.mitebex.apex.model.SubscriptionImpl subs , "
		+ " com.mitebex.apex.model.SubscriptionDomainImpl as sd "
		+ " where subs.subscriptionDomain = sd "
		+ " and sd.managed=true "
		+ "and :manager in elements(subs.managers) " 
		+ " and sd = (:subDomain)";
	
	/**
	 * Because of select distinct, the lower-cased sort expressions are also selected, since SQL
	 * requires ORDER BY expressions of a distinct query to appear in its select list. Each row is
	 * therefore an Object[] and callers keep only element 0, the subscription.
	 */
	private final static String QUERY_MANAGED_SUBSCRIPTIONS_FOR_USER = 
		"select distinct subs, lower(subs.name), lower(subs.subscriptionDomain.name), lower(subs.subscriptionDomain.eventDomain.name) "
		+ " from com.mitebex.apex.model.SubscriptionImpl subs , "
		+ " com.mitebex.apex.model.SubscriptionDomainImpl as sd, "
		+ " com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag "
		+ " where ag in elements(sd.adminGroups) "
		+ " and ag in (:roles) and subs.subscriptionDomain = sd" 
		+ " and sd.managed=true " 
		+ " and sd = :subDomain "
		+ " and :manager in elements(subs.managers)"
		+ " order by lower(subs.subscriptionDomain.eventDomain.name), "
		+ " lower(subs.subscriptionDomain.name), "
		+ " lower(subs.name)";
	
	// Returns all Subscriptions for a given manager
	private final static String QUERY_SUBSCRIPTIONS_FOR_MANAGER =
		"select distinct subs "
		+ " from com.mitebex.apex.model.SubscriptionImpl subs ,"
		+ " com.mitebex.apex.model.SubscriptionDomainImpl as sd "
		+ " where subs.subscriptionDomain = sd"
		+ " and sd.managed=true "
		+ " and :manager in elements(subs.managers)";
	
	//Constant for a subscription query string which returns the count of
	// managed subscriptions for a given recipient
	private final static String COUNT_QUERY_MANAGED_SUBSCRIPTIONS_FOR_USER = 
		"select count(distinct subs) "
		+ " from com.mitebex.apex.model.SubscriptionImpl subs , "
		+ " com.mitebex.apex.model.SubscriptionDomainImpl as sd, "
		+ " com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag "
		+ " where ag in elements(sd.adminGroups) "
		+ " and ag in (:roles) and subs.subscriptionDomain = sd" 
		+ " and sd.managed=true" 
		+ " and :manager in elements(subs.managers) " 
		+ " and sd = :subDomain ";
	
	/**
	 * Native SQL. A self subscription is a SUB_RECIPIENTS row whose subscriber equals its
	 * recipient_id. DELETED_ID = -1 is the same live-row test the HQL queries apply to
	 * sub.deletedId.
	 */
	private final static String QUERY_SELF_SUBSCRIPTIONS_BY_RECIPIENT =
		"select distinct {subscription.*} from SUBS subscription, SUB_RECIPIENTS sr " +
		"where subscription.SUB_ID = sr.SUB_ID and sr.subscriber = sr.recipient_id" +
		" and sr.recipient_id = :recipientId and DELETED_ID = -1";
	/**
	 * The opposite of the self query: rows where someone other than the recipient set up the
	 * subscription.
	 */
	private final static String QUERY_ASSIGNED_SUBSCRIPTIONS_BY_RECIPIENT = 
		"select distinct {subscription.*} from SUBS subscription, SUB_RECIPIENTS sr " +
		"where subscription.SUB_ID = sr.SUB_ID and sr.subscriber != sr.recipient_id" +
		" and sr.recipient_id = :recipientId and DELETED_ID = -1";	
	//Query to retrieve all of the subscription domains for the given subscriptions
	private final static String QUERY_ALL_SUBSCRIPTION_DOMAINS_BY_SUBSCRIPTION = 
	    "select s.subscriptionDomain from com.mitebex.apex.model.SubscriptionImpl s " + 
	    "where s.id in (:ids) ";

	/**
	 * Every event domain in every organization.
	 */
	private final static String QUERY_EVENT_DOMAINS =
		"from com.mitebex.apex.model.EventDomainImpl ed ";

	/**
	 * Uses a positional ? parameter, bound by index 0 in HibernateTemplate.find.
	 */
	private final static String QUERY_EVENT_DOMAINS_BY_ORG =
		"from com.mitebex.apex.model.EventDomainImpl ed where ed.organization.id = ? ";

	/**
	 * Ascending id order lets callers treat the first usable row as the organization's oldest
	 * event domain.
	 */
	private final static String QUERY_ORDERED_EVENT_DOMAIN_BY_ORG =
		"from com.mitebex.apex.model.EventDomainImpl ed where ed.organization.id = ? order by ed.id asc ";
	
	/**
	 * May return several rows if more than one domain in the organization carries the default
	 * flag.
	 */
	private final static String QUERY_DEFAULT_EVENT_DOMAINS = 
		"from com.mitebex.apex.model.EventDomainImpl ed where ed.organization.id = ? and ed.defaultDomain=true ";
	
	/**
	 * Named-parameter variant. The caller caps it at one row.
	 */
	private final static String QUERY_DEFAULT_EVENT_DOMAIN =
		"from com.mitebex.apex.model.EventDomainImpl ed where " +
		"ed.defaultDomain=true and ed.organization.id = :orgId";
	
	/**
	 * Exact, case-sensitive name comparison, unlike the name-exists check.
	 */
	private final static String QUERY_EVENT_DOMAINS_BY_NAME =
		"from com.mitebex.apex.model.EventDomainImpl ed " +
		" where ed.name = :name " +
		" and ed.organization.id = :orgId";

	/**
	 * Counts event domains across all organizations, with no deleted condition in the text.
	 */
	private final static String QUERY_COUNT_ACTIVE_SYSTEM_EVENT_DOMAINS = "select count(ed) from com.mitebex.apex.model.EventDomainImpl ed ";
	
	/**
	 * An external key is looked up only within one organization.
	 */
	private final static String QUERY_FIND_EVENT_DOMAIN_IN_ORG_BY_EXTERNAL_KEY =
		"select ed " +
			" from com.mitebex.apex.model.EventDomainImpl ed " +
			" where ed.externalKey = :externalKey and " +
			"      ed.organization.id = :orgId";
	
	/**
	 * A predicate is found through the event domain that owns it, which ties the external key
	 * lookup to the organization.
	 */
	private final static String QUERY_FIND_PREDICATE_BY_EXTERNAL_KEY =
		"select pred from com.mitebex.apex.model.EventDomainImpl ed, " +
		"     com.mitebex.apex.model.PredicateImpl pred " +
		" where ed.organization.id = :orgId and " +
		"      pred in elements(ed.predicates) and " +
		"      pred.externalKey = :externalKey"; 
	
	/**
	 * Finds the event domain whose predicates collection holds the given predicate.
	 */
	private final static String QUERY_FIND_EVENT_DOMAIN_WITH_PREDICATE =
		"select ed from com.mitebex.apex.model.EventDomainImpl ed where :predicate in elements(ed.predicates) ";
	
	/**
	 * Returns only predicate ids, not entities, for every event domain in the organization.
	 */
	private final static String QUERY_ALL_PREDICATE_IDS_IN_ORG = 
		"select pred.id " +
		" from com.mitebex.apex.model.EventDomainImpl ed, " +
		"     com.mitebex.apex.model.PredicateImpl pred" +
		" where ed.organization.id = :orgId and " +
		"      pred in elements(ed.predicates)";

	/**
	 * Each row is a four-element tuple: subscription, the matched recipient, subscription name and
	 * domain name. getSubscriptionsPage reads elements 0 and 1. The where condition on
	 * recipient.recipient drops the rows the left join would add with no recipient.
	 */
	private final static String QUERY_SUBSCRIPTIONS_FOR_RECIPIENT=
		"select sub, recipient.recipient, sub.name, sub.subscriptionDomain.name" +
		" from com.mitebex.apex.model.SubscriptionImpl sub" +
		" left join sub.recipients as recipient" + 
		" where recipient.recipient = :recipient " +
		"  and sub.deletedId = -1";
	
	/**
	 * Count partner of the recipient query, with the same join and conditions.
	 */
	private final static String COUNT_QUERY_SUBSCRIPTIONS_FOR_RECIPIENT=
		"select count(sub) from com.mitebex.apex.model.SubscriptionImpl sub" +
		" left join sub.recipients as recipient" +
		" where recipient.recipient = :recipient " +
		"  and sub.deletedId = -1";
	
	/**
	 * Counts predicates of one event domain with the same exact name, excluding the predicate
	 * being checked by id. A result of zero means the name is free.
	 */
	private final static String QUERY_IS_UNIQUE_PREDICATE_NAME =
		"SELECT COUNT(pred.name) FROM com.mitebex.apex.model.PredicateImpl pred, " +
		"     com.mitebex.apex.model.EventDomainImpl ed " +
		"WHERE ed.id = :eventDomainId " +
		"  AND pred in elements(ed.predicates) " +
		"  AND pred.id <> :checkingPredId " +
		"  AND pred.name = :checkingPredName";
	
	/**
	 * Returns a subscription only if its domain belongs to :orgId, so an id from another
	 * organization yields null.
	 */
	private final static String QUERY_SUBSCRIPTION_BY_ID_IN_ORG =
		"SELECT sub FROM com.mitebex.apex.model.SubscriptionImpl sub WHERE sub.id = :subId " +
			"  AND sub.subscriptionDomain.organization.id = :orgId";

    /**
     * Consulted by getAssignedSubscriptions for person recipients and by
     * getSubscriptionDomainsByPerson. It is dereferenced without a null check on those paths.
     */
    private DynamicTeamDAO dynamicTeamDAO;

    public DynamicTeamDAO getDynamicTeamDAO() {
        return dynamicTeamDAO;
    }

    public void setDynamicTeamDAO(DynamicTeamDAO dynamicTeamDAO) {
        this.dynamicTeamDAO = dynamicTeamDAO;
    }

	/**
	 * A null domain is ignored. After the save, three second-level collection caches are evicted
	 * so later reads reload them: the domain's predicates, its subscriptionDomains, and the
	 * organization's eventDomains. Cache region names are built as class name plus "." plus
	 * property name.
	 */
	@Override
	public void saveOrUpdateEventDomain(EventDomain eventDomain) {
		if (eventDomain != null)
		{
			getHibernateTemplate().saveOrUpdate(eventDomain);
			Organization org = eventDomain.getOrganization();
			getSessionFactory().evictCollection(EventDomainImpl.class.getName() + ".predicates",
					eventDomain.getId());
			getSessionFactory().evictCollection(EventDomainImpl.class.getName() + ".subscriptionDomains",
					eventDomain.getId());
			getSessionFactory().evictCollection(Organization.class.getName() + ".eventDomains",
					org.getId());
		}
	}

	/**
	 * Helper method used to set the default event domain.
	 * If the specified domain isn't the default domain yet, it will be marked
	 * as the default domain. All other default domains in the organization
	 * will then be marked as non-default domains.
	 * @param orgId the organization ID of the domain
	 * @param defaultDomain the domain to become the default domain
	 */
	@Override
	public void setDefaultEventDomain(String orgId, EventDomain defaultDomain) {
		// Marking and saving the new default first keeps the organization from being left without
		// a default while the others are cleared.
		if (!defaultDomain.isDefaultDomain())
		{
			defaultDomain.setDefaultDomain(true);
			getHibernateTemplate().saveOrUpdate(defaultDomain);
		}
		// The query may also return the new default, so the loop skips it by id and clears the
		// flag only on the others.
		Collection<EventDomain> domains = getDefaultEventDomains(orgId);
		for (EventDomain domain: domains)
		{
			if (domain.getId() != defaultDomain.getId())
			{
				domain.setDefaultDomain(false);
				getHibernateTemplate().saveOrUpdate(domain);
			}
		}
	}

	/**
	 * Returns all the default event domains that belong to the
	 * specified organization ID.
	 * @param orgId the company/organization ID
	 * @return a collection of default event domains associated with the specified company ID
	 */
	@SuppressWarnings("unchecked")
	private Collection<EventDomain> getDefaultEventDomains(String orgId) {
		// Long.parseLong throws NumberFormatException for a non-numeric orgId. Index 0 binds the
		// single positional parameter.
		return getSession().createQuery(QUERY_DEFAULT_EVENT_DOMAINS)
				.setLong(0, Long.parseLong(orgId))
				.list();
	}
	
	/**
	 * setMaxResults(1) keeps uniqueResult from throwing when several domains carry the default
	 * flag. It returns null when none do.
	 */
	@Override
	public EventDomain getDefaultEventDomain(long orgId)
	{
		Query q = getSession().createQuery(QUERY_DEFAULT_EVENT_DOMAIN);
		q.setLong("orgId", orgId);
		q.setMaxResults(1);
		return (EventDomain)q.uniqueResult();
	}

	@Override
	public EventDomain getEventDomain(String eventDomainId) {
		// A non-numeric id throws NumberFormatException before any lookup.
		return getEventDomain(Long.parseLong(eventDomainId));
	}

	@Override
	public Collection<EventDomain> getEventDomains(Collection<String> eventDomainIds) {
		// Ids with no matching row are skipped, so the result can be shorter than the input, and
		// it keeps input order.
		Collection<EventDomain> domains = new ArrayList<EventDomain>();
		for (String id: eventDomainIds) {
			EventDomain domain = getEventDomain(id);
			if (domain != null) domains.add(domain);
		}
		return domains;
	}

	@Override
	public EventDomain getEventDomain(long eventDomainId) {
		// HibernateTemplate.get returns null rather than throwing when no row has this id.
		return (EventDomain)getHibernateTemplate().get(EventDomainImpl.class, eventDomainId);
	}

	@Override
	public Predicate getEventDomainPredicate(long eventDomainPredicateId) {
		return (Predicate) getHibernateTemplate().get(PredicateImpl.class, eventDomainPredicateId);
	}
	
	/**
	 * A null name returns null without touching the database.
	 */
	@Override
    public EventDomain getEventDomainByName(String eventDomainName, long orgId)
	{
		if (eventDomainName != null) {
			Query q = getSession().createQuery(QUERY_EVENT_DOMAINS_BY_NAME);
			q.setString("name", eventDomainName);
			q.setLong("orgId", orgId);
			
			/* Returns only the first one if there are
			 * multiple event domains by the same name.
			 */
	
			return (EventDomain)q.setMaxResults(1).uniqueResult();
		}
		return null;
	}
	
	/**
	 * String overload. It parses the id and delegates to the Long version.
	 */
	public Collection<EventDomain> getAllEventDomains(String orgId) {
		return getAllEventDomains(Long.parseLong(orgId));
	}

	@Override
	@SuppressWarnings("unchecked")
    public Collection<EventDomain> getAllEventDomains(Long orgId) {
		// Binds orgId to the query's positional ? parameter.
		return getHibernateTemplate().find(QUERY_EVENT_DOMAINS_BY_ORG, orgId);
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public Collection<Long> getAllEventDomainPredicateIDsInOrg(long orgId) {
		// The orgId long is autoboxed into the parameter value.
		Query q = getSession().createQuery(QUERY_ALL_PREDICATE_IDS_IN_ORG);
		q.setParameter("orgId", orgId);
		return q.list();
	}
	
	@Override
	public EventDomain getEventDomainInOrgByExternalKey(long orgId, String externalKey) {
		// uniqueResult gives null when no domain matches and throws if two in the organization
		// share the key.
		Query q = getSession().createQuery(QUERY_FIND_EVENT_DOMAIN_IN_ORG_BY_EXTERNAL_KEY);
		q.setParameter("orgId", orgId);
		q.setParameter("externalKey", externalKey);
		return (EventDomain) q.uniqueResult();
	}

	@Override
	public Predicate getPredicateByExternalKey(String externalKey, long orgId) {
		// Binds the organization and key. The join goes through the owning event domain's
		// predicates.
		Query q = getSession().createQuery(QUERY_FIND_PREDICATE_BY_EXTERNAL_KEY);
		q.setParameter("orgId", orgId);
		q.setParameter("externalKey", externalKey);
		return (Predicate) q.uniqueResult();
	}

	@Override
	public EventDomain getEventDomainWithPredicate(Predicate predicate) {
		// Expects at most one owning domain; uniqueResult throws if the predicate appears in
		// several.
		Query q = getSession().createQuery(QUERY_FIND_EVENT_DOMAIN_WITH_PREDICATE);
		q.setParameter("predicate", predicate);
		return (EventDomain) q.uniqueResult();
	}

	/**
	 * Each id that resolves to a domain goes through the full removeEventDomain cascade. Unknown
	 * ids are skipped.
	 */
	@Override
	public void removeEventDomains(String orgId, Collection<String> eventDomainIds) {
		Collection<EventDomain> domains = getEventDomains(eventDomainIds);
		for (EventDomain domain: domains) removeEventDomain(domain);
	}

	/**
	 * Soft delete. The domain's subscription domains, and their subscriptions, are flagged deleted
	 * first, then this domain. If it was the default, it stops being the default and the
	 * organization's other live event domain with the lowest id is marked default before this one
	 * is saved.
	 */
	@Override
	public void removeEventDomain(EventDomain domain) {
		// Each subscription domain is flagged deleted along with its subscriptions before this
		// domain is touched.
		for (SubscriptionDomain subDomain: domain.getSubscriptionDomains()) {
			removeSubscriptionDomain(subDomain);
		}
		domain.setIsDeleted(true);
		
		//Also changes the default toggle if this was the default domain
		if (domain.isDefaultDomain() == true) {
			domain.setDefaultDomain(false);
			// Walks the organization's domains in ascending id order and hands the default flag to
			// the first one that is neither this domain nor deleted, then stops. For example, with
			// this domain at id 3, id 5 deleted and id 7 live, id 7 becomes the default. If none
			// qualify, the organization ends up with no default.
			for (Object next : getSession().createQuery(QUERY_ORDERED_EVENT_DOMAIN_BY_ORG)
					.setLong(0, Long.valueOf(domain.getOrganization().getId())).list()) {
				EventDomainImpl other = (EventDomainImpl) next;
				if (other.getId() != domain.getId() && !other.getIsDeleted()) {
					other.setDefaultDomain(true);
					getHibernateTemplate().saveOrUpdate(other);
					break;
				}
			}
		}
		
		// Saved last so the deleted flag and the cleared default flag are written together.
		getHibernateTemplate().saveOrUpdate(domain);
	}
	
	/**
	 * Sets the first event domain as the default.
	 * @param companyId the ID of the company that the default domain belongs to
	 */
	private void setDefaultEventDomain(Long companyId)
	{
		EventDomain domain = getFirstEventDomain(companyId);
		domain.setDefaultDomain(true);
		getHibernateTemplate().saveOrUpdate(domain);
	}

	/**
	 * Returns the first event domain associated with the given company ID.
	 * @param companyId the company ID of the event domain
	 * @return the first event domain associated with the given company ID
	 */
	private EventDomain getFirstEventDomain(Long companyId)
	{
		// Ascending id order plus a one-row limit yields the lowest-id domain, or null if the
		// company has none.
		return (EventDomain) getSession().createQuery(QUERY_ORDERED_EVENT_DOMAIN_BY_ORG)
				.setLong(0, companyId)
				.setMaxResults(1)
				.uniqueResult();
	}

	/**
	 * Unknown ids are skipped. Each found domain is soft-removed together with its subscriptions.
	 */
	@Override
	public void removeSubscriptionDomains(Collection<String> subscriptionDomainIds) {
		Collection<SubscriptionDomain> subscriptionDomains = getSubscriptionDomains(subscriptionDomainIds);
		for (SubscriptionDomain domain: subscriptionDomains) removeSubscriptionDomain(domain);
	}

	/**
	 * A null domain throws TelviRoInvalidArgumentException.
	 */
	@Override
	public void removeSubscriptionDomain(SubscriptionDomain domain) {
		if (domain == null) {
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(
					LogMessages.INVALID_SUB_REMOVE));
		}
		// saveOrUpdate attaches the domain to the session first, so its lazy subscriptions
		// collection can load and the flag set below is written at the next flush.
		getHibernateTemplate().saveOrUpdate(domain);

		for (Subscription subscription: domain.getSubscriptions()) {
			removeSubscription(subscription);
		}
		
		// Detaches the domain from its event domain's collection before flagging it deleted.
		domain.getEventDomain().removeSubscriptionDomain(domain);
		domain.setIsDeleted(true);
	}

	@Override
	public SubscriptionDomain getSubscriptionDomain(String subscriptionDomainId) {
		// A non-numeric id throws NumberFormatException.
		return getSubscriptionDomain(Long.parseLong(subscriptionDomainId));
	}

	@Override
	public Collection<SubscriptionDomain> getSubscriptionDomains(Collection<String> subscriptionDomainIds) {
		// Missing ids are dropped silently, so the result can be shorter than the input.
		Collection<SubscriptionDomain> domains = new ArrayList<SubscriptionDomain>();
		for(String id: subscriptionDomainIds) {
			SubscriptionDomain domain = getSubscriptionDomain(id);
			if (domain != null) domains.add(domain);
		}
		return domains;
	}

	/**
	 * Returns all subscription domains for a given role
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Collection<SubscriptionDomain> getSubscriptionDomainsForRoles(Collection<AdministrativeGroup> roles)
	{
		// A null collection throws TelviRoInvalidDataException. Otherwise every group is bound
		// into the in (:roles) list.
		if (roles == null) {
			throw new TelviRoInvalidDataException(
			    getLogProxy().logString(
					LogMessages.INVALID_ROLE));
		}
		Query query = getSession().createQuery(QUERY_ALL_SUBSCRIPTION_DOMAINS_BY_ADMIN_GROUP);
		query.setParameterList("roles", roles);
		
		return query.list();		
	}
	
	@Override
	public SubscriptionDomain getSubscriptionDomainByName(Organization org, String name) {
		// A null name throws. An organization with two domains whose names differ only in case
		// makes uniqueResult throw.
		if (name == null) {
			throw new TelviRoInvalidDataException(
				    getLogProxy().logString(
						LogMessages.INVALID_SUB_NAME));
			}
		Query query = getSession().createQuery(QUERY_ALL_SUBSCRIPTION_DOMAINS_BY_NAME);
		query.setParameter("name", name);
		query.setParameter("org", org);
		return (SubscriptionDomain) query.uniqueResult();
	}
	
	/**
	 * The string ids are turned into a Long set, so duplicate ids count once. The query has no
	 * distinct, so a domain shared by several of the subscriptions appears once per subscription.
	 */
	public Collection<SubscriptionDomain> getSubscriptionDomainsBySubscriptions(Collection<String> subscriptionIds) {
        Collection<SubscriptionDomain> domains = new ArrayList<SubscriptionDomain>();
        List queryResult = getSession().createQuery(QUERY_ALL_SUBSCRIPTION_DOMAINS_BY_SUBSCRIPTION).setParameterList("ids", getLongIds(subscriptionIds)).list();
        if (queryResult != null) {
            domains.addAll(queryResult);
        }
        return domains;
	}

	@Override
	public SubscriptionDomain getSubscriptionDomain(long subscriptionDomainId) {
		// Returns null when no domain has this id.
		return (SubscriptionDomain) getHibernateTemplate().get(SubscriptionDomainImpl.class, subscriptionDomainId);
	}

	@Override
	public void saveOrUpdateSubscriptionDomain(SubscriptionDomain subscriptionDomain) {
		// Null is ignored. After the save, four second-level collection caches are evicted: this
		// domain's predicates and subscriptions, the parent event domain's subscriptionDomains,
		// and the organization's eventDomains, so every cached view of this domain is reloaded.
		if (subscriptionDomain != null) {
			getHibernateTemplate().saveOrUpdate(subscriptionDomain);

			EventDomain eventDomain = subscriptionDomain.getEventDomain();
			Organization org = subscriptionDomain.getEventDomain().getOrganization();
			
			getSessionFactory().evictCollection(SubscriptionDomainImpl.class.getName() + ".predicates",
					subscriptionDomain.getId());
			getSessionFactory().evictCollection(SubscriptionDomainImpl.class.getName() + ".subscriptions",
					subscriptionDomain.getId());
			getSessionFactory().evictCollection(EventDomainImpl.class.getName() + ".subscriptionDomains",
					eventDomain.getId());
			getSessionFactory().evictCollection(Organization.class.getName() + ".eventDomains",
					org.getId());
		}
	}

	@Override
	public void saveOrUpdateSubscription(Subscription subscription) {
		// Null is ignored. No caches are evicted here, unlike the two domain save methods.
		if (subscription != null) {
			
			getHibernateTemplate().saveOrUpdate(subscription);
		}
	}
	
	@Override
	public Subscription attachSubscription(Subscription subscription){

		// A null subscription throws TelviRoCouldNotSaveOrUpdateException.
		if ( subscription == null ) {
			throw new TelviRoCouldNotSaveOrUpdateException(
			    getLogProxy().logString(
					LogMessages.INVALID_SUB_ATTA));			
		}
		// saveOrUpdate attaches this very instance. If Spring translates the failure into a
		// DataAccessException, for example because the session already holds another instance with
		// the same id, the code falls back to merge, which returns a different managed copy.
		// Callers must keep using the returned object, not the argument.
		try {
			getHibernateTemplate().saveOrUpdate(subscription);
			return subscription;
		}
		catch (DataAccessException e) {	
			return this.mergeSubscription(subscription);
		}
	}
	
	@Override
	public Predicate attachPredicate(Predicate predicate){

		// A null predicate throws. The same reattach-or-merge sequence as attachSubscription
		// follows, and callers must use the returned predicate.
		if ( predicate == null ) {
			throw new TelviRoInvalidArgumentException(
			    getLogProxy().logString(
					LogMessages.INVALID_PER_ATTA));			
		}
		try {
			getHibernateTemplate().saveOrUpdate(predicate);
			return predicate;
		}
		catch (DataAccessException e) {	
			return (Predicate)getHibernateTemplate().merge(predicate);
		}
	}

	// Flushes and clears the current session; the subscription argument is not used.
	@Override
	public void persistSubscription(Subscription subscription) {
		// flush writes all pending changes in the session, then clear detaches every loaded
		// entity. Objects read earlier in the same session must be reattached or reloaded before
		// further changes are tracked.
		getHibernateTemplate().flush();
		getHibernateTemplate().clear();
		
	}

    /**
     * A HashSet drops duplicate ids. A non-numeric string throws NumberFormatException.
     */
    private Collection<Long> getLongIds(Collection<String> subscriptionIds) {
        Collection<Long> ids = new HashSet<Long>(); 
        for (String id: subscriptionIds) {
            ids.add(Long.valueOf(id));
        }
        return ids;
    }

	@Override
	public void removeSubscriptions(Collection<String> subscriptionIds) {
		// Ids with no row are skipped. Each found subscription is soft-removed.
		Collection<Subscription> subscriptions = getSubscriptions(subscriptionIds);
		for (Subscription subscription: subscriptions) removeSubscription(subscription);
	}
	
	
	/**
	 * The subscription is attached first so the deleted flag set last is tracked and flushed. Its
	 * time frame, if present, is deleted outright, while the subscription itself is only flagged.
	 */
	public void removeSubscription(Subscription subscription)
	{
		getHibernateTemplate().saveOrUpdate(subscription);
		if (subscription.getTimeFrame() != null)
			getHibernateTemplate().delete(subscription.getTimeFrame());
		subscription.setIsDeleted(true);
	}

	@Override
	public Collection<Subscription> getSubscriptions(Collection<String> subscriptionIds) {
		// Same lookup-and-skip pattern as getEventDomains, applied to subscriptions.
		Collection<Subscription> domains = new ArrayList<Subscription>();
		for (String id: subscriptionIds) {
			Subscription domain = getSubscription(id);
			if (domain != null) domains.add(domain);
		}
		return domains;
	}
	
	/**
	 * Returns all subscriptions for the given roles
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Collection<Subscription> getSubscriptionsForRoles(Collection<AdministrativeGroup> roles)
	{
		// A null collection throws TelviRoInvalidDataException. Subscriptions are matched through
		// their domain's admin groups.
		if (roles == null) {
			throw new TelviRoInvalidDataException(
			    getLogProxy().logString(
					LogMessages.INVALID_ROLE));
		}
		Query query = getSession().createQuery(QUERY_ALL_SUBSCRIPTIONS_BY_ROLES);
		query.setParameterList("roles", roles);
		
		return query.list();		
	}
	
	@Override
	public void removeSubscriptionsForRecipient(Person recipient){
		// Only self subscriptions of the person (subscriber equal to recipient) are soft-removed.
		// Subscriptions someone else assigned to them are left in place.
		if(recipient == null){
			throw new TelviRoInvalidArgumentException(
			    getLogProxy().logString(
					LogMessages.INVALID_SUB_DEL));
		}
		
		Collection<Subscription> selfSubscriptions = getSelfSubscriptionsByRecipient(recipient);
		
		Subscription sub;
		for( Iterator<Subscription> iter = selfSubscriptions.iterator(); iter.hasNext();){
			sub = iter.next();
			removeSubscription(sub);
		}
	}
	
	
	/**
	 * A recipient has been removed or deactivated.
	 */
	@Override
	public void removeRecipientFromSubscriptions(GroupableRecipient recipient)
	{
		// Null throws. The recipient is removed from each live subscription that lists it. No
		// explicit save follows, because the entities come from a query on this session and are
		// managed, so the change is written at flush.
		if (recipient == null)
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(
					LogMessages.INVALID_SUB_RES_REMOVE));
		
		Collection<Subscription> subscriptions = getSubscriptionsForRecipient(recipient);
		for(Subscription sub: subscriptions) {
			sub.removeRecipient(recipient.getId());
		}
	}
	
	/**
	 * Retrieves all non-deleted subscriptions that have the given recipient
	 * among their recipients.
	 */
	@Override
    public Collection<Subscription> getSubscriptionsForRecipient(GroupableRecipient recipient) {
		// Null throws. addEntity maps each native row onto SubscriptionImpl, and distinct keeps a
		// subscription once even if the recipient has several SUB_RECIPIENTS rows for it.
		if (recipient == null)
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(
					LogMessages.INVALID_RECIPIENT));
		
		SQLQuery sqlQuery = getSession().createSQLQuery(QUERY_ALL_SUBSCRIPTIONS_BY_RECIPIENT);
		sqlQuery.addEntity("subscription", SubscriptionImpl.class);
		sqlQuery.setLong("recipientId", recipient.getId());
		return sqlQuery.list();
	}
    
    /**
     * Retrieves all self subscriptions for a given recipient
     */
	@Override
    public Collection<Subscription> getSelfSubscriptionsByRecipient(GroupableRecipient recipient)
	{
    	// Null throws. Same native mapping as getSubscriptionsForRecipient, limited to rows where
    	// the recipient subscribed themselves.
    	if (recipient == null)
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(
					LogMessages.INVALID_RECIPIENT));
		
		SQLQuery sqlQuery = getSession().createSQLQuery(QUERY_SELF_SUBSCRIPTIONS_BY_RECIPIENT);
		sqlQuery.addEntity("subscription", SubscriptionImpl.class);
		sqlQuery.setLong("recipientId", recipient.getId());
		return sqlQuery.list();		
	}
    
	@Override
    public SubscriptionsPage getSelfSubscriptionsByRecipient(GroupableRecipient recipient, SubscriptionDomain subDomain, PaginationSettings paginationSettings)
	{
    	// The page object is created before the try so the finally block can run and the filled
    	// page can be returned afterwards.
    	final SubscriptionsPage page = new SubscriptionsPageImpl();
    	try {
    	if (recipient == null)
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(
					LogMessages.INVALID_RECIPIENT));
    	
    	// Page numbers start at 1. For page 3 of size 10, firstRecord is 20.
    	int pageNumber = paginationSettings.getCurrentPageNumber();
		int pageSize = paginationSettings.getDisplayListSize();
		int firstRecord = (pageNumber - 1) * pageSize;

		Session currentSession = getHibernateTemplate().getSessionFactory().getCurrentSession();
			
			// Turns on the named filter with the recipient's id, so queries in this session return
			// only that recipient's self subscriptions. The finally block turns it off so later
			// queries in the session are not narrowed.
			getSession()
		    .enableFilter("FilterSelfSubscriptionByRecipient")
		    .setParameter("recipientId", recipient.getId());
			// The builder targets SubscriptionImpl under the name "et". The ALL criteria object
			// carries no conditions, so the only real condition is the subscription domain clause
			// added next, shared by the count and the page query.
			TelviRoQueryBuilder hibernateQueryUtil = new TelviRoQueryBuilder();
			hibernateQueryUtil.setEntityName("et");
			hibernateQueryUtil.setUseAlias(false);
			hibernateQueryUtil.setEntityClass(SubscriptionImpl.class);
			hibernateQueryUtil.setHibernateSession(currentSession);
			 // Just to build something. 
		    SearchCriteria searchCriteria = new HibernateSearchCriteriaImpl();
		    searchCriteria.setSearchCriteriaLogic(SearchCriteriaLogic.ALL);
		    hibernateQueryUtil.and(searchCriteria);
		    hibernateQueryUtil.and(" et.subscriptionDomain = :subDomain ");
		    Query countQuery = hibernateQueryUtil.getCountQuery();
		    countQuery.setParameter("subDomain", subDomain);
		    //the count of how many subscriptions the user has access to
			int size = ((Long)countQuery.uniqueResult()).intValue();

			// Now adjust the first result if we have navigated past the end
			if (firstRecord > 0 && firstRecord >= size) {
				// Go back to display the last page.
				if (pageNumber > 1) {
					// Steps back exactly one page. For page 3 of size 10 with 15 rows, 20 is at or
					// past 15, so firstRecord becomes 10 and rows 11 to 15 are shown.
					firstRecord = (pageNumber - 2) * pageSize;
				} else {
					firstRecord = size;
				}
			}
		    // Sorts by event domain name, then subscription domain name, then subscription name.
		    List<String> columnsToOrder = new ArrayList<String>();
		    columnsToOrder.add("et.subscriptionDomain.eventDomain.name");
		    columnsToOrder.add("et.subscriptionDomain.name");
		    columnsToOrder.add("et.name");
		    hibernateQueryUtil.orderBy(columnsToOrder, true, true);
		    Query query = hibernateQueryUtil.getQuery();
		    query.setParameter("subDomain", subDomain);
		    // A non-positive page size leaves the result unbounded. A firstRecord of 0 needs no
		    // offset.
		    if (pageSize > 0) {
    			query.setMaxResults(pageSize);
    		}
    		if (firstRecord > 0) {
    			query.setFirstResult(firstRecord);
    		}	
    		List results = (List)query.list();

		    
    		 page.setSubscriptions(results);
    		
		
			// Ceiling division: 15 rows at size 10 gives 1 plus 1 for the remainder, so 2 pages. A
			// page size of zero reaches this division and throws ArithmeticException.
			int numberOfPages = size / pageSize;
			if ((size % pageSize) > 0) {
				numberOfPages++;
			}
			page.setNumberOfPages(numberOfPages);
			page.setNumberOfSubscriptions(size);

    	}
    	finally{
    		// Runs even when the recipient check or a query throws, so the filter never stays
    		// enabled on the shared session.
    		getSession().disableFilter("FilterSelfSubscriptionByRecipient");
    	}
		return page;
		
    }
    
    /**
     * Retrieves all subscriptions where a person was assigned
     */
	@Override
    public Collection<Subscription> getAssignedSubscriptions(GroupableRecipient recipient)
	{
    	// Null throws. The native query keeps rows where another subscriber assigned the
    	// recipient.
    	if (recipient == null)
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(
					LogMessages.INVALID_RECIPIENT));
		
		SQLQuery sqlQuery = getSession().createSQLQuery(QUERY_ASSIGNED_SUBSCRIPTIONS_BY_RECIPIENT);
		sqlQuery.addEntity("subscription", SubscriptionImpl.class);
		sqlQuery.setLong("recipientId", recipient.getId());
		return sqlQuery.list();		
	}
    
	@Override
    public SubscriptionsPage getAssignedSubscriptions(GroupableRecipient recipient, SubscriptionDomain subDomain, PaginationSettings paginationSettings)
	{
    	// Records which of the two filters was enabled so the finally block disables the matching
    	// one.
    	boolean useFilterAssignedSubscriptionByRecipient = false;
    	final SubscriptionsPage page = new SubscriptionsPageImpl();
    	try {
    	if (recipient == null)
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(
					LogMessages.INVALID_RECIPIENT));
    	
    	int pageNumber = paginationSettings.getCurrentPageNumber();
		int pageSize = paginationSettings.getDisplayListSize();
		int firstRecord = (pageNumber - 1) * pageSize;

		Session currentSession = getHibernateTemplate().getSessionFactory().getCurrentSession();
		
		
		Collection<Long> dynamicTeamIds = new HashSet<Long>();
		// Only Person recipients can belong to dynamic teams. For any other recipient the id set
		// stays empty and the plain filter is used.
		if(recipient.isPerson()) {
			for (DynamicTeam dynamicTeam : dynamicTeamDAO.getDynamicTeamMemberships((Person)recipient)) {
				dynamicTeamIds.add(dynamicTeam.getId()) ;
			}	
		}
		// With no dynamic team memberships, only the recipient id is bound. Otherwise the filter
		// variant also receives the team ids, which lets it include assignments made to those
		// teams.
		if(dynamicTeamIds.size() == 0) {
			useFilterAssignedSubscriptionByRecipient = true;
			getSession().enableFilter("FilterAssignedSubscriptionByRecipient").setParameter("recipientId", recipient.getId());
		}
		else {
			useFilterAssignedSubscriptionByRecipient = false;
			getSession().enableFilter("FilterAssignedSubscriptionByRecipientWithDynamicTeam").setParameter("recipientId", recipient.getId());
			getSession().getEnabledFilter("FilterAssignedSubscriptionByRecipientWithDynamicTeam").setParameterList("dynamicTeamIds", dynamicTeamIds) ;
		}
			// Same builder setup as the self-subscription page: "et" over SubscriptionImpl, plus
			// the subscription domain clause shared by the count and the page query.
			TelviRoQueryBuilder hibernateQueryUtil = new TelviRoQueryBuilder();
			hibernateQueryUtil.setEntityName("et");
			hibernateQueryUtil.setUseAlias(false);
			hibernateQueryUtil.setEntityClass(SubscriptionImpl.class);
			hibernateQueryUtil.setHibernateSession(currentSession);
			 // Just to build something. 
		    SearchCriteria searchCriteria = new HibernateSearchCriteriaImpl();
		    searchCriteria.setSearchCriteriaLogic(SearchCriteriaLogic.ALL);
		    hibernateQueryUtil.and(searchCriteria);
		    hibernateQueryUtil.and(" et.subscriptionDomain = :subDomain ");
		    Query countQuery = hibernateQueryUtil.getCountQuery();
		    countQuery.setParameter("subDomain", subDomain);
		    //the count of how many subscriptions the user has access to
			int size = ((Long)countQuery.uniqueResult()).intValue();

			// Now adjust the first result if we have navigated past the end
			if (firstRecord > 0 && firstRecord >= size) {
				// Go back to display the last page.
				if (pageNumber > 1) {
					// Pulls the offset back one page when it lies past the end of the count,
					// exactly as in the self-subscription page.
					firstRecord = (pageNumber - 2) * pageSize;
				} else {
					firstRecord = size;
				}
			}
		    // Same three-level name ordering as the self-subscription page.
		    List<String> columnsToOrder = new ArrayList<String>();
		    columnsToOrder.add("et.subscriptionDomain.eventDomain.name");
		    columnsToOrder.add("et.subscriptionDomain.name");
		    columnsToOrder.add("et.name");
		    hibernateQueryUtil.orderBy(columnsToOrder, true, true);
		    Query query = hibernateQueryUtil.getQuery();
		    query.setParameter("subDomain", subDomain);
		    // A non-positive page size leaves the query unbounded, and offset 0 is left unset.
		    if (pageSize > 0) {
    			query.setMaxResults(pageSize);
    		}
    		if (firstRecord > 0) {
    			query.setFirstResult(firstRecord);
    		}	
    		List results = (List)query.list();

		    
    		 page.setSubscriptions(results);
    		
		
			// Rounds up. For example, 21 rows at size 10 give 3 pages. A page size of zero throws
			// here.
			int numberOfPages = size / pageSize;
			if ((size % pageSize) > 0) {
				numberOfPages++;
			}
			page.setNumberOfPages(numberOfPages);
			page.setNumberOfSubscriptions(size);

    	}
    	finally{
    		// Disables whichever filter the flag says was enabled. When the recipient check throws
    		// first, the flag is still false and the dynamic-team filter name is passed.
    		if(useFilterAssignedSubscriptionByRecipient) {
    			getSession().disableFilter("FilterAssignedSubscriptionByRecipient");
    		}
    		else {
    			getSession().disableFilter("FilterAssignedSubscriptionByRecipientWithDynamicTeam");
    		}
    	}
		return page;
		
    }

	
	@Override
	public Subscription getSubscription(String subscriptionId) {
		// A non-numeric id throws NumberFormatException.
		return getSubscription(Long.parseLong(subscriptionId));
	}

	@Override
	public Subscription getSubscription(long subscriptionId) {
		// Returns null when no subscription has this id.
		return (Subscription) getHibernateTemplate().get(SubscriptionImpl.class, subscriptionId);
	}

	@Override
	public Subscription getSubscriptionInOrg(long subscriptionId, long orgId) {
		// Returns null if the subscription exists but its domain belongs to another organization.
		Query q = getSession().createQuery(QUERY_SUBSCRIPTION_BY_ID_IN_ORG);
		q.setLong("subId", subscriptionId);
		q.setLong("orgId", orgId);
		return (Subscription) q.uniqueResult();
	}
	
	/**
	 * Returns all subscriptions
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Collection<Subscription> getAllSubscriptions()
	{
		// Returns subscriptions from all organizations, including flagged ones, since the query
		// has no condition.
		return getHibernateTemplate().find(QUERY_ALL_SUBSCRIPTIONS);
	}


	/**
	 * Returns all subscription domains
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Collection<SubscriptionDomain> getAllSubscriptionDomains()
	{
		// Every subscription domain in every organization.
		return getHibernateTemplate().find(QUERY_ALL_SUBSCRIPTION_DOMAINS);
	}
	
	@Override
	@SuppressWarnings("unchecked")
    public Collection<SubscriptionDomain> getAllSelfManagedSubscriptionDomains()
	{
		// Self-managed domains across every organization.
		return getHibernateTemplate().find(QUERY_ALL_SELF_MANAGED_SUBSCRIPTION_DOMAINS);
	}
	
	@Override
	@SuppressWarnings("unchecked")
    public Collection<SubscriptionDomain> getAllManagedSubscriptionDomains()
	{
		// Managed domains across every organization.
		return getHibernateTemplate().find(QUERY_ALL_MANAGED_SUBSCRIPTION_DOMAINS);
	}
	
	/**
	 * Returns all managed subscription domains for a given role
	 */
	@Override
	public Collection<SubscriptionDomain> getManagedSubscriptionDomains(AdministrativeGroup adminGroup)
	{
		// Wraps the single group in a set and reuses the collection overload.
		Collection<AdministrativeGroup> roles = new HashSet<AdministrativeGroup>();
		roles.add(adminGroup);
		return getManagedSubscriptionDomains(roles);
	}
	
	/**
	 * Returns all managed subscription domains for the given roles
	 */
	@Override
	public Collection<SubscriptionDomain> getManagedSubscriptionDomains(Collection<AdministrativeGroup> roles)
	{
		// A null collection throws TelviRoInvalidDataException.
		if (roles == null) {
			throw new TelviRoInvalidDataException(
			    getLogProxy().logString(
					LogMessages.INVALID_ROLE));
		}
		// The query is not run with the given roles directly but with the union of each role's
		// managed-subscription admin groups. When that union is empty, an empty list is returned
		// without querying.
		Collection<AdministrativeGroup> managedRoles = new HashSet<AdministrativeGroup>();
		for (AdministrativeGroup role: roles) {
			managedRoles.addAll(role.getManagedSubscriptionAdminGroups());
		}
		Query query = getSession().createQuery(QUERY_MANAGED_SUBSCRIPTION_DOMAINS_BY_ADMIN_GROUP);
		if (managedRoles != null && !managedRoles.isEmpty()) {
			query.setParameterList("roles", managedRoles);
			return query.list();
		}
		return new ArrayList<SubscriptionDomain>();
	}
	
	/**
	 * Returns all self-managed subscription domains for a given role
	 */
	@Override
	public Collection<SubscriptionDomain> getSelfManagedSubscriptionDomains(AdministrativeGroup role)
	{
		// Wraps the single role in a set and reuses the collection overload.
		Collection<AdministrativeGroup> roles = new HashSet<AdministrativeGroup>();
		roles.add(role);
		return getSelfManagedSubscriptionDomains(roles);
		
	}
	
	/**
	 * Returns all self-managed subscription domains for the given roles
	 */
	@Override
	public Collection<SubscriptionDomain> getSelfManagedSubscriptionDomains(Collection<AdministrativeGroup> roles)
	{
		// A null collection throws. The roles are bound as given, with no expansion like the
		// managed variant performs.
		if (roles == null) {
			throw new TelviRoInvalidDataException(
			    getLogProxy().logString(
					LogMessages.INVALID_ROLE));
		}
		Query query = getSession().createQuery(QUERY_SELF_MANAGED_SUBSCRIPTION_DOMAINS_BY_ADMIN_GROUP);
		query.setParameterList("roles", roles);
		
		return query.list();		
	}
	
	
	/**
	 * Retrieves all the managed subscriptions for a given user and sub domain
	 */
	@Override
	public Collection<Subscription> getManagedSubscriptions(Person user, SubscriptionDomain subDomain)
	{
				// A null user throws. Matches managed subscriptions in subDomain that the user
				// manages and whose domain shares one of the user's admin groups.
				if (user == null) {
					throw new TelviRoInvalidDataException(
					    getLogProxy().logString(
							LogMessages.INVALID_RECIPIENT));
				}
				Query query = getSession().createQuery(QUERY_MANAGED_SUBSCRIPTIONS_FOR_USER);
				query.setParameterList("roles", user.getAdministrativeGroups());
				query.setParameter("manager", user);
				query.setParameter("subDomain", subDomain);
				// Each row is a tuple because of the selected sort columns; element 0 is the
				// subscription.
				List allresults = query.list();
				List results = new ArrayList<Subscription>();
				for (int i = 0; i < allresults.size(); i++) {
					results.add((Subscription)((Object[])allresults.get(i))[0]);
				}
				return results;		
	}
	
	@Override
	public SubscriptionsPage getManagedSubscriptions(Person person, SubscriptionDomain subDomain, PaginationSettings paginationSettings){
		// A null person throws TelviRoInvalidDataException before any query runs.
		if (person == null) {
			throw new TelviRoInvalidDataException(
			    getLogProxy().logString(
					LogMessages.INVALID_RECIPIENT));
		}
		
		// Page numbers start at 1, so page 1 starts at record 0.
		int pageNumber = paginationSettings.getCurrentPageNumber();
		int pageSize = paginationSettings.getDisplayListSize();
		int firstRecord = (pageNumber - 1) * pageSize;
		
		//Count Query
		Query countQuery = getSession().createQuery(COUNT_QUERY_MANAGED_SUBSCRIPTIONS_FOR_USER);
		countQuery.setParameterList("roles", person.getAdministrativeGroups());
		countQuery.setParameter("manager", person);
		countQuery.setParameter("subDomain", subDomain);
		// The count query applies the same role, manager and domain conditions as the page query,
		// so the total and the pages agree.
		int size = ((Long)countQuery.uniqueResult()).intValue();
		
		
		// Now adjust the first result if we have navigated past the end
		if (firstRecord > 0 && firstRecord >= size) {
			// Go back to display the last page.
			if (pageNumber > 1) {
				// Moves back one page when the offset lies past the end. For example, page 4 of
				// size 5 with 16 rows gives 15, which is below 16, so it stays. With 15 rows it
				// becomes 10.
				firstRecord = (pageNumber - 2) * pageSize;
			} else {
				firstRecord = size;
			}
		}
				
		// Main Query
		
		Query query = getSession().createQuery(QUERY_MANAGED_SUBSCRIPTIONS_FOR_USER);
		query.setParameterList("roles", person.getAdministrativeGroups());
		query.setParameter("manager", person);
		query.setParameter("subDomain", subDomain);
	
		if (pageSize > 0) {
			query.setMaxResults(pageSize);
		}
		if (firstRecord > 0) {
			query.setFirstResult(firstRecord);
		}
		
		
		// Unwraps element 0 of each tuple, dropping the sort columns.
		List allresults = query.list();
		List results = new ArrayList<Subscription>();
		for (int i = 0; i < allresults.size(); i++) {
			results.add((Subscription)((Object[])allresults.get(i))[0]);
		}
		
		Collection<Subscription> subscriptions = results;
		
				SubscriptionsPage page = new SubscriptionsPageImpl();
				page.setSubscriptions((List<Subscription>)subscriptions);
				// Rounds the page count up. A page size of zero throws ArithmeticException here.
				int numberOfPages = size / pageSize;
				if ((size % pageSize) > 0) {
					numberOfPages++;
				}
				page.setNumberOfPages(numberOfPages);
				page.setNumberOfSubscriptions(size);

		return page;
		
		
	}
	
	
	/**
	 * Retrieves all subscription that are managed by the given user
	 */
	@Override
    @SuppressWarnings("unchecked")
	public Collection<Subscription> getSubscriptionsByManager(Person user)
	{
				// A null user throws. Only subscriptions in managed domains are considered,
				// whatever their admin groups.
				if (user == null) {
					throw new TelviRoInvalidDataException(
					    getLogProxy().logString(
							LogMessages.INVALID_RECIPIENT));
				}
				Query query = getSession().createQuery(QUERY_SUBSCRIPTIONS_FOR_MANAGER);
				query.setParameter("manager", user);
				List results = query.list();
				return results;		
	}
	
	/**
	 * A person has been removed or deactivated.
	 */
	@Override
	public void removeManagerFromSubscriptions(Person person)
	{
		// Null throws. The person is removed from each subscription's managers collection. The
		// subscriptions are managed entities of this session, so the change is written at flush
		// without a save call.
		if (person == null)
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(
					LogMessages.INVALID_SUB_RES_REMOVE));
		
		Collection<Subscription> subscriptions = getSubscriptionsByManager(person);
		for(Subscription sub: subscriptions) {
			sub.getManagers().remove(person);
		}
	}
    
    /**
     * Retrieve all managed subscriptions for the manager and the given domain
     */
	@Override
    @SuppressWarnings("unchecked")
	public Collection<Subscription> getAllManagedSubscriptions(Person manager, SubscriptionDomain subDomain)
    {
        // Unlike getManagedSubscriptions, no admin group condition applies; only the manager, the
        // managed flag and the domain.
        Query query = getSession().createQuery(QUERY_ALL_MANAGED_SUBSCRIPTIONS_BY_SUBSCRIPTION_DOMAIN);
        query.setParameter("manager", manager);
        query.setParameter("subDomain", subDomain);
        List results = query.list();
        return results;
    }
    
    
	@Override
    public SubscriptionsPage getAllManagedSubscriptions(Person manager, SubscriptionDomain subDomain, PaginationSettings paginationSettings)
    {
    	// No null check on manager here. Page numbers start at 1.
    	int pageNumber = paginationSettings.getCurrentPageNumber();
		int pageSize = paginationSettings.getDisplayListSize();
		int firstRecord = (pageNumber - 1) * pageSize;
		
		//Count Query
		Query countQuery = getSession().createQuery(COUNT_QUERY_ALL_MANAGED_SUBSCRIPTIONS_BY_SUBSCRIPTION_DOMAIN);
		countQuery.setParameter("manager", manager);
		countQuery.setParameter("subDomain", subDomain);
		// The total comes from the count query for the same manager and domain.
		int size = ((Long)countQuery.uniqueResult()).intValue();
		
		// Now adjust the first result if we have navigated past the end
				if (firstRecord > 0 && firstRecord >= size) {
					// Go back to display the last page.
					if (pageNumber > 1) {
						// Pulls the offset back one page if it lies at or past the total.
						firstRecord = (pageNumber - 2) * pageSize;
					} else {
						firstRecord = size;
					}
				}
				
				// Main Query
				
				Query query = getSession().createQuery(QUERY_ALL_MANAGED_SUBSCRIPTIONS_BY_SUBSCRIPTION_DOMAIN);
				query.setParameter("manager", manager);
				query.setParameter("subDomain", subDomain);
			
				if (pageSize > 0) {
					query.setMaxResults(pageSize);
				}
				if (firstRecord > 0) {
					query.setFirstResult(firstRecord);
				}
				
				
				// Rows are plain subscriptions here, so no tuple unwrapping is needed.
				List results = query.list();
				
				Collection<Subscription> subscriptions = results;
				
						SubscriptionsPage page = new SubscriptionsPageImpl();
						page.setSubscriptions((List<Subscription>)subscriptions);
						// Rounds up. A page size of zero throws ArithmeticException.
						int numberOfPages = size / pageSize;
						if ((size % pageSize) > 0) {
							numberOfPages++;
						}
						page.setNumberOfPages(numberOfPages);
						page.setNumberOfSubscriptions(size);

				return page;
    }
	
	/**
	 * Retrieves all the self subscriptions for a given user
	 */
	@Override
	public Collection<Subscription> getSelfSubscriptions(Person user)
	{
				// A null user throws. The result is every subscription in a self-managed domain
				// that shares one of the user's admin groups.
				if (user == null) {
					throw new TelviRoInvalidDataException(
					    getLogProxy().logString(
							LogMessages.INVALID_RECIPIENT));
				}
				Query query = getSession().createQuery(QUERY_SELF_SUBSCRIPTIONS_FOR_USER);
				query.setParameterList("roles", user.getAdministrativeGroups());
				return query.list();		
	}
	
	

	
	/* Prefer attachSubscription over calling mergeSubscription directly.
	 */
	@Override
	public Subscription mergeSubscription(Subscription unmergedSubscription){
		// merge copies the state onto a managed instance and returns it, and the argument stays
		// detached.
		return (Subscription)getHibernateTemplate().merge(unmergedSubscription);
	}

	
	
	
	

	@Override
	public int getSystemActiveEventDomainCount() {
		// Counts event domains across all organizations.
		Query query = getSession().createQuery(QUERY_COUNT_ACTIVE_SYSTEM_EVENT_DOMAINS);
		return ((Long)query.uniqueResult()).intValue();
	}
    

	// Returns the number of subscription domains in the given organization.
	@Override
	public int getSystemActiveSubscriptionDomainCount(Organization org) {
		// Binds the Organization entity, not its id, as :org.
		Query query = getSession().createQuery(QUERY_COUNT_ACTIVE_SYSTEM_SUBSCRIPTION_DOMAINS);
		query.setParameter("org", org);
		return ((Long)query.uniqueResult()).intValue();
	}



	/**
	 * Returns true if another subscription with this name exists within this
	 * subscription domain, false otherwise.
	 * 
	 * @param subDomainId The subscription domain id
	 * @param subName The name entered
	 * @param subId The current subscription id
	 * @param orgId The organization of the domain
	 */
	@Override
	public boolean checkIfSubscriptionNameExists(Long subDomainId, String subName, Long subId, Long orgId)
	{
		
		// An empty name, a null subId or a null orgId each throw TelviRoInvalidDataException.
		// subDomainId is not checked, and setLong unboxes it, so null throws NullPointerException.
		if (StringUtility.isEmptyString(subName)) {
			throw new TelviRoInvalidDataException(
                getLogProxy().logString(
					LogMessages.INVALID_SUB_NAME));
		}
		if (subId == null) {
			throw new TelviRoInvalidDataException(
                getLogProxy().logString(
					LogMessages.INVALID_SUB_ID));
		}
		if (orgId == null) {
			throw new TelviRoInvalidDataException(
                getLogProxy().logString(
					LogMessages.INVALID_ORG));
		}
		
		
		Query query = getSession().createQuery(QUERY_CHECK_IF_SUBSCRIPTION_NAME_EXISTS);
		query.setLong("subDomainId", subDomainId);
		
		query.setString("subName", subName);
		query.setLong("subId", subId);
		query.setLong("orgId", orgId);
		
		
		// Example: subscription 12 named "Alerts" renamed to "alerts" excludes itself by id,
		// counts 0 and returns false. Another subscription called "ALERTS" in the same domain
		// counts 1 and returns true.
		Long result = (Long)query.uniqueResult();
	
		if (result != null && result >= 1)
			return true;
		return false;
	}
	
	
	/**
	 * Returns true if another subscription domain with this name exists within
	 * this company, false otherwise.
	 */
	@Override
	public boolean checkIfSubscriptionDomainNameExists(String subName, Long subId, Long companyId)
	{
		
		// An empty name, a null subId or a null companyId each throw TelviRoInvalidDataException.
		if (StringUtility.isEmptyString(subName)) {
			throw new TelviRoInvalidDataException(
                getLogProxy().logString(
					LogMessages.INVALID_SUB_NAME));
		}
		if (subId == null) {
			throw new TelviRoInvalidDataException(
                getLogProxy().logString(
					LogMessages.INVALID_SUB_ID));
		}
		if (companyId == null) {
			throw new TelviRoInvalidDataException(
                getLogProxy().logString(
					LogMessages.INVALID_COMPANY_ID));
		}
		
		
		Query query = getSession().createQuery(QUERY_CHECK_IF_SUBSCRIPTION_DOMAIN_NAME_EXISTS);
		query.setString("subName", subName);
		query.setLong("subId", subId.longValue());
		query.setLong("orgId", companyId.longValue());
		
		
		// One or more other domains with the same lower-cased name in the company gives true.
		Long result = (Long)query.uniqueResult();
	
		if (result != null && result >= 1)
			return true;
		return false;
	}
	
	
	/**
	 * Returns a List of subscription domains that contain the specified predicate
	 * */
	@Override
	@SuppressWarnings("unchecked")
	public List<SubscriptionDomain> getSubscriptionDomainsWithPredicate(Predicate predicate)
	{
		// Binds the predicate entity for the elements(predicates) membership test.
		Query query = getSession().createQuery(QUERY_ALL_SUBSCRIPTION_DOMAINS_WITH_PREDICATE);
		query.setParameter("predicate", predicate);
		return (List<SubscriptionDomain>) query.list();
	}
		
	
	@Override
	@SuppressWarnings("unchecked")
	public SubscriptionsPage getPageOfSubscriptionsForSubscriber(GroupableRecipient targetRecipient,  PaginationSettings paginationSettings) 
	{
		// For page 2 of size 25, firstRecord starts at 25.
		int pageNumber = paginationSettings.getCurrentPageNumber();
		int pageSize = paginationSettings.getDisplayListSize();
		int firstRecord = (pageNumber - 1) * pageSize;
		
		String queryString = QUERY_SUBSCRIPTIONS_FOR_RECIPIENT;
		String countString = COUNT_QUERY_SUBSCRIPTIONS_FOR_RECIPIENT;
		
		Query countQuery = getSession().createQuery(countString);
		countQuery.setParameter("recipient", targetRecipient);
		int size = 0;
		// A single-column query is read with uniqueResult; otherwise the first element of the list
		// is taken as the count.
		if(countQuery.getReturnTypes().length == 1)
			size = ((Long)countQuery.uniqueResult()).intValue();
		else{
			List objs = countQuery.list();
			Long intObj = (Long)objs.get(0);
			size = intObj.intValue();
		}
		
		// Unlike the other paged methods, an out-of-range offset is clamped to the total instead
		// of stepping back a page, so such a request returns an empty page.
		if(firstRecord > size){
			firstRecord = size;
		}
		
		// The sort column is chosen by comparing the comparator's class with the classes of
		// SubscriptionImpl's two comparators. The domain comparator sorts by domain name, and any
		// other comparator falls back to subscription name. With no comparator the query has no
		// ORDER BY.
		Comparator comparator = paginationSettings.getComparator();
		if(comparator != null){
			if(comparator.getClass().equals(SubscriptionImpl.getSubscriptionNameComparator().getClass()))
				queryString = queryString + " ORDER BY sub.name ";
			else if(comparator.getClass().equals(SubscriptionImpl.getSubscriptionDomainComparator().getClass()))
				queryString = queryString + " ORDER BY sub.subscriptionDomain.name ";
			else{
				queryString = queryString + " ORDER BY sub.name ";
			}
			// Only the label "REVERSE" gives DESC. Any other label, including null, gives ASC. The
			// result reads, for example, " ORDER BY sub.name DESC".
			if("REVERSE".equals(paginationSettings.getSortDirectionLabel()))
		    	queryString+="DESC";
		    else
		    	queryString+="ASC";
			
		}
		
		Query query = getSession().createQuery(queryString);
		
		query.setParameter("recipient", targetRecipient);
	
		if (pageSize > 0) {
			query.setMaxResults(pageSize);
		}
		if (firstRecord > 0) {
			query.setFirstResult(firstRecord);
		}
		
		// Offset and limit are already set, so getSubscriptionsPage fetches just this page. The
		// totals are added afterwards.
		SubscriptionsPage page = getSubscriptionsPage(query, pageSize);
		// Rounds up. A page size of zero throws ArithmeticException.
		int numberOfPages = size / pageSize;
		if ((size % pageSize) > 0) {
			numberOfPages++;
		}
		page.setNumberOfPages(numberOfPages);
		page.setNumberOfSubscriptions(size);
	
		return page;	
	}
	
	/**
	 * pageSize only sizes the lists; a negative value makes the ArrayList constructor throw
	 * IllegalArgumentException.
	 */
	private SubscriptionsPage getSubscriptionsPage(Query query, int pageSize){
		List<Subscription> subscriptions = new ArrayList<Subscription>(pageSize);
		List<Recipient> recipients = new ArrayList<Recipient>(pageSize);
		
	
		// Tuple rows carry the subscription in slot 0 and the matched recipient in slot 1. The two
		// lists are built in parallel, so recipient i belongs to subscription i. Single-column
		// rows leave the recipient list empty.
		if(query.getReturnTypes().length != 1){
			List results = query.list();
			
			for(Object[] objArray : (List<Object[]>)results){
				Subscription sub = (Subscription) objArray[0];
				subscriptions.add(sub);
				recipients.add((Recipient) objArray[1]);
			}	
		}
		else{
			List<Subscription> results = query.list();
			subscriptions.addAll(results);
		}
	
		
		
		SubscriptionsPage page = new SubscriptionsPageImpl();
		page.setSubscriptions(subscriptions);
		page.setRecipients(recipients);
		return page;
	}


	/**
	 * Plain holder filled by the paged methods. Only getSubscriptionsPage calls setRecipients, so
	 * pages from the other paged methods return null from getRecipients.
	 */
	public class SubscriptionsPageImpl implements SubscriptionsPage{
		
		/**
		 * Stored and returned as given, without copying.
		 */
		List<Subscription> subscriptions;
		List<Recipient> subscriptionRecipients;
		/**
		 * Page count computed by the caller with ceiling division.
		 */
		int numberOfPages;
		/**
		 * Total matching rows from the count query, not the size of this page.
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
		@Override
		public void setRecipients(List<Recipient> recipients) {
			this.subscriptionRecipients = recipients;
		}
		@Override
		public int getNumberOfPages() {
			
			return numberOfPages;
		}
		@Override
		public void setNumberOfPages(int numberOfPages) {
			
			this.numberOfPages = numberOfPages;
		}
		@Override
		public int getNumberOfSubscriptions() {
			return totalSubscriptions;
		}
		@Override
		public void setNumberOfSubscriptions(int totalSubscriptions) {
			this.totalSubscriptions = totalSubscriptions;
		}
		
		
	}
	@Override
	public boolean isPredicateNameUnique(EventDomain eventDomain,Predicate predicate){
		// Exact, case-sensitive name match among the event domain's predicates, excluding the
		// predicate itself by id.
		Query q = getSession().createQuery(QUERY_IS_UNIQUE_PREDICATE_NAME);
		q.setParameter("eventDomainId",Long.valueOf(eventDomain.getId()));
		q.setParameter("checkingPredId",Long.valueOf(predicate.getId()));
		q.setParameter("checkingPredName",predicate.getName());
		// A count query returns a number even when nothing matches, so the unboxing sees 0 in that
		// case.
		long repeatedName = (Long)(q.uniqueResult());
		if(repeatedName < 1){
			return true;
		}
		
		return false;
	}
	/**
	 * Returns all subscription domains by a person.
	 * 
	 * @param targetPerson The targetPerson for whom searching recipient domains
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Collection<SubscriptionDomain> getSubscriptionDomainsByPerson(Person targetPerson) {
		// A null person throws. The recipient id list gathers the person's owned devices, coverage
		// memberships, dynamic team memberships and the person itself, so the filter can match
		// subscriptions that reach the person through any of them.
		if (targetPerson == null) {
			throw new TelviRoInvalidArgumentException(
			    getLogProxy().logString(
			    		LogMessages.INVALID_RECIPIENT));
		}
		Collection targetRecipients = new ArrayList<Recipient>(targetPerson.getOwnedDevices());
		targetRecipients.addAll(targetPerson.getCoverageMemberships());
		targetRecipients.addAll(dynamicTeamDAO.getDynamicTeamMemberships(targetPerson));
		targetRecipients.add(targetPerson); // the person itself
		List recipientIds = new ArrayList();
		for(Recipient rec : (Collection<Recipient>)targetRecipients){
			recipientIds.add(Long.valueOf(rec.getId()));
		}

		Collection<SubscriptionDomain> domains = new ArrayList<SubscriptionDomain>();
		
		try {
			Session currentSession = getHibernateTemplate().getSessionFactory().getCurrentSession();
			
			// The filter receives both the person id and the recipient id list. The finally block
			// disables it so later queries on the session are not narrowed.
			getSession()
				    .enableFilter("FilterSubscriptionDomainByRecipient")
				    .setParameter("targetPersonId", targetPerson.getId());
			
			getSession().getEnabledFilter("FilterSubscriptionDomainByRecipient").setParameterList("recipientIds", recipientIds);

				// Builds a query over SubscriptionDomainImpl restricted to the person's
				// organization. The enabled filter does the recipient narrowing.
				TelviRoQueryBuilder hibernateQueryUtil = new TelviRoQueryBuilder();
				hibernateQueryUtil.setEntityName("et");
				hibernateQueryUtil.setUseAlias(false);
				hibernateQueryUtil.setEntityClass(SubscriptionDomainImpl.class);
				hibernateQueryUtil.and("et.organization.id = :orgId");
				HibernateQueryUtil.HibernateQueryParameter queryOrgIdParam = new HibernateQueryUtil.HibernateQueryParameter("orgId");
				queryOrgIdParam.setOperator(SearchType.EQUALS);
				queryOrgIdParam.setValue(targetPerson.getOrganization().getId());
				hibernateQueryUtil.addParameter(queryOrgIdParam);
				hibernateQueryUtil.setHibernateSession(currentSession);
				Query query = hibernateQueryUtil.getQuery();
				
				domains = (List)query.list();

		}
		finally {
			getSession().disableFilter("FilterSubscriptionDomainByRecipient");
		}
		return domains;
	}
	
	private LogProxy getLogProxy() {
		return logProxy;
	}
	
	@Override
	public boolean checkIfEventDomainNameInUse(Long eventDomainId, String eventDomainName, Long orgId)
	{
		// An empty name or a null orgId throws. eventDomainId is not checked, and setLong unboxes
		// it, so null throws NullPointerException.
		if (StringUtility.isEmptyString(eventDomainName)) {
			throw new TelviRoInvalidDataException(
                getLogProxy().logString(
					LogMessages.INVALID_EVENT_DOMAIN_NAME));
		}

		if (orgId == null) {
			throw new TelviRoInvalidDataException(
                getLogProxy().logString(
					LogMessages.INVALID_COMPANY_ID));
		}
		
		Query query = getSession().createQuery(QUERY_CHECK_IF_EVENT_DOMAIN_NAME_EXISTS);
		query.setLong("eventDomainId", eventDomainId);
		query.setString("eventDomainName", eventDomainName);
		query.setLong("orgId", orgId);
		
		// true when at least one other domain in the organization has the same lower-cased name.
		Long result = (Long)query.uniqueResult();
		
		if (result != null && result >= 1)
			return true;
		
		return false;
	}
	
	/**
	 * Returns all self subscription domains for an organization 
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Collection<SubscriptionDomain> getAllSelfManagedSubscriptionDomains(Long orgId) {
		// A null orgId throws TelviRoInvalidDataException. Otherwise self-managed domains of that
		// organization are listed.
		if (orgId == null) {
			throw new TelviRoInvalidDataException(
                getLogProxy().logString(
					LogMessages.INVALID_COMPANY_ID));
		}
		Query query = getSession().createQuery("from com.mitebex.apex.model.SubscriptionDomainImpl where selfManaged=true and organization.id = :orgId");
		query.setParameter("orgId", orgId);
		
		return query.list();
	}

	/**
	 * Returns all subscription domains for an organization that are managed
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Collection<SubscriptionDomain> getAllManagedSubscriptionDomains(Long orgId) {
		// A null orgId throws. Otherwise managed domains of that organization are listed.
		if (orgId == null) {
			throw new TelviRoInvalidDataException(
                getLogProxy().logString(
					LogMessages.INVALID_COMPANY_ID));
		}
		Query query = getSession().createQuery("from com.mitebex.apex.model.SubscriptionDomainImpl where managed=true and organization.id = :orgId");
		query.setParameter("orgId", orgId);
		
		return query.list();
	}

	/**
	 * Returns all subscription domains for an organization
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Collection<SubscriptionDomain> getAllSubscriptionDomains(Long orgId) {
		// A null orgId throws. Otherwise every subscription domain of the organization is listed,
		// with no flag condition.
		if (orgId == null) {
			throw new TelviRoInvalidDataException(
                getLogProxy().logString(
					LogMessages.INVALID_COMPANY_ID));
		}
		Query query = getSession().createQuery("from com.mitebex.apex.model.SubscriptionDomainImpl where organization.id = :orgId");
		query.setParameter("orgId", orgId);
		
		return query.list();
	}
	
	
	@Override
	public Long countActiveMessagesInDomain(Long domainId) {
	    // Counts events of the domain whose status equals EventStatus.ACTIVE, bound as the enum
	    // value.
	    return (Long)getSession().
		createQuery("select count(*) from EventImpl where domain.id = :domainId and status = :active")
		.setParameter("domainId", domainId)
		.setParameter("active", EventStatus.ACTIVE)
		.uniqueResult();
	}

	

}

/*
 * Serves the subscription layer: event domains, their predicates, subscription domains,
 * subscriptions and their recipients, mostly by passing each request to a SubscriptionDAO. The
 * DAOs are supplied through setters after the no-argument constructor, and most read and write
 * methods call the inherited ensureValid first. Queries that depend on the caller branch on
 * Person.isCompanyAdmin: company admins get organization-wide or all results, other users get
 * results limited to their administrative groups. Loaded objects are changed in memory and then
 * saved again through saveOrUpdateSubscription or saveOrUpdateEventDomain, and predicate ranking
 * is changed in memory only.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.dao.EventDAO;
import com.mitebex.apex.dao.OrganizationDAO;
import com.mitebex.apex.dao.PersonDAO;
import com.mitebex.apex.dao.SubscriptionDAO;
import com.mitebex.apex.dao.SubscriptionsPage;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.model.SubscriptionImpl;
import com.mitebex.apex.model.SubscriptionRecipient;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.time.SubscriptionTimeframeImpl;
import com.mitebex.apex.services.view.SubscriptionService;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Holds no state besides the four DAO references, so each call works only on what its arguments
 * and the DAOs return.
 */
public class SubscriptionServiceImpl extends TelviRoObject implements SubscriptionService
{
	/**
	 * Starts as null and must be set through setOrganizationDAO before getEventDomainByName with
	 * an organization name is called.
	 */
	private OrganizationDAO organizationDAO = null;
	private SubscriptionDAO subscriptionDAO = null;
	private PersonDAO personDAO = null;
	/**
	 * Used only by the two getPageOfRelatedSubscriptions overloads; every other query goes through
	 * subscriptionDAO.
	 */
	private EventDAO eventDAO;
	
	public SubscriptionServiceImpl() { }
	
	public void setOrganizationDAO(OrganizationDAO dao) 
	{
		this.organizationDAO = dao;
	}
	
	public OrganizationDAO getOrganizationDAO()
	{
		return organizationDAO;
	}
	
	public SubscriptionDAO getSubscriptionDAO()
	{
		return subscriptionDAO;
	}

	public void setSubscriptionDAO(SubscriptionDAO subscriptionDAO)
	{
		this.subscriptionDAO = subscriptionDAO;
	}

	public PersonDAO getPersonDAO() 
	{
		return personDAO;
	}

	public void setPersonDAO(PersonDAO personDAO) 
	{
		this.personDAO = personDAO;
	}
		
	@Override
	public void removeEventDomain(EventDomain eventDomain)
	{
		getSubscriptionDAO().removeEventDomain(eventDomain);
	}
	
	@Override
	public void removeEventDomains(String orgId, Collection<String> eventDomainIds)
	{
		ensureValid();
		getSubscriptionDAO().removeEventDomains(orgId, eventDomainIds);
	}

	@Override
	public void removeEventDomainPredicateById(EventDomain domain, String predicateId)
	{		
		this.getSubscriptionDAO().saveOrUpdateEventDomain(domain);
		domain.removePredicateById(predicateId);
	}
	
	@Override
	public Collection<EventDomain> getEventDomains(Organization org)
	{
		// Reads the subscriptionDAO field directly rather than through its getter, and does not
		// call ensureValid first.
		return subscriptionDAO.getAllEventDomains(org.getId());
	}
	
	@Override
	public Collection<EventDomain> getEventDomains(Collection<String> eventDomainIds)
	{
		ensureValid();
		return subscriptionDAO.getEventDomains(eventDomainIds);
	}
	
	@Override
	public EventDomain getEventDomain(String eventDomainId)
	{
		ensureValid();
		// The predicates are touched here so they are loaded before the domain is returned to a
		// caller that may read them later.
		EventDomain domain = subscriptionDAO.getEventDomain(eventDomainId);
		
		// call size() to force loading of the predicates
		domain.getPredicates().size();
		return domain;
		
	}
	
	@Override
	public Predicate getEventDomainPredicate(long id)
	{
		ensureValid();
		return getSubscriptionDAO().getEventDomainPredicate(id);
	}

	@Override
	public EventDomain getDefaultEventDomain(long orgId)
	{
		return getSubscriptionDAO().getDefaultEventDomain(orgId);
	}
	
	@Override
	public EventDomain getEventDomainByName(String eventDomainName, Person user) {
		// The user's own organization scopes the lookup, so a domain with the same name in another
		// organization is never returned.
		return getSubscriptionDAO().getEventDomainByName(eventDomainName, user.getOrganization().getId());
	}
	
	@Override
	public EventDomain getEventDomainByName(String eventDomainName, String organizationName) {
		
		// Returns null when the organization name is empty or no organization has that name; the
		// domain lookup runs only once the organization is found.
		if(!StringUtility.isEmptyString(organizationName)) {
			Organization org = getOrganizationDAO().getOrganizationByName(organizationName);
			if(org != null) {
				return getSubscriptionDAO().getEventDomainByName(eventDomainName, org.getId());
			}
		}
		return null;
	}
	
	@Override
	public EventDomain getEventDomainByName(String eventDomainName, long orgId) {
		return getSubscriptionDAO().getEventDomainByName(eventDomainName, orgId);
	}
	
	
	@Override
	public Subscription createSubscription(SubscriptionDomain subscriptionDomain, Person user)
    {
		// The timeframe gets the user's default before the subscription is built, so the new
		// subscription starts from that user's default period.
		SubscriptionTimeframeImpl timeframe = new SubscriptionTimeframeImpl();
		timeframe.setDefaultTimeFrameForUser(user);
		Subscription subscription = new SubscriptionImpl(subscriptionDomain, timeframe);
		// The subscription is only built in memory: nothing here saves it, so the caller must pass
		// it to saveOrUpdateSubscription or persistSubscription.
		subscription.createEmptyPredicateValueList();
		return subscription;
    }
		
	@Override
	public void saveOrUpdateEventDomain(EventDomain eventDomain)
	{
		ensureValid();
		getSubscriptionDAO().saveOrUpdateEventDomain(eventDomain);
	}
	
	@Override
	public void removeSubscriptionDomains(Collection<String> subscriptionDomainIds)
	{
		ensureValid();

		// Each id is parsed and removed in its own DAO call, so a non-numeric id throws
		// NumberFormatException after the ids before it have already been removed.
		for (String subscriptionDomainId : subscriptionDomainIds)
		{
			SubscriptionDomain domain = getSubscriptionDomain(Long.parseLong(subscriptionDomainId));
			getSubscriptionDAO().removeSubscriptionDomain(domain);
		}
	}

	@Override
	public SubscriptionDomain getSubscriptionDomain(long subscriptionDomainId)
	{
		ensureValid();
		return getSubscriptionDAO().getSubscriptionDomain(subscriptionDomainId);
	}
	
	@Override
	public Collection<SubscriptionDomain> getAllSubscriptionDomains()
	{
		ensureValid();
		return getSubscriptionDAO().getAllSubscriptionDomains();
	}
	
	@Override
	public Collection<Long> getAllEventDomainPredicateIDsInOrg(long orgId)
	{
		// Collects the predicate ids for one organization without calling ensureValid first.
		return getSubscriptionDAO()
				.getAllEventDomainPredicateIDsInOrg(orgId);
	}
	
	@Override
	public SubscriptionDomain getSubscriptionDomain(String eventDomainId, String subscriptionDomainId)
	{		
		ensureValid();
		// Loads the event domain with its predicates, then looks the subscription domain up by id
		// inside that domain rather than through the DAO.
		EventDomain eventDomain = getEventDomain(eventDomainId);
		return eventDomain.getSubscriptionDomain(subscriptionDomainId);
	}
	
	@Override
	public void saveOrUpdateSubscriptionDomain(String eventDomainId, SubscriptionDomain subscriptionDomain)
	{
		ensureValid();
		
		EventDomain eventDomain = getEventDomain(eventDomainId);
		// Both sides of the link are set before the parent is saved: the subscription domain
		// points at the event domain, and the event domain's collection holds it.
		subscriptionDomain.setEventDomain(eventDomain);
		eventDomain.addSubscriptionDomain(subscriptionDomain);
		
		// Rather than save the SubscriptionDomain itself, save its parent EventDomain.
		getSubscriptionDAO().saveOrUpdateEventDomain(eventDomain);		
	}
	
	@Override
	public void saveOrUpdateSubscriptionDomain(SubscriptionDomain subscriptionDomain)
	{
		ensureValid();
		getSubscriptionDAO().saveOrUpdateSubscriptionDomain(subscriptionDomain);
	}
	
	@Override
	public void removeSubscriptions(Collection<String> subscriptionIds)
	{
		ensureValid();
		getSubscriptionDAO().removeSubscriptions(subscriptionIds);				
	}
		
	@Override
	public void removeSubscriptionRecipients(long subscriptionId, Collection<String> recipientIds)
	{
		// Loads the subscription, removes the given recipients from it in memory, then saves the
		// same object so the removal is stored.
		Subscription subscription = getSubscription(subscriptionId);
		subscription.removeRecipients(recipientIds);
		saveOrUpdateSubscription(subscription);
	}
		
	@Override
	public Subscription saveOrUpdateSubscription(Subscription subscription)
	{
		ensureValid();
		
		// Returns the same instance it was given, after the DAO has saved or updated it.
		getSubscriptionDAO().saveOrUpdateSubscription(subscription);
		return subscription;
	}
	
	@Override
	public Subscription attachSubscription(Subscription subscription)
	{
		// Returns whatever object the DAO gives back, not the argument, so callers should go on
		// with the returned instance.
		return getSubscriptionDAO().attachSubscription(subscription);
	}
	
	@Override
	public Predicate attachPredicate(Predicate predicate)
	{
		return getSubscriptionDAO().attachPredicate(predicate);
	}
	
	@Override
	public Subscription persistSubscription(Subscription subscription)
	{
		// Like saveOrUpdateSubscription this returns its argument, but it skips ensureValid.
		getSubscriptionDAO().persistSubscription(subscription);
		return subscription;
	}
	
	@Override
	public Subscription getSubscription(String subscriptionDomainId, String subscriptionId)
	{		
		ensureValid();
		// The domain id is parsed as a long, so a non-numeric value throws NumberFormatException;
		// the subscription id is passed on as a string.
		SubscriptionDomain domain = getSubscriptionDomain(Long.parseLong(subscriptionDomainId));
		return domain.getSubscription(subscriptionId);
	}
	
	@Override
	public Subscription getSubscription(long subscriptionId)
	{
		ensureValid();
		return subscriptionDAO.getSubscription(subscriptionId);
	}
	
	@Override
	public Subscription getSubscription(String subscriptionId)
	{
		ensureValid();
		return subscriptionDAO.getSubscription(subscriptionId);
	}
	
	@Override
	public Subscription getSubscriptionInOrg(long subscriptionId, long orgId) {
		
		ensureValid();
		return subscriptionDAO.getSubscriptionInOrg(subscriptionId, orgId);
	}
	
	@Override
	public Collection<Subscription> getManagedSubscriptionsForManager(Person person, SubscriptionDomain subDomain)
	{
		// Company admins get every managed subscription in the domain; other users get only the
		// ones the DAO ties to them through their groups.
		if (person.isCompanyAdmin())
		{
			return ( getSubscriptionDAO().getAllManagedSubscriptions(person, subDomain) );
		}
		else
		{
			return ( getSubscriptionDAO().getManagedSubscriptions(person, subDomain) );
		}
	}
	
	@Override
	public Collection<SubscriptionDomain> getManagedSubscriptionDomains(Person person)
	{
		// Admins are scoped by their organization id, other users by their administrative groups.
		if (person.isCompanyAdmin())
		{
			return (getSubscriptionDAO().getAllManagedSubscriptionDomains(person.getOrganization().getId()));
		}
		else
		{
			return ( getSubscriptionDAO().getManagedSubscriptionDomains(person.getAdministrativeGroups()) );	
		}
	}
	
	@Override
	public SubscriptionsPage getManagedSubscriptionsForManager(Person person, SubscriptionDomain subDomain,
			PaginationSettings paginationSettings) {
		// Same admin split as the unpaged overload; the DAO builds the SubscriptionsPage from the
		// given pagination settings.
		if (person.isCompanyAdmin())
		{
			return (getSubscriptionDAO().getAllManagedSubscriptions(person, subDomain, paginationSettings) );
		}
		else
		{
			return ( getSubscriptionDAO().getManagedSubscriptions(person, subDomain, paginationSettings) );
		}
	}
	
	@Override
	public Collection<SubscriptionDomain> getSelfManagedSubscriptionDomains(Person person)
	{
		// The self-managed admin branch also works by organization id, the non-admin branch by
		// administrative groups.
		if (person.isCompanyAdmin())
		{
			return getSubscriptionDAO().getAllSelfManagedSubscriptionDomains(person.getOrganization().getId());
		}
		else
		{
			return ( getSubscriptionDAO().getSelfManagedSubscriptionDomains(person.getAdministrativeGroups()) );
		}
	}
	
	@Override
	public Collection<SubscriptionDomain> getSubscriptionDomainsForUser(Person user)
	{
		// A TreeSet sorts the domains by their natural ordering and drops any that compare as
		// equal, so the result has no duplicates.
		Collection<SubscriptionDomain> subscriptionDomains = new TreeSet<SubscriptionDomain>();
		if (user.isCompanyAdmin())
		{
			subscriptionDomains.addAll( getSubscriptionDAO().getAllSubscriptionDomains() );
		}
		else
		{
			subscriptionDomains.addAll( getSubscriptionDAO().getSubscriptionDomainsForRoles(user.getAdministrativeGroups()) );
		}
		
		return subscriptionDomains;
	}
	
	@Override
	public Collection<Person> getSubscriptionRecipientsForUser(Subscription subscription, Person user)
	{
		// A TreeSet keeps recipients sorted and drops duplicates, so a user who is both the
		// self-managed subscriber and a member of a managed group is listed once.
		Collection<Person> recipients = new TreeSet<Person>();
		
		// add user if self managed domain
		if (subscription.getSubscriptionDomain().isSelfManaged() )
		{
			recipients.add(user);
		}
		
		// add any users in managed groups for the domain
		if (subscription.getSubscriptionDomain().isManaged())
		{
			// first find out the set of groups that we are going to pull users from
			Collection<AdministrativeGroup> domainGroups = new HashSet<AdministrativeGroup>();
			// Copies the domain's groups into a new set so the retainAll below narrows only this
			// local set.
			domainGroups.addAll(subscription.getSubscriptionDomain().getAdminGroups());
			if (!user.isCompanyAdmin())
			{
				// if the user is not a company admin, remove groups the user doesn't manage
				Collection<AdministrativeGroup> managedGroups = user.getManagedSubscriptionAdminGroups();
				// Keeps only groups the user manages; for example, domain groups {A, B, C} and
				// managed groups {B, D} leave {B}.
				domainGroups.retainAll(managedGroups);
			}
			
			// query for the users 
			if (!domainGroups.isEmpty())
			{
				recipients.addAll( personDAO.findPersonsInAdminGroups(domainGroups) );
			}
		}
		
		return recipients;
	}
	
	@Override
	public Collection<Subscription> getSubscriptionsForUser(Person user)
	{
		// A HashSet removes duplicate subscriptions returned by the DAO but keeps no order.
		Collection<Subscription> subscriptions = new HashSet<Subscription>();
		
		// Company admins get all subscriptions; other users get the ones reachable through their
		// administrative groups.
		if (user.isCompanyAdmin())
		{
			subscriptions.addAll( getSubscriptionDAO().getAllSubscriptions() );
		}
		else
		{
			subscriptions.addAll( getSubscriptionDAO().getSubscriptionsForRoles(user.getAdministrativeGroups()) );
		}
		
		return subscriptions;
	}
	
	@Override
	public Collection<Subscription> getSubscriptionsForRecipient(GroupableRecipient recipient)
	{
		// Passes the recipient straight to the DAO without calling ensureValid.
		return getSubscriptionDAO().getSubscriptionsForRecipient(recipient);
	}
	
    @Override
    public Collection<Subscription> getSelfSubscriptions(GroupableRecipient recipient)
    {
    	// Self subscriptions and assigned subscriptions are separate DAO queries, each with an
    	// unpaged and a paged form.
    	return getSubscriptionDAO().getSelfSubscriptionsByRecipient(recipient);
    }
    
    @Override
    public SubscriptionsPage getSelfSubscriptions(GroupableRecipient recipient, 
    		SubscriptionDomain subDomain, 
    		PaginationSettings paginationSettings) {
    	
    	// The paged form also narrows the result to one subscription domain.
    	return getSubscriptionDAO().getSelfSubscriptionsByRecipient(recipient,
    			subDomain, paginationSettings);
    }
    
    @Override
    public Collection<Subscription> getAssignedSubscriptions(GroupableRecipient recipient)
    {
    	return getSubscriptionDAO().getAssignedSubscriptions(recipient);
    }
    
    @Override
    public SubscriptionsPage getAssignedSubscriptions(GroupableRecipient recipient,
    		SubscriptionDomain subDomain, PaginationSettings paginationSettings) {
    	
    	// Paged form of the assigned-subscription query, narrowed to one subscription domain.
    	return getSubscriptionDAO().getAssignedSubscriptions(recipient, 
    			subDomain, paginationSettings);
    }
    
    @Override
    public List<String> getRecipientsForSubscription(long subscriptionId)
    {
    	ensureValid();
    	Subscription subscription = getSubscription(subscriptionId);
    	List<String> recipientNames = new ArrayList<String>(); 
    	Set<SubscriptionRecipient> recipients = subscription.getRecipients();
    	for (SubscriptionRecipient subscribedRecipient : recipients)
    	{
    		// The cast assumes every stored recipient is a GroupableRecipient; any other type
    		// throws ClassCastException.
    		GroupableRecipient recipient = (GroupableRecipient) subscribedRecipient.getRecipient();
    		// Device recipients are written as target name, a pipe and device name, for example
    		// target "ops" with device "pager" gives "ops|pager"; all others give just the target
    		// name.
    		if (recipient.getCategory() == RecipientCategory.DEVICE)
    		{
    			String targetName = recipient.getTargetName();    			
    			String deviceName = recipient.getDeviceName().getName();
    			String recipientName = targetName + "|" + deviceName;
    			recipientNames.add(recipientName);
    		}
    		else
    		{
    			recipientNames.add(recipient.getTargetName());
    		}
    	}
    	// The names come in the order the subscription's recipient set yields them.
    	return recipientNames;
    }
    
    @Override
    public List<String> getActionsForSubscription(long subscriptionId)
    {
    	ensureValid();
    	Subscription subscription = getSubscription(subscriptionId);
    	// Actions belong to the subscription domain, so every subscription in the same domain
    	// reports the same list.
    	return subscription.getSubscriptionDomain().getActions();
    }
	
	@Override
	public int getSystemActiveEventDomainCount() {
		
		// Passes the count query through without calling ensureValid.
		return getSubscriptionDAO().getSystemActiveEventDomainCount();
	}
	
	@Override
	public int getSystemActiveSubscriptionDomainCount(Organization org) {
		
		return getSubscriptionDAO().getSystemActiveSubscriptionDomainCount(org);
	}
	
	/**
	 * Passes the organization and subscription DAOs to the inherited createRequiredList.
	 */
	public List<Object> registerRequired()
    {
        return this.createRequiredList
        (
            new Object[]
            {
            	getOrganizationDAO(),
            	getSubscriptionDAO()
            }
        );
    }
	
	@Override
	public void setOrderForEventDomainPredicates(EventDomain ed, String[] predicateRanks) {
		
		// Each entry of predicateRanks is an old 1-based position in this ranked list, and the
		// predicate at that position gets rank i + 1. For example, ranks ["3","1","2"] on [A, B,
		// C] give C rank 1, A rank 2 and B rank 3. Lookups use the list taken before the loop, and
		// nothing is saved here.
		List<Predicate> predicatesByRank = ed.getPredicatesOrderedByRanking();
		
		for(int i = 0; i < predicateRanks.length; i++) {
			// A non-numeric entry throws NumberFormatException, and a position below 1 or beyond
			// the list size throws IndexOutOfBoundsException.
			Predicate p = predicatesByRank.get(Integer.valueOf(predicateRanks[i]) - 1);
			p.setRankingNumber(i + 1);
		}
		
	}
	
	@Override
	public void reRankPredicatesByArrayIndex(EventDomain ed, String[] predicatesIds) {
		
		// Each id gets its array position plus one as its rank, so ["42","7"] ranks predicate 42
		// first and 7 second. Predicates not listed keep their old rank, and nothing is saved
		// here.
		for(int i = 0; i < predicatesIds.length; i++) {
			
			long predId = Long.parseLong(predicatesIds[i]);
			
			Predicate p = ed.getPredicate(predId);
			p.setRankingNumber(i + 1);
		}
	}
	
	@Override
	public boolean checkIfSubscriptionDomainNameExists(String subName, Long subId, Long companyId) {
		
		// The DAO is given the current id so it can tell a clash with another domain from the
		// domain being edited.
		return getSubscriptionDAO().checkIfSubscriptionDomainNameExists(subName, subId, companyId);
	}

	
	@Override
	public EventDomain getEventDomainInOrgByExternalKey(long orgId, String externalKey) {
		
		// Looks up an event domain by its external key within one organization.
		return getSubscriptionDAO().getEventDomainInOrgByExternalKey(orgId, externalKey);
	}
	
	@Override
	public Predicate getPredicateByExternalKey(String externalKey, long orgId) {
		
		// The external key lookup for predicates takes the key first and the organization id
		// second, unlike the event domain lookup.
		return getSubscriptionDAO().getPredicateByExternalKey(externalKey, orgId);
	}
	
	@Override
	public EventDomain getEventDomainWithPredicate(Predicate predicate) {
		
		// Finds the event domain that owns the given predicate.
		return getSubscriptionDAO().getEventDomainWithPredicate(predicate);
	}

	@Override
	public List<SubscriptionDomain> getSubscriptionDomainsWithPredicate(
			Predicate predicate) {
		
		// Returns every subscription domain that refers to the predicate.
		return getSubscriptionDAO().getSubscriptionDomainsWithPredicate(predicate);
	}
	
	@Override
	public SubscriptionDomain getSubscriptionDomainByName(Organization org, String name) {
		
		// The name lookup is scoped to the given organization.
		return getSubscriptionDAO().getSubscriptionDomainByName(org, name);
	}
	
	@Override
	public SubscriptionsPage getPageOfSubscriptionsForSubscriber(
			GroupableRecipient targetRecipient,
			 PaginationSettings paginationSettings) {
		
		// Returns one page of the subscriptions held by the target recipient.
		return getSubscriptionDAO().getPageOfSubscriptionsForSubscriber(targetRecipient, paginationSettings);
	}

    @Override
    public SubscriptionsPage getPageOfRelatedSubscriptions(
    		SubscriptionDomain subscriptionDomain,
    		HashMap<String, List<String>> predicates, 
    		PaginationSettings paginationSettings)
    {
    	// This query and its overload go through eventDAO, so setEventDAO must have been called
    	// before either is used.
    	return getEventDAO().getPageOfRelatedSubscriptions(subscriptionDomain, 
    			predicates, paginationSettings);
    }
    
    @Override
    public SubscriptionsPage getPageOfRelatedSubscriptions(
    		SubscriptionDomain subscriptionDomain,
    		HashMap<String, List<String>> predicates, 
    		PaginationSettings paginationSettings,
    		List<Recipient> recipients,
    		List<Person> supervisors,
    		boolean distinct)
    {
    	// Adds recipient and supervisor filters and the distinct flag, all passed to the event DAO
    	// unchanged.
    	return getEventDAO().getPageOfRelatedSubscriptions(subscriptionDomain, 
    			predicates, paginationSettings, recipients, supervisors, distinct);
    }

	/**
	 * Retrieves the event data access object.
	 * 
	 * @return Returns the eventDAO.
	 */
	public EventDAO getEventDAO() 
	{
		return eventDAO;
	}

	/**
	 * Sets the event data access object.
	 *
	 * @param eventDAO The eventDAO to set.
	 */
	public void setEventDAO(EventDAO eventDAO) 
	{
		this.eventDAO = eventDAO;
	}
	
	@Override
	public boolean isPredicateNameUnique(EventDomain eventDomain, Predicate predicate) {
		// Uniqueness is checked against the given event domain only.
		return getSubscriptionDAO().isPredicateNameUnique(eventDomain, predicate);
	}
	
	@Override
	public boolean checkIfSubscriptionNameInUse(Long subscriptionDomainid, String subName, Long currentSubId, Long orgId) {
		// Passes the current subscription id so the DAO can tell a clash with another subscription
		// from the one being renamed.
		return getSubscriptionDAO().checkIfSubscriptionNameExists(subscriptionDomainid, subName, currentSubId, orgId);
	}

	@Override
	public Collection<SubscriptionDomain> getSubscriptionDomainsByPerson(Person target) {
		// Returns the subscription domains the DAO links to the target person.
		return getSubscriptionDAO().getSubscriptionDomainsByPerson(target);
	}
	
	@Override
	public boolean checkIfEventDomainNameInUse(Long eventDomainId, String eventDomainName, Long orgId) {
		// Takes the event domain's own id, the new name and the organization, in that order.
		return getSubscriptionDAO().checkIfEventDomainNameInUse(eventDomainId, eventDomainName, orgId);
	}
	
	@Override
	public Collection<SubscriptionDomain> getAllSubscriptionDomains(Long orgId) {
		// Organization-scoped form of getAllSubscriptionDomains; unlike the no-argument form it
		// does not call ensureValid.
		return getSubscriptionDAO().getAllSubscriptionDomains(orgId);
	}
}

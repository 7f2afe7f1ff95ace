/*
 * Declares storage access for event domains, their predicates, subscription domains and
 * subscriptions. Each is found by id, by name or key, by organization, or by the roles or persons
 * that manage or hold them. Event domains, subscription domains and subscriptions are written
 * through saveOrUpdate, and subscriptions also through attach then persist or merge. Removal works
 * on single items or on collections of keys. Several lists come in two forms, a full Collection or
 * a SubscriptionsPage driven by PaginationSettings, and name checks guard against duplicate names.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.PaginationSettings;

import java.util.Collection;
import java.util.List;

public interface SubscriptionDAO {

    public Collection<EventDomain> getAllEventDomains(Long orgId);

    /**
     * Overloaded: this form looks up by a String discriminator and the long form by id.
     */
    public EventDomain getEventDomain(String discriminator);

    /**
     * Takes a collection of String keys and returns the matching domains as a collection, like
     * removeEventDomains does for removal.
     */
    public Collection<EventDomain> getEventDomains(Collection<String> messages);

    public EventDomain getEventDomain(long id);

    public Predicate getEventDomainPredicate(long id);

    public EventDomain getEventDomainByName(String key, long orgId);

    public EventDomain getEventDomainInOrgByExternalKey(long orgId, String externalKey);

    public Predicate getPredicateByExternalKey(String externalKey, long orgId);

    public EventDomain getEventDomainWithPredicate(Predicate predicate);

    public void saveOrUpdateEventDomain(EventDomain detachedEventDomain);

    public void saveOrUpdateSubscriptionDomain(SubscriptionDomain subscriptionDomain);

    public void saveOrUpdateSubscription(Subscription changedSubscription);

    /**
     * Takes a detached Subscription and returns a Subscription; persistSubscription takes one
     * called attachedSub, so callers have the return value of this method to pass on.
     */
    public Subscription attachSubscription(Subscription detachedSubscription);

    /**
     * Returns a Predicate for the one given, in the same way attachSubscription does for
     * subscriptions.
     */
    public Predicate attachPredicate(Predicate aPredicate);

    public void persistSubscription(Subscription attachedSub);

    /**
     * Works on many event domains in one call, picked by a discriminator and a collection of
     * message keys.
     */
    public void removeEventDomains(String discriminator, Collection<String> messages);

    public void removeEventDomain(EventDomain domain);

    public void removeSubscriptionDomains(Collection<String> ids);

    public void removeSubscriptionDomain(SubscriptionDomain subscriptionDomain);

    /**
     * Overloaded by key type: a String name here, a long id in the later form, and an Organization
     * with name in getSubscriptionDomainByName.
     */
    public SubscriptionDomain getSubscriptionDomain(String name);

    public Collection<SubscriptionDomain> getSubscriptionDomains(Collection<String> names);

    public SubscriptionDomain getSubscriptionDomainByName(Organization org, String name);

    public Collection<SubscriptionDomain> getSubscriptionDomainsForRoles(Collection<AdministrativeGroup> roles);

    public SubscriptionDomain getSubscriptionDomain(long id);

    /**
     * Removes by a collection of topic strings, the same key type getSubscription(String) looks up
     * by.
     */
    public void removeSubscriptions(Collection<String> topics);

    public void removeSubscriptionsForRecipient(Person person);

    public void removeRecipientFromSubscriptions(GroupableRecipient recipient);

    public void removeManagerFromSubscriptions(Person person);

    /**
     * Overloaded: a String topic here, a long id in the later form, and getSubscriptionInOrg adds
     * an organization id.
     */
    public Subscription getSubscription(String topic);

    public Collection<Subscription> getSubscriptions(Collection<String> topics);

    public Collection<Subscription> getSubscriptionsForRoles(Collection<AdministrativeGroup> roles);

    public Subscription getSubscription(long id);

    public Subscription getSubscriptionInOrg(long id, long subId);

    /**
     * Has a no-argument form and a boxed Long orgId form, as do the self-managed and managed
     * domain lists below.
     */
    public Collection<SubscriptionDomain> getAllSubscriptionDomains();

    public Collection<Long> getAllEventDomainPredicateIDsInOrg(long id);

    public Collection<SubscriptionDomain> getAllSelfManagedSubscriptionDomains();

    public Collection<SubscriptionDomain> getAllManagedSubscriptionDomains();

    /**
     * The Collection form; the overload with PaginationSettings returns one SubscriptionsPage
     * instead, and the same split holds for getAllManagedSubscriptions,
     * getSelfSubscriptionsByRecipient and getAssignedSubscriptions.
     */
    public Collection<Subscription> getManagedSubscriptions(Person person, SubscriptionDomain topic);

    public Collection<Subscription> getAllManagedSubscriptions(Person person, SubscriptionDomain topic);

    public Collection<Subscription> getSubscriptionsForRecipient(GroupableRecipient recipient);

    public Collection<Subscription> getSelfSubscriptions(Person person);

    public Collection<Subscription> getSelfSubscriptionsByRecipient(GroupableRecipient recipient);
	
	/**
	 * The paged form also narrows by a SubscriptionDomain, which the collection form doesn't take.
	 */
	public SubscriptionsPage getSelfSubscriptionsByRecipient(GroupableRecipient recipient, SubscriptionDomain domain, PaginationSettings settings);

    public Collection<Subscription> getAssignedSubscriptions(GroupableRecipient recipient);
	
	public SubscriptionsPage getAssignedSubscriptions(GroupableRecipient recipient, SubscriptionDomain domain, PaginationSettings settings);

    public Collection<Subscription> getAllSubscriptions();

    /**
     * Sets the default event domain of a topic given as a String, while getDefaultEventDomain
     * reads it back by a long id.
     */
    public void setDefaultEventDomain(String topic, EventDomain domain);

    public EventDomain getDefaultEventDomain(long id);

    /**
     * Overloaded for one AdministrativeGroup or a collection of them;
     * getSelfManagedSubscriptionDomains has the same two forms.
     */
    public Collection<SubscriptionDomain> getManagedSubscriptionDomains(AdministrativeGroup role);

    public Collection<Subscription> getSubscriptionsByManager(Person person);

    public Collection<SubscriptionDomain> getManagedSubscriptionDomains(Collection<AdministrativeGroup> roles);

    public Collection<SubscriptionDomain> getSelfManagedSubscriptionDomains(AdministrativeGroup role);

    public Collection<SubscriptionDomain> getSelfManagedSubscriptionDomains(Collection<AdministrativeGroup> roles);

    public Subscription mergeSubscription(Subscription subscription);

	/**
	 * Counts across the whole system with no organization argument and returns an int, while
	 * getSystemActiveSubscriptionDomainCount takes an Organization.
	 */
	public int getSystemActiveEventDomainCount();

    /**
     * Argument order is name, then id, then orgId, while checkIfSubscriptionNameExists and
     * checkIfEventDomainNameInUse put the id before the name, so callers must match each
     * signature.
     */
    public boolean checkIfSubscriptionDomainNameExists(String name, Long id, Long orgId);

    public SubscriptionsPage getAllManagedSubscriptions(Person person, SubscriptionDomain aDomain, PaginationSettings paginationSettings);

    public SubscriptionsPage getManagedSubscriptions(Person person, SubscriptionDomain aDomain, PaginationSettings paginationSettings);

	public List<SubscriptionDomain> getSubscriptionDomainsWithPredicate(Predicate predicate);

	public SubscriptionsPage getPageOfSubscriptionsForSubscriber(GroupableRecipient recipient, PaginationSettings paginationSettings);

    /**
     * Checks a predicate's name against one event domain and returns a boolean.
     */
    public boolean isPredicateNameUnique(EventDomain domain, Predicate predicate);

	public int getSystemActiveSubscriptionDomainCount(Organization org);

    /**
     * The ids are boxed Long, so the signature accepts null for each of them.
     */
    public boolean checkIfSubscriptionNameExists(Long id, String name, Long subDomainId, Long orgId);

    public Collection<SubscriptionDomain> getSubscriptionDomainsByPerson(Person person);

    public boolean checkIfEventDomainNameInUse(Long id, String name, Long orgId);

    public Collection<SubscriptionDomain> getAllSelfManagedSubscriptionDomains(Long orgId);

    public Collection<SubscriptionDomain> getAllManagedSubscriptionDomains(Long orgId);

    public Collection<SubscriptionDomain> getAllSubscriptionDomains(Long orgId);

	/**
	 * Returns a boxed Long count for a domain id, not a primitive int like the system counts.
	 */
	public Long countActiveMessagesInDomain(Long id);
}

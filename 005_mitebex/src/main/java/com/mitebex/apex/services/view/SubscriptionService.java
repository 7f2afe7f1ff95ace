/*
 * Declares the subscription layer the views rely on, covering event domains, subscription domains
 * and subscriptions. Event domains belong to an organization and hold ranked predicates.
 * Subscription domains group subscriptions and are owned or managed by people. Subscriptions link
 * recipients and actions and can be self-held or assigned, and large result sets come back as
 * SubscriptionsPage objects driven by PaginationSettings. Several lookups are overloaded so the
 * organization can be given as a tenant object, a name, an id or the owning Person.
 */
package com.mitebex.apex.services.view;

import com.mitebex.apex.dao.SubscriptionsPage;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.PaginationSettings;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

@SuppressWarnings("JavaDoc")
public interface SubscriptionService {

    Subscription createSubscription(SubscriptionDomain routeDomain, Person owner);

    void removeEventDomain(EventDomain eventDomain);

    /**
     * Bulk removals take ids as Strings, while single lookups such as getSubscriptionDomain(long)
     * take primitive longs, so callers convert between the two forms.
     */
    void removeEventDomains(String organizationName, Collection<String> eventDomainIds);

    Collection<EventDomain> getEventDomains(Organization tenant);

    Collection<EventDomain> getEventDomains(Collection<String> ids);

    EventDomain getEventDomain(String id);

    Predicate getEventDomainPredicate(long id);

    EventDomain getDefaultEventDomain(long orgId);

    /**
     * These three overloads find the same kind of domain by name and differ only in how the
     * organization is identified: through the owner Person, the organization name or the
     * organization id.
     */
    EventDomain getEventDomainByName(String name, Person owner);

    EventDomain getEventDomainByName(String name, String organizationName);

    EventDomain getEventDomainByName(String name, long orgId);

    void saveOrUpdateEventDomain(EventDomain eventDomain);

    void removeSubscriptionDomains(Collection<String> subscriptionDomainIds);

    SubscriptionDomain getSubscriptionDomain(long subscriptionDomainId);

    Collection<SubscriptionDomain> getAllSubscriptionDomains();

    Collection<Long> getAllEventDomainPredicateIDsInOrg(long orgId);

    SubscriptionDomain getSubscriptionDomain(String name, String ownerOrgName);

    void saveOrUpdateSubscriptionDomain(String organizationName, SubscriptionDomain subscriptionDomain);

    void saveOrUpdateSubscriptionDomain(SubscriptionDomain subscriptionDomain);

    /**
     * Subscriptions are removed by String key, the same key form that getSubscription(String)
     * accepts, rather than by numeric id.
     */
    void removeSubscriptions(Collection<String> subscriptionKeys);

    void removeSubscriptionRecipients(long subscriptionId, Collection<String> recipientKeys);

    Subscription saveOrUpdateSubscription(Subscription subscription);

    /**
     * saveOrUpdate, attach and persist all take and return a Subscription. Carry on with the
     * returned reference instead of assuming the argument was changed in place.
     */
    Subscription attachSubscription(Subscription subscription);

    Predicate attachPredicate(Predicate predicate);

    Subscription persistSubscription(Subscription subscription);

    Subscription getSubscription(String name, String orgName);

    Subscription getSubscription(long id);

    Subscription getSubscription(String subscriptionKey);

    Subscription getSubscriptionInOrg(long orgId, long subscriptionId);

    Collection<Subscription> getManagedSubscriptionsForManager(Person manager, SubscriptionDomain subscriptionDomain);

    Collection<SubscriptionDomain> getSubscriptionDomainsForUser(Person person);

    Collection<SubscriptionDomain> getManagedSubscriptionDomains(Person manager);

    SubscriptionsPage getManagedSubscriptionsForManager(Person manager, SubscriptionDomain subscriptionDomain, PaginationSettings paginationSettings);

    Collection<SubscriptionDomain> getSelfManagedSubscriptionDomains(Person owner);

    Collection<Person> getSubscriptionRecipientsForUser(Subscription subscription, Person owner);

    Collection<Subscription> getSubscriptionsForUser(Person owner);

    Collection<Subscription> getSubscriptionsForRecipient(GroupableRecipient recipient);

    Collection<Subscription> getSelfSubscriptions(GroupableRecipient recipient);

    SubscriptionsPage getSelfSubscriptions(GroupableRecipient user, SubscriptionDomain subscriptionDomain, PaginationSettings paginationSettings);

    Collection<Subscription> getAssignedSubscriptions(GroupableRecipient recipient);

    SubscriptionsPage getAssignedSubscriptions(GroupableRecipient user, SubscriptionDomain subscriptionDomain, PaginationSettings paginationSettings);

    List<String> getRecipientsForSubscription(long subscriptionId);

    List<String> getActionsForSubscription(long subscriptionId);

    /**
     * Returns an int count across the system, unlike the per-tenant count declared further down.
     */
    int getSystemActiveEventDomainCount();

    void removeEventDomainPredicateById(EventDomain eventDomain, String eventDomainPredicateId);

    /**
     * Both ordering methods receive predicate ids only as a String array, so each id's position in
     * the array is the only ordering information passed in.
     */
    void setOrderForEventDomainPredicates(EventDomain eventDomain, String[] eventDomainPredicateIds);

    void reRankPredicatesByArrayIndex(EventDomain eventDomain, String[] predicateIDs);

    /**
     * updateId and user_id are boxed Longs and may be null at the type level, for example when no
     * existing record is being updated.
     */
    boolean checkIfSubscriptionDomainNameExists(String name, Long updateId, Long user_id);

    EventDomain getEventDomainInOrgByExternalKey(long orgId, String externalKey);

    Predicate getPredicateByExternalKey(String externalKey, long orgID);

    EventDomain getEventDomainWithPredicate(Predicate predicate);

    List<SubscriptionDomain> getSubscriptionDomainsWithPredicate(Predicate predicate);

    SubscriptionDomain getSubscriptionDomainByName(Organization tenant, String name);

    SubscriptionsPage getPageOfSubscriptionsForSubscriber(GroupableRecipient recipient, PaginationSettings paginationSettings);

    /**
     * Filters are a map from a field key to a list of accepted String values. The longer overload
     * below adds recipient and person lists plus an unassignedOnly flag.
     */
    SubscriptionsPage getPageOfRelatedSubscriptions(SubscriptionDomain subscriptionDomain, HashMap<String,List<String>> advancedFilters, PaginationSettings paginationSettings);

    SubscriptionsPage getPageOfRelatedSubscriptions(SubscriptionDomain subscriptionDomain, HashMap<String,List<String>> filtersMap, PaginationSettings paginationSettings, List<Recipient> recipients, List<Person> personsFilter, boolean unassignedOnly);

    boolean isPredicateNameUnique(EventDomain eventDomain, Predicate p);
    
    int getSystemActiveSubscriptionDomainCount(Organization tenant);
    /**
     * The id, organization id and user id are boxed Longs, so null is allowed by the signature.
     */
    boolean checkIfSubscriptionNameInUse(Long id, String existingName, Long orgId, Long userId);
    Collection<SubscriptionDomain> getSubscriptionDomainsByPerson(Person person);
    boolean checkIfEventDomainNameInUse(Long orgId, String name, Long id);
    /**
     * This overload takes a boxed Long and so differs from the no-argument
     * getAllSubscriptionDomains declared above.
     */
    Collection<SubscriptionDomain> getAllSubscriptionDomains(Long id);

    /**
     * A new event domain of the organization with the given name; when persist is true it is
     * saved at once, so that it can be referred to (and later changes are kept) in the same
     * transaction.
     */
    EventDomain createEventDomain(String name, Organization organization, boolean persist);

}

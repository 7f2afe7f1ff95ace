/*
 * A service layer for event domains, subscription domains and subscriptions that holds its DAOs in
 * fields set through setters and forwards most calls to the subscription DAO. The organization DAO
 * resolves organization names, the person DAO loads members of admin groups, and the event DAO
 * serves related-subscription pages. Many methods run the inherited ensureValid() before touching
 * a DAO. Access-scoped lookups branch on whether the person is a company admin: admins get
 * organization-wide or unfiltered DAO results, and everyone else gets results limited to their
 * administrative groups. The predicate reranking methods change entities only in memory, so the
 * caller must save the event domain afterwards.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.EventDAO;
import com.mitebex.apex.dao.OrganizationDAO;
import com.mitebex.apex.dao.PersonDAO;
import com.mitebex.apex.dao.SubscriptionDAO;
import com.mitebex.apex.dao.SubscriptionsPage;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.EventDomainImpl;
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
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

/**
 * Each DAO field starts null and must be set through its setter before use. Some methods read
 * subscriptionDAO directly and others call getSubscriptionDAO(), but both read the same field.
 */
public class SubscriptionServiceImpl extends TelviRoObject implements
        SubscriptionService {

    public void setOrganizationDAO(OrganizationDAO organizationDAO) {
        this.organizationDAO = organizationDAO;
    }

    /**
     * Read only by getEventDomainByName(String, String) and registerRequired.
     */
    private OrganizationDAO organizationDAO = null;

    public OrganizationDAO getOrganizationDAO() {
        return organizationDAO;
    }

    private SubscriptionDAO subscriptionDAO = null;

    public SubscriptionDAO getSubscriptionDAO() {
        return subscriptionDAO;
    }

    public void setSubscriptionDAO(SubscriptionDAO asd) {
        this.subscriptionDAO = asd;
    }

    /**
     * Read only by getSubscriptionRecipientsForUser, to load the persons who belong to a set of
     * admin groups.
     */
    private PersonDAO personDAO = null;

    public PersonDAO getPersonDAO() {
        return personDAO;
    }

    public void setPersonDAO(PersonDAO personDAO) {
        this.personDAO = personDAO;
    }

    public void removeEventDomain(EventDomain ed) {
        getSubscriptionDAO().removeEventDomain(ed);
    }

    public void removeEventDomains(String currentUserName,
            Collection<String> eventDomainKeys) {
        // Runs the inherited validity check before delegating; methods without this call, such as
        // removeEventDomain, go straight to the DAO.
        ensureValid();

        getSubscriptionDAO()
                .removeEventDomains(currentUserName, eventDomainKeys);
    }

    public void removeEventDomainPredicateById(EventDomain ed, String predId) {
        getSubscriptionDAO().saveOrUpdateEventDomain(ed);
        ed.removePredicateById(predId);
    }

    public Collection<EventDomain> getEventDomains(Organization o) {
        return subscriptionDAO.getAllEventDomains(o.getId());
    }

    public Collection<EventDomain> getEventDomains(
            Collection<String> eventDomainKeys) {
        ensureValid();

        return subscriptionDAO.getEventDomains(eventDomainKeys);
    }

    public EventDomain getEventDomain(String key) {
        ensureValid();

        EventDomain ed = subscriptionDAO.getEventDomain(key);
        // Touching the predicate collection loads it before the domain is returned, so callers can
        // read predicates outside the DAO call; a null result from the DAO makes this line throw
        // NullPointerException.
        ed.getPredicates().size(); // force eager load
        return ed;
    }

    public Predicate getEventDomainPredicate(long predicateID) {
        ensureValid();

        return getSubscriptionDAO().getEventDomainPredicate(predicateID);
    }

    public EventDomain getDefaultEventDomain(long orgId) {
        return getSubscriptionDAO().getDefaultEventDomain(orgId);
    }

    public EventDomain getEventDomainByName(String name, Person person) {
        return getSubscriptionDAO().getEventDomainByName(name,
                person.getOrganization().getId());
    }

    public EventDomain getEventDomainByName(String name,
            String organizationName) {
        // An empty organization name, or one that matches no organization, yields null without
        // querying for event domains.
        if (!StringUtility.isEmptyString(organizationName)) {
            Organization organization = getOrganizationDAO()
                    .getOrganizationByName(organizationName);
            if (organization != null) {
                return getSubscriptionDAO().getEventDomainByName(name,
                        organization.getId());
            }
        }
        return null;
    }

    public EventDomain getEventDomainByName(String name, long organizationId) {
        return getSubscriptionDAO().getEventDomainByName(name, organizationId);
    }

    /**
     * Subscription about to be created, prime it.
     */
    public Subscription createSubscription(SubscriptionDomain domain,
            Person person) {
        // The timeframe is primed from the person's defaults, and the new subscription gets an
        // empty predicate value list. The result is not persisted, so the caller must pass it to
        // saveOrUpdateSubscription or persistSubscription.
        SubscriptionTimeframeImpl timeframe = new SubscriptionTimeframeImpl();
        timeframe.setDefaultTimeFrameForUser(person);

        Subscription sub = new SubscriptionImpl(domain, timeframe);
        sub.createEmptyPredicateValueList();

        return sub;
    }

    public void saveOrUpdateEventDomain(EventDomain eventDomain) {
        ensureValid();

        getSubscriptionDAO().saveOrUpdateEventDomain(eventDomain);
    }

    @Override
    public EventDomain createEventDomain(String name, Organization organization, boolean persist) {
        EventDomainImpl eventDomain = new EventDomainImpl();
        eventDomain.setName(name);
        eventDomain.setOrganization(organization);
        // With persist false the caller gets an unsaved domain; with true it goes through
        // saveOrUpdateEventDomain and so through ensureValid.
        if (persist) {
            saveOrUpdateEventDomain(eventDomain);
        }
        return eventDomain;
    }

    public void removeSubscriptionDomains(Collection<String> ids) {
        ensureValid();

        // Each id is parsed with Long.parseLong, loaded, then removed one at a time. A non-numeric
        // id throws NumberFormatException after the earlier ids in the collection have already
        // been removed.
        for (String id : ids) {
            SubscriptionDomain subscriptionDomainToRemove = getSubscriptionDomain(Long
                    .parseLong(id));
            getSubscriptionDAO().removeSubscriptionDomain(
                    subscriptionDomainToRemove);
        }
    }

    public SubscriptionDomain getSubscriptionDomain(long id) {
        ensureValid();

        return getSubscriptionDAO().getSubscriptionDomain(id);
    }

    public Collection<SubscriptionDomain> getAllSubscriptionDomains() {
        ensureValid();

        return getSubscriptionDAO().getAllSubscriptionDomains();
    }

    @Override
    public Collection<Long> getAllEventDomainPredicateIDsInOrg(long orgID) {
        return getSubscriptionDAO().getAllEventDomainPredicateIDsInOrg(orgID);
    }

    public SubscriptionDomain getSubscriptionDomain(String eventDomainKey,
            String nameOrKey) {
        ensureValid();

        // Goes through getEventDomain, so predicates are loaded and an unknown key fails there.
        // The subscription domain is then looked up by name or key within that event domain.
        return getEventDomain(eventDomainKey).getSubscriptionDomain(nameOrKey);
    }

    public void saveOrUpdateSubscriptionDomain(String eventDomainKey,
            SubscriptionDomain subDM) {
        ensureValid();

        // Both sides of the link are set: the subscription domain points at its event domain and
        // is added to it. Only the event domain is then saved, not the subscription domain on its
        // own.
        EventDomain ed = getEventDomain(eventDomainKey);
        subDM.setEventDomain(ed);
        ed.addSubscriptionDomain(subDM);

        getSubscriptionDAO().saveOrUpdateEventDomain(ed);
    }

    public void saveOrUpdateSubscriptionDomain(SubscriptionDomain subDM) {
        ensureValid();

        getSubscriptionDAO().saveOrUpdateSubscriptionDomain(subDM);
    }

    public void removeSubscriptions(Collection<String> ids) {
        ensureValid();

        getSubscriptionDAO().removeSubscriptions(ids);
    }

    public void removeSubscriptionRecipients(long subId,
            Collection<String> recipientIds) {
        // Loads the subscription, drops the given recipient ids in memory, then saves it through
        // saveOrUpdateSubscription so ensureValid runs.
        Subscription sub = getSubscription(subId);
        sub.removeRecipients(recipientIds);

        saveOrUpdateSubscription(sub);
    }

    public Subscription saveOrUpdateSubscription(Subscription as) {
        ensureValid();

        getSubscriptionDAO().saveOrUpdateSubscription(as);
        // The same instance passed in is returned after the DAO saves it.
        return as;
    }

    public Subscription attachSubscription(Subscription sub) {
        return getSubscriptionDAO().attachSubscription(sub);
    }

    public Predicate attachPredicate(Predicate pred) {
        return getSubscriptionDAO().attachPredicate(pred);
    }

    public Subscription persistSubscription(Subscription sub) {
        getSubscriptionDAO().persistSubscription(sub);
        return sub;
    }

    public Subscription getSubscription(String domainID, String name) {
        ensureValid();

        // domainID must be numeric or NumberFormatException is thrown; the name is then matched
        // only within that subscription domain.
        long id = Long.parseLong(domainID);
        return getSubscriptionDomain(id).getSubscription(name);
    }

    public Subscription getSubscription(long id) {
        ensureValid();

        return subscriptionDAO.getSubscription(id);
    }

    public Subscription getSubscription(String key) {
        ensureValid();

        return subscriptionDAO.getSubscription(key);
    }

    public Subscription getSubscriptionInOrg(long id, long orgId) {
        ensureValid();

        return subscriptionDAO.getSubscriptionInOrg(id, orgId);
    }

    public Collection<Subscription> getManagedSubscriptionsForManager(
            Person subMgr, SubscriptionDomain sdm) {
        // Company admins get every managed subscription in the domain; other managers get only
        // those the DAO ties to them.
        if (subMgr.isCompanyAdmin()) {
            return getSubscriptionDAO().getAllManagedSubscriptions(subMgr, sdm);
        } else {
            return getSubscriptionDAO().getManagedSubscriptions(subMgr, sdm);
        }
    }

    public Collection<SubscriptionDomain> getManagedSubscriptionDomains(
            Person subMgr) {
        // Admins are scoped by their organization id, while others are scoped by the
        // administrative groups they belong to.
        if (subMgr.isCompanyAdmin()) {
            return getSubscriptionDAO().getAllManagedSubscriptionDomains(
                    subMgr.getOrganization().getId());
        } else {
            return getSubscriptionDAO().getManagedSubscriptionDomains(
                    subMgr.getAdministrativeGroups());
        }
    }

    public SubscriptionsPage getManagedSubscriptionsForManager(Person subMgr,
            SubscriptionDomain sdm, PaginationSettings paginationSettings) {
        // Paged variant of the same admin/non-admin split; the pagination settings go unchanged to
        // whichever DAO call is chosen.
        if (subMgr.isCompanyAdmin()) {
            return getSubscriptionDAO().getAllManagedSubscriptions(subMgr, sdm,
                    paginationSettings);
        } else {
            return getSubscriptionDAO().getManagedSubscriptions(subMgr, sdm,
                    paginationSettings);
        }
    }

    public Collection<SubscriptionDomain> getSelfManagedSubscriptionDomains(
            Person mgr) {
        // Same split as getManagedSubscriptionDomains, but over self-managed subscription domains.
        if (mgr.isCompanyAdmin()) {
            return getSubscriptionDAO().getAllSelfManagedSubscriptionDomains(
                    mgr.getOrganization().getId());
        } else {
            return getSubscriptionDAO().getSelfManagedSubscriptionDomains(
                    mgr.getAdministrativeGroups());
        }
    }

    public Collection<SubscriptionDomain> getSubscriptionDomainsForUser(
            Person subMgr) {
        // The TreeSet sorts domains by their natural ordering and drops any that compare equal.
        // Admins take the DAO's full list, others the domains tied to their administrative groups.
        Collection<SubscriptionDomain> ssd = new TreeSet<SubscriptionDomain>();
        if (subMgr.isCompanyAdmin()) {
            // company admins get them all
            ssd.addAll(getSubscriptionDAO().getAllSubscriptionDomains());
            return ssd;
        }
        ssd.addAll(getSubscriptionDAO().getSubscriptionDomainsForRoles(
                subMgr.getAdministrativeGroups()));
        return ssd;
    }

    public Collection<Person> getSubscriptionRecipientsForUser(
            Subscription sub, Person subMgr) {
        // Self-managed domains contribute the manager; managed domains contribute members of admin
        // groups. A domain flagged both ways yields both, with duplicates collapsed by the
        // TreeSet.
        Collection<Person> ssd = new TreeSet<Person>();
        if (sub.getSubscriptionDomain().isSelfManaged()) {
            ssd.add(subMgr);
        }
        if (sub.getSubscriptionDomain().isManaged()) {
            // The domain's admin groups are copied so that retainAll does not change the domain's
            // own collection.
            Collection adminGroups = new HashSet();
            adminGroups.addAll(sub.getSubscriptionDomain().getAdminGroups());
            if (!subMgr.isCompanyAdmin()) {
                // Non-admins keep only groups they manage. For example, domain groups {A, B} and
                // managed groups {B, C} leave {B}, so only B's members are looked up; managed
                // groups {C} leave an empty set, and the person query is skipped.
                adminGroups.retainAll(subMgr.getManagedSubscriptionAdminGroups());
            }
            if (!adminGroups.isEmpty()) {
                ssd.addAll(personDAO.findPersonsInAdminGroups(adminGroups));
            }
        }
        return ssd;
    }

    /**
     * A collection of subscriptions that are the self-managed subscriptions or
     * can be managed by the passed in user via an administrative group
     */
    public Collection<Subscription> getSubscriptionsForUser(Person subMgr) {
        // A HashSet removes duplicates by equals and hashCode and, unlike the domain lookup above,
        // gives no ordering.
        Collection<Subscription> ssd = new HashSet<Subscription>();
        if (subMgr.isCompanyAdmin()) {
            // company admins get them all
            ssd.addAll(getSubscriptionDAO().getAllSubscriptions());
            return ssd;
        }
        ssd.addAll(getSubscriptionDAO().getSubscriptionsForRoles(
                subMgr.getAdministrativeGroups()));

        return ssd;
    }

    public Collection<Subscription> getSubscriptionsForRecipient(
            GroupableRecipient owner) {
        return getSubscriptionDAO().getSubscriptionsForRecipient(owner);
    }

    /**
     * Find all the Subscription that are associated with the specified Person
     * where the associated SubscriptionDomain is self-managed
     */
    public Collection<Subscription> getSelfSubscriptions(
            GroupableRecipient owner) {
        return getSubscriptionDAO().getSelfSubscriptionsByRecipient(owner);
    }

    public SubscriptionsPage getSelfSubscriptions(GroupableRecipient owner,
            SubscriptionDomain sdm, PaginationSettings paginationSettings) {
        return getSubscriptionDAO().getSelfSubscriptionsByRecipient(owner, sdm,
                paginationSettings);
    }

    /**
     * Find all the Subscription that are associated with the specified Person
     * where the associated SubscriptionDomain is not self-managed
     */
    public Collection<Subscription> getAssignedSubscriptions(
            GroupableRecipient owner) {
        return getSubscriptionDAO().getAssignedSubscriptions(owner);
    }

    public SubscriptionsPage getAssignedSubscriptions(GroupableRecipient owner,
            SubscriptionDomain sdm, PaginationSettings paginationSettings) {
        return getSubscriptionDAO().getAssignedSubscriptions(owner, sdm,
                paginationSettings);
    }

    /**
     * Gathers the recipient names of a subscription; devices are given as
     * target name and device name separated by "|".
     */
    public List<String> getRecipientsForSubscription(long subscriptionID) {
        ensureValid();

        Subscription s = getSubscription(subscriptionID);
        List<String> recipients = new ArrayList<String>();
        // Every recipient is cast to GroupableRecipient, so any other Recipient type throws
        // ClassCastException.
        for (SubscriptionRecipient sr : s.getRecipients()) {
            GroupableRecipient r = (GroupableRecipient) sr.getRecipient();
            // For a device recipient with target name "alpha" and device name "email", the entry
            // is "alpha|email". Any other category adds just the target name.
            if (r.getCategory() == RecipientCategory.DEVICE) {
                String target = r.getTargetName();
                String dType = r.getDeviceName().getName();
                recipients.add(target + "|" + dType);
            } else {
                recipients.add(r.getTargetName());
            }
        }
        return recipients;
    }

    public List<String> getActionsForSubscription(long subscriptionID) {
        ensureValid();

        // Actions come from the subscription's domain, not from the subscription itself.
        return getSubscription(subscriptionID).getSubscriptionDomain().getActions();
    }

    public int getSystemActiveEventDomainCount() {
        return getSubscriptionDAO().getSystemActiveEventDomainCount();
    }

    public int getSystemActiveSubscriptionDomainCount(Organization organization) {
        return getSubscriptionDAO().getSystemActiveSubscriptionDomainCount(
                organization);
    }

    public List<Object> registerRequired() {
        // The returned list names the organization and subscription DAOs as this service's
        // required dependencies.
        return createRequiredList(new Object[] { getOrganizationDAO(),
                getSubscriptionDAO() });
    }

    public void setOrderForEventDomainPredicates(EventDomain ed,
            String[] fieldIDs) {
        // fieldIDs hold 1-based positions in the current ranking order, not predicate ids. With
        // predicates ordered [P, Q, R] and fieldIDs {"3", "1", "2"}, R gets rank 1, P rank 2 and Q
        // rank 3. Positions are read from the list fetched before any rank changes. A position of
        // 0 or past the end throws IndexOutOfBoundsException, and a non-numeric entry throws
        // NumberFormatException. Nothing is saved here.
        List<Predicate> preList = ed.getPredicatesOrderedByRanking();

        for (int i = 0; i < fieldIDs.length; i++) {
            String id = fieldIDs[i];
            int loc = Integer.valueOf(id);
            Predicate p = preList.get(loc - 1);
            p.setRankingNumber(i + 1);
        }
    }

    public void reRankPredicatesByArrayIndex(EventDomain ed, String[] fieldIDs) {
        // Here fieldIDs hold predicate ids, and each predicate's rank becomes its array index plus
        // one. For example, {"42", "17"} gives predicate 42 rank 1 and predicate 17 rank 2. Only
        // the in-memory domain changes.
        for (int i = 0; i < fieldIDs.length; i++) {
            String id = fieldIDs[i];
            long prID = Long.parseLong(id);
            Predicate p = ed.getPredicate(prID);
            p.setRankingNumber(i + 1);
        }
    }

    public boolean checkIfSubscriptionDomainNameExists(String name,
            Long organizationID, Long id) {
        return getSubscriptionDAO().checkIfSubscriptionDomainNameExists(name,
                organizationID, id);
    }

    public EventDomain getEventDomainInOrgByExternalKey(long orgID,
            String externalKey) {
        return getSubscriptionDAO().getEventDomainInOrgByExternalKey(orgID,
                externalKey);
    }

    public Predicate getPredicateByExternalKey(String externalKey,
            long orgDomain) {
        return getSubscriptionDAO().getPredicateByExternalKey(externalKey,
                orgDomain);
    }

    public EventDomain getEventDomainWithPredicate(Predicate p) {
        return getSubscriptionDAO().getEventDomainWithPredicate(p);
    }

    public List<SubscriptionDomain> getSubscriptionDomainsWithPredicate(
            Predicate p) {
        return getSubscriptionDAO().getSubscriptionDomainsWithPredicate(p);
    }

    public SubscriptionDomain getSubscriptionDomainByName(
            Organization organization, String subDomainName) {
        return getSubscriptionDAO().getSubscriptionDomainByName(organization,
                subDomainName);
    }

    @Override
    public SubscriptionsPage getPageOfSubscriptionsForSubscriber(
            GroupableRecipient recipient, PaginationSettings ps) {
        return getSubscriptionDAO().getPageOfSubscriptionsForSubscriber(
                recipient, ps);
    }

    @Override
    public SubscriptionsPage getPageOfRelatedSubscriptions(
            SubscriptionDomain sdom, HashMap<String, List<String>> predHashMap,
            PaginationSettings ps) {
        // Related-subscription search goes through the event DAO rather than the subscription DAO;
        // the predicate map is passed through unchanged.
        return getEventDAO().getPageOfRelatedSubscriptions(sdom, predHashMap,
                ps);
    }

    @Override
    public SubscriptionsPage getPageOfRelatedSubscriptions(
            SubscriptionDomain sdom, HashMap<String, List<String>> predHashMap,
            PaginationSettings ps, List<Recipient> recipients,
            List<Person> persons, boolean compareSubscriptionName) {
        // Adds recipient and person filters and a flag for comparing subscription names, all
        // handed to the event DAO as given.
        return getEventDAO().getPageOfRelatedSubscriptions(sdom, predHashMap,
                ps, recipients, persons, compareSubscriptionName);
    }

    /**
     * Set through setEventDAO and read only by the two getPageOfRelatedSubscriptions overloads.
     */
    private EventDAO eventDAO;

    public EventDAO getEventDAO() {
        return eventDAO;
    }

    public void setEventDAO(EventDAO eventDAO) {
        this.eventDAO = eventDAO;
    }

    @Override
    public boolean isPredicateNameUnique(EventDomain ed, Predicate predicate) {
        return getSubscriptionDAO().isPredicateNameUnique(ed, predicate);
    }

    @Override
    public boolean checkIfSubscriptionNameInUse(Long id, String name,
            Long domainId, Long orgId) {
        // Forwards to the DAO's checkIfSubscriptionNameExists in the same argument order.
        return getSubscriptionDAO().checkIfSubscriptionNameExists(id, name,
                domainId, orgId);
    }

    @Override
    public Collection<SubscriptionDomain> getSubscriptionDomainsByPerson(
            Person person) {
        return getSubscriptionDAO().getSubscriptionDomainsByPerson(person);
    }

    @Override
    public boolean checkIfEventDomainNameInUse(Long id, String name, Long orgId) {
        return getSubscriptionDAO().checkIfEventDomainNameInUse(id, name, orgId);
    }

    @Override
    public Collection<SubscriptionDomain> getAllSubscriptionDomains(
            Long organizationId) {
        // Organization-scoped variant; unlike the no-argument getAllSubscriptionDomains, it does
        // not call ensureValid first.
        return getSubscriptionDAO().getAllSubscriptionDomains(organizationId);
    }
}

package com.mitebex.apex.model;

import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.messaging.CustomMessagingPanel;
import com.mitebex.apex.model.messaging.MessageDomain;
import com.mitebex.apex.model.scripts.ScriptPackage;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * An interface that defines the operations of an event domain.
 * It is mostly used to document the interface and it also offer a common interface across all implementation.
 */
public interface EventDomain extends  Comparable<EventDomain>, PredicateContainer, DurableModelObject {
    /**
     *  Get the id.
     * @return the id.
     */
    public long getId();

    /**
     * Is this a new instance.
     * @return true if this is a new instance.
     */
    public boolean isNew();

    /**
     * set the name of this ER.
     */
    public void setName(String name);

    /**
     * get the name of this ER.
     * @return the name of this ER.
     */
    public String getName();

    /**
     * set the description of this ER.
     */
    public void setDescription(String description);

    /**
     * get the description of this ER.
     * @return the description of this ER.
     */
    public String getDescription();

    /**
     * @return the version of the integration the domain was imported from, null if none
     */
    public String getIntegrationVersion();

    public void setIntegrationVersion(String integrationVersion);
    
    /**
     * Utility method used to determine if property exists and is true
     */
    public boolean isContainPositiveResponse();

    /**
     * Is this the default ER.
     * @return true if default ER.
     */
    boolean isDefaultDomain();

    /**
     * Is this ER the default ER.
     * @param defaultDomain  default ER.
     */
    void setDefaultDomain(boolean defaultDomain);

    /**
     * Is this the Standard ER.
     * @return true if Standard ER.
     */
    boolean isStandardDomain();

    /**
     * Is this ER the Standard ER.
     * @param standardDomain  Standard ER.
     */
    void setStandardDomain(boolean standardDomain);
    
    /**
     * Getter for the organization
     * @return the organization
     */
    Organization getOrganization();


    /**
     * Setter for organization
     * @param organization the organization
     */
    void setOrganization(Organization organization);

    /**
     * get subscription domain by name.
     * @param subscriptionDomainName The subscription domain name.
     * @return a SubscriptionDomains instance.
     */
    public SubscriptionDomain getSubscriptionDomain(String subscriptionDomainName);

     /**
     * get all subscription domains in this ER.
     * @return a collection of SubscriptionDomains.
     */
    public Collection<SubscriptionDomain> getSubscriptionDomains();

    
    /**
     * set a collection of subscription domains.
     * @param as a collection of subscription domains.
     */
    void setSubscriptionDomains(Collection<SubscriptionDomain> as);

    /**
     * are there any subscription domains in this domain.
     * @return  true if there is at least one subscription domain.
     */
    public boolean hasSubscriptionDomains();

    /**
     * add a subscription domain to this domain.
     * @param sd SubscriptionDomain instance that need to be added.
     * @return A collection of subscription domain that currently assigned to this domain.
     */
    public Collection<SubscriptionDomain> addSubscriptionDomain(SubscriptionDomain sd);

    /**
     * remove a specify subscription domain in this domain.
     * @param sd SubscriptionDomain instance that need to be removed.
     * @return A collection of subscription domain that currently assigned to this domain.
     */
    public Collection<SubscriptionDomain> removeSubscriptionDomain(SubscriptionDomain sd);
    
    /**
     * remove the given subscription domains from this domain
     * @param sds the subscription domains to remove
     * @return true if the subscription domains were removed
     */
    public boolean removeSubscriptionDomains(Collection<SubscriptionDomain> sds);

    /**
     * get the subscriptions related to an event
     * @param subscription the event
     * @return A collection of related subscriptions.
     */
    public abstract Collection<Subscription> getRelatedSubscriptions(Event subscription);
    

    /**
     * Returns the production script package version associated with this event domain
     * @return the production script package version
     */
    public ScriptPackageVersion getProductionScriptPackageVersion();
    
    /**
     * Returns the revision number for this event domain's production script package
     * @return the revision number of the production script
     */
    public long getProductionScriptPackageVersionRevision();
   
    
    /**
     * Returns the name of this event domain's production script
     * @return the name of the production script 
     */
    public String getScriptPackageName();
    
    /**
     * Returns the script package associated with this event domain
     * @return a ScriptPackage
     */
    public ScriptPackage getScriptPackage();
    
   
    /**
     * Sets the ScriptPackage
     * @param pkg - the ScriptPackage to set to this domain.
     */
    public void setScriptPackage(ScriptPackage pkg);

    /**
     * Returns a list of predicates sorted by the order in which they should be considered.
     * This may be different from the getPredicates or getCollections method
     * for the SubscriptionDomain which may order predicates by insertion order
     * @return a list of predicates sorted by considered order
     */
    public List<Predicate> getPredicatesOrderedByRanking();

    /**
     * Get the MessageDomain set
     * @return set of MessageDomains
     */
    public Collection<MessageDomain> getMessageDomains();


    /**
     * Set the MessageDomains for the event domain
     * @param messageDomains set
     */
    public void setMessageDomains(Collection<MessageDomain> messageDomains);

    /**
     * Get a set CustomMessagingPanels
     * @return set of CustomMessagingPanel
     */
    public Collection<CustomMessagingPanel> getCustomMessagingPanels();

    /**
     * Set CustomMessagingPanel set
     * @param customMessagingPanels
     */
    public void setCustomMessagingPanels(Collection<CustomMessagingPanel> customMessagingPanels);

    /**
     * Does this ER have any message domains at all?
     * @return true if it does
     */
    public boolean hasMessageDomains();

    /**
     * Does this ER have any custom messaging panels at all?
     * @return true if it does
     */
    public boolean hasCustomMessagingPanels();

    /**
     * remove a specify MessageDomain in this domain.
     * @param md MessageDomain instance that need to be removed.
     * @return A collection of MessageDomains that currently assigned to this domain.
     */
    public Collection<MessageDomain> removeMessageDomain(MessageDomain md);

    /**
     * remove a specify CustomMessagingPanel in this domain.
     * @param cmp CustomMessagingPanel instance that need to be removed.
     * @return A collection of CustomMessagingPanels that currently assigned to this domain.
     */
    public Collection<CustomMessagingPanel> removeCustomMessagingPanel(CustomMessagingPanel cmp);

	/**
	 * Move the predicate at
	 * the specified index up one, if possible.
	 * @param predicateIndex The index of the predicate to move.
	 */
	public abstract void movePredicateUp(int predicateIndex);

	/**
	 * Move the predicate at
	 * the specified index down one, if possible.
	 * @param predicateIndex The index of the predicate to move.
	 */
	public abstract void movePredicateDown(int predicateIndex);

	/**
	 * Move the predicate at
	 * the specified index to the first position.
	 * @param predicateIndex The index of the predicate to move.
	 */
	public abstract void movePredicateFirst(int predicateIndex);

	/**
	 * Move the predicate at
	 * the specified index to the last position.
	 * @param predicateIndex The index of the predicate to move.
	 */
	public abstract void movePredicateLast(int predicateIndex);
	
    /**
     * Looks up the contribution tied to the named response. What comes back for an unknown or null
     * name is left to the implementation.
     */
    public Contribution getContributionForResponse(String responseName);
	
	/**
	 * Returned as a Set, so configurations equal to each other appear only once.
	 */
	public Set<ResponseConfiguration> getResponseConfigurations();

    public void setResponseConfigurations(Set<ResponseConfiguration> responses);
}

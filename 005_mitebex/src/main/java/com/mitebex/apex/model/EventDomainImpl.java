package com.mitebex.apex.model;

import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.messaging.CustomMessagingPanel;
import com.mitebex.apex.model.messaging.MessageDomain;
import com.mitebex.apex.model.scripts.ScriptPackage;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.apex.model.scripts.ScriptPackageVersionStatus;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A implementation of the EventDomain interface.
 */
public class EventDomainImpl
    extends PredicateContainerImpl
    implements EventDomain, SynchronizableModelObject
{

    /*
     *  Instance variables
     */
    /**
     *  The id and name of this EventDomain.
     */
    private long id;
    private String name;

    /**
     *  A description of this EventDomain's use.
     */
    private String description;

    /**
     *  Boolean stating whether this EventDomain is the default domain.
     */
    private boolean defaultDomain = false;

    private boolean standardDomain = false;

    /**
     *  The collection of SubscriptionDomains belonging to this EventDomain.
     */
    private Collection<SubscriptionDomain> subscriptionDomains;
	
    private Collection<MessageDomain> messageDomains;
    
    private Collection<CustomMessagingPanel> customMessagingPanels;

    /**
     *  ScriptPackage containing the Scripts to test against.
     */
    private ScriptPackage scriptPackage;

    /**
     *  Organization that this EventDomain belongs to.
     */
    private Organization organization;

	/**
	 *	used only for the purpose of differentiating 'undeleted' items from those that have been deleted
	 */
	private Long deletedId = -1l;

    /**
     *  The key for a EventDomain that was uploaded by another entity.
     */
    private String externalKey;

    /**
     *  Boolean stating whether this EventDomain was uploaded by another entity.
     */
    private boolean externallyOwned;

    /**
     * Date and time when the last synchronization took place.
     */
    private Timestamp lastSyncDate;
    
    /**Set of the response configurations associated with this domain
     * 
     */
    private Set<ResponseConfiguration> responseConfigurations;


    /*
     *  Constructors
     */
    /**
     *  Default constructor.
     */
    public EventDomainImpl()
    {}


    
    /**
     * Builds a new domain in the given organization from another domain. Name, description, both
     * flags and the script package are copied, and the name passes through setName's length and
     * pattern checks. Id, deleted marker, subscription, message and panel collections, and the
     * external key, ownership and sync fields are not copied, so the copy starts with id 0 and
     * isNew() is true.
     */
    public EventDomainImpl( final Organization org, EventDomain eventDomain )
    {
        setOrganization ( org );
        setName ( eventDomain.getName() );
        setDescription ( eventDomain.getDescription() );
        setDefaultDomain ( eventDomain.isDefaultDomain() );
        setStandardDomain ( eventDomain.isStandardDomain() );
        setScriptPackage ( eventDomain.getScriptPackage() );
        // Predicates are copied as new PredicateImpl objects so that the two domains do not share
        // them. Response configurations below are added as the same instances.
        for(Predicate pred : eventDomain.getPredicates())
        {
            getPredicates().add(new PredicateImpl(pred));
        }
        for(ResponseConfiguration config : eventDomain.getResponseConfigurations())
        {
            getResponseConfigurations().add(config);
        }
    }
    

    /*
     *  Public methods
     */
    /**
     * Gets a number that identifies the eventDomain.
     */
    public long getId()
    {
        return this.id;
    }


    /**
     * Sets the id of this eventDomain.
     */
    public void setId( long id )
    {
        this.id = id;
    }

    /**
     * An id of 0 means no id has been assigned yet.
     */
    public boolean isNew()
    {
        if (this.getId() == 0)
            return true;
        return false;
    }

    /**
     *  Sets the name of this EventDomain.
     */
    public void setName ( String name )
    {
        // Up to 100 characters of letters, digits, underscore and hyphen only. For example
        // "on-call_1" matches but "on call" does not.
        checkLength( "Name", name, null, 100);
        checkRegex( "Name", name, "[a-zA-Z0-9_-]+" );
        this.name = name;
    }


    /**
     *  Gets a String representing the identifier of this EventDomain.
     *
     * @return String name of this object.
     */
    public String getName()
    {
        return this.name;
    }


    /**
     *  Gets a String representing the description of this EventDomain.
     *
     * @return String description of this object.
     */
    public String getDescription()
    {
        return this.description;
    }


    /**
     *  Sets the description of this EventDomain.
     */
    public void setDescription( String description )
    {
        // Up to 200 characters, with no pattern restriction.
        checkLength( "Description", description, null, 200);
        this.description = description;
    }


    /**
     * Returns whether or not this EventDomain is the default domain.
     */
    public boolean isDefaultDomain()
    {
        return this.defaultDomain;
    }

    public void setDefaultDomain( boolean isDefaultDomain )
    {
        this.defaultDomain = isDefaultDomain;
    }

    /**
     *  Gets the ScriptPackages associated with this EventDomain, if there
     *  are any.  If there are no ScriptPackages associated with this Eventdomain,
     *  null is returned.
     *
     * @return ScriptPackage associated with this EventDomain.
     */
    public ScriptPackage getScriptPackage()
    {
        return this.scriptPackage;
    }
    /**
     * Returns the first version with PRODUCTION status, in the iteration order of getVersions().
     * Returns null when there is no script package or no such version. Every version needs a
     * non-null status, since equals is called on it.
     */
    public ScriptPackageVersion getProductionScriptPackageVersion() {
    	
    	if (getScriptPackage()==null)
    		return null;
    	
    	Iterator<ScriptPackageVersion> iterator = getScriptPackage().getVersions().iterator();
    	
    	while (iterator.hasNext()) {	
    		ScriptPackageVersion scriptPackageVersion = iterator.next();
    		if (scriptPackageVersion.getStatus().equals(ScriptPackageVersionStatus.PRODUCTION))
    			return scriptPackageVersion;
    	}
    	
    	return null;
    	
    }
    /**
     * Returns 0 when there is no script package or no production version.
     */
    public long getProductionScriptPackageVersionRevision() {
    	
    	ScriptPackageVersion psVersion = getProductionScriptPackageVersion();
    	
    	if (psVersion==null)
    		return 0l;
    	else 
    		return psVersion.getRevision();
    	
    }
    /**
     * Returns an empty string, never null, when no script package is set.
     */
    public String getScriptPackageName() {
    	
    	if (getScriptPackage()==null)
    		return "";
    	else 
    		return getScriptPackage().getName();
    }

    /**
     *  Sets the ScriptPackage associated with this EventDomain.
     *
     * @param scripts ScriptPackage to store.
     */
    public void setScriptPackage( ScriptPackage scripts )
    {
        this.scriptPackage = scripts;
    }

    public Organization getOrganization()
    {
        return this.organization;
    }

    public void setOrganization( Organization organization )
    {
        this.organization = organization;
    }

    /**
     *  Finds and returns the SubscriptionDomain with that id, if that SubscriptionDomain
     *  does not belong to this EventDomain, null is returned.
     *
     * @param id String id of the SubscriptionDomain.
     *
     * @return SubscriptionDomain belonging to this EventDomain.
     */
    public SubscriptionDomain getSubscriptionDomain( String id )
    {
        // The id is parsed as a decimal long for each domain checked. A non-numeric id throws
        // NumberFormatException, but only if at least one domain exists; an empty collection just
        // returns null.
        Iterator<SubscriptionDomain> iterator = getSubscriptionDomains().iterator();
        while ( iterator.hasNext() )
        {
            SubscriptionDomain domain = (SubscriptionDomain) iterator.next();
            if( domain.getId() == Long.parseLong(id) )
            {
                return domain;
            }
        }
        return null;
    }


    /**
     *  Gets the Collection of SubscriptionDomains belonging to this EventDomain.
     *
     * @return Collection of SubscriptionDomains belonging to this EventDomain.
     */
    public Collection<SubscriptionDomain> getSubscriptionDomains()
    {
        // Lazily creates an empty set so callers never get null. The returned collection is the
        // live field, so changes made through it change this domain.
        if ( this.subscriptionDomains == null )
        {
            this.subscriptionDomains = new HashSet<SubscriptionDomain>();
        }
        return this.subscriptionDomains;
    }


    /**
     *  Sets the Collection of SubscriptionDomains.
     *
     * @param subscDomains Collection of SubscriptionDomains.
     */
    public void setSubscriptionDomains( Collection<SubscriptionDomain> subscDomains )
    {
        // Stores the given collection itself. Passing null makes the next get start a new empty
        // set.
        this.subscriptionDomains = subscDomains;
    }
    
    
    /**
     *  Checks to see if this EventDomain has any SubscriptionDomains registered
     *  to it.
     *
     * @return boolean asking if this EventDomain does or doesn't have any
     *         SubscriptionDomains associated with it.
     */
    public boolean hasSubscriptionDomains()
    {
        return !getSubscriptionDomains().isEmpty();
    }


    /**
     *  Adds a SubscriptionDomain to the Collection of SubscriptionDomains associated
     *  with this EventDomain.
     *
     * @param domain SubscriptionDomain to add.
     *
     * @return Collection of SubscriptionDomains.
     */
    public Collection<SubscriptionDomain> addSubscriptionDomain( SubscriptionDomain domain )
    {
        // With the default HashSet, a domain that is already present is not added twice.
        getSubscriptionDomains().add( domain );
        return getSubscriptionDomains();
    }


    /**
     *  Removes a SubscriptionDomain from the Collection of SubscriptionDomains
     *  associated with this EventDomain.
     *
     * @param domain SubscriptionDomain to remove.
     *
     * @return Collection of SubscriptionDomains.
     */
    public Collection<SubscriptionDomain> removeSubscriptionDomain( SubscriptionDomain domain )
    {
        this.getSubscriptionDomains().remove( domain );
        return getSubscriptionDomains();
    }


	public boolean removeSubscriptionDomains(
        Collection<SubscriptionDomain> subscDomains )
    {
        return this.getSubscriptionDomains().removeAll( subscDomains );
    }


    /**
     * This method return all Subscriptions that match the incoming Event. This is rank
     * agnostic. This is the "do it all" try all the subscription domains method.
     *
     * @param event an Event to match against.
     *
     * @return set of subscriptions that match the event, empty set if none.
     */
    public Collection<Subscription> getRelatedSubscriptions( Event event )
    {
        // Collected into a set, so a subscription matched through several subscription domains
        // appears only once.
        Set<Subscription> realtedSubscriptions = new HashSet<Subscription>();
        Iterator<SubscriptionDomain> iterator =
            this.getSubscriptionDomains().iterator();
        while ( iterator.hasNext() )
        {
            SubscriptionDomain subDomain = iterator.next();
            realtedSubscriptions.addAll( subDomain.getRelatedSubscriptions( event ) );
        }
        return realtedSubscriptions;
    }

    /**
     * Orders by name ignoring case, so names that differ only in case compare as equal.
     */
    public int compareTo( EventDomain ed )
    {
        return getName().compareToIgnoreCase( ed.getName() );
    }

    /**
     * Register the equates held in this bean. The equate is the Name and Organization itself.
     *
     * @return List<Object> of objects that act as the equate.
     */
    public List<Object> registerMyEquates()
    {
        // Two domains are equated by name plus organization.
        return createEquatesList( new Object[] { getName(), getOrganization() } );
    }

    /**
     * Register the required fields in this bean.
     *
     * @return List<Object> of required objects.
     */
    public List<Object> registerRequired()
    {
        return createRequiredList( new Object[] { getName(), isDefaultDomain() } );
    }
    
    public boolean isStandardDomain()
    {
        return this.standardDomain;
    }
    

    public void setStandardDomain( boolean isStandardDomain )
    {
        this.standardDomain = isStandardDomain;
    }
    
    /**
     * Any deletedId other than -1 means deleted. deletedId must not be null, because it is unboxed
     * for this comparison.
     */
    public boolean getIsDeleted() {
      if (getDeletedId() != -1)
        return true;
      else
        return false; 
    }

    /**
     * Deleting records the current id as the marker and clears subscription domains, the script
     * package and predicates. Undeleting only resets the marker to -1 and does not bring those
     * back.
     */
    public void setIsDeleted(boolean isDeleted) {
      if (isDeleted) {
        setDeletedId(getId());
        getSubscriptionDomains().clear();
        setScriptPackage(null);
        getPredicates().clear(); 
      } else {
        setDeletedId(-1l);
      }
    }

    public Long getDeletedId() {
      return deletedId;
    }

    public void setDeletedId(Long deletedId) {
      this.deletedId = deletedId;
    }

    public String getExternalKey()
    {
        return externalKey;
    }


    public void setExternalKey( String externalKey )
    {
        this.externalKey = externalKey;
    }


    public boolean isExternallyOwned()
    {
        return externallyOwned;
    }


    public void setExternallyOwned( boolean externallyOwned )
    {
        this.externallyOwned = externallyOwned;
    }
    

    public Timestamp getLastSyncDate()
    {
        return lastSyncDate;
    }


    public void setLastSyncDate( Timestamp lastSyncDate )
    {
        this.lastSyncDate = lastSyncDate;
    }
    public Collection<MessageDomain> getMessageDomains() {
        if (this.messageDomains == null) {
            this.messageDomains = new HashSet<MessageDomain>();
        }
    	return messageDomains;
    }
    public void setMessageDomains(Collection<MessageDomain> messageDomains) {
    	this.messageDomains = messageDomains;
    }
    
    public Collection<CustomMessagingPanel> getCustomMessagingPanels() {
        if (this.customMessagingPanels == null) {
            this.customMessagingPanels = new HashSet<CustomMessagingPanel>();
        }
    	return customMessagingPanels;
    }
    public void setCustomMessagingPanels(Collection<CustomMessagingPanel> customMessagingPanels) {
    	this.customMessagingPanels = customMessagingPanels;
    }
    
    public boolean hasMessageDomains()
    {
        return !getMessageDomains().isEmpty();
    }
    public boolean hasCustomMessagingPanels()
    {
        return !getCustomMessagingPanels().isEmpty();
    }
    
    public Collection<MessageDomain> removeMessageDomain( MessageDomain domain )
    {
        this.getMessageDomains().remove( domain );
        return getMessageDomains();
    }
    
    public Collection<CustomMessagingPanel> removeCustomMessagingPanel( CustomMessagingPanel panel )
    {
        this.getCustomMessagingPanels().remove( panel );
        return getCustomMessagingPanels();
    }
    
 
    
    /**
     * Rank is 1-based and must match the position in the ranking-ordered list. The predicate swaps
     * ranking numbers with the one above it. For rank 3, the predicate at index 2 gets 2 and the
     * one at index 1 gets 3. Rank 1 or lower does nothing.
     */
    public void movePredicateUp( int rank )
    {
        List<Predicate> orderedPredicates = getPredicatesOrderedByRanking();

        int predRank = rank;
        
        int indexToMove = predRank - 1;
        if (indexToMove > 0) {
            Predicate oldPred = orderedPredicates.get(indexToMove - 1);
            Predicate pred =  orderedPredicates.get(indexToMove);

            pred.setRankingNumber(predRank - 1);
            oldPred.setRankingNumber(predRank);
        }
    }
    
    
    /**
     * Swaps ranking numbers with the next predicate. For rank 2 of 4, it becomes 3 and the former
     * third becomes 2. The last rank does nothing, and rank must be at least 1.
     */
    public void movePredicateDown( int rank )
    {
        List<Predicate> orderedPredicates = getPredicatesOrderedByRanking();

        int predRank = rank;
        
        int indexToMove = predRank - 1;
        if (indexToMove < orderedPredicates.size() - 1) {
            Predicate oldPred = orderedPredicates.get(indexToMove + 1);
            Predicate pred =  orderedPredicates.get(indexToMove);

            pred.setRankingNumber(predRank + 1);
            oldPred.setRankingNumber(predRank);
        }
    }

    /**
     * Repeats the move-up swap until the predicate reaches rank 1. The list is fetched again after
     * each swap so the next swap sees the new positions. Rank 3 goes to 2, then to 1.
     */
    public void movePredicateFirst( int rank )
    {
        List<Predicate> orderedPredicates = getPredicatesOrderedByRanking();

        int predRank = rank;
        
        for (int indexToMove = predRank - 1; indexToMove > 0; indexToMove--) { 
            Predicate oldPred = orderedPredicates.get(indexToMove - 1);
            Predicate pred =  orderedPredicates.get(indexToMove);

            pred.setRankingNumber(predRank - 1);
            oldPred.setRankingNumber(predRank);
            
            //get a ordered predicate list again before each iteration
            orderedPredicates = getPredicatesOrderedByRanking();
            predRank = predRank -1;
        }
    }
    
    /**
     * Repeats the move-down swap until the predicate is last, fetching the list again after each
     * swap. For rank 2 of 4, it goes to 3, then to 4.
     */
    public void movePredicateLast( int rank )
    {
        List<Predicate> orderedPredicates = getPredicatesOrderedByRanking();

        int predRank = rank;
        
        for (int indexToMove = predRank - 1; indexToMove < orderedPredicates.size() - 1; indexToMove++) { 
            Predicate oldPred = orderedPredicates.get(indexToMove + 1);
            Predicate pred =  orderedPredicates.get(indexToMove);

            pred.setRankingNumber(predRank + 1);
            oldPred.setRankingNumber(predRank);
            
            //get a ordered predicate list again before each iteration
            orderedPredicates = getPredicatesOrderedByRanking();
            predRank = predRank + 1;
        }
    }

    /**Returns whether any of the response configurations has a positive contribution.
     * 
     * @return true if a positive response is configured.
     */
    public boolean isContainPositiveResponse()
    {
        // Returns false when there are no response configurations.
        for(ResponseConfiguration response: getResponseConfigurations())
        {
            if(response.getContribution() == Contribution.POSITIVE)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Matches the response without regard to case against the full text, then the short text, then
     * the digit as a string, so a digit of 1 matches "1". The first configuration that matches
     * wins, in set iteration order. Full text must be non-null, while short text and digit may be
     * null. A null response returns null.
     */
    public Contribution getContributionForResponse(String response) {
        if(response == null)
        {
            return null;
        }

        for(ResponseConfiguration responseConf: getResponseConfigurations())
        {
            String fullTxt= responseConf.getFullText();
            String shortTxt = responseConf.getShortText();
            Integer digit = responseConf.getDigit();

            if(fullTxt.equalsIgnoreCase(response) || (shortTxt != null && shortTxt.equalsIgnoreCase(response)) || (digit!=null && digit.toString().equalsIgnoreCase(response)))
            {
                return responseConf.getContribution();
            }
        
        }
        return null;
    }

    /**
     * Lazily creates an empty set so callers never get null. The returned set is the live field.
     */
    public Set<ResponseConfiguration> getResponseConfigurations() {
        if(responseConfigurations == null)
        {
            responseConfigurations = new HashSet<ResponseConfiguration>();
        }

        return responseConfigurations;
    }

    public void setResponseConfigurations(Set<ResponseConfiguration> configurations)
    {
        this.responseConfigurations = configurations;
    }

}

/*
 * Mutable model of a subscription domain that ties an event domain, a name and an organization to
 * the predicates, actions, administrative groups, subscriptions and suppressed device names chosen
 * for it. Collection getters create an empty collection on first use and return the live
 * collection, so the select, add and remove methods change the domain in place. Several selection
 * methods receive ids or positions as strings and match them against Long.toString of each item's
 * id. Deletion is recorded by copying the id into deletedId, with -1 meaning not deleted, and the
 * two management flags are exchanged with callers as a single code from 1 to 3.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Represents a subscription domain.  A subscription domain is a logical grouping
 * of related events that users can subscribe to in order to recieve notifications. 
 * 
 * @see Subscription
 */
public class SubscriptionDomainImpl extends PredicateContainerImpl implements SubscriptionDomain
{
    private long id;

    private String name;

    private Organization organization;

    private String description;

    private String customPageUrl;

    private EventDomain eventDomain;

    private boolean fyi = false;

    private boolean selfManaged;
    private boolean managed = false;

    private Long deletedId = -1L;

    /**
     * Ordered list created on first use; removeActions addresses entries by their position in it.
     */
    private List<String> actions;

	private Collection<AdministrativeGroup> adminGroups;

	private Collection<Subscription> subscriptions;

    private Set<OrgDeviceName> suppressedDeviceNames;

    /**
     * The six Suppressed flags and three Default flags below are only stored and returned by this
     * class; nothing here reads them.
     */
    private boolean timeframeSuppressed;

    private boolean groupEscalationSuppressed;

    private boolean notificationDelaySuppressed;

    private boolean overrideTimeframeSuppressed;

    private boolean ignoreDeviceDelaysSuppressed;

    private boolean overrideDeviceSeveritySuppressed;

    private boolean overrideTimeframeDefault;

    private boolean ignoreDeviceDelaysDefault;

    private boolean overrideDeviceSeverityDefault;

    public SubscriptionDomainImpl()
	{
        super();
	}

	public long getId()
	{
		return( this.id );
	}
	public void setId( long id )
	{
		this.id = id;
	}
	/**
	 * The inherited checkLength is given a limit of 100 characters and runs before the name is
	 * stored.
	 */
	public void setName( String name )
	{
		checkLength( "Name", name, null, 100 );
		this.name = name;
	}
	public String getName()
	{
		return( this.name );
	}
	public String getDescription()
	{
		return (this.description);
	}
	public void setDescription(String description) 
	{
		checkLength( "Description", description, null, 250 );
		this.description = description;
	}
	
	public String getCustomPageUrl()
	{
		return (this.customPageUrl);
	}
	
	public void setCustomPageUrl(String customPageUrl) 
	{
		checkLength( "Custom Page URL", customPageUrl, null, 250 );
		this.customPageUrl = customPageUrl;
	}

    public Organization getOrganization()
	{
		return( this.organization );
	}
	public void setOrganization( Organization org )
	{
		this.organization = org;
	}

	/**
	 * This method will compare the current SubscriptionDomainImpl with a specified
	 * SubscriptionDomainImpl and perform and returns a negative number if lesser
	 * 0 if equal, and a positive number if greater than as specified in the java.lang.Comparable
	 * 
	 * @param o The object to compare the current object against.
	 */
	public int compareTo( Object o )
	{
		return( getName().compareToIgnoreCase( ( ( SubscriptionDomain ) o ).getName() ) );
	}

	/**
	 * Starts from the event domain's predicates in a TreeSet, so they come back in Predicate's
	 * natural order with compare-equal entries merged, then drops those already on this domain;
	 * the event domain must be set.
	 */
	public Collection<Predicate> getAvailablePredicates()
	{
		TreeSet<Predicate> availables = new TreeSet<Predicate>();
		for( Iterator<Predicate> iter = getEventDomain().getPredicates().iterator(); iter.hasNext(); )
		{
			Predicate pred = iter.next();
			availables.add( pred );
		}

		availables.removeAll( this.getPredicates() );
		return( availables );
	}

	/**
	 * Adds the collection of predicates with the specified ids found in the SubDomains EventDomain
	 * to the list of related Predicates.
	 * 
	 * @param predicateIds A collection of string values of predicate ids in the EventDomain of a SubDomain
	 */
	public void selectPredicates( Collection<String> predicateIds )
	{
		for( Iterator<Predicate> iter = getEventDomain().getPredicates().iterator(); iter.hasNext(); )
		{
			Predicate predicate = iter.next();
			if( predicateIds.contains(Long.toString( predicate.getId() )) )
			{
				this.getPredicates().add( predicate );
			}
		}
	}

	/**
	 * Indices are positions in the current actions list; they are first marked in a flag array,
	 * which makes repeated indices harmless, and then removed from the highest position down so
	 * each removal leaves the lower positions unchanged. For [a, b, c] and {"0", "2"}, index 2
	 * goes first, then 0, leaving [b]. A non-numeric or out-of-range index throws before anything
	 * is removed.
	 */
	public List<String> removeActions( Collection<String> selectedIndices )
	{
		//This list is the easiest way to stay in the order of the column and remove the correct actions
		List<String> actions = getActions();
		
		boolean[] removalList = new boolean[actions.size()];

		for( int x = 0; x < removalList.length; x++ )
		{
			removalList[x] = false;
		}

		for( String indexStr : selectedIndices )
		{
			int index = Integer.parseInt( indexStr );
			removalList[index] = true;
		}

		for( int x = removalList.length - 1; x >= 0; x-- )
		{
			if( removalList[x] )
			{
				this.getActions().remove( x );
			}
		}
		
		return( this.getActions() );
	}

	/**
	 * Length is checked before the emptiness test, and an empty action is skipped without error;
	 * the live list is returned either way.
	 */
	public List<String> addAction( String action )
	{        
		checkLength( "Action", action, null, 100 );
		if ( !StringUtility.isEmptyString( action ) )
		{                        
			getActions().add( action );
		}
		return( getActions() );
	}

	public List<String> getActions()
	{
        if ( actions == null )
        {
            actions = new ArrayList<String>();
        }
		return( actions );
	}
	/**
	 * Every entry is length-checked before the given list itself is stored in place of the old
	 * one.
	 */
	public void setActions( List<String> actions )
	{
        for ( String action : actions )
        {
            checkLength( "Action", action, null, 100 );
        }
		this.actions = actions;
	}
	
	/**
	 * Removes through the iterator so the set can shrink during the loop; ids that match no group
	 * are ignored.
	 */
	public Collection<AdministrativeGroup> removeAdminGroups( Collection<String> selectedIds )
	{
		for( Iterator<AdministrativeGroup> iterator = getAdminGroups().iterator(); iterator.hasNext(); )
		{
            AdministrativeGroup adminGroup = iterator.next();
            if ( selectedIds.contains( Long.toString( adminGroup.getId() ) ) )
            {
                iterator.remove();
            }
		}
		return( getAdminGroups() );
	}

	/**
	 * Only groups from the supplied organization list can be added, picked by id string; the set's
	 * own equality decides whether a group already present is added again.
	 */
	public void selectAdminGroups( Collection<AdministrativeGroup> orgAdminGroups, Collection<String> adminGroupIds)
	{
		for( AdministrativeGroup r : orgAdminGroups )
		{
			if( adminGroupIds.contains( Long.toString( r.getId() ) ) )
			{
				this.getAdminGroups().add( r );
			}
		}
	}

	/**
	 * Works on a new HashSet copy, so the caller's collection and this domain's groups are left
	 * unchanged.
	 */
	public Collection<AdministrativeGroup> getAvailableAdminGroups( Collection<AdministrativeGroup> orgAdminGroups )
	{
		Set<AdministrativeGroup> availables = new HashSet<AdministrativeGroup>();
		availables.addAll( orgAdminGroups );
		availables.removeAll( this.getAdminGroups() );
		return( availables );
	}
	
	public Collection<AdministrativeGroup> getAdminGroups()
	{
        if ( adminGroups == null )
        {
            adminGroups = new HashSet<AdministrativeGroup>();
        }
		return( adminGroups );
	}
	
	public void setAdminGroups( Collection<AdministrativeGroup> org )
	{
		this.adminGroups = org;
	}

	public EventDomain getEventDomain()
	{
		return( eventDomain );
	}

	/**
	 * Returns an empty string instead of null when no event domain is set.
	 */
	public String getEventDomainName()
	{
		if( getEventDomain() != null )
		{
			return( getEventDomain().getName() );
		}
		else
		{
			return( "" );
		}
	}
	public void setEventDomain( EventDomain domain )
	{
		this.eventDomain = domain;
	}

	public boolean isFyi()
	{
		return( fyi );
	}
	public boolean getFyi()
	{
		return( fyi );
	}
	/**
	 * Switching fyi on replaces the actions with a new empty list; switching it off leaves the
	 * actions as they are.
	 */
	public void setFyi( boolean fyi )
	{
		this.fyi = fyi;
		//Empty the list of actions if fyi is set
		if( fyi )
		{
			this.actions = new ArrayList<String>();
		}
	}
	public boolean isManaged()
	{
		return( managed );
	}
	public boolean getManaged()
	{
		return( managed );
	}
	public void setManaged( boolean managed )
	{
		this.managed = managed;
	}
	public boolean isSelfManaged()
	{
		return( selfManaged );
	}
	/**
	 * True for self-managed but not managed, e.g. selfManaged=true, managed=false; false once
	 * managed is also set.
	 */
	public boolean isSelfManagedOnly()
	{
		return( this.selfManaged && !this.managed );
	}
	public boolean getSelfManaged()
	{
		return( selfManaged );
	}
	public void setSelfManaged( boolean selfManaged )
	{
		this.selfManaged = selfManaged;
	}

	/**
	 * Deleted means deletedId differs from the -1 sentinel, whichever id it holds.
	 */
	public boolean getIsDeleted()
	{
		if( getDeletedId() != -1 )
		{
			return( true );
		}
		else
		{
			return( false );
		}
	}
	/**
	 * Marking deleted records the domain's own id and clears predicates, actions, admin groups and
	 * suppressed device names, while subscriptions stay attached; unmarking only restores -1 and
	 * does not bring the cleared links back.
	 */
	public void setIsDeleted( boolean isDeleted )
	{
		if( isDeleted )
		{
			setDeletedId(getId());
			//Remove associations of other objects
			this.getPredicates().clear();
			this.getActions().clear();
			this.getAdminGroups().clear();
			this.getSuppressedDeviceNames().clear();
		}
		else
		{
			setDeletedId(-1L);
		}
	}
	public Long getDeletedId()
	{
		return deletedId;
	}
	public void setDeletedId( Long deletedId )
	{
		this.deletedId = deletedId;
	}

	/**
	 * Codes: 3 for self-managed and managed, 2 for managed only, and 1 for everything else,
	 * including neither flag set; e.g. selfManaged=false, managed=false gives 1, and passing 1
	 * back to setManagementType turns selfManaged on.
	 */
	public int getManagementType()
	{
		int type;

		if( isSelfManaged() && isManaged() )
		{
			type = 3;
		}
		else if( isManaged() )
		{
			type = 2;
		}
		else
		{
			type = 1;
		}

		return( type );
	}

	/**
	 * Inverse of getManagementType for 1, 2 and 3; any other value leaves both flags unchanged.
	 */
	public void setManagementType( int selectedManageType )
	{
		if( selectedManageType == 3 )
		{
			this.setSelfManaged( true );
			this.setManaged( true );
		}
		else if( selectedManageType == 2 )
		{
			this.setSelfManaged( false );
			this.setManaged( true );
		}
		else if( selectedManageType == 1 )
		{
			this.setSelfManaged( true );
			this.setManaged( false );
		}
	}

	public Collection<Subscription> getSubscriptions()
	{
        if ( subscriptions == null )
        {
            subscriptions = new HashSet<Subscription>();
        }
		return subscriptions;
	}

	public void setSubscriptions(Collection<Subscription> subscriptions)
	{
		this.subscriptions = subscriptions;
	}
    
    public boolean hasSubscriptions()
    {
        return ( ! getSubscriptions().isEmpty() );
    }

    /**
     * Builds a new set from the subscriptions whose isRelated accepts the event; an empty set
     * comes back when none match.
     */
    public Collection<Subscription> getRelatedSubscriptions( Event event )
    {        
        Set<Subscription> relatedSubscriptions = new HashSet<Subscription>();
        for ( Subscription subscription : getSubscriptions() )
        {
            if ( subscription.isRelated(event) )
            {
                relatedSubscriptions.add(subscription);
            }
        }
        return relatedSubscriptions;
    }
    
    /**
     * A null subscription is ignored rather than added.
     */
    public void addSubscription( Subscription subscription )
    {
    	if(subscription != null) {
    		getSubscriptions().add(subscription);
    	}
    }
    
    /**
     * Parses the id first, so a non-numeric string throws NumberFormatException; then scans the
     * subscriptions and returns the first with that id, or null if none has it.
     */
    public Subscription getSubscription( String subscriptionId )
    {
    	long id = Long.parseLong(subscriptionId);
    	for (Iterator iterator = getSubscriptions().iterator(); iterator.hasNext();) {
			Subscription subscription = (Subscription) iterator.next();
			
			if(subscription.getId() == id) {
				return subscription;
			}
		}      
        return null;
    }

    /**
     * Uses the iterator's remove so entries can be dropped while scanning the set.
     */
    public void removeSubscriptions( Collection<String> selectedIds )
    {
		for( Iterator<Subscription> iter = getSubscriptions().iterator(); iter.hasNext(); )
		{
            Subscription subscription = iter.next();
            if ( selectedIds.contains( Long.toString( subscription.getId() ) ) )
            {
                iter.remove();
            }
		}
    }
    
    /**
     * The user must pass the check for every admin group; a domain with no admin groups grants
     * permission without consulting the user.
     */
    public boolean hasManageSubscriptionPermission( Person user )
    {
        //Verify that they have permission to edit each of the admin groups on the subscription
        for ( AdministrativeGroup group : getAdminGroups() )
        {
            //If they cannot edit every group they do NOT get permission.
            if ( !user.hasManageSubscriptionsAdminGroupPermission( group ) )
            {
                return ( false );
            }
        }
        return ( true );
    }

    public boolean isGroupEscalationSuppressed()
    {
        return groupEscalationSuppressed;
    }

    public void setGroupEscalationSuppressed( boolean groupEscalationSuppressed )
    {
        this.groupEscalationSuppressed = groupEscalationSuppressed;
    }

    public boolean isIgnoreDeviceDelaysSuppressed()
    {
        return ignoreDeviceDelaysSuppressed;
    }

    public void setIgnoreDeviceDelaysSuppressed( boolean ignoreDeviceDelaysSuppressed )
    {
        this.ignoreDeviceDelaysSuppressed = ignoreDeviceDelaysSuppressed;
    }

    public boolean isNotificationDelaySuppressed()
    {
        return notificationDelaySuppressed;
    }

    public void setNotificationDelaySuppressed( boolean notificationDelaySuppressed )
    {
        this.notificationDelaySuppressed = notificationDelaySuppressed;
    }

    public boolean isOverrideDeviceSeveritySuppressed()
    {
        return overrideDeviceSeveritySuppressed;
    }

    public void setOverrideDeviceSeveritySuppressed( boolean overrideDeviceSeveritySuppressed )
    {
        this.overrideDeviceSeveritySuppressed = overrideDeviceSeveritySuppressed;
    }

    public boolean isOverrideTimeframeSuppressed()
    {
        return overrideTimeframeSuppressed;
    }

    public void setOverrideTimeframeSuppressed( boolean overrideTimeframeSuppressed )
    {
        this.overrideTimeframeSuppressed = overrideTimeframeSuppressed;
    }

    public boolean isTimeframeSuppressed()
    {
        return timeframeSuppressed;
    }

    public void setTimeframeSuppressed( boolean timeframeSuppressed )
    {
        this.timeframeSuppressed = timeframeSuppressed;
    }

    public boolean getIgnoreDeviceDelaysDefault()
    {
        return ignoreDeviceDelaysDefault;
    }

    public void setIgnoreDeviceDelaysDefault( boolean ignoreDeviceDelaysDefault )
    {
        this.ignoreDeviceDelaysDefault = ignoreDeviceDelaysDefault;
    }

    public boolean getOverrideDeviceSeverityDefault()
    {
        return overrideDeviceSeverityDefault;
    }

    public void setOverrideDeviceSeverityDefault( boolean overrideDeviceSeverityDefault )
    {
        this.overrideDeviceSeverityDefault = overrideDeviceSeverityDefault;
    }

    public boolean getOverrideTimeframeDefault()
    {
        return overrideTimeframeDefault;
    }

    public void setOverrideTimeframeDefault( boolean overrideTimeframeDefault )
    {
        this.overrideTimeframeDefault = overrideTimeframeDefault;
    }

	/**
	 * Values handed to the inherited createEquatesList; they cover name, event domain and the
	 * three flags but not predicates, actions or groups.
	 */
	public List<Object> registerMyEquates()
	{
		return createEquatesList( new Object[] {
			getName(),
			getEventDomain(),
			getFyi(),
			getSelfManaged(),
			getManaged() } );
	}

	/**
	 * Same values as the equates list plus the predicates, passed to the inherited
	 * createRequiredList.
	 */
	public List<Object> registerRequired()
	{
		return createRequiredList( new Object[] {
			getName(),
			getPredicates(),
			getEventDomain(),
			getFyi(),
			getSelfManaged(),
			getManaged() } );
	}    

    /**
     * Compares names ignoring case; if either argument is null it throws ClassCastException whose
     * message is produced by LogProxy from INVALID_PER_NULL_COMPARE.
     */
    public static class DefaultSubscriptionDomainComparator implements Comparator<SubscriptionDomain>
    {
		public int compare( SubscriptionDomain subDomain1, SubscriptionDomain subDomain2 )
		{
			if( subDomain1 != null && subDomain2 != null )
			{
				return( subDomain1.getName().compareToIgnoreCase( subDomain2.getName() ) );
			}
			else
			{
                throw new ClassCastException(
                        new LogProxy( DefaultSubscriptionDomainComparator.class).logString( LogMessages.INVALID_PER_NULL_COMPARE ) );
            }
		}
	}

    /**
     * Returns a new comparator on each call; it holds no state.
     */
    public static Comparator<SubscriptionDomain> getDefaultComparator()
    {
        return new DefaultSubscriptionDomainComparator();
    }

    public Set<OrgDeviceName> getSuppressedDeviceNames()
    {
        if( suppressedDeviceNames == null )
        {
            suppressedDeviceNames = new HashSet<OrgDeviceName>();
        }
        
        return suppressedDeviceNames;
    }
    
    /**
     * Stores the given set itself; a null set is replaced by a new empty set on the next
     * getSuppressedDeviceNames call.
     */
    public void setSuppressedDeviceNames( Set<OrgDeviceName> deviceNames )
    {
        suppressedDeviceNames = deviceNames;
    }
    
    /**
     * Lists the type name of each device name of the organization, keeping order and duplicates;
     * it does not consult the suppressed device names, and the organization must be set.
     */
    public List<String> getAllAvailableDeviceTypes()
    {
        List<String> deviceTypes = new ArrayList<String>();
        for( OrgDeviceName deviceName : organization.getOrgDeviceNames() )
        {
            deviceTypes.add( deviceName.getTypeName() );
        }

        return deviceTypes;
    }
}

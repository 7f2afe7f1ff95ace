/*
 * Models one integration service as a persisted record: its name, description, home page, event
 * domain, the agents that report it, and which administrative groups may see it. Its status is not
 * stored on the record. getStatus asks each linked agent for the status of this domain and service
 * name, keeps the one with the highest precedence, and caches it. setAgents clears that cache and
 * the cached newest heartbeat. Access is granted by the any-role flag, by the person's admin
 * flags, or by a group shared with the service. The two nested comparators sort services by name,
 * or by domain and then by name.
 */
package com.mitebex.apex.model.agent.integration;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.TelviRoModelObject;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.location.Country;
import com.mitebex.foundation.log.LogProxy;

import java.sql.Timestamp;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Provides a representation of an integration service interface provided by an
 * integration agent that reports to the apex server.
 * @apex.hibernate.import class="com.mitebex.apex.model.agent.integration.IntegrationService" rename="IntegrationService"
 */
public class IntegrationServiceImpl extends TelviRoModelObject implements IntegrationService {

    private String name;
    private String description;
    private String homePage;
    private EventDomain eventDomain;

    /**
     * Provides a default sort order for IntegrationService. Ordered by name.
     */
    public static class DefaultIntegrationServiceComparator implements Comparator<IntegrationService>
    {
        /**
         * Shared by every comparison; it is only used to build the exception message when a null
         * is compared.
         */
        static LogProxy proxy = new LogProxy( Country.DefaultCountryComparator.class );

        /**
         * Names are compared ignoring case, so "alpha" sorts before "Beta". A null argument throws
         * ClassCastException, and a service whose name is null throws NullPointerException.
         */
        public int compare(IntegrationService o1, IntegrationService o2) 
        {
            if(o1 == null || o2 == null) 
            {
                throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMPARE));
            }
            
            // Sort by name
            return o1.getName().compareToIgnoreCase(o2.getName());
        }
    }
    
    /**
     * Provides a sort order for IntegrationService objects used in the report. Ordered by event domain then name.
     */
    public static class ReportIntegrationServiceComparator implements Comparator<IntegrationService>
    {
        static LogProxy proxy = new LogProxy( ReportIntegrationServiceComparator.class );

        /**
         * Both services must have an event domain with a non-null name. Domains "Ops" and "ops"
         * count as equal, so the service names decide the order.
         */
        public int compare(IntegrationService o1, IntegrationService o2) 
        {
            if(o1 == null || o2 == null) 
            {
                throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMPARE));
            }
            
            // Sort by event domain
            if (o1.getEventDomain().getName().equalsIgnoreCase(o2.getEventDomain().getName()))
            {
                return o1.getName().compareToIgnoreCase(o2.getName());                
            }
            else
            {
                return o1.getEventDomain().getName().compareToIgnoreCase(o2.getEventDomain().getName());
            }
        }
    }
    
    // Don't create a new IntegrationServiceStatus. This must be set from the agent
    private IntegrationServiceStatus status = null;
    private Set<IntegrationAgent> agents;
    private Timestamp currentTimestamp;
    /**
     * A null value means the heartbeat has not been computed yet. getMostRecentHeartbeat computes
     * it on demand, and setAgents clears it.
     */
    private Timestamp mostRecentHeartbeat;	//updated based on set of all related agents
    
    /** True if any administration role may access this IntegrationService */
    private Boolean anyRoleAccess = Boolean.TRUE;
    /**
     * Created lazily by getRoles as a TreeSet, so the groups in it must be mutually comparable by
     * natural ordering.
     */
    private Set<AdministrativeGroup> roles;

    /**
     * Default constructor. Does nothing.
     */
    public IntegrationServiceImpl()
    {
    }

    public IntegrationServiceImpl(EventDomain eventDomain)
    {
        setEventDomain(eventDomain);
    }

    /**
     * @see com.mitebex.apex.model.agent.integration.IntegrationService#getDescription()
     */
    public String getDescription()
    {
        return(description);
    }

    /**
     * @see com.mitebex.apex.model.agent.integration.IntegrationService#setDescription(java.lang.String)
     */
    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * @see com.mitebex.apex.model.agent.integration.IntegrationService#getHomePage()
     */
    public String getHomePage()
    {
        return(homePage);		
    }

    /**
     * @see com.mitebex.apex.model.agent.integration.IntegrationService#setHomePage(java.lang.String)
     */
    public void setHomePage(String homePage)
    {
        this.homePage = homePage;
    }

    /**
     * @see com.mitebex.apex.model.agent.integration.IntegrationService#getEventDomain()
     */
    public EventDomain getEventDomain()
    {
        return(eventDomain);
    }

    /**
     * @see com.mitebex.apex.model.agent.integration.IntegrationService#setEventDomain(com.mitebex.apex.model.EventDomain)
     */
    public void setEventDomain(EventDomain eventDomain)
    {
        this.eventDomain = eventDomain;
    }

    /**
     * @see com.mitebex.apex.model.agent.integration.IntegrationService#getName()
     */
    public String getName()
    {
        return(name);
    }

    /**
     * @see com.mitebex.apex.model.agent.integration.IntegrationService#setName(java.lang.String)
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Set by this class and should only be used internally via
     * getStatus
     */
    private void setIntegrationStatus()
    {
        // Starts at SHUTDOWN, the last entry in the precedence list, so any other status an agent
        // reports replaces it. Example: if the agents report ERROR and then SUSPENDED, ERROR
        // (index 5) beats SHUTDOWN (index 7), and then SUSPENDED (index 1) beats ERROR.
        status = IntegrationServiceStatus.SHUTDOWN; 
        IntegrationServiceStatus candidate = null;
        for(IntegrationAgent agent : getAgents())
        {
        	// An agent with no timestamp of its own is given this service's timestamp before it is
        	// queried. This changes the agent as a side effect.
        	if (agent.getCurrentTimestamp() == null)
        	{
        		agent.setCurrentTimestamp(getCurrentTimestamp());
        	}
        	// Agents report status per domain and service name, so the event domain must not be
        	// null. A null result means this agent gives no status for this service, and the agent
        	// is skipped.
        	candidate = agent.getStatus(this.getEventDomain().getName(), this.getName());
        	if (candidate == null)
        		continue;
        	
            if (candidate.supercedes(status)) 
            {
                status = candidate;
            }
            // ACTIVE is first in the precedence list and nothing can beat it, so the remaining
            // agents need not be asked.
            if(status == IntegrationServiceStatus.ACTIVE)
            {
                break;
            }
        }
    }
    
    /**
     * @see com.mitebex.apex.model.agent.integration.IntegrationService#getStatus()
     */
    public IntegrationServiceStatus getStatus()
    {
        // Computed once and then reused. Only setAgents clears the cache. Changes made through the
        // set returned by getAgents, or through removeAgentsById, leave the old status in place.
        if(status == null)
        {
            setIntegrationStatus();
        }
        return(status);
    }
    
    /**
     * Get String value of status.
     * 
     * @return status as a String
     */
    public String getStatusString()
    {
        // getStatus is never null once computed, because the calculation starts from SHUTDOWN. The
        // text is the enum constant name, for example "ACTIVE".
        return( getStatus().toString() );
    }

    /**
     * @see com.mitebex.apex.model.agent.integration.IntegrationService#getAgents()
     */
    public Set<IntegrationAgent> getAgents()
    {
       // Created lazily so callers can iterate or add without null checks. Passing null to
       // setAgents results in a fresh empty set on the next call.
       if (agents == null)
       {
    	  agents = new HashSet<IntegrationAgent>();
       }
       return(agents);
    }
    
    /**
     * @see com.mitebex.apex.model.agent.integration.IntegrationService#setAgents(java.util.Set)
     */
    public void setAgents(Set<IntegrationAgent> agents) 
    {
    	// Clears both cached values so they are recomputed from the new set when next asked for.
    	this.mostRecentHeartbeat = null;
    	this.status = null;
    	this.agents = agents;
    }
    
    /**
     * Ids are matched as decimal strings: agent id 42 matches "42" but not "042". Matches are
     * collected first and removed afterwards, which avoids a ConcurrentModificationException from
     * changing the set while iterating it. The cached status is not reset here.
     */
    public void removeAgentsById(List<String> ids)
    {
    	Set<IntegrationAgent> toBeRemoved = new HashSet<IntegrationAgent>();
        for (IntegrationAgent agent : this.getAgents())
        {
            if (ids.contains(""+agent.getId()))
            {
            	toBeRemoved.add(agent);
            }
        }
        this.getAgents().removeAll(toBeRemoved);
    }
    
    /**
     * @see com.mitebex.apex.model.agent.integration.IntegrationService#getCurrentTimestamp()
     */
    public Timestamp getCurrentTimestamp()
    {
       return(this.currentTimestamp);
    }
    
    /**
     * @see com.mitebex.apex.model.agent.integration.IntegrationService#setCurrentTimestamp(java.sql.Timestamp)
     */
    public void setCurrentTimestamp(Timestamp currentTimestamp)
    {
    	// Only this service's timestamp changes. The agents keep their own values.
    	setCurrentTimestamp(currentTimestamp, false);
    }
    
    /**
     * Set the current timestamp for this service
     */
    public void setCurrentTimestamp(Timestamp currentTimestamp, boolean updateAgents)
    {
    	// Reads the field directly, so no agent set is created when none exists. With updateAgents
    	// true, every agent's timestamp is overwritten, including ones that setIntegrationStatus
    	// would otherwise have left alone.
    	if (updateAgents && agents != null)
    	{
    		for (IntegrationAgent a : agents)
    		{
    			a.setCurrentTimestamp(currentTimestamp);
    		}
    	}
    	this.currentTimestamp = currentTimestamp;
    }
    
    public Timestamp getMostRecentHeartbeat()
    {
    	if (this.mostRecentHeartbeat == null)
    	{
    		this.setMostRecentHeartbeat();
    	}
    	return(this.mostRecentHeartbeat);
    }
    
    /**
     * Keeps the latest lastAlive across all agents: with agents last alive at T1 and a later T2,
     * the result is T2. With no agents it stays null, so getMostRecentHeartbeat rescans on every
     * call.
     */
    public void setMostRecentHeartbeat()
    {
    	this.mostRecentHeartbeat = null;
    	for (IntegrationAgent a : this.getAgents())
    	{
    		if (this.mostRecentHeartbeat == null || a.getLastAlive().after(this.mostRecentHeartbeat))
    		{
    			this.mostRecentHeartbeat = a.getLastAlive();
    		}
    	}
    }
    
    /**
     * @see com.mitebex.apex.model.agent.integration.IntegrationService#getAnyRoleAccess()
     */
    public Boolean getAnyRoleAccess()
    {
        return(anyRoleAccess);
    }

    /**
     * @see com.mitebex.apex.model.agent.integration.IntegrationService#setAnyRoleAccess(java.lang.Boolean)
     */
    public void setAnyRoleAccess(Boolean anyRoleAccess)
    {
        this.anyRoleAccess = anyRoleAccess;
    }
    
    /**
     * @see com.mitebex.apex.model.agent.integration.IntegrationService#getRoles()
     */
    public Set<AdministrativeGroup> getRoles()
    {
        // A TreeSet keeps the groups in natural order.
        if(roles == null)
        {
            roles = new TreeSet<AdministrativeGroup>();
        }
        return(roles);
    }

    /**
     * @see com.mitebex.apex.model.agent.integration.IntegrationService#setRoles(java.util.Set)
     */
    public void setRoles(Set<AdministrativeGroup> roles)
    {
        this.roles = roles;
    }

    /**
     * @see com.mitebex.apex.model.agent.integration.IntegrationService#addRole(com.mitebex.apex.access.AdministrativeGroup)
     */
    public void addRole(AdministrativeGroup administrativeGroup)
    {
        // The group is checked before the role set is fetched. Adding a group that is already
        // present leaves the set unchanged.
        ensureValidParameter(administrativeGroup);
        Set<AdministrativeGroup> groups = getRoles();
        if (groups == null) //sanity check
            throw new TelviRoNotFoundException(logString(LogMessages.INVALID_SCH_OBJL));
        groups.add(administrativeGroup);
    }

    /**
     * @see com.mitebex.apex.model.agent.integration.IntegrationService#removeRole(com.mitebex.apex.access.AdministrativeGroup)
     */
    public void removeRole(AdministrativeGroup administrativeGroup)
    {
        // Removing a group that is not present does nothing.
        getRoles().remove(administrativeGroup);
    }
    
    /**
     * @see com.mitebex.apex.model.agent.integration.IntegrationService#hasRole(com.mitebex.apex.access.AdministrativeGroup)
     */
    public boolean hasRole(AdministrativeGroup administrativeGroup)
    {
        return getRoles().contains(administrativeGroup);
    }    
    
    /**
     * @see com.mitebex.apex.model.agent.integration.IntegrationService#isAccessibleBy(com.mitebex.apex.model.Person)
     */
    public boolean isAccessibleBy(Person person)
    {
        // The Boolean is auto-unboxed, so setting it to null makes this throw
        // NullPointerException. The admin flags are only checked when the any-role flag is false.
        // The field starts as TRUE, so a new service is open to everyone.
        if (getAnyRoleAccess() || person.isCompanyAdmin() || person.isSuperAdmin())
        {
            return true;
        }
        else
        {
            // Person needs to have some group in common with the service
            for(AdministrativeGroup group : person.getAdministrativeGroups())
            {
                // Returns true on the first group shared with the service. A person with no
                // groups, or a service with no roles, falls through to false.
                if(hasRole(group))
                {
                    return true;
                }
            }
            return false;
        }
    }
    
    /**
     * Returns true if there is at least one agent that has failed or 
     * has an ERROR_ACTIVE state for this integration service.
     */
    public boolean hasAgentInFailureState()
    {
    	// An agent counts as failing when its agent-level failure flag is set or when it reports
    	// ERROR_ACTIVE for this service. Other per-service error statuses, such as ERROR_INACTIVE
    	// and ERROR, are not counted here.
    	for (IntegrationAgent a : this.getAgents())
    	{
    		if (a.hasFailed())
    		{
    			return true;
    		}
    		else if (a.getStatus(this.getEventDomain().getName(), this.getName()) == IntegrationServiceStatus.ERROR_ACTIVE)
        	{
        		return true;
        	}
    	}
    	return false;
    }
    
    public boolean hasAgentProvidingService()
    {
    	for (IntegrationAgent a : this.getAgents())
    	{
    		// The agent-level status (IntegrationAgentStatus) must be ACTIVE and its heartbeat
    		// must be fresh before the per-service status is checked. This result is computed on
    		// each call and is not cached.
    		if (a.getStatus() == IntegrationAgentStatus.ACTIVE && !a.isHeartbeatStale())
    		{
    			if (a.getStatus(this.getEventDomain().getName(), this.getName()) == IntegrationServiceStatus.ACTIVE)
            	{
            		return true;
            	}
    		}        	
    	}
    	return false;
    }
   
    /**
     * @return comparator that provides the default sort order <br>
     * Ordered by name asc.
     */
    public static Comparator<IntegrationService> getDefaultComparator()
    {
        // Returns a new comparator instance on each call.
        return new DefaultIntegrationServiceComparator();
    }
    
    /**
     * @return comparator that provides a sort order used for the integration report <br>
     * Ordered by event domain then name asc.
     */
    public static Comparator<IntegrationService> getReportComparator()
    {
    	return new ReportIntegrationServiceComparator();
    }

}

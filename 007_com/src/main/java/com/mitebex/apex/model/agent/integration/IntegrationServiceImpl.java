/*
 * Models an integration service that belongs to an event domain and is hosted by a set of agents,
 * and derives the service's overall status and latest heartbeat from those agents. Status and
 * heartbeat are computed on first read and cached, and setAgents clears both caches so the next
 * read recomputes them from the new set. Each agent is queried with the event domain's name and
 * this service's name, so both must be set before any status method is called. Access is open to
 * everyone while anyRoleAccess is true, and otherwise goes through matching administrative groups.
 * Two nested comparators order services by name, or by domain and then name.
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

public class IntegrationServiceImpl
    extends TelviRoModelObject
    implements IntegrationService {

    //**********************************************************************************************

    private String name;

    private String description;

    private String homePage;

    private EventDomain eventDomain;

    // lazily computed from the agents' statuses
    private IntegrationServiceStatus status = null;

    /**
     * Created empty on the first call to getAgents, so callers that go through the getter never
     * see null; setAgents may install null, which the getter then replaces with an empty set.
     */
    private Set<IntegrationAgent> agents;

    /**
     * Handed to any agent that has no timestamp of its own before that agent is asked for a
     * status; see setIntegrationStatus and setCurrentTimestamp.
     */
    private Timestamp currentTimestamp;

    // lazily computed from the agents' last alive times
    private Timestamp mostRecentHeartbeat;

    /**
     * Starts true, so until it is set to false isAccessibleBy admits every person regardless of
     * roles; a null value would throw NullPointerException on unboxing in isAccessibleBy.
     */
    private Boolean anyRoleAccess = true;
    /**
     * Groups whose members may access the service when anyRoleAccess is false; may be null, in
     * which case getRoles returns an empty set.
     */
    private Set<AdministrativeGroup> roles;

    //**********************************************************************************************

    public IntegrationServiceImpl(EventDomain domain) {

        // Only the domain is set here; name, agents and the remaining fields are filled in later
        // through setters.
        setEventDomain(domain);
    }

    //**********************************************************************************************

    public IntegrationServiceImpl() {}

    //**********************************************************************************************

    @Override
    public String getDescription() {

        return description;
    }

    //**********************************************************************************************

    @Override
    public void setDescription(String description) {

        this.description = description;
    }

    //**********************************************************************************************

    @Override
    public String getHomePage() {

        return homePage;
    }

    //**********************************************************************************************

    @Override
    public void setHomePage(String homePage) {

        this.homePage = homePage;
    }

    //**********************************************************************************************

    @Override
    public EventDomain getEventDomain() {

        return eventDomain;
    }

    //**********************************************************************************************

    @Override
    public void setEventDomain(EventDomain eventDomain) {

        this.eventDomain = eventDomain;
    }

    //**********************************************************************************************

    @Override
    public String getName() {

        return name;
    }

    //**********************************************************************************************

    @Override
    public void setName(String name) {

        this.name = name;
    }

    //**********************************************************************************************

    @Override
    public IntegrationServiceStatus getStatus() {

        // After the first computation the value is non-null, because setIntegrationStatus always
        // assigns at least SHUTDOWN, so the agents are queried only once until setAgents resets
        // the cache.
        if (null == status) {
            setIntegrationStatus();
        }

        return status;
    }

    //**********************************************************************************************

    @Override
    public String getStatusString() {

        // Cannot fail on a null status, since getStatus never returns null.
        return getStatus().toString();
    }

    //**********************************************************************************************
    /**
     * Asks all agents hosting the service for its status and, depending on their answers,
     * determines the status of the service as a whole.
     */

    private void setIntegrationStatus() {

        // Baseline used when there are no agents or every agent answers null; with an empty agent
        // set the result is SHUTDOWN, and that value stays cached.
        status = IntegrationServiceStatus.SHUTDOWN;

        for (IntegrationAgent agent : getAgents()) {

            // find the status of the service according to the agent.
            // remember, multiple agents can host the same service.

            if (null == agent.getCurrentTimestamp()) {
                // An agent without its own timestamp inherits the service's, which is still null
                // if setCurrentTimestamp was never called.
                agent.setCurrentTimestamp(getCurrentTimestamp());
            }

            IntegrationServiceStatus agentStatus =
                agent.getStatus(getEventDomain().getName(), getName());

            if (null == agentStatus) {
                continue;
            }

            // if the status of the agent is different, then let the "bigger" status win.
            if (agentStatus.supercedes(status)) {
                // Only a status that supercedes the current one replaces it; for example, if the
                // first agent answers null it is skipped, and if the second answers a status that
                // supercedes SHUTDOWN, that status becomes the result.
                status = agentStatus;
            }

            if (IntegrationServiceStatus.ACTIVE == status) {
                // ACTIVE ends the scan early, so later agents are neither queried nor given the
                // timestamp.
                break;
            }
        }
    }

    //**********************************************************************************************

    @Override
    public Set<IntegrationAgent> getAgents() {

        if (null == agents) {
            agents = new HashSet<IntegrationAgent>();
        }
        return agents;
    }

    //**********************************************************************************************

    @Override
    public void setAgents(Set<IntegrationAgent> agents) {

        // Both caches are cleared so that getStatus and getMostRecentHeartbeat recompute from the
        // new agents instead of returning values derived from the old ones.
        mostRecentHeartbeat = null;
        status = null;
        this.agents = agents;
    }

    //**********************************************************************************************

    @Override
    public void removeAgentsById(List<String> agentIds) {

        // Matches are collected first and removed after the loop, since removing from the set
        // while iterating over it would raise ConcurrentModificationException.
        Set<IntegrationAgent> removeAgents = new HashSet<IntegrationAgent>();

        for (IntegrationAgent agent : getAgents()) {

            // Ids are compared in their string form, so an agent with id 42 matches "42" but not
            // "042" or " 42".
            if (agentIds.contains(agent.getId() + "")) {
                removeAgents.add(agent);
            }
        }

        getAgents().removeAll(removeAgents);
    }

    //**********************************************************************************************

    @Override
    public Timestamp getCurrentTimestamp() {

        return currentTimestamp;
    }

    //**********************************************************************************************

    @Override
    public void setCurrentTimestamp(Timestamp currentTimestamp) {

        // Does not push the timestamp to the agents; the two-argument form with propagate set to
        // true does that.
        setCurrentTimestamp(currentTimestamp, false);
    }

    //**********************************************************************************************

    @Override
    public void setCurrentTimestamp(Timestamp currentTimestamp, boolean propagate) {
        // Reads the field rather than calling getAgents, so an unset agent collection is not
        // created here and nothing is propagated.
        if (propagate && (null != agents)) {
            for (IntegrationAgent agent : agents) {
                agent.setCurrentTimestamp(currentTimestamp);
            }
        }

        this.currentTimestamp = currentTimestamp;
    }

    //**********************************************************************************************

    public Timestamp getMostRecentHeartbeat() {
        // With no agents the computation leaves the value null, so every call recomputes it until
        // an agent exists.
        if (null == this.mostRecentHeartbeat) {
            setMostRecentHeartbeat();
        }
        return this.mostRecentHeartbeat;
    }

    //**********************************************************************************************

    public void setMostRecentHeartbeat() {
        // Keeps the latest lastAlive seen, taking the first agent's value unconditionally as the
        // starting point; for agents last alive at 100, 105 and 102 the result is 105.
        this.mostRecentHeartbeat = null;
        for (IntegrationAgent agent : getAgents()) {
            if (null == this.mostRecentHeartbeat || agent.getLastAlive().after(this.mostRecentHeartbeat)) {
                this.mostRecentHeartbeat = agent.getLastAlive();
            }
        }
    }

    //**********************************************************************************************

    @Override
    public Boolean getAnyRoleAccess() {
        return anyRoleAccess;
    }

    //**********************************************************************************************

    @Override
    public void setAnyRoleAccess(Boolean anyRoleAccess) {
        this.anyRoleAccess = anyRoleAccess;
    }

    //**********************************************************************************************

    @Override
    public Set<AdministrativeGroup> getRoles() {

        // A fresh empty set is returned when roles is null, so removeRole and hasRole need no null
        // check and hasRole reports false.
        return roles == null ? new TreeSet<AdministrativeGroup>() : roles;
    }

    //**********************************************************************************************

    @Override
    public void setRoles(Set<AdministrativeGroup> roles) {

        this.roles = roles;
    }

    //**********************************************************************************************

    @Override
    public void addRole(AdministrativeGroup role) {

        // Rejects an invalid role before the role set is touched; what counts as invalid is
        // decided by the inherited ensureValidParameter.
        ensureValidParameter(role);

        Set<AdministrativeGroup> role_s = getRoles();
        if (role_s == null) {
            throw new TelviRoNotFoundException(logString(LogMessages.INVALID_SCH_OBJL));
        }

        role_s.add(role);
    }

    //**********************************************************************************************

    @Override
    public void removeRole(AdministrativeGroup role) {

        getRoles().remove(role);
    }

    //**********************************************************************************************

    @Override
    public boolean hasRole(AdministrativeGroup role) {

        return getRoles().contains(role);
    }

    //**********************************************************************************************

    @Override
    public boolean isAccessibleBy(Person person) {

        // Checks run cheapest first: open access, then company or super administrator, and only
        // then the person's groups, stopping at the first group that is also in roles.
        if (getAnyRoleAccess() ||
                person.isCompanyAdmin() || person.isSuperAdmin()) {
            return true;
        }

        for (AdministrativeGroup group : person.getAdministrativeGroups()) {
            if (hasRole(group)) {
                return true;
            }
        }

        return false;
    }

    //**********************************************************************************************

    /*
        This just checks to see if any of our agents have failed, or report the service
        as ERROR_ACTIVE.
    */

    @Override
    public boolean hasAgentInFailureState() {

        // Agents are asked directly, so this neither reads nor changes the cached service status,
        // and it returns at the first agent that has failed or reports ERROR_ACTIVE.
        for (IntegrationAgent agent : getAgents()) {
            if (agent.hasFailed()) {
                return true;
            }
            IntegrationServiceStatus status =
                agent.getStatus(getEventDomain().getName(), getName());
            if (status == IntegrationServiceStatus.ERROR_ACTIVE) {
                return true;
            }
        }

        return false;
    }

    //**********************************************************************************************
    /*
    This only checks to see if there exists at least 1 agent that is active (this also includes the heartbeat check)
    and reports the service as active.
    */
    @Override
    public boolean hasAgentProvidingService() {

        for (IntegrationAgent agent : getAgents()) {

            // The agent's own status and heartbeat freshness are checked first, so an agent that
            // is not ACTIVE or has a stale heartbeat is never asked about this service.
            if (agent.getStatus() == IntegrationAgentStatus.ACTIVE && !agent.isHeartbeatStale()) {
                IntegrationServiceStatus status =
                    agent.getStatus(getEventDomain().getName(), getName());
                if (status == IntegrationServiceStatus.ACTIVE) {
                    return true;
                }
            }
        }

        return false;
    }

    //**********************************************************************************************

    public static Comparator<IntegrationService> getDefaultComparator() {

        // Returns a new comparator on each call; it orders services by name, ignoring case.
        return new DefaultIntegrationServiceComparator();
    }

    //**********************************************************************************************

    public static Comparator<IntegrationService> getReportComparator() {

        return new ReportIntegrationServiceComparator();
    }

    //**********************************************************************************************

    public static class DefaultIntegrationServiceComparator
        implements Comparator<IntegrationService> {

        //******************************************************************************************

        @Override
        public int compare(IntegrationService service1, IntegrationService service2) {

            if ((service1 == null) ||
                (service2 == null)) {

                throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMPARE));
            }

            // Case is ignored, so "alpha" sorts before "Beta"; a null name throws
            // NullPointerException.
            return (service1.getName().compareToIgnoreCase(service2.getName()));
        }

        //******************************************************************************************

        static LogProxy proxy = new LogProxy(Country.DefaultCountryComparator.class);

        //******************************************************************************************
    }

    //**********************************************************************************************

    public static class ReportIntegrationServiceComparator
        implements Comparator<IntegrationService> {

        //******************************************************************************************

        @Override
        public int compare(IntegrationService service1, IntegrationService service2) {

            if (null == service1 || null == service2) {
                throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMPARE));
            }

            // Services whose domain names match ignoring case are ordered by service name,
            // otherwise by domain name alone; a service in domain "b" sorts after one in domain
            // "A", whatever their names.
            if (service1.getEventDomain().getName().equalsIgnoreCase(service2.getEventDomain().getName())) {
                return (service1.getName().compareToIgnoreCase(service2.getName()));
            } else {
                return (service1.getEventDomain().getName().compareToIgnoreCase(service2.getEventDomain().getName()));
            }
        }

        //******************************************************************************************

        static LogProxy proxy = new LogProxy(ReportIntegrationServiceComparator.class);

        //******************************************************************************************
    }

    //**********************************************************************************************

}

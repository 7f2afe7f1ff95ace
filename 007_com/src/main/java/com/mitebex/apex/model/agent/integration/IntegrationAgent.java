package com.mitebex.apex.model.agent.integration;

import com.mitebex.apex.model.location.Organization;

import java.sql.Timestamp;
import java.util.Map;
import java.util.Set;

/**
 * The class that represents an individual IntegrationAgent. An IntegrationAgent offers one or more services.
 */
public interface IntegrationAgent {
    /**
     * @see TelviRoModelObject#getId()
     */
    long getId();

    /**
     * @see TelviRoModelObject#setId(long)
     */
    void setId(long id);

    /**
     * Returns the external identifier. The external identifier is the field used by agents to identify themselves.
     *
     * @return the externalIdentifier
     */
    String getExternalIdentifier();

    /**
     * Sets the external identifier.
     *
     * @param externalIdentifier the externalIdentifier to set
     * @see IntegrationAgent#getExternalIdentifier()
     */
    void setExternalIdentifier(String externalIdentifier);

    /**
     * Returns the set of services offered by this IntegrationAgent.
     *
     * @return the set of services offered by this IntegrationAgent.
     */
    Set<IntegrationService> getServices();

    /**
     * Sets the services that are offered by this IntegrationAgent.
     *
     * @param services the set of services offered by this IntegrationAgent.
     */
    void setServices(Set<IntegrationService> services);

    /**
     * Returns the URL that TelviRo should use to communicate with this IntegrationAgent's services.
     *
     * @return the URL that TelviRo should use to communicate with this IntegrationAgent's services.
     * @see #getUrl(String, String)
     */
    String getUrl();

    /**
     * Sets the URL that TelviRo should use to communicate with this IntegrationAgent's services.
     *
     * @param url the URL that TelviRo should use to communicate with this IntegrationAgent's services.
     */
    void setUrl(String url);

    /**
     * Returns the password associated with this IntegrationAgent.
     *
     * @return the password associated with this IntegrationAgent
     */
    String getPassword();

    /**
     * Sets the password associated with this IntegrationAgent.
     *
     * @param password the password associated with this IntegrationAgent
     */
    void setPassword(String password);

    /**
     * Sets the encrypted version of the password associated with this IntegrationAgent.
     *
     * @param password the encrypted form of the password associated with this IntegrationAgent
     */
    void setEncryptedPassword(String password);
    
    /**
     * Gets an encrypted  version of the password associated with this IntegrationAgent.
     */
    String getEncryptedPassword();

    /**
     * Represents the last time that the IntegrationAgent has synchronized with TelviRo, regardless of whether the
     * synchronization was successful.
     *
     * @return the lastHeartbeat
     */
    Timestamp getLastAlive();

    /**
     * Sets the last heartbeat time of the agent.
     *
     * @param lastAlive the lastHeartbeat to set
     * @see IntegrationAgent#getLastAlive()
     */
    void setLastAlive(Timestamp lastAlive);

    /**
     * Returns the current time from the TelviRo's perspective. This is the effective time for integration
     * operations.
     *
     * @return the currentTimestamp
     */
    Timestamp getCurrentTimestamp();

    /**
     * Sets the current timestamp of this IntegrationAgent.
     *
     * @param currentTimestamp the currentTimestamp to set
     * @see IntegrationAgent#getCurrentTimestamp()
     */
    void setCurrentTimestamp(Timestamp currentTimestamp);

    /**
     * Sets the current timestamp for the IntegrationAgent. This is delegated to all of the IntegrationServices that are associated with this agent.
     *
     * @param currentTimestamp The current timestamp to set.
     * @param propagate If propagate is set, then this method will set the currentTimestamp on the services associated with this agent.
     */
    void setCurrentTimestamp(Timestamp currentTimestamp, boolean propagate);

    /**
     * Determines whether or not the heartbeat of this instance is stale based on the current time. This will return
     * true if either the currentTimestamp or the lastAlive values are null.
     *
     * @return true if the current timestamp or the lastHeartbeat is null, or if the last alive timestamp plus the
     *         timeout is earlier than the current timestamp.
     */
    boolean isHeartbeatStale();

    /**
     * This method sets the status of the specified service.
     *
     * @param domain The domain of service for which to set status.
     * @param serviceName The service for which to set the status.
     * @param status The status to set for the IntegrationAgentService.
     */
    void setStatus(String domain, String serviceName, IntegrationServiceStatus status);

    /**
     * This method returns the status of a given IntegrationService. If the heartbeat of this instance is stale and
     * the service is ACTIVE, FAILED is returned instead.
     *
     * @param domain The domain of the service.
     * @param serviceName The integration service that needs to be checked for status.
     * @return The status of the specified IntegrationService, or null if the service is unknown.
     */
    IntegrationServiceStatus getStatus(String domain, String serviceName);

    /**
     * Returns the URL for a given integration service.
     * @param domain The domain of the service.
     * @param serviceName The service for which the URL needs to be returned.
     * @return Returns the URL associated with this service.
     */
    String getUrl(String domain, String serviceName);

    /**
     * Returns the status of this IntegrationAgent. If status is set to <code>ACTIVE</code>, this will check the
     * heartbeat to see if the agent has failed, and will return <code>FAILED</code> instead of <code>ACTIVE</code> in
     * this case.
     *
     * @return the status of this instance, or FAILED if status is set to ACTIVE and the heartbeat is stale.
     */
    IntegrationAgentStatus getStatus();

    /**
     * Returns the status of this IntegrationAgent as a string.
     * 
     * @return the status as returned by {@link IntegrationAgent#getStatus()}, which takes heartbeat into account.
     */
    String getStatusString();

    /**
     * Sets the status of this IntegrationAgent. Should use {@link IntegrationAgent#getStatus()} for display purposes,
     * to take into account heartbeat.
     *
     * @param status the status of this IntegrationAgent.
     */
    void setStatus(IntegrationAgentStatus status);

    /**
     * Returns the heartbeat interval associated with this integration agent.
     *
     * @return the current heartbeat frequency of the integration agent.
     */
    int getHeartbeatInterval();

    /**
     * Sets the heartbeat interval associated with this integration agent.
     *
     * @param heartbeatInterval the current heartbeat frequency of the integration agent.
     * @see #getHeartbeatInterval()
     */
    void setHeartbeatInterval(int heartbeatInterval);

    /**
     * Returns the organization associated with this integration agent.
     *
     * @return the Organization associated with this IntegrationAgent.
     */
    Organization getOrganization();

    /**
     * Sets the organization associated with this integration agent.
     *
     * @param organization The Organization to associate with this IntegrationAgent.
     */
    void setOrganization(Organization organization);

    /**
     * Sets the services for this IntegrationAgent.  Any existing IntegrationAgentServices will be replaced.
     * Keys in the map are of the form produced by {@link #getFullName(String, String)}.
     * 
     * @param services The map of IntegrationAgentServices to set for this IntegrationAgent.
     */
    void setAgentIntegrationServices(Map<String, IntegrationAgentService> services);

    /**
     * Updates the services associated with this IntegrationAgent. Services whose keys are not in the given map are
     * removed, and all services in the given map are added or replaced.
     * 
     * @param services the Map of services that need to be updated in this integration agent. The keys of the map
     *            represent the services, and the values represent the new IntegrationAgentServices.
     */
    void updateAgentIntegrationServices(Map<String, IntegrationAgentService> services);

    /**
     * Returns a map of services and IntegrationAgentService objects. The key to this map is a String of the form
     * produced by the getFullName method in the IntegrationAgent class.
     * 
     * @return all of the services integrated with this IntegrationAgent.
     */
    Map<String, IntegrationAgentService> getAgentIntegrationServices();

    /**
     * Determines if this integration agent is failed.
     *
     * @return true if the status is currently set to FAILED or the status is set to ACTIVE and the heartbeat is stale.
     */
    boolean hasFailed();

    /**
     * Returns a string consisting of the domain followed by the service name.
     *
     * @param domain The domain of the service to get the full name for .
     * @param serviceName The service to get the full name for.
     * @return A string consisting of the domain and the service name concatenated.
     */
    String getFullName(String domain, String serviceName);

    /**
     * Sets whether or not this Integration Agent allows the direct creation of ESR nodes.
     * 
     * @param allowsDirectESR a <code>true</code> value means ESR nodes can be created directly.
     */
    void setAllowsDirectESR(boolean allowsDirectESR);

    /**
     * Returns a boolean value of whether this agent allows the direct creation of ESR nodes.
     *
     * @return {@code true} if the agent does allow the direct creation of ESR nodes
     * otherwise {@code false}.
     */
    boolean getAllowsDirectESR();

    /**
     * Compared against millisecond timestamps, so this is in milliseconds.
     */
    long getTimeout();
    void setTimeout(long timeout);
}

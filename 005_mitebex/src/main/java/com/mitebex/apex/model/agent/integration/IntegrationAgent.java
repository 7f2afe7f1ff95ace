/*
 * Contract for a remote integration agent owned by an organization: its identifier, URL, password,
 * heartbeat data, overall status and a per-service map keyed by a combined domain and name. As
 * IntegrationAgentImpl shows, several reads are derived rather than stored. Status reports FAILED
 * for an active agent whose heartbeat is stale, and the password getter returns plain text while
 * the field holds cipher text.
 */
package com.mitebex.apex.model.agent.integration;

import com.mitebex.apex.model.location.Organization;

import java.sql.Timestamp;
import java.util.Map;
import java.util.Set;

public interface IntegrationAgent
{
	long getId();
	void setId(long id);

    String getExternalIdentifier();

    void setExternalIdentifier(String externalIdentifier);

    Set<IntegrationService> getServices();

    void setServices(Set<IntegrationService> services);

    String getUrl();

    void setUrl(String url);

    String getPassword();

    void setPassword(String password);
    
    Timestamp getLastAlive();

    void setLastAlive(Timestamp lastAlive);
    
    Timestamp getCurrentTimestamp();
    
    void setCurrentTimestamp(Timestamp currentTimestamp);

    /**
     * Sets the current timestamp and optionally update the associated
     * current timestamp properties for all services.
     *
     * @param currentTimestamp
     * @param updateServices
     */
    void setCurrentTimestamp(Timestamp currentTimestamp, boolean updateServices);
    
    /**
     * Compares getLastAlive with getCurrentTimestamp, not with the system clock, so both must be
     * set first; if either is null the answer is true.
     */
    boolean isHeartbeatStale();
    
    public IntegrationServiceStatus getStatus(String domain, String name);
    
    public void setStatus(String domain, String name, IntegrationServiceStatus status);
    
    /**
     * Returns null when no service is registered under getFullName(domain, name).
     */
    public String getUrl(String domain, String name);
    
    IntegrationAgentStatus getStatus();

    void setStatus(IntegrationAgentStatus status);

    int getHeartbeatInterval();

    void setHeartbeatInterval(int heartbeatInterval);
    
    String getStatusString();
    
    long getTimeout();
    void setTimeout(long timeout);
    
    Organization getOrganization();
    
    void setOrganization(Organization organization);
    
    void setAgentIntegrationServices(Map<String, IntegrationAgentService> agentIntegrationServices);
    
    /** 
     * Keeps only the entries whose keys are in the given map and replaces
     * them with the given entries.
     * @param agentIntegrationServices
     */
    public void updateAgentIntegrationServices(Map<String, IntegrationAgentService> agentIntegrationServices);

    Map<String, IntegrationAgentService> getAgentIntegrationServices();
    
    public boolean hasFailed();
    public boolean hasFailed(long threshold);
    /**
     * Builds the key used by the domain-and-name lookups, so entries in the services map must be
     * keyed the same way or they will not be found.
     */
    public String getFullName(String domain, String alias);
    
    public void setEncryptedPassword(String password);
    
    public boolean getAllowsDirectESR();
    
    public void setAllowsDirectESR(boolean allowsDirectESR);
    
    public String getEncryptedPassword();
    
}

/*
 * Declares management operations for integration agents, integration services and agent access
 * control, plus a licensing check for the mobile gateway. Lookups take ids as strings, names with
 * an event domain, or a mobile user whose organization scopes the domain.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.agent.integration.IntegrationAgent;
import com.mitebex.apex.model.agent.integration.IntegrationAgentAccessControl;
import com.mitebex.apex.model.agent.integration.IntegrationService;
import com.mitebex.apex.model.location.Organization;

import java.util.Collection;
import java.util.List;

public interface IntegrationManagementService
{
    void updateRegistration(String name, String url);

    IntegrationAgent getIntegrationAgent(String name);

    void saveOrUpdateIntegrationAgent(IntegrationAgent integrationAgent);

    /**
     * Ids arrive as strings, and the implementation parses each one as a long before deleting.
     */
    void deleteIntegrationAgents(Collection<String> integrationAgentIds);
    
    List<IntegrationAgent> getAllIntegrationAgents();
    
    List<String> getAllIntegrationAgentIds();
    
    IntegrationService getIntegrationService(String integrationId);

    IntegrationService getIntegrationService(String name, EventDomain eventDomain);
    
    IntegrationService getIntegrationService(String companyName, String name, String domain);
    
    /**
     * The domain is given by name and is resolved within the mobile user's organization.
     */
    IntegrationService getIntegrationService(String name, String domain, Person mobileUser);
    
    List<IntegrationService> getIntegrationServices(Organization organization);
    
    List<IntegrationService> getIntegrationServices();
    
    List<IntegrationService> getIntegrationServicesForDomain(EventDomain domain);
    
    void saveOrUpdateIntegrationService(IntegrationService integrationService);

    void deleteIntegrationServices(Collection<String> integrationServiceIds);

    boolean isIntegrationServiceNameUnique(String integrationServiceName, Long integrationServiceId, Long eventDomainId);

    IntegrationAgentAccessControl getIntegrationAgentAcssCtrl(long id);
    
    IntegrationAgentAccessControl getIntegrationAgentAcssCtrl();
    
    void saveOrUpdateIntegrationAgentAcssCtrl(IntegrationAgentAccessControl integrationAgentAcssCtrl);

    /**
     * True only when the mobile gateway is licensed and both the mobile user count and the
     * integration service count are within their licensed limits.
     */
    boolean hasValidMobileGatewayLicensing();
    
    /**
     * Both methods return new sorted lists built from the entity's own collection.
     */
    List<IntegrationService> getIntegrationServicesForAgent(IntegrationAgent agent);

    List<IntegrationAgent> getIntegrationAgentsForService(IntegrationService integrationService);

}

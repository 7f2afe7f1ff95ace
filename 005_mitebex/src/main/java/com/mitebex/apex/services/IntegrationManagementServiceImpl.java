/*
 * Implements integration agent and service management by passing calls to agent, service, person
 * and subscription DAOs and to a license service, all injected through setters before use. Most
 * methods delegate directly. The logic added here parses string ids into longs, resolves an event
 * domain by name for a mobile user, and sorts returned lists with model comparators. It also
 * combines license limits with current counts into one licensing verdict.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.dao.IntegrationAgentDAO;
import com.mitebex.apex.dao.IntegrationServiceDAO;
import com.mitebex.apex.dao.PersonDAO;
import com.mitebex.apex.dao.SubscriptionDAO;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.agent.integration.IntegrationAgent;
import com.mitebex.apex.model.agent.integration.IntegrationAgentAccessControl;
import com.mitebex.apex.model.agent.integration.IntegrationAgentImpl;
import com.mitebex.apex.model.agent.integration.IntegrationService;
import com.mitebex.apex.model.agent.integration.IntegrationServiceImpl;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.view.LicenseService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class IntegrationManagementServiceImpl implements IntegrationManagementService
{
    /**
     * All five collaborators are null until their setters run; a method that reaches an unset one
     * fails with NullPointerException.
     */
    private IntegrationAgentDAO  integrationAgentDAO;
    private IntegrationServiceDAO integrationServiceDAO;
    private PersonDAO personDAO;
    private SubscriptionDAO subscriptionDAO;
    private LicenseService licenseService;
    
    public LicenseService getLicenseService()
    {
        return licenseService;
    }

    public void setLicenseService(LicenseService licenseService)
    {
        this.licenseService = licenseService;
    }

    public PersonDAO getPersonDAO()
    {
        return personDAO;
    }

    public void setPersonDAO(PersonDAO personDAO)
    {
        this.personDAO = personDAO;
    }

    public IntegrationAgentDAO getIntegrationAgentDAO()
    {
        return integrationAgentDAO;
    }

    public void setIntegrationAgentDAO(IntegrationAgentDAO integrationAgentDAO)
    {
        this.integrationAgentDAO = integrationAgentDAO;
    }

    public IntegrationServiceDAO getIntegrationServiceDAO()
    {
        return integrationServiceDAO;
    }

    public void setIntegrationServiceDAO(IntegrationServiceDAO integrationServiceDAO)
    {
        this.integrationServiceDAO = integrationServiceDAO;
    }

    public void updateRegistration(String name, String url)
    {
        getIntegrationAgentDAO().updateRegistration(name, url);
    }

    public IntegrationAgent getIntegrationAgent(String externalIdentifier)
    {
        // The string goes to the DAO unchanged, unlike the service lookup by id, which parses it
        // first.
        return getIntegrationAgentDAO().get(externalIdentifier);
    }

    public void saveOrUpdateIntegrationAgent(IntegrationAgent integrationAgent)
    {
        getIntegrationAgentDAO().saveOrUpdate(integrationAgent);
    }

    public void deleteIntegrationAgents(Collection<String> integrationAgentIds)
    {
        // An empty collection returns before the DAO is called; a null collection throws
        // NullPointerException here.
        if (integrationAgentIds.size() == 0)
            return;
        // All ids are parsed before deleteAll runs, so a single non-numeric id throws
        // NumberFormatException and nothing is deleted.
        List<Long> ids = new ArrayList<Long>();
        for (String id : integrationAgentIds)
        {
            ids.add(Long.parseLong(id));
        }
        getIntegrationAgentDAO().deleteAll(ids);
    }

    public List<IntegrationAgent> getAllIntegrationAgents()
    {
        return getIntegrationAgentDAO().getAll();
    }
    
    public List<String> getAllIntegrationAgentIds()
    {
        return getIntegrationAgentDAO().getAllIds();
    }
    
    public IntegrationService getIntegrationService(String integrationId)
    {
        // Long.parseLong throws NumberFormatException for a non-numeric or empty id.
        Long id = Long.parseLong(integrationId);
        return getIntegrationServiceDAO().get(id);
    }
    
    public IntegrationService getIntegrationService(String name, EventDomain domain)
    {
        return getIntegrationServiceDAO().get(name, domain);
    }
    
    public IntegrationService getIntegrationService(String companyName, String name, String domain)
    {
        return getIntegrationServiceDAO().get(companyName, name, domain);
    }
    
    public IntegrationService getIntegrationService(String name, String domain, Person mobileUser)
    {
        // The domain name is looked up within the user's organization id, so both the user and its
        // organization must be non-null.
        EventDomain eventDomain = getSubscriptionDAO().getEventDomainByName(domain, mobileUser.getOrganization().getId());
        return getIntegrationServiceDAO().get(name, eventDomain);
    }

    public List<IntegrationService> getIntegrationServices()
    {
        return getIntegrationServiceDAO().getIntegrationServices();
    }

    public List<IntegrationService> getIntegrationServices(Organization organization)
    {
        return getIntegrationServiceDAO().getIntegrationServices(organization);
    }


    public List<IntegrationService> getIntegrationServicesForDomain(EventDomain domain)
    {
        final List<IntegrationService> result = getIntegrationServiceDAO().getIntegrationServicesForDomain(domain);
        // Sorts the DAO's list in place, so that list must be modifiable, and the caller receives
        // the same list instance.
        Collections.sort(result, IntegrationServiceImpl.getDefaultComparator());
        return result;
    }


    public void saveOrUpdateIntegrationService(IntegrationService integrationService)
    {
        getIntegrationServiceDAO().saveOrUpdate(integrationService);
    }


    public void deleteIntegrationServices(Collection<String> integrationServiceIds)
    {
        // Unlike deleteIntegrationAgents there is no empty check, so empty input still reaches
        // deleteAll as an empty list. Parsing every id first means one bad id aborts the whole
        // delete.
        List<Long> ids = new ArrayList<Long>();
        for (String id : integrationServiceIds)
        {
            ids.add(Long.parseLong(id));
        }
        
        getIntegrationServiceDAO().deleteAll(ids);
    }

    public boolean isIntegrationServiceNameUnique(String integrationServiceName, Long integrationServiceId, Long eventDomainId) {
    	return getIntegrationServiceDAO().isIntegrationServiceNameUnique(integrationServiceName, integrationServiceId, eventDomainId);
    }

    public IntegrationAgentAccessControl getIntegrationAgentAcssCtrl(long id)
    {
        return getIntegrationAgentDAO().getIntegrationAgentAcssCtrl(id);
    }
    
    public IntegrationAgentAccessControl getIntegrationAgentAcssCtrl()
    {
        return getIntegrationAgentDAO().getIntegrationAgentAcssCtrl();
    }
    
    public void saveOrUpdateIntegrationAgentAcssCtrl(IntegrationAgentAccessControl integrationAgentAcssCtrl)
    {
        getIntegrationAgentDAO().saveOrUpdateIntegrationAgentAcssCtrl(integrationAgentAcssCtrl);
    }

    public boolean hasValidMobileGatewayLicensing()
    {
        // Every license value and both current counts are read before the test, so the DAOs are
        // queried even when the gateway is not licensed.
        boolean hasMobileGateway = getLicenseService().getLicenseComponentRegistry().hasLicenseComponent(LicensedComponent.HAS_MOBILE_GATEWAY);
        Integer licensedMobileUsers = getLicenseService().getLicenseComponentRegistry().getIntegerValidValue(LicensedComponent.NUMBER_OF_MOBILE_GATEWAY_USERS);
        Integer licensedIntegrationServices = getLicenseService().getLicenseComponentRegistry().getIntegerValidValue(LicensedComponent.NUMBER_OF_INTEGRATION_SERVICES);
        int mobileUserCount = getPersonDAO().getNumberOfMobileGatewayUsers();
        int integrationServiceCount = getIntegrationServiceDAO().getNumberOfIntegrationServices();

        // A null limit fails the check and -1 means unlimited; otherwise the count may equal the
        // limit but not exceed it. For example, a limit of 10 mobile users passes with 10 users
        // and fails with 11, and a limit of -1 passes with any count.
        if ( hasMobileGateway 
                && (licensedMobileUsers != null) && (licensedIntegrationServices != null) 
                && ((licensedMobileUsers == -1) || (mobileUserCount <= licensedMobileUsers)) 
                && ((licensedIntegrationServices == -1) || (integrationServiceCount <= licensedIntegrationServices)))
            return true;
        return false;
    }
    
    public List<IntegrationService> getIntegrationServicesForAgent(IntegrationAgent agent)
    {
        // Copies the agent's services into a new list before sorting with the report comparator,
        // so the agent's own collection keeps its order.
        List<IntegrationService> result = new ArrayList<IntegrationService>(agent.getServices());
        Collections.sort(result, IntegrationServiceImpl.getReportComparator());
        return result;
    }
    
    public List<IntegrationAgent> getIntegrationAgentsForService(IntegrationService integrationService)
    {
        // Uses the same copy-then-sort approach with the agent default comparator, so the
        // service's agent collection is left untouched.
        List<IntegrationAgent> result = new ArrayList<IntegrationAgent>(integrationService.getAgents());
        Collections.sort(result, IntegrationAgentImpl.getDefaultComparator());
        return result;        
    }

    public SubscriptionDAO getSubscriptionDAO()
    {
        return subscriptionDAO;
    }

    public void setSubscriptionDAO(SubscriptionDAO subscriptionDAO)
    {
        this.subscriptionDAO = subscriptionDAO;
    }

}

/*
 * Passes front-end requests about integration agents, integration services and the agent
 * access-control record to injected DAOs, adding only id parsing, sorting and a licence check.
 * String ids from callers are parsed to longs before reaching the service DAO and the delete
 * calls. Agent lookups pass the string id through unchanged. Every DAO-backed method reads its
 * collaborator through a getter, so each setter must be called before the methods that use it;
 * otherwise the call fails with a NullPointerException. hasValidMobileGatewayLicensing compares
 * limits from the licence registry with current counts from the person and integration service
 * DAOs.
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

/**
 * The IntegrationManagementServiceImpl implements front end service calls for
 * the Integrations management layer
 */
public class IntegrationManagementServiceImpl implements IntegrationManagementService
{
	/**
	 * Serves the agent methods and the access-control record methods.
	 */
	private IntegrationAgentDAO integrationAgentDAO;

	/**
	 * Serves the service lookups and deletes, and supplies the service count for the licence
	 * check.
	 */
	private IntegrationServiceDAO integrationServiceDAO;

	/**
	 * Used only to count mobile gateway users for the licence check.
	 */
	private PersonDAO personDAO;

	/**
	 * Used only to resolve an event domain by name within a person's organization.
	 */
	private SubscriptionDAO subscriptionDAO;

	private LicenseService licenseService;

	/**
	 * @return licenseService
	 */
	public LicenseService getLicenseService()
	{
		return licenseService;
	}

	/**
	 * @param licenseService
	 */
	public void setLicenseService(LicenseService licenseService)
	{
		this.licenseService = licenseService;
	}

	/**
	 * @return personDAO
	 */
	public PersonDAO getPersonDAO()
	{
		return personDAO;
	}

	/**
	 * @param personDAO
	 */
	public void setPersonDAO(PersonDAO personDAO)
	{
		this.personDAO = personDAO;
	}

	/**
	 * @return integrationAgentDao
	 */
	public IntegrationAgentDAO getIntegrationAgentDAO()
	{
		return integrationAgentDAO;
	}

	/**
	 * @param integrationAgentDAO
	 */
	public void setIntegrationAgentDAO(IntegrationAgentDAO integrationAgentDAO)
	{
		this.integrationAgentDAO = integrationAgentDAO;
	}

	/**
	 * @return integrationServiceDao
	 */
	public IntegrationServiceDAO getIntegrationServiceDAO()
	{
		return integrationServiceDAO;
	}

	/**
	 * @param integrationServiceDAO
	 */
	public void setIntegrationServiceDAO(IntegrationServiceDAO integrationServiceDAO)
	{
		this.integrationServiceDAO = integrationServiceDAO;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateRegistration(String name, String ipAddr)
	{
		getIntegrationAgentDAO().updateRegistration(name, ipAddr);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IntegrationAgent getIntegrationAgent(String id)
	{
		return getIntegrationAgentDAO().get(id);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void saveOrUpdateIntegrationAgent(IntegrationAgent entity)
	{
		getIntegrationAgentDAO().saveOrUpdate(entity);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void deleteIntegrationAgents(Collection<String> ids)
	{
		// An empty collection returns before any DAO call. A null collection throws a
		// NullPointerException.
		if (ids.size() == 0) { return; }

		List<Long> lids = new ArrayList<Long>();
		for (String id : ids)
		{
			// All ids are converted before deleteAll runs, so a non-numeric id such as "12a"
			// throws NumberFormatException and nothing is deleted.
			lids.add(Long.parseLong(id));
		}

		getIntegrationAgentDAO().deleteAll(lids);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<IntegrationAgent> getAllIntegrationAgents()
	{
		return getIntegrationAgentDAO().getAll();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<String> getAllIntegrationAgentIds()
	{
		return getIntegrationAgentDAO().getAllIds();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IntegrationService getIntegrationService(String integrationServiceId)
	{
		// A null or non-numeric id throws NumberFormatException before the DAO is called; "42"
		// becomes 42L.
		Long id = Long.parseLong(integrationServiceId);
		return getIntegrationServiceDAO().get(id);
	}

	@Override
	public IntegrationService getIntegrationService(String orgName, EventDomain serviceDomain)
	{
		return getIntegrationServiceDAO().get(orgName, serviceDomain);
	}

	@Override
	public IntegrationService getIntegrationService(String orgName, String domainName,
													String serviceDomainId)
	{
		return getIntegrationServiceDAO().get(orgName, domainName, serviceDomainId);
	}

	@Override
	public IntegrationService getIntegrationService(String orgName, String domainName, Person person)
	{
		// The domain name is resolved within the person's own organization, while orgName alone
		// selects the service. A person without an organization causes a NullPointerException.
		Long orgId = person.getOrganization().getId();

		EventDomain eventDomain = getSubscriptionDAO().getEventDomainByName(domainName, orgId);
		
		return getIntegrationServiceDAO().get(orgName, eventDomain);
	}
	
	
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<IntegrationService> getIntegrationServices()
	{
		return getIntegrationServiceDAO().getIntegrationServices();
	}
	
	
	@Override
	public List<IntegrationService> getIntegrationServices(Organization organization)
	{
		return getIntegrationServiceDAO().getIntegrationServices(organization);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<IntegrationService> getIntegrationServicesForDomain(EventDomain domain)
	{
		List<IntegrationService> services = getIntegrationServiceDAO().getIntegrationServicesForDomain(domain);
		// Sorts the list the DAO returned in place, so that list must be modifiable. It uses the
		// default comparator, whereas the per-agent listing uses the report comparator.
		Collections.sort(services,  IntegrationServiceImpl.getDefaultComparator());
		return services;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void saveOrUpdateIntegrationService(IntegrationService entity)
	{
		getIntegrationServiceDAO().saveOrUpdate(entity);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void deleteIntegrationServices(Collection<String> ids)
	{
		// Unlike deleteIntegrationAgents there is no early return, so an empty collection reaches
		// deleteAll as an empty list.
		List<Long> lids = new ArrayList<Long>();
		for (String id : ids)
		{
			lids.add(Long.parseLong(id));
		}

		getIntegrationServiceDAO().deleteAll(lids);
	}

	@Override
	public boolean isIntegrationServiceNameUnique(String name, Long orgId, Long intServiceId)
	{
		return getIntegrationServiceDAO().isIntegrationServiceNameUnique(name, orgId, intServiceId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IntegrationAgentAccessControl getIntegrationAgentAcssCtrl(long id)
	{
		return getIntegrationAgentDAO().getIntegrationAgentAcssCtrl(id);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public IntegrationAgentAccessControl getIntegrationAgentAcssCtrl()
	{
		return getIntegrationAgentDAO().getIntegrationAgentAcssCtrl();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void saveOrUpdateIntegrationAgentAcssCtrl(IntegrationAgentAccessControl entity)
	{
		getIntegrationAgentDAO().saveOrUpdateIntegrationAgentAcssCtrl(entity);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasValidMobileGatewayLicensing()
	{
		boolean hasValidMobileGatewayLicensing = false;
		boolean hasMobileGateway = getLicenseService().getLicenseComponentRegistry()
				.hasLicenseComponent(LicensedComponent.HAS_MOBILE_GATEWAY);
		// A null limit makes the result false, even when the gateway component is present.
		final Integer mgLimit = getLicenseService().getLicenseComponentRegistry()
				.getIntegerValidValue(LicensedComponent.NUMBER_OF_MOBILE_GATEWAY_USERS);
		final Integer intSvcLimit = getLicenseService().getLicenseComponentRegistry()
				.getIntegerValidValue(LicensedComponent.NUMBER_OF_INTEGRATION_SERVICES);
		// Both counts are queried on every call, even when the gateway component is absent. Worked
		// example: mgLimit -1, intSvcLimit 5, 3 users and 5 services gives true, because -1 means
		// unlimited and 5 <= 5; with 6 services it gives false.
		final int mgUsers = getPersonDAO().getNumberOfMobileGatewayUsers();
		final int intSvcs = getIntegrationServiceDAO().getNumberOfIntegrationServices();

		// Does the licensing key restrict the number of mobile gateway users and integration services
		// If the # is not restricted (i.e., -1) then it's valid.
		if (hasMobileGateway && mgLimit != null && intSvcLimit != null
				&& (mgLimit == -1 || (mgUsers <= mgLimit))
				&& (intSvcLimit == -1 || (intSvcs <= intSvcLimit)))
		{
			// Reached only when the component is present, both limits are non-null and both counts
			// are within their limits or unlimited.
			hasValidMobileGatewayLicensing = true;
		}

		return hasValidMobileGatewayLicensing;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<IntegrationService> getIntegrationServicesForAgent(IntegrationAgent agent)
	{
		// Copies the agent's services into a new list, so sorting does not reorder the agent's own
		// collection.
		List<IntegrationService> list = new ArrayList<IntegrationService>(agent.getServices());
		Collections.sort(list, IntegrationServiceImpl.getReportComparator());
		return list;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<IntegrationAgent> getIntegrationAgentsForService(IntegrationService service)
	{
		// Copies before sorting, so the service's agent collection keeps its own order.
		List<IntegrationAgent> list = new ArrayList<IntegrationAgent>(service.getAgents());
		Collections.sort(list, IntegrationAgentImpl.getDefaultComparator());
		return list;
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

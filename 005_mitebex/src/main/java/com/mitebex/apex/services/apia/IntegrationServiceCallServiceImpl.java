/*
 * Calls an integration service through one of its active providers, moving on to the next provider
 * when a call throws. callService checks its arguments and asks getActiveBindings for the
 * candidate agent services. It then hands each one in turn to the caller's Stub until one returns,
 * and gathers any failures into a single runtime exception. getActiveBindings normalises the names
 * and looks the service up through the injected IntegrationManagementService. It keeps only
 * bindings whose agent and agent service are both ACTIVE, then shuffles them and moves a preferred
 * agent to the front. setIntegrationManagementService must be called before any call.
 */
package com.mitebex.apex.services.apia;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.exceptions.TelviRoNullArgumentException;
import com.mitebex.apex.exceptions.TelviRoRuntimeException;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.agent.integration.IntegrationAgent;
import com.mitebex.apex.model.agent.integration.IntegrationAgentService;
import com.mitebex.apex.model.agent.integration.IntegrationAgentStatus;
import com.mitebex.apex.model.agent.integration.IntegrationService;
import com.mitebex.apex.model.agent.integration.IntegrationServiceStatus;
import com.mitebex.apex.services.IntegrationManagementService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

//-------------------------------------------------------------------------------------------------------------------------
public class IntegrationServiceCallServiceImpl
implements IntegrationServiceCallService
{
	/**
	 * Injected dependency that stays null until the setter runs; getIntegrationManagementService
	 * turns that null into an uninitialized-state exception.
	 */
	private IntegrationManagementService integrationManagementService;


	public void setIntegrationManagementService(IntegrationManagementService integrationManagementService)
	{
		if (integrationManagementService == null)
		{
			throw new TelviRoNullArgumentException("integrationManagementService");
		}

		this.integrationManagementService = integrationManagementService;	
	}

	/**
	 * agentId is not null-checked here because getActiveBindings turns null into an empty string.
	 * Exceptions from the lookup, such as an unknown service or no active provider, propagate
	 * before the stub is ever called.
	 */
	@Override
	public <T> T callService(String agentId, String companyName, String domain, String name, Stub<T> stub)
	throws Exception
	{

		if (companyName == null)
		{
			throw new TelviRoNullArgumentException("companyName");
		}

		if (domain == null)
		{
			throw new TelviRoNullArgumentException("domain");
		}

		if (name == null)
		{
			throw new TelviRoNullArgumentException("name");
		}

		if (stub == null)
		{
			throw new TelviRoNullArgumentException("stub");
		}

		// The list holds at least one binding, since getActiveBindings throws rather than return
		// an empty list.
		List<IntegrationAgentService>	bindings	= getActiveBindings(agentId, companyName, domain, name);
		List<String>					exceptions	= new ArrayList<String>();

		// The first binding that returns without throwing ends the loop. With three bindings where
		// the first fails and the second succeeds, the third is never called and the first failure
		// is dropped.
		for (IntegrationAgentService agentService : bindings)
		{
			try
			{
				return stub.call(agentService);
			}
			catch (Exception ex)
			{
				// Fall through to the next one.
				exceptions.add(agentService.getUrl() + ": " + ex);
			}
		}

		// Reached only when every binding threw, and the message lists each failure as url, colon,
		// then the exception. The service ID here is built from the caller's untrimmed domain and
		// name.
		throw new TelviRoRuntimeException(LogMessages.ALL_ACTIVE_SERVICES_FAILED.getLogMessage(ServiceUtil.getServiceID(domain, name), exceptions));
	}

	private IntegrationManagementService getIntegrationManagementService()
	{
		if (integrationManagementService == null)
		{
			throw new TelviRoUninitializedException("integrationManagementService");
		}

		return integrationManagementService;
	}

	/**
	 * Inputs are trimmed and lower-cased before the lookup, so ' Fire ' and 'fire' select the same
	 * service. They are passed to getIntegrationService in the order company, name, domain.
	 */
	private List<IntegrationAgentService> getActiveBindings(String agentId, String companyName, String domain, String name)
	{
		assert (companyName != null);
		assert (domain != null);
		assert (name != null);

		if (agentId == null)
		{
			agentId = "";
		}
		else
		{
			agentId = agentId.trim().toLowerCase();
		}

		companyName = companyName.trim().toLowerCase();
		domain = domain.trim().toLowerCase();
		name = name.trim().toLowerCase();

		IntegrationService service = getIntegrationManagementService().getIntegrationService(companyName, name, domain);

		if (service == null)
		{
			throw new TelviRoInvalidArgumentException(LogMessages.UNRECOGNIZED_SERVICE.getLogMessage(ServiceUtil.getServiceID(domain, name)));
		}

		List<IntegrationAgentService> agentServices = new ArrayList<IntegrationAgentService>();

		for (IntegrationAgent agent : service.getAgents())
		{
			// An inactive agent is skipped even if its binding for this service is active.
			if (agent.getStatus() != IntegrationAgentStatus.ACTIVE)
			{
				continue;
			}

			// Bindings are keyed by the agent's full name for this domain and name; an agent
			// without that key adds nothing.
			IntegrationAgentService agentService =
					agent.getAgentIntegrationServices().get(agent.getFullName(domain, name));

			if ((agentService != null) && (agentService.getStatus() == IntegrationServiceStatus.ACTIVE))
			{
				agentServices.add(agentService);
			}
		}

		if (agentServices.isEmpty())
		{
			throw new TelviRoInvalidStateException(LogMessages.NO_ACTIVE_SERVICE.getLogMessage(ServiceUtil.getServiceID(domain, name)));
		}

		/*
		 * Randomize the order, then swap the first service whose agent matches the requested agent ID into the
		 * first position.
		 */
		Collections.shuffle(agentServices);

		// Only the first match is moved, and the element it displaces takes the match's old slot,
		// so the rest keep their random order. With no match the whole order stays random. The
		// comparison ignores case.
		for (int i = 0; i < agentServices.size(); i++)
		{
			IntegrationAgentService curService = agentServices.get(i);

			if (curService.getAgent().getExternalIdentifier().equalsIgnoreCase(agentId))
			{
				Collections.swap(agentServices, 0, i);
				break;
			}
		}

		return agentServices;
	}

}

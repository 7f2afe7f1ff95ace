/*
 * Compares the current state of integration agents and services with what the previous check
 * recorded, and returns failure and recovery health events for the changes.
 * checkIntegrationServices runs the agent pass and then the service pass over the same
 * intervalStorage map. Each pass reads its lists from the last run and overwrites them with this
 * run's lists, so the map must persist between calls for any change to be seen. Lists are kept in
 * the map as single delimited strings through getListData and persistListData. The agent pass also
 * marks newly failed agents and their services FAILED and saves them.
 */
package com.mitebex.apex.component.monitor.health;

import com.mitebex.apex.component.node.NodeSubcomponentImpl;
import com.mitebex.apex.model.agent.integration.IntegrationAgent;
import com.mitebex.apex.model.agent.integration.IntegrationAgentService;
import com.mitebex.apex.model.agent.integration.IntegrationAgentStatus;
import com.mitebex.apex.model.agent.integration.IntegrationService;
import com.mitebex.apex.model.agent.integration.IntegrationServiceStatus;
import com.mitebex.apex.model.config.Configuration;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.services.IntegrationManagementService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IntegrationServiceMonitorImpl extends NodeSubcomponentImpl implements IntegrationServiceMonitor
{
	/**
	 * Keys under which the failed agents, the failed services and the services active on the last
	 * run are stored in intervalStorage.
	 */
	static final String FAILED_AGENTS = unscramble("");
	static final String FAILED_SERVICES = unscramble("");
	static final String ACTIVE_SERVICES = unscramble("");
	/**
	 * Joins domain and service name into one key; DOMAIN_SERVICE_SPLIT_PATTERN must split that key
	 * back into exactly those two parts, because recovery events read both pieces.
	 */
	private static final String DOMAIN_SERVICE_DELIMITER = "";
	/**
	 * Separates entries in the stored list strings, so no stored identifier can contain it without
	 * being split apart on the next read.
	 */
	private static final String QUARTZ_DATA_LIST_DELIMITER = "";
	private static final String UNKNOWN_COMPANY = unscramble("");
	private static final String DOMAIN_SERVICE_SPLIT_PATTERN = unscramble("");
	private IntegrationManagementService integrationManagementService;
	
	/**
	 * Agent events come first in the result, followed by service events; an empty list means no
	 * failure or recovery was detected since the last call.
	 */
	public List<HealthEvent> checkIntegrationServices(Map intervalStorage)
	{
		List<HealthEvent> failures = new ArrayList<HealthEvent>();
		failures.addAll(checkAgents(intervalStorage));
		failures.addAll(checkServices(intervalStorage));
		return failures;
	}

	/**
	 * A service counts as active when an agent provides it. It is reported failed only when no
	 * agent provides it, one of its agents is in failure state, and it was active on the previous
	 * run, so the failure is raised once on the change from active. It is reported recovered when
	 * it failed before and is active now.
	 */
	private List<HealthEvent> checkServices(Map intervalStorage) 
	{
		List<String> previousItems = getListData(ACTIVE_SERVICES, intervalStorage);
		List<String> activeServices = new ArrayList<String>();
		List<String> previousFailures = getListData(FAILED_SERVICES, intervalStorage);
		List<String> failedServices = new ArrayList<String>();
		Map<String, IntegrationService> services = new HashMap<String, IntegrationService>();

		List<HealthEvent> failures = new ArrayList<HealthEvent>();
		for(IntegrationService service : getIntegrationManagementService().getIntegrationServices())
		{	
			String domainName = service.getEventDomain().getName();
			String serviceName = service.getName();
			String domainServiceName = domainName + DOMAIN_SERVICE_DELIMITER + serviceName;
			services.put(domainServiceName, service);
			if(service.hasAgentProvidingService())
			{
				activeServices.add(domainServiceName);
				// Everything is fine, do not check anything else
				continue;
			}
			// For example, a service that was active last run and whose only agent has now failed
			// lands here and is added to failedServices. On the next run it was not active before,
			// so this test is false and it stays listed only through previousFailures.
			if(service.hasAgentInFailureState() && previousItems.contains(domainServiceName))
			{
				String company = service.getEventDomain().getOrganization().getName(); 
				HealthEvent failure = new HealthEvent(HealthNotificationType.INTEGRATION_SERVICE_FAILED, domainName, serviceName, company);
				failures.add(failure);
				failedServices.add(domainServiceName);
			}
		}
		// Carrying previous failures forward and then removing active services leaves the services
		// still failed; a previous failure missing from the result is one that became active this
		// run.
		failedServices.addAll(previousFailures);
		failedServices.removeAll(activeServices);
		for(String failedDomainServiceName : previousFailures)
		{
			if(!failedServices.contains(failedDomainServiceName))
			{
				// The service may no longer be listed, in which case its company cannot be looked
				// up.
				String company = UNKNOWN_COMPANY;
				IntegrationService service = services.get(failedDomainServiceName);
				if(service != null)
				{
					company = service.getEventDomain().getOrganization().getName();
				}
				// The stored key is split back into domain and service name for the recovery
				// event.
				String[] domainServicePieces = failedDomainServiceName.split(DOMAIN_SERVICE_SPLIT_PATTERN);
				failures.add(new HealthEvent(HealthNotificationType.INTEGRATION_SERVICE_RECOVERED,
						domainServicePieces[0], domainServicePieces[1], company));
			}
		}

		// ACTIVE_SERVICES was read at the start of this pass, before being overwritten here, so
		// each run compares against the previous run's set.
		persistListData(ACTIVE_SERVICES, intervalStorage, activeServices);
		persistListData(FAILED_SERVICES, intervalStorage, failedServices);
		return failures;
	}
	/**
	 * An agent is reported failed only on the first run where hasFailed is true, and is reported
	 * again only after it has recovered. Every agent still failing is listed again, so it is not
	 * reported a second time on the next run.
	 */
	private List<HealthEvent> checkAgents(Map intervalStorage) 
	{
		List<String> previousFailures = getListData(FAILED_AGENTS, intervalStorage);
		List<String> failedAgents = new ArrayList<String>();
		List<HealthEvent> failures = new ArrayList<HealthEvent>();
		Map<String, IntegrationAgent> agents = new HashMap<String, IntegrationAgent>();
		// The threshold counts heartbeat intervals; for example, a threshold of 3 and a heartbeat
		// interval of 60 give a timeout of 180 in the interval's unit.
		long configuredValue = getConfiguredValue(ConfigurationParameterKey.HM_IA_HEARTBEAT_FAILURE_THRESHOLD);
		for(IntegrationAgent agent : getIntegrationManagementService().getAllIntegrationAgents())
		{
			agents.put(agent.getExternalIdentifier(), agent);
			// Set on every agent each run, before hasFailed is queried, so the current configured
			// threshold is in place.
			agent.setTimeout(configuredValue * agent.getHeartbeatInterval());
			// check the heart beat interval
			if(agent.hasFailed())
			{
				if(!previousFailures.contains(agent.getExternalIdentifier()))
				{
					HealthEvent failure = new HealthEvent(HealthNotificationType.INTEGRATION_AGENT_FAILED, agent.getExternalIdentifier(), agent.getOrganization().getName());
					failures.add(failure);
					agent.setStatus(IntegrationAgentStatus.FAILED);
					for(IntegrationAgentService connectedService : agent.getAgentIntegrationServices().values())
					{
						connectedService.setStatus(IntegrationServiceStatus.FAILED);
					}
					// Status changes to the agent and its services are saved only when the failure
					// is new.
					getIntegrationManagementService().saveOrUpdateIntegrationAgent(agent);
				}
				failedAgents.add(agent.getExternalIdentifier());
			}
		}
		// A previously failed agent that is not failing this run, whether it recovered or is no
		// longer listed, yields a recovery event.
		for(String failedAgentName : previousFailures)
		{
			if(!failedAgents.contains(failedAgentName))
			{
				String company = UNKNOWN_COMPANY;
				IntegrationAgent agent = agents.get(failedAgentName);
				if(agent != null)
				{
					company = agent.getOrganization().getName();
				}
				failures.add(new HealthEvent(HealthNotificationType.INTEGRATION_AGENT_RECOVERED, failedAgentName, company));				
			}
		}

		persistListData(FAILED_AGENTS, intervalStorage, failedAgents);
		return failures;
		
	}
	/**
	 * A non-empty value gives a fixed-size list backed by the split array, so callers must not add
	 * or remove entries. A missing or empty value gives an empty list.
	 */
	List<String> getListData(String key, Map intervalStorage)
	{
		String value = (String) intervalStorage.get(key);
		if(value != null && value.length() > 0)
		{
			return Arrays.asList(value.split(QUARTZ_DATA_LIST_DELIMITER));
		}
		else
		{
			return new ArrayList<String>();
		}
	}
	
	/**
	 * Puts the delimiter between entries with none trailing; for example, [a, b] becomes a,
	 * delimiter, b. An empty list stores an empty string, which getListData reads back as an empty
	 * list.
	 */
	void persistListData(String key, Map intervalStorage, List<String> data)
	{
		Iterator<String> it = data.iterator();
		StringBuffer buffer = new StringBuffer();
		while(it.hasNext())
		{
			buffer.append(it.next());
			if(it.hasNext())
			{
				buffer.append(QUARTZ_DATA_LIST_DELIMITER);
			}
		}
		intervalStorage.put(key, buffer.toString());
	}
	/**
	 * Falls back to the key's default when the configuration has no such parameter.
	 */
	private long getConfiguredValue(ConfigurationParameterKey nlsTimeoutInMinutes)
	{
		Configuration config = getNodeComponentContext().getConfiguration();
		ConfigurationParameter param =
			config.get(nlsTimeoutInMinutes);
		if (param == null)
		{
			return nlsTimeoutInMinutes.defaultLongValue();
		}
		else
		{
			return param.getLongValue();
		}
	}
	
	public IntegrationManagementService getIntegrationManagementService()
	{
		return integrationManagementService;
	}
	public void setIntegrationManagementService(
			IntegrationManagementService integrationManagementService)
	{
		this.integrationManagementService = integrationManagementService;
	}

	// Reverses the XOR scrambling of the stored string constants
	private static String unscramble(String scrambled)
	{
		char[] chars = scrambled.toCharArray();
		for(int i = 0; i < chars.length; i++)
		{
			int mask;
			switch(i % 5)
			{
				case 0:
					mask = 101;
					break;
				case 1:
					mask = 55;
					break;
				case 2:
					mask = 68;
					break;
				case 3:
					mask = 23;
					break;
				default:
					mask = 103;
					break;
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

}

/*
 * Checks integration agents and services for failures and recoveries, and returns the matching
 * health events. It compares what the integration management service reports now with lists kept
 * from the previous run in the job data map. checkIntegrationServices runs the agent check and
 * then the service check. Each check reads its lists with getListData and writes them back with
 * persistListData, so the map carries state from one call to the next. The agent check also marks
 * newly failed agents and their services FAILED and saves them before the service check queries
 * services.
 */
package com.mitebex.apex.component.monitor.health;

import com.mitebex.apex.component.node.NodeSubcomponentImpl;
import com.mitebex.apex.model.agent.integration.IntegrationAgent;
import com.mitebex.apex.model.agent.integration.IntegrationAgentService;
import com.mitebex.apex.model.agent.integration.IntegrationAgentStatus;
import com.mitebex.apex.model.agent.integration.IntegrationService;
import com.mitebex.apex.model.agent.integration.IntegrationServiceStatus;
import com.mitebex.apex.model.config.ConfigurationParameter;
import com.mitebex.apex.model.config.ConfigurationParameterKey;
import com.mitebex.apex.services.IntegrationManagementService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IntegrationServiceMonitorImpl extends NodeSubcomponentImpl implements IntegrationServiceMonitor {
	
	private static final String DOMAIN_SERVICE_DELIMITER = "";
	private static final String QUARTZ_DATA_LIST_DELIMITER = "";
	/**
	 * Keys in the job data map for the delimited lists of failed services, failed agents and
	 * active services, kept between runs.
	 */
	static final String FAILED_SERVICES = decode("");
	static final String FAILED_AGENTS = decode("");
	static final String ACTIVE_SERVICES = decode("");
	// organization name used when the service or agent is no longer known
	private static final String FALLBACK_ORGANIZATION_NAME = decode("");
	// pattern splitting a stored domain/service name into its parts
	private static final String DOMAIN_SERVICE_SPLIT_PATTERN = decode("");
    
    /**
     * Injected through the setter and must be set before any check runs; both checks call it
     * directly.
     */
    private IntegrationManagementService integrationManagementService;
    
    public IntegrationServiceMonitorImpl() {
    }

    /**
     * The result lists agent events first, then service events; jobData must accept puts because
     * both checks overwrite entries in it.
     */
    @SuppressWarnings("unchecked")
	public List<HealthEvent> checkIntegrationServices(Map jobData){
    	List healthEvents = new ArrayList<HealthEvent>();
    	healthEvents.addAll(this.checkAgents(jobData));
    	healthEvents.addAll(this.checkServices(jobData));
    	return healthEvents;
    }

    @SuppressWarnings("unchecked")
	private List<HealthEvent> checkServices(Map jobData){
		
		// Services that provided service on the previous run; a service only raises a failure if
		// it appears here.
		List activeServices = this.getListData(ACTIVE_SERVICES, jobData);
		List failedCheckServices = new ArrayList();
		// Services already reported as failed; these are read only, because getListData may return
		// a fixed-size list.
		List failedServices = this.getListData(FAILED_SERVICES, jobData);		
		List currentActiveServices = new ArrayList();
		
		// Maps the combined domain/service name to its service, so the recovery loop can find the
		// organization.
		Map serviceIndex = new HashMap();
		
		List integrationServices = this.getIntegrationManagementService().getIntegrationServices();
    	Iterator iterServices = integrationServices.iterator();
		
		List healthEvents = new ArrayList();
		
    	while(iterServices.hasNext()){
    		
    		IntegrationService service = (IntegrationService)iterServices.next();
    		
    		String domainName = service.getEventDomain().getName();
    		String serviceName = service.getName();
    		
    		String domainServiceName = domainName + DOMAIN_SERVICE_DELIMITER + serviceName;
    		
    		serviceIndex.put(domainServiceName, service);
    		
    		// A service with any providing agent counts as active this run and can raise no
    		// failure.
    		if(service.hasAgentProvidingService()){
    			currentActiveServices.add(domainServiceName);   			
    		} else {
    			if(service.hasAgentInFailureState()){
        			// Example: a service active last run that now has only a failed agent raises
        			// INTEGRATION_SERVICE_FAILED. If it was not active last run, it raises
        			// nothing, and since it is not added to the active list it will not alert on
        			// later runs either until it becomes active again.
        			if(activeServices.contains(domainServiceName)){
        				String organizationName = service.getEventDomain().getOrganization().getName();
        				
        				healthEvents.add(new HealthEvent(HealthNotificationType.INTEGRATION_SERVICE_FAILED, domainName, serviceName, organizationName));
        				failedCheckServices.add(domainServiceName);
        				// this will send a service escalation
        			} else {
        				// wait and see lets check this agents service again next go round
        			}
        		} 		
    		}
    	}
    	
    	//check the failed services to see if failed tag should be reset.
    	failedCheckServices.addAll(failedServices);
    	// Earlier failures are kept unless the service is active now, so the names removed here
    	// are exactly the ones to report as recovered.
    	failedCheckServices.removeAll(currentActiveServices);
    	
    	Iterator iterFailedServices = failedServices.iterator();
    	while (iterFailedServices.hasNext()){
    		String eName = (String)iterFailedServices.next(); 
    		String eName2 = FALLBACK_ORGANIZATION_NAME;
    		// A previously failed name missing from the new failed list is one that is active
    		// again, so it gets a recovery event.
    		if(!failedCheckServices.contains(eName)){
    			IntegrationService intService = (IntegrationService)serviceIndex.get(eName);
    			// The fallback organization name is used when the service is not in this run's
    			// index.
    			if(intService!=null){
    				eName2 = intService.getEventDomain().getOrganization().getName();
    			}
    			
    			// The code takes element 0 as the domain and element 1 as the service, so the
    			// stored name must split into at least two parts.
    			String[] elements = eName.split(DOMAIN_SERVICE_SPLIT_PATTERN);
    			healthEvents.add(new HealthEvent(HealthNotificationType.INTEGRATION_SERVICE_RECOVERED, elements[0], elements[1], eName2));
    		}
    	}
    	
    	//update quartz trigger / job dataMap active services
    	//update quartz trigger / job dataMap failed services
    	this.persistListData(ACTIVE_SERVICES, jobData, currentActiveServices);
    	// Both entries are overwritten, so only this run's active services count as active on the
    	// next run.
    	this.persistListData(FAILED_SERVICES, jobData, failedCheckServices);
    	
    	return healthEvents;
	}
    
    
    @SuppressWarnings("unchecked")
	private List<HealthEvent> checkAgents(Map jobData){
    	// Agents already reported as failed on earlier runs; they are carried forward without a
    	// new failure event.
    	List failedAgentsToEscalate = this.getListData(FAILED_AGENTS, jobData);
    	List failedCheckAgents = new ArrayList();
    	List<HealthEvent> healthEvents = new ArrayList<HealthEvent>();
    	Map <String, IntegrationAgent> agentIndex = new HashMap<String, IntegrationAgent>();
    	// Heartbeat threshold in minutes passed to hasFailed, taken from configuration or from the
    	// key's default.
    	long timeOutInMinutes = this.getConfiguredValue(ConfigurationParameterKey.HM_IA_HEARTBEAT_FAILURE_THRESHOLD);
    	
    	List integrationAgents = this.getIntegrationManagementService().getAllIntegrationAgents();
    	Iterator iterAgents = integrationAgents.iterator();
    	while(iterAgents.hasNext()){
    		IntegrationAgent agent = (IntegrationAgent)iterAgents.next();
    		String externalIdentifier = agent.getExternalIdentifier();
    		agentIndex.put(externalIdentifier, agent);
    		
    		if(agent.hasFailed(timeOutInMinutes)){
    			// Only the first detection raises an event and marks the agent as failed.
    			if(!failedAgentsToEscalate.contains(agent.getExternalIdentifier())){
    				String organizationName = agent.getOrganization().getName();  			
    				
    				healthEvents.add(new HealthEvent(
    						HealthNotificationType.INTEGRATION_AGENT_FAILED, 
    						agent.getExternalIdentifier(), 
    						organizationName));
    				// mark the agent and all of its services as failed
					agent.setStatus(IntegrationAgentStatus.FAILED);
					// Every service of the agent is set to FAILED and saved together with the
					// agent in the call below.
					Iterator agentServicesIter = agent.getAgentIntegrationServices().values().iterator();
					while(agentServicesIter.hasNext()){
						IntegrationAgentService service = (IntegrationAgentService)agentServicesIter.next();
						service.setStatus(IntegrationServiceStatus.FAILED);
					}
					this.getIntegrationManagementService().saveOrUpdateIntegrationAgent(agent);
				} else {
    				// wait and see lets check this agent again next go round
    			}
    			// Every agent failing this run, new or old, goes into the persisted list, so an
    			// agent that stops failing drops out and is reported as recovered below.
    			failedCheckAgents.add(agent.getExternalIdentifier());
    		}    		
    	}
    	
    	Iterator iterFailedAgents = failedAgentsToEscalate.iterator();
    	while(iterFailedAgents.hasNext()){
    		String agentId = (String)iterFailedAgents.next();
    		// Example: with a previous list of A and B, where only A fails now, B gets
    		// INTEGRATION_AGENT_RECOVERED, using the fallback organization name if B is no longer
    		// returned.
    		if(!failedCheckAgents.contains(agentId)){
    			// we have a recovery see if we have the agent in the index
    			String organizationName = FALLBACK_ORGANIZATION_NAME; //fail safe
    			IntegrationAgent agent = (IntegrationAgent)agentIndex.get(agentId);	
    			if(agent!=null){
    				organizationName = agent.getOrganization().getName();
    			}
    			healthEvents.add(new HealthEvent(
        				HealthNotificationType.INTEGRATION_AGENT_RECOVERED, 
        				agentId, 
        				organizationName)); 			
    		}
    	}
    	
    	//update quartz trigger / job dataMap failed agents
    	this.persistListData(FAILED_AGENTS, jobData, failedCheckAgents);
    	return healthEvents;
    }
    
    @SuppressWarnings("unchecked")
	List<String> getListData(String key, Map jobData){
    	// A missing or empty value yields a new empty list; otherwise the split parts come back as
    	// a fixed-size list, which callers here only read.
    	String agentsFailed = (String)jobData.get(key);
    	if(agentsFailed != null && agentsFailed.length()>0){
    		String agentsFailedElements[] = agentsFailed.split(QUARTZ_DATA_LIST_DELIMITER);
    		return Arrays.asList(agentsFailedElements);
    	} else {
    		return new ArrayList<String>();
    	}
    }
    
    @SuppressWarnings("unchecked")
	void persistListData(String key, Map jobData, List<String> listValues){
		// The delimiter goes between elements but not after the last one. For example, a, b is
		// stored as a, delimiter, b; an empty list is stored as an empty string, which getListData
		// reads back as an empty list.
		Iterator i = listValues.iterator();
    	StringBuffer sb = new StringBuffer();
    	
    	while(i.hasNext()){
        	String element = (String)i.next();
        	sb.append(element);
        	if(i.hasNext()){
        		sb.append(QUARTZ_DATA_LIST_DELIMITER);
        	}
        }
    	
    	//overwrite current dataMap value.
    	jobData.put(key, sb.toString());
    }
    
    /**
     * Reads the parameter from the node configuration on each call, so configuration changes apply
     * on the next check.
     */
    private long getConfiguredValue(ConfigurationParameterKey key){
    	ConfigurationParameter cp = (ConfigurationParameter)this.getNodeComponentContext().getConfiguration().get(key);
    	//fall back to the key's default when the parameter is not configured
    	if(cp == null){
    		return key.defaultLongValue();
    	} else {
    		return cp.getLongValue();
    	}
    }

	public IntegrationManagementService getIntegrationManagementService() {
		return integrationManagementService;
	}

	public void setIntegrationManagementService(
			IntegrationManagementService integrationManagementService) {
		this.integrationManagementService = integrationManagementService;
	}

	/**
	 * Restores a string kept in masked form by xor-ing each character with a repeating mask.
	 */
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			// The mask is picked by index mod 5, so index 7 uses the case 2 mask and the pattern
			// repeats every five characters; applying xor twice with the same mask restores a
			// character.
			switch (index % 5) {
				case 0:
					mask = 108;
					break;
				case 1:
					mask = 76;
					break;
				case 2:
					mask = 88;
					break;
				case 3:
					mask = 60;
					break;
				default:
					mask = 117;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		// Interning returns the canonical instance of the restored string.
		return new String(chars).intern();
	}
}

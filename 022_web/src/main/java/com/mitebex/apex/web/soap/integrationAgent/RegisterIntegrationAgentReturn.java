/*
 * Builds the reply to an integration agent registration. The status is kept as text and the
 * registered service is held as given. The constructor flattens every service of every supplied
 * agent into one array of full service records. Each record carries the agent's encrypted password
 * and external identifier, with the URL and status looked up on the agent by event domain and
 * service name.
 */
package com.mitebex.apex.web.soap.integrationAgent;

import com.mitebex.apex.model.agent.integration.IntegrationAgent;
import com.mitebex.apex.model.agent.integration.IntegrationService;
import com.mitebex.apex.web.soap.SoapReturnStatus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class RegisterIntegrationAgentReturn {
	/**
	 * Holds the toString form of the status passed in, not the status object.
	 */
	private String status;

	private SoapIntegrationService soapIntegrationService;
	private SoapIntegrationServices allServices;

	public RegisterIntegrationAgentReturn(SoapReturnStatus status, SoapIntegrationService soapIntegrationService, Collection<IntegrationAgent> allAgents) {
		super();

		this.status = status.toString();
		this.soapIntegrationService = soapIntegrationService;
		
		ArrayList<SoapFullIntegrationService> sfis = new ArrayList<SoapFullIntegrationService>();
		//populate the full service list from every agent's services
		for(IntegrationAgent agent: allAgents) {
			String password = agent.getEncryptedPassword();
			// The set is created anew for each agent, so identical services under two different
			// agents both appear in the list; only repeats within one agent are skipped.
			HashSet<String> serviceSet = new HashSet<String>();
			for(IntegrationService is: agent.getServices()) {
				String domain = is.getEventDomain().getName();
				String name = is.getName();
				String url = agent.getUrl(domain, name);
				String stat = agent.getStatus(domain, name).toString();
				// The key joins domain, name, URL, status and external identifier with no
				// separator between them.
				String hashString = domain+name+url+stat+agent.getExternalIdentifier();
				if( serviceSet.contains(hashString) ) // found duplicate
					continue;
				else
					serviceSet.add(hashString);
				
				sfis.add(new SoapFullIntegrationService(domain, name, url, stat, password, agent.getExternalIdentifier()));
			}
		}
		// An empty agent collection gives a zero-length array, never null.
		SoapFullIntegrationService[] fullArray = new SoapFullIntegrationService[sfis.size()];
		this.allServices = new SoapIntegrationServices(sfis.toArray(fullArray));
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public SoapIntegrationService getSoapIntegrationService() {
		return soapIntegrationService;
	}

	public void setSoapIntegrationService(SoapIntegrationService soapIntegrationService) {
		this.soapIntegrationService = soapIntegrationService;
	}

	public SoapIntegrationServices getAllServices() {
		return allServices;
	}

	public void setAllServices(SoapIntegrationServices allServices) {
		this.allServices = allServices;
	}

	
}

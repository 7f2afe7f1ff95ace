/*
 * Builds a result object that carries a status string, the given SoapIntegrationService, and one
 * flat list of every service of every supplied agent. The constructor turns the status into text
 * with toString(). It then walks each agent and makes a SoapFullIntegrationService for each of its
 * services, holding the domain name, service name, URL, status, and the agent's encrypted password
 * and external identifier. Setters can replace any field afterwards.
 */
package com.mitebex.apex.web.soap.integrationAgent;

import com.mitebex.apex.model.agent.integration.IntegrationAgent;
import com.mitebex.apex.model.agent.integration.IntegrationService;
import com.mitebex.apex.web.soap.SoapReturnStatus;

import java.util.Collection;

public class RegisterIntegrationAgentReturn {
    private String status;
    private SoapIntegrationService soapIntegrationService;
    private SoapIntegrationServices allServices;


    public RegisterIntegrationAgentReturn(SoapReturnStatus status, SoapIntegrationService soapIntegrationService, Collection<IntegrationAgent> allAgents) {
        this.status = status.toString();
        this.soapIntegrationService = soapIntegrationService;

        // Starting from an empty array means an empty agent collection gives a zero-length list,
        // not null.
        SoapFullIntegrationService[] services = new SoapFullIntegrationService[0];

        for (IntegrationAgent agent : allAgents) {
            SoapFullIntegrationService[] temp = services;

            // Grows the array by this agent's service count and copies the earlier entries across.
            // For example, agents with 2 and then 3 services give lengths 2 and then 5.
            services = new SoapFullIntegrationService[services.length + agent.getServices().size()];
            System.arraycopy(temp, 0, services, 0, temp.length);

            String password = agent.getEncryptedPassword();

            // New entries are written from the old length onward, so the second agent above fills
            // slots 2 to 4.
            int pos = temp.length;

            for (IntegrationService service : agent.getServices()) {
                String domain = service.getEventDomain().getName();
                String name = service.getName();

                String url = agent.getUrl(domain, name);
                String stat = agent.getStatus(domain, name).toString();

                services[pos++] = new SoapFullIntegrationService(domain, name, url, stat, password, agent.getExternalIdentifier());
            }
        }

        this.allServices = new SoapIntegrationServices(services);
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

/*
 * Wraps an array of SoapFullIntegrationService entries; RegisterIntegrationAgentReturn fills it
 * through the array constructor.
 */
package com.mitebex.apex.web.soap.integrationAgent;

public class SoapIntegrationServices {
    SoapFullIntegrationService[] service;

    /**
     * The no-argument constructor leaves the array null until setService is called.
     */
    public SoapIntegrationServices() {
    }

    public SoapIntegrationServices(SoapFullIntegrationService[] service) {
        this.service = service;
    }

    public SoapFullIntegrationService[] getService() {
        return service;
    }

    public void setService(SoapFullIntegrationService[] service) {
        this.service = service;
    }
}

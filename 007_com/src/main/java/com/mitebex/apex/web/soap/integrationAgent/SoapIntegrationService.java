/*
 * Wraps an array of SoapIntegrationDomain entries in a single package-visible field.
 */
package com.mitebex.apex.web.soap.integrationAgent;

public class SoapIntegrationService {
    SoapIntegrationDomain[] domain;

    public SoapIntegrationDomain[] getDomain() {
        return domain;
    }

    public void setDomain(SoapIntegrationDomain[] domain) {
        this.domain = domain;
    }
}

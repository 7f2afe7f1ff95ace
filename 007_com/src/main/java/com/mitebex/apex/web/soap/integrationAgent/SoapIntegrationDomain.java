/*
 * Pairs a domain name with a SoapServiceList; both fields are package-visible and can be set
 * through the setters or directly.
 */
package com.mitebex.apex.web.soap.integrationAgent;

public class SoapIntegrationDomain {
    String name;
    SoapServiceList serviceList;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SoapServiceList getServiceList() {
        return serviceList;
    }

    public void setServiceList(SoapServiceList serviceList) {
        this.serviceList = serviceList;
    }
}

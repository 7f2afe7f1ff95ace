/*
 * Wraps an array of SoapService entries held in a package-visible field.
 */
package com.mitebex.apex.web.soap.integrationAgent;

public class SoapServiceList {
    SoapService[] service;

    public SoapService[] getService() {
        return service;
    }

    public void setService(SoapService[] service) {
        this.service = service;
    }
}

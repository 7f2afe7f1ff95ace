/*
 * Holds an array of APXMLService entries behind a getter and setter; it stays null until set.
 */
package com.mitebex.apex.web.soap.integrationAgent;

public class APXMLServiceList {
    private APXMLService[] services;

    public APXMLService[] getServices() {
        return services;
    }

    public void setServices(APXMLService[] services) {
        this.services = services;
    }
}

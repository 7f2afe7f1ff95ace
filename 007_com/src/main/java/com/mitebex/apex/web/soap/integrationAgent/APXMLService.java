/*
 * Names one service by domain and service name, two strings that start null and are set
 * separately, with no check that they match.
 */
package com.mitebex.apex.web.soap.integrationAgent;

/**
 * An integration service whose messages an agent asks for: event domain and service name.
 */
public class APXMLService {
	String domain;
	String serviceName;

	public APXMLService() {
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
}

/*
 * Carries one integration service as six strings. They are set either all at once by the
 * six-argument constructor or one at a time through the setters, and none of them is checked.
 */
package com.mitebex.apex.web.soap.integrationAgent;

/**
 * An integration service of an agent with everything the agent needs to serve it.
 */
public class SoapFullIntegrationService {
	String domain;
	String name;
	String url;
	String status;
	/**
	 * Held as plain text and returned as-is by getPassword.
	 */
	String password;
	String externalIdentifier;

	public SoapFullIntegrationService() {
	}

	/**
	 * Arguments are stored in the order given; all six are strings, so two swapped arguments still
	 * compile without error.
	 */
	public SoapFullIntegrationService(String domain, String name, String url, String status, String password, String externalIdentifier) {
		this.domain = domain;
		this.name = name;
		this.url = url;
		this.status = status;
		this.password = password;
		this.externalIdentifier = externalIdentifier;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getExternalIdentifier() {
		return externalIdentifier;
	}

	public void setExternalIdentifier(String externalIdentifier) {
		this.externalIdentifier = externalIdentifier;
	}
}

/*
 * Describes a service by name, URL and status, all strings that start null and are set one at a
 * time; the URL is neither parsed nor checked.
 */
package com.mitebex.apex.web.soap.integrationAgent;

/**
 * An integration service an agent registers: name, URL and status.
 */
public class SoapService {
	String name;
	String url;
	String status;

	public SoapService() {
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
}

/*
 * Pairs a service provider's identifier with its name, both as strings. The two-argument
 * constructor stores them as given, with no checks, and the empty one leaves both null until the
 * setters run.
 */
package com.mitebex.apex.web.soap;

/**
 * The service provider of a device, given by identifier and name.
 */
public class SoapUserServiceProvider {
	String identifier;
	String name;

	public SoapUserServiceProvider() {
	}

	public SoapUserServiceProvider(String identifier, String name) {
		this.identifier = identifier;
		this.name = name;
	}

	public String getIdentifier() {
		return identifier;
	}

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}

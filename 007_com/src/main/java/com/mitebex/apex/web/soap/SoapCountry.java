/*
 * Holds a numeric identifier, a name and a country code override as text. The identifier is a
 * primitive long, so it reads 0 rather than null when it was never set.
 */
package com.mitebex.apex.web.soap;

/**
 * A country of the company: its identifier, name and the country code used as override of
 * device numbers.
 */
public class SoapCountry {
	long identifier;
	String name;
	String countryCodeOverride;

	public SoapCountry() {
	}

	public long getIdentifier() {
		return identifier;
	}

	public void setIdentifier(long identifier) {
		this.identifier = identifier;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCountryCodeOverride() {
		return countryCodeOverride;
	}

	public void setCountryCodeOverride(String countryCodeOverride) {
		this.countryCodeOverride = countryCodeOverride;
	}
}

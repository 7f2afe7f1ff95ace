/*
 * Wraps an array of countries so that a SOAP response can carry them as one value.
 */
package com.mitebex.apex.web.soap;

public class SoapCountries
{
	SoapCountry[] country;

	public SoapCountries (SoapCountry[] country)
	{
		this.country = country;
	}

	public SoapCountry[] getCountry ()
	{
		return country;
	}
	public void setCountry (SoapCountry[] country)
	{
		this.country = country;
	}
}

/*
 * Holds a custom holiday's country and description as text. Both arrive through the setters, and
 * nothing checks the country against a known list.
 */
package com.mitebex.apex.web.soap;

/**
 * The country and description of a custom holiday.
 */
public class SoapHolidayDetail {
	String country;
	String description;

	public SoapHolidayDetail() {
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}

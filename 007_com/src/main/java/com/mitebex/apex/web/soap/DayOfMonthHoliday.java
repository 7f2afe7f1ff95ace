/*
 * Carries a yearly fixed-date holiday as plain fields set one by one after the no-argument
 * constructor.
 */
package com.mitebex.apex.web.soap;

/**
 * A custom holiday that falls on one day of a month every year, for example 25 December.
 */
public class DayOfMonthHoliday {
	String name;
	String description;
	/**
	 * Both identifiers are primitive longs, so an unset one reads as 0 rather than null.
	 */
	long identifier;
	long countryIdentifier;
	/**
	 * Month and day are kept as text with no range check, so any string is stored as given.
	 */
	String month;
	String day;

	public DayOfMonthHoliday() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getIdentifier() {
		return identifier;
	}

	public void setIdentifier(long identifier) {
		this.identifier = identifier;
	}

	public long getCountryIdentifier() {
		return countryIdentifier;
	}

	public void setCountryIdentifier(long countryIdentifier) {
		this.countryIdentifier = countryIdentifier;
	}

	public String getMonth() {
		return month;
	}

	public void setMonth(String month) {
		this.month = month;
	}

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}
}

/*
 * Carries a yearly weekday-based holiday as plain fields set one by one after the no-argument
 * constructor.
 */
package com.mitebex.apex.web.soap;

/**
 * A custom holiday that falls on a weekday of a week of a month every year, for example the
 * fourth Thursday of November.
 */
public class DayOfWeekHoliday {
	String name;
	String description;
	/**
	 * Both identifiers are primitive longs, so an unset one reads as 0 rather than null.
	 */
	long identifier;
	long countryIdentifier;
	/**
	 * Month, weekday and week of month are kept as text with no range or format check, so any
	 * string is stored as given.
	 */
	String month;
	String weekDay;
	String weekOfMonth;

	public DayOfWeekHoliday() {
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

	public String getWeekDay() {
		return weekDay;
	}

	public void setWeekDay(String weekDay) {
		this.weekDay = weekDay;
	}

	public String getWeekOfMonth() {
		return weekOfMonth;
	}

	public void setWeekOfMonth(String weekOfMonth) {
		this.weekOfMonth = weekOfMonth;
	}
}

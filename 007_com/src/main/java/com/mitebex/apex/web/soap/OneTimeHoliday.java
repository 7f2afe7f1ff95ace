package com.mitebex.apex.web.soap;

/**
 * Contains all the details of a one time holiday as specified by the user.
 *
 */
public class OneTimeHoliday {
	/**
	 * The identifier of this holiday.
	 */
	Long identifier;
	/**
	 * The name for the holiday.
	 */
	String name;
	/**
	 * A description for extended text to describe the holiday.
	 */
	String descriptions;
	/**
	 * The country under which this holiday falls
	 */
	Long countryIdentifier;
	/**
	 * The year in which this holiday should start
	 */
	int year;
	/**
	 * The month of the year in which the holiday should start
	 */
	String month;
	/**
	 * The day of the month on which the holiday should start
	 */
	int day;

	/**
	 * Leaves every field at its default: null for identifier, name, description, country and
	 * month, and 0 for year and day.
	 */
	public OneTimeHoliday() {

	}

	/**
	 * The description argument is stored in the descriptions field. The month is kept as text,
	 * while year and day are plain ints.
	 */
	public OneTimeHoliday(Long identifier, String name, String description, Long countryIdentifier, int year, String month, int day) {
		this.identifier = identifier;
		this.countryIdentifier = countryIdentifier;
		this.name = name;
		this.descriptions = description;
		this.year = year;
		this.month = month;
		this.day = day;
	}

	public Long getCountryIdentifier() {
		return this.countryIdentifier;
	}

	public void setCountryIdentifier(Long countryIdentifier) {
		this.countryIdentifier = countryIdentifier;
	}


	public int getDay() {
		return this.day;
	}

	public void setDay(int day) {
		this.day = day;
	}


	public String getDescriptions() {
		return this.descriptions;
	}

	public void setDescriptions(String descriptions) {
		this.descriptions = descriptions;
	}


	public Long getIdentifier() {
		return this.identifier;
	}

	public void setIdentifier(Long identifier) {
		this.identifier = identifier;
	}


	public String getMonth() {
		return this.month;
	}
	public void setMonth(String month) {
		this.month = month;
	}

	public String getName() {
		return this.name;
	}
	public void setName(String name) {
		this.name = name;
	}

	public int getYear() {
		return this.year;
	}
	public void setYear(int year) {
		this.year = year;
	}


}

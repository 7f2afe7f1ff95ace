/*
 * Holds a month and a day, both as unchecked text, plus a setValue flag that starts false. The
 * flag is stored apart from the two strings, and nothing here sets it from them.
 */
package com.mitebex.apex.web.soap;

/**
 * A holiday frequency on a day of a month: month name and day number. setValue tells whether
 * this frequency was given.
 */
public class SoapDayOfMonth {
	boolean setValue;
	String month;
	String day;

	public SoapDayOfMonth() {
	}

	public boolean isSetValue() {
		return setValue;
	}

	public void setSetValue(boolean setValue) {
		this.setValue = setValue;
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

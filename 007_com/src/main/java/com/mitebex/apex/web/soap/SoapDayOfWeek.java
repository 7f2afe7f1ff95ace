/*
 * Holds three strings, condition, day and month, plus a setValue flag that starts false. None of
 * the strings is checked, and the flag is independent of them: setting a day does not set the
 * flag.
 */
package com.mitebex.apex.web.soap;

/**
 * A holiday frequency on a weekday of a month: the condition (first, second, ..., last), the
 * day and the month. setValue tells whether this frequency was given.
 */
public class SoapDayOfWeek {
	boolean setValue;
	String condition;
	String day;
	String month;

	public SoapDayOfWeek() {
	}

	public boolean isSetValue() {
		return setValue;
	}

	public void setSetValue(boolean setValue) {
		this.setValue = setValue;
	}

	public String getCondition() {
		return condition;
	}

	public void setCondition(String condition) {
		this.condition = condition;
	}

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public String getMonth() {
		return month;
	}

	public void setMonth(String month) {
		this.month = month;
	}
}

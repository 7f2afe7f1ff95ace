/*
 * Carries a one-time shift as a text date and time plus separate hour and minute durations, filled
 * by setters or by a subclass.
 */
package com.mitebex.apex.web.soap;

/**
 * A one-time shift: start date (d/M/y), start time (H:mm) and duration.
 */
public class SoapOneTimeShift {
	/**
	 * The fields are package-private so SoapQueryGroupsOneTimeShift can fill them directly in its
	 * constructor.
	 */
	String startDate;
	String startTime;
	int durationHours;
	int durationMinutes;

	public SoapOneTimeShift() {
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public int getDurationHours() {
		return durationHours;
	}

	public void setDurationHours(int durationHours) {
		this.durationHours = durationHours;
	}

	public int getDurationMinutes() {
		return durationMinutes;
	}

	public void setDurationMinutes(int durationMinutes) {
		this.durationMinutes = durationMinutes;
	}
}

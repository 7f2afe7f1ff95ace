/*
 * Carries a holiday shift as raw text and numbers for binding. The date and time formats named in
 * the class comment are neither parsed nor enforced here.
 */
package com.mitebex.apex.web.soap;

/**
 * A holiday shift: start date (d/M/y), start time (H:mm), duration and end date (d/M/y), or
 * no end date.
 */
public class SoapHolidayShift {
	String startDate;
	String startTime;
	/**
	 * Hours and minutes are separate ints with no range check, so 1 hour and 90 minutes is stored
	 * as given and not normalized to 2 hours 30.
	 */
	int durationHours;
	int durationMinutes;
	String endDate;
	/**
	 * Nothing in this class ties noEndDate to endDate; each is stored exactly as set.
	 */
	boolean noEndDate;

	public SoapHolidayShift() {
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

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public boolean isNoEndDate() {
		return noEndDate;
	}

	public void setNoEndDate(boolean noEndDate) {
		this.noEndDate = noEndDate;
	}
}

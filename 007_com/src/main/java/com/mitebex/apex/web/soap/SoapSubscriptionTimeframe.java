/*
 * Holds a subscription's time window as strings: time zone, start date and time, a duration split
 * into hours and minutes, and a day list. The setters do not enforce anything, so callers must use
 * the two invalid-duration checks to confirm that the duration values are whole numbers.
 */
package com.mitebex.apex.web.soap;

public class SoapSubscriptionTimeframe {
	private String timeZone;
	private String startDate;
	private String startTime;
	private String durationHours;
	private String durationMinutes;
	private SoapStringDayList dayList;
	public SoapSubscriptionTimeframe() {
	}
	
	/**
	 * Converts the Integer durations with toString, so passing null for either duration throws a
	 * NullPointerException.
	 */
	public SoapSubscriptionTimeframe(String timeZone, String startDate, String startTime, Integer durationHours, Integer durationMinutes, SoapStringDayList dayList) {
		this.timeZone = timeZone;
		this.startDate = startDate;
		this.startTime = startTime;
		this.durationHours = durationHours.toString();
		this.durationMinutes = durationMinutes.toString();
		this.dayList = dayList;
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
	public String getTimeZone() {
		return timeZone;
	}
	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}
	public SoapStringDayList getDayList() {
		return dayList;
	}
	public void setDayList(SoapStringDayList dayList) {
		this.dayList = dayList;
	}
	public String getDurationHours() {
		return durationHours;
	}
	public void setDurationHours(String durationHours) {
		this.durationHours = durationHours;
	}
	public String getDurationMinutes() {
		return durationMinutes;
	}
	public void setDurationMinutes(String durationMinutes) {
		this.durationMinutes = durationMinutes;
	}
	
	// Caught exceptions are logged by the ExceptionLogging aspect.
	public boolean invalidDurationHours() {
		// Integer.parseInt rejects null as well as non-numeric text, so an unset duration reports
		// invalid; "-3" and "999" pass because only the format is checked, not the range.
		try{
			Integer.parseInt(durationHours);
		}
		catch(Exception e) {
			return true;
		}
		return false;
	}
	public boolean invalidDurationMinutes() {
		try{
			Integer.parseInt(durationMinutes);
		}
		catch(Exception e) {
			return true;
		}
		return false;
	}
}

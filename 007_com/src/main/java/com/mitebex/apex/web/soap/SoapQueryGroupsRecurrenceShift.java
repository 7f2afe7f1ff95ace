/*
 * Converts a repeating coverage timeframe into a SOAP recurring shift: start time, duration,
 * weekdays, recurrence rule and holiday settings. The constructor wraps the timeframe's pattern in
 * a RecurringScheduleView built in the timeframe's time zone. That view supplies the start time,
 * the hours, the minutes and the recurrence. The holiday flags come directly from the timeframe,
 * and site holidays are attached only when the owner has a site.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.web.view.time.RecurringScheduleView;

public class SoapQueryGroupsRecurrenceShift{
	
	String startTime;
	int durationHours;
	int durationMinutes;
	
	SoapDayList dayList;
	SoapRecurrence recurrence;
	SoapActiveHolidays activeHolidays;
	boolean includeHolidays;
	boolean excludeHolidays;
	
	public SoapQueryGroupsRecurrenceShift(CoverageTimeframe timeframe) {
		
		// This field stays null unless the owner has a site.
		activeHolidays = null;
		
		// The cast requires a RepeatingPattern. SoapQueryGroupsTimeframe uses this class only for
		// timeframes that are neither one-time nor holiday-container schedules.
		RepeatingPattern pattern = (RepeatingPattern) timeframe.getRepeatingPattern();

		RecurringScheduleView recurringSchedule = new RecurringScheduleView(
						timeframe.getTimeZone().getTimeZone(), pattern);
		
		this.startTime 			= recurringSchedule.getStartTime();
		this.durationHours 		= recurringSchedule.getInitialHourDuration();
		this.durationMinutes 	= recurringSchedule.getInitialMinuteDuration();
		this.includeHolidays 	= timeframe.isIncludeSiteHolidays();
		// The two flags are set as opposites. For example, a timeframe that includes site holidays
		// yields includeHolidays true and excludeHolidays false.
		this.excludeHolidays 	= !timeframe.isIncludeSiteHolidays();
		// Day flags are passed in order from Sunday through Saturday.
		this.dayList 			= new SoapDayList(
										pattern.isOnSunday(), 
										pattern.isOnMonday(),
										pattern.isOnTuesday(),
										pattern.isOnWednesday(),
										pattern.isOnThursday(),
										pattern.isOnFriday(),
										pattern.isOnSaturday());
		this.recurrence 		= new SoapRecurrence(recurringSchedule);
		
		Site site = timeframe.getOwner().getSite();
		if(site != null) {
			// The site's holidays are passed with a null second argument.
			this.activeHolidays = new SoapActiveHolidays(site.getSiteHolidays(), null);
		}
	}
	
	
	public SoapActiveHolidays getActiveHolidays() {
		return this.activeHolidays;
	}
	
	public void setActiveHolidays(SoapActiveHolidays activeHolidays) {
		this.activeHolidays = activeHolidays;
	}

	public SoapDayList getDayList() {
		return dayList;
	}

	public void setDayList(SoapDayList dayList) {
		this.dayList = dayList;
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

	public boolean isExcludeHolidays() {
		return excludeHolidays;
	}

	public void setExcludeHolidays(boolean excludeHolidays) {
		this.excludeHolidays = excludeHolidays;
	}

	public boolean isIncludeHolidays() {
		return includeHolidays;
	}
	public void setIncludeHolidays(boolean includeHolidays) {
		this.includeHolidays = includeHolidays;
	}
	public SoapRecurrence getRecurrence() {
		return recurrence;
	}
	public void setRecurrence(SoapRecurrence recurrence) {
		this.recurrence = recurrence;
	}
	public String getStartTime() {
		return startTime;
	}
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
}

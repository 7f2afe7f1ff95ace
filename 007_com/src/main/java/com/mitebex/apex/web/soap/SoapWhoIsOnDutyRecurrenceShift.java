/*
 * Describes a repeating timeframe as a recurring shift for a SOAP reply. A RecurringScheduleView,
 * built in the timeframe's own time zone, reads the repeating pattern for the start time, the
 * initial duration split into hours and minutes, and the recurrence. The constructor also copies
 * the pattern's seven weekday flags and records whether site holidays are included. Holidays
 * active in the requested range are added only when the owning coverage has a site.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.web.view.time.RecurringScheduleView;

public class SoapWhoIsOnDutyRecurrenceShift {
	
	String startTime;
	int durationHours;
	int durationMinutes;	
	SoapDayList dayList;
	SoapRecurrence recurrence;	
	boolean includeHolidays;
	boolean excludeHolidays;
	SoapActiveHolidays activeHolidays = new SoapActiveHolidays();

	
	public SoapWhoIsOnDutyRecurrenceShift(CoverageTimeframe timeframe,
			DateRange dateRange,
			TimeZone gmtTimeZone){
		
    	// The timeframe must hold a RepeatingPattern; any other pattern type throws
    	// ClassCastException at this cast.
    	RepeatingPattern pattern = (RepeatingPattern) timeframe.getRepeatingPattern();    	
    	RecurringScheduleView recurringSchedule = new RecurringScheduleView (timeframe.getTimeZone().getTimeZone(), pattern);
    	startTime = recurringSchedule.getStartTime();
    	durationHours = recurringSchedule.getInitialHourDuration();
    	durationMinutes = recurringSchedule.getInitialMinuteDuration();    	
    	includeHolidays = timeframe.isIncludeSiteHolidays();
    	// Both flags come from the same setting, so includeHolidays and excludeHolidays are always
    	// opposites.
    	excludeHolidays = !timeframe.isIncludeSiteHolidays();
    	// The weekday flags are passed in Sunday-to-Saturday order.
    	dayList = new SoapDayList(pattern.isOnSunday(), pattern.isOnMonday(), 
    							pattern.isOnTuesday(), pattern.isOnWednesday(), 
    							pattern.isOnThursday(), pattern.isOnFriday(), 
    							pattern.isOnSaturday());
		recurrence = new SoapRecurrence(recurringSchedule);

		// With no site, activeHolidays keeps its empty default instance, so the getter returns
		// null only if a caller sets null.
		Site site = timeframe.getOwner().getSite();
    	if (site != null) {
    		activeHolidays = new SoapActiveHolidays(site.getSiteHolidays(), dateRange);
    	}
	}
	
	public SoapActiveHolidays getActiveHolidays() {
		return activeHolidays;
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

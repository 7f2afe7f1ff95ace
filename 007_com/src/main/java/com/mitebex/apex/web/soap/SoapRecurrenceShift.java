/*
 * Groups the parts of a recurring shift into one bindable bean: the start time and duration, the
 * weekday list, and a nested SoapRecurrence. Each part is filled only through its setter.
 */
package com.mitebex.apex.web.soap;

/**
 * A recurring shift: start time (H:mm), duration, the days it recurs on, its recurrence and
 * whether site holidays are included or excluded (exactly one of the two).
 */
public class SoapRecurrenceShift {
	String startTime;
	int durationHours;
	int durationMinutes;
	/**
	 * The nested objects are stored by reference and stay null until set.
	 */
	SoapDayList dayList;
	SoapRecurrence recurrence;
	/**
	 * includeHolidays and excludeHolidays are separate flags. This class does not enforce that
	 * exactly one is true, so both or neither can be stored.
	 */
	boolean includeHolidays;
	boolean excludeHolidays;

	public SoapRecurrenceShift() {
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

	public SoapDayList getDayList() {
		return dayList;
	}

	public void setDayList(SoapDayList dayList) {
		this.dayList = dayList;
	}

	public SoapRecurrence getRecurrence() {
		return recurrence;
	}

	public void setRecurrence(SoapRecurrence recurrence) {
		this.recurrence = recurrence;
	}

	public boolean isIncludeHolidays() {
		return includeHolidays;
	}

	public void setIncludeHolidays(boolean includeHolidays) {
		this.includeHolidays = includeHolidays;
	}

	public boolean isExcludeHolidays() {
		return excludeHolidays;
	}

	public void setExcludeHolidays(boolean excludeHolidays) {
		this.excludeHolidays = excludeHolidays;
	}
}

/*
 * Checks the recurring shift of a SoapCoverageParameter and copies each accepted value into a
 * RepeatingPattern rule or a RecurringCoverageScheduleView. Each check reads
 * coverage.getRecurringShift() and writes its target only when the value passes, so coverage, rule
 * and the view must be set before any check runs. setRecurrence runs the recurrence checks in a
 * fixed order and returns the first failing code, or OK. getSchedule builds the recurrence rule on
 * the view before returning the inherited schedule.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.model.time.ScheduleFrequency;
import com.mitebex.apex.web.view.time.RecurringCoverageScheduleView;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Calendar;

public class RecurringCoverageService extends CoverageService {
	/**
	 * These are the result codes of setRecurrence; OK, 0, means every check passed.
	 */
	public static final int INVALID_START_DATE = 1;
	public static final int INVALID_FREQUENCY = 2;
	public static final int INVALID_REPEATING_PATTERN = 3;
	public static final int INVALID_INTERVAL = 4;
	public static final int INVALID_END_DATE = 5;
	public static final int START_DATE_GREATER_THAN_END_DATE = 6;
	public static final int INVALID_OCCURRENCES = 7;
	public static final int OK = 0;

	RepeatingPattern rule;
	RecurringCoverageScheduleView recurringCoverage;
	
	/**
	 * Every field is left unset here, yet the checks read coverage and write to rule and the view,
	 * so those must be assigned before use.
	 */
	public RecurringCoverageService() {
		
	}

	public RecurringCoverageService(CoverageTimeframe schdule, SoapCoverageParameter coverage, RepeatingPattern rule,
			RecurringCoverageScheduleView recurring) {
		this.schedule = schdule;
		this.coverage = coverage;
		this.rule = rule;
		this.recurringCoverage = recurring;
	}
	
	/**
	 * Copies all seven weekday flags from the shift's day list onto the rule, without checking
	 * that any day is chosen.
	 */
	public void setDayList() {
		rule.setOnFriday(coverage.getRecurringShift().getDayList().isFriday());
		rule.setOnMonday(coverage.getRecurringShift().getDayList().isMonday());
		rule.setOnSaturday(coverage.getRecurringShift().getDayList().isSaturday());
		rule.setOnSunday(coverage.getRecurringShift().getDayList().isSunday());
		rule.setOnThursday(coverage.getRecurringShift().getDayList().isThursday());
		rule.setOnTuesday(coverage.getRecurringShift().getDayList().isTuesday());
		rule.setOnWednesday(coverage.getRecurringShift().getDayList().isWednesday());
	}


	public boolean isStartDateValid() {
		String startDate = coverage.getRecurringShift().getRecurrence().getStartDate();
		// Dates are parsed with d/M/y, which is day first, then month, then year.
		if (isDateValid(startDate, "d/M/y")) {
			return true;
		}
		return false;
	}
	
	public boolean isFrequencyValid() {
		// Validate frequency
		try {
			// Only MONTHLY, WEEKLY or DAILY, in any case, are accepted, and the upper-cased text
			// is then mapped onto ScheduleFrequency. A null frequency throws inside the try and is
			// reported as invalid, as is any name that valueOf rejects.
			String scheduleFrequency = coverage.getRecurringShift().getRecurrence().getFrequency().toUpperCase();
			if (!scheduleFrequency.equalsIgnoreCase("MONTHLY")
					&& !scheduleFrequency.equalsIgnoreCase("WEEKLY")
					&& !scheduleFrequency.equalsIgnoreCase("DAILY")) {
				return false;
			}
			rule.setFrequency(ScheduleFrequency.valueOf(scheduleFrequency));
		} catch (Exception e) {
			return false;
		}
		return true;
	}


	// 0 = valid, 1 = not a number, 2 = out of range
	public int isOccurencesValid(final String occurences) {
		// Input such as "abc" or null fails parsing and returns 1. "0" or "10000" returns 2. "12"
		// sets the rule count to 12, sets end type 2 and returns 0.
		try {
			if (Integer.valueOf(occurences) <= 0
					|| Integer.valueOf(occurences) > 9999) {
				return 2;
			}
			rule.setCount(Integer.valueOf(occurences));
			recurringCoverage.setRecurrenceEndType(2);
		}catch (Exception e) {
			return 1;
		}
		return 0;
	}
	
	
	public boolean isInclude0rExcludeHolidaysValid() {
		// Exactly one of include and exclude must be set, so both or neither fail. On success the
		// view's flag is 1 for include and 0 for exclude.
		if (!(coverage.getRecurringShift().isIncludeHolidays() ^ coverage.getRecurringShift().isExcludeHolidays())) {
			return false;
		}else {
			if (coverage.getRecurringShift().isIncludeHolidays()) {
				recurringCoverage.setIncludeSiteHolidays(1);
			}else {
				recurringCoverage.setIncludeSiteHolidays(0);
			}		
			return true;
		}
	}
	
	
	public boolean isIntervalValid() {
		int interval = coverage.getRecurringShift().getRecurrence().getInterval();
		// The interval must be between 1 and 99 inclusive; an out-of-range value leaves the rule's
		// interval unchanged.
		if(Integer.valueOf(interval) >= 1 && Integer.valueOf(interval) <= 99){
			rule.setInterval(coverage.getRecurringShift().getRecurrence().getInterval());
		}else {
			return false;
		}
		return true;
	}
	
	/**
	 * Checks run in this order: start date, frequency, then the end condition (no end, an until
	 * date or an occurrence count), then interval. Earlier checks may already have written to the
	 * rule and the view when a later one fails.
	 */
	public int setRecurrence() {
		
		if (!isStartDateValid()) {
			return INVALID_START_DATE;
		}
		if (!isFrequencyValid()) {
			return INVALID_FREQUENCY;
		}
		if (coverage.getRecurringShift().getRecurrence().isNoEndDate()) {
			// End type 0 marks a recurrence with no end, and forever is set from the same true
			// flag.
			recurringCoverage.setRecurrenceEndType(0);
			recurringCoverage.setForever(coverage.getRecurringShift().getRecurrence().isNoEndDate());
		}else {
			String startDate = coverage.getRecurringShift().getRecurrence().getStartDate();
			String endDate = coverage.getRecurringShift().getRecurrence().getEndDate();
			if (!StringUtility.isEmptyString(endDate)) {
				if (isDateValid(endDate, "d/M/y")) {
					// Both dates parse to the start of their day, so an end date equal to the
					// start date also fails; the end must be strictly later.
					if (parseDate(endDate, "d/M/y").compareTo(parseDate(startDate, "d/M/y")) <= 0) {
						return START_DATE_GREATER_THAN_END_DATE;
					} else {
						Calendar cal = buildDate(endDate, "GMT", "d/M/y");
						recurringCoverage.setFormattedUntilDate(getDate(cal));
						// End type 1 marks an until date, while a count gives 2 and no end gives
						// 0.
						recurringCoverage.setRecurrenceEndType(1);
					}
				} else {
					return INVALID_END_DATE;
				}
			}else {
				// A blank end date falls back to the occurrence count. A non-number maps to
				// INVALID_REPEATING_PATTERN and an out-of-range count to INVALID_OCCURRENCES.
				switch (isOccurencesValid(coverage.getRecurringShift().getRecurrence().getOccurrences())) {
				case 1:
					return INVALID_REPEATING_PATTERN;
				case 2:
					return INVALID_OCCURRENCES;
				default:
					break;
				}
			}
		}
		if (!isIntervalValid()) {
			return INVALID_INTERVAL;
		}	
		return OK;
	}
	
	public boolean isStartTimeValid() {
		if (super.isTimeValid(coverage.getRecurringShift().getStartTime())){
			return true;
		}
		return false;
	}
	
	public void setStartDateTime() {
		// Joins the start date and start time with a space and parses them in GMT with d/M/y
		// HH:mm, so the time must use a 24-hour clock. Both strings must be non-null, since they
		// are trimmed.
		String dateTime = coverage.getRecurringShift().getRecurrence().getStartDate().trim() + " " + coverage.getRecurringShift().getStartTime().trim();
		Calendar gmtCal = buildDate(dateTime, "GMT" ,"d/M/y" + " HH:mm");
		recurringCoverage.setInitialStartDate(getDate(gmtCal));
		recurringCoverage.setInitStartDateTimeHour(getHour(gmtCal));
		recurringCoverage.setInitStartDateTimeMinute(getMinute(gmtCal));
	}

	public boolean isDurationValid() {
		int hour = coverage.getRecurringShift().getDurationHours();
		int minutes = coverage.getRecurringShift().getDurationMinutes();
		// CoverageService decides whether the hour and minute pair is valid; only a valid pair is
		// copied to the view.
		if (super.isDurationValid(hour, minutes)) {
			recurringCoverage.setInitialHourDuration(hour);
			recurringCoverage.setInitialMinuteDuration(minutes);
		}else {
			return false;
		}
		return true;
	}
	
	public RecurringCoverageScheduleView getRecurringCoverage() {
		return recurringCoverage;
	}

	public void setRecurringCoverage(RecurringCoverageScheduleView recurringCoverage) {
		this.recurringCoverage = recurringCoverage;
	}

	public CoverageTimeframe getSchedule() {
		// Every call rebuilds the recurrence rule on the view first, so the view must be set and
		// filled in before the schedule is read.
		recurringCoverage.buildRecurrenceRule();
		return schedule;
	}

	public void setSchedule(CoverageTimeframe schedule) {
		this.schedule = schedule;
	}

	
}

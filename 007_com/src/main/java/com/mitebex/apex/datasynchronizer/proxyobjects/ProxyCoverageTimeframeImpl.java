package com.mitebex.apex.datasynchronizer.proxyobjects;

import com.mitebex.apex.datasynchronizer.exceptions.TelviRoBadModelObjectException;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoInvalidHHmmException;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoInvalidyyyyMMddException;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.time.CoverageTimeframeImpl;
import com.mitebex.apex.model.time.DateRule;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.model.time.ScheduleFrequency;
import com.mitebex.apex.model.time.ScheduleImplUtil;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Schedule information is pretty complex object, and needs specialized setter/getter APIs to update it. The schedule also has constraints that only has at most
 * one repeating pattern. This proxy extends from AbstractCoverageTimeframeProxy providing API to access a Schedule object that has at most one repeating pattern. The proxy is responsible for service state
 * fields such as startDate, which corresponds with the startDate in the repeating pattern of Schedule.
 * 
 */
public class ProxyCoverageTimeframeImpl extends AbstractCoverageTimeframeProxy {
	/**
	 * This is the field name used when reporting day pattern errors.
	 */
	public static final String DAY_LIST_FIELD = "day_pattern";

	// -----------------------------------------------------------------------------------------
	// API State attributes
	// -----------------------------------------------------------------------------------------
	/** This setter/getter attribute should be of type of List<Integer> but for convenience it is in a string format of week day names separated by comma. */
	private String dayPattern;

	// -----------------------------------------------------------------------------------------
	// Construction methods and helpers
	// -----------------------------------------------------------------------------------------
	/**
	 * Default constructor.
	 */
	public ProxyCoverageTimeframeImpl() {
		// A new schedule gets exactly one repeating pattern, so the pattern-based getters and
		// setters have something to work on.
		setSchedule(new CoverageTimeframeImpl());
		getSchedule().addIncludeRule(new RepeatingPattern());
	}

	/**
	 * This constructor is used when an existing schedule is loaded from database and we wan't surface the detail schedule information to the service layer via a ProxyCoverageTimeframeImpl object. Our
	 * assumption is that the input Schedule include at most one repeating pattern.
	 * 
	 * @param Schedule
	 *            the Schedule object that has at most one repeating pattern.
	 */
	public ProxyCoverageTimeframeImpl(CoverageTimeframeImpl Schedule) {
		// One-time schedules are rejected before the schedule is attached.
		if (Schedule.isOneTimeSchedule()) {
			// Does not support CoverageTimeframe objects that are one time only.
			throw new TelviRoBadModelObjectException("Only Schedule with one repeating pattern is supported.");
		}

		setSchedule(Schedule);
		RepeatingPattern objectRepeatingPattern = getObjectRepeatingPattern();
		// Both constructors make sure a pattern exists, so later calls to
		// getObjectRepeatingPattern() return non-null as long as the rules are not changed
		// afterwards.
		if (objectRepeatingPattern == null) {
			throw new TelviRoBadModelObjectException("Only Schedule with one repeating pattern is supported.");
		}
		// caller assume that a proxy populated with an existing object also contains all the state information. Therefore we need to initialize the proxy here.
		retrieveInternalState();
	}

	@Override
	public void buildSchedule() {
		// An owner is required because the schedule's time zone is taken from the owner's time
		// zone.
		Group owner = getOwningGroup();
		if (owner == null) {
			throw new TelviRoBadModelObjectException("Cannot build Schedule that has no owner.");
		}
		TimeZone objectTimeZone = getObjectTimeZone(owner);

		RepeatingPattern rp = getObjectRepeatingPattern();
		rp.setTimeZone(owner.getTimezone().getTimeZone());

		// set details to the repeating pattern
		setDayListToObject(rp);
		Calendar initialStartDate = setStartDateToObject(rp, objectTimeZone);
		// Order matters: the duration is added to the calendar returned by the start-date step, so
		// that step must run first.
		setDurationToObject(rp, initialStartDate);
		setRecurrenceEndToObject(rp, objectTimeZone);
	}

	@SuppressExceptionLogging
	protected void setDayListToObject(RepeatingPattern rp) {
		try {
			List<Integer> dayList = ScheduleImplUtil.getJavaCalendarIntegerListFromWeekDayNames(getDayPattern(), ",");
			rp.setDayList(dayList);
		}
		catch (Exception e) {
			throwProxyFieldException(DAY_LIST_FIELD, getDayPattern(), e.getMessage());
		}
	}

	@SuppressExceptionLogging
	protected Calendar setStartDateToObject(RepeatingPattern rp, TimeZone objectTimeZone) {
		try {
			// pull day time zone calendar
			Calendar initialStartDate = Calendar.getInstance(objectTimeZone);

			if (getStartDate() == null) {
				// if startDate is not provided in service fields, we default it to today.
				Calendar today = Calendar.getInstance(objectTimeZone);
				today.setTime(new Date());

				// The formatter is shared, and other methods switch it to HH:mm, so its pattern
				// and calendar are set again before each use.
				formatter.applyPattern("yyyy/MM/dd");
				formatter.setCalendar(today);
				// A missing start date defaults to today in the schedule's zone. It is stored as
				// yyyy/MM/dd text so it goes through the same setDateTime parsing as a supplied
				// date.
				setStartDate(formatter.format(today.getTime()));

			}

			// set the date fields of the day in time zone calendar, the startTime will not interfere with this operation.
			initialStartDate = setDateTime(initialStartDate, getStartDate(), getStartTime());

			// set the start date to the repeating pattern
			rp.setInitialStartDate(initialStartDate.getTime());

			// return day in time zone calendar so the duration can be applied to it.
			return initialStartDate;
		}
		catch (Exception e) {
			if (e instanceof TelviRoInvalidyyyyMMddException) {
				throwProxyFieldException("start_date", getStartDate(), e.getMessage());
			}
			else if (e instanceof TelviRoInvalidHHmmException) {
				throwProxyFieldException("start_time", getStartTime(), e.getMessage());
			}
			// Only date and time parse errors are reported against a field here. Any other
			// exception gives null.
			return null;
		}
	}

	@SuppressExceptionLogging
	protected void setDurationToObject(RepeatingPattern rp, Calendar initialStartDate) {
		try {
			// Cloned so the end date is worked out on a copy and the start calendar handed in is
			// left unchanged.
			Calendar initialEndDate = (Calendar) initialStartDate.clone();
			long durationInMillis = ScheduleImplUtil.parseHourMinute(getDuration());
			// The cast to int caps the duration at Integer.MAX_VALUE milliseconds, about 596
			// hours. Assuming parseHourMinute yields milliseconds, a duration of 02:30 adds
			// 9,000,000.
			initialEndDate.add(Calendar.MILLISECOND, (int) durationInMillis);
			rp.setInitialEndDate(initialEndDate.getTime());
		}
		catch (Exception e) {
			throwProxyFieldException("duration", getDuration(), e.getMessage());
		}
	}

	@SuppressExceptionLogging
	protected void setRecurrenceEndToObject(RepeatingPattern rp, TimeZone objectTimeZone) {
		// Set the recurrence end time. We support date based ending or integer based repeat count.
		boolean recognized = false;
		try {
			String recurrenceEnd = getRecurrenceEnd();
			// The empty check must come before the digits pattern, because "[0-9]*" also matches
			// "" and parseInt("") would fail.
			if (StringUtility.isEmptyString(recurrenceEnd)) {
				// If recurrence end is null, we will not set end date to RepeatingPattern meaning the range never ends.
				rp.setCount(null);
				rp.setUntil(null);
				recognized = true;
			}
			else if (recurrenceEnd.matches("[0-9]{4}/[0-9]{2}/[0-9]{2}")) {
				// if recurrenceEnd is in a date format of yyyy/MM/dd, then its corresponding startTime can be parsed into a date in site time zone.
				Calendar finalEndDate = Calendar.getInstance(objectTimeZone);
				// The until instant is the end date at the start time of day, in the schedule's
				// zone.
				finalEndDate = setDateTime(finalEndDate, recurrenceEnd, getStartTime());
				rp.setCount(null);
				rp.setUntil(finalEndDate.getTime());
				recognized = true;
			}
			else if (recurrenceEnd.matches("[0-9]*")) {
				// if recurrenceEnd is an integer, then it means the repeating pattern has a set count. Meaning the repeating pattern will repeat this number of times then stops.
				rp.setCount(Integer.parseInt(getRecurrenceEnd()));
				rp.getCount();
				recognized = true;
			}

		}
		catch (Exception e) {
			throwProxyFieldException("recurrence_end", getRecurrenceEnd(), e.getMessage());
		}

		// if recurrenceEnd not in either format, will throw exception to warn of bad set operation.
		if (!recognized) {
			throwProxyFieldException("recurrence_end", getRecurrenceEnd(),
					"Cannot parse Recurrence end: End should be a date in the format of yyyy/MM/dd or a integer representing the repeat count or null meaning the coverage has no end.");
		}

	}

	/**
	 * Parses the repeating pattern in the schedule object into the state attributes. With the internal state parsed, the caller can
	 * call the regular getters to retrieve information about the repeating pattern in the Schedule.
	 */
	@Override
	protected void retrieveInternalState() {

		// retrieve the schedule time zone so the repeating pattern dates are displayed in that time.
		OrgTimeZone scheduleTimeZone = getSchedule().getTimeZone();
		// Without a zone the stored instants cannot be turned back into yyyy/MM/dd and HH:mm text.
		if (scheduleTimeZone == null) {
			throw new TelviRoBadModelObjectException("Schedule object is missing is not associated to a time zone.");
		}
		com.mitebex.apex.model.location.TimeZone objectTimeZone = scheduleTimeZone.getTimeZone();

		// get the repeating pattern
		Date startDate = getObjectRepeatingPattern().getInitialStartDate();
		Calendar startCal = Calendar.getInstance(objectTimeZone);
		startCal.setTime(startDate);
		// The formatter's calendar supplies the zone, so the start date and time are shown in the
		// schedule's zone and not the JVM default.
		formatter.setCalendar(startCal);

		// retrieve the start date
		formatter.applyPattern("yyyy/MM/dd");
		setStartDate(formatter.format(startCal.getTime()));

		// retrieve the start time
		formatter.applyPattern("HH:mm");
		setStartTime(formatter.format(startCal.getTime()));

		// this code does not take DayList into concern. DayList are handled below.
		RepeatingPattern rp = getObjectRepeatingPattern();

		// retrieve and set duration
		setDuration(rp.getInitialDurationAsHoursMinutes());

		// retrieve all the set day of weeks
		StringBuilder dayPattern = new StringBuilder();
		List<Integer> dayList = rp.getDayList();
		// For an empty day list lastIndex is -1, so the loop never runs and the pattern becomes
		// "".
		int lastIndex = dayList.size() - 1;
		for (int i = 0; i < dayList.size(); i++) {
			dayPattern.append(ScheduleImplUtil.getWeekDayName(dayList.get(i)));
			if (i < lastIndex) {
				// The names are joined with "," to match the separator setDayListToObject parses.
				// Three days give two commas.
				dayPattern.append(",");
			}
		}
		setDayPattern(dayPattern.toString());

		// retrieve the ending pattern
		setRecurrenceEnd(retrieveRecurrenceEnd(rp, objectTimeZone));
	}

	/**
	 * Retrieve the repeating pattern ending pattern and return in a string format. Note that for DateRule based End Date, the date is formated in the given time zone.
	 * 
	 * @param rp
	 *            repeating pattern, expected not null.
	 * @param objectTimeZone
	 *            schedule time zone, expected not null
	 * @return the recurrence end date either in yyyy/MM/dd format or an integer value, or empty string meaning no end date.
	 */
	protected String retrieveRecurrenceEnd(RepeatingPattern rp, com.mitebex.apex.model.location.TimeZone objectTimeZone) {
		// An empty string means the pattern repeats forever. This is the same value
		// setRecurrenceEndToObject reads back as "no end", so a load-and-save round trip keeps it.
		String endDateString = "";
		// if repeating pattern is set to repeat forever, there is no end.
		if (rp.isUntilForever()) {
		}
		// if the repeating pattern persists up to a number
		else if (rp.isUntilCount()) {
			// set the recurrence end to the count
			endDateString = Integer.toString(rp.getCount());
		}
		// if the repeating pattern is set to end at an exact date.
		else if (rp.isUntilDate()) {
			formatter.applyPattern("yyyy/MM/dd");

			Calendar endCal = Calendar.getInstance(objectTimeZone);
			endCal.setTime(rp.getUntil());
			formatter.setCalendar(endCal);
			endDateString = formatter.format(endCal.getTime());
		}
		else {
			// The pattern is neither forever, count-limited nor date-limited.
			throw new TelviRoBadModelObjectException("The repeating pattern in Schedule does not have a proper ending. (Forever, Count or concrete End Date)");
		}
		return endDateString;
	}

	/**
	 * Return the repeating pattern in Schedule as there should be at most one of it.
	 * 
	 * @return the repeating pattern found in Schedule, can be null if Schedule does not have one.
	 */
	protected RepeatingPattern getObjectRepeatingPattern() {
		RepeatingPattern rp = null;
		// Returns null when there is no repeating pattern and throws when there is more than one.
		for (DateRule dr : getSchedule().getIncludedRules()) {
			if (dr instanceof RepeatingPattern) {
				if (rp == null) {
					rp = (RepeatingPattern) dr;
				}
				else {
					throw new TelviRoBadModelObjectException("Only Schedule with one repeating pattern is supported.");
				}
			}
		}
		return rp;
	}

	// -----------------------------------------------------------------------------------------
	// Getter and Setters
	// -----------------------------------------------------------------------------------------
	public String getDayPattern() {
		return dayPattern;
	}

	public void setDayPattern(String dayPattern) {
		this.dayPattern = dayPattern;
	}

	public ScheduleFrequency getFrequency() {
		return getObjectRepeatingPattern().getFrequency();
	}

	public void setFrequency(ScheduleFrequency frequency) {
		getObjectRepeatingPattern().setFrequency(frequency);
	}

	public int getInterval() {
		return getObjectRepeatingPattern().getInterval();
	}

	public void setInterval(int interval) {
		getObjectRepeatingPattern().setInterval(interval);
	}

	public boolean isIncludeSiteHolidays() {
		return getSchedule().getRules().isIncludeSiteHolidays();
	}

	public void setIncludeSiteHolidays(boolean includeSiteHolidays) {
		getSchedule().getRules().setIncludeSiteHolidays(includeSiteHolidays);
		// The site is copied into the rules only when the owner has one. Otherwise the rules keep
		// whatever site they already had.
		if(getSchedule().getOwner().getSite() != null) {
			getSchedule().getRules().setSite(getSchedule().getOwner().getSite());
		}
	}

}

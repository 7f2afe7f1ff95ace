/*
 * Converts a one-time coverage timeframe into form fields and back again. The constructor reads
 * the schedule's start and end through setInternalState, and the form setters then overwrite the
 * fields. buildOneTimeSchedule parses the fields and writes the new range into the same schedule
 * object. All formatting and parsing use the schedule's zone, so a stored instant shows the same
 * wall-clock time to every viewer.
 */
package com.mitebex.apex.web.view.time;

import com.mitebex.apex.model.time.CoverageTimeframe;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * View of a one-time schedule: the start date ("yyyy/MM/dd"), the start hour ("HH") and minute
 * ("mm"), all in the schedule's own time zone, and the duration in hours and minutes. It reads
 * these from the schedule's single date range when built, and buildOneTimeSchedule writes them
 * back as that range.
 */
public class OneTimeScheduleView {

	private CoverageTimeframe schedule;
	private TimeZone timeZone;

	private String startDate;
	private String startTimeHour;
	private String startTimeMinute;
	private Integer hourDuration;
	private Integer minuteDuration;

	public OneTimeScheduleView(CoverageTimeframe schedule) {
		this.schedule = schedule;
		// The schedule and its time zone must be non-null.
		this.timeZone = schedule.getTimeZone().getTimeZone();
		// Fills the form fields at once, so the getters return the stored range before any setter
		// is used.
		setInternalState();
	}

	/**
	 * Fills the form values from the schedule's range. A schedule without a start keeps them
	 * null.
	 */
	public void setInternalState() {
		Date start = schedule.getStartDate();
		Date end = schedule.getEndDate();
		if (start == null) {
			return;
		}
		startDate = format("yyyy/MM/dd", start);
		startTimeHour = format("HH", start);
		startTimeMinute = format("mm", start);
		// Integer division drops seconds and milliseconds. A start at 09:30 and an end at 11:15
		// give 105 minutes, so 1 hour and 45 minutes. With no end, both parts are 0.
		long minutes = end == null ? 0 : (end.getTime() - start.getTime()) / 60000L;
		hourDuration = Integer.valueOf((int) (minutes / 60));
		minuteDuration = Integer.valueOf((int) (minutes % 60));
	}

	/**
	 * Sets the schedule's single range from the start date, hour and minute (read in the
	 * schedule's time zone) and the duration, and returns the schedule.
	 */
	public CoverageTimeframe buildOneTimeSchedule() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		formatter.setTimeZone(timeZone);
		// The ParsePosition overload returns null instead of throwing when the text does not
		// match, for example when a field is still null and the text reads "null".
		Date start = formatter.parse(startDate + " " + startTimeHour + ":" + startTimeMinute, new ParsePosition(0));
		if (start == null) {
			throw new IllegalArgumentException("Start date and time must match yyyy/MM/dd HH:mm");
		}
		Calendar cal = Calendar.getInstance(timeZone);
		cal.setTime(start);
		// The duration is added on a calendar in the schedule's zone. A start of 09:30 plus 1 hour
		// and 45 minutes ends at 11:15.
		cal.add(Calendar.HOUR_OF_DAY, hourDuration.intValue());
		cal.add(Calendar.MINUTE, minuteDuration.intValue());
		schedule.setIncludedDateRange(start, cal.getTime());
		return schedule;
	}

	private String format(String pattern, Date date) {
		// A new formatter is made for each call and set to the schedule's zone, so values show the
		// schedule's wall-clock time rather than the server's.
		SimpleDateFormat formatter = new SimpleDateFormat(pattern);
		formatter.setTimeZone(timeZone);
		return formatter.format(date);
	}

	public CoverageTimeframe getSchedule() {
		return schedule;
	}

	public TimeZone getTimeZone() {
		return timeZone;
	}

	public String getStartDate() {
		return startDate;
	}

	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	public String getStartTimeHour() {
		return startTimeHour;
	}

	public void setStartTimeHour(String startTimeHour) {
		this.startTimeHour = startTimeHour;
	}

	public String getStartTimeMinute() {
		return startTimeMinute;
	}

	public void setStartTimeMinute(String startTimeMinute) {
		this.startTimeMinute = startTimeMinute;
	}

	public Integer getHourDuration() {
		return hourDuration;
	}

	public void setHourDuration(Integer hourDuration) {
		this.hourDuration = hourDuration;
	}

	public Integer getMinuteDuration() {
		return minuteDuration;
	}

	public void setMinuteDuration(Integer minuteDuration) {
		this.minuteDuration = minuteDuration;
	}
}

package com.mitebex.apex.web.view.time;

import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.model.time.ScheduleFrequency;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * View object that exchanges recurring schedule values between the UI and the
 * object model of the schedule.
 */
public class RecurringScheduleView {

	/* Date formatter object */
	protected final SimpleDateFormat formatter = new SimpleDateFormat();

	/* UTC date formatter object */
	protected final SimpleDateFormat utcFormatter = new SimpleDateFormat();

	/*
	 * Simply the time zone id representation of UTC, *MUST* be a valid time zone
	 * ID in Java
	 */
	protected static final String UTC_ID = "Etc/UTC";

	private TimeZone timeZone;

	/*
	 * Repeating pattern from the schedule object. Serves for the exchange of data
	 * to and from the UI and the properties required to be passed downstream.
	 */
	private RepeatingPattern recurrenceRule;

	/*
	 * Internal date object used for various operations. Only populated if
	 * explicitly required.
	 */
	private Calendar internalStartDate;

	/* Properties taken from the UI. Used to populate the object */
	private String initStartDate;
	private String initStartDateTimeHour;
	private String initStartDateTimeMinute;
	private Integer initialHourDuration;
	private Integer initialMinuteDuration;

	/**
	 * The date until the schedule recurs
	 */
	private String formattedUntilDate;

	/* Booleans indicate which end date type the schedule uses */
	private boolean isForever;
	private boolean isUntilCount;
	private boolean isUntilDate;

	/**
	 * Creates a new view without a recurrence rule.
	 */
	public RecurringScheduleView() {

		// Each instance has its own formatters, and every method below applies its pattern before
		// use. The rule must be set before any method that reads it.
		utcFormatter.setTimeZone(TimeZone.getTimeZone(UTC_ID));
	}

	/**
	 * Creates a new view for the given recurrence rule.
	 *
	 * @param recurrenceRule
	 *            RepeatingPattern
	 */
	public RecurringScheduleView(RepeatingPattern recurrenceRule) {

		utcFormatter.setTimeZone(TimeZone.getTimeZone(UTC_ID));
		// Without a time zone, the formatter stays in the JVM default zone.
		this.setRecurrenceRule(recurrenceRule);
	}

	/**
	 * Creates a new view for the given time zone and recurrence rule.
	 *
	 * @param tz
	 *            TimeZone
	 * @param rule
	 *            RepeatingPattern
	 */
	public RecurringScheduleView(TimeZone tz, RepeatingPattern rule) {

		utcFormatter.setTimeZone(TimeZone.getTimeZone(UTC_ID));
		// The zone is set before the rule so setInternalState formats the start in that zone.
		this.setTimeZone(tz);
		this.setRecurrenceRule(rule);
	}

	/**
	 * @return the recurrenceRule
	 */
	public RepeatingPattern getRecurrenceRule() {
		return this.recurrenceRule;
	}

	/**
	 * @param recurrenceRule
	 *            the recurrenceRule to set
	 */
	public void setRecurrenceRule(RepeatingPattern recurrenceRule) {
		this.recurrenceRule = recurrenceRule;
		// Refreshes every form string from the rule at once; the rule must be non-null.
		this.setInternalState();
	}

	/**
	 * @return the timeZone
	 */
	public TimeZone getTimeZone() {
		return this.timeZone;
	}

	/**
	 * Sets the time zone, also used by the date formatter.
	 *
	 * @param timeZone
	 *            the timeZone to set
	 */
	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;

		// The formatter follows this zone for all later parses and formats.
		this.formatter.setTimeZone(timeZone);
	}

	// //////////////////////////////////////////////////
	// ////////////////////////////////// //
	// Set/Get methods for form elements //
	// ////////////////////////////////// //
	// //////////////////////////////////////////////////

	/**
	 * @return the name
	 */
	public String getName() {

		return (this.getRecurrenceRule().getDescription());
	}

	/**
	 * @return the frequency
	 */
	public String getFrequency() {

		return (this.getRecurrenceRule().getFrequency().getName());
	}

	/**
	 * Gets the initial start date time hour.
	 *
	 * @return a <code>String</code> for the initial date time hour.
	 */
	public String getInitStartDateTimeHour() {
		return (this.initStartDateTimeHour);
	}

	/**
	 * Gets the initial start date time minute.
	 *
	 * @return a <code>String</code> for the initial date time minute.
	 */
	public String getInitStartDateTimeMinute() {
		return (this.initStartDateTimeMinute);
	}

	/**
	 * Gets the initial start date, which is a string.
	 *
	 * @return a <code>String</code> for the initial start date.
	 */
	public String getInitialStartDate() {
		return (this.initStartDate);
	}

	/**
	 * Gets the initial hour duration.
	 *
	 * @return an <code>Integer</code> for the initial hour duration.
	 */
	public Integer getInitialHourDuration() {
		return (this.initialHourDuration);
	}

	/**
	 * Gets the initial minute duration.
	 *
	 * @return an <code>Integer</code> for the initial minute duration.
	 */
	public Integer getInitialMinuteDuration() {
		return (this.initialMinuteDuration);
	}

	/**
	 * @return the formattedUntilDate
	 */
	public String getFormattedUntilDate() {
		return this.formattedUntilDate;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {

		this.getRecurrenceRule().setDescription(name);

	}

	/**
	 * @param frequency
	 *            the frequency to set
	 */
	public void setFrequency(String frequency) {

		this.getRecurrenceRule().setFrequency(this.getFrequency(frequency));
	}

	/**
	 * Sets the initial start date time hour.
	 * <p>
	 * Used to create the date that the initial start and end date will use.
	 */
	public void setInitStartDateTimeHour(String initDateTimeHour) {
		this.initStartDateTimeHour = initDateTimeHour;
	}

	/**
	 * Sets the initial start date time minute.
	 * <p>
	 * Used to create the date that the initial start and end date will use.
	 */
	public void setInitStartDateTimeMinute(String initDateTimeMinute) {
		this.initStartDateTimeMinute = initDateTimeMinute;
	}

	/**
	 * Sets the initial start date, which is a string.
	 * <p>
	 * Used to create the date that the initial start and end date will use.
	 * </p>
	 */
	public void setInitialStartDate(String initialDate) {
		this.initStartDate = initialDate;
	}

	/**
	 * Sets the initial hour duration.
	 */
	public void setInitialHourDuration(Integer initialHourDuration) {
		this.initialHourDuration = initialHourDuration;
	}

	/**
	 * Sets the initial minute duration.
	 */
	public void setInitialMinuteDuration(Integer initialMinuteDuration) {
		this.initialMinuteDuration = initialMinuteDuration;
	}

	/**
	 * Sets the rules for when the recurrence ends. There are three types: never
	 * (0), end on a certain date (1), and end on a count of the iterations (2)
	 *
	 */
	public void setRecurrenceEndType(Integer recurEndTypeInt) {

		// All three are reset so exactly one is true afterwards. Values other than 1 or 2 mean
		// forever; null throws on unboxing.
		this.isForever = false;
		this.isUntilDate = false;
		this.isUntilCount = false;

		switch (recurEndTypeInt.intValue()) {

			case 1:
				this.isUntilDate = true;
				break;
			case 2:
				this.isUntilCount = true;
				break;
			default:
				this.isForever = true;
				break;
		}
	}

	/**
	 * Gets the recurrence end type, which is an integer.
	 *
	 * @return 2 for a count, 1 for an end date, otherwise 0
	 */
	public Integer getRecurrenceEndType() {

		// Count is checked before date, so if the setters leave both true the result is 2.
		if (this.isUntilCount) {
			return (2);
		}
		if (isUntilDate) {
			return (1);
		}
		return (0);
	}

	/**
	 * @param formattedUntilDate
	 *            the formattedUntilDate to set
	 */
	public void setFormattedUntilDate(String formattedUntilDate) {
		this.formattedUntilDate = formattedUntilDate;
	}

	/**
	 * Builds the repeating pattern from the values set on this view.
	 *
	 * @return the recurrence rule
	 */
	public RepeatingPattern buildRecurrenceRule() {

		// retain the original count value
		Integer count = this.getRecurrenceRule().getCount();

		// Set end date if necessary
		if (isUntilDate && (formattedUntilDate != null)) {
			this.getRecurrenceRule().setCount(null);

			// An until date before the start date is not stored; the rule keeps its earlier until
			// value.
			if (!this.checkForIllegalDates()) {
				// Appending 23:59 places the until instant at the end of that day, so the last day
				// still counts.
				Calendar cal = buildDate(this.formattedUntilDate + " 23:59");
				Date endDate = cal.getTime();
				this.getRecurrenceRule().setUntil(endDate);
			}
		} else if (isForever) {
			this.getRecurrenceRule().setCount(null);
			this.getRecurrenceRule().setUntil(null);
		} else {
			this.getRecurrenceRule().setCount(count);
		}

		// This is the initial range, where the schedule starts and ends
		Calendar cal = this.buildDate(this.initStartDate);
		cal.set(Calendar.HOUR_OF_DAY, this.getStartTimeHour());
		cal.set(Calendar.MINUTE, this.getStartTimeMinute());

		if (this.getRecurrenceRule().getInitialEndDate() == null) {
			this.getRecurrenceRule().setInitialEndDate(cal.getTime());
		}
		this.getRecurrenceRule().setInitialStartDate(cal.getTime());
		// Calendar rolls the date over: a 23:00 start with 2 hours 15 minutes ends at 01:15 the
		// next day. Both durations must be non-null.
		cal.add(Calendar.HOUR_OF_DAY, this.initialHourDuration.intValue());
		cal.add(Calendar.MINUTE, this.initialMinuteDuration.intValue());
		this.getRecurrenceRule().setInitialEndDate(cal.getTime());

		// Rebuilds the form strings from the rule so the view shows what was stored.
		this.setInternalState();
		return (this.getRecurrenceRule());
	}

	/**
	 * True when the until date falls before the initial start date; a null until date counts as
	 * legal. The first time is taken before the second parse because both share one Calendar.
	 */
	public boolean checkForIllegalDates() {
		if (this.getFormattedUntilDate() == null) {
			return (false);
		}

		Calendar endDate = this.buildDate(this.formattedUntilDate);
		Date endDateDate = endDate.getTime();

		Calendar initDate = this.buildDate(this.initStartDate);
		Date initDateDate = initDate.getTime();

		int comp = endDateDate.compareTo(initDateDate);

		if (comp < 0) {
			return (true);
		}

		return (false);
	}

	public String getStartTime() {

		Calendar cal = this.buildDate(this.initStartDate);
		cal.set(Calendar.HOUR_OF_DAY, this.getStartTimeHour());
		cal.set(Calendar.MINUTE, this.getStartTimeMinute());

		formatter.applyPattern("HH:mm");
		return (formatter.format(cal.getTime()));
	}

	/**
	 * When the duration crosses midnight the end shows an earlier time than the start, e.g. 23:00
	 * plus 2 hours shows 01:00.
	 */
	public String getEndTime() {

		Calendar cal = this.buildDate(this.initStartDate);
		cal.set(Calendar.HOUR_OF_DAY, this.getStartTimeHour());
		cal.set(Calendar.MINUTE, this.getStartTimeMinute());
		cal.add(Calendar.HOUR_OF_DAY, this.initialHourDuration.intValue());
		cal.add(Calendar.MINUTE, this.initialMinuteDuration.intValue());

		formatter.applyPattern("HH:mm");
		return (formatter.format(cal.getTime()));
	}

	/**
	 * Gets the start date time hour, which is an int.
	 *
	 * @return a <code>int</code> for the start date time hour.
	 */
	private int getStartTimeHour() {
		// Throws NumberFormatException if the hour string is null or not a number.
		return (Integer.valueOf(this.initStartDateTimeHour).intValue());
	}

	/**
	 * Gets the start date time minute, which is an int.
	 *
	 * @return a <code>int</code> for the start date time minute.
	 */
	private int getStartTimeMinute() {
		return (Integer.valueOf(this.initStartDateTimeMinute).intValue());
	}

	/**
	 * Returns the formatter's own Calendar, not a copy; the next parse or format through formatter
	 * changes it.
	 */
	private Calendar buildDate(String dateString) {
		formatter.applyPattern(dateString.indexOf(':') < 0 ? "yyyy/MM/dd" : "yyyy/MM/dd hh:mm");
		formatter.parse(dateString, new ParsePosition(0));
		Calendar cal = formatter.getCalendar();

		return (cal);
	}

	private ScheduleFrequency getFrequency(String frequencyString) {
		ScheduleFrequency frequency = ScheduleFrequency.valueOf(frequencyString);

		return (frequency);
	}

	private void setInternalState() {

		// clear internal date since we need to reset it
		this.clearStartDate();

		formatter.applyPattern("HH");
		this.initStartDateTimeHour = formatter.format(this.getStartDate().getTime());

		formatter.applyPattern("mm");
		this.initStartDateTimeMinute = formatter.format(this.getStartDate().getTime());

		formatter.applyPattern("yyyy/MM/dd");
		// Must be set before the until check below, which compares against it.
		this.initStartDate = formatter.format(this.getStartDate().getTime());

		this.initialHourDuration = this.getRecurrenceRule().getInitialDurationHours();

		this.initialMinuteDuration = this.getRecurrenceRule().getInitialDurationMinutes();

		// The end-type flags are copied from the rule, not from the form.
		this.isForever = this.getRecurrenceRule().isUntilForever();
		this.isUntilCount = this.getRecurrenceRule().isUntilCount();
		this.isUntilDate = this.getRecurrenceRule().isUntilDate();

		formatter.applyPattern("yyyy/MM/dd");

		// The until string is refreshed only when the rule has an until date on or after the
		// start; otherwise the previous string stays.
		if ((this.getRecurrenceRule().getUntil() != null) && !this.checkForIllegalDates()) {
			this.formattedUntilDate = formatter.format(this.getRecurrenceRule().getUntil());
		}
	}

	/**
	 * Clears the internal date object so that it can be re-set
	 *
	 */
	private void clearStartDate() {
		this.internalStartDate = null;
	}

	/**
	 * Gets the start date object used internally by this class. Lazily loads the
	 * initial start date if necessary.
	 *
	 * @return a <code>Calendar</code> value containing the initial start date
	 */
	private Calendar getStartDate() {

		// Created once and reused until clearStartDate. setInternalState clears it so it is
		// re-read from the rule.
		if (this.internalStartDate == null) {
			this.internalStartDate = Calendar.getInstance();

			if (this.getTimeZone() != null) {
				this.internalStartDate.setTimeZone(this.getTimeZone());
			}

			// With no initial start date, the calendar keeps the current time.
			if (this.getRecurrenceRule().getInitialStartDate() != null) {
				this.internalStartDate.setTime(this.getRecurrenceRule().getInitialStartDate());
			}
		}

		return (this.internalStartDate);
	}

	/**
	 * @return the isForever
	 */
	public boolean isForever() {
		return this.isForever;
	}

	/**
	 * @param isForever
	 *            the isForever to set
	 */
	public void setForever(boolean isForever) {
		this.isForever = isForever;
	}
}

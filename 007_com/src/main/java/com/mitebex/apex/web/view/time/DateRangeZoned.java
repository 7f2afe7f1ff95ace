package com.mitebex.apex.web.view.time;

import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.time.DateRangeImpl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Adds some DateRange functions that need time zone support
 */
public class DateRangeZoned extends DateRangeImpl {

	/**
	 * The string setters parse only DATE_PATTERN, so a date-only string must have a time added
	 * before it can be read back.
	 */
	private static final String DATE_ONLY_PATTERN = "yyyy/MM/dd";
	private static final String DATE_PATTERN = "yyyy/MM/dd HH:mm";

	/**
	 * When null, formatting, parsing and the today range use the JVM default zone.
	 */
	private TimeZone timeZone = null;
	private Locale locale = null;

	/**
	 * Constructor - needs time zone
	 */
	public DateRangeZoned(TimeZone tz) {
		timeZone = tz;
	}

	/*
	 * Returns start date as string...
	 */
	public String getStartDayFormattedAsString() {
		return getDateFormattedAsString(getStartDate(), DATE_ONLY_PATTERN);
	}

	/*
	 * Returns end date as string...
	 */
	public String getEndDayFormattedAsString() {
		return getDateFormattedAsString(getEndDate(), DATE_ONLY_PATTERN);
	}

	/*
	 * Returns start date as string...
	 */
	public String getStartDateFormattedAsString() {
		return getDateFormattedAsString(getStartDate(), DATE_PATTERN);
	}

	/*
	 * Returns end date as string...
	 */
	public String getEndDateFormattedAsString() {
		return getDateFormattedAsString(getEndDate(), DATE_PATTERN);
	}

	/*
	 * Returns a date in a formatted string
	 */
	private String getDateFormattedAsString(Date date, String formatString) {
		String formattedString = "";

		// A null date gives an empty string, never an exception.
		if (date != null) {
			SimpleDateFormat dateFormatter = new SimpleDateFormat(formatString);

			if (timeZone != null) {
				dateFormatter.setTimeZone(timeZone);
			}

			formattedString = dateFormatter.format(date);
		}

		return formattedString;
	}

	public String getStartDateTimeAsHoursMinutes() {

		if (this.getStartDate() == null)
			return "";

		// HH is the 0-23 hour, so half past two in the afternoon shows as 14:30.
		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		if (timeZone != null) {
			formatter.setTimeZone(timeZone);
		}

		return formatter.format(this.getStartDate());
	}

	public String getEndDateTimeAsHoursMinutes() {

		if (this.getEndDate() == null)
			return "";

		SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
		if (timeZone != null) {
			formatter.setTimeZone(timeZone);
		}

		return formatter.format(this.getEndDate());
	}

	/**
	 * Set the start date, based on a formatted string date...
	 */
	public void setStartDateFromString(String dateStr) {

		Date date = getDate(dateStr);
		this.setStartDate(date);
	}

	/**
	 * Set the end date, based on a formatted string date...
	 */
	public void setEndDateFromString(String dateStr) {

		Date date = getDate(dateStr);
		this.setEndDate(date);
	}

	/**
	 * Returns null for null, empty or unparseable input. A parse failure is only printed, so the
	 * setters then store null.
	 */
	private Date getDate(String dateStr) {

		Date date = null;
		if (dateStr != null && dateStr.length() > 0 && DATE_PATTERN != null && DATE_PATTERN.length() > 0) {
			SimpleDateFormat formatter;
			// The locale affects parsing only; the format methods above use the default locale.
			if (this.locale != null) {
				formatter = new SimpleDateFormat(DATE_PATTERN, this.locale);
			} else {
				formatter = new SimpleDateFormat(DATE_PATTERN);
			}

			if (timeZone != null) {
				formatter.setTimeZone(timeZone);
			}

			try {
				date = formatter.parse(dateStr);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return date;
	}

	/*
	 * Sets time values for current day
	 */
	public void buildTodayRange() {

		Calendar cal = null;

		if (timeZone != null) {
			cal = Calendar.getInstance(timeZone);
		} else {
			cal = Calendar.getInstance();
		}

		// Day is now
		// Set start time hours, minutes
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		// Milliseconds are not cleared and keep those of the current instant.
		Date startDate = cal.getTime();
		this.setStartDate(startDate);

		// Next set end time hours, minutes
		cal.set(Calendar.HOUR_OF_DAY, 23);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		// End is 23:59:59 of the same calendar day in the chosen zone.
		Date endDate = cal.getTime();
		this.setEndDate(endDate);
	}

	/*
	 * Sets a range from Jan 1st 2000 until now
	 */
	public void buildWideRange() {

		// Jan 1st 2000
		Calendar cal = Calendar.getInstance();
		// Month is zero-based, so 0 is January. This range ignores timeZone, and its seconds and
		// milliseconds keep those of the current instant.
		cal.set(2000, 0, 1, 0, 0);
		Date janFirst2000 = cal.getTime();

		// Today
		Date today = Calendar.getInstance().getTime();

		this.setStartDate(janFirst2000);
		this.setEndDate(today);
	}

	/**
	 * Time to reset the time zone for this instance.
	 *
	 * @param tz
	 *            TimeZone
	 */
	public void setTimeZone(com.mitebex.apex.model.location.TimeZone tz) {
		timeZone = tz;
	}

	public String getDateOnlyPattern() {
		return DATE_ONLY_PATTERN;
	}

	public String getDatePattern() {
		return DATE_PATTERN;
	}

	public com.mitebex.apex.model.location.TimeZone getTimeZone() {
		return this.timeZone;
	}

	public Locale getLocale() {
		return locale;
	}

	public void setLocale(Locale locale) {
		this.locale = locale;
	}

}

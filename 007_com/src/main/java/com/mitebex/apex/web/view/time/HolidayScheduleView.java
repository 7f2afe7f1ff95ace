package com.mitebex.apex.web.view.time;

import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.HolidayContainer;
import com.mitebex.foundation.utility.JDOMUtility;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * View object that exchanges holiday schedule values between the UI and the
 * object model of the schedule.
 */
public class HolidayScheduleView {

	/* Date formatter object */
	public static final SimpleDateFormat formatter = new SimpleDateFormat();

	/* UTC date formatter object */
	protected static final SimpleDateFormat utcFormatter = new SimpleDateFormat();

	/*
	 * Simply the time zone id representation of UTC, *MUST* be a valid time zone
	 * ID in Java
	 */
	protected static final String UTC_ID = "Etc/UTC";

	private CoverageTimeframe schedule;

	/* Time Zone */
	private TimeZone timeZone;

	/*
	 * Start range of the holiday container. Serves for the exchange of data
	 * to and from the UI and the properties required to be passed downstream.
	 */
	private DateRange dateRange;

	/*
	 * Internal date object used for various operations. Only populated if
	 * explicitly required.
	 */
	private Calendar internalStartDate;

	/* Properties taken from the UI. Used to populate the object */
	private String startDate;
	private String startTimeHour;
	private String startTimeMinute;
	private Integer hourDuration;
	private Integer minuteDuration;
	private HolidayContainer holidayContainer;

	/**
	 * The date until the schedule recurs
	 */
	private String formattedUntilDate;

	/* End date */
	private Date endDate;

	/* Booleans indicate which end date type the schedule uses */
	private boolean isForever;
	private boolean isUntilDate;

	/**
	 * Creates a new view for the given schedule.
	 *
	 * @param schedule
	 *            CoverageTimeframe
	 */
	public HolidayScheduleView(CoverageTimeframe schedule) {
		this.setSchedule(schedule);
		// utcFormatter is static, so this sets the zone for every instance. formatter's zone is
		// not set in this class and stays the JVM default.
		synchronized (utcFormatter) {
			utcFormatter.setTimeZone(TimeZone.getTimeZone(UTC_ID));
		}

		// Must follow setSchedule, which supplies the time zone, date range and holiday container
		// this reads.
		this.setInternalState();
	}

	public void setSchedule(CoverageTimeframe schedule) {
		this.schedule = schedule;
		// The schedule, its time zone and its holiday container must be non-null.
		this.setTimeZone(schedule.getTimeZone().getTimeZone());
		this.setHolidayContainer((HolidayContainer) schedule.getHolidayContainer());
		this.setDateRange(this.getHolidayContainer().getStartRange());
	}

	/**
	 * Builds the holiday container from the values set on this view.
	 * <p>
	 * This method should be called after all the necessary parameters are set.
	 * </p>
	 * <p>
	 * First, the start range and its duration are built from the start date,
	 * start hour, start minute and the durations.
	 * <p>
	 * Second, the end date of the holiday is established.
	 *
	 * @return HolidayContainer
	 */
	public HolidayContainer buildHolidaySchedule() {

		// This is the initial range, where the holiday starts and ends
		Calendar cal = this.buildDate(this.getStartDate());
		// cal belongs to this call alone, so later format or parse calls do not change it.
		cal.set(Calendar.HOUR_OF_DAY, this.getStartDateTimeHour());
		cal.set(Calendar.MINUTE, this.getStartDateTimeMinute());

		this.getHolidayContainer().getStartRange().setStartDate(cal.getTime());
		// Calendar rolls the date over, so a 22:00 start with 3 hours 30 minutes ends at 01:30 the
		// next day. hourDuration and minuteDuration must be non-null.
		cal.add(Calendar.HOUR_OF_DAY, hourDuration.intValue());
		cal.add(Calendar.MINUTE, minuteDuration.intValue());
		this.getHolidayContainer().getStartRange().setEndDate(cal.getTime());

		// Now set an end date if necessary
		if (isUntilDate) {
			Calendar endCal = this.buildDate(this.getFormattedUntilDate());

			// set to the start of the day
			endCal.set(Calendar.HOUR_OF_DAY, 0);
			endCal.set(Calendar.MINUTE, 0);
			this.getHolidayContainer().setEndDate(endCal.getTime());
		} else {
			// Set end date to null
			this.getHolidayContainer().setEndDate(null);
		}

		// Set the name
		this.getSchedule().setName(this.getName());

		// Rebuilds the form strings from the container so the view shows what was stored.
		this.setInternalState();
		return (this.getHolidayContainer());
	}

	// //////////////////////////////////////////////////
	// ////////////////////////////////// //
	// Set/Get methods for form elements //
	// ////////////////////////////////// //
	// //////////////////////////////////////////////////

	/**
	 * Gets the start date time hour, which is an int.
	 *
	 * @return a <code>int</code> for the start date time hour.
	 */
	public int getStartDateTimeHour() {
		// Throws NumberFormatException if the hour string is null or not a number; "09" reads as
		// 9.
		return (Integer.valueOf(this.startTimeHour).intValue());
	}

	/**
	 * Gets the start date time minute, which is an int.
	 *
	 * @return a <code>int</code> for the start date time minute.
	 */
	public int getStartDateTimeMinute() {
		return (Integer.valueOf(this.startTimeMinute).intValue());
	}

	/**
	 * Returns a Calendar of its own holding the parsed day. Throws IllegalArgumentException if
	 * the string does not parse.
	 */
	public Calendar buildDate(String dateString) {
		SimpleDateFormat formatter = new SimpleDateFormat();
		formatter.applyPattern("yyyy/MM/dd");
		if (formatter.parse(dateString, new ParsePosition(0)) == null) {
			throw new IllegalArgumentException("Unparseable date: " + dateString);
		}
		Calendar cal = formatter.getCalendar();

		return (cal);
	}

	/**
	 * Called from the constructor and after each build. Hour, minute and date strings come from
	 * the internal start date; durations come from the date range.
	 */
	public void setInternalState() {

		// clear internal date since we need to reset it
		this.clearStartDate();
		SimpleDateFormat formatter = new SimpleDateFormat();

		// HH gives the two-digit 0-23 hour, e.g. 07.
		formatter.applyPattern("HH");
		this.startTimeHour = formatter.format(this.getInternalStartDate().getTime());

		formatter.applyPattern("mm");
		this.startTimeMinute = formatter.format(this.getInternalStartDate().getTime());

		formatter.applyPattern("yyyy/MM/dd");
		this.startDate = formatter.format(this.getInternalStartDate().getTime());

		this.hourDuration = this.getDateRange().getDurationHours();

		this.minuteDuration = this.getDateRange().getDurationMinutes();

		// A null end date means the holiday repeats forever (type 0) with a blank until field;
		// otherwise it is type 1 with that date.
		if (this.getHolidayContainer().getEndDate() == null) {
			// forever
			this.setRecurrenceEndType(0);
			this.formattedUntilDate = "";

		} else {
			this.setRecurrenceEndType(1);
			// The until date is shown as its UTC calendar day.
			synchronized (utcFormatter) {
				utcFormatter.applyPattern("yyyy/MM/dd");
				this.formattedUntilDate = utcFormatter.format(this.getHolidayContainer().getEndDate());
			}
		}
	}

	/**
	 * Clears the internal date object so that it can be re-set
	 *
	 */
	public void clearStartDate() {
		this.internalStartDate = null;
	}

	/**
	 * Gets the start date object used internally by this class. Lazily loads the
	 * initial start date if necessary.
	 *
	 * @return a <code>Calendar</code> value containing the initial start date
	 */
	public Calendar getInternalStartDate() {

		// Created once and reused until clearStartDate. setInternalState clears it first so it is
		// re-read from the current date range.
		if (this.internalStartDate == null) {

			this.internalStartDate = Calendar.getInstance();
			this.internalStartDate.setTimeZone(this.getTimeZone());

			// With no start date in the range, the calendar keeps the current time.
			if (this.getDateRange().getStartDate() != null) {
				this.internalStartDate.setTime(this.getDateRange().getStartDate());
			}
		}
		return (this.internalStartDate);
	}

	/**
	 * Sets the rules for when the recurrence ends. There are two types: never
	 * (0) and end on a certain date (1).
	 *
	 */
	public void setRecurrenceEndType(Integer recurEndTypeInt) {
		this.isForever = false;
		this.isUntilDate = false;

		// Any value but 1 means forever; a null argument throws on unboxing.
		switch (recurEndTypeInt.intValue()) {
			case 1:
				this.isUntilDate = true;
				break;
			default:
				this.isForever = true;
				break;
		}
	}

	/**
	 * Gets the recurrence end type, which is an integer.
	 *
	 * @return 1 if the schedule ends on a date, otherwise 0
	 */
	public Integer getRecurrenceEndType() {

		// Only two states exist here; isForever is not consulted.
		if (isUntilDate) {
			return (1);
		}
		return (0);
	}

	/**
	 * @return the formattedUntilDate
	 */
	public String getFormattedUntilDate() {
		return this.formattedUntilDate;
	}

	/**
	 * @param formattedUntilDate
	 *            the formattedUntilDate to set
	 */
	public void setFormattedUntilDate(String formattedUntilDate) {
		this.formattedUntilDate = formattedUntilDate;
	}

	/**
	 * @return the isForever
	 */
	public boolean isForever() {
		return this.isForever;
	}

	/**
	 * @param isForever
	 *            True if schedule lasts forever
	 */
	public void setForever(boolean isForever) {
		this.isForever = isForever;
	}

	/**
	 * @return the isUntilDate
	 */
	public boolean isUntilDate() {
		return this.isUntilDate;
	}

	/**
	 * @param isUntilDate
	 *            the isUntilDate to set
	 */
	public void setUntilDate(boolean isUntilDate) {
		this.isUntilDate = isUntilDate;
	}

	/**
	 * @return the endDate
	 */
	public Date getEndDate() {
		return this.endDate;
	}

	/**
	 * This would be the end date for the recurrence
	 *
	 * @param endDate
	 *            the endDate to set
	 */
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	/**
	 * @return the holidayContainer
	 */
	public HolidayContainer getHolidayContainer() {
		return this.holidayContainer;
	}

	/**
	 * @param holidayContainer
	 *            the holidayContainer to set
	 */
	public void setHolidayContainer(HolidayContainer holidayContainer) {
		this.holidayContainer = holidayContainer;
	}

	/**
	 * @return the dateRange
	 */
	public DateRange getDateRange() {
		return this.dateRange;
	}

	/**
	 * @param dateRange
	 *            the dateRange to set
	 */
	public void setDateRange(DateRange dateRange) {
		this.dateRange = dateRange;
	}

	/**
	 * @return the hourDuration
	 */
	public Integer getHourDuration() {
		return this.hourDuration;
	}

	/**
	 * @param hourDuration
	 *            the hourDuration to set
	 */
	public void setHourDuration(Integer hourDuration) {
		this.hourDuration = hourDuration;
	}

	/**
	 * @return the minuteDuration
	 */
	public Integer getMinuteDuration() {
		return this.minuteDuration;
	}

	/**
	 * @param minuteDuration
	 *            the minuteDuration to set
	 */
	public void setMinuteDuration(Integer minuteDuration) {
		this.minuteDuration = minuteDuration;
	}

	/**
	 * @return the startDate
	 */
	public String getStartDate() {
		return this.startDate;
	}

	/**
	 * @param startDate
	 *            the startDate to set
	 */
	public void setStartDate(String startDate) {
		this.startDate = startDate;
	}

	/**
	 * @return the startTimeHour
	 */
	public String getStartTimeHour() {
		return this.startTimeHour;
	}

	/**
	 * @param startTimeHour
	 *            the startTimeHour to set
	 */
	public void setStartTimeHour(String startTimeHour) {
		this.startTimeHour = startTimeHour;
	}

	/**
	 * @return the startTimeMinute
	 */
	public String getStartTimeMinute() {
		return this.startTimeMinute;
	}

	/**
	 * @param startTimeMinute
	 *            the startTimeMinute to set
	 */
	public void setStartTimeMinute(String startTimeMinute) {
		this.startTimeMinute = startTimeMinute;
	}

	/**
	 * @return the timeZone
	 */
	public TimeZone getTimeZone() {
		return this.timeZone;
	}

	/**
	 * Sets the time zone used for the internal start date.
	 *
	 * @param timeZone
	 *            the timeZone to set
	 */
	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
	}

	/**
	 * @return the schedule
	 */
	public CoverageTimeframe getSchedule() {
		return this.schedule;
	}

	public void setInternalStartDate(Calendar startDate) {
		this.internalStartDate = startDate;
	}

	/**
	 * Returns true when the until date falls before the start date; a null or empty until date
	 * counts as legal. Both strings are parsed with yyyy/MM/dd, so the time of day plays no part.
	 */
	public boolean checkForIllegalDates() {
		if (this.getFormattedUntilDate() == null || this.getFormattedUntilDate().length() == 0) {
			return (false);
		}

		// Each buildDate returns a Calendar of its own.
		Calendar endDate = this.buildDate(this.formattedUntilDate);
		Date endDateDate = endDate.getTime();

		Calendar initDate = this.buildDate(this.startDate);
		Date initDateDate = initDate.getTime();

		int comp = endDateDate.compareTo(initDateDate);

		if (comp < 0) {
			return (true);
		}

		return (false);
	}

	/**
	 * @return the name
	 */
	public String getName() {

		// The view's name is the holiday container's description; setName writes the same field.
		return (this.getHolidayContainer().getDescription());
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {

		this.getHolidayContainer().setDescription(name);

	}

	/**
	 * Uses the time zone of the owner's site, not this view's timeZone, so owner and site must be
	 * non-null. The output is one i18n text element whose text is the zone ID.
	 */
	public String timeZoneToXML() {

		String timeZoneId = this.getSchedule().getOwner().getSite().getTimezone().getTimeZone().getID();

		Element label = new Element("text");
		label.setText(timeZoneId);
		label.setNamespace(Namespace.getNamespace("i18n", "http://apache.org/cocoon/i18n/2.1"));

		Document doc = new Document();
		doc.setRootElement(label);
		return JDOMUtility.getXMLOutputter(false).outputString(doc);

	}
}

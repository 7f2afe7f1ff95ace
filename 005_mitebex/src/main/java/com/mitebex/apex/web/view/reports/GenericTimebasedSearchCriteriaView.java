package com.mitebex.apex.web.view.reports;

import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRangeCollection;
import com.mitebex.apex.model.time.DateRangeImpl;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.log4j.Logger;

/**
 * This class exposes properties for saving user search options and user interface elements to search date ranges in 
 * form of Strings. It also offers methods to check whether a date range is valid, whether the end date lies after 
 * today, and retrieval of a Collection of Date Ranges that match the search input.
 * 
 * It is to be extended and methods overridden when customizing the view behavior for a subclass.
 * 
 * When getDateRanges() is called, the search period is split into consecutive ranges of one day each, starting at the 
 * start date/time. The last range ends at the end date/time. If this is not what you want, getDateRanges() can be 
 * overridden to provide that differently.
 */
public abstract class GenericTimebasedSearchCriteriaView {
	protected Logger logger = Logger.getLogger(GenericTimebasedSearchCriteriaView.class);
	
	/**
	 * Owned by this view and shared by every method here. Its time zone is this view's zone, and
	 * each user re-applies its pattern before parsing or formatting.
	 */
	private final SimpleDateFormat formatter = new SimpleDateFormat();
	private static final long DEFAULT_MAX_DATE_RANGE = 90; //90 days | ~3 months
	
	//application specific timezone and internal start date
	private TimeZone timeZone;
	private Date internalStartDate;
	
	//user input start date and time, internal end date
	private String startDate;
	private String startTimeHour;
	private String startTimeMinute;
	private Date internalEndDate;
	
	//user input end date and time
	private String endDate;
	private String endTimeHour;
	private String endTimeMinute;
	
	private Locale locale = Locale.US;
	
	//helper row number, for use in search results (could be used for numbering search results)
	private int rowNumber;
	//the maximum number of one-day Date Ranges returned by getDateRanges()
	private long maxRange = DEFAULT_MAX_DATE_RANGE;
	
	/**
	 * Only supports single date without starting time and defaults to one day from beginning of current date
	 */
	public GenericTimebasedSearchCriteriaView() {
		setDefaultInternalDates();
		setRowNumber(0);
	}
	
	/**
	 * Only supports single default date without starting time and defaults
	 * 
	 * @param timeZone
	 * @param maxRange
	 */
	public GenericTimebasedSearchCriteriaView(TimeZone timeZone, long maxRange) {
		setTimeZone(timeZone);
		setDefaultInternalDates();
		setRowNumber(0);
		setMaxRange(maxRange);
	}
	
	/**
	 * Supports starting date with an initialization offset from beginning of current date and the number of days 
	 * apart until a final day. This is offset by initDaysBeforeToday and then offset by initDaysApart which is added 
	 * to the initDaysBeforeToday.
	 * 
	 * @param timeZone
	 * @param initDaysBeforeToday - how many days before current day to start the start date with
	 * @param initDaysApart - number of days apart asides the initDaysBeforeToday, which is added to that
	 * @param maxRange
	 * 
	 */
	public GenericTimebasedSearchCriteriaView(TimeZone timeZone, long maxRange, int initDaysBeforeToday, int initDaysApart) {
		// The time zone must be set first, since the initial dates are computed and formatted in
		// it.
		setTimeZone(timeZone);
		initInternalDatesByDaysApart(initDaysBeforeToday, initDaysApart);
		setRowNumber(0);
		setMaxRange(maxRange);
	}

	/**
	 * @return the timezone of the active session
	 */
	public TimeZone getTimeZone() {
		return timeZone;
	}

	/**
	 * Formats the DateTime in input or output based upon the given timezone
	 * 
	 * @param timeZone
	 */
	public void setTimeZone(TimeZone timeZone) {
		this.timeZone = timeZone;
		// This changes the zone of this view's formatter, so from now on this view parses and
		// formats its date strings in this zone. A null zone gives the default zone, as in the
		// calendars below.
		formatter.setTimeZone(timeZone != null ? timeZone : TimeZone.getDefault());
	}
	
	public String getTimeZoneId() {
		if (getTimeZone() != null) {
			return getTimeZone().getID();
		}
		
		return null;
	}
	
	public void setTimeZoneId(String id) {
		// An unknown id yields GMT rather than an error.
		setTimeZone(TimeZone.getTimeZone(id));
	}
	
	/**
	 * @return startDate - yyyy/MM/dd
	 */
	public String getStartDate() {
		return startDate;
	}
	
	/**
	 * @return start time - 24 hours
	 */
	public String getStartTimeHour() {
		return startTimeHour;
	}
	
	/**
	 * @return start minute - 60 minutes
	 */
	public String getStartTimeMinute() {
		return startTimeMinute;
	}
	
	/**
	 * @return endDate - yyyy/MM/dd
	 */
	public String getEndDate() {
		return endDate;
	}
	
	/**
	 * @return end time - 24 hours
	 */
	public String getEndTimeHour() {
		return endTimeHour;
	}
	
	/**
	 * @return end minute - 60 minutes
	 */
	public String getEndTimeMinute() {
		return endTimeMinute;
	}

	/**
	 * Set the start date 
	 * 
	 * @param startDate - yyyy/MM/dd
	 */
	public void setStartDate(String startDate) {
		this.startDate = startDate;

		if (logger.isDebugEnabled()) {
			logger.debug("Timebased Report Search - Setting Start Date: " + getStartDate());
		}
	}

	/**
	 * Set the start time Hour
	 * 
	 * @param startDateTimeHour - 0 to 23
	 */
	public void setStartTimeHour(String startDateTimeHour) {
		this.startTimeHour = startDateTimeHour;
	}

	/**
	 * Set the start time Minute
	 * 
	 * @param startDateTimeMinute - 0 to 59
	 */
	public void setStartTimeMinute(String startDateTimeMinute) {
		this.startTimeMinute = startDateTimeMinute;		
	}

	/**
	 * Set the end date
	 * 
	 * @param endDate - yyyy/MM/dd
	 */
	public void setEndDate(String endDate) {
		this.endDate = endDate;
		
		if (logger.isDebugEnabled()) {
			logger.debug("Timebased Report Search - Setting End Date: " + getEndDate());
		}
	}
	
	/**
	 * Set the end time Hour 
	 * 
	 * @param endDateTimeHour - 0 to 23
	 */
	public void setEndTimeHour(String endDateTimeHour) {
		this.endTimeHour = endDateTimeHour;
	}

	/**
	 * Set the end time Minute
	 * 
	 * @param endDateTimeMinute - 0 to 59
	 */
	public void setEndTimeMinute(String endDateTimeMinute) {
		this.endTimeMinute = endDateTimeMinute;
	}

	/**
	 * @return the maxRange
	 */
	public long getMaxRange() {
		return maxRange;
	}

	/**
	 * @param maxRange the maxRange to set
	 */
	public void setMaxRange(long maxRange) {
		this.maxRange = maxRange;
	}

	public boolean hasValidDateRange() {
		buildDateRange();

		// Strictly before, so equal start and end count as invalid.
		return internalStartDate.before(internalEndDate);
	}

	/**
	 * Compares calendar days only. It is true when the end day, read in this view's time zone, is
	 * later than today in the JVM default zone; an end date of today gives false.
	 */
	public boolean isEndDateAfterToday() {
		//build the date ranges
		buildDateRange();

		//normalized end date (without time)
		Calendar endCalendar = Calendar.getInstance();
		// Fields are read in the view's zone but written into a default-zone Calendar, so the day
		// compared is the day the user entered.
		endCalendar.set(Calendar.YEAR, getInternalEndCalendar().get(Calendar.YEAR));
		endCalendar.set(Calendar.MONTH, getInternalEndCalendar().get(Calendar.MONTH));
		endCalendar.set(Calendar.DATE, getInternalEndCalendar().get(Calendar.DATE));
		endCalendar.set(Calendar.HOUR_OF_DAY, 0);
		endCalendar.set(Calendar.MINUTE, 0);
		endCalendar.set(Calendar.SECOND, 0);
		endCalendar.set(Calendar.MILLISECOND, 0);

		//normalized current date (without time)
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);

		return endCalendar.getTime().after(today.getTime());
	}	
	
	/**
	 * @see hasValidDateRange() for date validation
	 * 
	 * Builds the date ranges in steps of one day from the start date/time to the end date/time, altering the values 
	 * of internalStartDate and internalEndDate, so these get new values for each call!
	 * 
	 * @return Collection of date range objects
	 */
	public Collection<DateRange> getDateRanges() {
		if (logger.isDebugEnabled()) {
			logger.debug("Timebased Report Search - Start Date: " + getStartDate() + " " + getStartTimeHour() + ":" + getStartTimeMinute());
			logger.debug("Timebased Report Search - End Date: " + getEndDate() + " " + getEndTimeHour() + ":" + getEndTimeMinute());
		}
		
		ArrayList<DateRange> ranges = new ArrayList<DateRange>();
		
		//build the dates
		buildDateRange();
		
		//get the values
		Calendar startingDate = getInternalStartCalendar();
		Calendar endingDate = getInternalEndCalendar();
		
		//A.before(B): A's millis < B's millis
		while (startingDate.before(endingDate)) {
			//build the range
			DateRangeImpl range = new DateRangeImpl();
			range.setStartDate(startingDate.getTime());
			
			// Adds one calendar day in the view's zone, so across a daylight saving change a range
			// can be 23 or 25 hours long.
			startingDate.add(Calendar.DATE, 1);
			
			if (startingDate.before(endingDate)) {
				range.setEndDate(startingDate.getTime());
			}
			else {
				//stay uninclusive of end date/time. This range will not be past the ending date/time
				range.setEndDate(endingDate.getTime());
			}
			
			//add range to the Collection
			ranges.add(range);
			
			//we have reached our maximum range, lets break out of the while loop and return
			if (ranges.size() >= maxRange) {
				if (logger.isDebugEnabled()) {
					logger.debug("Timebased Report Search - exceeded the maximum number of search results.");
				}
				
				break;
			}
		}
		
		return ranges;
	}
	
	/**
	 * Retrieves a DateRangeImpl representing the startDate/time and endDate/time strings and stores them as the 
	 * internal start and end dates
	 * 
	 * @return a DateRangeImpl object
	 */
	public DateRange buildDateRange() {
		DateRangeImpl range = new DateRangeImpl();
		
		// buildDate hands back the formatter's own Calendar, so the second call below overwrites
		// this one. The start instant must be copied out before that call.
		Calendar cal = buildDate(startDate);
		// Hour and minute strings go through Integer.valueOf, so a null or non-numeric value
		// throws NumberFormatException.
		cal.set(Calendar.HOUR_OF_DAY, getStartDateTimeHour());
		cal.set(Calendar.MINUTE, getStartDateTimeMinute());
		range.setStartDate(cal.getTime());
		internalStartDate = cal.getTime();
		
		cal = buildDate(endDate);
		cal.set(Calendar.HOUR_OF_DAY, getEndDateTimeHour());
		cal.set(Calendar.MINUTE, getEndDateTimeMinute());

		range.setEndDate(cal.getTime());
		internalEndDate = cal.getTime();
		
		return range;
	}
	
	/**
	 * Helper function for view
	 * 
	 * @return Integer
	 */
	public Integer getRowNumber() {
		return rowNumber;
	}
	
	public void incrementRowNumber() {
		setRowNumber(rowNumber + 1);
	}
	
	/**
	 * Helper function for view
	 * 
	 * @param newRowNumber
	 */
	public void setRowNumber(int newRowNumber) {
		rowNumber = newRowNumber;
	}

	/**
	 * @return the startDateTimeHour
	 */
	private int getStartDateTimeHour() {
		// Leading zeros are accepted, so "07" gives 7.
		return Integer.valueOf(startTimeHour);
	}

	/**
	 * @return the startDateTimeMinute
	 */
	private int getStartDateTimeMinute() {
		return Integer.valueOf(startTimeMinute);
	}
	
	/**
	 * @return the endDateTimeHour
	 */
	private int getEndDateTimeHour() {
		return Integer.valueOf(endTimeHour);
	}
	
	/**
	 * @return the endDateTimeMinute
	 */
	private int getEndDateTimeMinute() {
		return Integer.valueOf(endTimeMinute);
	}
	
	/**
	 * Builds a Calendar object from the given date string
	 * 
	 * @param dateString in this specific format: yyyy/MM/dd
	 * @return this view's formatter's Calendar after parsing
	 */
	public Calendar buildDate(String dateString) {
		// The pattern must be re-applied because other methods leave their own patterns on the
		// shared formatter.
		formatter.applyPattern("yyyy/MM/dd");
		
		// This overload returns null on bad input instead of throwing. Once parsing succeeds,
		// only the Calendar is read.
		if (formatter.parse(dateString, new ParsePosition(0)) == null) {
			throw new IllegalArgumentException("Unparseable date: " + dateString);
		}
		return formatter.getCalendar();
	}
	
	/**
	 * Inner setter for date string properties based on the internal start and end dates that are Date objects
	 */
	private void setInternalState() {
		Date startingDate = getInternalStartCalendar().getTime();
		Date endingDate = getInternalEndCalendar().getTime();

		// "HH" and "mm" produce two-digit strings such as "07", which the private getters turn
		// back into numbers.
		formatter.applyPattern("HH");
		startTimeHour = formatter.format(startingDate);
		endTimeHour = formatter.format(endingDate);

		formatter.applyPattern("mm");
		startTimeMinute = formatter.format(startingDate);
		endTimeMinute = formatter.format(endingDate);

		// Writing the same format buildDate parses lets buildDateRange reproduce these exact
		// instants.
		formatter.applyPattern("yyyy/MM/dd");
		startDate = formatter.format(startingDate);
		endDate = formatter.format(endingDate);
	}
	
	/**
	 * @param daysBeforeToday - how many days before current day to start the start date with
	 * @param daysApart - number of days apart asides the initDaysBeforeToday, which is added to that
	 */
	private void initInternalDatesByDaysApart(int daysBeforeToday, int daysApart) {
		Calendar cal = Calendar.getInstance();
		
		//use the given TimeZone as set by users timezone
		if (getTimeZone() != null) {
			cal.setTimeZone(getTimeZone());
		}

		//subtract the number of days before today
		cal.set(Calendar.DATE, cal.get(Calendar.DATE) - daysBeforeToday);
		//set the hour and minute for start of day
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		//set the internal start date
		internalStartDate = cal.getTime();

		//add the number of days apart
		cal.add(Calendar.DATE, daysApart);
		//set the internal end date
		internalEndDate = cal.getTime();

		//set the state for the date string values and date parts
		setInternalState();
	}
	
	/**
	 * Sets the startDate to the current day and increments the endDate by one day, for initialization of the start and end 
	 * dates 24 hours apart. Both start and end time are midnight (hour 0 of the Calendar class).
	 * 
	 * @see hasValidDateRange()
	 */
	private void setDefaultInternalDates() {
		// Start and end are 24 hours apart, so hasValidDateRange holds right after construction.
		initInternalDatesByDaysApart(0, 1);
	}
	
	/**
	 * Retrieves a Calendar object from the internal start date
	 * 
	 * @return populated Calendar if internal start date exists
	 */
	private Calendar getInternalStartCalendar() {
		Calendar cal = Calendar.getInstance();
		//use the given TimeZone as set by users timezone
		if (getTimeZone() != null) {
			cal.setTimeZone(getTimeZone());
		}
		
		// With no internal date set, the Calendar holds the current time.
		if (internalStartDate != null) {
			cal.setTime(internalStartDate);
		}
		
		return cal;
	}
	
	/**
	 * Retrieves a Calendar object from the internal end date
	 * 
	 * @return populated Calendar if internal end date exists
	 */
	private Calendar getInternalEndCalendar() {
		Calendar cal = Calendar.getInstance();
		//use the given TimeZone as set by users timezone
		if (getTimeZone() != null) {
			cal.setTimeZone(getTimeZone());
		}
		
		if (internalEndDate != null) {
			cal.setTime(internalEndDate);
		}
		
		return cal;
	}
	
	/**
	 * Returns a string description of the timeframe, e.g. "2010/07/01 02:00 - 2010/07/08 02:00"
	 * Time zone info is in the results and thus should be read in the right time zone
	 * 
	 * @param ct
	 * @return the description
	 */
	public String getTimeframeDescriptionForOnetime(CoverageTimeframe ct) {
		// Only the first included rule and its first range are described. An empty rule or range
		// collection makes next() throw NoSuchElementException.
		if (!ct.isOneTimeSchedule()) {
			return null;
		}
		
		DateRangeCollection drc = (DateRangeCollection) ct.getIncludedRules().iterator().next();
		DateRange range = (DateRange) drc.getAllDateRanges().iterator().next();
		
		// A local formatter in the owner's time zone, independent of the shared one and of this
		// view's zone.
		SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm", getLocale());
		df.setTimeZone(ct.getOwner().getTimezone().getTimeZone());
		
		String result = df.format(range.getStartDate()) + " - " + df.format(range.getEndDate());
		
		return result;
	}
	
	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	public Locale getLocale() {
		return locale;
	}
	
	public void setLocale(Locale locale) {
		this.locale = locale;
	}
}

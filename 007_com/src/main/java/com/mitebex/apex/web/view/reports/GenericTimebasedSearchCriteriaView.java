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
 * This class is responsible for keeping a reference to the users chosen criteria
 * for a search for only timebased reports. There may be various formats the user
 * chooses to submit their entry in, and as an object, this must parse it and be
 * able to hand it off to another object that has a real physical notion of what
 * an Hour, Minute, Day, Week, etc mean.
 *
 */
public abstract class GenericTimebasedSearchCriteriaView
{

	protected Logger logger = Logger.getLogger(GenericTimebasedSearchCriteriaView.class);

	/**
	 * The formatter of this instance; setTimeZone changes the zone it parses and formats in.
	 */
	private final SimpleDateFormat formatter = new SimpleDateFormat();
	/**
	 * Cap on the number of day-long ranges getDateRanges returns, unless a constructor or
	 * setMaxRange replaces it.
	 */
	private static final long DEFAULT_MAX_DATE_RANGE = 90;
	
	private TimeZone timeZone;
	
	//internal reference fields
	private java.util.Date internalStartDate;
	private String startDate;
	private String startTimeHour;
	private String startTimeMinute;
	
	private java.util.Date internalEndDate;
	private String endDate;
	private String endTimeHour;
	private String endTimeMinute;

	private Locale locale = Locale.US;
	
	private int rowNumber;

	private long maxRange = DEFAULT_MAX_DATE_RANGE;

	/**
	 * No time zone is set here, so the default dates are computed in the JVM default zone.
	 */
	public GenericTimebasedSearchCriteriaView()
	{
		super();
		this.setDefaultInternalDates();
		this.setRowNumber(0);
	}

	public GenericTimebasedSearchCriteriaView(TimeZone timeZone,long max_range)
	{
		// The zone is set before the dates are built, so "today" and midnight are taken in that
		// zone.
		this.setTimeZone(timeZone);
		this.setDefaultInternalDates();
		this.setRowNumber(0);
		this.setMaxRange(max_range);
	}

	public GenericTimebasedSearchCriteriaView(TimeZone timeZone, long max_range, int initDaysBeforeToday, int initDaysApart)
	{
		this.setTimeZone(timeZone);
		this.initInternalDatesByDaysApart(initDaysBeforeToday, initDaysApart);
		this.setRowNumber(0);
		this.setMaxRange(max_range);
	}


	/**
	 * Set the time zone to be used during the report search
	 * @param timeZone
	 */
	public void setTimeZone(TimeZone timeZone)
	{
		this.timeZone = timeZone;
		// Keeps the formatter in step, so buildDate and setInternalState read and write the
		// strings in this zone.
		formatter.setTimeZone(timeZone);
	}

	/**
	 * returns the timezone in use for this view
	 * @return TimeZone
	 */
	public TimeZone getTimeZone()
	{
		return this.timeZone;
	}

	/**
	 * Returns the id of the time zone in use, or null if none is set
	 */
	public String getTimeZoneId(){
        if(this.getTimeZone() != null){
            return this.getTimeZone().getID();
        }else{
            return null;
        }
	}
	
	/**
	 * Sets the time zone by its id
	 */
	public void setTimeZoneId(String id){
	    this.setTimeZone(TimeZone.getTimeZone(id));
	}

	/**
	 * Returns the Start Date
	 * @return
	 */
	public String getStartDate()
	{
		return this.startDate;
	}

	/**
	 * Returns the Hour of Day used for the Start date
	 * @return
	 */
	public String getStartTimeHour()
	{
		return this.startTimeHour;
	}

	/**
	 * Returns the Minute of the Hour to be used for the Start Date
	 * @return
	 */
	public String getStartTimeMinute()
	{
		return this.startTimeMinute;
	}

	/**
	 * Returns the End Date
	 * @return
	 */
	public String getEndDate()
	{
		return this.endDate;
	}

	/**
	 * Returns the Hour of Day used for the End date
	 * @return
	 */
	public String getEndTimeHour()
	{
		return this.endTimeHour;
	}

	/**
	 * Returns the Minute of the Hour to be used for the End Date
	 * @return
	 */
	public String getEndTimeMinute()
	{
		return this.endTimeMinute;
	}

	/**
	 * Set's the Start Date
	 * @param startDate
	 */
	public void setStartDate(String startDate)
	{
		
		this.startDate = startDate;
		
		if(logger.isDebugEnabled()){
			logger.debug("Timebased Report Search - Setting Start Date: " + this.getStartDate());
		}
	}

	/**
	 * Sets the Hour of Day of the first day to use as a start date.
	 * @param startDateTimeHour
	 */
	public void setStartTimeHour(String startDateTimeHour)
	{
		this.startTimeHour = startDateTimeHour;
	}

	/**
	 * Sets the Minutes of the Hour of the first day to use as a start date.
	 * @param startDateTimeMinute
	 */
	public void setStartTimeMinute(String startDateTimeMinute)
	{
		this.startTimeMinute = startDateTimeMinute;
	}

	/**
	 * Set's the End Date
	 * @param endDate
	 */
	public void setEndDate(String endDate)
	{
		this.endDate = endDate;
		
		if(logger.isDebugEnabled()){
			logger.debug("Timebased Report Search - Setting End Date: " + this.getEndDate());
		}
	}

	/**
	 * Sets the Hour of Day to use for the End date.
	 * @param endDateTimeHour
	 */
	public void setEndTimeHour(String endDateTimeHour)
	{
		this.endTimeHour = endDateTimeHour;
	}

	/**
	 * Sets the Minutes of the Hour to use for the End date.
	 * @param endDateTimeMinute
	 */
	public void setEndTimeMinute(String endDateTimeMinute)
	{
		this.endTimeMinute = endDateTimeMinute;
	}

	/**
	 * Return's the maximun date range allowed per report criteria
	 * @return
	 */
	public long getMaxRange()
	{
		return this.maxRange;
	}

	/**
	 * Set's the maximum date range allowed per report criteria
	 * @param maxRange
	 */
	public void setMaxRange(long maxRange)
	{
		this.maxRange = maxRange;
	}

	/**
	 * Determine if the start date is before the end date.
	 */
	public boolean hasValidDateRange()
	{
		//Ensure our internal time fields are 'fresh'
		buildDateRange();

		// Strict comparison: equal start and end count as invalid.
		return this.internalStartDate.before(this.internalEndDate);
	}

	/**
	 * Determine if the end date is >= to tomorrow.
	 */
	public boolean isEndDateAfterToday()
	{
		//Ensure our internal time fields are 'fresh'
		buildDateRange();

		// Today's date is taken in the JVM default zone, while the end's year, month and day come
		// from the view's zone.
		Calendar endCalendar = Calendar.getInstance();
		endCalendar.set(Calendar.YEAR, this.getInternalEndCalendar().get(Calendar.YEAR));
		endCalendar.set(Calendar.MONTH, this.getInternalEndCalendar().get(Calendar.MONTH));
		endCalendar.set(Calendar.DAY_OF_MONTH, this.getInternalEndCalendar().get(Calendar.DAY_OF_MONTH));
		endCalendar.set(Calendar.HOUR_OF_DAY, 0);
		endCalendar.set(Calendar.MINUTE, 0);
		endCalendar.set(Calendar.SECOND, 0);
		endCalendar.set(Calendar.MILLISECOND, 0);

		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);

		// Compares whole days, so an end of 23:59 today gives false and any time tomorrow gives
		// true.
		return endCalendar.getTime().after(today.getTime());
	}

	/**
	 * Break the date range specified by the report search into a collection
	 * of smaller date ranges broken up down to the day
	 *
	 * @return a Collection of DateRange's
	 */
	public Collection<DateRange> getDateRanges()
	{
		// Splits the range into steps of one calendar day from the start time, with the last step
		// cut at the end. Start day 1 08:00 and end day 3 14:00 give day 1 08:00 to day 2 08:00,
		// day 2 08:00 to day 3 08:00, and day 3 08:00 to 14:00. Returns an empty list when the
		// start is not before the end.
		if(logger.isDebugEnabled())
		{
			logger.debug("Timebased Report Search - Start Date: " + this.getStartDate() + " " + this.getStartTimeHour() + ":" + this.getStartTimeMinute());
			logger.debug("Timebased Report Search - End Date: " + this.getEndDate() + " " + this.getEndTimeHour() + ":" + this.getEndTimeMinute());
		}

		ArrayList<DateRange> ranges = new ArrayList<DateRange>();

		//Ensure our internal time fields are 'fresh'
		this.buildDateRange();

		Calendar startingDate = this.getInternalStartCalendar();
		Calendar endingDate = this.getInternalEndCalendar();

		//Build a date range based on the start date and end date
		while(startingDate.before(endingDate))
		{
			DateRangeImpl range = new DateRangeImpl();

			range.setStartDate(startingDate.getTime());

			//Increase the Day by one
			startingDate.add(Calendar.DAY_OF_MONTH, 1);

			if(startingDate.before(endingDate))
			{
				range.setEndDate(startingDate.getTime());
			}
			else
			{
				range.setEndDate(endingDate.getTime());
			}

			//Add the date to the list of ranges
			ranges.add(range);

			// Stops once maxRange ranges are built, so anything past that point of the request is
			// dropped without an error.
			if (ranges.size() >= this.maxRange)
			{
				if(logger.isDebugEnabled())
				{
					logger.debug("Timebased Report Search - exceeded the maximum number of search results.");
				}

				break;
			}
		}

		return ranges;
	}

	/**
	 * Builds a coherent date range based on the report search criteria and based
	 * on the info submitted in String format from the form fields.  This will
	 * parse the information and place them into java.util.Dates so they can be
	 * used by other classes.
	 *
	 * @return a DateRange
	 */
	public DateRange buildDateRange()
	{
		DateRangeImpl range = new DateRangeImpl();

		// buildDate hands back the formatter's own calendar, so this date must be read before the
		// next buildDate call reparses into the same object.
		Calendar cal = this.buildDate(this.startDate);

		// The hour and minute strings must be decimal integers, or NumberFormatException is
		// thrown. The calendar is lenient by default, so hour 25 rolls over to 01:00 on the next
		// day.
		cal.set(Calendar.HOUR_OF_DAY, this.getStartDateTimeHour());
		cal.set(Calendar.MINUTE, this.getStartDateTimeMinute());

		range.setStartDate(cal.getTime());
		// Refreshes the cached dates that hasValidDateRange, isEndDateAfterToday and getDateRanges
		// rely on.
		this.internalStartDate = cal.getTime();

		cal = this.buildDate(this.endDate);

		cal.set(Calendar.HOUR_OF_DAY, this.getEndDateTimeHour());
		cal.set(Calendar.MINUTE, this.getEndDateTimeMinute());

		range.setEndDate(cal.getTime());
		this.internalEndDate = cal.getTime();

		return range;
	}

	/**
	 * Returns the row number to be used in the view for things like the
	 * row stripe shading.
	 */
	public Integer getRowNumber()
	{
		return this.rowNumber;
	}

	/**
	 * Increases the row number so a row counter can be used as a safe object
	 * reference, and so we can use different row stripe colours if we want.
	 */
	public void incrementRowNumber()
	{
		this.setRowNumber(this.rowNumber+1);
	}

	/**
	 * Only sets the rom number for the row which is to be rendered on the screen.
	 * This can be used when we want to render a single row and make it's color
	 * some starting index (example, 3).  Keep in mind that this is only used by the view
	 * for things like the different row stripe colours.
	 */
	public void setRowNumber(int rowNubmer)
	{
		this.rowNumber = rowNubmer;
	}

	/**
	 * Parse the Start Hour of the day as an integer instead of a strin
	 * @return int
	 */
	private int getStartDateTimeHour()
	{
		// Throws NumberFormatException for null or non-numeric text.
		return Integer.valueOf(this.startTimeHour).intValue();
	}

	/**
	 * Parse the Base Time Start Minute of the day as an integer instead of a string
	 * @return int
	 */
	private int getStartDateTimeMinute()
	{
		return Integer.valueOf(this.startTimeMinute).intValue();
	}

	/**
	 * Parse the End Hour of the day as an integer instead of a strin
	 * @return int
	 */
	private int getEndDateTimeHour()
	{
		return Integer.valueOf(this.endTimeHour).intValue();
	}

	/**
	 * Parse the Base Time End Minute of the day as an integer instead of a string
	 * @return int
	 */
	private int getEndDateTimeMinute()
	{
		return Integer.valueOf(this.endTimeMinute).intValue();
	}

	/**
	 * Build a fresh calendar date.  This is done to avoid any distruption
	 * of 'fresh' references to Dates or Calendars that may have been set elsewhere
	 * in the object.
	 * @param dateString expects the yyyy/MM/dd format
	 * @return
	 */
	public Calendar buildDate(String dateString)
	{
		// The pattern has to be reapplied each time because setInternalState leaves the
		// formatter in other patterns.
		formatter.applyPattern( "yyyy/MM/dd" );

		if (formatter.parse(dateString, new ParsePosition(0)) == null)
		{
			throw new IllegalArgumentException("Unparseable date: " + dateString);
		}

		// This is the formatter's internal calendar, not a copy, so it is overwritten on the next
		// parse.
		return formatter.getCalendar();
	}

	/**
	 * Set's the String data beans to the correct values.  This
	 * is useful when there are dates set by the default constructor
	 * or by any of the dates set internally in this class that may need
	 * to be used by the UI to preload values.
	 *
	 */
	private void setInternalState()
	{
		// Fills the string fields from the internal dates, so the UI shows the same values the
		// dates hold.
		java.util.Date startingDate = this.getInternalStartCalendar().getTime();
		java.util.Date endingDate = this.getInternalEndCalendar().getTime();

		//Set the 24 hour internal state
		formatter.applyPattern( "HH" );
		this.startTimeHour = formatter.format(startingDate);
		this.endTimeHour = formatter.format(endingDate);

		//Set the minute internal state
		formatter.applyPattern( "mm" );
		this.startTimeMinute = formatter.format(startingDate);
		this.endTimeMinute = formatter.format(endingDate);

		//Set the date internal state
		formatter.applyPattern( "yyyy/MM/dd" );
		this.startDate = formatter.format(startingDate);
		this.endDate = formatter.format(endingDate);
	}

	/**
	 * Setting the Start and End dates for the report date range.  The dates
	 * set are the start date and the end date, these are parseable by
	 * getInternalStartCalendar().
	 *
	 * @param daysBeforeToday Number of days before today that define the start of the date range.
	 * @param daysApart Number of days after the start date that define the end of the date range.
	 */
	private void initInternalDatesByDaysApart(int daysBeforeToday, int daysApart)
	{
		//Build a date, Now.
		Calendar cal = Calendar.getInstance();
		
		if(this.getTimeZone() != null)
		{
			cal.setTimeZone(this.getTimeZone());
		}

		//Set the start date to day beginning less number days before today
		cal.set(Calendar.DAY_OF_MONTH, (cal.get(Calendar.DAY_OF_MONTH) - daysBeforeToday));

		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);

		this.internalStartDate = cal.getTime();

		//Set the end date number days apart after beginning day
		cal.add(Calendar.DAY_OF_MONTH, daysApart);

		this.internalEndDate = cal.getTime();

		//Rebuild the view fields
		this.setInternalState();
	}

	/**
	 * Setting the Default Start and End dates for the report date range.  The dates
	 * set are the start date and the end date, these are parseable by
	 * getInternalStartCalendar().
	 */
	private void setDefaultInternalDates()
	{
		// The range is today 00:00 to tomorrow 00:00, one range in getDateRanges.
		initInternalDatesByDaysApart(0, 1);
	}

	/**
	 * Fetches a Calendar instance for the start date of the date range for a given report criteria.
	 *
	 * @return Calendar The starting date of the date range for the report criteria
	 */
	private Calendar getInternalStartCalendar()
	{
		Calendar cal = Calendar.getInstance();
		if(this.getTimeZone() != null)
		{
			cal.setTimeZone(this.getTimeZone());
		}
		if(this.internalStartDate != null)
		{
			cal.setTime(this.internalStartDate);
		}

		return cal;
	}

	/**
	 * Fetches a Calendar instance for the end date of the date range for a given report criteria.
	 *
	 * @return Calendar The ending date of the date range for the report criteria
	 */
	private Calendar getInternalEndCalendar()
	{
		Calendar cal = Calendar.getInstance();
		if(this.getTimeZone() != null)
		{
			cal.setTimeZone(this.getTimeZone());
		}
		if(this.internalEndDate != null)
		{
			cal.setTime(this.internalEndDate);
		}

		return cal;
	}

	/**
	 * Returns the Timeframe description for the one time timeframe,
	 * in the form "yyyy/MM/dd HH:mm - yyyy/MM/dd HH:mm".
	 * @param ct
	 * @return String for the the Timeframe description
	 */
	public String getTimeframeDescriptionForOnetime(CoverageTimeframe ct)
	{
		// Only one-time schedules are described; anything else gives null.
		if( !ct.isOneTimeSchedule() )
		{
			return null;
		}

		// Only the first included rule and its first range are used. The rule must be a
		// DateRangeCollection, and each iterator must have an element or next() throws
		// NoSuchElementException.
		DateRangeCollection drc =
			(DateRangeCollection)ct.getIncludedRules().iterator().next();

		DateRange range =
			drc.getAllDateRanges().iterator().next();

		SimpleDateFormat df =
			new SimpleDateFormat("yyyy/MM/dd HH:mm", this.getLocale());
		
		/*
		 * NOTE:  It is very important that the timezone be determined on a per
		 * CoverageTimeframe basis.  That is why the TZ is explicitly set to the
		 * TZ of the Owner of the CoverageTimeframe, rather than the TZ of the
		 * entire search criteria view (unless it's universally the same thing) 
		 */
		df.setTimeZone(ct.getOwner().getTimezone().getTimeZone());
		
		String result =
			df.format(range.getStartDate()) + " - " + 
			df.format(range.getEndDate());

		return result;
	}

	/**
	 * @param logger the logger to set
	 */
	public void setLogger(Logger logger) {
		this.logger = logger;
	}

	/**
	 * @return the locale
	 */
	public Locale getLocale() {
		return locale;
	}

	/**
	 * @param locale the locale to set
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;
	}

}

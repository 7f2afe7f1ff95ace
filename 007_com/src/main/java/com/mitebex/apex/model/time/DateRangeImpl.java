package com.mitebex.apex.model.time;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.foundation.utility.JDOMUtility;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import net.fortuna.ical4j.model.Period;

import org.jdom.Document;
import org.jdom.Element;

public class DateRangeImpl extends TelviRoObject implements DateRange {
	private long id;

	@Override
	public long getId() {
		return id;
	}

	@Override
	public void setId(long id) {
		this.id = id;
	}


    /** map to corresponding start date db column */
    private java.util.Date startDate;
    // map to corresponding end date now column
    private java.util.Date endDate;

    // map to corresponding duration column
    private long durationInMillis;

    // whether this date range is passed off as a gap, default is no.
    private boolean isGapRange = false;

    public final String datePattern = "";
    public final String dateOnlyPattern = "";

    // encoded string table, decoded once when the class is loaded
    private static final String[] strings = {
        decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
        decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
        decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
        decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare("")),
        decode(prepare("")), decode(prepare("")), decode(prepare("")), decode(prepare(""))
    };

    /**
     * Default no argument class constructor
     */
    public DateRangeImpl() {
        // no implementation
    }

    /**
     * Hibernate POJO constructor requires a copy constructor that takes an
     * instance of an already persisted class
     *
     * @param dateRange DateRange
     */
    public DateRangeImpl(DateRange dateRange) {
        setStartDate(dateRange.getStartDate());
        setEndDate(dateRange.getEndDate());
        isGapRange = dateRange.isGapRange();
    }

    /**
     * Hibernate POJO constructor requires a copy constructor that takes an
     * instance of an already persisted class
     *
     * @param dateTimeRange DateTimeRange
     */
    public DateRangeImpl(DateRangeImpl dateTimeRange) {
        startDate = dateTimeRange.startDate;
        endDate = dateTimeRange.endDate;
        durationInMillis = dateTimeRange.durationInMillis;
        isGapRange = dateTimeRange.isGapRange;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.time.DateRange#isGapRange()
	 */
    public boolean isGapRange() {
        return isGapRange;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.time.DateRange#setIsGapRange(boolean)
	 */
    public void setIsGapRange(boolean isGapRange) {
        this.isGapRange = isGapRange;
    }

    /**
     * Create an date time range based on start date and end date
     *
     * @param period net.fortuna.ical4j.model.Period
     */
    public DateRangeImpl(Period period) {
        setStartDate(period.getStart());
        setEndDate(period.getEnd());
    }

    /**
     * Creates a DateTimeRange for the current day using the given hours,
     * minutes and seconds of the start and end date time.
     *
     * @param startHour [hr] Starting hour to be set
     * @param startMinute [min] Starting minute to be set
     * @param startSecond [sec] Starting second to be set
     * @param endHour [hr] Ending hour to be set
     * @param endMinute [min] Ending minute to be set
     * @param endSecond [sec] Ending second to be set
     */
    public DateRangeImpl(int startHour, int startMinute, int startSecond,
            int endHour, int endMinute, int endSecond) {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, startHour);
        cal.set(Calendar.MINUTE, startMinute);
        cal.set(Calendar.SECOND, startSecond);
        setStartDate(cal.getTime());

        cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, endHour);
        cal.set(Calendar.MINUTE, endMinute);
        cal.set(Calendar.SECOND, endSecond);
        setEndDate(cal.getTime());
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.time.DateRange#includes(java.util.Date)
	 */
    public boolean includes(Date aTime) {
        return (getStartDate().compareTo(aTime) <= 0)
            && (getEndDate().compareTo(aTime) >= 0);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.time.DateRange#before(java.util.Date)
	 */
    public boolean before(Date aTime) {
        return (getEndDate().compareTo(aTime) <= 0);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.time.DateRange#before(com.mitebex.apex.model.time.DateRange)
	 */
    public boolean before(DateRange dateRange) {
        return (before(dateRange.getStartDate()));
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.time.DateRange#after(java.util.Date)
	 */
    public boolean after(Date aTime) {
        return (getStartDate().compareTo(aTime) >= 0);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.time.DateRange#after(com.mitebex.apex.model.time.DateRange)
	 */
    public boolean after(DateRange dateRange) {
        return (after(dateRange.getEndDate()));
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.time.DateRange#overlaps(com.mitebex.apex.model.time.DateRange)
	 */
    public boolean overlaps(DateRange dateRange) {
        boolean overlaps = false;

        // check start date of original interval
        if (dateRange.includes(getStartDate())
            && ((getStartDate().equals(dateRange.getEndDate())) ? false : true)) {
            overlaps = true;
        }
        // check end date of original interval
        else if (includes(dateRange.getStartDate())
            && ((getEndDate().equals(dateRange.getStartDate())) ? false : true)) {
            overlaps = true;
        }
        return overlaps;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.time.DateRange#adjacent(com.mitebex.apex.model.time.DateRange)
	 */
    public boolean adjacent(DateRange dateRange) {
        return (getStartDate().equals(dateRange.getEndDate())
            || getEndDate().equals(dateRange.getStartDate()))
            ? true : false;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.time.DateRange#contains(com.mitebex.apex.model.time.DateRange)
	 */
    public boolean contains(DateRange dateRange) {
        boolean contains = false;

        // check start date of original interval
        if (includes(dateRange.getStartDate())
            && includes(dateRange.getEndDate())) {
            contains = true;
        }
        return contains;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.time.DateRange#add(com.mitebex.apex.model.time.DateRange)
	 */
    public DateRange add(DateRange dateRange) {
        DateRange result = new DateRangeImpl();

        if (dateRange == null) {
            result.setStartDate(getStartDate());
            result.setEndDate(getEndDate());
            return result;
        }

        if ((getStartDate().compareTo(dateRange.getStartDate()) > 0)) {
        	result.setStartDate(dateRange.getStartDate());
        } else
            result.setStartDate(getStartDate());

        if (getEndDate().compareTo(dateRange.getEndDate()) < 0) {
            result.setEndDate(dateRange.getEndDate());
        } else
            result.setEndDate(getEndDate());

        return result;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.time.DateRange#inRange(java.util.Date)
	 */
    public boolean inRange(Date date) {
		long dateInMillis;
		long startInMillis;
		long endInMillis;

        if (date == null)
            throw new TelviRoInvalidArgumentException(
                logString(LogMessages.INVALID_DATE_CHK, new Object[0]));

        Date startDate = getStartDate();
        Date endDate = getEndDate();

        if ((startDate == null) && (endDate == null))
            return false;
        else if ((startDate == null) || (endDate == null))
            throw new TelviRoInvalidStateException(
                logString(LogMessages.INVALID_DATE_DEF, new Object[0]));
        else {
	        dateInMillis = date.getTime();
	        startInMillis = startDate.getTime();
	        endInMillis = endDate.getTime();

			if ((dateInMillis - startInMillis >= 0)
				&& dateInMillis - endInMillis < 1000l)
				return true;
			else
				return false;
        }
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.time.DateRange#intersection(com.mitebex.apex.model.time.DateRange)
	 */
    public DateRange intersection(DateRange dateRange) {
        /* One date range will typically be a ScheduledDevice
         * So if either date range is empty, return an empty range
         */
        DateRange result = new DateRangeImpl();

        if (dateRange == null)
            throw new TelviRoInvalidArgumentException(
                logString(LogMessages.INVALID_DATER, new Object[0]));

        Date newStartDate;
        Date newEndDate;

        boolean thisIsEmpty = isEmptyRange();
        boolean dateRangeIsEmpty = dateRange.isEmptyRange();

        if((thisIsEmpty) || (dateRangeIsEmpty)) {
            return result;
        }

        /* Now, neither is empty, so
         * set other variables
         */
        Date oldStartDate = getStartDate();
        Date oldEndDate = getEndDate();

        Date drStartDate = dateRange.getStartDate();
        Date drEndDate = dateRange.getEndDate();

        if (drStartDate.getTime() > oldEndDate.getTime()) {
            //If temp.start > this.end, return an empty range
            return result;
        }

        if (drEndDate.getTime() < oldStartDate.getTime()) {
            //If tempEnd < thisStart, return an empty range
            return result;
        }

        //defaults
        newStartDate = oldStartDate;
        newEndDate = oldEndDate;

        //if temp.start is inside this and temp.start happens after this.start
        if (inRange(drStartDate)
            && (oldStartDate.getTime() < drStartDate.getTime())) {
            //then set new start date to temp.start
            newStartDate = drStartDate;
        }

        //if temp.end is inside this and temp.end happens before this.end
        if (inRange(drEndDate)
            && (oldEndDate.getTime() > drEndDate.getTime())) {
            //then set new end date to temp.end
            newEndDate = drEndDate;
        }

        result.setStartDate(newStartDate);
        result.setEndDate(newEndDate);
        return result;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.time.DateRange#subtract(com.mitebex.apex.model.time.DateRange)
	 */
    public Collection<DateRange> subtract(DateRange dateRange) {
        /* If either object is empty, or
         * This object is a subset of the input object:
         * 	return an empty collection
         * Else if input object is a subset of this object:
         * 	return up to two date ranges
         * Else If the two date ranges overlap:
         * 	return one date range
         * Else: No change, return this
         */
        Collection<DateRange> thisCollection = new ArrayList<DateRange>();

        if(dateRange == null)
            throw new TelviRoInvalidArgumentException(
                logString(LogMessages.INVALID_DATER, new Object[0]));

        boolean thisIsEmpty = this.isEmptyRange();
        boolean dateRangeIsEmpty = dateRange.isEmptyRange();

        if((thisIsEmpty) || (dateRangeIsEmpty)) {
            return thisCollection;
        }

        /* Now, neither is empty, so
         * set other variables
         */
        Date oldStartDate = getStartDate();
        Date oldEndDate = getEndDate();
        Date drStartDate = dateRange.getStartDate();
        Date drEndDate = dateRange.getEndDate();

        if (!this.overlaps(dateRange)) {
            thisCollection.add(this);
            return thisCollection;
        }

        if (this.contains(dateRange)) {
            DateRange rangeBefore = new DateRangeImpl();
            DateRange rangeAfter = new DateRangeImpl();

            rangeBefore.setStartDate(oldStartDate);
            rangeBefore.setEndDate(drStartDate);

            rangeAfter.setStartDate(drEndDate);
            rangeAfter.setEndDate(oldEndDate);

            if (oldStartDate.getTime() != drStartDate.getTime())
                thisCollection.add(rangeBefore);
            if (oldEndDate.getTime() != drEndDate.getTime())
                thisCollection.add(rangeAfter);
            return thisCollection;
        }

        if (dateRange.contains(this))
            return thisCollection;

        if (this.overlaps(dateRange) && !this.contains(dateRange)) {
            DateRange remainingRange = new DateRangeImpl();

            if (oldStartDate.getTime() < drStartDate.getTime()) {
                remainingRange.setStartDate(oldStartDate);
                remainingRange.setEndDate(drStartDate);
            } else {
                remainingRange.setStartDate(drEndDate);
                remainingRange.setEndDate(oldEndDate);
            }
            thisCollection.add(remainingRange);
        }
        return thisCollection;
    }

    /**
     * A range is considered empty if it's start and end dates are null
     *
     * @return true if the range is empty
     */
    public boolean isEmptyRange() {
    	boolean isEmpty = false;

    	if ((getStartDate() == null) && (getEndDate() == null))
            isEmpty = true;
        else if (getStartDate() == null)
            throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_DATERS, new Object[0]));
        else if (getEndDate() == null)
            throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_DATERE, new Object[0]));

        return isEmpty;
    }

    /**
     * Get duration for this date time range
     *
     * @return long [millisecond]
     */
    public long getDuration() {
    	long duration = 0;

		java.util.Date startDate = getStartDate();
		java.util.Date endDate = getEndDate();

        if ((startDate == null) && (endDate == null))
            duration = 0;
        else if (startDate == null)
            throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_DATE_DUR, new Object[0]));
		else if (endDate == null)
			throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_DATED_END, new Object[0]));
        else
        	duration = (endDate.getTime() - startDate.getTime());

        return duration;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.time.DateRange#getDurationHours()
	 */
    public int getDurationHours() {
        return (int) getTotalHoursDuration(); // just get the hours in full
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.time.DateRange#getTotalHoursDuration()
	 */
    public double getTotalHoursDuration() {
        return (getDurationInMillis() / 3600000d);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.time.DateRange#getDurationMinutes()
	 */
    public int getDurationMinutes() {
        return (int)Math.round((double)Math.round(60 * (getTotalHoursDuration() - getDurationHours())));
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.time.DateRange#hasSingleDayCoverage()
	 */
    public boolean hasSingleDayCoverage () {
		// get actual start date interval
        java.util.Calendar tmpCalendar = java.util.Calendar.getInstance();
        tmpCalendar.setTime(getStartDate());

        int startHour = tmpCalendar.get(Calendar.HOUR_OF_DAY);
        int startMin = tmpCalendar.get(Calendar.MINUTE);

        // carry full hours from the minutes into the end hour
        int endHour = startHour + getDurationHours() + (startMin + getDurationMinutes()) / 60;

        if (endHour - 24 > 0 || (endHour == 24 && (startMin + getDurationMinutes()) % 60 != 0))
            return false;
        return true;
    }

    /**
     * Adjust the current end date from this DateRange to make the difference
     * between the this range's end date and start date equal to the given
     * "duration" attribute
     *
     * @param duration [milliseconds] long
     * @throws TelviRoInvalidStateException Start date is null: this
     * range is marked as invalid
     */
    public void setDuration(long duration) {
        long millisOffset;
        Date startDate = getStartDate();

        if (startDate == null)
            throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_DATED_STA, new Object[0]));

        // get offset for the hours given
        millisOffset = duration;

        // create a new end interval
        setEndDate(new java.util.Date(startDate.getTime() + millisOffset));
    }

    private static final String DURATION_STRING_REGEX = decode(prepare(""));

    /**
     * Parse and apply duration string in the format: "hh:mm" to the DateRange.
     *
     * @param sNewDuration String
     */
    public void setDuration(String sNewDuration) {
		if (!sNewDuration.trim().matches(DURATION_STRING_REGEX))
			throw new TelviRoInvalidArgumentException(
				logString(LogMessages.INVALID_DUR_STR_1, new Object[0]));

		int colonPos = sNewDuration.trim().indexOf(':');
		long hours = Long.parseLong(sNewDuration.trim().substring(0, colonPos));
		long minutes = Long.parseLong(sNewDuration.trim().substring(colonPos + 1));

		hours = (minutes + (hours * 60)) * 60;
		long millis = hours * 1000;

    	setDuration(millis);
    }

    /**
     * Get start date for this date time range
     *
     * @return java.util.Date
     */
    public Date getStartDate() {
    	Date sDate = null;

        if ((startDate == null) && (endDate != null))
            throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_DATER_STA, new Object[0]));
        else if (startDate != null)
            sDate = new java.util.Date(startDate.getTime());
        return sDate;
    }

    public Long getStartDateTime() {
        Date startDate = getStartDate();
        if (startDate != null)
            return startDate.getTime();
        else
            return null;
    }

    public Long getEndDateTime() {
        Date endDate = getEndDate();
        if (endDate != null)
            return endDate.getTime();
        else
            return null;
    }

    /**
     * Get the start day of this date time range formatted with the date pattern
     *
     * @return String the start date for this date time range
     */
    public String getStartDayFormattedAsString() {
        return getDateFormattedAsString(getStartDate(), this.datePattern);
    }

    /**
     * Get the end day of this date time range formatted with the date pattern
     *
     * @return String
     */
    public String getEndDayFormattedAsString() {
        return getDateFormattedAsString(getEndDate(), this.datePattern);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.time.DateRange#getStartDateFormattedAsString()
	 */
    public String getStartDateFormattedAsString() {
        return getDateFormattedAsString(getStartDate(), this.datePattern);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.time.DateRange#getEndDateFormattedAsString()
	 */
    public String getEndDateFormattedAsString() {
        return getDateFormattedAsString(getEndDate(), this.datePattern);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.time.DateRange#getStartDateFormattedAsString(com.mitebex.apex.model.location.TimeZone)
     */
    public String getStartDateFormattedAsString(TimeZone timeZone) {
        return getDateFormattedAsString(getStartDate(), this.datePattern, timeZone);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.time.DateRange#getEndDateFormattedAsString(com.mitebex.apex.model.location.TimeZone)
     */
    public String getEndDateFormattedAsString(TimeZone timeZone) {
        return getDateFormattedAsString(getEndDate(), this.datePattern, timeZone);
    }

    /**
     * Get date corresponding to the given pattern
     *
     * @param date java.util.Date
     * @param pattern String
     * @return String
     */
    private String getDateFormattedAsString(java.util.Date date, String pattern) {
        return getDateFormattedAsString(date, pattern, TimeZone.getDefault());
    }

    /**
     * Get date corresponding to the given pattern
     *
     * @param date java.util.Date
     * @param pattern String
     * @param timeZone java.util.TimeZone
     * @return String
     */
    private String getDateFormattedAsString(java.util.Date date, String pattern, java.util.TimeZone timeZone) {
    	String sDate = "";
		if (date != null) {
			// format date accordingly
			SimpleDateFormat formatter = new SimpleDateFormat(pattern);
			formatter.setTimeZone(timeZone);
            sDate = formatter.format(date);
		}
        return sDate;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.time.DateRange#getStartDateTimeAsHoursMinutes()
	 */
    public String getStartDateTimeAsHoursMinutes() {
        // format date directly according to the date patterns apply in our app
        if (getStartDate() == null)
            return "";
        SimpleDateFormat formatter = new SimpleDateFormat(strings[7]);
        return formatter.format(getStartDate());
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.time.DateRange#getEndDateTimeAsHoursMinutes()
	 */
    public String getEndDateTimeAsHoursMinutes() {
		// format date directly according to the date patterns apply in our app
    	if (getEndDate() == null)
    		return "";

        SimpleDateFormat formatter = new SimpleDateFormat(strings[0]);
        return formatter.format(getEndDate());
    }

    public String getDateTimeAsHoursMinutes(Date date) {
    	String result = "";

    	if (date != null) {
    		Calendar cal = Calendar.getInstance();
    		cal.setTime(date);
    		int min = cal.get(Calendar.MINUTE);
    		StringBuffer sBuffer = new StringBuffer(8);
			sBuffer.append(cal.get(Calendar.HOUR_OF_DAY));
			sBuffer.append("");
			sBuffer.append(min);
			if (min < 10)
				sBuffer.append("");

			result = sBuffer.toString();
    	}

        return result;
    }
    /**
     * get the duration of this date time range as hours and minutes
     *
     * @return the hour and minute duration as a string
     */
    public String getDurationAsHoursMinutes() {
		StringBuffer durationBuffer = new StringBuffer(8);
		int minuteDuration = getDurationMinutes();

		// add hour duration
		durationBuffer.append(getDurationHours());
		durationBuffer.append("");

		// add min. duration
		durationBuffer.append(minuteDuration);
		// pad single-digit minute durations
		if (minuteDuration < 10)
			durationBuffer.append("");

		// returning duration value to caller
        return durationBuffer.toString();
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.time.DateRange#getMinuteDuration()
	 */
    public String getMinuteDuration() {
		// get minute duration
		int minuteDuration = getDurationMinutes();

		// convert int to string
		String castedMinuteDuration = String.valueOf(minuteDuration);

		// prefix single-digit minute durations
		if (minuteDuration < 10 && !castedMinuteDuration.equals(strings[4]))
			castedMinuteDuration = "" + castedMinuteDuration ;

        return castedMinuteDuration;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.time.DateRange#getHourDuration()
	 */
    public String getHourDuration() {
		StringBuffer durationBuffer = new StringBuffer(8);

		// add hour duration
		durationBuffer.append(getDurationHours());

        return durationBuffer.toString();
    }

    /**
     * Set start date of this date time range
     *
     * @param date the start date
     */
    public void setStartDate(java.util.Date date) {
    	if (date instanceof Timestamp) {
    		// store Timestamps as plain Dates
    		startDate = new java.util.Date(date.getTime());

    	} else
    		startDate = date;

    	initDurationInMillis();
    }

    private static final char startPoint = 's';
    private static final char endPoint = 'e';

    /**
     * Set start date of this date time range
     *
     * @param date String for 'into' DateRange objects
     */
    public void setStartDateFormattedAsString(String date) {
    	setEndPointDate(date, this.datePattern, Locale.CANADA, startPoint);
    }

    /**
     * Parse the given date to set the date end point chosen
     *
     * @param date String for 'onto' DateRange objects
     * @param pattern String date pattern to be parsed
     * @param locale Locale
     * @param dateEndPoint char that shows the end point
     * @return boolean true if success false if failed
     */
    private boolean setEndPointDate(String date, String pattern,
        Locale locale, char dateEndPoint) {
        boolean success = false;
        // get date corresponding to pattern
        java.util.Date tmpDate = getDate(date, pattern, locale);

        // set date accordingly iff not null
        if ( tmpDate != null) {
            success = true;
            switch (dateEndPoint) {
            case startPoint:
                setStartDate(tmpDate);
                break;
            case endPoint:
                setEndDate(tmpDate);
                break;
            default:
            } // end switch
        }
        return success;
    } // end setEndPointDate

    /**
     * Returns a java.util.Date given a specific String date pattern and its
     * locale.
     *
     * @param date String date to be parsed
     * @param pattern String defining the date pattern
     * @param locale Locale for date format
     * @return java.util.Date corresponding to the given format
     */
    private java.util.Date getDate(String date, String pattern,
        java.util.Locale locale) {
    	java.util.Date aDate = null;

        if ((date != null) && (date.length() > 0) && (pattern != null)
            && (pattern.length() > 0) && (locale != null)) {
            // instantiate a SimpleDateFormat
            SimpleDateFormat formatter = new SimpleDateFormat(pattern,
                    locale);
            // get date corresp. to passed in values
            try {
                aDate = formatter.parse(date);
            } catch (ParseException e) {
            	e.printStackTrace();
            }
        }
        return aDate;
    }

    /**
     * Get the end date of this Date Time Range
     *
     * @return java.util.Date
     */
    public java.util.Date getEndDate() {
    	java.util.Date eDate = null;

        if ((endDate == null) && (startDate != null))
            throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_DATER_END, new Object[0]));
        else if (endDate != null)
            eDate = new java.util.Date(endDate.getTime());
        return eDate;
    }

    /**
     * set the end date to this date time range
     *
     * @param date the end date
     */
    public void setEndDate(java.util.Date date) {
    	if (date instanceof Timestamp) {
    		// store Timestamps as plain Dates
    		endDate = new java.util.Date(date.getTime());
    	} else
    		endDate = date;

    	initDurationInMillis();
    }

    /**
     * Set the end date of this DateRange (for HTML ease of use)
     *
     * @param endDate String
     */
    public void setEndDateFormattedAsString(String endDate) {
    	setEndPointDate(endDate, this.datePattern, Locale.CANADA, endPoint);
    }

    /**
     * Get the start date interval start hour set for this date time range
     *
     * @return int military hr. [0 - 24]
     */
    public int getStartDateHour() {
    	int startDateHour = 0;
    	Calendar cal;

    	if (getStartDate() == null)
    		return startDateHour;

    	cal = Calendar.getInstance();
    	cal.setTime(getStartDate());
    	startDateHour = cal.get(Calendar.HOUR_OF_DAY);

        return startDateHour;
    }

    /**
     * Get the minute set corresponding to the start interval of this date
     * time range
     *
     * @return int minute [0 - 59].
     */
    public int getStartDateMinute() {
    	int startDateMinute = 0;
    	Calendar cal;

    	if (getStartDate() == null)
    		return startDateMinute;

    	cal = Calendar.getInstance();
    	cal.setTime(getStartDate());
    	startDateMinute = cal.get(Calendar.MINUTE);

        return startDateMinute;
    }

    /**
     * Get the hour set corresponding to the end  hour interval of this date
     * time range
     *
     * @return int military hr. [0 - 24].
     */
    public int getEndDateHour() {

    	int endDateHour = 0;
    	Calendar cal;

    	if (getEndDate() == null)
    		return endDateHour;

    	cal = Calendar.getInstance();
    	cal.setTime(getEndDate());
    	endDateHour = cal.get(Calendar.HOUR_OF_DAY);

        return endDateHour;
    }

    /**
     * Determine if this DateRange includes a set Start Date on a specific day.
     * This is used for deciding which DateRanges are displayed under a certain
     * DateDay
     *
     * @param actualDate Date
     * @return yes or no
     */
    public boolean hasCoverageOnDay(java.util.Date actualDate) {
        // Return TRUE if the DateRange's StartDate falls within the day
        // specified by actualDate.
        // If the following conditions are met (in order), return TRUE:
        //  1. startDate contains a value (ie not null)
        //  2. startDate comes before 00:00 AM the next day

        java.util.Date tmpDate;
        // if startDate is not set, return FALSE
        if ((tmpDate = getStartDate()) == null) {
            return false;
        }
        // create day using actual date requested
        Calendar cal = Calendar.getInstance();
        cal.setTime(actualDate);
        // zero-out time info
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        // add one day
        cal.add(Calendar.DATE, 1);

        /* Test to see if the startDate comes before 00:00 AM the next day. */
        return tmpDate.before(cal.getTime()) ? true : false;
    }

    /**
     * Serializes this DateTimeRange to an XML string
     *
     * @return String
     */
    public String toXML() {
        return JDOMUtility.getXMLOutputter(true).outputString(toDocument());
    }

    public Document toDocument() {
        return toDocument((com.mitebex.apex.model.location.TimeZone) null);
    }


    public String toXML(com.mitebex.apex.model.location.TimeZone timeZone) {
        return JDOMUtility.getXMLOutputter(true).outputString(
        		toDocument(timeZone));
    }

    public Document toDocument(com.mitebex.apex.model.location.TimeZone timeZone) {
    	// create root element for this date range xml object
    	Element dateRangeElement = new Element(strings[13]);

        String dateTimeFormat = strings[10];
        java.util.Date date;
        Element tempElement;
        Element tempSubElement;

        SimpleDateFormat formatter = new SimpleDateFormat(dateTimeFormat, Locale.US);
        if (timeZone != null)
        	formatter.setTimeZone(timeZone);

        // create start date element
        date = getStartDate();
        if (date != null) {
        	tempElement = new Element(strings[9]);

        	// create child elements
        	tempSubElement = new Element(strings[15]);

        	formatter.applyPattern(strings[10]);
            tempSubElement.setText(formatter.format(date));
        	tempElement.addContent(tempSubElement);

        	tempSubElement = new Element(strings[11]);

        	formatter.applyPattern(strings[5]);
            tempSubElement.setText(formatter.format(date));
        	tempElement.addContent(tempSubElement);

        	tempSubElement = new Element(strings[17]);

        	formatter.applyPattern(strings[7]);
            tempSubElement.setText(formatter.format(date));
        	tempElement.addContent(tempSubElement);

        	tempSubElement = new Element(strings[12]);

        	formatter.applyPattern("");
            tempSubElement.setText(formatter.format(date));
        	tempElement.addContent(tempSubElement);

        	dateRangeElement.addContent(tempElement);
        }

        // create end date element
        date = this.getEndDate();
        if (date != null) {
        	tempElement = new Element(strings[14]);

        	// create child elements
        	tempSubElement = new Element(strings[15]);

        	formatter.applyPattern(strings[10]);
            tempSubElement.setText(formatter.format(date));
        	tempElement.addContent(tempSubElement);

        	tempSubElement = new Element(strings[11]);

        	formatter.applyPattern(strings[5]);
            tempSubElement.setText(formatter.format(date));
        	tempElement.addContent(tempSubElement);

        	tempSubElement = new Element(strings[17]);

        	formatter.applyPattern(strings[7]);
            tempSubElement.setText(formatter.format(date));
        	tempElement.addContent(tempSubElement);

        	tempSubElement = new Element(strings[12]);

        	formatter.applyPattern("");
            tempSubElement.setText(formatter.format(date));
        	tempElement.addContent(tempSubElement);

        	dateRangeElement.addContent(tempElement);
        }

        tempElement = new Element(strings[8]);

        // create hours contents
        tempSubElement = new Element(strings[16]);
        tempSubElement.setText(Integer.toString(this.getDurationHours()));
        tempElement.addContent(tempSubElement);

        // create minutes contents
        tempSubElement = new Element(strings[6]);
        tempSubElement.setText(Integer.toString(this.getDurationMinutes()));
        tempElement.addContent(tempSubElement);

        // add to xml serialized string
        dateRangeElement.addContent(tempElement);

        Document document = new Document();
        document.setRootElement(dateRangeElement);

        return document;
    }

    /**
     * Returns a string representation of this DateTimeRange
     *
     * @return String
     */
    public String toString() {
        StringBuffer buffer = new StringBuffer(64);

        java.util.Date dStart = getStartDate();
        java.util.Date dEnd = getEndDate();

        if (dStart == null) {
            buffer.append(strings[2]);
        } else
            buffer.append(dStart.toString());

        buffer.append(strings[1]);
        if (dEnd == null) {
            buffer.append(strings[3]);
        } else
            buffer.append(dEnd.toString());
        return buffer.toString();
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.model.time.DateRange#registerMyEquates()
	 */
    public List<Object> registerMyEquates() {
    	// create attribute array for this class
    	return createEquatesList(
            new Object[] {
                getStartDate(),
                getEndDate()
                });
    }

    /**
     * Compares two date ranges, returns an int
     * if greater than 0, obj1 came after obj2
     * if equal to 0, obj1 came on obj2
     * if less than 0, obj1 came before obj2
     *
     * @param dateRange DateRange
     * @return int
     */
    public int compareTo(DateRange dateRange) {
        if (dateRange == null) throw new ClassCastException(logString(LogMessages.INVALID_COMP_OBJ, new Object[0]));

        int startComparison = getStartDate().compareTo(dateRange.getStartDate());

        if (startComparison < 0 || startComparison > 0)
            return startComparison;

        int endComparison = getEndDate().compareTo(dateRange.getEndDate());
        if (endComparison < 0 || endComparison > 0)
            return endComparison;

        return 0;
    }

    public Object clone() throws CloneNotSupportedException {
        return new DateRangeImpl(this);
    }

    /**
     * Apply a timezone to this date range: the range becomes the whole day of
     * the current start date in the given timezone.
     */
    public void applyTimeZone(com.mitebex.apex.model.location.TimeZone timeZone) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getStartDate());

        Calendar newCalendar = Calendar.getInstance(timeZone);
        newCalendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        newCalendar.set(Calendar.MILLISECOND, 0);
        setStartDate(newCalendar.getTime());

        newCalendar.add(Calendar.DATE, 1);
        setEndDate(newCalendar.getTime());
    }

    /**
     * compute the duration from the start and end date fields
     */
    private void initDurationInMillis() {

        if ((startDate != null) && (endDate != null))
            setDurationInMillis(this.endDate.getTime() - this.startDate.getTime());
    }

    /**
     * get the millisecond duration field table value
     *
     * @return long the durationInMillis
     */
    public long getDurationInMillis() {
        return durationInMillis;
    }

    /**
     * Set the duration in millisconds for this datetime range
     */
    public void setDurationInMillis(long newValue) {
        this.durationInMillis = newValue;
    }

	/*
	 * time gaps have to be substracted from the dateranges
	 */
	public double getTotalHoursDurationInPixels(TimeZone timeZone) {
		// adjust for a daylight saving transition inside this date range
		double hours = 3 * getTotalHoursDuration();

		if (!timeZone.inDaylightTime(this.getStartDate())
			&& timeZone.inDaylightTime(this.getEndDate() )) {
			long dateOffset = DateUtil.getInstance().calculateEndingTimeOffset(timeZone,
				this.getEndDate());

			if (dateOffset < timeZone.getDSTSavings())
				return hours + (dateOffset / 900000d);
			else
				return hours + 3;
		} else if (timeZone.inDaylightTime(this.getStartDate()) && !timeZone.inDaylightTime(this.getEndDate()) &&
			this.getDurationInMillis() >= Math.abs(timeZone.getDSTSavings()))
			return hours - 3;

		return hours;
	}

    /**
     * Returns the total number of hours for this datetime date range
     * scaled for display.
     *
     * @return double
     */
    public double getTotalHoursDurationInPixels() {
            return 3 * (getDurationInMillis() / 3600000d);
    }

    /**
     * Applies the single-character key to short encoded strings.
     */
    private static char[] prepare(String encoded) {
        char[] chars = encoded.toCharArray();
        if (chars.length < 2)
            chars[0] ^= 0x69;
        return chars;
    }

    /**
     * Decodes an encoded string using a five-character rolling key.
     */
    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
            case 0:
                key = 73;
                break;
            case 1:
                key = 121;
                break;
            case 2:
                key = 27;
                break;
            case 3:
                key = 75;
                break;
            default:
                key = 105;
                break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

}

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

/**
 * 
 * Default implementation of the DateRange interface. This class provides basic date
 * operations with a DateRangeImpl.
 *
 */
public class DateRangeImpl extends TelviRoObject implements DateRange  {

    private long id;
    public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	private Date startDate;

    private Date endDate;
    
    private long durationInMillis;
    
    /*
     * true if this represents a gap, false otherwise
     */
    private boolean isGapRange = false;
    
    /**
     * Selector chars passed to setEndPointDate and matched by its switch.
     */
    private static char start = 's';
    private static char end = 'e';
    public final String datePattern = "yyyy/MM/dd HH:mm";
    public final String dateOnlyPattern = "yyyy/MM/dd";
    private static final String DURATION_STRING_REGEX = "[0-9]+:[0-9][0-9]";   
    /**
     * Constructs a new DateRangeImpl with no dates set.
     */
    public DateRangeImpl() {
    }

    /**
     * Constructs a new DateRangeImpl from the given interface.
     * @param range the DateRange to copy
     */
    public DateRangeImpl(DateRange range) {
        // Goes through the setters, so Timestamps are converted and the duration is cached; id is
        // not copied.
        setStartDate(range.getStartDate());
        setEndDate(range.getEndDate());
        isGapRange = range.isGapRange();
    }
    
    /**
     * Copies fields directly, so the new range shares the same Date objects and cached duration;
     * id is not copied.
     */
    public DateRangeImpl(DateRangeImpl impl) {
    	this.startDate = impl.startDate;
    	this.endDate = impl.endDate;
    	this.durationInMillis = impl.durationInMillis;
    	this.isGapRange = impl.isGapRange;
    }
    
    @Override
    public boolean isGapRange() {
    	return isGapRange;
    }
    
    @Override
    public void setIsGapRange(boolean isGapRange) {
    	this.isGapRange = isGapRange;
    }


   
    /**
     * Constructs a new DateRangeImpl from the given Period.
     * @param period the Period to use
     */
    public DateRangeImpl(Period period) {
        // The gap flag stays false for ranges built from a Period.
        setStartDate(period.getStart());
        setEndDate(period.getEnd());
    }

    /**
     * Constructs a new DateRangeImpl from the time given (date will be
     * today's date), e.g. DateRangeImpl(13, 30, 0, 17, 0,
     * 0) would span 1:30 PM to 5:00 PM today.
     * @param startHour the hour in 24 hour time
     * @param startMinute the minute
     * @param startSecond the second
     * @param endHour the ending hour
     * @param endMinute the ending minute
     * @param endSecond the ending second
     */
    public DateRangeImpl(int startHour, int startMinute, int startSecond, int endHour,
                         int endMinute, int endSecond) {
        // MILLISECOND is not cleared, so each end keeps the current millisecond of its own
        // getInstance() call. An end time earlier than the start is not rejected and gives a
        // negative duration.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, startHour);
        start.set(Calendar.MINUTE, startMinute);
        start.set(Calendar.SECOND, startSecond);
        setStartDate(start.getTime());
        Calendar end = Calendar.getInstance();
        end.set(Calendar.HOUR_OF_DAY, endHour);
        end.set(Calendar.MINUTE, endMinute);
        end.set(Calendar.SECOND, endSecond);
        setEndDate(end.getTime());
    }

   

    /**
     * Constructs a new DateRangeImpl from the given start/end dates.
     * @param startTime the starting date
     * @param endTime the ending date
     */
    public DateRangeImpl(Date startTime, Date endTime) {
        setStartDate(startTime); 
        setEndDate(endTime);
    }
    /**
     * Checks whether the given <code>Date</code> is contained within the bounds or limits of
     * this <code>DateRange</code>.  If the given date is equal to either the start or end
     * date of this <code>DateRange</code>, then true is returned as well.
     * 
     * @param test 	The <code>Date</code> for which we are testing to see whether it falls
     * 				within this <code>DateRange</code>.  Note that the given 
     * 				<code>Date</code> must be an absolute point in time, and must not be
     * 				null.
     * @return 	<code>true</code> if the <code>Date</code> test falls within the 
     * 			<code>DateRange</code>.  
     */
    public boolean includes(Date test) {
        // Both bounds are inclusive. Both dates must be set; for an empty range getStartDate()
        // returns null and compareTo throws NullPointerException.
        if (getStartDate().compareTo(test) > 0 ||
            getEndDate().compareTo(test) < 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checks whether this <code>DateRange</code> occurs before ("ends at or before"), 
     * the given <code>Date</code>.  The <code>Date</code> is allowed to occur during this 
     * <code>DateRange</code> if the ending date time of this <code>DateRange</code> is
     * equal to the given <code>Date</code>.
     * 
     * @param test	The <code>Date</code> for which we are testing to see whether this
     * 				<code>DateRange</code> occurs before.  Note that the given 
     * 				<code>Date</code> must be an absolute point in time, and must not be
     * 				null.
     * @return 	true if this <code>DateRange</code> occurs before, or at the same time, 
     * 			as the given <code>Date</code>.  false otherwise. 
     */
    public boolean before(Date test) {
        // Ending exactly at test still counts as before.
        if (getEndDate().compareTo(test) > 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Checks whether this <code>DateRange</code> occurs before ("ends at or before the start of"), 
     * the given <code>DateRange</code>.  If the ending 
     * <code>Date</code> of this <code>DateRange</code> is equal to the starting 
     * <code>Date</code> of the given <code>DateRange</code>, then this
     * <code>DateRange</code> is considered BEFORE the given <code>DateRange</code>.  
     * 
     * @param test	The <code>DateRange</code> for which we are testing to see whether it
     * 				occurs after this <code>DateRange</code>.  Note that the given 
     * 				<code>DateRange</code> must be an absolute point in time, and must not 
     * 				be null.
     * @return 	true if this <code>DateRange</code> occurs before or at the time of the 
     * 			given <code>DateRange</code>, and false otherwise.
     */
    public boolean before(DateRange test) {
       return before(test.getStartDate());
    }

    /**
     * Checks whether this <code>DateRange</code> occurs after ("begins at or after") 
     * the given <code>Date</code>.  The <code>Date</code> is allowed to overlap
     * with this <code>DateRange</code> if the given <code>Date</code> is equal to
     * the starting date of this <code>DateRange</code>.
     * 
     * @param test	The <code>Date</code> for which we are testing to see whether this
     * 				<code>DateRange</code> occurs after.  Note that the given 
     * 				<code>Date</code> must be an absolute point in time, and must not be
     * 				null.
     * @return 	true if this <code>DateRange</code> occurs after, or at the same time, 
     * 			as the given <code>Date</code>.  false otherwise. 
     */
    public boolean after(Date test) {
        // Starting exactly at test still counts as after.
        if (getStartDate().compareTo(test) >= 0) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Checks whether this <code>DateRange</code> occurs after ("begins at or after the end  
     * of") the given <code>DateRange</code>.  If the starting 
     * <code>Date</code> of this <code>DateRange</code> is equal to the ending 
     * <code>Date</code> of the given <code>DateRange</code>, then this
     * <code>DateRange</code> is considered AFTER the given <code>DateRange</code>.  
     * 
     * @param test	The <code>DateRange</code> for which we are testing to see whether it
     * 				occurs before this <code>DateRange</code>.  Note that the given 
     * 				<code>DateRange</code> must be an absolute point in time, and must not 
     * 				be null.
     * @return 	true if this <code>DateRange</code> occurs after or at the time of the 
     * 			given <code>DateRange</code>, and false otherwise.
     */
    public boolean after(DateRange test) {
        return after(test.getEndDate());
    }


    /**
     * Checks whether this <code>DateRange</code> overlaps the given
     * <code>DateRange</code>.  An overlap occurs if the start of one
     * <code>DateRange</code> falls within the other, unless the two ranges
     * merely touch, i.e. one begins exactly when the other ends.
     * 
     * An example of an "overlap" with our time spans would be if this
     * <code>DateRange</code>, starts at 2:00 PM and ends at 5:00PM,
     * and the given <code>DateRange</code> starts at 4:00 PM and ends
     * at 6:00 PM.  The overlap in this case occurs from 4:00 PM to
     * 5:00 PM; the time is a span of 1 hour.
     * 
     * If this <code>DateRange</code> lasts from 13:00 to 14:00 and the given
     * <code>DateRange</code> starts exactly at 14:00, an overlap is not
     * considered to have occurred, and false is returned.
     * 
     * @param test	The <code>DateRange</code> for which we are testing to see whether it
     * 				overlaps the current <code>DateRange</code>.  Note that the given 
     * 				<code>DateRange</code> must be an absolute point in time, and must not 
     * 				be null.
     * @return true if there is any overlap between this <code>DateRange</code> and the 
     * 			given <code>DateRange</code>, whether by one minute, or a year.  
     */
    public boolean overlaps(DateRange test) {
        // Each branch excludes the touching case, so 13:00-14:00 and 14:00-15:00 do not overlap,
        // while adjacent() reports them as touching.
        if (test.includes(getStartDate()) && !getStartDate().equals(test.getEndDate())) {
            return true;
        } else if (includes(test.getStartDate()) && !getEndDate().equals(test.getStartDate())) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Determines whether the given <code>DateRange</code> is adjacent to ("touches the 
     * border of") this <code>DateRange</code>.  This method should only be true if we can 
     * determine that the end of one <code>DateRange</code> occurs exactly when the 
     * other begins.
     * 
     * @param test 	The <code>DateRange</code> for which we are testing to see whether it
     * 				is adjacent to the current <code>DateRange</code>.  Note that the given 
     * 				<code>DateRange</code> must be an absolute point in time, and must not 
     * 				be null.
     * @return 	true if the given DateRange begins exactly when this <code>DateRange</code>
     * 			ends, or if it ends exactly when this <code>DateRange</code> begins.
     */
    public boolean adjacent(DateRange test) {
        // Uses equals, so two ranges touch only at the exact same millisecond.
        if (getStartDate().equals(test.getEndDate())) {
            return true;
        } else if (getEndDate().equals(test.getStartDate())) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Checks whether the given <code>DateRange</code> is encompassed entirely within this 
     * <code>DateRange</code>.  A given <code>DateRange</code> is considered to be 
     * encompassed entirely within our event, only if it occurs on or after our event's 
     * start time, and if it ends on or before our event's ending time.
     * 
     * @param test  The <code>DateRange</code> for which we are testing to see whether it
     * 				is contained within the bounds of this <code>DateRange</code>.  Note that the given 
     * 				<code>DateRange</code> must be an absolute point in time, and must not 
     * 				be null.
     * @return true if the given <code>DateRange</code> starts on or after our event start time
     * 			and ends on or before our event end time.
     * 
     */
    public boolean contains(DateRange test) {
        // Both ends are inclusive, so a range contains itself.
        if (includes(test.getStartDate()) && includes(test.getEndDate())) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * Returns a new DateRange covering both this range and the other one. This range is not
     * altered. If the other range is null, a copy of this range is returned.
     * @param otherRange range to add.
     * @return the resulting sum.
     */
    public DateRange add(DateRange otherRange) {
        // Takes the earlier start and the later end, so a gap between the ranges is covered too:
        // 13:00-14:00 plus 15:00-16:00 gives 13:00-16:00.
        DateRange result = new DateRangeImpl();
        if (otherRange == null) {
            result.setStartDate(getStartDate());
            result.setEndDate(getEndDate());
        } else {
            int comp = getStartDate().compareTo(otherRange.getStartDate());
            if (comp > 0) {
                result.setStartDate(otherRange.getStartDate());
            } else {
                result.setStartDate(getStartDate());
            }
            comp = getEndDate().compareTo(otherRange.getEndDate());
            if (comp < 0) {
                result.setEndDate(otherRange.getEndDate());
            } else {
                result.setEndDate(getEndDate());
            }            
        }
        return result;
    }

    /**
     * Returns true if this range covers the given date. Dates less than one second after the
     * end date are still considered in range.
     * @param date the date to check
     * @return true if in range.
     * @throws TelviRoInvalidArgumentException if the date is null
     */
    public boolean inRange(Date date) {
        if (date == null) {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_DATE_CHK));
        }
        boolean isInRange = false;        
        Date theStartDate = getStartDate();
        Date theEndDate = getEndDate();
        // Only an empty range returns false; a range with just one date set throws.
        if (theStartDate == null && theEndDate == null) {
            isInRange = false;
        } else if (theStartDate != null && theEndDate != null) {
            long dateTimeMillis = date.getTime();
            long startMillis = theStartDate.getTime();
            long endMillis = theEndDate.getTime();
            // Inclusive at the start, with up to 999 ms of tolerance after the end: for an end of
            // 17:00:00.000, 17:00:00.999 is in range and 17:00:01.000 is not.
            if (dateTimeMillis - startMillis >= 0 && dateTimeMillis - endMillis < 1000) {
                isInRange = true;
            } else {
                isInRange = false;
            }
       } else {
           throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_DATE_DEF));
        }
        return isInRange;
    }
    /**
     * Determines the intersection of two date ranges. This is the area of overlap like any other
     * intersection. If the ranges do not overlap an "empty" range is returned.
     * @param otherRange date range to intersect with this one
     * @return the result
     */
    public DateRange intersection(DateRange otherRange) {
        DateRange result = new DateRangeImpl();
        if (otherRange == null) {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_DATER));
        }
        if (!isEmptyRange() && !otherRange.isEmptyRange()) {
            Date theStartDate = this.getStartDate();
            Date theEndDate = this.getEndDate();
            Date otherStartDate = otherRange.getStartDate();
            Date otherEndDate = otherRange.getEndDate();
            // Disjoint ranges give an empty range with no dates set, not null.
            if (otherStartDate.getTime() > theEndDate.getTime()) {
            	return result;
            }
            if (otherEndDate.getTime() < theStartDate.getTime()) {
            	return result;
            }
            
            Date resultStartDate = theStartDate;
            Date resultEndDate = theEndDate;
        	
            // The strict comparisons keep the result inside this range. Ranges that only touch
            // pass the checks above, so this 13:00-14:00 with other 14:00-15:00 yields the
            // zero-length range 14:00-14:00.
            if (this.inRange(otherStartDate) && (theStartDate.getTime() < otherStartDate.getTime())) {
        	    resultStartDate = otherStartDate;
            }

            // inRange accepts an other end up to 999 ms past this end, but the strict comparison
            // keeps the result end at this end in that case.
            if (this.inRange(otherEndDate) && (theEndDate.getTime() > otherEndDate.getTime())) {
        	    resultEndDate = otherEndDate;
            }

            result.setStartDate(resultStartDate);
            result.setEndDate(resultEndDate);
        }
        return result;
    }

    /**
     * Subtracts the intersection of two date ranges from this one. This can yield 0, 1 or 2
     * DateRanges because the first DateRange can have a remainder prior to the second one, and
     * a remainder following it. The results are stored in a Collection. The collection is returned
     * empty if there is no remainder.
     * 
     * @param otherRange - the range to remove from this one
     * @return a collection of date ranges.
     */
    public Collection<DateRange> subtract(DateRange otherRange) {
        Collection result = new ArrayList();
        if (otherRange == null) {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_DATER));
        }
        if (!this.isEmptyRange() && !otherRange.isEmptyRange()) {
            Date theStartDate = this.getStartDate();
            Date theEndDate = this.getEndDate();
            Date otherStartDate = otherRange.getStartDate();
            Date otherEndDate = otherRange.getEndDate();
            // Touching ranges do not overlap, so the whole range is kept; the collection then
            // holds this instance itself, not a copy.
            if (!this.overlaps(otherRange)) {
                result.add(this);
            } else if (this.contains(otherRange)) {
                DateRange range1 = new DateRangeImpl();
                DateRange range2 = new DateRangeImpl();
                range1.setStartDate(theStartDate);
                range1.setEndDate(otherStartDate);
                range2.setStartDate(otherEndDate);
                range2.setEndDate(theEndDate);
                // A remainder is added only when it has nonzero length, e.g. 13:00-17:00 minus
                // 13:00-15:00 yields only 15:00-17:00.
                if (!(theStartDate.getTime() == otherStartDate.getTime()))
                {
                    result.add(range1);
                }
                if (!(theEndDate.getTime() == otherEndDate.getTime()))
                {
                    result.add(range2);
                }
            } else if (otherRange.contains(this)) {
                // do nothing
            } else if (this.overlaps(otherRange)) {
                if (!this.contains(otherRange)) {
                	DateRange range = new DateRangeImpl();
                	// A partial overlap leaves one piece: 14:00-17:00 minus 16:00-18:00 gives
                	// 14:00-16:00, and minus 13:00-15:00 gives 15:00-17:00.
                	if (theStartDate.getTime() < otherStartDate.getTime()) {
	                	range.setStartDate(theStartDate);
	                	range.setEndDate(otherStartDate);
                	}
                	else {
	                	range.setStartDate(otherEndDate);
	                	range.setEndDate(theEndDate);
                	}
                	result.add(range);
                }
            }
        }
        return result;
    }

    /**
     * Determines if this DateRange can be considered empty. A DateRange is empty if and only if
     * neither a start nor an end date is set.
     * @return true if this date range is empty.
     */
    public boolean isEmptyRange() {
        // Only both-null or both-set pass; with one date set the getters throw
        // TelviRoInvalidStateException.
        if (getStartDate() == null && getEndDate() == null) {
            return true;
        } else if (getStartDate() == null) {
            throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_DATERS));
        } else if (getEndDate() == null) {
            throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_DATERE));
        } else {
            return false;
        }
    }

    /**
     * Returns the number of milliseconds this range covers.
     * @return the length of this range in milliseconds.
     */
    public long getDuration() {
        // Unlike getDurationInMillis(), this is computed fresh from the dates; 0 for an empty
        // range.
        long result = 0;
        Date rangeStartDate = getStartDate();
        Date rangeEndDate = getEndDate();
        if (rangeStartDate == null && rangeEndDate == null) {
            result = 0;
        } else if (rangeStartDate == null) {
            throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_DATE_DUR));
        } else if (rangeEndDate == null) {
            throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_DATED_END));
        } else {
            result = rangeEndDate.getTime() - rangeStartDate.getTime();
        }
        return result;
    }

    /**
     * Returns the number of whole hours this range covers. The result is the truncated
     * duration. To get the remainder minutes see the getDurationMinutes() method.
     * Thus if the range is 2 hours and 35 minutes, the getDurationHours() method will
     * return 2 and the getDurationMinutes() method will return 35.
     * 
     * @return the whole number of hours
     */
    public int getDurationHours() {
        // The cast truncates toward zero: 2.5833 gives 2, and -1.5 gives -1.
        return (int)getTotalHoursDuration();
    }
    
    /**
     * Returns the total number of hours the range spans represented as 
     * a double value. 
     * 
     * @return the total number of hours.
     *     
     */
    public double getTotalHoursDuration() {
        // Reads the cached duration, not getDuration(). Example: 2 h 35 min is 9,300,000 ms,
        // giving about 2.5833 hours.
        return (double)getDurationInMillis() / (60.0 * 60.0 * 1000.0) ;
    }   
       
    /**
     * Returns the number of left-over minutes the range covers, rounded to
     * the nearest minute.
     * @return left-over minutes of the duration.
     */
    public int getDurationMinutes() {
    	double duration = getDurationInMillis() / (60.0 * 60.0 * 1000.0) ;
    	// Minutes left after the whole hours: (2.5833 - 2) * 60 is about 35.0, rounded to 35. For
    	// a negative duration both parts are negative, e.g. -90 min gives -1 and -30.
    	return (int)Math.round(Math.round((duration - getDurationHours()) * 60));
    }
    
    /**
     * Determines whether or not this DateRange only covers one calendar day, i.e.
     * whether the ending time does not carry beyond the midnight following the start, e.g.
     * 
     *    Legal: 7:00 PM to 9:00 PM the same day
     *    Legal: 10:00 PM to Midnight (i.e., 10:00 PM to 0:00 AM)
     *    Not Legal: 10:00 PM to 1:00 AM on the next day!
     *    
     * @return true if the range ends no later than midnight following its start.
     */
    public boolean hasSingleDayCoverage() {
        // Start hour and minute are read in the JVM default time zone.
        Calendar cal = Calendar.getInstance();
        cal.setTime(getStartDate());
        int startingHour = cal.get(Calendar.HOUR_OF_DAY);
        int startingMinutes = cal.get(Calendar.MINUTE);        
        int numberOfDurationHours = getDurationHours();
        int numberOfDurationMinutes = getDurationMinutes();
        /*
         * Minutes from the start time and the duration may add up to more
         * than an hour, so carry them into the ending hour.
         */
        int endingHour = startingHour + numberOfDurationHours + ((startingMinutes + numberOfDurationMinutes) / 60);
        // Example: 22:00 plus 3 h gives 25 and fails; 23:30 plus 0 h 30 min carries one hour into
        // 24, which passes as ending exactly at midnight.
        if (endingHour < 24 || (endingHour == 24 && (startingMinutes + numberOfDurationMinutes) % 60 == 0)) {
        	return true;
        } else {
        	return false;
        }
    }

    /**
     * Sets the duration on this range. This means that the end date is set to
     * this elapsed time after the start date.
     * @param duration length of time in milliseconds.
     */
    public void setDuration(long duration) {
        Date rangeStartDate = getStartDate();
        if (rangeStartDate == null) {
            throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_DATED_STA));
        }
        long startTime = rangeStartDate.getTime();
        // No sign check: a negative duration puts the end before the start.
        long endTime = startTime + duration;
        Date endDate = new Date(endTime);
        setEndDate(endDate);
    }
    /**
     * Sets the duration of time--however--does it in terms of 
     * hours and minutes.  This method supports HR:MM.
     * 
     * @param durationString the duration in HR:MM form
     */
    public void setDuration(String durationString) {
    	String localString = durationString.trim();
    	// Any number of hour digits but exactly two minute digits, and minutes are not capped at
    	// 59: "2:35" gives 155 minutes (9,300,000 ms), and "1:75" gives 135 minutes. A null string
    	// throws NullPointerException at trim().
    	if (!localString.matches(DURATION_STRING_REGEX)) {
    		throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_DUR_STR_1));
    	}
    	int colonPosition = localString.indexOf(':');
    	long theHours = Long.parseLong(localString.substring(0, colonPosition));
    	long theMinutes = Long.parseLong(localString.substring(colonPosition+1));
    	long minutes = (theHours * 60) + theMinutes;
        long hms = minutes * 60 * 1000;
        setDuration(hms);
    }
    
    /**
     * Gets the start date of this range. A copy of the stored date is returned.
     * @return the date this range starts
     */
    public Date getStartDate() {
        // A range with only an end date is invalid. Returning a copy means callers cannot move
        // this range through the result.
        if (startDate == null && endDate != null) {
            throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_DATER_STA));
        }
        return startDate != null ? new Date(startDate.getTime()) : null;
    }
    /**
     * Boxed so that an empty range gives null rather than 0.
     */
    public Long getStartDateTime() {
    	Date d = getStartDate();
        return d != null ? d.getTime() : null;        
    }
    
    public Long getEndDateTime() {
    	Date d = getEndDate();
        return d != null ? d.getTime() : null;        
    }


    public String getStartDayFormattedAsString() {
        return getDateFormattedAsString(getStartDate(), dateOnlyPattern);
    }
    public String getEndDayFormattedAsString() {
            return getDateFormattedAsString(getEndDate(), dateOnlyPattern);
    }

    public String getStartDateFormattedAsString() {
        return getDateFormattedAsString(getStartDate(), datePattern);
    }
    
    
    public String getEndDateFormattedAsString() {
        return getDateFormattedAsString(getEndDate(), datePattern);
    }
    
    public String getStartDateFormattedAsString(TimeZone tz) {
        return getDateFormattedAsString(getStartDate(), datePattern, tz);
    }
    
    
    public String getEndDateFormattedAsString(TimeZone tz) {
        return getDateFormattedAsString(getEndDate(), datePattern, tz);
    }
    
    
    private String getDateFormattedAsString(Date date, String pattern) {
    	return getDateFormattedAsString(date, pattern, TimeZone.getDefault());
    	
    }
        
    
    /**
     * A null date formats as an empty string.
     */
    private String getDateFormattedAsString(Date date, String pattern, java.util.TimeZone tz) {
    	String result = "";
        if (date != null) {
            SimpleDateFormat formatter = new SimpleDateFormat(pattern);
            formatter.setTimeZone(tz);
            result = formatter.format(date);
        }
       return result;
    }

    
    public String getStartDateTimeAsHoursMinutes() {
        if (getStartDate() == null) {
            return "";
        } else {
            SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("HH:mm");
            return simpleDateFormat.format(getStartDate());
        }
    }
    
    /**
     * Returns the end date/time as a 24-hour clock time
     */
    public String getEndDateTimeAsHoursMinutes() {
        if (getEndDate() == null) {
            return "";
        } else {
            SimpleDateFormat simpleDateFormat =
                new SimpleDateFormat("kk:mm");
            return simpleDateFormat.format(getEndDate());
        }
    }
    
    public String getDateTimeAsHoursMinutes(Date theDate) {
    	if (theDate == null) {
    		return "";
    	}
    	else {
    		Calendar cal = Calendar.getInstance();
    		cal.setTime(theDate);
    		int minutes = cal.get(Calendar.MINUTE);
    		StringBuffer durationBuff = new StringBuffer(8);
	        // The hour is not zero-padded but the minutes are, e.g. 9:05 and 14:30.
	        durationBuff.append(cal.get(Calendar.HOUR_OF_DAY));
	        durationBuff.append(":");
	        if (minutes<10) {
	            durationBuff.append("0");
	        }
	        durationBuff.append(minutes);
	        return durationBuff.toString();              
    	}
    }
    
    
    public String getDurationAsHoursMinutes() {
        StringBuffer durationBuff = new StringBuffer(8);
        int durationMinutes = getDurationMinutes();
        durationBuff.append(getDurationHours());
        durationBuff.append(":");
        // Example: 2 h 5 min gives 2:05.
        if (durationMinutes<10) {
            durationBuff.append("0");
        }
        durationBuff.append(durationMinutes);
        return durationBuff.toString();        
    }
    
    /*
     * As above, method doing a little bit of extra work to try to get a minute
     * portion which looks nice--we don't return "6" for minutes; we return "06",
     * returning the minute portion as a two digit number.
     */
    public String getMinuteDuration() {
    	int durationMinutes = getDurationMinutes();
        String durationMinutesString = String.valueOf(durationMinutes);
        // Single-digit values, including 0, get a leading zero: 6 gives 06 and 0 gives 00.
        if (durationMinutes < 10 && !durationMinutesString.equals("00")) {
            durationMinutesString = "0" + durationMinutesString;
        }
        return durationMinutesString;
    }
    
    public String getHourDuration() {
        StringBuffer durationBuff = new StringBuffer(8);
        durationBuff.append(getDurationHours());
        return durationBuff.toString();
    }
        
    /**
     * Sets the date this range starts on. A Timestamp is stored as a plain Date.
     * @param startDate the start date
     */
    public void setStartDate(Date startDate) {
        // Timestamp.equals only matches other Timestamps, so a Timestamp is stored as a plain Date
        // to keep the equals-based checks in adjacent() and overlaps() working. Any other Date is
        // kept by reference; a caller that later mutates it moves this end without refreshing the
        // cached duration.
        if (startDate instanceof Timestamp) {
            this.startDate = new Date(startDate.getTime());
        } else {
            this.startDate = startDate;
        }
        this.initDurationInMillis();
    }
    public void setStartDateFormattedAsString(String dateStr) {    	
    	// Uses datePattern; a string that fails to parse leaves the start unchanged.
    	setEndPointDate(dateStr, datePattern, Locale.CANADA, start);
    }

    private boolean setEndPointDate(String dateTimeAsString, String pattern, Locale locale, char startOrEnd) {
    	boolean result = false;
    	// On a null, empty or unparseable string nothing is set and false is returned; the public
    	// string setters ignore this result.
    	Date dateTime = getDate(dateTimeAsString, pattern, locale);
    	if (dateTime != null) {
        	// Only 's' and 'e' set a date; any other char sets nothing but still returns true.
        	switch(startOrEnd) {
    		case 's':
    	    	setStartDate(dateTime);
    	    	break;
    		case 'e':
    	    	setEndDate(dateTime);
    	    	break;
    		}    	
        	result = true;
    	}    
    	return result;
    }
    
    private Date getDate(String dateTimeAsString, String pattern, Locale locale) {
    	Date dateTime = null;
    	if (dateTimeAsString != null && dateTimeAsString.length() > 0 && pattern != null && pattern.length() > 0 && locale != null ) { 
    		// SimpleDateFormat is lenient by default and parses from the start of the text, so
    		// out-of-range fields roll over and trailing text is ignored.
    		SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
    		try {
    			dateTime = format.parse(dateTimeAsString);
    		}
    		catch(ParseException pex) {  
    			// A parse failure is only printed; the caller just gets null.
    			pex.printStackTrace();
    		}
    	}
    	return dateTime;
    }


    /**
     * Returns the date this range ends on.
     * @return date and time.
     */
    public Date getEndDate() {
        // A range with only a start date is invalid; a copy is returned as for the start.
        if (endDate == null && startDate != null) {
            throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_DATER_END));
        }
        return (endDate != null) ? new Date(endDate.getTime()) : null;
    }

    /**
     * Sets the date this range ends on. A Timestamp is stored as a plain Date.
     * @param endDate the end date
     */
    public void setEndDate(Date endDate) {
        // Same Timestamp rule as setStartDate; the cached duration is refreshed once both ends are
        // set.
        if (endDate instanceof Timestamp) {
            this.endDate = new Date(endDate.getTime());
        } else {
            this.endDate = endDate;
        }
        initDurationInMillis();
    }
    
    public void setEndDateFormattedAsString(String dateStr) {
    	setEndPointDate(dateStr, datePattern, Locale.CANADA, end);
    }

    /**
     * Gets the hour for the start date of this range (only the hour is returned)
     * 
     * @return the hour (or zero) if there is no start hour
     */
    public int getStartDateHour() {
        // An empty range returns 0, the same as a start at midnight; a range with only an end date
        // throws from getStartDate().
        if (getStartDate() == null) {
            return 0;
        } else {
            Calendar temporaryCalendar = Calendar.getInstance();
            temporaryCalendar.setTime(getStartDate());
            int startingHour = temporaryCalendar.get(Calendar.HOUR_OF_DAY);
            return startingHour;
        }
    }
    
    /**
     * Gets the minute for the start date of this range (only the minute is returned)
     * 
     * @return the minute (or zero if there is no start date)
     */
    public int getStartDateMinute() {
        if (getStartDate() == null) {
            return 0;
        } else {
            Calendar temporaryCalendar = Calendar.getInstance();
            temporaryCalendar.setTime(getStartDate());
            return temporaryCalendar.get(Calendar.MINUTE);
        }
    }

    public int getEndDateHour() {
        if (getEndDate() == null) {
            return 0;
        } else {
            Calendar temporaryCalendar = Calendar.getInstance();
            temporaryCalendar.setTime(getEndDate());
            int endingHour = temporaryCalendar.get(Calendar.HOUR_OF_DAY);
            return endingHour;
        }
    }
    
    public boolean hasCoverageOnDay(Date date) {
    	boolean coversThatDay = false;
    	Date sd = this.getStartDate();
    	if (sd != null) {
    		Calendar c = Calendar.getInstance();
    		c.setTime(date);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            c.add(Calendar.DAY_OF_MONTH, 1);
            // Only the start is tested: true whenever the range starts before the midnight that
            // ends the given day, whatever its end. That midnight is computed in the default time
            // zone.
            if (sd.before(c.getTime())) {
            	coversThatDay = true;
            }
    	}
    	return coversThatDay;
    }
    
	public String toXML() { 
	    return JDOMUtility.getXMLOutputter(true).outputString(toDocument());
	}

	public Document toDocument() {
		return toDocument(null);
	}

	public String toXML(TimeZone timeZone) {
	    return JDOMUtility.getXMLOutputter(true).outputString(toDocument(timeZone));
	}

	public Document toDocument(TimeZone tz) {
		Element rootElement = new Element("date-range");
		// One formatter is reused with its pattern switched per field; Locale.US fixes the month
		// abbreviation to English, e.g. Jan.
		SimpleDateFormat df = new SimpleDateFormat("MMM", Locale.US);
		
	    // Without a time zone the formatter uses the default one.
	    if (tz != null) {
	    	df.setTimeZone(tz);
	    }
		
		Date startDate = this.getStartDate();
		if (startDate != null) {
			Element startEl = new Element("start");
			Element elementToAdd = new Element("month");
			df.applyPattern("MMM");
			elementToAdd.setText(df.format(startDate));
			startEl.addContent(elementToAdd);
			elementToAdd = new Element("day");
			df.applyPattern("dd");
			elementToAdd.setText(df.format(startDate));
			startEl.addContent(elementToAdd);
			elementToAdd = new Element("time");
			df.applyPattern("HH:mm");
			elementToAdd.setText(df.format(startDate));
			startEl.addContent(elementToAdd);
			elementToAdd = new Element("offset");
			// Z renders the zone offset as a sign plus four digits, e.g. -0500.
			df.applyPattern("Z");
			elementToAdd.setText(df.format(startDate));
			startEl.addContent(elementToAdd);
			rootElement.addContent(startEl);
		}
		Date endDate = this.getEndDate();
		if (endDate != null) {
			Element endEl = new Element("end");
			Element elementToAdd = new Element("month");
			df.applyPattern("MMM");
			elementToAdd.setText(df.format(endDate));
			endEl.addContent(elementToAdd);
			elementToAdd = new Element("day");
			df.applyPattern("dd");
			elementToAdd.setText(df.format(endDate));
			endEl.addContent(elementToAdd);
			elementToAdd = new Element("time");
			df.applyPattern("HH:mm");
			elementToAdd.setText(df.format(endDate));
			endEl.addContent(elementToAdd);
			elementToAdd = new Element("offset");
			df.applyPattern("Z");
			elementToAdd.setText(df.format(endDate));
			endEl.addContent(elementToAdd);			
			rootElement.addContent(endEl);
		}
		// Duration elements are always written, from the cached duration, even when no dates are
		// set.
		Element durationEl = new Element("duration");
		Element elementToAdd = new Element("hours");
		elementToAdd.setText(Integer.toString(this.getDurationHours()));
		durationEl.addContent(elementToAdd);
		elementToAdd = new Element("minutes");
		elementToAdd.setText(Integer.toString(this.getDurationMinutes()));
		durationEl.addContent(elementToAdd);
		rootElement.addContent(durationEl);
		Document document = new Document();
		document.setRootElement(rootElement);
		return document;
	}
	
    public String toString() {
        StringBuffer buff = new StringBuffer(64);
        Date start = getStartDate();
        Date end = getEndDate();
        if (start == null) {
            buff.append("(null start)");
        } else {
            buff.append(start.toString());
        }
        buff.append(" - ");
        if (end == null) {
            buff.append("(null end)");
        } else {
            buff.append(end.toString());
        }
        return buff.toString();
    }
    /**
     * Returns the list of values that should be used when the equals() and compareTo() methods are
     * being invoked.
     * @return list built from the start and end dates.
     */
    public List<Object> registerMyEquates() {
        // Equality and ordering use start and end only; id, gap flag and cached duration are
        // ignored.
        return createEquatesList(new Object[] {getStartDate(), getEndDate()});
    }
    /**
     * Compares two date ranges. <0 means first element is before second 0 means the elements are
     * equal >0 means the first element occurs after the second.
     * @param o object to compare.
     * @return negative, zero or positive integer as this object is less than, equal to or greater
     *         than the specified object.
     * @throws ClassCastException if the specified object is null
     */
    public int compareTo(DateRange o) {
        if (o == null) {
            throw new ClassCastException(logString(LogMessages.INVALID_COMP_OBJ));
        }
        // Ordered by start, then by end when the starts are equal.
        int startDateComparison = this.getStartDate().compareTo(o.getStartDate());
        int endDateComparison = 0;        
        if (((startDateComparison ==0))) {
            endDateComparison = this.getEndDate().compareTo(o.getEndDate());
            if ((endDateComparison == 0)) {
                return 0;
            } else {
                return endDateComparison;
            }
        } else {
            return startDateComparison;
        }
    }
    
    public Object clone() throws CloneNotSupportedException {
    	// Through the copy constructor, so the clone shares Date instances with this range and
    	// does not carry over id.
    	return new DateRangeImpl(this);
    }
    
    public void applyTimeZone(TimeZone timeZone) {
    	/*
    	 * Resets this range to cover the whole calendar day of the start date,
    	 * from midnight to the following midnight in the given TimeZone.
    	 */
    	Calendar centerCal = Calendar.getInstance();
    	// Year, month and day are read in the default time zone, then midnight is built from them
    	// in the given zone, so the two zones can disagree on the day.
    	centerCal.setTime(this.getStartDate());
    	Calendar calendar = Calendar.getInstance(timeZone);
    	calendar.set(centerCal.get(Calendar.YEAR), centerCal.get(Calendar.MONTH), centerCal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
    	// The six-field Calendar.set leaves milliseconds untouched, so they are cleared here.
    	calendar.set(Calendar.MILLISECOND,0);
    	this.setStartDate(calendar.getTime());
    	// Calendar.add keeps wall-clock midnight, so on a daylight saving change day the range can
    	// last 23 or 25 hours.
    	calendar.add(Calendar.DAY_OF_MONTH,1);
    	this.setEndDate(calendar.getTime());
    }
    
    /**
     * Keeps the cached duration that the hour, minute, XML and pixel getters read. It is refreshed
     * only when both dates are set, so clearing one date leaves the last computed value in place.
     */
    private void initDurationInMillis() {
    	if (startDate != null && endDate != null) {
	    	this.setDurationInMillis(endDate.getTime() - startDate.getTime());
    	}
    }

	public long getDurationInMillis() {
		return durationInMillis;
	}

	public void setDurationInMillis(long durationInMillis) {
		this.durationInMillis = durationInMillis;
	}
	
	/**
	 * Returns the height in pixels (3 per hour) this range spans, adjusted when the range
	 * crosses a daylight saving time change in the given time zone.
	 */
	public double getTotalHoursDurationInPixels(TimeZone timezone) {
        // 3 pixels per hour, e.g. 2 h 30 min gives 7.5.
        double pixels = (double)getDurationInMillis() / (60.0 * 60.0 * 1000.0) * 3.0;
        if (!timezone.inDaylightTime(getStartDate()) && timezone.inDaylightTime(getEndDate())) {
        	// The range starts in standard time and ends in daylight saving time.
        	long endOffset = DateUtil.getInstance().calculateEndingTimeOffset(timezone, getEndDate());
        	// An offset below the zone's DST savings adds one pixel per 15 minutes of offset, so
        	// 30 minutes adds 2.0; otherwise a flat 3 pixels are added.
        	if (endOffset < timezone.getDSTSavings()) {
        		// Add the offset in 15 minute blocks.
        		pixels+= (double)endOffset / (15.0 * 60.0 * 1000.0);
        	} else {
        		pixels+= 3.0;
        	}
        }
        else if (timezone.inDaylightTime(getStartDate()) && !timezone.inDaylightTime(getEndDate())) {
        	// The range starts in daylight saving time and ends in standard time.
        	if (getDurationInMillis() >= Math.abs(timezone.getDSTSavings())) {
        		// Subtracts one hour's worth (3 pixels) only when the range is at least as long as
        		// the DST savings.
        		pixels-= 3.0;
        	}
        }
        return pixels;
	}
	
	public double getTotalHoursDurationInPixels() {
		double pixels = (double)getDurationInMillis() / (60.0 * 60.0 * 1000.0) * 3.0;
		return pixels;
	}
	

}

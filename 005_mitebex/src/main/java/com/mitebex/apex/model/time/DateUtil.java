package com.mitebex.apex.model.time;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * One common utility to do various operations on dates and times.
 *
 */
public class DateUtil extends TelviRoObject {
	
	private static final int MILLIS_IN_MINUTE = 60000;
	/**
	 * This is 3,600,000, well inside int range.
	 */
	private static final int MILLIS_IN_HOUR = MILLIS_IN_MINUTE * 60;
	
	/**
	 * The single instance is built eagerly. The private constructor keeps callers on
	 * getInstance().
	 */
	private static final DateUtil instance = new DateUtil();
	
	private DateUtil() {
		super();
	}
	
	public static DateUtil getInstance() {
		return instance;
	}
	
	/**
	 * Formats a millisecond duration as hours and minutes, dropping seconds and milliseconds
	 * rather than rounding. For example, 5,430,000 ms (1 h 30 min 30 s) gives "01:30". Hours are
	 * padded to two digits but not capped, so 100 hours gives "100:00".
	 */
	public String durationAsString(long duration) {
		StringBuffer sb = new StringBuffer(16);
		int hours = (int)(duration / MILLIS_IN_HOUR);
		// Minutes come from the remainder after whole hours, so they stay in 0..59 for
		// non-negative input.
		int minutes = (int)((duration % MILLIS_IN_HOUR) / MILLIS_IN_MINUTE);
		
		if (hours < 10) { sb.append("0"); }
		sb.append(hours);
		sb.append(":");
		
		if (minutes < 10) { sb.append("0"); }
		sb.append(minutes);
		
		return sb.toString();
	}
	/**
	 * The system only handles the following values...
	 *   <code>HH:mm</code>
	 *   <code>HH:m</code>
	 *   <code>H:mm</code>
	 *   <code>H:m</code>
	 * 
	 * if the users enters just a number the system reads it like so...
	 *   <code>999</code> is read as <code>09:99</code>
	 *   <code>9</code> is read as <code>09:00</code>
	 *   <code>1230</code> is read as <code>12:30</code>
	 */
	
	public long stringAsDuration(String duration) {
		// Null, empty and whitespace-only input are rejected before any parsing.
		if (duration == null || duration.trim().length() == 0) {
			throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_DUR_STR));
		}
		duration = duration.trim();
		int hours = 0;
		int minutes = 0;
		
		int colonPos = duration.indexOf(":");
		
		try {
			// A colon at position 0 is not taken as a separator, so ":30" goes to the digits-only
			// branch and fails to parse there.
			if (colonPos > 0) {
				hours = Integer.parseInt(duration.substring(0,colonPos));
				
				// If the colon is not the last thing in the string, look for the minutes
				if (colonPos + 1 < duration.length()) {
					// Minutes are not range-checked: "1:75" yields 1 h 75 min.
					minutes = Integer.parseInt(duration.substring(colonPos + 1));
				}
			} else {
				// Without a colon, one or two digits are whole hours. From three digits on, the
				// last two are minutes: "1230" gives 12 h 30 min, and "999" gives 9 h 99 min,
				// which is 10 h 39 min in milliseconds.
				if (duration.length() < 3) {
					hours = Integer.parseInt(duration);
				} else {
					hours = Integer.parseInt(duration) / 100;
					minutes = Integer.parseInt(duration) % 100;
				}
			}			
			
		} catch (NumberFormatException e) {
			// Any part Integer.parseInt rejects lands here, such as letters, or a second colon
			// left in the minutes as in "1:2:3".
			throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_DUR_STR_1));
		}
		return (hours * MILLIS_IN_HOUR) + (minutes * MILLIS_IN_MINUTE);
	}
	
	public Date parseDate(String toParse) {
		// Trimmed input shorter than six characters is rejected before any format handling.
		if ((toParse == null) || (toParse.trim().length()<6)) {
			throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_PARSE_STR));
		}
		
		toParse = toParse.trim();
		
		int length = toParse.length();
		
		separateDateElements(toParse);		
		
		if(length == 6) {
				String monthS = toParse.substring(0,2);
				String dayS = toParse.substring(2, 4);
				String yearS = toParse.substring(4);
		}
			
		// The result comes from the two-argument overload with a fixed pattern, whatever the input
		// looked like.
		return parseDate(toParse, "yyyyMMddhhmmss");
	}

	private void separateDateElements(String toParse) {
		int slashPos = toParse.indexOf("/");
		int hyphenPos = toParse.indexOf("-");
		int colonPos = toParse.indexOf(":");
		int spacePos = toParse.indexOf(" ");
		int commaPos = toParse.indexOf(",");
		int periodPos = toParse.indexOf(".");
	}

	/**
	 * TODO :  Add support for this if needed.
	 */
	public Date parseDate(String toParse, String format) {
		return null;
	}
	
	
	/**
	 * Checks to see if the date range experienced a Daylight
	 * Savings Time change (both fall and spring).
	 */
	public boolean includesDST(DateRange dateRange, TimeZone tz) {
		// Only the two endpoints are compared. A range that leaves and re-enters daylight time
		// between them reports false.
		if (includesSpringDST(dateRange, tz) || includesFallDST(dateRange, tz)) {
			return true;
		}
		return false;
	}
	
	public boolean includesFallDST(DateRange dateRange, TimeZone tz) {
		// This is the fall change: the start is in daylight time and the end is not.
		if (tz.inDaylightTime(dateRange.getStartDate())
				&& !tz.inDaylightTime(dateRange.getEndDate())) {
			return true;
		}

		return false;
	}
	
	public boolean includesSpringDST(DateRange dateRange, TimeZone tz) {
		// This is the spring change: the start is in standard time and the end is in daylight
		// time.
		if(!tz.inDaylightTime(dateRange.getStartDate())
			&& tz.inDaylightTime(dateRange.getEndDate())) {
			return true;
		}
		return false;
	}
	
	/**
	 * Handle adjustment of date ranges to account for DST.  <b>Please note that
	 * this method modifies the values of the target dateRange!</b>  This method also
	 * returns the amount of time DST adjustment added or removed.
	 * 
	 * @param dateRange - the dateRange to adjust if DST overlaps
	 * @param tz - the timezone for the date
	 * @param startHour - the hour range is supposed to start at
	 * @param startMin - the minute range is supposed to start at
	 * @return long - number of MILLISECONDS of adjustment to dateRange 
	 * 				  if range was adjusted for DST
	 */
	public long adjustDateRangeForDST(DateRange dateRange, 
			final TimeZone tz, 
			int startHour, 
			int startMin) {
		// When the end is in daylight time the fall case further down cannot match, so this block
		// covers the spring and both-in-daylight cases.
		if (tz.inDaylightTime(dateRange.getEndDate())) {
			Calendar startCal = Calendar.getInstance(tz);
			// startCal keeps the original start even after dateRange's start is replaced, and the
			// check on startCal.getTime() below relies on that.
			startCal.setTime(dateRange.getStartDate());
		
			// A start hour different from the requested one means the clock change moved the local
			// start, so the start is moved forward by the zone's DST savings.
			if (startCal.get(Calendar.HOUR_OF_DAY) != startHour) {
				long newTime = dateRange.getStartDate().getTime() + tz.getDSTSavings();
				
				// if not in Daylight Savings then subtract the start minutes
				if (!tz.inDaylightTime(dateRange.getStartDate())) {
					// The requested minutes are taken back off only when the start is still in
					// standard time.
					newTime = newTime - (startMin * MILLIS_IN_MINUTE);
				}
				
				// create new date after adjustment
				dateRange.setStartDate(new Date(newTime));

				// check if the original start date is in Daylight Savings Time
				if (tz.inDaylightTime(startCal.getTime())) {
					// Both ends are in daylight time, so the end moves by the same amount and the
					// range keeps its length.
					newTime = dateRange.getEndDate().getTime() + tz.getDSTSavings();
					dateRange.setEndDate(new Date(newTime));
				} else {
					// Only the start moved, so no adjustment is reported.
					return 0;
				}

				return -tz.getDSTSavings();
			} else if (!tz.inDaylightTime(dateRange.getStartDate())) {
		
				// The start is in standard time, the end in daylight time, and the start hour is
				// as requested. The range crosses the spring change, so the end is pulled back.
				long newTime = dateRange.getEndDate().getTime() - tz.getDSTSavings();
				long offset = calculateEndingTimeOffset(tz, dateRange.getEndDate());
				
				// If the end lies less than one DST period past the change, it is pulled back only
				// that far. With savings of 3,600,000 and an end 30 minutes into daylight time,
				// the end moves back 1,800,000 ms and -1,800,000 is returned.
				if (offset < tz.getDSTSavings()) {
					// newTime is adjusted enough to support small ending times
					newTime = dateRange.getEndDate().getTime() - offset;
					dateRange.setEndDate(new Date(newTime));
					return -(offset);
				}
		
				dateRange.setEndDate(new Date(newTime));
				return -tz.getDSTSavings();
			}
		} 

		if (tz.inDaylightTime(dateRange.getStartDate())
			&& !tz.inDaylightTime(dateRange.getEndDate())) {
			// For the fall change the end is pushed out by the savings, and the positive amount is
			// returned.
			long newTime = dateRange.getEndDate().getTime() + tz.getDSTSavings();
			
			dateRange.setEndDate(new Date(newTime));
			return tz.getDSTSavings();
		}
	
		// Ranges with no change between the endpoints, or with both ends in daylight time and the
		// expected start hour, are left untouched.
		return 0;
	}
	
	/**
	 * This method will take a DateRange and remove any time adjustment
	 * due to DST.  NOTE: THIS METHOD ASSUMES THE DATE RANGE WAS PREVIOUSLY
	 * ADJUSTED TO TAKE INTO ACCOUNT A DST CHANGE OR THIS METHOD WILL ADJUST 
	 * THE DATE RANGE TO A TIME BETWEEN THE TWO DST OPTIONS. ALSO NOTE, THIS 
	 * METHOD MODIFIES THE DATE RANGE THAT'S PASSED IN.
	 * 
	 * @param dateRange - DateRange previously adjusted for DST and potentially 
	 * holidays
	 * @param tz - the timezone for the date
	 */
	public void unadjustDateRangeForDST(DateRange dateRange, final TimeZone tz) {		
		if(!tz.inDaylightTime(dateRange.getStartDate())
			&& tz.inDaylightTime(dateRange.getEndDate())) {
			// This reverses the spring pull-back. It adds the savings, or only the offset past the
			// change when that is smaller, mirroring the check in adjustDateRangeForDST.
			long newTime = dateRange.getEndDate().getTime() + tz.getDSTSavings();
			long offset = calculateEndingTimeOffset(tz, dateRange.getEndDate());
			
			if (offset < tz.getDSTSavings()) {
				newTime = dateRange.getEndDate().getTime() + offset;
			}
	
			dateRange.setEndDate(new Date(newTime));
		} else if (tz.inDaylightTime(dateRange.getStartDate())
				 && !tz.inDaylightTime(dateRange.getEndDate())) {
			// This reverses the fall push-out by taking the savings back off the end.
			long newTime = dateRange.getEndDate().getTime() - tz.getDSTSavings();
			
			dateRange.setEndDate(new Date(newTime));
		}
	}
	
	/**
	 * Returns the milliseconds from the first whole hour of the daylight period containing the end
	 * to the end itself. Example: clocks jump to 03:00; an end at 03:45 truncates to 03:00, steps
	 * back to a standard hour, then forward to 03:00, giving 2,700,000. Callers here pass only
	 * ends in daylight time. For other ends the loop never runs and the result is negative.
	 */
	public long calculateEndingTimeOffset(TimeZone tz, Date dateRangeEndTime) {
		// don't do anything if DST is 0
		if (tz.getDSTSavings() == 0) {
			// A zone with zero savings has no shift to measure, so zero is returned without
			// walking the calendar.
			return 0;
		}

		// use calendar to determine offset
		Calendar c = Calendar.getInstance(tz);
		c.setLenient(false);
		c.setTime(dateRangeEndTime);
		// The time is truncated to the hour so the walk below steps on whole hours.
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		
		// The walk steps back an hour at a time until it reaches a standard-time hour. An end deep
		// into a daylight period takes thousands of iterations.
		while (tz.inDaylightTime(c.getTime())) {
			c.add(Calendar.HOUR_OF_DAY, -1);
		}
		
		// Step forward once more to the first daylight-time hour.
		c.add(Calendar.HOUR_OF_DAY, 1);
		
		return dateRangeEndTime.getTime() - c.getTimeInMillis();
	}

}

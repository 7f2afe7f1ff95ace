/*
 * Models a time span between two java.util.Date endpoints. Mutable start and end dates, a cached
 * duration that each setter refreshes, and a gap flag are shared by all methods. Comparison,
 * union, intersection and subtraction build new DateRangeImpl objects through the same setters.
 * Coverage checks intersect shift ranges with CoverageTimeframe ranges and collect the parts a
 * shift leaves uncovered. Formatting and XML output use SimpleDateFormat patterns, some of which
 * come from a static string table filled at class load. Getters throw when exactly one endpoint is
 * set, so callers must set both endpoints before querying.
 */
package com.mitebex.apex.model.time;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.foundation.utility.JDOMUtility;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.fortuna.ical4j.model.Period;

import org.jdom.Document;
import org.jdom.Element;

public class DateRangeImpl extends TelviRoObject implements DateRange
{	
	/**
	 * Persistent identifier. The value 0 means the range has no identity: equals() never matches
	 * two distinct instances that both have id 0.
	 */
	private long id;

	@Override
	public long getId() {
		return id;
	}
	
	@Override
	public void setId(long id) {
		this.id = id;
	}
	
	private Date startDate;
	private Date endDate;
	
	// working variable that may be set externally as an easier means of
	// determining the date range's duration.  Its value will be refreshed
	// (recalculated) whenever the date of either endpoint is changed
	private long durationInMillis; 
	
	// indicates this range represents a gap in coverage.  That is, 
	// it does not represent actual coverage.
	private boolean isGapRange = false;
	/**
	 * Must be compile-time constants because setEndPointDate uses them as switch case labels.
	 */
	private final static char start = 's', end = 'e';
		
	public DateRangeImpl()
	{
	}

	/**
	 * Copies through the setters, so Timestamps are converted, durationInMillis is recomputed and
	 * the id stays 0.
	 */
	public DateRangeImpl(DateRange range) {
		setStartDate(range.getStartDate());
		setEndDate(range.getEndDate());
		isGapRange = range.isGapRange();
	}
	
	/**
	 * Unlike the DateRange constructor, this one shares the other object's Date instances and
	 * copies its cached duration without recomputing it. clone() relies on it.
	 */
	public DateRangeImpl(DateRangeImpl dateRange) {
		this.startDate 			= dateRange.startDate;
		this.endDate 			= dateRange.endDate;
		this.durationInMillis 	= dateRange.durationInMillis;
		this.isGapRange 		= dateRange.isGapRange;
	}
	
	@Override
	public boolean isGapRange() {
		return isGapRange;
	}
	
	@Override
	public void setIsGapRange(boolean isGap) {
		this.isGapRange = isGap;
	}
	
	/**
	 * Stores the ical4j period's start and end dates. isGapRange keeps its default of false.
	 */
	public DateRangeImpl(Period period)
	{
		setStartDate(period.getStart());
		setEndDate(period.getEnd()); 
	}
		
	// not real dates (today's date with the given times), but good enough for comparison
	public DateRangeImpl(int startHour, int startMinute, int startSeconds, 
							int endHour, int endMinute, int endSeconds) 
	{	
		// Each Calendar keeps today's date and the current millisecond in the default zone. An end
		// time earlier in the day than the start therefore gives a negative duration rather than
		// wrapping to the next day.
		Calendar cal = Calendar.getInstance();
		
		cal.set(Calendar.HOUR_OF_DAY, startHour);
		cal.set(Calendar.MINUTE, startMinute);
		cal.set(Calendar.SECOND, startSeconds);
		
		setStartDate(cal.getTime());
		
		Calendar endCal = Calendar.getInstance();
		
		endCal.set(Calendar.HOUR_OF_DAY, endHour);
		endCal.set(Calendar.MINUTE, endMinute);
		endCal.set(Calendar.SECOND, endSeconds);
		
		setEndDate(endCal.getTime());
	}

	public DateRangeImpl(Date startDate, Date endDate)
	{
		setStartDate(startDate);
		setEndDate(endDate);
	}
	
	@Override
	public boolean includes(Date otherDate) 
	{
		// Both endpoints are inclusive. For the range 9:00–17:00, both 9:00 and 17:00 return true.
		if (getStartDate().compareTo(otherDate) <= 0 && getEndDate().compareTo(otherDate) >= 0)
		{
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean before(Date otherDate) 
	{
		// True when this range ends at or before the date, so a range ending exactly at the date
		// counts as before it.
		if (getEndDate().compareTo(otherDate) <= 0)
		{
			return true;
		}

		return false;
	}
	
	@Override
	public boolean before(DateRange otherDateRange)
	{
		// Compares this range's end with the other's start, so adjacent ranges count as before.
		return before(otherDateRange.getStartDate());
	}
	
	@Override
	public boolean after(Date otherDate) 
	{
		// Mirror of before(Date): true when this range starts at or after the date.
		if (getStartDate().compareTo(otherDate) >= 0)
		{
			return true;
		}

		return false;
	}

	@Override
	public boolean after(DateRange otherDateRange) 
	{
		return after(otherDateRange.getEndDate());
	}
	
	// overlaps means they both include at least one point in common
	// beyond a shared endpoint; adjacent ranges therefore do not overlap
	@Override
	public boolean overlaps(DateRange otherDateRange) 
	{
		// Example: 9–12 against 12–15. The other range does not include 9. This range includes 12,
		// but our end equals their start, so the result is false. With 9–13 against 12–15, the
		// second check returns true.
		if (otherDateRange.includes(getStartDate()))
		{
			// no overlap if the other range ends exactly where we start
			if (! getStartDate().equals(otherDateRange.getEndDate())) {
				return true;
			}
		}
		
		if (includes(otherDateRange.getStartDate()))
		{
			// no overlap if we end exactly where the other range starts
			if (! getEndDate().equals(otherDateRange.getStartDate())) {
				return true;
			}
		}
		
		return false;
	}
	
	// A range is adjacent (necessarily not overlapping) if 
	// its end point is the same as our start point or our end point is the same as its start point
	@Override
	public boolean adjacent(DateRange otherDateRange) 
	{
		// Either order qualifies: our start meeting their end, or our end meeting their start.
		// Equality is exact to the millisecond.
		if (getStartDate().equals(otherDateRange.getEndDate()))
		{
			return true;
		}
		else if (getEndDate().equals(otherDateRange.getStartDate()))
		{
			return true;
		}

		return false;
	}
	
	@Override
	public boolean contains(DateRange otherDateRange)
	{
		// Both of the other range's endpoints must lie inclusively inside this one. An identical
		// range is therefore contained.
		if (includes(otherDateRange.getStartDate()))
		{
			if (includes(otherDateRange.getEndDate()))
			{
				return true;
			}
		}
		
		return false;
	}
	
	// combine the two DateRange objects and return a new DateRange object
	// which is the union of the two DateRange objects
	@Override
	public DateRange add(DateRange otherDateRange)
	{
		final boolean alternate = DateRuleImpl.z;
		
		// The result spans from the earliest start to the latest end and does not check for a gap.
		// 9–10 added to 12–13 gives 9–13. isGapRange and id are not carried over.
		DateRange newDateRange = new DateRangeImpl();
		
		// A null argument yields a copy of this range's endpoints.
		if (otherDateRange == null)
		{
			newDateRange.setStartDate(getStartDate());
			newDateRange.setEndDate(getEndDate());

			return newDateRange;
		}

		if (getStartDate().compareTo(otherDateRange.getStartDate()) > 0)
		{
			newDateRange.setStartDate(otherDateRange.getStartDate());
			
			if (alternate)
			{
				newDateRange.setStartDate(getStartDate());
			}
		}
		else
		{
			newDateRange.setStartDate(getStartDate());
		}

		if (getEndDate().compareTo(otherDateRange.getEndDate()) < 0)
		{
			newDateRange.setEndDate(otherDateRange.getEndDate());
			
			if (alternate)
			{
				newDateRange.setEndDate(getEndDate());
			}
		}
		else
		{
			newDateRange.setEndDate(getEndDate());
		}

		return newDateRange;
	}

	// true if the specified Date is between this DateRange's
	// start and end Date objects, inclusive.
	// tolerates up to one second past the endDate
	@Override
	public boolean inRange(Date date)
	{
		if (date == null) 
		{
			throw new TelviRoInvalidArgumentException(logString(
					LogMessages.INVALID_DATE_CHK));
		}

		Date startDate = getStartDate();
		Date endDate   = getEndDate();
		
		if (startDate == null && endDate == null)	// both are null
		{
			return false;
		}
		
		else if (startDate != null && endDate != null)			// both exist
		{
			final long ONE_SECOND= 1000L; 
			// Compared as raw millisecond values. With an end at 10:00:00.000, a date at
			// 10:00:00.999 gives a difference of 999, which is below 1000, so it is accepted.
			// 10:00:01.000 is rejected. The start bound has no tolerance.
			long dateBSM     = date.getTime();
			long startDateSM = startDate.getTime();
			long endDateSM   = endDate.getTime();
			
			// is date between the two, within one second after endDate?
			return ((dateBSM - startDateSM >= 0) && (dateBSM - endDateSM < ONE_SECOND));
		}
		
		else // some other combination is invalid state
		{
			throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_DATE_DEF));
		}
	}

	// returns a DateRange object representing the Intersection of this 
	// DateRange object and the specified DateRange object
	@Override
	public DateRange intersection(DateRange otherDateRange)
	{
		// The no-intersection result is a DateRangeImpl with both dates null, which isEmptyRange()
		// reports as empty.
		DateRange intersectionDateRange = new DateRangeImpl();
		
		if (otherDateRange == null)
		{
			throw new TelviRoInvalidArgumentException(logString(
					LogMessages.INVALID_DATER));
		}

		boolean thisRangeEmpty  = isEmptyRange();
		boolean otherRangeEmpty = otherDateRange.isEmptyRange();
		
		if (thisRangeEmpty || otherRangeEmpty)
		{
			return intersectionDateRange;
		}

		Date thisStartDate = getStartDate();
		Date thisEndDate   = getEndDate();
		Date otherStartDate= otherDateRange.getStartDate();
		Date otherEndDate  = otherDateRange.getEndDate();

		// Disjoint ranges are ruled out first. Touching ranges pass both checks and give a
		// zero-length result.
		if (otherStartDate.getTime() > thisEndDate.getTime())
		{
			return intersectionDateRange;  // no intersection
		}

		if (otherEndDate.getTime() < thisStartDate.getTime())
		{
			return intersectionDateRange;  // no intersection
		}
		
		// initialize start/end dates to this range
		Date intersectionStart = thisStartDate;
		Date intersectionEnd   = thisEndDate;

		// see if other start date is inRange() of this range
		if (inRange(otherStartDate))
		{
			// Only narrows the start when the other range starts later. Otherwise this range's
			// start is kept.
			if (thisStartDate.getTime() < otherStartDate.getTime())
			{
				intersectionStart = otherStartDate;
			}
		}

		// see if other end date is inRange() of this range
		if (inRange(otherEndDate))
		{
			if (thisEndDate.getTime() > otherEndDate.getTime())
			{
				intersectionEnd = otherEndDate;
			}
		}

		// Example: this 9–12 and other 12–15. The start becomes 12 because inRange(12) holds and 9
		// < 12. The end stays 12 because 15 is more than a second past 12. The result is the
		// zero-length range 12–12.
		intersectionDateRange.setStartDate(intersectionStart);
		intersectionDateRange.setEndDate(intersectionEnd);
		
		return intersectionDateRange;
	}

	// returns the portions of this DateRange object 
	// that do not overlap with the specified DateRange object
	@Override
	public Collection<DateRange> subtract(DateRange otherDateRange)
	{
		final boolean alternate = DateRuleImpl.z;
		// Results are new lists. The order is front piece, then back piece.
		Collection<DateRange> subtractedRangeCollection = new ArrayList<DateRange>();
		
		if (otherDateRange == null) 
		{
			throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_DATER));
		}

		boolean thisRangeEmpty  = isEmptyRange();
		boolean otherRangeEmpty = otherDateRange.isEmptyRange();
		
		if (thisRangeEmpty || otherRangeEmpty)
		{
			return subtractedRangeCollection; // nothing subtracted
		}

		Date thisStartDate  = getStartDate();
		Date thisEndDate    = getEndDate();
		Date otherStartDate = otherDateRange.getStartDate();
		Date otherEndDate   = otherDateRange.getEndDate();

		// Ranges that don't overlap, including adjacent ones, leave this range whole. The list
		// holds this same object, not a copy.
		if (! overlaps(otherDateRange))
		{
			subtractedRangeCollection.add(this);
			
			if (!alternate)
			{
				return subtractedRangeCollection;
			}
		}
		
		// 1) contains()
		if (contains(otherDateRange)) {
			// Covers the case where the other range sits inside this one. Identical ranges land
			// here and produce an empty list, even though each also contains the other.
			subtractedRangeCollection = generateContainedDateRanges(thisStartDate, thisEndDate, otherStartDate, otherEndDate);
		}
		
		// 2) otherDateRange does contain() this
		// do nothing, ie. this range is totally enveloped 
		// (ie. subtracted) by otherDateRange

		// 3) otherDateRange overlaps() but is not contained()
		else if ((! otherDateRange.contains(this)) && 
				   overlaps(otherDateRange) && 
				 (! contains(otherDateRange)))
		{
			DateRange subtractedRange = new DateRangeImpl();
		
			// Example: this 9–17 minus 12–20 leaves 9–12. This 9–17 minus 6–11 starts later than
			// the other, so it leaves 11–17. The cut point is shared with the subtracted range.
			if (thisStartDate.getTime() < otherStartDate.getTime())
			{
				// overlaps() end of this range
				// so front half of this range remains
				subtractedRange.setStartDate(thisStartDate);
				subtractedRange.setEndDate(otherStartDate);
				
				if (alternate){
					subtractedRange.setStartDate(otherEndDate);
					subtractedRange.setEndDate(thisEndDate);
				}
			}
			else
			{
				// overlaps() front of this range
				// so back half of this range remains
				subtractedRange.setStartDate(otherEndDate);
				subtractedRange.setEndDate(thisEndDate);
			}
			
			subtractedRangeCollection.add(subtractedRange);
		}
		
		return subtractedRangeCollection;
	}
	
	/**
	 * Splits this range around a contained range and returns 0, 1 or 2 pieces depending on which
	 * endpoints coincide.
	 */
	private Collection<DateRange> generateContainedDateRanges(
			Date thisStartDate, Date thisEndDate, Date otherStartDate, Date otherEndDate) {

		final boolean alternate = DateRuleImpl.z;
		Collection<DateRange> subtractedRangeCollection = new ArrayList<DateRange>();
		
		// 1) starts are equal, ends differ:
		// only need back half of this range because this range
		// starts at beginning of other range
		if (thisStartDate.getTime() == otherStartDate.getTime())
		{
			if (thisEndDate.getTime() != otherEndDate.getTime())
			{	
				DateRange subtractedRangeA = new DateRangeImpl();
				subtractedRangeA.setStartDate(otherEndDate);
				subtractedRangeA.setEndDate(thisEndDate);
				subtractedRangeCollection.add(subtractedRangeA);
				
				if (!alternate)
					return subtractedRangeCollection;
			}
		}
		
		// 2) ends are equal, starts differ:
		// only need front half of this range because this range
		// ends at end of other range
		if (thisStartDate.getTime() != otherStartDate.getTime())
		{
			if (thisEndDate.getTime() == otherEndDate.getTime())
			{
				DateRange subtractedRangeB = new DateRangeImpl();
				subtractedRangeB.setStartDate(thisStartDate);
				subtractedRangeB.setEndDate(otherStartDate);
				subtractedRangeCollection.add(subtractedRangeB);
				
				if (!alternate)
					return subtractedRangeCollection;
			}
		}
		
		// 3) both differ:
		// the other range lies strictly inside this one,
		// so this range is split into two pieces
		if ((thisStartDate.getTime() != otherStartDate.getTime()) && 
			(thisEndDate.getTime() != otherEndDate.getTime()))
		{
			// Example: 8–18 minus 10–12 gives 8–10 and 12–18. Each piece shares its inner endpoint
			// with the subtracted range.
			DateRange subtractedRangeAB = new DateRangeImpl();
			subtractedRangeAB.setStartDate(thisStartDate);
			subtractedRangeAB.setEndDate(otherStartDate);
			
			DateRange subtractedRangeBA = new DateRangeImpl();
			subtractedRangeBA.setStartDate(otherEndDate);
			subtractedRangeBA.setEndDate(thisEndDate);

			subtractedRangeCollection.add(subtractedRangeAB);
			subtractedRangeCollection.add(subtractedRangeBA);
		}
		return subtractedRangeCollection;
	}
	
	@Override
	public boolean isEmptyRange()
	{
		// Only "both null" counts as empty. A range with just one endpoint set is an error, not
		// empty.
		if (getStartDate() == null && getEndDate() == null)
		{
			return true;
		}
		else if (getStartDate() == null)
		{
			throw new TelviRoInvalidStateException(logString(
					LogMessages.INVALID_DATERS));
		}
		else if (getEndDate() == null)
		{
			throw new TelviRoInvalidStateException(logString(
					LogMessages.INVALID_DATERE));
		}
	
		return false;
	}

	@Override
	public long getDuration()
	{
		// Computed fresh from the dates. The hour and minute methods instead read the cached
		// durationInMillis, which can differ after setDurationInMillis().
		long duration;		
		Date startDate = getStartDate();
		Date endDate   = getEndDate();		
		
		if (startDate == null && endDate == null)
		{
			duration = 0l;
		}
		else if (startDate == null)
		{
			throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_DATE_DUR));
		}
		else if (endDate == null)
		{
			throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_DATED_END));
		}
		else
		{
			duration = endDate.getTime() - startDate.getTime();
		}
		
		return duration;
	}

	@Override
	public int getDurationHours()
	{
		// The cast truncates toward zero, so 7.9 hours gives 7.
		return (int)getTotalHoursDuration(); 
	}
	
	@Override
	public double getTotalHoursDuration()
	{
		// 3,600,000 ms per hour. For example, 5,400,000 ms gives 1.5.
		return getDurationInMillis()/(60.0 * 60000.0);	
	}

	@Override
	public int getDurationMinutes()
	{
		int durationMinutes;
		
		// Example: 5,400,000 ms is 1.5 hours. Subtracting the 1 whole hour leaves 0.5, and 0.5 ×
		// 60 gives 30 minutes. The minutes are rounded, not truncated.
		double totalHours = 
			getDurationInMillis()/(60.0 * 60000.0);
		
		// determine minutes not included in # of whole hours
		durationMinutes = Math.round(Math.round((totalHours - getDurationHours()) * 60.0));
		
		return durationMinutes;
	}
	
	@Override
	public boolean hasSingleDayCoverage()
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(getStartDate());
			
		int startHour = cal.get(Calendar.HOUR_OF_DAY);
		int startMin  = cal.get(Calendar.MINUTE);
	

		// Sums the start hour, the whole duration hours and the minute carry. A start of 22:30
		// with 2 h 45 m gives 22 + 2 + (30 + 45) / 60 = 25, which is over 24, so the result is
		// false. A total of exactly 24 still returns true.
		int startDateTimeMinutes = startHour + getDurationHours() + ((startMin + getDurationMinutes()) / 60); 
		if (startDateTimeMinutes > 24)
		{
			return false;
		}
		
		return true;
	}

	@Override
	public void setDuration(long durationInMilliseconds)
	{
		Date startDate = getStartDate();
		
		if (startDate == null)
		{
			throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_DATED_STA));
		}

		// Moves only the end date; the start is unchanged. The sign of the duration is not
		// checked, so a negative value places the end before the start.
		long endDateTimeValue = startDate.getTime() + durationInMilliseconds;
		
		setEndDate(new Date(endDateTimeValue));
	}

	// hh:mm
	@Override
	public void setDuration(String durationAsHoursMinutesString)
	{
		final int MILLI_CONVERT_MILLI = 1;
		final int MILLI_CONVERT_SECOND= 1000 * MILLI_CONVERT_MILLI;
		final int MILLI_CONVERT_MINUTE= 60 * MILLI_CONVERT_SECOND;
		final int MILLI_CONVERT_HOUR  = 60 * MILLI_CONVERT_MINUTE;
		
		long duration;

		durationAsHoursMinutesString = durationAsHoursMinutesString.trim();
		
		if (!durationAsHoursMinutesString.matches(DURATION_STRING_REGEX))
		{
			throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_DUR_STR_1));

		}

		int colonPos = durationAsHoursMinutesString.indexOf(':');
		String hoursString   = durationAsHoursMinutesString.substring(0, colonPos);
		String minutesString = durationAsHoursMinutesString.substring(colonPos+1);
		
		long hours   = Long.parseLong(hoursString);
		long minutes = Long.parseLong(minutesString);

		// Example: "7:30" splits at the first colon into 7 and 30. That gives 7 × 3,600,000 + 30 ×
		// 60,000 = 27,000,000 ms, which is then applied from the start date. Multiplying by the
		// long parts keeps the product from overflowing int.
		duration = 
			(hours * MILLI_CONVERT_HOUR) + (minutes * MILLI_CONVERT_MINUTE);
		
		setDuration(duration);
	}

	// getter returns a COPY of the date
	@Override
	public Date getStartDate()
	{
		// Enforces the both-or-neither rule on endpoints whenever the start is read.
		if (startDate == null && endDate != null)
		{
			throw new TelviRoInvalidStateException(logString(
					LogMessages.INVALID_DATER_STA));
		}

		if (startDate != null)
		{
			// Returns a new Date, so callers that mutate the result do not change this range or
			// leave durationInMillis stale.
			return new Date(startDate.getTime());
		}
		else
		{
			return null;
		}
	}
	@Override
	public Long getStartDateTime()
	{
		// Returns a boxed Long so that an empty range can yield null.
		Date startDate = getStartDate();
		
		if (startDate != null)
		{
			return startDate.getTime();
		}
		else
		{
			return null;
		}
	}
	@Override
	public Long getEndDateTime()
	{
		Date endDate = getEndDate();
		
		if (endDate != null)
		{
			return endDate.getTime();
		}
		else
		{
			return null;
		}
	}
	public String getStartDayFormattedAsString()
	{
		return getDateFormattedAsString(getStartDate(), dateOnlyPattern);
	}
	public String getEndDayFormattedAsString()
	{
		return getDateFormattedAsString(getEndDate(), dateOnlyPattern);
	}
	@Override
	public String getStartDateFormattedAsString()
	{
		return getDateFormattedAsString(getStartDate(), datePattern);
	}
	@Override
	public String getEndDateFormattedAsString()
	{
		return getDateFormattedAsString(getEndDate(), datePattern);
	}
	@Override
	public String getStartDateFormattedAsString(TimeZone timeZone)
	{
		return getDateFormattedAsString(getStartDate(), datePattern, timeZone);
	}
	@Override
	public String getEndDateFormattedAsString(TimeZone timeZone)
	{
		return getDateFormattedAsString(getEndDate(), datePattern, timeZone);
	}
	
	@Override
	public String getStartDateFormattedAsVoiceString(TimeZone timeZone)
	{
		return getDateFormattedAsString(getStartDate(), voiceDatePattern, timeZone);
	}
	@Override
	public String getEndDateFormattedAsVoiceString(TimeZone timeZone)
	{
		return getDateFormattedAsString(getEndDate(), voiceDatePattern, timeZone);
	}
	
	private String getDateFormattedAsString(Date date, String stringPattern)
	{
		return getDateFormattedAsString(date, stringPattern, java.util.TimeZone.getDefault());
	}
	private String getDateFormattedAsString(Date date, String stringPattern, java.util.TimeZone timeZone)
	{
		String retValue = "";

		if (date != null)
		{
			// A fresh formatter is built per call, because SimpleDateFormat keeps mutable state
			// and is not thread-safe. The model TimeZone is passed where java.util.TimeZone is
			// expected, so it is usable as one here.
			SimpleDateFormat formatter = new SimpleDateFormat(stringPattern);
			formatter.setTimeZone(timeZone);
			retValue = formatter.format(date);
		}
		return retValue;
	}
	
	@Override
	public String getStartDateTimeAsHoursMinutes()
	{
		return formatHourMinute(java.util.TimeZone.getDefault());
	}
	@Override
	public String getStartDateTimeAsHoursMinutes(TimeZone timeZone)
	{
		return formatHourMinute(timeZone);
	}
	private String formatHourMinute(java.util.TimeZone timeZone)
	{
		if (getStartDate() == null)
		{
			return "";
		}
		// Uses the given zone. getEndDateTimeAsHoursMinutes formats in the JVM default zone
		// instead.
		SimpleDateFormat formatter= new SimpleDateFormat(strings[9]);
		formatter.setTimeZone(timeZone);
	
		return formatter.format(getStartDate());
	}

	@Override
	public String getEndDateTimeAsHoursMinutes()
	{
		if (getEndDate() == null)
		{
			return "";
		}
		SimpleDateFormat formatter= new SimpleDateFormat(strings[14]);

		return formatter.format(getEndDate());
	}
	
	// builds a string from the hour and minute values of the given Date,
	// taken in the default time zone
	public String getDateTimeAsHoursMinutes(Date date)
	{
		if (date == null)
		{
			return "";
		}
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
	
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minute = cal.get(Calendar.MINUTE);

		StringBuffer dateTimeHoursAndMinutes = new StringBuffer(8);
		dateTimeHoursAndMinutes.append(hour).append("");
		dateTimeHoursAndMinutes.append(minute);	

		if (minute < 10) {
			dateTimeHoursAndMinutes.append(""); 
		}

		return dateTimeHoursAndMinutes.toString();
	}
	
	@Override
	public String getDurationAsHoursMinutes()
	{
		StringBuffer durationAsHoursMinutesString = new StringBuffer(8);
		
		// Minutes and hours both come from the cached durationInMillis, so they always agree with
		// each other.
		int minutes = getDurationMinutes();

		durationAsHoursMinutesString.append(getDurationHours()).append("");
		durationAsHoursMinutesString.append(minutes);	

		if (minutes < 10) {
			durationAsHoursMinutesString.append(""); 
		}

		return durationAsHoursMinutesString.toString();
	}

	@Override
	public String getMinuteDuration() {
		
		int minutes = getDurationMinutes();
		String minuteDuration = String.valueOf(minutes);
		
		if (minutes < 10 && !minuteDuration.equals(strings[0])) {
			minuteDuration = "" + minuteDuration;
		}
		
		return minuteDuration;
	}

	@Override
	public String getHourDuration() {

		StringBuffer hourDuration = new StringBuffer(8);
		// Whole hours only, truncated and without padding.
		hourDuration.append(getDurationHours());
		return hourDuration.toString();
	}
		
	@Override
	public void setStartDate(Date startDate)
	{
		// A Timestamp is copied into a plain Date holding its millisecond value, so that equals
		// and compareTo against ordinary Dates behave consistently. Sub-millisecond nanos are
		// dropped.
		if (startDate instanceof Timestamp)
		{
			this.startDate  = new java.util.Date(startDate.getTime());
			
			if (DateRuleImpl.z)
			{
				// leave all fractional time intact
				this.startDate = startDate;
			}
		}
		else
		{
			// A plain Date is kept by reference. Mutating it afterwards changes this range without
			// refreshing durationInMillis.
			this.startDate = startDate;
		}

		// Refreshes the cached duration only when both endpoints are now set.
		initDurationInMillis();
	}

	@Override
	public void setStartDateFormattedAsString(String dateTime)
	{
		// Parsed with datePattern in Locale.CANADA, so it must match "yyyy/MM/dd HH:mm". Seconds
		// end up as zero.
		setEndPointDate(dateTime, datePattern, Locale.CANADA, start);
	}

	private boolean setEndPointDate(String dateString, String datePattern, Locale myLocale, char endPoint)
	{
		boolean continueToSet2 = false;

		// A null here means a blank or unparsable string. The endpoint is then left unchanged, and
		// the callers ignore the false result.
		Date date = getDate(dateString, datePattern, myLocale);
		
		if (date != null)
		{
			// Switches on the 's'/'e' constants to choose which setter runs.
			switch (endPoint)
			{				
				case end: 
						setEndDate(date);
						break;
				case start:
						setStartDate(date);
						
						if (DateRuleImpl.z)	
						{
							setEndDate(date);
						}
						break;
			}
			
			continueToSet2 = true;
		}
		
		return continueToSet2;
	}
	
	private Date getDate(String dateString, String datePattern, Locale currentLocale)
	{
		Date date = null;
		
		// Missing or empty input, pattern or locale returns null without attempting a parse.
		if (dateString != null && dateString.length() > 0 && datePattern != null
				&& datePattern.length() > 0 && currentLocale != null)
		{		
			SimpleDateFormat formatter;
			formatter = new SimpleDateFormat (datePattern, currentLocale);
			
			try
			{
				date = formatter.parse (dateString);
			}
			catch (ParseException e)
			{
				// Parse failures are printed and swallowed, and the method returns null.
				e.printStackTrace();
			}
		}
		
		return date;
	}
	
	// getter returns a COPY of the date
	@Override
	public Date getEndDate()
	{
		// Same both-or-neither rule as getStartDate. initDurationInMillis reads the fields
		// directly so that a half-set range does not throw during setup.
		if (endDate == null && startDate != null)
		{
			throw new TelviRoInvalidStateException(logString(
					LogMessages.INVALID_DATER_END));
		}
		
		if (endDate != null)
		{
			return new Date(endDate.getTime());
		}
		else
		{
			return null;
		}
	}
		
	@Override
	public void setEndDate(Date endDate)
	{
		// Mirrors setStartDate's Timestamp handling for the end date.
		if (endDate instanceof Timestamp)
		{
			this.endDate    = new java.util.Date(endDate.getTime());
			
			if (DateRuleImpl.z)
			{
				// leave all fractional time intact
				this.endDate = endDate;
			}
		}
		else
		{
			this.endDate = endDate;
		}
		
		initDurationInMillis();
	}
	
	@Override
	public void setEndDateFormattedAsString(String dateTime)
	{
		setEndPointDate(dateTime, datePattern, Locale.CANADA, end);
	}
	
	@Override
	public int getStartDateHour()
	{
		// An empty range reports hour 0, which is indistinguishable from a midnight start.
		if (getStartDate() == null)
		{
			return 0;
		}
		else
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(getStartDate());
	
			return cal.get(Calendar.HOUR_OF_DAY);
		}
	}

	@Override
	public int getStartDateMinute()
	{
		if (getStartDate() == null)
		{
			return 0;
		}
		else
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(getStartDate());
	
			return cal.get(Calendar.MINUTE);
		}
	}
	
	@Override
	public int getEndDateHour()
	{
		if (getEndDate() == null)
		{
			return 0;
		}
		else
		{
			Calendar cal = Calendar.getInstance();
			cal.setTime(getEndDate());
	
			return cal.get(Calendar.HOUR_OF_DAY);
		}
	}
	
	// does this range start before the end of the specified date's day?
	@Override
	public boolean hasCoverageOnDay(Date date)
	{
		Date startDate = getStartDate();
		
		if (startDate == null)
		{
			return false;
		}
		
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		// Builds midnight at the start of the following day in the default zone.
		cal.add(Calendar.DATE, 1);
		
		// Only the start is tested: a range starting at 23:59 on the given day counts, and one
		// starting at the next midnight does not. The end date is ignored.
		if (!startDate.before(cal.getTime()))
		{
			return false;
		}
		
		return true;	
	}
	
	@Override
	public List<DateRange> allShiftsCovered(
			Map<Person, List<DateRange>> shiftDateRangeMap, 
			CoverageTimeframe coverageTimeframe)
	{
		final boolean alternate = DateRuleImpl.z;
		
		List<DateRange> allUncoveredDateRanges = new ArrayList<DateRange>();
		
		// Uses only the timeframe ranges between this range's endpoints. The list copy gives
		// findUncoveredDateRanges a List it can iterate.
		Collection<DateRange> coverageTimeframeDateRanges = coverageTimeframe.getDateRanges(getStartDate(), getEndDate());
		List<DateRange> coverageTimeframeDateRangesClone = new ArrayList<DateRange>(coverageTimeframeDateRanges);
		
		Set<Person> shiftKeySet = shiftDateRangeMap.keySet();

		for (Person person : shiftKeySet)
		{
			List<DateRange> dateRanges = shiftDateRangeMap.get(person);
			List<DateRange> shiftRanges = dateRanges;
			// The uncovered pieces accumulate per person. Each shift's result becomes the input
			// for the next shift.
			List<DateRange> coverageSoFar = new ArrayList<DateRange>();
			
			for (DateRange shiftDateRange : shiftRanges)
			{
				coverageSoFar = findUncoveredDateRanges(
						this,
						shiftDateRange,
						coverageTimeframeDateRangesClone,
						coverageSoFar);
				
				if (alternate) break;
			}
			// Only people with at least one uncovered piece contribute, and their pieces are
			// appended in map iteration order.
			if (coverageSoFar.size() > 0)
			{
				allUncoveredDateRanges.addAll(coverageSoFar);
			}

			if (alternate) break;
		}
		
		return allUncoveredDateRanges;
	}

	private List<DateRange> findUncoveredDateRanges(
			DateRange													databaseShiftDateRange, 
			DateRange 													thisShiftDateRange, 
			List<DateRange> 											coverageTimeframeDateRanges, 
			List<DateRange> 											coverageSoFar)
	{
		final boolean alternate = DateRuleImpl.z;
		
		// The accumulator passed in is returned unchanged unless some timeframe range qualifies.
		List<DateRange> uncoveredDateRanges = coverageSoFar;

		Iterator<DateRange> it = coverageTimeframeDateRanges.iterator();
		
		while (it.hasNext())
		{
			DateRange coverageTimeframeDateRange = it.next();

			// Clips the outer range to one coverage timeframe range.
			DateRange intersection = databaseShiftDateRange.intersection(coverageTimeframeDateRange);
			
			// Only clipped pieces that the shift partly overlaps contribute. Pieces the shift
			// fully covers, or does not touch beyond an endpoint, add nothing.
			if ((! thisShiftDateRange.contains(intersection)) && intersection.overlaps(thisShiftDateRange))
			{
				if (uncoveredDateRanges.size() == 0)
				{
					// The first qualifying piece seeds the list with whatever the shift leaves of
					// it.
					uncoveredDateRanges = new ArrayList<DateRange>(intersection.subtract(thisShiftDateRange));
					
					if (alternate)
					{
						uncoveredDateRanges = findUncoveredDateRanges(
								coverageTimeframeDateRange, 
								thisShiftDateRange, 
								uncoveredDateRanges, 
								new ArrayList<DateRange>());
					}
				}
				else
				{
					// Later pieces recurse with the current uncovered list in the role of the
					// timeframe list. The recursive result replaces the accumulator, and the
					// passed list is never mutated.
					uncoveredDateRanges = findUncoveredDateRanges(
							coverageTimeframeDateRange, 
							thisShiftDateRange, 
							uncoveredDateRanges, 
							new ArrayList<DateRange>());

				}
			}
			
			if (alternate) break;
		}
		
		return uncoveredDateRanges;
	}
	
	@Override
	public String toXML()
	{
		// Pretty-printed XML of the document built with no explicit zone.
		return JDOMUtility.getXMLOutputter(true).outputString(this.toDocument());
	}

	@Override
	public Document toDocument()
	{
		// A null zone leaves the formatter in the JVM default zone.
		return this.toDocument(null);
	}
	
	@Override
	public String toXML(TimeZone timeZone)
	{
		return JDOMUtility.getXMLOutputter(true).outputString(this.toDocument(timeZone));
	}
	
	@Override
	public Document toDocument(TimeZone timeZone)
	{
		Element dateRangeElement = new Element(strings[13]);

		// Locale.US keeps month and day names stable regardless of the server locale.
		SimpleDateFormat sdf = new SimpleDateFormat(strings[2], Locale.US);
		
		if (timeZone != null) {
			sdf.setTimeZone(timeZone);
		}
		
		Date date = getStartDate();
		
		if (date != null)
		{
			Element startDateElement = new Element(strings[4]); 
			Element firstPartElement = new Element(strings[12]);
			// One formatter is reused by reapplying a pattern before each part. The start and end
			// elements each get four parts built the same way.
			sdf.applyPattern(strings[2]);
			firstPartElement.setText(sdf.format(date));
			startDateElement.addContent(firstPartElement);

			Element secondPartElement = new Element(strings[7]);
			sdf.applyPattern(strings[1]);
			secondPartElement.setText(sdf.format(date));
			startDateElement.addContent(secondPartElement);

			Element thirdPartElement = new Element(strings[10]);
			sdf.applyPattern(strings[9]);
			thirdPartElement.setText(sdf.format(date));
			startDateElement.addContent(thirdPartElement);

			Element fourthPartElement = new Element(strings[6]);
			sdf.applyPattern("");
			fourthPartElement.setText(sdf.format(date));
			startDateElement.addContent(fourthPartElement);

			dateRangeElement.addContent(startDateElement);
		}
		
		date = getEndDate();
		
		if (date != null)
		{
			Element endDateElement = new Element(strings[3]);
			Element firstPartElement = new Element(strings[12]);
			sdf.applyPattern(strings[2]);
			firstPartElement.setText(sdf.format(date));
			endDateElement.addContent(firstPartElement);

			Element secondPartElement = new Element(strings[7]);
			sdf.applyPattern(strings[1]);
			secondPartElement.setText(sdf.format(date));
			endDateElement.addContent(secondPartElement);

			Element thirdPartElement = new Element(strings[10]);
			sdf.applyPattern(strings[9]);
			thirdPartElement.setText(sdf.format(date));
			endDateElement.addContent(thirdPartElement);

			Element fourthPartElement = new Element(strings[6]);
			sdf.applyPattern("");
			fourthPartElement.setText(sdf.format(date));
			endDateElement.addContent(fourthPartElement);

			dateRangeElement.addContent(endDateElement);
		}
		
		// The duration children come from the cached durationInMillis, so they appear even for an
		// empty range, where they hold 0.
		Element durationElement = new Element(strings[5]);

		Element hoursPartElement = new Element(strings[11]);
		hoursPartElement.setText(Integer.toString(getDurationHours()));
		durationElement.addContent(hoursPartElement);
		
		Element minutesPartElement = new Element(strings[8]);
		minutesPartElement.setText(Integer.toString(getDurationMinutes()));
		durationElement.addContent(minutesPartElement);
			
		dateRangeElement.addContent(durationElement);
		
		Document dateRangeDocument = new Document();
		dateRangeDocument.setRootElement(dateRangeElement);
		
		return dateRangeDocument;
	}

	@Override
	public String toString() {
		final boolean alternate = DateRuleImpl.z;

		StringBuffer stringBuffer = new StringBuffer(64);

		Date startDate = getStartDate();
		Date endDate = getEndDate();
		
		// Null endpoints are written as placeholders from the string table instead of failing.
		if (startDate == null)
			{
				stringBuffer.append(strings[17]);
				if (alternate)
				{
					stringBuffer.append(startDate.toString());
				}
			}
		else
			{
				stringBuffer.append(startDate.toString());
			}
		
		stringBuffer.append(strings[16]);
		
		if (endDate == null)
			{
				stringBuffer.append(strings[15]);
				if (alternate)
				{
					stringBuffer.append(endDate.toString());
				}
			}
		else
			{
				stringBuffer.append(endDate.toString());
			}
		return stringBuffer.toString();
	}

	@Override
	public boolean equals(Object obj) {
		// Identity is by id alone, so two ranges with different dates but the same non-zero id are
		// equal.
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;

		DateRangeImpl dateRange = (DateRangeImpl) obj;

		// Two distinct unsaved objects (id 0) are never equal, even with identical dates.
		if (id == 0 && dateRange.id == 0)
			return false;
		
		return id == dateRange.id;
	}

	@Override
	public int hashCode(){
		// Folds the high and low 32 bits of the id, which is consistent with equals using only id.
		return (int) (id ^ (id >>> 32));
	}
	
	@Override
	public int compareTo(DateRange otherDateRange) {
		if (otherDateRange == null)
		{
			// Refuses null with ClassCastException rather than NullPointerException.
			throw new ClassCastException(logString(LogMessages.INVALID_COMP_OBJ));
		}

		// Orders by start, then end, then id. Ranges with the same dates but different ids
		// therefore do not compare as 0.
		int compareTo = getStartDate().compareTo(otherDateRange.getStartDate());
		if (compareTo != 0) return compareTo;
		
		compareTo = getEndDate().compareTo(otherDateRange.getEndDate());
		if (compareTo != 0) return compareTo;
		
		return Long.compare(id, otherDateRange.getId());
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Delegates to the constructor that shares the same Date instances and copies the id-less
		// state; id is not copied.
		return new DateRangeImpl(this);
	}
	
	@Override
	public void applyTimeZone(TimeZone timeZone) {
		Calendar startCal = Calendar.getInstance();
		startCal.setTime(getStartDate());
		
		Calendar tempCal = Calendar.getInstance(timeZone);
		// Takes the calendar date of the start as seen in the JVM default zone, then builds that
		// date's midnight in the given zone.
		tempCal.set(startCal.get(Calendar.YEAR), startCal.get(Calendar.MONTH), startCal.get(Calendar.DATE), 
				0, // hour 
				0, // min 
				0  // sec
			);
		// Calendar.set(year, month, date, h, m, s) leaves milliseconds untouched, so they are
		// cleared explicitly.
		tempCal.set(Calendar.MILLISECOND, 0);

		// update startDate	(this will update durationInMillis)
		setStartDate(tempCal.getTime());
		// update endDate		(this will update durationInMillis)
		tempCal.add(Calendar.DATE, 1);
		// Adding one calendar day in the target zone lands on the next local midnight. Across a
		// DST change, the range therefore lasts 23 or 25 hours rather than 24.
		setEndDate(tempCal.getTime());
	}

	private void initDurationInMillis()
	{
		// Reads the fields directly because the getters throw while only one endpoint is set,
		// which happens between the two setter calls in the constructors.
		if (startDate != null && endDate != null)
		{
			setDurationInMillis(endDate.getTime() - startDate.getTime());
		}
	}
	
	public long getDurationInMillis() 
	{
		return durationInMillis;
	}
	
	/**
	 * Overrides the cache without touching the dates. The next endpoint change recomputes it.
	 */
	public void setDurationInMillis(long durationInMillis) 
	{
		this.durationInMillis = durationInMillis;
	}

	@Override
	public double getTotalHoursDurationInPixels(TimeZone tz) {
		final boolean alternate = DateRuleImpl.z;
		
		// 3 pixels per hour
		double hourPercentage = (double) ((getDurationInMillis()/(60.0 * 60000.0)) * 3.0);
		
		// Scale is 3 pixels per hour: 8 hours gives 24.0. No adjustment is made when both
		// endpoints share the same daylight-time state.
		if (tz.inDaylightTime(this.getStartDate()) 
				== tz.inDaylightTime(this.getEndDate()))
		{	// no Daylight Savings Time offset, don't adjust
			return hourPercentage;
		} else if (!tz.inDaylightTime(this.getStartDate()) 
				&& tz.inDaylightTime(this.getEndDate())) 
		{	// DST just began on this shift
			long percentageOfOffset = DateUtil.getInstance().calculateEndingTimeOffset(tz, this.getEndDate());
			
			// DateUtil supplies the offset in force at the end date. When it is below the zone's
			// full DST saving, one pixel is added per 15 minutes of it: 1,800,000 ms adds 2.0.
			if (percentageOfOffset < tz.getDSTSavings())
			{	/** Only part of the Daylight Savings offset applies 
				  * by the end date of this range
				  */
				hourPercentage += (double)percentageOfOffset/(15.0*60000.0);
				
				if (alternate) hourPercentage += 3;
				
			} else {
				/** In a Normal Daylight Savings Change - 
				 * one hour, or 3 pixels */
				hourPercentage += 3;	
			}
			
			if (!alternate) return hourPercentage;
			
		} 
		// only subtract the offset if the shift went all the way through daylight time
		if (tz.inDaylightTime(this.getStartDate()) 
				&& !tz.inDaylightTime(this.getEndDate())
				&& this.getDurationInMillis() >= java.lang.Math.abs(tz.getDSTSavings()))
		{	// DST just ended while this shift was happening
			// Daylight time ends inside the range. Three pixels, one hour, are removed, but only
			// if the range lasts at least the zone's DST saving.
			hourPercentage -= 3;
		} 
		
		return hourPercentage;
	}

	@Override
	public double getTotalHoursDurationInPixels()	
	{
		// 3 pixels per hour
		return (double) ((getDurationInMillis()/(60.0 * 60000.0)) * 3.0);
	}
	
	/**
	 * Public instance fields. Minute precision means seconds are dropped on formatting and
	 * parsing.
	 */
	public final String datePattern = "yyyy/MM/dd HH:mm";
	public final String dateOnlyPattern = "yyyy/MM/dd";
	public final String voiceDatePattern = "MMM d, yyyy HH:mm";
	
	private final static String DURATION_STRING_REGEX;
	/**
	 * Filled once by the static block. Methods refer to entries by fixed index, so the order of
	 * the entries must not change.
	 */
	private final static String[] strings;
	
	// string table, unmasked once at class load
	static
	{
		DURATION_STRING_REGEX = decode("");
		
		strings = new String[] {
			  decode("")
			, decode("")
			, decode("")
			, decode("")
			, decode("")
			, decode("")
			, decode("")
			, decode("")
			, decode("")
			, decode("")
			, decode("")
			, decode("")
			, decode("")
			, decode("")
			, decode("")
			, decode("")
			, decode("")
			, decode("")
			};
	}
	
	// reverses the character-wise XOR masking of a string table entry
	private static String decode(String masked)
	{
		char[] chars = masked.toCharArray();
		
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			
			// Each character is XORed with one of five key values chosen by its position mod 5.
			// Because XOR undoes itself, applying decode twice returns the original text.
			switch (i % 5)
			{
				case 0:
						mask = 3;
						break;
				case 1:
						mask = 35;
						break;
				case 2:
						mask = 118;
						break;
				case 3:
						mask = 55;
						break;
				default:
						mask = 39;
						break;
			}
			
			chars[i] = (char) (chars[i] ^ mask);
		}
		
		// Interning makes equal table entries share one String instance.
		return new String(chars).intern();
	}
}

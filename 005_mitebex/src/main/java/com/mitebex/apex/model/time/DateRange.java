package com.mitebex.apex.model.time;

import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.foundation.xml.XMLable;

import java.util.Collection;
import java.util.Date;

import org.jdom.Document;

/**
 * Ranges are ordered, cloned and written as XML. CoverageTimeframeImpl reads a schedule's start
 * and end from them for one-time and holiday schedules.
 */
@SuppressWarnings({"StringConcatenationInsideStringBufferAppend", "UnusedDeclaration", "ALL"})
public interface DateRange extends Comparable<DateRange>, Cloneable, XMLable
{

	public long getId ();

	public void setId ( long id );

	public boolean isGapRange ();

	public void setIsGapRange ( boolean isGapRange );

	/**
	 * Check if the given term falls within the date range.
	 *
	 * @param date - Date we want to check.
	 * @return boolean - True Date is within the range.
	 * 			  False otherwise.
	 */
	public boolean includes ( Date date );

	/**
	 * Check if the end date of this range falls on or before the given term
	 *
	 * @param term - Date used to compare
	 * @return boolean - True if end of this range occurs on or
	 *					before the given term.
	 */
	public boolean before ( Date term );

	/**
	 * Check if the end date of this range falls before the given range
	 *
	 * @param range - DateRange used to compare
	 * @return boolean - True if the start of the given range and the
	 *                      start of this range do not overlap.
	 *			False if the ranges overlap or abutt.
	 */
	public boolean before ( DateRange range );

	/**
	 * Checks if the start date of this range falls on or after the term
	 *
	 * @param term - Date used for the comparison
	 * @return boolean - True if the start of this range
	 *					occurs on or after the given term.
	 */
	public boolean after ( Date term );

	/**
	 * Checks if the stert date of this range falls after the given range
	 *
	 * @param range - DateRange used in comparison
	 * @return boolean - True if the start of the given range and the
	 *						end of this range do not overlap.
	 *						False if the two ranges overlap or abutt.
	 */
	public boolean after ( DateRange range );

	/**
	 * Checks if the given DateRange overlaps with this range
	 *			For ranges to overlap one must start before the other.
	 *
	 * @param range - DateRange to be compared
	 * @return boolean - True if given range overlaps
	 *					with this range
	 */
	public boolean overlaps ( DateRange range );

	/**
	 * Checks if the give date range abutts or
	 *          is adjacent to this date range
	 *
	 * Rule change: Zero length ranges can not be adjacent
	 *
	 * @param range - date range to be compared
	 * @return boolean - True if the given range is adjacent
	 *					to this range.
	 */
	public boolean adjacent ( DateRange range );

	/**
	 * Checks if the given date range falls completely within this range
	 * Rule change: Zero length ranges will not be contained
	 *
	 * @param range - Range being tested
	 * @return boolean - True if range falls completely with this date range.
	 */
	public boolean contains ( DateRange range );

	/**
	 * Adds two dates ranges together.
	 * Rule changes: Ranges that do not overlap or abutt are considered empty.
	 * Returns the union of the two ranges.
	 * @param range - Range to add
	 * @return DateRange - New range containing the extent of both.
	 */
	public DateRange add ( DateRange range );

	/**
	 * Check if the given term falls within the date range.
	 * Endpoints are excluded for zero length ranges.
	 *
	 * @param term - Date we want to check.
	 * @return boolean - True Date is within the range.
	 * 			  False otherwise.
	 */
	public boolean inRange ( Date term );

	/**
	 * Return the intersection of the two down ranges.
	 * 			Does not work for disjoint or empty ranges.
	 * 
	 * Rule change
	 * 		 zero length range is considered empty.
	 *
	 * @param range - DateRange to find insersection of.
	 * @return DateRange - The intersected range.
	 * Throws TelviRoRuntimeException if range is empty.
	 */
	public DateRange intersection ( DateRange range );

	/**
	 * Subtracts the two ranges.
	 * Does require that the two ranges be disjoint or empty
	 * First is assumed to proceed or start before second if it is not empty
	 * Zero length ranges are considered empty
	 *
	 * @param range - Range to a subtract from this range
	 * @return DateRange - The non-overlapping part of
	 * 			self range.
	 */
	public Collection<DateRange> subtract ( DateRange range );

	/**
	 * Checks whether this range is empty.
	 * Zero length ranges are considered empty
	 *
	 * @return boolean
	 */
	public boolean isEmptyRange ();

	/**
	 * Returns the duration of the date range
	 * @return Duration of the range in milliseconds.
	 * Throws TelviRoRuntimeException if range is empty.
	 */
	public long getDuration ();

	/**
	 * Returns the duration in hours.
	 * returns the whole part of the division.
	 * 
	 * @return - Whole part of duration in hours
	 */
	public int getDurationHours ();

	/**
	 * Returns the remainning minutes as an int
	 * 
	 * @return int
	 */
	public int getDurationMinutes ();
	public boolean hasSingleDayCoverage ();
	public String getStartDateTimeAsHoursMinutes ();
	public String getEndDateTimeAsHoursMinutes ();
	public String getDurationAsHoursMinutes ();
	public String getMinuteDuration ();
	public String getHourDuration ();
	public double getTotalHoursDuration ();
	public double getTotalHoursDurationInPixels ();
	public double getTotalHoursDurationInPixels ( TimeZone displayTimeZone );
	public String getStartDateFormattedAsString ();
	public String getEndDateFormattedAsString ();
	public String getStartDateFormattedAsString ( TimeZone displayTimeZone );
	public String getEndDateFormattedAsString ( TimeZone displayTimeZone );
	public void setDuration ( long duration );
	public void setDuration ( String interval );
	public Date getStartDate ();
	public int getStartDateHour ();
	public int getStartDateMinute ();
	// CoverageTimeframeImpl builds ranges by setting start and end on a fresh DateRangeImpl, so
	// these setters must accept being called in that order.
	public void setStartDate ( Date startDate );
	public void setStartDateFormattedAsString ( String startDate );
	public Long getStartDateTime ();
	public Date getEndDate ();
	public int getEndDateHour ();
	public void setEndDate ( Date endDate );
	public void setEndDateFormattedAsString ( String endDate );
	public Long getEndDateTime ();
	public String toXML ( TimeZone timeZoneToUse );
	public Document toDocument ( TimeZone timeZoneToUse );
	public boolean hasCoverageOnDay ( Date day );
	// The checked exception must be handled by callers. CoverageTimeframeImpl.clone turns it into
	// an TelviRoRuntimeException.
	public Object clone () throws CloneNotSupportedException;
	public void applyTimeZone ( TimeZone timeZone );
}

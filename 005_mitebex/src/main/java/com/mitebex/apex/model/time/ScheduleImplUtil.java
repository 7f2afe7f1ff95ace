/*
 * Static helpers that convert between java.util.Calendar day and month integers, ical4j WeekDay
 * codes and English day and month names, and parse hour-and-minute strings into milliseconds. The
 * list methods build delimited name strings or WeekDayLists by calling the single-value converters
 * on each element, so one bad element fails the whole call. A converter throws
 * TelviRoInvalidArgumentException on a value outside its table, with the message built by
 * LogProxy.logString from a LogMessages key. The only shared state is the public day-name fields,
 * which serve both as name output and as the names accepted on lookup.
 */
package com.mitebex.apex.model.time;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import net.fortuna.ical4j.model.NumberList;
import net.fortuna.ical4j.model.WeekDay;
import net.fortuna.ical4j.model.WeekDayList;

/**
 *
 * The <code>ScheduleImplUtil</code> provides functionality 
 * for the implementation of the schedules.
 *
 */
public class ScheduleImplUtil {

	/**
	 * Day names used as output by both getWeekDayName overloads and as the accepted input of
	 * getJavaCalendarIntegerOfWeekDayName, so editing one changes both directions.
	 */
	public static String MONDAY_NAME = "Monday";
	public static String TUESDAY_NAME = "Tuesday";
	public static String WEDNESDAY_NAME = "Wednesday";
	public static String THURSDAY_NAME = "Thursday";
	public static String FRIDAY_NAME = "Friday";
	public static String SATURDAY_NAME = "Saturday";
	public static String SUNDAY_NAME = "Sunday";

	
	/**
	 * Gets the names of the months for the month numbers.
	 * @param monthNumberList NumberList
	 * @param delimiter String
	 * @return String
	 */
	public static String getMonthNames(NumberList monthNumberList, String delimiter)
	{
		// A null list is rejected before any output; an empty list passes and yields an empty
		// string.
		if (monthNumberList == null) {
            LogProxy log = new LogProxy(ScheduleImplUtil.class);
            throw new TelviRoInvalidArgumentException(
                    log.logString(LogMessages.INVALID_NAME_LIST));
        }
		
		StringBuffer monthNameBuffer = new StringBuffer(128);
		
		// The delimiter goes only between names, never after the last, and a null delimiter means
		// one space. Example: months 0 and 2 with ", " give "January, March".
		for (Iterator<Integer> monthNumIter = monthNumberList.iterator(); monthNumIter.hasNext(); ) {
			Integer nextMonthNumber = (Integer) monthNumIter.next();
			monthNameBuffer.append(getMonthName(nextMonthNumber));
			if (monthNumIter.hasNext()) {
				if (delimiter == null) {
					monthNameBuffer.append(" ");
				} else {
					monthNameBuffer.append(delimiter);
				}
			}
		}
		return monthNameBuffer.toString();
	}
	
	
	/**
	 * Gets the name of the month (January, February etc...) for the specified month number.
	 * 
	 * @param monthNumber Integer
	 * @return String - The month's name.
	 */
	public static String getMonthName(Integer monthNumber)
	{
		String monthName;
		// Month numbers are zero-based as in java.util.Calendar, the same 0 to 11 range
		// isValidMonthInteger accepts: 0 gives January, 11 gives December, and 12 or -1 falls to
		// the default and throws. A null argument fails on unboxing with NullPointerException
		// before any case is tested.
		switch (monthNumber) {
		case (0):	monthName = "January";		break;
		case (1):	monthName = "February";		break;
		case (2):	monthName = "March";		break;
		case (3):	monthName = "April";		break;
		case (4):	monthName = "May";			break;
		case (5):	monthName = "June";			break;
		case (6):	monthName = "July";			break;
		case (7):	monthName = "August";		break;
		case (8):	monthName = "September";	break;
		case (9):	monthName = "October";		break;
		case (10):	monthName = "November";		break;
		case (11):	monthName = "December";		break;
		default: {
			LogProxy log = new LogProxy(ScheduleImplUtil.class);
			throw new TelviRoInvalidArgumentException(
					log.logString(LogMessages.INVALID_MOUTH, monthNumber));
            }
		}
		return monthName;
	}
	
	
	/**
	 * Provides the names of the week days in the specified list.
	 * 
	 * @param weekDayList WeekDayList
	 * @param delimiter String
	 * @return String
	 */
	public static String getWeekDayNames(WeekDayList weekDayList, String delimiter)
	{
		// Same contract as getMonthNames: a null list throws, an empty list gives an empty string,
		// and a null delimiter becomes a single space between names.
		if (weekDayList == null) {
            LogProxy log = new LogProxy(ScheduleImplUtil.class);
            throw new TelviRoInvalidArgumentException(
                    log.logString(LogMessages.INVALID_WEEKDAYL));
        }
		
		StringBuffer weekDayNameBuffer = new StringBuffer(128);
		
		for (Iterator<WeekDay> weekDayIter = weekDayList.iterator(); weekDayIter.hasNext(); ) {
			WeekDay nextWeekDay = (WeekDay) weekDayIter.next();
			weekDayNameBuffer.append(getWeekDayName(nextWeekDay));
			if (weekDayIter.hasNext()) {
				if (delimiter == null) {
					weekDayNameBuffer.append(" ");
				} else {
					weekDayNameBuffer.append(delimiter);
				}
			}
		}
		return weekDayNameBuffer.toString();
	}
	
	
	/**
	 * Creates a Week Day list of the specified week days.
	 * @param javaCalInts List of integers that correlate to the java calendar
	 * @return WeekDayList
	 */
	public static WeekDayList getWeekDayList(List<Integer> javaCalInts)
	{
		if (javaCalInts == null) {
            LogProxy log = new LogProxy(ScheduleImplUtil.class);
            throw new TelviRoInvalidArgumentException(
                    log.logString(LogMessages.INVALID_CALEN));
        }
		
		WeekDayList weekDayList = new WeekDayList();
		
		// Each integer is converted in list order by getWeekDayOfJavaCalendarInteger, so a null or
		// out-of-range element throws partway through. Example: [Calendar.MONDAY,
		// Calendar.WEDNESDAY], that is [2, 4], gives MO, WE.
		for (Iterator<Integer> iter = javaCalInts.iterator(); iter.hasNext(); ) {
			weekDayList.add(getWeekDayOfJavaCalendarInteger(iter.next()));
		}
		
		return weekDayList;
	}
	
	
	
	public static String getWeekDayName(WeekDay wd)
	{
		// The day code is matched by exact equality against the seven ical4j constants; a null
		// argument fails here with NullPointerException.
		String weekDay = wd.getDay();
		String name;
		
		if (WeekDay.MO.getDay().equals(weekDay))
			name = MONDAY_NAME;
		else if (WeekDay.TU.getDay().equals(weekDay))
			name = TUESDAY_NAME;
		else if (WeekDay.WE.getDay().equals(weekDay))
			name = WEDNESDAY_NAME;
		else if (WeekDay.TH.getDay().equals(weekDay))
			name = THURSDAY_NAME;
		else if (WeekDay.FR.getDay().equals(weekDay))
			name = FRIDAY_NAME;
		else if (WeekDay.SA.getDay().equals(weekDay))
			name = SATURDAY_NAME;
		else if (WeekDay.SU.getDay().equals(weekDay))
			name = SUNDAY_NAME;
		else {
			LogProxy log = new LogProxy(ScheduleImplUtil.class);
			throw new TelviRoInvalidArgumentException(
					log.logString(LogMessages.INVALID_WEEKDAY, weekDay));
		}
		return name;
	}
	
	
	public static String getWeekDayName(int weekDay)
	{
		String name;
		// Expects java.util.Calendar day constants, 1 for Sunday through 7 for Saturday; for
		// example 2 returns Monday, while 0 or 8 throws.
		if (weekDay == Calendar.MONDAY)
			name = MONDAY_NAME;
		else if (weekDay == Calendar.TUESDAY)
			name = TUESDAY_NAME;
		else if (weekDay == Calendar.WEDNESDAY)
			name = WEDNESDAY_NAME;
		else if (weekDay == Calendar.THURSDAY)
			name = THURSDAY_NAME;
		else if (weekDay == Calendar.FRIDAY)
			name = FRIDAY_NAME;
		else if (weekDay == Calendar.SATURDAY)
			name = SATURDAY_NAME;
		else if (weekDay == Calendar.SUNDAY)
			name = SUNDAY_NAME;
		else {
			LogProxy log = new LogProxy(ScheduleImplUtil.class);
			throw new TelviRoInvalidArgumentException(
					log.logString(LogMessages.INVALID_WEEKDAY, weekDay));
		}
		return name;
	}
	
	
	public static String getShortWeekDayName(int weekDay)
	{
		String name;
		// Returns two-letter day codes from a Calendar day integer in the 1 to 7 range, such as
		// "FR" for Calendar.FRIDAY (6).
		if (weekDay == Calendar.MONDAY)
			name = "MO";
		else if (weekDay == Calendar.TUESDAY)
			name = "TU";
		else if (weekDay == Calendar.WEDNESDAY)
			name = "WE";
		else if (weekDay == Calendar.THURSDAY)
			name = "TH";
		else if (weekDay == Calendar.FRIDAY)
			name = "FR";
		else if (weekDay == Calendar.SATURDAY)
			name = "SA";
		else if (weekDay == Calendar.SUNDAY)
			name = "SU";
		else {
			LogProxy log = new LogProxy(ScheduleImplUtil.class);
			throw new TelviRoInvalidArgumentException(
					log.logString(LogMessages.INVALID_WEEKDAY, weekDay));
		}
		return name;
	}
	
	
	/**
	 * Gets the corresponding java calendar integer of a weekday.
	 * @param weekDay
	 * @return Integer
	 */
	public static Integer getJavaCalendarIntegerOfWeekDay(WeekDay weekDay)
	{
		if (weekDay == null) {
            LogProxy log = new LogProxy(ScheduleImplUtil.class);
            throw new TelviRoInvalidArgumentException(
                    log.logString(LogMessages.NULL_WEEKDAY));
        }
		
		String weekDayStr = weekDay.getDay();
		Integer calendarInteger;
		// Uses endsWith rather than equals, so a day string that only ends with a two-letter code
		// also matches; the results run from 1 for Sunday to 7 for Saturday.
		if (weekDayStr.endsWith(WeekDay.MO.getDay()))
			calendarInteger = new Integer(Calendar.MONDAY);
		else if (weekDayStr.endsWith(WeekDay.TU.getDay()))
			calendarInteger = new Integer(Calendar.TUESDAY);
		else if (weekDayStr.endsWith(WeekDay.WE.getDay()))
			calendarInteger = new Integer(Calendar.WEDNESDAY);
		else if (weekDayStr.endsWith(WeekDay.TH.getDay()))
			calendarInteger = new Integer(Calendar.THURSDAY);
		else if (weekDayStr.endsWith(WeekDay.FR.getDay()))
			calendarInteger = new Integer(Calendar.FRIDAY);
		else if (weekDayStr.endsWith(WeekDay.SA.getDay()))
			calendarInteger = new Integer(Calendar.SATURDAY);
		else if (weekDayStr.endsWith(WeekDay.SU.getDay()))
			calendarInteger = new Integer(Calendar.SUNDAY);
		else {
			LogProxy log = new LogProxy(ScheduleImplUtil.class);
			throw new TelviRoInvalidArgumentException(
					log.logString(LogMessages.INVALID_WEEKDAY, weekDay));
		}
		return calendarInteger;
	}
	
	
	
	public static Integer getJavaCalendarIntegerOfWeekDayName(String weekDayName)
	{
		// A null or empty name throws, as judged by StringUtility.isEmptyString.
		if (StringUtility.isEmptyString(weekDayName)) {
            LogProxy log = new LogProxy(ScheduleImplUtil.class);
            throw new TelviRoInvalidArgumentException(
                    log.logString(LogMessages.NULL_WEEKDAY));
        }
		
		Integer calendarInteger;
		// The comparison ignores case but not surrounding spaces, so "monday" gives 2 while "
		// Monday" throws; getJavaCalendarIntegerListFromWeekDayNames trims each token before
		// calling here.
		if (weekDayName.equalsIgnoreCase(ScheduleImplUtil.MONDAY_NAME))
			calendarInteger = new Integer(Calendar.MONDAY);
		else if (weekDayName.equalsIgnoreCase(ScheduleImplUtil.TUESDAY_NAME))
			calendarInteger = new Integer(Calendar.TUESDAY);
		else if (weekDayName.equalsIgnoreCase(ScheduleImplUtil.WEDNESDAY_NAME))
			calendarInteger = new Integer(Calendar.WEDNESDAY);
		else if (weekDayName.equalsIgnoreCase(ScheduleImplUtil.THURSDAY_NAME))
			calendarInteger = new Integer(Calendar.THURSDAY);
		else if (weekDayName.equalsIgnoreCase(ScheduleImplUtil.FRIDAY_NAME))
			calendarInteger = new Integer(Calendar.FRIDAY);
		else if (weekDayName.equalsIgnoreCase(ScheduleImplUtil.SATURDAY_NAME))
			calendarInteger = new Integer(Calendar.SATURDAY);
		else if (weekDayName.equalsIgnoreCase(ScheduleImplUtil.SUNDAY_NAME))
			calendarInteger = new Integer(Calendar.SUNDAY);
		else {
			LogProxy log = new LogProxy(ScheduleImplUtil.class);
			throw new TelviRoInvalidArgumentException(
					log.logString(LogMessages.INVALID_WEEKDAY, weekDayName));
		}
		return calendarInteger;
		
	}
	
	
	/**
	 * Gets the corresponding week day of a java calendar integer.
	 * @param weekDayInteger
	 * @return WeekDay
	 */
	public static WeekDay getWeekDayOfJavaCalendarInteger(Integer weekDayInteger)
	{
		if (weekDayInteger == null) {
            LogProxy log = new LogProxy(ScheduleImplUtil.class);
            throw new TelviRoInvalidArgumentException(
                    log.logString(LogMessages.NULL_WEEKDAY));
        }
		
		WeekDay weekDay;
		// Inverse of getJavaCalendarIntegerOfWeekDay: Calendar.SUNDAY (1) gives SU through
		// Calendar.SATURDAY (7), which gives SA; any other value throws.
		switch (weekDayInteger.intValue()) {
			case (Calendar.SUNDAY):		weekDay = WeekDay.SU;	break;
			case (Calendar.MONDAY):		weekDay = WeekDay.MO;	break;
			case (Calendar.TUESDAY):	weekDay = WeekDay.TU;	break;
			case (Calendar.WEDNESDAY):	weekDay = WeekDay.WE;	break;
			case (Calendar.THURSDAY):	weekDay = WeekDay.TH;	break;
			case (Calendar.FRIDAY):		weekDay = WeekDay.FR;	break;
			case (Calendar.SATURDAY):	weekDay = WeekDay.SA; 	break;
			default: {
				LogProxy log = new LogProxy(ScheduleImplUtil.class);
				throw new TelviRoInvalidArgumentException(
						log.logString(LogMessages.INVALID_WEEKDAY, weekDayInteger));
			}
		}
		return weekDay;
	}
	
	
	/**
	 * Create a list of java calendar integers from a string of week day names.
	 * 
	 * @param weekDayNames String representing the week days like "Monday, Tuesday"
	 * @param delimiter String used to separate days
	 * @return List<Integer>
	 */
	public static List<Integer> getJavaCalendarIntegerListFromWeekDayNames(String weekDayNames, String delimiter)
	{
		List<Integer> dayList = new ArrayList<Integer>(7);
		// String.split treats the delimiter as a regular expression and drops trailing empty
		// tokens, and each token is trimmed before lookup. Example: "Monday, Friday" with ","
		// gives [2, 6], while an empty inner token as in "Monday,,Friday" throws. A null
		// weekDayNames or delimiter fails with NullPointerException.
		for (String day : weekDayNames.split(delimiter)) {
			dayList.add(ScheduleImplUtil.getJavaCalendarIntegerOfWeekDayName(day.trim()));
		}
		return dayList;
	}
	
	/**
	 * Checks for valid Java week day integers.  A valid
	 * week day would be a java.util.Calendar (1=Sunday-7=Saturday).
	 * 
	 * @param day Integer
	 */
	public static boolean isValidWeekDayInteger(Integer day)
	{
		if (day == null) return false;
		
		// The range 1 to 7 matches Calendar.SUNDAY to Calendar.SATURDAY; null yields false rather
		// than throwing, unlike the converters.
		if (day >= 1 && day <= 7) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Checks for valid Java month integers.
	 * Valid months is zero to a 11 a java.util.Calendar integer.
	 * 
	 * @param month Integer
	 */
	public static boolean isValidMonthInteger(Integer month)
	{
		if (month == null) return false;
		
		// The range 0 to 11 matches the cases getMonthName accepts; null yields false.
		if (month >= 0 && month <= 11) {
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Returns milliseconds for an "H:MM" or "HHMM" style string; null or empty input gives 0.
	 */
	public static long parseHourMinute(String hourMinute)
	{
		if (StringUtility.isEmptyString(hourMinute)) return 0;
			
		StringBuilder builder = new StringBuilder(8);
		builder.append(hourMinute);
		// Without a colon, the last two characters are taken as minutes: "930" becomes "9:30", and
		// "45" becomes "0:45".
		if (builder.indexOf(":") < 0) {
			if (builder.length() >= 3) {
				builder.insert(builder.length() - 2, ":");
			} else {
				builder.insert(0, "0:");
			}
		}
		
		// Only the first two tokens are read, so "9:30:15" ignores the seconds. A missing minutes
		// token throws NoSuchElementException, and a non-numeric token throws
		// NumberFormatException.
		StringTokenizer tokenizer = new StringTokenizer(builder.toString(), ":");
		Integer hours = new Integer(tokenizer.nextToken());
		Integer minutes = new Integer(tokenizer.nextToken());
		// Example: "1745" becomes 17:45, giving 17 × 3,600,000 + 45 × 60,000 = 61,200,000 +
		// 2,700,000 = 63,900,000 ms.
		long hoursAsLong = hours * 60 * 60 * 1000;
		long minutesAsLong = minutes * 60 * 1000;
		
		return hoursAsLong + minutesAsLong;
	}
}

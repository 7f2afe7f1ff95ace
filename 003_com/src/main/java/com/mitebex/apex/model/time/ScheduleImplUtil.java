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
 * <p>
 * Utility helper for implementing schedule rules. This utility can be
 * used by calendar, date rule, and time rule implementations.
 * </p>
 */
public class ScheduleImplUtil {
  public static String MONDAY_NAME = "Monday";
  public static String TUESDAY_NAME = "Tuesday";
  public static String WEDNESDAY_NAME = "Wednesday";
  public static String THURSDAY_NAME = "Thursday";
  public static String FRIDAY_NAME = "Friday";
  public static String SATURDAY_NAME = "Saturday";
  public static String SUNDAY_NAME = "Sunday";

  public static String MONDAY_CODE = "";
  public static String TUESDAY_CODE = "";
  public static String WEDNESDAY_CODE = "";
  public static String THURSDAY_CODE = "";
  public static String FRIDAY_CODE = "";
  public static String SATURDAY_CODE = "";
  public static String SUNDAY_CODE = "";

  /*
   * Returns a delimited list of the names of months listed in the given
   * number list. If a number (0-11) doesn't map to a month an exception is
   * thrown.
   *
   * @param list Number list of month number values.
   *
   * @param separator Separator string for month names, a space if null.
   *
   * @return Delimited month names representing the months listed in the
   * given number list.
   */
  public static String getMonthNames(NumberList list, String separator) {
    if (list == null) {
      LogProxy log = new LogProxy(ScheduleImplUtil.class);
      throw new TelviRoInvalidArgumentException(log.logString(
              LogMessages.INVALID_NAME_LIST, new Object[0]));
    }

    StringBuffer buffer = new StringBuffer(128);
    for (Iterator iter = list.iterator(); iter.hasNext();) {
      Integer month = (Integer) iter.next();
      buffer.append(getMonthName(month));
      if (iter.hasNext()) {
        if (separator == null) {
          buffer.append(" ");
        }
        else {
          buffer.append(separator);
        }
      }
    }

    return buffer.toString();
  }

  /**
   * Returns the month name for the given Java Calendar month integer value.
   *
   * @param month Java Calendar month integer.
   *
   * @return The month name.
   */
  public static String getMonthName(Integer month) {
    switch (month.intValue()) {
      case Calendar.JANUARY:
        return strings[5];
      case Calendar.FEBRUARY:
        return strings[10];
      case Calendar.MARCH:
        return strings[7];
      case Calendar.APRIL:
        return strings[4];
      case Calendar.MAY:
        return strings[9];
      case Calendar.JUNE:
        return strings[0];
      case Calendar.JULY:
        return strings[11];
      case Calendar.AUGUST:
        return strings[8];
      case Calendar.SEPTEMBER:
        return strings[3];
      case Calendar.OCTOBER:
        return strings[6];
      case Calendar.NOVEMBER:
        return strings[2];
      case Calendar.DECEMBER:
        return strings[1];
      default: {
        LogProxy log = new LogProxy(ScheduleImplUtil.class);
        throw new TelviRoInvalidArgumentException(log.logString(
                LogMessages.INVALID_MOUTH, new Object[] { month }));
      }
    }
  }

  /**
   * Returns a delimited list of the names of weekdays represented by the
   * given week days list.
   *
   * @param weekDays Week day list representing weekdays to get the names of.
   *
   * @param separator Separator for the week day names, a space if null.
   *
   * @return Delimited week day names containing the weekdays listed in
   * the given week day list.
   */
  public static String getWeekDayNames(WeekDayList weekDays, String separator) {
    if (weekDays == null) {
      LogProxy log = new LogProxy(ScheduleImplUtil.class);
      throw new TelviRoInvalidArgumentException(log.logString(
              LogMessages.INVALID_WEEKDAYL, new Object[0]));
    }

    StringBuffer buffer = new StringBuffer(128);
    for (Iterator iter = weekDays.iterator(); iter.hasNext();) {
      WeekDay weekDay = (WeekDay) iter.next();
      buffer.append(getWeekDayName(weekDay));
      if (iter.hasNext()) {
        if (separator == null) {
          buffer.append(" ");
        }
        else {
          buffer.append(separator);
        }
      }
    }

    return buffer.toString();
  }

  /**
   * Returns a week day list representing the Java Calendar int based week day
   * integers in the given list.
   *
   * @param dayOfWeeks List of integers representing Java Calendar week days.
   *
   * @return Week day list containing the week days represented by the given
   * ints.
   */
  public static WeekDayList getWeekDayList(List<Integer> dayOfWeeks) {
    if (dayOfWeeks == null) {
      LogProxy log = new LogProxy(ScheduleImplUtil.class);
      throw new TelviRoInvalidArgumentException(log.logString(
              LogMessages.INVALID_CALEN, new Object[0]));
    }

    WeekDayList weekDays = new WeekDayList();
    for (Integer dayOfWeek : dayOfWeeks) {
      weekDays.add(getWeekDayOfJavaCalendarInteger(dayOfWeek));
    }

    return weekDays;
  }

  /*
   * Returns the name of the weekday represented by the given week day.
   *
   * @param weekDay WeekDay in which to get the name.
   *
   * @return String week day name.
   */
  public static String getWeekDayName(WeekDay weekDay) {
    String weekDayStr = weekDay.getDay();
    if (WeekDay.MO.getDay().equals(weekDayStr)) {
      return MONDAY_NAME;
    }
    if (WeekDay.TU.getDay().equals(weekDayStr)) {
      return TUESDAY_NAME;
    }
    if (WeekDay.WE.getDay().equals(weekDayStr)) {
      return WEDNESDAY_NAME;
    }
    if (WeekDay.TH.getDay().equals(weekDayStr)) {
      return THURSDAY_NAME;
    }
    if (WeekDay.FR.getDay().equals(weekDayStr)) {
      return FRIDAY_NAME;
    }
    if (WeekDay.SA.getDay().equals(weekDayStr)) {
      return SATURDAY_NAME;
    }
    if (WeekDay.SU.getDay().equals(weekDayStr)) {
      return SUNDAY_NAME;
    }

    LogProxy log = new LogProxy(ScheduleImplUtil.class);
    throw new TelviRoInvalidArgumentException(log.logString(
            LogMessages.INVALID_WEEKDAY, new Object[] { weekDayStr }));
  }

  /*
   * Returns the name of the weekday represented by the given week day integer
   * which should follow the same numbering scheme that java.util.Calendar
   * follows.
   *
   * @param weekDayInt An integer mapping to a weekday.
   *
   * @return String week day name.
   */
  public static String getWeekDayName(int weekDayInt) {
    if (weekDayInt == 2) {
      return MONDAY_NAME;
    }
    if (weekDayInt == 3) {
      return TUESDAY_NAME;
    }
    if (weekDayInt == 4) {
      return WEDNESDAY_NAME;
    }
    if (weekDayInt == 5) {
      return THURSDAY_NAME;
    }
    if (weekDayInt == 6) {
      return FRIDAY_NAME;
    }
    if (weekDayInt == 7) {
      return SATURDAY_NAME;
    }
    if (weekDayInt == 1) {
      return SUNDAY_NAME;
    }

    LogProxy log = new LogProxy(ScheduleImplUtil.class);
    throw new TelviRoInvalidArgumentException(log.logString(
            LogMessages.INVALID_WEEKDAY, new Object[] { Integer.valueOf(weekDayInt) }));
  }

  /*
   * Returns the short name of the weekday represented by the given week day
   * integer which should follow the same numbering scheme that
   * java.util.Calendar follows.
   *
   * @param weekDayInt An integer mapping to a weekday.
   *
   * @return String week day name.
   */
  public static String getShortWeekDayName(int weekDayInt) {
    if (weekDayInt == 2) {
      return MONDAY_CODE;
    }
    if (weekDayInt == 3) {
      return TUESDAY_CODE;
    }
    if (weekDayInt == 4) {
      return WEDNESDAY_CODE;
    }
    if (weekDayInt == 5) {
      return THURSDAY_CODE;
    }
    if (weekDayInt == 6) {
      return FRIDAY_CODE;
    }
    if (weekDayInt == 7) {
      return SATURDAY_CODE;
    }
    if (weekDayInt == 1) {
      return SUNDAY_CODE;
    }

    LogProxy log = new LogProxy(ScheduleImplUtil.class);
    throw new TelviRoInvalidArgumentException(log.logString(
            LogMessages.INVALID_WEEKDAY, new Object[] { Integer.valueOf(weekDayInt) }));
  }

  /**
   * Returns the Calendar integer of the given week day.
   *
   * @return Calendar integer.
   */
  public static Integer getJavaCalendarIntegerOfWeekDay(WeekDay day) {
    if (day == null) {
      LogProxy log = new LogProxy(ScheduleImplUtil.class);
      throw new TelviRoInvalidArgumentException(
              log.logString(LogMessages.NULL_WEEKDAY, new Object[0]));
    }

    String dayOfWeek = day.getDay();
    if (dayOfWeek.endsWith(WeekDay.MO.getDay())) {
      return new Integer(Calendar.MONDAY);
    }
    if (dayOfWeek.endsWith(WeekDay.TU.getDay())) {
      return new Integer(Calendar.TUESDAY);
    }
    if (dayOfWeek.endsWith(WeekDay.WE.getDay())) {
      return new Integer(Calendar.WEDNESDAY);
    }
    if (dayOfWeek.endsWith(WeekDay.TH.getDay())) {
      return new Integer(Calendar.THURSDAY);
    }
    if (dayOfWeek.endsWith(WeekDay.FR.getDay())) {
      return new Integer(Calendar.FRIDAY);
    }
    if (dayOfWeek.endsWith(WeekDay.SA.getDay())) {
      return new Integer(Calendar.SATURDAY);
    }
    if (dayOfWeek.endsWith(WeekDay.SU.getDay())) {
      return new Integer(Calendar.SUNDAY);
    }

    LogProxy log = new LogProxy(ScheduleImplUtil.class);
    throw new TelviRoInvalidArgumentException(log.logString(
            LogMessages.INVALID_WEEKDAY, new Object[] { day }));
  }

  /**
   * Returns the Calendar integer of the given week day name.
   *
   * @param dayOfWeek String representing the weekday name to get the calendar
   * integer of.
   *
   * @return Calendar integer representing the weekday.
   */
  public static Integer getJavaCalendarIntegerOfWeekDayName(String dayOfWeek) {
    if (StringUtility.isEmptyString(dayOfWeek)) {
      LogProxy log = new LogProxy(ScheduleImplUtil.class);
      throw new TelviRoInvalidArgumentException(
              log.logString(LogMessages.NULL_WEEKDAY, new Object[0]));
    }

    if (dayOfWeek.equalsIgnoreCase(MONDAY_NAME) || dayOfWeek.equalsIgnoreCase(
            MONDAY_CODE)) {
      return new Integer(Calendar.MONDAY);
    }
    if (dayOfWeek.equalsIgnoreCase(TUESDAY_NAME) || dayOfWeek.equalsIgnoreCase(
            TUESDAY_CODE)) {
      return new Integer(Calendar.TUESDAY);
    }
    if (dayOfWeek.equalsIgnoreCase(WEDNESDAY_NAME)
            || dayOfWeek.equalsIgnoreCase(WEDNESDAY_CODE)) {
      return new Integer(Calendar.WEDNESDAY);
    }
    if (dayOfWeek.equalsIgnoreCase(THURSDAY_NAME) || dayOfWeek.equalsIgnoreCase(
            THURSDAY_CODE)) {
      return new Integer(Calendar.THURSDAY);
    }
    if (dayOfWeek.equalsIgnoreCase(FRIDAY_NAME) || dayOfWeek.equalsIgnoreCase(
            FRIDAY_CODE)) {
      return new Integer(Calendar.FRIDAY);
    }
    if (dayOfWeek.equalsIgnoreCase(SATURDAY_NAME) || dayOfWeek.equalsIgnoreCase(
            SATURDAY_CODE)) {
      return new Integer(Calendar.SATURDAY);
    }
    if (dayOfWeek.equalsIgnoreCase(SUNDAY_NAME) || dayOfWeek.equalsIgnoreCase(
            SUNDAY_CODE)) {
      return new Integer(Calendar.SUNDAY);
    }

    LogProxy log = new LogProxy(ScheduleImplUtil.class);
    throw new TelviRoInvalidArgumentException(log.logString(
            LogMessages.INVALID_WEEKDAY, new Object[] { dayOfWeek }));
  }

  /*
   * Returns ical4j WeekDay object represented by the given
   * java.util.Calendar week day integer.
   *
   * @return WeekDay ical4j week day constant.
   */
  public static WeekDay getWeekDayOfJavaCalendarInteger(Integer dayOfWeek) {
    if (dayOfWeek == null) {
      LogProxy log = new LogProxy(ScheduleImplUtil.class);
      throw new TelviRoInvalidArgumentException(log.logString(
              LogMessages.NULL_WEEKDAY, new Object[0]));
    }

    switch (dayOfWeek.intValue()) {
      case Calendar.MONDAY:
        return WeekDay.MO;
      case Calendar.TUESDAY:
        return WeekDay.TU;
      case Calendar.WEDNESDAY:
        return WeekDay.WE;
      case Calendar.THURSDAY:
        return WeekDay.TH;
      case Calendar.FRIDAY:
        return WeekDay.FR;
      case Calendar.SATURDAY:
        return WeekDay.SA;
      case Calendar.SUNDAY:
        return WeekDay.SU;
    }

    LogProxy log = new LogProxy(ScheduleImplUtil.class);
    throw new TelviRoInvalidArgumentException(log.logString(
            LogMessages.INVALID_WEEKDAY, new Object[] { dayOfWeek }));
  }

  /**
   * Parse a delimited string of valid week day names or codes and returns a
   * list of Calendar Integers representing each week day.
   *
   * @param weekDayCodes Example: "Monday, Tuesday, Wednesday"
   *
   * @param separator Regular expression separating the week day names.
   *
   * @return List<Integer> representing java calendar week day rules.
   */
  public static List<Integer> getJavaCalendarIntegerListFromWeekDayNames(String weekDayCodes, String separator) {
    List<Integer> list = new ArrayList<Integer>(7);

    String[] codes = weekDayCodes.split(separator);
    for (String code : codes) {
      code = code.trim();
      list.add(getJavaCalendarIntegerOfWeekDayName(code));
    }

    return list;
  }

  /**
   * Return true if the given week day is calendar based integer, meaning 1-7
   * for valid week day. Otherwise, return false.
   */
  public static boolean isValidWeekDayInteger(Integer weekday) {
    if (weekday == null) {
      return false;
    }
    if (weekday.intValue() < Calendar.SUNDAY
            || weekday.intValue() > Calendar.SATURDAY) {
      return false;
    }

    return true;
  }

  /**
   * Return true if the given month is calendar based integer, meaning January
   * through December or 0 - 11 respectively. Otherwise, return false.
   */
  public static boolean isValidMonthInteger(Integer month) {
    if (month == null) {
      return false;
    }
    if (month.intValue() < Calendar.JANUARY
            || month.intValue() > Calendar.DECEMBER) {
      return false;
    }

    return true;
  }

  /**
   * Convert string hour/minute representation to milliseconds.
   *
   * @param temporal Hour and minute value.
   *
   * @return Number of milliseconds in hours and minutes.
   */
  public static long parseHourMinute(String temporal) {
    if (StringUtility.isEmptyString(temporal)) {
      return 0;
    }

    StringBuilder temporalStr = new StringBuilder(8);
    temporalStr.append(temporal);

    // If the hour/minute separator is missing
    if (temporalStr.indexOf("") < 0) {
      // If length >= 3 split off the last two characters as the minutes.
      if (temporalStr.length() >= 3) {
        temporalStr.insert(temporalStr.length() - 2, "");
      }
      // Otherwise prepend a fixed prefix.
      else {
        temporalStr.insert(0, strings[12]);
      }
    }

    StringTokenizer tokenizer = new StringTokenizer(temporalStr.toString(), "");
    Integer hour = new Integer(tokenizer.nextToken());
    Integer minute = new Integer(tokenizer.nextToken());

    return (long) (hour.intValue() * 3600000) + minute.intValue() * 60000;
  }
  private static final String[] strings;

  /**
   * Decodes the constant strings used by this class.
   */
  static {
    String[] encoded = new String[] { "", "", "", "", "", "", "", "", "", "",
            "", "", "" };
    String[] decoded = new String[encoded.length];
    for (int index = 0; index < encoded.length; index++) {
      char[] chars = encoded[index].toCharArray();
      for (int i = 0; i < chars.length; i++) {
        switch (i % 5) {
          case 0:
            chars[i] = (char) (chars[i] ^ 'A');
            break;
          case 1:
            chars[i] = (char) (chars[i] ^ '<');
            break;
          case 2:
            chars[i] = (char) (chars[i] ^ 'd');
            break;
          case 3:
            chars[i] = (char) (chars[i] ^ '\025');
            break;
          default:
            chars[i] = (char) (chars[i] ^ 'k');
            break;
        }
      }
      decoded[index] = new String(chars).intern();
    }
    strings = decoded;
  }
}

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
 * Utility methods
 */
public class ScheduleImplUtil {

  /** Texts stored XOR-encoded and decoded once when the class loads. */
  private static final String[] TEXTS = decode(new String[] {
    "", "", "", "", "", "", "", "", "", "",
    "", "", "", "", "", "", "", "", "", ""
  });

  public static String MONDAY_NAME = "Monday";
  public static String TUESDAY_NAME = "Tuesday";
  public static String WEDNESDAY_NAME = "Wednesday";
  public static String THURSDAY_NAME = "Thursday";
  public static String FRIDAY_NAME = "Friday";
  public static String SATURDAY_NAME = "Saturday";
  public static String SUNDAY_NAME = "Sunday";

  /**
   * XOR-decodes each text with a repeating five-value key.
   *
   * @param encoded the encoded texts
   * @return the decoded, interned texts
   */
  private static String[] decode(String[] encoded) {
    int[] key = {118, 62, 103, 46, 4};
    String[] decoded = new String[encoded.length];

    for (int i = 0; i < encoded.length; i++) {
      char[] chars = encoded[i].toCharArray();

      for (int j = 0; j < chars.length; j++) {
        chars[j] = (char) (chars[j] ^ key[j % key.length]);
      }

      decoded[i] = new String(chars).intern();
    }

    return decoded;
  }

  /**
   * Transform a NumberList object into the month name for each entry.
   * The index starts with 0.
   *
   * @param monthNumberList
   * @param splitter placed between the names; a space if the splitter is null.
   * @return the month names
   */
  public static String getMonthNames(NumberList monthNumberList, String splitter) {
    if (monthNumberList == null) {
      throw new TelviRoInvalidArgumentException(
        new LogProxy(ScheduleImplUtil.class).logString(
          LogMessages.INVALID_NAME_LIST));
    }

    StringBuffer stringBuffer = new StringBuffer(128);

    for (Iterator iter = monthNumberList.iterator(); iter.hasNext();) {
      Integer monthNum = (Integer)iter.next();

      stringBuffer.append(getMonthName(monthNum));

      if (iter.hasNext()) {
        if (splitter == null) {
          stringBuffer.append(" ");
        }
        else {
          stringBuffer.append(splitter);
        }
      }
    }

    return stringBuffer.toString();
  }

  /**
   * @param monthJavaCalendarInteger is the same like java.util.Calendar integer, and the index starts with 0.
   * @return the month name
   */
  public static String getMonthName(Integer monthJavaCalendarInteger) {
    switch (monthJavaCalendarInteger.intValue()) {
      case Calendar.JANUARY:
        return TEXTS[3];
      case Calendar.FEBRUARY:
        return TEXTS[2];
      case Calendar.MARCH:
        return TEXTS[6];
      case Calendar.APRIL:
        return TEXTS[0];
      case Calendar.MAY:
        return TEXTS[4];
      case Calendar.JUNE:
        return TEXTS[5];
      case Calendar.JULY:
        return TEXTS[1];
      case Calendar.AUGUST:
        return TEXTS[8];
      case Calendar.SEPTEMBER:
        return TEXTS[10];
      case Calendar.OCTOBER:
        return TEXTS[9];
      case Calendar.NOVEMBER:
        return TEXTS[11];
      case Calendar.DECEMBER:
        return TEXTS[7];
    }

    throw new TelviRoInvalidArgumentException(new LogProxy(ScheduleImplUtil.class).logString(LogMessages.INVALID_MOUTH,
      monthJavaCalendarInteger));
  }

  /**
   * Transform a WeekDayList object into the weekday long name for each.
   * The lists should be sorted.
   *
   * @param weekDayList
   * @param splitter placed between the names(Monday+Tuesday); a space(Monday Tuesday) if the splitter is null.
   * @return the days
   */
  public static String getWeekDayNames(WeekDayList weekDayList, String splitter) {
    if (weekDayList == null) {
      throw new TelviRoInvalidArgumentException(
        new LogProxy(ScheduleImplUtil.class).logString(
          LogMessages.INVALID_WEEKDAYL));
    }

    StringBuffer stringBuffer = new StringBuffer(128);

    for (Iterator iter = weekDayList.iterator(); iter.hasNext();) {
      WeekDay weekDay = (WeekDay)iter.next();

      stringBuffer.append(getWeekDayName(weekDay));

      if (iter.hasNext()) {
        if (splitter == null) {
          stringBuffer.append(" ");
        }
        else {
          stringBuffer.append(splitter);
        }
      }
    }

    return stringBuffer.toString();
  }

  /**
   * Transform the integer List(Java calendar default integer value) into a weekday list.
   * The Calendar.MONDAY is 2, the Calendar.TUESDAY is 3,
   * the Calendar.WEDNESDAY is 4, the Calendar.THURSDAY is 5,
   * the Calendar.FRIDAY is 6, the Calendar.SATURDAY is 7,
   * the Calendar.SUNDAY is 1.
   *
   * @param weekDayJavaCalendarIntegerList is the java.util.Calendar Monday ... Sunday integer list.
   * @return a WeekDayList object(has day number and name).
   */
  public static WeekDayList getWeekDayList(List<Integer> weekDayJavaCalendarIntegerList) {
    if (weekDayJavaCalendarIntegerList == null) {
      throw new TelviRoInvalidArgumentException(new LogProxy(ScheduleImplUtil.class).logString(
        LogMessages.INVALID_CALEN));
    }

    WeekDayList days = new WeekDayList();

    for (Iterator<Integer> iter = weekDayJavaCalendarIntegerList.iterator(); iter.hasNext();) {
      Integer dayNumber = iter.next();

      days.add(ScheduleImplUtil.getWeekDayOfJavaCalendarInteger(dayNumber));
    }

    return days;
  }

  /**
   * @param weekDay
   * @return the weekday long name.
   */
  public static String getWeekDayName(WeekDay weekDay) {
    String day = weekDay.getDay();

    if (WeekDay.MO.getDay().equals(day)) {
      return MONDAY_NAME;
    }
    else if (WeekDay.TU.getDay().equals(day)) {
      return TUESDAY_NAME;
    }
    else if (WeekDay.WE.getDay().equals(day)) {
      return WEDNESDAY_NAME;
    }
    else if (WeekDay.TH.getDay().equals(day)) {
      return THURSDAY_NAME;
    }
    else if (WeekDay.FR.getDay().equals(day)) {
      return FRIDAY_NAME;
    }
    else if (WeekDay.SA.getDay().equals(day)) {
      return SATURDAY_NAME;
    }
    else if (WeekDay.SU.getDay().equals(day)) {
      return SUNDAY_NAME;
    }

    throw new TelviRoInvalidArgumentException(new LogProxy(ScheduleImplUtil.class).logString(
      LogMessages.INVALID_WEEKDAY, day));
  }

  /**
   * @param weekDayJavaCalendarInteger a java.util.Calendar day of week
   * @return the weekday long name.
   */
  public static String getWeekDayName(int weekDayJavaCalendarInteger) {
    if (weekDayJavaCalendarInteger == Calendar.MONDAY) {
      return MONDAY_NAME;
    }
    else if (weekDayJavaCalendarInteger == Calendar.TUESDAY) {
      return TUESDAY_NAME;
    }
    else if (weekDayJavaCalendarInteger == Calendar.WEDNESDAY) {
      return WEDNESDAY_NAME;
    }
    else if (weekDayJavaCalendarInteger == Calendar.THURSDAY) {
      return THURSDAY_NAME;
    }
    else if (weekDayJavaCalendarInteger == Calendar.FRIDAY) {
      return FRIDAY_NAME;
    }
    else if (weekDayJavaCalendarInteger == Calendar.SATURDAY) {
      return SATURDAY_NAME;
    }
    else if (weekDayJavaCalendarInteger == Calendar.SUNDAY) {
      return SUNDAY_NAME;
    }

    throw new TelviRoInvalidArgumentException(new LogProxy(ScheduleImplUtil.class).logString(
      LogMessages.INVALID_WEEKDAY, weekDayJavaCalendarInteger));
  }

  public static String getShortWeekDayName(int weekDayJavaCalendarInteger) {    
    if (weekDayJavaCalendarInteger == Calendar.MONDAY) {
      return TEXTS[13];
    }
    else if (weekDayJavaCalendarInteger == Calendar.TUESDAY) {
      return TEXTS[18];
    }
    else if (weekDayJavaCalendarInteger == Calendar.WEDNESDAY) {
      return TEXTS[15];
    }
    else if (weekDayJavaCalendarInteger == Calendar.THURSDAY) {
      return TEXTS[17];
    }
    else if (weekDayJavaCalendarInteger == Calendar.FRIDAY) {
      return TEXTS[12];
    }
    else if (weekDayJavaCalendarInteger == Calendar.SATURDAY) {
      return TEXTS[16];
    }
    else if (weekDayJavaCalendarInteger == Calendar.SUNDAY) {
      return TEXTS[14];
    }
    throw new TelviRoInvalidArgumentException(new LogProxy(ScheduleImplUtil.class).logString(
      LogMessages.INVALID_WEEKDAY, weekDayJavaCalendarInteger));
  }
  /**
   * Get the java.util.Calendar's day of week from ical4j's WeekDay object.
   * The Calendar.MONDAY is 2, the Calendar.TUESDAY is 3,
   * the Calendar.WEDNESDAY is 4, the Calendar.THURSDAY is 5,
   * the Calendar.FRIDAY is 6, the Calendar.SATURDAY is 7,
   * the Calendar.SUNDAY is 1.
   *
   * @param weekDay
   * @return a Java Calendar weekday.
   */
  public static Integer getJavaCalendarIntegerOfWeekDay(WeekDay weekDay) {
    if (weekDay == null) {
      throw new TelviRoInvalidArgumentException(new LogProxy(ScheduleImplUtil.class).logString(
        LogMessages.NULL_WEEKDAY));
    }

    String day = weekDay.getDay();

    if (day.endsWith(WeekDay.MO.getDay())) {
      return new Integer(Calendar.MONDAY);
    }
    else if (day.endsWith(WeekDay.TU.getDay())) {
      return new Integer(Calendar.TUESDAY);
    }
    else if (day.endsWith(WeekDay.WE.getDay())) {
      return new Integer(Calendar.WEDNESDAY);
    }
    else if (day.endsWith(WeekDay.TH.getDay())) {
      return new Integer(Calendar.THURSDAY);
    }
    else if (day.endsWith(WeekDay.FR.getDay())) {
      return new Integer(Calendar.FRIDAY);
    }
    else if (day.endsWith(WeekDay.SA.getDay())) {
      return new Integer(Calendar.SATURDAY);
    }
    else if (day.endsWith(WeekDay.SU.getDay())) {
      return new Integer(Calendar.SUNDAY);
    }

    throw new TelviRoInvalidArgumentException(new LogProxy(ScheduleImplUtil.class).logString(LogMessages.INVALID_WEEKDAY,
      weekDay));
  }

  /**
   * Get the java.util.Calendar's day of week from a weekday long name.
   * The Calendar.MONDAY is 2, the Calendar.TUESDAY is 3,
   * the Calendar.WEDNESDAY is 4, the Calendar.THURSDAY is 5,
   * the Calendar.FRIDAY is 6, the Calendar.SATURDAY is 7,
   * the Calendar.SUNDAY is 1.
   *
   * @param weekDayName
   * @return a Java Calendar weekday.
   */
  public static Integer getJavaCalendarIntegerOfWeekDayName(String weekDayName) {
    if (StringUtility.isEmptyString(weekDayName)) {
      throw new TelviRoInvalidArgumentException(new LogProxy(ScheduleImplUtil.class).logString(
        LogMessages.NULL_WEEKDAY));
    }

    if (weekDayName.equalsIgnoreCase(MONDAY_NAME)) {
      return new Integer(Calendar.MONDAY);
    }
    else if (weekDayName.equalsIgnoreCase(TUESDAY_NAME)) {
      return new Integer(Calendar.TUESDAY);
    }
    else if (weekDayName.equalsIgnoreCase(WEDNESDAY_NAME)) {
      return new Integer(Calendar.WEDNESDAY);
    }
    else if (weekDayName.equalsIgnoreCase(THURSDAY_NAME)) {
      return new Integer(Calendar.THURSDAY);
    }
    else if (weekDayName.equalsIgnoreCase(FRIDAY_NAME)) {
      return new Integer(Calendar.FRIDAY);
    }
    else if (weekDayName.equalsIgnoreCase(SATURDAY_NAME)) {
      return new Integer(Calendar.SATURDAY);
    }
    else if (weekDayName.equalsIgnoreCase(SUNDAY_NAME)) {
      return new Integer(Calendar.SUNDAY);
    }

    throw new TelviRoInvalidArgumentException(new LogProxy(ScheduleImplUtil.class).logString(LogMessages.INVALID_WEEKDAY,
      weekDayName));
  }

  /**
   * The Calendar.MONDAY is 2, the Calendar.TUESDAY is 3,
   * the Calendar.WEDNESDAY is 4, the Calendar.THURSDAY is 5,
   * the Calendar.FRIDAY is 6, the Calendar.SATURDAY is 7,
   * the Calendar.SUNDAY is 1.
   *
   * @param weekDayJavaCalendarInteger
   * @return the constant weekday from ical4j package.
   */
  public static WeekDay getWeekDayOfJavaCalendarInteger(Integer weekDayJavaCalendarInteger) {
    if (weekDayJavaCalendarInteger == null) {
      throw new TelviRoInvalidArgumentException(new LogProxy(ScheduleImplUtil.class).logString(LogMessages.NULL_WEEKDAY));
    }

    switch (weekDayJavaCalendarInteger.intValue()) {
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

    throw new TelviRoInvalidArgumentException(new LogProxy(ScheduleImplUtil.class).logString(LogMessages.INVALID_WEEKDAY,
      weekDayJavaCalendarInteger));
  }

  /**
   * The Calendar.MONDAY is 2, the Calendar.TUESDAY is 3,
   * the Calendar.WEDNESDAY is 4, the Calendar.THURSDAY is 5,
   * the Calendar.FRIDAY is 6, the Calendar.SATURDAY is 7,
   * the Calendar.SUNDAY is 1.
   *
   * @param weekDayNames weekday long name separated by splitter
   * @param splitter
   * @return a list of java.util.Calendar's integer day of week.
   */
  public static List<Integer> getJavaCalendarIntegerListFromWeekDayNames(String weekDayNames, String splitter) {
    List result = new ArrayList(7);

    String[] names = weekDayNames.split(splitter);

    for (String name : names) {
      result.add(getJavaCalendarIntegerOfWeekDayName(name.trim()));
    }

    return result;
  }

  /**
   * The Calendar.MONDAY is 2, the Calendar.TUESDAY is 3,
   * the Calendar.WEDNESDAY is 4, the Calendar.THURSDAY is 5,
   * the Calendar.FRIDAY is 6, the Calendar.SATURDAY is 7,
   * the Calendar.SUNDAY is 1.
   *
   * @param weekDayJavaCalendarInteger
   * @return Valid means between Calendar.SUNDAY and Calendar.SATURDAY
   */
  public static boolean isValidWeekDayInteger(Integer weekDayJavaCalendarInteger) {
    if (weekDayJavaCalendarInteger == null) {
      return false;
    }

    if (weekDayJavaCalendarInteger.intValue() < 1 || weekDayJavaCalendarInteger.intValue() > 7) {
      return false;
    }

    return true;
  }

  /**
   *
   * @param monthJavaCalendarInteger
   * @return Valid start with zero and less then 12.
   */
  public static boolean isValidMonthInteger(Integer monthJavaCalendarInteger) {
    if (monthJavaCalendarInteger == null) {
      return false;
    }

    if (monthJavaCalendarInteger.intValue() < 0 || monthJavaCalendarInteger.intValue() > 11) {
      return false;
    }

    return true;
  }

  /**
   *
   * @param timeString has hour and minute with a splitter.
   * @return milliseconds from midnight.
   *         zero if the string is empty
   */
  public static long parseHourMinute(String timeString) {
    if (StringUtility.isEmptyString(timeString)) {
      return 0;
    }

    StringBuilder timeStringBuilder = new StringBuilder(8);
    timeStringBuilder.append(timeString);

    if (timeStringBuilder.indexOf("") < 0) {
      if (timeStringBuilder.length() >= 3) {
        timeStringBuilder.insert(timeStringBuilder.length() - 2, "");
      }
      else {
        timeStringBuilder.insert(0, TEXTS[19]);
      }
    }

    StringTokenizer tokenizer = new StringTokenizer(timeStringBuilder.toString(), "");

    Integer hour = new Integer(tokenizer.nextToken());
    Integer minute = new Integer(tokenizer.nextToken());

    return (long) (hour.intValue()*3600000) + minute.intValue()*60000;
  }
}

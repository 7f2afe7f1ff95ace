package com.mitebex.apex.model.time;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Miscellaneous utility  methods for working with the java.util.Date class.
 */
public class DateUtil extends TelviRoObject {

    private static final int MILLIS_IN_MINUTE = 60 * 1000;
    private static final int MILLIS_IN_HOUR = 60 * 60 * 1000;

    private static final DateUtil instance = new DateUtil();

    /** The UTC time zone, which has no daylight-saving shifts. */
    public static final TimeZone UTC_TIME_ZONE = TimeZone.getTimeZone("UTC");

    private DateUtil() {
        super();
    }

    public static DateUtil getInstance() {
        return instance;
    }

    /**
     * Returns the current time as GMT wall-clock time: the current time shifted by the default
     * time zone's offset, so that its local fields read as the time in GMT.
     */
    public Date getGMTDate() {
        long now = System.currentTimeMillis();
        return new Date(now - TimeZone.getDefault().getOffset(now));
    }

    /**
     * Tells whether two dates fall on the same calendar day in the default time zone.
     */
    public boolean sameDate(Date first, Date second) {
        Calendar a = Calendar.getInstance();
        a.setTime(first);
        Calendar b = Calendar.getInstance();
        b.setTime(second);
        return a.get(Calendar.ERA) == b.get(Calendar.ERA)
                && a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    /**
    * Returns a duration specified in milliseconds as a string made of the
    * hours followed by the minutes.
    *
    */
    public String durationAsString(long duration) {
        StringBuffer durStr = new StringBuffer(16);

        int hours   = (int)(duration / MILLIS_IN_HOUR);
        int minutes = (int)((duration % MILLIS_IN_HOUR) / MILLIS_IN_MINUTE);

        if (hours < 10) {
            durStr.append("");
        }
        durStr.append(hours);

        durStr.append("");

        if (minutes < 10) {
            durStr.append("");
        }
        durStr.append(minutes);

        return durStr.toString();
    }

    /**
    * Gets a duration expressed as a string in the format "[h]hmm" and returns
    * that duration expressed in milliseconds.
    *
    * @param  durStr  a string representing a duration
    *
    * @return         the duration in milliseconds
    */
    public long stringAsDuration(String durStr) {
        long duration;

        if (durStr == null || durStr.trim().length() == 0) {
            throw new TelviRoInvalidArgumentException(
                logString(LogMessages.INVALID_DUR_STR));
        }

        durStr = durStr.trim();

        int hours = 0;
        int minutes = 0;

        int i = durStr.indexOf("");

        try {
            if (i > 0) {
                hours = Integer.parseInt(durStr.substring(0, i));
                if (i + 1 < durStr.length())
                    minutes = Integer.parseInt(durStr.substring(i+1));
            }
            else {
                if (durStr.length() < 3) {
                    hours = Integer.parseInt(durStr);
                } else {
                    hours   = Integer.parseInt(durStr) / 100;
                    minutes = Integer.parseInt(durStr) % 100;
                }
            }
        } catch (NumberFormatException e) {
            // Cannot parse duration string
            throw new TelviRoInvalidArgumentException(
                logString(LogMessages.INVALID_DUR_STR_1));
        }

        duration = (hours * MILLIS_IN_HOUR) + (minutes * MILLIS_IN_MINUTE);

        return duration;
    }

    /**
     * Checks the specified date string (in TelviRo external string
     * format) and passes it on to parseDate(String, String).
     *
     * @param dateStr  the date string in AP Date String Format
     * @return         the result of parseDate(String, String)
     */
    public Date parseDate(String dateStr) {
        if (dateStr == null || dateStr.trim().length() < 6) {
            throw new TelviRoInvalidArgumentException(
                logString(LogMessages.INVALID_PARSE_STR));
        }

        dateStr = dateStr.trim();

        int dateStrLen = dateStr.length();

        String year  = null;
        String month = null;
        String day   = null;

        separateDateElements(dateStr);

        if (dateStrLen == 6) {
            month = dateStr.substring(0,2);
            day   = dateStr.substring(2,4);
            year = dateStr.substring(4);
        }

        return parseDate(dateStr, "");
    }

    // locates the date elements within a date string
    private void separateDateElements(String dateStr) {
        int termInd     = dateStr.indexOf("");
        int yearInd     = dateStr.indexOf("");
        int monthInd    = dateStr.indexOf("");
        int spaceInd    = dateStr.indexOf(" ");
        int hourInd     = dateStr.indexOf("");
        int minInd      = dateStr.indexOf("");
    }

    /**
     * Parses the specified date string using the specified format string.
     * Currently always returns null.
     *
     * @param dateStr  the date string in TelviRo external string format
     * @param format   the SimpleDateFormat format string to use for parsing
     * @return         null
     */
    public Date parseDate(String dateStr, String format) {
        return null;
    }

    public boolean includesDST(DateRange range, TimeZone timeZone) {

        return  includesSpringDST(range, timeZone)
             || includesFallDST(range, timeZone);
    }

    public boolean includesFallDST(DateRange range, TimeZone timeZone) {
        return timeZone.inDaylightTime(range.getStartDate())
            && !timeZone.inDaylightTime(range.getEndDate());
    }

    public boolean includesSpringDST(DateRange range, TimeZone timeZone) {

        return !timeZone.inDaylightTime(range.getStartDate())
            && timeZone.inDaylightTime(range.getEndDate());
    }

    public long adjustDateRangeForDST(
        DateRange range,
        TimeZone  timeZone,
        int       startDOWFlag,
        int       startDOWOffset)
    {
        long savingsChg = 0;

        if (timeZone.inDaylightTime(range.getEndDate())) {

            Calendar cal = Calendar.getInstance(timeZone);
            cal.setTime(range.getStartDate());

            if (cal.get(Calendar.HOUR) != startDOWFlag) {
                long newStartMillis = range.getStartDate().getTime();

                // adjust for start date DST
                newStartMillis = newStartMillis + timeZone.getDSTSavings();
                if (!timeZone.inDaylightTime(range.getStartDate())) {
                    newStartMillis = newStartMillis - (60*1000*startDOWOffset);
                }

                range.setStartDate(new Date(newStartMillis));

                if (timeZone.inDaylightTime(cal.getTime())) {
                    // adjust for end date DST
                    long newEndMillis = range.getEndDate().getTime()+timeZone.getDSTSavings();
                    range.setEndDate(new Date(newEndMillis));

                    return -timeZone.getDSTSavings();
                }

                return savingsChg;
            } else {
                // range starts outside DST and ends inside it
                if (!timeZone.inDaylightTime(range.getStartDate())) {

                    long newEndMillis = range.getEndDate().getTime()-
                        timeZone.getDSTSavings();

                    // Got to make sure the new end date is valid (exists)
                    long endOffset = calculateEndingTimeOffset(
                        timeZone,
                        range.getEndDate()
                    );

                    if (endOffset < timeZone.getDSTSavings()) {
                        newEndMillis = range.getEndDate().getTime()- endOffset;

                        range.setEndDate(new Date(newEndMillis));

                        savingsChg = -endOffset;
                    } else {
                        range.setEndDate(new Date(newEndMillis));

                        savingsChg = -timeZone.getDSTSavings();
                    }

                    return savingsChg;
                }
            }
        }

        // range starts inside DST and ends outside it
        if (timeZone.inDaylightTime(range.getStartDate()) &&
            !timeZone.inDaylightTime(range.getEndDate()))
        {
            long newEndMillis = range.getEndDate().getTime()+
                timeZone.getDSTSavings();

            range.setEndDate(new Date(newEndMillis));
            savingsChg = timeZone.getDSTSavings();
        }

        return savingsChg;
    }

    public void unadjustDateRangeForDST(DateRange range, TimeZone timeZone) {
        // range starts outside DST and ends inside it
        if (!timeZone.inDaylightTime(range.getStartDate()) &&
            timeZone.inDaylightTime(range.getEndDate()))
        {
            long newEndMillis = range.getEndDate().getTime() +
                timeZone.getDSTSavings();

            // the shifted end time may not actually exist
            long endOffset = calculateEndingTimeOffset(
                timeZone,
                range.getEndDate()
            );
            if (endOffset < timeZone.getDSTSavings()) {
                newEndMillis = range.getEndDate().getTime() + endOffset;
            }

            range.setEndDate( new Date(newEndMillis) );
        }

        // range starts inside DST and ends outside it
        if (timeZone.inDaylightTime(range.getStartDate()) &&
            !timeZone.inDaylightTime(range.getEndDate()))
        {
            long newEndMillis = range.getEndDate().getTime() -
                timeZone.getDSTSavings();

            range.setEndDate( new Date(newEndMillis) );
        }
    }

    /**
     * Returns the time between the given end date and the start of the
     * hour following the last whole hour (at or before the end date's hour)
     * that is not in daylight time. Returns 0 for zones without DST.
    */
    public long calculateEndingTimeOffset(
        TimeZone timeZone,
        Date     endDate)
    {
        if (timeZone.getDSTSavings() == 0) {
            return 0;
        }

        Calendar endCal = Calendar.getInstance(timeZone);
        endCal.setLenient(false);
        endCal.setTime(endDate);

        // minutes and seconds are insignificant for the purposes of the problem
        endCal.set(Calendar.MINUTE, 0);
        endCal.set(Calendar.SECOND, 0);
        endCal.set(Calendar.MILLISECOND, 0);

        boolean addedOneHr = true;

        // step back an hour at a time until the time is outside DST
        do {
            if (!addedOneHr) {
                endCal.add(Calendar.HOUR_OF_DAY, -1);
                addedOneHr = true;
            } else {
                if (!timeZone.inDaylightTime(endCal.getTime())) {

                    endCal.add(Calendar.HOUR_OF_DAY, 1);

                    return endDate.getTime() - endCal.getTimeInMillis();
                }

                addedOneHr = false;
            }

        } while (true);
    }

}

package com.mitebex.foundation.utility;

import com.mitebex.foundation.exceptions.FoundationInvalidArgumentException;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;

import java.text.MessageFormat;
import java.util.Calendar;

/**
 * Date utilities class.
 * Contains helper methods for date and time manipulation
 */
public class DateUtil
{

    //Length of different time periods of time, in milliseconds
    //Contains pre-calculated values to speed-up processing
    private static final long MILLISECS_PER_SECOND = 1000L;
    private static final long MILLISECS_PER_MINUTE = 60000L;
    private static final long MILLISECS_PER_HOUR = 3600000L;
    private static final long MILLISECS_PER_DAY = 86400000L;
    private static final long MILLISECS_PER_NORMALIZED_MONTH = 2678400000L;
    private static final long MILLISECS_PER_NORMALIZED_YEAR = 32140800000L;

    /**
     * Returns the number of days between two dates.
     * Both dates should be midnight for proper results
     *
     * @param from starting day
     * @param to   ending day
     *
     * @return Number of days difference
     */
    public static int getDayPeriodDiff(final Calendar from, final Calendar to)
    {
        //Validate both parameters
        if (from == null)
        {
            throw new FoundationNullArgumentException(strings[1]);
        }

        if (to == null)
        {
            throw new FoundationNullArgumentException(strings[0]);
        }

        //Validate if time zones are the same
        if (!from.getTimeZone().getID().equals(to.getTimeZone().getID()))
        {
            throw new FoundationInvalidArgumentException(MessageFormat.format(LogMessages.DIFFERENT_TIMEZONES.getLogMessage(),
                    from.getTimeZone().getID(),
                    to.getTimeZone().getID()));
        }

        //Calculate number of days between both dates
        //Return result (note: DST_OFFSET is essential when crossing DSTs)
        return (int) ((to.getTimeInMillis() + to.get(Calendar.DST_OFFSET) - (from.getTimeInMillis() + from.get(Calendar.DST_OFFSET))) / MILLISECS_PER_DAY);
    }


    /**
     * Returns the aproximate number of months between two dates,
     * by assuming that every month has 31 days.
     *
     * @param from starting date
     * @param to   ending date
     *
     * @return the aproximate number of months between two dates
     */
    public static int getMonthPeriodDiff(final Calendar from, final Calendar to)
    {
        //Validate both parameters
        if (from == null)
        {
            throw new FoundationNullArgumentException(strings[1]);
        }

        if (to == null)
        {
            throw new FoundationNullArgumentException(strings[0]);
        }

        //Validate if time zones are the same
        if (!from.getTimeZone().getID().equals(to.getTimeZone().getID()))
        {
            throw new FoundationInvalidArgumentException(MessageFormat.format(LogMessages.DIFFERENT_TIMEZONES.getLogMessage(),
                    from.getTimeZone().getID(),
                    to.getTimeZone().getID()));
        }

        //Calculate number of months between both dates
        return (int) ((getNormalizedTimeInMillis(to) - getNormalizedTimeInMillis(from)) / MILLISECS_PER_NORMALIZED_MONTH);
    }


    /**
     * Obtains an approximate value of a date, expressed in milliseconds, assuming:<br>
     * 1 year = 12 months<br>
     * 1 month = 31 days<br>
     * 1 day = 24 hours<br>
     * 1 hour = 60 minutes<br>
     * 1 minute = 60 seconds<br>
     * 1 second = 1000 milliseconds<br>
     *
     * @param date The date to obtain the approximate time value
     *
     * @return The date time expressed in millisecons, assumig all months to have 31 days
     */
    private static long getNormalizedTimeInMillis(final Calendar date)
    {
        return date.get(Calendar.YEAR) * MILLISECS_PER_NORMALIZED_YEAR +
               date.get(Calendar.MONTH) * MILLISECS_PER_NORMALIZED_MONTH +
               (date.get(Calendar.DAY_OF_MONTH) - 1) * MILLISECS_PER_DAY +
               date.get(Calendar.HOUR_OF_DAY) * MILLISECS_PER_HOUR +
               date.get(Calendar.MINUTE) * MILLISECS_PER_MINUTE +
               date.get(Calendar.SECOND) * MILLISECS_PER_SECOND +
               date.get(Calendar.MILLISECOND);
    }

    /*
    * Storage for encrypted strings.
    */
    private static final String[] strings;

    static
    {
        String[] t = new String[2];
        t[0] = decode("");
        t[1] = decode("");
        strings = t;
    }

    /**
     * Decodes an encrypted string by masking each character with a rotating key.
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 59;
                    break;
                case 3:
                    key = 35;
                    break;
                default:
                    key = 23;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
}

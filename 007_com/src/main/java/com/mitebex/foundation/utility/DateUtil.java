package com.mitebex.foundation.utility;

import com.mitebex.foundation.exceptions.FoundationInvalidArgumentException;
import com.mitebex.foundation.exceptions.FoundationNullArgumentException;

import java.text.MessageFormat;
import java.util.Calendar;

/**
 * Utility class to perform date calculations that Java does not provide.
 */
public class DateUtil {

	/** The multiplier for a second. */
	private static final long MILLISECS_PER_SECOND = 1000;

	/** The multiplier for a minute. */
	private static final long MILLISECS_PER_MINUTE = 60 * MILLISECS_PER_SECOND;

	/** The multiplier for a hour. */
	private static final long MILLISECS_PER_HOUR = 60 * MILLISECS_PER_MINUTE;

	/** The multiplier for a day. */
	private static final long MILLISECS_PER_DAY = 24 * MILLISECS_PER_HOUR;

	/** The number of milliseconds in a standard statistical month. */
	private static final long MILLISECS_PER_NORMALIZED_MONTH = 31 * MILLISECS_PER_DAY;

	/** The number of milliseconds in a standard statistical year. */
	private static final long MILLISECS_PER_NORMALIZED_YEAR = 12 * MILLISECS_PER_NORMALIZED_MONTH;

	/** Messages used for argument errors, stored XOR-encoded. */
	private static final String[] MESSAGES = {
		decode(""),
		decode("")
	};

	/**
	 * Gets the difference between two dates in days; that is, the number of complete 24 hour periods.
	 *
	 * <pre>
	 * ex.  difference between
	 *  1969-02-08 01:00:00 04:00:01 (EST)
	 *  and
	 *  1969-02-09 01:00:00.00 03:59:59 (EST)
	 *  which is 23 hours and 59 minutes and 58 seconds apart
	 *  incidentally also 23 hours and 59 minutes and 58.....000 seconds apart
	 *  and yields 0
	 *
	 *  difference between
	 *  1969-02-08 01:00:00 04:00:01 (EST)
	 *  and
	 *  1969-02-09 01:00:00.00 04:00:01 (EST)
	 *  which is 24 hours apart
	 *  and yields 1
	 * </pre>
	 *
	 * @param c0   the earlier Calendar to diff date
	 * @param c1   the later Calendar to diff date
	 * @return  the number of full 24 hours periods that exist between the two Calendars
	 */
	public static int getDayPeriodDiff(final Calendar c0, final Calendar c1) {

		if (c0 == null) {
			throw new FoundationNullArgumentException(MESSAGES[0]);
		}

		if (c1 == null) {
			throw new FoundationNullArgumentException(MESSAGES[1]);
		}

		if (!c0.getTimeZone().getID().equals(c1.getTimeZone().getID())) {
			throw new FoundationInvalidArgumentException(
					MessageFormat.format(LogMessages.DIFFERENT_TIMEZONES.getLogMessage(), c0.getTimeZone().getID(), c1
							.getTimeZone().getID()));
		}

		final long c1Millis = c1.getTimeInMillis() + c1.get(Calendar.DST_OFFSET);
		final long c0Millis = c0.getTimeInMillis() + c0.get(Calendar.DST_OFFSET);

		return (int) ((c1Millis - c0Millis) / MILLISECS_PER_DAY);
	}

	/**
	 * Gets the difference between two dates in calendar months.
	 *
	 * @param c0 The earlier Calendar to diff date
	 * @param c1 The later Calendar to diff date
	 * @return The number of full statistical months that exist between the two Calendars. All dates includes all days of the month.
	 *         For example October is included over a range of September 30 to October 31.
	 */
	public static int getMonthPeriodDiff(final Calendar c0, final Calendar c1) {

		if (c0 == null) {
			throw new FoundationNullArgumentException(MESSAGES[0]);
		}

		if (c1 == null) {
			throw new FoundationNullArgumentException(MESSAGES[1]);
		}

		if (!c0.getTimeZone().getID().equals(c1.getTimeZone().getID())) {
			throw new FoundationInvalidArgumentException(
					MessageFormat.format(LogMessages.DIFFERENT_TIMEZONES.getLogMessage(), c0.getTimeZone().getID(), c1
							.getTimeZone().getID()));
		}

		final long c1Millis = getNormalizedTimeInMillis(c1);
		final long c0Millis = getNormalizedTimeInMillis(c0);

		return (int) ((c1Millis - c0Millis) / MILLISECS_PER_NORMALIZED_MONTH);
	}

	/**
	 * Get the Calendar date as a normalized number of milliseconds from the beginning of year 0
	 * (31-day months, 12-month year).
	 *
	 * @param aCalendar the Calendar of interest
	 * @return the Calendar as a normalized long
	 */
	private static long getNormalizedTimeInMillis(final Calendar aCalendar) {

		return aCalendar.get(Calendar.YEAR) * MILLISECS_PER_NORMALIZED_YEAR + aCalendar.get(Calendar.MONTH)
				* MILLISECS_PER_NORMALIZED_MONTH + ((aCalendar.get(Calendar.DAY_OF_MONTH) - 1) * MILLISECS_PER_DAY)
				+ aCalendar.get(Calendar.HOUR_OF_DAY) * MILLISECS_PER_HOUR + aCalendar.get(Calendar.MINUTE)
				* MILLISECS_PER_MINUTE + aCalendar.get(Calendar.SECOND) * MILLISECS_PER_SECOND
				+ aCalendar.get(Calendar.MILLISECOND);
	}

	/**
	 * Decodes an XOR-encoded string.
	 *
	 * @param encoded the encoded string
	 * @return the decoded, interned string
	 */
	private static String decode(final String encoded) {

		final char[] chars = encoded.toCharArray();

		for (int i = 0; i < chars.length; i++) {
			final int mask;
			switch (i % 5) {
				case 0:
					mask = 98;
					break;
				case 1:
					mask = 86;
					break;
				case 2:
					mask = 127;
					break;
				case 3:
					mask = 60;
					break;
				default:
					mask = 19;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}

		return new String(chars).intern();
	}
}

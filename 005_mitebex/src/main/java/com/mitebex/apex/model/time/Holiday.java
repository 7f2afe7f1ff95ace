package com.mitebex.apex.model.time;

import com.mitebex.apex.model.location.Country;
import com.mitebex.apex.model.location.Organization;

public interface Holiday extends DateRule {

	/**
	 * Boxed Integer constants; compare them with equals rather than ==. LAST is -1, set apart from
	 * the positive ordinals FIRST through FOURTH.
	 */
	public final static Integer FIRST = 1;
	public final static Integer SECOND = 2;
	public final static Integer THIRD = 3;
	public final static Integer FOURTH = 4;
	public final static Integer LAST = -1;

	/**
	 * Months count from 1, whereas java.util.Calendar numbers JANUARY as 0, so subtract one before
	 * passing these to Calendar.MONTH.
	 */
	public final static Integer JANUARY = 1;
	public final static Integer FEBRUARY = 2;
	public final static Integer MARCH = 3;
	public final static Integer APRIL = 4;
	public final static Integer MAY = 5;
	public final static Integer JUNE = 6;
	public final static Integer JULY = 7;
	public final static Integer AUGUST = 8;
	public final static Integer SEPTEMBER = 9;
	public final static Integer OCTOBER = 10;
	public final static Integer NOVEMBER = 11;
	public final static Integer DECEMBER = 12;

	/**
	 * Weekdays are two-letter string codes, not Calendar's integer day constants.
	 */
	public final static String SUNDAY = "SU";
	public final static String MONDAY = "MO";
	public final static String TUESDAY = "TU";
	public final static String WEDNESDAY = "WE";
	public final static String THURSDAY = "TH";
	public final static String FRIDAY = "FR";
	public final static String SATURDAY = "SA";
	
	/**
	 * Returns a human-readable name of the holiday (e.g. "New Year's Eve").
	 * @return A string with the name of the holiday.
	 */
	public abstract String getName();

	/**
	 * Sets the name of the holiday.
	 * @param name A String containing a human-readable name of the
	 * holiday.
	 */
	public abstract void setName(String name);

	/**
	 * Returns the standard holiday this holiday is based on.
	 */
	public abstract Holiday getStandardHoliday();
	
	/**
	 * Returns true if the holiday represents a StandardHoliday.
	 */
	public abstract boolean isStandardHoliday();

	/**
	 * Connects this Holiday with a StandardHoliday (e.g. New Year's Day).
	 * @param standardHoliday A Holiday object to associate with this 
	 * Holiday.
	 */
	public abstract void setStandardHoliday(Holiday standardHoliday);
	
	boolean isCustomHoliday();

	public abstract DateRule getDateRule();
	
	public abstract void setDateRule(DateRule dateRule);

	public abstract Organization getOrganization();
	
	public abstract void setOrganization(Organization organization);

	public abstract Country getCountry();
	
	public abstract void setCountry(Country country);
	
	HolidayType getType();
	

}

/*
 * Flattens a site holiday that repeats on a given weekday of a month into SOAP fields: identity,
 * name, description, country id, month name, week-of-month name and weekday name. The constructor
 * casts the date rule to RepeatingPattern and uses only the first month and the first decorated
 * day, and empty lists give empty strings. Names come from lookup maps built on each call, so a
 * value with no entry yields null.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.time.Holiday;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.model.time.SiteHoliday;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SoapDayOfWeekHoliday
{
	long identifier;
	String name;
	String description;
	long countryIdentifier;
	String weekOfMonth;
	String weekday;
	String month;
	
	public SoapDayOfWeekHoliday (SiteHoliday siteHoliday)
	{
		this.identifier = siteHoliday.getId ();
		this.name = siteHoliday.getName ();
		this.description = siteHoliday.getDescription ();
		countryIdentifier = siteHoliday.getCountry ().getId ();
		
		// The cast throws if the date rule is any other kind of rule.
		RepeatingPattern dateRule = (RepeatingPattern) siteHoliday.getDateRule ();
		
		if (dateRule.getMonthList ().iterator ().hasNext ())
		{
			String sMonth = dateRule.getMonthList ().iterator ().next ().toString ();
			// Same month decoding as for the day-of-month holiday: the first month's string is
			// parsed as an int and mapped through the Holiday month constants.
			int monthValue = Integer.parseInt (sMonth);
			Map<Integer,String> months = new HashMap<Integer,String>();
			months.put (Holiday.JANUARY, "JANUARY");
			months.put (Holiday.FEBRUARY, "FEBRUARY");
			months.put (Holiday.MARCH, "MARCH");
			months.put (Holiday.APRIL, "APRIL");
			months.put (Holiday.MAY, "MAY");
			months.put (Holiday.JUNE, "JUNE");
			months.put (Holiday.JULY, "JULY");
			months.put (Holiday.AUGUST, "AUGUST");
			months.put (Holiday.SEPTEMBER, "SEPTEMBER");
			months.put (Holiday.OCTOBER, "OCTOBER");
			months.put (Holiday.NOVEMBER, "NOVEMBER");
			months.put (Holiday.DECEMBER, "DECEMBER");
			
			this.month = months.get (monthValue); 
		}
		else
			month = "";
		
		List<String> dayList = dateRule.getDecoratedDayList ();
		Iterator dayIter = dayList.iterator();
		if (dayIter.hasNext ())
		{
			// A decorated day is the week position followed by a two-letter day code
			String day = dayList.iterator ().next ().toString (); 
			// Everything before the last two characters is the week position, and the last two are
			// the day code, so "3TH" splits into "3" and "TH". A two-character string leaves an
			// empty position, which then fails to parse, and a shorter one makes substring throw.
			String daypos= day.substring(0,day.length()-2);
			String dayname= day.substring(day.length()-2, day.length());
			
			Map<Integer,String> weekNumList = new HashMap<Integer,String>();
			weekNumList.put (Holiday.FIRST, "FIRST");
			weekNumList.put (Holiday.SECOND, "SECOND");
			weekNumList.put (Holiday.THIRD, "THIRD");
			weekNumList.put (Holiday.FOURTH, "FOURTH");
			weekNumList.put (Holiday.LAST, "LAST");
			 
			int weekNum = Integer.valueOf (daypos).intValue (); 
			// The parsed position is matched against the Holiday week constants. A number that
			// matches none of them leaves weekOfMonth null.
			weekOfMonth = weekNumList.get (Integer.valueOf (weekNum));
					  
			
			Map<String,String> weekDayList = new HashMap<String,String>();
			weekDayList.put ("SU", "SUNDAY");
			weekDayList.put ("MO", "MONDAY");
			weekDayList.put ("TU", "TUESDAY");
			weekDayList.put ("WE", "WEDNESDAY");
			weekDayList.put ("TH", "THURSDAY");
			weekDayList.put ("FR", "FRIDAY");
			weekDayList.put ("SA", "SATURDAY");
					
			// The lookup is exact and case-sensitive, so "TH" gives "THURSDAY" but "th" gives
			// null.
			weekday = weekDayList.get (dayname);
			
		}
		else
		{
			weekOfMonth = "";
			weekday = "";
		}
			
	}

	public long getCountryIdentifier ()
	{
		return countryIdentifier;
	}
	public void setCountryIdentifier (long countryIdentifier)
	{
		this.countryIdentifier = countryIdentifier;
	}

	public String getDescription ()
	{
		return description;
	}
	public void setDescription (String description)
	{
		this.description = description;
	}

	public long getIdentifier ()
	{
		return identifier;
	}
	public void setIdentifier (long identifier)
	{
		this.identifier = identifier;
	}

	public String getMonth ()
	{
		return month;
	}
	public void setMonth (String month)
	{
		this.month = month;
	}

	public String getName ()
	{
		return name;
	}
	public void setName (String name)
	{
		this.name = name;
	}

	public String getWeekday ()
	{
		return weekday;
	}
	public void setWeekday (String weekday)
	{
		this.weekday = weekday;
	}

	public String getWeekOfMonth ()
	{
		return weekOfMonth;
	}
	public void setWeekOfMonth (String weekOfMonth)
	{
		this.weekOfMonth = weekOfMonth;
	}
}

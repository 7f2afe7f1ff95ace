/*
 * Flattens a site holiday that repeats on a fixed day of a month into SOAP fields: identity, name,
 * description, country id, a month name and a day number. The constructor reads the holiday's date
 * rule, which must be a RepeatingPattern or the cast throws. It takes only the first month and the
 * first month-day from the rule's lists, and an empty list gives an empty month or a zero day.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.time.Holiday;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.model.time.SiteHoliday;

import java.util.HashMap;
import java.util.Map;

public class SoapDayOfMonthHoliday
{
	long identifier;
	String name;
	String description;
	long countryIdentifier;
	String month;
	int day;
	
	public SoapDayOfMonthHoliday (SiteHoliday siteHoliday)
	{
		RepeatingPattern dateRule = (RepeatingPattern) siteHoliday.getDateRule ();
		
		identifier = siteHoliday.getId ();
		name = siteHoliday.getName ();
		description = siteHoliday.getDescription ();
		// The country must be set, because its id is read directly.
		countryIdentifier = siteHoliday.getCountry ().getId ();
		
		if (dateRule.getMonthList ().iterator ().hasNext ())
		{
			// The month element's string form is parsed as an int and looked up among the Holiday
			// month constants. For example, a value equal to Holiday.JULY becomes "JULY", while a
			// value that matches no constant leaves month null.
			String sMonth = dateRule.getMonthList ().iterator ().next ().toString ();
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
			
			month = months.get (monthValue); 
		}
		else
			month = "";
		
		// A month-day list that starts with 25 gives day 25.
		if (dateRule.getMonthDayList ().size () > 0)
			day = dateRule.getMonthDayList ().iterator ().next ().intValue ();
		else
			day = 0;
	}
	
	public long getCountryIdentifier ()
	{
		return countryIdentifier;
	}
	public void setCountryIdentifier (long countryIdentifier)
	{
		this.countryIdentifier = countryIdentifier;
	}

	public int getDay ()
	{
		return day;
	}
	public void setDay (int day)
	{
		this.day = day;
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
	
}

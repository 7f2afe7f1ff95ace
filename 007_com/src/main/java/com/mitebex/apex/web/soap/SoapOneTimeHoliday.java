/*
 * Flattens a SiteHoliday into a one-time holiday record. It keeps the holiday's id, name,
 * description and country id, plus a single calendar day split into year, month name and day
 * number. That day is the start of the first range in the holiday's date rule, read in GMT.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRangeCollection;
import com.mitebex.apex.model.time.Holiday;
import com.mitebex.apex.model.time.SiteHoliday;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

public class SoapOneTimeHoliday {

	long identifier;
	String name;
	String description;
	long countryIdentifier;
	int year;
	String month;
	int day;
	
	/**
	 * The date rule must be a DateRangeCollection, or the cast throws ClassCastException. The
	 * holiday must also have a country, since getId is called on it directly. Ranges after the
	 * first are ignored.
	 */
	public SoapOneTimeHoliday(SiteHoliday siteHoliday)
	{
		this.identifier = siteHoliday.getId();
		this.name = siteHoliday.getName();
		this.description = siteHoliday.getDescription();
		this.countryIdentifier = siteHoliday.getCountry().getId();
		DateRangeCollection dateRule = (DateRangeCollection) siteHoliday.getDateRule();
		
		//Ensure only First Date is retrieved for a One Time Holiday
		Iterator iterator = dateRule.getIterator();
		if(iterator.hasNext())
		{
			DateRange dateRange = (DateRange) iterator.next();
			Date date =  dateRange.getStartDate();
			// Formatting in GMT with the fixed yyyy/MM/dd layout puts the year at characters 0-3,
			// the month at 5-6 and the day in the last two characters, and the substrings below
			// rely on those positions.
			SimpleDateFormat simpleDate = new SimpleDateFormat(
                "yyyy/MM/dd");
            simpleDate.setTimeZone(TimeZone.getTimeZone("GMT"));
            
            String formattedDate = simpleDate.format(date);
            String sMonth = formattedDate.substring(5, 7);
            int monthNumber = Integer.parseInt(sMonth);
            // The two-digit month number is looked up among the Holiday month constants; a number
            // that no constant equals leaves month null.
            Map<Integer, String> map = new HashMap<Integer, String>();
            map.put(Holiday.JANUARY, "JANUARY");
            map.put(Holiday.FEBRUARY, "FEBRUARY");
            map.put(Holiday.MARCH, "MARCH");
            map.put(Holiday.APRIL, "APRIL");
            map.put(Holiday.MAY, "MAY");
            map.put(Holiday.JUNE, "JUNE");
            map.put(Holiday.JULY, "JULY");
            map.put(Holiday.AUGUST, "AUGUST");
            map.put(Holiday.SEPTEMBER, "SEPTEMBER");
            map.put(Holiday.OCTOBER, "OCTOBER");
            map.put(Holiday.NOVEMBER, "NOVEMBER");
            map.put(Holiday.DECEMBER, "DECEMBER");
            this.month = map.get(monthNumber);
            this.year = Integer.valueOf(formattedDate.substring(0, 4)).intValue();
            // The day is read from the last two characters, so "07" becomes 7.
            this.day = Integer.valueOf(formattedDate.substring(formattedDate.length() - 2, formattedDate.length())).intValue();
  
		}
		else
		{
                 // An empty date rule gives year 0, an empty month and day 0 instead of leaving
                 // these fields unset.
                 this.year = 0;
                  this.month = "";
                  this.day = 0;
		}
	}
	public long getCountryIdentifier() {
		return countryIdentifier;
	}
	public void setCountryIdentifier(long countryIdentifier) {
		this.countryIdentifier = countryIdentifier;
	}
	public int getDay() {
		return day;
	}
	public void setDay(int day) {
		this.day = day;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public long getIdentifier() {
		return identifier;
	}
	public void setIdentifier(long identifier) {
		this.identifier = identifier;
	}
	public String getMonth() {
		return month;
	}
	public void setMonth(String month) {
		this.month = month;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getYear() {
		return year;
	}
	public void setYear(int year) {
		this.year = year;
	}
}

/*
 * Builds the SOAP array of day-of-month holidays from site holidays, converting each one with the
 * SoapDayOfMonthHoliday constructor in collection order.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.time.SiteHoliday;

import java.util.ArrayList;
import java.util.Collection;

public class SoapDayOfMonthHolidayList
{
	SoapDayOfMonthHoliday[] dayOfMonthHoliday;

	public SoapDayOfMonthHolidayList ()
	{
		// Starts with an empty array, so callers of the getter get zero elements instead of null.
		dayOfMonthHoliday = new SoapDayOfMonthHoliday[0];
	}
	
	public SoapDayOfMonthHolidayList (Collection<SiteHoliday> dom)
	{
		Collection<SoapDayOfMonthHoliday> soapDayOfMonthHolidayList = new ArrayList<SoapDayOfMonthHoliday> ();
		for (SiteHoliday siteHoliday : dom)
		{
			soapDayOfMonthHolidayList.add (new SoapDayOfMonthHoliday (siteHoliday));
		}
		
		// The zero-length array only supplies the element type; toArray allocates one of the right
		// size.
		SoapDayOfMonthHoliday[] d = new SoapDayOfMonthHoliday[0];
		
		this.dayOfMonthHoliday = soapDayOfMonthHolidayList.toArray (d);
	}
	
	public SoapDayOfMonthHoliday[] getDayOfMonthHoliday ()
	{
		return dayOfMonthHoliday;
	}
	public void setDayOfMonthHoliday (SoapDayOfMonthHoliday[] dayOfMonthHoliday)
	{
		this.dayOfMonthHoliday = dayOfMonthHoliday;
	}

	
	
}

/*
 * Builds the SOAP array of day-of-week holidays from site holidays, one SoapDayOfWeekHoliday per
 * element in collection order.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.time.SiteHoliday;

import java.util.ArrayList;
import java.util.Collection;

public class SoapDayOfWeekHolidayList
{
	SoapDayOfWeekHoliday[] dayOfWeekHoliday;

	public SoapDayOfWeekHolidayList  ()
	{
		// The array is empty, not null, until setDayOfWeekHoliday replaces it.
		dayOfWeekHoliday = new SoapDayOfWeekHoliday[0];
	}
	
	public SoapDayOfWeekHolidayList (Collection<SiteHoliday> dow)
	{
		Collection<SoapDayOfWeekHoliday> soapDayOfWeekHolidayList = new ArrayList<SoapDayOfWeekHoliday> ();
		// A null collection throws here. An empty one yields a zero-length array, because toArray
		// sizes its result from the list.
		for (SiteHoliday siteHoliday : dow)
		{
			soapDayOfWeekHolidayList.add (new SoapDayOfWeekHoliday (siteHoliday));
		}
		
		SoapDayOfWeekHoliday[] d = new SoapDayOfWeekHoliday[0];
		this.dayOfWeekHoliday = soapDayOfWeekHolidayList.toArray (d);
	}

	public SoapDayOfWeekHoliday[] getDayOfWeekHoliday ()
	{
		return dayOfWeekHoliday;
	}
	public void setDayOfWeekHoliday (SoapDayOfWeekHoliday[] dayOfWeekHoliday)
	{
		this.dayOfWeekHoliday = dayOfWeekHoliday;
	}

	
	
	
}

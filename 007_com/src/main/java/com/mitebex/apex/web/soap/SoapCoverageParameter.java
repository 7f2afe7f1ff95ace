/*
 * Request bean that names a coverage and its team and holds up to three shift definitions:
 * one-time, recurring and holiday.
 */
package com.mitebex.apex.web.soap;

public class SoapCoverageParameter 
{
	String name;
	String teamName;
	/**
	 * Each shift slot is independent. Nothing here requires exactly one of them to be set or
	 * rejects several.
	 */
	SoapOneTimeShift oneTimeShift;
	SoapRecurrenceShift recurringShift;
	SoapHolidayShift holidayShift;
	
	public String getName ()
	{
		return name;
	}
	public void setName (String name)
	{
		this.name = name;
	}

	public String getTeamName ()
	{
		return teamName;
	}
	public void setTeamName (String team)
	{
		teamName = team;
	}

	public SoapOneTimeShift getOneTimeShift ()
	{
		return oneTimeShift;
	}
	public void setOneTimeShift (SoapOneTimeShift oneTimeShift)
	{
		this.oneTimeShift = oneTimeShift;
	}

	public SoapRecurrenceShift getRecurringShift ()
	{
		return recurringShift;
	}
	public void setRecurringShift (SoapRecurrenceShift recurringShift)
	{
		this.recurringShift = recurringShift;
	}

	public SoapHolidayShift getHolidayShift ()
	{
		return holidayShift;
	}
	public void setHolidayShift (SoapHolidayShift holidayShift)
	{
		this.holidayShift = holidayShift;
	}
}

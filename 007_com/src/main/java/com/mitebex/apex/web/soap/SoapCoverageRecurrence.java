/*
 * Pairs a list of days with a recurrence pattern so that a recurring coverage can be sent as one
 * SOAP value. Both are set by the constructor or the setters, and either may be null because
 * nothing checks them.
 */
package com.mitebex.apex.web.soap;

public class SoapCoverageRecurrence
{
	SoapDayList dayList;
	SoapRecurrencePattern recurrencePattern;
	
	public SoapCoverageRecurrence (SoapDayList dayList, SoapRecurrencePattern recurrencePattern)
	{
		this.dayList = dayList;
		this.recurrencePattern = recurrencePattern;
	}

	public SoapDayList getDayList ()
	{
		return dayList;
	}
	public void setDayList (SoapDayList dayList)
	{
		this.dayList = dayList;
	}

	public SoapRecurrencePattern getRecurrencePattern ()
	{
		return recurrencePattern;
	}
	public void setRecurrencePattern (SoapRecurrencePattern recurrencePattern)
	{
		this.recurrencePattern = recurrencePattern;
	}
}

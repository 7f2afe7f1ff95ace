/*
 * Turns one coverage timeframe into SOAP shift arrays for the one-time, recurring and holiday
 * kinds. The constructor picks exactly one kind: it checks one-time first, then holiday container,
 * and otherwise treats the timeframe as recurring. As a result, one array holds a single shift and
 * the other two are empty.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.time.CoverageTimeframe;

import java.util.ArrayList;
import java.util.Collection;

public class SoapQueryGroupsTimeframe {

	SoapQueryGroupsOneTimeShift[] oneTimeShift;
	SoapQueryGroupsRecurrenceShift[] recurringShift;
	SoapFindHolidayShift[] holidayShift;
	
	public SoapQueryGroupsTimeframe(CoverageTimeframe timeframe) {
		
		Collection<SoapQueryGroupsOneTimeShift> oneTimeShift = new ArrayList<SoapQueryGroupsOneTimeShift>();
		Collection<SoapQueryGroupsRecurrenceShift> repeatingShift = new ArrayList<SoapQueryGroupsRecurrenceShift>();
		Collection<SoapHolidayShift> holidayShift = new ArrayList<SoapHolidayShift>();
		
		if (timeframe.isOneTimeSchedule()) {
			oneTimeShift.add(new SoapQueryGroupsOneTimeShift(timeframe));
		} else if (timeframe.isHolidayContainerSchedule()) {
			holidayShift.add(new SoapFindHolidayShift(timeframe));
		} else {
			repeatingShift.add(new SoapQueryGroupsRecurrenceShift(timeframe));
		}
		
		
		// Passing zero-length arrays makes toArray allocate arrays of the right size, so every
		// field is non-null. For example, a one-time timeframe gives a oneTimeShift of length 1
		// and the other two arrays of length 0.
		SoapQueryGroupsOneTimeShift[] one = new SoapQueryGroupsOneTimeShift[0];
		SoapQueryGroupsRecurrenceShift[] repeating = new SoapQueryGroupsRecurrenceShift[0];
		this.oneTimeShift =  oneTimeShift.toArray(one);
		this.recurringShift = repeatingShift.toArray(repeating);
		this.holidayShift = holidayShift.toArray(new SoapFindHolidayShift[0]);
	}
	

	public SoapQueryGroupsOneTimeShift[] getOneTimeShift() {
		return oneTimeShift;
	}

	public void setOneTimeShift(SoapQueryGroupsOneTimeShift[] one_time_shift) {
		this.oneTimeShift = one_time_shift;
	}

	public SoapQueryGroupsRecurrenceShift[] getRecurringShift() {
		return recurringShift;
	}

	public void setRecurringShift(SoapQueryGroupsRecurrenceShift[] recurring_shift) {
		this.recurringShift = recurring_shift;
	}
	
	public SoapFindHolidayShift[] getHolidayShift() {
		return holidayShift;
	}
	
	public void setHolidayShift(SoapFindHolidayShift[] holiday_shift) {
		this.holidayShift = holiday_shift;
	}
	
}

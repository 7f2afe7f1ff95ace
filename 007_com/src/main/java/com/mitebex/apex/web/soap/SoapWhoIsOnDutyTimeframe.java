/*
 * Wraps one coverage timeframe as a SOAP timeframe whose schedule for a date range sits in exactly
 * one of three arrays. The constructor asks the timeframe for its schedule between the range's
 * start and end dates. It then wraps that schedule as a one-time, holiday or recurring shift,
 * depending on the schedule kind, and the other two arrays stay empty.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.DateRange;

import java.util.ArrayList;
import java.util.Collection;

public class SoapWhoIsOnDutyTimeframe {

	SoapWhoIsOnDutyOneTimeShift[] oneTimeShift;
	SoapWhoIsOnDutyRecurrenceShift[] recurringShift;
	SoapWhoIsOnDutyHolidayShift[] holidayShift;
	
	public SoapWhoIsOnDutyTimeframe(CoverageTimeframe timeframe,
			DateRange dateRange,			
			TimeZone gmtTimeZone){
		

		Collection<SoapWhoIsOnDutyOneTimeShift> oneTimeShift = new ArrayList<SoapWhoIsOnDutyOneTimeShift>();	
		Collection<SoapWhoIsOnDutyRecurrenceShift> repeatingShift = new ArrayList<SoapWhoIsOnDutyRecurrenceShift>();
		Collection<SoapWhoIsOnDutyHolidayShift> holidayShift = new ArrayList<SoapWhoIsOnDutyHolidayShift>();
		
	    
		// One-time is checked first, then holiday container, and anything else counts as
		// recurring, so a timeframe flagged as both one-time and holiday container becomes a
		// one-time shift.
		if (timeframe.isOneTimeSchedule()) {
			oneTimeShift.add(new SoapWhoIsOnDutyOneTimeShift (
		    			timeframe.getScheduleForRange(dateRange.getStartDate(), dateRange.getEndDate())));
		} else if (timeframe.isHolidayContainerSchedule()) {
			holidayShift.add(new SoapWhoIsOnDutyHolidayShift (
	    			timeframe.getScheduleForRange(dateRange.getStartDate(), dateRange.getEndDate())));					
		} else {
			// Only the recurring shift also gets the date range, which it uses to pick the site
			// holidays active in that range.
			repeatingShift.add(new SoapWhoIsOnDutyRecurrenceShift(
	    			timeframe.getScheduleForRange(dateRange.getStartDate(), dateRange.getEndDate()),
	    			dateRange,
	    			gmtTimeZone));				
		}
		
		// These zero-length typed arrays only give toArray the element type, so unused shift kinds
		// end up as empty arrays, not null.
		SoapWhoIsOnDutyOneTimeShift [] one = new SoapWhoIsOnDutyOneTimeShift[0];
		SoapWhoIsOnDutyRecurrenceShift [] repeating = new SoapWhoIsOnDutyRecurrenceShift[0];
		SoapWhoIsOnDutyHolidayShift [] holiday = new SoapWhoIsOnDutyHolidayShift[0];
		
		this.oneTimeShift = oneTimeShift.toArray(one);
		this.recurringShift = repeatingShift.toArray(repeating);
		this.holidayShift = holidayShift.toArray(holiday);

	}


	public SoapWhoIsOnDutyOneTimeShift[] getOneTimeShift() {
		return oneTimeShift;
	}

	public void setOneTimeShift(SoapWhoIsOnDutyOneTimeShift[] one_time_shift) {
		this.oneTimeShift = one_time_shift;
	}

	public SoapWhoIsOnDutyRecurrenceShift[] getRecurringShift() {
		return recurringShift;
	}

	public void setRecurringShift(SoapWhoIsOnDutyRecurrenceShift[] recurring_shift) {
		this.recurringShift = recurring_shift;
	}

	public SoapWhoIsOnDutyHolidayShift[] getHolidayShift() {
		return holidayShift;
	}

	public void setHolidayShift(SoapWhoIsOnDutyHolidayShift[] holiday_shift) {
		this.holidayShift = holiday_shift;
	}
	
}

/*
 * Turns a group's coverage timeframes into an array of schedules, keeping only those that fall
 * inside a requested date range. One-time and holiday-container timeframes are tested by
 * overlapping their fixed start and end dates. All other timeframes are tested by asking their
 * repeating pattern for occurrences within the range. The array follows the iteration order of the
 * group's set.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRangeImpl;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.time.RepeatingPattern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

public class SoapScheduleList
{
	public SoapScheduleList(Group group, DateRange requestedRange,
			TimeZone gmtTimeZone) {
		Set<CoverageTimeframe> schedules = group.getSchedules();
		Collection<SoapSchedule> scheduleList = new ArrayList<SoapSchedule>();
		for(CoverageTimeframe timeframe : schedules){
			// A fixed-date timeframe is kept only if its overlap with the requested range has a
			// positive duration. A timeframe that merely touches the range, or lies outside it,
			// gives zero and is skipped.
			if(timeframe.isOneTimeSchedule()||timeframe.isHolidayContainerSchedule()){
				DateRange timeframeDateRange = new DateRangeImpl();
				timeframeDateRange.setStartDate(timeframe.getStartDate());
				timeframeDateRange.setEndDate(timeframe.getEndDate());
				DateRange intersection = requestedRange.intersection(timeframeDateRange);
				boolean addSchedule =(intersection.getDuration()>0)?true:false;
				if(addSchedule){
					// The schedule is given the whole requested range, not the intersection.
					scheduleList.add(new SoapSchedule(timeframe, requestedRange, gmtTimeZone));
				}
			}else{
				boolean addSchedule = false;
				// This branch assumes any other timeframe has a repeating pattern. The cast fails
				// if that object is some other type.
				RepeatingPattern pattern = (RepeatingPattern)timeframe.getRepeatingPattern();
				// The timeframe is kept if the pattern yields at least one date range inside the
				// requested range.
				Collection<DateRange> ranges = pattern.getDateRanges(requestedRange);
				if(!ranges.isEmpty())
					addSchedule = true;
				if(addSchedule){
					scheduleList.add(new SoapSchedule(timeframe, requestedRange, gmtTimeZone));
				}
			}
			
		}
		// Passing an empty typed array lets toArray allocate a SoapSchedule array of the right
		// size. When nothing matches, the result is an empty array rather than null.
		SoapSchedule[] sch = new SoapSchedule[0];
		schedule = scheduleList.toArray(sch);
	}
	SoapSchedule[] schedule;

	public SoapSchedule[] getSchedule() {
		return schedule;
	}

	public void setSchedule(SoapSchedule[] soapSchedule) {
		 schedule=soapSchedule;
	}
}

/*
 * Pairs a date range with the schedule it belongs to and orders such pairs by start date, then end
 * date, then schedule name. The nested comparator and the instance compareTo apply the same
 * three-key order, so sorting by either gives the same result. The comparator reports a null
 * argument as a ClassCastException carrying a logged message, while compareTo does no null check.
 */
package com.mitebex.apex.web.wrappers;

import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.foundation.log.LogProxy;

import java.util.Comparator;

public class ScheduleDateRangeWrapper {

	public static class ScheduleDateRangeWrapperComparator implements
			Comparator<ScheduleDateRangeWrapper> {
		@Override
		public int compare(ScheduleDateRangeWrapper wrapper1,
				ScheduleDateRangeWrapper wrapper2) {
			// Both wrappers must be non-null, and each needs a date range with non-null dates and
			// a schedule with a non-null name, or a NullPointerException follows.
			if ((wrapper1 != null) && (wrapper2 != null)) {
				int startCompare = wrapper1.getDateRange().getStartDate().compareTo(wrapper2.getDateRange().getStartDate());
				if (startCompare < 0) {
					return startCompare;
				}
				if (startCompare > 0) {
					return startCompare;
				}
				int endCompare = wrapper1.getDateRange().getEndDate().compareTo(wrapper2.getDateRange().getEndDate());
				if (endCompare < 0) {
					return endCompare;
				}
				if (endCompare > 0) {
					return endCompare;
				}
				// Tie-break: two wrappers with equal start and end dates are ordered by schedule
				// name, so "Alpha" sorts before "Beta".
				return wrapper1.getSchedule().getName().compareTo(wrapper2.getSchedule().getName());
			}
			throw new ClassCastException(new LogProxy(ScheduleDateRangeWrapperComparator.class).logString(LogMessages.INVALID_SCH_NULL_COMPARE));
		}
	}
	
	private DateRange dateRange;
	
	private CoverageTimeframe schedule;
	
	public ScheduleDateRangeWrapper(DateRange range, CoverageTimeframe schedule) {
		setDateRange(range);
		setSchedule(schedule);
	}
	
	public DateRange getDateRange() {
		return dateRange;
	}
	
	public int compareTo(ScheduleDateRangeWrapper testWrapper) {
		int startCompare = getDateRange().getStartDate().compareTo(testWrapper.getDateRange().getStartDate());
		if (startCompare < 0) {
			return startCompare;
		}
		if (startCompare > 0) {
			return startCompare;
		}
		int endCompare = getDateRange().getEndDate().compareTo(testWrapper.getDateRange().getEndDate());
		if (endCompare < 0) {
			return endCompare;
		}
		if (endCompare > 0) {
			return endCompare;
		}
		return getSchedule().getName().compareTo(testWrapper.getSchedule().getName());
	}
	
	public void setDateRange(DateRange dateRange) {
		this.dateRange = dateRange;
	}

	public CoverageTimeframe getSchedule() {
		return schedule;
	}
	
	public void setSchedule(CoverageTimeframe schedule) {
		this.schedule = schedule;
	}

	/**
	 * Leaves both fields null; set them before comparing, since every comparison dereferences
	 * them.
	 */
	public ScheduleDateRangeWrapper() {
		super();
	}
	
	/**
	 * Each call returns a new comparator, which holds no state.
	 */
	public static Comparator<ScheduleDateRangeWrapper> getComparator() {
		return new ScheduleDateRangeWrapperComparator();
	}

}

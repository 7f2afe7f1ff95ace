/*
 * Combines several one-time coverage schedules of one group into a single weekly view, replacing
 * the single-schedule behavior it inherits. The shift dates and the gap calculation come from the
 * first schedule in the list. Shift presence, completeness and the merged ranges look at every
 * schedule. The inherited single schedule is never set here; only the list is.
 */
package com.mitebex.apex.web.view.schedules;

import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.Group;
import com.mitebex.foundation.utility.JDOMUtility;

import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jdom.Document;
import org.jdom.Element;

public class GroupOneTimeSchedulesCoalesecedWeeklyView extends GroupScheduleCoalesecedWeeklyView
{
	private List<CoverageTimeframe> schedules;
	
	/**
	 * The no-argument super constructor never calls setSchedule, so the time zone comes only from
	 * tz; setSchedules runs first and needs a non-null list.
	 */
	public GroupOneTimeSchedulesCoalesecedWeeklyView(List<CoverageTimeframe> schedules, OrgTimeZone tz, Group group)
	{
		super();
		setSchedules(schedules);
		setOrgTimeZone(tz);
		setGroup(group);
	}
	
	public List<CoverageTimeframe> getSchedules()
	{
		return schedules;
	}
	/**
	 * Stores the list as given; an empty list leaves the shift dates untouched, otherwise the
	 * shift spans the first schedule's start and end dates.
	 */
	public void setSchedules(List<CoverageTimeframe> schedules)
	{
		this.schedules = schedules;
		if (this.getFirstSchedule() != null)
			setShiftDates(this.getFirstSchedule().getStartDate(), this.getFirstSchedule().getEndDate());
	}
	
	
	
	@Override
	public long getScheduleId()
	{
		return -1L;
	}
	
	@Override
	public boolean isOneTimeSchedule()
	{
		return true;
	}
	
	@Override
	public boolean isComplete()
	{
		// True only when every schedule is complete, so an empty list gives true.
		for (CoverageTimeframe schedule : getSchedules())
		{
			if (!schedule.isComplete())
				return false;
		}
		return true;
	}
	
	@Override
	public String getName() 
	{
		return "";
	}
	
	@Override
	public boolean hasShifts()
	{
		// This needs to have at least one period date range.
		for(CoverageTimeframe schedule : getSchedules())
		{
			if (!schedule.getPeriodDateRanges().isEmpty())
				return true;
		}
		return false;
	}
	
	@Override
	public SortedSet<DateRange> getPeriodDateRangesWithGaps()
	{
		// An empty list returns the empty set without calling the normalizer.
		SortedSet<DateRange> ranges = new TreeSet<DateRange>();
		if (getFirstSchedule() == null)
			return ranges;
		// Blow out ALL date ranges from ALL schedules
		for (CoverageTimeframe schedule : getSchedules())
		{
    		// Each schedule's period ranges are folded into the running set by the shared
    		// normalizer, and the returned set is the one kept.
    		ranges = normalizer.addDateRanges(ranges, schedule.getPeriodDateRanges());
		}
		// Gaps are computed by the FIRST schedule.
		return getFirstSchedule().getDateRangesWithGaps(ranges);
	}
	
	@Override
	public String toXML(DateRange shift)
	{
		// Writes only an empty schedule-shift-description root, with none of the coverage or team
		// content the base class writes.
		Element rootEl = new Element("schedule-shift-description");
		
		Document doc = new Document();
		doc.setRootElement(rootEl);

		return JDOMUtility.getXMLOutputter(false).outputString(doc);
	}
	
	private CoverageTimeframe getFirstSchedule()
	{
		// Returns null for an empty list, and every caller here checks for null before using it.
		if (getSchedules().isEmpty())
			return null;
		return getSchedules().get(0);
	}

}

/*
 * Collects every shift that one group member has across several coverage schedules for a weekly
 * view. Each period range is wrapped in a shift view, and the shift views are sorted. The
 * coalesced ranges merge all schedules' period ranges through the normalizer, then let the first
 * schedule insert gaps. Both results are built on first use and cached in fields, so set the
 * schedules and time zone before asking for either. Views sort by recipient display name.
 */
package com.mitebex.apex.web.view.schedules;

import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRangeNormalizer;
import com.mitebex.apex.model.time.DateRangeNormalizerImpl;
import com.mitebex.foundation.utility.JDOMUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jdom.Document;
import org.jdom.Element;

public class GroupScheduleMemberWeeklyView implements Comparable
{
	private final DateRangeNormalizer normalizer = DateRangeNormalizerImpl.getInstance();
	
	private List<CoverageTimeframe> schedules;
	private GroupableRecipient recipient;
	private OrgTimeZone timezone;
	private List<GroupScheduleShiftView> allShifts;
	private SortedSet<DateRange> ranges;
	
	public GroupScheduleMemberWeeklyView()
	{
		super();
	}
	
	public GroupScheduleMemberWeeklyView(GroupableRecipient recipient, Set<CoverageTimeframe> schedules)
	{
		super();
		setRecipient(recipient);
		// The set is copied into a list in its iteration order, which decides which schedule
		// counts as first for the gap calculation.
		setSchedules(schedules);
	}
	
	public GroupScheduleMemberWeeklyView(GroupableRecipient recipient, Set<CoverageTimeframe> schedules, OrgTimeZone tz)
	{
		super();
		setRecipient(recipient);
		setSchedules(schedules);
		setOrgTimeZone(tz);
	}
	
	public GroupableRecipient getRecipient()
	{
		return recipient;
	}
	
	public void setRecipient(GroupableRecipient recipient)
	{
		this.recipient = recipient;
	}
	
	public List<CoverageTimeframe> getSchedules()
	{
		return schedules;
	}
	public void setSchedules(Collection<CoverageTimeframe> schedules)
	{
		// A null collection throws NullPointerException; a new list is made on each call, but
		// cached shifts and ranges are not cleared.
		this.schedules = new ArrayList<CoverageTimeframe>(schedules);
	}
	
	public TimeZone getTimeZone()
	{
		if (this.getOrgTimeZone() != null)
			return this.getOrgTimeZone().getTimeZone();
		return null;
	}
	
	public OrgTimeZone getOrgTimeZone() {
		return timezone;
	}
	public void setOrgTimeZone(OrgTimeZone tz) {
		this.timezone = tz;
	}
	
	public String getRecipientName()
	{
		if (this.getRecipient() == null)
			return null;
		return getRecipient().getDisplayName();
	}
	
	public boolean hasShifts()
	{
		// Forces the shift list to be built and cached.
		return !getAllShifts().isEmpty();
	}
	
	public List<GroupScheduleShiftView> getAllShifts()
	{
		// Built once; a null schedule list caches an empty list.
		if (allShifts == null)
		{
			allShifts = new ArrayList<GroupScheduleShiftView>();
			if (this.getSchedules() != null)
			{
    			for(CoverageTimeframe schedule : getSchedules())
    			{
    				// Each period range becomes one shift view built with the time zone current at
    				// this moment, so a later setOrgTimeZone does not change cached shifts.
    				for (DateRange shift : schedule.getPeriodDateRanges())
    					allShifts.add(new GroupScheduleShiftView(schedule, shift, this.getOrgTimeZone(), schedule.getOwner()));
    			}
				// Sorting uses the shift views' own ordering.
				Collections.sort(allShifts);
			}
		}
		return allShifts;
	}
	
	public SortedSet<DateRange> getCoalescedDateRangesWithGaps()
	{
		if (ranges == null)
		{
			ranges = new TreeSet<DateRange>();
			if (this.getSchedules() != null)
			{
    			// Blow out ALL date ranges from ALL schedules
				for (CoverageTimeframe schedule : getSchedules())
					ranges = normalizer.addDateRanges(ranges, schedule.getPeriodDateRanges());
			}
		}
		
		// Gaps are computed by the first schedule; with no schedules the empty ranges are
		// returned.
		if (this.getSchedules() == null || this.getSchedules().isEmpty())
			return ranges;
		// The cached merged set is passed in on every call, so the first schedule adds gaps afresh
		// each time.
		return this.getSchedules().get(0).getDateRangesWithGaps(ranges);
	}
	
	public String toXML(DateRange shift)
	{
		Element rootEl = new Element("schedule-shift-description");
		
		Element coverageEl = new Element("coverage");
		// Only coverage is written; there is no team section.
		coverageEl.addContent(shift.toDocument(this.getTimeZone()).removeContent());
		rootEl.addContent(coverageEl);
		
		Document doc = new Document();
		doc.setRootElement(rootEl);

		return JDOMUtility.getXMLOutputter(false).outputString(doc);
	}
	
	public int compareTo(Object o)
	{
		if(o == null)
		{
			throw new ClassCastException("Cannot compare to a NULL object.");
		}
		GroupScheduleMemberWeeklyView target = (GroupScheduleMemberWeeklyView)o;
		
		// Both recipients and their display names must be non-null; the order is case-sensitive
		// String ordering.
		return this.getRecipient().getDisplayName().compareTo(target.getRecipient().getDisplayName());
	}
	
}

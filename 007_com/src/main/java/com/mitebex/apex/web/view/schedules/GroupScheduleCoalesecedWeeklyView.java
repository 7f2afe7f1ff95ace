/*
 * Presents one coverage schedule's shift for a group on a weekly schedule page, and renders a
 * shift's coverage and team as an XML description string. Constructors set the schedule, then the
 * shift dates, then the time zone and group when given. A time zone passed in replaces the one
 * taken from the schedule, because it is set afterwards. The shift built by setShiftDates drives
 * the day-overlap checks and sorting. The group decides which coverage-specific vacation
 * replacements appear in the XML.
 */
package com.mitebex.apex.web.view.schedules;

import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.VacationReplacementCategory;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRangeImpl;
import com.mitebex.apex.model.time.DateRangeNormalizer;
import com.mitebex.apex.model.time.DateRangeNormalizerImpl;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacementImpl;
import com.mitebex.apex.model.vacationReplacements.VacationReplacement;
import com.mitebex.foundation.utility.JDOMUtility;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jdom.Document;
import org.jdom.Element;

public class GroupScheduleCoalesecedWeeklyView implements Comparable
{
	/**
	 * Normalizer that merges period date ranges; it is protected so subclasses can merge across
	 * several schedules.
	 */
	protected final DateRangeNormalizer normalizer = DateRangeNormalizerImpl.getInstance();
	
	private CoverageTimeframe schedule;
	private DateRange shift;
	/**
	 * Both calendars start at construction time and hold the shift's start and end only once
	 * setShiftDates runs.
	 */
	private final Calendar startOfShift = Calendar.getInstance();
	private final Calendar endOfShift = Calendar.getInstance();
	private OrgTimeZone timezone;
	private Group group;
	
	public GroupScheduleCoalesecedWeeklyView()
	{
		super();
	}
	
	public GroupScheduleCoalesecedWeeklyView(CoverageTimeframe schedule)
	{
		super();
		// schedule must be non-null; its start and end dates become the shift.
		setSchedule(schedule);
		setShiftDates(schedule.getStartDate(), schedule.getEndDate());
	}
	
	public GroupScheduleCoalesecedWeeklyView(CoverageTimeframe schedule, OrgTimeZone tz)
	{
		super();
		setSchedule(schedule);
		setShiftDates(schedule.getStartDate(), schedule.getEndDate());
		setOrgTimeZone(tz);
	}
	
	public GroupScheduleCoalesecedWeeklyView(CoverageTimeframe schedule, OrgTimeZone tz, Group group)
	{
		super();
		setSchedule(schedule);
		setShiftDates(schedule.getStartDate(), schedule.getEndDate());
		setOrgTimeZone(tz);
		setGroup(group);
	}
	
	
	public CoverageTimeframe getSchedule()
	{
		return schedule;
	}
	
	public void setSchedule(CoverageTimeframe schedule)
	{
		// A null schedule throws NullPointerException on the next line, and the schedule's own
		// time zone always overwrites any set earlier.
		this.schedule = schedule;
		this.setOrgTimeZone(schedule.getTimeZone());
	}
	
	public TimeZone getTimeZone()
	{
		// Returns null when no org time zone is set.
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

	public DateRange getShift()
	{
		return shift;
	}

	public void setShift(DateRange shift)
	{
		this.shift = shift;
	}
	
	public long getScheduleId()
	{
		return getSchedule().getId();
	}
	
	public boolean isOneTimeSchedule()
	{
		return getSchedule().isOneTimeSchedule();
	}
	
	public boolean isHolidaySchedule()
	{
		// Unlike the other schedule accessors, this one tolerates a missing schedule and answers
		// false.
		return getSchedule() != null && getSchedule().isHolidayContainerSchedule();
	}
	
	public boolean isComplete()
	{
		return getSchedule().isComplete();
	}
	
	public String getName() 
	{
		return getSchedule().getName();
	}
	
	public boolean hasShifts()
	{
		return !getSchedule().getPeriodDateRanges().isEmpty();
	}
	
	public SortedSet<DateRange> getPeriodDateRangesWithGaps()
	{
		SortedSet<DateRange> ranges = new TreeSet<DateRange>();
		// Runs the schedule's period ranges through the normalizer before the schedule adds its
		// gaps.
		ranges = normalizer.addDateRanges(ranges, getSchedule().getPeriodDateRanges());
		return getSchedule().getDateRangesWithGaps(ranges);
	}
	
	public boolean hasCoverageOnDay(Date day)
	{
		// The day window runs from midnight of the given date to the next midnight in the JVM's
		// default time zone, so any moment on a date covers that date's 00:00 up to the following
		// 00:00; the shift must already be set.
		Calendar startOfDay = Calendar.getInstance() ;
		startOfDay.setTime(day);
		startOfDay.set(Calendar.HOUR_OF_DAY, 0) ;
		startOfDay.set(Calendar.MINUTE, 0) ;
		startOfDay.set(Calendar.SECOND, 0) ; 
		startOfDay.set(Calendar.MILLISECOND, 0) ;
		
		Calendar endOfDay = (Calendar) startOfDay.clone();
		endOfDay.add(Calendar.DATE, 1);
		
		DateRange dayRange = new DateRangeImpl();
		dayRange.setStartDate(startOfDay.getTime());
		dayRange.setEndDate(endOfDay.getTime());
		
		return getShift().overlaps(dayRange);
	}

    public long getStartDateTime() {
        // Millisecond timestamp of the shift start, read from the calendar that setShiftDates
        // fills.
        return startOfShift.getTime().getTime();
    }

    public long getEndDateTime() {
        return endOfShift.getTime().getTime();
    }
    
    public Team getTeam() {
    	return getSchedule().getWorkerTeam();
    }
	
	public String toXML(DateRange shift)
	{
		// At most this many team members are written; larger teams get a hasMoreMembers marker in
		// place of the rest.
		int membersToShow = 15;
		Element rootEl = new Element("schedule-shift-description");
		
		Element coverageEl = new Element("coverage");
		// The shift's document content is detached with removeContent so JDOM lets it be added
		// under coverage; it is rendered in this view's time zone, which may be null.
		coverageEl.addContent(shift.toDocument(this.getTimeZone()).removeContent());
		rootEl.addContent(coverageEl);
		
		Element teamEl = new Element("team");
		rootEl.addContent(teamEl);
		
		Team team = getTeam();
		// Without a team, the XML still carries an empty team element.
		if (team != null)
		{
			List<GroupableRecipient> members = team.getMembers();
		
			int i = 0;
			Iterator<GroupableRecipient> memberItr = members.iterator();
			
			// i is both the loop bound and the zero-based position passed to the team's delay
			// lookups, shown one-based in order; with 18 members, positions 0 to 14 are written as
			// order 1 to 15.
			while (i < membersToShow && memberItr.hasNext())
			{
				GroupableRecipient member = memberItr.next();
				Element memberEl = new Element("member");
				teamEl.addContent(memberEl);
				
				Element orderEl = new Element("order");
				orderEl.setText(Integer.toString(i+1));
				memberEl.addContent(orderEl);
				
				Element waitEl = new Element("wait");
				waitEl.setText(team.getDelayTimeForPosition(i));
				memberEl.addContent(waitEl);
				
				Element delayEl = new Element("delay");
				delayEl.setText(team.getCumulativeDelayForPosition(i));
				memberEl.addContent(delayEl);
				
				Element nameEl = new Element("name");
				
				// determine if a person is covering out this person
				if (member.getClass().equals(PersonImpl.class) && ((Person)member).hasVacationReplacements(shift))
				{
					// Reached only for members whose class is exactly PersonImpl, not a subclass,
					// and who have vacation replacements during the given shift.
					String replacements = "";
					int replacementsIndex = 0;
					
					Iterator<VacationReplacement> vrIter = ((Person)member).getVacationReplacements(shift).iterator();
					
					while (vrIter.hasNext())
					{
						VacationReplacement vacReplacment = vrIter.next();
						// && binds tighter than ||, so a replacement counts when it is global, or
						// when it is coverage-specific and its coverage equals this view's group;
						// the cast runs only for coverage replacements.
						if (vacReplacment.getType().equals(VacationReplacementCategory.GLOBAL) ||
								vacReplacment.getType().equals(VacationReplacementCategory.COVERAGE) && 
								((CoverageVacationReplacementImpl)vacReplacment).getCoverage().equals(this.getGroup()))
						{
							// Matching names are joined with a comma and space, so two matches
							// give "first, second".
							if (!replacements.isEmpty()) replacements += ", ";
							replacements += vacReplacment.getReplacement().getDisplayName();
						}
						replacementsIndex++;
					}
					
					// With no match, the name element holds the plain display name; otherwise it
					// holds replacement and vacationer child elements instead of text.
					if (StringUtility.isEmptyString(replacements))
					{
						nameEl.setText(member.getDisplayName());
					}
					else
					{
						Element replacementEl = new Element("replacement");
						replacementEl.setText(replacements);
						nameEl.addContent(replacementEl);
						
						Element vacationerEl = new Element("vacationer");
						vacationerEl.setText(member.getDisplayName());
						nameEl.addContent(vacationerEl);
					}
				}
				else
				{
					nameEl.setText(member.getDisplayName());
				}
				memberEl.addContent(nameEl);
				
				Element typeEl = new Element("type");
				typeEl.setText(member.getCategory().getFormattedName());
				memberEl.addContent(typeEl);
				
				i++;
			}
			// Exactly 15 members adds no marker; 16 or more adds one.
			if (members.size() > membersToShow)
			{
				Element memberEl = new Element("hasMoreMembers");
				teamEl.addContent(memberEl);
			}
		}
		
		Document doc = new Document();
		doc.setRootElement(rootEl);

		return JDOMUtility.getXMLOutputter(false).outputString(doc);
	}

	public int compareTo(Object o)
	{
		// A null argument raises ClassCastException rather than NullPointerException.
		if(o == null)
		{
			throw new ClassCastException("Cannot compare to a NULL object.");
		}
		GroupScheduleCoalesecedWeeklyView target = (GroupScheduleCoalesecedWeeklyView)o;
		
		// Ordering follows the shifts, so both views need their shift set.
		return this.getShift().compareTo(target.getShift());
	}

	// Sets the shift time for use by this object
	protected void setShiftDates(Date start, Date end)
	{
		// Set the dates into the calendar to get the times.
		this.startOfShift.setTime(start);
		this.endOfShift.setTime(end);
		
		// The shift range is rebuilt from the same two dates, replacing any earlier shift.
		DateRangeImpl shift = new DateRangeImpl();
		shift.setStartDate(start);
		shift.setEndDate(end);
		
		this.setShift(shift);
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		// Group that toXML matches against coverage-specific vacation replacements.
		this.group = group;
	}
}

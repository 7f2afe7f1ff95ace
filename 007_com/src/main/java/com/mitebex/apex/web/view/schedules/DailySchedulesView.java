/*
 * Describes one day of coverage built from a set of CoverageTimeframe schedules and renders it as
 * XML in three forms: a capped summary, a line-limited expanded listing, and spreadsheet cells.
 * The constructors must set the time zone first, then the schedules, then the day, then the
 * standard hours. The day is truncated to midnight in that zone, and the standard hours are cloned
 * from it. Setting schedules rebuilds the merged shifts set that the coverage checks compare
 * against the standard hours. The renderers walk each schedule's date ranges, team members and
 * matching vacation replacements. toXMLForExcel leaves the next free row in excelRowNumber so a
 * caller can continue below it.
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
import com.mitebex.apex.model.vacationReplacements.VacationReplacementImpl;
import com.mitebex.apex.web.wrappers.ScheduleDateRangeWrapper;
import com.mitebex.foundation.utility.JDOMUtility;
import com.mitebex.foundation.utility.StringUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jdom.Attribute;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;

/**
 * Represents daily coverage for a given view.
 * 
 */
public class DailySchedulesView
{
	
	/**
	 * Caps how many schedules toXML() renders; any beyond it only add a hasMoreSchedules marker.
	 */
	private static final int MAX_SCHEDULES = 3;
	/**
	 * Caps members listed per team in toXML(); a larger team gets a hasMoreMembers marker.
	 */
	private static final int MAX_TEAM_MEMBERS = 5;
	/**
	 * Line budget for toXML(boolean); the counter starts at 1, so at most 102 counted lines are
	 * emitted before the limit marker.
	 */
	private static final int MAX_LINES = 103;
	private static final int MAX_TEAM_MEMBERS_EXPANDED_DAILY_SCHEDULE = 100;
	/**
	 * Written unchanged as the ValueType attribute of every spreadsheet cell.
	 */
	private static final int STRING_VALUE_TYPE = 60;
	private Calendar date;
	private List<CoverageTimeframe> schedules;
	private Group group;
	
	/**
	 * Merged period ranges of all schedules, kept in DateRange natural order and rebuilt by
	 * setCoalescedRanges each time schedules are set.
	 */
	private final SortedSet<DateRange> shifts = new TreeSet<DateRange>();
	private final DateRangeNormalizer normalizer = DateRangeNormalizerImpl.getInstance();
	private OrgTimeZone timezone; 
	
	/**
	 * Window that coverage is judged against, and that the expanded and spreadsheet renderers use
	 * to select ranges and vacation replacements; by default it runs from midnight to the next
	 * midnight.
	 */
	private DateRange standardHours;
	/**
	 * Row after the last cell written by toXMLForExcel; stays 0 until that method runs.
	 */
	private int excelRowNumber = 0;
	
	
	/**
	 * Leaves date, schedules and standard hours null, so hasSchedules is false, isGap is true and
	 * getDay would throw NullPointerException.
	 */
	public DailySchedulesView() { }
	
	public DailySchedulesView(final Group group) {
		this.setGroup(group);
	}
	
	/**
	 * The time zone comes from whichever schedule the set yields first; with an empty set it stays
	 * null and the day is computed in the JVM default zone.
	 */
	public DailySchedulesView(final Date date, final Set<CoverageTimeframe> schedules)
	{
		if(!schedules.isEmpty()) {
			this.setOrgTimeZone(schedules.iterator().next().getTimeZone());
		}
		this.setSchedules(schedules);
		this.setDate(date);
		this.setDefaultStandardHours();
	}
	
	public DailySchedulesView(final Date date, final Set<CoverageTimeframe> schedules, final OrgTimeZone tz)
	{
		this.setOrgTimeZone(tz);
		this.setSchedules(schedules);
		this.setDate(date);
		this.setDefaultStandardHours();
	}

	public DailySchedulesView(final Date date, final Set<CoverageTimeframe> schedules, final OrgTimeZone tz, final Group group)
	{
		this.setOrgTimeZone(tz);
		this.setSchedules(schedules);
		this.setDate(date);
		this.setDefaultStandardHours();
		this.setGroup(group);
	}
	
	/**
	 * False for both a null and an empty schedule list.
	 */
	public boolean hasSchedules() 
	{
		if (schedules != null && !schedules.isEmpty())
		{
			return true;
		}
		
		return false;
	}
	public boolean hasNoCoverage() 
	{
		return !this.hasSchedules();
	}
	
	public TimeZone getTimeZone()
	{
		if (this.getOrgTimeZone() != null)
		{
			return this.getOrgTimeZone().getTimeZone();
		}
		else
		{
			return null;
		}
	}
	
	public OrgTimeZone getOrgTimeZone() 
	{
		return timezone;
	}

	public void setOrgTimeZone(final OrgTimeZone timezone)
	{
		this.timezone = timezone;
	}

	/**
	 * Returns true at the first merged shift that contains or equals the standard hours; without
	 * schedules, or when no shift spans them, it is false.
	 */
	public boolean hasFullCoverage() 
	{
		if (this.hasSchedules())
		{
			Iterator i = this.getShifts().iterator();
			DateRange next = null;
			while (i.hasNext()) 
			{
				next = (DateRange)i.next();
				if (next.contains(this.getStandardHours()) || next.equals(this.getStandardHours()))
				{
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Partial means there are schedules and at least one merged shift, yet no shift spans the
	 * whole standard hours.
	 */
	public boolean hasPartialCoverage() 
	{
		if (this.hasSchedules() && !this.hasFullCoverage() && this.getShifts().size() > 0)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * A view with no date, such as one made by the no-arg or group-only constructor, marks a gap
	 * day.
	 */
	public boolean isGap() 
	{
		if (date == null)
		{
			return true;
		}
		return false;
	}

	public List<CoverageTimeframe> getSchedules() 
	{
		return schedules;
	}
	
	/**
	 * Copies the set into a list in the set's iteration order, then recomputes the shifts so the
	 * coverage checks stay in step; a null set throws NullPointerException.
	 */
	public void setSchedules(final Set<CoverageTimeframe> scheduleSet)
	{
		this.schedules = new ArrayList<CoverageTimeframe>(scheduleSet);
		this.setCoalescedRanges();
	}

	/**
	 * Day of month in the calendar's own time zone.
	 */
	public int getDay()
	{
		return date.get(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * Earliest start over all schedules; null when there are none.
	 */
	public Date getStartDate()
	{
		Date start = null;
		for (final CoverageTimeframe schedule : this.getSchedules()) 
		{
		    if (start == null || schedule.getStartDate().before(start))
		    {
		        start = schedule.getStartDate();
		    }
		}
		return start;
	}

	/**
	 * Latest end over all schedules; null when there are none.
	 */
	public Date getEndDate()
	{
		Date end = null;
		for (final CoverageTimeframe schedule : this.getSchedules()) 
		{
		    if (end == null || schedule.getEndDate().after(end))
		    {
		        end = schedule.getEndDate();
		    }
		}
		return end;
	}

	public Calendar getDate() 
	{
		return date;
	}
	
	public long getDateInMillis() 
	{
		return date.getTime().getTime();
	}

	/**
	 * Truncates the caller's Calendar in place, so that object is changed too; standard hours are
	 * not recomputed and keep pointing at the earlier day.
	 */
	public void setDate(Calendar date) 
	{
		this.date = date;
		this.date.set(Calendar.HOUR_OF_DAY, 0);
		this.date.set(Calendar.MINUTE, 0);
		this.date.set(Calendar.SECOND, 0);
		this.date.set(Calendar.MILLISECOND, 0);
	}
	
	private SortedSet<DateRange> getShifts() 
	{
		return shifts;
	}
	
	/**
	 * Clears and rebuilds the shifts by feeding each schedule's sorted period ranges, together
	 * with the ranges gathered so far, to the normalizer and adding its result.
	 */
	private void setCoalescedRanges()
	{
		this.shifts.clear();
		for (final CoverageTimeframe schedule : this.getSchedules()) 
		{
			final SortedSet<DateRange> shiftSet = new TreeSet<DateRange>();
			for (final DateRange shift : schedule.getPeriodDateRanges()) 
			{
			    shiftSet.add(shift);
			}
			this.shifts.addAll(this.normalizer.addDateRanges(this.shifts, shiftSet));
		}
	}
	
	/**
	 * The zone is set before setTime so that the fields zeroed below give midnight in the
	 * organisation's zone rather than in the JVM default.
	 */
	private void setDate(final Date dateStamp) 
	{
		this.date = Calendar.getInstance();
		if (getTimeZone() != null) {
			this.date.setTimeZone(getTimeZone());
		}
		this.date.setTime(dateStamp);
		this.date.set(Calendar.HOUR_OF_DAY, 0);
		this.date.set(Calendar.MINUTE, 0);
		this.date.set(Calendar.SECOND, 0);
		this.date.set(Calendar.MILLISECOND, 0);
	}
	
	private void setDefaultStandardHours()
	{
		// Cloned so the standard hours never share the date's Calendar; the extra zeroing keeps
		// the start at midnight even if date was set some other way.
		final Calendar cal = (Calendar)date.clone();
		
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		DateRangeImpl range = new DateRangeImpl();
		
		range.setStartDate(cal.getTime());
		
		// Adding one calendar day keeps wall-clock midnight, so on a daylight-saving change day
		// the window lasts 23 or 25 hours.
		cal.add(Calendar.DATE, 1);
		range.setEndDate(cal.getTime());
		
		this.setStandardHours(range);
	}
	
	public DateRange getStandardHours() 
	{ return standardHours; }

	public void setStandardHours(DateRange standardHours) 
	{ this.standardHours = standardHours; }

	/**
	 * Replaces the standard hours with a new range from start lasting the given milliseconds, e.g.
	 * 08:00 with 32400000 gives 08:00 to 17:00.
	 */
	public void setStandardHours(Date start, long durationInMillis) 
	{
		this.standardHours = new DateRangeImpl();
		this.standardHours.setStartDate(start);
		this.standardHours.setDuration(durationInMillis);
	}
	
	public String toXML()
	{
		 // Summary rendering: only the first three schedules in list order, each contributing one
		 // schedule element per range it has within the span of all schedules.
		 int maxSchedules = DailySchedulesView.MAX_SCHEDULES;

		 Element rootEl = new Element("daily-schedules");

		 // Generate XML out of schedules
		 List<CoverageTimeframe> schedules = this.getSchedules();
		 Iterator<CoverageTimeframe> schedIterator = schedules.iterator();
		 for (int schedIndex = 0; (schedIndex < maxSchedules) && schedIterator.hasNext(); schedIndex++)
		 {
			 CoverageTimeframe schedule = schedIterator.next();
			 // The span runs from the earliest start to the latest end of all schedules and is
			 // recomputed on every pass, not limited to the standard hours.
			 Collection<DateRange> ranges = schedule.getDateRanges(this.getStartDate(), this.getEndDate());
			 for (DateRange range : ranges)
			 {
				 Element scheduleEl = new Element("schedule");
				 rootEl.addContent(scheduleEl);

				 Element coverageEl = new Element("coverage");
				 scheduleEl.addContent(coverageEl);

				 // removeContent detaches the children of the range's own root, which JDOM
				 // requires before they can be re-parented under coverage.
				 coverageEl.addContent(range.toDocument(this.getTimeZone()).removeContent());

				 Element teamEl = new Element("team");
				 scheduleEl.addContent(teamEl);

				 Team team = schedule.getWorkerTeam();
				 if (team != null)
				 {
					 int maxTeamMembers = DailySchedulesView.MAX_TEAM_MEMBERS;

					 Element teamNameEl = new Element("team-name");
					 teamNameEl.setText(team.getDisplayName());
					 teamEl.addContent(teamNameEl);

					 List<GroupableRecipient> members = team.getMembers();
					 Iterator<GroupableRecipient> iterator = members.iterator();
					 // The zero-based index looks up the wait and delay for that escalation
					 // position, while order shows it one-based.
					 for (int index = 0; (index < maxTeamMembers) && iterator.hasNext(); index++)
					 {
						 GroupableRecipient member = iterator.next();
						 Element memberEl = new Element("member");
						 teamEl.addContent(memberEl);

						 //order
						 Element orderEl = new Element("order");
						 orderEl.setText(Integer.toString(index + 1));
						 memberEl.addContent(orderEl);

						 //wait;
						 Element waitEl = new Element("wait");
						 waitEl.setText(team.getDelayTimeForPosition(index));
						 memberEl.addContent(waitEl);
						 //delay;
						 Element delayEl = new Element("delay");
						 delayEl.setText(team.getCumulativeDelayForPosition(index));
						 memberEl.addContent(delayEl);

						 //name
						 memberEl.addContent(this.getNameWithVacationReplacements(member));

						 //type
						 Element typeEl = new Element("type");
						 typeEl.setText(member.getCategory().getFormattedName());
						 memberEl.addContent(typeEl);
					 }
					 if (members.size() > maxTeamMembers)
					 {
						 Element hasMoreEl = new Element("hasMoreMembers");
						 teamEl.addContent(hasMoreEl);
					 }
				 }
			 }
		 }
		 // Compares the schedule count, not the number of ranges rendered, against the cap.
		 if (schedules.size() > maxSchedules)
		 {
			 Element hasMoreEl = new Element("hasMoreSchedules");
			 rootEl.addContent(hasMoreEl);
		 }

		 // Return XML.
		 Document document = new Document();
		 document.setRootElement(rootEl);
		 return JDOMUtility.getXMLOutputter(false).outputString(document);
	 }
	
	
	/**
	 * toXML() allowing to expand the daily schedule
	 * @param expandedDailySchedule
	 * @return String 
	 */
	
	public String toXML(boolean expandedDailySchedule)
	{
		
		// Expanded rendering: the line counter is raised by each coverage line, team name and
		// member, and rendering stops once it reaches the limit.
		boolean containsRotationTeam = false;
		int maxLines = DailySchedulesView.MAX_LINES;
		int lines = 1;
		 Element rootEl = new Element("daily-schedules");
		 // Generate XML out of schedules
		 List<CoverageTimeframe> schedules = this.getSchedules();		 
		 List<ScheduleDateRangeWrapper> scheduleDateRangeWrappers = new ArrayList<ScheduleDateRangeWrapper>();
		 
		Iterator<CoverageTimeframe> schedIterator = schedules.iterator();
		// The counter does not move in this loop, so every schedule is collected; the loop also
		// records whether any worker team is a rotation.
		while ((lines < maxLines) && schedIterator.hasNext())
		{
			 CoverageTimeframe schedule = schedIterator.next();
			 if(schedule.getWorkerTeam() != null) {
				 if(schedule.getWorkerTeam().isRotation())
					 containsRotationTeam = true;
			 }
			 
			 // Only ranges inside the standard hours are taken, unlike toXML(), which uses the
			 // whole schedule span.
			 Collection<DateRange> ranges = schedule.getDateRanges(this.getStandardHours().getStartDate(), this.getStandardHours().getEndDate());
			 for (DateRange range : ranges)
			 {
				 ScheduleDateRangeWrapper wrapper = new ScheduleDateRangeWrapper(range, schedule);
				 scheduleDateRangeWrappers.add(wrapper);
			 }
		 }
		 
		 if( containsRotationTeam ) {
			 Element rotationEl = new Element("daily-schedule-contains-rotation");
			 rootEl.addContent(rotationEl);
		 }
		 
		 // Sorting by the wrapper comparator interleaves ranges from different schedules before
		 // any are emitted.
		 Collections.sort (scheduleDateRangeWrappers, ScheduleDateRangeWrapper.getComparator());
		 
		 Iterator<ScheduleDateRangeWrapper> dateRangeIterator = scheduleDateRangeWrappers.iterator();
		 while (dateRangeIterator.hasNext() && (lines < maxLines))
		 {
			 ScheduleDateRangeWrapper wrapper = dateRangeIterator.next();
			 DateRange range = wrapper.getDateRange();
			 Element scheduleEl = new Element("schedule");
			 rootEl.addContent(scheduleEl);
			 
			 Element coverageEl = new Element("coverage");
			 scheduleEl.addContent(coverageEl);
			 coverageEl.addContent(range.toDocument(this.getTimeZone()).removeContent());

			 // Example: one range with a three-member team moves the counter from 1 to 2 here, to
			 // 3 for the team name and to 6 after the members.
			 lines++;
			 
			 Element teamEl = new Element("team");
			 scheduleEl.addContent(teamEl);

			 Team team = wrapper.getSchedule().getWorkerTeam();
			 
			 // When the budget runs out right after the coverage line, the team element is left
			 // empty.
			 if ((lines < maxLines) && (team != null))
			 {
				 int maxTeamMembers = DailySchedulesView.MAX_TEAM_MEMBERS_EXPANDED_DAILY_SCHEDULE;

				 Element teamNameEl = new Element("team-name");
				 teamNameEl.setText(team.getSubTargetName());
				 lines++;
				 teamEl.addContent(teamNameEl);

				 List<GroupableRecipient> members = team.getMembers();
				 Iterator<GroupableRecipient> iterator = members.iterator();
				 
				 int replacementNumber = 0; 
				 Element temporaryReplacementsE1 = new  Element("temporary-replacements");
				 
				 int index = 0;
				 // Stops at 100 members or when the line budget is used up, whichever comes first.
				 while ((lines < maxLines) && (index < maxTeamMembers) && iterator.hasNext())
				 {
					 GroupableRecipient member = iterator.next();
					 Element memberEl = new Element("member");
					 teamEl.addContent(memberEl);

					 //delay;
					 Element delayEl = new Element("delay");
					 delayEl.setText(team.getCumulativeDelayForPosition(index));
					 memberEl.addContent(delayEl);

					 //type
					 Element typeEl = new Element("type");
					 typeEl.setText(member.getCategoryName());
					 memberEl.addContent(typeEl);

					 //name
					 Element nameEl = new Element ("name");
					 nameEl.setText(member.getDisplayName());
					 memberEl.addContent(nameEl);
					 
					 // Exact class comparison, so only PersonImpl instances are checked for
					 // replacements, not subclasses of it.
					 if (member.getClass().equals(PersonImpl.class) && ((Person) member).hasVacationReplacements(standardHours)){
						 // Copied into a list and sorted by replacement period so replacements
						 // appear in time order.
						 List<VacationReplacement> vacationReplacementList= new ArrayList<VacationReplacement>(((Person) member).getVacationReplacements(standardHours));
						 Collections.sort(vacationReplacementList, VacationReplacementImpl.getPeriodComparator());
						 Iterator<VacationReplacement> vacIterator = vacationReplacementList.iterator();
						 int i = 0;
						 while (vacIterator.hasNext())
						 {
							 VacationReplacement vacReplacment = vacIterator.next();
							 
							 // Keeps global replacements and coverage replacements whose coverage
							 // equals this view's group; with a null group only global ones pass.
							 if( vacReplacment.getType().equals(VacationReplacementCategory.GLOBAL) ||
									( vacReplacment.getType().equals(VacationReplacementCategory.COVERAGE) &&
											 ((CoverageVacationReplacementImpl) vacReplacment).getCoverage().equals(this.getGroup()))){
								 
								 DateRange vacReplacmentRange = vacReplacment.getReplacementPeriod();

								 // Only replacements overlapping the current range are shown, with
								 // the intersection as the period; e.g. range 08:00–17:00 and
								 // absence 12:00–20:00 give 12:00–17:00.
								 if( vacReplacmentRange.overlaps(range) ) {
									 
									 Element temporaryReplacementE1 = new Element("temporary-replacement");
									 temporaryReplacementsE1.addContent(temporaryReplacementE1);
									 Element replacementPeriodEl = new Element("replacement-period");
									 temporaryReplacementE1.addContent(replacementPeriodEl);
									 replacementPeriodEl.addContent(range.intersection(vacReplacmentRange).toDocument(this.getTimeZone()).removeContent());
									 Element replacementContentE1 = new Element("replacement-content");
									 temporaryReplacementE1.addContent(replacementContentE1);
									 Element delayE1 = new Element("delay");
									 replacementContentE1.addContent(delayE1);
									 // The replacement inherits the cumulative delay of the absent
									 // member's position.
									 delayE1.setText(team.getCumulativeDelayForPosition(index));
									 Element typeE2 = new Element("type");
									 typeE2.setText(vacReplacment.getReplacement().getCategoryName());
									 replacementContentE1.addContent(typeE2);
									 Element vacationReplacement = new Element ("vacation-replacement");
									 replacementContentE1.addContent(vacationReplacement);
									 	Element replacement = new Element ("replacement");
										replacement.setText(vacReplacment.getReplacement().getDisplayName());
										vacationReplacement.addContent(replacement);
										
										Element forElement = new Element ("vacation-replacement-for");
											Element i18nFor = new Element ("text");
											// The text is placed in the i18n namespace so it can
											// be translated later in the rendering pipeline.
											i18nFor.setText("for");
											i18nFor.setNamespace(Namespace.getNamespace("i18n", "http://apache.org/cocoon/i18n/2.1"));
											forElement.addContent(i18nFor);
										vacationReplacement.addContent(forElement);
										
										Element vacationer = new Element ("daily-schedule-vacationer");
										vacationer.setText(member.getDisplayName());
										vacationReplacement.addContent(vacationer);
										// Replacement entries do not use up the line budget; only
										// the member line counted below does.
										replacementNumber++;
								 }
							 }
							 i++;
						 }
					 } 
					 
					 lines ++;
					 index++;
				 }
				 // The replacements block is attached only when at least one was written, and its
				 // header is appended after the entries.
				 if( replacementNumber > 0 ) {
					 scheduleEl.addContent(temporaryReplacementsE1);
					 Element temporaryReplacementsHeaderE1 = new  Element("temporary-replacements-header");
					 Element i18nHeader = new Element ("text");
					 i18nHeader.setText("Temporary Replacements");
					 i18nHeader.setNamespace(Namespace.getNamespace("i18n", "http://apache.org/cocoon/i18n/2.1"));
					temporaryReplacementsHeaderE1.addContent(i18nHeader);
					temporaryReplacementsE1.addContent(temporaryReplacementsHeaderE1);
				 }
			 }
		 }
		 // Reaching the budget adds a translatable notice pointing to the spreadsheet export.
		 if (lines >= maxLines)
		 {
			 Element hasMoreEl = new Element("line-limit");
			 Element i18n = new Element ("text");
			 i18n.setNamespace(Namespace.getNamespace("i18n", "http://apache.org/cocoon/i18n/2.1"));
			 i18n.setText("Export to Excel spreadsheet to see all Schedules");
			 hasMoreEl.addContent(i18n);
			 rootEl.addContent(hasMoreEl);
		 }

		 // Return XML.
		 Document document = new Document();
		 document.setRootElement(rootEl);
		 return JDOMUtility.getXMLOutputter(false).outputString(document);
	 }
	
	
	/**
	 * Generate XML document oriented to generate Excel output 
	 * @param rowNumber
	 * @param colNumber
	 */
	public String toXMLForExcel(int rowNumber, int colNumber) {
		 // Spreadsheet rendering with no line or member limits; every cell goes in column col, one
		 // row per cell, starting at rowNumber.
		 int row = rowNumber;
		 int col = colNumber;
		 
		 // Generate XML out of schedules
		 List<CoverageTimeframe> schedules = this.getSchedules();		 
		 List<ScheduleDateRangeWrapper> scheduleDateRangeWrappers = new ArrayList<ScheduleDateRangeWrapper>();
		 
		Iterator<CoverageTimeframe> schedIterator = schedules.iterator();
		while (schedIterator.hasNext())
		{
			 CoverageTimeframe schedule = schedIterator.next();
			 // Like the expanded view, only ranges inside the standard hours are taken, then
			 // sorted by the wrapper comparator.
			 Collection<DateRange> ranges = schedule.getDateRanges(this.getStandardHours().getStartDate(), this.getStandardHours().getEndDate());
			 for (DateRange range : ranges){
				 ScheduleDateRangeWrapper wrapper = new ScheduleDateRangeWrapper(range, schedule);
				 scheduleDateRangeWrappers.add(wrapper);
			 }
		}
		 
		 Collections.sort (scheduleDateRangeWrappers, ScheduleDateRangeWrapper.getComparator());
		 
		 Iterator<ScheduleDateRangeWrapper> dateRangeIterator = scheduleDateRangeWrappers.iterator();
		 Element root = new Element("Content");
      	 root.setNamespace(Namespace.getNamespace("gmr", "http://www.gnome.org/gnumeric/v7"));
      	 root.setAttribute(new Attribute("Monhtly-Schedule", String.valueOf(true)));
      	 
      	 SimpleDateFormat formatter = new SimpleDateFormat();
      	 formatter.applyPattern ("MMMM d yyyy");
      	 
      	 // The title cell shows the date formatted in the date's own time zone.
      	 Calendar cal = (Calendar) this.getDate().clone();
      	 formatter.setTimeZone(cal.getTimeZone());
      	 
      	 root.addContent(this.createGMRCell(row, col, formatter.format(cal.getTime()), true));
      	 row ++;
		 while (dateRangeIterator.hasNext())
		 {
			 ScheduleDateRangeWrapper wrapper = dateRangeIterator.next();
			 
			 DateRange range = wrapper.getDateRange();
			 
			 SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.US);
			 df.setTimeZone(this.getTimeZone());
			 
			 // Heading cell such as "Team (08:00 - 17:00)", times in the view's zone; without a
			 // worker team the name part is empty.
			 root.addContent(this.createGMRCell(row, col, (wrapper.getSchedule().getWorkerTeam() != null ? wrapper.getSchedule().getWorkerTeam().getDisplayName() : "")+
					 " ("+
					 df.format(range.getStartDate())+
					 " - "+
					 df.format(range.getEndDate())+
					 ")", false));
			 row++;
			 // Fixed column-heading row placed before each team's members.
			 root.addContent(this.createGMRCell(row, col, "Esc, Name", false));
			 row++;
			 Team team = wrapper.getSchedule().getWorkerTeam();
			 if(team != null) {
				 List<GroupableRecipient> members = team.getMembers();
				 Iterator<GroupableRecipient> iterator = members.iterator();
				 int index  = 0;
				 while (iterator.hasNext()){
					 GroupableRecipient member = iterator.next();
					 
					 Element nameWithVacationReps = this.getNameWithVacationReplacements(member);
					 String displayName = "";
					 // Empty text means the name element holds replacement and vacationer
					 // children, giving e.g. "A, B for (C)"; otherwise its text is the plain name.
					 if(StringUtility.isEmptyString(nameWithVacationReps.getText())){
						 displayName = nameWithVacationReps.getChild("replacement").getText() + " for (" + nameWithVacationReps.getChild("vacationer").getText() +")";
					 }else{
						 displayName = nameWithVacationReps.getText();
					 }
					 
					 // Each member cell reads "delay, name", with the delay for that member's
					 // position.
					 root.addContent(this.createGMRCell(row, col, team.getCumulativeDelayForPosition(index) + ", "+ displayName, false));
					 row++;
					 index++;
				 }
			 }
		 }
		 
		 // Stores the next free row so a caller can place the next day's cells below this one.
		 this.setExcelRowNumber(row);
		 // Return XML.
		 Document document = new Document();
		 document.setRootElement(root);
		 return JDOMUtility.getXMLOutputter(false).outputString(document);
	}
	
	/**
	 * Generates a JDOM Element oriented to build Excel content
	 * @param content
	 */
	private Element createGMRCell (final int row,
								   final int col,
								   final String content,
								   final boolean applyStyle) {
		// Builds one gnumeric Cell with ValueType, Row and Col attributes, plus Title when styled,
		// and the content as text.
		Element cell = new Element("Cell");
		cell.setNamespace(Namespace.getNamespace("gmr", "http://www.gnome.org/gnumeric/v7"));
		List<Attribute> attributes = new ArrayList<Attribute>();
		Attribute attr = new Attribute ("ValueType", String.valueOf(DailySchedulesView.STRING_VALUE_TYPE));
		attributes.add(attr);
		
		Attribute rowAttr = new Attribute ("Row", String.valueOf(row));
		attributes.add(rowAttr);
		
		Attribute colAttr = new Attribute ("Col", String.valueOf(col));
		attributes.add(colAttr);
		
		if(applyStyle){
			Attribute isTitle = new Attribute ("Title", String.valueOf(true));
			attributes.add(isTitle);
		}
		
		cell.setAttributes(attributes);
		cell.addContent(content);
		return cell;
	}

	/**
	 * Returns a name element holding either the member's display name as text or, when matching
	 * replacements exist, replacement and vacationer children with no text. Replacements are
	 * filtered only by type and group, not by overlap with a range, and are kept in the order
	 * returned.
	 */
	private Element getNameWithVacationReplacements(GroupableRecipient member) {
		Element nameEl = new Element ("name");
		
		if (member.getClass().equals(PersonImpl.class) && ((Person) member).hasVacationReplacements(standardHours)){
			String vacationInfo = "";
			Iterator<VacationReplacement> vacIterator = ((Person) member).getVacationReplacements(standardHours).iterator();
			int i = 0;
			while (vacIterator.hasNext() )
			{
				VacationReplacement vacReplacment = vacIterator.next();
				
				if( vacReplacment.getType().equals(VacationReplacementCategory.GLOBAL) ||
						( vacReplacment.getType().equals(VacationReplacementCategory.COVERAGE) &&
								((CoverageVacationReplacementImpl) vacReplacment).getCoverage().equals(this.getGroup()))){

					// separate from the replacements already listed
					if (vacationInfo.length() > 0)
					{
						vacationInfo += ", ";
					}
					
					// Replacement names are joined with commas into one string.
					vacationInfo += vacReplacment.getReplacement().getDisplayName();
				}
				i++;
			}
			// When no replacement passed the filter, the element falls back to the plain display
			// name.
			if (StringUtility.isEmptyString(vacationInfo)){
				nameEl.setText(member.getDisplayName());
				return nameEl;
			}
			Element replEl = new Element ("replacement");
			replEl.setText(vacationInfo);
			nameEl.addContent(replEl);
			Element vacEl = new Element ("vacationer");
			vacEl.setText(member.getDisplayName());
			nameEl.addContent(vacEl);
			return nameEl;
		}else{
			nameEl.setText(member.getDisplayName());
			
			return nameEl;
		}
	}

	/**
	 * getter to group object
	 * @return Group
	 */
	public Group getGroup() {
		return group;
	}

	/**
	 * setter to group object
	 * @param group
	 */
	public void setGroup(Group group) {
		this.group = group;
	}

	public int getExcelRowNumber() {
		return excelRowNumber;
	}

	public void setExcelRowNumber(int excelRowNumber) {
		this.excelRowNumber = excelRowNumber;
	}
	
}

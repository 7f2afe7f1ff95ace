/*
 * Builds a one-day view of coverage schedules and renders it as XML for on-screen display or as
 * Gnumeric spreadsheet cells. Constructors that take a date and a schedule set run in a fixed
 * order. First they set the time zone. Then they store the schedules, which merges their period
 * ranges into the sorted shifts set. Then they cut the day to midnight in that zone. Last they
 * build default standard hours spanning that day, which needs the date already set. Coverage
 * checks compare the merged shifts with the standard hours, and each renderer walks schedule
 * ranges and team members, resolving vacation replacements against the standard hours and the
 * view's group.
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
import com.mitebex.apex.services.MSPUtility;
import com.mitebex.apex.web.wrappers.ScheduleDateRangeWrapper;
import com.mitebex.foundation.utility.JDOMUtility;
import com.mitebex.foundation.utility.StringUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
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

public class DailySchedulesView {

	/**
	 * Sentinel for an unknown login organization; while loginUserOrgId holds it, toXML(boolean,
	 * Long) writes every company name empty.
	 */
	private final static long INVALID_ORG_ID = -1;
	
	// Maximum schedules listed by toXML()
	private final static int MAX_SCHEDULES = 3;
	
	// Maximum team members listed per team by toXML()
	private final static int MAX_TEAM_MEMBERS = 5;
	
	// Maximum lines written by toXML(boolean, Long)
	private final static int MAX_LINES = 103;
	
	// Maximum team members listed per team by toXML(boolean, Long)
	private final static int MAX_TEAM_MEMBERS_EXPANDED_DAILY_SCHEDULE = 100;
	
	// Gnumeric ValueType code that marks a cell as a string
	private final static int STRING_VALUE_TYPE = 60;
	
	private Calendar date;
	private List<CoverageTimeframe> schedules;
	private Group group;
	/**
	 * Union of all schedules' period ranges as merged by the normalizer; being final, it is
	 * cleared and refilled in place by setCoalescedRanges.
	 */
	private final SortedSet<DateRange> shifts = new TreeSet<DateRange>();
	private final DateRangeNormalizer normalizer = DateRangeNormalizerImpl.getInstance();
	private OrgTimeZone timezone;
	/**
	 * Span the day is judged against, by default midnight to the next midnight of date; it also
	 * bounds which ranges toXML(boolean, Long) and toXMLForExcel take from each schedule and which
	 * vacation replacements a person reports.
	 */
	private DateRange standardHours;
	/**
	 * Next free spreadsheet row, written at the end of toXMLForExcel so a caller can place further
	 * cells below it.
	 */
	private int excelRowNumber = 0;
	private long loginUserOrgId = INVALID_ORG_ID ;
	
	/**
	 * Leaves date, schedules and standard hours null; hasSchedules and isGap handle that, but the
	 * renderers need setSchedules and a date first.
	 */
	public DailySchedulesView() {}
	
	public DailySchedulesView(Group group) {
		this.setGroup(group);
	}
	
	public DailySchedulesView(Group group, Long loginUserOrgId) {
		this.setGroup(group);
		setLoginUserOrgId(loginUserOrgId);
	}
	
	/**
	 * The zone comes from whichever schedule the set's iterator yields first; with an empty set it
	 * stays null and the day is cut at midnight in the JVM default zone.
	 */
	public DailySchedulesView(Date date, Set<CoverageTimeframe> schedules) {
		if(!schedules.isEmpty()) {
			setOrgTimeZone(schedules.iterator().next().getTimeZone());
		}
		setSchedules(schedules);
		setDate(date);
		setDefaultStandardHours();
	}
	
	/**
	 * The zone is set before setDate so the midnight cut is made in that zone, and the date is set
	 * before the standard hours, which are built from it.
	 */
	public DailySchedulesView(Date date, Set<CoverageTimeframe> schedules, OrgTimeZone tz) {
		setOrgTimeZone(tz);
		setSchedules(schedules);
		setDate(date);
		setDefaultStandardHours();
	}
	
	public DailySchedulesView(Date date, Set<CoverageTimeframe> schedules, OrgTimeZone tz, Group group) {
		setOrgTimeZone(tz);
		setSchedules(schedules);
		setDate(date);
		setDefaultStandardHours();
		setGroup(group);
	}
    
	/**
	 * A null loginUserOrgId is ignored, so the sentinel stays in place.
	 */
	public DailySchedulesView(Date date, Set<CoverageTimeframe> schedules, OrgTimeZone tz, Group group, Long loginUserOrgId) {
		setOrgTimeZone(tz);
		setSchedules(schedules);
		setDate(date);
		setDefaultStandardHours();
		setGroup(group);
		setLoginUserOrgId(loginUserOrgId);
	}

	public boolean hasSchedules() {
		return (schedules != null && !schedules.isEmpty());
	}
	
	public boolean hasNoCoverage() {
		return !hasSchedules();
	}
	
	public TimeZone getTimeZone() {
		// Null-safe: returns null when no organization time zone has been set.
		return getOrgTimeZone() != null? getOrgTimeZone().getTimeZone() : null;
	}
	
	public OrgTimeZone getOrgTimeZone() {
		return this.timezone;
	}
	
	public void setOrgTimeZone(OrgTimeZone timezone) {
		this.timezone = timezone;
	}
	
	/**
	 * True when one merged shift on its own contains or equals the standard hours; each shift is
	 * tested separately, so coverage made of several separate shifts does not count.
	 */
	public boolean hasFullCoverage() {
		if (hasSchedules()) {
			for (DateRange range : getShifts()) {
				if (range.contains(getStandardHours()) || range.equals(getStandardHours())) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Some schedules and at least one shift exist, yet no single shift covers the standard hours.
	 */
	public boolean hasPartialCoverage() {
		return hasSchedules() &&
			!hasFullCoverage() &&
			getShifts().size() > 0;
	}
	
	/**
	 * A view with no date, as left by the no-arg and group-only constructors, stands for a gap
	 * rather than a day.
	 */
	public boolean isGap() {
		return this.date == null;
	}

	public List<CoverageTimeframe> getSchedules() {
		return schedules;
	}

	/**
	 * Copies the set into a list in the set's iteration order, which later drives render order,
	 * then rebuilds the merged shifts; an empty set leaves shifts empty.
	 */
	public void setSchedules(Set<CoverageTimeframe> scheduleSet) {
		this.schedules = new ArrayList<CoverageTimeframe>(scheduleSet);
		setCoalescedRanges();
	}

	public int getDay() {
		return date.get(Calendar.DAY_OF_MONTH);
	}
	
	/**
	 * Earliest start over all schedules, or null when there are none.
	 */
	public Date getStartDate()
	{
		Date start = null;
		for( CoverageTimeframe schedule : getSchedules() )
		{
			if( start == null || schedule.getStartDate().before( start ) )
				start = schedule.getStartDate();
		}
		return start;
	}
	
	/**
	 * Latest end over all schedules, or null when there are none.
	 */
	public Date getEndDate()
	{
		Date end = null;
		for( CoverageTimeframe schedule : getSchedules() )
		{
			if( end == null || schedule.getEndDate().after( end ) )
				end = schedule.getEndDate();
		}
		return end;
	}

	public Calendar getDate() {
		return date;
	}
	
	/**
	 * Milliseconds since the epoch of the stored day's midnight.
	 */
	public long getDateInMillis()
	{
		return date.getTime().getTime();
	}

	// Stores the given calendar and zeroes its time of day
	public void setDate(Calendar date) {
		// The caller's calendar is kept and changed in place, and the standard hours are not
		// rebuilt here.
		this.date = date;
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
	}

	private SortedSet<DateRange> getShifts() {
		return this.shifts;
	}

	/**
	 * For each schedule, its period ranges are sorted into a set and handed with the running
	 * shifts to the normalizer, whose result is added back; the clear first keeps ranges from an
	 * earlier schedule set out.
	 */
	private void setCoalescedRanges() {
		shifts.clear();
		
		for (CoverageTimeframe schedule : getSchedules()) {
			SortedSet<DateRange> shiftSet = new TreeSet<DateRange>();
			
			for (DateRange shift : schedule.getPeriodDateRanges()) {
				shiftSet.add(shift);
			}
			// Adds rather than replaces, so entries already in shifts remain beside what the
			// normalizer returns.
			shifts.addAll(normalizer.addDateRanges(shifts, shiftSet));
		}
	}

	/**
	 * Set Date Time Stamp to Date Time Stamp adjusted for the Time Zone. Takes into consideration Day Light
	 * Savings Time (Or similar).
	 * This will zero out the Time Clock so that 12/12/2007 01:21.21.321 becomes 12/12/2007 00:00:00.000
	 * @param dateStamp
	 */
	private void setDate(Date dateStamp) {
		// The zone is applied before setTime so the zeroed fields are hours of the organization's
		// day; a stamp shortly after midnight there but still the previous evening in the default
		// zone lands on the organization's date.
		this.date = Calendar.getInstance();
		if(getTimeZone() != null) {this.date.setTimeZone(getTimeZone());}
		date.setTime(dateStamp);
		date.set(Calendar.HOUR_OF_DAY, 0);
		date.set(Calendar.MINUTE, 0);
		date.set(Calendar.SECOND, 0);
		date.set(Calendar.MILLISECOND, 0);
	}							
	
	/**
	 * Works on a clone so the stored date is not moved; adding one DAY_OF_MONTH rather than 24
	 * hours makes the range 23 or 25 hours long on a daylight-saving change day.
	 */
	private void setDefaultStandardHours()
	{
		Calendar cal = (Calendar)date.clone();
		cal.set( Calendar.HOUR_OF_DAY, 0 );
		cal.set( Calendar.MINUTE, 0 );
		cal.set( Calendar.SECOND, 0 );
		cal.set( Calendar.MILLISECOND, 0 );

		DateRangeImpl range = new DateRangeImpl();
		range.setStartDate(cal.getTime());
		cal.add(Calendar.DAY_OF_MONTH, 1);
		range.setEndDate( cal.getTime());
		this.setStandardHours(range);
	}

	public DateRange getStandardHours() {
		return standardHours;
	}

	public void setStandardHours(DateRange standardHours) {
		this.standardHours = standardHours;
	}
	
	/**
	 * Builds the span from a start and a length instead of a start and an end.
	 */
	public void setStandardHours( Date start, long durationInMillis )
	{
		standardHours = new DateRangeImpl( );
		standardHours.setStartDate( start );
		standardHours.setDuration( durationInMillis );
	}
	
	/**
	 * Export the Daily Schedule to Xml, listing at most MAX_SCHEDULES schedules and
	 * MAX_TEAM_MEMBERS members per team
	 */
	public String toXML()
	{
		// Each schedule's ranges are taken between the earliest start and latest end over all
		// schedules, not the standard hours, and one schedule element is written per range, so the
		// cap of three schedules can still yield more schedule elements.
		int maxSchedules = MAX_SCHEDULES;
		Element rootEl = new Element("daily-schedules");
		List<CoverageTimeframe> schedules = getSchedules();
		Iterator<CoverageTimeframe> schedIterator = schedules.iterator();
		for( int schedIndex = 0; schedIndex < maxSchedules && schedIterator.hasNext(); ++schedIndex )
		{
			CoverageTimeframe schedule = schedIterator.next();
			List<DateRange> ranges = schedule.getDateRanges( getStartDate(), getEndDate() );
			for(DateRange range: ranges)
			{
				Element scheduleEl = new Element("schedule");
				rootEl.addContent(scheduleEl);
				
				Element coverageEl = new Element("coverage");
				scheduleEl.addContent(coverageEl);
				// The range renders itself as a document in the view's zone; removeContent
				// detaches its children so they can be attached under coverage.
				coverageEl.addContent(range.toDocument( this.getTimeZone() ).removeContent());
				
				Element teamEl = new Element("team");
				scheduleEl.addContent(teamEl);
				
				Team team = schedule.getWorkerTeam();
				// With no worker team the team element stays empty.
				if (team != null) {
					int maxMembers = MAX_TEAM_MEMBERS;
					Element teamNameEl = new Element("team-name");
					teamNameEl
							.setText(team.getDisplayName());
					teamEl.addContent(teamNameEl);
					List<GroupableRecipient> members = team.getMembers();
					Iterator<GroupableRecipient> iterator = members.iterator();
					for( int index = 0; index < maxMembers && iterator.hasNext(); ++index )
					{
						GroupableRecipient member = iterator.next();
						Element memberEl = new Element("member");
						teamEl.addContent(memberEl);
						
						Element orderEl = new Element("order");
						// Order is 1-based while the delay lookups below use the 0-based index.
						orderEl.setText(Integer.toString( index + 1 ));
						memberEl.addContent(orderEl);
						
						Element waitEl = new Element("wait");
						waitEl.setText(team.getDelayTimeForPosition(index));
						memberEl.addContent(waitEl);

						Element delayEl = new Element("delay");
						delayEl.setText(team.getCumulativeDelayForPosition(index));
						memberEl.addContent(delayEl);

						memberEl.addContent( getNameWithVacationReplacements( member ) );
						
						Element typeEl = new Element("type");
						typeEl.setText(member.getCategory().getFormattedName());
						memberEl.addContent(typeEl);
					}
					// Marks truncation: a team of 7 gives members 1 to 5 plus hasMoreMembers.
					if( members.size() > maxMembers )
					{
						Element hasMoreEl = new Element("hasMoreMembers");
						teamEl.addContent(hasMoreEl);
					}
				}
			}
		}
		// Counts schedules, not ranges, so it shows only when more than three schedules exist.
		if( schedules.size() > maxSchedules )
		{
			Element hasMoreEl = new Element("hasMoreSchedules");
			rootEl.addContent(hasMoreEl);
		}
		
		Document document = new Document();
		document.setRootElement( rootEl );
		return JDOMUtility.getXMLOutputter( false ).outputString( document );	
	}
	/**
	 * Export the Daily Schedule to Xml, limited to MAX_LINES lines, using the login user
	 * organization id of this view. expandedDailySchedule is not used.
	 */
	
	public String toXML(boolean expandedDailySchedule) {
		return toXML(expandedDailySchedule, loginUserOrgId);
	}
	
	/**
	 * A counter starting at 1 adds one per coverage element, team name and member, and output
	 * stops once it reaches MAX_LINES; vacation replacements add nothing to it. Ranges are taken
	 * within the standard hours and written in the wrapper comparator's order.
	 */
	public String toXML(boolean expandedDailySchedule, Long loginUserOrgId)
	{
		// Set when any taken schedule's team is a rotation or coverage-based team, and emitted
		// before any schedule element.
		boolean containsRotationTeam = false;
		int maxLines = MAX_LINES;
		int lines = 1;
		Element rootEl = new Element("daily-schedules");
		List<CoverageTimeframe> schedules = getSchedules();
		List<ScheduleDateRangeWrapper> scheduleDateRangeWrappers = new ArrayList<ScheduleDateRangeWrapper>();
		Iterator<CoverageTimeframe> schedIterator = schedules.iterator();
		while(lines < maxLines && schedIterator.hasNext()) {
			CoverageTimeframe schedule = schedIterator.next();
			if (schedule.getWorkerTeam() != null) {
				if (schedule.getWorkerTeam().isRotation() || schedule.getWorkerTeam().isCoverageBased()) {
					containsRotationTeam = true;
				}
			}
			// Only the parts of each schedule inside the standard hours are listed.
			List<DateRange> ranges = schedule.getDateRanges(getStandardHours().getStartDate(), getStandardHours().getEndDate());
			for(DateRange range: ranges) {
				scheduleDateRangeWrappers.add(new ScheduleDateRangeWrapper(range, schedule));
			}
		}
		// Add the daily-schedule-contains-rotation if this daily-schedule-xml contains a rotation or coverage based team
		if (containsRotationTeam) {
			Element rotationEl = new Element("daily-schedule-contains-rotation");
			rootEl.addContent(rotationEl);
		}
		// Sort the schedule date ranges
		Collections.sort(scheduleDateRangeWrappers, ScheduleDateRangeWrapper.getComparator());
		// Iterates the sorted wrappers, so output order comes from the comparator rather than the
		// schedule list.
		Iterator<ScheduleDateRangeWrapper> dateRangeIterator = scheduleDateRangeWrappers.iterator(); 
		// Add schedules with their temporary replacements
		while( dateRangeIterator.hasNext() && ( lines < maxLines ))
		{
			ScheduleDateRangeWrapper wrapper = dateRangeIterator.next();
			DateRange range = wrapper.getDateRange();
			
			Element scheduleEl = new Element("schedule");
			rootEl.addContent(scheduleEl);
			
			Element coverageEl = new Element("coverage");
			scheduleEl.addContent(coverageEl);
			coverageEl.addContent(range.toDocument( this.getTimeZone() ).removeContent());
			// Counts the coverage line before the team check, so a range can be written with an
			// empty team when the limit is hit right here.
			lines++;
			
			Element teamEl = new Element("team");
			scheduleEl.addContent(teamEl);
			
			Team team = wrapper.getSchedule().getWorkerTeam();
			if (( lines < maxLines) && ( team != null)) {
				int maxMembers = MAX_TEAM_MEMBERS_EXPANDED_DAILY_SCHEDULE;
				Element teamNameEl = new Element("team-name");
				teamNameEl
						.setText(team.getSubTargetName());
				lines++;
				teamEl.addContent(teamNameEl);
				List<GroupableRecipient> members = team.getMembers();
				Iterator<GroupableRecipient> iterator = members.iterator();
				// Counts replacements written for this range, deciding below whether the container
				// is attached.
				int replacementNumber = 0;
				// Built up front and filled as members are processed, but attached to the schedule
				// only after the member loop.
				Element temporaryReplacementsE1 = new Element("temporary-replacements");
				// Index and counter advance together per member. Worked case: on the first range,
				// coverage brings lines to 2 and the team name to 3, so members run while lines is
				// 3 through 102, exactly 100 members, after which no further range is written.
				for( int index = 0; (lines < maxLines ) && index < maxMembers && iterator.hasNext(); ++index, ++lines)
				{
					GroupableRecipient member = iterator.next();
					Element memberEl = new Element("member");
					teamEl.addContent(memberEl);
					
					Element delayEl = new Element("delay");
					// The delay shown is the cumulative delay of this member's position in the
					// team.
					delayEl.setText(team.getCumulativeDelayForPosition(index));
					memberEl.addContent(delayEl);
					
					Element typeEl = new Element("type");
					typeEl.setText(member.getCategoryName());
					memberEl.addContent(typeEl);

					Element nameEl = new Element("name");
					nameEl.setText(member.getDisplayName());
					memberEl.addContent(nameEl);
					
					Element companyNameEl = new Element("company-name");
					// A company name is filled only when a login organization is known and differs
					// from the member's; same-organization members and an unknown login get an
					// empty string.
					if (loginUserOrgId != INVALID_ORG_ID && loginUserOrgId != member.getOrganization().getId()) 
					{
						companyNameEl.setText(MSPUtility.generateMSPOrgName(member.getOrganization().getName()));						
					} 
					else 
					{
						companyNameEl.setText("");
					}
					memberEl.addContent(companyNameEl);

					// if PersonImpl
					if( member.getClass().equals( PersonImpl.class ) )
					{
						if (((Person)member).hasVacationReplacements( standardHours )) 
						{
							// Copied into a list and sorted with the period comparator so
							// replacements for one member appear in period order.
							List<VacationReplacement> vacationReplacementList = new ArrayList<VacationReplacement>(((Person)member).getVacationReplacements(standardHours));
							Collections.sort(vacationReplacementList, VacationReplacementImpl.getPeriodComparator());
							Iterator<VacationReplacement> vacIterator = vacationReplacementList.iterator(); 
							for( int i = 0; vacIterator.hasNext(); ++i )
							{
								// A replacement counts when it is global, or coverage-type and
								// tied to this view's group; the coverage-type case is cast to
								// CoverageVacationReplacementImpl to reach its coverage.
								VacationReplacement vacReplacment = vacIterator.next();
								// show only if it is Generic or this schedule
								if (vacReplacment.getType().equals(VacationReplacementCategory.GLOBAL) || 
									(vacReplacment.getType().equals(VacationReplacementCategory.COVERAGE) && 
											((CoverageVacationReplacementImpl) vacReplacment).getCoverage().equals(getGroup())
									)
								   )
								{
									// check to see if this replacement overlaps the schedule range
									DateRange vacReplacmentRange = vacReplacment.getReplacementPeriod();
									// Only replacements overlapping this range are shown, with the
									// shown period cut to the overlap: a range of 08:00 to 16:00
									// and a replacement of 12:00 to 20:00 give 12:00 to 16:00.
									if(  vacReplacmentRange.overlaps( range )  ) 
									{
										
										Element temporaryReplacementE1 = new Element("temporary-replacement");
										temporaryReplacementsE1.addContent(temporaryReplacementE1);
										
										Element replacementPeriodEl = new Element("replacement-period");
										temporaryReplacementE1.addContent(replacementPeriodEl);
										
										replacementPeriodEl.addContent( range.intersection( vacReplacmentRange ).toDocument( this.getTimeZone() ).removeContent());
										
										Element replacementContentE1 = new Element("replacement-content");
										temporaryReplacementE1.addContent(replacementContentE1);
							
										Element delayE1 = new Element("delay");
										replacementContentE1.addContent(delayE1);
										// The replacement inherits the vacationing member's
										// position delay.
										delayE1.setText(team.getCumulativeDelayForPosition(index));
										
										Element typeE2 = new Element("type");
										typeE2.setText(vacReplacment.getReplacement().getCategoryName());
										replacementContentE1.addContent(typeE2);
										
										Element vacationReplacement = new Element("vacation-replacement");
										replacementContentE1.addContent(vacationReplacement);

										Element replacement = new Element("replacement");
										replacement.setText(vacReplacment.getReplacement().getDisplayName());
										vacationReplacement.addContent(replacement);

										Element forElement = new Element("vacation-replacement-for");
										Element i18nFor = new Element("text");
										i18nFor.setText("for");
										i18nFor.setNamespace(Namespace.getNamespace("i18n", "http://apache.org/cocoon/i18n/2.1"));
										forElement.addContent(i18nFor);
										vacationReplacement.addContent(forElement);

										Element vacationer = new Element("daily-schedule-vacationer");
										vacationer.setText(member.getDisplayName());
										vacationReplacement.addContent(vacationer);
										
										replacementNumber++;
									}
								}
							}
						}						
				 	}
				}
				// The header is appended after the replacements, so it is the container's last
				// child, and the container follows the team element.
				if (replacementNumber > 0) 
				{
					scheduleEl.addContent(temporaryReplacementsE1);
					Element temporaryReplacementsHeaderE1 = new Element("temporary-replacements-header");
					Element i18nHeader = new Element("text");
					i18nHeader.setText("Temporary Replacements");
					i18nHeader.setNamespace(Namespace.getNamespace("i18n", "http://apache.org/cocoon/i18n/2.1"));
					temporaryReplacementsHeaderE1.addContent(i18nHeader);
					temporaryReplacementsE1.addContent(temporaryReplacementsHeaderE1);
				}
			}
		}
		// Added once the counter reached the cap, carrying an i18n message that points the reader
		// to the spreadsheet export.
		if( lines >= maxLines)
		{
			Element hasMoreEl = new Element("line-limit");
			
			Element i18n = new Element("text");
			i18n.setNamespace(Namespace.getNamespace("i18n", "http://apache.org/cocoon/i18n/2.1"));
			i18n.setText("Export to Excel spreadsheet to see all Schedules");
			
			hasMoreEl.addContent(i18n);
			rootEl.addContent(hasMoreEl);
		}			
		Document document = new Document();
		document.setRootElement( rootEl );
		return JDOMUtility.getXMLOutputter( false ).outputString( document );			
	}
	
	/**
	 * Export the Daily Schedule as Gnumeric cells starting at the given row and column,
	 * without a line limit. The next free row is stored in the excel row number.
	 */
	public String toXMLForExcel(int rowNumber, int colNumber)
	{
		// Row layout: one date title cell, then for each range with a team a header cell, an "Esc,
		// Name" cell and one cell per member. Starting at row 5 with one range of 3 members, the
		// date is row 5, header 6, label 7, members 8 to 10, and excelRowNumber becomes 11.
		int row = rowNumber;
		int col = colNumber;

		List<CoverageTimeframe> schedules = getSchedules();
		List<ScheduleDateRangeWrapper> scheduleDateRangeWrappers = new ArrayList<ScheduleDateRangeWrapper>();
		Iterator<CoverageTimeframe> schedIterator = schedules.iterator();
		while(schedIterator.hasNext()) {
			CoverageTimeframe schedule = schedIterator.next();
			List<DateRange> ranges = schedule.getDateRanges(getStandardHours().getStartDate(), getStandardHours().getEndDate());
			for(DateRange range: ranges) {
				scheduleDateRangeWrappers.add(new ScheduleDateRangeWrapper(range, schedule));
			}
		}
		// Sort the schedule date ranges
		Collections.sort(scheduleDateRangeWrappers, ScheduleDateRangeWrapper.getComparator());
		Iterator<ScheduleDateRangeWrapper> dateRangeIterator = scheduleDateRangeWrappers.iterator(); 
		//Added custom tag to identify this as Monthly Excel generation
		Element root = new Element("Content");
		root.setNamespace(Namespace.getNamespace("gmr", "http://www.gnome.org/gnumeric/v7"));
		// Attribute on the root tagging this content as monthly spreadsheet output.
		root.setAttribute(new Attribute("Monhtly-Schedule", String.valueOf(true)));
		//Adding Date Information in the Excel sheet
		SimpleDateFormat formatter = new SimpleDateFormat();
		formatter.applyPattern("MMMM d yyyy");
		if(getTimeZone() != null) {formatter.setTimeZone(getTimeZone());}
		Calendar cal = getDate();
		// The date cell shows the stored midnight, formatted in the organization's zone when one
		// is known, and is the only cell flagged as a title.
		root.addContent(createGMRCell(row, col, (formatter.format(cal.getTime())), true));
		row++;
		while( dateRangeIterator.hasNext() )
		{
			ScheduleDateRangeWrapper wrapper = dateRangeIterator.next();
			// Ignoring those schedules for which team does not exist.
			if (!wrapper.getSchedule().hasWorkerTeam()) { continue; }
			DateRange range = wrapper.getDateRange();
			SimpleDateFormat df = new SimpleDateFormat("HH:mm", Locale.US);
			df.setTimeZone(getTimeZone());
			// Header reads the team display name with the range's start and end as 24-hour times
			// in the view's zone, such as "(08:00 -16:00)".
			root.addContent(createGMRCell(row, col, wrapper.getSchedule().getWorkerTeam().getDisplayName() + " (" + df.format(range.getStartDate()) + " - " + df.format(range.getEndDate()) + ")", false));
			row++;
			root.addContent(createGMRCell(row, col, "Esc, Name", false));
			row++;
			Team team = wrapper.getSchedule().getWorkerTeam();
			if (team != null) {
				List<GroupableRecipient> members = team.getMembers();
				Iterator<GroupableRecipient> iterator = members.iterator();
				for( int index = 0; iterator.hasNext(); ++index){
					GroupableRecipient member = iterator.next();
					
					Element nameWithVacationReps = getNameWithVacationReplacements( member );
					String displayName = "";
					
					// A name element with direct text means no replacements; otherwise its
					// replacement and vacationer children become "X, Y for (Z)" for replacements X
					// and Y of vacationer Z.
					if(!StringUtility.isEmptyString( nameWithVacationReps.getText() )) 
					{ 
						displayName = nameWithVacationReps.getText();
					} 
					else 
					{
						displayName = nameWithVacationReps.getChild("replacement").getText() + " for (" + nameWithVacationReps.getChild("vacationer").getText() + ")";
					}
					
					// Cell text is the position's cumulative delay, a comma, then the name.
					root.addContent(createGMRCell(row, col, team.getCumulativeDelayForPosition(index) + ", " + displayName, false));
					row++;
				}
			}
		}
		// Stores the row after the last written cell for the caller to continue from.
		setExcelRowNumber(row);
		Document document = new Document();
		document.setRootElement( root );
		return JDOMUtility.getXMLOutputter( false ).outputString( document );
	}
	
	/**
	 * Builds one gmr Cell with ValueType, Row and Col attributes and the text as content; Title is
	 * added only for title cells.
	 */
	private Element createGMRCell(int row, int col, String content, boolean title) {
		Element cell = new Element("Cell");
		cell.setNamespace(Namespace.getNamespace("gmr", "http://www.gnome.org/gnumeric/v7"));
		List<Attribute> attributes = new ArrayList<Attribute>();
		attributes.add(new Attribute("ValueType", String.valueOf(STRING_VALUE_TYPE)));
		attributes.add(new Attribute("Row", String.valueOf(row)));
		attributes.add(new Attribute("Col", String.valueOf(col)));
		// Adding Title only if its needed
		if (title) { attributes.add(new Attribute("Title", String.valueOf(true)));}
		cell.setAttributes(attributes);
		cell.addContent(content);
		return cell;
	}	
	
	/**
	 * Returns a name element holding either plain text, or replacement and vacationer children
	 * when the person has replacements passing the global-or-this-group rule within the standard
	 * hours. Replacement names are joined with ", " in the person's own iteration order, without
	 * the sorting or per-range overlap check of toXML(boolean, Long).
	 */
	private Element getNameWithVacationReplacements( GroupableRecipient groupableRecipient ) {
		Element nameEl = new Element("name");
		if( groupableRecipient.getClass().equals( PersonImpl.class ) ) {
			if(((Person)groupableRecipient).hasVacationReplacements( standardHours ))  {
				String vacationInfo = "";
				Iterator<VacationReplacement> vacIterator = ((Person)groupableRecipient).getVacationReplacements( standardHours ).iterator();
				for( int i = 0; vacIterator.hasNext(); ++i ) {
					VacationReplacement vacReplacment = vacIterator.next();
					// show only if it is Generic or this schedule
					if (vacReplacment.getType().equals(VacationReplacementCategory.GLOBAL) ||
							(vacReplacment.getType().equals(VacationReplacementCategory.COVERAGE) && 
									((CoverageVacationReplacementImpl) vacReplacment).getCoverage().equals(getGroup())
							)
					   )
					{
						// The separator goes only before the second and later names.
						if( !StringUtility.isEmptyString(vacationInfo) ) {
							vacationInfo += ", ";
						}
						vacationInfo += vacReplacment.getReplacement().getDisplayName();
					}
				}
				// If replacements exist but none pass the filter, the plain display name is used.
				if (!StringUtility.isEmptyString(vacationInfo)) {
					Element replEl = new Element("replacement");
					replEl.setText(vacationInfo);
					nameEl.addContent(replEl);
						
					Element vacEl = new Element("vacationer"); 
					vacEl.setText(groupableRecipient.getDisplayName());
					nameEl.addContent(vacEl);
				} else {
					nameEl.setText(groupableRecipient.getDisplayName());
				}
			} 
			else
			{
				nameEl.setText(groupableRecipient.getDisplayName() );
			}
			
		} 
		else 
		{
			nameEl.setText( groupableRecipient.getDisplayName() );
		}	
		return nameEl;
	}

	public Group getGroup() {
		return group;
	}

	public void setGroup(Group group) {
		this.group = group;
	}
	
	/**
	 * Meaningful only after toXMLForExcel has run; before that it is 0.
	 */
	public int getExcelRowNumber()
	{
		return excelRowNumber;
	}
	
	public void setExcelRowNumber(int excelRowNumber)
	{
		this.excelRowNumber = excelRowNumber;
	}
	
	private void setLoginUserOrgId(Long loginUserOrgId) {
		if (loginUserOrgId != null) 
			this.loginUserOrgId = loginUserOrgId;
	}
}

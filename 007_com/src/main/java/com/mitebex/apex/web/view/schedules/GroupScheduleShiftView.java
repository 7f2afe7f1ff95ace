package com.mitebex.apex.web.view.schedules;

import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRangeImpl;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacement;
import com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacement;
import com.mitebex.apex.model.vacationReplacements.VacationReplacement;
import com.mitebex.apex.model.vacationReplacements.VacationReplacementImpl;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.foundation.utility.JDOMUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.springframework.beans.factory.annotation.Configurable;

/**
 * The view used for displaying coverage data in a GroupSchedule.
 */
@Configurable("GroupScheduleShiftView")
public class GroupScheduleShiftView implements Comparable<GroupScheduleShiftView> {
	/**
	 * Default cap on the members written by toXML().
	 */
	public static final int MAX_TEAM_MEMBERS = 15;
	
	private CoverageTimeframe schedule;
	private DateRange shift;
	/**
	 * Calendars holding the start and end of the shift.
	 */
	private final Calendar startOfShift = Calendar.getInstance();
	private final Calendar endOfShift = Calendar.getInstance();
	private OrgTimeZone timezone;
	private Group group;
	/**
	 * Milliseconds taken off the shift end when matching occurrences around Sunday midnight.
	 */
	private int dstShift;
	private PersonService personService;
	
	public GroupScheduleShiftView() 
	{	
		
	}
	

	/**
	 * 
	 * @param schedule CoverageTimeframe that this view is for.
	 */
	public GroupScheduleShiftView(CoverageTimeframe schedule, DateRange shift) 
	{
		this.setSchedule(schedule);
		this.setShift(shift);
	}
	
	/**
	 * 
	 * @param schedule CoverageTimeframe that this view is for.
	 * @param tz the TimeZone for the DateRange
	 */
	public GroupScheduleShiftView(CoverageTimeframe schedule, DateRange shift, OrgTimeZone tz) {
		this.setSchedule(schedule);
		this.setShift(shift);
		this.setOrgTimeZone(tz);
	}
	
	/**
	 * 
	 * @param schedule CoverageTimeframe that this view is for.
	 * @param tz the TimeZone for the DateRange
	 * @param group the Group this view is for.
	 */
	public GroupScheduleShiftView(CoverageTimeframe schedule, DateRange shift, OrgTimeZone tz, Group group) {
		this.setGroup(group);
		this.setSchedule(schedule);
		this.setShift(shift);
		this.setOrgTimeZone(tz);
		this.setDstShift(0);
	}
	
	public GroupScheduleShiftView(CoverageTimeframe schedule, DateRange shift, OrgTimeZone tz, Group group, int dstShift) {
		this.setGroup(group);
		this.setSchedule(schedule);
		this.setShift(shift);
		this.setOrgTimeZone(tz);
		this.setDstShift(dstShift);
	}
	
	/**
	 * @return CoverageTimeframe that this view is for.
	 */
	public CoverageTimeframe getSchedule() {
		return schedule;
	}
	/**
	 * @param schedule CoverageTimeframe that this view is for.
	 */
	public void setSchedule(CoverageTimeframe schedule) {
		// Replaces any org time zone already set with the schedule's. The constructors call
		// setOrgTimeZone after this so an explicit tz wins, and schedule must not be null.
		this.schedule = schedule;
		this.setOrgTimeZone(schedule.getTimeZone());
	}
	/**
	 * @return timezone of the posted schedule
	 */
	public TimeZone getTimeZone() {
		if (this.getOrgTimeZone() != null) {
			return this.getOrgTimeZone().getTimeZone();
		}
		return null;
	}
	/**
	 * @return timezone of the posted schedule
	 */
	public OrgTimeZone getOrgTimeZone() {
		return this.timezone;
	}
	/**
	 * @param timezone timezone of the posted schedule
	 */
	public void setOrgTimeZone(OrgTimeZone timezone) {
		this.timezone = timezone;
	}
	
	/**
	 * @return The shift that represents this view.
	 */
	public DateRange getShift() {
		return shift;
	}
	

	/**
	 * @param shift The shift that represents this view.
	 */
	public void setShift(DateRange shift) {
		// getStartDateTime and getEndDateTime read the copied calendars, not the shift, so the
		// shift must change only through this setter to keep them in step.
		this.shift = shift;
		setShiftDates(shift);
	}
	
	public long getScheduleId() {
		return getSchedule().getId();
	}
	
	public boolean isOneTimeSchedule() {
		return getSchedule().isOneTimeSchedule();
	}
	
	/**
	 * Determines whether or not the schedule has any coverage on the target date.
	 * @param target
	 * @return
	 */
	public boolean hasCoverageOnDay(Date target) {
		// The day is taken in the JVM default zone, not the schedule's. Adding one DATE keeps the
		// end at the next midnight even on 23- or 25-hour days.
		Calendar startOfDay = Calendar.getInstance();
		startOfDay.setTime(target);
		startOfDay.set(Calendar.HOUR_OF_DAY, 0);
		startOfDay.set(Calendar.MINUTE, 0);
		startOfDay.set(Calendar.SECOND, 0);
		startOfDay.set(Calendar.MILLISECOND, 0);
		Calendar endOfDay = (Calendar) startOfDay.clone();
		endOfDay.add(Calendar.DATE, 1);
		
		DateRange targetRange = new DateRangeImpl();
		targetRange.setStartDate(startOfDay.getTime());
		targetRange.setEndDate(endOfDay.getTime());
		
		return getShift().overlaps(targetRange);
	}
	
	/**
	 * Returns the start time of this view's shift. If the shift starts at Sunday 00:00 and
	 * the schedule is recurring, an earlier occurrence of the schedule rules that starts
	 * before it is searched for and its start time is returned instead.
	 * 
	 * If no such occurrence is found, falls back on the shift of the original view.
	 * 
	 * @return long The start time of the shift in milliseconds.
	 */
	public long getStartDateTime() {		
		Calendar startCal = Calendar.getInstance();
		startCal.setTime(startOfShift.getTime());
		// setTimeZone keeps the instant and recomputes the fields, so the day, hour and minute
		// read below are in the schedule's zone, not the JVM default.
		startCal.setTimeZone(getTimeZone());
		
		// end time adjusted by the DST shift
		Calendar endCal = Calendar.getInstance();
		// dstShift is in milliseconds. It is taken off the end only for matching against
		// occurrence end dates; the value returned is still the unadjusted shift.
		endCal.setTimeInMillis(endOfShift.getTime().getTime() - this.getDstShift());
		endCal.setTimeZone(getTimeZone());
		
		
		int startDayOfWeek = startCal.get(Calendar.DAY_OF_WEEK);
		int startHour = startCal.get(Calendar.HOUR_OF_DAY);
		int startMinute = startCal.get(Calendar.MINUTE);
		
		
		
		
		// we have a shift that starts on the first millisecond of Sunday, which has the potential to be
		// a shift that does not coincide with the start/end dates in other views. We should 
		// recalculate BUT ignore one time schedules.
		if (startDayOfWeek == Calendar.SUNDAY && startHour == 0 && startMinute == 0 && !this.schedule.isOneTimeSchedule()) {
			DateRange newShift = schedule.getRules().getPreviousOccurrence(startCal.getTime());
			if (newShift == null) {
				newShift = schedule.getRules().getFirstOccurrence(startCal.getTime());
			}
			int currentLoop = 0;
			while (newShift.getStartDate().before(startCal.getTime())) {
				DateRange tempShift = newShift;
				if (newShift.getEndDate().equals(endCal.getTime())) {
					break;
				}
				// An occurrence that ends too late steps back and one that ends too early steps
				// forward. The loop runs only while the occurrence still starts before this shift.
				if (newShift.getEndDate().after(endCal.getTime())) {
					newShift = getPrevShift(newShift);
				} 
				else if (newShift.getEndDate().before(endCal.getTime())) {
					newShift = getNextShift(newShift);
				}
				if (newShift == null || (newShift.getStartDate().equals(tempShift.getStartDate()) 
						&& newShift.getEndDate().equals(tempShift.getEndDate()))) {
					break;
				}
				// Bounds the search so rules that never produce a matching end cannot loop
				// forever.
				if (currentLoop >= 7) {
					return startOfShift.getTime().getTime();
				}
				
				currentLoop++;
			}
			if (newShift != null && newShift.getStartDate().before(startCal.getTime())) {
				return newShift.getStartDate().getTime();
			}
		}
		return startOfShift.getTime().getTime();
	}
	
	/**
	 * Returns the end time of this view's shift. If the shift ends at Sunday 00:00 and
	 * the schedule is recurring, an occurrence of the schedule rules that ends later
	 * is searched for and its end time is returned instead.
	 * 
	 * If no such occurrence is found, falls back on the shift of the original view.
	 * 
	 * @return long The end time of the shift in milliseconds.
	 */
	public long getEndDateTime() {
		Calendar startCal = Calendar.getInstance();
		startCal.setTime(startOfShift.getTime());
		startCal.setTimeZone(getTimeZone());
		
		Calendar endCal = Calendar.getInstance();
		// subtract dst
		endCal.setTimeInMillis(endOfShift.getTime().getTime() - this.getDstShift());
		endCal.setTimeZone(getTimeZone());
		
		int endDayOfWeek = endCal.get(Calendar.DAY_OF_WEEK);
		int endHour = endCal.get(Calendar.HOUR_OF_DAY);
		int endMinute = endCal.get(Calendar.MINUTE);
		
		int currentLoop = 0;
		
		// we have a shift that ends on the first millisecond of Sunday, which has the potential to be
		// a shift that does not coincide with the start/end dates in other views. We should,
		// recalculate BUT ignore one time schedules.
		if (endDayOfWeek == Calendar.SUNDAY && endHour == 0 && endMinute == 0 && !this.schedule.isOneTimeSchedule()) {
			DateRange newShift = schedule.getRules().getFirstOccurrence(endCal.getTime());
			
			if (newShift == null) {
				newShift = schedule.getRules().getPreviousOccurrence(endCal.getTime());
			}
			while(newShift.getEndDate().after(endCal.getTime())) 
			{
				DateRange tempShift = newShift;
				if (newShift.getStartDate().equals(startCal.getTime())) {
					break;
				}
				if (newShift.getStartDate().after(startCal.getTime())) {
					newShift = getPrevShift(newShift);
				}
				else if (newShift.getStartDate().before(startCal.getTime())) {
					newShift = getNextShift(newShift);
				}
				if (newShift == null || (newShift.getStartDate().equals(tempShift.getStartDate()) 
						&& newShift.getEndDate().equals(tempShift.getEndDate()))) {
					break;
				}
				if (currentLoop >= 7) {
					return endOfShift.getTime().getTime();
				}
				
				currentLoop++;
			}
			if (newShift != null && newShift.getEndDate().after(startCal.getTime())) {
				return newShift.getEndDate().getTime();
			}
		}
		return endOfShift.getTime().getTime();
		
	}
	
	/**
	 * Finds the previous occurrence of the schedule rules before the given shift,
	 * falling back on the first occurrence.
	 * 
	 * @param shift
	 * @return the next shift before the given shift
	 */
	private DateRange getPrevShift(DateRange shift) {
		DateRange tempShift = schedule.getRules().getPreviousOccurrence(shift.getStartDate());
		if (tempShift == null) {
			tempShift = schedule.getRules().getFirstOccurrence(shift.getStartDate());
		}
		return tempShift;
	}
	
	/**
	 * Finds the next occurrence of the schedule rules after the given shift,
	 * falling back on the first occurrence after its end.
	 * 
	 * @param shift
	 * @return the next shift after the given shift.
	 */
	private DateRange getNextShift(DateRange shift) {
		DateRange tempShift = schedule.getRules().getNextOccurrence(shift.getStartDate());
		if (tempShift == null) {
			tempShift = schedule.getRules().getFirstOccurrence(shift.getEndDate());
		}
		return tempShift;
	}
	
	/**
	 * Returns the date ranges, including gaps, of the schedule for the day of the target date.
	 * 
	 * @param target The date to check.
	 * @return SortedSet of the DateRanges covering the specified date.
	 */
	public SortedSet<DateRange> getShiftsForDayOf(Date target) {
		return getSchedule().getScheduleForDayOf(target).getPeriodDateRangesWithGaps();
	}
	
	public SortedSet<DateRange> getDisplayDateRanges() {
		// A one-element set, so the result is the gaps around this shift alone.
		SortedSet set = new TreeSet();
		set.add(getShift());
		
		return getSchedule().getDateRangesWithGaps(set);
	}
	
	public Team getTeam() {
		return getSchedule().getWorkerTeam();
	}
	
	public String toXML() {
		return toXML(MAX_TEAM_MEMBERS);		
	}
	
	/**
	 * Lists at most maxMembers team members, numbered from 1. hasMoreMembers marks a longer list,
	 * and the header appears only when at least one replacement was written.
	 */
	public String toXML(int maxMembers) {
		Element rootEl = new Element("schedule-shift-description");
		
		Element coverageEl = new Element("coverage");
		coverageEl.addContent(getShift().toDocument(getTimeZone()).removeContent());
		rootEl.addContent(coverageEl);

		Element teamEl = new Element("team");
		rootEl.addContent(teamEl);
		Team team = getTeam();
		int replacementNumber = 0;
		if (team != null) {
			List members = team.getMembers(getShift().getStartDate());
				
			Iterator iter = members.iterator();
			// i counts list slots, not written members, so a null member still uses an order
			// number and a delay position.
			for (int i = 0; i < maxMembers && iter.hasNext(); i++) {
				// One temporaryReplacement element is added per slot, even when it gets no
				// replacement content.
				Element replacementEl = new Element("temporaryReplacement");
				rootEl.addContent(replacementEl);
				
				GroupableRecipient member = (GroupableRecipient) iter.next();
				if (member != null) {
					Element memberEl = new Element("member");
					teamEl.addContent(memberEl);
					
					Element orderEl = new Element("order");
					orderEl.setText(Integer.toString(i + 1));
					memberEl.addContent(orderEl);
					
					Element waitEl = new Element("wait");
					waitEl.setText(team.getDelayTimeForPosition(i));
					memberEl.addContent(waitEl);
					
					Element delayEl = new Element("delay");
					delayEl.setText(team.getCumulativeDelayForPosition(i));
					memberEl.addContent(delayEl);
					
					Element nameEl = new Element("name");
					if(member.getCategory().equals(RecipientCategory.PERSON)) {
						
						// A person member needs a group, since getGroup() is read here.
						List vacationReplacementList = new ArrayList(getGroup().getVacationReplacements());
						Collections.sort(vacationReplacementList, VacationReplacementImpl.getPeriodComparator());
						HashMap vacationInfos = findGroupVacationReplacements((Person)member, getShift(), vacationReplacementList);

						// Fall back on the member's global vacation replacements.
						if(vacationInfos.isEmpty()) {
							for (GlobalVacationReplacement g : ((Person) member).getGlobalVacationReplacements()) {
								if(g.getReplacementPeriod().overlaps(getShift())) {
									vacationInfos.put(g.getReplacement(), g.getReplacementPeriod());
									
								}
							}
						}
						
						// A partly covered vacationer is re-added by
						// findGroupVacationReplacements; removing them keeps a member from being
						// listed as their own replacement.
						vacationInfos.remove((Person) member);
						
						Set personSet = vacationInfos.keySet();
						for(Iterator replacementIterator = personSet.iterator(); replacementIterator.hasNext();) 
						{
							Person p = (Person) replacementIterator.next();
		
							Element replPeriodEl = new Element("replacementPeriod");
							replPeriodEl.addContent(((DateRange)vacationInfos.get(p)).toDocument(this.getTimeZone()).removeContent());
							replacementEl.addContent(replPeriodEl);
							
							Element replContentEl = new Element("replacementContent");
							replacementEl.addContent(replContentEl);
							
							Element delay1E1 = new Element("delay");
							delay1E1.setText(team.getCumulativeDelayForPosition(i));
							replContentEl.addContent(delay1E1);
							
							Element typeE1 = new Element("type");
							
							typeE1.setText(member.getCategory().getFormattedName());
							replContentEl.addContent(typeE1);
							
							Element vacationReplacementE1 = new Element("vacation-replacement");
							replContentEl.addContent(vacationReplacementE1);
							
							
							Element replacementE1 = new Element("replacement");
							replacementE1.setText(p.getDisplayName());
							vacationReplacementE1.addContent(replacementE1);
							
							Element forE1 = new Element("vacation-replacement-for");
							Element forText = new Element("text");
							forText.setText("for");
							forText.setNamespace(Namespace.getNamespace("i18n","http://apache.org/cocoon/i18n/2.1"));
							forE1.addContent(forText);
							
							vacationReplacementE1.addContent(forE1);
							
							Element vacationer = new Element("daily-schedule-vacationer");
							vacationer.setText((member.getDisplayName()));
							vacationReplacementE1.addContent(vacationer);
							replacementNumber++;
							
						}
						
					} 
					nameEl.setText(member.getDisplayName());
					memberEl.addContent(nameEl);
					
					Element typeEl = new Element("type");
					typeEl.setText(member.getCategory().getFormattedName());
					memberEl.addContent(typeEl);
				}
			}
			
			if (members.size() > maxMembers) {
				// marks that the team has more members than are listed
				Element hasMoreEl = new Element("hasMoreMembers");
				teamEl.addContent(hasMoreEl);
			}
			if(replacementNumber > 0) 
			{
				Element temporaryReplacementsHeaderE1 = new Element("temporary-replacements-header");
				Element headerText = new Element("text");
				headerText.setText("Temporary Replacements");
				headerText.setNamespace(Namespace.getNamespace("i18n","http://apache.org/cocoon/i18n/2.1"));
				temporaryReplacementsHeaderE1.addContent(headerText);
				rootEl.addContent(temporaryReplacementsHeaderE1);
			}
		}
		Document document = new Document();
		document.setRootElement(rootEl);

		return JDOMUtility.getXMLOutputter(false).outputString(document);
	}
	
	
	/**
	 * Returns comma-separated display names. Each group replacement is resolved through its own
	 * global replacement chain, and is named directly when it has none. Without group
	 * replacements, the person's own global chain is used, so the result can be an empty string.
	 */
	public String findVacationReplacements(Person person)
	{
		StringBuffer recipient = new StringBuffer();
		List vacationReplacementList = new ArrayList(this.getGroup().getVacationReplacements());
		/* sort the group's vacation replacements by period */
		Collections.sort(vacationReplacementList, VacationReplacementImpl.getPeriodComparator());
		HashMap groupReplacements = findGroupVacationReplacements(person, this.getShift(), vacationReplacementList);
		Iterator groupReplacementsIterator = groupReplacements.keySet().iterator();
		while(groupReplacementsIterator.hasNext()) {
			Person replacement = (Person) groupReplacementsIterator.next();
			DateRange coveringShift = (DateRange) groupReplacements.get(replacement);
			/* Check to see if this replacement is itself replaced */
			Set replacements = getActualRecipients(replacement, coveringShift, new HashSet()).keySet();
			Iterator iterator = replacements.iterator();
			while(iterator.hasNext()) 
			{
				Person actualReplacement = (Person) iterator.next();
				recipient.append(actualReplacement.getDisplayName());
				if(iterator.hasNext()) {
					recipient.append(", ");
				}
			}
				
			if(replacements.isEmpty()) 
			{
				recipient.append(replacement.getDisplayName());
			}
			if(groupReplacementsIterator.hasNext()) {
					recipient.append(", ");
			}
		}
		 	if(groupReplacements.isEmpty()) 
		{
					Set replacements = getActualRecipients(person, getShift(), new HashSet()).keySet();
					Iterator iterator = replacements.iterator();
					while(iterator.hasNext()) 
					{
						Person actualReplacement = (Person) iterator.next();
						recipient.append(actualReplacement.getDisplayName());
						if(iterator.hasNext()) 
						{
							recipient.append(", ");
						}
					}
		}  
		return recipient.toString();
	}
	
	/**
	 * Only entries where p is the vacationer and whose period overlaps the shift count, each
	 * clipped to the shift. Since the list is sorted by period, a replacement named twice keeps
	 * its later clipped period.
	 */
	private HashMap<Person, DateRange> findGroupVacationReplacements(Person p, DateRange shift, List<CoverageVacationReplacement> vacationReplacements) {
		HashMap replacements = new HashMap();
		for(CoverageVacationReplacement replacement : vacationReplacements) {
			
			DateRange replacementPeriod = replacement.getReplacementPeriod();
			if(p.equals(replacement.getVacationer()) && replacementPeriod.overlaps(shift)) {
				
				DateRange coveredShift = shift.intersection(replacement.getReplacementPeriod());
				replacements.put(replacement.getReplacement(), coveredShift);
				
			}
		}
		// if the replacements leave part of the shift uncovered, the original recipient keeps the shift
		if(!replacements.isEmpty() && !allShiftsCovered(replacements, shift)) {
			replacements.put(p, shift);
		}			
		return replacements;
	}
	
	
	
	/**
	 * Maps each final recipient to the part of coverageRange they take, following global
	 * replacements of replacements. A replacement with no further replacements is itself a final
	 * recipient. The result is empty when p has no overlapping global replacement. A person
	 * reached twice keeps only the range put last.
	 */
	public HashMap<Person, DateRange> getActualRecipients(Person p, DateRange coverageRange, Set<Person> replacementChain) {
		HashMap replacements = new HashMap();
		replacementChain.add(p);
		
		// attach each replacement through the person service
		for (VacationReplacement replacement : p.getVacationReplacements()) {
			// Each vacation replacement of p is attached through the person service before the
			// global replacements are read, so personService must be set.
			this.getPersonService().attachPerson(replacement.getReplacement());
		}
		for (GlobalVacationReplacement replacement : p.getGlobalVacationReplacements()) 
		{
			DateRange replacementPeriod = replacement.getReplacementPeriod();
			if(replacementPeriod.overlaps(coverageRange) && !replacementChain.contains(replacement.getReplacement())) {
				Person actualRecipient = replacement.getReplacement();
				DateRange coveredRange = replacementPeriod.intersection(coverageRange);
				
				HashMap actualReplacements = getActualRecipients(actualRecipient, coveredRange, replacementChain);
				if(actualReplacements.isEmpty()){
					replacements.put(actualRecipient, coveredRange);
				}	
				replacements.putAll(actualReplacements);
				
				
			}
		}
		
		replacementChain.remove(p);
		// if the replacements leave part of the range uncovered, the original recipient keeps the range
		if(!replacements.isEmpty() && !allShiftsCovered(replacements, coverageRange)) {
			replacements.put(p, coverageRange);
		}	
		return replacements;
	}
	
	/**
	 * Starts from the schedule's own date ranges inside the shift, clipped to the shift. Each
	 * person's range then removes what it contains and leaves the rest via subtract. The result is
	 * true only when nothing is left, so an empty map is true only if the schedule has no ranges
	 * in the window.
	 */
	private boolean allShiftsCovered(HashMap<Person, DateRange> replacements, DateRange shift){
		
		Collection uncoveredDateRanges = new ArrayList(this.getSchedule().getDateRanges(shift.getStartDate(), shift.getEndDate()));
		for(Person person : replacements.keySet()) {
			Collection leftOverShifts = new ArrayList();
			Iterator dateRangeIter = uncoveredDateRanges.iterator();
			while(dateRangeIter.hasNext()) {
				DateRange dateRange =shift.intersection( (DateRange) dateRangeIter.next());
				DateRange replacementRange = replacements.get(person);
				if(replacementRange.contains(dateRange)){
					dateRangeIter.remove();
				}  else {
					leftOverShifts.addAll(dateRange.subtract(replacementRange));
					dateRangeIter.remove();
				}
				}
			uncoveredDateRanges.addAll(leftOverShifts);
			
		}
		return uncoveredDateRanges.isEmpty();
		
		
	}
	
	/**
	 * @param view GroupScheduleShiftView to be compared. Compared to
	 * 		this one by calling compareTo() on the contained shifts.<br>
	 * 		Per the interface, equal = return 0, "this" is before = return
	 * 		negative, "this" is after = return positive. <br>
	 * 		Nulls are not accepted. 
	 * @throws ClassCastException if the view being compared is null.
	 */
	public int compareTo(GroupScheduleShiftView view) {
		if (view == null) {
			throw new ClassCastException("Cannot compare to a NULL object.");
		}
		return this.getShift().compareTo(view.getShift());
	}


	private void setShiftDates(DateRange shift) {
		this.startOfShift.setTime(shift.getStartDate());
		this.endOfShift.setTime(shift.getEndDate());
	}


	/**
	 * Returns the group the GSSV is for.
	 * @return
	 */
	public Group getGroup() {
		return group;
	}


	/**
	 * Sets the group the GSSV is for.
	 * @param group
	 */
	public void setGroup(Group group) {
		this.group = group;
	}


	public int getDstShift() {
		return this.dstShift;
	}
	
	public void setDstShift(int dstShiftDifference) {
		this.dstShift = dstShiftDifference;
	}


	public PersonService getPersonService() 
	{
		return personService;
	}


	public void setPersonService(PersonService personService) 
	{
		this.personService = personService;
	}
	
	/**
	 * getTimeZone() must not be null here. Zones with daylight time measure the duration in that
	 * zone.
	 */
	public int getRealPixels(DateRange shift) {
		double number = shift.getTotalHoursDurationInPixels();
		if (getTimeZone().useDaylightTime()) {
			number = shift.getTotalHoursDurationInPixels(getTimeZone());
		}
		return getRealPixels(number);
	}
	
	/**
	 * Per-instance rounding remainder for getRealPixels. It is never reset, so it carries across
	 * every shift measured on this view.
	 */
	private double durationDecimalCounter = 0;

	/**
	 * Fractions carry over between calls through durationDecimalCounter, so the result depends on
	 * earlier calls on this instance and their order. For example, 2.4, 2.4 and 2.4 give 2, 2 and
	 * 3: the counter goes 0.4, 0.8, then 1.2, which pays out one pixel and leaves 0.2.
	 */
	private int getRealPixels(Double number){
		double decimal = number.doubleValue()-Math.floor(number.doubleValue());
		int whole = number.intValue();
		durationDecimalCounter+=decimal;
		if (durationDecimalCounter>=1.0){
			durationDecimalCounter-=1.0;
			whole++;
		}
		//a shift below one pixel is shown as one pixel
		if (whole == 0) {
			durationDecimalCounter-=1.0;
			whole++;
		}
		
		return whole;
	}

}

/*
 * Models a coverage schedule: a timeframe with a team of workers, an owning group,
 * assignee-rotation settings, a deletion marker and sync metadata. Its start and end dates come
 * from the first inclusive rule when the schedule is a one-time range or a holiday container, and
 * from the superclass otherwise. Rules are edited through getRules(), getIncludedRules() and
 * getExcludedRules(). clone builds a fresh instance that is handed this schedule's rule objects,
 * shares its worker team and clones its date range and time zone. The range methods start from
 * clone and then restore id, dates, site and owner. A deletedId of -1 means not deleted; any other
 * value marks the schedule as deleted.
 */
package com.mitebex.apex.model.time;

import com.mitebex.apex.exceptions.TelviRoCouldNotAddException;
import com.mitebex.apex.exceptions.TelviRoIncompleteInitializationException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.exceptions.TelviRoRuntimeException;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.SynchronizableModelObject;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.foundation.utility.JDOMUtility;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.XMLOutputter;

public class CoverageTimeframeImpl extends TimeframeImpl implements CoverageTimeframe, SynchronizableModelObject
{
	//  Team of workers covering the schedule
	//
	private Team workerTeam;

	//  Group that owns the schedule
	//
	private Group owner;

	//  Rotate the assignees
	//
	private boolean rotateAssignees = false;
	/**
	 * Kept in step with rotateAssignees by setRotateAssigneesCount.
	 */
	private Integer rotateAssigneesCount;
	/**
	 * Set on its own; the rotateAssignees flag does not depend on it.
	 */
	private AssigneeRotationFrequency rotateAssigneesFrequency;

	//  Hold the coverage shift in case we display the schedule with the coverage shift
	//
	private DateRange coveringShift;

	//  Used by the web app to determine if the schedule was updated since the last cached update
	//
	private Long webUpdated;

	//  Hold the deleted status for the web
	//
	private Long deletedId     = -1l;

	//  ID from the user external key field
	//
	private String externalKey;

	//  Is this schedule externally owned
	//
	private boolean externallyOwned;

	//	timestamp of the last time a schedule was synchronized
	private Timestamp lastSyncDate;

	//	count of the members in the team associated with this schedule
	private int memberCount;

	/**
	 * memberCount is only the stored number from setMemberCount; addWorkers and removeWorkers here
	 * never change it. A schedule with members but no rules, or with null rules, is incomplete.
	 */
	public boolean isComplete ()
	{
		boolean hasMembers = false;
		if(getMemberCount() > 0)
		{
			hasMembers = true;
		}

		DateRuleContainer rules = getRules();

		if (hasMembers
				&& rules != null
				&& rules.hasRules())
		{
			return true;
		}
		return false;
	}
	/**
	 * An id of 0 marks a schedule that has not been given an id yet.
	 */
	public boolean isNew ()
	{
		if(getId() == 0)
		{
			return true;
		}
		return false;
	}
	public boolean isRotateAssignees ()
	{
		return rotateAssignees;
	}
	public void setRotateAssignees (boolean rotateAssignees)
	{
		this.rotateAssignees = rotateAssignees;
	}
	public Integer getRotateAssigneesCount ()
	{
		return rotateAssigneesCount;
	}
	/**
	 * The flag follows the count: null or 0 gives false, 3 gives true. In clone this setter runs
	 * after setRotateAssignees, so the count decides the copy's flag.
	 */
	public void setRotateAssigneesCount (Integer rotateAssigneesCount)
	{
		this.rotateAssigneesCount = rotateAssigneesCount;

		//  Update the boolean
		//
		if(getRotateAssigneesCount() != null
				&& getRotateAssigneesCount() > 0)
		{
			setRotateAssignees(true);
		}
		else
		{
			setRotateAssignees(false);
		}
	}
	public AssigneeRotationFrequency getRotateAssigneesFrequency ()
	{
		return rotateAssigneesFrequency;
	}
	public void setRotateAssigneesFrequency (AssigneeRotationFrequency rotateAssigneesFrequency)
	{
		this.rotateAssigneesFrequency = rotateAssigneesFrequency;
	}
	/**
	 * Only the first rule from the inclusive set's iterator is examined, so with several rules the
	 * answer depends on iteration order. Any exclusive rule makes this false. Unlike isComplete,
	 * this needs getRules() to be non-null.
	 */
	public boolean isOneTimeSchedule ()
	{
		Set includedRules = getRules().getInclusiveRules();
		Set excludedRules = getRules().getExclusiveRules();

		if(!includedRules.isEmpty()
				&& (excludedRules == null
					|| excludedRules.isEmpty()))
		{
			if(includedRules.size() > 0)
			{
				DateRule firstRule = ( DateRule ) (includedRules.iterator().next());

				if(	!(firstRule instanceof RepeatingPattern)
					&& !(firstRule instanceof HolidayContainer))
				{
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * True only when the first inclusive rule is a HolidayContainer.
	 */
	public boolean isHolidayContainerSchedule ()
	{
		Set includedRules = getRules().getInclusiveRules();

		if(!includedRules.isEmpty())
		{
			if(includedRules.size() > 0)
			{
				DateRule firstRule = ( DateRule ) (includedRules.iterator().next());

				if(	!(firstRule instanceof RepeatingPattern)
					&& (firstRule instanceof HolidayContainer))
				{
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * Wraps the two dates in a new DateRangeImpl and adds it through the inherited
	 * addExcludeDateRange.
	 */
	public void addExcludedDateRange (Date startDate, Date endDate)
	{
		DateRange range = new DateRangeImpl();
		range.setStartDate(startDate);
		range.setEndDate(endDate);

		addExcludeDateRange(range);
	}

	public void addExcludedDateRange (DateRange range)
	{
		addExcludeDateRange(range);
	}

	/**
	 * Replaces every inclusive rule with a collection holding just this range.
	 */
	public void setIncludedDateRange (Date startDate, Date endDate)
	{
		DateRange range = new DateRangeImpl();
		range.setStartDate(startDate);
		range.setEndDate(endDate);

		setSingleScheduleDateRange(range);
	}

	/**
	 * Casts the first inclusive rule to DateRangeCollection, so another rule type throws
	 * ClassCastException. getStartDate and getEndDate call this only after isOneTimeSchedule
	 * passes. With no rules the result is a fresh, unset DateRangeImpl.
	 */
	public DateRange getSingleScheduleDateRange ()
	{
		Set includedRules = getRules().getInclusiveRules();
		DateRange range = new DateRangeImpl();

		if(!includedRules.isEmpty())
		{
			DateRangeCollection dateRangeColl = ( DateRangeCollection ) (includedRules.iterator().next());
			range = ( DateRange ) (dateRangeColl.getAllDateRanges().iterator().next());
		}

		return range;
	}

	/**
	 * Same pattern as the single-range getter, except that the first rule is cast to
	 * HolidayContainer and its start range is returned.
	 */
	public DateRange getHolidayScheduleDateRange ()
	{
		Set includedRules = getRules().getInclusiveRules();
		DateRange range = new DateRangeImpl();

		if(!includedRules.isEmpty())
		{
			HolidayContainer holidayRange = ( HolidayContainer ) (includedRules.iterator().next());
			range = holidayRange.getStartRange();
		}

		return range;
	}

	/**
	 * For single schedules, only ever has one date range.  Remove any others that may be there
	 *
	 * @param range	- DateRange to be set
	 */
	public void setSingleScheduleDateRange (DateRange range)
	{
		DateRangeCollection rangeColl = new DateRangeCollection();

		rangeColl.addDateRange(range);

		// Clearing first leaves this collection as the only inclusive rule, which is what
		// isOneTimeSchedule and getSingleScheduleDateRange read.
		getRules().removeAllInclusiveRules();
		addIncludeRule(rangeColl);
	}

	/**
	 * Each cast holds only when the superclass method returns an instance of this class.
	 */
	public CoverageTimeframe getScheduleForWeekOf ( Date threshold )
	{
		return (CoverageTimeframeImpl) super.getTimeframeForWeekOf(threshold);
	}

	public CoverageTimeframe getScheduleForMonthOf ( Date threshold )
	{
		return (CoverageTimeframeImpl) super.getTimeframeForMonthOf(threshold);
	}

	public CoverageTimeframe getScheduleForDayOf ( Date threshold )
	{
		return (CoverageTimeframeImpl) super.getTimeframeForDayOf(threshold);
	}

	public CoverageTimeframe getScheduleForDayOf ( Date threshold, TimeZone timeZoneToUse )
	{
		return (CoverageTimeframeImpl) super.getTimeframeForDayOf(threshold, timeZoneToUse);
	}

	/**
	 * The owner has to be set here because clone does not copy it.
	 */
	public CoverageTimeframe getScheduleForRange ( Date start, Date end )
	{
		CoverageTimeframeImpl schedule = (CoverageTimeframeImpl)getTimeframeForRange(start, end);

		schedule.setOwner(getOwner());

		return schedule;
	}

	/**
	 * clone leaves the id and site settings unset, so they are copied across afterwards. For a
	 * one-time schedule, getStartDate and getEndDate on the copy still report the rule's range
	 * rather than start and end.
	 */
	public TimeframeImpl getTimeframeForRange ( Date start, Date end )
	{
		TimeframeImpl cloneSchedule = (TimeframeImpl)clone();

		cloneSchedule.setId(getId());
		cloneSchedule.setName(getName());
		cloneSchedule.setStartDate(start);
		cloneSchedule.setEndDate(end);

		//  Need to grab the site information from the rules
		//
		cloneSchedule.getRules().setSite(getRules().getSite());
		cloneSchedule.getRules().setIncludeSiteHolidays(getRules().isIncludeSiteHolidays());

		return cloneSchedule;
	}

	/**
	 * Removes through the iterator of getIncludedRules, so it acts on that collection directly.
	 */
	public void removeAllInclusiveRules ()
	{
		Iterator iter = getIncludedRules().iterator();
		while(iter.hasNext())
		{
			iter.next();
			iter.remove();
		}
	}
	/**
	 * Every rule with a matching id is removed, not just the first.
	 */
	public void removeInclusiveRuleById ( long ruleId )
	{
		Iterator iter = getIncludedRules().iterator();
		while(iter.hasNext())
		{
			DateRule rule = ( DateRule ) iter.next();
			if(rule.getId() == ruleId)
			{
				iter.remove();
			}
		}
	}

	public void removeAllExclusiveRules ()
	{
		Iterator iter = getExcludedRules().iterator();
		while(iter.hasNext())
		{
			iter.next();
			iter.remove();
		}
	}

	public void removeExclusiveRuleById ( long ruleId )
	{
		Iterator iter = getExcludedRules().iterator();
		while(iter.hasNext())
		{
			DateRule rule = ( DateRule ) iter.next();
			if(rule.getId() == ruleId)
			{
				iter.remove();
			}
		}
	}

	/**
	 * Stops at the first DateRangeCollection that holds the range and returns true. Returning at
	 * once means the rule set is never iterated after the change. The change is made inside the
	 * collection, not in the rule set.
	 */
	public boolean removeExclusiveDateRange ( DateRange rangeToRemove )
	{
		for ( DateRule rule : getRules().getExclusiveRules() )
		{
			if(rule instanceof DateRangeCollection)
			{
				if(((DateRangeCollection) rule).hasDateRange(rangeToRemove))
				{
					((DateRangeCollection)rule).removeDateRange(rangeToRemove);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * With no team this throws, whereas removeWorkers and removeAllWorkersOfType quietly do
	 * nothing.
	 */
	public void addWorkers ( List<GroupableRecipient> newWorkers )
	{
		Team scheduleTeam = getWorkerTeam();

		if(scheduleTeam == null)
		{
			throw new TelviRoCouldNotAddException(logString(LogMessages.INVALID_ADD_WK));
		}
		scheduleTeam.addMembers(newWorkers);
	}

	public void removeWorkers ( List<GroupableRecipient> oldWorkers )
	{
		Team scheduleTeam = getWorkerTeam();

		if(scheduleTeam != null)
		{
			for ( GroupableRecipient oldWorker : oldWorkers )
			{
				scheduleTeam.removeMember(oldWorker);
			}
		}
	}

	public void removeAllWorkersOfType ( RecipientCategory type )
	{
		Team scheduleTeam = getWorkerTeam();

		if(scheduleTeam != null)
		{
			scheduleTeam.removeAllMembersOfType(type);
		}
	}

	/**
	 * With no team, a new empty list is returned, so adding to it changes nothing.
	 */
	public List<GroupableRecipient> getWorkers ()
	{
		Team team = getWorkerTeam();

		if(team == null)
		{
			return new ArrayList<GroupableRecipient>();
		}
		return team.getMembers();
	}

	public List<GroupableRecipient> getWorkers ( Date date )
	{
		Team team = getWorkerTeam();

		if(team == null)
		{
			return new ArrayList<GroupableRecipient>();
		}
		return team.getMembers(date);
	}


	public Team getWorkerTeam ()
	{
		return workerTeam;
	}

	public void setWorkerTeam ( Team workerTeam )
	{
		this.workerTeam = workerTeam;
	}

	public boolean hasWorkerTeam ()
	{
		if(getWorkerTeam() != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * A null recipient throws, and a missing team gives false. Membership is checked through the
	 * team's hasMemberTraversed.
	 */
	public boolean hasWorker ( GroupableRecipient recipient )
	{
		if(recipient == null)
		{
			throw new TelviRoInvalidDataException(logString(LogMessages.INVALID_CHK_WK));
		}
		else if(getWorkerTeam() == null)
		{
			return false;
		}
		return getWorkerTeam().hasMemberTraversed(recipient);
	}

	public Group getOwner ()
	{
		return owner;
	}

	public void setOwner ( Group owner )
	{
		this.owner = owner;
	}

	public DateRange getCoveringShift ()
	{
		return coveringShift;
	}

	public void setCoveringShift ( DateRange coveringShift )
	{
		this.coveringShift = coveringShift;
	}

	/**
	 * Only the first DateRangeCollection's ranges are taken out of the owner, but every exclusive
	 * rule is then cleared. getOwner() must be non-null once such a collection exists. With no
	 * DateRangeCollection present, other exclusive rules stay in place.
	 */
	public void clearOneTimeExclusions ()
	{
		Set shifts = getAllOneTimeExclusions();
		if(shifts != null)
		{
			//	Clear the one time shifts from the owner
			getOwner().removeOneTimeShifts(shifts);
			//	Clear the exlusions.
			getExcludedRules().clear();
		}
	}

	/**
	 * Returns null when there is no DateRangeCollection; getOneTimeExclusions turns that into an
	 * empty set.
	 */
	private Set<DateRange> getAllOneTimeExclusions ()
	{
		for ( DateRule rule : getRules().getExclusiveRules() )
		{
			if(rule instanceof DateRangeCollection)
			{
				return ((DateRangeCollection)rule).getAllDateRanges();
			}
		}
		return null;
	}

	/**
	 * Names containing '|' are rejected. A null name throws NullPointerException from indexOf.
	 */
	public void setName ( String name )
	{
		if(name.indexOf("|") != -1)
		{
			throw new TelviRoIncompleteInitializationException(logString(LogMessages.INVALID_SCH_NAME));
		}
		super.setName(name);
	}

	/**
	 * Compares names without regard to case, so "alpha" sorts before "Beta". If either name is
	 * null the two count as equal, and a null argument throws ClassCastException.
	 */
	public int compareTo ( CoverageTimeframe schedule )
	{
		if(schedule == null)
		{
			throw new ClassCastException("Cannot compare to a NULL object.");
		}

		if(this.getName() != null && schedule.getName() != null)
		{
			return this.getName().compareToIgnoreCase(schedule.getName());
		}
		return 0;
	}

	/**
	 * One-time takes precedence over holiday container, which takes precedence over the superclass
	 * date. getEndDate follows the same order.
	 */
	public Date getStartDate ()
	{
		if(isOneTimeSchedule())
		{
			return getSingleScheduleDateRange().getStartDate();
		}
		else if(isHolidayContainerSchedule())
		{
			return getHolidayScheduleDateRange().getStartDate();
		}
		else
		{
			return super.getStartDate();
		}
	}

	public Date getEndDate ()
	{
		if(isOneTimeSchedule())
		{
			return getSingleScheduleDateRange().getEndDate();
		}
		else if(isHolidayContainerSchedule())
		{
			return getHolidayScheduleDateRange().getEndDate();
		}
		else
		{
			return super.getEndDate();
		}
	}

	public String toXML ()
	{
		return toXML(false);
	}

	public String toXML ( boolean includeTeam )
	{
		XMLOutputter outputter = JDOMUtility.getXMLOutputter(false);
		return outputter.outputString(toDocument(includeTeam));
	}

	public Document toDocument ()
	{
		return toDocument(false);
	}

	/**
	 * Appends a team element to the superclass document's root, with one member element holding
	 * each non-null worker's display name.
	 */
	public Document toDocument (boolean includeTeam)
	{
		Document document = super.toDocument();
		if(includeTeam)
		{
			Element team = new Element("team");
			document.getRootElement().addContent(team);

			for ( GroupableRecipient recipient : getWorkers() )
			{
				if(recipient != null)
				{
					Element member = new Element("member");
					member.setText(recipient.getDisplayName());
					team.addContent(member);
				}
			}
		}
		return document;
	}

	public String getWorkersDescription ()
	{
		StringBuffer buffer = new StringBuffer();
		for(Iterator i = getWorkers().iterator(); i.hasNext(); )
		{
			buffer.append(((GroupableRecipient)i.next()).getDisplayName());
			if(i.hasNext())
			{
				buffer.append(',');
			}
		}
		return buffer.toString();
	}

	/**
	 * The name goes through setName, so the '|' check applies to the copy as well. The copy does
	 * not receive the owner, id, site, holiday flag, external key, sync date, web timestamp or
	 * covering shift. getScheduleForRange and getTimeframeForRange fill in the id, site, holiday
	 * flag and owner. The worker team object is shared rather than cloned.
	 */
	public Object clone ()
	{
		try
		{
			CoverageTimeframeImpl otherSchedule;
			otherSchedule = new CoverageTimeframeImpl();
			otherSchedule.setName(getName());

			otherSchedule.purgeIncludedRules();
			for ( DateRule dateRule : getIncludedRules() )
			{
				otherSchedule.addIncludeRule(dateRule);
			}

			otherSchedule.purgeExcludedRules();
			for ( DateRule dateRule : getExcludedRules() )
			{
				otherSchedule.addExcludeRule(dateRule);
			}

			if(getDateRange() != null)
			{
				otherSchedule.setDateRange(( DateRange ) getDateRange().clone());
			}

			otherSchedule.setWorkerTeam(getWorkerTeam());
			if(getTimeZone() != null)
			{
				otherSchedule.setTimeZone(( OrgTimeZone ) getTimeZone().clone());
			}
			otherSchedule.setRotateAssignees(isRotateAssignees());
			otherSchedule.setRotateAssigneesCount(getRotateAssigneesCount());
			otherSchedule.setRotateAssigneesFrequency(getRotateAssigneesFrequency());
			otherSchedule.setIsDeleted(getIsDeleted());
			otherSchedule.setMemberCount(getMemberCount());

			return otherSchedule;
		}
		catch(CloneNotSupportedException e)
		{
			throw new TelviRoRuntimeException(logString(LogMessages.INVALID_CLO_OBJ));
		}
	}

	/**
	 * Extends the superclass equates with entries built from the owner.
	 */
	public List<Object> registerMyEquates () {
		List myEquates = super.registerMyEquates();
		myEquates.addAll(createEquatesList(getOwner()));
		return myEquates;
	}

	public Long getWebUpdated ()
	{
		return webUpdated;
	}

	public void setWebUpdated ( Long webUpdated )
	{
		this.webUpdated = webUpdated;
	}

	/**
	 * deletedId is unboxed for this comparison, so a null value throws NullPointerException.
	 */
	public boolean getIsDeleted()
	{
		if(getDeletedId() != -1L)
		{
			return true;
		}

		return false;
	}

	/**
	 * Deleting clears the time zone and the site, which includes the site on holiday containers.
	 * It then stores the schedule's own id as deletedId, and undeleting resets it to -1.
	 */
	public void setIsDeleted(boolean isDeleted)
	{
		if(isDeleted)
		{
			setTimeZone(null);
			setSite(null);
			setDeletedId(getId());
		}
		else
		{
			setDeletedId(-1L);
		}
	}

	public Long getDeletedId()
	{
		return deletedId;
	}

	public void setDeletedId(Long deletedId)
	{
		this.deletedId = deletedId;
	}

	public Site getSite ()
	{
		return getRules().getSite();
	}

	/**
	 * The site is also pushed to each HolidayContainer inclusive rule, so holiday lookups use the
	 * same site.
	 */
	public void setSite ( Site site )
	{
		getRules().setSite(site);

		//	We need to set the site for any holiday containers as well.
		for ( DateRule rule : getRules().getInclusiveRules() )
		{
			if(rule instanceof HolidayContainer)
			{
				((HolidayContainer)rule).setSite(site);
			}
		}
	}

	public boolean isIncludeSiteHolidays ()
	{
		return getRules().isIncludeSiteHolidays();
	}

	public void setIncludeSiteHolidays ( boolean includeSiteHolidays )
	{
		getRules().setIncludeSiteHolidays(includeSiteHolidays);
	}

	/**
	 * Returns the first inclusive rule without checking its type, so getHolidayContainer below
	 * gives the same object. An empty rule set throws NoSuchElementException.
	 */
	public DateRule getRepeatingPattern ()
	{
		return (DateRule) getIncludedRules().iterator().next();
	}

	public DateRule getHolidayContainer ()
	{
		return (DateRule) getIncludedRules().iterator().next();
	}

	/**
	 * A new comparator is created on each call.
	 */
	public static Comparator<TimeframeImpl> getDefaultComparator(){
		return new DefaultTimeframeImplComparator();
	}

	public String getExternalKey() {
		return externalKey;
	}

	public void setExternalKey(String externalKey) {
		this.externalKey = externalKey;
	}

	public boolean isExternallyOwned() {
		return externallyOwned;
	}

	public void setExternallyOwned(boolean externallyOwned) {
		this.externallyOwned = externallyOwned;
	}

	public Timestamp getLastSyncDate() {
		return lastSyncDate;
	}

	public void setLastSyncDate(Timestamp lastSyncDate) {
		this.lastSyncDate = lastSyncDate;
	}

	public int getMemberCount() {
		return memberCount;
	}

	public void setMemberCount(int memberCount) {
		this.memberCount = memberCount;
	}

	/**
	 * Never returns null; when there is no DateRangeCollection, a new empty set is returned.
	 */
	public Set<DateRange> getOneTimeExclusions(){
		Set oneTimeExclusions = getAllOneTimeExclusions();
		if(oneTimeExclusions == null){
			return new HashSet<DateRange>();
		}
		return oneTimeExclusions;
	}

}

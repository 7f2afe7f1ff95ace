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

public class CoverageTimeframeImpl extends TimeframeImpl implements
		CoverageTimeframe, SynchronizableModelObject {

	private Team workerTeam;
	private Group owner;
	private boolean rotateAssignees = false;
	private Integer rotateAssigneesCount;
	private AssigneeRotationFrequency rotateAssigneesFrequency;
	private DateRange coveringShift;
	private Long webUpdated;
	private Long deletedId = -1L;
	private String externalKey;
	private boolean externallyOwned;
	private Timestamp lastSyncDate;
	private int memberCount;

	/**
	 * Indicates the completeness of this schedule entity. <br>
	 * <br>
	 * PRE: None. POST: Returns true if the memberCount is greater than zero
	 * <p/>
	 * and rules are defined, else returns false.
	 * 
	 * @return boolean
	 */
	public boolean isComplete() {

		// The member count is used here instead of the member collection.
		boolean hasMember = (getMemberCount() > 0) ? true : false;

		DateRuleContainer container = getRules();

		if (hasMember && (container != null && container.hasRules())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Indicates whether this schedule entity is new. <br>
	 * <br>
	 * PRE: None. POST: Returns true if this Schedule Object hasn't been
	 * persisted yet.
	 * 
	 * @return boolean
	 */
	public boolean isNew() {
		boolean isNew = false;
		if (getId() == 0L) {
			isNew = true;
		}
		return isNew;
	}

	/**
	 * @return Returns the rotateAssignees.
	 */
	public boolean isRotateAssignees() {
		return rotateAssignees;
	}

	/**
	 * @param rotateAssignees
	 *            The rotateAssignees to set.
	 */
	public void setRotateAssignees(boolean rotateAssignees) {
		this.rotateAssignees = rotateAssignees;
	}

	/**
	 * @return Returns the rotateAssigneesCount.
	 */
	public Integer getRotateAssigneesCount() {
		return rotateAssigneesCount;
	}

	/**
	 * @param rotateAssigneesCount
	 *            The rotateAssigneesCount to set.
	 */
	public void setRotateAssigneesCount(Integer rotateAssigneesCount) {
		this.rotateAssigneesCount = rotateAssigneesCount;
		setRotateAssignees((rotateAssigneesCount != null && rotateAssigneesCount > 0) ? true
				: false);
	}

	/**
	 * @return Returns the rotateAssigneesFrequency.
	 */
	public AssigneeRotationFrequency getRotateAssigneesFrequency() {
		return rotateAssigneesFrequency;
	}

	/**
	 * @param rotateAssigneesFrequency
	 *            The rotateAssigneesFrequency to set.
	 */
	public void setRotateAssigneesFrequency(
			AssigneeRotationFrequency rotateAssigneesFrequency) {
		this.rotateAssigneesFrequency = rotateAssigneesFrequency;
	}

	/**
	 * Indicates if this Coverage Shift repeats using a one-time schedule. <br>
	 * <br>
	 * PRE: None. POST: Returns true only if there are no exclude rules and the
	 * first include rule is neither a RepeatingPattern nor a HolidayContainer;
	 * otherwise, return false.
	 * 
	 * @return boolean
	 */
	public boolean isOneTimeSchedule() {
		boolean isOneTimeSchedule = false;
		Set<DateRule> includes = getRules().getInclusiveRules();
		Set<DateRule> excludes = getRules().getExclusiveRules();

		if (!includes.isEmpty() && (excludes == null || excludes.isEmpty())) {
			if (includes.size() > 0) {
				DateRule onlyInclude = includes.iterator().next();
				if (!(onlyInclude instanceof RepeatingPattern)) {
					if (!(onlyInclude instanceof HolidayContainer)) {
						isOneTimeSchedule = true;
					}
				}
			}
		}
		return isOneTimeSchedule;
	}

	/**
	 * Indicates whether this shift uses a HolidayContainer for its schedule. <br>
	 * <br>
	 * PRE: None. POST: Returns true only if the first include rule is a
	 * HolidayContainer; otherwise, return false.
	 * 
	 * @return boolean
	 */
	public boolean isHolidayContainerSchedule() {
		boolean isHolidayContainer = false;

		Set<DateRule> includes = getRules().getInclusiveRules();
		if (!includes.isEmpty()) {
			if (includes.size() > 0) {
				DateRule onlyInclude = includes.iterator().next();
				if (!(onlyInclude instanceof RepeatingPattern)) {
					if (onlyInclude instanceof HolidayContainer) {
						isHolidayContainer = true;
					}
				}
			}
		}
		return isHolidayContainer;
	}

	/**
	 * Adds an excluded date range using a combination of date and time. <br>
	 * <br>
	 * PRE: None. POST: A DateRange exclusion, based on the input date and time,
	 * is added to the collection of exclude-rules.
	 * 
	 * @param includeBeginningOfRange
	 *            the beginning date and time of the range to be excluded
	 * @param excludeUntilEndOfRange
	 *            the ending date and time of the range to be excluded
	 */
	public void addExcludedDateRange(Date includeBeginningOfRange,
			Date excludeUntilEndOfRange) {
		DateRange range = new DateRangeImpl();
		range.setStartDate(includeBeginningOfRange);
		range.setEndDate(excludeUntilEndOfRange);
		addExcludeDateRange(range);
	}

	/**
	 * Adds an excluded date range. <br>
	 * <br>
	 * PRE: None. POST: A DateRange exclusion, based on the input DateRange, is
	 * added to the collection of exclude-rules.
	 * 
	 * @param range
	 *            the DateRange to be excluded
	 */
	public void addExcludedDateRange(DateRange range) {
		addExcludeDateRange(range);
	}

	/**
	 * Creates a single-schedule timeframe using a set of beginning and ending
	 * dates and times. <br>
	 * <br>
	 * PRE: None. POST: A one-time schedule is created using the supplied start
	 * and end dates.
	 * 
	 * @param includeBeginningOfRange
	 *            the beginning date and time of the range to be included
	 * @param excludeUntilEndOfRange
	 *            the ending date and time of the range to be included
	 */
	public void setIncludedDateRange(Date includeBeginningOfRange,
			Date excludeUntilEndOfRange) {
		DateRange range = new DateRangeImpl();
		range.setStartDate(includeBeginningOfRange);
		range.setEndDate(excludeUntilEndOfRange);
		setSingleScheduleDateRange(range);
	}

	/**
	 * Retrieves the start and end dates and times for the Schedule shift. <br>
	 * <br>
	 * PRE: None. POST: The single DateRange, expressed as a start date and an
	 * end date, is returned. If there is no schedule DateRangeCollection then
	 * an empty DateRangeImpl object is returned.
	 * 
	 * @return DateRange
	 */
	public DateRange getSingleScheduleDateRange() {
		Set<DateRule> includes = getRules().getInclusiveRules();
		DateRange retRange = new DateRangeImpl();
		if (!includes.isEmpty()) {
			DateRangeCollection rangeCollection = (DateRangeCollection) includes
					.iterator().next();
			retRange = rangeCollection.getAllDateRanges().iterator().next();
		}
		return retRange;
	}

	/**
	 * Retrieves the StartRange defined by this schedule's HolidayContainer, if
	 * present.
	 * 
	 * @return a DateRange object containing the StartRange definition.
	 *         Otherwise, an empty DateRangeImpl object is returned.
	 */
	public DateRange getHolidayScheduleDateRange() {
		Set<DateRule> includes = getRules().getInclusiveRules();
		DateRange retRange = new DateRangeImpl();
		if (!includes.isEmpty()) {
			HolidayContainer container = (HolidayContainer) includes.iterator()
					.next();
			retRange = container.getStartRange();
		}
		return retRange;
	}

	/**
	 * Sets or updates the start and end dates and times for the Schedule shift.
	 * <br>
	 * <br>
	 * PRE: None. POST: All include rules are replaced by a single
	 * DateRangeCollection holding the supplied DateRange.
	 * 
	 * @param dateRange
	 *            the DateRange containing the new start and end dates and times
	 */
	public void setSingleScheduleDateRange(DateRange dateRange) {
		DateRangeCollection include = new DateRangeCollection();
		include.addDateRange(dateRange);

		getRules().removeAllInclusiveRules();
		addIncludeRule(include);
	}

	/**
	 * Generates a week-long timeframe for the given date. <br>
	 * <br>
	 * PRE: None. POST: If the supplied timeframe records contain records within
	 * that week, the returned timeframe object will contain the exceptions and
	 * exclusions of this week.
	 * 
	 * @param date
	 *            the date used to determine the week's timeframe
	 * @return CoverageTimeframe a coverage timeframe that represents the week
	 */
	public CoverageTimeframe getScheduleForWeekOf(Date date) {
		return (CoverageTimeframeImpl) super.getTimeframeForWeekOf(date);
	}

	/**
	 * Generates a month-long timeframe for the given date. <br>
	 * <br>
	 * PRE: None. POST: If the supplied timeframe records contain records within
	 * that month, the returned timeframe object will contain the exceptions and
	 * exclusions of this month.
	 * 
	 * @param date
	 *            the date used to determine the month's timeframe
	 * @return CoverageTimeframe a coverage timeframe that represents the month
	 */
	public CoverageTimeframe getScheduleForMonthOf(Date date) {
		return (CoverageTimeframeImpl) super.getTimeframeForMonthOf(date);
	}

	/**
	 * Method getScheduleForDayOf.
	 * 
	 * @param date
	 *            A Date object that is part of the day for which the
	 *            CoverageTimeframe is desired.
	 * @return CoverageTimeframe
	 */
	public CoverageTimeframe getScheduleForDayOf(Date date) {
		return (CoverageTimeframeImpl) super.getTimeframeForDayOf(date);
	}

	/**
	 * Method getScheduleForDayOf.
	 * 
	 * @param date
	 *            A Date object that is part of the day for which the
	 *            CoverageTimeframe is desired.
	 * @param tz
	 *            The TimeZone to be used for calculating the
	 *            StartDate/EndDate/Duration boundaries of the 24-hour day that
	 *            "owns" the date.
	 * @return CoverageTimeframe
	 */
	public CoverageTimeframe getScheduleForDayOf(Date date, TimeZone tz) {
		return (CoverageTimeframeImpl) super.getTimeframeForDayOf(date, tz);
	}

	/**
	 * Generates a CoverageTimeframe that contains a processed schedule giving
	 * information for a date range specified by the dates supplied as
	 * parameters. <br>
	 * <br>
	 * PRE: None. POST: The returned timeframe is a copy of this one, limited to
	 * the given start and end dates and owned by the same owner.
	 * 
	 * @param startDate
	 *            the start date used to determine the beginning of the
	 *            timeframe to be processed
	 * @param endDate
	 *            the end date used to determine the end of the timeframe to be
	 *            processed
	 * @return CoverageTimeframe a coverage timeframe that represents the range
	 */
	public CoverageTimeframe getScheduleForRange(Date startDate, Date endDate) {
		CoverageTimeframeImpl timeframe = (CoverageTimeframeImpl) getTimeframeForRange(
				startDate, endDate);
		// Update the timeframe to belong to the same owner as the original, before returning it.
		timeframe.setOwner(this.getOwner()); 
		return timeframe;
	}

	/**
	 * Generates a timeframe that contains a processed schedule giving
	 * information for a date range specified by the dates supplied as
	 * parameters. <br>
	 * <br>
	 * PRE: None. POST: The returned timeframe is a copy of this one with the
	 * same id, name, site and site-holiday setting, limited to the given start
	 * and end dates.
	 * 
	 * @param startDate
	 *            the start date used to determine the beginning of the
	 *            timeframe to be processed
	 * @param endDate
	 *            the end date used to determine the end of the timeframe to be
	 *            processed
	 * @return TimeframeImpl a timeframe that represents the range
	 */
	public TimeframeImpl getTimeframeForRange(Date startDate, Date endDate) {
		TimeframeImpl timeframe = (TimeframeImpl) clone();
		// Keep the original id on the copy.
		timeframe.setId(getId());
		timeframe.setName(getName());

		timeframe.setStartDate(startDate);
		timeframe.setEndDate(endDate);

		// Also need to maintain the reference to the site.
		timeframe.getRules().setSite(getRules().getSite());
		timeframe.getRules().setIncludeSiteHolidays(
				getRules().isIncludeSiteHolidays());

		return timeframe;
	}

	/**
	 * Removes all rules from the inclusive rule set. <br>
	 * <br>
	 * PRE: None. POST: All inclusive rules are removed from this timeframe.
	 */
	public void removeAllInclusiveRules() {
		for (Iterator<DateRule> ruleIt = getIncludedRules().iterator(); ruleIt
				.hasNext();) {
			ruleIt.next();
			ruleIt.remove();
		}
	}

	/**
	 * Removes an inclusive rule based on the supplied ID. <br>
	 * <br>
	 * PRE: None. POST: All inclusive rules with the input ruleID are removed.
	 * 
	 * @param ruleID
	 *            ID of the rule to be removed
	 */
	public void removeInclusiveRuleById(long ruleID) {
		for (Iterator<DateRule> ruleIt = getIncludedRules().iterator(); ruleIt
				.hasNext();) {
			DateRule rule = ruleIt.next();
			if (rule.getId() == ruleID) {
				ruleIt.remove();
			}
		}
	}

	/**
	 * Removes all rules from the exclusive rule set. <br>
	 * <br>
	 * PRE: None. POST: All exclusive rules are removed from this timeframe.
	 */
	public void removeAllExclusiveRules() {
		for (Iterator<DateRule> ruleIt = getExcludedRules().iterator(); ruleIt
				.hasNext();) {
			ruleIt.next();
			ruleIt.remove();
		}
	}

	/**
	 * Removes an exclusive rule based on the supplied ID. <br>
	 * <br>
	 * PRE: None. POST: All exclusive rules with the input ruleID are removed.
	 * 
	 * @param ruleID
	 *            ID of the rule to be removed
	 */
	public void removeExclusiveRuleById(long ruleID) {
		for (Iterator<DateRule> ruleIt = getExcludedRules().iterator(); ruleIt
				.hasNext();) {
			DateRule rule = ruleIt.next();
			if (rule.getId() == ruleID) {
				ruleIt.remove();
			}
		}
	}

	/**
	 * Removes the designated DateRange from any DateRangeCollection that
	 * contains it in the exclusive rule set. <br>
	 * <br>
	 * PRE: None. POST: The DateRange is removed from the first
	 * DateRangeCollection that contains it.
	 * <p/>
	 * 
	 * @param dr
	 *            the DateRange to be removed
	 * @return boolean true if the DateRange is successfully removed from the
	 *         first DateRangeCollection, in the list of non-null exclusive
	 *         rules, that contains it; otherwise, it returns false.
	 */
	public boolean removeExclusiveDateRange(DateRange dr) {
		for (Iterator<DateRule> ruleIt = getRules().getExclusiveRules()
				.iterator(); ruleIt.hasNext();) {
			DateRule rule = ruleIt.next();
			if (rule instanceof DateRangeCollection) {

				if (((DateRangeCollection) rule).hasDateRange(dr)) {
					((DateRangeCollection) rule).removeDateRange(dr);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Adds a Worker to the collection of schedule workers. <br>
	 * <br>
	 * PRE: The TeamMember parameter supplied is not null and is a registered
	 * TeamMember. POST: The TeamMember is added to the collection of schedule
	 * workers.
	 * 
	 * @param teamMembers
	 *            the collection of TeamMembers to be added as schedule workers
	 */
	public void addWorkers(List<GroupableRecipient> teamMembers) {
		Team workerTeam = getWorkerTeam();
		if (null == workerTeam) {
			throw new TelviRoCouldNotAddException(logString(
					LogMessages.INVALID_ADD_WK, new Object[] {}));
		} else {
			workerTeam.addMembers(teamMembers);
		}
	}

	/**
	 * Removes a Worker from the collection of schedule workers. <br>
	 * <br>
	 * PRE: The team member parameter supplied is not null and is a registered
	 * TeamMember of this schedule. POST: The team member is removed from the
	 * collection of schedule workers. Nothing happens if there is no worker
	 * team.
	 * 
	 * @param teamMembers
	 *            the collection team members to be removed as schedule workers
	 */
	public void removeWorkers(List<GroupableRecipient> teamMembers) {
		Team workerTeam = getWorkerTeam();
		if (null != workerTeam) {
			Iterator<GroupableRecipient> it = teamMembers.iterator();
			while (it.hasNext()) {
				workerTeam.removeMember(it.next());
			}
		}
	}

	/**
	 * Removes all TeamMembers of the input type from the collection of schedule
	 * workers. <br>
	 * <br>
	 * PRE: None. POST: Every TeamMember of the supplied TeamMember type is
	 * removed from the collection of schedule workers.
	 * 
	 * @param teamMemberType
	 *            the type of TeamMember to be removed from the collection of
	 *            schedule workers
	 */
	public void removeAllWorkersOfType(RecipientCategory teamMemberType) {
		Team workerTeam = getWorkerTeam();
		if (workerTeam != null)
			workerTeam.removeAllMembersOfType(teamMemberType);
	}

	/**
	 * Retrieves the collection of schedule workers. <br>
	 * <br>
	 * PRE: None. POST: If there is no worker team, an empty collection is
	 * returned. Otherwise, the existing TeamMembers are returned in a
	 * Collection object.
	 * <p/>
	 * 
	 * @return Collection of schedule workers
	 */
	public List<GroupableRecipient> getWorkers() {
		Team workerTeam = getWorkerTeam();
		if (workerTeam == null) {
			return new ArrayList<GroupableRecipient>();
		} else {
			return workerTeam.getMembers();
		}
	}

	/**
	 * Retrieves the collection of schedule workers for a specified date <br>
	 * <br>
	 * PRE: None. POST: If there is no worker team, an empty collection is
	 * returned. Otherwise, the existing TeamMembers are returned in a
	 * Collection object.
	 * <p/>
	 * 
	 * @return List of schedule workers
	 */
	public List<GroupableRecipient> getWorkers(Date date) {
		Team workerTeam = getWorkerTeam();
		if (workerTeam == null) {
			return new ArrayList<GroupableRecipient>();
		} else {
			return workerTeam.getMembers(date);
		}
	}


	public Team getWorkerTeam() {
		return workerTeam;
	}

	public void setWorkerTeam(Team workerTeam) {
		this.workerTeam = workerTeam;
	}

	/**
	 * Indicates the existence of a Team for the schedule. <br>
	 * <br>
	 * PRE: None. POST: Returns true if a Team exists for the schedule;
	 * otherwise, false is returned.
	 * 
	 * @return boolean true if the schedule has a Team; false, otherwise
	 */
	public boolean hasWorkerTeam() {
		return (null == getWorkerTeam()) ? false : true;
	}

	/**
	 * Indicates whether a given TeamMember is defined as a worker. <br>
	 * <br>
	 * PRE: A non-null TeamMember object is supplied. POST: Returns true if a
	 * TeamMember is defined as a worker for this schedule.
	 * 
	 * @param aWorker
	 *            A TeamMember whose schedule worker status is being tested.
	 * @return boolean Returns true if the aWorker parameter is defined for the
	 *         schedule; otherwise, it returns false.
	 */
	public boolean hasWorker(GroupableRecipient aWorker) {
		if (null == aWorker) {
			throw new TelviRoInvalidDataException(logString(LogMessages.INVALID_CHK_WK, new Object[] {}));
		}
		if (getWorkerTeam() == null) return false;
		return getWorkerTeam().hasMemberTraversed(aWorker);
	}

	public Group getOwner() {
		return owner;
	}

	public void setOwner(Group owner) {
		this.owner = owner;
	}

	public DateRange getCoveringShift() {
		return coveringShift;
	}

	public void setCoveringShift(DateRange coveringShift) {
		this.coveringShift = coveringShift;
	}

	/**
	 * Clears any 'one-time' shifts that this Coverage Shift has set with the
	 * associated Group.
	 */
	public void clearOneTimeExclusions() {
		Set<DateRange> onetimeshifts = getAllOneTimeExclusions();

		if (onetimeshifts != null) {
			getOwner().removeOneTimeShifts(onetimeshifts);
			getExcludedRules().clear();
		}
	}

	private Set<DateRange> getAllOneTimeExclusions() {
		Set<DateRange> rangeSet = null;
		for (Iterator<DateRule> ruleIt = getRules().getExclusiveRules()
				.iterator(); ruleIt.hasNext();) {
			DateRule rule = ruleIt.next();
			if (rule instanceof DateRangeCollection) {
				rangeSet = ((DateRangeCollection) rule).getAllDateRanges();
				break;
			}
		}
		return rangeSet;
	}

	public void setName(String input) {
		if (input.indexOf("") != -1) {
			throw new TelviRoIncompleteInitializationException(logString(
					LogMessages.INVALID_SCH_NAME, new Object[] {}));
		}
		super.setName(input);
	}

	/**
	 * Compares this object with the specified CoverageTimeframe. <br>
	 * <br>
	 * PRE: The CoverageTimeframe parameter supplied is not null. POST: If this
	 * more than, equal to, or lessthan the supplied CoverageTimeframe object
	 * according to the sort criteria, the appropriate value is returned.
	 * 
	 * @param aCoverageTimeframe
	 *            the object to be compared
	 * @return int result of the comparison
	 */
	public int compareTo(CoverageTimeframe aCoverageTimeframe) {
		if (aCoverageTimeframe == null)
			throw new ClassCastException("");

		String thisName = this.getName();
		String aSKobjName = aCoverageTimeframe.getName();

		if ((thisName != null) && (aSKobjName != null)) {
			return thisName.compareToIgnoreCase(aSKobjName);
		} else {
			return 0;
		}
	}

	/**
	 * Returns the start date of this schedule. <br>
	 * <br>
	 * PRE: None. POST: For a one-time schedule the start of its single
	 * DateRange is returned; for a HolidayContainer schedule the start of its
	 * StartRange; otherwise, the inherited start date.
	 * 
	 * @return Date the start date
	 */
	public Date getStartDate() {
		if (isOneTimeSchedule()) {
			return getSingleScheduleDateRange().getStartDate();
		}
		// Recognizes a start-date from a HolidayContainer.
		else if (isHolidayContainerSchedule()) {
			return getHolidayScheduleDateRange().getStartDate();
		} else {
			return super.getStartDate();
		}
	}

	/**
	 * Returns the end date of this schedule. <br>
	 * <br>
	 * PRE: None. POST: For a one-time schedule the end of its single DateRange
	 * is returned; for a HolidayContainer schedule the end of its StartRange;
	 * otherwise, the inherited end date.
	 * 
	 * @return Date the end date
	 */
	public Date getEndDate() {
		if (isOneTimeSchedule()) {
			return getSingleScheduleDateRange().getEndDate();
		}
		// Recognizes an end-date from a HolidayContainer.
		else if (isHolidayContainerSchedule()) {
			return getHolidayScheduleDateRange().getEndDate();
		} else {
			return super.getEndDate();
		}
	}

	/**
	 * Converts this object into a basic XML representation, without workers.
	 * 
	 * @return an XML string that describes this object
	 */
	public String toXML() {
		return toXML(false);
	}

	public String toXML(boolean includeWorkers) {
		return JDOMUtility.getXMLOutputter(false).outputString(
				toDocument(includeWorkers));
	}

	/**
	 * @return A JDOM Document representation of the Coverage object.
	 */
	public Document toDocument() {
		return toDocument(false);
	}

	/**
	 * @return A JDOM Document representation of the Coverage object.
	 */
	public Document toDocument(boolean includeWorkers) {
		Document rootDoc = super.toDocument();

		if (includeWorkers) {
			Element teamElement = new Element("");
			Element teamMemberElement;
			rootDoc.getRootElement().addContent(teamElement);
			Iterator<GroupableRecipient> it = getWorkers().iterator();

			while (it.hasNext()) {
				GroupableRecipient member = it.next();
				if (member != null) {
					teamMemberElement = new Element("");
					teamMemberElement.setText(member.getDisplayName());
					teamElement.addContent(teamMemberElement);
				}
			}
		}
		return rootDoc;
	}

	public String getWorkersDescription() {
		StringBuffer workerDescription = new StringBuffer();
		Iterator<GroupableRecipient> it = getWorkers().iterator();

		while (it.hasNext()) {
			GroupableRecipient worker = it.next();

			workerDescription.append(worker.getDisplayName());
			if (it.hasNext()) {
				workerDescription.append(',');
			}
		}
		return workerDescription.toString();
	}

	/**
	 * Produces a copy of this object. <br>
	 * <br>
	 * PRE: None. POST: Returns a copy of this object as an Object, rather than
	 * a CoverageTimeframeImpl; the rules and the worker team are shared with
	 * this object.
	 * 
	 * @return Object a copy of this Object
	 */
	public Object clone() {
		try {
			CoverageTimeframeImpl coverageTF = new CoverageTimeframeImpl();
			coverageTF.setName(getName());

			coverageTF.purgeIncludedRules();
			for (Iterator<DateRule> ruleIt = getIncludedRules().iterator(); ruleIt
					.hasNext();) {
				coverageTF.addIncludeRule(ruleIt.next());
			}

			coverageTF.purgeExcludedRules();
			for (Iterator<DateRule> ruleIt = getExcludedRules().iterator(); ruleIt
					.hasNext();) {
				coverageTF.addExcludeRule(ruleIt.next());
			}

			if (getDateRange() != null) {
				coverageTF.setDateRange((DateRange) getDateRange()
						.clone());
			}

			coverageTF.setWorkerTeam(getWorkerTeam());

			if (getTimeZone() != null) {
				coverageTF.setTimeZone((OrgTimeZone) getTimeZone().clone());
			}

			
			// CoverageTimeframe properties
			coverageTF.setRotateAssignees(this.isRotateAssignees());
			coverageTF.setRotateAssigneesCount(this.getRotateAssigneesCount());
			coverageTF.setRotateAssigneesFrequency(this
					.getRotateAssigneesFrequency());
			// Impl properties
			coverageTF.setIsDeleted(getIsDeleted());
			coverageTF.setMemberCount(getMemberCount());
			return coverageTF;
		} catch (CloneNotSupportedException cnse) {
			throw new TelviRoRuntimeException(logString(
					LogMessages.INVALID_CLO_OBJ, new Object[] {}));
		}
	}

	public List<Object> registerMyEquates() {
		List<Object> listObjects = super.registerMyEquates();
		listObjects.addAll(createEquatesList(new Object[] { getOwner() }));
		return listObjects;
	}

	public Long getWebUpdated() {
		return webUpdated;
	}

	public void setWebUpdated(Long webUpdated) {
		this.webUpdated = webUpdated;
	}
	
	public boolean getIsDeleted()
	{
		if(getDeletedId() != -1)
		{
			return true;
		}

		return false;
	}

	public void setIsDeleted(boolean isDeleted)
	{
		if(isDeleted == true)
		{
			setTimeZone(null);
			setSite(null);
			setDeletedId(getId());
		}
		else
		{
			setDeletedId(-1l);
		}
	}

	public Long getDeletedId() {
		return deletedId;
	}

	public void setDeletedId(Long deletedId) {
		this.deletedId = deletedId;
	}
	
	public Site getSite()
	{
		return getRules().getSite();
	}

	public void setSite(Site site)
	{
		getRules().setSite(site);

		Set<DateRule> rules = getRules().getInclusiveRules();
		for (Iterator<DateRule> ruleIt = rules.iterator(); ruleIt.hasNext();)
		{
			Object rule = ruleIt.next();
			if (rule instanceof HolidayContainer)
			{
				// Update site on holidayContainer as well
				((HolidayContainer)rule).setSite(site);
			}
		}
	}
	
	// -------------------------------------------------------------------------
	// Getter/Setter Methods
	// -------------------------------------------------------------------------
	public boolean isIncludeSiteHolidays() {
		return getRules().isIncludeSiteHolidays();
	}
	
	public void setIncludeSiteHolidays(boolean includeSiteHolidays) {
		getRules().setIncludeSiteHolidays(includeSiteHolidays);
	}
	
	/*
	 * @see com.mitebex.apex.model.time.CoverageTimeframe#getRepeatingPattern()
	 */
	public DateRule getRepeatingPattern() {
		// get the first rule
		return getIncludedRules().iterator().next();
	}
		
	/*
	 * @see com.mitebex.apex.model.time.CoverageTimeframe#getHolidayContainer()
	 */
	public DateRule getHolidayContainer() {
		// get the first rule
		return getIncludedRules().iterator().next();
	}
	
    /**
     * Method getDefaultComparator.
     *
     * @return Comparator
     */
    public static Comparator<TimeframeImpl> getDefaultComparator()
    {
        return new TimeframeImpl.DefaultTimeframeImplComparator();
    }
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.SynchronizableModelObject#getExternalKey()
	 */
	public String getExternalKey() {
		return externalKey;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.SynchronizableModelObject#setExternalKey(java.lang.String)
	 */
	public void setExternalKey(String externalKey) {
		this.externalKey = externalKey;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.SynchronizableModelObject#isExternallyOwned()
	 */
	public boolean isExternallyOwned() {
		return externallyOwned;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.SynchronizableModelObject#setExternallyOwned(boolean)
	 */
	public void setExternallyOwned(boolean externallyOwned) {
		this.externallyOwned = externallyOwned;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.SynchronizableModelObject#getLastSyncDate()
	 */
	public Timestamp getLastSyncDate() {
		return lastSyncDate;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.SynchronizableModelObject#setLastSyncDate(java.sql.Timestamp)
	 */
	public void setLastSyncDate(Timestamp lastSyncDate) {
		this.lastSyncDate = lastSyncDate;
	}
	
	/**
	 * Retrieves the memberCount of team members for this schedule.
	 * 
	 * @return memberCount
	 */
	public int getMemberCount() {
		return memberCount;
	}

	/**
	 * @param memberCount The memberCount to set.
	 */
	public void setMemberCount(int memberCount) {
		this.memberCount = memberCount;
	}

	/**
	 * Returns a Set of the One-Time Exclusions for this Coverage Shift Schedule.
	 * @return Set<DateRange>
	 */
	public Set<DateRange> getOneTimeExclusions() {
		Set<DateRange> ts = null;
		ts = getAllOneTimeExclusions();
		if (ts == null) {
			return new HashSet<DateRange>();
		} else {
			return ts;
		}
	}
}

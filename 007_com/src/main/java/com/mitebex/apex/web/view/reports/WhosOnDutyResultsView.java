package com.mitebex.apex.web.view.reports;

import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.CoverageTimeframeComparator;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacement;
import com.mitebex.apex.model.vacationReplacements.GlobalVacationReplacement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * View of one report date range: the groups with schedules on duty in it and, for each schedule,
 * recipients with delay, order and vacation details. The per-schedule lists are parallel and share
 * indices.
 */
public class WhosOnDutyResultsView {

	private DateRange range;

	private List<Group> coverageList;
	private HashMap<Group, List<CoverageTimeframe>> scheduleList;
	private HashMap<CoverageTimeframe, List<GroupableRecipient>> recipientList;
	private HashMap<CoverageTimeframe, List<String>> DelayList;
	private HashMap<CoverageTimeframe, List<Integer>> OrderList;
	private HashMap<CoverageTimeframe, List<Person>> vacationerList;

	public WhosOnDutyResultsView(final DateRange range, final List<Group> coverages) {
		setRange(range);
		setCoverages(coverages);
	}

	public List<Group> getCoverages() {
		if (this.coverageList == null)
			this.coverageList = new ArrayList<Group>();

		// Sorts the live field in place on every call using Group's natural ordering.
		Collections.sort(this.coverageList);

		return this.coverageList;
	}

	public void setCoverages(final List<Group> coverages) {
		// Clear all the collections
		this.coverageList = null;
		this.recipientList = null;
		this.scheduleList = null;
		this.DelayList = null;
		this.OrderList = null;
		this.vacationerList = null;

		// add each coverage to the view if it has a schedule range that overlap the range
		for (final Group coverage : coverages) {
			// A group enters the view only if at least one schedule has a shift in range and
			// recipients.
			if (this.addScheduleList(coverage)) {
				this.getCoverages().add(coverage);
			}
		}
	}

	public void addCoverage(final Group coverage) {
		// Clear all the collections
		this.recipientList = null;
		this.scheduleList = null;
		this.DelayList = null;
		this.OrderList = null;
		this.vacationerList = null;

		// Add the requested coverage
		this.getCoverages().add(coverage);
		for (final Group existing : this.getCoverages()) {
			this.addScheduleList(existing);
		}
	}

	public DateRange getRange() {
		return this.range;
	}

	public void setRange(final DateRange range) {
		this.range = range;
	}

	/**
	 * 
	 * @return all valid schedules from all <code>Group</code>s
	 */
	public HashMap<Group, List<CoverageTimeframe>> getScheduleList() {
		if (this.scheduleList == null) {
			this.scheduleList = new HashMap<Group, List<CoverageTimeframe>>();
		}
		return this.scheduleList;
	}

	/**
	 * 
	 * @return all valid recipients based on <code>member</code> ordering found in schedule list
	 */
	public HashMap<CoverageTimeframe, List<GroupableRecipient>> getRecipientList() {
		if (this.recipientList == null) {
			this.recipientList = new HashMap<CoverageTimeframe, List<GroupableRecipient>>();
		}
		return this.recipientList;
	}

	public List<CoverageTimeframe> getSchedules(final Group coverage) {
		return this.getScheduleList().get(coverage);
	}

	public List<GroupableRecipient> getRecipients(final CoverageTimeframe schedule) {
		return this.getRecipientList().get(schedule);
	}

	/**
	 * 
	 * @return all vacationers based on position
	 */
	public HashMap<CoverageTimeframe, List<Person>> getVacationerList() {
		if (this.vacationerList == null) {
			this.vacationerList = new HashMap<CoverageTimeframe, List<Person>>();
		}
		return this.vacationerList;
	}

	public Boolean isVacationReplacment(final CoverageTimeframe schedule,
			final Integer index) {
		// The schedule must have recipients, or the lookup yields null and this throws. index is
		// an entry position in getRecipients, not a team position.
		return this.getVacationerList().get(schedule).get(index) != null;
	}

	public String getVacationer(final CoverageTimeframe schedule,
			final Integer index) {
		final Person person = this.getVacationerList().get(schedule).get(index);
		if (person != null)
			return person.getDisplayName();

		return null;
	}

	/**
	 * 
	 * @return all Order based on position
	 */
	public HashMap<CoverageTimeframe, List<Integer>> getOrderList() {
		if (this.OrderList == null) {
			this.OrderList = new HashMap<CoverageTimeframe, List<Integer>>();
		}
		return this.OrderList;
	}

	public List<Integer> getOrderList(final CoverageTimeframe schedule) {
		return this.getOrderList().get(schedule);
	}

	public Integer getOrder(final CoverageTimeframe schedule,
			final Integer index) {
		return this.getOrderList().get(schedule).get(index);
	}

	/**
	 * 
	 * @return all Delay based on position
	 */
	public HashMap<CoverageTimeframe, List<String>> getDelayList() {
		if (this.DelayList == null) {
			this.DelayList = new HashMap<CoverageTimeframe, List<String>>();
		}
		return this.DelayList;
	}

	public List<String> getDelayList(final CoverageTimeframe schedule) {
		return this.getDelayList().get(schedule);
	}

	public String getDelay(final CoverageTimeframe schedule,
			final Integer index) {
		return this.getDelayList().get(schedule).get(index);
	}

	private boolean addScheduleList(final Group coverage) {
		final List<CoverageTimeframe> schedules = new ArrayList<CoverageTimeframe>();
		
		for (final CoverageTimeframe schedule : coverage.getSchedules()) {
			// ensure that there is a shift in range
			if (schedule.hasShiftInRange(this.getRange().getStartDate(), this.getRange().getEndDate())) {
				// add each schedule within the range
				if (this.addRecipientList(schedule)) {
					schedules.add(schedule);
				}
			}
		}
	
		// sort the results before returning
		final CoverageTimeframeComparator comparator = new CoverageTimeframeComparator();
		Collections.sort(schedules, comparator);
	
		// only add it if it's non-empty
		if (!schedules.isEmpty()) {
			this.getScheduleList().put(coverage, schedules);
		}
	
		return !schedules.isEmpty();
	}

	/**
	 * Expands the worker team into parallel recipient, vacationer, delay and order lists.
	 * recipientIndex counts team positions, not entries, so a person replaced by several people
	 * yields several entries with the same order and delay. Example: team [A person, D device],
	 * with A replaced by B and C, gives recipients [B, C, D], order [1, 1, 2] and vacationers [A,
	 * A, null].
	 */
	private boolean addRecipientList(final CoverageTimeframe schedule) {
		final List<GroupableRecipient> recipients = new ArrayList<GroupableRecipient>();
		final ArrayList<Person> vacationers = new ArrayList<Person>();
		final ArrayList<String> delay = new ArrayList<String>();
		final ArrayList<Integer> order = new ArrayList<Integer>();
		int recipientIndex = 0;

		// if there is no team associated there are no recipients
		if (schedule.getWorkerTeam() != null) {
			// Team membership is read once, as of the report start date.
			for (final GroupableRecipient recipient : schedule.getWorkerTeam().getMembers(this.getRange().getStartDate())) {
				if (recipient.getCategory() == RecipientCategory.PERSON) {
					final Person person = (Person) recipient;
					final Set<Person> groupReplacements = this.findGroupVacationReplacements(person, schedule, schedule.getOwner().getVacationReplacements());
					for (final Person replacement : groupReplacements) {
						final Set<Person> replacements = this.getActualRecipients(replacement, schedule);
						for (final Person actualReplacement : replacements) {
							recipients.add(actualReplacement);
							delay.add(schedule.getWorkerTeam().getCumulativeDelayForPosition(recipientIndex));
							order.add(recipientIndex + 1);
							vacationers.add(actualReplacement.equals(person) ? null : person);
						}
					}
				} else {
					recipients.add(recipient);
					delay.add(schedule.getWorkerTeam().getCumulativeDelayForPosition(recipientIndex));
					order.add(recipientIndex + 1);
					vacationers.add(null);
				}
				recipientIndex++;
			}
		}

		// only add it if it's non-empty
		if (!recipients.isEmpty()) {
			this.getRecipientList().put(schedule, recipients);
			this.getVacationerList().put(schedule, vacationers);
			this.getDelayList().put(schedule, delay);
			this.getOrderList().put(schedule, order);
		}

		return !recipients.isEmpty();
	}

	/**
	 * Only this person's group replacements whose period overlaps a shift in the report range
	 * count. The person stays listed beside them unless the replacements cover every shift.
	 */
	private Set<Person> findGroupVacationReplacements(final Person recipient,
	final CoverageTimeframe schedule,
	final Set<CoverageVacationReplacement> vacationReplacements) {
		final HashMap<Person, DateRange> replacements = new HashMap<Person, DateRange>();

		// we need to find replacements for the person who is on the list.
		// look through the group's replacements for people with vacations
		// over their list spots, substitute the vacationer with their replacement
		for (final CoverageVacationReplacement replacement : vacationReplacements) {
			final DateRange replacementPeriod = replacement.getReplacementPeriod();
			// if this entry applies to you add to the list.
			if (recipient.equals(replacement.getVacationer()) &&
				this.periodInSchedule(replacementPeriod, schedule)) {
				// Keyed by replacement, so a replacement named in two entries keeps only the
				// period seen last.
				replacements.put(replacement.getReplacement(), replacement.getReplacementPeriod());
			}
		}

		// if no replacements added then add the recipient
		if (replacements.isEmpty()) {
			replacements.put(recipient, this.getRange());
		} else if (this.allShiftsCovered(replacements, schedule) == false) {
			replacements.put(recipient, this.getRange());
		}

		// return the list of replacements.
		return replacements.keySet();
	}

	/**
	 * Takes the schedule's shifts in the report range, clipped to it. Each replacement removes the
	 * part inside their period, and the rest passes to the next replacement. Example: an
	 * 08:00–16:00 shift with cover for 08:00–12:00 leaves 12:00–16:00, so the result is false.
	 */
	private boolean allShiftsCovered(final HashMap<Person, DateRange> replacements,
	final CoverageTimeframe schedule) {
		final Collection<DateRange> uncoveredDateRanges = new ArrayList<DateRange>(schedule.getDateRanges(
				this.getRange().getStartDate(), this.getRange().getEndDate()));
		
		for (final Person person : replacements.keySet()) {				
			final Collection<DateRange> leftOverShifts = new ArrayList<DateRange>();
			for (Iterator<DateRange> dateRangeIter = uncoveredDateRanges.iterator(); dateRangeIter.hasNext();) {
				DateRange dateRange = this.getRange().intersection(dateRangeIter.next());
				DateRange replacementRange = replacements.get(person);
				if (replacementRange.contains(dateRange)) {
					dateRangeIter.remove();
				} else {
					leftOverShifts.addAll(dateRange.subtract(replacementRange));
					dateRangeIter.remove();
				}
			}
			// Leftovers are added after the inner loop, so the iterator is not disturbed and the
			// remainders are tested only against later replacements.
			uncoveredDateRanges.addAll(leftOverShifts);
		}
		return uncoveredDateRanges.isEmpty();
	}
	
	private boolean periodInSchedule(final DateRange replacementPeriod, final CoverageTimeframe schedule) {
		for (final DateRange dateRange : schedule.getDateRanges(this.getRange().getStartDate(), this.getRange().getEndDate())) {
			final DateRange intersection = dateRange.intersection(this.getRange());
			if (replacementPeriod.overlaps(intersection)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get the set of <code>Person</code>s that actually cover for the given
	 * recipient, following global vacation replacements.
	 */
	public Set<Person> getActualRecipients(final Person recipient, final CoverageTimeframe schedule) {
		return getActualRecipients(recipient, schedule, this.getRange(), new HashSet<Person>()).keySet();
	}

	/**
	 * Follows global vacation replacements recursively, each for its own replacement period.
	 * replacementChain holds the persons on the current chain, so a replacement already in it raises
	 * TelviRoInvalidDataException instead of recursing without end.
	 */
	public HashMap<Person, DateRange> getActualRecipients(final Person recipient, final CoverageTimeframe schedule,
															final DateRange coverageRange, final Set<Person> replacementChain) {
		final HashMap<Person, DateRange> replacements = new HashMap<Person, DateRange>();
		replacementChain.add(recipient);

		// look through the recipient's global replacements for vacations
		// over the schedule, substitute the vacationer with their replacement
		for (final GlobalVacationReplacement replacement : recipient.getGlobalVacationReplacements()) {
			final DateRange replacementPeriod = replacement.getReplacementPeriod();

			if (this.periodInSchedule(replacementPeriod, schedule)) {
				final Person actualRecipient = replacement.getReplacement();

				if (replacementChain.contains(actualRecipient)) {
					throw new TelviRoInvalidDataException("When resolving vacation " +
							"replacements a circular reference has been encountered.");
				}

				final HashMap<Person, DateRange> actualReplacements = getActualRecipients(actualRecipient, schedule, replacementPeriod, new HashSet<Person>(replacementChain));
				replacements.putAll(actualReplacements);
			}
		}

		// if no replacements added then add the original recipient
		if (replacements.isEmpty()) {
			// The recipient is credited only for the report range within coverageRange: a Mon–Sun
			// report with a Wed–Fri replacement period gives Wed–Fri.
			replacements.put(recipient, this.getRange().intersection(coverageRange));
		} else if (this.allShiftsCovered(replacements, schedule) == false) {
			replacements.put(recipient, this.getRange().intersection(coverageRange));
		}

		// return the list of replacements.
		return replacements;
	}

	/**
	 * Grabs all the Persons and Devices found in the results and returns them
	 * as a collection of <code>GroupableRecipient</code>s. 
	 */
	public HashSet<GroupableRecipient> getPersonsAndDevices() {
		final HashSet<GroupableRecipient> recipients = new HashSet<GroupableRecipient>();

		for (final Iterator<Group> covIter = this.getCoverages().iterator(); covIter.hasNext();) {
			for (final Iterator<CoverageTimeframe> schIter = this.getSchedules(covIter.next()).iterator(); schIter.hasNext();) {
				for (final Iterator<GroupableRecipient> recIter = this.getRecipients(schIter.next()).iterator(); recIter.hasNext();) {
					final GroupableRecipient recipient = recIter.next();

					// Only persons and devices are kept, and the set collapses a recipient listed
					// in several schedules.
					if (recipient.getCategory() == RecipientCategory.PERSON ||
						recipient.getCategory() == RecipientCategory.DEVICE) {
						recipients.add(recipient);
						
					}
				}
			}
		}

		return recipients;
	}
}

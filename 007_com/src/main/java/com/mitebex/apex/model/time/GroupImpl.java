package com.mitebex.apex.model.time;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoRuntimeException;
import com.mitebex.apex.model.CoverageStatus;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.RecipientVisitor;
import com.mitebex.apex.model.SupervisableTeamImpl;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.notifications.RecipientNotNotifiableResponseType;
import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacement;
import com.mitebex.foundation.utility.JDOMUtility;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.jdom.Document;
import org.jdom.Element;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

/**
 * A coverage group. It owns teams, holds the schedules that assign
 * those teams as workers, and is supervised by one or more persons.
 */
public class GroupImpl extends SupervisableTeamImpl implements Group {
    private String description;
    private CoverageStatus status;
    private boolean complete = false;
    private Set<CoverageTimeframe> schedules;
    private Set<CoverageVacationReplacement> vacationReplacements;
    private Set<Person> favouriteMemberships;
    private Set<Team> ownedTeams;
    private OrgTimeZone timezone;
    private boolean useEmergencyDevice;
    private boolean allowedDuplicates = true;
    private boolean allRolesObserve = true;
    private Long webUpdated;
    private Site site;

    // literals are kept encoded and decoded when the class is loaded
    private static final String[] STRINGS = {
            decode(mask("")),
            decode(mask("")),
            decode(mask("")),
            decode(mask("")),
            decode(mask(""))
    };

    public GroupImpl() {
    }

    /**
     * Creates a new Coverage Object. The coverage is associated to the supervisor received as a parameter.
     *
     * @param supervisor person to be the group supervisor.
     */
    public GroupImpl(Person supervisor) {
        setCategory(RecipientCategory.GROUP);
        setOrganization(supervisor.getOrganization());
        setStatus(CoverageStatus.ACTIVE);
        Set<Person> supervisors = new HashSet<Person>();
        supervisors.add(supervisor);
        setSupervisors(supervisors);
    }

    public void setTargetName(String targetName) {

        String oldName = getTargetName();
        super.setTargetName(targetName);

        if (oldName != null && !oldName.equals(targetName)) {
            for (Team team : getOwnedTeams()) {
                team.setTargetName(targetName);
            }
        }
    }

    /**
     * Check the completeness of a coverage.
     *
     * @return true if at least one of the coverage's schedules is complete.
     *         Otherwise return false.
     */
    public boolean validCoverage() {
        for (CoverageTimeframe timeframe : getSchedules()) {
            if (timeframe.isComplete()) {
                return true;
            }
        }
        return false;
    }

    public boolean isUseEmergencyDevice() {
        return useEmergencyDevice;
    }

    public void setUseEmergencyDevice(boolean useEmergencyDevice) {
        this.useEmergencyDevice = useEmergencyDevice;
    }

    public boolean isAllowedDuplicates() {
        return allowedDuplicates;
    }

    public void setAllowedDuplicates(boolean allowedDuplicates) {
        this.allowedDuplicates = allowedDuplicates;
    }

    public Set<CoverageTimeframe> getSchedules() {
        // lazy initialization
        if (schedules == null) {
            setSchedules(new HashSet<CoverageTimeframe>());
        }
        return schedules;
    }

    public CoverageTimeframe getFirstSchedule() {
        Set<CoverageTimeframe> schedules = getSchedules();
        return schedules.isEmpty() ? null : schedules.iterator().next();
    }

    public CoverageTimeframe getScheduleById(long scheduleId) {
        for (CoverageTimeframe schedule : getSchedules()) {
            if (schedule.getId() == scheduleId) {
                return schedule;
            }
        }
        return null;
    }

    public CoverageTimeframe getScheduleByName(String name) {
        for (CoverageTimeframe schedule : getSchedules()) {
            if (schedule.getName().equalsIgnoreCase(name)) {
                return schedule;
            }
        }
        return null;
    }

    public Set<CoverageTimeframe> getSchedulesByTeam(Team team) {
        Set<CoverageTimeframe> schedules = new HashSet<CoverageTimeframe>();
        for (CoverageTimeframe schedule : getSchedules()) {
            if (schedule.getWorkerTeam() != null && schedule.getWorkerTeam().equals(team)) {
                schedules.add(schedule);
            }
        }
        return schedules;
    }

    public void setWorkerTeamToSchedule(CoverageTimeframe schedule, Team team) {
        if (getSchedules().contains(schedule)) {
            for (CoverageTimeframe removeSchedule : getSchedules()) {
                if (removeSchedule.equals(schedule)) {
                    removeSchedule.setWorkerTeam(team);
                }
            }
        } else {
            schedule.setWorkerTeam(team);
            addSchedule(schedule);
        }
    }

    public Set<CoverageTimeframe> getSchedulesForWeekOf(Date date) {
        return getSchedulesForWeekOf(date, getTimezone().getTimeZone());
    }

    public Set<CoverageTimeframe> getSchedulesForWeekOf(Date date, TimeZone timeZone) {
        return getSchedulesForWeekOf(date, timeZone, true);
    }

    public Set<CoverageTimeframe> getSchedulesForWeekOf(Date date, TimeZone timeZone, boolean orderByStartTime) {
        // check that the date is valid
        if (date == null) {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_THRES));
        }

        Calendar beginning = Calendar.getInstance();
        beginning.setTimeZone(timeZone);
        beginning.setTime(date);
        int firstDay = beginning.getFirstDayOfWeek();
        int lastDay = (firstDay + 6);
        beginning.set(Calendar.DAY_OF_WEEK, firstDay);
        beginning.set(Calendar.HOUR_OF_DAY, 0);
        beginning.set(Calendar.MINUTE, 0);
        beginning.set(Calendar.SECOND, 0);
        beginning.set(Calendar.MILLISECOND, 0);

        Calendar ending = (Calendar) beginning.clone();
        ending.set(Calendar.DAY_OF_WEEK, lastDay);
        ending.add(Calendar.DAY_OF_WEEK, 1);

        Set<CoverageTimeframe> schedules = null;
        if (orderByStartTime) {
            schedules = new TreeSet<CoverageTimeframe>(new CoverageTimeframeComparator());
        } else {
            schedules = new HashSet<CoverageTimeframe>();
        }
        for (CoverageTimeframe schedule : getSchedules()) {
            schedules.add(schedule.getScheduleForRange(beginning.getTime(), ending.getTime()));
        }
        return schedules;
    }

    /**
     * Get a month of schedules. Loops over every schedule to find
     * those that have shifts within the month.
     *
     * @param date the date to use to generate the month
     * @return the schedules restricted to the month, ordered by start time.
     */
    public Set<CoverageTimeframe> getSchedulesForMonthOf(Date date) {
        return getSchedulesForMonthOf(date, getTimezone().getTimeZone());
    }

    /**
     * Get a month of schedules. Loops over every schedule to find
     * those that have shifts within the month.
     *
     * @param date the date to use to generate the month
     * @param timeZone timezone to create date ranges in
     * @return the schedules restricted to the month, ordered by start time.
     */
    public Set<CoverageTimeframe> getSchedulesForMonthOf(Date date, TimeZone timeZone) {
        // check that the date is valid
        if (date == null) {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_THRES));
        }

        Calendar working = Calendar.getInstance();
        working.setTimeZone(timeZone);
        working.setTime(date);

        // number of days in this month
        int maximum = working.getActualMaximum(Calendar.DATE);

        // build a calendar for the beginning of the month
        Calendar beginning = (Calendar) working.clone();
        beginning.set(Calendar.DATE, 1);
        beginning.set(Calendar.HOUR_OF_DAY, 0);
        beginning.set(Calendar.MINUTE, 0);
        beginning.set(Calendar.SECOND, 0);
        beginning.set(Calendar.MILLISECOND, 0);

        // build a calendar for the end of the month
        Calendar ending = (Calendar) working.clone();
        ending.set(Calendar.DATE, maximum);
        ending.add(Calendar.DATE, 1);
        ending.set(Calendar.HOUR_OF_DAY, 0);
        ending.set(Calendar.MINUTE, 0);
        ending.set(Calendar.SECOND, 0);
        ending.set(Calendar.MILLISECOND, 0);

        Set<CoverageTimeframe> schedules = new TreeSet<CoverageTimeframe>(new CoverageTimeframeComparator());

        for (CoverageTimeframe schedule : getSchedules()) {
            if (schedule.hasShiftInRange(beginning.getTime(), ending.getTime())) {
                schedules.add(schedule.getScheduleForRange(beginning.getTime(), ending.getTime()));
            }
        }

        return schedules;
    }

    /**
     * Get the coalesced schedule for the given date.
     *
     * @param date the date to use to determine the schedule
     * @return a the coalesced schedule for the given date.
     */
    public CoverageTimeframe getCoalescedScheduleForDayOf(Date date) {
        return getCoalescedScheduleForDayOf(date, getTimezone().getTimeZone());
    }

    /**
     * Get the coalesced schedule for the given date.
     *
     * @param date the date to use to determine the schedule
     * @param timeZone timezone to create date ranges in
     * @return a the coalesced schedule for the given date.
     */
    public CoverageTimeframe getCoalescedScheduleForDayOf(Date date, TimeZone timeZone) {
        Set<CoverageTimeframe> schedules = getSchedulesForDayOf(date, timeZone);

        // null schedule if no schedules found for the date
        if (schedules.isEmpty()) {
            return null;

            // coalesce the schedules together
        } else {
            Calendar beginning = Calendar.getInstance();
            beginning.setTimeZone(timeZone);
            beginning.setTime(date);
            beginning.set(Calendar.HOUR_OF_DAY, 0);
            beginning.set(Calendar.MINUTE, 0);
            beginning.set(Calendar.SECOND, 0);
            beginning.set(Calendar.MILLISECOND, 0);

            // build a calendar for the end of the day
            Calendar ending = (Calendar) beginning.clone();
            ending.add(Calendar.DATE, 1);

            // build up the coalesce schedule
            CoverageTimeframeImpl schedule = new CoverageTimeframeImpl();

            schedule.setOwner(this);
            schedule.setTimeZone(this.getTimezone());
            schedule.setStartDate(beginning.getTime());
            schedule.setEndDate(ending.getTime());

            // create a single include rule to hold the date ranges from the schedules
            DateRangeCollection rule = new DateRangeCollection();

            for (CoverageTimeframe s : schedules) {
                rule.getAllDateRanges().addAll(s.getPeriodDateRanges());
            }

            // add rule to schedule
            schedule.addIncludeRule(rule);

            return schedule;
        }
    }

    /**
     * Get the schedules for the day of date.
     *
     * @param date the date to get schedules for
     * @param timeZone timezone to create date ranges in
     * @return a list of the 0 or more schedules in effect over the day
     */
    private Set<CoverageTimeframe> getSchedulesForDayOf(Date date, TimeZone timeZone) {
        // check that the date is valid
        if (date == null) {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_THRES));
        }

        Calendar day = Calendar.getInstance();
        day.setTimeZone(timeZone);
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);

        Set<CoverageTimeframe> schedules = new HashSet<CoverageTimeframe>();

        for (CoverageTimeframe sched : getSchedules()) {
            CoverageTimeframe s = sched.getScheduleForDayOf(day.getTime(), timeZone);
            if (s != null) {
                schedules.add(s);
            }
        }

        return schedules;
    }


    /**
     * Get the schedules of each day of the month.
     *
     * @param date the date to use to generate the month
     * @return a list with the set of schedules for each day.
     */
    public List<Set<CoverageTimeframe>> getCoalescedDailySchedulesForMonthOf(Date date) {
        return getCoalescedDailySchedulesForMonthOf(date, getTimezone().getTimeZone());
    }

    /**
     * Get the schedules of each day of the month.
     *
     * @param date the date to use to generate the month
     * @param timeZone timezone to create date ranges in
     * @return a list with the set of schedules for each day.
     */
    public List<Set<CoverageTimeframe>> getCoalescedDailySchedulesForMonthOf(Date date, TimeZone timeZone) {

        // check that the date is valid
        if (date == null) {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_THRES));
        }

        Calendar working = Calendar.getInstance();
        working.setTimeZone(timeZone);
        working.setTime(date);

        // number of days in this month
        int maximum = working.getActualMaximum(Calendar.DATE);

        working.set(Calendar.HOUR_OF_DAY, 0);
        working.set(Calendar.MINUTE, 0);
        working.set(Calendar.SECOND, 0);
        working.set(Calendar.MILLISECOND, 0);

        List<Set<CoverageTimeframe>> days = new ArrayList<Set<CoverageTimeframe>>();

        working.set(Calendar.DATE, 1);
        for (int day = 1; day <= maximum; day++) {
            days.add(getSchedulesForDayOf(working.getTime(), timeZone));
            working.add(Calendar.DATE, 1);
        }

        return days;
    }

    public CoverageTimeframe addOneTimeSchedule(String scheduleId, String startShift, String endShift) {
        ensureValid();

        CoverageTimeframe timeframe = getScheduleById(Long.parseLong(scheduleId));
        Calendar gc = Calendar.getInstance(timeframe.getTimeZone().getTimeZone());
        gc.setTime(new Date(Long.parseLong(startShift)));

        Calendar endingGc = Calendar.getInstance(timeframe.getTimeZone().getTimeZone());
        endingGc.setTime(new Date(Long.parseLong(endShift)));

        DateRange excludeRange = new DateRangeImpl();
        excludeRange.setStartDate(gc.getTime());
        excludeRange.setEndDate(endingGc.getTime());

        // exclude the range from the original schedule
        timeframe.addExcludedDateRange(excludeRange);

        DateFormat dateFormat = new SimpleDateFormat(STRINGS[3]);
        // create a new single schedule that covers the excluded shift
        CoverageTimeframe single = createSingleSchedule();
        single.setCoveringShift(excludeRange);

        // set name of schedule
        StringBuffer buffer = new StringBuffer();
        buffer.append(timeframe.getName());
        buffer.append("");
        buffer.append(dateFormat.format(gc.getTime()));
        buffer.append(STRINGS[4]);
        buffer.append(dateFormat.format(endingGc.getTime()));
        single.setName(buffer.toString());
        single.setTimeZone(timeframe.getTimeZone());

        // set the start and end dates in the schedule
        single.setIncludedDateRange(gc.getTime(), endingGc.getTime());

        return single;
    }

    public void removeOneTimeSchedule(CoverageTimeframe schedule) {
        ensureValid();

        DateRange range = schedule.getCoveringShift();

        if (range != null) {
            for (CoverageTimeframe timeframe : getSchedules()) {
                if (timeframe.removeExclusiveDateRange(range)) {
                    schedule.setCoveringShift(null);
                    break;
                }
            }
        }

        schedule.setIsDeleted(true);
    }

    public void removeOneTimeShifts(Set<DateRange> shifts) {
        for (CoverageTimeframe timeframe : getSchedules()) {
            if (shifts.contains(timeframe.getCoveringShift())) {
                timeframe.setCoveringShift(null);
            }
        }
    }

    /**
     * Creates and adds a schedule for one time use, holding a single
     * default date range to be replaced later.
     *
     * @return the schedule
     */
    private CoverageTimeframe createSingleSchedule() {
        ensureValid();

        // create an include rule to hold the date ranges for this schedule
        DateRangeCollection list = new DateRangeCollection();

        // add the default date range to be replaced with the input information
        list.addDateRange(new DateRangeImpl());

        // add the schedule name
        list.setDescription(STRINGS[1] + getId());

        // create the container for the rules
        DateRuleContainer container = new DateRuleContainer();

        // add the rule to the container
        container.addInclusiveRule(list);

        // create the schedule
        CoverageTimeframe schedule = createSchedule();

        // add dates and rule to schedule
        schedule.setRules(container);

        return schedule;
    }

    /**
     * Creates an empty schedule to use.
     *
     * @return the newly created schedule reference
     */
    private CoverageTimeframe createSchedule() {
        CoverageTimeframe timeframe = new CoverageTimeframeImpl();
        timeframe.setTimeZone(this.getTimezone());
        timeframe.setOwner(this);
        addSchedule(timeframe);
        return timeframe;
    }

    public void setSchedules(Set<CoverageTimeframe> schedules) {
        this.schedules = schedules;
    }

    public void addSchedule(CoverageTimeframe timeframe) {
        if (getSchedules() == null) {
            setSchedules(new HashSet<CoverageTimeframe>());
        }
        getSchedules().add(timeframe);
        timeframe.setOwner(this);
    }

    public boolean hasSchedule(CoverageTimeframe schedule) {
        return getSchedules().contains(schedule);
    }

    /**
     * Marks the schedule deleted instead of removing it. One time schedules
     * are removed through removeOneTimeSchedule.
     */
    public void removeSchedule(CoverageTimeframe schedule) {
        if (schedule != null) {
            if (schedule.isOneTimeSchedule()) {
                removeOneTimeSchedule(schedule);
            } else {
                schedule.setIsDeleted(true);
            }
        }
    }

    /**
     * Removes every schedule with the given id from the schedule set.
     *
     * @param id id of the schedule to remove
     */
    public void removeSchedule(long id) {
        Iterator<CoverageTimeframe> it = getSchedules().iterator();
        while (it.hasNext()) {
            CoverageTimeframe schedule = it.next();
            if (schedule.getId() == id) {
                it.remove();
            }
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        checkLength(STRINGS[2], description, null, 200);
        this.description = description;
    }

    public CoverageStatus getStatus() {
        return status;
    }

    public void setStatus(CoverageStatus status) {
        this.status = status;
    }

    public boolean isActive() {
        return getStatus() == CoverageStatus.ACTIVE;
    }

    /**
     * Set the coverage as active or inactive.
     *
     * @param active true if the coverage is active, false otherwise
     */
    public void setActive(boolean active) {
        if (active) {
            setStatus(CoverageStatus.ACTIVE);
        } else {
            setStatus(CoverageStatus.INACTIVE);
        }
    }

    public void checkCompleteness() {
        if (validCoverage()) {
            setComplete(true);
        } else {
            setComplete(false);
        }
    }


    public boolean isComplete() {
        return complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public OrgTimeZone getTimezone() {
        return timezone;
    }

    public void setTimezone(OrgTimeZone timezone) {
        this.timezone = timezone;
    }

    /**
     * Sets the timezone and changes all schedules to use the
     * new timezone.
     *  @param timeZone new timezone
     *
     */
    public void changeTimezone(OrgTimeZone timeZone) {
        this.timezone = timeZone;

        for (CoverageTimeframe schedule : getSchedules()) {
            schedule.changeTimeZone(timeZone);
        }
    }

    public void setSupervisors(Set<Person> supervisors) {
        super.setSupervisors(supervisors);
    }

    public void addSupervisor(Person p) {
        super.addSupervisor(p);
        p.addCoverageSupervised(this);
    }

    public void removeSupervisor(Person p) {
        super.removeSupervisor(p);
        p.removeCoverageSupervised(this);
    }

    public Set<Team> getOwnedTeams() {
        if (ownedTeams == null) {
            ownedTeams = new HashSet<Team>();
        }
        return ownedTeams;
    }

    public Set<Team> getVisibleOwnedTeams() {
        Set<Team> all = getOwnedTeams();
        Set<Team> visible = new HashSet<Team>(all.size());

        for (Team t : all) {
            if (t.isVisible()) {
                visible.add(t);
            }
        }

        return visible;
    }

    public void setOwnedTeams(Set<Team> ownedTeams) {
        this.ownedTeams = ownedTeams;
    }

    public void addOwnedTeam(Team team) {
        getOwnedTeams().add(team);
    }

    public void removeOwnedTeam(Team team) {
        getOwnedTeams().remove(team);
    }

    public boolean hasOwnedTeam(Team team) {
        return getOwnedTeams().contains(team);
    }

    public boolean hasSchedules(Team team) {
        if (team == null) {
            return false;
        }

        for (CoverageTimeframe schedule : getSchedules()) {
            if (schedule.getWorkerTeam() != null && schedule.getWorkerTeam().equals(team)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasWorker(GroupableRecipient worker) {
        for (CoverageTimeframe schedule : getSchedules()) {
            if (schedule.hasWorker(worker)) {
                return true;
            }
        }
        return false;
    }

    public Collection<GroupableRecipient> getWorkers() {
        Collection<GroupableRecipient> workers = new HashSet<GroupableRecipient>();
        for (CoverageTimeframe schedule : getSchedules()) {
            workers.addAll(schedule.getWorkers());
        }
        return workers;
    }

    public boolean hasWorkerTraversed(GroupableRecipient worker) {
        // the worker is either an owned team itself or a member reachable through one
        for (Team team : getOwnedTeams()) {
            if (team.equals(worker) || team.hasMemberTraversed(worker)) {
                return true;
            }
        }
        return false;
    }

    public Set<CoverageVacationReplacement> getVacationReplacements() {
        if (vacationReplacements == null) {
            vacationReplacements = new HashSet<CoverageVacationReplacement>();
        }

        return vacationReplacements;
    }

    public void setVacationReplacements(Set<CoverageVacationReplacement> vacationReplacements) {
        this.vacationReplacements = vacationReplacements;
    }

    public void addVacationReplacement(CoverageVacationReplacement replacement) {
        getVacationReplacements().add(replacement);
    }

    public void removeVacationReplacement(CoverageVacationReplacement replacement) {
        getVacationReplacements().remove(replacement);
    }

    public boolean hasVacationReplacement(CoverageVacationReplacement replacement) {
        return getVacationReplacements().contains(replacement);
    }

    public Map<Group, Group> getCoveragesIIndirectlyBelongTo(Person person) {
        Map<Group, Group> coverages = new HashMap<Group, Group>();
        Set<Team> teams = getOwnedTeams();
        List<Recipient> processed = new ArrayList<Recipient>(teams.size());

        for (Team team : teams) {
            // If I am not in processed, check if I am a member of the team and add me to coverages
            if (!processed.contains(this) && team.hasMember(person)) {
                coverages.put(this, this);
                processed.add(this);
            }

            // Check if the coverage affects the team, in case affect add the coverage
            // in coverage related or call the logic for that coverage.
            for (GroupableRecipient member : team.getUniqueMembersForCategory(RecipientCategory.GROUP)) {
                Group coverage = (Group) member;
                if (!processed.contains(coverage)) {
                    Map<Group, Group> recipients = coverage.getCoveragesIIndirectlyBelongTo(person);

                    for (Group recipient : recipients.keySet()) {
                        if (!coverages.containsKey(recipient)) {
                            if (recipient.equals(recipients.get(recipient))) {
                                coverages.put(recipient, this);
                            } else {
                                coverages.put(recipient, recipients.get(recipient));
                            }
                            processed.add(recipient);
                        }
                    }
                    processed.add(coverage);
                }
            }

            // Look for each coverage in the team group that the member could have ownership in
            // put the coverages in coverage related or call the logic for that coverage.
            for (GroupableRecipient member : team.getUniqueMembersForCategory(RecipientCategory.TEAM)) {
                Team targetedTeam = (Team) member;
                for (GroupableRecipient coverageMember : targetedTeam.getUniqueMembersForCategory(RecipientCategory.GROUP)) {
                    Group coverage = (Group) coverageMember;
                    if (!processed.contains(coverage)) {
                        Map<Group, Group> recipients = coverage.getCoveragesIIndirectlyBelongTo(person);

                        for (Group recipient : recipients.keySet()) {
                            if (!coverages.containsKey(recipient)) {
                                if (recipient.equals(recipients.get(recipient))) {
                                    coverages.put(recipient, coverage);
                                } else {
                                    coverages.put(recipient, recipients.get(recipient));
                                }
                                processed.add(recipient);

                            }
                        }
                        processed.add(coverage);
                    }
                }
            }
        }

        // Return the map of findings
        return coverages;
    }

    public String getTimeframesXML() {
        return getTimeframesXML(false);
    }

    public String getTimeframesXML(boolean showExceptions) {
        Element coverageElement = new Element(STRINGS[0]);
        List<CoverageTimeframe> timeframes = new ArrayList<CoverageTimeframe>(getSchedules());
        Collections.sort(timeframes, new CoverageTimeframeComparator());
        for (CoverageTimeframe timeframe : timeframes) {
            if (timeframe.isOneTimeSchedule() || timeframe.isHolidayContainerSchedule()) {
                continue;
            }

            coverageElement.addContent(timeframe.toDocument(showExceptions).removeContent());
        }

        Document document = new Document();
        document.setRootElement(coverageElement);
        return JDOMUtility.getXMLOutputter(false).outputString(document);
    }

    public boolean hasShiftsInRange(DateRange range) {
        for (CoverageTimeframe timeframe : getSchedules()) {
            if (timeframe.hasShiftInRange(range.getStartDate(), range.getEndDate())) {
                return true;
            }
        }
        return false;
    }

    public boolean hasTeamMembers() {
        for (Team team : getOwnedTeams()) {
            if (team.hasTeamMembers()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Object clone() {
        try {
            GroupImpl clone = (GroupImpl) super.clone();
            clone.setDescription(getDescription());
            clone.setStatus(getStatus());
            clone.setSchedules(getSchedules());
            return clone;
        } catch (CloneNotSupportedException e) {
            throw new TelviRoRuntimeException(logString(LogMessages.INVALID_OBJ_CLO));
        }
    }

    public void accept(RecipientVisitor visitor) {
        // visitors are not applied to groups
    }

    public boolean isNotifiable() {
        if ((!getOrganization().isActive() && !getOrganization().isTest()) ||
                getOwnedTeams().isEmpty() || getSchedules().isEmpty() || getStatus() != CoverageStatus.ACTIVE) {
            return false;
        }
        return true;
    }

    public RecipientNotNotifiableResponseType getNotificationFailedReason() {
        RecipientNotNotifiableResponseType reason;

        if (getStatus() == CoverageStatus.INACTIVE) {
            reason = RecipientNotNotifiableResponseType.RECIPIENT_INACTIVE;
        } else if (getSchedules().isEmpty()) {
            reason = RecipientNotNotifiableResponseType.RECIPIENT_INCOMPLETE;
        } else if (getOwnedTeams().isEmpty()) {
            reason = RecipientNotNotifiableResponseType.RECIPIENT_INCOMPLETE;
        } else {
            reason = RecipientNotNotifiableResponseType.UNKOWN_ERROR;
        }
        return reason;
    }

    /*
     * Default coverage comparator: orders groups by display name, ignoring case.
     */
    public static Comparator<Group> getDefaultComparator() {
        return new DefaultCoverageComparator();
    }

    public static Comparator<Group> getDescriptionComparator() {
        return new DescriptionCoverageComparator();
    }

    public static Comparator<Group> getActiveComparator() {
        return new ActiveCoverageComparator();
    }

    public static Comparator<Group> getCompleteComparator() {
        return new CompleteCoverageComparator();
    }

    @Override
    public Long getWebUpdated() {
        return webUpdated;
    }

    @Override
    public void setWebUpdated(Long webUpdated) {
        this.webUpdated = webUpdated;
    }

    @Override
    protected boolean doNotificationReachableCheck(StringBuffer errorMessage, Map<String, Recipient> recipientsChecked) {
        boolean valid = this.isNotifiable();
        if (valid) {
            valid = false;
            for (CoverageTimeframe schedule : getSchedules()) {
                Team team = schedule.getWorkerTeam();

                // Check if the currently scheduled team is notification reachable
                if (team != null && team.isNotificationReachable(errorMessage, recipientsChecked)) {
                    valid = true;
                    break;
                }
            }
        }

        if (!valid) {
            errorMessage.setLength(0);
            errorMessage.append(logString(LogMessages.GROUP_INVALID_NOW));
        }
        return valid;
    }

    @Override
    protected boolean doNotificationReachableCheck(StringBuffer errorMessage, Map<String, Recipient> recipientsChecked, Date sendTime) {
        boolean valid = this.isNotifiable();
        if (valid) {
            valid = false;
            for (CoverageTimeframe schedule : getSchedules()) {

                // if the schedule is active check whether current active team is reachable.
                if (schedule.inSchedule(sendTime)) {
                    Team team = schedule.getWorkerTeam();

                    // Check if the currently scheduled team is notification reachable
                    if (team != null && team.isNotificationReachable(errorMessage, recipientsChecked, sendTime)) {
                        valid = true;
                        break;
                    }
                }
            }
        }

        if (!valid) {
            errorMessage.setLength(0);
            errorMessage.append(logString(LogMessages.GROUP_NOTSCHEDULED_NOW));
        }
        return valid;
    }

    @Override
    public Site getSite() {
        return site;
    }

    @Override
    public void setSite(Site site) {
        this.site = site;

        for (CoverageTimeframe timeFrame : getSchedules()) {
            timeFrame.setSite(site);
        }
    }

    @Override
    public void setIsDeleted(boolean isDeleted) {
        super.setIsDeleted(isDeleted);

        if (isDeleted) {
            removeAssociations();
            setSite(null);
            setTimezone(null);
            getVacationReplacements().clear();
        }
    }

    public Set<Person> getFavouriteMemberships() {
        if (favouriteMemberships == null) {
            favouriteMemberships = new HashSet<Person>();
        }
        return favouriteMemberships;
    }

    public void setFavouriteMemberships(Set<Person> favouriteMemberships) {
        this.favouriteMemberships = favouriteMemberships;
    }

    public void removeAssociations() {
        removeVacationReplacements();
        removeFavoriteMemberships();
    }

    private void removeFavoriteMemberships() {
        for (Person person : new HashSet<Person>(getFavouriteMemberships())) {
            person.removeFavouriteCoverage(this);
        }
    }

    private void removeVacationReplacements() {
        for (CoverageVacationReplacement vacationReplacement : new HashSet<CoverageVacationReplacement>(getVacationReplacements())) {
            Person person = vacationReplacement.getVacationer();
            person.removeVacationReplacement(vacationReplacement);
        }
    }

    /**
     * Whether every role in this coverage group is treated as an observer.
     */
    @Override
    public boolean isAllRolesObserve() {
        return allRolesObserve;
    }

    @Override
    public void setAllRolesObserve(boolean allRolesObserve) {
        this.allRolesObserve = allRolesObserve;
    }

    @Override
    public boolean checkObserverStatus(Person person) {
        if (isAllRolesObserve()) {
            return true;
        } else {
            return super.checkObserverStatus(person);
        }
    }

    private static char[] mask(String s) {
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x10;
        }
        return chars;
    }

    private static String decode(char[] chars) {
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 79;
                    break;
                case 1:
                    key = 116;
                    break;
                case 2:
                    key = 59;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 16;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

public static class ActiveCoverageComparator implements Comparator<Group> {
    static LogProxy proxy = new LogProxy(ActiveCoverageComparator.class);

    public int compare(Group one, Group two) {
        if (one == null || two == null) {
            throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMP_GRP));
        } else {
            return String.valueOf(one.isActive()).compareToIgnoreCase(String.valueOf(two.isActive()));
        }
    }
}

public static class CompleteCoverageComparator implements Comparator<Group> {
    static LogProxy proxy = new LogProxy(CompleteCoverageComparator.class);

    public int compare(Group one, Group two) {
        if (one == null || two == null) {
            throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMP_GRP));
        } else {
            return String.valueOf(one.validCoverage()).compareToIgnoreCase(String.valueOf(two.validCoverage()));
        }
    }
}

public static class DefaultCoverageComparator implements Comparator<Group> {
    static LogProxy proxy = new LogProxy(DefaultCoverageComparator.class);

    public int compare(Group one, Group two) {
        if (one == null || two == null) {
            throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMP_GRP));
        } else {
            return one.getDisplayName().compareToIgnoreCase(two.getDisplayName());
        }
    }
}

public static class DescriptionCoverageComparator implements Comparator<Group> {
    static LogProxy proxy = new LogProxy(DescriptionCoverageComparator.class);

    public int compare(Group one, Group two) {
        if (one == null || two == null) {
            throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMP_GRP));
        } else if (StringUtility.isEmptyString(one.getDescription()) &&
                StringUtility.isEmptyString(two.getDescription())) {
            return 0;
        } else if (StringUtility.isEmptyString(one.getDescription())) {
            return -1;
        } else if (StringUtility.isEmptyString(two.getDescription())) {
            return 1;
        } else {
            return one.getDescription().compareToIgnoreCase(two.getDescription());
        }
    }
}
}

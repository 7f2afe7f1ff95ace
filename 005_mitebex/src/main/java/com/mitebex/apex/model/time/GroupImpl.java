/*
 * Models a coverage group: a supervised team that owns a set of coverage schedules (each naming a
 * worker team), a set of owned teams, vacation replacements and favourite memberships, plus its
 * time zone and site. Most queries walk the schedules set, which is created lazily and shared by
 * every method that calls getSchedules, so schedules added through addSchedule or createSchedule
 * are seen at once by the week, month and day views, the worker lookups and the notification
 * checks. One-time schedules link to their source schedule through a covering shift that is also
 * excluded from that source schedule. Deleting the group detaches its vacation replacements and
 * favourite memberships and clears its site and time zone.
 */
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
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.JDOMUtility;
import com.mitebex.foundation.utility.StringUtility;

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
import org.jdom.output.XMLOutputter;

/**
 * A group whose notifiability depends on its own status and organization as well as on the worker
 * teams of its schedules.
 */
public class GroupImpl extends SupervisableTeamImpl implements Group{
    private String description;
    private CoverageStatus status;

    /**
     * Leaves category, organization, status and supervisors unset, so getStatus returns null until
     * setStatus or setActive is called.
     */
    public GroupImpl(){
        super();
    }

    /**
     * Creates an active group in the given person's organization with that person as its only
     * supervisor; setSupervisors, unlike addSupervisor, does not call addCoverageSupervised on the
     * person.
     */
    public GroupImpl(Person person) {
        super();
        setCategory(RecipientCategory.GROUP);
        setOrganization(person.getOrganization());
        setStatus(CoverageStatus.ACTIVE);
        Set<Person> supervisorSet = new HashSet<Person>();
        supervisorSet.add(person);
        setSupervisors(supervisorSet);
    }

    /**
     * Cached result of validCoverage; it only changes through checkCompleteness or setComplete, so
     * it can lag behind later schedule edits.
     */
    private boolean complete = false;
    /**
     * Created empty on the first getSchedules call; every schedule query reads it through that
     * getter.
     */
    private Set<CoverageTimeframe> schedules;

    private Set<CoverageVacationReplacement> vacationReplacements;
    
    private Set<Person> favouriteMemberships;
    /**
     * Teams owned by this group; their target names follow this group's name and their membership
     * drives the indirect-membership search.
     */
    private Set<Team> ownedTeams;

    /**
     * Default zone for the week, month and day methods that take no TimeZone argument.
     */
    private OrgTimeZone timezone;

    private boolean useEmergencyDevice;
    private boolean allowedDuplicates = true;
    private boolean allRolesObserve = true;
    
    private Long webUpdated;
    
    private Site site;
    @Override
    public void setTargetName(String targetName)
    {
        String oldPerson = this.getTargetName();
        super.setTargetName(targetName);

        // A null old name means this is the first assignment, so owned teams are only renamed when
        // an existing name actually changes.
        if (oldPerson == null || oldPerson.equals(targetName)){
            //No need to do anything...
        } else {
            //The name has changed so we need to change all owned teams as well.
            Iterator<Team> iter = getOwnedTeams().iterator();
            while(iter.hasNext()){
                Team team = iter.next();
                team.setTargetName(targetName);
            }

        }
    }

    /**
     * True as soon as one schedule reports itself complete; a group with no schedules is never
     * valid.
     */
    @Override
    public boolean validCoverage() {
        boolean result = false;
        
        
        Set<CoverageTimeframe> schedules = getSchedules();
        for(CoverageTimeframe tframe:schedules) {
            if(tframe.isComplete()) {
                result = true;
                break;
            }
        }
        return result;
    }

    public boolean isUseEmergencyDevice()
    {
        return useEmergencyDevice;
    }

    public void setUseEmergencyDevice(boolean useEmergencyDevice)
    {
        this.useEmergencyDevice = useEmergencyDevice;
    }

    public boolean isAllowedDuplicates(){
        return this.allowedDuplicates;
    }

    public void setAllowedDuplicates(boolean duplicates){
        this.allowedDuplicates = duplicates;
    }

    public Set<CoverageTimeframe> getSchedules() {
        if (this.schedules == null){
            setSchedules(new HashSet<>());
        }
        return schedules;
    }

    @Override
    public CoverageTimeframe getFirstSchedule() {
        Set<CoverageTimeframe> schedules = getSchedules();
        // Returns whichever schedule the set's iterator yields first; for a hash set that order is
        // not defined, so this is not the earliest schedule.
        return schedules.isEmpty() ? null : schedules.iterator().next();
    }

    @Override
    public CoverageTimeframe getScheduleById(long scheduleId) {
        for (CoverageTimeframe schedule : getSchedules()) {
            if (schedule.getId() == scheduleId){
                return schedule;
            }
        }
        return null;
    }

    @Override
    public CoverageTimeframe getScheduleByName(String scheduleName) {
        for (CoverageTimeframe schedule : getSchedules()) {
            // Names match ignoring case, and the first match found wins when several schedules
            // share a name.
            if (schedule.getName().equalsIgnoreCase(scheduleName)){
                return schedule;
            }
        }
        return null;
    }
    
    /**
     * Returns a new set, so changing it does not change the group's schedules; schedules with no
     * worker team never match.
     */
    @Override
    public Set<CoverageTimeframe> getSchedulesByTeam(Team team) {
        Set<CoverageTimeframe> applicableSchedules = new HashSet<>();
        
        for(CoverageTimeframe schedule: getSchedules()) {
            if (schedule.getWorkerTeam() != null && schedule.getWorkerTeam().equals(team)) {
                applicableSchedules.add(schedule);
            }
        }
        
        return applicableSchedules;
    }
    
    public void setWorkerTeamToSchedule(CoverageTimeframe schedule, Team team) {
        
        // Set the team
        if (getSchedules().contains(schedule)) {
            for(Iterator<CoverageTimeframe> iter = getSchedules().iterator(); iter.hasNext();) {
                CoverageTimeframe coverageSchedule = iter.next();
                if (coverageSchedule.equals(schedule)) {
                    coverageSchedule.setWorkerTeam(team);
                }
            }
        } else {
            // A schedule not yet held is given the team first and then added, which also makes
            // this group its owner.
            schedule.setWorkerTeam(team);
            addSchedule(schedule);
        }
    }

    public Set<CoverageTimeframe> getSchedulesForWeekOf(Date threshold) {
        return getSchedulesForWeekOf(threshold, getTimezone().getTimeZone());
    }

    public Set<CoverageTimeframe> getSchedulesForWeekOf(Date threshold, TimeZone timeZone) {
        return getSchedulesForWeekOf(threshold, timeZone, true);
    }

    /**
     * Covers the whole week containing threshold, from the first day of the week at midnight up to
     * the same time seven days later; for example with Sunday as first day, a Wednesday threshold
     * gives Sunday 00:00 to the following Sunday 00:00.
     */
    public Set<CoverageTimeframe> getSchedulesForWeekOf(Date threshold, TimeZone timeZone, boolean sorted) {
        if (threshold == null){
            // A null threshold is rejected before any Calendar work.
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_THRES));
        }

        Calendar start = Calendar.getInstance();
        start.setTimeZone(timeZone);
        start.setTime(threshold);

        // The first day of the week comes from the Calendar instance's locale, not from the group.
        int startDay = start.getFirstDayOfWeek();
        int endDay = startDay + 6;

        start.set(Calendar.DAY_OF_WEEK, startDay);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);

        Calendar end = (Calendar)start.clone();
        end.set(Calendar.DAY_OF_WEEK, endDay);
        // Moving one day past the last day makes end exclusive, midnight of the day after the
        // week.
        end.add(Calendar.DAY_OF_WEEK, 1);

        Set<CoverageTimeframe> weekSchedules = null;
        // The sorted form orders entries by CoverageTimeframeComparator, and a TreeSet keeps only
        // one of any entries that comparator ranks equal.
        if (sorted) {
            weekSchedules = new TreeSet<CoverageTimeframe>(new CoverageTimeframeComparator());
        } else {
            weekSchedules = new HashSet<CoverageTimeframe>();
        }
        // Each schedule contributes its view for the week range, with no check here that it has
        // shifts in that range.
        for (CoverageTimeframe coverageTimeframe : getSchedules()) {
            weekSchedules.add(coverageTimeframe.getScheduleForRange(start.getTime(),
                                                                    end.getTime()));
        }

        return weekSchedules;
    }

    public Set<CoverageTimeframe> getSchedulesForMonthOf(Date threshold) {
        return getSchedulesForMonthOf(threshold, getTimezone().getTimeZone());
    }

    /**
     * Unlike the week view, only schedules with at least one shift in the month are included, each
     * cut to the month range.
     */
    public Set<CoverageTimeframe> getSchedulesForMonthOf(Date threshold, TimeZone timeZone) {
        if (threshold == null){
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_THRES));
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timeZone);
        calendar.setTime(threshold);
        // Number of days in the threshold's month, for example 29 for February in a leap year.
        int day = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        Calendar start = (Calendar)calendar.clone();
        start.set(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);

        // End is built from a copy still holding the threshold's time of day, moved to the last
        // day plus one and then zeroed, so for February in a leap year it becomes 00:00 on the
        // first of March.
        Calendar end = (Calendar)calendar.clone();
        end.set(Calendar.DAY_OF_MONTH, day);
        end.add(Calendar.DAY_OF_MONTH, 1);
        end.set(Calendar.HOUR_OF_DAY, 0);
        end.set(Calendar.MINUTE, 0);
        end.set(Calendar.SECOND, 0);
        end.set(Calendar.MILLISECOND, 0);

        Set<CoverageTimeframe> monthSchedules = new TreeSet<CoverageTimeframe>(new CoverageTimeframeComparator());
        for (CoverageTimeframe coverageTimeframe : getSchedules()) {
            if (coverageTimeframe.hasShiftInRange(start.getTime(), end.getTime())){
                CoverageTimeframe newCT = coverageTimeframe.getScheduleForRange(start.getTime(), end.getTime());
                monthSchedules.add(newCT);
            }
        }

        return monthSchedules;
    }

    /**
     * Merges all of the day's schedule pieces into one new schedule spanning that day; returns
     * null when no schedule has anything on that day.
     */
    public CoverageTimeframe getCoalescedScheduleForDayOf(Date threshold) {
        return getCoalescedScheduleForDayOf(threshold, getTimezone().getTimeZone());
    }

    public CoverageTimeframe getCoalescedScheduleForDayOf(Date threshold, TimeZone timeZone) {
        Set<CoverageTimeframe> daySchedules = getSchedulesForDayOf(threshold, timeZone);

        if (daySchedules.isEmpty()){
            return null;
        } else {

            Calendar daySchedule = Calendar.getInstance();
            daySchedule.setTimeZone(timeZone);
            daySchedule.setTime(threshold);
            daySchedule.set(Calendar.HOUR_OF_DAY, 0);
            daySchedule.set(Calendar.MINUTE, 0);
            daySchedule.set(Calendar.SECOND, 0);
            daySchedule.set(Calendar.MILLISECOND, 0);

            Calendar nextDaySchedule = (Calendar)daySchedule.clone();
            nextDaySchedule.add(Calendar.DATE, 1);

            // The merged schedule is owned by this group but is not passed to addSchedule, so it
            // stays out of the group's schedules.
            CoverageTimeframeImpl coalescedSchedule = new CoverageTimeframeImpl();
            coalescedSchedule.setOwner(this);
            // The merged schedule takes the group's own OrgTimeZone, while its day bounds come
            // from the timeZone argument.
            coalescedSchedule.setTimeZone(getTimezone());
            coalescedSchedule.setStartDate(daySchedule.getTime());
            coalescedSchedule.setEndDate(nextDaySchedule.getTime());

            DateRangeCollection rangeCollection = new DateRangeCollection();

            // Every day piece's period ranges go into one DateRangeCollection, which becomes a
            // single include rule.
            for (CoverageTimeframe schedule : daySchedules) {
                rangeCollection.getAllDateRanges().addAll(schedule.getPeriodDateRanges());
            }

            coalescedSchedule.addIncludeRule(rangeCollection);

            return coalescedSchedule;
        }
    }

    /**
     * Asks each schedule for its piece on the day of threshold, truncated to midnight in timeZone,
     * and drops schedules that return null.
     */
    private Set<CoverageTimeframe> getSchedulesForDayOf(Date threshold, TimeZone timeZone) {
        if (threshold == null){
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_THRES));
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timeZone);
        calendar.setTime(threshold);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        Set<CoverageTimeframe> daySchedules = new HashSet<CoverageTimeframe>();

        for (CoverageTimeframe coverageTimeframe : getSchedules()) {

            CoverageTimeframe schedule = coverageTimeframe.getScheduleForDayOf(calendar.getTime(), timeZone);
            if (schedule != null){
                daySchedules.add(schedule);
            }
        }

        return daySchedules;
    }

    public List<Set<CoverageTimeframe>> getCoalescedDailySchedulesForMonthOf(Date threshold) {
        return getCoalescedDailySchedulesForMonthOf(threshold, getTimezone().getTimeZone());
    }

    /**
     * Returns one set per day of the threshold's month, with index 0 holding day 1; for a 30-day
     * month the list has 30 entries, and a day with no schedule gives an empty set.
     */
    public List<Set<CoverageTimeframe>> getCoalescedDailySchedulesForMonthOf(Date threshold, TimeZone timeZone) {
        if (threshold == null){
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_THRES));
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(timeZone);
        calendar.setTime(threshold);
        int day = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        // The time is zeroed before stepping so each day query starts at that day's midnight.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        List<Set<CoverageTimeframe>> monthSchedules = new ArrayList<>();

        calendar.set(Calendar.DAY_OF_MONTH, 1);

        for (int i = 1; i <= day; i++) {
            Set<CoverageTimeframe> daySchedule = getSchedulesForDayOf(calendar.getTime(), timeZone);
            monthSchedules.add(daySchedule);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        return monthSchedules;
    }

    /**
     * The id and both timestamps are decimal strings, the timestamps being epoch milliseconds; the
     * shift is cut out of the covered schedule as an excluded range and a new single schedule
     * covering exactly that span is created.
     */
    public CoverageTimeframe addOneTimeSchedule(String scheduleId, String firstTimestamp, String stopTimestamp) {
        ensureValid();
        CoverageTimeframe coveredSchedule = this.getScheduleById(Long.parseLong(scheduleId));

        Calendar firstCal = Calendar.getInstance(coveredSchedule.getTimeZone().getTimeZone());
        Date firstDate = new Date(Long.parseLong(firstTimestamp));
        firstCal.setTime(firstDate);
        Calendar stopCal = Calendar.getInstance(coveredSchedule.getTimeZone().getTimeZone());
        Date stopDate = new Date(Long.parseLong(stopTimestamp));
        stopCal.setTime(stopDate);

        DateRange coveringShift = new DateRangeImpl();
        coveringShift.setStartDate(firstCal.getTime());
        coveringShift.setEndDate(stopCal.getTime());
        // The same DateRange object is both excluded from the covered schedule and stored as the
        // new schedule's covering shift, which is how removeOneTimeSchedule finds it again.
        coveredSchedule.addExcludedDateRange(coveringShift);

        // The name is the covered schedule's name followed by the start and stop formatted as
        // dd/MM/yy HH:mm, joined by " - ".
        DateFormat df = new SimpleDateFormat("dd/MM/yy HH:mm");

        // createSingleSchedule already adds the new schedule to this group, so the caller does not
        // add it again.
        CoverageTimeframe singleSchedule = createSingleSchedule();
        singleSchedule.setCoveringShift(coveringShift);
        singleSchedule.setName(coveredSchedule.getName() + "-" + df.format(firstCal.getTime()) + " - " + df.format(stopCal.getTime()));
        singleSchedule.setTimeZone(coveredSchedule.getTimeZone());

        singleSchedule.setIncludedDateRange(firstCal.getTime(), stopCal.getTime());

        return singleSchedule;
    }

    /**
     * The covering shift is handed back to the first owner schedule whose removeExclusiveDateRange
     * accepts it, and the link is cleared only then; the one-time schedule is flagged deleted
     * either way and stays in the schedules set.
     */
    public void removeOneTimeSchedule(CoverageTimeframe oneTimeSchedule) {
        ensureValid();
        DateRange coveringShift = oneTimeSchedule.getCoveringShift();
        if(coveringShift != null) {
            for (CoverageTimeframe ownerSchedule : getSchedules()) {
            	if(ownerSchedule.removeExclusiveDateRange(coveringShift)) {
                    oneTimeSchedule.setCoveringShift(null);
                    break;
            	}
            }
        }

        oneTimeSchedule.setIsDeleted(true);
    }

    /**
     * Only clears the covering-shift links on matching schedules; it does not touch any exclusions
     * on source schedules.
     */
    public void removeOneTimeShifts(Set<DateRange> oneTimeShifts) {
        for (CoverageTimeframe scheduleWithCoveringShift : getSchedules()) {
            if(oneTimeShifts.contains(scheduleWithCoveringShift.getCoveringShift())) {
              scheduleWithCoveringShift.setCoveringShift(null);
            }
        }
    }

    /**
     * Builds a schedule whose only inclusive rule is a collection holding one DateRangeImpl with
     * no dates set here, described with this group's id.
     */
    private CoverageTimeframe createSingleSchedule() {
        ensureValid();
        DateRangeCollection rangeCollection = new DateRangeCollection();
        DateRange dateRange = new DateRangeImpl();
        rangeCollection.addDateRange(dateRange);
        rangeCollection.setDescription("Range From Group " + this.getId());

        DateRuleContainer ruleContainer = new DateRuleContainer();
        ruleContainer.addInclusiveRule(rangeCollection);
        CoverageTimeframe headSchedule = createSchedule();
        headSchedule.setRules(ruleContainer);
        return headSchedule;
    }

    /**
     * Gives the new schedule the group's time zone and owner and adds it to the schedules set.
     */
    private CoverageTimeframe createSchedule() {
        CoverageTimeframe tf = new CoverageTimeframeImpl();
        tf.setTimeZone(this.getTimezone());
        tf.setOwner(this);
        this.addSchedule(tf);
        return tf;
    }

    /**
     * Replaces the set reference as given; callers holding the old set no longer affect this
     * group.
     */
    public void setSchedules(Set<CoverageTimeframe> schedules) {
        this.schedules = schedules;
    }

    public void addSchedule(CoverageTimeframe schedule) {
        if (this.getSchedules() == null){
            this.setSchedules(new HashSet<>());
        }
        getSchedules().add(schedule);
        // The owner is set after insertion, so the schedule points back to this group once it is
        // held.
        schedule.setOwner(this);
    }

    public boolean hasSchedule(CoverageTimeframe schedule) {
        return getSchedules().contains(schedule);
    }

    /**
     * Only flags the schedule deleted, or takes the one-time path; it stays in the set, unlike
     * removeSchedule(long), which drops it from the set.
     */
    public void removeSchedule(CoverageTimeframe schedule) {
        if (schedule != null){
            if (schedule.isOneTimeSchedule()){
                removeOneTimeSchedule(schedule);
            } else {
                schedule.setIsDeleted(true);
            }
        }
    }

    public void removeSchedule(long scheduleId) {

        // Uses the iterator's own remove so the set can shrink while it is being walked; every
        // schedule with the id is removed.
        Iterator<CoverageTimeframe> iter = this.getSchedules().iterator();

        while (iter.hasNext()) {

            CoverageTimeframe tframe = iter.next();

            if (tframe.getId() == scheduleId){
                iter.remove();
            }
        }
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        // The inherited checkLength is given a maximum of 200 before the value is stored.
        checkLength("Description", description, null, 200);
        this.description = description;
    }

    public CoverageStatus getStatus() {
        return status;
    }

    public void setStatus(CoverageStatus status) {
        this.status = status;
    }

    /**
     * Only ACTIVE counts, so a null or INACTIVE status gives false.
     */
    public boolean isActive() {
        if (getStatus() == CoverageStatus.ACTIVE){
            return true;
        }
        return false;
    }

    public void setActive(boolean active) {
        if (active == true){
            setStatus(CoverageStatus.ACTIVE);
        } else {
            setStatus(CoverageStatus.INACTIVE);
        }
    }

    /**
     * Recomputes the cached complete flag from the current schedules.
     */
    public void checkCompleteness() {
        if (validCoverage()){
            setComplete(true);
        } else {
            setComplete(false);
        }
    }

    public boolean isComplete() {
        return this.complete;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public OrgTimeZone getTimezone() {
        return timezone;
    }

    /**
     * Only replaces the group's zone; schedules keep theirs, unlike changeTimezone.
     */
    public void setTimezone(OrgTimeZone timezone) {
        this.timezone = timezone;
    }

    /**
     * Pushes the new zone to every schedule as well, keeping group and schedules in step.
     */
    public void changeTimezone(OrgTimeZone newTimezone){

        //The timezone will need to be updated for all the schedules.
        this.timezone = newTimezone;

        for (CoverageTimeframe ownerSchedule : getSchedules()) {
            ownerSchedule.changeTimeZone(newTimezone);
        }
    }

    public void setSupervisors(Set<Person> person) {
        super.setSupervisors(person);
    }

    /**
     * Also registers this group with the person, so both sides of the supervision link are updated
     * together; removeSupervisor undoes both.
     */
    public void addSupervisor(Person person){
        super.addSupervisor(person);
        person.addCoverageSupervised(this);
    }

    public void removeSupervisor(Person person){
        super.removeSupervisor(person);
        person.removeCoverageSupervised(this);
    }

    public Set<Team> getOwnedTeams() {
        if (ownedTeams == null){
            ownedTeams = new HashSet<>();
        }
        return ownedTeams;
    }

    /**
     * Returns a new set holding only owned teams that report themselves visible.
     */
    public Set<Team> getVisibleOwnedTeams(){
        Set<Team> allTeams = getOwnedTeams();
        Set<Team> visibleTeams = new HashSet<Team>(allTeams.size());
        Iterator<Team> gIter = allTeams.iterator();
        while(gIter.hasNext()) {
            Team team = gIter.next();
            if(team.isVisible()){
                visibleTeams.add( team );
            }
        }
        return visibleTeams;
    }

    public void setOwnedTeams(Set<Team> ownedTeams) {
        this.ownedTeams = ownedTeams;
    }

    public void addOwnedTeam(Team team) {
        Set<Team> teams = getOwnedTeams();
        teams.add(team);
    }

    public void removeOwnedTeam(Team team) {
        Set<Team> teams = getOwnedTeams();
        teams.remove(team);
    }

    public boolean hasOwnedTeam(Team team) {
        Set<Team> teams = getOwnedTeams();
        return teams.contains(team);
    }

    /**
     * A null team never has schedules; otherwise true when any schedule's worker team equals it.
     */
    @Override
    public boolean hasSchedules(Team team){
        if (team == null){
            return false;
        } else {
            for(Iterator<CoverageTimeframe> iter = getSchedules().iterator(); iter.hasNext();) {
                CoverageTimeframe coverageSchedule = iter.next();

                if (coverageSchedule.getWorkerTeam() != null && coverageSchedule.getWorkerTeam().equals(team)){
                    return true;
                }
            }

            return false;
        }
    }

    public boolean hasWorker(GroupableRecipient recipient){
        for(Iterator<CoverageTimeframe> iter = getSchedules().iterator(); iter.hasNext();) {
            CoverageTimeframe schedule = iter.next();
            if (schedule.hasWorker(recipient)){
                return true;
            }
        }
        return false;
    }

    /**
     * Union of all schedules' workers; the HashSet keeps a worker once even when several schedules
     * name it.
     */
    public Collection<GroupableRecipient> getWorkers() {
        Collection<GroupableRecipient> recipients = new HashSet<GroupableRecipient>();
        for (CoverageTimeframe schedule : getSchedules()) {
            recipients.addAll(schedule.getWorkers());
        }
        return recipients;
    }

    /**
     * Looks through owned teams, not schedules: true when an owned team is the recipient itself or
     * has it as a member at any depth.
     */
    public boolean hasWorkerTraversed(GroupableRecipient recipient){
        Iterator<Team> teamIter = getOwnedTeams().iterator();
        while (teamIter.hasNext()){
            Team t = teamIter.next();
            if (t.equals(recipient) || t.hasMemberTraversed(recipient)){
                return true;
            }
        }
        return false;
    }

    public Set<CoverageVacationReplacement> getVacationReplacements() {
        if(vacationReplacements == null) {
            vacationReplacements = new HashSet<CoverageVacationReplacement>();
        }
        return vacationReplacements;
    }

    public void setVacationReplacements(Set<CoverageVacationReplacement> vacationReplacements) {
        this.vacationReplacements = vacationReplacements;
    }

    public void addVacationReplacement(CoverageVacationReplacement vacationReplacement) {
        Set<CoverageVacationReplacement> replacements = getVacationReplacements();
        replacements.add(vacationReplacement);
    }

    public void removeVacationReplacement(CoverageVacationReplacement vacationReplacement) {
        Set<CoverageVacationReplacement> replacements = getVacationReplacements();
        replacements.remove(vacationReplacement);
    }

    public boolean hasVacationReplacement(CoverageVacationReplacement vacationReplacement) {
        Set<CoverageVacationReplacement> replacements = getVacationReplacements();
        return replacements.contains(vacationReplacement);
    }

    /**
     * Maps each group the person belongs to, at this level or through nested groups, to the group
     * through which it is reached from here. For example, if this group G1 owns team T1 holding
     * group G2, and G2 owns a team holding the person, G2's own call returns {G2:G2}, so G1
     * records G2→G1; if T1 also holds the person, G1→G1 is added too.
     */
    public Map<Group, Group> getCoveragesIIndirectlyBelongTo(Person person){
        Map<Group, Group> coveragesDirectlyBelongTo = new HashMap<Group, Group>();

        Set<Team> teams = getOwnedTeams();
        // Holds groups already handled during this call, compared by equals, so each is visited
        // and recorded at most once here.
        List<Group> coveragesTested = new ArrayList<Group>(teams.size());

        Iterator<Team> iter = teams.iterator();

        while(iter.hasNext()) {
            Team testTeam = iter.next();
            //first check if team has a direct link back to the original coverage
            if (coveragesTested.contains(this) == false && testTeam.hasMember(person)){
                coveragesDirectlyBelongTo.put(this, this);
                coveragesTested.add(this);
            }

            //Check all teams and sub coverages to see if we belong to them
            Set<GroupableRecipient> members = testTeam.getUniqueMembersForCategory(RecipientCategory.GROUP);

            Iterator<GroupableRecipient> memberIter = members.iterator();

            while(memberIter.hasNext()) {
                // The cast relies on every GROUP-category member being a Group.
                Group memberCoverage = (Group)memberIter.next();

                if (coveragesTested.contains(memberCoverage) == false){
                    Map<Group, Group> coveragesIndirectlyBelongTo = memberCoverage.getCoveragesIIndirectlyBelongTo(person);

                    Iterator<Group> resultIter = coveragesIndirectlyBelongTo.keySet().iterator();
                    while (resultIter.hasNext()){
                        Group indirectCoverage = resultIter.next();

                        if (coveragesDirectlyBelongTo.containsKey(indirectCoverage) == false){
                            // A result mapping to itself means the person sits directly in that
                            // group, so this group, whose team holds it, becomes the link;
                            // otherwise the link already found deeper is kept.
                            if (indirectCoverage.equals(coveragesIndirectlyBelongTo.get(indirectCoverage))){
                                coveragesDirectlyBelongTo.put(indirectCoverage, this);
                            } else {
                                coveragesDirectlyBelongTo.put(indirectCoverage, coveragesIndirectlyBelongTo.get(indirectCoverage));
                            }

                            coveragesTested.add(indirectCoverage);
                        }
                    }
                    coveragesTested.add(memberCoverage);
                }
            }

            // Groups one level further down, inside teams that are members of an owned team, are
            // searched the same way.
            members = testTeam.getUniqueMembersForCategory(RecipientCategory.TEAM);

            memberIter = members.iterator();

            while(memberIter.hasNext()) {
                Team subTeam = (Team)memberIter.next();

                Set<GroupableRecipient> subMembers = subTeam.getUniqueMembersForCategory(RecipientCategory.GROUP);

                Iterator<GroupableRecipient> subMemberIter = subMembers.iterator();

                while(subMemberIter.hasNext()) {
                    Group memberCoverage = (Group)subMemberIter.next();

                    if (coveragesTested.contains(memberCoverage) == false){
                        Map<Group, Group> coveragesIndirectlyBelongTo = memberCoverage.getCoveragesIIndirectlyBelongTo(person);

                        Iterator<Group> resultIter = coveragesIndirectlyBelongTo.keySet().iterator();
                        while (resultIter.hasNext()){
                            Group indirectCoverage = resultIter.next();

                            if (coveragesDirectlyBelongTo.containsKey(indirectCoverage) == false){
                                if (indirectCoverage.equals(coveragesIndirectlyBelongTo.get(indirectCoverage))){
                                    // Here a direct result is linked to the member group found
                                    // inside the sub-team, not to this group.
                                    coveragesDirectlyBelongTo.put(indirectCoverage, memberCoverage);
                                } else {
                                    coveragesDirectlyBelongTo.put(indirectCoverage, coveragesIndirectlyBelongTo.get(indirectCoverage));
                                }

                                coveragesTested.add(indirectCoverage);
                            }
                        }
                        coveragesTested.add(memberCoverage);
                    }
                }
            }
        }

        return coveragesDirectlyBelongTo;
    }

    public String getTimeframesXML(){
        return getTimeframesXML(false);
    }

    /**
     * Serialises the regular schedules, sorted by CoverageTimeframeComparator, under a
     * group-schedules root; one-time and holiday container schedules are left out.
     */
    public String getTimeframesXML(boolean includeTeam){
        Element rootElement = new Element("group-schedules");

        // Sorting a list copy leaves the group's own set unchanged.
        ArrayList<CoverageTimeframe> schedules = new ArrayList<>(getSchedules());

        Collections.sort(schedules, new CoverageTimeframeComparator());

        for (CoverageTimeframe schedule : schedules) {
            if (schedule.isOneTimeSchedule() == false && schedule.isHolidayContainerSchedule() == false){
                Document timeframeDocument = schedule.toDocument(includeTeam);
                // removeContent detaches every top-level node from each schedule document so it
                // can be attached under the shared root.
                rootElement.addContent(timeframeDocument.removeContent());
            }
        }

        Document xmlDoc = new Document();
        xmlDoc.setRootElement(rootElement);

        XMLOutputter out = JDOMUtility.getXMLOutputter(false);
        String result = out.outputString(xmlDoc);

        return result;
    }

    /**
     * True as soon as any schedule has a shift between the range's start and end dates.
     */
    public boolean hasShiftsInRange(DateRange range){
        for (CoverageTimeframe schedule : getSchedules()) {
            if (schedule.hasShiftInRange(range.getStartDate(), range.getEndDate())){
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if any of the owned teams have team members
     */
    public boolean hasTeamMembers() {
        Set<Team> teams = getOwnedTeams();
        Iterator<Team> iter = teams.iterator();
        while(iter.hasNext()) {
            Team team = iter.next();

            if(team.hasTeamMembers()) {
                return true;
            }
        }

        return false;
    }

    /**
     * The clone is given the same schedules set object as this group, so schedule changes through
     * either are seen by both; setDescription runs the length check again.
     */
    public Object clone(){
        GroupImpl otherCoverage = null;
        try {
            otherCoverage = (GroupImpl)super.clone();
            otherCoverage.setDescription(this.getDescription());
            otherCoverage.setStatus(this.getStatus());
            otherCoverage.setSchedules(this.getSchedules());
        } catch (CloneNotSupportedException cnse) {
            // A CloneNotSupportedException is wrapped in the project's runtime exception, so
            // callers need no checked handling.
            throw new TelviRoRuntimeException(logString(LogMessages.INVALID_OBJ_CLO));
        }
        return otherCoverage;
    }

    /**
     * Visitors should only be able to visit teams which they can actually
     * notify, so Coverages have no visitors.
     */
    public void accept(RecipientVisitor v){
    };

    /**
     * Needs an active or test organization, at least one owned team, at least one schedule and
     * ACTIVE status; failing any one gives false.
     */
    public boolean isNotifiable(){
        if ( (getOrganization().isActive() == true || getOrganization().isTest() == true) && getOwnedTeams().isEmpty() == false){
            if (getSchedules().isEmpty() == false && getStatus() == CoverageStatus.ACTIVE){
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Checks run in order: INACTIVE status, then no schedules, then no owned teams; any other
     * cause, such as an inactive organization or a null status on a group with schedules and
     * teams, gives UNKOWN_ERROR.
     */
    public RecipientNotNotifiableResponseType getNotificationFailedReason(){

        if (getStatus() == CoverageStatus.INACTIVE){
            return RecipientNotNotifiableResponseType.RECIPIENT_INACTIVE;
        } else if (getSchedules().isEmpty()){
            return RecipientNotNotifiableResponseType.RECIPIENT_INCOMPLETE;
        } else if (getOwnedTeams().isEmpty()){
            return RecipientNotNotifiableResponseType.RECIPIENT_INCOMPLETE;
        } else {
            return RecipientNotNotifiableResponseType.UNKOWN_ERROR;
        }
    }

    public static Comparator<Group> getDefaultComparator(){
        return new DefaultCoverageComparator();
    }

    public static Comparator<Group> getDescriptionComparator(){
        return new DescriptionCoverageComparator();
    }

    public static Comparator<Group> getActiveComparator(){
        return new ActiveCoverageComparator();
    }

    public static Comparator<Group> getCompleteComparator(){
        return new CompleteCoverageComparator();
    }

    public Long getWebUpdated() {
        return webUpdated;
    }

    public void setWebUpdated(Long webUpdated) {
        this.webUpdated = webUpdated;
    }

    /**
     * Orders by the text "false" or "true" compared ignoring case, so inactive groups sort before
     * active ones.
     */
    public static class ActiveCoverageComparator implements Comparator<Group>
    {

        static LogProxy proxy = new LogProxy(ActiveCoverageComparator.class);
        
        public int compare(Group coverage1, Group coverage2)
        {
            if (coverage1 == null || coverage2 == null)
            {
                // Null arguments are rejected with a ClassCastException whose message is built by
                // the class's LogProxy.
                throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMP_GRP));
            }
            else{
                Boolean active1 = coverage1.isActive();
                Boolean active2 = coverage2.isActive();

                return String.valueOf(active1).compareToIgnoreCase(String.valueOf(active2));
            }
        }
    }

    /**
     * Uses the live validCoverage result rather than the cached complete flag; as with the active
     * order, groups without a complete schedule sort first.
     */
    public static class CompleteCoverageComparator implements Comparator<Group> {
       
        static LogProxy proxy = new LogProxy(CompleteCoverageComparator.class);
            
        public int compare(Group coverage1, Group coverage2) {
            if(coverage1 == null || coverage2 == null){
                throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMP_GRP));
            } else {
                Boolean complete1 = coverage1.validCoverage();
                Boolean complete2 = coverage2.validCoverage();
                
                return String.valueOf(complete1).compareToIgnoreCase(String.valueOf(complete2));
            }
        }
    }

    /**
     * Orders groups by display name ignoring case.
     */
    public static class DefaultCoverageComparator implements Comparator<Group>
    {
        static LogProxy proxy = new LogProxy(DefaultCoverageComparator.class);
            
        public int compare(Group coverage1, Group coverage2)
        {
            if (coverage1 == null || coverage2 == null){
                throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMP_GRP));
            }
            else{
                String displayName1 = coverage1.getDisplayName();
                String displayName2 = coverage2.getDisplayName();

                return displayName1.compareToIgnoreCase(displayName2);
            }
        }
    }

    /**
     * Groups whose description StringUtility.isEmptyString reports empty sort before all others
     * and tie with each other; the rest compare ignoring case.
     */
    public static class DescriptionCoverageComparator implements Comparator<Group>
    {
        static LogProxy proxy = new LogProxy(DescriptionCoverageComparator.class);
            
        public int compare(Group coverage1, Group coverage2)
        {
            if (coverage1 == null || coverage2 == null)
            {
                throw new ClassCastException(proxy.logString(LogMessages.INVALID_COMP_GRP));
            }
            else{
                if (StringUtility.isEmptyString(coverage1.getDescription()) && StringUtility.isEmptyString(coverage2.getDescription())){
                    return 0;
                } else if (StringUtility.isEmptyString(coverage1.getDescription())){
                    return -1;
                } else if  (StringUtility.isEmptyString(coverage2.getDescription())){
                    return 1;
                } else {
                    return coverage1.getDescription().compareToIgnoreCase(coverage2.getDescription());
                }
            }
        }
    }

    @Override
    protected boolean doNotificationReachableCheck(StringBuffer reason, Map<String, Recipient> checkedRecipients) {

        // The group's own conditions come first; schedules are only consulted when the group
        // itself is notifiable.
        boolean result = isNotifiable();

        if (result){
            /* If any team in the coverage is valid then the coverage will be
               considered valid since only the valid teams are used
               for notifying
            */
            result = false;
            // The same checkedRecipients map is passed to each worker team's check, and the loop
            // stops at the first reachable team; schedules without a worker team are skipped.
            Iterator<CoverageTimeframe> iter = this.getSchedules().iterator();
            while (iter.hasNext()){
                CoverageTimeframe schedule = iter.next();
                Team team = schedule.getWorkerTeam();
                if (team != null){
                    if (team.isNotificationReachable(reason, checkedRecipients)){
                        result = true;
                        break;
                    }
                }
            }
        }

        if (result == false){
            // On failure any text the team checks wrote is discarded and replaced by the
            // group-level message; on success the reason keeps what the team checks appended.
            reason.setLength(0);
            reason.append(logString(LogMessages.GROUP_INVALID_NOW));
        }

        return result;
    }

    @Override
    protected boolean doNotificationReachableCheck(StringBuffer reason, Map<String, Recipient> checkedRecipients, Date checkDate) {
        boolean result = isNotifiable();

        if (result){
            /* If any team scheduled at the check date is valid then the
               coverage will be considered valid since only the valid
               teams are used for notifying
            */
            result = false;
            // Only schedules that include checkDate are considered, and their teams are checked at
            // that date.
            for (CoverageTimeframe schedule : getSchedules()) {
                if (schedule.inSchedule(checkDate)){
                    Team team = schedule.getWorkerTeam();
                    if (team != null){
                        if (team.isNotificationReachable(reason, checkedRecipients, checkDate)){
                            result = true;
                            break;
                        }
                    }
                }
            }
        }

        if (result == false){
            reason.setLength(0);
            reason.append(logString(LogMessages.GROUP_NOTSCHEDULED_NOW));
        }

        return result;
    }

    @Override
    public Site getSite(){
        return site;
    }

    /**
     * Also sets the site on every schedule, so passing null clears it throughout the group.
     */
    @Override
    public void setSite(Site site){
        this.site = site;
        
        Iterator<CoverageTimeframe> iter = getSchedules().iterator();
        while(iter.hasNext()){
            CoverageTimeframe schedule = iter.next();
            schedule.setSite(site);
        }
    }

    /**
     * Clearing the flag only passes it on to the superclass; setting it detaches associations and
     * clears site, time zone and vacation replacements, with setTimezone leaving the schedules'
     * own zones unchanged.
     */
    public void setIsDeleted(boolean isDeleted){
        super.setIsDeleted(isDeleted);
        if (isDeleted == true){
            removeAssociations();

            setSite(null);
            setTimezone(null);
            getVacationReplacements().clear();
        }
    }

    public Set<Person> getFavouriteMemberships() {
        if(favouriteMemberships == null) {
            favouriteMemberships = new HashSet<Person>();
        }
        return favouriteMemberships;
    }

    public void setFavouriteMemberships(Set<Person> favouriteMemberships) {
        this.favouriteMemberships = favouriteMemberships;
    }

    /**
     * Removes the vacation replacements and favourite memberships that
     * refer to this group.
     */
    public void removeAssociations() {
        removeVacationReplacements();
        removeFavoriteMemberships();
    }

    /**
     * Walks a copy so the loop is unaffected if removeFavouriteCoverage changes this group's set
     * while it runs; the set itself is not cleared here.
     */
    private void removeFavoriteMemberships() {
        Set<Person> memberships = new HashSet<Person>(getFavouriteMemberships());
        Iterator<Person> favMemberships = memberships.iterator();
        while(favMemberships.hasNext()) {
            Person user = favMemberships.next();
            user.removeFavouriteCoverage(this);
        }
    }
    
    /**
     * Each replacement is removed from its vacationer's side through a copy of the set;
     * setIsDeleted clears this group's own set afterwards.
     */
    private void removeVacationReplacements() {
        Set<CoverageVacationReplacement> replacements = new HashSet<CoverageVacationReplacement>(getVacationReplacements());

        Iterator<CoverageVacationReplacement> iter = replacements.iterator();
        while(iter.hasNext()) {
            CoverageVacationReplacement replacement = iter.next();

            Person vacationer = replacement.getVacationer();
            vacationer.removeVacationReplacement(replacement);
        }
    }

    public boolean isAllRolesObserve() {
        return allRolesObserve;
    }

    public void setAllRolesObserve(boolean allRolesObserve) {
        this.allRolesObserve = allRolesObserve;
    }

    /**
     * With allRolesObserve, which defaults to true, every person counts as an observer; otherwise
     * the inherited rule decides.
     */
    public boolean checkObserverStatus(Person person) {
        if(isAllRolesObserve()) {
            return true;
        }
        return super.checkObserverStatus(person);
    }

}

package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.dao.AdministrativeGroupDAO;
import com.mitebex.apex.dao.CoveragePage;
import com.mitebex.apex.dao.DateRuleDAO;
import com.mitebex.apex.dao.EnhancedMessageDAO;
import com.mitebex.apex.dao.GroupDAO;
import com.mitebex.apex.dao.OrganizationDAO;
import com.mitebex.apex.dao.PersonDAO;
import com.mitebex.apex.dao.RecipientDAO;
import com.mitebex.apex.dao.ScheduleDAO;
import com.mitebex.apex.dao.TeamDAO;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.HibernateSearchCriteriaImpl;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.CoverageTimeframeImpl;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRangeCollection;
import com.mitebex.apex.model.time.DateRangeImpl;
import com.mitebex.apex.model.time.DateRule;
import com.mitebex.apex.model.time.DateRuleContainer;
import com.mitebex.apex.model.time.DeviceTimeframe;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.time.GroupImpl;
import com.mitebex.apex.model.time.HolidayContainer;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.model.time.ScheduleFrequency;
import com.mitebex.apex.model.time.ScheduleImplUtil;
import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacement;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.TeamService;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Service for coverages (Group), their schedules (CoverageTimeframe), date rules and worker teams.
 * Most operations hand off to the DAOs, and several build default schedules and rules in the
 * coverage's time zone.
 */
public class GroupServiceImpl extends TelviRoObject implements GroupService {
    private static final Logger logger = Logger.getLogger(GroupServiceImpl.class);
    private static final long NINE_HOUR_SHIFT = 9 * 60 * 60 * 1000L;
    private static final int HOURS_IN_DAY = 24;
    private static final int FIVE_PM = 17;
    private static final String TWENTYFOUR_SEVEN = "24x7";
    private static final String EIGHT_TO_FIVE = "-8to5";
    private static final String TWOFOUR = "24h";
    private static final String HOLIDAY_SCHEDULE = "Holiday Schedule";

    private DateRuleDAO dateRuleDAO;
    private GroupDAO groupDAO;
    private ScheduleDAO scheduleDAO;
    private TeamDAO teamDAO;
    private PersonDAO personDAO;
    private RecipientDAO recipientDAO;
    private OrganizationDAO organizationDAO;
    private AdministrativeGroupDAO adminDAO;
    private TeamService teamService;
    private NotificationService notificationService;
    private EnhancedMessageDAO enhancedMessageDAO;
    private Integer maximumWhosOnDutyResults = 90;

    private static final SimpleDateFormat formatter = new SimpleDateFormat();

    public GroupServiceImpl() { }

    @Override
    public Group getCoverage(long coverageId) {
        ensureValid();
        return getGroupDAO().getCoverage(coverageId);
    }

    @Override
    public Group getCoverageByTargetName(Organization org, String coverageName) {
        ensureValid();
        return getGroupDAO().getCoverageByTargetName(org, coverageName);
    }

    @Override
    public Group getCoverageByOrgName(long org, String externalKey) {
        ensureValid();
        return getGroupDAO().getCoverageByOrgName(org, externalKey);
    }

    @Override
    public CoverageTimeframeImpl getScheduleByOrgName(long orgId, String externalKey) {
        return getGroupDAO().getScheduleByOrgName(orgId, externalKey);
    }

    @Override
    public Collection<Long> getAllCoverageIDsInOrg(long orgId) {
        ensureValid();
        return getGroupDAO().getAllCoverageIDsInOrg(orgId);
    }

    @Override
    public Collection<Long> getAllScheduleIDsInOrg(long orgId) {
        return getGroupDAO().getAllScheduleIDsInOrg(orgId);
    }

    @Override
    public Collection<Long> getAllRecurringScheduleIDsInOrg(long orgId) {
        return getGroupDAO().getAllRecurringScheduleIDsInOrg(orgId);
    }

    @Override
    public Collection<Long> getAllHolidayScheduleIDsInOrg(long orgId) {
        return getGroupDAO().getAllHolidayScheduleIDsInOrg(orgId);
    }

    @Override
    public Collection<Long> getAllDeviceTimeframeRuleIDsInOrg(long orgId) {
        return getDateRuleDAO().getAllDeviceTimeframeRuleIDsInOrg(orgId);
    }

    @Override
    public List<Group> getCoverages(List<String> coverageIds) {
        final List<Group> coverageList = new ArrayList<Group>();

        // A null list is rejected. Every id is parsed with Long.parseLong, and the result keeps
        // the order of the input.
        if(coverageIds == null) {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_LIST_PER));
        }

        for(String s : coverageIds) {
            final Group c = getCoverage(Long.parseLong(s));
            coverageList.add(c);
        }
        return  coverageList;
    }

    /**
     * Gets all the groups a member belongs to. This will not get nested groups.
     */
    @Override
    public Collection<Group> getGroupsOfMember(long recipientId) {
        final GroupableRecipient recipient = getRecipientDAO().getGroupableRecipient(recipientId);
        return getGroupDAO().getCoveragesIBelongTo(recipient);
    }

    @Override
    public Collection<Group> getGroupsInSite(Site site) {
        return getGroupDAO().getGroupsInSite(site);
    }

    /**
     * Save or update the passed in group with the supervisors. The group is attached and
     * its supervisors are replaced by the passed in users, which may or may not yet be persistent.
     *
     * @param coverage Group
     * @param supervisors List of Person objects
     * @return Group
     */
    @Override
    public Group saveOrUpdateWithSupervisors(Group coverage, Collection<Person> supervisors) {
        ensureValid();
        //first attach the user.
        coverage = getGroupDAO().attachCoverage(coverage);
        coverage.getSupervisors().clear();

        for (Iterator<Person> i = supervisors.iterator(); i.hasNext();) {
            Person supervisor = (Person)i.next();

            //the supervisor may not be persistent yet, so merge it.
            Person persistedPerson = getPersonDAO().mergePerson(supervisor);

            if (!coverage.hasSupervisor(persistedPerson)) {
                coverage.addSupervisor(persistedPerson);
            }
        }

        return coverage;
    }

    /**
     * Persists a coverage.
     *
     * @param coverage
     * @return the coverage (checked nulls), now persisted.
     */
    @Override
    public Group saveOrUpdateGroup(Group coverage) {
        ensureValid();
        ensureValidParameter(coverage);

        getGroupDAO().saveOrUpdate(coverage);
        return coverage;
    }
    
    @Override
    public void persistGroup(Group coverage) {
        ensureValid();
        ensureValidParameter(coverage);
        getGroupDAO().persistCoverage(coverage);
    }

    /**
     * Persists a rule - use this to persist non exclusion/inclusion effected rules
     * like Repeating patterns.
     *
     * @param rule
     * @return the rule, now persisted.
     */
    @Override
    public DateRule saveOrUpdateRule(DateRule rule) {
        ensureValid();
        ensureValidParameter(rule);

        getDateRuleDAO().saveOrUpdate(rule);
        return rule;
    }

    /**
     * Create a copy of the teams associated to an existing group
     * and assigns the copy to the schedule.
     *
     * @param scheduleId - schedule whose team needs to be updated.
     * @param existingGroup - group from which the teams are copied.
     */
    @Override
	public void copyExistingGroupTeam(Long scheduleId, Team existingGroup) {
		// Does nothing when the schedule already has a worker team; the existing team is left as
		// it is. An empty member list on the source team leaves the new team without members.
		CoverageTimeframe schedule = getSchedule(scheduleId);
		getScheduleDAO().saveOrUpdate(schedule);
		
		Team team = schedule.getWorkerTeam();
		if (team == null) {
			
			// Create an empty team
			team = getTeamService().createTeam(schedule.getOwner());
			
			// Copy all the members.
			if (existingGroup.getMembers().size() > 0) {
				team.replaceAllMembersOfOneType(existingGroup.getMembers());
			}
			
			// set all the attributes.
			team.setSubTargetName(schedule.getName() + "-team-" + scheduleId); // this is a sub team targetname
			team.setVisible(false);
			
			// The lists are copied into new ArrayList instances so the two teams do not share the
			// same list objects.
			team.setInRotationList(new ArrayList(existingGroup.getInRotationList()));
			team.setEscalationList(new ArrayList(existingGroup.getEscalationList()));
			team.setType(existingGroup.getType());
			team.setRotationIntervalUnits(existingGroup.getRotationIntervalUnits());
			team.setRotationIntervalValue(existingGroup.getRotationIntervalValue());
			team.setRotationStart(existingGroup.getRotationStart());
			team.setNextRotation(existingGroup.getNextRotation());
			
			// Associate the team with the schedule
			schedule.setWorkerTeam(team);
			schedule.getOwner().addOwnedTeam(team);
		}
	}

	@Override
    public void saveOrUpdateWorkers(Long scheduleId, List<GroupableRecipient> workers) {
        ensureValid();
        ensureValidParameter(workers);

        CoverageTimeframe sched = getSchedule(scheduleId);
        getScheduleDAO().saveOrUpdate(sched);

        Team team = sched.getWorkerTeam();
        // A team is created only when the schedule has none. It is saved before its target name is
        // set, which is then derived as "<schedule name>-team-<schedule id>", e.g.
        // "Nights-team-12".
        if (team == null) {
            team = getTeamService().createTeam(sched.getOwner());
            getTeamDAO().saveOrUpdateTeam(team);
            //schedule has a name, but not a team targetname, derive this from the name
            //of the schedule.
            team.setTargetName(new StringBuilder(String.valueOf(sched.getName())).append("-team-").append(scheduleId).toString());
            sched.setWorkerTeam(team);
            sched.getOwner().addOwnedTeam(team);
        }
        // An empty worker list leaves the current members untouched instead of clearing them.
        if (workers.size() > 0) {
            team.replaceAllMembersOfOneType(workers);
        }
    }

    /**
     * Gets the workers of the schedule that belong to the given category.
     *
     * @param scheduleId the schedule id
     * @param category the recipient category
     * @return the matching workers
     */
    @Override
    public Set<GroupableRecipient> getWorkersForCategory(String scheduleId, RecipientCategory category) {
        ensureValid();
        // The id is passed as a string and parsed, so a non-numeric value throws
        // NumberFormatException. Each matching worker is loaded again by id; ids that no longer
        // resolve are dropped, and the set removes duplicates.
        final CoverageTimeframe sched = getSchedule(Long.parseLong(scheduleId));
        Set<GroupableRecipient> categoryMembers = new HashSet<GroupableRecipient>();

        final Collection<GroupableRecipient> recipients = sched.getWorkers();
        for(GroupableRecipient worker : recipients) {
            if(worker.getCategory().equals(category)) {
                final long memberId = worker.getId();
                final GroupableRecipient groupableRecipient = getRecipientDAO().getGroupableRecipient(memberId);
                if(groupableRecipient != null) {
                    categoryMembers.add(groupableRecipient);
                }
            }
        }
        return categoryMembers;
    }

    /**
     * Creates a new coverage with a user as the super owner.
     *
     * @param user
     * @return
     */
    @Override
    public Group createCoverage(Person user) {
        ensureValid();
        return new GroupImpl(user);
    }

    /**
     * Delete a coverage, cleaning up its memberships, teams, schedules, enhanced messages and notifications.
     *
     * @param coverageId
     */
    @Override
    public void deleteCoverage(long coverageId) {
        ensureValid();
        final Group coverage = getGroupDAO().getCoverage(coverageId);

        // An unknown id does nothing.
        if(coverage != null){
            //clean the membership,
            Collection<Team> memberships = new ArrayList<Team>(coverage.getGroupMemberships());
            for(Team g : memberships) {
                g.removeMember(coverage);
            }

            //and the teams
            Collection<Team> teams = new ArrayList<Team>(coverage.getOwnedTeams());
            for(Team team : teams) {
                getTeamService().deleteTeam(team);
            }

            Collection<CoverageTimeframe> timeframes = new ArrayList<CoverageTimeframe>(coverage.getSchedules());
            for (CoverageTimeframe schedule : timeframes) {
                deleteSchedule(schedule);
            }

            //orphan the usage of all enhanced message recipient groups before coverage is deleted
            getEnhancedMessageDAO().orphanRecipientEnhancedMessages(coverage);

            // Orphan all the Notification that use the group.
            getNotificationService().orphanNotifications(coverage);
            //finally
            getGroupDAO().deleteCoverage(coverage);
        }
    }
    
    @Override
    public void deleteCoverage(Collection<String> coverageIds) {
    	for(String id : coverageIds) {
    		deleteCoverage(Long.valueOf(id));
    	}
    }

    @Override
    public void deleteSchedule(long coverageTimeframeID) {
        ensureValid();
        deleteSchedule(getSchedule(coverageTimeframeID));
    }

    /**
     * A null schedule is ignored. The worker team is saved and detached first. It is deleted only
     * when it is not visible and the owner reports no schedule using it, so shared visible teams
     * survive.
     */
    private void deleteSchedule(CoverageTimeframe schedule) {
        if(schedule == null) {
            return;
        }
        final Group owner = schedule.getOwner();

        //if we have a private team, delete it (and membership)
        Team team = schedule.getWorkerTeam();
        if(team != null) {
            getTeamDAO().saveOrUpdateTeam(team); //avoid maintaining bidirectional relationships on owning team when not needed.
            schedule.setWorkerTeam(null);

            if(!team.isVisible() && !owner.hasSchedules(team)){ //only if private and unused
                getTeamService().deleteTeam(team);
            }
        }

        //then clean up
        owner.removeSchedule(schedule);
        getScheduleDAO().removeSchedule(schedule);
    }

    @Override
    public CoverageTimeframe getSchedule(long scheduleId) {
        ensureValid();
        return getScheduleDAO().getSchedule(scheduleId);
    }

    @Override
    public CoverageTimeframe getScheduleByName(String name) {
        return getScheduleDAO().getScheduleByName(name);
    }

    @Override
    public CoverageTimeframe getScheduleInOrgByName(String name, long orgId) {
        return getScheduleDAO().getScheduleInOrgByName(name, orgId);
    }

    @Override
    public Collection<CoverageTimeframe> getSchedulesByTeam(Team team) {
        return getGroupDAO().getSchedulesByTeam(team);
    }

    /**
     * Update the coverage and remove the request based Ids.
     *
     * Note: Returns a new coverage that needs to be persisted. THIS DOES NOT attach()
     * or persist. Also note that the submitted coverage is cloned. The caller should
     * use the returned object, not the passed in coverage.
     *
     * @param coverage
     * @param removeIds a list of schedule ids to remove, or null.
     * @return
     */
    public Group updateCoverage(Group coverage, List<String> removeIds) {
        ensureValid();
        // The argument is cloned and left unchanged. Null or empty removeIds returns a plain
        // clone, and a non-numeric id throws NumberFormatException.
        Group updatedCoverage = (Group)coverage.clone();

        if(removeIds != null && !removeIds.isEmpty()){
            for (Iterator<String> i = removeIds.iterator(); i.hasNext();) {
                String s = i.next();
                updatedCoverage.removeSchedule(Long.parseLong(s));
            }

        }

        return updatedCoverage;
    }

    /**
     * Merges the coverage and the schedule, adds the given people as workers of the schedule
     * and removes the prefixed ids (person, include and exclude rule ids) from it.
     * The schedule is added to the coverage if it is not already there.
     *
     * @param schedule
     * @param coverage
     * @param newMemberIds
     * @param removeIds
     * @return a merged, perhaps persistent coverage object.
     */
    @Override
    public Group saveOrUpdate(CoverageTimeframe schedule, Group coverage, String[] newMemberIds, List<String> removeIds) {
        ensureValid();

        ensureValidParameter(coverage);
        ensureValidParameter(schedule);

        Group persistentCoverage = getGroupDAO().mergeCoverage(coverage);
        CoverageTimeframe persistentSchedule = getScheduleDAO().mergeSchedule(schedule);

        // Checked before the schedule is changed, so the add below only runs for a schedule the
        // coverage did not already hold.
        boolean existingSchedule = persistentCoverage.getSchedules().contains(persistentSchedule);

        //create the schedule's team right now.
        if(persistentSchedule.getWorkerTeam() == null) {
            Team team = getTeamService().createTeam(persistentCoverage);
            team.setTargetName(persistentSchedule.getName() + "--TEAM");

            persistentSchedule.setWorkerTeam(team);
            persistentSchedule.getOwner().addOwnedTeam(team);
            getTeamDAO().saveOrUpdateTeam(team);
        }

        // All ids here are treated as person ids; each is loaded as a Person and added as a worker
        // in one call.
        if(newMemberIds != null && newMemberIds.length > 0) {
            List<GroupableRecipient> recipients = new ArrayList<GroupableRecipient>(newMemberIds.length);
            for (String newMemberId : newMemberIds) {
                Person p = getPersonDAO().getPerson(Long.parseLong(newMemberId));
                //known that there are only people in this list
                recipients.add(p);
            }

            persistentSchedule.addWorkers(recipients);
        }

        // Each id carries a type prefix followed by the numeric id, e.g. "person42" removes person
        // 42 from the worker team and "exclude7" removes exclusive rule 7. Ids with any other
        // prefix are ignored, and a non-numeric suffix throws NumberFormatException.
        if(removeIds != null && !removeIds.isEmpty()) {
            for (Iterator<String> ri = removeIds.iterator(); ri.hasNext();) {
                String s = ri.next();

                if(s.startsWith("person")) {
                    //starts with person, so it carries a person ID
                    String id = s.substring("person".length());
                    Person p = getPersonDAO().getPerson(Long.parseLong(id));
                    persistentSchedule.getWorkerTeam().removeMember(p);
                }
                else if(s.startsWith("include")) {
                    //starts with include, so it carries an inclusive rule ID
                    String id = s.substring("include".length());
                    DateRule rule = getDateRuleDAO().getRule(Long.parseLong(id));
                    persistentSchedule.getRules().removeInclusiveRule(rule);
                }
                else if(s.startsWith("exclude")) {
                    //starts with exclude, so it carries an exclusive rule ID
                    String id = s.substring("exclude".length());
                    DateRule rule = getDateRuleDAO().getRule(Long.parseLong(id));
                    persistentSchedule.getRules().removeExclusiveRule(rule);
                }
            }
        }

        if(!existingSchedule) {
            persistentCoverage.addSchedule(persistentSchedule);
        }

        saveOrUpdateGroup(persistentCoverage);
        return persistentCoverage;
    }

    @Override
    public CoverageTimeframe saveOrUpdateSchedule(CoverageTimeframe schedule) {
        ensureValid();
        ensureValidParameter(schedule);

        getScheduleDAO().saveOrUpdate(schedule);
        return schedule;
    }

    @Override
    public CoverageTimeframe attachCoverage(CoverageTimeframe coverage) {
        return getScheduleDAO().attachCoverage(coverage);
    }

    @Override
    public void persistCoverage(CoverageTimeframe coverage) {
        getScheduleDAO().persistCoverage(coverage);
    }

    public Team getGroupById(long groupId) {
        return getTeamDAO().getTeam(groupId);
    }

    /**
     * Builds a date range from a start date (yyyy/MM/dd), a start time and a duration.
     */
    @Override
    public DateRange buildDateRange(String startDateString, String startTimeString, String durationString) {
        ensureValid();
        final DateRange range = new DateRangeImpl();
        // The start is midnight of the parsed date plus the parsed start time, added as
        // milliseconds. The duration is stored separately rather than as an end date.
        final Date startDate = buildDate(startDateString);
        startDate.setTime(startDate.getTime() + ScheduleImplUtil.parseHourMinute(startTimeString));
        final long duration = ScheduleImplUtil.parseHourMinute(durationString);
        range.setStartDate(startDate);
        range.setDuration(duration);
        return range;
    }

    /**
     * Uses a new formatter with the yyyy/MM/dd pattern on every call. With a ParsePosition,
     * SimpleDateFormat returns null when the string does not match yyyy/MM/dd, and the result is
     * midnight of that day in the formatter's time zone.
     */
    private Date buildDate(String dateString) {
        ensureValid();
        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
        return formatter.parse(dateString, new ParsePosition(0));
    }

    /**
     * The offset is in milliseconds and added to midnight of the parsed day, e.g. an offset of
     * 3,600,000 gives 01:00 on that day.
     */
    public Date buildDate(String dateString, long offset) {
        ensureValid();
        return new Date(buildDate(dateString).getTime() + offset);
    }

    @Override
    public Date buildDate(String dateString, OrgTimeZone timezone) {
        ensureValid();
        final Calendar cal = getCalendar(timezone);
        final SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        format.setTimeZone(timezone.getTimeZone());
        cal.setTime(format.parse(dateString, new ParsePosition(0)));
        return cal.getTime();
    }

    @Override
    public Date buildDate(String dateString, Long offset, OrgTimeZone timezone) {
        ensureValid();
        final Calendar cal = Calendar.getInstance();
        cal.setTime(new Date(buildDate(dateString, timezone).getTime() + offset.longValue()));
        return cal.getTime();
    }

    private Calendar getCalendar(OrgTimeZone timezone) {
        return Calendar.getInstance(timezone.getTimeZone());
    }

    /**
     * Creates a schedule with a single nine hour range starting today at 8am.
     */
    @Override
    public CoverageTimeframe createSingleSchedule(Group coverage) {
        ensureValid();
        final DateRangeCollection rangeCollection = new DateRangeCollection();
        // The start is today at 08:00 in the coverage's time zone. NINE_HOUR_SHIFT is 9 * 60 * 60
        // * 1000 = 32,400,000 ms, so the range ends at 17:00.
        final Calendar cal = Calendar.getInstance(coverage.getTimezone().getTimeZone());
        cal.set(Calendar.HOUR_OF_DAY, 8);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        final DateRange range = new DateRangeImpl();
        range.setStartDate(cal.getTime());
        range.setDuration(NINE_HOUR_SHIFT);
        rangeCollection.addDateRange(range);
        rangeCollection.setDescription("Range From Group " + coverage.getId());

        final DateRuleContainer ruleContainer = new DateRuleContainer();
        ruleContainer.addInclusiveRule(rangeCollection);

        final CoverageTimeframe schedule = createSchedule(coverage);
        schedule.setRules(ruleContainer);
        return schedule;
    }

    @Override
    public CoverageTimeframe createRepeatingSchedule(Group coverage) {
        ensureValid();
        final CoverageTimeframe schedule = createSchedule(coverage);
        schedule.setOwner(coverage);
        schedule.setTimeZone(coverage.getTimezone());
        return schedule;
    }

    @Override
    public CoverageTimeframe createDefaultRepeatingSchedule(Group coverage) {
        ensureValid();
        final CoverageTimeframe schedule = createGroupDefaultSchedule(coverage);
        schedule.setOwner(coverage);
        schedule.setTimeZone(coverage.getTimezone());
        return schedule;
    }

    @Override
    public CoverageTimeframe createDefaultHolidaySchedule(Group coverage) {
        ensureValid();
        final CoverageTimeframe schedule = createHolidaySchedule(coverage);
        schedule.setOwner(coverage);
        schedule.setTimeZone(coverage.getTimezone());
        return schedule;
    }

    @Override
    public boolean isTwentyFourSevenSchedule(CoverageTimeframe timeframe) {
        // The name must not be null. It is compared to "24x7" ignoring case.
        return timeframe.getName().equalsIgnoreCase(TWENTYFOUR_SEVEN);
    }

    /**
     * Creates and saves a 24x7 schedule for the coverage, including the site holidays.
     */
    @Override
    public CoverageTimeframe setTwentyFourSevenSchedule(Group coverage) {
        final CoverageTimeframe schedule = createSchedule(coverage);
        final String scheduleName = TWENTYFOUR_SEVEN;
        schedule.setName(scheduleName);
        schedule.setOwner(coverage);
        schedule.setTimeZone(coverage.getTimezone());
        // The schedule is saved before the rule is built and added, so the rule is added to a
        // schedule that has already been saved once.
        getScheduleDAO().saveOrUpdate(schedule);

        final RepeatingPattern twentyFourSeven = (RepeatingPattern)createRepeatingRule();
        final Calendar startCal = Calendar.getInstance(coverage.getTimezone().getTimeZone());
        final Calendar endCal = (Calendar)startCal.clone();
        final List<Integer> days = new ArrayList<Integer>();
        days.add(Calendar.SUNDAY);
        days.add(Calendar.MONDAY);
        days.add(Calendar.TUESDAY);
        days.add(Calendar.WEDNESDAY);
        days.add(Calendar.THURSDAY);
        days.add(Calendar.FRIDAY);
        days.add(Calendar.SATURDAY);

        startCal.setTime(new Date());
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        endCal.setTime(startCal.getTime());
        endCal.add(Calendar.HOUR_OF_DAY, HOURS_IN_DAY);

        twentyFourSeven.setInitialStartDate(startCal.getTime());
        twentyFourSeven.setInitialEndDate(endCal.getTime());
        twentyFourSeven.setTimeZone(coverage.getTimezone().getTimeZone());
        twentyFourSeven.setFrequency(ScheduleFrequency.WEEKLY);
        twentyFourSeven.setDayList(days);
        twentyFourSeven.setDescription(coverage.getDisplayName() + "-" + TWENTYFOUR_SEVEN);

        // Unlike createSchedule, which turns site holidays off, this schedule turns them on; the
        // site is only set when the coverage has one.
        schedule.getRules().setIncludeSiteHolidays(true);
        if(coverage.getSite() != null) {
            schedule.getRules().setSite(coverage.getSite());
        }
        schedule.addIncludeRule(twentyFourSeven);
        return schedule;
    }

    @Override
    public RepeatingPattern createTwentyFourSevenRecurringRule() {
        return createTwentyFourSevenRecurringRule(null);
    }

    /**
     * Creates a weekly rule covering every day, starting today at midnight.
     */
    @Override
    public RepeatingPattern createTwentyFourSevenRecurringRule(TimeZone timeZone) {
        final RepeatingPattern twentyFourSeven = (RepeatingPattern)createRepeatingRule();
        // Without a time zone the calendar and the rule keep the default time zone. The rule
        // starts today at local midnight and its first occurrence lasts 24 hours.
        final Calendar startCal = Calendar.getInstance();
        if(timeZone != null) {
            startCal.setTimeZone(timeZone);
        }
        final Calendar endCal = (Calendar)startCal.clone();
        final List<Integer> days = new ArrayList<Integer>();
        days.add(Calendar.SUNDAY);
        days.add(Calendar.MONDAY);
        days.add(Calendar.TUESDAY);
        days.add(Calendar.WEDNESDAY);
        days.add(Calendar.THURSDAY);
        days.add(Calendar.FRIDAY);
        days.add(Calendar.SATURDAY);

        startCal.setTime(new Date());
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        endCal.setTime(startCal.getTime());
        endCal.add(Calendar.HOUR_OF_DAY, HOURS_IN_DAY);

        twentyFourSeven.setInitialStartDate(startCal.getTime());
        twentyFourSeven.setInitialEndDate(endCal.getTime());
        if(timeZone != null) {
            twentyFourSeven.setTimeZone(timeZone);
        }
        twentyFourSeven.setFrequency(ScheduleFrequency.WEEKLY);
        twentyFourSeven.setDayList(days);
        return twentyFourSeven;
    }

    /**
     * Creates a weekly rule covering every day, starting at the given calendar time.
     */
    @Override
    public RepeatingPattern createTwentyFourSevenRecurringRule(TimeZone timeZone, Calendar startCal) {
        final RepeatingPattern twentyFourSeven = (RepeatingPattern)createRepeatingRule();
        // The caller's calendar is used as given, with no reset to midnight, and is not changed;
        // the end is worked out on a clone.
        final Calendar endCal = (Calendar)startCal.clone();
        endCal.setTime(startCal.getTime());
        endCal.add(Calendar.HOUR_OF_DAY, HOURS_IN_DAY);

        twentyFourSeven.setInitialStartDate(startCal.getTime());
        twentyFourSeven.setInitialEndDate(endCal.getTime());
        if(timeZone != null) {
            twentyFourSeven.setTimeZone(timeZone);
        }
        twentyFourSeven.setFrequency(ScheduleFrequency.WEEKLY);

        final List<Integer> days = new ArrayList<Integer>();
        days.add(Calendar.SUNDAY);
        days.add(Calendar.MONDAY);
        days.add(Calendar.TUESDAY);
        days.add(Calendar.WEDNESDAY);
        days.add(Calendar.THURSDAY);
        days.add(Calendar.FRIDAY);
        days.add(Calendar.SATURDAY);
        twentyFourSeven.setDayList(days);
        return twentyFourSeven;
    }

    /**
     * Creates a calendar set to midnight of January 1st, 2005 in the given time zone.
     */
    @Override
    public Calendar createCalendarFromEpoch(TimeZone timeZone) {
        final Calendar startCal = Calendar.getInstance(timeZone);
        startCal.set(2005, Calendar.JANUARY, 1, 0, 0, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        return startCal;
    }

    /**
     * Every schedule starts with the coverage's owner, time zone and site, and with site holidays
     * off.
     */
    private CoverageTimeframe createSchedule(Group coverage) {
        ensureValid();
        final CoverageTimeframe schedule = new CoverageTimeframeImpl();
        schedule.setOwner(coverage);
        schedule.setTimeZone(coverage.getTimezone());
        schedule.setSite(coverage.getSite());
        schedule.setIncludeSiteHolidays(false);
        return schedule;
    }

    private CoverageTimeframe createGroupDefaultSchedule(Group coverage) {
        ensureValid();
        final CoverageTimeframe schedule = createSchedule(coverage);
        final DateRule eightToFive = createGroupDefaultRepeatingRule(coverage.getTimezone().getTimeZone());
        // The description is the display name followed by "-8to5".
        eightToFive.setDescription(coverage.getDisplayName() + EIGHT_TO_FIVE);
        schedule.addIncludeRule(eightToFive);
        return schedule;
    }

    private CoverageTimeframe createHolidaySchedule(Group coverage) {
        ensureValid();
        final CoverageTimeframe schedule = createSchedule(coverage);
        final HolidayContainer twofour = createHolidayContainerRule(coverage.getTimezone().getTimeZone());
        // The schedule and its rule are both named "Holiday Schedule-24h". The rule takes the site
        // of the schedule's owner.
        schedule.setName(HOLIDAY_SCHEDULE + "-" + TWOFOUR);
        twofour.setDescription(HOLIDAY_SCHEDULE + "-" + TWOFOUR);
        twofour.setSite(schedule.getOwner().getSite());
        schedule.addIncludeRule(twofour);
        return schedule;
    }

    /**
     * Creates a weekly rule from 8am to 5pm, Monday through Friday.
     */
    @Override
    public DateRule createGroupDefaultRepeatingRule(TimeZone timezone) {
        ensureValid();
        final RepeatingPattern eightToFive = new RepeatingPattern();
        final List<Integer> days = new ArrayList<Integer>();
        days.add(Calendar.MONDAY);
        days.add(Calendar.TUESDAY);
        days.add(Calendar.WEDNESDAY);
        days.add(Calendar.THURSDAY);
        days.add(Calendar.FRIDAY);

        // The end is set to 17:00 on the same day as the 08:00 start, giving a nine hour window on
        // each weekday listed.
        final Calendar startCal = Calendar.getInstance(timezone);
        final Calendar endCal = Calendar.getInstance(timezone);
        startCal.setTime(new Date());
        startCal.set(Calendar.HOUR_OF_DAY, 8);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        endCal.setTime(startCal.getTime());
        endCal.set(Calendar.HOUR_OF_DAY, FIVE_PM);

        eightToFive.setInitialStartDate(startCal.getTime());
        eightToFive.setInitialEndDate(endCal.getTime());
        eightToFive.setTimeZone(timezone);
        eightToFive.setFrequency(ScheduleFrequency.WEEKLY);
        eightToFive.setDayList(days);
        return eightToFive;
    }

    /**
     * Creates a holiday rule that covers the whole day.
     */
    public HolidayContainer createHolidayContainerRule(TimeZone timezone) {
        ensureValid();
        final HolidayContainer defaultHoliday = new HolidayContainer();
        // These calendars use the given time zone, which is also stored on the rule.
        // Setting HOUR_OF_DAY to 24 on a lenient Calendar rolls over to midnight of the next day,
        // so the range spans a whole day.
        final Calendar startCal = Calendar.getInstance(timezone);
        final Calendar endCal = Calendar.getInstance(timezone);
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        endCal.setTime(startCal.getTime());
        endCal.set(Calendar.HOUR_OF_DAY, HOURS_IN_DAY);

        defaultHoliday.getStartRange().setStartDate(startCal.getTime());
        defaultHoliday.getStartRange().setEndDate(endCal.getTime());
        defaultHoliday.setTimeZone(timezone);
        return defaultHoliday;
    }

    @Override
    public DateRule createRepeatingRule() {
        ensureValid();
        return new RepeatingPattern();
    }

    public DateRule createRepeatingRule(TimeZone timezone) {
        ensureValid();
        return new RepeatingPattern(timezone);
    }

    @Override
    public DateRule getRule(long ruleId) {
        ensureValid();
        return getDateRuleDAO().getRule(ruleId);
    }

    /**
     * Updates a clone of the coverage timeframe with the supplied rule.
     *
     * @param dateRule
     * @param schedule
     * @param type One of (INCLUDE or EXCLUDE), used when the rule is not yet in the schedule.
     * @return
     */
    @Override
    public CoverageTimeframe updateSchedule(DateRule dateRule, CoverageTimeframe schedule, String type) {
        ensureValid();

        // Works on a clone and puts the original id back at the end; the caller must save the
        // returned schedule, not the argument. A null rule returns the unchanged clone.
        CoverageTimeframe updatedSchedule = (CoverageTimeframe)schedule.clone();

        boolean existingInclusiveRule;
        boolean existingExclusiveRule;
        if(dateRule == null) {
            return updatedSchedule;
        }
        final DateRuleContainer ruleContainer = updatedSchedule.getRules();

        // An id of zero or less marks a rule that has not been saved yet, so it can only be
        // matched by description; saved rules are matched directly.
        if (dateRule.getId() <= 0)
        {
            existingInclusiveRule = ruleContainer.hasInclusiveRuleByDescription(dateRule);
        }
        else
        {
            existingInclusiveRule = ruleContainer.hasInclusiveRule(dateRule);
        }
        if (dateRule.getId() <= 0)
        {
            existingExclusiveRule = ruleContainer.hasExclusiveRuleByDescription(dateRule);
        }
        else
        {
            existingExclusiveRule = ruleContainer.hasExclusiveRule(dateRule);
        }

        // The inclusive list is checked first, so a rule found in both lists is only replaced
        // among the inclusive rules. Replacing means remove then add again, so the new state of
        // the rule is what stays in the container.
        if(existingInclusiveRule){
            //replace that rule
            updatedSchedule.getRules().removeInclusiveRule(dateRule);
            updatedSchedule.addIncludeRule(dateRule);
        } else if(existingExclusiveRule){
            //again, replace that rule!
            updatedSchedule.getRules().removeExclusiveRule(dateRule);
            updatedSchedule.addExcludeRule(dateRule);
        } else {
            //not existing, add where we're supposed to add
            if(type == null) {
                throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_ADD));
            } else if("INCLUDE".equals(type)){
                updatedSchedule.addIncludeRule(dateRule);
            } else if("EXCLUDE".equals(type)){
                updatedSchedule.addExcludeRule(dateRule);
            } else {
                throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_TYPE));
            }
        }
        updatedSchedule.setId(schedule.getId());
        return updatedSchedule;
    }

    /**
     * Set the team for the schedule, and makes sure this is the worker team.
     */
    @Override
    public void setScheduleTeam(long teamId, long scheduleId) {
        final Team team = getGroupById(teamId);
        final CoverageTimeframe schedule = getSchedule(scheduleId);

        // Besides linking the team to the schedule, the team is also added to the owner's owned
        // teams.
        schedule.setWorkerTeam(team);
        schedule.getOwner().addOwnedTeam(team);
        saveOrUpdateSchedule(schedule);
    }

    @Override
    public void setScheduleTeam(CoverageTimeframe schedule, Team team) {
        // Both objects are saved before they are linked and again after.
        getScheduleDAO().saveOrUpdate(schedule);
        getTeamDAO().saveOrUpdateTeam(team);
        schedule.setWorkerTeam(team);
        schedule.getOwner().addOwnedTeam(team);
        saveOrUpdateSchedule(schedule);
        getTeamDAO().saveOrUpdateTeam(team);
    }

    /**
     * Used to delete observers out of the observer list, rather than just delete a coverage.
     *
     * @param coverageId
     * @param adminGroupId
     */
    @Override
    public void deleteCoverageObserver(long coverageId, long adminGroupId) {
        final Group cov = getCoverage(coverageId);
        final AdministrativeGroup observer = getAdministrativeGroupDAO().getAdministrativeGroup(adminGroupId);

        cov.removeObserver(observer);
        saveOrUpdateGroup(cov);
    }

    @Override
    public void deleteCoverageSupervisor(long coverageId, long personId){
        final Group cov = getCoverage(coverageId);
        final Person person = getPersonDAO().getPerson(personId);
        // The change is not saved here.
        cov.removeSupervisor(person);
    }
    
    @Override
	public boolean deleteCoverageSupervisors(long coverageId,
			Set<String> supervisorIds) {
		// Keeps at least one supervisor on the coverage: once only one would remain, later matches
		// are skipped. Ids are compared as decimal strings of person ids. Example: with three
		// supervisors and all three ids requested, the first two in set iteration order are
		// removed, the third stays, and the method returns false. Which one stays depends on the
		// iteration order of the set.
		final Group coverage = getCoverage(coverageId); // find the Group
		final Set<Person> supervisors = coverage.getSupervisors(); // get all the persons for that group
		int size = supervisors.size();  // check how many of them present
		final Set<Person> toBeRemoved = new HashSet<Person>(size); // created a set of that many size
		for (Person person : supervisors) { // go through each person.
			if (size == 1)                                      // if we are down to last person then we cannot delete
				continue;                                       // without deleting the group.
			if (supervisorIds.contains(Long.toString(person.getId()))) { // find the person to be deleted
				toBeRemoved.add(person);  // add him to the remove bucket.
				--size;                   // donot decrease unless you are adding.
			}
		}                                          //  OK. Now we have the persons that need to be removed.
		// Removal happens after the loop so the set is not changed while it is being iterated.
		supervisors.removeAll(toBeRemoved);        //  lets remove that now.
		                                           // check if we removed all the persons requested.
		if (supervisorIds.size()==toBeRemoved.size()) {
			return true;
		} else {
			return false;
		}
	}


    @Override
    public Collection<Group> getSupervisedCoverages(Person supervisor) {
        ensureValid();
        ensureValidParameter(supervisor);
        return getGroupDAO().getSupervisedCoverages(supervisor);
    }
    @Override
    public Collection<CoverageVacationReplacement> getCoverageVacationReplacements(Person person) {
        return getGroupDAO().getCoverageVacationReplacements(person);

    }

    @Override
    public CoverageVacationReplacement getCoverageVacationReplacementById(long id) {
        return getGroupDAO().getCoverageVacationReplacementById(id);
    }
    @Override
    public CoverageVacationReplacement getCoverageVacationReplacementById(String idStr) {
        return getGroupDAO().getCoverageVacationReplacementById(idStr);
    }

    @Override
    public void saveOrUpdateCoverageVacationReplacement(CoverageVacationReplacement coverageVacation) {
        // The vacationer is saved before the replacement record.
        getPersonDAO().saveOrUpdatePerson(coverageVacation.getVacationer());
        getGroupDAO().saveOrUpdateCoverageVacation(coverageVacation);
    }

    /**
     * Check if a schedule with this name already exists.
     * @param name the schedule name
     * @param groupId the group id that owns this schedule
     * @param scheduleId the schedule id that the name is tied to
     * @return
     */
    @Override
    public boolean checkIfScheduleNameExists(String name, Long groupId, Long scheduleId) {
        return getGroupDAO().checkIfScheduleNameExists(name, groupId, scheduleId);
    }

    /**
     * Check if a group already exists in the organization with this targetname.
     * 
     * @param targetName
     * @param orgId
     * @param groupId
     * @return
     */
    @Override
    public boolean checkIfTargetNameExistsForOrg(String targetName, long orgId, long groupId) {
        return getGroupDAO().checkIfTargetNameExistsForOrg(targetName, orgId, groupId);
    }

    /**
     * Get all the groups on duty for the given date ranges. The Map returned has the key as
     * the {@link DateRange} and a list of Groups that have shifts in that range.
     * At most getMaximumWhosOnDutyResults() ranges are evaluated.
     *
     * @param groups group ids
     * @param ranges the date ranges we're after.
     * @return a Map containing groups on duty in date ranges.
     */
    @Override
    public Map<DateRange, List<Group>> getWhosOnDuty(List<String> groups, Collection<DateRange> ranges) {
        if(logger.isDebugEnabled()) {
            logger.debug("WhosOnDuty: number of groups " +groups.size());
            logger.debug("WhosOnDuty: number of ranges " +ranges.size());
            logger.debug("WhosOnDuty: selected group ids: " + groups.toString());
        }
        final Map<DateRange, List<Group>> results = new HashMap<DateRange, List<Group>>();
        Group candidate;
        final List<Group> selectedCoverages = getCoverages(groups);
        List<Group> coverages;

        int dateRangeCount = 0;

        // Ranges are evaluated in the iteration order of the collection. Once the maximum count is
        // reached the map is returned early, and later ranges are absent from the map rather than
        // mapped to an empty list. Ranges that are equal as map keys overwrite each other.
        for (DateRange range : ranges) {
            coverages = new ArrayList<Group>();
            for (Iterator<Group> i = selectedCoverages.iterator(); i.hasNext();) {
                candidate = i.next();
                if (candidate.hasShiftsInRange(range)) {
                    coverages.add(candidate);
                }
            }
            results.put(range, coverages);

            dateRangeCount++;
            if(dateRangeCount >= getMaximumWhosOnDutyResults()) {
                if(logger.isDebugEnabled()) {
                   logger.debug("WhosOnDuty: exceeded the maximum number of search results");
                }
                return results;
            }
        }
        return results;
    }
    
    /**
     * Getter and Setter for groupDAO.
     */
    public GroupDAO getGroupDAO() {
        return this.groupDAO;
    }
    public void setGroupDAO(GroupDAO groupDAO) {
        this.groupDAO = groupDAO;
    }

    /**
     * Getter and Setter for scheduleDAO.
     */
    public ScheduleDAO getScheduleDAO() {
        return this.scheduleDAO;
    }
    public void setScheduleDAO(ScheduleDAO scheduleDAO) {
        this.scheduleDAO = scheduleDAO;
    }

    /**
     * Getter and Setter for dateRuleDAO.
     */
    public DateRuleDAO getDateRuleDAO() {
        return this.dateRuleDAO;
    }
    public void setDateRuleDAO(DateRuleDAO dateRuleDAO) {
        this.dateRuleDAO = dateRuleDAO;
    }

    /**
     * Getter and Setter for personDAO.
     */
    public PersonDAO getPersonDAO() {
        return this.personDAO;
    }
    public void setPersonDAO(PersonDAO personDAO) {
        this.personDAO = personDAO;
    }

    /**
     * Getter and Setter for teamDAO.
     */
    public TeamDAO getTeamDAO() {
        return this.teamDAO;
    }
    public void setTeamDAO(TeamDAO teamDAO) {
        this.teamDAO = teamDAO;
    }

    /**
     * Getter and Setter for recipientDAO.
     */
    public RecipientDAO getRecipientDAO() {
        return this.recipientDAO;
    }
    public void setRecipientDAO(RecipientDAO recipientDAO) {
        this.recipientDAO = recipientDAO;
    }

    /**
     * Getter and setter for organizationDAO.
     */
    public OrganizationDAO getOrganizationDAO() {
        return this.organizationDAO;
    }
    public void setOrganizationDAO(OrganizationDAO organizationDAO) {
        this.organizationDAO = organizationDAO;
    }

    /**
     * Getter and setter for teamService.
     */
    public TeamService getTeamService() {
        return this.teamService;
    }
    public void setTeamService(TeamService groupService) {
        this.teamService = groupService;
    }

    /**
     * Getter and Setter for Administrative Group DAO.
     */
    public AdministrativeGroupDAO getAdministrativeGroupDAO() {
        return this.adminDAO;
    }
    public void setAdministrativeGroupDAO(AdministrativeGroupDAO adminDAO) {
        this.adminDAO = adminDAO;
    }

    /**
     * @return the enhancedMessageDAO
     */
    public EnhancedMessageDAO getEnhancedMessageDAO() {
        return enhancedMessageDAO;
    }
    
    /**
     * @param enhancedMessageDAO the enhancedMessageDAO to set
     */
    public void setEnhancedMessageDAO(EnhancedMessageDAO enhancedMessageDAO) {
        this.enhancedMessageDAO = enhancedMessageDAO;
    }

    public List<Object> registerRequired() {
        // Only these six dependencies are listed; teamService, the administrative group DAO, the
        // notification service and the enhanced message DAO are not among them.
        return createRequiredList(
            new Object[] {
                    getGroupDAO(),
                    getScheduleDAO(),
                    getDateRuleDAO(),
                    getPersonDAO(),
                    getRecipientDAO(),
                    getOrganizationDAO()
            }
        );
    }

    @Override
    public int getSystemActiveGroupCount() {
        return getGroupDAO().getSystemActiveGroupCount();
    }
    /**
     * @return the notificationService
     */
    public NotificationService getNotificationService() {
        return notificationService;
    }
    /**
     * @param notificationService the notificationService to set
     */
    public void setNotificationService(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    @Override
    public int getNumberOfCoverages(Person targetUser) {
        return getGroupDAO().getPageOfCoverages(targetUser,
                    targetUser.getOrganization(), null, null, false, false, 1, 0, null, null, true).getTotal();
    }

    @Override
    public Collection<Group> getCoveragesForUser(Person targetUser) {
        return getGroupDAO().getPageOfCoverages(targetUser, targetUser.getOrganization(),
                null, null, false, false, 1, -1, null, "NORMAL", false).getCoverages();
    }

    @Override
    public Collection<Group> getCoveragesForUser(Person targetUser, String groupNameFilter) {
        SearchCriteria criteria = new HibernateSearchCriteriaImpl();
        SearchCriterion filterCriterion = new BasicSearchCriterionImpl();
        // Matches coverages whose targetName begins with the filter text.
        filterCriterion.setSearchFieldName("targetName");
        filterCriterion.setOperator(SearchType.BEGINS_WITH);
        filterCriterion.setValue(groupNameFilter);
        criteria.addSearchCriterion(filterCriterion);
        
        return getGroupDAO().getPageOfCoverages(targetUser, targetUser.getOrganization(),
                criteria, null, false, false, 1, -1, null, "NORMAL", false).getCoverages();
    }
    
    @Override
    public CoveragePage getPageOfCoverages(Person user, Organization org, SearchCriteria initialCriteria, 
            Collection<String> excludedCoverageIds, boolean activeOnly, boolean showSupervisedOnly, 
            int pageNumber, int pageSize, Comparator<Group> comparator, String sortDirectionLabel) {
        
        return getGroupDAO().getPageOfCoverages(user, org, initialCriteria, excludedCoverageIds,
                activeOnly, showSupervisedOnly, pageNumber, pageSize, comparator, sortDirectionLabel);
    }

    /**
     * Returns the list of coverages (Group) in the organization that match the search criteria.
     *
     * @param org
     * @param criteria the search criteria
     * @return collection of coverages
     */
    @Override
    public List<Group> filterCoverages(Organization org, SearchCriteria criteria) {
        return getGroupDAO().filterCoverages(org, criteria);
    }

    @Override
    public List<Group> filterCoverages(Organization org, SearchCriteria andCriteria, SearchCriteria orCriteria) {
        return getGroupDAO().filterCoverages(org, andCriteria, orCriteria);
    }

    @Override
    public boolean isOwnedTeamsEmpty(Group group) {
        return getGroupDAO().isOwnedTeamsEmpty(group);
    }

    @Override
    public DeviceTimeframe getDeviceTimeframeByNameAndDevice(String name,Device device){
        return getDateRuleDAO().getDeviceTimeframeByNameAndDevice(name, device);
    }

    @Override
    public RepeatingPattern getRepeatingPattern(long ruleId) {
        return getDateRuleDAO().getRepeatingPattern(ruleId);
    }

    @Override
    public boolean checkIfHolidaySchedulesExists(long groupId) {
        return getGroupDAO().checkIfHolidaySchedulesExists(groupId);
    }

    /**
     * @return the maximumWhosOnDutyResults
     */
    @Override
    public int getMaximumWhosOnDutyResults() {
        return maximumWhosOnDutyResults;
    }

    /**
     * @param maximumWhosOnDutyResults the maximumWhosOnDutyResults to set
     */
    public void setMaximumWhosOnDutyResults(int maximumWhosOnDutyResults) {
        // Accepts 1 to 365 inclusive; the field starts at 90 when this setter is never called.
        if(maximumWhosOnDutyResults < 1 || maximumWhosOnDutyResults > 365) {
            throw new IllegalArgumentException("Invalid Maximum Whos On Duty Results, must be between 1 and 365");
        }

        this.maximumWhosOnDutyResults = maximumWhosOnDutyResults;
    }

    @Override
    public RepeatingPattern getRepeatingPatternByExternalKey(String externalKey, long orgId) {
        ensureValid();
        return getDateRuleDAO().getRepeatingPatternByExternalKey(externalKey, orgId);
    }    

    @Override
    public int getActiveGroupCountByOrg(Organization org){
        return getGroupDAO().getActiveGroupCountByOrg(org);
    }

    /**
     * Sets the onetime exclusions to no owners (for schedule deletes)
     */
    @Override
    public void delinkOneTimeExclusions(CoverageTimeframe schedule) {
        //no cascade on the set, so delink
        for(DateRange oneTimeExclusion : schedule.getOneTimeExclusions()) {
            getGroupDAO().delinkOneTimeExclusion(oneTimeExclusion);
        }
    }
}

/*
 * Manages groups (also called coverages) and their schedules, date rules and worker teams, and
 * most of the work is handed to the injected DAOs and the team service. Creating a group follows
 * one path. The group is built or looked up, and a schedule owned by it is created in its time
 * zone and site. A repeating or holiday rule is added to that schedule, and a worker team is
 * paired with the schedule and registered as one of the group's owned teams. Deletion walks the
 * same links in reverse: teams and rotation settings are detached before schedules are removed,
 * and the group is removed last. Date helpers turn yyyy/MM/dd strings and hour-minute text into
 * instants, and a who's-on-duty query checks each requested range against a set of selected
 * groups.
 */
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
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.TeamType;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.reports.ScenarioStatusSummaryPage;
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
import com.mitebex.apex.model.view.RecipientDescription;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.TeamService;
import com.quabelor.reb.client.group.GroupDTO;
import com.quabelor.reb.client.group.GroupsFilter;
import com.quabelor.reb.client.reporting.BufferedResults;
import com.quabelor.reb.client.reporting.GroupPerformanceReportFilter;
import com.quabelor.reb.client.reporting.PerformanceReportDTO;
import com.quabelor.reb.helper.sorting.SortableField;

import java.text.MessageFormat;
import java.text.ParseException;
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
 * Group membership service: coverage models, who is in the coverage and who is
 * working the coverage at a given time.
 */
public class GroupServiceImpl extends TelviRoObject implements GroupService {

    private static final Logger LOGGER = Logger.getLogger(GroupServiceImpl.class);

    /**
     * Nine hours in milliseconds: 9 × 60 × 60 × 1000 = 32,400,000. createSingleSchedule uses it so
     * that a range starting at 08:00 ends at 17:00.
     */
    private static final long NINE_HOUR_SHIFT = 32400000L;
    /**
     * Used with Calendar.add to get a 24-hour span. In createHolidayContainerRule it is used with
     * Calendar.set instead, where a lenient calendar rolls hour 24 over to midnight of the next
     * day.
     */
    private static final int HOURS_IN_DAY = 24;
    /**
     * Hour-of-day end of the weekday default rule, which gives an 08:00 to 17:00 window.
     */
    private static final int FIVE_PM = 17;

    /**
     * The name that setTwentyFourSevenSchedule(Group) gives its schedule and that
     * isTwentyFourSevenSchedule compares against, ignoring case. It is also used as the suffix of
     * the all-day rule's description.
     */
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

    /**
     * Caps how many date ranges getWhosOnDuty evaluates. It starts at 90, and the setter accepts
     * only values from 1 to 365.
     */
    private Integer maximumWhosOnDutyResults = 90;

    public GroupServiceImpl() {
    }

    /**
     * Builds a new coverage owned by the user, in the user's preferred time zone, with the given
     * name and description. A rotation team named after the group is created, and an all-week
     * schedule is created and paired with that team. The non-deleted recipients become the team's
     * members, and the coverage is saved and returned.
     */
    @Override
    public Group addGroupFromScenario (Person user, Group group, String groupName, String groupDescription,
        Collection<Recipient> recipients) {
        //attach owner:
        personDAO.attachPerson(user);

        //create group
        group = createCoverage(user);
        group.setTimezone(user.getPreferredTimezone());
        group.setTargetName(groupName);
        group.setDescription(groupDescription);

        //create the rotation team
        Team team = getTeamService().createTeam(group);
        team.setSubTargetName(groupName);

        //Create the schedule, assign it, and then set the rotation team
        CoverageTimeframe schedule = setTwentyFourSevenSchedule(group);
        // The schedule was already saved inside setTwentyFourSevenSchedule. setScheduleTeam saves
        // both objects, links them, registers the team with the coverage's owned teams and saves
        // both again.
        setScheduleTeam(schedule, team);
        // Recipients are resolved after the team and schedule exist, so an unknown recipient
        // throws here, after the calls above have run.
        Collection<GroupableRecipient> recipientsToAdd = getGroupableRecipients(recipients);
        //add members
        team.addMembers(recipientsToAdd);

        //update group
        saveOrUpdateGroup(group);

        return group;
    }

    //creates GroupableRecipients for each recipient, and adds it to a list
    Collection<GroupableRecipient> getGroupableRecipients(Collection<Recipient> recipients)
        throws TelviRoInvalidArgumentException {
        // Each recipient is reloaded by id as a GroupableRecipient. An id with no match aborts the
        // whole call with an exception naming that recipient's category and target name, while a
        // recipient marked deleted is skipped. Example: for A, B and C where B is deleted, the
        // result is [A, C]. If C instead had no match, the exception is thrown and no list is
        // returned.
        Collection<GroupableRecipient> recipientsToAdd = new ArrayList<>();

        for (Recipient r : recipients) {
            GroupableRecipient gr = recipientDAO.getGroupableRecipient(r.getId());

            if (gr == null) {
                throw new TelviRoInvalidArgumentException(
                    MessageFormat.format(LogMessages.INVALID_RECIPIENT_TO_ADD.getLogMessage(), r.getCategoryName(),
                        r.getTargetName()));
            } else if (gr.getIsDeleted()) {
                continue;
            }

            recipientsToAdd.add(gr);
        }

        return recipientsToAdd;
    }

    /**
     * Adds recipients to an existing group. If the group is not simple, the members go to the
     * first owned team whose sub-target name equals the group's target name, ignoring case. If no
     * team matches, a new team with that name and a new all-week schedule are created and paired.
     * A simple group puts the members on the worker team of its first schedule. The group is
     * persisted at the end in every case.
     */
    @Override
    public Group addRecipientsToGroupFromScenario (long groupId, ScenarioStatusSummaryPage scenarioSummary, Collection<Recipient> recipients) {

        Group group = getGroupDAO().getCoverage(groupId);

        //if deleted, throw exception
        if (group == null) {
            // A null lookup is reported as a deleted group.
            throw new TelviRoInvalidArgumentException(logString(LogMessages.GROUP_DELETED));
        }

        // Recipients are resolved before any team is touched, so an unknown recipient throws while
        // the group is still unchanged.
        Collection<GroupableRecipient> recipientsToAdd = getGroupableRecipients(recipients);

        //Either find a team or create a new one, then find the schedule
        //and add the team
        if (!group.isSimpleGroup()) {
            //find the rotation team for the group
            boolean foundTeam = false;
            String groupName = group.getTargetName();

            for (Team team : group.getOwnedTeams()) {
                String teamName = team.getSubTargetName();
                //add them to the first match of group name and team target name.
                if (groupName.equalsIgnoreCase(teamName)) {
                    // For example, a group named Sales matches a team whose sub-target name is
                    // SALES. Any later matching team is ignored because of the break below.
                    foundTeam = true;

                    //if the group doesn't have a schedule
                    if (group.getSchedules().isEmpty()) {
                        //set the schedule and team
                        CoverageTimeframe coverageToUse = setTwentyFourSevenSchedule(group, TWENTYFOUR_SEVEN);
                        // A schedule named 24x7 is created and given this team only when the group
                        // has no schedules at all. If the group already has a schedule, it is left
                        // as it is.
                        coverageToUse.setWorkerTeam(team);
                    }

                    //add recipients
                    team.addMembers(recipientsToAdd);
                    break;
                }
            }
            //if no team was found, create it
            if (!foundTeam) {
                // No matching team: a new team named after the group receives the members and is
                // paired with a new schedule. That schedule's name comes from
                // getNextAvailiableCoverageName, seeded with the group's target name.
                Team teamToUse = getTeamService().createTeam(group);
                teamToUse.setSubTargetName(groupName);
                teamToUse.addMembers(recipientsToAdd);
                String coverageName = group.getNextAvailiableCoverageName(group.getTargetName());
                CoverageTimeframe coverageToUse = setTwentyFourSevenSchedule(group, coverageName);
                coverageToUse.setWorkerTeam(teamToUse);
            }

        } else {
            //add recipients to the team
            group.getFirstSchedule().getWorkerTeam().addMembers(recipientsToAdd);
        }

        //save group
        getGroupDAO().persistCoverage(group);

        return group;
    }

    @Override
    public Group getCoverage(long coverageId) {
        ensureValid();
        return getGroupDAO().getCoverage(coverageId);
    }

    /**
     * Loads the group and reads the chain from its site to the site's time zone to the underlying
     * zone, so those objects are fetched while the group is at hand. A null anywhere on that
     * chain, including a null group, raises a NullPointerException. That exception is caught and
     * logged as a warning, and the group, possibly null, is still returned.
     */
    @Override
    public Group getHydratedCoverage(long coverageId) {
        Group group = getCoverage(coverageId);

        try {
            if (group.getSite() != null) {
                group.getSite().getTimezone().getTimeZone();
            }
        } catch (NullPointerException ne) {
            getLogger().warn("Failed to hydrate group/coverage site.");
        }

        return group;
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
    public Collection<Long> getAllOneTimeScheduleIDsInOrg(long orgId) {
        return getGroupDAO().getAllOneTimeScheduleIDsInOrg(orgId);
    }

    @Override
    public Collection<Long> getAllDeviceTimeframeRuleIDsInOrg(long orgId) {
        return getDateRuleDAO().getAllDeviceTimeframeRuleIDsInOrg(orgId);
    }

    /**
     * Looks up each id in turn with getCoverage, so the result lines up position by position with
     * the input list. A null list throws an invalid-argument exception. An id that is not a
     * decimal long throws NumberFormatException from Long.parseLong.
     */
    @Override
    public List<Group> getCoverages(List<String> coverageIds) {

        List<Group> coverageList = new ArrayList<>();

        if (coverageIds == null) {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_LIST_PER));
        }

        for (String s : coverageIds) {
            Group c = getCoverage(Long.parseLong(s));
            coverageList.add(c);
        }

        return coverageList;
    }

    @Override
    public Collection<Group> getGroupsOfMember(long recipientId) {

        // The member is looked up first, and whatever the recipient DAO returns is passed straight
        // on to getCoveragesIBelongTo.
        GroupableRecipient recipient = getRecipientDAO().getGroupableRecipient(recipientId);
        return getGroupDAO().getCoveragesIBelongTo(recipient);
    }

    @Override
    public Collection<Group> getGroupsInSite(Site site) {
        return getGroupDAO().getGroupsInSite(site);
    }

    /**
     * Replaces the supervisor set with a new HashSet of the given people, which also drops
     * duplicates, then attaches the group through the DAO. The caller gets the instance the DAO
     * returns. A null or empty collection throws IllegalArgumentException before the group is
     * touched.
     */
    @Override
    public Group saveOrUpdateWithSupervisors(Group coverage, Collection<Person> supervisors) {
        ensureValid();

        if (supervisors != null && !supervisors.isEmpty()) {
            coverage.setSupervisors(new HashSet<>(supervisors));
            coverage = getGroupDAO().attachCoverage(coverage);
        } else {
            throw new IllegalArgumentException("List of Supervisors for a Group cannot be empty or null");
        }
        return coverage;
    }

    /**
     * Validates the service and the group, saves it through the DAO's saveOrUpdate and returns the
     * same instance. persistGroup below goes through persistCoverage instead.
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

    @Override
    public DateRule saveOrUpdateRule(DateRule rule) {
        ensureValid();
        ensureValidParameter(rule);
        getDateRuleDAO().saveOrUpdate(rule);
        return rule;
    }

    /**
     * Gives a schedule its own copy of an existing team, but only when the schedule has no worker
     * team yet; otherwise nothing changes beyond the initial save. The new team belongs to the
     * schedule's owner. It receives the source's members if there are any, copies of its
     * in-rotation and escalation lists, and each of its rotation settings. It is then paired with
     * the schedule and registered with the owner.
     */
    @Override
    public void copyExistingGroupTeam(Long scheduleId, Team existingGroup) {

        CoverageTimeframe schedule = getSchedule(scheduleId);
        //persist the schedule before doing anything
        getScheduleDAO().saveOrUpdate(schedule);

        //check for a rotation team
        Team team = schedule.getWorkerTeam();
        if (team == null) {
            //if there is no team, create one and pair it with this schedule
            team = getTeamService().createTeam(schedule.getOwner());
            //copy members
            if (existingGroup.getMembers().size() > 0) {
                team.replaceAllMembersOfOneType(existingGroup.getMembers());
            }

            // Example: a schedule named Night with id 12 gives the team the sub-target name
            // Night-team-12.
            team.setSubTargetName(schedule.getName() + "-team-" + scheduleId);
            // Kept invisible, which lets deleteSchedule remove it once none of the owner's
            // schedules uses it.
            team.setVisible(false);
            // New lists are built, so the copy and the source team hold separate list objects.
            team.setInRotationList(new ArrayList<>(existingGroup.getInRotationList()));
            team.setEscalationList(new ArrayList<>(existingGroup.getEscalationList()));

            //copy team rotation info
            team.setType(existingGroup.getType());
            team.setRotationCoverage(existingGroup.getRotationCoverage());
            team.setRotationDirection(existingGroup.getRotationDirection());
            team.setRotationIntervalUnits(existingGroup.getRotationIntervalUnits());
            team.setRotationIntervalValue(existingGroup.getRotationIntervalValue());
            team.setRotationStart(existingGroup.getRotationStart());
            team.setNextRotation(existingGroup.getNextRotation());

            schedule.setWorkerTeam(team);
            schedule.getOwner().addOwnedTeam(team);
        }
    }

    /**
     * Replaces the members of a schedule's worker team with the given workers. If the schedule has
     * no team, one is first created, saved, named and paired with it. The schedule itself is saved
     * before any team work.
     */
    @Override
    public void saveOrUpdateWorkers(Long scheduleId, List<GroupableRecipient> workers) {
        ensureValid();
        ensureValidParameter(workers);

        CoverageTimeframe sched = getSchedule(scheduleId);
        //Persist schedule before adding a team or members.
        getScheduleDAO().saveOrUpdate(sched);

        //check for a rotation team
        Team team = sched.getWorkerTeam();
        if (team == null) {
            //if there is no team, create one and pair it with this schedule
            team = getTeamService().createTeam(sched.getOwner());
            // The new team is saved before it is named and paired with the schedule.
            getTeamDAO().saveOrUpdateTeam(team);
            team.setTargetName(sched.getName() + "-team-" + scheduleId);
            sched.setWorkerTeam(team);
            sched.getOwner().addOwnedTeam(team);
        }
        //replace the team members with the given workers
        if (workers.size() > 0) {
            // An empty list leaves the current members as they are.
            team.replaceAllMembersOfOneType(workers);
        }
    }

    /**
     * Parses the schedule id with Long.parseLong, walks the schedule's workers and keeps those
     * whose category equals the requested one. Each kept worker is reloaded by id from the
     * recipient DAO. Ids with no match are dropped, and the HashSet removes duplicates.
     */
    @Override
    public Set<GroupableRecipient> getWorkersForCategory(String scheduleId, RecipientCategory category) {
        ensureValid();
        CoverageTimeframe sched = getSchedule(Long.parseLong(scheduleId));
        Set<GroupableRecipient> categoryMembers = new HashSet<>();

        // first get all schedule members
        Collection<GroupableRecipient> recipients = sched.getWorkers();
        // then use the member ids of shift member to get the corresponding GroupableRecipient
        // from RecipientDAO. Iterate through them to collect the objects of given category
        for (GroupableRecipient worker : recipients) {
            // Categories are compared with equals, so a worker with a null category throws
            // NullPointerException.
            if (worker.getCategory().equals(category)) {
                long memberId = worker.getId();
                GroupableRecipient groupableRecipient = getRecipientDAO().getGroupableRecipient(memberId);
                if (groupableRecipient != null) {
                    categoryMembers.add(groupableRecipient);
                }
            }
        }
        return categoryMembers;
    }

    @Override
    public Group createCoverage(Person user) {
        ensureValid();
        return new GroupImpl(user);
    }

    /**
     * Deletes a group and what hangs off it, in a set order. It leaves each team it is a member
     * of, deletes each team it owns through the team service and deletes each of its schedules. It
     * then orphans the enhanced messages and notifications that refer to it, and finally deletes
     * the group itself. An id with no group does nothing.
     */
    @Override
    public void deleteCoverage(long coverageId) {
        ensureValid();
        Group coverage = getGroupDAO().getCoverage(coverageId);

        if (coverage != null) {
            //remove it from groups
            Collection<Team> memberships = new ArrayList<>(coverage.getGroupMemberships());
            for (Team g : memberships) {
                g.removeMember(coverage);
            }

            //get all groups this coverage owns
            Collection<Team> teams = new ArrayList<>(coverage.getOwnedTeams());
            for (Team team : teams) {
                getTeamService().deleteTeam(team);
            }

            // Delete all schedules associated with this coverage
            Collection<CoverageTimeframe> timeframes = new ArrayList<>(coverage.getSchedules());
            for (CoverageTimeframe schedule : timeframes) {
                deleteSchedule(schedule);
            }

            getEnhancedMessageDAO().orphanRecipientEnhancedMessages(coverage);

            getNotificationService().orphanNotifications(coverage);

            getGroupDAO().deleteCoverage(coverage);
        }
    }

    @Override
    public void deleteCoverage(Collection<String> coverageIds) {
        //bulk delete a list of coverages
        for (String id : coverageIds) {
            // Each id is parsed and passed to the single-id overload. A non-numeric id throws
            // NumberFormatException and stops the loop, and groups already processed stay deleted.
            deleteCoverage(Long.valueOf(id));
        }
    }

    @Override
    public void deleteSchedule(long coverageTimeframeID) {
        ensureValid();
        deleteSchedule(getSchedule(coverageTimeframeID));
    }

    /**
     * Removes one schedule; a null schedule returns at once. Its worker team is saved and
     * unlinked, then deleted only if the team is invisible and the owner has no remaining schedule
     * that uses it. Any team that rotates on this schedule is reset to a basic team, has its
     * rotation fields cleared and is saved. Finally the schedule is removed from its owner and
     * from storage.
     */
    @Override
    public void deleteSchedule(CoverageTimeframe schedule) {

        if (schedule == null) {
            return;
        }
        Group owner = schedule.getOwner();
        Team team = schedule.getWorkerTeam();

        if (null != team) {
            //persist changes
            getTeamDAO().saveOrUpdateTeam(team);
            //remove reference first
            schedule.setWorkerTeam(null);
            //delete team if it has no other dependencies
            if (!team.isVisible() && !owner.hasSchedules(team)) {
                getTeamService().deleteTeam(team);
            }
        }

        // if the schedule is used for a rotation, clear those values
        List<Team> teamList = teamDAO.getTeamsByRotationScheduleId(schedule.getId());
        // Example: a rotating team whose rotation coverage is this schedule ends up BASIC, with
        // null rotation coverage, next rotation, interval value, start, direction and last-rotated
        // time.
        for (Team rotationTeam : teamList) {
            rotationTeam.setRotationCoverage(null);
            rotationTeam.setType(TeamType.BASIC);
            rotationTeam.setNextRotation(null);
            rotationTeam.setRotationIntervalValue(null);
            rotationTeam.setRotationStart(null);
            rotationTeam.setRotationDirection(null);
            rotationTeam.setLastRotated(null);
            getTeamDAO().saveOrUpdateTeam(rotationTeam);
        }

        //remove this timeframe from the owner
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
     * Returns the DAO's schedules for the group with one-time schedules removed in place. Removal
     * goes through the iterator, which avoids a ConcurrentModificationException. A null group
     * yields a new empty list.
     */
    @Override
    public Collection<CoverageTimeframe> getRecurringSchedulesByGroup(Group group) {
        if (group == null) {
            return new ArrayList<>();
        }
        Collection<CoverageTimeframe> schedules = getGroupDAO().getSchedulesByGroup(group);
        Iterator<CoverageTimeframe> it = schedules.iterator();
        while (it.hasNext()) {
            CoverageTimeframe schedule = it.next();
            if (schedule.isOneTimeSchedule()) {
                it.remove();
            }
        }
        return schedules;
    }

    /**
     * Works on a clone of the coverage, removes each schedule whose id is listed in removeIds and
     * returns the clone. A non-numeric id throws NumberFormatException.
     */
    public Group updateCoverage(Group coverage, List<String> removeIds) {
        ensureValid();
        Group updatedCoverage = (Group) coverage.clone();
        if (removeIds != null && !removeIds.isEmpty()) {
            for (String s : removeIds) {
                updatedCoverage.removeSchedule(Long.parseLong(s));
            }
        }
        return updatedCoverage;
    }

    /**
     * Saves a schedule together with its coverage and applies member and rule edits. Both objects
     * are merged to get persistent instances. If the schedule has no worker team, a team named
     * after the schedule with a --TEAM suffix is created, registered with the schedule's owner and
     * saved. newMemberIds are person ids added as workers, and each removeIds entry carries a
     * prefix saying what to remove. The schedule is added to the merged coverage only if it was
     * not already there, and the merged coverage is saved and returned.
     */
    @Override
    public Group saveOrUpdate(CoverageTimeframe schedule, Group coverage, String[] newMemberIds,
        List<String> removeIds) {
        ensureValid();
        ensureValidParameter(coverage);
        ensureValidParameter(schedule);

        Group persistentCoverage = getGroupDAO().mergeCoverage(coverage);
        CoverageTimeframe persistentSchedule = getScheduleDAO().mergeSchedule(schedule);

        // Checked before any edits, comparing the merged schedule against the merged coverage's
        // schedules.
        boolean existingSchedule = persistentCoverage.getSchedules().contains(persistentSchedule);
        if (schedule.getWorkerTeam() == null) {
            //create team and attach
            Team team = getTeamService().createTeam(persistentCoverage);
            team.setTargetName(schedule.getName() + "--TEAM");
            schedule.setWorkerTeam(team);
            schedule.getOwner().addOwnedTeam(team);
            getTeamDAO().saveOrUpdateTeam(team);
        }

        if (newMemberIds == null || newMemberIds.length <= 0) {
            //do nothing
        } else {
            List<GroupableRecipient> recipients = new ArrayList<>(newMemberIds.length);
            for (String newMemberId : newMemberIds) {
                // Each entry is read as a person id; a non-numeric value throws
                // NumberFormatException.
                Person p = getPersonDAO().getPerson(Long.parseLong(newMemberId));
                recipients.add(p);
            }
            schedule.addWorkers(recipients);
        }

        if (removeIds == null || removeIds.isEmpty()) {
            //do nothing
        } else {
            //remove all these entries
            for (String s : removeIds) {
                //if person, else date rule.
                if (s.startsWith("person")) {
                    // person has six characters, so person42 gives id 42.
                    String id = s.substring(6);

                    Person p = getPersonDAO().getPerson(Long.parseLong(id));
                    schedule.getWorkerTeam().removeMember(p);
                } else if (s.startsWith("include")) {
                    //remove inclusive date rule.
                    String id = s.substring(7);
                    // include and exclude both have seven characters, so include7 and exclude7
                    // both give rule id 7. An entry with none of the three prefixes is ignored.
                    DateRule rule = getDateRuleDAO().getRule(Long.parseLong(id));
                    schedule.getRules().removeInclusiveRule(rule);
                } else if (s.startsWith("exclude")) {
                    //remove exclusive date rule.
                    String id = s.substring(7);
                    DateRule rule = getDateRuleDAO().getRule(Long.parseLong(id));
                    schedule.getRules().removeExclusiveRule(rule);
                }
            }
        }

        //do the actual save:
        if (!existingSchedule) {
            // The schedule passed in, not its merged copy, is the one added to the coverage.
            persistentCoverage.addSchedule(schedule);
        }
        this.saveOrUpdateGroup(persistentCoverage);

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
    public Group attachGroup(Group group) {
        return getGroupDAO().attachCoverage(group);
    }

    @Override
    public void persistCoverage(CoverageTimeframe coverage) {
        getScheduleDAO().persistCoverage(coverage);
    }

    public Team getGroupById(long groupId) {
        return getTeamDAO().getTeam(groupId);
    }

    /**
     * Parses the start date as local midnight through buildDate and moves it forward by the parsed
     * start time. The duration comes from the same parser. Both values are treated as
     * milliseconds, the unit NINE_HOUR_SHIFT also uses with setDuration.
     */
    @Override
    public DateRange buildDateRange(String startDateString, String startTimeString, String durationString) {
        ensureValid();
        DateRange range = new DateRangeImpl();
        //remove time component
        Date startDate = buildDate(startDateString);
        //add on the time
        startDate.setTime(startDate.getTime() + ScheduleImplUtil.parseHourMinute(startTimeString));

        long duration = ScheduleImplUtil.parseHourMinute(durationString);

        range.setStartDate(startDate);
        range.setDuration(duration);
        return range;
    }

    /**
     * Builds a Date with time set to 00:00:00.000
     */
    private Date buildDate(String dateString) {
        // Parses with the pattern yyyy/MM/dd in the JVM's default time zone, so the result is
        // midnight in that zone. A string that does not parse becomes an IllegalArgumentException
        // carrying the parse message. A new formatter is built on each call.
        ensureValid();
        SimpleDateFormat formatter = new SimpleDateFormat();
        formatter.applyPattern("yyyy/MM/dd");
        try {
            return formatter.parse(dateString);
        } catch (ParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    /**
     * Adds a millisecond offset to the parsed local midnight; an offset of NINE_HOUR_SHIFT, for
     * example, lands nine hours after that midnight.
     */
    public Date buildDate(String dateString, long offset) {
        ensureValid();
        return new Date(buildDate(dateString).getTime() + offset);
    }

    /**
     * Keeps the calendar date but moves it into the organization's zone. The string is parsed in
     * the default zone only to read its year, month and day. A calendar in the target zone is then
     * set to that day, giving midnight there. This way the day stays the same even when the two
     * zones place one instant on different days.
     */
    @Override
    public Date buildDate(String dateString, OrgTimeZone timezone) {
        ensureValid();

        Calendar cal = getCalendar(timezone);
        Calendar local = Calendar.getInstance();
        local.setTime(buildDate(dateString));
        // clear() zeroes the hour, minute, second and millisecond fields that getInstance had
        // filled from the current time.
        cal.clear();
        cal.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));

        return cal.getTime();
    }

    @Override
    public Date buildDate(String dateString, Long offset, OrgTimeZone timezone) {
        ensureValid();

        Calendar cal = Calendar.getInstance();
        // The offset is unboxed here, so a null offset throws NullPointerException.
        cal.setTime(new Date(buildDate(dateString, timezone).getTime() + offset.longValue()));

        return cal.getTime();
    }

    private Calendar getCalendar(OrgTimeZone timezone) {
        return Calendar.getInstance(timezone.getTimeZone());
    }

    /**
     * Creates a schedule holding one date range that starts today at 08:00 in the coverage's zone
     * and lasts NINE_HOUR_SHIFT, ending at 17:00. The range goes into a collection described with
     * the coverage id. That collection becomes the only inclusive rule, and its container replaces
     * the schedule's rules.
     */
    @Override
    public CoverageTimeframe createSingleSchedule(Group coverage) {
        ensureValid();
        DateRangeCollection rangeCollection = new DateRangeCollection();

        Calendar cal = Calendar.getInstance(coverage.getTimezone().getTimeZone());
        cal.set(Calendar.HOUR_OF_DAY, 8);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        DateRange range = new DateRangeImpl();
        range.setStartDate(cal.getTime());
        range.setDuration(NINE_HOUR_SHIFT);

        rangeCollection.addDateRange(range);
        rangeCollection.setDescription("Range From Group " + coverage.getId());

        DateRuleContainer ruleContainer = new DateRuleContainer();
        ruleContainer.addInclusiveRule(rangeCollection);

        CoverageTimeframe schedule = createSchedule(coverage);
        schedule.setRules(ruleContainer);
        return schedule;
    }

    /**
     * A plain schedule from createSchedule with no rules added; its owner and zone come from the
     * coverage.
     */
    @Override
    public CoverageTimeframe createRepeatingSchedule(Group coverage) {
        ensureValid();
        CoverageTimeframe schedule = createSchedule(coverage);
        schedule.setOwner(coverage);
        schedule.setTimeZone(coverage.getTimezone());
        return schedule;
    }

    /**
     * Default weekday schedule carrying the Monday to Friday, 08:00 to 17:00 rule, owned by the
     * coverage and in its zone.
     */
    @Override
    public CoverageTimeframe createDefaultRepeatingSchedule(Group coverage) {
        ensureValid();
        CoverageTimeframe schedule = createGroupDefaultSchedule(coverage);
        schedule.setOwner(coverage);
        schedule.setTimeZone(coverage.getTimezone());
        return schedule;
    }

    /**
     * Default holiday schedule named Holiday Schedule-24h, with a full-day holiday rule tied to
     * the coverage's site.
     */
    @Override
    public CoverageTimeframe createDefaultHolidaySchedule(Group coverage) {
        ensureValid();
        CoverageTimeframe schedule = createHolidaySchedule(coverage);
        schedule.setOwner(coverage);
        schedule.setTimeZone(coverage.getTimezone());
        return schedule;
    }

    /**
     * A null schedule name throws NullPointerException.
     */
    @Override
    public boolean isTwentyFourSevenSchedule(CoverageTimeframe timeframe) {
        return timeframe.getName().equalsIgnoreCase(TWENTYFOUR_SEVEN);
    }

    /**
     * Creates a schedule named coverageName and saves it. It then adds a weekly repeating rule
     * covering every day from midnight to midnight in the coverage's zone. Site holidays are
     * included, and the coverage's site is set on the rules when there is one.
     */
    CoverageTimeframe setTwentyFourSevenSchedule(Group coverage
        , String coverageName) {
        CoverageTimeframe schedule = createSchedule(coverage);
        schedule.setName(coverageName);
        schedule.setOwner(coverage);
        schedule.setTimeZone(coverage.getTimezone());
        getScheduleDAO().saveOrUpdate(schedule);

        RepeatingPattern twentyFourSeven = (RepeatingPattern) createRepeatingRule();
        Calendar startCal = Calendar.getInstance(coverage.getTimezone().getTimeZone());
        Calendar endCal = (Calendar) startCal.clone();
        // Days 1 through 7 are java.util.Calendar's SUNDAY through SATURDAY, so every day of the
        // week is included.
        List<Integer> days = new ArrayList<>();
        days.add(1);
        days.add(2);
        days.add(3);
        days.add(4);
        days.add(5);
        days.add(6);
        days.add(7);
        // The start is today's midnight in the coverage's zone, and the end is that start plus 24
        // hours.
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

        // createSchedule switched the schedule's include-site-holidays flag off; here the flag on
        // its rule container is switched on.
        schedule.getRules().setIncludeSiteHolidays(true);
        if (coverage.getSite() != null) {
            schedule.getRules().setSite(coverage.getSite());
        }
        schedule.addIncludeRule(twentyFourSeven);
        return schedule;
    }

    @Override
    public CoverageTimeframe setTwentyFourSevenSchedule(Group coverage) {
        return setTwentyFourSevenSchedule(coverage, TWENTYFOUR_SEVEN);
    }

    @Override
    public RepeatingPattern createTwentyFourSevenRecurringRule() {
        return createTwentyFourSevenRecurringRule(null);
    }

    /**
     * The same weekly all-day rule as the all-week schedule, but not attached to any schedule.
     * With a null zone, the calendar uses the JVM default zone and the rule's zone is left unset.
     */
    @Override
    public RepeatingPattern createTwentyFourSevenRecurringRule(TimeZone timeZone) {
        RepeatingPattern twentyFourSeven = (RepeatingPattern) createRepeatingRule();
        Calendar startCal = Calendar.getInstance();
        if (timeZone != null) {
            startCal.setTimeZone(timeZone);
        }
        Calendar endCal = (Calendar) startCal.clone();
        List<Integer> days = new ArrayList<>();
        days.add(1);
        days.add(2);
        days.add(3);
        days.add(4);
        days.add(5);
        days.add(6);
        days.add(7);
        startCal.setTime(new Date());
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        endCal.setTime(startCal.getTime());
        endCal.add(Calendar.HOUR_OF_DAY, HOURS_IN_DAY);
        twentyFourSeven.setInitialStartDate(startCal.getTime());
        twentyFourSeven.setInitialEndDate(endCal.getTime());
        if (timeZone != null) {
            twentyFourSeven.setTimeZone(timeZone);
        }
        twentyFourSeven.setFrequency(ScheduleFrequency.WEEKLY);
        twentyFourSeven.setDayList(days);
        return twentyFourSeven;
    }

    /**
     * Uses the caller's calendar as the start without truncating it to midnight. The end is a
     * clone advanced by 24 hours, so the caller's calendar is not changed.
     */
    @Override
    public RepeatingPattern createTwentyFourSevenRecurringRule(TimeZone timeZone, Calendar startCal) {

        RepeatingPattern twentyFourSeven = (RepeatingPattern) createRepeatingRule();

        Calendar endCal = (Calendar) startCal.clone();
        endCal.setTime(startCal.getTime());
        endCal.add(Calendar.HOUR_OF_DAY, HOURS_IN_DAY);
        twentyFourSeven.setInitialStartDate(startCal.getTime());
        twentyFourSeven.setInitialEndDate(endCal.getTime());
        if (timeZone != null) {
            twentyFourSeven.setTimeZone(timeZone);
        }
        twentyFourSeven.setFrequency(ScheduleFrequency.WEEKLY);
        List<Integer> days = new ArrayList<>();
        days.add(1);
        days.add(2);
        days.add(3);
        days.add(4);
        days.add(5);
        days.add(6);
        days.add(7);
        twentyFourSeven.setDayList(days);

        return twentyFourSeven;
    }

    /**
     * Returns a calendar in the given zone set to a fixed start day at midnight.
     */
    @Override
    public Calendar createCalendarFromEpoch(TimeZone timeZone) {

        Calendar startCal = Calendar.getInstance(timeZone);
        startCal.set(2005, Calendar.JANUARY, 1, 0, 0, 0);
        // Calendar.set with year through second leaves the millisecond field taken from the
        // current time, so it is zeroed here to make the instant exact.
        startCal.set(Calendar.MILLISECOND, 0);

        return startCal;
    }

    /**
     * Base for each schedule built in this class: a new timeframe owned by the coverage, using its
     * time zone and site, with the include-site-holidays flag off.
     */
    private CoverageTimeframe createSchedule(Group coverage) {
        ensureValid();
        CoverageTimeframe schedule = new CoverageTimeframeImpl();
        schedule.setOwner(coverage);
        schedule.setTimeZone(coverage.getTimezone());
        schedule.setSite(coverage.getSite());
        schedule.setIncludeSiteHolidays(false);
        return schedule;
    }

    /**
     * The rule description is the coverage's display name followed by -8to5.
     */
    private CoverageTimeframe createGroupDefaultSchedule(Group coverage) {
        ensureValid();
        CoverageTimeframe schedule = createSchedule(coverage);
        DateRule eightToFive = createGroupDefaultRepeatingRule(coverage.getTimezone().getTimeZone());
        eightToFive.setDescription(coverage.getDisplayName() + EIGHT_TO_FIVE);
        schedule.addIncludeRule(eightToFive);
        return schedule;
    }

    /**
     * The schedule name and the rule description are both Holiday Schedule-24h. The rule's site is
     * read from the schedule's owner, which createSchedule set to the coverage.
     */
    private CoverageTimeframe createHolidaySchedule(Group coverage) {
        ensureValid();
        CoverageTimeframe schedule = createSchedule(coverage);
        HolidayContainer twofour = createHolidayContainerRule(coverage.getTimezone().getTimeZone());
        schedule.setName(HOLIDAY_SCHEDULE + "-" + TWOFOUR);
        twofour.setDescription(HOLIDAY_SCHEDULE + "-" + TWOFOUR);
        twofour.setSite(schedule.getOwner().getSite());
        schedule.addIncludeRule(twofour);
        return schedule;
    }

    /**
     * Weekly rule for days 2 to 6, which are Calendar's MONDAY to FRIDAY, running 08:00 to 17:00
     * in the given zone and anchored on today.
     */
    @Override
    public DateRule createGroupDefaultRepeatingRule(TimeZone timezone) {
        ensureValid();
        RepeatingPattern eightToFive = new RepeatingPattern();
        List<Integer> days = new ArrayList<>();
        days.add(2);
        days.add(3);
        days.add(4);
        days.add(5);
        days.add(6);

        Calendar startCal = Calendar.getInstance(timezone);
        Calendar endCal = Calendar.getInstance(timezone);
        startCal.setTime(new Date());
        startCal.set(Calendar.HOUR_OF_DAY, 8);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        endCal.setTime(startCal.getTime());
        // Set on the same day as the start, so the window is nine hours long.
        endCal.set(Calendar.HOUR_OF_DAY, FIVE_PM);

        eightToFive.setInitialStartDate(startCal.getTime());
        eightToFive.setInitialEndDate(endCal.getTime());
        eightToFive.setTimeZone(timezone);
        eightToFive.setFrequency(ScheduleFrequency.WEEKLY);
        eightToFive.setDayList(days);

        return eightToFive;
    }

    /**
     * Holiday rule whose start range runs from today's midnight to the next midnight in the given
     * zone.
     */
    public HolidayContainer createHolidayContainerRule(TimeZone timezone) {
        ensureValid();
        HolidayContainer defaultHoliday = new HolidayContainer();

        Calendar startCal = Calendar.getInstance(timezone);
        Calendar endCal = Calendar.getInstance(timezone);
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);

        endCal.setTime(startCal.getTime());
        // Calendar.getInstance returns a lenient calendar, so hour 24 rolls over to 00:00 of the
        // following day.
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

    @Override
    public RepeatingPattern getRepeatingPatternByExternalKey(String externalKey, long orgId) {
        ensureValid();
        return getDateRuleDAO().getRepeatingPatternByExternalKey(externalKey, orgId);
    }

    /**
     * Returns a clone of the schedule with dateRule placed in the right list; a null rule returns
     * the unchanged clone. A rule already among the inclusive rules is removed and added again,
     * replacing the stored copy, and exclusive rules work the same way. Otherwise type decides: it
     * must be exactly INCLUDE or EXCLUDE, case-sensitive, and null or any other value throws.
     */
    @Override
    public CoverageTimeframe updateSchedule(DateRule dateRule,
        CoverageTimeframe schedule, String type) {
        ensureValid();
        CoverageTimeframe updatedSchedule = (CoverageTimeframe)((CoverageTimeframe) schedule).clone();
        if (dateRule == null) {
            return updatedSchedule;
        }

        DateRuleContainer ruleContainer = updatedSchedule.getRules();

        boolean existingInclusiveRule;

        // A rule with an id of zero or less is matched by description; an id above zero is matched
        // through hasInclusiveRule and hasExclusiveRule.
        if (dateRule.getId() <= 0) {
            existingInclusiveRule = ruleContainer.hasInclusiveRuleByDescription(dateRule);
        } else {
            existingInclusiveRule = ruleContainer.hasInclusiveRule(dateRule);
        }

        boolean existingExclusiveRule;

        if (dateRule.getId() <= 0) {
            existingExclusiveRule = ruleContainer.hasExclusiveRuleByDescription(dateRule);
        } else {
            existingExclusiveRule = ruleContainer.hasExclusiveRule(dateRule);
        }

        // Inclusive rules are checked first, so a rule found in both lists is replaced only among
        // the inclusive rules.
        if (existingInclusiveRule) {
            updatedSchedule.getRules().removeInclusiveRule(dateRule);
            updatedSchedule.addIncludeRule(dateRule);
        } else if (existingExclusiveRule) {
            updatedSchedule.getRules().removeExclusiveRule(dateRule);
            updatedSchedule.addExcludeRule(dateRule);
        } else {
            if (type == null) {
                throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_ADD));
            } else if ("INCLUDE".equals(type)) {
                updatedSchedule.addIncludeRule(dateRule);
            } else if ("EXCLUDE".equals(type)) {
                updatedSchedule.addExcludeRule(dateRule);
            } else {
                throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_TYPE));
            }
        }
        // The clone is given the source schedule's id.
        updatedSchedule.setId(schedule.getId());

        return updatedSchedule;
    }

    /**
     * The team is found through getGroupById, which reads the team DAO. The schedule is saved
     * once, after the team is linked and registered with the owner.
     */
    @Override
    public void setScheduleTeam(long teamId, long scheduleId) {
        Team team = getGroupById(teamId);
        CoverageTimeframe schedule = getSchedule(scheduleId);
        schedule.setWorkerTeam(team);
        schedule.getOwner().addOwnedTeam(team);

        //update schedule
        saveOrUpdateSchedule(schedule);
    }

    /**
     * Saves the schedule and the team, links them and registers the team with the schedule's
     * owner. It then saves the schedule and the team again, so the link and the ownership are
     * written for both.
     */
    @Override
    public void setScheduleTeam(CoverageTimeframe schedule, Team team) {
        // persist the two different objects before associating them
        getScheduleDAO().saveOrUpdate(schedule);
        getTeamDAO().saveOrUpdateTeam(team);

        // associate them
        schedule.setWorkerTeam(team);
        schedule.getOwner().addOwnedTeam(team);

        // save the schedule with the changes
        saveOrUpdateSchedule(schedule);

        // and save the team once more
        getTeamDAO().saveOrUpdateTeam(team);
    }

    /**
     * Removes the administrative group from the coverage's observers and saves the coverage.
     */
    @Override
    public void deleteCoverageObserver(long coverageId, long adminGroupId) {
        Group cov = this.getCoverage(coverageId);
        AdministrativeGroup observer = getAdministrativeGroupDAO().getAdministrativeGroup(adminGroupId);
        cov.removeObserver(observer);
        saveOrUpdateGroup(cov);
    }

    @Override
    public void deleteCoverageSupervisor(long coverageId, long personId) {
        Group cov = this.getCoverage(coverageId);
        Person person = getPersonDAO().getPerson(personId);
        cov.removeSupervisor(person);
    }

    /**
     * Removes the requested supervisors while always keeping at least one. A supervisor is removed
     * when its id string is in supervisorIds, the logged-in user is a super admin or shares that
     * person's organization id, and the running count is above one. Example: for supervisors A, B
     * and C all requested by a super admin, the first two visited are removed and the count drops
     * from 3 to 1. The third stays, and the result is false because 2 ≠ 3. Which supervisor stays
     * depends on the set's iteration order.
     */
    @Override
    public boolean deleteCoverageSupervisors(long coverageId,
        Set<String> supervisorIds, Person loggedInUser) {
        Group coverage = getCoverage(coverageId);

        Set<Person> supervisors = coverage.getSupervisors();
        int size = supervisors.size();
        Set<Person> toBeRemoved = new HashSet<>(size);
        for (Person person : supervisors) {
            // There has to be at least one supervisor left
            if ((loggedInUser.isSuperAdmin()
                    || loggedInUser.getOrganization().getId() == person.getOrganization().getId())
                    && size != 1 && supervisorIds.contains(Long.toString(person.getId()))) {
                toBeRemoved.add(person);
                size--;
            }
        }
        if (!toBeRemoved.isEmpty()) {
            supervisors.removeAll(toBeRemoved);
        }

        // Returns true only if every requested id was removed, so ids that match no supervisor
        // also make the result false.
        return supervisorIds.size() == toBeRemoved.size();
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

    /**
     * The vacationer is saved before the replacement record.
     */
    @Override
    public void saveOrUpdateCoverageVacationReplacement(CoverageVacationReplacement coverageVacation) {
        // update person first
        getPersonDAO().saveOrUpdatePerson(coverageVacation.getVacationer());
        // update coverage vacation replacement
        getGroupDAO().saveOrUpdateCoverageVacation(coverageVacation);
    }

    @Override
    public boolean checkIfScheduleNameExists(String name, Long coverageId, Long scheduleId){
        return getGroupDAO().checkIfScheduleNameExists(name, coverageId, scheduleId);
    }

    @Override
    public boolean checkIfTargetNameExistsForOrg(String targetName, long orgId, long groupId){
        return getGroupDAO().checkIfTargetNameExistsForOrg(targetName, orgId, groupId);
    }

    /**
     * Getters and Setters.
     */
    public GroupDAO getGroupDAO() {
        return groupDAO;
    }

    public void setGroupDAO(GroupDAO groupDAO) {
        this.groupDAO = groupDAO;
    }

    /**
     * @return the scheduleDAO
     */
    public ScheduleDAO getScheduleDAO() {
        return scheduleDAO;
    }

    /**
     * @param scheduleDAO the scheduleDAO to set
     */
    public void setScheduleDAO(ScheduleDAO scheduleDAO) {
        this.scheduleDAO = scheduleDAO;
    }

    public DateRuleDAO getDateRuleDAO() {
        return dateRuleDAO;
    }

    public void setDateRuleDAO(DateRuleDAO dateRuleDAO) {
        this.dateRuleDAO = dateRuleDAO;
    }

    public PersonDAO getPersonDAO() {
        return personDAO;
    }

    public void setPersonDAO(PersonDAO personDAO) {
        this.personDAO = personDAO;
    }

    public TeamDAO getTeamDAO() {
        return teamDAO;
    }

    public void setTeamDAO(TeamDAO teamDAO) {
        this.teamDAO = teamDAO;
    }

    public RecipientDAO getRecipientDAO() {
        return recipientDAO;
    }

    public void setRecipientDAO(RecipientDAO recipientDAO) {
        this.recipientDAO = recipientDAO;
    }

    public OrganizationDAO getOrganizationDAO() {
        return organizationDAO;
    }

    public void setOrganizationDAO(OrganizationDAO organizationDAO) {
        this.organizationDAO = organizationDAO;
    }

    public TeamService getTeamService() {
        return teamService;
    }

    public void setTeamService(TeamService groupService) {
        this.teamService = groupService;
    }

    public AdministrativeGroupDAO getAdministrativeGroupDAO() {
        return adminDAO;
    }

    public void setAdministrativeGroupDAO(AdministrativeGroupDAO adminDAO) {
        this.adminDAO = adminDAO;
    }

    public EnhancedMessageDAO getEnhancedMessageDAO() {
        return enhancedMessageDAO;
    }

    public void setEnhancedMessageDAO(EnhancedMessageDAO enhancedMessageDAO) {
        this.enhancedMessageDAO = enhancedMessageDAO;
    }

    /**
     * Hands six of the injected DAOs to createRequiredList from the base class.
     */
    public List<Object> registerRequired() {
        return createRequiredList(getGroupDAO(), getScheduleDAO(), getDateRuleDAO(), getPersonDAO(),
                getRecipientDAO(), getOrganizationDAO());
    }

    @Override
    public int getSystemActiveGroupCount() {
        return getGroupDAO().getSystemActiveGroupCount();
    }

    public NotificationService getNotificationService() {
        return notificationService;
    }

    public void setNotificationService(NotificationService notificationService) {
        this.notificationService = notificationService;
    }

    /*
     * Functions that are being used in reporting
     */

    @Override
    public int getNumberOfCoverages(Person targetUser) {
        return getNumberOfCoverages(targetUser, targetUser.getOrganization());
    }

    @Override
    public int getNumberOfCoverages(Person targetUser, Organization org) {
        // Requests page 1 with a page size of 0 and the final flag true; only the page's total is
        // read.
        CoveragePage page = getGroupDAO().getPageOfCoverages(targetUser, org, null
        , null, false, false, 1, 0, null, null, true);
        return page.getTotal();
    }

    @Override
    public Collection<Group> getCoveragesForUser(Person targetUser) {
        return getCoveragesForUserAndOrg(targetUser, targetUser.getOrganization());
    }

    /**
     * Requests page 1 with a page size of -1 and the NORMAL sort label, and returns the page's
     * coverages.
     */
    @Override
    public Collection<Group> getCoveragesForUserAndOrg(Person targetUser, Organization org) {
        CoveragePage page = getGroupDAO().getPageOfCoverages(targetUser, org
        , null, null, false, false, 1, -1, null, "NORMAL", false);
        return page.getCoverages();
    }

    /**
     * Restricts the results to groups whose targetName begins with groupNameFilter, within the
     * user's own organization. The paging arguments match getCoveragesForUserAndOrg.
     */
    @Override
    public Collection<Group> getCoveragesForUser(Person targetUser, String groupNameFilter) {
        SearchCriteria criteria = new HibernateSearchCriteriaImpl();
        SearchCriterion filterCriterion = new BasicSearchCriterionImpl();
        filterCriterion.setSearchFieldName("targetName");
        filterCriterion.setOperator(SearchType.BEGINS_WITH);
        filterCriterion.setValue(groupNameFilter);
        criteria.addSearchCriterion(filterCriterion);

        CoveragePage page = getGroupDAO().getPageOfCoverages(targetUser
        , targetUser.getOrganization(), criteria
        , null, false, false, 1, -1, null, "NORMAL", false);
        return page.getCoverages();
    }

    @Override
    public CoveragePage getPageOfCoverages(Person user, Organization org, SearchCriteria initialCriteria
    , Collection<String> excludedCoverageIds, boolean activeOnly
    , boolean showSupervisedOnly, int pageNumber, int pageSize
    , Comparator<Group> comparator, String sortDirectionLabel) {

        return getGroupDAO().getPageOfCoverages(user, org, initialCriteria, excludedCoverageIds, activeOnly,
        showSupervisedOnly, pageNumber, pageSize, comparator, sortDirectionLabel);
    }

    @Override
    public List<Group> filterCoverages(Organization organization, String description, String groupName
            , String member, String allowWildcards, String active) {
        return getGroupDAO().filterCoverages(organization, description, groupName, member, allowWildcards
        , active);
    }

    @Override
    public int countWithMatchingTerm(Person person, String term, Long excludeGroupId) {
        return getGroupDAO().countWithMatchingTerm(person, term, excludeGroupId);
    }

    @Override
    public List<RecipientDescription> findWithMatchingTerm(Person person, String term, Long excludeGroupId, int limit) {
        return getGroupDAO().findWithMatchingTerm(person, term, excludeGroupId, limit);
    }

    @Override
    public BufferedResults<GroupDTO> findGroups(int startIndex, int bufferSize, SortableField sortingField,
            boolean sortAscending, Person person, GroupsFilter filter) {
        return getGroupDAO().findGroups(startIndex, bufferSize, sortingField, sortAscending, person, filter);
    }

    @Override
    public List<GroupDTO> getGroups(List<Long> groupIds) {
        return getGroupDAO().getGroups(groupIds);
    }

    @Override
    public BufferedResults<PerformanceReportDTO> generateGroupPerformanceReport(int startIndex, int bufferSize,
            SortableField sortingField, boolean sortAscending, Person person, GroupPerformanceReportFilter filter) {
        return getGroupDAO().generateGroupPerformanceReport(startIndex, bufferSize, sortingField, sortAscending,
                person, filter);
    }

    @Override
    public int findGroupsCount(Person person, GroupsFilter filter) {
        return getGroupDAO().findGroupsCount(person, filter);
    }

    @Override
    public boolean isOwnedTeamsEmpty(Group group) {
        return getGroupDAO().isOwnedTeamsEmpty(group);
    }

    @Override
    public Long getOwnedTeamCount(Group group) {
        return getGroupDAO().getOwnedTeamCount(group);
    }

    @Override
    public DeviceTimeframe getDeviceTimeframeByNameAndDevice(String name, Device device) {

        return getDateRuleDAO().getDeviceTimeframeByNameAndDevice(name, device);
    }

    @Override
    public RepeatingPattern getRepeatingPattern(long ruleId) {
        return getDateRuleDAO().getRepeatingPattern(ruleId);
    }

    @Override
    public boolean checkIfHolidaySchedulesExists(long groupId){
        return getGroupDAO().checkIfHolidaySchedulesExists(groupId);
    }

    @Override
    public int getMaximumWhosOnDutyResults() {
        return maximumWhosOnDutyResults;
    }

    public void setMaximumWhosOnDutyResults(int maximumWhosOnDutyResults) {
        // Bounds are inclusive: 1 and 365 are accepted, while 0 and 366 throw.
        if(maximumWhosOnDutyResults < 1 || maximumWhosOnDutyResults > 365) {
            throw new IllegalArgumentException("Invalid Maximum Whos On Duty Results, must be between 1 and 365");
        }
        this.maximumWhosOnDutyResults = maximumWhosOnDutyResults;
    }

    @Override
    public int getActiveGroupCountByOrg(Organization org) {
        return getGroupDAO().getActiveGroupCountByOrg(org);
    }

    @Override
    public Map<Long, Long> getActiveGroupCounts() {
        return getGroupDAO().getActiveGroupCounts();
    }

    /**
     * Each one-time exclusion of the schedule is delinked through the group DAO; the schedule
     * itself is not saved here.
     */
    @Override
    public void delinkOneTimeExclusions(CoverageTimeframe schedule){
        for(DateRange oneTimeExclusion: schedule.getOneTimeExclusions()){
            getGroupDAO().delinkOneTimeExclusion(oneTimeExclusion);
        }
    }

    /**
     * For each range, lists the selected groups that have shifts in it, stopping
     * after the maximum number of ranges.
     */
    @Override
    public Map<DateRange, List<Group>> getWhosOnDuty(List<String> coverageIds, Collection<DateRange> ranges){
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("WhosOnDuty: number of groups " + coverageIds.size());
            LOGGER.debug("WhosOnDuty: number of ranges " + ranges.size());
            LOGGER.debug("WhosOnDuty: selected group ids: " + coverageIds.toString());
        }

        // A HashMap, so the result's iteration order does not follow the order of ranges.
        Map<DateRange, List<Group>> results = new HashMap<>();

        // Groups are loaded once, in id order, and reused for every range.
        List<Group> selectedCoverages = getCoverages(coverageIds);

        int dateRangeCount = 0;
        for (DateRange range : ranges) {

            // Each range gets its own list, which is empty when no selected group has a shift in
            // it. That way every evaluated range appears in the result.
            List<Group> coverages = new ArrayList<>();

            for (Group candidate: selectedCoverages) {
                if (candidate.hasShiftsInRange(range)) {
                    coverages.add(candidate);
                }
            }

            results.put(range, coverages);

            // The cap counts ranges, not groups. With 100 ranges and the default cap of 90, the
            // first 90 ranges in the collection's iteration order are mapped and the rest are left
            // out.
            dateRangeCount++;
            if (dateRangeCount >= getMaximumWhosOnDutyResults()) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("WhosOnDuty: exceeded the maximum number of search results");
                }
                break;
            }
        }

        return results;
    }

}

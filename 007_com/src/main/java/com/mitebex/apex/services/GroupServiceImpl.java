/*
 * Manages groups (coverages) along with their schedules, worker teams and date rules, mostly by
 * delegating lookups and writes to injected DAOs and to the team and notification services. Most
 * public methods run the inherited ensureValid check before doing any work. Every new schedule
 * comes from createSchedule, which copies the owner, time zone and site from the group; callers
 * then attach preset rules such as the all-week pattern, the weekday daytime pattern or the
 * holiday container. Deleting a group cascades: memberships are removed, owned teams are deleted,
 * each schedule is deleted (which may also delete its hidden worker team), messages and
 * notifications are orphaned, and then the group row is deleted. The class shares one static date
 * formatter and a table of text constants that is decoded once when the class loads.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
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
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * A default implementation of the <code>GroupService</code>.
 *
 */
public class GroupServiceImpl extends TelviRoObject implements GroupService
{
    /**
     * Used only by getWhosOnDuty, and only when debug logging is enabled.
     */
    private static final Logger logger = Logger.getLogger(GroupServiceImpl.class);

    /**
     * Nine hours in milliseconds (9 * 60 * 60 * 1000 = 32,400,000), used as the duration of the
     * range that createSingleSchedule builds.
     */
    private static final long NINE_HOUR_SHIFT = 9 * 60 * 60 * 1000L;
    /**
     * Added as hours to a midnight start to get the end of a whole-day range. It is also set
     * directly as HOUR_OF_DAY, which a lenient Calendar rolls over to 00:00 of the next day.
     */
    private static final int HOURS_IN_DAY = 24;
    /**
     * Hour-of-day value used as the end of the default weekday rule.
     */
    private static final int FIVE_PM = 17;

    // Text constants are stored XOR-encoded and decoded at class load.
    private static final String TWENTYFOUR_SEVEN = decode("");
    private static final String HOLIDAY_SCHEDULE = decode("");
    private static final String EIGHT_TO_FIVE = decode("");
    private static final String TWOFOUR = decode("");

    /**
     * Collaborators are injected through the setters below. registerRequired names only the group,
     * schedule, date-rule, person, recipient and organization DAOs.
     */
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
     * Caps how many date ranges getWhosOnDuty evaluates. It defaults to 90, and the setter only
     * accepts values from 1 to 365.
     */
    private Integer maximumWhosOnDutyResults = 90;

    /**
     * A single shared instance built with the JVM default locale and time zone. buildDate(String)
     * reapplies the pattern before every parse.
     */
    private static final SimpleDateFormat formatter;
    static
    {
        formatter = new SimpleDateFormat();
    }

    /**
     * Indexed by position throughout the class: [0]-[3] are debug messages, [4] and [11] form
     * worker-team names, [5] is a sort field, [6] is the date pattern, [7]/[8] are the coverage
     * states, [9] is a description prefix, [10] is a search field, [12]-[14] tag removeSet
     * entries, [15] is the setter error message and [16] is the holiday name.
     */
    private static final String[] TEXT = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
            decode("") };

    /**
     * XORs each character with one of five keys, picked by the character's position, and returns
     * the interned result. Because XOR is its own inverse, applying this function to plain text
     * produces the stored form.
     */
    private static String decode(String encoded)
    {
        char[] chars = encoded.toCharArray();

        for (int i = 0; i < chars.length; i++)
        {
            int key;

            // The key cycles with the index: for example, index 7 gives 7 % 5 = 2, so the key is
            // 44, and index 10 gives 0, so the key is 20.
            switch (i % 5)
            {
                case 0:
                    key = 20;
                    break;
                case 1:
                    key = 74;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 96;
                    break;
                default:
                    key = 105;
                    break;
            }

            chars[i] = (char) (chars[i] ^ key);
        }

        // Interning makes equal decoded constants share one String instance.
        return new String(chars).intern();
    }

    @Override
    public Group getCoverage(long id)
    {
        // Runs the inherited validity check first, then returns whatever the DAO finds for the id,
        // including null.
        ensureValid();
        return getGroupDAO().getCoverage(id);
    }

    @Override
    public Group getCoverageByTargetName(Organization org, String targetName)
    {
        ensureValid();
        return getGroupDAO().getCoverageByTargetName(org, targetName);
    }

    @Override
    public Group getCoverageByOrgName(long orgId, String name)
    {
        ensureValid();
        return getGroupDAO().getCoverageByOrgName(orgId, name);
    }

    @Override
    public CoverageTimeframeImpl getScheduleByOrgName(long orgId, String name)
    {
        return getGroupDAO().getScheduleByOrgName(orgId,name);
    }

    @Override
    public Collection<Long> getAllCoverageIDsInOrg(long orgId)
    {
        ensureValid();
        return getGroupDAO().getAllCoverageIDsInOrg(orgId);
    }

    @Override
    public Collection<Long> getAllScheduleIDsInOrg(long orgId)
    {
        return getGroupDAO().getAllScheduleIDsInOrg(orgId);
    }

    @Override
    public Collection<Long> getAllRecurringScheduleIDsInOrg(long orgId)
    {
        return getGroupDAO().getAllRecurringScheduleIDsInOrg(orgId);
    }

    @Override
    public Collection<Long> getAllHolidayScheduleIDsInOrg(long orgId)
    {
        return getGroupDAO().getAllHolidayScheduleIDsInOrg(orgId);
    }

    @Override
    public Collection<Long> getAllDeviceTimeframeRuleIDsInOrg(long orgId)
    {
        return getDateRuleDAO().getAllDeviceTimeframeRuleIDsInOrg(orgId);
    }

    /**
     * Returns coverages in the same order as the input ids. Each id goes through Long.parseLong,
     * so a non-numeric id throws NumberFormatException. Whatever getCoverage returns is added
     * as-is.
     */
    @Override
    public List<Group> getCoverages(List<String> targetIds)
    {
        List<Group> covs = new ArrayList<Group>();

        // A null list is rejected outright. An empty list just yields an empty result.
        if (targetIds == null)
        {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_LIST_PER, new Object[0]));
        }

        for (String tid : targetIds)
        {
            Group cs = getCoverage(Long.parseLong(tid));

            covs.add(cs);
        }

        return covs;
    }

    @Override
    public Collection<Group> getGroupsOfMember(long recipientId)
    {
        // Resolves the recipient by id and then asks the group DAO for every coverage that
        // recipient belongs to.
        GroupableRecipient rec = getRecipientDAO().getGroupableRecipient(recipientId);

        return getGroupDAO().getCoveragesIBelongTo(rec);
    }

    @Override
    public Collection<Group> getGroupsInSite(Site site)
    {
        return getGroupDAO().getGroupsInSite(site);
    }

    /**
     * Replaces the stored group's whole supervisor set with the given people. An empty collection
     * leaves the group with no supervisors.
     */
    @Override
    public Group saveOrUpdateWithSupervisors(Group coverage, Collection<Person> supervisors)
    {
        ensureValid();

        Group storedCoverage = getGroupDAO().attachCoverage(coverage);
        // Clearing first is what makes this call a replacement rather than an addition.
        storedCoverage.getSupervisors().clear();

        for (Person supervisor : supervisors)
        {
            // The loop variable is reassigned so that the membership test and the add both use the
            // merged instance returned by the DAO.
            supervisor = getPersonDAO().mergePerson(supervisor);

            // Skips duplicates, so a person listed twice is added only once.
            if (!storedCoverage.hasSupervisor(supervisor))
            {
                storedCoverage.addSupervisor(supervisor);
            }
        }

        return storedCoverage;
    }

    @Override
    public Group saveOrUpdateGroup(Group theCoverageSet)
    {
        ensureValid();
        ensureValidParameter(theCoverageSet);

        getGroupDAO().saveOrUpdate(theCoverageSet);

        return theCoverageSet;
    }

    @Override
    public void persistGroup(Group theCoverageSet)
    {
        ensureValid();
        ensureValidParameter(theCoverageSet);

        getGroupDAO().persistCoverage(theCoverageSet);
    }

    @Override
    public DateRule saveOrUpdateRule(DateRule rule)
    {
        ensureValid();
        ensureValidParameter(rule);

        getDateRuleDAO().saveOrUpdate(rule);

        return rule;
    }

    /**
     * Gives a schedule that has no worker team a new hidden team, owned by the schedule's group,
     * that copies another team's members and rotation settings. If the schedule already has a
     * worker team, only the save of the schedule happens.
     */
    @Override
    public void copyExistingGroupTeam(final Long id, final Team existingTeam)
    {
        CoverageTimeframe schedule = getSchedule(id);

        getScheduleDAO().saveOrUpdate(schedule);

        if (schedule.getWorkerTeam() == null)
        {
            Team team = getTeamService().createTeam(schedule.getOwner());

            // Members are copied only when the source team has at least one, so an empty source
            // leaves the new team's default membership as it is.
            if (existingTeam.getMembers().size() > 0)
            {
                team.replaceAllMembersOfOneType(existingTeam.getMembers());
            }

            // The name joins the schedule name, a separator constant and the schedule id.
            team.setSubTargetName(schedule.getName() + TEXT[4] + id);
            team.setVisible(false);
            // Wrapping the lists in new ArrayLists means the new team never holds the same list
            // instances as the source team, so later edits to one team's lists do not reach the
            // other.
            team.setInRotationList(new ArrayList<>(existingTeam.getInRotationList()));
            team.setEscalationList(new ArrayList<>(existingTeam.getEscalationList()));
            team.setType(existingTeam.getType());
            team.setRotationIntervalUnits(existingTeam.getRotationIntervalUnits());
            team.setRotationIntervalValue(existingTeam.getRotationIntervalValue());
            team.setRotationStart(existingTeam.getRotationStart());
            team.setNextRotation(existingTeam.getNextRotation());

            schedule.setWorkerTeam(team);
            schedule.getOwner().addOwnedTeam(team);
        }
    }

    /**
     * Ensures the schedule has a worker team, creating, saving and naming one if needed, and then
     * replaces that team's members with the given workers.
     */
    @Override
    public void saveOrUpdateWorkers(Long id, List<GroupableRecipient> workers)
    {
        ensureValid();
        ensureValidParameter(workers);

        CoverageTimeframe schedule = getSchedule(id);
        getScheduleDAO().saveOrUpdate(schedule);

        Team team = schedule.getWorkerTeam();

        // A newly created team is saved through the team DAO before it is named and linked to the
        // schedule and its owning group.
        if (team == null)
        {
            team = getTeamService().createTeam(schedule.getOwner());
            getTeamDAO().saveOrUpdateTeam(team);
            team.setTargetName(schedule.getName() + TEXT[4] + id);
            schedule.setWorkerTeam(team);
            schedule.getOwner().addOwnedTeam(team);
        }

        // An empty list leaves the existing membership untouched instead of clearing it.
        if (workers.size() > 0)
        {
            team.replaceAllMembersOfOneType(workers);
        }

    }

    /**
     * Parses the schedule id from text, keeps only workers whose category equals the given one,
     * and returns fresh copies loaded from the recipient DAO. Because the result is a HashSet,
     * duplicates collapse.
     */
    @Override
    public Set<GroupableRecipient> getWorkersForCategory(String id, RecipientCategory category)
    {
        ensureValid();

        CoverageTimeframe schedule = getSchedule(Long.parseLong(id));
        Set<GroupableRecipient> workers = new HashSet<GroupableRecipient>();

        for (GroupableRecipient r : schedule.getWorkers())
        {
            if (r.getCategory().equals(category))
            {
                long recId = r.getId();
                // Reloads each matching worker by id. Workers the DAO cannot find are left out of
                // the result.
                GroupableRecipient jr = getRecipientDAO().getGroupableRecipient(recId);

                if (jr != null)
                {
                    workers.add(jr);
                }
            }
        }

        return workers;
    }

    @Override
    public Group createCoverage(Person owner)
    {
        ensureValid();

        return new GroupImpl(owner);
    }

    /**
     * Does nothing if no group exists for the id. Otherwise it unwinds every link before deleting
     * the group itself.
     */
    @Override
    public void deleteCoverage(final long id)
    {
        ensureValid();

        Group cs = getGroupDAO().getCoverage(id);

        if (cs != null)
        {
            // Each loop iterates over a copy, because the loop body changes the group's own
            // collections. For example, deleteSchedule calls removeSchedule on the group while the
            // schedule loop is running.
            for (Team ng : new ArrayList<Team>(cs.getGroupMemberships()))
            {
                ng.removeMember(cs);
            }

            for (Team ng : new ArrayList<Team>(cs.getOwnedTeams()))
            {
                getTeamService().deleteTeam(ng);
            }

            for (CoverageTimeframe sched : new ArrayList<CoverageTimeframe>(cs.getSchedules()))
            {
                deleteSchedule(sched);
            }

            // Messages and notifications that point at the group are orphaned before the group row
            // is deleted.
            getEnhancedMessageDAO().orphanRecipientEnhancedMessages(cs);
            getNotificationService().orphanNotifications(cs);
            getGroupDAO().deleteCoverage(cs);
        }
    }

    /**
     * Deletes each id in iteration order. A non-numeric id throws NumberFormatException after the
     * earlier ids have already been processed.
     */
    @Override
    public void deleteCoverage(Collection<String> coverageIds)
    {
        for (String coverageId : coverageIds)
        {
            deleteCoverage(Long.valueOf(coverageId).longValue());
        }

    }

    @Override
    public void deleteSchedule(long id)
    {
        ensureValid();
        CoverageTimeframe schedule = getSchedule(id);

        deleteSchedule(schedule);
    }

    /**
     * A null schedule is ignored. Otherwise the worker team is detached, deleted if it is hidden
     * and no longer used, and then the schedule is removed from both its group and the DAO.
     */
    private void deleteSchedule(CoverageTimeframe schedule)
    {
        if (schedule == null)
        {
            return;
        }

        Group g = schedule.getOwner();
        Team t = schedule.getWorkerTeam();

        // The team is saved before it is unlinked from the schedule.
        if (t != null)
        {
            getTeamDAO().saveOrUpdateTeam(t);
            schedule.setWorkerTeam(null);

            // setWorkerTeam(null) runs before this test, so the test sees this schedule already
            // unlinked from t. Visible teams are never deleted here.
            if (!t.isVisible() && !g.hasSchedules(t))
            {
                getTeamService().deleteTeam(t);
            }
        }

        // The schedule is removed from the owning group's collection before it is removed from the
        // DAO.
        g.removeSchedule(schedule);
        getScheduleDAO().removeSchedule(schedule);
    }

    @Override
    public CoverageTimeframe getSchedule(long id)
    {
        ensureValid();
        return getScheduleDAO().getSchedule(id);
    }

    @Override
    public CoverageTimeframe getScheduleByName(String name)
    {
        return getScheduleDAO().getScheduleByName(name);
    }

    @Override
    public CoverageTimeframe getScheduleInOrgByName(String name, long orgId)
    {
    	return getScheduleDAO().getScheduleInOrgByName(name, orgId);
    }

    @Override
    public Collection<CoverageTimeframe> getSchedulesByTeam(Team team)
    {
        return getGroupDAO().getSchedulesByTeam(team);
    }

    /*
     * This method is kind of quirky. It returns a copy of the
     * coverage that is detached. The removeSet variable is a
     * list of IDs to remove from the set. This is NOT a set
     * def IDs, it's schedule IDs.
     */
    public Group updateCoverage(final Group coverage, final List<String> removeSet)
    {
        ensureValid();

        // Removals go through the clone, not through the coverage that was passed in. Each
        // schedule id is parsed with Long.parseLong, so a non-numeric id throws
        // NumberFormatException.
        Group copy = (Group) coverage.clone();

        if (removeSet != null && !removeSet.isEmpty())
        {
            for (String scheduleId : removeSet)
            {
                copy.removeSchedule(Long.parseLong(scheduleId));
            }
        }

        return copy;
    }

    /**
     * Merges the coverage and the schedule, ensures the schedule has a worker team, adds and
     * removes workers and rules, attaches the schedule to the group if it is missing, and then
     * saves the group.
     */
    @Override
    public Group saveOrUpdate(CoverageTimeframe schedule, Group coverage, String[] addSet,
            List<String> removeSet)
    {
        ensureValid();
        ensureValidParameter(coverage);
        ensureValidParameter(schedule);

        Group cs = getGroupDAO().mergeCoverage(coverage);
        CoverageTimeframe cts = getScheduleDAO().mergeSchedule(schedule);
        // The merged schedule cts is used only for this membership test. All later edits go to the
        // schedule object the caller passed in.
        boolean scheduleAttached = cs.getSchedules().contains(cts);

        // A missing worker team is created, owned by the merged group and named from the schedule
        // name plus a suffix constant, then linked and saved.
        if (schedule.getWorkerTeam() == null)
        {
            Team ng = getTeamService().createTeam(cs);
            ng.setTargetName(schedule.getName() + TEXT[11]);
            schedule.setWorkerTeam(ng);
            schedule.getOwner().addOwnedTeam(ng);
            getTeamDAO().saveOrUpdateTeam(ng);
        }

        // addSet holds person ids. Each one is loaded and the whole batch is added to the schedule
        // as workers in a single call.
        if (addSet != null && addSet.length > 0)
        {
            List<GroupableRecipient> workers = new ArrayList<GroupableRecipient>(addSet.length);
            Person p;

            for (String id : addSet)
            {
                p = getPersonDAO().getPerson(Long.parseLong(id));
                workers.add(p);
            }

            schedule.addWorkers(workers);
        }

        // Each removeSet entry is a tagged id. The tag selects whether a worker, an inclusive rule
        // or an exclusive rule is removed. Entries that match none of the three tags are ignored.
        if (removeSet != null && !removeSet.isEmpty())
        {
            for (String pid : removeSet)
            {
                // The first six characters are dropped and the rest is parsed as a person id. For
                // example, a six-character tag followed by 42 gives id 42, and that person is
                // removed from the worker team.
                if (pid.startsWith(TEXT[14]))
                {
                    pid = pid.substring(6);

                    Person p = getPersonDAO().getPerson(Long.parseLong(pid));
                    schedule.getWorkerTeam().removeMember(p);
                }
                else if (pid.startsWith(TEXT[13]))
                {
                    // Drops the first seven characters and treats the rest as the id of an
                    // inclusive rule to remove.
                    pid = pid.substring(7);

                    DateRule dr = getDateRuleDAO().getRule(Long.parseLong(pid));
                    schedule.getRules().removeInclusiveRule(dr);
                }
                else if (pid.startsWith(TEXT[12]))
                {
                    // Drops the first seven characters and treats the rest as the id of an
                    // exclusive rule to remove.
                    pid = pid.substring(7);

                    DateRule dr = getDateRuleDAO().getRule(Long.parseLong(pid));
                    schedule.getRules().removeExclusiveRule(dr);
                }
            }
        }

        // The schedule is added only if the merged group did not already contain it, which avoids
        // a second entry.
        if (!scheduleAttached)
        {
            cs.addSchedule(schedule);
        }

        // Saving the group goes through the public method, so the group is validated again before
        // it is written.
        saveOrUpdateGroup(cs);

        return cs;
    }

    @Override
    public CoverageTimeframe saveOrUpdateSchedule(CoverageTimeframe schedule)
    {
        ensureValid();
        ensureValidParameter(schedule);

        getScheduleDAO().saveOrUpdate(schedule);

        return schedule;
    }

    @Override
    public CoverageTimeframe attachCoverage(final CoverageTimeframe schedule)
    {
        return getScheduleDAO().attachCoverage(schedule);
    }

    @Override
    public void persistCoverage(final CoverageTimeframe schedule)
    {
        getScheduleDAO().persistCoverage(schedule);
    }

    public Team getGroupById(long id)
    {
        return getTeamDAO().getTeam(id);
    }

    /**
     * The start is the parsed date at midnight plus the hour-minute offset parsed from time. The
     * duration is whatever parseHourMinute returns for the duration string.
     */
    @Override
    public DateRange buildDateRange(String date, String time, String duration)
    {
        ensureValid();
        DateRange dr = new DateRangeImpl();

        // If the text does not fit the pattern, the parse returns null and the next line throws
        // NullPointerException.
        Date d = buildDate(date);
        d.setTime(d.getTime() + ScheduleImplUtil.parseHourMinute(time));

        long mins = ScheduleImplUtil.parseHourMinute(duration);

        dr.setStartDate(d);
        dr.setDuration(mins);

        return dr;
    }

    /**
     * Parses the text with the shared formatter using the pattern in TEXT[6], starting at index 0,
     * in the JVM default time zone.
     */
    private Date buildDate(String date)
    {
        ensureValid();
        // The pattern is reapplied on every call because the formatter instance is shared across
        // the class.
        formatter.applyPattern(TEXT[6]);
        // With a ParsePosition argument, SimpleDateFormat returns null on failure instead of
        // throwing ParseException.
        Date d = formatter.parse(date, new ParsePosition(0));

        return d;
    }

    /**
     * Adds a raw millisecond offset to the parsed date.
     */
    public Date buildDate(String date, long time)
    {
        ensureValid();
        Date d = new Date(buildDate(date).getTime() + time);

        return d;
    }

    /**
     * Parses in the JVM default zone, reads the year, month and day there, and returns midnight of
     * that same calendar day in the organization's zone.
     */
    @Override
    public Date buildDate(String date, OrgTimeZone zone)
    {
        ensureValid();
        Calendar cal = getCalendar(zone);
        Calendar local = Calendar.getInstance();
        local.setTime(buildDate(date));
        // Clearing first zeroes the hour, minute, second and millisecond that getInstance filled
        // in from the current time. Without it, the result would carry the current time of day.
        cal.clear();
        cal.set(local.get(Calendar.YEAR), local.get(Calendar.MONTH), local.get(Calendar.DAY_OF_MONTH));

        return cal.getTime();
    }

    @Override
    public Date buildDate(String date, Long time, OrgTimeZone zone)
    {
        ensureValid();
        Calendar cal = Calendar.getInstance();
        // Adds the offset to the organization-zone midnight. A null time throws
        // NullPointerException when it is unboxed.
        cal.setTime(new Date(buildDate(date, zone).getTime() + time.longValue()));

        return cal.getTime();
    }

    private Calendar getCalendar(OrgTimeZone zone)
    {
        return Calendar.getInstance(zone.getTimeZone());
    }

    /**
     * Builds an unsaved schedule with one inclusive rule: a range starting today at 08:00:00.000
     * in the coverage's time zone and lasting NINE_HOUR_SHIFT.
     */
    @Override
    public CoverageTimeframe createSingleSchedule(Group coverage)
    {
        ensureValid();
        DateRangeCollection drc = new DateRangeCollection();
        Calendar cal = Calendar.getInstance(coverage.getTimezone().getTimeZone());
        cal.set(Calendar.HOUR_OF_DAY, 8);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        DateRange dr = new DateRangeImpl();
        dr.setStartDate(cal.getTime());
        dr.setDuration(NINE_HOUR_SHIFT);
        drc.addDateRange(dr);
        // The description is a text constant followed by the coverage id.
        drc.setDescription(TEXT[9] + coverage.getId());
        DateRuleContainer drc_set = new DateRuleContainer();
        drc_set.addInclusiveRule(drc);

        CoverageTimeframe cts = createSchedule(coverage);
        cts.setRules(drc_set);

        return cts;
    }

    /**
     * Returns an unsaved schedule with no rules attached.
     */
    @Override
    public CoverageTimeframe createRepeatingSchedule(Group coverage)
    {
        ensureValid();
        CoverageTimeframe schedule = createSchedule(coverage);
        schedule.setOwner(coverage);
        schedule.setTimeZone(coverage.getTimezone());

        return schedule;
    }

    /**
     * Returns an unsaved schedule that carries the weekday daytime rule from
     * createGroupDefaultRepeatingRule.
     */
    @Override
    public CoverageTimeframe createDefaultRepeatingSchedule(Group coverage)
    {
        ensureValid();
        CoverageTimeframe schedule = createGroupDefaultSchedule(coverage);
        schedule.setOwner(coverage);
        schedule.setTimeZone(coverage.getTimezone());

        return schedule;
    }

    @Override
    public CoverageTimeframe createDefaultHolidaySchedule(Group coverage)
    {
        ensureValid();
        CoverageTimeframe holiday = createHolidaySchedule(coverage);
        holiday.setOwner(coverage);
        holiday.setTimeZone(coverage.getTimezone());

        return holiday;
    }

    /**
     * Decides by name alone, comparing against TWENTYFOUR_SEVEN without regard to case.
     */
    @Override
    public boolean isTwentyFourSevenSchedule(CoverageTimeframe schedule)
    {
        return schedule.getName().equalsIgnoreCase(TWENTYFOUR_SEVEN);
    }

    /**
     * Creates and saves a schedule named TWENTYFOUR_SEVEN, then gives it a weekly rule covering
     * all seven days, each running from midnight to the following midnight in the coverage's zone.
     */
    @Override
    public CoverageTimeframe setTwentyFourSevenSchedule(Group coverage)
    {
        CoverageTimeframe cts = createSchedule(coverage);
        cts.setName(TWENTYFOUR_SEVEN);
        cts.setOwner(coverage);
        cts.setTimeZone(coverage.getTimezone());

        // The schedule is saved before its rule is attached. The rule changes are then made on
        // that saved instance.
        getScheduleDAO().saveOrUpdate(cts);

        // need a repeating rule
        RepeatingPattern rr = (RepeatingPattern) createRepeatingRule();
        Calendar startCal = Calendar.getInstance(coverage.getTimezone().getTimeZone());

        // The clone is taken only to carry over the time zone. setTime below replaces its instant
        // with the normalized start.
        Calendar endCal = (Calendar) startCal.clone();
        // Values 1 to 7 match the Calendar.SUNDAY to Calendar.SATURDAY constants, so every weekday
        // is included.
        List<Integer> days = new ArrayList<Integer>();
        days.add(Integer.valueOf(1));
        days.add(Integer.valueOf(2));
        days.add(Integer.valueOf(3));
        days.add(Integer.valueOf(4));
        days.add(Integer.valueOf(5));
        days.add(Integer.valueOf(6));
        days.add(Integer.valueOf(7));

        startCal.setTime(new Date());
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);
        endCal.setTime(startCal.getTime());

        // Example: a start of today 00:00 gives an end 24 hours later, at the next day's 00:00.
        endCal.add(Calendar.HOUR_OF_DAY, HOURS_IN_DAY);
        rr.setInitialStartDate(startCal.getTime());
        rr.setInitialEndDate(endCal.getTime());
        rr.setTimeZone(coverage.getTimezone().getTimeZone());
        rr.setFrequency(ScheduleFrequency.WEEKLY);
        rr.setDayList(days);
        rr.setDescription(coverage.getDisplayName() + "" + TWENTYFOUR_SEVEN);
        // Unlike the default set by createSchedule, this schedule includes the site's holidays.
        cts.getRules().setIncludeSiteHolidays(true);

        // Coverage could not have site at this time, check it
        if (coverage.getSite() != null)
        {
            // The site is copied only when the coverage has one, so a coverage without a site
            // leaves the rules' site unset.
            cts.getRules().setSite(coverage.getSite());
        }

        cts.addIncludeRule(rr);

        return cts;
    }

    /**
     * Uses the JVM default zone and leaves the rule's own time zone unset.
     */
    @Override
    public RepeatingPattern createTwentyFourSevenRecurringRule()
    {
        return createTwentyFourSevenRecurringRule(null);
    }

    /**
     * Builds the same all-week, midnight-to-midnight weekly rule for today. A null zone falls back
     * to the JVM default zone and leaves the rule's time zone unset.
     */
    @Override
    public RepeatingPattern createTwentyFourSevenRecurringRule(TimeZone zone)
    {
        RepeatingPattern rr = (RepeatingPattern) createRepeatingRule();

        Calendar startCal = Calendar.getInstance();
        if (zone != null)
        {
            startCal.setTimeZone(zone);
        }

        // Cloned before startCal is normalized, so only the time zone carries over. setTime below
        // overwrites the instant.
        Calendar endCal = (Calendar) startCal.clone();

        List<Integer> days = new ArrayList<Integer>();
        days.add(Integer.valueOf(1));
        days.add(Integer.valueOf(2));
        days.add(Integer.valueOf(3));
        days.add(Integer.valueOf(4));
        days.add(Integer.valueOf(5));
        days.add(Integer.valueOf(6));
        days.add(Integer.valueOf(7));

        startCal.setTime(new Date());
        startCal.set(Calendar.HOUR_OF_DAY, 0);
        startCal.set(Calendar.MINUTE, 0);
        startCal.set(Calendar.SECOND, 0);
        startCal.set(Calendar.MILLISECOND, 0);

        endCal.setTime(startCal.getTime());
        endCal.add(Calendar.HOUR_OF_DAY, HOURS_IN_DAY);

        rr.setInitialStartDate(startCal.getTime());
        rr.setInitialEndDate(endCal.getTime());

        if (zone != null)
        {
            rr.setTimeZone(zone);
        }

        rr.setFrequency(ScheduleFrequency.WEEKLY);
        rr.setDayList(days);

        return rr;
    }

    /**
     * Uses the caller's calendar as given, with no midnight normalization. The end is 24 hours
     * after it. The caller's calendar is not changed, because only the clone is moved.
     */
    @Override
    public RepeatingPattern createTwentyFourSevenRecurringRule(TimeZone zone, Calendar startCal)
    {
        RepeatingPattern rr = (RepeatingPattern) createRepeatingRule();

        Calendar endCal = (Calendar) startCal.clone();
        endCal.setTime(startCal.getTime());
        endCal.add(Calendar.HOUR_OF_DAY, HOURS_IN_DAY);

        rr.setInitialStartDate(startCal.getTime());
        rr.setInitialEndDate(endCal.getTime());

        if (zone != null)
        {
            rr.setTimeZone(zone);
        }

        rr.setFrequency(ScheduleFrequency.WEEKLY);

        List<Integer> days = new ArrayList<Integer>();
        days.add(Integer.valueOf(1));
        days.add(Integer.valueOf(2));
        days.add(Integer.valueOf(3));
        days.add(Integer.valueOf(4));
        days.add(Integer.valueOf(5));
        days.add(Integer.valueOf(6));
        days.add(Integer.valueOf(7));
        rr.setDayList(days);

        return rr;
    }

    /**
     * Returns a calendar in the given zone set to the fixed date given below, at 00:00:00. Month
     * index 0 is January.
     */
    @Override
    public Calendar createCalendarFromEpoch(TimeZone zone)
    {
        Calendar ret = Calendar.getInstance(zone);
        ret.set(2005, 0, 1, 0, 0, 0);
        // The six-field set leaves the millisecond as it was from the current time, so it has to
        // be zeroed separately.
        ret.set(Calendar.MILLISECOND, 0);
        return ret;
    }

    /**
     * The common base for every schedule factory here. It copies the owner, time zone and site
     * from the group and turns off inclusion of site holidays.
     */
    private CoverageTimeframe createSchedule(Group coverage)
    {
        ensureValid();
        CoverageTimeframe schedule = new CoverageTimeframeImpl();
        schedule.setOwner(coverage);
        schedule.setTimeZone(coverage.getTimezone());

        schedule.setSite(coverage.getSite());
        // Set default is false
        schedule.setIncludeSiteHolidays(false);

        return schedule;
    }

    /**
     * Adds the weekday daytime rule, using the group's time zone, as the only inclusive rule. Its
     * description is the group's display name plus a suffix constant.
     */
    private CoverageTimeframe createGroupDefaultSchedule(Group group)
    {
        ensureValid();
        CoverageTimeframe schedule = createSchedule(group);
        DateRule rr = createGroupDefaultRepeatingRule(group.getTimezone().getTimeZone());
        rr.setDescription(group.getDisplayName() + EIGHT_TO_FIVE);
        schedule.addIncludeRule(rr);

        return schedule;
    }

    /**
     * The holiday container covers today from midnight to the next midnight. The schedule and the
     * rule share one name constant.
     */
    private CoverageTimeframe createHolidaySchedule(Group group)
    {
        ensureValid();

        CoverageTimeframe holiday = createSchedule(group);
        HolidayContainer rc = createHolidayContainerRule(group.getTimezone().getTimeZone());
        holiday.setName(TEXT[16]);
        rc.setDescription(TEXT[16]);
        // This reads the site from the owner that createSchedule has just set, so it is the
        // group's site.
        rc.setSite(holiday.getOwner().getSite());
        holiday.addIncludeRule(rc);

        return holiday;
    }

    // RepeatingPattern get set in the same timezone as coverage
    @Override
    public DateRule createGroupDefaultRepeatingRule(TimeZone timeZone)
    {
        // Days 2 to 6 are Calendar.MONDAY to Calendar.FRIDAY. The rule runs weekly from 08:00 to
        // 17:00 in the given zone, starting today.
        ensureValid();
        DateRule rr = new RepeatingPattern();

        List<Integer> days = new ArrayList<Integer>();
        days.add(Integer.valueOf(2));
        days.add(Integer.valueOf(3));
        days.add(Integer.valueOf(4));
        days.add(Integer.valueOf(5));
        days.add(Integer.valueOf(6));

        // Time Zones
        Calendar fromCal = Calendar.getInstance(timeZone);
        Calendar toCal = Calendar.getInstance(timeZone);
        fromCal.setTime(new Date());
        fromCal.set(Calendar.HOUR_OF_DAY, 8);
        fromCal.set(Calendar.MINUTE, 0);
        fromCal.set(Calendar.SECOND, 0);
        fromCal.set(Calendar.MILLISECOND, 0);

        toCal.setTime(fromCal.getTime());
        // toCal keeps fromCal's date and only its hour changes. For example, today 08:00:00.000
        // gives today 17:00:00.000.
        toCal.set(Calendar.HOUR_OF_DAY, FIVE_PM);

        ((RepeatingPattern) rr).setInitialStartDate(fromCal.getTime());
        ((RepeatingPattern) rr).setInitialEndDate(toCal.getTime());

        // Time Zones
        ((RepeatingPattern) rr).setTimeZone(timeZone);
        ((RepeatingPattern) rr).setFrequency(ScheduleFrequency.WEEKLY);
        ((RepeatingPattern) rr).setDayList(days);

        return rr;
    }

    /**
     * The start range runs from today 00:00 to the next day's 00:00 in the given zone. getInstance
     * already holds the current date, so only the time fields are reset.
     */
    public HolidayContainer createHolidayContainerRule(TimeZone timeZone)
    {
        ensureValid();
        HolidayContainer rc = new HolidayContainer();
        Calendar fromCal = Calendar.getInstance(timeZone);
        Calendar toCal = Calendar.getInstance(timeZone);

        // Set date to midnight today date
        fromCal.set(Calendar.HOUR_OF_DAY, 0);
        fromCal.set(Calendar.MINUTE, 0);
        fromCal.set(Calendar.SECOND, 0);
        fromCal.set(Calendar.MILLISECOND, 0);

        toCal.setTime(fromCal.getTime());
        // Setting HOUR_OF_DAY to 24 relies on Calendar's default lenient mode, which rolls the
        // value into 00:00 of the following day.
        toCal.set(Calendar.HOUR_OF_DAY, HOURS_IN_DAY);

        // HolidayContainer
        rc.getStartRange().setStartDate(fromCal.getTime());
        rc.getStartRange().setEndDate(toCal.getTime());

        // Time Zones
        rc.setTimeZone(timeZone);

        return rc;
    }

    @Override
    public DateRule createRepeatingRule()
    {
        ensureValid();
        DateRule rr = new RepeatingPattern();

        return rr;
    }

    /**
     * Same as the no-argument factory, except the zone is passed to the RepeatingPattern
     * constructor.
     */
    public DateRule createRepeatingRule(TimeZone tz)
    {
        ensureValid();
        DateRule rr = new RepeatingPattern(tz);

        return rr;
    }

    @Override
    public DateRule getRule(long ruleId)
    {
        ensureValid();
        return getDateRuleDAO().getRule(ruleId);
    }

    @Override
    public RepeatingPattern getRepeatingPatternByExternalKey(String externalKey, long ownerId)
    {
        ensureValid();
        return getDateRuleDAO().getRepeatingPatternByExternalKey(externalKey, ownerId);
    }

    /**
     * Works on a clone of the schedule and returns it. The schedule that was passed in is never
     * changed. A rule already present, whether included or excluded, is replaced in the same list.
     * A new rule is added according to coverageState. Each return after the null check copies the
     * original schedule's id onto the clone.
     */
    @Override
    public CoverageTimeframe updateSchedule(DateRule dw, CoverageTimeframe schedule, String coverageState)
    {
        ensureValid();
        CoverageTimeframe updated = (CoverageTimeframe) schedule.clone();
        DateRuleContainer container = null;

        // null date rule nothing to do here
        if (dw == null)
        {
            // A null rule returns the unchanged clone immediately, before the id copy.
            return updated;
        }

        container = updated.getRules();

        /* Determine if the rule already exists and if so remove it */
        boolean alreadyIncluded = false;
        // A rule with a positive id is looked up by identity. A rule with id 0 or less is matched
        // by its description instead.
        if (dw.getId() > 0)
        {
            alreadyIncluded = container.hasInclusiveRule(dw);
        } else
        {
            alreadyIncluded = container.hasInclusiveRuleByDescription(dw);
        }

        boolean alreadyExcluded = false;
        if (dw.getId() > 0)
        {
            alreadyExcluded = container.hasExclusiveRule(dw);
        } else
        {
            alreadyExcluded = container.hasExclusiveRuleByDescription(dw);
        }

        // The inclusive list is checked first, so a rule found in both lists is handled as
        // inclusive. The rule is removed and added again, which replaces the stored version with
        // dw.
        if (alreadyIncluded)
        {
            updated.getRules().removeInclusiveRule(dw);
            updated.addIncludeRule(dw);
            updated.setId(schedule.getId());
            return updated;
        }

        if (alreadyExcluded)
        {
            updated.getRules().removeExclusiveRule(dw);
            updated.addExcludeRule(dw);
            updated.setId(schedule.getId());
            return updated;
        }

        /* put it into the state the user wants it to be in */
        if (coverageState != null)
        {
            // TEXT[8] selects inclusion and TEXT[7] selects exclusion, matched case-sensitively.
            if (TEXT[8].equals(coverageState))
            {
                updated.addIncludeRule(dw);
                updated.setId(schedule.getId());
                return updated;
            }

            if (TEXT[7].equals(coverageState))
            {
                updated.addExcludeRule(dw);
                updated.setId(schedule.getId());
                return updated;
            }

            // A state that is present but not recognized is rejected here.
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_TYPE, new Object[0]));
        }

        // A new rule with no coverage state cannot be placed in either list, so the call is
        // rejected.
        throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_ADD, new Object[0]));
    }

    /**
     * Sets the worker team for the specified schedule.
     *
     * @param teamId
     *            ID for the worker team.
     * @param scheduleId
     *            ID for the schedule set the worker team for.
     */
    @Override
    public void setScheduleTeam(long teamId, long scheduleId)
    {
        // Loads the team and the schedule by id, links them, makes the team owned by the
        // schedule's group, and saves the schedule. A missing schedule makes the next line throw
        // NullPointerException.
        Team existing = getGroupById(teamId);
        CoverageTimeframe sched = getSchedule(scheduleId);
        sched.setWorkerTeam(existing);
        sched.getOwner().addOwnedTeam(existing);
        saveOrUpdateSchedule(sched);
    }

    /**
     * Sets the given Team as the owned worker team for the specified schedule.
     *
     * @param schding
     *            A CoverageTimeframe object for which to associate the worker Team.
     * @param worker
     *            A Team object to use as the worker team.
     */
    @Override
    public void setScheduleTeam(CoverageTimeframe schding, Team worker)
    {
        // The schedule and the team are both saved before they are linked, and both are saved
        // again after the link and ownership change.
        getScheduleDAO().saveOrUpdate(schding);
        getTeamDAO().saveOrUpdateTeam(worker);
        schding.setWorkerTeam(worker);
        schding.getOwner().addOwnedTeam(worker);
        saveOrUpdateSchedule(schding);
        getTeamDAO().saveOrUpdateTeam(worker);
    }

    @Override
    public void deleteCoverageObserver(long coverageId, long observerId)
    {
        // Removes the administrative group with the given id from the coverage's observers and
        // then saves the coverage.
        Group group = getCoverage(coverageId);
        group.removeObserver(getAdministrativeGroupDAO().getAdministrativeGroup(observerId));
        saveOrUpdateGroup(group);
    }

    @Override
    public void deleteCoverageSupervisor(long coverageId, long supervisorId)
    {
        // Changes the loaded group's supervisor set in place. This method does not call a save.
        Group group = getCoverage(coverageId);
        Person supervisor = getPersonDAO().getPerson(supervisorId);
        group.removeSupervisor(supervisor);
    }

    /**
     * Removes the listed supervisors but always keeps at least one, as long as the group had any.
     * It returns true only if every requested id was removed.
     */
    @Override
    public boolean deleteCoverageSupervisors(long coverageId, Set<String> ids)
    {
        Group cs = getCoverage(coverageId);
        Set<Person> coverageSupervisors = cs.getSupervisors();

        // size tracks how many supervisors would remain. Once it reaches 1, all further matches
        // are skipped.
        int size = coverageSupervisors.size();
        Set<Person> toDrop = new HashSet<Person>(size);

        // Collect first and remove after the loop; at least one supervisor is kept.
        for (Person p : coverageSupervisors)
        {
            // Example: supervisors 5, 6 and 7 with ids {"5","6","7"}. The first two matches in set
            // order are dropped (size goes 3, then 2, then 1), the third is kept, and the method
            // returns false because 2 is not 3.
            if (size == 1)
            {
                continue;
            }

            if (ids.contains(Long.toString(p.getId())))
            {
                toDrop.add(p);
                size--;
            }
        }

        coverageSupervisors.removeAll(toDrop);

        // Ids that match no supervisor also make this return false. An empty id set returns true
        // and removes nothing.
        return ids.size() == toDrop.size();
    }

    @Override
    public Collection<Group> getSupervisedCoverages(Person person)
    {
        ensureValid();
        ensureValidParameter(person);

        return getGroupDAO().getSupervisedCoverages(person);
    }

    @Override
    public Collection<CoverageVacationReplacement> getCoverageVacationReplacements(Person person)
    {
        return getGroupDAO().getCoverageVacationReplacements(person);
    }

    @Override
    public CoverageVacationReplacement getCoverageVacationReplacementById(long vacationReplacementId)
    {
        return getGroupDAO().getCoverageVacationReplacementById(vacationReplacementId);
    }

    @Override
    public CoverageVacationReplacement getCoverageVacationReplacementById(String vacationReplacementId)
    {
        return getGroupDAO().getCoverageVacationReplacementById(vacationReplacementId);
    }

    @Override
    public void saveOrUpdateCoverageVacationReplacement(CoverageVacationReplacement coverageVacation)
    {
        // The vacationer is saved before the replacement record is saved.
        getPersonDAO().saveOrUpdatePerson(coverageVacation.getVacationer());
        getGroupDAO().saveOrUpdateCoverageVacation(coverageVacation);
    }

    @Override
    public boolean checkIfScheduleNameExists(String name, Long organizationId, Long currentScheduleId)
    {
        return getGroupDAO().checkIfScheduleNameExists(name, organizationId, currentScheduleId);
    }

    @Override
    public boolean checkIfTargetNameExistsForOrg(String name, long organizationId, long groupId)
    {
        return getGroupDAO().checkIfTargetNameExistsForOrg(name, organizationId,groupId);
    }

    /**
     * Maps each date range to the coverages that have shifts in it, evaluating at most
     * getMaximumWhosOnDutyResults() ranges.
     */
    @Override
    public Map<DateRange, List<Group>> getWhosOnDuty(List<String> coverageIds, Collection<DateRange> ranges)
    {
        if (logger.isDebugEnabled())
        {
            logger.debug(TEXT[2] + coverageIds.size());
            logger.debug(TEXT[1] + ranges.size());
            logger.debug(TEXT[0] + coverageIds.toString());
        }

        // Keys rely on DateRange equality, so two ranges that are equal share one entry and the
        // later one overwrites the earlier.
        Map<DateRange, List<Group>> whoIsWhere = new HashMap<DateRange, List<Group>>();
        List<Group> coverages = getCoverages(coverageIds);
        int i = 0;

        // Ranges are taken in the collection's iteration order, which decides which ranges survive
        // the cap.
        for (DateRange dr : ranges)
        {
            List<Group> perMap = new ArrayList<Group>();

            for (Group group : coverages)
            {
                if (group.hasShiftsInRange(dr))
                {
                    perMap.add(group);
                }
            }

            // An empty list is stored when no coverage has a shift in the range, so every
            // evaluated range gets a key.
            whoIsWhere.put(dr, perMap);

            // Breaking if total whos on duty results is too large
            if (++i >= getMaximumWhosOnDutyResults())
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug(TEXT[3]);
                }
                // The counter is checked after the put, so the range that reaches the cap is still
                // included. For example, a cap of 2 with five ranges stops after the second,
                // leaving two entries.
                break;
            }
        }

        return whoIsWhere;
    }

    public GroupDAO getGroupDAO()
    {
        return groupDAO;
    }

    public void setGroupDAO(GroupDAO coverageSetDAO)
    {
        groupDAO = coverageSetDAO;
    }

    public ScheduleDAO getScheduleDAO()
    {
        return scheduleDAO;
    }

    public void setScheduleDAO(ScheduleDAO scheduleDAO)
    {
        this.scheduleDAO = scheduleDAO;
    }

    public DateRuleDAO getDateRuleDAO()
    {
        return dateRuleDAO;
    }

    public void setDateRuleDAO(DateRuleDAO dateRuleDAO)
    {
        this.dateRuleDAO = dateRuleDAO;
    }

    public PersonDAO getPersonDAO()
    {
        return personDAO;
    }

    public void setPersonDAO(PersonDAO personDAO)
    {
        this.personDAO = personDAO;
    }

    public TeamDAO getTeamDAO()
    {
        return teamDAO;
    }

    public void setTeamDAO(TeamDAO teamDAO)
    {
        this.teamDAO = teamDAO;
    }

    public RecipientDAO getRecipientDAO()
    {
        return recipientDAO;
    }

    public void setRecipientDAO(RecipientDAO recipientDAO)
    {
        this.recipientDAO = recipientDAO;
    }

    public OrganizationDAO getOrganizationDAO()
    {
        return organizationDAO;
    }

    public void setOrganizationDAO(OrganizationDAO organizationDAO)
    {
        this.organizationDAO = organizationDAO;
    }

    public TeamService getTeamService()
    {
        return teamService;
    }

    public void setTeamService(TeamService teamService)
    {
        this.teamService = teamService;
    }

    public AdministrativeGroupDAO getAdministrativeGroupDAO()
    {
        return adminDAO;
    }

    public void setAdministrativeGroupDAO(AdministrativeGroupDAO adminDAO)
    {
        this.adminDAO = adminDAO;
    }

    public EnhancedMessageDAO getEnhancedMessageDAO()
    {
        return enhancedMessageDAO;
    }

    public void setEnhancedMessageDAO(EnhancedMessageDAO enhancedMessageDAO)
    {
        this.enhancedMessageDAO = enhancedMessageDAO;
    }

    /**
     * Passes six collaborators to the inherited createRequiredList. The team service, the team,
     * administrative-group and message DAOs, and the notification service are not in this list.
     */
    public List<Object> registerRequired()
    {
        return createRequiredList(new Object[] { getGroupDAO(), getScheduleDAO(), getDateRuleDAO(), getPersonDAO(),
                getRecipientDAO(), getOrganizationDAO() });
    }

    @Override
    public int getSystemActiveGroupCount()
    {
        return getGroupDAO().getSystemActiveGroupCount();
    }

    public NotificationService getNotificationService()
    {
        return notificationService;
    }

    public void setNotificationService(NotificationService notificationService)
    {
        this.notificationService = notificationService;
    }

    @Override
    public int getNumberOfCoverages(Person user)
    {
        // Requests page 1 with a page size of 0 and reads only the total count from the returned
        // page.
        return getGroupDAO().getPageOfCoverages(user, user.getOrganization(), null, null, false, false, 1, 0, null, null, true).getTotal();
    }

    @Override
    public Collection<Group> getCoveragesForUser(Person user)
    {
        // Requests page 1 with a page size of -1, sorted by the TEXT[5] field, and returns the
        // coverages on that page.
        return getGroupDAO().getPageOfCoverages(user, user.getOrganization(), null, null, false, false, 1, -1, null,
                TEXT[5], false).getCoverages();
    }

    @Override
    public Collection<Group> getCoveragesForUser(Person user, String group)
    {
        SearchCriteria sc = new HibernateSearchCriteriaImpl();
        SearchCriterion sro = new BasicSearchCriterionImpl();

        // Restricts the same query to coverages whose TEXT[10] field begins with the given text.
        sro.setSearchFieldName(TEXT[10]);
        sro.setOperator(SearchType.BEGINS_WITH);
        sro.setValue(group);
        sc.addSearchCriterion(sro);

        return getGroupDAO().getPageOfCoverages(user, user.getOrganization(), sc, null, false, false, 1, -1, null,
                TEXT[5], false).getCoverages();
    }

    @Override
    public CoveragePage getPageOfCoverages(Person person, Organization org, SearchCriteria searchCriteria,
            Collection<String> selectedIDs, boolean hide1Recipient, boolean view1, int page,
            int pageSize, Comparator<Group> sorter, String sortField)
    {
        return getGroupDAO().getPageOfCoverages(person, org, searchCriteria, selectedIDs, hide1Recipient, view1, page,
                    pageSize, sorter, sortField);
    }

    @Override
    public List<Group> filterCoverages(Organization org, SearchCriteria criteria)
    {
        return getGroupDAO().filterCoverages(org, criteria);
    }

    @Override
    public List<Group> filterCoverages(Organization org, SearchCriteria companyCriteria,
            SearchCriteria coverageCriteria)
    {
        return getGroupDAO().filterCoverages(org, companyCriteria, coverageCriteria);
    }

    @Override
    public boolean isOwnedTeamsEmpty(Group group)
    {
        return getGroupDAO().isOwnedTeamsEmpty(group);
    }

    @Override
    public DeviceTimeframe getDeviceTimeframeByNameAndDevice(String name, Device device)
    {
        return getDateRuleDAO().getDeviceTimeframeByNameAndDevice(name, device);
    }

    @Override
    public RepeatingPattern getRepeatingPattern(long ruleId)
    {
        return getDateRuleDAO().getRepeatingPattern(ruleId);
    }

	@Override
	public boolean checkIfHolidaySchedulesExists(long organizationId) {
		return getGroupDAO().checkIfHolidaySchedulesExists(organizationId);
	}

    @Override
    public int getMaximumWhosOnDutyResults()
    {
        return maximumWhosOnDutyResults;
    }

    public void setMaximumWhosOnDutyResults(int maximumWhosOnDutyResults)
    {
        // Both bounds are inclusive: 1 and 365 are accepted, while 0 or 366 throw and leave the
        // current value as it was.
        if (maximumWhosOnDutyResults < 1 || maximumWhosOnDutyResults > 365)
        {
            throw new IllegalArgumentException(TEXT[15]);
        }

        this.maximumWhosOnDutyResults = maximumWhosOnDutyResults;
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public int getActiveGroupCountByOrg(Organization organization)
    {
        return getGroupDAO().getActiveGroupCountByOrg(organization);
    }

    /**
     * {@inheritDoc}
     *
     * @see GroupService#delinkOneTimeExclusions(CoverageTimeframe)
     */
    @Override
    public void delinkOneTimeExclusions(CoverageTimeframe cs)
    {
        // Iterate through one time exclusions
        for (DateRange exclusion : cs.getOneTimeExclusions())
        {
            // Delegate
            getGroupDAO().delinkOneTimeExclusion(exclusion);
        }
    }
}

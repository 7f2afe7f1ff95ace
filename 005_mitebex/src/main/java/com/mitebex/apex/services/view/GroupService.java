/*
 * Declares the contract for coverages, typed as Group, and for their schedules, typed as
 * CoverageTimeframe. It also covers date rules, repeating patterns, workers, supervisors, vacation
 * replacements and who-is-on-duty queries. A coverage is created from a logged-in person and
 * stored through saveOrUpdateGroup or saveOrUpdateWithSupervisors. Schedules are created from a
 * group by the create...Schedule methods and stored with saveOrUpdateSchedule. Single ids are
 * passed as long or Long, while bulk lookups and deletes take ids as strings, and date strings are
 * turned into Date and DateRange objects by the build methods.
 */
package com.mitebex.apex.services.view;

import com.mitebex.apex.dao.CoveragePage;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.CoverageTimeframeImpl;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRule;
import com.mitebex.apex.model.time.DeviceTimeframe;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacement;

import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface GroupService {

    public Group getCoverage(long id);

    public Group getCoverageByTargetName(Organization organization, String name);
    
    public Group getCoverageByOrgName(long orgId, String name);
    
    public CoverageTimeframeImpl getScheduleByOrgName(long orgId, String name);
    
    /**
     * Each getAll...IDsInOrg method returns only Long ids for one organization id, not loaded
     * objects.
     */
    public Collection<Long> getAllCoverageIDsInOrg(long orgId);
    
    public Collection<Long> getAllScheduleIDsInOrg(long orgId);
    
    public Collection<Long> getAllRecurringScheduleIDsInOrg(long orgId);

    public Collection<Long> getAllHolidayScheduleIDsInOrg(long orgId);
    
    public Collection<Long> getAllDeviceTimeframeRuleIDsInOrg(long orgId);

    /**
     * Takes ids as strings, which matches deleteCoverage(Collection<String>), whereas the single
     * getCoverage lookup takes a long.
     */
    public List<Group> getCoverages(List<String> ids);

    public Collection<Group> getGroupsOfMember(long id);

    public Collection<Group> getGroupsInSite(Site site);

    public Group saveOrUpdateWithSupervisors(Group group, Collection<Person> supervisors);
    
    public Group saveOrUpdateGroup(Group group);
    
    public void persistGroup(Group group);

    public DateRule saveOrUpdateRule(DateRule rule);

    public Set<GroupableRecipient> getWorkersForCategory(String targetName, RecipientCategory recipientCategory);

    /**
     * The group id is a boxed Long here, so the compiler accepts null for it, unlike the primitive
     * long ids used by most other methods.
     */
    public void saveOrUpdateWorkers(Long groupId, List<GroupableRecipient> recipients);

    public void copyExistingGroupTeam(Long groupRecipientId, Team team);

    public Group createCoverage(Person logged);

    public void deleteCoverage(long id);

    public void deleteCoverage(Collection<String> ids);

    public void deleteSchedule(long id);

    public CoverageTimeframe getSchedule(long id);

    public CoverageTimeframe getScheduleByName(String scheduleName);

    public CoverageTimeframe getScheduleInOrgByName(String scheduleName, long orgId);

    public Collection<CoverageTimeframe> getSchedulesByTeam(Team team);

    /**
     * Takes a schedule and its group, and receives the workers in two forms: a String array and a
     * List of strings. It returns a Group.
     */
    public Group saveOrUpdate(CoverageTimeframe coverageTimeframe, Group group, String[] workerIdString, List<String> workers);

    public CoverageTimeframe saveOrUpdateSchedule(CoverageTimeframe coverageTimeframe);

    public CoverageTimeframe attachCoverage(CoverageTimeframe coverageTimeframe);
    
    public void persistCoverage(CoverageTimeframe coverageTimeframe);

    /**
     * Builds a DateRange from the from and to strings. rangeType is a free string rather than an
     * enum, so the compiler does not restrict its values.
     */
    public DateRange buildDateRange(String from, String to, String rangeType);

    /**
     * The two buildDate overloads turn a date string into a Date in an OrgTimeZone. The second
     * overload also takes a boxed Long group id.
     */
    public Date buildDate(String date, OrgTimeZone timeZone);

    public Date buildDate(String date, Long groupId, OrgTimeZone timeZone);

    /**
     * Three overloads build a 24/7 RepeatingPattern: with no arguments, with a TimeZone, or with a
     * TimeZone and a starting Calendar. TimeZone here is the model's location type, not
     * java.util.TimeZone, while Calendar is java.util.Calendar.
     */
    public RepeatingPattern createTwentyFourSevenRecurringRule();
    
    public RepeatingPattern createTwentyFourSevenRecurringRule(TimeZone timeZone);
    
    public RepeatingPattern createTwentyFourSevenRecurringRule(TimeZone timeZone, Calendar startingFrom);
    
    public Calendar createCalendarFromEpoch(TimeZone timeZone);

    public CoverageTimeframe createSingleSchedule(Group group);

    public CoverageTimeframe createRepeatingSchedule(Group group);

    public CoverageTimeframe createDefaultRepeatingSchedule(Group group);
    
    /**
     * This method only tests a schedule; setTwentyFourSevenSchedule below builds one from a group
     * and returns it.
     */
    public boolean isTwentyFourSevenSchedule(CoverageTimeframe schedule);

    public CoverageTimeframe setTwentyFourSevenSchedule(Group group);
    
    public DateRule createGroupDefaultRepeatingRule(TimeZone timeZone);

    public DateRule createRepeatingRule();

    public DateRule getRule(long id);

    public RepeatingPattern getRepeatingPatternByExternalKey(String name, long id);

    /**
     * groupId is a String here, although most other methods pass group ids as long or Long.
     */
    public CoverageTimeframe updateSchedule(DateRule repeatingRule, CoverageTimeframe schedule, String groupId);

    public Collection<Group> getSupervisedCoverages(Person record);

    public Collection<CoverageVacationReplacement> getCoverageVacationReplacements(Person loggedUser);

    public CoverageVacationReplacement getCoverageVacationReplacementById(long id);
    
    /**
     * Provides a second lookup of the same replacement, taking the id as a string instead of a
     * long.
     */
    public CoverageVacationReplacement getCoverageVacationReplacementById(String idString);

    public void saveOrUpdateCoverageVacationReplacement(CoverageVacationReplacement element);

    /**
     * Comes in two forms: one takes schedule and team ids, the other takes already-loaded objects.
     */
    public void setScheduleTeam(long scheduleId, long teamId);
    
    public void setScheduleTeam(CoverageTimeframe schedule, Team team);

    /**
     * The ids are boxed Long, unlike checkIfTargetNameExistsForOrg below, which takes primitive
     * longs.
     */
    public boolean checkIfScheduleNameExists(String scheduleName, Long scheduleId, Long groupId);

    public boolean checkIfTargetNameExistsForOrg(String targetName, long organizationId, long groupId);

    public void deleteCoverageObserver(long supervisedCoverageId, long id);

    public void deleteCoverageSupervisor(long coverageId, long worker);

    /**
     * Unlike the two single-removal methods above, this one takes its removals as a set of strings
     * and returns a boolean.
     */
    public boolean deleteCoverageSupervisors(long id, Set<String> removals);

    /**
     * Results are keyed by DateRange, with a list of Group for each range, drawn from the group
     * ids given as strings.
     */
    public Map<DateRange, List<Group>> getWhosOnDuty(List<String> groupIds, Collection<DateRange> dateRanges);

    public int getSystemActiveGroupCount();

    public int getNumberOfCoverages(Person person);

    public Collection<Group> getCoveragesForUser(Person person);

    public Collection<Group> getCoveragesForUser(Person person, String name);

    /**
     * Paging takes the showInactive and managedScope flags, org ids as strings, and ints for page
     * number and size. Unlike getPageofDynamicTeams, it has no ascending flag, only a comparator
     * and a sort field.
     */
    public CoveragePage getPageOfCoverages(Person person, Organization organization, SearchCriteria searchCriteria, Collection<String> scopedOrgs, boolean showInactive, boolean managedScope,
            int pageNumber, int itemsPerPage, Comparator<Group> comparator, String sortField);

    public List<Group> filterCoverages(Organization organization, SearchCriteria searchCriteria);
    
    /**
     * This overload adds a second SearchCriteria, named securitySearch, beside the main criteria.
     */
    public List<Group> filterCoverages(Organization organization, SearchCriteria searchCriteria, SearchCriteria securitySearch);

    public boolean isOwnedTeamsEmpty(Group coverage);

    public DeviceTimeframe getDeviceTimeframeByNameAndDevice(String scheduleName, Device device);

    public RepeatingPattern getRepeatingPattern(long id);

    public CoverageTimeframe createDefaultHolidaySchedule(Group group);

    public boolean checkIfHolidaySchedulesExists(long groupId);

    public int getMaximumWhosOnDutyResults();
    
    public int getActiveGroupCountByOrg(Organization organization);

    public void delinkOneTimeExclusions(CoverageTimeframe schedule);

}

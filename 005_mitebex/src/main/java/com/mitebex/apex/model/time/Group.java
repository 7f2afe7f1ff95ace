package com.mitebex.apex.model.time;

import com.mitebex.apex.model.AuditableModelObject;
import com.mitebex.apex.model.CoverageStatus;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.SupervisableTeam;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacement;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The TimeZone parameters in this interface are the model's location TimeZone, not
 * java.util.TimeZone. getTimezone and setTimezone use OrgTimeZone instead.
 */
public interface Group extends GroupableRecipient, Cloneable, SupervisableTeam, AuditableModelObject {
    boolean validCoverage();

    Set<CoverageTimeframe> getSchedules();

    CoverageTimeframe getFirstSchedule();

    CoverageTimeframe getScheduleById(long id);

    CoverageTimeframe getScheduleByName(String name);

    Set<CoverageTimeframe> getSchedulesByTeam(Team workerTeam);

    /**
     * Associates a timeframe with an existing worker team in the coverage.  Can also be used to set the timeframe to
     * null, dissolving the association.
     * @param coverageTimeframe a valid schedule
     * @param workerTeam a valid worker team or null to make this a normal schedule.
     * @throws com.mitebex.apex.exceptions.TelviRoTimeframeException if you try to assign a timeframe to a team that does not exist.
     */
	void setWorkerTeamToSchedule(CoverageTimeframe coverageTimeframe, Team workerTeam);


    /**
     * NON-FOLLOW THE SUN COVERAGE ONLY
     *
     * Coalesce all schedules onto a single dayInSchedule for the given date.
     * @return the collapsed schedule.
     */
    CoverageTimeframe getCoalescedScheduleForDayOf(Date day);

    /**
     * NON-FOLLOW THE SUN COVERAGE ONLY
     *
     * Coalesce all schedules onto a single dayInSchedule for the given date.
     * relative to the given timezone.
     * @return the collapsed schedule.
     */
    CoverageTimeframe getCoalescedScheduleForDayOf(Date day, TimeZone tz);

    /**
     * FOLLOW THE SUN COVERAGE ONLY
     *
     * We get a weekly result set.
     *
     * A set of schedules will be returned.
     *
     */
    Set<CoverageTimeframe> getSchedulesForWeekOf(Date currentDate);

    /**
     * FOLLOW THE SUN COVERAGE ONLY
     *
     * We get a weekly result set, relative to the given timezone.
     *
     * A set of schedules will be returned.
     *
     */
    Set<CoverageTimeframe> getSchedulesForWeekOf(Date currentDate, TimeZone tz);

    /**
     * FOLLOW THE SUN COVERAGE ONLY
     *
     * We get a weekly result set, relative to the given timezone. We can
     * determine if we include holidays or not.
     *
     */
    Set<CoverageTimeframe> getSchedulesForWeekOf(Date currentDate, TimeZone tz, boolean includeHolidays);

    /**
     * FOLLOW THE SUN COVERAGE ONLY
     *
     * Same as in the above method, but these returns as monthly result set.
     *
     */
    Set<CoverageTimeframe> getSchedulesForMonthOf(Date currentDate);

    /**
     * FOLLOW THE SUN COVERAGE ONLY
     *
     * Same as in the above method, but these are relative to the given timezone.
     *
     */
    Set<CoverageTimeframe> getSchedulesForMonthOf(Date currentDate, TimeZone tz);

    /**
     * NON-FOLLOW THE SUN COVERAGE ONLY
     *
     * Same as in the above method, but this returns a monthly result set,
     * coalesced and separated into a list of daily schedule sets.
     */
    List<Set<CoverageTimeframe>> getCoalescedDailySchedulesForMonthOf(Date currentDate);

    /**
     * NON-FOLLOW THE SUN COVERAGE ONLY
     *
     * Same as in the above method, but with timezones in mind.
     */
    List<Set<CoverageTimeframe>> getCoalescedDailySchedulesForMonthOf(Date currentDate, TimeZone tz);


    void setSchedules(Set<CoverageTimeframe> coalescedtimeframe);

    /**
     * Adds a timeframe, which should already have its target set to this coverage.
     */
    void addSchedule(CoverageTimeframe coalescedtimeframe);

    boolean hasSchedule(CoverageTimeframe schedule);

    void removeSchedule(CoverageTimeframe coalescedtimeframe);

    void removeSchedule(long scheduleId);

    String getDescription();

    void setDescription(String description);

    CoverageStatus getStatus();

    void setStatus(CoverageStatus status);


    boolean isComplete();

    void setComplete(boolean complete);

    /**
     * Runs the completeness test on this coverage, given its current set of properties.
     */
    void checkCompleteness();

    Set<Team> getOwnedTeams();

    /**
	 * Returns only those owned teams visible to the user.
	 */
    Set<Team> getVisibleOwnedTeams();

    void setOwnedTeams(Set<Team> ownedTeams);

    void addOwnedTeam(Team ownedTeam);

    void removeOwnedTeam(Team ownedTeam);

    boolean hasOwnedTeam(Team ownedTeam);

    boolean hasSchedules(Team workerTeam);

    /**
     * Eliminates duplicates while dynamically traversing the worker graph.
     */
    boolean hasWorker(GroupableRecipient worker);

    Collection<GroupableRecipient> getWorkers();

    /**
     * Returns whether this worker has had all of their workers explicitly traversed
     *
     * @return boolean
     */
    boolean hasWorkerTraversed(GroupableRecipient worker);


    Set<CoverageVacationReplacement> getVacationReplacements();

    void setVacationReplacements(Set<CoverageVacationReplacement> users);

    void addVacationReplacement(CoverageVacationReplacement user);

    void removeVacationReplacement(CoverageVacationReplacement user);

    boolean hasVacationReplacement(CoverageVacationReplacement cvr);



    /**
     * get all the coverages that intermediate users belongTo indirectly
     * eliminate duplicates, and if two coverages have same id, keep the source for both sides
     */
    Map<Group, Group> getCoveragesIIndirectlyBelongTo(Person gsr);

    /**
     * Returns the timezone that this coverage is associated with.
     */
    OrgTimeZone getTimezone();

    /**
     * Sets the timezone that this coverage is associated with.
     */
    void setTimezone(OrgTimeZone timezone);
    
    /**
     * Replaces the existing timezone with the one which is passed in.
     * Also goes through all the timeframes on this schedule and changes each
     * ones timezone appropriately (so they will be displayed in the same way)
     */
    void changeTimezone(OrgTimeZone timezone);

    /**
     * For Personal Devices and Follow the Coverages, the "Don't Use this coverage's device while its on" will
     * translate into a useEmergencyDevice setting of false.
     */
    boolean isUseEmergencyDevice();

    /**
     * For Personal Devices and Follow the Coverages, the "Don't Use this coverage's device while its on" will
     * translate into a useEmergencyDevice setting of false.
     */
    void setUseEmergencyDevice(boolean useEmergencyDevice);

    /**
     * When true, a FTC that contains person X will never reach person X twice via this ftc config.  The algo used to
     * accomplish uniqueness is not guaranteed to run in a specific amount of time.
     */
    boolean isAllowedDuplicates();

    /**
     * When set true, a FTC that contains person X will never reach person X twice via this ftc config.
     */
    void setAllowedDuplicates(boolean allowedDuplicates);

    /**
     * Redeclared public so callers holding a Group can clone without casting, since Object.clone
     * is protected.
     */
    Object clone();
    
    /**
     * Creates, adds and returns a new one-time schedule.
     * 
     * Should call sortSchedules after calling this method
     * 
     * @param timezone -- timezone id of the schedule
     * @param start -- start date, assumed to be in the schedules timezone
     * @param end -- end date, assumed to be in the schedules timezone
     */
    CoverageTimeframe addOneTimeSchedule(String timezone, String start, String end);
    
    void removeOneTimeSchedule(CoverageTimeframe schedule);

    String getTimeframesXML();

    String getTimeframesXML(boolean checkHolidays);
    
    /**
     * Checks to see if there is anyone in this coverage in the given date range.
     * 
     * @param dateRange -- datetimes must be GMT
     * @return true if a shift exists in the given range (including on its borders)
     */
    boolean hasShiftsInRange(DateRange dateRange);
    
    /**
     * Checks to see if there are any team members to be covered.
     * 
     * @return true if there are team members
     */
    boolean hasTeamMembers();

	/**
	 * Removes the one time shifts in the collapsed date ranges. This is used
	 * to clean on-call overrides.
	 */
	void removeOneTimeShifts(Set<DateRange> collapsedDateRanges);
        
	/**
	 * The public modifiers here are already implied for interface methods and change nothing.
	 */
	public Site getSite();

	public void setSite(Site site);

	public void removeAssociations();
	
	public boolean isAllRolesObserve();
	public void setAllRolesObserve(boolean allRolesObserve);

}

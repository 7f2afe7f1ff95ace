package com.mitebex.apex.model.time;

import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.foundation.xml.XMLable;

import java.util.Date;
import java.util.Set;
import java.util.SortedSet;

/**
 * The Timeframe interface is the definition of a simple implementation of
 * the requirement. The class provides a means to determine the start and end
 * date by following a simple set of rules that encompasses a date and time of
 * day.
 * <p>
 * The date of the current time frame performs its comparison against the start
 * and end date of the timeframe to determine out of coverage.
 *
 */
public interface Timeframe extends XMLable, Cloneable
{

	/**
	 * Retrieves the ID.
	 */
	public long getId();

	/**
	 * Sets the Id.
	 */
	public void setId(long id);


    /**
     * Get the user given name of the time frame.
     *
     * @return String - The name of the time frame.
     */
    public String getName();

    /**
     * Set the name of the time frame.
     *
     * @param name String The name the time frame.
     */
    public void setName(String name);

    	/**
	 * @return the time zone of this timeframe
	 */
    public OrgTimeZone getTimeZone();
    /**
     * Set the time zone to be applied to the rules.
     *
     * @param zone TimeZone The zone to apply to the rules.
     */
    public void setTimeZone(OrgTimeZone zone);

    /**
     * This is declared separately from setTimeZone. How existing rule times are treated is left to
     * each implementation.
     */
    public void changeTimeZone(OrgTimeZone zone);

    /**
     * Defined the rule container that is used to follow the rules for
     * determining coverage.
     *
     * @param rules The defined set of rules
     */
    public void setRules(DateRuleContainer rules);

    /**
     * Retrieve the rule container that contains the rules used to determine
     * coverage times.
     *
     * @return DateRuleContainer The set of rules.
     */
    public DateRuleContainer getRules();

    /**
     * Retrieves the set of included time rules.
     *
     * @return Set<DateRule> - The set of time rules for this object.
     */
    public Set<DateRule> getIncludedRules();


    /**
     * Sets the included date rules for this timeframe or makes an add call for each
	 * rule in the list.
     *
	 * @param dateRules Set<DateRule> The date rules for this resource or is a replacement
	 * 					of the existing date rules
     */
    public void setIncludedRules(Set<DateRule> dateRules);

    /**
     * Adds the specified rule to the set of included rules.
     *
     * @param rule DateRule The rule to add to the included list.
     */
    public void addIncludeRule(DateRule rule);

    /**
     * Removes the specified rule from the set of included rules.
     *
     * @param rule DateRule The rule to remove from the included list.
     */
    public void removeIncludeRule(DateRule rule);

    /**
     * Determines if the specified rule is contained in the set of included rules.
     *
     * @param rule DateRule - The rule to look for.
     * @return true if the rule is found; false otherwise.
     */
    public boolean hasInclusiveRule(DateRule rule);

    /**
     * Determines if a date rule with the specified dbId exists.
     * @param dbId The dbid of the rule to look for.
     * @return true if the rule with the specified id is found; false otherwise.
     */
    public boolean hasInclusiveRuleById(long dbId);

    /**
     * Retrieves the set of excluded time rules.
     *
     * @return Set<DateRule> - The set of excluded time rules.
     */
    public Set<DateRule> getExcludedRules();

    /**
     * Sets the excluded date rules for this timeframe or makes an add call for each
	 * rule in the list.
     *
	 * @param dateRules Set<DateRule> The date rules for this resource.
     */
    public void setExcludedRules(Set<DateRule> dateRules);

    /**
     * Adds the specified rule to the set of exclusive rules.
     *
     * @param rule DateRule The rule to add to the exclusive list.
     */
    public void addExcludeRule(DateRule rule);

    /**
     * Removes the specified rule from the set of exclusive rules.
     *
     * @param rule DateRule The rule to remove from the exclusive list.
     */
    public void removeExcludeRule(DateRule rule);

    /**
     * Determines if the specified date rule is contained in the set of exclusive rules.
     *
     * @param rule DateRule - The rule to look for.
     * @return true if the rule is found; false otherwise.
     */
    public boolean hasExclusiveRule(DateRule rule);

    /**
     * Determines if a date rule with the specified dbId exists.
     * @param dbId The dbid of the rule to look for.
     * @return true if the rule with the specified id is found; false otherwise.
     */
    public boolean hasExclusiveRuleById(long dbId);

    /**
     * Add a new exclude range to the exclude rules.
     *
     * @param dateRange DateRange The date range to exclude.
     */
    public void addExcludeDateRange(DateRange dateRange);

   /**
     * Get the global start date.
     *
     * @return Date the date indicating the beginning of this timeframe.
     */
	public Date getStartDate();

    /**
     * Get the global start date only to the hour.
     *
     * @return long The global start date only to hours.
     */
    public long getStartDateHour();

	/**
	 * Set the global start date to the specified value.
	 *
     * @param globalStartDate Date the date for the beginning of this timeframe.
	 */
	public void setStartDate(Date globalStartDate);

	/**
	 * Get the global end date.
	 *
	 * @return Date globalEndDate The date indicating the end of this timeframe.
	 */
	public Date getEndDate();


    /**
     * Get the global end date only to the hour.
     *
     * @return long The global end date only to hours.
     */
    public long getEndDateHour();

    /**
     * Get the duration in milliseconds of this timeframe.
     *
     * @return long The duration of this time frame in milliseconds.
     */
    public long getDuration();

    /**
     * Get the duration only to the hour.
     *
     * @return long The duration of this time frame only to hours.
     */
    public long getDurationHours();

    /**
	 * Set the global end date to the specified value.
	 *
     * @param globalEndDate Date the date for the end of this timeframe.
	 */
	public void setEndDate(Date globalEndDate);

	/**
	 * Get the set of date ranges (with both start & end dates) between the specified
	 * dates based on the information in this object.
	 * <p>
	 * If the original object is a repeating set of events, then each returned DateRange
	 * object should be the instance of the repeating set of events.
	 *
	 * @return SortedSet<DateRange> The date ranges defined for this timeframe.
	 * @param startTime Date The start date time for the range of dates to get.
	 * @param endTime Date The end date time for the range of dates to get.
	 */
    public SortedSet<DateRange> getDateRanges(Date startTime, Date endTime);

	 /**
	 * Get the set of date ranges based on the period specified by the start & end dates.
	 * The period is defined as the difference between the start time and end time.
	 * <p>
	 * When the period (as indicated by the start and end times) span more than one
	 * time range, then only the date range returned will be that which includes the
	 * start time.
	 * <p>
	 * If the period indicated by the start & end times falls outside of any of the
	 * time ranges, then an empty collection will be returned.
	 *
	 * @return SortedSet<DateRange> The date ranges defined for this timeframe for this period.
	 */
	public SortedSet<DateRange> getPeriodDateRanges();

    /**
    * Get the set of date ranges (with both start & end dates) based on the period
    * specified by the start & end dates. This method returns date ranges just like getPeriodDateRanges
    * except if the the period spans more than 1 date range, then the time between date ranges (the gaps) are
    * returned as date ranges for times for which no coverage is expected by the time frame.
    * <p>
    * The period is defined as the difference between the start time and end time. The same
    * rules are followed for determining coverage for a date range as in getPeriodDateRanges.
    *
    * @return SortedSet<DateRange> The date ranges defined for this timeframe for this period including gaps.
    */
    public SortedSet<DateRange> getPeriodDateRangesWithGaps();

    /**
     * The daily counterpart of getPeriodDateRangesWithGaps. Like it, it takes no arguments and
     * works on the period given by this timeframe's start and end dates.
     */
    public SortedSet<DateRange> getDailyPeriodDateRangesWithGaps();

	/**
	 * Determines if the current timeframe contains any shift that is in any portion during
	 * the specified period.
	 *
	 * @param startTime Date The start date time for the range of dates to get.
	 * @param endTime Date The end date time for the range of dates to get.
	 * @return boolean True if a shift is scheduled during a portion of this period
	 */
	public boolean hasShiftInRange(Date startTime, Date endTime);

	/**
	 * Determines if the specified time is within this schedule.
	 */
	public boolean inSchedule(Date currentTime);

    /**
     * Checks by DateRange rather than by DateRule, unlike hasExclusiveRule.
     */
    public boolean hasExclusiveDateRange(DateRange range);

	/**
	 * Gets the first shift when a timeFrame starts to be active.
	 * Return null when no shift starts.
	 */
	public DateRange getFirstShift(Date queryTime);

	/**
	 * Gets the next shift that will be active after a certain date.
	 */
	public DateRange getNextShift(Date queryTime);

	/**
	 * Returns what date's rule will be active after this date.
	 *
	 * @param currentTime Date the date that it will be active after
	 * @return Date The date that the rule will be active again
	 */
	public Date getNextActiveTimeframe(Date currentTime);

	/**
	 * Returns what date's rule was active before this date.
	 *
	 * @return Date The date that the rule was previously active
	 */
	public Date getPreviousActiveTimeframe(Date currentTime);

	/**
	 * Gets the end of the timeframe active at the specified time.
	 */
	public Date getEndOfCurrentTimeframe(Date currentTime);

    /**
	 * Checks if we are in the middle of a shift at time currentTime.
	 *
     * @param currentTime Date
	 * @return Return true if any schedule exists at this time, else return false
	 */
    public boolean isActive(Date currentTime);

	/**
	 * Checks if the timeframe has a shift on the day of currentTime
	 *
     * @param currentTime Date
	 * @return Return true if any schedule exists during the day, else return false
	 */
    public boolean hasShiftOnDayOf(Date currentTime);

    /**
     * Works on the ranges passed in rather than on this timeframe's own period.
     * getDateRangesWithGapsAndDST is the variant that also takes a time zone.
     */
    public SortedSet<DateRange> getDateRangesWithGaps(SortedSet<DateRange> ranges);

    /**
	 * Gets the out of coverage time of a resource between the specified
	 * start and end times.
	 *
	 * @param currentTime - The starting date and time to start determining
	 * 						the out of coverage time from.
	 * @param endTime - The ending date and time to use when determining
	 * 					the out of coverage time.
	 * @return Date - The out of coverage time between the start time and the end time.
	 */
	public Date getOutOfCoverageTime(Date currentTime, Date endTime);


	/**
	 * The same as {@link #getOutOfCoverageTime(Date, Date)} except that it
	 * uses the inverse to determine the time in coverage.
	 */
	public Date getInCoverageTime(Date currentTime, Date endTime);

    /**
     * SubscriptionTimeframeImpl.clone calls clone on this result, so it must be non-null for such
     * timeframes to be cloned.
     */
    public DateRange getDateRange();

	/**
     * Gets the specified date ranges with gaps, taking the time zone into account.
     *
     * @return SortedSet<DateRange>
     */
    public SortedSet<DateRange> getDateRangesWithGapsAndDST(SortedSet<DateRange> ranges, TimeZone timeZone, boolean includeStart);

}

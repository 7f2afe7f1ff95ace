package com.mitebex.apex.model.time;

import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.model.TelviRoModelObject;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.foundation.utility.JDOMUtility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.WeakHashMap;

import org.apache.log4j.Logger;
import org.jdom.Document;
import org.jdom.Element;

/**
 * Base implementation of a timeframe, backed by a container of inclusive and exclusive date rules.
 *
 * <p/>
 */

public abstract class TimeframeImpl extends TelviRoModelObject implements Timeframe {

    /**
     * Orders timeframes by name, ignoring case.
     */
    public static class DefaultTimeframeImplComparator implements Comparator<TimeframeImpl> {
        @Override
        public int compare(final TimeframeImpl timeframe1, final TimeframeImpl timeframe2) {
            // A null argument raises ClassCastException rather than NullPointerException.
            if (timeframe1 != null && timeframe2 != null) {
                // Names are compared without regard to case, so "Day" and "day" order as equal.
                return timeframe1.getName().compareToIgnoreCase(timeframe2.getName());
            }
            throw new ClassCastException("Cannot compare to NULL Yimeframe.");
        }
    }

    protected final DateRangeNormalizer normalizer = DateRangeNormalizerImpl.getInstance();
    private long id;
    private String name;
    private OrgTimeZone timeZone;
    private DateRange dateRange;
    private DateRuleContainer rules;

    /** Map of cached period date ranges based on starting date range
     */
    private WeakHashMap<DateRange, SortedSet<DateRange>> cachedPeriodDateRanges;

    private static final Logger logger = Logger.getLogger(TimeframeImpl.class);

    /**
     * @return id
     */
    @Override
	public long getId() {
        return id;
    }

    /**
     * @param id set the id of this <code>Timeframe</code>
     */
    @Override
	public void setId(final long id) {
        this.id = id;
    }

    /**
     * @return name of this <code>Timeframe</code>
     */
    @Override
	public String getName() {
        return name;
    }

    /**
     * @param fName the name of this <code>Timeframe</code>
     * @throws com.mitebex.apex.exceptions.TelviRoInvalidArgumentException will be thrown if the name is
     *         longer than 100 chars or does not match the allowed pattern
     */
    @Override
	public void setName(final String fName) {
        // Allows up to 100 characters. The pattern [^|]+ matches one or more characters other than
        // '|'.
        checkLength("Name", fName, null, 100);
        checkRegex("Name", fName, "[^|]+");
        this.name = fName;
    }

    /**
     * @return timezone of this schedule
     */
    @Override
	public OrgTimeZone getTimeZone() {
        return timeZone;
    }

    /**
     * If setTimeZone is called with OrgTimeZone, the rules are not going to get updated with correct timezone
     *
     * @param timeZone the timezone of this schedule
     */
    @Override
	public void setTimeZone(final OrgTimeZone timeZone) {
        this.timeZone = timeZone;
        cachedPeriodDateRanges = null;
    }

    /**
     * If timezone is changed in timeframe, make sure all the children had the correct timezone
     *
     * @param timeZone the timezone of this schedule
     */
    @Override
	public void changeTimeZone(final OrgTimeZone timeZone) {
        this.timeZone = timeZone;
        cachedPeriodDateRanges = null;
        // Unlike setTimeZone, this also pushes the zone into the rules. timeZone must be non-null.
        getRules().setTimeZone(timeZone.getTimeZone());
    }

    /**
     * Returns the tree structure of the rules container. This property is lazily initialized so calling this method
     * will always return a valid tree structure (early accesses will create the tree if it doesn't already exist).
     *
     * @return the rules of this schedule
     * @see #setRules(DateRuleContainer)
     */
    @Override
	public DateRuleContainer getRules() {
        if (rules == null) {
            this.rules = new DateRuleContainer();
        }
        return rules;
    }

    /**
     * Set the tree structure of rules associated with this schedule. Client code may also call this to overlay
     * an existing tree structure that was obtained and optionally modified through a call to {@link #getRules()}.
     *
     * @param rules the rules of this schedule
     */
    @Override
	public void setRules(final DateRuleContainer rules) {
        this.rules = rules;
        cachedPeriodDateRanges = null;
    }

    /**
     * If there is no dateRange created yet, creates a dateRange
     *
     * @return the date range of this schedule
     */
    @Override
	public DateRange getDateRange() {
        if (dateRange == null) {
            dateRange = new DateRangeImpl();

        }
        return dateRange;
    }

    /**
     * @param dateRange the date range of this schedule
     */
    public void setDateRange(final DateRange dateRange) {
        this.dateRange = dateRange;
    }

    /**
     * @return included rules of this <code>Timeframe</code>
     */
    @Override
	public Set<DateRule> getIncludedRules() {
        return getRules().getInclusiveRules();
    }

    /**
     * @param include included rules of this <code>Timeframe</code>
     */
    @Override
	public void setIncludedRules(final Set<DateRule> include) {
        // Copies into a new TreeSet so later changes to the caller's set do not reach the
        // container. The copy is ordered by the rules' natural ordering.
        getRules().setInclusiveRules(new TreeSet<DateRule>(include));
        cachedPeriodDateRanges = null;
    }

    /**
     * Removes all include rules of this <code>Timeframe</code>
     */
    public void purgeIncludedRules() {
        cachedPeriodDateRanges = null;
        if (getIncludedRules() != null) {
            // Removal goes through the iterator, so the set can be emptied while it is being
            // walked.
            final Iterator<DateRule> iter = getIncludedRules().iterator();
            while (iter.hasNext()) {
                iter.next();
                iter.remove();
            }
        }
    }

    /**
     * Removes all exclude rules of this <code>Timeframe</code>
     */
    public void purgeExcludedRules() {
        cachedPeriodDateRanges = null;
        if (getExcludedRules() != null) {
            final Iterator<DateRule> iter = getExcludedRules().iterator();
            while (iter.hasNext()) {
                iter.next();
                iter.remove();
            }
        }
    }

     /** {@inheritDoc} */
    @Override
	public void addIncludeRule(final DateRule includeRule) {
        getRules().addInclusiveRule(includeRule);
        cachedPeriodDateRanges = null;
    }

     /** {@inheritDoc} */
    @Override
	public void removeIncludeRule(final DateRule includeRule) {
        getRules().removeInclusiveRule(includeRule);
        cachedPeriodDateRanges = null;
    }

    /** {@inheritDoc} */
    @Override
	public boolean hasInclusiveRule(final DateRule includeRule) {
        return getRules().hasInclusiveRule(includeRule);
    }

    /** {@inheritDoc} */
    @Override
	public boolean hasInclusiveRuleById(final long inclusiveRuleId) {
        return getRules().hasInclusiveRuleById(inclusiveRuleId);
    }

    /**
     * @return exclude rules of this <code>Timeframe</code>
     */
    @Override
	public Set<DateRule> getExcludedRules() {
        return getRules().getExclusiveRules();
    }

    /**
     * @param exclude exclude the rules for this <code>Timeframe</code>
     */
    @Override
	public void setExcludedRules(final Set<DateRule> exclude) {
        // Copies into a new TreeSet so later changes to the caller's set do not reach the
        // container.
        getRules().setExclusiveRules(new TreeSet<DateRule>(exclude));
        cachedPeriodDateRanges = null;
    }

    /**
     * @param excludeRule is the exclude rule for this <code>Timeframe</code>
     */
    @Override
	public void addExcludeRule(final DateRule excludeRule) {
        getRules().addExclusiveRule(excludeRule);
        cachedPeriodDateRanges = null;
    }

     /** {@inheritDoc} */
    @Override
	public void removeExcludeRule(final DateRule excludeRule) {
        getRules().removeExclusiveRule(excludeRule);
        cachedPeriodDateRanges = null;
    }

    /**
     * @param exclusiveRule the rule to look for
     * @return true if the rule is an exclusive rule of this schedule
     */
    @Override
	public boolean hasExclusiveRule(final DateRule exclusiveRule) {
        return getRules().hasExclusiveRule(exclusiveRule);
    }

    /**
     * @param exclusiveRuleId the id of the rule to look for
     * @return true if an exclusive rule with this id exists
     */
    @Override
	public boolean hasExclusiveRuleById(final long exclusiveRuleId) {
        return getRules().hasExclusiveRuleById(exclusiveRuleId);
    }

    /**
     * @param range The range you want to exclude
     */
    @Override
	public void addExcludeDateRange(final DateRange range) {
        cachedPeriodDateRanges = null;
        // Every DateRangeCollection among the exclusive rules receives the range; a new collection
        // is created only when none exists.
        final Set<DateRule> rules = this.getExcludedRules();
        boolean hasDateRangeCollection = false;
        DateRangeCollection rangeCollection;

        for (final DateRule rule : rules) {
            if (rule instanceof DateRangeCollection) {
                hasDateRangeCollection = true;
                rangeCollection = (DateRangeCollection) rule;
                rangeCollection.addDateRange(range);
            }
        }

        if (!hasDateRangeCollection) {
            rangeCollection = new DateRangeCollection();
            rangeCollection.addDateRange(range);

            this.addExcludeRule(rangeCollection);
        }
    }

    /**
     * @return start date of this range
     */
    @Override
	public Date getStartDate() {
        return getDateRange().getStartDate();
    }

     /** {@inheritDoc} */
    @Override
	public long getStartDateHour() {
        // Whole hours since the epoch by integer division: 7,200,000 ms gives 2, and 7,199,999 ms
        // gives 1.
        return getStartDate().getTime() / 3600000L;
    }

     /** {@inheritDoc} */
    @Override
	public void setStartDate(final Date startDate) {
        getDateRange().setStartDate(startDate);
    }

    /**
     * @return end date of this range
     */
    @Override
	public Date getEndDate() {
        return getDateRange().getEndDate();
    }

     /** {@inheritDoc} */
    @Override
	public long getEndDateHour() {
        return getEndDate().getTime() / 3600000L;
    }

     /** {@inheritDoc} */
    @Override
	public void setEndDate(final Date endDate) {
        getDateRange().setEndDate(endDate);
    }

    /**
     * @return duration for this schedule
     */
    @Override
	public long getDuration() {
        return getEndDate().getTime() - getStartDate().getTime();
    }

    /**
     * @return hour duration for this schedule
     */
    @Override
	public long getDurationHours() {
        // Partial hours are truncated, so a 90-minute duration gives 1.
        return getDuration() / 3600000L;
    }

    /**
     * @param lowDate the start date for this search
     * @param highDate the end date for this search
     * @return set of date ranges
     */
    @Override
	public SortedSet<DateRange> getDateRanges(final Date lowDate, final Date highDate) {
    	// Wraps the two bounds into one range for the rules container.
    	DateRange checkRange  = new DateRangeImpl();
    	checkRange.setStartDate(lowDate);
    	checkRange.setEndDate(highDate);
    	return getRules().getDateRanges(checkRange);
    }

    /**
     * @param threshold is the date to compare with
     * @return time frame within given month
     */
    public TimeframeImpl getTimeframeForMonthOf(final Date threshold) {
        return getTimeframeForMonthOf(threshold, this.getTimeZone().getTimeZone());
    }

    /**
     * @param threshold is the date to compare with
     * @param timeZone is the time zone for the date to compare
     * @return time frame within given month
     */
    public TimeframeImpl getTimeframeForMonthOf(final Date threshold, final TimeZone timeZone) {
        if (null == threshold) {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_DATE_SER));
        }

        final Calendar now = Calendar.getInstance();
        now.setTimeZone(timeZone);
        now.setTime(threshold);

        final int lastDayOfMonth = now.getActualMaximum(Calendar.DAY_OF_MONTH);
        final Calendar startOfMonth = (Calendar) now.clone();
        startOfMonth.set(Calendar.DAY_OF_MONTH, 1);
        startOfMonth.set(Calendar.HOUR_OF_DAY, 0);
        startOfMonth.set(Calendar.MINUTE, 0);
        startOfMonth.set(Calendar.SECOND, 0);
        startOfMonth.set(Calendar.MILLISECOND, 0);
        final Calendar endOfMonth = (Calendar) now.clone();
        // Setting the last day and then adding one day lets Calendar roll into the next month and,
        // after December, into the next year. The end is exclusive: the result runs from day 1 at
        // 00:00 to day 1 of the following month at 00:00.
        endOfMonth.set(Calendar.DAY_OF_MONTH, lastDayOfMonth);
        endOfMonth.add(Calendar.DAY_OF_MONTH, 1);
        endOfMonth.set(Calendar.HOUR_OF_DAY, 0);
        endOfMonth.set(Calendar.MINUTE, 0);
        endOfMonth.set(Calendar.SECOND, 0);
        endOfMonth.set(Calendar.MILLISECOND, 0);
        return this.getTimeframeForRange(startOfMonth.getTime(), endOfMonth.getTime());
    }

    /**
     * @param threshold is the date to compare with
     * @return timeframe with given week
     */
    public TimeframeImpl getTimeframeForWeekOf(final Date threshold) {
        return getTimeframeForWeekOf(threshold, getTimeZone().getTimeZone());
    }

    /**
     * @param threshold is the date to compare with
     * @return timeframe with given week for a given time zone
     */
    public TimeframeImpl getTimeframeForWeekOf(final Date threshold, final TimeZone timeZone) {
        if (null == threshold) {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_DATE_SER));
        }

        final Calendar now = Calendar.getInstance();
        now.setTimeZone(timeZone);
        now.setTime(threshold);

        // The first day of the week comes from the default locale, since the calendar was created
        // without one. It may be Sunday or Monday.
        final int weekStartDay = now.getFirstDayOfWeek();
        final int weekEndDay = weekStartDay + 6; // Get the last day by adding 6 days to the first in order to get the
        // proper rollover of month (if applicable)
        final Calendar startOfWeek = (Calendar) now.clone();
        startOfWeek.set(Calendar.DAY_OF_WEEK, weekStartDay);
        startOfWeek.set(Calendar.HOUR_OF_DAY, 0);
        startOfWeek.set(Calendar.MINUTE, 0);
        startOfWeek.set(Calendar.SECOND, 0);
        startOfWeek.set(Calendar.MILLISECOND, 0);
        final Calendar endOfWeek = (Calendar) now.clone();
        // Start and end are both midnights seven days apart. The end falls on the day after the
        // week's last day and is exclusive.
        endOfWeek.set(Calendar.DAY_OF_WEEK, weekEndDay);
        endOfWeek.add(Calendar.DAY_OF_WEEK, 1);
        endOfWeek.set(Calendar.HOUR_OF_DAY, 0);
        endOfWeek.set(Calendar.MINUTE, 0);
        endOfWeek.set(Calendar.SECOND, 0);
        endOfWeek.set(Calendar.MILLISECOND, 0);
        return getTimeframeForRange(startOfWeek.getTime(), endOfWeek.getTime());
    }

    /**
     * @param threshold is the date to compare with
     * @return timeframe for the given day, or null if there is no shift on that day
     */
	public TimeframeImpl getTimeframeForDayOf(final Date threshold) {
       return getTimeframeForDayOf(threshold, getTimeZone().getTimeZone());
    }

    /**
     * @param threshold is the date to compare with
     * @param timeZone is the time zone for the date to compare
     * @return timeframe for the given day, or null if there is no shift on that day
     */
	public TimeframeImpl getTimeframeForDayOf(final Date threshold, final TimeZone timeZone) {
        if (null == threshold) {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_DATE_SER));
        }

        final Calendar startOfDay = Calendar.getInstance();
        startOfDay.setTimeZone(timeZone);
        startOfDay.setTime(threshold);
        startOfDay.set(Calendar.HOUR_OF_DAY, 0);
        startOfDay.set(Calendar.MINUTE, 0);
        startOfDay.set(Calendar.SECOND, 0);
        startOfDay.set(Calendar.MILLISECOND, 0);
        final Calendar endOfDay = (Calendar) startOfDay.clone();
        // Adding a calendar day rather than 24 hours keeps the end at the next midnight, so a
        // daylight-saving day spans 23 or 25 hours.
        endOfDay.add(Calendar.DAY_OF_MONTH, 1);
        // Returns null when the day has no shift, unlike the week and month variants, which always
        // build a timeframe.
        if (this.hasShiftInRange(startOfDay.getTime(), endOfDay.getTime())) {
             return this.getTimeframeForRange(startOfDay.getTime(), endOfDay.getTime());
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
	public boolean hasShiftOnDayOf(final Date threshold) {
        if (null == threshold) {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_DATE_SER));
        }

        // Day bounds here follow the JVM default time zone rather than the timeframe's zone, since
        // no zone is set on this calendar.
        final Calendar startOfDay = Calendar.getInstance();
        startOfDay.setTime(threshold);
        startOfDay.set(Calendar.HOUR_OF_DAY, 0);
        startOfDay.set(Calendar.MINUTE, 0);
        startOfDay.set(Calendar.SECOND, 0);
        startOfDay.set(Calendar.MILLISECOND, 0);
        final Calendar endOfDay = (Calendar) startOfDay.clone();
        endOfDay.add(Calendar.DAY_OF_MONTH, 1);
        return this.hasShiftInRange(startOfDay.getTime(), endOfDay.getTime());
    }

    /**
     * Subclasses are responsible for implementation of this method.
     * @param startDate is the start date
     * @param endDate is the end date
     * @return time frame withing the given date range
     */
    protected abstract TimeframeImpl getTimeframeForRange(Date startDate, Date endDate);

    /** {@inheritDoc} */
    @Override
	public boolean hasShiftInRange(final Date startDate, final Date endDate) {
        return getRules().hasShiftInRange(startDate, endDate);
    }

    /** {@inheritDoc} */
    @Override
	public boolean inSchedule(final Date currentTime) {
        return getRules().inRange(currentTime);
    }

    /** {@inheritDoc} */
    @Override
	public DateRange getNextShift(final Date toDate) {
        return getRules().getNextOccurrence(toDate);
    }

    /** {@inheritDoc} */
    @Override
    public DateRange getFirstShift(final Date fromDate) {
        // Prefer a shift that is already under way at fromDate, unless it merely touches fromDate
        final DateRange target = new DateRangeImpl();
        target.setStartDate(fromDate);
        target.setEndDate(fromDate);
        final DateRange previous = this.getRules().getPreviousOccurrence(fromDate);

        // The target is a zero-length range at fromDate. A previous shift ending exactly at
        // fromDate therefore counts as adjacent and is passed over in favour of the first
        // occurrence from fromDate.
        if (previous != null && previous.inRange(fromDate) && !previous.adjacent(target)) {
            return previous;
        }

        return getRules().getFirstOccurrence(fromDate);
    }

    /**
     * @see com.mitebex.apex.model.time.Timeframe#getNextActiveTimeframe(java.util.Date)
     */
    @Override
	public Date getNextActiveTimeframe(final Date fromDate) {
        final DateRuleContainer rules = this.getRules();
        final DateRange nextTimeframe = rules.getNextOccurrence(fromDate);

        if (nextTimeframe == null) {
            return null;
        }
        return nextTimeframe.getStartDate();
    }

    /** {@inheritDoc} */
    @Override
	public Date getPreviousActiveTimeframe(final Date fromDate) {
        final DateRuleContainer rules = this.getRules();
        final DateRange previousTimeframe = rules.getPreviousOccurrence(fromDate);

        if (previousTimeframe == null) {
            return null;
        }
        return previousTimeframe.getStartDate();
    }

    /** {@inheritDoc} */
    @Override
	public Date getEndOfCurrentTimeframe(final Date fromDate) {
        final DateRuleContainer rules = this.getRules();
        if (rules.getSize() == 0) {
            return null;
        }
        // Returns the end of the occurrence that getPreviousOccurrence reports for fromDate. The
        // result is null when there are no rules or no such occurrence.
        final DateRange range = rules.getPreviousOccurrence(fromDate);
        if (range == null) {
            return null;
        }
        return range.getEndDate();
    }

    /** {@inheritDoc} */
    @Override
	public boolean isActive(final Date fromDate) {
        final DateRuleContainer rules = this.getRules();
        // A timeframe with no rules counts as always active, whereas inSchedule leaves that case
        // to the rules container.
        if (rules.getSize() == 0) {
            return true;
        }
        return this.getRules().inRange(fromDate);
    }

    /**
     * Return the sorted set of concrete date ranges that are included within this schedule. This method essentially
     * returns all concrete occurrences of this recurrence within the maximum range of this schedule (between startDate
     * and endDate).
     * <p/>
     * This method will never return null.
     *
     * @return set of date ranges of this schedule
     * @throws com.mitebex.apex.exceptions.TelviRoInvalidStateException if schedulePeriod is invalid
     */
    @Override
	public SortedSet<DateRange> getPeriodDateRanges() {
        final DateRange schedulePeriod = getDateRange();
        // The period must be set and non-empty before any ranges can be computed.
        if (schedulePeriod == null || schedulePeriod.isEmptyRange()) {
             throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_PEROID));
        }

        //Get the start ranges for each day of the period
        //Go through each range built above and expand it out to the full range within the period
        //if it is different than the original range.

        SortedSet<DateRange> periodDateRanges = getCachedPeriodDateRanges().get(schedulePeriod);

        // The cache key is the timeframe's own date range object. The map holds keys weakly, so an
        // entry lasts only while that object is reachable elsewhere.
        if (null != periodDateRanges) {
            if (logger.isDebugEnabled()) {
                logger.debug("Timeframe ID: " + this.getId() + ". Accessing from cachedPeriodDateRanges getPeriodDateRanges Start: " + schedulePeriod.getStartDate().toString() + " to End: " + schedulePeriod.getEndDate().toString());
            }
            // A cache hit hands back fresh copies of each range, so callers who change the
            // returned ranges do not alter the cached set.
            SortedSet<DateRange> copySet = new TreeSet<DateRange>();

            for (DateRange range : periodDateRanges) {
                copySet.add(new DateRangeImpl(range));
            }

            return copySet;
        } else {
            
            //now we get the appropriate ranges for each day of the schedule period
            periodDateRanges = new TreeSet<DateRange>();
            // Rules are evaluated one day-slice at a time and the results are merged by the
            // normalizer, rather than being evaluated over the whole period at once.
            List<DateRange> ranges = splitSchedulePeriodByDay();
            for (DateRange range : ranges) {
            	SortedSet<DateRange> startRanges = getRules().getStartRanges(range);            	
            	periodDateRanges = normalizer.addDateRanges(periodDateRanges, startRanges);
            }

            //spin through the set of date ranges
            //replace each range that does not match the ranges computed for its clipped span
            for (DateRange range : new TreeSet<DateRange>(periodDateRanges)) {
                // Each range is clipped to the schedule period before it is recomputed, so a range
                // reaching past either end is checked only against the part inside the period.
                Date start = range.getStartDate();
                if (start.before(schedulePeriod.getStartDate())) {
                    start = schedulePeriod.getStartDate();
                }

                Date end = range.getEndDate();
                if (end.after(schedulePeriod.getEndDate())) {
                    end = schedulePeriod.getEndDate();
                }

                SortedSet<DateRange> newRanges = getDateRanges(start, end);

                // A range that the rules reproduce for its clipped span is kept; otherwise it is
                // replaced by whatever the rules yield for that span, which may be several ranges
                // or none.
                if (newRanges.contains(range)) {
                    continue;
                } else {
                    periodDateRanges.remove(range);
                    periodDateRanges.addAll(newRanges);
                    continue;
                }
            }
            addCachedPeriodDateRanges(schedulePeriod, periodDateRanges);
            if (logger.isDebugEnabled()) {
                logger.debug("Timeframe ID: " + this.getId() + ". Accessing from iCal4j getPeriodDateRanges Start: " + schedulePeriod.getStartDate().toString() + " to End: " + schedulePeriod.getEndDate().toString());
            }
            return periodDateRanges;

        }
    }

    private  SortedSet<DateRange> getDateRanges(DateRange schedulePeriod) {
        if (schedulePeriod == null || schedulePeriod.isEmptyRange()) {
            throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_PEROID));
        }

        // Shares the cache map and its keys with getPeriodDateRanges, so an entry stored by either
        // method is returned by both. Unlike getPeriodDateRanges, a hit here returns the cached
        // set itself.
        SortedSet<DateRange> periodDateRanges = getCachedPeriodDateRanges().get(schedulePeriod);

        if (null != periodDateRanges) {
          if (logger.isDebugEnabled()) {
            logger.debug("Timeframe ID: " + this.getId() + ". Accessing from cachedPeriodDateRanges getPeriodDateRanges Start: " + schedulePeriod.getStartDate().toString() + " to End: " + schedulePeriod.getEndDate().toString());
          }
          return periodDateRanges;
        }

        periodDateRanges = getDateRanges(schedulePeriod.getStartDate(), schedulePeriod.getEndDate());
        addCachedPeriodDateRanges(schedulePeriod, periodDateRanges);

        if (logger.isDebugEnabled()) {
            logger.debug("Timeframe ID: " + this.getId() + ". Accessing from iCal4j getPeriodDateRanges Start: " + schedulePeriod.getStartDate().toString() + " to End: " + schedulePeriod.getEndDate().toString());
        }

        return periodDateRanges;
    }


    private List<DateRange> splitSchedulePeriodByDay() {
        List<DateRange> ranges= new ArrayList<DateRange>();
        DateRange schedulePeriod = getDateRange();
        // An absent or empty period yields an empty list rather than an exception.
        if (schedulePeriod == null || schedulePeriod.isEmptyRange()) {
           return ranges;            
       }
       Calendar startCal = Calendar.getInstance();
       // Requires a time zone to be set.
       startCal.setTimeZone(getTimeZone().getTimeZone());
       startCal.setTime(schedulePeriod.getStartDate());
       Calendar endCal = (Calendar)startCal.clone();
       endCal.setTime(schedulePeriod.getEndDate());
       // Slices start at the period's own start time, not at midnight, and step one calendar day
       // in the timeframe's zone. A period from 14:30 gives slices from 14:30 to 14:30 the next
       // day, and a slice spanning a daylight-saving change lasts 23 or 25 hours. Days with no
       // shift produce no slice.
       while(startCal.before(endCal)) {
           Date startTime = startCal.getTime();
           startCal.add(Calendar.DAY_OF_MONTH, 1);
           Date endTime = startCal.getTime();
           if (hasShiftInRange(startTime, endTime)) {
             DateRange rng = new DateRangeImpl();
             rng.setStartDate(startTime);
             rng.setEndDate(endTime);
             // Only the last slice can run past the period end, and it is cut back to it.
             if (endTime.after(schedulePeriod.getEndDate())) {
                 rng.setEndDate(schedulePeriod.getEndDate());
             }
             ranges.add(rng);
            }
       }                     
       return ranges;

    }

    protected SortedSet<DateRange> getDailyPeriodDateRanges() {
        DateRange schedulePeriod = getDateRange();
        if (schedulePeriod == null || schedulePeriod.isEmptyRange()) {
            throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_PEROID));
        }

        // Midnight here follows the JVM default time zone, since no zone is set on this calendar.
        Calendar cal = Calendar.getInstance();
        cal.setTime(schedulePeriod.getStartDate());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        Date start = schedulePeriod.getStartDate();
        SortedSet<DateRange> ranges = new TreeSet<DateRange>();
        // The first slice runs from the period start to the following midnight, and later slices
        // are whole days, with the last clipped to the period end. Example: 09:00 on day 1 to
        // 12:00 on day 3 gives [09:00, day 2 00:00), [day 2 00:00, day 3 00:00) and [day 3 00:00,
        // 12:00). The do-while runs at least once, which the empty-range check above allows.
        do {
            cal.add(Calendar.DAY_OF_MONTH, 1);
            Date end = cal.getTime();
            if (end.after(schedulePeriod.getEndDate())) {
                end = schedulePeriod.getEndDate();
            }

            ranges.addAll(getDateRanges(start, end));
            start = end;
        } while (start.before(schedulePeriod.getEndDate()));

        return ranges;
    }


    @Override
	public SortedSet<DateRange> getPeriodDateRangesWithGaps() {
        SortedSet<DateRange> ranges = getPeriodDateRanges();
        return getDateRangesWithGaps(ranges);
    }

    @Override
	public SortedSet<DateRange> getDailyPeriodDateRangesWithGaps() {
        SortedSet<DateRange> ranges = getDailyPeriodDateRanges();
        return getDateRangesWithGaps(ranges);
    }

    @Override
	public SortedSet<DateRange> getDateRangesWithGaps(SortedSet<DateRange> ranges) {
        // Walks the ranges in order and emits a gap wherever the previous end and the next start
        // differ. Each range is clipped at the period end, and a trailing gap closes the walk.
        // Example: a period of 08:00–18:00 with ranges 09–10 and 12–13 gives gap 08–09, 09–10, gap
        // 10–12, 12–13 and gap 13–18. Input ranges are expected to start at or after the period
        // start.
        SortedSet<DateRange> rangesWithGaps = new TreeSet<DateRange>();
        Date lastKnownEndDate = this.getDateRange().getStartDate();
        for (DateRange originalRange : ranges) {
            //Create copy of the original range so we don't do unexpected things with it.
            DateRange range = new DateRangeImpl(originalRange);
            DateRange gapRange = new DateRangeImpl();
            gapRange.setStartDate(lastKnownEndDate);
            gapRange.setEndDate(range.getStartDate());
            // Check for zero-time gap
            if (!gapRange.getStartDate().equals(gapRange.getEndDate())) {
                gapRange.setIsGapRange(true);
                rangesWithGaps.add(gapRange);
            }
            // Truncate ranges end date
            if (range.getEndDate().after(this.getDateRange().getEndDate())) {
                range.setEndDate(this.getDateRange().getEndDate());
            }
            rangesWithGaps.add(range);
            lastKnownEndDate = range.getEndDate();
        }
        // A trailing gap is added only when the last range ends before the period end. With an
        // empty input, this one gap covers the whole period.
        if (lastKnownEndDate.before(this.getDateRange().getEndDate())) {
            DateRange gapRange = new DateRangeImpl();
            gapRange.setStartDate(lastKnownEndDate);
            gapRange.setEndDate(this.getDateRange().getEndDate());
            gapRange.setIsGapRange(true);
            rangesWithGaps.add(gapRange);
        }
        return rangesWithGaps;
    }

    /** {@inheritDoc} */
    @Override
	public boolean hasExclusiveDateRange(final DateRange exclusiveRange) {
        for (final DateRule rule : getRules().getExclusiveRules()) {
            if (rule instanceof DateRangeCollection) {
                if (((DateRangeCollection) rule).hasDateRange(exclusiveRange)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * @return the calendar object
     */
    public Calendar getCalendar() {
        // Falls back to the JVM default zone when no time zone is set.
        if (this.getTimeZone() == null) {
            return Calendar.getInstance();
        }

        return Calendar.getInstance(this.getTimeZone().getTimeZone());
    }

    /** {@inheritDoc} */
    @Override
	public String toXML() {
        return JDOMUtility.getXMLOutputter(true).outputString(this.toDocument());
    }

    /** {@inheritDoc} */
    @Override
	public Document toDocument() {
        final Element rootElement = new Element("schedule");
        // removeContent detaches the rules' children from their own document before they are
        // placed under the "schedule" root, since JDOM lets a node have only one parent.
        rootElement.addContent(this.getRules().toDocument().removeContent());
        final Document document = new Document();
        document.setRootElement(rootElement);
        return document;
    }

    @Override
	public List<Object> registerMyEquates() {
        // The values registered are the name, time zone and rules; id and date range are left out.
        return createEquatesList(new Object[] { this.getName(), this.getTimeZone(), this.getRules() });
    }

    /** {@inheritDoc} */
    @Override
	public Object clone() throws CloneNotSupportedException {
        final TimeframeImpl clone = (TimeframeImpl) super.clone();
        return clone;
    }

    @Override
    public Date getOutOfCoverageTime(final Date startDate, final Date endOfPeriod) {

        ensureValidParameter(startDate);
        ensureValidParameter(endOfPeriod);

        // if schedule is not currently in shift, return null
        if (!this.inSchedule(startDate)) {
            return null;
        }

        DateRange targetRange = new DateRangeImpl();
        targetRange.setStartDate(startDate);
        targetRange.setEndDate(endOfPeriod);

        // Returns the end of the first range found in [startDate, endOfPeriod], or endOfPeriod
        // when there is none or it has no end.
        SortedSet<DateRange> ranges = getRules().getCoalescedDateRanges(targetRange);
        if (ranges == null || ranges.size() == 0) {
            return endOfPeriod;
        }
        DateRange firstRange = ranges.first();
        if (firstRange.getEndDate() == null) {
            return endOfPeriod;
        } else {
            return firstRange.getEndDate();
        }
    }

    /**
     * Gets the next time slot where the schedule is in coverage
     *
     * @param targetTime the time to start looking from
     * @param endOfPeriod the end of the period to look in
     * @return the start of the next coverage, endOfPeriod if none is found, or null if already in coverage
     */
    @Override
    public Date getInCoverageTime(final Date targetTime, final Date endOfPeriod) {

        ensureValidParameter(targetTime);
        ensureValidParameter(endOfPeriod);

        // if schedule is currently in shift, return null
        if (this.inSchedule(targetTime)) {
            return null;
        }

        DateRange targetRange = new DateRangeImpl();
        targetRange.setStartDate(targetTime);
        targetRange.setEndDate(endOfPeriod);

        SortedSet<DateRange> ranges = getRules().getCoalescedDateRanges(targetRange);
        if (ranges == null || ranges.size() == 0) {
            return endOfPeriod;
        }
        DateRange firstRange = ranges.first();
        if (firstRange.getStartDate() == null) {
            return endOfPeriod;
        } else {
            return firstRange.getStartDate();
        }

    }
   

    @Override
    public SortedSet<DateRange> getDateRangesWithGapsAndDST(SortedSet<DateRange> ranges, TimeZone timeZone,
            boolean isCoaleseced) {
        // Same walk as getDateRangesWithGaps, with a daylight-saving adjustment applied to each
        // range that includes a transition.
        SortedSet<DateRange> rangesWithGaps = new TreeSet<DateRange>();
        Date lastKnownEndDate = this.getDateRange().getStartDate();
        for (DateRange originalRange : ranges) {
            // Create copy of the original range so we don't do unexpected things with it.
            DateRange range = new DateRangeImpl(originalRange);
            DateRange gapRange = new DateRangeImpl();
            gapRange.setStartDate(lastKnownEndDate);
            gapRange.setEndDate(range.getStartDate());
            // Check for zero-time gap
            if (!gapRange.getStartDate().equals(gapRange.getEndDate())) {
                gapRange.setIsGapRange(true);
                rangesWithGaps.add(gapRange);
            }
            // Truncate ranges end date
            if (range.getEndDate().after(this.getDateRange().getEndDate())) {
                range.setEndDate(this.getDateRange().getEndDate());
            }
            // Adjust with DST information
            if (DateUtil.getInstance().includesDST(range, timeZone)) {
                // The adjustment uses the hour and minute, in timeZone, of the start of the last
                // range in the input set, not of the range being adjusted.
                DateRange lastRange = ranges.last();
                Calendar cal = Calendar.getInstance(timeZone);
                cal.setTime(lastRange.getStartDate());
                DateUtil.getInstance().adjustDateRangeForDST(range, timeZone, cal.get(Calendar.HOUR),
                        cal.get(Calendar.MINUTE));
            }

            rangesWithGaps.add(range);
            lastKnownEndDate = range.getEndDate();
        }

        if (lastKnownEndDate.before(this.getDateRange().getEndDate())) {
            DateRange gapRange = new DateRangeImpl();
            gapRange.setStartDate(lastKnownEndDate);
            gapRange.setEndDate(this.getDateRange().getEndDate());
            gapRange.setIsGapRange(true);
            rangesWithGaps.add(gapRange);
        }
        return rangesWithGaps;
    }

    /**
     * @return the cached period date ranges, or a new empty map if nothing has been cached yet
     */
    public WeakHashMap<DateRange, SortedSet<DateRange>> getCachedPeriodDateRanges() {
        if (cachedPeriodDateRanges == null) {
            return new WeakHashMap<DateRange, SortedSet<DateRange>>();
        }
        return cachedPeriodDateRanges;
    }

    /**
     * @param cachedPeriodDateRanges the cached period date ranges
     */
    public void setCachedPeriodDateRanges(final WeakHashMap<DateRange, SortedSet<DateRange>> cachedPeriodDateRanges) {
        this.cachedPeriodDateRanges = cachedPeriodDateRanges;
    }

    /**
     * @param range the period the ranges were computed for
     * @param periodDateRanges the ranges to cache
     */
    public void addCachedPeriodDateRanges(final DateRange range, final SortedSet<DateRange> periodDateRanges) {
        // The map is created on the first store. Until then, getCachedPeriodDateRanges returns a
        // new empty map on each call, so every lookup misses.
        if (cachedPeriodDateRanges == null) {
            cachedPeriodDateRanges = new WeakHashMap<DateRange, SortedSet<DateRange>>();
        }
        cachedPeriodDateRanges.put(range, periodDateRanges);
    }

} // end TimeframeImpl

package com.mitebex.apex.model.time;

import com.mitebex.apex.exceptions.TelviRoBadStateArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidStateException;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.foundation.utility.JDOMUtility;
import com.mitebex.foundation.utility.StringUtility;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import net.fortuna.ical4j.model.DateList;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.NumberList;
import net.fortuna.ical4j.model.Period;
import net.fortuna.ical4j.model.PeriodList;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.WeekDay;
import net.fortuna.ical4j.model.WeekDayList;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Value;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Duration;
import net.fortuna.ical4j.model.property.ExDate;
import net.fortuna.ical4j.model.property.RRule;

import org.jdom.Document;
import org.jdom.Element;

/**
 * Date rule backed by an iCal4j event whose recurrence rule describes the
 * repeating pattern, exposed as javabeans style properties.
 */
@SuppressWarnings( { "serial", "unchecked" } )
public class RepeatingPattern extends DateRuleImpl {
    private static final long serialVersionUID = -38668328616463295L;

    // Zone id applied to the start, end and exception dates; null means the dates carry no zone
    // and calendar fields are read in the JVM default zone.
    protected String timeZoneId;
    // Backing event, created on first use by getVEvent; every iCal property of the pattern is read
    // from and written to its property list.
    protected VEvent vEvent;
    private String externalKey;
    private Timestamp lastSyncDate;
    private boolean externallyOwned;
    // Cached result of isTwentyFourSeven; null means not yet computed, and once computed it stays
    // until setTwentyFourSeven replaces it, even if the rule changes.
    protected Boolean twentyFourSeven;

    // Nullable holiday settings; their getters store and return defaults of 0, 0 and 1440 minutes
    // when unset.
    protected Integer holidayStartHour;
    protected Integer holidayStartMinute;
    protected Integer holidayDuration;

    // getRecur creates the recurrence rule on its first call, so after this constructor the event
    // already holds a rule with interval 1.
    public RepeatingPattern() {
        super();
        //default to interval of 1
        this.getRecur().setInterval(1);
    }

    // The start defaults to the current instant, and the zone is set after it so that the zone is
    // applied to that start property and the exception-date check runs in that zone.
    public RepeatingPattern(TimeZone tz) {
        this();
        setInitialStartDate(Calendar.getInstance().getTime());
        setTimeZone(tz);
    }
    
    public String toXML() {
        return JDOMUtility.getXMLOutputter(true).outputString(toDocument());
    }

    // Round the clock means a daily rule with interval 1 on no listed days or all seven, or a
    // weekly rule with interval 1 on all seven days, in both cases with at least 24 whole hours of
    // initial duration. Example: daily, interval 1, empty day list, end 24 hours after start gives
    // true; the same rule with a 23 hour duration gives false. The answer is computed on the first
    // call only and cached.
    public boolean isTwentyFourSeven() {
        if (twentyFourSeven == null) {
            twentyFourSeven = false;
            ScheduleFrequency frequency = getFrequency();
            int interval = getInterval();
            int duration = getInitialDurationHours();
            WeekDayList weekDayList = getWeekDayList();

            if (frequency == ScheduleFrequency.DAILY && interval == 1) {
                twentyFourSeven = (weekDayList.size() == 0 || weekDayList.size() == 7) && duration >= 24;
            }

            // Only one of the two frequency checks can match, so at most one of them sets the
            // cached value; any other frequency or interval leaves it false.
            if (frequency == ScheduleFrequency.WEEKLY && interval == 1) {
                twentyFourSeven = (weekDayList.size() == 7) && duration >= 24;
            }
        }

        return twentyFourSeven;
    }

    // Extends the base document with one recurrence element; when isTwentyFourSeven holds only a
    // marker child is written, otherwise frequency, interval, day and month lists, start, and an
    // end or duration follow.
    public Document toDocument() {
        Document doc = super.toDocument();
        Element root = doc.getRootElement();

        // The recur element will have most of information
        // about the recurrence
        Element recurElement = new Element(strings[36]);
        root.addContent(recurElement);

        // The short form replaces frequency, interval, lists, start and end with a single marker
        // child.
        if (isTwentyFourSeven()) {
            Element twentyFourSeven = new Element(strings[29]);
            twentyFourSeven.setText(strings[38]);
            recurElement.addContent(twentyFourSeven);
        } else {
            // Add the Frequency
            Element frequency = new Element(strings[31]);
            frequency.setText(getFrequency().getFormattedName());
            recurElement.addContent(frequency);
            // Add the Interval
            Element interval = new Element(strings[23]);
            interval.setText(Integer.toString(getInterval()));
            recurElement.addContent(interval);

            // If there are any days, then we add each day to the recur
            if (!getDayList().isEmpty()) {
                Element dayList = new Element(strings[27]);
                recurElement.addContent(dayList);

                // getDayList builds a fresh list, so sorting it here orders the output by Java
                // Calendar day number, Sunday first, without reordering the days stored in the
                // rule.
                List<Integer> temp = getDayList();
                Collections.sort(temp);
                for (Integer dayC : temp) {
                    Element day = new Element(strings[24]);
                    day.setText(ScheduleImplUtil.getWeekDayOfJavaCalendarInteger(dayC).getDay());
                    dayList.addContent(day);

                }
            }

            // If there are any months, then we add each month to the recur
            if (!getMonthList().isEmpty()) {
                Element monthList = new Element(strings[32]);
                recurElement.addContent(monthList);

                // Each month value is shifted down by one before getMonthName, so a stored 1 is
                // passed as 0.
                for (Integer month : (List<Integer>) this.getMonthList()) {
                    Element monthElement = new Element(strings[30]);
                    monthElement.setText(ScheduleImplUtil.getMonthName(month - 1));
                    monthList.addContent(monthElement);
                }
            }

            // Create the Start Date
            Element startDate = new Element(strings[35]);
            recurElement.addContent(startDate);

            Element startDateDate = new Element(strings[28]);
            startDate.addContent(startDateDate);

            Element startDateYear = new Element(strings[39]);
            startDateYear.setText(getInitialStartDateYear());
            startDateDate.addContent(startDateYear);

            Element startDateMonth = new Element(strings[30]);
            // Calendar.MONTH is zero-based, so this text is 0 for January.
            startDateMonth.setText(getInitialStartDateMonth());
            startDateDate.addContent(startDateMonth);

            Element startDateDayOW = new Element(strings[24]);
            // Calendar numbering runs from 1 for Sunday to 7 for Saturday.
            startDateDayOW.setText(getInitialStartDateDayOfWeek());
            startDateDate.addContent(startDateDayOW);

            Element startTime = new Element(strings[22]);
            startDate.addContent(startTime);

            Element startTimeHours = new Element(strings[33]);
            startTimeHours.setText(getInitialStartDateHours());
            startTime.addContent(startTimeHours);

            Element startTimeMinutes = new Element(strings[21]);
            startTimeMinutes.setText(getInitialStartDateMinutes());
            startTime.addContent(startTimeMinutes);

            // We have to see if we want to serialize a duration and what
            // we really should put into the end date.  We do this based on
            // whether or not the event goes past midnight.
            Calendar cal = Calendar.getInstance();
            // Start hour and minute are read in the pattern's zone when one is set, matching how
            // the start fields above were rendered.
            if (!StringUtility.isEmptyString(getTimeZoneId()))
                cal.setTimeZone(getTimeZoneRegistry().getTimeZone(getTimeZoneId()));
            cal.setTime(getInitialStartDate());
            int h1 = cal.get(Calendar.HOUR_OF_DAY);
            int m1 = cal.get(Calendar.MINUTE);
            int h2 = getInitialDurationHours();
            int m2 = getInitialDurationMinutes();
            // End time as hhmm, carrying whole hours out of the minutes
            int end = (h1 + h2 + ((m1 + m2) / 60)) * 100 + ((m1 + m2) % 60);

            // Worked cases: start 22:30 with 1 h 45 min gives 75 minutes, so (22 + 1 + 1) * 100 +
            // 15 = 2415 and a duration is written; start 22:00 with 2 h gives 2400 and an end date
            // is written; start 09:00 with 8 h gives 1700, also an end date.
            if (end > 2400) {
                // Create the Duration
                Element duration = new Element(strings[25]);
                recurElement.addContent(duration);

                Element durationHours = new Element(strings[34]);
                durationHours.setText(getInitialHourDuration());
                duration.addContent(durationHours);

                Element durationMinutes = new Element(strings[26]);
                durationMinutes.setText(getInitialMinuteDuration());
                duration.addContent(durationMinutes);
            } else {
                // Create the End Date
                Element endDate = new Element(strings[37]);
                recurElement.addContent(endDate);

                Element endDateDate = new Element(strings[28]);
                endDate.addContent(endDateDate);

                Element endDateYear = new Element(strings[39]);
                endDateYear.setText(getInitialEndDateYear());
                endDateDate.addContent(endDateYear);

                Element endDateMonth = new Element(strings[30]);
                endDateMonth.setText(getInitialEndDateMonth());
                endDateDate.addContent(endDateMonth);

                Element endDateDayOW = new Element(strings[24]);
                endDateDayOW.setText(getInitialEndDateDayOfWeek());
                endDateDate.addContent(endDateDayOW);

                Element endTime = new Element(strings[22]);
                endDate.addContent(endTime);

                // Example: start 22:00 with 2 h gives end 2400, so true is passed and an hour text
                // equal to strings[12] becomes strings[11]; an end of 1700 passes false and keeps
                // the calendar hour text.
                Element endTimeHours = new Element(strings[33]);

                //whether the event ends exactly at midnight decides how
                //the end hour is rendered
                endTimeHours.setText(this.getInitialEndDateHours(end == 2400));
                endTime.addContent(endTimeHours);

                Element endTimeMinutes = new Element(strings[21]);
                endTimeMinutes.setText(getInitialEndDateMinutes());
                endTime.addContent(endTimeMinutes);
            }
        }
        return doc;
    }

    /**
     * @see DateRule#getStartRanges(DateRange)
     *
     * Returns the occurrences of this pattern within the given range whose
     * start lies before the end of the range, adjusted for daylight saving
     * time when a time zone is set.
     */
    public SortedSet<DateRange> getStartRanges(DateRange timeRange) {
        // A null or empty window raises an exception instead of returning an empty set.
        if (timeRange == null || timeRange.isEmptyRange()) {
            throw new TelviRoInvalidArgumentException(strings[19]);
        }

        Date start = timeRange.getStartDate();
        Date end = timeRange.getEndDate();

        net.fortuna.ical4j.model.Date startDate = getICalDate(start);
        net.fortuna.ical4j.model.Date endDate = getICalDate(end);
        // The event expands its rule between the two iCal dates and returns the periods its
        // occurrences take up; normalisation is off, so overlapping or adjacent occurrences remain
        // separate periods.
        PeriodList periods = getVEvent().getConsumedTime(startDate, endDate, false);

        SortedSet<DateRange> returnSet = new TreeSet<DateRange>();

        for (Iterator i = periods.iterator(); i.hasNext();) {
            Period p = (Period) i.next();

            //check to make sure that the period's start is before the time
            //range's end
            if (p.getStart().before(end)) {
                DateRangeImpl dr = new DateRangeImpl(p);
                // With a zone set, each period goes to DateUtil with that zone and the initial
                // start hour and minute for the daylight saving adjustment; without one, periods
                // are kept as the event produced them.
                if (this.getTimeZoneId() != null) {
                    DateUtil.getInstance().adjustDateRangeForDST(dr, java.util.TimeZone.getTimeZone(getTimeZoneId()), this.getInitialStartDateHour(), this.getInitialStartDateMinute());
                }
                // The TreeSet orders ranges by DateRange's own ordering, and a range equal to one
                // already present is not added again.
                returnSet.add(dr);
            }
        }
        return returnSet;
    }

    // Stores the id as the registry reports it, then rechecks the exception date, because the
    // start's day of week can differ between zones.
    public void setTimeZone(TimeZone timeZone) {
        this.setTimeZoneId(getTimeZoneRegistry().getTimeZone(timeZone.getID()).getID());

        addExceptionDateIfNecessary();
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    // Registry shared by all instances, built lazily under tzLock with a second null check so that
    // callers racing on first use build it once.
    private static TimeZoneRegistry tzRegistry;
    private static Object tzLock = new Object();

    private static TimeZoneRegistry getTimeZoneRegistry() {
        if (tzRegistry == null) {
            synchronized (tzLock) {
                if (tzRegistry == null) {
                    tzRegistry = TimeZoneRegistryFactory.getInstance().createRegistry();
                }
            }
        }

        return tzRegistry;
    }

    /**
     * Sets the time zone id and applies the zone to the start, end and
     * exception dates. A null id clears the time zone from those dates.
     */
    public void setTimeZoneId(String timeZoneId) {
        // The field is set first because getEndDate below may create an end property through
        // setInitialEndDate, which re-enters this method with the stored id.
        this.timeZoneId = timeZoneId;

        DtStart sDate = getVEvent().getStartDate();
        // getEndDate rather than the raw property ensures an end property exists, created with a
        // null date when none was set.
        DtEnd eDate = getEndDate();
        ExDate exDate = getRawExceptionDate();

        if (this.timeZoneId == null) {
            // Clear the time zone from every date
            if (sDate != null) {
                sDate.setTimeZone(null);
                // Removing the VALUE=DATE-TIME parameter together with the zone leaves the
                // property with no explicit value type.
                sDate.getParameters().remove(Value.DATE_TIME);
            }
            if (eDate != null) {
                eDate.setTimeZone(null);
                eDate.getParameters().remove(Value.DATE_TIME);
            }

            if (exDate == null)
                return;

            exDate.setTimeZone(null);
            exDate.getParameters().remove(Value.DATE_TIME);

            return;
        }
        // An id the registry does not know yields null; the id stays stored but the dates keep
        // whatever zones they had.
        net.fortuna.ical4j.model.TimeZone timeZone = getTimeZoneRegistry().getTimeZone(timeZoneId);

        if (timeZone != null) {
            if (sDate != null) {
                sDate.setTimeZone(timeZone);
                sDate.getParameters().remove(Value.DATE_TIME);
                // Remove before add so each date carries exactly one VALUE=DATE-TIME parameter
                // however often the zone is reapplied.
                sDate.getParameters().add(Value.DATE_TIME);
            }

            if (eDate != null) {
                eDate.setTimeZone(timeZone);
                eDate.getParameters().remove(Value.DATE_TIME);
                eDate.getParameters().add(Value.DATE_TIME);
            }

            if (exDate != null) {
                exDate.setTimeZone(timeZone);
                exDate.getParameters().remove(Value.DATE_TIME);
                exDate.getParameters().add(Value.DATE_TIME);
            }
        }
    }

    /**
     *
     * @see DateRule#getDateRanges(DateRange)
     */
    public SortedSet<DateRange> getDateRanges(DateRange timeRange) {
        // timeRange must be non-null, since its dates are read here before getStartRanges
        // validates it.
        Date start = timeRange.getStartDate();
        Date end = timeRange.getEndDate();
        SortedSet<DateRange> returnList = getStartRanges(timeRange);

        // This will be adjusted for if it overlaps the beginning
        DateRange previous = getPreviousOccurrence(start);
        // The previous occurrence starts before the window; adding it lets one still running at
        // the window start be clipped and returned.
        if (previous != null) {
            returnList.add(previous);
        }

        // Everthing that overlaps the start and end, just make a dateRange
        SortedSet<DateRange> newDateRangeList = new TreeSet<DateRange>();
        // Keeps occurrences that overlap the window, judged by DateRange.before and after, and
        // clips each to it. Example: window 10:00 to 12:00 and an occurrence 09:00 to 11:00 whose
        // range contains 10:00 becomes 10:00 to 11:00; one from 11:30 to 13:00 that contains 12:00
        // becomes 11:30 to 12:00.
        for (DateRange recurDateRange : returnList) {
            if (recurDateRange == null)
                continue;
            if (recurDateRange.before(start))
                continue;
            if (recurDateRange.after(end))
                continue;
            // Clipping works on a new range, so the ranges from getStartRanges are never altered.
            DateRange dr = new DateRangeImpl();
            dr.setStartDate(recurDateRange.getStartDate());
            dr.setEndDate(recurDateRange.getEndDate());
            if (recurDateRange.inRange(start)) {
                dr.setStartDate(start);
            }
            if (recurDateRange.inRange(end)) {
                dr.setEndDate(end);
            }
            newDateRangeList.add(dr);
        }
        // Callers receive what the inherited normalizer returns for the clipped ranges, with null
        // as its second argument.
        return normalizer.addDateRanges(newDateRangeList, null);
    }

    /**
     * Determines whether the date falls within this pattern by finding the
     * nearest previous occurrence and checking whether it contains the date.
     *
     * @param date
     * @return
     */
    public boolean inRange(Date date) {
        // If it is twenty four seven, then we only need to check that the
        // date lies after the start and before any until date.
        if (isTwentyFourSeven() && date.after(getInitialStartDate())) {
            // No end, so every later date is in range
            if (isUntilForever())
                return true;

            // Until limit on there
            if (getUntil() != null && date.before(getUntil()))
                return true;
        }
        // Otherwise, including a round-the-clock rule limited by a count, the date is in range
        // only when the latest occurrence starting before it still contains it.
        DateRange lastDateRange = getPreviousOccurrence(date);
        if (lastDateRange != null && lastDateRange.inRange(date))
            return true;
        else
            return false;
    }

    // Finds the latest occurrence that starts strictly before theDate, searching back one
    // recurrence period. Example: a week unit with interval 2 gives 14 days, so the window runs
    // from 14 days before theDate up to theDate; an occurrence that began before that window is
    // not found.
    @Override
    public DateRange getPreviousOccurrence(Date theDate) {
        // Search back one recurrence period from the date, but not past
        // the until date
        long searchMillis = theDate.getTime();
        long recurMillis = this.millisInRecur();
        Date recurCheckDate = new Date(searchMillis - recurMillis);
        Date untilDate = getUntil();

        // When the window would start at or after the until date, it is moved to one period before
        // until, so the rule's final occurrences can still be found.
        if (untilDate != null && (recurCheckDate.after(untilDate) || recurCheckDate.equals(untilDate))) {
            recurCheckDate = new Date(untilDate.getTime() - recurMillis);
        }

        // If count is not null, we can't really be assured of where it starts
        // so we have to check the whole range
        if (getCount() != null) {
            // For a counted rule the window starts at the initial start, so its size grows with
            // the distance from the start to theDate.
            recurCheckDate = getInitialStartDate();
        }

        DateRange tempWorkingDateRange = new DateRangeImpl();
        tempWorkingDateRange.setStartDate(recurCheckDate);
        tempWorkingDateRange.setEndDate(theDate);

        SortedSet<DateRange> potentialDateRanges = getStartRanges(tempWorkingDateRange);
        DateRange actualDateRange = null;
        for (DateRange potentialDateRange : potentialDateRanges) {
            Date potentialStartDate = potentialDateRange.getStartDate();

            // Skip occurrences starting at or after the date passed in
            if (potentialStartDate.getTime() >= theDate.getTime()) {
                continue;
            }

            // Keeps the candidate with the greatest start; a current best with a null start is
            // never replaced.
            if (actualDateRange == null || (actualDateRange.getStartDate() != null && (potentialStartDate.getTime() > actualDateRange.getStartDate().getTime()))) {
                actualDateRange = potentialDateRange;
            }
        }

        return actualDateRange;
    }

    // Finds the earliest occurrence starting strictly after theDate, in the window from theDate to
    // one recurrence period later; getStartRanges drops occurrences starting exactly at the window
    // end.
    @Override
    public DateRange getNextOccurrence(Date theDate) {
        // Only one recurrence period after the date needs to be searched

        long searchMillis = theDate.getTime();

        long recurMillis = this.millisInRecur();

        Date nextDate = new Date(searchMillis + recurMillis);

        DateRange tempWorkingDateRange = new DateRangeImpl();
        tempWorkingDateRange.setStartDate(theDate);
        tempWorkingDateRange.setEndDate(nextDate);

        SortedSet<DateRange> potentialDateRanges = getStartRanges(tempWorkingDateRange);

        DateRange actualDateRange = null;
        for (DateRange potentialDateRange : potentialDateRanges) {
            Date potentialStartDate = potentialDateRange.getStartDate();

            // Skip occurrences starting at or before the date passed in
            if (potentialStartDate.getTime() <= theDate.getTime()) {
                continue;
            }

            // Keeps the candidate with the smallest start; a current best with a null start is
            // never replaced.
            if (actualDateRange == null || (actualDateRange.getStartDate() != null && (potentialStartDate.getTime() < actualDateRange.getStartDate().getTime()))) {
                actualDateRange = potentialDateRange;
            }
        }
        return actualDateRange;
    }

    // Uses the same window as getNextOccurrence, but an occurrence starting exactly at theDate
    // qualifies, so a date equal to an occurrence's start returns that occurrence.
    @Override
    public DateRange getFirstOccurrence(Date theDate) {
        // Only one recurrence period after the date needs to be searched

        long searchMillis = theDate.getTime();

        long recurMillis = this.millisInRecur();

        Date aheadDate = new Date(searchMillis + recurMillis);

        DateRange tempWorkingDateRange = new DateRangeImpl();
        tempWorkingDateRange.setStartDate(theDate);
        tempWorkingDateRange.setEndDate(aheadDate);

        SortedSet<DateRange> potentialDateRanges = getStartRanges(tempWorkingDateRange);

        DateRange actualDateRange = null;
        for (DateRange potentialDateRange : potentialDateRanges) {
            Date potentialStartDate = potentialDateRange.getStartDate();

            // Skip occurrences starting before the date passed in
            if (potentialStartDate.before(theDate)) {
                continue;
            }

            // A candidate replaces the current best when its start is at or before the best's
            // start, so among equal starts the last one iterated is kept.
            if (actualDateRange == null || (actualDateRange.getStartDate() != null && (potentialStartDate.compareTo(actualDateRange.getStartDate()) <= 0))) {
                actualDateRange = potentialDateRange;
            }
        }

        return actualDateRange;
    }

    // Length of one recurrence period in milliseconds, the unit length times the interval.
    // Example: the week unit of 604,800,000 ms with interval 3 gives 1,814,400,000 ms.
    private long millisInRecur() {
        Recur recur = this.getRecur();
        long millisInRecurUnit = millisInFrequency(recur.getFrequency());
        long millisInRecur = millisInRecurUnit * recur.getInterval();
        return millisInRecur;
    }

    // Maps a frequency string to a unit length by comparing it with seven constants in turn;
    // months count as 31 days and years as 366, so a one-period search window is never shorter
    // than a real month or year. Any other value throws.
    private long millisInFrequency(String freq) {
        long second = 1000; // Millis Based
        long minute = 60 * second;
        long hour = 60 * minute;
        long day = 24 * hour;
        long week = 7 * day;
        long longDay = 31 * day; // The longest month we allow for
        long longYear = 366 * day; // The longest year we allow for

        if (strings[6].equals(freq))
            return second;
        if (strings[8].equals(freq))
            return minute;
        if (strings[9].equals(freq))
            return hour;
        if (strings[1].equals(freq))
            return day;
        if (strings[5].equals(freq))
            return week;
        if (strings[4].equals(freq))
            return longDay;
        if (strings[7].equals(freq))
            return longYear;

        throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_FREQ, new Object[] {}));
    }

    // Removes by the name of obj, the property currently stored; with obj null nothing is removed
    // and newObj is simply added, so callers pass the existing property of the same kind to avoid
    // duplicates.
    private void setOrReplaceProperty(Property obj, Property newObj) {
        if (obj != null) {
            Property oldProperty = (Property) getProperties().getProperty(obj.getName());
            if (oldProperty != null) {
                getProperties().remove(oldProperty);
            }
        }
        getProperties().add(newObj);
    }

    // Synchronized so callers racing on first use share one event instead of each creating its
    // own.
    private synchronized VEvent getVEvent() {
        if (vEvent == null) {
            vEvent = new VEvent();
        }
        return vEvent;
    }

    private PropertyList getProperties() {
        return getVEvent().getProperties();
    }

    // Whole hours of the initial duration by integer division. Example: 5,400,000 ms is 1.5 h,
    // giving 1.
    public int getInitialDurationHours() {
        return Integer.parseInt((getInitialDuration() / 3600000) + "");
    }

    // The part of an hour left after the whole hours, turned into minutes and rounded. Example:
    // 5,400,000 ms gives 1.5 - 1 = 0.5, times 60 = 30.
    public int getInitialDurationMinutes() {
        return Math.round(Math.round((getInitialDuration() / 3600000.0 - getInitialDurationHours()) * 60));
    }

    // Milliseconds from start to end; zero when neither date is set, an exception when only one
    // is. An end before the start gives a negative value.
    public long getInitialDuration() {
        Date start = getInitialStartDate();
        Date end = getInitialEndDate();

        if (start == null && end == null) {
            return 0;
        }
        if (start == null) {
            throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_DATE_DUR, new Object[] {}));
        }
        if (end == null) {
            throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_DATED_END, new Object[] {}));
        }

        return end.getTime() - start.getTime();
    }

    // Formatted with pattern strings[18] in the JVM default zone, not the pattern's zone; empty
    // text when no start is set.
    public String getInitialStartDateFormattedAsString() {
        String retString = "";
        Date date = getInitialStartDate();
        if (date == null) {
            return retString;
        }

        SimpleDateFormat sdf = new SimpleDateFormat(strings[18]);
        return sdf.format(date);
    }

    public String getUntilDateFormattedAsString() {
        String retString = "";
        Date date = getUntil();
        if (date == null) {
            return retString;
        }

        SimpleDateFormat sdf = new SimpleDateFormat(strings[18]);
        // Unlike the start formatter, this one fixes the formatter's zone to the id in
        // strings[17].
        sdf.setTimeZone(java.util.TimeZone.getTimeZone(strings[17]));
        return sdf.format(date);
    }

    // Uses pattern strings[20] in the JVM default zone; empty text when no start is set.
    public String getInitialStartDateTimeAsHoursMinutes() {
        if (getInitialStartDate() == null) {
            return "";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(strings[20]);
        return sdf.format(getInitialStartDate());
    }

    // Hours followed directly by minutes with no separator. Example: 1 h 30 min gives "130".
    public String getInitialDurationAsHoursMinutes() {
        StringBuffer sb = new StringBuffer(8);
        int durationMinutes = getInitialDurationMinutes();
        int durationHours = getInitialDurationHours();

        String hours = String.valueOf(durationHours);
        if (durationHours < 10) {
            hours = "".concat(String.valueOf(durationHours));
        }

        sb.append(hours);
        sb.append("");

        if (durationMinutes < 10) {
            sb.append("");
        }
        sb.append(durationMinutes);

        return sb.toString();
    }

    // Example: 90 minutes gives "1", strings[14], a space, "30", strings[16]; 30 minutes alone
    // begins with the space; a zero duration gives strings[15].
    public String getDurationDisplay() {
        StringBuffer sb = new StringBuffer();
        int durationMinutes = getInitialDurationMinutes();
        int durationHours = getInitialDurationHours();

        if (durationHours > 0) {
            sb.append(durationHours);
            sb.append(strings[14]);
        }
        if (durationMinutes > 0) {
            sb.append(" ");
            sb.append(durationMinutes);
            sb.append(strings[16]);
        }
        if (sb.length() == 0) {
            sb.append(strings[15]);
        }
        return sb.toString();
    }

    // Decimal text of the duration's minute part, as written into the document's duration element.
    public String getInitialMinuteDuration() {
        int durationMinutes = getInitialDurationMinutes();
        String str = String.valueOf(durationMinutes);
        if (durationMinutes < 10 && !str.equals(strings[12])) {
            str = "" + str;
        }
        return str;
    }

    // Whole duration hours as decimal text, as written into the document's duration element.
    public String getInitialHourDuration() {
        StringBuffer sb = new StringBuffer(8);
        sb.append(getInitialDurationHours());
        return sb.toString();
    }

    // Numeric start hour and minute read in the pattern's zone, or -1 with no start;
    // getStartRanges passes them to the daylight saving adjustment.
    private int getInitialStartDateHour() {
        Date startDate = getInitialStartDate();
        return getDateField(startDate, Calendar.HOUR_OF_DAY);
    }

    private int getInitialStartDateMinute() {
        Date startDate = getInitialStartDate();
        return getDateField(startDate, Calendar.MINUTE);
    }

    // Null when the event has no start property.
    public Date getInitialStartDate() {
        DtStart r = getVEvent().getStartDate();
        if (r == null) {
            return null;
        }
        return r.getDate();
    }

    public String getInitialStartDateHours() {
        return getDateProperty(getInitialStartDate(), Calendar.HOUR_OF_DAY);
    }

    public String getInitialStartDateMinutes() {
        return getDateProperty(getInitialStartDate(), Calendar.MINUTE);
    }

    public String getInitialStartDateYear() {
        return getDateProperty(getInitialStartDate(), Calendar.YEAR);
    }

    public String getInitialStartDateMonth() {
        return getDateProperty(getInitialStartDate(), Calendar.MONTH);
    }

    public String getInitialStartDateDayOfWeek() {
        return getDateProperty(getInitialStartDate(), Calendar.DAY_OF_WEEK);
    }

    public String getInitialStartDateDayOfMonth() {
        return getDateProperty(getInitialStartDate(), Calendar.DAY_OF_MONTH);
    }

    // The no-argument form always allows the hour substitution done by
    // replaceIfTwentyFourStandard.
    public String getInitialEndDateHours() {
        return this.getInitialEndDateHours(true);
    }

    public String getInitialEndDateHours(boolean tFHours) {
        String endDateTimeHours = getDateProperty(getInitialEndDate(), Calendar.HOUR_OF_DAY);
        
        endDateTimeHours = this.replaceIfTwentyFourStandard(endDateTimeHours, tFHours);
        
        return endDateTimeHours;
    }
    
    // When requested, the hour value strings[12] is rendered as strings[11]
    private String replaceIfTwentyFourStandard(String original, boolean tFHours) {
        String newValue = original;
        
        if (tFHours && original.equals(strings[12])) {
            newValue = strings[11];
        }
        
        return newValue;
    }

    public String getInitialEndDateMinutes() {
        return getDateProperty(getInitialEndDate(), Calendar.MINUTE);
    }

    public String getInitialEndDateYear() {
        return getDateProperty(getInitialEndDate(), Calendar.YEAR);
    }

    public String getInitialEndDateMonth() {
        return getDateProperty(getInitialEndDate(), Calendar.MONTH);
    }

    public String getInitialEndDateDayOfWeek() {
        return getDateProperty(getInitialEndDate(), Calendar.DAY_OF_WEEK);
    }

    public String getInitialEndDateDayOfMonth() {
        return getDateProperty(getInitialEndDate(), Calendar.DAY_OF_MONTH);
    }

    // Reads one Calendar field in the pattern's zone, or the JVM default zone without one, and
    // returns it as decimal text; null when theDate is null. MONTH is zero-based and DAY_OF_WEEK
    // runs from 1 for Sunday to 7.
    public String getDateProperty(Date theDate, int field) {
        if (theDate != null) {
            Calendar cal = Calendar.getInstance();
            if (getTimeZoneId() != null)
                cal = Calendar.getInstance(getTimeZoneRegistry().getTimeZone(getTimeZoneId()));
            cal.setTime(theDate);
            String dateProperty = Integer.toString(cal.get(field));
            if (dateProperty.length() < 2)
                return "" + dateProperty;
            return dateProperty;
        }
        return null;
    }

    // Numeric counterpart of getDateProperty, returning -1 when theDate is null.
    private int getDateField(Date theDate, int field) {
        if (theDate != null) {
            Calendar cal = Calendar.getInstance();
            if (getTimeZoneId() != null)
                cal = Calendar.getInstance(getTimeZoneRegistry().getTimeZone(getTimeZoneId()));
            cal.setTime(theDate);
            return cal.get(field);
        }
        return -1;
    }

    // The exception-date property is looked up by the name in strings[0]; null when absent.
    public ExDate getRawExceptionDate() {
        if (getProperties() != null) {
            return (ExDate) getProperties().getProperty(strings[0]);
        }
        return null;
    }

    // Only the first date of the property is returned; setExceptionDate stores a single date.
    public Date getExceptionDate() {
        ExDate exDate = getRawExceptionDate();
        if (exDate != null) {
            return ((Date) exDate.getDates().get(0));
        } else {
            return null;
        }
    }

    // Replaces any existing exception-date property with one holding only this date, then
    // reapplies the zone because the new property is created without one. Null removes the
    // property instead.
    public void setExceptionDate(Date date) {
        if (date != null) {
            // Remember the zone so it can be reapplied to the new property
            String tz = getTimeZoneId();

            ExDate r = (ExDate) getProperties().getProperty(strings[0]);
            DateList dates = new DateList(Value.DATE_TIME);
            dates.add(getICalDate(date));

            setOrReplaceProperty(r, new ExDate(dates));

            if (tz != null) {
                this.setTimeZoneId(tz);
            }
        } else {
            removeExceptionDate();
        }
    }

    // Removing when no exception date exists changes nothing.
    public void removeExceptionDate() {
        ExDate exceptionDate = (ExDate) getProperties().getProperty(strings[0]);
        if (exceptionDate != null) {
            getProperties().remove(exceptionDate);
        }
    }

    // Excludes the start date when it fails the rule's day filters and removes the exclusion when
    // it passes. The day list is checked first, then the month list, then the month-day list, and
    // the first non-empty one decides. Example: days Monday and Wednesday (2 and 4) with a start
    // on a Tuesday (3) makes the start the exception date. With no start there is nothing to
    // check.
    private void addExceptionDateIfNecessary() {
        String tzId = getTimeZoneId();
        Date mydate = getInitialStartDate();
        if (mydate == null) {
            return;
        }
        Calendar cal = Calendar.getInstance();
        // Day of week, month and day of month are read in the pattern's zone when the registry
        // knows it, since a start near midnight can fall on different days in different zones.
        if (!StringUtility.isEmptyString(tzId) && getTimeZoneRegistry().getTimeZone(tzId) != null) {
            cal.setTimeZone(getTimeZoneRegistry().getTimeZone(tzId));
        }
        cal.setTime(mydate);

        if (!getDayList().isEmpty()) {
            // The start date matches a listed week day, so it is valid
            if (getDayList().contains(cal.get(Calendar.DAY_OF_WEEK))) {
                removeExceptionDate();
                return;
            }
            // Exclude the start date since it does not match the pattern
            setExceptionDate(mydate);
            return;
        }

        if (!getMonthList().isEmpty()) {
            // The start date matches a listed month (1-based), so it is valid
            if (getMonthList().contains(cal.get(Calendar.MONTH) + 1)) {
                removeExceptionDate();
                return;
            }
            // Exclude the start date since it does not match the pattern
            setExceptionDate(mydate);
            return;
        }

        if (!getMonthDayList().isEmpty() && !getMonthDayList().contains(cal.get(Calendar.DAY_OF_MONTH))) {
            // Exclude the start date since it does not match the pattern
            setExceptionDate(mydate);
            return;
        }

        // The start date matches the pattern, so no exception date is needed
        removeExceptionDate();
    }

    // Replaces the start, reapplies the zone to the new property, then refreshes the exception
    // date and the duration, both of which read the new start.
    public void setInitialStartDate(Date date) {
        String tz = getTimeZoneId();
        setOrReplaceProperty((DtStart) getProperties().getProperty(strings[10]), new DtStart(getICalDate(date)));
        if (tz != null) {
            this.setTimeZoneId(tz);
        }

        addExceptionDateIfNecessary();
        addDurationIfNecessary();
    }

    private void addDurationIfNecessary() {
        // Keep an explicit duration property in step with the start and end
        // dates once both are set
        DtStart oldStart = (DtStart) getProperties().getProperty(strings[10]);
        DtEnd oldEnd = (DtEnd) getProperties().getProperty(strings[3]);
        Duration oldDuration = (Duration) getProperties().getProperty(strings[13]);

        // Nothing is written until both dates exist. Example: start 09:00 and end 10:30 give a
        // duration of 0 days, 1 hour, 30 minutes and 0 seconds.
        if (oldStart != null && oldStart.getDate() != null && oldEnd != null && oldEnd.getDate() != null) {
            Dur duration = new Dur(0, this.getInitialDurationHours(), this.getInitialDurationMinutes(), 0);
            setOrReplaceProperty(oldDuration, new Duration(duration));
        }
    }

    public Date getInitialEndDate() {
        DtEnd r = getEndDate();
        if (r == null) {
            return null;
        }
        return r.getDate();
    }

    // Creates an end property with a null date on first access, so callers always get one from the
    // event.
    private DtEnd getEndDate() {
        if (getRawEndDate() == null) {
            setInitialEndDate(null);
        }
        return getVEvent().getEndDate();
    }

    public DtEnd getRawEndDate() {
        if (getProperties() != null) {
            return (DtEnd) getProperties().getProperty(strings[3]);
        }
        return null;
    }

    // Mirrors setInitialStartDate; null stores an end property without a date.
    public void setInitialEndDate(Date date) {
        // Remember the zone so it can be reapplied to the new property
        String tz = getTimeZoneId();
        setOrReplaceProperty((DtEnd) getProperties().getProperty(strings[3]), new DtEnd(getICalDate(date)));

        if (tz != null) {
            this.setTimeZoneId(tz);
        }

        addExceptionDateIfNecessary();
        addDurationIfNecessary();
    }

    // Adds a rule on first access with frequency strings[1] and count -1, which getCount reports
    // as no count; the returned Recur is live, so changes to it change the event.
    public Recur getRecur() {
        PropertyList props = getProperties();
        if (props.getProperty(strings[2]) == null) {
            props.add(new RRule(new Recur(strings[1], -1)));
        }
        return ((RRule) props.getProperty(strings[2])).getRecur();
    }

    public ScheduleFrequency getFrequency() {
        return ScheduleFrequency.valueOf(getRecur().getFrequency());
    }

    public void setFrequency(ScheduleFrequency freq) {
        getRecur().setFrequency(freq.getName());
    }

    public void setInterval(int interval) {
        getRecur().setInterval(interval);
    }

    public int getInterval() {
        return getRecur().getInterval();
    }

    public Date getUntil() {
        return getRecur().getUntil();
    }

    // The until date is stored as a UTC iCal date-time; null passes through as null.
    public void setUntil(Date date) {
        getRecur().setUntil(getICalDate(date, true));
    }

    public boolean isUntilForever() {
        return (!isUntilCount() && !isUntilDate());
    }

    public boolean isUntilCount() {
        return (getCount() != null && getUntil() == null);
    }

    public boolean isUntilDate() {
        return (getUntil() != null && getCount() == null);
    }

    // Counts of zero or below, including the -1 from getRecur and from setCount(null), are
    // reported as null.
    public Integer getCount() {
        int count = getRecur().getCount();
        if (count <= 0) {
            return null;
        }
        return new Integer(count);
    }

    // Null is stored as -1, and the rule is written only when the value changes.
    public void setCount(Integer count) {
        int index = (count != null) ? count.intValue() : -1;
        if (getRecur().getCount() != index) {
            getRecur().setCount(index);
        }
    }

    public List<Integer> getSecondList() {
        return getRecur().getSecondList();
    }

    // These list setters edit the rule's own list in place; the argument must not be the list the
    // matching getter returns, because that list is cleared before the copy.
    public void setSecondList(List<Integer> seconds) {
        getSecondList().clear();
        getSecondList().addAll(seconds);
    }

    public List<Integer> getMinuteList() {
        return getRecur().getMinuteList();
    }

    public void setMinuteList(List<Integer> minutes) {
        getMinuteList().clear();
        getMinuteList().addAll(minutes);
    }

    public List<Integer> getHourList() {
        return getRecur().getHourList();
    }

    public void setHourList(List<Integer> hours) {
        getHourList().clear();
        getHourList().addAll(hours);
    }

    // Returns a new list of Java Calendar day numbers converted from the rule's week days, so
    // edits to it do not reach the rule; setDayList and the day flags change the rule.
    public List<Integer> getDayList() {
        List<Integer> newdays = new ArrayList<Integer>();
        for (WeekDay day : ((List<WeekDay>) getRecur().getDayList())) {
            newdays.add(ScheduleImplUtil.getJavaCalendarIntegerOfWeekDay(day));
        }
        return newdays;
    }

    // The rule's live week-day list, used by the day flags, isTwentyFourSeven and
    // getStringDayList.
    private WeekDayList getWeekDayList() {
        return getRecur().getDayList();
    }

    public boolean isOnSunday() {
        return getWeekDayList().contains(WeekDay.SU);
    }

    public void setOnSunday(boolean onSunday) {
        setWeekDay(WeekDay.SU, onSunday);
    }

    public boolean isOnMonday() {
        return getWeekDayList().contains(WeekDay.MO);
    }

    public void setOnMonday(boolean onMonday) {
        setWeekDay(WeekDay.MO, onMonday);
    }

    public boolean isOnTuesday() {
        return getWeekDayList().contains(WeekDay.TU);
    }

    public void setOnTuesday(boolean onTuesday) {
        setWeekDay(WeekDay.TU, onTuesday);
    }

    public boolean isOnWednesday() {
        return getWeekDayList().contains(WeekDay.WE);
    }

    public void setOnWednesday(boolean onWednesday) {
        setWeekDay(WeekDay.WE, onWednesday);
    }

    public boolean isOnThursday() {
        return getWeekDayList().contains(WeekDay.TH);
    }

    public void setOnThursday(boolean onThursday) {
        setWeekDay(WeekDay.TH, onThursday);
    }

    public boolean isOnFriday() {
        return getWeekDayList().contains(WeekDay.FR);
    }

    public void setOnFriday(boolean onFriday) {
        setWeekDay(WeekDay.FR, onFriday);
    }

    public boolean isOnSaturday() {
        return getWeekDayList().contains(WeekDay.SA);
    }

    public void setOnSaturday(boolean onSaturday) {
        setWeekDay(WeekDay.SA, onSaturday);
    }

    // Adds the day only when absent, so the list holds no duplicates, and rechecks the exception
    // date because the start may now match or stop matching.
    private void setWeekDay(WeekDay theDay, boolean isIn) {
        if (isIn) {
            if (!getWeekDayList().contains(theDay)) {
                getWeekDayList().add(theDay);
            }
        } else {
            getWeekDayList().remove(theDay);
        }

        addExceptionDateIfNecessary();
    }

    public String getStringDayList() {
        return getWeekDayList().toString();
    }

    // Parses the text with WeekDayList and replaces the rule's days; null leaves them unchanged
    // and skips the exception check.
    public void setStringDayList(String days) {
        if (days != null) {
            WeekDayList wDaysList = new WeekDayList(days);
            getRecur().getDayList().clear();
            getRecur().getDayList().addAll(wDaysList);

            addExceptionDateIfNecessary();
        }
    }

    public List<String> getDecoratedDayList() {
        List<String> newdays = new ArrayList<String>();
        for (WeekDay day : ((List<WeekDay>) getRecur().getDayList())) {
            newdays.add(day.toString());
        }
        return newdays;
    }

    // Null clears the days but returns before the exception-date check, so an existing exclusion
    // stays as it was.
    public void setDayList(List<Integer> days) {
        getRecur().getDayList().clear();

        if (days == null) {
            return;
        }
        getRecur().getDayList().clear();
        for (Integer day : days) {
            getRecur().getDayList().add(ScheduleImplUtil.getWeekDayOfJavaCalendarInteger(day));
        }
        addExceptionDateIfNecessary();
    }

    public List<Integer> getMonthDayList() {
        return getRecur().getMonthDayList();
    }

    // Replaces the month days and rechecks the exception date, since month days are the last
    // filter addExceptionDateIfNecessary consults.
    public void setMonthDayList(List<Integer> days) {
        getMonthDayList().clear();
        getMonthDayList().addAll(days);
        addExceptionDateIfNecessary();
    }

    public String getStringMonthDayList() {
        return getRecur().getMonthDayList().toString();
    }

    public void setStringMonthDayList(String days) {
        if (days != null) {
            NumberList dList = new NumberList(days);
            getRecur().getMonthDayList().clear();
            getRecur().getMonthDayList().addAll(dList);
            addExceptionDateIfNecessary();
        }
    }

    public List<Integer> getYearDayList() {
        return getRecur().getYearDayList();
    }

    public void setYearDayList(List<Integer> days) {
        getYearDayList().clear();
        getYearDayList().addAll(days);
    }

    public List<Integer> getWeekNoList() {
        return getRecur().getWeekNoList();
    }

    public void setWeekNoList(List<Integer> weeks) {
        getWeekNoList().clear();
        getWeekNoList().addAll(weeks);
    }

    // addExceptionDateIfNecessary compares these values with Calendar.MONTH plus one, so 1 stands
    // for January.
    public List getMonthList() {
        return getRecur().getMonthList();
    }

    public void setMonthList(List<Integer> months) {
        getMonthList().clear();
        getMonthList().addAll(months);
        addExceptionDateIfNecessary();
    }

    public String getStringMonthList() {
        return getRecur().getMonthList().toString();
    }

    public void setStringMonthList(String months) {
        if (months != null) {
            NumberList monthsList = new NumberList(months);
            getRecur().getMonthList().clear();
            getRecur().getMonthList().addAll(monthsList);

            addExceptionDateIfNecessary();
        }
    }

    public List<Integer> getSetPosList() {
        return getRecur().getSetPosList();
    }

    public void setSetPosList(List<Integer> pos) {
        getSetPosList().clear();
        getSetPosList().addAll(pos);
    }

    // The rule stores the week start as day text; it is returned as a Java Calendar day number.
    public Integer getWeekStartDay() {
        WeekDay wd = new WeekDay(getRecur().getWeekStartDay());
        return ScheduleImplUtil.getJavaCalendarIntegerOfWeekDay(wd);
    }

    // Converts the Java Calendar day number to a WeekDay and stores its day text in the rule.
    public void setWeekStartDay(Integer day) {
        WeekDay wd = ScheduleImplUtil.getWeekDayOfJavaCalendarInteger(day);
        getRecur().setWeekStartDay(wd.getDay());
    }

    // Live map of the rule's experimental values; the setter copies entries into it.
    public Map getExperimentalValues() {
        return getRecur().getExperimentalValues();
    }

    public void setExperimentalValues(Map experimentalValues) {
        getExperimentalValues().clear();
        getExperimentalValues().putAll(experimentalValues);
    }

    public DateRuleType getType() {
        return DateRuleType.REPEATINGPATTERN;
    }

    public DateRuleType getDateRuleType() {
        return DateRuleType.REPEATINGPATTERN;
    }

    // Only REPEATINGPATTERN is accepted; getType and getDateRuleType always report that type.
    public void setDateRuleType(DateRuleType ruleType) {
        if (ruleType != DateRuleType.REPEATINGPATTERN)
            throw new TelviRoBadStateArgumentException(logString(LogMessages.INVALID_DATE_PART, new Object[] {}));
    }

    // The values handed to createEquatesList include the event's full iCal text, so any property
    // change, dates and zones included, changes them.
    public List<Object> registerMyEquates() {
        return createEquatesList(new Object[] { getDescription(), getDateRuleType(), getVEvent() == null ? "" : getVEvent().toString(), getExternalKey() });
    }

    // Rebuilds a new pattern through its setters, so the copy gets its own event and lists. The
    // start is set before the end so the duration property is written once both exist.
    public Object clone() throws CloneNotSupportedException {
        RepeatingPattern resultDateRule = new RepeatingPattern();

        // The RepeatingPattern type
        resultDateRule.setDateRuleType(this.getDateRuleType());
        // setup the initial, endDates
        resultDateRule.setInitialStartDate(this.getInitialStartDate());
        resultDateRule.setInitialEndDate(this.getInitialEndDate());
        // add frequency
        resultDateRule.setFrequency(this.getFrequency());

        // the untilDate
        resultDateRule.setUntil(this.getUntil());
        // the interval
        resultDateRule.setInterval(this.getInterval());
        // add days
        {
            // Days are copied straight into the copy's live list, which skips the exception-date
            // check setDayList would run; setMonthList and setMonthDayList below run it.
            WeekDayList days = this.getRecur().getDayList();
            resultDateRule.getRecur().getDayList().clear();
            for (Iterator daysIter = days.iterator(); daysIter.hasNext();) {
                WeekDay weekDayEntry = (WeekDay) daysIter.next();
                resultDateRule.getRecur().getDayList().add(weekDayEntry);
            }
        }
        // add months
        resultDateRule.setMonthList(this.getMonthList());
        // add month days
        resultDateRule.setMonthDayList(this.getMonthDayList());
        // add hours
        resultDateRule.setHourList(this.getHourList());
        // add week numbers
        resultDateRule.setWeekNoList(this.getWeekNoList());
        // add year days
        resultDateRule.setYearDayList(this.getYearDayList());
        // count number
        resultDateRule.setCount(this.getCount());
        // should holiday exclusions be set
        resultDateRule.setExcludeHolidays(this.isExcludeHolidays());
        // description
        resultDateRule.setDescription(this.getDescription());

        // copy over the other values that are not required
        resultDateRule.setExperimentalValues(this.getExperimentalValues());

        return resultDateRule;
    }

    private net.fortuna.ical4j.model.Date getICalDate(Date mydate) {
        return getICalDate(mydate, false);
    }

    // Wraps a java.util.Date as an iCal DateTime, flagged UTC when requested; null stays null.
    private net.fortuna.ical4j.model.Date getICalDate(Date mydate, boolean tfUTC) {
        if (mydate != null) {
            DateTime date = new DateTime(mydate);
            if (tfUTC) {
                date.setUtc(true);
            }
            return date;
        }
        return null;
    }

    public String getExternalKey() {
        return externalKey;
    }

    public void setExternalKey(String externalKey) {
        this.externalKey = externalKey;
    }

    public boolean isExternallyOwned() {
        return externallyOwned;
    }

    public void setExternallyOwned(boolean externallyOwned) {
        this.externallyOwned = externallyOwned;
    }

    public Timestamp getLastSyncDate() {
        return lastSyncDate;
    }

    public void setLastSyncDate(Timestamp lastSyncDate) {
        this.lastSyncDate = lastSyncDate;
    }

    // An unset holiday start hour is stored as 0 on first read.
    public Integer getHolidayStartHour() {
        if (holidayStartHour == null) {
            this.holidayStartHour = 0;
        }
        return holidayStartHour;
    }

    public void setHolidayStartHour(Integer holidayStartHour) {
        this.holidayStartHour = holidayStartHour;
    }

    public Integer getHolidayStartMinute() {
        if (holidayStartMinute == null) {
            this.holidayStartMinute = 0;
        }
        return holidayStartMinute;
    }

    public void setHolidayStartMinute(Integer holidayStartMinute) {
        this.holidayStartMinute = holidayStartMinute;
    }

    // Holiday duration is counted in minutes.
    public Integer getHolidayDuration() {
        if (holidayDuration == null) {
            // full days duration is going to be default
            this.holidayDuration = 24 * 60;
        }
        return holidayDuration;
    }

    public void setHolidayDuration(Integer holidayDuration) {
        this.holidayDuration = holidayDuration;
    }

    // Example: 90 minutes gives 1 hour here and 30 minutes from getHolidayDurationMinute.
    public int getHolidayDurationHour() {
        int duration = getHolidayDuration();
        return duration / 60;
    }

    public int getHolidayDurationMinute() {
        int duration = getHolidayDuration();
        return duration - getHolidayDurationHour() * 60;
    }

    // Null clears the cache, so the next isTwentyFourSeven call recomputes it from the rule.
    public void setTwentyFourSeven(Boolean twentyFourSeven) {
        this.twentyFourSeven = twentyFourSeven;
    }
    
    // Constants used throughout the class as element names, property names, frequency values, zone
    // ids and format patterns.
    private static final String[] strings;

    static {
        // Each entry is decoded once at class load into the same index of strings.
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", ""
        };
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    // XORs each character with a repeating five character key
    private static String decode(String encoded) {
        char[] cs = encoded.toCharArray();
        for (int m = 0; m < cs.length; m++) {
            int key;
            switch (m % 5) {
                case 0 : key = 'q'; break;
                case 1 : key = '6'; break;
                case 2 : key = 'Y'; break;
                case 3 : key = '\n'; break;
                default : key = '\b'; break;
            }
            cs[m] = (char) (cs[m] ^ key);
        }
        // Interned so equal decoded constants share one instance.
        return new String(cs).intern();
    }
}

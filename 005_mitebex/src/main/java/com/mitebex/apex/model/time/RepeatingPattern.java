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
 * <p>
 * RepeatingPattern implements a veneer over the iCal4j classes to represent a
 * rule-generated sequence of DateRanges.
 * </p>
 *
 */
public class RepeatingPattern extends DateRuleImpl {
    private String timeZoneId;

    private VEvent vEvent;

    private String externalKey;

    private Timestamp lastSyncDate;

    private boolean externallyOwned;

    /**
     * The last result of isTwentyFourSeven, which recomputes it on every call.
     */
    private Boolean twentyFourSeven;

    private Integer holidayStartHour;

    private Integer holidayStartMinute;

    /**
     * The holiday duration is held in minutes.
     */
    private Integer holidayDuration;

    private static TimeZoneRegistry tzRegistry;

    /**
     * Creates a new RepeatingPattern object.
     */
    public RepeatingPattern() {
        vEvent = new VEvent();

        // Every pattern starts with an interval of one
        getRecur().setInterval(1);
    }

    /**
     * Creates a new RepeatingPattern object.
     *
     * @param timezone
     *            time zone in which this repeating pattern is valid.
     */
    public RepeatingPattern(TimeZone timezone) {
        this();

        // Default the start date to the current time
        // using whatever the default TZ is on the system JVM
        setInitialStartDate(Calendar.getInstance().getTime());

        setTimeZone(timezone);
    }

    /**
     * Returns a Pretty Print XML version of this recurrence rule.
     *
     * @return a String containing the xml description of this recurrence rule.
     */
    @Override
    public String toXML() {
        return JDOMUtility.getXMLOutputter(true).outputString(toDocument());
    }

    /**
     * The result is computed again on every call and kept in the field, so later changes to
     * frequency, interval, days or dates are reflected.
     */
    private boolean isTwentyFourSeven() {
        {
            twentyFourSeven = false;
            final ScheduleFrequency frequency = getFrequency();
            final int interval = getInterval();
            final int duration = getInitialDurationHours();
            final WeekDayList days = getWeekDayList();

            // Daily and weekly schedules are the only places where we
            // display "24 x 7".
            if (frequency == ScheduleFrequency.DAILY && interval == 1) {
                // A daily rule with no day filter, or with all seven days, counts as 24 x 7. A
                // weekly rule needs all seven days listed. In both cases getInitialDurationHours
                // truncates, so an occurrence of 23h59 does not qualify.
                twentyFourSeven = (
                        days.size() == 0 || days.size() == 7
                       ) && duration >= 24;
            }
            if (frequency == ScheduleFrequency.WEEKLY && interval == 1) {
                twentyFourSeven = days.size() == 7 && duration >= 24;
            }
        }
        return twentyFourSeven;
    }

    @Override
    public Document toDocument() {
        Document document = super.toDocument();
        Element rootElement = document.getRootElement();

        Element repeatingPattern = new Element("repeating-pattern");
        rootElement.addContent(repeatingPattern);

        if (isTwentyFourSeven()) {
            Element nameElement = new Element("pattern-name");
            nameElement.setText("24 x 7");
            repeatingPattern.addContent(nameElement);
            return document;
        }

        Element frequencyElement = new Element("frequency");
        frequencyElement.setText(getFrequency().getFormattedName());
        repeatingPattern.addContent(frequencyElement);

        Element intervalElement = new Element("interval");
        intervalElement.setText(Integer.toString(getInterval()));
        repeatingPattern.addContent(intervalElement);

        if (!getDayList().isEmpty()) {
            Element daysElement = new Element("days");
            repeatingPattern.addContent(daysElement);

            // Days are written in calendar order
        	List<Integer> dayList = getDayList();
        	// getDayList returns a fresh list, so sorting it leaves the rule untouched. Sorting
        	// Java calendar numbers puts Sunday first.
        	Collections.sort(dayList);
            Iterator<Integer> iter = dayList.iterator();
            while(iter.hasNext()) {
                Element dayElement = new Element("day");
                dayElement.setText(ScheduleImplUtil.getWeekDayOfJavaCalendarInteger(iter.next()).getDay());
                daysElement.addContent(dayElement);
            }
        }

        if (!getMonthList().isEmpty()) {
            Element monthsElement = new Element("months");
            repeatingPattern.addContent(monthsElement);
            Iterator iter = getMonthList().iterator();
            while (iter.hasNext()) {
                Element monthElement = new Element("month");
                // Months in the rule run 1 to 12, so one is subtracted to get the zero-based month
                // number passed to getMonthName.
                Integer nextCalendarMonth = (Integer) iter.next() - 1;
                monthElement.setText(ScheduleImplUtil.getMonthName(nextCalendarMonth));
                monthsElement.addContent(monthElement);
            }
        }

        Element initStart = new Element("init-start");
        repeatingPattern.addContent(initStart);

        Element initStartDate = new Element("date");
        initStart.addContent(initStartDate);

        Element initStartYear = new Element("year");
        initStartYear.setText(getInitialStartDateYear());
        initStartDate.addContent(initStartYear);

        Element initStartMonth = new Element("month");
        initStartMonth.setText(getInitialStartDateMonth());
        initStartDate.addContent(initStartMonth);

        Element initStartDay = new Element("day");
        initStartDay.setText(getInitialStartDateDayOfWeek());
        initStartDate.addContent(initStartDay);

        Element initStartTime = new Element("time");
        initStart.addContent(initStartTime);

        Element initStartTimeHour = new Element("hour");
        initStartTimeHour.setText(getInitialStartDateHours());
        initStartTime.addContent(initStartTimeHour);

        Element initStartTimeMinute = new Element("minute");
        initStartTimeMinute.setText(getInitialStartDateMinutes());
        initStartTime.addContent(initStartTimeMinute);

        // Start time in the pattern's own time zone
        Calendar startDate = Calendar.getInstance();
        // Without a zone id the calendar stays in the JVM default zone.
        if (!StringUtility.isEmptyString(getTimeZoneId())) {
            startDate.setTimeZone(getTimeZoneRegistry()
                    .getTimeZone(getTimeZoneId()));
        }
        startDate.setTime(getInitialStartDate());
        int startHour = startDate.get(Calendar.HOUR_OF_DAY);
        int startMinute = startDate.get(Calendar.MINUTE);

        int durationHours = getInitialDurationHours();
        int durationMinutes = getInitialDurationMinutes();
        // End time of the first occurrence as HHMM, past 2400 when it crosses midnight
        int duration = ((startHour + durationHours + (startMinute + durationMinutes) / 60) * 100) +
            ((startMinute + durationMinutes) % 60);
        
        if (duration > 2400) {
            // Put the 'duration' on the xml document
            Element durationEl = new Element("duration");
            repeatingPattern.addContent(durationEl);
            Element durationHoursEl = new Element("hours");
            durationHoursEl.setText(getInitialHourDuration());
            durationEl.addContent(durationHoursEl);
            Element durationMinutesEl = new Element("minutes");
            durationMinutesEl.setText(getInitialMinuteDuration());
            durationEl.addContent(durationMinutesEl);
        } else {
            // Put the 'init-end' on the xml document

            Element initEnd = new Element("init-end");
            repeatingPattern.addContent(initEnd);
            Element initEndDate = new Element("date");
            initEnd.addContent(initEndDate);
            Element initEndYear = new Element("year");
            initEndYear.setText(getInitialEndDateYear());
            initEndDate.addContent(initEndYear);
            Element initEndMonth = new Element("month");
            initEndMonth.setText(getInitialEndDateMonth());
            initEndDate.addContent(initEndMonth);
            Element initEndDay = new Element("day");
            initEndDay.setText(getInitialEndDateDayOfWeek());
            initEndDate.addContent(initEndDay);
            Element initEndTime = new Element("time");
            initEnd.addContent(initEndTime);
            Element initEndTimeHour = new Element("hour");
            // Only when the first occurrence ends exactly at 2400 is a "00" end hour shown as
            // "24". An end that lands on midnight any other way keeps "00".
            initEndTimeHour.setText(getInitialEndDateHours(duration == 2400));
            initEndTime.addContent(initEndTimeHour);
            Element initEndTimeMinute = new Element("minute");
            initEndTimeMinute.setText(getInitialEndDateMinutes());
            initEndTime.addContent(initEndTimeMinute);
        }
        return document;
    }

    @Override
    public SortedSet<DateRange> getStartRanges(DateRange dates) {
        // A null or empty range is rejected with an exception rather than answered with an empty
        // set.
        if (dates == null || dates.isEmptyRange())
            throw new TelviRoInvalidArgumentException("Cannot get ranges for NULL or empty range");

        Date start = dates.getStartDate();
        Date end = dates.getEndDate();

        VEvent vEvent = getVEvent();

        // The consumed time is requested with normalising turned off, so each occurrence arrives
        // as its own period.
        PeriodList ranges = vEvent.getConsumedTime(getICalDate(start), getICalDate(end), false);
        SortedSet<DateRange> results = new TreeSet<DateRange>();

        for (Object element : ranges) {
            Period oldRange = (Period) element;

            // With multiple yearly recurrences the consumed time can
            // contain ranges that start later than our range end date;
            // those are out of bounds and skipped.
            if (oldRange.getStart().before(end)) {
                DateRange newRange = new DateRangeImpl(oldRange);
                // modify the range for DST if it is set
                if (getTimeZoneId() != null) {
                    // Each range is passed through the DST adjustment together with the wall-clock
                    // hour and minute of the initial start in the pattern's zone.
                    DateUtil.getInstance().adjustDateRangeForDST(
                        newRange, TimeZone.getTimeZone(getTimeZoneId()),
                        getInitialStartDateHour(),
                        getInitialStartDateMinute());
                }
                results.add(newRange);
            }
        }

        return results;
    }

    /**
     * Sets the time zone component on the repeating pattern.
     *
     * @param timeZone
     *            the TimeZone object whose timeZoneID we want to set
     */
    @Override
    public void setTimeZone(TimeZone timeZone) {
        net.fortuna.ical4j.model.TimeZone tz = getTimeZoneRegistry().getTimeZone(
                timeZone.getID());
        // The stored id is the one the registry reports for the zone, not necessarily the string
        // passed in.
        setTimeZoneId(tz.getID());
        addExceptionDateIfNecessary();
    }

    /**
     * @return Returns the timeZoneId.
     */
    public String getTimeZoneId() {
        return timeZoneId;
    }

    private static Object tzLock = new Object();

    /**
     * One registry is created lazily and shared by all instances. The second check under the lock
     * keeps it from being created twice.
     */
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
     * Sets the timeZoneId and sets the time zone on all date properties.
     * If you pass in null, the time zones are all set to null and the time zone
     * field is set to null.
     *
     * @param tzID
     *            The timeZoneId to set.
     */
    public void setTimeZoneId(String tzID) {
        timeZoneId = tzID;

        DtStart dtStart = getVEvent().getStartDate();
        DtEnd dtEnd = getEndDate();
        ExDate exdate = getRawExceptionDate();
        // With a null id every date property loses its zone and VALUE parameter. With an id the
        // registry does not know, the field is still updated but the properties are left as they
        // were.
        if (tzID == null) {
            if (dtStart != null) {
                dtStart.setTimeZone(null);
                dtStart.getParameters().remove(Value.DATE_TIME);
            }
            if (dtEnd != null) {
                dtEnd.setTimeZone(null);
                dtEnd.getParameters().remove(Value.DATE_TIME);
            }
            if (exdate != null) {
                exdate.setTimeZone(null);
                exdate.getParameters().remove(Value.DATE_TIME);
            }
        } else {
            net.fortuna.ical4j.model.TimeZone tz = getTimeZoneRegistry()
                    .getTimeZone(tzID);
            if (tz != null) {
                if (dtStart != null) {
                    dtStart.setTimeZone(tz);
                    // The VALUE=DATE-TIME parameter is removed and then added again, so each
                    // property ends up with exactly one copy of it.
                    dtStart.getParameters().remove(Value.DATE_TIME);
                    dtStart.getParameters().add(Value.DATE_TIME);
                }
                if (dtEnd != null) {
                    dtEnd.setTimeZone(tz);
                    dtEnd.getParameters().remove(Value.DATE_TIME);
                    dtEnd.getParameters().add(Value.DATE_TIME);
                }
                if (exdate != null) {
                    exdate.setTimeZone(tz);
                    exdate.getParameters().remove(Value.DATE_TIME);
                    exdate.getParameters().add(Value.DATE_TIME);
                }
            }
        }
    }

    /**
     * Returns the occurrences overlapping the given range, truncated to it.
     *
     * @param dates
     * @return
     */
    @Override
    public SortedSet<DateRange> getDateRanges(DateRange dates) {
        Date start = dates.getStartDate();
        Date end = dates.getEndDate();

        SortedSet<DateRange> results = getStartRanges(dates);

        DateRange prevOccurance = getPreviousOccurrence(start);

        // The start ranges only hold occurrences whose start lands in range,
        // so an earlier occurrence that spans our start date is added too.
        if (prevOccurance != null) {
            results.add(prevOccurance);
        }

        SortedSet<DateRange> filtered = new TreeSet<DateRange>();
        for (DateRange rawRange : results) {
            DateRange range = rawRange;

            if (range == null) {
                continue;
            }

            // the expanded ranges can include dates that occur before or
            // after the requested range and these need to be culled.
            if (range.before(start) || range.after(end)) {
                continue;
            }

            DateRange truncatedRange = new DateRangeImpl();
            truncatedRange.setStartDate(range.getStartDate());
            truncatedRange.setEndDate(range.getEndDate());

            // if the range starts before the requested start date, change
            // start to start date
            if (range.inRange(start)) {
                truncatedRange.setStartDate(start);
            }

            // if the range ends after the requested end date, change end to end
            // date
            if (range.inRange(end)) {
                truncatedRange.setEndDate(end);
            }
            
            filtered.add(truncatedRange);
        }

        filtered = normalizer.addDateRanges(filtered, null);

        return filtered;
    }

    @Override
    public boolean inRange(Date checkDate) {
        // This is an optimization, if this is a twenty-four seven thing
        // both creating it and comparing it all requires is a test against
        // start and end dates, with an open end date when it's forever.
        if (isTwentyFourSeven() && checkDate.after(getInitialStartDate())) {
            // If this is a plain old "repeat forever" pattern, we don't even
            // need to fire up the recur objects.
            if (isUntilForever()) {
                return true;
            }

            // If this is an "until date" pattern, we can just compare the
            // until date of the rule and return a value.
            if (getUntil() != null && checkDate.before(getUntil())) {
                return true;
            }
        }

        final DateRange prev = getPreviousOccurrence(checkDate);

        // Check whether the latest occurrence before the date covers it
        if (prev != null && prev.inRange(checkDate)) {
            return true;
        }
        return false;
    }

    @Override
    public DateRange getPreviousOccurrence(Date targetDate) {
        long targetMillis = targetDate.getTime();

        // we only consider ranges up to one period ago

        long recurMillis = this.millisInRecur();
        // The window reaches back one recurrence period. For a daily rule with interval 2 that is
        // 2 * 86,400,000 ms. An occurrence that started earlier than this window is not returned.
        Date start = new Date(targetMillis - recurMillis);
        Date expireDate = getUntil();

        // The test date given to us lands after the until date, so our range
        // should go backwards from the until date.
        if (expireDate != null && (start.after(expireDate) || start.equals(expireDate))) {
            start = new Date(expireDate.getTime() - recurMillis);
        }

        // A count-limited rule is searched from its initial start date to the target, so the whole
        // counted series up to the target is expanded.
        if (this.getCount() != null) {
            start = this.getInitialStartDate();
        }

        DateRange range = new DateRangeImpl();
        range.setStartDate(start);
        range.setEndDate(targetDate);

        SortedSet<DateRange> candidates = this.getStartRanges(range);

        DateRange result = null;

        for (DateRange highRange : candidates) {
            Date highStart = highRange.getStartDate();

            // we've only got dates before
            if (highStart.getTime() >= targetDate.getTime()) {
                continue;
            }

            // first one is naturally a contender
            if (result == null) {
                result = highRange;
                continue;
            }

            // if result has a non-null start date
            // and our trial value is later
            if (result.getStartDate() != null && highStart.getTime() > result.getStartDate().getTime()) {
                result = highRange;
            }
        }

        return result;
    }

    @Override
    public DateRange getNextOccurrence(Date targetDate) {
        long targetMillis = targetDate.getTime();

        long recurMillis = this.millisInRecur();

        Date end = new Date(targetMillis + recurMillis);

        DateRange range = new DateRangeImpl();
        range.setStartDate(targetDate);
        range.setEndDate(end);

        SortedSet<DateRange> candidates = this.getStartRanges(range);

        DateRange result = null;

        for (DateRange lowRange : candidates) {
            Date lowStart = lowRange.getStartDate();

            // we've only got dates after
            if (lowStart.getTime() <= targetDate.getTime()) {
                continue;
            }

            // first one is naturally a contender
            if (result == null) {
                result = lowRange;
                continue;
            }

            // if result has a non-null start date
            // and our trial value is earlier
            if (result.getStartDate() != null && lowStart.getTime() < result.getStartDate().getTime()) {
                result = lowRange;
            }
        }

        return result;
    }

    @Override
    public DateRange getFirstOccurrence(Date targetDate) {
        long targetMillis = targetDate.getTime();

        long recurMillis = this.millisInRecur();

        Date end = new Date(targetMillis + recurMillis);

        DateRange range = new DateRangeImpl();
        range.setStartDate(targetDate);
        range.setEndDate(end);

        SortedSet<DateRange> candidates = this.getStartRanges(range);

        DateRange result = null;

        for (DateRange lowRange : candidates) {
            Date lowStart = lowRange.getStartDate();
            // if we've only got dates before, ignore since it's only for first occurrence
            if (lowStart.before(targetDate)) {
                continue;
            }
            // first one is naturally a contender
            if (result == null) {
                result = lowRange;
                continue;
            }

            // if result has a non-null start date
            // and our trial value is not later
            if (result.getStartDate() != null && lowStart.compareTo(result.getStartDate()) <= 0) {
                result = lowRange;
            }
        }
        return result;
    }

    // --------------------------------------------------------------
    // Private Methods
    // --------------------------------------------------------------

    /**
     * Approximate length of one recurrence interval.
     *
     * @return
     */
    private long millisInRecur() {
        Recur recurrence = getRecur();

        String freq = recurrence.getFrequency();

        long millis = millisInFrequency(freq);

        // The frequency length is multiplied by the interval. A weekly rule with interval 2 gives
        // 14 * 86,400,000 = 1,209,600,000 ms.
        int interval = recurrence.getInterval();

        millis *= interval;

        return millis;
    }

    /**
     * Returns the number of milliseconds in a frequency interval.
     *
     * @param freq
     *            The frequency interval to count millis in. Things like daily /
     *            weekly etc.
     * @return
     * @throws TelviRoInvalidArgumentException
     *             if passed a bogus value for the frequency.
     */
    private long millisInFrequency(String freq) {
        long millisInSecond = 1000;
        long millisInMinute = 60 * millisInSecond;
        long millisInHour = 60 * millisInMinute;
        long millisInDay = 24 * millisInHour;
        long millisInWeek = 7 * millisInDay;
        // Months are taken as 31 days and years as 366 days. These are upper bounds, so a window
        // of one period always reaches the next occurrence.
        long millisInMonth = 31 * millisInDay; // These don't have to be
                                               // accurate,
        // just big enough
        // to ensure we
        // get at least one
        // occurance.
        long millisInYear = 366 * millisInDay; // These don't have to be
                                               // accurate,
        // just big enough

        if ("SECONDLY".equals(freq)) {
            return millisInSecond;
        } else if ("MINUTELY".equals(freq)) {
            return millisInMinute;
        } else if ("HOURLY".equals(freq)) {
            return millisInHour;
        } else if ("DAILY".equals(freq)) {
            return millisInDay;
        } else if ("WEEKLY".equals(freq)) {
            return millisInWeek;
        } else if ("MONTHLY".equals(freq)) {
            return millisInMonth;
        } else if ("YEARLY".equals(freq)) {
            return millisInYear;
        } else {
            // Any frequency string other than the seven listed ones raises an exception.
            throw new TelviRoInvalidArgumentException(
                    logString(LogMessages.INVALID_FREQ)
            );
        }
    }

    // --------------------------------------------------------------
    // iCal4j Veneer
    // --------------------------------------------------------------

    /**
     * Sets the given property in the Properties list. Old property gets
     * clobbered if it exists in the list.
     *
     * @param oldProperty
     * @param newProperty
     */
    private void setOrReplaceProperty(Property oldProperty, Property newProperty) {
        // When oldProperty is non-null, the first property with the same name is removed,
        // whichever instance that is. When it is null, the new property is only added.
        if (oldProperty != null) {
            Property p = getProperties().getProperty(oldProperty.getName());
            if (p != null){
                getProperties().remove(p);
            }
        }
        getProperties().add(newProperty);
    }

    /**
     * The iCal object holding all the recurrence information.
     *
     * @return The vevent that holds all our date / schedule information.
     */
    private VEvent getVEvent() {
        return vEvent;
    }

    /**
     * The set of properties setup for the internal vevent that represents this
     * recurrence object.
     *
     * @return The properties list.
     */
    private PropertyList getProperties() {
        return getVEvent().getProperties();
    }

    /**
     * The initial duration of the repeating pattern has two components: hour
     * and minute which are returned as an int each by this call.
     *
     * @return The hourly component of duration.
     */
    public int getInitialDurationHours() {
        // Long division truncates toward zero, so 5,400,000 ms gives 1 hour.
        return Integer.parseInt(getInitialDuration() / 3600000 + "");
    }

    /**
     * The initial duration of the repeating pattern has two components: hour
     * and minute which are returned as an int each by this call.
     *
     * @return The minute component of duration, rounded to the nearest minute.
     */
    public int getInitialDurationMinutes() {
        // The minute part is taken as the remainder after whole hours, rounded. For 5,400,000 ms
        // this gives 1.5 - 1 = 0.5, times 60, which is 30. A remainder within half a minute of a
        // full hour rounds up to 60: for example, 3,599,999 ms gives 0 hours and 60 minutes. The
        // outer round narrows the long result back to int.
        double d = ((double) getInitialDuration()) / (double) 3600000;
        return Math.round(Math.round((d - (double) getInitialDurationHours()) * 60));
    }

    /**
     * The initial duration of the repeating pattern as the raw time offset
     * between beginning and end of the repeating pattern.
     *
     * @return duration Time difference between initial start and end as a long.
     */
    public long getInitialDuration() {
        Date startDate = getInitialStartDate();
        Date endDate = getInitialEndDate();

        // When neither date is set the duration is 0. When exactly one is set, an exception is
        // thrown.
        if (startDate == null && endDate == null) {
            return 0l;
        }

        // Having only one date is not a valid state.
        if (startDate == null) {
            throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_DATE_DUR));
        }

        if (endDate == null) {
            throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_DATED_END));
        }

        return endDate.getTime() - startDate.getTime();
    }

    /**
     * Returns the date part of <code>getInitialStartDate</code> formatted as a
     * string.
     *
     * @return a date formatted as a string.
     */
    public String getInitialStartDateFormattedAsString() {
        Date sDate = getInitialStartDate();
        if (sDate == null) {
            return "";
        }

        // This formats in the JVM default zone, not in the pattern's zone.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
        return formatter.format(sDate);
    }

    /**
     * Returns the Until Date formatted as a String, represented in the Etc/UTC
     * timezone.
     *
     * @return The Until Date as a String
     */
    public String getUntilDateFormattedAsString() {
        Date uDate = getUntil();
        if (uDate == null) {
            return "";
        }

        final SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd");
        formatter.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));
        return formatter.format(uDate);
    }

    /**
     * Returns the time of day of the start date in 24 hour notation as a
     * string. Format is HH:mm
     *
     * @return hours and minutes joined by a colon.
     */

    public String getInitialStartDateTimeAsHoursMinutes() {
        if (getInitialStartDate() == null) {
            return "";
        }

        // This also uses the JVM default zone.
        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
        return formatter.format(getInitialStartDate());
    }

    /**
     * Returns the initial duration as HH:mm.
     *
     * @return duration in hours and minutes formatted as a string.
     */
    public String getInitialDurationAsHoursMinutes() {
        StringBuffer timeBuffer = new StringBuffer(8);
        int minutes = getInitialDurationMinutes();
        int hour = getInitialDurationHours();

        String hourString = String.valueOf(hour);
        if (hour < 10)
            hourString = "0" + String.valueOf(hour);
        timeBuffer.append(hourString);
        timeBuffer.append(":");

        if (minutes < 10) {
            timeBuffer.append("0");
        }
        timeBuffer.append(minutes);

        return timeBuffer.toString();
    }

    /**
     * Returns the duration in a human-readable display format (not the same as
     * what you get from targeted duration getters such as getDurationHours and
     * DurationMinutes.
     *
     * @return Duration as a string in a wordy output.
     */
    public String getDurationDisplay() {
        StringBuffer resultBuffer = new StringBuffer();

        int minutes = getInitialDurationMinutes();
        int hour = getInitialDurationHours();

        if (hour > 0) {
            resultBuffer.append(hour);
            resultBuffer.append(" hours");
        }

        if (minutes > 0) {
            resultBuffer.append(" ");
            resultBuffer.append(minutes);
            resultBuffer.append(" minutes");
        }

        if (resultBuffer.length() == 0) {
            // The minute part and this fallback both start with a space. For example, 0h45 gives "
            // 45 minutes" and 1h30 gives "1 hours 30 minutes".
            resultBuffer.append(" no duration");
        }
        return resultBuffer.toString();
    }

    /**
     * The initial minute duration of the repeating pattern, two digits.
     *
     * @return The minute component of initial duration.
     */
    public String getInitialMinuteDuration() {
        int minutes = getInitialDurationMinutes();
        String s = String.valueOf(minutes);

        // String.valueOf never returns "00" for an int, so every value below 10 is padded.
        if (minutes < 10 && !s.equals("00")) {
            s = "0" + s;
        }

        return s;
    }

    /**
     * The initial hour duration of the repeating pattern, no two digit
     * formatting.
     *
     * @return The hour component of initial duration.
     */
    public String getInitialHourDuration() {
        int hour = getInitialDurationHours();
        StringBuffer timeBuffer = new StringBuffer(8);
        timeBuffer.append(hour);
        String s = timeBuffer.toString();
        return s;
    }

    private int getInitialStartDateHour()
    {
        return getDateField(getInitialStartDate(), Calendar.HOUR_OF_DAY);
    }

    private int getInitialStartDateMinute()
    {
        return getDateField(getInitialStartDate(), Calendar.MINUTE);
    }
    
    /**
     * Here's the "start date" of any recurring pattern.
     *
     * @return Initial start date of the pattern.
     */
    public Date getInitialStartDate() {
        DtStart dtStart = getVEvent().getStartDate();
        if (dtStart == null) {
            return null;
        }
        return dtStart.getDate();
    }

    /**
     * Returns the Hours component of the initial start date.
     *
     * @return the hours of the initial start date, two digit.
     */
    public String getInitialStartDateHours() {
        return getDateProperty(getInitialStartDate(), Calendar.HOUR_OF_DAY);
    }

    /**
     * Returns the Minutes component of the initial start date.
     *
     * @return the minutes of the initial start date, two digit.
     */
    public String getInitialStartDateMinutes() {
        return getDateProperty(getInitialStartDate(), Calendar.MINUTE);
    }

    /**
     * Returns the year component of the initial start date.
     *
     * @return the year of the initial start date.
     */
    public String getInitialStartDateYear() {
        return getDateProperty(getInitialStartDate(), Calendar.YEAR);
    }

    /**
     * Returns the month component of the initial start date.
     *
     * @return the zero based month of the initial start date, two digit.
     */
    public String getInitialStartDateMonth() {
        return getDateProperty(getInitialStartDate(), Calendar.MONTH);
    }

    /**
     * Returns the Day Of Week component of the initial start date.
     *
     * @return the day of week of the initial start date, two digit.
     */
    public String getInitialStartDateDayOfWeek() {
        return getDateProperty(getInitialStartDate(), Calendar.DAY_OF_WEEK);
    }

    /**
     * Returns the Day Of Month component of the initial start date.
     *
     * @return the day of month of the initial start date, two digit.
     */
    public String getInitialStartDateDayOfMonth() {
        return getDateProperty(getInitialStartDate(), Calendar.DAY_OF_MONTH);
    }

    /**
     * Returns the Hours component of the initial end date.
     *
     * @return the hours of the initial end date, two digit, "24" for midnight.
     */
    public String getInitialEndDateHours() {
        return getInitialEndDateHours(true);
    }

    /**
     * Returns the Hours component of the initial end date.
     *
     * @return the hours of the initial end date, two digit.
     */
    public String getInitialEndDateHours(boolean useTwentyFourHour) {
        String hour = getDateProperty(getInitialEndDate(), Calendar.HOUR_OF_DAY);
        // Midnight is shown as "24" when asked for, so an end at midnight reads as the end of the
        // day.
        if (useTwentyFourHour && hour.equals("00")) {
            return "24";
        } else {
            return hour;
        }
    }

    /**
     * Returns the Minutes component of the initial end date.
     *
     * @return the minutes of the initial end date, two digit.
     */
    public String getInitialEndDateMinutes() {
        return getDateProperty(getInitialEndDate(), Calendar.MINUTE);
    }

    /**
     * Returns the year component of the initial end date.
     *
     * @return the year of the initial end date.
     */
    public String getInitialEndDateYear() {
        return getDateProperty(getInitialEndDate(), Calendar.YEAR);
    }

    /**
     * Returns the month component of the initial end date.
     *
     * @return the zero based month of the initial end date, two digit.
     */
    public String getInitialEndDateMonth() {
        return getDateProperty(getInitialEndDate(), Calendar.MONTH);
    }

    /**
     * Returns the Day Of Week component of the initial end date.
     *
     * @return the day of week of the initial end date, two digit.
     */
    public String getInitialEndDateDayOfWeek() {
        return getDateProperty(getInitialEndDate(), Calendar.DAY_OF_WEEK);
    }

    /**
     * Returns the Day Of Month component of the initial end date.
     *
     * @return the day of month of the initial end date, two digit.
     */
    public String getInitialEndDateDayOfMonth() {
        return getDateProperty(getInitialEndDate(), Calendar.DAY_OF_MONTH);
    }

    /**
     * Returns the requested Date Property component.
     *
     * @param date
     * @param key
     *            The key of the subject property sent as an integer constant of
     *            the calendar interface.
     *
     * @return the value of the date component as an at least two digit
     *         string, or null if the date is null.
     */
    public String getDateProperty(Date date, int key) {
        if (date != null) {
            Calendar cal = Calendar.getInstance();

            // Set the timezone
            if (getTimeZoneId() != null) {
                net.fortuna.ical4j.model.TimeZone tz = getTimeZoneRegistry().getTimeZone(getTimeZoneId());
                cal = Calendar.getInstance(tz);
            }
            cal.setTime(date);
            String property = Integer.toString(cal.get(key));
            // Values below 10 are padded to two digits. MONTH is zero-based, so January comes back
            // as "00". A null date gives null.
            if (property.length() < 2) {
                return "0" + property;
            } else {
                return property;
            }
        }
        return null;
    }

    /**
     * Provides an generic method for accessing a java.util.Calendar field
     * 
     * @param date
     * @param field the field to get
     * 
     * @return -1 if date is null
     */
    private int getDateField(Date date, int field) {
        if (date != null) {
            Calendar cal = Calendar.getInstance();

            // Set the timezone
            if (getTimeZoneId() != null) {
                net.fortuna.ical4j.model.TimeZone tz = getTimeZoneRegistry().getTimeZone(getTimeZoneId());
                cal = Calendar.getInstance(tz);
            }
            cal.setTime(date);
            return cal.get(field);
        }
        // -1 marks a null date.
        return -1;
    }

    /**
     * Returns the EXDATE property of the recurrence, if any.
     *
     * @return An ical4j ExDate object representing the exception date.
     */
    public ExDate getRawExceptionDate() {
        // Returns null when no EXDATE property exists.
        if (getProperties() != null) {
            return (ExDate) getProperties().getProperty("EXDATE");
        }
        return null;
    }

    /**
     * Accesses the first element of the getRawExceptionDate data.
     *
     * @return The first exception date present for this recurrence.
     */
    public Date getExceptionDate() {
        ExDate exdate = getRawExceptionDate();
        if (exdate != null) {
            // Only the first date of the EXDATE is returned.
            return (Date) exdate.getDates().get(0);
        }
        return null;
    }

    /**
     * Replaces the exception date, or removes it when null is given.
     *
     * @param exceptionDate
     *            the new exception date.
     */
    public void setExceptionDate(Date exceptionDate) {
        // The whole EXDATE is replaced by one holding only this date. The zone is applied again
        // because the new property is created without one.
        if (exceptionDate != null) {
            String tzID = getTimeZoneId();
            ExDate oldExDate = (ExDate) getProperties().getProperty("EXDATE");
            DateList dates = new DateList(Value.DATE_TIME);
            dates.add(getICalDate(exceptionDate));
            ExDate newExDate = new ExDate(dates);
            setOrReplaceProperty(oldExDate, newExDate);

            // Need to set the timezone once again.
            if (tzID != null) {
                setTimeZoneId(tzID);
            }
        } else {
            removeExceptionDate();
        }
    }

    /**
     * Removes EXDATE from the recurrence object.
     */
    public void removeExceptionDate() {
        ExDate exdate = (ExDate) getProperties().getProperty("EXDATE");
        if (exdate != null) {
            getProperties().remove(exdate);
        }
    }

    /**
     * Excludes the initial start date as an occurrence when it doesn't fall
     * on one of the rule's days, months or days of the month.
     */
    private void addExceptionDateIfNecessary() {
        // Only the first non-empty list is checked, in this order: week days, then months, then
        // month days. An existing EXDATE is removed whenever the start matches the list checked.
        String tzID = getTimeZoneId();

        Date start = getInitialStartDate();

        if (start != null) {
            Calendar cal = Calendar.getInstance();
            if (!StringUtility.isEmptyString(tzID)) {
                cal.setTimeZone(getTimeZoneRegistry().getTimeZone(tzID));
            }
            cal.setTime(start);

            if (!getDayList().isEmpty()) {
                // DAY_OF_WEEK gives 1 for Sunday through 7 for Saturday. getDayList converts the
                // rule's days into these same numbers, so the two can be compared directly.
                if (!getDayList().contains(cal.get(Calendar.DAY_OF_WEEK))) {
                    setExceptionDate(start);
                } else {
                    removeExceptionDate();
                }
            } else if (!getMonthList().isEmpty()) {
                // Months in the rule run 1 to 12, while Calendar.MONTH is zero-based.
                if (!getMonthList().contains(cal.get(Calendar.MONTH) + 1)) {
                    setExceptionDate(start);
                } else {
                    removeExceptionDate();
                }
            } else if (!getMonthDayList().isEmpty() && !getMonthDayList().contains(cal.get(Calendar.DAY_OF_MONTH))) {
                setExceptionDate(start);
            } else {
                // Clear the exception date otherwise.
                removeExceptionDate();
            }
        }
    }

    /**
     * Sets the start date of the recurrence pattern. An exception date is
     * created if the new start date doesn't fall on the rule's day of the
     * week, month or day of the month.
     *
     * @param initialStartDate
     *            our new start date for the recurrence pattern
     */
    public void setInitialStartDate(Date initialStartDate) {
        String tzID = getTimeZoneId();
        DtStart oldDtStart = (DtStart) getProperties().getProperty("DTSTART");
        // Order matters: the zone is applied first, then the exception date is checked against the
        // zoned start, then DURATION is recomputed from the start and end.
        DtStart newDtStart = new DtStart(getICalDate(initialStartDate));
        setOrReplaceProperty(oldDtStart, newDtStart);

        // Need to set the timezone once again.
        if (tzID != null) {
            setTimeZoneId(tzID);
        }

        addExceptionDateIfNecessary();
        addDurationIfNecessary();
    }

    /*
     * When both DTSTART and DTEND have a date, store their difference in
     * hours and minutes as the DURATION property.
     */
    private void addDurationIfNecessary() {
        DtStart start = (DtStart) getProperties().getProperty("DTSTART");
        DtEnd end = (DtEnd) getProperties().getProperty("DTEND");
        Duration oldDuration = (Duration) getProperties().getProperty("DURATION");

        // DURATION is written only when both DTSTART and DTEND carry a date. Dur takes days,
        // hours, minutes and seconds in that order.
        if (start != null && start.getDate() != null && end != null && end.getDate() != null) {
            Dur dur = new Dur(0, getInitialDurationHours(), getInitialDurationMinutes(), 0);
            setOrReplaceProperty(oldDuration, new Duration(dur));
        }
    }

    /**
     * Returns the end date of the first occurrence.
     *
     * @return Initial end date of the pattern.
     */
    public Date getInitialEndDate() {
        DtEnd dtEnd = getEndDate();
        if (dtEnd == null) {
            return null;
        }
        return dtEnd.getDate();
    }

    private DtEnd getEndDate() {
        // Reading the end date has a side effect: when no DTEND exists, an empty one is added
        // first, so a pattern always holds a DTEND after this call.
        if (getRawEndDate() == null) {
            setInitialEndDate(null);
        }

        return getVEvent().getEndDate();
    }

    public DtEnd getRawEndDate() {
        if (getProperties() != null) {
            return (DtEnd) getProperties().getProperty("DTEND");
        }
        return null;
    }

    /**
     * SetInitialEndDate() sets the end date property in the vEvent to the
     * date that was given for the end date
     *
     * @param initialEndDate
     */
    public void setInitialEndDate(Date initialEndDate) {
        String tzID = getTimeZoneId();
        DtEnd oldDtEnd = (DtEnd) getProperties().getProperty("DTEND");
        // The new DTEND is stored before setTimeZoneId runs below. setTimeZoneId calls getEndDate,
        // and getEndDate calls this method again whenever no DTEND is present, so reordering these
        // steps would make the two methods call each other without end.
        DtEnd newDtEnd = new DtEnd(getICalDate(initialEndDate));
        setOrReplaceProperty(oldDtEnd, newDtEnd);

        // Need to set the timezone once again.
        if (tzID != null) {
            setTimeZoneId(tzID);
        }

        addExceptionDateIfNecessary();
        addDurationIfNecessary();
    }

    /**
     * Ye old recurring event.
     *
     * @return The recurrence object of the RRULE property.
     */
    private Recur getRecur() {
        PropertyList properties = getProperties();
        if (properties.getProperty("RRULE") == null) {
            // Create a default daily rule when none exists yet
            RRule rrule = new RRule(new Recur("DAILY", -1));
            properties.add(rrule);
        }

        RRule rrule = (RRule) properties.getProperty("RRULE");
        return rrule.getRecur();
    }

    public ScheduleFrequency getFrequency() {
        return ScheduleFrequency.valueOf(getRecur().getFrequency());
    }

    public void setFrequency(ScheduleFrequency frequency) {
        getRecur().setFrequency(frequency.getName());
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

    public void setUntil(Date until) {
        // The until date is always stored as a UTC DateTime, which is why its string form is
        // printed in Etc/UTC.
        getRecur().setUntil(getICalDate(until, true));
    }

    /**
     * Returns <code>true</code> if the rule is limited neither by a count
     * nor by an until date.
     *
     * @return
     */
    public boolean isUntilForever() {
        // A rule that has both a count and an until date is neither isUntilCount nor isUntilDate,
        // so it also reports true here.
        return !(isUntilCount() || isUntilDate());
    }

    /**
     * This function returns <code>true</code> if the recurrence rule is
     * constrained to trigger only <i>N</i> occurrences.
     * <p>
     * This method should be used in the UI to determine which radio button to
     * select for UNTIL.
     * </p>
     *
     * @return <code>true</code> if recurring a previously determined number of
     *         times, <code>false</code> otherwise.
     */
    public boolean isUntilCount() {
        return getCount() != null && getUntil() == null;
    }

    /**
     * This function returns <code>true</code> if the rule is constrained to
     * expire at a certain time.
     *
     * @return <code>true</code> if the rule expires, <code>false</code>
     *         otherwise.
     */
    public boolean isUntilDate() {
        return getUntil() != null && getCount() == null;
    }

    /**
     * Returns null when the count field is absent on the recurrence pattern.
     * Any provided value that is less than one, will be represented this way.
     * It's returned as an integer wrapper, because it's nillable.
     *
     * @return The count integer value Wrapper or null.
     */
    public Integer getCount() {
        int cnt = getRecur().getCount();
        if (cnt <= 0) {
            // Zero and negative counts are both reported as no count.
            return null;
        }
        return new Integer(cnt);
    }

    /**
     * limits the recurrence frequency a certain total number of times.
     *
     * @param count
     *            is the maximum number of times in which we want our recurrence
     *            rule to fire up for a pattern.
     */
    public void setCount(Integer count) {
        // null is stored as -1
        int cnt = count != null ? count.intValue() : -1;

        // The count is written only when it differs from the current one.
        if (getRecur().getCount() != cnt) {
            getRecur().setCount(cnt);
        }
    }

    public List<Integer> getSecondList() {
        return getRecur().getSecondList();
    }

    public void setSecondList(List<Integer> secondList) {
        // The rule's own list is cleared before copying. Passing in the list that the matching
        // getter of this same pattern returned would therefore leave it empty.
        getSecondList().clear();
        getSecondList().addAll(secondList);
    }

    public List<Integer> getMinuteList() {
        return getRecur().getMinuteList();
    }

    public void setMinuteList(List<Integer> minuteList) {
        getMinuteList().clear();
        getMinuteList().addAll(minuteList);
    }

    public List<Integer> getHourList() {
        return getRecur().getHourList();
    }

    public void setHourList(List<Integer> hourList) {
        getHourList().clear();
        getHourList().addAll(hourList);
    }

    public List<Integer> getDayList() {
        // Returns a new list of Java calendar day numbers, so changes to it do not reach the rule.
        // The other list getters return the rule's live lists.
        List<Integer> weekDayIntList = new ArrayList<Integer>();
        WeekDayList weekDayList = getRecur().getDayList();

        Iterator iter = weekDayList.iterator();
        while (iter.hasNext()) {
            weekDayIntList.add(ScheduleImplUtil.getJavaCalendarIntegerOfWeekDay((WeekDay) iter.next()));
        }

        return weekDayIntList;
    }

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

    /**
     * Adds a week day to or removes it from this recurrence rule.
     *
     * @param day
     *            The weekday enumeration of the day to be adjusted.
     * @param addDay
     *            Whether the day is added or removed.
     */
    private void setWeekDay(WeekDay day, boolean addDay) {
        if (addDay) {
            // The check keeps a day from being listed twice.
            if (!getWeekDayList().contains(day))
                getWeekDayList().add(day);
        } else {
            getWeekDayList().remove(day);
        }
        addExceptionDateIfNecessary();
    }

    public String getStringDayList() {
        return getWeekDayList().toString();
    }

    /**
     * Sets the the day (of the week) when the recurring rule works.
     *
     * @param dayList
     *            iCalendar day list string of the days when the rule is applied.
     */
    public void setStringDayList(String dayList) {
        if (dayList != null) {
            WeekDayList weekDayList = new WeekDayList(dayList);
            getRecur().getDayList().clear();
            getRecur().getDayList().addAll(weekDayList);
            addExceptionDateIfNecessary();
        }
    }

    public List<String> getDecoratedDayList() {
        List<String> weekDayDecorList = new ArrayList<String>();
        WeekDayList weekDayList = getRecur().getDayList();

        Iterator iter = weekDayList.iterator();
        while (iter.hasNext()) {
            WeekDay day = (WeekDay) iter.next();
            weekDayDecorList.add(day.toString());
        }

        return weekDayDecorList;
    }

    /**
     * Takes Java calendar day integers and stores them as iCalendar weekday
     * entries of the rule.
     *
     * @param dayList
     */
    public void setDayList(List<Integer> dayList) {
        getRecur().getDayList().clear();

        if (dayList == null)
            return;

        getRecur().getDayList().clear();
        Iterator<Integer> iter = dayList.iterator();
        while (iter.hasNext()) {
            getRecur().getDayList().add(ScheduleImplUtil.getWeekDayOfJavaCalendarInteger(iter.next()));
        }
        addExceptionDateIfNecessary();
    }

    public List<Integer> getMonthDayList() {
        return getRecur().getMonthDayList();
    }

    public void setMonthDayList(List<Integer> monthDayList) {

        getMonthDayList().clear();
        getMonthDayList().addAll(monthDayList);
        addExceptionDateIfNecessary();
    }

    public String getStringMonthDayList() {
        return getRecur().getMonthDayList().toString();
    }

    public void setStringMonthDayList(String monthDayListString) {
        if (monthDayListString != null) {
            NumberList monthDayList = new NumberList(monthDayListString);
            getRecur().getMonthDayList().clear();
            getRecur().getMonthDayList().addAll(monthDayList);
            addExceptionDateIfNecessary();
        }
    }

    public List<Integer> getYearDayList() {
        return getRecur().getYearDayList();
    }

    public void setYearDayList(List<Integer> yearDayList) {
        getYearDayList().clear();
        getYearDayList().addAll(yearDayList);
    }

    public List<Integer> getWeekNoList() {
        return getRecur().getWeekNoList();
    }

    public void setWeekNoList(List<Integer> weekNoList) {
        getWeekNoList().clear();
        getWeekNoList().addAll(weekNoList);
    }

    /**
     * Returns the month list of the recurrence rule.
     *
     * @return The list of month integers.
     */
    public List getMonthList() {
        return getRecur().getMonthList();
    }

    public void setMonthList(List<Integer> monthList) {
        getMonthList().clear();
        getMonthList().addAll(monthList);
        addExceptionDateIfNecessary();
    }

    public String getStringMonthList() {
        return getRecur().getMonthList().toString();
    }

    public void setStringMonthList(String monthListString) {
        if (monthListString != null) {
            NumberList monthList = new NumberList(monthListString);
            getRecur().getMonthList().clear();
            getRecur().getMonthList().addAll(monthList);
            addExceptionDateIfNecessary();
        }
    }

    public List<Integer> getSetPosList() {
        return getRecur().getSetPosList();
    }

    public void setSetPosList(List<Integer> setPosList) {
        getSetPosList().clear();
        getSetPosList().addAll(setPosList);
    }

    public Integer getWeekStartDay() {
        // The rule stores its week start as a day string, which is converted to a Java calendar
        // number here.
        WeekDay weekDay = new WeekDay(getRecur().getWeekStartDay());
        return ScheduleImplUtil.getJavaCalendarIntegerOfWeekDay(weekDay);
    }

    public void setWeekStartDay(Integer weekStartDay) {
        WeekDay weekDay = ScheduleImplUtil.getWeekDayOfJavaCalendarInteger(weekStartDay);
        getRecur().setWeekStartDay(weekDay.getDay());
    }

    public Map getExperimentalValues() {
        return getRecur().getExperimentalValues();
    }

    public void setExperimentalValues(Map experimentalValues) {
        getExperimentalValues().clear();
        getExperimentalValues().putAll(experimentalValues);
    }

    public DateRuleType getType_2() {
        return DateRuleType.REPEATINGPATTERN;
    }

    // --------------------------------------------------------------
    // TypedRef Methods
    // --------------------------------------------------------------
    @Override
    public DateRuleType getDateRuleType() {
        return DateRuleType.REPEATINGPATTERN;
    }

    protected void setDateRuleType(DateRuleType dateRuleType) {
        if (dateRuleType != DateRuleType.REPEATINGPATTERN) {
            throw new TelviRoBadStateArgumentException(
                    logString(LogMessages.INVALID_DATE_PART)
            );
        }
    }

    @Override
    public List<Object> registerMyEquates() {
        // The whole VEvent text takes part in equality, so two patterns differing in any iCal
        // property are unequal.
        return createEquatesList(new Object [] { getDescription(), getDateRuleType(), getVEvent().toString() });
    }

    /**
     * Deep Clones this repeating pattern.
     *
     * @return cloned repeating pattern
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        RepeatingPattern repeatingPattern = new RepeatingPattern();
        repeatingPattern.setDateRuleType(getDateRuleType());

        // The start date is set before the end date
        repeatingPattern.setInitialStartDate(getInitialStartDate());

        // Setting the end after the start means DURATION is computed here, once both dates exist.
        // The zone id is copied afterwards and applied to both dates.
        repeatingPattern.setInitialEndDate(getInitialEndDate());

        if (getTimeZoneId() != null) {
            repeatingPattern.setTimeZoneId(getTimeZoneId());
        }

        repeatingPattern.setFrequency(getFrequency());

        repeatingPattern.setUntil(getUntil());
        repeatingPattern.setInterval(getInterval());

        WeekDayList dayList = getRecur().getDayList();
        // Days are added straight to the clone's rule, which skips the exception check that
        // setDayList would run. setMonthList below runs that check instead.
        repeatingPattern.getRecur().getDayList().clear();
        Iterator dayIter = dayList.iterator();
        while (dayIter.hasNext()) {
            WeekDay weekDay = (WeekDay) dayIter.next();

            repeatingPattern.getRecur().getDayList().add(weekDay);
        }
        repeatingPattern.setMonthList(getMonthList());
        repeatingPattern.setMonthDayList(getMonthDayList());

        repeatingPattern.setHourList(getHourList());
        repeatingPattern.setMinuteList(getMinuteList());
        repeatingPattern.setSecondList(getSecondList());
        repeatingPattern.setSetPosList(getSetPosList());
        if (getRecur().getWeekStartDay() != null) {
            repeatingPattern.getRecur().setWeekStartDay(getRecur().getWeekStartDay());
        }

        repeatingPattern.setWeekNoList(getWeekNoList());
        repeatingPattern.setYearDayList(getYearDayList());

        // Set the count variable
        repeatingPattern.setCount(getCount());

        repeatingPattern.setExcludeHolidays(isExcludeHolidays());

        // Set the description variable
        repeatingPattern.setDescription(getDescription());

        repeatingPattern.setExperimentalValues(getExperimentalValues());

        return repeatingPattern;
    }

    private net.fortuna.ical4j.model.Date getICalDate(Date date) {
        return getICalDate(date, false);
    }

    private net.fortuna.ical4j.model.Date getICalDate(Date date, boolean isUtc) {
        if (date != null) {
            // The DateTime keeps the same instant. Marking it UTC affects only how it is rendered
            // and compared as iCal.
            DateTime dt = new DateTime(date);
            if(isUtc)
            {
                dt.setUtc(true);
            }
            return dt;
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

    public Integer getHolidayStartHour() {
        if (holidayStartHour == null)
            holidayStartHour = 0;
        return holidayStartHour;
    }

    public void setHolidayStartHour(Integer holidayStartHour) {
        this.holidayStartHour = holidayStartHour;
    }

    public Integer getHolidayStartMinute() {
        if (holidayStartMinute == null)
            holidayStartMinute = 0;
        return holidayStartMinute;
    }

    public void setHolidayStartMinute(Integer holidayStartMinute) {
        this.holidayStartMinute = holidayStartMinute;
    }

    public Integer getHolidayDuration() {
        if (holidayDuration == null)
            holidayDuration = 1440;
        return holidayDuration;
    }

    public void setHolidayDuration(Integer holidayDuration) {
        this.holidayDuration = holidayDuration;
    }

    public int getHolidayDurationHour() {
        int duration = getHolidayDuration();

        // Whole hours of the holiday duration. For example, 90 gives 1.
        return duration / 60;
    }

    public int getHolidayDurationMinute() {
        // Leftover minutes of the holiday duration. For example, 90 gives 30.
        return getHolidayDuration() - (getHolidayDurationHour() * 60);
    }

}

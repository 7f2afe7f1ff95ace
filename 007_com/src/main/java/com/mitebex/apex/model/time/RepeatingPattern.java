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

public class RepeatingPattern extends DateRuleImpl {

    private String timeZoneId;//These are "standard" Java TimeZome IDs.

    private VEvent vEvent = new VEvent();

    private String externalKey;

    private Timestamp lastSyncDate;

    private boolean externallyOwned;

    private Boolean twentyFourSeven;

    private static TimeZoneRegistry tzRegistry;

    private static Object tzLock = new Object();

    // Text constants, stored encoded and decoded once at class load.
    private static final String[] TEXT = {
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode(""),
            decode(""), decode(""), decode(""), decode(""), decode("")
    };

    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 89;
                    break;
                case 1:
                    key = 1;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 41;
                    break;
                default:
                    key = 48;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public RepeatingPattern() {
        super();
        getRecur().setInterval(1);
    }

    public RepeatingPattern(TimeZone timeZone) {
        this();
        setInitialStartDate(Calendar.getInstance().getTime());
        setTimeZone(timeZone);
    }

    /**
     * Returns the XML representation of this rule as a <code>String</code>.
     */
    @Override
    public String toXML() {
        return JDOMUtility.getXMLOutputter(true).outputString(toDocument());
    }

    /**
     * Checks whether the schedule covers 24 hours a day, seven days a week.
     * In that case {@link #toDocument()} writes only a single marker element.
     * @return <code>true</code> if "24/7", otherwise <code>false</code>.
     */
    private boolean isTwentyFourSeven() {
        {
            twentyFourSeven = false;
            ScheduleFrequency frequency = getFrequency();
            int interval = getInterval();
            int duration = getInitialDurationHours();
            WeekDayList days = getWeekDayList();

            if (frequency == ScheduleFrequency.DAILY && interval == 1) {
                //Daily, every day.
                twentyFourSeven = (days.size() == 0 || days.size() == 7) &&
                        duration >= 24;
            }
            if (frequency == ScheduleFrequency.WEEKLY && interval == 1) {
                //Weekly, every week.
                twentyFourSeven = days.size() == 7 && duration >= 24;
            }
        }
        return twentyFourSeven;
    }

    /**
     * Returns an XML Document that represents the temporal pattern.
     * If you are looking for the actual date range(s) this rule applies,
     * use {@link #getDateRanges(DateRange) getDateRanges} instead.
     *
     * @return The <code>Document</code> representing the pattern.
     */
    @Override
    public Document toDocument() {
        Document doc = super.toDocument();
        Element root = doc.getRootElement();

        Element r = new Element(TEXT[9]);
        root.addContent(r);

        if (isTwentyFourSeven()) {
            Element twentyFourSeven = new Element(TEXT[14]);
            twentyFourSeven.setText(TEXT[20]);
            r.addContent(twentyFourSeven);
            return doc;
        }

        Element freq = new Element(TEXT[17]);
        freq.setText(getFrequency().getFormattedName());
        r.addContent(freq);

        Element inter = new Element(TEXT[22]);
        inter.setText(Integer.toString(getInterval()));
        r.addContent(inter);

        if (!getDayList().isEmpty()) {
            Element days = new Element(TEXT[16]);
            r.addContent(days);
            List daysList = getDayList();
            Collections.sort(daysList);
            for (Iterator i = daysList.iterator(); i.hasNext();) {
                Element day = new Element(TEXT[12]);
                day.setText(ScheduleImplUtil.getWeekDayOfJavaCalendarInteger(
                        (Integer) i.next()).getDay());
                days.addContent(day);
            }
        }
        if (!getMonthList().isEmpty()) {
            Element months = new Element(TEXT[19]);
            r.addContent(months);
            for (Iterator i = getMonthList().iterator(); i.hasNext();) {
                Element month = new Element(TEXT[15]);
                //ical4j months start at 1, the month names use Java Calendar
                //months, which start at 0.
                month.setText(ScheduleImplUtil.getMonthName(
                        ((Integer) i.next()).intValue() - 1));
                months.addContent(month);
            }
        }


        Element start = new Element(TEXT[11]);
        r.addContent(start);
        Element sd = new Element(TEXT[21]);
        start.addContent(sd);
        Element year = new Element(TEXT[6]);
        year.setText(getInitialStartDateYear());
        sd.addContent(year);
        Element month = new Element(TEXT[15]);
        month.setText(getInitialStartDateMonth());
        sd.addContent(month);
        Element dayOfWeek = new Element(TEXT[12]);
        dayOfWeek.setText(getInitialStartDateDayOfWeek());
        sd.addContent(dayOfWeek);

        Element st = new Element(TEXT[10]);
        start.addContent(st);
        Element hours = new Element(TEXT[18]);
        hours.setText(getInitialStartDateHours());
        st.addContent(hours);
        Element minutes = new Element(TEXT[5]);
        minutes.setText(getInitialStartDateMinutes());
        st.addContent(minutes);

        //Does this go past midnight?  If so, then write a duration instead
        //of an ending date.
        Calendar cal = Calendar.getInstance();
        if (!StringUtility.isEmptyString(getTimeZoneId())) {
            cal.setTimeZone(getTimeZoneRegistry().getTimeZone(getTimeZoneId()));
        }
        cal.setTime(getInitialStartDate());
        int startDateHour = cal.get(Calendar.HOUR_OF_DAY);
        int startDateMinutes = cal.get(Calendar.MINUTE);
        int durationHours = getInitialDurationHours();
        int durationMinutes = getInitialDurationMinutes();
        int finishDateTime = (startDateHour + durationHours) * 100;
        finishDateTime +=
                ((startDateMinutes + durationMinutes) / 60) * 100 +
                ((startDateMinutes + durationMinutes) % 60);
        if (finishDateTime > 2400) {
            Element duration = new Element(TEXT[13]);
            r.addContent(duration);
            Element hours2 = new Element(TEXT[7]);
            hours2.setText(getInitialHourDuration());
            duration.addContent(hours2);
            Element minutes2 = new Element(TEXT[8]);
            minutes2.setText(getInitialMinuteDuration());
            duration.addContent(minutes2);
            return doc;
        }

        Element end = new Element(TEXT[4]);
        r.addContent(end);
        Element endDate = new Element(TEXT[21]);
        end.addContent(endDate);
        year = new Element(TEXT[6]);
        year.setText(getInitialEndDateYear());
        endDate.addContent(year);
        month = new Element(TEXT[15]);
        month.setText(getInitialEndDateMonth());
        endDate.addContent(month);
        dayOfWeek = new Element(TEXT[12]);
        dayOfWeek.setText(getInitialEndDateDayOfWeek());
        endDate.addContent(dayOfWeek);

        Element endTime = new Element(TEXT[10]);
        end.addContent(endTime);
        Element endHours = new Element(TEXT[18]);
        endHours.setText(getInitialEndDateHours(finishDateTime == 2400));
        endTime.addContent(endHours);
        Element endMinutes = new Element(TEXT[5]);
        endMinutes.setText(getInitialEndDateMinutes());
        endTime.addContent(endMinutes);

        return doc;
    }

    /**
     * Returns the occurrences that start within the given range.
     * For the nearest single occurrence,
     * look at {@link #getNextOccurrence(Date)}
     * and {@link #getPreviousOccurrence(Date)}
     */
    @Override
    public SortedSet<DateRange> getStartRanges(final DateRange range) {
        if (range == null || range.isEmptyRange()) {
            throw new TelviRoInvalidArgumentException(TEXT[38]);
        }
        Date beginning = range.getStartDate();
        Date ending = range.getEndDate();
        PeriodList times = getVEvent().getConsumedTime(getICalDate(beginning),
                getICalDate(ending),
                false);
        SortedSet<DateRange> ranges = new TreeSet<DateRange>();
        for (Iterator it = times.iterator(); it.hasNext();) {
            Period period = (Period) it.next();
            // Drop periods that do not start before the end of the range.
            if (period.getStart().before(ending)) {
                DateRange dateRange = new DateRangeImpl(period);
                if (getTimeZoneId() != null) {
                    DateUtil.getInstance().adjustDateRangeForDST(dateRange,
                            TimeZone.getTimeZone(getTimeZoneId()),
                            getInitialStartDateHour(),
                            getInitialStartDateMinute());
                }
                ranges.add(dateRange);
            }
        }
        return ranges;
    }

    /**
     * Sets the default time zone of this rule.
     *
     * @param timeZone The new value of default time zone.  Cannot be
     * <code>null</code>.
     */
    @Override
    public void setTimeZone(TimeZone timeZone) {
        //Always use the standard Java ID.
        setTimeZoneId(getTimeZoneRegistry().getTimeZone(timeZone.getID()).getID());
        addExceptionDateIfNecessary();
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    private static TimeZoneRegistry getTimeZoneRegistry() {
        if (tzRegistry == null) {
            synchronized (tzLock) {
                if (tzRegistry == null) {
                    tzRegistry = TimeZoneRegistryFactory.getInstance().
                            createRegistry();
                }
            }
        }
        return tzRegistry;
    }

    public void setTimeZoneId(final String timeZoneId) {
        this.timeZoneId = timeZoneId;
        DtStart start = getVEvent().getStartDate();
        DtEnd end = getEndDate();
        ExDate except = getRawExceptionDate();
        if (timeZoneId == null) {
            if (start != null) {
                start.setTimeZone(null);
                start.getParameters().remove(Value.DATE_TIME);
            }
            if (end != null) {
                end.setTimeZone(null);
                end.getParameters().remove(Value.DATE_TIME);
            }
            if (except != null) {
                except.setTimeZone(null);
                except.getParameters().remove(Value.DATE_TIME);
            }
        } else {
            net.fortuna.ical4j.model.TimeZone tz = getTimeZoneRegistry().getTimeZone(timeZoneId);
            if (tz != null) {
                if (start != null) {
                    start.setTimeZone(tz);
                    start.getParameters().remove(Value.DATE_TIME);
                    start.getParameters().add(Value.DATE_TIME);
                }
                if (end != null) {
                    end.setTimeZone(tz);
                    end.getParameters().remove(Value.DATE_TIME);
                    end.getParameters().add(Value.DATE_TIME);
                }
                if (except != null) {
                    except.setTimeZone(tz);
                    except.getParameters().remove(Value.DATE_TIME);
                    except.getParameters().add(Value.DATE_TIME);
                }
            }
        }
    }

    /**
     * Like <code>getStartRanges</code>, but also takes the previous occurrence
     * into account and trims every range to the original start and end.
     */
    @Override
    public SortedSet<DateRange> getDateRanges(DateRange range) {
        Date beginning = range.getStartDate();
        Date ending = range.getEndDate();
        SortedSet<DateRange> ranges = getStartRanges(range);
        //Merge the start dates with the dates that started before the range
        //started.
        final DateRange lastRange = getPreviousOccurrence(beginning);
        if (lastRange != null) {
            ranges.add(lastRange);
        }
        SortedSet<DateRange> daRanges = new TreeSet<DateRange>();
        for (DateRange theRange : ranges) {
            if (theRange == null || theRange.before(beginning) || theRange.after(ending)) {
                //skip ranges outside the requested range.
                continue;
            }
            DateRange realRange = new DateRangeImpl();
            realRange.setStartDate(theRange.getStartDate());
            realRange.setEndDate(theRange.getEndDate());
            if (theRange.inRange(beginning)) {
                realRange.setStartDate(beginning);
            }
            if (theRange.inRange(ending)) {
                realRange.setEndDate(ending);
            }
            daRanges.add(realRange);
        }
        return normalizer.addDateRanges(daRanges, null);
    }

    @Override
    public boolean inRange(Date date) {
        if (isTwentyFourSeven() && date.after(getInitialStartDate())) {
            if (!isUntilForever() && !date.before(getUntil())) {
                return false;
            }
            return true;
        }
        DateRange lastOccurrence = getPreviousOccurrence(date);
        if (lastOccurrence == null || !lastOccurrence.inRange(date)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the range that most recently started before and not on parameter time.
     */
    @Override
    public DateRange getPreviousOccurrence(Date date) {
        //get the millisecs in this recur's frequency * interval
        long datemillis = date.getTime();
        long interval = millisInRecur();
        Date previous = new Date(datemillis - interval);

        //If the search start is on or after the until date, start one
        //recurrence before the until date.
        Date until = getUntil();
        if (until != null && (previous.after(until) || previous.equals(until))) {
            previous = new Date(until.getTime() - interval);
        }
        //If there's a count in the recur, search from the initial start date.
        if (getCount() != null) {
            previous = getInitialStartDate();
        }

        DateRange range = new DateRangeImpl();
        range.setStartDate(previous);
        range.setEndDate(date);
        SortedSet<DateRange> startRanges = getStartRanges(range);
        DateRange max = null;
        for (Iterator it = startRanges.iterator(); it.hasNext();) {
            DateRange theRange = (DateRange) it.next();
            Date rangeDate = theRange.getStartDate();
            if (rangeDate.getTime() >= date.getTime()) {
                continue;
            }
            //Keep the range that started most recently.
            if (max != null && (max.getStartDate() == null
                    || rangeDate.getTime() <= max.getStartDate().getTime())) {
                continue;
            }
            max = theRange;
        }
        return max;
    }

    @Override
    public DateRange getNextOccurrence(Date date) {
        long datemillis = date.getTime();
        long interval = millisInRecur();
        Date next = new Date(datemillis + interval);
        DateRange range = new DateRangeImpl();
        range.setStartDate(date);
        range.setEndDate(next);
        SortedSet<DateRange> startRanges = getStartRanges(range);
        DateRange min = null;
        for (Iterator it = startRanges.iterator(); it.hasNext();) {
            DateRange theRange = (DateRange) it.next();
            Date rangeDate = theRange.getStartDate();
            if (rangeDate.getTime() <= date.getTime()) {
                continue;
            }
            //Keep the range that starts soonest.
            if (min != null && (min.getStartDate() == null
                    || rangeDate.getTime() >= min.getStartDate().getTime())) {
                continue;
            }
            min = theRange;
        }
        return min;
    }

    /**
     * Like getNextOccurrence, but if the param date occurs on the starting
     * edge of a range, it will return it.
     * @param date the param date.
     * @return the first range that starts on or after the param date.
     */
    @Override
    public DateRange getFirstOccurrence(Date date) {
        long datemillis = date.getTime();
        long interval = millisInRecur();
        Date next = new Date(datemillis + interval);
        DateRange range = new DateRangeImpl();
        range.setStartDate(date);
        range.setEndDate(next);
        SortedSet<DateRange> startRanges = getStartRanges(range);
        DateRange min = null;
        for (Iterator it = startRanges.iterator(); it.hasNext();) {
            DateRange theRange = (DateRange) it.next();
            //We just want the start of the range to be on or after the param date.
            Date rangeDate = theRange.getStartDate();
            if (rangeDate.before(date)) {
                continue;
            }
            if (min != null && (min.getStartDate() == null
                    || rangeDate.compareTo(min.getStartDate()) > 0)) {
                continue;
            }
            min = theRange;
        }
        return min;
    }

    private long millisInRecur() {
        Recur recur = getRecur();
        return millisInFrequency(recur.getFrequency()) * recur.getInterval();
    }

    private long millisInFrequency(String frequency) {
        //Numbers of millisecs in various time periods.
        long sec = 1000;
        long min = sec * 60;
        long hour = min * 60;
        long day = hour * 24;
        long week = day * 7;
        long month = day * 31;
        long year = day * 366;
        if (TEXT[29].equals(frequency)) {
            return sec;
        } else if (TEXT[28].equals(frequency)) {
            return min;
        } else if (TEXT[27].equals(frequency)) {
            return hour;
        } else if (TEXT[31].equals(frequency)) {
            return day;
        } else if (TEXT[32].equals(frequency)) {
            return week;
        } else if (TEXT[26].equals(frequency)) {
            return month;
        } else if (TEXT[30].equals(frequency)) {
            return year;
        } else {
            throw new TelviRoInvalidArgumentException(logString(LogMessages.INVALID_FREQ, new Object[0]));
        }
    }

    private void setOrReplaceProperty(Property oldP, Property newP) {
        if (oldP != null) {
            Property temp = getProperties().getProperty(oldP.getName());
            if (temp != null) {
                getProperties().remove(temp);
            }
        }
        getProperties().add(newP);
    }

    private VEvent getVEvent() {
        return vEvent;
    }

    private PropertyList getProperties() {
        return getVEvent().getProperties();
    }

    public int getInitialDurationHours() {
        return Integer.parseInt(new StringBuilder(String.valueOf(getInitialDuration() / (60 * 60 * 1000))).toString());
    }

    public int getInitialDurationMinutes() {
        return Math.round(Math.round((((double) getInitialDuration() / (60 * 60 * 1000)) - getInitialDurationHours()) * 60));
    }

    public long getInitialDuration() {
        Date start = getInitialStartDate();
        Date end = getInitialEndDate();
        if (start == null && end == null) {
            return 0;
        } else if (start == null) {
            throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_DATE_DUR, new Object[0]));
        } else if (end == null) {
            throw new TelviRoInvalidStateException(logString(LogMessages.INVALID_DATED_END, new Object[0]));
        }
        return end.getTime() - start.getTime();
    }

    public String getInitialStartDateFormattedAsString() {
        Date date = getInitialStartDate();
        if (date == null) {
            return "";
        }
        String fmt = TEXT[35];
        return new SimpleDateFormat(fmt).format(date);
    }

    public String getUntilDateFormattedAsString() {
        Date date = getUntil();
        if (date == null) {
            return "";
        }
        String fmt = TEXT[35];
        SimpleDateFormat sdf = new SimpleDateFormat(fmt);
        sdf.setTimeZone(TimeZone.getTimeZone(TEXT[36]));
        return sdf.format(date);
    }

    public String getInitialStartDateTimeAsHoursMinutes() {
        Date date = getInitialStartDate();
        if (date == null) {
            return "";
        }
        String fmt = TEXT[39];
        return new SimpleDateFormat(fmt).format(date);
    }

    //get the duration as hours and minutes
    public String getInitialDurationAsHoursMinutes() {
        StringBuffer d = new StringBuffer(8);
        int minutes = getInitialDurationMinutes();
        int hours = getInitialDurationHours();
        String bHours = String.valueOf(hours);
        if (hours < 10) {
            bHours = "".concat(String.valueOf(hours));
        }

        d.append(bHours);
        d.append("");

        if (minutes < 10) {
            d.append("");
        }
        d.append(minutes);

        return d.toString();
    }

    /**
     * Returns the duration in hours and minutes for display.
     */
    public String getDurationDisplay() {
        StringBuffer name = new StringBuffer();
        int minutes = getInitialDurationMinutes();
        int hours = getInitialDurationHours();
        if (hours > 0) {
            name.append(hours);
            name.append(TEXT[2]);
        }
        if (minutes > 0) {
            name.append(" ");
            name.append(minutes);
            name.append(TEXT[1]);
        }
        if (name.length() == 0) {
            name.append(TEXT[0]);
        }
        return name.toString();
    }

    public String getInitialMinuteDuration() {
        int minutes = getInitialDurationMinutes();
        String bMinutes = String.valueOf(minutes);
        if (minutes < 10 && !bMinutes.equals(TEXT[24])) {
            bMinutes = "".concat(bMinutes);
        }
        return bMinutes;
    }

    public String getInitialHourDuration() {
        StringBuffer d = new StringBuffer(8);
        int hours = getInitialDurationHours();
        d.append(hours);
        return d.toString();
    }

    private int getInitialStartDateHour() {
        return getDateField(getInitialStartDate(), Calendar.HOUR);
    }

    private int getInitialStartDateMinute() {
        return getDateField(getInitialStartDate(), Calendar.MINUTE);
    }

    public Date getInitialStartDate() {
        final DtStart s = getVEvent().getStartDate();
        return (s == null ? null : s.getDate());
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

    public String getInitialEndDateHours() {
        return getInitialEndDateHours(true);
    }

    /**
     * Returns the hour of the initial end date.
     * @param flag
     * whether a matching end hour is replaced by its end-of-day form.
     */
    public String getInitialEndDateHours(boolean flag) {
        String returned = getDateProperty(getInitialEndDate(), Calendar.HOUR_OF_DAY);
        if (flag && returned.equals(TEXT[24])) {
            return TEXT[23];
        } else {
            return returned;
        }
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

    public String getDateProperty(Date date, int field) {
        if (date != null) {
            Calendar calendar = Calendar.getInstance();
            if (getTimeZoneId() != null) {
                calendar = Calendar.getInstance(getTimeZoneRegistry().
                        getTimeZone(getTimeZoneId()));
            }
            calendar.setTime(date);
            String s = Integer.toString(calendar.get(field));
            if (s.length() < 2) {
                return "".concat(s);
            } else {
                return s;
            }
        } else {
            return null;
        }
    }

    private int getDateField(Date date, int field) {
        if (date != null) {
            Calendar calendar = Calendar.getInstance();
            if (getTimeZoneId() != null) {
                calendar = Calendar.getInstance(getTimeZoneRegistry().
                        getTimeZone(getTimeZoneId()));
            }
            calendar.setTime(date);
            return calendar.get(field);
        } else {
            return -1;
        }
    }

    /**
     * Returns the raw {@link net.fortuna.ical4j.model.property.ExDate} feild.
     * If you are concerned with what dates the rule excludes (rule-wise)
     * use the {@link #getExceptionDate() getExceptionDate()} instead.
     * @return the ical4j object containing ALL exceptions.
     */
    public ExDate getRawExceptionDate() {
        if (getProperties() != null) {
            return (ExDate) getProperties().getProperty(TEXT[3]);
        }
        return null;
    }

    /**
     * Returns the first exception date.
     * @return the first exception date.
     */
    public Date getExceptionDate() {
        ExDate ex = getRawExceptionDate();
        if (ex != null) {
            return (Date) ex.getDates().get(0);
        } else {
            return null;
        }
    }

    public void setExceptionDate(Date date) {
        if (date != null) {
            final String tzId = getTimeZoneId();
            ExDate old = (ExDate) getProperties().getProperty(TEXT[3]);
            DateList dl = new DateList(Value.DATE_TIME);
            dl.add(getICalDate(date));
            setOrReplaceProperty(old, new ExDate(dl));
            if (tzId == null) {
                return;
            }
            setTimeZoneId(tzId);
        } else {
            removeExceptionDate();
        }
    }

    public void removeExceptionDate() {
        ExDate old = (ExDate) getProperties().getProperty(TEXT[3]);
        if (old != null) {
            getProperties().remove(old);
        }
    }

    /**
     * Sets an exception date on the initial start date if that date does not
     * match the day list, month list or month-day list.
     * This method is called internally whenever the day list, month list
     * or initial start date is set, etc.
     */
    private void addExceptionDateIfNecessary() {
        final String tzId = getTimeZoneId();
        Date start = getInitialStartDate();
        if (start == null) {
            return;
        }
        Calendar c = Calendar.getInstance();
        if (!StringUtility.isEmptyString(tzId)) {
            c.setTimeZone(getTimeZoneRegistry().getTimeZone(tzId));
        }
        c.setTime(start);
        if (!getDayList().isEmpty()) {
            if (getDayList().contains(c.get(Calendar.DAY_OF_WEEK))) {
                removeExceptionDate();
                return;
            }
            setExceptionDate(start);
            return;
        }
        if (!getMonthList().isEmpty()) {
            //ical4j months start at 1, Java Calendar months at 0.
            if (getMonthList().contains(c.get(Calendar.MONTH) + 1)) {
                removeExceptionDate();
                return;
            }
            setExceptionDate(start);
            return;
        }
        if (!getMonthDayList().isEmpty()
                && !getMonthDayList().contains(c.get(Calendar.DAY_OF_MONTH))) {
            setExceptionDate(start);
            return;
        }
        removeExceptionDate();
    }

    public void setInitialStartDate(final Date date) {
        final String tzId = getTimeZoneId();
        DtStart old = (DtStart) getProperties().getProperty(TEXT[34]);
        setOrReplaceProperty(old, new DtStart(getICalDate(date)));
        if (tzId != null) {
            setTimeZoneId(tzId);
        }
        addExceptionDateIfNecessary();
        addDurationIfNecessary();
    }

    /**
     * Sets the duration from the initial start and end dates when both
     * are present.
     */
    private void addDurationIfNecessary() {
        final DtStart s = (DtStart) getProperties().getProperty(TEXT[34]);
        final DtEnd f = (DtEnd) getProperties().getProperty(TEXT[25]);
        final Duration dur = (Duration) getProperties().
                getProperty(TEXT[33]);
        if (s == null || s.getDate() == null ||
                f == null || f.getDate() == null) {
            return;
        }
        Dur tempDur = new Dur(0,
                getInitialDurationHours(),
                getInitialDurationMinutes(),
                0);
        setOrReplaceProperty(dur, new Duration(tempDur));

    }

    public Date getInitialEndDate() {
        final DtEnd e = getEndDate();
        return (e == null ? null : e.getDate());
    }

    private DtEnd getEndDate() {
        if (getRawEndDate() == null) {
            setInitialEndDate(null);
        }
        return getVEvent().getEndDate();
    }

    public DtEnd getRawEndDate() {
        if (getProperties() != null) {
            return (DtEnd) getProperties().getProperty(TEXT[25]);
        }
        return null;
    }

    public void setInitialEndDate(Date date) {
        final String tzId = getTimeZoneId();
        DtEnd old = (DtEnd) getProperties().getProperty(TEXT[25]);
        setOrReplaceProperty(old, new DtEnd(getICalDate(date)));
        if (tzId != null) {
            setTimeZoneId(tzId);
        }
        addExceptionDateIfNecessary();
        addDurationIfNecessary();
    }

    private Recur getRecur() {
        PropertyList props = getProperties();
        if (props.getProperty(TEXT[37]) == null) {
            //a count of -1 means the rule has no end.
            RRule r = new RRule(new Recur(TEXT[31], -1));
            props.add(r);
        }
        RRule r = (RRule) props.getProperty(TEXT[37]);
        return r.getRecur();
    }


//------------------RRULE getters and setters----------------------------------------------------
    /**
     * Returns the schedule's frequency.  The values for frequency are defined
     * by the {@link ScheduleFrequency enum} class.
     *
     * @return  Returns the frequency.
     */
    public ScheduleFrequency getFrequency() {
        return ScheduleFrequency.valueOf(getRecur().getFrequency());
    }
    /**
     * Sets the frequency at which the rule occurs.
     *
     * @param frequency  The frequency to set.
     */
    public void setFrequency(final ScheduleFrequency frequency) {
        getRecur().setFrequency(frequency.getName());
    }
    /**
     * Interval is a RRULE element.  For DAILY, indicating every other day;
     * SECONDLY, indicating every fifteen seconds; MINUTELY, indicating every
     * ninety minutes; etc.
     *
     * @param interval
     *            The interval to set.
     */
    public void setInterval(int interval) {
        getRecur().setInterval(interval);
    }

    /**
     * Interval is a RRULE element.  For DAILY, indicating every other day;
     * SECONDLY, indicating every fifteen seconds; MINUTELY, indicating every
     * ninety minutes; etc.
     *
     * @return
     *  The interval of the recurrence.
     */
    public int getInterval() {
        return getRecur().getInterval();
    }

    /**
     * Returns the date of the UNTIL element of the RRULE,
     * or <code>null</code> if it is not set.
     *
     * @return  Returns the until date.
     */
    public Date getUntil() {
        return getRecur().getUntil();
    }
    /**
     * Sets the until.
     *
     * @param until
     *            The until to set.
     */
    public void setUntil(Date until) {
        getRecur().setUntil(getICalDate(until, true));
    }
    /**
     * If schedule goes on forever, this will return true.
     * @return true if un-ending event.
     */
    public boolean isUntilForever() {
        return !isUntilCount() && !isUntilDate();
    }

    /**
     * If this schedule ends after n times, returns true.
     * @return true if ending after n times.
     */
    public boolean isUntilCount() {
        return getCount() != null && getUntil() == null;
    }

    /**
     * If this schedule ends after a certain date, returns true.
     * @return true if ending after a certain date.
     */
    public boolean isUntilDate() {
        return getUntil() != null && getCount() == null;
    }
    /**
     * Returns the conditional count element.  The RRULE element.
     *
     * @return  Returns the count, or <code>null</code> if not set.
     */
    public Integer getCount() {
        int rawCount = getRecur().getCount();
        if (rawCount <= 0) {
            return null;
        } else {
            return new Integer(rawCount);
        }
    }

    /**
     * Flag to indicate repeat count, must be greater than 0
     *
     * @param count
     *            The count to set, or zero or a <code>null</code> value to
     *            unset.
     *
     */
    public void setCount(final Integer count) {
        int cnt = (count != null ? count.intValue() : -1);
        if (getRecur().getCount() != cnt) {
            getRecur().setCount(cnt);
        }
    }

    /**
     * Returns the value of the SECOND element.
     * Never returns <code>null</code>.
     * @return The value of the property.
     */
    public List<Integer> getSecondList() {
        return getRecur().getSecondList();
    }

    /**
     * If there are more than one.
     */
    public void setSecondList(final List<Integer> secondList) {
        getSecondList().clear();
        getSecondList().addAll(secondList);
    }

    /**
     * Returns the value of the MINUTE element.  Never <code>null</code>.
     * @return The value of the property.
     */
    public List<Integer> getMinuteList() {
        return getRecur().getMinuteList();
    }

    /**
     * If there are more than one.
     */
    public void setMinuteList(final List<Integer> minuteList) {
        getMinuteList().clear();
        getMinuteList().addAll(minuteList);
    }

    /**
     * Returns the value of the HOUR element.  Never <code>null</code>.
     * @return The value of the property.
     */
    public List<Integer> getHourList() {
        return getRecur().getHourList();
    }

    /**
     * If there are more than one.  Values are 0 through 23.
     *
     */
    public void setHourList(final List<Integer> hourList) {
        getHourList().clear();
        getHourList().addAll(hourList);
    }

    /**
     * Returns the value of the DAY element.
     * The values of this list are from Calendar objects:
     * Sunday is 1, Monday is 2, etc.
     * Never returns <code>null</code>.
     * @return The value of the property.
     */
    public List<Integer> getDayList() {
        List<Integer> al = new ArrayList<Integer>();
        for (Iterator i = getRecur().getDayList().iterator(); i.hasNext();) {
            WeekDay weekDay = (WeekDay) i.next();
            al.add(ScheduleImplUtil.getJavaCalendarIntegerOfWeekDay(weekDay));
        }
        return al;
    }

    private WeekDayList getWeekDayList() {
        return getRecur().getDayList();
    }

    /**
     * Convenience method to see if this schedule occurs
     * on Sunday.
     * @return true if it is "on Sunday".
     */
    public boolean isOnSunday() {
        return getWeekDayList().contains(WeekDay.SU);
    }

    public void setOnSunday(boolean onSunday) {
        setWeekDay(WeekDay.SU, onSunday);
    }

    /**
     * Convenience method to see if this schedule occurs
     * on Monday.
     * @return true if it is "on Monday".
     */
    public boolean isOnMonday() {
        return getWeekDayList().contains(WeekDay.MO);
    }

    public void setOnMonday(boolean onMonday) {
        setWeekDay(WeekDay.MO, onMonday);
    }

    /**
     * Convenience method to see if this schedule occurs
     * on Tuesday.
     * @return true if it is "on Tuesday".
     */
    public boolean isOnTuesday() {
        return getWeekDayList().contains(WeekDay.TU);
    }

    public void setOnTuesday(boolean onTuesday) {
        setWeekDay(WeekDay.TU, onTuesday);
    }

    /**
     * Convenience method to see if this schedule occurs
     * on Wednesday.
     * @return true if it is "on Wednesday".
     */
    public boolean isOnWednesday() {
        return getWeekDayList().contains(WeekDay.WE);
    }

    public void setOnWednesday(boolean onWednesday) {
        setWeekDay(WeekDay.WE, onWednesday);
    }

    /**
     * Convenience method to see if this schedule occurs
     * on Thursday.
     * @return true if it is "on Thursday".
     */
    public boolean isOnThursday() {
        return getWeekDayList().contains(WeekDay.TH);
    }

    public void setOnThursday(boolean onThursday) {
        setWeekDay(WeekDay.TH, onThursday);
    }

    /**
     * Convenience method to see if this schedule occurs
     * on Friday.
     * @return true if it is "on Friday".
     */
    public boolean isOnFriday() {
        return getWeekDayList().contains(WeekDay.FR);
    }

    public void setOnFriday(boolean onFriday) {
        setWeekDay(WeekDay.FR, onFriday);
    }

    /**
     * Convenience method to see if this schedule occurs
     * on Saturday.
     * @return true if it is "on Saturday".
     */
    public boolean isOnSaturday() {
        return getWeekDayList().contains(WeekDay.SA);
    }

    public void setOnSaturday(boolean onSaturday) {
        setWeekDay(WeekDay.SA, onSaturday);
    }

    private void setWeekDay(WeekDay day, boolean adding) {
        if (adding) {
            if (!getWeekDayList().contains(day)) {
                getWeekDayList().add(day);
            }
        } else {
            getWeekDayList().remove(day);
        }
        addExceptionDateIfNecessary();
    }

    /**
     * For the days when {@link #getFrequency} is WEEKLY.
     * (Only values USED when frequency is weekly, otherwise ignored.)
     *
     */
    public String getStringDayList() {
        return getWeekDayList().toString();
    }

    public void setStringDayList(String days) {
        if (days != null) {
            WeekDayList dayList = new WeekDayList(days);
            getRecur().getDayList().clear();
            getRecur().getDayList().addAll(dayList);
            addExceptionDateIfNecessary();
        }
    }

    /**
     * Day list with special decoration such as whether an ordinal is there etc.
     * Use this on WEEKLY.
     */
    public List<String> getDecoratedDayList() {
        List<String> al = new ArrayList<String>();
        for (Iterator i = getRecur().getDayList().iterator(); i.hasNext();) {
            WeekDay weekDay = (WeekDay) i.next();
            al.add(weekDay.toString());
        }
        return al;
    }

    /**
     * For the days when {@link #getFrequency} is WEEKLY.
     */
    public void setDayList(final List<Integer> dayList) {
        getRecur().getDayList().clear();
        if (dayList == null) {
            return;
        }
        getRecur().getDayList().clear();
        for (Iterator i = dayList.iterator(); i.hasNext();) {
            getRecur().getDayList().add(
                    ScheduleImplUtil.
                    getWeekDayOfJavaCalendarInteger((Integer) i.next()));
        }
        addExceptionDateIfNecessary();
    }

    /**
     * Returns the value of the DAY element.  If the
     * {@link #getFrequency frequency} is MONTHLY
     * and the values are negative, they mean the count from the end instead
     * of from the beginning.  Never <code>null</code>.
     *
     * @return The value of the property.
     */
    public List<Integer> getMonthDayList() {
        return getRecur().getMonthDayList();
    }

    /**
     * For the days when {@link #getFrequency} is MONTHLY
     * and the values are negative, they mean the count from the end instead
     * of from the beginning.
     *
     */
    public void setMonthDayList(final List<Integer> monthDayList) {
        getMonthDayList().clear();
        getMonthDayList().addAll(monthDayList);
        addExceptionDateIfNecessary();
    }

    /**
     * for MONTHLY
     *
     */
    public String getStringMonthDayList() {
        return getRecur().getMonthDayList().toString();
    }

    public void setStringMonthDayList(String monthDayList) {
        if (monthDayList != null) {
            NumberList days = new NumberList(monthDayList);
            getRecur().getMonthDayList().clear();
            getRecur().getMonthDayList().addAll(days);
            addExceptionDateIfNecessary();
        }
    }

    /**
     * Year days for YEARLY
     */
    public List<Integer> getYearDayList() {
        return getRecur().getYearDayList();
    }

    public void setYearDayList(List<Integer> monthDayList) {
        getYearDayList().clear();
        getYearDayList().addAll(monthDayList);
    }

    public List<Integer> getWeekNoList() {
        return getRecur().getWeekNoList();
    }

    public void setWeekNoList(List<Integer> weekList) {
        getWeekNoList().clear();
        getWeekNoList().addAll(weekList);
    }

    /**
     * Returns the value of the MONTH element.  Never <code>null</code>.
     *
     * @return The value of the property.
     */
    public List getMonthList() {
        return getRecur().getMonthList();
    }

    /**
     * If there are more than one.  Values are 1 to 12
     *
     */
    public void setMonthList(final List<Integer> monthList) {
        getMonthList().clear();
        getMonthList().addAll(monthList);
        addExceptionDateIfNecessary();
    }

    /**
     * Returns the month list as a string.
     */
    public String getStringMonthList() {
        return getRecur().getMonthList().toString();
    }

    public void setStringMonthList(String monthList) {
        if (monthList != null) {
            NumberList ms = new NumberList(monthList);
            getRecur().getMonthList().clear();
            getRecur().getMonthList().addAll(ms);
            addExceptionDateIfNecessary();
        }
    }

    public List<Integer> getSetPosList() {
        return getRecur().getSetPosList();
    }

    public void setSetPosList(List<Integer> posList) {
        getSetPosList().clear();
        getSetPosList().addAll(posList);
    }

    /**
     *  Start of the week.
     */
    public Integer getWeekStartDay() {
        return ScheduleImplUtil.
                getJavaCalendarIntegerOfWeekDay(new WeekDay(
                getRecur().getWeekStartDay()));
    }

    public void setWeekStartDay(Integer weekStartDay) {
        WeekDay day = ScheduleImplUtil.
                getWeekDayOfJavaCalendarInteger(weekStartDay);
        getRecur().setWeekStartDay(day.getDay());
    }

    public Map getExperimentalValues() {
        return getRecur().getExperimentalValues();
    }

    public void setExperimentalValues(Map expVals) {
        getExperimentalValues().clear();
        getExperimentalValues().putAll(expVals);
    }

    public DateRuleType getType() {
        return DateRuleType.REPEATINGPATTERN;
    }

    /**
     * @return as defined in the DateRuleType
     */
    @Override
    public DateRuleType getDateRuleType() {
        return DateRuleType.REPEATINGPATTERN;
    }

    /**
     * Just throws an exception, since the {@link #getDateRuleType} field has
     * already been defined.

     */
    protected void setDateRuleType(DateRuleType rule) {
        if (rule != DateRuleType.REPEATINGPATTERN) {
            throw new TelviRoBadStateArgumentException
                    (logString(LogMessages.INVALID_DATE_PART, new Object[0]));
        }
    }

    /**
     * This method is used by the logging system
     * @return List of the equates.
     */
    @Override
    public List<Object> registerMyEquates() {
        return createEquatesList(new Object[]{getDescription(), getDateRuleType(), getVEvent().toString()});
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        RepeatingPattern clone = new RepeatingPattern();
        clone.setDateRuleType(getDateRuleType());
        clone.setInitialStartDate(getInitialStartDate());
        clone.setInitialEndDate(getInitialEndDate());
        if (getTimeZoneId() != null) {
            clone.setTimeZoneId(getTimeZoneId());
        }
        clone.setFrequency(getFrequency());
        clone.setUntil(getUntil());
        clone.setInterval(getInterval());
        WeekDayList oldDays = getRecur().getDayList();
        clone.getRecur().getDayList().clear();
        for (Iterator i = oldDays.iterator(); i.hasNext();) {
            clone.getRecur().getDayList().add((WeekDay) i.next());
        }
        clone.setMonthList(getMonthList());
        clone.setMonthDayList(getMonthDayList());
        clone.setHourList(getHourList());
        clone.setMinuteList(getMinuteList());
        clone.setSecondList(getSecondList());
        clone.setSetPosList(getSetPosList());
        if (getRecur().getWeekStartDay() != null) {
            clone.getRecur().setWeekStartDay(getRecur().getWeekStartDay());
        }
        clone.setWeekNoList(getWeekNoList());
        clone.setYearDayList(getYearDayList());
        clone.setCount(getCount());
        clone.setExcludeHolidays(isExcludeHolidays());
        clone.setDescription(getDescription());
        clone.setExperimentalValues(getExperimentalValues());
        return clone;
    }

    /**
     * Converts a date to an ical4j date-time.
     */
    private net.fortuna.ical4j.model.Date getICalDate(Date date) {
        return getICalDate(date, false);
    }

    private net.fortuna.ical4j.model.Date getICalDate(Date date, boolean recurUntil) {
        if (date != null) {
            DateTime time = new DateTime(date);
            if (recurUntil) {
                //the until of a recur is kept in UTC
                time.setUtc(true);
            }
            return time;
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
}

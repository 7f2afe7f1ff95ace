/*
 * Holds the form state for one Quartz cron schedule and converts it to and from a cron expression.
 * setCronTrigger splits a trigger's expression into fields and fills the time, day-of-week, month,
 * day-of-month and year fields. It then takes or infers the frequency and shifts the times from
 * the trigger's zone to the user's. getCronString goes the other way: it can shift from the user's
 * zone to the trigger's zone, then assembles the fields for the current frequency.
 * setStartEndDateToTrigger and setStartEndDateToCronSchedule copy the "yyyy/MM/dd" date strings
 * and "HH:mm" time strings to and from the trigger's start and end times. These two methods and
 * createDefaultData lock the shared static formatter while they change its zone and pattern.
 */
package com.mitebex.apex.web.view.cronschedule;

import com.mitebex.apex.component.scheduling.SchedulableAPEJobs;
import com.mitebex.apex.model.time.ScheduleFrequency;
import com.mitebex.foundation.utility.StringUtility;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

import org.quartz.CronTrigger;
import org.quartz.JobDetail;

/**
 * This class is a JSF UI model class reprsentation of a quartz schedule point.The main function of this backing bean
 * is to support the UI and store the quartz cron wrapper object.  Additionally it affords an object to which The actual
 * quartz Job object can attach itself.
 */
public class CronScheduleViewImpl {
    
    /**
     * Milliseconds in one day, used by convertMillisToDays and convertDaysToMillis; for example
     * 172800000 ms converts to 2 days.
     */
    private static final long DAY_IN_MILLIS = 86400000; // (24*60*60*1000)
    /**
     * A month is counted as a flat 30 days, so convertMillisToMonths truncates: the millis of 59
     * days give 1 month.
     */
    private static final long MONTH_IN_MILLIS = 2592000000L; // (30*24*60*60*1000)
    private String name;
    /**
     * Kept as "HH:mm"; getHours takes the text before the colon and getMinutes the last two
     * characters.
     */
    private String startTime;
    private SchedulableAPEJobs jobType;
    private JobDetail job;
    private CronTrigger cronTrigger;
    private int interval;
    /**
     * Null until set; getFrequency fills in DAILY on first read, but getScheduleFrequency returns
     * the raw field and may return null.
     */
    private ScheduleFrequency frequency;
    
    // Hourly and Weekly fields
    private boolean onSunday;
    /**
     * Each day flag is one day-of-week choice; getDOWStrings joins the set flags into the cron
     * field and updateDOW sets them back from it.
     */
    private boolean onMonday;
    private boolean onTuesday;
    private boolean onWednesday;
    private boolean onThursday;
    private boolean onFriday;
    private boolean onSaturday;
    /**
     * Read and written only through its accessors; the zone used for cron times comes from the
     * trigger instead.
     */
    private TimeZone timeZone;
    /**
     * Kept as "yyyy/MM/dd"; getYear, getMonth and getDay split on '/' and take index 0, 1 and 2.
     */
    private String startDate;
    private String endDate;
    /**
     * Held as text for the UI; getScheduleOccurrencesAsInteger parses it and returns null when it
     * is not a number.
     */
    private String scheduleOccurrences;
    // Hour Fields
    private String endHours;
    /**
     * Holds one of NEVER, END_BY_DATE or END_BY_OCCURRENCE; the values are boxed Integers, so
     * every check uses equals.
     */
    private Integer recurrenceEndType = 0;
    private static final Integer NEVER = 0;
    private static final Integer END_BY_DATE = 1;
    private static final Integer END_BY_OCCURRENCE = 2;
    // Single Date variable to make formatters easier.
    protected static final SimpleDateFormat formatter = new SimpleDateFormat();;
    
    // Variables to invoke bean actions.
    private String startDateOverwrite;
    /**
     * When both overwrite fields are non-empty, getCronString copies them into startDate and
     * startTime before building.
     */
    private String startTimeOverwrite;
    // Hourly fields
    private String hourlyInterval;
    /**
     * Kept in step with startTime by updateStartTime and updateScheduleForTimeZone.
     */
    private String startTimeHourly;
    // Monthly Fields
    private String monthlyDOM;
    /**
     * The occurrence number after '#' in a monthly day-of-week field; in "2#3" it is 3.
     */
    private Integer intervalWOM;
    /**
     * The day number before '#' in a monthly day-of-week field; in "2#3" it is 2.
     */
    private Integer monthlyDOW;
    /**
     * Takes the place of startTime in getHours and getMinutes when the schedule is monthly by day
     * of week.
     */
    private String startTimeDOW;
    /**
     * setMonthlyScheduleType sets these two flags as a pair, but getMonthlyScheduleType reads only
     * monthlyScheduleByDOW.
     */
    private boolean monthlyScheduleByDOM;
    private boolean monthlyScheduleByDOW;
    // Months Boolean fields
    private boolean onJanuary;
    private boolean onFebruary;
    private boolean onMarch;
    private boolean onApril;
    private boolean onMay;
    private boolean onJune;
    private boolean onJuly;
    private boolean onAugust;
    private boolean onSeptember;
    private boolean onOctober;
    private boolean onNovember;
    private boolean onDecember;
    // Yearly fields
    private String startYear;
    private String endYear;
    /**
     * Kept as "MM/dd"; for YEARLY, getCronString prefixes it with startYear to rebuild startDate.
     */
    private String yearlyStartDate;
    
    /**
     * Default blank constructor.
     */
    public CronScheduleViewImpl() {
    
    }
    
    /**
     * Constructor that takes just a frequency.
     */
    public CronScheduleViewImpl(ScheduleFrequency freq) {
        // freq.toString() goes through ScheduleFrequency.valueOf in setFrequency, so it must give
        // the constant's name; a null freq throws NullPointerException.
        setFrequency(freq.toString());
    }
    
    /**
     * @return friendly name to display in the UI
     */
    public String getName() {
        return name;
    }
    
    /**
     * Returns the frequency. Default is daily.
     * 
     * @return String frequency
     */
    public String getFrequency() {
        // This writes the default back to the field, so once any caller has used getFrequency, the
        // switch in getCronString never sees null.
        if (frequency == null) {
            frequency = ScheduleFrequency.DAILY;
        }
        return frequency.toString();
    }
    
    public ScheduleFrequency getScheduleFrequency() {
        return frequency;
    }
    
    /**
     * @return String start time
     */
    public String getStartTime() {
        return startTime;
    }
    
    public int getInterval() {
        return interval;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * @param initStartDateTime
     */
    public void setStartTime(String initStartDateTime) {
        this.startTime = initStartDateTime;
    }
    
    public void setInterval(int interval) {
        this.interval = interval;
    }
    
    public void setFrequency(String frequency) {
        // valueOf throws IllegalArgumentException for a name that is not a constant and
        // NullPointerException for null.
        this.frequency = ScheduleFrequency.valueOf(frequency);
    }
    
    /**
     * Builds values based off of the cron trigger, deriving the frequency from the cron string.
     * 
     * @param cron
     * @param currentUserTimeZone
     */
    public void setCronTrigger(CronTrigger cron, TimeZone currentUserTimeZone) {
        // A null frequency makes the three-argument overload infer the frequency from the number
        // of wildcard fields.
        setCronTrigger(cron, currentUserTimeZone, null);
    }
    
    /**
     * Builds values based off of the cron string.
     * 
     * @param cron
     * @param currentUserTimeZone
     * @param newFrequency
     */
    public void setCronTrigger(CronTrigger cron, TimeZone currentUserTimeZone, ScheduleFrequency newFrequency) {
        this.cronTrigger = cron;
        String cronString = cron.getCronExpression();
        // Fields are split on single spaces as seconds, minutes, hours, day of month, month, day
        // of week and an optional year. Index 1 is minutes and index 2 is hours.
        String[] cronArray = cronString.split(" ");
        // Update the fields that are common across all the cron string formats.
        updateStartTime(cronArray[1], cronArray[2]);
        updateDOM(cronArray[3]);
        updateMonths(cronArray[4]);
        updateDOW(cronArray[5]);
        // The year field exists only in seven-field expressions, such as those built for ONETIME
        // or for YEARLY ending by date.
        if (cronArray.length > 6) {
            updateYear(cronArray[6]);
        }
        
        // An explicit frequency wins; otherwise updateFrequency chooses one from the wildcard
        // count.
        if (newFrequency != null) {
            setFrequency(newFrequency.toString());
        }
        else {
            updateFrequency(cronString);
        }
        
        // Set the year specific Data
        if (isOneTime() || (isYearly() && getRecurrenceEndType().equals(END_BY_DATE))) {
            // cronArray[6] is read here without a length check, so expressions reaching this
            // branch need the year field. For a range "Y1-Y2", updateYearData keeps only Y1.
            updateYearData(cronArray[3], cronArray[4], cronArray[6]);
        }
        
        // Runs last because it rewrites startTime, the day flags and startDate that the steps
        // above just filled, converting them from the trigger's zone into the user's.
        updateScheduleForTimeZone(cron.getTimeZone(), currentUserTimeZone, false);
    }
    
    /**
     * Method is to create a blank cron trigger model.
     * 
     * @param tz
     */
    public void createCronTrigger(TimeZone tz) {
        // The blank trigger carries only a zone; getCronString and setStartEndDateToTrigger later
        // read that zone to convert times.
        CronTrigger cron = new CronTrigger();
        cron.setTimeZone(tz);
        this.cronTrigger = cron;
    }
    
    /**
     * Method that sets the start Date for a yearly cron string job.
     * 
     * @param DOM
     * @param month
     * @param year
     */
    private void updateYearData(String DOM, String month, String year) {
        // Pads one-digit fields: day "5", month "3" and year field "Y1-Y2" give start date
        // "Y1/03/05".
        String[] years = year.split("-");
        if (month.length() < 2) {
            month = "0" + month;
        }
        if (DOM.length() < 2) {
            DOM = "0" + DOM;
        }
        setStartDate(years[0] + "/" + month + "/" + DOM);
    }
    
    /**
     * Below are a se of getters and setters for values that are directly read from the UI.
     */
    public boolean isOnFriday() {
        return onFriday;
    }
    
    public void setOnFriday(boolean onFriday) {
        this.onFriday = onFriday;
    }
    
    public boolean isOnMonday() {
        return onMonday;
    }
    
    public void setOnMonday(boolean onMonday) {
        this.onMonday = onMonday;
    }
    
    public boolean isOnSaturday() {
        return onSaturday;
    }
    
    public void setOnSaturday(boolean onSaturday) {
        this.onSaturday = onSaturday;
    }
    
    public boolean isOnSunday() {
        return onSunday;
    }
    
    public void setOnSunday(boolean onSunday) {
        this.onSunday = onSunday;
    }
    
    public boolean isOnThursday() {
        return onThursday;
    }
    
    public void setOnThursday(boolean onThursday) {
        this.onThursday = onThursday;
    }
    
    public boolean isOnTuesday() {
        return onTuesday;
    }
    
    public void setOnTuesday(boolean onTuesday) {
        this.onTuesday = onTuesday;
    }
    
    public boolean isOnWednesday() {
        return onWednesday;
    }
    
    public void setOnWednesday(boolean onWednesday) {
        this.onWednesday = onWednesday;
    }
    
    /**
     * Method that builds the cronString.
     * 
     * @return String cronString for quartz
     */
    public String getCronString() {
        // Builds without any time zone shift.
        return getCronString(null);
    }
    
    /**
     * Method that builds the cronString, shifted from the user's time zone to the trigger's time zone when given.
     * 
     * @return String cronString for quartz
     */
    public String getCronString(TimeZone usersTimeZone) {
        // Overwrite values typed in the UI replace the stored start only when both date and time
        // are present.
        if (!StringUtility.isEmptyString(getStartDateOverwrite()) && !StringUtility.isEmptyString(getStartTimeOverwrite())) {
            setStartDate(getStartDateOverwrite());
            setStartTime(getStartTimeOverwrite());
        }
        // getFrequency also defaults a null frequency to DAILY before the switch below. For YEARLY
        // the start date is rebuilt from startYear plus "/MM/dd", so startYear must be set.
        if (getFrequency().equals(ScheduleFrequency.YEARLY.toString())) {
            setStartDate(startYear.concat("/" + getYearlyStartDate()));
        }
        // The shift changes this object's own fields, so every call with a zone shifts the stored
        // values again.
        if (usersTimeZone != null) {
            updateScheduleForTimeZone(usersTimeZone, cronTrigger.getTimeZone(), true);
        }
        // Minutes and hours are read after the shift, so the expression carries the trigger-zone
        // time.
        String minute = getMinutes();
        String hour = getHours();
        String cronString;
        switch (frequency) {
            case YEARLY:
                if (getRecurrenceEndType().equals(END_BY_DATE)) {
                    // For example, 09:30 on day 15 of month 03 ending by date gives "0 30 09 15 03
                    // ? Y1-Y2".
                    cronString = "0 " + minute + " " + hour + " " + getDay(getStartDate()) + " "
                            + getMonth(getStartDate()) + " ? " + getYearCronString();
                } else {
                    // Without an end date no year field is added, so the schedule repeats every
                    // year on that day.
                    cronString = "0 " + minute + " " + hour + " " + getDay(getStartDate()) + " "
                            + getMonth(getStartDate()) + " ? ";
                }
                break;
            case MONTHLY:
                // Day of the Month
                if (getMonthlyScheduleType().equals(0)) {
                    // Monthly type 0 is by day of month; with January and July selected and day 15
                    // this gives "0 30 09 15 JAN,JUL ?".
                    cronString = "0 " + minute + " " + hour + " " + getMonthlyDOM() + " " + getMonthCronString()
                            + " ?";
                    // Day of the week
                } else {
                    // By day of week, monthlyDOW 2 and intervalWOM 1 with no month selected give
                    // "0 30 09 ? * 2#1".
                    cronString = "0 " + minute + " " + hour + " ? " + getMonthCronString() + " "
                            + getMonthlyDOWCronString();
                }
                break;
            case WEEKLY:
                // Monday and Friday at 09:30 give "0 30 09 ? * MON,FRI"; with no day selected the
                // field is "*".
                cronString = "0 " + minute + " " + hour + " ? * " + getDOWStrings();
                break;
            case DAILY:
                cronString = "0 " + minute + " " + hour + " ? * *";
                break;
            case HOURLY:
                if (getHourlyInterval() != null) {
                    // Start 09:00, end hour "17" and interval "2" with Monday and Friday selected
                    // give "0 00 09-17/2 ? * MON,FRI".
                    cronString = "0 " + minute + " " + hour + "-" + getEndHours() + "/" + getHourlyInterval() + " ? * "
                            + getDOWStrings();
                }
                else {
                    // Without an interval it fires every hour at the stored minute, and the stored
                    // hour is ignored.
                    cronString = "0 " + minute + " * ? * *";
                }
                break;
            case ONETIME:
                // A single firing, pinned by the year taken from startDate.
                cronString = "0 " + minute + " " + hour + " " + getDay(getStartDate()) + " " + getMonth(getStartDate())
                        + " ? " + getYear(getStartDate());
                break;
            default:
                // Any other constant fires at minute 0 of every hour.
                cronString = "0 0 * ? * *";
                break;
        }
        return cronString;
    }
    
    /**
     * Gets the minutes according to frequency and the type of schedule as the DOW situation stores and value
     * differently for the returning DOM value.
     * 
     * @return
     */
    private String getMinutes() {
        // Check to see which recurring schedule type is stored if this is monthly
        if (isMonthly() && getMonthlyScheduleType().intValue() == 1) {
            // Takes the last two characters, so "09:30" gives "30"; the minute part must be two
            // characters.
            return startTimeDOW.substring(startTimeDOW.length() - 2, startTimeDOW.length());
        }
        else {
            return startTime.substring(startTime.length() - 2, startTime.length());
        }
    }
    
    /**
     * Gets the Hours according to frequency and the type of schedule as the DOW situation stores and value differently
     * for the returning DOM value.
     * 
     * @return
     */
    private String getHours() {
        // Check to see which recurring schedule type is stored if this is monthly
        if (isMonthly() && getMonthlyScheduleType().intValue() == 1) {
            // Takes the text before the colon, so "09:30" gives "09" and "9:30" gives "9".
            return startTimeDOW.split(":")[0];
        }
        else {
            String[] temp = startTime.split(":");
            return temp[0];
        }
    }
    
    /**
     * Method retrieves the day from the date string.
     * 
     * @param date
     * @return
     */
    private String getDay(String date) {
        // Index 2 of a "yyyy/MM/dd" split is the day; a string with fewer than three parts throws
        // ArrayIndexOutOfBoundsException.
        String[] temp = date.split("/");
        return temp[2];
    }
    
    /**
     * Method retrieves the month from the date string.
     * 
     * @param date
     * @return
     */
    private String getMonth(String date) {
        String[] temp = date.split("/");
        return temp[1];
    }
    
    /**
     * Method retrieves the year from the date string.
     * 
     * @param date
     * @return
     */
    private String getYear(String date) {
        String[] temp = date.split("/");
        return temp[0];
    }
    
    /**
     * Builds the day of week field from the selected days, or "*" when none are selected.
     */
    private String getDOWStrings() {
        // Days are appended in order from Monday to Sunday, each followed by a comma that is
        // trimmed at the end. Monday and Wednesday give "MON,WED"; no selection gives "*".
        String DOWString = "";
        if (isOnMonday()) {
            DOWString += "MON,";
        }
        if (isOnTuesday()) {
            DOWString += "TUES,";
        }
        if (isOnWednesday()) {
            DOWString += "WED,";
        }
        if (isOnThursday()) {
            DOWString += "THUR,";
        }
        if (isOnFriday()) {
            DOWString += "FRI,";
        }
        if (isOnSaturday()) {
            DOWString += "SAT,";
        }
        if (isOnSunday()) {
            DOWString += "SUN,";
        }
        if (StringUtility.isEmptyString(DOWString)) {
            return "*";
        }
        else {
            return DOWString.substring(0, DOWString.length() - 1);
        }
    }
    
    /**
     * Builds the "day#week" field for the monthly day of week schedule.
     */
    private String getMonthlyDOWCronString() {
        // monthlyDOW must be set first, because a null throws NullPointerException here; day 3
        // with intervalWOM 2 gives "3#2".
        String day = getMonthlyDOW().toString();
        return day + "#" + getIntervalWOM();
    }
    
    /**
     * Updates the hours and minutes fields fo the class.
     * 
     * @param cronMinutes
     * @param cronHours
     */
    private void updateStartTime(String cronMinutes, String cronHours) {
        String minutes, hours;
        // endHours stays empty unless the hour field is a range with a step.
        String endHours = "";
        // A "*" hour field, as in an every-hour schedule, is read as midnight.
        if (cronHours.equals("*")) {
            cronHours = "00";
        }
        // "9-17/2" gives start "9", end "17" and interval "2"; "9/2" gives start "9" and interval
        // "2" and leaves the end hour unchanged.
        if (cronHours.contains("/")) {
            String[] complexHours = cronHours.split("/");
            if (complexHours[0].contains("-")) {
                String[] startEndHours = complexHours[0].split("-");
                cronHours = startEndHours[0];
                endHours = startEndHours[1];
            }
            else {
                cronHours = complexHours[0];
            }
            setHourlyInterval(complexHours[1]);
        }
        // Only the value "0" is padded here; other minute values are kept as written.
        if (cronMinutes.equals("0")) {
            cronMinutes = "00";
        }
        minutes = cronMinutes;
        hours = cronHours;
        // A one-digit hour such as "9" becomes "09", matching the two-digit "HH" form used by the
        // time zone shift.
        if (hours.length() < 2) {
            hours = "0" + hours;
        }
        // The stored end hour is replaced only when the field held a range; otherwise the earlier
        // value stays.
        if (!StringUtility.isEmptyString(endHours)) {
            if (endHours.length() < 2) {
                endHours = "0" + endHours;
            }
            setEndHours(endHours);
        }
        // All three start time fields get the same value, so monthly-by-weekday and hourly views
        // start out in step.
        setStartTime(hours + ":" + minutes);
        setStartTimeDOW(hours + ":" + minutes);
        setStartTimeHourly(hours + ":" + minutes);
    }
    
    /**
     * Updates the day of the week fields, for the monthly variables as well.
     * 
     * @param DOWString
     */
    private void updateDOW(String DOWString) {
        // An empty string splits into one empty element, which matches no day, so every flag
        // becomes false.
        String[] DOWArray = DOWString.split(",");
        ArrayList DOWList = new ArrayList(DOWArray.length);
        for (String DOW : DOWArray) {
            DOWList.add(DOW);
        }
        
        // A '#' in the first element means monthly by weekday: the day flags are left untouched.
        // "2#3" sets monthlyDOW 2, intervalWOM 3 and type 1.
        if (DOWList.size() > 0 && ((String) DOWList.get(0)).contains("#")) {
            String[] dayAndFrequency = ((String) DOWList.get(0)).split("#");
            setMonthlyDOW(Integer.valueOf(dayAndFrequency[0]));
            setIntervalWOM(Integer.valueOf(dayAndFrequency[1]));
            setMonthlyScheduleType(1);
        }
        else {
            // Monday
            if (DOWList.contains("MON") || DOWList.contains("1")) {
                setOnMonday(true);
            }
            else {
                setOnMonday(false);
            }
            // Tuesday
            if (DOWList.contains("TUES") || DOWList.contains("2")) {
                setOnTuesday(true);
            }
            else {
                setOnTuesday(false);
            }
            // Wednesday
            if (DOWList.contains("WED") || DOWList.contains("3")) {
                setOnWednesday(true);
            }
            else {
                setOnWednesday(false);
            }
            // Thursday
            if (DOWList.contains("THUR") || DOWList.contains("4")) {
                setOnThursday(true);
            }
            else {
                setOnThursday(false);
            }
            // Friday
            if (DOWList.contains("FRI") || DOWList.contains("5")) {
                setOnFriday(true);
            }
            else {
                setOnFriday(false);
            }
            // Saturday
            if (DOWList.contains("SAT") || DOWList.contains("6")) {
                setOnSaturday(true);
            }
            else {
                setOnSaturday(false);
            }
            // Sunday
            if (DOWList.contains("SUN") || DOWList.contains("7")) {
                setOnSunday(true);
            }
            else {
                setOnSunday(false);
            }
        }
    }
    
    /**
     * Sets the monthly day of month, defaulting to "1" when the field is "?".
     */
    private void updateDOM(String DOMString) {
        // A null field is skipped. "?" means the day of week drives the schedule, so the day of
        // month gets the default "1".
        if (DOMString != null) {
            if (DOMString.equals("?")) {
                setMonthlyDOM("1");
            }
            else {
                setMonthlyDOM(DOMString);
            }
        }
    }
    
    /**
     * Updates the month flags from the month field of the cron string.
     */
    private void updateMonths(String monthString) {
        // Each month matches by name or by number 1 to 12. A "*" clears every flag, which
        // getMonthCronString turns back into "*".
        String[] monthsArray = monthString.split(",");
        ArrayList monthList = new ArrayList(monthsArray.length);
        for (String month : monthsArray) {
            monthList.add(month);
        }
        
        // January
        if (monthList.contains("JAN") || monthList.contains("1")) {
            setOnJanuary(true);
        }
        else {
            setOnJanuary(false);
        }
        // February
        if (monthList.contains("FEB") || monthList.contains("2")) {
            setOnFebruary(true);
        }
        else {
            setOnFebruary(false);
        }
        // March
        if (monthList.contains("MAR") || monthList.contains("3")) {
            setOnMarch(true);
        }
        else {
            setOnMarch(false);
        }
        // April
        if (monthList.contains("APR") || monthList.contains("4")) {
            setOnApril(true);
        }
        else {
            setOnApril(false);
        }
        // May
        if (monthList.contains("MAY") || monthList.contains("5")) {
            setOnMay(true);
        }
        else {
            setOnMay(false);
        }
        // June
        if (monthList.contains("JUN") || monthList.contains("6")) {
            setOnJune(true);
        }
        else {
            setOnJune(false);
        }
        // July
        if (monthList.contains("JUL") || monthList.contains("7")) {
            setOnJuly(true);
        }
        else {
            setOnJuly(false);
        }
        // August
        if (monthList.contains("AUG") || monthList.contains("8")) {
            setOnAugust(true);
        }
        else {
            setOnAugust(false);
        }
        // September
        if (monthList.contains("SEP") || monthList.contains("9")) {
            setOnSeptember(true);
        }
        else {
            setOnSeptember(false);
        }
        // October
        if (monthList.contains("OCT") || monthList.contains("10")) {
            setOnOctober(true);
        }
        else {
            setOnOctober(false);
        }
        // November
        if (monthList.contains("NOV") || monthList.contains("11")) {
            setOnNovember(true);
        }
        else {
            setOnNovember(false);
        }
        // December
        if (monthList.contains("DEC") || monthList.contains("12")) {
            setOnDecember(true);
        }
        else {
            setOnDecember(false);
        }
    }
    
    /**
     * Builds the month field from the selected months, or "*" when none are selected.
     */
    private String getMonthCronString() {
        // Months are appended in calendar order and the last comma is trimmed; January and July
        // give "JAN,JUL", and no selection gives "*".
        String monthCronString = "";
        
        if (isOnJanuary()) {
            monthCronString += "JAN,";
        }
        if (isOnFebruary()) {
            monthCronString += "FEB,";
        }
        if (isOnMarch()) {
            monthCronString += "MAR,";
        }
        if (isOnApril()) {
            monthCronString += "APR,";
        }
        if (isOnMay()) {
            monthCronString += "MAY,";
        }
        if (isOnJune()) {
            monthCronString += "JUN,";
        }
        if (isOnJuly()) {
            monthCronString += "JUL,";
        }
        if (isOnAugust()) {
            monthCronString += "AUG,";
        }
        if (isOnSeptember()) {
            monthCronString += "SEP,";
        }
        if (isOnOctober()) {
            monthCronString += "OCT,";
        }
        if (isOnNovember()) {
            monthCronString += "NOV,";
        }
        if (isOnDecember()) {
            monthCronString += "DEC,";
        }
        
        if (StringUtility.isEmptyString(monthCronString)) {
            return "*";
        }
        else {
            return monthCronString.substring(0, monthCronString.length() - 1);
        }
    }
    
    /**
     * Reads the start and optional end year from a "start-end" year field.
     */
    private void updateYear(String yearString) {
        // "Y1-Y2" sets startYear Y1 and endYear Y2; a single year sets only startYear and leaves
        // endYear as it was.
        if (!StringUtility.isEmptyString(yearString)) {
            String[] yearsArray = yearString.split("-");
            setStartYear(yearsArray[0]);
            if (yearsArray.length > 1) {
                setEndYear(yearsArray[1]);
            }
        }
    }
    
    /**
     * Builds the year field, as a range when the schedule ends by date.
     */
    private String getYearCronString() {
        // When ending by date, startYear and endYear must both be set, since a null throws
        // NullPointerException; the result is "Y1-Y2".
        if (getRecurrenceEndType().equals(END_BY_DATE)) {
            return getStartYear().toString() + "-" + getEndYear().toString();
        }
        else {
            return getStartYear().toString();
        }
    }
    
    /**
     * Guesses the frequency from the number of "*" and "?" fields in the cron string.
     */
    private void updateFrequency(String cronString) {
        String[] cronArray = cronString.split(" ");
        // Counts the fields that are exactly "*" or "?". Ranges, lists and steps do not count.
        int stars = 0;
        for (String tempString : cronArray) {
            if (tempString.equals("*") || tempString.equals("?")) {
                ++stars;
            }
        }
        switch (stars) {
            case 1:
                // With one wildcard, a year range means YEARLY and a single year means ONETIME;
                // with no year field it is MONTHLY, as in "0 30 09 15 JAN ?".
                if (cronArray.length > 6) {
                    if (cronArray[6].contains("-")) {
                        setFrequency(ScheduleFrequency.YEARLY.toString());
                    }
                    else {
                        setFrequency(ScheduleFrequency.ONETIME.toString());
                    }
                }
                else {
                    setFrequency(ScheduleFrequency.MONTHLY.toString());
                }
                break;
            case 2:
                // Two wildcards with a step, as in "0 00 09-17/2 ? * MON", read as HOURLY; without
                // a step, as in "0 30 09 ? * MON,FRI", they read as WEEKLY.
                if (cronString.contains("/")) {
                    setFrequency(ScheduleFrequency.HOURLY.toString());
                }
                else {
                    setFrequency(ScheduleFrequency.WEEKLY.toString());
                }
                break;
            case 3:
                // Three wildcards, as in "0 30 09 ? * *".
                setFrequency(ScheduleFrequency.DAILY.toString());
                break;
            case 4:
                // Four wildcards, as in "0 30 * ? * *".
                setFrequency(ScheduleFrequency.HOURLY.toString());
                break;
            default:
                // Any other count falls back to WEEKLY.
                setFrequency(ScheduleFrequency.WEEKLY.toString());
                break;
        }
    }
    
    public SchedulableAPEJobs getJobType() {
        return jobType;
    }
    
    public void setJobType(SchedulableAPEJobs jobType) {
        this.jobType = jobType;
    }
    
    public CronTrigger getCronTrigger() {
        return cronTrigger;
    }
    
    public JobDetail getJob() {
        return job;
    }
    
    public void setJob(JobDetail job) {
        this.job = job;
    }
    
    public long convertMillisToDays(long millis) {
        // Integer division truncates, so anything under one full day gives 0.
        return millis / DAY_IN_MILLIS;
    }
    
    public long convertDaysToMillis(long days) {
        return days * DAY_IN_MILLIS;
    }
    
    public long convertMillisToMonths(long millis) {
        return millis / MONTH_IN_MILLIS;
    }
    
    public long convertMonthsToMillis(long months) {
        return months * MONTH_IN_MILLIS;
    }
    
    public void persistJobDataMap() {
        // Reads both getJob and the job field, so a job must be set before calling or a
        // NullPointerException follows.
        getJob().setJobDataMap(job.getJobDataMap());
    }
    
    /**
     * Builds a date from a yyyy/MM/dd string in the formatter's time zone.
     * 
     * @param dateString
     * @param formatter
     */
    private Calendar buildDate(String dateString, SimpleDateFormat formatter) {
        // Parses date-only strings, leaving the time at midnight in the formatter's zone.
        return buildDate(dateString, formatter, "yyyy/MM/dd");
    }
    
    /**
     * Builds a date from a pattern in the formatter's time zone.
     * 
     * @param dateString
     * @param formatter
     * @param pattern
     */
    private Calendar buildDate(String dateString, SimpleDateFormat formatter, String pattern) {
        // The pattern is applied first because callers share one formatter across patterns.
        formatter.applyPattern(pattern);
        formatter.parse(dateString, new ParsePosition(0));
        // Returns the formatter's own Calendar, which the parse has set. Callers that keep the
        // result copy its time, as setStartEndDateToTrigger does, because the formatter's next use
        // changes it.
        return formatter.getCalendar();
    }
    
    /**
     * Shifts the start time, days of the week and dates from the base time zone to the modifying time zone.
     * 
     * @param baseTimeZone
     * @param modifyingTimeZone
     * @param singleOffset
     */
    public void updateScheduleForTimeZone(TimeZone baseTimeZone, TimeZone modifyingTimeZone, boolean singleOffset) {

        // The stored hour and minute are set on the second day of January of a fixed year in the
        // base zone, then formatted in the modifying zone. A result on day 1 or 3 means the time
        // crossed midnight backward or forward.
        Calendar calendar = Calendar.getInstance(baseTimeZone);
        // This service has to always be in the same year, otherwise some years start on a different day of the week
        // which screws up the weekly and monthly shifting day of the week. To keep everything set the year to 2006
        // which starts on a Sunday.
        int hours = Integer.valueOf(getHours());
        int minutes = Integer.valueOf(getMinutes());

        calendar.set(Calendar.DAY_OF_MONTH, 2);
        calendar.set(Calendar.MONTH, 0);
        calendar.set(Calendar.YEAR, 2006);
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);

        // A local formatter is used here, so the static formatter's zone and pattern are not
        // touched.
        SimpleDateFormat formatter = new SimpleDateFormat();;
        formatter.setTimeZone(modifyingTimeZone);
        formatter.applyPattern("dd");
        // Example: 01:30 in the base zone, shown in a zone three hours behind, is 22:30 on day 1,
        // so days and dates move back by one.
        int newDay = Integer.valueOf(formatter.format(calendar.getTime()));
        formatter.applyPattern("HH");
        String newHour = formatter.format(calendar.getTime());

        formatter.applyPattern("mm");
        String newMinute = formatter.format(calendar.getTime());
        // The end hour is shifted on the same anchor day with the start's minute, and only the
        // converted hour is kept.
        if (!StringUtility.isEmptyString(getEndHours())) {
            calendar.set(Calendar.HOUR_OF_DAY, Integer.valueOf(getEndHours()));
            formatter.applyPattern("HH");
            setEndHours(formatter.format(calendar.getTime()));
        }
        // All three start strings get the shifted value, whatever the frequency.
        setStartTimeDOW(newHour + ":" + newMinute);
        setStartTimeHourly(newHour + ":" + newMinute);
        setStartTime(newHour + ":" + newMinute);

        // Each selected day moves one day earlier, and updateDOW then resets the flags from the
        // rebuilt string. Monday and Sunday become "SUN,SAT"; with no day selected the empty
        // string clears all flags.
        if (newDay == 1) {
            String DOWString = "";
            if (isOnMonday()) {
                DOWString += "SUN,";
            }
            if (isOnTuesday()) {
                DOWString += "MON,";
            }
            if (isOnWednesday()) {
                DOWString += "TUES,";
            }
            if (isOnThursday()) {
                DOWString += "WED,";
            }
            if (isOnFriday()) {
                DOWString += "THUR,";
            }
            if (isOnSaturday()) {
                DOWString += "FRI,";
            }
            if (isOnSunday()) {
                DOWString += "SAT,";
            }
            updateDOW(DOWString);
            if (getStartDate() != null) {
                // buildDate reapplies "yyyy/MM/dd" and parses in the modifying zone. The start
                // date is moved back one day and formatted with that pattern before the switch to
                // "MM/dd" for the yearly view.
                Calendar cal = buildDate(getStartDate(), formatter);
                cal.add(Calendar.DAY_OF_MONTH, -1);
                setStartDate(formatter.format(cal.getTime()));
                formatter.applyPattern("MM/dd");
                setYearlyStartDate(formatter.format(cal.getTime()));
            }
            if (getEndDate() != null) {
                // This goes through buildDate again, so the "yyyy/MM/dd" pattern is restored after
                // the "MM/dd" switch above before the end date is formatted.
                Calendar cal = buildDate(getEndDate(), formatter);
                cal.add(Calendar.DAY_OF_MONTH, -1);
                setEndDate(formatter.format(cal.getTime()));
            }
        }
        else if (newDay == 3) {
            // Mirror of the day-1 case: each selected day moves one day later, so Saturday and
            // Sunday become "SUN,MON". If the result stays on day 2, no day or date changes.
            String DOWString = "";
            if (isOnMonday()) {
                DOWString += "TUES,";
            }
            if (isOnTuesday()) {
                DOWString += "WED,";
            }
            if (isOnWednesday()) {
                DOWString += "THUR,";
            }
            if (isOnThursday()) {
                DOWString += "FRI,";
            }
            if (isOnFriday()) {
                DOWString += "SAT,";
            }
            if (isOnSaturday()) {
                DOWString += "SUN,";
            }
            if (isOnSunday()) {
                DOWString += "MON,";
            }
            updateDOW(DOWString);
            if (getStartDate() != null) {
                Calendar cal = buildDate(getStartDate(), formatter);
                cal.add(Calendar.DAY_OF_MONTH, 1);
                setStartDate(formatter.format(cal.getTime()));
                formatter.applyPattern("MM/dd");
                setYearlyStartDate(formatter.format(cal.getTime()));
            }
            if (getEndDate() != null) {
                Calendar cal = buildDate(getEndDate(), formatter);
                cal.add(Calendar.DAY_OF_MONTH, 1);
                setEndDate(formatter.format(cal.getTime()));
            }
        }
    }
    
    /**
     * Method sets the scheduling type
     * 
     * @param type
     */
    public void setMonthlyScheduleType(Integer type) {
        // Both flags are cleared first so exactly one ends up true: 1 selects by weekday and any
        // other value, 0 included, selects by day of month. A null type throws
        // NullPointerException on unboxing.
        monthlyScheduleByDOW = false;
        monthlyScheduleByDOM = false;
        switch (type) {
            case 1:
                monthlyScheduleByDOW = true;
                break;
            default:
                monthlyScheduleByDOM = true;
                break;
        }
    }
    
    /**
     * Method returns the scheduling type for the monthly tasks.
     * 
     * @return
     */
    public Integer getMonthlyScheduleType() {
        // When both flags are set independently through their setters, only the weekday flag
        // decides the result.
        if (monthlyScheduleByDOW) {
            return 1;
        }
        else {
            return 0;
        }
    }
    
    public String getEndDate() {
        return endDate;
    }
    
    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }
    
    public String getEndYear() {
        return endYear;
    }
    
    public void setEndYear(String endYear) {
        this.endYear = endYear;
    }
    
    public Integer getIntervalWOM() {
        return intervalWOM;
    }
    
    public void setIntervalWOM(Integer intervalWOM) {
        this.intervalWOM = intervalWOM;
    }
    
    public String getHourlyInterval() {
        return hourlyInterval;
    }
    
    public void setHourlyInterval(String hourlyInterval) {
        this.hourlyInterval = hourlyInterval;
    }
    
    public boolean isHourly() {
        // Compares by name; getFrequency has already replaced a null frequency with DAILY, so none
        // of these checks sees null.
        if (getFrequency().toString().equals("HOURLY")) {
            return true;
        }
        else {
            return false;
        }
    }
    
    public boolean isMonthly() {
        if (getFrequency().toString().equals("MONTHLY")) {
            return true;
        }
        else {
            return false;
        }
    }
    
    public boolean isOneTime() {
        if (getFrequency().toString().equals("ONETIME")) {
            return true;
        }
        else {
            return false;
        }
    }
    
    public boolean isWeekly() {
        if (getFrequency().toString().equals("WEEKLY")) {
            return true;
        }
        else {
            return false;
        }
    }
    
    public boolean isYearly() {
        if (getFrequency().toString().equals("YEARLY")) {
            return true;
        }
        else {
            return false;
        }
    }
    
    public String getMonthlyDOM() {
        return monthlyDOM;
    }
    
    public void setMonthlyDOM(String monthlyDOM) {
        this.monthlyDOM = monthlyDOM;
    }
    
    public Integer getMonthlyDOW() {
        return monthlyDOW;
    }
    
    public void setMonthlyDOW(Integer monthlyDOW) {
        this.monthlyDOW = monthlyDOW;
    }
    
    public boolean isMonthlyScheduleByDOM() {
        return monthlyScheduleByDOM;
    }
    
    public void setMonthlyScheduleByDOM(boolean monthlyScheduleByDOM) {
        this.monthlyScheduleByDOM = monthlyScheduleByDOM;
    }
    
    public boolean isMonthlyScheduleByDOW() {
        return monthlyScheduleByDOW;
    }
    
    public void setMonthlyScheduleByDOW(boolean monthlyScheduleByDOW) {
        this.monthlyScheduleByDOW = monthlyScheduleByDOW;
    }
    
    public boolean isOnApril() {
        return onApril;
    }
    
    public void setOnApril(boolean onApril) {
        this.onApril = onApril;
    }
    
    public boolean isOnAugust() {
        return onAugust;
    }
    
    public void setOnAugust(boolean onAugust) {
        this.onAugust = onAugust;
    }
    
    public boolean isOnDecember() {
        return onDecember;
    }
    
    public void setOnDecember(boolean onDecember) {
        this.onDecember = onDecember;
    }
    
    public boolean isOnFebruary() {
        return onFebruary;
    }
    
    public void setOnFebruary(boolean onFebruary) {
        this.onFebruary = onFebruary;
    }
    
    public boolean isOnJanuary() {
        return onJanuary;
    }
    
    public void setOnJanuary(boolean onJanuary) {
        this.onJanuary = onJanuary;
    }
    
    public boolean isOnJuly() {
        return onJuly;
    }
    
    public void setOnJuly(boolean onJuly) {
        this.onJuly = onJuly;
    }
    
    public boolean isOnJune() {
        return onJune;
    }
    
    public void setOnJune(boolean onJune) {
        this.onJune = onJune;
    }
    
    public boolean isOnMarch() {
        return onMarch;
    }
    
    public void setOnMarch(boolean onMarch) {
        this.onMarch = onMarch;
    }
    
    public boolean isOnMay() {
        return onMay;
    }
    
    public void setOnMay(boolean onMay) {
        this.onMay = onMay;
    }
    
    public boolean isOnNovember() {
        return onNovember;
    }
    
    public void setOnNovember(boolean onNovember) {
        this.onNovember = onNovember;
    }
    
    public boolean isOnOctober() {
        return onOctober;
    }
    
    public void setOnOctober(boolean onOctober) {
        this.onOctober = onOctober;
    }
    
    public boolean isOnSeptember() {
        return onSeptember;
    }
    
    public void setOnSeptember(boolean onSeptember) {
        this.onSeptember = onSeptember;
    }
    
    public String getStartDate() {
        return startDate;
    }
    
    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }
    
    public String getStartTimeDOW() {
        return startTimeDOW;
    }
    
    public void setStartTimeDOW(String startTimeDOW) {
        this.startTimeDOW = startTimeDOW;
    }
    
    public String getStartYear() {
        return startYear;
    }
    
    public void setStartYear(String startYear) {
        this.startYear = startYear;
    }
    
    public TimeZone getTimeZone() {
        return timeZone;
    }
    
    public void setTimeZone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }
    
    public void createDefaultData(TimeZone usersTimeZone) {
        // The formatter is static and shared by all instances, and this block changes its zone and
        // pattern, so it is locked for the whole sequence.
        synchronized (formatter) {
        Calendar defaultCal = Calendar.getInstance(usersTimeZone);
        // The default start is thirty minutes from now in the user's zone; at 08:45 this gives
        // 09:15, and the default day of month, year and yearly date are taken from that moment.
        defaultCal.add(Calendar.MINUTE, 30);
        formatter.setTimeZone(usersTimeZone);
        formatter.applyPattern("yyyy/MM/dd");
        setStartDate(formatter.format(defaultCal.getTime()));
        formatter.applyPattern("HH:mm");
        setStartTime(formatter.format(defaultCal.getTime()));
        setOnSunday(true);
        setOnMonday(true);
        setOnTuesday(true);
        setOnWednesday(true);
        setOnThursday(true);
        setOnFriday(true);
        setOnSaturday(true);
        // Hourly defaults fire every hour from 09:00 up to hour 17.
        setHourlyInterval("1");
        setStartTimeHourly("09:00");
        setEndHours("17");
        formatter.applyPattern("dd");
        setMonthlyDOM(formatter.format(defaultCal.getTime()));
        formatter.applyPattern("HH:mm");
        setStartTimeDOW(formatter.format(defaultCal.getTime()));
        setMonthlyDOW(2);
        setOnJanuary(true);
        setOnFebruary(true);
        setOnMarch(true);
        setOnApril(true);
        setOnMay(true);
        setOnJune(true);
        setOnJuly(true);
        setOnAugust(true);
        setOnSeptember(true);
        setOnOctober(true);
        setOnNovember(true);
        setOnDecember(true);
        formatter.applyPattern("yyyy");
        setStartYear(formatter.format(defaultCal.getTime()));
        formatter.applyPattern("MM/dd");
        setYearlyStartDate(formatter.format(defaultCal.getTime()));
        // The default end date falls one week after the default start.
        defaultCal.add(Calendar.WEEK_OF_MONTH, 1);
        formatter.applyPattern("yyyy/MM/dd");
        setEndDate(formatter.format(defaultCal.getTime()));
        setRecurrenceEndType(NEVER);
        }
    }
    
    public String getStartDateOverwrite() {
        return startDateOverwrite;
    }
    
    public void setStartDateOverwrite(String startDateOverwrite) {
        this.startDateOverwrite = startDateOverwrite;
    }
    
    public String getStartTimeOverwrite() {
        return startTimeOverwrite;
    }
    
    public void setStartTimeOverwrite(String startTimeOverwrite) {
        this.startTimeOverwrite = startTimeOverwrite;
    }
    
    public void setStartEndDateToTrigger() {
        // cronTrigger must already exist, made by createCronTrigger or setCronTrigger, or a
        // NullPointerException follows.
        synchronized (formatter) {
        // Unless the schedule ends by date, the end date string and the trigger's end time are
        // cleared.
        if (getRecurrenceEndType().equals(NEVER) || getRecurrenceEndType().equals(END_BY_OCCURRENCE)) {
            if (getRecurrenceEndType().equals(END_BY_OCCURRENCE)) {
                setEndDate(null);
                cronTrigger.setEndTime(null);
            }
            else {
                setEndDate(null);
                setScheduleOccurrencesAsInteger(null);
                cronTrigger.setEndTime(null);
            }
        }
        if (getFrequency().equals(ScheduleFrequency.YEARLY.toString())) {
            formatter.setTimeZone(cronTrigger.getTimeZone());
            // Date and time are joined and parsed as "yyyy/MM/dd HH:mm" in the trigger's zone;
            // startDate plus 09:30 becomes one instant.
            cronTrigger.setStartTime(buildDate(getStartDate() + " " + getHours() + ":" + getMinutes(), formatter,
                    "yyyy/MM/dd HH:mm").getTime());
            if (getRecurrenceEndType().equals(END_BY_DATE)) {
                // A yearly end is the start date with its year replaced by endYear and its time
                // taken from startTime, so the last firing falls in the end year.
                Calendar endDate = Calendar.getInstance(cronTrigger.getTimeZone());
                endDate.setTime(buildDate(getStartDate(), formatter).getTime());
                if (!StringUtility.isEmptyString(getEndYear())) {
                    endDate.set(Calendar.YEAR, Integer.valueOf(getEndYear()));
                }
                // startTime must contain a colon, or reading index 1 throws
                // ArrayIndexOutOfBoundsException.
                String[] startTime = getStartTime().split(":");
                if (!StringUtility.isEmptyString(startTime[0])) {
                    endDate.set(Calendar.HOUR_OF_DAY, Integer.valueOf(startTime[0]));
                }
                if (!StringUtility.isEmptyString(startTime[1])) {
                    endDate.set(Calendar.MINUTE, Integer.valueOf(startTime[1]));
                }
                cronTrigger.setEndTime(endDate.getTime());
            }
        }
        else {
            formatter.setTimeZone(cronTrigger.getTimeZone());
            cronTrigger.setStartTime(buildDate(getStartDate() + " " + getHours() + ":" + getMinutes(), formatter,
                    "yyyy/MM/dd HH:mm").getTime());
            // ONETIME never gets an end time. For other frequencies ending by date, the end comes
            // from endDate, which parses at midnight.
            if (!getFrequency().equals(ScheduleFrequency.ONETIME.toString())
                    && getRecurrenceEndType().equals(END_BY_DATE)) {
                Calendar endDate = Calendar.getInstance(cronTrigger.getTimeZone());
                endDate.setTime(buildDate(getEndDate(), formatter).getTime());
                if (getFrequency().equals(ScheduleFrequency.HOURLY.toString())) {
                    // For HOURLY the end hour comes from endHours and the minute stays at 0 from
                    // the date-only parse; other frequencies take the start time's hour and
                    // minute.
                    endDate.set(Calendar.HOUR_OF_DAY, Integer.valueOf(getEndHours()));
                }
                else {
                    String[] startTime = getStartTime().split(":");
                    if (!StringUtility.isEmptyString(startTime[0])) {
                        endDate.set(Calendar.HOUR_OF_DAY, Integer.valueOf(startTime[0]));
                    }
                    if (!StringUtility.isEmptyString(startTime[1])) {
                        endDate.set(Calendar.MINUTE, Integer.valueOf(startTime[1]));
                    }
                }
                cronTrigger.setEndTime(endDate.getTime());
            }
        }
        }
    }
    
    /**
     * Updates the start time and start date strings to the viewable people friendly text.
     * 
     * @param usersTimeZone
     */
    public void setStartEndDateToCronSchedule(TimeZone usersTimeZone) {
        synchronized (formatter) {
        // Trigger times are shown in the user's zone. Date.getTime gives a long, which
        // DateFormat.format(Object) accepts as a Number of milliseconds.
        formatter.setTimeZone(usersTimeZone);
        formatter.applyPattern("MM/dd");
        setYearlyStartDate(formatter.format(cronTrigger.getStartTime().getTime()));

        // When ending by date, startYear is kept because it came from the cron year field.
        if (!getRecurrenceEndType().equals(END_BY_DATE)) {
            formatter.applyPattern("yyyy");
            setStartYear(formatter.format(cronTrigger.getStartTime().getTime()));
        }

        formatter.applyPattern("yyyy/MM/dd");
        setStartDate(formatter.format(cronTrigger.getStartTime().getTime()));
        // The end type is worked out from the trigger: an end time means END_BY_DATE, else a
        // positive occurrence count means END_BY_OCCURRENCE, else NEVER.
        if (!getFrequency().equals(ScheduleFrequency.ONETIME.toString())) {
            if (cronTrigger.getEndTime() != null) {
                setEndDate(formatter.format(cronTrigger.getEndTime().getTime()));
                setRecurrenceEndType(END_BY_DATE);
                setScheduleOccurrencesAsInteger(null);
            }
            else if (getScheduleOccurrencesAsInteger() != null && getScheduleOccurrencesAsInteger() > 0) {
                setRecurrenceEndType(END_BY_OCCURRENCE);
                setEndDate(null);
            }
            else {
                setRecurrenceEndType(NEVER);
                setEndDate(null);
                setScheduleOccurrencesAsInteger(null);
            }
        }
        }
    }
    
    /**
     * Method resets the day values of the week to false.
     */
    public void resetWeeklyValues() {
        setOnSunday(false);
        setOnMonday(false);
        setOnTuesday(false);
        setOnWednesday(false);
        setOnThursday(false);
        setOnFriday(false);
        setOnSaturday(false);
    }
    
    /**
     * Method resets the value of the monthly fields.
     */
    public void resetMonthlyValues() {
        setOnJanuary(false);
        setOnFebruary(false);
        setOnMarch(false);
        setOnApril(false);
        setOnMay(false);
        setOnJune(false);
        setOnJuly(false);
        setOnAugust(false);
        setOnSeptember(false);
        setOnOctober(false);
        setOnNovember(false);
        setOnDecember(false);
    }
    
    public String getEndHours() {
        return endHours;
    }
    
    public void setEndHours(String endHours) {
        this.endHours = endHours;
    }
    
    public String getStartTimeHourly() {
        return startTimeHourly;
    }
    
    public void setStartTimeHourly(String startTimeHourly) {
        this.startTimeHourly = startTimeHourly;
    }
    
    public Integer getRecurrenceEndType() {
        return recurrenceEndType;
    }
    
    public void setRecurrenceEndType(Integer recurrenceEndType) {
        this.recurrenceEndType = recurrenceEndType;
    }
    
    public Integer getScheduleOccurrencesAsInteger() {
        // null or non-numeric text gives null, so "12" gives 12 and "abc" gives null.
        try {
            return Integer.valueOf(scheduleOccurrences);
        }
        catch (Exception e) {
            return null;
        }
    }
    
    public void setScheduleOccurrencesAsInteger(Integer scheduleOccurrences) {
        // A null argument leaves the existing text unchanged.
        if (scheduleOccurrences != null) {
            this.scheduleOccurrences = scheduleOccurrences.toString();
        }
    }
    
    public String getScheduleOccurrences() {
        return scheduleOccurrences;
    }
    
    public void setScheduleOccurrences(String scheduleOccurrences) {
        this.scheduleOccurrences = scheduleOccurrences;
    }
    
    public String getYearlyStartDate() {
        return yearlyStartDate;
    }
    
    public void setYearlyStartDate(String yearlyStartDate) {
        this.yearlyStartDate = yearlyStartDate;
    }
}

package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.web.view.time.HolidayScheduleView;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Calendar;
import java.util.Date;

/**
 *  Crates a BaseHolidaySchedule entity object from a SoapHolidayParameter of an incoming Soap request. It will also
 *  parse incoming dates and times, validate them and then map them to their date and time objects
 *
 * @see CoverageService
 *
 * @see com.mitebex.apex.web.soap.SoapHolidayParameter
 * @see com.mitebex.apex.model.time.CoverageTimeframe
 * @see com.mitebex.apex.model.time.HolidayCoverage
 *
 * @param schedule
 *      This is the entity object that we are going to use to store our coverage and our recurrence patterns
 * @param coverage
 *      This is the web service coverage object that is going to be used to pass data in and out of the application
 */
public class HolidayCoverageService extends CoverageService
{
    /**
     * 24 hours × 60 minutes = 1440.
     */
    protected final int MINUTES_PER_DAY = 1440;

    HolidayScheduleView holidayScheduleView;

    /**
     * schedule and coverage are fields declared in CoverageService. coverage and its holiday shift
     * must be non-null for every check below.
     */
    public HolidayCoverageService( CoverageTimeframe schedule, SoapCoverageParameter coverage,
                                   HolidayScheduleView holidayScheduleView)
    {
        this.schedule = schedule;
        this.coverage = coverage;
        this.holidayScheduleView = holidayScheduleView;
    }

    /**
     * Validates a time based coverage duration and if it is valid it will set the duration in the
     * schedule view
     *
     * @see CoverageService#isDurationValid(int, int)
     *
     * @return
     *      false - if the duration is determined invalid
     */
    public boolean isDurationValid() {
        int hour = coverage.getHolidayShift().getDurationHours();
        int minute = coverage.getHolidayShift().getDurationMinutes();

        // The view is updated only when the duration is valid. On false it keeps its previous
        // values.
        if(super.isDurationValid(hour, minute)){
            holidayScheduleView.setHourDuration(hour);
            holidayScheduleView.setMinuteDuration(minute);
            return true;
        }
        return false;
    }

    /**
     * Checks to see if the start date of this HolidayShift is valid based on the parsing format
     * "d/M/y"
     *
     * @return
     *      true if the date is parsable
     */
    public boolean isStartDateValid(){
        // The "d/M/y" pattern also accepts a single-digit day and month.
        if(super.isDateValid(coverage.getHolidayShift().getStartDate(), "d/M/y"))
            return true;
        return false;
    }

    /**
     * Checks to see if the end date of this HolidayShift is valid based on the parsing format
     * "d/M/y". If so then if it is a date that we can use it needs to be after the HolidaySchedule that it holds it
     * also needs to be after the start DAY of the schedule because if it is on the same date that the interval will
     * treat it as a one day pattern
     *
     * @return
     *      0 - the date is not valid so we should use 'Never' instead
     *      1 - the date is valid and start on the same date
     *      2 - the date is valid and starts on a different date than the holiday schedule
     */
    public int checkValidEndDate(){
        String endDate = coverage.getHolidayShift().getEndDate();
        // 0 means the end date is unparsable, 1 means it is not after the start date, and 2 means
        // a later end date was stored. Only the end date is validated here, so the start date must
        // already be parsable.
        if(isDateValid(endDate, "d/M/y")){
            String startDate = coverage.getHolidayShift().getStartDate();
            /**
             * Because of the way the recurrence pattern is configured the start day cannot be the same day that
             * we end on. If this is the case we will treat this as a one day event.
             */
            if(parseDate(endDate, "d/M/y").compareTo(parseDate(startDate, "d/M/y")) > 0){
                synchronized (formatter) {
                Date date = parseDate(endDate, "d/M/y");
		/* Since this is coming from a currently valid web service we are going to get it back in the
			the app's or a yyyy/MM/dd format */
                formatter.applyPattern( "yyyy/MM/dd" );
                holidayScheduleView.setFormattedUntilDate(formatter.format(date));
                }
                // 1 marks a specific end date, as documented on setRecurrenceEndType.
                holidayScheduleView.setRecurrenceEndType(1);
                return 2;
            }
            return 1;
        }
        return 0;
    }

    /**
     * Checks to see if the time that in the HolidayShift is valid
     *
     * @see CoverageService#isTimeValid(String)
     *
     * @return
     * false - if the time format is not parsable
     */
    public boolean isStartTimeValid() {
        if(super.isTimeValid(coverage.getHolidayShift().getStartTime()))
            return true;
        return false;
    }

    /**
     * Checks to see if the start date and start time make sense. If both the date and time are valid parsable
     * they need to be valid together to be doable. By that I mean if there is a duration that extends for 2 days
     * then the start time needs to be with in MINUTES_PER_DAY of the end of the start date or it is
     * unachievable.
     *
     * @see #buildDate()
     *
     * @return
     *      false - the date and the duration are incompatible
     */
    public boolean isDurationAndStarTimeValid() {
        Calendar gmtCal;
        try {
            // buildDate returns null when the date or time is invalid. Any exception is also
            // treated as invalid.
            gmtCal = buildDate();
            if(gmtCal == null){
                return false;
            }
        }
        catch (Exception e) {
            return false;
        }
        try {
            int hour = Integer.parseInt(getHour(gmtCal));
            int min = Integer.parseInt(getMinute(gmtCal));
            /**
             * This will give us the time of the end of the schedule. If it is more than MINUTES_PER_DAY which is
             * currently 1440 this will not be a valid schedule that can be entered. For example if the user tries
             * to start the Holiday schedule 90 minutes before the end of the day and tries to make it last 2 hrs this
             * is not achievable.
             */
            int time = ((coverage.getHolidayShift().getDurationHours() * 60) +
                          coverage.getHolidayShift().getDurationMinutes()) +
                         ((hour * 60) + min);
            if( time > MINUTES_PER_DAY )
                return false;

        }
        catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * Sets the RecurrenceEndType for the HolidaySchedule
     *
     * @param type
     *      This pre defined variable will be 1 (for a specific end date) or 2 for a 'never' ending coverage
     */
    public void setRecurrenceEndType( Integer type ) {
        holidayScheduleView.setRecurrenceEndType(type);
    }

    /**
     * Sets the Formatted until date based on the date in the schedule
     *
     * @param date
     *      This is the date string that we want to parse
     */
    public void setFormattedUntilDate( String date ) {
        holidayScheduleView.setFormattedUntilDate(date);
    }

    /**
     * This uses the properties of the calendar object to set the values for the start date and time of the holiday
     */
    public void setStartDateTime(){
        // Call this only after the start date and time are validated, otherwise buildDate returns
        // null.
        Calendar gmtDateTime = buildDate();
        holidayScheduleView.setStartDate(getDate(gmtDateTime));
        holidayScheduleView.setStartTimeHour(getHour(gmtDateTime));
        holidayScheduleView.setStartTimeMinute(getMinute(gmtDateTime));
    }

    /**
     * Creates a GMT date restriction from the given coverage that can be added to a holiday. It takes the date from the
     * HolidayShift, appends it to the time and returns a calendar from the super class
     * {@link CoverageService#buildDate(String, String, String)}
     *
     * @return
     *      Calendar - This date has been parsed and turned into a calendar with the GMT time zone
     */
    public Calendar buildDate() {
        if(!isStartDateValid() || !isStartTimeValid())
            return null;
        // The trimmed parts are joined by one space to match "d/M/y HH:mm", which uses a 24-hour
        // clock.
        String dateTime = coverage.getHolidayShift().getStartDate().trim()
                        + " " + coverage.getHolidayShift().getStartTime().trim();
        return super.buildDate(dateTime, "GMT", "d/M/y HH:mm");
    }

    /**
     * Returns the final product of our parser. This is the BaseHolidaySchedule object and it is hydrated with all of
     * our date and tim information. This is the object that the service would save into the database
     *
     * @return
     * HolidayCoverage - an entity object that holds and represents all of the coverage information associated with
     * this object
     */
    public CoverageTimeframe getSchedule() {
        // The coverage name replaces the view's name only when it is non-empty.
        if(!StringUtility.isEmptyString(coverage.getName()))
            holidayScheduleView.setName(coverage.getName());
        // The schedule must be built from the view's settings before it is returned.
        holidayScheduleView.buildHolidaySchedule();
        return holidayScheduleView.getSchedule();
    }
}

package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.time.CoverageTimeframe;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Validates and converts the date and time strings of a coverage request. Exactly one shift kind
 * may be set in it.
 */
public class CoverageService {
    
    public static final int ONE_TIME_SHIFT = 1;
    public static final int HOLIDAY_SHIFT = 2;
    public static final int REPEATING_SHIFT = 3;
    /**
     * checkCoverage also returns this when zero, two or all three shift kinds are set.
     */
    public static final int INVALID_COVERAGE_PARAMETER = 0;
    
    /**
     * One formatter is shared by every instance. Each method therefore sets the pattern and zone
     * it needs instead of relying on what an earlier call left.
     */
    protected static final SimpleDateFormat formatter = new SimpleDateFormat();

    CoverageTimeframe schedule;
    SoapCoverageParameter coverage;
    
    
    public CoverageService() {
    }
    
    public CoverageService(SoapCoverageParameter coverage){
        this.coverage = coverage;
        
    }
    
   protected boolean isTimeValid(String time){
        //validate to see if its in the right format 24H and has a : in the midddle ex. 3:33
        if (!time.matches("[0-9]{1,2}:[0-9]{2}")) return false;
            
        synchronized (formatter) {
        formatter.applyPattern("HH:mm");
        // Strict parsing rejects out-of-range values such as 24:00 or 9:60, which the digit
        // pattern lets through.
        formatter.setLenient(false);
        
        //gmt will be the standard time for this class
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        
        try{
            formatter.parse(time);
        }catch(Exception e){
            // Any parse failure counts as an invalid time instead of propagating.
            return false;
        }
        }
        
        return true;
    }
    
    protected boolean isDateValid(String date, String pattern){
        //validate to see if its in the right format and only has the / as delimeters ex. 8/9/05
        if (!date.matches("[0-9]{1,2}/[0-9]{1,2}/[0-9]{2,4}")) return false;
 
        synchronized (formatter) {
        formatter.applyPattern(pattern);
        // With a pattern such as dd/MM/yy, strict parsing rejects 31/02/05 even though it matches
        // the digit check.
        formatter.setLenient(false);
        
        //gmt will be the standard time for this class
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        
        try{
            formatter.parse(date);
        }catch(Exception e){
            return false;
        }
        }
        
        return true;       
    }
    
    /**
     * Tests to see whether the duration in hours and minutes are correct
     */
    protected boolean isDurationValid(int hour, int minute){
        // Hours have no upper bound, so 30 hours 15 minutes passes. Minutes must be 0–59.
        if (hour < 0 || minute < 0 || minute > 59) return false;
        
        return true;
    }
    
    protected String[] tokenizeTime(String strTime){
        // Invalid input gives an empty array, never null. For example, "09:30" gives {"09", "30"}.
        String[] emptyArray = {};
        //separate the time in hour and minute
        if (this.isTimeValid(strTime))
            return strTime.trim().split(":");
        else
            return emptyArray;
    }

    protected Date parseDate(String strDate, String pattern){
        //Check if the date is valid return null if not otherwise parse the date
        synchronized (formatter) {
        if (this.isDateValid(strDate, pattern)){
            formatter.applyPattern(pattern);
            // This form returns null on failure instead of throwing. It parses in GMT, the zone
            // isDateValid just set.
            return formatter.parse(strDate, new ParsePosition(0));
        }
        else
            return null;
        }
    }
    
    
    /**
     * Used to check if only one item of the specify coverage in the coverageParameter is set.
     */
    public int checkCoverage(){
        /*Test that only one coverage parameter is valid*/
        
        boolean valid = ((coverage.getOneTimeShift() != null) ^
                (coverage.getHolidayShift() != null) ^
                (coverage.getRecurringShift() != null));
        
        // An XOR of three flags is true when one is set and also when all three are set. The
        // all-three case is therefore rejected next.
        if (!valid)
            return INVALID_COVERAGE_PARAMETER;
        
        if (coverage.getOneTimeShift() != null && coverage.getHolidayShift() != null && coverage.getRecurringShift() != null)
            return INVALID_COVERAGE_PARAMETER;
        
        // Past the checks above exactly one shift is set, so exactly one assignment below runs.
        int result = 0;
        
        if (coverage.getOneTimeShift() != null)
            result = ONE_TIME_SHIFT;
        
        if (coverage.getHolidayShift() != null)
            result = HOLIDAY_SHIFT;
        
        if (coverage.getRecurringShift() != null)
            result = REPEATING_SHIFT;
        
        return result;
    }
    
    /**
     * The returned Calendar is a copy of the shared formatter's calendar, taken right after
     * parsing.
     */
    protected Calendar buildDate(String dateString, String tz, String pattern){
        synchronized (formatter) {
        formatter.applyPattern(pattern);
        formatter.setTimeZone(TimeZone.getTimeZone(tz));
        formatter.parse(dateString, new ParsePosition(0));
        return (Calendar) formatter.getCalendar().clone();
        }
    }
    
    /**
     * This should return a string representation of the date portion from the calendar
     * and with the time zone that we need for this coverage
     */
    protected String getDate(Calendar cal){
        // schedule must be set first. The output is in the schedule's zone, for example
        // "2005/08/09".
        synchronized (formatter) {
        formatter.setTimeZone(schedule.getTimeZone().getTimeZone());
        formatter.applyPattern("yyyy/MM/dd");
        return formatter.format(cal.getTime());
        }
    }
    
    protected String getHour(Calendar cal){
        synchronized (formatter) {
        formatter.setTimeZone(schedule.getTimeZone().getTimeZone());
        // 24-hour clock with two digits, for example "07" or "19".
        formatter.applyPattern("HH");
        return formatter.format(cal.getTime());
        }
    }
    
    protected String getMinute(Calendar cal){
        synchronized (formatter) {
        formatter.setTimeZone(schedule.getTimeZone().getTimeZone());
        formatter.applyPattern("mm");
        return formatter.format(cal.getTime());
        }
    }
}

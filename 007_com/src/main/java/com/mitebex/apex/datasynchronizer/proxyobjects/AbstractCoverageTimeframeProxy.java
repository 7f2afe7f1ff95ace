/*
 * Wraps a CoverageTimeframeImpl for data sync. Name, owner, team, external key, ownership flag and
 * last sync date pass straight through to the wrapped schedule, while start date, start time,
 * duration and recurrence end are held here as trimmed strings. Subclasses supply buildSchedule
 * and retrieveInternalState, and can use getObjectTimeZone and setDateTime to resolve a zone and
 * turn "yyyy/MM/dd" and "HH:mm" strings into a Calendar. The schedule must be set through
 * setSchedule before any pass-through method or isNew is called.
 */
package com.mitebex.apex.datasynchronizer.proxyobjects;

import com.mitebex.apex.datasynchronizer.exceptions.TelviRoInvalidHHmmException;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoInvalidyyyyMMddException;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.time.CoverageTimeframeImpl;
import com.mitebex.apex.model.time.Group;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public abstract class AbstractCoverageTimeframeProxy extends AbstractDataSyncProxy {
    
    public static final String START_DATE_FIELD = "start_date";
    public static final String START_TIME_FIELD = "start_time";
    public static final String DURATION_FIELD = "duration";
    public static final String RECURRENCE_END_FIELD = "recurrence_end";
    public static final String COVERAGE_NAME_FIELD = "coverage_name";
    
    /**
     * One formatter, built with the default pattern and locale, is shared by every instance of
     * every subclass.
     */
    protected static final SimpleDateFormat formatter;
    static { formatter = new SimpleDateFormat(); }
    
    
    private String startDate;
    private String startTime;
    private String duration;
    private String recurrence_end;
    
    protected CoverageTimeframeImpl schedule;
    
    /**
     * An id of 0 is taken to mean the schedule has not been saved yet; getSchedule must be
     * non-null here.
     */
    public boolean isNew() {
        if (getSchedule().getId() == 0)
            return true;
        return false;
    }
    
    public CoverageTimeframeImpl getSchedule() {
        return schedule;
    }
    protected void setSchedule(CoverageTimeframeImpl schedule) {
        this.schedule = schedule;
    }
    
    /* -----
     * Pass through methods.
     * -----
     */
    public String getScheduleName() {
        return getSchedule().getName();
    }
    public void setScheduleName(String scheduleName) {
        getSchedule().setName(scheduleName);
    }

    public String getDuration() {
        return duration;
    }
    /**
     * The duration, recurrence end, start date and start time setters trim their input, so a null
     * argument throws NullPointerException; the values stay strings until a subclass parses them.
     */
    public void setDuration(String duration) {
        this.duration = duration.trim();
    }

    public Group getOwningGroup() {
        return getSchedule().getOwner();
    }
    public void setOwningGroup(Group owningGroup) {
        getSchedule().setOwner(owningGroup);
    }

    public String getRecurrenceEnd() {
        return recurrence_end;
    }
    public void setRecurrenceEnd(String recurrenceEnd) {
        recurrence_end = recurrenceEnd.trim();
    }

    public String getStartDate() {
        return startDate;
    }
    public void setStartDate(String startDate) {
        this.startDate = startDate.trim();
    }

    public String getStartTime() {
        return startTime;
    }
    public void setStartTime(String startTime) {
        this.startTime = startTime.trim();
    }
    
    public Team getWorkerTeam() {
        return getSchedule().getWorkerTeam();
    }
    public void setWorkerTeam(Team workerTeam) {
        getSchedule().setWorkerTeam(workerTeam);
    }

    public String getExternalKey() {
        return getSchedule().getExternalKey();
    }

    public void setExternalKey(String externalKey) {
        getSchedule().setExternalKey(externalKey);
    }
    
    public boolean isExternallyOwned() {
        return getSchedule().isExternallyOwned();
    }

    public void setExternallyOwned(boolean externallyOwned) {
        getSchedule().setExternallyOwned(externallyOwned);
    }

    public Timestamp getLastSyncDate() {
        return getSchedule().getLastSyncDate();
    }

    public void setLastSyncDate(Timestamp lastSyncDate) {
        getSchedule().setLastSyncDate(lastSyncDate);
    }
    
    /*
     * Setter and supporting methods.
     */
    protected  abstract void retrieveInternalState();
    
    /**
     * Prefers the schedule's own time zone; when it has none, the owner's zone is copied onto the
     * schedule as a side effect, so owner must be non-null in that case.
     */
    protected TimeZone getObjectTimeZone(Group owner) {
        TimeZone objectTimeZone = null;
    
        OrgTimeZone scheduleTimeZone = getSchedule().getTimeZone();
        if (scheduleTimeZone != null) {
            objectTimeZone = scheduleTimeZone.getTimeZone();
        } else {
            getSchedule().setTimeZone(owner.getTimezone());
            objectTimeZone = owner.getTimezone().getTimeZone();
        }
        return objectTimeZone;
    }

    protected Calendar setDateTime(Calendar cal, String date, String time) {
        // Sanity check.
        if (!date.matches("[0-9]{4}/[0-9]{2}/[0-9]{2}")) {
            throw new TelviRoInvalidyyyyMMddException("Cannot parse date: " + date);
        }
        if (!time.matches("[0-9]{2}:[0-9]{2}")) {
            throw new TelviRoInvalidHHmmException("Cannot parse time: " + time);
        }
        // Create list of date and time tokens
        List<Integer> dateTime = new ArrayList<Integer>();
        for (String dateToken : date.split("/")) {
            dateTime.add(Integer.parseInt(dateToken));
        }
        for (String timeToken : time.split(":")) {
            dateTime.add(Integer.parseInt(timeToken));
        }

        Integer year = dateTime.get(0);
        Integer month = dateTime.get(1);
        Integer day = dateTime.get(2);
        Integer hour = dateTime.get(3);
        Integer minute = dateTime.get(4);

        // Calendar months are zero-based, so a month token of 03 becomes 2; with time 09:30 the
        // hour is 9, the minute 30 and the second 0. This set call does not reset milliseconds,
        // which keep whatever cal already held.
        cal.set(year.intValue(), month.intValue() - 1, day.intValue(), hour.intValue(), minute.intValue(), 0);
        
        // The same calendar that was passed in is changed and returned.
        return cal;
    }

    /**
     * Left to subclasses, which can use setDateTime and getObjectTimeZone to turn the held strings
     * into schedule times.
     */
    public abstract void buildSchedule();
}

/*
 * Carries the timeline section of the report to the client. Every field comes from the full
 * constructor, and the class has no setters, so nothing changes once it is built. The text fields
 * are shown as given, while the ms fields carry the raw times for calculation.
 */
package com.quabelor.reb.client.reporting;

import com.mitebex.apex.model.event.EventStatus;

import java.io.Serializable;

/**
 * The timeline section of the tracking report: the event status, start and end as date and time
 * texts, the current time and the termination time as texts, the raw start and end times and the
 * milliseconds elapsed since the start.
 */
public class EventTimelineStatsDTO implements Serializable {

    private static final long serialVersionUID = 2935618470129353628L;

    private EventStatus messageStatus;
    private String startDate;
    private String startTime;
    private String endDate;
    private String endTime;
    private String currentTime;
    private String terminatedTime;
    private long startTimeMs;
    private long endTimeMs;
    /**
     * Passed in by the caller rather than computed here. For example, a current time of 70000 and
     * a start of 10000 give 60000.
     */
    private long elapsedMs;

    /**
     * Leaves every field null or 0. Because there are no setters, only serialization can fill an
     * instance made this way.
     */
    public EventTimelineStatsDTO() {
        // for GWT
    }

    /**
     * Argument order matters: the five strings after messageStatus are start date, start time, end
     * date, end time and current time. They are all Strings, so swapping two still compiles.
     */
    public EventTimelineStatsDTO(EventStatus messageStatus, String startDate, String startTime, String endDate, String endTime,
                                 String currentTime, String terminatedTime, long startTimeMs, long endTimeMs, long elapsedMs) {
        this.messageStatus = messageStatus;
        this.startDate = startDate;
        this.startTime = startTime;
        this.endDate = endDate;
        this.endTime = endTime;
        this.currentTime = currentTime;
        this.terminatedTime = terminatedTime;
        this.startTimeMs = startTimeMs;
        this.endTimeMs = endTimeMs;
        this.elapsedMs = elapsedMs;
    }

    public EventStatus getMessageStatus() {
        return messageStatus;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getCurrentTime() {
        return currentTime;
    }

    /**
     * Null when the event was not terminated by a web user.
     */
    public String getTerminatedTime() {
        return terminatedTime;
    }

    public long getStartTimeMs() {
        return startTimeMs;
    }

    public long getEndTimeMs() {
        return endTimeMs;
    }

    public long getElapsedMs() {
        return elapsedMs;
    }
}

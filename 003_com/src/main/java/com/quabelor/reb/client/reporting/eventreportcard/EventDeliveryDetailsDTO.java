/*
 * Holds the delivery details section of the event report card as read-only values set by the full
 * constructor. The no-argument constructor leaves the time zone, initiator and Date null, and the
 * minute counts at their field defaults.
 */
package com.quabelor.reb.client.reporting.eventreportcard;

import java.util.Date;

/**
 * The delivery details section of the event report card: the time zone shown, who started the
 * event and when, the minutes elapsed, the event's duration in minutes and the minutes until the
 * last device was contacted (-1 when none was).
 */
public class EventDeliveryDetailsDTO extends AbstractEventReportCardDTO {

    private static final long serialVersionUID = 1894566329458104522L;

    private String timeZoneId;
    private String initiatorName;
    private Date startDateTime;
    /**
     * The start is kept both as a Date and as separate date and time strings. The strings start
     * empty rather than null when the no-argument constructor is used.
     */
    private String startDate = "";
    private String startTime = "";
    private long timeElapsedInMinutes;
    private long durationInMinutes;
    /**
     * Defaults to -1, the class comment's marker for no device contacted, so a card made by the
     * no-argument constructor reads as none contacted rather than zero minutes.
     */
    private long deliveryTimeTakenInMinutes = -1;

    public EventDeliveryDetailsDTO() { /* for GWT */ }

    public EventDeliveryDetailsDTO(String timeZoneId, String initiatorName, Date startDateTime, String startDate, String startTime,
                                   long timeElapsedInMinutes, long durationInMinutes, long deliveryTimeTakenInMinutes) {
        this.timeZoneId = timeZoneId;
        this.initiatorName = initiatorName;
        this.startDateTime = startDateTime;
        this.startDate = startDate;
        this.startTime = startTime;
        this.timeElapsedInMinutes = timeElapsedInMinutes;
        this.durationInMinutes = durationInMinutes;
        this.deliveryTimeTakenInMinutes = deliveryTimeTakenInMinutes;
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    public String getInitiatorName() {
        return initiatorName;
    }

    public Date getStartDateTime() {
        return startDateTime;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getStartTime() {
        return startTime;
    }

    public long getTimeElapsedInMinutes() {
        return timeElapsedInMinutes;
    }

    public long getDurationInMinutes() {
        return durationInMinutes;
    }

    public long getDeliveryTimeTakenInMinutes() {
        return deliveryTimeTakenInMinutes;
    }
}

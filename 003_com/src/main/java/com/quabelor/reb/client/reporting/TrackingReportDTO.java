/*
 * A serializable bean that bundles the three sections of an event's tracking report with a flag.
 * Each part is set independently and may stay null.
 */
package com.quabelor.reb.client.reporting;

import java.io.Serializable;

/**
 * The tracking report of an event: person delivery counts, and for application events the timeline
 * and the response counts, plus whether the event has responses to show.
 */
public class TrackingReportDTO implements Serializable {

    private static final long serialVersionUID = -6480101862931190779L;

    private EventUserDeliveryStatsDTO eventUserDeliveryStatsDTO;
    private EventTimelineStatsDTO eventTimelineStatsDTO;
    /**
     * Like the timeline section, this applies to application events only; otherwise it can remain
     * null, so check before use.
     */
    private EventResponseStatsDTO eventResponseStatsDTO;
    /**
     * Set separately; nothing here derives it from eventResponseStatsDTO.
     */
    private boolean hasResponses;

    public TrackingReportDTO() {
        super();
    }

    public EventUserDeliveryStatsDTO getEventUserDeliveryStatsDTO() {
        return eventUserDeliveryStatsDTO;
    }

    public void setEventUserDeliveryStatsDTO(EventUserDeliveryStatsDTO eventUserDeliveryStatsDTO) {
        this.eventUserDeliveryStatsDTO = eventUserDeliveryStatsDTO;
    }

    public EventTimelineStatsDTO getEventTimelineStatsDTO() {
        return eventTimelineStatsDTO;
    }

    public void setEventTimelineStatsDTO(EventTimelineStatsDTO eventTimelineStatsDTO) {
        this.eventTimelineStatsDTO = eventTimelineStatsDTO;
    }

    public EventResponseStatsDTO getEventResponseStatsDTO() {
        return eventResponseStatsDTO;
    }

    public void setEventResponseStatsDTO(EventResponseStatsDTO eventResponseStatsDTO) {
        this.eventResponseStatsDTO = eventResponseStatsDTO;
    }

    public boolean isHasResponses() {
        return hasResponses;
    }

    public void setHasResponses(boolean hasResponses) {
        this.hasResponses = hasResponses;
    }
}

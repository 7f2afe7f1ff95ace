/*
 * Holds two boxed Longs, the event id and the count of callbacks sent, as a serializable bean.
 */
package com.quabelor.reb.services.report;

import java.io.Serializable;

/**
 * How many status callbacks have been sent for an event, for throttling.
 */
public class EventReportStatus implements Serializable {

    private static final long serialVersionUID = 3377524431830212097L;

    private Long eventId;
    /**
     * Boxed, so the field is null rather than 0 before a first count is stored. Callers that
     * increment it must handle null.
     */
    private Long numCallbackSent;

    public EventReportStatus() {
        super();
    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public Long getNumCallbackSent() {
        return numCallbackSent;
    }

    public void setNumCallbackSent(Long numCallbackSent) {
        this.numCallbackSent = numCallbackSent;
    }
}

/*
 * Derives an event's start and end times from the creation message stored in its creation audit
 * record. Status and termination time do not come from that record; they are set afterwards
 * through the setters.
 */
package com.quabelor.reb.client.reporting;

import com.mitebex.apex.audit.ProcessAuditEvent;
import com.mitebex.apex.audit.messages.RebEventCreateMessage;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.event.EventStatus;

/**
 * The timeline of an event: when it started and when its duration ends (from its creation audit
 * record), its status, and when a web user terminated it, if one did.
 */
public class EventTimelineStats {
    private final long startTime;
    private final long endTime;
    /**
     * Null until setMessageStatus is called, because the constructor does not set it.
     */
    private EventStatus messageStatus;
    private Long terminatedDate;

    /**
     * @throws TelviRoInvalidDataException when the creation record holds no valid creation message
     */
    public EventTimelineStats(ProcessAuditEvent creationAuditEvent) throws TelviRoInvalidDataException {
        // A null audit event fails here with NullPointerException before any parsing.
        RebEventCreateMessage message = new RebEventCreateMessage(creationAuditEvent.getTokenMessage());
        this.startTime = message.getCreationMs();
        // End equals creation plus duration, both in ms. For example, creation 1000 and duration
        // 60000 give endTime 61000.
        this.endTime = message.getCreationMs() + message.getDurationMs();
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public EventStatus getMessageStatus() {
        return messageStatus;
    }

    public void setMessageStatus(EventStatus messageStatus) {
        this.messageStatus = messageStatus;
    }

    /**
     * The termination time in ms, or null when no web user terminated the event.
     */
    public Long getTerminatedDate() {
        return terminatedDate;
    }

    public void setTerminatedDate(Long terminatedDate) {
        this.terminatedDate = terminatedDate;
    }
}

/*
 * Builds a health message of the invalid-event-received type that carries an event domain and an
 * incident ID, reported in that order as amplifying info.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.component.monitor.health.HealthNotificationType;

public class InvalidEventMessage extends SystemHealthMessage {

    private String eventDomain;
    private String incidentID;

    public InvalidEventMessage(String eventDomain, String incidentID) {
        // The notification type is fixed here; the setters in this class change only the two
        // strings.
        super(HealthNotificationType.INVALID_EVENT_RECEIVED);
        this.eventDomain = eventDomain;
        this.incidentID = incidentID;
    }

    @Override
    public String[] getAmplifyingInfo() {
        // Builds a new array from the current fields on each call, so setter changes show up in
        // later calls.
        return new String[]{this.eventDomain, this.incidentID};
    }

    public String getEventDomain() {
        return eventDomain;
    }

    public void setEventDomain(String eventDomain) {
        this.eventDomain = eventDomain;
    }

    public String getIncidentID() {
        return incidentID;
    }

    public void setIncidentID(String incidentID) {
        this.incidentID = incidentID;
    }
}

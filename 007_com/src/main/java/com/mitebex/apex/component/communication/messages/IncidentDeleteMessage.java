/*
 * Message carrying the id of a deleted incident, whose routing score favours subscribers already
 * routed to that incident.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.foundation.component.communication.MessageBusMessageImpl;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.component.communication.RoutingProperty;
import com.mitebex.foundation.log.SuppressExceptionLogging;

/**
 * Notifies KEs that an Incident was deleted
 */
@Deprecated
public class IncidentDeleteMessage extends MessageBusMessageImpl {

    private String incident;

    public IncidentDeleteMessage(String incident) {
        this.incident = incident;
    }

    /**
     * Scores 2 when the subscriber's criteria list this incident under INCIDENT_ID and 1
     * otherwise; routingCriteria must be non-null because it is read directly.
     */
    @SuppressExceptionLogging
    public int scoreSubscriber(RoutingCriteria routingCriteria) {
        // scores 2 so that this gets preference over the others
        return routingCriteria.contains(RoutingProperty.INCIDENT_ID, incident) ? 2 : 1;
    }

    public String getIncident() {
        return incident;
    }
}

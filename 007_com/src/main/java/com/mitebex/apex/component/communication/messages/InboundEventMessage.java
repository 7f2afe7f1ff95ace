/*
 * Bus message carrying one incident id and the string ids of its events, which are added one at a
 * time.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.foundation.component.communication.MessageBusMessage;

import java.util.List;

/**
 * Inbound event message: the events of one incident, to be processed by a Process Broker.
 */
public interface InboundEventMessage extends MessageBusMessage {

    void addEventId(String eventId);

    List<String> getEventIds();

    String getIncidentId();

    void setIncidentId(String incidentId);
}

/*
 * Builds a SOAP view of an Event that also carries the incident id. There are two ways to build
 * it: the no-argument constructor gives a placeholder with no null fields, and the Event
 * constructor copies the event's values, its GMT-formatted creation time and a SoapFindEventTokens
 * built from the event's variables.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.event.Event;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class SoapFindEvent {
    
    String incidentIdentifier;
    String eventCreatedTimestamp;
    long eventIdentifier;
    String eventStatus;
    SoapFindEventTokens eventTokens;

    
    /**
     * Sets empty strings, an id of -1 and an empty token array, so a caller reading this
     * placeholder never meets null.
     */
    public SoapFindEvent(){
        this.incidentIdentifier="";
        this.eventCreatedTimestamp="";
        this.eventIdentifier=-1;
        this.eventStatus="";
        this.eventTokens=new SoapFindEventTokens();
    }

    public SoapFindEvent(Event event){
        SimpleDateFormat formatter;
        // This uses the same 12-hour, GMT pattern as the other SOAP types, so 14:05:09 GMT is
        // written with "2:05:09 PM".
        formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.eventCreatedTimestamp = formatter.format(event.getCreationDate());
        // The incident id is copied as returned and may be null, unlike the placeholder's "".
        this.incidentIdentifier = event.getIncidentId();
        this.eventIdentifier = event.getId();
        // The status must be non-null; its toString text is stored.
        this.eventStatus = event.getStatus().toString();
        this.eventTokens=new SoapFindEventTokens(event);
        
        
    }
    public String getEventCreatedTimestamp() {
        return eventCreatedTimestamp;
    }

    public void setEventCreatedTimestamp(String eventCreatedTimestamp) {
        this.eventCreatedTimestamp = eventCreatedTimestamp;
    }

    public long getEventIdentifier() {
        return eventIdentifier;
    }

    public void setEventIdentifier(long eventIdentifier) {
        this.eventIdentifier = eventIdentifier;
    }

    public String getEventStatus() {
        return eventStatus;
    }

    public void setEventStatus(String eventStatus) {
        this.eventStatus = eventStatus;
    }

    public SoapFindEventTokens getEventTokens() {
        return eventTokens;
    }

    public void setEventTokens(SoapFindEventTokens eventTokens) {
        this.eventTokens = eventTokens;
    }

    public String getIncidentIdentifier() {
        return incidentIdentifier;
    }

    public void setIncidentIdentifier(String incidentIdentifier) {
        this.incidentIdentifier = incidentIdentifier;
    }

    
}

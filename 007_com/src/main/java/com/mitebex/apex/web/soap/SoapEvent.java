/*
 * Builds a SOAP view of an Event. The constructor copies the event's id, its status as text, its
 * creation time formatted in GMT, and a ListEventTokens built from the same event, all through the
 * setters. After construction the fields are only read and written through the plain accessors.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.model.event.Event;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class SoapEvent{
    long eventIdentifier;
    String eventCreatedTimestamp;
    String eventStatus;
    ListEventTokens eventTokens;
    

    public SoapEvent(Event event){
        SimpleDateFormat formatter;
        // The pattern gives day, month and a four-digit year with a 12-hour clock and an AM/PM
        // marker, so a creation time of 14:05:09 GMT ends in "2:05:09 PM".
        formatter = new SimpleDateFormat("dd/MM/yyyy h:mm:ss a");
        // Fixing GMT keeps the text independent of the server's default zone. The formatter is a
        // local object, so it is never shared between threads, which SimpleDateFormat requires.
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.setEventIdentifier(event.getId());
        // The status must be non-null or this throws NullPointerException; only its toString text
        // is kept.
        this.setEventStatus(event.getStatus().toString());
        this.setEventCreatedTimestamp(formatter.format(event.getCreationDate()));
        this.setEventTokens(new ListEventTokens(event));        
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

    public ListEventTokens getEventTokens() {
        return eventTokens;
    }

    public void setEventTokens(ListEventTokens eventTokens) {
        this.eventTokens = eventTokens;
    }

    public String getEventStatus() {
        return eventStatus;
    }

    public void setEventStatus(String eventStatus) {
        this.eventStatus = eventStatus;
    }

    
    
    
}

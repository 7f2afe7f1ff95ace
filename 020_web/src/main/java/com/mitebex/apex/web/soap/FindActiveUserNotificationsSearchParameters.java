/*
 * Holds the owner, event domain and incident id that filter a search for active user
 * notifications; each starts as an empty string rather than null and is changed only through its
 * setter.
 */
package com.mitebex.apex.web.soap;

public class FindActiveUserNotificationsSearchParameters {

    private String owner = "";
    private String eventDomain = "";
    private String incidentId = "";
    
    public FindActiveUserNotificationsSearchParameters() {}

    public String getEventDomain() {
        return this.eventDomain;
    }

    public void setEventDomain(String eventDomain) {
        this.eventDomain = eventDomain;
    }

    public String getOwner() {
        return this.owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getIncidentId() {
        return this.incidentId;
    }

    public void setIncidentId(String incidentId) {
        this.incidentId = incidentId;
    }
    
}

package com.mitebex.apex.web.soap;

/**
 * Search parameters for finding person notifications by owner.
 */
public class FindPersonNotificationsByOwnerSearchParameters {

	/** eventdomain parameter */
	private String eventDomain = "";

    /** owner parameter */
    private String owner = "";

	/** incidentId parameter */
	private String incidentId = "";

    /**
     * @return the eventDomain
     */
    public String getEventDomain() {
        return eventDomain;
    }

    /**
     * @param eventDomain the eventDomain to set
     */
    public void setEventDomain( String eventDomain ) {
        this.eventDomain = eventDomain;
    }

    /**
     * @return the owner
     */
    public String getOwner() {
        return owner;
    }

    /**
     * @param owner the owner to set
     */
    public void setOwner( String owner ) {
        this.owner = owner;
    }

    /**
     * @return the incidentId
     */
    public String getIncidentId() {
        return incidentId;
    }

    /**
     * @param incidentId the incidentId to set
     */
    public void setIncidentId( String incidentId ) {
        this.incidentId = incidentId;
    }

}

/*
 * A serializable bean for the heading of an event's delivery drill-through. The constructor fills
 * every field except the web-service flag, which starts false and has the only setter. All other
 * fields are read-only once constructed.
 */
package com.quabelor.reb.client.reporting.drillthrough;

import java.io.Serializable;
import java.util.Date;

/**
 * The heading of the delivery drill-through of an event: its id, domain, sender, creation time
 * (raw and formatted), the engine (application) and form (message panel) it came from, its
 * presentation, and whether it was started through the web service.
 */
public class EventDeliveryInfoDTO implements Serializable {

    private static final long serialVersionUID = -4419436012358215453L;

    private long eventId;
    private String domainName;
    private String sender;
    /**
     * Kept both as a Date and as preformatted text. The constructor sets the two independently and
     * does not check that they agree.
     */
    private Date creationDate;
    private String displayCreationDate;
    private String applicationName;
    private String messagePanelName;
    /**
     * A nullable Long, unlike the primitive eventId.
     */
    private Long presentationId;
    private boolean webServiceInitiated;

    /**
     * Leaves all fields at their defaults, and afterwards only the web-service flag can be set.
     */
    public EventDeliveryInfoDTO() {
        super();
    }

    /**
     * Takes eight arguments, several of them adjacent Strings. Mixing up domainName, sender,
     * applicationName or messagePanelName still compiles but swaps the heading fields.
     * webServiceInitiated stays false until its setter is called.
     */
    public EventDeliveryInfoDTO(long eventId, String domainName, String sender, Date creationDate, String displayCreationDate,
                                String applicationName, String messagePanelName, Long presentationId) {
        this.eventId = eventId;
        this.domainName = domainName;
        this.sender = sender;
        // Stores the Date reference itself, so later changes to the caller's Date show in
        // getCreationDate.
        this.creationDate = creationDate;
        this.displayCreationDate = displayCreationDate;
        this.applicationName = applicationName;
        this.messagePanelName = messagePanelName;
        this.presentationId = presentationId;
    }

    public long getEventId() {
        return eventId;
    }

    public String getDomainName() {
        return domainName;
    }

    public String getSender() {
        return sender;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public String getDisplayCreationDate() {
        return displayCreationDate;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getMessagePanelName() {
        return messagePanelName;
    }

    public Long getPresentationId() {
        return presentationId;
    }

    public boolean isWebServiceInitiated() {
        return webServiceInitiated;
    }

    public void setWebServiceInitiated(boolean webServiceInitiated) {
        this.webServiceInitiated = webServiceInitiated;
    }
}

package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.model.event.Event;
import com.mitebex.foundation.component.communication.MessageBusMessageImpl;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.component.communication.RoutingHelper;
import com.mitebex.foundation.component.communication.RoutingProperty;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets the events list as being no-longer suspended.
 * 
 *
 */
public class EventResumeMessage extends MessageBusMessageImpl {
    private String incident;
    private List<Long> eventIds;
    private String lastActionUser;

    private transient Long cachedId;

    public EventResumeMessage(String incident) {
        this.incident = incident;
    }

    public EventResumeMessage(String incidentId, long eventId) {
        this.incident = incidentId;
        this.getEventIds().add(eventId);
    }

    /**
     * For the single event scenario
     * @param e
     */
    public EventResumeMessage(Event e) {
        this.incident = e.getIncidentId();
        this.getEventIds().add(e.getId());
    }

    public void addEventId(long eventId) {
        this.getEventIds().add(eventId);
    }
    @SuppressExceptionLogging
    public int scoreSubscriber(RoutingCriteria criteria, RoutingHelper helper) {

        String nodeId = criteria.get(RoutingProperty.NODE_ID);

        /*
         * If the node id was not set then we cannot score
         */
        if (nodeId == null) {
            return 1;
        }
        /*
         * If we cannot even access the helper we cannot score
         */
        if (helper == null) {
            return 1;
        }
        /*
         * If we have no events, we cannot score
         */
        if (getEventIds().isEmpty()) {
            return 1;
        }
        /*
         * If we have one consumer, we cannot score
         */
        if (helper.getNumberOfConsumers() <= 1) {
            return 1;
        }

        try {
            long id = Long.parseLong(nodeId);
            /*
             * Set the owner of the events once to avoid having to go to the
             * dispatcher more than once
             */
            if (cachedId == null) {
                cachedId = helper.getEventOwnerId(getEventIds().get(0));
            }
            /*
             * If we could not get the owner, we cannot score
             */
            if (cachedId == null) {
                return 1;
            }
            /*
             * The owning node scores higher than the others.
             */
            if (cachedId == id) {
                return 3;
            } else {
                return 1;
            }
        } catch (Exception e) {
            // unparseable node id or failed owner lookup: default score
        }
        return 1;

    }

    public String getIncident() {
        return incident;
    }

    /**
     * @return List of the events to resume.
     */
    public List<Long> getEventIds() {
        if (eventIds == null) {
            eventIds = new ArrayList<Long>();
        }
        return eventIds;
    }

    /**
     * get the name of the user who resumed the event
     * @return the user name
     */
    public String getLastActionUser() {
        return lastActionUser;
    }

    /**
     * set the name of the user who resumed the event
     * @param lastActionUser
     */
    public void setLastActionUser(String lastActionUser) {
        this.lastActionUser = lastActionUser;
    }
}

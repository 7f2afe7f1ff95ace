package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.model.event.Event;
import com.mitebex.foundation.component.communication.MessageBusMessageImpl;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.component.communication.RoutingHelper;
import com.mitebex.foundation.component.communication.RoutingProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Convenience class to upstream messages to the Events Agent subscribers.
 * Triggers the deletion of {@link Event} objects, either a list of specific
 * Event IDs or all Events of an Incident.
 * <p>
 * The optional <b>lastActionUser</b> property carries the user name associated
 * with the delete action.
 * 
 * 
 */
public class EventDeleteMessage extends MessageBusMessageImpl {

	/** List of event IDs to be deleted within the Node.  */
	private List<Long> eventIds;

	/** Incident ID of the Events to be deleted. */
	private String incident;
	
	/** Optional user name associated with the delete action. */
    private String lastActionUser;
	
    private static final String DEFAULT_ORIGIN;

	static {
		{
			char[] chars = "".toCharArray();
			for (int i = 0, ct = chars.length; i < ct; ++i) {
				chars[i] = (char) (chars[i] ^ "zyz7x".charAt(i % 5));
			}
			DEFAULT_ORIGIN = (String.valueOf(chars)).intern();
		}
	}

	private String origin = DEFAULT_ORIGIN;
	
	/** Cached owner ID of the first Event, used to target the right subscriber.  */
	private transient Long cachedId;
	
	
	/**
	 * Constructs a new message for deleting all Events for a specific Incident.
	 * @param incident The Incident ID to purge all Events back to inception.
	 */
	public EventDeleteMessage(String incident) {
		this.incident = incident;
	}

	/**
	 * Default constructor.
	 */
	public EventDeleteMessage() {
	}

	/**
	 * Constructs a new message for deleting a specific Event for a specific Incident.
	 * @param incident The Incident ID to purge all Events back to inception.
	 * @param eventId The specific Event id to have removed.
	 */
	public EventDeleteMessage(String incident, long eventId) {
		this.incident = incident;
		getEventIds().add(eventId);
	}

	/**
	 * Constructor that sets the recorded event id to be deleted via this message.
	 * 
	 * @param event The {@link Event} to be deleted.
	 */
	public EventDeleteMessage(Event event) {
		this.incident = event.getIncidentId();
		getEventIds().add(event.getId());
	}

	public void addEventId(long eventId) {
		getEventIds().add(eventId);
	}
	
    /**
     * Scores the specified subscriber.
     * @param criteria Describes message criteria and destination.
     * @param routingHelper Used to look up the owner of the first Event.
     * @return 3 if the subscriber's node owns the first Event, 1 otherwise.
     */
    public int scoreSubscriber(RoutingCriteria criteria, RoutingHelper routingHelper) {
        String nodeId = criteria.get(RoutingProperty.NODE_ID);
        if (nodeId == null || routingHelper == null || getEventIds().isEmpty() || routingHelper.getNumberOfConsumers() <= 1)
            return 1;
        
        try {
            long nodeIdl = Long.parseLong(nodeId);
            
            if (cachedId == null) {
            	cachedId = routingHelper.getEventOwnerId(getEventIds().get(0));
            }
            
            if (cachedId == null || cachedId != nodeIdl)
                return 1;
            else
                return 3;
        } catch (Exception ex) {
            return 1;
        }
    }
    
    public String getIncident() {
        return incident;
    }

	public List<Long> getEventIds() {
		if (eventIds == null) {
			eventIds = new ArrayList<Long>();
		}
		return eventIds;
	}

	/**
	 * Sets the user name associated with the delete action.
	 * <p>
	 * This setter will do nothing if a null or empty userName is provided as this value is optional.
	 * 
	 * @param userName a User Name associated with the delete action.
	 */
	public void setLastActionUser(String userName) {
		if (userName == null || userName.isEmpty()) {
			return;
		}

		this.lastActionUser = userName;
	}
	
	/**
	 * @return userName associated with the delete action, or null if none was set.
	 */
	public String getLastActionUser() {
		return this.lastActionUser;
	}

	/**
	 * @param origin Who is deleting the event.
	 */
	public void setOrigin(String origin) {
		this.origin = origin;
	}

	/**
	 * @return Who is deleting the event.
	 */
	public String getOrigin() {
		return this.origin;
	}
}

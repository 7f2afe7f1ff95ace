/*
 * Asks for events of an incident to resume, carrying their ids and the acting user. Routing
 * favours the consumer on the node that owns the first event. That owner comes from the routing
 * helper on the first scoring call and is kept in a transient field for the calls after it.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.model.event.Event;
import com.mitebex.foundation.component.communication.MessageBusMessageImpl;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.component.communication.RoutingHelper;
import com.mitebex.foundation.component.communication.RoutingProperty;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.util.ArrayList;
import java.util.List;

public class EventResumeMessage extends MessageBusMessageImpl {

	private String incident;
	/**
	 * getEventIds creates the list on first use, so every constructor and addEventId share it.
	 */
	private List<Long> eventIds;
	private String lastActionUser;
	
	public EventResumeMessage(String incident) {
		this.incident = incident;
	}

	public EventResumeMessage(String incident, long eventId) {
		this.incident = incident;
		getEventIds().add(eventId);
	}
	
	public EventResumeMessage(Event event) {
		this.incident = event.getIncidentId();
		getEventIds().add(event.getId());
	}

	public void addEventId(long eventId) {
		getEventIds().add(eventId);
	}

	transient private Long cachedId;
	
	@SuppressExceptionLogging	
	public int scoreSubscriber(RoutingCriteria consumerProperties, RoutingHelper helper) {
		int score = 1;
		String nodeIdStr = consumerProperties.get(RoutingProperty.NODE_ID);
		// Without a node id, a helper or any event id, or with a single consumer, the default
		// score of 1 is kept.
		if(nodeIdStr != null && helper != null && !getEventIds().isEmpty() && helper.getNumberOfConsumers() > 1) {
			try {
				long registeredNodeId = Long.parseLong(nodeIdStr);
				if(cachedId == null) {
					// Later ids in the list play no part in routing.
					cachedId = helper.getEventOwnerId(getEventIds().get(0));
				}
				
				// Example: owner 12 with consumer node "12" gives 3; node "5" gives 1, and so does
				// an owner the helper cannot find.
				if(cachedId == null || cachedId != registeredNodeId) {
					score = 1;
				} else {
					score = 3; // matches the owner
				}
			} catch (Exception e) {} // keeps the default score
		} 
		return score;
	}
	
	public String getIncident() {
		return incident;
	}
	
	public List<Long> getEventIds() {
		if(eventIds == null) {
			eventIds = new ArrayList<Long>();
		}
		return eventIds;
	}
	
	public String getLastActionUser() {
		return lastActionUser;
	}

	public void setLastActionUser(String lastActionUser) {
		this.lastActionUser = lastActionUser;
	}
	
}

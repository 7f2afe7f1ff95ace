/*
 * Asks for events of an incident to be suspended, carrying their ids and the acting user. When
 * scored for routing, a consumer whose node id matches the owner of the first event gets 3 and any
 * other gets 1. The owner is looked up through the routing helper only while no owner is cached
 * yet.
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

public class EventSuspendMessage extends MessageBusMessageImpl {

	private String incident;
	/**
	 * Created lazily by getEventIds, so a message built only from an incident still returns an
	 * empty list rather than null.
	 */
	private List<Long> eventIds;
	private String lastActionUser;
	
	public EventSuspendMessage(String incident) {
		this.incident = incident;
	}

	public EventSuspendMessage(String incident, long eventId) {
		this.incident = incident;
		getEventIds().add(eventId);
	}

	public EventSuspendMessage(Event event) {
		this.incident = event.getIncidentId();
		getEventIds().add(event.getId());
	}
	
	public void addEventId(long eventId) {
		getEventIds().add(eventId);
	}

	/**
	 * Transient: Java serialization leaves the cached owner out.
	 */
	transient private Long cachedId;
	
	@SuppressExceptionLogging	
	public int scoreSubscriber(RoutingCriteria consumerProperties, RoutingHelper helper) {
		int score = 1;
		String nodeIdStr = consumerProperties.get(RoutingProperty.NODE_ID);
		// Each check leaves the score at 1 when it fails, including a single consumer, where there
		// is no choice to make.
		if(nodeIdStr != null && helper != null && !getEventIds().isEmpty() && helper.getNumberOfConsumers() > 1) {
			try {
				long registeredNodeId = Long.parseLong(nodeIdStr);
				if(cachedId == null) {
					// The owner of the first event alone decides the route.
					cachedId = helper.getEventOwnerId(getEventIds().get(0));
				}
				
				// Example: owner 4 against node "4" gives 3; node "9" gives 1, and no known owner
				// gives 1.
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
	
	public void setLastActionUser(String lastActionUser) {
		this.lastActionUser = lastActionUser;
	}
	
	public String getLastActionUser() {
		return lastActionUser;
	}
	
}

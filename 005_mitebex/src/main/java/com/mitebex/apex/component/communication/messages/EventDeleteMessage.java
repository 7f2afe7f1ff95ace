/*
 * Asks for one or more events of an incident to be deleted, and carries the event ids and the user
 * behind the action. At routing time, scoreSubscriber favours the consumer on the node that owns
 * the first listed event. It asks the routing helper for that owner once and reuses the answer.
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

public class EventDeleteMessage extends MessageBusMessageImpl {

	private String incident;
	/**
	 * Created on first use by getEventIds, so the constructors and addEventId all add to the same
	 * list.
	 */
	private List<Long> eventIds;
	private String lastActionUser;
	
	public EventDeleteMessage(String incident) {
		this.incident = incident;
	}

	public EventDeleteMessage(String incident, long eventId) {
		this.incident = incident;
		getEventIds().add(eventId);
	}

	public EventDeleteMessage(Event event) {
		this.incident = event.getIncidentId();
		getEventIds().add(event.getId());
	}

	public void addEventId(long eventId) {
		getEventIds().add(eventId);
	}

	/**
	 * Transient, so the owner found by a lookup is left out of Java serialization.
	 */
	transient private Long cachedId;
	
	@SuppressExceptionLogging
	public int scoreSubscriber(RoutingCriteria consumerProperties, RoutingHelper helper) {
		int score = 1;
		String nodeIdStr = consumerProperties.get(RoutingProperty.NODE_ID);
		// The score stays 1 when there is no node id, no helper or no event, or when there is only
		// one consumer to choose from.
		if(nodeIdStr != null && helper != null && !getEventIds().isEmpty() && helper.getNumberOfConsumers() > 1) {
			try {
				long registeredNodeId = Long.parseLong(nodeIdStr);
				if(cachedId == null) {
					// Only the first event's owner is used, even when several ids are listed.
					cachedId = helper.getEventOwnerId(getEventIds().get(0));
				}
				
				// Example: with owner 7, a consumer on node "7" scores 3; node "8", or no known
				// owner, scores 1.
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

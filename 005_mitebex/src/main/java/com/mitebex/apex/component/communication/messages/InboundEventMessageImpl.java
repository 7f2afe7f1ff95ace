/*
 * A bus message listing the event ids of one incident. Its routing score is drawn at random on
 * each scoring call, which spreads messages over subscribers that have a bus URL. toString prints
 * the incident and then each id in brackets.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.foundation.component.communication.MessageBusMessageImpl;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.component.communication.RoutingProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Message carrying the events of an incident to be processed
 */
public class InboundEventMessageImpl extends MessageBusMessageImpl implements InboundEventMessage {
	private List <String> eventIds;
	private String incidentId;	
	
	// random value used to distribute messages among subscribers
	private double random = Math.random();
	
	@Override
	public void addEventId(String eventId) {
		getEventIds().add(eventId);
	}
	@Override
	public List<String> getEventIds() {
		// Created on first use, so addEventId and toString always work on a real list.
		if(eventIds == null) {
			eventIds = new ArrayList<String>();
		}
		return eventIds;
	}
	@Override
	public String getIncidentId() {
		return incidentId;
	}
	@Override
	public void setIncidentId(String incidentId) {
		this.incidentId = incidentId;
	}

	public int scoreSubscriber(RoutingCriteria subscriberProperties) {
		// A subscriber with no properties or no bus URL scores 0.
		if(subscriberProperties == null) {
			return 0;
		}
		String subscriberURL = subscriberProperties.get(RoutingProperty.MESSAGE_BUS_URL);
		if(subscriberURL == null) {
			return 0;
		}
		
		// pick a "random" consumer when routing
		setRandom(Math.random());
		double dscore = getRandom() * 100;
		int score = 1;
		// Example: a draw of 0.4237 gives 42.37 and a score of 42; a draw of 0.01 or less leaves
		// the score at 1, so scores run from 1 to 99.
		if(dscore > 1) {
			score = (int)(score * dscore);
		}
			
		return score;		
	}
	
	@Override
	public String toString() {

		StringBuffer buffer = new StringBuffer();
		buffer.append("Incident: [");
		// Prints "null" when no incident is set.
		buffer.append(incidentId);
		buffer.append("] Event: ");
		List <String> ids = getEventIds();
		
		for(String eventId:ids) {
			buffer.append("[");
			buffer.append(eventId);
			buffer.append("]");
		}
		
		return buffer.toString();
	}
	
	private void setRandom(double random) {
		this.random = random;
	}
	
	private double getRandom() {
		return random;
	}	
}

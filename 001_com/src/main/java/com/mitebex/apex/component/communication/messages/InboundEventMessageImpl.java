/*
 * Carries an incident id and a list of event ids as a bus message, and decides for each subscriber
 * how strongly the message should route there. Routing depends on a class-wide target URL. Once it
 * is set, scoreSubscriber gives 1 to the subscriber whose bus URL matches it ignoring case and 0
 * to every other. While it is null, each call draws a fresh random score.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.foundation.component.communication.MessageBusMessageImpl;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.component.communication.RoutingProperty;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

public class InboundEventMessageImpl extends MessageBusMessageImpl implements InboundEventMessage {
	
	private List<String> eventIds;
	private String incidentId;
	private double random;
	/**
	 * Static, so setting it changes scoring for every instance at once.
	 */
	private static String targetedSubscriberURL;
	
	public InboundEventMessageImpl() {
		random = Math.random();
	}
	
	public static void setTargetedSubscriberURL(String subscriberURL) {
		InboundEventMessageImpl.targetedSubscriberURL = subscriberURL;
	}
	
	@Override
	public void addEventId(String eventId) {
		getEventIds().add(eventId);
	}

	@Override
	public List<String> getEventIds() {
		if(this.eventIds == null) {
			this.eventIds = new ArrayList<String>();
		}
		return eventIds;
	}

	@Override
	public String getIncidentId() {
		return this.incidentId;
	}

	@Override
	public void setIncidentId(String incidentId) {
		this.incidentId = incidentId;
	}
	
	@Override
	public int scoreSubscriber(RoutingCriteria subscriberProperties) {

		if(subscriberProperties == null)
			return 0;
		
		String subscriberURL = subscriberProperties.get(RoutingProperty.MESSAGE_BUS_URL);
		if(subscriberURL == null)
			return 0;
		
		if(targetedSubscriberURL != null) {
			if(targetedSubscriberURL.equalsIgnoreCase(subscriberURL))
				return 1;
			else
				return 0;
		}
		
		this.setRandom();
		
		double dscore = this.getRandom();
		// scale to 0..100; values at or below 1 keep the minimum score of 1
		dscore = dscore * 100;
		// Example: a draw of 0.437 gives 43.7 and a score of 43. A draw of 0.005 gives 0.5 and
		// keeps the score at 1, so scores fall between 1 and 99.
		int score = 1;
		if(dscore > 1.00)
			score = (int)(score * dscore);
		
		return score;
	}
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Incident: [");
		buffer.append(this.incidentId);
		buffer.append("] Event: ");
		List<String> ids = this.getEventIds();
		for(String eventId: ids) {
			buffer.append("[");
			buffer.append(eventId);
			buffer.append("]");
		}
		return buffer.toString();
	}
	
	private void setRandom() {
		SecureRandom secureRandom = new SecureRandom();
		this.random = secureRandom.nextDouble();
	}
	
	private double getRandom() {
		return this.random;
	}

}

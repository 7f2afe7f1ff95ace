/*
 * Asks for an incident to be deleted. When routed, a consumer whose properties list that incident
 * id scores 2 and every other consumer scores 1.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.foundation.component.communication.MessageBusMessageImpl;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.component.communication.RoutingProperty;
import com.mitebex.foundation.log.SuppressExceptionLogging;

@Deprecated
public class IncidentDeleteMessage extends MessageBusMessageImpl {

	private String incident;
	
	public IncidentDeleteMessage(String incident) {
		this.incident = incident;
	}
	
	@SuppressExceptionLogging
	public int scoreSubscriber(RoutingCriteria consumerProperties) {
		// No consumer scores below 1.
		int score = 1;
		if(consumerProperties.contains(RoutingProperty.INCIDENT_ID, incident)) {
			score = 2;
		}
		return score;
	}
	
	public String getIncident() {
		return incident;
	}

}

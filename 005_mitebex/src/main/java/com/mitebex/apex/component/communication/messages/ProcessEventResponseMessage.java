/*
 * Carries the result of processing an event for an incident, along with the source notification id
 * and the interaction variables. scoreSubscriber asks the routing helper which node owns that
 * notification, once per message instance. It scores that node's consumer 3 and every other
 * consumer 1.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.component.communication.Commodity;
import com.mitebex.foundation.component.communication.MessageBusMessageImpl;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.component.communication.RoutingHelper;
import com.mitebex.foundation.component.communication.RoutingProperty;
import com.mitebex.foundation.log.SuppressExceptionLogging;

/**
 * Response to the processing of an event, routed preferably to the node
 * owning the source notification
 */
public class ProcessEventResponseMessage extends MessageBusMessageImpl {
	private String incident;
	/**
	 * Stays 0 until it is set. Set it before the first scoring call, because the owner found for
	 * it is cached.
	 */
	private long sourceNotificationId;
	
	private Commodity interactionVariables; //interaction variables for this event
	
	public ProcessEventResponseMessage(String incident) {
		this.incident = incident;
	}
	
	/**
	 * Transient, so Java serialization leaves the looked-up owner out.
	 */
	transient private Long cachedId;
	
	@SuppressExceptionLogging
	public int scoreSubscriber(RoutingCriteria consumerProperties, RoutingHelper helper) {
		int score = 1;
		String nodeIdStr = consumerProperties.get(RoutingProperty.NODE_ID);
		// Unlike the event messages, no event list is checked; without a node id or helper, or
		// with one consumer, the score stays 1.
		if(nodeIdStr != null && helper != null && helper.getNumberOfConsumers() > 1) {
			try {
				long registeredNodeId = Long.parseLong(nodeIdStr);
				if(cachedId == null) {
					// Example: if the helper returns 6, a consumer on node "6" scores 3 and one on
					// node "2" scores 1.
					cachedId = helper.getNotificationOwnerId(sourceNotificationId);
				}
				
				if(cachedId == null || cachedId != registeredNodeId) {
					score = 1;
				} else {
					score = 3; // matches the owner
				}
			} catch (Exception e) {} // keeps the default score
		}
		
		return score;
	}	

	public Commodity getInteractionVariables() {
		return interactionVariables;
	}

	public void setInteractionVariables(Commodity interactionVariables) {
		this.interactionVariables = interactionVariables;
	}

	public long getSourceNotificationId() {
		return sourceNotificationId;
	}

	public void setSourceNotificationId(long sourceNotificationId) {
		this.sourceNotificationId = sourceNotificationId;
	}

	public String getIncident() {
		return incident;
	}
	
}

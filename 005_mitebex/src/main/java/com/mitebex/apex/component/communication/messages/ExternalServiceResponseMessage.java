/*
 * Answers an external service request and is matched back to it by an id kept in the routing
 * message properties rather than in a field. It also carries whether the call succeeded and the
 * variable name it answers, plus a notification commodity created along with the message. Routing
 * scores depend only on that stored request id.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.foundation.component.communication.MessageBusMessageImpl;
import com.mitebex.foundation.component.communication.RoutingCriteria;
import com.mitebex.foundation.component.communication.RoutingProperty;
import com.mitebex.foundation.type.ID;

public class ExternalServiceResponseMessage extends MessageBusMessageImpl
{
	private NotificationCommodity commodity = new NotificationCommodity();
	
	private boolean wasSuccessful;
	
	private String requestVariableName; //the variable name that this response was coming from
	

	/**
	 * ID of the external service request this response belongs to
	 */
	public void setRequestID(ID requestID)
	{
		// Stored as a string, so requestID must not be null; getRequestID rebuilds an ID from this
		// string.
		getMessageProperties().put(RoutingProperty.EXTERNAL_SERVICE_REQUEST_ID, requestID.toString());
	}
	
	public ID getRequestID()
	{
		// Builds a new ID on each call from the stored string.
		return new ID(getMessageProperties().get(RoutingProperty.EXTERNAL_SERVICE_REQUEST_ID));
	}
	
	public int scoreSubscriber(RoutingCriteria consumerProperties) {
		String destinationId = getMessageProperties().get(RoutingProperty.EXTERNAL_SERVICE_REQUEST_ID);
		// Only a consumer registered under this exact request id scores 1; every other consumer
		// scores 0.
		if(consumerProperties.contains(RoutingProperty.EXTERNAL_SERVICE_REQUEST_ID, destinationId)) {
			return 1;
		} else {
			return 0;
		}
	}	
	
	public NotificationCommodity getCommodity()
	{
		return commodity;
	}


	public boolean isWasSuccessful() {
		return wasSuccessful;
	}


	public void setWasSuccessful(boolean wasSuccessful) {
		this.wasSuccessful = wasSuccessful;
	}


	public String getRequestVariableName() {
		return requestVariableName;
	}


	public void setRequestVariableName(String requestVariableName) {
		this.requestVariableName = requestVariableName;
	}

}

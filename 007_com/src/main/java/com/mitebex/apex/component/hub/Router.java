/*
 * Routing stage of the hub: activate and deactivate switch it on and off, and the two process
 * methods receive the external service requests and messages that HubImpl forwards.
 */
package com.mitebex.apex.component.hub;

import com.mitebex.apex.component.communication.messages.ExternalServiceMessage;
import com.mitebex.apex.component.communication.messages.ExternalServiceRequestMessage;

public interface Router {
	public void activate();
	public void deactivate();
	
	void processExternalServiceRequest(ExternalServiceRequestMessage externalServiceRequest);
	public void processExternalServiceMessage(ExternalServiceMessage externalServiceMessage);
}

package com.mitebex.apex.services.apia;

import com.mitebex.apex.component.hub.ape2.foundation.APMessage;
import com.mitebex.apex.model.location.Organization;

/**
 * Two entry points for the same inbound APXML handling: one takes raw text still to be parsed, the
 * other an already parsed message.
 */
public interface InboundAPXMLService {
	
	/**
	 * Processes a raw XML string and returns the response message.
	 * 
	 * @param message A string containing the raw APXML message.
	 * @param org The organization that the incoming message belongs to.
	 * @param lastActionUser The user recorded as performing the action.
	 * @return Returns either an APXML OK or ERROR message depending on the success of the method.
	 */
	public APMessage process(String message, Organization org, String lastActionUser);
	
	/**
	 * Processes an APMessage object and returns the response message.
	 * 
	 * @param message An APXML message object.
	 * @param org The organization that the incoming message belongs to.
	 * @param lastActionUser The user recorded as performing the action.
	 * @return Returns either an APXML OK or ERROR message depending on the success of the method.
	 */
	public APMessage process(APMessage message, Organization org, String lastActionUser);	

}

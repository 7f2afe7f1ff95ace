/*
 * Contract for incoming messages: report whether it is active, post a message, or route one as a
 * response.
 */
package com.mitebex.apex.component.hub.ape2.apjc;

import com.mitebex.apex.component.hub.ape2.foundation.APMessage;

public interface InboundMessageHandler
{
	public boolean isActive();
	public void post(APMessage apmessage);
	public void routeResponse(APMessage apmessage);
}

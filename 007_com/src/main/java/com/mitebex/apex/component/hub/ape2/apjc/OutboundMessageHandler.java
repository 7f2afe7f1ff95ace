/*
 * Contract for sending a message, either alone or with two string arguments; both forms declare
 * NoRouteException.
 */
package com.mitebex.apex.component.hub.ape2.apjc;

import com.mitebex.apex.component.hub.ape2.foundation.APMessage;
import com.mitebex.apex.component.hub.ape2.foundation.NoRouteException;

public interface OutboundMessageHandler
{
	public void send(APMessage apmessage) throws NoRouteException;
	public void send(String s, String s1, APMessage apmessage) throws NoRouteException;
}

/*
 * Contract for turning received APXMLData plus a response array into message bus messages.
 */
package com.mitebex.apex.component.hub;

import com.mitebex.foundation.component.communication.MessageBusMessage;

import java.util.Collection;

public interface APXMLDataHandler {
	public Collection<MessageBusMessage> processMessage(APXMLData xmlData, String[] response);
}

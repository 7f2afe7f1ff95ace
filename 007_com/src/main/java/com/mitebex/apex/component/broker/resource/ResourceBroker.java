package com.mitebex.apex.component.broker.resource;

import com.mitebex.apex.component.communication.messages.ResourceBroadcastMessage;
import com.mitebex.apex.component.communication.messages.ResourceChangedMessage;
import com.mitebex.apex.component.communication.messages.ResourcePersistMessage;
import com.mitebex.apex.component.communication.messages.ResourceRegistrationMessage;
import com.mitebex.apex.component.communication.messages.ResourceRequestMessage;
import com.mitebex.apex.component.node.NodeComponent;

/**
 * Signature interface for all brokers that broker resource requests.  
 */
public interface ResourceBroker extends NodeComponent
{
	/*******************************************************************************************
	 * Inbound Messages Methods (received from other nodes)
	 */
	public void onRegistrationRequest(ResourceRegistrationMessage message);
	/**
	 * Arrives from other nodes, as registration requests do, and is handled as an inbound message.
	 */
	public void onResourceChanged(ResourceChangedMessage message);

	//	Inbound Messages related to resource get/set/broadcast
	public void onResourceRequest(ResourceRequestMessage message);
	/**
	 * Persist and broadcast belong with onResourceRequest to the get/set/broadcast group, and each
	 * takes its own message type.
	 */
	public void onResourcePersist(ResourcePersistMessage message);
	public void onBroadcastRequest(ResourceBroadcastMessage message);
}

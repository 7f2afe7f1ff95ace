/*
 * Declares the callbacks a node component implements to handle resource messages: registration,
 * change, request, persistence, broadcast and synchronisation, each taking one message object of
 * its own type.
 */
package com.mitebex.apex.component.broker.resource;

import com.mitebex.apex.component.communication.messages.ResourceBroadcastMessage;
import com.mitebex.apex.component.communication.messages.ResourceChangedMessage;
import com.mitebex.apex.component.communication.messages.ResourcePersistMessage;
import com.mitebex.apex.component.communication.messages.ResourceRegistrationMessage;
import com.mitebex.apex.component.communication.messages.ResourceRequestMessage;
import com.mitebex.apex.component.communication.messages.SynchResourceMessage;
import com.mitebex.apex.component.node.NodeComponent;

///////////////////////////////////////////////
//
// Interface ResourceBroker
//
///////////////////////////////////////////////

public interface ResourceBroker extends NodeComponent
{
	// Messages
	public void onRegistrationRequest( ResourceRegistrationMessage rrMsg );
	
	/**
	 * The parameter shares its name with the registration handler's, though its type is a change
	 * message.
	 */
	public void onResourceChanged( ResourceChangedMessage rrMsg );
	
	public void onResourceRequest( ResourceRequestMessage rMsg );

	public void onResourcePersist( ResourcePersistMessage pMsg );
	
	public void onBroadcastRequest( ResourceBroadcastMessage bMsg );
	
	/**
	 * Unlike the others it has no public modifier, but interface methods are implicitly public, so
	 * implementers must still declare it public.
	 */
	void onSynchMessage( SynchResourceMessage sMsg );
}

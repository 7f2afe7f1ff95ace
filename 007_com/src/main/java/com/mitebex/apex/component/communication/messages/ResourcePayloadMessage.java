/*
 * Abstract base for resource messages that holds a resource identifier and a resource payload.
 * Subclasses add their own fields on top of these.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.component.broker.resource.ResourceIdentifier;
import com.mitebex.apex.component.broker.resource.ResourcePayload;
import com.mitebex.foundation.component.communication.MessageBusMessageImpl;

/**
 * Base Message for Resources
 */
public abstract class ResourcePayloadMessage extends MessageBusMessageImpl
{
	private ResourceIdentifier resourceIdentifier;
	private ResourcePayload resourcePayload;

	public ResourceIdentifier getResourceIdentifier()
	{
		return resourceIdentifier;
	}

	/**
	 * Despite its name, this is the only setter for resourceIdentifier, which
	 * getResourceIdentifier below reads.
	 */
	public void setMessageType(ResourceIdentifier resourceIdentifier)
	{
		this.resourceIdentifier = resourceIdentifier;
	}

	public ResourcePayload getResourcePayload()
	{
		return resourcePayload;
	}

	public void setResourcePayload(ResourcePayload resourcePayload)
	{
		this.resourcePayload = resourcePayload;
	}
}

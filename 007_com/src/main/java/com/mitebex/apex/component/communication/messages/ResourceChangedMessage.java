/*
 * Carries a resource update as a plain data message: the component type it concerns, the resource
 * identifier and the new value as raw bytes. It adds no routing, posting or transient rules, so
 * those come from MessageBusMessageImpl.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.broker.resource.ResourceIdentifier;
import com.mitebex.foundation.component.communication.MessageBusMessageImpl;

/**
 * Sent from the Resource Enforcer to the Application Components to notify that the resource is updating.
 */
public class ResourceChangedMessage extends MessageBusMessageImpl
{
	private ComponentType componentType;
	private ResourceIdentifier resourceIdentifier;
	/**
	 * The setter keeps the array reference it is given and the getter returns that same array, so
	 * later changes to it by sender or receiver show through the message.
	 */
	private byte[] resourceValue;

	public ComponentType getComponentType()
	{
		return componentType;
	}

	public void setComponentType(ComponentType componentType)
	{
		this.componentType = componentType;
	}

	public ResourceIdentifier getResourceIdentifier()
	{
		return resourceIdentifier;
	}

	public void setResourceIdentifier(ResourceIdentifier resourceIdentifier)
	{
		this.resourceIdentifier = resourceIdentifier;
	}

	public byte[] getResourceValue()
	{
		return resourceValue;
	}

	public void setResourceValue(byte[] resourceValue)
	{
		this.resourceValue = resourceValue;
	}
}

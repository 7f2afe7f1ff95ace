/*
 * A resource payload message that also names a component type and holds its own resource
 * identifier next to the base payload.
 */
package com.mitebex.apex.component.communication.messages;

import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.component.broker.resource.ResourceIdentifier;

public class ResourceRequestMessage extends ResourcePayloadMessage
{
	private ComponentType componentType;
	/**
	 * Shadows the base's identifier. The getter here overrides the base getter, so it returns this
	 * field and not what setMessageType stored.
	 */
	private ResourceIdentifier resourceIdentifier;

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
}

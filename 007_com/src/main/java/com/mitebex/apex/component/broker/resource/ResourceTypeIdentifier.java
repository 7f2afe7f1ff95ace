/*
 * Pairs a resource category with an optional component type, and passes only the category to the
 * base object's required and equates lists.
 */
package com.mitebex.apex.component.broker.resource;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.ComponentType;
import com.mitebex.apex.model.resource.ResourceCategoryType;

import java.util.List;

public class ResourceTypeIdentifier extends TelviRoObject 
{
	private ResourceCategoryType resourceType;
	private ComponentType componentType = null;

	public ResourceTypeIdentifier()
	{
	}
	/**
	 * Copies only the category; the new identifier's component type stays null.
	 */
	public ResourceTypeIdentifier(ResourceTypeIdentifier resourceInfo)
	{
		this.setResourceType(resourceInfo.getResourceType());
	}
	public ResourceCategoryType getResourceType()
	{
		return resourceType;
	}
	public void setResourceType(ResourceCategoryType resourceType)
	{
		this.resourceType = resourceType;
	}
	public ComponentType getComponentType()
	{
		return componentType;
	}

	public void setComponentType(ComponentType componentType)
	{
		this.componentType = componentType;
	}

	@Override
	public List<Object> registerRequired() {
		return createRequiredList(getResourceType());
	}
	
	/**
	 * The component type is not passed in, only the category.
	 */
	@Override
	public List<Object> registerMyEquates()
	{
		return createEquatesList(getResourceType());
	}
}

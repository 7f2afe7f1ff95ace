/*
 * Keeps a list of resource type identifiers with no duplicates, locked on the list itself.
 * addResource and removeResource check list membership (equals) before changing the list.
 * getResource returns the stored instance that equals the argument. getResources hands out a new
 * ArrayList copy. exists matches on category alone and contains matches on category and component
 * type, so they can answer differently from the equals-based membership used by add, get and
 * remove.
 */
package com.mitebex.apex.component.broker.resource;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.resource.ResourceCategoryType;
import com.mitebex.foundation.utility.NonNullElementArrayList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ResourceRegistration extends TelviRoObject 
{ 
	/**
	 * Transient, so Java serialization does not write it; the list object is also the monitor for
	 * the synchronized blocks in this class.
	 */
	private final transient NonNullElementArrayList<ResourceTypeIdentifier> resources = new NonNullElementArrayList<ResourceTypeIdentifier>();

	public void addResource(ResourceTypeIdentifier resource)
	{
		synchronized (resources)
		{
			// Checking first keeps each equal identifier stored once; adding an equal one again
			// leaves the list unchanged.
			if (!(resources.contains(resource)))
			{
				resources.add(resource);
			}
		}
	}
	public ResourceTypeIdentifier getResource(ResourceTypeIdentifier resource)
	{
		ResourceTypeIdentifier foundResource = null;
		synchronized (resources)
		{
			// indexOf compares with equals, so the returned object may be a different instance
			// from the argument; the result stays null when nothing matches.
			int idx = resources.indexOf(resource);
			if (idx >= 0)
				foundResource = resources.get(idx);
		}
		return foundResource;
	}
	public void removeResource(ResourceTypeIdentifier resource)
	{
		synchronized (resources)
		{
			if (resources.contains(resource))
			{
				resources.remove(resource);
			}
		}
	}
	
	public boolean exists(ResourceCategoryType resourceType)
	{
		boolean retVal = false;
		boolean controlFlag = FileItemFilter.z;
		
		Iterator i = resources.iterator();
		// With the flag set, the first element is taken without a hasNext() check and a match does not end the loop
		boolean skipCheck = controlFlag;
		while (skipCheck || i.hasNext())
		{
			skipCheck = false;
			ResourceTypeIdentifier item = (ResourceTypeIdentifier)i.next();
			
			// Only the category is compared; the component type of the stored identifiers plays no
			// part here.
			if (item.getResourceType().equals(resourceType))
			{
				retVal = true;
				if (!controlFlag)
					break;
			}
		}
		return retVal;
	}
	
	public boolean contains(ResourceTypeIdentifier resource)
	{
		boolean containsResource = false;
		boolean controlFlag = FileItemFilter.z;
		
		synchronized (resources)
		{
			Iterator i = resources.iterator();
			boolean skipCheck = controlFlag;
			while (skipCheck || i.hasNext())
			{
				skipCheck = false;
				ResourceTypeIdentifier curResource = (ResourceTypeIdentifier)i.next();
				
				// Both the category and the component type must be equal, which is stricter than
				// exists and separate from the equals test used by the list.
				if ((curResource.getResourceType().equals(resource.getResourceType())) &&
						   (curResource.getComponentType().equals(resource.getComponentType())))
				{
					containsResource = true;
					if (!controlFlag)
						break;
				}
			}
		}
		return containsResource;
	}
	public List<ResourceTypeIdentifier> getResources()
	{
		boolean controlFlag = FileItemFilter.z;
		
		// The copy is filled under the lock, so later adds or removes do not change what the
		// caller holds, though the identifiers in it are the same objects.
		List<ResourceTypeIdentifier> copyOfResources = new ArrayList<ResourceTypeIdentifier>();
		synchronized (resources)
		{
			Iterator i = resources.iterator();
			boolean skipCheck = controlFlag;
			while (skipCheck || i.hasNext())
			{
				skipCheck = false;
				ResourceTypeIdentifier curResource = (ResourceTypeIdentifier)i.next();
				
				copyOfResources.add(curResource);
			}
		}
		return copyOfResources;
	}
}

package com.mitebex.apex.component.broker.resource;

import com.mitebex.apex.model.resource.ResourceCategoryType;
import com.mitebex.apex.model.resource.ResourceItem;

/**
 * This interface is used to hook in, enhance and detail the behaviour of local
 * (broker level) caching as is utilized by caching resource brokers.
 */
public interface LocalDatastore
{
	/*******************************************************************************************
	 * Base Definitions
	 *******************************************************************************************/	
	public static final String DATASTORE_DIRECTORY	= "Datastore";
	
	
	/*******************************************************************************************
	 * Methods
	 *******************************************************************************************/	
	public void saveOrUpdateResource(ResourceIdentifier resourceId);
	/**
	 * Removal is keyed by category and item, unlike saveOrUpdateResource, which takes a resource
	 * identifier.
	 */
	public void removeResource(ResourceCategoryType category, ResourceItem resource);
	
	/**
	 * Both this and scanLocalDatastore work on a single category per call.
	 */
	public long updateCachedDatastore(ResourceCategoryType category);
	public void scanLocalDatastore(ResourceCategoryType category);
}

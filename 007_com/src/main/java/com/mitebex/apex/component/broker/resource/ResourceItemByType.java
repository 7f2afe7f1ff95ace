/*
 * Plain holder pairing a resource item with the category type of its resource category. Both
 * fields are null until set, and nothing links them, so the caller keeps them consistent.
 */
package com.mitebex.apex.component.broker.resource;

import com.mitebex.apex.model.resource.ResourceCategoryType;
import com.mitebex.apex.model.resource.ResourceItem;

/**
 * A resource item together with the category type of the resource category it belongs to.
 */
public class ResourceItemByType
{
	private ResourceCategoryType categoryType;

	private ResourceItem resourceItem;

	public ResourceCategoryType getCategoryType()
	{
		return categoryType;
	}

	public void setCategoryType(ResourceCategoryType categoryType)
	{
		this.categoryType = categoryType;
	}

	public ResourceItem getResourceItem()
	{
		return resourceItem;
	}

	public void setResourceItem(ResourceItem resourceItem)
	{
		this.resourceItem = resourceItem;
	}
}

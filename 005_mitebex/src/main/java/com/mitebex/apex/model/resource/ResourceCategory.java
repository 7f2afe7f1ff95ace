/*
 * Declares a category of resource sets: an id, a type string, a description and its member
 * ResourceSet collection, which can be replaced whole or grown one set at a time.
 */
package com.mitebex.apex.model.resource;

import java.util.Set;

public interface ResourceCategory {

	public abstract Long getResourceCategoryId();

	public abstract void setResourceCategoryId(Long resourceCategoryId);

	public abstract String getType();

	public abstract void setType(final String type);

	public abstract String getDescription();

	public abstract void setDescription(String description);

	public abstract Set<ResourceSet> getSets();

	public abstract void setSets(Set<ResourceSet> sets);


	public abstract void addSet(ResourceSet resourceSet);

}

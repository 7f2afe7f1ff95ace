/*
 * Holds one category's id, type, description and member resource sets as plain bean fields. The
 * sets collection starts as an empty HashSet and can be swapped wholesale through setSets. addSet
 * appends to whatever collection is current, first creating a new one if it was set to null. The
 * link is one-way: adding a set here does not change that set's own category or category id.
 */
package com.mitebex.apex.model.resource;

import com.mitebex.apex.TelviRoObject;

import java.util.HashSet;
import java.util.Set;

public class ResourceCategoryImpl extends TelviRoObject implements ResourceCategory {

	private Long resourceCategoryId;
	private String type;
	private String description;
	/**
	 * Starts empty so getSets and addSet work on a new object without a prior setSets call.
	 */
	private Set<ResourceSet> sets = new HashSet<ResourceSet>();

	/*
	 *  (non-Javadoc)
	 *  @see com.mitebex.apex.model.resource.ResourceCategory#getResourceCategoryId()
	 */
	public Long getResourceCategoryId() {
		return this.resourceCategoryId;
	}

	/*
	 *  (non-Javadoc)
	 *  @see com.mitebex.apex.model.resource.ResourceCategory#setResourceCategoryId(java.lang.Long)
	 */
	public void setResourceCategoryId(Long resourceCategoryId) {
		this.resourceCategoryId = resourceCategoryId;
	}

	/*
	 *  (non-Javadoc)
	 *  @see com.mitebex.apex.model.resource.ResourceCategory#getType()
	 */
	public String getType() {
		return this.type;
	}

	/*
	 *  (non-Javadoc)
	 *  @see com.mitebex.apex.model.resource.ResourceCategory#setType(final java.lang.String)
	 */
	public void setType( final String type ) {
		this.type = type;
	}

	/*
	 *  (non-Javadoc)
	 *  @see com.mitebex.apex.model.resource.ResourceCategory#getDescription()
	 */
	public String getDescription() {
		return this.description;
	}

	/*
	 *  (non-Javadoc)
	 *  @see com.mitebex.apex.model.resource.ResourceCategory#setDescription(java.lang.String)
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceCategory#getSets()
	 */
	public Set<ResourceSet> getSets() {
		return this.sets;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceCategory#setSets(java.util.Set)
	 */
	public void setSets(Set<ResourceSet> sets) {
		this.sets = sets;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceCategory#addSet(com.mitebex.apex.model.resource.ResourceSet)
	 */
	public void addSet(ResourceSet resourceSet) {
		// setSets accepts null, so a fresh HashSet is installed before adding rather than
		// throwing.
		if (getSets() == null) {
			setSets(new HashSet<ResourceSet>());
		}
		this.getSets().add(resourceSet);
	}

}

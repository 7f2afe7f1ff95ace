/*
 * Pairs one attribute category with the collection of selected custom attribute ids. The string
 * setter turns text ids into numbers, and isSelected tests whether an id is in the collection.
 */
package com.mitebex.apex.web.search;

import com.mitebex.apex.attributes.AttributeCategory;

import java.util.ArrayList;
import java.util.Collection;

/**
 * One custom attribute category of the dynamic team form with the ids of the custom attributes
 * the team's criteria select.
 */
public class DynamicTeamCustomAttributeContainer {

	private AttributeCategory attributeCategory;
	/**
	 * Starts empty, so isSelected works before any setter runs. setCustomAttributeIdList must not
	 * be given null, because isSelected calls contains on this collection.
	 */
	private Collection<Long> customAttributeIdList = new ArrayList<Long>();

	public AttributeCategory getAttributeCategory() {
		return attributeCategory;
	}

	public void setAttributeCategory(AttributeCategory attributeCategory) {
		this.attributeCategory = attributeCategory;
	}

	public Collection<Long> getCustomAttributeIdList() {
		return customAttributeIdList;
	}

	public void setCustomAttributeIdList(Collection<Long> customAttributeIdList) {
		this.customAttributeIdList = customAttributeIdList;
	}

	/**
	 * Takes the ids as text; a null collection selects none. Each id must be a number.
	 */
	public void setCustomAttributeIdListWithStrings(Collection<String> customAttributeIds) {
		Collection<Long> ids = new ArrayList<Long>();
		if (customAttributeIds != null) {
			for (String id : customAttributeIds) {
				// Long.valueOf throws NumberFormatException for text such as "abc". The previous
				// ids then stay in place, because the field is replaced only after the loop
				// finishes.
				ids.add(Long.valueOf(id));
			}
		}
		this.customAttributeIdList = ids;
	}

	/**
	 * Whether the criteria select the custom attribute with this id.
	 */
	public boolean isSelected(long customAttributeId) {
		return customAttributeIdList.contains(Long.valueOf(customAttributeId));
	}
}

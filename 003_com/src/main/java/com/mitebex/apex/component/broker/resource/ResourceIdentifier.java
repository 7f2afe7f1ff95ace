/*
 * Describes a resource by category, set type, item type, domain, item identifier, organisation and
 * detail, and can be built directly from a ResourceItem. registerMyEquates supplies the values
 * used to compare identifiers: category type, set type, domain, lowercased item identifier and
 * item type. The organisation id and the detail are not among them.
 */
package com.mitebex.apex.component.broker.resource;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.resource.ResourceCategoryType;
import com.mitebex.apex.model.resource.ResourceItem;
import com.mitebex.apex.model.resource.ResourceItemDetail;
import com.mitebex.apex.model.resource.ResourceItemType;
import com.mitebex.apex.model.resource.ResourceSetType;

import java.util.List;

public class ResourceIdentifier extends TelviRoObject {

	private ResourceCategoryType categoryType;
	private ResourceSetType setType;
	private ResourceItemDetail detail;
	private String domain;
	private String itemIdentifier;
	private ResourceItemType resourceItemType;
	private long orgId;

	public ResourceIdentifier(){}

	/**
	 * The item must have a detail and a resource set with a category. resourceItemType is not set
	 * here and stays null; the domain goes through setDomain, so "global" is stored as null.
	 */
	public ResourceIdentifier(ResourceItem item){
		this.setDetail(item.getDetail());
		this.setItemIdentifier(item.getDetail().getResourceIdentifier());
		this.setSetType(ResourceSetType.getEnumByName(item.getResourceSet().getType()));
		String type = item.getResourceSet().getResourceCategory().getType();
		this.setCategoryType(ResourceCategoryType.getEnumByName(type));
		this.setOrgId(item.getDetail().getOrgId());
		this.setDomain(item.getDetail().getEventDomain());
	}

	public ResourceCategoryType getCategoryType() {
		return categoryType;
	}

	public void setCategoryType(ResourceCategoryType categoryType) {
		this.categoryType = categoryType;
	}

	public ResourceSetType getSetType() {
		return setType;
	}

	public void setSetType(ResourceSetType setType) {
		this.setType = setType;
	}

	public ResourceItemDetail getDetail() {
		return detail;
	}

	public void setDetail(ResourceItemDetail detail) {
		this.detail = detail;
	}
	
	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		// "global" is stored as null, so a global domain and no domain at all look the same to
		// callers and in the equates list.
		if("global".equals(domain)){
			domain = null;
		}
		this.domain = domain;
	}

	public String getItemIdentifier() {
		return itemIdentifier;
	}

	public void setItemIdentifier(String itemIdentifier) {
		this.itemIdentifier = itemIdentifier;
	}
	
	public ResourceItemType getResourceItemType() {
		return resourceItemType;
	}

	public void setResourceItemType(ResourceItemType resourceItemType) {
		this.resourceItemType = resourceItemType;
	}
	
	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}

	public List<Object> registerMyEquates()
	{
		// itemIdentifier must be set before this call, since toLowerCase on null throws
		// NullPointerException; lowercasing makes identifiers that differ only in case give equal
		// entries.
		return createEquatesList(new Object[]{categoryType, setType, domain,
				itemIdentifier.toLowerCase(), resourceItemType});
	}
}

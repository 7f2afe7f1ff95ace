/*
 * Identifies a resource by set type, category type, item identifier, domain and item type,
 * carrying the item detail alongside. The ResourceItem constructor copies values from the item's
 * detail and resource set, mapping type names to enums through getEnumByName, and leaves
 * resourceItemType unset. registerMyEquates passes category, set type, domain, lowercased
 * identifier and item type to the inherited createEquatesList; the detail is not among them.
 */
package com.mitebex.apex.component.broker.resource;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.resource.ResourceCategoryType;
import com.mitebex.apex.model.resource.ResourceItem;
import com.mitebex.apex.model.resource.ResourceItemDetail;
import com.mitebex.apex.model.resource.ResourceItemType;
import com.mitebex.apex.model.resource.ResourceSetType;

import java.util.List;

public class ResourceIdentifier extends TelviRoObject
{
	private ResourceSetType setType;

	private ResourceCategoryType categoryType;

	private String itemIdentifier;

	private ResourceItemDetail detail;

	private ResourceItemType resourceItemType;

	/**
	 * event domain of the item detail; null when there is no domain
	 */
	private String domain;

	/**
	 * Leaves every field null; setItemIdentifier must be called before registerMyEquates, which
	 * lowercases the identifier.
	 */
	public ResourceIdentifier()
	{
	}

	/**
	 * The item, its detail, its resource set and that set's category are all dereferenced, so none
	 * may be null.
	 */
	public ResourceIdentifier(ResourceItem item)
	{
		super();
		setDetail(item.getDetail());
		// The identifier comes from the detail, not from the item itself.
		setItemIdentifier(item.getDetail().getResourceIdentifier());
		setSetType(ResourceSetType.getEnumByName(item.getResourceSet().getType()));
		setCategoryType(ResourceCategoryType.getEnumByName(item.getResourceSet().getResourceCategory().getType()));
		// Passing through setDomain rather than assigning means the NO_DOMAIN mapping also applies
		// here.
		setDomain(item.getDetail().getEventDomain());
	}

	public ResourceCategoryType getCategoryType()
	{
		return categoryType;
	}

	public void setCategoryType(ResourceCategoryType categoryType)
	{
		this.categoryType = categoryType;
	}

	public ResourceSetType getSetType()
	{
		return setType;
	}

	public void setSetType(ResourceSetType setType)
	{
		this.setType = setType;
	}

	public ResourceItemDetail getDetail()
	{
		return detail;
	}

	public void setDetail(ResourceItemDetail detail)
	{
		this.detail = detail;
	}

	public String getDomain()
	{
		return domain;
	}

	/**
	 * A value equal to NO_DOMAIN is stored as null, so the field holds null both for that constant
	 * and for null.
	 */
	public void setDomain(String aDomain)
	{
		if (NO_DOMAIN.equals(aDomain))
		{
			aDomain = null;
		}
		this.domain = aDomain;
	}

	public String getItemIdentifier()
	{
		return itemIdentifier;
	}

	public void setItemIdentifier(String aItemIdentifier)
	{
		this.itemIdentifier = aItemIdentifier;
	}

	public ResourceItemType getResourceItemType()
	{
		return resourceItemType;
	}

	public void setResourceItemType(ResourceItemType aResourceItemType)
	{
		this.resourceItemType = aResourceItemType;
	}

	@Override
	public List<Object> registerMyEquates()
	{
		// Lowercasing the identifier before it goes into the list means case differences in it do
		// not reach the equates; a null identifier throws NullPointerException.
		return createEquatesList(new Object[]
		{ categoryType, setType, domain, itemIdentifier.toLowerCase(), resourceItemType });
	}

	/**
	 * Static final, so it is set when the class loads, before setDomain can run on any instance
	 * despite being declared last.
	 */
	private final static String NO_DOMAIN = "";

}

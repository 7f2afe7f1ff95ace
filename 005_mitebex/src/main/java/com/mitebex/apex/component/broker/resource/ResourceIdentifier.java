/*
 * Identifies one resource item by its category, set type, domain, item identifier and item type,
 * either copied from a ResourceItem or assembled through setters. The equate list lower-cases the
 * identifier and leaves out the detail. Two identifiers therefore match on those five values
 * whatever the identifier's case or the detail's content.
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
    private ResourceCategoryType categoryType;
    private ResourceSetType setType;
    private ResourceItemDetail detail;
    private String domain;
    private String itemIdentifier;
    /**
     * The ResourceItem constructor does not fill this, so it stays null unless setResourceItemType
     * is called.
     */
    private ResourceItemType resourceItemType;

    public ResourceIdentifier()
    {
        
    }
    
    /**
     * The item, its detail, its resource set and that set's category must all be non-null, because
     * each of them is dereferenced.
     */
    public ResourceIdentifier(ResourceItem item)
    {
        this.setDetail(item.getDetail());
        this.setItemIdentifier(item.getDetail().getResourceIdentifier());
        this.setSetType(ResourceSetType.getEnumByName(item.getResourceSet().getType_2()));
        String type = item.getResourceSet().getResourceCategory().getType_2();
        this.setCategoryType(ResourceCategoryType.getEnumByName(type));
        // The domain goes through setDomain, so an event domain of "Global" is stored as null.
        this.setDomain(item.getDetail().getEventDomain());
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

    public void setDomain(String domain)
    {
        // The comparison is exact and case-sensitive: "Global" becomes null, so it equates with an
        // unset domain, while "global" is kept as given.
        if ("Global".equals(domain))
            domain = null;
        this.domain = domain;
    }

    public String getItemIdentifier()
    {
        return itemIdentifier;
    }

    public void setItemIdentifier(String itemIdentifier)
    {
        this.itemIdentifier = itemIdentifier;
    }

    public ResourceItemType getResourceItemType()
    {
        return resourceItemType;
    }

    public void setResourceItemType(ResourceItemType resourceItemType)
    {
        this.resourceItemType = resourceItemType;
    }
    
    @Override
    public List<Object> registerMyEquates()
    {
        // itemIdentifier must be non-null here. With the default constructor it stays null until
        // setItemIdentifier is called.
        return createEquatesList(new Object[] {
            categoryType, setType, domain, this.itemIdentifier.toLowerCase(), resourceItemType
        });
    }
}

/*
 * Holds one resource set: its id, type string, owning category (as both an id and an object),
 * resource and datastore URLs, cache and transient template flags, and its items. Only
 * getVoiceLanguage is derived, by looking the type string up in ResourceSetType; everything else
 * is a plain field. Items start as an empty HashSet and can be replaced wholesale, and addItem
 * creates a new collection if it was set to null. Nothing ties the category id to the category
 * object, and adding an item does not set that item's resource set.
 */
package com.mitebex.apex.model.resource;

import com.mitebex.apex.TelviRoObject;

import java.util.HashSet;
import java.util.Set;

public class ResourceSetImpl extends TelviRoObject implements ResourceSet
{
	private Long resourceSetId;
	private String type;
	/**
	 * Kept apart from resourceCategory; each setter changes only its own field, so callers must
	 * keep the two consistent.
	 */
	private Long resourceCategoryId;
	private ResourceCategory resourceCategory;
	private String resourceUrl;
	/**
	 * ResourceItemImpl.getSourceDatastoreDirectory concatenates this value directly with the item
	 * type's path under the domain directory.
	 */
	private String datastoreUrl;
	private boolean isCachableTmpl;
	private boolean isTransientTmpl;
	/**
	 * Initialised so getItems does not return null on a new object unless setItems is later given
	 * null.
	 */
	private Set< ResourceItem > items = new HashSet< ResourceItem >();

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceSet#getResourceSetId()
	 */
	public Long getResourceSetId()
	{
		return this.resourceSetId;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceSet#setResourceSetId(java.lang.Long)
	 */
	public void setResourceSetId( Long resourceSetId )
	{
		this.resourceSetId = resourceSetId;
	}
	/**
	 * @return the resourceCategory
	 */
	public ResourceCategory getResourceCategory()
	{
		return this.resourceCategory;
	}

	/**
	 * @param resourceCategory the resourceCategory to set
	 */
	public void setResourceCategory( ResourceCategory resourceCategory )
	{
		this.resourceCategory = resourceCategory;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceSet#getType()
	 */
	public String getType()
	{
		return this.type;
	}

	/** Provides the voice language for this resoruce set 
	 * @return the voice language representing this resource set
	 */
	public String getVoiceLanguage()
	{
		// Recomputed on every call from the current type, so calling setType changes the language;
		// what a null or unmatched type yields depends on ResourceSetType.getEnumByName.
		return ResourceSetType.getEnumByName( getType() ).getVoiceLanguage();
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceSet#setType(java.lang.String)
	 */
	public void setType( String type )
	{
		this.type = type;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceSet#getResourceCategoryId()
	 */
	public Long getResourceCategoryId()
	{
		return this.resourceCategoryId;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceSet#setResourceCategoryId(java.lang.Long)
	 */
	public void setResourceCategoryId( Long resourceCategoryId )
	{
		this.resourceCategoryId = resourceCategoryId;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceSet#getResourceUrl()
	 */
	public String getResourceUrl()
	{
		return this.resourceUrl;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceSet#setResourceUrl(java.lang.String)
	 */
	public void setResourceUrl( String resourceUrl )
	{
		this.resourceUrl = resourceUrl;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceSet#getDatastoreUrl()
	 */
	public String getDatastoreUrl()
	{
		return this.datastoreUrl;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceSet#setDatastoreUrl(java.lang.String)
	 */
	public void setDatastoreUrl( String datastoreUrl )
	{
		this.datastoreUrl = datastoreUrl;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceSet#isCachableTmpl()
	 */
	public boolean isCachableTmpl()
	{
		return this.isCachableTmpl;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceSet#setCachableTmpl(boolean)
	 */
	public void setCachableTmpl( boolean isCachableTmpl )
	{
		this.isCachableTmpl = isCachableTmpl;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceSet#isTransientTmpl()
	 */
	public boolean isTransientTmpl()
	{
		return this.isTransientTmpl;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceSet#setTransientTmpl(boolean)
	 */
	public void setTransientTmpl( boolean isTransientTmpl )
	{
		this.isTransientTmpl = isTransientTmpl;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceSet#getItems()
	 */
	public Set< ResourceItem > getItems()
	{
		return items;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceSet#setItems(java.util.Set)
	 */
	public void setItems( Set< ResourceItem > items )
	{
		this.items = items;
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceSet#addItem(com.mitebex.apex.model.resource.ResourceItem)
	 */
	public void addItem( ResourceItem resourceItem )
	{
		// Guards against an earlier setItems(null) so adding does not fail on a missing
		// collection.
		if ( getItems() == null )
		{
			setItems( new HashSet< ResourceItem >() );
		}
		getItems().add( resourceItem );
	}

}

package com.mitebex.apex.model.resource;

import java.util.Set;

/**
 * Groups resource items of one type within a category. The type string names a ResourceSetType
 * constant, from which the voice language is derived. The two directory names build the datastore
 * paths used by resource items.
 */
public interface ResourceSet
{

	/**
	 * The name of the directory where domain-specific resources are
	 * stored in a datastore structure.
	 */
	public static final String DOMAINS_DIRECTORY = "domains";

	/**
	 * The name of the directory where common resources are stored in a datastore structure.
	 */
	public static final String COMMON_DIRECTORY = "common";

	/**
	 * @return the resourceSetId
	 */
	public abstract Long getResourceSetId();

	/**
	 * @param resourceSetId the resourceSetId to set
	 */
	public abstract void setResourceSetId( Long resourceSetId );

	/**
	 * @return the type
	 */
	public abstract String getType();

	/** Provides the voice language for this resoruce set 
	 * @return the voice language representing this resource set
	 */
	public abstract String getVoiceLanguage();

	/**
	 * @param type the type to set
	 */
	public abstract void setType( String type );

	/**
	 * @return the resourceCategoryId
	 */
	public abstract Long getResourceCategoryId();

	/**
	 * @param resourceCategoryId the resourceCategoryId to set
	 */
	public abstract void setResourceCategoryId( Long resourceCategoryId );

	/**
	 * @return the resourceCategory
	 */
	public abstract ResourceCategory getResourceCategory();

	/**
	 * @param resourceCategory the resourceCategory to set
	 */
	public abstract void setResourceCategory( ResourceCategory resourceCategory );
	/**
	 * @return the resourceUrl
	 */
	public abstract String getResourceUrl();

	/**
	 * @param resourceUrl the resourceUrl to set
	 */
	public abstract void setResourceUrl( String resourceUrl );

	/**
	 * @return the datastoreUrl
	 */
	public abstract String getDatastoreUrl();

	/**
	 * @param datastoreUrl the datastoreUrl to set
	 */
	public abstract void setDatastoreUrl( String datastoreUrl );

	/**
	 * @return the isCachableTmpl
	 */
	public abstract boolean isCachableTmpl();

	/**
	 * @param isCachableTmpl the isCachableTmpl to set
	 */
	public abstract void setCachableTmpl( boolean isCachableTmpl );

	/**
	 * @return the isTransientTmpl
	 */
	public abstract boolean isTransientTmpl();

	/**
	 * @param isTransientTmpl the isTransientTmpl to set
	 */
	public abstract void setTransientTmpl( boolean isTransientTmpl );

	/**
	 * @return the items
	 */
	public abstract Set<ResourceItem> getItems();

	/**
	 * @param items the items to set
	 */
	public abstract void setItems( Set<ResourceItem> items );

	/**
	 * Adds one item to this set. The item's own resource set link is left unchanged, so callers
	 * keep both sides in step.
	 */
	public abstract void addItem( ResourceItem resourceItem );

}

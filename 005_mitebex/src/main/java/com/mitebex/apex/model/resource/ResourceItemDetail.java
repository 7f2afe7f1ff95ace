package com.mitebex.apex.model.resource;

import java.util.Date;
import java.util.Set;
import java.util.SortedSet;

/**
 * Describes one resource shared across languages: its domain, recording phrase, file name and
 * type, plus the ResourceItem entries that hold its values. A null domain means the resource is
 * global, and "Global" is only the name reported for that null. The resource identifier keeps the
 * file extension, while the base file name leaves it off.
 */
public interface ResourceItemDetail
{
	/**
	 * Represents a resource available to all domains.
	 * */
	public static final String GLOBAL_DOMAIN = "Global";
	
	
	/**
	 * Represents the default or common domain
	 * */
	public static final String DEFAULT_DOMAIN = "common";

	
	/**
	 * Identifies whether this object has been saved to the datastore yet.
	 * @return true if this object has not been persisted yet; false otherwise.
	 */
	public boolean isNew();

	/**
	 * @return the database id of this entity
	 */
	public long getId();

	/**
	 * @return the id of the organization the entry belongs to, 0 for a global entry
	 */
	public long getOrgId();

	public void setOrgId(long orgId);
	
	/**
	 * Retrieves the unique identifier for this entity.
	 * @return the unique id for this entity.
	 * */
	public Long getUniqueIdentifier();


	/**
	 * Retrieves the description for this resource
	 * @return the resource's description 
	 * */
	public String getDescription();

	/**
	 * @param description the description to set
	 */
	public void setDescription( String description );

	/**
	 * Retrieves the domain for this resource. Null indicates that this is a global resource. 
	 * @return null or a domain name indicating the domain of the resource.
	 * */
	public String getEventDomain();

	/**
	 * An accessor method for the domain of the resource. This method will return the string "Global" if the domain of
	 * the resource is null. 
	 * @return the domain for this resource.
	 */
	public String getEventDomainName();

	/**
	 * @param eventDomain the eventDomain to set
	 */
	public void setEventDomain( String eventDomain );

	/**
	 * @return the recordingPhrase
	 */
	public String getRecordingPhrase();

	/**
	 * @param recordingPhrase the recordingPhrase to set
	 */
	public void setRecordingPhrase( String recordingPhrase );

	/**
	 * @return the resourceIdentifier
	 */
	public String getResourceIdentifier();

	/**
	 * @param resourceIdentifier the resourceIdentifier to set
	 */
	public void setResourceIdentifier( String resourceIdentifier );

	/**
	 * @return the isCacheable
	 */
	public boolean isCacheable();

	/**
	 * @param isCacheable the isCacheable to set
	 */
	public void setCacheable( boolean isCacheable );

	/**
	 * @return the isTransient
	 */
	public boolean isTransient();

	/**
	 * @param isTransient the isTransient to set
	 */
	public void setTransient( boolean isTransient );

	/**
	 * Gets the last update time of this resource.
	 * @return the last updated time
	 */
	public Date getLastUpdated();

	/**
	 * Sets the last update time of this resource.
	 * @param now the time when this object was updated.
	 */
	public void setLastUpdated( Date now );

	/**
	 * @return the set of language items associated with this resource
	 */
	public Set<ResourceItem> getItems();

	/**
	 * @return the set of language items associated with this resource as a SortedSet
	 */
	public SortedSet<ResourceItem> getSortedItems();

	/**
	 * @param items the Set of resource items to set
	 */
	public void setItems( Set<ResourceItem> items );
	
	/**
	 * Adds one language item to the set returned by getItems. Give the item its resource set
	 * before adding it, because getRecordedLanguages and getSortedItems both read that set from
	 * every item.
	 */
	public void addItem( ResourceItem resourceItem );

	/**
	 * @return the set of languages for which this resource was recorded.
	 */
	public SortedSet<String> getRecordedLanguages();

	/**
	 * Retrieves the base file name of resource. This will be the resource identifier
	 * "base name" without any file extensions. 
	 * @return the base file name of the file.
	 */
	public String getBaseFileName();

	/**
	 * Sets the base file name of resource. This will be the resource identifier
	 * "base name" without any file extensions. This method should not be used to
	 * set the entire file name. It is designed to exclude any extensions to the file.
	 * Any such extensions will be automatically added.
	 * @param baseFileName of the desired resource.
	 */
	public void setBaseFileName( String baseFileName );

	
	/**
	 * Gets the type of the resource
	 * @return the type of the resource
	 */
	public ResourceItemType getResourceItemType();

	/**
    * @param resourceItemType - change the type of the resource
	 */
	public void setResourceItemType(ResourceItemType resourceItemType);
}

/*
 * Links a resource item's detail, the resource set it belongs to and its stored value, and works
 * out where its files sit under a datastore root. getRootDirectory picks domains/<event domain> or
 * domains/common based on the detail. getSourceDatastoreDirectory then appends the set's datastore
 * URL and the detail type's path beneath that. DefaultResourceItemComparator orders items by their
 * set's voice language. Both path methods need the detail and the resource set to be assigned
 * first.
 */
package com.mitebex.apex.model.resource;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.messaging.EnhancedMessageRecipientImpl;
import com.mitebex.foundation.log.LogProxy;

import java.io.File;
import java.util.Comparator;
import java.util.Date;

public class ResourceItemImpl extends TelviRoObject implements ResourceItem
{

	/**
	 * Starts at 0 rather than null, so getResourceItemId returns 0 before an id is assigned.
	 */
	private Long resourceItemId = 0L;	
	private ResourceItemDetail detail;
	private ResourceSet resourceSet;
	private ResourceValue value;
	private Long version = 0L;
	private Date lastUpdated;

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceItem#getResourceItemId()
	 */
	public Long getResourceItemId()
	{
		return resourceItemId;
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceItem#setResourceItemId(java.lang.Long)
	 */
	public void setResourceItemId( Long resourceItemId )
	{
		this.resourceItemId = resourceItemId;
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceItem#getResourceSet()
	 */
	public ResourceSet getResourceSet()
	{
		return resourceSet;
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceItem#setResourceSet(com.mitebex.apex.model.resource.ResourceSet)
	 */
	public void setResourceSet( ResourceSet resourceSet )
	{
		this.resourceSet = resourceSet;
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceItem#getDetail()
	 */
	public ResourceItemDetail getDetail()
	{
		return detail;
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceItem#setDetail(com.mitebex.apex.model.resource.ResourceItemDetail)
	 */
	public void setDetail( ResourceItemDetail resourceItemDetail )
	{
		detail = resourceItemDetail;
	}


	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceItem#getVersion()
	 */
	public Long getVersion()
	{
		return version;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceItem#setVersion(java.lang.Long)
	 */
	public void setVersion( Long version )
	{
		this.version = version;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceItem#getSourceDatastoreDirectory(java.io.File)
	 */
	public File getSourceDatastoreDirectory( File datastoreRootDir )
	{
		File location = getRootDirectory( datastoreRootDir );
		// The datastore URL and type path are joined as plain strings with no separator added, so
		// any slash between them must come from the values themselves; a null set, detail or item
		// type throws NullPointerException here.
		return new File( location, getResourceSet().getDatastoreUrl() + getDetail().getResourceItemType().getPath() );
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceItem#getRootDirectory(java.io.File)
	 */
	public File getRootDirectory( File datastoreRootDir )
	{
		File location = datastoreRootDir;
		// A null domain, which ResourceItemDetailImpl also stores when given "Global", falls back
		// to the common directory; e.g. root /data gives /data/domains/sales for domain sales and
		// /data/domains/common otherwise.
		if ( getDetail().getEventDomain() != null )
		{
			location = new File( location, ResourceSet.DOMAINS_DIRECTORY );
			return new File( location, getDetail().getEventDomain() );
		}
		else
		{
			location = new File( location, ResourceSet.DOMAINS_DIRECTORY );
			return new File( location, ResourceSet.COMMON_DIRECTORY );
		}
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceItem#getValue()
	 */
	public ResourceValue getValue()
	{
		return value;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceItem#setValue(com.mitebex.apex.model.resource.ResourceValue)
	 */
	public void setValue( ResourceValue value )
	{
		this.value = value;
	}

	/**
	 * @return the lastUpdated
	 */
	public Date getLastUpdated()
	{
		return this.lastUpdated;
	}

	/**
	 * @param lastUpdated the lastUpdated to set
	 */
	public void setLastUpdated(Date lastUpdated)
	{
		this.lastUpdated = lastUpdated;
	}
	
	/**
	 * Comparator for resource items.  Compares based on the voice language of the resource sets.
	 */
	public static class DefaultResourceItemComparator implements Comparator<ResourceItem>
	{
		public int compare( ResourceItem item1, ResourceItem item2 )
		{
			// Null items are rejected with a ClassCastException carrying a logged message rather
			// than being ordered.
			if ( ( item1==null )||( item2==null ) )
			{
				LogProxy proxy = new LogProxy( EnhancedMessageRecipientImpl.DefaultEnhancedMessageRecipientComparator.class );
				throw new ClassCastException( proxy.logString( LogMessages.INVALID_PER_NULL_COMPARE ) );
			}
			// Items whose sets share a voice language, ignoring case, compare as 0, so a TreeSet
			// built with this comparator, as in getSortedItems, keeps only one of them.
			return item1.getResourceSet().getVoiceLanguage().compareToIgnoreCase( item2.getResourceSet().getVoiceLanguage() );

		}
	}
}

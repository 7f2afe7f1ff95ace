package com.mitebex.apex.model.resource;

import com.mitebex.apex.model.TelviRoModelObject;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Persistent detail of a resource. An id of 0 marks an object not yet saved. The setters for
 * description, phrase and file name run their checks before they store anything.
 */
public class ResourceItemDetailImpl extends TelviRoModelObject implements ResourceItemDetail
{
	/**
	 * 0 means not yet saved, and isNew depends on this default.
	 */
	private long id = 0L;
	private ResourceItemType resourceItemType;
	private String eventDomain;
	private String recordingPhrase;
	private String resourceIdentifier;
	private String description;
	private boolean isCacheable;
	private boolean isTransient;
	private Date lastUpdated;
	private Set<ResourceItem> items;

	/**
	 * Gets the unique Id of this entity.
	 */
	public long getId()
	{
		return this.id;
	}

	/**
	 * Setter for the unique Id of this entity.
	 * 
	 * @param identifier
	 *            the Id field
	 */
	public void setId( long identifier )
	{
		this.id = identifier;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceItemDetail#isNew()
	 */
	public boolean isNew()
	{			
		// Only the initial value 0 counts as new. Any other id, negative ones included, is treated
		// as saved.
		if (getId() == 0)
		{
			return true;
		}
		return false;
		
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceItemDetail#getUniqueIdentifier()
	 */
	public Long getUniqueIdentifier()
	{
		// The primitive id is autoboxed, so this never returns null.
		return getId();
	}

	/**
	 * @return the description
	 */
	public String getDescription()
	{
		return this.description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription( String description )
	{
		// The length check, with 200 as its upper argument, runs before the field is assigned.
		checkLength( "Description", description, null, 200 );
		this.description = description;
	}

	/**
	 * @return the eventDomain
	 */
	public String getEventDomain()
	{
		return this.eventDomain;
	}

	/**
	 * An accessor method for the domain of the resource. This method will return the string "Global" if the domain of
	 * the resource is null. 
	 * @return the domain for this resource.
	 */
	public String getEventDomainName()
	{
		// A null domain is reported as "Global". EventDomainComparator relies on this method never
		// returning null.
		if ( getEventDomain() != null )
		{
			return getEventDomain();
		}
		else
		{
			return GLOBAL_DOMAIN;
		}
		
	}
	/**
	 * @param eventDomain the eventDomain to set
	 */
	public void setEventDomain( String eventDomain )
	{
		// "Global" is stored as null, so that directory lookups treat it exactly like having no
		// domain. The match is case-sensitive, so "global" is kept as an ordinary domain name.
		if ( GLOBAL_DOMAIN.equals(eventDomain) )
		{
			eventDomain = null;
		}
		this.eventDomain = eventDomain;
	}

	/**
	 * @return the recordingPhrase
	 */
	public String getRecordingPhrase()
	{
		return this.recordingPhrase;
	}

	/**
	 * @param recordingPhrase the recordingPhrase to set
	 */
	public void setRecordingPhrase( String recordingPhrase )
	{
		checkLength( "Recording Phrase", recordingPhrase, 0, 100 );
		// The pattern is written to exclude the '|' character from the phrase.
		checkRegex( "Recording Phrase", recordingPhrase, "[^|]+" );
		this.recordingPhrase = recordingPhrase;
	}

	/**
	 * @return the resourceIdentifier
	 */
	public String getResourceIdentifier()
	{
		return this.resourceIdentifier;
	}

	/**
	 * @param resourceIdentifier the resourceIdentifier to set
	 */
	public void setResourceIdentifier( String resourceIdentifier )
	{
		this.resourceIdentifier = resourceIdentifier;
	}

	/**
	 * @return the isCacheable
	 */
	public boolean isCacheable()
	{
		return this.isCacheable;
	}

	/**
	 * @param isCacheable the isCacheable to set
	 */
	public void setCacheable( boolean isCacheable )
	{
		this.isCacheable = isCacheable;
	}

	/**
	 * @return the isTransient
	 */
	public boolean isTransient()
	{
		return this.isTransient;
	}

	/**
	 * @param isTransient the isTransient to set
	 */
	public void setTransient( boolean isTransient )
	{
		this.isTransient = isTransient;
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
	 * @return the items
	 */
	public Set<ResourceItem> getItems()
	{
		// Created lazily so that callers never get null, even after setItems(null).
		if ( this.items == null )
		{
			this.items = new HashSet<ResourceItem>();
		}
		return this.items;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceItemDetail#getSortedItems()
	 */
	public SortedSet<ResourceItem> getSortedItems()
	{
		// A new TreeSet is built on every call, so edits to it do not reach the stored items. The
		// comparator orders by voice language, so items sharing a language collapse to one entry,
		// and an item with no resource set throws.
		SortedSet<ResourceItem> sortedItems = new TreeSet<ResourceItem>( new ResourceItemImpl.DefaultResourceItemComparator() );
		sortedItems.addAll( getItems() );
		return sortedItems;
	}

	/**
	 * @param items the Set of resource items to set
	 */
	public void setItems( Set<ResourceItem> items )
	{
		this.items = items;
	}
	
	public void addItem( ResourceItem resourceItem )
	{
		getItems().add( resourceItem );
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceItemDetail#getRecordedLanguages()
	 */
	public SortedSet<String> getRecordedLanguages()
	{
		// The TreeSet sorts languages and drops duplicates. For example, items from two set types
		// with the same language yield that language once.
		SortedSet<String> langs = new TreeSet<String>();
		for ( ResourceItem item : getItems() )
		{
			// valueOf throws IllegalArgumentException when the stored type is not the name of a
			// ResourceSetType constant, and NullPointerException when the type is null.
			ResourceSetType type = ResourceSetType.valueOf( item.getResourceSet().getType_2() );
			// Types with no voice language are skipped, because a TreeSet of strings with natural
			// ordering can reject null.
			if ( type.getVoiceLanguage() != null )
			{
				langs.add( type.getVoiceLanguage() );
			}
		}
		return langs;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceItemDetail#getBaseFileName()
	 */
	public String getBaseFileName()
	{
		String filename = getResourceIdentifier();
		if ( filename == null )
		{
			return null;
		}
		// The match ignores case and takes the first ".vox" found anywhere. So "a.VOX" gives "a",
		// and "a.vox.vox" also gives "a".
		int index = filename.toUpperCase().indexOf( ".VOX" );
		if ( index > -1 )
		{
			return filename.substring( 0, index );
		}
		else
		{
			return filename;
		}
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceItemDetail#setBaseFileName(java.lang.String)
	 */
	public void setBaseFileName( String baseFileName )
	{
		checkLength( "File Name", baseFileName, null, 200 );
		// The pattern excludes '/', ':', '*', '?' and '|'.
		checkRegex( "File Name", baseFileName, "[^\\/:\\*\\?|]+" );
		String filename = baseFileName;
		// The extension is added only when it is missing, ignoring case. So "a" becomes "a.vox",
		// while "a.VOX" is stored unchanged.
		if ( !filename.toUpperCase().endsWith( ".VOX" ) )
		{
			filename += ".VOX".toLowerCase();
		}
		setResourceIdentifier( filename );
	}

	/** Gets a comparator that compares resources based on their 
	 * unique IDs.
	 * @return a unique ID comparator.
	 */
	public static Comparator<ResourceItemDetailImpl> getUniqueIdComparator()
	{
		return new UniqueIdComparator();
	}

	/** 
	 * Gets a comparator that compares resources based on their 
	 * domain names.
	 * @return an event domain comparator.
	 */
	public static Comparator<ResourceItemDetailImpl> getEventDomainComparator()
	{
		return new EventDomainComparator();
	}

	/** Gets a comparator that compares resources based on their 
	 * recording phrases.
	 * @return a recording phrase comparator.
	 */
	public static Comparator<ResourceItemDetailImpl> getPhraseComparator()
	{
		return new RecordingPhraseComparator();
	}

	/** Gets a comparator that compares resources based on their 
	 * file names.
	 * @return a resource ID comparator.
	 */
	public static Comparator<ResourceItemDetailImpl> getFileNameComparator()
	{
		return new FileNameComparator();
	}

	/** Gets a comparator that compares localization groups based on their 
	 * descriptions.
	 * @return a description comparator.
	 */
	public static Comparator<ResourceItemDetailImpl> getDescriptionComparator()
	{
		return new DescriptionComparator();
	}
	
	/**
	 * Represents a comparator for Resources. This class is
	 * used by {@link #getUniqueIdComparator()}.
	 */
	public static class UniqueIdComparator implements Comparator<ResourceItemDetailImpl>
	{

		/** The static proxy used to log all output. */
		static LogProxy proxy = new LogProxy( UniqueIdComparator.class );

		/*
		 *  (non-Javadoc)
		 *  @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare( ResourceItemDetailImpl detail1, ResourceItemDetailImpl detail2 )
		{
			// A null argument throws ClassCastException with a logged message. Every comparator in
			// this class follows the same rule.
			if ( ( detail1==null )||( detail2==null ) )
			{
				throw new ClassCastException( proxy.logString( LogMessages.INVALID_RESD_COMPARE ) );
			}
			// Both ids are autoboxed from long, so this compareTo never receives null.
			return detail1.getUniqueIdentifier().compareTo( detail2.getUniqueIdentifier() );
		}
	}

	/**
	 * Represents a comparator for Resources. This class is
	 * used by {@link #getEventDomainComparator()}.
	 */
	public static class EventDomainComparator implements Comparator<ResourceItemDetailImpl>
	{

		/** The static proxy used to log all output. */
		static LogProxy proxy = new LogProxy( EventDomainComparator.class );

		/*
		 *  (non-Javadoc)
		 *  @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare( ResourceItemDetailImpl detail1, ResourceItemDetailImpl detail2 )
		{
			if ( ( detail1==null )||( detail2==null ) )
			{
				throw new ClassCastException( proxy.logString( LogMessages.INVALID_RESD_COMPARE ) );
			}
			// Global resources sort under the name "Global" among the named domains, ignoring
			// case.
			return detail1.getEventDomainName().compareToIgnoreCase( detail2.getEventDomainName() );
		}
	}

	/**
	 * Represents a comparator for Resources. This class is
	 * used by {@link #getPhraseComparator()}.
	 */
	public static class RecordingPhraseComparator implements Comparator<ResourceItemDetailImpl>
	{

		/** The static proxy used to log all output. */
		static LogProxy proxy = new LogProxy( RecordingPhraseComparator.class );

		/*
		 *  (non-Javadoc)
		 *  @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare( ResourceItemDetailImpl detail1, ResourceItemDetailImpl detail2 )
		{
			if ( ( detail1==null )||( detail2==null ) )
			{
				throw new ClassCastException( proxy.logString( LogMessages.INVALID_RESD_COMPARE ) );
			}
			// A null phrase on either side throws NullPointerException.
			return detail1.getRecordingPhrase().compareToIgnoreCase( detail2.getRecordingPhrase() );
		}
	}

	/**
	 * Represents a comparator for Resources. This class is
	 * used by {@link #getFileNameComparator()}.
	 */
	public static class FileNameComparator implements Comparator<ResourceItemDetailImpl>
	{

		/** The static proxy used to log all output. */
		static LogProxy proxy = new LogProxy( FileNameComparator.class );

		/*
		 *  (non-Javadoc)
		 *  @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare( ResourceItemDetailImpl detail1, ResourceItemDetailImpl detail2 )
		{
			if ( ( detail1==null )||( detail2==null ) )
			{
				throw new ClassCastException( proxy.logString( LogMessages.INVALID_RESD_COMPARE ) );
			}
			// A null resource identifier on either side throws NullPointerException.
			return detail1.getResourceIdentifier().compareToIgnoreCase( detail2.getResourceIdentifier() );
		}
	}

	/**
	 * Represents a comparator for Resources. This class is
	 * used by {@link #getDescriptionComparator()}.
	 */
	public static class DescriptionComparator implements Comparator<ResourceItemDetailImpl>
	{

		/** The static proxy used to log all output. */
		static LogProxy proxy = new LogProxy( DescriptionComparator.class );

		/*
		 *  (non-Javadoc)
		 *  @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
		 */
		public int compare( ResourceItemDetailImpl detail1, ResourceItemDetailImpl detail2 )
		{
			if ( ( detail1==null )||( detail2==null ) )
			{
				throw new ClassCastException( proxy.logString( LogMessages.INVALID_RESD_COMPARE ) );
			}
			// Descriptions that StringUtility counts as empty sort before all others and compare
			// equal to each other, so an empty description sorts before "a".
			if ( ( StringUtility.isEmptyString( detail1.getDescription() ) )&&( StringUtility.isEmptyString( detail2.getDescription() ) ) )
			{
				return 0;
			}
			else if ( StringUtility.isEmptyString( detail1.getDescription() ) )
			{
				return -1;
			}
			else if ( StringUtility.isEmptyString( detail2.getDescription() ) )
			{
				return 1;
			}
			else
			{
				return detail1.getDescription().compareToIgnoreCase( detail2.getDescription() );
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceItemDetail#getResourceItemType()
	 */
	public ResourceItemType getResourceItemType()
	{
		return resourceItemType;
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.model.resource.ResourceItemDetail#setResourceItemType(com.mitebex.apex.model.resource.ResourceItemType)
	 */
	public void setResourceItemType(ResourceItemType resourceItemType)
	{
		this.resourceItemType = resourceItemType;
	}
}

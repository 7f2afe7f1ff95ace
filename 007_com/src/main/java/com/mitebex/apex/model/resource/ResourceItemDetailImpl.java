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
 * Contains metadata information about a logical TelviRo
 * ResourceItem.
 * 
 */
public class ResourceItemDetailImpl extends TelviRoModelObject implements
   ResourceItemDetail
{

   /**
    * Unique identifier for this detail object
    */
   @Override
   public long getId()
   {
      return id;
   }

   /**
    * Sets the unique identifier for this detail object
    * 
    * @param id
    */
   @Override
   public void setId(long id)
   {
      this.id = id;
   }

   public long getOrgId()
   {
      return orgId;
   }

   public void setOrgId(long orgId)
   {
      this.orgId = orgId;
   }

   /**
    * Returns true if this object has not been persisted
    */
   @Override
   public boolean isNew()
   {
      return (getId() == 0) ? true : false;
   }

   /**
    * Returns a unique identifier for this object if persisted
    */
   @Override
   public Long getUniqueIdentifier()
   {
      return getId();
   }

   /**
    * Returns the description for this detail object
    */
   @Override
   public String getDescription()
   {
      return description;
   }

   /**
    * Sets the description for this detail object
    * 
    * @param description
    */
   @Override
   public void setDescription(String description)
   {
      checkLength(STRINGS[0], description, null, 200);
      this.description = description;
   }

   /**
    * Returns the eventDomain, or null for the default domain
    */
   @Override
   public String getEventDomain()
   {
      return eventDomain;
   }

   /**
    * Stores null if eventDomain equals the name that getEventDomainName()
    * returns when no eventDomain is set
    * 
    * @param eventDomain
    */
   @Override
   public void setEventDomain(String eventDomain)
   {
      if (STRINGS[3].equals(eventDomain))
      {
         eventDomain = null;
      }
      this.eventDomain = eventDomain;
   }

   /**
    * Returns the recordingPhrase for this object
    */
   @Override
   public String getRecordingPhrase()
   {
      return recordingPhrase;
   }

   /**
    * Sets the recordingPhrase for this object
    * 
    * @param recordingPhrase
    */
   @Override
   public void setRecordingPhrase(String recordingPhrase)
   {
      checkLength(STRINGS[1], recordingPhrase, 0, 100);
      checkRegex(STRINGS[1], recordingPhrase, STRINGS[2]);
      this.recordingPhrase = recordingPhrase;
   }

   /**
    * Returns the fileName that corresponds to this object
    */
   @Override
   public String getResourceIdentifier()
   {
      return resourceIdentifier;
   }

   /**
    * Sets the fileName that corresponds to this object
    * 
    * @param resourceIdentifier
    */
   @Override
   public void setResourceIdentifier(String resourceIdentifier)
   {
      this.resourceIdentifier = resourceIdentifier;
   }

   /**
    * Returns true if objects that correspond to this detail should be cached
    */
   @Override
   public boolean isCacheable()
   {
      return isCacheable;
   }

   /**
    * Sets whether or not objects that correspond to this detail should be cached
    * 
    * @param isCacheable
    */
   @Override
   public void setCacheable(boolean isCacheable)
   {
      this.isCacheable = isCacheable;
   }

   /**
    * Returns true if objects created for this detail object should be transient
    */
   @Override
   public boolean isTransient()
   {
      return isTransient;
   }

   /**
    * Sets whether or not this detail object is transient
    * 
    * @param isTransient
    */
   @Override
   public void setTransient(boolean isTransient)
   {
      this.isTransient = isTransient;
   }

   /**
    * Returns the date since this object has last been updated
    */
   @Override
   public Date getLastUpdated()
   {
      return lastUpdated;
   }

   /**
    * Sets the date of the lastUpdate to store for this object
    * 
    * @param lastUpdated
    */
   @Override
   public void setLastUpdated(Date lastUpdated)
   {
      this.lastUpdated = lastUpdated;
   }

   /**
    * Returns the items that are related to this detail object
    */
   @Override
   public Set<ResourceItem> getItems()
   {
      if (items == null)
      {
         items = new HashSet<ResourceItem>();
      }

      return items;
   }

   /**
    * Returns the items that are related to this detail object sorted using
    * the default ResourceItemComparator.
    */
   @Override
   public SortedSet<ResourceItem> getSortedItems()
   {
      SortedSet<ResourceItem> sortedItems = new TreeSet<ResourceItem>(
         new ResourceItemImpl.DefaultResourceItemComparator());
      sortedItems.addAll(getItems());
      return sortedItems;
   }

   /**
    * Sets the items that are related to this detail object
    * 
    * @param items
    */
   @Override
   public void setItems(Set<ResourceItem> items)
   {
      this.items = items;
   }

   /**
    * Adds a new resource item to this object
    */
   @Override
   public void addItem(ResourceItem item)
   {
      getItems().add(item);
   }

   /**
    * Returns a fixed default name if the eventDomain is null, otherwise
    * returns the eventDomain associated with this detail object.
    */
   @Override
   public String getEventDomainName()
   {
      if (getEventDomain() != null)
      {
         return getEventDomain();
      }
      return STRINGS[3];

   }

   /**
    * Returns the languages this ResourceItemDetail is recorded in by iterating all
    * ResourceItems in this object
    */
   @Override
   public SortedSet<String> getRecordedLanguages()
   {

      SortedSet<String> lang = new TreeSet<String>();

      for (ResourceItem item : getItems())
      {
         ResourceSetType t = ResourceSetType.valueOf(item.getResourceSet()
            .getType());

         if (t.getVoiceLanguage() != null)
         {

            lang.add(t.getVoiceLanguage());
         }
      }

      return lang;
   }

   /**
    * Returns the baseFileName for this object. Strips off the
    * file suffix from the fileName
    */
   @Override
   public String getBaseFileName()
   {
      String baseFile = getResourceIdentifier();
      if (baseFile == null)
      {
         return null;
      }
      int idx = baseFile.toUpperCase().indexOf(STRINGS[6]);
      if (idx > -1)
      {
         return baseFile.substring(0, idx);
      }

      return baseFile;
   }

   /**
    * Sets the baseFileName for the object. Ensures that the file suffix
    * is appended correctly and inserts this string into the
    * fileName member
    */
   @Override
   public void setBaseFileName(String baseFileName)
   {
      checkLength(STRINGS[5], baseFileName, null, 200);
      checkRegex(STRINGS[5], baseFileName, STRINGS[4]);
      String s = baseFileName;
      if (!s.toUpperCase()
         .endsWith(STRINGS[6]))
      {
         s += STRINGS[6].toLowerCase();
      }
      this.setResourceIdentifier(s);
   }

   /**
    * Static method that returns a comparator that can be used to
    * sort a collection of AlarmObjects by their uniqueIdentifier
    * 
    * @return Comparator<ResourceItemDetailImpl>
    */
   public static Comparator<ResourceItemDetailImpl> getUniqueIdComparator()
   {
      return new UniqueIdComparator();
   }

   /**
    * Static method that returns a comparator that can be used to
    * sort a collection of AlarmObjects by the eventDomainName
    * 
    * @return Comparator<ResourceItemDetailImpl>
    */
   public static Comparator<ResourceItemDetailImpl> getEventDomainComparator()
   {
      return new EventDomainComparator();
   }

   /**
    * Static method that returns a comparator that can be used to
    * sort a collection of AlarmObjects by their recordingPhrase
    * 
    * @return Comparator<ResourceItemDetailImpl>
    */
   public static Comparator<ResourceItemDetailImpl> getPhraseComparator()
   {
      return new RecordingPhraseComparator();
   }

   /**
    * Static method that returns a comparator that can be used to
    * sort a collection of AlarmObjects by their fileName
    * 
    * @return Comparator<ResourceItemDetailImpl>
    */
   public static Comparator<ResourceItemDetailImpl> getFileNameComparator()
   {
      return new FileNameComparator();
   }

   /**
    * Static method that returns a comparator that can be used to
    * sort a collection of AlarmObjects by their description
    * 
    * @return Comparator<ResourceItemDetailImpl>
    */
   public static Comparator<ResourceItemDetailImpl> getDescriptionComparator()
   {
      return new DescriptionComparator();
   }

   @Override
   public ResourceItemType getResourceItemType()
   {
      return resourceItemType;
   }

   @Override
   public void setResourceItemType(ResourceItemType resourceItemType)
   {
      this.resourceItemType = resourceItemType;
   }

   /**
    * Decodes a string stored in obfuscated form by xor-ing each
    * character with a key that repeats every five characters.
    */
   private static String decode(String encoded)
   {
      char[] chars = encoded.toCharArray();
      int index = 0;
      do
      {
         int key;
         switch (index % 5)
         {
            case 0:
               key = 33;
               break;
            case 1:
               key = 34;
               break;
            case 2:
               key = 106;
               break;
            case 3:
               key = 78;
               break;
            default:
               key = 60;
               break;
         }
         chars[index] = (char) (chars[index] ^ key);
         index++;
      }
      while (index < chars.length);
      return new String(chars).intern();
   }

   private long id = 0;
   private long orgId;
   private ResourceItemType resourceItemType;
   private String eventDomain;
   private String recordingPhrase;
   private String resourceIdentifier;
   private String description;
   private boolean isCacheable;
   private boolean isTransient;
   private Date lastUpdated;
   private Set<ResourceItem> items;
   private static final String[] STRINGS = {
      decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
   };


   /**
    * Castable comparator that uses the ResourceItemDetail's
    * uniqueIdentifier to compare.
    */
   public static class UniqueIdComparator implements Comparator<ResourceItemDetailImpl>
   {

      @Override
      public int compare(ResourceItemDetailImpl o1, ResourceItemDetailImpl o2)
      {
         if (o1 == null || o2 == null)
         {
            throw new ClassCastException(
               proxy.logString(LogMessages.INVALID_RESD_COMPARE));
         }
         return o1.getUniqueIdentifier()
            .compareTo(o2.getUniqueIdentifier());
      }
      static LogProxy proxy = new LogProxy(UniqueIdComparator.class);
   }

   /**
    * Castable comparator that uses the eventDomain's name to sort.
    */
   public static class EventDomainComparator implements
      Comparator<ResourceItemDetailImpl>
   {
      @Override
      public int compare(ResourceItemDetailImpl o1, ResourceItemDetailImpl o2)
      {
         if (o1 == null || o2 == null)
         {
            throw new ClassCastException(
               proxy.logString(LogMessages.INVALID_RESD_COMPARE));
         }
         return o1.getEventDomainName()
            .compareToIgnoreCase(o2.getEventDomainName());
      }
      static LogProxy proxy = new LogProxy(EventDomainComparator.class);
   }

   /**
    * Castable comparator that uses the ResourceItemDetail
    * recordingPhrase to sort.
    */
   public static class RecordingPhraseComparator implements
      Comparator<ResourceItemDetailImpl>
   {
      @Override
      public int compare(ResourceItemDetailImpl o1, ResourceItemDetailImpl o2)
      {
         if (o1 == null || o2 == null)
         {
            throw new ClassCastException(
               proxy.logString(LogMessages.INVALID_RESD_COMPARE));
         }
         return o1.getRecordingPhrase()
            .compareToIgnoreCase(o2.getRecordingPhrase());
      }
      static LogProxy proxy = new LogProxy(RecordingPhraseComparator.class);
   }

   /**
    * Castable comparator that uses the ResourceItemDetail
    * fileName to sort.
    */
   public static class FileNameComparator implements
      Comparator<ResourceItemDetailImpl>
   {
      @Override
      public int compare(ResourceItemDetailImpl o1, ResourceItemDetailImpl o2)
      {
         if (o1 == null || o2 == null)
         {
            throw new ClassCastException(
               proxy.logString(LogMessages.INVALID_RESD_COMPARE));
         }
         if (o1.getResourceIdentifier() == null
            || o2.getResourceIdentifier() == null)
         {
            return (o1.getResourceIdentifier() == null ? 0 : 1)
               - (o2.getResourceIdentifier() == null ? 0 : 1);
         }
         return o1.getResourceIdentifier()
            .compareToIgnoreCase(o2.getResourceIdentifier());
      }
      static LogProxy proxy = new LogProxy(FileNameComparator.class);
   }

   /**
    * Castable comparator that uses the ResourceItemDetail
    * description to sort.
    */
   public static class DescriptionComparator implements
      Comparator<ResourceItemDetailImpl>
   {

      @Override
      public int compare(ResourceItemDetailImpl o1, ResourceItemDetailImpl o2)
      {
         if (o1 == null || o2 == null)
         {
            throw new ClassCastException(
               proxy.logString(LogMessages.INVALID_RESD_COMPARE));
         }

         // handle empty descriptions first
         if (StringUtility.isEmptyString(o1.getDescription())
            && StringUtility.isEmptyString(o2.getDescription()))
         {
            return 0;
         }
         if (StringUtility.isEmptyString(o1.getDescription()))
         {
            return -1;
         }
         if (StringUtility.isEmptyString(o2.getDescription()))
         {
            return 1;
         }
         return o1.getDescription()
            .compareToIgnoreCase(o2.getDescription());
      }
      static LogProxy proxy = new LogProxy(DescriptionComparator.class);
   }
}

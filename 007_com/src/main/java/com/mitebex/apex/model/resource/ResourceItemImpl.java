package com.mitebex.apex.model.resource;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.messaging.EnhancedMessageRecipientImpl.DefaultEnhancedMessageRecipientComparator;
import com.mitebex.foundation.log.LogProxy;

import java.io.File;
import java.util.Comparator;
import java.util.Date;

/**
 * A ResourceItemImpl is a single TelviRo resource represented as a member of
 * a ResourceSet.
 * 
 */
public class ResourceItemImpl extends TelviRoObject implements ResourceItem
{
   /**
    * Returns the unique identifier of this ResourceItem.
    */
   @Override
   public Long getResourceItemId()
   {
      return resourceItemId;
   }

   /**
    * Sets the unique identifier of this ResourceItem
    * 
    * @param resourceItemId
    */
   @Override
   public void setResourceItemId(Long resourceItemId)
   {
      this.resourceItemId = resourceItemId;
   }

   /**
    * Returns the resourceSet to which this ResourceItem belongs.
    */
   @Override
   public ResourceSet getResourceSet()
   {
      return resourceSet;
   }

   /**
    * Sets the resourceSet to which this ResourceItem belongs.
    * 
    * @param resourceSet
    */
   @Override
   public void setResourceSet(ResourceSet resourceSet)
   {
      this.resourceSet = resourceSet;
   }

   /**
    * Returns the detail object, which describes the real-world description
    * of this ResourceItem.
    */
   @Override
   public ResourceItemDetail getDetail()
   {
      return detail;
   }

   /**
    * Sets the resourceItemDetail object.
    * 
    * @param detail
    */
   @Override
   public void setDetail(ResourceItemDetail detail)
   {
      this.detail = detail;
   }

   /**
    * Returns the version attribute for this object.
    */
   @Override
   public Long getVersion()
   {
      return version;
   }

   /**
    * Sets the version attribute for this object.
    * 
    * @param version
    */
   @Override
   public void setVersion(Long version)
   {
      this.version = version;
   }

   /**
    * Returns the source File object that represents the directory that this
    * ResourceItemImpl is backed by on the file system.
    */
   @Override
   public File getSourceDatastoreDirectory(File datastoreRoot)
   {
      return new File(getRootDirectory(datastoreRoot), getResourceSet()
         .getDatastoreUrl() + getDetail().getResourceItemType()
         .getPath());
   }

   /**
    * Returns the source File object representing the root of the file system
    * for this ResourceItem's ResourceSet
    */
   @Override
   public File getRootDirectory(File datastoreRoot)
   {
      if (getDetail().getEventDomain() != null)
      {
         return new File(new File(datastoreRoot, STRINGS[0]),
            getDetail().getEventDomain());
      }
      return new File(new File(datastoreRoot,
         STRINGS[0]),
         STRINGS[1]);
   }

   /**
    * Returns the value for this ResourceItem
    */
   @Override
   public ResourceValue getValue()
   {
      return value;
   }

   /**
    * Sets the value for this ResourceItem.
    * 
    * @param value
    */
   @Override
   public void setValue(ResourceValue value)
   {
      this.value = value;
   }

   /**
    * Returns the lastupdate since this object has been persisted
    */
   @Override
   public Date getLastUpdated()
   {
      return lastUpdated;
   }

   /**
    * Sets the lastupdated date for this object
    * 
    * @param lastUpdated
    */
   public void setLastUpdated(Date lastUpdated)
   {
      this.lastUpdated = lastUpdated;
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
               key = 126;
               break;
            case 1:
               key = 120;
               break;
            case 2:
               key = 38;
               break;
            case 3:
               key = 30;
               break;
            default:
               key = 33;
               break;
         }
         chars[index] = (char) (chars[index] ^ key);
         index++;
      }
      while (index < chars.length);
      return new String(chars).intern();
   }

   /**
    * Default implementation of the resourceItemComparator used to compare
    * resourceItems based on their language name.
    */
   public static class DefaultResourceItemComparator implements
      Comparator<ResourceItem>
   {

      /**
       * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
       */
      @Override
      public int compare(ResourceItem o1, ResourceItem o2)
      {
         if (o1 == null || o2 == null)
         {
            throw new ClassCastException(new LogProxy(
               DefaultEnhancedMessageRecipientComparator.class).logString(LogMessages.INVALID_PER_NULL_COMPARE));
         }
         return o1.getResourceSet()
            .getVoiceLanguage()
            .compareToIgnoreCase(o2.getResourceSet()
               .getVoiceLanguage());

      }
   }

   private Long resourceItemId = 0L;
   private ResourceItemDetail detail;
   private ResourceSet resourceSet;
   private ResourceValue value;
   private Long version = 0L;
   private Date lastUpdated;
   private static final String[] STRINGS = { decode(""), decode("") };
}

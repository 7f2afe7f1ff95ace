package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.broker.resource.LogMessages;
import com.mitebex.apex.component.broker.resource.ResourceIdentifier;
import com.mitebex.apex.component.broker.resource.ResourceItemByType;
import com.mitebex.apex.component.device.engine.phone.PlayType;
import com.mitebex.apex.component.node.NodeComponentContext;
import com.mitebex.apex.dao.ResourceDAO;
import com.mitebex.apex.dao.SubscriptionDAO;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.messaging.VoiceMessage;
import com.mitebex.apex.model.messaging.VoiceMessageDependencyType;
import com.mitebex.apex.model.messaging.VoiceMessageImpl;
import com.mitebex.apex.model.resource.ResourceCategory;
import com.mitebex.apex.model.resource.ResourceCategoryType;
import com.mitebex.apex.model.resource.ResourceItem;
import com.mitebex.apex.model.resource.ResourceItemDetail;
import com.mitebex.apex.model.resource.ResourceItemDetailImpl;
import com.mitebex.apex.model.resource.ResourceItemImpl;
import com.mitebex.apex.model.resource.ResourceItemType;
import com.mitebex.apex.model.resource.ResourceSet;
import com.mitebex.apex.model.resource.ResourceSetType;
import com.mitebex.apex.model.resource.ResourceValue;
import com.mitebex.apex.model.resource.ResourceValueImpl;
import com.mitebex.apex.services.messaging.EnhancedMessageService;
import com.mitebex.apex.services.messaging.ScenarioService;
import com.mitebex.apex.services.messaging.VoiceMessageService;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.node.ResourceService;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.reb.helper.UuidGeneratorHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/** 
 * ResourceService interface implementation.
 * 
 */
public class ResourceServiceImpl extends TelviRoObject implements ResourceService
{
    // Properties file keys
    public static final String RECORDING_PROPERTY_TITLE = "TITLE";
    public static final String RECORDING_PROPERTY_DESCRIPTION = "DESCRIPTION";
    public static final String RECORDING_PROPERTY_ACTION = "ACTION";
    
    // Recordings
    private static final String RECORDINGS_FILE_EXTENSION = "vox";
    /**
     * Includes the leading dot, unlike RECORDINGS_FILE_EXTENSION, which gets "." prepended where
     * it is used.
     */
    private static final String PROPERTIES_SUFFIX = ".properties";
    
    // Recording properties action
    private static final String PROPERTY_ACTION_NONE = "none";
    /**
     * Compared ignoring case against the ACTION value of a properties file.
     */
    private static final String PROPERTY_ACTION_REPLACE_IF_UNMODIFIED = "replace-if-unmodified";
    
    /**
     * Chunk size in bytes used when reading a recording stream into memory.
     */
    private int MAX_BUFFER=1024;
    
    // Resource DAO
    private ResourceDAO resourceDAO;
    
    // Subscription DAO
    private SubscriptionDAO subscriptionDAO;

    // Reference to the node component context
    private NodeComponentContext nodeComponentContext;
    
    // Phrase property list for faster access
    private HashMap<String,Properties> phrasePropertiesList = null;
    
    // Voice Message Service
    private VoiceMessageService voiceMessageService;
    
    // Scenario Service
    private ScenarioService scenarioService;

    // Event Service
    private EventService eventService;

    // EnhancedMessageService
    private EnhancedMessageService enhancedMessageService;
    
    /**
     * @return the resourceDAO
     */
    public ResourceDAO getResourceDAO()
    {
        return resourceDAO;
    }

    /**
     * @param resourceDAO the resourceDAO to set
     */
    public void setResourceDAO(ResourceDAO resourceDAO)
    {
        this.resourceDAO = resourceDAO;
    }

    /**
     * @return the subscriptionDAO
     */
    public SubscriptionDAO getSubscriptionDAO()
    {
        return subscriptionDAO;
    }

    /**
     * @param subscriptionDAO the subscriptionDAO to set
     */
    public void setSubscriptionDAO(SubscriptionDAO subscriptionDAO)
    {
        this.subscriptionDAO = subscriptionDAO;
    }
	
    /**
     * @return the nodeComponentContext
     */
    public NodeComponentContext getNodeComponentContext()
    {
        return nodeComponentContext;
    }

    /**
     * @param nodeComponentContext the nodeComponentContext to set
     */
    public void setNodeComponentContext(NodeComponentContext nodeComponentContext)
    {
        this.nodeComponentContext = nodeComponentContext;
    }
    
    @Override
    public List<ResourceCategory> getResourceCategories()
    {
        return getResourceDAO().getResourceCategories();
    }
    
    @Override
    public ResourceCategory getResourceCategoryByType(ResourceCategoryType categoryType)
    {
        return getResourceDAO().getResourceCategoryByType(categoryType);
    }
    
    @Override
    public int countResourceCategoriesByType(ResourceCategoryType categoryType)
    {
        return getResourceDAO().countResourceCategoriesByType(categoryType);
    }

    @Override
    public long getCurrentVersion()
    {
        return getResourceDAO().getCurrentVersion();
    }
   
    @Override
    public int getResourceItemCount()
    {
        return getResourceDAO().getResourceItemCount();
    }

    @Override
    public ResourceItem getResourceItemByIdentifier(ResourceIdentifier identifier)
    {
        return getResourceDAO().getResourceItemByIdentifier(identifier);
    }
    
    @Override
    public void saveOrUpdateResourceItem(ResourceItem resourceItem)
    {
        // A new detail is attached before the item is saved so the item refers to an attached
        // detail.
        if (resourceItem.getDetail().isNew())
        {
            getResourceDAO().attachResourceItemDetail(resourceItem.getDetail());
        }
        getResourceDAO().saveOrUpdateResourceItem(resourceItem);
        getResourceDAO().persistResourceItem(resourceItem);
    }
    
    @Override
    public void saveOrUpdateResourceItem(ResourceIdentifier recourceIdentifier, byte[] resourceValue)
    {
        ResourceSet resourceSet = null;

        ResourceItem resourceItem = getResourceDAO().getResourceItemByIdentifier(recourceIdentifier);
        // An existing item gets its version raised by one, is marked cacheable, and always
        // receives a new value object rather than having its old one changed.
        if (resourceItem != null)
        {
            // Update existing resource item
            resourceItem.setVersion(resourceItem.getVersion() + 1);
            resourceItem.getDetail().setCacheable(true);
            
            // Set new resource value
            ResourceValue rValue = new ResourceValueImpl();
            rValue.setValueInBytes(resourceValue);
            getResourceDAO().attachResourceValue(rValue);
            resourceItem.setValue(rValue);
            
            // Update resource item
            saveOrUpdateResourceItem(resourceItem);
        }
        else
        {
            // Resource item does not exist
            resourceSet = getResourceDAO().getResourceSetByType(recourceIdentifier.getSetType());
            // When the set for the identifier's type does not exist, no item is created.
            if (resourceSet != null)
            {
                // Create resource item
                ResourceItemDetail detail = getResourceItemDetail(recourceIdentifier.getResourceItemType(),
                                                                  resourceSet, 
                                                                  recourceIdentifier.getDomain(),
                                                                  recourceIdentifier.getItemIdentifier());
                // A new item takes its cacheable and transient flags from the set templates and
                // starts at version 0.
                detail.setCacheable(resourceSet.isCachableTmpl());
                detail.setTransient(resourceSet.isTransientTmpl());
                ResourceItem newResourceItem = new ResourceItemImpl();
                newResourceItem.setResourceSet(resourceSet);
                newResourceItem.setDetail(detail);
                // The item is added to the detail as well as the detail being set on the item, so
                // both sides of the link agree.
                detail.addItem(newResourceItem);
                newResourceItem.setVersion(0L);

                // Set new resource value
                ResourceValue rValue = new ResourceValueImpl();
                rValue.setValueInBytes(resourceValue);
                getResourceDAO().attachResourceValue(rValue);
                newResourceItem.setValue(rValue);
                
                // Update resource item
                saveOrUpdateResourceItem(newResourceItem);
            }
        }
        
        getResourceDAO().persistResourceItem(resourceItem);
    }

    @Override
    public void deleteResourceItem(ResourceItem resourceItem)
    { 
        // Never delete resource item from database; mark the item version as deleted instead
        resourceItem.setVersion(ResourceItem.VERSION_ITEM_DELETED);
        getResourceDAO().saveOrUpdateResourceItem(resourceItem);
    }
	
    @Override
    public void removeResourceItemDetails(List<String> ids)
    {
        // Ids are decimal strings parsed as long; ids with no stored detail are skipped.
        for(int i = 0 ; i < ids.size();i++)
        {
            ResourceItemDetail itemDetail = getResourceDAO().getResourceItemDetail(Long.parseLong(ids.get(i)));
            if(itemDetail != null)
            {
                deleteResourceItemDetail(itemDetail);
            }
        }
    }
	
    @Override
    public ResourceIdentifier createResourceIdentifier(ResourceItem resourceItem)
    {
        return new ResourceIdentifier(resourceItem);
    }
    
    @Override
    public List<ResourceItemDetail> getResourceItemDetails()
    {
        return getResourceDAO().getResourceItemDetails();
    }

    @Override
    public List<ResourceItemDetail> getAllPhraseResourceItemDetails(Map<String, String> filtersMap)
    {
        return getResourceDAO().getAllPhraseResourceItemDetails(filtersMap);
    }

    
    @Override
    public ResourceItemDetail getResourceItemDetail(long id)
    {
        return getResourceDAO().getResourceItemDetail(id);
    }
    
    @Override
    public ResourceItemDetail createResourceItemDetail()
    {
        return new ResourceItemDetailImpl();
    }
    
    @Override
    public ResourceCategory attachResourceCategory(ResourceCategory category)
    {
        return getResourceDAO().attachResourceCategory(category);
    }
    
    @Override
    public ResourceSet attachResourceSet(ResourceSet set)
    {
        return getResourceDAO().attachResourceSet(set);
    }

    @Override
    public ResourceItemDetail attachResourceItemDetail(ResourceItemDetail detail)
    {
        return getResourceDAO().attachResourceItemDetail(detail);
    }

    @Override
    public ResourceValue attachResourceValue(ResourceValue resourceValue)
    {
        return getResourceDAO().attachResourceValue(resourceValue);
    }
    
    @Override
    public ResourceSetType getResourceSetType(ResourceItem item)
    {
        // The set is attached before its type is read; a set without a type gives null.
        getResourceDAO().attachResourceSet(item.getResourceSet());
        String typeString = item.getResourceSet().getType();
        if (typeString == null) return null;
        return ResourceSetType.getEnumByName(typeString);
    }
    
    @Override
    public void persistResourceItemDetail(ResourceItemDetail detail)
    {
        if (detail.isNew())
            attachResourceItemDetail(detail);
        getResourceDAO().persistResourceItemDetail(detail);
    }
    
    @Override
    public void deleteResourceItemDetail(ResourceItemDetail detail)
    {
        getResourceDAO().deleteResourceItemDetail(detail);
    }
    
    /**
     * Checks if the database is populated with resource entries and items.
     * 
     * @return boolean value (true if populated, false otherwise)
     */
    @Override
    public boolean isDatabasePopulated()
    {
        // Check if any resource items exist (resource item count)
        if (getResourceItemCount() > 0) return true;
        return false;
    }
    
    /**
     * Populates DB with resources available at the specified recordings root directory.
     * 
     * @param recordingsRootDir
     * @param nodeContext
     */
    @Override
    public void populateDatabase(String recordingsRootDir, NodeComponentContext nodeContext)
    {
        logInfo(LogMessages.POPULATE_DATABASE_START);
        
        // Make phrase properties file list for recordings
        makeRecordingPropertiesList(recordingsRootDir);
        
        // Iterate through all resource categories; currently supporting VOICE_RECORDINGS category resource set
        List<ResourceCategory> categories = getResourceCategories();
        if (categories != null)
        {
            for (ResourceCategory category:categories)
            {
                // Verify category type
                if (category.getType().equalsIgnoreCase(ResourceCategoryType.VOICE_RECORDINGS.toString()))
                {
                    // Verify that there are valid, language-specific recordings sets associated with the category
                    Set<ResourceSet> sets = category.getSets();
                    if (sets != null)
                    {
                        // Iterate through the sets and populate recordings (from specified locations)
                        for (ResourceSet set:sets)
                        {
                            populateAllRecordings(recordingsRootDir, set, nodeContext);
                            // Stops as soon as the node is no longer started; the same check
                            // follows each domain, each file and each category so cancelling takes
                            // effect quickly.
                            if (!nodeContext.getNodeComponentModel().isStarted()) break;
                        }
                    }
                }
                else
                {
                    // Unsupported resource category (type)
                    logWarn(LogMessages.UNSUPPORTED_RESOURCE, category.getType());
                }
                if (!nodeContext.getNodeComponentModel().isStarted()) break;
            }
        }
        
        // Actions are reset only after a complete run, so a cancelled run leaves the ACTION values
        // in place and they apply again on the next run.
        if (nodeContext.getNodeComponentModel().isStarted())
        {
            // Reset all property instructions (from common recordings)
            clearRecordingPropertyActions(recordingsRootDir);
            logInfo(LogMessages.POPULATE_DATABASE_END);
        }
        else
        {
            logWarn(LogMessages.POPULATE_DATABASE_CANCELED);
        }
    }

    /**
     * Removes all "TRANSIENT" resource items that are older than the specified interval (whole minutes).
     * 
     * @param expirationTimeInMin (whole minutes)
     * @return List<ResourceItemByType>
     */
    @Override
    public List<ResourceItemByType> removeExpiredResources(long expirationTimeInMin)
    {
        List<ResourceItemByType> expiredItems = new ArrayList<ResourceItemByType>();
        // Calculate expiration date based on DB (UTC) date
        Timestamp currTime = getResourceDAO().getUTCDate();
        if (currTime != null)
        {
            // Uses the database's UTC clock, not the node's, so every node works from the same
            // time; 30 minutes gives a cutoff 1,800,000 ms before the database time.
            Date expDate = new Date(currTime.getTime() - 60 * 1000 * expirationTimeInMin);
            
            // Iterates through resource categories, sets and items to find "TRANSIENT" items older than the specified expiration date
            List<ResourceCategory> categories = getResourceCategories();
            if (categories != null)
            {
                for (ResourceCategory category:categories)
                {
                    Set<ResourceSet> sets = category.getSets();
                    if (sets != null)
                    {
                        List<ResourceItem> items = removeExpiredItems(sets, expDate);
                        for (ResourceItem item:items)
                        {
                            ResourceItemByType itemType = new ResourceItemByType();
                            // valueOf() throws IllegalArgumentException unless the category type
                            // string is exactly an enum constant name, unlike the case-insensitive
                            // check used when populating.
                            itemType.setCategoryType(ResourceCategoryType.valueOf(category.getType()));
                            itemType.setResourceItem(item);
                            expiredItems.add(itemType);
                        }
                    }
                }
            }
        }
            
        return expiredItems;
    }
    
    /**
     * Removes expired "TRANSIENT" resource items older than the specified expiration date.
     * 
     * @param sets (ResourceSet list)
     * @param expDate
     * @return List<ResourceItem>
     */
    private List<ResourceItem> removeExpiredItems(Set<ResourceSet> sets, Date expDate)
    {
        // Loops through resource items to find expired "TRANSIENT" items that exceeded the expiration date
        List<ResourceItem> expiredItems = new ArrayList<ResourceItem>();
        for (ResourceSet set:sets)
        {
            Set<ResourceItem> items = set.getItems();
            if (items != null)
            {
                for (ResourceItem item:items)
                {
                    // Only transient items are expired, and items with version -1 are skipped.
                    if (item.getDetail().isTransient() && item.getVersion() != -1L)
                    {
                        if (item.getDetail().getLastUpdated().before(expDate))
                        {
                            // The item detail is removed, and the item is still returned so the
                            // caller learns which resources expired.
                            deleteResourceItemDetail(item.getDetail());
                            expiredItems.add(item);
                        }
                    }
                }
            }
        }
        return expiredItems;
    }

    /**
     * Returns and removes orphaned voice recordings.
     * 
     * @return List<ResourceIdentifier>
     */
    @Override
    public List<ResourceIdentifier> getAndRemoveOrphanedVoiceRecordings()
    {
        // Iterate through retrieved VoiceMessages
        List<VoiceMessage> voiceMsgs = null;
        ResourceItem resourceItem = null;
        List<ResourceIdentifier> orphanedVoiceMsgs = new ArrayList<ResourceIdentifier>();
        
        voiceMsgs = getVoiceMessageService().getAllVoiceMessages();
        if (voiceMsgs != null)
        {
        	for(VoiceMessage voiceMsg: voiceMsgs)
        	{
        	    // Find orphaned voice messages
        	    if (voiceMsg.getDependecyType() != null && voiceMsg.getDependecyId() != 0)
        	    {
        	        // Check if scenario is valid
        	        if (voiceMsg.getDependecyType().equals(VoiceMessageDependencyType.SCENARIO.toString()))
        	        {
        	            if (getScenarioService().getScenario(voiceMsg.getDependecyId()) == null)
        	            {
        	                resourceItem = deleteVoiceMessage(voiceMsg);
        	                if (resourceItem != null)
        	                {
        	                    orphanedVoiceMsgs.add(createResourceIdentifier(resourceItem));
        	                }
        	            }
        	        }
        	        // Check if event is valid
        	        else if (voiceMsg.getDependecyType().equals(VoiceMessageDependencyType.EVENT.toString()))
        	        {
        	            Event event = getEventService().getEvent(voiceMsg.getDependecyId());
        	            if (event == null)
        	            {
        	                if (event != null)
                            {
        	                    event.setVoiceMessage(null);
        	                    getEventService().persistEvent(event);
        	                }
        	                
        	                resourceItem = deleteVoiceMessage(voiceMsg);
                            if (resourceItem != null)
                            {
                                orphanedVoiceMsgs.add(createResourceIdentifier(resourceItem));
                            }
        	            }
        	        }
        	    }
        	}
        }
        
    	return orphanedVoiceMsgs;
    }

    /**
     * Deletes related voice message.
     * 
     * @param voiceMessage
     * @return ResourceItem
     */
    private ResourceItem deleteVoiceMessage(VoiceMessage voiceMessage)
    {
        ResourceItem item = null;
        ResourceIdentifier identifier = new ResourceIdentifier();
        identifier.setCategoryType(ResourceCategoryType.VOICE_RECORDINGS);
        identifier.setSetType(ResourceSetType.getVoiceLanguageSetType(voiceMessage.getLanguage()));
        identifier.setDomain(voiceMessage.getDomain());
        // Voice message recordings are stored under the phrase plus ".vox", in the voice
        // recordings category, in the set for the message's language.
        identifier.setItemIdentifier(voiceMessage.getPhrase() + "." + RECORDINGS_FILE_EXTENSION);
        item = getResourceItemByIdentifier(identifier);
        // When no resource item matches, the voice message itself is left in place and null is
        // returned.
        if (item != null)
        {
            // The resource item is deleted only when this message is the last one using the
            // phrase; otherwise null is returned so the caller does not report a recording that is
            // still in use.
            if (getVoiceMessageService().countVoiceMessagesForPhrase(voiceMessage.getPhrase()) <= 1)
            {
                deleteResourceItem(item);
            }
            else
            {
                item = null;
            }
            // Note: always delete VoiceMessage even if phrase is used elsewhere
            getVoiceMessageService().deleteVoiceMessage(voiceMessage);
        }
        return item;
    }
    
    /**
     * Populates all recordings for a particular resource set. Scans for all domain, common and language/system level
     * recordings.
     * 
     * @param rootDir
     * @param set
     * @param nodeContext
     */
    private void populateAllRecordings(String rootDir, ResourceSet set, NodeComponentContext nodeContext)
    {
        // Scan all domains for event name, phrase(tts), message(tts) and language/system specific recordings
        File domainDir = new File(rootDir, "domains");
        if (domainDir.isDirectory())
        {
            // Each subdirectory of "domains" is taken as a domain name; domain recordings are
            // loaded before common ones.
            String[] names = domainDir.list(new DirectoryFilter());
            for (int i=0; i < names.length; i++)
            {
                File domainRecDir = new File(domainDir, names[i]);
                // Initialize event name recordings
                populateRecordingSet(ResourceItemType.NAME, domainRecDir, set, names[i], nodeContext);
                // Initialize domain phrase recordings
                populateRecordingSet(ResourceItemType.PHRASE, domainRecDir, set, names[i], nodeContext);
                // Initialize domain message recordings
                populateRecordingSet(ResourceItemType.MESSAGE, domainRecDir, set, names[i], nodeContext);
                if (!nodeContext.getNodeComponentModel().isStarted()) break;
            }
        }
        
        // Scan common directory for language/system specific recordings
        File globalDir = new File(rootDir, "common");
        // Common recordings are skipped when the node stopped during the domain scan.
        if (globalDir.isDirectory() && nodeContext.getNodeComponentModel().isStarted())
        {
            // Initialize all common recordings
            populateRecordingSet(ResourceItemType.NAME, globalDir, set, null, nodeContext);
            populateRecordingSet(ResourceItemType.PHRASE, globalDir, set, null, nodeContext);
            populateRecordingSet(ResourceItemType.MESSAGE, globalDir, set, null, nodeContext);
        }
    }
    
    /**
     * Populates voice recording set. Successful creation of a resource item depends on the existence of a valid category, 
     * resource set and resource item type. These should have already been imported into the database.
     * 
     * @param resourceItemType
     * @param rootRecordingsDir
     * @param set
     * @param domain
     * @param nodeContext
     */
    private void populateRecordingSet(ResourceItemType resourceItemType, File rootRecordingsDir, ResourceSet set, 
                                      String domain, NodeComponentContext nodeContext)
    {
        // Populate resources, item detail type, and values from recordings found at the specified location
        File recDir = new File(rootRecordingsDir, set.getResourceUrl() + resourceItemType.getPath());
        if (recDir.isDirectory())
        {
            // Suffix matching ignores case, so ".vox" and ".VOX" files are both picked up.
            FileSuffixFilter fileFilter = new FileSuffixFilter("." + RECORDINGS_FILE_EXTENSION);
            String[] vpFiles = recDir.list(fileFilter);
            for (int i=0; i < vpFiles.length; i++)
            {
                File vpFile = new File(recDir, vpFiles[i]);
                byte[] fileBytes = getFileData(vpFile);
                // A file that cannot be read gives null and is skipped; the others are still
                // loaded.
                if (fileBytes != null)
                {
                    // Get resource detail
                    ResourceItemDetail detail = getResourceItemDetail(resourceItemType, set, domain, vpFiles[i]);
                    detail.setResourceItemType(resourceItemType);
                    
                    // Set description based on properties file
                    Properties recProp = phrasePropertiesList.get(stripFileType(vpFiles[i],
                            set.getResourceCategory().getType()).toLowerCase());
                    String desc = null;
                    String action = PROPERTY_ACTION_NONE;
                    if (recProp != null)
                    {
                        action = recProp.getProperty(RECORDING_PROPERTY_ACTION);
                        desc = recProp.getProperty(RECORDING_PROPERTY_DESCRIPTION);
                        if(desc != null)
                        {
                            // Update description if no description currently set; otherwise keep the existing one
                            if(detail.getDescription() == null)
                                detail.setDescription(desc);
                        }
                    }

                    ResourceItem resourceItem = new ResourceItemImpl();
                    resourceItem.setResourceSet(set);
                    resourceItem.setDetail(detail);
                    
                    // Check if item detail already exists
                    if (!isResourceDetailItem(detail, resourceItem))
                    {
                        // Add item details
                        detail.addItem(resourceItem);
                        
                        // Set version to "0"
                        resourceItem.setVersion(0L);

                        // Set new resource value
                        ResourceValue rValue = new ResourceValueImpl();
                        rValue.setValueInBytes(fileBytes);
                        getResourceDAO().attachResourceValue(rValue);
                        resourceItem.setValue(rValue);
                        
                        // Update resource item
                        saveOrUpdateResourceItem(resourceItem);
                    }
                    else
                    {
                        // If action is set to "replace-if-unmodified", test element version.
                        // For recordings with a version of 0 (never downloaded and 'unmodified'),
                        // load the new recording (if available).
                        if (action != null && action.equalsIgnoreCase(PROPERTY_ACTION_REPLACE_IF_UNMODIFIED))
                        {
                            ResourceIdentifier identifier = createResourceIdentifier(resourceItem);
                            resourceItem = getResourceItemByIdentifier(identifier);
                            // Version 0 means the item was loaded from file and never replaced
                            // since; bumping it to 1 makes later runs leave it alone even if the
                            // ACTION is still set.
                            if (resourceItem.getVersion() == 0)
                            {
                                //set the resource version to 1
                                resourceItem.setVersion(1L);

                                // Set new resource value
                                ResourceValue rValue = new ResourceValueImpl();
                                rValue.setValueInBytes(fileBytes);
                                getResourceDAO().attachResourceValue(rValue);
                                resourceItem.setValue(rValue);
                                
                                // Update resource item
                                saveOrUpdateResourceItem(resourceItem);
                            }
                        }
                    }
                }
                if (!nodeContext.getNodeComponentModel().isStarted()) break;
            } // End for Loop
        }
    }

    /**
     * Checks if resource item is part of the specified resource item detail.
     * 
     * @param detail
     * @param item
     * @return boolean value (true if detail item, false otherwise)
     */
    private boolean isResourceDetailItem(ResourceItemDetail detail, ResourceItem item)
    {
        boolean isDetailItem = false;
        
        // A match needs the same unique identifier and the same resource set id, so one detail can
        // hold one item per language set.
        for (ResourceItem queryItem: detail.getItems())
        {
            if ((item.getDetail().getUniqueIdentifier().equals(queryItem.getDetail().getUniqueIdentifier())) &&
                (item.getResourceSet().getResourceSetId().equals(queryItem.getResourceSet().getResourceSetId())))
            {
                // Unique resource item detail exists; no need to create a new resource item detail
                isDetailItem = true;
                break;
            }
        }
        
        return isDetailItem;
    }

    /**
     * Returns a resource item detail.
     * 
     * @param resourceItemType
     * @param set
     * @param domain
     * @param filename
     * @return ResourceItemDetail
     */
    private ResourceItemDetail getResourceItemDetail(ResourceItemType resourceItemType, ResourceSet set, 
                                                     String domain, String filename)
    {
        // Check if item detail exists; if so, return it
        ResourceItemDetail detail = getResourceDAO().getResourceItemDetail(filename, domain);
        // Lookup is by file name and domain; common recordings use a null domain.
        if (detail != null) return detail; 

        // If not, create and configure a new resource item detail
        detail = new ResourceItemDetailImpl();
        
        detail.setEventDomain(domain);
        detail.setRecordingPhrase(stripFileType(filename, set.getResourceCategory().getType()));
        detail.setResourceIdentifier(filename);
        detail.setCacheable(set.isCachableTmpl());
        detail.setTransient(set.isTransientTmpl());
        detail.setResourceItemType(resourceItemType);

        return detail;
    }

    /**
     * Creates a recording filename from the given recording phrase.
     * 
     * @param phraseName
     * @return String
     */
    public static String buildRecordingFileName(String phraseName)
    {
        // Escape all illegal characters
        StringBuffer recName = new StringBuffer();
        // Walks by code point so a surrogate pair is tested as one character rather than as two
        // halves.
        for (int i=0;i<phraseName.length();i = phraseName.offsetByCodePoints(i,1))
        {
            int iChar = phraseName.codePointAt(i);
            // Only code points up to 0x9F that are not one of the listed file-name characters and
            // not a control character pass through unchanged; everything above 0x9F is escaped.
            if (iChar != '"' &&
                iChar != '*' &&
                iChar != '<' &&
                iChar != '>' &&
                iChar != '|' &&
                iChar != '\\' &&
                iChar != '/' &&
                iChar != '?' &&
                iChar != ':' &&
                iChar != '%' &&
                // Filter out all control characters (except underscore "_")
                (!Character.isISOControl(iChar) || iChar == '_') &&
                iChar <= 0x009f /* upper bound of the C1 control character range */)
            {
                // The cast is lossless here because this branch only runs for code points up to
                // 0x9F.
                recName.append((char)iChar);
            }
            else
            {
                recName.append("%");
                // Escapes as "%" plus at least four upper-case hex digits, e.g. '?' becomes
                // "%003F", which decodeRecordingFileName() turns back into '?'.
                recName.append(String.format("%04x", iChar).toUpperCase());
            }
        }
        String finalName = recName.toString();
        
        // Escape the last dash when it is followed by a purely numeric trail
        int idx  = finalName.lastIndexOf('-');
        if (idx != -1)
        {
            String workName = finalName;
            String suffix = "";
            // The extension match ignores case, but the suffix put back is always ".VOX", so
            // "x-1.vox" and "x-1.VOX" both come out as "x%002D1.VOX".
            if (finalName.toLowerCase().endsWith(("." + RECORDINGS_FILE_EXTENSION).toLowerCase()))
            {
                workName = finalName.substring(0, finalName.length() -
                        (RECORDINGS_FILE_EXTENSION.length() + 1));
                suffix = ".VOX";
            }
   
            String trail = workName.substring(idx + 1);
            if (StringUtils.isNumeric(trail))
            {
                // Encode dash as "%002D"
                finalName = finalName.substring(0, idx) + "%002D" + trail + suffix;
            }
        }
        
        return finalName;
    }
    
    /**
     * Decodes a recording file name escaped by buildRecordingFileName()
     * 
     * @param fileName
     * @return String
     */
    public static String decodeRecordingFileName(String fileName)
    {
        // Remove suffix from file name
        String workName = fileName;
        String suffix = "";
        // The extension is split off before decoding and put back as ".VOX", so "a%002D12.vox"
        // decodes to "a-12.VOX".
        if (fileName.toLowerCase().endsWith(("." + RECORDINGS_FILE_EXTENSION).toLowerCase()))
        {
            workName = fileName.substring(0, fileName.length() - (RECORDINGS_FILE_EXTENSION.length()+1));
            suffix = ".VOX";
        }

        // Decode all excaped characters
        StringBuffer phraseName = new StringBuffer();
        int i=0;
        while (i < workName.length())
        {
            int iChar = workName.codePointAt(i);
            boolean unescaped = false;

            if (iChar == '%')
            {
                // Takes at most four characters after the '%' without running past the end; a '%'
                // followed by fewer than four hex digits, such as "%zz12" or a trailing "%4", is
                // copied through unchanged.
                String escNum = workName.substring(i+1,Math.min(i+5, workName.length()));
                if (escNum.length() == 4 && isHexString(escNum))
                {
                    // Four hex digits never exceed 0xFFFF, so the value fits in one char.
                    Character ch = new Character((char) (Integer.decode("0x" + escNum).intValue()));
                    unescaped = true;
                    phraseName.append(ch.charValue());
                    // The '%' and the four hex digits are all single-char code points, so skipping
                    // five code points skips exactly the escape sequence.
                    i = workName.offsetByCodePoints(i,5);
                }
            }
            if (!unescaped)
            {
                phraseName.append((char)iChar);
                i = workName.offsetByCodePoints(i,1);
            }
        }

        return phraseName.toString() + suffix;
    }

    /**
     * Determines whether a file name may be escaped, i.e. whether decoding it changes the name
     * (ignoring case). A name that was never escaped can still look escaped, for example when
     * it contains a percent sign followed by four hex digits.
     * 
     * @param fileName
     * @return boolean value (true if the name changes when decoded, false otherwise)
     */
    public static boolean isFileNameEscaped(String fileName)
    {
        // Because the comparison ignores case, the ".vox" to ".VOX" change made by decoding alone
        // does not count as escaped.
        return !fileName.equalsIgnoreCase(decodeRecordingFileName(fileName));
    }
    
    /**
     * Returns the recording file data from the specified file.
     * 
     * @param file
     * @return byte[] (returns null on error)
     */
    private byte[] getFileData(File file)
    {
        byte[] fileBytes = null;
        DataInputStream in = null;
        
        try
        {
            in = new DataInputStream(new FileInputStream(file));
            fileBytes = new byte[in.available()];
            in.readFully(fileBytes);
        }
        catch (IOException e)
        {
            // Read errors are logged with the file name and reported as null rather than thrown.
            logError(LogMessages.FAILED_TO_ACCESS_RESOURCE, file.getName());
            fileBytes = null;
        }
        finally
        {
            try
            {
                if (in != null) in.close();
            }
            catch (Exception e)
            {
                // This exception can be ignored; if the stream does not close there is no harm done
            }
        }
        return fileBytes;
    }
    
    ///////////////////////////////////////////
    // Utilities for Recordings              //
    ///////////////////////////////////////////
    private class FileSuffixFilter implements FilenameFilter
    {
        private String suffix = null;
        private FileSuffixFilter(String suffix)
        {
            // The suffix is lower-cased once here and compared against lower-cased names in
            // accept().
            this.suffix = suffix.toLowerCase();
        }
        @Override
        public boolean accept(File dir, String name)
        {
            if (suffix != null && name.toLowerCase().endsWith(suffix)) return true;
            return false;
        }
    }
    private class DirectoryFilter implements FilenameFilter
    {
        @Override
        public boolean accept(File dir, String name)
        {
            return new File(dir, name).isDirectory();
        }
    }
    
    /**
     * Plays type values are phrase or message depending on isMessage flag being true or false.
     */
    @Override
    public PlayType getRecordingPlayType(String recordingDetailId, String language, boolean isMessage)
    {
        // The recording id and language are not used; only the flag decides the play type.
        if (isMessage)
            return PlayType.MESSAGE;
        return PlayType.PHRASE;
    }

    /**
     * Returns domain name for recording.
     * 
     * @param recording
     * @return String
     */
    @Override
    public String getRecordingDomain(String recording)
    {
        // The recording is a numeric detail id; a non-numeric value makes Long.parseLong() throw
        // NumberFormatException.
        return getResourceItemDetail(Long.parseLong(recording)).getEventDomainName();
    }
    
    ///////////////////////
    // Utilities         //
    ///////////////////////
    private HashMap<String,Properties> getPhrasePropertiesList() { return phrasePropertiesList; }
    private void setPhrasePropertiesList(HashMap<String,Properties> phrasePropertiesList) { this.phrasePropertiesList = phrasePropertiesList; }

    /**
     * Retrieves and stores property file contents for easy retrieval.
     * 
     * @param rootDir
     */
    private void makeRecordingPropertiesList(String rootDir) 
    {
        Properties prop = null;
        File propFile = null;
        String phrase = null;
        
        // Get property files from common recording directory (language-specific)
        setPhrasePropertiesList(new HashMap<String, Properties>());
        // An ENGLISH resource set must exist; only its common phrase directory is scanned for
        // properties files.
        ResourceSet set = getResourceDAO().getResourceSetByType(ResourceSetType.ENGLISH);
        File commDir = new File(rootDir, "common");
        // Resource URL and item type path are joined without a separator, so they must supply
        // their own.
        File englishDir = new File(commDir, set.getResourceUrl() + ResourceItemType.PHRASE.getPath());
        if (englishDir.isDirectory())
        {
            FileSuffixFilter fileFilter = new FileSuffixFilter(PROPERTIES_SUFFIX);
            String[] propFiles = englishDir.list(fileFilter);
            for (int i=0; i < propFiles.length; i++)
            {
                prop = new Properties();
                propFile = new File(englishDir,propFiles[i]);
                try (FileInputStream propStream = new FileInputStream(propFile))
                {
                    prop.load(propStream);
                    phrase = prop.getProperty(RECORDING_PROPERTY_TITLE);
                    if (phrase != null)
                    {
                        // Files without a TITLE are ignored; when two files share a TITLE
                        // (ignoring case), the later one listed wins, and File.list() gives no
                        // fixed order.
                        getPhrasePropertiesList().put(phrase.toLowerCase(), prop);
                    }
                }
                catch (IOException e)
                {
                    logWarn(LogMessages.GET_PHRASE_PROPERTIES_FILE, e.toString());
                }
            }
        }
    }
    
    /**
     * Reset all property actions in recordings. On complete resource download (normal), reset all property files
     * to reset all actions.
     * 
     * @param rootDir
     */
    private void clearRecordingPropertyActions(String rootDir)
    {
        Properties prop = null;
        String action = null;
        
        // Iterate through recordings and reset actions (from all languages)
        for (String key: getPhrasePropertiesList().keySet())
        {
            // Get property
            prop = getPhrasePropertiesList().get(key);
            // Get action property
            action = prop.getProperty(RECORDING_PROPERTY_ACTION);
            // Files whose ACTION is missing or already "none" are not rewritten.
            if (action != null && !action.equalsIgnoreCase(PROPERTY_ACTION_NONE))
            {
                // Update recording property
                String name = prop.getProperty(RECORDING_PROPERTY_TITLE);
                prop.setProperty(RECORDING_PROPERTY_ACTION, PROPERTY_ACTION_NONE);
                updatePropertiesFile(rootDir, name, prop);
            }
        }
    }

    /**
     * Updates recording properties file.
     * 
     * @param rootDir
     * @param name
     * @param prop
     */
    private void updatePropertiesFile(String rootDir, String name, Properties prop)
    {
        List<String> lines = new ArrayList<String>();
        BufferedReader reader = null;
        BufferedWriter writer = null;
        String line;
        
        // Update properties file for specified language, name and property
        ResourceSet set = getResourceDAO().getResourceSetByType(ResourceSetType.ENGLISH);
        File commDir = new File(rootDir, "common");
        File englishDir = new File(commDir, set.getResourceUrl() + ResourceItemType.PHRASE.getPath());
        
        // Verify properties file
        File propFile = new File(englishDir, name + PROPERTIES_SUFFIX);
        // A missing, non-regular or read-only file is skipped without a log message.
        if (propFile.exists() && propFile.isFile() && propFile.canWrite())
        {
            try
            {
                // Read file into memory and replace "TITLE", "DESCRIPTION" and "ACTION" fields
                reader = new BufferedReader(new FileReader(propFile));
                while ((line = reader.readLine()) != null)
                {
                    // Update TITLE property
                    if (line.toUpperCase().startsWith(RECORDING_PROPERTY_TITLE))
                    {
                        line = RECORDING_PROPERTY_TITLE + "=" + prop.getProperty(RECORDING_PROPERTY_TITLE);
                    }
                    // Update DESCRIPTION property
                    else if (line.toUpperCase().startsWith(RECORDING_PROPERTY_DESCRIPTION))
                    {
                        line = RECORDING_PROPERTY_DESCRIPTION + "=" + prop.getProperty(RECORDING_PROPERTY_DESCRIPTION);
                    }
                    // Update ACTION property
                    else if (line.toUpperCase().startsWith(RECORDING_PROPERTY_ACTION))
                    {
                        line = RECORDING_PROPERTY_ACTION + "=" + prop.getProperty(RECORDING_PROPERTY_ACTION);
                    }
                    lines.add(line);
                }
                // The reader is closed before the delete below, since an open file cannot be
                // deleted on some platforms.
                reader.close();

                // Create and update properties file; delete old properties file
                if (propFile.delete())
                {
                    propFile = new File(englishDir, name + PROPERTIES_SUFFIX);
                    propFile.createNewFile();
                    writer = new BufferedWriter(new FileWriter(propFile));
                    for (String l : lines)
                    {
                        writer.write(l);
                        writer.newLine();
                    }
                }
            }
            catch (IOException e)
            {
                logWarn(LogMessages.UPDATE_PHRASE_PROPERTIES_FILE, e.toString());
            }
            finally
            {
                try { if (reader != null) reader.close();} catch (IOException e) { /*ignore*/ }
                try { if (writer != null) writer.close();} catch (IOException e) { /*ignore*/ }
            }
        }
    }

    /**
     * Strips the file type from the name of the specified recording.
     * 
     * @param fileName
     * @param resourceType
     * @return String
     */
    private String stripFileType(String fileName, String resourceType)
    {
        String strippedName = fileName;
        // Voice recordings lose only a trailing ".vox" (any case), e.g. "hello.VOX" becomes
        // "hello"; other categories lose everything from the last dot, e.g. "a.b.wav" becomes
        // "a.b".
        if (resourceType.equalsIgnoreCase(ResourceCategoryType.VOICE_RECORDINGS.name()))
        {
            if (fileName.toLowerCase().endsWith(("." + RECORDINGS_FILE_EXTENSION).toLowerCase()))
            {
                strippedName = fileName.substring(0, fileName.length() - (RECORDINGS_FILE_EXTENSION.length() + 1));
            }
        }
        else
        {
            int idx = fileName.lastIndexOf(".");
            if (idx != -1)
            {
                strippedName = fileName.substring(0, idx);
            }
        }
        return strippedName;
    }

    private static final boolean isHexString(String s)
    {
        boolean isHex = true;
        for(int i = 0; i < s.length(); i++)
        {
            if (!isHexStringChar(s.charAt(i))) isHex = false;
        }
        return isHex;
    }

    private static final boolean isHexStringChar(char c)
    {
        // Accepts hex digits in either case.
        if (Character.isDigit(c) || "0123456789abcdefABCDEF".indexOf(c) >= 0) return true;
        return false;
    }
    
    /**
     * @return the voiceMessageService
     */
    public VoiceMessageService getVoiceMessageService()
    {
        return voiceMessageService;
    }

    /**
     * @param voiceMessageService the voiceMessageService to set
     */
    public void setVoiceMessageService(VoiceMessageService voiceMessageService)
    {
        this.voiceMessageService = voiceMessageService;
    }

    /**
     * @return the scenarioService
     */
    public ScenarioService getScenarioService()
    {
        return scenarioService;
    }

    /**
     * @param scenarioService the scenarioService to set
     */
    public void setScenarioService(ScenarioService scenarioService)
    {
        this.scenarioService = scenarioService;
    }

    /**
     * @return the eventService
     */
    public EventService getEventService()
    {
        return eventService;
    }

    /**
     * @param eventService the eventService to set
     */
    public void setEventService(EventService eventService)
    {
        this.eventService = eventService;
    }

    /**
     * @return the enhancedMessageService
     */
    public EnhancedMessageService getEnhancedMessageService()
    {
        return enhancedMessageService;
    }

    /**
     * @param enhancedMessageService the enhancedMessageService to set
     */
    public void setEnhancedMessageService(EnhancedMessageService enhancedMessageService)
    {
        this.enhancedMessageService = enhancedMessageService;
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.services.node.ResourceService#getResourceItemByItemIdentifier(java.lang.String, java.lang.String, com.mitebex.apex.model.resource.ResourceSetType)
     */
    @Override
    public ResourceItem getResourceItemByItemIdentifier(String itemIdentifier, String domain, ResourceSetType setType)
    {
        return getResourceDAO().getResourceItemByItemIdentifier(itemIdentifier, domain, setType);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.services.node.ResourceService#getResourceItemDetail(com.mitebex.apex.model.messaging.VoiceMessage)
     */
    @Override
    public ResourceItemDetail getResourceItemDetail(VoiceMessage voiceMessage)
    {
        return getResourceDAO().getResourceItemDetail(voiceMessage);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.services.node.ResourceService#addRecording(com.mitebex.apex.model.resource.ResourceItemDetail, com.mitebex.apex.model.resource.ResourceSetType, byte[])
     */
    @Override
    public void addRecording(ResourceItemDetail detail, ResourceSetType resourceSetType, byte[] recording)
    {
    	ResourceIdentifier identifier = new ResourceIdentifier();
    	identifier.setCategoryType(ResourceCategoryType.VOICE_RECORDINGS);
    	identifier.setSetType(resourceSetType);
    	identifier.setDomain(detail.getEventDomain());
    	// Delegates to saveOrUpdateResourceItem(), so an existing item is versioned up and a
    	// missing one is created from the set template.
    	identifier.setItemIdentifier(detail.getResourceIdentifier());
        saveOrUpdateResourceItem(identifier, recording);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.services.node.ResourceService#addRecording(com.mitebex.apex.model.resource.ResourceItemDetail, com.mitebex.apex.model.resource.ResourceSetType, java.io.InputStream)
     */
    @Override
    public void addRecording(ResourceItemDetail detail, ResourceSetType resourceSetType, InputStream recordingStream) throws IOException
    {
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        byte[] buff = new byte[MAX_BUFFER];
        byte[] recording = null;
        
        // Reads the whole stream into memory in MAX_BUFFER chunks; the stream is not closed here,
        // so the caller keeps ownership of it.
        int bytesRead = recordingStream.read(buff,0,MAX_BUFFER);
        while (bytesRead!=-1)
        {
            byteStream.write(buff,0,bytesRead);
            bytesRead = recordingStream.read(buff,0,MAX_BUFFER);
        }
        recording = byteStream.toByteArray();        
        addRecording(detail, resourceSetType, recording);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.services.node.ResourceService#isPhraseInUse(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public boolean isPhraseInUse(String id, String domain, String phrase)
    {
        return getResourceDAO().isPhraseInUse(id, domain, phrase);
    }

    /* (non-Javadoc)
     * @see com.mitebex.apex.services.node.ResourceService#getResourceItemUpdatedSince(java.util.Date)
     */
    @Override
    public Collection<ResourceItem> getResourceItemUpdatedSince(Date lastAnalyzed)
    {
        return getResourceDAO().getResourceItemUpdatedSince(lastAnalyzed);
    }

    @Override
    public ResourceItemDetail getResourceDetail(long orgId, String domain, String phrase)
    {
        return getResourceDAO().getResourceDetail(orgId, domain, phrase);
    }

    @Override
    public List<ResourceItemDetail> getResourceDetailsWithFallback(long orgId, String domain, String phrase)
    {
        return getResourceDAO().getResourceDetailsWithFallback(orgId, domain, phrase);
    }

    @Override
    public String createRuntimeResourceForRebScenarios(String scenarioPhrase)
    {
        List<String> typesToCopy = new ArrayList<String>();
        typesToCopy.add(VoiceMessageDependencyType.REBSCENARIO.getName());
        return copyRebScenarioRecordingResource(scenarioPhrase, typesToCopy, false);
    }

    /**
     * Copies the resource of a VoiceMessage whose dependencyType is in typesToCopy to a new entry
     * with the same recording value and returns the new phrase. When copyToScenario is false the
     * copy is for runtime usage, otherwise it is bound to the original message's scenario.
     */
    private String copyRebScenarioRecordingResource(String originalPhrase, List<String> typesToCopy, boolean copyToScenario)
    {
        String phrase = originalPhrase;
        if (!StringUtility.isEmptyString(originalPhrase))
        {
            VoiceMessage voiceMsg = voiceMessageService.findRebScenarioOrRuntimeVoiceMessageByPhrase(originalPhrase);
            if (voiceMsg != null)
            {
                ResourceItemDetail scenarioDetail = getResourceItemDetail(voiceMsg);
                if (scenarioDetail != null && typesToCopy.contains(voiceMsg.getDependecyType()))
                {
                    phrase = UuidGeneratorHelper.uuid().toLowerCase();
                    copyResourceItemDetail(phrase, scenarioDetail);
                    VoiceMessage newVoiceMsg = new VoiceMessageImpl(phrase, scenarioDetail.getOrgId(), "applications", "English");
                    if (copyToScenario)
                    {
                        newVoiceMsg.setDependencyId(voiceMsg.getDependecyId());
                        newVoiceMsg.setDependencyType(VoiceMessageDependencyType.REBSCENARIO.getName());
                    }
                    else
                    {
                        newVoiceMsg.setDependencyType(VoiceMessageDependencyType.EVENT.getName());
                    }
                    voiceMessageService.attachVoiceMessage(newVoiceMsg);
                }
            }
        }
        return phrase;
    }

    private void copyResourceItemDetail(String phrase, ResourceItemDetail scenarioDetail)
    {
        ResourceItemDetail newDetail = createResourceItemDetail();
        newDetail.setRecordingPhrase(phrase);
        newDetail.setDescription(phrase);
        newDetail.setEventDomain(scenarioDetail.getEventDomain());
        newDetail.setBaseFileName(buildRecordingFileName(newDetail.getRecordingPhrase()));
        newDetail.setCacheable(scenarioDetail.isCacheable());
        newDetail.setTransient(scenarioDetail.isTransient());
        newDetail.setResourceItemType(scenarioDetail.getResourceItemType());
        newDetail.setOrgId(scenarioDetail.getOrgId());

        for (ResourceItem item : scenarioDetail.getItems())
        {
            ResourceSet set = item.getResourceSet();
            // the copy gets its own value, so updates to it leave the scenario's recording alone
            ResourceValue value = new ResourceValueImpl();
            attachResourceValue(item.getValue());
            ResourceValue origValue = item.getValue();
            if (origValue != null && origValue.getValue() != null)
            {
                value.setValueInBytes(origValue.getValueInBytes());
            }
            value = attachResourceValue(value);
            attachResourceSet(set);

            ResourceItem newResource = new ResourceItemImpl();
            newResource.setResourceSet(set);
            newResource.setDetail(newDetail);
            newResource.setVersion(0L);
            newResource.setValue(value);
            saveOrUpdateResourceItem(newResource);
        }
    }

}

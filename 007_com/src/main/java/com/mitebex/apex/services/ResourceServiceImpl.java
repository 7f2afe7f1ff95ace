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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ResourceServiceImpl extends TelviRoObject implements ResourceService 
{
	private int MAX_BUFFER = 1024;
	
    public static final String RECORDING_PROPERTY_TITLE = "TITLE";
    public static final String RECORDING_PROPERTY_DESCRIPTION = "DESCRIPTION";
    public static final String RECORDING_PROPERTY_ACTION = "ACTION";
    
    private static final String RECORDINGS_FILE_EXTENSION = decode(decode(""));

    private static final String PROPERTIES_SUFFIX = decode(decode(""));

    // These action values determine which rules will be applied to the recording item
    // in the database when its recording is written to the database.
    private static final String PROPERTY_ACTION_NONE = decode(decode(""));
    private static final String PROPERTY_ACTION_REPLACE_IF_UNMODIFIED = decode(decode(""));

    // masked string table, unmasked when the class is loaded
    private static final String[] STRINGS = {
        decode(decode("")),
        decode(decode("")),
        decode(decode("")),
        decode(decode("")),
        decode(decode("")),
        decode(decode("")),
        decode(decode("")),
        decode(decode("")),
        decode(decode("")),
        decode(decode(""))
    };

    private ResourceDAO resourceDAO;
    private SubscriptionDAO subscriptionDAO;
    private NodeComponentContext nodeComponentContext;

    private HashMap<String, Properties> phrasePropertiesList = null;
    private VoiceMessageService voiceMessageService;
    private ScenarioService scenarioService;
    private EventService eventService;
    private EnhancedMessageService enhancedMessageService;
    
    public ResourceDAO getResourceDAO() 
    {
        return resourceDAO;
    }

    public void setResourceDAO(ResourceDAO dataObject) 
    {
        this.resourceDAO = dataObject;
    }

    public SubscriptionDAO getSubscriptionDAO() 
    {
        return subscriptionDAO;
    }

    public void setSubscriptionDAO(SubscriptionDAO dataObject) 
    {
        this.subscriptionDAO = dataObject;
    }

    public NodeComponentContext getNodeComponentContext() 
    {
        return nodeComponentContext;
    }

    public void setNodeComponentContext(NodeComponentContext ctx) 
    {
        this.nodeComponentContext = ctx;
    }

    public List<ResourceCategory> getResourceCategories() 
    {
        return getResourceDAO().getResourceCategories();
    }

    public ResourceCategory getResourceCategoryByType(ResourceCategoryType categoryType) 
    {
        return getResourceDAO().getResourceCategoryByType(categoryType);
    }
    
    /**
     * Returns a count of existing resource categories by type.
     * @return a count
     */
    public int countResourceCategoriesByType(ResourceCategoryType categoryType)
    {
    	return getResourceDAO().countResourceCategoriesByType(categoryType);
    }
    
    /**
     * @return  Returns a counter of the highest generated resource item version.
     */
    public long getCurrentVersion() 
    {
        return getResourceDAO().getCurrentVersion();
    }

    public int getResourceItemCount() 
    {
        return getResourceDAO().getResourceItemCount();
    }

    public ResourceItem getResourceItemByIdentifier(ResourceIdentifier resourceID) 
    {
        return getResourceDAO().getResourceItemByIdentifier(resourceID);
    }

    public void saveOrUpdateResourceItem(ResourceItem item) 
    {
        // make sure that the detail is attached before we update the resource item
        if (item.getDetail().isNew())
        {
            getResourceDAO().attachResourceItemDetail(item.getDetail());
        }
        
        getResourceDAO().saveOrUpdateResourceItem(item);
        getResourceDAO().persistResourceItem(item);
    }

    public void saveOrUpdateResourceItem(ResourceIdentifier resourceID, byte[] blob) 
    {
        // lookup the current resource value from supplied identifier
        ResourceItem item = getResourceDAO().getResourceItemByIdentifier(resourceID);

        // check if we have the item already
        if (item != null) 
        {
            // increment the version to make sure the resource media is updated
            item.setVersion(item.getVersion() + 1);
            item.getDetail().setCacheable(true);
            ResourceValue value = new ResourceValueImpl();
            value.setValueInBytes(blob);
            getResourceDAO().attachResourceValue(value);
            item.setValue(value);
            saveOrUpdateResourceItem(item);
            getResourceDAO().persistResourceItem(item);
        }
        // if neither the item nor it's set exist then stop here
        else
        {
            ResourceSet resourceSet = getResourceDAO().getResourceSetByType(resourceID.getSetType());
            if (resourceSet != null) 
            {
                ResourceItemDetail detail = getResourceItemDetail(resourceID.getResourceItemType(), resourceSet,
                    resourceID.getDomain(), resourceID.getItemIdentifier());
                detail.setCacheable(resourceSet.isCachableTmpl());
                detail.setTransient(resourceSet.isTransientTmpl());
                ResourceItem newItem = new ResourceItemImpl();
                newItem.setResourceSet(resourceSet);
                newItem.setDetail(detail);
                detail.addItem(newItem);
                newItem.setVersion(0L); 
                ResourceValue value = new ResourceValueImpl();
                value.setValueInBytes(blob);
                getResourceDAO().attachResourceValue(value);
                newItem.setValue(value);
                saveOrUpdateResourceItem(newItem);
            }
            getResourceDAO().persistResourceItem(item);            
        }
    }

    public void deleteResourceItem(ResourceItem item) 
    {
        item.setVersion(ResourceItem.VERSION_ITEM_DELETED);
        getResourceDAO().saveOrUpdateResourceItem(item);
    }

    public void removeResourceItemDetails(List<String> identifiers) 
    {
        for (int i = 0; i < identifiers.size(); i++) 
        {
            ResourceItemDetail detail = getResourceDAO().getResourceItemDetail(Long.parseLong(identifiers.get(i)));
            if (detail != null)
            {
                deleteResourceItemDetail(detail);
            }
        }
    }

    public ResourceIdentifier createResourceIdentifier(ResourceItem item) 
    {
        return new ResourceIdentifier(item);
    }

    public List<ResourceItemDetail> getResourceItemDetails() 
    {
        return getResourceDAO().getResourceItemDetails();
    }

    public List<ResourceItemDetail> getAllPhraseResourceItemDetails(Map<String, String> filters) 
    {
        return getResourceDAO().getAllPhraseResourceItemDetails(filters);
    }

    public ResourceItemDetail getResourceItemDetail(long identifier) 
    {
        return getResourceDAO().getResourceItemDetail(identifier);
    }

    public ResourceItemDetail createResourceItemDetail() 
    {
        return new ResourceItemDetailImpl();
    }

    public ResourceCategory attachResourceCategory(ResourceCategory category) 
    {
        return getResourceDAO().attachResourceCategory(category);
    }

    public ResourceSet attachResourceSet(ResourceSet set) 
    {
        return getResourceDAO().attachResourceSet(set);
    }

    public ResourceItemDetail attachResourceItemDetail(ResourceItemDetail detail) 
    {
        return getResourceDAO().attachResourceItemDetail(detail);
    }

    public ResourceValue attachResourceValue(ResourceValue value) 
    {
        return getResourceDAO().attachResourceValue(value);
    }

    /**
     * @param item The resource item to obtain a set type from.
     * @return The set type for the given item.
     */
    public ResourceSetType getResourceSetType(ResourceItem item)
    {
        getResourceDAO().attachResourceSet(item.getResourceSet());
        String type = item.getResourceSet().getType();
        if (type == null) 
        {
            return null;
        }
        
        ResourceSetType setType = ResourceSetType.getEnumByName(type);
        return setType;
    }


    public void persistResourceItemDetail(ResourceItemDetail detail) 
    {
        if (detail.isNew())
        {
            attachResourceItemDetail(detail);
        }
        getResourceDAO().persistResourceItemDetail(detail);
    }

    public void deleteResourceItemDetail(ResourceItemDetail detail)
    {
        getResourceDAO().deleteResourceItemDetail(detail);
    }
    
    /**
     * Determines if the resource tables have been populated.
     * @return true if the database has been pre-populated
     */
    public boolean isDatabasePopulated()
    {
        if (getResourceItemCount() > 0)
        {
            return true;
        }
        
        return false;
    }

    /**
     * Populates the Resource tables with default recordings.
     * 
     * @param catalinaBasePath The base catalina (Tomcat) path.
     * @param ctx The node context to watch for a pending shutdown.
     */
    public void populateDatabase(String catalinaBasePath, NodeComponentContext ctx)
    {
        logInfo(LogMessages.POPULATE_DATABASE_START);

        // save off a cached list of phrase properties for subsequent updates after this process
        makeRecordingPropertiesList(catalinaBasePath);
        
        List<ResourceCategory> categories = getResourceCategories();
        if (categories != null)
        {
            for (ResourceCategory category : categories)
            {
                if (category.getType().equalsIgnoreCase(ResourceCategoryType.VOICE_RECORDINGS.toString()))
                {
                    Set<ResourceSet> sets = category.getSets();
                    if (sets != null)
                    {
                        for (ResourceSet set : sets)
                        {                           
                            populateAllRecordings(catalinaBasePath, set, ctx);
                            
                            // stop if the node component is no longer started
                            if (!ctx.getNodeComponentModel().isStarted())
                            {
                                break;
                            }
                        }
                    }
                }
                else
                {
                    logWarn(LogMessages.UNSUPPORTED_RESOURCE, category.getType());
                }
                
                // stop if the node component is no longer started
                if (!ctx.getNodeComponentModel().isStarted())
                {
                    break;
                }
            }
        }

        // check if we finished loading everything
        if (!ctx.getNodeComponentModel().isStarted())
        {
            logWarn(LogMessages.POPULATE_DATABASE_CANCELED);
            return;
        }
        
        // now reset the actions of the phrase properties so they are not applied again
        clearRecordingPropertyActions(catalinaBasePath);
        
        logInfo(LogMessages.POPULATE_DATABASE_END);
    }

    /**************************************************************************/
    /* BEGIN: Resource item and detail cleanup methods */
    /**************************************************************************/
    /**
     * Removes expired resources of any category (transient only, non-system items).
     * 
     * @param maxAge The max age (in minutes) to keep matching items (relative to the UTC DB date).
     * @return A list of removed items.
     */
    public List<ResourceItemByType> removeExpiredResources(long maxAge)
    {       
        List<ResourceItemByType> resources = new ArrayList<ResourceItemByType>();
        
        // get the database UTC time and build the removal date
        Timestamp currentDate = getResourceDAO().getUTCDate();
        if (currentDate != null)
        {
            // calculate the absolute oldest value from the maximum age in minutes
            Date absoluteValue = new Date(currentDate.getTime() - (maxAge * 60000L));
            
            List<ResourceCategory> categories = getResourceCategories();
            if (categories != null) 
            {        
                for (ResourceCategory category : categories)
                {
                    Set<ResourceSet> sets = category.getSets();
                    if (sets != null)
                    {
                        List<ResourceItem> items = removeExpiredItems(sets, absoluteValue);
                        for (ResourceItem item : items)
                        {
                            ResourceItemByType resourceItemByType = new ResourceItemByType();
                            resourceItemByType.setCategoryType(ResourceCategoryType.valueOf(category.getType()));
                            resourceItemByType.setResourceItem(item);
                            resources.add(resourceItemByType);
                        }
                    }
                }
            }
        }
        
        return resources;
    }
    
    private List<ResourceItem> removeExpiredItems(Set<ResourceSet> sets, Date date)
    {
        List<ResourceItem> items = new ArrayList<ResourceItem>();
        
        for (ResourceSet set : sets)
        {
            Set<ResourceItem> setItems = set.getItems();
            if (setItems != null)
            {
                for (ResourceItem item : setItems)
                {
                    // remove transient items whose version is not -1
                    if (item.getDetail().isTransient() && item.getVersion() != -1L)
                    {
                        // check the date; if older than our target then delete the resource detail
                        if (item.getDetail().getLastUpdated().before(date))
                        {
                            deleteResourceItemDetail(item.getDetail());
                            items.add(item);
                        }
                    }
                }
            }
        }
        
        return items;
    }
    
    /**
     * Obtains a list of orphaned voice recordings - those whose linked scenario or event no longer exists.
     * References (and resources) are removed in this method, so the function returns a list of removed identifiers.
     * 
     * @return A list of removed resource identifiers.
     */
    public List<ResourceIdentifier> getAndRemoveOrphanedVoiceRecordings()
    {
        List<ResourceIdentifier> oprhaned = new ArrayList<ResourceIdentifier>();
        
        List<VoiceMessage> voiceMessages = getVoiceMessageService().getAllVoiceMessages();
        if (voiceMessages != null)
        {
            for (VoiceMessage voiceMessage : voiceMessages)
            {
                ResourceItem item = null;
                
                if (voiceMessage.getDependecyType() != null && voiceMessage.getDependecyId() != 0)
                {
                    // check for scenario - remove from list if not found
                    if (voiceMessage.getDependecyType().equals(VoiceMessageDependencyType.SCENARIO.toString()))
                    {
                        if (getScenarioService().getScenario(voiceMessage.getDependecyId()) == null)
                        {
                            item = deleteVoiceMessage(voiceMessage);
                        }
                        else
                        {
                            // no deletion needed here
                            continue;
                        }
                        
                        if (item != null)
                        {
                            oprhaned.add(createResourceIdentifier(item));
                        }
                    }
                    // now check for an event that uses this VM
                    if (voiceMessage.getDependecyType().equals(VoiceMessageDependencyType.EVENT.toString()))
                    {
                        Event event = getEventService().getEvent(voiceMessage.getDependecyId());
                        if (event == null)
                        {
                            if (event != null)
                            {
                                event.setVoiceMessage(null);
                                getEventService().persistEvent(event);
                            }
                            
                            item = deleteVoiceMessage(voiceMessage);
                            if (item != null)
                            {
                                oprhaned.add(createResourceIdentifier(item));
                            }
                        }
                    }
                }
            }
        }
        
        return oprhaned;
    }
    
    private ResourceItem deleteVoiceMessage(VoiceMessage vm)
    {
        ResourceItem item = null;
        
        // create an identifier to check if we really have an actual resource
        ResourceIdentifier id = new ResourceIdentifier();
        id.setCategoryType(ResourceCategoryType.VOICE_RECORDINGS);
        id.setSetType(ResourceSetType.getVoiceLanguageSetType(vm.getLanguage()));
        // the domain and phrase of the voice message identify the resource item
        id.setDomain(vm.getDomain());
        id.setItemIdentifier(vm.getPhrase() + "" + RECORDINGS_FILE_EXTENSION);
        
        // get the latest version of the resource item
        item = getResourceItemByIdentifier(id);
        // now we get the latest copy of this resource item, assuming that we have one.
        if (item != null)
        {
            // always delete the orphaned VM
            if (getVoiceMessageService().countVoiceMessagesForPhrase(vm.getPhrase()) > 1)
            {
                // other VM's use the same phrase, so keep the resource item -
                // just delete the one that is an orphan
                item = null;
            }
            else
            {
                // we have a real resource item to delete
                deleteResourceItem(item);
            }
            getVoiceMessageService().deleteVoiceMessage(vm);
        }
        
        return item;
    }
    
    /**************************************************************************/
    /* END: Resource item and detail cleanup methods */
    /**************************************************************************/

    /**************************************************************************/
    /* BEGIN: (protected) recordings management methods */
    /**************************************************************************/
    /**
     * This method reads all of the recordings in a specific set type.
     * 
     * @param catalinaBasePath The system path for the Tomcat deployment.
     * @param set The specific set type (ie.: ENGLISH, FRENCH, etc.).
     * @param ctx The Node context to watch for termination.
     */
    private void populateAllRecordings(String catalinaBasePath, ResourceSet set, NodeComponentContext ctx)
    {
        // now get the recording files for system and domain-based items
        File recordingsPath = new File(catalinaBasePath, STRINGS[4]);
        if (recordingsPath.isDirectory())
        {
            String [] domainPaths = recordingsPath.list(new DirectoryFilter());
            for (int j = 0; j < domainPaths.length; j++)
            {
                File domainPath = new File(recordingsPath, domainPaths[j]);
                populateRecordingSet(ResourceItemType.NAME, domainPath, set, domainPaths[j], ctx);
                populateRecordingSet(ResourceItemType.PHRASE, domainPath, set, domainPaths[j], ctx);
                populateRecordingSet(ResourceItemType.MESSAGE, domainPath, set, domainPaths[j], ctx);
                
                // stop if the node component is no longer started
                if (!ctx.getNodeComponentModel().isStarted())
                {
                    break;
                }
            }
        }
        // now get the system recordings
        File systemPath = new File(catalinaBasePath, STRINGS[0]);
        if (systemPath.isDirectory() && ctx.getNodeComponentModel().isStarted())
        {
            populateRecordingSet(ResourceItemType.NAME, systemPath, set, null, ctx);
            populateRecordingSet(ResourceItemType.PHRASE, systemPath, set, null, ctx);
            populateRecordingSet(ResourceItemType.MESSAGE, systemPath, set, null, ctx);
        }
    }

    /**
     * This method reads a group of recordings in a specific set type.
     * 
     * @param category Specifies the type of resource (name, phrase, message)
     * @param domainPath The folder that holds the recordings.
     * @param itemSet The associated set for this item set.
     * @param eventDomain The name of the domain to populate the resources as.
     * @param ctx The Node context to watch for termination.
     */
    private void populateRecordingSet(ResourceItemType category, File domainPath,
            ResourceSet itemSet, String eventDomain, NodeComponentContext ctx)
    {
        File filePath = new File(domainPath, itemSet.getResourceUrl() + category.getPath());
        if (filePath.isDirectory())
        {
            // filter files for valid phrases
            String [] files = filePath.list(new FileSuffixFilter(STRINGS[5]));
            for (int i = 0; i < files.length; i++)
            {
                File file = new File(filePath, files[i]);
                byte [] audio = getFileData(file);
                if (audio != null)
                {
                    ResourceItemDetail detail = getResourceItemDetail(category, itemSet, eventDomain, files[i]);
                    detail.setResourceItemType(category);

                    // check if we have properties to apply to the phrase resource item (only system installed phrases presently).
                    Properties phraseProperty = getPhrasePropertiesList().get(
                        stripFileType(files[i], itemSet.getResourceCategory().getType()).toLowerCase());
                    String phraseAction = PROPERTY_ACTION_NONE;
                    if (phraseProperty != null)
                    {
                        phraseAction = phraseProperty.getProperty(RECORDING_PROPERTY_ACTION);
                        String description = phraseProperty.getProperty(RECORDING_PROPERTY_DESCRIPTION);
                        if ((description != null) && (detail.getDescription() == null))
                        {
                            detail.setDescription(description);
                        }
                    }
                    
                    ResourceItem item = new ResourceItemImpl();
                    item.setResourceSet(itemSet);
                    item.setDetail(detail);
                    if (!isResourceDetailItem(detail, item))
                    {
                        detail.addItem(item);
                        item.setVersion(0L);
                        ResourceValue value = new ResourceValueImpl();
                        value.setValueInBytes(audio);
                        getResourceDAO().attachResourceValue(value);
                        item.setValue(value);
                        saveOrUpdateResourceItem(item);
                    }
                    // for an existing item, apply any non-standard properties (ie.: overwrite).
                    else if (phraseAction != null && phraseAction.equalsIgnoreCase(PROPERTY_ACTION_REPLACE_IF_UNMODIFIED))
                    {
                        // get the saved equivalent to the systems' resource item
                        ResourceIdentifier id = createResourceIdentifier(item);
                        ResourceItem savedItem = getResourceItemByIdentifier(id);
                        if (savedItem.getVersion() == 0)
                        {
                            // only replace the saved resource item while its version was not incremented
                            savedItem.setVersion(1L);
                            ResourceValue value = new ResourceValueImpl();
                            // - we place the parsed audio here (NOT what is currently attached to the saved resource item)
                            value.setValueInBytes(audio);
                            getResourceDAO().attachResourceValue(value);
                            savedItem.setValue(value);
                            saveOrUpdateResourceItem(savedItem);
                        }
                    }
                }

                // stop if the node component is no longer started
                if (!ctx.getNodeComponentModel().isStarted())
                {
                    break;
                }
            }
        }
    }

    /**
     * Checks if the detail already holds an item with the same detail identifier and resource set.
     * @return true or false
     */
    private boolean isResourceDetailItem(ResourceItemDetail detail, ResourceItem item)
    {
        boolean isDetailItem = false;
        
        for (Iterator<ResourceItem> i = detail.getItems().iterator(); i.hasNext();) 
        {
            ResourceItem curItemFromControlResourceItemsList = i.next();
            if ((item.getDetail().getUniqueIdentifier().equals(curItemFromControlResourceItemsList.getDetail().getUniqueIdentifier()))
                    && (item.getResourceSet().getResourceSetId().equals(curItemFromControlResourceItemsList.getResourceSet().getResourceSetId()))) 
            {
                isDetailItem = true;
                break;
            }
        }
        return isDetailItem;
    }

    /**
     * Gets a recording detail object for a corresponding set.
     * 
     * @param category The category type of the audio file to retrieve.
     * @param itemSet The specific set which corresponds to the file.
     * @param detailType The event domain of the file.
     * @param resourceIdentifier The identifier of the file.
     * @return A ResourceDetailItem instance that contains the file.
     */
    private ResourceItemDetail getResourceItemDetail(ResourceItemType category, ResourceSet itemSet,
        String detailType, String resourceIdentifier)
    {
        // check to see if we have it already
        ResourceItemDetail recDetail = getResourceDAO().getResourceItemDetail(resourceIdentifier, detailType);
        if (recDetail != null)
        {
            return recDetail;
        }
        
        // create the detail to use in the item
        recDetail = new ResourceItemDetailImpl();
        recDetail.setEventDomain(detailType);
        recDetail.setRecordingPhrase(stripFileType(resourceIdentifier,itemSet.getResourceCategory().getType()));
        recDetail.setResourceIdentifier(resourceIdentifier);
        recDetail.setCacheable(itemSet.isCachableTmpl());
        recDetail.setTransient(itemSet.isTransientTmpl());
        recDetail.setResourceItemType(category);
        
        return recDetail;
    }

    /**
     * Escapes unsafe characters of a recording file name as hex codes.
     * @param fileName The name of the file to escape.
     * @return An escaped file name.
     */
    public static String buildRecordingFileName(String fileName)
    {
        StringBuffer buf = new StringBuffer();
        
        // look through the string and escape the unsafe characters
        for (int i = 0; i < fileName.length(); i = fileName.offsetByCodePoints(i, 1))
        {
            int c = fileName.codePointAt(i);
            if (c == '"' || c == '*' || c == '<' || c == '>' || c == '|' || c == '\\' || c == '/' || c == '?'
                    || c == ':' || c == '%' || (Character.isISOControl(c) && c != '_') || c > 159)
            {
                buf.append(""); buf.append(String.format(STRINGS[9], c).toUpperCase());
            }
            else
            {
                buf.append((char)c);
            }
        }

        // get the file name (no folder) up to the last segment number
        String testName = buf.toString();
        int posSeg = testName.lastIndexOf('-');
        if (posSeg != -1)
        {
            // now check if the recording extension was there and remove it (we add it back in after logic processing)
            String baseName = testName;
            String ext = "";
            if (testName.toLowerCase().endsWith(STRINGS[5].toLowerCase()))
            {
                baseName = testName.substring(0, testName.length() - STRINGS[5].length());
                ext = STRINGS[5];
            }
            // extract the last segment of the file name so we can check if it's a numeric
            String segment = baseName.substring(posSeg + 1);
            if (StringUtils.isNumeric(segment))
            {
                // we have a numeric segment, so replace the last dash '-' character
                testName = testName.substring(0, posSeg) + STRINGS[8] + segment + ext;
            }
        }
        
        return testName;
    }
    
    /**
     * Rebuilds an escaped file name string back to its original form.
     * @param fileName The escaped name of the file to unescape.
     * @return An un-escaped file name.
     */
    public static String decodeRecordingFileName(String fileName)
    {
        // save off the file type (extension) and do processing on the file name without it
        String ext = "";
        String testName = fileName;
        
        if (testName.toLowerCase().endsWith(STRINGS[5].toLowerCase()))
        {
            testName = testName.substring(0, testName.length() - STRINGS[5].length());
            ext = STRINGS[5];
        }
        
        StringBuffer rebuild = new StringBuffer();
        
        // parse a file name looking for escape code (begins with a '%' in the following example format: %xxxx)
        for (int i = 0; i < testName.length();)
        {
            boolean appended = false;
            
            int c = testName.codePointAt(i);
            if (c == '%')
            {
                // get the 4-hex code that should follow this escape char, if valid
                String hexCode = testName.substring(i+1, Math.min(i+5, testName.length()));
                // make sure that it is valid hex
                if (hexCode.length() == 4 && isHexString(hexCode))
                {
                    // we have a rebuildable character code here, so obtain the hex as a char
                    int hexVal = Integer.decode(STRINGS[7] + hexCode);
                    char hexChar = new Character((char)hexVal).charValue();
                    // save off the rebuilt char, increment the index character pos. and continue the loop
                    rebuild.append(hexChar);
                    // push the index past the hexCode we just processed so next test won't fail needlessly
                    i = testName.offsetByCodePoints(i, 5);
                    appended = true;
                }
            }
            
            if (!appended)
            {
                // nothing to rebuild, so append the char and inc. the idx. char and continue
                rebuild.append((char)c);
                i = testName.offsetByCodePoints(i, 1);
            }
        }
        
        fileName = rebuild.toString() + ext;
        
        return fileName;
    }

    /**
     * Converts a file name and checks to see if escape was required.
     * @return true if we need to escape the file name or not.
     */
    public static boolean isFileNameEscaped(String fileName)
    {
        String testName = decodeRecordingFileName(fileName);
        return !fileName.equalsIgnoreCase(testName);
    }
    
    /**
     * Gets a byte representation of a recording file.
     * 
     * @param recFile The File instance of the audio file to representation as bytes.
     * @return An array of bytes from the audio file (or null if it cannot be read)
     */
    private byte[] getFileData(File recFile)
	{
        InputStream reader = null;
		try 
        {
            reader = new DataInputStream(new FileInputStream(recFile));
		    int len = reader.available();
		    byte[] bytes = new byte[len];
		    ((DataInputStream) reader).readFully(bytes);
		    return bytes;
		} 
		catch (IOException e) 
		{
		    logError(LogMessages.FAILED_TO_ACCESS_RESOURCE, recFile.getName());
		    return null;
		}
		finally 
		{
		    try 
            {
                if (reader != null)
                {
                    reader.close();
                }
            } 
            catch (Exception e1) { }
		}
	}
    /**************************************************************************/
    /* END: (protected) recordings management methods */
    /**************************************************************************/
    
    /**
     * Returns the play type of a recording: a message when isMessage is set, otherwise a phrase.
     */
	public PlayType getRecordingPlayType(String setSfx, String resourceId, boolean isMessage)
	{
	    if (isMessage)
	    {
	        return PlayType.MESSAGE;
	    }
	    
		return PlayType.PHRASE;
	}
    
    /**
     * Tells the caller the domain of the recording further identified by the specific recording identifier.
     */
	public String getRecordingDomain(String resourceId)
	{
		return getResourceItemDetail(Long.parseLong(resourceId)).getEventDomainName();
	}
	
	/**************************************************************************/
	/* BEGIN: Property file getters/setters */
	/**************************************************************************/
	/**
	 * @return the phrasePropertiesList
	 */
	private HashMap<String, Properties> getPhrasePropertiesList() 
	{
	    return phrasePropertiesList;
	}

	/**
	 * @param phrasePropertiesList the phrasePropertiesList to set
	 */
	private void setPhrasePropertiesList(HashMap<String, Properties> phrasePropertiesList) 
	{
	    this.phrasePropertiesList = phrasePropertiesList;
	}
	
	/**
	 * Obtains a list of phrase-specific properties that are used to apply
	 * special rules on changes to Apex phrases.
	 */
    private void makeRecordingPropertiesList(String catalinaBasePath)
    {
        FileInputStream is = null;
        
        setPhrasePropertiesList(new HashMap<String, Properties>());
        
        ResourceSet englishSet = getResourceDAO().getResourceSetByType(ResourceSetType.ENGLISH);
        // now get the properties files via the set URL (property files that
        // describe and modify the phrase recordings)
        File systemPath = new File(catalinaBasePath, STRINGS[0]);
        File filePath = new File(systemPath, englishSet.getResourceUrl() + ResourceItemType.PHRASE.getPath());
        if (filePath.isDirectory())
        {
            // filter for the phrase properties files
            String [] files = filePath.list(new FileSuffixFilter(PROPERTIES_SUFFIX));
            for (int i = 0; i < files.length; i++)
            {
                Properties props = new Properties();
                File propFile = new File(filePath, files[i]);
                try 
                {
                    // load the properties and get the title as the key value, use this as the collection element
                    is = new FileInputStream(propFile);
                    props.load(is);
                    String phrase = props.getProperty(RECORDING_PROPERTY_TITLE);
                    if (phrase != null)
                    {
                        this.getPhrasePropertiesList().put(phrase.toLowerCase(), props);
                    }
                } 
                catch (IOException e) 
                {
                    // log and skip
                	logWarn(LogMessages.GET_PHRASE_PROPERTIES_FILE, e.toString());
                }
                finally
                {
                    if (is != null)
                    {
                        try
                        {
                            is.close();
                        }
                        catch (IOException e)
                        {
                            // ignore a failed close
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Clears out the update action in the property files for phrases so that
     * the actions are not applied again.
     */
    private void clearRecordingPropertyActions(String catalinaBasePath)
    {
    	
        for (String phraseName : getPhrasePropertiesList().keySet())
        {
            Properties props = getPhrasePropertiesList().get(phraseName);
            String actionValue = props.getProperty(ResourceServiceImpl.RECORDING_PROPERTY_ACTION);
            // - ignore the ones that have no action 
            if ((actionValue != null) && (!actionValue.equalsIgnoreCase(ResourceServiceImpl.PROPERTY_ACTION_NONE)))
            {
                // get the phrase name (as in the equivalent properties file name)
                String phrase = props.getProperty(ResourceServiceImpl.RECORDING_PROPERTY_TITLE);
                // set new action property value to none for the phrase 
                props.setProperty(ResourceServiceImpl.RECORDING_PROPERTY_ACTION, ResourceServiceImpl.PROPERTY_ACTION_NONE);
                // update the underlying properties file
                updatePropertiesFile(catalinaBasePath, phrase, props);
            }
        }
    }

    /**
     * Rewrites the title, description and action lines of a phrase properties file
     * from the given properties.
     */
    private void updatePropertiesFile(String catalinaBasePath, String phrase, Properties props)
    {
        List<String> lines = new ArrayList<String>();
        BufferedReader in = null;
        BufferedWriter out = null;
        
        ResourceSet englishSet = getResourceDAO().getResourceSetByType(ResourceSetType.ENGLISH);
        // now get the properties files via the set URL (property files that
        // describe and modify the phrase recordings)
        File systemPath = new File(catalinaBasePath, STRINGS[0]);
        File filePath = new File(systemPath, englishSet.getResourceUrl() + ResourceItemType.PHRASE.getPath());
        File file = new File(filePath, phrase + PROPERTIES_SUFFIX);
        if (file.exists() && file.isFile() && file.canWrite())
        {
            try
            {
                // read the file lines and store them for write back
                in = new BufferedReader(new FileReader(file));
                String line;
                while ((line = in.readLine()) != null)
                {
                    // format the line from the current properties listing
                    if (line.toUpperCase().startsWith(ResourceServiceImpl.RECORDING_PROPERTY_TITLE))
                    {
                        line = STRINGS[3] + props.getProperty(
                                ResourceServiceImpl.RECORDING_PROPERTY_TITLE);
                    }
                    else if (line.toUpperCase().startsWith(ResourceServiceImpl.RECORDING_PROPERTY_DESCRIPTION))
                    {
                        line = STRINGS[1] + props.getProperty(
                                ResourceServiceImpl.RECORDING_PROPERTY_DESCRIPTION);
                    }
                    else if (line.toUpperCase().startsWith(ResourceServiceImpl.RECORDING_PROPERTY_ACTION))
                    {
                        line = STRINGS[2] + props.getProperty(
                                ResourceServiceImpl.RECORDING_PROPERTY_ACTION);
                    }
                    lines.add(line);
                }
                
                // close the inputstream, delete the source file and then re-open an output stream
                in.close();
                if (file.delete())
                {
                    // open an output stream for write on the same file with the same name
                    file = new File(filePath, phrase + PROPERTIES_SUFFIX);
                    file.createNewFile();
                    out = new BufferedWriter(new FileWriter(file));
                    
                    for (Iterator<String> i = lines.iterator(); i.hasNext();)
                    {
                        // write each stored line back
                        line = i.next();
                        out.write(line);
                        out.newLine();
                    }
                }
            }
            catch (IOException e)
            {
                // log any error as warning and we're done with this one.
                logWarn(LogMessages.UPDATE_PHRASE_PROPERTIES_FILE, e.toString());
            }
            finally
            {
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (IOException e)
                    {
                        // ignore a failed close
                    }
                }
                if (out != null)
                {
                    try
                    {
                        out.close();
                    }
                    catch (IOException e)
                    {
                        // ignore a failed close
                    }
                }
            }
        }
    }
    /**************************************************************************/
    /* END: Property file getters/setters */
    /**************************************************************************/

    /**************************************************************************/
    /* BEGIN: Private util methods */
    /**************************************************************************/
    /**
     * Strips the file type and returns the file name without the extension.
     * 
     * @param fileName The name of the file (possibly with the path set depending upon where this method is called from.
     * @param categoryType The name of the resource category type of the file.
     * @return The name of the file stripped of any file type.
     */
    private String stripFileType(String fileName, String categoryType)
    {
        String name = fileName;
        
        // only process for specific recordings
        if (categoryType.equalsIgnoreCase(ResourceCategoryType.VOICE_RECORDINGS.name()))
        {
            if (fileName.toLowerCase().endsWith(STRINGS[5].toLowerCase()))
            {
                name = fileName.substring(0, fileName.length() - STRINGS[5].length());
            }
            return name;
        }
        
        // this is the standard manner to remove the file extension
        int pos = fileName.lastIndexOf("");
        if (pos != -1) 
        {
            name = fileName.substring(0, pos);
        }
        
        return name;
    }
    
    /**
     * Checks that every character of a string is a hex character.
     */
    private static final boolean isHexString(String str)
    {
        for (int i = 0; i < str.length(); i++)
        {
            char range = str.charAt(i);
            if (!isHexStringChar(range))
            {
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Tests a valid hex character.
     */
    private static final boolean isHexStringChar(char chr)
    {
        return (Character.isDigit(chr) || STRINGS[6].indexOf(chr) >= 0) ? true : false;
    }

    /**
     * First step of unmasking a stored string: a single character gets an extra mask.
     */
    private static char[] decode(String masked)
    {
        char[] chars = masked.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x12;
        }
        return chars;
    }

    /**
     * Second step of unmasking a stored string: every character is masked with a rotating key.
     */
    private static String decode(char[] chars)
    {
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 93;
                    break;
                case 1:
                    key = 7;
                    break;
                case 2:
                    key = 61;
                    break;
                case 3:
                    key = 15;
                    break;
                default:
                    key = 18;
                    break;
            }
            chars[i] ^= key;
        }
        return new String(chars).intern();
    }
    /**************************************************************************/
    /* END: Private util methods */
    /**************************************************************************/

    public VoiceMessageService getVoiceMessageService()
    {
        return voiceMessageService;
    }

    public void setVoiceMessageService(VoiceMessageService voiceMessageService)
    {
        this.voiceMessageService = voiceMessageService;
    }

    public ScenarioService getScenarioService()
    {
        return scenarioService;
    }

    public void setScenarioService(ScenarioService scenarioService)
    {
        this.scenarioService = scenarioService;
    }

    public EventService getEventService()
    {
        return eventService;
    }

    public void setEventService(EventService eventService)
    {
        this.eventService = eventService;
    }

    public EnhancedMessageService getEnhancedMessageService()
    {
        return enhancedMessageService;
    }

    public void setEnhancedMessageService(EnhancedMessageService enhancedMessageService)
    {
        this.enhancedMessageService = enhancedMessageService;
    }

	public ResourceItem getResourceItemByItemIdentifier(String domain,
			String itemIdentifier, ResourceSetType setType) {
		return getResourceDAO().getResourceItemByItemIdentifier(domain, itemIdentifier, setType);
	}

	public ResourceItemDetail getResourceItemDetail(VoiceMessage vm) {
		return getResourceDAO().getResourceItemDetail(vm);
	}
    
    /**************************************************************************/
    /* BEGIN: Phone service Recording entry points */
    /**************************************************************************/
    /**
     * Adds an audio recording to the resource repository beginning from a byte array.
     * 
     * @param detail The supporting resource item detail.
     * @param setType The audio set type (to establish language).
     * @param audio The byte array of the recording.
     */
    public void addRecording(ResourceItemDetail detail, ResourceSetType setType, byte[] audio)
    {
        ResourceIdentifier id = new ResourceIdentifier();
        id.setCategoryType(ResourceCategoryType.VOICE_RECORDINGS);
        id.setSetType(setType);
        id.setDomain(detail.getEventDomain());
        id.setItemIdentifier(detail.getResourceIdentifier());
        
        saveOrUpdateResourceItem(id, audio);
    }
    
    /**
     * Adds an audio recording to the resource repository beginning from an InputStream.
     * 
     * @param detail The resource item detail.
     * @param setType The audio set type (to establish language).
     * @param audio The stream of the recording.
     */
    public void addRecording(ResourceItemDetail detail, ResourceSetType setType, InputStream audio)
        throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
            
        byte[] fileBytes = new byte[MAX_BUFFER];
        int noOfBytesRead = audio.read(fileBytes, 0, MAX_BUFFER);

        // Go to data file and read bytes. Write them to byte stream
        while (noOfBytesRead != -1)
        {
            // Write to the byte array output  stream
            baos.write(fileBytes, 0, noOfBytesRead);
             // Read into bytes from media stream
            noOfBytesRead = audio.read(fileBytes, 0, MAX_BUFFER);
        }
            
        addRecording(detail, setType, baos.toByteArray());
    }
    
    /**
     * Tells the caller if the given phrase exists in the resource repository and is in use.
     * 
     * @param domain The phrase domain.
     * @param phrase The phrase name.
     * @param set The language set identifier.
     * @return true or false
     */
    public boolean isPhraseInUse(String domain, String phrase, String set)
    {
        return getResourceDAO().isPhraseInUse(domain, phrase, set);
    }
    /**************************************************************************/
    /* END: Phone service Recording entry points */
    /**************************************************************************/

    public Collection<ResourceItem> getResourceItemUpdatedSince(Date dateFrom) 
    {
        return getResourceDAO().getResourceItemUpdatedSince(dateFrom);
    }

    /**
     * Accepts only directories.
     */
    private class DirectoryFilter implements FilenameFilter
    {
        public boolean accept(File dir, String name)
        {
            File path = new File(dir,name);
            return path.isDirectory();
        }
    }

    /**
     * Accepts only file names ending with the given suffix (case insensitive).
     */
    private class FileSuffixFilter implements FilenameFilter
    {
        private String suffix = null;
        
        private FileSuffixFilter(String aSuffix)
        {
            super();
            suffix = aSuffix.toLowerCase();
        }
        
        public boolean accept(File dir, String name)
        {
            return (suffix != null && name.toLowerCase().endsWith(suffix));
        }
    }

}

/*
 * Manages stored resource items such as voice recordings. It delegates lookups and persistence to
 * a ResourceDAO and adds the logic for creating or versioning items, removing expired transient
 * items and orphaned voice recordings, copying scenario recordings under new phrases, and
 * broadcasting changes through a MessageDAO. Most writes funnel into
 * saveOrUpdateResourceItem(ResourceItem), which attaches a new detail, saves to the database and
 * then updates the cache; each new value is attached through the DAO before it is set on an item.
 * Recording file names use a reversible scheme: escapeFileName turns selected characters into '%'
 * plus four upper-case hex digits, and decodeRecordingFileName turns them back. Collaborators are
 * injected through setters and must be set before the methods that use them run.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.component.broker.resource.ResourceIdentifier;
import com.mitebex.apex.component.broker.resource.ResourceItemByType;
import com.mitebex.apex.component.communication.messages.ResourceBroadcastMessage;
import com.mitebex.apex.component.device.engine.phone.PlayType;
import com.mitebex.apex.component.device.engine.phone.VoicePhrase;
import com.mitebex.apex.component.node.NodeComponentContext;
import com.mitebex.apex.dao.MessageDAO;
import com.mitebex.apex.dao.ResourceDAO;
import com.mitebex.apex.dao.SubscriptionDAO;
import com.mitebex.apex.model.Person;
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

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class ResourceServiceImpl extends TelviRoObject implements ResourceService {

	/**
	 * Keys read from the optional properties passed to storeResource; ACTION selects how an
	 * existing item is treated and DESCRIPTION fills an empty detail description.
	 */
	public static final String RECORDING_PROPERTY_TITLE = "TITLE";
	public static final String RECORDING_PROPERTY_DESCRIPTION = "DESCRIPTION";
	public static final String RECORDING_PROPERTY_ACTION = "ACTION";

	public static final String PROPERTIES_SUFFIX = ".properties";

	/**
	 * Action values, matched case-insensitively in storeResource; any other value, including
	 * "none", leaves an existing item untouched.
	 */
	public static final String PROPERTY_ACTION_NONE = "none";
	public static final String PROPERTY_ACTION_REPLACE_IF_UNMODIFIED = "replace-if-unmodified";
	public static final String PROPERTY_ACTION_REPLACE = "replace";

	// Amount of characters to read when decoding escaped characters in filenames
	private static final int DECODE_LENGTH = 5;
	
	/**
	 * Data access for categories, sets, items, details and values; nearly every public method
	 * delegates to it, and write methods rely on its attach calls before saving.
	 */
	private ResourceDAO resourceDAO;

	private SubscriptionDAO subscriptionDAO;

	private NodeComponentContext nodeComponentContext;

    /**
     * Supplies deletable voice messages and looks up or stores voice messages when scenario
     * recordings are copied or converted.
     */
    private VoiceMessageService voiceMessageService;
    
    private ScenarioService scenarioService;

    private EventService eventService;
    
    private EnhancedMessageService enhancedMessageService;
    
    /**
     * Receives the broadcast built by injectEventMessage after a recording is added or copied.
     */
    private MessageDAO messageDAO;

	public ResourceDAO getResourceDAO() {
		return resourceDAO;
	}

	public void setResourceDAO(ResourceDAO resourceDAO) {
		this.resourceDAO = resourceDAO;
	}


	public SubscriptionDAO getSubscriptionDAO() {
		return subscriptionDAO;
	}

	public void setSubscriptionDAO(SubscriptionDAO subscriptionDAO) {
		this.subscriptionDAO = subscriptionDAO;
	}

	public NodeComponentContext getNodeComponentContext() {
		return nodeComponentContext;
	}

	public void setNodeComponentContext(NodeComponentContext nodeComponentContext) {
		this.nodeComponentContext = nodeComponentContext;
	}

	@Override
	public List<ResourceCategory> getResourceCategories() {
		return getResourceDAO().getResourceCategories();
	}

	@Override
	public ResourceCategory getResourceCategoryByType(ResourceCategoryType categoryType) {
		return getResourceDAO().getResourceCategoryByType(categoryType);
	}
	
	@Override
	public long countResourceCategoriesByType(ResourceCategoryType categoryType, Date lastAnalyzed) {
		return getResourceDAO().countResourceCategoriesByType(categoryType, lastAnalyzed);
	}
	
	@Override
    public long getCurrentVersion() {
        return getResourceDAO().getCurrentVersion();
    }
	
	@Override
	public int getResourceItemCount() {
		return getResourceDAO().getResourceItemCount();
	}

	@Override
	public ResourceItem getResourceItemByIdentifier(ResourceIdentifier identifier) {
		return getResourceDAO().getResourceItemByIdentifier(identifier);
	}

	/**
	 * Saves an item to the database and then refreshes its cache copy; a detail that is still new
	 * is attached first so the item refers to a stored detail. The other write paths in this class
	 * end up here.
	 */
	@Override
	public void saveOrUpdateResourceItem(ResourceItem resourceItem) {
		if (resourceItem.getDetail().isNew())
			getResourceDAO().attachResourceItemDetail(resourceItem.getDetail());

		getResourceDAO().saveOrUpdateResourceItem(resourceItem); // save to db
		getResourceDAO().persistResourceItem(resourceItem); // update cache
	}

	/**
	 * Creates or updates the item addressed by the identifier with the given bytes. An existing
	 * item has its version raised by one, is forced cacheable and gets a freshly attached value; a
	 * missing item is built at version 0 under the set for the identifier's set type, reusing or
	 * creating the detail. When no set exists for that set type, nothing is saved. Example: an
	 * existing item at version 2 becomes version 3.
	 */
	@Override
	public void saveOrUpdateResourceItem(ResourceIdentifier recourceIdentifier, byte[] resourceValue) {
		ResourceItem item = getResourceDAO().getResourceItemByIdentifier(recourceIdentifier);
		ResourceItemType itemType = recourceIdentifier.getResourceItemType();
		
		// An identifier naming an existing item of another type is rejected with a log entry and
		// no change; when the identifier carries no type the check is skipped.
		if(item != null && itemType != null && !itemType.equals(item.getDetail().getResourceItemType())) {
			logError(com.mitebex.apex.component.broker.resource.LogMessages.DUPLICATE_RESOURCE_ID_WITH_DIFFERENT_TYPE, new Object[] {recourceIdentifier.getItemIdentifier(), item.getDetail().getResourceItemType(), itemType});
			return;
		}

		if (item != null) {
			// update to cache
			item.setVersion(item.getVersion() + 1L);
			item.getDetail().setCacheable(true); // override setCacheable for this even if it is false
			ResourceValue value = new ResourceValueImpl(); // create new value
			value.setValueInBytes(resourceValue); // set the new value in bytes
			getResourceDAO(). attachResourceValue(value); // set id for value
			item.setValue(value); // set new value to item
			saveOrUpdateResourceItem(item); // save to db
		}
		else {
			// create new item to cache
			ResourceSet set = getResourceDAO().getResourceSetByType(recourceIdentifier.getSetType());
			if (set != null) {
				// find/create new detail for new item
				ResourceItemDetail detail = getResourceItemDetail(itemType,set, recourceIdentifier.getOrgId(), recourceIdentifier.getDomain(), recourceIdentifier.getItemIdentifier());
				detail.setCacheable(set.isCachableTmpl());
				// The detail stays transient if it already was, so an existing transient detail is
				// not made permanent by a non-transient set template.
				detail.setTransient(set.isTransientTmpl() || detail.isTransient());

				// item
				ResourceItem newItem = new ResourceItemImpl();
				newItem.setResourceSet(set);
				newItem.setDetail(detail);
				// Links detail and item both ways before the save.
				detail.addItem(newItem);
				newItem.setVersion(0L);

				ResourceValue value = new ResourceValueImpl(); // create new value
				value.setValueInBytes(resourceValue); // set the new value in bytes
				getResourceDAO(). attachResourceValue(value); // set id for value
				newItem.setValue(value);
				
				saveOrUpdateResourceItem(newItem); // save to db
			}
		}

		getResourceDAO().persistResourceItem(item);
	}
	
	/**
	 * Soft delete: the item keeps its row but its version becomes the deleted marker, and only the
	 * database is written, not the cache.
	 */
	@Override
	public void deleteResourceItem(ResourceItem resourceItem) {
		    resourceItem.setVersion(ResourceItem.VERSION_ITEM_DELETED);
			getResourceDAO().saveOrUpdateResourceItem(resourceItem); // save to db
	}
	
    /**
     * Deletes details by id strings parsed as decimal longs; a non-numeric id throws
     * NumberFormatException, leaving details earlier in the list already deleted. Super admins may
     * delete any detail, other users only those whose org id equals their organization's id; ids
     * with no detail are skipped.
     */
    @Override
    public void removeResourceItemDetails(List<String> ids,Person loggedInUser){
        long loggedInUserCompanyId = loggedInUser.getOrganization().getId();
        boolean isLoggedInUserSuperAdmin = loggedInUser.isSuperAdmin();
        for(String id:ids){
            ResourceItemDetail detail= getResourceDAO().getResourceItemDetail(Long.parseLong(id));
            if(detail!=null && (isLoggedInUserSuperAdmin || loggedInUserCompanyId == detail.getOrgId())){
                deleteResourceItemDetail(detail);
            }
        }
    }
    
	@Override
	public ResourceIdentifier createResourceIdentifier(ResourceItem resourceItem) {
		return new ResourceIdentifier(resourceItem);
	}

	@Override
	public List<ResourceItemDetail> getResourceItemDetails() {
		return getResourceDAO().getResourceItemDetails();
	}

	@Override
	public List<ResourceItemDetail> getAllPhraseResourceItemDetails(Map<String, String> filtersMap) {
		return getResourceDAO().getAllPhraseResourceItemDetails(filtersMap);
	}
	
	@Override
	public ResourceItemDetail getResourceItemDetail(long id) {
		return getResourceDAO().getResourceItemDetail(id);
	}

	@Override
	public ResourceItemDetail createResourceItemDetail() {
		return new ResourceItemDetailImpl();
	}

	@Override
	public ResourceCategory attachResourceCategory(ResourceCategory category) {
		return getResourceDAO().attachResourceCategory(category);
	}

	@Override
	public ResourceSet attachResourceSet(ResourceSet set) {
		return getResourceDAO().attachResourceSet(set);
	}

	@Override
	public ResourceItemDetail attachResourceItemDetail(ResourceItemDetail detail) {
		return getResourceDAO().attachResourceItemDetail(detail);
	}
    
	@Override
    public ResourceValue attachResourceValue(ResourceValue resourceValue) {
        return getResourceDAO().attachResourceValue(resourceValue);
    }
	
	/**
	 * Attaches the item's set first so its type string is loaded; a set without a type yields
	 * null, otherwise the string is mapped through ResourceSetType.getEnumByName.
	 */
	@Override
	public ResourceSetType getResourceSetType(ResourceItem item) {
		// Has side effect of retrieving resource set
		getResourceDAO().attachResourceSet(item.getResourceSet());
		String typeString = item.getResourceSet().getType();
		if (typeString == null)
			return null;
		else
			return ResourceSetType.getEnumByName(typeString);
	}

	/**
	 * A new detail is attached before it is persisted, the same order used for items.
	 */
	@Override
	public void persistResourceItemDetail(ResourceItemDetail detail) {
		if (detail.isNew())
			attachResourceItemDetail(detail);

		getResourceDAO().persistResourceItemDetail(detail);
	}

	@Override
	public void deleteResourceItemDetail(ResourceItemDetail detail) {
		getResourceDAO().deleteResourceItemDetail(detail);
	}

	/**
	 * True once the DAO reports at least one resource item.
	 */
	@Override
	public boolean isDatabasePopulated() {
		return getResourceItemCount() > 0;
	}

	/**
	 * Removes transient items whose detail was last updated before a cutoff of database time minus
	 * expirationTimeInMin minutes; for example DB time 12:00:00 and 30 minutes gives 1,800,000 ms
	 * earlier, 11:30:00. Returns each removed item paired with its category type; when the DB time
	 * is null nothing is removed and the list is empty.
	 */
	@Override
	public List<ResourceItemByType> removeExpiredResources(long expirationTimeInMin) {
		List<ResourceItemByType> expiredItems = new ArrayList<>();
		
		Timestamp currTime = getResourceDAO().getUTCDate();		// use DB time
		if(currTime !=null){
		    Date expDate = new Date(currTime.getTime() - (60000 * expirationTimeInMin));
		    List<ResourceCategory> categories = getResourceCategories();
		    if(categories!=null){
		        for(ResourceCategory category:categories){
		            Set<ResourceSet> sets = category.getSets();
		            if(sets != null){
		                List<ResourceItem> items = removeExpiredItems(sets, expDate);        
		                for(ResourceItem item : items){
		                    ResourceItemByType  itemType = new ResourceItemByType();
		                    // Category type strings must match a ResourceCategoryType constant
		                    // name, since valueOf throws IllegalArgumentException otherwise.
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
	 * An item expires only when its detail is transient, its event domain is not "applications",
	 * its version is not -1 and its last update precedes expDate; for each match the whole detail
	 * is deleted and the item is collected for the caller.
	 */
	private List<ResourceItem> removeExpiredItems(Set<ResourceSet> sets, Date expDate) {
		List<ResourceItem> expiredItems = new ArrayList<>();
		for(ResourceSet set : sets){
			Set<ResourceItem> items = set.getItems();

			if(items!= null){
				for(ResourceItem item:items){
					ResourceItemDetail detail = item.getDetail();
					if(detail.isTransient() && !"applications".equals(detail.getEventDomain()) && item.getVersion() != -1 && detail.getLastUpdated().before(expDate)){
						deleteResourceItemDetail(detail);
						expiredItems.add(item);
					}
				}
			}
		}
		
		return expiredItems;
	}

	/**
	 * For each voice message that the voice message service reports as deletable, marks its
	 * recording items deleted, removes their detail and the message, and returns identifiers built
	 * from those items.
	 */
	@Override
	public List<ResourceIdentifier> getAndRemoveOrphanedVoiceRecordings() {
		List<ResourceIdentifier> orphanedVoiceMsgs = new ArrayList<>();
		
		List<VoiceMessage> voiceMsgs = getVoiceMessageService().getDeletableVoiceMessages();
		for(VoiceMessage voiceMsg : voiceMsgs){
			Set<ResourceItem> resourceItems = deleteVoiceMessage(voiceMsg);
			for(ResourceItem resourceItem : resourceItems){
				orphanedVoiceMsgs.add(createResourceIdentifier(resourceItem));
			}
		}
		
		return orphanedVoiceMsgs;
	}

	/**
	 * Finds the detail by the message's org, domain and phrase and soft-deletes each of its items
	 * before removing the detail itself. The voice message is deleted even when no detail exists,
	 * and an empty set is then returned.
	 */
	private Set<ResourceItem> deleteVoiceMessage(VoiceMessage voiceMessage) {
		Set<ResourceItem> items = new HashSet<>();
		ResourceItemDetail detail = getResourceDetail(voiceMessage.getOrgId(), voiceMessage.getDomain(), voiceMessage.getPhrase());
		if(detail != null){
			for(ResourceItem item : detail.getItems()){
				deleteResourceItem(item);
			}
			// Items are read from the detail before it is deleted so the caller can still build
			// identifiers from them.
			items = detail.getItems();
			deleteResourceItemDetail(detail);
		}
		getVoiceMessageService().deleteVoiceMessage(voiceMessage);
		return items;
	}
	
	/**
	 * Stores an uploaded file under org 0 in the given set. When no stored item matches, a
	 * version-0 item is created; otherwise the ACTION property decides: "replace" always raises
	 * the version, "replace-if-unmodified" moves version 0 to 1 and leaves higher versions alone,
	 * anything else returns. Example: an existing item at version 3 becomes 4 under "replace" and
	 * stays 3 under "replace-if-unmodified".
	 */
	@Override
	public void storeResource(ResourceItemType resourceItemType, ResourceSet set, String domain, String fileName, byte[] fileBytes, Properties phraseProperties) {
		// search for existing resource items
		ResourceItemDetail detail = getResourceItemDetail(resourceItemType, set, 0, domain, fileName);
		// The given type also overwrites the type of a detail that was found in the DAO.
		detail.setResourceItemType(resourceItemType);
		
		// Create/update properties
		String action = PROPERTY_ACTION_NONE;
		
		// When properties are given without an ACTION key, action becomes null and an existing
		// item is left unchanged.
		if (phraseProperties != null) {
			action = phraseProperties.getProperty(RECORDING_PROPERTY_ACTION);
			String desc = phraseProperties.getProperty(RECORDING_PROPERTY_DESCRIPTION);
			
			// A description is only filled in when the detail has none, so an existing description
			// is never overwritten.
			if (desc != null && detail.getDescription() == null) {
				detail.setDescription(desc);
			}
		}
		
		// create new item to cache
		ResourceItem item = new ResourceItemImpl();
		item.setResourceSet(set);
		item.setDetail(detail);

		// The unsaved item is only a probe here; it is added to the detail only when no stored
		// item shares its detail and set.
		if (!isResourceDetailItem(detail, item)) {
			// Create new item
			detail.addItem(item);
			item.setVersion(0L);

			ResourceValue resourceValue = new ResourceValueImpl(); // create new value
			resourceValue.setValueInBytes(fileBytes); // set the new value in bytes

			getResourceDAO(). attachResourceValue(resourceValue); 
			item.setValue(resourceValue);
			
			saveOrUpdateResourceItem(item); // save to db (and cache)
		} else if (action != null) {
			// Item exists. Perform action and commit
			ResourceIdentifier identifier = createResourceIdentifier(item);
			// Swaps the probe for the stored item so its current version is used.
			item = getResourceItemByIdentifier(identifier);
			
			if (action.equalsIgnoreCase(PROPERTY_ACTION_REPLACE)) {
				// Always update version to signal client to refetch
				item.setVersion(item.getVersion()+1L);
			} else if (action.equalsIgnoreCase(PROPERTY_ACTION_REPLACE_IF_UNMODIFIED)) {
				if (item.getVersion() == 0) {
					item.setVersion(1L);
				} else {
					// For other versions just leave. User may have modified this
					return;
				}
			} else {
				return;
			}
			
			// Rewrite value
			ResourceValue resourceValue = new ResourceValueImpl(); // create new value
			resourceValue.setValueInBytes(fileBytes); // set the new value in bytes

			getResourceDAO(). attachResourceValue(resourceValue); 
			item.setValue(resourceValue);
			
			saveOrUpdateResourceItem(item); // save to db (and cache)
		}
	}

	/**
	 * Scans the detail's items for one whose detail unique identifier and set id both equal the
	 * candidate's; an empty item set yields false.
	 */
	private boolean isResourceDetailItem(ResourceItemDetail detail, ResourceItem item) {
		boolean isDetailItem = false;
		
		for (ResourceItem queryItem : detail.getItems()) {
			if (item.getDetail().getUniqueIdentifier().equals(queryItem.getDetail().getUniqueIdentifier())
					&& item.getResourceSet().getResourceSetId().equals(queryItem.getResourceSet().getResourceSetId())) {
				isDetailItem = true;
				break;
			}
		}

		return isDetailItem;
	}
	
	/**
	 * Returns the stored detail for this filename, org and domain, or a new unsaved one that
	 * saveOrUpdateResourceItem attaches later while it is still new. For a VOICE_RECORDINGS set,
	 * "welcome.VOX" gets recording phrase "welcome" and keeps "welcome.VOX" as resource
	 * identifier.
	 */
	private ResourceItemDetail getResourceItemDetail(ResourceItemType resourceItemType,ResourceSet set, long orgId, String domain, String filename) {
		ResourceItemDetail detail = getResourceDAO().getResourceItemDetail(filename,orgId,domain);
		
		if (detail != null) {
			return detail;
		}
		
		detail = new ResourceItemDetailImpl();
		detail.setOrgId(orgId);
		detail.setEventDomain(domain);
		detail.setRecordingPhrase(stripFileType(filename,set.getResourceCategory().getType()));
		detail.setResourceIdentifier(filename);
		detail.setCacheable(set.isCachableTmpl());
		detail.setTransient(set.isTransientTmpl());
		detail.setResourceItemType(resourceItemType);
		return detail;
	}

	/**
	 * Escapes the name, then turns spaces into underscores; spaces survive escaping because they
	 * are neither listed nor control characters. Example: "My file?" escapes to "My file%003F" and
	 * ends as "My_file%003F".
	 */
	public static String makeDatastoreFileName(String dirName) {
		String datastoreName = escapeFileName(dirName);

		// Spaces are replaced with underscores
		datastoreName = datastoreName.replace(' ', '_');

		return datastoreName;
	}

	/**
	 * Escapes the phrase, then also escapes the last dash when only digits, fewer than ten of
	 * them, follow it, ignoring a ".VOX" suffix. Example: "Hello-123.vox" becomes
	 * "Hello%002D123.VOX", with the suffix re-added in upper case, while "Hello-abc" stays as it
	 * is.
	 */
	public static String buildRecordingFileName(String phraseName) {
		String finalName = escapeFileName(phraseName);

		int idx = finalName.lastIndexOf('-');
		if (idx != -1) {
			// The file contains a dash.  If only digits follow it,
			// escape the dash.

			String workName = finalName;
			String suffix = "";

			if (finalName.toLowerCase().endsWith(".VOX".toLowerCase()))
			{
				workName = finalName.substring(0, finalName.length() - ".VOX".length());
				suffix = ".VOX";
			}

			String trail = workName.substring(idx + 1);
			// Commons-lang StringUtils.isNumeric counts an empty string as numeric, so a trailing
			// dash is escaped too: "Hello-" becomes "Hello%002D".
			if (StringUtils.isNumeric(trail) && trail.length() < 10) {
				finalName = finalName.substring(0, idx) + "%002D" + trail + suffix;
			}
		}

		return finalName;
	}


	// This method assumes a valid escaped filename, so don't run this on random filenames.
	public static String decodeRecordingFileName(String fileName)
	{

		// Reverses the escaping: each '%' followed by four hex digits becomes one char, anything
		// else is copied unchanged, and a ".VOX" suffix in any case is removed before scanning and
		// re-added in upper case. Example: "Hello%002D123.VOX" decodes to "Hello-123.VOX", while
		// "a%zzzzb" stays as it is because "zzzz" is not hex.
		String workName = fileName;
		String suffix = "";

		if (fileName.toLowerCase().endsWith(".VOX".toLowerCase()))
		{
			workName = fileName.substring(0, fileName.length() - ".VOX".length());
			suffix = ".VOX";
		}

		StringBuilder phraseName = new StringBuilder();

		int length = workName.length();

		for (int i = 0; i < length;)
		{
			int iChar = workName.codePointAt(i);

			boolean decoded = false;

			// Check that we have enough string left to fetch the required size
			// and that we won't go out of bounds when grabbing the escape sequence
			if (iChar == '%' && i + DECODE_LENGTH <= length)
			{
				// The four characters after '%': for "%002D" this is "002D", which Integer.decode
				// reads as 0x002D, the dash.
				String escNum = workName.substring(i + 1, i + DECODE_LENGTH);

				if (escNum.length() == 4 && isHexString(escNum))
				{
					char ch = (char) Integer.decode("0x" + escNum).intValue();

					phraseName.append(ch);

					// Skip ahead past the escape sequence.
					i = workName.offsetByCodePoints(i, DECODE_LENGTH);

					decoded = true;
				}
			}

			if (!decoded)
			{
				// This character was not escaped, so echo it as-is.
				phraseName.append((char) iChar);
				i = workName.offsetByCodePoints(i, 1);
			}
		}

		return phraseName.toString() + suffix;
	}

	/**
	 * Appends '%' and the code point as at least four upper-case hex digits for the quote,
	 * asterisk, angle brackets, pipe, both slashes, question mark, colon, '%' itself, control
	 * characters and everything above 0x9F; escaping '%' itself keeps the scheme reversible.
	 * Example: "a:b" becomes "a%003Ab" and "é" (0xE9) becomes "%00E9".
	 */
	private static String escapeFileName(String fileName)
	{
		// Escape characters that are not kept as-is in recording file names.
		StringBuilder recName = new StringBuilder();
		for (int i = 0; i < fileName.length(); i = fileName.offsetByCodePoints(i, 1)) {
			int iChar = fileName.codePointAt(i);
			if (iChar == '\"'
				|| iChar == '*'
				|| iChar == '<'
				|| iChar == '>'
				|| iChar == '|'
				|| iChar == '\\'
				|| iChar == '/'
				|| iChar == '?'
				|| iChar == ':'
				|| iChar == '%'
				|| (Character.isISOControl(iChar) && iChar != '_')//exclude '_' as we replace ' ' with it later, and that won't be allowed for ISO control
				|| iChar > 0x009F) //special characters
			{
				recName.append("%");
				recName.append(String.format("%04x", iChar).toUpperCase());
			}
			else
			{
				recName.append((char) iChar);
			}
		}
		return recName.toString();
	}

	/**
	 * True when decoding changes the name, ignoring case: "a%002Db" gives true and "abc" gives
	 * false, and a lower-case ".vox" alone does not count because the comparison ignores case.
	 */
	public static boolean isFileNameEscaped(String fileName) {
		return !fileName.equalsIgnoreCase(decodeRecordingFileName(fileName));
	}

	/**
	 * Only isMessage decides the result; the id and the language are not consulted.
	 */
	@Override
	public PlayType getRecordingPlayType(String recordingDetailId, String language,boolean isMessage) {
		if(isMessage){
			return PlayType.MESSAGE;
		}
		return PlayType.PHRASE;
	}


	@Override
	public List<Long> getRecordingOrgIds() {
		return getResourceDAO().getRecordingOrgIds();
	}
	
	/**
	 * The recording string is a detail id in decimal form, and the org id is read from that
	 * detail.
	 */
	@Override
	public long getRecordingOrgId(String recording) {
		ResourceItemDetail itemDetail = getResourceItemDetail(Long.parseLong(recording));
		return itemDetail.getOrgId();
	}

	@Override
	public String getRecordingDomain(String recording) {
		String domain = null;
		ResourceItemDetail itemDetail = getResourceItemDetail(Long.parseLong(recording));
		if(itemDetail != null){
			domain = itemDetail.getEventDomainName();
		}
		
		return domain;
	}
	
	/**
	 * For VOICE_RECORDINGS only a ".VOX" ending, in any case, is removed, so "intro.wav" stays
	 * whole; other categories lose everything from the last dot, so "logo.min.png" becomes
	 * "logo.min". The category name is compared case-insensitively.
	 */
	@Override
	public String stripFileType(String fileName, String resourceType) {
		String strippedName = fileName;
		
		if (resourceType.equalsIgnoreCase(ResourceCategoryType.VOICE_RECORDINGS.name())) {
			if (fileName.toLowerCase().endsWith(".VOX".toLowerCase())) //Strip VOX extension
			{
				strippedName = fileName.substring(0, fileName.length() - ".VOX".length());
			}
		}
		 else {
			 int idx = fileName.lastIndexOf(".");
			 
			 if (idx != -1 ) {
				 strippedName = fileName.substring(0, idx);
			 }
		 }
		
		return strippedName;
	}
	
	@Override
	public ResourceSet getResourceSetByType(ResourceSetType setType) {
		return getResourceDAO().getResourceSetByType(setType);
	}

	// Checks that the characters after an escape marker are really hex digits,
	// so that decoding does not mangle text that was never escaped.
	private static boolean isHexString(String sampleData)
	{
		for (int i = 0; i < sampleData.length(); i++)
		{
			if (!isHexStringChar(sampleData.charAt(i))) {
				return false;
			}
		}

		return true;
	}

	private static boolean isHexStringChar(char c)
	{
		return Character.isDigit(c)
		|| "0123456789abcdefABCDEF".indexOf(c) >= 0;
	}
	
	public VoiceMessageService getVoiceMessageService() {
		return voiceMessageService;
	}

	public void setVoiceMessageService(VoiceMessageService voiceMessageService) {
		this.voiceMessageService = voiceMessageService;
	}

	public ScenarioService getScenarioService() {
		return scenarioService;
	}

	public void setScenarioService(ScenarioService scenarioService) {
		this.scenarioService = scenarioService;
	}

	public EventService getEventService() {
		return eventService;
	}

	public void setEventService(EventService eventService) {
		this.eventService = eventService;
	}

	public EnhancedMessageService getEnhancedMessageService() {
		return enhancedMessageService;
	}

	public void setEnhancedMessageService(EnhancedMessageService enhancedMessageService) {
		this.enhancedMessageService = enhancedMessageService;
	}

	@Override
	public ResourceItem getResourceItemByItemIdentifier(String itemIdentifier, long orgId, String domain, ResourceSetType setType) {
		return getResourceDAO().getResourceItemByItemIdentifier(itemIdentifier, orgId, domain, setType);
	}
	
	@Override
	public List<ResourceItem> getResourceItemByItemIdentifierNoFilter(String itemIdentifier, long orgId, String domain, ResourceSetType setType) {
		return getResourceDAO().getResourceItemByItemIdentifierNoFilter(itemIdentifier, orgId, domain, setType);
	}
	
	@Override
	public ResourceItemDetail getResourceItemDetail(VoiceMessage voiceMessage){
		return getResourceDAO().getResourceItemDetail(voiceMessage);
	}

	@Override
	public ResourceValue getRecording(long orgId, String domain, String language, String phrase) {
		return getResourceDAO().getRecording(orgId, domain, language, phrase);
	}
	
	@Override
	public ResourceValue getRecordingWithFallback(long orgId, String domain,
			String language, String phrase) {
		return getResourceDAO().getRecordingWithFallback(orgId, domain, language, phrase);
	}

	/**
	 * Builds a VOICE_RECORDINGS identifier from the detail's domain, org and resource identifier,
	 * stores the bytes through saveOrUpdateResourceItem and then broadcasts the change.
	 */
	@Override
	public void addRecording(ResourceItemDetail detail, ResourceSetType resourceSetType, byte[] recording) {
		ResourceIdentifier identifier = new ResourceIdentifier();
		
		identifier.setCategoryType(ResourceCategoryType.VOICE_RECORDINGS);
		identifier.setSetType(resourceSetType);
		identifier.setDomain(detail.getEventDomain());
		identifier.setOrgId(detail.getOrgId());
		identifier.setItemIdentifier(detail.getResourceIdentifier());
		
		saveOrUpdateResourceItem(identifier, recording);
		injectEventMessage(identifier);	
	}
	
	/**
	 * Reads the stream to its end in 1024-byte chunks into memory, then stores it like the
	 * byte-array overload; the stream is not closed here, and read errors propagate as
	 * IOException.
	 */
	@Override
	public void addRecording(ResourceItemDetail detail, ResourceSetType resourceSetType, InputStream recordingStream) throws IOException {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		
		final int MAX_BUFFER = 1024;
		byte[] buff = new byte[MAX_BUFFER];

		int bytesRead = recordingStream.read(buff, 0, MAX_BUFFER);

		while (bytesRead != -1) {
			byteStream.write(buff, 0, bytesRead);
			bytesRead = recordingStream.read(buff, 0, MAX_BUFFER);
		}

		byte[] recording = byteStream.toByteArray();

		addRecording(detail, resourceSetType, recording);		
	}


	@Override
	public boolean isPhraseInUse(String id, long orgId, String domain, String phrase){
		return getResourceDAO().isPhraseInUse(id, orgId, domain, phrase);
	}
	
	@Override
	public Collection<ResourceItem> getResourceItemUpdatedSince(Date lastAnalyzed){
	    return getResourceDAO().getResourceItemUpdatedSince(lastAnalyzed);
	}

    /**
     * True as soon as one id names a detail with no event domain and org id 0; ids with no detail
     * are skipped, and an empty list gives false.
     */
    @Override
    public boolean isGlobalResourceItemDetail(List<String> ids) {
        for(String id : ids){
            ResourceItemDetail detail = getResourceDAO().getResourceItemDetail(Long.parseLong(id));
            if(detail != null && detail.getEventDomain() == null && detail.getOrgId() == 0){
                return true;
            }
        }
        return false;
    }
	
	
	/**
	 * Copies the identifier's item identifier, org, domain and set type into a
	 * ResourceBroadcastMessage and hands it to the MessageDAO.
	 */
	@Override
    public void injectEventMessage(ResourceIdentifier resourceIdentifier) {
        ResourceBroadcastMessage msg = new ResourceBroadcastMessage();
        msg.setItemIdentifer(resourceIdentifier.getItemIdentifier());
        msg.setOrgId(resourceIdentifier.getOrgId());
        msg.setDomain(resourceIdentifier.getDomain());
        msg.setSetType(resourceIdentifier.getSetType());
        getMessageDAO().injectMessage(msg);
    }

    public MessageDAO getMessageDAO()
    {
        return messageDAO;
    }

    public void setMessageDAO(MessageDAO messageDAO)
    {
        this.messageDAO = messageDAO;
    }
    
    @Override
	public List<ResourceItemDetail> findPhrasesWithMatchingTerm(long orgId, String domain, String terms, int limit, String language) {
		return getResourceDAO().findPhrasesWithMatchingTerm(orgId, domain, terms, limit, language);
	}

	@Override
	public int countPhrasesWithMatchingTerm(long orgId, String domain, String terms, String language) {
		return getResourceDAO().countPhrasesWithMatchingTerm(orgId, domain, terms, language);
	}

	@Override
	public List<Boolean> checkPhrasesHaveExistingRecordings(long orgId, String domain, List<String> phrases, String language) {
		return getResourceDAO().checkPhrasesHaveExistingRecordings(orgId, domain, phrases, language);
	}

	@Override
	public List<Boolean> checkPhrasesHaveExistingRecordings(long orgId, String domain, List<VoicePhrase> phrases) {
		return getResourceDAO().checkPhrasesHaveExistingRecordings(orgId, domain, phrases);
	}
	
	@Override
	public List<VoicePhrase> getRecordingsForUserLanguage(long orgId, String domain, List<VoicePhrase> phrases, String userPreferredLanguage) {
		return getResourceDAO().getRecordingsForUserLanguage(orgId, domain, phrases, userPreferredLanguage);
	}
	
	@Override
	public ResourceItemDetail getResourceDetail(long orgId, String domain, String phrase) {
		return getResourceDAO().getResourceDetail(orgId, domain, phrase);
	}
	
	@Override
	public List<ResourceItemDetail> getResourceDetailsWithFallback(long orgId, String domain, String phrase) {
		return getResourceDAO().getResourceDetailsWithFallback(orgId, domain, phrase);
	}

	@Override
	public Long getLatestVersion(long orgId, String domain, String phrase, String language) {
		return getResourceDAO().getLatestVersion(orgId, domain, phrase, language);
	}

	/**
	 * Copies only recordings whose voice message depends on a REBSCENARIO, as a runtime copy
	 * marked EVENT; returns the new phrase, or the original when nothing was copied.
	 */
	@Override
	public String createRuntimeResourceForRebScenarios(String scenarioPhrase) {
		List<String> typesToCopy = new ArrayList<>();
		typesToCopy.add(VoiceMessageDependencyType.REBSCENARIO.getName());
		return copyRebScenarioRecordingResource(scenarioPhrase, typesToCopy, false);
	}


	/**
	 * Copies recordings tied to REBSCENARIO or EVENT messages and binds the copy to the original's
	 * dependency id as REBSCENARIO.
	 */
	@Override
	public String copyResourceForRebScenarios(String scenarioPhrase) {
		List<String> typesToCopy = new ArrayList<>();
		typesToCopy.add(VoiceMessageDependencyType.REBSCENARIO.getName());
		typesToCopy.add(VoiceMessageDependencyType.EVENT.getName());
		return copyRebScenarioRecordingResource(scenarioPhrase, typesToCopy, true);
	}

	/**
	 * Relabels an EVENT voice message found by this phrase as REBSCENARIO and stores it; other
	 * types, unknown phrases and empty input are left alone.
	 */
	@Override
	public void convertRuntimeRecordingToScenarioUsage(String phrase) {
		if (!StringUtility.isEmptyString(phrase)) {
			VoiceMessage voiceMsg = voiceMessageService.findRebScenarioOrRuntimeVoiceMessageByPhrase(phrase);
			if (voiceMsg != null && VoiceMessageDependencyType.EVENT.getName().equals(voiceMsg.getDependencyType())) {
				voiceMsg.setDependencyType(VoiceMessageDependencyType.REBSCENARIO.getName());
				voiceMessageService.attachVoiceMessage(voiceMsg);
			}
		}
	}

	/**
	 * Chooses the fallback or the exact DAO lookup and returns the raw bytes, or null when no
	 * recording or no stored value exists.
	 */
	@Override
	public byte[] getRecordingBytes(Long orgId, String domain, String language, String phrase,
			boolean fallback) {
		ResourceValue recording;

		if (fallback) {
			recording = getRecordingWithFallback(orgId, domain, language, phrase);
		} else {
			recording = getRecording(orgId, domain, language, phrase);
		}

		if (recording != null && recording.getValue() != null) {
			return recording.getValueInBytes();
		}

		return null;
	}

	/**
	 * Builds a new detail for the phrase, copying domain, org, flags and type from the source
	 * detail. For each source item it stores a version-0 item in the same set, with a separate
	 * value that holds a copy of the bytes, and broadcasts it; the base file name comes from
	 * buildRecordingFileName.
	 */
	private void copyResourceItemDetail(String phrase, ResourceItemDetail scenarioDetail) {
		ResourceItemDetail newDetail = createResourceItemDetail();
		newDetail.setRecordingPhrase(phrase);
		newDetail.setDescription(phrase);
		newDetail.setEventDomain(scenarioDetail.getEventDomain());
		newDetail.setBaseFileName(ResourceServiceImpl.buildRecordingFileName(newDetail.getRecordingPhrase()));
		newDetail.setCacheable(scenarioDetail.isCacheable());
		newDetail.setTransient(scenarioDetail.isTransient());
		newDetail.setResourceItemType(scenarioDetail.getResourceItemType());
		newDetail.setOrgId(scenarioDetail.getOrgId());

		for (ResourceItem item : scenarioDetail.getItems()) {
			ResourceSet set = item.getResourceSet();

			// Copy recording value. Otherwise the updates to the new copy will affect the original (Scenario)
			// Will just copy value without trying to copy the resource (RebRecording)
			ResourceValue value = new ResourceValueImpl();
			// Attaching the original value loads its bytes before they are copied.
			attachResourceValue(item.getValue());

			ResourceValue origValue = item.getValue();
			if (origValue != null && origValue.getValue() != null) {
				value.setValueInBytes(item.getValue().getValueInBytes());
			}

			// Keeps the instance returned by the attach call.
			value = attachResourceValue(value);

			attachResourceSet(set);

			// Create new item from old one
			ResourceItem newResource = new ResourceItemImpl();
			newResource.setResourceSet(set);
			newResource.setDetail(newDetail);
			newResource.setVersion(0L);
			newResource.setValue(value);

			// Load the set and category types before saving
			newResource.getResourceSet().getType();
			newResource.getResourceSet().getResourceCategory().getType();
			
			// On the first pass the new detail is still new, so saveOrUpdateResourceItem attaches
			// it before saving.
			saveOrUpdateResourceItem(newResource);

			injectEventMessage(new ResourceIdentifier(newResource));
		}
	}
	
	/**
	 * Copies the resource of a VoiceMessage whose dependencyType is in <i>typesToCopy</i> to a new entry with the same recording value
	 * and returns the new phrase. When <i>copyToScenario</i> is <i>false</i> the copy is for runtime usage, otherwise it is bound to
	 * the original message's scenario.
	 */
	private String copyRebScenarioRecordingResource(String originalPhrase, List<String> typesToCopy, boolean copyToScenario) {
		String phrase = originalPhrase;
		if (!StringUtility.isEmptyString(originalPhrase)) {
			VoiceMessage voiceMsg = voiceMessageService.findRebScenarioOrRuntimeVoiceMessageByPhrase(originalPhrase);
			if (voiceMsg != null) {
				ResourceItemDetail scenarioDetail = getResourceItemDetail(voiceMsg);
				if (scenarioDetail != null && typesToCopy.contains(voiceMsg.getDependencyType())) {
					// The copy gets a fresh lower-case UUID as its phrase, which is also what the
					// caller receives; the original phrase comes back when the input is empty, no
					// message or detail is found, or the dependency type is not listed.
					phrase = UuidGeneratorHelper.uuid().toLowerCase();
					copyResourceItemDetail(phrase, scenarioDetail);
					// The new voice message uses the original's org with domain "applications" and
					// language "English".
					VoiceMessage newVoiceMsg = new VoiceMessageImpl(phrase, voiceMsg.getOrgId(), "applications", "English");
					if (copyToScenario) {
						newVoiceMsg.setDependencyId(voiceMsg.getDependencyId());
						newVoiceMsg.setDependencyType(VoiceMessageDependencyType.REBSCENARIO.getName());
					} else {
						newVoiceMsg.setDependencyType(VoiceMessageDependencyType.EVENT.getName());	
					}
					voiceMessageService.attachVoiceMessage(newVoiceMsg);
				}
			}
		}
		return phrase;
	}
	
}

package com.mitebex.apex.services.node;

import com.mitebex.apex.component.broker.resource.ResourceIdentifier;
import com.mitebex.apex.component.broker.resource.ResourceItemByType;
import com.mitebex.apex.component.device.engine.phone.PlayType;
import com.mitebex.apex.component.node.NodeComponentContext;
import com.mitebex.apex.model.messaging.VoiceMessage;
import com.mitebex.apex.model.resource.ResourceCategory;
import com.mitebex.apex.model.resource.ResourceCategoryType;
import com.mitebex.apex.model.resource.ResourceItem;
import com.mitebex.apex.model.resource.ResourceItemDetail;
import com.mitebex.apex.model.resource.ResourceSet;
import com.mitebex.apex.model.resource.ResourceSetType;
import com.mitebex.apex.model.resource.ResourceValue;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface ResourceService {

	public List<ResourceItemDetail> getResourceItemDetails();
	public List<ResourceItemDetail> getAllPhraseResourceItemDetails(final Map<String,String>parameters);
	public void removeResourceItemDetails(final List<String> domains);
	public List<ResourceIdentifier> getAndRemoveOrphanedVoiceRecordings();

	// determine if any are the latest versions since the last update
	public Collection<ResourceItem> getResourceItemUpdatedSince(final Date date);
		
	public ResourceItemDetail getResourceItemDetail(final long id);
	/**
	 * The overload is chosen by argument type: a long id selects the form above, a VoiceMessage
	 * selects this one.
	 */
	public ResourceItemDetail getResourceItemDetail(final VoiceMessage voiceMessage);
	
	// Attaches graph and persists
	public ResourceCategory attachResourceCategory(final ResourceCategory category);
	public ResourceSet attachResourceSet(final ResourceSet resourceSet);
	public ResourceItemDetail attachResourceItemDetail(final ResourceItemDetail item);
	public ResourceValue attachResourceValue(final ResourceValue value);
	
	public ResourceSetType getResourceSetType(final ResourceItem resourceItem);
	
	public void persistResourceItemDetail(final ResourceItemDetail itemDetail);
	public void deleteResourceItemDetail(final ResourceItemDetail itemDetail);
	
	public List<ResourceCategory> getResourceCategories();
	public ResourceCategory getResourceCategoryByType(final ResourceCategoryType type);
	public int countResourceCategoriesByType(final ResourceCategoryType type);
	
	public int getResourceItemCount();
	public ResourceItem getResourceItemByIdentifier(final ResourceIdentifier identifier);
	public void saveOrUpdateResourceItem(final ResourceItem resourceItem);
	/**
	 * Takes the identifier and raw content instead of a built ResourceItem.
	 */
	public void saveOrUpdateResourceItem(final ResourceIdentifier identifier, final byte[] content);		
	public void deleteResourceItem(final ResourceItem resourceItem);
	
	public long getCurrentVersion();
	
	public ResourceIdentifier createResourceIdentifier(ResourceItem resourceItem);
	public ResourceItemDetail createResourceItemDetail();
	public boolean isDatabasePopulated();
	public void populateDatabase(final String databaseLocation, final NodeComponentContext context);

	public List<ResourceItemByType> removeExpiredResources(final long timestamp);

	public PlayType getRecordingPlayType(String domain, String phrase, boolean preferLocalResource);	
	public String getRecordingDomain(String domain);
	/**
	 * Looks an item up by domain, phrase and set type rather than by ResourceIdentifier.
	 */
	public ResourceItem getResourceItemByItemIdentifier(String domain, String phrase, ResourceSetType type);
	public void addRecording(ResourceItemDetail resourceItemDetail, ResourceSetType type, byte [] contents);
	/**
	 * Only this form declares IOException, so callers must catch or rethrow it; the byte array
	 * form above does not. Since byte[] and InputStream are unrelated, a null literal as the third
	 * argument is ambiguous and will not compile.
	 */
	public void addRecording(ResourceItemDetail resourceItemDetail, ResourceSetType type, InputStream inputStream) throws IOException;
	public boolean isPhraseInUse(String phrase, String resourceName, String category);
	/**
	 * The detail of the organization with the given domain and phrase; null when there is none
	 * or more than one.
	 */
	public ResourceItemDetail getResourceDetail(long orgId, String domain, String phrase);
	/**
	 * The details with the phrase of the organization or of organization 0, in the domain or in
	 * none; the preferred match first.
	 */
	public List<ResourceItemDetail> getResourceDetailsWithFallback(long orgId, String domain, String phrase);

	/**
	 * Copies the recording of the REB scenario message of the phrase for runtime use and returns the
	 * new phrase, or the given phrase when there is nothing to copy.
	 */
	public String createRuntimeResourceForRebScenarios(String scenarioPhrase);
}

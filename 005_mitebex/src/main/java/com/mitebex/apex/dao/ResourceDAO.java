/*
 * Declares data access for voice resources: categories, sets, items, item details and values. They
 * are looked up by type, identifier or phrase, attached or persisted, saved and deleted. Items can
 * be read by change version through getCurrentVersion and getResourceItemUpdatedSince. Details can
 * be found by organization, domain and phrase, with a fallback list. The interface also supplies
 * four filter key names and a UTC date as a Timestamp.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.component.broker.resource.ResourceIdentifier;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.messaging.VoiceMessage;
import com.mitebex.apex.model.resource.ResourceCategory;
import com.mitebex.apex.model.resource.ResourceCategoryType;
import com.mitebex.apex.model.resource.ResourceItem;
import com.mitebex.apex.model.resource.ResourceItemDetail;
import com.mitebex.apex.model.resource.ResourceSet;
import com.mitebex.apex.model.resource.ResourceSetType;
import com.mitebex.apex.model.resource.ResourceValue;

import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface ResourceDAO {

    /**
     * String keys named for filters. The only filter parameter in this interface is the
     * String-to-String map of getAllPhraseResourceItemDetails.
     */
    String FILTER_EVENT_DOMAIN_IDENTIFIER = "filterEventDomain";
    String FILTER_RECORDING_PHRASE_IDENTIFIER = "filterRecordingPhrase";
    String FILTER_FILE_NAME_IDENTIFIER = "filterFileName";
    String FILTER_DESCRIPTION_IDENTIFIER = "filterDescription";

    List<ResourceCategory> getResourceCategories();

    ResourceCategory getResourceCategoryByType(ResourceCategoryType type);

    ResourceSet getResourceSetByType(ResourceSetType type);

    int countResourceCategoriesByType(ResourceCategoryType type);

    int getResourceItemCount();

    ResourceItem getResourceItemByIdentifier(ResourceIdentifier resourceIdentifier);

    void saveOrUpdateResourceItem(ResourceItem resourceItem);

    void deleteResourceItem(ResourceItem resourceItem);

    /**
     * The version is returned as a Long, while getResourceItemUpdatedSince takes its version as a
     * Date.
     */
    Long getCurrentVersion();

    Collection<ResourceItem> getResourceItemUpdatedSince(Date version);

    List<ResourceItemDetail> getResourceItemDetails();
    
    List<ResourceItemDetail> getAllPhraseResourceItemDetails(Map<String, String> filters);
    
    void removeResourceItemDetails(List<String> itemIds);

    /**
     * Three ways to fetch one detail: by id, by VoiceMessage, or by item identifier and resource
     * language.
     */
    ResourceItemDetail getResourceItemDetail(long id);

    ResourceItemDetail getResourceItemDetail(VoiceMessage voiceMessage);
    
    ResourceItemDetail getResourceItemDetail(String itemIdentifier, String resourceLanguage);

    /**
     * Attach methods return the entity, while the persist methods below return nothing.
     */
    ResourceCategory attachResourceCategory(ResourceCategory category);

    ResourceSet attachResourceSet(ResourceSet set);

    ResourceItemDetail attachResourceItemDetail(ResourceItemDetail itemDetail);

    ResourceValue attachResourceValue(ResourceValue value);

    void persistResourceCategory(ResourceCategory category);

    void persistResourceSet(ResourceSet set);

    void persistResourceItem(ResourceItem item);

    void persistResourceItemDetail(ResourceItemDetail itemDetail);

    void deleteResourceItemDetail(ResourceItemDetail itemDetail);

    int getResourceItemDetailCountByDomain(EventDomain domain);

    /**
     * Returns a java.sql.Timestamp rather than a java.util.Date.
     */
    Timestamp getUTCDate();

    /**
     * Finds an item by String identifier, type and set type, where getResourceItemByIdentifier
     * takes a ResourceIdentifier.
     */
    ResourceItem getResourceItemByItemIdentifier(String identifier, String type, ResourceSetType setType);

    /**
     * Takes the identifier and type along with the phrase and answers only yes or no.
     */
    boolean isPhraseInUse(String phrase, String identifier, String type);

    /**
     * The undeleted detail of the organization with the given domain and phrase, both compared
     * without regard to case; null when there is none or more than one.
     */
    ResourceItemDetail getResourceDetail(long orgId, String domain, String phrase);

    /**
     * The undeleted details with the phrase of the organization or of organization 0, in the given
     * domain or in none; the preferred match first.
     */
    List<ResourceItemDetail> getResourceDetailsWithFallback(long orgId, String domain, String phrase);

}

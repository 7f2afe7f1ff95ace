package com.mitebex.apex.model.resource;

import com.mitebex.apex.model.TelviRoModelObject;
import com.mitebex.apex.model.DurableModelObject;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.collections.CollectionUtils;

/**
 * This ResourceDetail object represents resource item that is associated to a
 * file in a datastore, or a text only resource item.
 * 
 */
public class ResourceItemDetailImpl extends TelviRoModelObject implements
	ResourceItemDetail, DurableModelObject {

	private static final long serialVersionUID = -6020856835360322855L;
	private ResourceItemType resourceItemType;
	private long orgId;
	private String eventDomain;
	private String recordingPhrase;
	private String resourceIdentifier;
	private String description;
	private boolean isCacheable;
	private boolean isTransient;
	private Date lastUpdated;
	private Set<ResourceItem> items;
	/**
	 * -1 means not deleted. setIsDeleted(true) stores the current id here, so any other value
	 * counts as deleted.
	 */
	private long deletedId = -1;

	/**
	 * New details start with id 0, which isNew() treats as not yet persisted.
	 */
	public ResourceItemDetailImpl() {
		setId(0l);
	}

	/**
	 * Only an id of exactly 0 counts as new. Any other value, including a negative one, counts as
	 * already saved.
	 */
	public boolean isNew() {
		return (getId() == 0l);
	}

	/**
	 * @inheritDoc
	 */
	public Long getUniqueIdentifier() {
		return getId();
	}

	/**
	 * Returns the description, if defined
	 * 
	 * @return String
	 */
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		checkLength("Description", description, null, 200);
		this.description = description;
	}

	public String getEventDomain() {
		return eventDomain;
	}

	public void setEventDomain(String eventDomain) {
		this.eventDomain = eventDomain;
	}

	public String getRecordingPhrase() {
		return recordingPhrase;
	}

	public void setRecordingPhrase(String recordingPhrase) {
		checkLength("Recording Phrase", recordingPhrase, 0, 100);
		checkRegex("Recording Phrase", recordingPhrase, "[^|]+");
		this.recordingPhrase = recordingPhrase;
	}

	public String getResourceIdentifier() {
		return resourceIdentifier;
	}

	public void setResourceIdentifier(String resourceIdentifier) {
		this.resourceIdentifier = resourceIdentifier;
	}

	public boolean isCacheable() {
		return isCacheable;
	}

	public void setCacheable(boolean isCacheable) {
		this.isCacheable = isCacheable;
	}

	public boolean isTransient() {
		return isTransient;
	}

	public void setTransient(boolean isTransient) {
		this.isTransient = isTransient;
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}

	/**
	 * Creates the set on first access so callers never receive null. The returned set is the live
	 * backing set, so adding to it changes this detail.
	 */
	public Set<ResourceItem> getItems() {
		if (items == null) {
			items = new HashSet<ResourceItem>();
		}
		return items;
	}

	/**
	 * Builds a new set on each call, ordered by the voice language of each item's resource set.
	 * Items whose languages compare equal ignoring case are kept only once.
	 */
	public SortedSet<ResourceItem> getSortedItems() {
		SortedSet<ResourceItem> sortedItems = new TreeSet<ResourceItem>(
			new ResourceItemImpl.DefaultResourceItemComparator());

		sortedItems.addAll(getItems());

		return sortedItems;
	}

	public void setItems(Set<ResourceItem> items) {
		this.items = items;
	}

	public void addItem(ResourceItem item) {
		getItems().add(item);
	}

	/**
	 * A non-null event domain is returned as is, even when empty. Without one, orgId 5 gives
	 * "common" and orgId 0 gives "global".
	 */
	public String getEventDomainName() {
		if (getEventDomain() != null) {
			return getEventDomain();
		}
		if (getOrgId() != 0) {
			return "common";
		}
		return "global";
	}

	public boolean isCommon() {
		return "common".equals(getEventDomainName());
	}

	public boolean isGlobal() {
		return "global".equals(getEventDomainName());
	}

	/**
	 * This method returns the set of languages for which the resource detail
	 * has actual recordings for (known by scanning over the available resource
	 * sets mapped to this resource detail)
	 * 
	 * @return SortedSet<String>
	 */
	public SortedSet<String> getRecordedLanguages() {
		// Uses natural, case-sensitive order, and a language shared by several items appears once.
		SortedSet<String> langs = new TreeSet<String>();
		for (ResourceItem item : getItems()) {
			ResourceSetType type = ResourceSetType.valueOf(item
				.getResourceSet().getType());

			if (type.getVoiceLanguage() != null) {
				langs.add(type.getVoiceLanguage());
			}
		}
		return langs;
	}

	/**
	 * This method returns the set of languages for which this resource detail
	 * has actual recordings that are also in the passed-in supportedLanguages
	 * collection.
	 * 
	 * @param supportedLanguages
	 *            the set of languages that the caller has interest in
	 * 
	 * @return SortedSet<String> the sorted intersection between this object's
	 *         getRecordedLanguages() and the supportedLanguages set argument
	 */
	public SortedSet<String> getValidLanguages(
		Collection<String> supportedLanguages) {

		// Always returns a new sorted set, which is empty when nothing overlaps.
		return new TreeSet<String>(CollectionUtils.intersection(
			getRecordedLanguages(), supportedLanguages));
	}

	/**
	 * This method will get the base filename for the resource detail without
	 * the .VOX extension.
	 */
	public String getBaseFileName() {
		String filename = getResourceIdentifier();
		if (filename == null) {
			return null;
		}

		// The match ignores case and cuts at the first ".VOX" anywhere in the name. So "intro.VOX"
		// gives "intro" and "a.vox.b" gives "a".
		int index = filename.toUpperCase().indexOf(".VOX");
		if (index > -1) {
			return filename.substring(0, index);
		}

		// without a .VOX extension the filename is used as is
		return filename;
	}

	/**
	 * This method appends the .vox extension to the end of the base filename
	 * if it is not already present
	 * 
	 * @param baseFileName
	 */
	public void setBaseFileName(String baseFileName) {

		checkLength("File Name", baseFileName, null, 200);
		// Rejects names containing '/', ':', '*', '?' or '|'. A backslash is not excluded by this
		// pattern.
		checkRegex("File Name", baseFileName, "[^\\/:\\*\\?|]+");

		String filename = baseFileName;

		// "intro" becomes "intro.vox", while "intro.VOX" and "intro.vox" are kept unchanged.
		if (!filename.toUpperCase().endsWith(".VOX")) {
			filename = filename + ".VOX".toLowerCase();
		}

		setResourceIdentifier(filename);
	}

	/**
	 * A comparator that sorts in ascending id order
	 */
	public static Comparator<ResourceItemDetailImpl> getUniqueIdComparator() {
		return new UniqueIdComparator();
	}

	public static class UniqueIdComparator implements
		Comparator<ResourceItemDetailImpl> {

		static LogProxy proxy = new LogProxy(UniqueIdComparator.class);

		public int compare(ResourceItemDetailImpl detail1,
			ResourceItemDetailImpl detail2) {

			// Null arguments raise ClassCastException with a logged message instead of being
			// ordered.
			if (detail1 == null || detail2 == null) {
				throw new ClassCastException(
					proxy.logString(LogMessages.INVALID_RESD_COMPARE));
			}

			// Compares Long ids, so details sort in ascending numeric id order.
			return detail1.getUniqueIdentifier().compareTo(
				detail2.getUniqueIdentifier());
		}
	}

	public static Comparator<ResourceItemDetailImpl> getEventDomainComparator() {
		return new EventDomainComparator();
	}

	/**
	 * A case-insensitive comparator that sorts in ascending event domain order
	 * 
	 */
	public static class EventDomainComparator implements
		Comparator<ResourceItemDetailImpl> {

		static LogProxy proxy = new LogProxy(EventDomainComparator.class);

		public int compare(ResourceItemDetailImpl detail1,
			ResourceItemDetailImpl detail2) {

			if (detail1 == null || detail2 == null) {
				throw new ClassCastException(
					proxy.logString(LogMessages.INVALID_RESD_COMPARE));
			}

			// Uses the derived domain name, so details without a domain sort as "common" or
			// "global".
			return detail1.getEventDomainName().compareToIgnoreCase(
				detail2.getEventDomainName());
		}
	}

	public static Comparator<ResourceItemDetailImpl> getPhraseComparator() {
		return new RecordingPhraseComparator();
	}

	/**
	 * A case-insensitive comparator that sorts in ascending phrase order
	 * 
	 */
	public static class RecordingPhraseComparator implements
		Comparator<ResourceItemDetailImpl> {

		static LogProxy proxy = new LogProxy(RecordingPhraseComparator.class);

		public int compare(ResourceItemDetailImpl detail1,
			ResourceItemDetailImpl detail2) {

			if (detail1 == null || detail2 == null) {
				throw new ClassCastException(
					proxy.logString(LogMessages.INVALID_RESD_COMPARE));
			}

			return detail1.getRecordingPhrase().compareToIgnoreCase(
				detail2.getRecordingPhrase());
		}
	}

	public static Comparator<ResourceItemDetailImpl> getFileNameComparator() {
		return new FileNameComparator();
	}

	/**
	 * A case-insensitive comparator that sorts in ascending resourceIdentifier
	 * (filename) order
	 * 
	 */
	public static class FileNameComparator implements
		Comparator<ResourceItemDetailImpl> {

		static LogProxy proxy = new LogProxy(FileNameComparator.class);

		public int compare(ResourceItemDetailImpl detail1,
			ResourceItemDetailImpl detail2) {

			if (detail1 == null || detail2 == null) {
				throw new ClassCastException(
					proxy.logString(LogMessages.INVALID_RESD_COMPARE));
			}

			if (detail1.getResourceIdentifier() == null
				|| detail2.getResourceIdentifier() == null)
			{
				return (detail1.getResourceIdentifier() == null ? 0 : 1)
					- (detail2.getResourceIdentifier() == null ? 0 : 1);
			}
			return detail1.getResourceIdentifier().compareToIgnoreCase(
				detail2.getResourceIdentifier());
		}
	}

	public static Comparator<ResourceItemDetailImpl> getDescriptionComparator() {
		return new DescriptionComparator();
	}

	/**
	 * A case-insensitive comparator that sorts in ascending description order
	 * 
	 */
	public static class DescriptionComparator implements
		Comparator<ResourceItemDetailImpl> {

		static LogProxy proxy = new LogProxy(DescriptionComparator.class);

		public int compare(ResourceItemDetailImpl detail1,
			ResourceItemDetailImpl detail2) {

			if (detail1 == null || detail2 == null) {
				throw new ClassCastException(
					proxy.logString(LogMessages.INVALID_RESD_COMPARE));
			}

			// Null or empty descriptions sort before any non-empty one, and two of them compare as
			// equal.
			if (StringUtility.isEmptyString(detail1.getDescription())
				&& StringUtility.isEmptyString(detail2.getDescription()))
			{
				return 0;
			}
			if (StringUtility.isEmptyString(detail1.getDescription())) {
				return -1;
			}
			if (StringUtility.isEmptyString(detail2.getDescription())) {
				return 1;
			}
			return detail1.getDescription().compareToIgnoreCase(
				detail2.getDescription());
		}
	}

	public ResourceItemType getResourceItemType() {
		return resourceItemType;
	}

	public void setResourceItemType(ResourceItemType resourceItemType) {
		this.resourceItemType = resourceItemType;
	}

	public boolean getIsDeleted() {
		return (deletedId != -1);
	}

	public void setIsDeleted(boolean isDeleted) {
		// Records the id at the time of the call. Passing false leaves the deleted state
		// unchanged.
		if (isDeleted) {
			deletedId = getId();
		}
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}
}

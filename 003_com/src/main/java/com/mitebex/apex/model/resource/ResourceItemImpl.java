/*
 * Holds one resource item that links a detail, a resource set and a value, with a version and
 * last-updated date, and works out where its files live on disk. getRootDirectory picks a folder
 * under the given root from the detail's org id and event domain, and getSourceDatastoreDirectory
 * builds on it with the set's datastore URL and the item type's path. The nested comparator orders
 * items by their set's voice language. Detail and resource set must be set before either directory
 * method is called.
 */
package com.mitebex.apex.model.resource;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.model.LogMessages;
import com.mitebex.apex.model.messaging.EnhancedMessageRecipientImpl;
import com.mitebex.apex.services.ResourceServiceImpl;
import com.mitebex.foundation.log.LogProxy;

import java.io.File;
import java.util.Comparator;
import java.util.Date;

public class ResourceItemImpl extends TelviRoObject implements ResourceItem {

	private Long resourceItemId = 0L;
	private ResourceItemDetail detail;
	private ResourceSet resourceSet;
	private ResourceValue value;
	private Long version = 0L;
	private Date lastUpdated;

	public Long getResourceItemId() {
		return resourceItemId;
	}

	public void setResourceItemId(Long resourceItemId) {
		this.resourceItemId = resourceItemId;
	}

	public ResourceSet getResourceSet() {
		return resourceSet;
	}

	public void setResourceSet(ResourceSet resourceSet) {
		this.resourceSet = resourceSet;
	}

	public ResourceItemDetail getDetail() {
		return detail;
	}

	public void setDetail(ResourceItemDetail detail) {
		this.detail = detail;
	}

	public Long getVersion() {
		return version;
	}

	public void setVersion(Long version) {
		this.version = version;
	}

	/**
	 * Get the File datastore instance folder root directory for this resource
	 * item
	 * 
	 * @param rootDir
	 *            the datastore file root directory
	 * @return the File corresponding to the locations for the resource item
	 *         (resource set working directory plus resource item type
	 *         directory)
	 */
	public File getSourceDatastoreDirectory(File rootDir) {

		File location = getRootDirectory(rootDir);

		// The datastore URL and type path are joined as plain strings, so any separator between
		// them must already be part of one of those values.
		return new File(location, getResourceSet().getDatastoreUrl()
			+ getDetail().getResourceItemType().getPath());
	}

	public File getRootDirectory(File rootDir) {
		// if the orgId == 0, it's global
		if (getDetail().getOrgId() != 0) {
			String orgId = ResourceServiceImpl
				.makeDatastoreFileName(String.valueOf(getDetail().getOrgId()));
			File location = new File(rootDir, orgId);

			if (getDetail().getEventDomain() != null
				&& getDetail().getEventDomain().length() > 0)
			{
				return new File(location, getDetail().getEventDomain());
			} else {
				return new File(location, "common");
			}
		} else {
			File location = new File(rootDir, "global");
			return new File(location, "common");
		}
	}

	public ResourceValue getValue() {
		return value;
	}

	public void setValue(ResourceValue value) {
		this.value = value;
	}

	/**
	 * A sorter that sorts based on language name
	 * 
	 */
	public static class DefaultResourceItemComparator implements
		Comparator<ResourceItem> {

		public int compare(ResourceItem item1, ResourceItem item2) {

			// Null items are rejected with a ClassCastException that carries a logged message.
			if (item1 == null || item2 == null) {
				throw new ClassCastException(new LogProxy(
					EnhancedMessageRecipientImpl.DefaultEnhancedMessageRecipientComparator.class)
					.logString(LogMessages.INVALID_PER_NULL_COMPARE));
			}

			// Voice languages are compared ignoring case, so "English" and "english" sort as
			// equal.
			return item1.getResourceSet().getVoiceLanguage()
				.compareToIgnoreCase(item2.getResourceSet().getVoiceLanguage());
		}
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
}

package com.mitebex.apex.datasynchronizer.services;

import com.mitebex.apex.model.CustomField;

import java.util.Collection;

/**
 * Synchronization service for custom values, saved through the person that owns them.
 */
public interface DataSyncCustomValueService extends DataSyncOwnedObjectService {

	/**
	 * @return the ids of the custom fields of the current organization
	 */
	public Collection<Long> getAllCustomFieldIDs();

	/**
	 * Returns the custom field with the given id; the ids to ask for come from
	 * getAllCustomFieldIDs of the same service.
	 */
	public CustomField getCustomField(long id);
}

package com.mitebex.apex.datasynchronizer.services;

import com.mitebex.apex.model.TelviRoModelObject;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Abstract implementation of sync service for extensions that have no parent.
 * 
 * <LI> format of an external key is a simple ID, sub-classes should override
 * de-serialization process as well.</LI>
 * 
 */
public abstract class AbstractDataSynchronizationService extends
		AbstractSimpleDataSynchronizationService implements
		DataSynchronizationService {

	/**
	 * Gets the list of all the model object ids in this organization
	 * 
	 * <LI>Default implementation returns an empty list</LI>
	 * 
	 */
	public Collection<Long> getAllModelObjectIDsInOrg(long orgId) {
		return new ArrayList<Long>();
	}

	/**
	 * Generate the reference key for a model object. This is the id of the
	 * object
	 */
	public String generateExternalKey(Object modelObject) {
		// Throws ClassCastException for anything that is not an TelviRoModelObject. The key is
		// the decimal id, so id 42 gives "42".
		TelviRoModelObject mo = (TelviRoModelObject) modelObject;
		return Long.toString(mo.getId());
	}

	public String getDeletableMessage(Object modelObject) {
		// An empty string means the object may be deleted. Any other text is the reason it may
		// not.
		return (modelObject != null ? "" : "Cannot delete object because it is null.");
	}

}

package com.mitebex.apex.datasynchronizer.services;

/**
 * Synchronization service for objects that are saved through the object that owns them.
 */
public interface DataSyncOwnedObjectService extends DataSynchronizationService {

	/**
	 * Saves the owner together with the objects it owns.
	 */
	public void saveOrUpdateByOwner(Object owner);
}

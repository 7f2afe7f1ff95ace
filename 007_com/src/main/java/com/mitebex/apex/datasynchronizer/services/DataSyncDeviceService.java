package com.mitebex.apex.datasynchronizer.services;

/**
 * Synchronization service for the devices of one device type.
 */
public interface DataSyncDeviceService extends DataSynchronizationService {

	/**
	 * @return true when another device of the owner already has the name
	 */
	public boolean checkIfDeviceNameIsTaken(String deviceName, String ownerExternalKey, String ownerTargetname, long currentDeviceId);
}

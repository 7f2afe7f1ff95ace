package com.mitebex.apex.datasynchronizer.services;

import com.mitebex.apex.model.GroupableRecipient;

/**
 * Synchronization service for team memberships.
 */
public interface DataSyncTeamMembershipService extends DataSynchronizationService {

	/**
	 * @param externalKey the member's external key (or target name)
	 * @param recipientType the member's recipient category name (group, team, user or device)
	 * @param recipientSubType the device type name, for device members
	 * @return the member, or null when none has the key
	 */
	public GroupableRecipient getGroupableRecipient(String externalKey, String recipientType, String recipientSubType);
}

/*
 * Before a team row's fields are updated, checks through the team sync service whether the staged
 * sub-target name is already used within the staged group key, excluding this team by id, and
 * throws if so. The audit field name and value are set before that check, so they hold the
 * attempted name even when the row is rejected.
 */
package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.datasynchronizer.processor.field.FieldSynchronizer;
import com.mitebex.apex.datasynchronizer.services.DataSyncTeamServiceImpl;
import com.mitebex.apex.model.Team;

/**
 * Row synchronizer for enterprise teams.
 */
public class EnterpriseTeamRowSynchronizerImpl extends EnterpriseRowSynchronizerImpl {
	/**
	 * The field synchronizer map must contain both keys, or the lookups below yield null and fail.
	 */
	private static final String SUB_TARGET_FIELD = "sub_target_name";
	private static final String GROUP_KEY_FIELD = "group_key";

	
	
	@Override
	protected void updateFields() { 
		// The partner must be a Team; its id keeps the team from clashing with its own current
		// name.
		Team  team = (Team)getPartner();
		
		FieldSynchronizer subTargetSync = getFieldSynchronizers().
								get(SUB_TARGET_FIELD);
		String attemptedSubTargetName = subTargetSync.
								getStageFieldValue();

		FieldSynchronizer groupKeySync = getFieldSynchronizers().
								get(GROUP_KEY_FIELD);
		String groupExternalKey = groupKeySync.
								getStageFieldValue();
		
		SynchronizerAuditEventFactory.setFieldName(
				subTargetSync.getModelPropertyName());
		SynchronizerAuditEventFactory.setFieldValue(attemptedSubTargetName);
		
		// The configured service must be a DataSyncTeamServiceImpl, or this cast fails.
		DataSyncTeamServiceImpl dsts = 
			((DataSyncTeamServiceImpl)getDataSynchronizationService());
		// Check whether the sub target name is already taken
		if(dsts.checkIfSubTargetNameIsTaken(
					attemptedSubTargetName, 
					groupExternalKey, 
					team.getId())) {
			// Thrown before super.updateFields(), so no field of the row is changed.
			throw buildTargetNameTakenException(
					attemptedSubTargetName);
		}
		
		// Update all of the fields on the row
		super.updateFields();
	}
	
	
}

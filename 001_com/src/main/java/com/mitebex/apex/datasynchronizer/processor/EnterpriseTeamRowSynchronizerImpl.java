/*
 * Applies a staged team row to its Team after two team-specific checks. The staged sub-target name
 * must not already be taken within the staged group by another team, and a resolved group with a
 * nonzero id must be an ON_CALL group.
 */
package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.datasynchronizer.processor.field.FieldSynchronizer;
import com.mitebex.apex.datasynchronizer.services.DataSyncTeamServiceImpl;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.GroupType;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.time.Group;

public class EnterpriseTeamRowSynchronizerImpl extends EnterpriseRowSynchronizerImpl {

    private static final String SUB_TARGET_FIELD = "sub_target_name";

    private static final String GROUP_KEY_FIELD = "group_key";

    @Override
    protected void updateFields() {
        Team team = (Team) getPartner();

        FieldSynchronizer subTargetField = getFieldSynchronizers().get(SUB_TARGET_FIELD);

        String attemptedSubTargetName = subTargetField.getStageFieldValue();
        FieldSynchronizer groupKeyField = getFieldSynchronizers().get(GROUP_KEY_FIELD);
        String groupExternalKey = groupKeyField.getStageFieldValue();

        // The audit field is set before the checks, so a taken-name error is recorded against the
        // sub-target field and its value.
        SynchronizerAuditEventFactory.setFieldName(subTargetField.getModelPropertyName());
        SynchronizerAuditEventFactory.setFieldValue(attemptedSubTargetName);

        // The cast requires the configured synchronization service to be DataSyncTeamServiceImpl.
        DataSyncTeamServiceImpl teamService = (DataSyncTeamServiceImpl) getDataSynchronizationService();

        // The team's own id is passed along with the name and group key.
        if (teamService.checkIfSubTargetNameIsTaken(attemptedSubTargetName, groupExternalKey, team.getId())) {
            throw buildTargetNameTakenException(attemptedSubTargetName);
        }

        Group group = (Group) teamService.getGroupObjectByReferenceKey(groupExternalKey);
        
        if (group != null && group.getId() != 0L && group.getGroupType() != GroupType.ON_CALL) {
            throw ExceptionBuilder.buildInvalidGroupTypeException(group.getTargetName(),
                                                                  group.getGroupType().name(),
                                                                  getAuditSyncService());
        }

        // Invalid-argument failures from the inherited field update are logged and rethrown as an
        // invalid-value error.
        try {
            super.updateFields();
        } catch (TelviRoInvalidArgumentException ex) {
            throw logAndBuildInvalidValue(ex.getMessage());
        }
    }

}

package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncLevelType;
import com.mitebex.apex.audit.TelviRoSyncStatusType;
import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoNoExternalKeySpecifiedException;
import com.mitebex.apex.datasynchronizer.processor.field.FieldSynchronizer;
import com.mitebex.apex.datasynchronizer.processor.field.ModelTypeMapper;
import com.mitebex.apex.datasynchronizer.services.DataSyncOwnedObjectService;
import com.mitebex.foundation.utility.StringUtility;

/**
 * Saves each row's object under its owner, found by the owner's external key in the staging row.
 */
public class EnterpriseOwnedObjectRowSynchronizerImpl extends EnterpriseRowSynchronizerImpl implements EnterpriseOwnedObjectRowSynchronizer {

    /**
     * Key into the enabled field synchronizers. The owner's synchronizer must be enabled, or the
     * lookup in commitResultsByOwner returns null.
     */
    private String ownerField;

    @Override
    protected void processUpdateAction() {

        // Fields are updated before the commit so row validation and the save see the new values.
        this.updateFields();
        this.commitResultsByOwner();
    }

    // this commit method saves the object under its owner, which is
    // looked up by the owner's external key from the staging row
    public void commitResultsByOwner() {
        // get the owner field synchronizer
        FieldSynchronizer ownerField = this.getFieldSynchronizers().get(this.getOwnerField());
        // extract the owner's external key
        String value = ownerField.getStageFieldValue();

        // perform the row level validation.
        this.performRowValidation(this.getPartner());

        // audit and throw an exception if the owner value isn't there
        if (StringUtility.isEmptyString(value)) {
            // Reached only after row validation passed, so a row with a validation error and no
            // owner key reports the validation error. An empty owner key is audited at ROW level
            // before the throw.
            this.getAuditSyncService().saveOrUpdateAuditEvent(
                    SynchronizerAuditEventFactory.getAuditEvent(
                            TelviRoSyncLevelType.ROW,
                            TelviRoSyncAuditEventType.NO_OWNER_KEY,
                            TelviRoSyncStatusType.FAILURE));
            throw new TelviRoNoExternalKeySpecifiedException("No Owner Key field specified for table: " + this.getTableName());
        }

        DataSyncOwnedObjectService syncService = (DataSyncOwnedObjectService) this.getDataSynchronizationService();

        // set the last sync date and the ownership flag before saving
        Object modelObject = this.getPartner();
        // Both flags are set on the model object before the save, so they are stored with the
        // row's other changes.
        syncService.setLastSyncDate(modelObject, this.getProcessTimestamp());
        syncService.setExternallyOwned(modelObject, this.getIsExternallyOwned());

        // extract the model type mapper for the owner's field
        ModelTypeMapper mapper = ownerField.getModelTypeMapper();

        // save or update the object
        syncService.saveOrUpdateByOwner(mapper.toModelObject(value));
    }

    public String getOwnerField() {
        return ownerField;
    }

    public void setOwnerField(String ownerField) {
        this.ownerField = ownerField;
    }
}

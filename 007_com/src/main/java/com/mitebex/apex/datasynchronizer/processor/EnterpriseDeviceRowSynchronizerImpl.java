/*
 * Checks, before the usual field update, whether the staging row's device name is already taken
 * for the owner key in the same row, and rejects the row with a target-name-taken exception if it
 * is.
 */
package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.datasynchronizer.processor.field.FieldSynchronizer;
import com.mitebex.apex.datasynchronizer.services.DataSyncDeviceService;
import com.mitebex.apex.model.Device;

public class EnterpriseDeviceRowSynchronizerImpl extends EnterpriseRowSynchronizerImpl {

    private final String DEVICE_NAME_FIELD = "device_name";
    private final String OWNER_FIELD = "user_key";

    @Override
    public void updateFields() {

        Device d = (Device) this.getPartner();

        // Both lookups go through the enabled-only map, so the user_key and device_name
        // synchronizers must be configured and enabled.
        FieldSynchronizer ownerExternalKeyField = this.getFieldSynchronizers().get(OWNER_FIELD);
        String ownerKey = ownerExternalKeyField.getStageFieldValue();

        // get the target device name from the staging table
        FieldSynchronizer deviceNameField = this.getFieldSynchronizers().get(DEVICE_NAME_FIELD);
        String targetDeviceName = deviceNameField.getStageFieldValue();

        // Set before the uniqueness check so the field name and value are already in place if the
        // check fails.
        SynchronizerAuditEventFactory.setFieldName(deviceNameField.getModelPropertyName());
        SynchronizerAuditEventFactory.setFieldValue(targetDeviceName);

        // now verify that it is unique
        DataSyncDeviceService dds = (DataSyncDeviceService) this.getDataSynchronizationService();
        // Runs before super.updateFields, so a taken name stops the row before any field is
        // updated.
        if (dds.checkIfDeviceNameIsTaken(targetDeviceName, ownerKey, ownerKey, d.getId())) {
            throw this.buildTargetNameTakenException(targetDeviceName);
        }

        super.updateFields();
    }
}

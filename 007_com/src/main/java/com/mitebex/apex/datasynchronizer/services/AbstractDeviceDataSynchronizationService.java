package com.mitebex.apex.datasynchronizer.services;

import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncLevelType;
import com.mitebex.apex.audit.TelviRoSyncStatusType;
import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoBadModelObjectException;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoMissingPropertyException;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.util.Collection;

/**
 * All implementing classes must represent the object in Apex
 * that uses the calling name in the DataSynchronization model making a relevant Manager/Service
 * available to facilitate changes to said model.
 *
 */
public abstract class AbstractDeviceDataSynchronizationService extends AbstractRecipientDataSynchronizationService implements DataSyncDeviceService {
    DeviceService deviceService;

    //Inherited method being used by DataSynchService
    @Override
    public void removeModelObject(Object modelObject) {
        // A non-Device is audited and rejected before anything is deleted.
        getDeviceService().deleteDevice(getDeviceObject(modelObject));
    }

    //Inherited method being used by DataSynchService
    @Override
    public void saveOrUpdate(Object modelObject) {
        //DO NOT CREATE DEVICES FROM THE THIRD-PARTY APPLICATION, APEX owner MUST
        //EXIST ELSE THROW EXCEPTION.
        Device device = getDeviceObject(modelObject);

        // A missing owner records a ROW-level MISSING_REQUIRED failure audit event before the
        // exception, and nothing is saved.
        Person owner = device.getOwner();
        if (owner == null) {
            getAuditSyncService().saveOrUpdateAuditEvent(
                    SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.ROW, TelviRoSyncAuditEventType.MISSING_REQUIRED, TelviRoSyncStatusType.FAILURE));
            throw new TelviRoMissingPropertyException("The device must have a valid owner.");
        }

        //Organization and target name are taken from the owner
        device.setOrganization(owner.getOrganization());
        // Both values overwrite what the device held, so the saved device matches its owner in
        // both.
        device.setTargetName(owner.getTargetName());

        //Now save the device object
        getDeviceService().saveOrUpdateDevice(device);
    }

    //Inherited method being used by DataSyncService
    @Override
    public Object getModelObjectByReferenceKey(String referenceKey) {
        // The lookup is scoped to this service's organization and device type, so a key under
        // another type or organization is not found here.
        return getDeviceService().getDeviceByOrgExternalKey(getOrgId(), getDeviceType(), referenceKey);
    }

    /**
     * Used when querying for the internal Id
     *
     * @return The type used when looking for the object
     */
    protected abstract DeviceType getDeviceType();

    //Inherited method being used by DataSyncService
    @Override
    public String generateExternalKey(Object modelObject) {
        Device d = getDeviceObject(modelObject);
        // The external key is the device's notification target name.
        return d.getNotificationTargetName();
    }

    /**
     * Every method taking an Object goes through this. A non-Device records a ROW-level
     * BAD_OBJECT_TYPE failure audit event, then throws with the received class in the message.
     */
    protected Device getDeviceObject(Object modelObject) {
        if (modelObject instanceof Device) {
            return (Device) modelObject;
        }

        getAuditSyncService().saveOrUpdateAuditEvent(
                SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.ROW, TelviRoSyncAuditEventType.BAD_OBJECT_TYPE, TelviRoSyncStatusType.FAILURE));
        throw new TelviRoBadModelObjectException(
                "Wrong class of object received for processing: " +
                        modelObject.getClass().toString() + " when expecting: " + Device.class.toString());
    }

    @Override
    public boolean checkIfDeviceNameIsTaken(String deviceName, String ownerExternalKey, String ownerTargetname, long currentDeviceId) {
        // This service's organization id is added to the check.
        return getDeviceService().checkIfDeviceNameIsTaken(deviceName, ownerExternalKey, ownerTargetname, currentDeviceId, getOrgId());
    }

    //Inherited method being used by DataSyncService
    //This method will only return one type of device, based on what type is used upon implementation
    @Override
    @SuppressExceptionLogging
    public Collection<Long> getAllModelObjectIDsInOrg(long orgId) {
        try {
            // Uses the orgId argument, not getOrgId(), and returns only devices of this service's
            // type.
            return getDeviceService().getAllDeviceIDsInOrgByType(orgId, getDeviceType());
        } catch (Exception e) {
            // Any failure is rethrown as TelviRoBadModelObjectException naming the device type,
            // with the audit service's text for the exception appended and the original kept as
            // cause.
            StringBuilder sb = new StringBuilder();
            sb.append("Failed to retrieve ");
            sb.append(getDeviceType());
            sb.append(" devices from organization.");
            sb.append(getAuditSyncService().processHibernateException(e));
            throw new TelviRoBadModelObjectException(sb.toString(), e);
        }
    }

    //Inherited method being used by DataSyncService
    @Override
    public Object getModelObjectByID(long id) {
        return getDeviceService().getDevice(id);
    }

    //Inherited method being used by DataSyncService
    @Override
    public void attachObject(Object modelObject) {
        // Unlike saveOrUpdate, this saves without the owner check and without copying organization
        // or target name.
        getDeviceService().saveOrUpdateDevice(getDeviceObject(modelObject));
    }

    public DeviceService getDeviceService() {
        return deviceService;
    }

    public void setDeviceService(DeviceService deviceService) {
        this.deviceService = deviceService;
    }
}

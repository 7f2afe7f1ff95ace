package com.mitebex.apex.datasynchronizer.services;

import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncLevelType;
import com.mitebex.apex.audit.TelviRoSyncStatusType;
import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoBadModelObjectException;
import com.mitebex.apex.model.SynchronizableModelObject;

import java.sql.Timestamp;

/**
 * Every accessor casts through getSynObject, so these work on any SynchronizableModelObject and
 * reject anything else.
 */
public abstract class AbstractRecipientDataSynchronizationService extends AbstractDataSynchronizationService implements DataSynchronizationService {

    //Inherited method being used by DataSyncService
    @Override
    public void setLastSyncDate(Object modelObject, Timestamp lastSyncDate) {
        // Only the in-memory object changes; nothing in this method persists it.
        SynchronizableModelObject recipient = getSynObject(modelObject);
        recipient.setLastSyncDate(lastSyncDate);
    }

    //Inherited method being used by DataSyncService
    @Override
    public void setExternallyOwned(Object modelObject, boolean externallyOwned) {
        SynchronizableModelObject recipient = getSynObject(modelObject);
        recipient.setExternallyOwned(externallyOwned);
    }

    //Inherited method being used by DataSyncService
    @Override
    public Boolean getExternallyOwned(Object modelObject) {
        return getSynObject(modelObject).isExternallyOwned();
    }

    //Inherited method being used by DataSyncService
    @Override
    public void setExternalKey(Object modelObject, String externalKey) {
        SynchronizableModelObject recipient = getSynObject(modelObject);
        recipient.setExternalKey(externalKey);
    }

    //Inherited method being used by DataSyncService
    @Override
    public String getExternalKey(Object modelObject) {
        return getSynObject(modelObject).getExternalKey();
    }

    /**
     * A wrong class records a ROW-level BAD_OBJECT_TYPE failure audit event before
     * TelviRoBadModelObjectException is thrown; the message names both the received and the
     * expected class.
     */
    protected SynchronizableModelObject getSynObject(Object modelObject) {
        if (modelObject instanceof SynchronizableModelObject) {
            return (SynchronizableModelObject) modelObject;
        }

        getAuditSyncService().saveOrUpdateAuditEvent(
                SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.ROW, TelviRoSyncAuditEventType.BAD_OBJECT_TYPE, TelviRoSyncStatusType.FAILURE));
        throw new TelviRoBadModelObjectException(
                "Wrong class of object received for processing: " +
                        modelObject.getClass().toString() + " when expecting: " + SynchronizableModelObject.class.toString());
    }
}

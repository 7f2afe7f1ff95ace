package com.mitebex.apex.datasynchronizer.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncLevelType;
import com.mitebex.apex.audit.TelviRoSyncStatusType;
import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoBadModelObjectException;

/**
 * A SimpleDataSynchronizationService is meant for simpler objects such as email types, recipient types, etc that do not
 * have to maintain a synchronization state.
 */
public abstract class AbstractSimpleDataSynchronizationService extends TelviRoObject implements SimpleDataSynchronizationService {
    /**
     * Stays 0 until setOrgId is called.
     */
    private long orgId;
    private AuditSyncService auditSyncService;

    //Inherited method being used by SimpleDataSyncService
    @Override
	public void setOrgId(long orgId) {
		this.orgId=orgId;
	}
    
    //Inherited method being used by SimpleDataSyncService
    @Override
	public long getOrgId() {
		return orgId;
	}
	
    //Inherited method being used by SimpleDataSyncService
    @Override
    public AuditSyncService getAuditSyncService() {
        return this.auditSyncService;
    }

    //Inherited method being used by SimpleDataSyncService
    @Override
    public void setAuditSyncService(AuditSyncService auditSyncService) {
        this.auditSyncService = auditSyncService;
    }
    
	/**
	 * Saves the audit event but returns the exception instead of throwing it, so callers must
	 * throw the result themselves, as in "throw logWrongClass(...)". The expected class in the
	 * message comes from the subclass's getModelObjectClass().
	 */
	protected TelviRoBadModelObjectException logWrongClass(Class receivedClass) {
        getAuditSyncService().saveOrUpdateAuditEvent(
                SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.ROW, TelviRoSyncAuditEventType.BAD_OBJECT_TYPE, TelviRoSyncStatusType.FAILURE));
		return new TelviRoBadModelObjectException(
            "Wrong class of object received for processing: " +
            receivedClass.toString() + " when expecting: " + getModelObjectClass().toString());
	}
}

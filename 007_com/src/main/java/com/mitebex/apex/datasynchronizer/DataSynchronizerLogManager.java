/*
 * Sends synchronizer audit events to an injected audit service, choosing the save, error or
 * warning call by log level. The service must be set through the setter before any log method
 * runs.
 */
package com.mitebex.apex.datasynchronizer;

import com.mitebex.apex.audit.SynchronizerAuditEvent;
import com.mitebex.apex.datasynchronizer.services.AuditSyncService;

public class DataSynchronizerLogManager {

	public void initialize() {
	}

	public void logInfo(SynchronizerAuditEvent sae) {
		getAuditSyncService().saveOrUpdateAuditEvent(sae);
	}

	public void logError(SynchronizerAuditEvent sae) {
		getAuditSyncService().logErrorAuditEvent(sae);
	}

	public void logWarn(SynchronizerAuditEvent sae) {
		getAuditSyncService().logWarnAuditEvent(sae);
	}

	private AuditSyncService auditSyncService;

	public AuditSyncService getAuditSyncService() {
		return auditSyncService;
	}

	public void setAuditSyncService(AuditSyncService auditSyncService) {
		this.auditSyncService = auditSyncService;
	}
}

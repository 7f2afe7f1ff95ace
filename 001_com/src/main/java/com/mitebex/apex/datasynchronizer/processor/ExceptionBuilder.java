/*
 * Builds the failure for a group that exists but cannot be updated because of its type: it formats
 * the message, logs it as a ROW-level FAILURE audit event through the given service, and returns
 * an exception carrying the same text. For example, targetName "Sales" and type "shared" give
 * "Existing Group with name 'Sales' was not updated because its type is shared.". The caller is
 * left to throw the returned exception.
 */
package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncLevelType;
import com.mitebex.apex.audit.TelviRoSyncStatusType;
import com.mitebex.apex.audit.SynchronizerAuditEvent;
import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.datasynchronizer.services.AuditSyncService;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;

public class ExceptionBuilder {
	
	
	public static TelviRoCouldNotSaveOrUpdateException buildInvalidGroupTypeException(String targetName, String type, AuditSyncService auditSyncService) {
		
		StringBuilder sb = new StringBuilder();
		sb.append("Existing Group with name '");
		sb.append(targetName);
		sb.append("' was not updated because its type is ");
		sb.append(type);
		sb.append(".");
		String message = sb.toString();
		
		SynchronizerAuditEvent sae = SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.ROW, TelviRoSyncAuditEventType.CANNOT_UPDATE_GROUP_INVALID_TYPE, TelviRoSyncStatusType.FAILURE);
		sae.setAuditMessage(message);
		auditSyncService.logErrorAuditEvent(sae);
		return new TelviRoCouldNotSaveOrUpdateException(message);
	}
	
}

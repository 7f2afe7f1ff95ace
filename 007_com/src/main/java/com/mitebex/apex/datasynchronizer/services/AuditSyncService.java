package com.mitebex.apex.datasynchronizer.services;

import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncLevelType;
import com.mitebex.apex.audit.TelviRoSyncStatusType;
import com.mitebex.apex.audit.SynchronizerAuditEvent;
import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoNoExternalKeySpecifiedException;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.foundation.audit.AuditEvent;

import java.lang.reflect.InvocationTargetException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.orm.hibernate3.HibernateSystemException;

/**
 * This service is used by the sync service classes for their auditing concerns.
 */
public class AuditSyncService {
	
	private static String AUDIT_SYNC_LOGGER = "AUDIT_SYNC"; 
	
	private AuditService auditService;
	
	/**
	 * Ctor.
	 */
	public AuditSyncService() {
		// Every construction resets the shared AUDIT_SYNC logger to INFO, overriding any level set
		// before.
		Logger.getLogger(AuditSyncService.AUDIT_SYNC_LOGGER).setLevel(Level.INFO);
	}

	/**
	 * Logs the given audit event and persists it.
	 * The audit event can be built with the SynchronizerAuditEventFactory
	 * class, using the TelviRoSyncLevelType, TelviRoSyncAuditEventType
	 * and TelviRoSyncStatusType enumerations.
	 * 
	 * Note: It will always be audited at the INFO level.
	 * 
	 * @param auditEvent the audit event object.
	 */
	public void saveOrUpdateAuditEvent(AuditEvent auditEvent) {
		// The event is logged before it is persisted, so the log line exists even if persisting
		// throws.
		Logger.getLogger(AuditSyncService.AUDIT_SYNC_LOGGER).info(auditEvent);
		persistEvent(auditEvent);
	}
	
	/**
	 * Logs the given audit event and persists it.
	 * The audit event can be built with the SynchronizerAuditEventFactory
	 * class, using the TelviRoSyncLevelType, TelviRoSyncAuditEventType
	 * and TelviRoSyncStatusType enumerations.
	 * 
	 * Note: It will always be audited at the WARN level.
	 * 
	 * @param auditEvent the audit event object.
	 */
	public void logWarnAuditEvent(AuditEvent auditEvent) {
		Logger.getLogger(AuditSyncService.AUDIT_SYNC_LOGGER).warn(auditEvent);
		persistEvent(auditEvent);
	}
	
	/**
	 * Logs the given audit event and persists it.
	 * The audit event can be built with the SynchronizerAuditEventFactory
	 * class, using the TelviRoSyncLevelType, TelviRoSyncAuditEventType
	 * and TelviRoSyncStatusType enumerations.
	 * 
	 * Note: It will always be audited at the ERROR level.
	 * 
	 * @param auditEvent the audit event object.
	 */
	public void logErrorAuditEvent(AuditEvent auditEvent) {
		Logger.getLogger(AuditSyncService.AUDIT_SYNC_LOGGER).error(auditEvent);
		persistEvent(auditEvent);
	}
	
	protected void persistEvent(AuditEvent auditEvent) {
		// All logging is done by the callers above, so the non-logging save is used here.
		getAuditService().saveOrUpdateWithoutLogging(auditEvent);
	}
	
	/**
	 * Processes the given Hibernate exception and returns information about
	 * its inner cause.
	 * This is to handle the funny exception that Hibernate throws whenever
	 * an exception happens within an interceptor.
	 * 
	 * @param e the Hibernate exception.
	 */
	public String processHibernateException(Exception e) {
		StringBuilder sb = new StringBuilder();
		
		// Other exception types yield an empty string, so callers can append the result
		// unconditionally.
		if(e instanceof HibernateSystemException) {		
			String innerTelviroMessage = "Unable to retrieve inner error message.";
			
			Throwable t = ((HibernateSystemException) e).getCause();
			InvocationTargetException ite;
								
			// This walks at most ten causes. The first InvocationTargetException's target message
			// wins. If the chain ends first, the fallback text stays. A null target message is
			// appended as "null".
			for(int i = 0; i < 10; i++) {				
				if(t instanceof InvocationTargetException) {
					ite = (InvocationTargetException)t;
					innerTelviroMessage = ite.getTargetException().getMessage();
					break;
				}
				
				if(t == null) {
					break;
				}
				
				t = t.getCause();
			}
			
			sb.append(" Inner message: ");
			sb.append(innerTelviroMessage);			
		} 
		
		return sb.toString();
	}
	
	/**
	 * This always throws. The TABLE-level event is logged at ERROR and persisted first.
	 */
	public void throwAndLogNoExternalKeySpecifiedException(String message) {
		SynchronizerAuditEvent sae = SynchronizerAuditEventFactory
				.getAuditEvent(TelviRoSyncLevelType.TABLE,
						TelviRoSyncAuditEventType.NO_EXTERNAL_KEY,
						TelviRoSyncStatusType.FAILURE);
		
		sae.setAuditMessage(message);
		this.logErrorAuditEvent(sae);
		
		throw new TelviRoNoExternalKeySpecifiedException(message);
	}
	
	/**
	 * @return the auditService
	 */
	public AuditService getAuditService() {
		return auditService;
	}

	/**
	 * @param auditService the auditService to set
	 */
	public void setAuditService(AuditService auditService) {
		this.auditService = auditService;
	}
	
}

package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncLevelType;
import com.mitebex.apex.audit.TelviRoSyncStatusType;
import com.mitebex.apex.audit.SynchronizerAuditEvent;
import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoMissingPropertyException;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoMissingReferenceException;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoMissingRequiredFieldException;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoNoExternalKeySpecifiedException;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoProxyException;
import com.mitebex.apex.datasynchronizer.reporting.ProcessLevel;
import com.mitebex.apex.datasynchronizer.reporting.ReportKeeper;
import com.mitebex.apex.datasynchronizer.services.AuditSyncService;
import com.mitebex.apex.exceptions.TelviRoCouldNotRemoveException;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.exceptions.TelviRoNullArgumentException;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.util.Map;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.orm.hibernate3.HibernateSystemException;

/**
 * RowReporter is an AOP interceptor for the processRow() and
 * processModelObject() methods of a RowSynchronizer.  It reports successful
 * or failed results to the report keeper and records an audit event for them.
 */
public class RowReporter extends TelviRoObject implements MethodInterceptor {
	/**
	 * These are package-visible and set through the setters. invoke() and the process-logging
	 * methods use them without null checks.
	 */
	ReportKeeper reportKeeper;
	
	AuditSyncService auditSyncService;
	
	private ProcessLevel level;
	private TelviRoSyncLevelType auditLevel;
	private TelviRoSyncStatusType failureStatus;
	
	public AuditSyncService getAuditSyncService() {
		return auditSyncService;
	}
	
	public void setAuditSyncService(AuditSyncService auditSyncService) {
		this.auditSyncService = auditSyncService;
	}

	/**
	 * The defaults are ROW for both levels and FAILURE as the failure status. Subclasses change
	 * them through the setters.
	 */
	public RowReporter() {
		super();
		// Set the default Level to ROW.
		setLevel(ProcessLevel.ROW);
		setAuditLevel(TelviRoSyncLevelType.ROW);
		setFailureStatus(TelviRoSyncStatusType.FAILURE);
	}

	/**
	 * Handle the actual work of pulling the name and making sure that reporting
	 * actually is done here.
	 * @see org.aopalliance.intercept.MethodInterceptor#invoke(org.aopalliance.intercept.MethodInvocation)
	 */
	@SuppressExceptionLogging
	public Object invoke(MethodInvocation invocation) 
		throws Throwable {
		
		// Get the name of this method.  If the method is NOT one of the
		// defined process methods we simply ignore the invocation
		String methodName = invocation.getMethod().getName();
        // Only processRow and processModelObject are reported. Every other method passes straight
        // through and keeps its return value.
        if (!methodName.equals("processRow") 
        		&& !methodName.equals("processModelObject")) {
            return invocation.proceed();
        }
        // Starting the process here pairs with logEndProcess in the finally block.
        logStartProcess();
		// Assume that the target is a RowSynchronizer besides the 
		// process methods we just use the key retriever methods
        RowSynchronizer object = (RowSynchronizer)invocation.getThis();
		try {
			// The intercepted method's return value is discarded.
			invocation.proceed();
			// The success audit is saved before the success report. If saving the audit throws,
			// the catch below reports the row as failed instead.
			getAuditSyncService().saveOrUpdateAuditEvent(
					SynchronizerAuditEventFactory.getAuditEvent(getAuditLevel(),
					TelviRoSyncAuditEventType.COMPLETE,
					TelviRoSyncStatusType.SUCCESS));
			getReportKeeper().submitSuccess(object.getExternalKey(), null);
		} catch (Exception e) {
			// Failures use the configured failureStatus rather than a fixed status.
			SynchronizerAuditEvent sae = SynchronizerAuditEventFactory.
				getAuditEvent(getAuditLevel(),
	    				TelviRoSyncAuditEventType.COMPLETE,
	    				getFailureStatus());
			
			// Hibernate errors get a message from the audit service. The listed TelviRo
			// exceptions get none. Anything else uses e.getMessage(), which may be null.
			if (e instanceof HibernateSystemException) {
				sae.setAuditMessage("Hibernate error." + 
						getAuditSyncService().processHibernateException(e));				
			} else if (e instanceof TelviRoCouldNotSaveOrUpdateException||
					e instanceof TelviRoInvalidArgumentException ||
					e instanceof TelviRoMissingPropertyException ||
					e instanceof TelviRoMissingReferenceException ||
					e instanceof TelviRoMissingRequiredFieldException ||
					e instanceof TelviRoNoExternalKeySpecifiedException ||
					e instanceof TelviRoNullArgumentException ||
					e instanceof TelviRoProxyException || 
					e instanceof TelviRoNotFoundException ||
					e instanceof TelviRoCouldNotRemoveException) {
				// no audit message is set for these exception types
			} else {
				sae.setAuditMessage(e.getMessage());
			}
			// The error audit is logged and the failure reported before the original exception is
			// rethrown unchanged.
			getAuditSyncService().logErrorAuditEvent(sae);
			reportFailure(object.getExternalKey(), null, e);
			throw e;
		} finally {
			// This runs on success and failure alike, so every start has a matching end.
			logEndProcess();
		}

		// the result of the intercepted process method is not passed on
		return null;
	}

	/**
	 * reportFailure uses the report keeper to submit a failed
	 * row result for the given external key and details included.
	 * @param externalKey	String external key of this row
	 * @param details		Map<String, Object> contain any details to include
	 * 						about the failure
	 * @param e 			Exception that threw the result
	 */
	protected void reportFailure(String externalKey, Map<String, Object> details, 
			Exception e) {
		// details may be null; invoke() always passes null.
		getReportKeeper().submitFailure(externalKey, details, e);
	}

	/**
	 * getReportKeeper returns the current Report Keeper owned by this 
	 * synchronizer.
	 * @return
	 */
	public ReportKeeper getReportKeeper() {
		return reportKeeper;
	}

	/**
	 * setReportKeeper sets the keeper for this row's report data. 
	 * @param reportKeeper
	 */
	public void setReportKeeper(ReportKeeper reportKeeper) {
		this.reportKeeper = reportKeeper;
	}

	
	/**
	 * @return the level
	 */
	protected ProcessLevel getLevel() {
		return level;
	}

	/**
	 * @param level the level to set
	 */
	protected void setLevel(ProcessLevel level) {
		this.level = level;
	}
	
	/**
	 * log the start of this process
	 */
	protected void logStartProcess() {
		// Unlike the table level, the start and end are logged with the level only and no name.
		getReportKeeper().startProcess(getLevel());
	}
	
	/**
	 * log the end of this process
	 */
	protected void logEndProcess() {
		getReportKeeper().endProcess(getLevel());
	}

	protected TelviRoSyncLevelType getAuditLevel() {
		return auditLevel;
	}

	/**
	 * @param auditLevel
	 */
	protected void setAuditLevel(TelviRoSyncLevelType auditLevel) {
		this.auditLevel = auditLevel;
	}

	/**
	 * @return the failureStatus
	 */
	public TelviRoSyncStatusType getFailureStatus() {
		return failureStatus;
	}

	/**
	 * @param failureStatus the failureStatus to set
	 */
	public void setFailureStatus(TelviRoSyncStatusType failureStatus) {
		this.failureStatus = failureStatus;
	}




	

}

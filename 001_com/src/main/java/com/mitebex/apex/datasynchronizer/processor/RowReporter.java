/*
 * Around advice for a RowSynchronizer's processRow and processModelObject calls; calls to other
 * methods pass straight through. Each wrapped call is bracketed by startProcess and endProcess on
 * the report keeper at the configured level, and a normal return submits success under the
 * object's external key. An Exception becomes a failure audit event whose message depends on the
 * exception type; the event is logged through the audit service, the failure is reported, and the
 * exception is rethrown. Any other Throwable is only logged.
 */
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
import com.mitebex.apex.datasynchronizer.exceptions.DataSyncAuditEventException;
import com.mitebex.apex.datasynchronizer.exceptions.DataSyncValidationFailedException;
import com.mitebex.apex.datasynchronizer.reporting.ProcessLevel;
import com.mitebex.apex.datasynchronizer.reporting.ReportKeeper;
import com.mitebex.apex.datasynchronizer.services.AuditSyncService;
import com.mitebex.apex.exceptions.TelviRoCouldNotRemoveException;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.foundation.exceptions.FoundationException;
import com.mitebex.foundation.exceptions.FoundationRuntimeException;

import java.util.Map;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.orm.jpa.JpaSystemException;

/**
 * RowReporter logging:
 * -- logs ROW start and End of the processRow or processModelObject method
 * -- logs properly when a specific row fails.
 *
 */
public class RowReporter extends TelviRoObject implements MethodInterceptor{
	ReportKeeper reportKeeper;
	AuditSyncService auditSyncService;
	private ProcessLevel level;
	private TelviRoSyncLevelType auditLevel;
	private TelviRoSyncStatusType failureStatus;
	
	/**
	 * Defaults to ROW process and audit levels with FAILURE status; subclasses can change them
	 * through the protected setters.
	 */
	public RowReporter() {
		setLevel(ProcessLevel.ROW);
		setAuditLevel(TelviRoSyncLevelType.ROW);
		setFailureStatus(TelviRoSyncStatusType.FAILURE);
	}
	
	
	/**
	 * Wraps the processRow( ResultSet ) from the {@link com.mitebex.apex.datasynchronizer.processor.RowSynchronizer} implementation.
	 * In the processRow(), it submits success and logging appropriate exceptions as well as logging before and after the processRow() method.
	 */
	public Object invoke(MethodInvocation invocation) throws Throwable {
		String methodName=invocation.getMethod().getName();
		if(!methodName.equals("processRow")&&!methodName.equals("processModelObject"))return invocation.proceed();  // We are only concerned about processRow and processModelObject methods
    	logStartProcess();
		// The advised target must be a RowSynchronizer, since its external key and table name are
		// read on both outcomes.
		RowSynchronizer object=(RowSynchronizer)(invocation.getThis());
		try{			
			invocation.proceed();
			// The key is read after proceed, so it reflects whatever the row processing set.
			getReportKeeper().submitSuccess(object.getExternalKey(), null);	
		} catch(Exception ex){
			
			// Default event for every Exception; the branches below only fill in its message,
			// except one that swaps the whole event.
			SynchronizerAuditEvent sae = SynchronizerAuditEventFactory.getAuditEvent(getAuditLevel(), TelviRoSyncAuditEventType.COMPLETE, getFailureStatus());
			if(ex instanceof JpaSystemException){
				// JPA system errors get the fixed "Hibernate error." prefix followed by the audit
				// service's rendering of the exception.
				sae.setAuditMessage("Hibernate error." + getAuditSyncService().processHibernateException(ex));
			} else if (ex instanceof DataSyncAuditEventException){
				// The exception carries its own prepared event, which replaces the default one
				// entirely.
				sae = ((DataSyncAuditEventException) ex).getAuditEvent();
			} else if(ex instanceof TelviRoCouldNotSaveOrUpdateException  ||
					ex instanceof TelviRoMissingPropertyException ||
					ex instanceof TelviRoMissingReferenceException	||
					ex instanceof TelviRoMissingRequiredFieldException ||
					ex instanceof TelviRoNoExternalKeySpecifiedException ||
					ex instanceof TelviRoProxyException ||
					ex instanceof TelviRoNotFoundException ||
					ex instanceof TelviRoCouldNotRemoveException)//these exceptions leave the audit message unset
							
			{
				//no information
			} else if (ex instanceof FoundationException){
				// Foundation exceptions contribute their raw message rather than getMessage().
				sae.setAuditMessage(((FoundationException)ex).getRawMessage());
			}
			else if (ex instanceof FoundationRuntimeException) {
				sae.setAuditMessage(((FoundationRuntimeException)ex).getRawMessage());
			}
			else {
				sae.setAuditMessage(ex.getMessage());
			}
			
			// Checked after the type branches, so for a table name ending in DS_USERS_D this
			// message overrides any set above.
			if (ex instanceof DataIntegrityViolationException && object.getTableName().endsWith("DS_USERS_D")) {
				sae.setAuditMessage("User could not be synchronized; the user with external key " + object.getExternalKey()+"  has the same web login ID, user ID, or phone login ID of a user already in the system.");
			}
			
		    //log the audit event; these exceptions are logged without the exception itself
			if((ex instanceof DataSyncAuditEventException) ||
					(ex instanceof DataSyncValidationFailedException) ||
					(ex instanceof TelviRoInvalidArgumentException) ||
					(ex instanceof TelviRoMissingPropertyException) ||
					(ex instanceof TelviRoMissingReferenceException) ||
					(ex instanceof TelviRoMissingRequiredFieldException) ||
					(ex instanceof TelviRoNotFoundException)
					) { 
				// The listed validation and lookup exceptions are logged as the event alone; every
				// other exception is logged together with the event.
				getAuditSyncService().logErrorAuditEvent(sae);
			} else {
				getAuditSyncService().logErrorAuditEvent(sae,ex);
			}
			// Reported after audit logging, with no details map.
			reportFailure(object.getExternalKey(), null, ex);
			// Rethrown so outer callers see the failure; the Throwable clause below does not catch
			// an exception thrown from this block.
			throw ex; 
		} catch(Throwable t){ 
			// Reached only for non-Exception throwables such as Errors; they are logged and not
			// rethrown, so invoke returns null.
			getLogger().error("EPIC_UNEXPECTED_THROWABLE", t);
		}
		finally{
			// Runs on every path, so each startProcess is paired with an endProcess at the same
			// level.
			logEndProcess();
		}	
		return null;
	}
			
	/**
	 * Overridable hook; invoke always passes null details.
	 */
	protected void reportFailure(String externalKey, Map<String, Object> details, Exception ex) {
		getReportKeeper().submitFailure(externalKey, details, ex);
	}
	
	public ReportKeeper getReportKeeper() {
		return reportKeeper;
	}

	public void setReportKeeper(ReportKeeper reportKeeper) {
		this.reportKeeper = reportKeeper;
	}

	public AuditSyncService getAuditSyncService() {
		return auditSyncService;
	}
	
	public void setAuditSyncService(AuditSyncService auditSyncService) {
		this.auditSyncService = auditSyncService;
	}	

	protected void setLevel(ProcessLevel level){
		this.level = level;
	}
	
	protected ProcessLevel getLevel() {
		return    this.level;
	}
	
	protected void logStartProcess(){
		getReportKeeper().startProcess(getLevel());
	}
	
	protected void logEndProcess(){
		getReportKeeper().endProcess(getLevel());
	}

	protected TelviRoSyncLevelType getAuditLevel() {
		return auditLevel;
	}
	
	protected void setAuditLevel(TelviRoSyncLevelType auditLevel){
		this.auditLevel = auditLevel;
	}

	public TelviRoSyncStatusType getFailureStatus() {
		return failureStatus;
	}

	public void setFailureStatus(TelviRoSyncStatusType failureStatus) {
		this.failureStatus = failureStatus;
	}
}

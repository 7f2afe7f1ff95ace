package com.mitebex.apex.dao;

import com.mitebex.apex.audit.ProcessAuditEvent;
import com.mitebex.apex.audit.ProtocolServiceProviderAuditEvent;
import com.mitebex.apex.audit.SynchronizerAuditEvent;
import com.mitebex.apex.audit.UserServiceProviderAuditEvent;
import com.mitebex.apex.dao.hibernate.DBMetaDataDAO;
import com.mitebex.apex.model.reports.SynchronizerFailureAuditRow;
import com.mitebex.apex.model.reports.SynchronizerTableAuditRow;
import com.mitebex.foundation.audit.AuditEvent;

import java.util.List;

public interface AuditDAO extends DBMetaDataDAO {

	/**
	 * Save or update an Audit Event.
	 * 
	 * @param auditEvent
	 *            The audit event object.
	 */
	public void saveOrUpdateAuditEvent(AuditEvent auditEvent);

	/**
	 * Get a list of events reflecting the history of one process.
	 * 
	 * @param processId
	 *            the process id
	 * 
	 * @return the process history list
	 */
	List<ProcessAuditEvent> getProcessAuditEvents(long processId);

	List<ProcessAuditEvent> getProcessAuditEvents(long processId, String type);

	List<SynchronizerTableAuditRow> getSynchronizationTableCounts(String synchronizerName);

	List<SynchronizerFailureAuditRow> getSynchroniationTableFailures(String synchronizerName, String tableName, String type);

	UserServiceProviderAuditEvent getLastUserServiceProviderAuditEvent(long id);

	ProtocolServiceProviderAuditEvent getLastProtocolServiceProviderAuditEvent(long id);

	List<SynchronizerAuditEvent> getSynchronizerLevelEvents(String synchronizerName);

	public interface ProcessAuditEventPage {
		List<ProcessAuditEvent> getProcessAuditEvents();

		void setProcessAuditEvents(List<ProcessAuditEvent> processAuditEvents);

		int getNumberOfPages();

		void setNumberOfPages(int numberOfPages);
	}
}

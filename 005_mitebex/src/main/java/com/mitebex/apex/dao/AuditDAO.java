/*
 * Declares the persistence operations for audit events: saving any AuditEvent, reading process
 * audit events for a target person, synchronizer table counts, failures and synchronizer-level
 * events, and the latest event for a user or protocol service provider. It extends DBMetaDataDAO,
 * so implementations must also provide whatever that interface declares.
 */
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

	public void saveOrUpdateAuditEvent(AuditEvent auditEvent);
	
	public List<ProcessAuditEvent> getProcessAuditEvents(long targetPersonId);
	/**
	 * Overload of the person lookup that adds an audit type argument.
	 */
	public List<ProcessAuditEvent> getProcessAuditEvents(long targetPersonId, String auditType);
	
	public List<SynchronizerTableAuditRow> getSynchronizationTableCounts(String synchronizerName);
	public List<SynchronizerFailureAuditRow> getSynchroniationTableFailures(String synchronizerName, String tableName, String action);

	/**
	 * Returns a single event for the provider id, not a list.
	 */
	public UserServiceProviderAuditEvent getLastUserServiceProviderAuditEvent(long userServiceProviderId);	
	public ProtocolServiceProviderAuditEvent getLastProtocolServiceProviderAuditEvent(long protocolServiceProviderId);
	
	public List<SynchronizerAuditEvent> getSynchronizerLevelEvents(String synchronizerName);
	
	/**
	 * Nested type pairing one list of process audit events with a page count, for results split
	 * across pages.
	 */
	public interface ProcessAuditEventPage {
		
		public List<ProcessAuditEvent> getProcessAuditEvents();
		public void setProcessAuditEvents(List<ProcessAuditEvent> processAuditEvents);

		public int getNumberOfPages();
		public void setNumberOfPages(int numberOfPages);
	}
	
}

/*
 * Declares storage and lookup of audit data: saving AuditEvent records with or without logging,
 * reading synchronization rows by service bean name and then table counts and failures by audit
 * event id, and fetching a user's latest service-provider audit events.
 */
package com.mitebex.apex.services.view;

import com.mitebex.apex.audit.ProtocolServiceProviderAuditEvent;
import com.mitebex.apex.audit.UserServiceProviderAuditEvent;
import com.mitebex.apex.model.reports.SynchronizerAuditRow;
import com.mitebex.apex.model.reports.SynchronizerFailureAuditRow;
import com.mitebex.apex.model.reports.SynchronizerTableAuditRow;
import com.mitebex.foundation.audit.AuditEvent;

import java.util.List;

public interface AuditService {

    public Boolean isPartitionPruneAvailable();

    public void saveOrUpdateAuditEvent(AuditEvent auditEvent);

    public void saveOrUpdateWithoutLogging(AuditEvent auditEvent);

    public List<SynchronizerAuditRow> getSynchronizationEvents(String synchronizationServiceBeanName);

    public List<SynchronizerTableAuditRow> getSynchronizationTableCounts(String auditEventId);

    /**
     * The table name and failure type narrow the failures of one audit event.
     */
    public List<SynchronizerFailureAuditRow> getSynchroniationTableFailures(String auditEventId, String tableName,
            String failureType);

    public UserServiceProviderAuditEvent getLastUserServiceProviderAuditEvent(long userId);

    public ProtocolServiceProviderAuditEvent getLastProtocolServiceProviderAuditEvent(long userId);

}

/*
 * Forwards each AuditDAO call to a delegate given at construction and returns its result
 * unchanged, so subclasses override only the calls they alter. The delegate is checked for null
 * once and can't be replaced, since no setter exists. The batch save is the one call not passed
 * straight to the delegate: it loops over the collection and calls this object's own single save.
 * An override of saveOrUpdateAuditEvent therefore also governs batch saves, which is how the
 * read-only subclass refuses both.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.audit.DatasyncJobDetailsAuditEvent;
import com.mitebex.apex.audit.PhoneCallAuditEvent;
import com.mitebex.apex.audit.ProcessAuditEvent;
import com.mitebex.apex.audit.ProtocolServiceProviderAuditEvent;
import com.mitebex.apex.audit.SynchronizerAuditEvent;
import com.mitebex.apex.audit.UserServiceProviderAuditEvent;
import com.mitebex.apex.dao.AuditDAO;
import com.mitebex.apex.database.TelviRoSupportedDBMS;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.reports.SynchronizerFailureAuditRow;
import com.mitebex.apex.model.reports.SynchronizerTableAuditRow;
import com.mitebex.apex.web.reports.AuditReportRow;
import com.mitebex.apex.web.reports.NotificationReportRow;
import com.mitebex.foundation.audit.AuditEvent;
import com.quabelor.reb.helper.NullUtil;

import java.sql.Connection;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Wrapper around a given AuditDAO implementation that delegates every call
 * defined by the AuditDAO interface to it.
 *
 */
public abstract class AuditDAOWrapper implements AuditDAO {
    /**
     * Private, so subclasses reach the delegate only through these forwarding methods.
     */
    private AuditDAO inner;
    
    /**
     * Protected because only subclasses of this abstract class construct it. The null check runs
     * before assignment, so every later call can use inner without checking it.
     */
    protected AuditDAOWrapper(AuditDAO inner) {
        NullUtil.assertNotNull(inner, "inner");
        this.inner = inner;
    }
    

    /*---------------------------------------
     * AuditDAO interface 
     *--------------------------------------*/
        
    public void saveOrUpdateAuditEvent(AuditEvent auditEvent) {
        // The single point that batch saves go through; a subclass that overrides it changes both
        // save paths.
        inner.saveOrUpdateAuditEvent(auditEvent);
    }

    public void saveOrUpdateAuditEvents(Collection<AuditEvent> auditEvents) {
        NullUtil.assertNotNull(auditEvents, "auditEvents");
        for (AuditEvent auditEvent : auditEvents) {
            // Calls the overridable single save on this object, not a batch save on inner. An
            // empty collection saves nothing. Events are saved one at a time in iteration order,
            // so a failure partway leaves the earlier events already handed on; in the read-only
            // subclass the first event throws.
            saveOrUpdateAuditEvent(auditEvent);
        }
    }

    public List<AuditReportRow> getEventAuditData(Event event, TimeZone timezone, boolean isForMSP, boolean isArchiveReport) {
        return inner.getEventAuditData(event, timezone, isForMSP, isArchiveReport);
    }

    public ProtocolServiceProviderAuditEvent getLastProtocolServiceProviderAuditEvent(long protocolProviderId) {
        return inner.getLastProtocolServiceProviderAuditEvent(protocolProviderId);
    }
    
    public UserServiceProviderAuditEvent getLastUserServiceProviderAuditEvent(long userServiceProviderId) {
        return inner.getLastUserServiceProviderAuditEvent(userServiceProviderId);
    }

    public Map<NotificationReportRow, List<NotificationReportRow>> getNotificationDataTree(Event event,
            boolean isForMSPSupport, TimeZone timeZone, boolean isArchivedEvent) {
        return inner.getNotificationDataTree(event, isForMSPSupport, timeZone, isArchivedEvent);
    }

    public Map<Long, List<Long>> getNotificationIdTree(Event event, boolean isArchiveReport) {
        return inner.getNotificationIdTree(event, isArchiveReport);
    }
    
    public List<ProcessAuditEvent> getProcessAuditEvents(long eventId) {
        return inner.getProcessAuditEvents(eventId);
    }
    
    public List<ProcessAuditEvent> getProcessAuditEvents(long eventId, String entityName) {
        return inner.getProcessAuditEvents(eventId, entityName);
    }

    public List<DatasyncJobDetailsAuditEvent> getSyncJobDetailsAuditEvent(String synchronizationName) {
        return inner.getSyncJobDetailsAuditEvent(synchronizationName);
    }

    public List<SynchronizerFailureAuditRow> getSynchroniationTableFailures(String synchronizationName,
            String organization, String tableName) {
        return inner.getSynchroniationTableFailures(synchronizationName, organization, tableName);
    }

    public List<SynchronizerTableAuditRow> getSynchronizationTableCounts(String synchronizationName) {
        return inner.getSynchronizationTableCounts(synchronizationName);
    }

    public List<SynchronizerAuditEvent> getSynchronizerLevelEvents(String organization) {
        return inner.getSynchronizerLevelEvents(organization);
    }
    
    public boolean isEventArchived(Event event) {
        return inner.isEventArchived(event);
    }
    
    /**
     * Returns whatever connection the delegate gives; the wrapper neither opens nor closes one.
     */
    public Connection getCurrentConnection() {
        return inner.getCurrentConnection();
    }

    public TelviRoSupportedDBMS getCurrentDBMS() {
        return inner.getCurrentDBMS();
    }

    /**
     * The Boolean result is passed on as is, including null if the delegate returns null.
     */
    public Boolean isPartitionPruneAvailable() {
        return inner.isPartitionPruneAvailable();
    }
    
    public long getEventReportDataSize(Event event, boolean forMSPSupport, boolean isArchivedEvent) {
        return inner.getEventReportDataSize(event, forMSPSupport, isArchivedEvent);
    }

    /**
     * startIndex and pageSize reach the delegate untouched; no paging arithmetic happens here.
     */
    public List<AuditReportRow> getEventReportData(Event event, TimeZone timezone,
            boolean forMSPSupport, boolean isArchivedEvent,
            int startIndex, int pageSize, boolean sortingAscending) {
        return inner.getEventReportData(event, timezone, forMSPSupport, isArchivedEvent, startIndex, pageSize, sortingAscending);
    }

    public int getNextPageNumberForRecipient(Event event,
            boolean isArchivedEvent, boolean forMSPSupport, long recipientId,
            long pageBoundAuditEntityId, int pageSize, boolean searchForward, boolean sortingAscending) {
        // Arguments keep the exact order of the signature. Several are adjacent booleans and
        // longs, so a reordering would still compile but would swap their meanings.
        return inner.getNextPageNumberForRecipient(event, isArchivedEvent, forMSPSupport, recipientId, pageBoundAuditEntityId, pageSize, searchForward, sortingAscending);
    }

    public int getNextAuditEventRowIndex(Event event, boolean archivedEvent, boolean forMSPSupport, long searchRecipientId, long boundaryAuditEventId, boolean searchForward, boolean sortedAscending) {
        // The parameter names differ from the method above, but each position matches the
        // delegate's signature.
        return inner.getNextAuditEventRowIndex(event, archivedEvent, forMSPSupport, searchRecipientId, boundaryAuditEventId, searchForward, sortedAscending);
    }
    
    public int getTotalNumberOfAuditEventsForRecipient(Event event,
            boolean isArchivedEvent, boolean forMSPSupport, long recipientId) {
        return inner.getTotalNumberOfAuditEventsForRecipient(event, isArchivedEvent, forMSPSupport, recipientId);
    }

    public int getNumberOfOlderAuditEventsForRecipient(Event event,
                                                            boolean isArchivedEvent, boolean forMSPSupport, long recipientId, long pageBoundaryAuditEventId, boolean includeBoundaryEvent) {
        // The boundary id and includeBoundaryEvent go through in the same order as in the sibling
        // method below; keep the two aligned when editing.
        return inner.getNumberOfOlderAuditEventsForRecipient(event, isArchivedEvent, forMSPSupport, recipientId, pageBoundaryAuditEventId, includeBoundaryEvent);
    }

    public int getNumerOfEarlierAuditEventsForRecipient(Event event,
                                                            boolean isArchivedEvent, boolean forMSPSupport, long recipientId, long pageBoundaryAuditEventId, boolean includeBoundaryEvent) {
        return inner.getNumerOfEarlierAuditEventsForRecipient(event, isArchivedEvent, forMSPSupport, recipientId, pageBoundaryAuditEventId, includeBoundaryEvent);
    }

    public long getEarliestAuditEventId(Event event, boolean isArchivedEvent) {
        return inner.getEarliestAuditEventId(event, isArchivedEvent);
    }

    public long getOldestAuditEventId(Event event, boolean isArchivedEvent) {
        return inner.getOldestAuditEventId(event, isArchivedEvent);
    }

    public Recipient getParentRecipient(Event event, boolean isArchivedEvent, boolean forMSPSupport, long auditEventId) {
        return inner.getParentRecipient(event, isArchivedEvent, forMSPSupport, auditEventId);
    }

    public Recipient getGrandParentRecipient(Event event, boolean isArchivedEvent, boolean forMSPSupport, long auditEventId) {
        return inner.getGrandParentRecipient(event, isArchivedEvent, forMSPSupport, auditEventId);
    }


    public void waitForPersist(long eventId, long timeout, TimeUnit units) throws TimeoutException, InterruptedException {
        // The delegate's TimeoutException and InterruptedException propagate unchanged; the
        // wrapper adds no waiting or timeout of its own.
        inner.waitForPersist(eventId, timeout, units);
    }
    
    public List<PhoneCallAuditEvent> getPhoneAuditEventsForNotification(long notificationId) {
        // Plain forward; the list comes from the delegate unchanged.
        return inner.getPhoneAuditEventsForNotification(notificationId);
    }

}

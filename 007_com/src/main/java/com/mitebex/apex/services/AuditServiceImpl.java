/*
 * Records audit events and reads them back, mostly by delegating to an injected AuditDAO. It also
 * turns the flat list of synchronizer events for a version into one summary row per run.
 * getSynchronizationEvents skips everything before the first SYSTEM_START event. It then calls
 * populateRow repeatedly; each call consumes consecutive events sharing a synchronization name and
 * returns the index where the next row begins. The DAO getter does no null check, so setAuditDAO
 * must run first.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncStatusType;
import com.mitebex.apex.audit.ProtocolServiceProviderAuditEvent;
import com.mitebex.apex.audit.SynchronizerAuditEvent;
import com.mitebex.apex.audit.UserServiceProviderAuditEvent;
import com.mitebex.apex.dao.AuditDAO;
import com.mitebex.apex.model.reports.SynchronizerAuditRow;
import com.mitebex.apex.model.reports.SynchronizerFailureAuditRow;
import com.mitebex.apex.model.reports.SynchronizerTableAuditRow;
import com.mitebex.apex.services.view.AuditService;
import com.mitebex.foundation.FoundationObject;
import com.mitebex.foundation.audit.AuditEvent;

import java.util.ArrayList;
import java.util.List;

public class AuditServiceImpl extends FoundationObject implements AuditService {

    private AuditDAO auditDAO;

    public Boolean isPartitionPruneAvailable(){
        return getAuditDAO().isPartitionPruneAvailable();
    }

    /**
     * {@inheritDoc}
     */
    public void saveOrUpdateAuditEvent(final AuditEvent event) {
        // Logs the event text before saving; saveOrUpdateWithoutLogging does the same save without
        // that log line.
        logInfo(com.mitebex.foundation.LogMessages.AUDIT_EVENT_OCCURRED, event.toString());
        getAuditDAO().saveOrUpdateAuditEvent(event);
    }

    /**
     * {@inheritDoc}
     */
    public void saveOrUpdateWithoutLogging(final AuditEvent event) {
        getAuditDAO().saveOrUpdateAuditEvent(event);
    }

    public AuditDAO getAuditDAO()
    {
        return auditDAO;
    }

    public void setAuditDAO(AuditDAO auditDAO) {
        this.auditDAO = auditDAO;
    }

    public List<SynchronizerAuditRow> getSynchronizationEvents(String version) {

        List<SynchronizerAuditRow> rows = new ArrayList<SynchronizerAuditRow>();
        List<SynchronizerAuditEvent> events = this.getAuditDAO().getSynchronizerLevelEvents(version);
        Integer position = findFirstSystemStart(events);
        // No SYSTEM_START event, or no events at all, gives an empty list.
        if(position == events.size()){
           return rows;
        }else {
            // Each populateRow call returns an index past the one it started at, so the loop
            // always advances and stops at the list size.
            while(position < events.size()){
                SynchronizerAuditRow row = new SynchronizerAuditRow();
                position = populateRow(row, events, position);
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * Finds the first occurrence of a system start event which is used as the beginning
     * of those synchronized tables.
     */
    protected Integer findFirstSystemStart(List<SynchronizerAuditEvent> events){

        Integer position = 0;
        while(position < events.size()){
            SynchronizerAuditEvent event = events.get(position);
            if(event.getSyncAuditEventType() == TelviRoSyncAuditEventType.SYSTEM_START){
                return position;
            }
            position++;
        }
        // Returning the list size signals that no start event exists.
        return events.size();
    }

    /**
     * Populate the row until we reach a new synchronizer or system complete.
     */
    private int populateRow(SynchronizerAuditRow row, List<SynchronizerAuditEvent> events, int position) {
        SynchronizerAuditEvent startEvent = events.get(position);
        String synchronizationName = startEvent.getSynchronizationName();
        String currentName = events.get(position).getSynchronizationName();

        row.setStartTime(startEvent.getTimestamp());
        row.setSynchronizerName(synchronizationName);
        // Status stays FAILURE unless a SYSTEM_COMPLETE event with the same name is reached; end
        // time stays unset when the run has only its start event.
        row.setFinalStatus(TelviRoSyncStatusType.FAILURE);

        // Example: with A-start, A-file, A-complete, B-start from index 0, A-file sets the file,
        // A-complete sets status and end time and breaks at 2, and 3 is returned. From 3, B-start
        // is the last event, so the loop is skipped, 4 is returned and B stays FAILURE.
        while(position < events.size() -1 && currentName.equals(synchronizationName)){
            position++;
            SynchronizerAuditEvent event = events.get(position);
            currentName = event.getSynchronizationName();
            if (!currentName.equals(synchronizationName)) {
                // Steps back so the returned index lands on the first event of the next name.
                position--;
                break;
            }

            TelviRoSyncAuditEventType type = event.getSyncAuditEventType();

            row.setEndTime(event.getTimestamp());

            if(type == TelviRoSyncAuditEventType.FILE){
               row.setFile(event.getConfigFile());
               continue;
            }
            else if(type == TelviRoSyncAuditEventType.SYSTEM_COMPLETE) {
                  row.setEndTime(event.getTimestamp());
                  row.setFinalStatus(event.getStatus());
                  // Events with the same name that follow SYSTEM_COMPLETE start a new row on the
                  // next call.
                  break;
            }
        }
        return ++position;
    }

    public List<SynchronizerTableAuditRow> getSynchronizationTableCounts(String synchronizerName) {
        return this.getAuditDAO().getSynchronizationTableCounts(synchronizerName);
    }

    public List<SynchronizerFailureAuditRow> getSynchroniationTableFailures(
	    String version, String parentTableName, String tableName){
        return this.getAuditDAO().getSynchroniationTableFailures(version, parentTableName, tableName);
    }

    public UserServiceProviderAuditEvent getLastUserServiceProviderAuditEvent(
            long personId){
        return this.getAuditDAO().getLastUserServiceProviderAuditEvent(personId);
    }

    public ProtocolServiceProviderAuditEvent getLastProtocolServiceProviderAuditEvent(
            long protocolAddressId){
        return this.getAuditDAO().getLastProtocolServiceProviderAuditEvent(
                protocolAddressId);
    }

}

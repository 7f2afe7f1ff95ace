package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncLevelType;
import com.mitebex.apex.audit.TelviRoSyncStatusType;
import com.mitebex.apex.audit.SynchronizerAuditEvent;
import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoNoTablesSpecifiedException;
import com.mitebex.apex.exceptions.TelviRoRuntimeException;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.sql.Timestamp;

/**
 * Runs every configured table synchronizer for one company. Each table gets the failure budget
 * that earlier tables left over.
 */
public class EnterpriseCompanySynchronizerImpl extends AbstractCompanySynchronizerImpl {

    @SuppressExceptionLogging
    public void process(final Timestamp processTimestamp) {

        // Set before any event is built here, so the company name is set for every audit event of
        // this run.
        SynchronizerAuditEventFactory.setOrganization(this.getCompanyName());

        this.getAuditSyncService().saveOrUpdateAuditEvent(
                SynchronizerAuditEventFactory.getAuditEvent(
                        TelviRoSyncLevelType.ORGANIZATION,
                        TelviRoSyncAuditEventType.START));

        try {

            // make sure there's tables to be processed
            if ((this.getTableSynchronizers() != null) && !this.getTableSynchronizers().isEmpty()) {
                // process each table synchronizer that is configured
                for (TableSynchronizer table : this.getTableSynchronizers()) {
                    // Switched for each table before its START event, so table level events carry
                    // the current table's name.
                    SynchronizerAuditEventFactory.setTableName(table.getStagingTableName());

                    this.getAuditSyncService().saveOrUpdateAuditEvent(
                            SynchronizerAuditEventFactory.getAuditEvent(
                                    TelviRoSyncLevelType.TABLE,
                                    TelviRoSyncAuditEventType.START));

                    // The limit handed to the table is what is left. After the table, its failure
                    // count is subtracted. For example, a limit of 10 and 3 failures leaves 7 for
                    // the next table.
                    try {
                        // transfer the processing failure limit to the tables
                        table.setFailureLimit(this.getFailureLimit());
                        // process the table
                        table.setProcessTimestamp(processTimestamp);
                        table.process();

                        this.getAuditSyncService().saveOrUpdateAuditEvent(
                                SynchronizerAuditEventFactory.getAuditEvent(
                                        TelviRoSyncLevelType.TABLE,
                                        TelviRoSyncAuditEventType.COMPLETE,
                                        TelviRoSyncStatusType.SUCCESS));

                        // if we get through here, then that table processed ok and can be marked as "successful"
                    } catch (TelviRoRuntimeException e) {
                        // Only TelviRoRuntimeException is handled per table.
                        // stopProcessIfNeeded decides whether to go on; other runtime exceptions
                        // go to the outer catch and end the whole run.

                        SynchronizerAuditEvent sae = SynchronizerAuditEventFactory.getAuditEvent(
                                TelviRoSyncLevelType.TABLE,
                                TelviRoSyncAuditEventType.COMPLETE,
                                TelviRoSyncStatusType.FAILURE);

                        sae.setAuditMessage(e.getMessage());

                        this.getAuditSyncService().logErrorAuditEvent(sae);

                        // see if we need to stop the processing
                        this.stopProcessIfNeeded(e);
                    }

                    // decrement failure limit by the number of errors generated while processing this table
                    this.setFailureLimit(this.getFailureLimit() - table.getFailureCount());
                }

                // Recorded as success even when single tables failed, as long as
                // stopProcessIfNeeded let the loop finish.
                this.getAuditSyncService().saveOrUpdateAuditEvent(
                        SynchronizerAuditEventFactory.getAuditEvent(
                                TelviRoSyncLevelType.ORGANIZATION,
                                TelviRoSyncAuditEventType.COMPLETE,
                                TelviRoSyncStatusType.SUCCESS));
            } else {
                // A null or empty table list is an error. After this throw, the outer catch also
                // records an ORGANIZATION COMPLETE FAILURE.
                this.getAuditSyncService().logErrorAuditEvent(
                        SynchronizerAuditEventFactory.getAuditEvent(
                                TelviRoSyncLevelType.ORGANIZATION,
                                TelviRoSyncAuditEventType.NO_SYNC_TABLES,
                                TelviRoSyncStatusType.FAILURE));

                throw new TelviRoNoTablesSpecifiedException(LogMessages.NO_SYNCH_TABLES.toString());
            }
        } catch (RuntimeException e) {

            this.getAuditSyncService().saveOrUpdateAuditEvent(
                    SynchronizerAuditEventFactory.getAuditEvent(
                            TelviRoSyncLevelType.ORGANIZATION,
                            TelviRoSyncAuditEventType.COMPLETE,
                            TelviRoSyncStatusType.FAILURE));

            // Rethrown after the failure is recorded, so callers still see the original exception.
            throw e;
        } finally {
            // release the resources unless running in one-DB mode
            if (!this.isOneDB()) {
                // In finally, so resources are released on success and on failure alike, except in
                // one-DB mode.
                this.releaseResources();
            }
        }
    }
}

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
import java.util.List;

/**
 *	<p>The implementation of a company synchronizer.  This implementation uses
 *	a set of new tables that are optimized for use with this framework.</p>
 *
 *
 */
public class StagingCompanySynchronizerImpl extends AbstractCompanySynchronizerImpl {
	
	/**
	 * Set the audit event factory direction
	 */
	public StagingCompanySynchronizerImpl() {
		super();
		// This is a static call on the factory, so the direction applies to every later use of the
		// factory, not only this instance.
		SynchronizerAuditEventFactory.setDirection(SynchronizerAuditEventFactory.SynchronizerDirection.EXPORT);
	}
			
	/**
	 *	<p>Processes the objects in the tables.</p>
	 *
	 */
	@Override
	@SuppressExceptionLogging
	public void process(Timestamp processTimestamp) {
		// The factory holds the organization and table name as state. Each must be set before the
		// matching getAuditEvent call so the event carries it.
		SynchronizerAuditEventFactory.setOrganization(this.getCompanyName());
		this.getAuditSyncService().saveOrUpdateAuditEvent(SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.ORGANIZATION, TelviRoSyncAuditEventType.START));
		try {
			// Get all the synchronizers for the tables to be processed
			// for this company.
			List<TableSynchronizer> synchronizers = this.getTableSynchronizers();
			
			// If the list has a size at least greater than 0
			if (synchronizers != null && !synchronizers.isEmpty()) {
				// For each synchronizer.
				for (TableSynchronizer synch : synchronizers) {
					SynchronizerAuditEventFactory.setTableName(synch.getStagingTableName());
					this.getAuditSyncService().saveOrUpdateAuditEvent(SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.TABLE, TelviRoSyncAuditEventType.START));
					try {
						// Ensure the synchronizers have the time from when this entity synch job started
						synch.setFailureLimit(this.getFailureLimit());
						synch.setProcessTimestamp(processTimestamp);
						synch.process();
						this.getAuditSyncService().saveOrUpdateAuditEvent(SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.TABLE, TelviRoSyncAuditEventType.COMPLETE, TelviRoSyncStatusType.SUCCESS));
					} catch(TelviRoRuntimeException ex) {
						SynchronizerAuditEvent sae = SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.TABLE, TelviRoSyncAuditEventType.COMPLETE, TelviRoSyncStatusType.FAILURE);
						sae.setAuditMessage(ex.getMessage());
						this.getAuditSyncService().logErrorAuditEvent(sae);
						stopProcessIfNeeded(ex);
					}
					// The new failure limit takes into account rows that failed in the entity. 
					this.setFailureLimit(this.getFailureLimit()-synch.getFailureCount());
				}
				this.getAuditSyncService().saveOrUpdateAuditEvent(SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.ORGANIZATION, TelviRoSyncAuditEventType.COMPLETE, TelviRoSyncStatusType.SUCCESS));
			} else {
				this.getAuditSyncService().saveOrUpdateAuditEvent(SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.ORGANIZATION, TelviRoSyncAuditEventType.NO_SYNC_TABLES, TelviRoSyncStatusType.FAILURE));
				this.logError(LogMessages.NO_SYNCH_TABLES);
				// This is thrown inside the try, so the outer catch also records an organization
				// COMPLETE/FAILURE event after NO_SYNC_TABLES.
				throw new TelviRoNoTablesSpecifiedException(LogMessages.NO_SYNCH_TABLES.toString());
			}
		} catch(RuntimeException e) {
			this.getAuditSyncService().saveOrUpdateAuditEvent(SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.ORGANIZATION, TelviRoSyncAuditEventType.COMPLETE, TelviRoSyncStatusType.FAILURE));
			throw e;
		} finally {
			// Resources are kept only when isOneDB() is true.
			if(isOneDB() == false) {
				this.releaseResources();
			}
		}
	}

}

/*
 * Common contract of the row synchronizers in both directions, import and staging write-out. Each
 * row is handled by field synchronizers held in a map keyed by field name; resetFieldSynchronizer
 * re-enables any that were switched off before the next row. The organization, table and process
 * timestamp describe the current run. Failed rows add to a counter that incrementFailureCount
 * checks against the limit from setFailureLimit.
 */
package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.dao.TelviRoDataSource;
import com.mitebex.apex.datasynchronizer.processor.field.FieldSynchronizer;
import com.mitebex.apex.datasynchronizer.processor.field.validator.PreCommitRowValidator;
import com.mitebex.apex.datasynchronizer.reporting.ReportKeeper;
import com.mitebex.apex.datasynchronizer.services.AuditSyncService;
import com.mitebex.apex.datasynchronizer.services.DataSynchronizationService;

import java.sql.Timestamp;
import java.util.Map;

/**
 * Synchronizes one row of a table through its field synchronizers, keyed by field name, and counts
 * the row failures against a limit.
 */
public interface RowSynchronizer {

	/**
	 * @return the enabled field synchronizers, keyed by field name
	 */
	public Map<String, FieldSynchronizer> getFieldSynchronizers();

	/**
	 * Replaces the whole map of field synchronizers.
	 */
	public void setFieldSynchronizers(Map<String, FieldSynchronizer> fieldSynchronizers);

	/**
	 * Enables every field synchronizer again.
	 */
	public void resetFieldSynchronizer();

	public DataSynchronizationService getDataSynchronizationService();

	public void setDataSynchronizationService(DataSynchronizationService dataSynchronizationService);

	/**
	 * The organization whose rows are synchronized, and the value passed on to the validators.
	 */
	public long getOrgId();

	public void setOrgId(long orgId);

	public String getTableName();

	public void setTableName(String tableName);

	public Timestamp getProcessTimestamp();

	public void setProcessTimestamp(Timestamp processTimestamp);

	/**
	 * @return the external key of the row being processed
	 */
	public String getExternalKey();

	/**
	 * Grows by one with each incrementFailureCount call.
	 */
	public long getFailureCount();

	/**
	 * Counts one failed row; throws when the count goes over the failure limit.
	 */
	public void incrementFailureCount(Throwable ex);

	/**
	 * The count may reach this value; the call that takes it past the limit throws.
	 */
	public void setFailureLimit(long failureLimit);

	public ReportKeeper getReportKeeper();

	public void setReportKeeper(ReportKeeper reportKeeper);

	public TelviRoDataSource getStagingDataSource();

	public void setStagingDataSource(TelviRoDataSource stagingDataSource);

	/**
	 * The get prefix on a boolean makes the JavaBeans property name isExternallyOwned, matching
	 * the setter.
	 */
	public boolean getIsExternallyOwned();

	public void setIsExternallyOwned(boolean isExternallyOwned);

	public AuditSyncService getAuditSyncService();

	public void setAuditSyncService(AuditSyncService auditSyncService);

	/**
	 * The validator receives the model object together with the enabled field synchronizers; a
	 * non-null event it returns marks the row as invalid.
	 */
	public PreCommitRowValidator getPreCommitRowValidator();

	public void setPreCommitRowValidator(PreCommitRowValidator preCommitRowValidator);
}

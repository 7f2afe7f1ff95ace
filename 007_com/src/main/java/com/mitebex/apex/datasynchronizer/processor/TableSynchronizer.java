/*
 * Declares the contract for a table-level synchronizer: process() takes no arguments and returns
 * nothing, so its inputs come through the setters for the staging data source, staging table name,
 * services, row synchronizer, org id and process timestamp, and its outcome is read back through
 * getFailureCount.
 */
package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.dao.TelviRoDataSource;
import com.mitebex.apex.datasynchronizer.services.AuditSyncService;
import com.mitebex.apex.datasynchronizer.services.DataSynchronizationService;

import java.sql.Timestamp;

public interface TableSynchronizer {

    public void process();

    public long getFailureCount();

    /**
     * The interface does not enforce this limit; how process() uses it is up to implementations.
     */
    public void setFailureLimit(long failureLimit);

    public void setStagingDataSource(TelviRoDataSource stagingDataSource);

    public TelviRoDataSource getStagingDataSource();

    public void setStagingTableName(String stagingTableName);

    public String getStagingTableName();

    public void setDataSynchronizationService(DataSynchronizationService dataSynchronizationService);

    public DataSynchronizationService getDataSynchronizationService();

    public void setRowSynchronizer(RowSynchronizer rowSynchronizer);

    public RowSynchronizer getRowSynchronizer();

    public void setOrgId(long orgId);

    public long getOrgId();

    /**
     * Timestamp is java.sql.Timestamp, which is suited to JDBC parameters.
     */
    public void setProcessTimestamp(Timestamp processTimestamp);

    public Timestamp getProcessTimestamp();

    public AuditSyncService getAuditSyncService();

    public void setAuditSyncService(AuditSyncService auditSyncService);

}

/*
 * Holds the shared wiring of a table-level synchronizer: the staging data source and table name,
 * the row synchronizer, and the data-synchronization, audit and reporting services, which callers
 * inject through setters. The organisation id, process timestamp, failure count and failure limit
 * are not stored here; each is read from or written to the row synchronizer. So setRowSynchronizer
 * must be called before any of those accessors, or they throw a NullPointerException. Subclasses
 * use processDBConnectionError to turn a staging connection failure into a reported failure plus
 * an exception that they throw themselves.
 */
package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.TelviRoDataSource;
import com.mitebex.apex.datasynchronizer.reporting.ReportKeeper;
import com.mitebex.apex.datasynchronizer.services.AuditSyncService;
import com.mitebex.apex.datasynchronizer.services.DataSynchronizationService;
import com.mitebex.apex.exceptions.TelviRoDatabaseAccessException;

import java.sql.Timestamp;
import java.util.HashMap;

import org.springframework.jdbc.CannotGetJdbcConnectionException;

/**
 * Processes a table of data and delegates the processing of its rows
 * to a RowSynchronizer
 */
public abstract class AbstractTableSynchronizer extends TelviRoObject implements TableSynchronizer {


	//row synchronizer
	private RowSynchronizer rowSynchronizer;
	
	//staging datasource
	private TelviRoDataSource stagingDataSource;
	
	//staging table name
	private String stagingTableName;
	
	//data synchronization service
    private DataSynchronizationService dataSynchronizationService;

    //reportKeeper
    private ReportKeeper reportKeeper;
    
    //audit sync service
    private AuditSyncService auditSyncService;
    
	/* 
	 * @see com.mitebex.apex.datasynchronizer.processor.GenericSynchronizer#getStagingTableName()
	 */
	@Override
	public String getStagingTableName() {
		return stagingTableName;
	}

	/* 
	 * @see com.mitebex.apex.datasynchronizer.processor.GenericSynchronizer#setStagingTableName(java.lang.String)
	 */
	@Override
	public void setStagingTableName(String stagingTableName) {
		this.stagingTableName = stagingTableName;
	}

	/* 
	 * @see com.mitebex.apex.datasynchronizer.processor.GenericSynchronizer#getStagingDataSource()
	 */
	@Override
	public TelviRoDataSource getStagingDataSource() {
		return stagingDataSource;
	}

	/* 
	 * @see com.mitebex.apex.datasynchronizer.processor.GenericSynchronizer#setStagingDataSource(com.mitebex.apex.dao.TelviRoDataSource)
	 */
	@Override
	public void setStagingDataSource(TelviRoDataSource stagingDataSource) {
		this.stagingDataSource = stagingDataSource;
	}
	
	/* 
	 * @see com.mitebex.apex.datasynchronizer.processor.GenericSynchronizer#setRowSynchronizer(com.mitebex.apex.datasynchronizer.processor.RowSynchronizer)
	 */
	@Override
	public void setRowSynchronizer(RowSynchronizer rowSynchronizer) {
		this.rowSynchronizer = rowSynchronizer;
	}
	
	/* 
	 * @see com.mitebex.apex.datasynchronizer.processor.GenericSynchronizer#getRowSynchronizer()
	 */
	@Override
	public RowSynchronizer getRowSynchronizer() {
		return rowSynchronizer;
	}

	/* 
	 * @see com.mitebex.apex.datasynchronizer.processor.GenericSynchronizer#getDataSynchronizationService()
	 */
	@Override
	public DataSynchronizationService getDataSynchronizationService() {
		return dataSynchronizationService;
	}

	/* 
	 * @see com.mitebex.apex.datasynchronizer.processor.GenericSynchronizer#setDataSynchronizationService(com.mitebex.apex.datasynchronizer.services.DataSynchronizationService)
	 */
	@Override
	public void setDataSynchronizationService(
			DataSynchronizationService dataSynchronizationService) {
		this.dataSynchronizationService = dataSynchronizationService;
	}

	/* 
	 * @see com.mitebex.apex.datasynchronizer.processor.GenericSynchronizer#getOrgId()
	 */
	@Override
	public long getOrgId() {
		// Reads through to the row synchronizer, so the value always matches the one the rows are
		// processed with.
		return getRowSynchronizer().getOrgId();
	}

	/* 
	 * @see com.mitebex.apex.datasynchronizer.processor.GenericSynchronizer#setOrgId(long)
	 */
	@Override
	public void setOrgId(long orgId) {
		// Sets the org id on the row synchronizer first; that call needs a row synchronizer, while
		// the service below is optional.
		getRowSynchronizer().setOrgId(orgId);
		DataSynchronizationService service = getDataSynchronizationService();
		// The data synchronization service may not be injected yet; when it is null only the row
		// synchronizer gets the org id, and nothing updates the service later.
		if (service != null) {
			service.setOrgId(orgId);
		}
	}
	
	/* (non-Javadoc)
	 * @see com.mitebex.apex.datasynchronizer.processor.GenericSynchronizer#getProcessTimestamp()
	 */
	@Override
	public Timestamp getProcessTimestamp() {
		// Like the org id, the timestamp lives only in the row synchronizer, so get and set agree
		// as long as that object is not replaced in between.
		return getRowSynchronizer().getProcessTimestamp();
	}

	/* (non-Javadoc)
	 * @see com.mitebex.apex.datasynchronizer.processor.GenericSynchronizer#setProcessTimestamp(Timestamp)
	 */
	@Override
	public void setProcessTimestamp(Timestamp processTimestamp) {
		getRowSynchronizer().setProcessTimestamp(processTimestamp);
	}

	/**
	 * Processes a database connection error.
	 * 
	 * @param ex - The exception
	 * @return - An TelviRoDatabaseAccessException
	 */
	protected TelviRoDatabaseAccessException processDBConnectionError(CannotGetJdbcConnectionException ex) {
		// Builds a message of the form "Failed to connect to Staging using user@url" from the
		// staging data source, which must therefore be set.
		StringBuilder sb = new StringBuilder();
		sb.append("Failed to connect to Staging using ").append(getStagingDataSource().getUsername());
		sb.append("@").append(getStagingDataSource().getUrl());
		// Records the table failure with the report keeper, passing an empty detail map and the
		// original exception. This runs before the exception object is built, so the failure is
		// reported even if the caller never throws the result.
		getReportKeeper().submitFailure("Table failed.", new HashMap<>(), ex);
		
		// Returns rather than throws, so callers write "throw processDBConnectionError(ex)". The
		// connection exception is kept as the cause.
		return new TelviRoDatabaseAccessException(sb.toString(), ex);
	}
	
	/**
	 * @see com.mitebex.apex.datasynchronizer.processor.SynchronizationComponent#getFailureCount()
	 */
	@Override
	public long getFailureCount() {
		// Failures are counted by the row synchronizer, so this total covers failed rows, not
		// failures reported by this class.
		return getRowSynchronizer().getFailureCount();
	}

	/**
	 * @see com.mitebex.apex.datasynchronizer.processor.RowSynchronizer#setFailureLimit(long)
	 */
	@Override
	public void setFailureLimit(long failureLimit) {
		// Passes the limit straight to the row synchronizer, which holds the count that is
		// compared against it.
		getRowSynchronizer().setFailureLimit(failureLimit);
	}
	
	/**
	 * @return the reportKeeper
	 */
	public ReportKeeper getReportKeeper() {
		return reportKeeper;
	}

	/**
	 * @param reportKeeper the reportKeeper to set
	 */
	public void setReportKeeper(ReportKeeper reportKeeper) {
		this.reportKeeper = reportKeeper;
	}

	/**
	 * @see com.mitebex.apex.datasynchronizer.processor.SynchronizationComponent#getAuditSyncService()
	 */
	@Override
	public AuditSyncService getAuditSyncService() {
		return auditSyncService;
	}

	/**
	 * @see com.mitebex.apex.datasynchronizer.processor.SynchronizationComponent#setAuditSyncService(com.mitebex.apex.datasynchronizer.services.AuditSyncService)
	 */
	@Override
	public void setAuditSyncService(AuditSyncService auditSyncService) {
		this.auditSyncService = auditSyncService;
	}
	

}

/*
 * Contract for running one company's synchronization. All of the company's table synchronizers are
 * processed under one start timestamp, and their row failures count against a single shared limit.
 * The collaborators process relies on are supplied through setters: the table list, organization
 * service, audit service, failure limit, and the one-database flag with the TelviRo data source.
 */
package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.dao.TelviRoDataSource;
import com.mitebex.apex.datasynchronizer.services.AuditSyncService;
import com.mitebex.apex.services.view.OrganizationService;

import java.sql.Timestamp;
import java.util.List;

/**
 * Synchronizes the configured tables of one company (organization).
 */
public interface CompanySynchronizer {

	/**
	 * Runs the table synchronizers of the company with the time the synchronization started.
	 */
	public void process(Timestamp processTimestamp);

	/**
	 * Records the staging and TelviRo data sources in the audit log.
	 */
	public void logDataSources();

	public void setTableSynchronizers(List<TableSynchronizer> tableSynchronizers);

	public List<TableSynchronizer> getTableSynchronizers();

	public String getCompanyName();

	public void setCompanyName(String companyName);

	public void setCompanyService(OrganizationService companyService);

	/**
	 * Sets how many row failures the company's tables may have together before processing halts.
	 */
	public void setFailureLimit(long failureLimit);

	public AuditSyncService getAuditSyncService();

	public void setAuditSyncService(AuditSyncService auditSyncService);

	/**
	 * @return true when the staging tables live in the TelviRo database
	 */
	public boolean isOneDB();

	/**
	 * Paired with isOneDB; true means the staging tables are taken to live in the TelviRo
	 * database.
	 */
	public void setOneDB(boolean oneDB);

	/**
	 * The TelviRo side of the two data sources that logDataSources records.
	 */
	public TelviRoDataSource getTelviroDataSource();

	public void setTelviroDataSource(TelviRoDataSource telviroDataSource);
}

/*
 * Top-level entry point. process runs the company synchronizers, which are held in a map keyed by
 * company name. The report keepers collect the results of each company, and the audit service and
 * log manager are injected for the run.
 */
package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.datasynchronizer.DataSynchronizerLogManager;
import com.mitebex.apex.datasynchronizer.reporting.ReportKeeper;
import com.mitebex.apex.datasynchronizer.services.AuditSyncService;

import java.util.Map;
import java.util.Set;

/**
 * The main synchronizer component (bean "synchronizerImpl" of the generated context): it runs the
 * company synchronizers, one per configured company, keyed by company name.
 */
public interface Synchronizer {

	/**
	 * Runs every company synchronizer.
	 */
	public void process();

	/**
	 * Keyed by company name; the map's iteration order decides which company runs first.
	 */
	public Map<String, CompanySynchronizer> getCompanySynchronizers();

	public void setCompanySynchronizers(Map<String, CompanySynchronizer> companySynchronizers);

	/**
	 * @return the report keepers, one for each company
	 */
	public Set<ReportKeeper> getReportKeepers();

	public void setReportKeepers(Set<ReportKeeper> reportKeepers);

	public void setDataSynchronizerLogManager(DataSynchronizerLogManager dataSynchronizerLogManager);

	public AuditSyncService getAuditSyncService();

	public void setAuditSyncService(AuditSyncService auditSyncService);
}

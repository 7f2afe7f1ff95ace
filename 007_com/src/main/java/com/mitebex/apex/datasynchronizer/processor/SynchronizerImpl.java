package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncLevelType;
import com.mitebex.apex.audit.TelviRoSyncStatusType;
import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.datasynchronizer.DataSynchronizerLogManager;
import com.mitebex.apex.datasynchronizer.reporting.ReportKeeper;
import com.mitebex.apex.datasynchronizer.services.AuditSyncService;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Main Synchronizer component. The data synchronization services (Spring beans) are injected into this guy during startup. They are then passed to any
 * child components as needed.
 * 
 */
public class SynchronizerImpl extends TelviRoObject implements Synchronizer
{
	/**
	 * Package-private and set by injection; its map iteration order decides the order in which
	 * companies are processed.
	 */
	Map<String, CompanySynchronizer> companySynchronizers;

	private Set<ReportKeeper> reportKeepers;
	/**
	 * The logging manager.
	 */
	private DataSynchronizerLogManager dataSynchronizerLogManager;

	private AuditSyncService auditSyncService;
	
	@Override
	@SuppressExceptionLogging
	public void process()
	{
		// processDate is the current date and time with TZ set to UTC
		// it is used for the audit events and passed to every company synchronizer
		Calendar processCal = Calendar.getInstance(TimeZone.getTimeZone("UTC")); // want it in UTC
		Timestamp processDate = new Timestamp(processCal.getTimeInMillis());
		// The process date must be set before the first audit event below is built.
		SynchronizerAuditEventFactory.setProcessDate(processDate);

		// update audit table with start of processing
		this.getAuditSyncService().saveOrUpdateAuditEvent(SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.SYNCHRONIZER, TelviRoSyncAuditEventType.START));
		
		try
		{
			// main synchronizer logic, loop through all CompanySynchronizers
			for (CompanySynchronizer companySynchronizer : this.getCompanySynchronizers().values())
			{
				// Each company's data sources are logged before that company is processed.
				companySynchronizer.logDataSources();
				companySynchronizer.process(processDate);
			}
			// update audit table with completed processing + success
			this.getAuditSyncService().saveOrUpdateAuditEvent(SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.SYNCHRONIZER, TelviRoSyncAuditEventType.COMPLETE, TelviRoSyncStatusType.SUCCESS));
		}
		catch (RuntimeException re) {
			// update audit table with completed processing + failure
			this.getAuditSyncService().saveOrUpdateAuditEvent(SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.SYNCHRONIZER, TelviRoSyncAuditEventType.COMPLETE, TelviRoSyncStatusType.FAILURE));
			throw re;
		}
	}

	@Override
	public Map<String, CompanySynchronizer> getCompanySynchronizers()
	{
		return this.companySynchronizers;
	}

	@Override
	public void setCompanySynchronizers(Map<String, CompanySynchronizer> companySynchronizers)
	{
		this.companySynchronizers = companySynchronizers;
	}

	/**
	 * @return The report keepers. The returned set may be modified.
	 */
	@Override
	public Set<ReportKeeper> getReportKeepers()
	{
		// The set is created lazily, so this never returns null. The stored set itself is
		// returned, so callers' changes take effect.
		if (this.reportKeepers == null)
			this.reportKeepers = new HashSet<ReportKeeper>();
		return this.reportKeepers;
	}

	/**
	 * @param reportKeepers the reportKeepers to set
	 */
	@Override
	public void setReportKeepers(Set<ReportKeeper> reportKeepers)
	{
		this.reportKeepers = reportKeepers;
	}

	/**
	 * dataSynchronizerLogManager getter
	 * 
	 * @return the dataSynchronizerLogManager
	 */
	public DataSynchronizerLogManager getDataSynchronizerLogManager()
	{
		return this.dataSynchronizerLogManager;
	}

	/**
	 * dataSynchronizerLogManager setter
	 * 
	 * @param dataSynchronizerLogManager
	 *            the dataSynchronizerLogManager to set
	 */
	@Override
	public void setDataSynchronizerLogManager(DataSynchronizerLogManager dataSynchronizerLogManager)
	{
		this.dataSynchronizerLogManager = dataSynchronizerLogManager;
	}

	/**
	 * auditSyncService getter
	 * @return the auditSyncService
	 */
	@Override
	public AuditSyncService getAuditSyncService()
	{
		return this.auditSyncService;
	}

	/**
	 * auditSyncService setter
	 * @param auditSyncService the auditSyncService to set
	 */
	@Override
	public void setAuditSyncService(AuditSyncService auditSyncService)
	{
		this.auditSyncService = auditSyncService;
	}
}

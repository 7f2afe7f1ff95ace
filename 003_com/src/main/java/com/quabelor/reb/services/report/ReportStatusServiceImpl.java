/*
 * Passes report status callback queries and updates straight to ReportStatusDAO, adding no logic
 * of its own, so every result, null and exception is exactly the DAO's. The DAO must be injected
 * through its setter before any of these methods is called.
 */
package com.quabelor.reb.services.report;

import com.mitebex.apex.services.view.AuditService;
import com.quabelor.webservices.HttpReportStatusDTO;

import java.util.List;
import java.util.Map;

/**
 * A simple container for the current report status service, just delegates to 
 * the DAO for specific queries associated to report status callback management.
 */
public class ReportStatusServiceImpl implements ReportStatusService 
{
	private AuditService auditService;
	private ReportStatusDAO reportStatusDAO;
	@Override
	public List<HttpReportStatusDTO> retrieveReportStatus(long lastProcessedInsertOrder, int maxResults) {
		return reportStatusDAO.retrieveReportStatus(lastProcessedInsertOrder, maxResults);
	}
	
	@Override
	public Long retrieveLastDeliveredInsertOrder() {
		return reportStatusDAO.retrieveLastDeliveredInsertOrder();
	}
	
	@Override 
	public void updateNumOfCallbacksSent(Map<Long, Long> map) {
		// The map is handed to the DAO unchanged.
		reportStatusDAO.updateNumOfCallbacksSent(map);
	}

	@Override
	public Long retrieveMaxInsertOrder() {
		return reportStatusDAO.retrieveMaxInsertOrder();
	}

	public AuditService getAuditService() {
		return auditService;
	}
	public void setAuditService(AuditService auditService) {
		this.auditService = auditService;
	}
	public ReportStatusDAO getReportStatusDAO() {
		return reportStatusDAO;
	}
	public void setReportStatusDAO(ReportStatusDAO reportStatusDAO) {
		this.reportStatusDAO = reportStatusDAO;
	}
}

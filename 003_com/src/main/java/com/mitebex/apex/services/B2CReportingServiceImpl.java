/*
 * Serves B2C event, notification-report and audit calls by handing each one to one of four DAOs
 * set through setters. Event reads and writes choose between b2cEventDAO and b2cEventESDAO. Once
 * b2cEventESDAO is set, getEvents and getEvent read only from it. saveEvent always writes to
 * b2cEventDAO first and copies to the second DAO only when insertEventToES is also true.
 * Notification counts, drilldown pages, exports and report cancellation go to b2cNotificationDAO,
 * while audit writes and event-log rows go to b2cAuditDAO. b2cEventDAO, b2cAuditDAO and
 * b2cNotificationDAO are used without a null check, so each must be set before the calls that need
 * it.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.audit.B2CAudit;
import com.mitebex.apex.dao.B2CAuditDAO;
import com.mitebex.apex.dao.B2CEventDAO;
import com.mitebex.apex.dao.B2CNotificationDAO;
import com.mitebex.apex.model.b2c.B2CEvent;
import com.mitebex.apex.model.b2c.B2CEventImpl;
import com.mitebex.apex.services.b2c.B2CReportingService;
import com.mitebex.apex.web.reports.B2CAuditReportRow;
import com.quabelor.reb.client.common.SuggestionResult;
import com.quabelor.reb.client.event.B2CEventAttribute;
import com.quabelor.reb.client.event.B2CNotificationAttribute;
import com.quabelor.reb.client.event.EventsFilter;
import com.quabelor.reb.client.reporting.BufferedResults;
import com.quabelor.reb.client.reporting.NotificationSortColumn;
import com.quabelor.reb.client.reporting.NotificationsCountReportDTO;
import com.quabelor.reb.client.reporting.NotificationsReportDTO;
import com.quabelor.reb.client.reporting.b2cnotifications.rows.B2CNotificationsReportDTO;
import com.quabelor.reb.client.reporting.b2cnotifications.rows.B2CNotificationsReportDTOImpl;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class B2CReportingServiceImpl implements B2CReportingService {

	private B2CEventDAO b2cEventDAO;
	/**
	 * Optional second event store; leaving it null sends every event read and write to b2cEventDAO
	 * alone.
	 */
	private B2CEventDAO b2cEventESDAO;
	private B2CAuditDAO b2cAuditDAO;
	private B2CNotificationDAO b2cNotificationDAO;
	/**
	 * Both flags default to false and matter only when b2cEventESDAO is set: insertEventToES gates
	 * the copy in saveEvent and suggetionsFromES gates findEventPropertyNames.
	 */
	private boolean insertEventToES;
	private boolean suggetionsFromES;
	/**
	 * Only handed out by getMaxNumNotificationsToExport; getExportNotificationsReportDTO takes
	 * startIdx and pageSize as given and does not apply it.
	 */
	private int maxNumNotificationsToExport = 100000;

	@Override
	@SuppressWarnings("deprecation")
	public long saveEvent(B2CEvent event) throws Exception {
		// The primary DAO supplies the id, so it must run first: the copy below reuses that id.
		long id = getB2CEventDAO().saveEvent(event);
		// The id is written onto the event before the second save so both stores hold the same
		// key. The cast throws ClassCastException if the event is not a B2CEventImpl. If the
		// second save throws, the exception propagates after the primary row already exists.
		if (isElasticSearchConfigured() && isInsertEventToES()) {
			((B2CEventImpl) event).setId(id);
			getB2cEventESDAO().saveEvent(event);
		}
		return id;
	}

	@Override
	public BufferedResults<B2CEvent> getEvents(Long orgId, int startIndex, int bufferSize, B2CEventAttribute sortColumn, boolean isAscending,
			EventsFilter filter) throws Exception {
		// Reads check only whether b2cEventESDAO is set, not insertEventToES, so with the second
		// DAO present results come only from it.
		if (isElasticSearchConfigured()) {
			return getB2cEventESDAO().getEvents(orgId, startIndex, bufferSize, sortColumn, isAscending, filter);
		}
		return getB2CEventDAO().getEvents(orgId, startIndex, bufferSize, sortColumn, isAscending, filter);
	}

	@Override
	public NotificationsCountReportDTO getNotificationReportCounts(Long orgIdFilter, Date startDate, Date endDate, Collection<Long> validCompanyIds)
			throws Exception {
		return getB2cNotificationDAO().getNotificationReportCounts(orgIdFilter, startDate, endDate, validCompanyIds);
	}

	@Override
	public NotificationsCountReportDTO getNotificationReportCounts(Long orgIdFilter, long relativeTime, Collection<Long> validCompanyIds)
			throws Exception {
		return getB2cNotificationDAO().getNotificationReportCounts(orgIdFilter, relativeTime, validCompanyIds);
	}

	@Override
	public B2CNotificationsReportDTO getNotificationReportDrilldownData(Locale locale, String siteLanguageCode, Boolean isSystem,
			NotificationsReportDTO.ReportType reportType, Map<B2CNotificationAttribute, Object> filters, Date startDate, Date endDate, NotificationSortColumn sortColumn,
			boolean ascending, int startIdx, int pageSize, Collection<Long> validCompanyIds, String cmdUUID) {
		// Java evaluates constructor arguments left to right, so the status count query runs
		// before the page query. Both receive cmdUUID, the same key that cancelReport accepts. The
		// count is narrowed with intValue to the int total the DTO takes.
		B2CNotificationsReportDTOImpl result = new B2CNotificationsReportDTOImpl(cmdUUID, b2cNotificationDAO.getNotificationCountForStatus(reportType,
				filters, startDate, endDate, validCompanyIds, cmdUUID).intValue(), b2cNotificationDAO.getNotifications(isSystem, reportType, filters, sortColumn,
				ascending, startDate, endDate, startIdx, pageSize, validCompanyIds, cmdUUID));
		return buildInternationalizedResponses(locale, siteLanguageCode, result);
	}

	@Override
	public B2CNotificationsReportDTO getExportNotificationsReportDTO(Locale locale, String siteLanguageCode, String reportType,
			Map<B2CNotificationAttribute, Object> filters, Date startDate, Date endDate, int startIdx, int pageSize, Collection<Long> validCompanyIds) {
		// Unlike the drilldown, no total count or cmdUUID is fetched here, and locale and
		// siteLanguageCode go unused. Rows come straight from getExportedRows for the startIdx and
		// pageSize window.
		return new B2CNotificationsReportDTOImpl(b2cNotificationDAO.getExportedRows(reportType, filters, startDate, endDate, startIdx, pageSize,
				validCompanyIds));
	}

	private B2CNotificationsReportDTO buildInternationalizedResponses(Locale locale, String siteLanguageCode, B2CNotificationsReportDTOImpl dto) {
		return dto;
	}

	@Override
	public Date getUTCDate() {
		return b2cNotificationDAO.getUTCDate();
	}

	@Override
	public void audit(B2CAudit auditEntry) {
		b2cAuditDAO.audit(auditEntry);
	}

	@Override
	public int getEventLogReportTotalRows(long eventId) {
		return b2cAuditDAO.getTotalAuditRows(eventId);
	}

	@Override
	public List<B2CAuditReportRow> getEventLogReportRow(long eventId, boolean sortedAscending) {
		return b2cAuditDAO.getAuditRows(eventId, sortedAscending);
	}

	@Override
	public B2CEvent getEvent(long eventId) throws Exception {
		// Same routing as getEvents: a set b2cEventESDAO is the only source, whatever
		// insertEventToES says.
		if (isElasticSearchConfigured()) {
			return getB2cEventESDAO().getEvent(eventId);
		}
		return getB2CEventDAO().getEvent(eventId);
	}

	@Override
	public SuggestionResult<String> findEventPropertyNames(long orgId, EventsFilter filter, String searchText, int limit) throws Exception {
		// Both conditions are needed; with the second DAO set but suggetionsFromES false,
		// suggestions still come from b2cEventDAO.
		if (isElasticSearchConfigured() && isSuggetionsFromES()) {
			return getB2cEventESDAO().findEventPropertyNames(orgId, filter, searchText, limit);
		}
		return getB2CEventDAO().findEventPropertyNames(orgId, filter, searchText, limit);
	}

	@Override
	public int getMaxNumNotificationsToExport() {
		return maxNumNotificationsToExport;
	}

	@Override
	public boolean cancelReport(String cmdUUID) {
		return getB2cNotificationDAO().cancelReport(cmdUUID);
	}

	/**
	 * Whether b2cEventESDAO is present is the only switch; there is no separate enabled flag.
	 */
	private boolean isElasticSearchConfigured() {
		return getB2cEventESDAO() != null;
	}

	public void setMaxNumNotificationsToExport(int maxNumNotificationsToExport) {
		this.maxNumNotificationsToExport = maxNumNotificationsToExport;
	}

	public B2CEventDAO getB2CEventDAO() {
		return b2cEventDAO;
	}

	public void setB2cEventDAO(B2CEventDAO b2cEventDAO) {
		this.b2cEventDAO = b2cEventDAO;
	}

	public void setB2cAuditDAO(B2CAuditDAO b2cAuditDAO) {
		this.b2cAuditDAO = b2cAuditDAO;
	}

	public B2CNotificationDAO getB2cNotificationDAO() {
		return b2cNotificationDAO;
	}

	public void setB2cNotificationDAO(B2CNotificationDAO b2cNotificationDAO) {
		this.b2cNotificationDAO = b2cNotificationDAO;
	}

	public B2CEventDAO getB2cEventESDAO() {
		return b2cEventESDAO;
	}

	/**
	 * Setting this back to null routes all later event calls to b2cEventDAO alone.
	 */
	public void setB2cEventESDAO(B2CEventDAO b2cEventESDAO) {
		this.b2cEventESDAO = b2cEventESDAO;
	}

	public boolean isInsertEventToES() {
		return insertEventToES;
	}

	public void setInsertEventToES(boolean insertEventToES) {
		this.insertEventToES = insertEventToES;
	}

	public boolean isSuggetionsFromES() {
		return suggetionsFromES;
	}

	public void setSuggetionsFromES(boolean suggetionsFromES) {
		this.suggetionsFromES = suggetionsFromES;
	}
}

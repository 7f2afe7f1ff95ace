/*
 * Serves live notification report data: export rows, paged drill-down rows with a total count, and
 * notification and event counters, mostly by delegating to the DAO method chosen by report type.
 * Export and drill-down results pass through buildInternationalizedResponses, which rewrites the
 * response text on responded and export rows in place using the presentation service. Both the DAO
 * and the presentation service are injected through setters and must be set before these methods
 * run.
 */
package com.quabelor.reb.services.report;

import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.reb.client.reporting.NotificationSortColumn;
import com.quabelor.reb.client.reporting.NotificationsCountReportDTO;
import com.quabelor.reb.client.reporting.NotificationsReportDTO.ReportType;
import com.quabelor.reb.client.reporting.livenotifications.LiveNotificationsReportDTO;
import com.quabelor.reb.client.reporting.livenotifications.LiveNotificationsReportDTO.DeliveredNotificationsColumn;
import com.quabelor.reb.client.reporting.livenotifications.LiveNotificationsReportDTO.ExportRow;
import com.quabelor.reb.client.reporting.livenotifications.LiveNotificationsReportDTO.FailedNotificationsColumn;
import com.quabelor.reb.client.reporting.livenotifications.LiveNotificationsReportDTO.FilterColumn;
import com.quabelor.reb.client.reporting.livenotifications.LiveNotificationsReportDTO.PendingNotificationsColumn;
import com.quabelor.reb.client.reporting.livenotifications.LiveNotificationsReportDTO.RespondedNotificationsColumn;
import com.quabelor.reb.client.reporting.livenotifications.LiveNotificationsReportDTO.RespondedRow;
import com.quabelor.reb.client.reporting.livenotifications.LiveNotificationsReportDTO.Row;
import com.quabelor.reb.client.reporting.livenotifications.LiveNotificationsReportDTO.TotalNotificationsColumn;
import com.quabelor.reb.client.reporting.livenotifications.LiveNotificationsReportDTOImpl;
import com.quabelor.reb.services.PresentationService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class LiveNotificationsReportServiceImpl implements LiveNotificationsReportService
{
	private LiveNotificationsReportDAO liveNotificationsReportDAO;
	
	private PresentationService presentationService;
	
	@Override	
	public LiveNotificationsReportDTO getExportLiveNotificationsReportDTO(Locale locale, String siteLanguageCode, String reportType,
																																				Long orgIdFilter, String[] filters, Date startDate, Date endDate, int page, int pageSize,
																																				boolean isMSP, long sudoCompanyId)
	{
		// A null org filter becomes 0.
		long orgId = (orgIdFilter != null) ? orgIdFilter.intValue() : 0;
		LiveNotificationsReportDTOImpl dto = new LiveNotificationsReportDTOImpl();
		List<Row> rows = new ArrayList<Row>();
		
		// reportType is compared with each ReportType's toString, so it must not be null; an
		// unmatched value leaves rows empty and the returned DTO has no rows.
		if (reportType.equals(ReportType.ALL.toString()))
		{
			rows = liveNotificationsReportDAO.getExportAllNotifications(orgId, filters, startDate, endDate, page, pageSize, isMSP, sudoCompanyId);
		}
		else if (reportType.equals(ReportType.DELIVERED.toString()))
		{
			rows = liveNotificationsReportDAO.getExportDeliveredNotifications(orgId, filters, startDate, endDate, page, pageSize, isMSP, sudoCompanyId);
		}
		else if (reportType.equals(ReportType.FAILED.toString()))
		{
			rows = liveNotificationsReportDAO.getExportFailedNotifications(orgId, filters, startDate, endDate, page, pageSize, isMSP, sudoCompanyId);
		}
		else if (reportType.equals(ReportType.PENDING.toString()))
		{
			rows = liveNotificationsReportDAO.getExportPendingNotifications(orgId, filters, startDate, endDate, page, pageSize, isMSP, sudoCompanyId);
		}
		else if (reportType.equals(ReportType.RESPONDED.toString()))
		{
			rows = liveNotificationsReportDAO.getExportRespondedNotifications(orgId, filters, startDate, endDate, page, pageSize, isMSP, sudoCompanyId);
		}
		
		// Rows must be added first because the helper only walks the rows already held by the DTO.
		dto.addRows(rows);
		dto = this.buildInternationalizedResponses(locale, siteLanguageCode, dto);
		return dto;
	}

	@Override
	public NotificationsCountReportDTO getLiveNotificationsCountReportDTO(long orgId, Date startDate, Date endDate, boolean isMSP, long sudoCompanyId)
	{
		return liveNotificationsReportDAO.getNotificationCounters(orgId, startDate, endDate, isMSP, sudoCompanyId);
	}

	@Override
	public long getEventCount(long orgId, Date startDate, Date endDate)
	{
		return liveNotificationsReportDAO.getEventCount(orgId, startDate, endDate);
	}
	
	/**
	 * @param liveNotificationsReportDAO the liveNotificationsReportDAO to set
	 */
	public void setLiveNotificationsReportDAO(
		LiveNotificationsReportDAO liveNotificationsReportDAO)
	{
		this.liveNotificationsReportDAO = liveNotificationsReportDAO;
	}
	
	@Override
	public NotificationsCountReportDTO getNotificationReportCounts(
			Long orgIdFilter, Date startDate, Date endDate) {
		long orgId = (orgIdFilter != null) ? orgIdFilter.intValue() : 0;
		
		// Counts are always taken with isMSP false and sudoCompanyId 0, unlike
		// getLiveNotificationsCountReportDTO, which takes both from its caller.
		return getLiveNotificationsCountReportDTO(orgId, startDate, endDate, false, 0);
	}

	@Override
	public LiveNotificationsReportDTO getNotificationReportDrilldownData(Locale locale,
			String siteLanguageCode,
			ReportType reportType, Long orgIdFilter, Long eventDomainIdFilter,
			DeviceType deviceTypeFilter, Date startDate, Date endDate,
			NotificationSortColumn sortColumn, boolean ascending,
			int startIdx, int pageSize) {
		LiveNotificationsReportDTOImpl result = new LiveNotificationsReportDTOImpl();
		
		long orgId = (orgIdFilter != null) ? orgIdFilter.intValue() : 0;
		
		// Filter slots are indexed by FilterColumn ordinal in a three-element array;
		// NOTIFICATION_ID is always null here, and a null device type or event domain is passed as
		// null in its slot.
		String filters[] = new String[3];
		filters[FilterColumn.DEVICE_TYPE.ordinal()] = deviceTypeFilter != null ? deviceTypeFilter.name() : null;
		filters[FilterColumn.EVENT_DOMAIN.ordinal()] = eventDomainIdFilter != null ? eventDomainIdFilter.toString() : null;
		filters[FilterColumn.NOTIFICATION_ID.ordinal()] = null;
		
		// Each case sets the total row count before adding one page of pageSize rows from
		// startIdx; sortColumn is cast to that report's column type, so a column of another report
		// type throws ClassCastException. isMSP false and sudoCompanyId 0 are passed throughout,
		// and an unhandled type leaves the result empty.
		switch(reportType) {
		case ALL:
			result.setTotalRowCount(liveNotificationsReportDAO.getAllNotificationsCount(orgId, filters, startDate, endDate, false, 0));
			result.addRows(liveNotificationsReportDAO.getAllNotifications(orgId, (TotalNotificationsColumn) sortColumn, ascending, filters, startDate, endDate, startIdx, pageSize, false, 0));
			break;
		case PENDING:
			result.setTotalRowCount(liveNotificationsReportDAO.getPendingNotificationsCount(orgId, filters, startDate, endDate, false, 0));
			result.addRows(liveNotificationsReportDAO.getPendingNotifications(orgId, (PendingNotificationsColumn) sortColumn, ascending, filters, startDate, endDate, startIdx, pageSize, false, 0));			
			break;
		case DELIVERED:
			result.setTotalRowCount(liveNotificationsReportDAO.getDeliveredNotificationsCount(orgId, filters, startDate, endDate, false, 0));
			result.addRows(liveNotificationsReportDAO.getDeliveredNotifications(orgId, (DeliveredNotificationsColumn) sortColumn, ascending, filters, startDate, endDate, startIdx, pageSize, false, 0));						
			break;
		case RESPONDED:
			result.setTotalRowCount(liveNotificationsReportDAO.getRespondedNotificationsCount(orgId, filters, startDate, endDate, false, 0));
			result.addRows(liveNotificationsReportDAO.getRespondedNotifications(orgId, (RespondedNotificationsColumn) sortColumn, ascending, filters, startDate, endDate, startIdx, pageSize, false, 0));									
			break;		
		case FAILED:
			result.setTotalRowCount(liveNotificationsReportDAO.getFailedNotificationsCount(orgId, filters, startDate, endDate, false, 0));
			result.addRows(liveNotificationsReportDAO.getFailedNotifications(orgId, (FailedNotificationsColumn) sortColumn, ascending, filters, startDate, endDate, startIdx, pageSize, false, 0));									
			break;		
		default:
			break;
		}
		
		result = this.buildInternationalizedResponses(locale, siteLanguageCode, result);
		
		return result;
	}
	
	/**
	 * Mutates the rows of the given DTO and returns the same instance; a null dto or null rows are
	 * returned unchanged. The language code is null when no locale is given, and it is passed with
	 * siteLanguageCode and the row's event id to the presentation service.
	 */
	private LiveNotificationsReportDTOImpl buildInternationalizedResponses(Locale locale, String siteLanguageCode, LiveNotificationsReportDTOImpl dto)
	{
		// Format the responses
		if ((dto != null) && (dto.getRows() != null))
		{
			String languageCode = null;
			if (locale != null)
			{
				languageCode = locale.getLanguage();
			}
			for (Row d : dto.getRows())
			{
				// RespondedRow is tested before ExportRow, so a row of both types is handled once;
				// responses that StringUtility.isEmptyString reports empty are left untouched.
				if (d instanceof RespondedRow)
				{
					String response = ((RespondedRow)d).getResponse();
					if (!StringUtility.isEmptyString(response))
					{
						String internationalizedResponse = presentationService.getInternationalizedTextResponse(d.getEventId(), response, languageCode, siteLanguageCode);
						((RespondedRow)d).setResponse(internationalizedResponse);
					}	
				}
				else if (d instanceof ExportRow)
				{
					String response = ((ExportRow)d).getResponse();
					if (!StringUtility.isEmptyString(response))
					{
						String internationalizedResponse = presentationService.getInternationalizedTextResponse(d.getEventId(), response, languageCode, siteLanguageCode);
						((ExportRow)d).setResponse(internationalizedResponse);
					}	
				}
			}	
		}
		
		return dto;
	}

	/**
	 * @param presentationService the presentationService to set
	 */
	public void setPresentationService(PresentationService presentationService)
	{
		this.presentationService = presentationService;
	}
	
}

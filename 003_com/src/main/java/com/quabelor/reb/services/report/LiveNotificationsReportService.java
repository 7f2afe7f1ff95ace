/*
 * Declares the service side of the live notifications report: export pages, counts and drilldown
 * pages of a period's notifications. The organization, date range and MSP arguments are passed in
 * much as the DAO queries take them.
 */
package com.quabelor.reb.services.report;

import com.mitebex.apex.model.devices.DeviceType;
import com.quabelor.reb.client.reporting.NotificationSortColumn;
import com.quabelor.reb.client.reporting.NotificationsCountReportDTO;
import com.quabelor.reb.client.reporting.NotificationsReportDTO.ReportType;
import com.quabelor.reb.client.reporting.livenotifications.LiveNotificationsReportDTO;
import java.util.Date;
import java.util.Locale;

/**
 * The live notifications report: counts and pages of the notifications of a period by state.
 */
public interface LiveNotificationsReportService
{
    LiveNotificationsReportDTO getExportLiveNotificationsReportDTO(Locale locale, String siteLanguageCode, String reportType, Long orgIdFilter, String[] filters, Date startDate, Date endDate, int page, int pageSize, boolean isMSP, long sudoCompanyId);

    NotificationsCountReportDTO getLiveNotificationsCountReportDTO(long orgId, Date startDate, Date endDate, boolean isMSP, long sudoCompanyId);

    long getEventCount(long orgId, Date startDate, Date endDate);

    NotificationsCountReportDTO getNotificationReportCounts(Long orgIdFilter, Date startDate, Date endDate);

    /**
     * The drilldown takes a typed ReportType and a sort column, while
     * getExportLiveNotificationsReportDTO takes the report type as a String and no sort at all.
     */
    LiveNotificationsReportDTO getNotificationReportDrilldownData(Locale locale, String siteLanguageCode, ReportType reportType, Long orgIdFilter, Long eventDomainIdFilter, DeviceType deviceTypeFilter, Date startDate, Date endDate, NotificationSortColumn sortColumn, boolean ascending, int startIdx, int pageSize);
}

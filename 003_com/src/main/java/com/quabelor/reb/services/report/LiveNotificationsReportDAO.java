/*
 * Declares the queries behind the live notifications report, split by notification state: pending,
 * failed, delivered, responded and all. Each state has the same three queries: a count, a sorted
 * page and an export page. All three are narrowed by the same organization id, filter strings,
 * start and end dates, isMSP flag and sudoCompanyId. A caller pages through a state by taking its
 * count for the total and then asking for pages with index and pageSize. The remaining queries
 * return the report's counters, an event count, and the domain names and device types of an
 * organization.
 */
package com.quabelor.reb.services.report;

import com.mitebex.apex.model.devices.DeviceType;
import com.quabelor.reb.client.reporting.NotificationsCountReportDTO;
import com.quabelor.reb.client.reporting.livenotifications.LiveNotificationsReportDTO;
import java.util.Date;
import java.util.List;

/**
 * Queries of the live notifications report.
 */
public interface LiveNotificationsReportDAO
{
    /**
     * Takes the same filter, date and organization arguments as the page queries of its state but
     * no paging arguments, so its total can be matched against the rows those pages yield.
     */
    int getPendingNotificationsCount(long orgId, String [] filters, Date startDate, Date endDate, boolean isMSP, long sudoCompanyId);

    List<LiveNotificationsReportDTO.Row> getPendingNotifications(long orgId, LiveNotificationsReportDTO.PendingNotificationsColumn sortColumn, boolean ascending, String[] filters, Date startDate, Date endDate, int index, int pageSize, boolean isMSP, long sudoCompanyId);

    /**
     * Export queries take no sort column or direction, unlike getPendingNotifications, so the row
     * order is left to the implementation.
     */
    List<LiveNotificationsReportDTO.Row> getExportPendingNotifications(long orgId, String[] filters, Date startDate, Date endDate, int index, int pageSize, boolean isMSP, long sudoCompanyId);

    int getFailedNotificationsCount(long orgId, String[] filters, Date startDate, Date endDate, boolean isMSP, long sudoCompanyId);

    List<LiveNotificationsReportDTO.Row> getFailedNotifications(long orgId, LiveNotificationsReportDTO.FailedNotificationsColumn sortColumn, boolean ascending, String[] filters, Date startDate, Date endDate, int index, int pageSize, boolean isMSP, long sudoCompanyId);

    List<LiveNotificationsReportDTO.Row> getExportFailedNotifications(long orgId, String[] filters, Date startDate, Date endDate, int index, int pageSize, boolean isMSP, long sudoCompanyId);

    int getDeliveredNotificationsCount(long orgId, String[] filters, Date startDate, Date endDate, boolean isMSP, long sudoCompanyId);

    List<LiveNotificationsReportDTO.Row> getDeliveredNotifications(long orgId, LiveNotificationsReportDTO.DeliveredNotificationsColumn sortColumn, boolean ascending, String[] filters, Date startDate, Date endDate, int index, int pageSize, boolean isMSP, long sudoCompanyId);

    List<LiveNotificationsReportDTO.Row> getExportDeliveredNotifications(long orgId, String[] filters, Date startDate, Date endDate, int index, int pageSize, boolean isMSP, long sudoCompanyId);

    int getRespondedNotificationsCount(long orgId, String[] filters, Date startDate, Date endDate, boolean isMSP, long sudoCompanyId);

    List<LiveNotificationsReportDTO.Row> getRespondedNotifications(long orgId, LiveNotificationsReportDTO.RespondedNotificationsColumn sortColumn, boolean ascending, String[] filters, Date startDate, Date endDate, int index, int pageSize, boolean isMSP, long sudoCompanyId);

    List<LiveNotificationsReportDTO.Row> getExportRespondedNotifications(long orgId, String[] filters, Date startDate, Date endDate, int index, int pageSize, boolean isMSP, long sudoCompanyId);

    int getAllNotificationsCount(long orgId, String[] filters, Date startDate, Date endDate, boolean isMSP, long sudoCompanyId);

    List<LiveNotificationsReportDTO.Row> getAllNotifications(long orgId, LiveNotificationsReportDTO.TotalNotificationsColumn sortColumn, boolean ascending, String[] filters, Date startDate, Date endDate, int index, int pageSize, boolean isMSP, long sudoCompanyId);

    List<LiveNotificationsReportDTO.Row> getExportAllNotifications(long orgId, String[] filters, Date startDate, Date endDate, int index, int pageSize, boolean isMSP, long sudoCompanyId);

    NotificationsCountReportDTO getNotificationCounters(long orgId, Date startDate, Date endDate, boolean isMSP, long sudoCompanyId);

    /**
     * Unlike the other queries, the event count takes neither filters nor the isMSP flag and
     * sudoCompanyId.
     */
    long getEventCount(long orgId, Date startDate, Date endDate);

    List<String> getDomainNames(long orgId, boolean isMSP, long sudoCompanyId);

    List<DeviceType> getDeviceTypes(long orgId, boolean isMSP, long sudoCompanyId);
}

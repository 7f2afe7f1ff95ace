/*
 * Notification report queries: counts over either a start and end Date or a relative time, counts
 * for one status, paged row lists, and export rows. All of them are restricted to a collection of
 * valid company ids.
 */
package com.mitebex.apex.dao;

import com.quabelor.reb.client.event.B2CNotificationAttribute;
import com.quabelor.reb.client.reporting.NotificationSortColumn;
import com.quabelor.reb.client.reporting.NotificationsCountReportDTO;
import com.quabelor.reb.client.reporting.NotificationsReportDTO.ReportType;
import com.quabelor.reb.client.reporting.b2cnotifications.rows.B2CNotificationsReportDTO;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface B2CNotificationDAO {

    NotificationsCountReportDTO getNotificationReportCounts(Long orgIdFilter, Date startDate, Date endDate, Collection<Long> validCompanyIds) throws Exception;

    /**
     * Overload of the count query that takes a relative time as a long instead of the two dates.
     */
    NotificationsCountReportDTO getNotificationReportCounts(Long orgIdFilter, long relativeTime, Collection<Long> validCompanyIds) throws Exception;

    Date getUTCDate();

    Integer getNotificationCountForStatus(ReportType status, Map<B2CNotificationAttribute, Object> filters, Date startDate, Date endDate, Collection<Long> validCompanyIds, String cmdUUID);

    /**
     * Paging is by start index and page size; isSystem is a Boolean, so it can also be null.
     */
    List<B2CNotificationsReportDTO.Row> getNotifications(Boolean isSystem, ReportType reportType, Map<B2CNotificationAttribute, Object> filters, NotificationSortColumn sortColumn, boolean ascending, Date startDate, Date endDate, int startIdx, int pageSize, Collection<Long> validCompanyIds, String uuid);

    /**
     * reportType is a String here, whereas getNotifications takes a ReportType value.
     */
    List<B2CNotificationsReportDTO.Row> getExportedRows(String reportType, Map<B2CNotificationAttribute, Object> filters, Date startDate, Date endDate, int startIdx, int pageSize, Collection<Long> validCompanyIds);

    boolean cancelReport(String cmdUUID);
}

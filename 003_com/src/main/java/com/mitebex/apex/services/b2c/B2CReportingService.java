/*
 * Defines the reporting operations for B2C events. They store and fetch events, page through them,
 * count and drill into notification reports, export those reports, and write and read audit log
 * rows. Several methods declare a plain Exception, so callers must handle any failure.
 */
package com.mitebex.apex.services.b2c;

import com.mitebex.apex.audit.B2CAudit;
import com.mitebex.apex.model.b2c.B2CEvent;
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
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public interface B2CReportingService {

    long saveEvent(B2CEvent event) throws Exception;

    /**
     * Pages through the events by startIndex and bufferSize, sorted by sortColumn in the chosen
     * direction and narrowed by filter.
     */
    BufferedResults<B2CEvent> getEvents(Long orgId, int startIndex, int bufferSize, B2CEventAttribute sortColumn, boolean isAscending, EventsFilter filter) throws Exception;

    NotificationsCountReportDTO getNotificationReportCounts(Long orgIdFilter, Date startDate, Date endDate, Collection<Long> validCompanyIds) throws Exception;

    /**
     * Gives the same counts as the overload above, but the window is given as relativeTime instead
     * of a start date and an end date.
     */
    NotificationsCountReportDTO getNotificationReportCounts(Long orgIdFilter, long relativeTime, Collection<Long> validCompanyIds) throws Exception;

    /**
     * Takes a cmdUUID, as cancelReport does.
     */
    B2CNotificationsReportDTO getNotificationReportDrilldownData(Locale locale, String siteLanguageCode, Boolean isSystem, NotificationsReportDTO.ReportType reportType, Map<B2CNotificationAttribute, Object> filters, Date startDate, Date endDate, NotificationSortColumn sortColumn, boolean ascending, int startIdx, int pageSize, Collection<Long> validCompanyIds, String cmdUUID);

    /**
     * Unlike the drilldown, this takes the report type as a String and takes no sort column or
     * cmdUUID.
     */
    B2CNotificationsReportDTO getExportNotificationsReportDTO(Locale locale, String siteLanguageCode, String reportType, Map<B2CNotificationAttribute, Object> filters, Date startDate, Date endDate, int startIdx, int pageSize, Collection<Long> validCompanyIds);

    Date getUTCDate();

    void audit(B2CAudit auditEntry);

    /**
     * Gives the row count of an event's audit log and pairs with getEventLogReportRow.
     */
    int getEventLogReportTotalRows(long eventId);

    List<B2CAuditReportRow> getEventLogReportRow(long eventId, boolean sortedAscending);

    B2CEvent getEvent(long eventId) throws Exception;

    SuggestionResult<String> findEventPropertyNames(long orgId, EventsFilter filter, String searchText, int limit) throws Exception;

    int getMaxNumNotificationsToExport();

    boolean cancelReport(String cmdUUID);
}

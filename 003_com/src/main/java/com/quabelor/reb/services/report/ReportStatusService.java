/*
 * Declares how pending statuses are read in insert order, a page of at most maxResults at a time,
 * together with the last delivered and highest insert orders and the storing of callback counts.
 */
package com.quabelor.reb.services.report;

import com.quabelor.webservices.HttpReportStatusDTO;
import java.util.List;
import java.util.Map;

/**
 * The delivery, response and event statuses waiting to be reported to callback URLs.
 */
public interface ReportStatusService
{
    List<HttpReportStatusDTO> retrieveReportStatus(long lastProcessedInsertOrder, int maxResults);

    Long retrieveLastDeliveredInsertOrder();

    void updateNumOfCallbacksSent(Map<Long, Long> map);

    Long retrieveMaxInsertOrder();
}

/*
 * Declares the tracking report of one event together with its person delivery drill-through, its
 * delivery info and its delivery and response statistics. Every call is keyed by the event id,
 * except the lookup of form and engine names, which takes a presentation id.
 */
package com.quabelor.reb.services.report;

import com.quabelor.reb.client.reporting.EventResponseStatsDTO;
import com.quabelor.reb.client.reporting.EventUserDeliveryStatsDTO;
import com.quabelor.reb.client.reporting.TrackingReportDTO;
import com.quabelor.reb.client.reporting.drillthrough.EventDeliveryInfoDTO;
import com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryReportDTO;
import com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryReportSortableField;
import com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryStatus;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The tracking report and person delivery report of an event.
 */
public interface TrackingReportService
{
    TrackingReportDTO getTrackingReportDTO(Locale locale, String siteLanguageCode, TimeZone timeZone, long eventId);

    PersonDeliveryReportDTO getPersonDeliveryReportDTO(Locale locale, String siteLanguageCode, TimeZone timeZone, long eventId, PersonDeliveryStatus deliveryStatus, String response, boolean excludeResponded);

    EventDeliveryInfoDTO getEventDeliveryInfo(TimeZone timeZone, long eventId);

    String[] getRebFormAndEngineNames(long presentationId);

    /**
     * Same report as the shorter overload, plus a page window (startIndex, pageSize) and a sort
     * field and direction.
     */
    PersonDeliveryReportDTO getPersonDeliveryReportDTO(Locale locale, String siteLanguageCode, TimeZone timeZone, long eventId, PersonDeliveryStatus deliveryStatus, String response, boolean excludeResponded, int startIndex, int pageSize, PersonDeliveryReportSortableField sortingField, boolean sortingAscending);

    EventUserDeliveryStatsDTO getEventUserDeliveryStatsDTO(long eventId);

    /**
     * The response statistics need the number of expected responses passed in; this signature does
     * not read it from the event.
     */
    EventResponseStatsDTO getEventResponseStatsDTO(long eventId, long totalExpectedResponses);
}

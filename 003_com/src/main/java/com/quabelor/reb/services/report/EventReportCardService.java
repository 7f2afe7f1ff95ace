/*
 * Declares building an event's report card, formatted with a TimeZone and Locale and scoped by org
 * id. It also declares reading the event's device failure summary, the per-device details, and
 * whether any device failed.
 */
package com.quabelor.reb.services.report;

import com.quabelor.reb.client.reporting.eventreportcard.DeviceFailureDTO;
import com.quabelor.reb.client.reporting.eventreportcard.DeviceFailureDetailsDTO;
import com.quabelor.reb.client.reporting.eventreportcard.EventReportCardDTO;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The event report card and device failure report of an event.
 */
public interface EventReportCardService
{
    EventReportCardDTO getEventReportCardDTO(TimeZone timeZone, Locale locale, long eventId, long orgId);

    DeviceFailureDTO getDeviceFailureDTO(long eventId);

    List<DeviceFailureDetailsDTO> getDeviceFailureDetailsDTO(long eventId);

    boolean hasFailedDevices(long eventId);
}

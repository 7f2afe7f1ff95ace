/*
 * Builds the tracking report and the per-person delivery report for an event. It combines counts
 * and audit rows from TrackingReportDAO, event data from EventService, and response-text
 * translations from PresentationService. getTrackingReportDTO always fills delivery stats, adds
 * timeline and response stats only for events whose domain is "applications", then translates the
 * response labels. getPersonDeliveryReportDTO expands the requested response into its translations
 * and counts the matching rows. When that count is positive, it loads one page of audit rows, plus
 * the device audit rows and the person and device records for the same person ids, and merges them
 * into one row per person. The three collaborators come in through setters and must all be set
 * before any report method runs.
 */
package com.quabelor.reb.services.report;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.audit.TelviRoAuditEvent;
import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.messages.ResponseDefinedMessage;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.Contribution;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.reb.client.reporting.EventPersonDeliveryStats;
import com.quabelor.reb.client.reporting.EventResponseStatsDTO;
import com.quabelor.reb.client.reporting.EventTimelineStats;
import com.quabelor.reb.client.reporting.EventTimelineStatsDTO;
import com.quabelor.reb.client.reporting.EventUserDeliveryStatsDTO;
import com.quabelor.reb.client.reporting.TrackingReportDTO;
import com.quabelor.reb.client.reporting.drillthrough.EventDeliveryInfoDTO;
import com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryAudit;
import com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryAuditData;
import com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryDevice;
import com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryDeviceDTO;
import com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryPerson;
import com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryPersonMap;
import com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryReportDTO;
import com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryReportFilter;
import com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryReportRowDTO;
import com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryReportSortableField;
import com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryStatus;
import com.quabelor.reb.helper.paging.PageInfo;
import com.quabelor.reb.helper.sorting.SortingInfo;
import com.quabelor.reb.services.PresentationService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Apart from the three collaborators it keeps no state; every method that formats times creates
 * its own SimpleDateFormat in the caller's time zone, so no formatter is shared between calls.
 */
public class TrackingReportServiceImpl extends TelviRoObject implements TrackingReportService {
    /**
     * Patterns for SimpleDateFormat. The date and time patterns split one timestamp into two
     * strings for the timeline, while the combined pattern (abbreviated month, two-digit day,
     * four-digit year, 24-hour time) is used for creation and delivery times.
     */
    private static final String DATE_FORMAT = "MMM dd, yyyy";
    private static final String TIME_FORMAT = "HH:mm";
    private static final String DATE_TIME_FORMAT = "MMM dd, yyyy HH:mm";

    private EventService eventService;
    private PresentationService presentationService;
    /**
     * Source of every count, audit row and person record used in the reports.
     */
    private TrackingReportDAO rebEventReportDAO;

    @Override
    public TrackingReportDTO getTrackingReportDTO(Locale locale, String siteLanguageCode, TimeZone timeZone, long eventId) {
        TrackingReportDTO reportDTO = new TrackingReportDTO();

        EventUserDeliveryStatsDTO deliveryStats = getEventUserDeliveryStatsDTO(eventId);
        reportDTO.setEventUserDeliveryStatsDTO(deliveryStats);

        // only get the timeline/response stats for application REBs
        Event event = getEventService().getEvent(eventId);

        // An unknown event id is an error here, whereas getEventDeliveryInfo returns null for the
        // same case.
        if (event == null) {
            throw new IllegalArgumentException(logString(LogMessages.EVENT_NOT_FOUND, new Object[]{eventId}));
        }

        // The domain match ignores case, so "Applications" and "APPLICATIONS" both enable the
        // timeline and response stats.
        boolean additiontalStats = event.getDomainName().equalsIgnoreCase("applications");
        if (additiontalStats) {
            reportDTO.setEventTimelineStatsDTO(getEventTimelineStatsDTO(timeZone, eventId));
            // Expected responders are all unique users minus those still pending, e.g. 10 users
            // with 3 pending gives 7; getEventResponseStatsDTO derives the "No Response" count
            // from this number.
            reportDTO.setEventResponseStatsDTO(getEventResponseStatsDTO(eventId, deliveryStats.getTotalUniqueUser()
                    - deliveryStats.getUniqueUserPending()));
        }

        // Translation runs after the response stats are set; when they were not set
        // (non-application domains) the DTO comes back unchanged.
        reportDTO = buildInternationalizedResponses(event.getId(), locale, reportDTO, siteLanguageCode);
        // The following flag is needed to disable creation of the Response Stats section in the view when
        // the EventCommodity does not have responses, as is the case for all outbound REBs.
        boolean hasResponses = false;
        // With no event commodity the flag stays false and the response section is hidden.
        if (event.getEventCommodity() != null) {
            if (event.isApplicationMessage()) {
                // if there are no responses, the list will contain one response, i.e. "No Response"
                List<String> responses = reportDTO.getEventResponseStatsDTO().getResponses();
                // A single entry counts as a real response only if it isn't the placeholder; e.g.
                // ["No Response", "Yes"] sets the flag, ["No Response"] alone does not.
                if (responses != null && (responses.size() > 1 || (responses.size() == 1 && !"No Response".equals(responses.get(0))))) {
                    hasResponses = true;
                }
            } else {
                // For other events, responses exist unless the commodity's "outboundOnly" field is
                // present and true; a missing field counts as having responses.
                hasResponses = event.getEventCommodity().fieldExists("outboundOnly")
                        ? !event.getEventCommodity().getBooleanValue("outboundOnly")
                        : true;
            }
        }

        reportDTO.setHasResponses(hasResponses);

        return reportDTO;
    }

    @Override
    public PersonDeliveryReportDTO getPersonDeliveryReportDTO(Locale locale, String siteLanguageCode, TimeZone timeZone,
                                                              long eventId, PersonDeliveryStatus deliveryStatus, String response, boolean excludeResponded) {

        // Unpaged variant, starting at index 0 with page size -1, sorted by person name ascending;
        // the non-positive page size makes buildPersonDeliveryReportDTO report page 0.
        return getPersonDeliveryReportDTO(locale, siteLanguageCode, timeZone, eventId, deliveryStatus, response, excludeResponded,
                0, -1, PersonDeliveryReportSortableField.PERSON_NAME, true);
    }

    @Override
    public EventDeliveryInfoDTO getEventDeliveryInfo(TimeZone timeZone, long eventId) {
        // Formatter is local to this call and set to the caller's zone, so creation time is shown
        // in that zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT);
        dateFormat.setTimeZone(timeZone);

        Event event = eventService.getEvent(eventId);
        // Unknown events yield null here rather than an exception.
        if (event == null) {
            return null;
        }

        String displayCreationDate = dateFormat.format(event.getCreationDate());

        EventDeliveryInfoDTO eventDeliveryInfo = new EventDeliveryInfoDTO(eventId, event.getDomainName(),
                event.getSender(), event.getCreationDate(), displayCreationDate, event.getApplicationName(),
                event.getMessagePanelName(), event.getPresentationId());
        // The variable name is lowercased before lookup. A missing variable gives false, and so
        // does any value Boolean.parseBoolean doesn't read as "true" in any letter case.
        String wsInitiated = event.getVariable("xm_webServiceInitiated".toLowerCase());
        eventDeliveryInfo.setWebServiceInitiated((wsInitiated != null) ? Boolean.parseBoolean(wsInitiated) : false);

        return eventDeliveryInfo;
    }

    @Override
    public String[] getRebFormAndEngineNames(long presentationId) {
        // Passes the DAO's array through unchanged.
        return rebEventReportDAO.getRebFormAndEngineNames(presentationId);
    }

    @Override
    public PersonDeliveryReportDTO getPersonDeliveryReportDTO(Locale locale, String siteLanguageCode, TimeZone timeZone,
                                                              long eventId,
                                                              PersonDeliveryStatus deliveryStatus, String response, boolean excludeResponded,
                                                              int startIndex, int pageSize, PersonDeliveryReportSortableField sortingField, boolean sortingAscending) {
        PersonDeliveryReportDTO dto = null;

        // The response filter is widened to all of its translations, so a row matches whatever
        // language the person answered in.
        List<String> responseWithTranslations = this.presentationService.getTextResponseTranslationsByEventId(
                eventId,
                response);

        // The count uses the same filter as the page query below. A null or non-positive count
        // returns an empty DTO and skips the three row queries.
        Long totalCount = rebEventReportDAO.getPersonDeliveryAuditTotalCount(eventId, new PersonDeliveryReportFilter(
                deliveryStatus, responseWithTranslations, excludeResponded));

        if (totalCount == null || totalCount <= 0) {
            dto = new PersonDeliveryReportDTO();
        } else {
            // One page of audit rows; its person ids bound the device audit query and the person
            // lookup, so both cover only people on this page.
            PersonDeliveryAudit personDeliveryAudit = new PersonDeliveryAudit(rebEventReportDAO.getPersonDeliveryAuditData(eventId, startIndex, pageSize, new PersonDeliveryReportFilter(
                    deliveryStatus, responseWithTranslations, excludeResponded), sortingField, sortingAscending));

            PersonDeliveryAudit personDeviceDeliveryAudit = new PersonDeliveryAudit(
                    rebEventReportDAO.getPersonDeviceDeliveryAuditData(eventId, personDeliveryAudit.getPersonIds()));
            PersonDeliveryPersonMap personMap = new PersonDeliveryPersonMap(rebEventReportDAO.getPersonDeviceData(
                    personDeliveryAudit.getPersonIds()));
            List<PersonDeliveryReportRowDTO> reportRows = buildReportRows(timeZone, personDeliveryAudit, personDeviceDeliveryAudit, personMap);
            dto = buildPersonDeliveryReportDTO(reportRows, totalCount, deliveryStatus, responseWithTranslations, excludeResponded, startIndex, pageSize, sortingField, sortingAscending);
        }
        // The event id is set on both branches; translation tolerates the empty DTO because it
        // checks for null rows.
        dto.setEventId(eventId);
        dto = buildInternationalizedResponses(eventId, locale, dto, siteLanguageCode);
        return dto;
    }

    private PersonDeliveryReportDTO buildPersonDeliveryReportDTO(List<PersonDeliveryReportRowDTO> reportRows,
                                                                 long totalCount, PersonDeliveryStatus deliveryStatus, List<String> responseWithTranslations, boolean excludeResponded, int startIndex, int pageSize, PersonDeliveryReportSortableField sortingField, boolean sortingAscending) {

        // Zero-based page number by integer division, e.g. startIndex 45 with pageSize 20 gives
        // page 2. A non-positive page size, as in the unpaged call, gives page 0.
        long currentPage = 0;
        if (pageSize > 0) {
            currentPage = startIndex / pageSize;
        }

        PageInfo page = new PageInfo(startIndex, pageSize, currentPage, totalCount);

        PersonDeliveryReportFilter filter = new PersonDeliveryReportFilter(deliveryStatus, responseWithTranslations, excludeResponded);

        SortingInfo sorting = new SortingInfo(sortingField, sortingAscending);

        return new PersonDeliveryReportDTO(reportRows, page, filter, sorting);
    }

    private List<PersonDeliveryReportRowDTO> buildReportRows(TimeZone timeZone,
                                                             PersonDeliveryAudit personDeliveryAudit, PersonDeliveryAudit personDeviceDeliveryAudit,
                                                             PersonDeliveryPersonMap personMap) {
        // LinkedHashMap keeps the DAO's sorted order of the page rows, keyed by person id. A
        // repeated person id replaces the earlier row but keeps the first position.
        Map<Long, PersonDeliveryReportRowDTO> reportRowMap = new LinkedHashMap<Long, PersonDeliveryReportRowDTO>();

        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_TIME_FORMAT);
        dateFormat.setTimeZone(timeZone);
        for (PersonDeliveryAuditData d : personDeliveryAudit.getData()) {
            // Audit rows whose person is missing from the person map produce no report row.
            if (personMap.getPersonMap().containsKey(d.getPersonId())) {
                PersonDeliveryReportRowDTO row = new PersonDeliveryReportRowDTO();

                reportRowMap.put(d.getPersonId(), row);

                PersonDeliveryPerson person = personMap.getPersonMap().get(d.getPersonId());
                row.setPersonId(person.getPersonId());
                row.setFullName(person.getFullName());
                row.setUserId(person.getRecordedName());
                // Status and its time are filled only when the audit row carries a status;
                // otherwise both stay unset on the row.
                if (d.getDeliveryStatus() != null) {

                    row.setDeliveryStatus(d.getDeliveryStatus());
                    row.setDeliveryStatusTime(dateFormat.format(new Date(d.getAuditTime())));
                }
                // A response is recorded only with a positive device id and non-empty text. The
                // device type comes from the person's own devices, or is BROWSER when the device
                // id equals the person id; otherwise the response is kept without a type.
                if (d.getDeviceId() > 0 && !StringUtility.isEmptyString(d.getResponse())) {
                    if (person.getDevices().containsKey(d.getDeviceId())) {
                        PersonDeliveryDevice userDevice = person.getDevices().get(d.getDeviceId());
                        row.setLastResponseDeviceType(userDevice.getDeviceType());
                    } else if (d.getDeviceId() == d.getPersonId()) {
                        // A device id equal to the person id is treated as a response through the browser.
                        row.setLastResponseDeviceType(DeviceType.BROWSER);
                    }
                    row.setLastResponse(d.getResponse());
                }
            }
        }

        // Second pass: per-device delivery entries are attached only to people who already got a
        // row in the first pass, and only for devices found in that person's device map.
        for (PersonDeliveryAuditData d : personDeviceDeliveryAudit.getData()) {
            if (reportRowMap.containsKey(d.getPersonId()) && personMap.getPersonMap().containsKey(d.getPersonId())) {
                PersonDeliveryReportRowDTO row = reportRowMap.get(d.getPersonId());
                PersonDeliveryPerson person = personMap.getPersonMap().get(d.getPersonId());
                if (d.getDeviceId() > 0 && person.getDevices().containsKey(d.getDeviceId())) {
                    PersonDeliveryDevice userDevice = person.getDevices().get(d.getDeviceId());
                    DeviceType deviceType = userDevice.getDeviceType();
                    // Each device entry carries its own status and time, formatted with the same
                    // zone as the row's status time.
                    row.addUserDevice(deviceType, userDevice.getDeviceName(),
                            new PersonDeliveryDeviceDTO(deviceType, userDevice.getDeviceName(),
                                    d.getDeliveryStatus(), dateFormat.format(new Date(d.getAuditTime()))));
                }

            }

        }

        // Returns a copy of the rows in map order, i.e. the order of the first appearance of each
        // person in the page data.
        return new ArrayList<PersonDeliveryReportRowDTO>(reportRowMap.values());
    }

    private PersonDeliveryReportDTO buildInternationalizedResponses(long eventId, java.util.Locale locale,
                                                                    PersonDeliveryReportDTO dto, String siteLanguageCode) {
        // Rows are changed in place. With a null locale the language code stays null and is still
        // passed on, together with the site language code, to the presentation service.
        if (dto != null && dto.getReportRows() != null) {
            String languageCode = null;
            if (locale != null) {
                // Get only the language code string from the locale object
                languageCode = locale.getLanguage();
            }

            for (PersonDeliveryReportRowDTO d : dto.getReportRows()) {
                // Rows with no last response are skipped, so only the response text is translated,
                // not the status or device data.
                if (!StringUtility.isEmptyString(d.getLastResponse())) {
                    String internationalizedResponse = this.getPresentationService().getInternationalizedTextResponse(
                            eventId,
                            d.getLastResponse(), languageCode, siteLanguageCode);

                    d.setLastResponse(internationalizedResponse);
                }
            }
        }
        return dto;
    }

    private TrackingReportDTO buildInternationalizedResponses(long eventId, java.util.Locale locale,
                                                              TrackingReportDTO dto, String siteLanguageCode) {
        if (dto != null && dto.getEventResponseStatsDTO() != null
                && dto.getEventResponseStatsDTO().getResponses() != null) {
            String languageCode = null;
            if (locale != null) {
                // Get only the language code string from the locale object
                languageCode = locale.getLanguage();
            }

            // A new list of translated labels replaces the original one, and empty labels are not
            // copied into it; the counts and contribution lists are left as they were.
            List<String> responses = new ArrayList<String>();
            for (String response : dto.getEventResponseStatsDTO().getResponses()) {
                if (!StringUtility.isEmptyString(response)) {
                    String internationalizedResponse = this.getPresentationService().getInternationalizedTextResponse(
                            eventId,
                            response, languageCode, siteLanguageCode);
                    responses.add(internationalizedResponse);
                }
            }
            dto.getEventResponseStatsDTO().setResponses(responses);
        }
        return dto;
    }

    @Override
    public EventUserDeliveryStatsDTO getEventUserDeliveryStatsDTO(long eventId) {
        // The stats wrapper is built from the DAO result; the DTO takes user, pending, delivered,
        // responded and failed counts in that order.
        EventPersonDeliveryStats deliveryStats = new EventPersonDeliveryStats(rebEventReportDAO.getPersonDeliveryStats(eventId));
        return new EventUserDeliveryStatsDTO(
                deliveryStats.getUserCount(),
                deliveryStats.getPendingCount(),
                deliveryStats.getDeliveredCount(),
                deliveryStats.getRespondedCount(),
                deliveryStats.getFailedCount());
    }


    private EventTimelineStatsDTO getEventTimelineStatsDTO(TimeZone timeZone,
                                                           long eventId) throws TelviRoInvalidDataException {
        // Start and end times are each split into a date string and a time string, all in the
        // caller's zone.
        final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT);
        final SimpleDateFormat timeFormat = new SimpleDateFormat(TIME_FORMAT);

        dateFormat.setTimeZone(timeZone);
        timeFormat.setTimeZone(timeZone);
        EventTimelineStats stats = getRebEventReportDAO().getRebEventTimingStats(eventId);

        // The current time is read once, so the "now" string and the elapsed time agree. Elapsed
        // is now minus start, e.g. a start 90,000 ms earlier gives 90000.
        long now = System.currentTimeMillis();
        return new EventTimelineStatsDTO(
                stats.getMessageStatus(),
                dateFormat.format(new Date(stats.getStartTime())),
                timeFormat.format(new Date(stats.getStartTime())),
                dateFormat.format(new Date(stats.getEndTime())),
                timeFormat.format(new Date(stats.getEndTime())),
                timeFormat.format(new Date(now)),
                (stats.getTerminatedDate() == null) ? null : timeFormat.format(stats.getTerminatedDate()),
                stats.getStartTime(),
                stats.getEndTime(),
                now - stats.getStartTime());
    }

    @Override
    public EventResponseStatsDTO getEventResponseStatsDTO(long eventId, long totalExpectedResponses) {
        // Response options come from the event's RESPONSE_DEFINED audit events, each parsed from
        // its token message.
        Collection<TelviRoAuditEvent> responseDefinedAuditEvents =
                getRebEventReportDAO().getAuditEventsByType(eventId, TelviRoAuditEventType.RESPONSE_DEFINED);

        // Two lists from the same loop: textResponses keeps audit order and serves only as query
        // keys, while sortedResponseDefinitions is sorted by ResponseDefinedMessage's natural
        // order and fixes the column order.
        List<String> textResponses = new ArrayList<String>(responseDefinedAuditEvents.size());
        List<ResponseDefinedMessage> sortedResponseDefinitions =
                new ArrayList<ResponseDefinedMessage>(responseDefinedAuditEvents.size());
        for (TelviRoAuditEvent ae : responseDefinedAuditEvents) {
            ResponseDefinedMessage responseMessage = new ResponseDefinedMessage(ae.getTokenMessage());
            sortedResponseDefinitions.add(responseMessage);
            textResponses.add(responseMessage.getTextResponse());
        }
        Collections.sort(sortedResponseDefinitions);

        // Counts come back keyed by response text; a defined response nobody chose may be absent
        // from the map.
        Map<String, Long> personResponseCounts = getRebEventReportDAO().getPersonResponseCounts(eventId, textResponses);

        // set up column data
        List<String> responses = new ArrayList<String>(responseDefinedAuditEvents.size() + 1);
        // Responses, counts and contributions are parallel lists sharing one index, with slot 0
        // reserved for "No Response".
        List<Long> counts = new ArrayList<Long>(responseDefinedAuditEvents.size() + 1);
        List<String> contribution = new ArrayList<String>(responseDefinedAuditEvents.size() + 1);

        // populate no response data item
        responses.add("No Response");
        // Placeholder count, overwritten once the recognized responses have been summed.
        counts.add(Long.valueOf(0));
        // use the neutral contribution for no response
        contribution.add(Contribution.NEUTRAL.toString());

        long totalRecognizedResponses = 0;
        // Example: 7 expected responders, with "Yes" counted 4 and "No" counted 2, gives a
        // recognized total of 6, so slot 0 becomes 1.
        for (ResponseDefinedMessage responseDefinition : sortedResponseDefinitions) {
            responses.add(responseDefinition.getTextResponse());
            Long count = personResponseCounts.get(responseDefinition.getTextResponse());
            // Defined responses missing from the count map show 0 instead of being dropped, so
            // every definition keeps a column.
            if (count == null) {
                count = Long.valueOf(0);
            }
            counts.add(count);
            totalRecognizedResponses += count.longValue();
            contribution.add(responseDefinition.getContribution());
        }
        // the no response count is the part of the expected responses not recognized above
        counts.set(0, totalExpectedResponses - totalRecognizedResponses);

        // Responses, counts and contributions are passed in that order, still aligned index by
        // index.
        return new EventResponseStatsDTO(responses, counts, contribution);
    }

    public TrackingReportDAO getRebEventReportDAO() {
        return this.rebEventReportDAO;
    }

    /**
     * Nothing is checked here; a DAO left unset fails at the first report call that uses it.
     */
    public void setRebEventReportDAO(TrackingReportDAO reportDAO) {
        this.rebEventReportDAO = reportDAO;
    }

    private EventService getEventService() {
        return eventService;
    }

    /**
     * Used by getTrackingReportDTO through its private getter and directly by
     * getEventDeliveryInfo.
     */
    public void setEventService(EventService eventService) {
        this.eventService = eventService;
    }

    public PresentationService getPresentationService() {
        return presentationService;
    }

    /**
     * Supplies translation lists for filtering and the translated labels shown in both report
     * types.
     */
    public void setPresentationService(PresentationService presentationService) {
        this.presentationService = presentationService;
    }
}

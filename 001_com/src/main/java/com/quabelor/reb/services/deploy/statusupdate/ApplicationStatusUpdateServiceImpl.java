/*
 * Builds the status-update view data for an event by delegating to three collaborators injected
 * through setters. Presentation lookups go straight to the DAO. Summary counts come from the
 * tracking report service and are reshaped into a response-to-count map. Recipient names come from
 * the activity updates service, with suffixed site names added after them. No state is held beyond
 * the three references, which must be set before any method is called.
 */
package com.quabelor.reb.services.deploy.statusupdate;

import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.event.Event;
import com.quabelor.reb.client.reporting.EventResponseStatsDTO;
import com.quabelor.reb.client.reporting.EventUserDeliveryStatsDTO;
import com.quabelor.reb.helper.ListUtil;
import com.quabelor.reb.services.PresentationDAO;
import com.quabelor.reb.services.activityupdates.ActivityUpdatesService;
import com.quabelor.reb.services.report.TrackingReportService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApplicationStatusUpdateServiceImpl implements ApplicationStatusUpdateService {
    /**
     * All three collaborators stay null until their setters run, and every public method
     * dereferences one of them.
     */
    private TrackingReportService trackingReportService;
    private ActivityUpdatesService activityUpdatesService;
    private PresentationDAO presentationDAO;

    @Override
    public ApplicationStatusUpdateEngineFormData getEngineFormDataByPresentationId(long presentationId) {
        return presentationDAO.getEngineFormDataByPresentationId(presentationId);
    }

    @Override
    public ApplicationStatusUpdateSummaryData getSummaryData(long eventId) {
        EventUserDeliveryStatsDTO deliveryStats = trackingReportService.getEventUserDeliveryStatsDTO(eventId);
        // Response stats are scoped to users who are no longer pending, that is total unique users
        // minus pending users; for example, 10 total and 3 pending passes 7.
        EventResponseStatsDTO responseStats = trackingReportService.getEventResponseStatsDTO(eventId, deliveryStats.getTotalUniqueUser() - deliveryStats.getUniqueUserPending());
        Map<String, Long> responseData = new HashMap<String, Long>();
        List<String> responses = responseStats.getResponses();
        List<Long> responseCounts = responseStats.getCounts();
        // Responses and counts are parallel lists paired by index, and the loop is bounded by the
        // responses list. If a response text repeats, the later count overwrites the earlier one
        // in the map.
        for (int i = 0; i < responses.size(); i++) {
            responseData.put(responses.get(i), responseCounts.get(i));
        }

        ApplicationStatusUpdateSummaryData summaryData = new ApplicationStatusUpdateSummaryData(deliveryStats.getTotalUniqueUser(),
                                                                                   deliveryStats.getUniqueUserResponded(),
                                                                                   deliveryStats.getUniqueUserDelivered(),
                                                                                   deliveryStats.getUniqueUserPending(),
                                                                                   deliveryStats.getUniqueUserFailed(),
                                                                                   responseData);
        return summaryData;
    }

    @Override
    public ApplicationStatusUpdateEventData getEventData(Event event, Recipient recipient) {
        List<String> recipientsToken = event.getEventCommodity().getStringListValue("recipients");
        // A missing recipients value becomes an empty set, and copying into a set drops duplicate
        // recipient tokens before the name lookup.
        Set<String> recipients = recipientsToken == null ? new HashSet<String>() : new HashSet<String>(recipientsToken);
        String siteNamesToken = event.getEventCommodity().getStringValue("siteNames");
        // Site names arrive as one comma-separated string and are split into a list here.
        List<String> siteNames = ListUtil.stringToList(siteNamesToken, ",");

        List<String> recipientNames = activityUpdatesService.retrieveRecipientNames(recipient.getOrganization(), recipients);
        // This guard matters because the helper returns null for null or empty input, and addAll
        // on a null argument would fail.
        if (siteNames != null && !siteNames.isEmpty()) {
            recipientNames.addAll(getSiteNamesForActivityUpdates(siteNames));
        }

        return new ApplicationStatusUpdateEventData(event, recipient, recipientNames);
    }

    /**
     * Appends "-Site" to each name in order, so ["North", "South"] becomes ["North-Site",
     * "South-Site"]. It returns null rather than an empty list for null or empty input.
     */
    private List<String> getSiteNamesForActivityUpdates(List<String> siteNames) {
        List<String> results = null;
        if (siteNames != null && !siteNames.isEmpty()) {
            results = new ArrayList<>();
            for (String name : siteNames) {
                results.add( name + "-Site");
            }
        }
        return results;
    }

    public void setTrackingReportService(TrackingReportService trackingReportService) {
        this.trackingReportService = trackingReportService;
    }

    public void setPresentationDAO(PresentationDAO presentationDAO) {
        this.presentationDAO = presentationDAO;
    }

    public void setActivityUpdatesService(ActivityUpdatesService activityUpdatesService) {
        this.activityUpdatesService = activityUpdatesService;
    }
}

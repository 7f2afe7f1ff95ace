/*
 * Supplies status-update data for applications. It fetches engine form data for a presentation
 * through the DAO, builds delivery and response summaries for an event from the tracking report
 * service, and assembles per-event display data from recipient and site names. The three
 * collaborators are injected through setters and must be set before any method that uses them
 * runs.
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
    private TrackingReportService trackingReportService;
    private ActivityUpdatesService activityUpdatesService;
    private PresentationDAO presentationDAO;
    
    @Override
    public ApplicationStatusUpdateEngineFormData getEngineFormDataByPresentationId(long presentationId) {
        return presentationDAO.getEngineFormDataByPresentationId(presentationId);
    }
    
    @Override
    public ApplicationStatusUpdateSummaryData getSummaryData(long eventId) {
        // The delivery stats must be fetched first, because their unique-responder count is passed
        // into the response-stats query.
        EventUserDeliveryStatsDTO deliveryStats = trackingReportService.getEventUserDeliveryStatsDTO(eventId);
        EventResponseStatsDTO responseStats = trackingReportService.getEventResponseStatsDTO(eventId, deliveryStats.getUniqueUserResponded());
                
        Map<String, Long> responseData = new HashMap<String, Long>();
        List<String> responses = responseStats.getResponses();
        List<Long> responseCounts =  responseStats.getCounts();
        
        // Responses and counts are parallel lists paired by index, so the two lists are expected
        // to have the same length. For example, responses [Yes, No] with counts [3, 1] give
        // {Yes=3, No=1}, and a repeated response text keeps the later count.
        for (int i=0; i < responses.size(); i++) {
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
        // Copying into a HashSet removes duplicate recipient tokens before the name lookup, and a
        // missing list becomes an empty set.
        Set<String> recipients = (recipientsToken == null) ? new HashSet<String>() : new HashSet<String>(recipientsToken);
        
        String siteNamesToken = event.getEventCommodity().getStringValue("siteNames");
        // Site names are stored as a single comma-separated string under "siteNames".
        List<String> siteNames = ListUtil.stringToList(siteNamesToken, ",");
        
        List<String> recipientNames = activityUpdatesService.retrieveRecipientNames(recipient.getOrganization(), recipients);
        
        if (siteNames != null && !siteNames.isEmpty()) {
            // Each site name gets a "-Site" suffix, so the event data's last-dash split maps it to
            // the type "Site". The names are added directly into the list that
            // retrieveRecipientNames returned.
            recipientNames.addAll(getSiteNamesForActivityUpdates(siteNames));
        }
        
        return new ApplicationStatusUpdateEventData(event, recipient, recipientNames);
    }
    
    /**
     * Returns null for null or empty input. The caller checks the same condition first, so addAll
     * never receives null.
     */
    private List<String> getSiteNamesForActivityUpdates(List<String> siteNames) {
        List<String> results = null;
        if (siteNames != null && !siteNames.isEmpty()) {
            results = new ArrayList<String>();
            for (String name : siteNames) {
                results.add(name + "-" + "Site");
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

/*
 * Declares three reads: form data by presentation id, summary data by event id, and per-recipient
 * event data from an Event and a Recipient.
 */
package com.quabelor.reb.services.deploy.statusupdate;

import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.event.Event;

/**
 * The data of the status updates (initiation and conclusion messages) sent for message panel
 * events.
 */
public interface ApplicationStatusUpdateService
{
    ApplicationStatusUpdateEngineFormData getEngineFormDataByPresentationId(long presentationId);

    ApplicationStatusUpdateSummaryData getSummaryData(long eventId);

    ApplicationStatusUpdateEventData getEventData(Event event, Recipient recipient);
}

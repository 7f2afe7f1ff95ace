/*
 * Declares per-event report lookups that take the client's time zone. The event summary also takes
 * an enhanced message.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.model.messaging.EnhancedMessage;
import com.mitebex.apex.model.reports.EventSummaryPage;
import com.mitebex.apex.model.reports.ScenarioStatusSummaryPage;

import java.util.TimeZone;

public interface ReportService {
   public ScenarioStatusSummaryPage getScenarioStatusSummary (TimeZone clientTimeZone, long eventId);

   public EventSummaryPage getEventSummary (TimeZone clientTimeZone, long eventId, EnhancedMessage enhMessage);
}

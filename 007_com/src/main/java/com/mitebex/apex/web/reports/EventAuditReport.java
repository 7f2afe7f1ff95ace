/*
 * Declares two ways to get the event audit report rows, chronological or hierarchical, each taking
 * a locale and time zone.
 */
package com.mitebex.apex.web.reports;

import com.mitebex.apex.model.reports.EventAuditReportRow;

import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public interface EventAuditReport {

    public List<EventAuditReportRow> getChronologicalEventAuditReportRows(Locale locale, TimeZone timeZone);
    public List<EventAuditReportRow> getHierarchicalEventAuditReportRows(Locale locale, TimeZone timeZone);
}

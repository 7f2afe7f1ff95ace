/*
 * Hands out copies of audit report templates from one map: getReportTemplate wraps the stored
 * template in a new ApplicationAuditReportImpl, and the display names are a read-only view of the
 * map's keys.
 */
package com.mitebex.apex.web.reports;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the report templates, keyed by the display name of their table in the order they are
 * configured, and hands out a copy of a template for each report, so filling a report never
 * changes the template.
 */
public class ApplicationAuditReportFactoryImpl implements ApplicationAuditReportFactory {

	private Map<String, ApplicationAuditReport> reportTemplates = new LinkedHashMap<String, ApplicationAuditReport>();

	public ApplicationAuditReport getReportTemplate(String reportType) {
		// A null or unknown type finds nothing and yields null.
		ApplicationAuditReport template = reportTemplates.get(reportType);
		return template == null ? null : new ApplicationAuditReportImpl(template);
	}

	public Collection<String> getReportableTableDisplayNames() {
		// setReportTemplates replaces the map, so a view taken earlier keeps showing the old
		// names.
		return Collections.unmodifiableCollection(reportTemplates.keySet());
	}

	public void setReportTemplates(Map<String, ApplicationAuditReport> reportTemplates) {
		this.reportTemplates = new LinkedHashMap<String, ApplicationAuditReport>(reportTemplates);
	}
}

package com.mitebex.apex.web.reports;

import java.util.Collection;

/**
 * Gives the templates of the application audit reports: one per reportable table, looked up by
 * the table's display name.
 */
public interface ApplicationAuditReportFactory {

	/**
	 * A new report built from the template of the given report type, or null for an unknown type.
	 */
	ApplicationAuditReport getReportTemplate(String reportType);

	/**
	 * The display names of the tables an audit report can be made for.
	 */
	Collection<String> getReportableTableDisplayNames();
}

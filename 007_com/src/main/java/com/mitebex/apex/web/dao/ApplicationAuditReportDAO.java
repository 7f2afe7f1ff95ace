/*
 * Contract for filling a passed-in ApplicationAuditReport from a list of search criteria for one
 * organization, with the user's time zone passed along; the result is reported as a boolean.
 */
package com.mitebex.apex.web.dao;

import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.web.reports.ApplicationAuditReport;
import java.util.List;
import java.util.TimeZone;

/**
 * Fills an application audit report from the audit tables.
 */
public interface ApplicationAuditReportDAO {

	boolean populateReport(ApplicationAuditReport report, List<SearchCriterion> criteria, Organization org, TimeZone userTimeZone);
}

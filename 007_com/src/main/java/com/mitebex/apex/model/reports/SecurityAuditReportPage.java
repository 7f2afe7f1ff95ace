/*
 * Takes a list of security audit rows and the report's number of pages, with setters only.
 */
package com.mitebex.apex.model.reports;

import com.mitebex.apex.model.SecurityAudit;
import java.util.List;

public interface SecurityAuditReportPage {
    void setSecurityAuditReportRows(List<SecurityAudit> securityAuditReportRows);
    void setNumberOfPages(int numberOfPages);
}

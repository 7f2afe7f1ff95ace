/*
 * Declares the security audit operations: saving one audit, reading one page of audits, and
 * purging old authentication records.
 */
package com.mitebex.apex.services.view;

import com.mitebex.apex.model.SecurityAudit;
import com.mitebex.apex.model.reports.SecurityAuditReportPage;
import com.mitebex.apex.model.search.SearchCriterion;

import java.util.List;
import java.util.TimeZone;

public interface SecurityAuditService
{
    /**
     * Filters by a SearchCriterion list and sorts by a field name and direction. Paging uses
     * pageIndex and itemsPerPage, and scoping uses a boxed organization id that may be null.
     */
    public SecurityAuditReportPage getPageOfSecurityAudits(final List<SearchCriterion> criteria, final String sortField,
                                                           final boolean ascending, final int pageIndex,
                                                           final int itemsPerPage, final Long organizationId);

    public void saveOrUpdateSecurityAudit(final SecurityAudit securityAudit);

    /**
     * The age cutoff is given as an int count of days together with a TimeZone.
     */
    public void purgeAuthentications(int expiredAfterDays, final TimeZone timeZone);
}

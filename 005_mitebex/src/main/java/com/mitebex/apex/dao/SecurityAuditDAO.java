/*
 * Declares paging, saving and purging of security audit records, with paging filtered by criteria,
 * sorted by field and direction, and scoped by organization id.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.SecurityAudit;
import com.mitebex.apex.model.reports.SecurityAuditReportPage;
import com.mitebex.apex.model.search.SearchCriterion;

import java.util.Date;
import java.util.List;

public interface SecurityAuditDAO {

    /**
     * Interface fields are implicitly public, static and final, so this is a shared constant read
     * as SecurityAuditDAO.AUDIT_TIME.
     */
    final static String AUDIT_TIME = "aduitTime";
    public SecurityAuditReportPage getPageOfSecurityAudits(List<SearchCriterion> sourceNotificationSearchCriteria, String sortedBy, boolean sortAscending, int pageNumber, int pageSize, Long orgId);

	public void saveOrUpdateSecurityAudit(SecurityAudit audit);

	public void purgeAuthentications(Date auditPurgeDate);
}

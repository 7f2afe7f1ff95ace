/*
 * Declares paging, lookup by id, saving and purging of web service audit records, with paging
 * filtered by criteria, sorted by field and direction, and scoped by organization id.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.model.WebServiceAudit;
import com.mitebex.apex.model.reports.WebServiceAuditReportPage;
import com.mitebex.apex.model.search.SearchCriterion;

import java.sql.Timestamp;
import java.util.List;

public interface WebServiceAuditDAO {
    /**
     * An implicitly public static final constant, read as WebServiceAuditDAO.AUDIT_TIME.
     */
    final static String AUDIT_TIME = "auditTime";
    public WebServiceAuditReportPage getPageOfWebServiceAudits(List<SearchCriterion> sourceNotificationSearchCriteria, String sortedBy, boolean sortAscending, int pageNumber, int pageSize, Long orgId);

	public void saveOrUpdateWebServiceAudit(WebServiceAudit audit);

    public WebServiceAudit getWebServiceAudit(long id);

    /**
     * Takes a java.sql.Timestamp as the purge date, while SecurityAuditDAO's purge takes a
     * java.util.Date.
     */
    public void purgeAudits(Timestamp webServiceAuditPurgeDate);
}

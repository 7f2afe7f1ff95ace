/*
 * Declares how web service audit records are stored, read back as a filtered, sorted page and
 * purged by age.
 */
package com.mitebex.apex.services.view;

import com.mitebex.apex.model.WebServiceAudit;
import com.mitebex.apex.model.reports.WebServiceAuditReportPage;
import com.mitebex.apex.model.search.SearchCriterion;

import java.util.List;
import java.util.TimeZone;

@SuppressWarnings("JavaDoc")
public interface WebServiceAuditService {

    /**
     * The orgId is a boxed Long and may be null at the type level.
     */
    WebServiceAuditReportPage getPageOfWebServiceAudits(List<SearchCriterion> filterCriteria, String columnBeingSorted, boolean sortAscending, int pageNumber, int pageSize, Long orgId);

    void saveOrUpdateWebServiceAudit(WebServiceAudit wsa);

    /**
     * The age is in whole days and is paired with a TimeZone that decides where each day boundary
     * falls.
     */
    void purgeAudits(int purgeAgeInDays, TimeZone timeZone);
}

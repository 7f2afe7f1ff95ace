/*
 * Service layer for security audit records that hands paging, saving and purging to an injected
 * SecurityAuditDAO. setSecurityAuditDAO must be called before any service method, since each one
 * goes through getSecurityAuditDAO. Purging turns an age in days into a cutoff timestamp before
 * calling the DAO.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.dao.SecurityAuditDAO;
import com.mitebex.apex.model.SecurityAudit;
import com.mitebex.apex.model.reports.SecurityAuditReportPage;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.services.view.SecurityAuditService;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class SecurityAuditServiceImpl implements SecurityAuditService
{
    private SecurityAuditDAO securityAuditDAO;

    @Override
    public SecurityAuditReportPage getPageOfSecurityAudits(List<SearchCriterion> criteria, String sortFieldName, boolean ascending, int page, int pageSize, Long organizationId)
    {
        return getSecurityAuditDAO().getPageOfSecurityAudits(criteria, sortFieldName, ascending, page, pageSize, organizationId);
    }

    @Override
    public void saveOrUpdateSecurityAudit(SecurityAudit securityAudit)
    {
        getSecurityAuditDAO().saveOrUpdateSecurityAudit(securityAudit);
    }

    @Override
    public void purgeAuthentications(int daysOld, TimeZone tz)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(tz);
        // Steps back daysOld calendar days from now. For example, daysOld 30 on the 31st gives the
        // 1st of that month at the same clock time. The zone only changes how day steps and
        // daylight-saving shifts are counted. A negative daysOld puts the cutoff in the future.
        cal.add(Calendar.DAY_OF_MONTH, -daysOld);
        Timestamp deleteBefore = new Timestamp(cal.getTimeInMillis());
        getSecurityAuditDAO().purgeAuthentications(deleteBefore);
    }

    public SecurityAuditDAO getSecurityAuditDAO()
    {
        return securityAuditDAO;
    }

    public void setSecurityAuditDAO(SecurityAuditDAO securityAuditDAO)
    {
        this.securityAuditDAO = securityAuditDAO;
    }
}

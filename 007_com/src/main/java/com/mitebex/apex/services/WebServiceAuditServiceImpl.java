/*
 * Thin service that passes audit paging and saving to a WebServiceAuditDAO and computes the cutoff
 * instant used to purge old audits. The DAO must be set through setWebServiceAuditDAO before any
 * method is called.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.dao.WebServiceAuditDAO;
import com.mitebex.apex.model.WebServiceAudit;
import com.mitebex.apex.model.reports.WebServiceAuditReportPage;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.services.view.WebServiceAuditService;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class WebServiceAuditServiceImpl implements WebServiceAuditService {

    private WebServiceAuditDAO webServiceAuditDAO;

    @Override
    public WebServiceAuditReportPage getPageOfWebServiceAudits(final List<SearchCriterion> searchCriteria,
                                                                  final String command,
                                                                  final boolean isInverse,
                                                                  final int page,
                                                                  final int resultsPerPage,
                                                                  final Long personId) {
        return getWebServiceAuditDAO().getPageOfWebServiceAudits(
                searchCriteria, command, isInverse, page, resultsPerPage, personId);
    }


    /**
     * @see com.mitebex.apex.services.view.WebServiceAuditService#saveOrUpdateWebServiceAudit(
     *com.mitebex.apex.model.WebServiceAudit)
     */
    @Override
    public void saveOrUpdateWebServiceAudit(final WebServiceAudit webServiceAudit) {
        getWebServiceAuditDAO().saveOrUpdateWebServiceAudit(webServiceAudit);

    }

    @Override
    public void purgeAudits(final int numberOfDaysToKeep, final TimeZone timeZone) {
        // Calculate the cutoff date for the purge, using the given time zone.
        final Calendar cutoffDate = Calendar.getInstance();
        // The time zone does not change the current instant, but it decides how calendar days are
        // counted, so subtracting days across a daylight-saving change in that zone keeps the same
        // local clock time.
        cutoffDate.setTimeZone(timeZone);
        // With 30 days to keep, the cutoff is the current moment 30 calendar days ago; a negative
        // value puts the cutoff in the future.
        cutoffDate.add(Calendar.DATE, - numberOfDaysToKeep);

        // Only the millisecond instant is passed on; the Timestamp carries no time zone.
        getWebServiceAuditDAO().purgeAudits(new Timestamp(cutoffDate.getTimeInMillis()));
    }

    /**
     * @return the webServiceAuditDAO
     */
    public WebServiceAuditDAO getWebServiceAuditDAO() {
        return webServiceAuditDAO;
    }

    /**
     * @param webServiceAuditDAO the webServiceAuditDAO to set
     */
    public void setWebServiceAuditDAO(final WebServiceAuditDAO webServiceAuditDAO) {
        this.webServiceAuditDAO = webServiceAuditDAO;
    }

}

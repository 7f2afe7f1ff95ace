/*
 * Reads security audit records a page at a time for one organization, saves single audits, and
 * purges audits older than a cutoff date. The paging method first counts every matching row, then
 * orders and slices the same query. It returns its results in a small inner page class that holds
 * the rows and the page count.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.SecurityAuditDAO;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.model.SecurityAudit;
import com.mitebex.apex.model.SecurityAuditImpl;
import com.mitebex.apex.model.reports.SecurityAuditReportPage;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.foundation.log.LogProxy;

import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class SecurityAuditDAOImpl extends HibernateDaoSupport implements
        SecurityAuditDAO {

    /**
     * Used only to format the message of the exception thrown when a null audit is saved.
     */
    private LogProxy logProxy;

    public SecurityAuditDAOImpl() {
        logProxy = new LogProxy(this.getClass());
    }

    /**
     * Builds one query that filters on the organization plus any criteria, counts it, then fetches
     * a single sorted page. Page numbers are 1-based.
     */
    public SecurityAuditReportPage getPageOfSecurityAudits(
            List<SearchCriterion> criteriaList, String sort, boolean isAscending,
            int pageNumber, int pageSize, Long orgId) {

        // sets the default in case of an invalid page size
        if (pageSize <= 0) {
            // Bad sizes fall back to 10 rows and page numbers below 1 to the first page, so the
            // offset below is never negative.
            pageSize = 10;
        }
        if (pageNumber < 1) {
            pageNumber = 1;
        }

        // Zero-based row offset: page 3 with size 10 starts at row 20.
        int firstRecord = ((pageNumber) - 1) * pageSize;

        HibernateQueryUtil hibernateQueryUtil = new HibernateQueryUtil();
        Session currentSession = getHibernateTemplate().getSessionFactory().getCurrentSession();
        hibernateQueryUtil.setEntityClass(SecurityAuditImpl.class);
        // The organization filter is always added before any caller criteria, so every result
        // belongs to orgId.
        hibernateQueryUtil.and("org.id = :orgId");
        HibernateQueryUtil.HibernateQueryParameter queryOrgIdParam = new HibernateQueryUtil.HibernateQueryParameter("orgId");
		queryOrgIdParam.setOperator(SearchType.EQUALS);
		queryOrgIdParam.setValue(orgId);
		hibernateQueryUtil.addParameter(queryOrgIdParam);
        hibernateQueryUtil.setHibernateSession(currentSession);
        if (criteriaList != null) {
            for (SearchCriterion sc : criteriaList) {
                hibernateQueryUtil.and(sc);
            }
        }
        Query countQuery = hibernateQueryUtil.getCountQuery();
        // The count is taken before ordering and paging so that it covers all matching rows.
        Integer size = ((Long) countQuery.uniqueResult()).intValue();

        // For example, 15 rows with page 3 of size 10 gives offset 20 > 15, so an empty page is
        // returned with its page count left at -1.
        if (size == null || firstRecord > size) {
            // no records and/or requested page exceeds available pages.
        	return new SecurityAuditReportPageImpl();
        } else {

            // A given sort is used as an entity property name; otherwise the newest audits come
            // first by auditTime.
            if (sort != null && !"".equals(sort)) {

                Order newOrder;

                if (isAscending) {
                    newOrder = Order.asc(sort);
                } else {
                    newOrder = Order.desc(sort);
                }
                hibernateQueryUtil.orderBy(newOrder);

            } else {
                hibernateQueryUtil.orderBy(Order.desc("auditTime"));
            }

            hibernateQueryUtil.setMaxResults(pageSize);
            hibernateQueryUtil.setFirstResult(firstRecord);

            List<SecurityAudit> results = hibernateQueryUtil.list();

            SecurityAuditReportPage page = new SecurityAuditReportPageImpl();

            page.setSecurityAuditReportRows(results);

            int numberOfPages = 0;

            // Rounds up: 25 rows at size 10 give 3 pages, while 20 rows give 2.
            if (size % pageSize > 0) {
                numberOfPages = (size / pageSize) + 1;
            } else {
                numberOfPages = (size / pageSize);
            }

            page.setNumberOfPages(numberOfPages);

            return page;
        }
    }

    public void saveOrUpdateSecurityAudit(SecurityAudit saudit) {
        if (saudit == null) {
            // A null audit is rejected with a logged message instead of being passed to Hibernate.
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
                    .logString(LogMessages.INVALID_SA_PERSIST));
        }
        getHibernateTemplate().saveOrUpdate(saudit);
    }

    @SuppressWarnings("unchecked")
    public void purgeAuthentications(Date retention) {

        // Loads every audit whose auditTime is strictly before the retention date, then deletes
        // them all in one template call.
        Criteria crit = this.getSession()
                .createCriteria(SecurityAudit.class);
        crit.add(Restrictions.lt("auditTime", retention));
        getHibernateTemplate().deleteAll(crit.list());
    }

    class SecurityAuditReportPageImpl implements SecurityAuditReportPage
    {
        /**
         * -1 means no count was set, as on the empty page returned when no page applies.
         */
        private int numberOfPages = -1;

        private List<SecurityAudit> securityAuditReportRows;

        public int getNumberOfPages()
        {
            return numberOfPages;
        }

        public void setNumberOfPages(int numberOfPages)
        {
            this.numberOfPages = numberOfPages;
        }

        public List<SecurityAudit> getSecurityAuditReportRows()
        {
            return securityAuditReportRows;
        }

        public void setSecurityAuditReportRows(
                List<SecurityAudit> securityAuditReportRows)
        {
            this.securityAuditReportRows = securityAuditReportRows;
        }

    }

    private LogProxy getLogProxy() {
        return logProxy;
    }
}

/*
 * Reads and writes security audit records. It pages through one organization's audits with
 * caller-supplied search criteria and sort, saves a single audit, and bulk-deletes audits older
 * than a cutoff. Paging first runs a count query to size the result. It then runs the same
 * filtered query with an ordering and a row window, and packs the rows and the page count into a
 * nested page object.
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

import org.hibernate.criterion.Order;
import org.hibernate.query.Query;

public class SecurityAuditDAOImpl extends GenericDAOImpl implements SecurityAuditDAO {
	
	/**
	 * Holder returned to callers; numberOfPages starts at -1 and the rows at null, and a page
	 * built past the end of the data keeps both values.
	 */
	class SecurityAuditReportPageImpl implements SecurityAuditReportPage {
		/**
		 * Number of pages of data.
		 */
		private int numberOfPages = -1;
		
		/**
		 * List of Security Audit rows.
		 */
		private List<SecurityAudit> securityAuditReportRows;

		/**
		 * @return the numberOfPages
		 */
		@Override
		public int getNumberOfPages() {
			return numberOfPages;
		}

		/**
		 * @param numberOfPages the numberOfPages to set
		 */
		@Override
		public void setNumberOfPages(final int numberOfPages) {
			this.numberOfPages = numberOfPages;
		}

		/**
		 * @return the securityAuditRows
		 */
		@Override
		public List<SecurityAudit> getSecurityAuditReportRows() {
			return securityAuditReportRows;
		}

		/**
		 * @param securityAuditRows the securityAuditRows to set
		 */
		@Override
		public void setSecurityAuditReportRows(final List<SecurityAudit> securityAuditRows) {
			this.securityAuditReportRows = securityAuditRows;
		}
	}
	
	private LogProxy logProxy = new LogProxy(this.getClass());
	
	/** Delete statement for clearing data out of the security audit table */
	private static final String DELETE_AUDIT_ITEMS = "delete from " + SecurityAuditImpl.class.getName() + " where auditTime < :expiryDate";

	@Override
	public SecurityAuditReportPage getPageOfSecurityAudits(final List<SearchCriterion> criteriaList, final String sort, final boolean isAscending, int pageNumber,
			int pageSize, final Long orgId) {
		
		// Non-positive sizes fall back to 10 and pages below 1 fall back to the first page, so the
		// offset below is never negative.
		if (pageSize <= 0) {
			pageSize = 10;
		}

		if (pageNumber < 1) {
			pageNumber = 1;
		}

		// Zero-based offset: page 3 with size 10 starts at record 20.
		final int firstRecord = (pageNumber - 1) * pageSize;

		final HibernateQueryUtil hibernateQueryUtil = new HibernateQueryUtil();
		hibernateQueryUtil.setEntityClass(SecurityAuditImpl.class);
		// The organization filter is always applied, ahead of any caller criteria, and is bound to
		// orgId just below.
		hibernateQueryUtil.and("org.id = :orgId");

		HibernateQueryUtil.HibernateQueryParameter queryOrgIdParam = new HibernateQueryUtil.HibernateQueryParameter("orgId");
		queryOrgIdParam.setOperator(SearchType.EQUALS);
		queryOrgIdParam.setValue(orgId);
		hibernateQueryUtil.addParameter(queryOrgIdParam);

		hibernateQueryUtil.setHibernateSession(getSession());

		if (criteriaList != null) {
			for (final SearchCriterion sc : criteriaList) {
				hibernateQueryUtil.and(sc);
			}
		}

		final Query countQuery = hibernateQueryUtil.getCountQuery();
		// The count comes back as a Long and is narrowed to int for the page arithmetic.
		final Integer size = Long.valueOf((Long) countQuery.uniqueResult()).intValue();

		// Example: with 15 matching audits, page 3 of size 10 gives offset 20, which is past the
		// data, so an empty page reporting -1 pages is returned.
		if (firstRecord > size) { // then our page has no records on it, return an empty page.
			return new SecurityAuditReportPageImpl();
		}

		// The sort string is used as an entity property name; without one, the newest audits come
		// first.
		if (sort != null && !"".equals(sort)) {

			Order newOrder;
			if (isAscending)
				newOrder = Order.asc(sort);
			else
				newOrder = Order.desc(sort);

			hibernateQueryUtil.orderBy(newOrder);

		} else { // Default sort.
			hibernateQueryUtil.orderBy(Order.desc("auditTime"));
		}

		hibernateQueryUtil.setMaxResults(pageSize);
		hibernateQueryUtil.setFirstResult(firstRecord);

		final List<SecurityAudit> results = hibernateQueryUtil.list();

		final SecurityAuditReportPage page = new SecurityAuditReportPageImpl();
		page.setSecurityAuditReportRows(results);

		int numberOfPages;
		// Ceiling division: 25 audits at 10 per page give 3 pages, 20 give 2, and 0 give 0.
		if ((size % pageSize) > 0) {
			numberOfPages = ((size / pageSize) + 1);
		} else {
			numberOfPages = size / pageSize;
		}
		page.setNumberOfPages(numberOfPages);

		return page;
	}

	@Override
	public void saveOrUpdateSecurityAudit(SecurityAudit saudit) {
		// A null audit raises a save exception with a formatted message instead of reaching the
		// session.
		if (saudit == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().format(LogMessages.INVALID_SA_PERSIST));
		} else {
			saveOrUpdate(saudit);
		}
	}

	@Override
	public int purgeAuthentications(final Date expiredDate) {
		final Query query = getSession().createQuery(DELETE_AUDIT_ITEMS);
		query.setParameter("expiryDate", expiredDate);
		// The HQL bulk delete removes every audit whose auditTime is strictly before the cutoff
		// and returns the number of rows deleted.
		return query.executeUpdate();
	}
	
	private LogProxy getLogProxy() {
		return logProxy;
	}
}

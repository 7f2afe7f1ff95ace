/*
 * Stores, pages through and bulk-deletes security audit records through Hibernate. The paging
 * method builds a HibernateQueryUtil query limited to one user plus any caller criteria. It runs a
 * count query first, then fetches one ordered slice and wraps it in the inner report page type
 * with a page count. Saving delegates to the Hibernate template after a null check, and purging
 * runs an HQL delete bound to a date. All query names come from static constants that decode
 * builds when the class loads.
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

import org.hibernate.Query;
import org.hibernate.classic.Session;
import org.hibernate.criterion.Order;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Hibernate implementation of {@link SecurityAuditDAO}.
 */
public class SecurityAuditDAOImpl extends HibernateDaoSupport implements SecurityAuditDAO {
  /**
   * Holds the property and parameter names the query methods use, by index; filled once in the
   * static block.
   */
  private static final String[] strings;

  static {
    strings = new String[] { decode(""), decode(""), decode(""), decode("") };
    DELETE_AUDIT_ITEMS = decode("") + SecurityAuditImpl.class.getName() + decode("");
  }

  /**
   * Per-instance logger, used only to format the message thrown when save is given null.
   */
  private LogProxy logProxy = new LogProxy(this.getClass());
  private static final String DELETE_AUDIT_ITEMS;

  @Override
  public SecurityAuditReportPage getPageOfSecurityAudits(List<SearchCriterion> stack, String order, boolean asc, int curpage, int maxres, Long userIId) {
    // A non-positive page size falls back to 10, and a page number below 1 falls back to the first
    // page.
    int size = 10;
    int startPosition = 0;
    if (maxres <= 0) {
      maxres = size;
    }
    if (curpage < 1) {
      curpage = 1;
    }
    // Zero-based row offset; for example, curpage 3 with maxres 10 starts at row 20.
    startPosition = (curpage - 1) * maxres;
    HibernateQueryUtil query = new HibernateQueryUtil();
    Session session = this.getHibernateTemplate().getSessionFactory().getCurrentSession();
    query.setEntityClass(SecurityAuditImpl.class);
    // Every query is restricted to the given user id through an EQUALS parameter before the
    // caller's criteria are ANDed on.
    query.and(strings[0]);
    HibernateQueryUtil.HibernateQueryParameter p = new HibernateQueryUtil.HibernateQueryParameter(strings[2]);
    p.setOperator(SearchType.EQUALS);
    p.setValue(userIId);
    query.addParameter(p);
    query.setHibernateSession(session);
    if (stack != null) {
      for (SearchCriterion c : stack) {
        query.and(c);
      }
    }
    // Holds the total count of matching rows, which is used both to reject an out-of-range page
    // and to compute the page count.
    Integer pages = ((Long)query.getCountQuery().uniqueResult()).intValue();
    if (pages == null || startPosition > pages) {
      // An empty page keeps numberOfPages at -1 and its rows null.
      return new SecurityAuditReportPageImpl();
    }
    // With no explicit order, results sort descending on a fixed default property, and asc is
    // ignored.
    if (order == null || "".equals(order)) {
      query.orderBy(Order.desc(strings[1]));
    } else {
      Order orderClause = asc ? Order.asc(order) : Order.desc(order);
      query.orderBy(orderClause);
    }
    query.setMaxResults(maxres);
    query.setFirstResult(startPosition);
    List<SecurityAudit> rows = query.list();
    SecurityAuditReportPage groupReportPage = new SecurityAuditReportPageImpl();
    groupReportPage.setSecurityAuditReportRows(rows);
    // Ceiling division: 25 rows with maxres 10 gives 25 % 10 = 5, so 2 + 1 = 3 pages.
    int numPages = pages % maxres > 0 ? pages / maxres + 1 : pages / maxres;
    groupReportPage.setNumberOfPages(numPages);
    return groupReportPage;
  }

  @Override
  public void saveOrUpdateSecurityAudit(SecurityAudit auditItem) {
    // A null audit is rejected with an exception carrying the logged message, so it never reaches
    // Hibernate.
    if (auditItem == null) {
      throw new TelviRoCouldNotSaveOrUpdateException(this.getLogProxy().logString(LogMessages.INVALID_SA_PERSIST, new Object[0]));
    }
    this.getHibernateTemplate().saveOrUpdate(auditItem);
  }

  @Override
  public int purgeAuthentications(Date beginDate) {
    // A bulk HQL delete runs directly against the database, and the method returns the number of
    // rows removed.
    Query q = this.getSession().createQuery(DELETE_AUDIT_ITEMS);
    q.setParameter(strings[3], beginDate);
    return q.executeUpdate();
  }

  private LogProxy getLogProxy() {
    return this.logProxy;
  }

  /**
   * Unmasks an encoded constant; single characters are left unchanged.
   */
  private static String decode(String encoded) {
    // Each character is XORed with mask(i). Strings of length 0 or 1 come back unchanged, and the
    // result is interned.
    char[] chars = encoded.toCharArray();
    if (chars.length > 1) {
      for (int i = 0; i < chars.length; i++) {
        chars[i] ^= mask(i);
      }
    }
    return new String(chars).intern();
  }

  /**
   * The mask repeats every five positions.
   */
  private static char mask(int position) {
    switch (position % 5) {
      case 0:
        return 22;
      case 1:
        return 72;
      case 2:
        return 71;
      case 3:
        return 117;
      default:
        return 22;
    }
  }

  class SecurityAuditReportPageImpl implements SecurityAuditReportPage {
    /**
     * -1 means the page count was never set, as on the empty page returned for an out-of-range
     * request.
     */
    private int numberOfPages = -1;
    private List<SecurityAudit> securityAuditReportRows;

    @Override
    public int getNumberOfPages() {
      return this.numberOfPages;
    }

    @Override
    public void setNumberOfPages(int pages) {
      this.numberOfPages = pages;
    }

    @Override
    public List<SecurityAudit> getSecurityAuditReportRows() {
      return this.securityAuditReportRows;
    }

    @Override
    public void setSecurityAuditReportRows(List<SecurityAudit> rows) {
      this.securityAuditReportRows = rows;
    }
  }

}

/*
 * Reads, saves and purges SecurityAudit records through Hibernate. The paging query first filters
 * on a HibernateQueryUtil, using a fixed user restriction plus any caller criteria. It then counts
 * the matches, applies sort and paging, and wraps the rows and a page count in the inner page
 * class. The property names for the user restriction, the default sort and the purge cutoff come
 * from QUERY_STRINGS, which decode fills when the class loads, before any method runs.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.SecurityAuditDAO;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil.HibernateQueryParameter;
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
import org.hibernate.SessionFactory;
import org.hibernate.classic.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * @see SecurityAuditDAO docs
 */
public class SecurityAuditDAOImpl extends HibernateDaoSupport
	implements SecurityAuditDAO {
    /**
     * Used only to build the exception message when a null audit is passed to save.
     */
    private LogProxy logProxy = new LogProxy(getClass());

    /**
     * Index 0 and 2 feed the user restriction, 1 is the default sort property and 3 is the
     * property compared against the purge cutoff.
     */
    private static final String[] QUERY_STRINGS;

    /*
     * The strings are stored XOR-encoded and decoded once at class load.
     */
    static {
	QUERY_STRINGS = new String[4];
	QUERY_STRINGS[0] = decode("");
	QUERY_STRINGS[1] = decode("");
	QUERY_STRINGS[2] = decode("");
	QUERY_STRINGS[3] = decode("");
    }

    /**
     * Each character is XORed with a key picked by its position mod 5, so the keys repeat every
     * five characters; index 6 uses 82. The result is interned.
     */
    private static String decode(String encoded) {
	char[] chars = encoded.toCharArray();
	for (int index = 0; index < chars.length; index++) {
	    int key;
	    switch (index % 5) {
	    case 0:
		key = 53;
		break;
	    case 1:
		key = 82;
		break;
	    case 2:
		key = 71;
		break;
	    case 3:
		key = 68;
		break;
	    default:
		key = 1;
		break;
	    }
	    chars[index] = (char) (chars[index] ^ key);
	}
	return new String(chars).intern();
    }

    /**
     * Bad paging arguments are corrected instead of rejected, so callers always get a page back.
     */
    public SecurityAuditReportPage getPageOfSecurityAudits(
	    List<SearchCriterion> criteria, String sortField, boolean ascending,
	    int pageNum, int rowsPerPage, Long userId) {
	if (rowsPerPage <= 0) {
	    rowsPerPage = 10; // invalid, default to 10
	}

	if (pageNum < 1) {
	    pageNum = 1;
	}

	// Zero-based offset of the page's first row; page 3 at 10 rows per page gives 20.
	int firstEntry = (pageNum - 1) * rowsPerPage;

	HibernateQueryUtil hqUtil = new HibernateQueryUtil();
	SessionFactory sFactory = this.getHibernateTemplate()
		.getSessionFactory();
	Session session = sFactory.getCurrentSession();

	/*
	 * Let's get only the security audit objects we need
	 */
	hqUtil.setEntityClass(SecurityAuditImpl.class);
	// Every query is limited to audits whose QUERY_STRINGS[2] value equals userId, before any
	// caller criteria are added.
	hqUtil.and(QUERY_STRINGS[0]);
	HibernateQueryParameter queryParam = new HibernateQueryParameter(
		QUERY_STRINGS[2]);
	queryParam.setOperator(SearchType.EQUALS);
	queryParam.setValue(userId);
	hqUtil.addParameter(queryParam);
	hqUtil.setHibernateSession(session);

	// A null list leaves only the user restriction in place.
	if (criteria != null) {
	    for (SearchCriterion searchCriterion : criteria) {
		hqUtil.and(searchCriterion);
	    }
	}

	// we run the query fresh to get a count of how many match
	Integer totalEntries = ((Long) hqUtil.getCountQuery().uniqueResult())
		.intValue();

	/*
	 * if the total number of entries is null or the first entry of the page
	 * we want exceeds the number of items available, then we return an
	 * empty page instead of querying for it.
	 */
	if (totalEntries == null || firstEntry > totalEntries) {
	    // An empty page keeps numberOfPages at -1 and a null row list.
	    return new SecurityAuditReportPageImpl();
	}

	if (sortField == null || "".equals(sortField)) {
	    // When no sort field is given, the ascending flag is ignored.
	    hqUtil.orderBy(Order.desc(QUERY_STRINGS[1])); // default sort order
	} else {
	    if (ascending) {
		hqUtil.orderBy(Order.asc(sortField));
	    } else {
		hqUtil.orderBy(Order.desc(sortField));
	    }
	}

	// Paging and ordering are set only after the count, so the count covers the whole filtered set
	// and not just one page.
	hqUtil.setMaxResults(rowsPerPage);
	hqUtil.setFirstResult(firstEntry);

	List<SecurityAudit> results = hqUtil.list();

	SecurityAuditReportPage report = new SecurityAuditReportPageImpl();

	report.setSecurityAuditReportRows(results);

	int pageValue = 0;

	// This is ceiling division: 25 entries at 10 per page gives 25 % 10 = 5, so 2 + 1 = 3 pages,
	// while 30 entries give exactly 3.
	if (totalEntries % rowsPerPage > 0) {
	    pageValue = totalEntries / rowsPerPage + 1;
	} else {
	    pageValue = totalEntries / rowsPerPage;
	}

	report.setNumberOfPages(pageValue);

	return report;
    }

    public void saveOrUpdateSecurityAudit(SecurityAudit securityAudit) {
	if (securityAudit == null) {
	    throw new TelviRoCouldNotSaveOrUpdateException(
	            getLogProxy().logString(
	                    LogMessages.INVALID_SA_PERSIST));
	}

	// Hibernate inserts a new entity or updates an existing one.
	getHibernateTemplate().saveOrUpdate(securityAudit);
    }

    public void purgeAuthentications(Date authenticatedBefore) {
	// Loads every audit whose QUERY_STRINGS[3] value is strictly before the cutoff into memory,
	// then deletes them through the template; rows equal to the cutoff remain.
	Criteria crit = getSession().createCriteria(SecurityAudit.class);
	crit.add(Restrictions.lt(QUERY_STRINGS[3], authenticatedBefore));
	this.getHibernateTemplate().deleteAll(crit.list());
    }

    private LogProxy getLogProxy() {
        return logProxy;
    }

    /**
     * This class is a simple in-class pojo implementation of the
     * SecurityAuditReportPage inteface. it is used to return results from the DAO
     * call
     * 
     */
    class SecurityAuditReportPageImpl
        implements SecurityAuditReportPage
    {
        /**
         * The value -1 means no page count was set, as on the empty page returned early.
         */
        private int numberOfPages = -1;
        private List<SecurityAudit> securityAuditReportRows;

        /**
         * @see SecurityAuditReportPage#getNumberOfPages()
         */
        public int getNumberOfPages() {
	    return numberOfPages;
        }

        /**
         * @see SecurityAuditReportPage#setNumberOfPages(int)
         */
        public void setNumberOfPages(int numberOfPages) {
	    this.numberOfPages = numberOfPages;
        }

        /**
         * @see SecurityAuditReportPage#getSecurityAuditReportRows()
         */
        public List<SecurityAudit> getSecurityAuditReportRows() {
	    return securityAuditReportRows;
        }

        /**
         * @see SecurityAuditReportPage#setSecurityAuditReportRows(java.util.List)
         */
        public void setSecurityAuditReportRows(
	        List<SecurityAudit> securityAuditReportRows)
        {
	    this.securityAuditReportRows = securityAuditReportRows;
        }
    }
}

package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.WebServiceAuditDAO;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoUserDoesNotExistException;
import com.mitebex.apex.model.WebServiceAudit;
import com.mitebex.apex.model.WebServiceAuditImpl;
import com.mitebex.apex.model.reports.WebServiceAuditReportPage;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.foundation.log.LogProxy;

import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.SessionFactory;
import org.hibernate.classic.Session;
import org.hibernate.criterion.Order;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/** This class provides a Hibernate specific implementation of the WebServiceAuditDAO interface
 *
 */
public class WebServiceAuditDAOImpl extends HibernateDaoSupport implements WebServiceAuditDAO {

	private LogProxy logProxy = new LogProxy(this.getClass());

	/** Query parameter names and query fragments used by the methods below. */
	private static final String[] TEXTS = {
		decode(""), decode(""), decode("")
	};

	/**
	 * Decodes an obfuscated string literal.
	 * @param text encoded text
	 * @return decoded text
	 */
	private static String decode(String text) {
		char[] chars = text.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0:
					key = 97;
					break;
				case 1:
					key = 59;
					break;
				case 2:
					key = 55;
					break;
				case 3:
					key = 107;
					break;
				default:
					key = 74;
					break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		return new String(chars).intern();
	}

	/** Obtain a page's worth of web service audits which match the criteria.  The page number returned will be computed using the passed in page size.
     * If the first row of the requested page is out of range, this method will return an empty page.
     * @param criteria
     * @param pageSize - Maximum number of page rows to return, will be set to 10 if <=0.
     * @param currentPage - Page number of audits to obtain, will be set to 1 if <1.  current page is a 1-offset value
     * @param requestId - organization id the audits are restricted to
     * @return page of web service audits
     */
	@Override
	public WebServiceAuditReportPage getPageOfWebServiceAudits(List<SearchCriterion> criteria, String sortColumn, boolean ascending, int currentPage,
			int pageSize, Long requestId) {
		
		if (pageSize <= 0) {
			pageSize = 10;
		}

		if (currentPage < 1) {
			currentPage = 1;
		}

		{
			int firstEntityInPage = (currentPage - 1) * pageSize;
			HibernateQueryUtil hibernateRequest = new HibernateQueryUtil();

			SessionFactory factory = getHibernateTemplate().getSessionFactory();
			Session session = factory.getCurrentSession();

			hibernateRequest.setEntityClass(WebServiceAuditImpl.class);
			hibernateRequest.setHibernateSession(session);
			hibernateRequest.and(TEXTS[1] + requestId);
			
			if (criteria != null){
				for (SearchCriterion criterion : criteria){
					hibernateRequest.and(criterion);
				}
			}

			Integer matchingWebServiceAuditCount = ((Long) hibernateRequest.getCountQuery().uniqueResult()).intValue();

			if (matchingWebServiceAuditCount == null
					|| firstEntityInPage > matchingWebServiceAuditCount.intValue()) {
				// No results, so return empty page
				return new WebServiceAuditReportPageImpl();
			}
			if (sortColumn == null || "".equals(sortColumn)) {
				hibernateRequest.orderBy(Order.desc(TEXTS[0]));
			} else {
				hibernateRequest.orderBy(ascending?Order.asc(sortColumn):Order.desc(sortColumn));
			}
			hibernateRequest.setMaxResults(pageSize);
			hibernateRequest.setFirstResult(firstEntityInPage);

			List<WebServiceAudit> webServiceAuditRows = hibernateRequest
					.list();
			WebServiceAuditReportPage webServiceAuditReportPage = new WebServiceAuditReportPageImpl();
			webServiceAuditReportPage
					.setWebServiceAuditReportRows(webServiceAuditRows);

			int numberOfPages = 0;
			if ((matchingWebServiceAuditCount.intValue() % pageSize) > 0) {
				numberOfPages = (matchingWebServiceAuditCount.intValue() / pageSize) + 1;
			} else {
				numberOfPages = (matchingWebServiceAuditCount.intValue() / pageSize);
			}

			webServiceAuditReportPage.setNumberOfPages(numberOfPages);

			return webServiceAuditReportPage;
		}
	}
	

	@Override
	public void saveOrUpdateWebServiceAudit(WebServiceAudit webServiceAudit) {
		if (webServiceAudit == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
					.logString(LogMessages.INVALID_WEB_AUDIT, new Object[0]));
		}
		getHibernateTemplate().saveOrUpdate(webServiceAudit);
	}

	@Override
	public WebServiceAudit getWebServiceAudit(long id) {
		WebServiceAudit audit = (WebServiceAudit) getHibernateTemplate().get(WebServiceAuditImpl.class, id);

		if (audit == null) {
			throw new TelviRoUserDoesNotExistException(getLogProxy()
					.logString(LogMessages.INVALID_WEB_AUDIT, new Object[0]));
		}
		return audit;
	}
		
	/** Purges web service audits occurring prior to a retention time.
	 * 
	 * @param retentionTime  entities occurring prior to this time will be purged 
	 * @return number of entries purged
	 */
	@Override
	public int purgeAudits(Date retentionTime) {
		Query query = getSession().createQuery(PURGE_AUDIT_EVENTS_BY_RETENTION_TIME);
		query.setParameter(TEXTS[2], retentionTime);
		return query.executeUpdate();
	}

	private static final String PURGE_AUDIT_EVENTS_BY_RETENTION_TIME = decode("");

	private LogProxy getLogProxy() {
        return this.logProxy;
    }
    
    class WebServiceAuditReportPageImpl implements WebServiceAuditReportPage{
        private int numberOfPages=-1;
        private List<WebServiceAudit> webServiceAuditReportRows;
        @Override
        public int getNumberOfPages() {
            return numberOfPages;
        }
        @Override
        public void setNumberOfPages(int numberOfPages) {
            this.numberOfPages = numberOfPages;
        }
        @Override
        public List<WebServiceAudit> getWebServiceAuditReportRows() {
            return webServiceAuditReportRows;
        }
        @Override
        public void setWebServiceAuditReportRows(List<WebServiceAudit> webServiceAuditReportRows) {
            this.webServiceAuditReportRows=webServiceAuditReportRows;
        }
        
    }
}

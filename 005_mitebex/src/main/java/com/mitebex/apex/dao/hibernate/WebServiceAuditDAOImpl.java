/*
 * Stores, looks up and purges web service audit records through the Hibernate template, and builds
 * paged, filtered and sorted audit reports for one organisation. The report method clamps its
 * paging inputs, counts the matching rows, then applies ordering and an offset to the same
 * criteria before fetching one page. The rows and the page count go into the inner page class. A
 * lookup by id throws when nothing matches, and the purge removes old audits with a single bulk
 * delete.
 */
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

import java.sql.Timestamp;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * @see WebServiceAuditDAO
 *
 */
public class WebServiceAuditDAOImpl extends HibernateDaoSupport implements WebServiceAuditDAO {

	private static final String	PURGE_AUDIT_EVENTS_BY_RETENTION_TIME = "delete com.mitebex.apex.model.WebServiceAudit audit "
															+ "where audit.auditTime < :retentionTime";

	private LogProxy logProxy = new LogProxy(getClass());
	
	/**
	 * Constructor
	 */
	public WebServiceAuditDAOImpl() {
		// Do Nothing
	}
	
	@SuppressWarnings("unchecked")
	public WebServiceAuditReportPage getPageOfWebServiceAudits(List<SearchCriterion> criteriaList, 
															   String sort, 
															   boolean isAscending,
															   int pageNumber, 
															   int pageSize, 
															   Long orgId) {
		
		// A page size of zero or less falls back to 10, and a page number below 1 becomes 1, so
		// the offset below is never negative.
		if(pageSize <= 0) {		
			pageSize = 10;
		}
		if (pageNumber < 1) {
			pageNumber = 1;
		}
		// Zero-based offset of the page's first row; for example, page 3 with size 10 starts at
		// row 20.
		int firstRecord = ((pageNumber - 1) * pageSize);
		
		HibernateQueryUtil hibernateQueryUtil = new HibernateQueryUtil();
		Session currentSession = getHibernateTemplate().getSessionFactory().getCurrentSession();
		
		hibernateQueryUtil.setEntityClass(WebServiceAuditImpl.class);
		hibernateQueryUtil.setHibernateSession(currentSession);
		
		// Every report is limited to the given organisation, and each caller criterion is then
		// joined to it with AND.
		hibernateQueryUtil.and("orgId = " + orgId);
		
		//Add the search criteria
		if (criteriaList != null) {
			Iterator<SearchCriterion> iterator = criteriaList.iterator();
			while (iterator.hasNext()) {
				SearchCriterion sc = iterator.next();
				hibernateQueryUtil.and(sc);
			}
		}
		
		// build query to get number of audits
        Query countQuery = hibernateQueryUtil.getCountQuery();
                
        // get number of audits
        Integer size = ((Long) countQuery.uniqueResult()).intValue();
        
        // An offset past the counted rows returns an empty page whose rows are null and whose page
        // count stays -1. An offset equal to the count, such as 20 of 20 rows, continues and
        // fetches an empty list.
        if ((size == null) || (firstRecord > size)) {
            return new WebServiceAuditReportPageImpl();
        } 
         
        // A non-empty sort names the property to order by in the requested direction; otherwise
        // the newest audits come first.
        if (sort != null && !"".equals(sort)) {
        	Order newOrder = null;        	
        	if (isAscending) {
        		newOrder = Order.asc(sort);
        	}
        	else {
        		newOrder = Order.desc(sort);        		
        	}
        	
            hibernateQueryUtil.orderBy(newOrder);
        }
        else {
        	hibernateQueryUtil.orderBy(Order.desc("auditTime")); //default sort
        }
                
        // filter result set
        hibernateQueryUtil.setMaxResults(pageSize);
        // Offset and limit are set only after the count query, so the count covers all matching
        // rows and not just one page.
        hibernateQueryUtil.setFirstResult(firstRecord);

        List<WebServiceAudit> results = (List<WebServiceAudit>) hibernateQueryUtil.list();

        WebServiceAuditReportPage page = new WebServiceAuditReportPageImpl();
            
            
        page.setWebServiceAuditReportRows(results);
        
        int numberOfPages = 0;
        // Rounds the page count up: 25 rows at size 10 give 2 + 1 = 3 pages, while 20 rows give
        // exactly 2.
        if (size % pageSize > 0) {
        	numberOfPages = (size / pageSize) + 1;
        }
        else {
        	numberOfPages = size / pageSize;
        }
            
        page.setNumberOfPages(numberOfPages);  

		return page;
	}
	
	/**
	 * Holds one page of report rows; the page count starts at -1 until the report method sets it.
	 */
	class WebServiceAuditReportPageImpl implements WebServiceAuditReportPage {
		
	    private List<WebServiceAudit> webServiceAuditReportRows;
	    private int numberOfPages = -1;
	    
	    WebServiceAuditReportPageImpl() {
	    	//Do Nothing
	    }

		public int getNumberOfPages() {
			return numberOfPages;
		}

		public void setNumberOfPages(int numberOfPages) {
			this.numberOfPages = numberOfPages;
		}

		public List<WebServiceAudit> getWebServiceAuditReportRows() {
			return webServiceAuditReportRows;
		}

		public void setWebServiceAuditReportRows(
				List<WebServiceAudit> webServiceAuditReportRows) {
			this.webServiceAuditReportRows = webServiceAuditReportRows;
		}
	}

	public void saveOrUpdateWebServiceAudit(WebServiceAudit audit) {
		if (audit == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_WEB_AUDIT));
		}
		
		getHibernateTemplate().saveOrUpdate(audit);
	}

    /**
     * Returns a web service audit.
     */
	public WebServiceAudit getWebServiceAudit(long webServiceAuditId) {
		WebServiceAudit webServiceAudit = (WebServiceAudit)getHibernateTemplate().get(WebServiceAuditImpl.class, new Long(webServiceAuditId));
		
		// A missing audit raises an exception instead of returning null.
		if (webServiceAudit == null) {
			throw new TelviRoUserDoesNotExistException(getLogProxy().logString(LogMessages.INVALID_WEB_AUDIT));
		}
		
		return webServiceAudit;
	}

	public void purgeAudits(Timestamp retention) 
	{
		// Bulk HQL delete that removes every audit whose time is strictly earlier than the
		// retention cutoff, without loading the entities first.
		Query query = getSession().createQuery(PURGE_AUDIT_EVENTS_BY_RETENTION_TIME);
		query.setParameter("retentionTime", retention);
		
		query.executeUpdate();
	}
	
	/**
	 * Log Proxy
	 */
	private LogProxy getLogProxy() {
		return logProxy;
	}

}

/*
 * Reads, writes and purges web service audit records through Hibernate, with paged and sorted
 * report queries. getPageOfWebServiceAudits clamps its paging inputs and builds a
 * HibernateQueryUtil on the current session, filtering by audit type and by any caller criteria.
 * It counts the matches, then fetches one ordered slice and wraps it in the inner report page type
 * with a computed page count. Query text and the property and parameter names are held in static
 * fields that a static initializer fills through the XOR decode helper when the class loads,
 * before any instance method reads them.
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
import org.hibernate.classic.Session;
import org.hibernate.criterion.Order;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * A spring/hibernate 3 implementation of the <code>WebServiceAuditDAO</code>.
 */
public class WebServiceAuditDAOImpl extends HibernateDaoSupport implements WebServiceAuditDAO {

    /**
     * Per-class logger, used only to build the message text for the exceptions thrown on a null
     * audit or a missing record.
     */
    private LogProxy logProxy = new LogProxy(this.getClass());

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.mitebex.apex.dao.WebServiceAuditDAO#getPageOfWebServiceAudits
     * (java.util.List, java.lang.String, boolean, int, int, java.lang.Long)
     */
    @Override
    @SuppressWarnings("unchecked")
    public WebServiceAuditReportPage getPageOfWebServiceAudits(
            List<SearchCriterion> criteria, String orderByColumnName, 
            boolean ascending, int pageNumber,
            int numberOfRowsPerPage, Long auditTypeID) {
        
        // Total match count from the count query; it drives both the range check and the page
        // total.
        Integer numberOfRows;
        List<WebServiceAudit> webServiceAuditReportRows;
        
        
        // First validate method parameters.
        if (numberOfRowsPerPage <= 0) {
            
            // Non-positive page sizes fall back to 10 rows, so the page-count division below never
            // divides by zero.
            numberOfRowsPerPage = 10;
        }
        
        if(pageNumber < 1) {
            
            // Page numbers are 1-based, so anything below 1 becomes the first page and the start
            // index is never negative.
            pageNumber = 1;
        }
        
        // The helper is given the entity class and the session before any clause is added, and the
        // count and list queries are both built from this one configured helper.
        HibernateQueryUtil hqlUtil = new HibernateQueryUtil();
        Session session = this.getHibernateTemplate().getSessionFactory().
                getCurrentSession();
        hqlUtil.setEntityClass(WebServiceAuditImpl.class);   
        hqlUtil.setHibernateSession(session);
        
        // The audit type clause is always applied, so every page and count is limited to the given
        // audit type even when no criteria are passed.
        hqlUtil.and(strings[1] + auditTypeID);
        // Dynamically add any "and" clause components to the query just created.
        if (criteria != null) {
            Iterator<SearchCriterion> it = criteria.iterator();
            while (it.hasNext()) {

                // Each caller criterion is ANDed onto the same filter that the count and the page
                // fetch share, so both see identical rows.
                hqlUtil.and(it.next());
            }
        }
       
        
        // get the total number of rows
        Query countQuery = hqlUtil.getCountQuery();
        // The count comes back as a Long and is narrowed to an int for the page arithmetic.
        numberOfRows = ((Long)countQuery.uniqueResult()).intValue();
        
        // If the required results are within the range allowed.
        int startPageIndex = (pageNumber - 1) * numberOfRowsPerPage;
        // The slice is fetched only if its first row is within the count. With 25 rows and 10 per
        // page, page 3 starts at 20 and is fetched, while page 4 starts at 30 and gets the empty
        // page. A start equal to the count, such as page 3 of 20 rows, passes and fetches an empty
        // list.
        if (numberOfRows != null 
               && startPageIndex <= numberOfRows.intValue()) {

            // does the client want to sort the results?
            if (orderByColumnName == null || "".equals(orderByColumnName)) {
               
                // order by the default column.
                hqlUtil.orderBy(Order.desc(strings[2]));
            } else {

                // if the client does want to sort correctly use the dynamic sort
                // column name and the sort order.
                Order order;

                // A caller-named sort column uses the ascending flag. Without a column name, the
                // default column is always sorted descending and the flag is ignored.
                if (ascending) {

                    order = Order.asc(orderByColumnName);
                } else {

                    order = Order.desc(orderByColumnName);
                }

                // Ordering is added only after the count query has been taken, so it affects just
                // the row fetch.
                hqlUtil.orderBy(order);
            }
            

            // set the maximum number of results that will be picked up by
            // this search.
            hqlUtil.setMaxResults(numberOfRowsPerPage);

            // set the starting row/record index.
            hqlUtil.setFirstResult( (pageNumber - 1) * numberOfRowsPerPage);

            // fetch the requested page of results.
            webServiceAuditReportRows = hqlUtil.list();
            // The page is filled only on this path, so it carries both the rows and a real page
            // count.
            WebServiceAuditReportPageImpl page = 
                new WebServiceAuditReportPageImpl();
            
            page.setWebServiceAuditReportRows(webServiceAuditReportRows);
            // Zero is the remainder threshold: any leftover rows beyond the full pages add one
            // more page.
            int extra = 0;
            // calculate number of possible pages, includes any number of rows left over if any.
            if (numberOfRows % numberOfRowsPerPage > extra) { 
                
                // Rounds the page count up. For example, 25 rows at 10 per page leaves 5 over,
                // giving 25/10 + 1 = 3 pages.
                int numberOfPages = (Integer) (numberOfRows / numberOfRowsPerPage) + 1;
                page.setNumberOfPages(numberOfPages);
                
            } else {
                // Exact fit: 20 rows at 10 per page gives 2 pages, and 0 rows gives 0 pages.
                page.setNumberOfPages(numberOfRows / numberOfRowsPerPage);
            }

            return page;
        } else {

            // An out-of-range request returns a page with null rows and a page count of -1, the
            // constructor default.
            return new WebServiceAuditReportPageImpl();
        }
    }
    
    
    /*
     * (non-Javadoc)
     * 
     * @see com.mitebex.apex.dao.WebServiceAuditDAO#saveOrUpdateWebServiceAudit(com.
     * mitebex.apex.model.WebServiceAudit)
     */
    @Override
    public void saveOrUpdateWebServiceAudit(WebServiceAudit webServiceAudit) {

        // A null audit is rejected with an exception before Hibernate is called.
        if (webServiceAudit == null) {

            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
                    .logString(LogMessages.INVALID_WEB_AUDIT));
        }

        // Hibernate inserts a transient audit and updates one that already has an identifier.
        this.getHibernateTemplate().saveOrUpdate(webServiceAudit);
        
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.mitebex.apex.dao.WebServiceAuditDAO#getWebServiceAudit
     * (long)
     */
    @Override
    public WebServiceAudit getWebServiceAudit(long webServiceAuditID) {

        // Hibernate's get returns null rather than throwing when no row has this identifier, which
        // the check below relies on.
        WebServiceAudit webServiceAudit = (WebServiceAudit) this
        .getHibernateTemplate().get(
                WebServiceAuditImpl.class, 
                webServiceAuditID);

        // A missing record is turned into an exception, so callers never receive null.
        if (webServiceAudit == null) {

            throw new TelviRoUserDoesNotExistException(getLogProxy()
                    .logString(LogMessages.INVALID_WEB_AUDIT));
        }

        return webServiceAudit;
    }

    
    /*
     * (non-Javadoc)
     * 
     * @see com.mitebex.apex.dao.WebServiceAuditDAO#purgeAudits(java.sql.Timestamp)
     */
    @Override
    public void purgeAudits(Timestamp purgeDate) {
        
        StringBuilder stringBuildr;
        // The statement text is the decoded purge constant, used unchanged.
        stringBuildr = new StringBuilder(PURGE_AUDIT_EVENTS_BY_RETENTION_TIME);
            
        Query query = getSession().createQuery(stringBuildr.toString());
        
        // The purge date is bound to the named parameter whose name is held in the first decoded
        // string.
        query.setParameter(
                strings[0],
                purgeDate);
            
        // Runs as a bulk statement, so it works directly in the database rather than loading
        // audits into the session.
        query.executeUpdate();
    }

    
    // /////////////////////////////////////////////////////////////////////////
    // PRIVATE METHODS
    // /////////////////////////////////////////////////////////////////////////

    /* helper methods */
    private LogProxy getLogProxy() {

        // Gives the public methods access to the shared logger.
        return this.logProxy;
    }

    /* XOR-decodes a stored string with a repeating five-value key. */
    private static String decode(String encoded) {

        // Works on a copy of the characters, so the input string itself is not changed.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key for each character depends on its position modulo 5, so the five values
            // repeat across the whole string.
            switch (i % 5) {
                case 0:
                    key = 42;
                    break;
                case 1:
                    key = 43;
                    break;
                case 2:
                    key = 126;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 99;
                    break;
            }
            // XOR with the same key undoes itself, so applying this loop twice returns the
            // original text.
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the pooled canonical instance of the decoded text.
        return new String(chars).intern();
    }

    // /////////////////////////////////////////////////////////////////////////
    //
    // //////////////////////////////     REPORT PAGES     /////////////////////
    //
    // /////////////////////////////////////////////////////////////////////////
    class WebServiceAuditReportPageImpl implements  WebServiceAuditReportPage {
        /**
         * Total page count for the query. It stays -1 unless the DAO sets a real count.
         */
        private int numberOfPages;
        /**
         * Rows for the requested page only. It stays null on a page returned for an out-of-range
         * request.
         */
        private List<WebServiceAudit> webServiceAuditReportRows;

        /**
         * Constructor.
         */
        WebServiceAuditReportPageImpl() {

            // -1 marks a page whose count was never computed, which is kept apart from a real
            // count of 0 for an empty result.
            this.numberOfPages = -1;
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.mitebex.apex.model.reports.WebServiceAuditReportPage#getNumberOfPages()
         */
        @Override
        public int getNumberOfPages() {

            return this.numberOfPages;
        }

        /*
         * (non-Javadoc)
         * 
         * @see com.mitebex.apex.model.reports.WebServiceAuditReportPage
         * #setNumberOfPages(int)
         */
        @Override
        public void setNumberOfPages(int numberOfPages) {

            this.numberOfPages = numberOfPages;
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.mitebex.apex.model.reports.WebServiceAuditReportPage#getWebServiceAuditReportRows()
         */
        @Override
        public List<WebServiceAudit> getWebServiceAuditReportRows() {

            return this.webServiceAuditReportRows;
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * com.mitebex.apex.model.reports.WebServiceAuditReportPage#setWebServiceAuditReportRows(java.util.List)
         */
        @Override
        public void setWebServiceAuditReportRows(List<WebServiceAudit> webServiceAuditReportRows) {

            this.webServiceAuditReportRows = webServiceAuditReportRows;
        }

    }
    
    /**
     * Decoded names in use order: index 0 is the purge date parameter, index 1 prefixes the audit
     * type clause, and index 2 is the default sort property.
     */
    private static final String[] strings;
    /**
     * HQL text executed by purgeAudits.
     */
    private static final String PURGE_AUDIT_EVENTS_BY_RETENTION_TIME;
    
    static {
        // Query text and parameter/property names are kept encoded.
        PURGE_AUDIT_EVENTS_BY_RETENTION_TIME = decode("");
        // All three names are decoded once at class load and shared by every DAO instance.
        strings = new String[] { decode(""), decode(""), decode("") };
    }
}

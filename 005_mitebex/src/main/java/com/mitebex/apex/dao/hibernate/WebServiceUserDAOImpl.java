/*
 * Stores, loads, soft-deletes, lists and authenticates web service users through Spring's
 * HibernateTemplate. getPageOfWebServiceUsers asks getHibernateUtil for a query limited to one
 * organization plus the caller's criteria. It runs that query's count first and then a sorted,
 * paged select, whose rows getWebServiceUsers unpacks into the inner WebServiceUsersPageImpl.
 * Authentication first checks the credentials in preFilterLogin, then finds the user by lowered
 * name and organization id, and compares the stored password with the supplied one after
 * encrypting it with that user's salt.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.WebServiceUserDAO;
import com.mitebex.apex.dao.WebServiceUsersPage;
import com.mitebex.apex.dao.hibernate.util.TelviRoQueryBuilder;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.exceptions.TelviRoBadCredentialsException;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoUserDoesNotExistException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.WebServiceUserImpl;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.PaginationSettings;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.dao.DataAccessException;

public class WebServiceUserDAOImpl extends RecipientSearchDAOImpl implements
        WebServiceUserDAO {

    private LogProxy logProxy = new LogProxy(getClass());

    /**
     * Positional HQL parameters: the first is the login name, lowered so it matches
     * lowerTargetName without regard to case; the second is the organization id.
     * authenticateWebServiceUser binds them in that order.
     */
    private static final String QUERY_AUTHENTICATE_WEB_SERVICE_USER_WITH_ORG =
        " select w from com.mitebex.apex.model.WebServiceUser w "
        + " where w.lowerTargetName = lower(?) "
        + " and w.organization.id = ? ";
    
    /**
     * HibernateTemplate.get returns null for an absent id, so a missing row becomes
     * TelviRoUserDoesNotExistException and this method never returns null.
     */
    @Override
    public WebServiceUser getWebServiceUser(long webServiceUserId) {
        WebServiceUser webServiceUser = (WebServiceUser) getHibernateTemplate()
                .get(WebServiceUserImpl.class, Long.valueOf(webServiceUserId));
        if (webServiceUser == null) {
            throw new TelviRoUserDoesNotExistException(getLogProxy()
                    .logString(LogMessages.INVALID_WEB_SERVICE_USER_ID, new Object[0]));
        }
        return webServiceUser;
    }

    /**
     * Tries to attach the instance to the session and falls back to merge on a
     * DataAccessException. Callers must use the returned object, because after a merge it is the
     * session's copy, not the argument.
     */
    @Override
    public WebServiceUser attachWebServiceUser(WebServiceUser webServiceUser) {
        if (webServiceUser == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
                    .logString(LogMessages.INVALID_WEB_SERVICE_USER_PERSIST, new Object[0]));
        }
        try {
            getHibernateTemplate().saveOrUpdate(webServiceUser);
            return webServiceUser;
        }
        catch (DataAccessException e) {
            // fall back to merge when saveOrUpdate fails
            return mergeWebServiceUser(webServiceUser);
        }
    }

    /**
     * merge copies the argument's state onto the persistent instance and returns that instance;
     * the argument itself stays detached.
     */
    public WebServiceUser mergeWebServiceUser(WebServiceUser unmergedWebServiceUser) {
        WebServiceUser webServiceUser = (WebServiceUser) getHibernateTemplate().merge(unmergedWebServiceUser);
        return webServiceUser;
    }

    @Override
    public void saveOrUpdateWebServiceUser(WebServiceUser webServiceUser) {
        if (webServiceUser == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
                    .logString(LogMessages.INVALID_WEB_SERVICE_USER_PERSIST, new Object[0]));
        }
        getHibernateTemplate().saveOrUpdate(webServiceUser);
    }

    /**
     * Flushes every pending change in the session to the database, then clears the session, which
     * detaches all loaded objects; the argument is not read.
     */
    @Override
    public void persistWebServiceUser(WebServiceUser webServiceUser) {
        getHibernateTemplate().flush();
        getHibernateTemplate().clear();
    }

    /**
     * Soft delete: the row stays and only its deleted flag changes. saveOrUpdate attaches the
     * instance first, so the flag set afterwards is written when the session next flushes.
     */
    @Override
    public void deleteWebServiceUser(WebServiceUser webServiceUser) {
        if (webServiceUser == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy()
                    .logString(LogMessages.INVALID_WEB_SERVICE_USER_REMOVE, new Object[0]));
        }
        getHibernateTemplate().saveOrUpdate(webServiceUser);
        webServiceUser.setIsDeleted(true);
    }

    @Override
    public WebServiceUsersPage getPageOfWebServiceUsers(Person targetUser, Organization org,
            SearchCriteria criteria, String permission, PaginationSettings paginationSettings) {
        
        int pageNumber = paginationSettings.getCurrentPageNumber();
        int pageSize = paginationSettings.getDisplayListSize();
        Comparator comparator = paginationSettings.getComparator();
        String sortDirectionLabel = paginationSettings.getSortDirectionLabel();
        WebServiceUsersPageImpl page = new WebServiceUsersPageImpl();
        // Page numbers start at 1, so page 3 with 20 rows per page starts at record 40.
        int firstRecord = (pageNumber - 1) * pageSize;

        // Passing null for the group criteria limits the query to the organization and the given
        // criteria only.
        HibernateQueryUtil hibernateQueryUtil = getHibernateUtil(org, criteria,
                (SearchCriteria) null);
        hibernateQueryUtil.setIncludeSelect(true);
        hibernateQueryUtil.setSelectDistinct(true);

        Query countQuery = hibernateQueryUtil.getCountQuery();
        Integer size = ((Long) countQuery.uniqueResult()).intValue();

        // clamp an out-of-range start to the total
        if (firstRecord > size) {
            // Example: with 30 matches, page 3 of size 20 gives a start of 40, which is clamped to
            // 30, so the page query returns an empty list instead of failing.
            firstRecord = size;
        }

        // The sort column is chosen by comparator class, not by instance. An unknown comparator
        // falls back to targetName, and a null comparator adds no column.
        List columnsToOrder = new ArrayList();
        if (comparator != null) {

            if (comparator.getClass().equals(WebServiceUserImpl.getTargetNameComparator().getClass())) {
                columnsToOrder.add("targetName");
            }
            else if (comparator.getClass().equals(WebServiceUserImpl.getDescriptionComparator().getClass())) {
                columnsToOrder.add("description");
            }
            else {
                columnsToOrder.add("targetName");
            }
        }

        // Any label other than "REVERSE", including null, sorts ascending; calling equals on the
        // literal keeps a null label from throwing.
        boolean ordering = true;
        if ("REVERSE".equals(sortDirectionLabel)) {
            ordering = false;
        }

        hibernateQueryUtil.orderBy(columnsToOrder, ordering, true);

        Query query = hibernateQueryUtil.getQuery();
        // A page size of zero or less sets no row limit, so every match from firstRecord on is
        // returned and the page count below is 1.
        if (pageSize > 0) {
            query.setMaxResults(pageSize);
        }

        if (firstRecord > 0) {
            query.setFirstResult(firstRecord);
        }

        List webServiceUsers = getWebServiceUsers(query, pageSize);
        page.setWebServiceUsers(webServiceUsers);

        if (pageSize > 0) {
            // Ceiling division: 45 matches at 20 per page give 45 / 20 = 2 plus one for the
            // remainder of 5, so 3 pages.
            int numberOfPages = size / pageSize;
            if (size % pageSize > 0) {
                numberOfPages++;
            }
            page.setNumberOfPages(numberOfPages);
        }
        else {
            page.setNumberOfPages(1);
        }
        page.setTotal(size);
        // The next page number is always the current one plus one, even on the last page; it is
        // not capped by numberOfPages.
        page.setNextPageNumber(pageNumber + 1);

        return page;
    }

    /**
     * When the query declares more than one return type, each row is an Object[] whose first
     * element is the user; otherwise the rows are users and are copied as they are.
     */
    private List<WebServiceUser> getWebServiceUsers(Query query, int pageSize) {
        List webServiceUsers = new ArrayList(pageSize);
        if (query.getReturnTypes().length != 1) {
            List results = query.list();
            for (Object[] objArray : (List<Object[]>)results) {
                webServiceUsers.add((WebServiceUser) objArray[0]);
            }
            return webServiceUsers;
        }
        else {
            List results = query.list();
            webServiceUsers.addAll(results);
            return webServiceUsers;
        }
    }

    /**
     * Requires a non-null org and non-null criteria, since hasCriterion is called on criteria
     * directly. It uses the session factory's current session, so a session must be bound to the
     * calling context. The organization match is always applied, and each criteria set is ANDed
     * only when it holds a criterion.
     */
    @Override
    protected HibernateQueryUtil getHibernateUtil(Organization org,
            SearchCriteria criteria,
            SearchCriteria memberOfGroupCriteria) {
        if (org == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy()
                    .logString(LogMessages.INVALID_ORG, new Object[0]));
        }
        Session currentSession = getHibernateTemplate().getSessionFactory()
                .getCurrentSession();

        SearchCriterion orgCriterion = new BasicSearchCriterionImpl();
        orgCriterion.setSearchFieldName("organization");
        orgCriterion.setOperator(SearchType.EQUALS);
        orgCriterion.setValue(org);
        TelviRoQueryBuilder hibernateQueryUtil = new TelviRoQueryBuilder();
        hibernateQueryUtil.setEntityName("webServiceUser");
        hibernateQueryUtil.setUseAlias(false);
        hibernateQueryUtil.setEntityClass(WebServiceUserImpl.class);
        hibernateQueryUtil.setHibernateSession(currentSession);
        hibernateQueryUtil.and(orgCriterion);
        if (criteria.hasCriterion()) {
            hibernateQueryUtil.and(criteria);
        }
        if (memberOfGroupCriteria != null && memberOfGroupCriteria.hasCriterion()) {
            hibernateQueryUtil.and(memberOfGroupCriteria);
        }
        return hibernateQueryUtil;
    }

    /**
     * Non-static inner class holding one page of users with the total count, the page count and
     * the next page number.
     */
    public class WebServiceUsersPageImpl implements WebServiceUsersPage {

        private List<WebServiceUser> webServiceUsers;
        private int numberOfPages;
        private int total;
        private int nextRecordNumber;

        public WebServiceUsersPageImpl() {
        }

        @Override
        public List<WebServiceUser> getWebServiceUsers() {
            if (webServiceUsers == null) {
                webServiceUsers = new ArrayList<WebServiceUser>();
            }
            return webServiceUsers;
        }

        @Override
        public void setWebServiceUsers(List<WebServiceUser> webServiceUsers) {
            this.webServiceUsers = webServiceUsers;
        }

        public void addWebServiceUsers(Collection<WebServiceUser> webServiceUsers) {
            getWebServiceUsers().addAll(webServiceUsers);
        }

        @Override
        public int getNumberOfPages() {
            return numberOfPages;
        }

        @Override
        public void setNumberOfPages(int numberOfPages) {
            this.numberOfPages = numberOfPages;
        }

        @Override
        public int getTotal() {
            return total;
        }

        @Override
        public void setTotal(int total) {
            this.total = total;
        }

        public int getNextPageNumber() {
            if (nextRecordNumber < 0) {
                return 0;
            }
            else {
                return nextRecordNumber;
            }
        }

        /**
         * A negative value is stored as 0, so the getter's own negative guard never triggers for
         * values set through this method.
         */
        public void setNextPageNumber(int nextRecordNumber) {
            if (nextRecordNumber > -1) {
                this.nextRecordNumber = nextRecordNumber;
            }
            else {
                this.nextRecordNumber = 0;
            }
        }
    }

    private LogProxy getLogProxy() {
        return logProxy;
    }

    /**
     * Delegates with the fixed organization id 1.
     */
    @Override
    public WebServiceUser authenticateWebServiceUser (String user, 
                                        String password) {
        return authenticateWebServiceUser(user, password, 1L);
    }
    
    /**
     * Returns null for an unknown user or a wrong password, and throws
     * TelviRoBadCredentialsException for null or empty credentials. uniqueResult requires that at
     * most one user matches a name within an organization.
     */
    @Override
    public WebServiceUser authenticateWebServiceUser (String user, 
            String password,
            long orgId) {
        preFilterLogin(user, password);
        Query query = getSession().createQuery(QUERY_AUTHENTICATE_WEB_SERVICE_USER_WITH_ORG);
        query.setString(0, user);
        query.setLong(1, orgId);
        WebServiceUser webServiceUser = (WebServiceUser) query.uniqueResult();
        if (webServiceUser == null) {
            return null;
        }
        String storedPassword = webServiceUser.getPassword();
        // The plain password is passed through StringUtility.encrypt with the user's own salt, and
        // the result must equal the stored string exactly; compareTo returns 0 only for equal
        // strings.
        password = StringUtility.encrypt(password, webServiceUser.getSaltBytes());
        if(storedPassword.compareTo(password) != 0) {
            return null;
        }
        return webServiceUser;
    }

    private void preFilterLogin(String user, String password) {
        // The null check comes first so that the length calls below cannot throw a
        // NullPointerException.
        if(user == null || password == null) {
            throw new TelviRoBadCredentialsException(
                    getLogProxy().logString(LogMessages.NULL_CRED, new Object[0]));
        }
        if((user.length() < 1) || (password.length() < 1) ) {
            throw new TelviRoBadCredentialsException(
                    getLogProxy().logString(LogMessages.EMPTY_CRED, new Object[0]));
        }
    }
}

/*
 * Loads, saves, soft-deletes, pages through and authenticates WebServiceUser records with
 * Hibernate, scoping each search to one organization. Paged lookup asks getHibernateUtil for an
 * organization-restricted query builder. It first runs a distinct count, then runs the same
 * builder ordered and windowed, and wraps the rows in the inner WebServiceUsersPageImpl.
 * Authentication rejects null or empty credentials, fetches the user by name and organization, and
 * compares the stored password with the supplied one encrypted using that user's salt. Entity
 * names, field names and some query text are built at class load by passing stored strings through
 * decode.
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
import java.util.Iterator;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.classic.Session;
import org.springframework.dao.DataAccessException;

public class WebServiceUserDAOImpl extends RecipientSearchDAOImpl implements WebServiceUserDAO {

	private LogProxy logProxy = new LogProxy(this.getClass());

	/**
	 * Indexes 0 and 2 are sort field names, index 1 is the sort-direction label that selects
	 * descending order, index 3 is the entity name and index 4 is the organization field name used
	 * by getHibernateUtil.
	 */
	private static final String[] STRINGS = {
		decode(""),
		decode(""),
		decode(""),
		decode(""),
		decode("")
	};

	public WebServiceUserDAOImpl() {
		super();
	}

	/**
	 * Get a WebServiceUser object by id.
	 */
	public WebServiceUser getWebServiceUser(long id) {
		// Hibernate's get returns null when no row has this id, so callers get an exception
		// instead of a null.
		WebServiceUser webServiceUser = (WebServiceUser) getHibernateTemplate().get(WebServiceUserImpl.class, id);
		if (webServiceUser == null) {
			throw new TelviRoUserDoesNotExistException(getLogProxy().logString(LogMessages.INVALID_WEB_SERVICE_USER_ID));
		}
		return webServiceUser;
	}

	/**
	 * Attach a WebServiceUser to the Hibernate session
	 */
	public WebServiceUser attachWebServiceUser(WebServiceUser webServiceUser) {
		if (webServiceUser == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_WEB_SERVICE_USER_PERSIST));
		}
		try {
			getHibernateTemplate().saveOrUpdate(webServiceUser);
			return webServiceUser;
		} catch (DataAccessException e) {
			// fall back to merging when the object cannot be reattached
			return mergeWebServiceUser(webServiceUser);
		}
	}
	/**
	 * Merge returns a managed copy and leaves the argument detached, so callers of
	 * attachWebServiceUser must keep using the returned instance.
	 */
	public WebServiceUser mergeWebServiceUser(WebServiceUser webServiceUser) {
		return getHibernateTemplate().merge(webServiceUser);
	}
	
	/**
	 * Persist a WebServiceUser
	 */
	public void saveOrUpdateWebServiceUser(WebServiceUser webServiceUser) {
		if (webServiceUser == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_WEB_SERVICE_USER_PERSIST));
		}
		getHibernateTemplate().saveOrUpdate(webServiceUser);
	}

	/**
	 * Flush and Clear the session
	 */
	public void persistWebServiceUser(WebServiceUser user) {
		// Flushing must come before clearing, because clear detaches every entity and would drop
		// changes that were not yet written.
		getHibernateTemplate().flush();
		getHibernateTemplate().clear();
	}

	/**
	 * Delete a WebServiceUser
	 */
	public void deleteWebServiceUser(WebServiceUser webServiceUser) {
		if (webServiceUser == null) {
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_WEB_SERVICE_USER_REMOVE));
		}
		// Reattaching first makes the session track the object, so the deleted flag set next is
		// written by dirty checking at the next flush; the row is marked, not removed.
		getHibernateTemplate().saveOrUpdate(webServiceUser);
		webServiceUser.setIsDeleted(true);
	}

	/**
	 * Get a page of WebServiceUsers.
	 */
	public WebServiceUsersPage getPageOfWebServiceUsers(Person requestor, Organization organization, SearchCriteria criteria, String searchText, PaginationSettings pagination) {

		// extract data from PaginationSettings
		int pageNumber = pagination.getCurrentPageNumber();
		int pageSize = pagination.getDisplayListSize();
		Comparator sortBy = pagination.getComparator();
		String order = pagination.getSortDirectionLabel();

		// create return object
		WebServiceUsersPageImpl results = new WebServiceUsersPageImpl();

		// determine the position of the first record in the page
		int start = (pageNumber - 1) * pageSize;

		// retrieve the total number of objects that potentially match the criteria
		HibernateQueryUtil queryUtil = getHibernateUtil(organization, criteria, null);
		queryUtil.setIncludeSelect(true);
		queryUtil.setSelectDistinct(true);
		Query queryTotal = queryUtil.getCountQuery();
		// The count query returns a Long, which is narrowed to int for the page arithmetic.
		Integer total = ((Long) queryTotal.uniqueResult()).intValue();

		// never start beyond the total number of records
		if (start > total) {
			// With total 45, pageSize 10 and pageNumber 7, start would be 60; it is clamped to 45,
			// so the query returns an empty page instead of an out-of-range offset.
			start = total;
		}

		// order the results
		List<String> orderBy = new ArrayList<String>();
		// Any label other than STRINGS[1], including null, sorts ascending.
		boolean ascending = !STRINGS[1].equals(order);

		// Comparators are matched by class, not by instance; a null comparator adds no ordering,
		// and an unrecognised one sorts by the same field as the target-name comparator.
		if (sortBy != null) {
			if (sortBy.getClass().equals(WebServiceUserImpl.getTargetNameComparator().getClass())) {
				orderBy.add(STRINGS[0]);
			} else if (sortBy.getClass().equals(WebServiceUserImpl.getDescriptionComparator().getClass())) {
				orderBy.add(STRINGS[2]);
			} else {
				orderBy.add(STRINGS[0]);
			}
		}

		queryUtil.orderBy(orderBy, ascending, true);
		Query query = queryUtil.getQuery();
		// A page size of 0 or less leaves the result count unlimited.
		if (pageSize > 0) { // retrieving 0 recipients is silly
			query.setMaxResults(pageSize);
		}
		if (start > 0) { // retrieving the 0th record is pointless
			query.setFirstResult(start);
		}

		// convert the results and add them to the return object
		results.setWebServiceUsers(getWebServiceUsers(query, pageSize));

		// set the total number of pages this page is part of
		if (pageSize > 0) {
			// For total 45 and pageSize 10, the division gives 4 and the remainder 5 adds a fifth
			// page; for total 40 it stays at 4.
			int pages = total / pageSize;
			if (total % pageSize > 0) {
				pages++;
			}
			results.setNumberOfPages(pages);
		} else {
			// Without a page size the whole result set counts as one page.
			results.setNumberOfPages(1);
		}
		// set the total number of records
		results.setTotal(total);

		// set the next page number
		results.setNextPageNumber(pageNumber + 1);
		return results;
	}

	private List<WebServiceUser> getWebServiceUsers(Query query, int pageSize) {
		List<WebServiceUser> targets = new ArrayList<WebServiceUser>(pageSize);
		// When the query selects more than one item per row, each row is an Object[] whose first
		// element is the user.
		if (query.getReturnTypes().length == 1) {
			targets.addAll(query.list());
		} else {
			for (Iterator<?> queryIt = query.list().iterator(); queryIt.hasNext();) {
				targets.add((WebServiceUser) ((Object[]) ((Object) queryIt.next()))[0]);
			}
		}
		return targets;
	}

	/**
	 * Create a query builder restricted to the given organization and criteria
	 */
	protected HibernateQueryUtil getHibernateUtil(Organization organization, SearchCriteria criteria, SearchCriteria additionalCriteria) {
		// The caller must also pass a non-null criteria, because hasCriterion is called on it;
		// additionalCriteria may be null.
		if (organization == null) {
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_ORG));
		}

		Session session = getHibernateTemplate().getSessionFactory().getCurrentSession();

		// create the search criteria for organization object
		SearchCriterion orgCriterion = new BasicSearchCriterionImpl();
		orgCriterion.setSearchFieldName(STRINGS[4]);
		orgCriterion.setOperator(SearchType.EQUALS);
		orgCriterion.setValue(organization);

		TelviRoQueryBuilder queryBuilder = new TelviRoQueryBuilder();
		queryBuilder.setEntityName(STRINGS[3]);
		queryBuilder.setUseAlias(false);
		queryBuilder.setEntityClass(WebServiceUserImpl.class);
		queryBuilder.setHibernateSession(session);
		// The organization equality criterion is always added first, so every query from this
		// builder is limited to one organization.
		queryBuilder.and(orgCriterion);
		if (criteria.hasCriterion()) {
			queryBuilder.and(criteria);
		}
		if (additionalCriteria != null && additionalCriteria.hasCriterion()) {
			queryBuilder.and(additionalCriteria);
		}

		return queryBuilder;
	}

	/**
	 * This is a non-static inner class, so each instance keeps a reference to the DAO that created
	 * it.
	 */
	public class WebServiceUsersPageImpl implements WebServiceUsersPage {
		private List<WebServiceUser> webServiceUsers;
		private int total;
		private int numberOfPages;
		private int nextRecordNumber;

		public List<WebServiceUser> getWebServiceUsers() {
			// The list is created on first access, so getWebServiceUsers and addWebServiceUsers
			// never see null.
			if (webServiceUsers == null) {
				webServiceUsers = new ArrayList<WebServiceUser>();
			}
			return webServiceUsers;
		}

		public void setWebServiceUsers(List<WebServiceUser> webServiceUsers) {
			this.webServiceUsers = webServiceUsers;
		}

		public void addWebServiceUsers(Collection<WebServiceUser> webServiceUsers) {
			this.getWebServiceUsers().addAll(webServiceUsers);
		}

		public int getNumberOfPages() {
			return numberOfPages;
		}

		public void setNumberOfPages(int numberOfPages) {
			this.numberOfPages = numberOfPages;
		}

		public int getTotal() {
			return total;
		}

		public void setTotal(int total) {
			this.total = total;
		}

		public int getNextPageNumber() {
			// Negative values are reported as 0, matching the clamp applied in setNextPageNumber.
			if (nextRecordNumber < 0) {
				return 0;
			}
			return nextRecordNumber;
		}

		public void setNextPageNumber(int nextRecordNumber) {
			if (nextRecordNumber > -1) {
				this.nextRecordNumber = nextRecordNumber;
			} else {
				this.nextRecordNumber = 0;
			}
		}
	}

	private LogProxy getLogProxy() {
		return logProxy;
	}

	public WebServiceUser authenticateWebServiceUser(String username, String password) {
		// With no organization given, the lookup uses organization id 1.
		return authenticateWebServiceUser(username, password, 1L);
	}

	private static final String QUERY_AUTHENTICATE_WEB_SERVICE_USER_WITH_ORG = decode("");

	public WebServiceUser authenticateWebServiceUser(String username, String password, long org) {
		
		// Null or empty credentials throw here, while an unknown user or a wrong password returns
		// null further down.
		preFilterLogin(username, password);

		Query q = getSession().createQuery(QUERY_AUTHENTICATE_WEB_SERVICE_USER_WITH_ORG);
		q.setString(0, username);
		q.setLong(1, org);
		// The positional parameters are the username at 0 and the organization id at 1, and
		// uniqueResult fails if more than one row matches.
		WebServiceUser webServiceUser = (WebServiceUser) q.uniqueResult();

		// The "user object" is null when the user is not defined
		if (webServiceUser == null) {
			return null;
		}

		// Check the password
		if (webServiceUser.getPassword().compareTo(StringUtility.encrypt(password, webServiceUser.getSaltBytes())) != 0) {
			return null;
		}

		return webServiceUser;

	}
	
	/**
	 * The name matches case-insensitively because it is lower-cased and compared with the stored
	 * lowerTargetName.
	 */
	private static final String QUERY_WEB_SERVICE_USER_WITH_ORG_AND_TARGET_NAME = " select w from com.mitebex.apex.model.WebServiceUser w  where w.organization.id = :orgId  and w.lowerTargetName = lower(:user) ";

	public WebServiceUser retrieveWebServiceUser(String user) {
		return retrieveWebServiceUser(user, 1L);
	}

	public WebServiceUser retrieveWebServiceUser(String user, long orgId) {
		org.hibernate.Session session = getSession();
		Query query = session.createQuery(QUERY_WEB_SERVICE_USER_WITH_ORG_AND_TARGET_NAME);
		// The filter stays enabled on this session after the method returns, so later queries on
		// the same session also apply it.
		session.enableFilter("ExcludeDeletedRecipients");
		query.setParameter("user", user);
		query.setParameter("orgId", orgId);
		return (WebServiceUser) query.uniqueResult();
	}

	private void preFilterLogin(String username, String password) {
		if (username == null || password == null) {
			throw new TelviRoBadCredentialsException(getLogProxy().logString(LogMessages.NULL_CRED));
		}
		if (username.length() < 1 || password.length() < 1) {
			throw new TelviRoBadCredentialsException(getLogProxy().logString(LogMessages.EMPTY_CRED));
		}
	}

	// the stored strings are masked with a repeating XOR key
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		// A one-character input gets an extra XOR with 0x12 before the positional pass, so for it
		// the two XORs at position 0 cancel.
		if (chars.length == 1) {
			chars[0] ^= 0x12;
		}
		return decode(chars);
	}

	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles with period five by position, and positions 0 and 4 share the same
			// key.
			switch (i % 5) {
				case 0:
					key = 18;
					break;
				case 1:
					key = 67;
					break;
				case 2:
					key = 44;
					break;
				case 3:
					key = 95;
					break;
				default:
					key = 18;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// The result is interned, so equal decoded strings share one instance.
		return new String(chars).intern();
	}

}

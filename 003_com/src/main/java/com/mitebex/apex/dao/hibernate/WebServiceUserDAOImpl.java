/*
 * Stores, loads, pages and authenticates web service users through Hibernate, always scoped to one
 * organization. Lookups by id or by lower-cased target name run as plain queries. The paging
 * method builds a criteria query with an organization filter, counts its matches, adds ordering
 * and a result window, and wraps the rows in the inner page type. Authentication validates the
 * credentials, loads the user by name within an organization, then compares the stored password
 * with the supplied one encrypted using that user's salt. Persisting is split into attach or save
 * calls followed by a separate flush-and-clear call.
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

/**
 * @see WebServiceUserDAO 
 */
public class WebServiceUserDAOImpl extends RecipientSearchDAOImpl implements WebServiceUserDAO
   {
   /**
    * Organization id used by the authenticate and retrieve overloads that take no organization.
    */
   private long DEFAULT_ORG_ID = 1;
   private LogProxy logProxy = new LogProxy(this.getClass());
   /**
    * Target name that gets its own password check branch in authenticateWebServiceUser.
    */
   public static final String MOBILE_USER_ID = "MOBILE_USER";
   private static final String QUERY_WEB_SERVICE_USERS = " select w from com.mitebex.apex.model.WebServiceUser w ";
   private static final String QUERY_WEB_SERVICE_USERS_WITH_ORG = " select w from com.mitebex.apex.model.WebServiceUser w  where w.organization.id = :orgId ";
   /**
    * The name is matched case-insensitively, because the stored lower-case name is compared with
    * the lower-cased parameter.
    */
   private static final String QUERY_WEB_SERVICE_USER_WITH_ORG_AND_TARGET_NAME = " select w from com.mitebex.apex.model.WebServiceUser w  where w.organization.id = :orgId  and w.lowerTargetName = lower(:user) ";

   @SuppressWarnings ("unchecked")
   public List<WebServiceUser> getWebServiceUsers(Organization org)
      {
      // Returns every user of the organization, because no deleted-record filter is enabled here.
      Query query = getSession().createQuery(QUERY_WEB_SERVICE_USERS_WITH_ORG);
      query.setParameter("orgId", org.getId());

      return query.list();
      }

   public WebServiceUser getWebServiceUser(long webServiceUserId)
      {
      // Hibernate's get returns null for an unknown id, which is turned into an exception, so
      // callers never receive null.
      WebServiceUser webServiceUser = (WebServiceUser)getHibernateTemplate().get(WebServiceUserImpl.class, webServiceUserId);
      if (webServiceUser == null)
         {
         throw new TelviRoUserDoesNotExistException(getLogProxy().logString(LogMessages.INVALID_WEB_SERVICE_USER_ID));
         }

      return webServiceUser;
      }

   public WebServiceUser attachWebServiceUser(WebServiceUser webServiceUser)
      {
      if (webServiceUser == null)
         {
         throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_WEB_SERVICE_USER_PERSIST));
         }
      try
         {
         // saveOrUpdate fails when the session already holds another instance with the same id.
         getHibernateTemplate().saveOrUpdate(webServiceUser);
         }
      catch (DataAccessException dae)
         {
         // In that case merge copies the state onto the session's instance, so callers must use
         // the returned object, not the one they passed in.
         webServiceUser = mergeWebServiceUser(webServiceUser);
         }
      return webServiceUser;
      }

   public WebServiceUser mergeWebServiceUser(WebServiceUser unmergedWebServiceUser)
      {
      return (WebServiceUser)getHibernateTemplate().merge(unmergedWebServiceUser);
      }

   public void saveOrUpdateWebServiceUser(WebServiceUser webServiceUser)
      {
      if (webServiceUser == null)
         {
         throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_WEB_SERVICE_USER_PERSIST));
         }
      getHibernateTemplate().saveOrUpdate(webServiceUser);
      }

   public void persistWebServiceUser(WebServiceUser webServiceUser)
      {
      // Writes every pending change in the session, not only the given user, and then detaches all
      // loaded entities.
      getHibernateTemplate().flush();
      getHibernateTemplate().clear();
      }

   public void deleteWebServiceUser(WebServiceUser webServiceUser)
      {
      if (webServiceUser == null)
         {
         throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_WEB_SERVICE_USER_REMOVE));
         }
      // Soft delete: reattaching first makes the flag change below a tracked change, which is
      // written on the next flush.
      getHibernateTemplate().saveOrUpdate(webServiceUser);
      webServiceUser.setIsDeleted(true);
      }

   public WebServiceUsersPage getPageOfWebServiceUsers(Person targetUser, Organization org, SearchCriteria criteria, String permission, PaginationSettings paginationSettings)
      {
      int pageNumber = paginationSettings.getCurrentPageNumber();
      int pageSize   = paginationSettings.getDisplayListSize();
      Comparator comparator = paginationSettings.getComparator();
      String sortDirectionLabel = paginationSettings.getSortDirectionLabel();
      WebServiceUsersPageImpl page = new WebServiceUsersPageImpl();
      // Zero-based offset, e.g. page 3 with size 10 starts at record 20.
      int firstRecord = (pageNumber - 1) * pageSize;
      HibernateQueryUtil hibernateQueryUtil = getHibernateUtil(org, criteria, null);
      hibernateQueryUtil.setIncludeSelect(true);
      hibernateQueryUtil.setSelectDistinct(true);
      Query countQuery = hibernateQueryUtil.getCountQuery();
      // The total is counted before the ordering and result window are applied, so it covers every
      // match.
      Integer size = ((Long)countQuery.uniqueResult()).intValue();
      if (firstRecord > size.intValue())
         {
         // Clamping past-the-end offsets, e.g. page 5 of size 10 with 25 matches gives 25, yields
         // an empty list, not an error.
         firstRecord = size.intValue();
         }
      List<String> columnsToOrder = new ArrayList<String>();
      // With no comparator the list is left empty, so no ORDER BY column is added.
      if (comparator != null)
         {
         // The description comparator sorts by description; any other comparator sorts by targetName.
         if (comparator.getClass().equals(WebServiceUserImpl.getTargetNameComparator().getClass()))
            {
            columnsToOrder.add("targetName");
            }
         else if (comparator.getClass().equals(WebServiceUserImpl.getDescriptionComparator().getClass()))
            {
            columnsToOrder.add("description");
            }
         else
            {
            columnsToOrder.add("targetName");
            }
         }
      // Ascending unless the label is exactly "REVERSE".
      boolean order = true;
      if ("REVERSE".equals(sortDirectionLabel))
         {
         order = false;
         }
      hibernateQueryUtil.orderBy(columnsToOrder, order, true);
      Query query = hibernateQueryUtil.getQuery();
      // A page size of zero or less means no row limit.
      if (pageSize > 0)
         {
         query.setMaxResults(pageSize);
         }
      if (firstRecord > 0)
         {
         query.setFirstResult(firstRecord);
         }
      List<WebServiceUser> webServiceUsers = getWebServiceUsers(query, pageSize);
      page.setWebServiceUsers(webServiceUsers);
      if (pageSize > 0)
         {
         // Rounds up, e.g. 25 matches with size 10 gives 2 plus 1 for the remainder, so 3 pages.
         int numberOfPages = size.intValue() / pageSize;
         if (size.intValue() % pageSize > 0)
            {
            numberOfPages++;
            }
         page.setNumberOfPages(numberOfPages);
         }
      else
         {
         page.setNumberOfPages(1);
         }
      page.setTotal(size.intValue());
      // Set even on the last page, so callers must check it against the page count.
      page.setNextPageNumber(pageNumber + 1);
      return page;
      }

   private List<WebServiceUser> getWebServiceUsers(Query query, int pageSize)
      {
      // The page size only sets the initial capacity, and a negative value makes the ArrayList
      // constructor throw.
      List<WebServiceUser> webServiceUsers = new ArrayList<WebServiceUser>(pageSize);
      // A select with more than one return type yields rows of Object arrays, and the user entity
      // is taken from the first column.
      if (query.getReturnTypes().length == 1)
         {
         List<WebServiceUser> results = query.list();
         webServiceUsers.addAll(results);
         }
      else
         {
         List<Object[]> results = query.list();
         for (Object[] objArray : results)
            {
            webServiceUsers.add((WebServiceUser)objArray[0]);
            }
         }
      return webServiceUsers;
      }

	protected HibernateQueryUtil getHibernateUtil(Organization org, SearchCriteria criteria, SearchCriteria memberOfGroupCriteria)
	   {
		if (org == null)
		   {
	      // An organization is required because every result is restricted to it.
	      throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_ORG));
		   }

	   // getCurrentSession needs a session already bound to the running context.
	   Session currentSession = getHibernateTemplate().getSessionFactory().getCurrentSession();

		// Search using that organization.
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

		// criteria must be non-null, while memberOfGroupCriteria may be null.
		if (criteria.hasCriterion())
		   {
		   hibernateQueryUtil.and(criteria);
		   }

		if (memberOfGroupCriteria != null && memberOfGroupCriteria.hasCriterion())
		   {
		   hibernateQueryUtil.and(memberOfGroupCriteria);
		   }
		return hibernateQueryUtil;
	   }

	/**
	 * Holds one page of results plus the totals the paging method computed.
	 */
	public class WebServiceUsersPageImpl implements WebServiceUsersPage
	   {

	   private List<WebServiceUser> webServiceUsers;
	   private int numberOfPages;
	   private int total;
	   private int nextRecordNumber;

	   public List<WebServiceUser> getWebServiceUsers()
	      {
	      // Created lazily so getWebServiceUsers and addWebServiceUsers never see null.
	      if (webServiceUsers == null)
	         {
	         webServiceUsers = new ArrayList<WebServiceUser>();
	         }
	      return webServiceUsers;
	      }

	   public void setWebServiceUsers(List<WebServiceUser> webServiceUsers)
	      {
	      this.webServiceUsers = webServiceUsers;
	      }

	   public void addWebServiceUsers(Collection<WebServiceUser> webServiceUsers)
	      {
	      getWebServiceUsers().addAll(webServiceUsers);
	      }

	   public int getNumberOfPages()
	      {
	      return numberOfPages;
	      }

	   public void setNumberOfPages(int numberOfPages)
	      {
	      this.numberOfPages = numberOfPages;
	      }

	   public int getTotal()
	      {
	      return total;
	      }

	   public void setTotal(int total)
	      {
	      this.total = total;
	      }

	   public int getNextPageNumber()
	      {
	      if (nextRecordNumber < 0)
	         {
	         return 0;
	         }
	      return nextRecordNumber;
		   }

	   public void setNextPageNumber(int nextRecordNumber)
	      {
	      // Negative values are stored as 0, so the getter never returns a negative page number.
	      if (nextRecordNumber > -1)
	         {
	         this.nextRecordNumber = nextRecordNumber;
	         }
	      else
	         {
	         this.nextRecordNumber = 0;
	         }
	      }
	   }


	
 	private LogProxy getLogProxy()
 	   {
	   return logProxy;
	   }
	
 	public WebServiceUser authenticateWebServiceUser(String user, String password)
 	   {
 	   return authenticateWebServiceUser(user, password, DEFAULT_ORG_ID);
 	   }
 	
 	public WebServiceUser authenticateWebServiceUser(String user, String password, long orgId)
	   {
 	   // Throws on null or empty user or password before any database access.
 	   preFilterLogin(user, password);
 	   WebServiceUser webServiceUser = retrieveWebServiceUser(user, orgId);
		// An unknown user gives null rather than an exception, just like a wrong password.
		if(webServiceUser == null)
		   return null;
		// Check for MOBILE_USER login.
 	   String storedPassword = webServiceUser.getPassword();
 	   // The mobile user matches when its stored password equals the supplied password encrypted
 	   // with the same salt.
 	   if(user.equals(MOBILE_USER_ID) && storedPassword.equals(StringUtility.encrypt(password, webServiceUser.getSaltBytes())))
 	      {
 	      return webServiceUser;
 	      }

		// Encrypt the supplied password with the user's salt and compare it to the stored one
		password = StringUtility.encrypt(password, webServiceUser.getSaltBytes());	  
		// Any difference between the encrypted strings rejects the login.
		if(storedPassword.compareTo(password) != 0)
		   return null;
		
		return webServiceUser;
	   }

 	public WebServiceUser retrieveWebServiceUser(String user)
 	   {
		return retrieveWebServiceUser(user, DEFAULT_ORG_ID);
		}
 	
 	public WebServiceUser retrieveWebServiceUser(String user, long orgId)
 	   {
		Session session = getSession();
		Query query = session.createQuery(QUERY_WEB_SERVICE_USER_WITH_ORG_AND_TARGET_NAME);
		// Enabled on the whole session, so deleted users are excluded from this and later queries
		// in that session.
		session.enableFilter("ExcludeDeletedRecipients");
		query.setParameter("user", user);
		query.setParameter("orgId", orgId);

		// Returns null when nothing matches, and Hibernate throws if more than one row matches.
		return (WebServiceUser)query.uniqueResult();
	   }
 	
 	private void preFilterLogin(String user, String password)
 	   {
 	   if(user == null || password == null)
 	      {
 	      throw new TelviRoBadCredentialsException(getLogProxy().logString(LogMessages.NULL_CRED));
 	      }
 	   // Both values must contain at least one character.
 	   if(user.length() < 1 || password.length() < 1)
 	      {
 	      throw new TelviRoBadCredentialsException(getLogProxy().logString(LogMessages.EMPTY_CRED));
 	      }
 	   }
   }

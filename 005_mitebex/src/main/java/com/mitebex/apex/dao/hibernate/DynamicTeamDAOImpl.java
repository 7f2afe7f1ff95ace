/*
 * Stores, loads, flags as deleted and searches dynamic teams through Spring's HibernateTemplate
 * and the current Hibernate session. Simple lookups run fixed HQL strings, while filterDynamicTeam
 * and getPageofDynamicTeams build queries with HibernateQueryUtil, both starting from an
 * organization match. Removal first reattaches a team, then has the injected subscription, team
 * template and scenario DAOs drop their references before the team is flagged. The paging method
 * narrows results by the caller's administrative groups and supervised teams, runs a count query
 * and then an ordered, windowed query, and returns both results in an inner page object.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.DynamicTeamDAO;
import com.mitebex.apex.dao.DynamicTeamPage;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.ScenarioDAO;
import com.mitebex.apex.dao.SubscriptionDAO;
import com.mitebex.apex.dao.TeamTemplateDAO;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.DynamicTeamImpl;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.orm.hibernate3.HibernateSystemException;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class DynamicTeamDAOImpl extends HibernateDaoSupport implements DynamicTeamDAO {

	/**
	 * Per-instance logger; getLogProxy uses it to build the messages carried by the
	 * invalid-argument and invalid-organization exceptions.
	 */
	private LogProxy logProxy = new LogProxy(getClass());

	/**
	 * Positional HQL; getDynamicTeams(Organization) binds the organization to the single ?
	 * parameter, and getDynamicTeamMemberships reaches it through that method.
	 */
	private static final String QUERY_DYNAMIC_TEAM_BY_ORG = "from com.mitebex.apex.model.DynamicTeamImpl dynamicTeam where dynamicTeam.organization = ?";
	/**
	 * Named-list HQL for an id IN clause; callers must bind a non-empty :ids list, which
	 * getDynamicTeams(Collection) ensures by skipping the query when no ids are given.
	 */
	private static final String QUERY_DYNAMIC_TEAMS_BY_IDS = "from com.mitebex.apex.model.DynamicTeamImpl as dynamicTeam where dynamicTeam.id in (:ids)";

	// The DAO dependencies
	private SubscriptionDAO subscriptionDAO;
	private TeamTemplateDAO teamTemplateDAO;
	private ScenarioDAO scenarioDAO;

	/**
	 * Static join point describing attachDynamicTeam, passed with a caught exception to the
	 * exception logging aspect so the log entry names this method.
	 */
	private static final JoinPoint.EnclosingStaticPart attachDynamicTeamJoinPoint;

	// Join point metadata handed to the exception logging aspect
	static {
		try {
			// Built once at class load; Class.forName can throw a checked ClassNotFoundException,
			// and any failure here is rethrown unchanged through rethrow, so class initialization
			// fails.
			Factory factory = new Factory("DynamicTeamDAOImpl.java",
					Class.forName("com.mitebex.apex.dao.hibernate.DynamicTeamDAOImpl"));
			attachDynamicTeamJoinPoint = factory.makeESJP("method-execution",
					factory.makeMethodSig("1", "attachDynamicTeam",
					"com.mitebex.apex.dao.hibernate.DynamicTeamDAOImpl",
					"com.mitebex.apex.model.DynamicTeam:", "team:", "", "com.mitebex.apex.model.DynamicTeam"),
					67);
		}
		catch (Throwable t) {
			throw rethrow(t);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.dao.DynamicTeamDAO#attachDynamicTeam(com.mitebex.apex.model.DynamicTeam)
	 */
	@Override
	public DynamicTeam attachDynamicTeam(DynamicTeam team) {
		try {
			// saveOrUpdate reattaches the given instance; when Hibernate rejects that, the
			// exception is logged and merge returns a session-managed copy instead. Callers must
			// use the returned team, because on the merge path the instance they passed stays
			// detached.
			getHibernateTemplate().saveOrUpdate(team);
		}
		catch (HibernateSystemException e) {
			// If saveOrUpdate fails, log it and merge the object instead.
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, attachDynamicTeamJoinPoint);
			team = (DynamicTeam) getHibernateTemplate().merge(team);
		}
		return team;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.dao.DynamicTeamDAO#persistDynamicTeam(com.mitebex.apex.model.DynamicTeam)
	 */
	@Override
	public void persistDynamicTeam(DynamicTeam team) {
		// Flush writes every pending change in the session, then clear detaches all loaded
		// entities, so objects read earlier in this session must be reattached or merged before
		// further lazy access or updates.
		getHibernateTemplate().flush();
		getHibernateTemplate().clear();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.dao.DynamicTeamDAO#getDynamicTeam(long)
	 */
	@Override
	public DynamicTeam getDynamicTeam(long id) {
		// get returns null when no row has this id rather than throwing, so callers must check the
		// result.
		return (DynamicTeam) getHibernateTemplate().get(DynamicTeamImpl.class, new Long(id));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.dao.DynamicTeamDAO#mergeDynamicTeam(com.mitebex.apex.model.DynamicTeam)
	 */
	@Override
	public DynamicTeam mergeDynamicTeam(DynamicTeam unmergedTeam) {
		// Copies the given state onto the managed instance with the same identity and returns that
		// managed one; the argument itself is not attached.
		return (DynamicTeam) getHibernateTemplate().merge(unmergedTeam);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.dao.DynamicTeamDAO#deleteDynamicTeam(com.mitebex.apex.model.DynamicTeam)
	 */
	@Override
	public void deleteDynamicTeam(DynamicTeam team) {
		// A null team is rejected before any other DAO is called.
		if (team == null) {
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_REMOVE_DTEAM));
		}

		// Reattaching first means the team is bound to the session, so the flag set at the end is
		// picked up when the session flushes.
		getHibernateTemplate().saveOrUpdate(team);

		// Remove this team from the subscriptions
		getSubscriptionDAO().removeRecipientFromSubscriptions(team);

		// Then remove references from team templates
		getTeamTemplateDAO().removeRecipientFromTeamTemplates(team);

		// Then remove references from scenarios
		getScenarioDAO().removeRecipientFromScenario(team);

		// The row is kept and only flagged, and only after all three reference removals succeed;
		// if any of them throws, the flag is never set.
		team.setIsDeleted(true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.dao.DynamicTeamDAO#saveOrUpdateDynamicTeam(com.mitebex.apex.model.DynamicTeam)
	 */
	@Override
	public void saveOrUpdateDynamicTeam(DynamicTeam team) {
		if (team == null) {
			// Null is rejected; any other team is inserted if new or updated if detached by
			// saveOrUpdate.
			throw new TelviRoInvalidArgumentException("Cannot persist a NULL team");
		}
		getHibernateTemplate().saveOrUpdate(team);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.dao.DynamicTeamDAO#getDynamicTeams(com.mitebex.apex.model.location.Organization)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Collection<DynamicTeam> getDynamicTeams(Organization org) {
		// Binds org to the query's only positional parameter and returns the raw result list as
		// teams.
		return getHibernateTemplate().find(QUERY_DYNAMIC_TEAM_BY_ORG, org);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.dao.DynamicTeamDAO#getDynamicTeamMemberships(com.mitebex.apex.model.Person)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Collection<DynamicTeam> getDynamicTeamMemberships(Person p) {
		// Loads all teams of the person's organization and keeps those whose hasMember accepts p,
		// so the cost grows with the organization's team count; p must not be null. Example: five
		// teams, two containing p, yield those two in query order.
		Collection<DynamicTeam> results = new ArrayList<DynamicTeam>();
		Collection<DynamicTeam> allTeams = getDynamicTeams(p.getOrganization());

		for (DynamicTeam t : allTeams) {
			if (t.hasMember(p)) {
				results.add(t);
			}
		}
		return results;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.dao.DynamicTeamDAO#filterDynamicTeam(com.mitebex.apex.model.location.Organization, com.mitebex.apex.model.search.SearchCriteria)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<DynamicTeam> filterDynamicTeam(Organization org, SearchCriteria criteria) {
		// A null organization is rejected before any query is built; criteria must not be null
		// either, since hasCriterion is called on it without a check.
		if (org == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_ORG));
		}

		Session currentSession = getHibernateTemplate().getSessionFactory().getCurrentSession();
		HibernateQueryUtil hibernateQueryUtil = new HibernateQueryUtil();
		hibernateQueryUtil.setEntityClass(DynamicTeamImpl.class);
		hibernateQueryUtil.setHibernateSession(currentSession);

		// The organization equality criterion is always ANDed in first, so caller criteria can
		// only narrow results within org.
		SearchCriterion orgCriterion = new BasicSearchCriterionImpl();
		orgCriterion.setSearchFieldName("organization");
		orgCriterion.setOperator(SearchType.EQUALS);
		orgCriterion.setValue(org);
		hibernateQueryUtil.and(orgCriterion);

		if (criteria.hasCriterion()) {
			hibernateQueryUtil.and(criteria);
		}

		return hibernateQueryUtil.list();
	}

	/**
	 * Non-static inner result holder for getPageofDynamicTeams: one page of teams plus the total
	 * row count, page count and next page number.
	 */
	public class DynamicTeamPageImpl implements DynamicTeamPage {

		private List<DynamicTeam> dynamicTeams;

		private int numberOfPages;
		private int total;
		private int nextRecordNumber;

		@Override
		public List<DynamicTeam> getDynamicTeams() {
			// Never returns null; a page whose list was never set, such as a count-only page,
			// yields a new empty list.
			if (dynamicTeams == null) {
				dynamicTeams = new ArrayList<DynamicTeam>();
			}
			return dynamicTeams;
		}

		@Override
		public void setDynamicTeams(List<DynamicTeam> dynamicTeams) {
			this.dynamicTeams = dynamicTeams;
		}

		public int getNextPageNumber() {
			// Negative stored values read as 0.
			if (nextRecordNumber < 0) {
				return 0;
			}

			return nextRecordNumber;
		}

		public void setNextPageNumber(int nextRecordNumber) {
			// Negative input is stored as 0, e.g. -3 becomes 0 while 4 is kept.
			if (nextRecordNumber > -1) {
				this.nextRecordNumber = nextRecordNumber;
			}
			else {
				this.nextRecordNumber = 0;
			}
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

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.dao.DynamicTeamDAO#getPageofDynamicTeams(com.mitebex.apex.model.Person, com.mitebex.apex.model.location.Organization, com.mitebex.apex.model.search.SearchCriteria, java.util.Collection, int, int, java.util.Comparator, java.lang.String, boolean)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public DynamicTeamPage getPageofDynamicTeams(Person targetUser, Organization org, SearchCriteria initialCriteria,
			Collection<String> excludedDynamicTeamIds, int pageNumber, int pageSize, Comparator<DynamicTeam> comparator, String sortDirectionLabel,
			boolean countOnly) {

		try {
			// Everything runs inside try so the exclusion filter enabled below is turned off in
			// finally, even on a count-only return or an exception.
			DynamicTeamPageImpl page = new DynamicTeamPageImpl();

			// Copies the user's administrative groups into a set, dropping duplicates; it is bound
			// as :targetRoles, and its emptiness chooses between the role clause and 1 = 0.
			Collection<Object> targetAdminRoles = new HashSet<Object>(128);
			targetAdminRoles.addAll(targetUser.getAdministrativeGroups());

			// Zero-based offset of the first row, e.g. page 3 with 20 per page gives (3 - 1) * 20
			// = 40; page 1 or lower gives 0 or less, which is never passed to the query.
			int firstRecord = (pageNumber - 1) * pageSize;

			Session currentSession = getHibernateTemplate().getSessionFactory().getCurrentSession();
			HibernateQueryUtil hibernateQueryUtil = new HibernateQueryUtil();

			hibernateQueryUtil.setEntityName("dynamicTeam");
			hibernateQueryUtil.setUseAlias(false);
			hibernateQueryUtil.setEntityClass(DynamicTeamImpl.class);
			hibernateQueryUtil.setHibernateSession(currentSession);
			hibernateQueryUtil.setIncludeSelect(true);

			SearchCriterion orgCriterion = new BasicSearchCriterionImpl();
			orgCriterion.setSearchFieldName("organization");
			orgCriterion.setOperator(SearchType.EQUALS);
			orgCriterion.setValue(org);
			hibernateQueryUtil.and(orgCriterion);

			if (initialCriteria != null && initialCriteria.hasCriterion()) {
				hibernateQueryUtil.and(initialCriteria);
			}
			
			// Ids must be numeric strings, or getLongIds throws NumberFormatException before any
			// query runs; with null or empty ids the filter stays off.
			if ((null != excludedDynamicTeamIds) && (!excludedDynamicTeamIds.isEmpty())) {
				// filter results that match these IDs
				getSession().enableFilter("ExcludeRecipientsByIdFilter")
						.setParameterList("excludedIds", getLongIds(excludedDynamicTeamIds));
			}

			/*
			 * Users without admin rights only see the Teams observed by their
			 * administrative groups, plus the Teams they supervise
			 */
			if( !targetUser.isCompanyAdmin() && 
				!targetUser.isSuperAdmin() && 
				!targetUser.isSupportUser() && 
				targetUser.getDynamicTeamsSupervised().isEmpty() ) {
				// this user supervises no Teams, so only the observer restriction applies
				hibernateQueryUtil.and(" exists ("  +
						" from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag " + 
						" where ag = any elements(dynamicTeam.observers) and " + (targetAdminRoles.isEmpty() ? "1 = 0)" : "ag in (:targetRoles))"));
			} else if( !targetUser.isCompanyAdmin() && 
					   !targetUser.isSuperAdmin() && 
					   !targetUser.isSupportUser() ) {
				
				// The users with admin roles should have access to all the teams, but if none of them means we need to apply the supervisor 
				// filter
				hibernateQueryUtil.and(" exists ("  +
						" from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag " + 
						" where ag = any elements(dynamicTeam.observers) and " + (targetAdminRoles.isEmpty() ? "1 = 0" : "ag in (:targetRoles)") + ") or " + 

						" exists ( from com.mitebex.apex.model.Person as p1 " + 
						" where p1 = :targetUser and dynamicTeam in elements(p1.dynamicTeamsSupervised)" + 
						" )"
						);				
			}

			// The builder now holds the organization match, any caller criteria, and, for users
			// who are not company admin, super admin or support user, a visibility clause; a
			// non-admin with no groups who supervises nothing therefore matches no teams.
			Query query;

			// Create the count query first
			query = hibernateQueryUtil.getCountQuery();
			// Each query object needs its own bindings, and the conditions mirror how the clause
			// was built: :targetRoles appears only when groups exist and :targetUser only when the
			// user supervises teams, while admins have neither.
			if( !targetUser.isCompanyAdmin() && 
				!targetUser.isSuperAdmin() && 
				!targetUser.isSupportUser()) {
				if (!targetAdminRoles.isEmpty()) {
					query.setParameterList("targetRoles", targetAdminRoles);
				}
				if (false == targetUser.getDynamicTeamsSupervised().isEmpty()) {
					query.setParameter("targetUser", targetUser);
				}
			}
			// The count comes back as a Long and is narrowed to int; orderBy is only called after
			// this query is created.
			Integer size = ((Long)query.uniqueResult()).intValue();
			
			
			

			/*
			 * If this call is just count and not actual results then return
			 * right away
			 */
			if (countOnly) {
				// A count-only page carries just the total; its page count and next page number
				// stay 0.
				page.setTotal(size.intValue());
				return page;
			}

			// A page past the end starts at the total, e.g. page 9 at 20 per page over 45 rows
			// asks for offset 160, clamped to 45, which returns no rows.
			if (firstRecord > size.intValue()) {
				firstRecord = size.intValue();
			}
			
			List<String> columnsToOrder = new ArrayList<String>();
			// Results are ordered by targetName alone.
			columnsToOrder.add("targetName");

			boolean order = true;
			if (!StringUtility.isEmptyString(sortDirectionLabel)) {
				// FOR DEFAULT (null) AND FORWARD (label), the order variable
				// will remain true
				if (sortDirectionLabel.equals("REVERSE")) {
					// Only the exact, case-sensitive label REVERSE clears the flag; null, empty,
					// FORWARD or any other text keeps it true.
					order = false;
				}
			}

			hibernateQueryUtil.orderBy(columnsToOrder, order, true);

			// Change the query and prepare the paginated non-count version
			query = hibernateQueryUtil.getQuery();
			if( !targetUser.isCompanyAdmin() && 
				!targetUser.isSuperAdmin() && 
				!targetUser.isSupportUser()) {
				if (!targetAdminRoles.isEmpty()) {
					query.setParameterList("targetRoles", targetAdminRoles);
				}
				if (false == targetUser.getDynamicTeamsSupervised().isEmpty()) {
					query.setParameter("targetUser", targetUser);
				}
 			}
			// A page size of zero or less leaves the row count unlimited.
			if (pageSize > 0) {
				query.setMaxResults(pageSize);
			}

			// An offset of zero or below, from page 1 or lower, is not set, so such pages start at
			// the first row.
			if (firstRecord > 0) {
				query.setFirstResult(firstRecord);
			}

			// Work around, because our query still returns two values, but
			// just for ordering.
			List objects = query.list();
			// Sized to the row count; receives element 0 of each Object[] row.
			List dynamicTeams = new ArrayList(objects.size());
			for (Object obj: objects) {
				// Only add the dynamicTeam, ignore the found column
				Object[] objArray = (Object[]) obj;
				dynamicTeams.add(objArray[0]);
			}

			page.setDynamicTeams(dynamicTeams);

			// Without a page size all results fit on one page
			int numberOfPages = size.intValue() > 0 ? 1 : 0;
			// Pages are the ceiling of total over page size, e.g. 45 rows at 20 per page gives 45
			// / 20 = 2 with remainder 5, so 3 pages; with no page size there is 1 page for any
			// rows and 0 for none.
			if (pageSize > 0) {
				numberOfPages = size.intValue() / pageSize;
				if (size.intValue() % pageSize > 0) {
					numberOfPages++;
				}
			}

			page.setNumberOfPages(numberOfPages);
			page.setTotal(size.intValue());
			// Always pageNumber + 1, even on the last page; a negative result is stored as 0 by
			// the setter.
			page.setNextPageNumber(pageNumber + 1);
			return page;
		}
		finally {
			// ensure filter is disabled
			getSession().disableFilter("ExcludeRecipientsByIdFilter");
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.mitebex.apex.dao.DynamicTeamDAO#getDynamicTeams(java.util.Collection)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Collection<DynamicTeam> getDynamicTeams(Collection<String> dynamicTeamIds) {
		Collection<DynamicTeam> resultList = new ArrayList<DynamicTeam>();
		Collection<Long> ids = new ArrayList<Long>();

		// convert String to Long
		for (String idStr : dynamicTeamIds) {
			// Every id is parsed before querying, so one non-numeric id fails the whole call with
			// NumberFormatException; repeated ids stay in the list, but the IN clause still
			// returns each team once.
			ids.add(Long.parseLong(idStr));
		}

		// With no ids the query is skipped, which avoids an empty IN list, and an empty list is
		// returned.
		if (ids.size() > 0) {
			List queryResult = getSession().createQuery(QUERY_DYNAMIC_TEAMS_BY_IDS).setParameterList("ids", ids).list();
			if (queryResult != null) {
				resultList.addAll(queryResult);
			}
		}

		return resultList;
	}

	/**
	 * @return the subscriptionDAO
	 */
	public SubscriptionDAO getSubscriptionDAO() {
		return subscriptionDAO;
	}

	/**
	 * @param subscriptionDAO
	 *            the subscriptionDAO to set
	 */
	public void setSubscriptionDAO(SubscriptionDAO subscriptionDAO) {
		// deleteDynamicTeam calls this DAO without a null check, so it must be injected before any
		// removal; the same holds for the two setters below.
		this.subscriptionDAO = subscriptionDAO;
	}

	/**
	 * @return the teamTemplateDAO
	 */
	public TeamTemplateDAO getTeamTemplateDAO() {
		return teamTemplateDAO;
	}

	/**
	 * @param teamTemplateDAO
	 *            the teamTemplateDAO to set
	 */
	public void setTeamTemplateDAO(TeamTemplateDAO teamTemplateDAO) {
		this.teamTemplateDAO = teamTemplateDAO;
	}

	/**
	 * @return the scenarioDAO
	 */
	public ScenarioDAO getScenarioDAO() {
		return scenarioDAO;
	}

	/**
	 * @param scenarioDAO
	 *            the scenarioDAO to set
	 */
	public void setScenarioDAO(ScenarioDAO scenarioDAO) {
		this.scenarioDAO = scenarioDAO;
	}

	/**
	 * @return the logProxy
	 */
	private LogProxy getLogProxy() {
		return logProxy;
	}
	
	/**
	 * Convert list of ids to Longs
	 * @param stringIds - set of ids to convert
	 * @return converted set
	 */
	private Collection<Long> getLongIds(Collection<String> stringIds) {
		// A set, so repeated ids collapse into one filter value; Long.valueOf throws
		// NumberFormatException on any non-numeric id.
		Collection<Long> ids = new HashSet<Long> ();
		for(String id : stringIds) {
			ids.add(Long.valueOf(id));
		}
		return ids;
	}

	/**
	 * Rethrows any throwable without wrapping it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The unchecked cast to T lets a checked throwable escape without a throws clause; the
		// RuntimeException return type only lets callers write throw rethrow(t), and the method
		// never returns normally.
		throw (T) thrown;
	}
}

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
import com.mitebex.apex.model.view.RecipientDescription;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.classic.Session;
import org.springframework.orm.hibernate3.HibernateSystemException;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Implementation of DynamicTeamDAO interface using Hibernate to perform
 * database transactions for DynamicTeam objects.
 */

public class DynamicTeamDAOImpl extends HibernateDaoSupport implements
		DynamicTeamDAO {
	private LogProxy logProxy = new LogProxy(this.getClass());

	private final static String QUERY_DYNAMIC_TEAM_BY_ORG = decode("");

	private final static String QUERY_DYNAMIC_TEAMS_BY_IDS = decode("");

	private SubscriptionDAO subscriptionDAO;
	private TeamTemplateDAO teamTemplateDAO;
	private ScenarioDAO scenarioDAO;
	private com.quabelor.reb.services.panel.MessagePanelRecipientDAO messagePanelRecipientDAO;

	private static final String[] TEXTS = { decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode(""), decode(""),
			decode(""), decode(""), decode(""), decode("") };

	/**
	 * Attaches a DynamicTeam to the hibernate session. If the save or update
	 * fails, the DynamicTeam is merged instead.
	 * 
	 * @return DynamicTeam Object connected to the session; the merged copy if
	 *         a merge was needed.
	 */
	public DynamicTeam attachDynamicTeam(DynamicTeam dynamicTeam) {

		try {
			this.getHibernateTemplate().saveOrUpdate(dynamicTeam);
			return dynamicTeam;
		} catch (HibernateSystemException hse) {
			return (DynamicTeam) this.getHibernateTemplate().merge(dynamicTeam);
		}
	}

	/**
	 * Flushes pending updates to the database and clears the session.
	 */
	public void persistDynamicTeam(DynamicTeam dynamicTeam) {
		this.getHibernateTemplate().flush();
		this.getHibernateTemplate().clear();
	}

	/**
	 * Loads the DynamicTeam with the given id from the database.
	 * 
	 * @return TelviRo DynamicTeam, or null if none exists
	 */
	public DynamicTeam getDynamicTeam(long dynamicTeamId) {
		return (DynamicTeam) this.getHibernateTemplate().get(
				DynamicTeamImpl.class, new Long(dynamicTeamId));
	}

	/**
	 * Attempts to merge the given DynamicTeam with any existing Dynamic Team
	 * with the same id.
	 */
	public DynamicTeam mergeDynamicTeam(DynamicTeam dynamicTeam) {
		return (DynamicTeam) this.getHibernateTemplate().merge(dynamicTeam);
	}

	/**
	 * Remove a Dynamic Team from the Data store
	 * 
	 * @param dynamicTeam
	 *            Team to be removed
	 */
	public void deleteDynamicTeam(DynamicTeam dynamicTeam) {
		if (dynamicTeam != null) {
			this.getHibernateTemplate().saveOrUpdate(dynamicTeam);

			this.getSubscriptionDAO().removeRecipientFromSubscriptions(
					dynamicTeam);
			this.getTeamTemplateDAO().removeRecipientFromTeamTemplates(
					dynamicTeam);
			this.getScenarioDAO().removeRecipientFromScenario(dynamicTeam);
			this.getMessagePanelRecipientDAO()
					.deleteMessagePanelRecipient(dynamicTeam.getId());
			dynamicTeam.setIsDeleted(true);
		} else {
			throw new TelviRoInvalidArgumentException(this.getLogProxy()
					.logString(LogMessages.INVALID_REMOVE_DTEAM, new Object[0]));
		}
	}

	/**
	 * Saves or updates the given DynamicTeam.
	 * 
	 * @param dynamicTeam
	 *            TelviRo DynamicTeam Object
	 */
	public void saveOrUpdateDynamicTeam(DynamicTeam dynamicTeam) {
		if (dynamicTeam != null) {
			this.getHibernateTemplate().saveOrUpdate(dynamicTeam);
		} else {
			throw new TelviRoInvalidArgumentException(TEXTS[15]);
		}
	}

	/**
	 * Gets the DynamicTeams of the given organization.
	 * 
	 * @return Collection of DynamicTeams.
	 */
	@SuppressWarnings("unchecked")
	public Collection<DynamicTeam> getDynamicTeams(Organization organization) {

		Object[] argsOrg = { organization };

		return (Collection<DynamicTeam>) this.getHibernateTemplate().find(
				QUERY_DYNAMIC_TEAM_BY_ORG, argsOrg);
	}

	/**
	 * Get DynamicTeams that Person is a member of.
	 * 
	 * @param person
	 *            Person Object
	 * @return Collection of Dynamic Teams.
	 */
	public Collection<DynamicTeam> getDynamicTeamMemberships(Person person) {
		Collection<DynamicTeam> dtCol = this
				.getDynamicTeams(person.getOrganization());
		Collection<DynamicTeam> memberdtCol = new ArrayList<DynamicTeam>();
		for (DynamicTeam dt : dtCol) {
			if (dt.hasMember(person)) {
				memberdtCol.add(dt);
			}
		}
		return memberdtCol;
	}

	/**
	 * Find a specific set of Dynamic Teams by search criteria and ownership.
	 * 
	 * @param owner
	 *            Organization Object that owns the Teams
	 * @param searchCriteria
	 *            the SearchCriteria object containing search attributes
	 * 
	 * @return List of Dynamic Teams.
	 */

	public List<DynamicTeam> filterDynamicTeam(Organization owner,
			SearchCriteria searchCriteria) {

		if (owner == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(this
					.getLogProxy().logString(LogMessages.INVALID_ORG, new Object[0]));
		}

		Session session = null;
		session = this.getHibernateTemplate().getSessionFactory()
				.getCurrentSession();
		HibernateQueryUtil hqu = new HibernateQueryUtil();
		hqu.setEntityClass(DynamicTeamImpl.class);
		hqu.setHibernateSession(session);
		SearchCriterion sc = new BasicSearchCriterionImpl();
		sc.setSearchFieldName(TEXTS[1]);
		sc.setOperator(SearchType.EQUALS);
		sc.setValue(owner);
		hqu.and(sc);

		if (searchCriteria.hasCriterion()) {
			hqu.and(searchCriteria);
		}

		return hqu.list();
	}

	public int countWithMatchingTerm(Person user, String searchTerm) {
		searchTerm = HibernateQueryUtil.escapeDBWildcardCharacters(searchTerm);
		String searchString[] = searchTerm.split(" ");
		String query = TEXTS[25]
				+ createHqlQuery(searchString, user);

		Query testQuery = this.getSession().createQuery(query);
		testQuery.setParameter(TEXTS[13], user.getOrganization());
		if (!user.isCompanyAdmin() && !user.isSuperAdmin()
				&& !user.isSupportUser()) {
			testQuery.setParameter(TEXTS[11], user.getId());
		}
		for (int i = 0; i < searchString.length; ++i) {
			testQuery.setParameter(TEXTS[10] + i, searchString[i]);
		}
		Iterator iter = testQuery.iterate();
		int rc = 0;
		while (iter.hasNext()) {
			rc += ((Number) iter.next()).intValue();
		}
		return rc;
	}

	@SuppressWarnings("unchecked")
	public List<RecipientDescription> findWithMatchingTerm(Person user,
			String searchTerm, int maxReturnedRecords) {

		searchTerm = HibernateQueryUtil.escapeDBWildcardCharacters(searchTerm);
		String searchString[] = searchTerm.split(" ");
		String query = TEXTS[14]
				+ createHqlQuery(searchString, user) + TEXTS[12];

		Query testQuery = this.getSession().createQuery(query);
		testQuery.setMaxResults(maxReturnedRecords);
		testQuery.setParameter(TEXTS[13], user.getOrganization());

		if (!user.isCompanyAdmin()
				&& !user.isSuperAdmin()
				&& !user.isSupportUser()) {
			testQuery.setParameter(TEXTS[11], user.getId());
		}
		for (int i = 0; i < searchString.length; ++i) {
			testQuery.setParameter(TEXTS[10] + i, searchString[i]);
		}

		List<Object[]> returnedrows = testQuery.list();
		List<RecipientDescription> results = new ArrayList<RecipientDescription>();
		for (Object[] values : returnedrows) {
			String searchFieldName = values[1].toString();
			String displayFieldName = values[1].toString();
			if (values[2] != null) {
				displayFieldName = displayFieldName + TEXTS[9] + values[2];
			}
			RecipientDescription rd = new RecipientDescription((Long) values[0],
					searchFieldName, displayFieldName);
			rd.setSearchableName(searchFieldName);
			results.add(rd);
		}
		return results;
	}

	/**
	 * Builds the filter part of the term search queries, adding conditions
	 * for each search word.
	 */
	private String createHqlQuery(String[] searchString, Person user) {
		String query = TEXTS[6];
		if (!user.isCompanyAdmin() && !user.isSuperAdmin()
				&& !user.isSupportUser()) {
			query = query + TEXTS[5];
		}
		for (int i = 0; i < searchString.length; ++i) {
			query = query + TEXTS[4] + i + TEXTS[8] + "" + TEXTS[7]
					+ TEXTS[2] + i + TEXTS[8] + "" + TEXTS[3];
		}
		return query;
	}

	/**
	 * Get matching Dynamic Team objects in a Page object.
	 * 
	 * @param authenticatedPerson
	 *            Person - the person object requesting the page.
	 * @param organization
	 *            Organization - the organization you belong to.
	 * @param sc
	 *            SearchCriteria - search criteria.
	 * @param relatedTypes
	 *            Collection of related type ids (Strings).
	 * @param pageNumber
	 *            int - which page do you want to retrieve.
	 * @param pageSize
	 *            int - how many results per page.
	 * 
	 * @return DynamicTeamPage with results from the search.
	 */

	@SuppressWarnings("unchecked")
	public DynamicTeamPage getPageofDynamicTeams(Person authenticatedPerson,
			Organization organization, SearchCriteria sc,
			Collection<String> relatedTypes, int pageNumber, int pageSize,
			Comparator<DynamicTeam> sortComp, String direction, boolean countOnly) {

		DynamicTeamPageImpl returnDynamicTeamPage = new DynamicTeamPageImpl();
		try {
			int total = 0;
			Collection<Object> rolesSet = new HashSet<Object>(
					128);

			List<Object[]> returnedrows = null;

			rolesSet.addAll(authenticatedPerson.getAdministrativeGroups());

			int totalRows = pageNumber * pageSize - pageSize;

			// - Setup query - //
			Session session = this.getHibernateTemplate().getSessionFactory()
					.getCurrentSession();
			HibernateQueryUtil hqu = new HibernateQueryUtil();
			hqu.setEntityName(TEXTS[17]);
			hqu.setUseAlias(false);
			hqu.setEntityClass(DynamicTeamImpl.class);
			hqu.setHibernateSession(session);
			hqu.setIncludeSelect(true);

			SearchCriterion criterion = new BasicSearchCriterionImpl();
			criterion.setSearchFieldName(TEXTS[1]);
			criterion.setOperator(SearchType.EQUALS);
			criterion.setValue(organization);
			hqu.and(criterion);

			if (sc != null && sc.hasCriterion()) {
				hqu.and(sc);
			}

			// - Filter by the given related type ids - //
			if (relatedTypes != null && !relatedTypes.isEmpty()) {
				getSession().enableFilter(TEXTS[24])
						.setParameterList(TEXTS[20],
								this.getLongIds(relatedTypes));
			}

			if (!authenticatedPerson.isCompanyAdmin()
					&& !authenticatedPerson.isSuperAdmin()
					&& !authenticatedPerson.isSupportUser()) {
				if (authenticatedPerson.getDynamicTeamsSupervised()
								.isEmpty()) {
					hqu.and(TEXTS[19]);
				} else if (!authenticatedPerson.isCompanyAdmin()
						&& !authenticatedPerson.isSuperAdmin()
						&& !authenticatedPerson.isSupportUser()) {
					hqu.and(TEXTS[18]);
				}
			}

			// - Get the count of matching Dynamic Teams - //
			Query cntQry = hqu.getCountQuery();

			if (!authenticatedPerson.isCompanyAdmin()
					&& !authenticatedPerson.isSuperAdmin()
					&& !authenticatedPerson.isSupportUser()) {
				cntQry.setParameterList(TEXTS[22], rolesSet);
				if (!authenticatedPerson.getDynamicTeamsSupervised().isEmpty()) {
					cntQry.setParameter(TEXTS[21],
							authenticatedPerson);
				}
			}

			total = ((Long) cntQry.uniqueResult()).intValue();

			// - When we just want the count back - //
			if (countOnly) {
				returnDynamicTeamPage.setTotal(total);
				return returnDynamicTeamPage;
			}

			if (totalRows > total) {
				totalRows = total;
			}

			List<String> orderBy = new ArrayList<String>();
			orderBy.add(TEXTS[23]);
			boolean ascending = true;
			if (!StringUtility.isEmptyString(direction)
					&& direction.equals(TEXTS[16])) {
				ascending = false;
			}
			hqu.orderBy(orderBy, ascending, true);
			Query qry = hqu.getQuery();

			if (!authenticatedPerson.isCompanyAdmin()
					&& !authenticatedPerson.isSuperAdmin()
					&& !authenticatedPerson.isSupportUser()) {
				qry.setParameterList(TEXTS[22], rolesSet);
				if (!authenticatedPerson.getDynamicTeamsSupervised().isEmpty()) {
					qry.setParameter(TEXTS[21],
							authenticatedPerson);
				}
			}

			if (pageSize > 0) {
				qry.setMaxResults(pageSize);
			}

			if (totalRows > 0) {
				qry.setFirstResult(totalRows);
			}

			returnedrows = qry.list();
			List<DynamicTeam> returnedDynamicTeams = new ArrayList<DynamicTeam>(
					returnedrows.size());
			for (Object[] objs : returnedrows) {
				returnedDynamicTeams.add((DynamicTeam) (objs[0]));
			}

			// Set List in Page Object
			returnDynamicTeamPage.setDynamicTeams(returnedDynamicTeams);

			// - Calculate the last page number - //
			int totalPages = total / pageSize;
			if (total % pageSize > 0) {
				totalPages++;
			}

			// - Set the number of pages - //
			returnDynamicTeamPage.setNumberOfPages(totalPages);
			// - Set the total number of records - //
			returnDynamicTeamPage.setTotal(total);
			// - Set the next Page - //
			returnDynamicTeamPage.setNextPageNumber((pageNumber + 1));

			return returnDynamicTeamPage;
		} finally {
			getSession().disableFilter(TEXTS[24]);
		}
	}

	@SuppressWarnings("unchecked")
	public Collection<DynamicTeam> getDynamicTeams(Collection<String> dtIds) {

		Collection<DynamicTeam> returnedDynamicTeam = new ArrayList<DynamicTeam>();
		Collection<Long> longIds = new ArrayList<Long>();

		// - get the long ids from the string ones - //
		for (String id : dtIds) {
			longIds.add(Long.parseLong(id));
		}

		if (longIds.size() > 0) {
			List<DynamicTeam> returnedrows = this
					.getSession()
					.createQuery(QUERY_DYNAMIC_TEAMS_BY_IDS)
					.setParameterList(TEXTS[0],
							longIds).list();
			if (returnedrows != null) {
				returnedDynamicTeam.addAll(returnedrows);
			}
		}

		return returnedDynamicTeam;
	}

	public class DynamicTeamPageImpl implements DynamicTeamPage {

		private List<DynamicTeam> dynamicTeams;
		private int numberOfPages;
		private int total;
		private int nextRecordNumber;

		/**
		 * Get Dynamic Team List
		 * 
		 * @return The results in the page for Dynamic Teams
		 */

		public List<DynamicTeam> getDynamicTeams() {
			if (dynamicTeams == null) {
				dynamicTeams = new ArrayList<DynamicTeam>();
			}
			return dynamicTeams;
		}

		/**
		 * Set Dynamic Team List
		 */
		public void setDynamicTeams(List<DynamicTeam> dynamicTeams) {
			this.dynamicTeams = dynamicTeams;
		}

		/**
		 * Get next page number for paging.
		 * 
		 * @return int - next page number in paging.
		 */
		public int getNextPageNumber() {
			if (nextRecordNumber < 0) {
				return 0;
			} else {
				return nextRecordNumber;
			}
		}

		/**
		 * Set next page number for paging.
		 * 
		 * @param nextPageNumber
		 *            int - next page number in paging.
		 */
		public void setNextPageNumber(int nextPageNumber) {
			if (nextPageNumber > -1) {
				this.nextRecordNumber = nextPageNumber;
			} else {
				this.nextRecordNumber = 0;
			}
		}

		/**
		 * Get number of pages in this DynamicTeamPage for paging.
		 * 
		 * @return int - number of pages in this DynamicTeamPage for paging.
		 */
		public int getNumberOfPages() {
			return numberOfPages;
		}

		/**
		 * Set number of pages in this DynamicTeamPage for paging.
		 * 
		 * @param numberOfPages
		 *            int - number of pages in this DynamicTeamPage for paging.
		 */
		public void setNumberOfPages(int numberOfPages) {
			this.numberOfPages = numberOfPages;
		}

		/**
		 * Get total number of records in this DynamicTeamPage.
		 * 
		 * @return int - total number of records in this DynamicTeamPage.
		 */
		public int getTotal() {
			return total;
		}

		/**
		 * Set total number of records in this DynamicTeamPage.
		 * 
		 * @param total
		 *            int - total number of records in this DynamicTeamPage.
		 */
		public void setTotal(int total) {
			this.total = total;
		}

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

	private LogProxy getLogProxy() {
		return this.logProxy;
	}

	private Collection<Long> getLongIds(Collection<String> strIds) {
		Collection<Long> longIds = new HashSet<Long>();
		for (String strId : strIds) {
			longIds.add(Long.valueOf(strId));
		}
		return longIds;
	}

	public com.quabelor.reb.services.panel.MessagePanelRecipientDAO getMessagePanelRecipientDAO() {
		return messagePanelRecipientDAO;
	}

	public void setMessagePanelRecipientDAO(
			com.quabelor.reb.services.panel.MessagePanelRecipientDAO messagePanelRecipientDAO) {
		this.messagePanelRecipientDAO = messagePanelRecipientDAO;
	}

	/**
	 * Restores a stored string literal by XOR-ing each character with a
	 * five-value repeating key.
	 */
	private static String decode(String masked) {
		char[] chars = masked.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 42;
				break;
			case 1:
				key = 91;
				break;
			case 2:
				key = 26;
				break;
			case 3:
				key = 47;
				break;
			default:
				key = 121;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

}

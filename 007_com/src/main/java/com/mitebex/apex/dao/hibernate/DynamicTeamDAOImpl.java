/*
 * Stores, loads and searches dynamic teams through Hibernate. Single-entity work goes through
 * Spring's HibernateTemplate, and criteria-driven lists and paged queries are built with
 * HibernateQueryUtil. Query texts, field names and parameter names live in static strings that the
 * static initializer fills once through prepareChars and unmask, so they are ready before any
 * method runs. Deleting a team flags it and has the injected subscription, team template and
 * scenario DAOs drop it as a recipient, so all three must be set first. Paged queries return a
 * DynamicTeamPageImpl holding one page of teams plus the total, page count and next page number.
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
import org.hibernate.classic.Session;
import org.springframework.orm.hibernate3.HibernateSystemException;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * DynamicTeam DAO.
 */
public class DynamicTeamDAOImpl extends HibernateDaoSupport implements DynamicTeamDAO {
	/**
	 * Supplies the logged message text for the invalid-argument exceptions thrown by
	 * deleteDynamicTeam and filterDynamicTeam.
	 */
	private LogProxy logProxy = new LogProxy(this.getClass());

	/**
	 * Takes one positional parameter, the organization passed by getDynamicTeams(Organization).
	 */
	private static final String QUERY_DYNAMIC_TEAM_BY_ORG;
	/**
	 * Takes a named list parameter (STRINGS[2]) of Long ids, bound in getDynamicTeams(Collection).
	 */
	private static final String QUERY_DYNAMIC_TEAMS_BY_IDS;
	
	/**
	 * Injected through its setter; deleteDynamicTeam calls it without a null check, so it must be
	 * wired before any delete.
	 */
	private SubscriptionDAO subscriptionDAO;
	private TeamTemplateDAO teamTemplateDAO;
	private ScenarioDAO scenarioDAO;

	/**
	 * Passed with the caught exception to the exception logging aspect's before advice.
	 */
	private static final JoinPoint.EnclosingStaticPart ATTACH_HANDLER_JOIN_POINT;
	private static final String[] STRINGS;

	static {
		// queries, field names and parameter names are stored masked
		QUERY_DYNAMIC_TEAMS_BY_IDS = unmask(prepareChars(""));
		QUERY_DYNAMIC_TEAM_BY_ORG = unmask(prepareChars(""));
		STRINGS = new String[] {
				unmask(prepareChars("")),
				unmask(prepareChars("")),
				unmask(prepareChars("")),
				unmask(prepareChars("")),
				unmask(prepareChars("")),
				unmask(prepareChars("")),
				unmask(prepareChars("")),
				unmask(prepareChars("")),
				unmask(prepareChars("")),
				unmask(prepareChars("")),
				unmask(prepareChars("")),
				unmask(prepareChars("")),
				unmask(prepareChars("")),
				unmask(prepareChars(""))
		};
		// join point handed to the exception logging aspect in attachDynamicTeam
		try {
			// If Class.forName cannot find the class, the catch below turns this into
			// ExceptionInInitializerError, and the whole DAO class fails to load.
			Factory factory = new Factory(STRINGS[12], Class.forName(STRINGS[13]));
			ATTACH_HANDLER_JOIN_POINT = factory.makeESJP(unmask(prepareChars("")),
					factory.makeMethodSig("", unmask(prepareChars("")),
							STRINGS[13],
							unmask(prepareChars("")),
							unmask(prepareChars("")), "",
							unmask(prepareChars(""))),
					67);
		} catch (ClassNotFoundException e) {
			throw new ExceptionInInitializerError(e);
		}
	}
	
	/**
	 * See DynamicTeamDAO#attachDynamicTeam(DynamicTeam)
	 */
	public DynamicTeam attachDynamicTeam(DynamicTeam dynamicTeam) {
		try{
			// saveOrUpdate attaches the given instance itself to the session, so on success the
			// caller's object is the managed one.
			getHibernateTemplate().saveOrUpdate(dynamicTeam);
		} catch (HibernateSystemException e){
			// The aspect's before advice is called by hand with the exception, so the failure is
			// logged even though it is handled here.
			ExceptionLogging.aspectOf()
					.ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ATTACH_HANDLER_JOIN_POINT);
			// merge copies the state onto a session-managed instance and returns that instance;
			// callers must use the returned team, not their argument, after this path.
			dynamicTeam = getHibernateTemplate().merge(dynamicTeam);
		}
		return dynamicTeam;
	}
	
	/**
	 * See DynamicTeamDAO#persistDynamicTeam(DynamicTeam)
	 */
	public void persistDynamicTeam(DynamicTeam dynamicTeam) {
		// Flush writes all pending session changes to the database; clear then detaches every
		// entity in the session, not just this team.
		getHibernateTemplate().flush();
		getHibernateTemplate().clear();
	}

	/**
	 * See DynamicTeamDAO#getDynamicTeam(long)
	 */
	public DynamicTeam getDynamicTeam(long id) {
		// HibernateTemplate.get returns null when no row has this id rather than throwing.
		return (DynamicTeam) getHibernateTemplate().get(DynamicTeamImpl.class, new Long(id));
	}

	/**
	 * See DynamicTeamDAO#mergeDynamicTeam(DynamicTeam)
	 */
	public DynamicTeam mergeDynamicTeam(DynamicTeam dynamicTeam) {
		// The argument stays detached; only the returned copy is tracked by the session.
		return getHibernateTemplate().merge(dynamicTeam);
	}

	/**
	 * See DynamicTeamDAO#deleteDynamicTeam(DynamicTeam)
	 */
	public void deleteDynamicTeam(DynamicTeam dynamicTeam) {
		if (dynamicTeam == null){
			throw new TelviRoInvalidArgumentException(this.getLogProxy().logString(LogMessages.INVALID_REMOVE_DTEAM));
		}
		
		// Attaching the team first means the isDeleted flag set at the end is picked up when the
		// session flushes; the row itself is never removed here.
		getHibernateTemplate().saveOrUpdate(dynamicTeam);
		
		// The team is removed as a recipient from subscriptions, team templates and scenarios
		// before being flagged, so no live reference to a deleted team remains.
		getSubscriptionDAO().removeRecipientFromSubscriptions(dynamicTeam);
		getTeamTemplateDAO().removeRecipientFromTeamTemplates(dynamicTeam);
		getScenarioDAO().removeRecipientFromScenario(dynamicTeam);
		
		dynamicTeam.setIsDeleted(true);
	}

	/**
	 * See DynamicTeamDAO#saveOrUpdateDynamicTeam(DynamicTeam)
	 */
	public void saveOrUpdateDynamicTeam(DynamicTeam dynamicTeam) {
		if (dynamicTeam == null){
			throw new TelviRoInvalidArgumentException(STRINGS[1]);
		}
		getHibernateTemplate().saveOrUpdate(dynamicTeam);
	}


/**
 * See DynamicTeamDAO#getDynamicTeams(Organization)
 */
@SuppressWarnings("unchecked")
public Collection<DynamicTeam> getDynamicTeams(Organization organization) {
	return  (List) getHibernateTemplate().find(QUERY_DYNAMIC_TEAM_BY_ORG,organization);

}

	/**
	 * See DynamicTeamDAO#getDynamicTeamMemberships(Person)
	 */
	public Collection<DynamicTeam> getDynamicTeamMemberships(Person person) {
		Collection<DynamicTeam> dynamicTeams = new ArrayList<DynamicTeam>();
		// All teams of the person's organization are loaded and membership is tested in memory
		// with hasMember, so the cost grows with the organization's team count.
		Collection<DynamicTeam> orgDynamicTeams = this.getDynamicTeams(person.getOrganization());
		
		for (DynamicTeam team : orgDynamicTeams) {
			if(team.hasMember(person)) {
				dynamicTeams.add(team);
			}
		}
		
		return dynamicTeams;
	}
	
	/**
	 * See DynamicTeamDAO#filterDynamicTeam(Organization, SearchCriteria).
	 */
	@SuppressWarnings("unchecked")
	public List<DynamicTeam> filterDynamicTeam(Organization organization, SearchCriteria searchCriteria) {
		// Only the organization is checked; searchCriteria must also be non-null because
		// hasCriterion is called on it unconditionally.
		if (organization == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_ORG));
		}

		Session session = getHibernateTemplate().getSessionFactory().getCurrentSession();
		HibernateQueryUtil queryUtil = new HibernateQueryUtil();
		queryUtil.setEntityClass(DynamicTeamImpl.class);
		queryUtil.setHibernateSession(session);

		SearchCriterion orgCriterion = new BasicSearchCriterionImpl();
		orgCriterion.setSearchFieldName(STRINGS[0]);
		orgCriterion.setOperator(SearchType.EQUALS);
		orgCriterion.setValue(organization);
		// The organization condition is always ANDed in, so extra criteria can only narrow results
		// within that organization.
		queryUtil.and(orgCriterion);
		
		if (searchCriteria.hasCriterion()) {
			queryUtil.and(searchCriteria);
		}

		return queryUtil.list();
	}
	
	/**
	 * See DynamicTeamDAO#getPageofDynamicTeams(Person, Organization, SearchCriteria, Collection, int, int, Comparator<DynamicTeam>, String, boolean).
	 */
	@SuppressWarnings("unchecked")
	public DynamicTeamPage getPageofDynamicTeams(Person person, Organization organization, SearchCriteria criteria,Collection<String> visibleTeamIds, int pageNumber,
			int pageSize, Comparator<DynamicTeam> comparator, String sortOrder, boolean getCountOnly) {
		DynamicTeamPageImpl dteamPage = new DynamicTeamPageImpl();
		try{
			
		//for administrative groups
		Collection<Object> adminGroups = new HashSet<Object>(128);
		// Collected into a set so duplicate groups bind only once in the IN-list parameter used
		// for non-admin users.
		adminGroups.addAll(person.getAdministrativeGroups());
		
		// Zero-based offset of the first row, for example page 3 with size 20 gives (3 - 1) * 20 =
		// 40.
		int firstResultIndex = (pageNumber - 1) * pageSize;	

		Session session = getHibernateTemplate().getSessionFactory().getCurrentSession();
		HibernateQueryUtil queryUtil = new HibernateQueryUtil();
		queryUtil.setEntityName(STRINGS[11]);
		queryUtil.setUseAlias(false);
		queryUtil.setEntityClass(DynamicTeamImpl.class);
		queryUtil.setHibernateSession(session);
		queryUtil.setIncludeSelect(true);

		SearchCriterion orgCriterion = new BasicSearchCriterionImpl();
		orgCriterion.setSearchFieldName(STRINGS[0]);
		orgCriterion.setOperator(SearchType.EQUALS);
		orgCriterion.setValue(organization);
		queryUtil.and(orgCriterion);
		
		if(criteria != null){
			if (criteria.hasCriterion()) {
				queryUtil.and(criteria);
			}
		}
		
		if(visibleTeamIds != null && !visibleTeamIds.isEmpty()){
			// The session filter restricts rows to the given ids as Longs; it stays enabled until
			// the finally block disables it, even if a query fails.
			getSession().enableFilter(STRINGS[4]).setParameterList(STRINGS[5], this.getLongIds(visibleTeamIds));	
		}

		// Company admins, super admins and support users see every team of the organization;
		// anyone else gets an extra condition, chosen by whether they supervise any dynamic teams.
		if ((!(person.isCompanyAdmin() || person.isSuperAdmin() || person.isSupportUser()))){
			if(person.getDynamicTeamsSupervised().isEmpty()  ){
				queryUtil.and(STRINGS[7]);
			} else {
				queryUtil.and(STRINGS[9]);
			}
		}

		Query countQuery	= queryUtil.getCountQuery();

		if ((!(person.isCompanyAdmin() || person.isSuperAdmin() || person.isSupportUser()))) {
			// The count query is a separate Query object, so the same parameters as the condition
			// added above must be bound to it here and again to the list query below.
			countQuery.setParameterList(STRINGS[6], adminGroups);
			if(!person.getDynamicTeamsSupervised().isEmpty()  ){
				countQuery.setParameter(STRINGS[3],person);
			}
		}
		// The count comes back as a Long and is narrowed to int for the page fields.
		Integer total = ((Long) countQuery.uniqueResult()).intValue();
	
		if (getCountOnly) {
			dteamPage.setTotal(total);
			// With getCountOnly the page carries only the total; its team list stays empty and
			// page count and next page number stay 0.
			return dteamPage;
		}
		
		if (firstResultIndex > total) {
			// Clamps an offset past the end, for example page 10 of size 20 with total 45 gives
			// 180, which becomes 45, so the query returns an empty page.
			firstResultIndex = total;
		}		

		
		List<String> sortCriteria = new ArrayList<String>();
		sortCriteria.add(STRINGS[8]);
		boolean sortAsc = true;
		// Only an exact match with STRINGS[10] switches to descending; null, empty or any other
		// value keeps ascending order.
		if(!StringUtility.isEmptyString(sortOrder) && sortOrder.equals(STRINGS[10])){
			sortAsc = false;
		}


		queryUtil.orderBy(sortCriteria, sortAsc, true);
		Query query = queryUtil.getQuery();
		if ((!(person.isCompanyAdmin() || person.isSuperAdmin() || person.isSupportUser()))) {
			query.setParameterList(STRINGS[6], adminGroups);
			if(!person.getDynamicTeamsSupervised().isEmpty()  ){
				query.setParameter(STRINGS[3],person);
			}

		}
		if (pageSize > 0) {
			query.setMaxResults(pageSize);
		}
		if (firstResultIndex > 0) {
			query.setFirstResult(firstResultIndex);
		}
		// With include-select on, each row is an Object[] whose first element is the team, which
		// the loop below unwraps.
		List results = query.list();
		List<DynamicTeam> dynamicTeams = new ArrayList<DynamicTeam>(results.size());
		for (Object o : results){
			Object[] items = (Object[]) o;
			dynamicTeams.add((DynamicTeam)items[0]);
		}

		dteamPage.setDynamicTeams(dynamicTeams);

		int nbrOfPages = 0;
		if (pageSize > 0) {
			// Ceiling division, for example total 45 with size 20 gives 45 / 20 = 2, plus 1 for
			// the remainder 5, so 3 pages.
			nbrOfPages = total / pageSize;
			if ((total % pageSize) > 0) {
				nbrOfPages += 1;
			}
		} else if (total > 0) {
			// without a page size all results are on one page
			nbrOfPages = 1;
		}
		dteamPage.setNumberOfPages(nbrOfPages);
		dteamPage.setTotal(total);
		// Always pageNumber + 1, for example 3 gives 4; the setter stores a negative result as 0.
		dteamPage.setNextPageNumber(pageNumber + 1);
		return dteamPage;
		}finally{
			getSession().disableFilter(STRINGS[4]);	
		}
	}
	
	/**
	 * See DynamicTeamDAO#getDynamicTeams(Collection<String>)
	 */
	@SuppressWarnings("unchecked")
	public Collection<DynamicTeam> getDynamicTeams(Collection<String> dteamIds) {

		Collection<DynamicTeam> dteams = new ArrayList<DynamicTeam>();

		Collection<Long> traversedIdSet = new ArrayList<Long>();

		for (String dteamId : dteamIds) {
			// Long.parseLong throws NumberFormatException on any non-numeric id; duplicates are
			// kept in the list.
			traversedIdSet.add(Long.parseLong(dteamId));
		}
		
		// An empty id collection skips the query entirely and yields an empty collection.
		if(traversedIdSet.size() > 0){
			Query query = getSession().createQuery(QUERY_DYNAMIC_TEAMS_BY_IDS).setParameterList(STRINGS[2],traversedIdSet);
			List<DynamicTeam> results = query.list();

			if(results != null){
				dteams.addAll(results);
			}
		}
		
		return dteams;
	}
	
	/**
	 * Bean Getter/Setter.
	 */
	public SubscriptionDAO getSubscriptionDAO() {
		return subscriptionDAO;
	}
	/**
	 * Bean Getter/Setter.
	 */
	public void setSubscriptionDAO(SubscriptionDAO subscriptionDAO) {
		this.subscriptionDAO = subscriptionDAO;
	}
	/**
	 * Bean Getter/Setter.
	 */
	public TeamTemplateDAO getTeamTemplateDAO() {
		return teamTemplateDAO;
	}
	/**
	 * Bean Getter/Setter.
	 */
	public void setTeamTemplateDAO(TeamTemplateDAO teamTemplateDao) {
		this.teamTemplateDAO = teamTemplateDao;
	}
	/**
	 * Bean Getter/Setter.
	 */
	public ScenarioDAO getScenarioDAO() {
		return scenarioDAO;
	}
	/**
	 * Bean Getter/Setter.
	 */
	public void setScenarioDAO(ScenarioDAO scenarioDAO) {
		this.scenarioDAO = scenarioDAO;
	}
	
	/**
	 * Getter for Log Proxy.
	 * @return {@link LogProxy}
	 */
	private LogProxy getLogProxy() {
		return logProxy;
	}

	private Collection<Long> getLongIds(Collection<String> allGroupIds){
		// A HashSet removes duplicate ids; Long.valueOf throws NumberFormatException on any
		// non-numeric entry.
		Collection<Long> groupIds = new HashSet<Long>();
		for(String id: allGroupIds){
			groupIds.add(Long.valueOf(id));
		}
		
		return groupIds;
	}

	/**
	 * First step of unmasking a stored string; single characters get an extra xor.
	 */
	private static char[] prepareChars(String masked) {
		char[] chars = masked.toCharArray();
		// For a one-character input the character is xored with 0x17 here before unmask applies
		// its own key.
		if (chars.length < 2) {
			chars[0] ^= 0x17;
		}
		return chars;
	}

	/**
	 * Second step of unmasking: xor with a repeating five-value key.
	 */
	private static String unmask(char[] chars) {
		int i = 0;
		do {
			int key;
			// The key cycles with the index, for example index 6 gives 6 % 5 = 1 and so key 41.
			switch (i % 5) {
				case 0:
					key = 43;
					break;
				case 1:
					key = 41;
					break;
				case 2:
					key = 15;
					break;
				case 3:
					key = 117;
					break;
				default:
					key = 23;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		// Interning makes equal unmasked strings share one instance.
		return new String(chars).intern();
	}

	/**
	 * Being a non-static inner class, each page instance holds a reference to the DAO that created
	 * it; the field nextRecordNumber stores the next page number.
	 */
	public class DynamicTeamPageImpl implements DynamicTeamPage {
		private List<DynamicTeam> dynamicTeams;
		private int numberOfPages;
		private int total;
		private int nextRecordNumber;

		/**
		 * @see DynamicTeamPage#getDynamicTeams()
		 */
		public List<DynamicTeam> getDynamicTeams() {
			// Lazily creates an empty list, so callers never receive null, even after
			// setDynamicTeams(null).
			if (dynamicTeams == null) {
				dynamicTeams = new ArrayList<DynamicTeam>();
			}

			return dynamicTeams;
		}

		/**
		 * @see DynamicTeamPage#setDynamicTeams(List<DynamicTeam>)
		 */
		public void setDynamicTeams(List<DynamicTeam> dynamicTeams) {
			this.dynamicTeams = dynamicTeams;
		}

		/**
		 * Returns the next page number, never negative.
		 */
		public int getNextPageNumber() {
			if (nextRecordNumber < 0) {
				return 0;
			} else {
				return nextRecordNumber;
			}
		}

		/**
		 * Sets the next page number; negative values are stored as 0.
		 */
		public void setNextPageNumber(int nextPageNumber) {
			if (nextPageNumber > -1) {
				this.nextRecordNumber = nextPageNumber;
			} else {
				this.nextRecordNumber = 0;
			}
		}

		/**
		 * See DynamicTeamPage#getNumberOfPages
		 */
		public int getNumberOfPages() {
			// Stays 0 when the page was built with getCountOnly or when the total is 0.
			return numberOfPages;
		}

		/**
		 * See DynamicTeamPage#setNumberOfPages
		 */
		public void setNumberOfPages(int numberOfPages) {
			this.numberOfPages = numberOfPages;
		}

		/**
		 * See DynamicTeamPage#getTotal()
		 */
		public int getTotal() {
			return total;
		}

		/**
		 * See DynamicTeamPage#setTotal(int)
		 */
		public void setTotal(int total) {
			// Set for both count-only and full pages, so it is the one field every returned page
			// fills.
			this.total = total;
		}

	}
}

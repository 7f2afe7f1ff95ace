/*
 * Hibernate-backed data access for groups (called coverages here), their schedules, vacation
 * replacements, name checks, counts and purges. Simple lookups run fixed HQL through the Spring
 * template or the current session. Two paged searches build their queries differently.
 * getPageOfCoverages uses HibernateQueryUtil and runs a count query before the page query.
 * findGroups and the performance report join HQL fragments, and each fragment registers its named
 * parameters in one shared map that addQueryParameters later binds. Deleting a group first unlinks
 * it through the injected subscription, team template, scenario and message panel DAOs, so those
 * setters must be called before deleteCoverage is used.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.CoveragePage;
import com.mitebex.apex.dao.GroupDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.PersonDAO;
import com.mitebex.apex.dao.ScenarioDAO;
import com.mitebex.apex.dao.SubscriptionDAO;
import com.mitebex.apex.dao.TeamTemplateDAO;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.CoverageStatus;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Status;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.GroupSearchFieldName;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.CoverageTimeframeImpl;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRule;
import com.mitebex.apex.model.time.DateUtil;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.time.GroupImpl;
import com.mitebex.apex.model.time.HolidayContainer;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacement;
import com.mitebex.apex.model.view.RecipientDescription;
import com.mitebex.apex.services.utils.XsltProcessor;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.reb.client.common.Id;
import com.quabelor.reb.client.group.GroupDTO;
import com.quabelor.reb.client.group.GroupsFilter;
import com.quabelor.reb.client.reporting.BufferedResults;
import com.quabelor.reb.client.reporting.GroupPerformanceReportFilter;
import com.quabelor.reb.client.reporting.PerformanceReportDTO;
import com.quabelor.reb.helper.sorting.SortableField;
import com.quabelor.reb.services.group.GroupSortingUtil;
import com.quabelor.reb.services.panel.MessagePanelRecipientDAO;
import com.quabelor.reb.services.report.PerformanceReportSortingUtil;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeSet;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;

import org.hibernate.Criteria;
import org.hibernate.Filter;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.SimpleExpression;
import org.hibernate.type.CustomType;
import org.springframework.orm.hibernate3.HibernateSystemException;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * DAO for dealing with the Group object.
 */

public class GroupDAOImpl extends HibernateDaoSupport implements GroupDAO {

	/**
	 * The logString result of this proxy supplies the message text of each argument-check
	 * exception thrown in this class.
	 */
	private LogProxy logProxy = new LogProxy(this.getClass());

	public GroupDAOImpl() {
	}

	/**
	 * Tries saveOrUpdate first. If the template raises HibernateSystemException, the state is
	 * merged instead and the merged copy is returned, so callers must keep working with the
	 * returned object rather than the argument.
	 */
	public Group attachCoverage(Group coverage) {
		try {
			getHibernateTemplate().saveOrUpdate(coverage);
		} catch (HibernateSystemException dups) {
			coverage = (Group) getHibernateTemplate().merge(coverage);
		}
		return coverage;
	}

	/**
	 * Flushes every pending change in the session and then clears it. Every entity loaded before
	 * the call is detached afterwards, so later changes to those objects are not tracked.
	 */
	public void persistCoverage(Group cov) {
		getHibernateTemplate().flush();
		getHibernateTemplate().clear();
	}
	
	/**
	 * Base HQL that other queries extend. The trailing space lets a where clause be appended
	 * directly.
	 */
	private static final String QUERY_COVERAGES = "from com.mitebex.apex.model.time.GroupImpl cov ";
	private static final String QUERY_GROUP_BY_ID = QUERY_COVERAGES + " where cov.id = :id";
	
	/**
	 * uniqueResult returns null when no group has the id and throws when more than one row
	 * matches. The long is boxed so that it binds as a Long.
	 */
	public Group getCoverage(final long id) {
		Query q = getSession().createQuery(QUERY_GROUP_BY_ID);
        q.setParameter("id", (Long) id);
        return (Group) q.uniqueResult();
    }


	/**
	 * Matching ignores case because the stored lowercase name is compared with lower() of the
	 * argument.
	 */
	private static final String QUERY_FIND_BY_TARGET_NAME = QUERY_COVERAGES
			+ "where cov.organization = ? and cov.lowerTargetName = lower(?)";

	public Group getCoverageByTargetName(Organization organization,
			String targetName) {
		// Positional parameters bind in order: organization, then name. Only the first match is
		// returned, and null when there is none.
		List<Group> coverages = getHibernateTemplate().find(
				QUERY_FIND_BY_TARGET_NAME, organization, targetName);
		if (!coverages.isEmpty()) {
			return coverages.get(0);
		}
		return null;
	}

	private static final String QUERY_FIND_BY_EXTERNAL_KEY = "select cov   from com.mitebex.apex.model.time.GroupImpl cov       ,com.mitebex.apex.model.location.Organization org where cov.organization = org    and org.id = ?   and cov.externalKey = ?";

	/**
	 * Matches on the organization id and the group's externalKey. The first row is returned, or
	 * null when nothing matches.
	 */
	public Group getCoverageByOrgName(long orgId, String externalKey) {
		List<Group> coverages = getHibernateTemplate().find(
				QUERY_FIND_BY_EXTERNAL_KEY, orgId, externalKey);
		if (!coverages.isEmpty()) {
			return coverages.get(0);
		}
		return null;
	}

	private static final String QUERY_FIND_SCHEDULE_BY_EXTERNAL_KEY = "select schedule   from com.mitebex.apex.model.time.CoverageTimeframeImpl schedule       ,com.mitebex.apex.model.location.Organization org where schedule.owner.organization = org    and org.id = :orgId   and schedule.externalKey = :externalKey";

	/**
	 * Returns null when no schedule owned by a group of that organization has the external key,
	 * and throws when several do.
	 */
	public CoverageTimeframeImpl getScheduleByOrgName(long orgId, String externalKey) {
		Query q = getSession().createQuery(QUERY_FIND_SCHEDULE_BY_EXTERNAL_KEY);
		q.setParameter("orgId", orgId);
		q.setParameter("externalKey", externalKey);
		return (CoverageTimeframeImpl) q.uniqueResult();
	}

	private static final String QUERY_ALL_COVERAGE_IDS_IN_ORG = "select cov.id   from com.mitebex.apex.model.time.GroupImpl cov       ,com.mitebex.apex.model.location.Organization org where cov.organization = org    and org.id = :orgId";

	/**
	 * Selects ids only, so no group entities are loaded. The organization is matched through the
	 * join with Organization.
	 */
	public Collection<Long> getAllCoverageIDsInOrg(long orgId) {
		Query q = getSession().createQuery(QUERY_ALL_COVERAGE_IDS_IN_ORG);
		q.setParameter("orgId", orgId);
		return q.list();
	}

	private static final String QUERY_ALL_SCHEDULE_IDS_IN_ORG = "select schedule.id   from com.mitebex.apex.model.time.CoverageTimeframeImpl schedule       ,com.mitebex.apex.model.location.Organization org  where schedule.owner.organization = org    and org.id = :orgId";

	/**
	 * A schedule belongs to an organization through its owning group
	 * (schedule.owner.organization).
	 */
	public Collection<Long> getAllScheduleIDsInOrg(long orgId) {
		Query q = getSession().createQuery(QUERY_ALL_SCHEDULE_IDS_IN_ORG);
		q.setParameter("orgId", orgId);
		return q.list();
	}

	private static final String QUERY_ALL_SCHEDULE_IN_ORG = "select schedule   from com.mitebex.apex.model.time.CoverageTimeframeImpl schedule       ,com.mitebex.apex.model.location.Organization org  where schedule.owner.organization = org    and org.id = :orgId";

	// Ids of schedules having at least one repeating pattern among their included rules.
	public Collection<Long> getAllRecurringScheduleIDsInOrg(long orgId) {
		// Every schedule in the organization is loaded and its rules are checked in memory. The
		// break stops at the first match, so each id is added at most once.
		Query q = getSession().createQuery(QUERY_ALL_SCHEDULE_IN_ORG);
		q.setParameter("orgId", orgId);
		ArrayList<Long> ids = new ArrayList<Long>();
		for (Object obj : q.list()) {
			CoverageTimeframe schedule = (CoverageTimeframe) obj;
			for (DateRule rule : schedule.getIncludedRules()) {
				if (rule instanceof RepeatingPattern) {
					ids.add(schedule.getId());
					break;
				}
			}
		}
		return ids;
	}

	/**
	 * The inner joins keep only schedules with an included rule that has at least one date range.
	 * There is no distinct, so an id appears once for each matching date range.
	 */
	private static final String QUERY_ALL_ONE_TIME_SCHEDULE_IN_ORG = "select schedule.id   from com.mitebex.apex.model.time.CoverageTimeframeImpl schedule        inner join schedule.rules as rules        inner join rules.inclusiveRules as dateRule        inner join dateRule.dateRanges  where schedule.owner.organization.id = :orgId ";

	public Collection<Long> getAllOneTimeScheduleIDsInOrg(long orgId) {
		Query q = getSession().createQuery(QUERY_ALL_ONE_TIME_SCHEDULE_IN_ORG);
		q.setParameter("orgId", orgId);
		return q.list();
	}

	// Ids of schedules having at least one holiday container among their included rules.
	public Collection<Long> getAllHolidayScheduleIDsInOrg(long orgId) {
		// Runs the same in-memory scan as the recurring variant, but tests for HolidayContainer.
		Query q = getSession().createQuery(QUERY_ALL_SCHEDULE_IN_ORG);
		q.setParameter("orgId", orgId);
		ArrayList<Long> ids = new ArrayList<Long>();
		for (Object obj : q.list()) {
			CoverageTimeframe schedule = (CoverageTimeframe) obj;
			for (DateRule rule : schedule.getIncludedRules()) {
				if (rule instanceof HolidayContainer) {
					ids.add(schedule.getId());
					break;
				}
			}
		}
		return ids;
	}

	/**
	 * Returns the managed copy produced by merge. The argument itself is not attached to the
	 * session.
	 */
	public Group mergeCoverage(Group unmergedCoverage) {
		return (Group) getHibernateTemplate().merge(unmergedCoverage);
	}

	/*******************************************************************************************************************
	 * All paged find methods make use of Hibernate to return a "page" of data.
	 * This includes not only the objects themselves but some additional data
	 * like the total number of results. This additional data is stored in a
	 * class that implements the "Page" interface. The interface hides the
	 * differences in the way different persistence implementations may identify
	 * the ranges of records returned for paging calls.
	 * ***************************************************************************************************************
	 */

	public class CoveragePageImpl implements CoveragePage {
		/**
		 * Created on first access by getCoverages, so callers never get null from the getter.
		 */
		private List<Group> coverages;
		private int numberOfPages;
		private int total;

		/**
		 * Holds the next page number that getPageOfCoverages stores. The setter keeps it from
		 * going negative.
		 */
		private int nextRecordNumber;

		public List<Group> getCoverages() {
			if (coverages == null) {
				coverages = new ArrayList<Group>();
			}
			return coverages;
		}

		public void setCoverages(List<Group> coverages) {
			this.coverages = coverages;
		}

		/**
		 * Adds to the list from getCoverages. If setCoverages was called earlier, that caller's
		 * list is changed in place.
		 */
		public void addCoverages(Collection<Group> coverages) {
			this.getCoverages().addAll(coverages);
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
			if (nextRecordNumber < 0) {
				return 0;
			}
			return nextRecordNumber;
		}

		/**
		 * Negative input is stored as 0, so the check in getNextPageNumber only matters if the
		 * field is set another way.
		 */
		public void setNextPageNumber(int nextRecordNumber) {
			if (nextRecordNumber > -1) {
				this.nextRecordNumber = nextRecordNumber;
			} else {
				this.nextRecordNumber = 0;
			}
		}
	}

	/**
	 * Delegates with countOnly false, so the groups of the page are fetched as well as the total.
	 */
	public CoveragePage getPageOfCoverages(Person targetUser,
			Organization organization, SearchCriteria initialCriteria,
			Collection<String> excludedCoverageIds, boolean activeOnly,
			boolean showSupervisedOnly, int pageNumber, int pageSize,
			Comparator<Group> sortBy, String sortDirection) {
		return getPageOfCoverages(targetUser, organization, initialCriteria,
				excludedCoverageIds, activeOnly, showSupervisedOnly,
				pageNumber, pageSize, sortBy, sortDirection, false);
	}

	/**
	 * Binds each map entry by name. Collection values go through setParameterList so they expand
	 * into an IN list, for example the targetRoles set. Returns the same query so calls can be
	 * chained.
	 */
	Query setParametersToQuery(Query query, Map<String, Object> additionalParameters) {
		for (String param : additionalParameters.keySet()) {
			Object paramValue = additionalParameters.get(param);
			if (paramValue instanceof Collection) {
				query.setParameterList(param, (Collection)paramValue);				
			} else {
				query.setParameter(param, additionalParameters.get(param));
			}
		}
		return query;
	}
	
	/**
	 * Runs a count query, then a page query built from the same HibernateQueryUtil criteria.
	 * Anything added before getCountQuery therefore affects both the total and the page. With
	 * countOnly only the total is filled in.
	 */
	public CoveragePage getPageOfCoverages(Person targetUser,   
			Organization organization, SearchCriteria initialCriteria,
			Collection<String> excludedCoverageIds, boolean activeOnly,
			boolean showSupervisedOnly, int pageNumber, int pageSize,
			Comparator<Group> sortBy, String sortDirection, boolean countOnly) {
		
		try {
			// Instantiate a CoveragePage to store the page results
			CoveragePageImpl page = new CoveragePageImpl();
			
			// The user is reloaded by id, so role flags, administrative groups and supervised
			// groups reflect persisted state. targetUser must be non-null and carry an id.
			targetUser = getPersonDAO().getPerson(targetUser.getId());
			
			// Copied into a set so it can be bound as the parameter list for :targetRoles.
			Collection targetAdminRoles = new HashSet();
			targetAdminRoles.addAll(targetUser.getAdministrativeGroups());

			// Determine the first record of the range returned from
			// Hibernate
			int firstRecord = (pageNumber - 1) * pageSize;

			// Build the query with HibernateQueryUtil.
			Session currentSession = this.getHibernateTemplate()
					.getSessionFactory().getCurrentSession();
			// The raw HQL fragments below refer to the entity as "coverage", which is the name set
			// here.
			HibernateQueryUtil hibernateQueryUtil = new HibernateQueryUtil();
			hibernateQueryUtil.setEntityName("coverage");
			hibernateQueryUtil.setUseAlias(false);
			hibernateQueryUtil.setEntityClass(GroupImpl.class);
			hibernateQueryUtil.setHibernateSession(currentSession);
			hibernateQueryUtil.setIncludeSelect(true);

			// Add organization search criterion. This is a basic search
			// criterion. So
			// just add it.
			SearchCriterion orgCriterion = new BasicSearchCriterionImpl();
			// The organization restriction is always added, so results never span organizations.
			orgCriterion.setSearchFieldName("organization");
			orgCriterion.setOperator(SearchType.EQUALS);
			orgCriterion.setValue(organization);
			hibernateQueryUtil.and(orgCriterion);

			// Add the search criteria as an AND
			if (initialCriteria != null && initialCriteria.hasCriterion()) {
				hibernateQueryUtil.and(initialCriteria);
			}
			
			// If the excludedCoverageIds collection is populated ensure that the coverages
			// returned by the query are not described by any item in the collection.
			if (excludedCoverageIds != null && !excludedCoverageIds.isEmpty()) {
				// The filter is enabled on the session from getSession and turned off in the
				// finally block. String ids are converted to Longs first.
				this.getSession().enableFilter("ExcludeRecipientsByIdFilter").setParameterList("excludedIds", getLongIds(excludedCoverageIds));
			}

			Map<String, Object> additionalParameters = new LinkedHashMap<String, Object>();
			
			// If only supervised coverages are wanted, just pull the coverages the user
			// supervises.
			if (showSupervisedOnly) {
				// The fragment uses the named parameter :targetUser, so its value goes into
				// additionalParameters for both queries.
				hibernateQueryUtil.and(" exists ( from com.mitebex.apex.model.Person as p1  where p1 = :targetUser and coverage in elements(p1.coveragesSupervised) )");
				additionalParameters.put("targetUser", targetUser);
			} else if (!targetUser.isCompanyAdmin()
					&& !targetUser.isSuperAdmin()
					&& !targetUser.isSupportUser()
					&& targetUser.getCoveragesSupervised().isEmpty()
					&& !(targetUser.getOrganization().getId() == organization
							.getId())) {
				// only return coverages where at least one of targetAdminRoles observes them.
				hibernateQueryUtil.and(" coverage.allRolesObserve = true or  exists (  from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag  where ag = any elements(coverage.observers) and ag in (:targetRoles))");
				// Reached for a user who is not a company, super or support user, supervises no
				// groups, and belongs to a different organization than the one searched. Company,
				// super and support users skip every branch and get no visibility restriction.
				additionalParameters.put("targetRoles", targetAdminRoles);
			} else if (!targetUser.isCompanyAdmin()
					&& !targetUser.isSuperAdmin()
					&& !targetUser.isSupportUser()) {
				//return coverages where either one of targetAdminRole observes them or where the user is a supervisor of the coverage
				hibernateQueryUtil.and(" coverage.allRolesObserve = true or  exists (  from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag  where ag = any elements(coverage.observers) and ag in (:targetRoles)) or  exists ( from com.mitebex.apex.model.Person as p1  where p1 = :targetUser and coverage in elements(p1.coveragesSupervised) )");
				// Reached for other non-admin users. This fragment uses both :targetRoles and
				// :targetUser, so both must be bound.
				additionalParameters.put("targetRoles", targetAdminRoles);
				additionalParameters.put("targetUser", targetUser);
			}

			// Remove inactive coverages.
			if (activeOnly) {
				// Status.ACTIVE is inlined as a quoted literal through its string form, not as a
				// bound parameter.
				hibernateQueryUtil.and("coverage.status ='" + Status.ACTIVE
						+ "'");
			}

			// First get a count query and get the total number of rows.
			// Used to set the number of pages too.
			Query countQuery = hibernateQueryUtil.getCountQuery();
			// The count query needs the same named parameters as the page query. An unbound name
			// fails when the query runs.
			setParametersToQuery(countQuery, additionalParameters);
			Integer size = ((Long) countQuery.uniqueResult()).intValue();
			// With countOnly the page has only its total. numberOfPages stays 0 and getCoverages
			// returns an empty list.
			if (countOnly) {
				page.setTotal(size); // Set the total
				return page;
			}

			// For example, page 5 with size 10 and 23 rows gives firstRecord 40, which is clamped
			// to 23, so a page past the end returns no groups.
			if (firstRecord > size.intValue()) {
				firstRecord = size.intValue();
			}

			// Add the order by columns
			List<String> columnsToOrder = new ArrayList<String>();
			// The sort column is chosen by comparing the runtime class of sortBy with the classes
			// of GroupImpl's comparators. A null or unrecognized comparator falls back to
			// targetName.
			if (sortBy != null
					&& sortBy.getClass().equals(
							GroupImpl.getDescriptionComparator().getClass())) {
				columnsToOrder.add("description");
			} else if (sortBy != null
					&& sortBy.getClass().equals(
							GroupImpl.getActiveComparator().getClass())) {
				columnsToOrder.add("status");
			} else if (sortBy != null
					&& sortBy.getClass().equals(
							GroupImpl.getCompleteComparator().getClass())) {
				columnsToOrder.add("complete");
			} else {
				columnsToOrder.add("targetName");
			}
			// Only the exact value REVERSE sets order to false. Null, empty or any other text
			// keeps it true.
			boolean order = true;
			if (!StringUtility.isEmptyString(sortDirection)
					&& sortDirection.equals("REVERSE")) {
				order = false;
			}
			hibernateQueryUtil.orderBy(columnsToOrder, order, true);

			// Finally get the HBQL query from this data.
			Query query = hibernateQueryUtil.getQuery();
			setParametersToQuery(query, additionalParameters);
			// A pageSize of 0 or less leaves the result unbounded. A firstRecord of 0 or less,
			// which happens for page 1 or lower, skips setFirstResult.
			if (pageSize > 0) {
				query.setMaxResults(pageSize);
			}
			if (firstRecord > 0) {
				query.setFirstResult(firstRecord);
			}

			// Finally get the resulting data and prepare it in pages.
			List<Object[]> objects = (List<Object[]>) query.list();
			List<Group> coverages = new ArrayList<Group>(objects.size());
			for (Object[] objArray : objects) {
				// Because setIncludeSelect is on, each row is an array with the group as element
				// 0.
				coverages.add((Group) objArray[0]);
			}
			page.setCoverages(coverages);
			// Worked example: 23 rows with pageSize 10 gives 23/10 = 2, and the remainder of 3
			// raises it to 3 pages. With pageSize 0 there is 1 page when any rows exist, otherwise
			// 0.
			int numberOfPages = pageSize > 0 ? ((Integer) size).intValue() / pageSize : (((Integer) size).intValue() > 0 ? 1 : 0);
			if (pageSize > 0 && ((Integer) size).intValue() % pageSize > 0) {
				numberOfPages++;
			}
			page.setNumberOfPages(numberOfPages);
			page.setTotal(size);
			// Set to pageNumber + 1 even when this is the last page.
			page.setNextPageNumber(pageNumber + 1);

			return page;
		} finally {
			// Runs on every exit, including the countOnly return and any exception, so the
			// exclusion filter does not stay enabled for later queries in the session.
			this.getSession().disableFilter("ExcludeRecipientsByIdFilter");
		}
	}

	/**
	 * Long.valueOf throws NumberFormatException for non-numeric text. The HashSet drops duplicate
	 * ids.
	 */
	private Collection<Long> getLongIds(Collection<String> stringIds) {
		Collection<Long> ids = new HashSet<Long>();
		for (String id : stringIds) {
			ids.add(Long.valueOf(id));
		}
		return ids;
	}

	public void saveOrUpdate(Group coverage) {
		// A null group throws before the session is touched.
		if (coverage == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
					.logString(LogMessages.INVALID_GROUP));
		}

		this.getHibernateTemplate().saveOrUpdate(coverage);
	}

	public void saveOrUpdateCoverageVacation(
			CoverageVacationReplacement coverageVacation) {
		// A null replacement throws before the session is touched.
		if (coverageVacation == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
					.logString(LogMessages.INVALID_GROUP_VA));
		}

		this.getHibernateTemplate().saveOrUpdate(coverageVacation);

	}

	/**
	 * Soft delete. Links held by subscriptions, team templates, scenarios and message panels are
	 * removed first. Then the group is flagged and saved, so its row remains; purgeDeletedGroups
	 * may remove such rows later.
	 */
	public void deleteCoverage(Group coverage) {
		if (coverage == null) {
			throw new TelviRoInvalidArgumentException(getLogProxy()
					.logString(LogMessages.INVALID_GROUP_REMOVE));
		}

		getSubscriptionDAO().removeRecipientFromSubscriptions(coverage);
		getTeamTemplateDAO().removeRecipientFromTeamTemplates(coverage);
		getScenarioDAO().removeRecipientFromScenario(coverage);
		getMessagePanelRecipientDAO().deleteMessagePanelRecipient(coverage.getId());
		coverage.setIsDeleted(true);
		getHibernateTemplate().saveOrUpdate(coverage);
	}

	/**
	 * Search for a group with the following arguments. The description is a
	 * "like" search.
	 * 
	 * @param organization
	 * @param description
	 * @param groupName
	 * @param member
	 * @param wildCardCondition
	 * @param status
	 */
	@SuppressWarnings("unchecked")
	public List<Group> filterCoverages(Organization organization,
			String description, String groupName, String member,
			String wildCardCondition, String status) {

		// All criteria are ANDed under the organization id, so organization must be non-null. Each
		// optional argument that is null or empty adds no condition.
		Criteria criteria = getCurrentSession().createCriteria(Group.class,
				"group");

		criteria.createAlias("group.organization", "organization");
		criteria.add(Restrictions.eq("organization.id", organization.getId()));

		if (!StringUtility.isEmptyString(description)) {
			// The description is wrapped in % on both sides, so it matches as a substring anywhere
			// in the field.
			criteria.add(Restrictions.like(
					GroupSearchFieldName.DESCRIPTION.getAccessorName(), "%"
							+ description + "%"));
		}

		if (!StringUtility.isEmptyString(groupName)) {
			// The name is lowercased before comparison. By default it must equal the accessor's
			// value exactly.
			SimpleExpression expr = Restrictions.eq(
					GroupSearchFieldName.NAME.getAccessorName(), groupName
							.toLowerCase());
			if (!StringUtility.isEmptyString(wildCardCondition)
					&& wildCardCondition.equalsIgnoreCase("true")) {
				// With wildCardCondition "true" (any case), LIKE is used without added %, so only
				// wildcards the caller included widen the match.
				expr = Restrictions.like(
						GroupSearchFieldName.NAME.getAccessorName(), groupName
								.toLowerCase());
			}
			criteria.add(expr);
		}

		if (!StringUtility.isEmptyString(member)) {

			// Joins owned teams to their members and requires a member in the same organization
			// whose lowercase name equals the lowercased argument.
			criteria.createAlias("group.ownedTeams", "team");
			criteria.createAlias("team.members", "member");
			criteria.add(Restrictions.eq("member.lowerTargetName", member
					.toLowerCase()));
			criteria.add(Restrictions.eq("member.organization", organization));

		}

		if (!StringUtility.isEmptyString(status)) {
			// "true" selects ACTIVE and "false" selects INACTIVE, in any case. Any other non-empty
			// value adds no status condition.
			if (status.equalsIgnoreCase("true")) {
				criteria.add(Restrictions.eq(
						GroupSearchFieldName.STATUS.getAccessorName(),
						CoverageStatus.ACTIVE));
			} else if (status.equalsIgnoreCase("false")) {
				criteria.add(Restrictions.eq(
						GroupSearchFieldName.STATUS.getAccessorName(),
						CoverageStatus.INACTIVE));
			}
		}

		return criteria.list();
	}

	

	public int countWithMatchingTerm(Person person, String term,
			Long excludeGroupId) {

		// The term is escaped for database wildcards and split on single spaces. For example, "ab
		// cd" gives two parts bound as term0 and term1. Two spaces in a row produce an empty part,
		// which matches every row.
		String escapedTerm = HibernateQueryUtil
				.escapeDBWildcardCharacters(term);
		String[] termParts = escapedTerm.split(" ");

		String hql = "select count(*) " + createHqlQuery(termParts, excludeGroupId, person);
		Query q = getSession().createQuery(hql.toString());
		// Binding must mirror the conditions in createHqlQuery: :loggedInUserId only for
		// non-company and non-super admins, and :excludeGroupId only when it is given.
		q.setParameter("org", person.getOrganization());
		
		if(!person.isCompanyAdmin() && !person.isSuperAdmin()) {
			q.setParameter("loggedInUserId", person.getId());
		}

		if (excludeGroupId != null) {
			q.setParameter("excludeGroupId", excludeGroupId);
		}

		for (int i = 0; i < termParts.length; i++) {
			q.setParameter("term" + i, termParts[i]);
		}

		int count = 0;
		// Adds up every row that iterate returns. A count(*) query yields one row, so the result
		// is that count.
		for (Iterator it = q.iterate(); it.hasNext(); count += ((Number) it
				.next()).intValue())
			;
		return count;

	}

	/**
	 * Returns the id, name and description of the groups matching every part
	 * of the term.
	 */
	@Override
	public List<RecipientDescription> findWithMatchingTerm(Person person,
			String term, Long excludeGroupId, int limit) {

		// Builds the same from/where as countWithMatchingTerm, selects id, name and description
		// ordered by targetName, and binds the same parameters.
		String escapedTerm = HibernateQueryUtil
				.escapeDBWildcardCharacters(term);

		String[] termParts = escapedTerm.split(" ");

        String hql = "select g.id, g.targetName, g.description "
                + createHqlQuery(termParts, excludeGroupId, person)
                + " order by g.targetName"; 

		
		Query q = getSession().createQuery(hql.toString());
		// limit caps the number of rows. A value of 0 or less is treated by Hibernate as no limit.
		q.setMaxResults(limit);
		q.setParameter("org", person.getOrganization());

		if(!person.isCompanyAdmin() && !person.isSuperAdmin()) {
			q.setParameter("loggedInUserId", person.getId());
		}
		
		if (excludeGroupId != null) {
			q.setParameter("excludeGroupId", excludeGroupId);
		}

		for (int i = 0; i < termParts.length; i++) {
			q.setParameter("term" + i, termParts[i]);
		}

		List<RecipientDescription> groups = new ArrayList<RecipientDescription>();
		List<Object[]> results = q.list();
		for (Object[] result : results) {
			Long id = (Long) result[0];
			// Both the label and targetName start from column 1. When the description column is
			// non-null the label becomes "name - description", for example "Ops - Night shift",
			// while the searchable name stays the plain targetName.
			String description = result[1].toString();
			String targetName = result[1].toString();
			Object groupDescription = result[2];

			if (groupDescription != null)
				description = description.toString() + " - " + (result[2]);
			
			RecipientDescription rc = new RecipientDescription(id, targetName, description);
			rc.setSearchableName(targetName);
			groups.add(rc);

		}
		return groups;
	}

	/**
	 * Returns the from/where part shared by the count and find methods, with every condition
	 * ANDed. Non-admins see a group only if it is open to all roles, or if one of their
	 * administrative groups holds a grant of the fixed permission id whose target is one of the
	 * group's observers.
	 */
	private String createHqlQuery(String[] termParts, Long excludeGroupId, Person person) {
		String hql = "from com.mitebex.apex.model.time.Group g where g.organization = :org ";
		
		if(!person.isCompanyAdmin() && !person.isSuperAdmin()) {
			hql += "and (g.allRolesObserve = true " + //
	        " or  exists (select 1 " + //
	        "from com.mitebex.apex.model.Person as loggedInUser " + //
	        "inner join loggedInUser.administrativeGroups as groups " + //
	        "inner join groups.permissionGrants as grants " + //
	        "inner join grants.permission as permission " + //
	        "where loggedInUser.id = :loggedInUserId " + //
	        "and permission.id = '5' " + //
	        "and grants.targetAdminGroup in elements(g.observers)) )";
		}
		
		// The trailing space lets the next clause follow directly.
		if (excludeGroupId != null) {
			hql += "and g.id != :excludeGroupId ";
		}

		// For parts ["ab","cd"], two clauses are added, each matching lowerTargetName or
		// lowercased description against %part%. Every part must therefore appear in one of the
		// two fields. Underscore is declared as the LIKE escape character.
		for (int i = 0; i < termParts.length; i++) {
			hql += "and (" + "g." + "lowerTargetName" + " like lower(concat(concat('%', :term" + i
					+ "), '%'))" + " escape '" + "_" + "' " + 
					"or lower(g.description) like lower(concat(concat('%', :term" + i
							+ "), '%'))" + " escape '" + "_" + "' " + ")" + " ";
		}
		
		return hql;
	}
	

	/**
	 * A null or empty id list returns an empty list without querying. person is null, so
	 * buildGroupDTO never clears readOnly on this path.
	 */
	public List<GroupDTO> getGroups(List<Long> groupIds) {
		
		List<GroupDTO> groupDTOs = new ArrayList<GroupDTO>();

		if ((groupIds != null) && (groupIds.size() > 0)) {

			Criteria crit = getCurrentSession().createCriteria(GroupImpl.class);
			crit.add(Restrictions.in("id", groupIds));

			List<Group> list = crit.list();
			
			groupDTOs = buildGroupDTOList(list, null);
		}
		return groupDTOs;

	}

	public BufferedResults<GroupDTO> findGroups(int startIndex,
			int bufferSize, SortableField sortingField, boolean sortAscending,
			Person person, GroupsFilter filter) {

		// The count runs first. When it is zero an empty BufferedResults is returned without
		// running the list query, and the reported total always comes from the count.
		int totalSize = findGroupsCount(person, filter);

		if (totalSize == 0) {
			return new BufferedResults<GroupDTO>();
		}

		// buildFindGroupsHqlQuery fills this map while it writes the HQL, and addQueryParameters
		// binds it afterwards, so the two must stay in step.
		Map<String, Object> queryParameterMap = new HashMap<String, Object>();
		StringBuilder hql = new StringBuilder("select cov ");
		hql.append(buildFindGroupsHqlQuery(person, filter, queryParameterMap));
		
		if (sortingField != null) {
			hql.append(GroupSortingUtil.buildOrderByClause(sortingField,
					sortAscending));
		}

		Query q = getSession().createQuery(hql.toString());
		// startIndex 0 or less starts at the first row, and bufferSize 0 or less returns all
		// remaining rows.
		if (startIndex > 0) {
			q.setFirstResult(startIndex);
		}
		if (bufferSize > 0) {
			q.setMaxResults(bufferSize);
		}

		addQueryParameters(q, queryParameterMap);
		
		List<Group> results = q.list();
		List<GroupDTO> groupDTOs = buildGroupDTOList(results, person);
		
		BufferedResults<GroupDTO> bufferedResults = new BufferedResults<GroupDTO>();
		bufferedResults.setStartIndex(startIndex);
		bufferedResults.setBufferSize(bufferSize);
		bufferedResults.setTotalSize(totalSize);
		bufferedResults.setResults(groupDTOs);
		
		return bufferedResults;
	}
	
	public BufferedResults<PerformanceReportDTO> generateGroupPerformanceReport(int startIndex,
			int bufferSize, SortableField sortingField, boolean sortAscending,
			Person person, GroupPerformanceReportFilter filter) {

		// Same count-first approach as findGroups. A zero count returns an empty result at once.
		int totalSize = findGroupPerformanceReportCount(person, filter);

		if (totalSize == 0) {
			return new BufferedResults<PerformanceReportDTO>();
		}

		Map<String, Object> queryParameterMap = new HashMap<String, Object>();
		StringBuilder hql = new StringBuilder("SELECT cov.id, cov.targetName, cov.description ");
		
		// In parent mode three extra name columns come right after the description, which shifts
		// every statistic column along by three.
		if (filter.getParentGroupIds().size() > 0) {
			hql.append(", cov.firstName, cov.lastName, cov.lowerTargetName ");
		}
		
		// Adds the statistic columns and their source. The positional casts below depend on their
		// order.
		hql.append(personDAO.buildPerformanceReportHqlQuery());
		
		hql.append(buildFindGroupPerformanceReportHqlQuery(person, filter, queryParameterMap));
		
		// The group by must list every non-aggregate column in the select, so in parent mode the
		// name columns are repeated here.
		hql.append(" GROUP BY cov.id, cov.targetName, cov.description");
		
		if (filter.getParentGroupIds().size() > 0) {
			hql.append(", cov.firstName, cov.lastName, cov.lowerTargetName ");
		}
		
		if (sortingField != null) {
			hql.append(PerformanceReportSortingUtil.buildOrderByClause(sortingField,
					sortAscending));
		}

		Query q = getSession().createQuery(hql.toString());
		if (startIndex > 0) {
			q.setFirstResult(startIndex);
		}
		if (bufferSize > 0) {
			q.setMaxResults(bufferSize);
		}

		addQueryParameters(q, queryParameterMap);
		
		List<PerformanceReportDTO> reportData = new ArrayList<PerformanceReportDTO>();
		List<Object[]> results = q.list();
		for (Object[] result : results) {
			if (filter.getParentGroupIds().size() > 0) {
				// Parent mode: positions 0 to 5 are the id and names, and 6 to 15 are the
				// statistics. Each cast must match the type of the column at that position.
				PerformanceReportDTO dto = new PerformanceReportDTO(new Id(((Long)result[0]).toString()), (String) result[1],
						(String) result[2], (String) result[3], (String) result[4],
						(String) result[5], (Long) result[6], (Long) result[7], (Double) result[8],
						(Long) result[9], (Long) result[10], (Long) result[11], (Double) result[12],
						(Double) result[13], (Long) result[14], (Long) result[15]);
				reportData.add(dto);
			} else {
				// Plain mode: positions 0 to 2 are the id, name and description, and 3 to 12 are
				// the same statistics.
				PerformanceReportDTO dto = new PerformanceReportDTO(new Id(((Long)result[0]).toString()), (String) result[1],
						(String) result[2], (Long) result[3], (Long) result[4], (Double) result[5],
						(Long) result[6], (Long) result[7], (Long) result[8], (Double) result[9],
						(Double) result[10], (Long) result[11], (Long) result[12]);
				reportData.add(dto);
			}
		}
		
		BufferedResults<PerformanceReportDTO> bufferedResults = new BufferedResults<PerformanceReportDTO>();
		bufferedResults.setStartIndex(startIndex);
		bufferedResults.setBufferSize(bufferSize);
		bufferedResults.setTotalSize(totalSize);
		bufferedResults.setResults(reportData);
		
		return bufferedResults;
	}

	/**
	 * Dates are bound with the UTC timestamp user type, so report date bounds are compared as UTC.
	 * Other values use the type Hibernate infers.
	 */
	private void addQueryParameters(Query q, Map<String, Object> queryParameterMap) {
		for (Map.Entry<String, Object> e : queryParameterMap.entrySet()) {
			if (e.getValue() instanceof Date) {
				q.setParameter(e.getKey(), e.getValue(), new CustomType(new TimestampUTCUserType()));

			} else {
				q.setParameter(e.getKey(), e.getValue());
			}
		}
	}

	private List<GroupDTO> buildGroupDTOList(List<Group> groups, Person person) {
		List<GroupDTO> groupDTOs = new ArrayList<GroupDTO>();
		
		// The stylesheet is loaded once per list and reused for each group.
		XsltProcessor scheduleProcessor = getScheduleXsltProcessor();
		
		for (Group group : groups) {
			GroupDTO groupDTO = buildGroupDTO(group, person, scheduleProcessor);
			groupDTOs.add(groupDTO);
		}
		
		return groupDTOs;
	}

	private GroupDTO buildGroupDTO(Group group, Person person, XsltProcessor scheduleProcessor) {

		// Completeness is recalculated before isComplete is read into the DTO.
		group.checkCompleteness();
		String tfXml = group.getTimeframesXML(false,"group-schedules-timeframe-only");
		String tfText = tfXml;
		// When there is no processor, or the transform throws TransformerException, the text form
		// stays equal to the raw timeframe XML.
		if (null != scheduleProcessor) {
			try {
				tfText = scheduleProcessor.process(tfXml);
			} catch (TransformerException e) {
			}
		}

		// The numeric id becomes its decimal string inside Id. For simple groups the first
		// schedule's id is also copied, so such groups need a first schedule.
		GroupDTO groupDTO = new GroupDTO(new Id(((Long)group.getId()).toString()), group.getDisplayName(), group.getDescription(),
				group.getStatus().getFormattedName(), group.isComplete(), tfText, tfXml, group.isSimpleGroup());
		if (group.isSimpleGroup()) {
			groupDTO.setFirstSchedule(group.getFirstSchedule().getId());
		}

		// A company admin or a supervisor of the group clears readOnly. The external-owner check
		// runs afterwards, so an externally owned group is always read-only.
		if (null != person && 
			(person.isCompanyAdmin() || person.hasCoverageSupervised(group))) {
			groupDTO.setReadOnly(false);
		}
		if (group.isExternallyOwned()) {
			groupDTO.setReadOnly(true);
		}

		return groupDTO;
	}

	/**
	 * Returns null when the stylesheet is not on the classpath, and callers then use the raw XML.
	 * A stylesheet that fails to compile throws TelviRoInvalidArgumentException.
	 */
	private XsltProcessor getScheduleXsltProcessor() {
		
		// Opens the stylesheet from the classpath on each call, so each DTO list build parses it
		// again.
		XsltProcessor timeframeProcessor = null;
		InputStream timeframeXslTemplate = this.getClass().getClassLoader()
				.getResourceAsStream("resources/xsl/timeframes.xsl");
		if (timeframeXslTemplate != null) {
			try {
				timeframeProcessor = new XsltProcessor(timeframeXslTemplate);
			} catch (TransformerConfigurationException e) {
				throw new TelviRoInvalidArgumentException(e);
			}
		}
		return timeframeProcessor;
	}

	
	/**
	 * count(distinct cov.id) keeps joins in the fragments from counting a group twice.
	 */
	public int findGroupsCount(Person person, GroupsFilter filter) {
		
		Map<String, Object> queryParameterMap = new HashMap<String, Object>();
		StringBuilder hql = new StringBuilder("select count(distinct cov.id) ");
		hql.append(buildFindGroupsHqlQuery(person, filter, queryParameterMap));
		
		Query q = getSession().createQuery(hql.toString());
		addQueryParameters(q, queryParameterMap);
		
		int count = 0;
		for (Iterator it = q.iterate(); it.hasNext(); count += ((Number) it.next()).intValue());

		return count;
	}
	
	/**
	 * Counts distinct groups over the report's stat join, so the total matches the grouped rows of
	 * the report.
	 */
	public int findGroupPerformanceReportCount(Person person, GroupPerformanceReportFilter filter) {
		
		Map<String, Object> queryParameterMap = new HashMap<String, Object>();
		StringBuilder hql = new StringBuilder("select count(distinct cov.id) ");
		hql.append(buildFindGroupPerformanceReportHqlQuery(person, filter, queryParameterMap));
		
		Query q = getSession().createQuery(hql.toString());
		addQueryParameters(q, queryParameterMap);
		
		int count = 0;
		for (Iterator it = q.iterate(); it.hasNext(); count += ((Number) it.next()).intValue());

		return count;
	}
	
	/**
	 * "where 1=1" lets every fragment start with "and". The organization condition is appended
	 * last and its value bound here.
	 */
	private String buildFindGroupsHqlQuery(Person person, GroupsFilter filter, Map<String, Object> queryParameterMap) {
		
		StringBuilder hql = new StringBuilder("");
		
		hql.append("from com.mitebex.apex.model.time.GroupImpl cov ");
		hql.append(" where 1=1 ");
		
		hql.append(buildFindGroupsSearchHqlQuery(filter, queryParameterMap));
		hql.append(buildFindGroupsPermissionHqlQuery(person, queryParameterMap));
		
		hql.append(" and cov.organization = :org ");
        queryParameterMap.put("org", person.getOrganization());
		
		return hql.toString();
	}
	
	/**
	 * Builds one of two shapes. With parent ids the statistic rows are filtered through their
	 * parent stats; otherwise groups are joined to their statistic rows by id.
	 */
	private String buildFindGroupPerformanceReportHqlQuery(Person person, GroupPerformanceReportFilter filter, Map<String, Object> queryParameterMap) {
		
		StringBuilder hql = new StringBuilder("");
		
		hql.append("from com.mitebex.apex.model.RecipientResponseStat as rrs ");
		// In parent mode, cov is the recipient of rrs and p is a second stat alias for the parent.
		// The search and permission fragments are not added in this mode.
		if (filter.getParentGroupIds().size() > 0) {
			hql.append(", com.mitebex.apex.model.RecipientResponseStat as p ");
			hql.append("inner join rrs.recipient as cov ");
			hql.append(" where cov.organization = :org ");
		} else {
			hql.append(", com.mitebex.apex.model.time.GroupImpl as cov ");
			hql.append(" where cov.id = rrs.recipient.id and cov.organization = :org");
		}
		
		if (filter.getParentGroupIds().size() == 0) {
			hql.append(buildFindGroupsSearchHqlQuery(filter, queryParameterMap));
			hql.append(buildFindGroupsPermissionHqlQuery(person, queryParameterMap));
		}

		hql.append(buildPerformanceReportFilter(filter, queryParameterMap));
		queryParameterMap.put("org", person.getOrganization());
		return hql.toString();
	}
	
	/**
	 * Each non-null filter field adds one condition and registers its parameter in the map.
	 */
	private String buildFindGroupsSearchHqlQuery(GroupsFilter filter, Map<String, Object> queryParameterMap) {
		
		StringBuilder hql = new StringBuilder("");
		
		if (filter.getSupervisorId() != null) {
			hql.append(" and exists ( from com.mitebex.apex.model.time.GroupImpl as grp " +
					" where grp.id = cov.id and :targetUser in elements(grp.supervisors) ) ");
			// The supervisor id is bound as a long and tested against the group's supervisors
			// collection.
			queryParameterMap.put("targetUser", filter.getSupervisorId().longValue());	
		}

		if (filter.getName() != null) {
			// Name and description are lowercased on both sides and matched as substrings.
			hql.append(" and lower(cov.targetName) LIKE '%' || :sttargname || '%' ");
			queryParameterMap.put("sttargname", filter.getName().toLowerCase());
		}
		
		if (filter.getDescription() != null) {
			hql.append(" and lower(cov.description) LIKE '%' || :stdescr || '%' ");
			queryParameterMap.put("stdescr", filter.getDescription().toLowerCase());
		}
		
		return hql.toString();
	}
	
	private String buildPerformanceReportFilter(GroupPerformanceReportFilter filter, Map<String, Object> queryParameterMap) {

		StringBuilder hql = new StringBuilder("");
		
		// Each bound is optional and inclusive. The Date values are later bound as UTC timestamps
		// by addQueryParameters.
		if (filter.getReportDateRange() != null) {
			if (filter.getReportDateRange().getStartDate() != null) {
				hql.append(" and rrs.eventCreated >= :startDate  ");
				queryParameterMap.put("startDate", filter.getReportDateRange().getStartDate());
			}
			if (filter.getReportDateRange().getEndDate() != null) {
				hql.append(" and rrs.eventCreated <= :endDate ");
				queryParameterMap.put("endDate", filter.getReportDateRange().getEndDate());
			}
		}
		
		// The ids are read from the end of the list. The last id binds :parentId, and earlier ids
		// go to buildFilterChain as parentId1, parentId2 and so on. For [A,B,C], C is the direct
		// parent, B its parent, and A the outermost.
		int size = filter.getParentGroupIds().size();
		int index = 0;
		if (size > 0) {
			hql.append(" and rrs.parent.id = p.id and p.recipient.id = :parentId ");
			ListIterator<Id> it = filter.getParentGroupIds().listIterator(size);
			queryParameterMap.put("parentId", it.previous().longValue());
			if (it.hasPrevious()) {
				hql.append(buildFilterChain(it, ++index, queryParameterMap));
			}
		} else {
			// Without parents only group statistics are counted.
			hql.append(" and rrs.recipientType = 'GROUP' and cov.category = 'GROUP' ");
		}
		// Only statistic rows flagged as latest are kept.
		hql.append(" and rrs.latest = true ");
  
		return hql.toString();
	}
	
	/**
	 * Each call takes the previous id, appends a nested subquery on that parent's own parent, and
	 * recurses with the next index. The closing parenthesis is added after the recursion returns,
	 * so the subqueries nest inside one another.
	 */
	private String buildFilterChain(ListIterator<Id> it, int index, Map<String, Object> queryParameterMap) { 
		StringBuilder hql = new StringBuilder("");
		// Builds sub-queries for nested recipient filtering.
		if (it.hasPrevious()) {
			hql.append(" and p.parent in ( from RecipientResponseStat as p where p.recipient.id = :parentId").append(index);
			queryParameterMap.put("parentId"+index, it.previous().longValue());
			hql.append(buildFilterChain(it, ++index, queryParameterMap));
			hql.append(" )");
		}
		return hql.toString();
	}
	
	private String buildFindGroupsPermissionHqlQuery(Person person, Map<String, Object> queryParameterMap) {
		
		StringBuilder hql = new StringBuilder("");
		
		// Company, super and support users get no restriction. Others see groups open to all
		// roles, groups observed by one of their administrative groups, or groups they supervise.
		// The Person entity is bound to :loggedInUserId and used in both places.
		if (!person.isCompanyAdmin() && !person.isSuperAdmin() && !person.isSupportUser()) {
			hql.append(" and (cov.allRolesObserve = true or ");
			hql.append("exists (select 1 ");
			hql.append(      "from com.mitebex.apex.model.Person as loggedInUser ");
			hql.append("inner join loggedInUser.administrativeGroups as groups ");
			hql.append("where groups = any elements(cov.observers) ");
			hql.append("and loggedInUser = :loggedInUserId) or ");
			hql.append(":loggedInUserId in elements(cov.supervisors)) ");
            queryParameterMap.put("loggedInUserId", person);
		}
		
		return hql.toString();
	}

	public Collection<Group> getCoverages(Collection<String> coverageIds) {
		// The TreeSet orders groups by their natural ordering. Groups that compare as equal are
		// kept once.
		Collection<Group> result = new TreeSet<Group>();
		if (coverageIds != null && coverageIds.size() > 0) {
			Criteria crit = getCurrentSession().createCriteria(
					GroupImpl.class);
			crit.add(Restrictions.in("id", getLongIds(coverageIds)));

			List<Group> list = crit.list();
			result.addAll(list);
		}

		return result;
	}

	public Collection<Group> getCoverages(Organization organization) {
		Collection<Group> result = new TreeSet<Group>();
		// A null organization returns an empty set without querying.
		if (organization != null) {
			Criteria crit = getCurrentSession().createCriteria(
					GroupImpl.class);
			crit.add(Restrictions.eq("organization", organization));
			List<Group> list = crit.list();
			result.addAll(list);
		}

		return result;
	}

	public Collection<Group> getSupervisedCoverages(
			Person supervisor) {

		Collection<Group> result = new TreeSet<Group>();

		// If a company admin, just return all for the organization
		if (supervisor.hasRole("COMPANY")) {
			Organization organization = supervisor.getOrganization();
			return getCoverages(organization);
		}

		// Find coverages he supervises
		List<Group> list = getHibernateTemplate()
				.find(
						"from com.mitebex.apex.model.time.GroupImpl cov where ? in elements(cov.supervisors)",
						supervisor);

		result.addAll(list);

		return result;
	}

	private static final String QUERY_GROUPS_BY_SITE = QUERY_COVERAGES
	+ " where cov.site = ?";

	public Collection<Group> getGroupsInSite(Site site) {
		// A null site throws before any query runs.
		if(site == null) {
			throw new TelviRoInvalidDataException(getLogProxy()
					.logString(LogMessages.INVALID_SITE));
		}
		return getHibernateTemplate().find(QUERY_GROUPS_BY_SITE, site);
	}

	private Session getCurrentSession() {
		return getHibernateTemplate().getSessionFactory().getCurrentSession();
	}
	
	private static final String QUERY_REPLACEMENT = "from com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacementImpl as v" +
			" WHERE v.vacationer = ?";
	
	 /**
	  * Returns every replacement whose vacationer is the given person, or an empty list.
	  */
	 public Collection<CoverageVacationReplacement> getCoverageVacationReplacements(Person person) {
         StringBuilder hsql = new StringBuilder(128);
         hsql.append(QUERY_REPLACEMENT);
         return this.getHibernateTemplate().find(hsql.toString(), person);
    }

	private static final String QUERY_REPLACEMENT_BY_ID = "from com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacementImpl as v" +
		" WHERE v.id = ?";

	 public CoverageVacationReplacement getCoverageVacationReplacementById(long id) {
		CoverageVacationReplacement result = null;
        //Add the query text
        StringBuilder hsql = new StringBuilder();
        hsql.append(QUERY_REPLACEMENT_BY_ID);
        // Only the first match is returned, and null when there is none.
        List<CoverageVacationReplacement> list = this.getHibernateTemplate().find(hsql.toString(), id);
        if (list.size()>0) {
        	result = (CoverageVacationReplacement) list.get(0);
        }
        return result;
	 
	 }
	
	 public CoverageVacationReplacement mergeVacationReplacement(Person unmergedReplacement) {
	    return (CoverageVacationReplacement) getHibernateTemplate().merge(unmergedReplacement);
	}
	
	 public CoverageVacationReplacement getCoverageVacationReplacementById(String id) {
		// parseLong throws NumberFormatException on null or non-numeric text.
		long longId = Long.parseLong(id);
		return getCoverageVacationReplacementById(longId);
	}
	
	private static final String QUERY_CHECK_IF_SCHEDULE_NAME_EXISTS = "select count(ct) as cnt " +
			"from com.mitebex.apex.model.time.CoverageTimeframeImpl as ct " +
			"where lower(ct.name) = lower(?) and ct.owner.id = ? and ct.id != ?";
	
	/**
	 * All three arguments are required. Names are compared without case, among schedules of the
	 * same owner, leaving out the schedule with scheduleId so keeping its own name is not a clash.
	 * Returns true only when the count equals exactly 1.
	 */
	public boolean checkIfScheduleNameExists(String scheduleName, Long coveragedId, Long scheduleId) {
		if(StringUtility.isEmptyString(scheduleName)) {
			throw new TelviRoInvalidDataException(getLogProxy()
					.logString(LogMessages.INVALID_NAME));
		}
		if(coveragedId == null) {
			throw new TelviRoInvalidDataException(getLogProxy()
					.logString(LogMessages.INVALID_COVERAGE_ID));
		}
		if(scheduleId == null) {
			throw new TelviRoInvalidDataException(getLogProxy()
					.logString(LogMessages.INVALID_SCH_ID));
		}
		Query query = this.getSession().createQuery(QUERY_CHECK_IF_SCHEDULE_NAME_EXISTS);
		query.setParameter(0, scheduleName);
		query.setParameter(1, coveragedId);
		query.setParameter(2, scheduleId);
		Long result = (Long)query.uniqueResult();
		return (result != null && result.longValue() == 1);
	}
	
	private static final String QUERY_CHECK_IF_TARGET_NAME_EXISTS = " select r " +
	     " from com.mitebex.apex.model.Recipient r where r.targetName = :targetName " +
	     " and r.organization.id = :orgId ";
	
	public boolean checkIfTargetNameExistsForOrg(String targetName, long orgId, long groupId) {
		if (StringUtility.isEmptyString(targetName)) {
			throw new TelviRoInvalidDataException(getLogProxy().logString(LogMessages.INVALID_TARGET_NAME));
		}
		
		// Compares targetName exactly, including case, across all recipient types in the
		// organization.
		Query q = getSession().createQuery(QUERY_CHECK_IF_TARGET_NAME_EXISTS);
		q.setParameter("targetName",targetName);
		q.setParameter("orgId", orgId);
		
		for(Object obj : q.list()) {
			
			// A person with this name always counts as a clash
			if(obj instanceof Person) {
				return true;
			}
			// A group clashes only when it is a different group than groupId, so the group being
			// edited can keep its name. Recipients that are neither persons nor groups never
			// clash.
			if(obj instanceof Group) {
				Group group = (Group)obj;
				if(group.getId() != groupId) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	private static final String QUERY_SCHEDULE_BY_TEAM = "" +
	     " select schedule " +
	     " from com.mitebex.apex.model.time.CoverageTimeframeImpl schedule where schedule.workerTeam = :team";
	
	/**
	 * Returns every schedule whose worker team is the given team.
	 */
	public Collection<CoverageTimeframe> getSchedulesByTeam(Team team) {
		
		Query q = getSession().createQuery(QUERY_SCHEDULE_BY_TEAM);
		q.setParameter("team", team);
		Collection<CoverageTimeframe> schedules = q.list();
		return schedules;
	}
	
	private static final String QUERY_SCHEDULE_BY_GROUP = "" +
     " select schedule " +
     " from com.mitebex.apex.model.time.CoverageTimeframeImpl schedule where schedule.owner = :group";

	/**
	 * Returns every schedule owned by the group, or an empty collection.
	 */
	public Collection<CoverageTimeframe> getSchedulesByGroup(Group group) {
		
		Query q = getSession().createQuery(QUERY_SCHEDULE_BY_GROUP);
		q.setParameter("group", group);
		Collection<CoverageTimeframe> schedules = q.list();
		return schedules;
	}

	private PersonDAO personDAO;

	/**
	 * @return the personDao
	 */
	public PersonDAO getPersonDAO() {
		return personDAO;
	}

	/**
	 * @param personDao
	 *            the personDao to set
	 */
	public void setPersonDAO(PersonDAO personDao) {
		this.personDAO = personDao;
	}

	private static final String QUERY_COUNT_ACTIVE_SYSTEM_GROUPS = "select count(cov) from com.mitebex.apex.model.time.GroupImpl cov ";

	/**
	 * The query has no organization or status condition, so it counts every GroupImpl row the
	 * session sees. A null count maps to 0.
	 */
	public int getSystemActiveGroupCount() {
		Query query = this.getSession().createQuery(QUERY_COUNT_ACTIVE_SYSTEM_GROUPS);
		Long result = (Long)query.uniqueResult();
		if (result == null) {
			return 0;
		}
		return result.intValue();
	}

	/**
	 * Direct membership: groups that own a schedule whose worker team includes :person. The size
	 * check leaves out empty teams.
	 */
	private static final String QUERY_GROUPS_I_BELONG_TO = "SELECT DISTINCT tf.owner FROM com.mitebex.apex.model.time.CoverageTimeframeImpl tf " +
	     " left join tf.workerTeam as team WHERE size(team.members) > 0 and :person IN elements(team.members) ";

	private static final String QUERY_INDIRECT_GROUPS_I_BELONG_TO = "SELECT DISTINCT tf1.owner, recipient FROM com.mitebex.apex.model.time.CoverageTimeframeImpl tf1 " +
		 " left join tf1.workerTeam as team1 " +
	     " left join team1.members as recipient WHERE recipient in (" + QUERY_GROUPS_I_BELONG_TO + ") ";
		 
	/**
	 * Returns a map from each owner group to a group that places the recipient there. Such an
	 * owner has, in its worker team, a group the recipient directly belongs to. When one owner is
	 * reached through several groups, the HashMap keeps the last row.
	 */
	public Map<Group, Group> getCoveragesIIndirectlyBelongTo(GroupableRecipient groupableRecipient) {
		Query query = getSession().createQuery(QUERY_INDIRECT_GROUPS_I_BELONG_TO);
		// setEntity binds the recipient as an entity. The nested direct-membership query uses this
		// :person.
		query.setEntity("person", groupableRecipient);
		Collection<Object[]> result = query.list();

		HashMap<Group, Group> indirect = new HashMap<Group, Group>();
		for (Object[] coverage : result) {
			indirect.put((Group)coverage[0], (Group)coverage[1]);
		}

		return indirect;
	}

	public Collection<Group> getCoveragesIBelongTo(GroupableRecipient groupableRecipient) {
		Query query = getSession().createQuery(QUERY_GROUPS_I_BELONG_TO);
		query.setEntity("person", groupableRecipient);
		return query.list();
	}
	
	private SubscriptionDAO subscriptionDAO;

	public SubscriptionDAO getSubscriptionDAO() {
		return subscriptionDAO;
	}

	public void setSubscriptionDAO(SubscriptionDAO subscriptionDAO) {
		this.subscriptionDAO = subscriptionDAO;
	}

	private TeamTemplateDAO teamTemplateDAO;

	public TeamTemplateDAO getTeamTemplateDAO() {
		return teamTemplateDAO;
	}

	public void setTeamTemplateDAO(TeamTemplateDAO teamTemplateDAO) {
		this.teamTemplateDAO = teamTemplateDAO;
	}
	
	private ScenarioDAO scenarioDAO;

	public ScenarioDAO getScenarioDAO() {
		return scenarioDAO;
	}

	public void setScenarioDAO(ScenarioDAO scenarioDAO) {
		this.scenarioDAO = scenarioDAO;
	}
	
	private LogProxy getLogProxy() {
		return this.logProxy;
	}
	
	private static final String QUERY_COUNT_OWNED_TEAMS = " select count(tm) " +
 		" from com.mitebex.apex.model.TeamImpl tm " +
 		" where tm.owner = ? ";
	 
	/**
	 * True when the group owns no team, meaning the count is 0 or less.
	 */
	public boolean isOwnedTeamsEmpty(Group group) {
		Query query = getSession().createQuery(QUERY_COUNT_OWNED_TEAMS);
		query.setParameter(0, group);
		return (Long) query.uniqueResult() <= 0;
	}
	
	public Long getOwnedTeamCount(Group group) {
		Query query = getSession().createQuery(QUERY_COUNT_OWNED_TEAMS);
		query.setParameter(0, group);
		return (Long) query.uniqueResult();
	}
		 
	 private static final String COUNT_HOLIDAY_SCHEDULES_FOR_GROUP = " select count(ctf.owner.id) " +
	 		" from com.mitebex.apex.model.time.DateRuleContainer drc, " +
	 		" com.mitebex.apex.model.time.CoverageTimeframeImpl ctf " +
	 		" where ctf.owner.id = ? AND " +
	 		" ctf.rules = drc AND EXISTS (" +
	 		" FROM com.mitebex.apex.model.time.HolidayContainer hc " + 
	 		" WHERE hc in elements(drc.inclusiveRules))";
	 
	 /**
	  * True when at least one schedule of the group has a holiday container among its included
	  * rules.
	  */
	 public boolean checkIfHolidaySchedulesExists(long groupId) {
		 Query query = this.getSession().createQuery(COUNT_HOLIDAY_SCHEDULES_FOR_GROUP);
		 query.setParameter(0, groupId);
		 return ((Long)query.uniqueResult()).longValue()>0l;
	 }
	 
	 private static final String QUERY_COUNT_ACTIVE_GROUPS_BY_ORG = "select count(cov) from com.mitebex.apex.model.time.GroupImpl cov " +
		" where cov.organization = ? and cov.deletedId = -1";

	/**
	 * deletedId -1 marks rows that are not deleted; purgeDeletedGroups treats any other value as
	 * deleted. A null count maps to 0.
	 */
	public int getActiveGroupCountByOrg(Organization organization) {
		Query query = this.getSession().createQuery(QUERY_COUNT_ACTIVE_GROUPS_BY_ORG);
		query.setParameter(0, organization);
		Long result = (Long)query.uniqueResult();
		if (result == null) {
			return 0;
		}
		return result.intValue();
	}
	
	private static final String QUERY_COUNT_ACTIVE_GROUPS = "select cov.organization.id, count(cov) from com.mitebex.apex.model.time.GroupImpl cov " +
		" where cov.deletedId = -1 group by cov.organization.id";

	/**
	 * Maps organization id to its count of non-deleted groups. Organizations with no such groups
	 * are absent from the map.
	 */
	public Map<Long, Long> getActiveGroupCounts() {
		Map<Long, Long> counts = new HashMap<Long, Long>();
		Query q = getSession().createQuery(QUERY_COUNT_ACTIVE_GROUPS);
		List<Object[]> list = q.list();
		for(Object[] row : list) {
			counts.put((Long)row[0], (Long)row[1]);
		}
		return counts;
	}

	private static final String DELINK_ONETIME_EXCLUSION = " UPDATE com.mitebex.apex.model.time.CoverageTimeframeImpl schedule " +
		" SET schedule.coveringShift = NULL " +
		" WHERE schedule.coveringShift.id = :drngId";
	
	// Clears references to the given date range as covering shift, with the deleted-timeframe filter switched off.
	public void delinkOneTimeExclusion(DateRange dateRange) {
		// The filter is switched back on only if it was enabled before, so the session keeps its
		// previous filter state.
		Filter filter = this.getSession().getEnabledFilter("ExcludeDeletedCoverageTimeframes");
		if(filter != null) {
			this.getSession().disableFilter("ExcludeDeletedCoverageTimeframes");
		}
		Query query = this.getSession().createQuery(DELINK_ONETIME_EXCLUSION);
		query.setParameter("drngId", dateRange.getId());
		// A bulk HQL update runs directly in the database. Entities already loaded in this session
		// keep their old coveringShift value.
		query.executeUpdate();
		
		if(filter != null) {
			this.getSession().enableFilter("ExcludeDeletedCoverageTimeframes");
		}
	}
	
	/**
	 * Native SQL that deletes deleted group recipients last updated at or before a cutoff. Each
	 * LEFT JOIN ... IS NULL pair keeps only rows with no reference in that table, and the GRP join
	 * leaves out ids that still have a non-deleted GRP row.
	 */
	private static final String PURGE_DELETED_GROUPS = "DELETE FROM recipients" 
				+ " WHERE recipient_id IN (SELECT r.RECIPIENT_ID "
					+ "FROM RECIPIENTS r " 
					+ "    LEFT JOIN AUDIT_EVS_ALL AEA1 ON (r.recipient_id = AEA1.RECIPIENT_ID) "
					+ "    LEFT JOIN ENH_MSG_RECIPIENTS ON (r.recipient_id = ENH_MSG_RECIPIENTS.RECIPIENT_ID) "
					+ "    LEFT JOIN EV_RECIPIENT_SO ON (r.recipient_id = EV_RECIPIENT_SO.RECIPIENT_ID) "
					+ "    LEFT JOIN EVS_TML ON (r.recipient_id = EVS_TML.OWNER) "
					+ "    LEFT JOIN GRP_TF ON (r.recipient_id = GRP_TF.GRP_ID) "
					+ "    LEFT JOIN IMPORTED_RECIPIENT ON (r.recipient_id = IMPORTED_RECIPIENT.RECIPIENT_ID) "
					+ "    LEFT JOIN RECIP_RESP_STATS ON (r.recipient_id = RECIP_RESP_STATS.RECIP_ID) "
					+ "    LEFT JOIN RECIPIENT_NTFN ON (r.recipient_id = RECIPIENT_NTFN.RECIPIENT_ID) "
					+ "    LEFT JOIN RECIPIENT_NTFN_ARC ON (r.recipient_id = RECIPIENT_NTFN_ARC.RECIPIENT_ID) "
					+ "    LEFT JOIN SNS ON (r.recipient_id = SNS.LAST_UPDATE_RECIPIENT_ID) "
					+ "    LEFT JOIN SNS_ARC ON (r.recipient_id = SNS_ARC.LAST_UPDATE_RECIPIENT_ID) "
					+ "    LEFT JOIN SNS_RECIPIENTS ON (r.recipient_id = SNS_RECIPIENTS.RECIPIENT_ID) "
					+ "    LEFT JOIN SNS_RECIPIENTS_ARC ON (r.recipient_id = SNS_RECIPIENTS_ARC.RECIPIENT_ID) "
					+ "    LEFT JOIN TM ON (r.recipient_id = TM.GRP_ID) "
					+ "    LEFT JOIN TM_TMPL_MBRSHIPS ON (r.recipient_id = TM_TMPL_MBRSHIPS.RECIPIENT_ID) "
					+ "    LEFT JOIN GRP ON (r.recipient_id = GRP.GRP_ID AND GRP.deleted_id = ?) " 
				+ "WHERE r.DELETED_ID != ? AND r.RECIPIENT_CAT = 'GROUP' AND r.WHEN_UPDATED <= ? " 
					+ "    AND AEA1.RECIPIENT_ID IS NULL " 
					+ "    AND ENH_MSG_RECIPIENTS.RECIPIENT_ID IS NULL "
					+ "    AND EV_RECIPIENT_SO.RECIPIENT_ID IS NULL AND EVS_TML.OWNER IS NULL " 
					+ "    AND GRP.GRP_ID IS NULL AND GRP_TF.GRP_ID IS NULL "
					+ "    AND IMPORTED_RECIPIENT.RECIPIENT_ID IS NULL AND RECIP_RESP_STATS.RECIP_ID IS NULL "
					+ "    AND RECIPIENT_NTFN.RECIPIENT_ID is null AND RECIPIENT_NTFN_ARC.RECIPIENT_ID IS NULL " 
					+ "    AND SNS.LAST_UPDATE_RECIPIENT_ID IS NULL AND SNS_ARC.LAST_UPDATE_RECIPIENT_ID IS NULL " 
					+ "    AND SNS_RECIPIENTS.RECIPIENT_ID IS NULL AND SNS_RECIPIENTS_ARC.RECIPIENT_ID IS NULL "
					+ "    AND TM.GRP_ID IS NULL AND TM_TMPL_MBRSHIPS.RECIPIENT_ID IS NULL " + ")";

	public long purgeDeletedGroups(long retentionPeriod) {
		SQLQuery query = this.getSession().createSQLQuery(PURGE_DELETED_GROUPS);
		// Both placeholders take -1, which marks non-deleted rows in DELETED_ID and deleted_id.
		query.setParameter(0, -1L);
		query.setParameter(1, -1L);
		// The cutoff is the current GMT time minus retentionPeriod in milliseconds. For example,
		// 86400000 puts it one day back. The method returns the number of rows deleted.
		Date date = new Date(DateUtil.getInstance().getGMTDate().getTime() - retentionPeriod);
		query.setParameter(2, date);
		return query.executeUpdate();
	}
	
	private MessagePanelRecipientDAO messagePanelRecipientDAO;

	public MessagePanelRecipientDAO getMessagePanelRecipientDAO() {
		return messagePanelRecipientDAO;
	}

	public void setMessagePanelRecipientDAO(
			MessagePanelRecipientDAO messagePanelRecipientDAO) {
		this.messagePanelRecipientDAO = messagePanelRecipientDAO;
	}
}

/*
 * Reads and writes Group (coverage) entities through Spring's HibernateTemplate and the bound
 * Hibernate session. It covers lookups by id, target name and external key, id lists of an
 * organization's schedules (CoverageTimeframeImpl, some filtered in memory by rule type), saving
 * and merging, and a soft delete that first detaches the group from subscriptions, team templates
 * and scenarios through injected DAOs. Vacation replacement records are saved and read here too.
 * getPageOfCoverages builds a permission-aware, sorted, paged query with HibernateQueryUtil and
 * returns a CoveragePageImpl. The collaborator DAOs come in through setters, and named session
 * filters are switched on and off around single queries.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.CoveragePage;
import com.mitebex.apex.dao.GroupDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.PersonDAO;
import com.mitebex.apex.dao.ScenarioDAO;
import com.mitebex.apex.dao.SubscriptionDAO;
import com.mitebex.apex.dao.TeamTemplateDAO;
import com.mitebex.apex.dao.hibernate.util.TelviRoQueryBuilder;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Status;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.CoverageTimeframeImpl;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRule;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.time.GroupImpl;
import com.mitebex.apex.model.time.HolidayContainer;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacement;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.hibernate.Criteria;
import org.hibernate.Filter;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Restrictions;
import org.springframework.orm.hibernate3.HibernateSystemException;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Hibernate/Spring DAO for working with Group and CoveragePage objects.
 * <p>
 * The classes are designed to be instantiated by the Spring Context
 * 
 */
public class GroupDAOImpl extends HibernateDaoSupport implements GroupDAO
{
    /** The log proxy. */
    private LogProxy             logProxy                         = new LogProxy(
                                                                          this.getClass());

    /** The Constant QUERY_COVERAGES. */
    private static final String QUERY_COVERAGES                   = "from com.mitebex.apex.model.time.GroupImpl cov ";

    /** The Constant QUERY_GROUP_BY_ID. */
    private static final String QUERY_GROUP_BY_ID                 = QUERY_COVERAGES
                                                                          + " where cov.id = :id";
    /** The Constant QUERY_FIND_BY_TARGET_NAME. */
    private static final String QUERY_FIND_BY_TARGET_NAME         = QUERY_COVERAGES
                                                                          + "where cov.organization = ? and cov.lowerTargetName = lower(?)";

    /** The Constant QUERY_FIND_BY_EXTERNAL_KEY. */
    private static final String QUERY_FIND_BY_EXTERNAL_KEY        = "select cov "
                                                                          + "  from com.mitebex.apex.model.time.GroupImpl cov "
                                                                          + "      ,com.mitebex.apex.model.location.Organization org"
                                                                          + " where cov.organization = org "
                                                                          + "   and org.id = ? "
                                                                          + "   and cov.externalKey = ?";

    /** The Constant QUERY_FIND_SCHEDULE_BY_EXTERNAL_KEY. */
    private static final String QUERY_FIND_SCHEDULE_BY_EXTERNAL_KEY   = "select schedule "
                                                                          + "  from com.mitebex.apex.model.time.CoverageTimeframeImpl schedule "
                                                                          + "      ,com.mitebex.apex.model.location.Organization org"
                                                                          + " where schedule.owner.organization = org "
                                                                          + "   and org.id = :orgId "
                                                                          + "   and schedule.externalKey = :externalKey";

    /** The Constant QUERY_ALL_COVERAGE_IDS_IN_ORG. */
    private static final String QUERY_ALL_COVERAGE_IDS_IN_ORG     = "select cov.id "
                                                                          + "  from com.mitebex.apex.model.time.GroupImpl cov "
                                                                          + "      ,com.mitebex.apex.model.location.Organization org"
                                                                          + " where cov.organization = org "
                                                                          + "   and org.id = :orgId";

    /** The Constant QUERY_ALL_SCHEDULE_IDS_IN_ORG. */
    private static final String QUERY_ALL_SCHEDULE_IDS_IN_ORG         = "select schedule.id "
                                                                          + "  from com.mitebex.apex.model.time.CoverageTimeframeImpl schedule "
                                                                          + "      ,com.mitebex.apex.model.location.Organization org "
                                                                          + " where schedule.owner.organization = org "
                                                                          + "   and org.id = :orgId";

	/** The Constant QUERY_ALL_SCHEDULE_IN_ORG. */
	private static final String QUERY_ALL_SCHEDULE_IN_ORG = "select schedule "
			+ "  from com.mitebex.apex.model.time.CoverageTimeframeImpl schedule "
			+ "      ,com.mitebex.apex.model.location.Organization org "
			+ " where schedule.owner.organization = org "
			+ "   and org.id = :orgId";
    
    /** The Constant QUERY_BY_SUPERVISOR. */
    private static final String QUERY_BY_SUPERVISOR               = QUERY_COVERAGES +
                                                                           "where ? in elements(cov.supervisors)";

    /** The Constant QUERY_GROUPS_BY_SITE. */
    private static final String QUERY_GROUPS_BY_SITE              = QUERY_COVERAGES
                                                                          + " where cov.site = ?";

    /** The Constant QUERY_COUNT_ACTIVE_SYSTEM_GROUPS. */
    private static final String QUERY_COUNT_ACTIVE_SYSTEM_GROUPS = "select count(cov) from com.mitebex.apex.model.time.GroupImpl cov ";

	/**
	 * Positional HQL that counts groups whose organization equals the bound Organization entity;
	 * getActiveGroupCountByOrg binds parameter 0 to it.
	 */
	private static final String QUERY_COUNT_ACTIVE_GROUPS_BY_ORG = "select count(cov) from com.mitebex.apex.model.time.GroupImpl cov "
			+ " where cov.organization = ? ";

    /** The query String to get replacement by id. */
    private static final String QUERY_REPLACEMENT_BY_ID           = "from com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacementImpl as v WHERE v.id = ?";

    /** The query String to get replacement. */
    private static final String QUERY_REPLACEMENT                 = "from com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacementImpl as v WHERE v.vacationer = ?";

    /** The count schedules by its name belonging to a group query. */
    private static final String QUERY_CHECK_IF_SCHEDULE_NAME_EXISTS   = "select count(ct) as cnt"
                                                                          + " from com.mitebex.apex.model.time.CoverageTimeframeImpl as ct"
                                                                          + " where"
                                                                          + " ct.name = ?"
                                                                          + " and ct.owner.id = ?"
                                                                          + " and ct.id != ?";

    /** The Query for getting groups recipient belongs to. */
    private static final String QUERY_GROUPS_I_BELONG_TO          = "SELECT DISTINCT tf.owner "
                                                                          + "FROM com.mitebex.apex.model.time.CoverageTimeframeImpl tf "
                                                                          + "     left join tf.workerTeam as team "
                                                                          + "WHERE size(team.members) > 0 and :person IN elements(team.members) ";

    /** Query which returns indirect groups I belong to. */
    private static final String QUERY_INDIRECT_GROUPS_I_BELONG_TO = "SELECT DISTINCT tf1.owner, recipient "
                                                                          + "FROM com.mitebex.apex.model.time.CoverageTimeframeImpl tf1 "
                                                                          + "     left join tf1.workerTeam as team1 "
                                                                          + "     left join team1.members as recipient "
                                                                          + "WHERE recipient in "
                                                                          + "(SELECT DISTINCT tf.owner "
                                                                          + "FROM com.mitebex.apex.model.time.CoverageTimeframeImpl tf "
                                                                          + "     left join tf.workerTeam as team "
                                                                          + "WHERE size(team.members) > 0 and :person IN elements(team.members) ) ";

    /** The Query to get the recipients with the target name in the organization. */
    private static final String QUERY_CHECK_IF_TARGET_NAME_EXISTS = " select r " +
    		" from com.mitebex.apex.model.Recipient r where r.targetName = :targetName " +
    		" and r.organization.id = :orgId ";
    
    /** The Query to get schedules by their worker team. */
    private static final String QUERY_SCHEDULE_BY_TEAM = " select schedule " +
    		" from com.mitebex.apex.model.time.CoverageTimeframeImpl schedule where schedule.workerTeam = :team";
    
    /**
     * Counts TeamImpl rows whose owner is the bound group; isOwnedTeamsEmpty reads a count of zero
     * as "owns no teams".
     */
    private static final String QUERY_COUNT_OWNED_TEAMS = " select count(tm) " +
            " from com.mitebex.apex.model.TeamImpl tm " +
            " where tm.owner = ? ";
    
    /**
     * Counts schedules owned by the given group id whose rule container holds at least one
     * HolidayContainer among its inclusive rules; a group with two such schedules yields 2, one
     * with none yields 0.
     */
    private static final String COUNT_HOLIDAY_SCHEDULES_FOR_GROUP = " select count(ctf.owner.id) " + 
            " from com.mitebex.apex.model.time.DateRuleContainer drc, " +
            " com.mitebex.apex.model.time.CoverageTimeframeImpl ctf " + 
            " where ctf.owner.id = ? AND " +
            " ctf.rules = drc AND EXISTS ( " + 
            " FROM com.mitebex.apex.model.time.HolidayContainer hc  " + 
            " WHERE hc in elements(drc.inclusiveRules))";
	/**
	 * Bulk HQL update that clears coveringShift on every schedule pointing at the given date range
	 * id; it runs directly in the database, so schedule objects already loaded in the session keep
	 * their old coveringShift value.
	 */
	private static final String DELINK_ONETIME_EXCLUSION = " UPDATE com.mitebex.apex.model.time.CoverageTimeframeImpl schedule "
			+ " SET schedule.coveringShift = NULL "
			+ " WHERE schedule.coveringShift.id = :drngId";

    /** The DAO to handling Persons from the database. */
    private PersonDAO            personDAO;

    /** The subscription dao. */
	private SubscriptionDAO subscriptionDAO;
	
	/**
	 * The team template DAO. 
	 */
	private TeamTemplateDAO teamTemplateDAO;
	
	/**
	 * Used only by deleteCoverage; like subscriptionDAO and teamTemplateDAO it is injected through
	 * its setter and must be set before any group is deleted.
	 */
	private ScenarioDAO	scenarioDAO;
	

    /**
     * Tries saveOrUpdate first so the passed instance itself becomes bound to the session; callers
     * must use the returned object, because on the fallback path it is a different instance.
     */
    public Group attachCoverage(Group coverage)
    {
        try
        {
            // Throws HibernateSystemException when Hibernate refuses to reattach this instance,
            // and the catch handles it.
            getHibernateTemplate().saveOrUpdate(coverage);
        }
        catch (HibernateSystemException e)
        {
            // fall back to merging the coverage into the session
            return (Group) getHibernateTemplate().merge(coverage);
        }
        // Reached only when saveOrUpdate succeeded, so the argument is now the persistent
        // instance.
        return coverage;
    }

    /**
     * The argument is not read; the method acts on the whole current session, writing every
     * pending change and then detaching every loaded entity.
     */
    public void persistCoverage(Group cov)
    {
        getHibernateTemplate().flush();
        // Must come after flush: clearing first would discard changes that were not yet written.
        getHibernateTemplate().clear();
    }

    /**
     * Returns the group with this id, or null when no row matches; the id key keeps uniqueResult
     * from seeing more than one row.
     */
    public Group getCoverage(long id)
    {
        Query q = getSession().createQuery(QUERY_GROUP_BY_ID);
        q.setParameter("id", id);
        return (Group) q.uniqueResult();
    }

    /**
     * The match ignores case because the stored lowerTargetName is compared with lower(name); when
     * several groups match, the first row returned is used.
     */
    public Group getCoverageByTargetName(Organization org, String name)
    {
        Object[] params = {org, name};
        // The array order must follow the placeholders: organization first, then the name.
        List l = getHibernateTemplate().find(QUERY_FIND_BY_TARGET_NAME, params);

        if (!l.isEmpty())
        {
            return (Group) l.get(0);
        }
        else
        {
            return null;
        }
    }

    /**
     * Looks up by the organization's numeric id and the group's external key; with no match it
     * returns null, with several it returns the first row.
     */
    public Group getCoverageByOrgName(long orgId, String externalKey)
    {
        Object[] params = {orgId, externalKey};
        List l = getHibernateTemplate().find(QUERY_FIND_BY_EXTERNAL_KEY,
                params);

        if (!l.isEmpty())
        {
            return (Group) l.get(0);
        }
        else
        {
            return null;
        }
    }

    /**
     * Finds a schedule through its owning group's organization; returns null when none matches,
     * and uniqueResult throws if two schedules in the organization share the key.
     */
    public CoverageTimeframeImpl getScheduleByOrgName(long orgId,
            String externalKey)
    {
        Query q = getSession().createQuery(QUERY_FIND_SCHEDULE_BY_EXTERNAL_KEY);
        q.setParameter("orgId", orgId);
        q.setParameter("externalKey", externalKey);
        
        return (CoverageTimeframeImpl)q.uniqueResult();
    }

    /**
     * Returns only the ids of the organization's groups, so no group entities are loaded.
     */
    public Collection<Long> getAllCoverageIDsInOrg(long orgId)
    {
        Query q = getSession().createQuery(QUERY_ALL_COVERAGE_IDS_IN_ORG);
        q.setParameter("orgId", orgId);
        
        return (Collection<Long>)q.list();
    }
       
    /**
     * Schedules carry no organization of their own, so the query reaches it through
     * schedule.owner.organization.
     */
    public Collection<Long> getAllScheduleIDsInOrg(long orgId)
    {
    	Query q = getSession().createQuery(QUERY_ALL_SCHEDULE_IDS_IN_ORG);
    	q.setParameter("orgId", orgId);

    	return (Collection<Long>)q.list();
    }
    
    /**
     * Loads every schedule entity in the organization and keeps the ids of those with at least one
     * RepeatingPattern among their included rules.
     */
    public Collection<Long> getAllRecurringScheduleIDsInOrg(long orgId){
    	Query q = getSession().createQuery(QUERY_ALL_SCHEDULE_IN_ORG);
    	q.setParameter("orgId", orgId);
         
        Collection<Long> ids = new ArrayList<Long> ();
        List scheduleResult = q.list();
        
		for (Object object : scheduleResult) {
			CoverageTimeframe ctf = (CoverageTimeframe)object;
			for (DateRule dr : ctf.getIncludedRules()) {
				// The break stops at the first matching rule, so each schedule id is added at most
				// once; rules [HolidayContainer, RepeatingPattern, RepeatingPattern] add the id a
				// single time.
				if (dr instanceof RepeatingPattern){
					ids.add(ctf.getId());
					break;
				}
			}
			
		}

    	return ids;
    }
    
    /**
     * Same scan as getAllRecurringScheduleIDsInOrg but tests for HolidayContainer, so a schedule
     * holding both rule kinds appears in both id lists.
     */
    public Collection<Long> getAllHolidayScheduleIDsInOrg(long orgId){
    	Query q = getSession().createQuery(QUERY_ALL_SCHEDULE_IN_ORG);
    	q.setParameter("orgId", orgId);
         
        Collection<Long> ids = new ArrayList<Long> ();
        List scheduleResult = q.list();
        
		for (Object object : scheduleResult) {
			CoverageTimeframe ctf = (CoverageTimeframe)object;
			for (DateRule dr : ctf.getIncludedRules()) {
				if (dr instanceof HolidayContainer){
					ids.add(ctf.getId());
					break;
				}
			}
			
		}

    	return ids;
    }
    

    /**
     * Hibernate copies the detached state onto a session-bound instance and returns that instance;
     * the argument stays detached.
     */
    public Group mergeCoverage(Group unmergedCoverage)
    {
        return (Group) this.getHibernateTemplate().merge(unmergedCoverage);
    }

    /**
     * A null group raises TelviRoCouldNotSaveOrUpdateException before Hibernate is touched;
     * otherwise saveOrUpdate inserts or updates depending on whether the entity has an identifier.
     */
    public void saveOrUpdate(Group coverage)
    {
        if (coverage == null)
        {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
                    .logString(LogMessages.INVALID_GROUP));
        }

        this.getHibernateTemplate().saveOrUpdate(coverage);
    }

    /**
     * Save or update a vacation replacement
     * 
     * @param coverageVacation
     */
    public void saveOrUpdateCoverageVacation(
            CoverageVacationReplacement coverageVacation)
    {
        // Same null guard as saveOrUpdate, with a message specific to vacation replacements.
        if (coverageVacation == null)
        {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
                    .logString(LogMessages.INVALID_GROUP_VA));
        }

        this.getHibernateTemplate().saveOrUpdate(coverageVacation);
    }

    /**
     * A null group raises TelviRoInvalidArgumentException before any collaborator is called; all
     * three collaborator DAOs must be injected or the matching call fails.
     */
    public void deleteCoverage(Group coverage)
    {
        if (coverage == null)
            throw new TelviRoInvalidArgumentException(getLogProxy()
                    .logString(LogMessages.INVALID_GROUP_REMOVE));

		/*
		 * Remove Coverage from Subscriptions.
		 */
        getSubscriptionDAO().removeRecipientFromSubscriptions(coverage);

		/*
		 * Remove Coverage from Team Templates.
		 */
        getTeamTemplateDAO().removeRecipientFromTeamTemplates(coverage);

		/*
		 * Remove Coverage from Scenario
		 */
		getScenarioDAO().removeRecipientFromScenario(coverage);

        /*
         * Set isDeleted to true
         */
        coverage.setIsDeleted(true);
        // The row is kept with isDeleted set, so deletion here is a flag change persisted through
        // saveOrUpdate, not a SQL delete.
        this.getHibernateTemplate().saveOrUpdate(coverage);
    }

    public List<Group> filterCoverages(Organization org,
            SearchCriteria andCriteria)
    {
        // Passing null for the or-criteria makes that branch in the overload skip them.
        return filterCoverages(org, andCriteria, null);
    }

    /**
     * A null organization raises TelviRoCouldNotSaveOrUpdateException before any session work; the
     * organization restriction is always added first, and each criteria set only when it is
     * non-null and has a criterion.
     */
    public List<Group> filterCoverages(Organization org,
            SearchCriteria andCriteria, SearchCriteria orCriteria)
    {
        if (org == null)
        {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
                    .logString(LogMessages.INVALID_ORG));
        }
        // Uses the session factory's current session, so a transaction-bound session must already
        // exist when this runs.
        Session currentSession = getHibernateTemplate().getSessionFactory()
                .getCurrentSession();

        TelviRoQueryBuilder hibernateQueryUtil = new TelviRoQueryBuilder();
        hibernateQueryUtil.setEntityClass(GroupImpl.class);
        hibernateQueryUtil.setHibernateSession(currentSession);

        SearchCriterion orgCriterion = new BasicSearchCriterionImpl();
        orgCriterion.setSearchFieldName("organization");
        orgCriterion.setOperator(SearchType.EQUALS);
        orgCriterion.setValue(org);

        hibernateQueryUtil.and(orgCriterion);

        if (andCriteria != null && andCriteria.hasCriterion())
        {
            hibernateQueryUtil.and(andCriteria);
        }

        if (orCriteria != null && orCriteria.hasCriterion())
        {
            hibernateQueryUtil.and(orCriteria);
        }

        return hibernateQueryUtil.list();
    }

    /**
     * String ids are turned into Longs (a non-numeric id throws NumberFormatException) and fetched
     * with one IN restriction; null or empty input returns an empty set without querying.
     */
    public Collection<Group> getCoverages(Collection<String> coverageIds)
    {
        // The TreeSet sorts by Group's natural ordering and keeps only one of any groups that
        // compare equal.
        Collection<Group> result = new TreeSet<Group>();
        if (coverageIds != null && coverageIds.size() > 0)
        {
            Criteria crit = getCurrentSession()
                    .createCriteria(GroupImpl.class);

            crit.add(Restrictions.in("id", getLongIds(coverageIds)));
            List<Group> list = crit.list();
            result.addAll(list);
        }
        return result;
    }

    /**
     * A null organization yields an empty set instead of an exception.
     */
    public Collection<Group> getCoverages(Organization org)
    {
        Collection<Group> result = new TreeSet<Group>();
        if (org != null)
        {
            Criteria crit = getCurrentSession()
                    .createCriteria(GroupImpl.class);

            crit.add(Restrictions.eq("organization", org));
            List<Group> list = crit.list();
            result.addAll(list);
        }
        return result;
    }

    /**
     * The supervisor must not be null, since hasRole is called on it; the result comes back sorted
     * in a TreeSet.
     */
    @SuppressWarnings("unchecked")
    public Collection<Group> getSupervisedCoverages(Person supervisor)
    {
        Collection<Group> result = new TreeSet<Group>();

        // Holders of the COMPANY role see every group of their own organization rather than only
        // the ones that list them as supervisor.
        if (supervisor.hasRole("COMPANY"))
        {
            Organization org = supervisor.getOrganization();
            return getCoverages(org);
        }

        // The positional parameter is matched against the elements of each group's supervisors
        // collection.
        List<Group> list = (List<Group>) getHibernateTemplate().find(
                QUERY_BY_SUPERVISOR, supervisor);
        result.addAll(list);

        return result;
    }

    /**
     * A null site raises TelviRoInvalidDataException instead of running the query.
     */
    public Collection<Group> getGroupsInSite(Site site)
    {
        if (site == null)
        {
            throw new TelviRoInvalidDataException(getLogProxy().logString(
                    LogMessages.INVALID_SITE));
        }
        return (Collection<Group>) getHibernateTemplate().find(
                QUERY_GROUPS_BY_SITE, site);
    }

    /**
     * Shared by both getCoverages overloads so their Criteria queries run in the transaction-bound
     * session.
     */
    private Session getCurrentSession()
    {
        return getHibernateTemplate().getSessionFactory().getCurrentSession();
    }

    /**
     * Return a list of vacation replacements for a given person.
     */
    public Collection<CoverageVacationReplacement> getCoverageVacationReplacements(
            Person person)
    {
        // The buffer only copies the constant; the query returns every replacement whose
        // vacationer is the given person.
        StringBuffer hsql = new StringBuffer(128);
        hsql.append(QUERY_REPLACEMENT);
        return getHibernateTemplate().find(hsql.toString(), person);
    }

    public CoverageVacationReplacement getCoverageVacationReplacementById(
            long id)
    {
        // Stays null when no replacement has this id.
        CoverageVacationReplacement result = null;
        // hsql string

        StringBuffer hsql = new StringBuffer();
        hsql.append(QUERY_REPLACEMENT_BY_ID);

        // The primitive id is boxed because HibernateTemplate.find takes an Object parameter.
        List list = getHibernateTemplate().find(hsql.toString(), new Long(id));
        if (list.size() > 0)
        {
            result = (CoverageVacationReplacement) list.get(0);
        }

        return result;
    }

    public CoverageVacationReplacement mergeVacationReplacement(
            Person unmergedReplacement)
    {
        return (CoverageVacationReplacement) this.getHibernateTemplate().merge(
                unmergedReplacement);
    }

    public CoverageVacationReplacement getCoverageVacationReplacementById(
            String idStr)
    {
        // Long.parseLong throws NumberFormatException for a null or non-numeric string before any
        // query runs.
        long id = Long.parseLong(idStr);
        return getCoverageVacationReplacementById(id);
    }

    public boolean checkIfScheduleNameExists(String name, Long coverageId,
            Long scheduleId)
    {

        // All three arguments are required; a blank name or a null id raises
        // TelviRoInvalidDataException before the query.
        if (StringUtility.isEmptyString(name))
        {
            throw new TelviRoInvalidDataException(getLogProxy().logString(
                    LogMessages.INVALID_NAME));
        }

        if (coverageId == null)
        {
            throw new TelviRoInvalidDataException(getLogProxy().logString(
                    LogMessages.INVALID_COVERAGE_ID));
        }

        if (scheduleId == null)
        {
            throw new TelviRoInvalidDataException(getLogProxy().logString(
                    LogMessages.INVALID_SCH_ID));
        }

        // Counts schedules of the same group with this exact name, leaving out the schedule being
        // checked so that its own name does not count against it.
        Query query = getSession().createQuery(QUERY_CHECK_IF_SCHEDULE_NAME_EXISTS);
        query.setParameter(0, name);
        query.setParameter(1, coverageId);
        query.setParameter(2, scheduleId);
        Long result = (Long) query.uniqueResult();
        // Example: group 5 has schedule 10 named "Day". Checking "Day" for schedule 11 counts 1
        // and returns true; checking it for schedule 10 counts 0 and returns false.
        if (result != null && result == 1)
        {
            return true;
        }

        return false;


    }

	/**
	 * {@inheritDoc}
	 */
	public boolean checkIfTargetNameExistsForOrg(String targetName,
			long orgId, long groupId) {
		// A null or empty target name raises TelviRoInvalidDataException before querying.
		if (StringUtility.isEmptyString(targetName)) {
			throw new TelviRoInvalidDataException(getLogProxy().logString(
					LogMessages.INVALID_TARGET_NAME));
		}
		
		
		// Queries the Recipient supertype, so people and groups of the organization are both
		// returned when their targetName equals the argument.
		Query q = getSession().createQuery(QUERY_CHECK_IF_TARGET_NAME_EXISTS);
		q.setParameter("targetName", targetName);
		q.setParameter("orgId", orgId);
		List resultList=q.list();
		for (Object object : resultList) {
			
			
			// Any person holding the name counts as a clash at once.
			if (object instanceof Person) { 
				return true;
			}
			Group group=null;
			if (object instanceof Group)
			{
				group = (Group)object;
				// A group clashes only when it is not the group being checked. Example: org group
				// 7 is named "Ops"; checking "Ops" for groupId 7 returns false, for groupId 8
				// true.
				if (group.getId() != groupId){
					return true;
				}
			}
			
			
		}
		// Reached when no rows came back or every row was the checked group itself or a recipient
		// of another type.
		return false;
	}

	/**
	 * Returns every schedule whose workerTeam is this team, with no organization restriction.
	 */
	public Collection<CoverageTimeframe> getSchedulesByTeam(Team team) {
		Query q = getSession().createQuery(QUERY_SCHEDULE_BY_TEAM);
		q.setParameter("team", team);
		
		return q.list();
	}

    /**
     * Gets the person dao.
     * 
     * @return the personDAO
     */
    public PersonDAO getPersonDAO()
    {
        return personDAO;
    }

    /**
     * Sets the person dao.
     * 
     * @param personDao
     *            the personDAO to set
     */
    public void setPersonDAO(PersonDAO personDao)
    {
        this.personDAO = personDao;
    }

    /**
     * The HQL has no where clause, so every GroupImpl row is counted; a null count is reported as
     * 0, and the Long is narrowed to int.
     */
    public int getSystemActiveGroupCount()
    {
        Query query = getSession()
                .createQuery(QUERY_COUNT_ACTIVE_SYSTEM_GROUPS);
        Long result = (Long) query.uniqueResult();
        if (result == null)
            return 0;
        return result.intValue();
    }

    /**
     * Get a map -keys are the coverages whichI belong to ; value is the object
     * which made me a member of this coverage.
     * 
     * @param p
     *            - The recipient for which we want the coverages information.
     */
    @SuppressWarnings("unchecked")
	public Map<Group, Group> getCoveragesIIndirectlyBelongTo(
            GroupableRecipient p)
    {
        // The subquery finds groups owning a schedule whose worker team lists p directly. The
        // outer query then finds groups whose schedule teams list one of those groups as a member.
        // Each row pairs the outer group with that direct group.
        Query query = getSession()
                .createQuery(QUERY_INDIRECT_GROUPS_I_BELONG_TO);
        query.setEntity("person", p);
        Collection<Object[]> result = query.list();
        Map<Group, Group> indirect = new HashMap<Group, Group>();

        for (Object[] coverage : result)
        {
            // The map keeps one entry per outer group; when p reaches the same group through two
            // direct groups, the later row overwrites the earlier.
            indirect.put((Group) coverage[0], (Group) coverage[1]);
        }

        return indirect;
    }

    /**
     * Get a collection of direct coverages that object is a member of.
     * 
     * @param p
     *            - the recipient which we are interested.
     */
    @SuppressWarnings("unchecked")
	public Collection<Group> getCoveragesIBelongTo(GroupableRecipient p)
    {
        // Returns groups owning at least one schedule whose worker team lists p; DISTINCT
        // collapses groups that qualify through several schedules.
        Query query = getSession().createQuery(QUERY_GROUPS_I_BELONG_TO);
        query.setEntity("person", p);

        return query.list();
    }

    /**
     * Implementation of the CoveragePage interface which is returned by the get
     * page of coverages methods.
     */
    public class CoveragePageImpl implements CoveragePage
    {

        /** The coverages. */
        private List<Group> coverages;

        /** The number of pages. */
        private int         numberOfPages;

        /** The total count. */
        private int         total;

        /** The next record number */
        private int         nextRecordNumber;

        public List<Group> getCoverages()
        {
            // Lazily creates the list, so callers never get null and addCoverages always has a
            // list to append to.
            if (coverages == null)
            {
                coverages = new ArrayList<Group>();
            }

            return coverages;
        }

        public void setCoverages(List<Group> coverages)
        {
            this.coverages = coverages;
        }

        public void addCoverages(Collection<Group> coverages)
        {
            // Appends to whatever list the page holds, including one passed in through
            // setCoverages.
            this.getCoverages().addAll(coverages);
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
            // Also guards against a negative stored value, so the result is never below 0.
            if (nextRecordNumber < 0)
            {
                return 0;
            }

            return nextRecordNumber;
        }

        public void setNextPageNumber(int nextRecordNumber)
        {
            // Negative inputs are stored as 0; for example, -3 becomes 0, while 4 is kept as 4.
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

    /**
     * Gets the page of coverages.
     * 
     * @param targetUser
     *            the user
     * @param org
     *            the org
     * @param initialCriteria
     *            the search criteria
     * @param excludedCoverageIds
     *            ids of coverages to leave out
     * @param activeOnly
     *            whether only active coverages are returned
     * @param showSupervisedOnly
     *            whether only supervised coverages are returned
     * @param pageNumber
     *            the page
     * @param pageSize
     *            the page size
     * @param comparator
     * @param sortDirectionLabel
     * @return the coverages
     */
    public CoveragePage getPageOfCoverages(Person targetUser, Organization org,
            SearchCriteria initialCriteria, Collection<String> excludedCoverageIds,
            boolean activeOnly, boolean showSupervisedOnly,
            int pageNumber, int pageSize, Comparator<Group> comparator,
            String sortDirectionLabel)
    {
        // Delegates with countOnly false, so the page also carries its coverages and page count.
        return this.getPageOfCoverages(targetUser, org, initialCriteria, excludedCoverageIds,
                activeOnly, showSupervisedOnly, pageNumber, pageSize,
                comparator, sortDirectionLabel, false);
    }

    /**
     * Add the parameters to the query
     * 
     * @param query
     * @param additionalParameters
     * @return
     */
    Query setParametersToQuery(Query query,
            Map<String, Object> additionalParameters)
    {
        // Collection values are bound with setParameterList for IN clauses such as :targetRoles,
        // others with setParameter; each key must be a named parameter in the query, or Hibernate
        // rejects the binding.
        for (String param : additionalParameters.keySet())
        {
            Object paramValue = additionalParameters.get(param);
            if (paramValue instanceof Collection<?>)
            {
                query.setParameterList(param, (Collection) paramValue);
            }
            else
            {
                query.setParameter(param, additionalParameters.get(param));
            }
        }
        return query;
    }

    /**
     * One set of restrictions builds two queries: a count query for the total and a data query
     * that is sorted and paged. The finally block switches off the exclusion filter on every exit,
     * including the countOnly return and exceptions.
     */
    public CoveragePage getPageOfCoverages(Person targetUser,
            Organization org, SearchCriteria initialCriteria,
            Collection<String> excludedCoverageIds,
            boolean activeOnly, boolean showSupervisedOnly,
            int pageNumber, int pageSize, Comparator<Group> comparator,
            String sortDirectionLabel, boolean countOnly)
    {
        try
        {
            // Filled in below; with countOnly only the total is set.
            CoveragePageImpl page = new CoveragePageImpl();

        // load the administrative group objects the user belongs to
        // we use this to match coverages observed by those groups
        Collection<Object> agResultSet = new HashSet<Object>(
                128);

        // The user's administrative groups become the :targetRoles list that the observer checks
        // use.
        agResultSet.addAll(targetUser.getAdministrativeGroups());

        // Zero-based offset of the page's first row; page 3 with pageSize 20 starts at row 40,
        // page 1 at row 0.
        int firstRecord = (pageNumber - 1) * pageSize;

			/*
			 * Setup the hibernate query util.
			 */
            Session currentSession = getHibernateTemplate()
                    .getSessionFactory().getCurrentSession();
            // The entity alias "coverage" must match the hand-written HQL fragments added below,
            // which refer to coverage.observers, coverage.status and so on.
            HibernateQueryUtil hibernateQueryUtil = new HibernateQueryUtil();
        hibernateQueryUtil.setEntityName("coverage");
        hibernateQueryUtil.setUseAlias(false);
        hibernateQueryUtil.setEntityClass(GroupImpl.class);
        hibernateQueryUtil.setHibernateSession(currentSession);
        hibernateQueryUtil.setIncludeSelect(true);

			/*
			 * Add the rules which specify that we only want coverages that are
			 * in a specific organization.
			 */
        SearchCriterion orgCriterion = new BasicSearchCriterionImpl();
        orgCriterion.setSearchFieldName("organization");
        orgCriterion.setOperator(SearchType.EQUALS);
        orgCriterion.setValue(org);

        // Always restricts to the given organization before any caller-supplied criteria.
        hibernateQueryUtil.and(orgCriterion);

        if (initialCriteria != null && initialCriteria.hasCriterion())
        {
            hibernateQueryUtil.and(initialCriteria);
        }

			/*
			 * Enable the session filter that leaves out records with ids in
			 * the excludedCoverageIds parameter.
			 */
        if (excludedCoverageIds != null && !excludedCoverageIds.isEmpty())
        {
            // Turns on the session filter that hides groups whose id is in the list; it stays on
            // for both queries and is switched off in the finally block.
            getSession().enableFilter("ExcludeRecipientsByIdFilter")
                    .setParameterList("excludedIds",
                            getLongIds(excludedCoverageIds));
        }

        // Collects the named parameters the HQL fragments introduce, so that the count query and
        // the data query get the same bindings.
        Map<String, Object> additionalParameters = new LinkedHashMap<String, Object>();
			/*
			 * Based on whether or not we are looking for all coverages or just
			 * the one the user supervises we build the appropriate security
			 * logic.
			 */
        if (showSupervisedOnly)
        {
            // Keeps only groups found in the target user's coveragesSupervised collection.
            hibernateQueryUtil.and(" exists ( from com.mitebex.apex.model.Person as p1 "
                    + " where p1 = :targetUser and coverage in elements(p1.coveragesSupervised) )");
                additionalParameters.put("targetUser", targetUser);
        }
        else if (!targetUser.isCompanyAdmin() && !targetUser.isSuperAdmin() && !targetUser.isSupportUser() && targetUser.getCoveragesSupervised().isEmpty())
        {
            // Check for observers if the user does not have one of the
            // company, superadmin or support roles
			hibernateQueryUtil
					.and(
							" coverage.allRolesObserve = true or "
									+ " exists ( "
									+ " from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag "
									+ " where ag = any elements(coverage.observers) and ag in (:targetRoles)"
									+ ")");
                // For users without the company admin, super admin or support role who supervise
                // nothing, a group is visible when all roles observe it or one of the user's
                // administrative groups is among its observers.
                additionalParameters.put("targetRoles", agResultSet);
        }
        else if (!targetUser.isCompanyAdmin() && !targetUser.isSuperAdmin() && !targetUser.isSupportUser())
        {
			// Users who lack those roles but supervise groups also see the groups they supervise;
			// company admins, super admins and support users fall through to no visibility
			// restriction beyond organization and criteria.
			hibernateQueryUtil
					.and(
							" coverage.allRolesObserve = true or "
									+ " exists ( "
									+ " from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag "
									+ " where ag = any elements(coverage.observers) and ag in (:targetRoles)"
									+ ") or "
									+ " exists ( from com.mitebex.apex.model.Person as p1 "
									+ " where p1 = :targetUser and coverage in elements(p1.coveragesSupervised) )");
                additionalParameters.put("targetRoles", agResultSet);
                additionalParameters.put("targetUser", targetUser);
        }

			/*
			 * Checks if we only want to show the active coverages. If this is
			 * the case a restriction is added to the query util.
			 */
        if (activeOnly)
        {
            // Status.ACTIVE is embedded in the HQL through its string form, quoted as a literal.
            hibernateQueryUtil.and("coverage.status ='" + Status.ACTIVE + "'");
        }

			/*
			 * This query is initially a rowcount query of all objects that
			 * match the restrictions.
			 */

            Query countQuery = hibernateQueryUtil.getCountQuery();
        // The count query needs the same parameters as the data query, or its named placeholders
        // stay unbound.
        countQuery = setParametersToQuery(countQuery, additionalParameters);
            // The Long count is narrowed to int for the page's size fields.
            Integer size = ((Long) countQuery.uniqueResult()).intValue();

			/*
			 * If countOnly is true we don't care about the objects, just the
			 * number. So we set that on the CoveragePage and return.
			 */
        if (countOnly)
        {
            // The lazy getter makes the coverage list empty and numberOfPages stays 0 on a
            // count-only page.
            page.setTotal(size);

            return page;
        }

			/*
			 * If the user asks for a record number that exceeds the total
			 * count then the first result is adjusted to equal the total count.
			 */
        if (firstRecord > size)
        {
            // Clamps the offset. Example: total 35, page 5 of size 10 gives offset 40, which
            // becomes 35, so the page comes back empty instead of failing.
            firstRecord = size;
        }

			/*
			 * Does sorting for us.
			 */
			List<String> columnsToOrder = new ArrayList<String>();
        // The sort column is chosen by comparing the comparator's class with the classes of
        // GroupImpl's comparators; a null or unrecognized comparator sorts by targetName.
        if (comparator != null
                && comparator.getClass().equals(
                        GroupImpl.getDescriptionComparator().getClass()))
        {
            columnsToOrder.add("description");
            }
        else if (comparator != null
                && comparator.getClass().equals(
                        GroupImpl.getActiveComparator().getClass()))
        {
            columnsToOrder.add("status");
        }
        else if (comparator != null
                && comparator.getClass().equals(
                        GroupImpl.getCompleteComparator().getClass()))
        {
            columnsToOrder.add("complete");
        }
        else
        {
            columnsToOrder.add("targetName");
        }

        // Ascending unless the label is exactly "REVERSE".
        boolean order = true;

        if (!StringUtility.isEmptyString(sortDirectionLabel)
                && sortDirectionLabel.equals("REVERSE"))
        {
            order = false;
        }

        hibernateQueryUtil.orderBy(columnsToOrder, order, true);

			/*
			 * This query is now the real query that pulls the data from the
			 * database.
			 */
        Query query = hibernateQueryUtil.getQuery();
        // Binds the same parameters to the data query as were bound to the count query.
        query = setParametersToQuery(query, additionalParameters);

			/*
			 * If the pageSize is not positive then we get all values
			 * else we only set as many as will be on the returned page.
			 */
        if (pageSize > 0)
        {
            // A page size of zero or less leaves the row count unlimited, so every row from the
            // offset onward is returned.
            query.setMaxResults(pageSize);
        }

			/*
			 * Set the first result to ignore the pages before the requested
			 * page.
			 */
        if (firstRecord > 0)
        {
            // An offset of zero or below sets no first result; pageNumber 0 gives a negative
            // offset and is treated like page 1.
            query.setFirstResult(firstRecord);
        }

			/*
			 * Get the results.
			 */
        List objects = query.list();
			// With includeSelect on, each row comes back as an Object[] whose first element is the
			// group.
			List coverages = new ArrayList(objects.size());

			/*
			 * Convert the results into a set of coverages.
			 */
        for (Object[] objArray : (List<Object[]>) objects)
        {
            coverages.add((Group) objArray[0]);
        }

        page.setCoverages(coverages);

        // Example: total 35 with pageSize 10 gives 3 full pages, and the remainder 5 raises it to
        // 4; a non-positive page size counts as 1 page.
        int numberOfPages = pageSize > 0 ? size / pageSize : 1;

        if (pageSize > 0 && size % pageSize > 0)
        {
            ++numberOfPages;
        }

        page.setNumberOfPages(numberOfPages);
        page.setTotal(size);
        // Set to pageNumber + 1 even when this is the last page; callers compare it with
        // numberOfPages.
        page.setNextPageNumber(pageNumber + 1);

        return page;
        }
        finally
        {
            // Switches off the filter by name whether or not this call turned it on, so an
            // exclusion list never carries over to later queries on the session.
            getSession().disableFilter("ExcludeRecipientsByIdFilter");
        }
    }

    /**
     * Convert the list of string ids to a list of long ids.
     * 
     * @param stringIds
     * @return
     */
    private Collection<Long> getLongIds(Collection<String> stringIds)
    {
        // The HashSet drops duplicate ids; Long.valueOf throws NumberFormatException for a null or
        // non-numeric string.
        Collection<Long> ids = new HashSet<Long>();
        for (String id : stringIds)
        {
            ids.add(Long.valueOf(id));
        }

        return ids;
    }

	/**
	 * @return the subscriptionDAO
	 */
	public SubscriptionDAO getSubscriptionDAO() {
		return subscriptionDAO;
	}

	/**
	 * @param subscriptionDAO the subscriptionDAO to set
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
	 * @param teamTemplateDAO the teamTemplateDAO to set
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
	 * @param scenarioDAO the scenarioDAO to set
	 */
	public void setScenarioDAO(ScenarioDAO scenarioDAO) {
		this.scenarioDAO = scenarioDAO;
	}

	private LogProxy getLogProxy(){
        return logProxy;
    }

	/**
	 * Counts teams owned by the group; true only when the count is zero.
	 */
	public boolean isOwnedTeamsEmpty(Group group) {
		Query query = getSession().createQuery(QUERY_COUNT_OWNED_TEAMS);
		query.setParameter(0, group);
		Long result = (Long) query.uniqueResult();
		if (result > 0)
			return false;
		return true;
	}

    /*
     * (non-Javadoc)
     *
     * @see com.mitebex.apex.dao.GroupDAO#checkIfHolidaySchedulesExists(long)
     */
    public boolean checkIfHolidaySchedulesExists(long groupId)
    {
        // Binds the numeric group id to the owner id placeholder; true when at least one schedule
        // of the group holds a holiday rule.
        Query query = getSession().createQuery(COUNT_HOLIDAY_SCHEDULES_FOR_GROUP);
        query.setParameter(0, groupId);

            Long result = (Long) query.uniqueResult();
            if (result > 0)
            {
                return true;
            }

            return false;
        }

	/**
	 * Same counting as getSystemActiveGroupCount but restricted to one organization; a null count
	 * gives 0.
	 */
	public int getActiveGroupCountByOrg(Organization org) {
		Query query = getSession().createQuery(QUERY_COUNT_ACTIVE_GROUPS_BY_ORG);
		query.setParameter(0, org);
		Long result = (Long) query.uniqueResult();
		if (result == null)
			return 0;
		return result.intValue();
	}

	@Override
	public void delinkOneTimeExclusion(DateRange dateRange) {
		// Records whether the filter was on, so it is switched on again afterward only in that
		// case.
		Filter f = getSession().getEnabledFilter("ExcludeDeletedCoverageTimeframes");
		if (f!=null) {
			// The filter is off while the update runs, so every schedule that references the range
			// is cleared, whatever the filter would otherwise hide.
			getSession().disableFilter("ExcludeDeletedCoverageTimeframes");
		}
		Query query = getSession().createQuery(DELINK_ONETIME_EXCLUSION);
		query.setParameter("drngId", dateRange.getId());

		// The bulk update's change count is not used; affected schedules already loaded in the
		// session are not refreshed.
		query.executeUpdate();

		// restore filter to what it was
		if (f!=null) {
			// Switches the filter back on by name, returning the session to the filter setup it
			// had before the call.
			getSession().enableFilter("ExcludeDeletedCoverageTimeframes");
		}
	}

}

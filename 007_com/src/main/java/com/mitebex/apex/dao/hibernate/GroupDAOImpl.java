/*
 * Provides Hibernate data access for groups (called coverages here), their schedules and coverage
 * vacation replacements. Every query text and every bound name comes from static constants built
 * once in the static initializer by passing stored strings through unmask and then decode. Most
 * methods bind parameters by the names in the strings array or by position, then run the query on
 * the current session or through the Spring Hibernate template. The subscription, team template
 * and scenario DAOs are injected through setters and are used by deleteCoverage before a group is
 * soft-deleted. getPageOfCoverages enables a session filter, builds matching count and list
 * queries with shared parameters, and disables the filter in a finally block.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.access.AdministrativeGroup;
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
import org.hibernate.classic.Session;
import org.hibernate.criterion.Restrictions;
import org.springframework.orm.hibernate3.HibernateSystemException;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Stateless apart from the injected DAOs and the log proxy, so one instance can serve many calls
 * as long as each call runs where the session factory has a current session.
 */
public class GroupDAOImpl
    extends HibernateDaoSupport
    implements GroupDAO
{

       
    /**
     * Used only to build the message text for the exceptions thrown on invalid input.
     */
    private LogProxy logProxy = new LogProxy(getClass());

    private PersonDAO personDAO;

    /**
     * Must be injected before deleteCoverage is called, which dereferences it without a null
     * check; the same holds for the team template and scenario DAOs below.
     */
    private SubscriptionDAO subscriptionDAO;

    private TeamTemplateDAO teamTemplateDAO;

    private ScenarioDAO scenarioDAO;

    /**
     * Each of these blank finals is assigned exactly once in the static initializer, so none can
     * be read before class loading finishes.
     */
    private static final String QUERY_COVERAGES;
    private static final String QUERY_GROUP_BY_ID;

    private static final String QUERY_FIND_BY_TARGET_NAME;
    
    private static final String QUERY_FIND_BY_EXTERNAL_KEY;

    private static final String QUERY_FIND_SCHEDULE_BY_EXTERNAL_KEY;

    private static final String QUERY_ALL_COVERAGE_IDS_IN_ORG;

    private static final String QUERY_ALL_SCHEDULE_IDS_IN_ORG;

    private static final String QUERY_ALL_SCHEDULE_IN_ORG;

    private static final String QUERY_BY_SUPERVISOR;

    private static final String QUERY_GROUPS_BY_SITE;

    private static final String QUERY_COUNT_ACTIVE_SYSTEM_GROUPS;

    private static final String QUERY_COUNT_ACTIVE_GROUPS_BY_ORG;

    private static final String QUERY_REPLACEMENT_BY_ID;

    private static final String QUERY_REPLACEMENT;
    
    private static final String QUERY_CHECK_IF_SCHEDULE_NAME_EXISTS;
    
    private static final String QUERY_GROUPS_I_BELONG_TO;

    
    private static final String QUERY_INDIRECT_GROUPS_I_BELONG_TO;
    
    private static final String QUERY_CHECK_IF_TARGET_NAME_EXISTS;
    
    private static final String QUERY_SCHEDULE_BY_TEAM;

    private static final String QUERY_COUNT_OWNED_TEAMS;

    private static final String COUNT_HOLIDAY_SCHEDULES_FOR_GROUP;
    
    private static final String DELINK_ONETIME_EXCLUSION;

    // parameter names, property names and query fragments
    private static final String[] strings;

    /**
     * Runs once when the class loads; each constant gets its text from unmask followed by decode,
     * in that order, because decode expects the array that unmask returns.
     */
    static
    {
        QUERY_ALL_COVERAGE_IDS_IN_ORG = decode(unmask(""));
        QUERY_GROUP_BY_ID = decode(unmask(""));
        QUERY_CHECK_IF_SCHEDULE_NAME_EXISTS = decode(unmask(""));
        QUERY_COUNT_ACTIVE_SYSTEM_GROUPS = decode(unmask(""));
        QUERY_BY_SUPERVISOR = decode(unmask(""));
        QUERY_COUNT_ACTIVE_GROUPS_BY_ORG = decode(unmask(""));
        QUERY_COUNT_OWNED_TEAMS = decode(unmask(""));
        QUERY_CHECK_IF_TARGET_NAME_EXISTS = decode(unmask(""));
        QUERY_GROUPS_I_BELONG_TO = decode(unmask(""));
        QUERY_FIND_SCHEDULE_BY_EXTERNAL_KEY = decode(unmask(""));
        QUERY_REPLACEMENT_BY_ID = decode(unmask(""));
        QUERY_REPLACEMENT = decode(unmask(""));
        DELINK_ONETIME_EXCLUSION = decode(unmask(""));
        QUERY_SCHEDULE_BY_TEAM = decode(unmask(""));
        QUERY_ALL_SCHEDULE_IDS_IN_ORG = decode(unmask(""));
        QUERY_FIND_BY_TARGET_NAME = decode(unmask(""));
        COUNT_HOLIDAY_SCHEDULES_FOR_GROUP = decode(unmask(""));
        QUERY_ALL_SCHEDULE_IN_ORG = decode(unmask(""));
        QUERY_FIND_BY_EXTERNAL_KEY = decode(unmask(""));
        QUERY_GROUPS_BY_SITE = decode(unmask(""));
        QUERY_COVERAGES = decode(unmask(""));
        QUERY_INDIRECT_GROUPS_I_BELONG_TO = decode(unmask(""));

        // Twenty-three entries, indexed 0 to 22; methods refer to them only by position, so
        // inserting or reordering an entry changes which parameter or property name every later
        // index means.
        strings = new String[] {
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask("")),
            decode(unmask(""))
        };
    }
    
    
    /**
     * Attaches a detached group to the session and returns the instance that callers should keep
     * using.
     */
    public Group attachCoverage(final Group coverage)
    {
        try
        {

            // saveOrUpdate reattaches this exact instance, so on success the argument itself
            // becomes the managed object.
            getHibernateTemplate().saveOrUpdate(coverage);
        }
        catch (HibernateSystemException he)
        {
            // If reattaching fails with a Spring-wrapped Hibernate error, merge copies the state
            // onto a managed instance and that copy is returned, not the argument; callers that
            // ignore the return value keep a detached object.
            return getHibernateTemplate().merge(coverage);
        }

        return coverage;

    }
    
    public void persistCoverage(final Group coverage)
    {
        // Flush writes the pending changes of every entity in the session, not only one group;
        // clear then detaches all of them, so objects loaded earlier must be reattached or merged
        // before being changed again.
        getHibernateTemplate().flush();
        getHibernateTemplate().clear();
    }

    public Group getCoverage(final long ownerId)
    {
        // Binds the id under the name at strings[5]; uniqueResult gives null when no row matches
        // and raises a Hibernate error when more than one does.
        Query q = getSession().createQuery(QUERY_GROUP_BY_ID);
        
        q.setParameter(strings[5],  ownerId);
        
        return (Group) q.uniqueResult();

    }

    public Group getCoverageByTargetName(Organization organization, String name)
    {
        // Positional parameters are bound in array order, organization first and name second; if
        // several groups match, only the first row returned is used, and null means no match.
        List results = getHibernateTemplate().find(QUERY_FIND_BY_TARGET_NAME, new Object[] { organization, name });
        if (!results.isEmpty())
        {
            return ((Group) results.get(0));
        }
        return (null);
    }
    
    public Group getCoverageByOrgName(long org, String name)
    {
        // Same first-or-null rule as the target-name lookup, but the organization is passed by its
        // numeric id.
        List results = getHibernateTemplate().find(QUERY_FIND_BY_EXTERNAL_KEY, new Object[] { org, name });
        if (!results.isEmpty())
        {
            return ((Group) results.get(0));
        }
        return (null);
    }

    public CoverageTimeframeImpl getScheduleByOrgName(long org, String name)
    {
        // Organization id and name are bound under strings[0] and strings[2]; the cast assumes the
        // query selects CoverageTimeframeImpl rows.
        Query q = getSession().createQuery(QUERY_FIND_SCHEDULE_BY_EXTERNAL_KEY);
        
        q.setParameter(strings[0],  org);
        q.setParameter(strings[2],  name);
        
        return (CoverageTimeframeImpl) q.uniqueResult();
    }

    public Collection<Long> getAllCoverageIDsInOrg(long orgId)
    {
        Query q = getSession().createQuery(QUERY_ALL_COVERAGE_IDS_IN_ORG);
        
        q.setParameter(strings[0],  orgId);
        // The unchecked list is returned as is, so its element type depends entirely on what the
        // query selects.
        return q.list();
    }
    
    public Collection<Long> getAllScheduleIDsInOrg(long orgId)
    {
        Query q = getSession().createQuery(QUERY_ALL_SCHEDULE_IDS_IN_ORG);
        
        q.setParameter(strings[0],  orgId);
        return q.list();
    }

    public Collection<Long> getAllRecurringScheduleIDsInOrg(long orgId)
    {
        // Loads whole schedule objects rather than ids, because the recurring test is made in Java
        // on each schedule's included rules.
        Query q = getSession().createQuery(QUERY_ALL_SCHEDULE_IN_ORG);
        
        q.setParameter(strings[0],  orgId);
        
        Collection<Long> scheduleIds = new ArrayList<Long>();
        for (CoverageTimeframe schedule : (Collection<CoverageTimeframe>)q.list())
        {
            for (DateRule rule : (Collection<DateRule>)schedule.getIncludedRules())
            {
                // A schedule counts as recurring as soon as any included rule is a
                // RepeatingPattern; break stops the scan so each id is added at most once. For
                // example, rules of [DateRange, RepeatingPattern, RepeatingPattern] add the
                // schedule id once.
                if (rule instanceof RepeatingPattern)
                {
                    scheduleIds.add(schedule.getId());
                    break;
                }
            }
        }
        
        return scheduleIds;
    }
    
    public Collection<Long> getAllHolidayScheduleIDsInOrg(long orgId)
    {
        // Reuses the same schedule query as the recurring case; only the rule type tested below
        // differs.
        Query q = getSession().createQuery(QUERY_ALL_SCHEDULE_IN_ORG);
        
        q.setParameter(strings[0],  orgId);
        
        Collection<Long> scheduleIds = new ArrayList<Long>();
        for (CoverageTimeframe schedule : (Collection<CoverageTimeframe>)q.list())
        {
            for (DateRule rule : (Collection<DateRule>)schedule.getIncludedRules())
            {
                // A schedule is included when any of its included rules is a HolidayContainer; a
                // schedule with both kinds of rule appears in both this list and the recurring
                // list.
                if (rule instanceof HolidayContainer)
                {
                    scheduleIds.add(schedule.getId());
                    break;
                }
            }
        }
        return scheduleIds;
    }
    public Group mergeCoverage(final Group coverage)
    {
        // Returns the managed copy; the argument itself stays detached.
        return this.getHibernateTemplate().merge(coverage);
    }

    public void saveOrUpdate(Group group)
    {
        // Null is rejected before Hibernate is touched; otherwise saveOrUpdate inserts or updates
        // depending on the entity's identifier state.
        if (group == null)
        {
            throw (new TelviRoCouldNotSaveOrUpdateException(
                getLogProxy().logString(
                    LogMessages.INVALID_GROUP,new Object[] {})));
        }

        getHibernateTemplate().saveOrUpdate(group);
    }

    public void saveOrUpdateCoverageVacation(
        CoverageVacationReplacement vacationReplacement)
    {
        // Same null guard as saveOrUpdate, with its own message key for vacation replacements.
        if (vacationReplacement == null)
        {
            throw (new TelviRoCouldNotSaveOrUpdateException(
                getLogProxy().logString(LogMessages.INVALID_GROUP_VA,new Object[] {})));
        }

        getHibernateTemplate().saveOrUpdate(vacationReplacement);
    }

    /**
     * Soft delete: the group row stays in the database with its deleted flag set instead of being
     * removed.
     */
    public void deleteCoverage(Group coverage)
    {
        if (coverage == null)
        {
            throw new TelviRoInvalidArgumentException(
                getLogProxy().logString( LogMessages.INVALID_GROUP_REMOVE,new Object[] {}));
        }

        // cleanup coverage association
        getSubscriptionDAO().removeRecipientFromSubscriptions(coverage);
        // Removing the group as a recipient from subscriptions, team templates and scenarios
        // happens before the flag is set, so those records no longer point at a group that is
        // marked deleted.
        getTeamTemplateDAO().removeRecipientFromTeamTemplates(coverage);
        getScenarioDAO().removeRecipientFromScenario(coverage);
        
        coverage.setIsDeleted(true);
        getHibernateTemplate().saveOrUpdate(coverage);
    }

    public List<Group> filterCoverages(Organization organization,
            SearchCriteria criteria)
    {
        // A null second criteria set is skipped by the overload below, so this adds no extra
        // restriction.
        return filterCoverages(organization,criteria,null);
    }

    public List<Group> filterCoverages(Organization organization,
        SearchCriteria criteria1, SearchCriteria criteria2)
    {

        // Organization is required because it becomes the first, mandatory restriction.
        if (organization == null)
        {
            throw new TelviRoCouldNotSaveOrUpdateException(
                getLogProxy().logString(LogMessages.INVALID_ORG,
                    new Object[] {}));
        }

        // Uses the session factory's current session directly rather than getSession, so a current
        // session must already be bound to the calling context.
        Session session = this.getHibernateTemplate().getSessionFactory()
            .getCurrentSession();

        TelviRoQueryBuilder query = new TelviRoQueryBuilder();
        query.setEntityClass(GroupImpl.class);
        query.setHibernateSession(session);

        SearchCriterion criterion = new BasicSearchCriterionImpl();
        criterion.setSearchFieldName(strings[4]);
        criterion.setOperator(SearchType.EQUALS);
        criterion.setValue(organization);

        // The organization equality test on the property at strings[4] is always ANDed first; the
        // optional criteria sets are added only when they actually contain a criterion.
        query.and(criterion);

        if (criteria1 != null && criteria1.hasCriterion())
        {
            query.and(criteria1);
        }

        if (criteria2 != null && criteria2.hasCriterion())
        {
            query.and(criteria2);
        }

        return query.list();
    }

    public Collection<Group> getCoverages(Collection<String> ids)
    {

        // TreeSet orders groups by their natural ordering, so Group instances must be comparable,
        // and two groups that compare as equal collapse into one entry.
        Collection<Group> results = new TreeSet<Group>();

        // Null or empty ids return an empty set without running a query; otherwise getLongIds is
        // used, so a non-numeric id throws NumberFormatException.
        if (ids != null && ids.size() > 0)
        {
            Criteria criteria = this.getCurrentSession().createCriteria(
                GroupImpl.class);

            // The parsed ids are matched with an IN restriction on the property at strings[5].
            criteria.add(Restrictions.in(strings[5], getLongIds(ids)));
            results.addAll(criteria.list());
        }
        return results;
    }

    public Collection<Group> getCoverages(Organization organization)
    {

        Collection<Group> results = new TreeSet<Group>();

        // A null organization yields an empty set instead of an exception, unlike filterCoverages.
        if (organization != null)
        {
            Criteria criteria = this.getCurrentSession().createCriteria(
                GroupImpl.class);
            criteria.add(Restrictions.eq(strings[4], organization));
            results.addAll(criteria.list());
        }
        return results;

    }

    public Collection<Group> getSupervisedCoverages(Person supervisor)
    {
        Collection<Group> supervisions = new TreeSet<Group>();
        // supervisor must not be null because hasRole is called on it; holders of the role at
        // strings[3] get every coverage in their organization, and all others get only those
        // returned by the supervisor query.
        if (supervisor.hasRole(strings[3]))
        {
            return (getCoverages(supervisor.getOrganization()));
        }
        else
        {
            // The raw list is cast and copied into a TreeSet, so the result is sorted and free of
            // duplicates by compareTo.
            final Collection<Group> supervised =
                (List) getHibernateTemplate().find(QUERY_BY_SUPERVISOR, supervisor);
            supervisions.addAll(supervised);
        }
        return supervisions;
    }

    public Collection<Group> getGroupsInSite(Site site)
    {
        // A missing site is reported as invalid data rather than returning an empty result.
        if (site == null)
        {
            throw (new TelviRoInvalidDataException(getLogProxy().logString(
                LogMessages.INVALID_SITE, new Object[] {})));
        }

        return (List) getHibernateTemplate().find(QUERY_GROUPS_BY_SITE, site);
    }

    private org.hibernate.Session getCurrentSession()
    {
        // Same current-session source as filterCoverages, used by the Criteria queries above.
        return getHibernateTemplate().getSessionFactory().getCurrentSession();
    }

    public Collection<CoverageVacationReplacement> getCoverageVacationReplacements(
        Person user)
    {

        // The buffer only wraps the constant query text, which is then run with the user as its
        // single positional parameter.
        StringBuffer sb = new StringBuffer(128);
        sb.append(QUERY_REPLACEMENT);
        return (List) getHibernateTemplate().find(sb.toString(), user);
    }

    public CoverageVacationReplacement getCoverageVacationReplacementById(
        final long id)
    {
        CoverageVacationReplacement vacationReplacement = null;
        {
            StringBuffer sb = new StringBuffer();
            sb.append(QUERY_REPLACEMENT_BY_ID);

            // The id is boxed to Long so that its type matches the positional parameter; the first
            // row wins, and an empty result leaves null.
            List idList = getHibernateTemplate().find(sb.toString(), Long.valueOf(id));

            if (idList.size() > 0)
            {
                vacationReplacement = (CoverageVacationReplacement) idList.get(0);
            }
        }
        return vacationReplacement;
    }

    public CoverageVacationReplacement mergeVacationReplacement(
        Person vacationReplacement)
    {
        // The cast assumes the merged entity is a CoverageVacationReplacement.
        return (CoverageVacationReplacement) this.getHibernateTemplate().merge(
            vacationReplacement);
    }

    public CoverageVacationReplacement getCoverageVacationReplacementById(
        final String id)
    {
        // Long.parseLong throws NumberFormatException for null or non-numeric text before any
        // query runs.
        return getCoverageVacationReplacementById(Long.parseLong(id));
    }

    public boolean checkIfScheduleNameExists(String scheduleName,
        Long coverageId, Long scheduleId)
    {

        // All three arguments are validated up front, in order name, coverage id, schedule id,
        // each with its own message key.
        if (StringUtility.isEmptyString(scheduleName))
        {
            throw (new TelviRoInvalidDataException(getLogProxy().logString(
                LogMessages.INVALID_NAME, new Object[] {})));

        }

        if (coverageId == null)
        {
            throw (new TelviRoInvalidDataException(getLogProxy().logString(
                LogMessages.INVALID_COVERAGE_ID, new Object[] {})));

        }

        if (scheduleId == null)
        {
            throw (new TelviRoInvalidDataException(getLogProxy().logString(
                LogMessages.INVALID_SCH_ID, new Object[] {})));

        }

        Query q = getSession().createQuery(QUERY_CHECK_IF_SCHEDULE_NAME_EXISTS);

        // Parameters are positional, so this binding order must match the placeholder order in the
        // query text.
        q.setParameter(0, scheduleName);
        q.setParameter(1, coverageId);
        q.setParameter(2, scheduleId);

        // The count is unboxed for the comparison only after the null check, and the method
        // returns true exactly when the count is 1.
        Long count = (Long) q.uniqueResult();

        if (count != null && count == 1)
        {
            return true;
        }

        return false;
    }

    public boolean checkIfTargetNameExistsForOrg(String name,
        long orgId,
        long originatorId)
    {

        if (StringUtility.isEmptyString(name))
        {
            throw (new TelviRoInvalidDataException(getLogProxy().logString(
                LogMessages.INVALID_TARGET_NAME, new Object[] {})));
        }

        // Returns recipients of any type with the given name in the organization; the name and id
        // are bound under strings[9] and strings[0].
        Query q = getSession().createQuery(QUERY_CHECK_IF_TARGET_NAME_EXISTS);

        q.setParameter(strings[9], name);
        q.setParameter(strings[0], orgId);

        Collection<Object> recipients = q.list();

        for (Object r : recipients)
        {
            // Any person with the name is a conflict; a group conflicts only when it is not the
            // group being edited. For example, with originatorId 42, a group with id 42 is skipped
            // and a group with id 7 makes the result true.
            if (r instanceof Person)
            {
                return true;
            }
            else if (r instanceof Group)
            {
                Group g = (Group) r;

                if (g.getId() != originatorId)
                {
                    return true;
                }
            }
        }

        return false;
    }

    public Collection<CoverageTimeframe> getSchedulesByTeam(final Team team)
    {
        Query q = getSession().createQuery(QUERY_SCHEDULE_BY_TEAM);
        
        // The team entity is bound under the name at strings[1].
        q.setParameter(strings[1],  team);
        
        return q.list();
    }

    public PersonDAO getPersonDAO()
    {
        return personDAO;
    }

    public void setPersonDAO(PersonDAO personDao)
    {
        this.personDAO = personDao;
    }

    public int getSystemActiveGroupCount()
    {
        Query query = getSession().createQuery(QUERY_COUNT_ACTIVE_SYSTEM_GROUPS);
        
        // A null count is treated as zero; intValue would truncate a count above the int range.
        Long count = (Long) query.uniqueResult();
        if (count == null)
        {
            return 0;
        }

        return count.intValue();
    }

    public Map<Group, Group> getCoveragesIIndirectlyBelongTo(final GroupableRecipient recipient)
    {
        Query q = getSession().createQuery(QUERY_INDIRECT_GROUPS_I_BELONG_TO);
        
        // setEntity binds the recipient as an entity reference under strings[8].
        q.setEntity(strings[8],  recipient);

        Collection objs = q.list();
        
        Map<Group, Group> superiors = new HashMap<Group, Group>();
        
        for (Object object : objs)
        {
            // Each row is a pair of groups: the first element becomes the key and the second the
            // value, so a group appearing as the first element of several rows keeps only the last
            // pair.
            Object[] objArray = (Object[]) object;
            superiors.put((Group) objArray[0], (Group) objArray[1]);
        }
        return superiors;
    }

    public Collection<Group> getCoveragesIBelongTo(final GroupableRecipient recipient)
    {
        Query q = getSession().createQuery( QUERY_GROUPS_I_BELONG_TO);
        
        // Same recipient binding as the indirect lookup, but the rows are returned directly as
        // groups.
        q.setEntity(strings[8],  recipient);
        
        return q.list();
    }

    public CoveragePage getPageOfCoverages(final Person person,
        final Organization organization,
        final SearchCriteria descriptionCriteria,
        final Collection<String> administratedCoverageIds,
        final boolean excludeInactive,
        final boolean ownedOnly,
        final int pageNumber, 
        final int pageSize, 
        final Comparator<Group> sortType, 
        final String sortDirection)
    {
        // Delegates with countOnly false, so a full page of groups is built.
        return getPageOfCoverages(person, 
            organization, 
            descriptionCriteria, 
            administratedCoverageIds, 
            excludeInactive, 
            ownedOnly, 
            pageNumber, 
            pageSize, 
            sortType, 
            sortDirection,
            false);     
    }
    /**
     * Binds every named parameter in the map; collection values go through setParameterList so
     * they can fill an IN list, and all other values go through setParameter.
     */
    Query setParametersToQuery(Query query, Map<String, Object> params)
    {
        for (String key: params.keySet())
        {
            if (params.get(key) instanceof Collection)
            {               
                query.setParameterList(key, (Collection) params.get(key));
            }
            else
            {
                query.setParameter(key, params.get(key));
            }
        }
        return query;
    }
    
    public CoveragePage getPageOfCoverages(final Person person,
        final Organization organization,
        final SearchCriteria descriptionCriteria,
        final Collection<String> administratedCoverageIds,
        final boolean excludeInactive,
        final boolean ownedOnly,
        final int pageNumber,
        final int pageSize,
        final Comparator<Group> sortType,
        final String sortDirection,
        boolean countOnly)
    {
        try
        {
            CoveragePageImpl groupPage = new CoveragePageImpl();
            //Administered groups
            Collection<AdministrativeGroup> administeredGroups = new HashSet<AdministrativeGroup>(128);
            // Copies the person's administrative groups into a set that is later bound as a
            // collection parameter; person must not be null.
            administeredGroups.addAll(person.getAdministrativeGroups());
            // Page numbers are one-based: page 3 with size 20 starts at record 40. Page 0 gives a
            // negative start, which is ignored further down.
            int startRecordNumber = (pageNumber - 1) * pageSize;//handles paging            
            final Session session = this.getHibernateTemplate()
                .getSessionFactory().getCurrentSession();
            //set up query

            HibernateQueryUtil query = new HibernateQueryUtil();
            // Configures the builder to select the entity itself without an alias; as a result,
            // list rows come back as arrays, which is why the loop near the end takes element 0.
            query.setEntityName(strings[20]);
            query.setUseAlias(false);
            query.setEntityClass(GroupImpl.class);
            query.setHibernateSession(session);
            query.setIncludeSelect(true);
            SearchCriterion criterion = new BasicSearchCriterionImpl();
            criterion.setSearchFieldName(strings[4]);
            criterion.setOperator(SearchType.EQUALS);
            criterion.setValue(organization);
            // The organization restriction is always added first, as in filterCoverages.
            query.and(criterion);
       
            
            if (descriptionCriteria != null && descriptionCriteria.hasCriterion())
            {
                query.and(descriptionCriteria);
            }
            if (administratedCoverageIds != null && !administratedCoverageIds.isEmpty())
            {
                // Limits results to the given ids through a session filter instead of a WHERE
                // clause; the finally block disables it again so later queries in the same session
                // are not restricted.
                getSession().enableFilter(strings[13]).setParameterList(strings[21], getLongIds(administratedCoverageIds));                               
            }
            // Named parameters are collected here so the count query and the list query receive
            // exactly the same bindings.
            Map<String, Object> parameters = new LinkedHashMap<String, Object>();
                
            // Three access cases: owned-only restricts to the person as owner; a non-admin who
            // supervises nothing is limited by administrative groups; any other non-admin is
            // limited by administrative groups and the person. Company admins, super admins and
            // support users get no restriction unless ownedOnly is set.
            if (ownedOnly)
            {
                query.and(strings[11]);
                parameters.put(strings[22], person);               
            }
            else if (!person.isCompanyAdmin() && !person.isSuperAdmin() && !person.isSupportUser() && person.getCoveragesSupervised().isEmpty())
            {
                query.and(strings[16]);
                parameters.put(strings[15], administeredGroups);
            }
            else if (!person.isCompanyAdmin() && !person.isSuperAdmin() && !person.isSupportUser())
            {
                query.and(strings[17]);
                parameters.put(strings[15], administeredGroups);
                parameters.put(strings[22], person);
            } 


            if (excludeInactive)
            {
                // Status.ACTIVE is concatenated into the fragment as text, so it needs no bound
                // parameter.
                query.and(strings[12] + Status.ACTIVE +"");                
            }
            
              //count of groups setting param
            Query countQuery = query.getCountQuery();
            // The count query is taken before ordering and paging are applied, so it counts every
            // matching group.
            setParametersToQuery(countQuery, parameters);          
            Long totalGroups = (Long) countQuery.uniqueResult();
            
            // In count-only mode the page carries just the total; the coverage list stays empty
            // and the page count stays 0.
            if(countOnly)
            {
                groupPage.setTotal(totalGroups.intValue());
                return groupPage;
            }
            
            //ensures not past the last page
            if (startRecordNumber > totalGroups.intValue())
            {
                startRecordNumber = totalGroups.intValue();
            }
            //sorting
            List orderKeyTable = new ArrayList();

            // The comparator is recognised by comparing its class with the classes of GroupImpl's
            // comparators; a null or unrecognised comparator falls back to ordering by the
            // property at strings[9].
            if (sortType != null && sortType.getClass().equals(GroupImpl.getDescriptionComparator().getClass()))
            {
                orderKeyTable.add(strings[19]);
            }
            else if (sortType != null && sortType.getClass().equals(GroupImpl.getActiveComparator().getClass()))
            {
                orderKeyTable.add(strings[18]);
            }
            else if (sortType != null && sortType.getClass().equals(GroupImpl.getCompleteComparator().getClass()))
            {
                orderKeyTable.add(strings[10]);
            }
            else
            {
                orderKeyTable.add(strings[9]);
            }
            boolean ascending = true;
            // Descending only when sortDirection equals strings[14]; an empty, null or other value
            // keeps ascending order.
            if (!StringUtility.isEmptyString(sortDirection) && sortDirection.equals(strings[14]))
            {
                ascending = false;
            }

            query.orderBy(orderKeyTable, ascending, true);

            // The list query is taken after orderBy, so it carries the sort, and it needs the same
            // parameter bindings as the count query.
            Query listQuery = query.getQuery();
            setParametersToQuery(listQuery, parameters);
                     

            // A page size of zero or less sets no limit, so every row from the start record onward
            // is returned.
            if (pageSize > 0)
            {
                listQuery.setMaxResults(pageSize); // sets maximum number of records in
                // page
            }
            if (startRecordNumber > 0)
            {
                listQuery.setFirstResult(startRecordNumber);
                // sets starting location for record retrieval
            }

            List result = listQuery.list();

            ArrayList<Group> groups = new ArrayList<Group>(result.size());
            
            for (Object element: result)
            {
                // Each row is an Object array because the select is explicit; the group is its
                // first element.
                Object[] elementAsObjectArray = (Object[])element;
                
                groups.add((Group)elementAsObjectArray[0]);
                
            }
            //for paging navigation
            groupPage.setCoverages(groups);
            
            // Computes the ceiling of total over page size. For example, 45 groups with size 20
            // gives 2, plus 1 for the remainder, so 3 pages; with no page size it is 1 page if
            // anything matched, otherwise 0.
            int numPages = pageSize > 0 ? totalGroups.intValue() / pageSize : (totalGroups.intValue() > 0 ? 1 : 0);
            if (pageSize > 0 && totalGroups.intValue() % pageSize > 0)
            {
                numPages += 1;
            }
            groupPage.setNumberOfPages(numPages);

            groupPage.setTotal(totalGroups.intValue());
            // The next page number is always pageNumber plus 1, even on or beyond the last page.
            groupPage.setNextPageNumber(pageNumber + 1);
            
            return groupPage;
   
        } 
        finally
        {
            // Runs on every exit path, including count-only returns and exceptions, and also when
            // the filter was never enabled.
            getSession().disableFilter(strings[13]);
        }
    }

    /**
     * Non-static inner class, so every page instance holds a reference to the DAO that created it.
     */
    public class CoveragePageImpl
        implements CoveragePage
    {

        private List<Group> coverages;

        private int numberOfPages;

        private int total;

        private int nextRecordNumber;

        public CoveragePageImpl()
        {
        }

        public List<Group> getCoverages()
        {
            // Lazily creates an empty list, so callers never receive null even when setCoverages
            // was not called.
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
            // Appends to whatever list is current, creating one first if needed.
            getCoverages().addAll(coverages);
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

        /**
         * Name: getNextPageNumber<br>
         * Description: gets next page number to be used for record retrieval.
         *
         * @return - the page number of the next page that can be retrieved.
         */

        public int getNextPageNumber()
        {
            if (nextRecordNumber < 0)
            {
                return 0;
            }
            return nextRecordNumber;
        }

        /**
         * Name: setNextPageNumber<br>
         * Description: sets next record number for record retrieval.
         *
         * @param recordNumber -
         *            the value to set record number.
         */

        public void setNextPageNumber(final int recordNumber)
        {
            // Negative values are stored as 0. For example, -3 becomes 0, while 0 and positive
            // values are kept as given.
            if (recordNumber > -1)
            {
                this.nextRecordNumber = recordNumber;
            }
            else
            {
                this.nextRecordNumber = 0;
            }
        }
    }

    private Collection<Long> getLongIds(Collection<String> ids)
    {
        // A HashSet drops duplicate ids, so "5" listed twice binds one value; null or non-numeric
        // text makes Long.valueOf throw NumberFormatException.
        Collection<Long> longIds = new HashSet<Long>();
        for (String id: ids)
        {
            longIds.add(Long.valueOf(id));   
        }
        return longIds;
    }
    public SubscriptionDAO getSubscriptionDAO()
    {
        return subscriptionDAO;
    }

    public void setSubscriptionDAO(SubscriptionDAO subscriptionDAO)
    {
        this.subscriptionDAO = subscriptionDAO;
    }

    public TeamTemplateDAO getTeamTemplateDAO()
    {
        return teamTemplateDAO;
    }

    public void setTeamTemplateDAO(TeamTemplateDAO teamTemplateDAO)
    {
        this.teamTemplateDAO = teamTemplateDAO;
    }

    public ScenarioDAO getScenarioDAO()
    {
        return scenarioDAO;
    }

    public void setScenarioDAO(ScenarioDAO scenarioDAO)
    {
        this.scenarioDAO = scenarioDAO;
    }

    private LogProxy getLogProxy()
    {
        return logProxy;
    }

   public boolean isOwnedTeamsEmpty(final Group group)
   {
        Query q = getSession().createQuery(QUERY_COUNT_OWNED_TEAMS);
        
        // The group is bound positionally, and the unboxing of the count assumes the query returns
        // a value.
        q.setParameter(0, group);
        
        // Any count above zero means the group still owns teams, so the method reports not empty.
        long count = (Long) q.uniqueResult();
        if (count > 0)
        {
            return false;
        }

        return true;
   }

   public boolean checkIfHolidaySchedulesExists(long id)
   {
       Query q = getSession().createQuery(COUNT_HOLIDAY_SCHEDULES_FOR_GROUP);
       
       // Binds the group id positionally; a count above zero means at least one holiday schedule
       // is linked to it.
       q.setParameter(0, id);
       
       long count =  (Long) q.uniqueResult();
       
       if (count > 0)
       {
           return true;
       }
           
       return false;
   }
    
    public int getActiveGroupCountByOrg(Organization organization)
    {
        Query query = getSession().createQuery(QUERY_COUNT_ACTIVE_GROUPS_BY_ORG);
        
        // The organization is the single positional parameter; a null count is reported as 0, as
        // in the system-wide count.
        query.setParameter(0,organization);

        Long count = (Long) query.uniqueResult();
        if (count == null)
        {
            return 0;
        }

        return count.intValue();
    }
 
    public void delinkOneTimeExclusion(final DateRange exclusion)
    {
        // Remembers whether the filter named at strings[6] is currently enabled, so that it is
        // re-enabled afterward only if it was on before the update.
        Filter disabledFilter = getSession().getEnabledFilter(strings[6]);
        
        if(disabledFilter != null)
        {
            getSession().disableFilter(strings[6]);
        }
        
        Query q = getSession().createQuery(DELINK_ONETIME_EXCLUSION);
        
        // The exclusion's id is the only parameter; the update runs directly in the database and
        // bypasses entity state already loaded in the session.
        q.setParameter(strings[7], exclusion.getId());
        
        q.executeUpdate();
        
        if(disabledFilter != null)
        {
            getSession().enableFilter(strings[6]);
        }
    }

    // single-character strings get an extra mask on their only character
    private static char[] unmask(String s)
    {
        // Only arrays of exactly one character get the extra XOR with 0x16; empty and longer
        // strings pass through unchanged.
        char[] chars = s.toCharArray();
        if (chars.length == 1)
        {
            chars[0] ^= 0x16;
        }
        return chars;
    }

    // reverses the rolling XOR applied to the stored string constants
    private static String decode(char[] chars)
    {
        // XORs each character with a key chosen by its position modulo 5, cycling through five
        // values. For example, index 7 gives 7 % 5 = 2, so key 68. Because XOR is its own inverse,
        // applying the same keys again restores the input.
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 92;
                    break;
                case 1:
                    key = 58;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 64;
                    break;
                default:
                    key = 22;
                    break;
            }
            // The array from unmask is changed in place, which is why each call gets a fresh array
            // from toCharArray.
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning returns the canonical String instance, so equal decoded constants share one
        // object.
        return new String(chars).intern();
    }
}

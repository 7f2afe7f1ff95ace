/*
 * Hibernate-backed data access for teams: it loads, saves, soft-deletes and searches team
 * entities, drives timed rotation, and purges deleted rows. Reads go through HQL strings, Criteria
 * or HibernateQueryUtil, and writes go through the Spring HibernateTemplate or native SQL. The
 * term searches share two private builders that add one LIKE clause per space-separated word, so
 * each count and find method must bind exactly the named parameters its builder emits. Timed
 * rotation first selects due teams with the deleted-recipient filter enabled, then rotates and
 * saves each team. Purging runs two native deletes in order: team rows first, then the team
 * recipient rows they leave behind.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.TeamDAO;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.TeamImpl;
import com.mitebex.apex.model.TeamType;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.model.time.CoverageTimeframeImpl;
import com.mitebex.apex.model.time.DateUtil;
import com.mitebex.apex.model.view.RecipientDescription;
import com.mitebex.foundation.log.LogProxy;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Restrictions;
import org.springframework.orm.hibernate3.HibernateSystemException;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Extends HibernateDaoSupport, so getHibernateTemplate and getSession both work on the session
 * factory configured for this DAO.
 */
public class TeamDAOImpl extends HibernateDaoSupport implements TeamDAO
{
    private LogProxy logProxy = new LogProxy(getClass());

    /**
     * Positional query: the first parameter is the organization id and the second the team
     * external key, bound in that order by getTeamByOrgExternalKey.
     */
    private static String QUERY_FIND_BY_EXTERNAL_KEY =
            " select team " +
                    "  from " + Team.class.getName() + " team" +
                    "       ," + Organization.class.getName() + " org" +
                    " where team.organization = org" +
                    "   and org.id = ?" +
                    "   and team.externalKey = ?";

    /**
     * Matches teams whose rotationCoverage is the coverage timeframe with the bound scheduleId.
     */
    private static String QUERY_FIND_BY_ROTATION_SCHEDULE_ID =
            " select team " +
                    "  from " + Team.class.getName() + " team" +
                    "       ," + CoverageTimeframeImpl.class.getName() + " schedule" +
                    " where team.rotationCoverage = schedule" +
                    "   and schedule.id = :scheduleId";

    /**
     * Selects only ids, so the list holds Long values and no team entities are loaded.
     */
    private static String QUERY_ALL_TEAM_IDS_IN_ORG =
            " select team.id " +
                    "  from " + Team.class.getName() + " team" +
                    "       ," + Organization.class.getName() + " org" +
                    " where team.organization = org" +
                    "   and org.id = :orgId";

    /**
     * Looks for a different team (id not equal to :teamId) in the same organization, under an
     * owner with the given external key, that already uses the given subTargetName. Excluding the
     * team's own id lets a team keep its current name when it is checked again.
     */
    private static String QUERY_CHECK_UNIQUE_SUB_TARGET_NAME_IN_GROUP =
            " select team " +
                    "  from " + Team.class.getName() + " team " +
            " where team.subTargetName = :subTargetName " +
                    "        and team.owner.externalKey = :teamExternalKey " +
                    "        and team.id != :teamId " +
                    "        and team.organization.id = :orgId";

    /**
     * The two rotating team types are written into the HQL as quoted literals built from the
     * enum's string form. A team is due when its nextRotation is at or before the bound date.
     */
    private static String QUERY_ALL_TEAMS_TO_BE_ROTATED =
            " select team from " +  Team.class.getName() + " team where (" +
                    "team.type = '" + TeamType.TIME_BASED_ROUND_ROBIN + "' or " +
                    "team.type = '" + TeamType.COVERAGE_BASED_ROTATION + "') " +
                    " and team.nextRotation <= :currentDate ";

    /**
     * Invisible teams that are not the worker team of any coverage timeframe whose deletedId is
     * -1. The inner "is not null" keeps NULL out of the NOT IN list, because a NULL there would
     * make the NOT IN match no rows.
     */
    private static String QUERY_ORPHANED_TEAMS =
            " select team " +
                    "  from " + Team.class.getName() + " team " +
                    " where team.visible  = false " +
                    "   and team not in(" +
                    "select ctf.workerTeam " +
                    "                     from " + CoverageTimeframeImpl.class.getName() + " ctf " +
                    "                    where ctf.workerTeam is not null " +
                    "and ctf.deletedId = -1)";

    // This SQL will only delete records if:
    //   recipient is being flagged as deleted
    //   AND was last updated at least [retentionPeriod] milliseconds before the method started
    //   AND recipient is not referenced in any of the joined tables
    private static final String PURGE_DELETED_TEAMS =
            "DELETE FROM TM WHERE TM_ID IN (SELECT r.RECIPIENT_ID FROM RECIPIENTS r " +
            "    LEFT JOIN AUDIT_EVS_ALL AEA1 ON (r.recipient_id = AEA1.RECIPIENT_ID) " +
            "    LEFT JOIN ENH_MSG_RECIPIENTS ON (r.recipient_id = ENH_MSG_RECIPIENTS.RECIPIENT_ID) " +
            "    LEFT JOIN EV_RECIPIENT_SO ON (r.recipient_id = EV_RECIPIENT_SO.RECIPIENT_ID) " +
            "    LEFT JOIN EVS_TML ON (r.recipient_id = EVS_TML.OWNER) " +
            "    LEFT JOIN GRP_TF ON (r.recipient_id = GRP_TF.TM_ID) " +
            "    LEFT JOIN IMPORTED_RECIPIENT ON (r.recipient_id = IMPORTED_RECIPIENT.RECIPIENT_ID) " +
            "    LEFT JOIN RECIP_RESP_STATS ON (r.recipient_id = RECIP_RESP_STATS.RECIP_ID) " +
            "    LEFT JOIN RECIPIENT_NTFN ON (r.recipient_id = RECIPIENT_NTFN.RECIPIENT_ID) " +
            "    LEFT JOIN SNS ON (r.recipient_id = SNS.LAST_UPDATE_RECIPIENT_ID) " +
            "    LEFT JOIN SNS_RECIPIENTS ON (r.recipient_id = SNS_RECIPIENTS.RECIPIENT_ID) " +
            "    LEFT JOIN TM_TMPL_MBRSHIPS ON (r.recipient_id = TM_TMPL_MBRSHIPS.RECIPIENT_ID) " +
            "    LEFT JOIN TM ON (r.recipient_id = TM.TM_ID AND TM.deleted_id = ?) " +
            "WHERE r.DELETED_ID != ? AND r.RECIPIENT_CAT = 'TEAM' AND r.WHEN_UPDATED <= ? " +
            "    AND AEA1.RECIPIENT_ID IS NULL " +
            "    AND ENH_MSG_RECIPIENTS.RECIPIENT_ID IS NULL " +
            "    AND EV_RECIPIENT_SO.RECIPIENT_ID IS NULL AND EVS_TML.OWNER IS NULL " +
            "    AND GRP_TF.TM_ID IS NULL AND IMPORTED_RECIPIENT.RECIPIENT_ID IS NULL " +
            "    AND RECIP_RESP_STATS.RECIP_ID IS NULL AND RECIPIENT_NTFN.RECIPIENT_ID is null " +
            "    AND SNS.LAST_UPDATE_RECIPIENT_ID IS NULL AND SNS_RECIPIENTS.RECIPIENT_ID IS NULL " +
            "    AND TM_TMPL_MBRSHIPS.RECIPIENT_ID IS NULL )";

    /**
     * Takes no parameters and deletes TEAM recipient rows whose TM row no longer exists.
     * purgeDeletedTeams runs it right after PURGE_DELETED_TEAMS.
     */
    private static final String PURGE_ORPHANED_RECIPIENTS =
            "DELETE FROM RECIPIENTS WHERE recipient_id IN (SELECT R.RECIPIENT_ID FROM RECIPIENTS R " +
            "   LEFT JOIN TM ON (R.RECIPIENT_ID = TM.TM_ID) WHERE RECIPIENT_CAT = 'TEAM' AND TM.TM_ID IS NULL)";

    /**
     * @see TeamDAO#attachTeam(Team)
     */
    @Override
    public Team attachTeam(Team team)
    {
        // saveOrUpdate reattaches the given instance. If Spring reports a
        // HibernateSystemException, the state is merged instead, and the caller must then use the
        // returned managed copy, not the argument.
        try
        {
            getHibernateTemplate().saveOrUpdate(team);
            return team;
        } catch (HibernateSystemException dups)
        {
            return (Team) getHibernateTemplate().merge(team);
        }
    }

    /**
     * @see TeamDAO#persistTeam(Team)
     */
    @Override
    public void persistTeam(Team team)
    {
        // Acts on the whole session rather than on the given team: flush writes every pending
        // change, and clear then detaches every entity loaded so far, including ones the caller
        // still holds.
        getHibernateTemplate().flush();
        getHibernateTemplate().clear();
    }

    @Override
    public Team getTeam(long teamId)
    {
        // get returns null when no team row has this id, instead of throwing.
        return (Team)getHibernateTemplate().get(TeamImpl.class, Long.valueOf(teamId));
    }

    @Override
    public Team getTeamByOrgExternalKey(long orgId, String externalKey)
    {
        Object[] params = new Object[]{orgId, externalKey};
        // The query has no order by, so when several teams in the organization share the external
        // key, which one comes first is not fixed.
        List<Team> l = getHibernateTemplate().find(QUERY_FIND_BY_EXTERNAL_KEY, params);
        if (!l.isEmpty())
        {
            return l.get(0);
        } else
        {
            return null;
        }
    }

    /**
     * @see TeamDAO#getTeamsByRotationScheduleId(long)
     */
    @Override
    public List<Team> getTeamsByRotationScheduleId(long scheduleId)
    {
        Query q = getSession().createQuery(QUERY_FIND_BY_ROTATION_SCHEDULE_ID);
        q.setParameter("scheduleId", Long.valueOf(scheduleId));
        return q.list();
    }

    /**
     * @see TeamDAO#mergeTeam(com.mitebex.apex.model.Team)
     */
    @Override
    public Team mergeTeam(Team unmergedTeam)
    {
        // merge copies the detached state onto a persistent instance and returns that instance,
        // while the argument stays detached.
        return (Team) getHibernateTemplate().merge(unmergedTeam);
    }

    /**
     * @see TeamDAO#saveOrUpdateTeam(Team t)
     */
    @Override
    public void saveOrUpdateTeam(Team t)
    {
        // A null team is rejected with a logged message before Hibernate is called.
        if (t == null)
        {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_TEAM_PERSIST));
        }
        getHibernateTemplate().saveOrUpdate(t);
    }

    /**
     * @see TeamDAO#deleteTeam(Team)
     */
    @Override
    public void deleteTeam(Team team)
    {
        if (team == null)
        {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_TEAM_REMOVE));
        }
        // Soft delete: only the deleted flag is set and saved, and no row is removed.
        // purgeDeletedTeams removes such rows later, once the retention period has passed.
        team.setIsDeleted(true);
        getHibernateTemplate().saveOrUpdate(team);
    }

    /**
     * @see TeamDAO#filterTeams(com.mitebex.apex.model.location.Organization, com.mitebex.apex.model.search.SearchCriteria)
     */
    @Override
    public List<Team> filterTeams(Organization org, SearchCriteria criteria)
    {
        if (org == null)
        {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_ORG));
        }
        // Uses the factory's current session, so the call must run where a session is bound, for
        // example inside a transaction.
        Session currentSession = getHibernateTemplate().getSessionFactory().getCurrentSession();
        HibernateQueryUtil hibernateQueryUtil = new HibernateQueryUtil();
        hibernateQueryUtil.setEntityClass(TeamImpl.class);
        hibernateQueryUtil.setHibernateSession(currentSession);

        // The organization restriction is always ANDed in, so caller criteria can only narrow
        // results within the organization.
        SearchCriterion orgCriterion = new BasicSearchCriterionImpl();
        orgCriterion.setSearchFieldName("organization");
        orgCriterion.setOperator(SearchType.EQUALS);
        orgCriterion.setValue(org);
        hibernateQueryUtil.and(orgCriterion);
        // criteria must not be null. Caller criteria are added only when they hold at least one
        // criterion.
        if (criteria.hasCriterion() || criteria.hasCriteria())
        {
            hibernateQueryUtil.and(criteria);
        }
        return hibernateQueryUtil.list();
    }
 
    @Override
    public int countWithMatchingTerm(Organization org, String term, Long groupId, Long excludeTeamId)
    {
    	// Wildcards are escaped before the split, so the user's % and _ are not treated as
    	// patterns. Splitting on single spaces turns "ops night" into term0 "ops" and term1
    	// "night", and each word must match. A double space gives an empty part, which becomes
    	// '%%' and matches any non-null value.
    	String escapedTerm = HibernateQueryUtil.escapeDBWildcardCharacters(term);
    	String[] termParts = escapedTerm.split(" ");
        // createHqlQuery always emits :org, :groupId and :excludeTeamId plus one :termN per part,
        // and all of them are bound below.
        String hql = "select count(*) " + createHqlQuery(termParts);
        
        Query q = getSession().createQuery(hql);
        q.setParameter("org", org);
        q.setParameter("groupId", groupId);
        q.setParameter("excludeTeamId", excludeTeamId);
        for (int i = 0; i < termParts.length; i++)
        {
            q.setParameter("term"+i, termParts[i]);
        }

        int count = 0;
        // count(*) without group by yields one row, so the loop just reads that single number and
        // returns 0 only if nothing comes back.
        Iterator it = q.iterate();
        while (it.hasNext())
        {
            count += ((Number) it.next()).intValue();
        }

        return count;
    }
 
    @Override
    public List<RecipientDescription> findWithMatchingTerm(Organization org, String term, Long groupId, Long excludeTeamId, int limit)
    {
    	String escapedTerm = HibernateQueryUtil.escapeDBWildcardCharacters(term);
    	String[] termParts = escapedTerm.split(" ");
    	
        // The builder ends with a space, so "order by" is appended after the last where clause
        // without joining two tokens.
        String hql = "select t.id, t.subTargetName, t.description " + createHqlQuery(termParts) + "order by t.subTargetName";
        Query q = getSession().createQuery(hql);

        // Limit result count to the requested number of rows
        q.setMaxResults(limit);
        q.setParameter("org", org);
        q.setParameter("groupId", groupId);
        q.setParameter("excludeTeamId", excludeTeamId);
        for (int i = 0; i < termParts.length; i++)
        {
            q.setParameter("term"+i, termParts[i]);
        }

        List<RecipientDescription> teams = new ArrayList<RecipientDescription>();
        List<Object[]> results = q.list();
        for (Object[] result : results)
        {
        	// Columns follow the select order: 0 is the id, 1 the subTargetName and 2 the
        	// description, which may be null. For example, name "Ops" with description "Night"
        	// gives the description "Ops - Night" and the searchableName "Ops - Night Night",
        	// because searchableName is built from the already extended text.
        	Long id = (Long) result[0];
        	String description = result[1].toString();
        	Object teamDescription = result[2];
        	String searchableName = description;
        	if (teamDescription != null)
        	{
        		description += " - " + teamDescription;
        		searchableName = description + " " + teamDescription;
        	}
        	
        	RecipientDescription rc = new RecipientDescription(id, description);
        	rc.setSearchableName(searchableName);
        	
        	teams.add(rc);
        }

        return teams;
    }

    @Override
    public int countWithMatchingTerm(Person person, String term, Long excludeTeamId)
    {
    	String escapedTerm = HibernateQueryUtil.escapeDBWildcardCharacters(term);
    	String[] termParts = escapedTerm.split(" ");
    	
        // The person must not be null. Its organization scopes the query and its admin flags
        // decide which parameters the HQL contains.
        String hql = "select count(*) " + createGlobalHqlQuery(termParts, excludeTeamId, person);
        Query q = getSession().createQuery(hql);
        
        q.setParameter("org", person.getOrganization());
        // loggedInUserId and excludeTeamId are bound under the same conditions
        // createGlobalHqlQuery uses to emit them. Hibernate rejects a named parameter that does
        // not appear in the query, so these checks must stay in step with the builder.
        if (!(person.isCompanyAdmin() || person.isSuperAdmin()))
        {
        	q.setParameter("loggedInUserId", person.getId());
        }
        if (excludeTeamId != null)
        {
            q.setParameter("excludeTeamId", excludeTeamId);
        }
        for (int i = 0; i < termParts.length; i++)
        {
            q.setParameter("term"+i, termParts[i]);
        }
        
        int count = 0;
        Iterator it = q.iterate();
        while (it.hasNext())
        {
            count += ((Number) it.next()).intValue();
        }

        return count;
    }
    
    @Override
    public List<RecipientDescription> findWithMatchingTerm(Person person, String term, Long excludeTeamId, int limit)
    {
    	String escapedTerm = HibernateQueryUtil.escapeDBWildcardCharacters(term);
    	String[] termParts = escapedTerm.split(" ");
    	 
        // Adds the owner group's targetName as column 3, which is available through the join alias
        // g from the global builder.
        String hql = "select t.id, t.subTargetName, t.description, g.targetName " + createGlobalHqlQuery(termParts, excludeTeamId, person) + "order by t.subTargetName";
        
        Query q = getSession().createQuery(hql);

        // Limit result count to the requested number of rows
        q.setMaxResults(limit);
        q.setParameter("org", person.getOrganization());
        if (!(person.isCompanyAdmin() || person.isSuperAdmin()))
        {
        	q.setParameter("loggedInUserId", person.getId());
        }
        if (excludeTeamId != null)
        {
            q.setParameter("excludeTeamId", excludeTeamId);
        }
        for (int i = 0; i < termParts.length; i++)
        {
            q.setParameter("term"+i, termParts[i]);
        }

        List<RecipientDescription> teams = new ArrayList<RecipientDescription>();
        List<Object[]> results = q.list();
        for (Object[] result : results)
        {
        	Long id = (Long) result[0];
        	String targetName = result[1].toString();
        	Object teamDescription = result[2];
        	Object ownerName = result[3];
        	// For example, owner "Support" and team "Ops" give "Support - Ops" for display and
        	// "Support Ops" as the searchable name. A team description replaces the display text
        	// entirely but does not change the searchable name.
        	String description = ownerName + " - " + targetName;
        	String searchableName = ownerName + " " + targetName;
        	if (teamDescription != null)
        	{
        		description = teamDescription.toString();
        	}
        	
        	RecipientDescription rc = new RecipientDescription(id, description);
        	rc.setSearchableName(searchableName);
        	
        	teams.add(rc);
        }

        return teams;
    }
    
    /**
     * Restricts results to one organization, one owning group and every team except excludeTeamId.
     * Each term adds an AND group, so with two terms both words must each appear in the
     * lower-cased team name or description.
     */
    private String createHqlQuery(String[] termParts)
    {
    	String hql = "from com.mitebex.apex.model.Team t where t.organization = :org and t.owner.id = :groupId and t.id != :excludeTeamId ";
    	for (int i = 0; i < termParts.length; i++)
    	{
    		// Name and description are lower-cased and the term is lower-cased too, so matching
    		// ignores case. The term is wrapped in % on both sides to match it anywhere in the
    		// text.
    		hql += "and (t.lowerSubTargetName like lower(concat(concat('%', :term" + i + "), '%')) escape '" + "_" + "' " +
			"or lower(t.description) like lower(concat(concat('%', :term" + i + "), '%')) escape '" + "_" + "') ";
    	}
    	return hql;
    }

    /**
     * Joins each team to its owner group g. excludeTeamId adds a clause only when it is non-null,
     * matching how the callers bind it.
     */
    private String createGlobalHqlQuery(String[] termParts, Long excludeTeamId, Person person)
    {
    	String hql = "from com.mitebex.apex.model.Team t join t.owner g where t.organization = :org " + 
    			((excludeTeamId == null) ? "" : " and t.id != :excludeTeamId ");
    	
    	// Company and super admins see every team in the organization. Other users see a team only
    	// if its group lets all roles observe it, or if they hold the fixed permission through an
    	// admin group listed among the group's observers.
    	if (!(person.isCompanyAdmin() || person.isSuperAdmin()))
    	{
    		hql += " and (g.allRolesObserve = true " + 
    		" or  exists (select 1 from com.mitebex.apex.model.Person as loggedInUser" + 
    			" inner join loggedInUser.administrativeGroups as groups" + 
    			" inner join groups.permissionGrants as grants" +
    			" inner join grants.permission as permission " + 
    			"where loggedInUser.id = :loggedInUserId and permission.id = '" + "5" + "'" +
    			" and grants.targetAdminGroup in elements(g.observers)) ) ";    		
    	}
    	
	    // In the global search each term may match the team name, the team description, the group
	    // description or the group name, and every term must match at least one of them.
	    for (int i = 0; i < termParts.length; i++)
	    {
	        hql += "and (t.lowerSubTargetName like lower(concat(concat('%', :term" + i + "), '%')) escape '" + "_" + "' " +
	        	"or lower(t.description) like lower(concat(concat('%', :term" + i + "), '%')) escape '" + "_" + "' " +
	        	"or lower(g.description) like lower(concat(concat('%', :term" + i + "), '%')) escape '" + "_" + "' " +
	        	"or g.lowerTargetName like lower(concat(concat('%', :term" + i + "), '%')) escape '" + "_" + "') ";
	    }
        
        return hql;
    }

    @Override
    public Collection<Team> getTeams(Collection<String> input_teamIds)
    {
        Collection<Team> result = new LinkedList<Team>();
        Collection<Long> groupIds = new LinkedList<Long>();
        // Long.parseLong throws NumberFormatException on a non-numeric id, so a single bad entry
        // fails the whole call.
        for (String idStr : input_teamIds)
        {
            groupIds.add(Long.parseLong(idStr));
        }

        // An empty id list skips the query, so no IN clause is built without values, and the
        // method returns an empty collection.
        if (groupIds.size() > 0)
        {
            Criteria crit = getHibernateTemplate().getSessionFactory().getCurrentSession().createCriteria(TeamImpl.class);
            crit.add(Restrictions.in("id", groupIds));

            List<Team> list = (List<Team>) crit.list();
            result.addAll(list);
        }

        return result;
    }

    @Override
    public Collection<Long> getAllTeamIDsInOrg(long orgId) {
        Query q = getSession().createQuery(QUERY_ALL_TEAM_IDS_IN_ORG);
        q.setParameter("orgId", Long.valueOf(orgId));
        return q.list();
    }
    
    @Override
    public boolean checkIfSubTargetNameIsTaken(String subTargetName, String teamExternalKey, long teamId, long orgId)
    {
        // uniqueResult throws if more than one team matches, and returns null when none does,
        // which is read as "not taken".
        Query q = getSession().createQuery(QUERY_CHECK_UNIQUE_SUB_TARGET_NAME_IN_GROUP);
        q.setParameter("subTargetName", subTargetName);
        q.setParameter("teamExternalKey", teamExternalKey);
        q.setParameter("teamId", teamId);
        q.setParameter("orgId", orgId);
        return q.uniqueResult() != null;
    }

    private LogProxy getLogProxy()
    {
        return this.logProxy;
    }

    /**
     * Only timed rotation uses this. The filter is disabled again after the query so that later
     * queries on the same session still see deleted recipients.
     */
    private Collection<Team> getRotationTeams(Date currentDate)
    {
        //Exclude all groups from the result set which are marked
        // as deleted.  This will prevent the rotation worker from 
        // attempting to rotate deleted groups in the worker queue.

        getSession().enableFilter("ExcludeDeletedRecipients");
        
        Query q = getSession().createQuery(QUERY_ALL_TEAMS_TO_BE_ROTATED);
        q.setParameter("currentDate", currentDate);
        Collection<Team> result = (ArrayList<Team>) q.list();

        getSession().disableFilter("ExcludeDeletedRecipients");
        
        return result;
    }

    @Override
    public List<Long> rotateTimeBasedRoundRobinTeams() {
      List<Long> result = new ArrayList<Long>();

      // Any rotating team whose nextRotation is at or before this moment is picked up.
      Calendar currentCal = Calendar.getInstance();
      Date currentDate = currentCal.getTime();

      // rotateTeam catches its own exceptions, so one failing team does not stop the loop. The id
      // is recorded even when that team was downgraded instead of rotated.
      for (Team team : getRotationTeams(currentDate))
      {
        rotateTeam(team);
        result.add(Long.valueOf(team.getId()));
      }

      return result;
    }

    @Override
    public void rotateTeam(Team team) {
        try {
            team.rotateTeam();

            // lastRotated takes the scheduled time rather than the current time, so a late run
            // does not shift the rotation record.
            team.setLastRotated(team.getNextRotation());

            //The next rotation of the team is updated so it will be ready for the next
            //rotation check after the current rotation.
            team.updateNextRotation();

            saveOrUpdateTeam(team);
        } catch (Exception ex) {
            // The owner may be null, in which case empty strings are logged for its name and id.
            getLogProxy().logError(LogMessages.UNEXPECTED_ERROR_TEAM_ROTATION, team.getDisplayName(), team.getId(),
                    team.getOwner() != null ? team.getOwner().getDisplayName() : "", team.getOwner() != null ? team.getOwner().getId() : "");
            getLogProxy().logStackTrace(ex);

            //On failure the team is downgraded to a basic group so it is no longer rotated
            team.setType(TeamType.BASIC);
            // A BASIC team no longer matches the rotation query, so it drops out of later runs.
            // This save is not guarded, so an exception here reaches the caller.
            saveOrUpdateTeam(team);

        }
    }

	@Override
	public void rotateEventBasedRoundRobinTeams(Team unlockedTeamLoad,
			List<GroupableRecipient> members) {
		// Runs in its own transaction on the DAO session. Failures are rolled back and only
		// logged, so the caller is never told that the order was not saved.
		Session session = getSession();
		Transaction tx = session.beginTransaction();

		try
		{
		    // reload team within this transaction and lock DB row
			Team team = getTeam(unlockedTeamLoad.getId());
	        // LockMode.UPGRADE takes a database row lock, so concurrent callers rotating the same
	        // team wait for each other's commit.
	        session.lock(team, LockMode.UPGRADE);

	        // refresh reloads the row after the lock is held, because get may have returned an
	        // instance cached in the session with an older index.
	        getSession().refresh(team);

	        // The returned index is stored on the managed team, and commit writes it through
	        // Hibernate's dirty checking without an explicit save.
	        int lastContactedIndex = team.orderAvailableRecipients(members);

	        //New last contacted index is persisted to the group
	        team.setLastContactedIndex(lastContactedIndex);

			tx.commit();
		} catch (Exception ex) {
			tx.rollback();
			getLogProxy().logStackTrace(ex);
		}
	}

	/**
     * Retrieve all orphaned teams that are flagged as not visible
     *
     * @return List (possibly empty) of orphaned teams
     */
    @Override
    public List<Team> getOrphanedTeams()
    {
        // Returns an empty list when no orphaned team exists.
        Query q = getSession().createQuery(QUERY_ORPHANED_TEAMS);
        return q.list();
    }

    /**
     * Remove any teams that were flagged as deleted at least 'retentionPeriod' milliseconds ago.
     *
     * @param retentionPeriod - the minimum number of milliseconds a team should be retained after being marked as deleted
     * @return long - number of deleted teams successfully deleted
     */
    @Override
    public long purgeDeletedTeams(long retentionPeriod)
    {
        // Parameter order: 0 is the TM.deleted_id used in the join, 1 is compared with
        // r.DELETED_ID, and 2 is the WHEN_UPDATED cut-off. -1 marks a row as not deleted.
        SQLQuery query = getSession().createSQLQuery(PURGE_DELETED_TEAMS);
        query.setParameter(0, Long.valueOf(-1L));// TM.deleted_id value used in the join
        query.setParameter(1, Long.valueOf(-1L));// Not-deleted indicator
        // For example, a retentionPeriod of 86400000 sets the cut-off one day before the current
        // GMT time, so only teams last updated at least a day ago are purged.
        Date date = new Date(DateUtil.getInstance().getGMTDate().getTime() - retentionPeriod);
        query.setParameter(2, date);// Cut-off time: current GMT time minus the retention period
        // The int row count of the team delete is the value returned, widened to long.
        int updateResult = query.executeUpdate();

        // Remove team recipient rows that no longer have a matching team.
        SQLQuery purgeOrphanedQuery = getSession().createSQLQuery(PURGE_ORPHANED_RECIPIENTS);
        // Runs after the team delete so that recipients it just orphaned are removed as well. Its
        // row count is not added to the result.
        purgeOrphanedQuery.executeUpdate();
        return updateResult;
    }
}

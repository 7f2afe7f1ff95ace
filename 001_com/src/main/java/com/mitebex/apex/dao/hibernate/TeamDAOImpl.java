/*
 * Persists and queries teams through Hibernate, relying on GenericDAOImpl for the session,
 * saveOrUpdate, merge, flush, clear and find helpers. Most lookups run fixed HQL strings with
 * named parameters on the current session. The term searches build HQL at run time, adding one
 * LIKE group per space-separated word. Bulk shift updates, membership copies and purges use native
 * SQL, and several of those run with MANUAL flush mode, so pending session changes must be flushed
 * first through persistTeam. Scheduled rotation goes from rotateTimeBasedRoundRobinTeams to
 * getRotationTeams and then to rotateTeam for each due team.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.TeamDAO;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.database.HibernateCastUtil;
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
import java.util.UUID;
import java.util.logging.Logger;

import org.hibernate.FlushMode;
import org.hibernate.LockOptions;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.springframework.orm.jpa.JpaSystemException;

/**
 * Hibernate implementation of TeamDAO
 */
public class TeamDAOImpl extends GenericDAOImpl implements TeamDAO {

    /**
     * Log proxy instance for this class
     */
    private LogProxy logProxy = new LogProxy(this.getClass());
    /**
     * Used only for the soft-delete info message; error reporting goes through logProxy instead.
     */
    private Logger logger = Logger.getLogger(this.getClass().getName());
    
    /**
     * Theta-style join that limits the external-key match to teams of one organization id, so the
     * same key may exist in other organizations.
     */
    private static final String QUERY_FIND_BY_EXTERNAL_KEY = " select team " +
    		"  from com.mitebex.apex.model.TeamImpl team " +        
    		"      ,com.mitebex.apex.model.location.Organization org " +
    		" where team.organization = org " +
    		"   and org.id = :orgId " +
    		"   and team.externalKey = :key";
    
    /**
     * Tries saveOrUpdate first; if Spring reports the failure as JpaSystemException or
     * DuplicateKeyException, the team is merged instead. Callers should use the returned
     * reference, because on the fallback path it is whatever merge returns rather than the
     * argument.
     */
    @Override
    public Team attachTeam(Team team) {
        try {            
            this.saveOrUpdate(team);
            return team;
        } catch (JpaSystemException dups) {
            return this.merge(team);
        } catch (org.springframework.dao.DuplicateKeyException ex) {
            return this.merge(team);
        }
    }

    /**
     * This method will ensure that team is persisted.  This should be called after an attached
     * team has been modified with methods that will use native queries.  The app will not
     * flush the session prior to those calls.
     */
    @Override
    public void persistTeam(Team team) {
        // Flushing writes pending changes so that later MANUAL-flush native queries see them;
        // clear then detaches every entity in the session, so objects loaded earlier must be
        // reloaded before further changes are tracked.
        this.flush();
        this.clear();
    }

    /**
     * This method returns the team with the given id.
     *
     * @param      teamId      id of the team.
     */
    @Override
    public Team getTeam(long teamId) {
        // Primary-key lookup on the TeamImpl mapping; what comes back for an unknown id depends on
        // GenericDAOImpl.get.
        return this.get(TeamImpl.class, teamId);
    }
    
    @Override
    public Team getTeamByOrgExternalKey(long orgId, String externalKey) {
      // Parameters are passed as alternating name/value pairs matching :orgId and :key in the
      // query.
      return (Team) this.findFirstBy(
      		QUERY_FIND_BY_EXTERNAL_KEY,
      		"orgId", orgId,
      		"key", externalKey);
    }

    /**
     * Selects teams whose rotationCoverage points at the given coverage timeframe; several teams
     * may share one schedule.
     */
    private static final String QUERY_FIND_BY_ROTATION_SCHEDULE_ID = " select team " +
        "  from com.mitebex.apex.model.TeamImpl team " +
        "       ,com.mitebex.apex.model.time.CoverageTimeframeImpl schedule " +
        "  where team.rotationCoverage = schedule " +
        "    and schedule.id = :scheduleId";

    @Override
    public List<Team> getTeamsByRotationScheduleId(long scheduleId) {
        Query q = getSession().createQuery(QUERY_FIND_BY_ROTATION_SCHEDULE_ID);
        q.setParameter("scheduleId", scheduleId);
        // Returns every matching team, or an empty list when none refer to the schedule.
        return (List<Team>)HibernateCastUtil.list(q);
    }
    
    /**
     * Follows the reverse link from the one above: the coverage timeframe's workerTeam, not the
     * team's rotationCoverage.
     */
    private static final String QUERY_FIND_BY_COVERAGE_ID = " select team " +
        "  from com.mitebex.apex.model.TeamImpl team " +
        "       ,com.mitebex.apex.model.time.CoverageTimeframeImpl schedule " +
        "  where team = schedule.workerTeam " +
        "    and schedule.id = :coverageId";

    @Override
    public Team getTeamByCoverageId(long coverageId) {
        Query q = getSession().createQuery(QUERY_FIND_BY_COVERAGE_ID);
        q.setParameter("coverageId", coverageId);
        // Only the first row is used, so one coverage id resolves to at most one team.
        return (Team)HibernateCastUtil.listFirst(q, null);
    }
    
    /**
     * This method merges a team into the session.
     * The method returns the merged team.
     *
     * @param      unmergedTeam  a modified team.
     */
    @Override
    public Team mergeTeam(Team unmergedTeam) {
        // The cast is needed because merge is generic in GenericDAOImpl.
        return (Team) this.merge(unmergedTeam);
    }
    
    /**
     * This method is used to save OR update a provided Team
     *
     * @param t Team to put into the database
     */
    @Override
    public void saveOrUpdateTeam(Team t) {
        // Rejects null before the session is touched, so no partial write can happen.
        if (t == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(this.getLogProxy().format(LogMessages.INVALID_TEAM_PERSIST));
        }
        this.saveOrUpdate(t);     
    }
    
    @Override
    public void updateShiftNameOfTeam(Team t) {
        // Same null guard and message as saveOrUpdateTeam.
        if (t == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(this.getLogProxy().format(LogMessages.INVALID_TEAM_PERSIST));
        }

        // getSubTargetName must be non-null here because isEmpty is called on it directly; an
        // empty name leaves the shifts unchanged.
        if (!t.getSubTargetName().isEmpty()) {
            // Bulk HQL update that renames every coverage timeframe whose workerTeam is this team.
            // Bulk updates go straight to the database, so CoverageTimeframeImpl objects already
            // loaded in the session keep their old name in memory.
            String updateShiftNameHql = "UPDATE com.mitebex.apex.model.time.CoverageTimeframeImpl SET name = :name WHERE workerTeam.id = :teamId";
            Query q = getSession().createQuery(updateShiftNameHql);
            q.setParameter("name", t.getSubTargetName());
            q.setParameter("teamId", t.getId());
            q.executeUpdate();
        }
    }
    
    /**
     * This method is used to soft delete a provided Team
     * and the shifts referencing it
     *
     * @param team Team to be marked as deleted
     */
    @Override
    public void deleteTeam(Team team) {
        // Null is rejected as an invalid argument, unlike the save methods, which throw the
        // save-or-update exception.
        if (team == null) {
            throw new TelviRoInvalidArgumentException(this.getLogProxy().format(LogMessages.INVALID_TEAM_REMOVE));
        }
        
        // Soft delete only
        team.setIsDeleted(true);
        // The team row is saved through the session before the native shift update, which does not
        // touch session objects.
        this.saveOrUpdate(team);

        // Logged before the update runs, so the message appears even if the native statement then
        // fails.
        logger.info(String.format("Soft deleted shifts referencing team with id %s", Long.toString(team.getId())));
        
        // Sets each shift row's deleted_id to its own primary key. Any value other than -1 marks a
        // row as soft deleted, and using the row id keeps the values distinct.
        Query q = getSession().createNativeQuery("UPDATE grp_tf SET deleted_id = grp_tf.grp_tf_id WHERE tm_id = :tm_id");
        q.setParameter("tm_id", team.getId());
        q.executeUpdate();
    }

    /**
     * This method filters all teams in a organization
     * that match the specified search criteria.
     */
    @Override
    public List<Team> filterTeams(Organization org, SearchCriteria criteria) {
        // org must be non-null; criteria must be non-null too, because hasCriterion is called on
        // it unconditionally.
        if (org == null) {
            throw new TelviRoInvalidArgumentException(this.getLogProxy().format(LogMessages.INVALID_ORG));
        }

        HibernateQueryUtil hibernateQueryUtil = new HibernateQueryUtil();
        hibernateQueryUtil.setEntityClass(TeamImpl.class);
        hibernateQueryUtil.setHibernateSession(getSession());

        // The organization restriction is always ANDed in, so caller criteria can narrow the
        // result but never reach teams of another organization.
        SearchCriterion orgCriterion = new BasicSearchCriterionImpl();
        orgCriterion.setSearchFieldName("organization");
        orgCriterion.setOperator(SearchType.EQUALS);
        orgCriterion.setValue(org);

        hibernateQueryUtil.and(orgCriterion);

        // Empty criteria are skipped, so the call then returns every team in the organization.
        if (criteria.hasCriterion() || criteria.hasCriteria()) {
            hibernateQueryUtil.and(criteria);
        }

        return (List<Team>) hibernateQueryUtil.list();
    }

	/**
	 * Counts teams of one group that match every word of the term. For example, "ops east" becomes
	 * term0="ops" and term1="east", and each word must appear in the team name or description.
	 */
	@Override
    public int countWithMatchingTerm(Organization org,
			String term, Long groupId, Long excludeTeamId) {

        // Escaping makes user-typed % and _ match literally; this pairs with the escape '\\'
        // clause in createHqlQuery.
        String escapedTerm = HibernateQueryUtil.escapeDBWildcardCharacters(term);
		// Splitting on a single space turns "a  b" into ["a", "", "b"], and the empty part becomes
		// the pattern '%%', which matches any non-null value.
		String[] termParts = escapedTerm.split(" ");
		String hql = "select count(*) " + createHqlQuery(termParts);
		Query q = getSession().createQuery(hql);
		q.setParameter("org", org);
		q.setParameter("groupId", groupId);
		// excludeTeamId is always compared with !=, so under SQL null semantics a null value
		// matches no rows; the Person variants instead leave the clause out when it is null.
		q.setParameter("excludeTeamId", excludeTeamId);
		for (int i = 0; i < termParts.length; i++) {
			q.setParameter("term" + i, termParts[i]);
		}
		int count = 0;
		// count(*) yields one row; the loop still sums whatever rows come back.
		Iterator<Number> it = (Iterator<Number>)HibernateCastUtil.iterate(q);
		while (it.hasNext()) {
			count += it.next().intValue();
		}
		return count;
	}

	@Override
    public List<RecipientDescription> findWithMatchingTerm(Organization org,
			String term, Long groupId, Long excludeTeamId, int limit) {

        String escapedTerm = HibernateQueryUtil.escapeDBWildcardCharacters(term);
		String[] termParts = escapedTerm.split(" ");
		// createHqlQuery ends with a space, so "order by" can be appended directly.
		String hql = "select t.id, t.subTargetName, t.description " + createHqlQuery(termParts) + "order by t.subTargetName";
		Query q = getSession().createQuery(hql);
		// A limit of zero or less means no row cap.
		if (limit > 0) {
			q.setMaxResults(limit);
		}
		q.setParameter("org", org);
		q.setParameter("groupId", groupId);
		q.setParameter("excludeTeamId", excludeTeamId);
		for (int i = 0; i < termParts.length; i++) {
			q.setParameter("term" + i, termParts[i]);
		}
		List<RecipientDescription> teams = new ArrayList<RecipientDescription>();
		List<Object[]> results = (List<Object[]>)HibernateCastUtil.list(q);
		// Columns are read by position: 0 id, 1 subTargetName, 2 description.
		for (Object[] result : results) {
			Long id = (Long)result[0];
			// toString is called directly, so subTargetName must be non-null in every row.
			String description = result[1].toString();
			Object teamDescription = result[2];
			String searchableName = description;
			// With name "Ops" and description "Night", description becomes "Ops - Night" and
			// searchableName becomes "Ops - Night Night", because the composed value is reused.
			if (teamDescription != null) {
				description = description + " - " + teamDescription;
				searchableName = description + " " + teamDescription;
			}
			RecipientDescription rc = new RecipientDescription(id, description); 
            rc.setSearchableName(searchableName);
			teams.add(rc);
		}
		return teams;
	}

	/**
	 * Searches across all groups of the person's organization instead of one group.
	 */
	@Override
    public int countWithMatchingTerm(Person person,
			String term, Long excludeTeamId) {
        String escapedTerm = HibernateQueryUtil.escapeDBWildcardCharacters(term);
		String[] termParts = escapedTerm.split(" ");
		String hql = "select count(*) " + createGlobalHqlQuery(termParts, excludeTeamId, person);
		Query q = getSession().createQuery(hql);
		q.setParameter("org", person.getOrganization());
		// loggedInUserId is bound only when createGlobalHqlQuery emitted it, which happens just
		// for users who are neither company nor super admins. Binding a parameter the query lacks,
		// or leaving one unbound, makes Hibernate fail.
		if (!person.isCompanyAdmin() && !person.isSuperAdmin()) {
			q.setParameter("loggedInUserId", person.getId());
		}
		// Bound only when not null, matching the optional exclusion clause in the built HQL.
		if (excludeTeamId != null) {
			q.setParameter("excludeTeamId", excludeTeamId);
		}
		for (int i = 0; i < termParts.length; i++) {
			q.setParameter("term" + i, termParts[i]);
		}
		int count = 0;
		// Reads the count rows with list() and sums them, the same as the organization variant.
		Iterator<?> it = q.list().iterator();
		while (it.hasNext()) {
			count += ((Number)it.next()).intValue();
		}
		return count;
	}

	@Override
    public List<RecipientDescription> findWithMatchingTerm(Person person,
			String term, Long excludeTeamId, int limit) {

        String escapedTerm = HibernateQueryUtil.escapeDBWildcardCharacters(term);
		String[] termParts = escapedTerm.split(" ");
		// Results are read by column index: id, team name, team description, group name
		String hql = "select t.id, t.subTargetName, t.description, g.targetName " + createGlobalHqlQuery(termParts, excludeTeamId, person) + "order by t.subTargetName";
		Query q = getSession().createQuery(hql);
		if (limit > 0) {
			q.setMaxResults(limit);
		}
		q.setParameter("org", person.getOrganization());
		if (!person.isCompanyAdmin() && !person.isSuperAdmin()) {
			q.setParameter("loggedInUserId", person.getId());
		}
		if (excludeTeamId != null) {
			q.setParameter("excludeTeamId", excludeTeamId);
		}
		for (int i = 0; i < termParts.length; i++) {
			q.setParameter("term" + i, termParts[i]);
		}
		List<RecipientDescription> teams = new ArrayList<RecipientDescription>();
		List<Object[]> results = (List<Object[]>)HibernateCastUtil.list(q);
		for (Object[] result : results) {
			// The group name comes from the joined owner g.
			Long id = (Long)result[0];
			String targetName = (String)result[1];
			Object teamDescription = result[2];
			Object ownerName = result[3];
			// Default text is "group - team", for example "IT - Ops", with searchable "IT Ops". A
			// non-null team description replaces the display text entirely, for example "Night",
			// while the searchable name keeps group and team.
			String description = ownerName + " - " + targetName;
			String searchableName = ownerName + " " + targetName;
			if (teamDescription != null) {
				description = teamDescription.toString();
			}
			RecipientDescription rc = new RecipientDescription(id, description); 
            rc.setSearchableName(searchableName);
			teams.add(rc);
		}
		return teams;
	}

	/**
	 * Builds the shared from/where clause for one group: organization, owning group id, one
	 * excluded team, then for each word a parenthesised OR of the lowercase name field and the
	 * lowercased description. Each fragment ends with a space so callers can append more HQL.
	 */
	private String createHqlQuery(String[] termParts) {
		String hql = "from com.mitebex.apex.model.TeamImpl t " +
				"where t.organization = :org and t.owner.id = :groupId and t.id != :excludeTeamId ";
		for (int i = 0; i < termParts.length; i++) {
			hql += "and (t.lowerSubTargetName like lower(concat(concat('%', :term" + i + "), '%')) escape '\\' " +
					"or lower(t.description) like lower(concat(concat('%', :term" + i + "), '%')) escape '\\') ";
		}
		return hql;
	}

	/**
	 * Joins the owning group as g, so its name and description can also be searched. The exclusion
	 * clause appears only for a non-null excludeTeamId.
	 */
	private String createGlobalHqlQuery(String[] termParts, Long excludeTeamId, Person person) {
		String hql = "from com.mitebex.apex.model.TeamImpl t join t.owner g where t.organization = :org " + (excludeTeamId == null ? "" : " and t.id != :excludeTeamId ");
		// Non-admins see only groups that all roles may observe, or groups whose observers include
		// an admin group targeted by a grant of the given permission held through the user's
		// administrative groups.
		if (!person.isCompanyAdmin() && !person.isSuperAdmin()) {
			// Restrict to groups the logged in user may observe
			hql += " and (g.allRolesObserve = true " +
				" or  exists (select 1 from com.mitebex.apex.model.Person as loggedInUser inner join loggedInUser.administrativeGroups as groups " +
				"inner join groups.permissionGrants as grants inner join grants.permission as permission where loggedInUser.id = :loggedInUserId and permission.id = '5' " +
				"and grants.targetAdminGroup in elements(g.observers)) ) ";
		}
		// Each word must match one of four fields: team name, team description, group description
		// or group name.
		for (int i = 0; i < termParts.length; i++) {
			hql += "and (t.lowerSubTargetName like lower(concat(concat('%', :term" + i + "), '%')) escape '\\' " +
					"or lower(t.description) like lower(concat(concat('%', :term" + i + "), '%')) escape '\\' " +
					"or lower(g.description) like lower(concat(concat('%', :term" + i + "), '%')) escape '\\' " +
					"or g.lowerTargetName like lower(concat(concat('%', :term" + i + "), '%')) escape '\\') ";
		}
		return hql;
	}

	@Override
	public Collection<Team> getTeams(Collection<String> input_teamIds) {
		Collection<Team> result = new LinkedList<Team>();
		Collection<Long> groupIds = new LinkedList<Long>();
		
        // Each id must parse as a long; a non-numeric string throws NumberFormatException before
        // any query runs.
        for (String idStr : input_teamIds) {
            groupIds.add(Long.parseLong(idStr));
        }

        // With no ids the query is skipped and an empty collection is returned, so no empty IN
        // list is ever sent. Ids with no matching row are simply absent from the result.
        if (groupIds.size() > 0) {
            // Uses the unqualified entity name TeamImpl, unlike the fully qualified names in the
            // other queries.
            Query crit = getSession().createQuery("from TeamImpl where id in (:ids)");
            crit.setParameterList("ids", groupIds);

            List<Team> list = (List<Team>)HibernateCastUtil.list(crit);
            result.addAll(list);
        }
		return result;
	}
    
	/**
	 * Includes soft-deleted teams; the next query adds the deletedId = -1 filter.
	 */
	private static final String QUERY_ALL_TEAM_IDS_IN_ORG = " select team.id " +
			"  from com.mitebex.apex.model.TeamImpl team " +        
			"      ,com.mitebex.apex.model.location.Organization org " +
			" where team.organization = org " +
			"   and org.id = :orgId";

	@Override
	public Collection<Long> getAllTeamIDsInOrg(long orgId) {
		Query q = getSession().createQuery(QUERY_ALL_TEAM_IDS_IN_ORG);
		q.setParameter("orgId", orgId);
		return (Collection<Long>)HibernateCastUtil.list(q);
	}
	
	/**
	 * deletedId -1 marks a team that is not soft deleted.
	 */
	private static final String QUERY_ALL_NON_DELETED_TEAM_IDS_IN_ORG = " select team.id " +
			"  from com.mitebex.apex.model.TeamImpl team " +        
			"      ,com.mitebex.apex.model.location.Organization org " +
			" where team.organization = org " +
			"   and org.id = :orgId " +
			"   and team.deletedId = -1";
	@Override
	public Collection<Long> getAllNonDeletedTeamIDsInOrg(long orgId) {
		Query q = getSession().createQuery(QUERY_ALL_NON_DELETED_TEAM_IDS_IN_ORG);
		q.setParameter("orgId", orgId);
		return (Collection<Long>)HibernateCastUtil.list(q);
	}
	
	/**
	 * Looks for another team (different id) in the same organization and owning group that already
	 * uses this sub-target name.
	 */
	private static final String QUERY_CHECK_UNIQUE_SUB_TARGET_NAME_IN_GROUP = " select team " +
    		"  from com.mitebex.apex.model.TeamImpl team " +
    		"  where team.subTargetName = :subTargetName and " +
    		"        team.owner.externalKey = :teamExternalKey and " +
    		"        team.id != :teamId and " +
    		"        team.organization.id = :orgId";
	@Override
	public boolean checkIfSubTargetNameIsTaken(String subTargetName, String teamExternalKey, long teamId, long orgId) {
		Query q = getSession().createQuery(QUERY_CHECK_UNIQUE_SUB_TARGET_NAME_IN_GROUP);
		q.setParameter("subTargetName", subTargetName);
		q.setParameter("teamExternalKey", teamExternalKey);
		q.setParameter("teamId", teamId);
		q.setParameter("orgId", orgId);
		// uniqueResult throws if more than one row matches, rather than returning true.
		return (q.uniqueResult() != null);
	}
    
    private LogProxy getLogProxy() {
        return logProxy;
    }
    
    /**
     * The two TeamType values are concatenated into the HQL as quoted literals. nextRotation <=
     * :currentDate includes teams due exactly at the given instant.
     */
    static private final String QUERY_ALL_TEAMS_TO_BE_ROTATED = " select team " +
			"from com.mitebex.apex.model.TeamImpl team " +
			"where (team.type = '" + TeamType.TIME_BASED_ROUND_ROBIN + "' " +
			"or team.type = '" + TeamType.COVERAGE_BASED_ROTATION + "') " + 
			" and team.nextRotation <= :currentDate ";
    
    /**
     * Gets all Time-Based Round-Robin and Coverage-based rotation teams with a nextRotation which is
     * on or before the currentDate
     */ 
    @Override
    public Collection<Team> getRotationTeams(Date currentDate) {
    	// The ExcludeDeletedRecipients filter is on only around this one query and is turned off
    	// right after, so other queries on the same session are not filtered.
    	getSession().enableFilter("ExcludeDeletedRecipients");
        Query q = getSession().createQuery(QUERY_ALL_TEAMS_TO_BE_ROTATED);
    	q.setParameter("currentDate", currentDate);
        Collection<Team> result = (Collection<Team>)HibernateCastUtil.list(q);
    	getSession().disableFilter("ExcludeDeletedRecipients");
        return result;
    }
	
    @Override
    public List<Long> rotateTimeBasedRoundRobinTeams() {
    	List<Long> result = new ArrayList<Long>();

        // Uses the current time, so every team due up to now is rotated in this pass.
        Calendar rotateBeforeCal = Calendar.getInstance();

        Date rotateBeforeDate = (Date) rotateBeforeCal.getTime();
        // Each team is rotated on its own. Its id is added after rotateTeam returns, including
        // teams whose rotation failed and were reset to BASIC.
        for (Team team : getRotationTeams(rotateBeforeDate)) {
            rotateTeam(team.getId());
            result.add(team.getId());
        }
        return result;
    }
    
    @Override
    public void rotateTeam(long teamId) {
    	// Reloads by id so the rotation works on the session's managed instance.
    	Team team = getTeam(teamId);
        
        try {
            // Order matters: lastRotated takes the old nextRotation before updateNextRotation
            // replaces it.
            team.rotateTeam();
            team.setLastRotated(team.getNextRotation());
            team.updateNextRotation();
            saveOrUpdateTeam(team);
        } catch (Exception ex) {
            
            // Owner fields fall back to empty strings for teams without an owner, so logging
            // itself cannot fail on a null owner.
            getLogProxy().error(LogMessages.UNEXPECTED_ERROR_TEAM_ROTATION,
            		team.getDisplayName(),
            		team.getId(),
                    (team.getOwner() != null) ? team.getOwner().getDisplayName() : "",
                    (team.getOwner() != null) ? team.getOwner().getId() : ""
            );
            
            getLogProxy().error(ex);
            // Switching the type to BASIC takes the team out of the rotation query, which selects
            // only the two rotating types, so a failing team is not retried on every run.
            team.setType(TeamType.BASIC);
            saveOrUpdateTeam(team);
        }
    }

    @Override
    public void rotateEventBasedRoundRobinTeams(Team team, List<GroupableRecipient> members) {
    	// Runs in its own transaction on the current session.
    	Session session = getSession();   	
        Transaction tx = session.beginTransaction();
        
        try {        
            // Reassigns the parameter to the freshly loaded instance; the caller's reference is
            // not updated.
            team = getTeam(team.getId());
            // LockOptions.UPGRADE takes a pessimistic row lock held until commit or rollback, so
            // concurrent callers for the same team wait for each other.
            session.buildLockRequest(LockOptions.UPGRADE).lock(team);
            // Refreshing after the lock re-reads the row, so lastContactedIndex reflects any
            // commit made before the lock was granted.
            getSession().refresh(team); //Refresh the object to get the most recent data        
           
            int lastContactedIndex = team.orderAvailableRecipients(members);
            // The change is written when commit flushes the managed entity.
            team.setLastContactedIndex(lastContactedIndex);
            tx.commit(); 
        } catch (Exception ex) {
    	   // Failures are rolled back and logged but not rethrown, so callers cannot tell whether
    	   // the index was stored.
    	   tx.rollback();
    	   getLogProxy().error(ex);
        }
    }
    
    /**
     * Orphaned means: not soft deleted, not an UNALLOCATED or BROADCAST team, and not the worker
     * team of any non-deleted coverage timeframe.
     */
    static private final String QUERY_ORPHANED_TEAMS = " select team " +
		"  from com.mitebex.apex.model.TeamImpl team " +
		"  where team.deletedId = -1" +
		"                 and team.type != '" + TeamType.UNALLOCATED + "' " +
		"                 and team.type != '" + TeamType.BROADCAST + "' " +
		"                 and team not in(select ctf.workerTeam " +
		"                     from com.mitebex.apex.model.time.CoverageTimeframeImpl ctf " + 
		"                    where ctf.workerTeam is not null and ctf.deletedId = -1)";

    /**
     * Find teams without coverage
     *
     */
	@Override
	public List<Team> getOrphanedTeams(int batchSize) {
		Query q = getSession().createQuery(QUERY_ORPHANED_TEAMS);
		// batchSize caps how many orphaned teams come back in one call.
		q.setMaxResults(batchSize);
		return (List<Team>)HibernateCastUtil.list(q);
	}
	
	/**
	 * Must keep the same predicate as QUERY_ORPHANED_TEAMS, so the count and the batched list
	 * describe the same set.
	 */
	static private final String COUNT_ORPHANED_TEAMS = " select count(*) " +
    		"  from com.mitebex.apex.model.TeamImpl team " +
    		"  where team.deletedId = -1" +
    		"                 and team.type != '" + TeamType.UNALLOCATED + "' " +
    		"                 and team.type != '" + TeamType.BROADCAST + "' " +
    		"                 and team not in(select ctf.workerTeam " +
    		"                     from com.mitebex.apex.model.time.CoverageTimeframeImpl ctf " + 
    		"                    where ctf.workerTeam is not null and ctf.deletedId = -1)";
	/**
	 * Count teams without coverage
	 * @return number of orphaned teams
	 */
	@Override
	public int countOrphanedTeams() {
		Query q = getSession().createQuery(COUNT_ORPHANED_TEAMS);
		// count(*) comes back as Long; intValue truncates counts above the int range.
		return ((Long)q.uniqueResult()).intValue();
	}
	
	/**
	 * Native SQL that checks whether this team is listed as a member recipient of any non-deleted
	 * team in the same organization; limit 1 returns at most one row.
	 */
	private static final String QUERY_IS_TEAM_RECIPIENT_TARGETED = "select tmm.tm_id from tm_mbrships tmm inner join tm on tm.tm_id = tmm.tm_id where tmm.recipient_id = :teamId and tm.deleted_id = -1 and tmm.org_uuid = :orgUuid limit 1";

	@Override
	public boolean checkIfTeamIsTargeted(Team team) {
		// MANUAL flush mode means unflushed session changes are not written before this query
		// runs, so callers must flush first (persistTeam) if those changes matter.
		NativeQuery q = getSession().createNativeQuery(QUERY_IS_TEAM_RECIPIENT_TARGETED).setHibernateFlushMode(FlushMode.MANUAL);
		q.setParameter("teamId", team.getId());
		q.setParameter("orgUuid", team.getOrgUuid());
		return (q.uniqueResult() != null);
	}
	
	/**
	 * True when the source team's group has a non-deleted UNALLOCATED team; the source team itself
	 * counts if it is that team.
	 */
	private static final String QUERY_ACTIVE_UNALLOCATED_TEAM_FOR_GROUP = "select 1 from tm source_team inner join tm unallocated on unallocated.grp_id = source_team.grp_id where source_team.tm_id = :teamId and unallocated.tm_type = 'UNALLOCATED' and unallocated.deleted_id = -1 limit 1";

	@Override
	public boolean hasActiveUnallocatedTeamForGroup(Team sourceTeam) {
		NativeQuery q = getSession()
				.createNativeQuery(QUERY_ACTIVE_UNALLOCATED_TEAM_FOR_GROUP)
				.setHibernateFlushMode(FlushMode.MANUAL);
		q.setParameter("teamId", sourceTeam.getId());
		return (q.uniqueResult() != null);
	}

	/**
	 * Copies the source team's non-deleted member recipients into the lowest-id active UNALLOCATED
	 * team of its group. Recipients already in any other active team of the group, including that
	 * unallocated team, are skipped. If the group has no active unallocated team, the inner join
	 * yields no rows.
	 */
	private static final String COPY_MEMBERS_ONLY_IN_TEAM_TO_UNALLOCATED_TEAM =	"insert into tm_mbrships (tm_id, recipient_id, mbr_seq_num, org_uuid, updated_by_uuid, web_updated) " +
			"select distinct on (unallocated.tm_id, source_members.recipient_id) " +
			"unallocated.tm_id, source_members.recipient_id, -1, source_members.org_uuid, source_members.updated_by_uuid, 0 " +
			"from tm source_team " +
			"inner join tm_mbrships source_members on source_members.tm_id = source_team.tm_id " +
			"inner join recipients recipient on recipient.recipient_id = source_members.recipient_id and recipient.deleted_id = -1 " +
			"inner join tm unallocated on unallocated.tm_id = (" +
			"    select active_unallocated.tm_id from tm active_unallocated " +
			"    where active_unallocated.grp_id = source_team.grp_id " +
			"    and active_unallocated.tm_type = 'UNALLOCATED' " +
			"    and active_unallocated.deleted_id = -1 " +
			"    order by active_unallocated.tm_id limit 1) " +
			"where source_team.tm_id = :teamId " +
			"and not exists (" +
			"    select 1 from tm_mbrships existing_member " +
			"    inner join tm existing_team on existing_team.tm_id = existing_member.tm_id " +
			"    where existing_team.grp_id = source_team.grp_id " +
			"    and existing_team.deleted_id = -1 " +
			"    and existing_team.tm_id <> source_team.tm_id " +
			"    and existing_member.recipient_id = source_members.recipient_id) " +
			"order by unallocated.tm_id, source_members.recipient_id, source_members.mbr_seq_num";

	@Override
	public int copyMembersOnlyInTeamToUnallocatedTeam(Team sourceTeam) {
		NativeQuery q = getSession()
				.createNativeQuery(COPY_MEMBERS_ONLY_IN_TEAM_TO_UNALLOCATED_TEAM)
				.setHibernateFlushMode(FlushMode.MANUAL);
		q.setParameter("teamId", sourceTeam.getId());
		// Returns the number of inserted membership rows, 0 when nothing was copied.
		return q.executeUpdate();
	}

	/**
	 * Matches on organization, group name stored on the team as targetName, and team name.
	 */
	private static final String QUERY_FIND_BY_GROUP_TEAM_NAME = "from com.mitebex.apex.model.TeamImpl team " +
    		"where team.organization.id = :orgId and team.targetName = :groupName and team.subTargetName = :teamName";
	
	@Override
	public Team getTeamByGroupTeamName(long orgId, String groupName, String teamName) {
        Query q = getSession().createQuery(QUERY_FIND_BY_GROUP_TEAM_NAME);
		q.setParameter("orgId", orgId);
		q.setParameter("groupName", groupName);
		q.setParameter("teamName", teamName);
		// Returns null when no team matches.
		return (Team)q.uniqueResult();
	}
	
	/**
	 * Hard-deletes TM rows for TEAM recipients that were soft deleted (DELETED_ID != -1) and last
	 * updated on or before :date. A row is deleted only when no row in the audit, message, event,
	 * timeline, shift, import, response-stats, notification or SNS tables references it.
	 */
	private static final String PURGE_DELETED_TEAMS = "DELETE FROM TM WHERE TM_ID IN " +
			"(SELECT r.RECIPIENT_ID FROM RECIPIENTS r " +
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
				"    LEFT JOIN TM ON (r.recipient_id = TM.TM_ID AND TM.deleted_id = -1) " +
				"WHERE r.DELETED_ID != -1 AND r.RECIPIENT_CAT = 'TEAM' AND r.WHEN_UPDATED <= :date " +
				"    AND AEA1.RECIPIENT_ID IS NULL " +
				"    AND ENH_MSG_RECIPIENTS.RECIPIENT_ID IS NULL " +
				"    AND EV_RECIPIENT_SO.RECIPIENT_ID IS NULL AND EVS_TML.OWNER IS NULL " +
				"    AND GRP_TF.TM_ID IS NULL AND IMPORTED_RECIPIENT.RECIPIENT_ID IS NULL " +
				"    AND RECIP_RESP_STATS.RECIP_ID IS NULL AND RECIPIENT_NTFN.RECIPIENT_ID IS NULL " +
				"    AND SNS.LAST_UPDATE_RECIPIENT_ID IS NULL AND SNS_RECIPIENTS.RECIPIENT_ID IS NULL)";
	
	/**
	 * Removes TEAM recipient rows that no longer have a TM row, including those whose TM rows were
	 * just purged.
	 */
	private static final String PURGE_ORPHANED_RECIPIENTS = "DELETE FROM RECIPIENTS WHERE recipient_id IN (SELECT R.RECIPIENT_ID FROM RECIPIENTS R "
			+ "   LEFT JOIN TM ON (R.RECIPIENT_ID = TM.TM_ID) WHERE RECIPIENT_CAT = 'TEAM' AND TM.TM_ID IS NULL)";

	@Override
	public long purgeDeletedTeams(long retentionPeriod) {
        NativeQuery query = getSession().createNativeQuery(PURGE_DELETED_TEAMS);
    	// The cutoff is GMT now minus retentionPeriod in milliseconds; for example, 30 days is
    	// 2,592,000,000 ms, so teams last updated more than 30 days ago become eligible.
    	Date date = new Date(DateUtil.getInstance().getGMTDate().getTime() - retentionPeriod);
        query.setParameter("date", date);
        // Only this TM delete count is returned; recipient rows removed by the second statement
        // are not counted.
        int updateResult = query.executeUpdate();
        
        // Purge orphaned recipients
        NativeQuery query2 = getSession().createNativeQuery(PURGE_ORPHANED_RECIPIENTS);
        // Must run after the TM delete, otherwise the purged teams' recipient rows would still
        // have a TM row and be kept.
        query2.executeUpdate();
        return updateResult;
	}
	
	/**
	 * Same join as QUERY_FIND_BY_COVERAGE_ID but keyed by the shift's uuid.
	 */
	private static final String QUERY_FIND_BY_COVERAGE_UUID = "SELECT team " +
	        "  FROM com.mitebex.apex.model.TeamImpl team " +
	        "       ,com.mitebex.apex.model.time.CoverageTimeframeImpl schedule " +
	        "  WHERE team = schedule.workerTeam " +
	        "    AND schedule.uuid = :coverageUuid";

    @Override
    public Team getTeamByShiftUuid(UUID uuid) {
        Query q = getSession().createQuery(QUERY_FIND_BY_COVERAGE_UUID);
        q.setParameter("coverageUuid", uuid);
        // uniqueResult gives null when no shift has this uuid.
        return (Team)q.uniqueResult();
    }
}

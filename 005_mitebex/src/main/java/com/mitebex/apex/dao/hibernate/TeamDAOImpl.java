/*
 * Hibernate data access for teams, built on Spring's HibernateDaoSupport. It covers lookups by id,
 * by organization and external key, and by search criteria scoped to one organization, along with
 * saves, merges and soft deletes. Reads go through either the Hibernate template or the current
 * session, using HQL strings held in static fields. Two rotation paths change team state.
 * Time-based teams that are due are fetched under a deleted-recipient filter, then advanced and
 * saved one by one. An event-based team is row-locked inside its own transaction before its
 * recipient order is recomputed.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.TeamDAO;
import com.mitebex.apex.dao.hibernate.util.HibernateQueryUtil;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.TeamImpl;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.LockMode;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Restrictions;
import org.springframework.orm.hibernate3.HibernateSystemException;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class TeamDAOImpl extends HibernateDaoSupport implements TeamDAO {
	
	private LogProxy logProxy = new LogProxy(this.getClass());
	
	/**
	 * Positional HQL: the first parameter is the organization id and the second is the team's
	 * external key. The query itself allows several matches, and getTeamByOrgExternalKey takes the
	 * first.
	 */
	private static String QUERY_FIND_BY_EXTERNAL_KEY =
		" select team" +
		"   from com.mitebex.apex.model.Team team" +
		"       ,com.mitebex.apex.model.location.Organization org" +
		"  where team.organization = org" +
		"    and org.id = ?" +
		"    and team.externalKey = ?";

	private static String QUERY_ALL_TEAM_IDS_IN_ORG =
			" select team.id" +
			"   from com.mitebex.apex.model.Team team" +
			"       ,com.mitebex.apex.model.location.Organization org" +
			"  where team.organization = org" +
			"    and org.id = :orgId";
	
	/**
	 * Finds another team in the same organization, owned by the team with the given external key,
	 * that already uses the sub-target name. The id test excludes the team being edited, so
	 * keeping a team's current name is not a clash.
	 */
	private static String QUERY_CHECK_UNIQUE_SUB_TARGET_NAME_IN_GROUP = 
			" select team" +
			"   from com.mitebex.apex.model.Team team" +
			"   where team.subTargetName = :subTargetName and" +
			"         team.owner.externalKey = :teamExternalKey and" +
			"         team.id != :teamId and" +
			"         team.organization.id = :orgId";
	
	/**
	 * The type is matched as a literal string, and a team whose nextRotation equals the current
	 * date already counts as due.
	 */
	private static String QUERY_ALL_TEAMS_TO_BE_ROTATED = 
			" select team from com.mitebex.apex.model.Team team where team.type = 'TIME_BASED_ROUND_ROBIN' " +
			" and team.nextRotation <= :currentDate ";
	
	/**
	 * Returns invisible teams that no coverage timeframe with deletedId -1 names as its worker
	 * team; timeframes with any other deletedId do not count as references.
	 */
	private static String QUERY_ORPHANED_TEAMS = 
			" select team" +
			"   from com.mitebex.apex.model.Team team" +
			"   where team.visible  = false" +
			"   and team not in(select ctf.workerTeam" +
			"                      from com.mitebex.apex.model.time.CoverageTimeframeImpl ctf" +
			"                     where ctf.workerTeam is not null and ctf.deletedId = -1)"
			;

	/**
	 * Saves or updates the Team, falling back to a merge if it cannot be reattached. This method is marked
	 * not to use exception logging.
	 */
	@SuppressExceptionLogging
	@Override
	public Team attachTeam(Team team) {
		// When saveOrUpdate fails with HibernateSystemException, merge returns the session's
		// managed instance, which may not be the argument, so callers must continue with the
		// returned object.
		try {
			getHibernateTemplate().saveOrUpdate(team);
			return team;
		}
		catch (HibernateSystemException e) {
			return (Team) getHibernateTemplate().merge(team);
		}
	}
	
	@Override
	public void persistTeam(Team team) {
		// Flushes and then clears the whole session, which detaches every loaded entity rather
		// than acting on the given team alone.
		getHibernateTemplate().flush();
		getHibernateTemplate().clear();
	}

	@Override
	public Team getTeam(long teamId) {
		// Returns null when no row has this id, because get is used rather than load.
		return (Team) getHibernateTemplate().get(
			TeamImpl.class,
			teamId);
	}

	@Override
	public Team getTeamByOrgExternalKey(long orgId, String externalKey) {
		final List l = getHibernateTemplate().find(
			QUERY_FIND_BY_EXTERNAL_KEY,
			new Object[] { orgId, externalKey });

		// When nothing matches, the result is null rather than an exception.
		if (!l.isEmpty()) {
			return (Team) l.get(0);
		}

		return null;
	}

	@Override
	public Team mergeTeam(Team unmergedTeam) {
		return (Team) getHibernateTemplate().merge(unmergedTeam);
	}

	/**
	 * Saves or updates the team.
	 * 
	 * @param t
	 *            team to save or update
	 */
	@Override
	public void saveOrUpdateTeam(final Team t) {
		if (t == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_TEAM_PERSIST));
		}
		getHibernateTemplate().saveOrUpdate(t);
	}

	/**
	 * Soft deletes the Team object passed in.
	 * 
	 * @param team
	 *            Team to delete from DB
	 */
	@Override
	public void deleteTeam(Team team) {
		if (team == null) {
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_TEAM_REMOVE));
		}

		// Soft delete: the row stays in the table and only the deleted flag is written back.
		team.setIsDeleted(true);
		getHibernateTemplate().saveOrUpdate(team);
	}

	/**
	 * Returns a List<Team> containing all teams of the organization matching crit arguments.
	 * Only one set of SearchCriteria can be passed in but multiple SearchCriterion objects are allowed. 
	 * 
	 * @param org 
	 * @param crit
	 * @return List<Team> containing all teams matching crit arguments.
	 */
	@Override
	public List<Team> filterTeams(Organization org, SearchCriteria crit) {

		if (org == null) {
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_ORG));
		}	

		// Uses the contextual session, so a session must already be bound to the current context.
		Session currentSession = getHibernateTemplate().getSessionFactory().getCurrentSession();
		HibernateQueryUtil queryUtil = new HibernateQueryUtil();
		queryUtil.setEntityClass(TeamImpl.class);
		queryUtil.setHibernateSession(currentSession);

		// The organization restriction is ANDed first, so results stay inside the given
		// organization whatever crit adds.
		SearchCriterion orgSearch = new BasicSearchCriterionImpl();
		orgSearch.setSearchFieldName("organization");
		orgSearch.setOperator(SearchType.EQUALS);
		orgSearch.setValue(org);
		queryUtil.and(orgSearch);

		// crit must be non-null. If it holds no criterion, every team of the organization is
		// returned.
		if (crit.hasCriterion()) {
			queryUtil.and(crit);
		}
		
		return queryUtil.list();

	}
	
	@Override
	public Collection<Team> getTeams(Collection<String> teamIds) {
		
		Collection<Team> teams = new LinkedList<Team>();
		
		// Ids arrive as strings; one that is not a valid long makes parseLong throw
		// NumberFormatException before any query runs.
		Collection<Long> groupIds = new LinkedList<Long>();
		for(String id : teamIds) {
			groupIds.add(Long.parseLong(id));
		}
		
		// An empty input skips the query and returns an empty collection. Ids with no row are
		// simply absent from the result.
		if(groupIds.size() > 0) {
			Session sess = getHibernateTemplate().getSessionFactory().getCurrentSession();
			Criteria crit = sess.createCriteria(TeamImpl.class);
			crit.add(Restrictions.in("id", groupIds));
			List groups = crit.list();
			teams.addAll(groups);
		}
		
		return teams;
	}

	@Override
	public Collection<Long> getAllTeamIDsInOrg(long orgId) {
		Query q = getSession().createQuery(QUERY_ALL_TEAM_IDS_IN_ORG);
		q.setParameter("orgId", orgId);
		return q.list();
	}
	
	@Override
	public boolean checkIfSubTargetNameIsTaken(String subTargetName, String teamExternalKey, long teamId, long orgId) {
		boolean ret = false;
		Query q = getSession().createQuery(QUERY_CHECK_UNIQUE_SUB_TARGET_NAME_IN_GROUP);
		q.setParameter("subTargetName", subTargetName);
		q.setParameter("teamExternalKey", teamExternalKey);
		q.setParameter("teamId", teamId);
		q.setParameter("orgId", orgId);
		
		// uniqueResult throws if more than one team matches, so this relies on there being at most
		// one clashing team.
		if(q.uniqueResult() != null) {
			ret = true;
		}
		
		return ret;
	}
	
	private LogProxy getLogProxy() {
		return logProxy;
	}
	
	private Collection<Team> getRotationTeams(Date currentDate) {
		// The deleted-recipient filter is enabled only around this query and disabled afterwards,
		// so later queries on the same session are not filtered.
		getSession().enableFilter("ExcludeDeletedRecipients");
		Query q = getSession().createQuery(QUERY_ALL_TEAMS_TO_BE_ROTATED);
		q.setParameter("currentDate", currentDate);
		
		ArrayList<Team> teams = (ArrayList<Team>) q.list();
		
		getSession().disableFilter("ExcludeDeletedRecipients");
		return teams;		
	}


	
	
	@Override
	public List<Long> rotateTimeBasedRoundRobinTeams() {
		List<Long> rotatedTeamIDs = new ArrayList<Long>();
		Calendar currentCal = Calendar.getInstance();
		Date currentDate = currentCal.getTime();

		// For each due team, the old nextRotation becomes lastRotated before updateNextRotation
		// replaces it. For example, a team due at 09:00 and processed at 09:05 gets lastRotated
		// 09:00, not 09:05.
		for(Team team : getRotationTeams(currentDate)) {
			team.rotateTeam();
			rotatedTeamIDs.add(team.getId());
			team.setLastRotated(team.getNextRotation());
			team.updateNextRotation();
			saveOrUpdateTeam(team);
		}
		
		return rotatedTeamIDs;
	}
	
	@Override
	public void rotateEventBasedRoundRobinTeams(Team team, List<GroupableRecipient> members){
		Session session = getSession();
		
		//Begin transaction to acquire lock on team row
		Transaction tx = session.beginTransaction();
		
		try {
			// UPGRADE takes a SELECT ... FOR UPDATE row lock, so concurrent rotations of the same
			// team wait for this transaction. refresh then reloads the row so the order is
			// computed from the latest stored state.
			session.lock(team, LockMode.UPGRADE);
			getSession().refresh(team);
			
			int lastContactedIndex = team.orderAvailableRecipients(members);
			team.setLastContactedIndex(lastContactedIndex);

			tx.commit();
		} catch (Exception e) {
				// Any failure rolls back and is only logged. The caller gets no exception, and the
				// stored lastContactedIndex is left unchanged.
				tx.rollback();
				getLogProxy().logStackTrace(e);
		}
	}
	
	@Override
	public List<Team> getOrphanedTeams() {
		Query q = getSession().createQuery(QUERY_ORPHANED_TEAMS);
		return q.list();
	}
}

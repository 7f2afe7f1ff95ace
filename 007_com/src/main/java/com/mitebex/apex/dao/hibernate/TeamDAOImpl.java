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
import org.hibernate.Transaction;
import org.hibernate.classic.Session;
import org.hibernate.criterion.Restrictions;
import org.springframework.orm.hibernate3.HibernateSystemException;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * The Hibernate mapped DAO implementation that is used to handle
 * all persistence activities related to Team objects.
 * 
 */
public class TeamDAOImpl extends HibernateDaoSupport implements TeamDAO {

	private LogProxy logProxy = new LogProxy(getClass());

	/* encoded strings, decoded once when the class is loaded */
	private static final String[] STRINGS = {
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare("")),
			decode(prepare(""))
	};

	private static String QUERY_FIND_BY_EXTERNAL_KEY;
	static {
		QUERY_FIND_BY_EXTERNAL_KEY = decode(prepare(""));
	}

	private static String QUERY_ALL_TEAM_IDS_IN_ORG;
	static {
		QUERY_ALL_TEAM_IDS_IN_ORG = decode(prepare(""));
	}

	private static String QUERY_CHECK_UNIQUE_SUB_TARGET_NAME_IN_GROUP;
	static {
		QUERY_CHECK_UNIQUE_SUB_TARGET_NAME_IN_GROUP = decode(prepare(""));
	}

	private static String QUERY_ALL_TEAMS_TO_BE_ROTATED;
	static {
		QUERY_ALL_TEAMS_TO_BE_ROTATED = decode(prepare(""));
	}

	private static String QUERY_ORPHANED_TEAMS;
	static {
		QUERY_ORPHANED_TEAMS = decode(prepare(""));
	}

	/**
	 * {@inheritDoc}
	 */
	public Team getTeam(long teamId) {
		return (Team) getHibernateTemplate().get(TeamImpl.class, teamId);
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressExceptionLogging
	public Team attachTeam(Team team) {

		try {
			/* no need to merge if it's a brand new object */
			getHibernateTemplate().saveOrUpdate(team);
			return team;
		} catch (HibernateSystemException hse) {
			/* merge the objects to get it reattached correctly */
			return getHibernateTemplate().merge(team);
		}
	}

	/**
	 * Persists the team to the database.
	 * 
	 * @param team
	 *            The team.
	 */
	public void persistTeam(Team team) {
		getHibernateTemplate().flush();
		getHibernateTemplate().clear();
	}

	/**
	 * Gets a team by org and external key.
	 * 
	 * @param orgID
	 *            The organization id.
	 * @param key
	 *            The external key.
	 * @return The found team or null.
	 */
	public Team getTeamByOrgExternalKey(long orgID, String key) {

		Object[] values = new Object[2];
		values[0] = orgID;
		values[1] = key;

		List<Team> list = (List<Team>) getHibernateTemplate().find(QUERY_FIND_BY_EXTERNAL_KEY, values);
		if (!list.isEmpty()) {
			return list.get(0);
		}

		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	public Team mergeTeam(Team anobject) {
		return getHibernateTemplate().merge(anobject);
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveOrUpdateTeam(Team instance) {
		if (instance == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
					LogMessages.INVALID_TEAM_PERSIST));
		}
		getHibernateTemplate().saveOrUpdate(instance);
	}

	/**
	 * {@inheritDoc}
	 */
	public void deleteTeam(Team team) {
		if (team == null) {
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_TEAM_REMOVE));
		}
		team.setIsDeleted(true);
		getHibernateTemplate().saveOrUpdate(team);
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public List<Team> filterTeams(Organization org, SearchCriteria searchCriteria) {

		if (org == null) {
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_ORG));
		}

		Session session = getHibernateTemplate().getSessionFactory().getCurrentSession();

		/* Find all teams belonging to org that matches the user's filters */
		HibernateQueryUtil hibernateQueryUtil = new HibernateQueryUtil();
		hibernateQueryUtil.setEntityClass(TeamImpl.class);
		hibernateQueryUtil.setHibernateSession(session);

		SearchCriterion searchCriterion = new BasicSearchCriterionImpl();
		searchCriterion.setSearchFieldName(STRINGS[5]);
		searchCriterion.setOperator(SearchType.EQUALS);
		searchCriterion.setValue(org);
		hibernateQueryUtil.and(searchCriterion);

		if (searchCriteria.hasCriterion()) {
			hibernateQueryUtil.and(searchCriteria);
		}

		return (List<Team>) hibernateQueryUtil.list();
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public Collection<Team> getTeams(Collection<String> selectedTeamIds) {

		Collection<Team> teamList = new LinkedList<Team>();

		/* gets a list of the ID property of all selected teams */
		Collection<Long> ids = new LinkedList<Long>();
		for (String teamId : selectedTeamIds) {
			ids.add(Long.parseLong(teamId));
		}
		if (ids.size() > 0) {
			/*
			 * ask hibernate to retrieve the team entities whose ID
			 * property is in the given list of IDs
			 */
			Session session = getHibernateTemplate().getSessionFactory().getCurrentSession();
			Criteria c = session.createCriteria(TeamImpl.class);
			c.add(Restrictions.in(STRINGS[4], ids));
			teamList.addAll(c.list());
		}
		return teamList;
	}

	/**
	 * {@inheritDoc}
	 */
	public Collection<Long> getAllTeamIDsInOrg(long orgID) {

		org.hibernate.Session session = getSession();
		Query query = session.createQuery(QUERY_ALL_TEAM_IDS_IN_ORG);
		query.setParameter(STRINGS[3], orgID);
		return query.list();
	}

	/**
	 * Checks whether a team matching the targetType, superTargetId, name and orgID
	 * already exists.
	 * 
	 * @param targetType
	 *            The sub target type we are searching for
	 * @param name
	 *            The name we are checking for
	 * @param superTargetId
	 *            The id of the supertarget that the subtarget belongs to
	 * @param orgId
	 *            The Id of the current organization
	 * @return true if a matching team exists, otherwise false
	 */
	public boolean checkIfSubTargetNameIsTaken(String targetType, String name, long superTargetId, long orgId) {
		Query q = this.getSession().createQuery(QUERY_CHECK_UNIQUE_SUB_TARGET_NAME_IN_GROUP);
		q.setParameter(STRINGS[0], targetType);
		q.setParameter(STRINGS[2], superTargetId);
		q.setParameter(STRINGS[1], name);
		q.setParameter(STRINGS[3], orgId);
		if (q.uniqueResult() != null) {
			return true;
		}

		return false;
	}

	/**
	 * Gets the log proxy.
	 * 
	 * @return the log proxy
	 */
	private LogProxy getLogProxy() {
		return logProxy;
	}

	/**
	 * Returns the teams that are due for rotation at the given date.
	 */
	@SuppressWarnings("unchecked")
	private Collection<Team> getRotationTeams(Date now) {
		/* enable the session filter */
		this.getSession().enableFilter(STRINGS[6]);

		Query query = getSession().createQuery(QUERY_ALL_TEAMS_TO_BE_ROTATED);
		query.setParameter(STRINGS[7], now);
		ArrayList<Team> ret = (ArrayList<Team>) query.list();

		/* disable the session filter */
		this.getSession().disableFilter(STRINGS[6]);
		return ret;
	}

	/**
	 * {@inheritDoc}
	 */
	public List<Long> rotateTimeBasedRoundRobinTeams() {
		/* will hold all team ids that had to be rotated */
		List<Long> teamIds = new ArrayList<Long>();

		Calendar currentDate = Calendar.getInstance();

		/*
		 * determine which teams need to be rotated and store the ids of the
		 * teams that were rotated
		 */
		for (Team team : getRotationTeams(currentDate.getTime())) {
			team.rotateTeam();
			teamIds.add(team.getId());
			team.setLastRotated(team.getNextRotation());
			team.updateNextRotation();
			/* save the changes */
			this.saveOrUpdateTeam(team);
		}

		return teamIds;
	}

	/**
	 * {@inheritDoc}
	 */
	public void rotateEventBasedRoundRobinTeams(Team team, List<GroupableRecipient> recipients) {
		org.hibernate.Session session = this.getSession();
		Transaction tx = session.beginTransaction();
		try {
			session.lock(team, LockMode.UPGRADE);
			/* make sure that we get the most current version of the object */
			this.getSession().refresh(team);
			team.setLastContactedIndex(team.orderAvailableRecipients(recipients));
			tx.commit();
		} catch (Exception e) {
			tx.rollback();
			this.getLogProxy().logStackTrace(e);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	public List<Team> getOrphanedTeams() {
		Query query = getSession().createQuery(QUERY_ORPHANED_TEAMS);
		return (List<Team>) query.list();
	}

	private static final String QUERY_FIND_BY_GROUP_TEAM_NAME = "from com.mitebex.apex.model.TeamImpl team " +
			"where team.organization.id = :orgId and team.targetName = :groupName and team.subTargetName = :teamName";

	@Override
	public Team getTeamByGroupTeamName(long orgId, String groupName, String teamName) {
		Query q = getSession().createQuery(QUERY_FIND_BY_GROUP_TEAM_NAME);
		q.setParameter("orgId", orgId);
		q.setParameter("groupName", groupName);
		q.setParameter("teamName", teamName);
		// Returns null when no team matches.
		return (Team) q.uniqueResult();
	}

	/* first step of string decoding: single-character values get an extra mask */
	private static char[] prepare(String value) {
		char[] chars = value.toCharArray();
		if (chars.length < 2) {
			chars[0] ^= 0x79;
		}
		return chars;
	}

	/* second step of string decoding: XOR with a repeating five-value key */
	private static String decode(char[] chars) {
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 16;
					break;
				case 1:
					key = 56;
					break;
				case 2:
					key = 126;
					break;
				case 3:
					key = 125;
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

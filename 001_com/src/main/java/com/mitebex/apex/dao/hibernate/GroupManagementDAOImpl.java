/*
 * Reads and edits a group's coverages, teams and team members, using Hibernate HQL and native SQL
 * on the session inherited from GenericDAOImpl. Paged reads return BufferedResults holding a start
 * index, a buffer size, a total from a separate count query, and the page of results. Most
 * coverage lists first select ids with native SQL and then load each entity by id. Active and
 * expired status is judged against midnight of the current day in the caller's time zone, computed
 * on each call. A team member is addressed by sequence position across three tables (tm_mbrships,
 * tm_rotation, tm_escalation), which must stay aligned position by position; native edits to them
 * are followed by eviction of the cached TeamImpl.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.RecipientDAO;
import com.mitebex.apex.dao.TeamDAO;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.ShiftOrTeam;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.TeamEscalation;
import com.mitebex.apex.model.TeamEscalationType;
import com.mitebex.apex.model.TeamImpl;
import com.mitebex.apex.model.TeamMember;
import com.mitebex.apex.model.TeamMembership;
import com.mitebex.apex.model.TeamRotation;
import com.mitebex.apex.model.time.CoverageTimeframe;
import com.mitebex.apex.model.time.CoverageTimeframeImpl;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.services.LogMessages;
import com.mitebex.foundation.log.LogProxy;
import com.quabelor.reb.client.reporting.BufferedResults;
import com.quabelor.reb.server.group.CoverageSummaryDTO;
import com.quabelor.reb.server.group.MemberCoveragesDTO;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.hibernate.SQLQuery;
import org.hibernate.Query;

/**
 * @see GroupManagementDAO
 */
public class GroupManagementDAOImpl extends GenericDAOImpl<Object, java.io.Serializable> implements GroupManagementDAO {
	/**
	 * Used here only to format the message of the exception thrown for an unknown team id.
	 */
	private LogProxy logProxy = new LogProxy(getClass());
	
	/**
	 * Returns coverage entities owned by the group in name order; getAllCoveragesByGroup applies
	 * paging to it.
	 */
	private static final String QUERY_COVERAGES_BY_GROUP = 
		"select coverage \n" +
		"from com.mitebex.apex.model.time.CoverageTimeframeImpl coverage \n" +
		"where coverage.owner.id = :groupId \n" +
		"order by coverage.name asc ";
	
	/**
	 * Counts distinct ids, so the total equals the number of rows the listing query can page
	 * through.
	 */
	private static final String QUERY_COVERAGES_COUNT_BY_GROUP = 
		"select count(distinct coverage.id)\n" +
		"from CoverageTimeframeImpl coverage \n" +
		"where coverage.owner.id = :groupId";
	
	/**
	 * Shared FROM/WHERE fragment for the active list and count queries, so both apply the same
	 * rule. A coverage counts as active unless one of its rules ends before midnight;
	 * the NOT EXISTS subquery keeps one row per coverage, including coverages with no date range,
	 * holiday container or repeating pattern.
	 */
	private static final String SQL_ACTIVE_COVERAGE_CONDITION = 
		" FROM grp_tf " +
		" where grp_tf.grp_id = :groupId AND grp_tf.deleted_id = -1 AND NOT EXISTS (select 1 FROM drs_includes \n" +
		"  LEFT JOIN drngs_rng ON drs_includes.date_rule_id = drngs_rng.drngs_id \n" +
		"  LEFT JOIN date_rng ON drngs_rng.date_rng_id = date_rng.date_rng_id \n" +
		"  LEFT JOIN date_holiday_cntner ON drs_includes.date_rule_id = date_holiday_cntner.date_holiday_cntner_id \n" +
		"  LEFT JOIN date_rpt_patterns ON drs_includes.date_rule_id = date_rpt_patterns.date_rpt_pattern_id \n" +
		"  where drs_includes.drs_id = grp_tf.drs_id AND \n" +
		"  (date_rng.end_date < :midnight OR date_holiday_cntner.end_date < :midnight OR date_rpt_patterns.continue_until < :midnight))";
	
	/**
	 * Keeps only coverages whose lower-cased name sorts at or before that of the anchor coverage,
	 * so with the same sort the window ends at or just past the anchor; names equal to the
	 * anchor's ignoring case are also kept.
	 */
	private static final String SQL_SEEK_UNTIL_COVERAGE_CLAUSE = 
		" AND lower(name) <= ( select lower(inner_grp_tf.name) from grp_tf as inner_grp_tf where inner_grp_tf.grp_tf_id = :coverageId ) ";
	
	/**
	 * Sorts on lower(name), the same expression the seek clause compares, so both queries agree on
	 * positions.
	 */
	private static final String SQL_SORT_COVERAGE_CLAUSE = " ORDER BY lower(name) ";
	
	private static final String SQL_LIST_ACTIVE_COVERAGES = " SELECT grp_tf_id " + SQL_ACTIVE_COVERAGE_CONDITION;
	
	private static final String SQL_COUNT_ACTIVE_COVERAGES = "select count(grp_tf_id) \n" + SQL_ACTIVE_COVERAGE_CONDITION;
	
	/**
	 * Unions expired coverages with the group's teams that have no undeleted coverage and are not
	 * of type UNALLOCATED. Each row carries either a coverage id or a team id, with the other
	 * column null, and callers dispatch on which one is null; the shared name column orders both
	 * kinds together.
	 */
	private static final String SQL_LIST_EXPIRED_COVERAGES_AND_TEAMS = 
		"SELECT grp_tf_id, NULL as tm_id, name \n" +
		"  FROM grp_tf \n" +
		"  LEFT JOIN drs_includes ON drs_includes.drs_id = grp_tf.drs_id \n" +
		"  LEFT JOIN drngs_rng ON drs_includes.date_rule_id = drngs_rng.drngs_id \n" +
		"  LEFT JOIN date_rng ON drngs_rng.date_rng_id = date_rng.date_rng_id \n" +
		"  LEFT JOIN date_holiday_cntner ON drs_includes.date_rule_id = date_holiday_cntner.date_holiday_cntner_id \n" +
		"  LEFT JOIN date_rpt_patterns ON drs_includes.date_rule_id = date_rpt_patterns.date_rpt_pattern_id \n" +
		" where grp_tf.grp_id = :groupId AND grp_tf.deleted_id = -1 AND (date_rng.end_date < :midnight OR date_holiday_cntner.end_date < :midnight OR date_rpt_patterns.continue_until < :midnight) \n" +
		" UNION ALL \n" +
		" SELECT NULL as grp_tf_id, tm_id, recipients.sub_target_name as name \n" +
		" FROM tm \n" +
		" LEFT JOIN recipients ON tm.tm_id = recipients.recipient_id \n" +
		" WHERE NOT EXISTS (select 1 from grp_tf where grp_tf.tm_id = tm.tm_id and deleted_id = -1) and tm.deleted_id = -1 and tm.grp_id = :groupId and tm.tm_type != 'UNALLOCATED' \n" +
		" ORDER BY name";
	
	/**
	 * Adds the counts of the two branches of the expired listing, with the same filters, so the
	 * total matches what that listing pages through.
	 */
	private static final String SQL_COUNT_EXPIRED_COVERAGES_AND_TEAMS = "select \n" +
		"(select count(*) \n" +
		"  FROM public.grp_tf \n" +
		"  LEFT JOIN public.drs_includes ON drs_includes.drs_id = grp_tf.drs_id \n" +
		"  LEFT JOIN public.drngs_rng ON drs_includes.date_rule_id = drngs_rng.drngs_id \n" +
		"  LEFT JOIN public.date_rng ON drngs_rng.date_rng_id = date_rng.date_rng_id \n" +
		"  LEFT JOIN public.date_holiday_cntner ON drs_includes.date_rule_id = date_holiday_cntner.date_holiday_cntner_id \n" +
		"  LEFT JOIN public.date_rpt_patterns ON drs_includes.date_rule_id = date_rpt_patterns.date_rpt_pattern_id \n" +
		"  WHERE grp_tf.grp_id = :groupId AND grp_tf.deleted_id = -1 AND (date_rng.end_date < :midnight OR date_holiday_cntner.end_date < :midnight OR date_rpt_patterns.continue_until < :midnight) )\n" +
		" + \n" +
		"(select count(*) from public.tm\n" +
		"  where NOT EXISTS (select 1 from public.grp_tf where grp_tf.tm_id = tm.tm_id and deleted_id = -1) and tm.deleted_id = -1 and tm.grp_id = :groupId and tm.tm_type != 'UNALLOCATED') ";
	
	/**
	 * Rows give member, zero-based list index, escalation delay and type at the same index, the
	 * running sum of delays up to and including that index, and the rotation flag at that index.
	 * The start and end bounds are inclusive and appear in both the join and the where clause.
	 */
	private static final String QUERY_TEAM_MEMBERS = 
		"select mem.recipient, index(mem), esc.delay, esc.type, \n" +
	    "(select sum(inner_mem.delay) from TeamImpl tm left join tm.hibernateEscalationList inner_mem where tm.id = :teamId and index(inner_mem) <= index(mem)) as totalDelay, \n" +
	    "rot.inRotation \n" +
	    "from TeamImpl tm\n" +
	    "left join tm.members mem with index(mem) >= :start and index(mem) <= :end\n" +
	    "left join tm.hibernateEscalationList esc with index(mem) = index(esc)\n" +
	    "left join tm.inRotationList rot with index(mem) = index(rot)\n" +
	    "where tm.id = :teamId and index(mem) >= :start and index(mem) <= :end \n" +
	    "order by index(mem)";
	
	/**
	 * Counts the positions the recipient holds on the team; a recipient may hold more than one.
	 */
	private static final String COUNT_TEAM_MEMBER=
		"select count(mem)\n" +
		"from TeamImpl tm\n" +
		"join tm.members mem\n" +
		"where tm.id = :teamId\n" +
		"and mem.id = :recipientId\n";
	
	private static final String QUERY_TEAM_MEMBERS_COUNT =
		"select size(team.members)\n" +
		"from TeamImpl team\n" +
		"where team.id = :teamId";
	
	/**
	 * Sets the rotation flag at one sequence position, stored as a Y or N character.
	 */
	private static final String QUERY_UPDATE_TEAM_MEMBER_IN_ROTATION_SQL = 
		"update tm_rotation\n" +
		"set in_rotation = :in_rotation\n" +
		"where tm_id = :teamId\n" +
		"and rotate_seq_num = :pos";
	
	/**
	 * This and the next two statements delete the row at one sequence position from each of the
	 * three aligned team tables.
	 */
	private static final String QUERY_REMOVE_TEAM_MEMBER = 
		"delete from tm_mbrships \n" +
		"where tm_id = :teamId and mbr_seq_num = :pos";
	
	private static final String QUERY_REMOVE_TEAM_ROTATION = 
		"delete from tm_rotation \n" +
		"where tm_id = :teamId and rotate_seq_num = :pos";
	
	private static final String QUERY_REMOVE_TEAM_ESCALATION = 
		"delete from tm_escalation \n" +
		"where tm_id = :teamId and esc_seq_num = :pos";
	
	/**
	 * This and the next two statements close the gap left by a delete: every row at or after the
	 * given position moves down by one.
	 */
	private static final String QUERY_UPDATE_TEAM_MEMBER_SEQUENCE = "update tm_mbrships \n" +
		"set mbr_seq_num = mbr_seq_num - 1 where tm_id = :teamId and mbr_seq_num >= :pos";
	
	private static final String QUERY_UPDATE_TEAM_ROTATION_SEQUENCE = "update tm_rotation \n" +
		"set rotate_seq_num = rotate_seq_num - 1 where tm_id = :teamId and rotate_seq_num >= :pos";
	
	private static final String QUERY_UPDATE_TEAM_ESCALATION_SEQUENCE = "update tm_escalation \n" +
	"set esc_seq_num = esc_seq_num - 1 where tm_id = :teamId and esc_seq_num >= :pos";
	
	/**
	 * HQL bulk delete of the vacation replacements of one person on one coverage.
	 */
	private static final String QUERY_DELETE_REPLACEMENT =
			"delete from com.mitebex.apex.model.vacationReplacements.CoverageVacationReplacementImpl as v " +
					"WHERE v.vacationer = :person and v.coverage = :coverage";
		
		
	
	/**
	 * Used to load teams and to save them through their mapped collections.
	 */
	private TeamDAO teamDAO;
    private RecipientDAO recipientDAO;
    
    public TeamDAO getTeamDAO() {
    	return teamDAO;
    }
    
    /**
     * Filled by setter injection; methods that load or save teams need it set first.
     */
    public void setTeamDAO(TeamDAO teamDAO) {
    	this.teamDAO = teamDAO;
    }
    
    public RecipientDAO getRecipientDAO() {
    	return recipientDAO;
    }
    
    public void setRecipientDAO(RecipientDAO recipientDAO) {
    	this.recipientDAO = recipientDAO;
    }
    
    // Lists the active coverages of the page; if the anchor coverage is not on it, a second query
    // returns the window of coverages that ends with the anchor coverage.
    @Override
	public BufferedResults<CoverageTimeframe> getActiveCoveragesByGroup(int startIndex, int bufferSize, long groupId, long includeCoverageId, TimeZone userTimeZone) {
		// Start index reported back to the caller; it changes when the page is replaced by the
		// window that ends at the anchor coverage.
		int updatedStartIndex = startIndex;
		String initialWindowedQuery = SQL_LIST_ACTIVE_COVERAGES + SQL_SORT_COVERAGE_CLAUSE;
		Query q = this.getSession().createSQLQuery(initialWindowedQuery)
				.setParameter("groupId", groupId)
				.setParameter("midnight", getMidnight(userTimeZone));
		// Only positive values set an offset or a limit; zero or a negative value leaves that
		// bound off, so a bufferSize of 0 returns every active coverage.
		if (startIndex > 0) {
			q.setFirstResult(startIndex);
		}
		if (bufferSize > 0) {
			q.setMaxResults(bufferSize);
		}
		
		// The native query returns a single id column, read as Number because the concrete numeric
		// type depends on the driver.
		List<Object> coverageIdResults = HibernateCastUtil.list(q);
		// is the coverage specified by includeCoverageId in the resultset?  If not, extend the list to include it.  
		if (includeCoverageId > 0) {
			boolean included = false;
			for (Object id : coverageIdResults) {
				if (((Number)id).longValue() == includeCoverageId) {
					included = true;
					break;
				}
			}
			
			if (!included) {				
				// Has no paging, so it returns every active coverage up to the anchor in sort
				// order.
				String extendedQuery = SQL_LIST_ACTIVE_COVERAGES + SQL_SEEK_UNTIL_COVERAGE_CLAUSE + SQL_SORT_COVERAGE_CLAUSE;
				   
				Query query = this.getSession().createSQLQuery(extendedQuery)
						.setParameter("groupId", groupId)
						.setParameter("coverageId", includeCoverageId)
						.setParameter("midnight", getMidnight(userTimeZone));				
				// a no-paging query
				coverageIdResults = HibernateCastUtil.list(query);

				// Keeps only the last bufferSize ids. Example: bufferSize 10 and 23 ids give
				// updatedStartIndex 13 and the sublist from 13 to 23; with 7 ids the start is 0
				// and all 7 are kept.
				if (bufferSize > 0) {
					// It is necessary to have this extented list be of max length bufferSize because of the start index.
					// Otherwise, there could be a gap between startIndex and the beginning of the returned list.
					if (coverageIdResults.size() > bufferSize) {
						updatedStartIndex = coverageIdResults.size() - bufferSize;
					} else {
						updatedStartIndex = 0;
					}
					coverageIdResults = coverageIdResults.subList(updatedStartIndex, coverageIdResults.size());
				}
				
				// was the coverage found at the end of the result list?
				for (Object id : coverageIdResults) {
					if (((Number)id).longValue() == includeCoverageId) {
						included = true;
						break;
					}
				}
				
				// there's a pathological case where the includeCoverage was removed before this call
				if (!included) {
					coverageIdResults = new ArrayList<>();
				}
			}
		}

		// Loads each coverage by id, one lookup per id, keeping the SQL sort order.
		List<CoverageTimeframe> coverageTFList = new ArrayList<>(coverageIdResults.size());
		for (Object id : coverageIdResults) {
			coverageTFList.add(get(CoverageTimeframeImpl.class, ((Number)id).longValue()));
		}
		
		BufferedResults<CoverageTimeframe> bufferedResults = new BufferedResults<>();
		bufferedResults.setStartIndex(updatedStartIndex);
		bufferedResults.setBufferSize(bufferSize);
		// The total is the full active count, independent of which window was returned.
		bufferedResults.setTotalSize(getActiveCoveragesCountByGroup(groupId, userTimeZone));
		bufferedResults.setResults(coverageTFList);
		
		return bufferedResults;
	}
	
	/**
	 * Start of the current day in the given zone. Example: 15:30 local time becomes 00:00:00.000
	 * of the same local day, returned as an absolute Date for comparison with stored end dates.
	 */
	private Date getMidnight(TimeZone userTimeZone) {
		Calendar calendar = Calendar.getInstance(userTimeZone);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTime();
	}
	
	/**
	 * Pages the union of expired coverages and teams without a live coverage, and marks every
	 * entry expired, including the teams.
	 */
	@Override
	public BufferedResults<ShiftOrTeam> getExpiredCoveragesByGroup(int startIndex, int bufferSize, long groupId, TimeZone userTimeZone) {
		BufferedResults<ShiftOrTeam> bufferedResults = new BufferedResults<>();
		bufferedResults.setStartIndex(startIndex);
		bufferedResults.setBufferSize(bufferSize);
		
		SQLQuery q = this.getSession().createSQLQuery(SQL_LIST_EXPIRED_COVERAGES_AND_TEAMS);
		q.setParameter("groupId", groupId);
		q.setParameter("midnight", getMidnight(userTimeZone));
		
		if (startIndex > 0) {
			q.setFirstResult(startIndex);
		}
		if (bufferSize > 0) {
			q.setMaxResults(bufferSize);
		}
		
		List<Object[]> idResults = HibernateCastUtil.list(q);

		List<ShiftOrTeam> resultList = new ArrayList<>(idResults.size());
		for (Object[] ids : idResults) {
			// Rows from the coverage branch have a coverage id; the others come from the team
			// branch and carry the team id in the second column.
			if (ids[0] != null) {
				ShiftOrTeam shiftOrTeam = new ShiftOrTeam(get(CoverageTimeframeImpl.class, ((Number)ids[0]).longValue()));
				shiftOrTeam.setExpired(true);
				resultList.add(shiftOrTeam);
			}
			else {
				Team team = getTeamDAO().getTeam(((Number)ids[1]).longValue());
				ShiftOrTeam shiftOrTeam = new ShiftOrTeam(team);
				shiftOrTeam.setExpired(true);
				resultList.add(shiftOrTeam);
			}
		}
		bufferedResults.setResults(resultList);
		bufferedResults.setTotalSize(getExpiredCoveragesCountInGroup(groupId, userTimeZone));
		
		return bufferedResults;
	}
	
	/**
	 * True when the combined count of expired coverages and teams without a coverage is above
	 * zero.
	 */
	@Override
	public boolean doesGroupContainExpiredCoverages(long groupId, TimeZone userTimeZone) {
		return getExpiredCoveragesCountInGroup(groupId, userTimeZone) > 0L;
	}
    
	/**
	 * Returns 0 when the query result is not a Number.
	 */
	private long getExpiredCoveragesCountInGroup(long groupId, TimeZone userTimeZone) {
		SQLQuery q = this.getSession().createSQLQuery(SQL_COUNT_EXPIRED_COVERAGES_AND_TEAMS);
		q.setParameter("groupId", groupId);
		q.setParameter("midnight", getMidnight(userTimeZone));
   	
		Object result = q.uniqueResult();
		if (result instanceof Number) {
			return ((Number)result).longValue();
		}
		else {
			return 0L;
		}
	}

	/**
	 * Lists all coverages of the group, with no active or expired filter.
	 */
	@Override
	public BufferedResults<CoverageTimeframe> getAllCoveragesByGroup(int startIndex, int bufferSize, long groupId) {
		long totalSize = getCoveragesCountByGroup(groupId);
		// With no coverages, returns a fresh BufferedResults with none of its fields set and skips
		// the listing query.
		if (totalSize == 0) {
			return new BufferedResults<>();
		}		

		Query q = this.getSession().createQuery(QUERY_COVERAGES_BY_GROUP);
		if (startIndex > 0) {
			q.setFirstResult(startIndex);
		}
		if (bufferSize > 0) {
			q.setMaxResults(bufferSize);
		}
		q.setParameter("groupId", groupId);
    	
		List<CoverageTimeframe> results = HibernateCastUtil.list(q);
     	
		BufferedResults<CoverageTimeframe> bufferedResults = new BufferedResults<>();
		bufferedResults.setStartIndex(startIndex);
		bufferedResults.setBufferSize(bufferSize);
		bufferedResults.setTotalSize(totalSize);
		bufferedResults.setResults(results);
    	
		return bufferedResults;
	}
    
	/**
	 * Counts every coverage owned by the group; the result is read through Number and narrowed to
	 * int.
	 */
	private int getCoveragesCountByGroup(long groupId) {
		Query q = this.getSession().createQuery(QUERY_COVERAGES_COUNT_BY_GROUP);
		q.setParameter("groupId", groupId);
    	
		return ((Number)q.uniqueResult()).intValue();
	}
	
	/**
	 * Shares its FROM/WHERE text with the active listing, so this total matches the rows that
	 * listing can return; a non-numeric result gives 0.
	 */
	@Override
	public int getActiveCoveragesCountByGroup(long groupId, TimeZone userTimeZone) {
		SQLQuery q = this.getSession().createSQLQuery(SQL_COUNT_ACTIVE_COVERAGES);
		q.setParameter("groupId", groupId);
		q.setParameter("midnight", getMidnight(userTimeZone));
   	
		Object result = q.uniqueResult();
		if (result instanceof Number) {
			return ((Number)result).intValue();
		}
		else {
			return 0;
		}
	}

	/**
	 * Counts the recipient's positions on the team; true if there is at least one.
	 */
	@Override
    public boolean isRecipientInTeam(long teamId, long recipientId) {
        Query q = this.getSession().createQuery(COUNT_TEAM_MEMBER);
		q.setParameter("teamId", teamId);
		q.setParameter("recipientId", recipientId);
    	
		Number count = (Number)q.uniqueResult();
    	return count.intValue() > 0;
    }

	@Override
    public int getTeamMembersCount(long teamId) {
    	Query q = this.getSession().createQuery(QUERY_TEAM_MEMBERS_COUNT);
		q.setParameter("teamId", teamId);
		
    	// size() on the members collection comes back as an Integer here and is unboxed to int.
    	return (Integer)q.uniqueResult();
    }

	/**
	 * Reads one page of a team's members by position, with each member's escalation and rotation
	 * settings.
	 */
	@Override
	public BufferedResults<TeamMember> getTeamMembers(int startIndex, int bufferSize, long teamId) {
		long totalSize = getTeamMembersCount(teamId);

		// An empty team returns a fresh BufferedResults with no fields set, and the member query
		// is skipped.
		if (totalSize == 0) {
			return new BufferedResults<TeamMember>();
		}

		List<TeamMember> teamMembers = new ArrayList<TeamMember>();

		Query q = this.getSession().createQuery(QUERY_TEAM_MEMBERS);
		q.setParameter("teamId", teamId);	
		// startIndex is 0-based while the bound positions start at 1. Example: startIndex 0 and
		// bufferSize 10 bind start=1 and end=10.
		q.setParameter("start", startIndex + 1);
		// A bufferSize of 0 makes end one less than start, so no rows match.
		q.setParameter("end", startIndex + bufferSize);
		

		List<Object[]> results = HibernateCastUtil.list(q);
		
		for (Object[] tuple : results) {
			// Tuple order follows the select list of the member query.
			GroupableRecipient recipient = (GroupableRecipient)tuple[0];
			Integer position = (Integer)tuple[1];
			Integer escalationDelay = tuple[2] != null ? ((Number)tuple[2]).intValue() : null;
			TeamEscalationType escalationType = tuple[3] != null ? (TeamEscalationType)tuple[3] : null;
			// A member with no escalation entries has no delay sum, so totalDelay falls back to 0.
			Integer totalDelay = tuple[4] != null ? ((Number)tuple[4]).intValue() : 0;
			Boolean inRotation = (Boolean)tuple[5];
			
			TeamMember teamMember = new TeamMember();
			teamMember.setRecipient(recipient);
			teamMember.setSequence(position);
			teamMember.setTotalDelay(totalDelay);
			// An escalation is attached only when a delay exists at the member's index; the type
			// is copied alongside and may be null.
			if (escalationDelay != null) {
				TeamEscalation teamEscalation = new TeamEscalation();
				teamEscalation.setDelay(escalationDelay);
				teamEscalation.setType(escalationType);
				teamMember.setEscalation(teamEscalation);
			}
			// A member with no rotation row at its index is reported as not in rotation.
			if (inRotation != null) {
				teamMember.setInRotation(inRotation);
			}
			else {
				teamMember.setInRotation(false);
			}
			teamMembers.add(teamMember);
		}

		BufferedResults<TeamMember> bufferedResult = new BufferedResults<TeamMember>();
		bufferedResult.setStartIndex(startIndex);
		// Buffer size is the number of members returned, not the size requested.
		bufferedResult.setBufferSize(teamMembers.size());
		bufferedResult.setResults(teamMembers);
		bufferedResult.setTotalSize(totalSize);
		return bufferedResult;
	}

	@Override
	public void updateTeamMemberInRotation(long teamId, TeamMember teamMember) {
		// Does nothing for a null member, a missing rotation flag, or a sequence below 1.
		if (teamMember == null || teamMember.getInRotation() == null || teamMember.getSequence() < 1) {
			return;
		}
		
		Query q = this.getSession().createSQLQuery(QUERY_UPDATE_TEAM_MEMBER_IN_ROTATION_SQL);
		q.setParameter("in_rotation", teamMember.getInRotation() ? "Y" : "N");
		q.setParameter("teamId", teamId);
		q.setParameter("pos", teamMember.getSequence());			
		q.executeUpdate();
		// The native update changes rows without going through Hibernate's second-level cache, so
		// the cached team is evicted to stop stale rotation flags being read.
		this.getSession().getSessionFactory().getCache().evictEntity(TeamImpl.class, teamId);		
	}
	
	@Override
	public void updateTeamMemberEscalation(long teamId, TeamMember teamMember) {
		// Does nothing for a null member, a member with no escalation, or a sequence below 1.
		if (teamMember == null || teamMember.getEscalation() == null || teamMember.getSequence() < 1) {
			return;
		}
		
		Team team = teamDAO.getTeam(teamId);
		if (team == null) {
			throw new TelviRoInvalidArgumentException(getLogProxy().format(LogMessages.INVALID_TEAM_ID));
		}
		
		// Builds a new escalation from the given delay and type and sets it on the loaded team, so
		// the update goes through the entity and its save instead of native SQL.
		TeamEscalation teamEscalation = new TeamEscalation(teamMember.getEscalation().getDelay(), teamMember.getEscalation().getType());
		team.setEscalationForPosition(teamEscalation, (teamMember.getSequence() - 1));	//Sequence is 1 based, so minus 1.
		teamDAO.saveOrUpdateTeam(team);
	}

	/**
	 * @see GroupManagementDAO#removeTeamMember(long, TeamMember)
	 */
	@Override
	public void removeTeamMember(long teamId, TeamMember teamMember) {
		// Sequence positions are 1-based; anything below 1 is ignored.
		if (teamMember == null || teamMember.getSequence() < 1) {
			return;
		}
		
		Team team = teamDAO.getTeam(teamId);
		if (team == null) {
			throw new TelviRoInvalidArgumentException(getLogProxy().format(LogMessages.INVALID_TEAM_ID));
		}

		// remove team member
		Query q = this.getSession().createSQLQuery(QUERY_REMOVE_TEAM_MEMBER);
		q.setParameter("teamId", team.getId());
		q.setParameter("pos", teamMember.getSequence());			
		q.executeUpdate();
		
		// remove rotation member
		q = this.getSession().createSQLQuery(QUERY_REMOVE_TEAM_ROTATION);
		q.setParameter("teamId", team.getId());
		q.setParameter("pos", teamMember.getSequence());			
		q.executeUpdate();
		
		// remove escalation member
		q = this.getSession().createSQLQuery(QUERY_REMOVE_TEAM_ESCALATION);
		q.setParameter("teamId", team.getId());
		q.setParameter("pos", teamMember.getSequence());			
		q.executeUpdate();
		
		// update sequence number
		q = this.getSession().createSQLQuery(QUERY_UPDATE_TEAM_MEMBER_SEQUENCE);
		q.setParameter("teamId", team.getId());
		q.setParameter("pos", teamMember.getSequence());			
		q.executeUpdate();
		
		// update rotation sequence number
		q = this.getSession().createSQLQuery(QUERY_UPDATE_TEAM_ROTATION_SEQUENCE);
		q.setParameter("teamId", team.getId());
		q.setParameter("pos", teamMember.getSequence());			
		q.executeUpdate();
		
		// update escalation sequence number
		q = this.getSession().createSQLQuery(QUERY_UPDATE_TEAM_ESCALATION_SEQUENCE);
		q.setParameter("teamId", team.getId());
		q.setParameter("pos", teamMember.getSequence());			
		// Number of escalation rows shifted down; 0 means no escalation followed the removed
		// position.
		int affectedEscalations = q.executeUpdate();
		
		//Need to update/check the delays on the team.  Delays can be invalid if a user has been removed.
		if (affectedEscalations > 0) {
			// Reloads the team from the database because the native statements bypassed the
			// session's copy, then adjusts its escalation delays on the reloaded state.
			this.getSession().refresh(team);
			team.sanitizeEscalationScheduleDelaysCommon();
		}
		
		// evict cache
		getCache().evictEntity(TeamImpl.class, team.getId());
	}

	/**
	 * @see GroupManagementDAO#addTeamMemberToEnd(Team, GroupableRecipient)
	 */
	@Override
	public void addTeamMemberToEnd(Team team, GroupableRecipient recipient) {
		// A null team or recipient is ignored.
		if (team == null || recipient == null) {
			return;
		}
		
		// Appends the member and a rotation flag of true so both lists grow by one together; no
		// escalation entry is added, and the change is saved through the team DAO.
		team.getMembers().add(recipient);
		team.getInRotationList().add(Boolean.TRUE);
		teamDAO.saveOrUpdateTeam(team);		
	}

	/**
	 * @see GroupManagementDAO#getMemberCount(long)
	 */
	@Override
	public int getMemberCount(long groupId) {
		// Counts recipients with a membership owned by the group; distinct keeps a recipient with
		// several memberships to one.
		String countHql = "select count(distinct r) from RecipientImpl r "
				+ "  join r.groupMemberships m where m.owner.id = :groupId ";
		Number countNumber = (Number)this.getSession().createQuery(countHql)
				.setParameter("groupId", groupId)
				.uniqueResult();
		return countNumber.intValue();
	}

	/**
	 * @see GroupManagementDAO#getMemberCoverages(long, int, int, boolean, TimeZone)
	 */
	@Override
	public BufferedResults<MemberCoveragesDTO> getMemberCoverages(long groupId, int startIndex, int bufferSize,
			boolean isAscending, TimeZone userTimeZone) {
		// An empty group returns a fresh BufferedResults with no fields set.
		int count = getMemberCount(groupId);

        if (count < 1) {
            return new BufferedResults<MemberCoveragesDTO>();
        }

        // Do it separately for the members and then the coverages as well.
        // Use a native query to leverage joins and reduce some of the memory consumption of basic object mapping
        int maxResults = Math.min(bufferSize, 1000);
        if (maxResults == 0) {
        	maxResults = 1;
        }

        // Selects recipients that sit on any team of the group, ordered by person names and then
        // by the lower-cased target names; only the id column is used afterwards.
        String memberHql = "select distinct r.recipient_id, p.first_name, p.last_name, r.target_name_lower, r.lower_sub_target_name \n"
                + "from recipients r \n"
                + "    left outer join persons p on r.recipient_id=p.person_id\n"
                + "    inner join tm_mbrships m on r.recipient_id=m.recipient_id\n"
                + "    inner join tm t on m.tm_id = t.tm_id \n"
                + "where r.deleted_id = -1 and t.grp_id = :groupId \n"
                + "order by p.first_name, p.last_name, r.target_name_lower, r.lower_sub_target_name\n";
        Query query = getSession().createSQLQuery(memberHql)
           .setParameter("groupId", groupId)
           .setMaxResults(maxResults)
           .setFirstResult(startIndex);
		List<Object[]> results = HibernateCastUtil.list(query);

        List<Long> ids = new ArrayList<Long>(results.size());
        for (Object[] result : results) {
        	ids.add(((Number)result[0]).longValue());
        }
        
        // Fully construct Recipients with their corresponding devices.
        String retrieveMembersHql = "from RecipientImpl r "
        		+ "  left join fetch r.deviceName odn"
        		+ " where r.id in (:ids)";
        // Loads the recipients of the page with their device names fetched in one query.
        Query query1 = getSession().createQuery(retrieveMembersHql)
        		.setParameterList("ids", ids);
		// An empty id list skips the query, since an IN clause with no values is not usable.
		List<GroupableRecipient> members = ids.isEmpty() ? new ArrayList<GroupableRecipient>() : HibernateCastUtil.list(query1);
        
        // For all coverages in the group that the given members have membership for, get them
        String coverageHql = "select r.id, c, t, m.index from CoverageTimeframeImpl c " +
        		"    join c.workerTeam t " +
        		"    join t.members m " +
        		"    join m.recipient r " +
        		"   left join fetch c.rules rul "+
        		"where t.owner.id = :groupId " +
        		"  and r.id in (:memberIds) order by r.id, c.name ";
        Query query2 = getSession().createQuery(coverageHql)
        				.setParameter("groupId", groupId)
        				.setParameterList("memberIds", ids);
     	List<Object[]> memberIdCoverageEscalation = ids.isEmpty() ? new ArrayList<Object[]>() : HibernateCastUtil.list(query2);
     	
     	BufferedResults<MemberCoveragesDTO> br = new BufferedResults<MemberCoveragesDTO>();       	       	
     	// Buffer size is the number of members loaded, and the total is the group's member count.
     	br.setBufferSize(members.size());
     	br.setStartIndex(startIndex);
     	br.setTotalSize(count);
     	br.setResults(convertToDtoIfValid(members, memberIdCoverageEscalation, isAscending, userTimeZone));
		return br;
	}
	
	/**
	 * Groups the coverage rows by member, marks each coverage escalation bound or not, drops
	 * incomplete or expired coverages, and sorts the members of the page by display name.
	 */
	private List<MemberCoveragesDTO> convertToDtoIfValid(List<GroupableRecipient> members , 
			List<Object[]> memberIdCoverageEscalation, boolean isAscending, TimeZone userTimeZone) {
		// Every member of the page gets an entry up front, so members with no coverage rows still
		// appear with an empty list.
		Map<Long, List<CoverageSummaryDTO>> coverageByMemberId = new HashMap<Long, List<CoverageSummaryDTO>>();
		for (Recipient member: members) {
			coverageByMemberId.put(member.getId(), new ArrayList<>());
		}
		
		for (Object[] objects : memberIdCoverageEscalation) {
			Long memberId = (Long)objects[0];
			CoverageTimeframe coverage = (CoverageTimeframe)objects[1];
			Team team = (Team)objects[2];
			int teamPosition = (Integer)objects[3];
			
            List<TeamEscalation> escalations = team.getEscalationList();
            // The sublist starts at the member's own index, so the member's own escalation entry
            // is included. Math.min keeps the start within range. Example: 3 escalations and index
            // 5 give subList(3, 3), which is empty, so the member is not bound.
            List<TeamEscalation> escalationsAfterUser = escalations.subList(Math.min(teamPosition, escalations.size()), escalations.size());

			// Is the user escalation bound? 
			boolean hasEscalation = false;
			// A positive delay on any entry from the member's index onward makes the coverage
			// escalation bound for that member.
			for (TeamEscalation escalation : escalationsAfterUser) {
				if (escalation.getDelay() > 0) {
					hasEscalation = true;
					break;
				}
			}
			
			List<CoverageSummaryDTO> existingCoverages = coverageByMemberId.get(memberId);
			boolean coverageAlreadyPresent = false;
			// The same coverage can come back in several rows, for example when the member holds
			// more than one position on the team; the flag is merged with OR instead of adding a
			// second entry.
			for (CoverageSummaryDTO existing : existingCoverages) {
				if (existing.getId().longValue() == coverage.getId()) {
					existing.setEscalationBound(existing.isEscalationBound() || hasEscalation);  	//only set to true if current value is false
					coverageAlreadyPresent = true;
					break;
				}
			}
			
			// the query returns multiple rows at times 
			if (!coverageAlreadyPresent) {
				// show only valid, and non-expired coverages 
				boolean isCoverageExpired = isCoverageExpired(coverage, userTimeZone);    	        		
				// The expiry check runs only when a coverage is first seen for the member;
				// incomplete or expired coverages are left out.
				if (coverage.isComplete() && !isCoverageExpired) {
					CoverageSummaryDTO cs = new CoverageSummaryDTO();
					cs.setId(coverage.getId());
					cs.setDisplayName(coverage.getName());
					cs.setEscalationBound(hasEscalation);
					existingCoverages.add(cs);
				}
			}
		}

		List<MemberCoveragesDTO> results = new ArrayList<MemberCoveragesDTO>(members.size());
		for (GroupableRecipient member : members) {
			MemberCoveragesDTO mc = new MemberCoveragesDTO();
			mc.setMember(member);
			mc.setCoverages(coverageByMemberId.get(member.getId()));
			results.add(mc);
		}

		// This sort applies within the page only; which members land on the page was decided by
		// the SQL ordering on name columns. A descending order negates the case-insensitive
		// comparison.
		int factor = isAscending ? 1 : -1;
        Collections.sort(results, (MemberCoveragesDTO dto1, MemberCoveragesDTO dto2) -> {
        	String nameA = dto1.getMember().getTypeAheadDisplayName();
        	String nameB = dto2.getMember().getTypeAheadDisplayName();
            return factor * nameA.compareToIgnoreCase(nameB);
        });
		
		return results;
	}

	@Override
	public boolean isCoverageExpired(CoverageTimeframe coverageTimeframe, TimeZone userTimeZone) {
		// A null coverage is not treated as expired.
		if (coverageTimeframe == null) {
			return false;
		}
		
		// Computes the same local midnight as getMidnight; an end exactly at midnight is not
		// before it and so does not count as expired.
		Calendar calendar = Calendar.getInstance(userTimeZone);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		Date midnight = calendar.getTime();

		// Exactly one end value is checked, chosen by schedule kind: the end date for one-time and
		// holiday container schedules, otherwise the repeating pattern's until date. Example: an
		// until date of 23:00 yesterday in the user's zone is before midnight, so the coverage is
		// expired.
		if (coverageTimeframe.isOneTimeSchedule()) {
			// only check the end date for coverages that hit an individual day 
			if (coverageTimeframe.getEndDate() != null && coverageTimeframe.getEndDate().before(midnight)) {
				return true;
			}
		}
		else if (coverageTimeframe.isHolidayContainerSchedule()) {
			// only check the end date of the holiday container (the coverage's end date for such a schedule)
			Date holidayEndDate = coverageTimeframe.getEndDate();
			
			if (holidayEndDate != null && holidayEndDate.before(midnight)) {
				return true;
			}
		}
		else {
			RepeatingPattern repeatingPattern = (RepeatingPattern) coverageTimeframe.getRepeatingPattern();
			Date until = repeatingPattern.getUntil();
			if (until != null && until.before(midnight)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public void deleteCoverageVacationReplacements(Group coverage, Person person) {
		// An HQL bulk delete runs directly in the database and does not update entities already
		// loaded in the session.
		Query query =
				getSession().createQuery(QUERY_DELETE_REPLACEMENT);
		query.setParameter("coverage", coverage);
		query.setParameter("person", person);
		query.executeUpdate();
	}

	
	@Override
	public void removeGroupVacationReplacements(Group coverage) {
		// Deletes every row in tmp_rpmt whose grp_id equals the given group's id.
		String sql = "DELETE FROM tmp_rpmt WHERE grp_id = :groupId";
		Query query = getSession().createSQLQuery(sql);
		query.setParameter("groupId", coverage.getId());
		query.executeUpdate();
	}

	
	@Override
	public void removeTeamMembers(long teamId) {
		// Deletes every membership row of the team in one statement, so no resequencing is needed.
		String sql = "DELETE FROM tm_mbrships WHERE tm_id = :teamId";
		Query q = getSession().createSQLQuery(sql);
		q.setParameter("teamId", teamId);
		q.executeUpdate();
	}
	
    /**
     * Private accessor for the log proxy, used when building exception messages.
     */
    private LogProxy getLogProxy() {
    	return this.logProxy;
    }
    
}

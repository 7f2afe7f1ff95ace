/*
 * For each staging row, resolves a team from the row's target and sub-target names, gathers every
 * user id the staging table lists for that team, removes those users from the team and saves it.
 * The resolved team is kept in a field. The markStagingTeamSuccess and markStagingTeamFailure
 * calls that follow processRow use it to stamp the action column of all staging rows that share
 * the team's names. The JdbcTemplate for the user query is built lazily from the staging data
 * source.
 */
package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.dao.TelviRoDataSource;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoInvalidParentTeamException;
import com.mitebex.apex.datasynchronizer.processor.field.FieldSynchronizer;
import com.mitebex.apex.datasynchronizer.reporting.ProcessLevel;
import com.mitebex.apex.datasynchronizer.services.DataSyncTeamServiceImpl;
import com.mitebex.apex.model.Team;
import com.quabelor.epic.EpicJobMonitor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.support.SQLErrorCodeSQLExceptionTranslator;

public class EnterpriseTeamUpdateForUsersDeleteRowSync extends EnterpriseRowSynchronizerImpl implements EnterpriseTeamMembershipTeamSynch{
	
	final static String TEAM_TARGET_NAME_COLUMN = "team_target_name";
	static String TEAM_SUB_TARGET_NAME_COLUMN = "team_sub_target_name";
	final static String USER_ID_COLUMN = "user_id";
	private TelviRoDataSource stagingDataSource;
	private DataSyncTeamServiceImpl teamService;
	/**
	 * Team resolved for the row most recently processed; null when its lookup failed, which makes
	 * both mark methods return without touching the staging table.
	 */
	private Team team;
	/**
	 * Ids gathered for the current team; a set, so a user listed on several staging rows is
	 * removed once.
	 */
	private Collection<String> userIdsToRemove = new HashSet<>();
	private JdbcTemplate jdbcTemplate;
	
	

	/**
	 * Reads both name columns from the current row through their field synchronizers and resolves
	 * the team within the current org; both synchronizers must be registered, and an unknown name
	 * pair raises TelviRoInvalidParentTeamException.
	 */
	private Team lookupTeam(ResultSet resultSet) throws SQLException, TelviRoInvalidParentTeamException {
		FieldSynchronizer teamTargetNameFS =getFieldSynchronizers().get(TEAM_TARGET_NAME_COLUMN);
		FieldSynchronizer teamSubTargetNameFS =getFieldSynchronizers().get(TEAM_SUB_TARGET_NAME_COLUMN);
		teamTargetNameFS.extractStagingValue(resultSet);	
		teamSubTargetNameFS.extractStagingValue(resultSet);	
		String targetName = teamTargetNameFS.getStageFieldValue();
		String subTargetName = teamSubTargetNameFS.getStageFieldValue();
		Team team = teamService.getTeamService().getTeamByGroupTeamName(getOrgId(), targetName, subTargetName);
		if(team == null){
			throw new TelviRoInvalidParentTeamException("Could not find team with target name "+targetName+" and sub target name "+subTargetName);
		}
		return team;
	}
	
	@Override
	public void processRow(ResultSet rs) throws SQLException {
		// On an aborted job the cursor is moved past the last row, so later next() calls return
		// false and no more rows are read.
		if (EpicJobMonitor.checkIfJobAborted()) {
			rs.afterLast();
		} else {
			getReportKeeper().startProcess(ProcessLevel.ROW);
			try {
				// Cleared before the lookup so that if it throws, the mark methods see null
				// instead of the previous row's team.
				team = null;
				userIdsToRemove.clear();
				team = lookupTeam(rs);
				SynchronizerAuditEventFactory.setRowKey(team.getDisplayName());
				// Selects every staging row for the team, not only the current one; e.g. rows
				// (A,u1), (A,u1), (A,u2) give the set {u1, u2}.
				getJdbcTemplate().query("SELECT user_id FROM "+getTableName()+ " WHERE team_target_name=?  AND "+TEAM_SUB_TARGET_NAME_COLUMN+"=?", 
										ps->{
											ps.setObject(1, team.getTargetName());
											ps.setObject(2, team.getSubTargetName());
										}, (RowCallbackHandler)irs->{
											String userId=irs.getString(1);
											userIdsToRemove.add(userId);
										});
				if(userIdsToRemove.size() > 0){
					team.removeMembers(userIdsToRemove);
					teamService.getTeamService().saveOrUpdateTeam(team);
				}
			} finally {
				// Ends the ROW process even when the lookup, query or save throws.
				getReportKeeper().endProcess(ProcessLevel.ROW);
			}
		}		
	}

	private void updateTeamAction(Connection conn, String action){		
		// Sets the action on every staging row with this team's target and sub-target names; a
		// SQLException is rethrown as Spring's unchecked DataAccessException.
		String sqlString = "UPDATE " + getTableName() + " SET telviro_action='"+action+"' WHERE "+TEAM_TARGET_NAME_COLUMN+"=?"+" AND " + TEAM_SUB_TARGET_NAME_COLUMN + "=?";
		try(PreparedStatement ps = conn.prepareStatement(sqlString)){	
			ps.setObject(1, team.getTargetName());
			ps.setObject(2, team.getSubTargetName());
			ps.executeUpdate();
		} catch (SQLException ex) {	
			throw (new SQLErrorCodeSQLExceptionTranslator(getStagingDataSource())).translate(null, sqlString, ex);
		}
	}

	@Override
	public void markStagingTeamSuccess(Connection conn) {
		if (team == null) {
			return;
		}
		// "X" is written as the success action, and success is reported under the team's display
		// name.
		updateTeamAction(conn, "X");
		getReportKeeper().submitSuccess(team.getDisplayName(), null);
	}

	@Override
	public String getExternalKey() {
		throw new RuntimeException("Method not supported");
	}

	@Override
	public void markStagingTeamFailure(Connection conn) {
		if (team == null) {
			return;
		}
		updateTeamAction(conn, Action.getFailureMarker());
	}

	@Override
	public void cascadeFailureToMember() {
		//do not support
		
	}

	@Override
	public String getStagingFieldName(String fieldNameKey) {
		return getFieldSynchronizers().get(fieldNameKey).getStageFieldName();
	}
	

	public DataSyncTeamServiceImpl getTeamService() {
		return teamService;
	}

	public void setTeamService(DataSyncTeamServiceImpl teamService) {
		this.teamService = teamService;
	}

	@Override
	public TelviRoDataSource getStagingDataSource() {
		return stagingDataSource;
	}

	@Override
	public void setStagingDataSource(TelviRoDataSource stagingDataSource) {
		this.stagingDataSource = stagingDataSource;
	}
	
	/**
	 * Created on first call from the staging data source, so setStagingDataSource must run first
	 * unless setJdbcTemplate supplied a template.
	 */
	JdbcTemplate getJdbcTemplate(){
		if (jdbcTemplate == null){
			jdbcTemplate = new JdbcTemplate(getStagingDataSource());
		}
		return jdbcTemplate;
	}
	
	void setJdbcTemplate(JdbcTemplate jdbcTemplate){
		this.jdbcTemplate = jdbcTemplate;
	}

}

/*
 * Synchronizes one staged team's membership rows into its team record and keeps the staging
 * table's action and last-sync columns in step. For each team row, processRow resolves the team
 * from the staged team key, rebuilds its member list from that team's staging rows, saves the
 * team, and reports success per member and per 'R' row. TeamCallbackHandler resolves each member
 * row and records failures against that single row, so one bad member does not stop the team. The
 * team and external key set by setTeam, and the member list filled during the query, are instance
 * state shared by the later steps and the mark methods. markStagingTeamSuccess,
 * markStagingTeamFailure and cascadeFailureToMember then write or report the team's final outcome
 * per row.
 */
package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncLevelType;
import com.mitebex.apex.audit.TelviRoSyncStatusType;
import com.mitebex.apex.audit.SynchronizerAuditEvent;
import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.dao.TelviRoDataSource;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoErrorLimitExceededException;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoInvalidParentTeamException;
import com.mitebex.apex.datasynchronizer.processor.field.FieldSynchronizer;
import com.mitebex.apex.datasynchronizer.reporting.ProcessLevel;
import com.mitebex.apex.datasynchronizer.services.DataSyncTeamMembershipService;
import com.mitebex.apex.exceptions.TelviRoDatabaseAccessException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Team;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.support.SQLErrorCodeSQLExceptionTranslator;

/**
 * Synchronizes external team membership data into the TelviRo database.
 * 
 * External key: team_key
 * 
 * Fields: 
 * 1. team_key - A unique identifier representing the team to which the record applies
 * 2. member_key - A unique identifier representing the target being added to the team.
 * 3. member_type - The target type
 * 4. member_sub_type - The member sub type
 * 5. member_sequence_number - An integer used to order records before processing.
 * 6. telviro_action - The action that should be performed on this record in the TelviRo database.
 */

public class EnterpriseTeamMembershipTeamSynchronizerImpl extends AbstractRowSynchronizer implements EnterpriseTeamMembershipTeamSynch
{
	private static final String TEAM_KEY_FIELD = "team_key";
	private static final String MEMBER_KEY_FIELD = "member_key";
	private static final String MEMBER_TYPE_FIELD = "member_type";
	private static final String MEMBER_SUB_TYPE_FIELD = "member_sub_type";
	private static final String MEMBER_SEQUENCE_FIELD = "member_sequence_number";
	/**
	 * The action and last-sync names are used as literal column names in the SQL, while the other
	 * constants are logical keys mapped to staging columns through getStagingFieldName.
	 */
	private static final String ACTION_FIELD_NAME = "telviro_action";
	private static final String LAST_CHANGE_FIELD = "last_sync_date";

	private DataSyncTeamMembershipService teamMembershipService;
    /**
     * Replaced with a fresh list on each processRow call, filled by TeamCallbackHandler and then
     * handed to the team before it is saved.
     */
    private List<GroupableRecipient> members;
    private TelviRoDataSource stagingDataSource;
	private Team team;
	/**
	 * The staged team key from the latest setTeam call; it is set before the team lookup, so it
	 * holds a value even when no team was found.
	 */
	private String externalKey;
	
	/**
	 * Processes one team row: resolves the team, rebuilds its member list from all staging rows
	 * with that team key, saves the team, then records each member and each 'R' row as a
	 * successful row. Throws TelviRoInvalidParentTeamException when no team has the staged team
	 * key.
	 */
	@Override
	public void processRow(ResultSet resultSet) throws SQLException 
	{
    	JdbcTemplate jdbcTemplate = new JdbcTemplate(getStagingDataSource());
    	// Must run first because the statements below bind getTeamKey(), which reads the loaded
    	// team; if the key matches no team it throws before any staging row is changed.
    	setTeam(resultSet);
		// A new list keeps members resolved for a previous team row out of this team.
		setMembers(new ArrayList<GroupableRecipient>());
		jdbcTemplate.update(new PreparedStatementCreator()
        {
			public PreparedStatement createPreparedStatement(Connection conn)throws SQLException
            {
				// Resets this team's rows marked 'F' to 'P' with this run's timestamp, so members
				// that failed earlier are read again by the NOT IN ('X', 'R') query below; it has
				// to run before that query.
				PreparedStatement preparedStatement = conn.prepareStatement(makeStagingSQL(" = 'F' "));
				preparedStatement.setString(1, "P");
                preparedStatement.setTimestamp(2, getProcessTimestamp());
				preparedStatement.setString(3, getTeamKey());
                return preparedStatement;
            }
        });                                        
		jdbcTemplate.query(new PreparedStatementCreator()
        {
			public PreparedStatement createPreparedStatement(Connection conn)throws SQLException
            {
				PreparedStatement preparedStatement = conn.prepareStatement(makeTeamMemberQuery(" NOT IN ('X', 'R') "));
				preparedStatement.setString(1, getTeamKey());
                return preparedStatement;
            }
        }, new TeamCallbackHandler());
		// Only members that resolved during the query are set on the team; rows that failed in
		// TeamCallbackHandler and 'R' rows are left out of this list.
		getTeam().setMembers(getMembers());
		getDataSynchronizationService().saveOrUpdate(getTeam());
		// Success is reported per member only after saveOrUpdate returns, so if the save throws,
		// no member row is reported as done.
		for(GroupableRecipient gr: getMembers())
		{
			getReportKeeper().startProcess(ProcessLevel.ROW);
			getReportKeeper().submitSuccess(getTeam().getExternalKey() + ":" + gr.getExternalKey(), null);
			
			// Falls back to the target name when the member has no external key, so the audit row
			// key still identifies it.
			String memberKey = gr.getExternalKey() == null ?
					gr.getTargetName() : gr.getExternalKey();
			
			SynchronizerAuditEventFactory.setRowKey(getTeamKey() + "--" + memberKey);
			SynchronizerAuditEvent sae = SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.ROW, 
					TelviRoSyncAuditEventType.COMPLETE, TelviRoSyncStatusType.SUCCESS);
			getAuditSyncService().saveOrUpdateAuditEvent(sae);

			getReportKeeper().endProcess(ProcessLevel.ROW);
		}
		// The second bound value fills the " = ? " clause, selecting this team's 'R' rows, which
		// are not resolved or added to the team and are only reported as successful here.
		jdbcTemplate.query(new PreparedStatementCreator()
        {
			public PreparedStatement createPreparedStatement(Connection conn) throws SQLException
            {
				PreparedStatement preparedStatement = conn.prepareStatement(makeTeamMemberQuery(" = ? "));
				preparedStatement.setString(1, getTeamKey());
				preparedStatement.setString(2, "R");
                return preparedStatement;
            }
        }, new RowCallbackHandler()
		{
			public void processRow(ResultSet resultSet) throws SQLException
			{
				String teamKey = getFieldSynchronizers().get(TEAM_KEY_FIELD).getStageFieldValue();
				String memberKey = resultSet.getString(MEMBER_KEY_FIELD);
				// For example, team key "T1" and member key "M7" give the row key "T1--M7", the
				// same form used by the other audit events.
				String rowKey = teamKey + "--" + memberKey;
				SynchronizerAuditEventFactory.setRowKey(rowKey);
				
				getReportKeeper().startProcess(ProcessLevel.ROW);
				getReportKeeper().submitSuccess(rowKey, null);
				getAuditSyncService().saveOrUpdateAuditEvent(
						SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.ROW, 
								TelviRoSyncAuditEventType.START));
				
				SynchronizerAuditEvent sae = SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.ROW, 
						TelviRoSyncAuditEventType.COMPLETE, TelviRoSyncStatusType.SUCCESS);
				getAuditSyncService().saveOrUpdateAuditEvent(sae);

				getReportKeeper().endProcess(ProcessLevel.ROW);
			}
		});
	}

	@Override
	public String getStagingFieldName(String fieldNameKey)
	{
		// Maps a logical field key such as "member_key" to the staging column name held by its
		// field synchronizer.
		return getFieldSynchronizers().get(fieldNameKey).getStageFieldName();
	}

	private void setTeam(ResultSet resultSet) throws SQLException
	{
		FieldSynchronizer memberKeyField = getFieldSynchronizers().get(MEMBER_KEY_FIELD);
		// Only the team key is extracted from the result set here, so the member key used in the
		// row key is whatever value the member key synchronizer holds at this point.
		String memberKey = memberKeyField.getStageFieldValue();
		
		FieldSynchronizer teamKeyFieldSynchronizer = getFieldSynchronizers().get(TEAM_KEY_FIELD);
		teamKeyFieldSynchronizer.extractStagingValue(resultSet);
		externalKey = teamKeyFieldSynchronizer.getStageFieldValue();
		team = (Team) getDataSynchronizationService().getModelObjectByReferenceKey(getExternalKey());
		StringBuilder target = new StringBuilder();
		
		target.append(externalKey);
		target.append("--");
		target.append(memberKey);	
	    // The row key is set before the null check, so an audit raised for a missing team still
	    // carries the team and member keys.
	    SynchronizerAuditEventFactory.setRowKey(target.toString());
	    
	    if(getTeam() == null)
	    {
	    	StringBuilder sb = new StringBuilder();
	    	sb.append("Could not find team with external key: ");
	    	sb.append(teamKeyFieldSynchronizer.getStageFieldValue());
			throw new TelviRoInvalidParentTeamException(sb.toString());
	    }
	}

	/**
	 * The clause is appended after the action column and may add bound parameters; parameter 1 is
	 * always the team key. Ordering by sequence number and then by key, type and sub type makes
	 * the order fixed when sequence numbers tie, e.g. sequences 2, 1, 1 are read as the two 1 rows
	 * by member key, then 2.
	 */
	private String makeTeamMemberQuery(String notInClause) 
	{
		String result =  
		"SELECT " +
			getStagingFieldName(MEMBER_KEY_FIELD) + ", " + 
			getStagingFieldName(MEMBER_TYPE_FIELD) + ", " + 
			getStagingFieldName(MEMBER_SUB_TYPE_FIELD) + ", " +
			getStagingFieldName(MEMBER_SEQUENCE_FIELD) +
		" FROM " +
			getTableName() +
		" WHERE " +
			getStagingFieldName(TEAM_KEY_FIELD) + " = ? AND " +
			ACTION_FIELD_NAME + 
			notInClause +
		" ORDER BY " + 
			getStagingFieldName(MEMBER_SEQUENCE_FIELD) + ", " +
			getStagingFieldName(MEMBER_KEY_FIELD) + ", " + 
			getStagingFieldName(MEMBER_TYPE_FIELD) +  ", " + 
			getStagingFieldName(MEMBER_SUB_TYPE_FIELD);
		
		return result;
	}
	
	@Override
	public void markStagingTeamSuccess(Connection conn)
	{
		// Rows still in progress get the update success marker; rows already marked 'F' by a
		// member failure keep it.
		String sqlString = makeStagingSQL("NOT IN ('R', 'X', 'F')");
		markStaging(conn, sqlString, Action.UPDATE_ACTION.getSuccessMarker());
		sqlString = makeStagingSQL("IN ('R', 'X')");
		// 'R' and 'X' rows get the remove success marker in a separate statement.
		markStaging(conn, sqlString, Action.REMOVE_ACTION.getSuccessMarker());
	}
	
	@SuppressExceptionLogging
	private void markStaging(Connection conn, String sqlString, String mark) 
	{
		PreparedStatement preparedStatement = null;
		try
		{
			preparedStatement = conn.prepareStatement(sqlString);
			preparedStatement.setString(1, mark);
			preparedStatement.setTimestamp(2, getProcessTimestamp());
			preparedStatement.setString(3, getExternalKey());
			preparedStatement.executeUpdate();
		}
		catch (SQLException ex)
		{
			// The SQLException is turned into Spring's unchecked DataAccessException;
			// "ConnectionCallback" is only the task label used in the message.
			throw new SQLErrorCodeSQLExceptionTranslator(getStagingDataSource()).translate("ConnectionCallback", sqlString, ex);
		}
		finally
		{
			try
			{
				if (preparedStatement != null)
					preparedStatement.close();
			}
			catch (SQLException ex)
			{
				// An exception thrown while closing replaces any exception already leaving the try
				// block.
				throw new SQLErrorCodeSQLExceptionTranslator(getStagingDataSource()).translate("ConnectionCallback", sqlString, ex);
			}
		}
	}
	
	@Override
	public void markStagingTeamFailure(Connection conn)
	{
		// Every row of the team except 'R' and 'X' rows gets the failure marker, including rows
		// already marked 'F'.
		markStaging(conn, makeStagingSQL("NOT IN ('R', 'X')"), Action.getFailureMarker());
	}
	
	/**
	 * Builds UPDATE ... SET action = ?, last_sync_date = ? WHERE team column = ? AND action
	 * followed by the given condition, so callers bind the mark, the timestamp and the team key in
	 * that order.
	 */
	private String makeStagingSQL(String actionQuery)
	{
		String results = 
		"UPDATE " +
	 		getTableName() +
	 	" SET " +
	 		ACTION_FIELD_NAME + " = ? ," +	
	 		LAST_CHANGE_FIELD + " = ? " +
		" WHERE " +
			getStagingFieldName(TEAM_KEY_FIELD) + " = ? AND " +
	 		ACTION_FIELD_NAME + " " + actionQuery;
		
		return results;
	}
	
	/**
	 * The row is matched on team key and sequence number, so every row sharing that pair is
	 * marked. No updated rows throws TelviRoDatabaseAccessException. Parameter 3 uses
	 * getTeamKey(), so a team must be loaded.
	 */
	@SuppressExceptionLogging
	private void markMemberFailure(long memberSequenceNumber, Connection conn) 
	{
		String sqlString = makeMemberSQL();
		
		PreparedStatement preparedStatement = null;
		try
		{
			preparedStatement = conn.prepareStatement(sqlString);
			preparedStatement.setString(1, Action.getFailureMarker());
			preparedStatement.setTimestamp(2, getProcessTimestamp());
			preparedStatement.setString(3, getTeamKey());
			preparedStatement.setLong(4, memberSequenceNumber);
			int rows = preparedStatement.executeUpdate();
			// Zero updated rows means no staging row has this team key and sequence number.
			if(rows == 0)
				throw new TelviRoDatabaseAccessException("Could not update staging table status for: " + getTeamKey());
		}
		catch (SQLException ex)
		{
			throw new SQLErrorCodeSQLExceptionTranslator(getStagingDataSource()).translate("ConnectionCallback", makeMemberSQL(), ex);
		}
		finally
		{
			try
			{
				if (preparedStatement != null)
					preparedStatement.close();
			}
			catch (SQLException ex)
			{
				throw new SQLErrorCodeSQLExceptionTranslator(getStagingDataSource()).translate("ConnectionCallback", makeMemberSQL(), ex);
			}
		}
	}

	@Override
	public void cascadeFailureToMember()
	{
		JdbcTemplate jdbcTemplate = new JdbcTemplate(getStagingDataSource());
		jdbcTemplate.query(new PreparedStatementCreator()
        {
			public PreparedStatement createPreparedStatement(Connection conn)throws SQLException
            {
				// Only 'X' rows are excluded, so 'R' rows of the failed team are reported as
				// failures too.
				PreparedStatement preparedStatement = conn.prepareStatement(makeTeamMemberQuery(" NOT IN ('X') "));
				// The team key comes from the field synchronizer rather than getTeamKey, so this
				// query does not depend on a team being loaded.
				preparedStatement.setString(1, getFieldSynchronizers().get(TEAM_KEY_FIELD).getStageFieldValue());
                return preparedStatement;
            }
        }, new RowCallbackHandler()
        {
			public void processRow(ResultSet resultSet)
			{
				String teamKey = getFieldSynchronizers().get(TEAM_KEY_FIELD).getStageFieldValue();
				try
				{
					String memberKey = resultSet.getString(MEMBER_KEY_FIELD);
					StringBuilder rowKey = new StringBuilder();
					rowKey.append(teamKey);
					rowKey.append("--");
					rowKey.append(memberKey);	
					// Setting the row key first makes the failure audit event below refer to this
					// member row.
					SynchronizerAuditEventFactory.setRowKey(rowKey.toString());
					StringBuilder sb = new StringBuilder();
					sb.append("Cannot process member ");
					sb.append(memberKey);
					sb.append(" because the Team it references (");
					sb.append(teamKey);
					sb.append(") cannot be processed.");
					SynchronizerAuditEvent sae = SynchronizerAuditEventFactory.getAuditEvent(
							TelviRoSyncLevelType.ROW, TelviRoSyncAuditEventType.COMPLETE,
							TelviRoSyncStatusType.FAILURE);
					sae.setAuditMessage(sb.toString());
					getAuditSyncService().logErrorAuditEvent(sae);
					
					getReportKeeper().startProcess(ProcessLevel.ROW);
					// The failure is reported with no key, details or exception; the reason goes
					// only to the audit message.
					getReportKeeper().submitFailure(null, null, null);
					getReportKeeper().endProcess(ProcessLevel.ROW);
					// Each member row of the failed team counts once towards the failure total.
					incrementFailureCount(new TelviRoInvalidParentTeamException(sb.toString()));
				}
				catch(Exception ex)
				{
					// only the error limit aborts the cascade
					if(ex instanceof TelviRoErrorLimitExceededException)
						throw (TelviRoErrorLimitExceededException) ex;
				}
			}
        });
	}	
	
	/**
	 * The WHERE clause has no action condition, so every row with this team key and sequence
	 * number is updated whatever its current action.
	 */
	private String makeMemberSQL()
	{
		String result = 
		"UPDATE " +
	 		getTableName() +
	 	" SET " +
	 		ACTION_FIELD_NAME + " = ? ," +	
	 		LAST_CHANGE_FIELD + " = ? " +
		" WHERE " +
			getStagingFieldName(TEAM_KEY_FIELD) + " = ? AND " +
			getStagingFieldName(MEMBER_SEQUENCE_FIELD) + " = ? ";
    	
		return result;
	}
	
    protected String getTeamKey() 
    {
        // Reads the loaded team, so this needs setTeam to have found a team.
        return getTeam().getExternalKey();
    }
    
    protected Team getTeam()
    {
        return team;
    }

    @Override
    public TelviRoDataSource getStagingDataSource() {
        return stagingDataSource;
    }

    @Override
    public void setStagingDataSource(TelviRoDataSource dataSource) 
    {
        this.stagingDataSource = dataSource;
    }
    
    public List<GroupableRecipient> getMembers()
    {
    	return members;
    }
    
    public void setMembers(List<GroupableRecipient> members)
    {
    	this.members = members;
    }
    
	public DataSyncTeamMembershipService getTeamMembershipService()
	{
		return teamMembershipService;
	}

	public void setTeamMembershipService(DataSyncTeamMembershipService teamMembershipService)
	{
		this.teamMembershipService = teamMembershipService;
	}

	/**
	 * Handles one staging member row of the current team: on success the member is added to the
	 * shared list, and on any exception the row is marked failed, reported and audited without
	 * stopping the query.
	 */
	private class TeamCallbackHandler implements RowCallbackHandler
    {
    	/* (non-Javadoc)
    	 * @see org.springframework.jdbc.core.RowCallbackHandler#processRow(java.sql.ResultSet)
    	 */
    	@SuppressExceptionLogging
    	public void processRow(ResultSet resultSet) throws SQLException
		{
			try
			{
				String teamKey = getFieldSynchronizers().get(TEAM_KEY_FIELD).getStageFieldValue();
				String memberKey = resultSet.getString(MEMBER_KEY_FIELD);
	    		getReportKeeper().startProcess(ProcessLevel.ROW);
				SynchronizerAuditEventFactory.setRowKey(teamKey + "--" + memberKey);
				getAuditSyncService().saveOrUpdateAuditEvent(
						SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.ROW, 
								TelviRoSyncAuditEventType.START));

				// A null result means the membership service found no recipient for this key, type
				// and sub type.
				GroupableRecipient member = getMember(resultSet);
				if(member == null)
				{
					throw new TelviRoNotFoundException("Could not find member record for member key: " + 
							memberKey + 
							" of type " + 
							getFieldSynchronizers().get(MEMBER_TYPE_FIELD).getStageFieldValue() +
							" in Team: " + 
							teamKey);
				}
				getMembers().add(member);
				getReportKeeper().endProcess(ProcessLevel.ROW);
			}
			catch(Exception ex)
			{
				SynchronizerAuditEvent sae;
				// The audit event depends on the failure: a missing member is logged against the
				// member key field, invalid data against the member type field, and anything else
				// as a general field error.
				if(ex instanceof TelviRoNotFoundException )
    			{
					sae = SynchronizerAuditEventFactory.getFieldAuditEvent(TelviRoSyncAuditEventType.MISSING_REQUIRED, 
							getFieldSynchronizers().get(MEMBER_KEY_FIELD).getStageFieldName(), 
							getFieldSynchronizers().get(MEMBER_KEY_FIELD).getStageFieldValue(), 
							TelviRoSyncStatusType.FAILURE);
    			}
    			else if (ex instanceof TelviRoInvalidDataException)
    			{
    				sae = SynchronizerAuditEventFactory.getFieldAuditEvent(TelviRoSyncAuditEventType.INVALID_VALUE, 
    						getFieldSynchronizers().get(MEMBER_TYPE_FIELD).getStageFieldName(), 
    						getFieldSynchronizers().get(MEMBER_TYPE_FIELD).getStageFieldValue(), 
    						TelviRoSyncStatusType.FAILURE);
    			}
    			else
				{
					sae = SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.FIELD, 
							TelviRoSyncAuditEventType.FIELD_ERROR, TelviRoSyncStatusType.FAILURE);
				}
				sae.setAuditMessage(ex.getMessage());
		
	    		try
	    		{
	    			// The row is marked failed on the same connection that is reading the result
	    			// set.
	    			markMemberFailure(resultSet.getLong(getStagingFieldName(MEMBER_SEQUENCE_FIELD)), resultSet.getStatement().getConnection());
	    		}
	    		finally
	    		{
	    			//report failure
					Map<String, Object> details = new HashMap<String, Object>();
					details.put("Member Sequence Number", resultSet.getLong(getStagingFieldName(MEMBER_SEQUENCE_FIELD)));
					// The failure is keyed by the team key, with the row's sequence number in the
					// details to tell member rows apart.
					getReportKeeper().submitFailure(getTeamKey(), details, ex);
					getReportKeeper().endProcess(ProcessLevel.ROW);
					// Counting happens before the audit events are logged, so if this call throws,
					// the two events below are not written.
					incrementFailureCount(ex);
			
					getAuditSyncService().logErrorAuditEvent(sae);
					SynchronizerAuditEvent rowFailureEvent = SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.ROW,
							TelviRoSyncAuditEventType.COMPLETE, TelviRoSyncStatusType.FAILURE);
					getAuditSyncService().logErrorAuditEvent(rowFailureEvent);
	    		}
			}
		}
		
		/**
		 * Extracts member key, type and sub type from the row and asks the team membership service
		 * for the matching recipient; it returns whatever that service returns, including null.
		 */
		private GroupableRecipient getMember(ResultSet resultSet) throws SQLException
		{
			FieldSynchronizer memberKeySync = getFieldSynchronizers().get(MEMBER_KEY_FIELD);
			FieldSynchronizer memberTypeSync = getFieldSynchronizers().get(MEMBER_TYPE_FIELD);
			FieldSynchronizer memberSubTypeSync = getFieldSynchronizers().get(MEMBER_SUB_TYPE_FIELD);
			
			// The audit field name is set before each extraction, so a failure while reading a
			// value is attributed to that field.
			SynchronizerAuditEventFactory.setFieldName(memberKeySync.getModelPropertyName());
			memberKeySync.extractStagingValue(resultSet);
			SynchronizerAuditEventFactory.setFieldName(memberTypeSync.getModelPropertyName());
			memberTypeSync.extractStagingValue(resultSet);
			SynchronizerAuditEventFactory.setFieldName(memberSubTypeSync.getModelPropertyName());
			memberSubTypeSync.extractStagingValue(resultSet);
			
	    	return getTeamMembershipService().getGroupableRecipient(memberKeySync.getStageFieldValue(), 
	    			memberTypeSync.getStageFieldValue(), 
	    			memberSubTypeSync.getStageFieldValue());
		}
    }

	@Override
	public String getExternalKey()
	{
		// Returns the key captured by the latest setTeam call, whether or not a team was found for
		// it.
		return externalKey;
	}
}

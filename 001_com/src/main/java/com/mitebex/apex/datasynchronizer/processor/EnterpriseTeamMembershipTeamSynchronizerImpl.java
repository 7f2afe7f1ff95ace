/*
 * Synchronizes one team's membership from a staging table into the Team model. processRow resolves
 * the team from the current staging row and resets that team's 'F' staging rows to 'P'. It then
 * reads the team's other member rows in sequence order, resolves each one to a recipient through
 * the team membership service and saves the team with the collected list. Last, it reports the
 * saved members and the 'R' rows as successes. The team, its external key and the member list are
 * fields that setTeam and setMembers replace on each call, so getTeamKey and TeamCallbackHandler
 * only work after setTeam has found a team. markStagingTeamSuccess and cascadeWarningToMember are
 * separate entry points: the first stamps success markers onto a team's staging rows, the second
 * logs warnings for its members.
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
import com.mitebex.apex.model.GroupType;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Team;
import com.mitebex.apex.model.TeamMembership;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.SQLErrorCodeSQLExceptionTranslator;

public class EnterpriseTeamMembershipTeamSynchronizerImpl extends AbstractRowSynchronizer implements
         EnterpriseTeamMembershipTeamSynch {

    private static final String TEAM_KEY_FIELD = "team_key";

    private static final String MEMBER_KEY_FIELD = "member_key";

    private static final String MEMBER_TYPE_FIELD = "member_type";

    private static final String MEMBER_SUB_TYPE_FIELD = "member_sub_type";

    /**
     * Sequence column, read as text: queries cast it to int for ordering, it is bound as a String
     * when one member is marked failed, and it is read as a long for failure details.
     */
    private static final String MEMBER_SEQUENCE_FIELD = "member_sequence_number";

    /**
     * Unlike the other keys, the action column name is used as written and not passed through
     * getStagingFieldName.
     */
    private static final String ACTION_FIELD_NAME = "telviro_action";

    private static final String LAST_CHANGE_FIELD = "last_sync_date";

    // staging timestamps are written as GMT
    private final Calendar GMT = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

    private DataSyncTeamMembershipService teamMembershipService;

    /**
     * Members collected by TeamCallbackHandler for the team of the current processRow call; a new
     * list replaces it at the start of each call.
     */
    private List<TeamMembership> members;

    private TelviRoDataSource stagingDataSource;

    /**
     * Set by setTeam together with externalKey; it stays null when the staged key resolves to no
     * team, and getTeamKey then fails.
     */
    private Team team;

    /**
     * Staged team key, stored before the team lookup, so it holds a value even when no team is
     * found.
     */
    private String externalKey;

    /**
     * Handles one membership record of the current Team, adding the found member to the membership list.
     */
    private class TeamCallbackHandler implements RowCallbackHandler {

        /**
         * Row keys take the form team--member, so team key T1 and member key M7 give T1--M7. The
         * team key is the value that setTeam extracted into the team key synchronizer, while the
         * member key is read straight from the member_key column of this row.
         */
        @Override
        public void processRow(ResultSet rs) throws SQLException {

            try {
                String teamKey = getFieldSynchronizers().get(TEAM_KEY_FIELD).getStageFieldValue();
                String memberKey = rs.getString(MEMBER_KEY_FIELD);

                getReportKeeper().startProcess(ProcessLevel.ROW);
                SynchronizerAuditEventFactory.setRowKey(teamKey + "--" + memberKey);

                // Extraction errors thrown inside getMember land in the same catch block as a
                // missing recipient.
                GroupableRecipient member = getMember(rs);
                if (member == null) {
                    StringBuilder sb = new StringBuilder();
                    sb.append("Could not find member record for member key: ");
                    sb.append(memberKey);
                    sb.append(" of type ");
                    sb.append(getFieldSynchronizers().get(MEMBER_TYPE_FIELD).getStageFieldValue());
                    sb.append(" in Team: ");
                    sb.append(teamKey);
                    
                    throw new TelviRoNotFoundException(sb.toString());
                }

                getMembers().add(new TeamMembership(member));

            }
            // a failing member is marked and reported without stopping the remaining rows
            catch (Exception ex) {
                
                // The audit event names the field that is blamed: a missing recipient is charged
                // to the member key, invalid data to the member type, and anything else gets a
                // generic field-level error.
                SynchronizerAuditEvent sae;
                if(ex instanceof TelviRoNotFoundException) {
                    sae = SynchronizerAuditEventFactory.getFieldAuditEvent(TelviRoSyncAuditEventType.MISSING_REQUIRED, 
                                                                    getFieldSynchronizers().get(MEMBER_KEY_FIELD).getStageFieldName(),
                                                                    getFieldSynchronizers().get(MEMBER_KEY_FIELD).getStageFieldValue(), 
                                                                    TelviRoSyncStatusType.FAILURE);
                }
                else if(ex instanceof TelviRoInvalidDataException) {
                    sae = SynchronizerAuditEventFactory.getFieldAuditEvent(TelviRoSyncAuditEventType.INVALID_VALUE, 
                                                                    getFieldSynchronizers().get(MEMBER_TYPE_FIELD).getStageFieldName(),
                                                                    getFieldSynchronizers().get(MEMBER_TYPE_FIELD).getStageFieldValue(), 
                                                                    TelviRoSyncStatusType.FAILURE);
                }
                else {
                    sae = SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.FIELD, 
                                                                    TelviRoSyncAuditEventType.FIELD_ERROR, 
                                                                    TelviRoSyncStatusType.FAILURE);
                }
                sae.setAuditMessage(ex.getMessage());


                // The failure marker is written through the connection of the result set's own
                // statement. The finally block makes sure the failure report, failure count and
                // both audit events still run when marking fails; the marking exception then
                // propagates after it.
                try {
                    markMemberFailure(rs.getString(getStagingFieldName(MEMBER_SEQUENCE_FIELD)), rs.getStatement().getConnection());
                } finally {
                    Map<String, Object> details = new HashMap<String, Object>();
                    // Sequence number is read as a long here, although markMemberFailure binds the
                    // same column as a String.
                    details.put("Member Sequence Number", rs.getLong(getStagingFieldName(MEMBER_SEQUENCE_FIELD)));
                    getReportKeeper().submitFailure(getTeamKey(), details, ex);
                    
                    getReportKeeper().endProcess(ProcessLevel.ROW);
                    incrementFailureCount(ex);

                    getAuditSyncService().logErrorAuditEvent(sae);
                    SynchronizerAuditEvent rowFailureEvent = SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.ROW, 
                            TelviRoSyncAuditEventType.COMPLETE, 
                            TelviRoSyncStatusType.FAILURE);
                    getAuditSyncService().logErrorAuditEvent(rowFailureEvent);
                    
                }

            }

        }

        /**
         * Extracts key, type and sub-type in that order. Each field is named in the audit factory
         * just before its extraction, so a failed extraction is recorded against that field. The
         * three staged values then select the recipient; the caller turns a null result into
         * TelviRoNotFoundException.
         */
        private GroupableRecipient getMember(ResultSet rs) throws SQLException {

            FieldSynchronizer memberKeySync = getFieldSynchronizers().get(MEMBER_KEY_FIELD);
            FieldSynchronizer memberTypeSync = getFieldSynchronizers().get(MEMBER_TYPE_FIELD);
            FieldSynchronizer memberSubTypeSync = getFieldSynchronizers().get(MEMBER_SUB_TYPE_FIELD);
            
            // Need to set audit event names so the individual fields are identifiable in audit
            SynchronizerAuditEventFactory.setFieldName(memberKeySync.getModelPropertyName());
            memberKeySync.extractStagingValue(rs);
            SynchronizerAuditEventFactory.setFieldName(memberTypeSync.getModelPropertyName());
            memberTypeSync.extractStagingValue(rs);
            SynchronizerAuditEventFactory.setFieldName(memberSubTypeSync.getModelPropertyName());
            memberSubTypeSync.extractStagingValue(rs);

            return getTeamMembershipService().getGroupableRecipient(memberKeySync.getStageFieldValue(),
                                                                    memberTypeSync.getStageFieldValue(),
                                                                    memberSubTypeSync.getStageFieldValue());

        }

    }

    /**
     * Handles every staged membership row of the team named in rs, not only rs itself, using new
     * JdbcTemplate queries against the staging data source.
     */
    @Override
    public void processRow(final ResultSet rs) throws SQLException {

        JdbcTemplate template = new JdbcTemplate(this.getStagingDataSource());

        // This must come first. It throws TelviRoInvalidParentTeamException when the team is
        // unknown, and every later getTeamKey call needs the team.
        setTeam(rs);
        // A fresh list is created before anything adds to it, so members of the previous team
        // never carry over.
        setMembers(new ArrayList<TeamMembership>());
            
        // A null owner passes, and so does an owner whose id is 0; any other owner must be an
        // ON_CALL group, or the whole team is rejected before staging is touched.
        if (team.getOwner() != null && team.getOwner().getId() != 0L &&  team.getOwner().getGroupType() != GroupType.ON_CALL) {
            throw ExceptionBuilder.buildInvalidGroupTypeException(team.getOwner().getTargetName(),
                                                                  team.getOwner().getGroupType().name(),
                                                                  getAuditSyncService());
        }
        

        // Sets this team's 'F' rows to action 'P' with the process timestamp; the parameters
        // follow the placeholder order of makeStagingSQL: marker, timestamp, team key.
        template.update(new PreparedStatementCreator() {

            @Override
            public PreparedStatement createPreparedStatement(Connection conn) throws SQLException {

                String stagingSQL = makeStagingSQL(" = 'F' ");

                PreparedStatement ps = conn.prepareStatement(stagingSQL);
                ps.setObject(1, "P"); // Set action to "P"
                ps.setTimestamp(2, getProcessTimestamp(), GMT);
                ps.setObject(3, getTeamKey());
                return ps;

            }

        });

        /*
         * Now grab each team membership record from the database
         */
        template.query(new PreparedStatementCreator() {

            @Override
            public PreparedStatement createPreparedStatement(Connection conn) throws SQLException {

                // Rows marked 'X' or 'R' are skipped here; the 'R' rows are reported separately at
                // the end.
                String queryString = makeTeamMemberQuery(" NOT IN ('X', 'R') ");

                PreparedStatement ps = conn.prepareStatement(queryString);
                ps.setObject(1, getTeamKey()); // Team Key
                return ps;

            }

        }, new TeamCallbackHandler());

        /*
         * Now we can save the team with the collected members.
         */
        getTeam().setMembers(getMembers());
        // The team is saved once with every member that resolved; rows that failed in the handler
        // are left out of the list.
        getDataSynchronizationService().saveOrUpdate(getTeam());
        
        // Each saved member is reported as a success. The report key uses the member's external
        // key as it is, for example T1:null when it has none, while the audit row key falls back
        // to the target name, for example T1--Ops.
        for (TeamMembership teamMembership : getMembers()) {
            GroupableRecipient gr = teamMembership.getRecipient();
            
            getReportKeeper().startProcess(ProcessLevel.ROW);
            getReportKeeper().submitSuccess(getTeam().getExternalKey() + ":" + gr.getExternalKey(), null);
            String memberKey = gr.getExternalKey();
            memberKey = memberKey == null ? gr.getTargetName() : memberKey;
            
            SynchronizerAuditEventFactory.setRowKey(getTeamKey() + "--" + memberKey);
            getReportKeeper().endProcess(ProcessLevel.ROW);
        }
        
        // Rows staged for removal ('R') are reported as successes one by one; nothing here changes
        // the model for them.
        template.query(
                    new PreparedStatementCreator() {

                        @Override
                        public PreparedStatement createPreparedStatement(Connection conn) throws SQLException {

                            // The clause " = ? " adds a second placeholder, which is bound to 'R'
                            // below.
                            String queryString = makeTeamMemberQuery(" = ? ");

                            PreparedStatement ps = conn.prepareStatement(queryString);
                            ps.setObject(1, getTeamKey()); // Team Key
                            ps.setObject(2, "R");
                            
                            return ps;

                        }

                    }, 
                    
                    new RowCallbackHandler() {

                        @Override
                        public void processRow(ResultSet rs) throws SQLException {

                            String teamKey = getFieldSynchronizers().get(TEAM_KEY_FIELD).getStageFieldValue();
                            String memberKey = rs.getString(MEMBER_KEY_FIELD);

                            String rowKey = teamKey + "--" + memberKey;
                            SynchronizerAuditEventFactory.setRowKey(rowKey);
                            
                            getReportKeeper().startProcess(ProcessLevel.ROW);
                            getReportKeeper().submitSuccess(rowKey, null);
                            getReportKeeper().endProcess(ProcessLevel.ROW);
                            
                        }

                    });
        
    }

    /**
     * The audit row key is set before the null check, so a TelviRoInvalidParentTeamException is
     * audited under this team. Its member part is whatever the member key synchronizer currently
     * holds, because nothing is extracted for it here.
     */
    private void setTeam(final ResultSet rs) throws SQLException {
        FieldSynchronizer memberKeyField = getFieldSynchronizers().get(MEMBER_KEY_FIELD);
        String memberKey = memberKeyField.getStageFieldValue();
        
        FieldSynchronizer teamKeyFieldSynchronizer = getFieldSynchronizers().get(TEAM_KEY_FIELD);
        
        // Only the team key is extracted from rs.
        teamKeyFieldSynchronizer.extractStagingValue(rs);
        externalKey = teamKeyFieldSynchronizer.getStageFieldValue();
        
        team = (Team) getDataSynchronizationService().getModelObjectByReferenceKey(getExternalKey());
        
        StringBuilder target = new StringBuilder();
        target.append(externalKey);
        target.append("--");
        target.append(memberKey);
        SynchronizerAuditEventFactory.setRowKey(target.toString()); // In case there's a team error, it'll fill in the info
        
        if (getTeam() == null) {
            
            StringBuilder sb = new StringBuilder();
            sb.append("Could not find team with external key: ");
            sb.append(teamKeyFieldSynchronizer.getStageFieldValue());
            
            throw new TelviRoInvalidParentTeamException(sb.toString());
        }
    }

    /**
     * Selects key, type, sub-type and sequence for one team; the team key is the first
     * placeholder. notInClause is appended right after the action column, so it must carry its own
     * operator and may add more placeholders. The sequence is cast to int so that 2 sorts before
     * 10, which a text sort would reverse; key, type and sub-type break ties.
     */
    private String makeTeamMemberQuery(String notInClause) {
        
        
        String queryString = new StringBuilder()
            .append("SELECT ")
            .append(getStagingFieldName(MEMBER_KEY_FIELD))
            .append(", ")
            .append(getStagingFieldName(MEMBER_TYPE_FIELD))
            .append(", ")
            .append(getStagingFieldName(MEMBER_SUB_TYPE_FIELD))
            .append(", ")
            .append(getStagingFieldName(MEMBER_SEQUENCE_FIELD))
            .append(" FROM ")
            .append(getTableName())
            .append(" WHERE ")
            .append(getStagingFieldName(TEAM_KEY_FIELD))
            .append(" = ? ")
            .append("AND ")
            .append(ACTION_FIELD_NAME)
            .append(notInClause)
            .append(" ORDER BY CAST(")
            .append(getStagingFieldName(MEMBER_SEQUENCE_FIELD))
            .append(" AS int), ")
            .append(getStagingFieldName(MEMBER_KEY_FIELD))
            .append(", ")
            .append(getStagingFieldName(MEMBER_TYPE_FIELD))
            .append(", ")
            .append(getStagingFieldName(MEMBER_SUB_TYPE_FIELD)).toString();
        
        return queryString;

    }

    /**
     * Marks the staging records of the current team after processing: records NOT IN ('F', 'R', 'X') get the update
     * success marker, records in the 'R' or 'X' state get the remove success marker.
     */
    @Override
    public void markStagingTeamSuccess(final Connection connection) {
        // Rows with action 'F' match neither statement and keep their marker.
        String sqlString;

        /*
         * The ones that were NOT IN 'F', 'R', 'X' are those that were slated for insert or update.
         */
        sqlString = makeStagingSQL("NOT IN ('R', 'X', 'F')");
        // markStaging binds the stored external key rather than reading the key from the team
        // object.
        markStaging(connection, sqlString, RowAction.UPDATE_ACTION.getSuccessMarker());

        /*
         * The ones set for removal.
         */
        sqlString = makeStagingSQL("IN ('R', 'X')");
        markStaging(connection, sqlString, RowAction.REMOVE_ACTION.getSuccessMarker());

    }

    /**
     * Binds marker, process timestamp and external key to the three placeholders of makeStagingSQL
     * and runs the update. A SQLException is rethrown as Spring's translated DataAccessException.
     * Only the statement is closed; the connection stays with the caller.
     */
    private void markStaging(final Connection connection, final String sqlString, final String mark) {

        PreparedStatement preparedStatement = null;

        try {

            preparedStatement = connection.prepareStatement(sqlString);
            preparedStatement.setObject(1, mark); // Processed Marker
            preparedStatement.setTimestamp(2, getProcessTimestamp(), GMT);
            preparedStatement.setObject(3, getExternalKey());

            preparedStatement.executeUpdate();

        } catch (SQLException ex) {
            SQLErrorCodeSQLExceptionTranslator sx = new SQLErrorCodeSQLExceptionTranslator(getStagingDataSource());
            throw sx.translate("ConnectionCallback", sqlString, ex);
        } finally {
            JdbcUtils.closeStatement(preparedStatement);
        }

    }
    
    /**
     * Builds an update with three placeholders: marker, timestamp, team key. actionQuery is
     * appended after the action column, so makeStagingSQL(" = 'F' ") yields a WHERE clause ending
     * in telviro_action = 'F'.
     */
    private String makeStagingSQL(final String actionQuery) {

        return new StringBuilder().append("UPDATE ").append(getTableName())
                                  .append(" SET ").append(ACTION_FIELD_NAME).append(" = ? ")
                                  .append(",").append(LAST_CHANGE_FIELD).append(" = ? ")
                                  .append(" WHERE ").append(getStagingFieldName(TEAM_KEY_FIELD)).append(" = ? ")
                                  .append("AND ").append(ACTION_FIELD_NAME).append(" " + actionQuery).toString();
    }

    /**
     * Writes the failure marker and process timestamp onto the one staging row matched by team key
     * and sequence number. An update that matches no row raises TelviRoDatabaseAccessException.
     * The statement is closed, and the connection is left open for the result set that owns it.
     */
    private void markMemberFailure(String memberSequenceNumber, final Connection connection) {
        int rows;
        
        final String sqlString = makeMemberSQL();

        PreparedStatement preparedStatement = null;

        try {

            preparedStatement = connection.prepareStatement(sqlString);
            preparedStatement.setObject(1, RowAction.getFailureMarker()); // Failed Marker
            preparedStatement.setTimestamp(2, getProcessTimestamp(), GMT);
            preparedStatement.setObject(3, getTeamKey());
            preparedStatement.setObject(4, memberSequenceNumber);
            
            rows = preparedStatement.executeUpdate();
  
            if(rows == 0) {
                throw new TelviRoDatabaseAccessException("Could not update staging table status for: " + getTeamKey());
            }

        } catch (SQLException ex) {
            SQLErrorCodeSQLExceptionTranslator sx = new SQLErrorCodeSQLExceptionTranslator(getStagingDataSource());
            throw sx.translate("ConnectionCallback", makeMemberSQL(), ex);
        } finally {
            JdbcUtils.closeStatement(preparedStatement);
        }

    }
    
    /**
     * Logs a warning for every member row of the team except the 'R' rows; 'X' rows, which
     * processRow skips, are included here. Each row is reported as a success under the team key
     * alone.
     */
    @Override
    public void cascadeWarningToMember() {
 
        JdbcTemplate template = new JdbcTemplate(this.getStagingDataSource());

         template.query(
                     new PreparedStatementCreator() {

                         @Override
                         public PreparedStatement createPreparedStatement(Connection conn) throws SQLException {

                             // The team key comes from the team key synchronizer rather than
                             // getTeamKey, so this works when no team was resolved.
                             String queryString = makeTeamMemberQuery(" NOT IN ('R') ");

                             PreparedStatement ps = conn.prepareStatement(queryString);
                             ps.setObject(1, getFieldSynchronizers().get(TEAM_KEY_FIELD).getStageFieldValue()); // Team Key
                             
                             return ps;

                         }

                     }, 
                     
                     new RowCallbackHandler() {

                         @Override
                         public void processRow(ResultSet rs) {

                             String teamKey = getFieldSynchronizers().get(TEAM_KEY_FIELD).getStageFieldValue();
                             SynchronizerAuditEvent sae;
                             
                             try {
                                 String memberKey = rs.getString(MEMBER_KEY_FIELD);

                                 StringBuilder rowKey = new StringBuilder();
                                 rowKey.append(teamKey);
                                 rowKey.append("--");
                                 rowKey.append(memberKey);
                                 SynchronizerAuditEventFactory.setRowKey(rowKey.toString());
                                 
                                 StringBuilder sb = new StringBuilder();
                                 sb.append("Cannot process member ");
                                 sb.append(memberKey);
                                 sb.append(" because the Team it references (");
                                 sb.append(teamKey);
                                 sb.append(") cannot be processed.");

                                 sae = SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.ROW,
                                                                                   TelviRoSyncAuditEventType.COMPLETE, 
                                                                                   TelviRoSyncStatusType.WARNING);
                                 sae.setAuditMessage(sb.toString());
                                 getAuditSyncService().logWarnAuditEvent(sae);

                                 getReportKeeper().startProcess(ProcessLevel.ROW);
                                 getReportKeeper().submitSuccess(teamKey, null);
                                 getReportKeeper().endProcess(ProcessLevel.ROW);
                             } 
                             catch (Exception e) {
                                 if(e instanceof TelviRoErrorLimitExceededException) {
                                     throw (TelviRoErrorLimitExceededException) e;
                                 }
                             }
                         }
                     });
    }

    /**
     * Builds an update with four placeholders: marker, timestamp, team key and sequence number.
     */
    private String makeMemberSQL() {

        return new StringBuilder().append("UPDATE ").append(getTableName())
                                  .append(" SET ").append(ACTION_FIELD_NAME).append(" = ? ")
                                  .append(",").append(LAST_CHANGE_FIELD).append(" = ? ")
                                  .append(" WHERE ").append(getStagingFieldName(TEAM_KEY_FIELD)).append(" = ? ")
                                  .append("AND ").append(getStagingFieldName(MEMBER_SEQUENCE_FIELD)).append(" = ? ").toString();

    }

    // Getters and setters follow

    protected String getTeamKey() {
        // setTeam must have found a team first; before that team is null and this call throws
        // NullPointerException.
        return getTeam().getExternalKey();
    }
    protected Team getTeam() {
        return team;
    }

    @Override
    public TelviRoDataSource getStagingDataSource() {
        return stagingDataSource;
    }

    @Override
    public void setStagingDataSource(TelviRoDataSource dataSource) {
        stagingDataSource = dataSource;
    }

    public List<TeamMembership> getMembers() {
        return members;
    }

    public void setMembers(List<TeamMembership> members) {
        this.members = members;
    }

    public DataSyncTeamMembershipService getTeamMembershipService() {
        return teamMembershipService;
    }

    public void setTeamMembershipService(DataSyncTeamMembershipService teamMembershipService) {
        this.teamMembershipService = teamMembershipService;
    }

    @Override
    public String getExternalKey() {
        return this.externalKey;
    }

}

package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncLevelType;
import com.mitebex.apex.audit.TelviRoSyncStatusType;
import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.datasynchronizer.reporting.ProcessLevel;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Team;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Custom row synchronizer for staging a team. Team information is also written out to the stage team membership table. All members in the team must be
 * written out.
 * 
 */
public class StagingTeamMembershipRowSynchronizerImpl extends AbstractRowSynchronizer implements StagingTeamMembershipRowSynchronizer
{
	private static final String TEAM_KEY_FIELD = "team_key";
	private static final String MEMBER_KEY_FIELD = "member_key";
	private static final String MEMBER_TYPE_FIELD = "member_type";
	private static final String MEMBER_SUB_TYPE_FIELD = "member_sub_type";
	private static final String MEMBER_SEQUENCE_FIELD = "member_sequence_number";

	private String externalKey;

	private Team team;

	@Override
	public void processModelObject(Object modelObject)
	{
		this.getDataSynchronizationService().attachObject(modelObject);
		// Anything other than a Team is audited as BAD_OBJECT_TYPE and rejected with
		// TelviRoInvalidDataException before any SQL runs.
		this.setTeam(modelObject);

		// make sure the Team has an external key
		String teamExternalKey = this.getTeam().getExternalKey();
		// A generated key is stored on the team and becomes the team_key of every membership row;
		// the team is saved with it at the end.
		if (teamExternalKey == null || teamExternalKey.length() == 0)
		{
			teamExternalKey = this.getDataSynchronizationService().generateExternalKey(modelObject);
			this.getDataSynchronizationService().setExternalKey(modelObject, teamExternalKey);
		}
		this.setExternalKey(teamExternalKey);

		// remove the existing membership rows of the team
		JdbcTemplate jdbcTemplate = new JdbcTemplate(getStagingDataSource());
		// The team's existing rows are deleted before new ones are inserted, so running again
		// replaces the membership instead of duplicating it. The delete runs as its own update,
		// apart from the inserts.
		jdbcTemplate.update(generateClearExistingStatement());

		// add all the insert statements for the team to the collection
		Collection statements = this.generateMembershipSQLForTeam();

		// finally save the collection of insert statements
		this.commitStatements(statements);

		// save the team
		this.getDataSynchronizationService().saveOrUpdate(modelObject);
	}

	/**
	 * Gets the keys of all members in the team and generates a collection of SQL statements that insert rows into the staging team membership table
	 * corresponding to each member.
	 * 
	 * @return A collection of SQL insert statements.
	 */
	@SuppressExceptionLogging
	// Exceptions are reported below and logging here is redundant
	protected Collection<String> generateMembershipSQLForTeam()
	{
		Collection members = this.getTeam().getMembers();
		Collection<String> statements = new ArrayList<String>(members.size() + 1);
		// The sequence advances only when a statement is added, so numbers stay contiguous when
		// members fail. For members A, B (fails), C, the rows get 1 and 2.
		long sequence = 1;

		// loop through every member of the team and grab its key
		// then convert that into a SQL statement and add it to the collection
		Iterator teamIdr = members.iterator();
		while (teamIdr.hasNext())
		{
			GroupableRecipient member = (GroupableRecipient) teamIdr.next();
			String rowKey = null;
			String memberKey = null;
			try
			{
				// generate an insert statement for the member
				if (member instanceof DynamicTeam)
				{
					memberKey = member.getDisplayName();
				}
				else
				{
					memberKey = member.getExternalKey();
					if (StringUtility.isEmptyString(memberKey))
					{
						memberKey = this.getDataSynchronizationService().generateExternalKey(member);
						this.getDataSynchronizationService().setExternalKey(member, memberKey);
					}
	
				}
				// For team key T1 and member key M7 the row key is "T1-M7". If the failure happens
				// before this line, the failure is reported with a null row key.
				rowKey = this.getTeam().getExternalKey() + "-" + memberKey;
				SynchronizerAuditEventFactory.setRowKey(rowKey);
				this.getAuditSyncService().saveOrUpdateAuditEvent(SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.ROW, TelviRoSyncAuditEventType.START));
				this.getReportKeeper().startProcess(ProcessLevel.ROW);
	
				this.getDataSynchronizationService().attachObject(member);
				statements.add(this.generateInsertStatement(member, sequence));
				sequence++;
			}
			catch (Exception e)
			{
				this.getAuditSyncService().saveOrUpdateAuditEvent(SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.ROW, TelviRoSyncAuditEventType.COMPLETE, TelviRoSyncStatusType.FAILURE));
				this.getReportKeeper().submitFailure(rowKey, null, e);
				this.getReportKeeper().endProcess(ProcessLevel.ROW);
				continue;
			}
			this.getAuditSyncService().saveOrUpdateAuditEvent(SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.ROW, TelviRoSyncAuditEventType.COMPLETE, TelviRoSyncStatusType.SUCCESS));
			this.getReportKeeper().submitSuccess(rowKey, null);
			this.getReportKeeper().endProcess(ProcessLevel.ROW);
		}
		return statements;
	}

	/**
	 * Generates a SQL insert statement for a particular team member.
	 * 
	 * @param member
	 *            The member of the team.
	 * @param sequence
	 *            The team membership sequence number.
	 * @return SQL insert statement.
	 */
	protected String generateInsertStatement(GroupableRecipient member, long sequence)
	{
		// columns will store the list of columns in the DB
		StringBuilder columnsBuilder = new StringBuilder(300);
		// values will store the values for each of these columns
		StringBuilder valuesBuilder = new StringBuilder(300);

		// append the team id to the columns and values strings
		columnsBuilder.append(StagingTeamMembershipRowSynchronizerImpl.TEAM_KEY_FIELD);

		// The values start with the team key and no leading comma. Each later column adds ", " to
		// both builders, which keeps columns and values aligned.
		String escapedExternalKey = StagingRowSynchronizerImpl.StagingSQLUtil.escapeSQL(this.getExternalKey());
		valuesBuilder.append(StagingRowSynchronizerImpl.StagingSQLUtil.appendQuotes("'", escapedExternalKey)); // note
		// missing
		// comma

		// Get the member key, generating one if the member has none
		String memberKey = (member instanceof DynamicTeam) ? member.getDisplayName() : member.getExternalKey();
		// A member without an external key gets one generated and stored here too.
		if (!(member instanceof DynamicTeam) && (memberKey == null || memberKey.length() == 0))
		{
			memberKey = this.getDataSynchronizationService().generateExternalKey(member);
			this.getDataSynchronizationService().setExternalKey(member, memberKey);
		}

		// append the member id to the columns and values strings
		columnsBuilder.append(", ");
		columnsBuilder.append(StagingTeamMembershipRowSynchronizerImpl.MEMBER_KEY_FIELD);
		valuesBuilder.append(", ");
		String escapedMemberKey = StagingRowSynchronizerImpl.StagingSQLUtil.escapeSQL(memberKey);
		valuesBuilder.append(StagingRowSynchronizerImpl.StagingSQLUtil.appendQuotes("'", escapedMemberKey));

		// append the member type to the columns and values strings
		columnsBuilder.append(", ");
		columnsBuilder.append(StagingTeamMembershipRowSynchronizerImpl.MEMBER_TYPE_FIELD);
		valuesBuilder.append(", ");
		String escapedMemberType = StagingRowSynchronizerImpl.StagingSQLUtil.escapeSQL(member.getCategory().toString());
		valuesBuilder.append(StagingRowSynchronizerImpl.StagingSQLUtil.appendQuotes("'", escapedMemberType));

		// Only devices get a member_sub_type column; for other members it is left out of the
		// statement.
		if (member instanceof Device)
		{
			// append the device type to the columns and values strings
			columnsBuilder.append(", ");
			columnsBuilder.append(StagingTeamMembershipRowSynchronizerImpl.MEMBER_SUB_TYPE_FIELD);
			valuesBuilder.append(", ");
			String escapedMemberSubType = StagingRowSynchronizerImpl.StagingSQLUtil.escapeSQL((((Device) member).getType()).toString());
			valuesBuilder.append(StagingRowSynchronizerImpl.StagingSQLUtil.appendQuotes("'", escapedMemberSubType));
		}

		// append the sequence number to the column and values strings
		columnsBuilder.append(", ");
		columnsBuilder.append(StagingTeamMembershipRowSynchronizerImpl.MEMBER_SEQUENCE_FIELD);
		valuesBuilder.append(", ");
		// The sequence number is written unquoted as a number.
		valuesBuilder.append(Long.toString(sequence));

		// append the TelviRo action code (set it to E as it doesn't matter)
		columnsBuilder.append(", ");
		columnsBuilder.append("telviro_action");
		valuesBuilder.append(", 'E'");

		// Set the last sync date to now
		columnsBuilder.append(", ");
		columnsBuilder.append("last_sync_date");
		// This is the only placeholder in the statement. commitStatements binds exactly one
		// parameter, the process timestamp, to it.
		valuesBuilder.append(", ?");

		return StagingRowSynchronizerImpl.StagingSQLUtil.genericInsertStatement(this.getTableName(), columnsBuilder.toString(), valuesBuilder.toString());
	}

	/**
	 * Generates the statement that deletes all members of the team from the DB.
	 * 
	 * @return SQL delete statement to delete team members.
	 */
	protected String generateClearExistingStatement()
	{
		StringBuilder sb = new StringBuilder(100);
		sb.append("DELETE FROM ");
		sb.append(this.getTableName());
		sb.append(" WHERE ");
		sb.append(StagingTeamMembershipRowSynchronizerImpl.TEAM_KEY_FIELD);
		sb.append(" = ");
		String escapedExternalKey = StagingRowSynchronizerImpl.StagingSQLUtil.escapeSQL(this.getExternalKey());
		sb.append(StagingRowSynchronizerImpl.StagingSQLUtil.appendQuotes("'", escapedExternalKey));
		return sb.toString();
	}

	/**
	 * Executes the SQL statements in the collection.
	 * 
	 * @param statements
	 *            Collection of SQL statements.
	 */
	protected void commitStatements(Collection<String> statements)
	{
		// write out all the statements to the staging database
		JdbcTemplate jdbcTemplate = new JdbcTemplate(this.getStagingDataSource());
		for (String sql : statements)
		{
			// Each statement runs as a separate update, with its single parameter bound as a
			// TIMESTAMP.
			jdbcTemplate.update(sql, new Object[]
			{ this.getProcessTimestamp() }, new int[]
			{ Types.TIMESTAMP });
		}
	}

	@Override
	public String getExternalKey()
	{
		return this.externalKey;
	}

	public void setExternalKey(String externalKey)
	{
		this.externalKey = externalKey;
	}

	public Team getTeam()
	{
		return this.team;
	}

	public void setTeam(Object modelObject)
	{
		if (modelObject instanceof Team)
			this.team = (Team) modelObject;
		else
		{
			getAuditSyncService().saveOrUpdateAuditEvent(SynchronizerAuditEventFactory.getAuditEvent(TelviRoSyncLevelType.ROW, TelviRoSyncAuditEventType.BAD_OBJECT_TYPE, TelviRoSyncStatusType.FAILURE));
			throw new TelviRoInvalidDataException("Expected a team.");
		}
	}
}

package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.datasynchronizer.exceptions.TelviRoBadModelObjectException;
import com.mitebex.apex.datasynchronizer.processor.field.FieldSynchronizer;
import com.mitebex.apex.datasynchronizer.reporting.ProcessLevel;
import com.mitebex.apex.exceptions.TelviRoRuntimeException;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Table synchronizer that passes every model object of the organization to the staging row synchronizer.
 * 
 */
public class StagingTableSynchronizerImpl extends AbstractTableSynchronizer
{

	private Collection<Long> modelObjectIDs;

	@Override
	@SuppressExceptionLogging
	public void process()
	{
		// The table-level report process opened here is always closed in the finally block, even
		// when a failure is rethrown.
		this.getReportKeeper().startProcess(ProcessLevel.TABLE, this.getStagingTableName());
		try
		{
			// The staging table is checked before any model object is processed, so a missing
			// table or column fails the whole table before any row is written.
			this.checkStagingTable();
			// The IDs are kept in the field, so getModelObjectIDs returns the IDs of the most
			// recent run.
			this.modelObjectIDs = this.getDataSynchronizationService().getAllModelObjectIDsInOrg(this.getOrgId());
			for (Long modelObjectID : this.modelObjectIDs)
			{
				// A failure on one model object is counted on the row synchronizer and the loop
				// moves on, so one bad object does not stop the rest of the table.
				try
				{
					Object modelObject = this.getDataSynchronizationService().getModelObjectByID(modelObjectID);
					this.getStagingRowSynchronizer().processModelObject(modelObject);
				}
				catch (RuntimeException e)
				{
					this.getStagingRowSynchronizer().incrementFailureCount(e);
				}
			}
			this.getReportKeeper().submitSuccess(null, null);
		}
		catch (RuntimeException e)
		{
			getReportKeeper().submitFailure("Table failed.", new HashMap<String, Object>(), e);
			// The failure is reported first, then the exception is wrapped so callers only see
			// TelviRoRuntimeException.
			throw new TelviRoRuntimeException(e);
		}
		finally
		{
			this.getReportKeeper().endProcess(ProcessLevel.TABLE, this.getStagingTableName());
		}
	}

	/**
	 * Utility method for casting the row synchronizers to StagingRowSynchronizer.
	 * 
	 * @return the row synchronizer as a StagingRowSynchronizer.
	 */
	protected StagingRowSynchronizer getStagingRowSynchronizer()
	{
		RowSynchronizer rs = this.getRowSynchronizer();
		if (!(rs instanceof StagingRowSynchronizer))
			throw new TelviRoBadModelObjectException("Row Synchronizer is not a StagingRowSynchronizer: " + rs.getClass().toString());
		return (StagingRowSynchronizer) rs;
	}

	protected void checkStagingTable()
	{
		try
		{
			JdbcTemplate jdbcTemplate = new JdbcTemplate(this.getStagingDataSource());
			jdbcTemplate.query(new PreparedStatementCreator()
			{
				public PreparedStatement createPreparedStatement(Connection conn) throws SQLException
				{
					PreparedStatement preparedStatement = conn.prepareStatement(StagingTableSynchronizerImpl.this.checkStagingSQL());
					// Only whether the query succeeds matters, since processRow ignores every row;
					// it fails when the table or a listed column is missing.
					preparedStatement.setFetchSize(1);
					return preparedStatement;
				}
			}, new RowCallbackHandler()
			{
				public void processRow(ResultSet rs) throws SQLException
				{
				}
			});
		}
		catch (CannotGetJdbcConnectionException cgjce)
		{
			// A connection failure is converted by processDBConnectionError and thrown instead of
			// being reported as a query error.
			throw this.processDBConnectionError(cgjce);
		}
	}

	private static final String ACTION_FIELD_NAME = "telviro_action";

	/**
	 * Generates the SQL statement that checks if the table has all the columns needed for the synchronizer. Trivial example:
	 * <p>
	 * <code>SELECT externalKey, name, someColumn, telviro_action FROM table</code>
	 * 
	 * @return SQL Statement.
	 */
	protected String checkStagingSQL()
	{
		// With field columns externalKey and name on table t, the result is "SELECT externalKey,
		// name, telviro_action FROM t"; the action column is always last.
		StringBuffer results = new StringBuffer(256);
		boolean appendComma = false;
		results.append("SELECT ");
		// loop through all the fields for the row synchronizer
		Map<String, FieldSynchronizer> fieldSynchronizers = this.getRowSynchronizer().getFieldSynchronizers();
		// Fields without a DB column are left out of the check.
		for (FieldSynchronizer fieldSynchronizer : fieldSynchronizers.values())
		{
			// if the field synchronizer doesn't know how it maps to the table, skip it
			if (!fieldSynchronizer.hasDbColumn())
				continue;
			// OK, now we have a field we need to deal with, so insert comma if needed
			if (appendComma)
				results.append(", ");
			else
				appendComma = true;
			// then add the field name
			String fieldName = fieldSynchronizer.getStageFieldName();
			results.append(fieldName);
		}
		results.append(", ");
		results.append(StagingTableSynchronizerImpl.ACTION_FIELD_NAME);
		results.append(" FROM ");
		results.append(this.getStagingTableName());
		return results.toString();
	}

	public Collection getModelObjectIDs()
	{
		return this.modelObjectIDs;
	}

	public void setModelObjectIDs(Collection<Long> modelObjects)
	{
		this.modelObjectIDs = modelObjects;
	}
}

package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.TelviRoDataSource;
import com.mitebex.apex.exceptions.TelviRoDatabaseAccessException;
import com.mitebex.foundation.log.SuppressExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.jdbc.support.SQLErrorCodeSQLExceptionTranslator;

/**
 * Aspect definition for marking staging rows with returned alarm point actions.
 * 
 * 
 */
public class RowStagingTableMarker extends TelviRoObject  implements MethodInterceptor {

	/**
	 * Table field name for the "last change" value.
	 */
	protected static final String LAST_CHANGE_FIELD = "last_sync_date";
	
	/**
	 * Wraps only processRow; every other intercepted method passes straight through at the end.
	 */
	@SuppressExceptionLogging
	public Object invoke(MethodInvocation invocation) throws Throwable {
		if (invocation.getMethod().getName().equals("processRow")) {
			final EnterpriseRowSynchronizer example = (EnterpriseRowSynchronizer) invocation.getThis();
			final ResultSet resultSet = (ResultSet) invocation.getArguments()[0];
			try {
				// Success is marked only after processRow returns. Any Exception from processing
				// or from marking success is swallowed here and counted, so the next row still
				// runs. Errors are not caught and propagate.
				invocation.proceed();
				markStagingSuccess(example, resultSet);
			} catch (Exception e) {
				// Failure marking runs before the count is raised. If marking itself throws, the
				// failure is not counted.
				markStagingFailure(example, resultSet);
				example.incrementFailureCount(e);
			}
			// Always null for processRow, so the caller never sees the target's return value.
			return null;
		}
		return invocation.proceed();
	}
	
	/**
	 * Marks staging table column for indicated success for a single staging row.
	 * @param synchronizer The entity processing the updates.
	 * @param resultSet The resultset contianing the rows.
	 * @throws Throwable
	 */
	@SuppressExceptionLogging
	private void markStagingSuccess(EnterpriseRowSynchronizer synchronizer,
			ResultSet resultSet) throws Throwable {
		try {
			// The success marker depends on the action column of the current row. If the action
			// cannot be mapped or the update fails, the row is marked failed instead and the
			// original Throwable is rethrown.
			final String action = resultSet.getString("telviro_action");
			markStaging(EnterpriseRowSynchronizer.Action.fromString(action)
					.getSuccessMarker(), synchronizer, resultSet);
		}  catch (Throwable t) {
			markStaging(EnterpriseRowSynchronizer.Action.getFailureMarker(), synchronizer,
					resultSet);
			throw t;
		}
	}
	
	/**
	 * Marks staging table column for indicated "failure" condition.
	 * @param synchronizer The entity processing the updates.
	 * @param resultSet The resultset contianing the rows.
	 * <p>
	 * Due to the uincertainity of this success/failure method matrix a secondary method is need to handle nulls for the external key.
	 * It should be noted that this is designed to be used when point external keys are passed to the staging tables.
	 * This is a very low level alternative to handing the failure condition. A failure is still logged. 
	 */
	private void markStagingFailure(EnterpriseRowSynchronizer synchronizer, ResultSet resultSet) throws Throwable {
		// Determine if this is a single or batch failure.
		if(StringUtility.isEmptyString(synchronizer.getExternalKey())) {
			// With an empty or null external key the single row cannot be addressed, so all
			// staging rows with a null external key are marked failed.
			markRowsWithNullExternalKey(synchronizer, resultSet);
		} else {
			markStaging(EnterpriseRowSynchronizer.Action.getFailureMarker(), synchronizer, resultSet);
		}
	}
	
	/**
	 * Marks staging table column for "failure" to single or mulitple rows.
	 * Reset those rows with a "F" or failure flag.
	 * @param synchronizer The entity processing the updates.
	 * @param resultSet The resultset contianing the rows.
	 */
	@SuppressExceptionLogging
	private void markRowsWithNullExternalKey(EnterpriseRowSynchronizer synchronizer, ResultSet resultSet) {
		PreparedStatement preparedStatement = null;
		// This statement updates every staging row whose external key is null.
		final String sqlString = markeNoExternalKeySQL(synchronizer);
		try {
			// Uses the connection of the row's own result set, so the update runs on the same
			// connection as the read.
			final Connection conn = resultSet.getStatement().getConnection();
			preparedStatement = conn.prepareStatement(sqlString);
			preparedStatement.setTimestamp(1, synchronizer.getProcessTimestamp());
			// update() closes the statement, so it must not be reused after this call.
			update(sqlString, preparedStatement, synchronizer.getStagingDataSource());
		} catch (SQLException e) {
			throw new SQLErrorCodeSQLExceptionTranslator(synchronizer.getStagingDataSource()).translate("ConnectionCallback", sqlString, e);
		} 
	}
	
	/**
	 * Mark a single row of the staging table.
	 * @param stagingState Table staging states.
	 * @param synchronizer The enterprise sync object associated with the data migration.
	 * @param resultSet The database Query resultset object.
	 */
	@SuppressExceptionLogging
	private void markStaging(String stagingState,
			EnterpriseRowSynchronizer synchronizer, ResultSet resultSet) {
		PreparedStatement preparedStatement = null;
		// Parameter order must follow makeStagingSQL: 1 marker, 2 timestamp, 3 external key.
		final String sqlString = makeStagingSQL(synchronizer);
		try {
			final Connection conn = resultSet.getStatement().getConnection();
			preparedStatement = conn.prepareStatement(sqlString);
			preparedStatement.setString(1, stagingState);
			preparedStatement.setTimestamp(2, synchronizer.getProcessTimestamp());
			preparedStatement.setString(3, synchronizer.getExternalKey());
			final int rows = update(sqlString, preparedStatement, synchronizer.getStagingDataSource());
			// Exactly one row must match. Zero rows (unknown key) and two or more (duplicate key)
			// both raise an exception.
			if(rows != 1) {
				throw new TelviRoDatabaseAccessException("Could not update staging table status for: " + synchronizer.getExternalKey());
			}
		} catch (SQLException e) {
			throw new SQLErrorCodeSQLExceptionTranslator(synchronizer.getStagingDataSource()).translate("ConnectionCallback", sqlString, e);
		}
	}
	
	/**
	 * Updates the SQL marker to update the staging tables.
	 * @param sqlString The String to used for logging only.
	 * @param preparedStatement The PreparedStatement to be executed.
	 * @param ds The datasource Template for transalating SQL exceptions.
	 * @return The number of records updated.
	 */
	@SuppressExceptionLogging
	private int update(String sqlString, PreparedStatement preparedStatement, TelviRoDataSource ds) {
		try {
			// Closes the statement whether or not the update succeeds. A close failure replaces
			// any earlier exception.
			return preparedStatement.executeUpdate();
		} catch (SQLException e) {
			throw new SQLErrorCodeSQLExceptionTranslator(ds).translate("ConnectionCallback", sqlString, e);
		} finally {
			try {
				if (preparedStatement != null) {
					preparedStatement.close();
				}
			} catch (SQLException e) {
				throw new SQLErrorCodeSQLExceptionTranslator(ds).translate("ConnectionCallback", sqlString, e);
			}
		}
	}
	
	/**
	 * Data isolating method for creating the proper SQL marker statement based on enterprise.
	 * @param synchronizer The current Enterprise Synchronizer bean.
	 * @return The proper SQL string.
	 */
	protected String makeStagingSQL(EnterpriseRowSynchronizer synchronizer) {
		final StringBuilder sb = new StringBuilder();
		sb.append("UPDATE ");
		sb.append(synchronizer.getTableName());
		sb.append(" SET ");
		sb.append("telviro_action");
		sb.append(" = ? ,");
		sb.append(LAST_CHANGE_FIELD);
		sb.append(" = ? ");
		sb.append(" WHERE ");
		// The key column comes from the "external_key" field synchronizer's stage field name. A
		// subclass may key on a different field.
		sb.append(synchronizer.getFieldSynchronizers().get("external_key").getStageFieldName());
		sb.append(" = ?");
		return sb.toString();
	}
	
	/**
	 * Creates query to mark a row with multiple null external keys.
	 * This action ensures all nulled rows are marked.
	 * @param synchronizer Containing the tablename.
	 * @return The SQL update marker.
	 */
	private String markeNoExternalKeySQL(EnterpriseRowSynchronizer synchronizer) {
		final StringBuilder sb = new StringBuilder();
		sb.append("UPDATE ");
		sb.append(synchronizer.getTableName());
		sb.append(" SET ");
		sb.append("telviro_action");
		// The failure marker is written as the literal 'F'. Only the timestamp is bound.
		sb.append(" = 'F' ,");
		sb.append(LAST_CHANGE_FIELD);
		sb.append(" = ? ");
		sb.append(" WHERE ");
		sb.append(synchronizer.getFieldSynchronizers().get("external_key").getStageFieldName());
		sb.append(" IS NULL");
		return sb.toString();
	}
}

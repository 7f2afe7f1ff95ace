package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.audit.SynchronizerAuditEventFactory;
import com.mitebex.apex.datasynchronizer.exceptions.TelviRoBadModelObjectException;
import com.mitebex.apex.datasynchronizer.processor.field.FieldSynchronizer;
import com.mitebex.apex.datasynchronizer.reporting.ProcessLevel;
import com.mitebex.apex.exceptions.TelviRoRuntimeException;
import com.mitebex.foundation.log.SuppressExceptionLogging;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;

import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.PreparedStatementCreator;
import org.springframework.jdbc.core.RowCallbackHandler;

/**
 * Imports the pending rows of an enterprise staging table.
 */
public class EnterpriseTableSynchronizerImpl extends AbstractTableSynchronizer {
	private static final String ACTION_FIELD_NAME = "telviro_action";
	private static final String LAST_CHANGE_FIELD = "last_sync_date";
	private static final String EXTERNALLY_OWNED_FIELD = "is_externally_owned";

	public EnterpriseTableSynchronizerImpl() {
		super();
		// This is a static call on the factory, not per instance. Constructing any of these
		// synchronizers switches the factory's direction to IMPORT.
		SynchronizerAuditEventFactory
			.setDirection(SynchronizerAuditEventFactory.SynchronizerDirection.IMPORT);
	}

	@Override
	@SuppressExceptionLogging
	public void process() {
		getReportKeeper().startProcess(ProcessLevel.TABLE, getStagingTableName());
		// The connection-error catch must stay ahead of the RuntimeException catch. Otherwise a
		// lost connection would be reported as an ordinary table failure instead of stopping the
		// run.
		try {
			JdbcTemplate template = new JdbcTemplate(getStagingDataSource());
			
			PreparedStatementCreator preparedStatementCreator = 
				new PreparedStatementCreator() {
				public PreparedStatement createPreparedStatement(Connection conn)
						throws SQLException {
					PreparedStatement ps = 
						conn.prepareStatement(makeStagingSQL());
					// Binds the only placeholder, the last_sync_date bound. Any override of
					// makeStagingSQL must keep exactly one "?" at index 1.
					ps.setTimestamp(1, getProcessTimestamp());
					return ps;
				}
			};
			
			// Query for data for import and hand each row to the row callback 
			// handler
			template.query(preparedStatementCreator, getRowCallbackHandler());
			
			// Report the table as successfully synchronized
			getReportKeeper().submitSuccess(null, null);
		} catch (CannotGetJdbcConnectionException e) {
			// If we cannot establish a database connection we must stop now and
			// alert the user.
			throw processDBConnectionError(e);
		} catch (RuntimeException e) {
			// Report the table as failed
			getReportKeeper().submitFailure("Table failed.", 
					new HashMap<String, Object>(), e);
			
			// wrap the normal Exception in an TelviRo UE first if necessary
			// Then rethrow to continue with the chain
			if (!(e instanceof TelviRoRuntimeException)) {
				throw new TelviRoRuntimeException(e);
			}
			// TelviRo runtime exceptions are rethrown unchanged; other runtime exceptions are
			// wrapped. In both cases the failure has already been submitted.
			throw e;
			
		} finally {
			// This always pairs with the startProcess call at the top, including after a
			// connection error.
			getReportKeeper().endProcess(ProcessLevel.TABLE, getStagingTableName());
		}
	}
	
	/**
	 * Hand back the row synchronizer as a RowCallbackHandler for insertion into 
	 * 	the query cycle.
	 * @throws TelviRoBadModelObjectException if the row synchronizer is not 
	 * 	a RowCallbackHandler.
	 * @return	The row synchronizer as a row callback handler
	 */
	private RowCallbackHandler getRowCallbackHandler() {
		// Assume that the row synchronizer is also a RowCallbackHandler
		RowSynchronizer rowSync = getRowSynchronizer();
		if( !( rowSync instanceof RowCallbackHandler ) ) {
			throw new TelviRoBadModelObjectException( 
					"Row Synchronizer is not a RowCallbackHandler: " +
					rowSync.getClass().toString() );
		}
		return (RowCallbackHandler) rowSync;
	}
	
	/**
	 * Builds the staging query. Columns follow the iteration order of the field synchronizer map,
	 * and fields without a db column are skipped. For example, fields a and b on table t give
	 * "SELECT a, b, telviro_action, is_externally_owned FROM t WHERE telviro_action IN ('R',
	 * 'Y') AND (last_sync_date < ? OR last_sync_date IS NULL)".
	 */
	protected String makeStagingSQL() {
		boolean comma = false;
		StringBuffer buffer = new StringBuffer(256);
		buffer.append("SELECT ");

		for (FieldSynchronizer field : 
			getRowSynchronizer().getFieldSynchronizers().values()) {
			if (!field.hasDbColumn()) {   // only select columns with a db column
				continue;
			}
			
			if (comma) {
				buffer.append(", ");
			} else {
				comma = true;
			}
			
			// get the formated column name
			String fieldName = field.getStageFieldName();

			buffer.append(fieldName);
		}
		
		// always add the ACTION_FIELD_NAME and EXTERNALLY_OWNED_FIELD columns
		buffer.append(", ").append(ACTION_FIELD_NAME).append(", ").
			append(EXTERNALLY_OWNED_FIELD);
		
		// the staging table
		buffer.append(" FROM ").append(getStagingTableName());
		
		// Get all rows with an 'R' or 'Y' action that were not synchronized
		// since the process timestamp
		buffer.append(" WHERE ").
			append(ACTION_FIELD_NAME).append(" IN ('R', 'Y') ").
			append("   AND (").
			append(LAST_CHANGE_FIELD).append(" < ? OR ").
			append(LAST_CHANGE_FIELD).append(" IS NULL)");
		return buffer.toString();
	}
}

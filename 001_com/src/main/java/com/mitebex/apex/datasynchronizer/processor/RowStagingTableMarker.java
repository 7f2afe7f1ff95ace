package com.mitebex.apex.datasynchronizer.processor;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.dao.TelviRoDataSource;
import com.mitebex.apex.datasynchronizer.processor.field.FieldSynchronizer;
import com.mitebex.apex.exceptions.TelviRoDatabaseAccessException;
import com.mitebex.apex.model.time.DateUtil;
import com.mitebex.foundation.utility.StringUtility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.springframework.jdbc.support.JdbcUtils;
import org.springframework.jdbc.support.SQLErrorCodeSQLExceptionTranslator;

/**
 * After processRow() executes successfully, marks the row in the staging table
 * with the appropriate success state; if processRow() throws, marks the row
 * with the appropriate failure state.
 * 
 * This class marks the row given a {@link ResultSet}.
 * 
 *
 */
public class RowStagingTableMarker extends TelviRoObject implements MethodInterceptor {
			
	/**SQL column for staging table LAST_SYNC_DATE */
	protected static final String LAST_CHANGE_FIELD = "last_sync_date";	
	
	/**
	 * Marks row as success if processRow() returns normally, or failure otherwise.
	 */
	public Object invoke(MethodInvocation invocation) throws Throwable {				
		// Only processRow is handled; processModelObject and all other calls pass straight
		// through.
		String method = invocation.getMethod().getName();
		if (method.equals("processRow")){
			EnterpriseRowSynchronizer object=(EnterpriseRowSynchronizer)(invocation.getThis());
			ResultSet resultSet = (ResultSet)(invocation.getArguments()[0]);
			try{
				// Exceptions from the row and from marking success are both caught below and never
				// rethrown. Such a row ends up marked as failed and counted as a failure.
				invocation.proceed();
				markStagingSuccess(object, resultSet);	
			} catch(Exception ex){				
				markStagingFailure(object, resultSet);
				object.incrementFailureCount(ex);
			} 
			
			return null;
		}
		return invocation.proceed();//if didn't call processRow( ResultSet ), just ignore
	}
	
	private void markStagingSuccess(EnterpriseRowSynchronizer object, ResultSet resultSet) throws SQLException{
		try {
			// The row's own action picks the success marker; an unknown action, or a failed
			// update, marks the row as failed and rethrows.
			String action = resultSet.getString("telviro_action");
			RowAction rowAction = RowAction.fromString(action);
			markStaging(rowAction.getSuccessMarker(), object, resultSet);		
		} catch (SQLException | RuntimeException t){
			markStaging(RowAction.getFailureMarker(), object, resultSet);
			throw t;
		}
	}
	
	private void markStagingFailure(EnterpriseRowSynchronizer object, ResultSet resultSet) {
		// With no external key, the row cannot be matched, so the whole table is marked.
		if(StringUtility.isEmptyString(object.getExternalKey())){
			markRowsWithNullExternalKey(object, resultSet);
		}else{
			markStaging(RowAction.getFailureMarker(), object, resultSet);	
		}
	}
	
	/**
	 * Marks every row of the staging table as failed, since a row without an
	 * external key cannot be matched individually.
	 * @param object
	 * @param resultSet
	 */
	private void markRowsWithNullExternalKey(EnterpriseRowSynchronizer object, ResultSet resultSet) {
		String sqlString = markNoExternalKeySQL(object); //creates w/o  WHERE EXTERNAL_KEY = ? does not care which row,
		try {
			  // Uses the connection of the cursor being read, so the mark is written on that same
			  // connection.
			  Connection conn = resultSet.getStatement().getConnection();		  
			  PreparedStatement preparedStatement = conn.prepareStatement(sqlString);			  
			  // The only parameter is the sync timestamp; the 'F' action is fixed in the SQL text.
			  preparedStatement.setTimestamp(1, object.getProcessTimestamp(), DateUtil.getGMTCalendar());			
			  update(sqlString, preparedStatement, object.getStagingDataSource());
		} catch (SQLException ex) {
			throw new SQLErrorCodeSQLExceptionTranslator(object.getStagingDataSource()).translate("ConnectionCallback", sqlString, ex);
		}
	}

	private void markStaging(String stagingState, EnterpriseRowSynchronizer object, ResultSet resultSet) {
		String sqlString = makeStagingSQL(object);
		try {
			  Connection conn = resultSet.getStatement().getConnection();		  
			  PreparedStatement preparedStatement = conn.prepareStatement(sqlString);

			  // Parameter positions must match makeStagingSQL: action, timestamp, external key,
			  // then device name for device synchronizers.
			  preparedStatement.setObject(1, stagingState);
			  // Timestamps are written using a GMT calendar.
			  preparedStatement.setTimestamp(2, object.getProcessTimestamp(), DateUtil.getGMTCalendar());
			  preparedStatement.setObject(3, object.getExternalKey());
			  
			  if (object instanceof EnterpriseDeviceRowSynchronizer) {
				  preparedStatement.setObject(4, ((EnterpriseDeviceRowSynchronizer) object).getDeviceNameValue());
			  }
			  
			  int rows = update(sqlString, preparedStatement, object.getStagingDataSource());
			  
			  //verify that exactly one row was updated
			  if(rows != 1){
				  throw new TelviRoDatabaseAccessException("More than one database objects have identical External Keys, which may have caused unexpected updates or removals. Ensure that data synchronization has not modified a USER KEY value for a given External Key: " + object.getExternalKey());
			  }
		} catch (SQLException ex) {
			  SQLErrorCodeSQLExceptionTranslator translator = new SQLErrorCodeSQLExceptionTranslator(object.getStagingDataSource());
			  throw translator.translate("ConnectionCallback", sqlString, ex);
		}		
	}
	
	private int update(String sqlString, PreparedStatement preparedStatement, TelviRoDataSource ds){
		try{
			return preparedStatement.executeUpdate();
		} catch (SQLException ex) {
			 throw new SQLErrorCodeSQLExceptionTranslator(ds).translate("ConnectionCallback", sqlString, ex);
		} finally {
			// Closes the statement whether or not the update succeeds.
			JdbcUtils.closeStatement(preparedStatement);
		}
	}
		
	protected String makeStagingSQL(EnterpriseRowSynchronizer object) {
		String query = "UPDATE "+object.getTableName()+" SET "+"telviro_action" + " = ? "
						+ "," 
						+LAST_CHANGE_FIELD+" = ? "+
						" WHERE "+((FieldSynchronizer)object.getFieldSynchronizers().get("external_key")).getStageFieldName()+" = ?";
		
		if (object instanceof EnterpriseDeviceRowSynchronizer) {
			// Device rows are keyed by external key plus device name, which adds a fourth
			// parameter.
			query += " AND "+((EnterpriseDeviceRowSynchronizer) object).getDeviceNameField()+" = ? ";
		}
			
		return query;
	}
	
	//Create an SQL string that doesn't have an external_key in the where clause.
	private String markNoExternalKeySQL(EnterpriseRowSynchronizer object) {
		StringBuilder result = new StringBuilder();
		
		result.append("UPDATE ");
		result.append(object.getTableName());
		result.append(" SET ");
		result.append("telviro_action");
		// No WHERE clause: every row in the table gets 'F' and the timestamp.
		result.append(" = 'F' ,");
		result.append(LAST_CHANGE_FIELD);
		result.append(" = ? ");
		
		return result.toString();
	}
}

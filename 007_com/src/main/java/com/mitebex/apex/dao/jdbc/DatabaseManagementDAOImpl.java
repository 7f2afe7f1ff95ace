/*
 * Moves and purges runtime data in a relational database. It picks SQL Server, Oracle or DB2
 * wording by matching the data source URL, then runs batches of statements until a count query
 * finds no rows left. archiveRuntimeData gets ready-made statement maps from the per-dialect query
 * classes. purgeArchivedData and purgeExpiredRevisionData instead read table lists from meta
 * tables and build one statement per table. All three send their work through updateInChunks,
 * which logs each pass. batchSize must be set through setBatchSize first, because it is the row
 * limit placed in every generated statement.
 */
package com.mitebex.apex.dao.jdbc;

import com.mitebex.apex.dao.TelviRoDataSource;
import com.mitebex.apex.dao.DatabaseManagementDAO;
import com.mitebex.apex.dao.jdbc.archivequeries.DB2ArchiveRuntimeQueries;
import com.mitebex.apex.dao.jdbc.archivequeries.OracleArchiveRuntimeQueries;
import com.mitebex.apex.dao.jdbc.archivequeries.SQLServerArchiveRuntimeQueries;
import com.mitebex.apex.database.TelviRoSupportedDBMS;
import com.mitebex.apex.exceptions.TelviRoDatabaseAccessException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;

/**
 * Uses the JDBC template, data source and connection helpers inherited from SpringJDBCDAOImpl.
 */
public class DatabaseManagementDAOImpl extends SpringJDBCDAOImpl implements
		DatabaseManagementDAO {	

	private static final String ARCHIVE_META_TABLE_NAME = decode("");
	private static final String REVISION_META_TABLE_NAME = decode("");
	/**
	 * Dialect codes returned by whichDB. Its fallback value -1 matches none of them, so callers
	 * send it to their else branch.
	 */
	private static final Integer IS_SQLSERVER = 0;
	private static final Integer IS_ORACLE = 1;
	private static final Integer IS_DB2 = 2;

	/**
	 * Stays 0 until setBatchSize is called; it is placed in generated SQL and used to estimate the
	 * number of passes.
	 */
	private int batchSize;
	/**
	 * Each count query is bound to the two timestamps built by the caller, and each job name
	 * labels the batch log lines.
	 */
	private static final String FILTER_ACTIVE_EVENTS = decode("");
	private static final String COUNT_EVENTS_FILTER_ON_DATE = decode("");
	private static final String COUNT_AUDIT_EVENTS_FILTER_ON_DATE = decode("");
	private static final String COUNT_APIA_FILTER_ON_DATE = decode("");
	private static final String CLEAR_REVISION_SEQUENCE = decode("");
	private static final String ARCHIVE_EVENT_JOB = decode("");
	private static final String ARCHIVE_AUDIT_EVENT_JOB = decode("");
	private static final String ARCHIVE_APIA_JOB = decode("");
	/**
	 * Created lazily by getLogger, so use that method rather than this field.
	 */
	private Logger logger;

	// Text kept in encoded form, restored when the class is loaded
	private static final String[] STRINGS = {
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""),
		decode("")
	};
	
	
	/**
	 * Runs three groups in a fixed order: events, then audit events, then APIA. Each group is
	 * repeated until its count query reports no rows between the epoch and the given time.
	 */
	@Override
	public void archiveRuntimeData(Timestamp to, boolean saveRevision){
		Map<String, List<Object>> queries;
		Map<String, List<Object>> auditLogQueries;
		Map<String, List<Object>> apiaQueries;
		Object[] paramObjects;
		// The epoch lower bound makes the count cover every row up to the given time.
		Timestamp from = new Timestamp(0);//start of time
		Integer db = whichDB();
		queries = new LinkedHashMap<String, List<Object>>();
		auditLogQueries = new LinkedHashMap<String, List<Object>>();
		apiaQueries = new LinkedHashMap<String, List<Object>>();
		paramObjects = new Object[] {from,to};
		// Only the SQL Server branch clears the revision sequence first. The DB2 and Oracle
		// branches, and an unmatched URL, go straight to their query builders.
		if (db.equals(IS_SQLSERVER)){
			getJdbcTemplate().update(CLEAR_REVISION_SEQUENCE);
			queries = SQLServerArchiveRuntimeQueries.getQueries(to,saveRevision,batchSize);
			auditLogQueries = SQLServerArchiveRuntimeQueries.getArchiveAuditEventQueries(to,batchSize);
			apiaQueries = SQLServerArchiveRuntimeQueries.getArchiveAPIAQueries(to,batchSize);
		}else if (db.equals(IS_DB2)){
			queries =DB2ArchiveRuntimeQueries.getQueries(to,saveRevision,batchSize);
			auditLogQueries = DB2ArchiveRuntimeQueries.getArchiveAuditEventQueries(to,batchSize);
			apiaQueries = DB2ArchiveRuntimeQueries.getArchiveAPIAQueries(to,batchSize);
		}else{
			queries =OracleArchiveRuntimeQueries.getQueries(to,saveRevision,batchSize);
			auditLogQueries = OracleArchiveRuntimeQueries.getArchiveAuditEventQueries(to,batchSize);
			apiaQueries = OracleArchiveRuntimeQueries.getArchiveAPIAQueries(to,batchSize);
		}
		// Without saveRevision a different count query is used. The count must fall to zero as the
		// statements run, or the loop never ends.
		updateInChunks(queries, saveRevision?COUNT_EVENTS_FILTER_ON_DATE:STRINGS[21], paramObjects, batchSize, ARCHIVE_EVENT_JOB); 
		updateInChunks(auditLogQueries, COUNT_AUDIT_EVENTS_FILTER_ON_DATE, paramObjects, batchSize, ARCHIVE_AUDIT_EVENT_JOB);
		updateInChunks(apiaQueries, COUNT_APIA_FILTER_ON_DATE, paramObjects, batchSize, ARCHIVE_APIA_JOB);
	}

	/**
	 * Calls a stored procedure through a raw connection. A SQLException is logged and rethrown
	 * wrapped, and the finally block closes the statement, ignoring close errors, then releases
	 * the connection on both paths.
	 */
	@Override
	public void clearAllRuntime() {
		Connection conn = null;
		CallableStatement callable = null;
		try{
			conn = getConnection();
			callable = conn
					.prepareCall(STRINGS[3]);
			callable.execute();
		} catch (SQLException e) {
			getLogger().error(MessageFormat.format(LogMessages.CLEAR_ALL_BY_DBMS_PROCEDURE_FAILED.getLogMessage(),e.toString()));
			throw new TelviRoDatabaseAccessException(MessageFormat.format(LogMessages.CLEAR_ALL_BY_DBMS_PROCEDURE_FAILED.getLogMessage(),e.toString()),e);
		} finally {
			try {
				if (callable != null) {
					callable.close();
				}
			} catch (SQLException e) {
				/* Ignore exception */
			}
			releaseConnection(conn);
		}
	}

	/**
	 * Checks the product name from connection metadata against DB2, then Oracle, then SQL Server;
	 * the first contained keyword wins and no match gives UNSUPPORTED.
	 */
	@Override
	public TelviRoSupportedDBMS getCurrentDBMS() {
		try {
			String dbProduct = getConnection().getMetaData().getDatabaseProductName();
			if (dbProduct.contains(TelviRoSupportedDBMS.DB2.getDriverKeyword())) return TelviRoSupportedDBMS.DB2;
			if (dbProduct.contains(TelviRoSupportedDBMS.ORACLE.getDriverKeyword())) return TelviRoSupportedDBMS.ORACLE;
			if (dbProduct.contains(TelviRoSupportedDBMS.SQLSERVER.getDriverKeyword())) return TelviRoSupportedDBMS.SQLSERVER;		
		} catch (SQLException e) {
			throw new TelviRoDatabaseAccessException(e);
		}
		return TelviRoSupportedDBMS.UNSUPPORTED;
	}
	
	/**
	 * Counts once to estimate the passes for logging, then keeps running the count query. On each
	 * pass where it is above zero, every statement in the map runs once with its own parameters.
	 * The estimate never stops the loop; only a zero count does.
	 */
	private void updateInChunks(Map<String, List<Object>> queries,
			String countQuery, Object[] paramObjects, int batchAmount, String jobName) {
		int counter = 0;
		int countOfRowsNeedingUpdates;
		countOfRowsNeedingUpdates= getJdbcTemplate().queryForObject(countQuery, paramObjects, Integer.class);
		double numberOfCommits;
		// Example: 2500 rows with batchAmount 1000 gives ceil(2.5) = 3 passes in the log text.
		numberOfCommits = Math.ceil(new Double(countOfRowsNeedingUpdates) / new Double(batchAmount));
		while(getJdbcTemplate().queryForObject(countQuery, paramObjects, Integer.class) > 0) {
			counter++;
			
			getLogger().warn(MessageFormat.format(LogMessages.BATCH_STARTED.getLogMessage(), jobName,counter,numberOfCommits,new Date()));
			// The map is a LinkedHashMap from every caller, so statements run in the order they
			// were put.
			Iterator<String> keys = queries.keySet().iterator();
			while(keys.hasNext()) {
				String sql = keys.next();
				List<Object> paramsList = queries.get(sql);
				Object[] params = paramsList.toArray();
				getJdbcTemplate().update(sql, params);
			}
			getLogger().warn(MessageFormat.format(LogMessages.BATCH_COMPLETED.getLogMessage(),jobName,counter,numberOfCommits,new Date()));
		}
	}



	/**
	 * Builds one limited statement per archive table and drains each table in turn. SQL Server
	 * puts batchSize right after the leading fragment and Oracle puts it at the end. DB2 gets it
	 * through getDB2TopNFilter.
	 */
	@Override
	public void purgeArchivedData(Timestamp from) {
		String sqlServerClause = "";
		String oracleClause = "";
		Integer db = whichDB();
		if (db.equals(IS_SQLSERVER)){
			sqlServerClause = STRINGS[4] + batchSize + "";
		}else if (db.equals(IS_ORACLE)){
			oracleClause = STRINGS[5] + batchSize;
		}
		// Both forms hold the same epoch and cutoff bounds. The array feeds the count query and
		// the list is stored as the statement's parameters.
		Object[] paramObjects = new Object[] {new Timestamp(0),from};		
		List<Object> params = Arrays.asList(new Object[] {new Timestamp(0),from});
		Map<String, List<Object>> queries;
		for(DatabaseManagementMetaTableEntry tableInfo: getArchiveTables()){
			String tableName = tableInfo.getTableName();
			String extraSource = STRINGS[7];
			// This table is never purged here.
			if (tableName.equals(STRINGS[13])){
				continue;
			}
			String extraClause = "";
			// One table gets an extra clause naming extraSource. For DB2 those two parts are
			// appended in the reverse order, ahead of the top-N filter.
			if (tableName.equals(STRINGS[12])){
				extraClause = STRINGS[14] + extraSource;
			}  
			queries = new LinkedHashMap<String, List<Object>>();
			StringBuilder singleQuery = new StringBuilder();
			singleQuery.append(STRINGS[10]);
			singleQuery.append(sqlServerClause);
			singleQuery.append(STRINGS[11]);
			singleQuery.append( tableName );
			singleQuery.append(STRINGS[15]);
			if (db.equals(IS_DB2)){
				String columnName = tableInfo.getPrimaryKey();
				if (extraClause.length()>0){
					singleQuery.append(extraSource);
					singleQuery.append(STRINGS[14]);
				}
				singleQuery.append(getDB2TopNFilter(tableName, columnName, STRINGS[9]));
			}else{
				singleQuery.append(STRINGS[8]);
				singleQuery.append(extraClause);
				singleQuery.append(oracleClause);
			}
			// The count query uses the same table and extra clause as the statement, so it counts
			// the rows each pass removes.
			String countQuery = new StringBuilder(STRINGS[17]).append(tableName).
					append(STRINGS[6]).append(extraClause).toString();
			queries.put(singleQuery.toString(), params);
			// Each table gets its own job name, so the log shows which table each pass belongs to.
			updateInChunks(queries, countQuery, paramObjects, batchSize, new StringBuilder(STRINGS[16]).append(tableName).toString());
		}
	}
	
	/**
	 * Reads the tables listed in the archive meta table, in the order the query returns them.
	 */
	public List<DatabaseManagementMetaTableEntry> getArchiveTables(){
		return getMetaTableEntries(LogMessages.RETRIVING_ARCHIVE_TABLES.getLogMessage(),LogMessages.ARCHIVE_TABLE_FOUND.getLogMessage(), ARCHIVE_META_TABLE_NAME);
	}
	
	/**
	 * Puts the key column name twice around STRINGS[23], then the table and filter, then batchSize
	 * between STRINGS[25] and STRINGS[24]. DB2 statements get their row limit this way, while the
	 * other dialects use their own clauses.
	 */
	public String getDB2TopNFilter(String tableName,String columnName,String filter){
		StringBuilder  something = new StringBuilder() ;
		something.append(columnName);
		something.append(STRINGS[23]);
		something.append(columnName);
		something.append(STRINGS[11]);
		something.append(tableName);
		something.append(STRINGS[15]);
		something.append(filter);
		something.append( new StringBuilder(STRINGS[25]).append(batchSize).append(STRINGS[24]).toString());
		return something.toString();
	}
	
	/**
	 * Same as getArchiveTables but reads the revision meta table; it reuses the archive
	 * table-found log message.
	 */
	public List<DatabaseManagementMetaTableEntry> getRevisionTables(){
		return getMetaTableEntries(LogMessages.RETRIVING_REVISION_TABLES.getLogMessage(),LogMessages.ARCHIVE_TABLE_FOUND.getLogMessage(), REVISION_META_TABLE_NAME);
	}

	/**
	 * Selects every name in DatabaseManagementMetaTableEntry.COLUMNS from the given table and maps
	 * each row to an entry. An empty table gives an empty list. Each value is cast to String, so a
	 * non-text column value throws ClassCastException.
	 */
	public List<DatabaseManagementMetaTableEntry> getMetaTableEntries(String retrievingMessage, String tableFoundMessage, String metaTableName) {
		getLogger().info(retrievingMessage);
		List<DatabaseManagementMetaTableEntry> archiveTableList = new ArrayList<DatabaseManagementMetaTableEntry>();
		List<Map<String, Object>> tableInfo;
		StringBuilder selectStatement = new StringBuilder();
		selectStatement.append(STRINGS[18]);
		String[] allColumns = DatabaseManagementMetaTableEntry.COLUMNS;
		for(int i = 0; i<allColumns.length;i++){
			selectStatement.append(allColumns[i]);
			// Puts the separator between columns only, never after the last one.
			if (i < allColumns.length-1){
				selectStatement.append(STRINGS[19]);
			}
		}
		selectStatement.append(STRINGS[11]);
		selectStatement.append(metaTableName);
		tableInfo = getJdbcTemplate().queryForList(selectStatement.toString());
		for (Map<String, Object> tableItem : tableInfo) {
			DatabaseManagementMetaTableEntry tableEntry = new DatabaseManagementMetaTableEntry();
			tableEntry.setParentTable((String) tableItem.get(DatabaseManagementMetaTableEntry.PARENT_TABLE_COLUMN));
			tableEntry.setTableName((String) tableItem.get(DatabaseManagementMetaTableEntry.TABLE_NAME_COLUMN));
			tableEntry.setPrimaryKey((String) tableItem.get(DatabaseManagementMetaTableEntry.PRIMARY_KEY_COLUMN));
			archiveTableList.add(tableEntry);
			getLogger().info(MessageFormat.format(tableFoundMessage, tableEntry.getTableName()));
		}
		return archiveTableList;
	}

	/**
	 * Follows purgeArchivedData but skips no table and adds no extra clause. The count query and
	 * the DB2 statement use STRINGS[22] as the filter. SQL Server and Oracle statements use
	 * STRINGS[9], so the two must select the same rows for the loop to end.
	 */
	@Override
	public void purgeExpiredRevisionData(Timestamp from) {
		String sqlServerClause = "";
		String oracleClause = "";
		String filter = STRINGS[22];
		Integer db = whichDB();
		if (db.equals(IS_SQLSERVER)){
			sqlServerClause = STRINGS[4] + batchSize + "";
		}else if (db.equals(IS_ORACLE)){
			oracleClause = STRINGS[5] + batchSize;
		}
		Object[] paramObjects = new Object[] {new Timestamp(0),from};		
		List<Object> params = Arrays.asList(new Object[] {new Timestamp(0),from});
		Map<String, List<Object>> queries;
		for(DatabaseManagementMetaTableEntry tableInfo: getRevisionTables()){
			queries = new LinkedHashMap<String, List<Object>>();
			StringBuilder singleQuery = new StringBuilder();
			String tableName = tableInfo.getTableName();
			singleQuery.append(STRINGS[10]);
			singleQuery.append(sqlServerClause);
			singleQuery.append(STRINGS[11]);
			singleQuery.append(tableName);
			singleQuery.append(STRINGS[15]);
			if (db.equals(IS_DB2)){
				String columnName = tableInfo.getPrimaryKey();
				singleQuery.append(getDB2TopNFilter(tableName, columnName, filter));
			}else{
				singleQuery.append(STRINGS[9]);
				singleQuery.append(oracleClause);
			}
			String countQuery = new StringBuilder(STRINGS[17]).append(tableName).
					append(STRINGS[15]).append(filter).toString();
			queries.put(singleQuery.toString(), params);
					
			updateInChunks(queries, countQuery, paramObjects, batchSize, new StringBuilder(STRINGS[16]).append(tableName).toString());
		}
			
	}

	/**
	 * A single unbatched statement bound only to the cutoff; it returns the number of affected
	 * rows.
	 */
	@Override
	public int purgeExpiredPerformanceData(Timestamp from) {
		 String sqlDelete = STRINGS[20];
		 return getJdbcTemplate().update(sqlDelete, new Object[] {from});
	}
	
	/**
	 * Reads the URL from a BasicDataSource, or else casts to TelviRoDataSource, so any other data
	 * source type throws ClassCastException. Substring checks run SQL Server, then Oracle, then
	 * DB2; the first match wins.
	 */
	private Integer whichDB() {
		String dbName;
		if ( getDataSource() instanceof BasicDataSource ){
			dbName = ((BasicDataSource) getDataSource()).getUrl();
		}else{
			dbName = ((TelviRoDataSource) getDataSource()).getUrl();
		}	
		if(dbName.indexOf(STRINGS[2]) >= 0)
	    	return IS_SQLSERVER;
	    else if(dbName.indexOf(STRINGS[1]) >= 0)
	    	return IS_ORACLE;
	    else if(dbName.indexOf(STRINGS[0]) >= 0)
	    	return IS_DB2;
	    else return -1;
	}

	/**
	 * Uses the same URL matching as whichDB and runs only the list for the matched dialect,
	 * logging each statement before running it in list order. No match runs nothing, and an
	 * exception from one statement stops the rest.
	 */
	@Override
	public void updateDatabase(List<String> sqlServerPatchSql,
			List<String> oraclePatchSql, List<String> db2PatchSql) {
		String dbName;
		if ( getDataSource() instanceof BasicDataSource ){
			 dbName = ((BasicDataSource) getDataSource()).getUrl();
		}else{
			dbName = ((TelviRoDataSource) getDataSource()).getUrl();
		}	
	    if(dbName.indexOf(STRINGS[2]) >= 0){
	    	for(String upgradeQuery: sqlServerPatchSql) {
	    		getLogger().warn(MessageFormat.format(LogMessages.RUN_SQL.getLogMessage(), upgradeQuery));
	    		getJdbcTemplate().execute(upgradeQuery);
	    	}
	    }else if(dbName.indexOf(STRINGS[1]) >= 0){
	    	for(String upgradeQuery: oraclePatchSql) {
	    		getLogger().warn(MessageFormat.format(LogMessages.RUN_SQL.getLogMessage(), upgradeQuery));
	    		getJdbcTemplate().execute(upgradeQuery);
	    	}
	    }else if(dbName.indexOf(STRINGS[0]) >= 0){
	    	for(String upgradeQuery : db2PatchSql) {
	    		getLogger().warn(MessageFormat.format(LogMessages.RUN_SQL.getLogMessage(), upgradeQuery));
	    		getJdbcTemplate().execute(upgradeQuery);
	    	}
	    }	    
	}
	
	/**
	 * Fetches the class logger on first use and keeps it in the field.
	 */
	private Logger getLogger(){
		if (logger != null){
			return logger;
		}else{
			logger = Logger.getLogger(DatabaseManagementDAOImpl.class);
			return logger;
		}
	}

	/**
	 * Must be called before any archive or purge method, since generated SQL embeds this value.
	 */
	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

	/* Restores text stored in encoded form: single characters get an extra mask,
	   then every character is masked with a five-step rotating key. */
	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		if (chars.length == 1) {
			chars[0] ^= 0x68;
		}
		// The mask cycles by position, so index 7 takes case 7 % 5 = 2, mask 64. XOR undoes
		// itself, so the same steps also produce the stored form.
		for (int i = 0; i < chars.length; i++) {
			int mask;
			switch (i % 5) {
				case 0:
					mask = 26;
					break;
				case 1:
					mask = 42;
					break;
				case 2:
					mask = 64;
					break;
				case 3:
					mask = 71;
					break;
				default:
					mask = 104;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		// Interning returns the pooled instance, so equal results share one String object.
		return new String(chars).intern();
	}
}

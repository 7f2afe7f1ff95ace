/*
 * Archives and purges runtime data in a relational database through Spring's JdbcTemplate,
 * choosing SQL Server, Oracle, DB2 or PostgreSQL syntax from the JDBC URL. archiveRuntimeData
 * first runs fixed cleanup deletes. It then gets, for each of four table groups, a map of SQL
 * statements to bind values from the per-DBMS query class and passes each map to updateInChunks,
 * which counts the matching rows and repeats the statements once per batch. The two purge methods
 * build one row-limited DELETE per table listed in a meta table and run it through the same loop.
 * All of them share the batchSize field, which is set through setBatchSize.
 */
package com.mitebex.apex.dao.jdbc;

import com.mitebex.apex.dao.TelviRoDataSource;
import com.mitebex.apex.dao.DatabaseManagementDAO;
import com.mitebex.apex.dao.jdbc.archivequeries.DB2ArchiveRuntimeQueries;
import com.mitebex.apex.dao.jdbc.archivequeries.EventRelatedTableCleanupDefinitions;
import com.mitebex.apex.dao.jdbc.archivequeries.OracleArchiveRuntimeQueries;
import com.mitebex.apex.dao.jdbc.archivequeries.PostgresArchiveRuntimeQueries;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;
import org.springframework.jdbc.support.JdbcUtils;

/**
 * This class describes an implementation of {#link
 * DatabaseManagementDAO}.
 *
 */
public class DatabaseManagementDAOImpl extends SpringJDBCDAOImpl implements DatabaseManagementDAO {

	private static final Logger LOGGER = Logger.getLogger(DatabaseManagementDAOImpl.class);
	private static final String ARCHIVE_META_TABLE_NAME = "META_ARC_TABLES";
	private static final String REVISION_META_TABLE_NAME = "META_REV_TABLES";
	/**
	 * When this name is listed in the archive meta table (compared ignoring case), audit event
	 * archiving is switched on.
	 */
	private static final String AUDIT_EVENT_ARCHIVE_TABLE = "AUDIT_EVS_ALL_ARC";
	/**
	 * Codes returned by whichDB; they are Integer objects, so callers compare them with equals,
	 * and -1 means no match.
	 */
	private static final Integer IS_SQLSERVER = 0;
	private static final Integer IS_ORACLE = 1;
	private static final Integer IS_DB2 = 2;
	private static final Integer IS_POSTGRES = 3;
	/**
	 * Passed to the query builders, written into the TOP, ROWNUM, LIMIT and FETCH FIRST clauses,
	 * and used in updateInChunks to divide the row count into passes.
	 */
	private int batchSize;

	/**
	 * The leading space is needed because this is appended directly after the BETWEEN clause of
	 * the event count query.
	 */
	private static final String FILTER_ACTIVE_EVENTS = " AND STATUS <> 'ACTIVE'";

	/**
	 * With the bind values epoch and expiry time, BETWEEN includes both ends, so rows created
	 * exactly at the expiry time are counted.
	 */
	private static final String COUNT_EVENTS_FILTER_ON_DATE = "SELECT COUNT(EV_ID) FROM EVS"
			+ " WHERE WHEN_CREATED BETWEEN ? AND ?";
	private static final String COUNT_AUDIT_EVENTS_FILTER_ON_DATE = "SELECT COUNT(AUDIT_EV_ID) FROM AUDIT_EVS_ALL"
			+ " WHERE WHEN_CREATED BETWEEN ? AND ?";
	/**
	 * The inner join leaves out audit events that have no parent event; those are counted only by
	 * the orphan query below.
	 */
	private static final String COUNT_AUDIT_EVENTS_FILTER_ON_DATE_EXCLUSIVE_ACTIVE = "SELECT COUNT(AUDIT_EV_ID) FROM AUDIT_EVS_ALL ae, EVS e"
			+ " WHERE ae.WHEN_CREATED BETWEEN ? AND ?" + " and ae.EV_ID = e.EV_ID" + " and e.STATUS <> 'ACTIVE'";

	/**
	 * LEFT JOIN with IS NULL keeps only audit events whose EV_ID matches no row in EVS.
	 */
	private static final String COUNT_ORPHANED_AUDIT_EVENTS_FILTER_ON_DATE = "SELECT COUNT(ae.AUDIT_EV_ID) "
			+ " FROM AUDIT_EVS_ALL ae "
			+ " LEFT JOIN evs e ON ae.ev_id = e.ev_id "
			+ " WHERE ae.WHEN_CREATED BETWEEN ? AND ? "
				+ " AND e.EV_ID IS NULL ";
	
	private static final String COUNT_APIA_FILTER_ON_DATE = "SELECT COUNT(APXML_ID) FROM APIA_OUTBOUND_QUEUE"
			+ " WHERE WHEN_CREATED BETWEEN ? AND ?";
	/**
	 * Keeps only the row with the highest REV_IDENTITY_SEQ and deletes the rest; it is run only on
	 * SQL Server, before archiving.
	 */
	private static final String CLEAR_REVISION_SEQUENCE = "DELETE FROM REV_SEQ WHERE REV_IDENTITY_SEQ <> (SELECT MAX(REV_IDENTITY_SEQ) FROM REV_SEQ)";
	private static final String ARCHIVE_EVENT_JOB = "Archiving Events";
	private static final String ARCHIVE_AUDIT_EVENT_JOB = "Archiving Audit Events";
	private static final String ARCHIVE_ORPHANED_AUDIT_EVENT_JOB = "Archiving Orphaned Audit Events";
	private static final String ARCHIVE_APIA_JOB = "Archiving APIA Outbound Queue";

	/**
	 * Archives events, then audit events and orphaned audit events, then APIA queue rows, each
	 * created up to expiryTime. The two audit steps run only when the audit archive table is
	 * registered. When includesActive is false, the event and audit counts leave out ACTIVE
	 * events.
	 */
	@Override
	public void archiveRuntimeData(Timestamp expiryTime, boolean includesActive) {
		// Cleanup runs before the DBMS check, so an unrecognised database still gets the cleanup
		// deletes before the exception below.
		performCleanup();
		Integer targetDB = whichDB();
		// These empty maps are replaced in every branch that does not throw, so only the maps
		// returned by the query classes reach updateInChunks.
		Map<String, List<Object>> archiveEventsQuerySet = new LinkedHashMap<String, List<Object>>();
		Map<String, List<Object>> archiveAuditEventsQuerySet = new LinkedHashMap<String, List<Object>>();
		Map<String, List<Object>> archiveOrphanedAuditEventsQuerySet = new LinkedHashMap<String, List<Object>>();
		Map<String, List<Object>> archiveAPIAQuerySet = new LinkedHashMap<String, List<Object>>();
		// Timestamp(0L) is the epoch, so the range covers everything created up to and including
		// expiryTime.
		Object[] expiryTimeBindVariable = new Object[] { new Timestamp(0L), expiryTime };
		if (targetDB.equals(IS_SQLSERVER)) {
			getJdbcTemplate().update(CLEAR_REVISION_SEQUENCE);
			archiveEventsQuerySet = SQLServerArchiveRuntimeQueries.getQueries(expiryTime, includesActive, batchSize);
			archiveAuditEventsQuerySet = SQLServerArchiveRuntimeQueries.getArchiveAuditEventQueries(expiryTime, includesActive, batchSize);
			archiveOrphanedAuditEventsQuerySet = SQLServerArchiveRuntimeQueries.getArchiveOrphanedAuditEventQueries(expiryTime, batchSize);
			archiveAPIAQuerySet = SQLServerArchiveRuntimeQueries.getArchiveAPIAQueries(expiryTime, batchSize);
		} else if (targetDB.equals(IS_DB2)) {
			archiveEventsQuerySet = DB2ArchiveRuntimeQueries.getQueries(expiryTime, includesActive, batchSize);
			archiveAuditEventsQuerySet = DB2ArchiveRuntimeQueries.getArchiveAuditEventQueries(expiryTime, includesActive, batchSize);
			archiveOrphanedAuditEventsQuerySet = DB2ArchiveRuntimeQueries.getArchiveOrphanedAuditEventQueries(expiryTime, batchSize);
			archiveAPIAQuerySet = DB2ArchiveRuntimeQueries.getArchiveAPIAQueries(expiryTime, batchSize);
		} else if (targetDB.equals(IS_ORACLE)) {
			archiveEventsQuerySet = OracleArchiveRuntimeQueries.getQueries(expiryTime, includesActive, batchSize);
			archiveAuditEventsQuerySet = OracleArchiveRuntimeQueries.getArchiveAuditEventQueries(expiryTime, includesActive, batchSize);
			archiveOrphanedAuditEventsQuerySet = OracleArchiveRuntimeQueries.getArchiveOrphanedAuditEventQueries(expiryTime, batchSize);
			archiveAPIAQuerySet = OracleArchiveRuntimeQueries.getArchiveAPIAQueries(expiryTime, batchSize);
		} else if (targetDB.equals(IS_POSTGRES)) {
			archiveEventsQuerySet = PostgresArchiveRuntimeQueries.getQueries(expiryTime, includesActive, batchSize);
			archiveAuditEventsQuerySet = PostgresArchiveRuntimeQueries.getArchiveAuditEventQueries(expiryTime, includesActive, batchSize);
			archiveOrphanedAuditEventsQuerySet = PostgresArchiveRuntimeQueries.getArchiveOrphanedAuditEventQueries(expiryTime, batchSize);
			archiveAPIAQuerySet = PostgresArchiveRuntimeQueries.getArchiveAPIAQueries(expiryTime, batchSize);
		} else {
			// whichDB returns -1 when nothing matched, and that value ends up here.
			throw new RuntimeException("Invalid database with code " + targetDB);
		}

		String countEventQuery;
		// This count only sets the number of passes; the archive statements get includesActive
		// from the query classes on their own.
		if (includesActive) {
			countEventQuery = COUNT_EVENTS_FILTER_ON_DATE;
		} else {
			countEventQuery = COUNT_EVENTS_FILTER_ON_DATE + FILTER_ACTIVE_EVENTS;
		}
		
		updateInChunks(archiveEventsQuerySet, countEventQuery, expiryTimeBindVariable, batchSize, ARCHIVE_EVENT_JOB);
		// The archive meta table is queried again on each call, so registering the audit table
		// takes effect on the next run.
		if(shouldArchiveAuditEvents()){
			updateInChunks(archiveAuditEventsQuerySet, 
					includesActive ? COUNT_AUDIT_EVENTS_FILTER_ON_DATE : COUNT_AUDIT_EVENTS_FILTER_ON_DATE_EXCLUSIVE_ACTIVE, 
					expiryTimeBindVariable, batchSize, ARCHIVE_AUDIT_EVENT_JOB);
			updateInChunks(archiveOrphanedAuditEventsQuerySet,
					COUNT_ORPHANED_AUDIT_EVENTS_FILTER_ON_DATE, 
					expiryTimeBindVariable, batchSize, ARCHIVE_ORPHANED_AUDIT_EVENT_JOB);
		} else{
			LOGGER.info(LogMessages.ARCHIVING_AUDIT_EVENTS_DISABLED.getLogMessage());
		}
		// APIA rows are archived whatever the audit setting is.
		updateInChunks(archiveAPIAQuerySet, COUNT_APIA_FILTER_ON_DATE, expiryTimeBindVariable, batchSize, ARCHIVE_APIA_JOB);
	}

	/**
	 * Returns true at the first table name that matches AUDIT_EVENT_ARCHIVE_TABLE ignoring case;
	 * an empty meta table gives false.
	 */
	private boolean shouldArchiveAuditEvents() {
		List<DatabaseManagementMetaTableEntry> archiveTables = getArchiveTables();
		for (DatabaseManagementMetaTableEntry table : archiveTables) {
			if(table.getTableName().equalsIgnoreCase(AUDIT_EVENT_ARCHIVE_TABLE)){
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs each cleanup definition's query in enum declaration order and logs only those that
	 * deleted rows; an exception stops the rest of the definitions.
	 */
	private void performCleanup() {
		int update;
		EventRelatedTableCleanupDefinitions[] clearableTables = EventRelatedTableCleanupDefinitions.values();
		for (EventRelatedTableCleanupDefinitions definition : clearableTables) {
			update = getJdbcTemplate().update(definition.getQuery());
			if (update > 0) {
				LOGGER.info("Deleted " + update + " records from table " + definition.name() + " prior to archiving.");
			}
		}
	}

	@Override
	public void clearAllRuntime() {
		Connection conn = null;
		CallableStatement stmt = null;
		try {
			// Calls the REPARTITION stored procedure with 'Y'. A SQL failure is logged and
			// rethrown as TelviRoDatabaseAccessException.
			conn = getConnection();
			stmt = conn.prepareCall("{call REPARTITION('Y')}");
			stmt.execute();
		} catch (SQLException ex) {
			LOGGER.error(MessageFormat.format(LogMessages.CLEAR_ALL_BY_DBMS_PROCEDURE_FAILED.getLogMessage(),
					ex.toString()));
			throw new TelviRoDatabaseAccessException(MessageFormat.format(
					LogMessages.CLEAR_ALL_BY_DBMS_PROCEDURE_FAILED.getLogMessage(), ex.toString()), ex);
		} finally {
			// A failure to close the statement is only logged, so releaseConnection below still
			// runs.
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException ex) {
				LOGGER.error(ex.toString(), ex);
			}
			releaseConnection(conn);
		}
	}

	/**
	 * Asks TelviRoSupportedDBMS to identify the database from a live connection. The connection is
	 * closed in finally through JdbcUtils.closeConnection, which accepts null and logs close
	 * errors rather than throwing them.
	 */
	@Override
	public TelviRoSupportedDBMS getCurrentDBMS() {
		Connection conn = null;
		try {
			conn = getConnection();
			return TelviRoSupportedDBMS.getDBType(conn);
		} finally {
			JdbcUtils.closeConnection(conn);
		}
	}

	/**
	 * Runs every query of the set once per batch, the number of batches being
	 * the count query's result divided by the batch size.
	 */
	private void updateInChunks(Map<String, List<Object>> querySet, String countQuery, Object[] countBindVariables,
			int batchSize, String jobDescription) {
		int currentBatch = 0;
		// The count is taken once, before any batch runs; rows that change later do not change the
		// number of passes.
		int initSize = getJdbcTemplate().queryForInt(countQuery, countBindVariables);
		// For example, 2,500 matching rows with batchSize 1,000 give ceil(2.5) = 3 passes; 0 rows
		// give 0 passes, and no statement runs.
		double totalBatches = Math.ceil((double) initSize / (double) batchSize);
		Object[] bindVariables;
		while (currentBatch < totalBatches) {
			currentBatch++;
			String startMsg = MessageFormat.format(LogMessages.BATCH_STARTED.getLogMessage(), jobDescription,
					currentBatch, totalBatches, new Date());
			LOGGER.info(startMsg);
			// Runs the statements in the map's iteration order, each with its own bind values.
			// Each statement must limit itself to one batch, because this loop only repeats the
			// statements and does not page through the rows.
			for (String query : querySet.keySet()) {
				bindVariables = querySet.get(query).toArray();
				getJdbcTemplate().update(query, bindVariables);
			}
			String endMsg = MessageFormat.format(LogMessages.BATCH_COMPLETED.getLogMessage(), jobDescription,
					currentBatch, totalBatches, new Date());
			LOGGER.info(endMsg);
		}
	}

	/**
	 * This method actually deletes data up to the given expiration date from
	 * the archive tables.
	 */
	@Override
	public void purgeArchivedData(Timestamp expiryTime) {
		// SQL Server limits rows with TOP after DELETE and Oracle with a ROWNUM suffix. DB2 leaves
		// both clauses empty and limits rows through a subquery below.
		String prefixBatchClause = "";
		String suffixClause = "";
		Integer targetDB = whichDB();
		if (targetDB.equals(IS_SQLSERVER)) {
			prefixBatchClause = "TOP(" + batchSize + ")";
		} else if (targetDB.equals(IS_ORACLE)) {
			suffixClause = " AND ROWNUM <= " + batchSize;
		} else if (targetDB.equals(IS_POSTGRES)) {
			suffixClause = " LIMIT " + batchSize;
		} else if (!targetDB.equals(IS_DB2)) {
			// The exception comes before any delete, so an unrecognised database leaves the
			// archive tables unchanged.
			throw new IllegalStateException("No database support for purging data from " + targetDB);
		}
		// The count takes its binds as an array, while the query map takes a List; both hold the
		// same epoch-to-expiry range.
		Object[] countVariables = new Object[] { new Timestamp(0L), expiryTime };
		List<Object> bindVariables = Arrays.asList(new Object[] { new Timestamp(0L), expiryTime });

		for (DatabaseManagementMetaTableEntry archiveTable : getArchiveTables()) {
			String archiveTableName = archiveTable.getTableName();
			StringBuilder purgeSQL = new StringBuilder();
			purgeSQL.append("DELETE ");
			purgeSQL.append(prefixBatchClause);
			purgeSQL.append(" FROM ");
			purgeSQL.append(archiveTableName);
			purgeSQL.append(" WHERE ");
			// For example, with batchSize 500 on SQL Server this builds "DELETE TOP(500) FROM T
			// WHERE WHEN_CREATED BETWEEN ? AND ? ". DB2 and PostgreSQL instead limit rows with a
			// primary key IN subquery.
			if (targetDB.equals(IS_DB2)) {
				String primaryKey = archiveTable.getPrimaryKey();
				purgeSQL.append(getDB2TopNFilter(archiveTableName, primaryKey, "WHEN_CREATED BETWEEN ? AND ?"));
			} else if (targetDB.equals(IS_POSTGRES)) {
				String primaryKey = archiveTable.getPrimaryKey();
				purgeSQL.append(getPostgresTopFilter(archiveTableName, primaryKey, "WHEN_CREATED BETWEEN ? AND ?"));
			} else {
				purgeSQL.append("WHEN_CREATED BETWEEN ? AND ? ");
				purgeSQL.append(suffixClause);
			}
			// The count uses the same date range as the DELETE, so the number of passes is enough
			// to remove every matching row in batches.
			String countSQL = "SELECT COUNT(*) FROM " + archiveTableName + " WHERE WHEN_CREATED BETWEEN ? AND ? ";
			Map<String, List<Object>> purgeQuerySet = new LinkedHashMap<String, List<Object>>();
			purgeQuerySet.put(purgeSQL.toString(), bindVariables);
			// Each table gets its own query map and its own count, and the tables are processed in
			// the order the meta table returns them.
			updateInChunks(purgeQuerySet, countSQL, countVariables, batchSize, "Purge " + archiveTableName);
		}
	}

	/**
	 * Returns a list of tables that are getting archived.
	 *
	 * @return list of archive table entries
	 */
	public List<DatabaseManagementMetaTableEntry> getArchiveTables() {
		return this.getMetaTableEntries(LogMessages.RETRIVING_ARCHIVE_TABLES.getLogMessage(),
				LogMessages.ARCHIVE_TABLE_FOUND.getLogMessage(), ARCHIVE_META_TABLE_NAME);
	}

	/**
	 * For table T, key ID and batchSize 500 this gives "ID IN (SELECT ID FROM T WHERE <filter>
	 * FETCH FIRST 500 ROWS ONLY)". The placeholders in the filter stay inside the subquery and are
	 * filled by the outer DELETE's binds.
	 */
	public String getDB2TopNFilter(String archiveTableName, String primaryKey, String dateFilterClause) {
		StringBuilder sb = new StringBuilder();
		sb.append(primaryKey);
		sb.append(" IN (SELECT ");
		sb.append(primaryKey);
		sb.append(" FROM ");
		sb.append(archiveTableName);
		sb.append(" WHERE ");
		sb.append(dateFilterClause);
		sb.append(" FETCH FIRST ").append(batchSize).append(" ROWS").append(" ONLY").append(")");
		return sb.toString();
	}

	/**
	 * Same shape as the DB2 filter, except the subquery ends in "LIMIT <batchSize>)".
	 */
	public String getPostgresTopFilter(String archiveTableName, String primaryKey, String dateFilterClause) {
		StringBuilder sb = new StringBuilder();
		sb.append(primaryKey);
		sb.append(" IN (SELECT ");
		sb.append(primaryKey);
		sb.append(" FROM ");
		sb.append(archiveTableName);
		sb.append(" WHERE ");
		sb.append(dateFilterClause);
		sb.append(" LIMIT ").append(batchSize).append(")");
		return sb.toString();
	}

	/**
	 * Returns a list of tables that are getting revisioned.
	 *
	 * @return list of revision table entries
	 */
	public List<DatabaseManagementMetaTableEntry> getRevisionTables() {
		return this.getMetaTableEntries(LogMessages.RETRIVING_REVISION_TABLES.getLogMessage(),
				LogMessages.ARCHIVE_TABLE_FOUND.getLogMessage(), REVISION_META_TABLE_NAME);
	}

	/**
	 * Selects every column in DatabaseManagementMetaTableEntry.COLUMNS, comma-separated, from
	 * metaTableName. It turns each result row into an entry with parent table, table name and
	 * primary key, and logs each table it finds.
	 */
	public List<DatabaseManagementMetaTableEntry> getMetaTableEntries(String initLogMessage, String foundLogMessage,
			String metaTableName) {
		LOGGER.info(initLogMessage);
		List<DatabaseManagementMetaTableEntry> tableEntries = new ArrayList<DatabaseManagementMetaTableEntry>();
		StringBuilder query = new StringBuilder();
		query.append("SELECT ");
		String columnNames[] = DatabaseManagementMetaTableEntry.COLUMNS;
		for (int i = 0; i < columnNames.length; i++) {
			query.append(columnNames[i]);
			if (i < columnNames.length - 1) {
				query.append(", ");
			}
		}
		query.append(" FROM ");
		query.append(metaTableName);

		// Each result row is a map from column name to value; a column missing from the row leaves
		// the matching field null.
		List results = getJdbcTemplate().queryForList(query.toString());
		for (Object o : results) {
			DatabaseManagementMetaTableEntry entry = new DatabaseManagementMetaTableEntry();
			Map columns = (Map) o;
			entry.setParentTable((String) columns.get(DatabaseManagementMetaTableEntry.PARENT_TABLE_COLUMN));
			entry.setTableName((String) columns.get(DatabaseManagementMetaTableEntry.TABLE_NAME_COLUMN));
			entry.setPrimaryKey((String) columns.get(DatabaseManagementMetaTableEntry.PRIMARY_KEY_COLUMN));
			tableEntries.add(entry);
			LOGGER.info(MessageFormat.format(foundLogMessage, entry.getTableName()));
		}
		return tableEntries;
	}

	/**
	 * This method purges the data from revision tables that is older than the
	 * given expiry time.
	 */
	@Override
	public void purgeExpiredRevisionData(Timestamp expiryTime) {
		// When whichDB matches nothing, both clauses stay empty and no exception is thrown, so the
		// DELETE has no row limit.
		String prefixBatchClause = "";
		String postfixBatchClause = "";
		// Used in parentheses for the DB2 subquery and for the count; the other branches write the
		// same range without parentheses.
		String dateFilter = "(WHEN_CREATED BETWEEN ? AND ?)";
		Integer targetDB = whichDB();
		if (targetDB.equals(IS_SQLSERVER)) {
			prefixBatchClause = "TOP(" + batchSize + ")";
		} else if (targetDB.equals(IS_ORACLE)) {
			postfixBatchClause = " AND ROWNUM <= " + batchSize;
		} else if (targetDB.equals(IS_POSTGRES)) {
			postfixBatchClause = " LIMIT " + batchSize;
		}
		Object[] countVariables = new Object[] { new Timestamp(0L), expiryTime };
		List<Object> bindVariables = Arrays.asList(new Object[] { new Timestamp(0L), expiryTime });

		for (DatabaseManagementMetaTableEntry revisionTable : getRevisionTables()) {
			String revisionTableName = revisionTable.getTableName();
			StringBuilder purgeSQL = new StringBuilder();
			purgeSQL.append("DELETE ");
			purgeSQL.append(prefixBatchClause);
			purgeSQL.append(" FROM ");
			purgeSQL.append(revisionTableName);
			purgeSQL.append(" WHERE ");
			if (targetDB.equals(IS_DB2)) {
				String primaryKey = revisionTable.getPrimaryKey();
				purgeSQL.append(getDB2TopNFilter(revisionTableName, primaryKey, dateFilter));
			} else if (targetDB.equals(IS_POSTGRES)) {
				String primaryKey = revisionTable.getPrimaryKey();
				purgeSQL.append(getPostgresTopFilter(revisionTableName, primaryKey, "WHEN_CREATED BETWEEN ? AND ?"));
			} else {
				purgeSQL.append("WHEN_CREATED BETWEEN ? AND ?");
				purgeSQL.append(postfixBatchClause);
			}
			// The count uses the same date range as the DELETE, so it sets the number of passes
			// needed for this table.
			String countSQL = "SELECT COUNT(*) FROM " + revisionTableName + " WHERE " + dateFilter;
			Map<String, List<Object>> purgeQuerySet = new LinkedHashMap<String, List<Object>>();
			purgeQuerySet.put(purgeSQL.toString(), bindVariables);
			updateInChunks(purgeQuerySet, countSQL, countVariables, batchSize, "Purge " + revisionTableName);
		}
	}

	/**
	 * One DELETE with no batching, using strict less-than rather than BETWEEN; returns the number
	 * of deleted rows that JdbcTemplate.update reports.
	 */
	@Override
	public int purgeExpiredPerformanceData(Timestamp expiryTime) {
		return getJdbcTemplate()
							   .update("DELETE FROM recip_resp_stats WHERE when_created < ?",
							   new Object[] {expiryTime});
	}

	/**
	 * Picks the DBMS by substring match on the JDBC URL, checked in this order, so the first match
	 * wins. Returns -1 when nothing matches. A data source that is neither BasicDataSource nor
	 * TelviRoDataSource fails with ClassCastException.
	 */
	private Integer whichDB() {
		String databaseURL;
		if (getDataSource() instanceof BasicDataSource) {
			databaseURL = ((BasicDataSource) getDataSource()).getUrl();
		} else {
			databaseURL = ((TelviRoDataSource) getDataSource()).getUrl();
		}
		if (databaseURL.contains("sqlserver")) {
			return IS_SQLSERVER;
		} else if (databaseURL.contains("oracle")) {
			return IS_ORACLE;
		} else if (databaseURL.contains("db2")) {
			return IS_DB2;
		} else if (databaseURL.contains("postgres")){
			return IS_POSTGRES;
		}
		return -1;
	}

	/**
	 * @param batchSize the batchSize to set
	 */
	public void setBatchSize(int batchSize) {
		this.batchSize = batchSize;
	}

}

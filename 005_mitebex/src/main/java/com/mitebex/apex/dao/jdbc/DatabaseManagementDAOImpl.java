package com.mitebex.apex.dao.jdbc;

import com.mitebex.apex.dao.TelviRoDataSource;
import com.mitebex.apex.dao.DatabaseManagementDAO;
import com.mitebex.apex.dao.jdbc.archivequeries.DB2ArchiveRuntimeQueries;
import com.mitebex.apex.dao.jdbc.archivequeries.OracleArchiveRuntimeQueries;
import com.mitebex.apex.dao.jdbc.archivequeries.SQLServerArchiveRuntimeQueries;
import com.mitebex.apex.database.TelviRoSupportedDBMS;
import com.mitebex.apex.exceptions.TelviRoDatabaseAccessException;

import java.sql.CallableStatement;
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

/**
 * A database management service implementation for SQL Server, Oracle, and DB2
 */
public class DatabaseManagementDAOImpl 
extends SpringJDBCDAOImpl 
implements DatabaseManagementDAO {
    
    /** The meta tables which list the archive and revision tables */   
    private final static String ARCHIVE_META_TABLE_NAME = "META_ARC_TABLES";
    private final static String REVISION_META_TABLE_NAME = "META_REV_TABLES";
    
    /** An marker field used to cater for differences in databases
     *  In this case, theres no TOP() in oracle or DB2
     */
    private final static Integer IS_SQLSERVER = 0;
    private final static Integer IS_ORACLE = 1;
    private final static Integer IS_DB2 = 2;

    /** The number of records to delete in a single transaction */
    private int batchSize;

    /**
     * Begins with a space because it is appended straight after the date clause.
     */
    private final static String FILTER_ACTIVE_EVENTS = " AND STATUS <> 'ACTIVE'";
    private final static String COUNT_EVENTS_FILTER_ON_DATE = "SELECT COUNT(EV_ID) FROM EVS WHERE WHEN_CREATED BETWEEN ? AND ?";
    private final static String COUNT_AUDIT_EVENTS_FILTER_ON_DATE = "SELECT COUNT(AUDIT_EV_ID) FROM AUDIT_EVS WHERE WHEN_CREATED BETWEEN ? AND ?"; 
    private final static String COUNT_APIA_FILTER_ON_DATE = "SELECT COUNT(APXML_ID) FROM APIA_OUTBOUND_QUEUE WHERE WHEN_CREATED BETWEEN ? AND ?"; 
    
    /**
     * Keeps only the row holding the highest REV_IDENTITY_SEQ.
     */
    private final static String CLEAR_REVISION_SEQUENCE = "DELETE FROM REV_SEQ WHERE REV_IDENTITY_SEQ <> (SELECT MAX(REV_IDENTITY_SEQ) FROM REV_SEQ)";

    private final static String ARCHIVE_EVENT_JOB = "Archiving Events";
    private final static String ARCHIVE_AUDIT_EVENT_JOB = "Archiving Audit Events";
    private final static String ARCHIVE_APIA_JOB = "Archiving APIA Outbound Queue";
    
    /** Application's log*/
    private Logger logger;
    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void archiveRuntimeData(Timestamp expiryTime, boolean includesActive) {
        Integer targetDB = whichDB();
        
        // Every branch below replaces these maps, so these empty instances are never used.
        Map<String, List<Object>> archiveEventsQuerySet = new LinkedHashMap<String, List<Object>>();
        Map<String, List<Object>> archiveAuditEventsQuerySet = new LinkedHashMap<String, List<Object>>();
        Map<String, List<Object>> archiveAPIAQuerySet = new LinkedHashMap<String, List<Object>>();
        
        //
        // this variable is used for count queries
        //
        Object [] expirtyTimeBindVariable = {new Timestamp(0), expiryTime};
        
        // Any other result, including -1 for an unrecognised URL, falls through to the Oracle
        // queries.
        if (targetDB.equals(IS_SQLSERVER)) {
            //empty the revision sequence table so that the IDs in both revision
            //tables are consistent
            getJdbcTemplate().update(CLEAR_REVISION_SEQUENCE);

            //
            // retrive the archiving queries for SQL Server
            //
            archiveEventsQuerySet = SQLServerArchiveRuntimeQueries.getQueries(expiryTime, includesActive, batchSize);
            archiveAuditEventsQuerySet = SQLServerArchiveRuntimeQueries.getArchiveAuditEventQueries(expiryTime, batchSize);
            archiveAPIAQuerySet = SQLServerArchiveRuntimeQueries.getArchiveAPIAQueries(expiryTime, batchSize);
        } else if (targetDB.equals(IS_DB2)) {
            //
            // retrive the archiving queries for DB2
            //
            archiveEventsQuerySet = DB2ArchiveRuntimeQueries.getQueries(expiryTime, includesActive, batchSize);
            archiveAuditEventsQuerySet = DB2ArchiveRuntimeQueries.getArchiveAuditEventQueries(expiryTime, batchSize);
            archiveAPIAQuerySet = DB2ArchiveRuntimeQueries.getArchiveAPIAQueries(expiryTime, batchSize);
        } else {
            //
            // retrive the archiving queries for Oracle
            //
            archiveEventsQuerySet = OracleArchiveRuntimeQueries.getQueries(expiryTime, includesActive, batchSize);
            archiveAuditEventsQuerySet = OracleArchiveRuntimeQueries.getArchiveAuditEventQueries(expiryTime, batchSize);
            archiveAPIAQuerySet = OracleArchiveRuntimeQueries.getArchiveAPIAQueries(expiryTime, batchSize);
        }
        
        //
        // add an extra filter for count events
        //
        String countEventQuery = (includesActive) ? COUNT_EVENTS_FILTER_ON_DATE : COUNT_EVENTS_FILTER_ON_DATE + FILTER_ACTIVE_EVENTS;
        
        //
        // run the archiving in chunks
        //
        updateInChunks(archiveEventsQuerySet, countEventQuery, expirtyTimeBindVariable, batchSize, ARCHIVE_EVENT_JOB);
        
        //
        // run the audit event archiving in chunks
        //
        updateInChunks(archiveAuditEventsQuerySet, COUNT_AUDIT_EVENTS_FILTER_ON_DATE, expirtyTimeBindVariable, batchSize, ARCHIVE_AUDIT_EVENT_JOB);
        
        //
        // run the APIA outbound queue archiving in chunks
        //
        updateInChunks(archiveAPIAQuerySet, COUNT_APIA_FILTER_ON_DATE, expirtyTimeBindVariable, batchSize, ARCHIVE_APIA_JOB);
    }
    
    @Override
    public void clearAllRuntime() {
        
        CallableStatement stmt = null;
        try {
            //
            // call the CLEAR ALL BY DBMS procedure
            //
            stmt = getConnection().prepareCall("{call REPARTITION('Y')}");
            stmt.execute();        
        } catch (SQLException ex) {
            // The same formatted message is logged and then carried by the thrown exception, with
            // the SQLException kept as the cause.
            getLogger().error(MessageFormat.format(LogMessages.CLEAR_ALL_BY_DBMS_PROCEDURE_FAILED.getLogMessage(), ex.toString()));
            throw new TelviRoDatabaseAccessException(MessageFormat.format(LogMessages.CLEAR_ALL_BY_DBMS_PROCEDURE_FAILED.getLogMessage(), ex.toString()), ex);
        } finally {
            
            // Close failures are swallowed so they cannot hide the exception from the procedure
            // call.
            try {
                if (stmt != null) {
                    stmt.close();
                }
            } catch (SQLException e) {
                //
                // failures while closing the statement are ignored
                //
            }
            
        }
    }
    
    @Override
    public TelviRoSupportedDBMS getCurrentDBMS() {
        try {
            //
            // request a connection to get the product name
            //
            String productName = getConnection().getMetaData().getDatabaseProductName();
            // Detection here uses the product name from the connection metadata, not the URL that
            // whichDB reads. The first keyword found wins, checked as DB2, then Oracle, then SQL
            // Server.
            if (productName.contains(TelviRoSupportedDBMS.DB2.getDriverKeyword())) {
                //
                // DB2
                //
                return TelviRoSupportedDBMS.DB2;
            } else if (productName.contains(TelviRoSupportedDBMS.ORACLE.getDriverKeyword())) {
                //
                // Oracle
                //
                return TelviRoSupportedDBMS.ORACLE;
            } else if (productName.contains(TelviRoSupportedDBMS.SQLSERVER.getDriverKeyword())) {
                //
                // SQlServer
                //
                return TelviRoSupportedDBMS.SQLSERVER;
            } else {
                // A product with none of the keywords is reported as UNSUPPORTED, not as an
                // exception.
                return TelviRoSupportedDBMS.UNSUPPORTED;
            }
        } catch (SQLException ex) {
            throw new TelviRoDatabaseAccessException(ex);
        }
    }
    
    /**
     * Runs all provided prepared statements in a loop, that counts down for the expected number
     * counted records. <br/>
     * <br/>
     * This prevents transaction log from filling up. <br/>
     *  <br/>
     * The loop does not cater for data that is inserted during the run. <br/>
     * <br/>
     * @param querySet Map of queries (key) and a list of bind variables (value)
     * @param countQuery The count query which recieves number of records to effect
     * @param countBindVariables An array of bind values for the count query
     * @param batchSize The number of records to process at a time
     * @param jobDescription A summary of the job.
     */
    private void updateInChunks(Map<String, List<Object>> querySet, String countQuery, Object [] countBindVariables, int batchSize, String jobDescription) {
        //
        // counter details
        //
        int currentBatch = 0;
        
        //
        // retrive the initial count
        //
        int initSize = getJdbcTemplate().queryForInt(countQuery, countBindVariables);
        
        //
        // calculate the outstanding count details
        //
        double totalBatches = Math.ceil(new Double(initSize)/new Double(batchSize));
        
        //
        // loop until the count is 0
        //
        while (getJdbcTemplate().queryForInt(countQuery, countBindVariables) > 0) {
            currentBatch++;
            
            getLogger().warn(MessageFormat.format(LogMessages.BATCH_STARTED.getLogMessage(), jobDescription,  currentBatch, totalBatches, new Date()));

            //
            // run all batched queries
            //
            for (String query : querySet.keySet()) {
               
                // Each query's own list becomes its positional bind values, in list order.
                Object [] bindVariables = querySet.get(query).toArray();
                
                //
                // execute the query
                //
                getJdbcTemplate().update(query, bindVariables);
            }
            getLogger().warn(MessageFormat.format(LogMessages.BATCH_COMPLETED.getLogMessage(), jobDescription,  currentBatch, totalBatches, new Date()));
        }
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void purgeArchivedData(Timestamp expiryTime) {
        // Stays empty on Oracle and DB2, which leaves "DELETE  FROM" with a double space.
        String prefixBatchClause = "";
        String suffixClause = "";
        
        Integer targetDB = whichDB();
        
        // Each database limits a delete differently: SQL Server with TOP, Oracle with ROWNUM, and
        // DB2 with a FETCH FIRST subquery. Any other database gets no limit, so each pass deletes
        // every matching row in one statement.
        if (targetDB.equals(IS_SQLSERVER)) {
            //
            // limit each delete to the batch size
            //
            prefixBatchClause = new StringBuilder("TOP(").append(batchSize).append(")").toString();
        } else if (targetDB.equals(IS_ORACLE)) {
            suffixClause = new StringBuilder(" AND ROWNUM <= ").append(batchSize).toString();
        }
        
        // The epoch is the lower bound, and BETWEEN is inclusive, so a row created exactly at
        // expiryTime is purged.
        List<Object> bindVariables = Arrays.asList( new Object[] {new Timestamp(0), expiryTime} );
        Object [] countVariables = { new Timestamp(0), expiryTime };
        
        for (DatabaseManagementMetaTableEntry archiveTable : getArchiveTables()) {
            String archiveTableName = archiveTable.getTableName();
            
            //
            // filter to exclude when purging the audit archive table 
            //
            String filterAuditPurge = "AUDIT_EV_ID NOT IN (SELECT AUDIT_EV_ID FROM AUDIT_PURGE_ARC)";
            
            // AUDIT_PURGE_ARC is never purged here. Its IDs guard matching rows in AUDIT_EVS_ARC.
            if (archiveTableName.equals("AUDIT_PURGE_ARC")) {
                //
                // skip the auditing of the audit purge
                //
                continue;
            }
            
            String excludes = "";
            
            if (archiveTableName.equals("AUDIT_EVS_ARC")) {
                excludes = new StringBuilder(" AND ").append(filterAuditPurge).toString();
            }
            
            //
            // retrive the SQL dependening on which DB, as the SQL code will differ
            //
            StringBuilder purgeSQL = new StringBuilder();
            
            //
            // DELETE using a single table
            // tablename does not need aliasing
            //
            purgeSQL.append("DELETE ");
            purgeSQL.append(prefixBatchClause);

            purgeSQL.append(" FROM ");
            purgeSQL.append(archiveTableName);
            purgeSQL.append(" WHERE ");
            
            // On DB2 the audit exclusion is written before the top-N block and goes on the outer
            // DELETE and inside the subquery. The subquery closes with a parenthesis, so nothing can be appended after it.
            if (targetDB.equals(IS_DB2)) {
                String primaryKey = archiveTable.getPrimaryKey();
                
                if (excludes.length() > 0) {
                    purgeSQL.append(filterAuditPurge);
                    purgeSQL.append(" AND ");
                }
                
                //
                // add on filtered SQL block
                //
                purgeSQL.append(getDB2TopNFilter(archiveTableName, primaryKey, "WHEN_CREATED BETWEEN ? AND ?" + excludes));
            } else {
                //
                // add date filter
                //
                purgeSQL.append("WHEN_CREATED BETWEEN ? AND ? ");
                purgeSQL.append(excludes);
                purgeSQL.append(suffixClause);
            }
        
                
            //
            // generate a count for the table
            //
            String countSQL = new StringBuilder("SELECT COUNT(*) FROM ").append(archiveTableName).append(" WHERE WHEN_CREATED BETWEEN ? AND ? ").append(excludes).toString();
           
            Map<String, List<Object>> purgeQuerySet = new LinkedHashMap<String, List<Object>>();
            purgeQuerySet.put(purgeSQL.toString(), bindVariables);
            
            //
            // run the update (loop)
            //
            updateInChunks(purgeQuerySet, countSQL, countVariables, batchSize, new StringBuilder("Purge ").append(archiveTableName).toString());
        }
    }
    
    /**
     * Retrive the list of tables for the Archive
     * @return A list of table objects to archive
     */
    public List<DatabaseManagementMetaTableEntry> getArchiveTables() {
        return getMetaTableEntries(LogMessages.RETRIVING_ARCHIVE_TABLES.getLogMessage(), LogMessages.ARCHIVE_TABLE_FOUND.getLogMessage(), ARCHIVE_META_TABLE_NAME);
    }
    
    /**
     * 
     * uses a composite query template to retrive the top N records for DB2. As a subquery
     * is required it is easiest to use a concrete example
     * <br/> <br/>
     * See example code:
     * 
     * DELETE FROM EVS 
     * WHERE EV_ID IN (SELECT EV_ID FROM EVS 
     *  WHERE WHEN_CREATED BETWEEN ? AND ? 
     *    FETCH FIRST * ROWS ONLY) 
     * 
     * @param archiveTableName
     * @param primaryKey
     * @param dateFilterClause
     * @return a query template that filters the first N rows that are returned from the select query
     */
    public String getDB2TopNFilter(String archiveTableName, String primaryKey, String dateFilterClause) {
        //
        // add on filtered SQL block
        //
        StringBuilder sb = new StringBuilder();
        
        //
        // order is extremely important
        //

        sb.append(primaryKey);
        // The primary key must name one column. It is used both in the outer IN test and in the
        // subquery's select list.
        sb.append(" IN (SELECT ");
        sb.append(primaryKey);
        
        sb.append(" FROM ");
        sb.append(archiveTableName);    
        sb.append(" WHERE ");
        
        sb.append(dateFilterClause);

        // For example, table EVS, key EV_ID and batch size 500 give "EV_ID IN (SELECT EV_ID FROM
        // EVS WHERE WHEN_CREATED BETWEEN ? AND ? FETCH FIRST 500 ROWS ONLY)". The only
        // placeholders come from dateFilterClause, so the same two bind values serve the whole
        // statement.
        sb.append(new StringBuilder(" FETCH FIRST ").append(batchSize).append(" ROWS ONLY)").toString());
        
        return sb.toString();
    }
    
    /**
     * Retrive the list of revision tables
     * @return A list of revision table objects
     */
    public List<DatabaseManagementMetaTableEntry> getRevisionTables() {
        return getMetaTableEntries(LogMessages.RETRIVING_REVISION_TABLES.getLogMessage(), LogMessages.ARCHIVE_TABLE_FOUND.getLogMessage(), REVISION_META_TABLE_NAME);
    }
    
    
    /**
     * Reads the table entries listed in a meta table.
     * @param initLogMessage
     * @param foundLogMessage
     * @param metaTableName
     * @return the entries of the meta table
     */
    public List<DatabaseManagementMetaTableEntry> getMetaTableEntries(String initLogMessage, String foundLogMessage, String metaTableName) {
        getLogger().info(initLogMessage);
        List<DatabaseManagementMetaTableEntry> tableEntries = new ArrayList<DatabaseManagementMetaTableEntry>();
        
        //
        // retrive the query
        //
        StringBuilder query = new StringBuilder();
        query.append("SELECT ");

        String [] columns = DatabaseManagementMetaTableEntry.COLUMNS;
        for (int c = 0; c < columns.length; c++) {
            query.append(columns[c]);
            
            // Joins the column names with ", " and adds no trailing separator.
            if (c < (columns.length - 1)) {
                query.append(", ");
            }
        }
        query.append(" FROM ");
        query.append(metaTableName);

        //
        // perform the queryForList
        //
        List<Map<String, String>> results = getJdbcTemplate().queryForList(query.toString());
        
        //
        // run the results and create the archive table entries
        //
        for (Map<String, String> columnToValue : results) {
            //
            // retrive the values from the colums
            //
            DatabaseManagementMetaTableEntry entry = new DatabaseManagementMetaTableEntry();
            entry.setParentTable(columnToValue.get(DatabaseManagementMetaTableEntry.PARENT_TABLE_COLUMN));
            entry.setTableName(columnToValue.get(DatabaseManagementMetaTableEntry.TABLE_NAME_COLUMN));
            entry.setPrimaryKey(columnToValue.get(DatabaseManagementMetaTableEntry.PRIMARY_KEY_COLUMN));

            //
            // add the entry into the list
            //
            tableEntries.add(entry);
            
            //
            // log this event
            //
            getLogger().info(MessageFormat.format(foundLogMessage, entry.getTableName()));
        }
        
        return tableEntries;
    }

    @Override
    public void purgeExpiredRevisionData(Timestamp expiryTime) {
        String prefixBatchClause = "";
        String postfixBatchClause = "";
        // The same parenthesised filter is used for the DB2 subquery and for the count. On other
        // databases the delete uses an unparenthesised copy of the same condition.
        String dateFilter = "(WHEN_CREATED BETWEEN ? AND ?)";
        
        Integer targetDB = whichDB();
        
        if (targetDB.equals(IS_SQLSERVER)) {
            //
            // limit each delete to the batch size
            //
            prefixBatchClause = new StringBuilder("TOP(").append(batchSize).append(")").toString();
        } else if (targetDB.equals(IS_ORACLE)) {
            postfixBatchClause = new StringBuilder(" AND ROWNUM <= ").append(batchSize).toString();
        }
        
        List<Object> bindVariables = Arrays.asList( new Object[] {new Timestamp(0), expiryTime} );
        Object [] countVariables = { new Timestamp(0), expiryTime };
        
        // Revision tables have no exclusions, so delete and count match on the date range alone.
        for (DatabaseManagementMetaTableEntry revisionTable : getRevisionTables()) {
            String revisionTableName = revisionTable.getTableName();
            
            //
            // retrive the SQL dependening on which DB, as the SQL code will differ
            //
            StringBuilder purgeSQL = new StringBuilder();
            
            //
            // DELETE using a single table
            // tablename does not need aliasing
            //
            purgeSQL.append("DELETE ");
            purgeSQL.append(prefixBatchClause);

            purgeSQL.append(" FROM ");
            purgeSQL.append(revisionTableName);
            
            purgeSQL.append(" WHERE ");
            
            if (targetDB.equals(IS_DB2)) {
                String primaryKey = revisionTable.getPrimaryKey();
                
                //
                // add on filtered SQL block
                //
                purgeSQL.append(getDB2TopNFilter(revisionTableName, primaryKey, dateFilter));
            } else {
                //
                // add date filter
                //
                purgeSQL.append("WHEN_CREATED BETWEEN ? AND ?");
                // Empty except on Oracle.
                purgeSQL.append(postfixBatchClause);
            }
        
                
            //
            // generate a count for the table
            //
            String countSQL = new StringBuilder("SELECT COUNT(*) FROM ").append(revisionTableName).append(" WHERE ").append(dateFilter).toString();
           
            Map<String, List<Object>> purgeQuerySet = new LinkedHashMap<String, List<Object>>();
            purgeQuerySet.put(purgeSQL.toString(), bindVariables);
            
            //
            // run the update (loop)
            //
            updateInChunks(purgeQuerySet, countSQL, countVariables, batchSize, new StringBuilder("Purge ").append(revisionTableName).toString());
        }
        
    }    
    
    @Override
    public int purgeExpiredPerformanceData(Timestamp expiryTime) {
        // Uses a strict "<", unlike the inclusive BETWEEN used by the archive and revision purges.
        // A row created exactly at expiryTime is kept.
        String sql = "DELETE FROM recip_resp_stats WHERE when_created < ?";
        int rows = getJdbcTemplate().update(sql,new Object[] {expiryTime});
        return rows;
    }
    
    /**
     * A helper method which determines which type of database is connected
     * @return the database marker, or -1 if the database is not recognised
     */
    private Integer whichDB() {
        String databaseURL;
        
        if (getDataSource() instanceof BasicDataSource) {
            databaseURL = ((BasicDataSource)getDataSource()).getUrl();
        } else {
            // A data source that is neither type fails this cast with a ClassCastException.
            databaseURL = ((TelviRoDataSource)getDataSource()).getUrl();
        }
        
        // These are case-sensitive substring checks on the JDBC URL, and the first match wins. SQL
        // Server is tested before Oracle and DB2.
        if (databaseURL.indexOf("sqlserver") >= 0) {
            return IS_SQLSERVER;
        }
        if (databaseURL.indexOf("oracle") >= 0) {
            return IS_ORACLE;
        }
        if (databaseURL.indexOf("db2") >= 0) {
            return IS_DB2;
        }
        return -1;
    }
    
    @Override
    public void updateDatabase(List<String> sql, List<String> oracleSql, List<String> db2Sql) {
        String databaseURL;
        
        if (getDataSource() instanceof BasicDataSource) {
            databaseURL = ((BasicDataSource)getDataSource()).getUrl();
        } else {
            databaseURL = ((TelviRoDataSource)getDataSource()).getUrl();
        }
        
        // Only the first list whose database keyword matches the URL runs. An unrecognised URL
        // runs nothing and raises no error.
        if (databaseURL.indexOf("sqlserver") >= 0) {
            for (String s : sql) {
                getLogger().warn(MessageFormat.format(LogMessages.RUN_SQL.getLogMessage(), s));
                // Statements run one by one, each logged first, and there is no bind handling. A
                // failure stops the remaining statements in that list.
                getJdbcTemplate().execute(s);
            }
            return;
        }
        if (databaseURL.indexOf("oracle") >= 0) {
            for (String s : oracleSql) {
                getLogger().warn(MessageFormat.format(LogMessages.RUN_SQL.getLogMessage(), s));
                getJdbcTemplate().execute(s);
            }
            return;
        }
        if (databaseURL.indexOf("db2") >= 0) {
            for (String s : db2Sql) {
                getLogger().warn(MessageFormat.format(LogMessages.RUN_SQL.getLogMessage(), s));
                getJdbcTemplate().execute(s);
            }
            return;
        }
    }
    
    
    /**
     * Created lazily on first use and shared afterwards.
     */
    private Logger getLogger() {
        if (logger == null) {
            logger = Logger.getLogger(DatabaseManagementDAOImpl.class);
        }
        return logger;
    }
          
    /**
     * The batch size is written directly into TOP, ROWNUM and FETCH FIRST clauses and divides the
     * count for the progress estimate. It should be a positive integer.
     */
    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }
}

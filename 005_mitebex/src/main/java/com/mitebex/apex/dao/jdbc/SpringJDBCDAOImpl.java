package com.mitebex.apex.dao.jdbc;

import com.mitebex.apex.dao.TelviRoDataSource;

import org.apache.commons.dbcp.BasicDataSource;
import org.springframework.jdbc.core.support.JdbcDaoSupport;

public class SpringJDBCDAOImpl extends JdbcDaoSupport {
    // These represent the statements to generate a new unique id
    private static final String UPDATE_HIBERNATE_SEQUENCES = "update hibernate_sequences set seq_count = (seq_count + 1)";
    private static final String SELECT_FROM_HIBERNATE_SEQUENCES = "select seq_count from hibernate_sequences ";

    // Lock clause appended to the sequence select; "for update" by default,
    // SQL Server uses UPDLOCK instead
    private String updateLockStmt;

    // Returns the current time in milliseconds as the primary key.
    public long newPrimaryKey() {
        // Two calls in the same millisecond return the same key; LicenseDAOImpl sleeps before
        // calling this to avoid that.
        return System.currentTimeMillis();
    }

    // Reads the current sequence value under a lock and increments the stored sequence.
    public long generateUniqueId() {
        // The returned value is the one before the increment. The lock clause holds the row until
        // the update only while both statements share a transaction.
        long newPK = this.getJdbcTemplate().queryForLong(SELECT_FROM_HIBERNATE_SEQUENCES + getUpdateLockStmt());
        this.getJdbcTemplate().update(UPDATE_HIBERNATE_SEQUENCES);
        return newPK;
    }

    /**
     * Determines the hibernate update lock statement
     * 
     * @return the lock clause for the configured database
     */
    public String getUpdateLockStmt() {
        if (updateLockStmt == null) {
            updateLockStmt = "for update";

            // We'll determine which custom lock statement, if any, should be used based on the JDBC URL
            String databaseURL;
            // Any other data source is cast to TelviRoDataSource, and a type that is neither
            // throws ClassCastException.
            if (this.getDataSource() instanceof BasicDataSource) {
                databaseURL = ((BasicDataSource) this.getDataSource()).getUrl();
            } else {
                databaseURL = ((TelviRoDataSource) this.getDataSource()).getUrl();
            }

            // Need to update this for SQL Server
            if (databaseURL.indexOf("sqlserver") >= 0) {
                // The result is computed once and cached; a value given to setUpdateLockStmt skips
                // the URL check.
                updateLockStmt = "(UPDLOCK)";
            }

        }
        return updateLockStmt;
    }

    // Allows the lock statement to be set explicitly
    public void setUpdateLockStmt(String stringLockStmt) {
        this.updateLockStmt = stringLockStmt;
    }
}

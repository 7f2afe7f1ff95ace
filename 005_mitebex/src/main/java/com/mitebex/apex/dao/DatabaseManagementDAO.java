package com.mitebex.apex.dao;

import com.mitebex.apex.database.TelviRoSupportedDBMS;

import java.sql.Timestamp;
import java.util.List;

/**
 * Database Management DAO Abstraction
 *
 * Provides access to the database management functionality.
 */

public interface DatabaseManagementDAO {

    /**
     * Use the connection pool to determine the current DBMS, if not able
     * to connect, use properties file to determine DBMS
     *
     * @return Current DBMS, or NULL if can't determine it
     */
    public TelviRoSupportedDBMS getCurrentDBMS();

    /**
     * Removes historical data outside of the configured timeframe.
     *
     * @param archiveStamp Timestamp to use for archiving.
     * @param debugMode indicator for whether last archiving set of statements should be echoed.
     */
    public void archiveRuntimeData(Timestamp archiveStamp, boolean debugMode);

    /**
     * Purges all archived data from the system.
     *
     * @param stamp Timestamp to use for purging.
     */
    public void purgeArchivedData(Timestamp stamp);

    /**
     * Purges revision data from the system.
     *
     * @param stamp Timestamp to use for purging.
     */
    public void purgeExpiredRevisionData(Timestamp stamp);

    /**
     * Purges the performance data that is no longer used but is still in the monitoring db.
     *
     * @param purgeDate Timestamp to use for purging.
     * @return the number of purged rows
     */
    public int purgeExpiredPerformanceData(Timestamp purgeDate);

    /**
     * Deletes all Runtime data from critical tables.
     */
    public void clearAllRuntime();

    /**
     * Update database with required columns AFTER the hibernate/java upgrade is complete.
     *
     * @param addColumns specific alter statements required to add new columns for any hibernate updates.
     * @param alterColumns statements required to alter existing columns.
     * @param dropColumns statements required to drop columns.
     */
    public void updateDatabase(List<String> addColumns,
            List<String> alterColumns, List<String> dropColumns);
}

/*
 * Records uploaded files in the epic_uploads table, keyed by file name, and reports which
 * synchronizers have failures in an audit table. Both the insert and the FILE_UPLOADED timestamp
 * need database-specific SQL, so the database type is read from the data source on each call, and
 * any type other than Oracle or Postgres throws. A row is created by save, and later calls change
 * it by matching FILE_NAME. The status and data type enums are bound with VARCHAR type codes.
 */
package com.mitebex.apex.dao.jdbc;

import com.mitebex.apex.dao.EpicDatasyncDAO;
import com.mitebex.apex.database.TelviRoSupportedDBMS;
import com.mitebex.apex.exceptions.TelviRoUnsupportedDatabaseException;
import com.mitebex.foundation.epic.SynchronizationJobStatus;
import com.quabelor.epic.EpicUploadDataType;

import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EpicDatasyncDAOImpl extends SpringJDBCDAOImpl implements EpicDatasyncDAO {

    /**
     * The two inserts differ only in how the ID is drawn from EPIC_UPLOADS_ID_SEQ: Oracle uses the
     * nextval pseudo-column, Postgres the nextval function.
     */
    private static final String ORACLE_INSERT_EPIC_UPLOAD = "INSERT INTO epic_uploads " +
            "(ID, ORG_ID, FILE_NAME, TIME_ZONE, STATUS, DATA_TYPE) " +
            "VALUES (EPIC_UPLOADS_ID_SEQ.nextval, ?, ?, ?, ?, ?)";

    private static final String POSTGRES_INSERT_EPIC_UPLOAD = "INSERT INTO epic_uploads " +
            "(ID, ORG_ID, FILE_NAME, TIME_ZONE, STATUS, DATA_TYPE) " +
            "VALUES (nextval('EPIC_UPLOADS_ID_SEQ'), ?, ?, ?, ?, ?)";

    private static final String UPDATE_SYNCHRONIZER_AND_UPLOADSTATUS =
            "UPDATE epic_uploads SET STATUS = ?, SYNCHRONIZER_NAME = ? " +
                    "WHERE FILE_NAME = ?";

    public EpicDatasyncDAOImpl() {
        super();
    }

    @Override
    public void save(String fileName, long orgId, String timezone,
                     SynchronizationJobStatus status, EpicUploadDataType dataType) {

        String insertStmt;
        // The order here must match both the column list after ID and the type codes passed to
        // update below.
        Object[] params =
                new Object[]{
                    new Long(orgId),
                    fileName,
                    timezone,
                    status,
                    dataType
                };

        TelviRoSupportedDBMS dbms = TelviRoSupportedDBMS.getDBType(getDataSource());
        switch(dbms) {
            case ORACLE:
                insertStmt = ORACLE_INSERT_EPIC_UPLOAD;
                break;
            case POSTGRES:
                insertStmt = POSTGRES_INSERT_EPIC_UPLOAD;
                break;
            default:
                throw new TelviRoUnsupportedDatabaseException(
                        "Database not supported for uploading epic jobs: " + dbms.getDriverKeyword());
        }
        getJdbcTemplate().update(
            insertStmt,
            params,
            new int[]
                {
                Types.BIGINT,
                Types.VARCHAR,
                Types.VARCHAR,
                Types.VARCHAR,
                Types.VARCHAR
                }
        );
    }

    @Override
    public void updateUploadStatus(String fileName, SynchronizationJobStatus status) {

        StringBuffer query = new StringBuffer("UPDATE epic_uploads " +
        "SET STATUS = ?");
        // Only FILE_UPLOADED also stamps FILE_TRANSFERRED with the current UTC time. The timestamp
        // is computed in SQL, so the statement still has exactly two placeholders.
        if (SynchronizationJobStatus.FILE_UPLOADED.equals(status)) {
            TelviRoSupportedDBMS dbms = TelviRoSupportedDBMS.getDBType(getDataSource());
            switch(dbms) {
                case ORACLE:
                    query.append(", FILE_TRANSFERRED = sys_extract_utc(systimestamp)");
                    break;
                case POSTGRES:
                    query.append(", FILE_TRANSFERRED = current_timestamp AT TIME ZONE 'UTC'");
                    break;
                default:
                    throw new TelviRoUnsupportedDatabaseException(
                        "Database not supported for uploading epic jobs: " + dbms.getDriverKeyword());
            }
        }
        // The WHERE clause is appended after the optional SET part so that it always comes last.
        query.append(" WHERE FILE_NAME = ?");

        Object[] params = new Object[] {status, fileName};

        // Every row with this file name is updated, and the update count is ignored.
        getJdbcTemplate().update(query.toString(), params, new int[]{Types.VARCHAR, Types.VARCHAR});
    }

    @Override
    public void updateSynchronizatioNameAndUploadStatus(
            String fileName,
            String synchronizationName,
            SynchronizationJobStatus status) {

        // The order follows the placeholders: STATUS, then SYNCHRONIZER_NAME, then FILE_NAME.
        Object[] params = new Object[] {status, synchronizationName, fileName };

        getJdbcTemplate().update(UPDATE_SYNCHRONIZER_AND_UPLOADSTATUS, params, new int[] {
                Types.VARCHAR,
                Types.VARCHAR,
                Types.VARCHAR
        });
    }

    @Override
    public Map<String, Boolean> hasErrors(List<String> synchronizerNames) {
        // Each requested name starts as false, so names with no failure stay false. A null or
        // empty list returns an empty map without querying.
        Map<String, Boolean> syncStatusMap = new HashMap<String, Boolean>();

        if (synchronizerNames != null && !synchronizerNames.isEmpty()) {
            StringBuilder strPrefix = new StringBuilder("SELECT SYNC_NAME FROM AUDIT_EVS_ALL WHERE SYNC_NAME IN (");

            for (String syncName : synchronizerNames) {
                strPrefix.append("?,");
                syncStatusMap.put(syncName, false);
            }

            // Drops the trailing comma. For three names, "IN (?,?,?," becomes "IN (?,?,?" before
            // the closing parenthesis is added.
            String prefix = strPrefix.substring(0,strPrefix.length()-1);
            StringBuilder strSQL =  new StringBuilder(prefix);
            strSQL.append(") and STATUS='FAILURE' group by SYNC_NAME");

            // GROUP BY returns each failed name once. The names are bound in list order, one per
            // placeholder, and each name returned flips its entry to true.
            List<String> failedSynchronizersList = getJdbcTemplate().queryForList(strSQL.toString(),
                    synchronizerNames.toArray(), String.class);
            for (String failedSync : failedSynchronizersList) {
                syncStatusMap.put(failedSync, true);
            }
        }
        return syncStatusMap;
    }
}

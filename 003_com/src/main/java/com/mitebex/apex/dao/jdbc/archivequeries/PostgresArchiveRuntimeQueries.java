/*
 * Builds the PostgreSQL statements that purge runtime rows created between the epoch and an expiry
 * time, one batch at a time. Each public method returns an insertion-ordered map from SQL text to
 * its bind values. The caller iterates over the map and runs the entries in that order. The class
 * holds no mutable state; every statement is a constant whose batch token is filled in on each
 * call.
 */
package com.mitebex.apex.dao.jdbc.archivequeries;

import com.mitebex.apex.model.event.EventStatus;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Queries used by the archival script
 * <pre>
 * Each query is mapped to its bind variables (epoch and expiry time).
 * Child rows are deleted before their events:
 * 1) SCR_OBJS, picked from POS_OBJS, SNS and EV_RECIPIENT_SO
 * 2) SCS, referred from PROCES
 * 3) EVS
 * </pre>
 */
public class PostgresArchiveRuntimeQueries {

    /**
     * PostgreSQL's DELETE has no LIMIT clause, so each statement applies the LIMIT in a subquery
     * that selects keys. The token is replaced literally with the decimal batch size, so a
     * batchSize of 500 yields "LIMIT 500".
     */
    private static final String BATCH_SIZE_TOKEN = "%%BATCHSIZE%%";
    // Script objects of the processes of non-ACTIVE events
    private static final String ARCHIVE_SCRIPT_OBJ_1 = "DELETE FROM SCR_OBJS WHERE OBJ_KEY IN (\n" +
            "  SELECT O.SCR_OBJ_KEY \n" +
            "  FROM POS_OBJS O \n" +
            "    INNER JOIN PROCES P ON P.PROC_ID = O.PROC_ID \n" +
            "    INNER JOIN EVS E ON E.EV_ID = P.EV_ID AND E.STATUS != 'ACTIVE' \n" +
            "  WHERE (E.WHEN_CREATED BETWEEN ? AND ?) " +
            "  LIMIT "+BATCH_SIZE_TOKEN+"\n" +
            ")";
    // Script objects of the notifications of non-ACTIVE events
    private static final String ARCHIVE_SCRIPT_OBJ_2 = "DELETE FROM SCR_OBJS WHERE OBJ_KEY IN (\n" +
            "  SELECT SCRIPT_OBJECT_KEY " +
            "  FROM SNS " +
            "    INNER JOIN NTFN N ON SNS.NTFN_ID = N.NTFN_ID " +
            "   INNER JOIN EVS E ON E.EV_ID = N.EV_ID AND E.STATUS != 'ACTIVE' \n" +
            "  WHERE (E.WHEN_CREATED BETWEEN ? AND ?) " +
            "  LIMIT "+BATCH_SIZE_TOKEN+"\n" +
            ")";

    // SCR_OBJS : script objects recorded per event recipient
    private static final String ARCHIVE_SCRIPT_OBJ_3 = "DELETE FROM SCR_OBJS WHERE OBJ_KEY IN (\n" +
            "  SELECT erso .SCR_OBJ_ID " +
            "  FROM EV_RECIPIENT_SO erso " +
            "    INNER JOIN EVS E ON E.EV_ID = erso.EV_ID AND E.STATUS != 'ACTIVE' \n" +
            "  WHERE (E.WHEN_CREATED BETWEEN ? AND ?) "+
            "  LIMIT "+BATCH_SIZE_TOKEN+"\n" +
            ")";


    // SCS ENTRIES BY PROCESS ID -- From Process.interpreter id
    private static final String ARCHIVE_INTEPRETER = "DELETE FROM SCS WHERE INTERPRETER_ID IN (" +
            "  SELECT P.INTERPRETER_ID " +
            "  FROM PROCES P " +
            "    INNER JOIN EVS E ON E.EV_ID = P.EV_ID AND E.STATUS != 'ACTIVE' \n" +
            "  WHERE (E.WHEN_CREATED BETWEEN ? AND ?) " +
            "  LIMIT "+BATCH_SIZE_TOKEN+"\n" +
            ")";


    // Events created in the range
    private static final String ARCHIVE_EVENTS = "DELETE FROM EVS WHERE EV_ID IN (" +
            "  SELECT EV_ID " +
            "  FROM EVS E " +
            "  WHERE (E.WHEN_CREATED BETWEEN ? AND ?) \n" +
            "  LIMIT "+BATCH_SIZE_TOKEN+"\n" +
            ")";


    // To delete events excluding ACTIVE events.
    private static final String ARCHIVE_EVENTS_EXCLUDE_ACTIVE = "DELETE FROM EVS WHERE EV_ID IN (" +
            "  SELECT EV_ID " +
            "  FROM EVS E " +
            "  WHERE (E.WHEN_CREATED BETWEEN ? AND ?) AND E.STATUS != 'ACTIVE' \n" +
            "  LIMIT "+BATCH_SIZE_TOKEN+"\n" +
            ")";

    // AUDIT_EVS created in the range, whatever the event status
    private static final String ARCHIVE_AUDIT_EVENTS = "DELETE FROM AUDIT_EVS_ALL WHERE AUDIT_EV_ID IN " +
            "  (SELECT AUDIT_EV_ID FROM AUDIT_EVS_ALL WHERE WHEN_CREATED BETWEEN ? AND ? LIMIT "+BATCH_SIZE_TOKEN+")";

    // AUDIT_EVS whose event is not ACTIVE
    private static final String ARCHIVE_AUDIT_EVENTS_EXCLUSIVE_ACTIVE = "DELETE FROM AUDIT_EVS_ALL WHERE AUDIT_EV_ID IN " +
            "(SELECT AUDIT_EV_ID FROM AUDIT_EVS_ALL WHERE WHEN_CREATED BETWEEN ? AND ? " +
            " AND EXISTS (SELECT 1 FROM EVS e WHERE e.STATUS <> 'ACTIVE' AND e.EV_ID = AUDIT_EVS_ALL.EV_ID) LIMIT "+BATCH_SIZE_TOKEN+")";


    // AUDIT_EVS orphaned events
    private static final String ARCHIVE_ORPHANED_AUDIT_EVENTS = "DELETE FROM AUDIT_EVS_ALL ae WHERE ae.AUDIT_EV_ID IN (\n" +
            "  SELECT AUDIT_EV_ID \n" +
            "  FROM AUDIT_EVS_ALL \n" +
            "  WHERE WHEN_CREATED BETWEEN ? AND ? AND (\n" +
            "    EV_ID IS NULL OR (\n" +
            "      EV_ID IS NOT NULL AND NOT EXISTS (\n" +
            "        SELECT 1 FROM EVS e WHERE e.EV_ID = AUDIT_EVS_ALL.EV_ID \n" +
            "      )\n" +
            "    )\n" +
            "  ) \n" +
            "  LIMIT "+BATCH_SIZE_TOKEN+")";

    // Update the status to TERMINATED_EXTERNAL for the events created in the range
    private static final String UPDATE_STATUS_FOR_ACHIVED_EVENTS = "UPDATE EVS SET STATUS='" +
            EventStatus.TERMINATED_EXTERNAL.name()+"' " + "WHERE EV_ID IN (" + "  SELECT EV_ID "
            + "  FROM EVS E " + "  WHERE (E.WHEN_CREATED BETWEEN ? AND ?) \n" + "  LIMIT "
            + BATCH_SIZE_TOKEN + "\n" + ")";

    //APIA OUTBOUND QUEUE
    private static final String ARCHIVE_APIA_OUTBOUND = "DELETE FROM APIA_OUTBOUND_QUEUE WHERE APXML_ID IN " +
            "  (SELECT APXML_ID FROM APIA_OUTBOUND_QUEUE WHERE WHEN_CREATED BETWEEN ? AND ? LIMIT "+BATCH_SIZE_TOKEN+")";




    /**
     * With includesActive, six statements are returned; otherwise only one is. Each subquery
     * selects at most batchSize keys, and each statement applies its own LIMIT independently.
     */
    public static Map<String, List<Object>> getQueries(Timestamp expiryTime,boolean includesActive, int batchSize) {
        // A LinkedHashMap keeps the put order, so the statements run in the order they are added
        // below. Because the SQL text is the key, putting the same text twice would keep only one
        // entry.
        Map<String, List<Object>> querySet = new LinkedHashMap<>();
        // Timestamp(0) is the Unix epoch, and BETWEEN is inclusive, so the range is everything
        // created from 1970 up to and including expiryTime. Every statement has exactly two
        // placeholders in this order, and one fixed-size list is shared by all entries.
        List<Object> bindVariablesList = Arrays.asList(new Timestamp(0),expiryTime);


        // In this branch, events of any status are in scope for the final delete.
        if(includesActive){

            // The status update comes before the child deletes, so they also cover the events it terminates.
            querySet.put(UPDATE_STATUS_FOR_ACHIVED_EVENTS.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
            querySet.put(ARCHIVE_SCRIPT_OBJ_1.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
            querySet.put(ARCHIVE_SCRIPT_OBJ_2.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
            querySet.put(ARCHIVE_SCRIPT_OBJ_3.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
            // The subquery takes the interpreter ids from PROCES rows of non-ACTIVE events, so the
            // matching SCS rows go before the events themselves are deleted.
            querySet.put(ARCHIVE_INTEPRETER.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
            // This delete has no status filter. It removes up to batchSize events in the range,
            // whether or not their status was changed above.
            querySet.put(ARCHIVE_EVENTS.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
        }
        else {

            // Only event rows are deleted here, and only non-ACTIVE ones; no script-object or SCS
            // statements are added.
            querySet.put(ARCHIVE_EVENTS_EXCLUDE_ACTIVE.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
        }
        // The map holds six entries when includesActive is true, or one when it is false.
        return querySet;
    }

    /**
     * Returns one statement that removes up to batchSize outbound queue rows created in the range,
     * picked by APXML_ID.
     */
    public static Map<String, List<Object>> getArchiveAPIAQueries(Timestamp expiryTime, int batchSize) {
        Map<String, List<Object>> querySet = new LinkedHashMap<>();
        List<Object> bindVariablesList = Arrays.asList(new Timestamp(0),expiryTime);
        querySet.put(ARCHIVE_APIA_OUTBOUND.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);

        return querySet;
    }

    /**
     * Returns one audit delete chosen by includesActive. When it is false, audit rows with a null
     * EV_ID, or with an EV_ID that has no EVS row, fail the EXISTS test and are kept.
     */
    public static Map<String, List<Object>> getArchiveAuditEventQueries(Timestamp expiryTime, boolean includesActive, int batchSize) {
        Map<String, List<Object>> querySet = new LinkedHashMap<>();
        List<Object> bindVariablesList = Arrays.asList(new Timestamp(0),expiryTime);
        // When true, audit rows in the range are deleted regardless of their event's status or
        // whether the event still exists.
        if(includesActive){
            querySet.put(ARCHIVE_AUDIT_EVENTS.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
        }
        else {
            // When false, a row qualifies only if its event still exists and is not ACTIVE.
            querySet.put(ARCHIVE_AUDIT_EVENTS_EXCLUSIVE_ACTIVE.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
        }

        return querySet;
    }

    /**
     * Returns the delete for audit rows with no event: EV_ID is null, or no EVS row has that id.
     * For example, an audit row with EV_ID 42, whose event 42 was removed by getQueries, matches
     * here.
     */
    public static Map<String, List<Object>> getArchiveOrphanedAuditEventQueries(Timestamp expiryTime, int batchSize) {
        Map<String, List<Object>> querySet = new LinkedHashMap<>();
        List<Object> bindVariablesList = Arrays.asList(new Timestamp(0),expiryTime);
        // Only the created-in-range test uses the bind values; the orphan test does not depend on
        // the timestamps.
        querySet.put(ARCHIVE_ORPHANED_AUDIT_EVENTS.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);

        return querySet;
    }

}

package com.mitebex.apex.dao.jdbc.archivequeries;

import com.mitebex.apex.model.event.EventStatus;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Oracle forms of the archive statements. Each one applies ROWNUM in its own WHERE clause, so a
 * single statement touches at most one batch of the rows its filter selects.
 */
public class OracleArchiveRuntimeQueries {

    /**
     * Replaced as text with the decimal batch size, e.g. 500 gives "ROWNUM <= 500". The limit is
     * part of the SQL, not a bind variable, so only the two timestamps are bound. A batch size of
     * 0 matches no rows.
     */
    private static final String BATCH_SIZE_TOKEN = "%%BATCHSIZE%%";

    // Event filter to pick only those events which are created between two dates, limited to one batch.
    private static final String EVENT_ID_FILTER_BY_WHEN_CREATED = "(SELECT EV_ID FROM EVS WHERE WHEN_CREATED BETWEEN ? AND ? AND ROWNUM <= "+BATCH_SIZE_TOKEN+")";

    // Script objects of the processes of the filtered events
    private static final String ARCHIVE_SCRIPT_OBJ_1 ="DELETE FROM SCR_OBJS WHERE OBJ_KEY IN (SELECT SCR_OBJ_KEY FROM POS_OBJS WHERE PROC_ID IN  (SELECT PROC_ID FROM PROCES WHERE EV_ID IN "+ EVENT_ID_FILTER_BY_WHEN_CREATED +"))";

    // Script objects of the notifications of the filtered events
    private static final String ARCHIVE_SCRIPT_OBJ_2 = "DELETE FROM SCR_OBJS WHERE OBJ_KEY IN (SELECT SCRIPT_OBJECT_KEY FROM SNS WHERE NTFN_ID IN  (" +
            "SELECT NTFN_ID FROM NTFN WHERE EV_ID IN "+ EVENT_ID_FILTER_BY_WHEN_CREATED +"))";

    // Script objects recorded per event recipient of the filtered events.
    // '%%BATCHSIZE%%' is a replaceable substring; it is replaced with the batch size.
     private static final String ARCHIVE_SCRIPT_OBJ_3 = "DELETE FROM SCR_OBJS WHERE OBJ_KEY IN (SELECT SCR_OBJ_ID FROM EV_RECIPIENT_SO WHERE EV_ID IN "+ EVENT_ID_FILTER_BY_WHEN_CREATED +")";


     // Removal of interpreter details of the processes of the filtered events
    // So deleting SCS entries also
    private static final String ARCHIVE_INTEPRETER = "DELETE FROM SCS WHERE INTERPRETER_ID IN " +
        "(SELECT INTERPRETER_ID FROM PROCES WHERE EV_ID IN "+ EVENT_ID_FILTER_BY_WHEN_CREATED +")";

    // Events created in the range
    private static final String ARCHIVE_EVENTS = "DELETE FROM EVS WHERE WHEN_CREATED BETWEEN ? AND ? AND ROWNUM <= "+BATCH_SIZE_TOKEN;


    // To delete events excluding ACTIVE events.
    private static final String ARCHIVE_EVENTS_EXCLUDE_ACTIVE = "DELETE FROM EVS WHERE STATUS <> 'ACTIVE' AND WHEN_CREATED BETWEEN ? AND ? AND ROWNUM <= "+BATCH_SIZE_TOKEN;


    // Delete audit events created in the range, whatever the event status
    private static final String ARCHIVE_AUDIT_EVENTS = "DELETE FROM AUDIT_EVS_ALL WHERE WHEN_CREATED BETWEEN ? AND ? AND ROWNUM <= "+BATCH_SIZE_TOKEN;

    // AUDIT_EVS whose event is not ACTIVE
    private static final String ARCHIVE_AUDIT_EVENTS_EXCLUSIVE_ACTIVE = "DELETE FROM AUDIT_EVS_ALL ae WHERE WHEN_CREATED BETWEEN ? AND ? AND EXISTS " +
            "(SELECT 1 FROM EVS e WHERE e.STATUS <> 'ACTIVE' AND e.EV_ID = ae.EV_ID) AND ROWNUM <= "+BATCH_SIZE_TOKEN;


    // AUDIT_EVS orphaned events
    private static final String ARCHIVE_ORPHANED_AUDIT_EVENTS = "DELETE FROM AUDIT_EVS_ALL ae WHERE WHEN_CREATED BETWEEN ? AND ? " +
            " AND (ae.EV_ID IS NULL OR (ae.EV_ID IS NOT NULL AND NOT EXISTS (SELECT 1 FROM EVS e WHERE e.EV_ID = ae.EV_ID))) AND ROWNUM <="+BATCH_SIZE_TOKEN;



    //Update the status to  TERMINATED_EXTERNAL for the events created in the range
    private static final String UPDATE_STATUS_FOR_ACHIVED_EVENTS = "UPDATE EVS SET STATUS='" +EventStatus.TERMINATED_EXTERNAL.name()
                                                                    +"' WHERE WHEN_CREATED BETWEEN ? AND ? AND ROWNUM <= "+BATCH_SIZE_TOKEN;



    // APIA outbound queue entries created in the range
    private static final String ARCHIVE_APIA_OUTBOUND = "DELETE FROM APIA_OUTBOUND_QUEUE WHERE WHEN_CREATED BETWEEN ? AND ? AND ROWNUM <= "+BATCH_SIZE_TOKEN;




    /**
     * Maps each statement to its bind values. With includesActive, child rows are deleted before
     * their events. ROWNUM in the shared event filter caps events, not children, so one child
     * statement can remove more than batchSize rows. Without includesActive, only non-ACTIVE event
     * rows are deleted.
     */
    public static Map<String, List<Object>> getQueries(Timestamp expiryTime, boolean includesActive, int batchSize) {
        // Insertion order is the run order; a plain HashMap would lose the children-before-events
        // sequence.
        Map<String, List<Object>> querySet = new LinkedHashMap<>();
        // Every statement has exactly two placeholders, filled in this order. The lower bound is
        // the epoch and BETWEEN is inclusive, so rows created exactly at expiryTime are included.
        // All entries share this one fixed-size list.
        List<Object> bindVariablesList = Arrays.asList(new Timestamp(0),expiryTime);

        if(includesActive) {
            querySet.put(ARCHIVE_SCRIPT_OBJ_1.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
            querySet.put(ARCHIVE_SCRIPT_OBJ_2.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
            querySet.put(ARCHIVE_SCRIPT_OBJ_3.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
            querySet.put(ARCHIVE_INTEPRETER.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
            // The status update is put before the event delete, and the map keeps that order.
            querySet.put(UPDATE_STATUS_FOR_ACHIVED_EVENTS.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
            querySet.put(ARCHIVE_EVENTS.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
        } else {
            querySet.put(ARCHIVE_EVENTS_EXCLUDE_ACTIVE.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
        }

        return querySet;
    }

    public static Map<String, List<Object>> getArchiveAPIAQueries(Timestamp expiryTime, int batchSize) {
        Map<String, List<Object>> querySet = new LinkedHashMap<>();
        List<Object> bindVariablesList = Arrays.asList(new Timestamp(0),expiryTime);
        querySet.put(ARCHIVE_APIA_OUTBOUND.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);

        return querySet;
    }

    /**
     * Without includesActive, an audit row goes only if its event exists and is not ACTIVE. Rows
     * whose event is gone are left for the orphan statement.
     */
    public static Map<String, List<Object>> getArchiveAuditEventQueries(Timestamp expiryTime, boolean includesActive, int batchSize) {
        Map<String, List<Object>> querySet = new LinkedHashMap<>();
        List<Object> bindVariablesList = Arrays.asList(new Timestamp(0),expiryTime);
        if(includesActive) {
            querySet.put(ARCHIVE_AUDIT_EVENTS.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
        }
        else {
            querySet.put(ARCHIVE_AUDIT_EVENTS_EXCLUSIVE_ACTIVE.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
        }
        return querySet;
    }

    /**
     * Takes audit rows in the range whose EV_ID is null or matches no row in EVS.
     */
    public static Map<String, List<Object>> getArchiveOrphanedAuditEventQueries(Timestamp expiryTime, int batchSize) {
        Map<String, List<Object>> querySet = new LinkedHashMap<>();
        List<Object> bindVariablesList = Arrays.asList(new Timestamp(0),expiryTime);
        querySet.put(ARCHIVE_ORPHANED_AUDIT_EVENTS.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);

        return querySet;
    }

}

package com.mitebex.apex.dao.jdbc.archivequeries;

import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.apex.model.notifications.NotificationCategory;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class is used by the archiving service to archive runtime data for SQL Server dialect
 */
public class SQLServerArchiveRuntimeQueries {
    /**
     * Placeholder replaced with the batch size as literal SQL text, not bound, so TOP receives a
     * number. For example, 500 gives "SELECT TOP 500 EV_ID".
     */
    private static final String BATCH_SIZE_TOKEN = "%%BATCHSIZE%%";
    /**
     * Picks at most batchSize event ids created between the two bound timestamps, both ends
     * inclusive. It is spliced in wherever FILTER_TOKEN appears.
     */
    private static final String EVENT_ID_FILTER_BY_WHEN_CREATED =
            "(SELECT TOP " + BATCH_SIZE_TOKEN +" EV_ID " +
                    "FROM EVS " +
                    "WHERE WHEN_CREATED BETWEEN ? AND ?)";

    private static final String EVENT_ID_FILTER_BY_WHEN_CREATED_NO_ACTIVE =
            "(SELECT TOP " + BATCH_SIZE_TOKEN +" EV_ID " +
                    "FROM EVS " +
                    "WHERE STATUS <> 'ACTIVE' AND WHEN_CREATED BETWEEN ? AND ?)";

    /**
     * Reads POS_OBJS and PROCES, so it must run while those rows for the selected events still
     * exist.
     */
    private static final String ARCHIVE_SCRIPT_OBJ_1 =
            "DELETE FROM SCR_OBJS " +
                    "WHERE OBJ_KEY IN (SELECT SCR_OBJ_KEY " +
                                      "FROM POS_OBJS " +
                                      "WHERE PROC_ID IN  (SELECT PROC_ID " +
                                                        "FROM PROCES " +
                                                        "WHERE EV_ID IN "+ EVENT_ID_FILTER_BY_WHEN_CREATED+"))";

    /**
     * Reads SNS, so it is queued before ARCHIVE_SNS deletes those rows.
     */
    private static final String ARCHIVE_SCRIPT_OBJ_2 =
            "DELETE FROM SCR_OBJS " +
                    "WHERE OBJ_KEY IN (SELECT SCRIPT_OBJECT_KEY " +
                                        "FROM SNS " +
                                        "WHERE NTFN_ID IN  (SELECT NTFN_ID " +
                                                          "FROM NTFN " +
                                                          "WHERE EV_ID IN " + EVENT_ID_FILTER_BY_WHEN_CREATED + "))";

    private static final String ARCHIVE_SCRIPT_OBJ_3 =
            "DELETE FROM SCR_OBJS " +
                    "WHERE OBJ_KEY IN (SELECT SCR_OBJ_ID " +
                                      "FROM EV_RECIPIENT_SO " +
                                      "WHERE EV_ID IN " + EVENT_ID_FILTER_BY_WHEN_CREATED + ")";


    private static final String ARCHIVE_INTEPRETER =
            "DELETE FROM SCS " +
                    "WHERE INTERPRETER_ID IN (SELECT INTERPRETER_ID FROM PROCES WHERE EV_ID IN " + EVENT_ID_FILTER_BY_WHEN_CREATED+")";

    private static final String ARCHIVE_APIA_OUTBOUND =
            "DELETE TOP(" + BATCH_SIZE_TOKEN + ") FROM APIA_OUTBOUND_QUEUE WHERE WHEN_CREATED BETWEEN ? AND ?";

    private static final String CATEGORY_TOKEN = "%%CAT%%";
    private static final String FILTER_TOKEN = "%%FILTER%%";

    private static final String NOTIFICATION_CATEGORIES =
            "'GROUP', 'TEAM', 'DYNAMIC_TEAM', 'PERSON', 'DEVICE'";

    private static final String ARCHIVE_NOTIFICATION_EVENTS =
            "DELETE FROM NTFN_EVS " +
                    "WHERE EXISTS (SELECT 1 FROM NTFN WHERE NTFN_ID=NTFN_EVS.ORIGIN_NTFN_ID AND EV_ID IN " + FILTER_TOKEN + ")";
    /**
     * The category name is inserted between quotes as a string literal. CATEGORY_TOKEN must be
     * replaced before FILTER_TOKEN.
     */
    private static final String ARCHIVE_NOTIFICATIONS_BY_CATEGORY =
            "DELETE FROM NTFN WHERE CAT = '" + CATEGORY_TOKEN + "' AND EV_ID IN " + FILTER_TOKEN;
    private static final String ARCHIVE_PERSON_ESCALATION =
            "DELETE FROM PN_ESC_NTNF " +
                    "WHERE NTFN_ID IN (SELECT NTFN_ID FROM NTFN WHERE CAT = 'DEVICE' AND EV_ID IN " + FILTER_TOKEN + ")";
    private static final String ARCHIVE_RECIPIENT_NOTIFICATIONS =
            "DELETE FROM RECIPIENT_NTFN " +
                    "WHERE NTFN_ID IN (SELECT NTFN_ID FROM NTFN WHERE CAT IN (" + NOTIFICATION_CATEGORIES + ") " +
                    "AND EV_ID IN " + FILTER_TOKEN + ")";
    private static final String ARCHIVE_TEAM_ESCALATION =
            "DELETE FROM TN_ESC_NTNF " +
                    "WHERE NTFN_ID IN (SELECT NTFN_ID FROM NTFN WHERE CAT IN (" + NOTIFICATION_CATEGORIES + ") " +
                    "AND EV_ID IN " + FILTER_TOKEN + ")";
    private static final String ARCHIVE_SNS =
            "DELETE FROM SNS " +
                    "WHERE NTFN_ID IN (SELECT NTFN_ID FROM NTFN WHERE CAT='SOURCE' " +
                    "AND EV_ID IN " + FILTER_TOKEN + ")";
    private static final String ARCHIVE_ENHANCED_MESSAGES =
            "DELETE FROM ENH_MSGS WHERE EV_ID IN " +  FILTER_TOKEN;

    /**
     * Removes at most batchSize events per execution, whatever their status.
     */
    private static final String ARCHIVE_EVENTS_IACTIVE =
            "DELETE TOP(" + BATCH_SIZE_TOKEN + ") FROM EVS WHERE WHEN_CREATED BETWEEN ? AND ?";

    private static final String ARCHIVE_EVENTS_NOACTIVE =
            "DELETE TOP(" + BATCH_SIZE_TOKEN + ") FROM EVS WHERE WHEN_CREATED BETWEEN ? AND ? AND STATUS <> 'ACTIVE'";

    private static final String ARCHIVE_AUDIT_EVENTS =
        "DELETE TOP(" + BATCH_SIZE_TOKEN + ") FROM AUDIT_EVS WHERE WHEN_CREATED BETWEEN ? AND ?";

    /**
     * Marks at most batchSize events in the window as TERMINATED_EXTERNAL. It runs only when
     * active events are included.
     */
    private static final String UPDATE_STATUS_FOR_ACHIVED_EVENTS =
        "UPDATE TOP("+BATCH_SIZE_TOKEN+") EVS " +
        "SET STATUS='" +  EventStatus.TERMINATED_EXTERNAL.name() + "' " +
        "WHERE WHEN_CREATED BETWEEN ? AND ?";

    /**
     * Returns map of query strings and list of parameter values needed to execute each query
     * Returns queries that should be executed in the order defined in the map
     * Returns query strings with any calculated parameters already populated
     * @param expiryTime time up to which to archive
     * @param includesActive consider ACTIVE events
     * @param batchSize how many rows to remove in each batch
     *
     * @return Map of query strings and list of parameter values
     */
    public static Map<String, List<Object>>  getQueries(Timestamp expiryTime, boolean includesActive, int batchSize) {
        // Insertion order is execution order. Rows that reference notifications or events are
        // deleted before the rows they reference, and events go last. Keys are the SQL strings, so
        // two identical strings would keep one entry at the first position.
        Map<String, List<Object>> querySet = new LinkedHashMap<String, List<Object>>();
        String filter = null;
        String archiveEventQuery = null;

        // Every query here has exactly one "BETWEEN ? AND ?", so all entries share this pair. The
        // lower bound Timestamp(0) is 1970-01-01 00:00:00 UTC, so everything up to expiryTime,
        // inclusive, is covered.
        List<Object> bindVariablesList = Arrays.asList((Object)new Timestamp(0),expiryTime);

        // Script object, interpreter and status statements are added only in this branch. The
        // events filter then ignores STATUS.
        if (includesActive) {
            querySet.put(ARCHIVE_SCRIPT_OBJ_1.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
            querySet.put(ARCHIVE_SCRIPT_OBJ_2.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
            querySet.put(ARCHIVE_SCRIPT_OBJ_3.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
            querySet.put(ARCHIVE_INTEPRETER.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
            querySet.put(UPDATE_STATUS_FOR_ACHIVED_EVENTS.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
            filter = EVENT_ID_FILTER_BY_WHEN_CREATED.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize));
            archiveEventQuery = ARCHIVE_EVENTS_IACTIVE.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize));

        } else {
            // ACTIVE events are excluded both from the id filter and from the final event delete.
            filter = EVENT_ID_FILTER_BY_WHEN_CREATED_NO_ACTIVE.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize));
            archiveEventQuery = ARCHIVE_EVENTS_NOACTIVE.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize));
        }

        // Needs NTFN rows to resolve ORIGIN_NTFN_ID, so it runs before any notification is
        // deleted.
        querySet.put(ARCHIVE_NOTIFICATION_EVENTS.replace(FILTER_TOKEN, filter), bindVariablesList);
        String archiveLiveNotification = ARCHIVE_NOTIFICATIONS_BY_CATEGORY.replace(CATEGORY_TOKEN, NotificationCategory.LIVE.getName());
        querySet.put(archiveLiveNotification.replace(FILTER_TOKEN, filter), bindVariablesList);
        // Removes PN_ESC_NTNF rows tied to DEVICE notifications before those notifications are
        // deleted below.
        querySet.put(ARCHIVE_PERSON_ESCALATION.replace(FILTER_TOKEN, filter), bindVariablesList);
        // Covers GROUP, TEAM, DYNAMIC_TEAM, PERSON and DEVICE notifications, all still present at
        // this point.
        querySet.put(ARCHIVE_RECIPIENT_NOTIFICATIONS.replace(FILTER_TOKEN, filter), bindVariablesList);
        String archiveDeviceNotification = ARCHIVE_NOTIFICATIONS_BY_CATEGORY.replace(CATEGORY_TOKEN, NotificationCategory.DEVICE.getName());
        querySet.put(ARCHIVE_TEAM_ESCALATION.replace(FILTER_TOKEN, filter), bindVariablesList);
        querySet.put(archiveDeviceNotification.replace(FILTER_TOKEN, filter), bindVariablesList);
        String archivePersonNotification = ARCHIVE_NOTIFICATIONS_BY_CATEGORY.replace(CATEGORY_TOKEN, NotificationCategory.PERSON.getName());
        querySet.put(archivePersonNotification.replace(FILTER_TOKEN, filter), bindVariablesList);
        String archiveTeamNotification = ARCHIVE_NOTIFICATIONS_BY_CATEGORY.replace(CATEGORY_TOKEN, NotificationCategory.TEAM.getName());
        querySet.put(archiveTeamNotification.replace(FILTER_TOKEN, filter), bindVariablesList);
        String archiveGroupNotification = ARCHIVE_NOTIFICATIONS_BY_CATEGORY.replace(CATEGORY_TOKEN, NotificationCategory.GROUP.getName());
        querySet.put(archiveGroupNotification.replace(FILTER_TOKEN, filter), bindVariablesList);
        // Must precede the SOURCE notification delete, because the subquery looks up SOURCE rows
        // in NTFN.
        querySet.put(ARCHIVE_SNS.replace(FILTER_TOKEN, filter), bindVariablesList);
        String archiveSourceNotification = ARCHIVE_NOTIFICATIONS_BY_CATEGORY.replace(CATEGORY_TOKEN, NotificationCategory.SOURCE.getName());
        querySet.put(archiveSourceNotification.replace(FILTER_TOKEN, filter), bindVariablesList);
        querySet.put(ARCHIVE_ENHANCED_MESSAGES.replace(FILTER_TOKEN, filter), bindVariablesList);
        // Events are deleted last, after every statement that filters on their ids.
        querySet.put(archiveEventQuery, bindVariablesList);

        return querySet;
    }

    /**
     * Returns map of query strings and list of parameter values needed to execute each query
     * Returns queries that should be executed in the order defined in the map
     * Returns query strings with any calculated parameters already populated
     *
     * @param expiryTime time up to which to archive
     * @param batchSize how many rows to remove in each batch
     * @return map of query strings and list of binding values for these strings
     */
    public  static Map<String, List<Object>> getArchiveAPIAQueries(Timestamp expiryTime, int batchSize) {
        Map<String, List<Object>> querySet = new LinkedHashMap<String, List<Object>>();
        // Same inclusive window, from epoch 0 to expiryTime. One execution deletes at most
        // batchSize queue rows.
        List<Object> bindVariablesList = Arrays.asList((Object)new Timestamp(0),expiryTime);
        querySet.put(ARCHIVE_APIA_OUTBOUND.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
        return  querySet;
    }

    /**
     * Returns map of query strings and list of parameter values needed to execute each query
     * Returns queries that should be executed in the order defined in the map
     * Returns query strings with any calculated parameters already populated
     *
     * @param expiryTime time up to which to archive
     * @param batchSize how many rows to remove in each batch
     * @return map of query strings and list of binding values for these strings
     */
    public static Map<String, List<Object>>  getArchiveAuditEventQueries(Timestamp expiryTime, int batchSize) {
        Map<String, List<Object>> querySet = new LinkedHashMap<String, List<Object>>();
        // Same inclusive window, from epoch 0 to expiryTime. One execution deletes at most
        // batchSize audit rows.
        List<Object> bindVariablesList = Arrays.asList((Object)new Timestamp(0),expiryTime);
        querySet.put(ARCHIVE_AUDIT_EVENTS.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
        return querySet;
    }
}

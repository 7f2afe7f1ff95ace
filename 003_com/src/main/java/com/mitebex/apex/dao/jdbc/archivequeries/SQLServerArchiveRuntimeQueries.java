/*
 * Builds ordered SQL Server DELETE and UPDATE statements that purge events, their notifications
 * and script objects, outbound queue rows and audit rows created between the epoch and an expiry
 * time. Each public method returns a LinkedHashMap from finished SQL text to its bind values, and
 * insertion order puts dependent rows before the rows they point at, ending with the EVS delete.
 * Every statement has exactly two placeholders, bound to Timestamp(0) and the expiry time for its
 * BETWEEN range. The batch size is spliced into TOP clauses as text, not bound.
 */
package com.mitebex.apex.dao.jdbc.archivequeries;

import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.apex.model.notifications.NotificationCategory;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SQLServerArchiveRuntimeQueries {

    /**
     * Replaced with String.valueOf(batchSize); for example, 500 turns "SELECT TOP %%BATCHSIZE%%
     * EV_ID" into "SELECT TOP 500 EV_ID".
     */
    private static final String BATCH_SIZE_TOKEN = "%%BATCHSIZE%%";

    /**
     * Picks the lowest batchSize event ids in the range. It is re-run inside each statement, but
     * only the final EVS delete removes events, so every earlier statement in one pass sees the
     * same ids if no other rows change meanwhile.
     */
    private static final String EVENT_ID_FILTER_BY_WHEN_CREATED = "(SELECT TOP " + BATCH_SIZE_TOKEN + " EV_ID "
            + "FROM EVS WHERE WHEN_CREATED BETWEEN ? AND ? ORDER BY EV_ID)";

    /**
     * Same selection as above, skipping events whose STATUS is ACTIVE.
     */
    private static final String EVENT_ID_FILTER_BY_WHEN_CREATED_NO_ACTIVE = "(SELECT TOP " + BATCH_SIZE_TOKEN + " EV_ID "
            + "FROM EVS WHERE STATUS <> 'ACTIVE' AND WHEN_CREATED BETWEEN ? AND ? ORDER BY EV_ID)";

    /**
     * Script objects owned by processes of the batch events; this and the next three statements
     * are added only when active events are included.
     */
    private static final String ARCHIVE_SCRIPT_OBJ_1 = "DELETE FROM SCR_OBJS WHERE OBJ_KEY IN "
            + "(SELECT SCR_OBJ_KEY FROM POS_OBJS WHERE PROC_ID IN "
            + " (SELECT PROC_ID FROM PROCES WHERE EV_ID IN "
            + EVENT_ID_FILTER_BY_WHEN_CREATED + "))";

    private static final String ARCHIVE_SCRIPT_OBJ_2 = "DELETE FROM SCR_OBJS WHERE OBJ_KEY IN "
            + "(SELECT SCRIPT_OBJECT_KEY FROM SNS WHERE NTFN_ID IN "
            + " (SELECT NTFN_ID FROM NTFN WHERE EV_ID IN "
            + EVENT_ID_FILTER_BY_WHEN_CREATED + "))";

    private static final String ARCHIVE_SCRIPT_OBJ_3 = "DELETE FROM SCR_OBJS WHERE OBJ_KEY IN "
            + "(SELECT SCR_OBJ_ID FROM EV_RECIPIENT_SO WHERE EV_ID IN "
            + EVENT_ID_FILTER_BY_WHEN_CREATED + ")";

    /**
     * Removes SCS rows whose interpreter belongs to a process of a batch event.
     */
    private static final String ARCHIVE_INTEPRETER = "DELETE FROM SCS WHERE INTERPRETER_ID IN "
            + "(SELECT INTERPRETER_ID FROM PROCES "
            + "WHERE EV_ID IN " + EVENT_ID_FILTER_BY_WHEN_CREATED + ")";

    /**
     * TOP in a DELETE without ORDER BY removes up to batchSize rows with no set order among the
     * matches.
     */
    private static final String ARCHIVE_APIA_OUTBOUND = "DELETE TOP(" + BATCH_SIZE_TOKEN + ") FROM APIA_OUTBOUND_QUEUE "
            + "WHERE WHEN_CREATED BETWEEN ? AND ?";

    private static final String CATEGORY_TOKEN = "%%CAT%%";

    private static final String FILTER_TOKEN = "%%FILTER%%";

    /**
     * Quoted literal list dropped into an IN clause by the recipient and team escalation deletes.
     */
    private static final String NOTIFICATION_CATEGORIES = "'GROUP', 'TEAM', 'DYNAMIC_TEAM', 'PERSON', 'DEVICE'";

    /**
     * Notification events are matched through the notification they originated from, so this must
     * run while those NTFN rows still exist.
     */
    private static final String ARCHIVE_NOTIFICATION_EVENTS = "DELETE FROM NTFN_EVS "
            + "WHERE EXISTS (SELECT 1 FROM NTFN WHERE NTFN_ID=NTFN_EVS.ORIGIN_NTFN_ID AND EV_ID IN " + FILTER_TOKEN + ")";

    /**
     * The category is placed inside single quotes as literal SQL text, so a category name must not
     * contain a quote.
     */
    private static final String ARCHIVE_NOTIFICATIONS_BY_CATEGORY = "DELETE FROM NTFN "
            + "WHERE CAT = '" + CATEGORY_TOKEN + "' AND EV_ID IN " + FILTER_TOKEN;

    /**
     * Only escalation rows of DEVICE notifications are removed here.
     */
    private static final String ARCHIVE_PERSON_ESCALATION = "DELETE FROM PN_ESC_NTNF WHERE NTFN_ID IN "
            + "(SELECT NTFN_ID FROM NTFN WHERE CAT = 'DEVICE' AND EV_ID IN " + FILTER_TOKEN + ")";

    private static final String ARCHIVE_RECIPIENT_NOTIFICATIONS = "DELETE FROM RECIPIENT_NTFN WHERE NTFN_ID IN "
            + "(SELECT NTFN_ID FROM NTFN WHERE CAT IN " + "(" + NOTIFICATION_CATEGORIES + ")" + " AND EV_ID IN " + FILTER_TOKEN + ")";

    private static final String ARCHIVE_TEAM_ESCALATION = "DELETE FROM TN_ESC_NTNF WHERE NTFN_ID IN "
            + "(SELECT NTFN_ID FROM NTFN WHERE CAT IN " + "(" + NOTIFICATION_CATEGORIES + ")" + " AND EV_ID IN " + FILTER_TOKEN + ")";

    private static final String ARCHIVE_SNS = "DELETE FROM SNS WHERE NTFN_ID IN "
            + "(SELECT NTFN_ID FROM NTFN WHERE CAT='SOURCE' AND EV_ID IN " + FILTER_TOKEN + ")";

    private static final String ARCHIVE_ENHANCED_MESSAGES = "DELETE FROM ENH_MSGS WHERE EV_ID IN " + FILTER_TOKEN;

    /**
     * Its WHERE clause matches EVENT_ID_FILTER_BY_WHEN_CREATED, so it deletes exactly the events
     * whose dependent rows the earlier statements removed.
     */
    private static final String ARCHIVE_EVENTS_IACTIVE = "DELETE FROM EVS WHERE EV_ID IN "
            + "(SELECT TOP " + BATCH_SIZE_TOKEN + " EV_ID FROM EVS WHERE WHEN_CREATED BETWEEN ? AND ? ORDER BY EV_ID)";

    private static final String ARCHIVE_EVENTS_NOACTIVE = "DELETE FROM EVS WHERE EV_ID IN "
            + "(SELECT TOP " + BATCH_SIZE_TOKEN + " EV_ID FROM EVS WHERE STATUS <> 'ACTIVE' AND WHEN_CREATED BETWEEN ? AND ? ORDER BY EV_ID)";

    private static final String ARCHIVE_AUDIT_EVENTS = "DELETE TOP(" + BATCH_SIZE_TOKEN + ") FROM AUDIT_EVS_ALL"
            + " WHERE WHEN_CREATED BETWEEN ? AND ?";

    /**
     * Deletes audit rows only when their event still exists and is not ACTIVE; rows with a null or
     * missing event never match and are left to the orphaned query.
     */
    private static final String ARCHIVE_AUDIT_EVENTS_EXCLUSIVE_ACTIVE = "DELETE TOP(" + BATCH_SIZE_TOKEN + ") ae "
            + "FROM AUDIT_EVS_ALL ae WHERE WHEN_CREATED BETWEEN ? AND ? "
            + "AND EXISTS (SELECT 1 FROM EVS e WHERE e.STATUS <> 'ACTIVE' "
            + "AND e.EV_ID = ae.EV_ID )";

    /**
     * Catches audit rows whose EV_ID is null or points at no event row.
     */
    private static final String ARCHIVE_ORPHANED_AUDIT_EVENTS = "DELETE TOP(" + BATCH_SIZE_TOKEN + ") ae "
            + "FROM AUDIT_EVS_ALL ae WHERE WHEN_CREATED BETWEEN ? AND ? "
            + "AND (ae.EV_ID IS NULL OR (ae.EV_ID IS NOT NULL AND NOT EXISTS "
            + "(SELECT 1 FROM EVS E WHERE E.EV_ID = ae.EV_ID)))";

    /**
     * Sets up to batchSize events in the range to TERMINATED_EXTERNAL; it is placed after the
     * script and interpreter deletes and before the notification deletes.
     */
    private static final String UPDATE_STATUS_FOR_ACHIVED_EVENTS = "UPDATE TOP(" + BATCH_SIZE_TOKEN + ")" +
            " EVS SET STATUS='" + EventStatus.TERMINATED_EXTERNAL.name() + "' WHERE WHEN_CREATED BETWEEN ? AND ?";

    /**
     * Keys are the statement texts, so two identical statements would collapse into one entry that
     * keeps the first position; all texts built here differ.
     */
    public static Map<String, List<Object>> getQueries(Timestamp expiryTime, boolean includesActive, int batchSize) {
        Map<String, List<Object>> querySet = new LinkedHashMap<>();
        String filter = null;
        String archiveEventQuery = null;
        // One fixed-size list is shared by every statement in the map and gives the two BETWEEN
        // bounds.
        List<Object> bindVariablesList = Arrays.asList(new Timestamp(0), expiryTime);

        // With includesActive, ACTIVE events are purged too, so their script objects, interpreters
        // and status update come first; otherwise only the filters change.
        if (includesActive) {
            querySet.put(ARCHIVE_SCRIPT_OBJ_1.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
            querySet.put(ARCHIVE_SCRIPT_OBJ_2.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
            querySet.put(ARCHIVE_SCRIPT_OBJ_3.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
            querySet.put(ARCHIVE_INTEPRETER.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
            querySet.put(UPDATE_STATUS_FOR_ACHIVED_EVENTS.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
            filter = EVENT_ID_FILTER_BY_WHEN_CREATED.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize));
            archiveEventQuery = ARCHIVE_EVENTS_IACTIVE.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize));
        } else {
            filter = EVENT_ID_FILTER_BY_WHEN_CREATED_NO_ACTIVE.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize));
            archiveEventQuery = ARCHIVE_EVENTS_NOACTIVE.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize));
        }

        // Runs before any NTFN delete because it joins back to NTFN to find its rows.
        querySet.put(ARCHIVE_NOTIFICATION_EVENTS.replace(FILTER_TOKEN, filter),
                bindVariablesList);

        //Archive Live Notifications
        String archiveLiveNotification = ARCHIVE_NOTIFICATIONS_BY_CATEGORY.replace(CATEGORY_TOKEN, NotificationCategory.LIVE.getName());
        // LIVE notifications are removed first; none of the child deletes here select the LIVE
        // category.
        querySet.put(archiveLiveNotification.replace(FILTER_TOKEN, filter), bindVariablesList);
        // Escalation and recipient rows are deleted before the DEVICE, PERSON, TEAM and GROUP
        // notifications they reference.
        querySet.put(ARCHIVE_PERSON_ESCALATION.replace(FILTER_TOKEN, filter), bindVariablesList);
        querySet.put(ARCHIVE_RECIPIENT_NOTIFICATIONS.replace(FILTER_TOKEN, filter), bindVariablesList);

        querySet.put(ARCHIVE_TEAM_ESCALATION.replace(FILTER_TOKEN, filter), bindVariablesList);

        String archiveDeviceNotification = ARCHIVE_NOTIFICATIONS_BY_CATEGORY.replace(CATEGORY_TOKEN, NotificationCategory.DEVICE.getName());
        querySet.put(archiveDeviceNotification.replace(FILTER_TOKEN, filter), bindVariablesList);

        //Archive Person Notifications
        String archivePersonNotification = ARCHIVE_NOTIFICATIONS_BY_CATEGORY.replace(CATEGORY_TOKEN, NotificationCategory.PERSON.getName());
        querySet.put(archivePersonNotification.replace(FILTER_TOKEN, filter), bindVariablesList);

        //Archive Team Notifications
        String archiveTeamNotification = ARCHIVE_NOTIFICATIONS_BY_CATEGORY.replace(CATEGORY_TOKEN, NotificationCategory.TEAM.getName());
        querySet.put(archiveTeamNotification.replace(FILTER_TOKEN, filter), bindVariablesList);

        //Archive Group Notifications
        String archiveGroupNotification = ARCHIVE_NOTIFICATIONS_BY_CATEGORY.replace(CATEGORY_TOKEN, NotificationCategory.GROUP.getName());
        querySet.put(archiveGroupNotification.replace(FILTER_TOKEN, filter), bindVariablesList);

        // SNS rows of SOURCE notifications go before the SOURCE notifications themselves.
        querySet.put(ARCHIVE_SNS.replace(FILTER_TOKEN, filter), bindVariablesList);

        //Archive Source Notifications
        String archiveSourceNotification = ARCHIVE_NOTIFICATIONS_BY_CATEGORY.replace(CATEGORY_TOKEN, NotificationCategory.SOURCE.getName());
        querySet.put(archiveSourceNotification.replace(FILTER_TOKEN, filter), bindVariablesList);
        querySet.put(ARCHIVE_ENHANCED_MESSAGES.replace(FILTER_TOKEN, filter), bindVariablesList);
        // The events themselves are deleted last, after every statement that filters on their ids.
        querySet.put(archiveEventQuery, bindVariablesList);

        return querySet;
    }

    /**
     * Returns one statement that trims the outbound queue by creation time, independent of event
     * status.
     */
    public static Map<String, List<Object>> getArchiveAPIAQueries(Timestamp expiryTime, int batchSize) {
        Map<String, List<Object>> querySet = new LinkedHashMap<>();
        List<Object> bindVariablesList = Arrays.asList(new Timestamp(0), expiryTime);
        querySet.put(ARCHIVE_APIA_OUTBOUND.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
        return querySet;
    }

    /**
     * Picks between an unconditional purge and one that keeps audit rows of ACTIVE events.
     */
    public static Map<String, List<Object>> getArchiveAuditEventQueries(Timestamp expiryTime, boolean includesActive, int batchSize) {
        Map<String, List<Object>> querySet = new LinkedHashMap<>();
        List<Object> bindVariablesList = Arrays.asList(new Timestamp(0), expiryTime);

        if (includesActive) {
            querySet.put(ARCHIVE_AUDIT_EVENTS.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
        } else {
            querySet.put(ARCHIVE_AUDIT_EVENTS_EXCLUSIVE_ACTIVE.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
        }
        return querySet;
    }

    /**
     * Separate from getArchiveAuditEventQueries because neither of its statements reaches audit
     * rows with no matching event.
     */
    public static Map<String, List<Object>> getArchiveOrphanedAuditEventQueries(Timestamp expiryTime, int batchSize) {
        Map<String, List<Object>> querySet = new LinkedHashMap<>();
        List<Object> bindVariablesList = Arrays.asList(new Timestamp(0), expiryTime);
        querySet.put(ARCHIVE_ORPHANED_AUDIT_EVENTS.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
        return querySet;
    }
}

/*
 * Reads past alert reports and notification audit history with native SQL over two sets of tables,
 * a runtime set and an archived set, chosen by swapping placeholder table names in query
 * templates. The report methods choose a count template and a page template. getPastAlertReport
 * then fills the placeholders, counts the matching rows and fetches one page of audit ids. It
 * loads the full audit rows for those ids and turns each into an Alert through the injected
 * AlertFactory. Lookups for a single notification, its audit trail or its children query runtime
 * and archived tables together with union all and map aliased columns onto NotificationAuditEvent
 * beans.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.dao.PastAlertReportingDAO;
import com.mitebex.apex.dao.hibernate.types.TelviRoAuditEventTypeUserType;
import com.mitebex.apex.dao.hibernate.types.AuditEventTypeUserType;
import com.mitebex.apex.dao.hibernate.types.NotificationCategoryUserType;
import com.mitebex.apex.dao.hibernate.types.PersonDeliveryStatusUserType;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.event.EventImpl;
import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.apex.model.notifications.Alert;
import com.mitebex.apex.model.notifications.group.GroupAlert;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.web.reports.alerts.AlertFactory;
import com.mitebex.apex.web.reports.alerts.AlertPage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.transform.Transformers;
import org.hibernate.type.CustomType;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class PastAlertReportingDAOImpl extends HibernateDaoSupport implements PastAlertReportingDAO {
    /**
     * Placeholder put into every query template where the audit table name belongs; each method
     * replaces it before building a query.
     */
    private static final String REPLACEABLE_AUDIT_ENTITY_NAME = "{audit_entity}";
    /**
     * Placeholder for the event table name, replaced the same way as the audit placeholder.
     */
    private static final String REPLACEABLE_EVENT_ENTITY_NAME = "{event_entity}";
    /**
     * Maps each placeholder to its runtime table; ARCHIVED_ENTITY_NAME_MAP holds the same keys
     * mapped to the archived tables, so one template serves both sets.
     */
    private static final Map<String, String> RUNTIME_ENTITY_NAME_MAP = new HashMap<String, String>();
    private static final Map<String, String> ARCHIVED_ENTITY_NAME_MAP = new HashMap<String, String>();

    static {
        RUNTIME_ENTITY_NAME_MAP.put(REPLACEABLE_AUDIT_ENTITY_NAME, "AUDIT_EVS_ALL");
        RUNTIME_ENTITY_NAME_MAP.put(REPLACEABLE_EVENT_ENTITY_NAME, "EVS");
        ARCHIVED_ENTITY_NAME_MAP.put(REPLACEABLE_AUDIT_ENTITY_NAME, "AUDIT_EVS_ALL_ARC");
        ARCHIVED_ENTITY_NAME_MAP.put(REPLACEABLE_EVENT_ENTITY_NAME, "EVS_ARC");
    }

    /**
     * Each alias here must match a scalar name declared in setReturnValue and a
     * NotificationAuditEvent property, because aliasToBean fills the bean by alias. The table must
     * be aliased r_event.
     */
    private static final String AUDIT_EVENT_COLUMNS = "r_event.AUDIT_EV_ID as id, r_event.AUDIT_EV_TYPE as type, "
            + "r_event.CREATION_DATE as timestamp, r_event.AP_AUDIT_EV_TYPE as apAuditEventType, r_event.AP_AUDIT_MSG as auditMessage, "
            + "r_event.PERSON_ID as personId, r_event.EV_ID as eventId, r_event.NTFN_ID as notificationId, "
            + "r_event.RECIPIENT_ID as recipientId, r_event.NODE_ID as nodeId, r_event.DVC_ID as deviceId, "
            + "r_event.PERSON_DELIVERY_STATUS as personDeliveryStatus, r_event.RESPONSE as response, "
            + "r_event.DELIVERY_STATUS_ORDER as personDeliveryStatusOrder, "
            + "r_event.DELIVERY_STATUS_DISPLAY_ORDER as personStatusDisplayOrder, "
            + "r_event.NTFN_RECIPIENT_ID as notificationRecipientId, r_event.NTFN_CAT as category, "
            + "r_event.NTFN_CONTENT as notificationContent, r_event.PARENT_NTFN_ID as parentNotificationId, "
            + "r_event.NTFN_ACTIONS as notificationActions, r_event.ROOT_NTFN_ID as sourceNotificationId, r_event.ORG_ID as orgId";

    /**
     * Selects group creation audit rows (alias g_event) whose event has at least the supported
     * version, is neither ACTIVE nor SUSPENDED, and was created between :startDate and :endDate.
     * The enum constants are concatenated in as their string values.
     */
    private static final String PAST_GROUP_FILTER = " g_event.AP_AUDIT_EV_TYPE='"
            + TelviRoAuditEventType.GROUP_NOTIFICATION_CREATED
            + "' and g_event.EV_ID=ev.EV_ID and ev.VERSION >= "
            + Event.EventVersion.ALERT_REPORT_FROM_AUDIT_REPORT_VERSION.getSupportedVersion()
            + " and ev.STATUS not in  ( '" + EventStatus.ACTIVE + "', '" + EventStatus.SUSPENDED
            + "') and (g_event.CREATION_DATE between :startDate and :endDate) ";

    /**
     * Selects person creation rows for :recipientId whose own event (joined via p_event.EV_ID) is
     * finished, or whose notification also has a DELINK_PERSON_NOTIFICATION row. The parentheses
     * keep the or from swallowing the date condition.
     */
    private static final String PAST_PERSON_AUDIT_EVENTS_WITH_PERSON_EVENT_FILTER = " p_event.RECIPIENT_ID=:recipientId "
            + "and p_event.AP_AUDIT_EV_TYPE='"
            + TelviRoAuditEventType.PERSON_NOTIFICATION_CREATED
            + "' and p_event.EV_ID=ev.EV_ID and ev.VERSION >= "
            + Event.EventVersion.ALERT_REPORT_FROM_AUDIT_REPORT_VERSION.getSupportedVersion()
            + " and (ev.STATUS not in  ( '" + EventStatus.ACTIVE + "', '" + EventStatus.SUSPENDED
            + "') "
            + " or exists (select p_event1.AUDIT_EV_ID from "
            + REPLACEABLE_AUDIT_ENTITY_NAME
            + " p_event1 where p_event1.NTFN_ID=p_event.NTFN_ID and "
            + "p_event1.AP_AUDIT_EV_TYPE='"
            + TelviRoAuditEventType.DELINK_PERSON_NOTIFICATION
            + "')) and (p_event.CREATION_DATE between :startDate and :endDate) ";

    /**
     * Same as the person-event filter except that the event is joined through g_event.EV_ID, so it
     * only works where g_event is in the from clause, as in GROUP_TEAM_PERSON_TABLES.
     */
    private static final String PAST_PERSON_AUDIT_EVENTS_WITH_GROUP_EVENT_FILTER = " p_event.RECIPIENT_ID=:recipientId "
            + "and p_event.AP_AUDIT_EV_TYPE='"
            + TelviRoAuditEventType.PERSON_NOTIFICATION_CREATED
            + "' and g_event.EV_ID=ev.EV_ID and ev.VERSION >= "
            + Event.EventVersion.ALERT_REPORT_FROM_AUDIT_REPORT_VERSION.getSupportedVersion()
            + " and (ev.STATUS not in  ( '" + EventStatus.ACTIVE + "', '" + EventStatus.SUSPENDED
            + "') "
            + " or exists (select p_event1.AUDIT_EV_ID from "
            + REPLACEABLE_AUDIT_ENTITY_NAME
            + " p_event1 where p_event1.NTFN_ID=p_event.NTFN_ID and "
            + "p_event1.AP_AUDIT_EV_TYPE='"
            + TelviRoAuditEventType.DELINK_PERSON_NOTIFICATION
            + "')) and (p_event.CREATION_DATE between :startDate and :endDate) ";

    /**
     * Starts with and; keeps person rows whose notification hangs under a team notification whose
     * parent is a group notification sent to :groupId, following PARENT_NTFN_ID upward two levels.
     */
    private static final String PAST_PERSON_AUDIT_EVENTS_WITH_GROUP_FILTER = " and exists (select p_event1.AUDIT_EV_ID from "
            + REPLACEABLE_AUDIT_ENTITY_NAME
            + " p_event1, "
            + REPLACEABLE_AUDIT_ENTITY_NAME
            + " t_event, "
            + REPLACEABLE_AUDIT_ENTITY_NAME
            + " g_event where p_event1.PARENT_NTFN_ID = t_event.NTFN_ID and t_event.PARENT_NTFN_ID = g_event.NTFN_ID and g_event.RECIPIENT_ID = :groupId and t_event.AP_AUDIT_EV_TYPE = '"
            + TelviRoAuditEventType.TEAM_NOTIFICATION_CREATED
            + "' "
            + "and g_event.AP_AUDIT_EV_TYPE = '"
            + TelviRoAuditEventType.GROUP_NOTIFICATION_CREATED
            + "' "
            + " and p_event1.NTFN_ID = p_event.NTFN_ID)";
    /**
     * Limits g_event to groups whose GRP_SUPS rows list :recipientId as a supervisor, so the
     * person-id parameter here means the supervisor.
     */
    private static final String SUPERVISOR_FILTER = " and g_event.RECIPIENT_ID in (select GRP_ID  from GRP_SUPS where PERSON_ID = :recipientId) ";

    // restricts to the creation events of each notification kind
    private static final String CREATION_EVENT_FILTER = " and (" + "r_event.AP_AUDIT_EV_TYPE = '"
            + TelviRoAuditEventType.DEVICE_NOTIFICATION_CREATED + "' or r_event.AP_AUDIT_EV_TYPE = '"
            + TelviRoAuditEventType.PERSON_NOTIFICATION_CREATED + "' or r_event.AP_AUDIT_EV_TYPE = '"
            + TelviRoAuditEventType.TEAM_NOTIFICATION_CREATED + "' or r_event.AP_AUDIT_EV_TYPE = '"
            + TelviRoAuditEventType.LIVE_NOTIFICATION_CREATED + "' or r_event.AP_AUDIT_EV_TYPE = '"
            + TelviRoAuditEventType.GROUP_NOTIFICATION_CREATED + "')";

    /**
     * Counts person creation rows for one group: the direct event join from the person filter plus
     * the team-to-group exists check bound to :groupId.
     */
    private static final String COUNT_GROUPED_PAST_PERSON_AUDIT_EVENTS = "select count(p_event.AUDIT_EV_ID) from "
            + REPLACEABLE_AUDIT_ENTITY_NAME + " p_event, " + REPLACEABLE_EVENT_ENTITY_NAME + " ev where "
            + PAST_PERSON_AUDIT_EVENTS_WITH_PERSON_EVENT_FILTER +
            PAST_PERSON_AUDIT_EVENTS_WITH_GROUP_FILTER;

    /**
     * Links person row to team row and team row to group row through PARENT_NTFN_ID, requiring the
     * middle and top rows to be team and group creation events.
     */
    private static final String GROUP_TEAM_PERSON_FILTER = " and p_event.PARENT_NTFN_ID = t_event.NTFN_ID and t_event.PARENT_NTFN_ID = g_event.NTFN_ID and t_event.AP_AUDIT_EV_TYPE = '"
            + TelviRoAuditEventType.TEAM_NOTIFICATION_CREATED + "' " +
            "and g_event.AP_AUDIT_EV_TYPE = '" + TelviRoAuditEventType.GROUP_NOTIFICATION_CREATED + "' ";

    /**
     * Declares the three aliases of the audit table that GROUP_TEAM_PERSON_FILTER and the
     * group-event filter join together.
     */
    private static final String GROUP_TEAM_PERSON_TABLES = REPLACEABLE_AUDIT_ENTITY_NAME + " p_event, "
            + REPLACEABLE_AUDIT_ENTITY_NAME + " t_event, " + REPLACEABLE_AUDIT_ENTITY_NAME + " g_event ";

    /**
     * Counts person notifications reached through a group and team for the recipient; it must
     * select the same rows as QUERY_ALL_PERSON_PAST_AUDIT_EVENTS_FROM_GROUP or the page totals
     * will not match the union.
     */
    private static final String COUNT_ALL_PERSON_PAST_AUDIT_EVENTS_FROM_GROUP = "select count (p_event.AUDIT_EV_ID) from "
            + REPLACEABLE_EVENT_ENTITY_NAME + " ev, " + GROUP_TEAM_PERSON_TABLES +
            " where " + PAST_PERSON_AUDIT_EVENTS_WITH_GROUP_EVENT_FILTER + GROUP_TEAM_PERSON_FILTER;

    /**
     * Counts person notifications whose parent is the root notification itself; added to the group
     * count, it gives the total for the two halves of the union query.
     */
    private static final String COUNT_ALL_DIRECT_PERSON_PAST_AUDIT_EVENTS = "select count (p_event.AUDIT_EV_ID) from "
            + REPLACEABLE_EVENT_ENTITY_NAME + " ev, "
            + REPLACEABLE_AUDIT_ENTITY_NAME + " p_event " +
            " where " + PAST_PERSON_AUDIT_EVENTS_WITH_PERSON_EVENT_FILTER +
            " and p_event.PARENT_NTFN_ID = p_event.ROOT_NTFN_ID  ";

    /**
     * First half of the ungrouped union. It returns the id and creation date as rcdate, and its
     * column list must match QUERY_ALL_DIRECT_PERSON_PAST_AUDIT_EVENTS for union all to work.
     * Ordering is applied outside the union.
     */
    private static final String QUERY_ALL_PERSON_PAST_AUDIT_EVENTS_FROM_GROUP = "select p_event.AUDIT_EV_ID, p_event.CREATION_DATE as rcdate from "
            + GROUP_TEAM_PERSON_TABLES
            + ", "
            + REPLACEABLE_EVENT_ENTITY_NAME
            + " ev "
            + "where "
            + PAST_PERSON_AUDIT_EVENTS_WITH_GROUP_EVENT_FILTER
            +
            " and p_event.PARENT_NTFN_ID = t_event.NTFN_ID and t_event.PARENT_NTFN_ID = g_event.NTFN_ID "
            + "and t_event.AP_AUDIT_EV_TYPE = '"
            + TelviRoAuditEventType.TEAM_NOTIFICATION_CREATED
            + "' "
            + "and g_event.AP_AUDIT_EV_TYPE = '"
            + TelviRoAuditEventType.GROUP_NOTIFICATION_CREATED
            + "' ";

    /**
     * Second half of the ungrouped union: person rows whose PARENT_NTFN_ID equals ROOT_NTFN_ID,
     * with the same two columns as the first half.
     */
    private static final String QUERY_ALL_DIRECT_PERSON_PAST_AUDIT_EVENTS = "select p_event.AUDIT_EV_ID, p_event.CREATION_DATE rcdate from "
            + REPLACEABLE_AUDIT_ENTITY_NAME
            + " p_event, "
            + REPLACEABLE_EVENT_ENTITY_NAME
            + " ev "
            + "where "
            + PAST_PERSON_AUDIT_EVENTS_WITH_PERSON_EVENT_FILTER
            +
            " and p_event.PARENT_NTFN_ID = p_event.ROOT_NTFN_ID ";

    /**
     * Page query for one group, newest first; :groupId is bound only because the caller passes a
     * non-null group.
     */
    private static final String QUERY_GROUPED_PERSON_PAST_AUDIT_EVENTS = "select p_event.*, p_event.CREATION_DATE rcdate from "
            + GROUP_TEAM_PERSON_TABLES
            + ", "
            + REPLACEABLE_EVENT_ENTITY_NAME
            + " ev "
            + "where "
            + PAST_PERSON_AUDIT_EVENTS_WITH_GROUP_EVENT_FILTER
            +
            " and p_event.PARENT_NTFN_ID = t_event.NTFN_ID and t_event.PARENT_NTFN_ID = g_event.NTFN_ID and g_event.RECIPIENT_ID = :groupId "
            + "and t_event.AP_AUDIT_EV_TYPE = '" + TelviRoAuditEventType.TEAM_NOTIFICATION_CREATED
            + "' "
            + "and g_event.AP_AUDIT_EV_TYPE = '"
            + TelviRoAuditEventType.GROUP_NOTIFICATION_CREATED
            + "' order by rcdate desc";

    /**
     * Counts group creation events, within the date range, for every group the person supervises.
     */
    private static final String COUNT_ALL_SUPERVISED_PAST_PERSON_AUDIT_EVENTS = "select count(g_event.AUDIT_EV_ID) from "
            + REPLACEABLE_AUDIT_ENTITY_NAME
            + " g_event, "
            + REPLACEABLE_EVENT_ENTITY_NAME
            + " ev "
            + "where "
            + PAST_GROUP_FILTER + SUPERVISOR_FILTER;

    /**
     * Same supervised count narrowed to the single group bound as :groupId.
     */
    private static final String COUNT_GROUPED_SUPERVISED_PAST_PERSON_AUDIT_EVENTS = "select count(g_event.AUDIT_EV_ID) from "
            + REPLACEABLE_AUDIT_ENTITY_NAME
            + " g_event, "
            + REPLACEABLE_EVENT_ENTITY_NAME
            + " ev "
            + "where "
            + PAST_GROUP_FILTER + SUPERVISOR_FILTER
            +
            " and g_event.RECIPIENT_ID = :groupId";

    /**
     * Page query for all supervised groups. It returns the group row id first, which
     * getNotificationAuditEvents reads as the id, ordered newest first.
     */
    private static final String QUERY_PERSON_SUPERSIED_PAST_AUDIT_EVENTS = "select g_event.AUDIT_EV_ID, g_event.CREATION_DATE as rcdate from "
            + REPLACEABLE_AUDIT_ENTITY_NAME
            + " g_event, "
            + REPLACEABLE_EVENT_ENTITY_NAME
            + " ev "
            + "where "
            + PAST_GROUP_FILTER
            +
            SUPERVISOR_FILTER
            +
            " order by g_event.CREATION_DATE desc";

    /**
     * Supervised page query narrowed to one group, with the same two columns and order as the
     * unnarrowed version.
     */
    private static final String QUERY_GROUPED_PERSON_SUPERSIED_PAST_AUDIT_EVENTS = "select g_event.AUDIT_EV_ID, g_event.CREATION_DATE as rcdate from "
            + REPLACEABLE_AUDIT_ENTITY_NAME
            + " g_event, "
            + REPLACEABLE_EVENT_ENTITY_NAME
            + " ev "
            + "where "
            + PAST_GROUP_FILTER
            +
            SUPERVISOR_FILTER
            +
            " and g_event.RECIPIENT_ID = :groupId order by g_event.CREATION_DATE desc";

    /**
     * Loads full audit rows for the page ids; the query is mapped with addEntity, not the scalar
     * aliases.
     */
    private static final String QUERY_NOTIFICATION_AUDIT_EVENTS = "SELECT p_event.* FROM "
            + REPLACEABLE_AUDIT_ENTITY_NAME
            + " p_event WHERE p_event.audit_ev_id IN (:ids) ORDER BY p_event.CREATION_DATE DESC";

    /**
     * Returns the creation row of one notification, with columns aliased for setReturnValue and
     * aliasToBean.
     */
    private static final String QUERY_CREATION_AUDIT_EVENT = "select " + AUDIT_EVENT_COLUMNS + " from "
            + REPLACEABLE_AUDIT_ENTITY_NAME
            + " r_event where r_event.NTFN_ID = :notificationId " + CREATION_EVENT_FILTER;

    /**
     * Adds rcdate so the outer select built in getAllAuditEvents can order the union of runtime
     * and archived rows.
     */
    private static final String QUERY_ALL_AUDIT_EVENTS = "select "
            + AUDIT_EVENT_COLUMNS
            + ", r_event.CREATION_DATE rcdate from "
            + REPLACEABLE_AUDIT_ENTITY_NAME
            + " r_event where r_event.NTFN_ID = :notificationId ";

    /**
     * Same columns as QUERY_ALL_AUDIT_EVENTS but matched on PARENT_NTFN_ID, so it returns the
     * audit rows of the direct children.
     */
    private static final String QUERY_ALL_CHILDREN_AUDIT_EVENT = "select "
            + AUDIT_EVENT_COLUMNS + ", r_event.CREATION_DATE rcdate from " + REPLACEABLE_AUDIT_ENTITY_NAME
            + " r_event where r_event.PARENT_NTFN_ID = :notificationId ";

    /**
     * Creation rows of the direct children of a notification, without rcdate because it is not
     * wrapped in an ordered outer select.
     */
    private static final String QUERY_ALL_CHILDREN_CREATION_AUDIT_EVENT = "select " + AUDIT_EVENT_COLUMNS + " from "
            + REPLACEABLE_AUDIT_ENTITY_NAME + " r_event where r_event.PARENT_NTFN_ID = :notificationId "
            + CREATION_EVENT_FILTER;

    /**
     * Only the event placeholder is used here; getEvent runs it once per table set.
     */
    private static final String QUERY_EVENT = "select ev.* from " + REPLACEABLE_EVENT_ENTITY_NAME
            + " ev where ev.EV_ID = :evId ";

    /**
     * Injected through setAlertFactory; it must be set before getNotification or either report
     * method builds alerts.
     */
    private AlertFactory alertFactory;

    /**
     * Builds one page of past alerts received by the person. Without a group it unions
     * group-routed and direct person notifications; with a group it keeps only those routed
     * through that group.
     */
    @Override
    public AlertPage getPastPersonAuditEvents(Person person, DateRange dateRange, Group group, int pageNumber,
                                              int pageSize, boolean isRuntime) {
        // Runtime tables are the default; isRuntime false switches every placeholder to the
        // archived tables.
        Map<String, String> entityNames = RUNTIME_ENTITY_NAME_MAP;
        if (!isRuntime) {
            entityNames = ARCHIVED_ENTITY_NAME_MAP;
        }
        if (group == null) {
            // The union has no order of its own, so it is wrapped and sorted by rcdate descending.
            // Paging then applies to the combined newest-first list.
            String strQuery = "select t.* from ("
                    + QUERY_ALL_PERSON_PAST_AUDIT_EVENTS_FROM_GROUP
                    + " union all "
                    + QUERY_ALL_DIRECT_PERSON_PAST_AUDIT_EVENTS
                    + ") t order by rcdate desc";
            // Two count queries are passed because each half of the union needs its own count;
            // getPastAlertReport adds them.
            return getPastAlertReport(person, group, dateRange, pageNumber, pageSize,
                    COUNT_ALL_PERSON_PAST_AUDIT_EVENTS_FROM_GROUP,
                    COUNT_ALL_DIRECT_PERSON_PAST_AUDIT_EVENTS, strQuery, entityNames);
        }
        // The grouped case needs one count, so the second count is null.
        return getPastAlertReport(person, group, dateRange, pageNumber, pageSize,
                COUNT_GROUPED_PAST_PERSON_AUDIT_EVENTS, null, QUERY_GROUPED_PERSON_PAST_AUDIT_EVENTS, entityNames);
    }

    /**
     * Builds one page of group notifications for groups the person supervises, optionally narrowed
     * to one group; only one count query is needed in either case.
     */
    @Override
    public AlertPage getPastGroupAuditEvents(Person person, DateRange dateRange, Group group, int pageNumber,
                                             int pageSize, boolean isRuntime) {
        Map<String, String> entityNames = RUNTIME_ENTITY_NAME_MAP;
        if (!isRuntime) {
            entityNames = ARCHIVED_ENTITY_NAME_MAP;
        }
        if (group == null) {
            return getPastAlertReport(person, group, dateRange, pageNumber, pageSize,
                    COUNT_ALL_SUPERVISED_PAST_PERSON_AUDIT_EVENTS, null,
                    QUERY_PERSON_SUPERSIED_PAST_AUDIT_EVENTS, entityNames);
        }
        return getPastAlertReport(person, group, dateRange, pageNumber, pageSize,
                COUNT_GROUPED_SUPERVISED_PAST_PERSON_AUDIT_EVENTS, null,
                QUERY_GROUPED_PERSON_SUPERSIED_PAST_AUDIT_EVENTS, entityNames);
    }

    /**
     * Builds an Alert from the creation audit row searched across runtime and archived tables, or
     * returns null when the notification has no creation row.
     */
    @Override
    public Alert getNotification(long notificationId) {
        NotificationAuditEvent ae = getCreationEvent(notificationId);
        if (ae == null) {
            return null;
        }
        return alertFactory.createAlert(null, ae);
    }

    /**
     * The cast throws ClassCastException when the factory builds an Alert that is not a GroupAlert
     * for this id.
     */
    @Override
    public GroupAlert getGroupNotification(long id) {
        return (GroupAlert) getNotification(id);
    }

    /**
     * Returns every audit row of the notification from both table sets, oldest first.
     */
    @Override
    public List<NotificationAuditEvent> getAllAuditEvents(long notificationId) {
        return getAllAuditEvents(notificationId, QUERY_ALL_AUDIT_EVENTS);
    }

    /**
     * Returns every audit row whose parent is the given notification, from both table sets, oldest
     * first.
     */
    @Override
    public List<NotificationAuditEvent> getChildAuditEvents(long notificationId) {
        return getAllAuditEvents(notificationId, QUERY_ALL_CHILDREN_AUDIT_EVENT);
    }

    /**
     * Builds the same template for the runtime and archived audit tables and joins them with union
     * all, so one query searches both.
     */
    @Override
    public NotificationAuditEvent getCreationEvent(long notificationId) {
        Map<String, String> entityNames = RUNTIME_ENTITY_NAME_MAP;
        String runTimeQueryStr = QUERY_CREATION_AUDIT_EVENT.replace(REPLACEABLE_AUDIT_ENTITY_NAME,
                entityNames.get(REPLACEABLE_AUDIT_ENTITY_NAME));
        entityNames = ARCHIVED_ENTITY_NAME_MAP;
        String archivedQueryStr = QUERY_CREATION_AUDIT_EVENT.replace(REPLACEABLE_AUDIT_ENTITY_NAME,
                entityNames.get(REPLACEABLE_AUDIT_ENTITY_NAME));
        // The query needs no outer select here because no ordering is applied to the combined
        // rows.
        String queryStr = runTimeQueryStr + " union all " + archivedQueryStr;
        SQLQuery query = getSession().createSQLQuery(queryStr);
        // Declares the scalar types so each aliased column is read with the right user type before
        // aliasToBean copies it into the bean.
        setReturnValue(query);
        query.setParameter("notificationId", notificationId);
        query.setResultTransformer(Transformers.aliasToBean(NotificationAuditEvent.class));
        List<NotificationAuditEvent> results = query.list();
        // Returns null when neither table set holds a creation row for the notification; otherwise
        // the first row is returned.
        if (results == null || results.isEmpty()) {
            return null;
        }
        return (NotificationAuditEvent) query.list().get(0);
    }

    /**
     * Finds the root of the notification's tree and returns the creation rows of that root's
     * direct children. Any missing step yields an empty list, never null.
     */
    @Override
    public List<NotificationAuditEvent> getRootChildrenCreationEvents(long notificationId) {
        NotificationAuditEvent cevent = getCreationEvent(notificationId);
        if (cevent == null) {
            return new ArrayList<NotificationAuditEvent>();
        }
        // All rows returned for the source id have NTFN_ID equal to it, so the first row's
        // notification id is that source id.
        List<NotificationAuditEvent> sevents = getAllAuditEvents(cevent.getSourceNotificationId());
        if (sevents.isEmpty()) {
            return new ArrayList<NotificationAuditEvent>();
        }
        Map<String, String> entityNames = RUNTIME_ENTITY_NAME_MAP;
        String runTimeQueryStr = QUERY_ALL_CHILDREN_CREATION_AUDIT_EVENT.replace(REPLACEABLE_AUDIT_ENTITY_NAME,
                entityNames.get(REPLACEABLE_AUDIT_ENTITY_NAME));
        entityNames = ARCHIVED_ENTITY_NAME_MAP;
        String archivedQueryStr = QUERY_ALL_CHILDREN_CREATION_AUDIT_EVENT.replace(REPLACEABLE_AUDIT_ENTITY_NAME,
                entityNames.get(REPLACEABLE_AUDIT_ENTITY_NAME));
        String queryStr = runTimeQueryStr + " union all " + archivedQueryStr;
        SQLQuery query = getSession().createSQLQuery(queryStr);
        setReturnValue(query);
        // The children query is bound to the root notification, not to the id passed in.
        query.setParameter("notificationId", sevents.get(0).getNotificationId());
        query.setResultTransformer(Transformers.aliasToBean(NotificationAuditEvent.class));
        return query.list();
    }

    /**
     * Looks in the runtime event table first and only queries the archived table when that finds
     * nothing; returns null when neither has the event.
     */
    @Override
    public Event getEvent(long eventId) {
        Map<String, String> entityNames = RUNTIME_ENTITY_NAME_MAP;
        String queryStr = QUERY_EVENT.replace(REPLACEABLE_EVENT_ENTITY_NAME, entityNames.get(REPLACEABLE_EVENT_ENTITY_NAME));
        // addEntity maps each row onto a managed EventImpl rather than onto scalars.
        Query query = getSession().createSQLQuery(queryStr).addEntity(EventImpl.class);
        query.setParameter("evId", eventId);
        List<Event> events = query.list();
        if (events != null && !events.isEmpty()) {
            return events.get(0);
        }

        // Reached only when the runtime table had no row for the id.
        entityNames = ARCHIVED_ENTITY_NAME_MAP;
        queryStr = QUERY_EVENT.replace(REPLACEABLE_EVENT_ENTITY_NAME, entityNames.get(REPLACEABLE_EVENT_ENTITY_NAME));
        query = getSession().createSQLQuery(queryStr).addEntity(EventImpl.class);
        query.setParameter("evId", eventId);
        events = query.list();
        if (events != null && !events.isEmpty()) {
            return events.get(0);
        }
        return null;
    }

    /**
     * Runs the given template against both table sets. The template must select rcdate and bind
     * :notificationId, because the outer query orders by rcdate ascending.
     */
    private List<NotificationAuditEvent> getAllAuditEvents(long notificationId, String sql) {
        Map<String, String> entityNames = RUNTIME_ENTITY_NAME_MAP;
        String runTimeQueryStr = sql.replace(REPLACEABLE_AUDIT_ENTITY_NAME,
                entityNames.get(REPLACEABLE_AUDIT_ENTITY_NAME));
        entityNames = ARCHIVED_ENTITY_NAME_MAP;
        String archivedQueryStr = sql.replace(REPLACEABLE_AUDIT_ENTITY_NAME,
                entityNames.get(REPLACEABLE_AUDIT_ENTITY_NAME));
        // Wrapping the union in an outer select lets one order by cover rows from both table sets.
        String queryStr = "select * from (" + runTimeQueryStr + " union all " + archivedQueryStr + ") t order by rcdate";
        SQLQuery query = getSession().createSQLQuery(queryStr);
        setReturnValue(query);
        query.setParameter("notificationId", notificationId);
        query.setResultTransformer(Transformers.aliasToBean(NotificationAuditEvent.class));
        return query.list();
    }

    /**
     * Fills the placeholders, sums one or two counts, then loads the requested page. pageNumber is
     * 1-based: pageNumber 3 with pageSize 20 gives firstRecord 40.
     */
    private AlertPage getPastAlertReport(Person person, Group group, DateRange dateRange, int pageNumber,
                                         int pageSize, String countQueryStr, String secondCountQueryStr,
                                         String entityQueryStr, Map<String, String> entityNames) {
        int firstRecord = (pageNumber - 1) * pageSize;

        // String.replace swaps every occurrence, which matters because several templates name the
        // audit table three or four times.
        countQueryStr = countQueryStr.replace(REPLACEABLE_AUDIT_ENTITY_NAME,
                entityNames.get(REPLACEABLE_AUDIT_ENTITY_NAME))
                .replace(REPLACEABLE_EVENT_ENTITY_NAME, entityNames.get(REPLACEABLE_EVENT_ENTITY_NAME));
        if (secondCountQueryStr != null) {
            secondCountQueryStr = secondCountQueryStr.replace(REPLACEABLE_AUDIT_ENTITY_NAME,
                    entityNames.get(REPLACEABLE_AUDIT_ENTITY_NAME))
                    .replace(REPLACEABLE_EVENT_ENTITY_NAME, entityNames.get(REPLACEABLE_EVENT_ENTITY_NAME));
        }
        entityQueryStr = entityQueryStr.replace(REPLACEABLE_AUDIT_ENTITY_NAME,
                entityNames.get(REPLACEABLE_AUDIT_ENTITY_NAME))
                .replace(REPLACEABLE_EVENT_ENTITY_NAME, entityNames.get(REPLACEABLE_EVENT_ENTITY_NAME));

        // recipientId, startDate and endDate are bound on every query, so each count and page
        // template passed in must declare them. :groupId must be declared exactly when a group is
        // given.
        Query countQuery = getSession().createSQLQuery(countQueryStr);
        countQuery.setParameter("recipientId", person.getId());
        // Dates are bound through TimestampUTCUserType, the same type used to read timestamps back
        // in setReturnValue.
        countQuery.setParameter("startDate", dateRange.getStartDate(),
                Hibernate.custom(TimestampUTCUserType.class));
        countQuery.setParameter("endDate", dateRange.getEndDate(),
                Hibernate.custom(TimestampUTCUserType.class));
        if (group != null) {
            countQuery.setParameter("groupId", group.getId());
        }
        // Native count results are cast to Number so the database's integer type does not matter.
        Number countValue = (Number) countQuery.uniqueResult();
        int size = countValue.intValue();

        // Only the ungrouped person report passes a second count; its result is added to the first
        // so the total covers both halves of the union.
        if (secondCountQueryStr != null) {
            countQuery = getSession().createSQLQuery(secondCountQueryStr);
            countQuery.setParameter("recipientId", person.getId());
            countQuery.setParameter("startDate", dateRange.getStartDate(),
                    Hibernate.custom(TimestampUTCUserType.class));
            countQuery.setParameter("endDate", dateRange.getEndDate(),
                    Hibernate.custom(TimestampUTCUserType.class));
            if (group != null) {
                countQuery.setParameter("groupId", group.getId());
            }
            countValue = (Number) countQuery.uniqueResult();
            size += countValue.intValue();
        }

        AlertPage page = new AlertPage();

        // Rounds up: 45 items at 20 per page gives 45/20 = 2 with remainder 5, so 3 pages.
        int numberOfPages = size / pageSize;
        if (size % pageSize > 0) {
            numberOfPages++;
        }

        page.setTotalNumberOfPages(numberOfPages);
        page.setTotalNumberOfItems(size);

        // A page starting beyond the total yields an empty item list without running the page
        // query, while the totals are still filled in.
        if (firstRecord > size) {
            page.setItems(new ArrayList<Alert>());
            return page;
        }
        Query pageQuery = getSession().createSQLQuery(entityQueryStr);
        pageQuery.setParameter("recipientId", person.getId());
        pageQuery.setParameter("startDate", dateRange.getStartDate(),
                Hibernate.custom(TimestampUTCUserType.class));
        pageQuery.setParameter("endDate", dateRange.getEndDate(),
                Hibernate.custom(TimestampUTCUserType.class));
        if (group != null) {
            pageQuery.setParameter("groupId", group.getId());
        }
        // The row limit is applied only for a positive pageSize.
        if (pageSize > 0) {
            pageQuery.setMaxResults(pageSize);
        }
        // Page 1 gives firstRecord 0, so no offset is set.
        if (firstRecord > 0) {
            pageQuery.setFirstResult(firstRecord);
        }

        // The page query yields only ids, so the full audit rows are loaded in a second query by
        // id. Paging happens in the first query only; the second repeats the newest-first order.
        List<NotificationAuditEvent> list = getNotificationAuditEvents(pageQuery.list(), entityNames);

        // Each full audit row becomes one Alert. The list stays empty when the id query found
        // nothing, because getNotificationAuditEvents then returns null.
        List<Alert> views = new ArrayList<Alert>();
        if (list != null && !list.isEmpty()) {
            Iterator<NotificationAuditEvent> iterator = list.iterator();
            while (iterator.hasNext()) {
                NotificationAuditEvent o = iterator.next();
                Alert alert = alertFactory.createAlert(o);
                views.add(alert);
            }
        }
        page.setItems(views);
        return page;
    }

    /**
     * Takes the first column of each page row as an audit id and loads those rows from the same
     * audit table set used for the page.
     */
    private List<NotificationAuditEvent> getNotificationAuditEvents(List<Object[]> eventList,
                                                                    Map<String, String> entityNames) {
        // Returns null for no rows so that an empty in list is never sent to the database.
        if (eventList == null || eventList.isEmpty()) {
            return null;
        }
        List notificationAuditEventList = new ArrayList();
        Iterator<Object[]> iterator = eventList.iterator();
        while (iterator.hasNext()) {
            Object[] o = iterator.next();
            // Only the first column is kept; the rcdate column was needed just for ordering and
            // paging.
            notificationAuditEventList.add(o[0]);
        }
        String entityQueryStr = QUERY_NOTIFICATION_AUDIT_EVENTS.replace(
                REPLACEABLE_AUDIT_ENTITY_NAME, entityNames.get(REPLACEABLE_AUDIT_ENTITY_NAME));
        Query query = getSession().createSQLQuery(entityQueryStr).addEntity(NotificationAuditEvent.class);
        // setParameterList expands the collected ids into the in clause.
        query.setParameterList("ids", notificationAuditEventList);
        return query.list();
    }

    /**
     * Declares each alias of AUDIT_EVENT_COLUMNS with its type, using custom user types for the
     * enum-like and timestamp columns. Once scalars are declared only these columns are returned,
     * so an extra rcdate column serves ordering without reaching the bean.
     */
    private void setReturnValue(SQLQuery query) {
        query.addScalar("id", StandardBasicTypes.LONG);
        query.addScalar("type", new CustomType(new AuditEventTypeUserType()));
        query.addScalar("timestamp", new CustomType(new TimestampUTCUserType()));
        query.addScalar("apAuditEventType", new CustomType(new TelviRoAuditEventTypeUserType()));
        query.addScalar("auditMessage", StandardBasicTypes.STRING);
        query.addScalar("personId", StandardBasicTypes.LONG);
        query.addScalar("eventId", StandardBasicTypes.LONG);
        query.addScalar("notificationId", StandardBasicTypes.LONG);
        query.addScalar("recipientId", StandardBasicTypes.LONG);
        query.addScalar("nodeId", StandardBasicTypes.LONG);
        query.addScalar("deviceId", StandardBasicTypes.LONG);
        query.addScalar("personDeliveryStatus", new CustomType(new PersonDeliveryStatusUserType()));
        query.addScalar("response", StandardBasicTypes.STRING);
        query.addScalar("personDeliveryStatusOrder", StandardBasicTypes.INTEGER);
        query.addScalar("personStatusDisplayOrder", StandardBasicTypes.INTEGER);
        query.addScalar("notificationRecipientId", StandardBasicTypes.LONG);
        query.addScalar("category", new CustomType(new NotificationCategoryUserType()));
        query.addScalar("notificationContent", StandardBasicTypes.STRING);
        query.addScalar("parentNotificationId", StandardBasicTypes.LONG);
        query.addScalar("notificationActions", StandardBasicTypes.STRING);
        query.addScalar("sourceNotificationId", StandardBasicTypes.LONG);
        query.addScalar("orgId", StandardBasicTypes.LONG);
    }

    public AlertFactory getAlertFactory() {
        return alertFactory;
    }

    /**
     * Called by the container or caller to supply the factory used to turn audit rows into alerts.
     */
    public void setAlertFactory(AlertFactory alertFactory) {
        this.alertFactory = alertFactory;
    }
}

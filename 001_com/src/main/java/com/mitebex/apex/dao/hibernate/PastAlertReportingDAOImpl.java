/*
 * Builds native SQL reports over notification audit records and their events, reading either live
 * tables or archive tables by swapping placeholder tokens in shared query templates. Paged reports
 * for a person's own alerts or the groups they supervise go through getPastAlertReport, which runs
 * one or two count queries, works out the page totals, then runs a paged row query and turns each
 * row into an Alert through alertFactory. Single-notification lookups union the runtime and
 * archive forms of one template and map the aliased columns onto NotificationAuditEvent through
 * setReturnValue and an alias-to-bean transformer. alertFactory must be set before the report or
 * notification methods are called.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.NotificationAuditEvent;
import com.mitebex.apex.dao.PastAlertReportingDAO;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.apex.database.HibernateCastUtil;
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
import java.util.List;
import java.util.Map;

import org.hibernate.SQLQuery;
import org.hibernate.Query;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;

public class PastAlertReportingDAOImpl extends GenericDAOImpl implements PastAlertReportingDAO {

    /**
     * Placeholders embedded in the SQL templates below; every template must pass through
     * buildTokenReplacedQuery before execution, because the database would otherwise see the
     * literal braces.
     */
    private static final String REPLACEABLE_AUDIT_ENTITY_NAME = "{audit_entity}";
    private static final String REPLACEABLE_EVENT_ENTITY_NAME = "{event_entity}";

    /**
     * Token-to-table maps, filled once in the static block and only read afterwards; the runtime
     * map points at live tables, the archived map at their archive counterparts.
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
     * Each alias matches a bean property that setReturnValue declares as a scalar; a new column
     * needs both an alias here and an addScalar entry there, or aliasToBean will not fill it.
     */
    private static final String AUDIT_EVENT_COLUMNS = "r_event.AUDIT_EV_ID as id, r_event.AUDIT_EV_TYPE as type, "
            + "r_event.CREATION_DATE as timestamp, r_event.AP_AUDIT_EV_TYPE as apAuditEventType, "
            + "r_event.AP_AUDIT_MSG as auditMessage, r_event.PERSON_ID as personId, r_event.EV_ID as eventId, "
            + "r_event.NTFN_ID as notificationId, r_event.RECIPIENT_ID as recipientId, r_event.NODE_ID as nodeId, "
            + "r_event.DVC_ID as deviceId, r_event.PERSON_DELIVERY_STATUS as personDeliveryStatus, "
            + "r_event.RESPONSE as response, r_event.DELIVERY_STATUS_ORDER as personDeliveryStatusOrder, "
            + "r_event.DELIVERY_STATUS_DISPLAY_ORDER as personStatusDisplayOrder, "
            + "r_event.NTFN_RECIPIENT_ID as notificationRecipientId, r_event.NTFN_CAT as category, "
            + "r_event.NTFN_CONTENT as notificationContent, r_event.PARENT_NTFN_ID as parentNotificationId, r_event.NTFN_ACTIONS as notificationActions, "
            + "r_event.ROOT_NTFN_ID as sourceNotificationId, r_event.ORG_ID as orgId";

    /**
     * Group creation records joined to their event, keeping only events that are neither ACTIVE
     * nor SUSPENDED and were created between the :startDate and :endDate parameters.
     */
    private static final String PAST_GROUP_FILTER = " g_event.AP_AUDIT_EV_TYPE='" + TelviRoAuditEventType.GROUP_NOTIFICATION_CREATED + "' and g_event.EV_ID=ev.EV_ID "
            + " and ev.STATUS not in  ( '" + EventStatus.ACTIVE + "', '" + EventStatus.SUSPENDED + "') and (g_event.CREATION_DATE between :startDate and :endDate) ";

    /**
     * Person creation records for :recipientId whose event has ended, or whose notification has a
     * delink record even while the event is still active or suspended. The nested {audit_entity}
     * means the whole composed query must be token-replaced, not just its outer FROM clause.
     */
    private static final String PAST_PERSON_AUDIT_EVENTS_WITH_PERSON_EVENT_FILTER = " p_event.RECIPIENT_ID=:recipientId and p_event.AP_AUDIT_EV_TYPE='" + TelviRoAuditEventType.PERSON_NOTIFICATION_CREATED
            + "' and p_event.EV_ID=ev.EV_ID "
            + " and (ev.STATUS not in  ( '" + EventStatus.ACTIVE + "', '" + EventStatus.SUSPENDED + "') "
            + " or exists (select p_event1.AUDIT_EV_ID from {audit_entity} p_event1 where p_event1.NTFN_ID=p_event.NTFN_ID and p_event1.AP_AUDIT_EV_TYPE='" + TelviRoAuditEventType.DELINK_PERSON_NOTIFICATION + "')) and (p_event.CREATION_DATE between :startDate and :endDate) ";

    /**
     * Same as the person filter but tied to the event through g_event, so it only works inside a
     * query that declares g_event and links p_event to it through the team chain.
     */
    private static final String PAST_PERSON_AUDIT_EVENTS_WITH_GROUP_EVENT_FILTER = " p_event.RECIPIENT_ID=:recipientId and p_event.AP_AUDIT_EV_TYPE='" + TelviRoAuditEventType.PERSON_NOTIFICATION_CREATED
            + "' and g_event.EV_ID=ev.EV_ID "
            + " and (ev.STATUS not in  ( '" + EventStatus.ACTIVE + "', '" + EventStatus.SUSPENDED + "') "
            + " or exists (select p_event1.AUDIT_EV_ID from {audit_entity} p_event1 where p_event1.NTFN_ID=p_event.NTFN_ID and p_event1.AP_AUDIT_EV_TYPE='" + TelviRoAuditEventType.DELINK_PERSON_NOTIFICATION + "')) and (p_event.CREATION_DATE between :startDate and :endDate) ";

    /**
     * Appended after a where clause; keeps person notifications whose parent is a team
     * notification whose parent is a group notification addressed to :groupId. It uses its own
     * aliases, so the outer query needs no t_event or g_event.
     */
    private static final String PAST_PERSON_AUDIT_EVENTS_WITH_GROUP_FILTER = " and exists (select p_event1.AUDIT_EV_ID from {audit_entity} p_event1, {audit_entity} t_event, {audit_entity} g_event where p_event1.PARENT_NTFN_ID = t_event.NTFN_ID and t_event.PARENT_NTFN_ID = g_event.NTFN_ID and g_event.RECIPIENT_ID = :groupId and t_event.AP_AUDIT_EV_TYPE = '" + TelviRoAuditEventType.TEAM_NOTIFICATION_CREATED + "' and g_event.AP_AUDIT_EV_TYPE = '" + TelviRoAuditEventType.GROUP_NOTIFICATION_CREATED + "' "
            + " and p_event1.NTFN_ID = p_event.NTFN_ID)";

    /**
     * Here :recipientId is the supervising person, and only groups listed for that person in
     * GRP_SUPS pass.
     */
    private static final String SUPERVISOR_FILTER = " and g_event.RECIPIENT_ID in (select GRP_ID "
            + " from GRP_SUPS where PERSON_ID = :recipientId) ";

    /**
     * Limits rows to the five creation audit types, so a lookup by notification returns its
     * creation record rather than later records for the same notification.
     */
    private static final String CREATION_EVENT_FILTER = " and (r_event.AP_AUDIT_EV_TYPE = '" + TelviRoAuditEventType.DEVICE_NOTIFICATION_CREATED + "' or r_event.AP_AUDIT_EV_TYPE = '" + TelviRoAuditEventType.PERSON_NOTIFICATION_CREATED + "' or r_event.AP_AUDIT_EV_TYPE = '" + TelviRoAuditEventType.TEAM_NOTIFICATION_CREATED + "' or r_event.AP_AUDIT_EV_TYPE = '" + TelviRoAuditEventType.LIVE_NOTIFICATION_CREATED + "' or r_event.AP_AUDIT_EV_TYPE = '" + TelviRoAuditEventType.GROUP_NOTIFICATION_CREATED + "')";

    /**
     * Count paired with QUERY_GROUPED_PERSON_PAST_AUDIT_EVENTS for the person report narrowed to
     * one group.
     */
    private static final String COUNT_GROUPED_PAST_PERSON_AUDIT_EVENTS = "select count(p_event.AUDIT_EV_ID) from {audit_entity} p_event, {event_entity} ev where " + PAST_PERSON_AUDIT_EVENTS_WITH_PERSON_EVENT_FILTER + PAST_PERSON_AUDIT_EVENTS_WITH_GROUP_FILTER;

    /**
     * Links a person record to its parent team record and that team record to its parent group
     * record.
     */
    private static final String GROUP_TEAM_PERSON_FILTER = " and p_event.PARENT_NTFN_ID = t_event.NTFN_ID and t_event.PARENT_NTFN_ID = g_event.NTFN_ID and t_event.AP_AUDIT_EV_TYPE = '"
            + TelviRoAuditEventType.TEAM_NOTIFICATION_CREATED
            + "' and g_event.AP_AUDIT_EV_TYPE = '" + TelviRoAuditEventType.GROUP_NOTIFICATION_CREATED + "' ";

    private static final String GROUP_TEAM_PERSON_TABLES = "{audit_entity} p_event, {audit_entity} t_event, {audit_entity} g_event ";

    /**
     * Counts person records reached through a group and team; getPastAlertReport adds it to
     * COUNT_ALL_DIRECT_PERSON_PAST_AUDIT_EVENTS to total the unioned person report.
     */
    private static final String COUNT_ALL_PERSON_PAST_AUDIT_EVENTS_FROM_GROUP = "select count (p_event.AUDIT_EV_ID) from {event_entity} ev, {audit_entity} p_event, {audit_entity} t_event, {audit_entity} g_event  where " + PAST_PERSON_AUDIT_EVENTS_WITH_GROUP_EVENT_FILTER + GROUP_TEAM_PERSON_FILTER;

    /**
     * Direct notifications are those whose parent notification is the root notification.
     */
    private static final String COUNT_ALL_DIRECT_PERSON_PAST_AUDIT_EVENTS = "select count (p_event.AUDIT_EV_ID) from {event_entity} ev, {audit_entity} p_event  where " + PAST_PERSON_AUDIT_EVENTS_WITH_PERSON_EVENT_FILTER + " and p_event.PARENT_NTFN_ID = p_event.ROOT_NTFN_ID  ";

    /**
     * CREATION_DATE is repeated as rcdate so the outer select that wraps the union can order by a
     * single shared name.
     */
    private static final String QUERY_ALL_PERSON_PAST_AUDIT_EVENTS_FROM_GROUP = "select p_event.*, p_event.CREATION_DATE as rcdate from {audit_entity} p_event, {audit_entity} t_event, {audit_entity} g_event , {event_entity} ev where " + PAST_PERSON_AUDIT_EVENTS_WITH_GROUP_EVENT_FILTER + " and p_event.PARENT_NTFN_ID = t_event.NTFN_ID and t_event.PARENT_NTFN_ID = g_event.NTFN_ID and t_event.AP_AUDIT_EV_TYPE = '" + TelviRoAuditEventType.TEAM_NOTIFICATION_CREATED + "' and g_event.AP_AUDIT_EV_TYPE = '" + TelviRoAuditEventType.GROUP_NOTIFICATION_CREATED + "' ";

    private static final String QUERY_ALL_DIRECT_PERSON_PAST_AUDIT_EVENTS = "select p_event.*, p_event.CREATION_DATE rcdate from {audit_entity} p_event, {event_entity} ev where " + PAST_PERSON_AUDIT_EVENTS_WITH_PERSON_EVENT_FILTER + " and p_event.PARENT_NTFN_ID = p_event.ROOT_NTFN_ID ";

    /**
     * Ordered newest first by rcdate.
     */
    private static final String QUERY_GROUPED_PERSON_PAST_AUDIT_EVENTS = "select p_event.*, p_event.CREATION_DATE rcdate from {audit_entity} p_event, {audit_entity} t_event, {audit_entity} g_event, {event_entity} ev where " + PAST_PERSON_AUDIT_EVENTS_WITH_GROUP_EVENT_FILTER + " and p_event.PARENT_NTFN_ID = t_event.NTFN_ID and t_event.PARENT_NTFN_ID = g_event.NTFN_ID and g_event.RECIPIENT_ID = :groupId and t_event.AP_AUDIT_EV_TYPE = '" + TelviRoAuditEventType.TEAM_NOTIFICATION_CREATED + "' and g_event.AP_AUDIT_EV_TYPE = '" + TelviRoAuditEventType.GROUP_NOTIFICATION_CREATED + "' order by rcdate desc";

    /**
     * Supervised counts and queries return group creation records rather than person records.
     */
    private static final String COUNT_ALL_SUPERVISED_PAST_PERSON_AUDIT_EVENTS = "select count(g_event.AUDIT_EV_ID) from {audit_entity} g_event, {event_entity} ev where " + PAST_GROUP_FILTER + SUPERVISOR_FILTER;

    private static final String COUNT_GROUPED_SUPERVISED_PAST_PERSON_AUDIT_EVENTS = "select count(g_event.AUDIT_EV_ID) from {audit_entity} g_event, {event_entity} ev where " + PAST_GROUP_FILTER + SUPERVISOR_FILTER + " and g_event.RECIPIENT_ID = :groupId";

    private static final String QUERY_PERSON_SUPERSIED_PAST_AUDIT_EVENTS = "select g_event.* from {audit_entity} g_event, {event_entity} ev where " + PAST_GROUP_FILTER + SUPERVISOR_FILTER + " order by g_event.CREATION_DATE desc";

    private static final String QUERY_GROUPED_PERSON_SUPERSIED_PAST_AUDIT_EVENTS = "select g_event.* from {audit_entity} g_event, {event_entity} ev where " + PAST_GROUP_FILTER + SUPERVISOR_FILTER + " and g_event.RECIPIENT_ID = :groupId order by g_event.CREATION_DATE desc";

    /**
     * Used with a union of the runtime and archive forms, so the creation record is found in
     * either table.
     */
    private static final String QUERY_CREATION_AUDIT_EVENT = "select " + AUDIT_EVENT_COLUMNS + " from {audit_entity} r_event where r_event.NTFN_ID = :notificationId " + CREATION_EVENT_FILTER;

    /**
     * The AUDIT_NTFN_EVS discriminator restricts rows to notification audit records; rcdate feeds
     * the outer ordering in the private getAllAuditEvents.
     */
    private static final String QUERY_ALL_AUDIT_EVENTS = "select " + AUDIT_EVENT_COLUMNS + ", r_event.CREATION_DATE rcdate from {audit_entity} r_event where r_event.NTFN_ID = :notificationId and r_event.AUDIT_EV_DISCRIMINATOR = 'AUDIT_NTFN_EVS' ";

    /**
     * Same as QUERY_ALL_AUDIT_EVENTS but matches on the parent id, returning records of child
     * notifications.
     */
    private static final String QUERY_ALL_CHILDREN_AUDIT_EVENT = "select " + AUDIT_EVENT_COLUMNS + ", r_event.CREATION_DATE rcdate from {audit_entity} r_event where r_event.PARENT_NTFN_ID = :notificationId and r_event.AUDIT_EV_DISCRIMINATOR = 'AUDIT_NTFN_EVS' ";

    private static final String QUERY_ALL_CHILDREN_CREATION_AUDIT_EVENT = "select " + AUDIT_EVENT_COLUMNS + " from {audit_entity} r_event where r_event.PARENT_NTFN_ID = :notificationId " + CREATION_EVENT_FILTER;

    /**
     * Single event by id; getEvent tries the runtime table first and the archive table only when
     * that finds nothing.
     */
    private static final String QUERY_EVENT = "select ev.* from {event_entity} ev where ev.EV_ID = :evId ";

    /**
     * Names its tables directly rather than through tokens, so only live tables are searched. The
     * where clause on r.recipient_id drops rows that the left joins leave unmatched, and only
     * notifications with a non-null sub_id are returned.
     */
    private static final String QUERY_SUBSCRIPTION_NOTIFICATION_IDS = "select n.ntfn_id from ntfn n left join recipient_ntfn r_n on r_n.ntfn_id = n.ntfn_id left join recipients r on r.recipient_id = r_n.recipient_id"
            + " where r.recipient_id = :recipientId "
            + "   and n.ev_id = :eventId "
            + "   and sub_id is not null";

    /**
     * Injected through the setter; it turns audit rows into Alert objects for both paged reports
     * and getNotification.
     */
    private AlertFactory alertFactory;

    @Override
    public AlertPage getPastPersonAuditEvents(Person person, DateRange dateRange, Group group, int pageNumber, int pageSize, boolean isRuntime) {
        // One flag picks the table set for every count and row query of this report.
        Map<String, String> entityNames = RUNTIME_ENTITY_NAME_MAP;
        if (!isRuntime) {
            entityNames = ARCHIVED_ENTITY_NAME_MAP;
        }
        // Without a group, group-derived and direct notifications are unioned, so two count
        // queries are needed and getPastAlertReport sums them.
        if (group == null) {
            String strQuery = "select * from (" + QUERY_ALL_PERSON_PAST_AUDIT_EVENTS_FROM_GROUP + " union all " + QUERY_ALL_DIRECT_PERSON_PAST_AUDIT_EVENTS + ") t order by rcdate desc";
            return getPastAlertReport(person, null, dateRange, pageNumber, pageSize, COUNT_ALL_PERSON_PAST_AUDIT_EVENTS_FROM_GROUP, COUNT_ALL_DIRECT_PERSON_PAST_AUDIT_EVENTS, strQuery, entityNames);
        }
        // With a group, only group-derived notifications apply, so one count query suffices.
        return getPastAlertReport(person, group, dateRange, pageNumber, pageSize, COUNT_GROUPED_PAST_PERSON_AUDIT_EVENTS, null, QUERY_GROUPED_PERSON_PAST_AUDIT_EVENTS, entityNames);
    }

    @Override
    public AlertPage getPastGroupAuditEvents(Person person, DateRange dateRange, Group group, int pageNumber, int pageSize, boolean isRuntime) {
        Map<String, String> entityNames = RUNTIME_ENTITY_NAME_MAP;
        if (!isRuntime) {
            entityNames = ARCHIVED_ENTITY_NAME_MAP;
        }
        // The supervised report uses a single count query in both branches.
        if (group == null) {
            return getPastAlertReport(person, null, dateRange, pageNumber, pageSize, COUNT_ALL_SUPERVISED_PAST_PERSON_AUDIT_EVENTS, null, QUERY_PERSON_SUPERSIED_PAST_AUDIT_EVENTS, entityNames);
        }
        return getPastAlertReport(person, group, dateRange, pageNumber, pageSize, COUNT_GROUPED_SUPERVISED_PAST_PERSON_AUDIT_EVENTS, null, QUERY_GROUPED_PERSON_SUPERSIED_PAST_AUDIT_EVENTS, entityNames);

    }

    @Override
    public Alert getNotification(long notificationId) {
        NotificationAuditEvent ae = getCreationEvent(notificationId);
        // Null when neither the runtime nor the archive table holds a creation record.
        if (ae == null) {
            return null;
        }
        // Uses the two-argument createAlert with a null first argument, unlike the report pages,
        // which call the one-argument form.
        return alertFactory.createAlert(null, ae);
    }

    @Override
    public GroupAlert getGroupNotification(long id) {
        // The cast throws ClassCastException if the factory returns an Alert that is not a
        // GroupAlert.
        return (GroupAlert) getNotification(id);
    }

    @Override
    public List<NotificationAuditEvent> getAllAuditEvents(long notificationId) {
        // Both public audit-event methods share one helper and differ only in matching on NTFN_ID
        // or PARENT_NTFN_ID.
        return getAllAuditEvents(notificationId, QUERY_ALL_AUDIT_EVENTS);
    }

    @Override
    public List<NotificationAuditEvent> getChildAuditEvents(long notificationId) {
        return getAllAuditEvents(notificationId, QUERY_ALL_CHILDREN_AUDIT_EVENT);
    }

    @Override
    public NotificationAuditEvent getCreationEvent(long notificationId) {
        // The runtime and archive forms are built separately and joined with union all, so a
        // record in either table is found.
        String runTimeQueryStr = buildRuntimeQuery(QUERY_CREATION_AUDIT_EVENT, REPLACEABLE_AUDIT_ENTITY_NAME);
        String archivedQueryStr = buildArchiveQuery(QUERY_CREATION_AUDIT_EVENT, REPLACEABLE_AUDIT_ENTITY_NAME);
        String queryStr = runTimeQueryStr + " union all " + archivedQueryStr;
        SQLQuery query = getSession().createSQLQuery(queryStr);
        // Declared scalar types let aliasToBean receive typed values, with the timestamp read in
        // UTC.
        setReturnValue(query);
        query.setParameter("notificationId", Long.valueOf(notificationId));
        query.setResultTransformer(Transformers.aliasToBean(NotificationAuditEvent.class));
        // At most one row comes back; with no ordering, the database picks which row if both
        // tables match.
        Query q = query.setFetchSize(1).setMaxResults(1);
        // Null is passed as the fallback for an empty result, which getNotification checks for.
        return HibernateCastUtil.listFirst(q, null);
    }

    @Override
    public List<NotificationAuditEvent> getRootChildrenCreationEvents(long notificationId) {
        // The chain runs from creation record to source notification, then to its audit records,
        // then to the children of that source; each missing step yields an empty list.
        NotificationAuditEvent cevent = getCreationEvent(notificationId);
        if (cevent == null) {
            return new ArrayList<>();
        }
        // longValue throws NullPointerException if the creation record has no source notification
        // id.
        List<NotificationAuditEvent> sevents = getAllAuditEvents(cevent.getSourceNotificationId().longValue());
        if (sevents.isEmpty()) {
            return new ArrayList<>();
        }
        String runTimeQueryStr = buildRuntimeQuery(QUERY_ALL_CHILDREN_CREATION_AUDIT_EVENT, REPLACEABLE_AUDIT_ENTITY_NAME);
        String archivedQueryStr = buildArchiveQuery(QUERY_ALL_CHILDREN_CREATION_AUDIT_EVENT, REPLACEABLE_AUDIT_ENTITY_NAME);
        String queryStr = runTimeQueryStr + " union all " + archivedQueryStr;
        SQLQuery query = getSession().createSQLQuery(queryStr);
        setReturnValue(query);
        // Every row in sevents has NTFN_ID equal to the source id, so the first row's
        // notificationId is the source id; the list serves as an existence check.
        query.setParameter("notificationId", Long.valueOf(sevents.get(0).getNotificationId()));
        query.setResultTransformer(Transformers.aliasToBean(NotificationAuditEvent.class));
        return HibernateCastUtil.list(query);
    }

    @Override
    public Event getEvent(long eventId) {
        // The runtime lookup maps rows onto EventImpl and is marked cacheable.
        String queryStr = buildRuntimeQuery(QUERY_EVENT, REPLACEABLE_EVENT_ENTITY_NAME);
        Query query = getSession().createSQLQuery(queryStr).addEntity(EventImpl.class);
        query.setParameter("evId", Long.valueOf(eventId));
        query.setCacheable(true);
        Query q = query.setFetchSize(1).setMaxResults(1);
        List<Event> events = HibernateCastUtil.<Event>list(q);
        if (events.isEmpty()) {
            // The archive fallback runs only on an empty runtime result and is not marked
            // cacheable.
            queryStr = buildArchiveQuery(QUERY_EVENT, REPLACEABLE_EVENT_ENTITY_NAME);
            Query q1 = getSession().createSQLQuery(queryStr).addEntity(EventImpl.class)
                    .setParameter("evId", Long.valueOf(eventId)).setFetchSize(1).setMaxResults(1);
            return HibernateCastUtil.listFirst(q1, null);
        }
        return events.get(0);
    }

    @Override
    public List<Long> getSubscriptionNotificationIds(long recipientId, long eventId) {
        // A single typed scalar makes each row a Long id instead of an Object array.
        SQLQuery query = getSession().createSQLQuery(QUERY_SUBSCRIPTION_NOTIFICATION_IDS);
        query.setParameter("recipientId", Long.valueOf(recipientId));
        query.setParameter("eventId", Long.valueOf(eventId));
        query.addScalar("ntfn_id", StandardBasicTypes.LONG);
        return HibernateCastUtil.list(query);
    }

    private List<NotificationAuditEvent> getAllAuditEvents(long notificationId, String sql) {
        String runTimeQueryStr = buildRuntimeQuery(sql, REPLACEABLE_AUDIT_ENTITY_NAME);
        String archivedQueryStr = buildArchiveQuery(sql, REPLACEABLE_AUDIT_ENTITY_NAME);
        // The union is wrapped in a subquery so the ordering by rcdate, oldest first, covers rows
        // from both tables together.
        String queryStr = "select * from (" + runTimeQueryStr + " union all " + archivedQueryStr + ") t order by rcdate";
        SQLQuery query = getSession().createSQLQuery(queryStr);
        setReturnValue(query);
        query.setParameter("notificationId", Long.valueOf(notificationId));
        query.setResultTransformer(Transformers.aliasToBean(NotificationAuditEvent.class));
        return HibernateCastUtil.list(query);
    }

    private AlertPage getPastAlertReport(Person person, Group group, DateRange dateRange, int pageNumber, int pageSize,
            String countQueryStr, String secondCountQueryStr, String entityQueryStr, Map<String, String> entityNames) {
        // pageNumber is 1-based: page 3 with pageSize 20 gives firstRecord 40.
        int firstRecord = (pageNumber - 1) * pageSize;

        // All query strings use the same map, so the counts and the rows come from the same table
        // set.
        countQueryStr = buildTokenReplacedQuery(entityNames, countQueryStr, REPLACEABLE_AUDIT_ENTITY_NAME, REPLACEABLE_EVENT_ENTITY_NAME);
        if (secondCountQueryStr != null) {
            secondCountQueryStr = buildTokenReplacedQuery(entityNames, secondCountQueryStr, REPLACEABLE_AUDIT_ENTITY_NAME, REPLACEABLE_EVENT_ENTITY_NAME);
        }
        entityQueryStr = buildTokenReplacedQuery(entityNames, entityQueryStr, REPLACEABLE_AUDIT_ENTITY_NAME, REPLACEABLE_EVENT_ENTITY_NAME);
        Query countQuery = getSession().createSQLQuery(countQueryStr);
        // Each count query gets the same recipient and date parameters; groupId is bound only when
        // a group narrows the report.
        countQuery.setParameter("recipientId", Long.valueOf(person.getId()));
        countQuery.setParameter("startDate", dateRange.getStartDate(), TimestampUTCUserType.INSTANCE);
        countQuery.setParameter("endDate", dateRange.getEndDate(), TimestampUTCUserType.INSTANCE);
        if (group != null) {
            countQuery.setParameter("groupId", Long.valueOf(group.getId()));
        }
        // The count is read as Number because the JDBC type of a count varies by database;
        // intValue then narrows it.
        Number obj = (Number) countQuery.uniqueResult();
        int size = obj.intValue();
        if (secondCountQueryStr != null) {
            countQuery = getSession().createSQLQuery(secondCountQueryStr);
            countQuery.setParameter("recipientId", Long.valueOf(person.getId()));
            countQuery.setParameter("startDate", dateRange.getStartDate(), TimestampUTCUserType.INSTANCE);
            countQuery.setParameter("endDate", dateRange.getEndDate(), TimestampUTCUserType.INSTANCE);
            if (group != null) {
                countQuery.setParameter("groupId", Long.valueOf(group.getId()));
            }
            obj = (Number) countQuery.uniqueResult();
            // For the unioned person report, size is the sum of group-derived and direct counts.
            size += obj.intValue();
        }

        AlertPage page = new AlertPage();
        // Ceiling division: size 45 with pageSize 20 gives 2 with remainder 5, so 3 pages.
        int numberOfPages = size / pageSize;
        if ((size % pageSize) > 0) {
            numberOfPages++;
        }
        page.setTotalNumberOfPages(numberOfPages);
        page.setTotalNumberOfItems(size);

        // A page past the end keeps its totals but has no items: size 45, pageNumber 4, pageSize
        // 20 gives firstRecord 60, so an empty list is returned.
        if (firstRecord > size) {
            page.setItems(new ArrayList<Alert>());
            return page;
        }

        // addEntity maps the selected audit columns through the NotificationAuditEvent entity
        // mapping rather than through setReturnValue.
        Query query3 = getSession().createSQLQuery(entityQueryStr).addEntity(NotificationAuditEvent.class);

        query3.setParameter("recipientId", Long.valueOf(person.getId()));
        query3.setParameter("startDate", dateRange.getStartDate(), TimestampUTCUserType.INSTANCE);
        query3.setParameter("endDate", dateRange.getEndDate(), TimestampUTCUserType.INSTANCE);
        if (group != null) {
            query3.setParameter("groupId", Long.valueOf(group.getId()));
        }

        // A pageSize of zero or less sets no row limit, and firstRecord 0 leaves the start at the
        // first row.
        if (pageSize > 0) {
            query3.setMaxResults(pageSize);
        }

        if (firstRecord > 0) {
            query3.setFirstResult(firstRecord);
        }
        List<NotificationAuditEvent> list = HibernateCastUtil.list(query3);

        List<Alert> views = new ArrayList<Alert>();

        // A null or empty result gives a page with an empty item list.
        if ((list != null) && (!list.isEmpty())) {
            for (NotificationAuditEvent o : list) {
                Alert view = alertFactory.createAlert(o);
                views.add(view);
            }
        }

        page.setItems(views);

        return page;
    }

    /**
     * String.replace swaps every occurrence of a token, which matters because templates repeat
     * {audit_entity} in subqueries. A token missing from the map makes get return null, and
     * replace then throws NullPointerException.
     */
    private String buildTokenReplacedQuery(Map<String, String> availableValues, String originalQuery, String... replacementTokens) {
        String result = originalQuery;
        for (String token : replacementTokens) {
            result = result.replace(token, availableValues.get(token));
        }

        return result;
    }

    /**
     * Shortcuts that fix the table set, used by lookups that query the runtime and archive tables
     * side by side.
     */
    private String buildRuntimeQuery(String originalQuery, String... replacementTokens) {
        return buildTokenReplacedQuery(RUNTIME_ENTITY_NAME_MAP, originalQuery, replacementTokens);
    }

    private String buildArchiveQuery(String originalQuery, String... replacementTokens) {
        return buildTokenReplacedQuery(ARCHIVED_ENTITY_NAME_MAP, originalQuery, replacementTokens);
    }

    /**
     * Registers one scalar per alias in AUDIT_EVENT_COLUMNS; entries without a type, such as type,
     * apAuditEventType, personDeliveryStatus and category, leave Hibernate to infer the type from
     * the result set.
     */
    private void setReturnValue(SQLQuery query) {
        query.addScalar("id", StandardBasicTypes.LONG);
        query.addScalar("type");
        query.addScalar("timestamp", TimestampUTCUserType.INSTANCE);
        query.addScalar("apAuditEventType");
        query.addScalar("auditMessage", StandardBasicTypes.STRING);
        query.addScalar("personId", StandardBasicTypes.LONG);
        query.addScalar("eventId", StandardBasicTypes.LONG);
        query.addScalar("notificationId", StandardBasicTypes.LONG);
        query.addScalar("recipientId", StandardBasicTypes.LONG);
        query.addScalar("nodeId", StandardBasicTypes.LONG);
        query.addScalar("deviceId", StandardBasicTypes.LONG);
        query.addScalar("personDeliveryStatus");
        query.addScalar("response", StandardBasicTypes.STRING);
        query.addScalar("personDeliveryStatusOrder", StandardBasicTypes.INTEGER);
        query.addScalar("personStatusDisplayOrder", StandardBasicTypes.INTEGER);
        query.addScalar("notificationRecipientId", StandardBasicTypes.LONG);
        query.addScalar("category");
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
     * Must be called before any method that builds Alert objects, since alertFactory has no
     * default.
     */
    public void setAlertFactory(AlertFactory alertFactory) {
        this.alertFactory = alertFactory;
    }
}

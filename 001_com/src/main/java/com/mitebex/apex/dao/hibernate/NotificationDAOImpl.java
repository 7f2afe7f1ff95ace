/*
 * Provides data access for notifications on the Hibernate session inherited from GenericDAOImpl,
 * combining HQL over mapped entities with native SQL over the notification, event, process and
 * audit tables. Two paths build an InteractionContext for script execution. Each resolves the
 * event's script package version, swaps its scripts for refreshed, unwrapped instances and clones
 * the notification's voice content, and addSharedScriptObjectsToContext then appends the process's
 * shared script objects. The conclusion path first gets its keys from
 * prepareConclusionInteractionContextKeys, which falls back from the live process table to the
 * archive table. Other methods count deliveries, calls and call seconds, read flags and responses,
 * narrow proxies to concrete notification types, and delink notifications through a stored
 * procedure whose rows reach a caller-supplied consumer in batches.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.component.broker.process.scriptObjects.impl.InteractionContext;
import com.mitebex.apex.component.communication.CommodityField;
import com.mitebex.apex.component.communication.NotificationCommodity;
import com.mitebex.apex.dao.NotificationDAO;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.notifications.ConclusionNotificationContextKey;
import com.mitebex.apex.model.notifications.Notification;
import com.mitebex.apex.model.notifications.device.DeviceNotification;
import com.mitebex.apex.model.notifications.device.DeviceNotificationImpl;
import com.mitebex.apex.model.notifications.group.GroupNotification;
import com.mitebex.apex.model.notifications.group.GroupNotificationImpl;
import com.mitebex.apex.model.notifications.live.LiveNotification;
import com.mitebex.apex.model.notifications.person.PersonNotification;
import com.mitebex.apex.model.notifications.person.PersonNotificationImpl;
import com.mitebex.apex.model.notifications.team.TeamNotification;
import com.mitebex.apex.model.notifications.team.TeamNotificationImpl;
import com.mitebex.apex.model.scripts.Script;
import com.mitebex.apex.model.scripts.ScriptPackageVersion;
import com.mitebex.apex.model.scripts.invoqscript.ScriptImpl;
import com.mitebex.apex.model.scripts.invoqscript.ScriptPackageImpl;
import com.mitebex.apex.model.scripts.invoqscript.ScriptPackageVersionImpl;
import com.mitebex.foundation.interpreter.invoqscript.persistance.ScriptObjectProxy;
import com.mitebex.foundation.log.FormattedLogging;
import com.quabelor.database.NativeJdbcExtractor;
import com.quabelor.reb.client.panel.ResponseChoiceAction;

import java.sql.Array;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;

/**
 * Holds no state besides static constants. Every method works on the session from getSession(), so
 * loaded entities and pending changes belong to the caller's current session and transaction.
 */
public class NotificationDAOImpl extends GenericDAOImpl implements NotificationDAO {

    private static final FormattedLogging LOGGER = FormattedLogging.getLogger(NotificationDAOImpl.class);
    /**
     * Batch size for delinkNotifications. It is passed to the stored procedure as its fourth
     * argument, used as the JDBC fetch size, and sets how many id pairs are collected before each
     * call to the consumer. For example, 2500 result rows reach the consumer as batches of 1000,
     * 1000 and 500.
     */
    private static final int AUDIT_EVENT_ID_SLOT_SIZE = 1000;

    /**
     * Yields one row per script object owned by the MAIN process of the notification's event: the
     * proxy, the event's package version, the notification and the process id. Only
     * PersonNotificationImpl rows can match, so the id of any other notification kind gives no
     * rows.
     */
    private static final String SELECT_CONTEXT_FOR_NOTIFICATION =
            "select sop, e.scriptPackageVersion, n, p.id "
            + "from PersonNotificationImpl as n, "
            + "    EventImpl as e, "
            + "    TelviRoProcessImpl as p, "
            + "    ScriptObjectProxy as sop "
            + " where n.event = e "
            + "   and p.event = e "
            + "   and p.type = 'MAIN' "
            + "   and exists ("
            + "    from TelviRoProcessImpl as p2 "
            + "       join p2.ownedScriptObjectKeys key "
            + "     where p = p2 and p2.event = e and key = sop.objectKey "
            + "  ) "
            + "   and n.id = :notificationId";

    /**
     * Selects objects whose keys are in the process's sharedScriptObjectKeys, as opposed to the
     * ownedScriptObjectKeys used by the context query above.
     */
    private static final String SELECT_SHARED_SCRIPT_OBJECTS =
            "from ScriptObjectProxy as sop where exists ( "
            + " from TelviRoProcessImpl p "
            + "    join p.sharedScriptObjectKeys key "
            + "  where key = sop.objectKey and p.id = :processId "
            + ")";

    /**
     * Follows notification to event to node and yields the node id; the caller reads at most one
     * row.
     */
    private static final String SELECT_NOTIFICATION_OWNER_ID =
            "select node.id" +
            " from com.mitebex.apex.model.notifications.NotificationBase as n, "
            + " com.mitebex.apex.model.event.EventImpl as e, "
            + " com.mitebex.apex.model.location.Node node "
            + " where n.id = :notificationId "
            + "   and n.event = e "
            + "   and e.node = node";

    /**
     * Column order matters: process id, package version id, object name, object key. The raw row
     * is handed unchanged to ConclusionNotificationContextKey. Objects come from POS_OBJS for the
     * event's MAIN process.
     */
    private static final String QUERY_CONTEXT_KEYS_FOR_CONCLUSION_NOTIFICATION =
            "SELECT proc.PROC_ID, sp.ID, so.OBJ_NAME, so.OBJ_KEY "
            + "FROM "
            + "  NTFN nt, EVS ev "
            + "  INNER JOIN SCR_PKG_VERS sp ON ev.SCR_VPKG_ID = sp.ID, "
            + " PROCES proc, "
            + " SCR_OBJS so "
            + " WHERE "
            + " nt.EV_ID = ev.EV_ID "
            + " AND proc.EV_ID = ev.EV_ID "
            + " AND proc.PROC_TYPE = 'MAIN' "
            + " AND so.OBJ_KEY IN (SELECT po.SCR_OBJ_KEY FROM POS_OBJS po WHERE po.PROC_ID = proc.PROC_ID) "
            + " AND nt.NTFN_ID = :notificationId";

    /**
     * Identical to the query above except that processes are read from PROCES_ARC. It runs only
     * when the live table gave no row.
     */
    private static final String QUERY_CONTEXT_KEYS_FOR_CONCLUSION_NOTIFICATION_IN_ARC =
            "SELECT proc.PROC_ID, sp.ID, so.OBJ_NAME, so.OBJ_KEY "
            + "FROM "
            + "  NTFN nt, EVS ev "
            + "  INNER JOIN SCR_PKG_VERS sp ON ev.SCR_VPKG_ID = sp.ID, "
            + " PROCES_ARC proc, "
            + " SCR_OBJS so "
            + " WHERE "
            + " nt.EV_ID = ev.EV_ID "
            + " AND proc.EV_ID = ev.EV_ID "
            + " AND proc.PROC_TYPE = 'MAIN' "
            + " AND so.OBJ_KEY IN (SELECT po.SCR_OBJ_KEY FROM POS_OBJS po WHERE po.PROC_ID = proc.PROC_ID) "
            + " AND nt.NTFN_ID = :notificationId";

    private static final String SELECT_NOTIFICATION_BY_UUID =
            "select n from com.mitebex.apex.model.notifications.NotificationBase as n "
            + " where n.internalUUID = :notificationUuid ";

    /**
     * Native update whose IN list is expanded from the collection bound with setParameterList.
     */
    private static final String UPDATE_DELINK_REASON = "update recipient_ntfn set delink_reason = :reason where ntfn_id in (:notificationId)";

    /**
     * Counts summary rows, not distinct notifications, for the organisation and device type.
     * RESPONDED rows count alongside DELIVERED ones.
     */
    private static final String GET_DELIVERED_NOTIFICATIONS_COUNT_BY_DEVICE_TYPE =
            "SELECT "
            + "    COUNT(1)"
            + " FROM "
            + "    notifications_summary ns "
            + "    JOIN dvc d ON d.dvc_id = ns.dvc_id"
            + " WHERE "
            + "    ns.company_id = :orgId "
            + "    AND ns.audit_type IN ('DELIVERED', 'RESPONDED')"
            + "    AND d.dvc_type = :deviceType ";

    /**
     * Same count as above, narrowed to a single event.
     */
    private static final String GET_DELIVERED_NOTIFICATIONS_COUNT_BY_DEVICE_TYPE_AND_EVENT_ID =
            "SELECT "
            + "    COUNT(1)"
            + " FROM "
            + "    notifications_summary ns "
            + "    JOIN dvc d ON d.dvc_id = ns.dvc_id"
            + " WHERE "
            + "    ns.company_id = :orgId "
            + "    AND ns.audit_type IN ('DELIVERED', 'RESPONDED')"
            + "    AND d.dvc_type = :deviceType "
            + "    AND ns.ev_id = :eventId";

    /**
     * Produces one duration in seconds per CALL_OUT_INITIATED phone audit row of the organisation,
     * skipping calls that have a CALL_OUT_FAILED row with the same notification and call uid. The
     * end time is the first non-null of conference join, hangup or drop, provider failure, delink,
     * or now(). When no hangup or drop matched, the first provider group is capped at 90 and the
     * conference group at 900. For example, 300 elapsed seconds with no end event and a
     * first-group provider yields 90.
     */
    private static final String GET_TOTAL_VOICE_NOTIFICATION_DURATION_FOR_TRIAL_COMPANY =
            "  SELECT "
            + "  CASE WHEN (terminated IS NULL AND provider_type IN ('VOXEO', 'TWILIOCALLOUT', 'SIP')) THEN "
            + "           LEAST (duration, 90) "
            + "       WHEN (terminated IS NULL AND provider_type IN ('HTTPXMCONFERENCE', 'HTTPCONFERENCE')) THEN "
            + "           LEAST (duration, 900) "
            + "       ELSE duration "
            + "  END AS duration "
            + "  FROM ("
            + "   SELECT hangupOrCallDropped.ntfn_id AS terminated, "
            + "       p.prot_cat as provider_type, "
            + "        round( "
            + "                EXTRACT(EPOCH FROM (coalesce(conferenceJoined.creation_date, hangupOrCallDropped.creation_date, failed.creation_date, delinked.creation_date, now()))) "
            + "                - EXTRACT(EPOCH FROM (initiated.creation_date)) "
            + "        ) AS duration "
            + "    FROM "
            + "        audit_evs_all initiated "
            + "        LEFT JOIN audit_evs_all conferenceJoined ON initiated.ntfn_id = conferenceJoined.ntfn_id "
            + "            AND conferenceJoined.audit_ev_discriminator = 'AUDIT_NTFN_EVS' "
            + "            AND conferenceJoined.ap_audit_ev_type = 'CONFERENCE_JOINED' "
            + "        LEFT JOIN audit_evs_all hangupOrCallDropped ON initiated.ntfn_id = hangupOrCallDropped.ntfn_id "
            + "            AND hangupOrCallDropped.audit_ev_discriminator = 'AUDIT_PHONE_EVS' "
            + "            AND hangupOrCallDropped.ap_audit_ev_type IN ('NORMAL_HANG_UP', 'CALL_DROPPED') "
            + "            AND hangupOrCallDropped.call_uid = initiated.call_uid "
            + "        LEFT JOIN audit_evs_all failed ON initiated.ntfn_id = failed.ntfn_id "
            + "            AND failed.ap_audit_ev_type IN ('LIVE_NOTIFICATION_DEVICE_ATTEMPT_FAILURE_PROVIDER_RESPONDED', 'LIVE_NOTIFICATION_DEVICE_ATTEMPT_FAILURE_FAX_OR_MODEM_DETECT') "
            + "        LEFT JOIN audit_evs_all delinked ON initiated.ntfn_id = delinked.ntfn_id "
            + "            AND delinked.audit_ev_discriminator = 'AUDIT_NTFN_EVS' "
            + "            AND delinked.ap_audit_ev_type = 'LIVE_NOTIFICATION_DELINKED' "
            + "        LEFT JOIN prov_prots p ON p. prov_prot_id = initiated.prov_prot_id "
            + "    WHERE "
            + "        initiated.org_id = :orgId "
            + "        AND initiated.audit_ev_discriminator = 'AUDIT_PHONE_EVS' "
            + "        AND initiated.ap_audit_ev_type = 'CALL_OUT_INITIATED' "
            + "        AND initiated.ntfn_id IS NOT null "
            + "        AND NOT EXISTS (SELECT 1 FROM audit_evs_all failed"
            + "                        WHERE failed.ntfn_id = initiated.ntfn_id"
            + "                        AND failed.call_uid = initiated.call_uid"
            + "                        AND failed.ap_audit_ev_type = 'CALL_OUT_FAILED') "
            + ") result ";

    /**
     * Adds the CALL_OUT_INITIATED rows of the event from the live and the archive audit tables.
     * Every initiated attempt counts, including ones that later failed.
     */
    private static final String COUNT_IN_PROGRESS_OR_DELIVERED_VOICE_NOTIFICATIONS_FOR_EVENT =
            "WITH "
            + "    activeCount AS ("
            + "        SELECT COUNT(1) AS \"count\""
            + "        FROM "
            + "            audit_evs_all"
            + "        WHERE "
            + "            ap_audit_ev_type = 'CALL_OUT_INITIATED'"
            + "            AND ev_id = :eventId"
            + "        AND org_id = :orgId"
            + "    ), "
            + "    archiveCount AS ("
            + "        SELECT COUNT(1) AS \"count\""
            + "        FROM "
            + "            audit_evs_all_arc"
            + "        WHERE "
            + "            ap_audit_ev_type = 'CALL_OUT_INITIATED'"
            + "            AND ev_id = :eventId"
            + "        AND org_id = :orgId"
            + "    ) "
            + "SELECT "
            + "    (activeCount.count + archiveCount.count) AS \"count\""
            + "FROM "
            + "    activeCount, archiveCount";

    /**
     * Counts sns rows of the event whose state is not COMPLETE, ignoring notifications of type
     * CONCLUSION.
     */
    private static final String COUNT_UNCOMPLETED_SNS =
        "SELECT count(1) FROM sns as sn INNER JOIN ntfn n ON (n.ntfn_id = sn.ntfn_id) "
        + " WHERE n.ev_id = :eventId AND sn.state <> 'COMPLETE' AND n.type <> 'CONCLUSION'";

    /**
     * Matches any non-null bypassPhoneIntro in the event metadata, so a stored value of false also
     * counts.
     */
    private static final String QUERY_IS_EVS_BYPASS_PHONE_INTRO_SET ="SELECT count(*) FROM NotificationBase as ntfn, EventImpl as evs "
            + "  INNER JOIN evs.eventMetadata as metadata WHERE ntfn.event = evs "
            + "  AND ntfn.id in (:ntfnIds) AND metadata.bypassPhoneIntro is not null";

    /**
     * Unlike the HQL variant, this requires the metadata value to equal true, compared
     * case-insensitively.
     */
    private static final String QUERY_IS_EVS_BYPASS_PHONE_INTRO =
            "select count(*) \n" +
            "from ntfn \n" +
            "  inner join evs on evs.ev_id = ntfn.ev_id \n" +
            "  inner join ev_metadata on ev_metadata.ev_id = evs.ev_id \n" +
            "where lower(ev_metadata.bypass_phone_intro) = 'true'\n" +
            "  and ntfn.ntfn_id in (:ntfnIds)";

    /**
     * Reads the flag from the constants of the event's domain instead of its metadata. Both name
     * and value are compared in lower case.
     */
    private static final String QUERY_IS_EVS_BYPASS_PHONE_INTRO_CONST =
            "select count(*) \n" +
            "from ntfn \n" +
            "    inner join evs on evs.ev_id = ntfn.ev_id \n" +
            "    inner join ev_dmn on ev_dmn.ev_dmn_id = evs.ev_dmn_id \n" +
            "    inner join ev_dmn_const on ev_dmn_const.ev_dmn_id = ev_dmn.ev_dmn_id \n" +
            "where lower(ev_dmn_const.name) = 'bypassphoneintro' \n" +
            "  and lower(ev_dmn_const.value) = 'true' \n" +
            "  and ntfn.ntfn_id in (:ntfnIds) ";

    private static final String QUERY_NOTIFICATION_EVENT_ID =
            "select ev_id from ntfn where ntfn_id = :notificationId";

    /**
     * The derived table nti finds the recipient and event linked to the notification. The link is
     * the recipient notification itself, its PERSON parent in recipient_ntfn, or the PERSON parent
     * of the device notification behind a live notification with that id. The outer query then
     * returns every recorded response of that recipient in the given event, newest first.
     */
    private static final String QUERY_LAST_RESPONSE =
            "select last_resp_value"
            + " from recipient_ntfn rpnto"
            + " inner join ntfn nto on rpnto.ntfn_id = nto.ntfn_id"
            + " inner join"
            + " ("
            + " select rpnt.recipient_id, nt.ev_id"
            + " from recipient_ntfn rpnt"
            + " inner join ntfn nt on rpnt.ntfn_id = nt.ntfn_id"
            + " where true"
            + " and (rpnt.last_resp_value is not null"
            + " or exists"
            + " ("
            + " select 1"
            + " from recipient_ntfn rpnt2"
            + " inner join ntfn nt2 on rpnt2.ntfn_id = nt2.ntfn_id"
            + " where rpnt2.recipient_id = rpnt.recipient_id"
            + " and nt2.ev_id = nt.ev_id"
            + " and rpnt2.last_resp_value is not null"
            + ")"
            + " )"
            + " and (rpnt.ntfn_id = :notificationId"
            + " or exists"
            + " ("
            + " select 1"
            + " from recipient_ntfn rpnt3"
            + " where rpnt3.parent_ntfn_id = rpnt.ntfn_id"
            + " and rpnt3.ntfn_id = :notificationId"
            + " and nt.cat = 'PERSON'"
            + " )"
            + " or exists"
            + " ("
            + " select 1"
            + " from live_ntfn lvnt"
            + " inner join recipient_ntfn rpnt4 on lvnt.dvc_ntfn_id = rpnt4.ntfn_id"
            + " where rpnt4.parent_ntfn_id = rpnt.ntfn_id"
            + " and lvnt.ntfn_id = :notificationId)"
            + " and nt.cat = 'PERSON'"
            + " )"
            + ") nti on (rpnto.recipient_id = nti.recipient_id"
            + " and nto.ev_id = nti.ev_id"
            + " and rpnto.last_resp_value is not null)"
            + " where nto.ev_id = :eventId"
            + " order by rpnto.last_resp_received desc";

    /**
     * Matches whatever response value the caller passes, across all notifications of the event
     * addressed to the recipient.
     */
    private static final String COUNT_DISMISS_RESPONSE = "select count(1) from ntfn n " +
                                                             "inner join recipient_ntfn rn on n.ntfn_id = rn.ntfn_id " +
                                                             "inner join NTFN_RESPONSES nr on n.ntfn_id = nr.ntfn_id " +
                                                             "where ev_id = :eventId and rn.recipient_id = :recipientId and nr.response = :response";

    @Override
    public InteractionContext getInteractionContext(long notificationId) {
        // Stays null when the query has no rows. addSharedScriptObjectsToContext then does
        // nothing, because it needs both a context and a process id.
        InteractionContext context = null;
        Query query = getSession().createQuery(SELECT_CONTEXT_FOR_NOTIFICATION);
        query.setParameter("notificationId", notificationId);
        List<Object[]> queryResult = HibernateCastUtil.list(query);
        Long processId = null;
        if (queryResult != null && !queryResult.isEmpty()) {
            context = new InteractionContext();
            context.setNotificationId(notificationId);
            // Rows differ in their script object. Package version, commodity and process id are
            // set again on every row, so the last row's values are kept, while each row's non-null
            // proxy is added.
            for (Object[] objArray : queryResult) {
                ScriptObjectProxy scriptObjectProxy = (ScriptObjectProxy) objArray[0];
                ScriptPackageVersion scriptPackageVersion = (ScriptPackageVersion) objArray[1];
                // The package is loaded by id only to give its name to the
                // ScriptPackageVersionImpl copy built next.
                ScriptPackageImpl spackage = get(ScriptPackageImpl.class, scriptPackageVersion.getScriptPackage().getId());
                scriptPackageVersion = new ScriptPackageVersionImpl(scriptPackageVersion, spackage.getName());
                //Replace the scripts with refreshed, deproxied instances.
                Set<Script> prototypes = scriptPackageVersion.getScripts();
                Set<Script> loadedScripts = new HashSet<>();
                for (Script script : prototypes) {
                    // refresh rereads the script from the database. deproxy then returns the
                    // ScriptImpl behind an initialized proxy, or throws ClassCastException if the
                    // script is not a ScriptImpl.
                    getSession().refresh(script);
                    loadedScripts.add(deproxy(script, ScriptImpl.class));
                }
                // The set returned by getScripts is emptied and refilled in place rather than
                // replaced.
                prototypes.clear();
                prototypes.addAll(loadedScripts);
                PersonNotification personNotification = (PersonNotification) objArray[2];
                processId = (Long) objArray[3];
                /* The context keeps a copy of the notification's voice content. */
                NotificationCommodity voiceContent = personNotification.getContent(DeviceType.VOICE);
                NotificationCommodity notificationCommodity = voiceContent.clone();
                context.setScriptPackageVersion(scriptPackageVersion);
                if (scriptObjectProxy != null) {
                    context.addScriptObjectProxy(scriptObjectProxy);
                }
                context.setNotificationCommodity(notificationCommodity);
            }
        }
        // Shared objects are added after the owned ones, using the process id of the last row.
        addSharedScriptObjectsToContext(context, processId);
        return context;
    }

    @Override
    public ConclusionNotificationContextKey prepareConclusionInteractionContextKeys(long notificationId) {
        Query query = getSession().createNativeQuery(QUERY_CONTEXT_KEYS_FOR_CONCLUSION_NOTIFICATION).setParameter("notificationId", notificationId);
        // Only the first row is used, so the result size and fetch size are both limited to one.
        List<Object[]> list = HibernateCastUtil.list((Query) query.setMaxResults(1).setFetchSize(1));
        // An empty result repeats the lookup with the PROCES_ARC variant.
        if (list.isEmpty()) {
            query = getSession().createNativeQuery(QUERY_CONTEXT_KEYS_FOR_CONCLUSION_NOTIFICATION_IN_ARC).setParameter("notificationId", notificationId);
            list = HibernateCastUtil.list((Query) query.setMaxResults(1).setFetchSize(1));
        }

        // Returns null when neither table has a matching row.
        return list.isEmpty() ? null : new ConclusionNotificationContextKey(list.get(0));
    }

    @Override
    public InteractionContext getConclusionInteractionContext(PersonNotification notification, ScriptObjectProxy scriptObjectProxy, ScriptPackageVersion scriptPackageVersion, Long processId) {
        InteractionContext context = null;
        // All four arguments are required. If any is null, the method returns null and no shared
        // objects are looked up.
        if (notification != null && scriptObjectProxy != null && scriptPackageVersion != null && processId != null) {
            context = new InteractionContext();
            context.setNotificationId(notification.getId());
                // Rebuilds the package version with refreshed scripts exactly as
                // getInteractionContext does, but with the single proxy supplied by the caller.
                ScriptPackageImpl spackage = get(ScriptPackageImpl.class, scriptPackageVersion.getScriptPackage().getId());
                scriptPackageVersion = new ScriptPackageVersionImpl(scriptPackageVersion, spackage.getName());
                //Replace the scripts with refreshed, deproxied instances.
                Set<Script> prototypes = scriptPackageVersion.getScripts();
                Set<Script> loadedScripts = new HashSet<>();
                for (Script script : prototypes) {
                    getSession().refresh(script);
                    loadedScripts.add(deproxy(script, ScriptImpl.class));
                }
                prototypes.clear();
                prototypes.addAll(loadedScripts);
                /* The context keeps a copy of the notification's voice content. */
                NotificationCommodity voiceContent = notification.getContent(DeviceType.VOICE);
                NotificationCommodity notificationCommodity = voiceContent.clone();
                context.setScriptPackageVersion(scriptPackageVersion);
                context.addScriptObjectProxy(scriptObjectProxy);
                context.setNotificationCommodity(notificationCommodity);
        }
        addSharedScriptObjectsToContext(context, processId);
        return context;
    }

    /**
     * Does nothing unless both context and process id are present. Null entries in the result are
     * skipped.
     */
    private void addSharedScriptObjectsToContext(InteractionContext context, Long processId) {
        if (context != null && processId != null) {
            Query querySOB = getSession().createQuery(SELECT_SHARED_SCRIPT_OBJECTS).setParameter("processId", processId);
            List<ScriptObjectProxy> objs = HibernateCastUtil.list(querySOB);
            if (objs != null && !objs.isEmpty()) {
                for (ScriptObjectProxy obj : objs) {
                    if (obj != null) {
                        context.addScriptObjectProxy(obj);
                    }
                }
            }
        }
    }

    @Override
    public GroupNotification castToGroupNotification(Notification notification) {
        // A proxy is replaced by the GroupNotificationImpl loaded under the same id before the
        // cast. Anything else is cast as is, which throws ClassCastException for another
        // notification kind.
        if (notification instanceof HibernateProxy) {
            notification = get(GroupNotificationImpl.class, notification.getId());
        }
        return (GroupNotification) notification;
    }

    @Override
    public PersonNotification castToPersonNotification(Notification notification) {
        // Same pattern as castToGroupNotification, loading PersonNotificationImpl.
        if (notification instanceof HibernateProxy) {
            notification = get(PersonNotificationImpl.class, notification.getId());
        }
        return (PersonNotification) notification;
    }

    @Override
    public TeamNotification castToTeamNotification(Notification notification) {
        // Same pattern as castToGroupNotification, loading TeamNotificationImpl.
        if (notification instanceof HibernateProxy) {
            notification = get(TeamNotificationImpl.class, notification.getId());
        }
        return (TeamNotification) notification;
    }

    @Override
    public DeviceNotification castToDeviceNotification(Notification notification) {
        // Same pattern as castToGroupNotification, loading DeviceNotificationImpl.
        if (notification instanceof HibernateProxy) {
            notification = get(DeviceNotificationImpl.class, notification.getId());
        }
        return (DeviceNotification) notification;
    }

    @Override
    public Notification getNotificationFromEntity(String entityName, long notificationId) {
        // Uses the entity-name form of Session.get, so entityName picks the mapping. Session.get
        // returns null when no row has that id.
        return (Notification) getSession().get(entityName, notificationId);
    }

    @Override
    public Notification getNotificationByUuid(String notificationUuid) {
        // At most one row is fetched for the UUID.
        Query query =
                getSession().createQuery(SELECT_NOTIFICATION_BY_UUID).
                setParameter("notificationUuid", notificationUuid).
                setFetchSize(1).
                setMaxResults(1);
        return HibernateCastUtil.listFirst(query, null);
    }

    @Override
    public Long getNotificationOwner(long notificationId) {
        Query query = getSession().createQuery(SELECT_NOTIFICATION_OWNER_ID).
                setParameter("notificationId", notificationId).
                setFetchSize(1).
                setMaxResults(1);
        return HibernateCastUtil.listFirst(query, null);
    }

    @SuppressWarnings("unchecked")
    private <T> T deproxy(Object value, Class<T> entityClass) throws ClassCastException {
        if (value instanceof HibernateProxy) {
            LazyInitializer initializer = ((HibernateProxy) value).getHibernateLazyInitializer();
            if (!initializer.isUninitialized()) {
                return entityClass.cast(initializer.getImplementation());
            }
        }
        return entityClass.cast(value);
    }

    @Override
    public boolean isNotificationBypassPhoneIntroSet(List<Long> notificationIds) {
        Query q = getSession().createQuery(QUERY_IS_EVS_BYPASS_PHONE_INTRO_SET);
        q.setParameterList("ntfnIds",notificationIds);
        // HQL count(*) yields a Long, hence the direct cast. True when at least one of the ids
        // matches.
        return (Long)q.uniqueResult() > 0;
    }

    @Override
    public boolean isNotificationBypassPhoneIntro(List<Long> notificationIds) {
        Query q = getSession().createNativeQuery(QUERY_IS_EVS_BYPASS_PHONE_INTRO);
        q.setParameterList("ntfnIds",notificationIds);
        // A native count's Java type depends on the driver, so it is read through Number.
        return ((Number)q.uniqueResult()).longValue() > 0;
    }

    @Override
    public boolean isNotificationBypassPhoneIntroConst(List<Long> notificationIds) {
        Query q = getSession().createNativeQuery(QUERY_IS_EVS_BYPASS_PHONE_INTRO_CONST);
        q.setParameterList("ntfnIds",notificationIds);
        return ((Number)q.uniqueResult()).longValue() > 0;
    }

    @Override
    public Map<String, CommodityField> getSerializableTransientContent(LiveNotification live) {
        // A live notification without transient content gives null instead of an empty map.
        Map<String, CommodityField> content = live.getTransientContent();

        if (content == null) {
            return null;
        }

        return getSerializableTransientContent(content);
    }

    @Override
    public Map<String, CommodityField> getSerializableTransientContent(Map<String, CommodityField> content) {
        // Keys are reused and values cloned one by one, with null values kept as null. For
        // example, {a: f1, b: null} becomes {a: clone of f1, b: null}. content must not be null.
        Map<String, CommodityField> clonedContent = new HashMap<>(content.size());

        // Clone the fields so that the returned map holds no references to the original content.
        for (Map.Entry<String, CommodityField> entry : content.entrySet()) {
            CommodityField field = entry.getValue();
            clonedContent.put(entry.getKey(), field != null ? field.clone() : null);
        }

        return clonedContent;
    }

    @Override
    public Long getNotificationEventId(Long notificationId) {
        Long eventId = null;
        if (notificationId != null) {
            NativeQuery q = getSession().createNativeQuery(QUERY_NOTIFICATION_EVENT_ID);
            // Declaring the table read by the native query limits the automatic flush before it
            // runs to changes touching ntfn. Returns null for a null id or a missing row.
            q.addSynchronizedQuerySpace("ntfn");
            q.setParameter("notificationId", notificationId);
            Number result = (Number) q.uniqueResult();
            if (result != null) {
                eventId = result.longValue();
            }
        }
        return eventId;
    }

    @Override
    public String getUserLastResponse(Long notificationId, Long eventId) {
        String lastResponse = null;
        if (notificationId != null && eventId != null) {
            NativeQuery q = getSession().createNativeQuery(QUERY_LAST_RESPONSE);
            // Declares every table the native query reads, so pending changes to them are flushed
            // first.
            q.addSynchronizedQuerySpace("ntfn");
            q.addSynchronizedQuerySpace("recipient_ntfn");
            q.addSynchronizedQuerySpace("live_ntfn");
            q.setParameter("notificationId", notificationId);
            q.setParameter("eventId", eventId);
            // Given the newest-first ordering, one row means the most recent response. Null when
            // either argument is null or no response exists.
            q.setMaxResults(1);
            lastResponse = (String) q.uniqueResult();
        }
        return lastResponse;
    }

    @Override
    public boolean hasResponse(Long eventId, Long recipientId, String response) {
        NativeQuery q = getSession().createNativeQuery(COUNT_DISMISS_RESPONSE);
        q.setParameter("recipientId", recipientId);
        q.setParameter("eventId", eventId);
        q.setParameter("response", response);
        // True when the count of matching responses is at least one.
        return ((Number) q.uniqueResult()).longValue() > 0;
    }

    @Override
    public void delinkNotifications(long eventId, Collection<Long> notificationIds, long orgId,
            ResponseChoiceAction responseChoiceAction, Consumer<List<Pair<Long, Long>>> processor) {

        //early exit if notificationIds is empty
        if (notificationIds.isEmpty()) {
            return;
        }

        int fetchSize = AUDIT_EVENT_ID_SLOT_SIZE;
        getSession().doWork((Connection connection) -> {
            // The connection's auto-commit setting is saved and restored in finally, whether or
            // not the call throws, so the session gets the connection back in the mode it had.
            boolean autoCommit = connection.getAutoCommit();
            try {
                connection.setAutoCommit(false);
                // The array is created on the native connection unwrapped by NativeJdbcExtractor
                // and sent as one bigint array parameter.
                Array sqlArray = NativeJdbcExtractor.getNativeConnection(connection)
                        .createArrayOf("bigint", notificationIds.toArray(new Long[notificationIds.size()]));
                CallableStatement st = connection.prepareCall("{call delink_notifications (?,?,?,?)}");
                st.setObject(1, eventId);
                st.setObject(2, orgId);
                st.setArray(3, sqlArray);
                // The same batch size goes to the procedure and to the statement's fetch size.
                st.setObject(4, fetchSize);
                st.setFetchSize(fetchSize);

                try (ResultSet rs = st.executeQuery()) {
                    List<Pair<Long, Long>> ids = new ArrayList<>();
                    while (rs.next()) {
                        // Each row contributes its first two columns as a pair; an SQL NULL reads
                        // as 0 through getLong.
                        ids.add(ImmutablePair.of(rs.getLong(1), rs.getLong(2)));
                        // The same list is cleared and reused after each accept, so the consumer
                        // must copy the ids rather than keep the list.
                        if (ids.size() == AUDIT_EVENT_ID_SLOT_SIZE) {
                            processor.accept(ids);
                            ids.clear();
                        }
                    }
                    // Delivers the final partial batch; nothing is delivered when the procedure
                    // returned no rows.
                    if (!ids.isEmpty()) {
                        processor.accept(ids);
                    }
                } catch (Exception e) {
                    // Logged and rethrown so doWork surfaces the failure. The reason update below
                    // then does not run.
                    LOGGER.error(e);
                    throw e;
                }

            } finally {
                connection.setAutoCommit(autoCommit);
            }
        });

        // Runs after the procedure through a native Hibernate update on the same session, storing
        // the enum name; a null action skips it.
        if (responseChoiceAction != null) {
            NativeQuery q = getSession().createNativeQuery(UPDATE_DELINK_REASON);
            q.setParameter("reason", responseChoiceAction.name());
            q.setParameterList("notificationId", notificationIds);
            q.executeUpdate();
        }
    }

    @Override
    public int getDeliveredNotificationCount(long orgId, DeviceType deviceType)
    {
        Query query = getSession().createNativeQuery(GET_DELIVERED_NOTIFICATIONS_COUNT_BY_DEVICE_TYPE);
        query.setParameter("orgId", orgId);
        // The device type is bound by its name; the count is narrowed to int.
        query.setParameter("deviceType", deviceType.getName());
        Number result = (Number) query.uniqueResult();
        return result.intValue();
    }

    @Override
    public int getDeliveredNotificationCount(long orgId, DeviceType deviceType, long eventId)
    {
        Query query = getSession().createNativeQuery(GET_DELIVERED_NOTIFICATIONS_COUNT_BY_DEVICE_TYPE_AND_EVENT_ID);
        query.setParameter("orgId", orgId);
        query.setParameter("deviceType", deviceType.getName());
        query.setParameter("eventId", eventId);
        Number result = (Number) query.uniqueResult();
        return result.intValue();
    }

    @Override
    public int getTotalVoiceNotificationDurationInSecondsForTrialCompany(long orgId)
    {
        // coalesce turns an empty result into 0 instead of null, so intValue never sees null.
        String queryString = "WITH nonarchived AS (" + GET_TOTAL_VOICE_NOTIFICATION_DURATION_FOR_TRIAL_COMPANY + ") SELECT coalesce(sum(nonarchived.duration), 0) FROM nonarchived";
        Query query = getSession().createNativeQuery(queryString);

        query.setParameter("orgId", orgId);
        Number result = (Number) query.uniqueResult();
        int seconds = result.intValue();

        // Replacing the table name rewrites every occurrence, including the NOT EXISTS subquery,
        // so all joins read the archive. For example, 120 live seconds plus 45 archived give 165.
        queryString = "WITH archived AS (" + GET_TOTAL_VOICE_NOTIFICATION_DURATION_FOR_TRIAL_COMPANY.replace("audit_evs_all", "audit_evs_all_arc") + ") SELECT coalesce(sum(archived.duration), 0) FROM archived";
        query = getSession().createNativeQuery(queryString);
        query.setParameter("orgId", orgId);
        result = (Number) query.uniqueResult();
        seconds += result.intValue();

        return seconds;
    }

    @Override
    public int getInProgressOrDeliveredVoiceNotificationCount(long eventId, long orgId) {
        // The live and archive counts are already added inside the SQL.
        Query query = getSession().createNativeQuery(COUNT_IN_PROGRESS_OR_DELIVERED_VOICE_NOTIFICATIONS_FOR_EVENT);
        query.setParameter("eventId", eventId);
        query.setParameter("orgId", orgId);
        Number result = (Number) query.uniqueResult();
        int count = result.intValue();
        return count;
    }

    @Override
    public boolean sourceNotificationsCompleted(Event event) {
        // True only when no uncompleted sns rows remain for the event; conclusion notifications
        // are ignored.
        Query query = getSession().createNativeQuery(COUNT_UNCOMPLETED_SNS);
        query.setParameter("eventId", event.getId());
        Number result = (Number) query.uniqueResult();
        int count = result.intValue();
        return count == 0;
    }


    @SuppressWarnings("unchecked")
    @Override
    public void evict(Object entity) {
        // The entity is detached. Later changes to it are not flushed, and loading the same id
        // again in this session reads a new instance.
        getSession().evict(entity);
    }

}

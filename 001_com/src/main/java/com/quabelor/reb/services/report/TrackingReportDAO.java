/*
 * Runs the audit-trail queries behind event tracking reports: event status and timeline, response
 * tallies, per-person and per-device delivery results, device totals and failures, and a few
 * lookups of names and ids. Most methods build a Hibernate query from a constant string, bind the
 * event id and any lists, declare result columns, and turn each row array into a report data
 * object. Several native queries carry $...$ tokens that NotificationStreamFilterUtil or
 * PersonDeliveryFilterUtil rewrite before the query is created; the same utility then binds the
 * filter's parameters. addSubscriptionAuditTypes runs on most queries and binds the subscription
 * types only when the finished query declares that parameter. The person delivery count, stats and
 * page queries share one FROM clause that picks one row per person.
 */
package com.quabelor.reb.services.report;

import com.mitebex.apex.audit.TelviRoAuditEvent;
import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.ProcessAuditEvent;
import com.mitebex.apex.audit.messages.EventTerminateMessage;
import com.mitebex.apex.audit.messages.ResponseDefinedMessage;
import com.mitebex.apex.dao.hibernate.GenericDAOImpl;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.DeviceStatus;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.reb.client.reporting.EventTimelineStats;
import com.quabelor.reb.client.reporting.NotificationStreamFilter;
import com.quabelor.reb.client.reporting.PersonDeliveryStatsAuditData;
import com.quabelor.reb.client.reporting.drillthrough.DeviceDeliveryStatus;
import com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryAuditData;
import com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryPersonDeviceData;
import com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryReportFilter;
import com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryReportSortableField;
import com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryStatus;
import com.quabelor.reb.client.reporting.eventreportcard.DeviceFailureAuditData;
import com.quabelor.reb.client.reporting.eventreportcard.DeviceTotalAuditData;
import com.quabelor.reb.client.reporting.eventreportcard.EventDeliveryDetailsAuditData;
import com.quabelor.reb.client.reporting.fillcount.ResponseCountData;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Transformer;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;

/**
 * Every method opens its queries on the session from GenericDAOImpl.getSession() and keeps nothing
 * between calls; the only fields are static query strings, and any enum values inside them are
 * fixed when the class loads.
 */
public class TrackingReportDAO extends GenericDAOImpl {

    /**
     * HQL that reads one event's status. getRebEventTimingStats treats a missing row as a purged
     * event.
     */
    private static final String QUERY_EVENT_STATS =
            "SELECT ev.status "
            + "FROM EventImpl ev "
            + "WHERE ev.id = :eventId";

    /**
     * Counts people per lower-cased response, counting only each person's latest valid response.
     * The inner GROUP BY uses the raw response, so 'Yes' with 3 people and 'YES' with 2 give two
     * inner rows that both lower to 'yes', and the outer GROUP BY sums them to 5. The NOT EXISTS
     * drops a row when the same person has a later valid response row with a
     * delivery_status_order; later means a greater CREATION_DATE, or an equal time and a greater
     * AUDIT_EV_ID. A person who answered 'yes' and then 'no' adds only to 'no'. Matching uses
     * lower(RESPONSE), so :validResponses must hold lower-case values.
     */
    private static final String QUERY_PERSON_RESPONSE_COUNTS =
            "$NOTIFICATION_STREAM_CTES$ "
            + "SELECT RESPONSE, SUM(NUM_PEOPLE_COUNT) AS NUM_PEOPLE "
            + "FROM ( "
            + "   SELECT lower(ae.RESPONSE) as RESPONSE, COUNT(1) AS NUM_PEOPLE_COUNT "
            + "   FROM AUDIT_EVS_ALL ae "
            + "   WHERE ae.EV_ID = :eventId "
            + "     AND ae.RESPONSE IS NOT NULL "
            + "	    AND ae.ap_audit_ev_type <> 'NOTIFICATION_RESPONSE_PROCESSED' "
            + "     AND lower(ae.RESPONSE) IN (:validResponses) "
            + "     AND ae.INIT_OR_CONCLUSION = 'N' "
            + "     AND ae.PERSON_DELIVERY_STATUS = '" + PersonDeliveryStatus.RESPONDED.toString() + "'"
          +     "$NOTIFICATION_STREAM_RESPONSE_COUNTS_AE$"
            + "     AND NOT EXISTS( SELECT 1 FROM AUDIT_EVS_ALL ae_other "
            + "                     WHERE "
            + "                     ae_other.ev_id = ae.ev_id "
            + "                     AND ae_other.delivery_status_order IS NOT NULL " //this presence of delivery status order expresses a device, we shouldnt count responses if they are only recipients.
            + "                     AND ae_other.INIT_OR_CONCLUSION = 'N' "
            + "                     AND ae_other.person_id = ae.person_id "
            + "                     AND ae_other.response IS NOT NULL "
            + "                     AND ae_other.ap_audit_ev_type <> 'NOTIFICATION_RESPONSE_PROCESSED' "
            + "                     AND lower(ae_other.RESPONSE) IN (:validResponses)"
           +                         "$NOTIFICATION_STREAM_RESPONSE_COUNTS_AE_OTHER$"
            + "                     AND ( ae_other.CREATION_DATE > ae.CREATION_DATE "
            + "					OR (ae_other.CREATION_DATE = ae.CREATION_DATE AND ae_other.AUDIT_EV_ID > ae.AUDIT_EV_ID)"
            + "                     ) "
            + "                   ) "
            + "   GROUP BY ae.RESPONSE "
            + ") SUBSELECT "
            + "GROUP BY RESPONSE";

    /**
     * HQL returning whole audit event entities of the given types for one event, in timestamp
     * order, so a caller that takes element 0 gets the earliest. An event is left out when its
     * source notification has a notification audit event whose type is in :subscriptionTypes;
     * addSubscriptionAuditTypes always binds that parameter here.
     */
    private static final String QUERY_AUDIT_EVENT_IN_TYPES =
            "FROM TelviRoAuditEvent ae WHERE ae.eventId = :eventId  AND ae.initiationOrConclusion='N' AND "
            + "ae.apAuditEventType IN (:types) "
          +     "AND NOT EXISTS (FROM NotificationAuditEvent ne WHERE ne.notificationId = ae.sourceNotificationId "
          +             "AND apAuditEventType in (:subscriptionTypes)) "
            + "ORDER BY ae.timestamp";

    /**
     * Constructor expression that builds one PersonDeliveryPersonDeviceData per person and owned
     * device. The outer joins keep a person with no devices as a single row whose device fields
     * are null. The argument order must match that constructor.
     */
    private static final String QUERY_PERSON_DEVICE_DETAILS =
            "SELECT new com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryPersonDeviceData("
            + "psn.id, psn.deletedId, psn.firstName, psn.lastName, psn.targetName, dvc.id, dvc.deletedId, dvc.type, dvcname.name) "
            + "FROM PersonImpl psn "
            + "LEFT OUTER JOIN psn.ownedDevices dvc "
            + "LEFT OUTER JOIN dvc.deviceName dvcname "
            + "WHERE psn.id IN :personIds";

    /**
     * Shared FROM clause that reduces the event's audit rows to one row per person. DISTINCT ON
     * with ORDER BY person_id, delivery_status_order, insert_order desc keeps, for each person,
     * the row with the lowest delivery_status_order and, among ties, the latest insert_order. The
     * outer join then selects the full audit_evs_all row with that insert_order. Rows are also
     * filtered out before the pick: pending rows whose device has a failed row, rows with a
     * response outside :validResponses, and delivered rows on a TEXT_PHONE device that also has a
     * failed row. PersonDeliveryStatus ordinals and DeviceDeliveryStatus orders are embedded as
     * literals, so reordering those enums changes what these queries compare against.
     */
    private static final String QUERY_PERSON_DELIVERY_AUDIT_FROM_CLAUSE =
            " FROM audit_evs_all ae"
            + " INNER JOIN ("
            + "      SELECT DISTINCT ON (aei.person_id) aei.person_id, aei.insert_order,"

	// When the lowest device status of a person is failed-invalid and every device of that person
	// has a failed-invalid record, the person is reported as failed.
	+ "      CASE WHEN (           "
	+ "            SELECT MIN(aef2.device_delivery_status_order) "
	+ "         FROM audit_evs_all aef2 "
	+ "         WHERE aef2.ev_id = aei.ev_id "
	+ "         AND aef2.person_id = aei.person_id "
	+ "    ) = " + DeviceDeliveryStatus.FAILED_INVALID.getOrder()
	+ "    THEN ("
	+ "          CASE WHEN ("
	+ "            SELECT COUNT(DISTINCT aef.dvc_id) "
	+ "             FROM audit_evs_all aef "
	+ "             WHERE aef.ev_id = aei.ev_id "
	+ "             AND aef.person_id = aei.person_id "
	+ "             AND aef.delivery_status_order IS NOT NULL "
	+ "             AND NOT EXISTS ("
	+ "                 SELECT 1 "
	+ "                 FROM audit_evs_all aef3 "
	+ "                 WHERE aef3.ev_id = aef.ev_id "
	+ "                 AND aef3.person_id = aef.person_id "
	+ "                 AND aef3.device_delivery_status_order = " + DeviceDeliveryStatus.FAILED_INVALID.getOrder()
	+ "                AND aef3.dvc_id = aef.dvc_id "
	+ "             ) "
	+ "         ) = 0 "
	+ "         THEN " + PersonDeliveryStatus.FAILED.ordinal() + " "
	+ "       ELSE aei.delivery_status_order"
	+ "         END "
	+ "     ) "
	+ "     ELSE aei.delivery_status_order "
	+ "     END"
	+ "        FROM audit_evs_all aei"
	+ "     WHERE  aei.ev_id = :eventId"
	+ "     AND aei.person_id IS NOT NULL"
	+ "     AND aei.delivery_status_order IS NOT NULL "
	+ "     AND aei.init_or_conclusion = 'N' "
       +    "$NOTIFICATION_STREAM_PERSON_DELIVERY_AEI$"
	+ "     AND (aei.delivery_status_order !=  " 	+ PersonDeliveryStatus.PENDING.ordinal()
	+ "         OR NOT EXISTS ("
	+ "            SELECT 1 "
	+ "             FROM audit_evs_all aef "
	+ "             WHERE  aef.ev_id = :eventId"
	+ "             AND aef.person_id = aei.person_id"
	+ "             AND aef.delivery_status_order = " 	+ PersonDeliveryStatus.FAILED.ordinal()
	+ "             AND aef.dvc_id = aei.dvc_id "
	+ "             AND aef.init_or_conclusion = 'N')"
	+ "     )"
	+ "     AND (aei.response IS NULL "
	+ "          OR Lower(aei.response) IN ( :validResponses ) )"
	+ "     AND NOT EXISTS "
	+ "     (SELECT 1 FROM audit_evs_all aef "
	+ "      JOIN dvc ON dvc.dvc_id = aef.dvc_id"
	+ "      WHERE dvc.dvc_type = 'TEXT_PHONE'"
	+ "      AND aef.delivery_status_order = " 	+ PersonDeliveryStatus.FAILED.ordinal()
	+ "     AND aei.person_id = aef.person_id and aei.dvc_id = aef.dvc_id"
	+ "      AND aef.ev_id = :eventId"
	+ "      AND aei.delivery_status_order = " 	+ PersonDeliveryStatus.DELIVERED.ordinal()
	+ "     AND aef.init_or_conclusion = 'N'"
	+ "      )"
	+ "  ORDER BY aei.person_id, aei.delivery_status_order, aei.insert_order desc) ae3"
	+ "  ON ae.person_id = ae3.person_id"
	+ "  WHERE ae.ev_id = :eventId "
	+ "  AND ae.insert_order = ae3.insert_order";



    /**
     * Page query over the shared FROM clause. A second DISTINCT ON (PERSON_ID) keeps one row per
     * person before the join to PERSONS, and getPersonDeliveryAuditData appends its filter and
     * order-by text after that join. The selected columns must include every column that method
     * declares with addScalar.
     */
    private static final String QUERY_PERSON_DELIVERY_AUDIT =
            "$NOTIFICATION_STREAM_CTES$ "
            + "SELECT * "
            + "FROM "
            + "(SELECT DISTINCT ON (ae.PERSON_ID) "
            + "ae.AUDIT_EV_ID, ae.PERSON_ID, ae.DVC_ID, ae.CREATION_DATE, ae.AP_AUDIT_EV_TYPE, ae.PERSON_DELIVERY_STATUS,"
            +   " ae.DELIVERY_STATUS_DISPLAY_ORDER, ae.DELIVERY_STATUS_ORDER, ae.RESPONSE, ae.PARAM_4" + QUERY_PERSON_DELIVERY_AUDIT_FROM_CLAUSE
            + ") ae "
            + "INNER JOIN "
            + "PERSONS ps "
            + "ON ps.PERSON_ID = ae.PERSON_ID ";

    /**
     * Counts distinct people over the same shared FROM clause the page query uses;
     * getPersonDeliveryAuditTotalCount appends the same filter clause the page query gets.
     */
    private static final String QUERY_PERSON_DELIVERY_AUDIT_COUNT =
            "$NOTIFICATION_STREAM_CTES$ "
            + "SELECT COUNT(DISTINCT ae.person_id) TOTAL_COUNT" + QUERY_PERSON_DELIVERY_AUDIT_FROM_CLAUSE;

    /**
     * Groups the shared FROM clause by PERSON_DELIVERY_STATUS and counts distinct people per
     * status; each result row becomes one PersonDeliveryStatsAuditData.
     */
    private static final String QUERY_PERSON_DELIVERY_STATS =
            "$NOTIFICATION_STREAM_CTES$ "
            + "SELECT ae.PERSON_DELIVERY_STATUS, COUNT(DISTINCT ae.person_id) COUNT" + QUERY_PERSON_DELIVERY_AUDIT_FROM_CLAUSE
            + " GROUP BY ae.PERSON_DELIVERY_STATUS";

    /**
     * Returns one row per person and device for the given people. DISTINCT ON (person_id, dvc_id),
     * ordered by device_delivery_status_order and then insert_order DESC, keeps the lowest device
     * status and, among ties, the latest row. A pending row is excluded when the same device also
     * has a failed row, so that pending row can never be the one kept. The join back uses
     * insert_order alone, and results are sorted by person, then device status, then device.
     */
    private static final String QUERY_PERSON_DEVICE_DELIVERY_AUDIT =
            "$NOTIFICATION_STREAM_CTES$ "
            + "SELECT ae.audit_ev_id,"
            + "ae.person_id,"
            + "ae.dvc_id,"
            + "ae.creation_date,"
            + "ae.ap_audit_ev_type,"
            + "ae.person_delivery_status,"
            + "ae.response,"
            + "ae.param_4"
            + " FROM   AUDIT_EVS_ALL ae"
            + "        INNER JOIN (SELECT DISTINCT ON (aei.person_id, aei.dvc_id) person_id, aei.dvc_id, aei.device_delivery_status_order, aei.insert_order"
            + "                    FROM   AUDIT_EVS_ALL aei"
            + "                    WHERE  aei.ev_id = :eventId"
            + "                           AND aei.init_or_conclusion = 'N'"
            + "                           AND aei.person_id IN ( :personIds )"
            + "                           AND aei.device_delivery_status_order IS NOT NULL"
            + "                           AND aei.delivery_status_order IS NOT NULL"
            + "                           AND aei.dvc_id IS NOT NULL "
            +     "$NOTIFICATION_STREAM_PERSON_DELIVERY_AEI$"
            + "                          AND ( aei.device_delivery_status_order != " + DeviceDeliveryStatus.PENDING.getOrder()
            + "                                 OR NOT EXISTS(SELECT 1"
            + "                                                FROM   AUDIT_EVS_ALL aef"
            + "                                                WHERE  aef.ev_id = :eventId"
            + "                                                       AND aef.init_or_conclusion = 'N'"
            + "                                                       AND aef.person_id = aei.person_id"
            + "                                                       AND aef.device_delivery_status_order = " + DeviceDeliveryStatus.FAILED.getOrder()
            + "                                                      AND aef.dvc_id = aei.dvc_id) )"
            + "                           AND ( aei.response IS NULL "
            + "                                 OR Lower(aei.response) IN ( :validResponses ) )"
            + "                    ORDER  BY aei.person_id, aei.dvc_id, aei.device_delivery_status_order, aei.insert_order DESC) ae2"
            + "                ON ae.insert_order = ae2.insert_order ORDER  BY ae.person_id,"
            + "ae.device_delivery_status_order,"
            + "ae.dvc_id ";


    /**
     * Audit rows whose type starts with EVENT_TERMINATED, oldest first; getEventTerminationTime
     * reads only the first, which is the earliest termination.
     */
    private static final String QUERY_EVENT_TEMINATED_TIME = "SELECT CREATION_DATE FROM AUDIT_EVS_ALL WHERE EV_ID = :eventId "
            + "AND AP_AUDIT_EV_TYPE LIKE 'EVENT_TERMINATED%' ORDER BY CREATION_DATE";

    /**
     * Creation dates, newest first, of the event's rows that carry a person delivery status,
     * skipping rows whose root notification has a subscription-type audit row. The first row gives
     * the last contact time.
     */
    private static final String QUERY_LAST_DEVICE_CONTACT_TIME =
            "SELECT ae.CREATION_DATE FROM AUDIT_EVS_ALL ae "
            + " WHERE ae.PERSON_DELIVERY_STATUS IS NOT NULL"
            + " AND ae.EV_ID = :eventId"
            + " AND ae.INIT_OR_CONCLUSION = 'N'"
            + " AND NOT EXISTS( SELECT 1 "
            +                         "FROM AUDIT_EVS_ALL ae_source "
            +                         " WHERE ae_source.NTFN_ID = ae.ROOT_NTFN_ID "
            +                                 "AND ae_source.AP_AUDIT_EV_TYPE in (:subscriptionTypes))"
            + " ORDER BY CREATION_DATE DESC";

    /**
     * Counts devices per org device name. The subquery yields one row per person and device that
     * reached delivered or responded status, leaving out subscription-rooted rows and any device
     * with a failed-invalid record in this event. Each such pair is joined to its recipient's
     * device name and counted. Example: two people whose devices named A were delivered and one
     * person whose device named B responded give rows (A, 2) and (B, 1).
     */
    private static final String QUERY_TOTAL_DEVICE_COUNT_GROUP_BY_NAME =
            "SELECT odn.NAME, COUNT(*) "
            + "FROM ORG_DVC_NAMES odn INNER JOIN RECIPIENTS rcp ON odn.ORG_DVC_NAME_ID = rcp.ORG_DVC_NAME_ID "
            + "INNER JOIN "
            + "( SELECT ae.PERSON_ID, ae.DVC_ID, MIN(ae.DEVICE_DELIVERY_STATUS_ORDER) DELIVERY_STATUS_ORDER "
            + "FROM AUDIT_EVS_ALL ae "
            + "WHERE (ae.DEVICE_DELIVERY_STATUS_ORDER = " + DeviceDeliveryStatus.DELIVERED.getOrder()
            +        " OR ae.DEVICE_DELIVERY_STATUS_ORDER = " + DeviceDeliveryStatus.RESPONDED.getOrder() + ") "
            +     " AND ae.EV_ID = :eventId "
            +        "AND ae.INIT_OR_CONCLUSION = 'N' "
            + "AND NOT EXISTS( SELECT 1 "
            +               "FROM AUDIT_EVS_ALL ae_source "
            +               "WHERE ae_source.NTFN_ID = ae.ROOT_NTFN_ID "
            +               "AND ae_source.AP_AUDIT_EV_TYPE in (:subscriptionTypes) "
            +               ") "
            + " AND NOT EXISTS( SELECT 1 "
            +                 "FROM AUDIT_EVS_ALL ae_source "
            +                 " WHERE ae_source.DVC_ID = ae.DVC_ID "
            +                 " AND ae_source.DEVICE_DELIVERY_STATUS_ORDER = '"
                + DeviceDeliveryStatus.FAILED_INVALID.getOrder() + "' AND ae_source.EV_ID = :eventId)"
            + " GROUP BY PERSON_ID, DVC_ID) dc "
            + "ON rcp.RECIPIENT_ID = dc.DVC_ID "
            + "GROUP BY odn.NAME";

    /**
     * Column aliases must equal the property names of EventDeliveryDetailsAuditData, because
     * getEventDeliveryDetails maps them with aliasToBean. The initiator is found by matching the
     * event's SENDER to the recipient target name of a person in :orgId whose DELETED_ID is -1;
     * with no match, the outer join leaves the name columns null. The metadata and
     * enhanced-message durations are joined by :eventId.
     */
    private static final String QUERY_EVENT_DELIVERY_DETAILS =
            "SELECT "
            + "ps.FIRST_NAME AS initiatorFirstName, "
            + "ps.LAST_NAME AS initiatorLastName, "
            + "e.SENDER AS initiatorTargetName, "
            + "e.CREATION_DATE AS creationTime, "
            + "evm.DURATION AS rebDuration, "
            + "em.EM_DURATION AS advanceMessagingDuration "
            + "FROM EVS e "
            + "LEFT OUTER JOIN (SELECT p.FIRST_NAME, p.LAST_NAME, r.TARGET_NAME FROM PERSONS p JOIN RECIPIENTS r on p.PERSON_ID = r.RECIPIENT_ID AND r.ORG_ID = :orgId AND p.DELETED_ID  = -1) ps ON ps.TARGET_NAME = e.SENDER "
            + "LEFT OUTER JOIN (SELECT evm.ev_id, evm.DURATION FROM EV_METADATA evm ) evm ON evm.ev_id = :eventId "
            + "LEFT OUTER JOIN (SELECT em.EV_ID, em.DURATION EM_DURATION FROM ENH_MSGS em) em ON em.EV_ID = :eventId "
            + "WHERE e.ev_id = :eventId";

    /**
     * Lists each FAILED audit row of the event, outside subscription-rooted notifications, with
     * the failed device and the person's default device. The default device has the smallest
     * SEQUENCE among the person's devices with EMERGENCY 'Y', ACTIVE status and DELETED_ID -1,
     * limited to EMAIL devices whenever the person has such an EMAIL device. Example: a person
     * with such an EMAIL device at sequence 3 and another device at sequence 1 gets the EMAIL
     * device; without that EMAIL device, sequence 1 wins. The inner joins drop failed rows whose
     * person has no default device or whose devices lack a recipient name.
     */
    private static final String QUERY_DEVICE_FAILURE_DETAILS =
            "SELECT pn.PERSON_ID, pn.FIRST_NAME, pn.LAST_NAME, rc.TARGET_NAME, ae.DVC_ID FAILURE_DVC_ID, "
          +     "odf.DVC_TYPE FAILURE_DEVICE_TYPE, odf.NAME FAILURE_DEVICE_NAME, df.DESCRION FAILURE_DEVICE_DETAILS, "
          +     "dd.DVC_ID DEFAULT_DVC_ID, odd.DVC_TYPE DEFAULT_DEVICE_TYPE, odd.NAME DEFAULT_DEVICE_NAME, dd.DESCRION DEFAULT_DEVICE_DETAILS "
          +     "FROM AUDIT_EVS_ALL ae "
          +        "INNER JOIN PERSONS pn ON ae.PERSON_ID = pn.PERSON_ID "
          +        "INNER JOIN RECIPIENTS rc ON ae.PERSON_ID = rc.RECIPIENT_ID "
          +        "INNER JOIN (SELECT d.PERSON_ID, d.DVC_ID, d.DESCRION FROM DVC d "
                + "INNER JOIN ( SELECT  PERSON_ID, MIN(SEQUENCE) MIN_SEQ FROM DVC di "
                + "WHERE EMERGENCY = 'Y' AND DELETED_ID = -1 AND STATUS = '" + DeviceStatus.ACTIVE.name()
                +   "' AND (DVC_TYPE = '" + DeviceType.EMAIL.name() + "' OR NOT EXISTS"
                +                       "(SELECT 1 FROM DVC WHERE DVC_TYPE = '" + DeviceType.EMAIL.name() + "' AND PERSON_ID = di.PERSON_ID "
                +                         " AND EMERGENCY = 'Y' AND STATUS = '" + DeviceStatus.ACTIVE.name() + "' AND DELETED_ID = -1)) GROUP BY PERSON_ID) d2 "
                + "ON d.PERSON_ID = d2.PERSON_ID AND d.DELETED_ID = -1 AND d.SEQUENCE = d2.MIN_SEQ) dd ON ae.PERSON_ID = dd.PERSON_ID "
          +     "INNER JOIN DVC df ON df.DVC_ID = ae.DVC_ID "
          +     "INNER JOIN RECIPIENTS rf ON rf.RECIPIENT_ID = df.DVC_ID "
          +     "INNER JOIN ORG_DVC_NAMES odf ON odf.ORG_DVC_NAME_ID = rf.ORG_DVC_NAME_ID "
          +     "INNER JOIN RECIPIENTS rd ON rd.RECIPIENT_ID = dd.DVC_ID "
          +     "INNER JOIN ORG_DVC_NAMES odd ON odd.ORG_DVC_NAME_ID = rd.ORG_DVC_NAME_ID "
          +     "WHERE ae.PERSON_DELIVERY_STATUS = '" + PersonDeliveryStatus.FAILED.name() + "' "
          +        "AND ae.EV_ID = :eventId "
          +        "AND ae.INIT_OR_CONCLUSION = 'N' "
          + "AND NOT EXISTS( SELECT 1 "
          +               "FROM AUDIT_EVS_ALL ae_source "
          +               "WHERE ae_source.NTFN_ID = ae.ROOT_NTFN_ID "
          +               "AND ae_source.AP_AUDIT_EV_TYPE in (:subscriptionTypes)) ";

    /**
     * Counts FAILED audit rows, one per row rather than per person or device. It uses the same
     * event and subscription conditions as the failure details but none of their joins, so the
     * count can differ from the size of that list.
     */
    private static final String QUERY_FAILED_DEVICE_COUNT =
            "SELECT COUNT(*) "
            + "FROM AUDIT_EVS_ALL ae "
            + "WHERE ae.PERSON_DELIVERY_STATUS = '" + PersonDeliveryStatus.FAILED.name() + "' "
            +    "AND ae.EV_ID = :eventId "
            +    "AND ae.INIT_OR_CONCLUSION = 'N' "
            + "AND NOT EXISTS( SELECT 1 "
            +               "FROM AUDIT_EVS_ALL ae_source "
            +               "WHERE ae_source.NTFN_ID = ae.ROOT_NTFN_ID "
            +               "AND ae_source.AP_AUDIT_EV_TYPE in (:subscriptionTypes)) ";

    /**
     * Looks up the form name and its application name for one presentation id.
     */
    private static final String QUERY_FORM_AND_ENGINE_NAMES = "select f.name as form_name, a.name as engine_name "
            + "from application a, message_panel f where f.application_id = a.application_id and f.presentation_id = :id";

    /**
     * Counts distinct people per fill count target and count-response flag. HAVING can test ev_id
     * because it is a grouping column; it keeps only groups of :eventId whose flag is not null.
     */
    private static final String QUERY_REB_RESPONSE_COUNTS_SUB_TOTAL = "select fill_count_target as targetRecipientId, "
            + "is_count_response as countResponse, count(distinct person_id) as count "
            + "from audit_evs_all group by ev_id, fill_count_target, is_count_response having ev_id = :eventId "
            + "and is_count_response is not null";

    /**
     * Highest insert_order among the event's audit rows; SQL max() gives null when the event has
     * none.
     */
    private static final String QUERY_LAST_AUDIT_ID = "select max(insert_order) from audit_evs_all where ev_id = :eventId";

    /**
     * Retrieve the REB timeline stats from specified audit events
     */
    public EventTimelineStats getRebEventTimingStats(final long eventId) throws TelviRoInvalidDataException {
        // The status is read first; a missing event row yields null, which is reported as PURGED
        // so the stats are still built from the audit trail.
        final Query q = getSession().createQuery(QUERY_EVENT_STATS);
        q.setParameter("eventId", eventId);
        EventStatus messageStatus = (EventStatus) q.uniqueResult();
        if (messageStatus == null) {
            messageStatus = EventStatus.PURGED;
        }
        // The earliest REB_EVENT_CREATE event supplies the timeline. It is cast to
        // ProcessAuditEvent below, so a creation event of another class throws ClassCastException.
        List<TelviRoAuditEvent> results = getAuditEventsByType(eventId, TelviRoAuditEventType.REB_EVENT_CREATE);
        if (results.isEmpty()) {
            //The creation audit event should always exist.
            throw new TelviRoInvalidDataException(MessageFormat.format(
                    LogMessages.CREATION_EVENT_NOT_FOUND.getLogMessage(), eventId));
        }
        final ProcessAuditEvent auditEvent = (ProcessAuditEvent) results.get(0);

        EventTimelineStats stats;
        try {
            stats = new EventTimelineStats(auditEvent);
            stats.setMessageStatus(messageStatus);
        } catch (TelviRoInvalidDataException ex) {
            throw new TelviRoInvalidDataException(MessageFormat.format(
                    LogMessages.CREATION_MESSAGE_INVALID.getLogMessage(), auditEvent.getMessageList().toString(), eventId));
        }

        // Only the earliest PROCESS_TERMINATED_BY_WEB_USER event is used, and only when it carries
        // a token message; otherwise the terminated date is not set here.
        results = getAuditEventsByType(eventId, TelviRoAuditEventType.PROCESS_TERMINATED_BY_WEB_USER);
        if (!results.isEmpty()) {
            final TelviRoAuditEvent termEvent = results.get(0);
            if (!StringUtility.isEmptyString(termEvent.getTokenMessage())) {
                final Long terminatedDate = new EventTerminateMessage(termEvent.getTokenMessage()).getTerminationMs();
                stats.setTerminatedDate(terminatedDate);
            }
        }

        return stats;
    }

    /**
     * Retrieves a list of people and the their assosciated response counts for a given event ID.
     *
     * @param eventId long
     * @return Map<String, Long>
     */
    public Map<String, Long> getPersonResponseCounts(final long eventId, final List<String> validResponses, NotificationStreamFilter notificationStreamFilter) {      
        // No query runs when there are no valid responses or no valid notification streams; the
        // map returned then is the immutable Collections.emptyMap().
        if (!validResponses.isEmpty() && NotificationStreamFilterUtil.hasValidNotificationStreams(notificationStreamFilter)) {
            // buildPersonResponseCountsQueryString rewrites the constant's
            // $NOTIFICATION_STREAM...$ tokens before the query is created, and setFilterParameters
            // later binds the filter's parameters on the rewritten query.
            NativeQuery query = getSession().createNativeQuery(NotificationStreamFilterUtil.buildPersonResponseCountsQueryString(QUERY_PERSON_RESPONSE_COUNTS,
            													notificationStreamFilter));
            // Declaring these two scalars makes each row [RESPONSE as String, NUM_PEOPLE as Long],
            // which the loop below casts.
            query.addScalar("RESPONSE", StandardBasicTypes.STRING);
            query.addScalar("NUM_PEOPLE", StandardBasicTypes.LONG);
            query.setParameterList("validResponses", validResponses);
            query.setParameter("eventId", eventId);
            // The base string has no :subscriptionTypes, so this binds only if the rewritten query
            // declares it.
            addSubscriptionAuditTypes(query);
            query  = (NativeQuery) NotificationStreamFilterUtil.setFilterParameters(notificationStreamFilter,query);
            //query run directly on dao so we need to also explicity specify AUDIT_EVS_ALL when using natviesql to invalidate any cahce
            query.addSynchronizedQuerySpace("AUDIT_EVS_ALL");

            final Map<String, Long> result = new HashMap<String, Long>();
			@SuppressWarnings("unchecked")
			final List<Object[]> rows = HibernateCastUtil.list(query);
			for (Object[] row : rows) {
				// The outer query already lower-cases RESPONSE and groups by it, so each key
				// appears once; a null response is stored under an empty key.
				String response = (row[0] != null) ? ((String) row[0]).toLowerCase() : "";
				Long count = (Long) row[1];
				result.put(response, count);
			}
            return result;
        }
        return Collections.emptyMap();
    }
    
    /**
     * Retrieves a list of audit events for a given event id and audit type
     */
    public List<TelviRoAuditEvent> getAuditEventsByType(final long eventId, final TelviRoAuditEventType type) {
        // Wraps the single type in an array so both lookups share one query path.
        return getAuditEventInTypes(eventId, new TelviRoAuditEventType[] { type });
    }

    /**
     * Retrieves a list of audit events for a given event id and audit types
     */
    public List<TelviRoAuditEvent> getAuditEventInTypes(final long eventId,
            final Object[] types) {
        final Query query = getSession().createQuery(QUERY_AUDIT_EVENT_IN_TYPES);
        query.setParameter("eventId", eventId);
        query.setParameterList("types", types);
        addSubscriptionAuditTypes(query);
        return HibernateCastUtil.list(query);
    }

    /**
     * Per-status counts of distinct people over the shared person FROM clause, or an empty list,
     * without any query, when the stream filter has no valid streams.
     */
    public List<PersonDeliveryStatsAuditData> getPersonDeliveryStats(final long eventId, final List<String> validResponses,
            NotificationStreamFilter notificationStreamFilter) {
        List<PersonDeliveryStatsAuditData> result = new ArrayList<PersonDeliveryStatsAuditData>();
        if (!NotificationStreamFilterUtil.hasValidNotificationStreams(notificationStreamFilter)) {
            return result;
        }
        NativeQuery q = getSession().createNativeQuery(NotificationStreamFilterUtil.buildPersonDeliveryQueryString(QUERY_PERSON_DELIVERY_STATS,
																								        						notificationStreamFilter));
        q.setParameter("eventId", eventId);
        // sanitizeValidResponses makes sure the :validResponses IN list is never empty.
        q.setParameterList("validResponses", sanitizeValidResponses(validResponses));
        addSubscriptionAuditTypes(q);
        q = (NativeQuery)NotificationStreamFilterUtil.setFilterParameters(notificationStreamFilter,q);
        q.addSynchronizedQuerySpace("AUDIT_EVS_ALL");
        List<Object[]> list = HibernateCastUtil.list(q);
        if (list != null && !list.isEmpty()) {
            // Each row is [PERSON_DELIVERY_STATUS, COUNT] in SELECT order and is handed whole to
            // PersonDeliveryStatsAuditData.
            for (Object[] o : list) {
                result.add(new PersonDeliveryStatsAuditData(o));
            }
        }
        return result;
    }

    /**
     * Returns null, not zero, when the filter has no valid streams or the count query gives no
     * Number; callers must handle null.
     */
    public Long getPersonDeliveryAuditTotalCount(final long eventId, PersonDeliveryReportFilter filter,
    		final List<String> validResponses) {
    	Long count = null;
        if (!NotificationStreamFilterUtil.hasValidNotificationStreams(filter)) {
            return null;
        }
        // The base query has its tokens rewritten and then gets the filter clause appended, the
        // same two steps the page query takes before its ORDER BY.
        final String queryString = PersonDeliveryFilterUtil.buildQueryString(QUERY_PERSON_DELIVERY_AUDIT_COUNT,filter) + PersonDeliveryFilterUtil.buildFilterClause(filter);
        NativeQuery q = getSession().createNativeQuery(queryString);
        q.addSynchronizedQuerySpace("AUDIT_EVS_ALL");
        q.setParameter("eventId", eventId);
        addSubscriptionAuditTypes(q);
        q.setParameterList("validResponses", sanitizeValidResponses(validResponses));
        // The query the utility returns replaces q, so later calls act on that object.
        q = (NativeQuery)PersonDeliveryFilterUtil.setFilterParameters(filter, q, getSession());
        final Object result = q.uniqueResult();
        if (result instanceof Number) {
            count = ((Number)result).longValue();
        }
        return count;
    }

    /**
     * Fetches one page of person delivery audit rows, optionally sorted by the given field.
     */
    public List<PersonDeliveryAuditData> getPersonDeliveryAuditData(final long eventId, int startIndex, int pageSize,
    		PersonDeliveryReportFilter filter, PersonDeliveryReportSortableField sortingField, boolean sortingAscending,
    		final List<String> validResponses) {
        List<PersonDeliveryAuditData> result = new ArrayList<PersonDeliveryAuditData>();
        if (!NotificationStreamFilterUtil.hasValidNotificationStreams(filter)) {
            return result;
        }        
        // The text is built in order: base query with tokens rewritten, then the filter clause,
        // then an ORDER BY only when a sorting field is given; without one, the outer query gets
        // no ORDER BY.
        StringBuilder queryString = new StringBuilder();
        queryString.append(PersonDeliveryFilterUtil.buildQueryString(QUERY_PERSON_DELIVERY_AUDIT,filter));
        queryString.append(PersonDeliveryFilterUtil.buildFilterClause(filter));
        if (sortingField != null) {
        	queryString.append(PersonDeliverySortingUtil.buildOrderByClause(sortingField,sortingAscending));
        }
        NativeQuery q = getSession().createNativeQuery(queryString.toString());
        q.addSynchronizedQuerySpace("AUDIT_EVS_ALL");
        // These addScalar calls set both which columns come back and the layout of each Object[]
        // passed to PersonDeliveryAuditData: [AUDIT_EV_ID, PERSON_ID, DVC_ID, CREATION_DATE,
        // AP_AUDIT_EV_TYPE, PERSON_DELIVERY_STATUS, RESPONSE, PARAM_4].
        // getPersonDeviceDeliveryAuditData declares the same list, so a change to one must be made
        // in both.
        q.addScalar("AUDIT_EV_ID", StandardBasicTypes.BIG_DECIMAL);
        q.addScalar("PERSON_ID", StandardBasicTypes.BIG_DECIMAL);
        q.addScalar("DVC_ID", StandardBasicTypes.BIG_DECIMAL);
        q.addScalar("CREATION_DATE", TimestampUTCUserType.INSTANCE);
        q.addScalar("AP_AUDIT_EV_TYPE", StandardBasicTypes.STRING);
        q.addScalar("PERSON_DELIVERY_STATUS", StandardBasicTypes.STRING);
        q.addScalar("RESPONSE", StandardBasicTypes.STRING);
        q.addScalar("PARAM_4", StandardBasicTypes.BIG_DECIMAL);
        q.setParameter("eventId", eventId);
        q.setParameterList("validResponses", sanitizeValidResponses(validResponses));
        addSubscriptionAuditTypes(q);

        q = (NativeQuery)PersonDeliveryFilterUtil.setFilterParameters(filter, q, getSession());

        // Apply start index if needed
        if (startIndex > 0) {
            q.setFirstResult(startIndex);
        }

        // Apply max result if needed
        if (pageSize > 0) {
            q.setMaxResults(pageSize);
        }
        List<Object[]> list = HibernateCastUtil.list(q);
        if (list != null && !list.isEmpty()) {
            for (Object[] o : list) {
                result.add(new PersonDeliveryAuditData(o));
            }
        }
        return result;
    }

    /**
     * Fetch the devices for a given list of persons.
     */
    public List<PersonDeliveryPersonDeviceData> getPersonDeviceData(final Set<Long> personIds) {
        List<PersonDeliveryPersonDeviceData> result = new ArrayList<PersonDeliveryPersonDeviceData>();
        // A null or empty id set returns an empty list without running the query.
        if (personIds != null && !personIds.isEmpty()) {
            final Query q = getSession().createQuery(QUERY_PERSON_DEVICE_DETAILS);
            q.setParameterList("personIds", personIds);
            try {
                // ExcludeDeletedRecipients is turned off only around this query, so the deletedId
                // columns can include removed people and devices. The finally block turns it back
                // on even when the query throws, so later queries on the same session see it
                // enabled.
                getSession().disableFilter("ExcludeDeletedRecipients");
                result = (List<PersonDeliveryPersonDeviceData>)HibernateCastUtil.list(q);
            }
            finally {
                getSession().enableFilter("ExcludeDeletedRecipients");
            }
        }
        return result;
    }

   /**
    * Per-device delivery rows for the given people, one per person and device, in the same row
    * layout as the page rows. An invalid stream filter or a null or empty id set returns an empty
    * list without a query.
    */
   public List<PersonDeliveryAuditData> getPersonDeviceDeliveryAuditData(final long eventId, final Set<Long> personIds,
         final List<String> validResponses, NotificationStreamFilter notificationStreamFilter) {
      List<PersonDeliveryAuditData> result = new ArrayList<PersonDeliveryAuditData>();
      if (!NotificationStreamFilterUtil.hasValidNotificationStreams(notificationStreamFilter)) {
         return result;
      }
      if (personIds != null && !personIds.isEmpty()) {
         NativeQuery q = getSession().createNativeQuery(NotificationStreamFilterUtil.buildPersonDeliveryQueryString(QUERY_PERSON_DEVICE_DELIVERY_AUDIT,
		notificationStreamFilter));
         q.addSynchronizedQuerySpace("AUDIT_EVS_ALL");
         q.addScalar("AUDIT_EV_ID", StandardBasicTypes.BIG_DECIMAL);
         q.addScalar("PERSON_ID", StandardBasicTypes.BIG_DECIMAL);
         q.addScalar("DVC_ID", StandardBasicTypes.BIG_DECIMAL);
         q.addScalar("CREATION_DATE", TimestampUTCUserType.INSTANCE);
         q.addScalar("AP_AUDIT_EV_TYPE", StandardBasicTypes.STRING);
         q.addScalar("PERSON_DELIVERY_STATUS", StandardBasicTypes.STRING);
         q.addScalar("RESPONSE", StandardBasicTypes.STRING);
         q.addScalar("PARAM_4", StandardBasicTypes.BIG_DECIMAL);
         q.setParameter("eventId", eventId);
         q.setParameterList("personIds", personIds);
         q.setParameterList("validResponses", sanitizeValidResponses(validResponses));
         addSubscriptionAuditTypes(q);
         q  = (NativeQuery) NotificationStreamFilterUtil.setFilterParameters(notificationStreamFilter,q);
         final List<Object[]> list = HibernateCastUtil.list(q);
         if (list != null && !list.isEmpty()) {
            for (final Object[] o : list) {
               result.add(new PersonDeliveryAuditData(o));
            }
         }
      }

      return result;
      
   }

    public Date getEventTerminationTime(final long eventId) {
        NativeQuery q = getSession().createNativeQuery(QUERY_EVENT_TEMINATED_TIME);
        q.addSynchronizedQuerySpace("AUDIT_EVS_ALL");
        q.addScalar("CREATION_DATE", TimestampUTCUserType.INSTANCE);
        q.setParameter("eventId", eventId);
        // Only the first row of the ascending query is fetched, which is the earliest termination
        // time.
        final Query firstRowQuery = q.setFetchSize(1).setMaxResults(1);
        return HibernateCastUtil.listFirst(firstRowQuery, null);
    }

    public Date getLastDeviceContactTime(final long eventId) {
        NativeQuery q = getSession().createNativeQuery(QUERY_LAST_DEVICE_CONTACT_TIME);
        q.addSynchronizedQuerySpace("AUDIT_EVS_ALL");
        q.addScalar("CREATION_DATE", TimestampUTCUserType.INSTANCE);
        q.setParameter("eventId", eventId);
        addSubscriptionAuditTypes(q);
        // Only the first row of the newest-first query is fetched, which is the latest contact
        // time.
        q.setMaxResults(1);
        q.setFetchSize(1);
        return HibernateCastUtil.listFirst(q,null);
    }

    public EventDeliveryDetailsAuditData getEventDeliveryDetails(long eventId, long orgId) {
        NativeQuery q = getSession().createNativeQuery(QUERY_EVENT_DELIVERY_DETAILS);
        q.addSynchronizedQuerySpace("AUDIT_EVS_ALL");
        q.addScalar("initiatorFirstName", StandardBasicTypes.STRING);
        q.addScalar("initiatorLastName", StandardBasicTypes.STRING);
        q.addScalar("initiatorTargetName", StandardBasicTypes.STRING);
        // The declared scalar types must suit the matching property types of
        // EventDeliveryDetailsAuditData, because aliasToBean sets each alias through its property.
        q.addScalar("creationTime", TimestampUTCUserType.INSTANCE);
        q.addScalar("rebDuration", StandardBasicTypes.STRING);
        q.addScalar("advanceMessagingDuration", StandardBasicTypes.LONG);
        q.setParameter("eventId", eventId);
        q.setParameter("orgId", orgId);
        q.setResultTransformer(Transformers.aliasToBean(EventDeliveryDetailsAuditData.class));
        // uniqueResult gives null when the event row does not exist.
        return (EventDeliveryDetailsAuditData) q.uniqueResult();
    }

    public List<DeviceTotalAuditData> getTotalDeviceCountGroupByName(long eventId) {
        List<DeviceTotalAuditData> result = new ArrayList<DeviceTotalAuditData>();
        NativeQuery q = getSession().createNativeQuery(QUERY_TOTAL_DEVICE_COUNT_GROUP_BY_NAME);
        q.addSynchronizedQuerySpace("AUDIT_EVS_ALL");
        q.setParameter("eventId", eventId);
        addSubscriptionAuditTypes(q);
        // Each [NAME, count] row becomes one DeviceTotalAuditData.
        List<Object[]> list = HibernateCastUtil.list(q);
        if (list != null && !list.isEmpty()) {
            for (Object[] o : list) {
                result.add(new DeviceTotalAuditData(o));
            }
        }
        return result;
    }

    public List<DeviceFailureAuditData> getDeviceFailureAuditData(long eventId) {
        List<DeviceFailureAuditData> result = new ArrayList<DeviceFailureAuditData>();
        NativeQuery q = getSession().createNativeQuery(QUERY_DEVICE_FAILURE_DETAILS);
        q.addSynchronizedQuerySpace("AUDIT_EVS_ALL");
        q.setParameter("eventId", eventId);
        addSubscriptionAuditTypes(q);
        // Each row holds the twelve selected columns in SELECT order, from PERSON_ID through
        // DEFAULT_DEVICE_DETAILS, and becomes one DeviceFailureAuditData.
        List<Object[]> list = HibernateCastUtil.list(q);
        if (list != null && !list.isEmpty()) {
            for (Object[] o : list) {
                result.add(new DeviceFailureAuditData(o));
            }
        }
        return result;
    }

    public Long getFailedDeviceCount(long eventId) {
    	Long count = null;
        NativeQuery q = getSession().createNativeQuery(QUERY_FAILED_DEVICE_COUNT);
        q.addSynchronizedQuerySpace("AUDIT_EVS_ALL");
        q.setParameter("eventId", eventId);
        addSubscriptionAuditTypes(q);
        // The count comes back as a Long, or as null when the result is not a Number.
        final Object result = q.uniqueResult();
        if (result instanceof Number) {
            count = ((Number)result).longValue();
        }
        return count;
    }

    public String[] getRebFormAndEngineNames(final Long presentationId) {
        NativeQuery q = getSession().createNativeQuery(QUERY_FORM_AND_ENGINE_NAMES);
        q.setParameter("id", presentationId);
        Object[] result = (Object[]) q.uniqueResult();
        // The result is [formName, engineName]; when no row matches, both elements are null but
        // the array itself is still returned.
        return result != null ? new String[] {result[0].toString(), result[1].toString()} : new String[] {null, null};
    }

    /**
     * Returns the valid responses for a given event
     *
     * Use the response defined audit events to generate a list of valid responses. Exclude the reserved word QUABELOR_REMOVE.
     *
     * @param eventId
     * @return Collection of Strings of valid responses for an event
     */
    public List<String> getEventValidResponses(long eventId) {
        // Delegates with toLowerCase false, so responses keep the case they were defined with.
        return getEventValidResponses(eventId, false);
    }

    /**
     * Returns the valid responses for a given event
     *
     * Use the response defined audit events to generate a list of valid responses. Exclude the reserved word QUABELOR_REMOVE.
     *
     * @param eventId
     * @param toLowerCase will return lower cases if true, keep the original case from messaging engine if false
     * @return Collection of Strings of valid responses for an event
     */
    public List<String> getEventValidResponses(final long eventId, boolean toLowerCase) {
        // Fetching through getAuditEventsByType means definitions from subscription-sourced
        // notifications are already left out.
        final Collection<TelviRoAuditEvent> responseDefinedAuditEvents = getAuditEventsByType(eventId, TelviRoAuditEventType.RESPONSE_DEFINED);
        final List<String> validResponses = new ArrayList<String>(responseDefinedAuditEvents.size());
        for (final TelviRoAuditEvent ae : responseDefinedAuditEvents) {
            // Each token message is parsed into a ResponseDefinedMessage to read its text
            // response. Duplicates are kept, so two events defining the same text add it twice.
            final ResponseDefinedMessage responseMessage = new ResponseDefinedMessage(ae.getTokenMessage());
            String response = responseMessage.getTextResponse();
            // QUABELOR_REMOVE is skipped in any letter case. Responses keep the order of the
            // RESPONSE_DEFINED events, which is by timestamp.
            if (!"QUABELOR_REMOVE".equalsIgnoreCase(response)) {
                if (toLowerCase){
                    // String.toLowerCase() uses the default locale. The lower-case form is what
                    // the SQL here expects, since it compares lower(RESPONSE) against the list.
                    response = response.toLowerCase();
                }
                validResponses.add(response);
            }
        }
        return validResponses;
    }

    public List<ResponseCountData> getResponseCountSubTotal(long eventId) {
        NativeQuery query = getSession().createNativeQuery(QUERY_REB_RESPONSE_COUNTS_SUB_TOTAL);
        query.addSynchronizedQuerySpace("AUDIT_EVS_ALL");
        query.addScalar("targetRecipientId", StandardBasicTypes.LONG);
        // YES_NO maps the is_count_response flag to a Boolean, with 'Y' as true; aliasToBean then
        // sets each alias on ResponseCountData.
        query.addScalar("countResponse", StandardBasicTypes.YES_NO);
        query.addScalar("count", StandardBasicTypes.INTEGER);
        query.setParameter("eventId", eventId);

        query.setResultTransformer(Transformers.aliasToBean(ResponseCountData.class));

        return HibernateCastUtil.list(query);
    }


    /**
     * A null list is replaced by a new one, and an empty list gets one blank entry, so the bound
     * IN list always has at least one value. A caller's empty list is itself changed.
     */
    private List<String> sanitizeValidResponses(List<String> validResponses) {
        if (validResponses == null) {
            validResponses = new ArrayList<String>();
        }
        //we always want to add a value. responses cannot be blank and we don't want to make the query any more complex.
        if (validResponses.isEmpty()) {
            validResponses.add("");
        }
        return validResponses;


    }

    /**
     * Returns the highest insert_order for the event, or -1 when max() yields null because the
     * event has no audit rows.
     */
    public long getLastAuditEventId(long eventId) {

        NativeQuery q = getSession().createNativeQuery(QUERY_LAST_AUDIT_ID);
        q.addSynchronizedQuerySpace("AUDIT_EVS_ALL");
        q.setParameter("eventId", eventId);
        Object result = q.uniqueResult();
        if (result != null && result instanceof Number) {
            return ((Number) result).longValue();
        } else {
            return -1L;
        }
    }
    
    /**
     * Binds :subscriptionTypes only when the query declares it, so every method can call this
     * whether or not its query, or a filter rewrite of it, uses the parameter.
     */
    private void addSubscriptionAuditTypes(final Query query) {
     if (query.getParameterMetadata().getNamedParameterNames().contains("subscriptionTypes")) {
      // Each SUBSCRIPTIONS entry is turned into its toString() text, so the bound list holds
      // strings rather than enum values, for HQL and native queries alike.
      query.setParameterList("subscriptionTypes", CollectionUtils.collect(TelviRoAuditEventType.SUBSCRIPTIONS, new Transformer() {

         public Object transform(Object auditType) {
            return auditType.toString();
          }
        }));
     }
   }
}

/*
 * Serves the live-notification report: counts, sortable pages and export pages of notification
 * summary rows for each delivery state (pending, delivered, responded, failed, all), plus overall
 * counters, an event count and lookup lists of domain names and device types. Every query is
 * native SQL built from constant fragments: a select list, a join block, a state filter, and two
 * text placeholders for the company restriction and the optional custom filters. Public methods
 * pass their SQL to getCountQuery, getReportQuery or getExportQuery, which substitute the
 * placeholders, append ordering, create the query, bind only the named parameters left in the
 * final text, and declare the typed scalars that aliasToBean maps onto row objects. Substitution
 * has to happen before createNativeQuery, because the placeholders use named-parameter syntax. The
 * class holds no instance state; every call works through the session returned by getSession().
 */
package com.quabelor.reb.services.report;

import static com.quabelor.reb.client.reporting.livenotifications.LiveNotificationsReportDTO.FilterColumn.DEVICE_TYPE;
import static com.quabelor.reb.client.reporting.livenotifications.LiveNotificationsReportDTO.FilterColumn.EVENT_DOMAIN;
import static com.quabelor.reb.client.reporting.livenotifications.LiveNotificationsReportDTO.FilterColumn.NOTIFICATION_ID;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.dao.hibernate.GenericDAOImpl;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.reb.client.reporting.NotificationSortColumn;
import com.quabelor.reb.client.reporting.NotificationsCountReportDTO;
import com.quabelor.reb.client.reporting.livenotifications.LiveNotificationsReportDTO;
import com.quabelor.reb.client.reporting.livenotifications.rows.AllRowImpl;
import com.quabelor.reb.client.reporting.livenotifications.rows.DeliveredRowImpl;
import com.quabelor.reb.client.reporting.livenotifications.rows.ExportRowImpl;
import com.quabelor.reb.client.reporting.livenotifications.rows.FailedRowImpl;
import com.quabelor.reb.client.reporting.livenotifications.rows.PendingRowImpl;
import com.quabelor.reb.client.reporting.livenotifications.rows.RespondedRowImpl;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.hibernate.query.NativeQuery;
import org.hibernate.transform.Transformers;
import org.hibernate.type.StandardBasicTypes;

/**
 * Implements LiveNotificationsReportDAO on top of GenericDAOImpl, which supplies the Hibernate
 * session. The only fields are static SQL fragments.
 */
public class NotificationsSummaryReportDAOImpl extends GenericDAOImpl implements LiveNotificationsReportDAO {

	/**
	 * Table name used both inside SQL text and as a synchronized query space, so Hibernate flushes
	 * pending changes to this table before running a query that reads it.
	 */
	private static final String AUDIT_EVS_ALL = "AUDIT_EVS_ALL";
	/**
	 * Query-space name for the summary table, declared on every query that reads
	 * notifications_summary.
	 */
	private static final String NOTIFICATIONS_SUMMARY = "NOTIFICATIONS_SUMMARY";

	/**
	 * Text placeholder, never bound as a parameter. addOrgFilters replaces it with
	 * EVENT_ID_FILTER_SQL or with nothing.
	 */
	private static final String EVENT_FILTER_CLAUSE = ":mspClause";
	/**
	 * Starts with "and", so it only works where a WHERE clause with at least one condition comes
	 * before it, which holds for every template that contains the placeholder.
	 */
	private static final String EVENT_ID_FILTER_SQL = " and ev.COMPANY_ID = :orgId";
	
	/**
	 * Text placeholder replaced by addCustomFilters with zero or more of the filter fragments
	 * below.
	 */
	private static final String CUSTOM_FILTER = ":filter";
	/**
	 * Each of these three fragments is added only when its filter slot is non-empty, and each
	 * brings a named parameter that setNamedParameters fills from the same slot.
	 */
	private static final String CUSTOM_FILTER_EVENT_DOMAIN_SQL = " and ev.EV_DMN_ID = :domainId ";
	private static final String CUSTOM_FILTER_DEVICE_TYPE_SQL = " and dvc.DVC_TYPE = :deviceType ";
	/**
	 * Keeps notifications whose ID is strictly below the given value; a filter of "500" keeps 499
	 * and lower and drops 500 itself.
	 */
	private static final String CUSTOM_FILTER_NOTIFICATION_ID_SQL = " and ns.NTFN_ID < :notificationId ";
	
	/**
	 * Join block for the pending, delivered, failed and all queries. Because of the inner joins, a
	 * summary row appears only when its dvc_id matches a device, a recipient, a person and that
	 * person's recipient row. The device name comes from a left join and may therefore be null.
	 * The aliases set here (ns, ev, dvc, dvc1, person, person1, orgDvcName) are the ones the
	 * select lists and filter fragments refer to.
	 */
	private static final String JOIN_FROM = " FROM   notifications_summary ns " + 
			" INNER JOIN evs ev ON ( ns.ev_id = ev.ev_id ) " +
			" INNER JOIN dvc dvc ON ( dvc.dvc_id = ns.dvc_id ) " +
			" INNER JOIN recipients dvc1 ON ( dvc1.recipient_id = ns.dvc_id ) " +
			" INNER JOIN persons person ON ( dvc.person_id = person.person_id ) " +
			" INNER JOIN recipients person1 ON ( person.person_id = person1.recipient_id ) " +
			" LEFT JOIN org_dvc_names orgDvcName ON ( dvc1.org_dvc_name_id = orgDvcName.org_dvc_name_id ) ";
	
	/**
	 * Join block for responded rows. Only the event and the recipient are inner-joined, while the
	 * device and person joins are outer. Persons is also joined a second time directly on
	 * ns.dvc_id as person2, so a response whose dvc_id is not a device still appears. The
	 * responded selects fall back to person2 and dvc1 through COALESCE. With a device-type filter
	 * those rows drop out, since dvc.DVC_TYPE is null for them.
	 */
	private static final String JOIN_FROM_FOR_RESPONSES = " FROM   notifications_summary ns " + 
			" INNER JOIN evs ev ON ( ns.ev_id = ev.ev_id ) " +
			" INNER JOIN recipients dvc1 ON ( dvc1.recipient_id = ns.dvc_id ) " +
			" LEFT JOIN dvc dvc ON ( dvc.dvc_id = ns.dvc_id ) " +
			" LEFT JOIN persons person ON ( dvc.person_id = person.person_id ) " +
			" LEFT JOIN recipients person1 ON ( person.person_id = person1.recipient_id ) " +
			" LEFT JOIN org_dvc_names orgDvcName ON ( dvc1.org_dvc_name_id = orgDvcName.org_dvc_name_id ) " +
			" LEFT JOIN persons person2 ON ( person2.person_id = ns.dvc_id ) ";

	private static final String QUERY_NOTIFICATIONS_EXPORT_COMMON_SQL =
		   "select ns.NTFN_ID AS notificationId, person.FIRST_NAME || ' ' || person.LAST_NAME || ' (' || person1.TARGET_NAME || ')' AS userName, "+
		"ev.EV_ID AS eventId,  " + 
		"ev.DMN_NAME AS eventDomain,  " + 
		"orgDvcName.NAME AS deviceName, dvc.DVC_TYPE AS deviceType, " + 
	    "ev.INCIDENT_ID as incidentId,  " + 
	    "ev.COMPANY_NAME as companyName,  " + 
	    "person.FIRST_NAME as firstName,  " + 
	    "person.LAST_NAME as lastName,  " + 
	    "person1.TARGET_NAME as targetName,  " + 
	    "ev.SENDER as sender,  " + 
	    "ns.min_when_created AS creationDate, " + 
    	"(SELECT MAX(ne1.AP_AUDIT_MSG) FROM " + AUDIT_EVS_ALL + " ne, " + AUDIT_EVS_ALL + " ne1 WHERE ne.audit_ev_id = ns.create_audit_ev_id AND " + 
	    "ne1.NTFN_ID = ne.ROOT_NTFN_ID    AND ne1.AP_AUDIT_EV_TYPE in (:createSubscriptionTypes) " +
    	" ) AS subscriptionName, " + 
    	" (SELECT MAX(ne1.TOKEN_MSG) FROM " + AUDIT_EVS_ALL + " ne, " + AUDIT_EVS_ALL + " ne1 " +
    	"   WHERE ne.audit_ev_id = ns.create_audit_ev_id AND ne1.NTFN_ID = ne.ROOT_NTFN_ID " + 
    	"     AND ne1.AP_AUDIT_EV_TYPE in (:createSubscriptionTypes) ) AS subscriptionDomain, " + 
    	" (SELECT ne.TOKEN_MSG FROM " + AUDIT_EVS_ALL + " ne WHERE ne.audit_ev_id = ns.create_audit_ev_id) AS tokens,";
	
	private static final String QUERY_NOTIFICATIONS_EXPORT_RESPONDED_SQL =
		   "select ns.NTFN_ID AS notificationId, COALESCE(person.FIRST_NAME || ' ' || person.LAST_NAME || ' (' || person1.TARGET_NAME || ')', " +
		   "   person2.FIRST_NAME || ' ' || person2.LAST_NAME || ' (' || dvc1.TARGET_NAME || ')') AS userName,  "+
	
		"ev.EV_ID AS eventId,  " + 
		"ev.DMN_NAME AS eventDomain,  " + 
		"COALESCE(orgDvcName.NAME, 'Browser') AS deviceName,  COALESCE(dvc.DVC_TYPE, 'BROWSER') AS deviceType,  " + 
    	"ev.INCIDENT_ID as incidentId,  " + 
    	"ev.COMPANY_NAME as companyName,  " +
    	"COALESCE(person.FIRST_NAME, person2.FIRST_NAME) as firstName,  " +
	    "COALESCE(person.LAST_NAME, person2.LAST_NAME) as lastName,  " + 
	    "CASE WHEN dvc.dvc_id IS NOT NULL THEN person1.TARGET_NAME ELSE dvc1.TARGET_NAME END as targetName,  " +
	    "ev.SENDER as sender,  " + 
	    "ns.min_when_created AS creationDate, " + 
    	"(SELECT MAX(ne1.AP_AUDIT_MSG) FROM " + AUDIT_EVS_ALL + " ne, " + AUDIT_EVS_ALL + " ne1 WHERE ne.audit_ev_id = ns.create_audit_ev_id AND " + 
	    "ne1.NTFN_ID = ne.ROOT_NTFN_ID    AND ne1.AP_AUDIT_EV_TYPE in (:createSubscriptionTypes) " +
    	" ) AS subscriptionName, " + 
    	" (SELECT MAX(ne1.TOKEN_MSG) FROM " + AUDIT_EVS_ALL + " ne, " + AUDIT_EVS_ALL + " ne1 " +
    	"   WHERE ne.audit_ev_id = ns.create_audit_ev_id AND ne1.NTFN_ID = ne.ROOT_NTFN_ID " + 
    	"     AND ne1.AP_AUDIT_EV_TYPE in (:createSubscriptionTypes) ) AS subscriptionDomain, " + 
    	" (SELECT ne.TOKEN_MSG FROM " + AUDIT_EVS_ALL + " ne WHERE ne.audit_ev_id = ns.create_audit_ev_id) AS tokens,";
	

	/**
	 * Counts every state in one aggregate row, using the same exclusive date window and the same
	 * DELINKED exclusion as the page queries. Pending counts only rows whose event is ACTIVE.
	 * Total counts every row except responses with no matching device. Example rows: PENDING on an
	 * active event, DELIVERED, RESPONDED with a device, and RESPONDED without one give pending 1,
	 * delivered 1, responded 2, failed 0, total 3. There is no custom-filter placeholder, only the
	 * company one.
	 */
	private static final String QUERY_ALL_LIVE_NOTIFICATIONS_COUNTER = "select " +
		"sum(case when audit_type in ('PENDING') AND ev.status = 'ACTIVE' then 1 else 0 end) as pending, " + 
		" sum(case when audit_type = 'DELIVERED' then 1 else 0 end) as delivered, " + 
		" sum(case when audit_type = 'RESPONDED' then 1 else 0 end) as responded, " + 
		" sum(case when audit_type = 'FAILED' then 1 else 0 end) AS failed, " + 
		" sum(case when audit_type = 'RESPONDED' and dvc.dvc_id is null then 0 else 1 end) as total " + 
		" FROM   notifications_summary ns " +  
		"   INNER JOIN evs ev ON (ns.ev_id = ev.ev_id) " + 
		"   LEFT OUTER JOIN dvc ON (ns.dvc_id = dvc.dvc_id) " +  
		" WHERE " + 
		" ns.audit_type <> 'DELINKED' " +
		" AND ns.min_when_created > :startDate " + 
		" AND ns.min_when_created < :endDate " + 
		EVENT_FILTER_CLAUSE;
	
	/**
	 * Counts distinct events that have a creation-type audit record inside the window. The company
	 * condition is written in directly rather than through the placeholder, so it applies for
	 * every orgId, including 0.
	 */
	private static final String EVENT_COUNTER = "select count(distinct(ne.EV_ID)) from " + AUDIT_EVS_ALL + " ne, EVS ev " +
			" where ne.WHEN_CREATED > :startDate and ne.WHEN_CREATED < :endDate" +
			" and ne.AP_AUDIT_EV_TYPE in (:creationTypes) and ev.EV_ID = ne.EV_ID and ev.COMPANY_ID = :orgId"; 
			
	/**
	 * Both bounds are strict, so a row created exactly at startDate or endDate is left out.
	 * DELINKED rows are excluded from the all view.
	 */
	private static final String ALL_LIVE_NOTIFICATIONS_FILTER = " where ns.min_when_created > :startDate "
			+ " and ns.min_when_created < :endDate "
			+ " and ns.audit_type <> 'DELINKED' ";

	/**
	 * After substitution with orgId 42 and no filters, this ends in "... audit_type <> 'DELINKED'
	 * and ev.COMPANY_ID = :orgId", since the custom placeholder becomes empty.
	 */
	private static final String ALL_LIVE_NOTIFICATIONS_COMMON = JOIN_FROM +
			ALL_LIVE_NOTIFICATIONS_FILTER + CUSTOM_FILTER + EVENT_FILTER_CLAUSE;

	/**
	 * Column order matters: getReportQuery sorts by position, so notificationId is 1, companyName
	 * 2, userName 3, eventId 4, and so on, and the TotalNotificationsColumn ordinals must follow
	 * this order.
	 */
	private static final String QUERY_ALL_LIVE_NOTIFICATIONS = "select ns.ntfn_id AS notificationId, "
			+ "ev.COMPANY_NAME as companyName, person.FIRST_NAME || ' ' || person.LAST_NAME || ' (' || person1.TARGET_NAME || ')' AS userName, "
			+ "ev.EV_ID AS eventId,  "
			+ "ev.UUID AS eventUuid,  "
			+ "ev.DMN_NAME AS eventDomain,  "
			+ "orgDvcName.NAME AS deviceName, dvc.DVC_TYPE AS deviceType, "
			+ "ns.delivered_when_created AS deliveredTime, ns.responded_when_created AS responseTime, "
			+ "ns.response AS response, ns.failed_when_created AS failedTime"
	        + ALL_LIVE_NOTIFICATIONS_COMMON;
	
	/**
	 * Uses exactly the same FROM and WHERE text as the page query, so the count equals the number
	 * of rows available before paging.
	 */
	private static final String COUNT_ALL_LIVE_NOTIFICATIONS = "select count(1) " + ALL_LIVE_NOTIFICATIONS_COMMON;

	/**
	 * Select list only. getExportAllNotifications appends ALL_LIVE_NOTIFICATIONS_COMMON. Status
	 * comes from the row's own audit_type. subscriptionName finds the audit record that created
	 * this summary row, follows its ROOT_NTFN_ID to audit records of the subscription types, and
	 * takes MAX of their message. MAX makes the scalar subquery return a single value, or null
	 * when nothing matches. subscriptionDomain does the same over TOKEN_MSG, and tokens reads
	 * TOKEN_MSG from the creation record itself.
	 */
	private static final String QUERY_ALL_NOTIFICATIONS_EXPORT_SQL = "select ns.NTFN_ID AS notificationId, person.FIRST_NAME || ' ' || person.LAST_NAME || ' (' || person1.TARGET_NAME || ')' AS userName, "+
			"ev.EV_ID AS eventId,  " +
			"ev.DMN_NAME AS eventDomain,  " +
			"orgDvcName.NAME AS deviceName, dvc.DVC_TYPE AS deviceType, " +
		    "ev.INCIDENT_ID as incidentId,  " +
		    "ev.COMPANY_NAME as companyName,  " +
		    "person.FIRST_NAME as firstName,  " +
		    "person.LAST_NAME as lastName,  " +
		    "person1.TARGET_NAME as targetName,  " +
		    "ev.SENDER as sender,  " +
		    "ns.min_when_created AS creationDate, " + 
	    	"(SELECT MAX(ne1.AP_AUDIT_MSG) FROM " + AUDIT_EVS_ALL + " ne, " + AUDIT_EVS_ALL + " ne1 WHERE ne.audit_ev_id = ns.create_audit_ev_id AND " + 
		    "ne1.NTFN_ID = ne.ROOT_NTFN_ID    AND ne1.AP_AUDIT_EV_TYPE in (:createSubscriptionTypes) " +
	    	" ) AS subscriptionName, " + 
	    	" (SELECT MAX(ne1.TOKEN_MSG) FROM " + AUDIT_EVS_ALL + " ne, " + AUDIT_EVS_ALL + " ne1 " +
	    	"   WHERE ne.audit_ev_id = ns.create_audit_ev_id AND ne1.NTFN_ID = ne.ROOT_NTFN_ID " + 
	    	"     AND ne1.AP_AUDIT_EV_TYPE in (:createSubscriptionTypes) ) AS subscriptionDomain, " + 
	    	" (SELECT ne.TOKEN_MSG FROM " + AUDIT_EVS_ALL + " ne WHERE ne.audit_ev_id = ns.create_audit_ev_id) AS tokens, " + 
			"ns.delivered_when_created AS deliveredTime, ns.response AS response, ns.responded_when_created AS respondedTime, " + 
			"ns.audit_type AS status";

	/**
	 * Matching audit_type to FAILED already leaves DELINKED rows out, so no separate exclusion is
	 * needed.
	 */
	private static final String FAILURE_LIVE_NOTIFICATIONS_FILTER = " where ns.min_when_created > :startDate "
			+ " and ns.min_when_created < :endDate "
			+ " and ns.audit_type = 'FAILED' ";

	/**
	 * The company and custom placeholders come in the opposite order here compared with the all
	 * view. Both expand to "and" conditions, so the order has no effect on the result.
	 */
	private static final String FAILURE_LIVE_NOTIFICATIONS = JOIN_FROM
			+ FAILURE_LIVE_NOTIFICATIONS_FILTER
			+ EVENT_FILTER_CLAUSE
			+ CUSTOM_FILTER;

	/**
	 * Failed page select. Its positional columns match the other report selects up to deviceType,
	 * and failedTime is typed by getFailedNotifications.
	 */
	private static final String QUERY_FAILED_NOTIFICATIONS_REPORT = "select ns.NTFN_ID AS notificationId, "
			+ "ev.COMPANY_NAME as companyName, person.FIRST_NAME || ' ' || person.LAST_NAME || ' (' || person1.TARGET_NAME || ')' AS userName, "
			+ "ev.EV_ID AS eventId,  "
			+ "ev.UUID AS eventUuid,  "
			+ "ev.DMN_NAME AS eventDomain,  "
			+ "orgDvcName.NAME AS deviceName, dvc.DVC_TYPE AS deviceType, "
			+ "ns.failed_when_created AS failedTime" + FAILURE_LIVE_NOTIFICATIONS;

	/**
	 * Export columns that do not apply to failures are selected as null. Status is the string form
	 * of the FAILURE state, so this select produces the same alias set as every other export and
	 * maps onto ExportRowImpl.
	 */
	private static final String QUERY_FAILED_NOTIFICATIONS_EXPORT_SQL = "select ns.NTFN_ID AS notificationId, person.FIRST_NAME || ' ' || person.LAST_NAME || ' (' || person1.TARGET_NAME || ')' AS userName, "+
			"ev.EV_ID AS eventId,  " +
			"ev.DMN_NAME AS eventDomain,  " +
			"orgDvcName.NAME AS deviceName, dvc.DVC_TYPE AS deviceType, " +
		    "ev.INCIDENT_ID as incidentId,  " +
		    "ev.COMPANY_NAME as companyName,  " +
		    "person.FIRST_NAME as firstName,  " +
		    "person.LAST_NAME as lastName,  " +
		    "person1.TARGET_NAME as targetName,  " +
		    "ev.SENDER as sender,  " +
		    "ns.min_when_created AS creationDate, " + 
	    	"(SELECT MAX(ne1.AP_AUDIT_MSG) FROM " + AUDIT_EVS_ALL + " ne, " + AUDIT_EVS_ALL + " ne1 WHERE ne.audit_ev_id = ns.create_audit_ev_id AND " + 
		    "ne1.NTFN_ID = ne.ROOT_NTFN_ID    AND ne1.AP_AUDIT_EV_TYPE in (:createSubscriptionTypes) " +
	    	" ) AS subscriptionName, " + 
	    	" (SELECT MAX(ne1.TOKEN_MSG) FROM " + AUDIT_EVS_ALL + " ne, " + AUDIT_EVS_ALL + " ne1 " +
	    	"   WHERE ne.audit_ev_id = ns.create_audit_ev_id AND ne1.NTFN_ID = ne.ROOT_NTFN_ID " + 
	    	"     AND ne1.AP_AUDIT_EV_TYPE in (:createSubscriptionTypes) ) AS subscriptionDomain, " + 
	    	" (SELECT ne.TOKEN_MSG FROM " + AUDIT_EVS_ALL + " ne WHERE ne.audit_ev_id = ns.create_audit_ev_id) AS tokens, " + 
			"null AS deliveredTime, null AS response, null AS respondedTime, " + 
			"'" + LiveNotificationReportState.FAILURE + "' AS status";

	/**
	 * Count over the same failed FROM and WHERE text used by the page and export queries.
	 */
	private static final String COUNT_FAILED_LIVE_NOTIFICATIONS = "select count(1) " + FAILURE_LIVE_NOTIFICATIONS;

	
	
	/**
	 * Only rows whose latest audit_type is RESPONDED fall inside the window.
	 */
	private static final String RESPONDED_LIVE_NOTIFICATIONS_FILTER = " where ns.min_when_created > :startDate "
			+ "and ns.min_when_created < :endDate "
			+ "and ns.audit_type =  'RESPONDED' ";

	/**
	 * Uses the responses join block, so rows without a device are counted and listed here, unlike
	 * in the other states.
	 */
	private static final String RESPONDED_LIVE_NOTIFICATIONS_COMMON = JOIN_FROM_FOR_RESPONSES
			+ RESPONDED_LIVE_NOTIFICATIONS_FILTER
			+ EVENT_FILTER_CLAUSE
			+ CUSTOM_FILTER;

	/**
	 * Example: a row whose dvc_id matches a person but no device gets its userName from person2
	 * and dvc1.TARGET_NAME, deviceName 'Browser' and deviceType 'BROWSER'. A row with a device
	 * uses the first COALESCE branch unchanged.
	 */
	private static final String QUERY_RESPONDED_NOTIFICATIONS_REPORT = "select ns.NTFN_ID AS notificationId, "
			+ "ev.COMPANY_NAME as companyName, COALESCE(person.FIRST_NAME || ' ' || person.LAST_NAME || ' (' || person1.TARGET_NAME || ')', "
			+ "   person2.FIRST_NAME || ' ' || person2.LAST_NAME || ' (' || dvc1.TARGET_NAME || ')') AS userName,  "
			+ "ev.EV_ID AS eventId,  "
			+ "ev.UUID AS eventUuid,  "
			+ "ev.DMN_NAME AS eventDomain,  "
			+ "COALESCE(orgDvcName.NAME, 'Browser') AS deviceName,  "
			+ "COALESCE(dvc.DVC_TYPE, 'BROWSER') AS deviceType,  "
			+ "ns.delivered_when_created AS deliveredTime, ns.responded_when_created AS responseTime, "
			+ "ns.response AS response"
			+ RESPONDED_LIVE_NOTIFICATIONS_COMMON;

	/**
	 * Export form of the responded select. targetName takes person1's target when a device row was
	 * joined and dvc1's otherwise, and status is the RESPONDED state's string.
	 */
	private static final String QUERY_RESPONDED_NOTIFICATIONS_EXPORT_SQL = "select ns.NTFN_ID AS notificationId, " + 
			"COALESCE(person.FIRST_NAME || ' ' || person.LAST_NAME || ' (' || person1.TARGET_NAME || ')', " + 
			"   person2.FIRST_NAME || ' ' || person2.LAST_NAME || ' (' || dvc1.TARGET_NAME || ')') AS userName, " + 
			" " + 
			"ev.EV_ID AS eventId,  " + 
			"ev.DMN_NAME AS eventDomain,  " + 
			"COALESCE(orgDvcName.NAME, 'Browser') AS deviceName,  " + 
			"COALESCE(dvc.DVC_TYPE, 'BROWSER') AS deviceType,  " +
			"ev.INCIDENT_ID as incidentId,  " + 
			"ev.COMPANY_NAME as companyName,  " + 
			"COALESCE(person.FIRST_NAME, person2.FIRST_NAME) as firstName,  " + 
			"COALESCE(person.LAST_NAME, person2.LAST_NAME) as lastName,  " + 
			"CASE WHEN dvc.dvc_id IS NOT NULL THEN person1.TARGET_NAME ELSE dvc1.TARGET_NAME END as targetName,  " + 
			"ev.SENDER as sender,  " + 
			"ns.min_when_created AS creationDate, " +
			"(SELECT MAX(ne1.AP_AUDIT_MSG) FROM " + AUDIT_EVS_ALL + " ne, " + AUDIT_EVS_ALL + " ne1 WHERE ne.audit_ev_id = ns.create_audit_ev_id AND " + 
		    "ne1.NTFN_ID = ne.ROOT_NTFN_ID    AND ne1.AP_AUDIT_EV_TYPE in (:createSubscriptionTypes) " +
	    	" ) AS subscriptionName, " + 
	    	" (SELECT MAX(ne1.TOKEN_MSG) FROM " + AUDIT_EVS_ALL + " ne, " + AUDIT_EVS_ALL + " ne1 " +
	    	"   WHERE ne.audit_ev_id = ns.create_audit_ev_id AND ne1.NTFN_ID = ne.ROOT_NTFN_ID " + 
	    	"     AND ne1.AP_AUDIT_EV_TYPE in (:createSubscriptionTypes) ) AS subscriptionDomain, " + 
	    	" (SELECT ne.TOKEN_MSG FROM " + AUDIT_EVS_ALL + " ne WHERE ne.audit_ev_id = ns.create_audit_ev_id) AS tokens, " + 
			"ns.delivered_when_created AS deliveredTime, ns.response AS response, ns.responded_when_created AS respondedTime, " + 
			"'" + LiveNotificationReportState.RESPONDED + "' AS status";

	/**
	 * Count over the responded FROM and WHERE text.
	 */
	private static final String COUNT_RESPONDED_LIVE_NOTIFICATIONS = "select count(1)" + RESPONDED_LIVE_NOTIFICATIONS_COMMON;

	
	/**
	 * Delivered rows inside the strict date window.
	 */
	private static final String DELIVERED_LIVE_NOTIFICATIONS_FILTER = " where ns.min_when_created > :startDate "
			+ " and ns.min_when_created < :endDate "
			+ " and ns.audit_type = 'DELIVERED' ";

	/**
	 * Uses the inner-join block, so only delivered rows with a full device and person chain are
	 * listed.
	 */
	private static final String DELIVERED_LIVE_NOTIFICATIONS = JOIN_FROM 
			+ DELIVERED_LIVE_NOTIFICATIONS_FILTER
			+ EVENT_FILTER_CLAUSE
			+ CUSTOM_FILTER;

	/**
	 * Delivered page select, with deliveredTime as the only state-specific column.
	 */
	private static final String QUERY_DELIVERED_NOTIFICATIONS_REPORT = "select ns.NTFN_ID AS notificationId, "
			+ "ev.COMPANY_NAME as companyName, person.FIRST_NAME || ' ' || person.LAST_NAME || ' (' || person1.TARGET_NAME || ')' AS userName, "
			+ "ev.EV_ID AS eventId,  "
			+ "ev.UUID AS eventUuid,  "
			+ "ev.DMN_NAME AS eventDomain,  "
			+ "orgDvcName.NAME AS deviceName, dvc.DVC_TYPE AS deviceType, "
			+ "ns.delivered_when_created as deliveredTime"
			+ DELIVERED_LIVE_NOTIFICATIONS;

	/**
	 * Delivered export select. response and respondedTime are null so the alias set matches the
	 * other exports.
	 */
	private static final String QUERY_DELIVERED_NOTIFICATIONS_EXPORT_SQL = "select ns.NTFN_ID AS notificationId, person.FIRST_NAME || ' ' || person.LAST_NAME || ' (' || person1.TARGET_NAME || ')' AS userName, "
			+ "ev.EV_ID AS eventId,  " + 
			"ev.DMN_NAME AS eventDomain,  " + 
			"orgDvcName.NAME AS deviceName, dvc.DVC_TYPE AS deviceType, " + 
	    	"ev.INCIDENT_ID as incidentId,  " + 
	    	"ev.COMPANY_NAME as companyName,  " + 
	  	    "person.FIRST_NAME as firstName,  " + 
	  	    "person.LAST_NAME as lastName,  " + 
	  	    "person1.TARGET_NAME as targetName,  " + 
	    	"ev.SENDER as sender,  " + 
	    	"ns.min_when_created AS creationDate, " + 
	    	"(SELECT MAX(ne1.AP_AUDIT_MSG) FROM " + AUDIT_EVS_ALL + " ne, " + AUDIT_EVS_ALL + " ne1 WHERE ne.audit_ev_id = ns.create_audit_ev_id AND " + 
    	    	"ne1.NTFN_ID = ne.ROOT_NTFN_ID    AND ne1.AP_AUDIT_EV_TYPE in (:createSubscriptionTypes) " +
    	    	" ) AS subscriptionName, " + 
	    	" (SELECT MAX(ne1.TOKEN_MSG) FROM " + AUDIT_EVS_ALL + " ne, " + AUDIT_EVS_ALL + " ne1 " +
	    	"   WHERE ne.audit_ev_id = ns.create_audit_ev_id AND ne1.NTFN_ID = ne.ROOT_NTFN_ID " + 
	    	"     AND ne1.AP_AUDIT_EV_TYPE in (:createSubscriptionTypes) ) AS subscriptionDomain, " + 
	    	" (SELECT ne.TOKEN_MSG FROM " + AUDIT_EVS_ALL + " ne WHERE ne.audit_ev_id = ns.create_audit_ev_id) AS tokens, " + 
			"ns.delivered_when_created AS deliveredTime, null AS response, null AS respondedTime, " + 
			"'" + LiveNotificationReportState.DELIVERED + "' AS status";

	/**
	 * Count over the delivered FROM and WHERE text.
	 */
	private static final String COUNT_DELIVERED_LIVE_NOTIFICATIONS = "select count(1)" + DELIVERED_LIVE_NOTIFICATIONS;

	
	
	/**
	 * Pending also requires an ACTIVE event, the same condition the counter query applies. Without
	 * custom filters, this count therefore agrees with the counter's pending figure for the same
	 * window and company.
	 */
	private static final String PENDING_LIVE_NOTIFICATIONS_FILTER = " where ns.min_when_created > :startDate "
			+ " and ns.min_when_created < :endDate "
			+ " and  ns.audit_type = 'PENDING' "
			+ " AND ev.status = 'ACTIVE'";

	/**
	 * Pending FROM and WHERE shared by the count, page and export queries.
	 */
	private static final String PENDING_LIVE_NOTIFICATIONS = JOIN_FROM
			+ PENDING_LIVE_NOTIFICATIONS_FILTER
			+ EVENT_FILTER_CLAUSE
			+ CUSTOM_FILTER;

	/**
	 * :calculateElapsedTime is a text placeholder that processElapsedTime replaces with SQL before
	 * the query is created, so it is never bound as a parameter.
	 */
	private static final String QUERY_PENDING_NOTIFICATIONS_REPORT = "select ns.NTFN_ID AS notificationId, "
			+ "ev.COMPANY_NAME as companyName, person.FIRST_NAME || ' ' || person.LAST_NAME || ' (' || person1.TARGET_NAME || ')' AS userName, "
			+ "ev.EV_ID AS eventId,  "
			+ "ev.UUID AS eventUuid,  "
			+ "ev.DMN_NAME AS eventDomain,  "
			+ "orgDvcName.NAME AS deviceName, dvc.DVC_TYPE AS deviceType, "
			+ ":calculateElapsedTime as elapsedTime"
			+ PENDING_LIVE_NOTIFICATIONS;

	/**
	 * Pending export select. The delivery and response columns are null, and status is the PENDING
	 * state's string.
	 */
	private static final String QUERY_PENDING_NOTIFICATIONS_EXPORT_SQL = "select ns.NTFN_ID AS notificationId, person.FIRST_NAME || ' ' || person.LAST_NAME || ' (' || person1.TARGET_NAME || ')' AS userName, "+
			"ev.EV_ID AS eventId,  " + 
			"ev.DMN_NAME AS eventDomain,  " + 
			"orgDvcName.NAME AS deviceName, dvc.DVC_TYPE AS deviceType, " + 
		    "ev.INCIDENT_ID as incidentId,  " + 
		    "ev.COMPANY_NAME as companyName,  " + 
		    "person.FIRST_NAME as firstName,  " + 
		    "person.LAST_NAME as lastName,  " + 
		    "person1.TARGET_NAME as targetName,  " + 
		    "ev.SENDER as sender,  " + 
		    "ns.min_when_created AS creationDate, " + 
	    	"(SELECT MAX(ne1.AP_AUDIT_MSG) FROM " + AUDIT_EVS_ALL + " ne, " + AUDIT_EVS_ALL + " ne1 WHERE ne.audit_ev_id = ns.create_audit_ev_id AND " + 
		    "ne1.NTFN_ID = ne.ROOT_NTFN_ID    AND ne1.AP_AUDIT_EV_TYPE in (:createSubscriptionTypes) " +
	    	" ) AS subscriptionName, " + 
	    	" (SELECT MAX(ne1.TOKEN_MSG) FROM " + AUDIT_EVS_ALL + " ne, " + AUDIT_EVS_ALL + " ne1 " +
	    	"   WHERE ne.audit_ev_id = ns.create_audit_ev_id AND ne1.NTFN_ID = ne.ROOT_NTFN_ID " + 
	    	"     AND ne1.AP_AUDIT_EV_TYPE in (:createSubscriptionTypes) ) AS subscriptionDomain, " + 
	    	" (SELECT ne.TOKEN_MSG FROM " + AUDIT_EVS_ALL + " ne WHERE ne.audit_ev_id = ns.create_audit_ev_id) AS tokens, " + 
			"null AS deliveredTime, null AS response, null AS respondedTime, " + 
			"'" + LiveNotificationReportState.PENDING + "' AS status";

	/**
	 * Count over the pending FROM and WHERE. It contains no elapsed-time placeholder, so
	 * getCountQuery does not need to substitute one.
	 */
	private static final String COUNT_PENDING_LIVE_NOTIFICATIONS = "select count(1)" + PENDING_LIVE_NOTIFICATIONS;

	/**
	 * Domain names defined for either the caller's organization or the sudo organization, without
	 * duplicates and sorted by name.
	 */
	private static final String QUERY_DOMAIN_NAMES = "select distinct(name) from ev_dmn where org_id = :orgId or org_id = :sudoOrgId order by name";

	/**
	 * Device types of recipients belonging to either organization, without duplicates and sorted.
	 */
	private static final String QUERY_DEVICE_TYPES = "select distinct(d.DVC_TYPE) as type from DVC d, RECIPIENTS r "
			+ "where d.dvc_id = r.recipient_id and (r.org_id = :orgId or r.org_id = :sudoOrgId) order by DVC_TYPE";

	/**
	 * The count arrives as a driver-specific Number and is narrowed with intValue.
	 */
	@Override
	public int getPendingNotificationsCount(long orgId, String[] filters, Date startDate, Date endDate) {
		NativeQuery query = getCountQuery(COUNT_PENDING_LIVE_NOTIFICATIONS, orgId, filters, startDate, endDate);
		return ((Number) query.uniqueResult()).intValue();
	}

	/**
	 * Returns one page of pending rows. elapsedTime is declared as LONG here, on top of the common
	 * report scalars, and aliasToBean sets PendingRowImpl properties by column alias.
	 */
	@Override
	public List<LiveNotificationsReportDTO.Row> getPendingNotifications(long orgId,
			LiveNotificationsReportDTO.PendingNotificationsColumn sortColumn, boolean ascending, String[] filters,
			Date startDate, Date endDate, int index, int pageSize) {

		NativeQuery query = getReportQuery(QUERY_PENDING_NOTIFICATIONS_REPORT, orgId, sortColumn, ascending, filters, startDate, endDate, index, pageSize);
		query.addScalar("elapsedTime", StandardBasicTypes.LONG);
		query.setResultTransformer(Transformers.aliasToBean(PendingRowImpl.class));
		return HibernateCastUtil.list(query);
	}

	/**
	 * Export selects carry no FROM clause, so the state's FROM and WHERE fragment is concatenated
	 * here before substitution.
	 */
	@Override
	public List<LiveNotificationsReportDTO.Row> getExportPendingNotifications(long orgId, String[] filters, Date startDate, Date endDate, int index, int pageSize) {
		NativeQuery query = getExportQuery(QUERY_PENDING_NOTIFICATIONS_EXPORT_SQL + PENDING_LIVE_NOTIFICATIONS, orgId, filters, startDate, endDate, index, pageSize);
		query.setResultTransformer(Transformers.aliasToBean(ExportRowImpl.class));
		return HibernateCastUtil.list(query);
	}
	
	/**
	 * Failed count built the same way as the other state counts.
	 */
	@Override
	public int getFailedNotificationsCount(long orgId, String[] filters, Date startDate, Date endDate) {
		NativeQuery query = getCountQuery(COUNT_FAILED_LIVE_NOTIFICATIONS, orgId, filters, startDate, endDate);
		return ((Number) query.uniqueResult()).intValue();
	}

	/**
	 * Returns one page of failed rows mapped onto FailedRowImpl.
	 */
	@Override
	public List<LiveNotificationsReportDTO.Row> getFailedNotifications(long orgId,
			LiveNotificationsReportDTO.FailedNotificationsColumn sortColumn, boolean ascending, String[] filters,
			Date startDate, Date endDate, int index, int pageSize) {

		NativeQuery query = getReportQuery(QUERY_FAILED_NOTIFICATIONS_REPORT, orgId, sortColumn, ascending, filters, startDate, endDate, index, pageSize);
		// Read with the UTC timestamp type, the same type used when binding the date window.
		query.addScalar("failedTime", TimestampUTCUserType.INSTANCE);
		query.setResultTransformer(Transformers.aliasToBean(FailedRowImpl.class));
		return HibernateCastUtil.list(query);
	}

	/**
	 * Failed export built from the select and its matching FROM and WHERE fragment.
	 */
	@Override
	public List<LiveNotificationsReportDTO.Row> getExportFailedNotifications(long orgId, String[] filters, Date startDate, Date endDate, int index, int pageSize) {
		NativeQuery query = getExportQuery(QUERY_FAILED_NOTIFICATIONS_EXPORT_SQL + FAILURE_LIVE_NOTIFICATIONS, orgId, filters, startDate, endDate, index, pageSize);
		query.setResultTransformer(Transformers.aliasToBean(ExportRowImpl.class));
		return HibernateCastUtil.list(query);
	}
	

	/**
	 * Delivered count built the same way as the other state counts.
	 */
	@Override
	public int getDeliveredNotificationsCount(long orgId, String[] filters, Date startDate, Date endDate) {
		NativeQuery query = getCountQuery(COUNT_DELIVERED_LIVE_NOTIFICATIONS, orgId, filters, startDate, endDate);
		return ((Number) query.uniqueResult()).intValue();
	}

	/**
	 * Returns one page of delivered rows mapped onto DeliveredRowImpl.
	 */
	@Override
	public List<LiveNotificationsReportDTO.Row> getDeliveredNotifications(long orgId,
			LiveNotificationsReportDTO.DeliveredNotificationsColumn sortColumn, boolean ascending, String[] filters,
			Date startDate, Date endDate, int index, int pageSize) {

		NativeQuery query = getReportQuery(QUERY_DELIVERED_NOTIFICATIONS_REPORT, orgId, sortColumn, ascending, filters, startDate, endDate, index, pageSize);
		query.addScalar("deliveredTime", TimestampUTCUserType.INSTANCE);
		query.setResultTransformer(Transformers.aliasToBean(DeliveredRowImpl.class));
		return HibernateCastUtil.list(query);
	}

	/**
	 * Delivered export built from the select and its matching FROM and WHERE fragment.
	 */
	@Override
	public List<LiveNotificationsReportDTO.Row> getExportDeliveredNotifications(long orgId, String[] filters, Date startDate, Date endDate, int index, int pageSize) {
		NativeQuery query = getExportQuery(QUERY_DELIVERED_NOTIFICATIONS_EXPORT_SQL + DELIVERED_LIVE_NOTIFICATIONS, orgId, filters, startDate, endDate, index, pageSize);
		query.setResultTransformer(Transformers.aliasToBean(ExportRowImpl.class));
		return HibernateCastUtil.list(query);
	}


	/**
	 * Responded count, which includes rows without a device.
	 */
	@Override
	public int getRespondedNotificationsCount(long orgId, String[] filters, Date startDate, Date endDate) {
		NativeQuery query = getCountQuery(COUNT_RESPONDED_LIVE_NOTIFICATIONS, orgId, filters, startDate, endDate);
		return ((Number) query.uniqueResult()).intValue();
	}

	/**
	 * Returns one page of responded rows. Each column beyond the common ones has to be declared as
	 * a scalar, or aliasToBean never receives it.
	 */
	@Override
	public List<LiveNotificationsReportDTO.Row> getRespondedNotifications(long orgId,
			LiveNotificationsReportDTO.RespondedNotificationsColumn sortColumn, boolean ascending, String[] filters,
			Date startDate, Date endDate, int index, int pageSize) {

		NativeQuery query = getReportQuery(QUERY_RESPONDED_NOTIFICATIONS_REPORT, orgId, sortColumn, ascending, filters, startDate, endDate, index, pageSize);
		// Delivery and response times are read as UTC timestamps, and the response text as a
		// string.
		query.addScalar("deliveredTime", TimestampUTCUserType.INSTANCE);
		query.addScalar("responseTime", TimestampUTCUserType.INSTANCE);
		query.addScalar("response", StandardBasicTypes.STRING);
		query.setResultTransformer(Transformers.aliasToBean(RespondedRowImpl.class));
		return HibernateCastUtil.list(query);
	}

	/**
	 * Responded export built from the responded select and the responses join block.
	 */
	@Override
	public List<LiveNotificationsReportDTO.Row> getExportRespondedNotifications(long orgId, String[] filters, Date startDate, Date endDate, int index, int pageSize) {
		NativeQuery query = getExportQuery(QUERY_RESPONDED_NOTIFICATIONS_EXPORT_SQL + RESPONDED_LIVE_NOTIFICATIONS_COMMON, orgId, filters, startDate, endDate, index, pageSize);
		query.setResultTransformer(Transformers.aliasToBean(ExportRowImpl.class));
		return HibernateCastUtil.list(query);
	}
	
	
	/**
	 * Counts every non-delinked row in the window, with custom and company filters applied.
	 */
	@Override
	public int getAllNotificationsCount(long orgId, String[] filters, Date startDate, Date endDate) {
		NativeQuery query = getCountQuery(COUNT_ALL_LIVE_NOTIFICATIONS, orgId, filters, startDate, endDate);
		return ((Number) query.uniqueResult()).intValue();
	}

	/**
	 * Returns one page of all states. It declares the time and response scalars that any given row
	 * may or may not have filled.
	 */
	@Override
	public List<LiveNotificationsReportDTO.Row> getAllNotifications(long orgId,
			LiveNotificationsReportDTO.TotalNotificationsColumn sortColumn, boolean ascending, String[] filters,
			Date startDate, Date endDate, int index, int pageSize) {

		NativeQuery query = getReportQuery(QUERY_ALL_LIVE_NOTIFICATIONS, orgId, sortColumn, ascending, filters, startDate, endDate, index, pageSize);
		query.addScalar("deliveredTime", TimestampUTCUserType.INSTANCE);
		query.addScalar("responseTime", TimestampUTCUserType.INSTANCE);
		query.addScalar("failedTime", TimestampUTCUserType.INSTANCE);
		query.addScalar("response", StandardBasicTypes.STRING);
		query.setResultTransformer(Transformers.aliasToBean(AllRowImpl.class));
		return HibernateCastUtil.list(query);
	}
	
	/**
	 * Export of all states. Status comes from each row's own audit_type instead of a fixed
	 * literal.
	 */
	@Override
	public List<LiveNotificationsReportDTO.Row> getExportAllNotifications(long orgId, String[] filters, Date startDate, Date endDate, int index, int pageSize) {
		NativeQuery query = getExportQuery(QUERY_ALL_NOTIFICATIONS_EXPORT_SQL + ALL_LIVE_NOTIFICATIONS_COMMON, orgId, filters, startDate, endDate, index, pageSize);
		query.setResultTransformer(Transformers.aliasToBean(ExportRowImpl.class));
		return HibernateCastUtil.list(query);
	}

	/**
	 * Fills the five counters from one aggregate query. filters is null here, and this SQL has no
	 * custom-filter placeholder, so setNamedParameters never reads a filter slot.
	 */
	@Override
	public NotificationsCountReportDTO getNotificationCounters(long orgId, Date startDate, Date endDate) {
		String queryString = QUERY_ALL_LIVE_NOTIFICATIONS_COUNTER;
		queryString = addOrgFilters(queryString, orgId);
		NativeQuery query = getSession().createNativeQuery(queryString);
		// Only the summary table is declared as a query space for this query.
		query.addSynchronizedQuerySpace(NOTIFICATIONS_SUMMARY);
		// Binds the date window and, when orgId is non-zero, the company ID.
		setNamedParameters(query, orgId, null, startDate, endDate);
		// Declaring all five aliases fixes the result as an Object array in this order.
		query.addScalar("pending", StandardBasicTypes.INTEGER);
		query.addScalar("delivered", StandardBasicTypes.INTEGER);
		query.addScalar("responded", StandardBasicTypes.INTEGER);
		query.addScalar("failed", StandardBasicTypes.INTEGER);
		query.addScalar("total", StandardBasicTypes.INTEGER);

		NotificationsCountReportDTO result = new NotificationsCountReportDTO();

		// An aggregate without GROUP BY always returns exactly one row. SUM over zero matching
		// rows yields null, which is why each position is checked below.
		final Object[] counts = (Object[]) query.uniqueResult();

		// Positions 0 to 4 follow the declared scalar order: pending, delivered, responded,
		// failed, total. A null value becomes 0.
		result.setPending(counts[0] != null ? (Integer) counts[0] : 0);
		result.setDelivered(counts[1] != null ? (Integer) counts[1] : 0);
		result.setResponded(counts[2] != null ? (Integer) counts[2] : 0);
		result.setFailed(counts[3] != null ? (Integer) counts[3] : 0);
		result.setTotal(counts[4] != null ? (Integer) counts[4] : 0);

		return result;
	}
	
	/**
	 * Binds its parameters directly instead of through setNamedParameters, because this SQL has no
	 * placeholders.
	 */
	@Override
	public long getEventCount(long orgId, Date startDate, Date endDate) {
		NativeQuery query = getSession().createNativeQuery(EVENT_COUNTER);
		query.setParameter("orgId", orgId);
		query.setParameter("startDate", startDate, TimestampUTCUserType.INSTANCE);
		query.setParameter("endDate", endDate, TimestampUTCUserType.INSTANCE);
		// Both creation audit types go into the IN list, so events created either way are counted
		// once each, thanks to DISTINCT.
		query.setParameterList("creationTypes", Arrays.asList(TelviRoAuditEventType.EVENT_CREATED.toString(), TelviRoAuditEventType.EVENT_CREATED_XML.toString()));
		query.addSynchronizedQuerySpace(AUDIT_EVS_ALL);
		query.addSynchronizedQuerySpace(NOTIFICATIONS_SUMMARY);
		// Returned as a long, without narrowing.
		return ((Number) query.uniqueResult()).longValue();
	}

	/**
	 * sudoCompanyId is bound as the second organization, so the list covers both.
	 */
	@Override
	public List<String> getDomainNames(long orgId, long sudoCompanyId) {
		NativeQuery query = getSession().createNativeQuery(QUERY_DOMAIN_NAMES);
		query.setParameter("orgId", orgId);
		query.setParameter("sudoOrgId", sudoCompanyId);
		return HibernateCastUtil.list(query);
	}

	/**
	 * Reads distinct device types for recipients in either organization.
	 */
	@Override
	public List<DeviceType> getDeviceTypes(long orgId, long sudoCompanyId) {
		NativeQuery query = getSession().createNativeQuery(QUERY_DEVICE_TYPES);
		query.setParameter("orgId", orgId);
		query.setParameter("sudoOrgId", sudoCompanyId);
		// No type is given for this scalar, so Hibernate infers it from the result set metadata.
		query.addScalar("type");
		return HibernateCastUtil.list(query);
	}
	

    /**
     * Substitutes custom filters and then the company clause, creates the query and binds whatever
     * parameters remain. Count queries get no ordering or paging.
     */
    private NativeQuery getCountQuery(String queryString, long orgId, String[] filters, Date startDate, Date endDate) {
    	
    	queryString = addCustomFilters(queryString, filters);
		queryString = addOrgFilters(queryString, orgId);
		
		NativeQuery query = getSession().createNativeQuery(queryString);
		query.addSynchronizedQuerySpace(NOTIFICATIONS_SUMMARY);
		setNamedParameters(query, orgId, filters, startDate, endDate);
		return query;
    }

    /**
     * Builds a sortable page query. The placeholders are substituted first, then ORDER BY is
     * appended by column position. Example: a sortColumn with ordinal 2 and ascending false gives
     * "ORDER BY 3 DESC", which is userName in every report select. This only works while each sort
     * enum lists its columns in select order.
     */
    private NativeQuery getReportQuery(String queryString, long orgId,
    		NotificationSortColumn sortColumn, boolean ascending, String[] filters, Date startDate, Date endDate,
			int index, int pageSize) {
		queryString = processElapsedTime(queryString);
		queryString = addCustomFilters(queryString, filters);
		queryString = addOrgFilters(queryString, orgId);
		
		// sort by the 1-based position of the selected column
		queryString += " ORDER BY " + (sortColumn.ordinal() + 1) + (ascending ? " ASC" : " DESC");
		
		NativeQuery query = getSession().createNativeQuery(queryString);
		// Declares both tables as query spaces so changes to either are flushed before this query
		// runs.
		query.addSynchronizedQuerySpace(AUDIT_EVS_ALL);
		query.addSynchronizedQuerySpace(NOTIFICATIONS_SUMMARY);
		setNamedParameters(query, orgId, filters, startDate, endDate);
		// Once scalars are declared, Hibernate returns only the declared columns. Callers add
		// their state-specific scalars after this method returns.
		addCommonReportScalars(query);
		// index is a zero-based row offset. With index 50 and pageSize 25, rows 51 to 75 are
		// returned. A pageSize of 0 or less means no limit.
		query.setFirstResult(index);
		if (pageSize > 0) {
			query.setMaxResults(pageSize);
		}
		return query;
    }

	/**
	 * Same substitution and binding as getReportQuery, but ordered by notification ID with the
	 * highest first regardless of any sort column, and it declares the full export scalar set.
	 */
	private NativeQuery getExportQuery(String queryString, long orgId,
			String[] filters, Date startDate, Date endDate, int index, int pageSize) {
		
		// Replaces the elapsed-time placeholder wherever it appears, so any export select that
		// includes it gets the SQL expression.
		queryString = processElapsedTime(queryString);
		queryString = addCustomFilters(queryString, filters);
		queryString = addOrgFilters(queryString, orgId);
		
		queryString += " ORDER BY ns.NTFN_ID DESC";
		
		NativeQuery query = getSession().createNativeQuery(queryString);
		query.addSynchronizedQuerySpace(AUDIT_EVS_ALL);
		query.addSynchronizedQuerySpace(NOTIFICATIONS_SUMMARY);
		setNamedParameters(query, orgId, filters, startDate, endDate);
		addCommonExportScalars(query);
		query.setFirstResult(index);
		if (pageSize > 0) {
			query.setMaxResults(pageSize);
		}
		return query;
	}

    /**
     * With null filters the placeholder is simply removed. Otherwise one fragment is added for
     * each recognized non-empty slot. Example: if only the DEVICE_TYPE slot holds a value, the
     * placeholder becomes " and dvc.DVC_TYPE = :deviceType ".
     */
    private String addCustomFilters(String query, String[] filters) {
    	if (filters == null) {
    		return query.replace(CUSTOM_FILTER, "");
    	} else {

    		String filter = "";
    		for (int i=0; i<filters.length; i++) {
    			// Slots are matched by FilterColumn ordinal. Slots at any other index add nothing.
    			if (i == EVENT_DOMAIN.ordinal() && !StringUtility.isEmptyString(filters[i])) {
    				filter += CUSTOM_FILTER_EVENT_DOMAIN_SQL;
    			} else if (i == DEVICE_TYPE.ordinal() && !StringUtility.isEmptyString(filters[i])) {
    				filter += CUSTOM_FILTER_DEVICE_TYPE_SQL;
    			} else if (i == NOTIFICATION_ID.ordinal() && !StringUtility.isEmptyString(filters[i])) {
    				filter += CUSTOM_FILTER_NOTIFICATION_ID_SQL;
    			}
    		}
    		// String.replace swaps every occurrence of the placeholder, not just the first.
    		return query.replace(CUSTOM_FILTER, filter);
    	}
    }
	
	/**
	 * orgId 0 removes the company restriction entirely, so rows from all companies match and
	 * :orgId is never bound. Any other value adds the company condition.
	 */
	private String addOrgFilters(String query, long orgId) {
		if (orgId != 0) {
			return query.replace(EVENT_FILTER_CLAUSE, EVENT_ID_FILTER_SQL);
		}
		else {
			return query.replace(EVENT_FILTER_CLAUSE, "");
		}
	}

    /**
     * Binds only the parameter names Hibernate found in the final SQL. A filter slot is therefore
     * read only when its fragment was added, and a parameter removed by substitution is never
     * bound.
     */
    private void setNamedParameters(NativeQuery query, long orgId, String[] filters, Date startDate, Date endDate) {
        // Each name found is matched against the known parameter names. Dates are bound with the
        // UTC timestamp type so they compare against stored values the same way scalars are read
        // back.
        for (String nextParam : query.getParameterMetadata().getNamedParameterNames()) {
            if ("startDate".equals(nextParam)) {
	            query.setParameter("startDate", startDate, TimestampUTCUserType.INSTANCE);
            } else if ("endDate".equals(nextParam)) {
   	            query.setParameter("endDate", endDate, TimestampUTCUserType.INSTANCE);
            } else if ("active".equals(nextParam)) {
            	query.setParameter("active", EventStatus.ACTIVE.toString());
            } else if ("domainId".equals(nextParam)) {
                // The slot text is parsed as a long, for example "17" becomes 17L. Non-numeric
                // text makes Long.valueOf throw NumberFormatException.
                query.setParameter("domainId", Long.valueOf(filters[EVENT_DOMAIN.ordinal()]));
            } else if ("deviceType".equals(nextParam)) {
                query.setParameter("deviceType", filters[DEVICE_TYPE.ordinal()]);
            } else if ("notificationId".equals(nextParam)) {
                // Parsed the same way. The fragment keeps IDs strictly below this value.
                query.setParameter("notificationId", Long.valueOf(filters[NOTIFICATION_ID.ordinal()]));
            } else if ("orgId".equals(nextParam)) {
                query.setParameter("orgId", orgId);
            } else if ("creationType".equals(nextParam)) {
                query.setParameter("creationType", TelviRoAuditEventType.LIVE_NOTIFICATION_CREATED.toString());
            } else if ("injectType".equals(nextParam)) {
                query.setParameter("injectType", TelviRoAuditEventType.NOTIFICATION_RESPONSE_INJECTED.toString());
            } else if ("delinkedType".equals(nextParam)) {
                query.setParameter("delinkedType", TelviRoAuditEventType.LIVE_NOTIFICATION_DELINKED.toString());
            } else if ("createSubscriptionTypes".equals(nextParam)) {
                // Both subscription audit types are bound as a list for the IN clauses in the
                // export subqueries.
                query.setParameterList("createSubscriptionTypes",
                		StringUtility.asStringList(new String[]{TelviRoAuditEventType.CREATE_SUBSCRIPTION.toString(),
                				TelviRoAuditEventType.CREATE_SUBSCRIPTION_WITH_DELAY.toString()}));
            } else if ("deliveredType".equals(nextParam)) {
                // The state lists come from each LiveNotificationReportState constant's
                // getIncluded.
                query.setParameterList("deliveredType", StringUtility.asStringList(LiveNotificationReportState.DELIVERED.getIncluded()));
            } else if ("responseType".equals(nextParam)) {
                query.setParameterList("responseType", StringUtility.asStringList(LiveNotificationReportState.RESPONDED.getIncluded()));
            } else if ("failedType".equals(nextParam)) {
                query.setParameterList("failedType", StringUtility.asStringList(LiveNotificationReportState.FAILURE.getIncluded()));
            }
        }
    }
    
    /**
     * Scalars shared by every report select. Each alias has to exist in the SQL, and each becomes
     * a bean property set by aliasToBean.
     */
    private void addCommonReportScalars(NativeQuery query) {
        query.addScalar("companyName", StandardBasicTypes.STRING);
        query.addScalar("notificationId", StandardBasicTypes.LONG);
        query.addScalar("eventId", StandardBasicTypes.LONG);
        query.addScalar("eventDomain", StandardBasicTypes.STRING);
        query.addScalar("userName", StandardBasicTypes.STRING);
        query.addScalar("deviceName", StandardBasicTypes.STRING);
        // No type is given for deviceType, so Hibernate infers it from the column metadata.
        query.addScalar("deviceType");
        query.addScalar("eventUuid", StandardBasicTypes.STRING);
    }

    /**
     * Declares the export alias set. Every export select has to produce all these aliases, which
     * is why the state-specific selects fill unused columns with null or a literal status.
     */
    private void addCommonExportScalars(NativeQuery query) {
        query.addScalar("companyName", StandardBasicTypes.STRING);
        query.addScalar("notificationId", StandardBasicTypes.LONG);
        query.addScalar("eventId", StandardBasicTypes.LONG);
        query.addScalar("eventDomain", StandardBasicTypes.STRING);
        query.addScalar("userName", StandardBasicTypes.STRING);
        query.addScalar("deviceName", StandardBasicTypes.STRING);
        query.addScalar("deviceType");
        
        query.addScalar("incidentId", StandardBasicTypes.STRING);
        query.addScalar("companyName", StandardBasicTypes.STRING);
        query.addScalar("firstName", StandardBasicTypes.STRING);
        query.addScalar("lastName", StandardBasicTypes.STRING);
        query.addScalar("targetName", StandardBasicTypes.STRING);
        query.addScalar("sender", StandardBasicTypes.STRING);
        query.addScalar("creationDate", TimestampUTCUserType.INSTANCE);
        query.addScalar("deliveredTime", TimestampUTCUserType.INSTANCE);
        query.addScalar("response", StandardBasicTypes.STRING);
        query.addScalar("respondedTime", TimestampUTCUserType.INSTANCE);
        query.addScalar("subscriptionName", StandardBasicTypes.STRING);
        query.addScalar("subscriptionDomain", StandardBasicTypes.STRING);
        query.addScalar("tokens", StandardBasicTypes.STRING);
        query.addScalar("status", StandardBasicTypes.STRING);
    }
    
	/**
	 * Plain text substitution done before query creation. EXTRACT(EPOCH FROM interval) gives
	 * seconds, so a row created two minutes ago yields about 120, read back through the LONG
	 * scalar.
	 */
	private String processElapsedTime(String sqlStr) {
		return sqlStr.replace(":calculateElapsedTime", " EXTRACT(EPOCH FROM (CURRENT_TIMESTAMP - ns.min_when_created))");
	}
}

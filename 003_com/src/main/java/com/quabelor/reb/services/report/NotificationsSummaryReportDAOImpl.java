/*
 * Builds and runs native SQL reports over notification summary rows. The rows are grouped by state
 * (pending, delivered, responded, failed, and all rows except DELINKED), and each state has a
 * count, a sortable paged listing and a paged export. Every query starts as a constant string that
 * holds colon-prefixed placeholders. The private builders rewrite those placeholders into
 * database-specific functions, optional filter clauses and organisation clauses, then create the
 * Hibernate SQLQuery, bind only the named parameters still in the text, declare typed scalars and
 * set paging. The order is fixed: rewrite the text, then create the query, then bind, because a
 * placeholder left in the text would be parsed as an unbound named parameter.
 */
package com.quabelor.reb.services.report;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.dao.hibernate.types.DeviceTypeUserType;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.apex.database.TelviRoSupportedDBMS;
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

import org.hibernate.SQLQuery;
import org.hibernate.transform.Transformers;
import org.hibernate.type.CustomType;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Each state's report, export and count reuse the same FROM and WHERE constants. Editing one
 * building block therefore changes every query that includes it, and the counts stay equal to the
 * number of rows the matching listing can page through.
 */
public class NotificationsSummaryReportDAOImpl extends HibernateDaoSupport implements LiveNotificationsReportDAO {
	/**
	 * Used both as the audit table name written into EVENT_COUNTER and as a Hibernate query space.
	 * Declaring the space limits Hibernate's auto-flush before the native query to entities mapped
	 * to that table.
	 */
	private static final String AUDIT_EVS_ALL = "AUDIT_EVS_ALL";
	/**
	 * Query-space name for the summary table; every query built in this class declares it.
	 */
	private static final String NOTIFICATIONS_SUMMARY = "NOTIFICATIONS_SUMMARY";
	/**
	 * Replaced by addOrgFilters, or directly by getDomainNames and getDeviceTypes. Because it
	 * starts with a colon, leaving it in the text would make Hibernate treat it as a named
	 * parameter.
	 */
	private static final String MSP_CLAUSE = ":mspClause";
	/**
	 * Both org clauses refer to the alias ev, so addOrgFilters only fits query text that joins evs
	 * under that alias.
	 */
	private static final String NONMSP_FILTER_SQL = " and ev.COMPANY_ID = :orgId";
	/**
	 * A row matches if its event belongs to the caller's organisation or to the sudo company. The
	 * parentheses keep the or from loosening the and conditions before it.
	 */
	private static final String MSP_FILTER_SQL = " and (ev.COMPANY_ID = :orgId or ev.COMPANY_ID = :sudoOrgId)";
	/**
	 * Replaced by addCustomFilters with zero to three of the clauses below, concatenated in index
	 * order.
	 */
	private static final String CUSTOM_FILTER = ":filter";
	/**
	 * Each custom clause brings its own named parameter, which setNamedParameters fills from the
	 * matching entry of the filters array.
	 */
	private static final String CUSTOM_FILTER_EVENT_DOMAIN_SQL = " and ev.EV_DMN_ID = :domainId ";
	private static final String CUSTOM_FILTER_DEVICE_TYPE_SQL = " and dvc.DVC_TYPE = :deviceType ";
	/**
	 * Keeps only rows whose id is strictly below the given value; with the exports' descending id
	 * order, these are the rows that come after that id.
	 */
	private static final String CUSTOM_FILTER_NOTIFICATION_ID_SQL = " and ns.NTFN_ID < :notificationId ";

	/**
	 * The inner joins drop any summary row that lacks its event, device, device recipient, person
	 * or person recipient. The left join keeps rows without an organisation device name and leaves
	 * deviceName null. recipients is joined twice: dvc1 is keyed by device id and person1 by
	 * person id.
	 */
	private static final String JOIN_FROM =  " FROM   notifications_summary ns " + 
	        " INNER JOIN evs ev ON ( ns.ev_id = ev.ev_id ) " + 
	        " INNER JOIN dvc dvc ON ( dvc.dvc_id = ns.dvc_id ) " + 
	        " INNER JOIN recipients dvc1 ON ( dvc1.recipient_id = ns.dvc_id ) " + 
	        " INNER JOIN persons person ON ( dvc.person_id = person.person_id ) " + 
	        " INNER JOIN recipients person1 ON ( person.person_id = person1.recipient_id ) " + 
	        " LEFT JOIN org_dvc_names orgDvcName ON ( dvc1.org_dvc_name_id = orgDvcName.org_dvc_name_id ) ";

	/**
	 * Ends with a trailing comma, so any text appended to it must begin with another select
	 * column.
	 */
	private static final String QUERY_NOTIFICATIONS_EXPORT_COMMON_SQL = 
				        "select ns.NTFN_ID AS notificationId," + 
				        " person.FIRST_NAME || ' ' || person.LAST_NAME || ' (' || person1.TARGET_NAME || ')' AS userName, " + 
				        "ev.EV_ID AS eventId, " +
				        " ev.DMN_NAME AS eventDomain, " + 
				        " orgDvcName.NAME AS deviceName, " + 
				        "dvc.DVC_TYPE AS deviceType, " +  
				        "ev.INCIDENT_ID as incidentId, " +  
				        " ev.COMPANY_NAME as companyName, " +  
				        " person.FIRST_NAME as firstName, " +  
				        " person.LAST_NAME as lastName, " +  
				        " person1.TARGET_NAME as targetName, " +  
				        " ev.SENDER as sender, " +  
				        " ns.min_when_created AS creationDate," + 
				        " (SELECT MAX(ne1.AP_AUDIT_MSG) " + 
				        "FROM AUDIT_EVS_ALL ne, AUDIT_EVS_ALL ne1 " +
  						"WHERE ne.audit_ev_id = ns.create_audit_ev_id " + 
				        "AND ne1.NTFN_ID = ne.ROOT_NTFN_ID " +  
				        "   AND ne1.AP_AUDIT_EV_TYPE = :createSubscriptionType " + 
				        " ) AS subscriptionName, " + 
				        " (SELECT MAX(ne1.TOKEN_MSG) FROM AUDIT_EVS_ALL ne, AUDIT_EVS_ALL ne1 " +   
				        "   WHERE ne.audit_ev_id = ns.create_audit_ev_id AND ne1.NTFN_ID = ne.ROOT_NTFN_ID  " +  
				        "    AND ne1.AP_AUDIT_EV_TYPE = :createSubscriptionType ) AS subscriptionDomain, " + 
				        " (SELECT ne.TOKEN_MSG FROM AUDIT_EVS_ALL ne WHERE ne.audit_ev_id = ns.create_audit_ev_id) AS tokens,";  
	
	/**
	 * Each sum counts rows in one state, and pending also requires the event to be ACTIVE, the
	 * same test as PENDING_LIVE_NOTIFICATIONS_FILTER. The text has no :filter placeholder, so
	 * custom filters never affect these counters.
	 */
	private static final String QUERY_ALL_LIVE_NOTIFICATIONS_COUNTER = 
	        "select sum(case when audit_type in ('PENDING') AND ev.status = 'ACTIVE' then 1 else 0 end) as pending, " + 
	        " sum(case when audit_type = 'DELIVERED' then 1 else 0 end) as delivered, " + 
	        " sum(case when audit_type = 'RESPONDED' then 1 else 0 end) as responded, " + 
	        " sum(case when audit_type = 'FAILED' then 1 else 0 end) AS failed " + 
	        " FROM   notifications_summary ns   " + 
	        " INNER JOIN evs ev ON (ns.ev_id = ev.ev_id) " + 
	        " WHERE  ns.audit_type <> 'DELINKED' " + 
	        " AND ns.min_when_created > :startDate " + 
	        " AND ns.min_when_created < :endDate " + MSP_CLAUSE;
	
    /**
     * Counts distinct events that have at least one audit row of the given creation types inside
     * the date range. It always restricts to one company and never takes the MSP or orgId-zero
     * paths.
     */
    private static final String EVENT_COUNTER = 
    		"select count(distinct(ne.EV_ID)) from " + AUDIT_EVS_ALL + " ne, EVS ev "
    		+" where ne.WHEN_CREATED > :startDate and ne.WHEN_CREATED < :endDate "
    		+"and ne.AP_AUDIT_EV_TYPE in (:creationTypes) and ev.EV_ID = ne.EV_ID and ev.COMPANY_ID = :orgId";
	
	/**
	 * Both date bounds are strict, so a row created exactly at startDate or endDate is left out.
	 * Every audit_type except DELINKED passes, and unlike the pending filter no event status is
	 * checked.
	 */
	private static final String ALL_LIVE_NOTIFICATIONS_FILTER = 
            " where ns.min_when_created > :startDate " +
            " and ns.min_when_created < :endDate "+
            " and ns.audit_type <> 'DELINKED' ";
	/**
	 * Here the custom filter sits before the org clause, while the other states put it after. Both
	 * expand to text that starts with and, so the order does not change the result.
	 */
	private static final String ALL_LIVE_NOTIFICATIONS_COMMON =
            JOIN_FROM +
            ALL_LIVE_NOTIFICATIONS_FILTER +
            CUSTOM_FILTER + MSP_CLAUSE;
	/**
	 * getReportQuery sorts by column position taken from the sort enum's ordinal. Ordinal 0 sorts
	 * by notificationId, 1 by companyName and 2 by userName, so reordering these columns changes
	 * what every sort option means. userName is built as FIRST LAST (TARGET).
	 */
	private static final String QUERY_ALL_LIVE_NOTIFICATIONS =
			"select ns.ntfn_id AS notificationId, " +
                    "ev.COMPANY_NAME as companyName, " +
                    "person.FIRST_NAME || ' ' || person.LAST_NAME || ' (' || person1.TARGET_NAME || ')' AS userName, " +
                    "ev.EV_ID AS eventId, " +
                    " ev.DMN_NAME AS eventDomain, " +
                    " orgDvcName.NAME AS deviceName, " +
                    "dvc.DVC_TYPE AS deviceType, " +
                    "ns.delivered_when_created AS deliveredTime, " +
                    "ns.responded_when_created AS responseTime, " +
                    "ns.response AS response, " +
                    "ns.failed_when_created AS failedTime" + ALL_LIVE_NOTIFICATIONS_COMMON;

	/**
	 * Uses the same FROM and WHERE as the listing, so the total matches what the listing pages
	 * through.
	 */
	private static final String COUNT_ALL_LIVE_NOTIFICATIONS =
			"select count(1) " + ALL_LIVE_NOTIFICATIONS_COMMON;

	/**
	 * The first two subqueries start from the notification's creation audit row. They then find
	 * audit rows of the subscription-creation type whose NTFN_ID equals that row's ROOT_NTFN_ID.
	 * MAX collapses several matches into one value and gives null when none exist. Unlike the
	 * per-state exports, status here is the stored audit_type itself.
	 */
	private static final String QUERY_ALL_NOTIFICATIONS_EXPORT_SQL =
            "select ns.NTFN_ID AS notificationId," +
                    " person.FIRST_NAME || ' ' || person.LAST_NAME || ' (' || person1.TARGET_NAME || ')' AS userName, " +
                    "ev.EV_ID AS eventId, " + 
                    " ev.DMN_NAME AS eventDomain, " +
                    " orgDvcName.NAME AS deviceName, " +  
                    "dvc.DVC_TYPE AS deviceType, " +  
                    "ev.INCIDENT_ID as incidentId, " +  
                    " ev.COMPANY_NAME as companyName, " +  
                    " person.FIRST_NAME as firstName, " +  
                    " person.LAST_NAME as lastName, " +  
                    " person1.TARGET_NAME as targetName, " +  
                    " ev.SENDER as sender, " +  
                    " ns.min_when_created AS creationDate," +
                    " (SELECT MAX(ne1.AP_AUDIT_MSG) FROM AUDIT_EVS_ALL ne, AUDIT_EVS_ALL ne1 " +
                    "WHERE ne.audit_ev_id = ns.create_audit_ev_id AND ne1.NTFN_ID = ne.ROOT_NTFN_ID   " +
                    " AND ne1.AP_AUDIT_EV_TYPE = :createSubscriptionType " +
                    " ) AS subscriptionName, " +
                    " (SELECT MAX(ne1.TOKEN_MSG) FROM AUDIT_EVS_ALL ne, AUDIT_EVS_ALL ne1   " +
                    " WHERE ne.audit_ev_id = ns.create_audit_ev_id AND ne1.NTFN_ID = ne.ROOT_NTFN_ID  " +
                    "    AND ne1.AP_AUDIT_EV_TYPE = :createSubscriptionType ) AS subscriptionDomain, " +
                    " (SELECT ne.TOKEN_MSG FROM AUDIT_EVS_ALL ne WHERE ne.audit_ev_id = ns.create_audit_ev_id) AS tokens," +
                    " ns.delivered_when_created AS deliveredTime, ns.response AS response, " +
                    "ns.responded_when_created AS respondedTime, ns.audit_type AS status";

	/**
	 * Keeps only FAILED rows within the open date range; the event status is not checked.
	 */
	private static final String FAILURE_LIVE_NOTIFICATIONS_FILTER =
            " where ns.min_when_created > :startDate " +
            " and ns.min_when_created < :endDate "+
            " and ns.audit_type = 'FAILED' ";
	private static final String FAILURE_LIVE_NOTIFICATIONS =
            JOIN_FROM + FAILURE_LIVE_NOTIFICATIONS_FILTER +
            MSP_CLAUSE + CUSTOM_FILTER;
	/**
	 * failedTime is declared with its type in getFailedNotifications, and the other columns get
	 * theirs from addCommonReportScalars.
	 */
	private static final String QUERY_FAILED_NOTIFICATIONS_REPORT =
			"select ns.NTFN_ID AS notificationId, " +
                    "ev.COMPANY_NAME as companyName, " +
                    "person.FIRST_NAME || ' ' || person.LAST_NAME || ' (' || person1.TARGET_NAME || ')' AS userName, " +
                    "ev.EV_ID AS eventId, " + 
                    " ev.DMN_NAME AS eventDomain, " +
                    " orgDvcName.NAME AS deviceName, " +
                    "dvc.DVC_TYPE AS deviceType, " +
                    "ns.failed_when_created AS failedTime" + FAILURE_LIVE_NOTIFICATIONS;

    /**
     * Delivery and response columns are null literals, and status is the FAILURE state's string
     * form. This gives every state's export the same columns, which addCommonExportScalars reads
     * into ExportRowImpl. The caller appends the FROM and WHERE text.
     */
    private static final String QUERY_FAILED_NOTIFICATIONS_EXPORT_SQL =
            "select ns.NTFN_ID AS notificationId, " +
                    "person.FIRST_NAME || ' ' || person.LAST_NAME || ' (' || person1.TARGET_NAME || ')' AS userName, " +
                    "ev.EV_ID AS eventId, " + 
                    " ev.DMN_NAME AS eventDomain, " +
                    " orgDvcName.NAME AS deviceName, " +  
                    "dvc.DVC_TYPE AS deviceType, " +  
                    "ev.INCIDENT_ID as incidentId, " +  
                    " ev.COMPANY_NAME as companyName, " +  
                    " person.FIRST_NAME as firstName, " +  
                    " person.LAST_NAME as lastName, " +  
                    " person1.TARGET_NAME as targetName, " +  
                    " ev.SENDER as sender, " +  
                    " ns.min_when_created AS creationDate," +
                    " (SELECT MAX(ne1.AP_AUDIT_MSG) FROM AUDIT_EVS_ALL ne, AUDIT_EVS_ALL ne1 " +
                    "WHERE ne.audit_ev_id = ns.create_audit_ev_id AND ne1.NTFN_ID = ne.ROOT_NTFN_ID   " +
                    " AND ne1.AP_AUDIT_EV_TYPE = :createSubscriptionType " +
                    " ) AS subscriptionName, " +
                    " (SELECT MAX(ne1.TOKEN_MSG) FROM AUDIT_EVS_ALL ne, AUDIT_EVS_ALL ne1   " +
                    " WHERE ne.audit_ev_id = ns.create_audit_ev_id AND ne1.NTFN_ID = ne.ROOT_NTFN_ID  " +
                    "    AND ne1.AP_AUDIT_EV_TYPE = :createSubscriptionType ) AS subscriptionDomain, " +
                    " (SELECT ne.TOKEN_MSG FROM AUDIT_EVS_ALL ne WHERE ne.audit_ev_id = ns.create_audit_ev_id) AS tokens," +
                    " null AS deliveredTime, null AS response, null AS respondedTime, " +
                    "'" + LiveNotificationReportState.FAILURE + "' AS status";

	/**
	 * Same FROM and WHERE as the failed listing, so the count equals its pageable row total.
	 */
	private static final String COUNT_FAILED_LIVE_NOTIFICATIONS =
			"select count(1) " + FAILURE_LIVE_NOTIFICATIONS;
	
	/**
	 * Keeps only RESPONDED rows within the open date range.
	 */
	private static final String RESPONDED_LIVE_NOTIFICATIONS_FILTER =
            " where ns.min_when_created > :startDate "
            +"and ns.min_when_created < :endDate "
            +"and ns.audit_type =  'RESPONDED' ";
	private static final String RESPONDED_LIVE_NOTIFICATIONS_COMMON =
            JOIN_FROM +
            RESPONDED_LIVE_NOTIFICATIONS_FILTER +
            MSP_CLAUSE + CUSTOM_FILTER;
	/**
	 * Responded rows carry both the delivery and the response timestamps and the response text.
	 * Sort ordinals map onto these columns by position.
	 */
	private static final String QUERY_RESPONDED_NOTIFICATIONS_REPORT =
			"select ns.NTFN_ID AS notificationId, "+
					"ev.COMPANY_NAME as companyName, "+
					"person.FIRST_NAME || ' ' || person.LAST_NAME || ' (' || person1.TARGET_NAME || ')' AS userName, "+
					"ev.EV_ID AS eventId, "+ 
					" ev.DMN_NAME AS eventDomain, "+
					" orgDvcName.NAME AS deviceName, "+
					"dvc.DVC_TYPE AS deviceType, "+ 
					"ns.delivered_when_created AS deliveredTime, "+
					"ns.responded_when_created AS responseTime, "+ 
					"ns.response AS response"
					+RESPONDED_LIVE_NOTIFICATIONS_COMMON;

    /**
     * Delivery time, response and response time are real columns here, and status is fixed to the
     * RESPONDED state's string form.
     */
    private static final String QUERY_RESPONDED_NOTIFICATIONS_EXPORT_SQL =
            "select ns.NTFN_ID AS notificationId, " +
                    "person.FIRST_NAME || ' ' || person.LAST_NAME || ' (' || person1.TARGET_NAME || ')' AS userName, " +
                    "ev.EV_ID AS eventId, " + 
                    " ev.DMN_NAME AS eventDomain, " +
                    " orgDvcName.NAME AS deviceName, " +  
                    "dvc.DVC_TYPE AS deviceType, " +  
                    "ev.INCIDENT_ID as incidentId, " +  
                    " ev.COMPANY_NAME as companyName, " +  
                    " person.FIRST_NAME as firstName, " +  
                    " person.LAST_NAME as lastName, " +  
                    " person1.TARGET_NAME as targetName, " +  
                    " ev.SENDER as sender, " +  
                    " ns.min_when_created AS creationDate," +
                    " (SELECT MAX(ne1.AP_AUDIT_MSG) FROM AUDIT_EVS_ALL ne, AUDIT_EVS_ALL ne1 " +
                    "WHERE ne.audit_ev_id = ns.create_audit_ev_id AND ne1.NTFN_ID = ne.ROOT_NTFN_ID   " +
                    " AND ne1.AP_AUDIT_EV_TYPE = :createSubscriptionType " +
                    " ) AS subscriptionName, " +
                    " (SELECT MAX(ne1.TOKEN_MSG) FROM AUDIT_EVS_ALL ne, AUDIT_EVS_ALL ne1   " +
                    " WHERE ne.audit_ev_id = ns.create_audit_ev_id AND ne1.NTFN_ID = ne.ROOT_NTFN_ID  " +
                    "    AND ne1.AP_AUDIT_EV_TYPE = :createSubscriptionType ) AS subscriptionDomain, " +
                    " (SELECT ne.TOKEN_MSG FROM AUDIT_EVS_ALL ne WHERE ne.audit_ev_id = ns.create_audit_ev_id) AS tokens," +
                    " ns.delivered_when_created AS deliveredTime, ns.response AS response, " +
                    "ns.responded_when_created AS respondedTime, " +
                    "'" + LiveNotificationReportState.RESPONDED + "' AS status";
	/**
	 * Shares the responded FROM and WHERE, so paging totals match the listing.
	 */
	private static final String COUNT_RESPONDED_LIVE_NOTIFICATIONS =
			"select count(1)" + RESPONDED_LIVE_NOTIFICATIONS_COMMON;
	
	/**
	 * Keeps only DELIVERED rows within the open date range.
	 */
	private static final String DELIVERED_LIVE_NOTIFICATIONS_FILTER =
            " where ns.min_when_created > :startDate " +
            " and ns.min_when_created < :endDate "+
            " and ns.audit_type = 'DELIVERED' ";
	private static final String DELIVERED_LIVE_NOTIFICATIONS =
            JOIN_FROM +
            DELIVERED_LIVE_NOTIFICATIONS_FILTER +
            MSP_CLAUSE + CUSTOM_FILTER;
	/**
	 * Only the delivery timestamp is added beyond the common report columns.
	 */
	private static final String QUERY_DELIVERED_NOTIFICATIONS_REPORT =
			"select ns.NTFN_ID AS notificationId, "
					+"ev.COMPANY_NAME as companyName, "
					+"person.FIRST_NAME || ' ' || person.LAST_NAME || ' (' || person1.TARGET_NAME || ')' AS userName, "
					+"ev.EV_ID AS eventId, "
					+" ev.DMN_NAME AS eventDomain, "
					+" orgDvcName.NAME AS deviceName, "
					+"dvc.DVC_TYPE AS deviceType, "
					+"ns.delivered_when_created as deliveredTime"
					+DELIVERED_LIVE_NOTIFICATIONS;
	
    /**
     * response and respondedTime are null literals because delivered rows have no response yet.
     */
    private static final String QUERY_DELIVERED_NOTIFICATIONS_EXPORT_SQL =
            "select ns.NTFN_ID AS notificationId, " +
                    "person.FIRST_NAME || ' ' || person.LAST_NAME || ' (' || person1.TARGET_NAME || ')' AS userName, " +
                    "ev.EV_ID AS eventId, " + 
                    " ev.DMN_NAME AS eventDomain, " +
                    " orgDvcName.NAME AS deviceName, " +  
                    "dvc.DVC_TYPE AS deviceType, " +  
                    "ev.INCIDENT_ID as incidentId, " +  
                    " ev.COMPANY_NAME as companyName, " +  
                    " person.FIRST_NAME as firstName, " +  
                    " person.LAST_NAME as lastName, " +  
                    " person1.TARGET_NAME as targetName, " +  
                    " ev.SENDER as sender, " +  
                    " ns.min_when_created AS creationDate," +
                    " (SELECT MAX(ne1.AP_AUDIT_MSG) FROM AUDIT_EVS_ALL ne, AUDIT_EVS_ALL ne1 " +
                    "WHERE ne.audit_ev_id = ns.create_audit_ev_id AND ne1.NTFN_ID = ne.ROOT_NTFN_ID   " +
                    " AND ne1.AP_AUDIT_EV_TYPE = :createSubscriptionType " +
                    " ) AS subscriptionName, " +
                    " (SELECT MAX(ne1.TOKEN_MSG) FROM AUDIT_EVS_ALL ne, AUDIT_EVS_ALL ne1   " +
                    " WHERE ne.audit_ev_id = ns.create_audit_ev_id AND ne1.NTFN_ID = ne.ROOT_NTFN_ID  " +
                    "    AND ne1.AP_AUDIT_EV_TYPE = :createSubscriptionType ) AS subscriptionDomain, " +
                    " (SELECT ne.TOKEN_MSG FROM AUDIT_EVS_ALL ne WHERE ne.audit_ev_id = ns.create_audit_ev_id) AS tokens," +
                    " ns.delivered_when_created AS deliveredTime, null AS response, " +
                    "null AS respondedTime, " +
                    "'" + LiveNotificationReportState.DELIVERED + "' AS status";
	
	/**
	 * Shares the delivered FROM and WHERE text with the listing and export.
	 */
	private static final String COUNT_DELIVERED_LIVE_NOTIFICATIONS =
			"select count(1)" + DELIVERED_LIVE_NOTIFICATIONS;
	
	/**
	 * Pending rows are counted only while their event is ACTIVE, matching the pending sum in
	 * QUERY_ALL_LIVE_NOTIFICATIONS_COUNTER.
	 */
	private static final String PENDING_LIVE_NOTIFICATIONS_FILTER =
			" where ns.min_when_created > :startDate "
					+" and ns.min_when_created < :endDate "
					+ " and  ns.audit_type = 'PENDING' "
					+ " AND ev.status = 'ACTIVE'";
	private static final String PENDING_LIVE_NOTIFICATIONS =
            JOIN_FROM +
			PENDING_LIVE_NOTIFICATIONS_FILTER
			+MSP_CLAUSE + CUSTOM_FILTER;
	/**
	 * :calculateElapsedTime in the select list must be turned into a database expression by
	 * processCustomDBFunctions before the query is created. getPendingNotifications then reads the
	 * result as a LONG number of seconds.
	 */
	private static final String QUERY_PENDING_NOTIFICATIONS_REPORT =
			"select ns.NTFN_ID AS notificationId, " +
					"ev.COMPANY_NAME as companyName, " +
					"person.FIRST_NAME || ' ' || person.LAST_NAME || ' (' || person1.TARGET_NAME || ')' AS userName, " +
					"ev.EV_ID AS eventId, " +
					" ev.DMN_NAME AS eventDomain, " +
					" orgDvcName.NAME AS deviceName, " +
					"dvc.DVC_TYPE AS deviceType, " +
					":calculateElapsedTime as elapsedTime" +
					PENDING_LIVE_NOTIFICATIONS;
    /**
     * The pending export has no delivery, response or elapsed-time values; those columns are null
     * literals.
     */
    private static final String QUERY_PENDING_NOTIFICATIONS_EXPORT_SQL =
            "select ns.NTFN_ID AS notificationId, " +
                    "person.FIRST_NAME || ' ' || person.LAST_NAME || ' (' || person1.TARGET_NAME || ')' AS userName, " +
                    "ev.EV_ID AS eventId, " + 
                    " ev.DMN_NAME AS eventDomain, " +
                    " orgDvcName.NAME AS deviceName, " +  
                    "dvc.DVC_TYPE AS deviceType, " +  
                    "ev.INCIDENT_ID as incidentId, " +  
                    " ev.COMPANY_NAME as companyName, " +  
                    " person.FIRST_NAME as firstName, " +  
                    " person.LAST_NAME as lastName, " +  
                    " person1.TARGET_NAME as targetName, " +  
                    " ev.SENDER as sender, " +  
                    " ns.min_when_created AS creationDate," +
                    " (SELECT MAX(ne1.AP_AUDIT_MSG) FROM AUDIT_EVS_ALL ne, AUDIT_EVS_ALL ne1 " +
                    "WHERE ne.audit_ev_id = ns.create_audit_ev_id AND ne1.NTFN_ID = ne.ROOT_NTFN_ID   " +
                    " AND ne1.AP_AUDIT_EV_TYPE = :createSubscriptionType " +
                    " ) AS subscriptionName, " +
                    " (SELECT MAX(ne1.TOKEN_MSG) FROM AUDIT_EVS_ALL ne, AUDIT_EVS_ALL ne1   " +
                    " WHERE ne.audit_ev_id = ns.create_audit_ev_id AND ne1.NTFN_ID = ne.ROOT_NTFN_ID  " +
                    "    AND ne1.AP_AUDIT_EV_TYPE = :createSubscriptionType ) AS subscriptionDomain, " +
                    " (SELECT ne.TOKEN_MSG FROM AUDIT_EVS_ALL ne WHERE ne.audit_ev_id = ns.create_audit_ev_id) AS tokens," +
                    " null AS deliveredTime, null AS response, null AS respondedTime, " +
                    "'" + LiveNotificationReportState.PENDING + "' AS status";

	/**
	 * Holds only the FROM and WHERE, so there is no elapsed-time placeholder and the count runs
	 * without database-specific rewriting.
	 */
	private static final String COUNT_PENDING_LIVE_NOTIFICATIONS =
			"select count(1)" + PENDING_LIVE_NOTIFICATIONS;
	
	/**
	 * getDomainNames replaces the placeholder with its own or clause, giving org_id = :orgId or
	 * org_id = :sudoOrgId for MSP callers.
	 */
	private static final String QUERY_DOMAIN_NAMES = "select distinct(name) from ev_dmn where org_id = :orgId "
	        +MSP_CLAUSE+" order by name";
	/**
	 * The placeholder sits inside the parentheses, so the MSP alternative joins one grouped
	 * condition with the org_id test.
	 */
	private static final String QUERY_DEVICE_TYPES = "select distinct(d.DVC_TYPE) as type from DVC d, RECIPIENTS r "
			+ "where d.dvc_id = r.recipient_id and (r.org_id = :orgId "+MSP_CLAUSE+") order by DVC_TYPE";
	
	
	@Override
	public int getPendingNotificationsCount(long orgId, String [] filters, Date startDate, Date endDate,
            boolean isMSP, long sudoCompanyId)
    {
        // count(1) can come back as different Number subclasses depending on the database driver,
        // so the result is cast to Number before taking intValue.
        SQLQuery query = getCountQuery(COUNT_PENDING_LIVE_NOTIFICATIONS, orgId, filters, startDate, endDate, isMSP, sudoCompanyId);
        return ((Number)query.uniqueResult()).intValue();
	}

    @SuppressWarnings("unchecked")
	@Override
	public List<LiveNotificationsReportDTO.Row> getPendingNotifications(long orgId,
            LiveNotificationsReportDTO.PendingNotificationsColumn sortColumn,
            boolean ascending, String[] filters, Date startDate, Date endDate, int index, int pageSize,
            boolean isMSP, long sudoCompanyId)
	{
		// getReportQuery resolves filters, org clause and sort order and declares the common
		// columns. This method adds only the pending-specific column.
		SQLQuery query = getReportQuery(QUERY_PENDING_NOTIFICATIONS_REPORT, orgId, sortColumn, ascending, filters,
                startDate, endDate, index, pageSize, isMSP, sudoCompanyId);
		// Once any scalar is declared, Hibernate returns only declared scalars. elapsedTime must
		// therefore be declared here, or PendingRowImpl would never receive it.
		query.addScalar("elapsedTime", StandardBasicTypes.LONG);
		// aliasToBean sets each declared alias through the bean property of the same name, so SQL
		// aliases must match PendingRowImpl's property names.
		query.setResultTransformer(Transformers.aliasToBean(PendingRowImpl.class));
		return query.list();
	}

    @SuppressWarnings("unchecked")
    @Override
	public List<LiveNotificationsReportDTO.Row> getExportPendingNotifications(long orgId, String[] filters,
			Date startDate, Date endDate, int index, int pageSize, boolean isMSP, long sudoCompanyId) {
        // The export column list is joined to the pending FROM and WHERE here. getExportQuery
        // always sorts by descending notification id.
        SQLQuery query = getExportQuery(QUERY_PENDING_NOTIFICATIONS_EXPORT_SQL +
                PENDING_LIVE_NOTIFICATIONS, orgId, filters, startDate, endDate, index, pageSize, isMSP, sudoCompanyId);
        query.setResultTransformer(Transformers.aliasToBean(ExportRowImpl.class));
        return query.list();
	}

	@Override
    public int getFailedNotificationsCount(long orgId, String[] filters, Date startDate,
            Date endDate, boolean isMSP, long sudoCompanyId)
    {
        // Same pattern as the pending count, using the failed FROM and WHERE.
        SQLQuery query = getCountQuery(COUNT_FAILED_LIVE_NOTIFICATIONS, orgId, filters, startDate, endDate, isMSP, sudoCompanyId);
		return ((Number)query.uniqueResult()).intValue();
	}

    @SuppressWarnings("unchecked")
	@Override
	public List<LiveNotificationsReportDTO.Row> getFailedNotifications(long orgId,
            LiveNotificationsReportDTO.FailedNotificationsColumn sortColumn, boolean ascending,
            String[] filters, Date startDate, Date endDate, int index, int pageSize, boolean isMSP,
            long sudoCompanyId)
	{
		SQLQuery query = getReportQuery(QUERY_FAILED_NOTIFICATIONS_REPORT, orgId, sortColumn, ascending, filters,
                startDate, endDate, index, pageSize, isMSP, sudoCompanyId);
		// failedTime is read through TimestampUTCUserType, like the other timestamps in this
		// class.
		query.addScalar("failedTime", new CustomType(new TimestampUTCUserType()));
		query.setResultTransformer(Transformers.aliasToBean(FailedRowImpl.class));
		return query.list();
	}

    @SuppressWarnings("unchecked")
	@Override
	public List<LiveNotificationsReportDTO.Row> getExportFailedNotifications(long orgId, String[] filters,
			Date startDate, Date endDate, int index, int pageSize, boolean isMSP, long sudoCompanyId) {
        // The failed export text is the shared export columns plus the failed FROM and WHERE.
        SQLQuery query = getExportQuery(QUERY_FAILED_NOTIFICATIONS_EXPORT_SQL + FAILURE_LIVE_NOTIFICATIONS, orgId, filters, startDate, endDate, index, pageSize, isMSP, sudoCompanyId);
        query.setResultTransformer(Transformers.aliasToBean(ExportRowImpl.class));
        return query.list();
	}


	@Override
    public int getDeliveredNotificationsCount(long orgId, String[] filters, Date startDate,
            Date endDate, boolean isMSP, long sudoCompanyId)
    {
        // Same pattern as the other counts, using the delivered FROM and WHERE.
        SQLQuery query = getCountQuery(COUNT_DELIVERED_LIVE_NOTIFICATIONS, orgId, filters, startDate, endDate, isMSP, sudoCompanyId);
		return ((Number)query.uniqueResult()).intValue();
	}

    @SuppressWarnings("unchecked")
	@Override
	public List<LiveNotificationsReportDTO.Row> getDeliveredNotifications(long orgId,
            LiveNotificationsReportDTO.DeliveredNotificationsColumn sortColumn,
            boolean ascending, String[] filters, Date startDate, Date endDate, int index, int pageSize,
            boolean isMSP, long sudoCompanyId)
	{
		SQLQuery query = getReportQuery(QUERY_DELIVERED_NOTIFICATIONS_REPORT, orgId, sortColumn, ascending,
                filters, startDate, endDate, index, pageSize, isMSP, sudoCompanyId);
		// Only the delivery timestamp is added beyond the common report scalars.
		query.addScalar("deliveredTime", new CustomType(new TimestampUTCUserType()));
		query.setResultTransformer(Transformers.aliasToBean(DeliveredRowImpl.class));
		return query.list();
	}

    @SuppressWarnings("unchecked")
	@Override
	public List<LiveNotificationsReportDTO.Row> getExportDeliveredNotifications(long orgId, String[] filters,
			Date startDate, Date endDate, int index, int pageSize, boolean isMSP, long sudoCompanyId) {
	    // The delivered export text is the shared export columns plus the delivered FROM and
	    // WHERE.
	    SQLQuery query = getExportQuery(QUERY_DELIVERED_NOTIFICATIONS_EXPORT_SQL + DELIVERED_LIVE_NOTIFICATIONS, orgId, filters, startDate, endDate, index, pageSize, isMSP, sudoCompanyId);
        query.setResultTransformer(Transformers.aliasToBean(ExportRowImpl.class));
        return query.list();
	}


	@Override
    public int getRespondedNotificationsCount(long orgId, String[] filters, Date startDate,
            Date endDate, boolean isMSP, long sudoCompanyId)
    {
        // Same pattern as the other counts, using the responded FROM and WHERE.
        SQLQuery query = getCountQuery(COUNT_RESPONDED_LIVE_NOTIFICATIONS, orgId, filters, startDate, endDate, isMSP, sudoCompanyId);
		return ((Number)query.uniqueResult()).intValue();
	}

    @SuppressWarnings("unchecked")
	@Override
	public List<LiveNotificationsReportDTO.Row> getRespondedNotifications(long orgId,
            LiveNotificationsReportDTO.RespondedNotificationsColumn sortColumn,
            boolean ascending, String[] filters, Date startDate, Date endDate, int index, int pageSize,
            boolean isMSP, long sudoCompanyId)
	{
		SQLQuery query = getReportQuery(QUERY_RESPONDED_NOTIFICATIONS_REPORT, orgId, sortColumn, ascending, filters,
                startDate, endDate, index, pageSize, isMSP, sudoCompanyId);
		// Both timestamps and the response text must be declared, because only declared scalars
		// reach RespondedRowImpl.
		query.addScalar("deliveredTime", new CustomType(new TimestampUTCUserType()));
		query.addScalar("responseTime", new CustomType(new TimestampUTCUserType()));
		query.addScalar("response", StandardBasicTypes.STRING);
		query.setResultTransformer(Transformers.aliasToBean(RespondedRowImpl.class));
		return query.list();
	}

    @SuppressWarnings("unchecked")
	@Override
	public List<LiveNotificationsReportDTO.Row> getExportRespondedNotifications(long orgId, String[] filters,
			Date startDate, Date endDate, int index, int pageSize, boolean isMSP, long sudoCompanyId) {
	    // The responded export text is the shared export columns plus the responded FROM and
	    // WHERE.
	    SQLQuery query = getExportQuery(QUERY_RESPONDED_NOTIFICATIONS_EXPORT_SQL + RESPONDED_LIVE_NOTIFICATIONS_COMMON, orgId, filters, startDate, endDate, index, pageSize, isMSP, sudoCompanyId);
        query.setResultTransformer(Transformers.aliasToBean(ExportRowImpl.class));
        return query.list();
	}
	
	
	@Override
	public int getAllNotificationsCount(long orgId, String[] filters, Date startDate, Date endDate,
            boolean isMSP, long sudoCompanyId)
    {
	    // Counts every non-DELINKED row that the all-notifications listing can show.
	    SQLQuery query = getCountQuery(COUNT_ALL_LIVE_NOTIFICATIONS, orgId, filters, startDate, endDate, isMSP, sudoCompanyId);
		return ((Number)query.uniqueResult()).intValue();
	}

    @SuppressWarnings("unchecked")
	@Override
	public List<LiveNotificationsReportDTO.Row> getAllNotifications(long orgId,
            LiveNotificationsReportDTO.TotalNotificationsColumn sortColumn,
            boolean ascending, String[] filters, Date startDate, Date endDate, int index, int pageSize,
            boolean isMSP, long sudoCompanyId)
	{
	    SQLQuery query = getReportQuery(QUERY_ALL_LIVE_NOTIFICATIONS, orgId, sortColumn, ascending, filters, startDate,
                endDate, index, pageSize, isMSP, sudoCompanyId);
		// The all listing mixes states, so it declares every state-specific column; columns that
		// do not apply to a row's state come back null from the summary table.
		query.addScalar("deliveredTime", new CustomType(new TimestampUTCUserType()));
		query.addScalar("responseTime", new CustomType(new TimestampUTCUserType()));
		query.addScalar("failedTime", new CustomType(new TimestampUTCUserType()));
		query.addScalar("response", StandardBasicTypes.STRING);
		query.setResultTransformer(Transformers.aliasToBean(AllRowImpl.class));
		return query.list();
	}

    @SuppressWarnings("unchecked")
	@Override
	public List<LiveNotificationsReportDTO.Row> getExportAllNotifications(long orgId, String[] filters,
			Date startDate, Date endDate, int index, int pageSize, boolean isMSP, long sudoCompanyId) {
	    // The all export takes status from ns.audit_type instead of a fixed state string.
	    SQLQuery query = getExportQuery(QUERY_ALL_NOTIFICATIONS_EXPORT_SQL + ALL_LIVE_NOTIFICATIONS_COMMON, orgId, filters, startDate, endDate, index, pageSize, isMSP, sudoCompanyId);
        query.setResultTransformer(Transformers.aliasToBean(ExportRowImpl.class));
        return query.list();
	}
	
	@Override
    public NotificationsCountReportDTO getNotificationCounters(long orgId, Date startDate, Date endDate,
            boolean isMSP, long sudoCompanyId) {
		// Only the org clause is applied; the counter text has no custom-filter placeholder.
		String queryString = QUERY_ALL_LIVE_NOTIFICATIONS_COUNTER;
		queryString = addOrgFilters(queryString, orgId, isMSP);
		SQLQuery query = getSession().createSQLQuery(queryString);
		// Reads only the summary and events tables, so only the summary space is declared.
		query.addSynchronizedQuerySpace(NOTIFICATIONS_SUMMARY);
        // Passing null filters is safe because the counter SQL never contains a filter parameter
        // name for setNamedParameters to look up.
        setNamedParameters(query, orgId, null, startDate, endDate, sudoCompanyId);
		query.addScalar("pending", StandardBasicTypes.INTEGER);
		query.addScalar("delivered", StandardBasicTypes.INTEGER);
		query.addScalar("responded", StandardBasicTypes.INTEGER);
		query.addScalar("failed", StandardBasicTypes.INTEGER);

		NotificationsCountReportDTO result = new NotificationsCountReportDTO();
		
		// With four scalars, uniqueResult returns one Object[] whose order follows the addScalar
		// calls. SUM over zero matching rows yields NULL, so the null checks turn an empty range
		// into four zero counts and a zero total.
		Object [] counts = (Object[])query.uniqueResult();
		result.setPending(counts[0] != null ? ((Integer)counts[0]).intValue() : 0);
		result.setDelivered(counts[1] != null ? ((Integer)counts[1]).intValue() : 0);
		result.setResponded(counts[2] != null ? ((Integer)counts[2]).intValue() : 0);
		result.setFailed(counts[3] != null ? ((Integer)counts[3]).intValue() : 0);
		// Worked example: pending 2, delivered 5, responded 3 and failed 1 give a total of 11.
		// DELINKED rows are in none of the sums, so they never reach the total.
		int total = result.getPending()+result.getFailed()+result.getResponded()+result.getDelivered();
		result.setTotal(total);

		return result;
	}

	@Override
	public long getEventCount(long orgId, Date startDate, Date endDate) {
		// EVENT_COUNTER has no placeholders, so it is created without rewriting.
		SQLQuery query = getSession().createSQLQuery(EVENT_COUNTER);
		query.setParameter("orgId", Long.valueOf(orgId));
		query.setParameter("startDate", startDate, new CustomType(new TimestampUTCUserType()));
		query.setParameter("endDate", endDate, new CustomType(new TimestampUTCUserType()));
		// setParameterList expands :creationTypes into an IN list of the two event-created type
		// names.
		query.setParameterList("creationTypes", Arrays.asList(TelviRoAuditEventType.EVENT_CREATED.toString(),
				TelviRoAuditEventType.EVENT_CREATED_XML.toString()));
		// Declares both spaces, so pending changes to entities mapped to either table are flushed
		// before counting.
		query.addSynchronizedQuerySpace(AUDIT_EVS_ALL);
		query.addSynchronizedQuerySpace(NOTIFICATIONS_SUMMARY);
		return ((Number)query.uniqueResult()).longValue();
	} 
	@Override
	@SuppressWarnings("unchecked")
	public List<String> getDomainNames(long orgId, boolean isMSP, long sudoCompanyId) {
		// The MSP alternative is spliced in directly here, because the org clauses in
		// addOrgFilters refer to ev, which this query does not have.
		SQLQuery query = getSession().createSQLQuery(QUERY_DOMAIN_NAMES
		        .replace(MSP_CLAUSE, isMSP ? " or org_id = :sudoOrgId" : ""));
		query.setParameter("orgId", Long.valueOf(orgId));
		// sudoOrgId is bound only when the MSP clause put it into the text, since Hibernate
		// rejects a parameter name the query does not contain.
		if (isMSP)
		{
            query.setParameter("sudoOrgId", Long.valueOf(sudoCompanyId));
		}
		// No scalar is declared and one column is selected, so each list element is a single name
		// value.
		return query.list();
	}

	@Override
	@SuppressWarnings("unchecked")
	public List<DeviceType> getDeviceTypes(long orgId, boolean isMSP, long sudoCompanyId) {
		SQLQuery query = getSession().createSQLQuery(QUERY_DEVICE_TYPES
		        .replace(MSP_CLAUSE, isMSP ? " or r.org_id = :sudoOrgId" : ""));
		// orgId is always bound, even when zero; this method does not use addOrgFilters'
		// orgId-zero rule.
		query.setParameter("orgId", Long.valueOf(orgId));
		if (isMSP)
		{
            query.setParameter("sudoOrgId", Long.valueOf(sudoCompanyId));
		}
		// With a single scalar, the list holds DeviceType values converted from DVC_TYPE by
		// DeviceTypeUserType instead of Object arrays.
		query.addScalar("type", new CustomType(new DeviceTypeUserType()));
		return query.list();
	}
	
    /**
     * Does no database-specific rewriting. A count string must contain neither || nor the
     * elapsed-time placeholder, or it would fail on SQL Server or be left with an unbound
     * parameter.
     */
    private SQLQuery getCountQuery(String queryString, long orgId, String[] filters, Date startDate, Date endDate,
            boolean isMSP, long sudoCompanyId)
    {
        // Both placeholder rewrites must finish before createSQLQuery. Their order relative to
        // each other does not matter because each replaces a different token.
        queryString = addCustomFilters(queryString, filters);
        queryString = addOrgFilters(queryString, orgId, isMSP);

        SQLQuery query = getSession().createSQLQuery(queryString);
        query.addSynchronizedQuerySpace(NOTIFICATIONS_SUMMARY);
        // Binding runs after creation and reads the names Hibernate parsed from the final text.
        setNamedParameters(query, orgId, filters, startDate, endDate, sudoCompanyId);

        return query;
    }
    
    /**
     * sortColumn must be non-null, because its ordinal is read to build the ORDER BY.
     */
    private SQLQuery getReportQuery(String queryString, long orgId, NotificationSortColumn sortColumn, boolean ascending,
            String[] filters, Date startDate, Date endDate, int index, int pageSize, boolean isMSP,
            long sudoCompanyId)
    {
        // Database-specific rewriting comes first. For databases other than Oracle, SQL Server and
        // DB2 it throws IllegalArgumentException, so reports and exports fail there while counts,
        // which skip this step, still run.
        queryString = processCustomDBFunctions(queryString);

        queryString = addCustomFilters(queryString, filters);
        queryString = addOrgFilters(queryString, orgId, isMSP);

        // ORDER BY uses 1-based column positions
        queryString +=  " ORDER BY " 
                + (sortColumn.ordinal()+1)
                +(ascending ? " ASC" : " DESC");

        // For example, ordinal 2 with ascending true appends ORDER BY 3 ASC, which sorts the all
        // listing by userName.
        SQLQuery query = getSession().createSQLQuery(queryString);
        // Declares the audit space as well, since the export subqueries read the audit table and
        // both builders declare the same spaces.
        query.addSynchronizedQuerySpace(AUDIT_EVS_ALL);
        query.addSynchronizedQuerySpace(NOTIFICATIONS_SUMMARY);
        setNamedParameters(query, orgId, filters, startDate, endDate, sudoCompanyId);

        // Common scalars are declared here; each public method then adds the columns specific to
        // its state.
        addCommonReportScalars(query);
        // index is a zero-based row offset and pageSize the row limit. For example, index 40 with
        // pageSize 20 returns rows 41 to 60 of the sorted result.
        query.setFirstResult(index);
        query.setMaxResults(pageSize);

        return query;
    }

    private SQLQuery getExportQuery(String queryString, long orgId, String[] filters, Date startDate, Date endDate,
            int index, int pageSize, boolean isMSP, long sudoCompanyId)
    {
        queryString = processCustomDBFunctions(queryString);
        
        queryString = addCustomFilters(queryString, filters);
        queryString = addOrgFilters(queryString, orgId, isMSP);
        // Export order is fixed to newest id first, whatever sort the listing uses.
        queryString += " ORDER BY ns.NTFN_ID DESC";

        SQLQuery query = getSession().createSQLQuery(queryString);
        query.addSynchronizedQuerySpace(AUDIT_EVS_ALL);
        query.addSynchronizedQuerySpace(NOTIFICATIONS_SUMMARY);
        setNamedParameters(query, orgId, filters, startDate, endDate, sudoCompanyId);
        // Declares every export column, so all export variants map onto ExportRowImpl with the
        // same types.
        addCommonExportScalars(query);
        query.setFirstResult(index);
        query.setMaxResults(pageSize);

        return query;
    }

    /**
     * Works by text replacement only; the matching parameter values are bound later by
     * setNamedParameters from the same array.
     */
    private String addCustomFilters(String query, String[] filters) {
		// A null array removes the placeholder, leaving no filter clause and no filter parameters.
		if (filters == null) return query.replace(CUSTOM_FILTER, "");
		String filter = "";
		// Array positions correspond to FilterColumn ordinals. Entries at other positions are
		// ignored, and an array shorter than an ordinal skips that filter. For example, if only
		// the EVENT_DOMAIN entry is non-empty, :filter becomes the domain clause alone.
		for (int i = 0; i < filters.length; i++) {
			// Entries that StringUtility.isEmptyString reports as empty add no clause, so their
			// parameter name never reaches the SQL.
			if (i == LiveNotificationsReportDTO.FilterColumn.EVENT_DOMAIN.ordinal() && !StringUtility.isEmptyString(filters[i])) {
				filter += CUSTOM_FILTER_EVENT_DOMAIN_SQL;
			} else if (i == LiveNotificationsReportDTO.FilterColumn.DEVICE_TYPE.ordinal() && !StringUtility.isEmptyString(filters[i])) {
				filter += CUSTOM_FILTER_DEVICE_TYPE_SQL;
			} else if (i == LiveNotificationsReportDTO.FilterColumn.NOTIFICATION_ID.ordinal() && !StringUtility.isEmptyString(filters[i])) {
				filter += CUSTOM_FILTER_NOTIFICATION_ID_SQL;
			}
		}
		// Every occurrence of the placeholder is replaced, though each query string here contains
		// it once.
		return query.replace(CUSTOM_FILTER,filter);
	}

    private String addOrgFilters(String query, long orgId, boolean isMSP)
    {
        // orgId zero removes the org clause entirely, so rows from every organisation match. isMSP
        // is then ignored and :sudoOrgId never appears.
        if (orgId != 0)
        {
            return query.replace(MSP_CLAUSE, isMSP ? MSP_FILTER_SQL : NONMSP_FILTER_SQL);
        }
        else
        {
            return query.replace(MSP_CLAUSE, "");
        }
    }

    private void setNamedParameters(SQLQuery query, long orgId, String[] filters, Date startDate, Date endDate,
            long sudoCompanyId)
    {
        // Iterates over the names present in the final SQL, so parameters for removed clauses are
        // never bound and filters is read only when a filter clause added its name. A name outside
        // this set stays unbound, and Hibernate fails when the query runs.
        for (String parameter : query.getNamedParameters())
        {
            if ("startDate".equals(parameter))
            {
                // Both dates are bound through TimestampUTCUserType, the same type used to read
                // the timestamp columns.
                query.setParameter("startDate", startDate, new CustomType(new TimestampUTCUserType()));
            }
            else if ("endDate".equals(parameter))
            {
                query.setParameter("endDate", endDate, new CustomType(new TimestampUTCUserType()));
            }
            else if ("active".equals(parameter))
            {
                query.setParameter("active", EventStatus.ACTIVE.toString());
            }
            else if ("domainId".equals(parameter))
            {
                // Long.valueOf throws NumberFormatException when the domain entry is not numeric
                // text.
                query.setParameter("domainId", Long.valueOf(filters[LiveNotificationsReportDTO.FilterColumn.EVENT_DOMAIN.ordinal()]));
            }
            else if ("deviceType".equals(parameter))
            {
                query.setParameter("deviceType", filters[LiveNotificationsReportDTO.FilterColumn.DEVICE_TYPE.ordinal()]);
            }
            else if ("notificationId".equals(parameter))
            {
                query.setParameter("notificationId", filters[LiveNotificationsReportDTO.FilterColumn.NOTIFICATION_ID.ordinal()]);
            }
            else if ("orgId".equals(parameter))
            {
                query.setParameter("orgId", Long.valueOf(orgId));
            }
            else if ("sudoOrgId".equals(parameter))
            {
                // Present only when orgId was non-zero and isMSP true, because only MSP_FILTER_SQL
                // introduces this name.
                query.setParameter("sudoOrgId", Long.valueOf(sudoCompanyId));
            }
            else if ("creationType".equals(parameter))
            {
                query.setParameter("creationType", TelviRoAuditEventType.LIVE_NOTIFICATION_CREATED.toString());
            }
            else if ("injectType".equals(parameter))
            {
                query.setParameter("injectType", TelviRoAuditEventType.NOTIFICATION_RESPONSE_INJECTED.toString());
            }
            else if ("delinkedType".equals(parameter))
            {
                query.setParameter("delinkedType", TelviRoAuditEventType.LIVE_NOTIFICATION_DELINKED.toString());
            }
            else if ("createSubscriptionType".equals(parameter))
            {
                // Used by the subscription subqueries in every export string.
                query.setParameter("createSubscriptionType", TelviRoAuditEventType.CREATE_SUBSCRIPTION.toString());
            }
            else if ("deliveredType".equals(parameter))
            {
                // setParameterList expands the state's included values, converted to strings, into
                // an IN list.
                query.setParameterList("deliveredType", StringUtility.asStringList(LiveNotificationReportState.DELIVERED.getIncluded()));
            }
            else if ("responseType".equals(parameter))
            {
                query.setParameterList("responseType", StringUtility.asStringList(LiveNotificationReportState.RESPONDED.getIncluded()));
            }
            else if ("failedType".equals(parameter))
            {
                query.setParameterList("failedType", StringUtility.asStringList(LiveNotificationReportState.FAILURE.getIncluded()));
            }
        }
    }

    /**
     * Declares the columns shared by every report select list. A column missing from the query
     * text would fail when the declared alias is looked up.
     */
    private void addCommonReportScalars(SQLQuery query)
    {
        query.addScalar("companyName", StandardBasicTypes.STRING);
        query.addScalar("notificationId", StandardBasicTypes.LONG);
        query.addScalar("eventId", StandardBasicTypes.LONG);
        query.addScalar("eventDomain", StandardBasicTypes.STRING);
        query.addScalar("userName", StandardBasicTypes.STRING);
        query.addScalar("deviceName", StandardBasicTypes.STRING);
        query.addScalar("deviceType", new CustomType(new DeviceTypeUserType()));
    }

    /**
     * Declares every column in the export select lists, including the null-literal ones, so each
     * export row fills the same ExportRowImpl properties.
     */
    private void addCommonExportScalars(SQLQuery query)
    {
        query.addScalar("companyName", StandardBasicTypes.STRING);
        query.addScalar("notificationId", StandardBasicTypes.LONG);
        query.addScalar("eventId", StandardBasicTypes.LONG);
        query.addScalar("eventDomain", StandardBasicTypes.STRING);
        query.addScalar("userName", StandardBasicTypes.STRING);
        query.addScalar("deviceName", StandardBasicTypes.STRING);
        query.addScalar("deviceType", new CustomType(new DeviceTypeUserType()));
        query.addScalar("incidentId", StandardBasicTypes.STRING);
        query.addScalar("companyName", StandardBasicTypes.STRING);
        query.addScalar("firstName", StandardBasicTypes.STRING);
        query.addScalar("lastName", StandardBasicTypes.STRING);
        query.addScalar("targetName", StandardBasicTypes.STRING);
        query.addScalar("sender", StandardBasicTypes.STRING);
        // The export timestamps are read through TimestampUTCUserType, matching how the date
        // parameters are bound.
        query.addScalar("creationDate", new CustomType(new TimestampUTCUserType()));
        query.addScalar("deliveredTime", new CustomType(new TimestampUTCUserType()));
        query.addScalar("response", StandardBasicTypes.STRING);
        query.addScalar("respondedTime", new CustomType(new TimestampUTCUserType()));
        query.addScalar("subscriptionName", StandardBasicTypes.STRING);
        query.addScalar("subscriptionDomain", StandardBasicTypes.STRING);
        query.addScalar("tokens", StandardBasicTypes.STRING);
        query.addScalar("status", StandardBasicTypes.STRING);
    }

    /**
     * Rewrites database-specific parts of the SQL text and must run before the query is created.
     */
    private String processCustomDBFunctions(String sqlStr)
    {
        // Looked up on every call, from the current session factory.
        TelviRoSupportedDBMS dbType = TelviRoSupportedDBMS.getDBType(getSessionFactory());

        if (dbType.equals(TelviRoSupportedDBMS.ORACLE))
        {
            // Casting UTC now and the creation time to DATE and subtracting them gives a plain
            // number of days. Scaling it by 86400 gives the seconds elapsed. For 90 seconds, the
            // difference is 90/86400 days, and times 86400 is 90. TRUNC drops the
            // fraction so the value fits the LONG scalar.
            sqlStr = sqlStr.replace(":calculateElapsedTime",
                    // get difference of two DATE columns
                    " TRUNC((CAST(sys_extract_utc(current_timestamp) AS DATE) - CAST(ns.min_when_created AS DATE))*24*60*60) ");
        }
        else if (dbType.equals(TelviRoSupportedDBMS.SQLSERVER))
        {
            // SQL Server concatenates strings with +, not ||. The replace changes every || in the
            // text, including each userName expression.
            sqlStr = sqlStr.replace("||", "+");
            // For example, a row created at 10:00:00 with the UTC clock at 10:01:30 yields 90.
            sqlStr = sqlStr.replace(":calculateElapsedTime",
                    // DATEDIFF(unit, start, end) is end - start
                    " DATEDIFF(s, ns.min_when_created, getutcdate())");
        }
        else if (dbType.equals(TelviRoSupportedDBMS.DB2))
        {
            // CURRENT_TIMESTAMP - CURRENT_TIMEZONE gives the current UTC time. Subtracting the
            // creation time gives a duration, and TIMESTAMPDIFF with interval 2 turns it into
            // seconds.
            sqlStr = sqlStr.replace(":calculateElapsedTime",
                    // TIMESTAMPDIFF(unit, date1 - date2 as string) is date1 - date2
                    " TIMESTAMPDIFF(2, CURRENT_TIMESTAMP - CURRENT_TIMEZONE - ns.MIN_WHEN_CREATED) ");
        }
        else
        {
            // Reached by any other database type and aborts building the report or export query.
            throw new IllegalArgumentException("Unsupported database "+dbType);
        }
        // For query text without the elapsed placeholder, only the SQL Server || rewrite changes
        // anything.
        return sqlStr;
    }
}

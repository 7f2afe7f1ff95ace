/*
 * Builds HTTP report-status callbacks from audit rows newer than a caller-supplied insert order,
 * and records how many callbacks each event has had. retrieveReportStatus runs one native query,
 * ordered by insert order, that unions event-level, device delivery/response and browser response
 * audit rows. It keeps only rows that have a callback URL and are still under their organisation's
 * callback limit. Each row goes to three DTO builders, and each one adds a DTO only for its own
 * audit types. The rows also carry the event's callback-flagged properties, which are fetched once
 * per message panel and once per event within a call. The two insert-order lookups and
 * updateNumOfCallbacksSent read and replace the marker and counter state that this query filters
 * on.
 */
package com.quabelor.reb.services.report;

import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.dao.ResourceDAO;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.reb.client.properties.PropertyBaseType;
import com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryStatusConstant;
import com.quabelor.webservices.HttpDeliveryStatusDTO;
import com.quabelor.webservices.HttpEventStatusDTO;
import com.quabelor.webservices.HttpReportStatusDTO;
import com.quabelor.webservices.HttpResponseStatusDTO;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.type.CustomType;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class ReportStatusDAO extends HibernateDaoSupport {
	private static final Logger logger = Logger.getLogger(ReportStatusDAO.class);

    /**
     * Event-level audit types, used in two places: to build the first branch of
     * REPORT_STATUS_QUERY and to decide in addHttpEventStatusDTO whether a row yields an event
     * status DTO.
     */
    public static final Collection<TelviRoAuditEventType> EVENT_AUDIT_EVENT_TYPES = Arrays.asList(new TelviRoAuditEventType[] {
            TelviRoAuditEventType.EVENT_CREATED,
            TelviRoAuditEventType.EVENT_RESUMED,
            TelviRoAuditEventType.EVENT_SUSPENDED,
            TelviRoAuditEventType.EVENT_TERMINATED,
            TelviRoAuditEventType.EVENT_TERMINATED_WITH_ERR});

    private ResourceDAO resourceDAO;

    /**
     * Assigned exactly once, in the static initializer below, after the three type clauses it
     * embeds have been built.
     */
    private static String REPORT_STATUS_QUERY;
    /**
     * Highest insert order among audit rows that a REPORT_STATUS audit row points to through its
     * param_4 column, which is an audit event id; yields null when no REPORT_STATUS rows exist,
     * because MAX over no rows is NULL.
     */
    private static final String LAST_DELIVERED_INSERT_ORDER_QUERY;
    private static final String MAX_INSERT_ORDER_QUERY = "SELECT MAX(insert_order) AS max_insert_order FROM AUDIT_EVS_ALL";
    /**
     * HQL against the EventReportStatus entity, not native SQL, so the bound list takes entity
     * event ids.
     */
    private static final String DELETE_CALLBACK_SENT_QUERY = "DELETE EventReportStatus ecs WHERE ecs.eventId IN (:eventIds)";

    static {
        // Delivery, failure and response types together form the filter for the device-joined
        // second branch of the union.
        List<TelviRoAuditEventType> relevantList = new ArrayList<TelviRoAuditEventType>();
    	relevantList.addAll(PersonDeliveryStatusConstant.DELIVERED_AUDIT_EVENT_TYPES);
    	relevantList.addAll(PersonDeliveryStatusConstant.FAILED_AUDIT_EVENT_TYPES);
    	relevantList.addAll(PersonDeliveryStatusConstant.RESPONDED_AUDIT_EVENT_TYPES);
        // Each clause quotes enum names, e.g. the first two event types give "ae.ap_audit_ev_type
        // in ('EVENT_CREATED','EVENT_RESUMED') "; the trailing space keeps the following UNION or
        // ") r" apart from the closing parenthesis.
        StringBuilder deliveryResponseAuditTypeClause = new StringBuilder("ae.ap_audit_ev_type in (");
        int len = relevantList.size();
        for (int i = 0; i < len; ++i) {
            TelviRoAuditEventType eventType = relevantList.get(i);
            if (i > 0) {
                deliveryResponseAuditTypeClause.append(",");
            }
            deliveryResponseAuditTypeClause.append("'" + eventType.name() + "'");
        }
        deliveryResponseAuditTypeClause.append(") ");

    	// Response types alone filter the third, browser branch, where a person answered directly
    	// and not through a device.
    	relevantList = new ArrayList<TelviRoAuditEventType>();
    	relevantList.addAll(PersonDeliveryStatusConstant.RESPONDED_AUDIT_EVENT_TYPES);
        StringBuilder responseAuditTypeClause = new StringBuilder("ae.ap_audit_ev_type in (");
        len = relevantList.size();
        for (int i = 0; i < len; ++i) {
            TelviRoAuditEventType eventType = relevantList.get(i);
            if (i > 0) {
                responseAuditTypeClause.append(",");
            }
            responseAuditTypeClause.append("'" + eventType.name() + "'");
        }
        responseAuditTypeClause.append(") ");

    	// Copied into a fresh list so the loop can index it, as the two loops above do.
    	relevantList = new ArrayList<TelviRoAuditEventType>();
    	relevantList.addAll(ReportStatusDAO.EVENT_AUDIT_EVENT_TYPES);
        StringBuilder eventAuditTypesClause = new StringBuilder("ae.ap_audit_ev_type in (");
        len = relevantList.size();
        for (int i = 0; i < len; ++i) {
            TelviRoAuditEventType eventType = relevantList.get(i);
            if (i > 0) {
                eventAuditTypesClause.append(",");
            }
            eventAuditTypesClause.append("'" + eventType.name() + "'");
        }
        eventAuditTypesClause.append(") ");

        // The three UNION branches return the same 16 columns and fill with typed nulls any column
        // they lack. The outer query adds the source notification id, organisation throttle
        // settings, the sent count and the message panel. A row passes the throttle test, for
        // example, when the org has rs_callback_throttle 'N', or has no EVS_REPORTSTATUS row yet,
        // or has 'Y' with limit 3 and 2 sent; with 3 sent it is dropped. Callback field names are
        // compared in lower case, so stored field names must be lower case to match.
        REPORT_STATUS_QUERY =
        		"SELECT r.audit_ev_id, r.ev_id, r.ap_audit_ev_type, r.creation_date, (SELECT MIN(n.ntfn_id) FROM ntfn n WHERE n.ev_id = r.ev_id AND n.cat = 'SOURCE') AS source_ntfn_id, r.ntfn_id, " +
        		"r.eventstatus_callbackurl, r.deliverystatus_callbackurl, r.responsestatus_callbackurl, r.response, r.device_name, r.person_target_name, " +
        		"r.event_creation_date, r.event_status, r.last_action_user, r.insert_order, o.num_rs_callback AS max_num_callbacks, " +
                "o.rs_callback_throttle AS is_throttle, ecs.num_callbacks_sent, o.org_id, e.message_panel_id FROM ( " +
        		"SELECT DISTINCT ae.audit_ev_id, " +
        				        "ae.ev_id, " +
                                "ae.ap_audit_ev_type, " +
                                "ae.creation_date, " +
                                "cast(null as integer) as ntfn_id, " +
                               "(SELECT cv.value " +
                                "FROM COMM_VALUES cv " +
                                "INNER JOIN COMM_FLDS cf ON cf.comm_fld_id = cv.comm_fld_id " +
                                "INNER JOIN COMM c ON c.comm_id = cf.comm_id " +
                                "WHERE c.comm_ev_id = ae.ev_id " +
                                "AND cf.name = '" + "eventStatusCallbackUrl".toLowerCase() + "') as eventstatus_callbackurl, " +
                                "null as deliverystatus_callbackurl, " +
                                "null as responsestatus_callbackurl, " +
                                "null as response, " +
                                "null as device_name, " +
                                "null as person_target_name, " +
                                "ae.proc_date as event_creation_date, " +
                                "ae.param_1 as event_status, " +
                                "ae.param_2 as last_action_user, " +
                                "ae.insert_order as insert_order " +
                "FROM AUDIT_EVS_ALL ae " +
                "WHERE ae.insert_order > :lastInsertOrder " +
                "AND " + eventAuditTypesClause.toString() +
                "UNION " +
                "SELECT DISTINCT ae.audit_ev_id, " +
                                "ae.ev_id, " +
                                "ae.ap_audit_ev_type, " +
                                "ae.creation_date, " +
                                "ae.ntfn_id, " +
                                "null as eventstatus_callbackurl, " +
                                "(SELECT cv.value " +
                                " FROM COMM_VALUES cv " +
                                " INNER JOIN COMM_FLDS cf ON cf.comm_fld_id = cv.comm_fld_id " +
                                " INNER JOIN COMM c ON c.comm_id = cf.comm_id " +
                                " WHERE c.comm_ev_id = ae.ev_id " +
                                " AND cf.name = '" + "deliveryStatusCallbackUrl".toLowerCase() + "') as deliverystatus_callbackurl, " +
                                "(SELECT cv.value " +
                                " FROM COMM_VALUES cv " +
                                " INNER JOIN COMM_FLDS cf ON cf.comm_fld_id = cv.comm_fld_id " +
                                " INNER JOIN COMM c ON c.comm_id = cf.comm_id " +
                                " WHERE c.comm_ev_id = ae.ev_id " +
                                " AND cf.name = '" + "responseStatusCallbackUrl".toLowerCase() + "') as responsestatus_callbackurl, " +
                                "ae.response as response, " +
                                "odn.name as device_name, " +
                                "r1.target_name as person_target_name, " +
                                "cast(null as timestamp) as event_creation_date, " +
                                "null as event_status, " +
                                "null as last_action_user, " +
                                "ae.insert_order as insert_order " +
                "FROM AUDIT_EVS_ALL ae " +
                "INNER JOIN DVC d ON d.dvc_id = ae.dvc_id " +
                "INNER JOIN RECIPIENTS r ON r.recipient_id = d.dvc_id " +
                "INNER JOIN ORG_DVC_NAMES odn ON odn.org_dvc_name_id = r.org_dvc_name_id " +
                "INNER JOIN RECIPIENTS r1 ON r1.recipient_id = ae.person_id " +
                "WHERE ae.insert_order > :lastInsertOrder " +
                "AND " + deliveryResponseAuditTypeClause.toString() +
                "UNION " +
                "SELECT DISTINCT ae.audit_ev_id, " +
                				"ae.ev_id, " +
                				"ae.ap_audit_ev_type, " +
                				"ae.creation_date, " +
                				"ae.ntfn_id, " +
                                "null as eventstatus_callbackurl, " +
                				"null as deliverystatus_callbackurl, " +
                                "(SELECT cv.value " +
                                " FROM COMM_VALUES cv " +
                                " INNER JOIN COMM_FLDS cf ON cf.comm_fld_id = cv.comm_fld_id " +
                                " INNER JOIN COMM c ON c.comm_id = cf.comm_id " +
                                " WHERE c.comm_ev_id = ae.ev_id " +
                                " AND cf.name = '" + "responseStatusCallbackUrl".toLowerCase() + "') as responsestatus_callbackurl, " +
                                "ae.response as response, " +
                                "'Browser' as device_name, " +
                                "r1.target_name as person_target_name, " +
                                "cast(null as timestamp) as event_creation_date, " +
                                "null as event_status, " +
                                "null as last_action_user, " +
                                "ae.insert_order as insert_order " +
                "FROM AUDIT_EVS_ALL ae " +
                "INNER JOIN RECIPIENTS r1 ON r1.recipient_id = ae.person_id " +
                "WHERE ae.insert_order > :lastInsertOrder " +
                "AND ae.person_id = ae.dvc_id " +
                "AND " + responseAuditTypeClause.toString() + ") r " +
                "INNER JOIN EVS e ON e.ev_id = r.ev_id " +
                "INNER JOIN ORGS o ON o.org_id = e.company_id " +
                "LEFT JOIN EVS_REPORTSTATUS ecs ON ecs.ev_id = r.ev_id " +
                "WHERE (r.eventstatus_callbackurl IS NOT NULL OR r.deliverystatus_callbackurl IS NOT NULL OR r.responsestatus_callbackurl IS NOT NULL) " +
                "AND (o.rs_callback_throttle = 'N' OR ecs.num_callbacks_sent IS NULL OR (o.rs_callback_throttle = 'Y' AND ecs.num_callbacks_sent < o.num_rs_callback)) " +
                "ORDER BY r.insert_order ASC";

        // Joins the audit table to itself so that MAX is taken over the referenced rows' insert
        // orders, not over the REPORT_STATUS rows themselves.
        LAST_DELIVERED_INSERT_ORDER_QUERY =
				"SELECT MAX(ae2.insert_order) AS max_insert_order " +
				"FROM AUDIT_EVS_ALL ae " +
				"INNER JOIN AUDIT_EVS_ALL ae2 ON ae.param_4 = ae2.audit_ev_id " +
				"WHERE ae.ap_audit_ev_type = '" + TelviRoAuditEventType.REPORT_STATUS.name() + "'";
    }

    /**
     * Ordinals are positions in each result row, which follow the addScalar order in
     * retrieveReportStatus; reordering, inserting or removing a constant without matching that
     * order shifts every lookup.
     */
    private enum ReportStatusQueryIdx {
        AUDIT_EV_ID,
        EVENT_ID,
        AP_AUDIT_EVENT_TYPE,
        CREATION_DATE,
        SOURCE_NOTIFICATION_ID,
        NOTIFICATION_ID,
        EVENT_STATUS_CALLBACK_URL,
        DELIVERY_STATUS_CALLBACK_URL,
        RESPONSE_STATUS_CALLBACK_URL,
        RESPONSE,
        DEVICE_NAME,
        PERSON_TARGET_NAME,
        EVENT_CREATION_DATE,
        EVENT_STATUS,
        LAST_ACTION_USER,
        INSERT_ORDER,
        MAX_NUM_CALLBACKS,
        IS_THROTTLE,
        NUM_CALLBACKS_SENT,
        ORG_ID,
        MESSAGE_PANEL_ID
    }

    /**
     * maxResults caps query rows, not DTOs: a row can produce a DTO from each builder whose type
     * set and callback URL column both match, or none at all.
     */
    public List<HttpReportStatusDTO> retrieveReportStatus(long lastInsertOrder, int maxResults) {
        List<HttpReportStatusDTO> dtoList = new ArrayList<HttpReportStatusDTO>();

        // retrieve the relevant report statuses which are eligible for notification plus other related info required
        SQLQuery q = getSession().createSQLQuery(REPORT_STATUS_QUERY);
        // Because the query sorts by insert_order ascending, a capped batch always holds the
        // oldest pending rows after lastInsertOrder.
        q.setMaxResults(maxResults);
        q.setParameter("lastInsertOrder", lastInsertOrder);
        // Declaring every scalar fixes both the Java type and the array position of each column;
        // these calls must stay in ReportStatusQueryIdx order.
        q.addScalar("audit_ev_id", StandardBasicTypes.LONG);
        q.addScalar("ev_id", StandardBasicTypes.LONG);
        q.addScalar("ap_audit_ev_type", StandardBasicTypes.STRING);
        q.addScalar("creation_date", new CustomType(new TimestampUTCUserType()));
        q.addScalar("source_ntfn_id", StandardBasicTypes.LONG);
        q.addScalar("ntfn_id", StandardBasicTypes.LONG);
        q.addScalar("eventstatus_callbackurl", StandardBasicTypes.STRING);
        q.addScalar("deliverystatus_callbackurl", StandardBasicTypes.STRING);
        q.addScalar("responsestatus_callbackurl", StandardBasicTypes.STRING);
        q.addScalar("response", StandardBasicTypes.STRING);
        q.addScalar("device_name", StandardBasicTypes.STRING);
        q.addScalar("person_target_name", StandardBasicTypes.STRING);
        q.addScalar("event_creation_date", new CustomType(new TimestampUTCUserType()));
        q.addScalar("event_status", StandardBasicTypes.STRING);
        q.addScalar("last_action_user", StandardBasicTypes.STRING);
        q.addScalar("insert_order", StandardBasicTypes.LONG);
        q.addScalar("max_num_callbacks", StandardBasicTypes.LONG);
        // YES_NO turns the org's 'Y'/'N' throttle flag into a Boolean, which the builders cast
        // directly.
        q.addScalar("is_throttle", StandardBasicTypes.YES_NO);
        q.addScalar("num_callbacks_sent", StandardBasicTypes.LONG);
        q.addScalar("org_id", StandardBasicTypes.LONG);
        q.addScalar("message_panel_id", StandardBasicTypes.LONG);
        List<Object[]> results = q.list();

        // Both maps live only for this call: panel properties are keyed by message panel id and
        // resolved event properties by event id, so several audit rows for one event or panel cost
        // one lookup each.
        Map<Long, List<Object[]>> propertiesToBeIncludedMap = new HashMap<Long, List<Object[]>>();
        Map<Long, List<Map<String, Object>>> eventPropertiesCache = new HashMap<Long, List<Map<String, Object>>>();
        for (Object[] row : results) {
        	if (row != null) {
				List<Map<String, Object>> eventProperties = null;
        		Long eventId = (Long) row[ReportStatusQueryIdx.EVENT_ID.ordinal()];
        		// A cache hit skips both the panel query and the per-event value query; the cached
        		// list is shared by every DTO of that event.
        		if (eventPropertiesCache.containsKey(eventId)) {
        			eventProperties = eventPropertiesCache.get(eventId);
        		} else {
    				List<Object[]> propertiesToBeIncluded = null;
                    Long messagePanelId = (Long) row[ReportStatusQueryIdx.MESSAGE_PANEL_ID.ordinal()];
    				if (propertiesToBeIncludedMap.containsKey(messagePanelId)) {
    					propertiesToBeIncluded = propertiesToBeIncludedMap.get(messagePanelId);
    				} else {
    					// get all the properties of the message panel that are flagged to be included in callback messages
    					SQLQuery includeInCallbacksQuery = getSession().createSQLQuery(INCLUDE_IN_CALLBACKS_PROPERTIES_QUERY);
    					includeInCallbacksQuery.setParameter("messagePanelId", messagePanelId, StandardBasicTypes.LONG);
    					includeInCallbacksQuery.addScalar("name", StandardBasicTypes.STRING);
    					includeInCallbacksQuery.addScalar("base_type", StandardBasicTypes.INTEGER);
    					propertiesToBeIncluded = includeInCallbacksQuery.list();
    					// Stored even when empty, so a panel with no flagged properties is not
    					// queried again in this call.
    					propertiesToBeIncludedMap.put(messagePanelId, propertiesToBeIncluded);
    				}
    				eventProperties = getEventProperties(eventId, propertiesToBeIncluded);
    				eventPropertiesCache.put(eventId, eventProperties);
    			}

        		// All three builders see every row; each filters on its own type set and URL
        		// column, so their order only sets the order of DTOs within a row.
        		addHttpEventStatusDTO(row, dtoList, eventProperties);
                addHttpDeliveryStatusDTO(row, dtoList, eventProperties);
            	addHttpResponseStatusDTO(row, dtoList, eventProperties);
        	}
        }

        return dtoList;
    }

    private void addHttpEventStatusDTO(Object[] row, List<HttpReportStatusDTO> dtoList, List<Map<String, Object>> eventProperties) {
    	if (row != null) {
            String auditEventTypeStr = (String) row[ReportStatusQueryIdx.AP_AUDIT_EVENT_TYPE.ordinal()];
            // The query only selects type names built from this enum's names, so valueOf resolves
            // every name it receives.
            TelviRoAuditEventType auditEventType = TelviRoAuditEventType.valueOf(auditEventTypeStr);
            String callbackUrl = (String) row[ReportStatusQueryIdx.EVENT_STATUS_CALLBACK_URL.ordinal()];
            if (EVENT_AUDIT_EVENT_TYPES.contains(auditEventType) && callbackUrl != null) {
            	// add event status dto
            	Long auditEventId = (Long) row[ReportStatusQueryIdx.AUDIT_EV_ID.ordinal()];
            	Long eventId = (Long) row[ReportStatusQueryIdx.EVENT_ID.ordinal()];
            	Long maxNumCallbacks = (Long) row[ReportStatusQueryIdx.MAX_NUM_CALLBACKS.ordinal()];
            	Long numOfCallbacksSent = (Long) row[ReportStatusQueryIdx.NUM_CALLBACKS_SENT.ordinal()];
            	Boolean isThrottle = (Boolean) row[ReportStatusQueryIdx.IS_THROTTLE.ordinal()];
            	Long sourceNotificationId = (Long) row[ReportStatusQueryIdx.SOURCE_NOTIFICATION_ID.ordinal()];
            	Timestamp auditCreationDate = (Timestamp) row[ReportStatusQueryIdx.CREATION_DATE.ordinal()];
            	Timestamp eventCreationDate = (Timestamp) row[ReportStatusQueryIdx.EVENT_CREATION_DATE.ordinal()];
            	String lastActionUser = (String) row[ReportStatusQueryIdx.LAST_ACTION_USER.ordinal()];
            	Long insertOrder = (Long) row[ReportStatusQueryIdx.INSERT_ORDER.ordinal()];
            	Long orgId = (Long) row[ReportStatusQueryIdx.ORG_ID.ordinal()];
            	String eventStatus = (String) row[ReportStatusQueryIdx.EVENT_STATUS.ordinal()];
            	// Status text comes from the audit row's param_1 and is sent lower-cased; null
            	// stays null.
            	if (eventStatus != null) {
            		eventStatus = eventStatus.toLowerCase();
            	}

            	// For EVENT_CREATED the reported date is the event's processing date (proc_date);
            	// for resume, suspend and terminate events it is the audit row's own creation
            	// date.
            	HttpEventStatusDTO dto = new HttpEventStatusDTO(auditEventId, eventId, sourceNotificationId, callbackUrl,
            			auditEventType == TelviRoAuditEventType.EVENT_CREATED ? eventCreationDate : auditCreationDate,
            			eventStatus, lastActionUser, orgId);
            	// The audit timestamp is always kept separately in milliseconds, even when the
            	// reported date above is the event creation date.
            	dto.setAuditDateInMillis(auditCreationDate.getTime());
            	dto.setMaxNumOfCallbacks(maxNumCallbacks);
            	dto.setNumOfCallbacksSent(numOfCallbacksSent);
            	dto.setIsThrottle(isThrottle);
            	dto.setInsertOrder(insertOrder);
            	dto.setEventProperties(eventProperties);

            	if (dtoList != null) {
	            	dtoList.add(dto);
            	}
            }
    	}
    }

    private void addHttpDeliveryStatusDTO(Object[] row, List<HttpReportStatusDTO> dtoList, List<Map<String, Object>> eventProperties) {
    	if (row != null) {
            String auditEventTypeStr = (String) row[ReportStatusQueryIdx.AP_AUDIT_EVENT_TYPE.ordinal()];
            TelviRoAuditEventType auditEventType = TelviRoAuditEventType.valueOf(auditEventTypeStr);
            String callbackUrl = (String) row[ReportStatusQueryIdx.DELIVERY_STATUS_CALLBACK_URL.ordinal()];
            // Only delivered or failed types with a delivery callback URL qualify; response rows
            // carry a delivery URL too, but are handled by addHttpResponseStatusDTO.
            if ((PersonDeliveryStatusConstant.DELIVERED_AUDIT_EVENT_TYPES.contains(auditEventType)
            		|| PersonDeliveryStatusConstant.FAILED_AUDIT_EVENT_TYPES.contains(auditEventType))
            		&& callbackUrl != null) {
            	// add delivered or failed status dto
            	Long auditEventId = (Long) row[ReportStatusQueryIdx.AUDIT_EV_ID.ordinal()];
            	Long eventId = (Long) row[ReportStatusQueryIdx.EVENT_ID.ordinal()];
            	Long maxNumCallbacks = (Long) row[ReportStatusQueryIdx.MAX_NUM_CALLBACKS.ordinal()];
            	Long numOfCallbacksSent = (Long) row[ReportStatusQueryIdx.NUM_CALLBACKS_SENT.ordinal()];
            	Boolean isThrottle = (Boolean) row[ReportStatusQueryIdx.IS_THROTTLE.ordinal()];
            	Long sourceNotificationId = (Long) row[ReportStatusQueryIdx.SOURCE_NOTIFICATION_ID.ordinal()];
            	Long notificationId = (Long) row[ReportStatusQueryIdx.NOTIFICATION_ID.ordinal()];
            	Timestamp ts = (Timestamp) row[ReportStatusQueryIdx.CREATION_DATE.ordinal()];
            	String recipient = (String) row[ReportStatusQueryIdx.PERSON_TARGET_NAME.ordinal()];
            	Long insertOrder = (Long) row[ReportStatusQueryIdx.INSERT_ORDER.ordinal()];
            	Long orgId = (Long) row[ReportStatusQueryIdx.ORG_ID.ordinal()];

            	String deviceName = (String) row[ReportStatusQueryIdx.DEVICE_NAME.ordinal()];
            	// The device name is sent as an empty string whenever StringUtility.isEmptyString
            	// reports it empty.
            	if (StringUtility.isEmptyString(deviceName)) {
            		deviceName = "";
            	}

            	// Translates the audit type into the delivery status text that
            	// PERSON_DELIVERY_STATUS_MAP holds for it; the check above limits the types to
            	// delivered and failed.
            	String deliveryStatus = PersonDeliveryStatusConstant.PERSON_DELIVERY_STATUS_MAP.get(auditEventType).getStatus();
            	HttpDeliveryStatusDTO dto = new HttpDeliveryStatusDTO(auditEventId, eventId, notificationId, callbackUrl,
            			ts, recipient, deviceName, deliveryStatus);
            	dto.setMaxNumOfCallbacks(maxNumCallbacks);
            	dto.setNumOfCallbacksSent(numOfCallbacksSent);
            	dto.setIsThrottle(isThrottle);
            	dto.setSourceNotificationId(sourceNotificationId);
            	dto.setInsertOrder(insertOrder);
            	dto.setOrgId(orgId);
            	dto.setEventProperties(eventProperties);

            	if (dtoList != null) {
            		dtoList.add(dto);
            	}
            }
    	}
    }

    private void addHttpResponseStatusDTO(Object[] row, List<HttpReportStatusDTO> dtoList, List<Map<String, Object>> eventProperties) {
    	if (row != null) {
            String auditEventTypeStr = (String) row[ReportStatusQueryIdx.AP_AUDIT_EVENT_TYPE.ordinal()];
            TelviRoAuditEventType auditEventType = TelviRoAuditEventType.valueOf(auditEventTypeStr);
            String callbackUrl = (String) row[ReportStatusQueryIdx.RESPONSE_STATUS_CALLBACK_URL.ordinal()];
            // Applies to rows from both the device branch and the browser branch; in the latter
            // the device name is the literal 'Browser'.
            if (PersonDeliveryStatusConstant.RESPONDED_AUDIT_EVENT_TYPES.contains(auditEventType) && callbackUrl != null) {
            	// add response status dto
            	Long auditEventId = (Long) row[ReportStatusQueryIdx.AUDIT_EV_ID.ordinal()];
            	Long eventId = (Long) row[ReportStatusQueryIdx.EVENT_ID.ordinal()];
            	Long maxNumCallbacks = (Long) row[ReportStatusQueryIdx.MAX_NUM_CALLBACKS.ordinal()];
            	Long numOfCallbacksSent = (Long) row[ReportStatusQueryIdx.NUM_CALLBACKS_SENT.ordinal()];
            	Boolean isThrottle = (Boolean) row[ReportStatusQueryIdx.IS_THROTTLE.ordinal()];
            	Long sourceNotificationId = (Long) row[ReportStatusQueryIdx.SOURCE_NOTIFICATION_ID.ordinal()];
            	Long notificationId = (Long) row[ReportStatusQueryIdx.NOTIFICATION_ID.ordinal()];
            	Timestamp ts = (Timestamp) row[ReportStatusQueryIdx.CREATION_DATE.ordinal()];
            	String recipient = (String) row[ReportStatusQueryIdx.PERSON_TARGET_NAME.ordinal()];
            	String deviceName = (String) row[ReportStatusQueryIdx.DEVICE_NAME.ordinal()];
            	String response = (String) row[ReportStatusQueryIdx.RESPONSE.ordinal()];
            	Long insertOrder = (Long) row[ReportStatusQueryIdx.INSERT_ORDER.ordinal()];
            	Long orgId = (Long) row[ReportStatusQueryIdx.ORG_ID.ordinal()];

        		// Unlike the delivery DTO, the device name is passed through as the query returned
        		// it, without normalising empty values.
        		HttpResponseStatusDTO dto = new HttpResponseStatusDTO(auditEventId, eventId, notificationId, callbackUrl,
            			ts, recipient, deviceName, response);
        		dto.setMaxNumOfCallbacks(maxNumCallbacks);
            	dto.setNumOfCallbacksSent(numOfCallbacksSent);
            	dto.setIsThrottle(isThrottle);
            	dto.setSourceNotificationId(sourceNotificationId);
            	dto.setInsertOrder(insertOrder);
            	dto.setOrgId(orgId);
            	dto.setEventProperties(eventProperties);

            	if (dtoList != null) {
            		dtoList.add(dto);
            	}
            }
    	}
    }

	/**
	 * Gives the insert-order marker derived from REPORT_STATUS audit rows, or null if none exist
	 * yet.
	 */
	public Long retrieveLastDeliveredInsertOrder() {
		SQLQuery q = getSession().createSQLQuery(LAST_DELIVERED_INSERT_ORDER_QUERY);
		q.addScalar("max_insert_order", StandardBasicTypes.LONG);
		return (Long) q.uniqueResult();
	}

    /**
     * Highest insert order in the whole audit table, or null when the table is empty.
     */
    public Long retrieveMaxInsertOrder() {
        SQLQuery q = getSession().createSQLQuery(MAX_INSERT_ORDER_QUERY);
        q.addScalar("max_insert_order", StandardBasicTypes.LONG);
        return (Long) q.uniqueResult();
    }

    /**
     * Update the number of outgoing HTTP callbacks sent for the specified map of event IDs.
     *
     * @param map number of callbacks sent, keyed by event ID
     */
    public void updateNumOfCallbacksSent(Map<Long, Long> map) {
    	// A null or empty map returns without touching the database.
    	if (map != null && !map.isEmpty()) {
    		// delete all related counts
    		Set<Long> eventIds = map.keySet();
    		// All existing counts for these events are deleted first so each event ends with
    		// exactly one row holding the new total, not an added increment.
    		Query hql = getSession().createQuery(DELETE_CALLBACK_SENT_QUERY);
    		hql.setParameterList("eventIds", eventIds);
    		hql.executeUpdate();

    		// now add them back with their latest counts
    		int i = 0;
    		// The map value is the full count to store; for example an entry 42 -> 3 leaves event
    		// 42 with numCallbackSent 3.
    		for (Long eventId : eventIds) {
    			EventReportStatus ers = new EventReportStatus();
    			ers.setEventId(eventId);
    			ers.setNumCallbackSent(map.get(eventId));
    			try {
    				getHibernateTemplate().saveOrUpdate(ers);
    				// The post-increment makes the first save flush (i was 0), then the 21st, 41st
    				// and so on, flushing and clearing the session so it does not grow over large
    				// maps.
    				if (i++ % 20 == 0) {
    					getSession().flush();
    					getSession().clear();
    				}
    			} catch (Exception ex) {
    				// ignore
    				ex.getMessage();
    			}
    		}
    	}
    }

    /**
     * @param resourceDAO the resourceDAO to set
     */
    public void setResourceDAO(ResourceDAO resourceDAO) {
        this.resourceDAO = resourceDAO;
    }

    /**
     * @return the resourceDAO
     */
    public ResourceDAO getResourceDAO() {
        return resourceDAO;
    }

    /**
     * Reads every field of the event's communication whose lower-cased name starts with the
     * property prefix; the LEFT JOIN keeps fields that have no value, returning them with a null
     * value.
     */
    private static final String INCLUDE_IN_CALLBACKS_PROPERTY_VALUE_QUERY =
    		"SELECT cf.name, cv.value " +
    		"FROM comm c " +
    		"INNER JOIN comm_flds cf ON cf.comm_id = c.comm_id " +
    		"LEFT JOIN comm_values cv ON cv.comm_fld_id = cf.comm_fld_id " +
    		"WHERE c.comm_ev_id = :eventId " +
    		"AND cf.name LIKE '" + "xAppProp_".toLowerCase() + "%'";

    /**
     * DISTINCT collapses a property that several sections of the same panel flag for callbacks
     * into one name and base type pair.
     */
    private static final String INCLUDE_IN_CALLBACKS_PROPERTIES_QUERY =
    		"SELECT DISTINCT p.name, p.base_type " +
    		"FROM panel_section ps " +
    		"INNER JOIN panel_section_item psi ON psi.panel_section_id = ps.section_id " +
    		"INNER JOIN property p ON p.property_id = psi.property_id " +
    		"WHERE psi.is_include_in_callbacks = 'Y' " +
    		"AND ps.message_panel_id = :messagePanelId";

	/**
	 * Returns one single-entry map per event field that matches a flagged panel property, keyed by
	 * the panel's property name; fields with no matching property are dropped.
	 */
	private List<Map<String, Object>> getEventProperties(Long eventId, List<Object[]> propertiesToBeIncluded) {
		SQLQuery propertyValueQuery = getSession().createSQLQuery(INCLUDE_IN_CALLBACKS_PROPERTY_VALUE_QUERY);
		propertyValueQuery.setParameter("eventId", eventId);
		propertyValueQuery.addScalar("name", StandardBasicTypes.STRING);
		propertyValueQuery.addScalar("value", StandardBasicTypes.STRING);
		List<Object[]> propertyValueList = propertyValueQuery.list();
		List<Map<String, Object>> eventProperties = new ArrayList<Map<String, Object>>();
		for (Object[] propertyValue : propertyValueList) {
			// Field names carry a prefix and possibly a language suffix; the bare name is what
			// gets compared with panel property names.
			String propertyNameFromEventToken = getPropertyNameFromEventToken((String) propertyValue[0]);
			Object value = propertyValue[1];

			for (Object[] property : propertiesToBeIncluded) {
				String propertyName = (String) property[0];

				// The comparison ignores case, so field "xappprop_priority" matches panel property
				// "Priority" and the result map uses "Priority" as its key.
				if (propertyNameFromEventToken.equalsIgnoreCase(propertyName.toLowerCase())) {
					PropertyBaseType propertyType = PropertyBaseType.createFromDbValue((Integer) property[1]);
					// Conversion follows the property's base type: "true" in any case becomes
					// Boolean.TRUE and any other text FALSE, a NUMBER such as "5" becomes Long 5,
					// and a null value stays null for both. Any other type keeps its text and
					// turns null into "".
					switch (propertyType) {
						case BOOLEAN:
							if (value != null) {
								value = new Boolean((String) value);
							}
							break;
						case NUMBER:
							if (value != null) {
								// Non-numeric text makes the Long constructor throw
								// NumberFormatException, which propagates out of
								// retrieveReportStatus.
								value = new Long((String) value);
							}
							break;
						default:
							if (value == null) {
								value = "";
							}
							break;
					}
					Map<String, Object> map = new HashMap<String, Object>();
					map.put(propertyName, value);
					eventProperties.add(map);
					// Stops at the first matching property, so a field adds at most one map even
					// if two panel names differ only in case.
					break;
				}
			}
		}

		return eventProperties;
	}

	/**
	 * The longer language prefix is tested first because any token starting with it would also
	 * match the shorter prefix. Example: "xappprop_lang_title#1" gives "title" (the text between
	 * the prefix and the last '#'), "xappprop_priority" gives "priority", and any other token is
	 * returned unchanged.
	 */
	private String getPropertyNameFromEventToken(String eventToken) {
		String propertyName = eventToken;
		if (eventToken.startsWith("xAppProp_Lang_".toLowerCase())) {
			// The mixed-case literal's length equals that of its lower-cased form, so it is the
			// right offset into the lower-cased token.
			propertyName = eventToken.substring("xAppProp_Lang_".length(), eventToken.lastIndexOf("#"));
		} else if (eventToken.startsWith("xAppProp_".toLowerCase())) {
			propertyName = eventToken.substring("xAppProp_".length());
		}

		return propertyName;
	}

}

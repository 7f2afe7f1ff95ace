/*
 * Reads reporting data for one event from the audit table AUDIT_EVS_ALL and from related person,
 * device and event tables, using HQL and native SQL on the session inherited from
 * HibernateDaoSupport, and turns the result rows into client reporting objects. Most audit queries
 * share two filters: INIT_OR_CONCLUSION must be 'N', and a row is dropped when its root
 * notification's source row is a CREATE_SUBSCRIPTION audit event. The person delivery queries
 * reduce each person, or each person and device, to one row: first the lowest
 * DELIVERY_STATUS_ORDER, then the highest INSERT_ORDER. The count, page and per-status queries all
 * reuse that FROM clause. The DAO keeps no state of its own between calls, so its methods can run
 * in any order within a session.
 */
package com.quabelor.reb.services.report;

import com.mitebex.apex.audit.TelviRoAuditEvent;
import com.mitebex.apex.audit.TelviRoAuditEventType;
import com.mitebex.apex.audit.ProcessAuditEvent;
import com.mitebex.apex.audit.messages.EventTerminateMessage;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.DeviceStatus;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.foundation.utility.StringUtility;
import com.quabelor.reb.client.reporting.EventTimelineStats;
import com.quabelor.reb.client.reporting.PersonDeliveryStatsAuditData;
import com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryAuditData;
import com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryPersonDeviceData;
import com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryReportFilter;
import com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryReportSortableField;
import com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryStatus;
import com.quabelor.reb.client.reporting.eventreportcard.DeviceFailureAuditData;
import com.quabelor.reb.client.reporting.eventreportcard.DeviceTotalAuditData;
import com.quabelor.reb.client.reporting.eventreportcard.EventDeliveryDetailsAuditData;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.type.CustomType;
import org.hibernate.type.StandardBasicTypes;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * getSession() comes from HibernateDaoSupport, so a SessionFactory must be set on this DAO before
 * any method is called.
 */
public class TrackingReportDAO extends HibernateDaoSupport {
	/**
	 * HQL that loads only the status of one event; uniqueResult returns null when no EventImpl has
	 * the id.
	 */
	private final static String QUERY_EVENT_STATS="SELECT ev.status FROM EventImpl ev WHERE ev.id = :eventId";
	
	/**
	 * Obtain statistics around a certain message.
	 */
	public EventTimelineStats getRebEventTimingStats(long eventId) throws TelviRoInvalidDataException {
        //retrieve basic message information
		EventTimelineStats stats = null;
		// Runs before the audit lookups so the status can go into the stats object as soon as it
		// is built.
		Query q = getSession().createQuery(QUERY_EVENT_STATS);
		q.setParameter("eventId", eventId);
        EventStatus messageStatus = (EventStatus)q.uniqueResult();
        
        // A missing event row is reported as PURGED instead of failing, so the timing stats can
        // still be built from the audit records alone.
        if(messageStatus==null){
        	messageStatus = EventStatus.PURGED;
        }
        
        // retrieve information from audit record for event creation
        List results = getAuditEventsByType(eventId, TelviRoAuditEventType.REB_EVENT_CREATE);
        // Without a creation record there is no start time, so the method fails and puts the event
        // id in the message.
        if(!(results.size()>0)){
            throw new TelviRoInvalidDataException(MessageFormat.format(LogMessages.CREATION_EVENT_NOT_FOUND.getLogMessage(), eventId));
        }

        // Only the earliest creation record is used; any later ones are ignored.
        ProcessAuditEvent auditEvent = (ProcessAuditEvent)results.get(0);
        // The constructor's exception is replaced by one that carries the record's message list
        // and the event id, so the log shows which payload could not be read.
        try {
        	//will throw TelviRoInvalidDataException if this doesn't work.
			stats = new EventTimelineStats(auditEvent);
			stats.setMessageStatus(messageStatus);
		} catch (TelviRoInvalidDataException ex) {
            throw new TelviRoInvalidDataException(MessageFormat.format(LogMessages.CREATION_MESSAGE_INVALID.getLogMessage(), auditEvent.getMessageList().toString(), eventId));
        }
        
        // retrieve information from audit for event being terminated
        results = getAuditEventsByType(eventId, TelviRoAuditEventType.PROCESS_TERMINATED_BY_WEB_USER);

        if(results.size()>0){
            TelviRoAuditEvent termEvent = (TelviRoAuditEvent)results.get(0);
            if(!StringUtility.isEmptyString(termEvent.getTokenMessage())){  //This tag could be blank/null or contain a value for termination time
                Long terminatedDate = new EventTerminateMessage(termEvent.getTokenMessage()).getTerminationMs();  // EventTerminateMessage will return null or a value for termination time
                if(terminatedDate!=null){  //If termination time exists then set it
                    // stats is non-null at this point, because the constructor above either
                    // succeeded or threw.
                    stats.setTerminatedDate(new Long(terminatedDate.longValue()));
                }
            }
        }

        return stats;
    }
	
	/**
	 * Counts each person's most recent valid response. A row is dropped when the same person has
	 * another non-subscription 'N' row with a valid response that was created later, or created at
	 * the same time with a larger AUDIT_EV_ID. The kept row must also have RESPONDED status.
	 * Example: one person answers "Yes" at 10:00 and "No" at 10:05, so only "No" gains 1. GROUP BY
	 * makes each response appear once in the result.
	 */
	private static final String QUERY_PERSON_RESPONSE_COUNTS =
		"SELECT ae.RESPONSE as RESPONSE, COUNT(1) AS NUM_PEOPLE " + 
		"FROM AUDIT_EVS_ALL ae " +
		"WHERE ae.EV_ID = :eventId AND ae.RESPONSE IS NOT NULL AND ae.RESPONSE IN (:validResponses) AND ae.INIT_OR_CONCLUSION = 'N' AND ae.PERSON_DELIVERY_STATUS = '" + PersonDeliveryStatus.RESPONDED.toString() + "'" +
		" AND NOT EXISTS(" +
		" SELECT 1" +
		" FROM AUDIT_EVS_ALL ae_source" +
		" WHERE ae_source.NTFN_ID = ae.ROOT_NTFN_ID" +
		" AND ae_source.AP_AUDIT_EV_TYPE = '" + TelviRoAuditEventType.CREATE_SUBSCRIPTION + "'" +
		" )" +
		" AND NOT EXISTS(" +
		" SELECT 1" +
		" FROM AUDIT_EVS_ALL ae_other" +
		" WHERE ae_other.ev_id = ae.ev_id " +
		" AND ae_other.INIT_OR_CONCLUSION = 'N'" +
		" AND ae_other.person_id = ae.person_id" +
		" AND ae_other.response IS NOT NULL" +
		" AND ae_other.RESPONSE IN (:validResponses)" +
		" AND NOT EXISTS(" +
		" SELECT 1" +
		" FROM AUDIT_EVS_ALL ae_other_source" +
		" WHERE ae_other_source.ntfn_id = ae_other.root_ntfn_id" +
		" AND ae_other_source.AP_AUDIT_EV_TYPE = '" + TelviRoAuditEventType.CREATE_SUBSCRIPTION + "'" +
		" )" + 
		" AND (" +
		" ae_other.CREATION_DATE > ae.CREATION_DATE" +
		" OR (ae_other.CREATION_DATE = ae.CREATION_DATE AND ae_other.AUDIT_EV_ID > ae.AUDIT_EV_ID)" + 
		" )" +
		" )" +
		" GROUP BY ae.RESPONSE";
	
	/**
	 * Returning a Map from response string to number of people who gave that response.
	 * 
	 * @param eventId
	 * @param validResponses
	 * @return A <code>Map<String,Long></code> of responses to counts.
	 */
    public Map<String,Long> getPersonResponseCounts(long eventId, List<String> validResponses) {

        
        // Returns early because an empty IN (:validResponses) list would not make valid SQL. The
        // map returned here is immutable, unlike the HashMap returned below.
        if (validResponses.isEmpty()) {
        	return Collections.emptyMap();
        }

        SQLQuery query = getSession().createSQLQuery(QUERY_PERSON_RESPONSE_COUNTS);
        // The scalar declarations fix the Java types in each row, which makes the String and Long
        // casts in the loop valid.
        query.addScalar("RESPONSE", StandardBasicTypes.STRING);
        query.addScalar("NUM_PEOPLE", StandardBasicTypes.LONG);
        query.setParameterList("validResponses", validResponses);
        query.setLong("eventId", eventId);
        // Tells Hibernate that this native query reads AUDIT_EVS_ALL, so pending changes to
        // entities mapped on that table are flushed first and no unrelated caches are invalidated.
        query.addSynchronizedQuerySpace("AUDIT_EVS_ALL");
        Map<String, Long> result = new HashMap<String, Long>();
        List<Object[]> rs = query.list();
        for (Object[] row : rs) {
        	String response = (String) row[0];
			Long count = (Long)row[1];
        	// RESPONSE is unique per row because of the GROUP BY, so no put overwrites an earlier
        	// count.
        	result.put(response, count);
		}

        return result;
    }
	
    /**
     * HQL over mapped audit events for one event, limited to 'N' rows of the given types and
     * excluding rows that come from a CREATE_SUBSCRIPTION notification. It orders by timestamp, so
     * the first element is the earliest match.
     */
    private static final String QUERY_AUDIT_EVENT_IN_TYPES = 
        "FROM TelviRoAuditEvent ae " +
        "WHERE ae.eventId = :eventId  AND ae.initiationOrConclusion='N' AND " +
        "ae.apAuditEventType IN (:types) AND NOT EXISTS( " +
        "FROM NotificationAuditEvent ne " +
        "WHERE ne.notificationId = ae.sourceNotificationId AND " + 
        "apAuditEventType = '"+TelviRoAuditEventType.CREATE_SUBSCRIPTION.toString()+"'" +
        " )" +
        " ORDER BY ae.timestamp";

    /**
     * Returns the audit records of the given event matching any of the given types, ordered by timestamp.
     */
    @SuppressWarnings("unchecked")
	public List<TelviRoAuditEvent> getAuditEventInTypes(
            long eventId, Object[] types){
        Query query = getSession().createQuery(QUERY_AUDIT_EVENT_IN_TYPES);
        query.setLong("eventId", eventId);
        // types is bound as a parameter list, so each array element becomes one value in the IN
        // clause.
        query.setParameterList("types", types);
        
        return query.list();
    }
    
    /**
     * Return audit records matching a specific type.
     * 
     * @param eventId
     * @param type
     */
    
    public List<TelviRoAuditEvent> getAuditEventsByType(long eventId, TelviRoAuditEventType type){
        // Wraps the single type in a one-element array so that it shares the ordered,
        // subscription-filtered query above.
        return getAuditEventInTypes(eventId, new TelviRoAuditEventType[]{type});
    }

    /**
     * Retrieves the aggregated person delivery stats for the given subscriber.
     */
    @SuppressWarnings("unchecked")
	public List<PersonDeliveryStatsAuditData> getPersonDeliveryStats(long eventId) {
        List <PersonDeliveryStatsAuditData> result = new ArrayList<PersonDeliveryStatsAuditData>();
        // QUERY_PERSON_DELIVERY_STATS is declared further down the class; it groups the one
        // representative row per person by delivery status.
        SQLQuery q = getSession().createSQLQuery(QUERY_PERSON_DELIVERY_STATS);
        q.setParameter("eventId", eventId);
        q.addSynchronizedQuerySpace("AUDIT_EVS_ALL");
        List<Object[]> list = q.list();
        if (list != null && !list.isEmpty()) {
            for (Object [] o : list) {
                // Each row holds the status text followed by its count, in the order of the
                // SELECT, and is passed as a whole to the data object.
                result.add(new PersonDeliveryStatsAuditData(o));
            }
        }
        
        return result;
    }

    /**
     * Chooses one audit row per person. The innermost query takes each person's lowest
     * DELIVERY_STATUS_ORDER, compared against enum ordinals. A PENDING row does not count when the
     * same person and device also have a FAILED row. The middle query takes the highest
     * INSERT_ORDER among that person's rows at that order. The outer join then matches ae on that
     * INSERT_ORDER. Example: orders 3 and 1 with inserts 7 and 9 at order 1 give the row with
     * insert 9. :eventId is used several times.
     */
    private static final String QUERY_PERSON_DELIVERY_AUDIT_FROM_CLAUSE = 
        " FROM AUDIT_EVS_ALL ae INNER JOIN " +
        "( " +
        "SELECT ae1.PERSON_ID , MAX(ae1.INSERT_ORDER) INSERT_ORDER " + 
        "FROM AUDIT_EVS_ALL ae1 INNER JOIN " + 
        "( " +
        "SELECT PERSON_ID, MIN(DELIVERY_STATUS_ORDER) DELIVERY_STATUS_ORDER " + 
        "FROM AUDIT_EVS_ALL aei " +
        "WHERE EV_ID = :eventId AND INIT_OR_CONCLUSION = 'N' AND PERSON_ID IS NOT NULL AND DELIVERY_STATUS_ORDER IS NOT NULL AND " +
        "NOT EXISTS( " +
        "SELECT 1 " +
        "FROM AUDIT_EVS_ALL ae_source WHERE ae_source.NTFN_ID = aei.ROOT_NTFN_ID AND " + 
        "ae_source.AP_AUDIT_EV_TYPE = '" + TelviRoAuditEventType.CREATE_SUBSCRIPTION + "'" +
        ")" + 
        " AND (DELIVERY_STATUS_ORDER != " + PersonDeliveryStatus.PENDING.ordinal() + 
        " OR NOT EXISTS(" +
        " SELECT 1" +
        " FROM AUDIT_EVS_ALL aef" +
        " WHERE aef.EV_ID = :eventId AND aef.INIT_OR_CONCLUSION = 'N' AND aef.PERSON_ID = aei.PERSON_ID" +
        " AND aef.DELIVERY_STATUS_ORDER = " + PersonDeliveryStatus.FAILED.ordinal() + 
        " AND aef.DVC_ID = aei.DVC_ID" +
        "))" +
        
        " GROUP BY PERSON_ID" +
        " ) ae2 ON ae1.EV_ID = :eventId AND INIT_OR_CONCLUSION = 'N' AND ae1.PERSON_ID = ae2.PERSON_ID AND ae1.DELIVERY_STATUS_ORDER = ae2.DELIVERY_STATUS_ORDER" +
        " AND NOT EXISTS(" +
        " SELECT 1" +
        " FROM AUDIT_EVS_ALL ae_source" +
        " WHERE ae_source.NTFN_ID = ae1.ROOT_NTFN_ID" +
        " AND ae_source.AP_AUDIT_EV_TYPE = '" + TelviRoAuditEventType.CREATE_SUBSCRIPTION + "'" +
        ")" +

        " GROUP BY ae1.PERSON_ID" +
        " ) ae3 ON ae.INSERT_ORDER = ae3.INSERT_ORDER";
   
    /**
     * Counts the representative rows. A filter clause may be appended straight after the FROM
     * clause.
     */
    private static final String QUERY_PERSON_DELIVERY_AUDIT_COUNT = 
       "SELECT COUNT(*) TOTAL_COUNT" +
       QUERY_PERSON_DELIVERY_AUDIT_FROM_CLAUSE; 
                
    /**
     * Selects the representative rows and inner joins PERSONS, so a person id with no PERSONS row
     * produces no output row.
     */
    private static final String QUERY_PERSON_DELIVERY_AUDIT = 
        "SELECT ae.AUDIT_EV_ID, ae.PERSON_ID, ae.DVC_ID, ae.CREATION_DATE, ae.AP_AUDIT_EV_TYPE, ae.PERSON_DELIVERY_STATUS, ae.RESPONSE" + 
        QUERY_PERSON_DELIVERY_AUDIT_FROM_CLAUSE +
        " INNER JOIN PERSONS ps ON ps.PERSON_ID = ae.PERSON_ID";

    /**
     * Totals the representative rows per PERSON_DELIVERY_STATUS for the stats view.
     */
    private static final String QUERY_PERSON_DELIVERY_STATS = 
        "SELECT ae.PERSON_DELIVERY_STATUS, COUNT(*) COUNT" + 
        QUERY_PERSON_DELIVERY_AUDIT_FROM_CLAUSE + 
        " GROUP BY ae.PERSON_DELIVERY_STATUS"; 

    /**
     * Retrieves the total count of people who were contacted in this subscriber
     * based on the specified person delivery filter.
     */
    public Long getPersonDeliveryAuditTotalCount(long eventId, PersonDeliveryReportFilter filter) {
        Long count = null;
        StringBuilder queryString = new StringBuilder(QUERY_PERSON_DELIVERY_AUDIT_COUNT);
        if (filter != null) {
            // The filter text is appended directly after the join, so buildFilterClause must
            // produce SQL that can follow it.
            queryString.append(PersonDeliveryFilterUtil.buildFilterClause(filter));
        }
        
        SQLQuery q = getSession().createSQLQuery(queryString.toString());
        q.addSynchronizedQuerySpace("AUDIT_EVS_ALL");
        q.setParameter("eventId", eventId);
        if (filter != null) {
            // Filter parameters are bound only after the filtered SQL has been built, since the
            // names they bind only exist in the appended clause.
            q = (SQLQuery) PersonDeliveryFilterUtil.setFilterParameters(filter, q);
        }
        // The driver may return the count as any Number subtype, so it is widened to long. When
        // the result is not a Number, the method returns null.
        Object result = q.uniqueResult();
        if (result instanceof Number) {
            count = ((Number) result).longValue();
        }
        
        return count;
    }
    
    /**
     * Retrieves the person who was last active in this subscriber for the given start and page size
     * based on the specified person delivery filter.
     */
    @SuppressWarnings("unchecked")
	public List<PersonDeliveryAuditData> getPersonDeliveryAuditData(long eventId, int startIndex, int pageSize, PersonDeliveryReportFilter filter, PersonDeliveryReportSortableField sortingField, boolean sortingAscending) {
        List <PersonDeliveryAuditData> result = new ArrayList<PersonDeliveryAuditData>();
        StringBuilder queryString = new StringBuilder(QUERY_PERSON_DELIVERY_AUDIT);
        if (filter != null) {
            queryString.append(PersonDeliveryFilterUtil.buildFilterClause(filter));
        }
        if (sortingField != null) {
            // Without a sorting field, no ORDER BY is appended and the rows come back in whatever
            // order the database returns them.
            queryString.append(PersonDeliverySortingUtil.buildOrderByClause(sortingField, sortingAscending));
        }
        
        SQLQuery q = getSession().createSQLQuery(queryString.toString());
        q.addSynchronizedQuerySpace("AUDIT_EVS_ALL");
        // These scalar declarations must match the SELECT list in number and order, because
        // PersonDeliveryAuditData reads each row by position. CREATION_DATE is read through the
        // UTC timestamp type.
        q.addScalar("AUDIT_EV_ID", StandardBasicTypes.BIG_DECIMAL);
        q.addScalar("PERSON_ID", StandardBasicTypes.BIG_DECIMAL);
        q.addScalar("DVC_ID", StandardBasicTypes.BIG_DECIMAL);
        q.addScalar("CREATION_DATE", new CustomType(new TimestampUTCUserType()));
        q.addScalar("AP_AUDIT_EV_TYPE", StandardBasicTypes.STRING);
        q.addScalar("PERSON_DELIVERY_STATUS", StandardBasicTypes.STRING);
        q.addScalar("RESPONSE", StandardBasicTypes.STRING);
        q.setParameter("eventId", eventId);
        if (filter != null) {
            q = (SQLQuery) PersonDeliveryFilterUtil.setFilterParameters(filter, q);
        }
        
        // A zero or negative startIndex leaves paging at the first row. Example: startIndex 20
        // with pageSize 10 returns rows 21 to 30.
        if (startIndex > 0) {
            q.setFirstResult(startIndex);
        }
        
        // A zero or negative pageSize means no row limit.
        if (pageSize > 0) {
            q.setMaxResults(pageSize);
        }
        
        List<Object[]> list = q.list();
        if (list != null && !list.isEmpty()) {
            for (Object [] o : list) {
                result.add(new PersonDeliveryAuditData(o));
            }
        }
        
        return result;
    }
    
    /**
     * Uses the same representative-row logic as the person delivery FROM clause, but grouped per
     * person and device and limited to :personIds. It returns one row for each device a person was
     * contacted on, sorted by person, then status order, then device.
     */
    private static final String QUERY_PERSON_DEVICE_DELIVERY_AUDIT = 
        "SELECT ae.AUDIT_EV_ID, ae.PERSON_ID, ae.DVC_ID, ae.CREATION_DATE, ae.AP_AUDIT_EV_TYPE, ae.PERSON_DELIVERY_STATUS, ae.RESPONSE" + 
        " FROM AUDIT_EVS_ALL ae INNER JOIN " +
        "( " +
        "SELECT ae1.PERSON_ID , ae1.DVC_ID, MAX(ae1.INSERT_ORDER) INSERT_ORDER " + 
        "FROM AUDIT_EVS_ALL ae1 INNER JOIN " + 
        "( " +
        "SELECT PERSON_ID, DVC_ID, MIN(DELIVERY_STATUS_ORDER) DELIVERY_STATUS_ORDER " + 
        "FROM AUDIT_EVS_ALL aei " +
        "WHERE EV_ID = :eventId AND INIT_OR_CONCLUSION = 'N' AND PERSON_ID IN (:personIds) AND DELIVERY_STATUS_ORDER IS NOT NULL AND " +
        "NOT EXISTS( " +
        "SELECT 1 " +
        "FROM AUDIT_EVS_ALL ae_source WHERE ae_source.NTFN_ID = aei.ROOT_NTFN_ID AND " + 
        "ae_source.AP_AUDIT_EV_TYPE = '" + TelviRoAuditEventType.CREATE_SUBSCRIPTION + "'" +
        ")" + 
        " AND (DELIVERY_STATUS_ORDER != " + PersonDeliveryStatus.PENDING.ordinal() + 
        " OR NOT EXISTS(" +
        " SELECT 1" +
        " FROM AUDIT_EVS_ALL aef" +
        " WHERE aef.EV_ID = :eventId AND aef.INIT_OR_CONCLUSION = 'N' AND aef.PERSON_ID = aei.PERSON_ID" +
        " AND aef.DELIVERY_STATUS_ORDER = " + PersonDeliveryStatus.FAILED.ordinal() + 
        " AND aef.DVC_ID = aei.DVC_ID" +
        "))" +
        
        " GROUP BY PERSON_ID, DVC_ID" +
        " ) ae2 ON ae1.EV_ID = :eventId AND INIT_OR_CONCLUSION = 'N' AND ae1.PERSON_ID = ae2.PERSON_ID AND ae1.DELIVERY_STATUS_ORDER = ae2.DELIVERY_STATUS_ORDER AND ae1.DVC_ID = ae2.DVC_ID " +
        " AND NOT EXISTS(" +
        " SELECT 1" +
        " FROM AUDIT_EVS_ALL ae_source" +
        " WHERE ae_source.NTFN_ID = ae1.ROOT_NTFN_ID" +
        " AND ae_source.AP_AUDIT_EV_TYPE = '" + TelviRoAuditEventType.CREATE_SUBSCRIPTION + "'" +
        ")" +

        " GROUP BY ae1.PERSON_ID, ae1.DVC_ID" +
        " ) ae3 ON ae.INSERT_ORDER = ae3.INSERT_ORDER" +
        " ORDER BY ae.PERSON_ID, ae.DELIVERY_STATUS_ORDER, ae.DVC_ID";

    /**
     * Fetches the per-device rows for a given set of people, with the same columns and scalar
     * types as the paged person query, so both can be turned into PersonDeliveryAuditData. A null
     * or empty set returns an empty list without running a query, because an empty IN list would
     * not make valid SQL.
     */
    @SuppressWarnings("unchecked")
	public List<PersonDeliveryAuditData> getPersonDeviceDeliveryAuditData(long eventId, Set<Long> personIds) {
    	List <PersonDeliveryAuditData> result = new ArrayList<PersonDeliveryAuditData>();
        if (personIds != null && !personIds.isEmpty()) {
	    	SQLQuery q = getSession().createSQLQuery(QUERY_PERSON_DEVICE_DELIVERY_AUDIT);
	        q.addSynchronizedQuerySpace("AUDIT_EVS_ALL");
	        q.addScalar("AUDIT_EV_ID", StandardBasicTypes.BIG_DECIMAL);
	        q.addScalar("PERSON_ID", StandardBasicTypes.BIG_DECIMAL);
	        q.addScalar("DVC_ID", StandardBasicTypes.BIG_DECIMAL);
	        q.addScalar("CREATION_DATE", new CustomType(new TimestampUTCUserType()));
	        q.addScalar("AP_AUDIT_EV_TYPE", StandardBasicTypes.STRING);
	        q.addScalar("PERSON_DELIVERY_STATUS", StandardBasicTypes.STRING);
	        q.addScalar("RESPONSE", StandardBasicTypes.STRING);
	        q.setParameter("eventId", eventId);
	        // Binds the whole set; :eventId appears more than once in the SQL and is filled
	        // everywhere by the single setParameter call.
	        q.setParameterList("personIds", personIds);
	        
	        List<Object[]> list = q.list();
	        if (list != null && !list.isEmpty()) {
	            for (Object [] o : list) {
	                result.add(new PersonDeliveryAuditData(o));
	            }
	        }
        }
        
        return result;
    }
    
    /**
     * HQL constructor expression. The left outer joins keep a person with no owned devices as one
     * row with null device fields; otherwise there is one row per device, with its name when it
     * has one.
     */
    private static final String QUERY_PERSON_DEVICE_DETAILS = 
        "SELECT new com.quabelor.reb.client.reporting.drillthrough.PersonDeliveryPersonDeviceData(psn.id, psn.deletedId, psn.firstName, psn.lastName, psn.recordedName, dvc.id, dvc.deletedId, dvc.type, dvcname.name) " +
        "FROM PersonImpl psn LEFT OUTER JOIN psn.ownedDevices dvc LEFT OUTER JOIN dvc.deviceName dvcname " +
        "WHERE psn.id IN :personIds";
    
    /**
     * Retrieves the person details, including device information for persons who were contacted in the given subscriber.
     */
    @SuppressWarnings("unchecked")
	public List<PersonDeliveryPersonDeviceData> getPersonDeviceData(Set<Long> personIds) {
        // Returns an empty list without querying when personIds is null or empty.
        List <PersonDeliveryPersonDeviceData>result = new ArrayList<PersonDeliveryPersonDeviceData>();
        if (personIds != null && !personIds.isEmpty()) {
            Query q = getSession().createQuery(QUERY_PERSON_DEVICE_DETAILS);
            q.setParameterList("personIds", personIds);
            try {
                // The session filter is disabled so that deleted persons and devices are still
                // returned, with their deletedId values. The finally block re-enables it even if
                // the query throws, which leaves it enabled afterwards whatever its state was
                // before the call.
                getSession().disableFilter("ExcludeDeletedRecipients");
                result = q.list();
            }
            finally {
                getSession().enableFilter("ExcludeDeletedRecipients");
            }
        }
        
        return result;
    }
    
    /**
     * Retrieves the event termination timestamp of the given subscriber.
     */
    @SuppressWarnings("unchecked")
	public Date getEventTerminationTime(long eventId) {
    	Date result = null;
        // Matches every audit type that starts with EVENT_TERMINATED, with no subscription or
        // INIT_OR_CONCLUSION filter. Ascending order puts the earliest one first.
        SQLQuery q = getSession().createSQLQuery(
        		"SELECT CREATION_DATE FROM AUDIT_EVS_ALL WHERE EV_ID = :eventId AND AP_AUDIT_EV_TYPE LIKE 'EVENT_TERMINATED%' ORDER BY CREATION_DATE");
        q.addSynchronizedQuerySpace("AUDIT_EVS_ALL");
        q.addScalar("CREATION_DATE", new CustomType(new TimestampUTCUserType()));
        q.setParameter("eventId", eventId);
        List<Timestamp> list = q.list();
        if (list != null && !list.isEmpty()) {
            // Every matching row is fetched and only the first is kept. The Timestamp is returned
            // as a Date, and null is returned when the event has no termination row.
            result = list.get(0);
        }
        return result;
    }
    
    /**
     * Selects creation dates of non-subscription 'N' rows that have a person delivery status,
     * newest first.
     */
    private static final String QUERY_LAST_DEVICE_CONTACT_TIME =        		
        "SELECT ae.CREATION_DATE " + 
        "FROM AUDIT_EVS_ALL ae " +
        " WHERE ae.PERSON_DELIVERY_STATUS IS NOT NULL AND ae.EV_ID = :eventId AND ae.INIT_OR_CONCLUSION = 'N' AND NOT EXISTS( " +
        "SELECT 1 " +
        " FROM AUDIT_EVS_ALL ae_source " +
        " WHERE ae_source.NTFN_ID = ae.ROOT_NTFN_ID " +
        " AND ae_source.AP_AUDIT_EV_TYPE = '" + TelviRoAuditEventType.CREATE_SUBSCRIPTION + "'" +
        ") " +
        " ORDER BY CREATION_DATE DESC"; 

    /**
     * Retrieves the timestamp of the last device contact of the given subscriber.
     */
    @SuppressWarnings("unchecked")
	public Date getLastDeviceContactTime(long eventId) {
    	Date result = null;
        SQLQuery q = getSession().createSQLQuery(QUERY_LAST_DEVICE_CONTACT_TIME);
        q.addSynchronizedQuerySpace("AUDIT_EVS_ALL");
        q.addScalar("CREATION_DATE", new CustomType(new TimestampUTCUserType()));
        q.setParameter("eventId", eventId);
        // With descending order and a single result, the query returns only the latest contact
        // time. null means no such row exists.
        q.setMaxResults(1);
        List<Timestamp> list = q.list();
        if (list != null && !list.isEmpty()) {
            result = list.get(0);
        }
        
        return result;
    }
    
    /**
     * Finds the sender's person: the org's recipient whose TARGET_NAME equals the event SENDER.
     * The two durations come from outer-joined subqueries and are null when no comm 'duration'
     * value or enhanced message row exists for the event.
     */
    private static final String QUERY_EVENT_DELIVERY_DETAILS = 
        "SELECT p.FIRST_NAME, p.LAST_NAME, e.CREATION_DATE, reb.REB_DURATION, em.EM_DURATION " +
        "FROM PERSONS p INNER JOIN RECIPIENTS r ON p.PERSON_ID = r.RECIPIENT_ID AND r.ORG_ID = :orgId " +
        "INNER JOIN EVS e ON r.TARGET_NAME = e.SENDER AND e.EV_ID = :eventId " +
        "LEFT OUTER JOIN (SELECT cm.COMM_EV_ID, cv.VALUE REB_DURATION FROM COMM cm INNER JOIN COMM_FLDS cf ON cf.COMM_ID = cm.COMM_ID AND cf.NAME = 'duration' INNER JOIN COMM_VALUES cv ON cf.COMM_FLD_ID = cv.COMM_FLD_ID ) reb ON reb.COMM_EV_ID = :eventId " +
        "LEFT OUTER JOIN (SELECT em.EV_ID, em.DURATION EM_DURATION FROM ENH_MSGS em) em ON em.EV_ID = :eventId";

    /**
     * Retrieves the sender name, creation time and durations of the given event.
     */
    @SuppressWarnings("unchecked")
	public EventDeliveryDetailsAuditData getEventDeliveryDetails(long eventId, long orgId) {
    	EventDeliveryDetailsAuditData result = null;
        SQLQuery q = getSession().createSQLQuery(QUERY_EVENT_DELIVERY_DETAILS);
        q.addSynchronizedQuerySpace("AUDIT_EVS_ALL");
        q.addScalar("FIRST_NAME", StandardBasicTypes.STRING);
        q.addScalar("LAST_NAME", StandardBasicTypes.STRING);
        // The five scalars must match the order in which EventDeliveryDetailsAuditData reads the
        // row.
        q.addScalar("CREATION_DATE", new CustomType(new TimestampUTCUserType()));
        q.addScalar("REB_DURATION", StandardBasicTypes.BIG_DECIMAL);
        q.addScalar("EM_DURATION", StandardBasicTypes.BIG_DECIMAL);
        q.setParameter("eventId", eventId);
        q.setParameter("orgId", orgId);
        List<Object[]> list = q.list();
        // Only the first row is used. The duration joins can return more than one row, and if
        // nothing matches the sender, null is returned.
        if (list != null && !list.isEmpty()) {
            result = new EventDeliveryDetailsAuditData(list.get(0));
        }
        
        return result;
    }
    
    /**
     * Finds each person and device pair that reached DELIVERED or RESPONDED. Each device's
     * recipient row (RECIPIENT_ID = DVC_ID) gives its org device name, and the pairs are counted
     * per name. Example: two people reached on devices named "Mobile" give that name a count of 2.
     */
    private static final String QUERY_TOTAL_DEVICE_COUNT_GROUP_BY_NAME = 
        "SELECT odn.NAME, COUNT(*) " +
        "FROM ORG_DVC_NAMES odn INNER JOIN RECIPIENTS rcp ON odn.ORG_DVC_NAME_ID = rcp.ORG_DVC_NAME_ID INNER JOIN " +
        "( " +
        "SELECT ae.PERSON_ID, ae.DVC_ID, MIN(ae.DELIVERY_STATUS_ORDER) DELIVERY_STATUS_ORDER " + 
        "FROM AUDIT_EVS_ALL ae " +
        "WHERE (ae.DELIVERY_STATUS_ORDER = " + PersonDeliveryStatus.DELIVERED.ordinal() + " OR ae.DELIVERY_STATUS_ORDER = " + PersonDeliveryStatus.RESPONDED.ordinal() + ")" +
        " AND ae.EV_ID = :eventId AND ae.INIT_OR_CONCLUSION = 'N'" +
        " AND NOT EXISTS(" +
        " SELECT 1" +
        "  FROM AUDIT_EVS_ALL ae_source" +
        "  WHERE ae_source.NTFN_ID = ae.ROOT_NTFN_ID" +
        "  AND ae_source.AP_AUDIT_EV_TYPE = '" + TelviRoAuditEventType.CREATE_SUBSCRIPTION + "'" +
        ") " +
        " GROUP BY PERSON_ID, DVC_ID) dc ON rcp.RECIPIENT_ID = dc.DVC_ID" +
        " GROUP BY odn.NAME"; 

    /**
     * Retrieves the device name counts for the given subscriber.
     */
    @SuppressWarnings("unchecked")
	public List<DeviceTotalAuditData> getTotalDeviceCountGroupByName(long eventId) {
        List <DeviceTotalAuditData> result = new ArrayList<DeviceTotalAuditData>();
        SQLQuery q = getSession().createSQLQuery(QUERY_TOTAL_DEVICE_COUNT_GROUP_BY_NAME);
        q.addSynchronizedQuerySpace("AUDIT_EVS_ALL");
        q.setParameter("eventId", eventId);

        // No scalar types are declared, so the column types are the driver's defaults. Each row is
        // the name and its count, in SELECT order.
        List<Object[]> list = q.list();
        if (list != null && !list.isEmpty()) {
            for (Object [] o : list) {
                result.add(new DeviceTotalAuditData(o));
            }
        }
        
        return result;
    }
    
    /**
     * Joins each FAILED audit row with its person, the failed device and that device's org name,
     * and with the person's default device. The default device is the lowest SEQUENCE among
     * active, undeleted emergency devices, restricted to email devices when the person has an
     * active one. Example: SMS at sequence 1 and EMAIL at sequence 3 give the email device. Inner
     * joins drop a failure when the person has no such default device.
     */
    private static final String QUERY_DEVICE_FAILURE_DETAILS = 
        "SELECT pn.PERSON_ID, pn.FIRST_NAME, pn.LAST_NAME, rc.TARGET_NAME, ae.DVC_ID FAILURE_DVC_ID, odf.DVC_TYPE FAILURE_DEVICE_TYPE, odf.NAME FAILURE_DEVICE_NAME, df.DESCRION FAILURE_DEVICE_DETAILS, " +
        "dd.DVC_ID DEFAULT_DVC_ID, odd.DVC_TYPE DEFAULT_DEVICE_TYPE, odd.NAME DEFAULT_DEVICE_NAME, dd.DESCRION DEFAULT_DEVICE_DETAILS " +
        "FROM AUDIT_EVS_ALL ae INNER JOIN PERSONS pn ON ae.PERSON_ID = pn.PERSON_ID " +
        "INNER JOIN RECIPIENTS rc ON ae.PERSON_ID = rc.RECIPIENT_ID " +
        "INNER JOIN (SELECT d.PERSON_ID, d.DVC_ID, d.DESCRION FROM DVC d INNER JOIN " +
        "( " +
        "SELECT  PERSON_ID, MIN(SEQUENCE) MIN_SEQ FROM DVC di " +
        "WHERE EMERGENCY = 'Y' AND DELETED_ID = -1 AND STATUS = '" + DeviceStatus.ACTIVE.name() + "'" +
        " AND (DVC_TYPE = '" + DeviceType.EMAIL.name() + "' OR NOT EXISTS(" +
        "SELECT 1 FROM DVC WHERE DVC_TYPE = '" + DeviceType.EMAIL.name() + "'" +
        " AND PERSON_ID = di.PERSON_ID AND EMERGENCY = 'Y' AND STATUS = '" + DeviceStatus.ACTIVE.name() + "' AND DELETED_ID = -1" +
        ") " +
        ") " +
        " GROUP BY PERSON_ID) d2" +
        " ON d.PERSON_ID = d2.PERSON_ID AND d.DELETED_ID = -1 AND d.SEQUENCE = d2.MIN_SEQ) dd ON ae.PERSON_ID = dd.PERSON_ID" +
        " INNER JOIN DVC df ON df.DVC_ID = ae.DVC_ID" +
        " INNER JOIN RECIPIENTS rf ON rf.RECIPIENT_ID = df.DVC_ID" +
        " INNER JOIN ORG_DVC_NAMES odf ON odf.ORG_DVC_NAME_ID = rf.ORG_DVC_NAME_ID" +
        " INNER JOIN RECIPIENTS rd ON rd.RECIPIENT_ID = dd.DVC_ID" +
        " INNER JOIN ORG_DVC_NAMES odd ON odd.ORG_DVC_NAME_ID = rd.ORG_DVC_NAME_ID" +
        " WHERE ae.PERSON_DELIVERY_STATUS = '" + PersonDeliveryStatus.FAILED.name() + "' AND ae.EV_ID = :eventId AND ae.INIT_OR_CONCLUSION = 'N'" +
        " AND NOT EXISTS(" +
        " SELECT 1" +
        "  FROM AUDIT_EVS_ALL ae_source" +
        "  WHERE ae_source.NTFN_ID = ae.ROOT_NTFN_ID" +
        "  AND ae_source.AP_AUDIT_EV_TYPE = '" + TelviRoAuditEventType.CREATE_SUBSCRIPTION + "'" +
        ") "; 
    
    /**
     * Retrieves the device failure audit details for the given subscriber.
     */
    @SuppressWarnings("unchecked")
	public List<DeviceFailureAuditData> getDeviceFailureAuditData(long eventId) {
    	List <DeviceFailureAuditData> result = new ArrayList<DeviceFailureAuditData>();
        SQLQuery q = getSession().createSQLQuery(QUERY_DEVICE_FAILURE_DETAILS);
        q.addSynchronizedQuerySpace("AUDIT_EVS_ALL");
        q.setParameter("eventId", eventId);
        
        // Produces one entry per FAILED audit row. A device that failed several times appears
        // several times.
        List<Object[]> list = q.list();
        if (list != null && !list.isEmpty()) {
            for (Object [] o : list) {
                result.add(new DeviceFailureAuditData(o));
            }
        }
        
        return result;
    }
    
    /**
     * Counts FAILED audit rows, not distinct devices, so one device with two FAILED rows adds 2.
     */
    private static final String QUERY_FAILED_DEVICE_COUNT = 
        "SELECT COUNT(*) FROM AUDIT_EVS_ALL ae WHERE ae.PERSON_DELIVERY_STATUS = '" + PersonDeliveryStatus.FAILED.name() + "' AND ae.EV_ID = :eventId AND ae.INIT_OR_CONCLUSION = 'N'" +
        " AND NOT EXISTS(" +
        " SELECT 1" +
        "  FROM AUDIT_EVS_ALL ae_source" +
        "  WHERE ae_source.NTFN_ID = ae.ROOT_NTFN_ID" +
        "  AND ae_source.AP_AUDIT_EV_TYPE = '" + TelviRoAuditEventType.CREATE_SUBSCRIPTION + "'" +
        ") "; 

    /**
     * Retrieves failed device count for the given subscriber.
     */
    public Long getFailedDeviceCount(long eventId) {
        Long count = null;
        // The builder holds only the constant query text; nothing is appended to it.
        StringBuilder queryString = new StringBuilder(QUERY_FAILED_DEVICE_COUNT);
        
        SQLQuery q = getSession().createSQLQuery(queryString.toString());
        q.addSynchronizedQuerySpace("AUDIT_EVS_ALL");
        q.setParameter("eventId", eventId);
        // Any Number result is widened to long; any other result leaves the count null.
        Object result = q.uniqueResult();
        if (result instanceof Number) {
            count = ((Number) result).longValue();
        }
        
        return count;
    }

	/**
	 * Native SQL that joins a message panel to its application by application_id, for one
	 * presentation.
	 */
	private static final String QUERY_FORM_AND_ENGINE_NAMES = "select f.name as form_name, a.name as engine_name from application a, message_panel f where f.application_id = a.application_id and f.presentation_id = :id";

	/**
	 * Returns a two-element array: the form name at index 0 and the engine name at index 1.
	 * presentationId must be non-null because it is unboxed, and uniqueResult fails if more than
	 * one row matches.
	 */
	public String[] getRebFormAndEngineNames(Long presentationId) {
		SQLQuery q = getSession().createSQLQuery(QUERY_FORM_AND_ENGINE_NAMES);
		q.setLong("id", presentationId.longValue());
		Object[] result = (Object[]) q.uniqueResult();
		if (result != null) {
			// Both columns must be non-null in a matching row, because toString is called on each
			// of them.
			return new String[] { result[0].toString(), result[1].toString() };
		} else {
			// When no row matches, both array positions are null rather than the array itself
			// being null.
			return new String[] { null, null };
		}
	}
 
}

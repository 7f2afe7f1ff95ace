/*
 * Builds the DB2 archive statements for a creation-time window, each keyed by its SQL text and
 * paired with its bind values. Every statement caps its rows with a FETCH FIRST subquery, and the
 * cap comes from replacing a token with the batch size. Each getter returns a LinkedHashMap, so
 * iteration yields the statements in the order they were put. All statements in one map share a
 * single two-element bind list: the epoch start and the expiry time.
 */
package com.mitebex.apex.dao.jdbc.archivequeries;

import com.mitebex.apex.model.event.EventStatus;

import java.sql.Timestamp;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DB2ArchiveRuntimeQueries {
	
	/**
	 * Each getter swaps this placeholder for the decimal batch size using String.replace, so a
	 * batchSize of 500 yields FETCH FIRST 500 ROWS ONLY; batchSize is not checked.
	 */
	private static final String BATCH_SIZE_TOKEN = "%%BATCHSIZE%%";
	
	/**
	 * Shared subquery that picks up to one batch of event ids created between the two bound
	 * timestamps. It holds the only two ? markers in every statement that embeds it, so each such
	 * statement takes the same two bind values.
	 */
	private static final String EVENT_ID_FILTER_BY_WHEN_CREATED = "(SELECT EV_ID FROM EVS " +
			"WHERE WHEN_CREATED BETWEEN ? AND ? " +
			"FETCH FIRST " + BATCH_SIZE_TOKEN + " ROWS ONLY)";
	
	private static final String ARCHIVE_SCRIPT_OBJ_1 = "DELETE FROM SCR_OBJS " +
			"WHERE " + 
			"OBJ_KEY IN " + 
			"(SELECT SCR_OBJ_KEY FROM POS_OBJS " + 
			"WHERE PROC_ID IN  " +
			"(SELECT PROC_ID FROM PROCES " +
			"WHERE EV_ID IN " + EVENT_ID_FILTER_BY_WHEN_CREATED + "))";
	
	private static final String ARCHIVE_SCRIPT_OBJ_2 = "DELETE FROM SCR_OBJS " +
			"WHERE " +
			"OBJ_KEY IN " + 
			"(SELECT SCRIPT_OBJECT_KEY FROM SNS " + 
			"WHERE NTFN_ID IN  " + 
			"(SELECT NTFN_ID FROM NTFN " + 
			"WHERE EV_ID IN " + EVENT_ID_FILTER_BY_WHEN_CREATED + "))";
	
	private static final String ARCHIVE_SCRIPT_OBJ_3 = "DELETE FROM SCR_OBJS " +
			"WHERE " +
			"OBJ_KEY IN " +
			"(SELECT SCR_OBJ_ID FROM EV_RECIPIENT_SO " +
			"WHERE " +
			"EV_ID IN " + EVENT_ID_FILTER_BY_WHEN_CREATED + ")";	
	
	private static final String ARCHIVE_INTEPRETER = "DELETE FROM SCS " +
			"WHERE " +
			"INTERPRETER_ID IN " +
			"(SELECT INTERPRETER_ID FROM PROCES" +
					" WHERE EV_ID IN " + EVENT_ID_FILTER_BY_WHEN_CREATED + ")";	
	
	private static final String ARCHIVE_EVENTS = "DELETE FROM EVS " +
			"WHERE EV_ID IN " + EVENT_ID_FILTER_BY_WHEN_CREATED;
	
	/**
	 * Unlike ARCHIVE_EVENTS, the inner select also skips rows whose STATUS is ACTIVE, so active
	 * events are left in place.
	 */
	private static final String ARCHIVE_EVENTS_EXCLUDE_ACTIVE = "DELETE FROM EVS " +
			"WHERE EV_ID IN " + 
			"(SELECT EV_ID FROM EVS " +
			"WHERE STATUS <> 'ACTIVE' AND WHEN_CREATED BETWEEN ? AND ? " +
			"FETCH FIRST " + BATCH_SIZE_TOKEN + " ROWS ONLY)";
		
	private static final String ARCHIVE_AUDIT_EVENTS = "DELETE FROM AUDIT_EVS " +
			"WHERE AUDIT_EV_ID IN " + 
			"(SELECT AUDIT_EV_ID FROM AUDIT_EVS " +
			"WHERE WHEN_CREATED BETWEEN ? AND ? " +
			"FETCH FIRST " + BATCH_SIZE_TOKEN +" ROWS ONLY)";
	
	/**
	 * The status is fixed when the class loads, from the enum constant's name, and is written into
	 * the SQL as a literal rather than bound.
	 */
	private static final String UPDATE_STATUS_FOR_ACHIVED_EVENTS = "UPDATE EVS SET STATUS='" + EventStatus.TERMINATED_EXTERNAL.name() + "' " +
			"WHERE EV_ID IN " + 
			"(SELECT EV_ID FROM EVS WHERE WHEN_CREATED BETWEEN ? AND ? " +
			"FETCH FIRST " + BATCH_SIZE_TOKEN + " ROWS ONLY)";
	
	private static final String ARCHIVE_APIA_OUTBOUND = "DELETE FROM APIA_OUTBOUND_QUEUE " + 
			"WHERE APXML_ID IN " +
			"(SELECT APXML_ID FROM APIA_OUTBOUND_QUEUE " +
			"WHERE WHEN_CREATED BETWEEN ? AND ? " +
			"FETCH FIRST " + BATCH_SIZE_TOKEN + " ROWS ONLY)";
	
    /**
     * With includesActive, the rows that refer to the event batch are deleted first from the
     * script-object and interpreter tables, then the events are marked and deleted. The events go
     * last because the earlier statements find their targets through EVS ids. Otherwise the map
     * holds only one delete, for non-active events.
     */
    public static Map<String, List<Object>> getQueries(Timestamp expiryTime, boolean includesActive, int batchSize) {
    	Map<String, List<Object>> querySet = new LinkedHashMap<String, List<Object>>();
    	// Timestamp(0) is the epoch start, so BETWEEN covers every row created up to and including
    	// expiryTime; this one fixed-size list is the value for every key.
    	List<Object> bindVariablesList = Arrays.asList(new Object[] {new Timestamp(0), expiryTime});
    	if (includesActive) {
    		querySet.put(ARCHIVE_SCRIPT_OBJ_1.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
    		querySet.put(ARCHIVE_SCRIPT_OBJ_2.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
        	querySet.put(ARCHIVE_SCRIPT_OBJ_3.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
        	
        	querySet.put(ARCHIVE_INTEPRETER.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);   		
        	querySet.put(UPDATE_STATUS_FOR_ACHIVED_EVENTS.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
        	querySet.put(ARCHIVE_EVENTS.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
    	} else {
    		querySet.put(ARCHIVE_EVENTS_EXCLUDE_ACTIVE.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
    	}
    	return querySet;
    }

    /**
     * Same pattern for the outbound queue table: one delete of at most batchSize rows created in
     * the window.
     */
    public static Map<String, List<Object>> getArchiveAPIAQueries(Timestamp expiryTime, int batchSize) {
    	Map<String, List<Object>> querySet = new LinkedHashMap<String, List<Object>>();
		List<Object> bindVariablesList = Arrays.asList(new Object[] {new Timestamp(0), expiryTime});		
		querySet.put(ARCHIVE_APIA_OUTBOUND.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
		return querySet;
    }
    
    /**
     * Audit events are purged the same way, regardless of any event status.
     */
    public static Map<String, List<Object>> getArchiveAuditEventQueries(Timestamp expiryTime, int batchSize) {
    	Map<String, List<Object>> querySet = new LinkedHashMap<String, List<Object>>();
		List<Object> bindVariablesList = Arrays.asList(new Object[] {new Timestamp(0), expiryTime});		
		querySet.put(ARCHIVE_AUDIT_EVENTS.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
		return querySet;
    }
}

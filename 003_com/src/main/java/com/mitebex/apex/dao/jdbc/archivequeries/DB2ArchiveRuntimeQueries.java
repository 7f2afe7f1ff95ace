/*
 * Builds batched DB2 DELETE and UPDATE statements that purge events, their dependent rows, audit
 * events and outbound queue rows created up to an expiry time. Each getter replaces the batch-size
 * token with batchSize and returns a LinkedHashMap from SQL text to bind list, and that map keeps
 * insertion order for callers that run its entries in sequence. Every statement takes the same two
 * binds, Timestamp(0) and expiryTime, for its BETWEEN range. FETCH FIRST limits each subquery to
 * batchSize rows per execution.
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
	 * Placeholder inside the FETCH FIRST clauses, substituted with String.replace in every getter.
	 */
	private static final String BATCH_SIZE_TOKEN = "%%BATCHSIZE%%";

	/**
	 * Subquery of up to one batch of event ids created inside the bind range, embedded in the
	 * dependent deletes and in ARCHIVE_EVENTS.
	 */
	private static final String EVENT_ID_FILTER_BY_WHEN_CREATED = "(SELECT EV_ID FROM EVS WHERE WHEN_CREATED BETWEEN ? AND ? "
			+ "FETCH FIRST " + BATCH_SIZE_TOKEN + " ROWS ONLY)";
	
	/**
	 * Same batch subquery, but skipping events whose STATUS is ACTIVE.
	 */
	private static final String EVENT_ID_FILTER_BY_WHEN_CREATED_EXCLUDE_ACTIVE = "(SELECT EV_ID FROM EVS WHERE (WHEN_CREATED BETWEEN ? AND ?) "
			+"AND STATUS <> 'ACTIVE' " + "FETCH FIRST " + BATCH_SIZE_TOKEN + " ROWS ONLY)";
	
	////////////////////////////////////
	//////DELETE_SCRIPT_OBJS////////////

	private static final String ARCHIVE_SCRIPT_OBJ_1 = "DELETE FROM SCR_OBJS WHERE OBJ_KEY IN (SELECT SCR_OBJ_KEY FROM POS_OBJS WHERE PROC_ID IN "
			+ " (SELECT PROC_ID FROM PROCES WHERE EV_ID IN " + EVENT_ID_FILTER_BY_WHEN_CREATED + "))";

	/**
	 * Script objects reached through the SNS rows of the events' NTFN notifications.
	 */
	private static final String ARCHIVE_SCRIPT_OBJ_2 = "DELETE FROM SCR_OBJS WHERE OBJ_KEY IN (SELECT SCRIPT_OBJECT_KEY FROM SNS WHERE NTFN_ID IN "
			+ " (SELECT NTFN_ID FROM NTFN WHERE EV_ID IN " + EVENT_ID_FILTER_BY_WHEN_CREATED + "))";

	/**
	 * Script objects linked directly to events through EV_RECIPIENT_SO.
	 */
	private static final String ARCHIVE_SCRIPT_OBJ_3 = "DELETE FROM SCR_OBJS WHERE OBJ_KEY IN (SELECT SCR_OBJ_ID FROM EV_RECIPIENT_SO WHERE EV_ID IN "
			+ EVENT_ID_FILTER_BY_WHEN_CREATED + ")";

	/**
	 * Deletes SCS rows by the interpreter ids of the events' PROCES rows.
	 */
	private static final String ARCHIVE_INTEPRETER = "DELETE FROM SCS WHERE INTERPRETER_ID IN "
			+ "(SELECT INTERPRETER_ID FROM PROCES WHERE EV_ID IN " + EVENT_ID_FILTER_BY_WHEN_CREATED + ")";

	private static final String ARCHIVE_EVENTS = "DELETE FROM EVS WHERE EV_ID IN " + EVENT_ID_FILTER_BY_WHEN_CREATED;
	
	/**
	 * STATUS is filtered both here and inside the subquery, so ACTIVE events stay even if matched
	 * by id.
	 */
	private static final String ARCHIVE_EVENTS_EXCLUDE_ACTIVE = "DELETE FROM EVS WHERE STATUS <> 'ACTIVE' AND EV_ID IN " + EVENT_ID_FILTER_BY_WHEN_CREATED_EXCLUDE_ACTIVE;
	
	/**
	 * The inner join only reaches audit rows whose event still exists and is not ACTIVE; audit
	 * rows without an event are left to ARCHIVE_ORPHANED_AUDIT_EVENTS.
	 */
	private static final String ARCHIVE_AUDIT_EVENTS_EXCLUDE_ACTIVE = "DELETE FROM audit_evs_all WHERE audit_ev_id IN ("
			+ " SELECT audit_ev_id FROM AUDIT_EVS_ALL ae "
			+ " INNER JOIN evs e ON ae.ev_id = e.ev_id "
			+ " WHERE ae.WHEN_CREATED BETWEEN ? AND ? "
			+ " AND e.STATUS <> 'ACTIVE' "
			+ " FETCH FIRST " + BATCH_SIZE_TOKEN + " ROWS ONLY "
			+ " )";

	/**
	 * The LEFT JOIN with e.ev_id IS NULL keeps only audit rows whose event no longer exists in
	 * EVS.
	 */
	private static final String ARCHIVE_ORPHANED_AUDIT_EVENTS = "DELETE FROM audit_evs_all WHERE audit_ev_id IN ("
			+ " SELECT audit_ev_id FROM audit_evs_all ae "
			+ " LEFT JOIN evs e ON ae.ev_id = e.ev_id "
			+ " WHERE ae.when_created BETWEEN ? AND ? "
			+ " AND e.ev_id IS NULL "
			+ " FETCH FIRST " + BATCH_SIZE_TOKEN + " ROWS ONLY "
			+ ")";

	private static final String ARCHIVE_AUDIT_EVENTS = "DELETE FROM AUDIT_EVS_ALL WHERE AUDIT_EV_ID IN (SELECT AUDIT_EV_ID FROM AUDIT_EVS_ALL WHERE WHEN_CREATED BETWEEN"
			+ " ? AND ? FETCH FIRST " + BATCH_SIZE_TOKEN + " ROWS ONLY)";	
	
	/**
	 * Marks the events in the window as TERMINATED_EXTERNAL; in getQueries it is placed just
	 * before ARCHIVE_EVENTS.
	 */
	private static final String UPDATE_STATUS_FOR_ACHIVED_EVENTS = "UPDATE EVS SET STATUS='" + EventStatus.TERMINATED_EXTERNAL.name() + "'" +
																 " WHERE EV_ID IN" +
																 " (SELECT EV_ID FROM EVS WHERE WHEN_CREATED BETWEEN ? AND ?" +
																 " FETCH FIRST " + BATCH_SIZE_TOKEN + " ROWS ONLY)";
	
	private static final String ARCHIVE_APIA_OUTBOUND = "DELETE FROM APIA_OUTBOUND_QUEUE WHERE APXML_ID IN (SELECT APXML_ID FROM APIA_OUTBOUND_QUEUE WHERE WHEN_CREATED BETWEEN"
			+ " ? AND ? FETCH FIRST " + BATCH_SIZE_TOKEN + " ROWS ONLY)";

	/**
	 * Returns the statements for archiving events, each mapped to its bind variables.
	 * 
	 * @param expiryTime Timestamp
	 * @return Map<String, List<Object>>
	 */
	public static Map<String, List<Object>> getQueries(Timestamp expiryTime, boolean includesActive, int batchSize) {

		Map<String, List<Object>> querySet = new LinkedHashMap<String, List<Object>>();
		// Timestamp(0) is the epoch, so BETWEEN covers everything created up to and including
		// expiryTime. The same fixed-size list instance is shared by every map entry.
		List<Object> bindVariablesList = Arrays.asList((Object) new Timestamp(0), (Object) expiryTime);
		// With includesActive, the dependent script-object and interpreter deletes are placed
		// before the event status update and delete. Otherwise only the non-ACTIVE event delete is
		// returned.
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
	 * Outbound queue rows are selected by their own WHEN_CREATED, independent of any event.
	 */
	public static Map<String, List<Object>> getArchiveAPIAQueries(Timestamp expiryTime, int batchSize) {
		Map<String, List<Object>> querySet = new LinkedHashMap<String, List<Object>>();
		List<Object> bindVariablesList = Arrays.asList((Object) new Timestamp(0), (Object) expiryTime);
		querySet.put(ARCHIVE_APIA_OUTBOUND.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
		return querySet;
	}
	
	/**
	 * includesActive chooses between every audit row in the window and only those whose event
	 * exists and is not ACTIVE.
	 */
	public static Map<String, List<Object>> getArchiveAuditEventQueries(Timestamp expiryTime, boolean includesActive, int batchSize) {
		Map<String, List<Object>> querySet = new LinkedHashMap<String, List<Object>>();
		List<Object> bindVariablesList = Arrays.asList((Object) new Timestamp(0), (Object) expiryTime);
		
		if (includesActive) {
			querySet.put(ARCHIVE_AUDIT_EVENTS.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
		} else {
			querySet.put(ARCHIVE_AUDIT_EVENTS_EXCLUDE_ACTIVE.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
		}
		return querySet;
	}

	public static Map<String, List<Object>> getArchiveOrphanedAuditEventQueries(Timestamp expiryTime, int batchSize) {
		Map<String, List<Object>> querySet = new LinkedHashMap<String, List<Object>>();
		List<Object> bindVariablesList = Arrays.asList((Object) new Timestamp(0), (Object) expiryTime);
		querySet.put(ARCHIVE_ORPHANED_AUDIT_EVENTS.replace(BATCH_SIZE_TOKEN, String.valueOf(batchSize)), bindVariablesList);
		return querySet;
	}
}

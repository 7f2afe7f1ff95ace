/*
 * Persists audit events through Hibernate and answers the report queries built over them:
 * synchronizer audit summaries and failures, the latest provider events, notification trees, and
 * paged audit-log rows for an event. Simple lookups use HQL or Criteria on the mapped audit
 * classes. The event reports use native SQL assembled as strings. An _arc suffix or a table-name
 * replace switches them to the archive tables, and an org-visibility clause is added unless
 * forMSPSupport is set. Large reads stream through Session.doWork with a JDBC fetch size of 1000
 * and are assembled into maps keyed by parent notification. Recipient paging counts rows relative
 * to a boundary audit event, using the same creation-date-then-id ordering as the report queries,
 * so those orderings must stay in step.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncLevelType;
import com.mitebex.apex.audit.TelviRoSyncStatusType;
import com.mitebex.apex.audit.DatasyncJobDetailsAuditEvent;
import com.mitebex.apex.audit.PhoneCallAuditEvent;
import com.mitebex.apex.audit.ProcessAuditEvent;
import com.mitebex.apex.audit.ProtocolServiceProviderAuditEvent;
import com.mitebex.apex.audit.SynchronizerAuditEvent;
import com.mitebex.apex.audit.UserServiceProviderAuditEvent;
import com.mitebex.apex.dao.AuditDAO;
import com.mitebex.apex.dao.hibernate.types.RecipientCategoryUserType;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.apex.dao.hibernate.util.RecipientNameUtility;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoNotFoundException;
import com.mitebex.apex.model.GroupableRecipientImpl;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.notifications.DeliveryStatus;
import com.mitebex.apex.model.notifications.NotificationCategory;
import com.mitebex.apex.model.notifications.NotificationType;
import com.mitebex.apex.model.reports.ActivityReportRowImpl;
import com.mitebex.apex.model.reports.SynchronizerFailureAuditRow;
import com.mitebex.apex.model.reports.SynchronizerRowStatusCount;
import com.mitebex.apex.model.reports.SynchronizerTableAuditRow;
import com.mitebex.apex.web.reports.AuditReportRow;
import com.mitebex.apex.web.reports.NotificationReportRow;
import com.mitebex.foundation.audit.AuditEvent;
import com.mitebex.foundation.utility.StringUtility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.SQLQuery;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;
import org.hibernate.jdbc.Work;
import org.hibernate.transform.Transformers;
import org.hibernate.type.CustomType;
import org.hibernate.type.LongType;
import org.hibernate.type.StandardBasicTypes;

/**
 * Hibernate implementation of the AuditDAO interface.
 * @see com.mitebex.apex.dao.AuditDAO
 */

public class AuditDAOImpl extends DBMetaDataDAOImpl implements AuditDAO {


	private static final Logger logger = Logger.getLogger(AuditDAOImpl.class);

	/**
	 * Row cap for the latest-provider-event queries. They sort by timestamp descending, so the one
	 * row kept is the newest event.
	 */
	private static final int MAX_RESULT = 1;
	/**
	 * Property names on the mapped audit classes, used by the Criteria queries. If a mapped
	 * property is renamed, the matching constant must change too.
	 */
	private static final String EVENT_ID = "eventId";
	private static final String TIMESTAMP = "timestamp";
	/**
	 * Serves both as the JDBC fetch size for the streaming doWork reads and as the page size for
	 * the public four-argument getEventAuditData, which therefore returns at most 1000 rows.
	 */
	private static final int FETCH_SIZE_LARGE_BATCH = 1000;

	/**
	 * Newest-first HQL. Callers cap it at MAX_RESULT to get the single latest event for a user
	 * service provider.
	 */
	private static final String QUERY_LATEST_USER_SERVICE_PROVIDER_EVENT =
		"from com.mitebex.apex.audit.UserServiceProviderAuditEvent audit_event where " +
		"audit_event.userServiceProviderId = :userServiceProviderId order by audit_event.timestamp desc ";
	/**
	 * Built by replacing text in the where clause, so the matched text must stay identical to the
	 * base query. Otherwise replace changes nothing and the later binding of :aeActivePrune has no
	 * parameter to fill. The added bound keeps only ids greater than what part_prune.pk returns
	 * for the table name bound to :aeActivePrune.
	 */
	private static final String QUERY_LATEST_USER_SERVICE_PROVIDER_EVENT_USE_PRUNE =
		QUERY_LATEST_USER_SERVICE_PROVIDER_EVENT.replace("audit_event.userServiceProviderId = :userServiceProviderId",
		"audit_event.userServiceProviderId = :userServiceProviderId and audit_event.id > part_prune.pk(:aeActivePrune)");
	/**
	 * Newest-first HQL for one protocol provider, capped at MAX_RESULT by its caller.
	 */
	private static final String QUERY_LATEST_PROTOCOL_SERVICE_PROVIDER_EVENT =
		"from com.mitebex.apex.audit.ProtocolServiceProviderAuditEvent audit_event where " +
		"audit_event.protocolProviderId = :protocolProviderId order by audit_event.timestamp desc ";
	/**
	 * Same replace-based pruning variant as the user provider query, keyed on protocolProviderId;
	 * the matched text must equal the base where clause exactly.
	 */
	private static final String QUERY_LATEST_PROTOCOL_SERVICE_PROVIDER_EVENT_USE_PRUNE =
		QUERY_LATEST_PROTOCOL_SERVICE_PROVIDER_EVENT.replace("audit_event.protocolProviderId = :protocolProviderId",
		"audit_event.protocolProviderId = :protocolProviderId and audit_event.id > part_prune.pk(:aeActivePrune)");
	private static final String QUERY_ORG_ID = "SELECT o.id FROM Organization o WHERE o.name = :orgName";

	// These placeholders are needed to pull together the "equal" and "plus one" option between
	// timestamp and ID ordering in the SQL queries
	private static final String TIMEORID_COMPARATOR = "{timeOrIdComparator}";
	private static final String ORDER_BY = "{orderby}";
	private static final Calendar GMT = Calendar.getInstance(TimeZone.getTimeZone("GMT")); // Used to get dates "as is" as UTC


	/**
	 * Rejects null with the project's exception before Hibernate sees it. Otherwise saveOrUpdate
	 * inserts a transient event or updates one that already has an identifier.
	 */
	@Override
	public void saveOrUpdateAuditEvent(AuditEvent auditEvent) {
		if (auditEvent == null) {
			throw new TelviRoCouldNotSaveOrUpdateException("Cannot persist a null AuditEvent.");
		}
		getHibernateTemplate().saveOrUpdate(auditEvent);
	}

	/**
	 * Only the collection reference is checked here, not its elements; saveOrUpdateAll then
	 * handles each element as saveOrUpdate does.
	 */
	@Override
	public void saveOrUpdateAuditEvents(Collection<AuditEvent> auditEvents) {
		if (auditEvents == null) {
			throw new TelviRoCouldNotSaveOrUpdateException("Cannot persist a null Collection<AuditEvent>.");
		}
		getHibernateTemplate().saveOrUpdateAll(auditEvents);
	}

	/**
	 * Resolves an org name to its id. An unknown name throws TelviRoNotFoundException, and more
	 * than one org with the same name makes uniqueResult fail.
	 */
	private long getOrgId(String orgName) {
		Query query = getSession().createQuery(QUERY_ORG_ID);
		query.setParameter("orgName", orgName);
		Long result = (Long) query.uniqueResult();
		if (result == null) {
			throw new TelviRoNotFoundException();
		}
		
		return result.longValue();		
	}

	/**
	 * Returns the synchronizer-level events whose synchronization name also appears in an
	 * organization-level event for the given org, oldest first. An unknown org name throws
	 * TelviRoNotFoundException.
	 */
	public List<SynchronizerAuditEvent> getSynchronizerLevelEvents(String organization) {	    
		// The subquery collects the synchronization names recorded at organization level for the
		// org id. The outer query returns every synchronizer-level event with one of those names,
		// with no org filter of its own.
		Query query = getSession().createQuery(
			"select sae " +	 
			" from com.mitebex.apex.audit.SynchronizerAuditEvent as sae" +
			" where sae.syncLevel = :syncLevel " +
			" and sae.synchronizationName in " +
			" (select soae.synchronizationName " +
			"  from com.mitebex.apex.audit.SynchronizerOrganizationAuditEvent as soae " +
			"  where soae.syncLevel = :orgSyncLevel " +
			"  and soae.orgId = :organization) " +
			" order by sae.timestamp asc, sae.synchronizationName");

		query.setParameter("syncLevel", TelviRoSyncLevelType.SYNCHRONIZER.name());
		query.setParameter("orgSyncLevel", TelviRoSyncLevelType.ORGANIZATION.name());
		// getOrgId runs its own query first and throws before this query executes if the org name
		// is unknown.
		query.setParameter("organization", getOrgId(organization));

        return query.list();
	}

	/**
	 * Reads log-based rows through getEventLogData rather than the join-based path. It starts at
	 * index 0, returns at most FETCH_SIZE_LARGE_BATCH rows and sorts oldest first.
	 */
	public List<AuditReportRow> getEventAuditData(Event event, TimeZone timezone, boolean forMSPSupport, boolean isArchivedEvent) {
		return getEventLogData(event, timezone, forMSPSupport, isArchivedEvent, 0, FETCH_SIZE_LARGE_BATCH, true);
	}

	/**
	 * Builds a map from a parent notification id to the ids of its child notifications for one
	 * event. The parent is the live device notification when there is one, otherwise the recipient
	 * parent notification.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Map<Long, List<Long>> getNotificationIdTree(
			final Event event,
			boolean isArchiveReport) {
		// The _arc suffix selects the archive copies of all three tables, so the base and archive
		// tables must share column names.
		String tableSuffix = isArchiveReport ? "_arc" :"";

		// The left joins keep notifications that have neither a recipient parent nor a live device
		// row. Such rows come back with both extra columns null and are dropped in the loop.
		final String query = new StringBuilder()
		.append("select n.ntfn_id, r.parent_ntfn_id, l.dvc_ntfn_id\n")
		.append("from ntfn").append(tableSuffix).append(" n ").append("\n")
		.append("  left join recipient_ntfn").append(tableSuffix).append(" r on n.ntfn_id = r.ntfn_id ").append("\n")
		.append("  left join live_ntfn").append(tableSuffix)
						.append(" l on n.ntfn_id = l.ntfn_id").append(" \n")
		.append("where n.ev_id = ? \n")
		.append("order by r.parent_ntfn_id, dvc_ntfn_id ")
		.toString();

		final Map<Long, List<Long>> results = new HashMap<Long, List<Long>>();

		// doWork lends the session's JDBC connection so rows can be streamed with a fetch size.
		// The statement is closed in finally, while the connection stays with the session.
		this.getSession().doWork(new Work() {
			@SuppressWarnings("boxing")
			public void execute(Connection connection) throws SQLException {
				PreparedStatement st = connection.prepareStatement(query);
				try {

				// Rows arrive ordered by recipient parent and then by device notification, so each
				// parent's child list fills in that order.
				st.setLong(1, event.getId());
				st.setFetchSize(FETCH_SIZE_LARGE_BATCH);
				ResultSet rs = st.executeQuery();

				while (rs.next()) {
					// getLong returns 0 for SQL NULL, so wasNull is checked right after each read
					// to tell a missing parent from id 0.
					Long child = rs.getLong(1);
					Long directParent = rs.getLong(2);
					if (rs.wasNull()) {
						directParent = null;
					}
					Long liveParent = rs.getLong(3);
					if (rs.wasNull()) {
						liveParent = null;
					}
					// A live device parent takes precedence over the recipient parent. Example:
					// row (7, 3, 12) files 7 under 12, row (8, 3, null) files 8 under 3, and row
					// (9, null, null) is skipped.
					if (liveParent != null) {
						append(child, liveParent, results);
					} else if (directParent != null) {
						append(child, directParent, results);
					}
				}
				} finally {
					st.close();
				}
			}
		});

		// Only ids named as a parent by some row become keys, so notifications without children
		// are absent from the map rather than mapped to empty lists.
		return results;
	}

	/**
	 * Appends the company in brackets after the person's name. Example: ("Acme", "Ann", "Lee")
	 * gives "Ann Lee [Acme]"; an empty company name leaves "Ann Lee".
	 */
	private String getRecipientOwnerDescription(String companyName, String firstName, String lastName) {
		StringBuilder description = new StringBuilder(getRecipientOwnerDescription(firstName, lastName));
		if (!StringUtility.isEmptyString(companyName)) {
			description.append(" [").append(companyName).append("]");
		}
		return description.toString();
	}

	/**
	 * The space is written before the last name whether or not a first name was present. Example:
	 * (null, "Lee") gives " Lee" with a leading space, and two empty names give an empty string.
	 */
	private String getRecipientOwnerDescription(String firstName, String lastName) {
		StringBuilder description = new StringBuilder();
		if (!StringUtility.isEmptyString(firstName)) {
			description.append(firstName);
		}
		if (!StringUtility.isEmptyString(lastName)) {
			description.append(" ").append(lastName);
		}
		return description.toString();
	}

	/**
	 * Returns per-table sync results for one synchronization. Summary rows are used when any
	 * exist. Otherwise table-level events are listed per org and table, and the completed row
	 * counts and partial-failure field counts are merged onto them through applyRowResults.
	 */
	public List<SynchronizerTableAuditRow> getSynchronizationTableCounts(String synchronizationName) {

		// check for summary table audit events
		Query aggregatedQuery = getSession().createQuery(
				"select new com.mitebex.apex.model.reports.SynchronizerTableAuditRow (" +
				"  sat.synchronizationName," +
				"  sat.direction," +
				"  sat.orgName," +
				"  sat.timestamp," +
				"  sat.tableName," +
				"  sat.param1 " +
				", sat.param2 " +
				", sat.param3 " +
				" ) from com.mitebex.apex.audit.SynchronizerTableSummaryAuditEvent sat" +
				" where sat.synchronizationName = :synchronizationName" +
				" order by sat.tableName");

		aggregatedQuery.setString("synchronizationName", synchronizationName);
		@SuppressWarnings("unchecked")
		List<SynchronizerTableAuditRow> results = aggregatedQuery.list();

		// No aggregated info found, pull it from the table and row level audit events
		if (results.isEmpty()) {

			// Because of the Organization join and the status null check, table events with no
			// status, or with an org id that has no Organization row, are left out of the list.
			Query query = getSession().createQuery(
				"select new com.mitebex.apex.model.reports.SynchronizerTableAuditRow (" +
				"  sat.synchronizationName," +
				"  sat.direction," +
				"  o.name," +
				"  sat.processDate," +
				"  sat.tableName," +
				"  sat.status " +
				" ) from com.mitebex.apex.audit.SynchronizerTableAuditEvent sat, " +
				"    Organization o" +
				" where sat.synchronizationName = :synchronizationName " + 
				" and sat.syncLevel = :syncLevel " +
				"  and sat.status is not null " +
				" and sat.orgId = o.id" +
				" order by o.name, sat.tableName");

			query.setString("synchronizationName", synchronizationName);
			// syncLevel is stored as text and compared with the enum constant's name.
			query.setString("syncLevel", TelviRoSyncLevelType.TABLE.name());
			@SuppressWarnings("unchecked")
			List<SynchronizerTableAuditRow> results1 = query.list();
			results = results1;

			// Count completed row level audit events per organization, table and status
			Query rowStatusQuery = getSession().createQuery("select new com.mitebex.apex.model.reports.SynchronizerRowStatusCount(" +
				"            o.name, " +
				"            rae.tableName, " +
				"            rae.status, " +
				"            count(*))" +
				"       from com.mitebex.apex.audit.SynchronizerRowAuditEvent rae," +
				"            Organization o" +
				"       where rae.synchronizationName = ? " +
				"        and rae.syncLevel = ? " +
				"        and rae.status is not null" +
				"        and rae.syncAuditEventType = ?" +
				"        and o.id = rae.orgId" +
				"      group by o.name, rae.tableName, rae.status " +
				"      order by o.name, rae.tableName, rae.status");
			// The positional values bind in the order of the ? marks: synchronization name, ROW
			// level, then the COMPLETE event type.
			rowStatusQuery.setString(0, synchronizationName);
			rowStatusQuery.setString(1, TelviRoSyncLevelType.ROW.name());
			rowStatusQuery.setString(2, TelviRoSyncAuditEventType.COMPLETE.name());
			@SuppressWarnings("unchecked")
			List<SynchronizerRowStatusCount> rowResults = rowStatusQuery.list();
			// applyRowResults relies on both lists being sorted by org name and then table name,
			// which the two order by clauses provide; changing either ordering breaks the merge.
			applyRowResults(results, rowResults);
			
			// Count partially failed field level audit events per organization, table and status
			Query partialStatusQuery = getSession().createQuery("select new com.mitebex.apex.model.reports.SynchronizerRowStatusCount(" +
					"                o.name, " +
					"             fae.tableName, " +
					"             fae.status, " +
					"            count(*))" +
					"        from com.mitebex.apex.audit.SynchronizerFieldAuditEvent fae," +
					"             Organization o" +
					"        where fae.synchronizationName = ? " +
					"        and fae.syncLevel = ? " +
					"         and fae.status = ?" +
					"         and o.id = fae.orgId" +
					"       group by o.name, fae.tableName, fae.status " +
					"      order by o.name, fae.tableName, fae.status");
					partialStatusQuery.setString(0, synchronizationName);
					partialStatusQuery.setString(1, TelviRoSyncLevelType.FIELD.name());
					partialStatusQuery.setString(2, TelviRoSyncStatusType.PARTIAL_FAILURE.name());
					@SuppressWarnings("unchecked")
					List<SynchronizerRowStatusCount> partialResults = partialStatusQuery.list();
					// Applied after the completed counts, through the same merge on the same table
					// rows.
					applyRowResults(results, partialResults);
		}
		
		return results;
	}

	/**
	 * Walks both sorted lists in one merge pass. For each table row, every consecutive count that
	 * sameAs matches is handed to setTableValue, and then the walk moves to the next table row.
	 * The walk ends when either list runs out. Running out of counts surfaces as
	 * NoSuchElementException from next, which is caught and logged at debug. An empty count list
	 * ends the walk at the first next call with nothing applied.
	 */
	private void applyRowResults(
			List<SynchronizerTableAuditRow> tableList,
			List<SynchronizerRowStatusCount> rowList) {
		Iterator<SynchronizerTableAuditRow> tableItr = tableList.iterator();
		Iterator<SynchronizerRowStatusCount> rowItr = rowList.iterator();
		try {
			SynchronizerRowStatusCount currRow = rowItr.next();

			while (tableItr.hasNext()) {
				SynchronizerTableAuditRow currTable = tableItr.next();
				while (currRow.sameAs(currTable)) {
					currRow.setTableValue(currTable);
					currRow = rowItr.next();
				}
			}
		} catch (NoSuchElementException ex) {
			// end of list is expected here, ignore and continue
			logger.debug(ex.toString(),ex);
		}
	}

	/**
	 * Shared select list for the three failure queries. It is built once in a static block and
	 * left without its closing parenthesis, so each query can append extra columns and then close
	 * the constructor call with ")".
	 */
	private static final StringBuffer FAILURE_SELECT = new StringBuffer(1024);
	static {
		FAILURE_SELECT.append("select new com.mitebex.apex.model.reports.SynchronizerFailureAuditRow (");
		FAILURE_SELECT.append("      a.synchronizationName");
		FAILURE_SELECT.append("      , a.syncAuditEventType");
		FAILURE_SELECT.append("      , a.status");
		FAILURE_SELECT.append("      , a.syncLevel");
		FAILURE_SELECT.append("      , o.name");
		FAILURE_SELECT.append("      , a.processDate");
		FAILURE_SELECT.append("      , a.tableName");
		FAILURE_SELECT.append("      , a.auditMessage");
	}

	/**
	 * Adds the row key column for row- and field-level failures, so those rows use a
	 * SynchronizerFailureAuditRow constructor with more arguments.
	 */
	private static final StringBuffer FAILURE_SELECT_ROW = new StringBuffer(1024);
	static {
		FAILURE_SELECT_ROW.append(" , a.rowKey");
	}

	/**
	 * Five positional parameters, in this order: synchronization name, org id, table name, the
	 * status to exclude and the sync level. Every failure query binds them in that order. The
	 * aliases a and o must be declared by the from clause each query places before this text.
	 */
	private static final StringBuffer FAILURE_WHERE = new StringBuffer(1024);
	static {
		FAILURE_WHERE.append(" where a.synchronizationName = ?");
		FAILURE_WHERE.append("   and a.orgId = ?");
		FAILURE_WHERE.append("   and a.tableName = ?");
		FAILURE_WHERE.append("   and a.status is not null");
		FAILURE_WHERE.append("   and a.status != ?");
		FAILURE_WHERE.append("   and a.syncLevel = ?");
		FAILURE_WHERE.append("   and o.id = a.orgId");
	}

	/**
	 * Collects non-success audit entries for one synchronization, org and table at table, row and
	 * field level. The three blocks are concatenated in that order and each is sorted by its own
	 * order by, so the combined list is ordered block by block.
	 */
	@SuppressWarnings("unchecked")
	public List<SynchronizerFailureAuditRow> getSynchroniationTableFailures(
			String synchronizationName, String organization, String tableName) {

		// get table level errors
    	Query tableQuery = getSession().createQuery(
    			FAILURE_SELECT.toString() +
    			")" +
    			"  from com.mitebex.apex.audit.SynchronizerTableAuditEvent a, Organization o " +
    			FAILURE_WHERE.toString() +
    			" order by a.syncAuditEventType ");

		tableQuery.setString(0, synchronizationName);
		// getOrgId runs once per query here, three lookups in all, and an unknown org throws
		// before any list is read.
		tableQuery.setLong(1, getOrgId(organization));
		tableQuery.setString(2, tableName);
		// SUCCESS fills the "status != ?" slot, so every other non-null status counts as a
		// failure.
		tableQuery.setString(3, TelviRoSyncStatusType.SUCCESS.name());
		tableQuery.setString(4, TelviRoSyncLevelType.TABLE.name());
		List<SynchronizerFailureAuditRow> list = tableQuery.list();

		// get Row Level errors
    	Query rowQuery = getSession().createQuery(
    			FAILURE_SELECT.toString() +
    			FAILURE_SELECT_ROW.toString() +
    			")" +
    			"  from com.mitebex.apex.audit.SynchronizerRowAuditEvent a, Organization o " +
    			FAILURE_WHERE.toString() +
    			" order by a.syncAuditEventType, a.rowKey ");

    	rowQuery.setString(0, synchronizationName);
    	rowQuery.setLong(1, getOrgId(organization));
    	rowQuery.setString(2, tableName);
    	rowQuery.setString(3, TelviRoSyncStatusType.SUCCESS.name());
    	rowQuery.setString(4, TelviRoSyncLevelType.ROW.name());
    	list.addAll(rowQuery.list());

    	// get Field Level errors
    	Query fieldQuery = getSession().createQuery(
    			FAILURE_SELECT.toString() +
    			FAILURE_SELECT_ROW.toString() +
    			"       , a.fieldName" +
    			"       , a.fieldValue" +
    			")" +
    			"  from com.mitebex.apex.audit.SynchronizerFieldAuditEvent a, Organization o " +
    			FAILURE_WHERE.toString() +
    			" order by a.syncAuditEventType, a.rowKey, a.fieldName ");

    	fieldQuery.setString(0, synchronizationName);
    	fieldQuery.setLong(1, getOrgId(organization));
    	fieldQuery.setString(2, tableName);
    	fieldQuery.setString(3, TelviRoSyncStatusType.SUCCESS.name());
    	fieldQuery.setString(4, TelviRoSyncLevelType.FIELD.name());
    	// Field-level failures bind the FIELD level and add field name and value after the row
    	// key.
    	list.addAll(fieldQuery.list());

    	return list;
	}

	/**
	 * A null entity name falls through to criteria built on the ProcessAuditEvent class.
	 */
	public List<ProcessAuditEvent> getProcessAuditEvents(long eventId) {
		return getProcessAuditEvents(eventId, null);
	}

    @SuppressWarnings("unchecked")
	public List<ProcessAuditEvent> getProcessAuditEvents(long eventId, String entityName) {
    	Criteria criteria;
    	// An empty or null entityName selects the mapped ProcessAuditEvent class. Otherwise the
    	// criteria is built on that Hibernate entity name, which must be a mapped entity.
    	if (StringUtility.isEmptyString(entityName)) {
    		criteria = getSession().createCriteria(ProcessAuditEvent.class);
    	} else {
    		criteria = getSession().createCriteria(entityName);
    	}
        // Filters by the eventId property and returns results oldest first by the timestamp
        // property.
        criteria.add(Restrictions.eq(EVENT_ID, eventId));
        criteria.addOrder(Order.asc(TIMESTAMP));
        return (criteria.list());
    }

    /**
     * Phone call audit entries for one notification, matched on the ntfnId property and returned
     * oldest first.
     */
    @SuppressWarnings("unchecked")
	public List<PhoneCallAuditEvent> getPhoneAuditEventsForNotification(long notificationId) {
        Criteria criteria = getSession().createCriteria(PhoneCallAuditEvent.class);
        criteria.add(Restrictions.eq("ntfnId", notificationId));
        criteria.addOrder(Order.asc(TIMESTAMP));
        return (criteria.list());
    }

    /**
     * Uses the pruned query when partition pruning is available and then binds :aeActivePrune with
     * the mapped table name. Both checks call isPartitionPruneAvailable, so it must give the same
     * answer both times; otherwise the query lacks a parameter or receives an unknown one.
     */
    public UserServiceProviderAuditEvent getLastUserServiceProviderAuditEvent(long userServiceProviderId) {
    	String strQuery = QUERY_LATEST_USER_SERVICE_PROVIDER_EVENT;
    	if (isPartitionPruneAvailable()) {
    		strQuery = QUERY_LATEST_USER_SERVICE_PROVIDER_EVENT_USE_PRUNE;
    	}
    	Query query = getSession().createQuery(strQuery);
    	query.setParameter("userServiceProviderId", Long.valueOf(userServiceProviderId));
    	if (isPartitionPruneAvailable()) {
    		query.setParameter("aeActivePrune", getTableName(UserServiceProviderAuditEvent.class));
    	}
    	// Only the newest row is fetched, and null is returned when the provider has no events.
    	query.setMaxResults(MAX_RESULT);
    	@SuppressWarnings("unchecked") List<UserServiceProviderAuditEvent> list = (List<UserServiceProviderAuditEvent>) query.list();
    	if (list != null && !list.isEmpty()) {
    		return list.get(0);
    	}
    	return null;
    }

    /**
     * Same flow as the user provider lookup, run against protocol provider events and the protocol
     * provider's table name.
     */
    public ProtocolServiceProviderAuditEvent getLastProtocolServiceProviderAuditEvent(long protocolProviderId) {
    	String strQuery = QUERY_LATEST_PROTOCOL_SERVICE_PROVIDER_EVENT;
    	if (isPartitionPruneAvailable()) {
    		strQuery = QUERY_LATEST_PROTOCOL_SERVICE_PROVIDER_EVENT_USE_PRUNE;
    	}
    	Query query = getSession().createQuery(strQuery);
    	query.setParameter("protocolProviderId", Long.valueOf(protocolProviderId));
    	if (isPartitionPruneAvailable()) {
    		query.setParameter("aeActivePrune", getTableName(ProtocolServiceProviderAuditEvent.class));
    	}
    	query.setMaxResults(MAX_RESULT);
    	@SuppressWarnings("unchecked") List<ProtocolServiceProviderAuditEvent> list = (List<ProtocolServiceProviderAuditEvent>) query.list();
    	if (list != null && !list.isEmpty()) {
    		return list.get(0);
    	}
    	return null;
    }

	/**
	 * All job-detail entries for a synchronization, highest id first, or an empty list when there
	 * are none.
	 */
	public List<DatasyncJobDetailsAuditEvent> getSyncJobDetailsAuditEvent(String synchronizationName) {
		final String strSQL = "from DatasyncJobDetailsAuditEvent t where t.synchronizationName = :synchronizationName order by t.id desc";
		final Query query = getSession().createQuery(strSQL);
		query.setParameter("synchronizationName", synchronizationName);
		@SuppressWarnings("unchecked")
		List<DatasyncJobDetailsAuditEvent> list = (List<DatasyncJobDetailsAuditEvent>) query.list();
		return list;
	}

	/**
	 * Loads every non-LIVE notification of an event with its recipient, person, device and org
	 * names and turns each into a NotificationReportRow. It returns a map from each row to its
	 * child rows. Rows are grouped by parent notification id during the read and linked afterwards
	 * by matching each row's own notification id to a parent key.
	 */
	public Map<NotificationReportRow, List<NotificationReportRow>> getNotificationDataTree(
			final Event event, final boolean forMSPSupport, final TimeZone timeZone, boolean isArchivedEvent) {

		String tableSuffix = isArchivedEvent ? "_arc" : "";

		// Each column is aliased to its quoted table.column text so the loop can read it by that
		// label. Unless forMSPSupport is set, the extra clause keeps a device notification only
		// when its recipient or parent recipient has no org or matches the event company;
		// non-device rows always pass it. Device rows must also have a recipient and a parent
		// notification.
		final String query = new StringBuilder()
		.append("select n.ntfn_id \"n.ntfn_id\", n.delivery_status_changed_date \"n.delivery_status_changed_date\", \n")
		.append("    n.cat \"n.cat\", r.target_name \"r.target_name\", r.sub_target_name \"r.sub_target_name\", \n")
		.append("    p.first_name \"p.first_name\", p.last_name \"p.last_name\", dn.name \"dn.name\", \n")
		.append("    n.delivery_status \"n.delivery_status\", rn.last_resp_value \"rn.last_resp_value\", \n")
		.append("    rn.last_resp_received \"rn.last_resp_received\", pr.recipient_id \"pr.recipient_id\", \n")
		.append("    r.recipient_id \"r.recipient_id\", sn.sub_id \"sn.sub_id\", \n")
		.append("    rn.parent_ntfn_id \"rn.parent_ntfn_id\", d.person_id, \n")
		.append("    ro.name \"ro.name\", r.org_id \"r.org_id\", d.person_id \n, n.type \"n.type\" \n")
		.append("from ntfn").append(tableSuffix).append(" n \n")
		.append("  left join recipient_ntfn").append(tableSuffix).append(" rn on n.ntfn_id = rn.ntfn_id \n")
		.append("  left join recipients r on rn.recipient_id = r.recipient_id \n")
		.append("  left join recipient_ntfn").append(tableSuffix).append(" prn on rn.parent_ntfn_id = prn.ntfn_id \n")
		.append("  left join recipients pr on prn.recipient_id = pr.recipient_id \n")
		.append("  left join orgs ro on r.org_id = ro.org_id \n")
		.append("  left join dvc d on r.recipient_id = d.dvc_id \n")
		.append("  left join persons p on r.recipient_id = p.person_id or d.person_id = p.person_id \n")
		.append("  left join org_dvc_names dn on r.org_dvc_name_id = dn.org_dvc_name_id \n")
		.append("  left join sns").append(tableSuffix).append(" sn on n.ntfn_id = sn.ntfn_id \n")
		.append("where n.ev_id = ? and n.cat != 'LIVE' \n")
		.append(forMSPSupport ? "" : "  and (r.org_id is null or r.org_id = ? or pr.org_id is null or pr.org_id = ? or n.cat != 'DEVICE') \n")
		.append("   and (n.cat != 'DEVICE' or (rn.recipient_id is not null and rn.parent_ntfn_id is not null)) \n")
		.append("order by n.creation_date ")
		.toString();

		final DateFormat formatter = ActivityReportRowImpl.getPersonalizedDateFormatter(timeZone);
		// The TreeMap orders groups by ascending parent id, so the -1 group of top-level rows
		// comes ahead of any positive id.
		final Map<Long, List<NotificationReportRow>> rowsByParentNtfnId = new TreeMap<Long, List<NotificationReportRow>>();

		this.getSession().doWork(new Work() {
			@SuppressWarnings("boxing")
			public void execute(Connection connection) throws SQLException {
				PreparedStatement st = connection.prepareStatement(query);
				try {

				st.setLong(1, event.getId());

				// Parameters 2 and 3 exist only when the org clause was appended, so they are
				// bound under the same condition.
				if (!forMSPSupport) {
					st.setLong(2, event.getCompanyId());
					st.setLong(3, event.getCompanyId());
				}

				st.setFetchSize(FETCH_SIZE_LARGE_BATCH);
				ResultSet rs = st.executeQuery();

				while (rs.next()) {
					Long id = rs.getLong("n.ntfn_id");
					Date lastTransitionDate = rs.getTimestamp("n.delivery_status_changed_date", GMT);
					String recipientType = rs.getString("n.cat");
					String targetName = rs.getString("r.target_name");
					String subTargetName = rs.getString("r.sub_target_name");
					String firstName = rs.getString("p.first_name");
					String lastName = rs.getString("p.last_name");
					String deviceName = rs.getString("dn.name");
					// valueOf throws for a status text with no matching DeliveryStatus constant,
					// or for a null one, and that aborts the whole read.
					DeliveryStatus status = DeliveryStatus.valueOf(rs.getString("n.delivery_status"));
					String response = rs.getString("rn.last_resp_value");
					Date responseDate = rs.getTimestamp("rn.last_resp_received", GMT);

					// getLong yields 0 for a null org, and displayCompanyName below treats 0 as no
					// org.
					Long orgId = rs.getLong("r.org_id");
					Long parentId = rs.getLong("pr.recipient_id");
					if (rs.wasNull()) {
						parentId = null;
					}
					String companyName = rs.getString("ro.name");
					String notifType = rs.getString("n.type");

					long eventCompanyId = event.getCompanyId();

					// The company name is shown only for recipients belonging to another org than
					// the event's. Example: event company 10 with recipient org 20 gives true; org
					// 10, or a null org read as 0, gives false.
					boolean displayCompanyName = orgId != 0L && eventCompanyId != orgId;
					
					boolean initiation = NotificationType.INITIATION.name().equals(notifType);
					boolean conclusion = NotificationType.CONCLUSION.name().equals(notifType);

					// This value is not checked with wasNull, so a notification without a
					// recipient carries 0 here.
					Long recipientId = rs.getLong("r.recipient_id");
					boolean isSubscription = rs.getObject("sn.sub_id") != null;

					String recipient;
					String recipientOwnerDescription;

					// SOURCE rows show "*". DEVICE rows show the device name, with the owning
					// person (plus the company when foreign) as the owner description. Other
					// categories get a composite name from RecipientNameUtility and no owner
					// description.
					if (recipientType.equals("SOURCE")) {
						recipient = "*";
						recipientOwnerDescription = null;
					} else if (recipientType.equals("DEVICE")) {
						recipient = deviceName;
						if (displayCompanyName) {
							recipientOwnerDescription = getRecipientOwnerDescription(companyName, firstName, lastName);
						} else {
							recipientOwnerDescription = getRecipientOwnerDescription(firstName, lastName);
						}
					} else {
						RecipientNameUtility ru = new RecipientNameUtility();
						if (displayCompanyName) {
							recipient = ru.getRecipientName(companyName, recipientType, targetName, subTargetName, firstName, lastName, deviceName);
						} else {
							recipient = ru.getRecipientName(recipientType, targetName, subTargetName, firstName, lastName, deviceName);
						}
						recipientOwnerDescription = null;
					}

					// "unavailable" stands in for a missing transition date, while a missing
					// response date stays null.
					String dateString = lastTransitionDate == null ? "unavailable" : formatter.format(lastTransitionDate);

					NotificationReportRow row = new NotificationReportRow(id, lastTransitionDate, dateString, recipientType,
							recipientId, recipient, parentId, recipientOwnerDescription, status, response, responseDate,
							responseDate == null ? null : formatter.format(responseDate), isSubscription, initiation, conclusion);

					// -1 marks rows without a parent notification, so all top-level rows share one
					// group.
					Long parentNtfnId = rs.getLong("rn.parent_ntfn_id");
					if (rs.wasNull()) {
						parentNtfnId = -1L;
					}
					// Rows for the same parent accumulate in query order, which is creation date
					// order.
					List<NotificationReportRow> rows = rowsByParentNtfnId.get(parentNtfnId);

					if (rows == null) {
						rows = new ArrayList<NotificationReportRow>();
					}

					rows.add(row);
					rowsByParentNtfnId.put(parentNtfnId, rows);
				}
				} finally {
					st.close();
				}
			}
		});

		// Every row becomes a key, whether top-level or not. Its children are found by looking up
		// its notification id among the parent keys, with an immutable empty list when there are
		// none. Example: a top-level row with id 5 and two rows whose parent_ntfn_id is 5 gives
		// the entry row5 to those two rows, and each of them maps to its own children.
		Map<NotificationReportRow, List<NotificationReportRow>> results = new HashMap<NotificationReportRow, List<NotificationReportRow>>();
		for (List<NotificationReportRow> rowList : rowsByParentNtfnId.values()) {
			for (NotificationReportRow row : rowList) {
				List<NotificationReportRow> children = rowsByParentNtfnId.get(row.getNotificationId());
				if (children == null) {
					children = Collections.emptyList();
				}
				results.put(row, children);
			}
		}

		return results;
	}

	/**
	 * Adds child under parent only once, since the contains check scans the list and ignores a
	 * repeated pair. put stores the same list again when it already existed.
	 */
	private <A> void append(A child, A parent, Map<A, List<A>> results) {
		List<A> children = results.containsKey(parent) ? results.get(parent) : new ArrayList<A>();

		if (!children.contains(child)) {
			children.add(child);
		}

		results.put(parent, children);
	}

	/**
	 * Returns true when the event id appears in evs_arc. uniqueResult throws if the id appears
	 * there more than once.
	 */
	public boolean isEventArchived(Event event) {
		String query = "select a.ev_id from evs_arc a where a.ev_id = ?";
		SQLQuery q = getSession().createSQLQuery(query);
		q.setParameter(0, event.getId());
		q.addScalar("ev_id", LongType.INSTANCE);
		Long id = (Long)q.uniqueResult();
		return (id != null);
	}

	/**
	 * Events that forbid runtime audit data are counted from the log columns stored on each audit
	 * row; other events use the join through the notification tables. getEventReportData makes the
	 * same choice, so totals and pages agree.
	 */
	public long getEventReportDataSize(Event event, boolean forMSPSupport, boolean isArchivedEvent) {
		if (event.forbidRuntimeAuditData()) {
			return getEventLogDataSize(event, forMSPSupport, isArchivedEvent);
		} else {
			return getEventAuditDataSize(event, forMSPSupport, isArchivedEvent);
		}
	}

	public List<AuditReportRow> getEventReportData(Event event, TimeZone timezone, boolean forMSPSupport,
			boolean isArchivedEvent, int startIndex, int pageSize, boolean sortingAscending) {
		if (event.forbidRuntimeAuditData()) {
			return getEventLogData(event, timezone, forMSPSupport, isArchivedEvent, startIndex, pageSize, sortingAscending);
		} else {
			return getEventAuditData(event, timezone, forMSPSupport, isArchivedEvent, startIndex, pageSize, sortingAscending);
		}
	}

	/**
	 * Uses the same from and where clauses as getEventAuditData, so the result equals that
	 * method's unpaged row count. An edit to one query must be mirrored in the other.
	 */
	private long getEventAuditDataSize(Event event, boolean forMSPSupport, boolean isArchivedEvent) {
		String tableSuffix = isArchivedEvent ? "_arc" : "";
		// The prn and pr joins are added only together with the org filter, because only that
		// filter refers to pr.
		String mspJoin = forMSPSupport
				? ""
				: new StringBuilder()
					.append("  left join recipient_ntfn").append(tableSuffix).append(" prn on rn.parent_ntfn_id = prn.ntfn_id \n")
					.append("  left join recipients pr on prn.recipient_id = pr.recipient_id \n")
					.toString();
		// Keeps rows whose notification recipient, or its parent recipient, has no org or matches
		// the event company, and whose audit recipient has no org or matches it. Both named
		// parameters receive the event company id.
		String mspWhereClause = forMSPSupport
				? ""
				: "  and (nr.org_id is null or nr.org_id = :notificationOrgId or pr.org_id is null or pr.org_id = :recipientOrgId) \n"
					+ "  and (ar.org_id is null or ar.org_id = :recipientOrgId) \n";
		String query = new StringBuilder()
			.append("select count(*) \n")
			.append("from audit_evs_all").append(tableSuffix).append(" a \n")
			.append("  left join recipients ar on a.recipient_id = ar.recipient_id \n")
			.append("  left join orgs aro on ar.org_id = aro.org_id \n")
			.append("  left join dvc ard on ar.recipient_id = ard.dvc_id \n")
			.append("  left join persons arp on ar.recipient_id = arp.person_id or ard.person_id = arp.person_id \n")
			.append("  left join org_dvc_names ardn on ar.org_dvc_name_id = ardn.org_dvc_name_id \n")
			.append("  left join ntfn").append(tableSuffix).append(" n on a.ntfn_id = n.ntfn_id \n")
			.append("  left join live_ntfn").append(tableSuffix).append(" ln on n.ntfn_id = ln.ntfn_id \n")
			.append("  left join recipient_ntfn").append(tableSuffix).append(" rn on n.ntfn_id = rn.ntfn_id or ln.dvc_ntfn_id = rn.ntfn_id \n")
			.append("  left join recipients nr on rn.recipient_id = nr.recipient_id \n")
			.append(mspJoin)
			.append("  left join orgs nro on nr.org_id = nro.org_id \n")
			.append("  left join dvc nrd on nr.recipient_id = nrd.dvc_id \n")
			.append("  left join persons nrp on nr.recipient_id = nrp.person_id or nrd.person_id = nrp.person_id \n")
			.append("  left join org_dvc_names nrdn on nr.org_dvc_name_id = nrdn.org_dvc_name_id \n")
			.append("where a.ev_id = :eventId and a.ap_audit_ev_type not in (:filteredType) ")
			.append(mspWhereClause)
			.toString();
		SQLQuery q = getSession().createSQLQuery(query.toString());
		long eventCompanyId = event.getCompanyId();
		q.setParameter("eventId", event.getId());
		if (!forMSPSupport) {
			q.setParameter("notificationOrgId", eventCompanyId);
			q.setParameter("recipientOrgId", eventCompanyId);
		}
		// Event types listed in FILTERED_TYPES are excluded from every report count and page
		// query.
		q.setParameterList("filteredType", getFilterTypes());

		// count(*) arrives as whatever numeric type the driver returns, so it is read through
		// Number.
		return ((Number)q.uniqueResult()).longValue();
	}

	/**
	 * Join-based report rows. The notification recipient is reached through recipient_ntfn, either
	 * directly from the notification or through its live device notification. An audit entry
	 * therefore yields one row for each recipient_ntfn row that matches either way.
	 */
	@SuppressWarnings("unchecked")
	private List<AuditReportRow> getEventAuditData(Event event, TimeZone timezone, boolean forMSPSupport,
			boolean isArchivedEvent, int startIndex, int pageSize, boolean sortingAscending) {
		String tableSuffix = isArchivedEvent ? "_arc" : "";
		String mspJoin = forMSPSupport
				? ""
				: new StringBuilder()
					.append("  left join recipient_ntfn").append(tableSuffix).append(" prn on rn.parent_ntfn_id = prn.ntfn_id \n")
					.append("  left join recipients pr on prn.recipient_id = pr.recipient_id \n")
					.toString();
		String mspWhereClause = forMSPSupport
				? ""
				: "  and (nr.org_id is null or nr.org_id = :notificationOrgId or pr.org_id is null or pr.org_id = :recipientOrgId) \n"
					+ "  and (ar.org_id is null or ar.org_id = :recipientOrgId) \n";
		// The audit id breaks ties between equal creation dates, which gives paging a stable
		// order. The recipient paging queries below rely on the same two-key order.
		String orderClause = sortingAscending
				? " order by a.creation_date asc, a.audit_ev_id asc \n"
				: " order by a.creation_date desc, a.audit_ev_id desc \n";
		String query = new StringBuilder()
			.append("select a.creation_date creationDate, \n")
			.append("   a.ap_audit_ev_type auditType, \n")
			.append("   a.ap_audit_msg message, \n")
			.append("   ar.target_name targetName, \n")
			.append("   ar.sub_target_name subTargetName, \n")
			.append("   ar.recipient_cat recipientCategory, \n")
			.append("   arp.first_name recipientFirstName, \n")
			.append("   arp.last_name recipientLastName, \n")
			.append("   ardn.name recipientDeviceName, \n")
			.append("   ard.person_id recipientPersonId, \n")
			.append("   aro.org_id recipientOrgId, \n")
			.append("   aro.name recipientOrgName, \n")
			.append("   nr.target_name notificationTargetName, \n")
			.append("   nr.sub_target_name notificationSubTargetName, \n")
			.append("   nr.recipient_cat ntfnRecipientCategory, \n")
			.append("   nrp.first_name ntfnRecipientFirstName, \n")
			.append("   nrp.last_name ntfnRecipientLastName, \n")
			.append("   nrdn.name ntfnRecipientDeviceName, \n")
			.append("   nrd.person_id ntfnRecipientPersonId, \n")
			.append("   nro.org_id ntfnRecipientOrgId, \n")
			.append("   nro.name ntfnRecipientOrgName, \n")
			.append("   n.cat notificationCategory, \n")
			.append("   rn.escalation_level notificationEscalation, \n")
			.append("   rn.recipient_id notificationRecipientId, \n")
			.append("   a.audit_ev_id auditEventId, \n")
			.append("   nrd.dvc_type deviceType, \n")
			.append("   a.ntfn_id notificationId, \n")
			.append("   ln.dvc_ntfn_id deviceNtfnId, \n")
			.append("   rn.parent_ntfn_id parentNotificationId, \n")
			.append("   rn.root_ntfn_id rootNotificationId \n")
			.append("from audit_evs_all").append(tableSuffix).append(" a \n")
			.append("  left join recipients ar on a.recipient_id = ar.recipient_id \n")
			.append("  left join orgs aro on ar.org_id = aro.org_id \n")
			.append("  left join dvc ard on ar.recipient_id = ard.dvc_id \n")
			.append("  left join persons arp on ar.recipient_id = arp.person_id or ard.person_id = arp.person_id \n")
			.append("  left join org_dvc_names ardn on ar.org_dvc_name_id = ardn.org_dvc_name_id \n")
			.append("  left join ntfn").append(tableSuffix).append(" n on a.ntfn_id = n.ntfn_id \n")
			.append("  left join live_ntfn").append(tableSuffix).append(" ln on n.ntfn_id = ln.ntfn_id \n")
			.append("  left join recipient_ntfn").append(tableSuffix).append(" rn on n.ntfn_id = rn.ntfn_id or ln.dvc_ntfn_id = rn.ntfn_id \n")
			.append("  left join recipients nr on rn.recipient_id = nr.recipient_id \n")
			.append(mspJoin)
			.append("  left join orgs nro on nr.org_id = nro.org_id \n")
			.append("  left join dvc nrd on nr.recipient_id = nrd.dvc_id \n")
			.append("  left join persons nrp on nr.recipient_id = nrp.person_id or nrd.person_id = nrp.person_id \n")
			.append("  left join org_dvc_names nrdn on nr.org_dvc_name_id = nrdn.org_dvc_name_id \n")
			.append("where a.ev_id = :eventId and a.ap_audit_ev_type not in (:filteredType) ")
			.append(mspWhereClause)
			.append(orderClause)
			.toString();
		List<AuditReportRow> results = new ArrayList<AuditReportRow>();
		SQLQuery q = getSession().createSQLQuery(query.toString());
		// Each addScalar name must match a select alias, and aliasToBean sets the
		// InnerAuditReportRow property of that name. An alias, its scalar and the property must
		// therefore change together.
		q.addScalar("creationDate", new CustomType(new TimestampUTCUserType()));
		q.addScalar("auditType", StandardBasicTypes.STRING);
		q.addScalar("message", StandardBasicTypes.STRING);
		q.addScalar("targetName", StandardBasicTypes.STRING);
		q.addScalar("subTargetName", StandardBasicTypes.STRING);
		q.addScalar("recipientCategory", StandardBasicTypes.STRING);
		q.addScalar("recipientFirstName", StandardBasicTypes.STRING);
		q.addScalar("recipientLastName", StandardBasicTypes.STRING);
		q.addScalar("recipientDeviceName", StandardBasicTypes.STRING);
		q.addScalar("recipientPersonId", StandardBasicTypes.LONG);
		q.addScalar("recipientOrgId", StandardBasicTypes.LONG);
		q.addScalar("recipientOrgName", StandardBasicTypes.STRING);
		q.addScalar("notificationTargetName", StandardBasicTypes.STRING);
		q.addScalar("notificationSubTargetName", StandardBasicTypes.STRING);
		q.addScalar("ntfnRecipientCategory", StandardBasicTypes.STRING);
		q.addScalar("ntfnRecipientFirstName", StandardBasicTypes.STRING);
		q.addScalar("ntfnRecipientLastName", StandardBasicTypes.STRING);
		q.addScalar("ntfnRecipientDeviceName", StandardBasicTypes.STRING);
		q.addScalar("ntfnRecipientPersonId", StandardBasicTypes.LONG);
		q.addScalar("ntfnRecipientOrgId", StandardBasicTypes.LONG);
		q.addScalar("ntfnRecipientOrgName", StandardBasicTypes.STRING);
		q.addScalar("notificationCategory", StandardBasicTypes.STRING);
		q.addScalar("notificationEscalation", StandardBasicTypes.INTEGER);
		q.addScalar("notificationRecipientId", StandardBasicTypes.LONG);
		q.addScalar("auditEventId", StandardBasicTypes.LONG);
		q.addScalar("deviceType", StandardBasicTypes.STRING);
		q.addScalar("notificationId", StandardBasicTypes.LONG);
		q.addScalar("deviceNtfnId", StandardBasicTypes.LONG);
		q.addScalar("parentNotificationId", StandardBasicTypes.LONG);
		q.addScalar("rootNotificationId", StandardBasicTypes.LONG);
		Long eventCompanyId = event.getCompanyId();
		q.setParameter("eventId", event.getId());
		if (!forMSPSupport) {
			q.setParameter("notificationOrgId", eventCompanyId);
			q.setParameter("recipientOrgId", eventCompanyId);
		}
		q.setParameterList("filteredType", getFilterTypes());
		// A startIndex of 0 or below leaves the offset unset, and a pageSize of 0 or below leaves
		// the result unbounded. Example: startIndex 50 with pageSize 25 returns rows 51 to 75 of
		// the sorted list.
		if (startIndex > 0) {
			q.setFirstResult(startIndex);
		}
		if (pageSize > 0) {
			q.setMaxResults(pageSize);
		}
		q.setResultTransformer(Transformers.aliasToBean(InnerAuditReportRow.class));
		List<InnerAuditReportRow> list = q.list();
		if (list != null && !list.isEmpty()) {
			for (InnerAuditReportRow ir : list) {
				// The event company id is passed along so each display row is built relative to
				// the event's own company.
				AuditReportRow r = ir.getReportRow(eventCompanyId);
				results.add(r);
			}
		}
		return results;
	}

	/**
	 * Counts the log-based rows. The notification recipient comes straight from
	 * a.ntfn_recipient_id without the notification-table joins, and the org filter has no
	 * parent-recipient branch. The query must stay in step with getEventLogData.
	 */
	private long getEventLogDataSize(Event event, boolean forMSPSupport, boolean isArchivedEvent) {
		String tableSuffix = isArchivedEvent ? "_arc" : "";
		String mspWhereClause = forMSPSupport
				? ""
				: "  and (nr.org_id is null or nr.org_id = :notificationOrgId) \n"
					+ "  and (ar.org_id is null or ar.org_id = :recipientOrgId) \n";
		String query = new StringBuilder()
			.append("select count(*) \n")
			.append(" from audit_evs_all").append(tableSuffix).append(" a \n")
			.append(" left join recipients ar on a.recipient_id = ar.recipient_id \n")
			.append(" left join orgs aro on ar.org_id = aro.org_id \n")
			.append(" left join dvc ard on ar.recipient_id = ard.dvc_id \n")
			.append(" left join persons arp on ar.recipient_id = arp.person_id or ard.person_id = arp.person_id \n")
			.append(" left join org_dvc_names ardn on ar.org_dvc_name_id = ardn.org_dvc_name_id \n")
			.append(" left join recipients nr on a.ntfn_recipient_id = nr.recipient_id \n")
			.append(" left join orgs nro on nr.org_id = nro.org_id \n")
			.append(" left join dvc nrd on nr.recipient_id = nrd.dvc_id \n")
			.append(" left join persons nrp on nr.recipient_id = nrp.person_id or nrd.person_id = nrp.person_id \n")
			.append(" left join org_dvc_names nrdn on nr.org_dvc_name_id = nrdn.org_dvc_name_id \n")
			.append(" where a.ev_id = :eventId and a.ap_audit_ev_type not in (:filteredType) \n")
			.append(mspWhereClause)
			.toString();
		SQLQuery q = getSession().createSQLQuery(query.toString());
		long eventCompanyId = event.getCompanyId();
		q.setParameter("eventId", event.getId());
		if (!forMSPSupport) {
			q.setParameter("notificationOrgId", eventCompanyId);
			q.setParameter("recipientOrgId", eventCompanyId);
		}
		q.setParameterList("filteredType", getFilterTypes());

		return ((Number)q.uniqueResult()).longValue();
	}

	/**
	 * Log-based report rows. Category, notification recipient, parent and root ids are read from
	 * columns stored on the audit row. The anrd join supplies the device type when the
	 * notification recipient is a device.
	 */
	@SuppressWarnings("unchecked")
	private List<AuditReportRow> getEventLogData(Event event, TimeZone timezone, boolean forMSPSupport,
			boolean isArchivedEvent, int startIndex, int pageSize, boolean sortingAscending) {
		String tableSuffix = isArchivedEvent ? "_arc" : "";
		String mspWhereClause = forMSPSupport
				? ""
				: "  and (nr.org_id is null or nr.org_id = :notificationOrgId) \n"
					+ "  and (ar.org_id is null or ar.org_id = :recipientOrgId) \n";
		String orderClause = sortingAscending
				? " order by a.creation_date asc, a.audit_ev_id asc\n"
				: " order by a.creation_date desc, a.audit_ev_id desc \n";
		String query = new StringBuilder()
			.append("select a.creation_date creationDate, \n")
			.append("   a.ap_audit_ev_type auditType, \n")
			.append("   a.ap_audit_msg message, \n")
			.append("   ar.target_name targetName, \n")
			.append("   ar.sub_target_name subTargetName, \n")
			.append("   ar.recipient_cat recipientCategory, \n")
			.append("   arp.first_name recipientFirstName, \n")
			.append("   arp.last_name recipientLastName, \n")
			.append("   ardn.name recipientDeviceName, \n")
			.append("   ard.person_id recipientPersonId, \n")
			.append("   aro.org_id recipientOrgId, \n")
			.append("   aro.name recipientOrgName, \n")
			.append("   nr.target_name notificationTargetName, \n")
			.append("   nr.sub_target_name notificationSubTargetName, \n")
			.append("   nr.recipient_cat ntfnRecipientCategory, \n")
			.append("   nrp.first_name ntfnRecipientFirstName, \n")
			.append("   nrp.last_name ntfnRecipientLastName, \n")
			.append("   nrdn.name ntfnRecipientDeviceName, \n")
			.append("   nrd.person_id ntfnRecipientPersonId, \n")
			.append("   nro.org_id ntfnRecipientOrgId, \n")
			.append("   nro.name ntfnRecipientOrgName, \n")
			.append("   a.ntfn_cat notificationCategory, \n")
			.append("   a.ntfn_recipient_id notificationRecipientId, \n")
			.append("   a.audit_ev_id auditEventId, \n")
			.append("   anrd.dvc_type deviceType, \n")
			.append("   a.ntfn_id notificationId, \n")
			.append("   a.parent_ntfn_id parentNotificationId, \n")
			.append("   a.root_ntfn_id rootNotificationId \n")
			.append(" from audit_evs_all").append(tableSuffix).append(" a \n")
			.append(" left join recipients ar on a.recipient_id = ar.recipient_id \n")
			.append(" left join orgs aro on ar.org_id = aro.org_id \n")
			.append(" left join dvc ard on ar.recipient_id = ard.dvc_id \n")
			.append(" left join dvc anrd on a.ntfn_recipient_id = anrd.dvc_id \n")
			.append(" left join persons arp on ar.recipient_id = arp.person_id or ard.person_id = arp.person_id \n")
			.append(" left join org_dvc_names ardn on ar.org_dvc_name_id = ardn.org_dvc_name_id \n")
			.append(" left join recipients nr on a.ntfn_recipient_id = nr.recipient_id \n") // Join to either the recipient or the device
			.append(" left join orgs nro on nr.org_id = nro.org_id \n")
			.append(" left join dvc nrd on nr.recipient_id = nrd.dvc_id \n")
			.append(" left join persons nrp on nr.recipient_id = nrp.person_id or nrd.person_id = nrp.person_id \n")
			.append(" left join org_dvc_names nrdn on nr.org_dvc_name_id = nrdn.org_dvc_name_id \n")
			.append(" where a.ev_id = :eventId and a.ap_audit_ev_type not in (:filteredType) \n")
			.append(mspWhereClause)
			.append(orderClause)
			.toString();
		List<AuditReportRow> results = new ArrayList<AuditReportRow>();
		SQLQuery q = getSession().createSQLQuery(query.toString());
		q.addScalar("creationDate", new CustomType(new TimestampUTCUserType()));
		q.addScalar("auditType", StandardBasicTypes.STRING);
		q.addScalar("message", StandardBasicTypes.STRING);
		q.addScalar("targetName", StandardBasicTypes.STRING);
		q.addScalar("subTargetName", StandardBasicTypes.STRING);
		q.addScalar("recipientCategory", StandardBasicTypes.STRING);
		q.addScalar("recipientFirstName", StandardBasicTypes.STRING);
		q.addScalar("recipientLastName", StandardBasicTypes.STRING);
		q.addScalar("recipientDeviceName", StandardBasicTypes.STRING);
		q.addScalar("recipientPersonId", StandardBasicTypes.LONG);
		q.addScalar("recipientOrgId", StandardBasicTypes.LONG);
		q.addScalar("recipientOrgName", StandardBasicTypes.STRING);
		q.addScalar("notificationTargetName", StandardBasicTypes.STRING);
		q.addScalar("notificationSubTargetName", StandardBasicTypes.STRING);
		q.addScalar("ntfnRecipientCategory", StandardBasicTypes.STRING);
		q.addScalar("ntfnRecipientFirstName", StandardBasicTypes.STRING);
		q.addScalar("ntfnRecipientLastName", StandardBasicTypes.STRING);
		q.addScalar("ntfnRecipientDeviceName", StandardBasicTypes.STRING);
		q.addScalar("ntfnRecipientPersonId", StandardBasicTypes.LONG);
		q.addScalar("ntfnRecipientOrgId", StandardBasicTypes.LONG);
		q.addScalar("ntfnRecipientOrgName", StandardBasicTypes.STRING);
		q.addScalar("notificationCategory", StandardBasicTypes.STRING);
		q.addScalar("notificationRecipientId", StandardBasicTypes.LONG);
		q.addScalar("auditEventId", StandardBasicTypes.LONG);
		q.addScalar("deviceType", StandardBasicTypes.STRING);
		q.addScalar("notificationId", StandardBasicTypes.LONG);
		q.addScalar("parentNotificationId", StandardBasicTypes.LONG);
		q.addScalar("rootNotificationId", StandardBasicTypes.LONG);
		Long eventCompanyId = event.getCompanyId();
		q.setParameter("eventId", event.getId());
		if (!forMSPSupport) {
			q.setParameter("notificationOrgId", eventCompanyId);
			q.setParameter("recipientOrgId", eventCompanyId);
		}
		q.setParameterList("filteredType", getFilterTypes());
		if (startIndex > 0) {
			q.setFirstResult(startIndex);
		}
		if (pageSize > 0) {
			q.setMaxResults(pageSize);
		}
		q.setResultTransformer(Transformers.aliasToBean(InnerAuditReportRow.class));
		List<InnerAuditReportRow> list = q.list();
		if (list != null && !list.isEmpty()) {
			for (InnerAuditReportRow ir : list) {
				AuditReportRow r = ir.getReportRow(eventCompanyId);
				results.add(r);
			}
		}
		return results;
	}

	/**
	 * Counts one recipient's audit entries in an event, excluding the filtered types. The
	 * recipients tables are joined only when the org filter needs nr and ar.
	 */
	@Override
	public int getTotalNumberOfAuditEventsForRecipient(Event event,
			boolean isArchivedEvent, boolean forMSPSupport, long recipientId) {
		String mspWhereClause = forMSPSupport
				? ""
				: " and (nr.org_id is null or nr.org_id = :orgId) "
					+ "and (ar.org_id is null or ar.org_id = :orgId) ";
		String mspTableChoice = forMSPSupport
				? ""
				: " left join recipients nr on ae.ntfn_recipient_id = nr.recipient_id "
				+ "left join recipients ar on ae.recipient_id = ar.recipient_id ";
		// Entries are tied to a recipient through ntfn_recipient_id, the recipient that was
		// notified, not through ae.recipient_id.
		String sql = "select count(1) as cnt from audit_evs_all ae " + mspTableChoice + "where ae.ap_audit_ev_type not in (:filteredType) and ae.ev_id = :eventId "
				+ "and ae.ntfn_recipient_id = :recipientId " + mspWhereClause;
		// A plain text replace points every occurrence of audit_evs_all at the archive table.
		if (isArchivedEvent) {
			sql = sql.replace("audit_evs_all", "audit_evs_all_arc");
		}
		SQLQuery q = getSession().createSQLQuery(sql);
		q.addScalar("cnt", StandardBasicTypes.INTEGER);
		q.setParameter("eventId", event.getId());
		q.setParameter("recipientId", recipientId);
		q.setParameterList("filteredType", getFilterTypes());
		if (!forMSPSupport) {
			q.setParameter("orgId", event.getCompanyId());
		}
		// count(1) is read as an INTEGER through the cnt scalar.
		return ((Integer)q.uniqueResult()).intValue();
	}

	/**
	 * Id of the first audit entry of the event by creation date and then id, across all types and
	 * recipients, or 0 when the event has none.
	 */
	@Override
	public long getEarliestAuditEventId(Event event, boolean isArchivedEvent) {
		String sql = "select ae.audit_ev_id from audit_evs_all ae where ae.ev_id = :eventId "
				+ "order by ae.creation_date asc, ae.audit_ev_id asc";
		if (isArchivedEvent) {
			sql = sql.replace("audit_evs_all", "audit_evs_all_arc");
		}
		SQLQuery q = getSession().createSQLQuery(sql);
		q.setParameter("eventId", event.getId());
		q.setMaxResults(1);
		List<Number> result = q.list();
		if (result.isEmpty()) {
			return 0L;
		}
		return result.get(0).longValue();
	}

	/**
	 * Id of the entry that sorts last by creation date and then id, meaning the most recently
	 * created one, or 0 when there is none.
	 */
	@Override
	public long getOldestAuditEventId(Event event, boolean isArchivedEvent) {
		String sql = "select ae.audit_ev_id from audit_evs_all ae where ae.ev_id = :eventId "
				+ "order by ae.creation_date desc, ae.audit_ev_id desc";
		if (isArchivedEvent) {
			sql = sql.replace("audit_evs_all", "audit_evs_all_arc");
		}
		SQLQuery q = getSession().createSQLQuery(sql);
		q.setParameter("eventId", event.getId());
		q.setMaxResults(1);
		List<Number> result = q.list();
		if (result.isEmpty()) {
			return 0L;
		}
		return result.get(0).longValue();
	}

	/**
	 * Counts the recipient's entries after the boundary in creation order, meaning a later date,
	 * or the same date with a higher id.
	 */
	@Override
	public int getNumberOfOlderAuditEventsForRecipient(Event event,
			boolean isArchivedEvent, boolean forMSPSupport, long recipientId, long pageBoundaryAuditEventId, boolean includeBoundaryEvent) {
		return getNumberOfAuditEventsForRecipient(event, isArchivedEvent, forMSPSupport,
				recipientId, pageBoundaryAuditEventId, true, includeBoundaryEvent);
	}

	/**
	 * Counts the recipient's entries before the boundary in creation order.
	 */
	@Override
	public int getNumerOfEarlierAuditEventsForRecipient(Event event,
			boolean isArchivedEvent, boolean forMSPSupport, long recipientId, long pageBoundaryAuditEventId, boolean includeBoundaryEvent) {
		return getNumberOfAuditEventsForRecipient(event, isArchivedEvent, forMSPSupport,
				recipientId, pageBoundaryAuditEventId, false, includeBoundaryEvent);
	}

	/**
	 * Turns the zero-based row index from getNextAuditEventRowIndex into a one-based page number,
	 * rounding up. Example: index 24 with pageSize 10 gives 25, and 25 / 10 = 2 with remainder 5,
	 * so page 3; index 19 gives 20 and exactly page 2. Index -1 returns -1, and a pageSize of 0
	 * throws ArithmeticException.
	 */
	@Override
	public int getNextPageNumberForRecipient(Event event, boolean isArchivedEvent, boolean forMSPSupport,
			long recipientId, long pageBoundaryAuditEventId, int pageSize, boolean searchForward, boolean sortingAscending) {
		int nextIndex = getNextAuditEventRowIndex(event, isArchivedEvent, forMSPSupport, recipientId,
				pageBoundaryAuditEventId, searchForward, sortingAscending) + 1;
		if (nextIndex == 0) {
			return -1;
		}
		int page = nextIndex / pageSize;
		if (nextIndex % pageSize > 0) {
			page++;
		}
		return page;
	}

	/**
	 * Finds the recipient's next entry past the boundary in the search direction and returns its
	 * zero-based position in the whole event's report order, or -1 when there is none. Two queries
	 * run: findTopQuery picks the entry, and sql counts every visible entry up to and including
	 * it.
	 */
	@Override
	public int getNextAuditEventRowIndex(
			Event event, boolean archivedEvent, boolean forMSPSupport,
			long
			searchRecipientId, long boundaryAuditEventId, boolean searchForward, boolean sortedAscending) {
		String mspWhereClause = forMSPSupport
				? ""
				: " and (nr.org_id is null or nr.org_id = :orgId) "
					+ "and (ar.org_id is null or ar.org_id = :orgId) ";
		String mspTableChoice = forMSPSupport
				? ""
				: " left join recipients nr on be.ntfn_recipient_id = nr.recipient_id "
				+ "left join recipients ar on be.recipient_id = ar.recipient_id ";
		// The counted rows may belong to any recipient, so the org filter is applied to each one
		// through a correlated exists instead of a join on ae.
		String mspSubquery = forMSPSupport
				? ""
				: " and exists (select 1 from audit_evs_all de left join recipients nr on de.ntfn_recipient_id = nr.recipient_id "
					+ "left join recipients ar on de.recipient_id = ar.recipient_id "
					+ "where de.audit_ev_id = ae.audit_ev_id " + mspWhereClause + ") ";
		// The strict comparisons exclude the boundary entry itself. With no boundary (0 or less),
		// the search starts from the edge of the list.
		String boundaryFilter = boundaryAuditEventId > 0
			? " and exists (select 1 from audit_evs_all ce "
				+ "where (be.creation_date " + TIMEORID_COMPARATOR + " ce.creation_date"
				+ " or (be.creation_date = ce.creation_date and be.audit_ev_id  " + TIMEORID_COMPARATOR + " ce.audit_ev_id))"
				+ " and ce.audit_ev_id = :boundaryAuditEventId) "
			: "";
		// Selects the recipient's entries beyond the boundary in the chosen order, and
		// setMaxResults(1) below keeps the nearest one.
		String findTopQuery = " select be.creation_date as CDATE, be.audit_ev_id as AEV_ID from audit_evs_all be" + mspTableChoice
			+ " where be.ntfn_recipient_id = :recipientId and be.ap_audit_ev_type not in (:filteredType) and be.ev_id = :eventId  "
			+ boundaryFilter
			+ mspWhereClause
			+ ORDER_BY;
		// Counts the entries that sort at or before the found one in report order: an earlier
		// date, or the same date with a lower or equal id when ascending, and the mirror case when
		// descending. Example: ascending A(10:00, id 1), B(10:00, id 4), C(10:05, id 2); finding B
		// gives a count of 2 and index 1.
		String subQuery = "(ae.creation_date "
			+ ((sortedAscending) ? "<" : ">") + " (select be.creation_date from audit_evs_all be where be.audit_ev_id = :auditEventId) or "
			+ "(ae.creation_date = " + "(select be.creation_date from audit_evs_all be where be.audit_ev_id = :auditEventId)"
			+ " and ae.audit_ev_id " + ((sortedAscending) ? "<=" : ">=") + " :auditEventId"
			+ "))";
		String sql = "select count(1) as cnt from audit_evs_all ae "
			+ "where " + subQuery
			+ " and ae.ap_audit_ev_type not in (:filteredType) and ae.ev_id = :eventId "
			+ mspSubquery;
		// Moving forward through an ascending list, or backward through a descending one, means
		// looking for later entries, so > with ascending order finds the nearest later entry. The
		// other two cases look for earlier entries with < and descending order.
		if ((searchForward && sortedAscending) || (!searchForward && !sortedAscending)) {
			sql = sql.replace(TIMEORID_COMPARATOR, ">");
			findTopQuery = findTopQuery.replace(ORDER_BY, " order by be.creation_date asc, be.audit_ev_id asc")
				.replace(TIMEORID_COMPARATOR, ">");
		} else {
			sql = sql.replace(TIMEORID_COMPARATOR, "<");
			findTopQuery = findTopQuery.replace(ORDER_BY, " order by be.creation_date desc, be.audit_ev_id desc")
				.replace(TIMEORID_COMPARATOR, "<");
		}
		// The archive switch runs after the placeholder replacement and also covers the nested
		// subqueries.
		if (archivedEvent) {
			sql = sql.replace("audit_evs_all", "audit_evs_all_arc");
			findTopQuery = findTopQuery.replace("audit_evs_all", "audit_evs_all_arc");
		}
		SQLQuery q1 = getSession().createSQLQuery(findTopQuery);
		if (boundaryAuditEventId > 0) {
			q1.setParameter("boundaryAuditEventId", boundaryAuditEventId);
		}
		q1.setParameter("eventId", event.getId());
		q1.setParameter("recipientId", searchRecipientId);
		q1.setParameterList("filteredType", getFilterTypes());
		if (!forMSPSupport) {
			q1.setParameter("orgId", event.getCompanyId());
		}
		// Both selected columns need a scalar. The date is read but only the id is used.
		q1.addScalar("CDATE", new CustomType(new TimestampUTCUserType()));
		q1.addScalar("AEV_ID", StandardBasicTypes.LONG);
		q1.setMaxResults(1);
		@SuppressWarnings("unchecked")
		List<Object[]> os = q1.list();
		// With setMaxResults(1) there is at most one row, so the loop just takes its id from
		// column 1.
		if (os != null && !os.isEmpty()) {
			long foundId = 0;
			for (Object[] o : os) {
				foundId = ((Long)o[1]).longValue();
			}
			SQLQuery q = getSession().createSQLQuery(sql);
			q.setParameter("eventId", event.getId());
			q.setParameter("auditEventId", foundId);
			q.setParameterList("filteredType", getFilterTypes());
			if (!forMSPSupport) {
				q.setParameter("orgId", event.getCompanyId());
			}
			q.addScalar("cnt", StandardBasicTypes.INTEGER);
			// The count includes the found entry, so subtracting 1 gives a zero-based index.
			return ((Integer)q.uniqueResult()).intValue() - 1;
		}
		return -1;
	}

	/**
	 * Returns the notification recipient of an audit entry whose notification is the parent of the
	 * given entry's notification. When the given entry is LIVE, has no parent, or fails the org
	 * filter, no row matches and null is returned.
	 */
	@Override
	public Recipient getParentRecipient(Event event, boolean isArchivedEvent, boolean forMSPSupport, long auditEventId) {
		String mspWhereClause = forMSPSupport ? "" : " and (nr.org_id is null or nr.org_id = :orgId) ";
		String sql = "select nr.RECIPIENT_ID, nr.RECIPIENT_CAT from audit_evs_all ae, audit_evs_all be, recipients nr where "
				+ "be.parent_ntfn_id = ae.ntfn_id and be.audit_ev_id = :auditEventId "
				+ "and be.ntfn_cat <> '" + NotificationCategory.LIVE + "' "
				+ "and nr.recipient_id = ae.ntfn_recipient_id" + mspWhereClause;
		return findRecipient(sql, event, isArchivedEvent, forMSPSupport, auditEventId);
	}

	/**
	 * Two hops: ce is the given entry, be is any entry for its parent notification, and ae is any
	 * entry for the grandparent. The first match's notification recipient is returned, with no
	 * LIVE exclusion at either hop.
	 */
	@Override
	public Recipient getGrandParentRecipient(Event event, boolean isArchivedEvent, boolean forMSPSupport, long auditEventId) {
		String mspWhereClause = forMSPSupport ? "" : " and (nr.org_id is null or nr.org_id = :orgId) ";
		String sql = "select nr.RECIPIENT_ID, nr.RECIPIENT_CAT from audit_evs_all ae, audit_evs_all be, audit_evs_all ce, recipients nr "
				+ " where be.parent_ntfn_id = ae.ntfn_id and ce.parent_ntfn_id = be.ntfn_id and ce.audit_ev_id = :auditEventId "
				+ "and nr.recipient_id = ae.ntfn_recipient_id" + mspWhereClause;
		return findRecipient(sql, event, isArchivedEvent, forMSPSupport, auditEventId);
	}

	/**
	 * Runs a two-column recipient query and wraps the first row in a GroupableRecipientImpl that
	 * holds only id and category, or returns null when nothing matches. RecipientCategoryUserType
	 * converts the stored category into a RecipientCategory.
	 */
	private Recipient findRecipient(String sql, Event event, boolean isArchivedEvent, boolean forMSPSupport, long auditEventId) {
		if (isArchivedEvent) {
			sql = sql.replace("audit_evs_all", "audit_evs_all_arc");
		}
		SQLQuery q = getSession().createSQLQuery(sql);
		q.setParameter("auditEventId", auditEventId);
		if (!forMSPSupport) {
			q.setParameter("orgId", event.getCompanyId());
		}
		q.addScalar("RECIPIENT_ID", StandardBasicTypes.LONG);
		q.addScalar("RECIPIENT_CAT", new CustomType(new RecipientCategoryUserType()));
		q.setMaxResults(1);
		@SuppressWarnings("unchecked")
		List<Object[]> result = q.list();
		if (result != null && !result.isEmpty()) {
			Object[] data = result.get(0);
			GroupableRecipientImpl g = new GroupableRecipientImpl();
			g.setCategory((RecipientCategory)data[1]);
			g.setId(((Long)data[0]).longValue());
			return g;
		}
		return null;
	}

	/**
	 * Counts the recipient's entries on one side of a boundary entry. older selects > (later
	 * entries) or < (earlier ones), and includeBoundaryEvent widens these to >= or <=. With no
	 * boundary (0 or less), every entry of the recipient is counted.
	 */
	private int getNumberOfAuditEventsForRecipient(Event event,
			boolean isArchivedEvent, boolean forMSPSupport, long recipientId, long pageBoundaryAuditEventId, boolean older, boolean includeBoundaryEvent) {
		String mspWhereClause = forMSPSupport
				? ""
				: " and (nr.org_id is null or nr.org_id = :orgId) and (ar.org_id is null or ar.org_id = :orgId) ";
		String mspTableChoice = forMSPSupport
				? ""
				: " left join recipients nr on ae.ntfn_recipient_id = nr.recipient_id"
				+ " left join recipients ar on ae.recipient_id = ar.recipient_id ";
		String pageBoundaryFilter = pageBoundaryAuditEventId > 0
			? " and exists (select 1 from audit_evs_all ce where"
			+ " (ae.creation_date " + TIMEORID_COMPARATOR + " ce.creation_date or"
			+ " (ae.creation_date = ce.creation_date and ae.audit_ev_id  " + TIMEORID_COMPARATOR + " ce.audit_ev_id))"
			+ " and ce.audit_ev_id = :pageBoundaryAuditEventId) "
			: "";
		String sql = "select count(1) as cnt from audit_evs_all ae " + mspTableChoice + "where ae.ap_audit_ev_type not in (:filteredType)"
				+ " and ae.ev_id = :eventId "
				+ "and ae.ntfn_recipient_id = :recipientId " + pageBoundaryFilter + mspWhereClause;
		if (isArchivedEvent) {
			sql = sql.replace("audit_evs_all", "audit_evs_all_arc");
		}
		// With >= or <=, the date comparison alone already admits every entry that shares the
		// boundary's creation date, whatever its id.
		if (older) {
			if (includeBoundaryEvent) {
				sql = sql.replace(TIMEORID_COMPARATOR, ">=");
			} else {
				sql = sql.replace(TIMEORID_COMPARATOR, ">");
			}
		} else {
			if (includeBoundaryEvent) {
				sql = sql.replace(TIMEORID_COMPARATOR, "<=");
			} else {
				sql = sql.replace(TIMEORID_COMPARATOR, "<");
			}
		}
		SQLQuery q = getSession().createSQLQuery(sql);
		// The boundary parameter appears in the text only when the filter was added, so it is
		// bound under the same test.
		if (pageBoundaryAuditEventId > 0) {
			q.setParameter("pageBoundaryAuditEventId", pageBoundaryAuditEventId);
		}
		q.addScalar("cnt", StandardBasicTypes.INTEGER);
		q.setParameter("eventId", event.getId());
		q.setParameter("recipientId", recipientId);
		q.setParameterList("filteredType", getFilterTypes());
		if (!forMSPSupport) {
			q.setParameter("orgId", event.getCompanyId());
		}
		return ((Integer)q.uniqueResult()).intValue();
	}

	/**
	 * Converts FILTERED_TYPES into their toString values for binding as the :filteredType list,
	 * building a new array on every call.
	 */
	private String[] getFilterTypes() {
		String[] types = new String[FILTERED_TYPES.size()];

		for (int i = 0; i < FILTERED_TYPES.size(); i++) {
			types[i] = FILTERED_TYPES.get(i).toString();
		}
		return types;
	}

	/**
	 * Flushes pending session writes through the Hibernate template so they reach the database
	 * within the current transaction.
	 */
	@Override
	public void waitForPersist(long eventId, long timeout, TimeUnit units) throws TimeoutException,
			InterruptedException {
		getHibernateTemplate().flush();
	}
}

/*
 * Reads and writes audit events through Hibernate, building on the table metadata of its
 * DBMetaDataDAOImpl parent. Saving goes straight to the Hibernate template, while reports come
 * from HQL queries run on the current session. The table report runs three queries and folds two
 * sets of grouped counts into the table rows through a sorted walk in applyRowResults. The failure
 * report joins table, row and field failures built from shared select and where fragments. The
 * latest-event lookups switch to a pruned query variant when the inherited
 * isPartitionPruneAvailable check holds.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.audit.TelviRoSyncAuditEventType;
import com.mitebex.apex.audit.TelviRoSyncLevelType;
import com.mitebex.apex.audit.TelviRoSyncStatusType;
import com.mitebex.apex.audit.ProcessAuditEvent;
import com.mitebex.apex.audit.ProtocolServiceProviderAuditEvent;
import com.mitebex.apex.audit.SynchronizerAuditEvent;
import com.mitebex.apex.audit.UserServiceProviderAuditEvent;
import com.mitebex.apex.dao.AuditDAO;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.model.reports.SynchronizerFailureAuditRow;
import com.mitebex.apex.model.reports.SynchronizerRowStatusCount;
import com.mitebex.apex.model.reports.SynchronizerTableAuditRow;
import com.mitebex.foundation.audit.AuditEvent;
import com.mitebex.foundation.utility.StringUtility;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;

/**
 * Hibernate implementation of the AuditDAO interface.
 *
 */
public class AuditDAOImpl extends DBMetaDataDAOImpl implements AuditDAO {

	/**
	 * Passed to setMaxResults, so the latest-event lookups fetch only the first row of their
	 * timestamp-descending query.
	 */
	private static final int MAX_RESULT = 1;
	
	/**
	 * Property names used by the Criteria in getProcessAuditEvents: the filter on the event id and
	 * the ascending sort on the id.
	 */
	private static final String EVENT_ID = "eventId";
	private static final String ID = "id";
	
    /**
     * Newest first by timestamp, so the first row is the latest event for the provider.
     */
    private static final String QUERY_LATEST_USER_SERVICE_PROVIDER_EVENT = 
        "from com.mitebex.apex.audit.UserServiceProviderAuditEvent audit_event" +                
        " where audit_event.userServiceProviderId = :userServiceProviderId " +
        "order by audit_event.timestamp desc ";

    /**
     * Built by String.replace on the base query, so the search text must match the base where
     * clause exactly. If it did not, the pruned query would equal the base one and would have no
     * aeActivePrune parameter to bind. The added clause keeps only ids above part_prune.pk of the
     * bound name.
     */
    private static final String QUERY_LATEST_USER_SERVICE_PROVIDER_EVENT_USE_PRUNE = 
        QUERY_LATEST_USER_SERVICE_PROVIDER_EVENT
            .replace("audit_event.userServiceProviderId = :userServiceProviderId",
            		"audit_event.userServiceProviderId = :userServiceProviderId and audit_event.id > part_prune.pk(:aeActivePrune)");     

    /**
     * Same shape as the user query, keyed on protocolProviderId.
     */
    private static final String QUERY_LATEST_PROTOCOL_SERVICE_PROVIDER_EVENT =
        "from com.mitebex.apex.audit.ProtocolServiceProviderAuditEvent audit_event" +                
        " where audit_event.protocolProviderId = :protocolProviderId " +
        "order by audit_event.timestamp desc ";

    /**
     * Derived by the same replace as the user variant, so the search text must stay in step with
     * the base query.
     */
    private static final String QUERY_LATEST_PROTOCOL_SERVICE_PROVIDER_EVENT_USE_PRUNE = 
        QUERY_LATEST_PROTOCOL_SERVICE_PROVIDER_EVENT
            .replace("audit_event.protocolProviderId = :protocolProviderId",
            		"audit_event.protocolProviderId = :protocolProviderId and audit_event.id > part_prune.pk(:aeActivePrune)");
    	
	/**
	 * Leaves the SynchronizerFailureAuditRow constructor call open: its eight columns end without
	 * a closing bracket, so callers can append extra columns and then close it.
	 */
	private static final StringBuffer FAILURE_SELECT;
	/**
	 * The ninth constructor column, appended for row and field failures only.
	 */
	private static final StringBuffer FAILURE_SELECT_ROW;
	/**
	 * Holds five positional parameters in this order: synchronization name, organization, table
	 * name, the status to exclude and the sync level. Every failure query binds indexes 0 to 4 in
	 * that order.
	 */
	private static final StringBuffer FAILURE_WHERE;	
    /**
     * Runs once when the class loads. After that the buffers are only read, through toString.
     */
    static
    {
		FAILURE_SELECT = new StringBuffer(1024);
		FAILURE_SELECT.append( 
                "select new com.mitebex.apex.model.reports.SynchronizerFailureAuditRow (").append(
                "      synchronizationName").append(
                "      ,syncAuditEventType").append(
                "      ,status").append(
                "      ,syncLevel").append(
                "      ,organization").append(
                "      ,processDate").append(                
                "      ,tableName").append(                
                "      ,auditMessage");

		FAILURE_SELECT_ROW = new StringBuffer(1024);
		FAILURE_SELECT_ROW.append(" ,rowKey");

		FAILURE_WHERE = new StringBuffer(1024);
		FAILURE_WHERE.append( 
                " where synchronizationName = ?").append(
                "   and organization = ?").append(
                "   and tableName = ?").append(
                "   and status is not null").append(
                "   and status != ?").append(                
                "   and syncLevel = ?");
    }
		
    /**
	 * @see AuditDAO#saveOrUpdateAuditEvent(AuditEvent)
	 */
	public void saveOrUpdateAuditEvent(AuditEvent auditEvent) {
		
		// Rejects null before it reaches Hibernate and reports it as a save failure.
		if(null==auditEvent) {
			throw new TelviRoCouldNotSaveOrUpdateException("Cannot persist a null AuditEvent.");
		}
		
		// Hibernate inserts or updates, depending on whether the event already has an identifier.
		getHibernateTemplate().saveOrUpdate(auditEvent);
	}
	
	@SuppressWarnings("unchecked")
	public List<SynchronizerAuditEvent> getSynchronizerLevelEvents(String organization) {
	
		// Returns synchronizer-level events for every synchronization that has an
		// organization-level event for the given organization. They come oldest first, with ties
		// ordered by synchronization name.
		Query query = getSession().createQuery(
				 "select sae " + 
                 " from com.mitebex.apex.audit.SynchronizerAuditEvent as sae " +
				 "where sae.syncLevel = :syncLevel " + 
				 " and sae.synchronizationName in " +
				 " (select soae.synchronizationName " + 
				 "  from com.mitebex.apex.audit.SynchronizerOrganizationAuditEvent as soae " + 
				 "  where soae.syncLevel = :orgSyncLevel " +
				 "  and soae.organization = :organization) " +
				 " order by sae.timestamp asc, sae.synchronizationName");
		
		// Levels are bound as enum names, so the syncLevel column holds the name strings.
		query.setParameter("syncLevel", TelviRoSyncLevelType.SYNCHRONIZER.name());
		query.setParameter("orgSyncLevel", TelviRoSyncLevelType.ORGANIZATION.name());
		query.setParameter("organization", organization);
		
		return query.list();
	}

	@SuppressWarnings("unchecked")
	public List<SynchronizerTableAuditRow> getSynchronizationTableCounts(String synchronizationName) {

		// Table-level rows with a non-null status. Sorting by organization and then tableName is
		// required, because applyRowResults walks this list in that order.
		Query query = 
			getSession().createQuery(
				"select new com.mitebex.apex.model.reports.SynchronizerTableAuditRow ( " +
				" sat.synchronizationName, " +
				" sat.direction, " + 
				" sat.organization, " +
				" sat.processDate, " +
				" sat.tableName, " +
				" sat.status " +
				" ) from com.mitebex.apex.audit.SynchronizerTableAuditEvent sat" +
				" where sat.synchronizationName = :synchronizationName " + 
				" and sat.syncLevel = :syncLevel " + 
				"  and sat.status is not null" +
				" order by organization, tableName");
		
		// Named parameters here. The two count queries below use positional ones.
		query.setString("synchronizationName", synchronizationName);
		query.setString("syncLevel", TelviRoSyncLevelType.TABLE.name());
			
		List tableResults = query.list();
		
		// Counts completed row events per organization, table and status, sorted the same way as
		// the table rows for the merge.
		query = 
			getSession().createQuery(
				"     select new com.mitebex.apex.model.reports.SynchronizerRowStatusCount( " +
				"           organization, " +
				"            tableName, " +
				"            status, " +
				"            count(*)) " +
				"      from com.mitebex.apex.audit.SynchronizerRowAuditEvent rae" +
				"     where synchronizationName = ? " +
				"        and rae.syncLevel = ? " +
				"        and rae.status is not null " +
				"       and rae.syncAuditEventType = ? " +
				"     group by organization, tableName, status " +
				"      order by organization, tableName, status");
		query.setString(0, synchronizationName);
		query.setString(1, TelviRoSyncLevelType.ROW.name());
		query.setString(2, TelviRoSyncAuditEventType.COMPLETE.name());
		
		List rowResults = query.list();
		
		// Hands each count group to the table row it matches, through setTableValue.
		applyRowResults(tableResults,
				        rowResults);
		
		// Second pass: counts field events with PARTIAL_FAILURE status and merges them into the
		// same table rows.
		query = 
			getSession().createQuery(
				"     select new com.mitebex.apex.model.reports.SynchronizerRowStatusCount( " +
				"		      organization, " + 
				"             tableName, " +
				"             status, " +
				"            count(*)) " +
				"       from com.mitebex.apex.audit.SynchronizerFieldAuditEvent fae" +
				"      where synchronizationName = ? " +
				"        and fae.syncLevel = ? " +
				"        and fae.status = ? " +
				"      group by organization, tableName, status " +
				"      order by organization, tableName, status");
		query.setString(0, synchronizationName);
		query.setString(1, TelviRoSyncLevelType.FIELD.name());
		query.setString(2, TelviRoSyncStatusType.PARTIAL_FAILURE.name());
		
		rowResults = query.list();
		
		applyRowResults(tableResults,
				        rowResults);
		
		// The table rows, now carrying both sets of counts.
		return tableResults;
	}

	/**
	 * Walks a list looking for matches and places the counts on the right object.
	 * Both lists should already be ordered.
	 * 
	 * @param tableList
	 * @param rowList
	 */	
	private void applyRowResults(List<SynchronizerTableAuditRow> tableList,
			                     List<SynchronizerRowStatusCount> rowList) {
		
		// This is a single forward merge of two lists. Both must be sorted by organization and
		// then tableName. A row group whose key matches no table row, or appears out of order,
		// is found by scanning the table rows again; a row that matches none is skipped.
		Iterator<SynchronizerTableAuditRow> tableItr = tableList.iterator();
		final Iterator<SynchronizerRowStatusCount> rowItr = rowList.iterator();
		
		try {
			SynchronizerTableAuditRow currTable;
			
			// An empty count list throws here at once, and the catch returns with the table rows
			// unchanged.
			SynchronizerRowStatusCount currRow = rowItr.next();
			SynchronizerRowStatusCount passStart;
			
			// The loop ends only when rowItr.next() throws. Each pass either matches at least one
			// row or skips the current one, so it always finishes. For example, with tables [A/t1,
			// A/t2] and rows [A/t1 ok, A/t1 fail, A/t2 ok], A/t1 takes two rows, A/t2 takes one,
			// and the next call throws. A lone row B/x matches nothing, is skipped, and the next
			// call throws.
			while (true) {
				passStart = currRow;
				while (tableItr.hasNext()) {
					currTable = tableItr.next();
					
					// Loop through the rows until the key doesn't match, then we're at the next table, so quit
					while(currRow.sameAs(currTable)) {
						currRow.setTableValue(currTable);
						currRow = rowItr.next();
					}
				}
				// A full scan of the table rows matched nothing for this row, so skip it
				if (currRow == passStart) {
					currRow = rowItr.next();
				}
				// Restarts the table walk so the next row is checked against every table row
				// again.
				tableItr = tableList.iterator();
			}
		} catch (NoSuchElementException ignore) {
			// The row list is exhausted; nothing left to match
		}
	}

	@SuppressWarnings("unchecked")
	public List<SynchronizerFailureAuditRow> getSynchroniationTableFailures(
			String synchronizationName, String organization, String tableName) {
		
		// Table failures: any non-null status other than SUCCESS, closed with a bracket right
		// after the eight shared columns.
		Query query = getSession().createQuery(
				FAILURE_SELECT.toString() +
				")" +
				"  from " + "com.mitebex.apex.audit.SynchronizerTableAuditEvent" + " " + 				
				FAILURE_WHERE.toString() +
				" order by syncAuditEventType ");
						
		query.setString(0, synchronizationName);
		query.setString(1, organization);
		query.setString(2, tableName);
		query.setString(3, TelviRoSyncStatusType.SUCCESS.name());
		query.setString(4, TelviRoSyncLevelType.TABLE.name());

		// Row and field failures are appended to this list, so the result holds table failures
		// first, then rows, then fields.
		List returnList = query.list();
		
		// The row query adds rowKey, so SynchronizerFailureAuditRow needs a nine-argument
		// constructor.
		query = getSession().createQuery(
				FAILURE_SELECT.toString() +
				FAILURE_SELECT_ROW.toString() + 
				")" +
				"  from " + "com.mitebex.apex.audit.SynchronizerRowAuditEvent" + " " + 				
				FAILURE_WHERE.toString() +
				" order by syncAuditEventType, rowKey ");
						
		query.setString(0, synchronizationName);
		query.setString(1, organization);
		query.setString(2, tableName);
		query.setString(3, TelviRoSyncStatusType.SUCCESS.name());
		query.setString(4, TelviRoSyncLevelType.ROW.name());
		
		returnList.addAll(query.list());

		// The field query adds fieldName and fieldValue, for an eleven-argument constructor.
		query = getSession().createQuery(
				FAILURE_SELECT.toString() +
				FAILURE_SELECT_ROW.toString() +
                "       ," + "fieldName" +
				"       ," + "fieldValue" +
				")" +
				"  from " + "com.mitebex.apex.audit.SynchronizerFieldAuditEvent" + " " + 				
				FAILURE_WHERE.toString() + 
				" order by syncAuditEventType, rowKey, fieldName ");

		query.setString(0, synchronizationName);
		query.setString(1, organization);
		query.setString(2, tableName);
		query.setString(3, TelviRoSyncStatusType.SUCCESS.name());
		query.setString(4, TelviRoSyncLevelType.FIELD.name());
		
		returnList.addAll(query.list());
				
		return returnList;
	}
	
    /**
     * An inner class that holds one page of process events and the total page count.
     */
    public class ProcessAuditEventPageImpl implements ProcessAuditEventPage {

        List<ProcessAuditEvent>             processAuditEvents;

        int                                 numberOfPages;

        /**
         * Returns null until the setter has been called.
         */
        public List<ProcessAuditEvent> getProcessAuditEvents() {

            return processAuditEvents;
        }

        public void setProcessAuditEvents( List<ProcessAuditEvent> processAuditEvents) {
            
        	// A null list is stored as an empty one, so once set, callers can iterate without a
        	// null check.
        	if (processAuditEvents != null)
        		this.processAuditEvents = processAuditEvents;
        	else
        		this.processAuditEvents = new ArrayList<ProcessAuditEvent>();
        }
        
        public int getNumberOfPages() {
            return numberOfPages;
        }

        public void setNumberOfPages(int numberOfPages) {
            this.numberOfPages = numberOfPages;
        }

    }
    
	   /**
     * @see AuditDAO#getProcessAuditEvents(long)
     */
    public List<ProcessAuditEvent> getProcessAuditEvents( long eventId ) {
    	
        // A null entity name makes the two-argument form query the ProcessAuditEvent mapping.
        return getProcessAuditEvents(eventId, null);
    }	    
    
    @SuppressWarnings("unchecked")
	public List<ProcessAuditEvent> getProcessAuditEvents( long eventId, String entityName) {

        Criteria criteria;
    	
    	// A null or empty name uses the ProcessAuditEvent class. Any other value is taken as a
    	// Hibernate entity name.
    	if (StringUtility.isEmptyString(entityName)) {
            criteria = getSession().createCriteria(ProcessAuditEvent.class);
        } else {
            criteria = getSession().createCriteria(entityName);
        }
        
        criteria.add(Expression.eq(EVENT_ID, eventId));
        
        criteria.addOrder(Order.asc(ID));
        
        // Every event with the given eventId, in ascending id order.
        List<ProcessAuditEvent> results = criteria.list();
        
        return results;
    }
    /**
     * @see AuditDAO#getLastUserServiceProviderAuditEvent(long)
     */
    @SuppressWarnings("unchecked")
    public UserServiceProviderAuditEvent getLastUserServiceProviderAuditEvent(long userServiceProviderId) {
    	
        String strQuery = AuditDAOImpl.QUERY_LATEST_USER_SERVICE_PROVIDER_EVENT;
        // Chooses the pruned variant. The same check runs again below to bind its extra parameter,
        // so both checks must agree.
        if(isPartitionPruneAvailable()) {        
        	strQuery = AuditDAOImpl.QUERY_LATEST_USER_SERVICE_PROVIDER_EVENT_USE_PRUNE;
        }
        
        Query query = getSession().createQuery(strQuery);
    	query.setParameter("userServiceProviderId", userServiceProviderId);
    	
    	if(isPartitionPruneAvailable()) {
        	// The pruned query takes the mapped table name of the event class as its argument.
        	query.setParameter("aeActivePrune", 
        			getTableName(UserServiceProviderAuditEvent.class));
        }
    	
    	query.setMaxResults(MAX_RESULT);
    	
    	
    	List<UserServiceProviderAuditEvent> list = query.list();
        
        // Returns null when the provider has no events.
        if (list != null && !list.isEmpty()) {
            return list.get(0);
        } else {
            return null;
        }
    }
    
    /**
     * @see AuditDAO#getLastProtocolServiceProviderAuditEvent(long)
     */
    @SuppressWarnings("unchecked")
    public ProtocolServiceProviderAuditEvent getLastProtocolServiceProviderAuditEvent(long protocolProviderId) {
    	
        String strQuery = AuditDAOImpl.QUERY_LATEST_PROTOCOL_SERVICE_PROVIDER_EVENT;
        // Same two-step pattern as the user lookup: choose the query here, then bind aeActivePrune
        // under the same check.
        if (isPartitionPruneAvailable()) {        	
        	strQuery = AuditDAOImpl.QUERY_LATEST_PROTOCOL_SERVICE_PROVIDER_EVENT_USE_PRUNE;
        }
        
        Query query = getSession().createQuery(strQuery);
    	query.setParameter("protocolProviderId", protocolProviderId);

    	if (isPartitionPruneAvailable()) {
        	query.setParameter("aeActivePrune", 
        			getTableName(ProtocolServiceProviderAuditEvent.class));
        }
    	
    	query.setMaxResults(MAX_RESULT);

        List<ProtocolServiceProviderAuditEvent> list = query.list();
        
        // Returns null when the protocol provider has no events.
        if (list != null && !list.isEmpty()) {
            return list.get(0);
        } else {
            return null;
        }
    }        
}

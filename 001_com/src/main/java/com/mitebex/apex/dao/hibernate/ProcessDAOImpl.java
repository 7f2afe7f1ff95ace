/*
 * Hibernate DAO for process entities. It looks processes up by ID, interpreter, event or
 * notification, and saves, deletes and purges stale rows in batches. Single-result lookups ask for
 * at most two rows. Two rows are enough to show that a supposedly unique process is duplicated,
 * which is reported as a TelviRoInvalidArgumentException. The purge uses native SQL and deletes
 * one bounded batch per call.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.ProcessDAO;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.apex.model.process.TelviRoProcess;
import com.mitebex.apex.model.process.TelviRoProcessImpl;
import com.mitebex.foundation.log.LogProxy;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;

public class ProcessDAOImpl extends GenericDAOImpl
        implements
        ProcessDAO
{
    private LogProxy logProxy = new LogProxy( getClass() );

    private static final String SELECT_MAIN_PROCESS_FOR_EVENT = "from com.mitebex.apex.model.process.TelviRoProcessImpl as p "
            + "where p.type = 'MAIN' "
            + "and p.event.id = :eventId";

    private static final String SELECT_PROCESS_BY_INTERPRETER = "from com.mitebex.apex.model.process.TelviRoProcessImpl as p "
            + "where p.interpreterId = :interpreterId";

    private static final String SELECT_PROCESSES_BY_EVENT = "from com.mitebex.apex.model.process.TelviRoProcessImpl as p "
            + "where p.event.id = :eventId";

    /**
     * Joins the notification to its event and the event to its MAIN process by matching equality
     * conditions, rather than navigating associations.
     */
    private static final String SELECT_MAIN_PROCESS_FOR_NOTIFICATION = "select p "
            + "from com.mitebex.apex.model.notifications.NotificationBase as n, "
            + " com.mitebex.apex.model.event.EventImpl as e, "
            + " com.mitebex.apex.model.process.TelviRoProcessImpl as p "
            + " where n.event = e "
            + "   and p.event = e "
            + "   and p.type = 'MAIN' "
            + "   and n.id = :notificationId";

    private static final String SELECT_NODE_OWNED_INTERPRETER = "select p.interpreterId "
            + "from com.mitebex.apex.model.process.TelviRoProcessImpl as p "
            + "where p.interpreterId in (:interpreterIds) and p.event.node.id = :nodeId";

    @Override
    public TelviRoProcess getProcess( long processId ) {
        return get( TelviRoProcessImpl.class, processId );
    }

    @Override
    public TelviRoProcess getProcess( String interpreterId ) {
        // The interpreter ID is trimmed before binding, and a null interpreterId throws before the
        // query runs. No row returns null, one row returns that process, and two rows throw.
        @SuppressWarnings("unchecked")
        final Query query = getSession().createQuery( SELECT_PROCESS_BY_INTERPRETER )
                .setParameter( "interpreterId", interpreterId.trim() ).setFetchSize( 2 )
                .setMaxResults( 2 );
        final List<TelviRoProcess> list = HibernateCastUtil.list( query );
        if ( list.isEmpty() ) {
            return null;
        } else if ( list.size() > 1 ) {
            throw new TelviRoInvalidArgumentException( getLogProxy().format(
                    LogMessages.TOO_MANY_NOTI_INT, interpreterId ) );
        }
        return list.get( 0 );
    }

    @Override
    public List<String> getNodeOwnedInterpreters( List<String> interpreterIds, long nodeId ) {

        @SuppressWarnings("unchecked")
        Query query = getSession().createQuery( SELECT_NODE_OWNED_INTERPRETER );
        query.setParameterList( "interpreterIds", interpreterIds );
        query.setParameter( "nodeId", nodeId );

        @SuppressWarnings("unchecked")
        List<String> result = HibernateCastUtil.list( query );
        // Guarantees callers a non-null list, even when no interpreter belongs to the node.
        if ( result == null ) {
            result = new ArrayList<String>();
        }
        return result;
    }

    @Override
    public void saveOrUpdateProcess( TelviRoProcess n ) {
        saveOrUpdate( n );
    }

    @Override
    public TelviRoProcess getCurrentMainProcessForEvent( long eventId ) {

        // Same two-row pattern as the interpreter lookup. A missing main process gives null, and
        // duplicates throw.
        final Query query = getSession().createQuery( SELECT_MAIN_PROCESS_FOR_EVENT )
                .setParameter( "eventId", eventId ).setFetchSize( 2 ).setMaxResults( 2 );
        @SuppressWarnings("unchecked")
        final List<TelviRoProcess> list = HibernateCastUtil.list( query );
        if ( list.isEmpty() ) {
            return null;
        } else if ( list.size() > 1 ) {
            throw new TelviRoInvalidArgumentException( getLogProxy().format(
                    LogMessages.TOO_MANY_NOTI_EVE, eventId ) );
        }
        return list.get( 0 );
    }

    @Override
    public List<TelviRoProcess> getMainProcessesForEvent( long eventId ) {
        // Reuses the main-process query without the uniqueness check, returning every MAIN process
        // for the event.
        return super.findByNamedParam( SELECT_MAIN_PROCESS_FOR_EVENT, "eventId", eventId );
    }

    @Override
    public List<TelviRoProcess> getProcessesForEvent( Event event ) {
        // The event must be non-null, because its ID is read to bind the parameter.
        return findByNamedParam( SELECT_PROCESSES_BY_EVENT, "eventId", event.getId() );

    }

    @Override
    public TelviRoProcess getMainProcessForNotification( long notificationId ) {

        // Unlike the other single lookups, finding no main process here is an error and throws
        // instead of returning null.
        final Query query = getSession().createQuery( SELECT_MAIN_PROCESS_FOR_NOTIFICATION )
                .setParameter( "notificationId", notificationId ).setFetchSize( 2 )
                .setMaxResults( 2 );
        @SuppressWarnings("unchecked")
        final List<TelviRoProcess> list = HibernateCastUtil.list( query );
        if ( list.isEmpty() ) {
            throw new TelviRoInvalidArgumentException( getLogProxy().format(
                    LogMessages.TOO_FEW_PROC_NOTI, notificationId ) );
        } else if ( list.size() > 1 ) {
            throw new TelviRoInvalidArgumentException( getLogProxy().format(
                    LogMessages.TOO_MANY_PROC_NOTI, notificationId ) );
        }
        return list.get( 0 );
    }

    @Override
    public void deleteProcess( TelviRoProcess process ) {
        delete( process );
    }

    @Override
    public long removeStaleProcesses( final Timestamp purgeTimestamp, final int batchSize ) {

        // A process is stale if it was created at or before purgeTimestamp and either has no
        // matching scs row for its interpreter or its event status is terminated. The inner join
        // means processes whose event row is missing are never selected. batchSize is concatenated
        // into LIMIT, so each call deletes at most that many rows, and more calls are needed to
        // purge the rest.
        final String updateSql = "DELETE FROM proces p1 " +
                "WHERE p1.proc_id IN (SELECT stale.proc_id FROM (SELECT p2.proc_id " +
                "FROM proces p2 " +
                "LEFT JOIN scs s on s.interpreter_id = p2.interpreter_id " +
                "INNER JOIN evs on evs.ev_id = p2.ev_id " +
                "WHERE p2.when_created <= :purgeTimestamp " +
                "AND (s.interpreter_id IS NULL " +
                "OR evs.status IN (:terminated)) " +
                "LIMIT " + batchSize + ") stale)";

        // Terminated statuses are bound as strings because the native query compares them with the
        // raw column. The return value is the number of rows deleted.
        return ( (NativeQuery) getSession().createNativeQuery( updateSql ) )
                .setParameter( "purgeTimestamp", purgeTimestamp )
                .setParameterList( "terminated", EventStatus.terminatedValues().stream()
                        .map( Object::toString ).collect( Collectors.toList() ) ).executeUpdate();
    }

    private LogProxy getLogProxy() {
        return logProxy;
    }
}

/*
 * Loads, saves and deletes process records through Spring's HibernateTemplate and a session query,
 * using HQL that matches processes by id, interpreter id, event, notification or node. Lookups
 * expected to give a single process check the list size themselves. getProcess by interpreter and
 * getCurrentMainProcessForEvent return null when nothing matches, while
 * getMainProcessForNotification throws. All three throw TelviRoInvalidArgumentException, with a
 * logged message, when more than one process matches.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.ProcessDAO;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.process.TelviRoProcess;
import com.mitebex.apex.model.process.TelviRoProcessImpl;
import com.mitebex.foundation.log.LogProxy;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Data management system for alarm point process instances.  Uses Hibernate
 * to roll up SQL.
 */
public class ProcessDAOImpl extends HibernateDaoSupport implements ProcessDAO {

    /**
     * Logger
     */
    private LogProxy logProxy = new LogProxy( getClass() );

    // associated queries to facilitate searching
    private static final String SELECT_MAIN_PROCESS_FOR_EVENT =
            "from com.mitebex.apex.model.process." +
                    "TelviRoProcessImpl as p where " +
                    "p.type = 'MAIN' and p.event.id = :eventId";
    /**
     * Matches the interpreter id exactly; getProcess trims the id before binding it.
     */
    private static final String SELECT_PROCESS_BY_INTERPRETER =
            "from com.mitebex.apex.model.process." +
                    "TelviRoProcessImpl as p where " +
                    "p.interpreterId = :interpreterId";
    /**
     * Matches every process of the event, whatever its type.
     */
    private static final String SELECT_PROCESSES_BY_EVENT =
            "from com.mitebex.apex.model.process." +
                    "TelviRoProcessImpl as p where " +
                    "p.event.id = :eventId";
    /**
     * Links the notification and the process through their shared event, and keeps only that
     * event's MAIN process.
     */
    private static final String SELECT_MAIN_PROCESS_FOR_NOTIFICATION =
            "select p from " +
                    "com.mitebex.apex.model.notifications.NotificationBase as n, " +
                    " com.mitebex.apex.model.event.EventImpl as e, " +
                    " com.mitebex.apex.model.process.TelviRoProcessImpl as p " +
                    " where n.event = e " +
                    "   and p.event = e " +
                    "   and p.type = 'MAIN' " +
                    "   and n.id = :notificationId";
    /**
     * Returns those of the given interpreter ids whose process belongs to an event on the node; an
     * id appears once for each matching process.
     */
    private static final String SELECT_NODE_OWNED_INTERPRETER =
            "select p.interpreterId from " +
                    "com.mitebex.apex.model.process." +
                    "TelviRoProcessImpl as p where " +
                    "p.interpreterId in (:interpreterIds) and " +
                    "p.event.node.id = :nodeId";

    /**
     * Default constructor.
     */
    public ProcessDAOImpl() {
    }

    // inherit + supplement javadoc
    public TelviRoProcess getProcess( long processId ) {
        // HibernateTemplate.get returns null when no process has this id.
        return (TelviRoProcess) getHibernateTemplate().get(
                TelviRoProcessImpl.class,
                processId );
    }

    /**
     * Get the alarm point process for the 
     * given interpreter id.
     * 
     * @param interpreterId The interpreter id to lookup.
     * @return The corresponding process.
     */
    public TelviRoProcess getProcess( String interpreterId ) {
        // Calling trim on a null interpreterId throws NullPointerException before any query runs;
        // surrounding spaces are ignored.
        List processList = getHibernateTemplate().findByNamedParam(
                SELECT_PROCESS_BY_INTERPRETER,
                "interpreterId",
                interpreterId.trim() );

        if ( ( processList == null ) || ( processList.size() == 0 ) ) {
            return null;
        } else if ( processList.size() > 1 ) {
            throw new TelviRoInvalidArgumentException(
                    getLogProxy().logString(
                            LogMessages.TOO_MANY_NOTI_INT,
                            new Object[]{ interpreterId } ) );
        }

        return (TelviRoProcess) processList.get( 0 );
    }

    // inherit javadoc
    public List<String> getNodeOwnedInterpreters( List<String> interpreterIds,
                                                  long nodeId ) {

        // A session query is used so that setParameterList can expand the id list into the IN
        // clause.
        Query query = getSession().createQuery( SELECT_NODE_OWNED_INTERPRETER );
        query.setParameterList( "interpreterIds", interpreterIds );
        query.setParameter( "nodeId", Long.valueOf( nodeId ) );

        List<String> result = query.list();
        // A null result is replaced by an empty list, so callers can always iterate it.
        if ( result == null ) {
            result = new ArrayList<String>();
        }

        return result;
    }

    // inherit javadoc.
    public void saveOrUpdateProcess( TelviRoProcess n ) {
        // Hibernate decides between insert and update from the process's identifier state.
        getHibernateTemplate().saveOrUpdate( n );
    }

    // inherit javadoc.
    public TelviRoProcess getCurrentMainProcessForEvent( long eventId ) {
        List processList = getHibernateTemplate().findByNamedParam(
                SELECT_MAIN_PROCESS_FOR_EVENT,
                "eventId",
                eventId );

        // No MAIN process gives null, while two or more throw with the event id in the message.
        if ( ( processList == null ) || ( processList.size() == 0 ) ) {
            return null;
        } else if ( processList.size() > 1 ) {
            throw new TelviRoInvalidArgumentException(
                    getLogProxy().logString(
                            LogMessages.TOO_MANY_NOTI_EVE,
                            new Object[]{ Long.valueOf( eventId ) } ) );
        }

        return (TelviRoProcess) processList.get( 0 );
    }

    // inherit javadoc.
    @SuppressWarnings( "unchecked" )
    public List<TelviRoProcess> getMainProcessesForEvent( long eventId ) {
        // Same query as getCurrentMainProcessForEvent but without the count check, so every MAIN
        // process of the event is returned.
        return (List) getHibernateTemplate().findByNamedParam(
                SELECT_MAIN_PROCESS_FOR_EVENT,
                "eventId",
                eventId );
    }

    // inherit javadoc.
    @SuppressWarnings( "unchecked" )
    public List<TelviRoProcess> getProcessesForEvent( Event event ) {
        // Reads the event's id directly, so event must not be null.
        return (List) getHibernateTemplate().findByNamedParam(
                SELECT_PROCESSES_BY_EVENT,
                "eventId",
                event.getId() );
    }

    // inherit javadoc.
    public TelviRoProcess getMainProcessForNotification( long notificationId ) {
        List processList = getHibernateTemplate().findByNamedParam(
                SELECT_MAIN_PROCESS_FOR_NOTIFICATION,
                "notificationId",
                notificationId );

        // Unlike the lookups above, finding no process is an error here, as is finding more than
        // one.
        if ( ( processList == null ) || ( processList.size() == 0 ) ) {
            throw new TelviRoInvalidArgumentException(
                    getLogProxy().logString(
                            LogMessages.TOO_FEW_PROC_NOTI,
                            new Object[]{ Long.valueOf( notificationId ) } ) );
        } else if ( processList.size() > 1 ) {
            throw new TelviRoInvalidArgumentException(
                    getLogProxy().logString(
                            LogMessages.TOO_MANY_PROC_NOTI,
                            new Object[]{ Long.valueOf( notificationId ) } ) );
        }

        return (TelviRoProcess) processList.get( 0 );
    }

    // inherit javadoc.
    public void deleteProcess( TelviRoProcess process ) {
        // Removes the given process through the template.
        getHibernateTemplate().delete( process );
    }
    
    /**
     * Retrieves the log proxy of this DAO.
     *
     * @return The configured log proxy.
     */
    private LogProxy getLogProxy() {
        return logProxy;
    }

}

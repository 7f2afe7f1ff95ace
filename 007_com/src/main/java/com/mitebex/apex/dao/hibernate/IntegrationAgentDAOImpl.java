/*
 * Reads and changes integration agents and their access-control record through HQL on the current
 * Hibernate session. The lookup queries return rows whose first column is the agent entity and
 * whose second is a Timestamp. Each agent returned is stamped with that value via
 * setCurrentTimestamp before it is handed back. Other methods run bulk update and delete
 * statements or check whether a name is already in use. The access-control helpers read the stored
 * record, or supply a new unsaved one, and then save it.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.IntegrationAgentDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.model.agent.integration.IntegrationAgent;
import com.mitebex.apex.model.agent.integration.IntegrationAgentAccessControl;
import com.mitebex.foundation.log.LogProxy;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Query;

public class IntegrationAgentDAOImpl
    extends GenericDAOImpl<IntegrationAgent, Long>
    implements IntegrationAgentDAO
{
    /**
     * Used only when saveOrUpdateIntegrationAgentAcssCtrl rejects a null argument, to build the
     * exception message.
     */
    LogProxy logProxy = new LogProxy( this.getClass() );

    private static final String QUERY_IA_BY_ID = "";

    private static final String QUERY_IA_BY_NAME = "";

    private static final String QUERY_ALL_IAS = "";

    private static final String QUERY_ALL_IA_IDS = "";

    private static final String KEEP_ALIVE = "";

    private static final String QUERY_CHECK_IF_IA_NAME_EXISTS = "";

    private static final String QUERY_DELETE_ALL_BY_ID = "";
    
    private static final String QUERY_INTR_AGNT_ACSS_CTRL = "";

    public IntegrationAgent get( long id )
    {
        Query query = getSession().createQuery( QUERY_IA_BY_ID );
        query.setLong( "", id );

        List list = query.list();

        // Only the first row is used. If there is no row, null is returned instead of an exception
        // being thrown.
        if ( list != null && !list.isEmpty() )
        {
            Object[] records = (Object[]) list.get( 0 );
            IntegrationAgent agent = (IntegrationAgent) records[0];
            agent.setCurrentTimestamp( (Timestamp) records[1], true );
            return agent;
        }
        return null;
    }

    public IntegrationAgent get( String name )
    {
        Query query = getSession().createQuery( QUERY_IA_BY_NAME );
        query.setString( "", name );

        List list = query.list();

        // Same row layout as the id lookup: the agent is at index 0 and its Timestamp is at index
        // 1.
        if ( list != null && !list.isEmpty() )
        {
            Object[] records = (Object[]) list.get( 0 );
            IntegrationAgent agent = (IntegrationAgent) records[0];
            agent.setCurrentTimestamp( (Timestamp) records[1], true );
            return agent;
        }
        return null;
    }

    public List<IntegrationAgent> getAll()
    {
        // Returns an empty list, never null, when no rows match.
        List<IntegrationAgent> list = new ArrayList();
        Query query = getSession().createQuery( QUERY_ALL_IAS );
        Iterator iterator = query.list().iterator();
        while ( iterator.hasNext() )
        {
            Object[] records = (Object[]) iterator.next();
            IntegrationAgent agent = (IntegrationAgent) records[0];
            agent.setCurrentTimestamp( (Timestamp) records[1], true );
            list.add( agent );
        }
        return list;
    }

    public List<String> getAllIds()
    {
        List<String> list = new ArrayList();
        Query query = getSession().createQuery( QUERY_ALL_IA_IDS );
        Iterator iterator = query.list().iterator();
        while ( iterator.hasNext() )
        {
            String id = (String) iterator.next();
            // Null ids are skipped and the rest are normalised. For example, " Agent7 " becomes
            // "agent7". Two ids that differ only in case or spacing both stay in the list.
            if ( id != null )
            {
                list.add( id.toLowerCase().trim() );
            }
        }
        return list;
    }

    public void updateRegistration( String name, String state )
    {
        Query query = getSession().createQuery( KEEP_ALIVE );
        query.setParameter( "", name );
        query.setParameter( "", state );
        // This is a bulk statement, so agents already loaded in the session are not updated by it.
        query.executeUpdate();
    }

    public boolean checkIfIntegrationAgentNameExists( String name, Long id )
    {
        Query query = getSession().createQuery( QUERY_CHECK_IF_IA_NAME_EXISTS );
        query.setParameter( "", name );
        query.setParameter( "", id );
        Long count = (Long) query.uniqueResult();
        // Returns true only when the count is exactly 1. A count of 0, or of 2 or more, gives
        // false.
        if ( count != null && count.longValue() == 1 )
        {
            return true;
        }
        return false;
    }

    public void deleteAll( Collection<Long> ids )
    {
        Query query = getSession().createQuery( QUERY_DELETE_ALL_BY_ID );
        // All ids are removed in one statement. Entities already loaded in the session are not
        // detached by it.
        query.setParameterList( "", ids );
        query.executeUpdate();
    }
    
    /**
     * Returns the IntegrationAgentAccessControl stored under the given ID.
     * @return an IntegrationAgentAccessControl, or null if none is stored under that ID
     */
    public IntegrationAgentAccessControl getIntegrationAgentAcssCtrl( long id )
    {
        // The long id is boxed to Long for the lookup.
        return getHibernateTemplate().get( IntegrationAgentAccessControl.class, id );
    }
    
    /**
     * Returns the stored IntegrationAgentAccessControl, or a new unsaved one if none is stored.
     */
    public IntegrationAgentAccessControl getIntegrationAgentAcssCtrl()
    {
        // uniqueResult fails if the query yields more than one row. When it yields none, a new
        // record is created that is not saved until it is passed to
        // saveOrUpdateIntegrationAgentAcssCtrl.
        IntegrationAgentAccessControl iac = (IntegrationAgentAccessControl) getSession().createQuery( QUERY_INTR_AGNT_ACSS_CTRL )
        .uniqueResult();
        if ( iac == null )
        {
            iac = new IntegrationAgentAccessControl();
        }
        
        return iac;
        
    }
    
    public void saveOrUpdateIntegrationAgentAcssCtrl(IntegrationAgentAccessControl iac)
    {
        // A null record is refused with an exception instead of being passed to Hibernate.
        if ( iac == null )
        {
            throw new TelviRoCouldNotSaveOrUpdateException( getLogProxy().logString( LogMessages.INVALID_INTR_AGNT_ACSS_CTRL ) );
        }
        // Inserts a record that has no stored identity, such as the default from
        // getIntegrationAgentAcssCtrl(), and otherwise updates the existing row.
        getHibernateTemplate().saveOrUpdate( iac );
    }
    

    private LogProxy getLogProxy()
    {
        return logProxy;
    }
}

/*
 * Stores and looks up enhanced messages and their recipient, response, monitor and predicate
 * records through Hibernate. Simple finds and saves go through the Spring HibernateTemplate, while
 * queries whose parameters are bound one at a time use the current session. Queries are built from
 * shared HQL string constants. The active-message and date-bounded lookups add extra id bounds
 * when the inherited isPartitionPruneAvailable() returns true. The attach methods save or merge an
 * object and return the instance the caller should keep, and the persist methods flush pending
 * session changes.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.EnhancedMessageDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.hibernate.types.TimestampUTCUserType;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.messaging.EnhancedMessage;
import com.mitebex.apex.model.messaging.EnhancedMessageImpl;
import com.mitebex.apex.model.messaging.EnhancedMessageMonitor;
import com.mitebex.apex.model.messaging.EnhancedMessagePredicate;
import com.mitebex.apex.model.messaging.EnhancedMessagePredicateImpl;
import com.mitebex.apex.model.messaging.EnhancedMessageRecipient;
import com.mitebex.apex.model.messaging.EnhancedMessageResponse;
import com.mitebex.apex.model.messaging.MessageDomain;
import com.mitebex.apex.model.messaging.Scenario;
import com.mitebex.foundation.log.LogProxy;

import java.util.Date;
import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.springframework.dao.DataAccessException;

/** 
 * Hibernate-specific implementation of the {@link EnhancedMessageDAO}.
 */
public class EnhancedMessageDAOImpl extends DBMetaDataDAOImpl implements EnhancedMessageDAO {

    //Logger
    private LogProxy logProxy = new LogProxy( getClass() );

    //Common queries for both Enhanced Messages and Scenarios
    private static final String QUERY_FROM = "from com.mitebex.apex.model.messaging.EnhancedMessageImpl enh_msg";
    /**
     * Starts with a space so it can follow QUERY_FROM directly; its single positional parameter
     * takes the organization entity.
     */
    private static final String QUERY_WHERE_ORG = " where enh_msg.organization = ?";
    private static final String QUERY_ORDER = "order by enh_msg.name";
    /**
     * Two positional parameters: the organization at index 0, then the message name at index 1,
     * matching how getEnhancedMessageByName binds them.
     */
    private static final String QUERY_ENH_MSGS_BY_ENH_MSG_ORG = QUERY_FROM + QUERY_WHERE_ORG + "   and enh_msg.name = ?";
    
    //Enhanced Message specific queries
    private static final String QUERY_ALL_ENH_MSG = QUERY_FROM + " " + QUERY_ORDER;
    private static final String QUERY_ENH_MSG_BY_ORG = QUERY_FROM + QUERY_WHERE_ORG + QUERY_ORDER;
    private static final String QUERY_ENH_MSG_BY_MSG_DMN = QUERY_FROM + " where enh_msg.messageDomain = ?" + QUERY_ORDER;
    private static final String QUERY_ENH_MSG_BY_SCEN = QUERY_FROM + " where enh_msg.scenario = ?";
    private static final String QUERY_ENH_MSG_BY_PERSON = QUERY_FROM + " where enh_msg.launcher = ? ";
    //Messages of the launcher whose event is still active or suspended
    private static final String QUERY_ACTIVE_ENH_MSG_BY_PERSON = "SELECT enh_msg" 
       					+ " from " + EnhancedMessageImpl.class.getName() + " enh_msg, " 
                                        + "com.mitebex.apex.model.event.EventImpl as e " 
                                        + " where enh_msg.eventId = e.id" 
                                        + " and enh_msg.launcher = ? "
                                        + " and enh_msg.completionStatus = NULL" 
                                        + " and ( e.status = '" + EventStatus.ACTIVE.toString() + "'"
                                        + " or e.status = '" + EventStatus.SUSPENDED.toString() + "' )"
                                        + " order by enh_msg.creationTime";
    //Same query, additionally restricted to the partition of the message table
    private static final String QUERY_ACTIVE_ENH_MSG_BY_PERSON_USE_PRUNE = QUERY_ACTIVE_ENH_MSG_BY_PERSON.replace( "and enh_msg.launcher = ?", "and enh_msg.launcher = ? and enh_msg.id > part_prune.pk(?)");                                        

    //Enhanced Message generic query fragments
    private static final String AND_BY_START_DATE = " and enh_msg.creationTime > ? ";
    /**
     * Each id fragment is appended right after its creationTime fragment, so with pruning on each
     * date brings two positional parameters: the date itself, then an id bound.
     */
    private static final String AND_BY_START_DATE_USE_PRUNE = " and enh_msg.id > ?";
    private static final String AND_BY_END_DATE = " and enh_msg.creationTime < ? ";
    private static final String AND_BY_END_DATE_USE_PRUNE = " and enh_msg.id < ?";
    /**
     * All fragments use positional parameters, so the binding code must set values in the same
     * order the fragments were appended: start date, end date, event, incident.
     */
    private static final String AND_BY_EVENT_ID = " and enh_msg.eventId = ? ";
    private static final String AND_BY_INCEDENT_ID = " and enh_msg.incidentId = ? ";
    
	/**
	 * Uses the named parameter :recipient; an HQL bulk delete runs directly in the database and
	 * does not change objects already loaded in the session.
	 */
	private static final String ORPHAN_ENHANCED_MESSAGE_BY_RECIPIENT = 
		"delete from com.mitebex.apex.model.messaging.EnhancedMessageRecipient enhMsg " +
		" where enhMsg.recipient = :recipient";    
    
    /**
     * Saves a new message or updates an existing one; if saveOrUpdate throws a
     * DataAccessException, the state is merged instead. Callers must keep the returned object,
     * because merge returns a session-managed copy that can differ from the argument.
     */
    @Override
    public EnhancedMessage attachEnhancedMessage( EnhancedMessage enhancedMessage ) {
        if( enhancedMessage != null ) {
            try {
                getHibernateTemplate().saveOrUpdate( enhancedMessage );
            }
            catch( DataAccessException e ) {
                //Fall back to merging when the entity cannot be saved or updated directly
                enhancedMessage = (EnhancedMessage) getHibernateTemplate().merge( enhancedMessage );
            }
        }
        else {
            // A null argument throws instead of returning null.
            throw new TelviRoCouldNotSaveOrUpdateException( getLogProxy().logString( LogMessages.INVALID_EMSG ) );
        }
        return enhancedMessage;
    }
    
    /**
     * The message is passed straight to the template, with no null check here.
     */
    @Override
    public void deleteEnhancedMessage( EnhancedMessage enhancedMessage )
    {
        getHibernateTemplate().delete( enhancedMessage );
    }
    
    @Override
    public List<EnhancedMessage> getAllEnhancedMessages() {
        // The raw List from find is returned as List<EnhancedMessage>, unchecked; its elements are
        // the EnhancedMessageImpl rows the query selects.
        List enhMsgs = getHibernateTemplate().find( QUERY_ALL_ENH_MSG );
        return enhMsgs;
    }
    
    @Override
    public List<EnhancedMessage> getEnhancedMessagesByOrganization( Organization organization ) {
        // The organization fills the single ? of QUERY_ENH_MSG_BY_ORG.
        List enhMsgs = getHibernateTemplate().find( QUERY_ENH_MSG_BY_ORG, organization );
        return enhMsgs;
    }
    
    @Override
    public List<EnhancedMessage> getEnhancedMessagesByMessageDomain( MessageDomain messageDomain ) {
        List enhMsgs = getHibernateTemplate().find( QUERY_ENH_MSG_BY_MSG_DMN, messageDomain );
        return enhMsgs;
    }
    
    @Override
    public List<EnhancedMessage> findEnhancedMessagesByScenario( Scenario scenario )
    {   
        // Unlike the other list queries, this one adds no ordering clause.
        List enhMsgs = getHibernateTemplate().find( QUERY_ENH_MSG_BY_SCEN, scenario );
        return enhMsgs;
    }
    
    /**
     * Returns the person's launched messages that have no completionStatus and whose joined event
     * is ACTIVE or SUSPENDED, oldest creationTime first.
     */
    @Override
      public List<EnhancedMessage> getActiveEnhancedMessagesByLauncher( Person person )
    {	
	Object[] objList = null;
	String strQuery = QUERY_ACTIVE_ENH_MSG_BY_PERSON;
	// With pruning, the query gets a second value: the message table name from getTableName. It is
	// passed to the database function part_prune.pk, and only ids greater than its result are
	// kept.
	if ( isPartitionPruneAvailable() )
	{
		strQuery = QUERY_ACTIVE_ENH_MSG_BY_PERSON_USE_PRUNE;
		// The array length must match the ? count of the chosen query: 2 for the prune variant
		// (person, table name), 1 otherwise.
		objList = new Object[ 2 ];
		objList[ 0 ] = person;
		objList[ 1 ] = getTableName( EnhancedMessageImpl.class );
	}
	else
	{
		objList = new Object[ 1 ];
		objList[ 0 ] = person;
	}
     
       List enhMsgs = getHibernateTemplate().find( strQuery, objList );
        return enhMsgs;
       }

    
    @Override
    public EnhancedMessage getEnhancedMessageById( long enhancedMessageId ) {
        // Hibernate's get returns null when no row has this id, so callers must handle null.
        EnhancedMessage enhancedMessage = (EnhancedMessage) getHibernateTemplate().get( EnhancedMessageImpl.class, Long.valueOf( enhancedMessageId ) );
        return enhancedMessage;
    }
    
    @Override
    public EnhancedMessage getEnhancedMessageByName( Organization organization, String name ) {
        EnhancedMessage enhancedMessage;
        // Both arguments are required; if either is null, the method throws INVALID_ORG_DOM.
        if( organization != null && name != null ) {
            Query query = getSession().createQuery( QUERY_ENH_MSGS_BY_ENH_MSG_ORG );
            query.setEntity( 0, organization );
            query.setParameter( 1, name );
            List l = query.list();
            // Zero matches give null, one gives that message, and two or more throw TOO_MANY_DATA,
            // so a name must be unique within its organization.
            if(l.size() == 0 ){
                enhancedMessage = null;
            }else if( l.size() == 1 ) {
                enhancedMessage = (EnhancedMessage)l.get( 0 );
            } else {
                throw new TelviRoInvalidDataException( getLogProxy().logString( LogMessages.TOO_MANY_DATA ) );
            }
        } else {
            throw new TelviRoInvalidDataException( getLogProxy().logString( LogMessages.INVALID_ORG_DOM ) );
        }
        return enhancedMessage;
    }
    
    
    /**
     * The date bounds are exclusive (creationTime > start, < end), and a null date simply drops
     * its condition; a null person throws.
     */
    @Override
    public List<EnhancedMessage> getEnhancedMessagesByPersonDate( Person person, Date startDate, Date endDate ) {
        List enhMsgs;
        if( person != null ) {
            String queryString = QUERY_ENH_MSG_BY_PERSON;
            if( startDate != null ) {
                queryString += AND_BY_START_DATE;
            }
            if( endDate != null ) {
                queryString += AND_BY_END_DATE;
            }
            
            Query query = getSession().createQuery( queryString );
            // parameterCount is the next positional index. With both dates, the person is 0, start
            // 1 and end 2; with only endDate, the end date takes index 1.
            int parameterCount = 0;
            query.setEntity( parameterCount++, person );
            if( startDate != null ) {
                // The dates are bound with the custom TimestampUTCUserType so they are compared
                // the same way the creationTime column is mapped.
                query.setParameter( parameterCount++, startDate, Hibernate.custom(TimestampUTCUserType.class));
            }
            if( endDate != null ) {
                query.setParameter( parameterCount++, endDate, Hibernate.custom(TimestampUTCUserType.class));
            }
            enhMsgs = query.list();
        } else {
            throw new TelviRoInvalidArgumentException( getLogProxy().logString( LogMessages.INVALID_EMSG_PER ) );
        }
        return enhMsgs;
    }
 
    /**
     * Same pattern as getEnhancedMessagesByPersonDate, plus optional event and incident filters.
     * When pruning is available, each given date also adds an id bound taken from the inherited
     * partition high-value helpers.
     */
    @Override
    public List<EnhancedMessage> getEnhancedMessagesByPersonDateEventIncident( Person person, Date startDate, Date endDate, Long eventId, String incedentId ) {
    	List enhMsgs;
    	if( person != null ) {
    		String queryString = QUERY_ENH_MSG_BY_PERSON;
    		if( startDate != null ) {
    			queryString += AND_BY_START_DATE;
			// The id fragment must follow its date fragment, because binding below sets the date
			// first and then the id bound.
			if ( isPartitionPruneAvailable() )
				queryString += AND_BY_START_DATE_USE_PRUNE;
    		}
    		if( endDate != null ) {
    			queryString += AND_BY_END_DATE;
			if ( isPartitionPruneAvailable() )
				queryString += AND_BY_END_DATE_USE_PRUNE;
    		}
    		if( eventId != null ) {
    			queryString += AND_BY_EVENT_ID;
    		}
    		if( incedentId != null ) {
    			queryString += AND_BY_INCEDENT_ID;
    		}

    		Query query = getSession().createQuery( queryString );
    		// Example with every argument set and pruning on: person 0, startDate 1, start id
    		// bound 2, endDate 3, end id bound 4, eventId 5, incidentId 6. Without pruning,
    		// eventId would be 3.
    		int parameterCount = 0;
    		query.setEntity( parameterCount++, person );
    		if( startDate != null ) {
    			query.setParameter( parameterCount++, startDate, Hibernate.custom(TimestampUTCUserType.class) );
			// isPartitionPruneAvailable is called again here, so it must return the same answer as
			// when the string was built, or the bound values would not line up with the ? markers.
			if ( isPartitionPruneAvailable() )
				query.setParameter( parameterCount++, getMaxHighValueOlderThan( 
					getTableName( EnhancedMessageImpl.class ), startDate ) );
    		}
    		if( endDate != null ) {
    			query.setParameter( parameterCount++, endDate, Hibernate.custom(TimestampUTCUserType.class) );
			// The value from getMinHighValueNewerThan for the message table and endDate becomes
			// the exclusive upper id limit.
			if ( isPartitionPruneAvailable() )
				query.setParameter( parameterCount++, getMinHighValueNewerThan( 
					getTableName( EnhancedMessageImpl.class ), endDate ) );
    		}
    		if( eventId != null ) {
    			// setLong unboxes eventId, which is safe only because this branch runs when it is
    			// non-null.
    			query.setLong( parameterCount++, eventId );
    		}
    		if( incedentId != null ) {
    			query.setString( parameterCount++, incedentId );
    		}
    		enhMsgs = query.list();
    	} else {
    		throw new TelviRoInvalidArgumentException( getLogProxy().logString( LogMessages.INVALID_EMSG_PER ) );
    	}

    	return enhMsgs;
    }
    
    @Override
    public EnhancedMessagePredicate getEnhancedMessagePredicateById ( long id ) {
        // Looks up a predicate by primary key; the result is null when absent.
        EnhancedMessagePredicate enhancedMessagePredicate = ( EnhancedMessagePredicate ) getHibernateTemplate().get( EnhancedMessagePredicateImpl.class, Long.valueOf( id ) );
        return enhancedMessagePredicate;    
    }
    
    /**
     * The flush writes every pending change in the session, not just this message. Unlike the
     * other persist methods, it does not clear the session, so loaded objects stay attached.
     */
    @Override
    public void persistEnhancedMessage( EnhancedMessage enhancedMessage ) {
        if( enhancedMessage != null ) {
            getHibernateTemplate().flush();
        }
        else {
            throw new TelviRoCouldNotSaveOrUpdateException( getLogProxy().logString( LogMessages.INVALID_PERSIS_EMSG ) );
        }        
    }

    /**
     * Same save-or-merge pattern as attachEnhancedMessage; the caller must use the returned
     * instance.
     */
    @Override
    public EnhancedMessageRecipient attachEnhancedMessageRecipient( EnhancedMessageRecipient enhancedMessageRecipient ) {
        if( enhancedMessageRecipient != null ) {
            try {
                getHibernateTemplate().saveOrUpdate( enhancedMessageRecipient );
            }
            catch( DataAccessException e ) {
                enhancedMessageRecipient = (EnhancedMessageRecipient) getHibernateTemplate().merge( enhancedMessageRecipient );
            }
        }
        else {
            throw new TelviRoCouldNotSaveOrUpdateException( getLogProxy().logString( LogMessages.INVALID_EMSG_ATT ) );
        }
        
        return enhancedMessageRecipient;
    }    
    
    @Override
    public EnhancedMessageResponse attachEnhancedMessageResponse( EnhancedMessageResponse enhancedMessageResponse ) {
        if( enhancedMessageResponse != null ) {
            try {
                getHibernateTemplate().saveOrUpdate( enhancedMessageResponse );
            }
            catch( DataAccessException e ) {
                enhancedMessageResponse = (EnhancedMessageResponse) getHibernateTemplate().merge( enhancedMessageResponse );
            }
        }
        else {
            throw new TelviRoCouldNotSaveOrUpdateException( getLogProxy().logString( LogMessages.INVALID_EMSG_ATT ) );
        }
        
        return enhancedMessageResponse;
    }
    
    @Override
    public EnhancedMessageMonitor attachEnhancedMessageMonitor( EnhancedMessageMonitor enhancedMessageMonitor ) {
        if( enhancedMessageMonitor != null ) {
            try {
                getHibernateTemplate().saveOrUpdate( enhancedMessageMonitor );
            }
            catch( DataAccessException e ) {
                enhancedMessageMonitor = (EnhancedMessageMonitor) getHibernateTemplate().merge( enhancedMessageMonitor );
            }
        }
        else {
            throw new TelviRoCouldNotSaveOrUpdateException( getLogProxy().logString( LogMessages.INVALID_EMSG_ATT ) );
        }
        
        return enhancedMessageMonitor;
    }
    
    
    /**
     * The flush must come before clear, because clear drops unflushed changes. After clear, every
     * previously loaded object is detached, and later edits to it are not tracked until it is
     * attached again.
     */
    @Override
    public void persistEnhancedMessageRecipient( EnhancedMessageRecipient enhancedMessageRecipient ) {
        if( enhancedMessageRecipient != null ) {
            getHibernateTemplate().flush();
            getHibernateTemplate().clear();
        }
        else {
            throw new TelviRoCouldNotSaveOrUpdateException( getLogProxy().logString( LogMessages.INVALID_EMSG_ATT ) );
        }
    }
    
    /**
     * Flushes and then clears the whole session, exactly as persistEnhancedMessageRecipient does.
     */
    @Override
    public void persistEnhancedMessageResponse( EnhancedMessageResponse enhancedMessageResponse ) {
        if( enhancedMessageResponse != null ) {
            getHibernateTemplate().flush();
            getHibernateTemplate().clear();
        }
        else {
            throw new TelviRoCouldNotSaveOrUpdateException( getLogProxy().logString( LogMessages.INVALID_EMSG_ATT ) );
        }
    }
    
    /**
     * Flushes and then clears the whole session; the monitor argument only has to be non-null.
     */
    @Override
    public void persistEnhancedMessageMonitor( EnhancedMessageMonitor enhancedMessageMonitor ) {
        if( enhancedMessageMonitor != null ) {
            getHibernateTemplate().flush();
            getHibernateTemplate().clear();
        }
        else {
            throw new TelviRoCouldNotSaveOrUpdateException( getLogProxy().logString( LogMessages.INVALID_EMSG_ATT ) );
        }
    }
    
    @Override
    public void orphanRecipientEnhancedMessages( Recipient recipient ) {
        // Deletes every EnhancedMessageRecipient row linked to this recipient; the deleted-row
        // count from executeUpdate is discarded.
        getSession().createQuery( ORPHAN_ENHANCED_MESSAGE_BY_RECIPIENT ).setParameter( "recipient", recipient ).executeUpdate();
    }

    private LogProxy getLogProxy() {
        return logProxy;
    }
}

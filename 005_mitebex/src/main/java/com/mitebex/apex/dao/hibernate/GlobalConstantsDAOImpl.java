package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.dao.GlobalConstantsDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.exceptions.TelviRoCouldNotRemoveException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.location.GlobalConstants;
import com.mitebex.apex.model.location.GlobalConstantsImpl;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.criterion.Restrictions;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * DAO implementation class to implement the retrieval of global constants 
 * in the system, via hibernate.
 */
public class GlobalConstantsDAOImpl extends HibernateDaoSupport 
							        implements GlobalConstantsDAO{
	
	/**
	 * Selects every GlobalConstantsImpl row; the HQL has no where clause, so nothing is filtered
	 * out.
	 */
	private static final String QUERY_ALL_NOT_DELETED_CONSTANTS = 
		"from " + GlobalConstantsImpl.class.getName() ;

	private static final String QUERY_CHECK_IF_CONSTANT_NAME_EXISTS =
		" select count(constant) " +
		" from " + GlobalConstantsImpl.class.getName() + " as constant " +
		" where constant.name = ? ";

	private static final String QUERY_CHECK_IF_CONSTANT_NAME_EXISTS_WITH_ID =
		" select count(constant) " +
		" from " + GlobalConstantsImpl.class.getName() + " as constant " +
		" where constant.name = ? " +
		" and constant.id = ? ";
	
	// Error message logger
	private LogProxy logProxy = new LogProxy(this.getClass());
	
	/**
	 * Fetch all defined global constants
	 *
	 * @return List of all global constants in the system
	 */
	@Override
	public List<GlobalConstants> getGlobalConstants(){		
		Query query = getSession().createQuery(QUERY_ALL_NOT_DELETED_CONSTANTS);		
		// Query caching only takes effect if the Hibernate query cache is enabled. The region is
		// named after the entity class, and getGlobalConstantByName uses the same region.
		query.setCacheable( true );
		query.setCacheRegion( GlobalConstantsImpl.class.getName() );

		return query.list();
	}

	/**
	 * fetch a specific global constant in the system, identified by the
	 * unique identifier of the constant.
	 *
	 * @param id unique identifier of the GlobalConstants object to be 
	 * 		  fetched.
	 * @return GlobalConstants instance (possibly a lazy proxy) for the
	 * ID specified.
	 */
	@Override
	public GlobalConstants getGlobalConstantById( long id ){
		
		// load() may return an uninitialised proxy without touching the database. An unknown id
		// therefore does not give null; Hibernate throws ObjectNotFoundException when the proxy is
		// first accessed.
		return (GlobalConstants)getSession().load(GlobalConstantsImpl.class, new Long( id ) );
	}
	
	/**
	 * Fetch a specific global constant in the system, identified by the unique
	 * name of the constant.
	 * 
	 * @param name Name of the GlobalConstant, which is unique in the system
	 * @return GlobalConstants Instance of GlobalConstants if a matching result found with this unique name
	 */
	@Override
	public GlobalConstants getGlobalConstantByName(String name) {
		// This uses the session factory's current session rather than getSession(), so a session
		// must already be bound to the current context when this is called.
		Criteria crit = getSessionFactory().getCurrentSession().createCriteria(
				GlobalConstantsImpl.class);
		crit.add(Restrictions.eq("name", name));
		crit.setCacheable(true);
		crit.setCacheRegion(GlobalConstantsImpl.class.getName());

		// Returns null when no row matches. If the name were stored on more than one row,
		// uniqueResult would throw instead.
		return (GlobalConstants) crit.uniqueResult();
	}

	/**
	 * Save or update the given globalConstant into the database. 
	 * 
	 * @param globalConstant Instance of GlobalConstants representing the global constants
	 * @throws TelviRoInvalidArgumentException If the specified globalConstant is null
	 */
	@Override
	public void saveOrUpdate(GlobalConstants globalConstant){
		if (globalConstant== null){
			throw new TelviRoInvalidArgumentException(getLogProxy().logString(
					  LogMessages.INVALID_GLOBAL_CONSTANT ));
		}
		
		getHibernateTemplate().saveOrUpdate(globalConstant);		
	}

	/**
	 * Delete the given globalConstant from the database. 
	 * 
	 * @param globalConstant Instance of GlobalConstants representing the global constants
	 * @throws TelviRoCouldNotRemoveException If the specified globalConstant is null
	 */
	@Override
	public void removeGlobalConstant(GlobalConstants globalConstant){

		if (globalConstant == null)
		{
			throw new TelviRoCouldNotRemoveException(
				getLogProxy().logString(LogMessages.INVALID_REMOVE_GLOBAL_CONSTANT ));
		}		
		getHibernateTemplate().delete(globalConstant);		
	}

	/**
	 * Check if there is any global constant configured with the given name.
	 * 
	 * @param name Name of the GlobalConstant to be checked.
	 * @return true if there is a global constant exists with that name,
	 *         false if there is no global constant with that name
	 * @throws TelviRoInvalidDataException if a blank or null string is passed in as the name.
	 */
	@Override
	public boolean checkIfConstantNameExists( String name ) {
		
		// Null or blank names are rejected before any query runs, so the count never matches on an
		// empty name.
		if( StringUtility.isEmptyString( name ) ) {			
			throw new TelviRoInvalidDataException(getLogProxy().logString(
					  LogMessages.INVALID_GLOBAL_CONSTANT_NAME ));			
		}
		
		Query query = getSession().createQuery( QUERY_CHECK_IF_CONSTANT_NAME_EXISTS );
		query.setParameter( 0, name );
		
		Long result = (Long) query.uniqueResult();
		// A count of one or more means the name is in use. A null or zero result yields false.
		if ( result == null )
		{
			return false;
		}
		else if ( result >= 1 )
		{
			return true;
		}
		return false;
	}

	/**
	 * Check if there is any global constant configured with the given name and the given ID.
	 * 
	 * @param name Name of the GlobalConstant to be checked.
	 * @param id specified unique ID for the global constant
	 * 
	 * @return true if there is a global constant with that name and that ID,
	 *         false otherwise
	 * @throws TelviRoInvalidDataException if a blank or null string is passed in as the name.
	 */
	@Override
	public boolean checkIfConstantNameExists( String name, long id ){
		
		if( StringUtility.isEmptyString( name ) ) {			
			throw new TelviRoInvalidDataException(getLogProxy().logString(
					  LogMessages.INVALID_GLOBAL_CONSTANT_NAME ));			
		}
		
		// The positional parameters follow the order of the ? marks in the HQL: index 0 is the
		// name and index 1 is the id.
		Query query = getSession().createQuery( QUERY_CHECK_IF_CONSTANT_NAME_EXISTS_WITH_ID );
		query.setParameter( 0, name );
		query.setParameter( 1, id );
		
		Long result = (Long) query.uniqueResult();
		if ( result == null )
		{
			return false;
		}
		else if ( result >= 1 )
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns the LogProxy instance to log messages.
	 * @return LogProxy
	 */
	private LogProxy getLogProxy() {
		return logProxy;
	}

}// end class GlobalConstantsDAOImpl

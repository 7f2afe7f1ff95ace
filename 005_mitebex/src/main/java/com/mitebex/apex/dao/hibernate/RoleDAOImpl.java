package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.access.OrgRole;
import com.mitebex.apex.access.OrgRoleImpl;
import com.mitebex.apex.access.Role;
import com.mitebex.apex.access.RoleImpl;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.RoleDAO;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Collection;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

/**
 * Hibernate Data Access Object
 * Role Object
 */
public class RoleDAOImpl extends HibernateDaoSupport implements RoleDAO
{
  /**
   * Log product
   */
  private LogProxy logProxy = new LogProxy(this.getClass());

	
/* ************************************************ ************************************************ *
 *																																	                *
 *                           C L A S S    C O N S T A N T S                         				  *
 *																																	                *
 * ************************************************ ************************************************ */

/**
 * Condition:
 * This query is used in attaching the role to the org
 */
	private static final String QUERY_ORG_ROLES_BY_ROLE_ORG = "from com.mitebex.apex.access.OrgRoleImpl orgRole"
		+ " where orgRole.name = ? and orgRole.organization = ?";

/**
 * Condition:
 * used to get distinct system roles
 */
  private static final String QUERY_COUNT_DISTINCT_ROLES = "select count(distinct orgRole.name) from com.mitebex.apex.access.OrgRoleImpl orgRole" +
                                                               " where orgRole.name not in (:roleNames)";
/**
 * Condition:
 * used to get all function definitions
 */
  private static final String QUERY_FIND_ALL_STANDARD_FUNCTIONS = "from com.mitebex.apex.access.RoleImpl";
	
/**
 * Condition:
 * used to get all staandard administrative groups 
 */
  private static final String QUERY_FIND_ALL_STANDARD_ADMINGROUPS = "from com.mitebex.apex.access.StandardAdministrativeGroupImpl";
		
/**
 * Condition:
 * Get the Role by query
 */
	private static final String QUERY_FIND_BY_NAME = "from com.mitebex.apex.access.RoleImpl where name = ?";	

/* ************************************************ ************************************************ *
 *																																	                *
 *                    R O L E    F U N C T I O N    R E T R I E V A L                           *
 *																																	                *
 * ************************************************ ************************************************ */

  /**
   * Get the functional role identified by id
   *     
	 * Condition: Function exists
	 * Return:    Return the hibernate object pointed to by id
	 * 
   * @param id
   * @return
   */
	public Role getRole(long id)
	{
		// get returns null when no role has this id. It does not throw.
		return (Role) this.getHibernateTemplate().get(RoleImpl.class, id);
	}

/* ************************************************ ************************************************ *
 *																																	                *
 *                         R O L E    R E T R I E V A L                         				    *
 *																																	                *
 * ************************************************ ************************************************ */

  /**
   * Get the organization role identified by id
   *     
	 * Condition: Role exists
	 * Return:    Return the hibernate object pointed to by id
	 * 
   * @param id
   * @return
   */
	public OrgRole getOrgRole(long id)
	{
		return (OrgRole) this.getHibernateTemplate().get(OrgRoleImpl.class, id);
	}
	
	/**
	 * Get Role by name
	 * 
	 * Condition: Name and Organization exist
	 * Return:    Role with the name / organization
	 * 
	 * @param organization
	 * @param name
	 * 
	 * @return  OrgRole
	 */
	public OrgRole getOrgRoleWithName(Organization organization, String name){
		
		// Both values are checked before querying. Otherwise a null bound to "= ?" would silently
		// match no rows instead of reporting bad input.
		if( organization == null || name == null)
			throw new TelviRoInvalidDataException(this.getLogProxy().logString(LogMessages.INVALID_ORG_ROLE));	
		
		Query query = this.getSession().createQuery(QUERY_ORG_ROLES_BY_ROLE_ORG);
		query.setParameter(0, name);
		// setEntity binds the organization by its identifier, so it must be a persisted instance
		// with an id.
		query.setEntity(1, organization);

		// A name must be unique within an organization. More than one match is treated as bad data
		// rather than picking one.
		List<OrgRole> roles = query.list();
		if ( null == roles || roles.size() == 0 )
			return null;
		else if(roles.size() == 1)
			return roles.get(0);
		else
			throw new TelviRoInvalidDataException(this.getLogProxy().logString(LogMessages.TOO_MANY_DATA));

	}

	/**
   * Description:
   *      Get a role by name
   * Condition: Name is not a null pointer, or an empty string.
   * Return:   Either a functional role with the name name, or, 
   *           if there is no such role, *Null*
   *			
   * Pass:
   *     "Test":        1A
   *     "Invoq":       2B
   *     "HelloWorld":  Null
   *
   * Fail:
   *     Nullptr:       Exception
   *     ""           : Exception
   * 
   */
  public Role getRoleByName (String name)
  {
    /* Validate Condition */
    if ( StringUtility.isEmptyString(name) )
      throw new TelviRoInvalidDataException(this.getLogProxy().logString(LogMessages.INVALID_NAME));
    
    // Unlike the organization lookups, duplicate names are not rejected here. The first row
    // returned wins, and the query fixes no order.
    List<Role> results = this.getHibernateTemplate().find(QUERY_FIND_BY_NAME, name);
    if ( null == results || results.size() <= 0 ) return null;
    return results.get(0);
  }

/* ************************************************ ************************************************ *
 *																																	                *
 *				R O L E   P E R S I S T E N C E  -  A T T A C H    /    P E R S I S T	    *
 *																																	                *
 * ************************************************ ************************************************ */
  /**
   * Attach a role to the hibernate context	 
	 * Condition: Role is a valid OrgRole Object
	 * Return:    Role is complete with the user role. User
	 *            does not need to be regenerated and because Role
   *            is persisted in transaction it will still 
   *            be persisted at transaction exit
	 * Exception: Condition is not true
	 * 
   * @param function
   */
	public OrgRole attachOrgRole(OrgRole function)
	{
		if ( null == function )	
			throw new TelviRoCouldNotSaveOrUpdateException(this.getLogProxy().logString(LogMessages.INVALID_ROLE_PERSIST));

		try {
			// If saveOrUpdate fails, for example because the session already holds another
			// instance with the same id, merge copies the state onto the session's instance and
			// returns that. Callers must use the returned object, not their argument.
			this.getHibernateTemplate().saveOrUpdate(function);
			return function;
		} catch( DataAccessException e) {
			/* See if we need to refresh the role */
			return (OrgRole) this.getHibernateTemplate().merge(function);
		}		
	}

  /**
   * This method is used to persist Role modifications
   * 
   * 
   * Condition: Function is a valid OrgRole Object
   * Return:    Changes to function will have been peristed in 
   *            the data layer
   * Exception: Condition is not true
   * 
   * @param function
   */
  public void persistOrgRole(OrgRole function)
  {
    if ( null == function ) 
      throw new TelviRoCouldNotSaveOrUpdateException(this.getLogProxy().logString(LogMessages.INVALID_ROLE_PERSIST));  

    // flush writes every pending change in the session, not only this role. clear then detaches
    // all loaded objects, so callers must reload or reattach anything they keep using.
    this.getHibernateTemplate().flush();
    this.getHibernateTemplate().clear(); 
  }

	/**
	 * Save the OrgRole to the persistance specified
	 * 
	 */
	public void saveOrUpdate(OrgRole orgRole) {
		if ( null == orgRole )
			throw new TelviRoCouldNotSaveOrUpdateException(this.getLogProxy().logString(LogMessages.INVALID_ROLE_PERSIST));	
		this.getHibernateTemplate().saveOrUpdate(orgRole);
		// Flushing here surfaces constraint errors at this call rather than at transaction commit.
		this.getHibernateTemplate().flush();
	}

	/**
	 * Delete the role identified by roleId
	 * @param roleId
	 */
	
	public void deleteRole(long roleId)
	{
		// getCurrentSession needs a session bound to the current context. The role must exist,
		// because get returns null for an unknown id and that null is passed on to delete.
		Session session = this.getHibernateTemplate().getSessionFactory().getCurrentSession();
		OrgRole role = (OrgRole) session.get(OrgRoleImpl.class, roleId);
		this.getHibernateTemplate().delete(role);
	}


    /**
     * Get a role that is assigned by the organization
     * and has the name of newFunction
     * @param org
     * @param newFunction
     * @return an org role created by org of name name
     */

    public OrgRole getOrgRoleByRoleOrganization (Organization org, Role newFunction)
    {
      if ( null == org )
        throw new TelviRoInvalidArgumentException(this.getLogProxy().logString(LogMessages.INVALID_ORG));

      if ( null == newFunction )
        throw new TelviRoInvalidArgumentException(this.getLogProxy().logString(LogMessages.INVALID_ROLE));

      String name = newFunction.getName();
      // The array order must match the placeholders in QUERY_ORG_ROLES_BY_ROLE_ORG: name first,
      // then organization.
      Object[] functionIdentity = { name, org };

      Collection RolesInOrg =
        this.getHibernateTemplate().find(QUERY_ORG_ROLES_BY_ROLE_ORG, functionIdentity);

      // Roles are matched by the name of newFunction only, never by its id.
      if ( null == RolesInOrg || RolesInOrg.isEmpty() )
        return null;

      /*
       * Return the single function object found
       */
      if ( RolesInOrg.size() == 1 )
        return (OrgRoleImpl) RolesInOrg.toArray()[0];
      else
        throw new TelviRoInvalidArgumentException(this.getLogProxy().logString(LogMessages.TOO_MANY_DATA));
    }

  /**
   * Retrieves the number of distinct role names in the system,
   * not counting COMPANY, SUPER and USER
   * 
   * Return: the integral role count
   */
  public int getSystemRoleCount () {
    Session s = this.getSession();
    Query query = s.createQuery(QUERY_COUNT_DISTINCT_ROLES);
    // These names are left out of the count. For example, names COMPANY, ADMIN, ADMIN and OPS
    // count as 2.
    String[] roles = { "COMPANY", "SUPER", "USER"};
    query.setParameterList("roleNames", roles);
    // The count comes back as a Long, so a count query always yields one row. intValue wraps past
    // Integer.MAX_VALUE.
    return ((Long) query.uniqueResult()).intValue();
  }

	/**
	 * Get a list of all of the standard functions that 
	 * are available in the database
	 * 
	 * @return a list of standard functions
	 */
	@SuppressWarnings("unchecked") //$NON-NLS-1$
  public List<Role> getAllStandardFunctions() {
    // Every RoleImpl row is returned, with no organization filter.
    return (List<Role>) this.getHibernateTemplate().find(QUERY_FIND_ALL_STANDARD_FUNCTIONS);
  }

	/**
	 * Get a list of all of the standard administratrive groups that 
	 * are available in the database.
	 * 
	 * @return a list of standard administrative groups
	 */
  public List<AdministrativeGroup> getAllStandardAdminGroups() {
	  // The query result is an untyped list, so its elements are assumed to be AdministrativeGroup
	  // instances.
	  return this.getHibernateTemplate().find(QUERY_FIND_ALL_STANDARD_ADMINGROUPS);
}

/* ************************************************ ************************************************ *
 *																																	                *
 *                      P R I V A T E   M E T H O D S                       				        *
 *																																	                *
 * ************************************************ ************************************************ */

	private LogProxy getLogProxy() {
		return this.logProxy;
	}
    
}

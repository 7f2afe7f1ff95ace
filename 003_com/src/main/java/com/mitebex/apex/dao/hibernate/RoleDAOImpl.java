/*
 * Looks up, saves and deletes roles and organization roles through Hibernate, with Spring's
 * HibernateDaoSupport supplying the template and session each method uses. The query strings and
 * the names used by the role count are static constants built by decode when the class loads, so
 * they are ready before any query runs. Lookups by id go straight to the template, while lookups
 * by name or organization run the stored queries and handle zero, one or many results differently.
 * Invalid arguments are logged through the shared LogProxy and raised as the application's own
 * exceptions.
 */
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
 * This class provides access to application roles.
 */
public class RoleDAOImpl extends HibernateDaoSupport implements RoleDAO {
	
	//Instance Variables
	private LogProxy logProxy = new LogProxy(this.getClass());
	
	/**
	 * Each constant is built once, during class initialization, by passing its stored form through
	 * decode.
	 */
	private static final String QUERY_FIND_BY_NAME = decode("");
	private static final String QUERY_ORG_ROLES_BY_ROLE_ORG = decode("");
	private static final String QUERY_COUNT_DISTINCT_ROLES = decode("");
	private static final String QUERY_FIND_ALL_STANDARD_FUNCTIONS = decode("");
	private static final String QUERY_FIND_ALL_STANDARD_ADMINGROUPS = decode("");

	// Parameter name and system names used by the distinct role count query
	private static final String[] SYSTEM_ROLE_STRINGS = { decode(""), decode(""),
			decode(""), decode("") };

	/**
	 * Decodes a string constant stored in obfuscated form.
	 */
	private static String decode(String encoded) {
		// toCharArray returns a new array, so the XOR below changes only this local buffer.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			// The key cycles through five values by position, so characters 0, 5 and 10 share one
			// key and characters 1, 6 and 11 share the next; applying the same XOR twice restores
			// the original character.
			switch (i % 5) {
			case 0:
				key = 38;
				break;
			case 1:
				key = 122;
				break;
			case 2:
				key = 77;
				break;
			case 3:
				key = 108;
				break;
			default:
				key = 60;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// Interning returns the pooled instance, so equal decoded strings share one object.
		return new String(chars).intern();
	}

	//Methods
	/**
	 * @see com.mitebex.apex.dao.RoleDAO#getRole(long)
	 */
	@Override
	public Role getRole(long id) {
		// get returns null when no row has this id, rather than throwing.
		return (Role) getHibernateTemplate().get(RoleImpl.class,
				Long.valueOf(id));
	}

	/**
	 * @see com.mitebex.apex.dao.RoleDAO#getOrgRole(long)
	 */
	@Override
	public OrgRole getOrgRole(long id) {
		return (OrgRole) getHibernateTemplate()
				.get(OrgRoleImpl.class, Long.valueOf(id));
	}

	/**
	 * Based on the organization and the role name given the method will return
	 * the role.
	 * 
	 * @return OrgRole The role, or null if not found
	 * @throws TelviRoInvalidDataException
	 *             If organization or role name is null, or more than one role matches
	 */
	@Override
	public OrgRole getOrgRoleWithName(Organization organization, String roleName) {
		if ((organization == null) || (roleName == null)) {
			throw new TelviRoInvalidDataException(getLogProxy().logString(
	        		LogMessages.INVALID_ORG_ROLE));
		}
		
		// Parameters are positional: index 0 is the role name and index 1 is the organization,
		// bound as an entity, which is the same order getOrgRoleByRoleOrganization passes.
		Query query = getSession().createQuery(QUERY_ORG_ROLES_BY_ROLE_ORG);
		query.setParameter(0, roleName);
		query.setEntity(1, organization);
		List<OrgRole> orgRoleList = (List<OrgRole>) query.list();
		
		// Zero matches gives null and one match gives that role, while two or more raise an
		// exception rather than picking one.
		if (orgRoleList.size() == 0) {
			return null;
		} else if (orgRoleList.size() == 1) {
			return orgRoleList.get(0);
		} else {
			throw new TelviRoInvalidDataException(getLogProxy().logString(
		        		LogMessages.TOO_MANY_DATA));
		}
	}

	/**
	 * @see com.mitebex.apex.dao.RoleDAO#getRoleByName(java.lang.String)
	 */
	@Override
	public Role getRoleByName(String name) {
		Role role = null;

		if (StringUtility.isEmptyString(name)) {
			throw new TelviRoInvalidDataException(getLogProxy().logString(
	        		LogMessages.INVALID_NAME));
		}

		// Unlike the organization lookups, several matches are not an error here: the first in
		// query order is returned, and no match leaves role null.
		List<Role> rl = getHibernateTemplate().find(QUERY_FIND_BY_NAME, name);

		if (rl != null && rl.size() > 0) {
			role = (Role) rl.get(0);
		}

		return role;
	}



	/**
	 * Attach and update a role to the hibernate session. Be it created new or
	 * been around for a while.
	 * 
	 * @param role
	 *            The role
	 * @return Role The persisted instance
	 */
	@Override
	public OrgRole attachOrgRole(OrgRole role) {
		OrgRole orgRole = null;
		if (role == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
	        		.logString(LogMessages.INVALID_ROLE_PERSIST)); 
		}
		// Try to attach
		try {
			// saveOrUpdate attaches the given instance itself, so on success the caller's own
			// object is returned.
			getHibernateTemplate().saveOrUpdate(role);
			orgRole = role;
			// If attach fails, merge instead
		} catch (DataAccessException e) {
			// When attaching fails, merge copies the state onto a persistent instance and returns
			// it, so callers must use the returned object rather than their argument.
			orgRole = (OrgRole) getHibernateTemplate().merge(role);
		}
		return orgRole;
	}

	/**
	 * Checks the argument, then flushes pending changes to the database and clears the session,
	 * which detaches every object loaded in it.
	 */
	@Override
	public void persistOrgRole(OrgRole role) {
		if (role == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
	        		.logString(LogMessages.INVALID_ROLE_PERSIST)); 
		}

		//force a database sync
		this.getHibernateTemplate().flush(); 

		// make sure the session is cleared
		this.getHibernateTemplate().clear();
		
		
		
	}
	
	@Override
	public void saveOrUpdate(OrgRole role) {
		if (role == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_ROLE_PERSIST));
		}
		getHibernateTemplate().saveOrUpdate(role);
		// Flushing right away sends the insert or update now, so database errors surface in this
		// call instead of at commit.
		getHibernateTemplate().flush();
	}
	
	@Override
	public void deleteRole(long id)
	{
		// Delete a role
        Session session = getHibernateTemplate().getSessionFactory().getCurrentSession();
        // The role is loaded through the session bound to the current context before being handed
        // to the template's delete.
        OrgRole role = (OrgRole)session.get(OrgRoleImpl.class, id);
        getHibernateTemplate().delete(role);		
	}

	/**
	 * @see com.mitebex.apex.dao.RoleDAO#getOrgRoleByRoleOrganization(com.mitebex.apex.model.location.Organization,
	 *      com.mitebex.apex.access.Role)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public OrgRole getOrgRoleByRoleOrganization(Organization organization,
			Role role) {
				
		if (organization == null) {
			throw new TelviRoInvalidArgumentException(getLogProxy()
	        		.logString(LogMessages.INVALID_ORG));
		}

		if (role == null) {
			throw new TelviRoInvalidArgumentException(getLogProxy()
	        		.logString(LogMessages.INVALID_ROLE));
		}

		// The role is matched by its name, not its id, so any organization role whose role has
		// that name in this organization counts.
		Object[] params = { role.getName(), organization };
		Collection<OrgRole> orgRoles = getHibernateTemplate().find(
				QUERY_ORG_ROLES_BY_ROLE_ORG, params);

		// Uses the same zero, one or many handling as getOrgRoleWithName, but the many case raises
		// TelviRoInvalidArgumentException instead.
		if (orgRoles == null || orgRoles.isEmpty()) {
			return null;
		} else if (orgRoles.size() == 1) {
			return (OrgRoleImpl) orgRoles.toArray()[0];
		} else {

			throw new TelviRoInvalidArgumentException(getLogProxy()
	        		.logString(LogMessages.TOO_MANY_DATA)); 
		}
	}

	/**
	 * @see com.mitebex.apex.dao.RoleDAO#getSystemRoleCount()
	 */
	@Override
	public int getSystemRoleCount() {
		Query q = getSession().createQuery(QUERY_COUNT_DISTINCT_ROLES);
		// The three system names are taken from positions 2, 0 and 1, and position 3 holds the
		// named parameter they are bound to as a list.
		String[] systemNames = { SYSTEM_ROLE_STRINGS[2],
				SYSTEM_ROLE_STRINGS[0], SYSTEM_ROLE_STRINGS[1] };
		q.setParameterList(SYSTEM_ROLE_STRINGS[3], systemNames);
		// The count query returns a Long, which is narrowed here to int.
		return ((Long) q.uniqueResult()).intValue();
	}
	
	/**
	 * @see com.mitebex.apex.dao.RoleDAO#getAllStandardFunctions()
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<Role> getAllStandardFunctions() {
		// No parameters are bound, so the result is whatever the stored query selects, in its
		// order.
		List<Role> retrievedRoles = getHibernateTemplate().find(
				QUERY_FIND_ALL_STANDARD_FUNCTIONS);				
		return retrievedRoles;
	}

	/**
	 * @see com.mitebex.apex.dao.RoleDAO#getAllStandardAdminGroups()
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<AdministrativeGroup> getAllStandardAdminGroups() {
		// This works like getAllStandardFunctions, but the stored query's results are cast to
		// administrative groups.
		List<AdministrativeGroup> retrievedTelviRoLists = getHibernateTemplate()
				.find(QUERY_FIND_ALL_STANDARD_ADMINGROUPS);		
		return retrievedTelviRoLists;
	}
		
	//Accessors and Mutators
	private LogProxy getLogProxy() {
		return logProxy;
	}
}

/*
 * Loads and saves permissions through Spring's HibernateDaoSupport, switching a Hibernate session
 * filter named VisibleFilter on or off around queries. Role and person lookups follow groups to
 * roles to permissions with left joins. Most methods that switch the filter do so inside
 * try/finally and restore the state they found. getPermissionsForPerson and getFilteredPermissions
 * enable the filter and leave it enabled for later queries on the same session. getPermissions
 * goes the other way, disabling the filter while it runs so the query is not limited by it.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.access.Permission;
import com.mitebex.apex.access.PermissionImpl;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.PermissionDAO;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.foundation.log.LogProxy;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Query;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class PermissionDAOImpl extends HibernateDaoSupport implements PermissionDAO 
{
    private LogProxy logProxy = new LogProxy(this.getClass());
    /**
     * The left joins produce rows with null permissions for groups or functions that have none, so
     * the IS NOT NULL test drops them; distinct collapses a permission reached through several
     * functions.
     */
    private static final String QUERY_PERMISSIONS_FOR_ROLE = 
        " select distinct permissions " +
        " from com.mitebex.apex.access.DefaultAdministrativeGroupImpl as roles " + 
        " left join roles.roles as functions " +
        " left join functions.permissions as permissions" + 
        " where roles.id = :roleId " +
        " and permissions.id IS NOT NULL ";
    
    private static final String QUERY_PERMISSIONS_FOR_PERSON = 
        " select distinct permissions " + 
        " from com.mitebex.apex.model.PersonImpl as persons" +
        " left join persons.administrativeGroups as roles " + 
        " left join roles.roles as functions " +
        " left join functions.permissions as permissions" + 
        " where persons.id = :personId " +
        " and permissions.id IS NOT NULL ";

    /**
     * A permission reachable through two groups is counted twice, so callers test only whether the
     * count is above zero.
     */
    private static final String QUERY_PERSON_HAS_PERMISSION = 
        " select count(permissions) " + 
        " from com.mitebex.apex.model.PersonImpl as persons" +
        " left join persons.administrativeGroups as roles " + 
        " left join roles.roles as functions " +
        " left join functions.permissions as permissions" + 
        " where persons.id = :personId " +
        " and permissions.name = :permissionName ";

    public Permission getPermission(long permissionId) 
    {
        // Returns null when no permission has that id.
        return (Permission)getHibernateTemplate().get(PermissionImpl.class, new Long(permissionId));
    }

    public List<Permission> getPermissions() {
        boolean isEnableFilter = false;
        List<Permission> result = new ArrayList<Permission>();
        try {
            // The flag records whether the filter was on, so the finally block re-enables it only
            // in that case and leaves the session as found.
            if( getSession().getEnabledFilter("VisibleFilter") != null ){
                isEnableFilter = true;
                getSession().disableFilter("VisibleFilter");
            }
            result = (List) getHibernateTemplate()
                .find("from com.mitebex.apex.access.PermissionImpl as permission");
        } finally {
            if( isEnableFilter ){
                getSession().enableFilter("VisibleFilter");
            }
        }       
        return result;
    }

    public List<Permission> getPermissionsForRole(long agId)  {
        
        boolean isEnableFilter = false;
        List<Permission> result = new ArrayList<Permission>();
        
        try {
            // This mirrors getPermissions: the filter is enabled only if it was off, and the
            // finally block switches it off again only in that case.
            if( getSession().getEnabledFilter("VisibleFilter") == null ){
                isEnableFilter = true;
                getSession().enableFilter("VisibleFilter");
            }
            result = (List<Permission>) getHibernateTemplate()
                .findByNamedParam(QUERY_PERMISSIONS_FOR_ROLE, "roleId", agId);
            
        } finally {
            if( isEnableFilter ){
                getSession().disableFilter("VisibleFilter");
            }
        }
        
        return result;
    }

    public List<Permission> getPermissionsForPerson(long personId) 
    {
        // The filter is enabled and not switched off afterwards, so it stays active for later
        // queries on this session.
        getSession().enableFilter("VisibleFilter");
        return (List<Permission>) getHibernateTemplate()
            .findByNamedParam(QUERY_PERMISSIONS_FOR_PERSON, "personId", personId);
    }

    public Boolean hasPermissionsForPerson(long personId, String permissionName){
        
        boolean isEnableFilter = false;        
        try {
            if( getSession().getEnabledFilter("VisibleFilter") == null ){
                isEnableFilter = true;
                getSession().enableFilter("VisibleFilter");
            }
            
            Query q = getSession().createQuery(QUERY_PERSON_HAS_PERMISSION);
            q.setParameter("personId", personId);
            q.setParameter("permissionName", permissionName);
            q.setMaxResults(1);
            
            Long result = (Long)q.uniqueResult();
            
            // A count query yields one row, and the null check covers the case where no row comes
            // back.
            return (result != null && result.intValue() > 0); 
            
        } finally {
            if( isEnableFilter ){
                getSession().disableFilter("VisibleFilter");
            }
        }
    }

    public List<Permission> getFilteredPermissions() 
    {
        // This runs the same query as getPermissions, but with the filter on, and leaves the
        // filter enabled.
        getSession().enableFilter("VisibleFilter");
        List<Permission> result = (List<Permission>) getHibernateTemplate()
            .find("from com.mitebex.apex.access.PermissionImpl as permission");
        
        return result;
    }

	public void saveOrUpdate(Permission permission) {
		// A null permission is rejected before reaching Hibernate, with an exception message built
		// by the log proxy from INVALID_PERM_PERSIST.
		if (permission == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_PERM_PERSIST));
		}
		getHibernateTemplate().saveOrUpdate(permission);
	}
	
	private LogProxy getLogProxy() {
		return logProxy;
	}
}

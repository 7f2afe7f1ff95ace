/*
 * Reads and saves permissions through Hibernate, and much of the work is switching the session
 * filter named VisibleFilter around queries. getPermissions turns that filter off for one
 * unrestricted query. getPermissionsForRole and hasPermissionsForPerson turn it on only if it was
 * off, and each restores the earlier state in a finally block. getPermissionsForPerson and
 * getFilteredPermissions enable it without checking first. Role and person lookups walk from
 * groups to roles to permissions with left joins, then drop rows that reach no permission.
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

public class PermissionDAOImpl extends HibernateDaoSupport implements PermissionDAO {
    private LogProxy logProxy = new LogProxy(getClass());

    /**
     * Left joins reach from the group through its roles to their permissions. The IS NOT NULL test
     * drops rows for roles without permissions, and distinct collapses a permission reached
     * through several roles into one result.
     */
    private static final String QUERY_PERMISSIONS_FOR_ROLE =
            " select distinct permissions " +
                    " from com.mitebex.apex.access.DefaultAdministrativeGroupImpl as roles " +
                    " left join roles.roles as functions " +
                    " left join functions.permissions as permissions where roles.id = :roleId and permissions.id IS NOT NULL ";

    /**
     * Same walk as the role query, but started from a person's administrative groups and matched
     * on the person id.
     */
    private static final String QUERY_PERMISSIONS_FOR_PERSON =
            " select distinct permissions " +
                    " from com.mitebex.apex.model.PersonImpl as persons left join persons.administrativeGroups as roles " +
                    " left join roles.roles as functions " +
                    " left join functions.permissions as permissions where persons.id = :personId  and permissions.id IS NOT NULL ";

    /**
     * Counts join rows whose permission has the given name. A path ending without a permission
     * fails the name test and adds nothing, and a permission granted through two groups counts
     * twice.
     */
    private static final String QUERY_PERSON_HAS_PERMISSION =
            " select count(permissions) " +
                    " from com.mitebex.apex.model.PersonImpl as persons left join persons.administrativeGroups as roles " +
                    " left join roles.roles as functions " +
                    " left join functions.permissions as permissions where persons.id = :personId  and permissions.name = :permissionName ";

    /** {@inheritDoc}
     * 
     */
    @Override
    public Permission getPermission(long permissionId) {
        // Returns null when no permission has this id.
        Permission p = (Permission) getHibernateTemplate().get(PermissionImpl.class, new Long(permissionId));
        return p;
    }

    /** {@inheritDoc}
     * 
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Permission> getPermissions() {
        // Records whether the filter was on, so the finally block turns it back on only in that
        // case, even if the query throws.
        boolean isEnableFilter = false;
        List<Permission> result = new ArrayList<Permission>();
        try {
            //disable the VisibleFilter if it is enabled
            if (getSession().getEnabledFilter("VisibleFilter") != null) {
                isEnableFilter = true;
                getSession().disableFilter("VisibleFilter");
            }

            // Runs with VisibleFilter off, so every PermissionImpl row is returned.
            result = getHibernateTemplate()
                    .find("from com.mitebex.apex.access.PermissionImpl as permission");
        } finally {
            if (isEnableFilter) {
                getSession().enableFilter("VisibleFilter");
            }
        }
        return result;
    }

    /** {@inheritDoc}
     * 
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Permission> getPermissionsForRole(long agId) {

        boolean isEnableFilter = false;
        List<Permission> result = new ArrayList<Permission>();
        try {
            //enable the VisibleFilter before querying
            if (getSession().getEnabledFilter("VisibleFilter") == null) {
                isEnableFilter = true;
                // The flag is set before enabling, so the finally block disables the filter only
                // when this method turned it on.
                getSession().enableFilter("VisibleFilter");
            }

            result = (List<Permission>) getHibernateTemplate()
                    .findByNamedParam(QUERY_PERMISSIONS_FOR_ROLE, "roleId", agId);
        } finally {
            if (isEnableFilter) {
                //make sure we disable it again before returning the results (even if we rethrow an exception)
                getSession().disableFilter("VisibleFilter");
            }
        }
        return result;
    }

    /** {@inheritDoc}
     * 
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Permission> getPermissionsForPerson(long personId) {

        // Enables VisibleFilter so the permissions returned are limited by it.
        getSession().enableFilter("VisibleFilter");
        List<Permission> result =
                (List<Permission>) getHibernateTemplate().findByNamedParam(
                        QUERY_PERMISSIONS_FOR_PERSON, "personId", personId);
        return result;
    }

    /** {@inheritDoc}
     * 
     */
    @Override
    public Boolean hasPermissionsForPerson(long personId, String permissionName) {
        boolean isEnableFilter = false;
        try {
            // need to enable VisibleFilter
            if (getSession().getEnabledFilter("VisibleFilter") == null) {
                isEnableFilter = true;
                getSession().enableFilter("VisibleFilter");
            }

            Query q = getSession().createQuery(QUERY_PERSON_HAS_PERMISSION);
            q.setParameter("personId", personId);
            q.setParameter("permissionName", permissionName);
            // The count query yields one row. The method returns true only when the count is above
            // zero, and a null result reads as false.
            q.setMaxResults(1);
            Long result = (Long) q.uniqueResult();
            return (result != null && result.intValue() > 0);
        } finally {
            if (isEnableFilter) {
                getSession().disableFilter("VisibleFilter");
            }
        }
    }

    /** {@inheritDoc}
     * 
     */
    @Override
    @SuppressWarnings("unchecked")
    public List<Permission> getFilteredPermissions() {
        // Same query as getPermissions, but with VisibleFilter enabled, so only rows the filter
        // lets through are returned.
        getSession().enableFilter("VisibleFilter");
        List<Permission> result = getHibernateTemplate()
                .find("from com.mitebex.apex.access.PermissionImpl as permission");
        return result;
    }

    /** {@inheritDoc}
     * 
     */
    @Override
    public void saveOrUpdate(Permission permission) {
        // A null permission is rejected with a logged INVALID_PERM_PERSIST message and never
        // reaches Hibernate.
        if (permission == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(
                    LogMessages.INVALID_PERM_PERSIST));
        }
        getHibernateTemplate().saveOrUpdate(permission);
    }

    private LogProxy getLogProxy() {
        return logProxy;
    }
}

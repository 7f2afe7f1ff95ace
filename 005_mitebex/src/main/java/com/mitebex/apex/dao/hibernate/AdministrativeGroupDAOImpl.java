/*
 * Provides Hibernate access to administrative groups, their permissions and their permission
 * grants, using HibernateTemplate calls or HQL on the session. Null or empty arguments are
 * rejected with exceptions whose text comes from LogMessages through the shared logProxy.
 * getWebServiceUserAdminGroup relies on getAdminGroupByNameAndOrg and turns off the
 * ExcludeWebServiceRole session filter for the length of that call. adminGroupContainsPermission
 * follows a group's roles to their permissions and counts the matches by name.
 * attachAdministrativeGroup and mergeAdministrativeGroup can return a different instance from the
 * one passed in.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.access.AdministrativeGroupPermission;
import com.mitebex.apex.access.AdministrativeGroupPermissionGrant;
import com.mitebex.apex.access.DefaultAdministrativeGroupImpl;
import com.mitebex.apex.access.OrgRole;
import com.mitebex.apex.dao.AdministrativeGroupDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.exceptions.TelviRoCouldNotRemoveException;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Collection;
import java.util.List;

import org.hibernate.Query;
import org.springframework.dao.DataAccessException;
import org.springframework.orm.hibernate3.support.HibernateDaoSupport;

public class AdministrativeGroupDAOImpl extends HibernateDaoSupport implements AdministrativeGroupDAO {

    /**
     * Name of the administrative group used by web service users.
     */
    private String WEB_SERVICE_USER_ROLE = "Web Service User";

    private static final String QUERY_ALL_ADMIN_GROUP_PERMS =
        "from com.mitebex.apex.access.AdministrativeGroupPermission";
    private static final String QUERY_ALL_ADMIN_GROUPS =
        "from com.mitebex.apex.access.DefaultAdministrativeGroupImpl";
    private static final String QUERY_ADMIN_GROUP_PERM_BY_NAME =
        "from com.mitebex.apex.access.AdministrativeGroupPermission perm where perm.name = ?";
    private static final String QUERY_ADMIN_GROUP_BY_NAME_AND_ORG =
        "from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag where ag.name = ? and ag.organization = ?";
    private static final String QUERY_ADMIN_GROUP_BY_ORG_ROLE =
        "from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag where ? in elements(ag.roles)";
    /**
     * Joins each group to its organization so the lookup can match an organization id and a group
     * name.
     */
    private static final String QUERY_FIND_BY_EXTERNAL_KEY =
        " select ag from com.mitebex.apex.access.DefaultAdministrativeGroupImpl as ag " +
        " , com.mitebex.apex.model.location.Organization as org where ag.organization = org " +
        " and org.id = ? and ag.name = ?";
    /**
     * Counts group-role-permission combinations in which the named permission is reachable through
     * one of the group's roles. Two roles carrying the same permission give a count of 2, so
     * callers test for a count above zero.
     */
    private static final String QUERY_ADMIN_GROUP_HAS_PERMISSION =
        "select count(ag.id) from com.mitebex.apex.access.DefaultAdministrativeGroupImpl ag, " +
        "     com.mitebex.apex.access.OrgRoleImpl as role, " +
        "     com.mitebex.apex.access.PermissionImpl as perm where " +
        " ag.id = :id and " +
        " role in elements(ag.roles) and " +
        " perm in elements(role.permissions) and " +
        " perm.name = :permission ";

    /**
     * One LogProxy per DAO instance, used only to build exception messages.
     */
    LogProxy logProxy = new LogProxy(this.getClass());

    public AdministrativeGroupDAOImpl() {
        super();
    }

    public AdministrativeGroup getAdministrativeGroup(long id) {
        // HibernateTemplate.get returns null when no row has this id.
        return (AdministrativeGroup)getHibernateTemplate().get(DefaultAdministrativeGroupImpl.class, new Long(id));
    }

    public AdministrativeGroup getAdministrativeGroupByOrgName(long orgId, String name)
    {
        // Groups with the same name in one organization are not rejected; the first row found is
        // returned, and null if there is none.
        List l = getHibernateTemplate().find(QUERY_FIND_BY_EXTERNAL_KEY, new Object[] {new Long(orgId), name});
        if (l.isEmpty()) {
            return null;
        } else {
            return (AdministrativeGroup)l.get(0);
        }
    }

    public Collection<AdministrativeGroup> findAdministrativeGroupByOrgRole(OrgRole orgRole) {
        if (orgRole == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_ROLE));
        }
        // Returns null instead of an empty collection when no group holds the role, so callers
        // must check for null.
        Collection results = getHibernateTemplate().find(QUERY_ADMIN_GROUP_BY_ORG_ROLE, orgRole);
        if (results.isEmpty()) {
            return null;
        } else {
            return results;
        }
    }

    public void saveOrUpdate(AdministrativeGroup adminGroup) {
         if (adminGroup == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(
                getLogProxy().logString(LogMessages.INVALID_TEAM));
        }
        getHibernateTemplate().saveOrUpdate(adminGroup);
    }

    public AdministrativeGroup attachAdministrativeGroup(AdministrativeGroup role) {
        if (role == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(
                getLogProxy().logString(LogMessages.INVALID_TEAM));
        }
        // If saveOrUpdate fails with a DataAccessException, for instance because the session
        // already holds another instance with the same id, the group is merged instead. The caller
        // must then use the returned managed copy.
        try {
            getHibernateTemplate().saveOrUpdate(role);
        } catch (DataAccessException dae) {
            // the exception is logged by the ExceptionLogging aspect
            role = (AdministrativeGroup) getHibernateTemplate().merge(role);
        }
        return role;
    }

    /**
     * Flushes pending changes and clears the session.
     * 
     * @param role
     */
    public void persistAdministrativeGroup(AdministrativeGroup role) {
        if (role == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(
                getLogProxy().logString(LogMessages.INVALID_TEAM));
        }
        // The flush writes pending changes first; clearing alone would throw away unsaved changes
        // along with every entity in the session.
        getHibernateTemplate().flush();
        getHibernateTemplate().clear();
    }

    public AdministrativeGroup mergeAdministrativeGroup(AdministrativeGroup role) {
        if (role == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(
                getLogProxy().logString(LogMessages.INVALID_TEAM));
        }

        // merge copies the state onto a persistent instance and returns it; the argument itself
        // stays detached.
        return (AdministrativeGroup)getHibernateTemplate().merge(role);
    }

    public void deleteAdministrativeGroup(AdministrativeGroup adminGroup)
    {
        if (adminGroup == null) {
            throw new TelviRoCouldNotRemoveException(
                getLogProxy().logString(LogMessages.INVALID_REMOVE_TEAM));
        }
        getHibernateTemplate().delete(adminGroup);
    }

    public void deleteAdministrativeGroup(long adminGroupID) {
        // If no group has this id, the lookup returns null and the overload below throws
        // TelviRoCouldNotRemoveException.
        AdministrativeGroup adminGroup = getAdministrativeGroup(adminGroupID);
        deleteAdministrativeGroup(adminGroup);
    }

    public Collection<AdministrativeGroupPermission> getAllAdminGroupPermissions() {
        return getHibernateTemplate().find(QUERY_ALL_ADMIN_GROUP_PERMS);
    }

    public AdministrativeGroupPermission getAdminGroupPermissionByName(String permName) {
        if (StringUtility.isEmptyString(permName)) {
            throw new TelviRoInvalidArgumentException(getLogProxy().logString(LogMessages.INVALID_NAME));
        }
        // Uses the session bound to the current context instead of getSession(), so this lookup
        // needs a session bound there.
        Query query = getHibernateTemplate().getSessionFactory().getCurrentSession().
                createQuery(QUERY_ADMIN_GROUP_PERM_BY_NAME);
        query.setParameter(0, permName);
        // uniqueResult gives null when nothing matches and throws when more than one permission
        // has this name.
        return (AdministrativeGroupPermission) query.uniqueResult();
    }

    public AdministrativeGroup getAdminGroupByNameAndOrg(String permName, Organization org) {
        if (StringUtility.isEmptyString(permName)) {
            // Here permName holds the group name, matched against ag.name.
            throw new TelviRoInvalidArgumentException("Can't query a NULL name");
        }

        Query query = getSession().createQuery(QUERY_ADMIN_GROUP_BY_NAME_AND_ORG);
        query.setParameter(0, permName);
        // org is compared with =, so a null organization matches no row and the method returns
        // null.
        query.setParameter(1, org);

        return (AdministrativeGroup)query.uniqueResult();
    }

    public AdministrativeGroup getWebServiceUserAdminGroup(Organization org) {
        // the web service group is hidden by this filter, so lift it for the lookup
        getSession().disableFilter("ExcludeWebServiceRole");
        AdministrativeGroup adminGroup = getAdminGroupByNameAndOrg(WEB_SERVICE_USER_ROLE, org);
        // The filter is turned back on so later queries in the same session hide the web service
        // group again.
        getSession().enableFilter("ExcludeWebServiceRole");
        return adminGroup;
    }

    public AdministrativeGroupPermission getAdminGroupPermissionById(long permId) {
        return (AdministrativeGroupPermission)getHibernateTemplate().get(
            AdministrativeGroupPermission.class, new Long(permId));
    }

    public void saveOrUpdatePermissionGrants(AdministrativeGroup sourceAdminGroup) {
    }

    public void deleteAdminGroupPermissionGrant(AdministrativeGroupPermissionGrant permissionGrant) {
        if (permissionGrant == null) {
            throw new TelviRoCouldNotRemoveException(
                getLogProxy().logString(LogMessages.INVALID_TEAM_PERMISSION));
        }
        getHibernateTemplate().delete(permissionGrant);
    }

    public void saveOrUpdate(AdministrativeGroupPermissionGrant permissionGrant) {
        if (permissionGrant == null) {
            throw new TelviRoCouldNotRemoveException(
                getLogProxy().logString(LogMessages.INVALID_TEAM_PERMISSION));
        }
        getHibernateTemplate().saveOrUpdate(permissionGrant);
    }

    private LogProxy getLogProxy() {
        return logProxy;
    }

    public boolean adminGroupContainsPermission(AdministrativeGroup adminGroup, String permission) {
        Query q = getSession().createQuery(QUERY_ADMIN_GROUP_HAS_PERMISSION);
        // adminGroup must not be null, because its id is read directly.
        q.setParameter("id", new Long(adminGroup.getId()));
        q.setParameter("permission", permission);
        q.setMaxResults(1);
        // A count query always returns one row, so result holds a number, and the method returns
        // true for any count of 1 or more.
        Long result = (Long)q.uniqueResult();
        if (result > 0L) {
            return true;
        } else {
            return false;
        }
    }

    public void disassembleMergedAccounts(long userId) {
    }

}

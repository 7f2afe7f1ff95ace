/*
 * Reads and writes standard roles and organization roles through the inherited Hibernate session
 * helpers. Organization roles are looked up by name within one organization, and a lookup fails
 * when more than one row matches. Writes either flush at once or leave flushing to persistOrgRole,
 * which flushes and then clears the whole session.
 */
package com.mitebex.apex.dao.hibernate;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.access.OrgRole;
import com.mitebex.apex.access.OrgRoleImpl;
import com.mitebex.apex.access.Role;
import com.mitebex.apex.access.RoleImpl;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.dao.RoleDAO;
import com.mitebex.apex.database.HibernateCastUtil;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.exceptions.TelviRoInvalidArgumentException;
import com.mitebex.apex.exceptions.TelviRoInvalidDataException;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.foundation.log.LogProxy;
import com.mitebex.foundation.utility.StringUtility;

import java.util.List;

import org.hibernate.query.Query;
import org.springframework.dao.DataAccessException;

public class RoleDAOImpl extends GenericDAOImpl implements RoleDAO {
    private LogProxy logProxy = new LogProxy(getClass());

    private static final String QUERY_FIND_BY_NAME = "from com.mitebex.apex.access.RoleImpl where name = :name";
    /**
     * Shared by both by-organization lookups, which differ only in where the role name comes from.
     */
    private static final String QUERY_ORG_ROLES_BY_ROLE_ORG =
        "from com.mitebex.apex.access.OrgRoleImpl orgRole " + "where orgRole.name = :name and orgRole.organization = :org";
    /**
     * Counts distinct role names across all organizations, leaving out the names passed as
     * roleNames.
     */
    private static final String QUERY_COUNT_DISTINCT_ROLES =
        "select count(distinct orgRole.name) " + "from com.mitebex.apex.access.OrgRoleImpl orgRole " +
        "where orgRole.name not in (:roleNames)";
    private static final String QUERY_FIND_ALL_STANDARD_FUNCTIONS = "from com.mitebex.apex.access.RoleImpl";

    private static final String QUERY_FIND_ALL_STANDARD_ADMINGROUPS =
        "from com.mitebex.apex.access.StandardAdministrativeGroupImpl";

    @Override
    public Role getRole(long roleId) {
        return get(RoleImpl.class, roleId);
    }

    public OrgRole getOrgRole(long roleId) {
        return get(OrgRoleImpl.class, roleId);
    }

    public OrgRole getOrgRoleWithName(Organization organization, String roleName) {
        if (organization == null || roleName == null) {
            throw new TelviRoInvalidDataException(getLogProxy().format(LogMessages.INVALID_ORG_ROLE));
        }

        // Two rows are enough to tell "exactly one" from "duplicates" without loading every match.
        Query query = getSession().createQuery(QUERY_ORG_ROLES_BY_ROLE_ORG).setParameter("name", roleName)
            .setParameter("org", organization).setFetchSize(2).setMaxResults(2);

        List<OrgRole> list = HibernateCastUtil.list(query);

        // Zero rows gives null, one row gives that role, and two rows (the cap) means duplicate
        // names in the organization, which is rejected.
        if (list.size() == 0) {
            return null;
        } else if (list.size() == 1) {
            return list.get(0);
        }
        throw new TelviRoInvalidDataException(getLogProxy().format(LogMessages.TOO_MANY_DATA));
    }

    @Override
    public Role getRoleByName(String name) {
        if (StringUtility.isEmptyString(name)) {
            throw new TelviRoInvalidDataException(getLogProxy().format(LogMessages.INVALID_NAME));
        }

        // A null or empty name is rejected before querying, and the lookup is left to the
        // inherited findFirstBy.
        return (Role)findFirstBy(QUERY_FIND_BY_NAME, "name", name);
    }

    public OrgRole attachOrgRole(OrgRole function) {
        if (function == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().format(LogMessages.INVALID_ROLE_PERSIST));
        }

        // If saveOrUpdate raises a DataAccessException, the role is merged instead. The caller
        // then gets back whatever merge returns, not necessarily the argument.
        try {
            saveOrUpdate(function);
            return function;
        } catch (DataAccessException dae) {
            return merge(function);
        }
    }

    public void persistOrgRole(OrgRole function) {
        if (function == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().format(LogMessages.INVALID_ROLE_PERSIST));
        }

        // The argument is only checked for null. The flush writes every pending change in the
        // session, and the clear then detaches every loaded entity, so callers must reload
        // anything they keep using.
        flush();
        clear();
    }

    public void saveOrUpdate(OrgRole orgRole) {
        if (orgRole == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().format(LogMessages.INVALID_ROLE_PERSIST));
        }

        super.saveOrUpdate(orgRole);
        // Flushing right away makes database errors for this role surface here, not at a later
        // flush.
        flush();
    }

    public void deleteRole(long id) {
        OrgRole role = get(OrgRoleImpl.class, id);
        delete(role);
    }

    public OrgRole getOrgRoleByRoleOrganization(Organization organization, Role role) {
        if (organization == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().format(LogMessages.INVALID_ORG));
        }
        if (role == null) {
            throw new TelviRoInvalidArgumentException(getLogProxy().format(LogMessages.INVALID_ROLE));
        }

        // Same check as getOrgRoleWithName, but the name comes from the standard role, and a null
        // argument raises an invalid-argument error.
        Query query =
            getSession().createQuery(QUERY_ORG_ROLES_BY_ROLE_ORG).setParameter("name", role.getName())
                .setParameter("org", organization).setFetchSize(2).setMaxResults(2);

        List<OrgRoleImpl> list = HibernateCastUtil.list(query);
        if (list.isEmpty()) {
            return null;
        }
        if (list.size() > 1) {
            throw new TelviRoInvalidDataException(getLogProxy().format(LogMessages.TOO_MANY_DATA));
        }
        return list.get(0);
    }

    public int getSystemRoleCount() {
        Query query = getSession().createQuery(QUERY_COUNT_DISTINCT_ROLES);
        // These three names are excluded from the count.
        query.setParameterList("roleNames", new String[] {"COMPANY", "SUPER", "USER"});

        // An HQL count returns a Long, which is narrowed to int here.
        return ((Long)query.uniqueResult()).intValue();
    }

    public List<Role> getAllStandardFunctions() {
        return super.find(QUERY_FIND_ALL_STANDARD_FUNCTIONS);
    }

    public List<AdministrativeGroup> getAllStandardAdminGroups() {
        return super.find(QUERY_FIND_ALL_STANDARD_ADMINGROUPS);
    }

    private LogProxy getLogProxy() {
        return logProxy;
    }
}

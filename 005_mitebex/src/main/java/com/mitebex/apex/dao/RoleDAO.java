/*
 * Declares lookups and writes for roles and organization roles: a Role by id or name, an OrgRole
 * by id, by name in an organization or by organization and Role, OrgRole attach, persist and
 * saveOrUpdate, delete by id, and listings of standard functions and admin groups.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.access.OrgRole;
import com.mitebex.apex.access.Role;
import com.mitebex.apex.model.location.Organization;
import java.util.List;

public interface RoleDAO {

    Role getRole(long id);

    OrgRole getOrgRole(long id);

    OrgRole getOrgRoleWithName(Organization org, String name);

    Role getRoleByName(String name);

    OrgRole attachOrgRole(OrgRole role);

    void persistOrgRole(OrgRole role);

    void saveOrUpdate(OrgRole role);

    void deleteRole(long id);

    OrgRole getOrgRoleByRoleOrganization(Organization organization, Role role);

    int getSystemRoleCount();

    List<Role> getAllStandardFunctions();

    List<AdministrativeGroup> getAllStandardAdminGroups();
}

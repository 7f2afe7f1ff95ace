/*
 * Declares the access-control operations: creating, loading, storing and deleting organization
 * roles, permissions and administrative groups, and finding recipients by id or by target name
 * within an Organization. A logged-in Person and a set of filtered role names are held through
 * getter and setter pairs and form state of the service. The RecipientDAO is exposed the same way.
 */
package com.mitebex.apex.services.view;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.access.AdministrativeGroupPermission;
import com.mitebex.apex.access.OrgRole;
import com.mitebex.apex.access.Permission;
import com.mitebex.apex.access.Role;
import com.mitebex.apex.dao.RecipientDAO;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.location.Organization;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Access Service is used for operations involving roles, permissions, administrative groups and recipients.
 */
public interface AccessService {

    public abstract Person getLoggedInPerson();

    public abstract void setLoggedInPerson(Person newLoggedInPerson);

    /**
     * Creation is tied to an Organization; attachOrgRole, persistOrgRole and saveOrUpdateRole
     * cover attaching, first storing and later updating a role.
     */
    public abstract OrgRole createOrgRole(Organization organization);

    public abstract Role getRole(long id);

    public abstract OrgRole getOrgRole(long id);

    /**
     * Takes a person id and returns every permission of that user, while
     * getFilteredPermissionsForUser takes a Person and returns a filtered list.
     */
    public abstract List<Permission> getAllPermissionsForUser(long personId);

    public abstract List<Permission> getFilteredPermissionsForUser(Person person);

    public abstract OrgRole attachOrgRole(OrgRole orgRole);

    public abstract void persistOrgRole(OrgRole orgRole);

    public abstract OrgRole getOrgRoleWithName(Organization organization, String roleName);

    public abstract void saveOrUpdateRole(OrgRole orgRole);

    /**
     * Takes the whole role, not just its name, for the check.
     */
    public abstract boolean orgRoleNameExists(OrgRole orgRole);

    public abstract void deleteOrgRole(long orgRoleId);

    public abstract List<Permission> getAllPermissions();

    public abstract Set<String> getAllPermissionNames();

    public abstract Permission getPermission(long permissionId);

    public abstract void saveOrUpdate(Permission perm);

    public abstract AdministrativeGroup createAdministrativeGroup(Organization organization);

    public abstract AdministrativeGroup getAdministrativeGroup(long id);

    public abstract AdministrativeGroup getAdminGroupByNameAndOrg(String name, Organization organization);

    public abstract AdministrativeGroup getAdministrativeGroupByOrgName(long orgId, String name);

    public abstract AdministrativeGroup getWebServiceUserAdminGroup(Organization organization);

    public abstract void saveOrUpdate(AdministrativeGroup adminGroup);

    public abstract AdministrativeGroup attachAdministrativeGroup(AdministrativeGroup adminGroup);

    public abstract void persistAdministrativeGroup(AdministrativeGroup adminGroup);

    /**
     * Unlike persistAdministrativeGroup and saveOrUpdate, this returns an AdministrativeGroup.
     */
    public abstract AdministrativeGroup mergeAdministrativeGroup(AdministrativeGroup adminGroup);

    /**
     * Takes the candidate groups as an argument along with the id.
     */
    public abstract AdministrativeGroup obtainAdministrativeGroup(long id, Collection<AdministrativeGroup> adminGroups);

    /**
     * The map values use the raw Collection type, so callers cast the elements they read.
     */
    public abstract Map<String, Collection> saveOrUpdateAdminGroupRoles(AdministrativeGroup adminGroup,
            Collection<OrgRole> orgRolesInOrg);

    /**
     * Overloaded: the group can be deleted by object or by id.
     */
    public abstract void deleteAdministrativeGroup(AdministrativeGroup adminGroup);

    public void deleteAdministrativeGroup(long adminGroupId);

    public Collection<AdministrativeGroupPermission> getAllAdminGroupPermissions();

    public int getSystemRoleCount();

    public RecipientDAO getRecipientDAO();

    public void setRecipientDAO(RecipientDAO recipientDAO);

    /**
     * This and the next three lookups search by target name within an Organization and differ in
     * what they return: any recipient, a device, a group or a group team.
     */
    public Recipient getRecipientByTargetName(Organization organization, String recipientString);

    public Recipient getRecipientDeviceByTargetName(Organization organization, String recipientString);

    public Recipient getGroupRecipientByTargetName(Organization organization, String recipientString);

    public Recipient getGroupTeamRecipientByTargetName(Organization organization, String recipientString);

    public GroupableRecipient getGroupableRecipient(long id);

    public Recipient getRecipient(long id);

    public Set<Role> getVisibleRoles(AdministrativeGroup administrativeGroup);

    public Set<String> getFilteredRoles();

    public void setFilteredRoles(Set<String> filteredRoles);

    public Collection<AdministrativeGroup> findAdministrativeGroupByOrgRole(OrgRole orgRole);

    /**
     * Takes both a plain name and a scoped name for the check within the organization.
     */
    public boolean isGroupTargetNameInUse(Organization organization, String name, String scopedName);

    public List<Permission> getPermissionsForRole(long roleId);

    /**
     * Returns a boxed Boolean, unlike the primitive boolean checks elsewhere in this interface.
     */
    public Boolean hasPermissionsForPerson(long personId, String permissionName);
}

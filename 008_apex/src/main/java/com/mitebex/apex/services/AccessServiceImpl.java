/*
 * Implements the access service by passing role, permission, administrative group and recipient
 * requests to injected DAOs, with a little logic of its own: building unsaved org roles and
 * groups, checking role names, collecting permission names, replacing a group's roles and hiding
 * filtered role names. The DAOs arrive through setters, and four of the five DAO getters throw
 * TelviRoUninitializedException while their field is unset, so each DAO must be injected before
 * first use. Group saveOrUpdate and deletes go to the JDBC group DAO, persist writes through both
 * group DAOs, and lookups, attach and merge use the other one. The logged-in person and the
 * filtered role names are state held per instance.
 */
package com.mitebex.apex.services;

import com.mitebex.apex.TelviRoObject;
import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.access.AdministrativeGroupPermission;
import com.mitebex.apex.access.DefaultAdministrativeGroupImpl;
import com.mitebex.apex.access.OrgRole;
import com.mitebex.apex.access.OrgRoleImpl;
import com.mitebex.apex.access.Permission;
import com.mitebex.apex.access.Role;
import com.mitebex.apex.dao.AdministrativeGroupDAO;
import com.mitebex.apex.dao.PermissionDAO;
import com.mitebex.apex.dao.RecipientDAO;
import com.mitebex.apex.dao.RoleDAO;
import com.mitebex.apex.exceptions.TelviRoUninitializedException;
import com.mitebex.apex.model.GroupableRecipient;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.view.AccessService;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AccessServiceImpl extends TelviRoObject implements AccessService {

    /**
     * Set only through setLoggedInPerson and null until then.
     */
    private Person loggedInPerson = null;

    /**
     * Each DAO is injected through its setter; the getters for the role, permission, recipient and
     * primary group DAOs throw TelviRoUninitializedException, with a message from logString, while
     * their field is still null.
     */
    private RoleDAO roleDAO = null;
    private PermissionDAO permissionDAO = null;
    private RecipientDAO recipientDAO = null;

    /**
     * Serves group lookups, attach, merge, the second step of persistAdministrativeGroup and the
     * save in saveOrUpdateAdminGroupRoles.
     */
    private AdministrativeGroupDAO administrativeGroupDAO = null;
    /**
     * Serves saveOrUpdate, both delete overloads and the first step of persistAdministrativeGroup;
     * its getter has no null check, so an unset value comes back as null.
     */
    private AdministrativeGroupDAO administrativeGroupJDBCDAO = null;

    // filtered roles
    private Set<String> filteredRoles = null;

    public AccessServiceImpl() {
        super();
    }

    /**
     * @see AccessService#getLoggedInPerson()
     */
    @Override
    public Person getLoggedInPerson() {
        // The getter passes the field through the same check as the setter, so a read before any
        // set hands null to ensureValidParameter.
        ensureValidParameter(loggedInPerson);
        return loggedInPerson;
    }

    /**
     * @see AccessService#setLoggedInPerson(Person)
     */
    @Override
    public void setLoggedInPerson(Person person) {
        ensureValidParameter(person);
        loggedInPerson = person;
    }

    /**
     * @see AccessService#attachOrgRole(OrgRole)
     */
    @Override
    public OrgRole attachOrgRole(OrgRole function) {
        return getRoleDAO().attachOrgRole(function);
    }

    /**
     * @see AccessService#persistOrgRole(OrgRole)
     */
    @Override
    public void persistOrgRole(OrgRole function) {
        getRoleDAO().persistOrgRole(function);
    }

    /**
     * @see AccessService#createOrgRole(Organization)
     */
    @Override
    public OrgRole createOrgRole(Organization organization) {
        // Builds an org role bound to the organization without passing it to any DAO; storing it
        // is left to the caller.
        OrgRole orgRole = new OrgRoleImpl();
        orgRole.setOrganization(organization);

        return orgRole;
    }

    /**
     * @see AccessService#getRole(long)
     */
    @Override
    public Role getRole(long roleId) {
        return getRoleDAO().getRole(roleId);
    }

    /**
     * @see AccessService#getOrgRole(long)
     */
    @Override
    public OrgRole getOrgRole(long roleId) {
        return getRoleDAO().getOrgRole(roleId);
    }

    /**
     * @see AccessService#getOrgRoleWithName(Organization, String)
     */
    @Override
    public OrgRole getOrgRoleWithName(Organization organization, String roleName) {
        return getRoleDAO().getOrgRoleWithName(organization, roleName);
    }

    /**
     * @see AccessService#saveOrUpdateRole(OrgRole)
     */
    @Override
    public void saveOrUpdateRole(OrgRole orgRole) {
        getRoleDAO().saveOrUpdate(orgRole);
    }

    /**
     * @see AccessService#orgRoleNameExists(OrgRole)
     */
    @Override
    public boolean orgRoleNameExists(OrgRole orgRole) {
        // Existence is decided by organization and name alone; the role's id is not compared.
        OrgRole existingOrgRole = getRoleDAO().getOrgRoleWithName(orgRole.getOrganization(), orgRole.getName());

        return existingOrgRole != null;
    }

    /**
     * @see AccessService#deleteOrgRole(long)
     */
    @Override
    public void deleteOrgRole(long roleId) {
        getRoleDAO().deleteRole(roleId);
    }

    /**
     * @see AccessService#getAllPermissions()
     */
    @Override
    public List<Permission> getAllPermissions() {
        return getPermissionDAO().getPermissions();
    }

    /**
     * @see AccessService#getFilteredPermissionsForUser(Person)
     */
    @Override
    public List<Permission> getFilteredPermissionsForUser(Person person) {

        // The DAO's list is sorted in place by Permission's natural ordering, and that same list
        // object is returned.
        List<Permission> permissions = getPermissionDAO().getFilteredPermissions();

        Collections.sort(permissions);

        return permissions;
    }

    /**
     * @see AccessService#getAllPermissionsForUser(long)
     */
    @Override
    public List<Permission> getAllPermissionsForUser(long personId) {
        return getPermissionDAO().getPermissionsForPerson(personId);
    }

    /**
     * @see AccessService#getPermissionsForRole(long)
     */
    @Override
    public List<Permission> getPermissionsForRole(long agId) {
        return getPermissionDAO().getPermissionsForRole(agId);
    }

    /**
     * @see AccessService#hasPermissionsForPerson(long, String)
     */
    @Override
    public Boolean hasPermissionsForPerson(long personId, String permissionName) {
        return getPermissionDAO().hasPermissionsForPerson(personId, permissionName);
    }

    /**
     * @see AccessService#getAllPermissionNames()
     */
    @Override
    public Set<String> getAllPermissionNames() {
        // Names are gathered into a HashSet, so permissions sharing a name collapse to one entry
        // and the result has no defined order; getAllPermissions throws if the permission DAO is
        // unset.
        HashSet<String> names = new HashSet<String>();
        for (Permission permission : getAllPermissions()) {
            names.add(permission.getName());
        }

        return names;
    }

    /**
     * @see AccessService#getPermission(long)
     */
    @Override
    public Permission getPermission(long permissionId) {
        return getPermissionDAO().getPermission(permissionId);
    }

    /**
     * @see AccessService#saveOrUpdate(Permission)
     */
    @Override
    public void saveOrUpdate(Permission permission) {
        getPermissionDAO().saveOrUpdate(permission);
    }

    /**
     * @see AccessService#createAdministrativeGroup(Organization)
     */
    @Override
    public AdministrativeGroup createAdministrativeGroup(Organization organization) {
        AdministrativeGroup adminGroup = new DefaultAdministrativeGroupImpl();
        adminGroup.setOrganization(organization);

        // The fixed name USER selects the system role, then its org role for the group's
        // organization is added, so each new group starts with that one role; the group is not
        // saved here.
        Role userSystemRole = getRoleDAO().getRoleByName("USER");
        Organization org = adminGroup.getOrganization();

        // look up the org role of the USER system role for the organization
        OrgRole orgSystemRole = getRoleDAO().getOrgRoleByRoleOrganization(org, userSystemRole);

        adminGroup.addRole(orgSystemRole);

        return adminGroup;
    }

    /**
     * @see AccessService#getAdministrativeGroup(long)
     */
    @Override
    public AdministrativeGroup getAdministrativeGroup(long id) {
        return getAdministrativeGroupDAO().getAdministrativeGroup(id);
    }

    /**
     * @see AccessService#getAdminGroupByNameAndOrg(String, Organization)
     */
    @Override
    public AdministrativeGroup getAdminGroupByNameAndOrg(String permName, Organization org) {
        return getAdministrativeGroupDAO().getAdminGroupByNameAndOrg(permName, org);
    }

    /**
     * @see AccessService#getWebServiceUserAdminGroup(Organization)
     */
    @Override
    public AdministrativeGroup getWebServiceUserAdminGroup(Organization org) {
        return getAdministrativeGroupDAO().getWebServiceUserAdminGroup(org);
    }

    /**
     * @see AccessService#saveOrUpdate(AdministrativeGroup)
     */
    @Override
    public void saveOrUpdate(AdministrativeGroup adminGroup) {
        // Writes through the JDBC DAO only; persistAdministrativeGroup adds a second write through
        // the other group DAO.
        getAdministrativeGroupJDBCDAO().saveOrUpdate(adminGroup);
    }

    /**
     * @see AccessService#attachAdministrativeGroup(AdministrativeGroup)
     */
    @Override
    public AdministrativeGroup attachAdministrativeGroup(AdministrativeGroup role) {
        return getAdministrativeGroupDAO().attachAdministrativeGroup(role);
    }

    /**
     * @see AccessService#persistAdministrativeGroup(AdministrativeGroup)
     */
    @Override
    public void persistAdministrativeGroup(AdministrativeGroup role) {
        // persist in pure JDBC first
        getAdministrativeGroupJDBCDAO().saveOrUpdate(role);

        // Runs on the same object after the JDBC write; if that write throws, this step is never
        // reached.
        getAdministrativeGroupDAO().persistAdministrativeGroup(role);
    }

    /**
     * @see AccessService#mergeAdministrativeGroup(AdministrativeGroup)
     */
    @Override
    public AdministrativeGroup mergeAdministrativeGroup(AdministrativeGroup role) {
        return getAdministrativeGroupDAO().mergeAdministrativeGroup(role);
    }

    /**
     * @see AccessService#obtainAdministrativeGroup(long, Collection)
     */
    @Override
    public AdministrativeGroup obtainAdministrativeGroup(long roleId, Collection<AdministrativeGroup> roles) {
        // Returns null for a null collection or when no element has the id; otherwise the first
        // match is merged and the merged result returned, so ids 3, 7 and 7 with roleId 7 merge
        // only the second element.
        if (roles == null) {
            return null;
        } else {
            for (AdministrativeGroup role : roles) {
                if (role.getId() == roleId) {
                    return mergeAdministrativeGroup(role);
                }
            }
        }

        return null;
    }

    /**
     * @see AccessService#saveOrUpdateAdminGroupRoles(AdministrativeGroup, Collection)
     */
    @Override
    public Map<String, Collection> saveOrUpdateAdminGroupRoles(AdministrativeGroup adminGroup,
                                                               Collection<OrgRole> roles) {
        Map<String, Collection> unsavedObjects = new HashMap<String, Collection>();

        // Remove unwanted Roles from current collection
        Collection untypedRoles = adminGroup.getRoles();
        // The raw collection from getRoles is used under the OrgRole type with no copy made here,
        // so the removals below act on that same collection object.
        Collection<OrgRole> originalRoles = untypedRoles;
        // With null roles the removeAll is skipped, the loop below empties the collection and
        // nothing is added back before the save.
        if (roles != null) {
            // Between removeAll and the loop below every entry is taken out: holding {A,B} with
            // roles {B,C}, removeAll leaves {A}, the loop removes A, and B and C are then added
            // through addRole.
            originalRoles.removeAll(roles);
        }
        if (!originalRoles.isEmpty()) {
            Iterator<OrgRole> iter = originalRoles.iterator();
            while (iter.hasNext()) {
                iter.next();
                iter.remove();
            }
        }

        if (!unsavedObjects.isEmpty()) {
            return unsavedObjects;
        }

        // Add the desired collection of Roles
        if (roles != null) {
            // Roles are added one at a time through addRole, then saved through the primary group
            // DAO rather than the JDBC DAO used by saveOrUpdate(AdministrativeGroup).
            for (OrgRole orgRole : roles) {
                adminGroup.addRole(orgRole);
            }
        }

        // Save the change to the Administrative Group
        getAdministrativeGroupDAO().saveOrUpdate(adminGroup);

        return null;
    }

    /**
     * @see AccessService#deleteAdministrativeGroup(AdministrativeGroup)
     */
    @Override
    public void deleteAdministrativeGroup(AdministrativeGroup adminGroup) {
        // Both delete overloads go to the JDBC DAO, whose getter has no uninitialized check.
        getAdministrativeGroupJDBCDAO().deleteAdministrativeGroup(adminGroup);
    }

    /**
     * @see AccessService#deleteAdministrativeGroup(long)
     */
    @Override
    public void deleteAdministrativeGroup(long adminGroupId) {
        getAdministrativeGroupJDBCDAO().deleteAdministrativeGroup(adminGroupId);
    }

    /**
     * @see AccessService#getAllAdminGroupPermissions()
     */
    @Override
    public Collection<AdministrativeGroupPermission> getAllAdminGroupPermissions() {
        return getAdministrativeGroupDAO().getAllAdminGroupPermissions();
    }

    /**
     * @param roleDAO the roleDAO to set
     */
    public void setRoleDAO(RoleDAO roleDAO) {
        this.roleDAO = roleDAO;
    }

    /**
     * @return the roleDAO
     */
    public RoleDAO getRoleDAO() {

        // Throwing here makes a missing injection fail at the first call with
        // TelviRoUninitializedException rather than with a NullPointerException inside a
        // delegating method.
        if (roleDAO == null) {
            throw new TelviRoUninitializedException(logString(LogMessages.DAO_ROLE_NOT_INI));
        }

        return roleDAO;
    }

    /**
     * @param permissionDAO the permissionDAO to set
     */
    public void setPermissionDAO(PermissionDAO permissionDAO) {
        this.permissionDAO = permissionDAO;
    }

    /**
     * @return the permissionDAO
     */
    public PermissionDAO getPermissionDAO() {

        // Same guard as getRoleDAO, applied to every permission method.
        if (permissionDAO == null) {
            throw new TelviRoUninitializedException(logString(LogMessages.DAO_PERM_NOT_INI));
        }

        return permissionDAO;
    }

    /**
     * @return the administrativeGroupDAO
     */
    public AdministrativeGroupDAO getAdministrativeGroupDAO() {

        // Same guard, covering lookups, attach, merge, the second persist step and role
        // replacement.
        if (administrativeGroupDAO == null) {
            throw new TelviRoUninitializedException(logString(LogMessages.DAO_AGRP_NOT_INI));
        }

        return administrativeGroupDAO;
    }

    /**
     * @param administrativeGroupDAO the administrativeGroupDAO to set
     */
    public void setAdministrativeGroupDAO(AdministrativeGroupDAO administrativeGroupDAO) {
        this.administrativeGroupDAO = administrativeGroupDAO;
    }

    /**
     * @return the administrativeGroupJDBCDAO
     */
    public AdministrativeGroupDAO getAdministrativeGroupJDBCDAO() {
        // Returned as is, without the uninitialized check the other DAO getters apply.
        return administrativeGroupJDBCDAO;
    }

    /**
     * @param administrativeGroupJDBCDAO the administrativeGroupJDBCDAO to set
     */
    public void setAdministrativeGroupJDBCDAO(AdministrativeGroupDAO administrativeGroupJDBCDAO) {
        this.administrativeGroupJDBCDAO = administrativeGroupJDBCDAO;
    }

    /**
     * Goes through getRoleDAO, so it throws when the role DAO is unset.
     */
    @Override
    public int getSystemRoleCount() {
        return getRoleDAO().getSystemRoleCount();
    }

    /**
     * Part of the AccessService contract, unlike the other DAO accessors; it applies the same null
     * guard.
     */
    @Override
    public RecipientDAO getRecipientDAO() {
        if (recipientDAO == null) {
            throw new TelviRoUninitializedException(logString(LogMessages.DAO_REC_NOT_INI));
        }

        return recipientDAO;
    }

    @Override
    public void setRecipientDAO(RecipientDAO recipientDAO) {
        this.recipientDAO = recipientDAO;
    }

    /**
     * @see AccessService#getRecipientByTargetName(Organization, String)
     */
    @Override
    public Recipient getRecipientByTargetName(Organization org, String recipientName) {
        // The recipient lookups read the recipientDAO field directly rather than through
        // getRecipientDAO, so they bypass its initialization check.
        return recipientDAO.findRecipient(org, recipientName);
    }

    /**
     * @see AccessService#getRecipientDeviceByTargetName(Organization, String)
     */
    @Override
    public Recipient getRecipientDeviceByTargetName(Organization org, String recipientName) {
        return recipientDAO.findRecipientDevice(org, recipientName);
    }

    /**
     * @see AccessService#getGroupRecipientByTargetName(Organization, String)
     */
    @Override
    public Recipient getGroupRecipientByTargetName(Organization org, String recipientName) {
        return recipientDAO.findGroupRecipient(org, recipientName);
    }

    @Override
    public boolean isGroupTargetNameInUse(Organization org, String recipientName, String currentRecipientId) {
        // The DAO decides whether the name is in use; currentRecipientId is passed through
        // unchanged.
        return recipientDAO.isGroupTargetNameInUse(org, recipientName, currentRecipientId);
    }

    /**
     * @see AccessService#getGroupTeamRecipientByTargetName(Organization, String)
     */
    @Override
    public Recipient getGroupTeamRecipientByTargetName(Organization org, String recipientName) {
        return recipientDAO.findGroupTeamRecipient(org, recipientName);
    }

    /**
     * @see AccessService#getGroupableRecipient(long)
     */
    @Override
    public GroupableRecipient getGroupableRecipient(long recipientId) {
        return recipientDAO.getGroupableRecipient(recipientId);
    }

    /**
     * @see AccessService#getRecipient(long)
     */
    @Override
    public Recipient getRecipient(long recipientId) {
        return recipientDAO.getRecipient(recipientId);
    }

    /**
     * @see AccessService#getAdministrativeGroupByOrgName(long, String)
     */
    @Override
    public AdministrativeGroup getAdministrativeGroupByOrgName(long orgId, String name) {
        return getAdministrativeGroupDAO().getAdministrativeGroupByOrgName(orgId, name);
    }

    /**
     * @see AccessService#getVisibleRoles(AdministrativeGroup)
     */
    @Override
    public Set<Role> getVisibleRoles(AdministrativeGroup adminGroup) {
        // Roles whose name is in the filtered set are left out, matched by exact string equality,
        // and with no filter every role is returned; roles ADMIN and USER with filter {ADMIN} give
        // a set holding only USER.
        Set<Role> roles = new HashSet<Role>(adminGroup.getRoles().size());
        for (Role r : adminGroup.getRoles()) {
            if (!getFilteredRoles().contains(r.getName())) {
                roles.add(r);
            }
        }

        return roles;
    }

    /**
     * @see com.mitebex.apex.services.view.AccessService#getFilteredRoles()
     */
    @Override
    public Set<String> getFilteredRoles() {
        // Created lazily, so this never returns null, even after setFilteredRoles(null); the
        // returned set is the field itself, so adding names to it changes what getVisibleRoles
        // hides.
        if (filteredRoles == null) {
            filteredRoles = new HashSet<String>();
        }

        return filteredRoles;
    }

    /**
     * @see com.mitebex.apex.services.view.AccessService#setFilteredRoles(Set)
     */
    @Override
    public void setFilteredRoles(Set<String> filteredRoles) {
        // A null here is replaced by a new empty set on the next getFilteredRoles call.
        this.filteredRoles = filteredRoles;
    }

    /**
     * @see AccessService#findAdministrativeGroupByOrgRole(OrgRole)
     */
    @Override
    public Collection<AdministrativeGroup> findAdministrativeGroupByOrgRole(OrgRole orgRole) {
        return getAdministrativeGroupDAO().findAdministrativeGroupByOrgRole(orgRole);
    }

}

/*
 * Answers access questions by passing each call to one of five injected DAOs. It adds its own
 * logic only for permission-name sets, role filtering and replacing a group's roles. The role,
 * permission and administrative-group DAOs are read through getters that throw
 * TelviRoUninitializedException when unset, so each must be injected before its methods run;
 * recipient lookups read their DAO field directly. Group saves and deletes go to a second
 * administrative-group DAO, reads, attach and merge go to the first, and persisting uses both in
 * turn. getVisibleRoles hides roles whose names are in the filtered set.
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Default implementation for the access service.
 *
 */
public class AccessServiceImpl extends TelviRoObject implements
        AccessService {
    /**
     * The person that is logged in.
     */
    private Person loggedInPerson = null;

    /**
     * DAO to handle Role's and OrgRole's
     */
    private RoleDAO roleDAO = null;

    /**
     * DAO to handle Permission objects
     */
    private PermissionDAO permissionDAO = null;

    /**
     * DAO to handle Recipient objects
     */
    private RecipientDAO recipientDAO = null;

    /**
     * DAO to handle Administrative Group objects
     */
    private AdministrativeGroupDAO administrativeGroupDAO = null;


    /**
     * Second administrative-group DAO. It is used for saveOrUpdate of a single group, both
     * deletes, and the first step of persistAdministrativeGroup. Its getter returns it with no
     * unset check, so it must be injected before those calls.
     */
    private AdministrativeGroupDAO administrativeGroupJDBCDAO = null;

    /**
     * Role names that getVisibleRoles leaves out; stays null until getFilteredRoles or
     * setFilteredRoles is first called.
     */
    private Set<String> filteredRoles = null;

    /**
     * Role name decoded once when the class loads; createAdministrativeGroup looks up the role
     * with this name to give each new group its first org role.
     */
    private static final String ADMIN_GROUP_ROLE_NAME = decode("");

    /**
     * Decodes a string stored XOR-encoded with a repeating five-value key.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key depends only on the index modulo 5, so indexes 0, 5 and 10 share a key and
            // the pattern repeats every five characters; since XOR undoes itself, running the same
            // loop on the output gives the input back.
            switch (i % 5) {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 75;
                    break;
                case 2:
                    key = 7;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 33;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // The result is interned, so equal decoded strings share one instance.
        return new String(chars).intern();
    }

    public AccessServiceImpl() {
        super();
    }

    public Person getLoggedInPerson() {
        // Both getter and setter pass the person through the inherited ensureValidParameter, so
        // the check runs on read as well as write; the field starts null, so a read before
        // setLoggedInPerson hands that null to the check.
        ensureValidParameter(loggedInPerson);
        return loggedInPerson;
    }

    public void setLoggedInPerson(Person loggedInPerson) {
        ensureValidParameter(loggedInPerson);
        this.loggedInPerson = loggedInPerson;
    }

    public OrgRole attachOrgRole(OrgRole orgRole) {
        return getRoleDAO().attachOrgRole(orgRole);
    }

    public void persistOrgRole(OrgRole orgRole) {
        getRoleDAO().persistOrgRole(orgRole);
    }

    public OrgRole createOrgRole(Organization org) {
        // Builds an unsaved org role bound to the given organization; nothing is stored until it
        // is passed to persistOrgRole or saveOrUpdateRole.
        OrgRole orgRole = new OrgRoleImpl();
        orgRole.setOrganization(org);
        return orgRole;
    }

    public Role getRole(long role) {
        return getRoleDAO().getRole(role);
    }

    public OrgRole getOrgRole(long orgRole) {
        return getRoleDAO().getOrgRole(orgRole);
    }

    public OrgRole getOrgRoleWithName(Organization org, String name) {
        return getRoleDAO().getOrgRoleWithName(org, name);
    }

    public void saveOrUpdateRole(OrgRole orgRole) {
        getRoleDAO().saveOrUpdate(orgRole);
    }

    public boolean orgRoleNameExists(OrgRole orgRole) {
        // Existence is decided by a name lookup within the org role's own organization, so orgRole
        // must be non-null and the DAO receives its current organization and name as given.
        OrgRole foundOrgRole = getRoleDAO().getOrgRoleWithName(orgRole.getOrganization(),
                orgRole.getName());
        return foundOrgRole != null;
    }

    public void deleteOrgRole(long orgRoleId) {
        getRoleDAO().deleteRole(orgRoleId);
    }

    public List<Permission> getAllPermissions() {
        return getPermissionDAO().getPermissions();
    }

    public List<Permission> getAllPermissionsForUser(long userId) {
        return getPermissionDAO().getPermissionsForPerson(userId);
    }

    public List<Permission> getPermissionsForRole(long roleId) {
        return getPermissionDAO().getPermissionsForRole(roleId);
    }

    public Boolean hasPermissionsForPerson(long userId, String permission) {
        return getPermissionDAO().hasPermissionsForPerson(userId, permission);
    }

    /**
     * Gets a set of all permission names in the system.
     *
     * @return A set of strings containing all the permission names.
     */
    public Set<String> getAllPermissionNames() {
        // A set is used, so permissions sharing a name appear once; an empty permission list gives
        // an empty set.
        Set<String> permNames = new HashSet<String>();
        for (Permission p : getAllPermissions()) {
            permNames.add(p.getName());
        }
        return permNames;
    }

    public Permission getPermission(long permissionId) {
        return getPermissionDAO().getPermission(permissionId);
    }

    public void saveOrUpdate(Permission permission) {
        getPermissionDAO().saveOrUpdate(permission);
    }

    public AdministrativeGroup createAdministrativeGroup(Organization organization) {
        AdministrativeGroup adminGroup = new DefaultAdministrativeGroupImpl();
        // The role is found by the fixed name above; its org role for this organization is then
        // added, so the group starts with that one role and is returned unsaved.
        Role adminGroupRole = getRoleDAO().getRoleByName(ADMIN_GROUP_ROLE_NAME);
        adminGroup.setOrganization(organization);
        // The organization must already be set on the group, because the lookup reads it back
        // through adminGroup.getOrganization().
        OrgRole orgRole = getRoleDAO().getOrgRoleByRoleOrganization(
                adminGroup.getOrganization(), adminGroupRole);
        adminGroup.addRole(orgRole);
        return adminGroup;
    }

    public AdministrativeGroup getAdministrativeGroup(long id) {
        return getAdministrativeGroupDAO().getAdministrativeGroup(id);
    }

    public AdministrativeGroup getAdminGroupByNameAndOrg(String name, Organization organization) {
        return getAdministrativeGroupDAO().getAdminGroupByNameAndOrg(name, organization);
    }

    public AdministrativeGroup getWebServiceUserAdminGroup(Organization organization) {
        return getAdministrativeGroupDAO().getWebServiceUserAdminGroup(organization);
    }

    public void saveOrUpdate(AdministrativeGroup administrativeGroup) {
        getAdministrativeGroupJDBCDAO().saveOrUpdate(administrativeGroup);
    }

    public AdministrativeGroup attachAdministrativeGroup(AdministrativeGroup administrativeGroup) {
        return getAdministrativeGroupDAO().attachAdministrativeGroup(administrativeGroup);
    }

    public void persistAdministrativeGroup(AdministrativeGroup administrativeGroup){
        // The second DAO writes the group first, then the main DAO persists the same object.
        getAdministrativeGroupJDBCDAO().saveOrUpdate(administrativeGroup);
        getAdministrativeGroupDAO().persistAdministrativeGroup(administrativeGroup);
    }

    public AdministrativeGroup mergeAdministrativeGroup(AdministrativeGroup administrativeGroup){
        return getAdministrativeGroupDAO().mergeAdministrativeGroup(administrativeGroup);
    }

    public AdministrativeGroup obtainAdministrativeGroup(long adminGroupId, Collection<AdministrativeGroup> administrativeGroups){
        if (administrativeGroups == null){
            return null;
        }
        // Linear scan by id: the first match is merged through the main DAO and that merge result
        // returned. A null collection or no match gives null.
        for(AdministrativeGroup ag : administrativeGroups){
            if (ag.getId() == adminGroupId){
                return mergeAdministrativeGroup(ag);
            }
        }
        return null;
    }

    public Map<String, Collection> saveOrUpdateAdminGroupRoles(AdministrativeGroup administrativeGroup, Collection<OrgRole> orgRoles){
        Map<String, Collection> errorData = new HashMap<String, Collection>();
        //Roles left after removing the new ones are the removed roles; drop them from the group.
        Collection<OrgRole> removedOrgRoles = (Collection) administrativeGroup.getRoles();
        // With orgRoles null nothing is subtracted, so every current role counts as removed and is
        // cleared below, and no roles are added afterwards.
        if(orgRoles != null){
            removedOrgRoles.removeAll(orgRoles);
        }
        if (!removedOrgRoles.isEmpty()) {
            // Entries still here are those not in orgRoles; each is taken out through the
            // iterator, so after both steps this collection is empty and the group's roles are
            // then rebuilt by addRole from orgRoles.
            for (Iterator<OrgRole> iterator = removedOrgRoles.iterator(); iterator.hasNext();) {
                iterator.next();
                iterator.remove();
            }
        }

        if (!errorData.isEmpty()) {
            return errorData;
        }

        if(orgRoles != null){
            for(final OrgRole orgRole : orgRoles){
                administrativeGroup.addRole(orgRole);
            }
        }
         // Saves through the main DAO, not the second one used by
         // saveOrUpdate(AdministrativeGroup); a null return means the save was reached.
         getAdministrativeGroupDAO().saveOrUpdate(administrativeGroup);

        return null;
    }

    public void deleteAdministrativeGroup(AdministrativeGroup adminGroup) {
        getAdministrativeGroupJDBCDAO().deleteAdministrativeGroup(adminGroup);
    }

    public void deleteAdministrativeGroup(long id) {
        getAdministrativeGroupJDBCDAO().deleteAdministrativeGroup(id);
    }

    public Collection<AdministrativeGroupPermission> getAllAdminGroupPermissions() {
        return getAdministrativeGroupDAO().getAllAdminGroupPermissions();
    }

    public void setRoleDAO(RoleDAO roleDAO) {
        this.roleDAO = roleDAO;
    }

    public RoleDAO getRoleDAO() {
        if (roleDAO == null) {
            // Fails at the first role call when no role DAO was injected, instead of handing back
            // null; the permission, group and recipient getters follow the same rule.
            throw new TelviRoUninitializedException(
                    logString(LogMessages.DAO_ROLE_NOT_INI));
        }
        return roleDAO;
    }

    /**
     * Sets the permission DAO object.
     *
     * @param permissionDAO The PermissionDAO object to use.
     */
    public void setPermissionDAO(PermissionDAO permissionDAO) {
        this.permissionDAO = permissionDAO;
    }

    /**
     * Gets the permission DAO object.
     *
     * @return The permission DAO object.
     */
    public PermissionDAO getPermissionDAO() {
        if (permissionDAO == null) {
            throw new TelviRoUninitializedException(
                    logString(LogMessages.DAO_PERM_NOT_INI));
        }
        return permissionDAO;
    }

    public AdministrativeGroupDAO getAdministrativeGroupDAO() {
        if (administrativeGroupDAO == null) {
            throw new TelviRoUninitializedException(
                    logString(LogMessages.DAO_AGRP_NOT_INI));
        }
        return administrativeGroupDAO;
    }

    /**
     * Sets the Administrative Group DAO object.
     *
     * @param administrativeGroupDAO The AdministrativeGroupDAO object to use.
     */
    public void setAdministrativeGroupDAO(
            AdministrativeGroupDAO administrativeGroupDAO) {
        this.administrativeGroupDAO = administrativeGroupDAO;
    }

    public AdministrativeGroupDAO getAdministrativeGroupJDBCDAO() {
        return administrativeGroupJDBCDAO;
    }

    public void setAdministrativeGroupJDBCDAO(AdministrativeGroupDAO administrativeGroupJDBCDAO) {
        this.administrativeGroupJDBCDAO = administrativeGroupJDBCDAO;
    }

    /**
     * {@inheritDoc}
     */
    public int getSystemRoleCount() {
        return getRoleDAO().getSystemRoleCount();
    }

    /**
     * {@inheritDoc}
     */
    public RecipientDAO getRecipientDAO() {
        if (recipientDAO == null) {
            throw new TelviRoUninitializedException(
                    logString(LogMessages.DAO_REC_NOT_INI));
        }
        return recipientDAO;
    }

    /**
     * Set {@link RecipientDAO} to use.
     *
     * @param recipientDAO The recipientDAO to set.
     */
    public void setRecipientDAO(RecipientDAO recipientDAO) {
        this.recipientDAO = recipientDAO;
    }


    public Recipient getRecipientByTargetName(Organization org, String targetName){
        return recipientDAO.findRecipient(org, targetName);
    }


    public Recipient getRecipientDeviceByTargetName(Organization org, String targetName){
        return recipientDAO.findRecipientDevice(org, targetName);
    }


    public Recipient getGroupRecipientByTargetName(Organization org, String targetName) {
        return recipientDAO.findGroupRecipient(org, targetName);
    }

    /** {@inheritDoc} */
    public boolean isGroupTargetNameInUse(final Organization org, final String targetName, final String orgRoleName) {
        return recipientDAO.isGroupTargetNameInUse(org, targetName, orgRoleName);
    }


    public Recipient getGroupTeamRecipientByTargetName(Organization org, String targetName) {
        return recipientDAO.findGroupTeamRecipient(org, targetName);
    }


    public GroupableRecipient getGroupableRecipient(long id) {
        return recipientDAO.getGroupableRecipient(id);
    }

    public Recipient getRecipient(long id) {
        return recipientDAO.getRecipient(id);
    }

    public AdministrativeGroup getAdministrativeGroupByOrgName(long aId, String name){
        return getAdministrativeGroupDAO().getAdministrativeGroupByOrgName(aId, name);
    }

    public Set<Role> getVisibleRoles(AdministrativeGroup administrativeGroup) {
        // Sized to the group's role count. Roles are kept only when their name is absent from the
        // filtered set, so with no filter configured every role comes back. The group's own roles
        // are left unchanged.
        Set<Role> roleList = new HashSet<Role>(administrativeGroup.getRoles().size());
        for(Role role : administrativeGroup.getRoles()){
            if(!getFilteredRoles().contains(role.getName())){ // DO NOT LET FILTERED ORG ROLES THROUGH
                roleList.add(role);
            }
        }
        return roleList;
    }

    public Set<String> getFilteredRoles() {
        // Created empty on first read, also after setFilteredRoles(null), so callers never get
        // null. The same instance is returned afterwards, so changes made to it affect later
        // filtering.
        if(filteredRoles == null){
            filteredRoles = new HashSet<String>();
        }
        return filteredRoles;
    }

    public void setFilteredRoles(Set<String> filteredRoles) {
        this.filteredRoles = filteredRoles;
    }

    public Collection<AdministrativeGroup> findAdministrativeGroupByOrgRole(OrgRole orgRole) {
        return getAdministrativeGroupDAO().findAdministrativeGroupByOrgRole(orgRole);
    }
}

/*
 * Gives callers one facade over roles, org roles, permissions, recipients and administrative
 * groups, with nearly every method passing straight to one of five DAOs injected through setters.
 * Most role, permission and admin-group calls go through checked getters that throw
 * TelviRoUninitializedException when the DAO is unset, so wiring must finish before use. Writes of
 * administrative groups are split: saving and deleting go to the JDBC admin-group DAO, while
 * lookup, attach, merge and the role-list save go to the other admin-group DAO. The service also
 * holds the logged-in person and a set of role names hidden from getVisibleRoles.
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
 * Service over the role, permission, recipient and administrative-group DAOs, which are injected
 * through setters. The checked getters throw TelviRoUninitializedException when their DAO has
 * not been set.
 */
public class AccessServiceImpl extends TelviRoObject implements AccessService
{

    /**
     * Person set through setLoggedInPerson; both the setter and getter pass it through
     * ensureValidParameter first.
     */
    private Person              loggedInPerson     = null;

    private RoleDAO             roleDAO            = null;
    private PermissionDAO       permissionDAO      = null;
    private RecipientDAO        recipientDAO       = null;
    private AdministrativeGroupDAO administrativeGroupDAO = null;
    /**
     * Second admin-group DAO, used for saveOrUpdate, persistAdministrativeGroup's first step and
     * both delete methods; its getter has no unset check.
     */
    private AdministrativeGroupDAO administrativeGroupJDBCDAO = null;
    /**
     * Role names hidden by getVisibleRoles; left null until getFilteredRoles creates an empty set
     * or setFilteredRoles supplies one.
     */
    private Set<String>         filteredRoles;

    /**
     * @see com.mitebex.apex.services.view.AccessService#getLoggedInPerson()
     */
    @Override
    public Person getLoggedInPerson()
    {
        ensureValidParameter(loggedInPerson);
        return loggedInPerson;
    }

    @Override
    public void setLoggedInPerson(Person person)
    {
        ensureValidParameter(person);
        this.loggedInPerson = person;
    }

    /**
     * @see AccessService#attachOrgRole(OrgRole)
     */
    @Override
    public OrgRole attachOrgRole(OrgRole function)
    {
        return getRoleDAO().attachOrgRole(function);
    }

    /**
     * @see AccessService#persistOrgRole(OrgRole)
     */
    @Override
    public void persistOrgRole(OrgRole orgRole)
    {
        getRoleDAO().persistOrgRole(orgRole);
    }

    /**
     * @see AccessService#createOrgRole(Organization)
     */
    @Override
    public OrgRole createOrgRole(Organization organization)
    {
        // Builds the role in memory only; nothing is stored until persistOrgRole or
        // saveOrUpdateRole is called with it.
        OrgRole orgRole = new OrgRoleImpl();
        orgRole.setOrganization(organization);
        return orgRole;
    }

    /**
     * @see AccessService#getRole(long)
     */
    @Override
    public Role getRole(long roleId)
    {
        return getRoleDAO().getRole(roleId);
    }

    /**
     * @see AccessService#getOrgRole(long)
     */
    @Override
    public OrgRole getOrgRole(long roleId)
    {
        return getRoleDAO().getOrgRole(roleId);
    }

    /**
     * @see AccessService#getOrgRoleWithName(Organization, String)
     */
    @Override
    public OrgRole getOrgRoleWithName(Organization organization, String roleName)
    {
        return getRoleDAO().getOrgRoleWithName(organization, roleName);
    }

    /**
     * Save or update an org role.
     *
     * @param role
     *            OrgRole to save.
     */
    @Override
    public void saveOrUpdateRole(OrgRole role)
    {
        getRoleDAO().saveOrUpdate(role);
    }

    /**
     * @see AccessService#orgRoleNameExists(OrgRole)
     */
    @Override
    public boolean orgRoleNameExists(OrgRole orgRole)
    {
        // Looks up by the given role's own organization and name, so the answer depends only on
        // those two fields, not on its id.
        OrgRole existingOrgRole = getRoleDAO().getOrgRoleWithName(orgRole.getOrganization(), orgRole.getName());

        if (existingOrgRole != null)
        {
            return true;
        }

        return false;
    }

    /**
     * @see AccessService#deleteOrgRole(long)
     */
    @Override
    public void deleteOrgRole(long roleId)
    {
        getRoleDAO().deleteRole(roleId);
    }

    @Override
    public List<Permission> getAllPermissions()
    {
        return getPermissionDAO().getPermissions();
    }

    /**
     * @see com.mitebex.apex.services.view.AccessService#getFilteredPermissionsForUser(com.mitebex.apex.model.Person)
     */
    @Override
    public List<Permission> getFilteredPermissionsForUser(Person person)
    {
        // The person argument is not passed on; every caller gets the same list from the DAO's
        // getFilteredPermissions.
        return getPermissionDAO().getFilteredPermissions();
    }

    /**
     * @see AccessService#getAllPermissionsForUser(long)
     */
    @Override
    public List<Permission> getAllPermissionsForUser(long personId)
    {
        return getPermissionDAO().getPermissionsForPerson(personId);
    }

    /**
     * @see com.mitebex.apex.services.view.AccessService#getPermissionsForRole(long)
     */
    @Override
    public List<Permission> getPermissionsForRole(long agId)
    {
        return getPermissionDAO().getPermissionsForRole(agId);
    }

    /**
     * @see com.mitebex.apex.services.view.AccessService#hasPermissionsForPerson(long, java.lang.String)
     */
    @Override
    public Boolean hasPermissionsForPerson(long personId, String permissionName)
    {
        return getPermissionDAO().hasPermissionsForPerson(personId, permissionName);
    }

    /**
     * @see com.mitebex.apex.services.view.AccessService#getAllPermissionNames()
     */
    @Override
    public Set<String> getAllPermissionNames()
    {
        // Duplicate names collapse in the set, and an empty permission list gives an empty set.
        HashSet<String> names = new HashSet<String>();
        for (Permission permission : this.getAllPermissions())
        {
            names.add(permission.getName());
        }
        return names;
    }

    /**
     * @see com.mitebex.apex.services.view.AccessService#getPermission(long)
     */
    @Override
    public Permission getPermission(long permissionId)
    {
        return getPermissionDAO().getPermission(permissionId);
    }

    /**
     * @see com.mitebex.apex.services.view.AccessService#saveOrUpdate(com.mitebex.apex.access.Permission)
     */
    @Override
    public void saveOrUpdate(Permission permission)
    {
        getPermissionDAO().saveOrUpdate(permission);
    }

    /**
     * @see AccessService#createAdministrativeGroup(Organization)
     */
    @Override
    public AdministrativeGroup createAdministrativeGroup(Organization organization)
    {
        AdministrativeGroup adminGroup = new DefaultAdministrativeGroupImpl();
        adminGroup.setOrganization(organization);
        // Every new group starts with the org-specific version of the system role named USER: the
        // role is found by name, then the org role pairing it with the group's organization is
        // added.
        Role userSystemRole = getRoleDAO().getRoleByName("USER");
        Organization org = adminGroup.getOrganization();
        OrgRole orgSystemRole = getRoleDAO().getOrgRoleByRoleOrganization(org, userSystemRole);
        adminGroup.addRole(orgSystemRole);
        return adminGroup;
    }

    /**
     * @see AccessService#getAdministrativeGroup(long)
     */
    @Override
    public AdministrativeGroup getAdministrativeGroup(long id)
    {
        return getAdministrativeGroupDAO().getAdministrativeGroup(id);
    }

    @Override
    public AdministrativeGroup getAdminGroupByNameAndOrg(String permName, Organization org)
    {
        return getAdministrativeGroupDAO().getAdminGroupByNameAndOrg(permName, org);
    }

    @Override
    public AdministrativeGroup getWebServiceUserAdminGroup(Organization org)
    {
        return getAdministrativeGroupDAO().getWebServiceUserAdminGroup(org);
    }

    @Override
    public void saveOrUpdate(AdministrativeGroup adminGroup)
    {
        // Uses the JDBC DAO, unlike saveOrUpdateAdminGroupRoles, which saves through the other
        // admin-group DAO.
        getAdministrativeGroupJDBCDAO().saveOrUpdate(adminGroup);
    }

    /**
     * @see AccessService#attachAdministrativeGroup(AdministrativeGroup)
     */
    @Override
    public AdministrativeGroup attachAdministrativeGroup(AdministrativeGroup role)
    {
        return getAdministrativeGroupDAO().attachAdministrativeGroup(role);
    }

    /**
     * @see AccessService#persistAdministrativeGroup(AdministrativeGroup)
     */
    @Override
    public void persistAdministrativeGroup(AdministrativeGroup role)
    {
        // Runs two steps in order: the JDBC DAO saves the group first, then the other DAO persists
        // the same object.
        getAdministrativeGroupJDBCDAO().saveOrUpdate(role);
        getAdministrativeGroupDAO().persistAdministrativeGroup(role);
    }

    /**
     * @see AccessService#mergeAdministrativeGroup(AdministrativeGroup)
     */
    @Override
    public AdministrativeGroup mergeAdministrativeGroup(AdministrativeGroup role)
    {
        return getAdministrativeGroupDAO().mergeAdministrativeGroup(role);
    }

    /**
     * @see com.mitebex.apex.services.view.AccessService#obtainAdministrativeGroup(long, java.util.Collection)
     */
    @Override
    public AdministrativeGroup obtainAdministrativeGroup(long roleId, Collection<AdministrativeGroup> roles)
    {
        // A null collection is treated like one with no match.
        if (roles == null)
        {
            return null;
        }

        Iterator iterator = roles.iterator();
        AdministrativeGroup role;
        // Linear search for the first group whose id equals roleId; for ids 3, 7, 7 and roleId 7
        // the first 7 is merged and returned, and for roleId 9 the loop ends on hasNext and
        // returns null.
        do
        {
            if (!iterator.hasNext())
            {
                return null;
            }

            role = (AdministrativeGroup) iterator.next();
        }
        while (role.getId() != roleId);

        // The match is passed through mergeAdministrativeGroup, so the caller gets the DAO's
        // result rather than the collection's element.
        return mergeAdministrativeGroup(role);
    }

    /**
     * @see AccessService#saveOrUpdateAdminGroupRoles(AdministrativeGroup, Collection)
     */
    @Override
    public Map<String, Collection> saveOrUpdateAdminGroupRoles(AdministrativeGroup adminGroup, Collection<OrgRole> roles)
    {
        Map<String,Collection> unsavedObjects = new HashMap<String, Collection>();

        // Works on the collection returned by getRoles and removes from it directly.
        Collection<OrgRole> originalRoles = adminGroup.getRoles();

        if (roles != null)
        {
            // Drops roles that are also in the new list; with current {A, B, C} and roles {B, D}
            // the collection becomes {A, C}.
            originalRoles.removeAll(roles);
        }

        if (!originalRoles.isEmpty())
        {
            // Removes each remaining entry through the iterator, so after this loop the collection
            // from getRoles is empty; in the example A and C go.
            for (Iterator<OrgRole> iter = originalRoles.iterator(); iter.hasNext();)
            {
                @SuppressWarnings("unused")
                OrgRole orgRole = (OrgRole) iter.next();
                iter.remove();
            }
        }

        if (!unsavedObjects.isEmpty())
        {
            return unsavedObjects;
        }

        // Add the updated roles to the administrative group.
        if (roles != null)
        {
            // Adds each role in the new list, B and D in the example, then saves the group through
            // the non-JDBC DAO and returns null.
            for (OrgRole orgRole : roles)
            {
                adminGroup.addRole(orgRole);
            }
        }

        getAdministrativeGroupDAO().saveOrUpdate(adminGroup);

        return null;
    }

    @Override
    public void deleteAdministrativeGroup(AdministrativeGroup adminGroup)
    {
        // Both delete overloads use the JDBC DAO.
        getAdministrativeGroupJDBCDAO().deleteAdministrativeGroup(adminGroup);
    }
  
    @Override
    public void deleteAdministrativeGroup(long adminGroupId)
    {
        getAdministrativeGroupJDBCDAO().deleteAdministrativeGroup(adminGroupId);
    }

    @Override
    public Collection<AdministrativeGroupPermission> getAllAdminGroupPermissions()
    {
        return getAdministrativeGroupDAO().getAllAdminGroupPermissions();
    }

    public void setRoleDAO(RoleDAO roleDAO)
    {
        this.roleDAO = roleDAO;
    }

    public RoleDAO getRoleDAO()
    {
        // Checked getter: throws TelviRoUninitializedException instead of returning null when
        // setRoleDAO was never called.
        if (roleDAO == null) { throw new TelviRoUninitializedException(logString(LogMessages.DAO_ROLE_NOT_INI)); }
        return roleDAO;
    }

    public void setPermissionDAO(PermissionDAO permissionDAO)
    {
        this.permissionDAO = permissionDAO;
    }

    public PermissionDAO getPermissionDAO()
    {
        if (permissionDAO == null) { throw new TelviRoUninitializedException(logString(LogMessages.DAO_PERM_NOT_INI)); }
        return permissionDAO;
    }

    public AdministrativeGroupDAO getAdministrativeGroupDAO()
    {
        if (administrativeGroupDAO == null) { throw new TelviRoUninitializedException(logString(LogMessages.DAO_AGRP_NOT_INI)); }
        return administrativeGroupDAO;
    }

    public void setAdministrativeGroupDAO(AdministrativeGroupDAO administrativeGroupDAO)
    {
        this.administrativeGroupDAO = administrativeGroupDAO;
    }

    public AdministrativeGroupDAO getAdministrativeGroupJDBCDAO()
    {
        // Returns the field as is, with no unset check, so callers get null if
        // setAdministrativeGroupJDBCDAO was never called.
        return administrativeGroupJDBCDAO;
    }
    
    public void setAdministrativeGroupJDBCDAO(AdministrativeGroupDAO administrativeGroupJDBCDAO)
    {
        this.administrativeGroupJDBCDAO = administrativeGroupJDBCDAO;
    }
    
    @Override
    public int getSystemRoleCount()
    {
        return getRoleDAO().getSystemRoleCount();
    }
    
    // Recipients

    /**
     * @see com.mitebex.apex.services.view.AccessService#getRecipientDAO()
     */
    @Override
    public RecipientDAO getRecipientDAO()
    {
        // Checked like the other DAO getters, though the recipient lookups below read the field
        // directly and skip this check.
        if (recipientDAO == null) { throw new TelviRoUninitializedException(logString(LogMessages.DAO_REC_NOT_INI)); }
        return recipientDAO;
    }

    /**
     * @see com.mitebex.apex.services.view.AccessService#setRecipientDAO(com.mitebex.apex.dao.RecipientDAO)
     */
    @Override
    public void setRecipientDAO(RecipientDAO recipientDAO)
    {
        this.recipientDAO = recipientDAO;
    }

    /**
     * @see AccessService#getRecipientByTargetName(Organization, String)
     */
    @Override
    public Recipient getRecipientByTargetName(Organization org, String recipientName)
    {
        // Reads recipientDAO directly rather than through getRecipientDAO, so no
        // TelviRoUninitializedException is raised here.
        return recipientDAO.findRecipient(org, recipientName);
    }

    /**
     * @see AccessService#getRecipientDeviceByTargetName(Organization, String)
     */
    @Override
    public Recipient getRecipientDeviceByTargetName(Organization org, String recipientName)
    {
        return recipientDAO.findRecipientDevice(org, recipientName);
    }

    /**
     * @see AccessService#getGroupRecipientByTargetName(Organization, String)
     */
    @Override
    public Recipient getGroupRecipientByTargetName(Organization org, String recipientName)
    {
        return recipientDAO.findGroupRecipient(org, recipientName);
    }

    /**
     * @see AccessService#isGroupTargetNameInUse(Organization, String, String)
     */
    @Override
    public boolean isGroupTargetNameInUse(Organization org, String recipientName, String currentRecipientId)
    {
        return recipientDAO.isGroupTargetNameInUse(org, recipientName, currentRecipientId);
    }

    /**
     * @see AccessService#getGroupTeamRecipientByTargetName(Organization, String)
     */
    @Override
    public Recipient getGroupTeamRecipientByTargetName(Organization org, String recipientName)
    {
        return recipientDAO.findGroupTeamRecipient(org, recipientName);
    }

    /**
     * @see com.mitebex.apex.services.view.AccessService#getGroupableRecipient(long)
     */
    @Override
    public GroupableRecipient getGroupableRecipient(long recipientId)
    {
        return recipientDAO.getGroupableRecipient(recipientId);
    }

    /**
     * @see com.mitebex.apex.services.view.AccessService#getRecipient(long)
     */
    @Override
    public Recipient getRecipient(long recipientId)
    {
        return recipientDAO.getRecipient(recipientId);
    }

    @Override
    public AdministrativeGroup getAdministrativeGroupByOrgName(long orgId, String name) 
    {
        return getAdministrativeGroupDAO().getAdministrativeGroupByOrgName(orgId, name);
    }

    @Override
    public Set<Role> getVisibleRoles(AdministrativeGroup adminGroup)
    {
        // Keeps each role of the group whose name is not in the filtered set; with roles USER and
        // ADMIN and a filter of {USER}, only ADMIN is returned.
        Set<Role> roles = new HashSet<Role>(adminGroup.getRoles().size());
        for( Role r : adminGroup.getRoles() )
        {     
            // getFilteredRoles is called once per role; if no filter was set, it returns an empty
            // set and nothing is dropped.
            if( !getFilteredRoles().contains(r.getName()))
            {
                roles.add(r);
            }
        }
        return roles;
    }

    @Override
    public Set<String> getFilteredRoles()
    {  
        // Lazily creates an empty set, so callers never get null, even after
        // setFilteredRoles(null).
        if( filteredRoles == null )
        {
            filteredRoles = new HashSet<String>();
        }

        return filteredRoles;
    }

    @Override
    public void setFilteredRoles(Set<String> filteredRoles)
    {
        this.filteredRoles = filteredRoles;
    }

    @Override
    public Collection<AdministrativeGroup> findAdministrativeGroupByOrgRole(OrgRole orgRole)
    {
        // Passes the org role to the non-JDBC admin-group DAO and returns the groups it finds.
        return getAdministrativeGroupDAO().findAdministrativeGroupByOrgRole(orgRole);        
    }

}

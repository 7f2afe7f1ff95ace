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
 * Service Interface for access/authentication-related methods.
 */
public interface AccessService {

    /**
     * Retrieves logged in person for the user that is currently authenticated in the ap10n system.
     * If user is authenticated in ap10n but cannot be found as a recipient, an exception is thrown.
     *
     * @return Person
     */
    public Person getLoggedInPerson();

    /**
     * Set the Person object matching the User object that is currently authenticated.
     *
     * @param loggedInPerson
     */
    public void setLoggedInPerson(Person loggedInPerson);

    /**
     * Factory Method for creating a new Organizational Role.
     * Consider this to be deprecated in favor of org-level ModelObjectFactory methods.
     * Eventually this should be private so that we rely wholly on the ModelObjectFactory.
     *
     * @param organization the org to create a new role in
     * @return new OrgRole object with role attached to organization and nothing much attached; it is
     * NOT persistent
     */
    public OrgRole createOrgRole(Organization organization);

    /**
     * Query method for retrieving a specific Role with the matching id.
     *
     * @param roleId long
     * @return Role
     */
    public Role getRole(long roleId);

    /**
     * Query method for retrieving a specific Organizational Role with the matching id.
     *
     * @param roleId long
     * @return Role
     */
    public OrgRole getOrgRole(long roleId);

    /**
     * Query method for retrieving all permissions associated with this user's name.
     *
     * @param personId long
     * @return List of permissions for this user name
     */
    public List<Permission> getAllPermissionsForUser(long personId);

    /**
     * Attaches an ORMObject to the session.
     *
     * @param objectToAttach ORMObject
     * @return ORMObject
     */
    public OrgRole attachOrgRole(OrgRole objectToAttach);

    /**
     * Attaches/persists an ORMObject to the session/database.
     *
     * @param objectToPersist ORMObject
     */
    public void persistOrgRole(OrgRole objectToPersist);

    /**
     * Query method for retrieving an Organizational Role with a specific role name
     * and matching org ID
     * @param organization
     * @param orgRoleName
     * @return
     */
    public OrgRole getOrgRoleWithName(Organization organization, String orgRoleName);

    /**
     * Save or update method for organizational Roles.
     * @param orgRole the orgRole Object to save or update.
     */
    public void saveOrUpdateRole(OrgRole orgRole);

    /**
     * Returns true if there is already an OrgRole with the same name in organization
     * specified by the orgRole parameter that is different from the one
     * specified by that orgRole parameter.
     *
     * @param orgRole OrgRole
     * @return true if there is already OrgRole with the same name in organization
     * specified by the orgRole parameter that is different from the one
     * specified by that orgRole parameter. False otherwise.
     */
    public boolean orgRoleNameExists(OrgRole orgRole);

    /**
     * Deletes the persistent instance that matches the specified <code>long id</code> parameter
     * from the datastore.  No validation is currently done to make sure the user
     * is allowed to delete the specified item.
     *
     * @param orgRoleId the id of the OrgRole to delete from the datastore.
     */
    public void deleteOrgRole( long orgRoleId );

    /**
     * Query method for retrieving all available permissions.
     *
     * @return List of Permissions
     */
    public List<Permission> getAllPermissions();

    /**
     * Method for returning a <code>Set</code> of all default <code>Permission</code> names.  Nulls are not permitted in the <code>Set</code>.
     * @return a <code>Set</code> of all default <code>Permission</code> names.  Will be populated if there are attributes,
     * or else will be empty.
     */
    public Set<String> getAllPermissionNames();

    /**
     * Query method for retrieving a specific Permission with the matching id.
     *
     * @param id long
     * @return Permission
     */
    public Permission getPermission(long id);

    /**
     * Save or update for objects, passing in the specified object.
     *
     * @param permission Permission to update
     */
    public void saveOrUpdate(Permission permission);

    /**
     * Factory Creation Method for the AdministrativeGroup domain object.
     *
     * @param organization Organization
     * @return AdministrativeGroup created
     */
    public AdministrativeGroup createAdministrativeGroup(Organization organization);


    /**
     * Query method for obtaining an AdministrativeGroup object based on its unique ID.
     *
     * @param groupId long
     * @return AdministrativeGroup
     */
    public AdministrativeGroup getAdministrativeGroup( long groupId );

    /**
     * Query method for obtaining an AdministrativeGroup with the given name
     * in the specified Organization.  Null is returned if one is not found.
     *
     * @param name AdministrativeGroupName
     * @param organization Organization
     * @return AdministrativeGroup
     */
    public AdministrativeGroup getAdminGroupByNameAndOrg( String name, Organization organization );

    /**
     * Query method for obtaining an AdministrativeGroup with the given name
     * in specified orgID.
     *
     * @param name AdministrativeGroupName
     * @param orgID the ID of the organization to look in.
     * @return AdministrativeGroup
     */
    public AdministrativeGroup getAdministrativeGroupByOrgName( long orgID, String name);

    /**
     * Method for return the ADMIN_GROUP_APEX_USERWEBSERVICE administrative group
     * for the specified organization.
     *
     * @param organization The <code>Organization</code> to pull the admin group
     * from.
     * @return the <code>AdministrativeGroup</code> with the
     * ADMIN_GROUP_APEX_USERWEBSERVICE name in the supplied <code>Organization</code>.
     */
    public AdministrativeGroup getWebServiceUserAdminGroup(Organization organization);

    /**
     * Save or update method for Administrative Groups.
     *
     * @param group AdministrativeGroup
     */
    public void saveOrUpdate(AdministrativeGroup group);

    /**
     * Attaches an ORMObject to the session.
     *
     * @param objectToAttach ORMObject
     * @return ORMObject
     */
    public AdministrativeGroup attachAdministrativeGroup(AdministrativeGroup objectToAttach);

    /**
     * Attaches/persists an ORMObject to the session/database.
     *
     * @param objectToPersist ORMObject
     */
    public void persistAdministrativeGroup(AdministrativeGroup objectToPersist);

    /**
     * Merges a detached AdministrativeGroup(which is an org model object).
     *
     * @param group
     * @return
     */
    public AdministrativeGroup mergeAdministrativeGroup(AdministrativeGroup group);

    /**
     * Attempts selection of an administrative group based on group ID,
     * or if group is not found based on its name, i.e. if the group
     * was new (not-persistent). This is useful when saving or updating
     * a group, as it might be new (not persistent) and thus need to be saved
     * or perhaps have a new name and existing, and need to be updated.
     *
     * @param id
     * @param groups
     * @return null if no suitable group is found based on ID or name.
     */
    public AdministrativeGroup obtainAdministrativeGroup(long id, Collection<AdministrativeGroup> groups);

    /**
     * Method for saving non-persistent OrgRoles and adding them to the specified <code>Group</code>,
     * or assigning <code>AdministrativeGroupPermission</code>s to existing <code>OrgRole</code>s.
     * <p>
     * <p><b>Dependent Method:</b> saveOrUpdateAdministrativeGroup
     *
     * @param adminGroup the <code>AdministrativeGroup</code> to add the <code>OrgRole</code>s to.
     * @param roles the new <code>OrgRole</code>s to save or the existing ones to add.
     * @return Map<String, Collection>
     */
    public Map<String, Collection> saveOrUpdateAdminGroupRoles(AdministrativeGroup adminGroup, Collection<OrgRole> roles);

    /**
     * Deletes the persistent instance that matches the specified <code>AdministrativeGroup</code> parameter
     * from the datastore.
     *
     * @param administrativeGroup the instance of the <code>AdministrativeGroup</code> to delete from the datastore.
     */
    public void deleteAdministrativeGroup(AdministrativeGroup administrativeGroup);

    /**
     * Deletes the persistent instance that matches the specified <code>long id</code> parameter
     * from the datastore.  No validation is currently done to make sure the user
     * is allowed to delete the specified item.
     *
     * @param administrativeGroupId the id of the <code>AdministrativeGroup</code> to delete from the datastore.
     */
    public void deleteAdministrativeGroup(long administrativeGroupId);

    /**
     * Query method for getting all <code>AdministrativeGroupPermission</code> objects.
     *
     * @return a <code>Collection</code> of all the <code>AdministrativeGroupPermission</code>
     * objects from our admin groups.
     */
    public Collection<AdministrativeGroupPermission> getAllAdminGroupPermissions();

    /**
     * Get number of system defined roles in the system
     * @return system level roles count.
     */
    public int getSystemRoleCount();

    /**
     * get the DAO.
     *
     * @return <code>RecipientDAO</code>
     */
    public RecipientDAO getRecipientDAO();

    /**
     * Set the DAO.
     *
     * @param recipientDAO
     */
    public void setRecipientDAO( final RecipientDAO recipientDAO );

    /**
     * Query method for getting <code>Recipient</code> by target name and organization.
     * If the recipient is a person, then the default, voice and email types are returned.
     *
     * @param orgID the organization to look in
     * @param recipientTargetName the target name of the recipient to get.
     * @return a <code>Recipient</code> object
     */
    public Recipient getRecipientByTargetName(final Organization orgID, final String recipientTargetName);

    /**
     * Query method for getting <code>Recipient</code> Target by target name and organization.
     *
     * @param orgID the organization to look in
     * @param recipientTargetName the target name of the recipient to get.
     * @return a <code>Recipient</code> object
     */
    public Recipient getRecipientDeviceByTargetName(final Organization orgID, final String recipientTargetName);


    /**
     * Query method for getting <code>Recipient</code> Target by target name and organization.
     *
     * @param orgID the organization to look in
     * @param recipientTargetName the target name of the recipient to get.
     * @return a <code>Recipient</code> object
     */
    public Recipient getGroupRecipientByTargetName(final Organization orgID, final String recipientTargetName);



    /**
     * Query method for getting <code>Recipient</code> Target by target name and organization.
     *
     * @param orgID the organization to look in
     * @param recipientTargetName the target name of the recipient to get.
     * @return a <code>Recipient</code> object
     */
    public Recipient getGroupTeamRecipientByTargetName(final Organization orgID, final String recipientTargetName);

    /**
     * Retrieves the <code>GroupableRecipient</code> with the specified idRecipient
     *
     * @param idRecipient the ID of the <code>Recipient</code>
     * @return the <code>GroupableRecipient</code> as requested
     */
    public GroupableRecipient getGroupableRecipient( final long idRecipient );

    /**
     * Retrieves the recipient
     *
     * @param idRecipient long
     * @return Recipient
     */
    public Recipient getRecipient( long idRecipient );

    /**
     * This method returns a set of <code>Role</code> objects that the given Admin Groups can see.
     * @param adminGroup
     * @return Set of Roles that the given Admin Groups can see.
     */
    public Set<Role> getVisibleRoles( AdministrativeGroup adminGroup );

    /**
     * @return the Set of filteredRoles
     */
    public Set<String> getFilteredRoles();

    /**
     * @param filteredRoles the Set of filteredRoles to set
     */
    public void setFilteredRoles( final Set<String> filteredRoles );

    /**
     * Method for returning a <code>Collection</code> of <code>AdministrativeGroups</code>
     * that are associated with the given <code>OrgRole</code>.
     *
     * @param orgRole
     * @return a <code>Collection</code> of <code>AdministrativeGroups</code> associated with the given <code>OrgRole</code>.
     */
    public Collection<AdministrativeGroup> findAdministrativeGroupByOrgRole(final OrgRole orgRole);

    /**
     * Determines if a given target name is already in use.
     * Does exclude the specified <code>Recipient</code> in the check (if provided).
     * <p/>
     * <p>This interface does not restrict target names which began with
     * a token character.  However, the RecipientTargetNameValidator will
     * validate such future recipients, so the allowance is intentional.</p>
     * <p/>
     *
     * @param organization  the <code>Organization</code> to check groups within.  If <code>null</code> or id is 0, the entire
     *                      datastore will be checked for duplicates.
     * @param checkValue    the target name to check for duplicates.
     * @param ignoreRecipId the <code>GroupRecipient</code> to exclude from the check
     * @return <code>true</code> if the target name is already in use, or <code>false</code> if not in use.
     */
    public boolean isGroupTargetNameInUse( final Organization organization, final String checkValue, final String ignoreRecipId );

    /**
     * Finds all permissions that a specific role has
     *
     * @param roleId The Role whose permissions to find
     * @return List of permissions
     */
    public List<Permission> getPermissionsForRole(long roleId);

    /**
     * Checks whether the person with the given id holds the named permission.
     */
    public java.lang.Boolean hasPermissionsForPerson( long personId, final String permissionName );
}

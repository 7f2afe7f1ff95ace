package com.mitebex.apex.dao;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.access.AdministrativeGroupPermission;
import com.mitebex.apex.access.OrgRole;
import com.mitebex.apex.model.location.Organization;

import java.util.Collection;
import java.util.List;

/**
 * Persistence operations for administrative groups and their permission grants. Id parameters are
 * primitive long, so a null id cannot be passed.
 */
public interface AdministrativeGroupDAO {
    
    public AdministrativeGroup getAdministrativeGroup(long administrativeGroupId);
    
    /**
     * Looks a group up by organization id. getAdminGroupByNameAndOrg below does the same kind of
     * lookup with an Organization object.
     */
    public AdministrativeGroup getAdministrativeGroupByOrgName(long orgId, String name);

    /**
     * Returns every group that matches the given role as a Collection, so callers must not rely on
     * any ordering.
     */
    public Collection<AdministrativeGroup> findAdministrativeGroupByOrgRole(OrgRole role);
    
    public void saveOrUpdate(AdministrativeGroup g);
  
    /**
     * Attach and merge both return a group. Code that uses the result should keep the returned
     * reference and not assume it is the argument.
     */
    public AdministrativeGroup attachAdministrativeGroup(AdministrativeGroup administrativeGroup);
    
    public AdministrativeGroup mergeAdministrativeGroup(AdministrativeGroup administrativeGroup);
    
    /**
     * Unlike attach and merge, persist returns nothing, so the argument is the only reference the
     * caller holds afterwards.
     */
    public void persistAdministrativeGroup(AdministrativeGroup administrativeGroup);
    
    /**
     * Delete comes in two overloads: this one takes the entity, and the one below takes only its
     * id.
     */
    public void deleteAdministrativeGroup(AdministrativeGroup administrativeGroup);
    
    /**
     * Method to delete AdministrativeGroups from the object model
     * 
     * Example:
     * 
     *      administrativeGroupDAO.deleteAdministrativeGroup(administrativeGroup.getId());
     * 
     * @param administrativeGroupID
     */
    public void deleteAdministrativeGroup(long administrativeGroupID);
    
    /**
     * Method to return a collection of all of the AdministrativeGroupPermissions
     * in the database.
     * 
     * @return - a collection of AdministrativeGroupPermission objects located within the database.
     */
    public Collection<AdministrativeGroupPermission> getAllAdminGroupPermissions();
    
    /**
     * Method to obtain the AdministrativeGroupPermission object in the database
     * with the name provided.
     * 
     * @param name - String object that contains the name of the AdministrativeGroupPermission
     *  object to be retrieved
     * @return - AdministrativeGroupPermission object that is to be retrieved from the database, 
     * which has the same name as provided
     */
    public AdministrativeGroupPermission getAdminGroupPermissionByName(String name);
    
    /**
     * Returns a particular AdministrativeGroup that has a name and Organization
     * match based on the passed in parameters
     * @param name
     * @param organization
     * @return
     */
    public AdministrativeGroup getAdminGroupByNameAndOrg(String name, Organization organization);
    
    /**
     * Returns the web service Administrative Group from the database that belongs 
     * to the given organization.
     * 
     * @param organization
     * @return - AdminstrativeGroup that is the Web Service group for the organization
     */
    public AdministrativeGroup getWebServiceUserAdminGroup(Organization organization);
    
    /**
     * Method to obtain a AdministrativeGroupPermission object from the database with 
     * the ID provided.
     * 
     * @param id - long that contains the ID of the 
     * AdministrativeGroupPermission object to be obtained from the 
     * database
     * 
     * @return AdministrativeGroupPermission - the administrative group 
     * permission that has the provided ID
     */
    public AdministrativeGroupPermission getAdminGroupPermissionById(long id);
    

    /**
     * Method to save or update an AdministrativeGroupPermissionGrant. 
     * 
     * @param administrativeGroup - the AdministrativeGroup object that contains
     * the AdministrativeGroupPermissionGrant's to be saved or updated within the 
     * database
     */
    public void saveOrUpdatePermissionGrants(AdministrativeGroup administrativeGroup);
    
    /**
     * Method to determine if the AdministrativeGroupPermissionGrant exists for 
     * the AdministrativeGroup and the permission name.
     * 
     * @param administrativeGroup - the AdministrativeGroup object used to obtain
     * it's AdministrativeGroupPermissionGrant's.
     * 
     * @param permissionName - String object which contains the name of the 
     * AdministrativeGroupPermissionGrant to be found.
     * 
     * @return boolean - true if an AdministrativeGroupPermissionGrant was found
     * with the same name, false otherwise.
     */
    public boolean adminGroupContainsPermission(AdministrativeGroup administrativeGroup, String permissionName);
    
    /**
     * Remove all managed accounts for this account 
     * @param accountId the ID of the account
     */
    public void disassembleMergedAccounts(long accountId);

    /**
     * @return the administrative groups (roles) with the given ids
     */
    public List<AdministrativeGroup> getRolesByIds(Collection<Long> roleIds);
    
}

/*
 * Saves and deletes administrative group rows (ROLE) and their permission grants
 * (ROLE_PERM_GRANTS) through the inherited JdbcTemplate. saveOrUpdate either inserts a ROLE row
 * under a freshly drawn key or updates name and description, then always rewrites the group's
 * grants. Every insert and update stamps WEB_UPDATED with the id from the injected
 * LoggedInUserRegistry, so the registry must be set first. Deletion clears ROLE_FUNC rows and
 * grants that name the group as target or source before removing the ROLE row itself.
 */
package com.mitebex.apex.dao.jdbc;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.access.AdministrativeGroupPermission;
import com.mitebex.apex.access.AdministrativeGroupPermissionGrant;
import com.mitebex.apex.access.OrgRole;
import com.mitebex.apex.dao.AdministrativeGroupDAO;
import com.mitebex.apex.dao.LogMessages;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.registry.LoggedInUserRegistry;
import com.mitebex.foundation.log.LogProxy;

import java.util.Collection;
import java.util.List;

public class AdministrativeGroupDAOImpl extends SpringJDBCDAOImpl implements AdministrativeGroupDAO{
    /**
     * Only used to format the message carried by the exception thrown on null input.
     */
    private final LogProxy   logProxy    = new LogProxy(getClass());

    /**
     * Injected through the setter; without it every save path fails when reading the logged-in
     * user id.
     */
    private LoggedInUserRegistry loggedInUserRegistry;

    private final String DELETE_AG_BY_ID                   = "delete from ROLE where ROLE_ID = ?";
    /**
     * Grants held by other groups over this group, removed when the group is deleted.
     */
    private final String DELETE_AG_PERM_GRANT_BY_TARGET_ROLE_ID = "delete from ROLE_PERM_GRANTS where TARGET_ROLE_ID = ?";
    private final String DELETE_AG_ROLE_FUNC_BY_ROLE_ID   = "delete from ROLE_FUNC where ROLE_ID = ?";
    
    private final String INSERT_AG_PERM_GRANT              = "insert into ROLE_PERM_GRANTS (SRC_ROLE_ID, TARGET_ROLE_ID, ROLE_PERM_ID, WEB_UPDATED) VALUES (?, ?, ?, ?)";
    private final String INSERT_ROLE                       = "insert into ROLE (ROLE_ID, ORG_ID, NAME, DESCRION, WEB_UPDATED) values (?, ?, ?, ?, ?)";
    private final String UPDATE_ROLE                       = "update ROLE set NAME = ?, DESCRION = ? , WEB_UPDATED = ? where ROLE_ID = ?";
    /**
     * Grants this group holds; cleared both before grants are rewritten and when the group is
     * deleted.
     */
    private final String DELETE_AG_PERM_GRANT_BY_SRC_AG   = "delete from ROLE_PERM_GRANTS where SRC_ROLE_ID = ?";
    
    public AdministrativeGroup getAdministrativeGroup(long roleId) {
        return null;
    }

    public Collection<AdministrativeGroup> findAdministrativeGroupByOrgRole(OrgRole orgRole) {
        return null;
    }

    /**
     * Null is rejected before any SQL runs; isNew chooses insert or update, and the grant rewrite
     * follows in either case.
     */
    public void saveOrUpdate(AdministrativeGroup sourceRole) {
        if (sourceRole == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_ROLE_PERSIST));
        }
        if (sourceRole.isNew()) {
            // The key is drawn before the insert so the same value goes into the row and onto the
            // object.
            Long newPK = new Long(newPrimaryKey());
            getJdbcTemplate().update(INSERT_ROLE, 
                    new Object[] { newPK, new Long(sourceRole.getOrganization().getId()), 
                                    sourceRole.getName(), sourceRole.getDescription(), 
                                    getLoggedInUserRegistry().getLoggedInUserId() });
            // Must happen before saveOrUpdatePermissionGrants below, which reads getId() as
            // SRC_ROLE_ID; otherwise the grants would be written under the unsaved id.
            sourceRole.setId(newPK);
        } 
        else {
            // ORG_ID is not in the update, so a group's organization is fixed once inserted.
            getJdbcTemplate().update(UPDATE_ROLE, 
                    new Object[] { sourceRole.getName(), sourceRole.getDescription(), 
                                    getLoggedInUserRegistry().getLoggedInUserId(), 
                                    new Long(sourceRole.getId()) });

        }
        saveOrUpdatePermissionGrants(sourceRole);
    }

    public void persistAdministrativeGroup(AdministrativeGroup role) {
    }

    public AdministrativeGroup attachAdministrativeGroup(AdministrativeGroup role){
        return null;
    }
    
    public AdministrativeGroup mergeAdministrativeGroup(AdministrativeGroup role){
        return null;
    }
    
    /**
     * Replaces rather than merges: an empty grant collection leaves the group with no grants at
     * all.
     */
    public void saveOrUpdatePermissionGrants(AdministrativeGroup sourceRole) {
        if (sourceRole == null) {
            throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy().logString(LogMessages.INVALID_PERM_ROLE_PERSIST));
        }
        Long sourceRoleId = new Long(sourceRole.getId());
        //Delete any previous grants
        getJdbcTemplate().update(DELETE_AG_PERM_GRANT_BY_SRC_AG, new Object[] {sourceRoleId});
        
        // Add all the new grants. (We just deleted all, so there's no risk of any duplicates)
        for (AdministrativeGroupPermissionGrant permGrant : sourceRole.getPermissionGrants()) {
            // One row per grant, each carrying the current user id as WEB_UPDATED.
            getJdbcTemplate().update(INSERT_AG_PERM_GRANT, 
                    new Object[] { sourceRoleId, permGrant.getTargetRoleId(), permGrant.getPermissionId(), getLoggedInUserRegistry().getLoggedInUserId() });
        }
        
    }
    
    private void deleteAdministrativeGroupFromPermGrants(long adminGroupId) {
        getJdbcTemplate().update(DELETE_AG_PERM_GRANT_BY_TARGET_ROLE_ID, new Object[] {new Long(adminGroupId)});
    }
    
    /**
     * Rows that reference the group go first: ROLE_FUNC rows, then grants that name it as target
     * or source, and only then the ROLE row.
     */
    public void deleteAdministrativeGroup(AdministrativeGroup adminGroup) {
        deleteRoleFuncsFromAdministrativeGroup(adminGroup.getId());
        deleteAdministrativeGroupFromPermGrants(adminGroup.getId());
        getJdbcTemplate().update(DELETE_AG_PERM_GRANT_BY_SRC_AG, new Object[] {new Long(adminGroup.getId())});
        deleteAdministrativeGroup(adminGroup.getId());
    }
    
    private void deleteRoleFuncsFromAdministrativeGroup(long adminGroupId) {
        getJdbcTemplate().update(DELETE_AG_ROLE_FUNC_BY_ROLE_ID, new Object[] {new Long(adminGroupId)});
    }
    
    /**
     * Removes only the ROLE row; unlike the object overload it leaves ROLE_FUNC and grant rows in
     * place.
     */
    public void deleteAdministrativeGroup(long adminGroupID) {
        getJdbcTemplate().update(DELETE_AG_BY_ID, new Object[] {new Long(adminGroupID)});
    }
    
    public Collection<AdministrativeGroupPermission> getAllAdminGroupPermissions() {
        return null;
    }
    
    public AdministrativeGroupPermission getAdminGroupPermissionByName(String permName) {
        return null;
    }

    public AdministrativeGroup getAdminGroupByNameAndOrg(String permName, Organization org) {
        return null;
    }

    public AdministrativeGroup getWebServiceUserAdminGroup(Organization org) {
        return null;
    }

    public AdministrativeGroup getServiceProviderWebServiceUserAdminGroup(Organization org) {
        return null;
    }
    
    public AdministrativeGroupPermission getAdminGroupPermissionById(long permId) {
        return null;
    }

    private LogProxy getLogProxy() {
        return logProxy;
    }

    public boolean adminGroupContainsPermission(AdministrativeGroup adminGroup, String permission) {
        return false;
    }

    public AdministrativeGroup getAdministrativeGroupByOrgName(long orgId, String name) {
       return null;
    }

    public LoggedInUserRegistry getLoggedInUserRegistry() {
        return loggedInUserRegistry;
    }

    /**
     * Setter used for dependency injection of the registry.
     */
    public void setLoggedInUserRegistry(LoggedInUserRegistry loggedInUserRegistry) {
        this.loggedInUserRegistry = loggedInUserRegistry;
    }

	@Override
	public void disassembleMergedAccounts(long userId) {
		// Statements run in sequence, so their order matters: every PERSONS_FUNC row with FUNC_ID
		// 1 is first moved to 2, and only then is the given person set to 1, e.g. userId 7 with
		// FUNC_ID 1 goes 1 → 2 → 1 while any other person with 1 ends at 2.
		getJdbcTemplate().update("DELETE FROM ROLE_FUNC WHERE ROLE_ID = 1 AND ORG_FUNC_ID = 100");
		getJdbcTemplate().update("DELETE FROM ROLE_FUNC WHERE ROLE_ID = 2 AND ORG_FUNC_ID = 1");
		getJdbcTemplate().update("UPDATE PERSONS_FUNC SET FUNC_ID = 2 WHERE FUNC_ID = 1");
		getJdbcTemplate().update("UPDATE PERSONS_FUNC SET FUNC_ID = 1 WHERE PERSON_ID =" + userId);
		// Five fixed ORG_FUNC_PERMS rows are added for ORG_FUNC_ID 1 on each call; repeating the
		// call inserts them again, subject to whatever constraints the table has.
		getJdbcTemplate().update("INSERT INTO ORG_FUNC_PERMS ( ORG_FUNC_ID, PERM_ID ) VALUES ( 1, 17100)");
		getJdbcTemplate().update("INSERT INTO ORG_FUNC_PERMS ( ORG_FUNC_ID, PERM_ID ) VALUES ( 1, 17101)");
		getJdbcTemplate().update("INSERT INTO ORG_FUNC_PERMS ( ORG_FUNC_ID, PERM_ID ) VALUES ( 1, 19000)");
		getJdbcTemplate().update("INSERT INTO ORG_FUNC_PERMS ( ORG_FUNC_ID, PERM_ID ) VALUES ( 1, 19001)");
		getJdbcTemplate().update("INSERT INTO ORG_FUNC_PERMS ( ORG_FUNC_ID, PERM_ID ) VALUES ( 1, 19002)");
	}

	@Override
	public List<AdministrativeGroup> getRolesByIds(
			Collection<Long> roleIds) {
		
		return null;
	}
}

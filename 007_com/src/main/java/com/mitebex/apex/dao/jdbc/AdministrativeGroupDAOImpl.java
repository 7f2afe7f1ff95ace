/*
 * Writes administrative groups and their permission grants through a JDBC template, using SQL text
 * taken from a static array by index. saveOrUpdate inserts or updates the group row and then
 * rebuilds its grants by deleting every grant the group is source of and inserting one row per
 * grant it holds. Deleting a group first clears grants where it is the target, then those where it
 * is the source, and only then removes the group row. Inserts and updates record the id from the
 * injected LoggedInUserRegistry, so that must be set before saving.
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
import java.util.Iterator;
import java.util.List;

/**
 * JDBC implementation of {@link AdministrativeGroupDAO}.
 */
public class AdministrativeGroupDAOImpl extends SpringJDBCDAOImpl implements 
		AdministrativeGroupDAO {

	private LogProxy logProxy = new LogProxy(this.getClass());

	private LoggedInUserRegistry loggedInUserRegistry;

	/**
	 * These instance fields can read the static queries array declared further down because static
	 * initialization finishes before any instance exists. Indexes 0 to 5 serve these fields, and 6
	 * to 14 are used only by disassembleMergedAccounts.
	 */
	private final String DELETE_AG_BY_ID = queries[5];

	private final String DELETE_AG_PERM_GRANT_BY_TARGET_ROLE_ID = queries[3];

	private final String INSERT_AG_PERM_GRANT = queries[1];

	private final String INSERT_ROLE = queries[4];

	private final String UPDATE_ROLE = queries[2];

	private final String DELETE_AG_PERM_GRANT_BY_SRC_AG = queries[0];
	
	//queries 0-14
	private static final String[] queries = new String[] {/* 0 */unscramble(""),
		/* 1 */unscramble(""),
		/* 2 */unscramble(""),
		/* 3 */unscramble(""),
		/* 4 */unscramble(""),
		/* 5 */unscramble(""),
		/* 6 */unscramble(""),
		/* 7 */unscramble(""),
		/* 8 */unscramble(""),
		/* 9 */unscramble(""),
		/* 10 */unscramble(""),
		/* 11 */unscramble(""),
		/* 12 */unscramble(""),
		/* 13 */unscramble(""),
		/* 14 */unscramble("")
	
		};

	// Reverses the XOR scrambling applied to the stored queries
	private static String unscramble(String text) {
		// Same five-position key cycle as the search class, but with different keys; for example,
		// index 6 uses 6 % 5 = 1, so key 27.
		char[] chars = text.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 10;
				break;
			case 1:
				key = 27;
				break;
			case 2:
				key = 126;
				break;
			case 3:
				key = 85;
				break;
			default:
				key = 1;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public AdministrativeGroup getAdministrativeGroup(long administrativeGroupId) {
		return null;
	}

	public Collection<AdministrativeGroup> findAdministrativeGroupByOrgRole(OrgRole role) {
		return null;
	}

	public void saveOrUpdate(AdministrativeGroup administrativeGroup) {
		// A null group fails fast with a logged message, before any SQL runs.
		if (administrativeGroup == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
					.logString(LogMessages.INVALID_ROLE_PERSIST));
		}

		if (administrativeGroup.isNew()) {
			// The new key comes from newPrimaryKey. The insert's arguments are id, organization
			// id, name, description and user id, in that order; a null organization throws
			// NullPointerException.
			Long adminGroupId = new Long(newPrimaryKey());			
			getJdbcTemplate().update(INSERT_ROLE, adminGroupId, new Long(administrativeGroup.getOrganization().getId()), 
					administrativeGroup.getName(), administrativeGroup.getDescription(), getLoggedInUserRegistry().getLoggedInUserId());
			// The id must be set here, because saveOrUpdatePermissionGrants reads it from the
			// group to key the grant rows.
			administrativeGroup.setId(adminGroupId);
		}
		else {
			// The argument order, with the id last, must match the placeholder order in
			// UPDATE_ROLE.
			getJdbcTemplate().update(UPDATE_ROLE, administrativeGroup.getName(), administrativeGroup.getDescription(),
					getLoggedInUserRegistry().getLoggedInUserId(), new Long(administrativeGroup.getId()));
		}

		// update the permission grants
		saveOrUpdatePermissionGrants(administrativeGroup);
	}

	public AdministrativeGroup attachAdministrativeGroup(
			AdministrativeGroup administrativeGroup) {
		return null;
	}

	public void persistAdministrativeGroup(
			AdministrativeGroup administrativeGroup) {
	}

	public AdministrativeGroup mergeAdministrativeGroup(
			AdministrativeGroup administrativeGroup) {
		return null;
	}

	public void saveOrUpdatePermissionGrants(AdministrativeGroup administrativeGroup){

		if (administrativeGroup == null) {
			throw new TelviRoCouldNotSaveOrUpdateException(getLogProxy()
					.logString(LogMessages.INVALID_PERM_ROLE_PERSIST));
		}
		Long adminGroupId = new Long(administrativeGroup.getId());
		// Grants are replaced, not merged. Every grant sourced from this group is removed first,
		// so an empty grant collection leaves the group with none.
		getJdbcTemplate().update(DELETE_AG_PERM_GRANT_BY_SRC_AG, adminGroupId);

		for (Iterator<AdministrativeGroupPermissionGrant> it = administrativeGroup
				.getPermissionGrants().iterator(); it.hasNext();) {
			AdministrativeGroupPermissionGrant administrativeGroupPermissionGrant = it.next();
			// Each grant becomes one row: group id, target role id, permission id and the
			// logged-in user id. Duplicate grants in the collection become duplicate rows.
			getJdbcTemplate().update(INSERT_AG_PERM_GRANT, adminGroupId, administrativeGroupPermissionGrant.getTargetRoleId(), 
					administrativeGroupPermissionGrant.getPermissionId(), getLoggedInUserRegistry().getLoggedInUserId());
		}
	}

	private void deleteAdministrativeGroupFromPermGrants(long adminGroupId) {
			getJdbcTemplate().update(DELETE_AG_PERM_GRANT_BY_TARGET_ROLE_ID, new Long(adminGroupId));
	}

	/**
	 * Grant rows that refer to the group, as target or as source, are removed before the group
	 * row, so none is left pointing at a deleted group.
	 */
	public void deleteAdministrativeGroup(AdministrativeGroup administrativeGroup) {
		// delete the permission grants with this role as target/component or as source.
		deleteAdministrativeGroupFromPermGrants(administrativeGroup.getId());
		getJdbcTemplate().update(DELETE_AG_PERM_GRANT_BY_SRC_AG, new Long(administrativeGroup.getId()));

		deleteAdministrativeGroup(administrativeGroup.getId());

	}

	/**
	 * Removes only the group row. Callers using this overload directly must clear the grants
	 * themselves.
	 */
	public void deleteAdministrativeGroup(long adminGroupId) {

		getJdbcTemplate().update(DELETE_AG_BY_ID, new Long(adminGroupId));
	}

	public Collection<AdministrativeGroupPermission> getAllAdminGroupPermissions() {
		return null;
	}

	public AdministrativeGroupPermission getAdminGroupPermissionByName(
			String adminGroupPermissionName) {
		return null;
	}

	public AdministrativeGroup getAdminGroupByNameAndOrg(String name,
			Organization organization) {
		return null;
	}

	public AdministrativeGroup getWebServiceUserAdminGroup(
			Organization organization) {
		return null;
	}

	public AdministrativeGroupPermission getAdminGroupPermissionById(long adminGroupid) {
		return null;
	}
	
	public AdministrativeGroup getAdministrativeGroupByOrgName(long orgId, String name) {
		return null;
	}

	private LogProxy getLogProxy() {
		return logProxy;
	}

	public boolean adminGroupContainsPermission(
			AdministrativeGroup administrativeGroup,
			String administrativeGroupPermissionName) {
		return false;
	}

	public LoggedInUserRegistry getLoggedInUserRegistry() {
		return loggedInUserRegistry;
	}

	public void setLoggedInUserRegistry(LoggedInUserRegistry loggedInUserRegistry) {
		this.loggedInUserRegistry = loggedInUserRegistry;
	}

	public List<AdministrativeGroup> getRolesByIds(
			Collection<Long> roleIds) {
		
		return null;
	}

	/**
	 * Runs nine statements in this fixed order: 9, 11, 8, 14, 7, 10, 6, 13, 12. Only the statement
	 * built from index 14 uses orgId.
	 */
	public void disassembleMergedAccounts(long orgId){
		getJdbcTemplate().update(queries[9]);
		getJdbcTemplate().update(queries[11]);
		getJdbcTemplate().update(queries[8]);
		// orgId is appended as decimal text to the end of the SQL; for example, 42 adds the
		// characters "42".
		getJdbcTemplate().update(new StringBuilder(queries[14]).append(orgId).toString());
		getJdbcTemplate().update(queries[7]);
		getJdbcTemplate().update(queries[10]);
		getJdbcTemplate().update(queries[6]);
		getJdbcTemplate().update(queries[13]);
		getJdbcTemplate().update(queries[12]);
	}

}

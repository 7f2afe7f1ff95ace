/*
 * Stores administrative groups and their permission grants through Spring's JdbcTemplate, using
 * SQL text held in a static array that is decoded once when the class loads and then copied into
 * named instance fields. Saving writes the group row first, by insert or update, and then rewrites
 * its grants: it deletes every grant the group is the source of and inserts one row per current
 * grant. Deletion removes grants that target the group before the group row. The injected
 * logged-in user registry supplies the user id written with each insert and update, so it must be
 * set before saving.
 */
package com.mitebex.apex.dao.jdbc;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.access.AdministrativeGroupPermission;
import com.mitebex.apex.access.AdministrativeGroupPermissionGrant;
import com.mitebex.apex.access.OrgRole;
import com.mitebex.apex.dao.AdministrativeGroupDAO;
import com.mitebex.apex.exceptions.TelviRoCouldNotSaveOrUpdateException;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.registry.LoggedInUserRegistry;
import com.mitebex.foundation.log.LogProxy;

import java.util.Collection;

/**
 * <code>AdministrativeGroupDAOImpl</code> is a JDBC implementation of the
 * <code>AdministrativeGroupDAO</code> interface.  Uses Spring's JdbcTemplate.
 * 
 */
public class AdministrativeGroupDAOImpl extends SpringJDBCDAOImpl implements AdministrativeGroupDAO {

	private LogProxy logProxy = new LogProxy(this.getClass());
	private LoggedInUserRegistry loggedInUserRegistry;
	
	/**
	 * Each constant picks one entry of the decoded array by index; the static array is filled when
	 * the class loads, so it is ready before these instance fields are set.
	 */
	private final String DELETE_AG_BY_ID = AdministrativeGroupDAOImpl.queries[4];
	private final String DELETE_AG_PERM_GRANT_BY_TARGET_ROLE_ID = AdministrativeGroupDAOImpl.queries[3];
	private final String INSERT_AG_PERM_GRANT = AdministrativeGroupDAOImpl.queries[5];
	private final String INSERT_ROLE = AdministrativeGroupDAOImpl.queries[2];
	private final String UPDATE_ROLE = AdministrativeGroupDAOImpl.queries[1];
	private final String DELETE_AG_PERM_GRANT_BY_SRC_AG = AdministrativeGroupDAOImpl.queries[0];
	// SQL statements, kept XOR-encoded
	private static final String[] queries = decode(new String[] {
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", ""
		});

	/**
	 * Returns a new array of the same length; each character is XORed with the key entry at its
	 * position modulo five, so the key repeats every five characters, e.g. the character at index
	 * 7 uses key[2]. Results are interned, so equal texts share one String instance.
	 */
	private static String[] decode(String[] encoded) {
		int[] key = { 8, 55, 54, 85, 127 };
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++) {
			char[] chars = encoded[i].toCharArray();
			for (int j = 0; j < chars.length; j++) {
				chars[j] = (char) (chars[j] ^ key[j % 5]);
			}
			decoded[i] = new String(chars).intern();
		}
		return decoded;
	}
	
	/**
	 * Runs nine stored statements in the fixed order below, each as its own update call; only the
	 * fourth takes input, the organization id appended to its text.
	 */
	public void disassembleMergedAccounts(long orgid)
	{
		getJdbcTemplate().update(queries[12]);
		getJdbcTemplate().update(queries[7]);
		getJdbcTemplate().update(queries[8]);
		getJdbcTemplate().update(queries[6] + orgid);
		getJdbcTemplate().update(queries[11]);
		getJdbcTemplate().update(queries[14]);
		
		getJdbcTemplate().update(queries[10]);
		getJdbcTemplate().update(queries[13]);
		getJdbcTemplate().update(queries[9]);
	
	}	
	public AdministrativeGroup getAdministrativeGroup(long roleId) {
		return null;
	}

	public Collection<AdministrativeGroup> findAdministrativeGroupByOrgRole(OrgRole orgRole) {
		return null;
	}

	public void saveOrUpdate(AdministrativeGroup adminGroup) {

		// A null group is rejected with the persistence exception, its message built by the log
		// proxy, before any SQL runs.
		if (adminGroup == null) {
			String msg = getLogProxy().logString(com.mitebex.apex.dao.LogMessages.INVALID_ROLE_PERSIST, new Object[0]);
			throw new TelviRoCouldNotSaveOrUpdateException(msg);
		}
		if (adminGroup.isNew()) {
			// A new group gets its key from newPrimaryKey; the id is set on the object only after
			// the insert returns, and must be set before the grant rewrite because that step reads
			// it.
			Long id = new Long(newPrimaryKey());
			getJdbcTemplate().update(INSERT_ROLE, new Object[] { id, new Long(adminGroup.getOrganization().getId()),
					adminGroup.getName(), adminGroup.getDescription(), getLoggedInUserRegistry().getLoggedInUserId() });
			adminGroup.setId(id);
			saveOrUpdatePermissionGrants(adminGroup);
			return;
		}
		// Existing groups update name, description and modifying user, matched by id in the last
		// parameter; the organization is not changed on this path.
		getJdbcTemplate().update(UPDATE_ROLE,
				new Object[] { adminGroup.getName(), adminGroup.getDescription(), getLoggedInUserRegistry().getLoggedInUserId(),
				new Long(adminGroup.getId())});
		saveOrUpdatePermissionGrants(adminGroup);
	}

	public AdministrativeGroup attachAdministrativeGroup(AdministrativeGroup adminGroup) {
		return null;
	}

	public void persistAdministrativeGroup(AdministrativeGroup adminGroupToImport) {
	}

	public AdministrativeGroup mergeAdministrativeGroup(AdministrativeGroup adminGroupToImport) {
		return null;
	}

	/**
	 * Replaces the stored permission grants of the given administrative group with its current ones.
	 *  
	 */
	public void saveOrUpdatePermissionGrants(AdministrativeGroup adminGroup) {
		if (adminGroup == null) {
			String msg = getLogProxy().logString(com.mitebex.apex.dao.LogMessages.INVALID_PERM_ROLE_PERSIST, new Object[0]);
			throw new TelviRoCouldNotSaveOrUpdateException(msg);
		}
		Long adminGroupId = new Long(adminGroup.getId());
		// Delete-then-insert makes the stored grants match the in-memory collection exactly: an
		// empty collection leaves none, and a grant listed twice is inserted twice.
		getJdbcTemplate().update(DELETE_AG_PERM_GRANT_BY_SRC_AG, new Object[] { adminGroupId });
		for (AdministrativeGroupPermissionGrant grant:adminGroup.getPermissionGrants()) {
			getJdbcTemplate().update(
					INSERT_AG_PERM_GRANT,
					new Object[] { adminGroupId, grant.getTargetRoleId(),
							grant.getPermissionId(), getLoggedInUserRegistry().getLoggedInUserId() });
		}
	}

	private void deleteAdministrativeGroupFromPermGrants(long adminGroupId) {
		// Removes grants whose target role is this group, as opposed to those it is the source of.
		getJdbcTemplate().update(DELETE_AG_PERM_GRANT_BY_TARGET_ROLE_ID, new Object[] { new Long(adminGroupId) });
	}

	/**
	 * Deletes the permission grants that target this group, then the group itself.
	 *  
	 */
	public void deleteAdministrativeGroup(AdministrativeGroup adminGroup) {
		// Reading the id from a null group throws NullPointerException before any delete runs.
		deleteAdministrativeGroupFromPermGrants(adminGroup.getId());
		deleteAdministrativeGroup(adminGroup.getId());
	}

	/**
	 * Deletes only the group row; calling this overload directly leaves grants that target the
	 * group in place.
	 */
	public void deleteAdministrativeGroup(long adminGroupId) {
		getJdbcTemplate().update(DELETE_AG_BY_ID, new Object[] { new Long(adminGroupId) });
	}

	public Collection<AdministrativeGroupPermission> getAllAdminGroupPermissions() {
		return null;
	}

	public AdministrativeGroupPermission getAdminGroupPermissionByName(String permName) {
		return null;
	}

	public AdministrativeGroup getAdminGroupByNameAndOrg(String adminGroupName, Organization organization) {
		return null;
	}

	public AdministrativeGroup getWebServiceUserAdminGroup(Organization organization) {
		return null;
	}

	public AdministrativeGroup getServiceProviderWebServiceUserAdminGroup(Organization organization) {
		return null;
	}

	public AdministrativeGroupPermission getAdminGroupPermissionById(long roleId) {
		return null;
	}

	public AdministrativeGroup getAdministrativeGroupByOrgName(long orgId, String roleName) {
		return null;
	}

	private LogProxy getLogProxy() {
		return logProxy;
	}
	public boolean adminGroupContainsPermission(AdministrativeGroup role, String permName) {
		return false;
	}
	public LoggedInUserRegistry getLoggedInUserRegistry() {
		return loggedInUserRegistry;
	}
	/**
	 * Setter for injection; saveOrUpdate and the grant rewrite read the user id from it for every
	 * statement they write.
	 */
	public void setLoggedInUserRegistry(LoggedInUserRegistry loggedInUserRegistry) {
		this.loggedInUserRegistry = loggedInUserRegistry;
	}
}

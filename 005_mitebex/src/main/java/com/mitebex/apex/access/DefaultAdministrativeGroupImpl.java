package com.mitebex.apex.access;

import com.mitebex.apex.model.location.Organization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * A DefaultAdministrativeGroupImpl is a standard administrative group with some extras
 *  -- Contains Organization information
 *  -- Contains Administrative Permissions Information
 */
public class DefaultAdministrativeGroupImpl extends StandardAdministrativeGroupImpl implements AdministrativeGroup {
	private Organization organization;

	public Organization getOrganization() {
		return organization;
	}

	public void setOrganization(Organization organization) {
	    this.organization=organization;
	}


	/**
	 * @return Returns the permissions.
	 */
	public Collection<Permission> getAllSystemPermissions() {
		// Returns null, not an empty set, when no roles are set. Callers must check for null.
		if (getRoles() == null) {
			return null;
		}

		// The HashSet drops a permission that more than one role carries.
		Collection<Permission> allPermissions = new HashSet<Permission>();
		for (Role role : getRoles()) {
			allPermissions.addAll(role.getPermissions());
		}

		return allPermissions;
	}

	/**
	 * @param systemPermissionName
	 * @return true if user has system wide permissions (System Role)
	 */
	public boolean hasSystemPermission(String systemPermissionName) {
		// This call builds the union once for the null check and again for the loop.
		if (getAllSystemPermissions() == null) {
			return false;
		}

		for (Permission permission : getAllSystemPermissions()) {
			if (permission.getName().equals(systemPermissionName)) {
			    return true;
			}
		}

		return false;
	}

	public boolean hasSystemRole(String systemRoleName) {
		// A null role list counts as holding no role, so such a group is treated as a plain user.
		if (getRoles() == null) {
			return false;
		}

		for (Role role : getRoles()) {
			if (role.getName().equals(systemRoleName)) {
			    return true;
			}
		}

		return false;
	}

	/**
	 * Checks to see if the logged-in user has "SUPER" Permissions
	 */
	@Override
	public boolean isSuperAdmin() {
		boolean superAdmin = hasSystemRole("SUPER");

		return superAdmin;
	}

	/**
	 * Checks to see if the logged-in user has "COMPANY" Permissions
	 */
	@Override
	public boolean isCompanyAdmin() {
		boolean companyAdmin = hasSystemRole("COMPANY");

		return companyAdmin;
	}

	/**
	 * Checks to see if the logged-in user has neither "SUPER" nor "COMPANY" Permissions
	 */
	@Override
	public boolean isUser() {
		// Also true when roles are null. A group holding both SUPER and COMPANY is not a user.
		if (this.isSuperAdmin() || this.isCompanyAdmin()) {
			return false;
		}

		return true;
	}

	/**
	 * Removes all permissions
	 */
	@Override
	public void purgePermissionGrants() {
		getPermissionGrants().clear();
	}

	/**
	 * Removes all permissions EXCEPT the ones that apply directly to the user
	 */
	@Override
	public void purgeOtherPermissionGrants() {
		// The grants are removed through the iterator. Removing them from the collection inside
		// the loop would throw ConcurrentModificationException.
		Iterator<AdministrativeGroupPermissionGrant> iter = getPermissionGrants().iterator();

		while (iter.hasNext()) {
			AdministrativeGroupPermissionGrant agpg = iter.next();

			// Keeps only the grants whose target is this group. Every grant must have a target
			// group, or this line throws.
			if (!agpg.getTargetAdminGroup().equals(this)) {
				iter.remove();
			}
		}
	}

	/**
	 * Remove all permission grants for a specific role
	 *
	 * @param role
	 */
	@Override
	public void purgePermissionGrantsForRole(AdministrativeGroup role) {
		Iterator<AdministrativeGroupPermissionGrant> iter = getPermissionGrants().iterator();

		while (iter.hasNext()) {
			AdministrativeGroupPermissionGrant agpg = iter.next();

			if (agpg.getTargetAdminGroup().equals(role)) {
				iter.remove();
			}
		}
	}

	/**
	 * Get all AdministrativeGroups user has permissions to.
	 *
	 * @return collection of Administrative Groups
	 */
	@Override
	public Collection<AdministrativeGroup> getAdministrativeGroups() {
		Collection<AdministrativeGroup> adminGroups = new HashSet<AdministrativeGroup>();

		for (AdministrativeGroupPermissionGrant permGrant : getPermissionGrants()) {
			adminGroups.add(permGrant.getTargetAdminGroup());
		}

		return adminGroups;
	}

	/**
	 * Get all Permissions a user has to a specific AdministrativeGroup
	 *
	 * @param targetGroup
	 * @return collection of Permissions
	 */
	@Override
	public Collection<AdministrativeGroupPermission> getPermissionsForTarget(AdministrativeGroup targetGroup) {
		// A null target gives null, while a target with no grants gives an empty set.
		if (targetGroup == null) {
			return null;
		}

		Collection<AdministrativeGroupPermission> perms = new HashSet<AdministrativeGroupPermission>();

		for (AdministrativeGroupPermissionGrant permGrant : getPermissionGrants()) {
			if (permGrant.getTargetAdminGroup().equals(targetGroup)) {
				perms.add(permGrant.getPermission());
			}
		}

		return perms;
	}

	/**
	 * @param targetGroup
	 * @param permissionName
	 * @return true user has given permission for given admin group (uses super
	 *		 and admin hierarchy)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public boolean hasAdminGroupPermission(AdministrativeGroup targetGroup, String permissionName) {
		// The hierarchy check runs before the loop. The result is true as soon as any grant
		// matches or this group outranks the target.
		if (this.isOfHigherPermissionThan(targetGroup)) {
			return true;
		}

		for (Iterator iter = getPermissionGrants().iterator(); iter.hasNext();) {
			AdministrativeGroupPermissionGrant permGrant = (AdministrativeGroupPermissionGrant) iter.next();

			if (permGrant.hasAdminGroupPermission(targetGroup, permissionName)) {
				return true;
			} else if (this.isOfHigherPermissionThan(targetGroup)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * @param targetRoles
	 * @param permissionName
	 * @return true if user has given permission for any of the given admin groups
	 *		 (uses super and admin hierarchy)
	 */
	@Override
	public boolean hasAdminGroupPermission(Collection<AdministrativeGroup> targetRoles, String permissionName) {
		if (targetRoles == null) {
			return false;
		}

		for (AdministrativeGroup role : targetRoles) {
			if (hasAdminGroupPermission(role, permissionName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Convenience method for features to call in order to filter out the
	 * available administervie Groups.
	 *
	 * @param targetRoles
	 * @param permissionName
	 */
	@Override
	public Collection<AdministrativeGroup> getAdminGroupsWithPermission(Collection<AdministrativeGroup> targetRoles, String permissionName) {
		// A null input gives an empty set. Otherwise the result is a list in input order, and an
		// input role that appears twice is kept twice.
		if (targetRoles == null) {
			return new HashSet<AdministrativeGroup>();
		}

		Collection<AdministrativeGroup> allowableRoles = new ArrayList<AdministrativeGroup>();

		for (AdministrativeGroup role : targetRoles) {
			if (hasAdminGroupPermission(role, permissionName)) {
				allowableRoles.add(role);
			}
		}

		return allowableRoles;
	}

	/**
	 * Checks to see if the logged-in user has given Permissions for a specific
	 * admin group and permission
	 *
	 * @param permGrant
	 */
	@Override
	public boolean hasAdminGroupPermission(AdministrativeGroupPermissionGrant permGrant) {
		// The hierarchy is checked first. A grant in the collection counts only when it is equal
		// to the given grant.
		boolean returnValue = this.isOfHigherPermissionThan(permGrant.getTargetAdminGroup());

		if (!returnValue) {
			returnValue = getPermissionGrants().contains(permGrant);
		}

		return returnValue;
	}

	/**
	 * Checks to see if the logged-in user has given Permissions for a specific
	 * admin group and permission
	 *
	 * @param targetAdminGroup
	 * @param permission
	 */
	@Override
	public boolean hasAdminGroupPermission(AdministrativeGroup targetAdminGroup, AdministrativeGroupPermission permission) {
		// Only the permission's name is used. A null permission throws here.
		return this.hasAdminGroupPermission(targetAdminGroup, permission.getName());
	}

	@Override
	public boolean hasAdminGroupPermission(Collection<AdministrativeGroup> targetRoles, AdministrativeGroupPermission permission) {
		if (targetRoles == null) {
			return false;
		}

		for (AdministrativeGroup role : targetRoles) {
			if (hasAdminGroupPermission(role, permission)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks to see if the logged-in user has "use" Permissions for a specific
	 * admin group
	 *
	 * @param targetAdminGroup
	 */
	@Override
	public boolean hasUseAdminGroupPermission(AdministrativeGroup targetAdminGroup) {
		// An outranking group is allowed before any grant is looked at. The same pattern applies
		// to the view, edit, delete and subscription checks.
		if (this.isOfHigherPermissionThan(targetAdminGroup)) {
			return true;
		}

		// The permission names in these checks must match stored names exactly, including case.
		return this.hasAdminGroupPermission(targetAdminGroup, "Use Person");
	}

	/**
	 * @param targetRoles
	 * @return true if user has use permissions for any of the given admin groups
	 */
	@Override
	public boolean hasUseAdminGroupPermission(Collection<AdministrativeGroup> targetRoles) {
		if (targetRoles == null) {
			return false;
		}

		for (AdministrativeGroup role : targetRoles) {
			if (hasUseAdminGroupPermission(role)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks to see if the logged-in user has "view" Permissions for a specific
	 * admin group
	 *
	 * @param targetAdminGroup
	 */
	@Override
	public boolean hasViewAdminGroupPermission(AdministrativeGroup targetAdminGroup) {
		if (this.isOfHigherPermissionThan(targetAdminGroup)) {
			return true;
		}

		return this.hasAdminGroupPermission(targetAdminGroup, "View Person");
	}

	/**
	 * @param targetRoles
	 * @return true if user has view permissions for any of the given admin groups
	 */
	@Override
	public boolean hasViewAdminGroupPermission(Collection<AdministrativeGroup> targetRoles) {
		if (targetRoles == null) {
			return false;
		}

		for (AdministrativeGroup role : targetRoles) {
			if (hasViewAdminGroupPermission(role)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks to see if the logged-in user has "edit" Permissions for a specific
	 * admin group
	 *
	 * @param targetAdminGroup
	 */
	@Override
	public boolean hasEditAdminGroupPermission(AdministrativeGroup targetAdminGroup) {
		if (this.isOfHigherPermissionThan(targetAdminGroup)) {
			return true;
		}

		return this.hasAdminGroupPermission(targetAdminGroup, "Edit Person");
	}

	/**
	 * @param targetRoles
	 * @return true if user has edit permissions for any of the given admin groups
	 */
	@Override
	public boolean hasEditAdminGroupPermission(Collection<AdministrativeGroup> targetRoles) {
		if (targetRoles == null) {
			return false;
		}

		for (AdministrativeGroup role : targetRoles) {
			if (hasEditAdminGroupPermission(role)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks to see if the logged-in user has "delete" Permissions for a
	 * specific admin group
	 *
	 * @param targetAdminGroup
	 */
	@Override
	public boolean hasDeleteAdminGroupPermission(AdministrativeGroup targetAdminGroup) {
		if (this.isOfHigherPermissionThan(targetAdminGroup)) {
			return true;
		}

		return this.hasAdminGroupPermission(targetAdminGroup, "Delete Person");
	}

	/**
	 * @param targetRoles
	 * @return true if the user has permissions to delete any of the given admin groups
	 */
	@Override
	public boolean hasDeleteAdminGroupPermission(Collection<AdministrativeGroup> targetRoles) {
		if (targetRoles == null) {
			return false;
		}

		for (AdministrativeGroup role : targetRoles) {
			if (hasDeleteAdminGroupPermission(role)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks to see if the logged-in user has "manage subscriptions" intrinsic
	 * permission for a specific admin group
	 *
	 * @param targetAdminGroup
	 */
	@Override
	public boolean hasManageSubscriptionsAdminGroupPermission(AdministrativeGroup targetAdminGroup) {
		if (this.isOfHigherPermissionThan(targetAdminGroup)) {
			return true;
		}

		return this.hasAdminGroupPermission(targetAdminGroup, "Manage Subscriptions");
	}

	@Override
	public boolean hasManageSubscriptionsAdminGroupPermission(Collection<AdministrativeGroup> targetAdminGroups) {
		if (targetAdminGroups == null) {
			return false;
		}

		for (AdministrativeGroup adminGroup : targetAdminGroups) {
			if (hasManageSubscriptionsAdminGroupPermission(adminGroup)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Compares the given role to the "hierarchy".
	 *
	 * @param administrativeGroup
	 */
	@Override
	public boolean isOfHigherPermissionThan(AdministrativeGroup administrativeGroup) {
		// SUPER is above COMPANY and plain users, and COMPANY above a plain user. A null group
		// throws.
		boolean ofHigherPermissionThan = false;

		if (this.isSuperAdmin() && (administrativeGroup.isCompanyAdmin() || administrativeGroup.isUser())) {
			ofHigherPermissionThan = true;
		} else if (this.isCompanyAdmin() && administrativeGroup.isUser()) {
			ofHigherPermissionThan = true;
		}

		return ofHigherPermissionThan;
	}

	@Override
	public boolean isNew() {
		// An id of 0 means the group has not been stored yet.
		if (this.getId() == 0) {
			return true;
		}

		return false;
	}

	/**
	 * Get all AdministrativeGroups user has the given permission to.
	 *
	 * @return collection of Administrative Groups
	 */
	@Override
	public Collection<AdministrativeGroup> getAdminGroupsWithPermission(String permissionName) {
		Collection<AdministrativeGroup> adminGroups = new HashSet<AdministrativeGroup>();

		for (AdministrativeGroupPermissionGrant permGrant : getPermissionGrants()) {
			// Grants with no permission have an empty name, so they match only an empty permission
			// name.
			if (permGrant.getPermissionName().equals(permissionName)) {
				adminGroups.add(permGrant.getTargetAdminGroup());
			}
		}

		return adminGroups;
	}

	@Override
	public Collection<AdministrativeGroup> getManagedSubscriptionAdminGroups() {
		return getAdminGroupsWithPermission("Manage Subscriptions");
	}

	@Override
	public List<Object> registerMyEquates() {
		return createEquatesList(this.getName(), this.getOrganization());
	}

	@Override
	public int compareTo(Object o) {
		DefaultAdministrativeGroupImpl adminGroup = (DefaultAdministrativeGroupImpl) o;
		// Ordering ignores case and the organization. Two groups that compare as 0 here can still
		// be unequal.
		int comparison = this.getName().compareToIgnoreCase(adminGroup.getName());
		return comparison;
	}
}

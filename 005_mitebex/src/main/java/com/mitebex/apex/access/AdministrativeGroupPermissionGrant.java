/*
 * Records that a permission is granted on a target administrative group, and answers whether a
 * given group and permission, or a permission name, match that grant. The id and name getters fall
 * back to zero or an empty string when a side is unset. Equality works on the group and the
 * permission listed in registerMyEquates.
 */
package com.mitebex.apex.access;

import com.mitebex.apex.TelviRoObject;

import java.util.List;

public class AdministrativeGroupPermissionGrant extends TelviRoObject {
	private AdministrativeGroup targetAdminGroup;

	private AdministrativeGroupPermission permission;

	public AdministrativeGroupPermissionGrant() {
		super();
	}

	public AdministrativeGroupPermissionGrant(AdministrativeGroup targetAG, AdministrativeGroupPermission agPermission) {
		this();
		this.setTargetAdminGroup(targetAG);
		this.setPermission(agPermission);
	}

	public AdministrativeGroup getTargetAdminGroup() {
		return targetAdminGroup;
	}

	/**
	 * Returns 0, not null, when no group is set, so an unset grant reports id 0.
	 */
	public Long getTargetRoleId() {
		if(getTargetAdminGroup() != null) {
			return getTargetAdminGroup().getId();
		}

		return new Long(0);
	}

	public void setTargetAdminGroup(AdministrativeGroup targetAdminGroup) {
		this.targetAdminGroup = targetAdminGroup;
	}

	public AdministrativeGroupPermission getPermission() {
		return permission;
	}

	public Long getPermissionId() {
		if(getPermission() != null) {
			return getPermission().getId();
		}

		return new Long(0);
	}

	public String getPermissionName() {
		if(getPermission() != null) {
			return getPermission().getName();
		}

		return "";
	}

	public void setPermission(AdministrativeGroupPermission permission) {
		this.permission = permission;
	}

	/**
	 * Null arguments give false, but the grant's own group and permission must be set, since both
	 * are dereferenced.
	 */
	public boolean hasAdminGroupPermission(AdministrativeGroup adminGroup, AdministrativeGroupPermission permission) {
		if (adminGroup == null || permission == null) {
			return false;
		}

		if (this.getTargetAdminGroup().equals(adminGroup)) {
			if (this.getPermission().equals(permission)) {
				return true;
			}
		}

		return false;
	}

	public boolean hasAdminGroupPermission(AdministrativeGroup adminGroup, String permissionName) {
		if (adminGroup == null || permissionName == null) {
			return false;
		}

		if (this.getTargetAdminGroup().equals(adminGroup)) {
			// Compares the permission name with String.equals, so names that differ only in case,
			// such as "view" and "View", do not match.
			if(this.getPermission().getName().equals(permissionName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks to see if the given AdministrativeGroupPermissionGrant object is
	 * equivalent to "this"
	 */
	public boolean hasAdminGroupPermission(AdministrativeGroupPermissionGrant permGrant) {
		if (permGrant == null) {
			return false;
		}

		return this.equals(permGrant);
	}

	@Override
	public List<Object> registerMyEquates() {
		// The group comes first, then the permission; two grants with the same pair are equated.
		return createEquatesList(this.getTargetAdminGroup(), this.getPermission());
	}

}

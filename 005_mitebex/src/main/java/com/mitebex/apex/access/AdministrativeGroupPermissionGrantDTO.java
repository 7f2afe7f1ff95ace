/*
 * Carries an administrative group and a permission as a plain pair with getters and setters. It is
 * equated on both values, in the same order as a permission grant, but has none of the grant's
 * null fallbacks or matching methods.
 */
package com.mitebex.apex.access;

import com.mitebex.apex.TelviRoObject;

import java.util.List;

public class AdministrativeGroupPermissionGrantDTO extends TelviRoObject {
	private AdministrativeGroup adminGroup;

	private AdministrativeGroupPermission adminGroupPermission;

	public AdministrativeGroup getAdminGroup() {
		return adminGroup;
	}

	public void setAdminGroup(AdministrativeGroup adminGroup) {
		this.adminGroup = adminGroup;
	}

	public AdministrativeGroupPermission getAdminGroupPermission() {
		return adminGroupPermission;
	}

	public void setAdminGroupPermission(AdministrativeGroupPermission adminGroupPermission) {
		this.adminGroupPermission = adminGroupPermission;
	}

	@Override
	public List<Object> registerMyEquates() {
		return createEquatesList(this.getAdminGroup(), this.getAdminGroupPermission());
	}


}

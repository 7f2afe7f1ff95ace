/*
 * Ties a role to an organization. The copying constructor takes over a role's name, description,
 * permissions and license tie-in. Both registerMyEquates and compareTo depend on the organization
 * being set, since they read its name and status.
 */
package com.mitebex.apex.access;

import com.mitebex.apex.model.location.Organization;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class OrgRoleImpl extends RoleImpl implements OrgRole {

	private Organization organization;

	public OrgRoleImpl() {

	}

	public OrgRoleImpl(Organization org, Role role ) {
		this.setOrganization(org);
		this.setName(role.getName());
		this.setDescription(role.getDescription());
		Collection<Permission> oldPermissions =  role.getPermissions();
		// Copies the permissions into a new set so later changes to this role's set leave the
		// source role untouched; a null permission collection makes HashSet throw
		// NullPointerException.
		Collection<Permission> newPermissions = new HashSet<Permission>(oldPermissions);
		this.setPermissions(newPermissions);
		this.setLicenseTieInId(role.getLicenseTieInId());
	}

	public boolean isNew() {
		if (this.getId() == 0) {
			return true;
		}

		return false;
	}

	public Organization getOrganization() {
	    return organization;
	}

	public void setOrganization(Organization organization) {
	    this.organization=organization;
	}

	@Override
	public List<Object> registerMyEquates() {
	    return createEquatesList(this.getName(), this.getOrganization().getName(), this.getOrganization().getStatus());
	}

	// Orders by organization name, then organization status, then role name
	public int compareTo(Object o) {
		OrgRoleImpl orgRole = (OrgRoleImpl) o;
		// Organization names compare case-sensitively, so "B" sorts before "a", whereas the role
		// names compared below ignore case.
		int comparison = this.getOrganization().getName().compareTo(orgRole.getOrganization().getName());

		if (comparison==0) {
			comparison = this.getOrganization().getStatus().compareTo(orgRole.getOrganization().getStatus());
		}

		if (comparison==0) {
			comparison = this.getName().compareToIgnoreCase(orgRole.getName());
		}

		return comparison;
	}

	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}

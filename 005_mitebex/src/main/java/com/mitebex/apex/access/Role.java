/*
 * Defines the contract for a named role that owns a collection of permissions and may be tied to a
 * licensed component. Implementations compare a role's name against SYSTEM_ROLE_NAMES to decide
 * isSystemRole, and administrative groups match the three name constants to rank whoever holds
 * them.
 */
package com.mitebex.apex.access;

import java.util.Collection;
import java.util.List;

public interface Role extends Comparable{

	public static final String ROLE_NAME_SUPER_ADMIN = "SUPER";
	public static final String ROLE_NAME_COMPANY_ADMIN = "COMPANY";
	public static final String ROLE_NAME_USER = "USER";

	/**
	 * The order here is user, company, super, but RoleImpl loops over it only to test membership,
	 * so the order does not change any result.
	 */
	public static final String[] SYSTEM_ROLE_NAMES = {ROLE_NAME_USER,ROLE_NAME_COMPANY_ADMIN,ROLE_NAME_SUPER_ADMIN};

	public long getId();
	public void setId(long id);

	public boolean isNew();

	public String getName();
	public void setName(String name);

	public boolean isSystemRole();

	public String getDescription();
	public void setDescription(String description);
		
	public Collection<Permission> getPermissions();
	public List<Permission> getSortedPermissions();
	public void setPermissions(Collection<Permission> permissions);
	public void addPermission(Permission permission);
	public void removePermission(Permission permission);
	public void removePermissions(Long[] permIds);
	public boolean containsPermission(Permission permission);
	public boolean hasPermission(String permissionName);
	public Permission getPermission(String permissionName);
	public boolean isLicensed();
	public boolean isLicensedBy(Collection<Integer> licensedComponentIds);
	public Integer getLicenseTieInId();
	public void setLicenseTieInId(Integer licenseTieInId);
}

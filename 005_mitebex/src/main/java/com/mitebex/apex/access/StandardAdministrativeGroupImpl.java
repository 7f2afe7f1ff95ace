/*
 * Models an administrative group whose authority comes from two sources. The first is the roles it
 * holds, whose names rank it as super admin, company admin or user. The second is explicit
 * permission grants that target other groups. Each targeted check first asks
 * isOfHigherPermissionThan, so a higher rank grants every named permission over a lower group, and
 * only otherwise are the grants searched. The grant collection is created on first read, but the
 * role collection is not, so the role methods test for null themselves; organization access is
 * unsupported, and groups order by name case-sensitively.
 */
package com.mitebex.apex.access;

import com.mitebex.apex.exceptions.TelviRoInvalidPropertyException;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.model.TelviRoAuditableModelObject;
import com.mitebex.apex.model.location.Organization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class StandardAdministrativeGroupImpl extends TelviRoAuditableModelObject implements AdministrativeGroup{

	private long id;
	private String name;
	private String description;
    private Collection<Role> roles;
	private Collection<AdministrativeGroupPermissionGrant> permissionGrants;
	private Integer licenseTieInId;

	@Override
	public long getId() {
		return id;
	}
	
	@Override
	public void setId(long id) 
	{
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) 
	{
		// Names are limited to 25 characters and descriptions to 250, and both are checked before
		// the field is set.
		checkLength("Name",name,null,25);
		this.name = name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public void setDescription(String description) 
	{
		checkLength("Description",description,null,250);
		this.description = description;
	}

	public Integer getLicenseTieInId()
	{
		return licenseTieInId;
	}

	public void setLicenseTieInId(Integer tieInId)
	{
		this.licenseTieInId = tieInId;
	}

	public boolean isLicensed()
	{
		if (this.getLicenseTieInId() != null && this.getLicenseTieInId() != 0)
		{
			return true;
		}
		return false;
	}

	public boolean isLicensedBy(Collection<Integer> licensedComponentIds)
	{
		if (licensedComponentIds == null)
		{
			return false;
		}
		// A tie-in equal to HAS_ROLE_SUPPORT_USER counts as licensed whatever the id list holds,
		// but only after the list is found non-null; the null check above still returns false
		// first.
		if(LicensedComponent.valueOf(this.getLicenseTieInId().intValue()).equals(LicensedComponent.HAS_ROLE_SUPPORT_USER))
		{
			return true;
		}
		return licensedComponentIds.contains(this.getLicenseTieInId());
	}

	@Override
	public Organization getOrganization() {
		// This group type has no organization. Both the getter and the setter always throw
		// TelviRoInvalidPropertyException.
		throw new TelviRoInvalidPropertyException();
	}

	@Override
	public void setOrganization(Organization organization) {
		throw new TelviRoInvalidPropertyException();
	}

	@Override
	public Collection<Role> getRoles() {
		return roles;
	}

	@Override
	public void setRoles(Collection<Role> roles) {
		this.roles = roles;
	}

	@Override
	public boolean hasRole(Role role) {
		// Roles are not created on first read, so a null collection is treated as holding no role.
		if(this.getRoles() == null)
		{
			return false;
		}
		
		return this.getRoles().contains(role);
	}

	@Override
	public void addRole(Role role) {
		if(this.getRoles() == null)
		{
			// The first add creates a HashSet, so a role already present is not stored twice.
			this.setRoles(new HashSet<Role>());
		}
		
		this.getRoles().add(role);
		
	}

	@Override
	public Collection<Permission> getAllSystemPermissions() {
		
		if(this.getRoles() == null)
		{
			// Null roles yield null rather than an empty set, and hasSystemPermission tests for
			// that; an empty role collection yields an empty set.
			return null;
		}
		
		// Collecting into a HashSet merges a permission shared by two roles into a single entry.
		Collection<Permission> allPermissions = new HashSet<Permission>();
		for(Role role : this.getRoles())
		{
			allPermissions.addAll(role.getPermissions());
		}
		
		return allPermissions;
	}

	@Override
	public boolean hasSystemPermission(String systemPermissionName) {
		
		if(this.getAllSystemPermissions() == null)
		{
			return false;
		}
		
		for(Permission permission : this.getAllSystemPermissions())
		{
			if(permission.getName().equals(systemPermissionName))
			{
				return true;
			}
		}
		
		return false;
	}

	public boolean hasSystemRole(String systemRoleName) 
	{
		if(this.getRoles() == null)
		{
			return false;
		}
		
		for(Role role : this.getRoles())
		{
			// The match on role name is exact and case-sensitive. A group holding roles named USER
			// and SUPER matches both.
			if(role.getName().equals(systemRoleName))
			{
				return true;
			}
		}
		
		return false;
	}

	@Override
	public boolean isSuperAdmin() {
		return this.hasSystemRole(Role.ROLE_NAME_SUPER_ADMIN);
	}

	@Override
	public boolean isCompanyAdmin() {
		return this.hasSystemRole(Role.ROLE_NAME_COMPANY_ADMIN);
	}

	@Override
	public boolean isUser() {
		// Any group that is neither a super admin nor a company admin is a user, including a group
		// with no roles at all.
		return !this.isSuperAdmin() && !this.isCompanyAdmin();
	}

	////////////////////////////////////////////////////////
	//Implementation of High Level Permission Knowledge
	////////////////////////////////////////////////////////
	
	public Collection<AdministrativeGroupPermissionGrant> getPermissionGrants() 
	{
		if(permissionGrants == null)
		{
			this.setPermissionGrants(new HashSet<AdministrativeGroupPermissionGrant>());
		}
		return permissionGrants;
	}
	
	public void setPermissionGrants(Collection<AdministrativeGroupPermissionGrant> permGrants) {
		this.permissionGrants = permGrants;
	}
	
	public void addPermissionGrant(AdministrativeGroupPermissionGrant permissionGrant)
	{
		// The contains check keeps out duplicates when setPermissionGrants has installed a
		// collection that is not a set, such as a list.
		if(this.getPermissionGrants().contains(permissionGrant) == false)
		{
			this.getPermissionGrants().add(permissionGrant);
		}
	}
	
	public void removePermissionGrant(AdministrativeGroupPermissionGrant permGrant)
	{
		if(permGrant != null)
		{
			this.getPermissionGrants().remove(permGrant);
		}
	}
	
	public void purgePermissionGrants()
	{
		this.getPermissionGrants().clear();
	}
	
	public void purgeOtherPermissionGrants()
	{
		Iterator<AdministrativeGroupPermissionGrant> iter = this.getPermissionGrants().iterator();
		while(iter.hasNext())
		{
			AdministrativeGroupPermissionGrant grant = iter.next();
			// Keeps only the grants whose target is this group itself and drops each grant that
			// targets another group.
			if(grant.getTargetAdminGroup().equals(this) == false)
			{
				iter.remove();
			}
		}
	}
	
	public void purgePermissionGrantsForRole(AdministrativeGroup role)
	{
		Iterator<AdministrativeGroupPermissionGrant> iter = this.getPermissionGrants().iterator();
		while(iter.hasNext())
		{
			AdministrativeGroupPermissionGrant grant = iter.next();
			// Removes each grant that targets the given group. Passing this group removes exactly
			// what purgeOtherPermissionGrants keeps.
			if(grant.getTargetAdminGroup().equals(role))
			{
				iter.remove();
			}
		}
	}

	public Collection<AdministrativeGroup> getAdministrativeGroups(){
		Collection<AdministrativeGroup> adminGroups = new HashSet<AdministrativeGroup>();
		for(AdministrativeGroupPermissionGrant permGrant : this.getPermissionGrants())
		{
			// The set removes repeats, so a group targeted by three grants appears once.
			adminGroups.add(permGrant.getTargetAdminGroup());
		}
		return adminGroups;
	}

	public Collection<AdministrativeGroupPermission> getPermissionsForTarget(AdministrativeGroup targetGroup)
	{
		// A null target yields null, not an empty set; a target with no matching grants yields an
		// empty set.
		if(null == targetGroup)
			return null;
		
		Collection<AdministrativeGroupPermission> perms = new HashSet<AdministrativeGroupPermission>();
		for(AdministrativeGroupPermissionGrant permGrant : this.getPermissionGrants())
		{
			if(permGrant.getTargetAdminGroup().equals(targetGroup))
			{
				perms.add(permGrant.getPermission());
			}
		}
		
		return perms;
	}
	
	public boolean hasAdminGroupPermission(AdministrativeGroup targetAdminGroup, String targetPermissionName)
	{
		// Rank is checked before any grant, so a super admin holds every named permission over a
		// company admin or user group even with no grants.
		if(this.isOfHigherPermissionThan(targetAdminGroup))
		{
			return true;
		}
		for(AdministrativeGroupPermissionGrant permGrant : this.getPermissionGrants())
		{
			// Each grant decides for itself whether it covers this target and permission name, and
			// one match is enough.
			if(permGrant.hasAdminGroupPermission(targetAdminGroup, targetPermissionName) || this.isOfHigherPermissionThan(targetAdminGroup))
			{
				return true;
			}
		}

		return false;
	}

	// True when the permission is held for at least one of the target groups
	public boolean hasAdminGroupPermission(Collection<AdministrativeGroup> targetRoles, String targetPermissionName)
	{
		if(targetRoles == null)
		{
			return false;
		}
		
		for(AdministrativeGroup role : targetRoles)
		{
			// Stops at the first group for which the permission holds; an empty collection returns
			// false.
			if(this.hasAdminGroupPermission(role, targetPermissionName))
			{
				return true;
			}
		}
		
		return false;			
	}

	public Collection<AdministrativeGroup> getAdminGroupsWithPermission(Collection<AdministrativeGroup> targetRoles, String targetPermissionName)
	{
		if(targetRoles == null)
		{
			// A null input gives an empty HashSet. A non-null input gives an ArrayList in the
			// input's order, which keeps any duplicate groups the input holds.
			return new HashSet<AdministrativeGroup>();
		}
		
		Collection<AdministrativeGroup> allowableRoles = new ArrayList<AdministrativeGroup>();
		
		for(AdministrativeGroup role : targetRoles)
		{
			if(this.hasAdminGroupPermission(role, targetPermissionName))
			{
				allowableRoles.add(role);
			}
		}
		
		return allowableRoles;			
	}
	
	public boolean hasAdminGroupPermission(AdministrativeGroupPermissionGrant permGrant)
	{
		// Rank over the grant's target wins first. Otherwise this group's collection must contain
		// that exact grant, matched by its equals.
		boolean returnValue = this.isOfHigherPermissionThan(permGrant.getTargetAdminGroup());
		
		if(returnValue == false)
		{
			returnValue = this.getPermissionGrants().contains(permGrant);
		}
		
		return returnValue;
	}
	

	@Override
	public boolean hasAdminGroupPermission(AdministrativeGroup targetAdminGroup, AdministrativeGroupPermission permission) 
	{
		// Delegates by the permission's name, so two permission objects with the same name are
		// treated alike.
		return this.hasAdminGroupPermission(targetAdminGroup, permission.getName());
	}

	@Override
	public boolean hasAdminGroupPermission(Collection<AdministrativeGroup> targetRoles,	AdministrativeGroupPermission permission) 
	{
		if(targetRoles == null)
		{
			return false;
		}
		
		for(AdministrativeGroup role : targetRoles)
		{
			if(this.hasAdminGroupPermission(role, permission))
			{
				return true;
			}
		}
		
		return false;
	}

	public boolean hasUseAdminGroupPermission(AdministrativeGroup targetAdminGroup) {
		
		if(this.isOfHigherPermissionThan(targetAdminGroup))
		{
			return true;
		}
		else
		{ 
			// Passes the fixed name "Use Person" to the grant check. The View, Edit, Delete and
			// Manage Subscriptions checks below follow the same pattern, each with its own name.
			return hasAdminGroupPermission(targetAdminGroup,"Use Person");
		}			
	}
	
	public boolean hasUseAdminGroupPermission(Collection<AdministrativeGroup> targetRoles) {
		
		if(targetRoles == null)
		{
			return false;
		}
		
		for(AdministrativeGroup role : targetRoles)
		{
			if(this.hasUseAdminGroupPermission(role))
			{
				return true;
			}
		}
		
		return false;			
	}

	public boolean hasViewAdminGroupPermission(AdministrativeGroup targetAdminGroup)
	{
		if(this.isOfHigherPermissionThan(targetAdminGroup))
		{
			return true;
		}
		else
		{ 
			return hasAdminGroupPermission(targetAdminGroup,"View Person");
		}			
	}
	
	@Override
	public boolean hasViewAdminGroupPermission(Collection<AdministrativeGroup> targetRoles) 
	{
		if(targetRoles == null)
		{
			return false;
		}
		
		for(AdministrativeGroup role : targetRoles)
		{
			if(this.hasViewAdminGroupPermission(role))
			{
				return true;
			}
		}
		
		return false;			
	}


	@Override
	public boolean hasEditAdminGroupPermission(AdministrativeGroup targetAdminGroup) {
		if(this.isOfHigherPermissionThan(targetAdminGroup))
		{
			return true;
		}
		else
		{ 
			return hasAdminGroupPermission(targetAdminGroup,"Edit Person");
		}	
	}
	
	@Override
	public boolean hasEditAdminGroupPermission(Collection<AdministrativeGroup> targetRoles) {
		if(targetRoles == null)
		{
			return false;
		}
		
		for(AdministrativeGroup role : targetRoles)
		{
			if(this.hasEditAdminGroupPermission(role))
			{
				return true;
			}
		}
		
		return false;		
	}

	
	@Override
	public boolean hasDeleteAdminGroupPermission(AdministrativeGroup targetAdminGroup) {
		if(this.isOfHigherPermissionThan(targetAdminGroup))
		{
			return true;
		}
		else
		{ 
			return hasAdminGroupPermission(targetAdminGroup,"Delete Person");
		}	
	}
	
	@Override
	public boolean hasDeleteAdminGroupPermission(Collection<AdministrativeGroup> targetRoles) {
		if(targetRoles == null)
		{
			return false;
		}
		
		for(AdministrativeGroup role : targetRoles)
		{
			if(this.hasDeleteAdminGroupPermission(role))
			{
				return true;
			}
		}
		
		return false;		
	}	

	@Override
	public boolean hasManageSubscriptionsAdminGroupPermission(AdministrativeGroup targetAdminGroup) {
		if(this.isOfHigherPermissionThan(targetAdminGroup))
		{
			return true;
		}
		else
		{ 
			return hasAdminGroupPermission(targetAdminGroup,"Manage Subscriptions");
		}	
	}
	
	@Override
	public boolean hasManageSubscriptionsAdminGroupPermission(Collection<AdministrativeGroup> targetRoles) {
		if(targetRoles == null)
		{
			return false;
		}
		
		for(AdministrativeGroup role : targetRoles)
		{
			if(this.hasManageSubscriptionsAdminGroupPermission(role))
			{
				return true;
			}
		}
		
		return false;		
	}	

	public boolean isOfHigherPermissionThan(AdministrativeGroup administrativeGroup)
	{
		//Super can trump company and users
		//Company can trump users
		//Users can trump no one
		
		boolean higher = ((this.isSuperAdmin() && (administrativeGroup.isCompanyAdmin() || administrativeGroup.isUser())) 
				|| (this.isCompanyAdmin() && administrativeGroup.isUser())
				);
		
		return higher;
	}
	
	@Override
	public boolean isNew() {
  		if(this.getId() == 0)
  		{
  			return true;
  		}
  		else
  		{
  			return false;
  		}
	}
	
	public Collection<AdministrativeGroup> getAdminGroupsWithPermission(String permissionName)
	{
		Collection<AdministrativeGroup> adminGroups = new HashSet<AdministrativeGroup>();		
		for(AdministrativeGroupPermissionGrant permGrant : this.getPermissionGrants())
		{
			// Only explicit grants are consulted here, not rank, so a super admin without grants
			// gets an empty set. A target named by several grants appears once.
			if(permGrant.getPermissionName().equals(permissionName))
			{
				adminGroups.add(permGrant.getTargetAdminGroup());
			}
		}
		
		return adminGroups;
	}

	@Override
	public Collection<AdministrativeGroup> getManagedSubscriptionAdminGroups() 
	{
		return getAdminGroupsWithPermission("Manage Subscriptions");
	}

	public List<Object> registerMyEquates()
	{
		return createEquatesList(
				getName());
	}
	
	/**
	 * Unlike RoleImpl, names compare case-sensitively, so "Admin" sorts before "admin". An
	 * argument of another type throws ClassCastException.
	 */
	public int compareTo(Object o)
	{
		StandardAdministrativeGroupImpl adminGroup = (StandardAdministrativeGroupImpl)o;
		
		return(this.getName().compareTo(adminGroup.getName()));
	}

}

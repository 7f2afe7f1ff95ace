/*
 * Holds a role's id, name, description, license tie-in and permissions, and checks the length of
 * name and description in their setters. The permission collection is created on first read as a
 * HashSet. Every permission method goes through getPermissions, so none of them sees null.
 * Permissions can be looked up by object or by name, or removed by id, and roles order themselves
 * by name ignoring case.
 */
package com.mitebex.apex.access;

import com.mitebex.apex.exceptions.TelviRoCouldNotRemoveException;
import com.mitebex.apex.model.TelviRoAuditableModelObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class RoleImpl extends TelviRoAuditableModelObject implements Role {

	private long id;
    private String name;
	private String description;
	private Collection<Permission> permissions;	
	private Integer licenseTieInId;
	
	// Implementation of getters/setters
	
	public long getId()
  	{
  		return id;
  	}
  	
  	public void setId(long id)
  	{
  		this.id = id;
  	}
  	
  	public boolean isNew() 
  	{
  		if(this.getId()==0)
  		{
  			return true;
  		}
  		else
  		{
  			return false;
  		}
  	}
  	
  	public String getName() 
  	{
      	return this.name;
  	}
  	
  	public void setName(String name) 
  	{
  		// Validation runs before the assignment with a limit of 100, so the field is set only
  		// after checkLength returns.
  		checkLength("Name",name,null, 100);
      	this.name = name;
  	}

	@Override
	public boolean isSystemRole() {
		for(String systemRoleName : SYSTEM_ROLE_NAMES)
		{
			// Matching is exact and case-sensitive, so "super" is not a system role; a null name
			// matches nothing and yields false.
			if(systemRoleName.equals(this.getName()))
			{
				return true;
			}
		}
		
		return false;
	}
  	
	public String getDescription()
	{
		return this.description;
	}
	
	public void setDescription(String description)
	{
		checkLength("Description",description,null,200);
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
		// The null test must come first, because comparing a null Integer with 0 would unbox it
		// and throw. A tie-in of 5 is licensed; 0 or null is not.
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
		return licensedComponentIds.contains(this.getLicenseTieInId());
	}

	public Collection<Permission> getPermissions() {
		if(permissions==null)
		{
			setPermissions(new HashSet<Permission>());
		}
		return permissions;
	}
	
	public List<Permission> getSortedPermissions() {
		// Sorting a copy leaves the stored collection untouched, so callers may change the
		// returned list freely.
		List<Permission> sortedPerms = new ArrayList<Permission>(this.getPermissions());
		Collections.sort(sortedPerms, PermissionImpl.getPermissionDescriptionComparator());
		return sortedPerms;
	}

	public void setPermissions(Collection<Permission> permissions) {
		this.permissions = permissions;
	}
	
	public void addPermission(Permission permission)
	{
		this.getPermissions().add(permission);
	}
	
	public void removePermission(Permission permission)
	{
		this.getPermissions().remove(permission);		
	}
	
	public void removePermissions(Long[] permIds)
	{
		if(permIds == null)
		{
			throw new TelviRoCouldNotRemoveException("Nothing to remove!");
		}
		for(Long permId : permIds)
		{
			// Each id takes a fresh iterator, so it scans the whole collection. Removing through
			// iter.remove avoids the ConcurrentModificationException that removing through the
			// collection during iteration would raise.
			Iterator<Permission> iter = this.getPermissions().iterator();
			while(iter.hasNext())
			{
				Permission permission = iter.next();
				if(permission.getId() == permId)
				{
					iter.remove();
				}
			}
		}
	}
	
	public boolean containsPermission(Permission permission)
	{
		Collection<Permission> perms = this.getPermissions();
		return perms.contains(permission);
	}
	
	public boolean hasPermission(String permissionName) 
	{
		Permission perm = this.getPermission(permissionName);
		return perm != null;
	}

	@Override
	public Permission getPermission(String permissionName) {
		for(Permission currPerm : this.getPermissions())
		{
			if(currPerm.getName().equals(permissionName))
			{
				return currPerm;
			}
		}
		
		return null;
	}

	public List<Object> registerMyEquates()
	{
		return createEquatesList(
				getName());
	}
	
	public int compareTo(Object o)
	{
		RoleImpl theRole = (RoleImpl)o;
		
		// Comparison ignores case, so "Admin" and "admin" compare as 0. An argument that is not a
		// RoleImpl throws ClassCastException.
		return(this.getName().compareToIgnoreCase(theRole.getName()));
	}

    @Override
    protected Object clone() throws CloneNotSupportedException
    {
    	RoleImpl clone = (RoleImpl)super.clone();
    	Collection<Permission> oldPermissions = this.getPermissions();
    	// Copying into a new HashSet stops the clone and the original from sharing one collection,
    	// but the Permission objects inside are still shared.
    	clone.permissions = new HashSet<Permission>(oldPermissions);
    	return clone;
    }

}

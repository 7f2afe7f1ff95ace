/*
 * Models a role: a name, a description, a license tie-in id and a set of permissions. The name and
 * description setters pass their values to the inherited length check before assigning. The
 * permission collection is created lazily, so every accessor works on a non-null set. Permissions
 * can be added, removed one at a time or by a batch of ids, and looked up by name.
 * getSortedPermissions reuses PermissionImpl's description comparator, and clone gives the copy
 * its own permission set.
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

public class RoleImpl
extends TelviRoAuditableModelObject
implements Role
{

	private long id;
	private String name;
	private String description;
	private Collection<Permission> permissions;
	private Integer licenseTieInId;
	
	private static final String[] MESSAGES = {
             "".intern(),
             "".intern(),
             "".intern()
    };
	   
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	
	public boolean isNew() {
		// An id of 0 is taken to mean the role has no assigned id yet.
		return getId() == 0;
	}

	public String getName()
	{
		return name;
	}
	
	public void setName( String pName )
	{
	   // The name goes through the inherited length check with a limit of 100. The description
	   // uses a limit of 200.
	   checkLength( MESSAGES[0], pName, null, 100 );
		name = pName;
	}
	
	public boolean isSystemRole() {
		boolean retVal = false;
		// Exact, case-sensitive match against the role's system role names.
		for( String systemRoleName : SYSTEM_ROLE_NAMES ) {
			if( systemRoleName.equals( getName() ) ) {
				retVal = true;
				break;
			}
		}
		return retVal;
	}

    public String getDescription() {
        return description;
    }

    public void setDescription( String pDescription ) {
	   checkLength( MESSAGES[1], pDescription, null, 200 );
        description = pDescription;
    }
    
    public Integer getLicenseTieInId() {
		return licenseTieInId;
	}
	
	public void setLicenseTieInId(Integer licenseTieInId) {
		this.licenseTieInId = licenseTieInId;
	}
	
	public boolean isLicensed() {
		return getLicenseTieInId() != null && getLicenseTieInId().intValue() != 0;
	}

	public boolean isLicensedBy( Collection<Integer> pLicensedComponent) {
		
		if( pLicensedComponent == null ) {
			return false;
		}
		
		// Unlike the permission check, a null tie-in and the edition ids get no special handling
		// here. The role passes only when its own tie-in id is in the collection.
		return pLicensedComponent.contains( getLicenseTieInId() );
	}
	
	public Collection<Permission> getPermissions()
	{
	   // Lazy creation means that after setPermissions(null), the next access installs a fresh
	   // empty set.
	   if( permissions == null )
	   {
	      setPermissions( new HashSet<Permission>() );
	   }
		return permissions;
	}

    public List<Permission> getSortedPermissions() {
        // Sorts a copy, so the role's own collection is never reordered or changed.
        List<Permission> permissions = new ArrayList<Permission>( getPermissions() );
        Collections.sort( permissions, PermissionImpl.getPermissionDescriptionComparator() );
        
        return permissions;
    }
	
	public void setPermissions( Collection<Permission> pPermissions )
	{
		permissions = pPermissions;
	}
	
	public void addPermission( Permission pPermission )
	{
		getPermissions().add( pPermission );
	}
	
	public void removePermission( Permission pPermission )
	{
		getPermissions().remove( pPermission );
	}
	
	public void removePermissions( Long[] pPermissionIds )
	{
		if( pPermissionIds == null )
		{
			// A null array throws, while an empty array removes nothing.
			throw new TelviRoCouldNotRemoveException( MESSAGES[2] );
		}
		
		for( Long permissionId : pPermissionIds )
		{
			// Each id takes a full pass through the permissions. Removing through the iterator
			// avoids modifying the collection while looping over it, and ids with no match are
			// ignored.
			Iterator<Permission> iter = getPermissions().iterator();
			while( iter.hasNext() )
			{
				Permission permission = iter.next();
				if( permission.getId() == permissionId )
				{
					iter.remove();
				}
			}
		}
	}
	
	public boolean containsPermission( Permission pPermission )
	{
		return getPermissions().contains( pPermission );
	}
	
	public boolean hasPermission( String pPermissionName )
	{
		return getPermission( pPermissionName ) != null;
	}
	
	public Permission getPermission( String pPermissionName )
	{
		for( Permission p : getPermissions() )
		{
			// Returns the first permission whose name matches; getPermission returns null when
			// nothing matches, which is what hasPermission tests.
			if( p.getName().equals( pPermissionName ) )
			{
				return p;
			}
		}
		
		return null;
	}

	
	public List<Object> registerMyEquates() {
		return createEquatesList(new Object[] { getName() });
	}
	
	public int compareTo( Object pO )
	{
		// Case-insensitive, so "admin" and "Admin" compare as 0.
		return this.getName().compareToIgnoreCase( ((RoleImpl)pO).getName() );
	}
	
	
	
   protected Object clone()
   throws CloneNotSupportedException
   {
      RoleImpl clonedObject = (RoleImpl)super.clone();
      
      // super.clone copies the fields shallowly, so the permissions are copied into a new set.
      // Clone and original then hold separate sets that share the same Permission objects.
      Collection<Permission> clonedPermissions = new HashSet<Permission>( getPermissions() );
      
      clonedObject.permissions = clonedPermissions;
      
      return clonedObject;
   }
	
}

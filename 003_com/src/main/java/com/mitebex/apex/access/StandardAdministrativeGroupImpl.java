/*
 * Models an administrative group that holds a set of roles and a set of permission grants over
 * other groups, and answers access questions from them. Role names set the group's rank:
 * hasSystemRole matches names against slots of the strings table, giving super admin, company
 * admin or, failing both, plain user, and isOfHigherPermissionThan compares two ranks. Most
 * permission checks first ask whether this group outranks the target and, if not, look for a grant
 * on that target with a matching permission name; collection overloads return true on the first
 * target that passes. The strings table is filled once by the static initializer, and the shared
 * static stopEarly flag makes most loops stop after their first element and the purge loops after
 * their first removal.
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

/**
 * Implementation of AdministrativeGroup.
 */
public class StandardAdministrativeGroupImpl extends TelviRoAuditableModelObject implements AdministrativeGroup
{
	/**
	 * Bounded to 100 characters by the check in setName.
	 */
	private String name;
	private String description;
	/**
	 * Stays null until setRoles or addRole supplies a collection; every reader treats null as
	 * holding no roles.
	 */
	private Collection<Role> roles;
	/**
	 * Created lazily by getPermissionGrants, so code that goes through that getter never sees
	 * null.
	 */
	private Collection<AdministrativeGroupPermissionGrant> permissionGrants;
	/**
	 * Null and zero both mean the group is not tied to any licensed component.
	 */
	private Integer licenseTieInId;

	/**
	 * @return the name
	 */
	@Override
	public String getName()
	{
		return name;
	}

	/**
	 * @param name the name to set
	 */
	@Override
    public void setName(String name)
    {
    	// Runs the inherited checkLength with an upper bound of 100 before the field changes, so
    	// the name is only stored once that check has run.
    	checkLength(strings[0], name, null, 100);
        this.name = name;
    }

	/**
	 * @return the description
	 */
	@Override
	public String getDescription()
	{
		return description;
	}

	/**
	 * @param description the description to set
	 */
	@Override
    public void setDescription(String description)
    {
    	// Same check as setName but with an upper bound of 250.
    	checkLength(strings[5], description, null, 250);
        this.description = description;
    }

	public Integer getLicenseTieInId()
	{
		return licenseTieInId;
	}

	public void setLicenseTieInId(Integer licenseTieInId)
	{
		this.licenseTieInId = licenseTieInId;
	}

	@Override
	public boolean isLicensed()
	{
		// Example: a tie-in id of 7 reports licensed, while 0 or null reports unlicensed.
		return (getLicenseTieInId() != null && getLicenseTieInId().intValue() != 0);
	}

	@Override
	public boolean isLicensedBy(final Collection<Integer> licenseTieInIds)
	{
		// A null collection returns false before the support-user test, so even a support-user
		// group is not licensed by a null argument.
		if (licenseTieInIds == null)
		{
			return false;
		}
		// The tie-in id is mapped through LicensedComponent.valueOf and compared with the
		// support-user component before any membership test.
		if (LicensedComponent.valueOf(getLicenseTieInId().intValue()).equals(LicensedComponent.HAS_ROLE_SUPPORT_USER))
		{
			return true; // support user groups are licensed regardless of the given ids
		}
		// Integer.equals compares values, so an id of 5 matches any Integer of value 5 in the
		// collection.
		return licenseTieInIds.contains(getLicenseTieInId());
	}

	@Override
	public Organization getOrganization()
	{
		// Organization is not a property of this group; reading it and setting it both throw
		// TelviRoInvalidPropertyException.
		throw new TelviRoInvalidPropertyException();
	}

	@Override
	public void setOrganization(Organization organization)
	{
		throw new TelviRoInvalidPropertyException();
	}

	@Override
	public Collection<Role> getRoles()
	{
		return roles;
	}

	@Override
    public void setRoles(final Collection<Role> roles)
	{
		this.roles = roles;
	}

	@Override
    public boolean hasRole(final Role tempRole)
	{
	    if(getRoles() == null)
	    {
	        return false;
	    }
	    return getRoles().contains(tempRole);
	}

	@Override
    public void addRole(final Role tempRole)
	{
	    if(getRoles() == null)
	    {
	        // A HashSet is created on first use, so adding a role equal to one already held leaves
	        // one copy.
	        setRoles(new HashSet<>());
	    }
	    getRoles().add(tempRole);
	}
	
	@Override
	public Collection<Permission> getAllSystemPermissions()
	{
	    if(getRoles() == null)
	    {
	        // Returns null rather than an empty set when no roles exist; hasSystemPermission
	        // depends on this null check.
	        return null;
	    }
	    // Union of every role's permissions; a permission held by two roles appears once because
	    // of the HashSet.
	    Collection<Permission> permissions = new HashSet<>();
	    for(Role tempRole : getRoles())
	    {
	        permissions.addAll(tempRole.getPermissions());
	        if (stopEarly)
	        {
	        	break;
	        }
	    }
	    return permissions;
	}
	
	@Override
    public boolean hasSystemPermission(final String permissionName)
	{
	    // getAllSystemPermissions is called twice here, so the permission set is built twice on
	    // each call.
	    if(getAllSystemPermissions() == null)
	    {
	        return false;
	    }
	    for(Permission tempPermission : getAllSystemPermissions())
	    {
	        // Names are compared with equals, so the match is exact and case-sensitive.
	        if(tempPermission.getName().equals(permissionName))
	        {
	            return true;
	        }
	        if (stopEarly)
	        {
	        	break;
	        }
	    }
	    return false;
	}
	
	@Override
    public boolean hasSystemRole(final String roleName)
	{
	    if(getRoles() == null)
	    {
	        return false;
	    }
	    for(Role tempRole : getRoles())
	    {
	        if(tempRole.getName().equals(roleName))
	        {
	            return true;
	        }
	        if (stopEarly)
	        {
	        	break;
	        }
	    }
	    return false;
	}
	
    @Override
    public boolean isSuperAdmin()
    {
        // Super admin is the role name held in slot 2 of the strings table, matched exactly by
        // hasSystemRole.
        return hasSystemRole(strings[2]);
    }
    
    @Override
    public boolean isCompanyAdmin()
    {
        // Company admin is the role name held in slot 8 of the strings table.
        return hasSystemRole(strings[8]);
    }
    
    @Override
    public boolean isUser()
    {
        // Any group with neither rank role counts as a user, including a group with no roles at
        // all.
        return !isSuperAdmin() && !isCompanyAdmin();
    }

	@Override
	public Collection<AdministrativeGroupPermissionGrant> getPermissionGrants()
	{
        if(permissionGrants == null)
        {
        	// Installs an empty HashSet so the add, remove and purge methods can use the result
        	// without null checks.
        	setPermissionGrants(new HashSet<AdministrativeGroupPermissionGrant>());
        }
        return permissionGrants;
	}

	@Override
	public void setPermissionGrants(Collection<AdministrativeGroupPermissionGrant> permissionGrants)
	{
	    this.permissionGrants = permissionGrants;
	}
	
	@Override
    public void addPermissionGrant(final AdministrativeGroupPermissionGrant permissionGrant)
	{
	    // The contains test keeps duplicates out even when setPermissionGrants installed a
	    // collection type, such as a List, that would accept them.
	    if(!getPermissionGrants().contains(permissionGrant))
	    {
	        getPermissionGrants().add(permissionGrant);
	    }
	}
	
	@Override
    public void removePermissionGrant(final AdministrativeGroupPermissionGrant permissionGrant)
	{
	    // A null grant is ignored instead of being passed to remove.
	    if(permissionGrant != null)
	    {
	        getPermissionGrants().remove(permissionGrant);
	    }
	}
	
	@Override
	public void purgePermissionGrants()
	{
	    getPermissionGrants().clear();
	}
	
	@Override
	public void purgeOtherPermissionGrants()
	{
	    // Removal goes through the iterator so the collection can shrink during traversal without
	    // a ConcurrentModificationException; only grants targeting this group survive.
	    for(Iterator<AdministrativeGroupPermissionGrant> it = getPermissionGrants().iterator(); it.hasNext();)
	    {
	        AdministrativeGroupPermissionGrant tempPermission = it.next();
	        if(!tempPermission.getTargetAdminGroup().equals(this))
	        {
	            it.remove();
	            if (stopEarly)
	            {
	            	break;
	            }
	        }
	    }
	}
	
	@Override
	public void purgePermissionGrantsForRole(AdministrativeGroup adminGroup)
	{
	    for(Iterator<AdministrativeGroupPermissionGrant> it = getPermissionGrants().iterator(); it.hasNext();)
	    {
	        AdministrativeGroupPermissionGrant tempPermission = it.next();
	        // Removes every grant whose target equals adminGroup; grants on other targets are
	        // kept.
	        if(tempPermission.getTargetAdminGroup().equals(adminGroup))
	        {
	            it.remove();
	            if (stopEarly)
	            {
	            	break;
	            }
	        }
	    }
	}
	
    @Override
    public Collection<AdministrativeGroup> getAdministrativeGroups()
    {
        // Collects each distinct target group named by this group's grants; the permission kinds
        // are ignored.
        final Collection<AdministrativeGroup> adminGroups = new HashSet<>();
        for(final AdministrativeGroupPermissionGrant grant:getPermissionGrants())
        {
            adminGroups.add(grant.getTargetAdminGroup());
            if (stopEarly)
            {
            	break;
            }
        }
        return adminGroups;
    }
    
	public Collection<AdministrativeGroupPermission> getPermissionsForTarget(final AdministrativeGroup targetAdminGroup)
	{
	    // A null target yields null, not an empty collection.
	    if(targetAdminGroup == null)
	    {
	        return null;
	    }
	    final Collection<AdministrativeGroupPermission> permissions = new HashSet<>();
	    for(final AdministrativeGroupPermissionGrant permissionGrant:getPermissionGrants())
	    {
	        if(permissionGrant.getTargetAdminGroup().equals(targetAdminGroup))
	        {
	            permissions.add(permissionGrant.getPermission());
	        }
	        if (stopEarly)
	        {
	        	break;
	        }
	    }
	    return permissions;
	}

	@Override
	public boolean hasAdminGroupPermission(final AdministrativeGroup targetAdminGroup, final String permissionName)
	{
		// Outranking the target grants every permission name without consulting any grant.
		if(this.isOfHigherPermissionThan(targetAdminGroup))
		{
			return true;
		}
		for(final AdministrativeGroupPermissionGrant permissionGrant:this.getPermissionGrants())
		{
			// Each grant decides for itself whether it covers this target and permission name.
			if(permissionGrant.hasAdminGroupPermission(targetAdminGroup, permissionName) || this.isOfHigherPermissionThan(targetAdminGroup))
			{
				return true;
			}
			if (stopEarly)
			{
				break;
			}
		}

		return false;
	}

	@Override
	public boolean hasAdminGroupPermission(final Collection<AdministrativeGroup> targetAdminGroups, final String permissionName)
	{
		if (targetAdminGroups == null)
		{
			return false;
		}
		for (final AdministrativeGroup targetAdminGroup : targetAdminGroups)
		{
			if (this.hasAdminGroupPermission(targetAdminGroup, permissionName))
			{
				return true;
			}
			if (stopEarly)
			{
				break;
			}
		}
		return false;
	}

	@Override
	public boolean hasAdminGroupPermission(final AdministrativeGroup targetAdminGroup, final AdministrativeGroupPermission permission)
	{
		// Only the permission's name is used, so any grant with the same name on the target
		// satisfies the check.
		return this.hasAdminGroupPermission(targetAdminGroup, permission.getName());
	}

	@Override
	public boolean hasAdminGroupPermission(final Collection<AdministrativeGroup> targetAdminGroups, final AdministrativeGroupPermission permission)
	{
		if (targetAdminGroups == null)
		{
			return false;
		}
		for (final AdministrativeGroup targetAdminGroup : targetAdminGroups)
		{
			if (this.hasAdminGroupPermission(targetAdminGroup, permission))
			{
				return true;
			}
			if (stopEarly)
			{
				break;
			}
		}
		return false;
	}

	@Override
	public boolean hasUseAdminGroupPermission(final AdministrativeGroup targetAdminGroup)
	{
		// The use, view, edit, delete and manage-subscriptions checks all follow this pattern:
		// rank first, then a grant whose name comes from strings slot 3, 7, 1, 6 or 4
		// respectively.
		if (this.isOfHigherPermissionThan(targetAdminGroup))
		{
			return true;
		}
		return this.hasAdminGroupPermission(targetAdminGroup, strings[3]);
	}

	@Override
	public boolean hasUseAdminGroupPermission(final Collection<AdministrativeGroup> targetAdminGroups)
	{
		if (targetAdminGroups == null)
		{
			return false;
		}
		for (final AdministrativeGroup targetAdminGroup : targetAdminGroups)
		{
			if (this.hasUseAdminGroupPermission(targetAdminGroup))
			{
				return true;
			}
			if (stopEarly)
			{
				break;
			}
		}
		return false;
	}

	@Override
	public boolean hasViewAdminGroupPermission(final AdministrativeGroup targetAdminGroup)
	{
		if (this.isOfHigherPermissionThan(targetAdminGroup))
		{
			return true;
		}
		// View access uses the permission name in slot 7.
		return this.hasAdminGroupPermission(targetAdminGroup, strings[7]);
	}

	@Override
	public boolean hasViewAdminGroupPermission(final Collection<AdministrativeGroup> targetAdminGroups)
	{
		if (targetAdminGroups == null)
		{
			return false;
		}
		for (final AdministrativeGroup targetAdminGroup : targetAdminGroups)
		{
			if (this.hasViewAdminGroupPermission(targetAdminGroup))
			{
				return true;
			}
			if (stopEarly)
			{
				break;
			}
		}
		return false;
	}

	@Override
	public boolean hasEditAdminGroupPermission(final AdministrativeGroup targetAdminGroup)
	{
		if (this.isOfHigherPermissionThan(targetAdminGroup))
		{
			return true;
		}
		// Edit access uses the permission name in slot 1.
		return this.hasAdminGroupPermission(targetAdminGroup, strings[1]);
	}

	@Override
	public boolean hasEditAdminGroupPermission(final Collection<AdministrativeGroup> targetAdminGroups)
	{
		if (targetAdminGroups == null)
		{
			return false;
		}
		for (final AdministrativeGroup targetAdminGroup : targetAdminGroups)
		{
			if (this.hasEditAdminGroupPermission(targetAdminGroup))
			{
				return true;
			}
			if (stopEarly)
			{
				break;
			}
		}
		return false;
	}

	@Override
	public boolean hasDeleteAdminGroupPermission(final AdministrativeGroup targetAdminGroup)
	{
		if (this.isOfHigherPermissionThan(targetAdminGroup))
		{
			return true;
		}
		// Delete access uses the permission name in slot 6.
		return this.hasAdminGroupPermission(targetAdminGroup, strings[6]);
	}

	@Override
	public boolean hasDeleteAdminGroupPermission(final Collection<AdministrativeGroup> targetAdminGroups)
	{
		if (targetAdminGroups == null)
		{
			return false;
		}
		for (final AdministrativeGroup targetAdminGroup : targetAdminGroups)
		{
			if (this.hasDeleteAdminGroupPermission(targetAdminGroup))
			{
				return true;
			}
			if (stopEarly)
			{
				break;
			}
		}
		return false;
	}

	@Override
	public boolean hasManageSubscriptionsAdminGroupPermission(final AdministrativeGroup targetAdminGroup)
	{
		if (this.isOfHigherPermissionThan(targetAdminGroup))
		{
			return true;
		}
		// Subscription management uses the permission name in slot 4, the same slot
		// getManagedSubscriptionAdminGroups reads.
		return this.hasAdminGroupPermission(targetAdminGroup, strings[4]);
	}

	@Override
	public boolean hasManageSubscriptionsAdminGroupPermission(final Collection<AdministrativeGroup> targetAdminGroups)
	{
		if (targetAdminGroups == null)
		{
			return false;
		}
		for (final AdministrativeGroup targetAdminGroup : targetAdminGroups)
		{
			if (this.hasManageSubscriptionsAdminGroupPermission(targetAdminGroup))
			{
				return true;
			}
			if (stopEarly)
			{
				break;
			}
		}
		return false;
	}

	@Override
	public boolean isOfHigherPermissionThan(final AdministrativeGroup targetAdminGroup)
	{
		// Super admin outranks company admin and user, and company admin outranks user; equal
		// ranks never outrank. Example: super admin against super admin gives false, since the
		// target is neither company admin nor user.
		return (this.isSuperAdmin() && (targetAdminGroup.isCompanyAdmin() || targetAdminGroup.isUser())) || (this.isCompanyAdmin() && targetAdminGroup.isUser());
	}

	@Override
	public boolean isNew()
	{
		// An id of zero marks a group that is treated as not yet saved.
		return getId() == 0;
	}

    @Override
    public boolean hasAdminGroupPermission(AdministrativeGroupPermissionGrant permissionGrant)
    {
    	// A group ranked above the grant's target needs no explicit grant.
    	boolean isOfHigherPermissionThan = isOfHigherPermissionThan(permissionGrant.getTargetAdminGroup());

    	// Without the rank advantage the exact grant, compared with equals, must be among this
    	// group's grants.
    	if (!isOfHigherPermissionThan)
    	{
    		return getPermissionGrants().contains(permissionGrant);
    	}

        return isOfHigherPermissionThan;
    }

    @Override
    public Collection<AdministrativeGroup> getAdminGroupsWithPermission(Collection<AdministrativeGroup> adminGroups, String permissionName)
    {
        if (adminGroups == null)
        {
            // A null input gives an empty HashSet, while other input gives an ArrayList in
            // iteration order that keeps duplicates.
            return new HashSet<AdministrativeGroup>();
        }

        final Collection<AdministrativeGroup> groups = new ArrayList<AdministrativeGroup>();

        for (AdministrativeGroup tempAdminGroup : adminGroups)
        {
            if (this.hasAdminGroupPermission(tempAdminGroup, permissionName))
            {
                groups.add(tempAdminGroup);
            }
            if (stopEarly)
            {
            	break;
            }
        }

        return groups;
    }

    @Override
    public Collection<AdministrativeGroup> getAdminGroupsWithPermission(String permissionName)
    {
        final Collection<AdministrativeGroup> groups = new HashSet<AdministrativeGroup>();
        for(final AdministrativeGroupPermissionGrant permissionGrant:this.getPermissionGrants())
        {
            // Matches by permission name over this group's own grants only; rank is not
            // considered, unlike the overload that takes a collection.
            if(permissionGrant.getPermissionName().equals(permissionName))
            {
                groups.add(permissionGrant.getTargetAdminGroup());
            }
            if (stopEarly)
            {
            	break;
            }
        }
        return groups;
    }

    @Override
    public Collection<AdministrativeGroup> getManagedSubscriptionAdminGroups()
    {
        // Returns the targets of grants named by slot 4, without the rank shortcut used by
        // hasManageSubscriptionsAdminGroupPermission.
        return getAdminGroupsWithPermission(strings[4]);
    }

	/**
	 * Shared by all instances; it defaults to false, so loops run to completion unless some code
	 * sets it.
	 */
	public static boolean stopEarly;

	public List<Object> registerMyEquates()
	{
        // Only the name is passed to the inherited createEquatesList.
        return this.createEquatesList(new Object[]{this.getName()});
	}

	@Override
	public int compareTo(Object other)
	{
        // The cast throws ClassCastException for any other type; ordering is by String.compareTo
        // on names, so it is case-sensitive.
        final StandardAdministrativeGroupImpl that = (StandardAdministrativeGroupImpl)other;

        return this.getName().compareTo(that.getName());
	}

	/**
	 * Nine entries, filled once by the static initializer below and read by index throughout the
	 * class.
	 */
	private static final String[] strings;

	// Each string is stored XOR-masked with a five-value repeating key.
	static
	{
		String[] encoded = { "", "", "", "", "", "", "", "", "" };
		String[] decoded = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			char[] chars = encoded[i].toCharArray();
			int index = 0;
			do
			{
				int key;
				// The key cycles with position modulo 5; for example position 7 gives 7 % 5 = 2,
				// so that character is XORed with 7.
				switch (index % 5)
				{
					case 0: key = 100; break;
					case 1: key = 24; break;
					case 2: key = 7; break;
					case 3: key = 61; break;
					default: key = 96; break;
				}
				chars[index] = (char) (chars[index] ^ key);
				index++;
			}
			while (index < chars.length);
			// Interning lets equal decoded strings share one instance.
			decoded[i] = new String(chars).intern();
		}
		strings = decoded;
	}
}

/*
 * Pairs one target administrative group with one permission, so a grant records a right that an
 * owning group holds over that target. The id and name accessors fall back to 0 or an empty string
 * when either side is unset. The three hasAdminGroupPermission overloads test whether this grant
 * matches a group and a permission given as an object, as a name, or as a whole other grant.
 * registerMyEquates hands the target group and the permission to the superclass's
 * createEquatesList.
 */
package com.mitebex.apex.access;

import com.mitebex.apex.TelviRoObject;

import java.util.List;

public class AdministrativeGroupPermissionGrant extends TelviRoObject {

    private AdministrativeGroup targetAdminGroup;
    private AdministrativeGroupPermission permission;

    /**
     * default constructor
     */
    public AdministrativeGroupPermissionGrant() {
        super();
    }

    /**
     * Chains to the default constructor so superclass setup runs before both fields are assigned.
     */
    public AdministrativeGroupPermissionGrant( AdministrativeGroup targetAdminGroup, AdministrativeGroupPermission permission ) {
        this();
        this.setTargetAdminGroup(targetAdminGroup);
        this.setPermission(permission);
    }

    public AdministrativeGroup getTargetAdminGroup() {
        return targetAdminGroup;
    }

    public Long getTargetRoleId() {
        // An unset target group yields a new Long of 0 instead of null; getPermissionId does the
        // same for an unset permission.
        return ( getTargetAdminGroup() != null ? getTargetAdminGroup().getId() : new Long(0));
    }

    public void setTargetAdminGroup( AdministrativeGroup targetAdminGroup ) {
        this.targetAdminGroup = targetAdminGroup;
    }

    public AdministrativeGroupPermission getPermission() {
        return permission;
    }

    public java.lang.Long getPermissionId() {
        return ( getPermission() != null ? getPermission().getId() : new Long(0));
    }

    public String getPermissionName() {
        return ( getPermission() != null ? getPermission().getName() : "" );
    }

    public void setPermission( AdministrativeGroupPermission permission ) {
        this.permission = permission;
    }

    public boolean hasAdminGroupPermission( AdministrativeGroup adminGroup, AdministrativeGroupPermission permission ) {
        // Only the arguments are checked for null; this grant's own target group and permission
        // are dereferenced directly, so both must be set before calling.
        if (adminGroup == null || permission == null) {
            return false;
        }
        return (this.getTargetAdminGroup().equals(adminGroup) && this.getPermission().equals(permission));
    }

    /**
     * Checks if an administrative group has a permission of type 'permissionName'
     * @param adminGroup An AdministrativeGroup object
     * @param permissionName The desired permission name
     * @return boolean value
     */
    public boolean hasAdminGroupPermission( AdministrativeGroup adminGroup, String permissionName ) {
        if (adminGroup == null || permissionName == null) {
            return false;
        }
        // The permission name is compared exactly and case-sensitively, so a different
        // capitalisation does not match.
        return (this.getTargetAdminGroup().equals(adminGroup) && this.getPermission().getName().equals(permissionName));
    }

    public boolean hasAdminGroupPermission( AdministrativeGroupPermissionGrant permissionGrant ) {
        if (permissionGrant == null) {
            return false;
        }
        // Delegates to equals inherited from the superclass, which registerMyEquates feeds with
        // the target group and permission.
        return this.equals(permissionGrant);
    }

    public List<Object> registerMyEquates() {
        return createEquatesList(new Object[] { getTargetAdminGroup(), getPermission() } );
    }

}

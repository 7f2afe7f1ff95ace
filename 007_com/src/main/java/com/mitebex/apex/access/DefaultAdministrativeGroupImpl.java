/*
 * Models an administrative group that belongs to an organization and answers access questions in
 * two layers. System roles and permissions come from getRoles, while rights over other groups come
 * from the AdministrativeGroupPermissionGrant entries in getPermissionGrants. Rank is weighed
 * first: a super admin outranks company admins and users, a company admin outranks users, and
 * outranking the target short-circuits the named-permission checks to true. Otherwise each
 * single-group check scans the grants for one whose target and permission name match, and each
 * collection overload returns true at the first member that passes. The permission and role names
 * those checks use sit in STRINGS, built once at class load.
 */
package com.mitebex.apex.access;

import com.mitebex.apex.model.location.Organization;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class DefaultAdministrativeGroupImpl
        extends StandardAdministrativeGroupImpl
        implements AdministrativeGroup {

    /**
     * The owning organization; together with the name it is what registerMyEquates supplies for
     * identity.
     */
    private Organization organization;

    // Permission and role names, kept XOR-masked and unmasked at class load
    private static final String[] STRINGS = new String[] {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };

    /**
     * XORs each character with one of five keys picked by its position modulo 5, so index 0 uses
     * 97, index 1 uses 55, index 4 uses 12, and index 5 starts the cycle again at 97. Because XOR
     * is its own inverse, the same keys both mask and unmask. The result is interned so each
     * constant is a single shared instance.
     */
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 55;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 53;
                    break;
                default:
                    key = 12;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public DefaultAdministrativeGroupImpl() {
        super();
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public Collection<Permission> getAllSystemPermissions() {
        // With no roles this returns null rather than an empty set, and hasSystemPermission tests
        // for that null.
        if (getRoles() == null) {
            return null;
        }
        // A HashSet unions the roles' permissions, so a permission held by several roles appears
        // once.
        Collection<Permission> perms = new HashSet<Permission>();
        for (Role role : getRoles()) {
            perms.addAll(role.getPermissions());
        }
        return perms;
    }

    public boolean hasSystemPermission(String permissionName) {
        // The permission set is rebuilt from the roles on each call; names are compared
        // case-sensitively.
        if (getAllSystemPermissions() == null) {
            return false;
        }

        for (Permission perm : getAllSystemPermissions()) {
            if (perm.getName().equals(permissionName)) {
                return true;
            }
        }
        return false;

    }

    public boolean hasSystemRole(String roleName) {
        // Role names are compared exactly, and a null role collection gives false.
        if (getRoles() == null) {
            return false;
        }
        for (Role role : getRoles()) {
            if (role.getName().equals(roleName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The rank checks combine as follows: isUser is true exactly when neither the super admin nor
     * the company admin role is held. A group holding both roles therefore counts as super admin
     * and never as a user.
     */
    public boolean isSuperAdmin() {
        return hasSystemRole(STRINGS[2]);
    }

    public boolean isCompanyAdmin() {
        return hasSystemRole(STRINGS[4]);
    }

    public boolean isUser() {
        return !isSuperAdmin() && !isCompanyAdmin();
    }


    /**
     * removes all permissions that the administrative group has to any other administrative groups and itself
     */
    public void purgePermissionGrants() {
        // Clears the live collection returned by getPermissionGrants, which also removes grants
        // that target this group itself.
        this.getPermissionGrants().clear();
    }

    /**
     * removes all permissions that the administrative group has to any other administrative groups
     */
    public void purgeOtherPermissionGrants() {
        // The iterator's remove drops entries during the scan; removing through the collection
        // inside a for-each loop would risk a ConcurrentModificationException. Grants whose target
        // equals this group are kept.
        for (Iterator<AdministrativeGroupPermissionGrant> iterator = this.getPermissionGrants().iterator(); iterator.hasNext();) {
            AdministrativeGroupPermissionGrant nextAdminGroupPermissionGrant = iterator.next();
            if (!nextAdminGroupPermissionGrant.getTargetAdminGroup().equals(this)) {
                iterator.remove();
            }
        }
    }

    /**
     * removes all permissions that the administrative group has to the specified administrative group
     * @param role the administrative group (target group) which should be removed from permission grants
     */
    public void purgePermissionGrantsForRole(AdministrativeGroup role) {
        // Same iterator pattern as purgeOtherPermissionGrants, but only the grants whose target
        // equals the given group are removed.
        for (Iterator<AdministrativeGroupPermissionGrant> iterator = this.getPermissionGrants().iterator(); iterator.hasNext();) {
            AdministrativeGroupPermissionGrant nextAdminGroupPermissionGrant = iterator.next();
            if (nextAdminGroupPermissionGrant.getTargetAdminGroup().equals(role)) {
                iterator.remove();
            }
        }
    }

    /**
     * gets all the administrative groups that this adminGroup is granted to ( the target admin groups )
     * @return the collection of AdministrativeGroup objects
     */
    public Collection<AdministrativeGroup> getAdministrativeGroups() {
        // Collecting into a HashSet means a target reached by several grants appears once.
        Collection<AdministrativeGroup> roles = new HashSet<AdministrativeGroup>();
        for (AdministrativeGroupPermissionGrant nextAdministrativeGroupPermissionGrant : this.getPermissionGrants()) {
            roles.add(nextAdministrativeGroupPermissionGrant.getTargetAdminGroup());
        }
        return roles;
    }

    /**
     * gets all of the permissions this adminGroup has for the specified targetAdminGroup
     * @param targetAdminGroup The adminGroup (target group) whose permissions need to be retrieved
     * @return the collection permissions the adminGroup has for the target adminGroup
     */
    public Collection<AdministrativeGroupPermission> getPermissionsForTarget(AdministrativeGroup targetAdminGroup) {
        // A null target returns null, while a target with no matching grants returns an empty set.
        if (targetAdminGroup == null) {
            return null;
        }
        Collection<AdministrativeGroupPermission> perms = new HashSet<AdministrativeGroupPermission>();
        for (AdministrativeGroupPermissionGrant nextAdministrativeGroupPermissionGrant : this.getPermissionGrants()) {
            if (nextAdministrativeGroupPermissionGrant.getTargetAdminGroup().equals(targetAdminGroup)) {
                perms.add(nextAdministrativeGroupPermissionGrant.getPermission());
            }
        }
        return perms;
    }

    public boolean hasAdminGroupPermission(AdministrativeGroup directoryGroup, String permissionName) {
        // A group that outranks the target passes at once. Otherwise the grants are scanned for
        // one that targets this group under the given permission name, and false follows only
        // after every grant fails.
        if (this.isOfHigherPermissionThan(directoryGroup)) {
            return true;
        }
        for (AdministrativeGroupPermissionGrant administrativeGroupPermissionGrant : this.getPermissionGrants()) {
            if (administrativeGroupPermissionGrant.hasAdminGroupPermission(directoryGroup, permissionName)) {
                return true;
            } else if (this.isOfHigherPermissionThan(directoryGroup)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAdminGroupPermission(Collection<AdministrativeGroup> directoryGroups, String permissionName) {
        // Both null and empty collections give false; the first group that passes ends the loop.
        if (directoryGroups == null) {
            return false;
        }
        for (AdministrativeGroup currDirGroup : directoryGroups) {
            if (this.hasAdminGroupPermission(currDirGroup, permissionName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a collection of administrative groups for which the administrative group has the specified permission,
     * and the original administrative group is contained in the "adminGroups" collection
     *
     * @param adminGroups The collection of administrative groups which will be iterated and
     * checked against the permission grants of the current adminGroup
     * @param permissionName The name of the permission that is being retrieved
     * @return The collection of administrative groups for which current administrative group has the right permission
     */
    public Collection<AdministrativeGroup> getAdminGroupsWithPermission(Collection<AdministrativeGroup> adminGroups, String permissionName) {
        // A null input gives an empty HashSet. A non-null input gives an ArrayList in the input's
        // iteration order, keeping any duplicates that pass.
        if (adminGroups == null) {
            return new HashSet<AdministrativeGroup>();
        }
        Collection<AdministrativeGroup> returnList = new ArrayList<AdministrativeGroup>();
        for (AdministrativeGroup currAdminGroup : adminGroups) {
            if (this.hasAdminGroupPermission(currAdminGroup, permissionName)) {
                //If the current administrative group has the specified permission grant to the current administrative group
                //from the original administrative group collection, add it to the "return list" collection or retrieved administrative groups
                returnList.add(currAdminGroup);
            }
        }
        return returnList;
    }

    public boolean hasAdminGroupPermission(AdministrativeGroupPermissionGrant permissionGrant) {
        // Rank against the grant's target is checked first; the fallback is contains on the grant
        // list, which matches by the grants' equals.
        boolean has = this.isOfHigherPermissionThan(permissionGrant.getTargetAdminGroup());
        return has || this.getPermissionGrants().contains(permissionGrant);
    }

    public boolean hasAdminGroupPermission(AdministrativeGroup directoryGroup, AdministrativeGroupPermission permission) {
            // Reduces the permission to its name, so a grant holding a different permission object
            // with the same name still counts.
            return this.hasAdminGroupPermission(directoryGroup, permission.getName());
    }

    public boolean hasAdminGroupPermission(Collection<AdministrativeGroup> directoryGroups,
        AdministrativeGroupPermission permission) {
        if (directoryGroups == null) {
            return false;
        }
        for (AdministrativeGroup currDirGroup : directoryGroups) {
            if (this.hasAdminGroupPermission(currDirGroup, permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * This method and the view, edit, delete and subscription methods below share one pattern. The
     * single-group form checks rank, then one fixed name from STRINGS. The collection form returns
     * true for the first group that passes, and false for null or empty input.
     */
    public boolean hasUseAdminGroupPermission(AdministrativeGroup directoryGroup) {
        if (this.isOfHigherPermissionThan(directoryGroup)) {
            return true;
        } else {
            return this.hasAdminGroupPermission(directoryGroup, STRINGS[1]);
        }
    }

    public boolean hasUseAdminGroupPermission(Collection<AdministrativeGroup> directoryGroups) {
        if (directoryGroups == null) {
            return false;
        }
        for (AdministrativeGroup currDirGroup : directoryGroups) {
            if (this.hasUseAdminGroupPermission(currDirGroup)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasViewAdminGroupPermission(AdministrativeGroup directoryGroup) {
        if (this.isOfHigherPermissionThan(directoryGroup)) {
            return true;
        } else {
            return this.hasAdminGroupPermission(directoryGroup, STRINGS[5]);
        }
    }

    public boolean hasViewAdminGroupPermission(Collection<AdministrativeGroup> directoryGroups) {
        if (directoryGroups == null) {
            return false;
        }
        for (AdministrativeGroup currDirGroup : directoryGroups) {
            if (this.hasViewAdminGroupPermission(currDirGroup)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasEditAdminGroupPermission(AdministrativeGroup directoryGroup) {
        if (this.isOfHigherPermissionThan(directoryGroup)) {
            return true;
        } else {
            return this.hasAdminGroupPermission(directoryGroup, STRINGS[0]);
        }
    }

    public boolean hasEditAdminGroupPermission(Collection<AdministrativeGroup> directoryGroups) {
        if (directoryGroups == null) {
            return false;
        }
        for (AdministrativeGroup currDirGroup : directoryGroups) {
            if (this.hasEditAdminGroupPermission(currDirGroup)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasDeleteAdminGroupPermission(AdministrativeGroup directoryGroup) {
        if (this.isOfHigherPermissionThan(directoryGroup)) {
            return true;
        } else {
            return this.hasAdminGroupPermission(directoryGroup, STRINGS[6]);
        }
    }

    public boolean hasDeleteAdminGroupPermission(Collection<AdministrativeGroup> directoryGroups) {
        if (directoryGroups == null) {
            return false;
        }
        for (AdministrativeGroup currDirGroup : directoryGroups) {
            if (this.hasDeleteAdminGroupPermission(currDirGroup)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same name that getManagedSubscriptionAdminGroups collects, so any group that method
     * lists passes this check through its grant.
     */
    public boolean hasManageSubscriptionsAdminGroupPermission(AdministrativeGroup directoryGroup) {
        if (this.isOfHigherPermissionThan(directoryGroup)) {
            return true;
        } else {
            return this.hasAdminGroupPermission(directoryGroup, STRINGS[3]);
        }
    }

    public boolean hasManageSubscriptionsAdminGroupPermission(Collection<AdministrativeGroup> directoryGroups) {
        if (directoryGroups == null) {
            return false;
        }
        for (AdministrativeGroup currDirGroup : directoryGroups) {
            if (this.hasManageSubscriptionsAdminGroupPermission(currDirGroup)) {
                return true;
            }
        }
        return false;
    }

    public boolean isOfHigherPermissionThan(AdministrativeGroup adminGroup) {
        // Worked cases: a super admin against a company admin or a user gives true, and a company
        // admin against a user gives true. Equal ranks, and a user against anything, give false.
        // The argument is only dereferenced when this group is a super admin or a company admin,
        // and then it must be non-null.
        return ((this.isSuperAdmin() && (adminGroup.isCompanyAdmin() || adminGroup.isUser())) || (this.isCompanyAdmin() && adminGroup.isUser()));
    }

    public boolean isNew() {
        return getId() == 0;
    }

    public Collection<AdministrativeGroup> getAdminGroupsWithPermission(String permissionName) {
        // Unlike the two-argument overload, this ignores rank and reads only explicit grants. It
        // matches by getPermissionName, which is empty for a grant with no permission.
        Collection<AdministrativeGroup> adminGroups = new HashSet<AdministrativeGroup>();

        for (AdministrativeGroupPermissionGrant nextAdministrativeGroupPermissionGrant : this.getPermissionGrants()) {
            if (nextAdministrativeGroupPermissionGrant.getPermissionName().equals(permissionName)) {
                adminGroups.add(nextAdministrativeGroupPermissionGrant.getTargetAdminGroup());
            }
        }

        return adminGroups;
    }

    public Collection<AdministrativeGroup> getManagedSubscriptionAdminGroups() {
        // Because rank is not consulted, outranked groups without an explicit grant are not listed
        // here.
        return this.getAdminGroupsWithPermission(STRINGS[3]);
    }

    public List<Object> registerMyEquates() {
        // Identity rests on the name and organization only; grants and roles play no part.
        return this.createEquatesList(new Object[] { getName(), getOrganization() });
    }

    public int compareTo(Object o) {
        // The argument must be a DefaultAdministrativeGroupImpl. Names are compared ignoring case,
        // so "Admins" and "admins" sort as equal.
        DefaultAdministrativeGroupImpl castedObj = (DefaultAdministrativeGroupImpl) o;
        return this.getName().compareToIgnoreCase(castedObj.getName());
    }
}

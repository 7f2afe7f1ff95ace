package com.mitebex.apex.access;

import com.mitebex.apex.model.location.Organization;
import java.util.Collection;

public interface AdministrativeGroup {
    String getName();
    void setName(String name);
    String getDescription();
    void setDescription(String description);
    boolean isLicensed();
    boolean isLicensedBy(Collection<Integer> qualifyingLicenses);
    Organization getOrganization();
    void setOrganization(Organization organization);
    Collection<Role> getRoles();
    void setRoles(Collection<Role> roles);
    boolean hasRole(Role role);
    void addRole(Role role);
    Collection<Permission> getAllSystemPermissions();
    boolean hasSystemPermission(String permissionName);
    boolean hasSystemRole(String roleName);
    boolean isSuperAdmin();
    boolean isCompanyAdmin();
    boolean isUser();
    Collection<AdministrativeGroupPermissionGrant> getPermissionGrants();
    void setPermissionGrants(Collection<AdministrativeGroupPermissionGrant> permissionGrants);
    void addPermissionGrant(AdministrativeGroupPermissionGrant grant);
    void removePermissionGrant(AdministrativeGroupPermissionGrant grant);
    void purgePermissionGrants();
    void purgeOtherPermissionGrants();
    void purgePermissionGrantsForRole(AdministrativeGroup role);
    Collection<AdministrativeGroup> getAdministrativeGroups();
    boolean hasAdminGroupPermission(AdministrativeGroup directoryGroup, String permissionName);
    Collection<AdministrativeGroup> getAdminGroupsWithPermission(Collection<AdministrativeGroup> adminGroups, String permissionName);
    boolean hasAdminGroupPermission(AdministrativeGroupPermissionGrant permissionGrant);
    boolean hasUseAdminGroupPermission(AdministrativeGroup directoryGroup);
    boolean hasViewAdminGroupPermission(AdministrativeGroup directoryGroup);
    boolean hasEditAdminGroupPermission(AdministrativeGroup directoryGroup);
    boolean hasDeleteAdminGroupPermission(AdministrativeGroup directoryGroup);
    boolean hasManageSubscriptionsAdminGroupPermission(AdministrativeGroup directoryGroup);
    boolean isOfHigherPermissionThan(AdministrativeGroup adminGroup);
    boolean isNew();
    Collection<AdministrativeGroup> getAdminGroupsWithPermission(String permissionName);
    Collection<AdministrativeGroup> getManagedSubscriptionAdminGroups();
    int compareTo(Object o);
    long getId();
    void setId(long id);
}

/*
 * Declares permission lookups by id, for all permissions, filtered, per role and per person, plus
 * a Boolean check of one named permission for a person, and a save.
 */
package com.mitebex.apex.dao;

import com.mitebex.apex.access.Permission;
import java.util.List;

public interface PermissionDAO {

    Permission getPermission(long permissionId);

    List<Permission> getPermissions();

    List<Permission> getPermissionsForRole(long agId);

    List<Permission> getPermissionsForPerson(long personId);

    Boolean hasPermissionsForPerson(long personId, String permissionName);

    List<Permission> getFilteredPermissions();

    void saveOrUpdate(Permission permission);
}

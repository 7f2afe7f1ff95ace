/*
 * Reports the admin counts, the company admin role name, and which administrative groups exist or
 * a given person may assign.
 */
package com.mitebex.apex.services.userimport;

import com.mitebex.apex.model.Person;
import java.util.Set;

public interface ImportRoleDAO {

    int getSuperAdminCount();

    int getCompanyAdminCount();

    String getCompanyAdminRoleName();

    Set<String> getAdministrativeGroups();

    Set<String> getAdministrativeGroupsUserCanAssign(Person person);
}

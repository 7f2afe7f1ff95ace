/*
 * A role bound to one organization, which can be read and replaced.
 */
package com.mitebex.apex.access;

import com.mitebex.apex.model.location.Organization;

import com.mitebex.apex.access.Role;

public interface OrgRole extends Role {
    void setOrganization(Organization organization);
    Organization getOrganization();
}

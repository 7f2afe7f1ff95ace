/*
 * Accessors for a named constant of an organization: its name, value, description and owning
 * Organization; the id can only be read here.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.model.location.Organization;

public interface CompanyConstant {
    String getName();
    void setName(String name);
    String getValue();
    void setValue(String value);
    String getDescription();
    void setDescription(String description);
    Organization getOrganization();
    void setOrganization(Organization organization);
    long getId();
}

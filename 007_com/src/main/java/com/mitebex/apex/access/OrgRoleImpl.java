/*
 * Represents a role copied into a specific organization, carrying its own name, description,
 * permission set and license tie-in id taken from a base role. Identity and ordering both use the
 * organization's name and status together with the role name.
 */
package com.mitebex.apex.access;

import com.mitebex.apex.model.location.Organization;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class OrgRoleImpl extends RoleImpl implements OrgRole {

    private Organization organization;

    public OrgRoleImpl() {
        super();
    }

    /**
     * The base role's permissions are copied into a new HashSet, so changing this role's set
     * leaves the base role's set untouched, though the Permission objects are shared; baseRole
     * must be non-null.
     */
    public OrgRoleImpl(Organization org, Role baseRole) {
        super();
        setOrganization(org);
        setName(baseRole.getName());
        setDescription(baseRole.getDescription());
        Collection<Permission> permissions = baseRole.getPermissions();
        this.setPermissions(new HashSet<Permission>(permissions));
        setLicenseTieInId(baseRole.getLicenseTieInId());
    }

    public boolean isNew() {
        return (getId() == 0);
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public List<Object> registerMyEquates() {
        // The organization must be set before this is called, since its name and status are read
        // directly.
        return this.createEquatesList(new Object[] { getName(), getOrganization().getName(), getOrganization().getStatus() });
    }

    /**
     * first compare the organization names, then the organization statuses and then role names
     */
    public int compareTo(Object o) {
        OrgRoleImpl castedObj = (OrgRoleImpl) o;
        // Organization names compare case-sensitively, but role names ignore case. For example,
        // roles in organizations "A" and "B" sort by organization name alone, while with equal
        // organization name and status, "editor" and "Editor" compare as 0.
        int comp = this.getOrganization().getName().compareTo(castedObj.getOrganization().getName());
        if (comp == 0) {
            comp = this.getOrganization().getStatus().compareTo(castedObj.getOrganization().getStatus());
        }
        if (comp == 0) {
            comp = this.getName().compareToIgnoreCase(castedObj.getName());
        }
        return comp;
    }

    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

}

package com.mitebex.apex.model;

import com.mitebex.apex.model.location.OrgLDAPDomain;

public interface LDAPCredential extends WebCredential {
    /**
     * Gets the OrgLDAPDomain that this user uses.
     *
     * @return The OrgLDAPDomain that this user uses.
     */
    public OrgLDAPDomain getOrgLDAPDomain();

    /**
     * Sets the OrgLDAPDomain that this user uses.
     *
     * @param orgLDAPDomain The OrgLDAPDomain that this user uses.
     */
    public void setOrgLDAPDomain(OrgLDAPDomain orgLDAPDomain);
}

/*
 * An LDAP-type web credential that adds an OrgLDAPDomain reference to what WebCredentialImpl
 * holds.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.model.location.OrgLDAPDomain;

public class LDAPCredentialImpl extends WebCredentialImpl implements LDAPCredential {
    private OrgLDAPDomain orgLDAPDomain;

    public LDAPCredentialImpl() {
    }

    public LDAPCredentialImpl(Person user) {
        super(user);
    }

    public LDAPCredentialImpl(WebCredential other) {
        super(other);
    }

    /**
     * Returns the LDAP constant on every call instead of a stored type.
     */
    public CredentialType getType() {
        return CredentialType.LDAP;
    }

    public OrgLDAPDomain getOrgLDAPDomain() {
        return orgLDAPDomain;
    }

    public void setOrgLDAPDomain(OrgLDAPDomain orgLDAPDomain) {
        this.orgLDAPDomain = orgLDAPDomain;
    }
}

/*
 * Credential whose type is pinned to SSO. Each constructor runs the parent constructor and then
 * sets the type, and getType returns SSO without reading the stored value.
 */
package com.mitebex.apex.model;

/**
 * Web credential whose type is always {@link CredentialType#SSO}.
 */
public class SSOCredentialImpl extends WebCredentialImpl implements SSOCredential {
    
    /**
     * Default constructor
     */
    public SSOCredentialImpl() {
        super();
        setType(CredentialType.SSO);
    }
    
    public SSOCredentialImpl(Person person) {
        super(person);
        setType(CredentialType.SSO);
    }

    public SSOCredentialImpl(WebCredential wc) {
        super(wc);
        setType(CredentialType.SSO);
    }
    
    public CredentialType getType() {
        return CredentialType.SSO;
    }
}

/*
 * Three ways a web login is checked, with a constant collection listing the kinds valid for web
 * logins.
 */
package com.mitebex.apex.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * How a web login is checked: against the stored password, against LDAP, or by single sign-on.
 * Stored by name.
 */
public enum CredentialType {
    NATIVE,
    LDAP,
    SSO;

    /**
     * The types a person's web login may have.
     */
    public static final Collection<CredentialType> WEB_CREDENTIALS;

    static {
        // Built after the constants exist; holding all three means isWebCredential returns true
        // for every constant, and a new constant would return false unless added here.
        Collection<CredentialType> types = new ArrayList<CredentialType>();
        types.add(NATIVE);
        types.add(LDAP);
        types.add(SSO);
        // Wrapped unmodifiable so callers cannot add or remove kinds.
        WEB_CREDENTIALS = Collections.unmodifiableCollection(types);
    }

    public String getName() {
        return name();
    }

    public boolean isWebCredential() {
        return WEB_CREDENTIALS.contains(this);
    }
}

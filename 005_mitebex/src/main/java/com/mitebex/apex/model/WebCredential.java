package com.mitebex.apex.model;

/**
 * A web login credential: a name, its lower-case form, the stored credential and the credential
 * type.
 */
public interface WebCredential extends Credential {
    String getName();

    void setName(String name);

    String getNameLower();

    void setNameLower(String nameLower);

    String getCredential();

    void setCredential(String credential);

    /**
     * isNative, isLDAP and isSSO report which of these CredentialType values getType() returns.
     */
    CredentialType getType();

    void setType(CredentialType type);

    boolean isNative();

    boolean isLDAP();

    boolean isSSO();
}

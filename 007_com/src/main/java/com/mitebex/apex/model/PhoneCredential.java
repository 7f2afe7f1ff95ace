/*
 * Credential with a name and a credential value, both read and set as plain strings.
 */
package com.mitebex.apex.model;

public interface PhoneCredential extends Credential {
    void setName(String name);
    void setCredential(String credential);
    String getName();
    String getCredential();
}

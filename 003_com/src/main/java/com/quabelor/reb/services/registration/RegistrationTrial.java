/*
 * Links an Organization to its trial registration id and the telephony sub-account credentials. It
 * is a serializable bean filled through setters after the no-argument constructor.
 */
package com.quabelor.reb.services.registration;

import com.mitebex.apex.model.location.Organization;

import java.io.Serializable;

/**
 * The trial registration of an organization and the telephony sub-account (id and token) made for
 * it.
 */
public class RegistrationTrial implements Serializable {

    private static final long serialVersionUID = -2114826880520451178L;

    /**
     * Primitive long, so a trial that has not been given an id reads 0 rather than null.
     */
    private long id;
    private Organization organization;
    private String subAccountSid;
    /**
     * Paired with subAccountSid. Both are plain Strings, and their setters check nothing.
     */
    private String subAccountToken;

    public RegistrationTrial() {
        super();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Organization getOrganization() {
        return organization;
    }

    public void setOrganization(Organization organization) {
        this.organization = organization;
    }

    public String getSubAccountSid() {
        return subAccountSid;
    }

    public void setSubAccountSid(String subAccountSid) {
        this.subAccountSid = subAccountSid;
    }

    public String getSubAccountToken() {
        return subAccountToken;
    }

    public void setSubAccountToken(String subAccountToken) {
        this.subAccountToken = subAccountToken;
    }
}

/*
 * Base for web login credentials that keeps a name, a separately stored lower-case name and a
 * credential string, and marks the object modified whenever one of them is set. The credential
 * type is not stored: setType ignores its argument, and the isNative, isLDAP and isSSO checks
 * compare whatever getType returns. Two credentials count as equal when their name and type match.
 * The copy constructor reads another credential through its getters and stores the values via the
 * setters.
 */
package com.mitebex.apex.model;

import java.util.List;

public abstract class WebCredentialImpl extends CredentialImpl implements WebCredential, AuditableModelObject {

    private String name;
    private String nameLower;
    private String credential;
    private Long webUpdated;

    public WebCredentialImpl() {
    }

    public WebCredentialImpl(final Person person) {
        super(person);
    }

    /**
     * A null source leaves every field unset; the type is not copied, and webUpdated is not copied
     * either.
     */
    public WebCredentialImpl(final WebCredential sourceWebCredential) {
        if (sourceWebCredential != null) {
            this.setName(sourceWebCredential.getName());
            this.setNameLower(sourceWebCredential.getNameLower());
            this.setCredential(sourceWebCredential.getCredential());
            this.setLastChangeTime(sourceWebCredential.getLastChangeTime());
            this.setPerson(sourceWebCredential.getPerson());
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mitebex.apex.model.WebCredential#getName()
     */
    @Override
    public String getName() {
        return name;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mitebex.apex.model.WebCredential#setName(java.lang.String)
     */
    @Override
    public void setName(final String name) {
        checkLength("Name", name, null, 100);
        this.name = name;
        // Only the name changes here; nameLower is not derived from it and must be set separately.
        this.setModified(true);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mitebex.apex.model.WebCredential#getNameLower()
     */
    @Override
    public String getNameLower() {
        return nameLower;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mitebex.apex.model.WebCredential#setNameLower(java.lang.String)
     */
    @Override
    public void setNameLower(final String nameLower) {
        this.nameLower = nameLower;
        this.setModified(true);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mitebex.apex.model.WebCredential#getCredential()
     */
    @Override
    public String getCredential() {
        return credential;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mitebex.apex.model.WebCredential#setCredential (java.lang.String)
     */
    @Override
    public void setCredential(final String credential) {
        this.credential = credential;
        this.setModified(true);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.mitebex.apex.model.WebCredential#setType(com.mitebex.apex.model.CredentialType)
     */
    @Override
    public void setType(final CredentialType type) {
        // This is fixed for this implementation
    }

    /**
     * @see com.mitebex.apex.model.WebCredential#isNative()
     */
    @Override
    public boolean isNative() {
        // The result depends entirely on getType; a null type would fail here rather than return
        // false.
        return this.getType().equals(CredentialType.NATIVE);
    }

    /**
     * @see com.mitebex.apex.model.WebCredential#isLDAP()
     */
    @Override
    public boolean isLDAP() {
        return this.getType().equals(CredentialType.LDAP);
    }

    /**
     * @see com.mitebex.apex.model.WebCredential#isSSO()
     */
    @Override
    public boolean isSSO() {
        return this.getType().equals(CredentialType.SSO);
    }

    /**
     * Returns the property objects that define equality.
     */
    @Override
    public List<Object> registerMyEquates() {
        // Equality is by name and type, not identity.
        return this.createEquatesList(getName(), getType());
    }

    /**
     * Unlike the other properties, setting webUpdated does not mark the object modified.
     */
    @Override
    public Long getWebUpdated() {
        return webUpdated;
    }

    @Override
    public void setWebUpdated(final Long webUpdated) {
        this.webUpdated = webUpdated;
    }

}

package com.mitebex.apex.model;

import java.util.List;

/**
 * The implementation of the WebCredentialModel
 *
 * @see WebCredential
 */
public abstract class WebCredentialImpl extends CredentialImpl implements WebCredential,
        AuditableModelObject {

    private static final long serialVersionUID = -5400604269754039720L;

    /**
     * The name for this credential.
     */
    private String name;

    /**
     * This is the name for this credential, all lower case
     */
    private String nameLower;

    /**
     * This is the authentication details.
     */
    private String credential;

    private Long webUpdated;

    private static final String FIELD_LABEL = decode("", new int[] {46, 123, 78, 48, 54});

    // Reverses the XOR masking of the string constants.
    private static String decode(final String encoded, final int[] key) {
        final char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            chars[index] = (char) (chars[index] ^ key[index % key.length]);
        }
        return new String(chars).intern();
    }

    /**
     * Default constructor
     */
    public WebCredentialImpl() {
    }

    /**
     * Creates a credential for the given person.
     *
     * @param person The person to add this WebCredentialModel to
     */
    public WebCredentialImpl(final Person person) {
        super(person);
    }

    /**
     * This constructor is used to copy the given WebCredentialModel object
     *
     * @param cred The credential to copy
     */
    public WebCredentialImpl(final WebCredential cred) {
        if (cred != null) {
            setName(cred.getName());
            setNameLower(cred.getNameLower());
            setCredential(cred.getCredential());
            setLastChangeTime(cred.getLastChangeTime());
            setPerson(cred.getPerson());
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setName(final String name) {
        checkLength(FIELD_LABEL, name, null, 100);
        this.name = name;
        setModified(true);
    }

    @Override
    public String getNameLower() {
        return nameLower;
    }

    @Override
    public void setNameLower(final String nameLower) {
        this.nameLower = nameLower;
        setModified(true);
    }

    @Override
    public String getCredential() {
        return credential;
    }

    @Override
    public void setCredential(final String credential) {
        this.credential = credential;
        setModified(true);
    }

    @Override
    public void setType(final CredentialType type) {
        // Ignored.
    }

    @Override
    public boolean isNative() {
        return (getType().equals(CredentialType.NATIVE));
    }

    @Override
    public boolean isLDAP() {
        return (getType().equals(CredentialType.LDAP));
    }

    @Override
    public boolean isSSO() {
        return (getType().equals(CredentialType.SSO));
    }

    @Override
    public List<Object> registerMyEquates() {
        return createEquatesList(new Object[] {
                getName(), getType()
        });
    }

    @Override
    public Long getWebUpdated() {
        return webUpdated;
    }

    @Override
    public void setWebUpdated(final Long webUpdated) {
        this.webUpdated = webUpdated;
    }
}

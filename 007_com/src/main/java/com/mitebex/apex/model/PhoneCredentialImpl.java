/*
 * Keeps a person's phone login name and phone credential, and marks itself modified on every
 * change. A name is checked for length, at most 30, and against a pattern before being kept. A
 * credential of at most 10 characters that matches a second pattern is encrypted with this
 * object's salt, and a salt is created and saved the first time one is needed. Any other
 * credential is stored as given.
 */
package com.mitebex.apex.model;

import com.mitebex.foundation.utility.StringUtility;

public class PhoneCredentialImpl extends CredentialImpl implements PhoneCredential, AuditableModelObject {

    private String name;

    private String credential;

    /** The time the web UI retrieved this object. */
    private Long webUpdated;

    /** The field name and the validation patterns, stored obfuscated. */
    private static final String[] CONSTANTS;

    static {
        String[] localStrings = new String[3];
        String[] encodedStrings = { "", "", "" };
        // Each of the three entries is decoded separately with the same key cycle, and CONSTANTS
        // is assigned only after all of them are done.
        for (int entry = 0; entry < localStrings.length; entry++) {
            char[] arrayOfChar = encodedStrings[entry].toCharArray();
            int index = 0;
            // XOR-decode the literal with a repeating five-value key
            do {
                int key;
                switch (index % 5) {
                case 0:
                    key = 45;
                    break;

                case 1:
                    key = 54;
                    break;

                case 2:
                    key = 69;
                    break;

                case 3:
                    key = 124;
                    break;

                default:
                    key = 101;
                    break;
                }
                arrayOfChar[index] = ((char) (arrayOfChar[index] ^ key));
                index++;
            } while (index < arrayOfChar.length);
            localStrings[entry] = new String(arrayOfChar).intern();
        }
        CONSTANTS = localStrings;
    }

    public PhoneCredentialImpl() {
        super();
    }

    /**
     * @param person
     */
    public PhoneCredentialImpl(Person person) {
        super(person);
    }

    /**
     * @param phoneCredentialToCopy
     */
    public PhoneCredentialImpl(PhoneCredential phoneCredentialToCopy) {
        // The salt is copied before the credential, so setCredential finds a salt and does not
        // generate a new one. A stored value passed back in that fails the length or pattern test
        // is kept unchanged. A null source leaves every field unset.
        if (phoneCredentialToCopy != null) {
            setSaltBytes(phoneCredentialToCopy.getSaltBytes());
            setName(phoneCredentialToCopy.getName());
            setCredential(phoneCredentialToCopy.getCredential());
        }
    }

    /**
     * @return the name
     */
    @Override
    public String getName() {
        return name;
    }

    /**
     * @param name the name to set
     */
    @Override
    public void setName( String name ) {
        // CONSTANTS[0] names the field in both checks and CONSTANTS[1] is the pattern the name
        // must match; the limit of 30 is checked first.
        checkLength(CONSTANTS[0], name, null, 30);
        checkRegex(CONSTANTS[0], name, CONSTANTS[1]);
        this.name = name;
        // The object is marked modified even when the new value equals the old one, so the copy
        // constructor also leaves the copy marked modified.
        setModified(true);
    }

    /**
     * @return the credential
     */
    @Override
    public String getCredential() {
        return credential;
    }

    /**
     * @param credential the credential to set
     */
    @Override
    public void setCredential( String credential ) {
        // A null credential, one longer than 10 characters or one not matching CONSTANTS[2] takes
        // the else branch and is stored unchanged.
        if (credential != null && credential.length() <= 10 && credential.matches(CONSTANTS[2])) {
            byte[] salt = getSaltBytes();
            // The first encryption creates the salt and keeps it, so later credentials on this
            // object reuse the same salt.
            if (salt == null) {
                salt = StringUtility.generateSaltBytes();
                setSaltBytes(salt);
            }
            this.credential = StringUtility.encrypt(credential, salt);
            setModified(true);
        } else {
            this.credential = credential;
            setModified(true);
        }
    }

    /**
     * @return the webUpdated
     */
    @Override
    public Long getWebUpdated() {
        return webUpdated;
    }

    /**
     * @param webUpdated the webUpdated to set
     */
    @Override
    public void setWebUpdated(final Long webUpdated) {
        this.webUpdated = webUpdated;
    }

}

package com.mitebex.apex.model;

import com.mitebex.foundation.utility.StringUtility;

/**
 * Class which defines the phone credentials to be used for login from phone. this is a specific case due to
 * phones only having Numeric credentials.
 *
 */
public class PhoneCredentialImpl extends CredentialImpl
                                             implements PhoneCredential, AuditableModelObject {

	private String name;

	private String credential;
	
	/**
	 * The time of the last web update for the credential.
	 */
	private Long webUpdated;
	
	/**
	 * Constructor for a object for phone credential.
	 */
	public PhoneCredentialImpl() {
		super();
	}

	/**
	 * Constructor for a object for phone credential
	 * @param person the person creating this object
	 */
	public PhoneCredentialImpl(Person person) {
		super(person);
	}

	/**
	 * Copy Constructor
	 * @param sourcePhoneCredential source PhoneCredential
	 */
	public PhoneCredentialImpl (PhoneCredential sourcePhoneCredential){
		// A null source leaves name and credential unset instead of failing. Only the salt, name
		// and credential are copied, so webUpdated stays null.
		if (sourcePhoneCredential != null) {
			setSaltBytes(sourcePhoneCredential.getSaltBytes());
			setName(sourcePhoneCredential.getName());
			setCredential(sourcePhoneCredential.getCredential());			
		}
	}

	/**
	 * @return the name of the phone credential
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * The name must be all digits to suit phone keypad entry; an empty string passes the pattern.
	 * The length check is run with a limit of 30.
	 */
	@Override
	public void setName(final String name) {
		checkLength("Name", name, null, 30);
		checkRegex("Name", name, "[0-9]*");
		this.name = name;
		setModified(true);
	}

	@Override
	public String getCredential() {
		return credential;
	}

	/**
	 * Stores the credential, encrypting it first when it is a short numeric one.
	 */
	@Override
	public void setCredential(final String credential) {
		// A clear phone PIN is one to ten digits. For example, "1234" is encrypted, while an
		// eleven-digit or non-numeric value is stored unchanged.
		if (credential == null || credential.length() > 10 || !credential.matches("[0-9]+")) {
			// if this is an encrypted one, don't do the length check
			this.credential = credential;
			setModified(true);
		} else {
			byte[] saltBytes = getSaltBytes();
			// A salt is generated only when none is stored, so later credentials set on this
			// object reuse the same salt.
			if (saltBytes == null) {
				saltBytes = StringUtility.generateSaltBytes();
				setSaltBytes(saltBytes);
			}
			String ecryptedCred = StringUtility.encrypt(credential, saltBytes);
			this.credential = ecryptedCred;
			setModified(true);
		}
	}

	@Override
	public Long getWebUpdated() {
		return webUpdated;
	}

	@Override
	public void setWebUpdated(Long webUpdated) {
		// Unlike the other setters, this one does not mark the credential as modified.
		this.webUpdated = webUpdated;
	}
}

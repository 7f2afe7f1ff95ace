/*
 * Common contract for a person's credentials: id, owning person, last change time, salt and a
 * modified flag that callers read with isModified and reset with clearModified once a change is
 * handled.
 */
package com.mitebex.apex.model;

import java.util.Date;

/**
 * A credential of a person (web login or phone PIN): what all kinds of credential have in common.
 * The credential value itself is stored encrypted with the salt of the credential.
 */
public interface Credential
{
	long getId();

	void setId(long id);

	Person getPerson();

	void setPerson(Person person);

	/**
	 * @return the time the credential value was last changed
	 */
	Date getLastChangeTime();

	void setLastChangeTime(Date lastChangeTime);

	byte[] getSaltBytes();

	void setSaltBytes(byte[] saltBytes);

	/** The salt of this credential; the same value as getSaltBytes. */
	default byte[] getCredentialSalt() {
		// Alias over the salt accessors: an implementer needs only getSaltBytes and setSaltBytes,
		// and both pairs of names reach the same array.
		return getSaltBytes();
	}

	/** Sets the salt of this credential; the same as setSaltBytes. */
	default void setCredentialSalt(byte[] credentialSalt) {
		setSaltBytes(credentialSalt);
	}

	/**
	 * @return true if the credential has been changed since it was loaded or since
	 *         {@link #clearModified()} was last called
	 */
	boolean isModified();

	void clearModified();
}

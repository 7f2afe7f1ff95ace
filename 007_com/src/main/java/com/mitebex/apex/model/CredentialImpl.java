/*
 * Abstract base holding the state every credential shares; subclasses add the credential value and
 * raise the modified flag.
 */
package com.mitebex.apex.model;

import java.util.Date;

/**
 * Base of the credential implementations: the owning person, the salt, the time of the last
 * change and a flag telling whether the credential was changed since it was loaded.
 */
public abstract class CredentialImpl extends TelviRoModelObject implements Credential
{
	private Person person;

	private Date lastChangeTime;

	/**
	 * Stored by reference: setSaltBytes keeps the caller's array and getSaltBytes hands it out, so
	 * changes to that array show through both.
	 */
	private byte[] saltBytes;

	/** Not persisted: set by the setters of the subclasses, cleared once the change is handled. */
	private transient boolean modified;

	public CredentialImpl()
	{
		super();
	}

	public CredentialImpl(Person person)
	{
		this();
		this.person = person;
	}

	@Override
	public Person getPerson()
	{
		return this.person;
	}

	@Override
	public void setPerson(Person person)
	{
		this.person = person;
	}

	@Override
	public Date getLastChangeTime()
	{
		return this.lastChangeTime;
	}

	@Override
	public void setLastChangeTime(Date lastChangeTime)
	{
		this.lastChangeTime = lastChangeTime;
	}

	@Override
	public byte[] getSaltBytes()
	{
		return this.saltBytes;
	}

	@Override
	public void setSaltBytes(byte[] saltBytes)
	{
		this.saltBytes = saltBytes;
	}

	@Override
	public boolean isModified()
	{
		return this.modified;
	}

	/**
	 * Public on the class only; code holding just the Credential interface can clear the flag but
	 * not raise it.
	 */
	public void setModified(boolean modified)
	{
		this.modified = modified;
	}

	@Override
	public void clearModified()
	{
		this.modified = false;
	}
}

/*
 * Holds a named web credential for a person: the display name, a separately stored lower-case
 * name, the credential string and a web-update stamp. Each content setter flags the object as
 * modified, and the credential type comes from the superclass.
 */
package com.mitebex.apex.model;

import java.util.List;

public abstract class WebCredentialImpl extends CredentialImpl
			implements WebCredential, AuditableModelObject
{
	private String name;
	
	private String nameLower;
	
	private String credential;
	
	private Long webUpdated;
	
	public WebCredentialImpl()
	{
	}
	
	public WebCredentialImpl(Person person)
	{
		super(person);
	}
	
	/**
	 * Copies name, lower-case name, credential, last change time and person through the setters,
	 * so the copy starts out modified; webUpdated is not copied, and a null source gives an empty
	 * object.
	 */
	public WebCredentialImpl(WebCredential copyOf)
	{
		if (copyOf != null)
		{
			this.setName(copyOf.getName());
			this.setNameLower(copyOf.getNameLower());
			this.setCredential(copyOf.getCredential());
			this.setLastChangeTime(copyOf.getLastChangeTime());
			this.setPerson(copyOf.getPerson());
		}
	}
	
	@Override
	public String getName()
	{
		return this.name;
	}

	@Override
	public void setName(String name)
	{
		// The length check runs before the assignment, with an upper bound of 100 characters.
		this.checkLength(fieldName, name, null, 100);
		this.name = name;
		this.setModified(true);
	}

	@Override
	public String getNameLower()
	{
		return nameLower;
	}
	
	/**
	 * Nothing here derives this from name, so callers must keep the two in step.
	 */
	@Override
	public void setNameLower(String nameLower)
	{
		this.nameLower = nameLower;
		this.setModified(true);
	}
	
	@Override
	public String getCredential()
	{
		return this.credential;
	}

	@Override
	public void setCredential(String credential)
	{
		this.credential = credential;
		this.setModified(true);
	}

	@Override
	public void setType(CredentialType type)
	{
	}
	
	@Override
	public boolean isNative()
	{
		// getType() is dereferenced, so a null type throws NullPointerException.
		return getType().equals(CredentialType.NATIVE);
	}

	@Override
	public boolean isLDAP()
	{
		return getType().equals(CredentialType.LDAP);
	}

	@Override
	public boolean isSSO()
	{
		return getType().equals(CredentialType.SSO);
	}

	@Override
	public List<Object> registerMyEquates()
	{
		return this.createEquatesList(this.getName(), this.getType());
	}

	@Override
	public Long getWebUpdated()
	{
		return this.webUpdated;
	}

	@Override
	public void setWebUpdated(Long webUpdated)
	{
		this.webUpdated = webUpdated;
	}
	
	private static final String fieldName = "";
}

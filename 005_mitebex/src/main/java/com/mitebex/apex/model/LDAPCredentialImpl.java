/*
 * A web credential linked to an organization's LDAP settings, built through WebCredentialImpl's
 * constructors and set apart by reporting the LDAP type.
 */
package com.mitebex.apex.model;

import com.mitebex.apex.model.location.OrgLDAP;

public class LDAPCredentialImpl extends WebCredentialImpl implements LDAPCredential 
{
	private OrgLDAP orgLDAP;
	
	public LDAPCredentialImpl()
	{
		super();
	}
	
	public LDAPCredentialImpl(Person person)
	{
		super(person);
	}
	
	public LDAPCredentialImpl(WebCredential copyCredential)
	{
		super(copyCredential);
	}
	
	/**
	 * Fixed for this subclass, so callers can tell LDAP credentials apart through the shared type.
	 */
	@Override
	public CredentialType getType()
	{
		return CredentialType.LDAP;
	}

	public OrgLDAP getOrgLDAP() 
	{
		return orgLDAP;
	}

	public void setOrgLDAP(OrgLDAP orgLDAP) 
	{
		this.orgLDAP = orgLDAP;
	}

}

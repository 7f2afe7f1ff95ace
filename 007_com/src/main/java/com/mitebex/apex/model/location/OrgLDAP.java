/*
 * Declares an organization's LDAP server setup: a primary and a secondary host, each with a port
 * and a secure flag, a collection of OrgLDAPDomain entries, a check of username, password and
 * domain, and a check of whether LDAP is present.
 */
package com.mitebex.apex.model.location;

import java.util.Collection;

/**
 * Extends the raw Comparable, so compareTo accepts any Object.
 */
public interface OrgLDAP extends Comparable {

	public void setId(long primaryKey);

	public long getId();

	/** @return the organization the LDAP server configuration belongs to */
	public Organization getOrganization();

	public void setOrganization(Organization organization);

	public String getPrimaryHost();
	
	public void setPrimaryHost(String primarHost);
	
	public long getPrimaryPort();
	
	public void setPrimaryPort(long primaryPort);
	
	public boolean isPrimarySecure();
	
	public void setPrimarySecure(boolean primarySecure);
	
	public String getSecondaryHost();
	
	public void setSecondaryHost(String secondaryHost);
	
	public long getSecondaryPort();
	
	public void setSecondaryPort(long secondaryPort);
	
	public boolean isSecondarySecure();
	
	public void setSecondarySecure(boolean secondarySecure);
	
	public Collection<OrgLDAPDomain> getOrgLDAPDomains();
	
	public void setOrgLDAPDomains(Collection<OrgLDAPDomain> domains);	
	
	public void modifyOrgLDAPDomains(Collection<OrgLDAPDomain> domains);

	public boolean validateLDAP(String username, String password, String domain);
	
	public boolean hasLDAP();

}

/*
 * Holds one LDAP domain entry tied to an OrgLDAP setup and an Organization, with a domain name and
 * a template. The name and template setters run the inherited length and regex checks before
 * storing; the WithoutValidation variants store directly. Entries sort by domain name ignoring
 * case and match for collisions on LDAP setup, name and template.
 */
package com.mitebex.apex.model.location;

import com.mitebex.apex.model.TelviRoAuditableModelObject;

import java.util.List;

public class OrgLDAPDomain extends TelviRoAuditableModelObject {
	
	
	private long id = 0;
	
	private OrgLDAP orgLDAP;
	
	private String domainName;
	
	private Organization organization;
		
	private String template;

	/**
	 * Obfuscated string constants, decoded on class load.
	 */
	private static final String[] STRINGS = {
		decode(""),
		decode(""),
		decode(""),
	};
	
	/**
	 * Decodes an obfuscated string constant.
	 */
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int mask;
			// Masks repeat every five characters, chosen by i % 5; for example, index 7 uses the
			// case 2 mask.
			switch (i % 5) {
				case 0:
					mask = 80;
					break;
				case 1:
					mask = 16;
					break;
				case 2:
					mask = 67;
					break;
				case 3:
					mask = 79;
					break;
				default:
					mask = 97;
					break;
			}
			chars[i] = (char) (chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	
	public OrgLDAPDomain(){
		super();
	}
	
	public OrgLDAPDomain(OrgLDAP orgLDAP, Organization org) {
		super();
		this.setOrgLDAP(orgLDAP);
		this.setOrganization(org);
	}
	
	public OrgLDAPDomain(String domainName) {
		super();
		this.setDomainName(domainName);
	}
	
	public OrgLDAPDomain(OrgLDAP orgLDAP, String domainName) {
		super();
		this.setOrgLDAP(orgLDAP);
		this.setDomainName(domainName);
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getId() {
		return id;
	}

	public void setOrgLDAP(OrgLDAP domain) {
		this.orgLDAP = domain;
	}
	
	public OrgLDAP getOrgLDAP() {
		return this.orgLDAP;
	}

	public void setDomainName(String domainName) {
		// Passes 1 and null as the length bounds to the inherited check.
		checkLength(STRINGS[2], domainName, 1, null);
		this.domainName = domainName;
	}
	
	public void setDomainNameWithoutValidation(String domainName) {
		this.domainName = domainName;
	}

	public String getDomainName() {
		return domainName;
	}
	
	/**
	 * Organization and id are left out, so entries differing only in those count as equal.
	 */
	public List<Object> registerMyEquates() {
		return createEquatesList(new Object[] {
			this.getOrgLDAP(),
			this.getDomainName(),
			this.getTemplate(),
		});
	}
	
	/**
	 * Casts the argument to OrgLDAPDomain and compares names ignoring case, so "Corp" and "corp"
	 * give 0; a null domain name here throws.
	 */
	public int compareTo(Object compareObj) {
		return this.getDomainName().compareToIgnoreCase(((OrgLDAPDomain)compareObj).getDomainName());
	}
	
	public Organization getOrganization() {
		return organization;
	}

	/**
	 * Sets the organization for the ldap domain.
	 * @param organization
	 */
	public void setOrganization(Organization organization) {
		this.organization = organization;
	}

	public String getTemplate() {
		return template;
	}

	/**
	 * Set the template for the ldap domain
	 * @param template
	 */
	public void setTemplate(String template) {
		checkRegex(STRINGS[0], template, STRINGS[1]);
		this.template = template;
	}

	public void setTemplateWithoutValidation(String template) {
		this.template = template;
	}

}

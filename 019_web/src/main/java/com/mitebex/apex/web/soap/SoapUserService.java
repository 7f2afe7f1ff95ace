/*
 * Collects one user record received over SOAP, checks it against an organization, and then builds
 * and saves a Person from it. Callers first supply the services, organization and target Person
 * through init and the setters, and then run the check methods. The role and supervisor checks
 * fill orgRoleList and supervisors, which createUser later assigns. The site, language and time
 * zone checks write their match straight onto user, so user must be set before they run.
 * createUser copies the remaining fields onto user and saves it through personService, together
 * with any custom attributes and custom fields.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.attributes.CustomAttributeCategory;
import com.mitebex.apex.model.CredentialType;
import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.CustomType;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Status;
import com.mitebex.apex.model.location.OrgLDAP;
import com.mitebex.apex.model.location.OrgLanguage;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.services.view.CustomService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.foundation.utility.StringUtility;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class SoapUserService
{
	/**
	 * Leaves every collaborator null, so init or the setters must supply the services,
	 * organization and user before any check that uses them.
	 */
	public SoapUserService()
	{
		
	}
	
	/**
	 * Most check methods use organization and one of these services, so call this before them.
	 */
	public void init(OrganizationService organizationService, PersonService personService, CustomService customService,Organization organization)
	{
		this.organization = organization;
		this.organizationService = organizationService;
		this.personService = personService;
		this.customService = customService;
	}
	
	/**
	 * Sets only the submitted basic fields; services, organization and user still come from init
	 * and setUser.
	 */
	public SoapUserService(String targetName, String firstName, String lastName,
			boolean hasMobileAccess, String timeZone, String language, String site
		   )
	{
		this.targetName = targetName;
		this.firstName = firstName;
		this.lastName = lastName;
		this.hasMobileAccess = hasMobileAccess;
		this.timeZone = timeZone;
		this.language = language;
		this.site = site;
	}
	
	/**
	 * A missing role list and an empty one both count as no role.
	 */
	public boolean checkIfNoRole()
	{
		if (soapRoleList == null)
			return true;
		
		return soapRoleList.getRole().length == 0;
	}
	
	public boolean checkIfNoSupervisor()
	{
		if(supervisorList == null)
			return true;
		
		return supervisorList.getSupervisor().length == 0;
	}
	
	/**
	 * Matches each requested role name, ignoring case, against the organization's administrative
	 * groups and adds the first matching group to orgRoleList. It stops with false at the first
	 * name that has no match, so groups matched earlier stay in the set. For example, roles
	 * "admin" and "ops" against a single group "ADMIN" add ADMIN and then return false. With no
	 * roles it returns true and fetches nothing.
	 */
	public boolean checkIfValidRoles()
	{
		if(soapRoleList != null && soapRoleList.getRole().length > 0)
		{
			// Fetched once and reused for every requested role.
			Collection<AdministrativeGroup> administratorGroupList =
					organizationService.getAllAdministrativeGroupsInOrg(organization);
			
			for (int i = 0; i < soapRoleList.getRole().length; i ++)
			{
				boolean validRole = false;
				for(AdministrativeGroup adminGroup : administratorGroupList)
				{
					if (adminGroup.getName().equalsIgnoreCase(soapRoleList.getRole()[i].getName()))
					{
						validRole = true;
						orgRoleList.add(adminGroup);
						break;
					}
				}
				
				if (validRole == false)
				{
					return false;
				}
				
			}
		}
		
		return true;
		
	}
	
	/**
	 * Each supervisor must exist in this organization under the given target name and must hold
	 * the supervisor permission. Accepted persons build up in supervisors, and the method returns
	 * false at the first failure, keeping those accepted before it.
	 */
	public boolean checkIfValidSupervisors()
	{
		if(supervisorList != null && supervisorList.getSupervisor().length > 0)
		{
			long orgId = organization.getId();
			
			for (int i = 0; i < supervisorList.getSupervisor().length; i ++)
			{
				Person person = personService.getPersonByTargetNameInOrg(supervisorList.getSupervisor()[i].getTargetName(),orgId);
				
				if (person == null)
					return false;
				
				if(!person.hasPermission("ability.act.PersonSupervisor"))
					return false;
				
				supervisors.add(person);
				
			}
		}
		
		return true;
	}
	
	/**
	 * Accepts a non-empty name of at most 100 characters that contains no '|'. A 100-character
	 * name passes, a 101-character name fails, and "a|b" fails.
	 */
	public boolean checkIfValidTargetName()
	{
		if (StringUtility.isEmptyString(targetName))
			return false;
		
		if (targetName.indexOf("|") < 0 && targetName.length() <= 100)
			return true;
		else
			return false;
	}

	/**
	 * Rejects an empty name and any name longer than 100 characters.
	 */
	public boolean checkIfValidFirstName()
	{
		if (StringUtility.isEmptyString(firstName))
			return false;
		
		if(firstName.length() > 100)
			return false;
		else
			return true;
	}
	
	public boolean checkIfValidLastName()
	{
		if (StringUtility.isEmptyString(lastName))
			return false;
		
		if(lastName.length() > 100)
			return false;
		else
			return true;
	}

	/**
	 * The first site whose name matches, ignoring case, becomes the user's current site as a side
	 * effect. The method returns false when nothing matches or the organization has no sites.
	 */
	public boolean checkIfValidSite()
	{
		boolean validSite = false;
		
		for (Site site : organization.getSites())
		{
			if (site.getName().equalsIgnoreCase(this.site))
			{
				validSite = true;
				user.setCurrentSite(site);
				break;
			}
		}
		
		return validSite;
	}
	
	public boolean checkIfValidLanguage()
	{
		boolean validLanguage = false;
		
		// As with sites, a match is written onto user, so user must be set first.
		for (OrgLanguage orgLanguage : organization.getOrgLanguages())
		{
			if (orgLanguage.getLanguage().getName().equalsIgnoreCase(this.language))
			{
				validLanguage = true;
				user.setPreferredLanguage(orgLanguage);
				break;
			}
		}
		
		return validLanguage;
	}
	
	public boolean checkIfValidTimezone()
	{
		boolean validTimezone = false;
		
		// The matched organization time zone is stored on user as the preferred time zone.
		for (OrgTimeZone orgTimeZone : organization.getOrgTimeZones())
		{
			if (orgTimeZone.getTimeZone().getName().equalsIgnoreCase(this.timeZone))
			{
				validTimezone = true;
				user.setPreferredTimezone(orgTimeZone);
				break;
			}
		}
		
		return validTimezone;
	}
	
	/**
	 * A null or empty phone login is never reported as in use. Otherwise personService checks the
	 * login within the organization and receives the user's id along with it.
	 */
	public boolean checkIfPhoneLoginInUse()
	{
		if (phoneLogin.getPhoneLogin() == null)
			return false;
		
		if (phoneLogin.getPhoneLogin().length() > 0)
			return personService.checkIfPhoneLoginExistsForOrg(phoneLogin.getPhoneLogin(), organization,user.getId());
		else
			return false;
	}

	/**
	 * Format rules live in the phone login object; this only passes on its status.
	 */
	public SoapReturnStatus validatePhoneLogin()
	{
		SoapReturnStatus status = phoneLogin.validate();
		
		return status;
	}
	
	/**
	 * A missing password counts as a violation. Otherwise only length is checked, so with a
	 * minimum size of 8 the seven-character "secret1" returns true.
	 */
	public boolean checkIfPhonePasswordViolatePolicy()
	{
		if (phoneLogin.getPhonePassword() == null)
				return true;
		
		return phoneLogin.getPhonePassword().length() < organization.getPasswordPolicy().getMinimumSize(); 
	}
	
	public SoapReturnStatus validateWebLogin()
	{
		SoapReturnStatus status = webLogin.validate();
		
		return status;
	}
	
	/**
	 * Asks whether the submitted LDAP domain name is configured for this organization.
	 */
	public boolean checkIfLdapDomainValid()
	{
		return organizationService.checkIfLDAPNameExists(organization.getId(),webLogin.getLdapDomain(),0L);
	}

	/**
	 * Same length-only policy check as for the phone password, applied to the web password.
	 */
	public boolean checkIfWebPasswordViolatePolicy()
	{
		if (webLogin.getPassword() == null)
				return true;
		
		return webLogin.getPassword().length() < organization.getPasswordPolicy().getMinimumSize();
	}
	
	/**
	 * Mirrors the phone login check: an empty or null login is never in use; otherwise
	 * personService searches the organization, receiving the user's id.
	 */
	public boolean checkIfWebLoginInUse()
	{
		if (webLogin.getLogin() == null)
			return false;
		
		if (webLogin.getLogin().length() > 0)
			return personService.checkIfWebLoginExistsForOrg(webLogin.getLogin(), organization.getId(),user.getId());
		else
			return false;
	}
	
	
	/**
	 * Returns null when every field passes or none was sent, and otherwise the status for the
	 * first failing field. Entries with an empty name are skipped, and an empty value is rejected
	 * only for mandatory fields. Non-empty values are checked by type. BOOLEAN must be "true" or
	 * "false" in any case, and LIST must equal one of the field's values, ignoring case. STRING
	 * length must fall within min and max when both are set, and INTEGER and FLOAT values must
	 * parse and fall within the bounds.
	 */
	public SoapReturnStatus validateCustomField()
	{
		if (customFieldList == null || customFieldList.getCustomField() == null || customFieldList.getCustomField().length == 0)
		{
			return null;
		}

		for (SoapCustomField customField : customFieldList.getCustomField())
		{
			if (customField.getName().length() > 0)
			{
				CustomField field = customService.getCustomFieldByName(customField.getName());
				
				if (field == null)
					return SoapReturnStatus.CUSTOM_FIELD_INVALID;
				
				if (field.isMandatory() && customField.getValue().length() == 0)
						return SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
				
				if (customField.getValue().length() > 0)
				{				
					if (field.getEnumType().equals(CustomType.BOOLEAN))
					{
						if (!(customField.getValue().equalsIgnoreCase("true") || customField.getValue().equalsIgnoreCase("false")))
						{
							return SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
						}
					}
					else if (field.getEnumType().equals(CustomType.LIST))
					{	
						boolean valid = false;
						
						for(String value : field.getValues())
						{
							if (customField.getValue().equalsIgnoreCase(value))
							{
								valid = true;
								break;
							}
						}
						
						if (valid == false)
							return SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
					}
					else if (field.getEnumType().equals(CustomType.STRING))
					{
						if (field.getMax() != null && field.getMin() != null)
						{
							if (customField.getValue().length() > field.getMaxValue() || customField.getValue().length() < field.getMinValue())
								return SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
						}
					}
					else if (field.getEnumType().equals(CustomType.INTEGER))
					{
						// Any exception while parsing or comparing counts as an invalid value, so
						// for an INTEGER field with range 1 to 10 both "abc" and "12" are
						// rejected.
						try
						{
							int value = Integer.parseInt(customField.getValue());
							
							if (value > field.getMaxValue() || value < field.getMinValue())
								return SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
							
						}catch (Exception e)
						{
							return SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
						}
					}
					else if (field.getEnumType().equals(CustomType.FLOAT))	
					{
						try
						{
							float value = Float.parseFloat(customField.getValue());
							
							// The bounds are stored as strings and parsed on each check; a bound
							// that fails to parse also ends in the catch below.
							if (value > Float.parseFloat(field.getMax()) || value < Float.parseFloat(field.getMin()))
								return SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
							
						}catch (Exception e)
						{
							return SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
						}
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Returns null when all attributes pass or none was sent, and otherwise the first failing
	 * status. A name must equal a category name, ignoring case, and an empty name is accepted.
	 * Within a matching category, a non-empty value must equal one of its attribute names, while
	 * an empty value is allowed.
	 */
	public SoapReturnStatus validateCustomAttribute()
	{
		if (customAttributeList == null || customAttributeList.getCustomAttribute() == null || customAttributeList.getCustomAttribute().length == 0)
		{
			return null;
		}
		
		Collection<CustomAttributeCategory> cateList =
				customService.getAllCustomAttributeCategoriesInOrg(organization.getId());
		
			for (SoapCustomAttribute attribute : customAttributeList.getCustomAttribute())
			{
				boolean isValidName = false;
				
				// An empty name must be accepted here too, because with no categories the loop
				// below never runs.
				if (cateList.size() == 0 && attribute.getName().length() == 0)
					isValidName = true;
				
				for (CustomAttributeCategory cate : cateList)
				{
					if (cate.getName().equalsIgnoreCase(attribute.getName()))
					{
						isValidName = true;
						boolean isInvalidValue = true;
						for(Attribute attr : cate.getAttributes())
						{
							if (attribute.getValue().length() > 0 && attr.getName().equalsIgnoreCase(attribute.getValue()))
							{
								isInvalidValue = false;
								break;
							}
						}
						if (isInvalidValue && attribute.getValue().length() > 0)
							return SoapReturnStatus.CUSTOM_ATTRIBUTE_VALUE_INVALID;
						
						// Moves on to the next category rather than leaving the loop, so every
						// category with the same name is checked as well.
						continue;
					}
					else if (attribute.getName().length() == 0)
						isValidName = true;
						
				}
				
				if (!isValidName)
					return SoapReturnStatus.CUSTOM_ATTRIBUTE_INVALID;
			}
		
		return null;
	}
	
	public boolean isActive()
	{
		return active;
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isHasMobileAccess()
	{
		return hasMobileAccess;
	}

	public void setHasMobileAccess(boolean hasMobileAccess)
	{
		this.hasMobileAccess = hasMobileAccess;
	}

	public boolean isExternallyOwned()
	{
		return externallyOwned;
	}

	public void setExternallyOwned(boolean externallyOwned)
	{
		this.externallyOwned = externallyOwned;
	}
	

	public String getSite()
	{
		return site;
	}

	public void setSite(String site)
	{
		this.site = site;
	}
	
	public SoapCustomAttributeList getCustomAttributeList()
	{
		return customAttributeList;
	}

	public void setCustomAttributeList(SoapCustomAttributeList customAttributeList)
	{
		this.customAttributeList = customAttributeList;
	}

	public String getLanguage()
	{
		return language;
	}

	public void setLanguage(String language)
	{
		this.language = language;
	}

	public SoapPhoneLogin getPhoneLogin()
	{
		return phoneLogin;
	}

	public void setPhoneLogin(SoapPhoneLogin phoneLogin)
	{
		this.phoneLogin = phoneLogin;
	}
	
	public SoapWebLogin getWebLogin()
	{
		return webLogin;
	}

	public void setWebLogin(SoapWebLogin webLogin)
	{
		this.webLogin = webLogin;
	}
	

	public SoapRoleList getSoapRoleList()
	{
		return soapRoleList;
	}

	public void setSoapRoleList(SoapRoleList soapRoleList)
	{
		this.soapRoleList = soapRoleList;
	}


	public String getFirstName()
	{
		return firstName;
	}

	public void setFirstName(String firstName)
	{
		this.firstName = firstName;
	}

	public String getLastName()
	{
		return lastName;
	}

	public void setLastName(String lastName)
	{
		this.lastName = lastName;
	}

	public String getTargetName()
	{
		return targetName;
	}

	public void setTargetName(String targetName)
	{
		this.targetName = targetName;
	}
	
	/**
	 * Run after the checks, because it uses the roles and supervisors they collected and resolves
	 * the LDAP domain by name. The status comes from the active flag, and phone credentials are
	 * copied only when a phone login is present and flagged. A web login type of "LDAP", in any
	 * case, selects LDAP credentials and the organization's matching domain, and any other type
	 * selects native credentials.
	 */
	public void createUser()
	{
		user.setOrganization(organization);
		user.setAdministrativeGroups(orgRoleList);
		user.setSupervisors(supervisors);
		user.setTargetName(targetName);
		user.setFirstName(firstName);
		user.setLastName(lastName);
		
		if (this.active)
		{
			user.setStatus(Status.ACTIVE);
		}
		else
		{
			user.setStatus(Status.INACTIVE);
		}
		
		user.setHasMobileAccess(hasMobileAccess);
		user.setExternallyOwned(externallyOwned);
		
		if (phoneLogin != null && phoneLogin.isHasPhoneLogin())
		{
			user.setPhoneLogin(phoneLogin.getPhoneLogin());
			user.setPhonePassword(phoneLogin.getPhonePassword());
		}
		
		if (webLogin.getType().equalsIgnoreCase("LDAP"))
		{
			user.setWebCredentialType(CredentialType.LDAP);
			OrgLDAP orgLDAPDomain = organizationService.getOrgLDAPByNameInOrg(organization.getId(), webLogin.getLdapDomain());
			user.setLDAPDomain(orgLDAPDomain);
		}
		else
		{
			user.setWebCredentialType(CredentialType.NATIVE);
		}
		user.setWebLogin(webLogin.getLogin());
		user.setWebPassword(webLogin.getPassword());
		
		// Attributes are added and the person saved first; the custom field step then saves again
		// with its values when fields were sent.
		createCustomAttributeforUser();
		
		createCustomFieldforUser();
	}
	
	/**
	 * Maps each named field's id to its submitted value for personService to store with the
	 * person. It relies on validateCustomField having passed, so every non-empty name resolves to
	 * a field.
	 */
	private void createCustomFieldforUser()
	{
		if(customFieldList == null || customFieldList.getCustomField() == null || customFieldList.getCustomField().length == 0)
		{
			return;
		}
		
		HashMap<Long, String> customFieldMap = new HashMap<Long, String>();
		for (SoapCustomField soapField : customFieldList.getCustomField())
		{
			if (soapField.getName().length() > 0)
			{
				CustomField customField = customService.getCustomFieldByName(soapField.getName());
				customFieldMap.put(customField.getId(), soapField.getValue());
			}
		}
		
		personService.saveOrUpdatePerson(user, customFieldMap);
	}
	
	/**
	 * With no attributes it only saves the person. Otherwise it adds each attribute whose category
	 * and value both match, ignoring case, skips pairs that do not match, and saves once at the
	 * end.
	 */
	private void createCustomAttributeforUser()
	{
		if (customAttributeList == null || customAttributeList.getCustomAttribute() == null || customAttributeList.getCustomAttribute().length == 0)
		{
			personService.saveOrUpdatePerson(user);
			return;
		}
		
		Collection<CustomAttributeCategory> cateList =
				customService.getAllCustomAttributeCategoriesInOrg(organization.getId());
			
		for (SoapCustomAttribute attribute : customAttributeList.getCustomAttribute())
		{
				
			for (CustomAttributeCategory cate : cateList)
			{
				if (cate.getName().equalsIgnoreCase(attribute.getName()))
				{
					for(Attribute attr : cate.getAttributes())
					{
						if (attr.getName().equalsIgnoreCase(attribute.getValue()))
						{
							user.addCustomAttribute(attr);
							break;
						}
					}
				}
			}
		}
		
		personService.saveOrUpdatePerson(user);
	}
	
	public Person getUser()
	{
		return user;
	}

	public void setUser(Person user)
	{
		this.user = user;
	}
	
	
	public SoapSupervisorList getSupervisorList()
	{
		return supervisorList;
	}

	public void setSupervisorList(SoapSupervisorList supervisorList)
	{
		this.supervisorList = supervisorList;
	}

	
	public SoapCustomFieldList getCustomFieldList()
	{
		return customFieldList;
	}

	public void setCustomFieldList(SoapCustomFieldList customFieldList)
	{
		this.customFieldList = customFieldList;
	}

	public String getTimeZone()
	{
		return timeZone;
	}

	public void setTimeZone(String timeZone)
	{
		this.timeZone = timeZone;
	}

	public CustomService getCustomService()
	{
		return customService;
	}

	public void setCustomService(CustomService customService)
	{
		this.customService = customService;
	}

	public Organization getOrganization()
	{
		return organization;
	}

	public void setOrganization(Organization organization)
	{
		this.organization = organization;
	}

	public OrganizationService getOrganizationService()
	{
		return organizationService;
	}

	public void setOrganizationService(OrganizationService organizationService)
	{
		this.organizationService = organizationService;
	}

	public Set<AdministrativeGroup> getOrgRoleList()
	{
		return orgRoleList;
	}

	public void setOrgRoleList(Set<AdministrativeGroup> orgRoleList)
	{
		this.orgRoleList = orgRoleList;
	}	

	public PersonService getPersonService()
	{
		return personService;
	}

	public void setPersonService(PersonService personService)
	{
		this.personService = personService;
	}

	
	public Set<Person> getSupervisors()
	{
		return supervisors;
	}

	public void setSupervisors(Set<Person> supervisors)
	{
		this.supervisors = supervisors;
	}

	/**
	 * A null or empty target name is never in use. Otherwise personService searches the
	 * organization, receiving the user's id.
	 */
	public boolean checkIfTargetNameInUse()
	{
		if (targetName == null)
			return false;
		
		if (targetName.length() > 0)
			return personService.checkIfTargetNameExistsForOrg(targetName, organization.getId(), user.getId());
		else
			return false;
	}

	boolean active;
	boolean hasMobileAccess;
	boolean externallyOwned;
	String targetName;
	String firstName;
	String lastName;
	String language;
	String timeZone;
	String site;
	SoapSupervisorList supervisorList;
	SoapRoleList soapRoleList;
	SoapPhoneLogin phoneLogin;
	SoapWebLogin webLogin;
	SoapCustomAttributeList customAttributeList;
	SoapCustomFieldList customFieldList;
	/**
	 * Filled by checkIfValidRoles and assigned to the user in createUser.
	 */
	Set<AdministrativeGroup> orgRoleList = new HashSet<AdministrativeGroup>();
	/**
	 * Filled by checkIfValidSupervisors and assigned to the user in createUser.
	 */
	Set<Person> supervisors = new HashSet<Person>();
	OrganizationService organizationService;
	PersonService personService;
	Organization organization;
	CustomService customService;
	/**
	 * The person being built; the site, language and time zone checks and createUser all write
	 * onto it.
	 */
	Person user;
	

}

/*
 * Holds one user record received over SOAP, checks each part of it against an organization, and
 * then writes it onto a Person and saves it. Callers supply the services and organization with
 * init and the target Person with setUser before any check, because several checks read or write
 * that Person. The role and supervisor checks turn names into orgRoleList and supervisors. The
 * site, language and time-zone checks set the matching values on the Person as a side effect.
 * createUser then copies the remaining request fields, resolves the LDAP domain and custom data,
 * and persists the Person.
 */
package com.mitebex.apex.web.soap;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.attributes.AttributeCategory;
import com.mitebex.apex.model.CredentialType;
import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.CustomType;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Status;
import com.mitebex.apex.model.location.OrgLDAPDomain;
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
import java.util.Iterator;
import java.util.Set;

public class SoapUserService {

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
	 * Person being filled in; the site, language and time-zone checks and createUser all write
	 * into it, so it must be set before them.
	 */
	Person user;
	/**
	 * Filled by checkIfValidRoles and copied onto the user by createUser; groups matched before a
	 * later role fails stay in the set.
	 */
	Set<AdministrativeGroup> orgRoleList = new HashSet<AdministrativeGroup>();
	/**
	 * Filled by checkIfValidSupervisors with each resolved supervisor and copied onto the user by
	 * createUser.
	 */
	Set<Person> supervisors = new HashSet<Person>();
	OrganizationService organizationService;
	PersonService personService;
	Organization organization;
	CustomService customService;
	
	public SoapUserService()
	{		
	}
	
	/**
	 * Neither constructor sets these services or the organization, so this must run before any
	 * check or createUser.
	 */
	public void init(OrganizationService organizationService, PersonService personService, CustomService customService, Organization organization)
	{
		this.organization=organization;
		this.organizationService = organizationService;
		this.personService = personService;
		this.customService = customService;
	}
	
	/**
	 * Takes only the request's scalar fields; role and supervisor lists, logins, custom data, user
	 * and services are set separately.
	 */
	public SoapUserService(String targetName, String firstName, String lastName, boolean hasMobileAccess, String timeZone, String language, String site)
	{
		this.targetName = targetName;
		this.firstName = firstName;
		this.lastName = lastName;
		this.hasMobileAccess = hasMobileAccess;
		this.timeZone = timeZone;
		this.language =  language;
		this.site = site;
	}
	
	/**
	 * A null list and a zero-length role array both count as having no role.
	 */
	public boolean checkIfNoRole()
	{
		if(soapRoleList == null)
			return true;
		if(soapRoleList.getRole().length == 0)
			return true;
		else
			return false;
	}
	
	public boolean checkIfNoSupervisor()
	{
		if(supervisorList == null)
			return true;
		if(supervisorList.getSupervisor().length == 0)
			return true;
		else
			return false;
	}
	
	//TODO: write a test case for checking if two same admin role is in collection
	public boolean checkIfValidRoles()
	{
		// Having no roles passes this check; checkIfNoRole reports that case on its own.
		if(soapRoleList == null || soapRoleList.getRole().length <= 0)
			return true;
		
		// Groups are loaded once and compared by name ignoring case, so role "admin" matches group
		// "Admin".
		Collection administratorGroupList = organizationService.getAllAdministrativeGroupsInOrg(organization);
		
		for(int i = 0; i < soapRoleList.getRole().length; i++)
		{
			boolean validRole = false;
			for(Iterator groupIterator = administratorGroupList.iterator(); groupIterator.hasNext();)
			{
				AdministrativeGroup adminGroup = (AdministrativeGroup) groupIterator.next();
				if(adminGroup.getName().equalsIgnoreCase(soapRoleList.getRole()[i].getName()))
				{
					validRole = true;
					orgRoleList.add(adminGroup);
					break;
				}
			}
			// The first unmatched role fails the whole check; groups already added remain in
			// orgRoleList.
			if(!validRole)
				return false;
		}

		return true;
	}
	
	//TODO: check for self-reporting
	public boolean checkIfValidSupervisors()
	{
		if(supervisorList == null || supervisorList.getSupervisor().length <= 0)
			return true;

		long orgId = organization.getId();
		for(int i = 0; i < supervisorList.getSupervisor().length; i++)
		{	
			// Each supervisor must exist in this organization under its target name and hold the
			// supervisor permission; the first that does not ends the check with false.
			Person person = personService.getPersonByTargetNameInOrg(supervisorList.getSupervisor()[i].getTargetName(), orgId);
			if(person == null)
				return false;
			if(!person.hasPermission("ability.act.PersonSupervisor"))
				return false;
			supervisors.add(person);
		}
		return true;
	}
	
	public boolean checkIfValidTargetName()
	{
		if(StringUtility.isEmptyString(targetName))
			return false;
		// Rejects a name that contains '|' or is longer than 100 characters, so "jdoe" passes and
		// "j|doe" fails.
		if(targetName.indexOf("|") < 0 &&  targetName.length() <= 100)
			return true;
		else
			return false;			
	}
	
	/**
	 * Valid means non-empty and at most 100 characters; checkIfValidLastName applies the same rule
	 * to the last name.
	 */
	public boolean checkIfValidFirstName()
	{
		if(StringUtility.isEmptyString(firstName))
			return false;
		if(firstName.length() <= 100)
			return true;
		else
			return false;			
	}
	
	public boolean checkIfValidLastName()
	{
		if(StringUtility.isEmptyString(lastName))
			return false;
		if(lastName.length() <= 100)
			return true;
		else
			return false;			
	}
	
	public boolean checkIfValidSite()
	{
		boolean validSite = false;
		// Site names compare ignoring case; a match also becomes the user's current site, while no
		// match leaves the user unchanged and returns false.
		for(Site siteElement : organization.getSites())
		{
			if(siteElement.getName().equalsIgnoreCase(site))
				{
					validSite = true;
					user.setCurrentSite(siteElement);
					break;
				}
		}
		return validSite;
	}
	public boolean checkIfValidLanguage()
	{
		boolean validLanguage = false;
		// Matches on the language's name and stores the organization's language entry as the
		// user's preferred language.
		for(OrgLanguage orgLanguage : organization.getOrgLanguages())
		{
			if(orgLanguage.getLanguage().getName().equalsIgnoreCase(language))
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
		// Matches on the time zone's name and stores the organization's time-zone entry as the
		// user's preferred time zone.
		for(OrgTimeZone orgTimeZone : organization.getOrgTimeZones())
		{
			if(orgTimeZone.getTimeZone().getName().equalsIgnoreCase(timeZone))
			{
				validTimezone = true;
				user.setPreferredTimezone(orgTimeZone);
				break;
			}
		}
		return validTimezone;
	}
	public boolean checkIfPhoneLoginInUse()
	{
		// A null or empty phone login is never reported as in use; otherwise the service is asked
		// with the organization and the user's id.
		if(phoneLogin.getPhoneLogin() != null && phoneLogin.getPhoneLogin().length() > 0)
			return personService.checkIfPhoneLoginExistsForOrg(phoneLogin.getPhoneLogin(), organization, user.getId());
		else
			return false;
	}
	
	public SoapReturnStatus validatePhoneLogin()
	{
		return phoneLogin.validate();				
	}
	
	public boolean checkIfPhonePasswordViolatePolicy()
	{
		// A missing password counts as a violation; otherwise only its length is compared with the
		// policy minimum, so a minimum of 8 rejects a 7-character password.
		if(phoneLogin.getPhonePassword() == null)
			return true;		
		
		if(phoneLogin.getPhonePassword().length() < organization.getPasswordPolicy().getMinimumSize())
			return true;
		else
			return false;
	}
	
	public SoapReturnStatus validateWebLogin()
	{
		return webLogin.validate();		
	}
	
	public boolean checkIfLdapDomainValid()
	{
		if(organizationService.getOrgLDAPDomainByNameInOrg(organization.getId(), webLogin.getLdapDomain()) == null)  // something wrong with the value passed in
			return false;
		
		return true;
	}
	public boolean checkIfWebPasswordViolatePolicy()
	{
		// Same rule as for the phone password, applied to the web password.
		if(webLogin.getPassword() == null)
			return true;
			
		if(webLogin.getPassword().length() < organization.getPasswordPolicy().getMinimumSize())
			return true;
		else
			return false;
	}
	
	public boolean checkIfWebLoginInUse()
	{
		// A null or empty web login is never reported as in use; otherwise the service checks it
		// with the organization id and the user's id.
		if(webLogin.getLogin() != null && webLogin.getLogin().length() > 0)
			return personService.checkIfWebLoginExistsForOrg(webLogin.getLogin(), organization.getId(), user.getId());
		else
			return false;
	}

	public SoapReturnStatus validateCustomField()
	{
		// Returns null when there is nothing to check or every field passes; otherwise returns the
		// status for the first failing field.
		if(this.customFieldList == null || this.customFieldList.getCustomField() == null || this.customFieldList.getCustomField().length == 0)
			return null;
		
		for(SoapCustomField soapField : customFieldList.getCustomField()) {
			// Fields with an empty name are skipped entirely.
			if(soapField.getName().length() > 0) {
				CustomField field = customService.getCustomFieldByName(soapField.getName());
				if(field == null) {
					return SoapReturnStatus.CUSTOM_FIELD_INVALID;
				}

				// A mandatory field needs a non-empty value; an empty value on an optional field
				// skips all the type checks below.
				if(field.isMandatory() && soapField.getValue().length() == 0) {
					return SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
				}

				if(soapField.getValue().length() > 0) {
					// Boolean values must be "true" or "false", in any case.
					if(field.getEnumType().equals(CustomType.BOOLEAN)){
						if (!soapField.getValue().equalsIgnoreCase("true")&&
								!soapField.getValue().equalsIgnoreCase("false"))
							return SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
					}
					if (field.getEnumType().equals(CustomType.LIST))	{
						boolean valid = false;
						// A list value must equal one of the field's allowed values, ignoring
						// case.
						for(String listValue: field.getValues())	{
							if(soapField.getValue().equalsIgnoreCase(listValue)) {
								valid = true;
								break;
							}
						}			
						if(!valid)
							return SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
					}

					if(field.getEnumType().equals(CustomType.STRING)) {
						// Length bounds apply only when both raw bounds are present: with min 2
						// and max 5, "abcdef" (length 6) fails and "abc" passes.
						if((field.getMax() != null) && (field.getMin() != null)) {
							if((soapField.getValue().length() > field.getMaxValue()) || (soapField.getValue().length() < field.getMinValue()))
								return SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
						}
					}

					if (field.getEnumType().equals(CustomType.INTEGER)) {					
						// A non-numeric value maps to the value-invalid status; an unset bound
						// does not limit. With bounds 1 and 10, "10" passes, while "11" and
						// "ten" fail.
						try {
							int intValue = Integer.parseInt(soapField.getValue());
							if((intValue > field.getMaxValue()) || (intValue < field.getMinValue()))
							{
								return SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
							}
						} catch (Exception ex) {
							return SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
						}
					}

					if (field.getEnumType().equals(CustomType.FLOAT)) {					
						// Any exception, from the value or from a bound string that does not
						// parse, gives the value-invalid status; with bounds "0.5" and "2", "1.5"
						// passes and "2.5" fails.
						try {
							float floatValue = Float.parseFloat(soapField.getValue());
							if((floatValue > Float.parseFloat(field.getMax())) || (floatValue < Float.parseFloat(field.getMin())))
							{
								return SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
							}
						} catch (Exception ex) {
							return SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
						}
					}
				}
			}							
		}
		return null;
	}
	
	public SoapReturnStatus validateCustomAttribute() 
	{
		// Null means there is nothing to check or every attribute passed; otherwise the status for
		// the first failing attribute is returned.
		if(this.customAttributeList == null || this.customAttributeList.getCustomAttribute() == null || this.customAttributeList.getCustomAttribute().length == 0)
			return null;

		boolean validCategory = false;

		// Categories are loaded once per call and matched by name, ignoring case.
		Collection cateList = customService.getAllCustomAttributeCategoriesInOrg(organization.getId());
		
		for(SoapCustomAttribute attribute : this.customAttributeList.getCustomAttribute()){
			validCategory = false;
			// An empty attribute name is accepted, both when the organization has no categories
			// and through the else branch below.
			if(cateList.size()==0&&attribute.getName().length()==0)
				validCategory = true;
			
			for(Iterator i = cateList.iterator(); i.hasNext();){	
				AttributeCategory cate = (AttributeCategory)i.next();
				if(cate.getName().equalsIgnoreCase(attribute.getName())){
					validCategory = true;
					boolean invalidValue = true;
					
					for(Iterator j = cate.getAttributes().iterator(); j.hasNext();)
					{					
						Attribute attr = (Attribute)j.next();
						// The value must name one of the category's attributes, ignoring case; an
						// empty value is accepted without lookup.
						if(attribute.getValue().length()>0&&attr.getName().equalsIgnoreCase(attribute.getValue()))
						{
							invalidValue = false;
							break;
						} 
					}
					
					if(invalidValue&&attribute.getValue().length()>0)
						return SoapReturnStatus.CUSTOM_ATTRIBUTE_VALUE_INVALID;
				}
					
				else if(attribute.getName().length()==0)
					validCategory = true;
			}
			
			// With category Dept holding Sales, name "dept" with value "sales" passes, value "HR"
			// gives CUSTOM_ATTRIBUTE_VALUE_INVALID, and name "Region" gives
			// CUSTOM_ATTRIBUTE_INVALID.
			if(validCategory == false)
				return SoapReturnStatus.CUSTOM_ATTRIBUTE_INVALID;					
		}

		return null;
	}
			
	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isHasMobileAccess() {
		return hasMobileAccess;
	}

	public void setHasMobileAccess(boolean hasMobileAccess) {
		this.hasMobileAccess = hasMobileAccess;
	}
	
	public boolean isExternallyOwned() {
		return externallyOwned;
	}

	public void setExternallyOwned(boolean externallyOwned) {
		this.externallyOwned = externallyOwned;
	}


	public String getSite() {
		return site;
	}

	public void setSite(String site) {
		this.site = site;
	}

	public SoapCustomAttributeList getCustomAttributeList() {
		return customAttributeList;
	}

	public void setCustomAttributeList(SoapCustomAttributeList customAttributeList) {
		this.customAttributeList = customAttributeList;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public SoapPhoneLogin getPhoneLogin() {
		return phoneLogin;
	}

	public void setPhoneLogin(SoapPhoneLogin phoneLogin) {
		this.phoneLogin = phoneLogin;
	}

	public SoapWebLogin getWebLogin() {
		return webLogin;
	}

	public void setWebLogin(SoapWebLogin webLogin) {
		this.webLogin = webLogin;
	}

	public SoapRoleList getSoapRoleList() {
		return soapRoleList;
	}

	public void setSoapRoleList(SoapRoleList soapRoleList) {
		this.soapRoleList = soapRoleList;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	/**
	 * Expects the checks to have run: it copies orgRoleList and supervisors that they filled and
	 * looks up the LDAP domain and custom fields by the names they validated; phoneLogin and
	 * webLogin must also be set.
	 */
	public void createUser()
	{
		user.setOrganization(organization);
		user.setAdministrativeGroups(orgRoleList);
		user.setSupervisors(supervisors);
		user.setTargetName(targetName);
		user.setFirstName(firstName);
		user.setLastName(lastName);
		if(active)
			user.setStatus(Status.ACTIVE);
		else
			user.setStatus(Status.INACTIVE);
		user.setHasMobileAccess(hasMobileAccess);
		user.setExternallyOwned(externallyOwned);

		// Phone credentials are copied only when the request says it has a phone login; the web
		// login and password are copied either way.
		if(phoneLogin.isHasPhoneLogin())
		{
			user.setPhoneLogin(phoneLogin.getPhoneLogin());
			user.setPhonePassword(phoneLogin.getPhonePassword());			
		}
		// Type "LDAP", in any case, selects LDAP credentials and looks up the domain by name; any
		// other type becomes native.
		if(webLogin.getType().equalsIgnoreCase("LDAP"))	{
			user.setWebCredentialType(CredentialType.LDAP);
			OrgLDAPDomain orgLDAPDomain = organizationService.getOrgLDAPDomainByNameInOrg(organization.getId(), webLogin.getLdapDomain());
			user.setLDAPDomain(orgLDAPDomain);
		} else
			user.setWebCredentialType(CredentialType.NATIVE);
		user.setWebLogin(webLogin.getLogin());
		user.setWebPassword(webLogin.getPassword());
		
		// Attributes are applied and the user is saved first; the custom-field step then saves
		// again with the field values when any are present.
		createCustomAttributeforUser();
		createCustomFieldforUser();
	}
	
	private void createCustomFieldforUser()
	{
		if(this.customFieldList == null || this.customFieldList.getCustomField() == null || this.customFieldList.getCustomField().length == 0)
			return;

		// Maps each custom field id to its submitted value, empty values included; fields with
		// empty names are left out.
		HashMap customFieldMap = new HashMap();
		
		for(SoapCustomField soapField : customFieldList.getCustomField()) {
			if(soapField.getName().length() > 0)
			{
				CustomField field = customService.getCustomFieldByName(soapField.getName());
				// Each name is expected to resolve to a field, which validateCustomField checks
				// beforehand.
				customFieldMap.put(field.getId(), soapField.getValue());
			}				
		}
		personService.saveOrUpdatePerson(user, customFieldMap);
	}
	
	private void createCustomAttributeforUser()
	{
		// With no attributes the user is still saved here, so every createUser call persists the
		// user at least once.
		if(this.customAttributeList == null || this.customAttributeList.getCustomAttribute() == null || this.customAttributeList.getCustomAttribute().length == 0)
		{
			personService.saveOrUpdatePerson(user);
			return;
		}
		Collection cateList = customService.getAllCustomAttributeCategoriesInOrg(organization.getId());
		for(SoapCustomAttribute attribute : this.customAttributeList.getCustomAttribute())	
			for(Iterator i = cateList.iterator(); i.hasNext();)	{
				AttributeCategory cate = (AttributeCategory)i.next();

				if(cate.getName().equalsIgnoreCase(attribute.getName())) {
					
					for(Iterator j = cate.getAttributes().iterator(); j.hasNext();)	{
						Attribute attr = (Attribute)j.next();
						// Only the first attribute whose name matches the value is added; a value
						// that matches none adds nothing.
						if(attr.getName().equalsIgnoreCase(attribute.getValue())) {
							user.addCustomAttribute(attr);
							break;
						}
					}
				}
			}
		personService.saveOrUpdatePerson(user);
	}

	public Person getUser() {
		return user;
	}

	public void setUser(Person user) {
		this.user = user;
	}

	public SoapSupervisorList getSupervisorList() {
		return supervisorList;
	}

	public void setSupervisorList(SoapSupervisorList supervisorList) {
		this.supervisorList = supervisorList;
	}
	
	public SoapCustomFieldList getCustomFieldList() {
		return customFieldList;
	}

	public void setCustomFieldList(SoapCustomFieldList customFieldList) {
		this.customFieldList = customFieldList;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public void setTimeZone(String timeZone) {
		this.timeZone = timeZone;
	}

	public CustomService getCustomService() {
		return customService;
	}

	public void setCustomService(CustomService customService) {
		this.customService = customService;
	}

	public Organization getOrganization() {
		return organization;
	}

	public void setOrganization(Organization organization) {
		this.organization = organization;
	}

	public OrganizationService getOrganizationService() {
		return organizationService;
	}

	public void setOrganizationService(OrganizationService organizationService) {
		this.organizationService = organizationService;
	}

	public Set<AdministrativeGroup> getOrgRoleList() {
		return orgRoleList;
	}

	public void setOrgRoleList(Set<AdministrativeGroup> orgRoleList) {
		this.orgRoleList = orgRoleList;
	}

	public PersonService getPersonService() {
		return personService;
	}

	public void setPersonService(PersonService personService) {
		this.personService = personService;
	}

	public Set<Person> getSupervisors() {
		return supervisors;
	}

	public void setSupervisors(Set<Person> supervisors) {
		this.supervisors = supervisors;
	}

	public boolean checkIfTargetNameInUse() {
		// A null or empty target name is never reported as in use; otherwise the service checks it
		// with the organization id and the user's id, so user must be set.
		if(targetName != null && targetName.length() > 0)
			return personService.checkIfTargetNameExistsForOrg(targetName, organization.getId(), user.getId());
		else
			return false;
	}

}

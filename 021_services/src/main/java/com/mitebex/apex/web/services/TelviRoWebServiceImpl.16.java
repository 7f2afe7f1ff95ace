package com.mitebex.apex.web.services;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.attributes.AttributeCategory;
import com.mitebex.apex.attributes.CustomAttributeCategory;
import com.mitebex.apex.exceptions.TelviRoLicenseViolatedException;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.model.CredentialType;
import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.CustomType;
import com.mitebex.apex.model.LDAPCredential;
import com.mitebex.apex.model.LDAPCredentialImpl;
import com.mitebex.apex.model.NativeCredential;
import com.mitebex.apex.model.NativeCredentialImpl;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Status;
import com.mitebex.apex.model.WebCredential;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.location.OrgLDAPDomain;
import com.mitebex.apex.model.location.OrgLanguage;
import com.mitebex.apex.model.location.OrgTimeZone;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.Site;
import com.mitebex.apex.services.view.CustomService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.web.soap.SoapCustomAttribute;
import com.mitebex.apex.web.soap.SoapCustomAttributeList;
import com.mitebex.apex.web.soap.SoapCustomField;
import com.mitebex.apex.web.soap.SoapPersonParameters;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.SoapRole;
import com.mitebex.apex.web.soap.SoapSupervisor;
import com.mitebex.apex.web.soap.SoapSupervisorList;
import com.mitebex.apex.web.soap.UpdateUserReturn;
import com.mitebex.foundation.utility.StringUtility;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class TelviRoWebServiceImpl implements TelviRoWebService {

	protected PersonService personService;
	protected CustomService customService;
	protected OrganizationService organizationService;
	private LicenseComponentRegistry licenseComponentRegistry;

	@Override
	public UpdateUserReturn UpdateUser(String user, String password, String clientTimestamp, String clientIP, String clientOSUser,
			String company, String targetName, SoapPersonParameters person) {
		SoapReturnStatus status = null;
		Site siteObj = null;
		OrgLanguage preferredLanguage = null;
		OrgTimeZone preferredTimezone = null;
		Set<AdministrativeGroup> roleList = new HashSet<AdministrativeGroup>();
		Set<Person> supervisorList = new HashSet<Person>();
		HashMap<Long, String> customFieldMap = null;

		status = validateCompany(company.trim());

		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) {
			// The default organization is used only on single-tenant licenses; on multi-tenant
			// licenses an empty company stays empty.
			if(StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()){
				// If the company is not supplied and the license is not multi-tenant, use the default
				// company.
				company =  organizationService.getDefaultOrganization().getName();	
			}
			webServiceUser = getAuthenticatedWebServiceUser(user, password,	company);
			
			// This organization is only used for the audit event at the end and stays null if
			// company validation failed.
			organization = organizationService.getOrganizationByName(company);
		}
		// If the supplied username and password do not match an existing user in the system, return an AUTHENTICATION_ERROR status back.
		if (status == null
				&& webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_USER.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		// The timestamp is parsed whatever the status, because clientTime is also written to the
		// audit event; an unparseable value is only reported when every earlier check has passed.
		Date clientTime = getDateFromString(clientTimestamp);
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
		
		Person personObj = null;
		// If the Target Name specified is not in use in the company, return an UNKNOWN_USER status back.
		if (status == null) {
			// The target person is looked up in the authenticated web service user's organization,
			// not the one named by the company parameter.
			personObj = personService.getPersonByTargetNameInOrg(targetName, webServiceUser.getOrganization().getId());
		}
		if (status == null && personObj == null) {
			status = SoapReturnStatus.UNKNOWN_USER;
		}
		// If Target Name is supplied
		if (status == null && !StringUtility.isEmptyString(person.getTargetName())) {
			// If the Target Name contains an invalid character or is longer than 100 characters, return a TARGET_NAME_INVALID status back.
			if (person.getTargetName().indexOf("|") >= 0 || person.getTargetName().length() > 100) {
				status = SoapReturnStatus.TARGET_NAME_INVALID;
			// If the Target Name specified is already in use in the company, return a TARGET_NAME_IN_USE status back.
			} else if (personService.checkIfTargetNameExistsForOrg(person.getTargetName(), personObj.getOrganization().getId(), personObj.getId())) {
				status = SoapReturnStatus.TARGET_NAME_IN_USE;
			}
		}
		// If First Name is supplied and the name is longer than 100 characters, return a FIRST_NAME_INVALID status back.
		if (status == null && !StringUtility.isEmptyString(person.getFirstName()) && person.getFirstName().length() > 100) {
			status = SoapReturnStatus.FIRST_NAME_INVALID;
		}
		// If Last Name is supplied and the name is longer than 100 characters, return a LAST_NAME_INVALID status back.
		if (status == null && !StringUtility.isEmptyString(person.getLastName()) && person.getLastName().length() > 100) {
			status = SoapReturnStatus.LAST_NAME_INVALID;
		}
		// If Site is supplied
		if (status == null) {
			List<Site> siteList = organizationService.getSitesInOrg(personObj.getOrganization());
			// A null site list, like an empty site name, means the site is not checked and not
			// changed; the first case-insensitive match is used.
			if (siteList != null && !StringUtility.isEmptyString(person.getSite())) {
				boolean isInvalidSite = true;
				for (Site s : siteList) {
					if (s.getName().equalsIgnoreCase(person.getSite())) {
						siteObj = s;
						isInvalidSite = false;
						break;
					}
				}
				// If the name does not match a site name in the company, return a SITE_INVALID status back.
				if (isInvalidSite) {
					status = SoapReturnStatus.SITE_INVALID;
				}
			}
		}
		// If Language is supplied
		if (status == null) {
			List<OrgLanguage> languageList = organizationService.getLanguagesInOrg(personObj.getOrganization());
			// Same rule as for sites: a null list or an empty name leaves the language unchanged.
			if (languageList != null && !StringUtility.isEmptyString(person.getLanguage())) {
				boolean isInvalidLanguage = true;
				for (OrgLanguage lang : languageList) {
					if (lang.getLanguage().getName().equalsIgnoreCase(person.getLanguage())) {
						preferredLanguage = lang;
						isInvalidLanguage = false;
						break;
					}
				}
				// If the name does not match a language name in the company, return a LANGUAGE_INVALID status back.
				if (isInvalidLanguage) {
					status = SoapReturnStatus.LANGUAGE_INVALID;
				}
			}
		}
		// If Time Zone is supplied
		if (status == null) {
			List<OrgTimeZone> timeZoneList = organizationService.getTimeZonesInOrg(personObj.getOrganization());
			// Same rule as for sites: a null list or an empty name leaves the time zone unchanged.
			if (timeZoneList != null && !StringUtility.isEmptyString(person.getTimeZone())) {
				boolean isInvalidTimeZone = true;
				for (OrgTimeZone orgTimeZone : timeZoneList) {
					if (orgTimeZone.getTimeZone().getName().equalsIgnoreCase(person.getTimeZone())) {
						preferredTimezone = orgTimeZone;
						isInvalidTimeZone = false;
						break;
					}
				}
				// If the name does not match a time zone name in the company, return a TIMEZONE_INVALID status back.
				if (isInvalidTimeZone) {
					status = SoapReturnStatus.TIMEZONE_INVALID;
				}
			}
		}
		
		if(status == null){
			// If the Role array is not supplied or empty, return a ROLE_REQUIRED status back.
			if(person.getRoles() == null || person.getRoles().getRole() == null || person.getRoles().getRole().length == 0) {
				status = SoapReturnStatus.ROLE_REQUIRED;
			} else {
				// For each element of the Role array, check if the Role name matches an existing administrative group in this company.
			// If at least one does not match, return a ROLE_INVALID status back.
				Collection<AdministrativeGroup> viewableRoles = organizationService.getViewableAdministrativeGroupsInOrg(personObj.getOrganization());
				if(viewableRoles != null) {
					for(SoapRole soapRole : person.getRoles().getRole()) {
						boolean isInvalidRole = true;
						for(AdministrativeGroup role : viewableRoles) {
							// An empty role name is accepted without adding a role, but only when
							// the company has at least one viewable role, because this check runs
							// inside the inner loop.
							if("".equals(soapRole.getName())) {
								isInvalidRole = false;
								break;
							} else if(role.getName().equalsIgnoreCase(soapRole.getName())) {
								roleList.add(role);
								isInvalidRole = false;
								break;
							}
						}
						if(isInvalidRole) {
							status = SoapReturnStatus.ROLE_INVALID;
							break;
						}
					}
				}
			}
		}
		
		// Check the Supervisor field, requires "ability.act.PersonSupervisor" permission
		// The following applies if the Supervisor array is not empty:
		if(status == null && person.getSupervisors() != null && person.getSupervisors().getSupervisor() != null && person.getSupervisors().getSupervisor().length > 0){
			// If no existing person in the current company matches the Target Name of any element of the Supervisor array, 
			// do not perform the update operation and return a SUPERVISOR_INVALID status back.
			SoapSupervisorList soapSupervisorList = person.getSupervisors();
			if(soapSupervisorList != null && soapSupervisorList.getSupervisor().length > 0){
				SoapSupervisor[] soapSupervisorArray = soapSupervisorList.getSupervisor();
				long orgId = webServiceUser.getOrganization().getId();
				for(int i=0; i < soapSupervisorArray.length; i++) {
					// Supervisor entries with an empty target name are skipped. Any non-empty name
					// must resolve in the web service user's organization and hold the supervisor
					// permission.
					if(!StringUtility.isEmptyString(soapSupervisorArray[i].getTargetName())){
						Person per = personService.getPersonByTargetNameInOrg(soapSupervisorArray[i].getTargetName(), orgId);
						if(per == null) {
							status = SoapReturnStatus.SUPERVISOR_INVALID;
							break;
						} else if(!(per.hasPermission("ability.act.PersonSupervisor"))) {
							status = SoapReturnStatus.SUPERVISOR_INVALID;
							break;
						} else {
							supervisorList.add(per);
						}
					}
				}
			}
		}
		
		// Check the Phone Login field
		if (status == null) {
			// If the Phone Login array is not supplied or if the hasPhoneLogin field is set to true 
			// and either the phoneLogin field or the phonePassword field is empty, 
			// return a PHONE_LOGIN_REQUIRED status back.
			if (person.getPhoneLogin() == null
					|| (person.getPhoneLogin().isHasPhoneLogin() && 
						(StringUtility.isEmptyString(person.getPhoneLogin().getPhoneLogin()) || StringUtility.isEmptyString(person.getPhoneLogin().getPhonePassword())))) {
				status = SoapReturnStatus.PHONE_LOGIN_REQUIRED;
			}	
			// If phoneLogin is supplied
			if (status == null && 
				person.getPhoneLogin().isHasPhoneLogin() && 
				!StringUtility.isEmptyString(person.getPhoneLogin().getPhoneLogin())) {
				String login = person.getPhoneLogin().getPhoneLogin();
				boolean isNumeric = login.matches("[0-9]+");
				boolean isValidValue = true;
				boolean isValidLength = login.length() <= 30;
				// If the value is not numeric, contains more than 30 digits, or has a value less than 1, return a PHONE_LOGIN_INVALID status back.
				if (isNumeric && isValidLength) {
					// Parsed as a double because a login of up to 30 digits overflows long (19
					// digits at most); the value only has to be compared with zero, so "000" gives
					// 0 and is rejected while "0001" gives 1 and passes.
					if (Double.parseDouble(login) <= 0) {
						isValidValue = false;
					}
				}
				
				if ((!isNumeric) || (!isValidLength) || (!isValidValue)) {
					status = SoapReturnStatus.PHONE_LOGIN_INVALID;
				// If the login is already in use in the company
				} else if (personService.checkIfPhoneLoginExistsForOrg(login, personObj.getOrganization(), personObj.getId())) {
					status = SoapReturnStatus.PHONE_LOGIN_IN_USE;
				}
			}	
			// If phonePassword is supplied
			if (status == null &&
				person.getPhoneLogin().isHasPhoneLogin() && 
				!StringUtility.isEmptyString(person.getPhoneLogin().getPhonePassword())) {
				String pass = person.getPhoneLogin().getPhonePassword();
				boolean isNumeric = pass.matches("[0-9]+");
				boolean isValidLength = pass.length() <= 30;
				// If the value is not numeric or contains more than 30 digits, return a PHONE_PASSWORD_INVALID status back.
				if ((!isNumeric) || (!isValidLength)) {
					status = SoapReturnStatus.PHONE_PASSWORD_INVALID;
				}	
				// If the phone password does not meet the minimum password size requirement for the company, return a PHONE_PASSWORD_VIOLATES_POLICY status back.
				if(status == null && pass.length() < personObj.getOrganization().getPasswordPolicy().getMinimumSize()) {
					status = SoapReturnStatus.PHONE_PASSWORD_VIOLATES_POLICY;
				}
			}
		}
		
		// Check the Web Login field
		if (status == null) {
			// If the Web Login array is not supplied or if all fields in the array are empty, return a WEB_LOGIN_REQUIRED status back.
			if (person.getWebLogin() == null
					|| ((StringUtility.isEmptyString(person.getWebLogin().getLdapDomain())) &&
						(StringUtility.isEmptyString(person.getWebLogin().getLogin())) &&
						(StringUtility.isEmptyString(person.getWebLogin().getPassword())) &&
						(StringUtility.isEmptyString(person.getWebLogin().getType())))) {
				status = SoapReturnStatus.WEB_LOGIN_REQUIRED;
			}
			// If the login field is supplied
			if (status == null && !StringUtility.isEmptyString(person.getWebLogin().getLogin())) {
				// If the login contains more than 100 characters, return a WEB_LOGIN_INVALID status back.
				if (person.getWebLogin().getLogin().length() > 100) {
					status = SoapReturnStatus.WEB_LOGIN_INVALID;
				// If the login is already in use in the company, return a WEB_LOGIN_IN_USE status back.
				} else if (personService.checkIfWebLoginExistsForOrg(person.getWebLogin().getLogin(), personObj.getOrganization().getId(), personObj.getId())) {
					status = SoapReturnStatus.WEB_LOGIN_IN_USE;
				}
			}
			// If the password field is supplied
			if (status == null && !StringUtility.isEmptyString(person.getWebLogin().getPassword())) {
				// If the password contains more than 30 characters, return a WEB_PASSWORD_INVALID status back.
				if (person.getWebLogin().getPassword().length() > 30) {
					status = SoapReturnStatus.WEB_PASSWORD_INVALID;
				}
				
				// If the password does not meet the minimum password size requirement for the company, return a WEB_PASSWORD_VIOLATES_POLICY status back.
				if(status == null && person.getWebLogin().getPassword().length() < personObj.getOrganization().getPasswordPolicy().getMinimumSize()) {
					status = SoapReturnStatus.WEB_PASSWORD_VIOLATES_POLICY;
				}
			}
			// If the type field is supplied
			if (status == null && !StringUtility.isEmptyString(person.getWebLogin().getType())) {
				// If the type is not NATIVE or LDAP, return a WEB_LOGIN_TYPE_INVALID status back.
				if (!person.getWebLogin().getType().equalsIgnoreCase("NATIVE") && !person.getWebLogin().getType().equalsIgnoreCase("LDAP")) {
					status = SoapReturnStatus.WEB_LOGIN_TYPE_INVALID;
				// If the type is LDAP and the ldapDomain field is empty, return an LDAP_DOMAIN_MISSING status back. 
				} else if (person.getWebLogin().getType().equalsIgnoreCase("LDAP") && StringUtility.isEmptyString(person.getWebLogin().getLdapDomain())) {
					status = SoapReturnStatus.LDAP_DOMAIN_MISSING;
				// If the type is LDAP and the ldapDomain field does not match a valid LDAP domain in the company, 
				//return an LDAP_DOMAIN_INVALID status back.
				} else if (person.getWebLogin().getType().equalsIgnoreCase("LDAP") &&
						organizationService.getOrgLDAPDomainByNameInOrg(personObj.getOrganization().getId(), person.getWebLogin().getLdapDomain()) == null) {
					status = SoapReturnStatus.LDAP_DOMAIN_INVALID;
				}
			}
		}
		
		// Validate the Custom Field values, if present 
		if (status == null) {
			boolean isEmptyCustomFields = person.getCustomFields() == null || person.getCustomFields().getCustomField() == null ||
				person.getCustomFields().getCustomField().length == 0;
			// This is only relevant if the Custom Fields array contains at least one element.
			if (!isEmptyCustomFields) {
				// Set up a map to store the valid Custom Fields
				customFieldMap = new HashMap<Long, String>();
				
				// For each Custom Field field name specified
				SoapCustomField[] soapCustomFieldArray = person.getCustomFields().getCustomField();
				for (SoapCustomField customField : soapCustomFieldArray) {
					// If a field name is supplied
					if (customField.getName().length() > 0) {
						CustomField field = customService.getCustomFieldByName(customField.getName());
						if (field == null) {
							// If the field name does not match an existing custom field, return a CUSTOM_FIELD_INVALID status back.
							status = SoapReturnStatus.CUSTOM_FIELD_INVALID;
							break;
						} else {
							// A mandatory field must have a non-empty value. An empty value on an
							// optional field passes and is not added to the map.
							if (field.isMandatory() && customField.getValue().length() == 0) {
								// If that custom field is mandatory and the corresponding value is missing (empty), 
								// return a CUSTOM_FIELD_VALUE_INVALID status back.
								status = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
								break;
							}
							// If the corresponding value was supplied, perform validation based on the type of that custom field. 
							// For all other validation errors, return a CUSTOM_FIELD_VALUE_INVALID status back.
							if (customField.getValue().length() > 0) {
								if (field.getEnumType().equals(CustomType.BOOLEAN)) {
									// For BOOLEAN custom field types, the corresponding value should be one of “true” or “false”
									if (!customField.getValue().equalsIgnoreCase("true") && !customField.getValue().equalsIgnoreCase("false")) {
										status = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
										break;
									}
								} else if (field.getEnumType().equals(CustomType.LIST)) {
									// For LIST custom field types, the corresponding value must be a member of the pre-defined list set in the Custom Field definition.
									boolean valid = false;
									for (String value : field.getValues()) {
										if (customField.getValue().equalsIgnoreCase(value)) {
											valid = true;
											break;
										}
									}
									if (!valid) {
										status = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
										break;
									}
								} else if (field.getEnumType().equals(CustomType.STRING)) {
									// For STRING custom field types, the corresponding value must have a length greater than or equal to the minimum length (if any) set in the definition.
									// For STRING custom field types, the corresponding value must have a length less than or equal to the maximum length (if any) set in the definition.
									if ((field.getMax() != null) && (field.getMin() != null) &&
											(customField.getValue().length() > field.getMaxValue() || customField.getValue().length() < field.getMinValue())) {
										status = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
										break;
									}
								} else if (field.getEnumType().equals(CustomType.INTEGER)) {
									// For INTEGER custom field types, the corresponding value must be numeric.
									// For INTEGER custom field types, the corresponding value must have a value greater than or equal to the minimum value (if any) set in the definition.
									// For INTEGER custom field types, the corresponding value must have a value less than or equal to the maximum value (if any) set in the definition.
									try {
										// A value outside the int range makes parseInt throw,
										// which the catch below reports as
										// CUSTOM_FIELD_VALUE_INVALID.
										int value = Integer.parseInt(customField.getValue());
										if (value > field.getMaxValue() || value < field.getMinValue()) {
											status = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
											break;
										}
									} catch (Exception e) {
										//this means that the input value is non-numeric
										status = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
										break;
									}
								} else if (field.getEnumType().equals(CustomType.FLOAT)) {
									// For FLOAT custom field types, the corresponding value must be numeric.
									// For FLOAT custom field types, the corresponding value must have a value greater than or equal to the minimum value (if any) set in the definition.
									// For FLOAT custom field types, the corresponding value must have a value less than or equal to the maximum value (if any) set in the definition.
									try {
										float value = Float.parseFloat(customField.getValue());
										if (value > Float.parseFloat(field.getMax()) || value < Float.parseFloat(field.getMin())) {
											status = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
											break;
										}
									} catch (Exception e) {
										//this means that the input value is non-numeric
										status = SoapReturnStatus.CUSTOM_FIELD_VALUE_INVALID;
										break;
									}
								}
								// If we get to this point, then the validation was successful
								if (status == null) {
									// Only fields with a non-empty value that passed validation
									// enter the map; customFieldMap stays null when the request
									// has no custom fields.
									customFieldMap.put(field.getId(), customField.getValue());
								}
							}
						}
					}
				}
			}
		}
		
		// Validate the Custom Attribute, if present 
		boolean isEmptyCustomAttributes = person.getCustomAttributes() == null ||
			person.getCustomAttributes().getCustomAttribute() == null || 
			person.getCustomAttributes().getCustomAttribute().length == 0;
		if (status == null && (!isEmptyCustomAttributes)) {
			Collection cateList = customService.getAllCustomAttributeCategoriesInOrg(personObj.getOrganization().getId());
			SoapCustomAttributeList customAttributeList  = person.getCustomAttributes();
			for (SoapCustomAttribute attribute : customAttributeList.getCustomAttribute()) {
				if (attribute.getName() != null) {
					boolean isValidName = false;
					
					// the organization has no custom attribute category. 
					// force to pass; as this valid case is not handled in the following loop.
					if (cateList.size() == 0 && attribute.getName().length() == 0) { 
						isValidName = true;
					}
					
					// If the Attribute name is not empty, it must correspond to a custom attribute category name that exists in the organization;
					// otherwise, it's invalid.
					for (Object c1 : cateList) {
						AttributeCategory cate = (AttributeCategory) c1;
						if (cate.getName().equalsIgnoreCase(attribute.getName())) {
							isValidName = true;
							// if the Attribute name exists in the organization,
							// the Value must be one of the attribute names setup for this Attribute name/category in the organization.
							boolean isInvalidValue = true;
							// When the category matches, an empty value is always invalid, and a
							// non-empty value must match one of the category's attribute names,
							// ignoring case.
							if (!StringUtility.isEmptyString(attribute.getValue())) {
								for (Object a1 : cate.getAttributes()) {
									Attribute attr = (Attribute) a1;
									if (attr.getName().equalsIgnoreCase(attribute.getValue())) {
										isInvalidValue = false;
										break;
									}
								}
							}
							if (isInvalidValue) {
								status = SoapReturnStatus.CUSTOM_ATTRIBUTE_VALUE_INVALID;
								break;
							}
						} else {
							// If the Attribute name is empty, then it's valid.
							if (attribute.getName().length() == 0 ) {
								isValidName = true;
							}
						}
					}
					
					if (!isValidName) {
						status = SoapReturnStatus.CUSTOM_ATTRIBUTE_INVALID;
						break;
					}
				}
				
				// Leaves the outer loop as soon as the inner loop sets a value error, since its
				// own break only exits the category loop.
				if (status != null) {
					break;
				}
			}
		}
	
		if(status == null){
			try{
				//save update user request
				boolean isActive = person.isActive();
				if(isActive){
					personObj.setStatus(Status.ACTIVE);
				} else{
					personObj.setStatus(Status.INACTIVE);
				}
				
				//set has mobile access
				personObj.setHasMobileAccess(person.isHasMobileAccess());
				// Active status, mobile access and externally owned are always overwritten from
				// the request, whereas names, site, language and time zone only change when
				// supplied.
				personObj.setExternallyOwned(person.isExternallyOwned());
				
				if(!StringUtility.isEmptyString(person.getFirstName())){
					personObj.setFirstName(person.getFirstName());
				}
				
				if(!StringUtility.isEmptyString(person.getLastName())){
					personObj.setLastName(person.getLastName());
				}
				
				if(!StringUtility.isEmptyString(person.getTargetName())){
					personObj.setTargetName(person.getTargetName());
				}
				if(siteObj != null){
					personObj.setCurrentSite(siteObj);
				}
				if(preferredLanguage != null){
					personObj.setPreferredLanguage(preferredLanguage);
				}
				if(preferredTimezone != null){
					personObj.setPreferredTimezone(preferredTimezone);
				}
				
				// roles are only replaced when at least one role was matched
				if(!roleList.isEmpty()){
					personObj.setAdministrativeGroups(roleList);
				}
				// Unlike roles, supervisors are always replaced, so a request with no supervisors
				// leaves the person with an empty supervisor set.
				personObj.setSupervisors(supervisorList);
				
				// The phone login and password are written only together, and only when
				// hasPhoneLogin is set and both are non-empty.
				if (person.getPhoneLogin().isHasPhoneLogin() &&
					!StringUtility.isEmptyString(person.getPhoneLogin().getPhoneLogin()) && 
					!StringUtility.isEmptyString(person.getPhoneLogin().getPhonePassword())) 
				{
					personObj.setPhoneLogin(person.getPhoneLogin().getPhoneLogin());
					personObj.setPhonePassword(person.getPhoneLogin().getPhonePassword());
				}
				
				//lets assume that if we get this far, we are updating the user_setup's WebCredential
				WebCredential tmpWebCred = null;
				// only set when the credential type changes; otherwise stays null
				WebCredential newWebCred = null;
				NativeCredential newNativeCred = null;
				LDAPCredential newLdapCred = null;
				WebCredential existingWebCred = personObj.getWebCredential();
				tmpWebCred = existingWebCred;
				if (!StringUtility.isEmptyString(person.getWebLogin().getType()) && person.getWebLogin().getType().equalsIgnoreCase("LDAP")) {
					// if the login type is changed from NATIVE to LDAP, set up the LDAPCredential
					if (personObj.getWebCredentialType() != CredentialType.LDAP) {
						// The new credential is built from the existing one and copies its hash
						// and salt, so the user's password carries over the type change. A
						// non-null newWebCred tells the final save to replace the stored
						// credential.
						newLdapCred = new LDAPCredentialImpl(existingWebCred);
						newLdapCred.setLastChangeTime(new Date());
						newLdapCred.setCredential(existingWebCred.getCredential());
						newLdapCred.setCredentialSalt(existingWebCred.getCredentialSalt());
						newWebCred = newLdapCred;
						tmpWebCred = newLdapCred;
					}
					OrgLDAPDomain domain = organizationService.getOrgLDAPDomainByNameInOrg(personObj.getOrganization().getId(), person.getWebLogin().getLdapDomain());
					((LDAPCredential)tmpWebCred).setOrgLDAPDomain(domain);
				} else if (!StringUtility.isEmptyString(person.getWebLogin().getType()) && person.getWebLogin().getType().equalsIgnoreCase("NATIVE") 
						&&	personObj.getWebCredentialType() != CredentialType.NATIVE) {
					// if the login type is changed from LDAP to NATIVE, set up the NativeCredential
					newNativeCred = new NativeCredentialImpl(existingWebCred);
					newNativeCred.setLastChangeTime(new Date());
					newNativeCred.setCredential(existingWebCred.getCredential());
					newNativeCred.setCredentialSalt(existingWebCred.getCredentialSalt());
					newWebCred = newNativeCred;
					tmpWebCred = newNativeCred;
				} 
				//map login
				if (!StringUtility.isEmptyString(person.getWebLogin().getLogin())) {
					String name = person.getWebLogin().getLogin();
					// The comparison is case-sensitive, so a change in case alone counts as a
					// change; the lowercase copy is updated with the name.
					if(!name.equals(personObj.getWebLogin())){
						tmpWebCred.setName(name);
						tmpWebCred.setNameLower(name.toLowerCase());
						tmpWebCred.setLastChangeTime(new Date());
					}
				}
				//map password
				if (!StringUtility.isEmptyString(person.getWebLogin().getPassword())) {
					String webPassword = person.getWebLogin().getPassword();
					byte[] saltBytes = tmpWebCred.getSaltBytes();
					//if the salt bytes were null, regenerate the salt bytes
					if (saltBytes == null) {
						// A fresh salt is only generated when the credential has none; it is
						// stored with the hash below only if the hash differs.
						saltBytes = StringUtility.generateSaltBytes();
					}
					String encryptedPassword = StringUtility.encrypt(webPassword, saltBytes);
					// The new password is hashed with the credential's current salt so that an
					// unchanged password produces the stored hash; the credential is then left
					// alone and its last change time is kept.
					if(!encryptedPassword.equals(personObj.getWebPassword())){
						tmpWebCred.setCredential(encryptedPassword);
						tmpWebCred.setSaltBytes(saltBytes);
						tmpWebCred.setLastChangeTime(new Date());
					}
				}

				// Existing custom attributes are removed and rebuilt only when the request carries
				// custom attributes; otherwise they stay as they are.
				if (!isEmptyCustomAttributes) {
					// if the code gets to this point,
					// remove any existing custom attributes for the user_setup (check if the object is null)
					if (personObj.getCustomAttributes() != null && personObj.getCustomAttributes().size() > 0) {
						Collection attributeIds = new ArrayList();
						for (Iterator iter = personObj.getCustomAttributes().iterator(); iter.hasNext();) {
							Attribute attribute = (Attribute) iter.next();
							attributeIds.add(String.valueOf(attribute.getId()));
						}
						personService.removeCustomAttributes(String.valueOf(personObj.getId()), attributeIds);
					}
					// if the user_setup has set any custom attributes, set them here
					Collection orgCategoryList = customService.getAllCustomAttributeCategoriesInOrg(personObj.getOrganization().getId());
					// Only pairs that match a category and one of its attribute names, ignoring
					// case, are added; validation above has already rejected all other non-empty
					// names.
					for (SoapCustomAttribute attr : person.getCustomAttributes().getCustomAttribute()) {
						for (Iterator i = orgCategoryList.iterator(); i.hasNext();) {
							CustomAttributeCategory attributeCategory = (CustomAttributeCategory) i.next();
							if (attributeCategory.getName().equalsIgnoreCase(attr.getName())) {
								for (Iterator j = attributeCategory.getAttributes().iterator(); j.hasNext();) {
									Attribute a = (Attribute) j.next();
									if (a.getName().equalsIgnoreCase(attr.getValue())) {
										personObj.addCustomAttribute(customService.getCustomAttribute(String.valueOf(a.getId())));
										break;
									}
								}
							}
						}
					}
					try {
						personService.saveOrUpdatePerson(personObj);
					} catch (TelviRoLicenseViolatedException e) {
						status = SoapReturnStatus.USER_OR_MOBILE_GATEWAY_USER_EXCEED_QUOTA_OR_LICENSE;
					}
				}
				
				try {
					// Custom field values and a replacement credential, when newWebCred is
					// non-null, are saved together with the person; OK is set only after this save
					// returns.
					personService.saveOrUpdatePerson(personObj, customFieldMap, newWebCred);
					status = SoapReturnStatus.OK;
				} catch (TelviRoLicenseViolatedException e) {
					status = SoapReturnStatus.USER_OR_MOBILE_GATEWAY_USER_EXCEED_QUOTA_OR_LICENSE;
				}
			}catch(Exception e){
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		
		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		}

		// An audit event is recorded for every call with its final status, including
		// authentication and validation failures; orgId is null when no organization was found.
		Date serverTimestamp = addNewWebServiceAuditEvent(user, "UpdateUser", status, clientTime, clientIP, clientOSUser, orgId);
		
		return new UpdateUserReturn(serverTimestamp, status);
	}
}

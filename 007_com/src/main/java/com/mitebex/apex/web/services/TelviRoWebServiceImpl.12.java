package com.mitebex.apex.web.services;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.exceptions.TelviRoLicenseViolatedException;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.services.view.AccessService;
import com.mitebex.apex.services.view.CustomService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.web.soap.AddUserReturn;
import com.mitebex.apex.web.soap.CustomAttributes;
import com.mitebex.apex.web.soap.CustomFields;
import com.mitebex.apex.web.soap.DeleteUserReturn;
import com.mitebex.apex.web.soap.QueryUserReturn;
import com.mitebex.apex.web.soap.SoapCustomAttribute;
import com.mitebex.apex.web.soap.SoapFindCustomField;
import com.mitebex.apex.web.soap.SoapFindSupervisor;
import com.mitebex.apex.web.soap.SoapPersonParameters;
import com.mitebex.apex.web.soap.SoapQueryUser;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.SoapRole;
import com.mitebex.apex.web.soap.SoapUserService;
import com.mitebex.apex.web.soap.WebUserLogin;
import com.mitebex.foundation.utility.StringUtility;
import java.util.Collection;
import java.util.Date;
import org.hibernate.exception.LockAcquisitionException;
import org.springframework.dao.CannotAcquireLockException;

/**
 * Each operation runs the same chain: validate the company, authenticate, check the per-operation
 * permission, parse the client timestamp, do the work, then always write an audit event. Every
 * step after the company check runs only while status is still null, so the first failure is the
 * one reported and audited.
 */
public class TelviRoWebServiceImpl implements TelviRoWebService {
	protected PersonService personService;

	protected CustomService customService;
	
	protected WebServiceUserService webServiceUserService;
	
	protected OrganizationService organizationService;

	protected AccessService accessService;
	
	private LicenseComponentRegistry licenseComponentRegistry;
	
	/**
	 * The Web Service: Query User web service checks a recipient exists in
	 * the system and returns its details.
	 * @return  soapReturnStatus.OK - If the recipient exists in the system
	 *          soapReturnStatus.UNKNOWN_USER - if the recipient is not in the system 
	 */
	@Override
	public QueryUserReturn QueryUser(final String user, final String password, 
			  final String clientTimestamp, 
			  final String clientIP, final String clientOSUser, 
			  String company,
			  final String targetName) {
		
		String methodName = "QueryUser";

		SoapReturnStatus status = null;
		
		SoapQueryUser soapQueryUser = null;

		// if company id defaults to what parameter use?
		status = validateCompany(company.trim());
		
		// Do not return errors until after auditing if we can help it.
		// These variables are used for auditing
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		
		// Find the web service user and organization if we haven't already
		// encountered a failed status
		if(status == null) {
			// An empty company becomes the default organization's name only under a
			// non-multi-tenant license. Under a multi-tenant license the empty name goes to
			// authentication and the organization lookup unchanged. The test reads the untrimmed
			// parameter.
			if(StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
				company = organizationService.getDefaultOrganization().getName();
			}
		
			// why are we authenticating before checking if web service is denied?
			webServiceUser =  getAuthenticatedWebServiceUser(user, 
					password, company);
			
			organization = organizationService.getOrganizationByName(company);
		}
		
		// Fail on null web service user
		if(status == null && webServiceUser == null) {								
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		
		// Fail on the web service user not having permission
		if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.QUERY_USER.getFormattedName())) {								
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		// Parsed before the status check so the audit always gets the client time when one can be
		// read. An empty timestamp is allowed and leaves clientTime null. Only a non-empty string
		// that fails to parse is rejected.
		Date clientTime = getDateFromString(clientTimestamp);
			
		if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {								
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
		
		if (status == null) {
			
			Person person = personService.getPersonByTargetNameInOrg(targetName, organization.getId());
			
			if (person == null) {
				status = SoapReturnStatus.UNKNOWN_USER;
			}
			else {
				try {
					
					soapQueryUser = new SoapQueryUser();
					soapQueryUser.setActive(person.isActive());
					soapQueryUser.setHasMobileAccess(person.getHasMobileAccess());
					soapQueryUser.setExternallyOwned(person.isExternallyOwned());
					soapQueryUser.setFirstName(person.getFirstName());
					soapQueryUser.setLastName(person.getLastName());
					if (person.getPhoneLogin()!=null) {
						soapQueryUser.setPhoneLogin(person.getPhoneLogin());
					}
					soapQueryUser.setWebUserLogin(new WebUserLogin(person.getWebLogin(), person.getWebCredentialType()));
					soapQueryUser.setLanguage(person.getPreferredLanguage().getLanguage().getName());
					soapQueryUser.setTimeZone(person.getPreferredTimezone().getTimeZone().getName());
					soapQueryUser.setTargetName(person.getTargetName());
					
					
					int i = 0;
					// The array is sized from the collection and then filled by iterating the same
					// collection. The two must agree, or the loop overruns the array or leaves
					// trailing nulls.
					SoapFindSupervisor[] supervisors = new SoapFindSupervisor[person.getSupervisors().size()];
									
					for (Person supervisor : person.getSupervisors()) {
						supervisors[i] = new SoapFindSupervisor(supervisor.getTargetName());
						i++;		
					}
					
					soapQueryUser.setSupervisors(supervisors);														
					soapQueryUser.setSite(person.getCurrentSite().getName());
					
					Collection<AdministrativeGroup> adminGroupList = person.getViewableAdministrativeGroups();
					SoapRole[] roles = new SoapRole[adminGroupList.size()];
					
					i=0;
					for (AdministrativeGroup adminGroup : adminGroupList) {
						roles[i] = new SoapRole();
						roles[i].setName(adminGroup.getName());
						i++;
					}
					
				    soapQueryUser.setRoles(roles);					
					i=0;
					// One entry is produced for every custom field of the person's organization.
					// The value is left unset when the person has none for that field, so a
					// missing field and an empty value look alike to the caller.
					SoapFindCustomField[] customFieldsArray = new SoapFindCustomField[(person.getOrganization().getCustomFields().size())];					
					for (CustomField attribute : person.getOrganization().getCustomFields()) {							
						customFieldsArray[i] = new SoapFindCustomField();
						customFieldsArray[i].setName(attribute.getName());
						
						Long customFieldId = attribute.getId();
						if (person.getCustomValueForFieldId(customFieldId) != null) {
							customFieldsArray[i].setValue(person.getCustomValueForFieldId(customFieldId));
						}
						
						i++;		
					}
					soapQueryUser.setCustomFields(new CustomFields(customFieldsArray));
							
					//Custom Attributes.
					i=0;
					SoapCustomAttribute[] customAttributesArray = new SoapCustomAttribute[(person.getCustomAttributes().size())];
					
					for (Attribute attribute : person.getCustomAttributes()) {							
						customAttributesArray[i] = new SoapCustomAttribute(attribute.getCategory().getName(), attribute.getName());
						i++;		
					}
					soapQueryUser.setCustomAttributes(new CustomAttributes(customAttributesArray));
					
					
					status = SoapReturnStatus.OK;
					
				}
				catch (Exception e) {
					status=SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
				}
			}
		}

		// Record the audit event
		Long orgId = null;
		// The organization is still null when the company check failed, and the event is then
		// audited with a null organization id.
		if(organization != null) {									
			orgId = organization.getId();
		}
		Date serverTimestamp = addNewWebServiceAuditEvent(user, 
				"QueryUser", status, 
				clientTime, clientIP, 
				clientOSUser, orgId);

		
		return new QueryUserReturn(serverTimestamp, status, soapQueryUser);
		
	}

	/**
	 * Deletes a person by target name, or a web service user of that name if no person matches.
	 * Deletion is refused while the person is the last supervisor of a group, the last company
	 * admin or the last Super Admin.
	 */
	@Override
	public DeleteUserReturn DeleteUser(final String user, final String password, 
			  final String clientTimestamp, 
			  final String clientIP, final String clientOSUser, 
			  String company,
			  final String targetName) {
		
		String methodName = "DeleteUser";
		
		SoapReturnStatus status = null;

		// if company id defaults to what parameter use?
		status = validateCompany(company.trim());
		
		// Do not return errors until after auditing if we can help it.
		// These variables are used for auditing
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		
		// Find the web service user and organization if we haven't already
		// encountered a failed status
		if(status == null) {
			if(StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
				company = organizationService.getDefaultOrganization().getName();
			}
		
			// why are we authenticating before checking if web service is denied?
			webServiceUser =  getAuthenticatedWebServiceUser(user, 
					password, company);
			
			organization = organizationService.getOrganizationByName(company);
		}
		
		// Fail on null web service user
		if(status == null && webServiceUser == null) {								
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		
		// Fail on the web service user not having permission
		if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_USER.getFormattedName())) {								
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		Date clientTime = getDateFromString(clientTimestamp);
			
		if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {								
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		
		if (status == null) {						
			//if person is null - check if webserviceuser
			Person person = personService.getPersonByTargetNameInOrg(targetName, organization.getId());
													
			// With no person of that target name, the name may belong to a web service user. That
			// lookup uses the authenticated web service user's organization rather than the
			// organization found by company name.
			if (person == null) {
				Recipient recipient = accessService.getRecipientByTargetName(webServiceUser.getOrganization(), targetName);
				
				if (recipient == null) {
					status = SoapReturnStatus.UNKNOWN_USER;
				}
				
				//if recipient is not null, check if belongs to webservice
				if (recipient != null) {
					if(!recipient.getCategory().equals(RecipientCategory.WEB_SERVICE_USER)) {
						status = SoapReturnStatus.UNKNOWN_USER;
					}
				}
				
				// we know it is a webservice user if control passes here 
				//so there's no need to check for coverage, last company admin, etc. 
				if (status == null) {
					try {
						// The cast is valid only because the category check above leaves status
						// null for WEB_SERVICE_USER recipients alone.
						webServiceUserService.deleteWebServiceUser((WebServiceUser)recipient);
						status= SoapReturnStatus.OK;
					}
					catch (Exception e) {
						status=SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
					}
				}
			}
			else {
				try {			
					//Check if User is the last supervisor for some coverages
					for (Group group : person.getCoveragesSupervised()) {						
						if (group.getSupervisors().size() <= 1) {
							status=SoapReturnStatus.USER_IS_THE_LAST_SUPERVISOR_FOR_SOME_GROUP;
						}
					}
					
					if (status == null) {						
						//Check if the User is the last Company Admin
						if (person.isCompanyAdmin() && person.isMergedAccount()) {																
							if (personService.findCompanyAdministrators(person, 
									webServiceUser.getOrganization()).size() <= 1) {
								status=SoapReturnStatus.USER_IS_THE_LAST_COMPANY_ADMIN;
							}
						}
						//For a non-merged Super Admin, check whether this person is
						//the last Super Admin via their group
						else if (!person.isMergedAccount() && person.isSuperAdmin()) {
							// The role is looked up by the literal group name "Super Admin" within
							// the web service user's organization.
							AdministrativeGroup role = accessService.getAdminGroupByNameAndOrg("Super Admin", 
									webServiceUser.getOrganization());
							
							if (personService.findPersonsByAdministrativeGroups(person, 
									webServiceUser.getOrganization(), role).size() <= 1) {
								status=SoapReturnStatus.USER_IS_THE_LAST_SUPERADMIN;
							}
						}
					}
					
					if(status == null)  {
						
						// Retry the delete up to 10 times when the database
						// reports a lock failure.
						int retry = 0;
						// Makes at most 10 delete attempts, with no pause between them. Lock
						// failures on attempts 1 to 9 are swallowed and retried. On attempt 10 the
						// lock exception is rethrown, and the outer catch reports it as
						// UNKNOWN_APPLICATION_ERROR. Any other exception leaves the loop on the
						// first attempt.
						do {
							retry++;
							try {
								personService.deletePerson(person.getId());
								status= SoapReturnStatus.OK;
								break;
						        } 
						        catch (CannotAcquireLockException ex) { 
									if (retry >= 10) {
										throw ex;
									}
								}
						        catch (LockAcquisitionException ex) { 
									// Because retry never goes above 10, this == test behaves the
									// same as the >= test used for the other lock exception.
									if (retry == 10) {
										throw ex;
									}
								}
						        
						    } while (retry < 10);												
					}	
				}
				catch (Exception e) {
					status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
				}
				
			}
		}
		// Record the audit event
		Long orgId = null;
		if(organization != null) {									
			orgId = organization.getId();
		}
		Date serverTimestamp = addNewWebServiceAuditEvent(user, 
				"DeleteUser", status, 
				clientTime, clientIP, 
				clientOSUser, orgId);

		
		return new DeleteUserReturn(serverTimestamp, status);
	}


	/**
	 * <PRE>
	 * The Web Server: Add User web service allows a recipient to be added to the system.
	 * </PRE>
	 *  
	 * @param user The web service users username.
	 * @param password The web service users password.
	 * @param clientTimestamp The time the authentication request was sent.
	 * @param clientIP The web service users IP address as a <b>String</b>.
	 * @param clientOSUser The operating system user of the client.
	 * @param company The company to add this user to.  If empty and the license is not multi-tenant, the default Organization is used.
	 * @param person Every property of a User.
	 * 
	 * @return AddUserReturn
	 * <ul>
	 * <li>The server timestamp of the audit event.</li>
	 * <li>The status message of the request.  See <b>SoapReturnStatus</b> for all possible status messages.</li>
	 * </ul>
	 * 
	 */
	@Override
	public AddUserReturn AddUser( final String user, final String password, 
		final String clientTimestamp, 
		final String clientIP, final String clientOSUser, 
		String company,
		final SoapPersonParameters person)
	{		
		String methodName = "AddUser";

		SoapReturnStatus status = null;

		// if company id defaults to what parameter use?
		status = validateCompany(company.trim());
		
		// Do not return errors until after auditing if we can help it.
		// These variables are used for auditing
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		
		// Find the web service user and organization if we haven't already
		// encountered a failed status
		if(status == null) {
			if(StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
				company = organizationService.getDefaultOrganization().getName();
			}
		
			// why are we authenticating before checking if web service is denied?
			webServiceUser =  getAuthenticatedWebServiceUser(user, 
					password, company);
			
			organization = organizationService.getOrganizationByName(company);
		}
		
		// Fail on null web service user
		if(status == null && webServiceUser == null) {								
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		
		// Fail on the web service user not having permission
		if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_USER.getFormattedName())) {								
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		Date clientTime = getDateFromString(clientTimestamp);
			
		if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {								
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
		
		if (status == null) {
			try {						
				Person personObj = new PersonImpl();
				SoapUserService soapUserService = new SoapUserService(person.getTargetName(), person.getFirstName(), 
																	  person.getLastName(), person.isHasMobileAccess(),
																	  person.getTimeZone(), person.getLanguage(), person.getSite());
				// The new user is built in the authenticated web service user's organization, not
				// in the organization looked up by company name.
				soapUserService.init(organizationService, personService, customService,  webServiceUser.getOrganization());
				
				soapUserService.setActive(person.isActive());
				soapUserService.setExternallyOwned(person.isExternallyOwned());				
				soapUserService.setSoapRoleList(person.getRoles());				
				soapUserService.setPhoneLogin(person.getPhoneLogin());
				soapUserService.setWebLogin(person.getWebLogin());
				soapUserService.setSupervisorList(person.getSupervisors());
				soapUserService.setUser(personObj);
				soapUserService.setCustomAttributeList(person.getCustomAttributes());
				soapUserService.setCustomFieldList(person.getCustomFields());
				
				//Validate each property, stopping at the first failure
				if (status == null && !soapUserService.checkIfValidTargetName()) {
					status = SoapReturnStatus.TARGET_NAME_INVALID;			
				}
				if (status == null &&  soapUserService.checkIfTargetNameInUse()) {
					status = SoapReturnStatus.TARGET_NAME_IN_USE;
				}
				if (status == null &&  !soapUserService.checkIfValidFirstName()) {
					status = SoapReturnStatus.FIRST_NAME_INVALID;
				}
				if (status == null &&  !soapUserService.checkIfValidLastName()) {
					status = SoapReturnStatus.LAST_NAME_INVALID;
				}
				if (status == null &&  !soapUserService.checkIfValidSite()) {
					status = SoapReturnStatus.SITE_INVALID;
				}				
				if (status == null &&  !soapUserService.checkIfValidLanguage()) {
					status = SoapReturnStatus.LANGUAGE_INVALID;
				}
				if (status == null &&  !soapUserService.checkIfValidTimezone()) {
					status = SoapReturnStatus.TIMEZONE_INVALID;
				}				
				if (status == null &&  soapUserService.checkIfNoRole()) {
					status = SoapReturnStatus.ROLE_REQUIRED;
				}				
				if (status == null &&  !soapUserService.checkIfValidRoles()) {
					status = SoapReturnStatus.ROLE_INVALID;
				}
				if (status == null &&  !soapUserService.checkIfValidSupervisors()) {
					status = SoapReturnStatus.SUPERVISOR_INVALID;
				}				
				// getPhoneLogin() must not be null, since it is dereferenced here. Phone login
				// validation, in-use and password policy checks run only when the request asks for
				// a phone login.
				if (status == null && person.getPhoneLogin().isHasPhoneLogin()) {
					status = soapUserService.validatePhoneLogin();
					if (status == null && soapUserService.checkIfPhoneLoginInUse()) {
						status = SoapReturnStatus.PHONE_LOGIN_IN_USE;
					}
					if (status==null && soapUserService.checkIfPhonePasswordViolatePolicy()) {
						status = SoapReturnStatus.PHONE_PASSWORD_VIOLATE_POLICY;
					}
				}
				// Unlike the phone login, the web login is validated on every request.
				if (status == null) {
					status = soapUserService.validateWebLogin();							
				}
				if (status == null && soapUserService.checkIfWebLoginInUse()) {
					status = SoapReturnStatus.WEB_LOGIN_IN_USE;
				}
				if (status==null && soapUserService.checkIfWebPasswordViolatePolicy()) {
					status = SoapReturnStatus.WEB_PASSWORD_VIOLATE_POLICY;			
				}
				
				// getWebLogin() and its type must not be null. The LDAP domain is checked only for
				// type "LDAP", matched ignoring case.
				if (status==null && person.getWebLogin().getType().equalsIgnoreCase("LDAP")) {
					if (!soapUserService.checkIfLdapDomainValid()) {
						status = SoapReturnStatus.LDAP_DOMAIN_INVALID;
					}
				}
					
				if(status == null)  {
					status = soapUserService.validateCustomField();				
				}
				
				
				if(status == null)  {				
					status = soapUserService.validateCustomAttribute();
				}
				
				if (status == null) {
					try {
						soapUserService.createUser();
						status=SoapReturnStatus.OK;
					}
					catch(TelviRoLicenseViolatedException e) {
						status=SoapReturnStatus.USER_OR_MOBILE_GATEWAY_USER_EXCEED_QUOTA_OR_LICENSE;
					}
				}								
			}		
			catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}

		
		// Record the audit event
		Long orgId = null;
		if(organization != null) {									
			orgId = organization.getId();
		}
		Date serverTimestamp = addNewWebServiceAuditEvent(user, 
				"AddUser", status, 
				clientTime, clientIP, 
				clientOSUser, orgId);

		
		return new AddUserReturn(serverTimestamp, status);
	}
}

package com.mitebex.apex.web.services;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.attributes.Attribute;
import com.mitebex.apex.exceptions.TelviRoLicenseViolatedException;
import com.mitebex.apex.model.CustomField;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.RecipientCategory;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.time.Group;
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
 * SOAP entry points for querying, deleting and adding people. Every call runs the same chain:
 * company check, authentication, per-service permission, client timestamp, then the operation. A
 * status of null means no step has failed yet. Each later step runs only while it is still null,
 * so the first failure is the one reported.
 */
public class TelviRoWebServiceImpl implements TelviRoWebService
{
	/**
	 * Gives access to the organization, person, access, custom and web-service-user services, the
	 * license registry, and the audit log used by every call.
	 */
	protected WebServiceHelper webServiceHelper;
	
	
	@Override
	public QueryUserReturn QueryUser(String user, 
									 String password, 
									 String clientTimestamp, 
									 String clientIP, 
									 String clientOSUser,
									 String company,
									 String targetName)
	{	
		String methodName = "QueryUser";
		SoapReturnStatus status = null;
		SoapQueryUser soapQueryUser = null;
		
		// Did they send a valid company
		status = this.webServiceHelper.validateCompany(company.trim());
		
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		// A non-null status from validateCompany skips authentication and the organization lookup.
		// Organization then stays null, and the audit entry carries no organization id.
		if(status == null)
		{
			// If the company name is empty, the default organization is used unless the license is multi-tenant
			if (StringUtility.isEmptyString(company) && !this.webServiceHelper.licenseComponentRegistry.isMultiTenantLicense())
			{
				company = this.webServiceHelper.organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = this.webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = this.webServiceHelper.organizationService.getOrganizationByName(company);
		}
		
		// Did they authenticate correctly
		if(status == null && webServiceUser == null)
		{
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		
		// Can they use this web service
		if(status == null && 
		   webServiceUser.isWebserviceDenied(WebServiceRequest.QUERY_USER.getFormattedName()))
		{
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		
		// Is the client timestamp valid
		Date clientTime = this.webServiceHelper.getDateFromString(clientTimestamp);
		// An empty timestamp is accepted and leaves clientTime null. Only a non-empty string that
		// fails to parse is rejected. The parse runs even after an earlier failure so the audit
		// entry can still record the client time.
		if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null)
		{
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
		// Is there a user to be queried
		if(status == null)
		{
			// The lookup is scoped to the organization resolved from the company name, so a person
			// with the same target name in another organization is not found.
			Person person = this.webServiceHelper.personService.getPersonByTargetNameInOrg(targetName, organization.getId());
			if (person == null)
			{
				status = SoapReturnStatus.UNKNOWN_USER;
			}
			else
			{
				// Any exception while building the reply turns into UNKNOWN_APPLICATION_ERROR
				// rather than propagating, so the audit entry below is still written.
				try
				{
					soapQueryUser = new SoapQueryUser();
					
					soapQueryUser.setActive(person.isActive());
					soapQueryUser.setHasMobileAccess(person.getHasMobileAccess());
					soapQueryUser.setExternallyOwned(person.isExternallyOwned());
					soapQueryUser.setFirstName(person.getFirstName());
					soapQueryUser.setLastName(person.getLastName());
					if (person.getPhoneLogin() != null)
					{
						soapQueryUser.setPhoneLogin(person.getPhoneLogin());
					}
					WebUserLogin webUserLogin = new WebUserLogin(person.getWebLogin(), person.getWebCredentialType());
					if (person.getLDAP() != null)
					{
						webUserLogin.setLdapDomain(person.getLDAP().getName());
					}
					soapQueryUser.setWebUserLogin(webUserLogin);
					soapQueryUser.setLanguage(person.getPreferredLanguage().getLanguage().getName());
					soapQueryUser.setTimeZone(person.getPreferredTimezone().getTimeZone().getName());
					soapQueryUser.setTargetName(person.getTargetName());
					
					int i=0;
					SoapFindSupervisor[] supervisors = new SoapFindSupervisor[person.getSupervisors().size()];
					for(Person supervisor : person.getSupervisors())
					{
						supervisors[i] = new SoapFindSupervisor(supervisor.getTargetName());
						i++;
					}
					soapQueryUser.setSupervisors(supervisors);
					
					soapQueryUser.setSite(person.getCurrentSite().getName());
					
					Collection<AdministrativeGroup> adminGroupList = person.getViewableAdministrativeGroups();
					SoapRole[] roles = new SoapRole[adminGroupList.size()];
					i = 0;
					for(AdministrativeGroup adminGroup : adminGroupList)
					{
						roles[i] = new SoapRole();
						roles[i].setName(adminGroup.getName());
						i++;
					}
					soapQueryUser.setRoles(roles);
					
					i = 0;
					// There is one entry per custom field defined on the person's organization,
					// not per value the person holds. With 3 org fields and 1 value set, the reply
					// has 3 entries and 2 of them carry no value.
					SoapFindCustomField[] customFieldsArray = new SoapFindCustomField[person.getOrganization().getCustomFields().size()];
					for(CustomField attribute : person.getOrganization().getCustomFields())
					{
						customFieldsArray[i] = new SoapFindCustomField();
						customFieldsArray[i].setName(attribute.getName());
						
						// set value only if the person has this custom field set
						Long customFieldId = attribute.getId();
						if(person.getCustomValueForFieldId(customFieldId) != null)
						{
							customFieldsArray[i].setValue(person.getCustomValueForFieldId(customFieldId));
						}
						i++;
					}
					soapQueryUser.setCustomFields(new CustomFields(customFieldsArray));
					
					i = 0;
					SoapCustomAttribute[] customAttributesArray = new SoapCustomAttribute[person.getCustomAttributes().size()];
					for(Attribute attribute : person.getCustomAttributes())
					{
						customAttributesArray[i] = new SoapCustomAttribute(attribute.getCategory().getName(), attribute.getName());
						i++;
					}
					soapQueryUser.setCustomAttributes(new CustomAttributes(customAttributesArray));

					status = SoapReturnStatus.OK;
				}
				catch(Exception e)
				{
					status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
				}
			}			
		}
		
		// Create an audit log entry for this call
		Long orgId = null;
		// The audit entry is written on every path, success or failure, and its timestamp becomes
		// the server timestamp in the reply.
		if (organization != null)
		{
			orgId = organization.getId();
		}
		Date serverTimestamp = this.webServiceHelper.addNewWebServiceAuditEvent(user, "QueryUser", status, clientTime, clientIP, clientOSUser, orgId);
		
		// Now that we have an audit log entry we are ready to send 
		// a reply. Create a new QueryUserReturn and return it.
		return new QueryUserReturn(serverTimestamp, status, soapQueryUser);
	}
	
	@Override
	public DeleteUserReturn DeleteUser(String user, 
									 String password, 
									 String clientTimestamp, 
									 String clientIP, 
									 String clientOSUser,
									 String company,
									 String targetName)
	{	
		String methodName = "DeleteUser";
		SoapReturnStatus status = null;
		
		// Did they send a valid company
		status = this.webServiceHelper.validateCompany(company.trim());
		
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if(status == null)
		{
			// If the company name is empty, the default organization is used unless the license is multi-tenant
			if (StringUtility.isEmptyString(company) && !this.webServiceHelper.licenseComponentRegistry.isMultiTenantLicense())
			{
				company = this.webServiceHelper.organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = this.webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = this.webServiceHelper.organizationService.getOrganizationByName(company);
		}
		
		// Did they authenticate correctly
		if(status == null && webServiceUser == null)
		{
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		
		// Can they use this web service
		if(status == null && 
		   webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_USER.getFormattedName()))
		{
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		
		// Is the client timestamp valid
		Date clientTime = this.webServiceHelper.getDateFromString(clientTimestamp);
		if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null)
		{
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
		// Is there a user to be deleted
		if(status == null)
		{
			Person person = this.webServiceHelper.personService.getPersonByTargetNameInOrg(targetName, organization.getId());
			if (person == null)
			{
				// With no person of that target name, the name may belong to a web service user.
				// That lookup uses the calling user's organization.
				Recipient recipient = this.webServiceHelper.accessService.getRecipientByTargetName(webServiceUser.getOrganization(), targetName);
				if(recipient == null)
				{
					status = SoapReturnStatus.UNKNOWN_USER;
				}
				
				// Recipients of any other category are reported as unknown, so this call can never
				// delete them. This check is also what makes the cast below valid.
				if(recipient != null && !recipient.getCategory().equals(RecipientCategory.WEB_SERVICE_USER))
				{
					status = SoapReturnStatus.UNKNOWN_USER;
				}
				
				if(status == null)
				{
					try
					{
						/* Delete web service user */
						this.webServiceHelper.webServiceUserService.deleteWebServiceUser((WebServiceUser)recipient);
						status = SoapReturnStatus.OK;
					}
					catch(Exception e)
					{
						status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
					}
				}
			}
			else
			{
				try
				{
					// If the person is the only supervisor of any group they supervise, deletion
					// is refused. A group with one supervisor would otherwise be left with none.
					for(Group group: person.getCoveragesSupervised())
					{
						if(group.getSupervisors().size() <= 1)
						{
							status = SoapReturnStatus.USER_IS_THE_LAST_SUPERVISOR_FOR_SOME_GROUP;
						}
					}
					
					if(status == null)
					{
						// Merged accounts are checked as company admins and non-merged accounts as
						// super admins. A count of 1 or less means this person is the last one, so
						// deletion is refused.
						if (person.isCompanyAdmin() && person.isMergedAccount() )
						{
							// Merged account
							/* See if they are the last company admin */
							if (this.webServiceHelper.personService.findCompanyAdministrators(person, webServiceUser.getOrganization()).size() <= 1)
							{
								status = SoapReturnStatus.USER_IS_THE_LAST_COMPANY_ADMIN;
							}
						}
						else if(!person.isMergedAccount() && person.isSuperAdmin())
						{
							AdministrativeGroup role = this.webServiceHelper.accessService.getAdminGroupByNameAndOrg("Super Admin", webServiceUser.getOrganization());
							/* See if they are the last super admin */
							if(this.webServiceHelper.personService.findPersonsByAdministrativeGroups(person, webServiceUser.getOrganization(), role).size() <= 1)
							{
								status = SoapReturnStatus.USER_IS_THE_LAST_SUPERADMIN;
							}
						}
					}
					
					if(status == null)
					{
						// retry counts attempts, not retries. The delete is tried at most 10 times
						// and is attempted again straight away after each lock failure.
						int retry = 0;

						do
						{
							retry++;
							try
							{
								/* Delete user */
								this.webServiceHelper.personService.deletePerson(person.getId());
								status = SoapReturnStatus.OK;
								break;
							}
							// Lock failures are retried, up to 10 attempts in total.
							catch(CannotAcquireLockException  e)
							{
								// On the tenth lock failure the exception is rethrown. The outer
								// catch then reports UNKNOWN_APPLICATION_ERROR. Either exception
								// type ends the same way, because retry never exceeds 10.
								if (retry >= 10)
								{
									throw e; 
								}
							}
							catch(LockAcquisitionException  e)
							{
								if (retry == 10)
								{
									throw e; 
								}
							}
						} while(retry < 10);
					}
				}
				catch(Exception e)
				{
					// Any other failure, including a rethrown lock exception, is reported as
					// UNKNOWN_APPLICATION_ERROR.
					status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
				}
			}
			
		}
		
		// Create an audit log entry for this call
		Long orgId = null;
		if (organization != null)
		{
			orgId = organization.getId();
		}
		Date serverTimestamp = this.webServiceHelper.addNewWebServiceAuditEvent(user, "DeleteUser", status, clientTime, clientIP, clientOSUser, orgId);
		
		// Now that we have an audit log entry we are ready to send 
		// a reply. Create a new DeleteUserReturn and return it.
		return new DeleteUserReturn(serverTimestamp, status);
	}
	
	@Override
	public AddUserReturn AddUser(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company,
			SoapPersonParameters person)
	{
		String methodName = "AddUser";
		SoapReturnStatus status = null;
		
		// Did they send a valid company
		status = this.webServiceHelper.validateCompany(company.trim());
		
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if(status == null)
		{
			// If the company name is empty, the default organization is used unless the license is multi-tenant
			if (StringUtility.isEmptyString(company) && !this.webServiceHelper.licenseComponentRegistry.isMultiTenantLicense())
			{
				company = this.webServiceHelper.organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = this.webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
			organization = this.webServiceHelper.organizationService.getOrganizationByName(company);
		}
		
		// Did they authenticate correctly
		if(status == null && webServiceUser == null)
		{
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		
		// Can they use this web service
		if(status == null && 
		   webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_USER.getFormattedName()))
		{
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		
		// Is the client timestamp valid
		Date clientTime = this.webServiceHelper.getDateFromString(clientTimestamp);
		if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null)
		{
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
		
		// Every check below runs only while status is still null, so their order decides which
		// error a request with several problems gets. Target name comes first, then the name
		// fields, site, language, time zone, roles, supervisors, phone login, web login, LDAP
		// domain, custom fields and custom attributes.
		if(status == null)
		{
			try
			{
				// This is the empty person that soapUserService fills in; it is set on the service
				// through setUser.
				Person personObj = new PersonImpl();
				/* Translate the soap parameters to ones acceptible to the user service */
				SoapUserService soapUserService = new SoapUserService(person.getTargetName(), person.getFirstName(), 
						person.getLastName(), person.isHasMobileAccess(),
						person.getTimeZone(), person.getLanguage(), person.getSite());
				
				soapUserService.init(this.webServiceHelper.organizationService, this.webServiceHelper.personService, this.webServiceHelper.customService, webServiceUser.getOrganization());						
				soapUserService.setActive(person.isActive());
				soapUserService.setExternallyOwned(person.isExternallyOwned());
				soapUserService.setSoapRoleList(person.getRoles());
				soapUserService.setPhoneLogin(person.getPhoneLogin());
				soapUserService.setWebLogin(person.getWebLogin());
			    soapUserService.setSupervisorList(person.getSupervisors());
			    soapUserService.setUser(personObj);
			    soapUserService.setCustomAttributeList(person.getCustomAttributes());
			    soapUserService.setCustomFieldList(person.getCustomFields());
			    if (status == null && !soapUserService.checkIfValidTargetName())
				{
					status = SoapReturnStatus.TARGET_NAME_INVALID;
				}
				if (status == null && soapUserService.checkIfTargetNameInUse())
				{
					status = SoapReturnStatus.TARGET_NAME_IN_USE;
				}
				if (status == null && !soapUserService.checkIfValidFirstName())
				{
					status = SoapReturnStatus.FIRST_NAME_INVALID;
				}
				if (status == null && !soapUserService.checkIfValidLastName())
				{
					status = SoapReturnStatus.LAST_NAME_INVALID;
				}
				if (status == null && !soapUserService.checkIfValidSite())
				{
					status = SoapReturnStatus.SITE_INVALID;
				}
				if (status == null && !soapUserService.checkIfValidLanguage())
				{
					status = SoapReturnStatus.LANGUAGE_INVALID;
				}
				if (status == null && !soapUserService.checkIfValidTimezone())
				{
					status = SoapReturnStatus.TIMEZONE_INVALID;
				}
				if (status == null && soapUserService.checkIfNoRole())
				{
					status = SoapReturnStatus.ROLE_REQUIRED;
				}
				if (status == null && !soapUserService.checkIfValidRoles())
				{
					status = SoapReturnStatus.ROLE_INVALID;
				}
				if (status == null && !soapUserService.checkIfValidSupervisors())
				{
					status = SoapReturnStatus.SUPERVISOR_INVALID;
				}
				// Phone login rules apply only when a phone login is supplied and flagged as
				// present. Without one, the phone checks are skipped entirely.
				if (status == null && person.getPhoneLogin() != null && person.getPhoneLogin().isHasPhoneLogin())
				{
					// validatePhoneLogin returns null when the phone login is acceptable, or the
					// failure status otherwise.
					status = soapUserService.validatePhoneLogin();
					if (status == null && soapUserService.checkIfPhoneLoginInUse())
					{
						status = SoapReturnStatus.PHONE_LOGIN_IN_USE;
					}
					if (status == null && soapUserService.checkIfPhonePasswordViolatePolicy())
					{
						status = SoapReturnStatus.PHONE_PASSWORD_VIOLATE_POLICY;
					}						
				}
				if (status == null)
				{
					// Web login is validated on every request, unlike phone login. Like
					// validatePhoneLogin, validateWebLogin returns null on success.
					status = soapUserService.validateWebLogin();
				}
				if (status == null && soapUserService.checkIfWebLoginInUse())
				{
					status = SoapReturnStatus.WEB_LOGIN_IN_USE;
				}
				if (status == null && soapUserService.checkIfWebPasswordViolatePolicy())
				{
					status = SoapReturnStatus.WEB_PASSWORD_VIOLATE_POLICY;
				}
				// The domain is checked only for logins whose type is "LDAP", compared without
				// regard to case.
				if (status == null && person.getWebLogin().getType().equalsIgnoreCase("LDAP") && !soapUserService.checkIfLdapDomainValid())
				{
					status = SoapReturnStatus.LDAP_DOMAIN_INVALID;
				}
				if (status == null) 
				{ 
					// validateCustomField and validateCustomAttribute also return null on success,
					// or the status to report.
					status = soapUserService.validateCustomField(); 
				}
				if (status == null) 
				{ 
					status = soapUserService.validateCustomAttribute(); 
				}
				if (status == null)
				{
					try
					{
						/* Create user */
						soapUserService.createUser();
						status = SoapReturnStatus.OK;
					}
					catch(TelviRoLicenseViolatedException e)
					{
						status = SoapReturnStatus.USER_OR_MOBILE_GATEWAY_USER_EXCEED_QUOTA_OR_LICENSE;
					}
				}
			}
			catch(Exception e)
			{
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		
		// Create an audit log entry for this call
		Long orgId = null;
		if (organization != null)
		{
			orgId = organization.getId();
		}
		Date serverTimestamp = this.webServiceHelper.addNewWebServiceAuditEvent(user, "AddUser", status, clientTime, clientIP, clientOSUser, orgId);
		
		// Now that we have an audit log entry we are ready to send 
		// a reply. Create a new AddUserReturn and return it.
		return new AddUserReturn(serverTimestamp, status);
	}		
	
}

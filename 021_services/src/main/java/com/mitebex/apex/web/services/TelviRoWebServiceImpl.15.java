package com.mitebex.apex.web.services;
import com.mitebex.apex.exceptions.TelviRoLicenseViolatedException;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PersonImpl;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.services.view.CustomService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.web.soap.AddUserReturn;
import com.mitebex.apex.web.soap.SoapPersonParameters;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.SoapUserService;
import com.mitebex.foundation.utility.StringUtility;
import java.util.Date;

public class TelviRoWebServiceImpl implements TelviRoWebService {
	protected PersonService personService;

	protected CustomService customService;
	
	protected OrganizationService organizationService;

	private LicenseComponentRegistry licenseComponentRegistry;

	@Override
	public AddUserReturn AddUser(String user, String password, String clientTimestamp, String clientIP,
			String clientOSUser, String company, SoapPersonParameters person) {
		
		SoapReturnStatus status = null;

		//Check if company name is provided
		status = validateCompany(company.trim());


		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status ==null) {
		
		//if company name is not provided for single tenant license grant access to admin account of default tennant
			if(StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
				// Only a single-tenant license falls back to the default organization. With a
				// multi-tenant license an empty company stays empty.
				company = organizationService.getDefaultOrganization().getName();
			}

			//Try to log on with the provided credentials
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			// The organization is looked up even when authentication fails, so the audit event can
			// still carry its id.
			organization = organizationService.getOrganizationByName(company);

		}

		//Check if WebServiceUser credentials authenticated
		if (status == null && webServiceUser == null) {
			// Setting status here also stops the access check below from calling a method on the
			// null user.
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}

		
		//Check access
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_USER.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		
		//Check if clientTimeStamp is convertible (if the field is not empty)
		Date clientTime = getDateFromString(clientTimestamp);
		// The timestamp is parsed before the status check so the audit event gets clientTime on
		// every path. An empty timestamp is allowed and leaves clientTime null.
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}


		// From here each check runs only while status is still null, so the first failing check
		// decides the reported error and reordering the checks changes which error a caller sees.
		if (status == null) {
			try {
				//in this WS implementation, personObj will always be new object of person 
				Person personObj = new PersonImpl();

				SoapUserService soapUserService = new SoapUserService(person.getTargetName(), person.getFirstName(), person.getLastName(),
						person.isHasMobileAccess(), person.getTimeZone(), person.getLanguage(), person.getSite());
				
				//init user service with proper initialized values
				soapUserService.init(organizationService, personService, customService, webServiceUser.getOrganization());

				soapUserService.setActive(person.isActive());
				soapUserService.setExternallyOwned(person.isExternallyOwned());
				soapUserService.setSoapRoleList(person.getRoles());
				soapUserService.setPhoneLogin(person.getPhoneLogin());
				soapUserService.setWebLogin(person.getWebLogin());
				soapUserService.setSupervisorList(person.getSupervisors());
				soapUserService.setUser(personObj);
				soapUserService.setCustomAttributeList(person.getCustomAttributes());
				soapUserService.setCustomFieldList(person.getCustomFields());

				//check on target name
				if (status == null && !soapUserService.checkIfValidTargetName()) {
					status = SoapReturnStatus.TARGET_NAME_INVALID;
				}
				
				// Checks for target name uniqueness
				if (status == null && soapUserService.checkIfTargetNameInUse()) {
					status = SoapReturnStatus.TARGET_NAME_IN_USE;
				}

				//check on first name
				if (status == null && !soapUserService.checkIfValidFirstName()) {
					status = SoapReturnStatus.FIRST_NAME_INVALID;
				}

				//check on last name
				if (status == null && !soapUserService.checkIfValidLastName()) {
					status = SoapReturnStatus.LAST_NAME_INVALID;
				}

				//check on site
				if (status == null && !soapUserService.checkIfValidSite()) {
					status = SoapReturnStatus.SITE_INVALID;
				}

				//check on language
				if (status == null && !soapUserService.checkIfValidLanguage()) {
					status = SoapReturnStatus.LANGUAGE_INVALID;
				}

				//check on timezone
				if (status == null && !soapUserService.checkIfValidTimezone()) {
					status = SoapReturnStatus.TIMEZONE_INVALID;
				}
				
				//check for no roles sent
				if (status == null && soapUserService.checkIfNoRole()) {
					status = SoapReturnStatus.ROLE_REQUIRED;
				}
				
				//check on role
				if (status == null && !soapUserService.checkIfValidRoles()) {
					status = SoapReturnStatus.ROLE_INVALID;
				}

				//check on supervisors
				if (status == null && !soapUserService.checkIfValidSupervisors()) {
					status = SoapReturnStatus.SUPERVISOR_INVALID;
				}
								
				//Check on phone login 
				if (status == null && person.getPhoneLogin().isHasPhoneLogin()) {
					status = soapUserService.validatePhoneLogin();
					
					// Checks for phonelogin uniqueness
					if (status == null && soapUserService.checkIfPhoneLoginInUse()) {
						status = SoapReturnStatus.PHONE_LOGIN_IN_USE;
					}
				
					//Verify that the phone password satisfies the applied password policy
					if (status == null && soapUserService.checkIfPhonePasswordViolatePolicy()) {
						status = SoapReturnStatus.PHONE_PASSWORD_VIOLATE_POLICY;
					}
				}

				//Check on web login 
				if (status == null) {
					// Web login is always validated, unlike phone login. Its uniqueness and policy
					// checks follow only if it passes.
					status = soapUserService.validateWebLogin();					
				}

				// Checks for weblogin uniqueness
				if (status == null && soapUserService.checkIfWebLoginInUse()) {
					status = SoapReturnStatus.WEB_LOGIN_IN_USE;
				}

				//Check the weblogin satisfies the applied password policy
				if (status == null && soapUserService.checkIfWebPasswordViolatePolicy()) {
					status = SoapReturnStatus.WEB_PASSWORD_VIOLATE_POLICY;
				}
				
	
				//Handle LDAP-specific validation.
				//Verify that the type of login used matches that enabled for the login's domain
				if (status == null && person.getWebLogin().getType().equalsIgnoreCase("LDAP") && !soapUserService.checkIfLdapDomainValid()) {			
					status = SoapReturnStatus.LDAP_DOMAIN_INVALID;
				}					

				//Check on custom fields for the person
				if (status == null) {
					status = soapUserService.validateCustomField();
				}

				//Check on custom attributes for the person
				if (status == null) {
					status = soapUserService.validateCustomAttribute();
				}

				if (status == null ) {
					//all validation are passed

					try {

						// A license violation maps to its own status. Any other exception, from
						// here or from the validations above, reaches the outer catch as
						// UNKNOWN_APPLICATION_ERROR.
						soapUserService.createUser();

						//If we reached this far, operation succeeded
						status = SoapReturnStatus.OK;

					} catch (TelviRoLicenseViolatedException aple) {
						//the exception is logged by the ExceptionLogging aspect
						status = SoapReturnStatus.USER_OR_MOBILE_GATEWAY_USER_EXCEED_QUOTA_OR_LICENSE;

					} 

				}

			} 
			catch (Exception e) {
				//the exception is logged by the ExceptionLogging aspect
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}

		//All validations are done, or failed. We are here because the process is done or failed for 
		//some reason which is defined by status.

		//Add a new webservice audit event record and get the serverTimestamp
		Long orgId=null;
		// orgId stays null when company validation failed or no organization matches the name.
		if(organization != null){
			orgId = organization.getId();
		}		

		// An audit event is written for every call, successful or not, with the final status.
		Date serverTimestamp = addNewWebServiceAuditEvent(user, "AddUser", status, clientTime, clientIP, clientOSUser,orgId);

		//Construct and return the response (together with appropriate status). The value in the response is a server
		//timestamp of when the operation happened, along with the status of the call.
		return new AddUserReturn(serverTimestamp, status);
		
	}
}

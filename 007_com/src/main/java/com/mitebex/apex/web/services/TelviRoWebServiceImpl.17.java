package com.mitebex.apex.web.services;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.component.hub.ape2.foundation.APMessage;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.Predicate;
import com.mitebex.apex.model.SubscriptionDomainImpl;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.devices.DeviceType;
import com.mitebex.apex.model.devices.OrgDeviceName;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.time.Holiday;
import com.mitebex.apex.services.apia.InboundAPXMLService;
import com.mitebex.apex.services.apia.MessageService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.SubscriptionService;
import com.mitebex.apex.web.soap.AddSubscriptionDomainReturn;
import com.mitebex.apex.web.soap.DeleteCustomHolidayReturn;
import com.mitebex.apex.web.soap.DeleteEventDomainPredicateReturn;
import com.mitebex.apex.web.soap.SoapOverrideDeviceTypes;
import com.mitebex.apex.web.soap.SoapPredicateName;
import com.mitebex.apex.web.soap.SoapPredicateNames;
import com.mitebex.apex.web.soap.SoapResponseChoices;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.SoapRole;
import com.mitebex.apex.web.soap.SoapRoleList;
import com.mitebex.apex.web.soap.SoapSubscriptionDefaults;
import com.mitebex.apex.web.soap.SoapSubscriptionDomainDetails;
import com.mitebex.apex.web.soap.integrationAgent.APXMLMessageList;
import com.mitebex.apex.web.soap.integrationAgent.APXMLService;
import com.mitebex.apex.web.soap.integrationAgent.APXMLServiceList;
import com.mitebex.apex.web.soap.integrationAgent.ReceiveAPXMLReturn;
import com.mitebex.apex.web.soap.integrationAgent.SubmitAPXMLReturn;
import com.mitebex.foundation.utility.StringUtility;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TreeSet;

public class TelviRoWebServiceImpl implements TelviRoWebService{

	protected SubscriptionService subscriptionService;
	protected OrganizationService organizationService;
	protected MessageService apiaMessageService;
	private LicenseComponentRegistry licenseComponentRegistry;
	protected InboundAPXMLService inboundAPXMLService;

	@Override
	public DeleteCustomHolidayReturn DeleteCustomHoliday(String user, String password, String clientTimestamp, String clientIP, 
			                                             String clientOSUser, String company, String holiday) {
		final String methodName = "DeleteCustomHoliday";
		// Every check below runs only while status is still null, so the first failure decides the
		// returned status and later checks are skipped. The licensing check comes first, so an
		// unlicensed call never reaches authentication.
		SoapReturnStatus status = hasExtendedLicensing();
		if (status == null)
			status = validateCompany(company.trim());
		WebServiceUser webServiceUser = null;
		Organization org = null;
		if (status == null)
		{
			// With a single-tenant license, an empty company means the default organization. Its
			// name is put in before authentication so the user is checked against that
			// organization.
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
			{
				company = organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			org = organizationService.getOrganizationByName(company);
		}
		if(status == null && webServiceUser == null)
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		
		// A null status here means authentication passed, so webServiceUser is known to be
		// non-null.
		if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_CUSTOM_HOLIDAY.getFormattedName()))
			status = SoapReturnStatus.SERVICE_DENIED;
		
		// The timestamp is parsed even after a failure so the audit event can still record the
		// client time. An empty timestamp is allowed, and only a non-empty value that fails to
		// parse is rejected.
		Date clientTime= getDateFromString(clientTimestamp);
		if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) 
	    	status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		if(status == null && StringUtility.isEmptyString(holiday))
			status = SoapReturnStatus.NO_HOLIDAY_NAME_SPECIFIED;
		
		if(status == null) {
    		try {	
    			List<String> holidayIds = new ArrayList<String>();
    			// Holiday names are matched case-insensitively against the trimmed request value.
    			// Only the first match is removed, so the id list holds at most one entry.
    			List<Holiday> customHolidays = organizationService.getCustomHolidaysInOrg(org);
			    for(Holiday customHoliday:customHolidays) {
					if(customHoliday.getName().equalsIgnoreCase(holiday.trim())){
						holidayIds.add(String.valueOf(customHoliday.getId()));
						break;
					}		
				}
				if(holidayIds.size() > 0) {
					organizationService.removeHolidaysFromOrg(org, holidayIds);	
	       		    status = SoapReturnStatus.OK;
				}
				else
	       		    status = SoapReturnStatus.NO_SUCH_HOLIDAY_IN_ORG;	
    		}
    		catch(Exception ex) {
    			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
    		}
    	}
		// The organization stays null when validation failed before the lookup, and the audit
		// event then carries no organization id.
		Long orgId = null;
		if (org!=null)
		{
			orgId = org.getId();
		}

		// The audit event is written for every outcome, including failures, and its server time is
		// what the caller receives.
		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        return new DeleteCustomHolidayReturn(serverTimestamp, status);
	}
	
	@Override
	public DeleteEventDomainPredicateReturn DeleteEventDomainPredicate(String user, String password, String clientTimestamp,
			                                                           String clientIP, String clientOSUser, String company,
			                                                           String eventDomain, String predicate) {
		final String methodName = "DeleteEventDomainPredicate";
		SoapReturnStatus status = hasExtendedLicensing();
		if (status == null)
			status = validateCompany(company.trim());
	    WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null)
		{
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
			{
				company = organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
		}		
		if(status == null && webServiceUser == null)
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
	
		if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_EVENT_DOMAIN_PREDICATE.getFormattedName()))
			status = SoapReturnStatus.SERVICE_DENIED;
		
		Date clientTime= getDateFromString(clientTimestamp);
		if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) 
	    	status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
	    if(status == null && StringUtility.isEmptyString(eventDomain))
			status = SoapReturnStatus.EVENT_DOMAIN_REQUIRED;
	    if(status == null && StringUtility.isEmptyString(predicate))
			status = SoapReturnStatus.PREDICATE_NAME_REQUIRED;

	    if(status == null) {
    		try {	
    			Predicate pred = null;
				// The event domain is looked up by the company name after any default-organization
				// substitution.
				EventDomain eventDM = subscriptionService.getEventDomainByName(eventDomain, company);
				if (eventDM == null){
					status = SoapReturnStatus.INVALID_EVENT_DOMAIN_NAME;
				}
				else{
					pred = eventDM.getPredicateByName(predicate);	
				}
				if(status == null && pred == null)
					status = SoapReturnStatus.INVALID_PREDICATE_NAME;
  			
				if(status == null && pred != null) {
					// The predicate is removed by its id, passed as a string.
					subscriptionService.removeEventDomainPredicateById(eventDM, String.valueOf(pred.getId()));	
	       		    status = SoapReturnStatus.OK;
				}
    		}
    		catch(Exception ex) {
    			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
    		}
    	}
		Long orgId = null;
		if (organization!=null)
		{
			orgId = organization.getId();
		}
		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        return new DeleteEventDomainPredicateReturn(serverTimestamp, status);
	}
	
	/**
	 * Failures here are signalled by ValidateException rather than a status chain, and this method
	 * writes no audit event.
	 */
	@Override
	public SubmitAPXMLReturn SubmitAPXML(String user, String password, String clientTimestamp, String clientIP, 
            String clientOSUser, String company, APXMLMessageList messages) {
		
		SoapReturnStatus status = null;
		String description = null;	
		APXMLMessageList responseList = new APXMLMessageList();
		Date clientTime = null;
		Organization organization = null;
		try {
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
			{
				company = organizationService.getDefaultOrganization().getName();
			}
			// Validation runs before the organization lookup, so a rejected call never reaches
			// that lookup.
			ValidateReturn validated = validate(user, password, clientTimestamp, company);
			organization = organizationService.getOrganizationByName(company);
			clientTime = validated.clientTimestamp;
			if(validated.user.isWebserviceDenied(WebServiceRequest.SUBMIT_APXML.getFormattedName()))
				throw new ValidateException(SoapReturnStatus.SERVICE_DENIED);

			// A null message array is treated as empty, but the messages wrapper itself must not
			// be null.
			String[] inboundApxmls = (messages.getApxml() != null) ? messages.getApxml() : new String[0];

			List<String> responses = new ArrayList<String>(inboundApxmls.length);
			for(String apxmlMessage : inboundApxmls) {
				APMessage response = inboundAPXMLService.process(apxmlMessage, validated.org, user);
				// A null result is stored as an empty string so responses stay index-aligned with
				// the messages handled.
				responses.add((response != null) ? response.getAPXMLMessage() : "");
				// stop processing at the first response whose method is not 1
				if(response != null && response.getMethod() != 1) {
					// The messages after this one are not processed, so the response list can be
					// shorter than the input.
					break;
				}
			}
			status = SoapReturnStatus.OK;			
			// The responses are set only on success; on any failure the caller gets an empty list.
			responseList.setApxml(responses.toArray(new String[0]));
		} 
		catch(ValidateException ex) {
			status = ex.status;
			description = ex.description;
		}
		catch(Exception ex) {
			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			description = ex.getMessage();
		}
		SubmitAPXMLReturn result = new SubmitAPXMLReturn();
        // A null status never reaches the caller, because it becomes UNKNOWN_APPLICATION_ERROR.
        result.setStatus(status != null ? status.toString() : SoapReturnStatus.UNKNOWN_APPLICATION_ERROR.toString());
        result.setDescription(description);
        result.setResponses(responseList);
        return result;
	}


	@Override
	public ReceiveAPXMLReturn ReceiveAPXML(String user, String password, String clientTimestamp, String clientIP, 
            String clientOSUser, String agentId, String company, int maxNumReturned, APXMLServiceList services) {
		SoapReturnStatus status = null;
		String description = null;	
		APXMLMessageList responseList = new APXMLMessageList();
		Date clientTime = null;
		Organization organization = null;

		try {
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
			{
				company = organizationService.getDefaultOrganization().getName();
			}
			ValidateReturn validated = validate(user, password, clientTimestamp, company);
			organization = organizationService.getOrganizationByName(company);
			clientTime = validated.clientTimestamp;
			if(validated.user.isWebserviceDenied(WebServiceRequest.RECEIVE_APXML.getFormattedName()))
				throw new ValidateException(SoapReturnStatus.SERVICE_DENIED);
			
			// The services wrapper must not be null. A null service array skips the dequeue and
			// still returns OK with no messages.
			APXMLService[] dlists = services.getServices();
		
			if(dlists != null ) {	        
				String[] serviceParam = new String[dlists.length];
				for (int i=0; i < dlists.length; i++){
					// Each queue key is domain and service name joined by a bar, for example
					// "billing" and "alerts" give "billing|alerts".
					serviceParam[i] = new String(dlists[i].getDomain() + "|" + dlists[i].getServiceName());
				}	
				List<String> msgs = apiaMessageService.dequeue(validated.org.getId(), agentId, serviceParam, maxNumReturned);
				responseList.setApxml(msgs.toArray(new String[msgs.size()]));
			}
				
			status = SoapReturnStatus.OK;
		} 
		catch(ValidateException ex) {
			status = ex.status;
			description = ex.description;
		}
		catch(Exception ex) {
			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			description = ex.getMessage();
		}
		ReceiveAPXMLReturn result = new ReceiveAPXMLReturn();
        result.setStatus(status != null ? status.toString() : SoapReturnStatus.UNKNOWN_APPLICATION_ERROR.toString());
        result.setDescription(description);
        result.setResponses(responseList);
        return result;
	}
	
	@Override
	public AddSubscriptionDomainReturn AddSubscriptionDomain(String user, String password, String clientTimestamp,
			                                                 String clientIP, String clientOSUser, String company,
			                                                 String domain, SoapSubscriptionDomainDetails subscriptionDomain, 
			                                                 SoapResponseChoices responseChoices, SoapPredicateNames predicates, SoapRoleList roles) {
		final String methodName = "AddSubscriptionDomain";
		SoapReturnStatus status = null;
		SubscriptionDomainImpl subDomain= new SubscriptionDomainImpl();
		
		// This method has no extended-licensing check, and company is validated without trimming.
		status = validateCompany(company);
		Organization organization=null;
		WebServiceUser webServiceUser=null;
		if (status == null)
		{
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense())
			{
				company = organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
		}	
		if(status == null && webServiceUser == null)
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		
		if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_SUBSCRIPTION_DOMAIN.getFormattedName()))
			status = SoapReturnStatus.SERVICE_DENIED;
		
		Date clientTime = getDateFromString(clientTimestamp);
		if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) 
	    	status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
	    
		if(status == null && StringUtility.isEmptyString(domain))
	    	status = SoapReturnStatus.EVENT_DOMAIN_REQUIRED;
	    
		EventDomain evDomain = null;
		if(status == null) {
			 evDomain  = subscriptionService.getEventDomainByName(domain.trim(), organization.getName());	
		}
		
		if(status == null && evDomain == null)
			status = SoapReturnStatus.EVENT_DOMAIN_DOES_NOT_EXIST;
		
		// subscriptionDomain must not be null, because its fields are read even after an earlier
		// failure.
		String subscriptionName = subscriptionDomain.getName();
		if(status == null && StringUtility.isEmptyString(subscriptionName)){
			status = SoapReturnStatus.SUBSCRIPTION_DOMAIN_NAME_REQUIRED;
		}
		
		// Names must be unique within the organization, compared after trimming.
		if(status == null && subscriptionService.getSubscriptionDomainByName(organization, subscriptionName.trim()) != null)
			status = SoapReturnStatus.SUBSCRIPTION_DOMAIN_EXISTS;	
		
		String managementType = subscriptionDomain.getTypeOfManagement();
		if(status == null && StringUtility.isEmptyString(managementType)){
			status = SoapReturnStatus.MANAGEMENT_TYPE_REQUIRED;
		}
		
		boolean validTypeOfManagement = true;
		if(status == null) {
			// The accepted management types are "Both", "Managed" and "Self Managed", in any case
			// after trimming.
			validTypeOfManagement = managementType.trim().equalsIgnoreCase("Both") || 
								                   managementType.trim().equalsIgnoreCase("Managed") ||
					                               managementType.trim().equalsIgnoreCase("Self Managed");
		}
		if(status == null && !validTypeOfManagement)
			status = SoapReturnStatus.INVALID_MANAGEMENT_TYPE;	
		
		SoapOverrideDeviceTypes overrideDeviceTypes = subscriptionDomain.getOverrideDeviceTypes();
		// A list holding a single entry with a blank name counts as no device types.
		if(status == null && (overrideDeviceTypes == null ||
				overrideDeviceTypes.getDeviceType() == null   || 
				overrideDeviceTypes.getDeviceType().length == 0 ||
				(overrideDeviceTypes.getDeviceType().length == 1 &&
			     StringUtility.isEmptyString(overrideDeviceTypes.getDeviceType()[0].getName()))))
		{
			status = SoapReturnStatus.OVERRIDE_DEVICE_TYPES_REQUIRED;
		}
		
		List<String> availableDeviceTypes = new ArrayList<String>();	
		List<String> selectedDeviceTypes = new ArrayList<String>();

		//validate Device types
		subDomain.setOrganization(organization);
		List<String> deviceTypes = new ArrayList<String>();
		// Device names are loaded before the status check because they are reused later to build
		// the suppressed device names.
		List<OrgDeviceName> orgDeviceNames = organizationService.getOrgDeviceNames(organization);
		for(OrgDeviceName deviceName:orgDeviceNames) {
			deviceTypes.add(deviceName.getTypeName());
		}
		if(status == null) {					
			for(String type:deviceTypes) {
				//Remove voice device type for express
				if(type.equalsIgnoreCase(DeviceType.VOICE.name()) && licenseComponentRegistry.getLicensedVersionComponent().isVersionExpress())
					continue;
				// Types are upper-cased on both sides so the comparison ignores case.
				availableDeviceTypes.add(type.toUpperCase());
			}
			// Blank entries are skipped, and the first unknown type fails the whole request.
			for(int i = 0; i < overrideDeviceTypes.getDeviceType().length;i++) {
				String type = overrideDeviceTypes.getDeviceType()[i].getName();
				if(!StringUtility.isEmptyString(type))	{
					if(!availableDeviceTypes.contains(type.trim().toUpperCase())){
						status = SoapReturnStatus.INVALID_DEVICE_TYPE;
						break;
					}
					else 
						selectedDeviceTypes.add(type.trim().toUpperCase());
				}
			}
		}
		//validate predicate
		if(status == null && ((predicates == null || predicates.getPredicate() == null) ||
				predicates.getPredicate().length == 0  ||
				(predicates.getPredicate().length == 1 && StringUtility.isEmptyString(predicates.getPredicate()[0].getName())))) {
			status = SoapReturnStatus.PREDICATES_REQUIRED;
		}		
		Collection<Predicate> availablePedicates =  new ArrayList<Predicate>();
		// The TreeSet removes duplicate predicates, and Predicate must be Comparable for it.
		Collection<Predicate> selectedPredicates =  new TreeSet<Predicate>();
		if(status == null) {
			availablePedicates.addAll(evDomain.getPredicates());
			SoapPredicateName[] requestPredicates = predicates.getPredicate();
			for(SoapPredicateName soapPredicateName:requestPredicates) {
			    boolean invalidPredicateName = true;
				// A blank requested name is accepted and ignored only if the event domain has at
				// least one predicate. With none, every name, even a blank one, fails as
				// INVALID_PREDICATE_NAME.
				for(Predicate predicate:availablePedicates) {
					String predicateName = soapPredicateName.getName();
					if(StringUtility.isEmptyString(predicateName)) {
						invalidPredicateName = false;
						break;
					}
					else if(predicate.getName().equalsIgnoreCase(predicateName.trim())) {
						selectedPredicates.add(predicate);
						invalidPredicateName = false;
						break;
					}					
				}
				if(invalidPredicateName) {
					status = SoapReturnStatus.INVALID_PREDICATE_NAME;
					break;
				}
			}		
		}		
		//Validate Roles
		Collection<AdministrativeGroup> availableRoles =  new ArrayList<AdministrativeGroup>();
		// The HashSet collapses roles that were named more than once.
		Collection<AdministrativeGroup> selectedRoles = new HashSet<AdministrativeGroup>();
		// Roles are optional. When given, a blank name is ignored only if the organization has at
		// least one viewable group.
		if(status == null && roles != null && roles.getRole().length > 0) {
			availableRoles.addAll(organizationService.getViewableAdministrativeGroupsInOrg(organization));
			for(SoapRole soapRole:roles.getRole()) {
				boolean isInvalidRole = true;
				for(AdministrativeGroup role:availableRoles) {
					String roleName = soapRole.getName();
					if(StringUtility.isEmptyString(roleName)) {
						isInvalidRole = false;
						break;
					}
					else if(role.getName().equalsIgnoreCase(roleName.trim())) {
						selectedRoles.add(role);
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
		 
		if(status == null) {
    		try {	
    			subDomain.setEventDomain(evDomain);
    			subDomain.setName(subscriptionName.trim());	
    			if(!StringUtility.isEmptyString(subscriptionDomain.getDescription()))
    				subDomain.setDescription(subscriptionDomain.getDescription().trim());	
    			subDomain.setFyi(subscriptionDomain.isOneway());	

	    		if(!StringUtility.isEmptyString(subscriptionDomain.getCustomPageURL()))	{
	    			subDomain.setCustomPageUrl(subscriptionDomain.getCustomPageURL().trim());
	    		}

				subDomain.setTimeframeSuppressed(subscriptionDomain.isTimeframe());
				subDomain.setGroupEscalationSuppressed(subscriptionDomain.isGroupEscalation());
				subDomain.setNotificationDelaySuppressed(subscriptionDomain.isNotificationDelay());
				subDomain.setOverrideTimeframeSuppressed(subscriptionDomain.isOverrideDeviceTimeFrame());
				subDomain.setIgnoreDeviceDelaysSuppressed(subscriptionDomain.isIgnoreDeviceDelay());
				subDomain.setOverrideDeviceSeveritySuppressed(subscriptionDomain.isOverrideDeviceSeverity());
				// The suppressed device names come from the device types the request selected.
				subDomain.setSuppressedDeviceNames(extractDeviceNames(orgDeviceNames, getDeviceTypes(selectedDeviceTypes))); 
				SoapSubscriptionDefaults soapSubscriptionDefaults = subscriptionDomain.getSubscriptionDefaults();	
				if(soapSubscriptionDefaults != null) {
					subDomain.setIgnoreDeviceDelaysDefault(soapSubscriptionDefaults.isIgnoreDeviceDelay());
					subDomain.setOverrideDeviceSeverityDefault(soapSubscriptionDefaults.isOverrideDeviceSeverity());
					subDomain.setOverrideTimeframeDefault(soapSubscriptionDefaults.isOverrideDeviceTimeframe());	
				}

				// Response choices apply only to two-way domains, so for a one-way domain they are
				// ignored. Each response must be non-null, because it is trimmed before the empty
				// check.
				if(!subDomain.isFyi()) {	    		
					if(responseChoices != null && responseChoices.getResponses() != null && responseChoices.getResponses().length > 0) {	    			
						List<String> actions = new ArrayList<String>();
						for(int i = 0; i < responseChoices.getResponses().length; i++) {
							String action = responseChoices.getResponses()[i].getResponse().trim();
							if(!StringUtility.isEmptyString(action))	{
								actions.add(action);
							}
						}
						subDomain.setActions(actions);
					} 
				}
				// The management type is stored as a code: Self Managed gives 1, Managed gives 2,
				// and anything else gives 3.
				if(managementType.equalsIgnoreCase("Self Managed")) {
					subDomain.setManagementType(1);	
				}
				else if(managementType.equalsIgnoreCase("Managed")) {
					subDomain.setManagementType(2);
				}
				else 
					subDomain.setManagementType(3);

				// Empty selections leave the predicates and admin groups of the new domain unset.
				if(!selectedPredicates.isEmpty())
				subDomain.setPredicates(selectedPredicates);
				if(!selectedRoles.isEmpty())
				subDomain.setAdminGroups(selectedRoles);
				
				// This is the single write, so nothing is saved when any check above has failed.
				subscriptionService.saveOrUpdateSubscriptionDomain(subDomain);
	       		status = SoapReturnStatus.OK;
  		            	
 		    }
    		catch(Exception e) {
    			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
    		}
    	}
		Long orgId = null;
		if (organization!=null)
		{
			orgId = organization.getId();
		}
		// An audit event is written whatever the outcome.
		Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        return new AddSubscriptionDomainReturn(serverTimestamp, status);
	}
}

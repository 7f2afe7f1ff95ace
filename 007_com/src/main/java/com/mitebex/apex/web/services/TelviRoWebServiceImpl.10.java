package com.mitebex.apex.web.services;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.model.EventDomain;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.PredicateValue;
import com.mitebex.apex.model.Subscription;
import com.mitebex.apex.model.SubscriptionDomain;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.agent.integration.IntegrationAgent;
import com.mitebex.apex.model.agent.integration.IntegrationAgentAccessControl;
import com.mitebex.apex.model.agent.integration.IntegrationAgentImpl;
import com.mitebex.apex.model.agent.integration.IntegrationAgentService;
import com.mitebex.apex.model.agent.integration.IntegrationAgentStatus;
import com.mitebex.apex.model.agent.integration.IntegrationService;
import com.mitebex.apex.model.agent.integration.IntegrationServiceStatus;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRangeImpl;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.services.IntegrationManagementService;
import com.mitebex.apex.services.view.AccessService;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.services.view.SubscriptionService;
import com.mitebex.apex.web.soap.AddSubscriptionReturn;
import com.mitebex.apex.web.soap.FindWhoIsOnDutyReturn;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.SoapSubscriptionParameter;
import com.mitebex.apex.web.soap.SoapSubscriptionService;
import com.mitebex.apex.web.soap.integrationAgent.RegisterIntegrationAgentReturn;
import com.mitebex.apex.web.soap.integrationAgent.SoapIntegrationDomain;
import com.mitebex.apex.web.soap.integrationAgent.SoapIntegrationService;
import com.mitebex.apex.web.soap.integrationAgent.SoapService;
import com.mitebex.foundation.utility.StringUtility;
import java.sql.Timestamp;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class TelviRoWebServiceImpl implements TelviRoWebService {
	
	private static final Logger logger = Logger.getLogger(TelviRoWebServiceImpl.class);
	
	protected PersonService personService;
	protected GroupService groupService;
	protected SubscriptionService subscriptionService;
	protected OrganizationService organizationService;
	protected IntegrationManagementService integrationManagementService;
	protected AccessService accessService;
	private LicenseComponentRegistry licenseComponentRegistry;
		
	@Override
	public AddSubscriptionReturn AddSubscription(String user,
			String password,
			String clientTimestamp,
			String clientIP,
			String clientOSUser,
			String company,
			String subscriptionDomainName,
			SoapSubscriptionParameter subscription) {

		String methodName = "AddSubscription";
	
		SoapReturnStatus status = hasExtendedLicensing(); //Check for extended web services license
		long subscriptionIdentifier = 0;

		if (status == null) {
			status = validateCompany(company.trim()); //Check for company name
		}
    	
    	WebServiceUser webServiceUser = null;
    	Organization organization = null;
    	
    	if( status == null ) {
			if( StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense() ) {
				// Assume default company if none provided for single tenant deployments
				company = organizationService.getDefaultOrganization().getName();
			}
			// Get the user and the organization
	    	webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
	    }
		
    	//The username and password are not valid
    	if(status == null && webServiceUser == null){
    		status = SoapReturnStatus.AUTHENTICATION_ERROR;
    	}
    	
    	//Check if the web service is denied for the user
    	if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_SUBSCRIPTION.getFormattedName())){
    		status = SoapReturnStatus.SERVICE_DENIED;
    	}
    	
    	//Client time is provided and is invalid
    	Date clientTime = getDateFromString(clientTimestamp);
    	if(status == null &&  !StringUtility.isEmptyString(clientTimestamp) && clientTime == null){
    		status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
    	}
   			
		try {
			if(status == null){
				SubscriptionDomain subscriptionDomain = subscriptionService.getSubscriptionDomainByName(webServiceUser.getOrganization(), subscriptionDomainName);
				
				//No subscription domain found by passed in subscription domain name value
				if(subscriptionDomain == null) {
					status = SoapReturnStatus.INVALID_SUBSCRIPTION_DOMAIN;
				} else {
					SoapSubscriptionService subscriptionUtil = new SoapSubscriptionService(subscription);
					
					//Predicate is empty (all predicates are null)
					if(status == null && subscriptionUtil.isEmptyPredicate()){
						status = SoapReturnStatus.SUBSCRIPTION_PREDICATE_REQUIRED;
					}

					//No List predicate found with passed in Predicate name
					if(status == null && !subscriptionUtil.isListPredicateNull() && !subscriptionUtil.isListPredicateValid()){
						status = SoapReturnStatus.INVALID_LIST_PREDICATE;
					}
					//No Text predicate found with passed in Predicate name
					if(status == null && !subscriptionUtil.isTextPredicateNull() && !subscriptionUtil.isTextPredicateValid()){
						status = SoapReturnStatus.INVALID_TEXT_PREDICATE;
					}
					
					Person person = null;
					//No supervisor found
					if(status == null && subscriptionUtil.isEmptySupervisor()){
						status = SoapReturnStatus.SUBSCRIPTION_SUPERVISOR_REQUIRED;
					}else if(status == null){
						//For AddSubscription the supervisor is looked up against the personService only (by targetName)
						person = personService.getPersonByTargetNameInOrg(subscription.getSupervisorList().getSupervisor()[0].getTargetName(), organization.getId());
						if(person == null){
							status = SoapReturnStatus.INVALID_SUPERVISOR_NAME;
						}else{
							
							Subscription newSubscription = subscriptionService.createSubscription(subscriptionDomain, person);
							subscriptionUtil.init(newSubscription,personService,accessService);
							
							if(subscriptionService.checkIfSubscriptionNameInUse(subscriptionDomain.getId(),
									subscription.getName(),
									newSubscription.getId(),
									person.getOrganization().getId())){
								status = SoapReturnStatus.SUBSCRIPTION_NAME_IN_USE;
							}
							
							//INVALID_PREDICATE_NAME
							if(status == null && subscriptionUtil.invalidPredicateName()){
								status = SoapReturnStatus.INVALID_PREDICATE_NAME;
							}
							
							//PREDICATE_TYPE_MISMATCH
							if(status == null && subscriptionUtil.predicateTypeMismatch()){
								status = SoapReturnStatus.PREDICATE_TYPE_MISMATCH;
							}
							
							//INVALID_OPERATOR_TYPE
							if(status == null && subscriptionUtil.invalidOperator()){
								status = SoapReturnStatus.INVALID_OPERATOR_TYPE;
							}
							
							//INVALID_START_DATE
							if(status == null && subscriptionUtil.invalidStartDate()){//check to make sure the startDate was converted correctly
								status = SoapReturnStatus.INVALID_START_DATE;
							}
							
							//INVALID_START_TIME
							if(status == null && subscriptionUtil.invalidStartTime()){
								status = SoapReturnStatus.INVALID_START_TIME;
							}
							
		    				//INVALID_TIMEZONE
							if(status == null && subscriptionUtil.invalidTimeZone(webServiceUser.getOrganization())){
		    					status = SoapReturnStatus.INVALID_TIMEZONE;
		    				}
							
							//INVALID_DEVICE_TYPE
							if(status == null && subscriptionUtil.invalidDeviceTypeOverrides(subscriptionDomain)){
								status = SoapReturnStatus.INVALID_DEVICE_TYPE;
							}

							//INVALID_ESCALATION
							if(status == null && !subscriptionDomain.isGroupEscalationSuppressed()){
								if(subscriptionUtil.invalidEscalation()){
									status = SoapReturnStatus.INVALID_ESCALATION;
								}
							}
							
							//INVALID_IGNORE_DEVICE_DELAYS
							if(status == null && !subscriptionDomain.isIgnoreDeviceDelaysSuppressed()){
								if(subscriptionUtil.invalidIgnoreDeviceDelays()){
									status = SoapReturnStatus.INVALID_IGNORE_DEVICE_DELAYS;
								}
							}
							
							//INVALID_NOTIFICATION_DELAY
							if(status == null && !subscriptionDomain.isNotificationDelaySuppressed()){
								if(subscriptionUtil.invalidNotificationDelay()){
									status = SoapReturnStatus.INVALID_NOTIFICATION_DELAY;
								}
							}
													
							//INVALID_OVERRIDE_DEVICE_SEVERITY
							if(status == null && !subscriptionDomain.isOverrideDeviceSeveritySuppressed()){
								if(subscriptionUtil.invalidOverrideDeviceSeverity()){
									status = SoapReturnStatus.INVALID_OVERRIDE_DEVICE_SEVERITY;
								}
							}

							//INVALID_OVERRIDE_TIMEFRAME
							if(status == null && !subscriptionDomain.isTimeframeSuppressed()){
								if(subscriptionUtil.invalidOverrideTimeframe()){
									status = SoapReturnStatus.INVALID_OVERRIDE_TIMEFRAME;
								}
							}
							
							//SUBSCRIPTION_RECIPIENT_REQUIRED
							if(status == null && subscriptionUtil.isEmptyRecipient()){
								status = SoapReturnStatus.SUBSCRIPTION_RECIPIENT_REQUIRED;
							}
							
							//INVALID_RECIPIENT_TYPE
							if(status == null && subscriptionUtil.invalidRecipientType()){
								status = SoapReturnStatus.INVALID_RECIPIENT_TYPE;
							}
							
							//INVALID_RECIPIENT_NAME
							if(status == null && subscriptionUtil.invalidRecipientName(webServiceUser.getOrganization())){
								status = SoapReturnStatus.INVALID_RECIPIENT_NAME;
							}
	
							
							//INVALID_DURATION_HOURS
							if(status == null && !subscriptionDomain.isTimeframeSuppressed()){
								if(subscription.getSubscriptionTimeframe().invalidDurationHours()){
									status = SoapReturnStatus.INVALID_DURATION_HOURS;
								}else if(subscription.getSubscriptionTimeframe().invalidDurationMinutes()){
									//INVALID_DURATION_MINUTES
									status = SoapReturnStatus.INVALID_DURATION_MINUTES;
								}else if(subscription.getSubscriptionTimeframe().getDayList().invalid()){
									//INVALID_WEEKDAYS
									status = SoapReturnStatus.INVALID_WEEKDAYS;
								}
							}

	    					//INVALID_SUPERVISOR_NAME
							if(status == null && subscriptionUtil.invalidSupervisorName()){
								status = SoapReturnStatus.INVALID_SUPERVISOR_NAME;
							}
							
							if(status == null){
								//Get the new subscription from what was passed in and drop any non-"any" predicates that have no values
								newSubscription = subscriptionUtil.getSubscription(organizationService,subscriptionDomain,person);
								Collection<PredicateValue> emptyPredicateValues = new ArrayList<PredicateValue>();
								for( PredicateValue predicatValue : newSubscription.getPredicateValues() ) {
									if(!predicatValue.isAnyPredicateValue() && predicatValue.getValues().isEmpty()) {
										emptyPredicateValues.add(predicatValue);
									}
								}
								
								if(emptyPredicateValues.size() > 0){
									newSubscription.getPredicateValues().removeAll(emptyPredicateValues);
								}
		    					
								subscriptionIdentifier = subscriptionService.saveOrUpdateSubscription(newSubscription).getId(); //get subscription identifier
								status = SoapReturnStatus.OK;
							}
						}
					}
				}
			}
		} catch(Exception e) {
			status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
		}
		
		Long orgId = null;
		if( organization != null ) {
			orgId = organization.getId();
		}
		
		// Audit the request
		Date serverTimestamp = addNewWebServiceAuditEvent(user, "AddSubscription", status, clientTime, clientIP, clientOSUser, orgId);
		
		return new AddSubscriptionReturn(serverTimestamp, status, subscriptionIdentifier);			
	}

	@Override
	public FindWhoIsOnDutyReturn FindWhoIsOnDuty(String user,
			String password, 
			String clientTimestamp, 
			String clientIP, 
			String clientOSUser,
			String company, 
			String groupName, 
			String startDate,
			String endDate,
		    Boolean includeRecipientDetails) {
		String methodName = "FindWhoIsOnDuty";
		
		SoapReturnStatus status = hasExtendedLicensing(); //Check for extended web services license
		 
		Group group = null;
		DateRange dateRange = new DateRangeImpl();// empty daterange which will be populated if valid.
		
		boolean haveShift = false;

		if (status == null) {
			status = validateCompany(company.trim()); //Check for company name
		}
    	
    	WebServiceUser webServiceUser = null;
    	Organization organization = null;
    	
    	if( status == null ) {
			if( StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense() ) {
				// Assume default company if none provided for single tenant deployments
				company = organizationService.getDefaultOrganization().getName();
			}
			// Get the user and the organization
	    	webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
	    }
		
    	//The username and password are not valid
    	if(status == null && webServiceUser == null){
    		status = SoapReturnStatus.AUTHENTICATION_ERROR;
    	}
    	
    	//Check if the web service is denied for the user
    	if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_WHO_IS_ON_DUTY.getFormattedName())){
    		status = SoapReturnStatus.SERVICE_DENIED;
    	}
    	
    	//Client time is provided and is invalid
    	Date clientTime = getDateFromString(clientTimestamp);
    	if(status == null &&  !StringUtility.isEmptyString(clientTimestamp) && clientTime == null){
    		status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
    	}
    	
    	//Validate date range
    	Date startOfDate = getDateFromString(startDate);
    	if(status == null && startOfDate == null){
    		status = SoapReturnStatus.INVALID_START_DATE;
    	}
			    	
    	Date today = new Date();
		if(status == null && startOfDate.before(today)){
			startOfDate = today;			
		}			
		
    	Date endOfDate = getDateFromString(endDate);
    	if(status == null && endOfDate == null){
    		status = SoapReturnStatus.INVALID_END_DATE;
    	}
    	
    	if (status == null && endOfDate.before(today)) {
    		status = SoapReturnStatus.END_TIME_MUST_BE_LATER_THAN_CURRENT_TIME;
    	}
    	
    	if( status == null && endOfDate.before(startOfDate) ) {
    		status = SoapReturnStatus.START_DATE_GREATER_THAN_END_DATE;
    	}
    	    	
		//Validate Range of Dates
		if(status == null && 
		(endOfDate.getTime() - startOfDate.getTime() > groupService.getMaximumWhosOnDutyResults() * 86400000L )){ //<-- # of days in millisecond
			status = SoapReturnStatus.INVALID_DATE_RANGE;
		}
		
		if(status == null){
			try {
				group = groupService.getCoverageByTargetName(webServiceUser.getOrganization(), groupName);
						
				dateRange.setStartDate(startOfDate);
				dateRange.setEndDate(endOfDate);
					
				if(group == null) {
					status = SoapReturnStatus.GROUP_NOT_FOUND;					
				} else {

					haveShift = group.hasShiftsInRange(dateRange);
					if(!haveShift){
						status = SoapReturnStatus.GROUP_DOES_NOT_HAVE_SHIFTS_IN_SPECIFIED_RANGE;
					}else{
						status = SoapReturnStatus.OK;
					}
				}
			}catch(Exception e){
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		
		}
				
		Long orgId = null;
		if( organization != null ) {
			orgId = organization.getId();
		}
		
		// Audit the request
		Date serverTimestamp = addNewWebServiceAuditEvent(user, "FindWhoIsOnDuty", status, clientTime, clientIP, clientOSUser, orgId);
		
		//Shifts are always returned in GMT
		if(haveShift){
    		TimeZone GMTTimeZone = organizationService.getTimeZoneByName("GMT");
    		return new FindWhoIsOnDutyReturn(serverTimestamp, status, group, dateRange, GMTTimeZone, includeRecipientDetails);        		
		}		
		return new FindWhoIsOnDutyReturn(serverTimestamp, status, null, dateRange, null, includeRecipientDetails);        
					
	}

	@Override
	public RegisterIntegrationAgentReturn RegisterIntegrationAgent(
			String user, String password, String company, String name,
			String url, String agentStatus, String heartbeatInterval,
			String agentPassword, boolean allowsDirectESR,
			SoapIntegrationService services)
	{
		SoapReturnStatus status = null;
    	
		status = validateCompany(company.trim()); //Check for company name
    	WebServiceUser webServiceUser = null;
    	
    	if( status == null ) {
    		if( StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense() ) {
    			// Assume default company if none provided for single tenant deployments
    			company = organizationService.getDefaultOrganization().getName();
    		}
    		// Get the user
    		webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
    	}
		
    	//The username and password are not valid
    	if(status == null && webServiceUser == null){
    		status = SoapReturnStatus.AUTHENTICATION_ERROR;
    	}
    	
    	//Check if the web service is denied for the user
    	if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.REGISTER_INTEGRATION_AGENT.getFormattedName())){
    		status = SoapReturnStatus.SERVICE_DENIED;
    	}
		
		if (status == null) {
			status = SoapReturnStatus.OK;

			IntegrationAgentAccessControl integrationAgentAcssCtrl = integrationManagementService.getIntegrationAgentAcssCtrl();
			if (null != integrationAgentAcssCtrl && integrationAgentAcssCtrl.isAcssCtrlChecking()) {

				if (null == integrationAgentAcssCtrl.getIntegrationAgents() || !integrationAgentAcssCtrl.getIntegrationAgents().contains(name)) {

					status = SoapReturnStatus.REGISTRATION_ACL_FAILED;
				}
			}

			try {
				if (Integer.parseInt(heartbeatInterval) < 1) {
					status = SoapReturnStatus.INVALID_HEARTBEAT_INTERVAL;
				}
			} catch (Exception e) {
				status = SoapReturnStatus.INVALID_HEARTBEAT_INTERVAL;
			}

			IntegrationAgent integrationAgent = integrationManagementService.getIntegrationAgent(name);
			if (status.equals(SoapReturnStatus.OK)) {

				if (null == integrationAgent) {
					integrationAgent = new IntegrationAgentImpl();
					integrationAgent.setExternalIdentifier(name);
				}
				integrationAgent.setLastAlive(new Timestamp(System.currentTimeMillis()));
				integrationAgent.setCurrentTimestamp(integrationAgent.getLastAlive());
				Set<IntegrationService> newServices = new HashSet<IntegrationService>();
				Map<String, IntegrationAgentService> statusMap = new HashMap<String, IntegrationAgentService>();
				EventDomain evDomain = null;

				if (null != services.getDomain()) {
					for (SoapIntegrationDomain domain : services.getDomain()) {
						evDomain = subscriptionService.getEventDomainByName(domain.getName(), webServiceUser.getOrganization().getName());
						if (evDomain == null) {
							for (SoapService service : domain.getServiceList().getService()) {
								service.setStatus(SoapReturnStatus.UNKNOWN_DOMAIN.toString());
							}
						} else {
							IntegrationService integrationSerivce = null;
							for (SoapService service : domain.getServiceList().getService()) {
								integrationSerivce = integrationManagementService.getIntegrationService(service.getName(), evDomain);
								if (integrationSerivce == null) {
									service.setStatus(SoapReturnStatus.UNKNOWN_SERVICE.toString());
								} else {
									newServices.add(integrationSerivce);
									statusMap.put(
											integrationAgent.getFullName(domain.getName(), service.getName()),
											new IntegrationAgentService(IntegrationServiceStatus.valueFromString(service.getStatus()), service.getUrl()));
									service.setStatus(SoapReturnStatus.OK.toString());
								}
							}
						}
					}
				}
				Organization organization = organizationService.getOrganizationByName(webServiceUser.getOrganization().getName());
				integrationAgent.getServices().clear();
				integrationAgent.getServices().addAll(newServices);
				integrationAgent.updateAgentIntegrationServices(statusMap);
		 		integrationAgent.setUrl(url);
				integrationAgent.setStatus(IntegrationAgentStatus.valueOf(agentStatus));
				integrationAgent.setHeartbeatInterval(Integer.parseInt(heartbeatInterval));
				integrationAgent.setOrganization(organization);
				integrationAgent.setEncryptedPassword(agentPassword);
				integrationAgent.setAllowsDirectESR(allowsDirectESR);

				integrationManagementService.saveOrUpdateIntegrationAgent(integrationAgent);
				integrationManagementService.updateRegistration(name, url);

			}
			
			Collection<IntegrationAgent> allAgents = integrationManagementService.getAllIntegrationAgents();
            return new RegisterIntegrationAgentReturn(status, services, allAgents);
		}
		return new RegisterIntegrationAgentReturn(status, services, new ArrayList<IntegrationAgent>());

	}
	
	protected SoapReturnStatus hasExtendedLicensing() {
		SoapReturnStatus error = null;
		if( !(licenseComponentRegistry.hasLicenseComponent(LicensedComponent.HAS_WEB_SERVICES_EXTENDED)) ) {
	    	error = SoapReturnStatus.EXTENDED_WEB_SERVICE_LICENSE_ERROR;
	    }
		return error;
	}
	
	/**
	 * Translates the integer month value into a String representation of the month. Note that the month
	 * is 1 based (Jan is 1).
	 * 
	 * @param month the month number as a string
	 * @return the upper cased month name, or an empty string if the month is invalid
	 */
    private String getMonthName(String month) {
    	try {
	    	int intMonth = Integer.parseInt(month);
	    	// The months array is 0 based, so need to subtract one before lookup
	    	// the long name is returned and upper cased below
	        DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
	        return dateFormatSymbols.getMonths()[intMonth - 1].toUpperCase();
    	} catch(Exception e) {
    		logger.error(e.toString(), e);
    	}
    	return "";
    }
    
    /**
     * Returns the string representation of the position of a day in the month,
     * for example the 1st, 2nd, 3rd, 4th or last Friday.
     * @param position The position of the day. 1 for the first occurrence of this day
     * of the month, 2 for the second and etc., -1 for the last.
     * @return The string representation, or an empty string if the position is invalid
     */
    private String getDayPositionName(int position){
    	
    	String [] dayList = {"FIRST", "SECOND", "THIRD", "FOURTH"};      
    	
    	if(position == -1){
    		return "LAST"; //-1 stands for the last occurrence in the month
    	}else{
    		try {
    			return dayList[position - 1].toUpperCase();
    		} catch(Exception e) {
    			logger.error(e.toString(), e);
    		}
    	}
    	
    	return "";
    }

    /**
     * Returns the string representation of the day. The day parameter passed in
     * is a two letter abbreviation such as MO, TH or FR.
     * @param day String abbr for day of the week
     * @return The string representation
     */
    private String getDayName(String day){
    	
		List<String> dayList = Arrays.asList("SU","MO","TU","WE","TH","FR","SA");     
    	String [] dayListName = {"SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY",
		"THURSDAY", "FRIDAY", "SATURDAY"};
    	
    	return dayListName[dayList.indexOf(day)].toUpperCase();
    	
    }
	
}

package com.mitebex.apex.web.services;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.model.Device;
import com.mitebex.apex.model.DynamicTeam;
import com.mitebex.apex.model.Person;
import com.mitebex.apex.model.Recipient;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.HibernateSearchCriteriaImpl;
import com.mitebex.apex.model.search.SearchCriteria;
import com.mitebex.apex.model.search.SearchCriteriaLogic;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.model.time.DateRule;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.services.view.AccessService;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.DynamicTeamService;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.web.soap.AddDeviceTimeframeReturn;
import com.mitebex.apex.web.soap.AddDynamicTeamReturn;
import com.mitebex.apex.web.soap.DeviceTimeframeParameter;
import com.mitebex.apex.web.soap.DeviceTimeframeSearchParameters;
import com.mitebex.apex.web.soap.FindDeviceTimeframeReturn;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.SoapSearchCriteria;
import com.mitebex.apex.web.soap.SoapSearchCriterias;
import com.mitebex.apex.web.soap.SoapSupervisor;
import com.mitebex.apex.web.soap.SoapSupervisorList;
import com.mitebex.apex.web.soap.UpdateDeviceTimeframeParameter;
import com.mitebex.apex.web.soap.UpdateDeviceTimeframeReturn;
import com.mitebex.apex.web.view.time.RecurringDeviceScheduleView;
import com.mitebex.foundation.utility.StringUtility;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class TelviRoWebServiceImpl implements TelviRoWebService {

	protected PersonService personService;
	protected GroupService groupService;
    protected DynamicTeamService dynamicTeamService;
    protected OrganizationService organizationService;
    protected DeviceService deviceService;
    protected AccessService accessService;
    private LicenseComponentRegistry licenseComponentRegistry;

	/**
    *
    * This method updates a device to be available for the specified timeframe.
    *
    * @param user The name of the person attempting to use the application.
    * @param password The password of the person.
    * @param clientTimestamp The time of the event as reported by the client.
    * @param clientIP The IP address of the client that made the request used to record the event.
    * @param clientOSUser The name of the local machine's user that made the request.
    * @param company The company the user wishes to assume.
    * @param deviceIdentifier The long that represents the device whose timeframe is updated.
    * @param deviceTimeframe an UpdateDeviceTimeframeParameter that identifies the device timeframe to update and
    *              holds its new values.
    * @return UpdateDeviceTimeframeReturn holding the server timestamp and the status of the request.
    *
    */
	@Override
	public UpdateDeviceTimeframeReturn UpdateDeviceTimeframe(String user, String password, String clientTimestamp,
	
			String clientIP, String clientOSUser, String company, long deviceIdentifier, UpdateDeviceTimeframeParameter deviceTimeframe) {
		String methodName = "UpdateDeviceTimeframe";
		SoapReturnStatus status = hasExtendedLicensing();

		status = validateCompany(company.trim());
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) {
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
				company = organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
		}
		if(status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		
		//if status == null, then there is an authenticated webServiceUser
		if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.UPDATE_DEVICE_TIMEFRAME.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		//Convert the clientTimestamp to a Date
		Date clientTime = getDateFromString(clientTimestamp);
		//Check to make sure the client timestamp was in the correct format
		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
		//Convert the Start Time to a date
		Date startTime = getDateFromString(deviceTimeframe.getStartTime());
		//Check to make sure the Start Time was in the correct format
		if (status == null && startTime == null) {
			status = SoapReturnStatus.INVALID_START_TIMESTAMP;
		}

    //We need to put this in a try/catch, so that we can return an "Application Error" for unknown situations.
    try {

			if(status == null) {
        		//Find the device
        		Device device = deviceService.getDeviceInOrg(deviceIdentifier, organization.getId());
				//Grab the name of the timeframe from the sent deviceTimeframe
				String timeframeName = deviceTimeframe.getName();

				//Check for timeframeName being empty
				if (status == null && StringUtility.isEmptyString(timeframeName)) {
					status = SoapReturnStatus.NO_TIMEFRAME_NAME_SPECIFIED;
				}

				if (device == null) {
					status = SoapReturnStatus.DEVICE_DOES_NOT_EXIST;
				} else {
					DateRule dateRule = groupService.getRule(deviceTimeframe.getDeviceTimeframeIdentifier());

					if (status == null && dateRule == null) {
						status = SoapReturnStatus.INVALID_TIMEFRAME_IDENTIFIER;
					}
					
					if (status == null && !device.hasTimeframeRule(dateRule)) {
						status = SoapReturnStatus.TIMEFRAME_NOT_IN_DEVICE;
					}

					//Determine if the duration hours are Less Than Zero
					if (status == null && deviceTimeframe.getDurationHours() < 0) {
						status = SoapReturnStatus.DURATION_HOURS_NOT_VALID;
					}

					//Determine if the duration minutes are Less Than Zero
					if (status == null && deviceTimeframe.getDurationMinutes() < 0) {
						status = SoapReturnStatus.DURATION_MINUTES_NOT_VALID;
					}

					if (status == null && deviceTimeframe.getDurationHours() == 0 && deviceTimeframe.getDurationMinutes() == 0) {
						status = SoapReturnStatus.INVALID_DURATION;
					}

					//Determine if there are any days throughout the week to update
					if (status == null && !deviceTimeframe.isMonday() && !deviceTimeframe.isTuesday() && !deviceTimeframe.isWednesday() && !deviceTimeframe.isThursday() && !deviceTimeframe.isFriday() && !deviceTimeframe.isSaturday() && !deviceTimeframe.isSunday()) {
						status = SoapReturnStatus.INVALID_WEEKDAYS;
					}

					if (status == null) {
						RepeatingPattern rule = (RepeatingPattern) dateRule;
						//Invoke the setter for the Start Time to determine the initial start date of the timeframe
						rule.setInitialStartDate(startTime);
						RecurringDeviceScheduleView ruleView = new RecurringDeviceScheduleView(device.getOwnerOrgTimeZone(), rule);
						ruleView.setName(deviceTimeframe.getName());
						ruleView.setInitialHourDuration(deviceTimeframe.getDurationHours());
						ruleView.setInitialMinuteDuration(deviceTimeframe.getDurationMinutes());
						//This boolean determines whether or not the timeframe should come into effect if the specified date lands on a holiday
						ruleView.getRecurrenceRule().setExcludeHolidays(deviceTimeframe.isExcludeHolidays());
						if (!ruleView.getRecurrenceRule().isOnMonday() == deviceTimeframe.isMonday()) {
		        			ruleView.getRecurrenceRule().setOnMonday(deviceTimeframe.isMonday()); //Monday
		        		}
						if (!ruleView.getRecurrenceRule().isOnTuesday() == deviceTimeframe.isTuesday()) {
		        			ruleView.getRecurrenceRule().setOnTuesday(deviceTimeframe.isTuesday()); //Tuesday
		        		}
						if (!ruleView.getRecurrenceRule().isOnWednesday() == deviceTimeframe.isWednesday()) {
		        			ruleView.getRecurrenceRule().setOnWednesday(deviceTimeframe.isWednesday()); //Wednesday
		        		}
						if (!ruleView.getRecurrenceRule().isOnThursday() == deviceTimeframe.isThursday()) {
		        			ruleView.getRecurrenceRule().setOnThursday(deviceTimeframe.isThursday()); //Thursday
		        		}
						if (!ruleView.getRecurrenceRule().isOnFriday() == deviceTimeframe.isFriday()) {
		        			ruleView.getRecurrenceRule().setOnFriday(deviceTimeframe.isFriday()); //Friday
		        		}
						if (!ruleView.getRecurrenceRule().isOnSaturday() == deviceTimeframe.isSaturday()) {
		        			ruleView.getRecurrenceRule().setOnSaturday(deviceTimeframe.isSaturday()); //Saturday
		        		}
						if (!ruleView.getRecurrenceRule().isOnSunday() == deviceTimeframe.isSunday()) {
		        			ruleView.getRecurrenceRule().setOnSunday(deviceTimeframe.isSunday()); //Sunday
		        		}
						ruleView.getRecurrenceRule().setExcludeHolidays(deviceTimeframe.isExcludeHolidays());
						rule = ruleView.buildRecurrenceRule();
						deviceService.saveOrUpdateDevice(String.valueOf(device.getId()), rule);
						status = SoapReturnStatus.OK;
					}
				}
			}
		}
    	catch (Exception e) {
    		status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
    	}
    	Long orgId = null;
		if( organization != null ) {
			orgId = organization.getId();
		}
		Date serverTimestamp = addNewWebServiceAuditEvent(user, "UpdateDeviceTimeframe", status, clientTime, clientIP, clientOSUser, orgId);

		return new UpdateDeviceTimeframeReturn(serverTimestamp, status);
	}

	@Override
	public AddDeviceTimeframeReturn AddDeviceTimeframe(String user, String password, String clientTimestamp,
			String clientIP, String clientOSUser, String company, long deviceIdentifier, DeviceTimeframeParameter deviceTimeframe){
		String methodName = "AddDeviceTimeframe";
		SoapReturnStatus status = hasExtendedLicensing();
		Device myDevice = null;
		RepeatingPattern rule = null;

		status = validateCompany(company.trim());
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if (status == null) {
			if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
				company = organizationService.getDefaultOrganization().getName();
			}
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
		}
		if(status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		
		//if status == null, then there is an authenticated webServiceUser
		if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_DEVICE_TIMEFRAME.getFormattedName())) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}

		//Convert the Client Timestamp to a Date
		Date clientTime = getDateFromString(clientTimestamp);

		if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}

		//Convert the Start Time to a Date
		Date startTime = getDateFromString(deviceTimeframe.getStartTime());

		//If throughout any of the things that follow it is determined that a field that was set is not valid, flag it with a status
		if (status == null && startTime == null) {
			status = SoapReturnStatus.INVALID_START_TIMESTAMP;
		}

    //We need to put this in a try/catch, so that we can return an "Application Error" for unknown situations.
    if(status == null) {
	    try {
				myDevice = deviceService.getDeviceInOrg(deviceIdentifier, organization.getId());
				//Grab the name of the timeframe from the sent deviceTimeframe
				String timeframeName = deviceTimeframe.getName();

				//Check for timeframeName being empty
				if (status == null && StringUtility.isEmptyString(timeframeName)) {
					status = SoapReturnStatus.NO_TIMEFRAME_NAME_SPECIFIED;
				}

				if(myDevice == null) {
					status = SoapReturnStatus.INVALID_DEVICE_IDENTIFIER;
				}
				//Check if the specified # of hours for the Duration of the timeframe is invalid
				if(status == null && (deviceTimeframe.getDurationHours() < 0)) {
					status = SoapReturnStatus.DURATION_HOURS_NOT_VALID;
				}

				//Check if the specified # of minutes for the Duration of the timeframe is invalid
				if(status == null && (deviceTimeframe.getDurationMinutes() < 0)) {
					status = SoapReturnStatus.DURATION_MINUTES_NOT_VALID;
				}
				if(status == null && deviceTimeframe.getDurationHours() == 0 && deviceTimeframe.getDurationMinutes() == 0) {
					status = SoapReturnStatus.INVALID_DURATION;
				}
				//Check if the sent object has any of the days set to true
				if(status == null && (!deviceTimeframe.isMonday() && !deviceTimeframe.isTuesday() && !deviceTimeframe.isWednesday() && !deviceTimeframe.isThursday()
						&& !deviceTimeframe.isFriday() && !deviceTimeframe.isSaturday() && !deviceTimeframe.isSunday())) {
					status = SoapReturnStatus.INVALID_WEEKDAYS;
				}

				if (status == null)
				{
					//We need a calendar from zero time
					Calendar calendar = groupService.createCalendarFromEpoch(myDevice.getOwnerOrgTimeZone().getTimeZone());
					rule = groupService.createTwentyFourSevenRecurringRule(myDevice.getOwnerOrgTimeZone().getTimeZone(), calendar);
					//Set the initial start date before setting the days
					rule.setInitialStartDate(startTime);
	        		rule.setExcludeHolidays(deviceTimeframe.isExcludeHolidays()); //Specifies if holidays are excluded
	        		rule.setOnMonday(deviceTimeframe.isMonday()); //Monday
	        		rule.setOnTuesday(deviceTimeframe.isTuesday()); //Tuesday
	        		rule.setOnWednesday(deviceTimeframe.isWednesday()); //Wednesday
	        		rule.setOnThursday(deviceTimeframe.isThursday()); //Thursday
	        		rule.setOnFriday(deviceTimeframe.isFriday()); //Friday
	        		rule.setOnSaturday(deviceTimeframe.isSaturday()); //Saturday
	        		rule.setOnSunday(deviceTimeframe.isSunday()); //Sunday
	        		//Use the RecurringDeviceScheduleView to apply the name and duration and build the final rule
	        		RecurringDeviceScheduleView ruleView = new RecurringDeviceScheduleView(myDevice.getOwnerOrgTimeZone(),rule);
	        		ruleView.setName(deviceTimeframe.getName());
	        		ruleView.setInitialHourDuration(deviceTimeframe.getDurationHours());
					ruleView.setInitialMinuteDuration(deviceTimeframe.getDurationMinutes());
					rule = ruleView.buildRecurrenceRule();

					/* Check for duplicate timeframes */
					if (myDevice.getDeviceTimeframe().hasInclusiveRule(rule)) {
						status = SoapReturnStatus.DUPLICATE_TIMEFRAME;
						
						rule = null;
					} else {
						deviceService.saveOrUpdateDevice(myDevice.getId()+"", rule);
						status = SoapReturnStatus.OK;
					}
				}
	    }
	    catch (Exception e) {
	    	status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
	    }
		}
		Long orgId = null;
		if( organization != null ) {
			orgId = organization.getId();
		}
		Date serverTimestamp = addNewWebServiceAuditEvent(user, "AddDeviceTimeframe", status, clientTime, clientIP, clientOSUser, orgId);

		if (rule != null)
			return new AddDeviceTimeframeReturn(serverTimestamp, status, rule.getId());
		else
			return new AddDeviceTimeframeReturn(serverTimestamp, status, Long.parseLong("-1"));
	}


/**
 * Adds a dynamic team.
 *
 * @param user Username of the web service requestor.
 * @param password The password belonging to the given user.
 * @param clientTimestamp The time of the request as reported by the client.
 * @param clientIP The IP address of the client that made the request.
 * @param clientOSUser The name of the local machine's user that made the request.
 * @param company The user's company.
 * @param name The name of the dynamic team.
 * @param description The description of the dynamic team.
 * @param searchCriterias The search criteria that define the members of the dynamic team.
 * @param supervisors The supervisors of the dynamic team.
 *
 * @return an AddDynamicTeamReturn with the status of the AddDynamicTeam request.
 */
    @Override
    public AddDynamicTeamReturn AddDynamicTeam(String user, String password, String clientTimestamp, String clientIP,
    		String clientOSUser, String company, String name, String description, SoapSearchCriterias searchCriterias,
    		SoapSupervisorList supervisors) {
        String methodName = "AddDynamicTeam";
        SoapReturnStatus status = hasExtendedLicensing();
        status = validateCompany(company.trim());
		WebServiceUser webServiceUser = null;
		Organization organization = null;
        if (status == null) {
        	if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
    			company = organizationService.getDefaultOrganization().getName();
    		}
        	webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
        }
        if (status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}
        Date clientTime = getDateFromString(clientTimestamp);

        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
        	status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status == null) {
            try{
            	if(StringUtility.isEmptyString(name)){
            		status = SoapReturnStatus.TARGET_NAME_INVALID;
            	}
            	if (status == null) {
            		Recipient recipient = accessService.getRecipientByTargetName(organizationService.getOrganizationByName(company), name);
            		if (recipient != null && !recipient.getIsDeleted()) {
            			status = SoapReturnStatus.DYNAMIC_TEAM_NAME_IN_USE;
            		}
            	}
            	if(status == null && (searchCriterias == null || searchCriterias.getSearchCriteria() == null)){
            		status = SoapReturnStatus.SEARCH_PARAMETER_REQUIRED;
            	}

            DynamicTeam newDynamicTeam = dynamicTeamService.createDynamicTeam(organizationService.getOrganizationByName(company));
            newDynamicTeam.setDescription(description);
            newDynamicTeam.setTargetName(name);
            SearchCriteria criteria = new HibernateSearchCriteriaImpl();
            criteria.setSearchCriteriaLogic(SearchCriteriaLogic.ANY);
            SearchCriterion searchCriterion;

        	// Add each SearchCriteria to the set of SearchCriterion
            if (status == null) {
                for( SoapSearchCriteria searchCriteria : searchCriterias.getSearchCriteria() ){
                	if(status == null && (StringUtility.isEmptyString(searchCriteria.getCondition()) || StringUtility.isEmptyString(searchCriteria.getField()) || StringUtility.isEmptyString(searchCriteria.getValue()))){
                		status = SoapReturnStatus.SEARCH_PARAMETER_REQUIRED;
                	}
                	if(status == null && SearchType.STRING_OPERATORS.get(searchCriteria.getCondition()) == null){
                		status = SoapReturnStatus.INVALID_SEARCH_OPERATOR;
                	}
                	if(status == null && getValueOfSearchFieldName(searchCriteria.getField()) == null){
                		status = SoapReturnStatus.INVALID_SEARCH_FIELD;
                	}
                	searchCriterion = new BasicSearchCriterionImpl();
                	searchCriterion.setOperator((SearchType) SearchType.STRING_OPERATORS.get(searchCriteria.getCondition()));
                	searchCriterion.setSearchFieldName(getValueOfSearchFieldName(searchCriteria.getField()));
                	searchCriterion.setValue(searchCriteria.getValue());
                	searchCriterion.setOrganization(organizationService.getOrganizationByName(company));
                	searchCriterion.setCriteria(criteria);
                	criteria.addSearchCriterion(searchCriterion);
                	newDynamicTeam.setCriteria(criteria);

                }
            }

            if (status == null) {
                Set<Person> supervisorList = new HashSet<Person>();

                if(status == null && (supervisors == null || supervisors.getSupervisor() == null || supervisors.getSupervisor().length == 0)){
                	status = SoapReturnStatus.SUPERVISOR_REQUIRED;
                }

            	long orgId = organization.getId();
            	if (status == null) {
            		for (SoapSupervisor soapSupervisor : supervisors.getSupervisor()) {
            			Person supervisor = personService.getPersonByTargetNameInOrg(soapSupervisor.getTargetName(), orgId);

            			//Only active, non-deleted people can supervise the team
            			if (supervisor != null && supervisor.isActive() && !supervisor.getIsDeleted()) {
            				supervisorList.add(supervisor);
            				continue;
            			}
            			if (status == null) {
            				status = SoapReturnStatus.UNKNOWN_SUPERVISOR;
            			}

            			break;
            		}
            	}
            	if (status == null) {
            		dynamicTeamService.attachDynamicTeam(newDynamicTeam);
            		dynamicTeamService.saveOrUpdateWithSupervisors(newDynamicTeam, supervisorList);
            		status = SoapReturnStatus.OK;
            	}
            }
            }
            catch (Exception e) {
            	status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
        }
        Long orgId = null;
		if( organization != null ) {
			orgId = organization.getId();
		}
		Date serverTimestamp = addNewWebServiceAuditEvent(user, "AddDynamicTeam", status, clientTime, clientIP, clientOSUser, orgId);
        return new AddDynamicTeamReturn( status, serverTimestamp );
    }

	@Override
	public FindDeviceTimeframeReturn FindDeviceTimeframe(String user, String password,
			String clientTimestamp, String clientIP, String clientOSUser, String company,
			DeviceTimeframeSearchParameters searchParameters) {
			String methodName = "FindDeviceTimeframe";
			SoapReturnStatus status = hasExtendedLicensing();
			Device device = null;
			Set<DateRule> ruleList = null;
			status = validateCompany(company.trim());
			WebServiceUser webServiceUser = null;
			Organization organization = null;
			if (status == null) {
				if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
					company = organizationService.getDefaultOrganization().getName();
				}
				webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
				organization = organizationService.getOrganizationByName(company);
			}
			if(status == null && webServiceUser == null) {
				status = SoapReturnStatus.AUTHENTICATION_ERROR;
			}
			
			//if status == null, then there is an authenticated webServiceUser
			if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_DEVICE_TIMEFRAME.getFormattedName())) {
				status = SoapReturnStatus.SERVICE_DENIED;
			}
			Date clientTime = getDateFromString(clientTimestamp);
			if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
				status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
			}

		    //We need to put this in a try/catch, so that we can return an "Application Error" for unknown situations.
		    if(status == null) {
			    try {
			    	device = deviceService.getDeviceInOrg(searchParameters.getDeviceIdentifier(), organization.getId());

			    	if(device != null) {
			    		ruleList = device.getDeviceTimeframe().getRules().getInclusiveRules();

			    		if(ruleList == null) {
			    			status = SoapReturnStatus.EMPTY_RESULT_SET;
			    		}
			    		else {
			    			status = SoapReturnStatus.OK;
			    		}
			    	}
			    	else {
			    		//Device was not found
			    		status = SoapReturnStatus.INVALID_DEVICE_IDENTIFIER;
			    	}
			    }
			    catch (Exception e) {
			    	status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			    }
			}
			Long orgId = null;
			if( organization != null ) {
				orgId = organization.getId();
			}
			Date serverTimestamp = addNewWebServiceAuditEvent(user, "FindDeviceTimeframe", status, clientTime, clientIP, clientOSUser, orgId);

			return new FindDeviceTimeframeReturn(serverTimestamp, status, ruleList);
		}
}

package com.mitebex.apex.web.services;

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
import com.mitebex.apex.web.soap.AddDeviceTimeframeReturn;
import com.mitebex.apex.web.soap.AddDynamicTeamReturn;
import com.mitebex.apex.web.soap.DeleteDeviceTimeframeReturn;
import com.mitebex.apex.web.soap.DeviceTimeframeDeleteParameters;
import com.mitebex.apex.web.soap.DeviceTimeframeParameter;
import com.mitebex.apex.web.soap.DeviceTimeframeSearchParameters;
import com.mitebex.apex.web.soap.FindDeviceTimeframeReturn;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.SoapSearchCriteria;
import com.mitebex.apex.web.soap.SoapSearchCriterias;
import com.mitebex.apex.web.soap.SoapSupervisor;
import com.mitebex.apex.web.soap.SoapSupervisorList;
import com.mitebex.apex.web.view.time.RecurringDeviceScheduleView;
import com.mitebex.foundation.utility.StringUtility;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class TelviRoWebServiceImpl implements TelviRoWebService {

	protected WebServiceHelper webServiceHelper;

	@Override
	public AddDeviceTimeframeReturn AddDeviceTimeframe(String user,
			String password, String clientTimestamp, String clientIP,
			String clientOSUser, String company, long deviceIdentifier,
			DeviceTimeframeParameter deviceTimeframe) {

		String methodName = "AddDeviceTimeframe";
		SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();
		Device myDevice = null;
		RepeatingPattern rule = null;
		status = webServiceHelper.validateCompany(company.trim());
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if(status == null)
		{
			if(StringUtility.isEmptyString(company))
			{
				// Without a multi-tenant license an empty company means the default organization
				if(!webServiceHelper.licenseComponentRegistry.isMultiTenantLicense())
				{
					company = webServiceHelper.organizationService.getDefaultOrganization().getName();
				}
			}
			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user,password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);
		}
		if(status == null && webServiceUser == null)
		{
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.ADD_DEVICE_TIMEFRAME.getFormattedName()))
		{
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null ) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
		Date startTime = webServiceHelper.getDateFromString(deviceTimeframe.getStartTime());
		if(status==null && startTime==null) {
				status = SoapReturnStatus.INVALID_START_TIMESTAMP;
		}
		if(status == null) {
			try {
				myDevice = webServiceHelper.deviceService.getDeviceInOrg(deviceIdentifier,organization.getId());
				//Check no timeframe name is specified
				String timeframeName = deviceTimeframe.getName();
				if(status == null && StringUtility.isEmptyString(timeframeName)) {
					status = SoapReturnStatus.NO_TIMEFRAME_NAME_SPECIFIED;
				}
				//Check device exists
				if(myDevice == null) {
					status = SoapReturnStatus.INVALID_DEVICE_IDENTIFIER;
				}
				//Check whether hours are valid
				if(status == null && deviceTimeframe.getDurationHours()<0) {
					status  = SoapReturnStatus.DURATION_HOURS_NOT_VALID;
				}
				//Check whether minutes are valid
					if(status == null && deviceTimeframe.getDurationMinutes()<0) {
						status  = SoapReturnStatus.DURATION_MINUTES_NOT_VALID;
				}
				//Check whether duration is valid (ie hours or minutes are non-zero)
				if(status == null && deviceTimeframe.getDurationHours()==0 && deviceTimeframe.getDurationMinutes()==0) {
					status  = SoapReturnStatus.INVALID_DURATION;
				}
				//Check whether days of week are specified
				if(status == null && !deviceTimeframe.isMonday() && !deviceTimeframe.isTuesday() && !deviceTimeframe.isWednesday() &&
						!deviceTimeframe.isThursday() && !deviceTimeframe.isFriday() && !deviceTimeframe.isSaturday() && !deviceTimeframe.isSunday()) {
					status = SoapReturnStatus.INVALID_WEEKDAYS;
				}
				if(status == null) {
					Calendar calendar = webServiceHelper.groupService.createCalendarFromEpoch(myDevice.getOwnerOrgTimeZone().getTimeZone());
					rule = webServiceHelper.groupService.createTwentyFourSevenRecurringRule(myDevice.getOwnerOrgTimeZone().getTimeZone(),calendar);
					//Set the timeframe start date
					rule.setInitialStartDate(startTime);
					rule.setExcludeHolidays(deviceTimeframe.isExcludeHolidays());
					rule.setOnMonday(deviceTimeframe.isMonday());
					rule.setOnTuesday(deviceTimeframe.isTuesday());
					rule.setOnWednesday(deviceTimeframe.isWednesday());
					rule.setOnThursday(deviceTimeframe.isThursday());
					rule.setOnFriday(deviceTimeframe.isFriday());
					rule.setOnSaturday(deviceTimeframe.isSaturday());
					rule.setOnSunday(deviceTimeframe.isSunday());
					//Next we create a recurring device schedule view to get everything set up for the rule
					RecurringDeviceScheduleView ruleView = new RecurringDeviceScheduleView(myDevice.getOwnerOrgTimeZone(),rule);
					ruleView.setName(deviceTimeframe.getName());
					ruleView.setInitialHourDuration(deviceTimeframe.getDurationHours());
					ruleView.setInitialMinuteDuration(deviceTimeframe.getDurationMinutes());
					rule = ruleView.buildRecurrenceRule();
					//Check whether an analogous rule exists already
					if(myDevice.getDeviceTimeframe().hasInclusiveRule(rule)) {
						status = SoapReturnStatus.DUPLICATE_TIMEFRAME;
						rule = null;
					} else {
					//Save the new rule on the device
						webServiceHelper.deviceService.saveOrUpdateDevice(myDevice.getId()+"", rule);
						status = SoapReturnStatus.OK;
					}
				}
			} catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		Long orgId = null;
		if(organization != null)
		{
			orgId = organization.getId();
		}
		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, "AddDeviceTimeframe",
				status, clientTime, clientIP, clientOSUser, orgId);
		if(rule!=null) {
			return new AddDeviceTimeframeReturn(serverTimestamp,status,rule.getId());
		} else {
			return new AddDeviceTimeframeReturn(serverTimestamp,status,Long.parseLong("-1"));
		}
	}

	@Override
	public AddDynamicTeamReturn AddDynamicTeam(String user,
			String password, String clientTimestamp, String clientIP,
			String clientOSUser, String company,
			String name, String description,
			SoapSearchCriterias searchCriterias, SoapSupervisorList supervisors) {

		String methodName = "AddDynamicTeam";
		SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();
		status = webServiceHelper.validateCompany(company.trim());
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if(status == null)
		{
			if(StringUtility.isEmptyString(company))
			{
				// Without a multi-tenant license an empty company means the default organization
				if(!webServiceHelper.licenseComponentRegistry.isMultiTenantLicense())
				{
					company = webServiceHelper.organizationService.getDefaultOrganization().getName();
				}
			}
			webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user,password, company);
			organization = webServiceHelper.organizationService.getOrganizationByName(company);

		}
		if(status == null && webServiceUser == null)
		{
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
		if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null ) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
		if(status==null) {
			try {
				//Check that the name is given and no Dynamic Team with target name equal to "name" already exists
				if(StringUtility.isEmptyString(name)) {
					status = SoapReturnStatus.TARGET_NAME_INVALID;
				}
				if(status==null) {
					Recipient recipient = webServiceHelper.accessService.getRecipientByTargetName(
							webServiceHelper.organizationService.getOrganizationByName(company), name);
					if(recipient != null && !recipient.getIsDeleted()) {
						status = SoapReturnStatus.DYNAMIC_TEAM_NAME_IN_USE;
					}
				}
				//Check to see that search criteria are specified
				if(status == null && (searchCriterias == null || searchCriterias.getSearchCriteria() == null)) {
					status = SoapReturnStatus.SEARCH_PARAMETER_REQUIRED;
				}
				//Create the actual Dynamic Team
				DynamicTeam newDynamicTeam = webServiceHelper.dynamicTeamService.createDynamicTeam(webServiceHelper.organizationService.getOrganizationByName(company));
				newDynamicTeam.setDescription(description);
				newDynamicTeam.setTargetName(name);
				SearchCriteria criteria = new HibernateSearchCriteriaImpl();
				criteria.setSearchCriteriaLogic(SearchCriteriaLogic.ANY);
				//Now add each search criterion to the Dynamic Team
				if(status==null) {
					for(SoapSearchCriteria searchCriteria : searchCriterias.getSearchCriteria()) {
					//Check whether there are any parameters missing (missing condition, field, or value)
					if(status == null && (
							StringUtility.isEmptyString(searchCriteria.getCondition()) ||
						    StringUtility.isEmptyString(searchCriteria.getField()) ||
						    StringUtility.isEmptyString(searchCriteria.getValue()) ))
					{
							status = SoapReturnStatus.SEARCH_PARAMETER_REQUIRED;
					}
					//Check whether condition is valid
					if(status==null && SearchType.STRING_OPERATORS.get(searchCriteria.getCondition())==null) {
							status = SoapReturnStatus.INVALID_SEARCH_OPERATOR;
					}
					//Check whether search field is valid
					if(status==null && webServiceHelper.getValueOfSearchFieldName(searchCriteria.getField())==null) {
							status = SoapReturnStatus.INVALID_SEARCH_FIELD;
					}
					//Actually construct the criterion and add it to update package
					SearchCriterion searchCriterion = new BasicSearchCriterionImpl();
					searchCriterion.setOperator((SearchType)SearchType.STRING_OPERATORS.get(searchCriteria.getCondition()));
					searchCriterion.setSearchFieldName(webServiceHelper.getValueOfSearchFieldName(searchCriteria.getField()));
					searchCriterion.setValue(searchCriteria.getValue());
					searchCriterion.setOrganization(webServiceHelper.organizationService.getOrganizationByName(company));
					searchCriterion.setCriteria(criteria);
					criteria.addSearchCriterion(searchCriterion);
					newDynamicTeam.setCriteria(criteria);
					}
				}
				if(status==null) {
					Set<Person> supervisorList = new HashSet<Person>();
					//Check to see that at least one supervisor is specified
					if(status == null && (supervisors == null || supervisors.getSupervisor() == null || supervisors.getSupervisor().length == 0)) {
						status = SoapReturnStatus.SUPERVISOR_REQUIRED;
					}
					//Add each identified supervisor to the Dynamic Team
					long orgId = organization.getId();
					if(status == null) {
						for(SoapSupervisor soapSupervisor : supervisors.getSupervisor()) {
							Person supervisor = webServiceHelper.personService.getPersonByTargetNameInOrg(soapSupervisor.getTargetName(), orgId);
							if(supervisor == null || !supervisor.isActive() || supervisor.getIsDeleted()) {
								if(status == null) {
									status = SoapReturnStatus.UNKNOWN_SUPERVISOR;
								}
								break;
							} else {
								supervisorList.add(supervisor);
							}
						}
					}
					if(status == null){
						webServiceHelper.dynamicTeamService.attachDynamicTeam(newDynamicTeam);
						webServiceHelper.dynamicTeamService.saveOrUpdateWithSupervisors(newDynamicTeam, supervisorList);
						status = SoapReturnStatus.OK;
					}
				}
			} catch (Exception e) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		Long orgId = null;
		if(organization != null)
		{
			orgId = organization.getId();
		}
		Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, "AddDynamicTeam",
				status, clientTime, clientIP, clientOSUser, orgId);
		return new AddDynamicTeamReturn(status, serverTimestamp);
	}

		@Override
		public FindDeviceTimeframeReturn FindDeviceTimeframe(String user, String password,
				                                         String clientTimestamp, String clientIP,
								                         String clientOSUser, String company, DeviceTimeframeSearchParameters searchParameters) {
			String methodName = "FindDeviceTimeframe";
			SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();
			Device device = null;
			Set<DateRule> ruleList = null;
			status = webServiceHelper.validateCompany(company.trim());
			WebServiceUser webServiceUser = null;
			Organization organization = null;
			if(status == null)
			{
				if(StringUtility.isEmptyString(company))
				{
					// Without a multi-tenant license an empty company means the default organization
					if(!webServiceHelper.licenseComponentRegistry.isMultiTenantLicense())
					{
						company = webServiceHelper.organizationService.getDefaultOrganization().getName();
					}
				}
				webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user,password, company);
				organization = webServiceHelper.organizationService.getOrganizationByName(company);
			}
            if(status == null && webServiceUser == null)
            {
                    status = SoapReturnStatus.AUTHENTICATION_ERROR;
            }
            if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_DEVICE_TIMEFRAME.getFormattedName()))
            {
                    status = SoapReturnStatus.SERVICE_DENIED;
            }
            Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
            if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null ) {
            		status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
            }
            if(status==null) {
            	try {
            		//Check whether the device identifier is valid
            		device = webServiceHelper.deviceService.getDeviceInOrg(searchParameters.getDeviceIdentifier(), organization.getId());
            		if(device != null) {
            		ruleList = device.getDeviceTimeframe().getRules().getInclusiveRules();
            		if(ruleList == null) {
            			status = SoapReturnStatus.EMPTY_RESULT_SET;
            		} else {
            			status = SoapReturnStatus.OK;
            		}
            		} else {
            			status = SoapReturnStatus.INVALID_DEVICE_IDENTIFIER;
            		}
				} catch (Exception e) {
					status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
				}
            }
            Long orgId = null;
			if(organization != null)
			{
				orgId = organization.getId();
			}
            Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, "FindDeviceTimeframe",
                    status, clientTime, clientIP, clientOSUser, orgId);
			return new FindDeviceTimeframeReturn(serverTimestamp, status, ruleList);
		}

		@Override
		public DeleteDeviceTimeframeReturn DeleteDeviceTimeframe(String user, String password,
						String clientTimestamp,String clientIP, String clientOSUser, String company,
						DeviceTimeframeDeleteParameters searchParameters )  {
			String methodName = "DeleteDeviceTimeframe";
			SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();
			status = webServiceHelper.validateCompany(company.trim());
			WebServiceUser webServiceUser = null;
			Organization organization = null;
			if(status == null)
			{
				if(StringUtility.isEmptyString(company))
				{
					// Without a multi-tenant license an empty company means the default organization
					if(!webServiceHelper.licenseComponentRegistry.isMultiTenantLicense())
					{
						company = webServiceHelper.organizationService.getDefaultOrganization().getName();
					}
				}
				webServiceUser = webServiceHelper.getAuthenticatedWebServiceUser(user,password, company);
				organization = webServiceHelper.organizationService.getOrganizationByName(company);
			}

            if(status==null && webServiceUser==null)
            {
                    status = SoapReturnStatus.AUTHENTICATION_ERROR;
            }
            if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_DEVICE_TIMEFRAME.getFormattedName()))
            {
                    status = SoapReturnStatus.SERVICE_DENIED;
            }
            Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);
			if(status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null ) {
				status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
            }
            if(status==null && StringUtility.isEmptyString(String.valueOf(searchParameters.getDeviceTimeframeIdentifier())) || StringUtility.isEmptyString(String.valueOf(searchParameters.getDeviceIdentifier()))) {
            	status = SoapReturnStatus.NO_SEARCH_PARAMETERS_SPECIFIED;
            }
			if(status==null) {
				try {
					//Check whether a device with that identifier exists
					Device device = webServiceHelper.deviceService.getDeviceInOrg(searchParameters.getDeviceIdentifier(),organization.getId());
					if(device==null) {
						status = SoapReturnStatus.NO_SUCH_DEVICE;
					} else {
						//Check whether device timeframe exists
						DateRule dateRule = webServiceHelper.groupService.getRule(searchParameters.getDeviceTimeframeIdentifier());
						if(dateRule==null) {
							status = SoapReturnStatus.NO_SUCH_DEVICE_TIMEFRAME;
						} else if(device.hasTimeframeRule(dateRule)) {
							//Check whether this is the last remaining device timeframe.  If it is, it cannot be deleted.
							//The following if statement checks whether there are more than one inclusive rules (i.e., device timeframes)
							if(device.getDeviceTimeframe().getIncludedRules().size()>1) {
								//Remove the rule with the specified ID from the device timeframe
								device.removeInclusiveRule(dateRule.getId());
								status = SoapReturnStatus.OK;
							} else {
								status = SoapReturnStatus.UNDELETEABLE_DEVICE_TIMEFRAME;
							}
						} else {
							status = SoapReturnStatus.NO_DEVICE_TIMEFRAMES_DELETED;
						}
					}
				} catch (Exception e) {
					status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
				}
			}
			Long orgId = null;
			if(organization != null)
			{
				orgId = organization.getId();
			}
            Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, "DeleteDeviceTimeframe",
                    status, clientTime, clientIP, clientOSUser, orgId);
			return new DeleteDeviceTimeframeReturn(serverTimestamp, status);
		}
		
}

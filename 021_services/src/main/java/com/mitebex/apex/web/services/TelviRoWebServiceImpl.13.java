package com.mitebex.apex.web.services;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.licensing.LicensedComponent;
import com.mitebex.apex.model.EventDomain;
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
import com.mitebex.apex.model.time.DateRangeCollection;
import com.mitebex.apex.model.time.DateRangeImpl;
import com.mitebex.apex.model.time.DateRule;
import com.mitebex.apex.model.time.DateRuleType;
import com.mitebex.apex.model.time.Group;
import com.mitebex.apex.model.time.Holiday;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.model.time.ScheduleFrequency;
import com.mitebex.apex.services.IntegrationManagementService;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.SubscriptionService;
import com.mitebex.apex.web.soap.DayOfMonthHoliday;
import com.mitebex.apex.web.soap.DayOfWeekHoliday;
import com.mitebex.apex.web.soap.FindHolidaysReturn;
import com.mitebex.apex.web.soap.FindWhoIsOnDutyReturn;
import com.mitebex.apex.web.soap.Holidays;
import com.mitebex.apex.web.soap.OneTimeHoliday;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.integrationAgent.RegisterIntegrationAgentReturn;
import com.mitebex.apex.web.soap.integrationAgent.SoapIntegrationDomain;
import com.mitebex.apex.web.soap.integrationAgent.SoapIntegrationService;
import com.mitebex.apex.web.soap.integrationAgent.SoapService;
import com.mitebex.foundation.utility.StringUtility;
import java.sql.Timestamp;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TelviRoWebServiceImpl implements TelviRoWebService {

	protected GroupService groupService;
	
	protected SubscriptionService subscriptionService;
	
	protected OrganizationService organizationService;
	
	protected IntegrationManagementService integrationManagementService;
	
	private LicenseComponentRegistry licenseComponentRegistry;
	
	/**
	 * Finds the shifts of the named group within the given date range.
	 */
	@Override
	public FindWhoIsOnDutyReturn FindWhoIsOnDuty(
			String user,
			String password,
			String clientTimestamp,
			String clientIP,
			String clientOSUser,
			String company,
			String groupName,
			String startDate,
			String endDate,
			Boolean includeRecipientDetails) {
		
		SoapReturnStatus status = hasExtendedLicensing();
		Group group = null;
		DateRange dateRange = new DateRangeImpl();
		boolean haveShift = false;
		
		if (status == null) {
			status = validateCompany(company.trim());
		}

		// authenticate
		WebServiceUser webServiceUser = null;
		Organization organization = null;
        if( status == null ) {
        	// if singleTenant, org:Default else needs validation for multi tenant system
        	if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
        		company = organizationService.getDefaultOrganization().getName();
        	}
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
        }
        // authenticate
        if (status == null && webServiceUser == null) {
        	status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }//permission
        else if ( status == null &&
                webServiceUser.isWebserviceDenied( WebServiceRequest.FIND_WHO_IS_ON_DUTY.getFormattedName() ) ) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		Date clientTime = getDateFromString(clientTimestamp);

		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
		Date startOfDate = getDateFromString(startDate);
		if (status == null && startOfDate == null) {
			status = SoapReturnStatus.INVALID_START_DATE;
		}
		Date today = new Date();
		if (status == null && startOfDate.before(today)) {
			startOfDate = today;
		}
		Date endOfDate = getDateFromString(endDate);
		if (status == null && endOfDate == null) {
			status = SoapReturnStatus.INVALID_END_DATE;
		}
		if (status == null && endOfDate.before(today)) {
			status = SoapReturnStatus.END_TIME_MUST_BE_LATER_THAN_CURRENT_TIME;
		}
		if (status == null && endOfDate.before(startOfDate)) {
			status = SoapReturnStatus.START_DATE_GREATER_THAN_END_DATE;
		}
		if (status == null && (endOfDate.getTime() - startOfDate.getTime()) >
				(groupService.getMaximumWhosOnDutyResults() * 86400000L)) {
			status = SoapReturnStatus.INVALID_DATE_RANGE;
		}
		if (status == null) {
			try {
				//get group first
				group = groupService.getCoverageByTargetName(
		                webServiceUser.getOrganization(), groupName);
				dateRange.setStartDate(startOfDate);
				dateRange.setEndDate(endOfDate);
				if (group == null) {
					status = SoapReturnStatus.GROUP_NOT_FOUND;
				}
				else {
					// check in dateRange
					haveShift = group.hasShiftsInRange(dateRange);
					if (haveShift) {
						status = SoapReturnStatus.OK;
					}
					else {
						status = SoapReturnStatus.GROUP_DOES_NOT_HAVE_SHIFTS_IN_SPECIFIED_RANGE;
					}
				}
			}
			catch (Exception ex) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		}
        Date serverTimestamp = addNewWebServiceAuditEvent(user, "FindWhoIsOnDuty", 
                status, clientTime, clientIP, clientOSUser, orgId);
        if (haveShift) {
        	TimeZone GMTTimeZone = organizationService.getTimeZoneByName("GMT");
        	
	        return new FindWhoIsOnDutyReturn(serverTimestamp, status, group, dateRange, GMTTimeZone,
	        		includeRecipientDetails);
        }
        return new FindWhoIsOnDutyReturn(serverTimestamp, status, null, dateRange, null, 
        		includeRecipientDetails);
	}
	
	/**
	 * the webservice method will register integration agent information.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public RegisterIntegrationAgentReturn RegisterIntegrationAgent(
			String user,
			String password,
			String company,
			String name,
			String url,
			String agentStatus,
			String heartbeatInterval,
			String agentPassword,
            boolean allowsDirectESR,
			SoapIntegrationService services) {
		
		SoapReturnStatus status = null;
		status = validateCompany(company.trim());
		
		// Authenticate the web service request
		WebServiceUser webServiceUser = null;
		if (status == null) {
        	// if singleTenant, org:Default else needs validation for multi tenant system
        	if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
        		company = organizationService.getDefaultOrganization().getName();
        	}
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
        }
        // authenticate
        if (status == null && webServiceUser == null) {
        	status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }//permission
        else if ( status == null &&
                webServiceUser.isWebserviceDenied( WebServiceRequest.REGISTER_INTEGRATION_AGENT.getFormattedName() ) ) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		if (status == null) {
			status = SoapReturnStatus.OK;
			IntegrationAgentAccessControl integrationAgentAcssCtrl = integrationManagementService.getIntegrationAgentAcssCtrl();
			if (integrationAgentAcssCtrl != null && integrationAgentAcssCtrl.isAcssCtrlChecking()) {
				if (integrationAgentAcssCtrl.getIntegrationAgents() == null || (! integrationAgentAcssCtrl.getIntegrationAgents().contains(name))) {
					status = SoapReturnStatus.REGISTRATION_ACL_FAILED;
				}
			}
			try {
				int interval = Integer.parseInt(heartbeatInterval);
				if (interval < 1) {
					status = SoapReturnStatus.INVALID_HEARTBEAT_INTERVAL;
				}
			}
			catch (Exception ex) {
				status = SoapReturnStatus.INVALID_HEARTBEAT_INTERVAL;
			}
			
			IntegrationAgent integrationAgent = integrationManagementService.getIntegrationAgent(name);
			if (status.equals(SoapReturnStatus.OK)) { // no error from the top
				if (integrationAgent == null) {
					// brand new, create one
					integrationAgent = new IntegrationAgentImpl();
					integrationAgent.setExternalIdentifier(name);
				}
				
				integrationAgent.setLastAlive(new Timestamp(System.currentTimeMillis()));
				integrationAgent.setCurrentTimestamp(integrationAgent.getLastAlive());
		
				Set<IntegrationService> newServices = new HashSet<IntegrationService>();
				/* following map will be used to initialize the mapping table of the agent;
				 * the key is the agent's full name of the domain and service
				 */
				Map<String, IntegrationAgentService> statusMap = new HashMap<String, IntegrationAgentService>();
				if (services.getDomain() != null) {
					for (SoapIntegrationDomain domain : services.getDomain()) {
						EventDomain evDomain = subscriptionService.getEventDomainByName(
				                domain.getName(), 
				                webServiceUser.getOrganization().getName() );
						if (evDomain == null) {
							// domain not found.  set the status of all services in this domain to UNKNOWN_DOMAIN
							for (SoapService service : domain.getServiceList().getService()) {
								service.setStatus(SoapReturnStatus.UNKNOWN_DOMAIN.toString());
							}
						}
						else {
							for (SoapService service : domain.getServiceList().getService()) {
								IntegrationService integrationSerivce = integrationManagementService.getIntegrationService(service.getName(), evDomain);
								if (integrationSerivce == null) {
									// not found
									service.setStatus(SoapReturnStatus.UNKNOWN_SERVICE.toString());
								}
								else {
									newServices.add(integrationSerivce);
									statusMap.put(integrationAgent.getFullName(domain.getName(), service.getName()), new IntegrationAgentService(IntegrationServiceStatus.valueFromString(service.getStatus()), service.getUrl()));
									service.setStatus(SoapReturnStatus.OK.toString());
								}
							}
						}
					}
				}
				
				Organization organization = organizationService.getOrganizationByName(
		                webServiceUser.getOrganization().getName());
				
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

			Collection integrationAgents = integrationManagementService.getAllIntegrationAgents();
			return new RegisterIntegrationAgentReturn(status, services, integrationAgents);
		}

		return new RegisterIntegrationAgentReturn(status, services, new ArrayList());
	}
	
	/**
	 * @return null when extended web services are licensed, otherwise the license error status
	 */
	protected SoapReturnStatus hasExtendedLicensing() {
		if (licenseComponentRegistry.hasLicenseComponent(
				LicensedComponent.HAS_WEB_SERVICES_EXTENDED) ) {
			return null;
		}
		return SoapReturnStatus.EXTENDED_WEB_SERVICE_LICENSE_ERROR;
	}
	
	private String getMonthName(String month) {
		try {
			 // Convert the String to int.
			int intMonth = Integer.parseInt(month);
			// Return month name using DateFormatSymbols.
		   	DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
		   	return dateFormatSymbols.getMonths()[intMonth - 1].toUpperCase();
		}
		catch (Exception ex) {
			return "";
		}
	}
	/**
	 * converting -1,1,2,3,4 to LAST, FIRST, SECOND, THIRD, FOURTH
	 * assuming position is from 1-4 or -1
	 */
	private String getDayPositionName(int position) {
		String[] dayList = {"FIRST", "SECOND", "THIRD", "FOURTH"};
		if (position == -1) {
			return "LAST";
		}
		try {
			return dayList[position - 1].toUpperCase();
		}
		catch (Exception ex) {
			return "";
		}
	}
	
	/**
	 * convert SU, MO, TU etc. to full name
	 */
	private String getDayName(String day) {
		List dayList = Arrays.asList(new String[] {"SU", "MO", "TU", "WE", "TH", "FR", "SA"});
		String[] dayListName = {"SUNDAY", "MONDAY", "TUESDAY", "WEDNESDAY", "THURSDAY", "FRIDAY", "SATURDAY"};
		return dayListName[dayList.indexOf(day)].toUpperCase();
	}
	
	/**
	 * Finds the holidays of the company's organization.
	 */	
	public FindHolidaysReturn FindHolidays(
			String user,
			String password,
			String clientTimestamp,
			String clientIP,
			String clientOSUser,
			String company ) {
		
		SoapReturnStatus status = hasExtendedLicensing();
		Holidays soapHolidays = new Holidays();
		
		if (status == null) {
			status = validateCompany(company.trim());
		}

		// authenticate
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		if( status == null ) {
        	// if singleTenant, org:Default else needs validation for multi tenant system
        	if (StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
        		company = organizationService.getDefaultOrganization().getName();
        	}
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
			organization = organizationService.getOrganizationByName(company);
        }
        // authenticate
        if (status == null && webServiceUser == null) {
        	status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }//permission
        
        if ( status == null &&
                webServiceUser.isWebserviceDenied( WebServiceRequest.FIND_HOLIDAYS.getFormattedName() ) ) {
			status = SoapReturnStatus.SERVICE_DENIED;
		}
		Date clientTime = getDateFromString(clientTimestamp);

		if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
		if (status == null) {
			try {
				List holidaysList = new ArrayList();
				holidaysList = organizationService.getHolidaysInOrg(webServiceUser.getOrganization());
				if (holidaysList != null && !holidaysList.isEmpty()) {	
					List dayOfMonthHolidayList = new ArrayList();
					List dayOfWeekHolidayList = new ArrayList();
					List oneTimeHolidayList = new ArrayList();
					Iterator iterator = holidaysList.iterator();
					while (iterator.hasNext()) {
						Holiday holiday = (Holiday)iterator.next();
						DateRuleType ruleType = holiday.getDateRuleType();
						DateRule dateRule = holiday.getDateRule();
						if (ruleType.equals(DateRuleType.REPEATINGPATTERN) && ((RepeatingPattern)dateRule).getFrequency().equals(ScheduleFrequency.YEARLY)) {
							if (StringUtility.isEmptyString(((RepeatingPattern)dateRule).getStringDayList())) {
								DayOfMonthHoliday dayOfMonthHoliday = new DayOfMonthHoliday();
								dayOfMonthHoliday.setName(holiday.getName());
								dayOfMonthHoliday.setDescription(holiday.getDescription());
								dayOfMonthHoliday.setIdentifier(holiday.getId());
								dayOfMonthHoliday.setCountryIdentifier(holiday.getCountry().getId());
								dayOfMonthHoliday.setMonth(getMonthName(((RepeatingPattern)dateRule).getStringMonthList()));
								dayOfMonthHoliday.setDay(((RepeatingPattern)dateRule).getStringMonthDayList());
								dayOfMonthHolidayList.add(dayOfMonthHoliday);
							}
							else {
								DayOfWeekHoliday dayOfWeekHoliday = new DayOfWeekHoliday();
								dayOfWeekHoliday.setName(holiday.getName());
								dayOfWeekHoliday.setIdentifier(holiday.getId());
								dayOfWeekHoliday.setDescription(holiday.getDescription());
								dayOfWeekHoliday.setCountryIdentifier(holiday.getCountry().getId());
								String dayList = ((RepeatingPattern)dateRule).getStringDayList();
								String day = dayList.substring(dayList.length() - 2, dayList.length());
								String position = dayList.substring(0, dayList.length() - 2);
								dayOfWeekHoliday.setWeekOfMonth(getDayPositionName(Integer.parseInt(position)));
								dayOfWeekHoliday.setWeekDay(getDayName(day));
								dayOfWeekHoliday.setMonth(getMonthName(((RepeatingPattern)dateRule).getStringMonthList()));
								dayOfWeekHolidayList.add(dayOfWeekHoliday);
							}
						}
						if (ruleType.equals(DateRuleType.RANGES)) {
							//iterate all the dates since this will be non-yearly
							Iterator rangeIterator = ((DateRangeCollection) dateRule).getAllDateRanges().iterator();
							while (rangeIterator.hasNext()) {
								DateRange dateRange = (DateRange) rangeIterator.next();
								OneTimeHoliday oneTimeHoliday = new OneTimeHoliday();
								oneTimeHoliday.setIdentifier(holiday.getId());
								oneTimeHoliday.setName(holiday.getName());
								oneTimeHoliday.setDescriptions(holiday.getDescription());
								oneTimeHoliday.setCountryIdentifier(holiday.getCountry().getId());
								Calendar cal = Calendar.getInstance();
								cal.setTime(dateRange.getStartDate());
								oneTimeHoliday.setDay(cal.get(Calendar.DATE));
								oneTimeHoliday.setYear(cal.get(Calendar.YEAR));
								oneTimeHoliday.setMonth(getMonthName(String.valueOf(cal.get(Calendar.MONTH) + 1)));
								oneTimeHolidayList.add(oneTimeHoliday);
							}
						}
					}
					//Now set values in corresponding holiday type Soap classes
					DayOfMonthHoliday[] dayOfMonthHolidayArray = new DayOfMonthHoliday[dayOfMonthHolidayList.size()]; 
					DayOfWeekHoliday[] dayOfWeekHolidayArray = new DayOfWeekHoliday[dayOfWeekHolidayList.size()];
					OneTimeHoliday[] oneTimeHolidayArray = new OneTimeHoliday[oneTimeHolidayList.size()];
					dayOfMonthHolidayList.toArray(dayOfMonthHolidayArray);
					dayOfWeekHolidayList.toArray(dayOfWeekHolidayArray);
					oneTimeHolidayList.toArray(oneTimeHolidayArray);
					soapHolidays.setDayOfMonthHoliday(dayOfMonthHolidayArray);
					soapHolidays.setDayOfWeekHoliday(dayOfWeekHolidayArray);
					soapHolidays.setOneTimeHoliday(oneTimeHolidayArray);
					status = SoapReturnStatus.OK;
				}
				else {
					status = SoapReturnStatus.EMPTY_RESULT_SET;
				}
			}
			catch (Exception ex) {
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
		}
		Long orgId = null;
		if (organization != null) {
			orgId = organization.getId();
		}
        Date serverTimestamp = addNewWebServiceAuditEvent(user, "FindHolidays", 
    			status, clientTime, clientIP, clientOSUser, orgId);
			
			return new FindHolidaysReturn(serverTimestamp, status.toString(),
					soapHolidays);
	}
}

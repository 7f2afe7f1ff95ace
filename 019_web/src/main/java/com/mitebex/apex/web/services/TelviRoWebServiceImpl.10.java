package com.mitebex.apex.web.services;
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
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.OrganizationStatus;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.model.reports.ActivityReportRow;
import com.mitebex.apex.model.reports.EventActivityPage;
import com.mitebex.apex.model.search.BasicSearchCriterionImpl;
import com.mitebex.apex.model.search.SearchCriterion;
import com.mitebex.apex.model.search.SearchType;
import com.mitebex.apex.model.time.DateRange;
import com.mitebex.apex.model.time.DateRangeCollection;
import com.mitebex.apex.model.time.DateRule;
import com.mitebex.apex.model.time.DateRuleType;
import com.mitebex.apex.model.time.Holiday;
import com.mitebex.apex.model.time.RepeatingPattern;
import com.mitebex.apex.model.time.ScheduleFrequency;
import com.mitebex.apex.web.soap.DayOfMonthHoliday;
import com.mitebex.apex.web.soap.DayOfWeekHoliday;
import com.mitebex.apex.web.soap.EventSearchParameters;
import com.mitebex.apex.web.soap.EventStatusList;
import com.mitebex.apex.web.soap.FindEventsReturn;
import com.mitebex.apex.web.soap.FindHolidaysReturn;
import com.mitebex.apex.web.soap.Holidays;
import com.mitebex.apex.web.soap.OneTimeHoliday;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.apex.web.soap.integrationAgent.RegisterIntegrationAgentReturn;
import com.mitebex.apex.web.soap.integrationAgent.SoapIntegrationDomain;
import com.mitebex.apex.web.soap.integrationAgent.SoapIntegrationService;
import com.mitebex.apex.web.soap.integrationAgent.SoapService;
import com.mitebex.foundation.utility.StringUtility;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

public class TelviRoWebServiceImpl
    implements TelviRoWebService
{
    //
    // Protected Member Variables
    //

    /** Holds the WebServiceHelper for this web service. */
    protected WebServiceHelper webServiceHelper;

    //
    // Public Methods
    //

    /** @see TelviRoWebService#RegisterIntegrationAgent(String, String, String, String, String, String, String, String, boolean, SoapIntegrationService) */
    @Override
    public RegisterIntegrationAgentReturn RegisterIntegrationAgent(String user,
                                                                   String password,
                                                                   String company,
                                                                   String name,
                                                                   String url,
                                                                   String agentStatus,
                                                                   String heartbeatInterval,
                                                                   String agentPassword,
                                                                   boolean allowsDirectESR,
                                                                   SoapIntegrationService services)
    {
        SoapReturnStatus status = null;

        // Validate the company
        status = this.webServiceHelper.validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        
        if (status == null) {
            // Fall back to the default organization on single-tenant licenses
            if (StringUtility.isEmptyString(company) && !this.webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                company = this.webServiceHelper.organizationService.getDefaultOrganization().getName();
            }
            
            // Authenticate the user
            webServiceUser =  this.webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
        }
        
        if (status == null && webServiceUser == null) {
             status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }
        
        // Check whether the caller is allowed to call this web service.
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.REGISTER_INTEGRATION_AGENT.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }
        
        // If we get to here, then the registration can be completed
        if (status == null) {
            status = SoapReturnStatus.OK;
                        
            IntegrationAgentAccessControl integrationAgentAcssCtrl =  this.webServiceHelper.integrationManagementService.getIntegrationAgentAcssCtrl();
        
            // Check ACL
            if (integrationAgentAcssCtrl != null && integrationAgentAcssCtrl.isAcssCtrlChecking() &&
                (integrationAgentAcssCtrl.getIntegrationAgents() == null || !integrationAgentAcssCtrl.getIntegrationAgents().contains(name)))
            {
                status = SoapReturnStatus.REGISTRATION_ACL_FAILED;
            }
            
            try {
                if (Integer.parseInt(heartbeatInterval) < 1)
                    status = SoapReturnStatus.INVALID_HEARTBEAT_INTERVAL;
            } catch (Exception e){
                status = SoapReturnStatus.INVALID_HEARTBEAT_INTERVAL;
            }
            
            IntegrationAgent integrationAgent = this.webServiceHelper.integrationManagementService.getIntegrationAgent(name);
            
            if (status.equals(SoapReturnStatus.OK)) {
                //Create integration Agent
                if (integrationAgent == null) {
                    integrationAgent = new IntegrationAgentImpl();
                    integrationAgent.setExternalIdentifier(name);
                }
                
                //set current time
                integrationAgent.setLastAlive(new Timestamp(System.currentTimeMillis()));
                integrationAgent.setCurrentTimestamp(integrationAgent.getLastAlive());

                //get domain/service from DB
                Set<IntegrationService> newServices = new HashSet<IntegrationService>();
                Map<String, IntegrationAgentService> statusMap = new HashMap<String, IntegrationAgentService>();

                Set<String> orgs = new HashSet<String>();

                orgs.add(webServiceUser.getOrganization().getName());

                if (this.webServiceHelper.hasPermission(webServiceUser, "ability.act.WebService.ServiceProviderUser")) {
                    SortedSet<Organization> allOrgs = this.webServiceHelper.organizationService.getAllOrganizations();

                    // create list of Organization names
                    for(Organization org:allOrgs) {
                        if(org.getStatus() == OrganizationStatus.ACTIVE || org.getStatus() == OrganizationStatus.TEST)
                        {
                            orgs.add(org.getName());
                        }
                    }
                }
                //create a new service map to set status of domains /services acting as a cache for return
                HashMap<SoapService, String> servicesFound = new HashMap<SoapService, String>();

                if (services.getDomain()!=null) {
                    for (String currOrg : orgs) {
                        for(SoapIntegrationDomain domain : services.getDomain()) {
                            String domainName = domain.getName();
                            EventDomain evDomain = this.webServiceHelper.subscriptionService.getEventDomainByName(domainName, currOrg);
                            
                            if (evDomain != null) {
                                for(SoapService service : domain.getServiceList().getService()) {
                                    String serviceName = service.getName();
                                    IntegrationService integrationSerivce = this.webServiceHelper.integrationManagementService.getIntegrationService(serviceName, evDomain);
                                    
                                    if(integrationSerivce!=null) {
                                        newServices.add(integrationSerivce);
                                        statusMap.put(integrationAgent.getFullName(domainName, serviceName),
                                                new IntegrationAgentService(IntegrationServiceStatus.valueFromString(service.getStatus()),
                                                                            service.getUrl()));
                                        servicesFound.put(service, SoapReturnStatus.OK.toString());
                                    }
                                }
                            }
                        }
                    }
                    
                    //iterate through the services and set each one's status to the
                    // OK status if it was found, else the UNKNOWN_SERVICE status,
                    // when returned to client
                    for(SoapIntegrationDomain domain : services.getDomain()) {
                        for(SoapService service : domain.getServiceList().getService()) {
                            if(servicesFound.containsKey(service)) {
                                service.setStatus(servicesFound.get(service));
                            }
                            else {
                                service.setStatus(SoapReturnStatus.UNKNOWN_SERVICE.toString());
                            }
                        }
                    }
                }
                
                Organization organization = this.webServiceHelper.organizationService.getOrganizationByName(webServiceUser.getOrganization().getName());
                
                integrationAgent.getServices().clear();
                integrationAgent.getServices().addAll(newServices);
                
                //set domainService Map
                integrationAgent.updateAgentIntegrationServices(statusMap);
                integrationAgent.setUrl(url);
                integrationAgent.setStatus(IntegrationAgentStatus.valueOf(agentStatus));
                integrationAgent.setHeartbeatInterval(Integer.parseInt(heartbeatInterval));
                integrationAgent.setOrganization(organization);
                integrationAgent.setEncryptedPassword(agentPassword);
                integrationAgent.setAllowsDirectESR(allowsDirectESR);
                
                //save the agent into the DB and update registration
                this.webServiceHelper.integrationManagementService.saveOrUpdateIntegrationAgent(integrationAgent);
                this.webServiceHelper.integrationManagementService.updateRegistration(name, url);
            }
            
            //return all integration agents, not only the registering one
            Collection<IntegrationAgent> allAgents = this.webServiceHelper.integrationManagementService.getAllIntegrationAgents();
            return new RegisterIntegrationAgentReturn(status, services, allAgents);
        }
        else {
            return new RegisterIntegrationAgentReturn(status, services, new ArrayList<IntegrationAgent>());
        }
    }

    //
    // Overrides from the TelviRoWebService Interface
    //

    /**
     * @see TelviRoWebService#FindHolidays(String, String, String, String, String, String)
     */
    @Override
    public FindHolidaysReturn FindHolidays(String user,
                                           String password,
                                           String clientTimestamp,
                                           String clientIP,
                                           String clientOSUser,
                                           String company)
    {
        String methodName = "FindHolidays";

        // Check this instance of Apex for extended licensing compatibility
        SoapReturnStatus status = webServiceHelper.hasExtendedLicensing();
        Holidays soapHolidays = new Holidays();
        
        
        status = webServiceHelper.validateCompany(company.trim());

        WebServiceUser webServiceUser = null;
        Organization organization = null;

        if (status == null) {

            if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                                 company = webServiceHelper.organizationService.getDefaultOrganization().getName();
                         }

            // Authenticate the user
            webServiceUser =  webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            organization = webServiceHelper.organizationService.getOrganizationByName(company);

        }



        if (status == null && webServiceUser == null) {
             status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // Check whether the caller is allowed to call this web service.
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_HOLIDAYS.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);

        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        //If we get to here, then the holidays can be looked up
        if (status == null) {
            try {

                List<Holiday> holidaysList = new ArrayList<Holiday>();

                holidaysList = webServiceHelper.organizationService.
                                                               getHolidaysInOrg(webServiceUser.getOrganization());
                if (holidaysList != null && !holidaysList.isEmpty()) {

                    List<DayOfMonthHoliday> dayOfMonthHolidayList = new ArrayList<DayOfMonthHoliday>();
                    List<DayOfWeekHoliday> dayOfWeekHolidayList = new ArrayList<DayOfWeekHoliday>();
                    List<OneTimeHoliday> oneTimeHolidayList = new ArrayList<OneTimeHoliday>();

                    for (Holiday holiday:holidaysList) {
                        DateRuleType ruleType = holiday.getDateRuleType();
                        DateRule dateRule = (DateRule)holiday.getDateRule();

                        //If the Holiday is recurring annually
                        if (ruleType.equals(DateRuleType.REPEATINGPATTERN) &&
                            ((RepeatingPattern)(dateRule)).getFrequency().equals(ScheduleFrequency.YEARLY)) {

                            //If the StringDayList is empty, DayOfMonthHoliday
                            if (StringUtility.isEmptyString(((RepeatingPattern)(dateRule)).getStringDayList())) {
                                DayOfMonthHoliday dayOfMonthHoliday = new DayOfMonthHoliday();

                                dayOfMonthHoliday.setName(holiday.getName());
                                dayOfMonthHoliday.setDescription(holiday.getDescription());
                                dayOfMonthHoliday.setIdentifier(holiday.getId());
                                dayOfMonthHoliday.setCountryIdentifier(holiday.getCountry().getId());
                                dayOfMonthHoliday.setMonth(webServiceHelper.getMonthName(((RepeatingPattern)(dateRule)).getStringMonthList()));
                                dayOfMonthHoliday.setDay(((RepeatingPattern)(dateRule)).getStringMonthDayList());

                                dayOfMonthHolidayList.add(dayOfMonthHoliday);
                            } else { //else if the StringDayList is non-empty, DayOfWeekHoliday

                                DayOfWeekHoliday dayOfWeekHoliday = new DayOfWeekHoliday();

                                dayOfWeekHoliday.setName(holiday.getName());
                                dayOfWeekHoliday.setIdentifier(holiday.getId());
                                dayOfWeekHoliday.setDescription(holiday.getDescription());
                                dayOfWeekHoliday.setCountryIdentifier(holiday.getCountry().getId());

                                //The StringDayList begins with the day position of the week and ends with 2 characters referring to the day of the week
                                String dayList = ((RepeatingPattern)(dateRule)).getStringDayList();
                                String day = dayList.substring(dayList.length()-2, dayList.length());
                                String position = dayList.substring(0, dayList.length()-2);

                                dayOfWeekHoliday.setWeekOfMonth(webServiceHelper.getDayPositionName(Integer.parseInt(position)));
                                dayOfWeekHoliday.setWeekDay(webServiceHelper.getDayName(day));
                                dayOfWeekHoliday.setMonth(webServiceHelper.getMonthName(((RepeatingPattern)(dateRule)).getStringMonthList()));

                                dayOfWeekHolidayList.add(dayOfWeekHoliday);
                            }
                        }

                        //A list of OneTimeHolidays will be generated from the list of DateRanges contained in
                         // the DateRangeCollection if DateRuleType is "RANGES"
                        if (ruleType.equals(DateRuleType.RANGES)) {
                            //For each of the Ranges in the DateRangeCollection, create a one time holiday
                            for (DateRange dateRange:(((DateRangeCollection)dateRule).getAllDateRanges())) {

                                OneTimeHoliday oneTimeHoliday = new OneTimeHoliday();

                                oneTimeHoliday.setIdentifier(holiday.getId());
                                oneTimeHoliday.setName(holiday.getName());
                                oneTimeHoliday.setDescriptions(holiday.getDescription());
                                oneTimeHoliday.setCountryIdentifier(holiday.getCountry().getId());

                                // Set the date values equal to the dates from the DateRange
                                Calendar cal = Calendar.getInstance();

                                cal.setTime(dateRange.getStartDate());

                                oneTimeHoliday.setDay(cal.get(Calendar.DAY_OF_MONTH));
                                oneTimeHoliday.setYear(cal.get(Calendar.YEAR));

                                oneTimeHoliday.setMonth(webServiceHelper.getMonthName(String.valueOf(cal.get(Calendar.MONTH) + 1)));

                                oneTimeHolidayList.add(oneTimeHoliday);
                            }
                        }
                    }

                    //Convert the holiday lists into arrays
                    DayOfMonthHoliday dayOfMonthHolidayArray[] = new DayOfMonthHoliday[dayOfMonthHolidayList.size()];
                    DayOfWeekHoliday dayOfWeekHolidayArray[] = new DayOfWeekHoliday[dayOfWeekHolidayList.size()];
                    OneTimeHoliday oneTimeHolidayArray[] = new OneTimeHoliday[oneTimeHolidayList.size()];

                    dayOfMonthHolidayList.toArray(dayOfMonthHolidayArray);
                    dayOfWeekHolidayList.toArray(dayOfWeekHolidayArray);
                    oneTimeHolidayList.toArray(oneTimeHolidayArray);

                    //Set the Holidays Object
                    soapHolidays.setDayOfMonthHoliday(dayOfMonthHolidayArray);
                    soapHolidays.setDayOfWeekHoliday(dayOfWeekHolidayArray);
                    soapHolidays.setOneTimeHoliday(oneTimeHolidayArray);
                    
                    status = SoapReturnStatus.OK;
                } else {
                    status = SoapReturnStatus.EMPTY_RESULT_SET;
                }
            }
            catch (Exception e) { 
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        
        Long orgId = null;
        if (null != organization){
            orgId = organization.getId();
        }
        
        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

        return new FindHolidaysReturn(serverTimestamp,status.toString(),soapHolidays);
    }

  /**
   * @see TelviRoWebService#FindEvents(String, String, String, String, String, String, EventSearchParameters)
   */
    @Override
    public FindEventsReturn FindEvents(String user,
                        String password,
                        String clientTimestamp,
                        String clientIP,
                        String clientOSUser,
                        String company,
                        EventSearchParameters eventSearchParameters) {
        
        String methodName = "FindEvents";

        SoapReturnStatus status = null;
        List<Event> events = new ArrayList<Event>();
        
        status = webServiceHelper.validateCompany(company.trim());

        WebServiceUser webServiceUser = null;
        Organization organization = null;
        String datasource = "Runtime";
        if (status == null) {

            if (StringUtility.isEmptyString(company) && !webServiceHelper.licenseComponentRegistry.isMultiTenantLicense()) {
                                 company = webServiceHelper.organizationService.getDefaultOrganization().getName();
                         }

            // Authenticate the user
            webServiceUser =  webServiceHelper.getAuthenticatedWebServiceUser(user, password, company);
            organization = webServiceHelper.organizationService.getOrganizationByName(company);

        }

        if (status == null && webServiceUser == null) {
             status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        // Check whether the caller is allowed to call this web service.
        if (status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.FIND_EVENTS.getFormattedName())) {
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = webServiceHelper.getDateFromString(clientTimestamp);

        if (status == null && !StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        // Check all of the parameters to make sure that they are correct
        if (status == null) {
            status = webServiceHelper.checkFindEventParameters(eventSearchParameters);
        }

        //If we get to here, then the events can be searched
        if (status == null) {



            try {

                datasource = eventSearchParameters.getDatasource();

                List<SearchCriterion> searchList = new ArrayList<SearchCriterion>();
                
                if (!StringUtility.isEmptyString(eventSearchParameters.getStartDate())) {
                    SearchCriterion startDateCriterion = new BasicSearchCriterionImpl();
                    startDateCriterion.setSearchFieldName("creationDate");
                    startDateCriterion.setOperator(SearchType.GREATER_THAN);
                    startDateCriterion.setValue(webServiceHelper.getDateFromString(eventSearchParameters.getStartDate()));
                    startDateCriterion.setIsCaseInsensitive(false);
                    searchList.add(startDateCriterion);
                }
                
                SearchCriterion endDateCriterion = new BasicSearchCriterionImpl();
                endDateCriterion.setSearchFieldName("creationDate");
                endDateCriterion.setOperator(SearchType.LESS_THAN);
                if (!StringUtility.isEmptyString(eventSearchParameters.getEndDate())) {
                    endDateCriterion.setValue(webServiceHelper.getDateFromString(eventSearchParameters.getEndDate()));
                } else {
                    endDateCriterion.setValue(new Date());
                }
                endDateCriterion.setIsCaseInsensitive(false);
                searchList.add(endDateCriterion);
                
                if (eventSearchParameters.getIncidentIdentifier() != null && !eventSearchParameters.getIncidentIdentifier().equals("")) {
                    SearchCriterion incidentCriterion = new BasicSearchCriterionImpl();
                    incidentCriterion.setSearchFieldName("incidentId");
                    incidentCriterion.setOperator(SearchType.EQUALS);
                    incidentCriterion.setValue(eventSearchParameters.getIncidentIdentifier());
                    searchList.add(incidentCriterion);
                }

                List<SearchCriterion> newSearchList = null;
                List<EventActivityPage> eventActivityPageList = new ArrayList<EventActivityPage>();

                TimeZone timezone = webServiceHelper.organizationService.getTimeZoneByName("GMT");

                EventStatusList eventStatusList = eventSearchParameters.getEventStatusList();

                //setting search criterion and retrieving the Events
                if (eventStatusList != null && eventStatusList.getEventStatus() != null
                                                 && eventStatusList.getEventStatus().length != 0) {

                    for (int i = 0; i < eventStatusList.getEventStatus().length; i++) {                     
                        SearchCriterion statusCriterion = new BasicSearchCriterionImpl();
                        statusCriterion.setSearchFieldName("status");
                        statusCriterion.setOperator(SearchType.EQUALS);
                        statusCriterion.setValue(eventStatusList.getEventStatus()[i]);
                                 

                        //Copy the search criteria, add the latest status and retrieve the EventActivityPage
                        newSearchList = new ArrayList<SearchCriterion>(searchList);
                        newSearchList.add(statusCriterion);
                    
                        EventActivityPage eventActivityPage = webServiceHelper.archiveService.getPageOfEventActivity(
                                       -1L, newSearchList, "creationDate", true, timezone, 1, 10000, null, webServiceUser.getOrganization().getId(), datasource);

                        if (eventActivityPage != null) {
                            eventActivityPageList.add(eventActivityPage);
                        }
                   }
                } else {
                    EventActivityPage eventActivityPage = webServiceHelper.archiveService.getPageOfEventActivity(
                                   -1L, searchList, "creationDate", true, timezone, 1, 10000, null, webServiceUser.getOrganization().getId(), datasource);

                                    if (eventActivityPage != null) {
                                        eventActivityPageList.add(eventActivityPage);
                                    }
                }

                //Get all the EventActivityPages and get Event objects for all the events returned
                for (EventActivityPage page:eventActivityPageList) {
                    List<ActivityReportRow> activityReportRowList = new ArrayList<ActivityReportRow>();

                    //Get the list of ActivityReportRow Objects
                    activityReportRowList = page.getActivityReportRows();

                    //get an Event Object for each ActivityReportRow Object
                    for (ActivityReportRow row:activityReportRowList) {
                        events.add(webServiceHelper.archiveService.getEvent(Long.parseLong(row.getEventId())));
                    }
                }

                //if Event list is empty, return empty result
                if (events.size() == 0) {
                    status = SoapReturnStatus.EMPTY_RESULT_SET;
                } else {
                    status = SoapReturnStatus.OK;
                }
            }
            catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        Long orgId = null;
        if (null != organization){
            orgId = organization.getId();
        }

        Date serverTimestamp = webServiceHelper.addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

        return new FindEventsReturn(serverTimestamp, status, events);
    }
}

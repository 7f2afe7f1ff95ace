package com.mitebex.apex.web.services;

import com.mitebex.apex.access.AdministrativeGroup;
import com.mitebex.apex.audit.ProcessAuditEvent;
import com.mitebex.apex.dao.AuditDAO;
import com.mitebex.apex.exceptions.TelviRoCompanyInvalidStateException;
import com.mitebex.apex.exceptions.TelviRoCompanyNotSpecifiedException;
import com.mitebex.apex.exceptions.TelviRoCompanyUnrecognizedException;
import com.mitebex.apex.licensing.LicenseComponentRegistry;
import com.mitebex.apex.model.WebServiceAudit;
import com.mitebex.apex.model.WebServiceAuditImpl;
import com.mitebex.apex.model.WebServiceAuthentication;
import com.mitebex.apex.model.WebServiceRequest;
import com.mitebex.apex.model.WebServiceUser;
import com.mitebex.apex.model.event.Event;
import com.mitebex.apex.model.event.EventStatus;
import com.mitebex.apex.model.location.Organization;
import com.mitebex.apex.model.location.TimeZone;
import com.mitebex.apex.services.IntegrationManagementService;
import com.mitebex.apex.services.apia.InboundAPXMLService;
import com.mitebex.apex.services.apia.MessageService;
import com.mitebex.apex.services.node.EventService;
import com.mitebex.apex.services.node.NotificationService;
import com.mitebex.apex.services.view.AccessService;
import com.mitebex.apex.services.view.AuthenticationService;
import com.mitebex.apex.services.view.ClusterService;
import com.mitebex.apex.services.view.CustomService;
import com.mitebex.apex.services.view.DeviceService;
import com.mitebex.apex.services.view.DynamicTeamService;
import com.mitebex.apex.services.view.GroupService;
import com.mitebex.apex.services.view.HolidayService;
import com.mitebex.apex.services.view.OrganizationService;
import com.mitebex.apex.services.view.PersonService;
import com.mitebex.apex.services.view.ScriptPackageService;
import com.mitebex.apex.services.view.ServiceProviderService;
import com.mitebex.apex.services.view.SubscriptionService;
import com.mitebex.apex.services.view.TeamService;
import com.mitebex.apex.services.view.WebServiceAuditService;
import com.mitebex.apex.web.dao.SoapEventDAO;
import com.mitebex.apex.web.dao.SoapSubscriptionDAO;
import com.mitebex.apex.web.soap.DeleteEventReturn;
import com.mitebex.apex.web.soap.DeleteIncidentReturn;
import com.mitebex.apex.web.soap.QueryEventReturn;
import com.mitebex.apex.web.soap.QueryIncidentReturn;
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.foundation.utility.StringUtility;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.SessionFactory;
import org.springframework.orm.hibernate3.HibernateSystemException;

public class TelviRoWebServiceImpl implements TelviRoWebService {

    private static final Logger logger = Logger.getLogger(TelviRoWebServiceImpl.class);

    private class ValidateReturn {
        WebServiceUser user;
        Organization org;
        Date clientTimestamp;
    }

    private class ValidateException extends Exception {
        private static final long serialVersionUID = 8840535687327559198L;

        SoapReturnStatus status;
        String description;

        ValidateException(SoapReturnStatus status) {
            this.status = status;
            this.description = null;
        }

        ValidateException(SoapReturnStatus status, String description) {
            this.status = status;
            this.description = description;
        }
    }

    private final int maxRetry = 10;
    protected final String INCIDENT_ID_PREFIX = "INCIDENT_ID-";
    protected final String DATE_REGEX = "[0-9]{1,2}/[0-9]{1,2}/[0-9]{2,4} [0-9]{1,2}:[0-9]{2}:[0-9]{2} (a|p|A|P)(m|M)";

    private static final long ONE_DAY_IN_MILLISECOND = 86400000;

    protected PersonService personService;
    protected EventService eventService;
    protected NotificationService notificationService;
    protected AuthenticationService authenticationService;
    protected CustomService customService;
    protected GroupService groupService;
    protected WebServiceAuditService webServiceAuditService;
    protected WebServiceUserService webServiceUserService;
    protected AuditDAO auditDAO;
    protected TelviRoWebServiceUtility serviceUtility;
    protected DynamicTeamService dynamicTeamService;
    protected ReplacementService replacementService;
    protected UserMessageService userMessageService;
    protected SubscriptionService subscriptionService;
    protected OrganizationService organizationService;
    protected ClusterService clusterService;
    protected DeviceService deviceService;
    protected MessageService apiaMessageService;
    protected ServiceProviderService serviceProviderService;
    protected IntegrationManagementService integrationManagementService;
    protected AccessService accessService;
    private LicenseComponentRegistry licenseComponentRegistry;
    protected ArchiveService archiveService;
    protected TeamService teamService;
    protected InboundAPXMLService inboundAPXMLService;
    protected HolidayService holidayService;
    private ScriptPackageService scriptPackageService;

    protected SoapSubscriptionDAO soapSubscriptionDAO;
    protected SoapEventDAO soapEventDAO;

    /**
     * Looks up all services and DAOs through the service utility.
     */
    public TelviRoWebServiceImpl() {
        serviceUtility = new TelviRoWebServiceUtility();
        this.personService = serviceUtility.getPersonService();
        this.eventService = serviceUtility.getEventService();
        this.notificationService = serviceUtility.getNotificationService();
        this.authenticationService = serviceUtility.getAuthenticationService();
        this.customService = serviceUtility.getCustomService();
        this.groupService = serviceUtility.getGroupService();
        this.webServiceAuditService = serviceUtility.getWebServiceAuditService();
        this.auditDAO = serviceUtility.getAuditDAO();
        this.dynamicTeamService = serviceUtility.getDynamicTeamService();
        this.replacementService = (ReplacementService) serviceUtility.getBean("webReplacementService");
        this.clusterService = (ClusterService) serviceUtility.getBean("webClusterService");
        this.userMessageService = (UserMessageService) serviceUtility.getBean("userMessageService");
        this.subscriptionService = (SubscriptionService) serviceUtility.getBean("webSubscriptionService");
        this.organizationService = (OrganizationService) serviceUtility.getBean("webOrganizationService");
        this.deviceService = (DeviceService) serviceUtility.getBean("webDeviceService");
        this.serviceProviderService = (ServiceProviderService) serviceUtility.getBean("webServiceProviderService");
        this.integrationManagementService = (IntegrationManagementService) serviceUtility.getBean("webIntegrationManagementService");
        this.accessService = (AccessService) serviceUtility.getBean("webAccessService");
        this.licenseComponentRegistry = (LicenseComponentRegistry) serviceUtility.getBean("licenseComponentRegistry");
        this.archiveService = (ArchiveService) serviceUtility.getBean("webArchiveService");
        this.teamService = (TeamService) serviceUtility.getBean("webTeamService");
        this.webServiceUserService = (WebServiceUserService) serviceUtility.getBean("webWebServiceUserService");
        this.apiaMessageService = (MessageService) serviceUtility.getBean("webApiaMessageService");
        this.inboundAPXMLService = (InboundAPXMLService) serviceUtility.getBean("webInboundAPXMLService");
        this.holidayService = (HolidayService) serviceUtility.getBean("webHolidayService");
        this.scriptPackageService = serviceUtility.getScriptPackageService();

        soapSubscriptionDAO = new SoapSubscriptionDAO();
        soapSubscriptionDAO.setSessionFactory((SessionFactory) serviceUtility.getBean("sessionFactory"));
        soapEventDAO = new SoapEventDAO();
        soapEventDAO.setSessionFactory((SessionFactory) serviceUtility.getBean("archiveSessionFactory"));
    }

    /**
     * Creates the service with explicitly supplied dependencies.
     */
    public TelviRoWebServiceImpl(PersonService personService,
                                    EventService eventService,
                                    NotificationService notificationService,
                                    AuthenticationService authenticationService,
                                    CustomService customService,
                                    GroupService groupService,
                                    WebServiceAuditService webServiceAuditService,
                                    AuditDAO auditDAO,
                                    DynamicTeamService dynamicTeamService,
                                    SubscriptionService subscriptionService,
                                    DeviceService deviceService,
                                    OrganizationService organizationService,
                                    UserMessageService userMessageService,
                                    ServiceProviderService serviceProviderService,
                                    ReplacementService replacementService,
                                    ScriptPackageService scriptPackageService) {
        this.personService = personService;
        this.eventService = eventService;
        this.notificationService = notificationService;
        this.authenticationService = authenticationService;
        this.customService = customService;
        this.groupService = groupService;
        this.webServiceAuditService = webServiceAuditService;
        this.auditDAO = auditDAO;
        this.dynamicTeamService = dynamicTeamService;
        this.subscriptionService = subscriptionService;
        this.deviceService = deviceService;
        this.organizationService = organizationService;
        this.userMessageService = userMessageService;
        this.serviceProviderService = serviceProviderService;
        this.replacementService = replacementService;
        this.scriptPackageService = scriptPackageService;
    }

    /**
     * This method will use the supplied authentication credentials and
     * attempt to locate and authenticate a matching WebServiceUser.
     * For the credentials to be successfully verified they must have
     * at least the "ability.act.WebService" permission enabled.
     *
     * @param user user name.
     * @param password user's password.
     * @return WebServiceUser reference or null if not found.
     */
    protected WebServiceUser getAuthenticatedWebServiceUser(String user, String password, String companyName) {
        if (StringUtility.isEmptyString(user)
            || StringUtility.isEmptyString(password)
            || StringUtility.isEmptyString(companyName)) {
            return null;
        }

        WebServiceAuthentication auth = this.authenticationService.authenticateWebServiceLogin(user, password, companyName);

        // verify the user has access to the service.
        if (auth.getAuthenticatedWebServiceUser() == null ||
            !hasPermission(auth.getAuthenticatedWebServiceUser(), "ability.act.WebService")) {
            return null;
        }
        return auth.getAuthenticatedWebServiceUser();
    }

    /**
     * Determines if the given WebServiceUser has the specified permission.
     *
     * @param webServiceUser to check permission against
     * @param permName permission key name.
     * @return true if the given WebServiceUser has the assigned permission.
     */
    protected boolean hasPermission(WebServiceUser webServiceUser, String permName) {
        for (AdministrativeGroup role : webServiceUser.getAdministrativeGroups()) {
            if (role.hasSystemPermission(permName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Creates a new entry within the WebServiceAudit table. This
     * method will also ensure that the method name and user do not exceed
     * 100 characters and the ip address does not exceed 30 characters.
     *
     * @param user will be truncated if it exceeds 100 characters
     * @param methodName will be truncated if it exceeds 100 characters
     * @param status SoapReturnStatus
     * @param clientTimestamp may be null
     * @param clientIP will be truncated if it exceeds 30 characters
     * @param clientOSUser will be truncated if it exceeds 100 characters
     * @return the time at which the audit entry was added.
     */
    protected Date addNewWebServiceAuditEvent(String user,
                                              String methodName,
                                              SoapReturnStatus status,
                                              Date clientTimestamp,
                                              String clientIP,
                                              String clientOSUser,
                                              Long orgId) {
        Date currentDate = Calendar.getInstance().getTime();

        // for NULL data values set to null string
        if(StringUtility.isEmptyString(user)){
            user = "NULL";
        }

        // make sure user name does not exceed 100 chars
        if(user != null && user.length() > 100){
            user = user.substring(0,97) + "...";
        }

        // make sure method length does not exceed 100 chars
        if(methodName != null && methodName.length() > 100){
            methodName = methodName.substring(0,97) + "...";
        }

        // make sure ip length does not exceed 30 chars
        if(clientIP != null && clientIP.length() > 30){
            clientIP = clientIP.substring(0,27) + "...";
        }

        // make sure client os user does not exceed 100 chars
        if(clientOSUser != null && clientOSUser.length() > 100){
            clientOSUser = clientOSUser.substring(0,97) + "...";
        }

        WebServiceAudit wsAudit = new WebServiceAuditImpl(currentDate, user,
                                                          methodName, status.toString(), clientTimestamp,
                                                          clientIP, clientOSUser, orgId);
        webServiceAuditService.saveOrUpdateWebServiceAudit(wsAudit);

         return currentDate;
    }

    /**
     * a date parser that accepts a date string formated like so:<br/>
     * 17/01/2007 02:00:00 pm<br/>
     *
     * @param dateString
     */
    protected Date getDateFromString(String dateString) {
        Date date = null;
        if (dateString == null || !(dateString.matches(DATE_REGEX))) {
            return date;
        } else {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat();
                formatter.setLenient(false);
                formatter.applyPattern("d/M/y h:m:s a");

                // always parse as GMT
                formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
                date = formatter.parse(dateString);
            } catch (Exception e) {
                logger.error(e.toString(), e);
            }
            return date;
        }
    }

    private SoapReturnStatus validateCompany(String company) {
        try {
            organizationService.validateCompany(company);
        } catch (TelviRoCompanyNotSpecifiedException ex) {
            return SoapReturnStatus.COMPANY_REQUIRED;
        } catch (TelviRoCompanyUnrecognizedException ex) {
            return SoapReturnStatus.COMPANY_DOES_NOT_EXIST;
        } catch (TelviRoCompanyInvalidStateException ex) {
            switch (ex.getStatus()) {
            case ASSIGNED:
                return SoapReturnStatus.COMPANY_ASSIGNED;

            case TERMINATED:
                return SoapReturnStatus.COMPANY_TERMINATED;

            case MAINTENANCE:
                return SoapReturnStatus.COMPANY_UNDER_MAINTENANCE;

            default:
                return SoapReturnStatus.INVALID_COMPANY;
            }
        }

        return null;
    }

    protected ValidateReturn validate(String user,
                                     String password,
                                     String clientTimestamp,
                                     String company) throws ValidateException {

        try {
            ValidateReturn response = new ValidateReturn();

            SoapReturnStatus status = validateCompany(company);

            if (status != null)
                throw new ValidateException(status);

            response.org = organizationService.validateCompany(company);

            // the user must authenticate and hold the web service permission
            response.user = getAuthenticatedWebServiceUser(user,
                                                        password,
                                                        response.org.getName());

            // authentication error data
            if(response.user == null) {
                throw new ValidateException(SoapReturnStatus.AUTHENTICATION_ERROR);
            }

            response.clientTimestamp = getDateFromString(clientTimestamp);

            if (response.clientTimestamp == null && !StringUtility.isEmptyString(clientTimestamp)) {
                throw new ValidateException(SoapReturnStatus.INVALID_CLIENT_TIMESTAMP, clientTimestamp);
            }

            return response;

        } catch (ValidateException ex) {
            // just re-throw validation exceptions
            throw ex;

        } catch (Exception ex) {
            // Catch generic exceptions and return a SOAP-safe message to the client
            throw new ValidateException(SoapReturnStatus.UNKNOWN_APPLICATION_ERROR, ex.getMessage());
        }
    }

    /**
     * Deletes an event triggered by telviro
     *
     * @param user The telviRo webservices user who is making this service call.
     * @param password The telviRo webservices password who is making this service call.
     * @param company to which this action applies
     * @param eventIdentifier telviro event id
     * @return DeleteEventReturn containing the date (time) for when the delete Event was processed
     *                           by TelviRo.
     */
    public DeleteEventReturn DeleteEvent(String user,
                                         String password,
                                         String clientTimestamp,
                                         String clientIP,
                                         String clientOSUser,
                                         String company,
                                         Long eventIdentifier){
        String methodName ="DeleteEvent";
        SoapReturnStatus status = null;
        status = validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if(status == null) {
            if(StringUtility.isEmptyString(company) && !this.licenseComponentRegistry.isMultiTenantLicense()){
                company = this.organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = this.getAuthenticatedWebServiceUser(user, password, company);
            organization = this.organizationService.getOrganizationByName(company);
        }

        if(status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_EVENT.getFormattedName())){
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = this.getDateFromString(clientTimestamp);
        if(!StringUtility.isEmptyString(clientTimestamp) && clientTime == null){
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status==null) {
            try {
                Event event = eventService.getEvent(eventIdentifier);
                if (event == null) {
                    status = SoapReturnStatus.UNKNOWN_EVENT;
                } else if (event.isTerminated()) {
                    status = SoapReturnStatus.EVENT_ALREADY_DELETED;
                } else {
                    this.eventService.sendDeleteEvent(eventIdentifier.longValue(), user);
                    status = SoapReturnStatus.OK;
                }
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_EVENT;
            }
        }

        Long orgId = null;
        if(organization != null) {
            orgId = organization.getId();
        }

        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

        return new DeleteEventReturn(serverTimestamp, status);
    }

    /**
     * Deletes all events of an incident triggered by telviro
     *
     * @param user The telviRo webservices user who is making this service call.
     * @param password The telviRo webservices password who is making this service call.
     * @param company to which this action applies
     * @param incidentIdentifier telviro incident id
     * @return DeleteIncidentReturn containing the date (time) for when the delete Incident was processed
     *                           by TelviRo.
     */
    public DeleteIncidentReturn DeleteIncident(String user,
                                               String password,
                                               String clientTimestamp,
                                               String clientIP,
                                               String clientOSUser,
                                               String company,
                                               String incidentIdentifier){
        String methodName ="DeleteIncident";
        SoapReturnStatus status = null;
        ArrayList<Long> ids = new ArrayList<Long>();

        status = validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if(status == null) {
            if(StringUtility.isEmptyString(company) && !this.licenseComponentRegistry.isMultiTenantLicense()){
                company = this.organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = this.getAuthenticatedWebServiceUser(user, password, company);
            organization = this.organizationService.getOrganizationByName(company);
        }

        if(status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_INCIDENT.getFormattedName())){
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = this.getDateFromString(clientTimestamp);
        if(!StringUtility.isEmptyString(clientTimestamp) && clientTime == null){
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status==null) {
            try {
                List<Event> events = this.eventService.getEventsByIncidentId(incidentIdentifier);
                for(Event event: events) {
                    this.eventService.sendDeleteEvent(event);
                    if(event.getStatus() == EventStatus.ACTIVE ||
                       event.getStatus() == EventStatus.SUSPENDED) {
                     ids.add(event.getId());
                    }
                }
                if(ids != null && ids.size() > 0)
                {
                     status = SoapReturnStatus.OK;
                }
                else {
                    status = SoapReturnStatus.UNKNOWN_INCIDENT;
                }
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        Long orgId = null;
        if(organization != null) {
            orgId = organization.getId();
        }

        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

        return new DeleteIncidentReturn(serverTimestamp, status, ids);
    }

    /**
     * Returns an event's information from the event audit data
     *
     * @param user The telviro webservices user who is making this service call.
     * @param password The telviro webservices password who is making this service call.
     * @param eventIdentifier telviro event id
     * @return QueryEventReturn containing the Event For the approriate event id.
     */
    public QueryEventReturn QueryEvent(String user,
                                       String password,
                                       String clientTimestamp,
                                       String clientIP,
                                       String clientOSUser,
                                       String company,
                                       Long eventIdentifier){
        String methodName ="QueryEvent";
        SoapReturnStatus status = null;
        Event event = null;

        List<ProcessAuditEvent> auditEvents = new ArrayList<ProcessAuditEvent>();

        status = validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if(status == null) {
            if(StringUtility.isEmptyString(company) && !this.licenseComponentRegistry.isMultiTenantLicense()){
                company = this.organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = this.getAuthenticatedWebServiceUser(user, password, company);
            organization = this.organizationService.getOrganizationByName(company);
        }

        if(status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.QUERY_EVENT.getFormattedName())){
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = this.getDateFromString(clientTimestamp);
        if(!StringUtility.isEmptyString(clientTimestamp) && clientTime == null){
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status==null) {
            try {
                event = this.archiveService.getEvent(eventIdentifier);
                if(event == null)
                    status = SoapReturnStatus.UNKNOWN_EVENT;
                else {
                    auditEvents = this.auditDAO.getProcessAuditEvents(event.getId());
                    status = SoapReturnStatus.OK;
                }
            } catch (Exception e) {
                status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        Long orgId = null;
        if(organization != null) {
            orgId = organization.getId();
        }

        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);
        QueryEventReturn queryEventReturn = null;
        try {
            queryEventReturn = new QueryEventReturn(serverTimestamp, status, event, auditEvents);
        }
        catch(HibernateSystemException hse) {
            queryEventReturn = new QueryEventReturn(serverTimestamp, SoapReturnStatus.NOTIFICATION_IN_PROCESS, null, new ArrayList<ProcessAuditEvent>());
        }
        catch(org.hibernate.InstantiationException ie) {
            queryEventReturn = new QueryEventReturn(serverTimestamp, SoapReturnStatus.NOTIFICATION_IN_PROCESS, null, new ArrayList<ProcessAuditEvent>());
        }
        return queryEventReturn;
    }

    /**
     * Returns all the Events associated with a particular Incident
     * @param user The telviro webservices user who is making this service call.
     * @param password The telviro webservices password who is making this service call.
     * @param incidentIdentifier telviro incident id
     * @return QueryIncidentReturn containing all Events associated with a particular Incident
     */
    public QueryIncidentReturn QueryIncident(String user,
                                             String password,
                                             String clientTimestamp,
                                             String clientIP,
                                             String clientOSUser,
                                             String company,
                                             String incidentIdentifier){
        String methodName ="QueryIncident";
        SoapReturnStatus status = null;
        List<Event> events = new ArrayList<Event>();
        status = validateCompany(company.trim());
        WebServiceUser webServiceUser = null;
        Organization organization = null;
        if(status == null) {
            if(StringUtility.isEmptyString(company) && !this.licenseComponentRegistry.isMultiTenantLicense()){
                company = this.organizationService.getDefaultOrganization().getName();
            }
            webServiceUser = this.getAuthenticatedWebServiceUser(user, password, company);
            organization = this.organizationService.getOrganizationByName(company);
        }

        if(status == null && webServiceUser == null) {
            status = SoapReturnStatus.AUTHENTICATION_ERROR;
        }

        if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.QUERY_INCIDENT.getFormattedName())){
            status = SoapReturnStatus.SERVICE_DENIED;
        }

        Date clientTime = this.getDateFromString(clientTimestamp);
        if(!StringUtility.isEmptyString(clientTimestamp) && clientTime == null){
            status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
        }

        if (status==null) {
            try {
                events = this.eventService.getEventsByIncidentId(incidentIdentifier);
                if(events == null || events.size() == 0) {
                     status = SoapReturnStatus.UNKNOWN_INCIDENT;
                }
                else {
                    status = SoapReturnStatus.OK;
                }
            } catch (Exception e) {
               status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
            }
        }

        Long orgId = null;
        if(organization != null) {
            orgId = organization.getId();
        }

        Date serverTimestamp = addNewWebServiceAuditEvent(user, methodName, status, clientTime, clientIP, clientOSUser, orgId);

        return new QueryIncidentReturn(serverTimestamp, status, events);
    }

}

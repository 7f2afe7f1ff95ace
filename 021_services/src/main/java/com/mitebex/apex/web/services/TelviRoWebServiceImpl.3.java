package com.mitebex.apex.web.services;

import com.mitebex.apex.access.AdministrativeGroup;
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
import com.mitebex.apex.web.soap.SoapReturnStatus;
import com.mitebex.foundation.log.ExceptionLogging;
import com.mitebex.foundation.utility.StringUtility;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.aspectj.lang.JoinPoint;
import org.hibernate.SessionFactory;
import org.springframework.orm.hibernate3.HibernateSystemException;

public class TelviRoWebServiceImpl implements TelviRoWebService {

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
    private static int[] $SWITCH_TABLE$com$mitebex$apex$model$location$OrganizationStatus;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_0;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_1;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_2;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_3;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_4;
    private static final JoinPoint.EnclosingStaticPart ajc$tjp_5;
    
	public TelviRoWebServiceImpl() {
		super();
        serviceUtility = new TelviRoWebServiceUtility();

        personService = serviceUtility.getPersonService();
		eventService = serviceUtility.getEventService();
		notificationService = serviceUtility.getNotificationService();
		authenticationService = serviceUtility.getAuthenticationService();
		customService = serviceUtility.getCustomService();
		groupService = serviceUtility.getGroupService();
    	webServiceAuditService = serviceUtility.getWebServiceAuditService();
    	auditDAO = serviceUtility.getAuditDAO();
    	dynamicTeamService = serviceUtility.getDynamicTeamService();
    	replacementService = (ReplacementService)serviceUtility.getBean("webReplacementService");
    	clusterService = (ClusterService)serviceUtility.getBean("webClusterService");
    	userMessageService = (UserMessageService)serviceUtility.getBean("userMessageService");
    	subscriptionService = (SubscriptionService)serviceUtility.getBean("webSubscriptionService");
    	organizationService = (OrganizationService)serviceUtility.getBean("webOrganizationService");
    	deviceService = (DeviceService) serviceUtility.getBean("webDeviceService");
    	serviceProviderService = (ServiceProviderService)serviceUtility.getBean("webServiceProviderService");
    	integrationManagementService = (IntegrationManagementService)serviceUtility.getBean("webIntegrationManagementService");
    	accessService = (AccessService)serviceUtility.getBean("webAccessService");
        licenseComponentRegistry = (LicenseComponentRegistry)serviceUtility.getBean("licenseComponentRegistry");
        archiveService = (ArchiveService)serviceUtility.getBean("webArchiveService");
        teamService = (TeamService)serviceUtility.getBean("webTeamService");
        webServiceUserService = (WebServiceUserService)serviceUtility.getBean("webWebServiceUserService");
        apiaMessageService = (MessageService)serviceUtility.getBean("webApiaMessageService");
        inboundAPXMLService = (InboundAPXMLService)serviceUtility.getBean("webInboundAPXMLService");
        holidayService = (HolidayService)serviceUtility.getBean("webHolidayService");
        scriptPackageService = serviceUtility.getScriptPackageService();
        
        soapSubscriptionDAO = new SoapSubscriptionDAO();
        soapSubscriptionDAO.setSessionFactory((SessionFactory)serviceUtility.getBean("sessionFactory"));
        
        soapEventDAO = new SoapEventDAO();
        soapEventDAO.setSessionFactory((SessionFactory)serviceUtility.getBean("archiveSessionFactory"));
	}
	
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
			ScriptPackageService scriptPackageService
			) {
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
	 * Convenience method to authenticate and get WebServiceUser
	 * @param user
	 * @param password
	 * @param companyName
	 * @return WebServiceUser
	 */
	protected WebServiceUser getAuthenticatedWebServiceUser(String user, String password, String companyName) {
		WebServiceUser webServiceUser = null;
		
		if(!StringUtility.isEmptyString(user) && !StringUtility.isEmptyString(password) &&
			!StringUtility.isEmptyString(companyName)) {
			WebServiceAuthentication auth = authenticationService.authenticateWebServiceLogin(user, password, companyName);
			if(auth.getAuthenticatedWebServiceUser() != null) {
				if(hasPermission(auth.getAuthenticatedWebServiceUser(), "ability.act.WebService")) {
					webServiceUser = auth.getAuthenticatedWebServiceUser();
				}
			}
		}
		
		return webServiceUser;
	}
	
	/**
	 * Check if the user has the specified permission
	 * @param webServiceUser
	 * @param permName
	 * @return boolean
	 */
	protected boolean hasPermission(WebServiceUser webServiceUser, String permName) {
		boolean valid = false;
		
		Iterator iter = webServiceUser.getAdministrativeGroups().iterator();
		while(iter.hasNext()) {
            AdministrativeGroup role = (AdministrativeGroup) iter.next();
            if (role.hasSystemPermission(permName)) {
            	valid = true;
            	break;
            }
        }
		return valid;
	}
	
	/**
	 * @param user
	 * @param methodName
	 * @param status
	 * @param clientTimestamp
	 * @param clientIP
	 * @param clientOSUser
	 * @param orgId
	 * @return Date
	 */
	protected Date addNewWebServiceAuditEvent(String user, String methodName, SoapReturnStatus status, Date clientTimestamp, String clientIP, String clientOSUser, Long orgId) {
		// Record empty user values as the string "NULL"
    	if(StringUtility.isEmptyString(user)) {
    		user = "NULL";
    	}
    	// Shorten values that are too long for the audit record.
    	if(user != null && user.length() > 100) {
    		user = user.substring(0, 97)+"...";
    	}
    	if(methodName != null && methodName.length() > 100) {
    		methodName = methodName.substring(0, 97)+"...";
    	}
    	if(clientIP != null && clientIP.length() > 30) {
    		clientIP = clientIP.substring(0, 27)+"...";
    	}
    	if(clientOSUser != null && clientOSUser.length() > 100) {
    		clientOSUser = clientOSUser.substring(0, 97)+"...";
    	}
    	
    	Date currentDate = Calendar.getInstance().getTime();
    	WebServiceAudit wsAudit = new WebServiceAuditImpl(currentDate, user, methodName, status.toString(), clientTimestamp, clientIP, clientOSUser, orgId);
    	webServiceAuditService.saveOrUpdateWebServiceAudit(wsAudit);
    	
    	return currentDate;
	}
	
	/**
	 * Check if the string is a date.
	 * @param dateString
	 * @return Date  
	 */
	protected Date getDateFromString(String dateString) {
		Date date = null;

		// Expected format: d/M/y h:m:s a
		if(dateString != null && dateString.matches("[0-9]{1,2}/[0-9]{1,2}/[0-9]{2,4} [0-9]{1,2}:[0-9]{2}:[0-9]{2} (a|p|A|P)(m|M)")){
			// Try to parse the date just to be sure something isn't odd in it (oct 45 for example)
			try {
                SimpleDateFormat formatter = new SimpleDateFormat();
                formatter.setLenient(false); // don't allow non-existent dates like February 31st
                formatter.applyPattern("d/M/y h:m:s a");
                // Parse as GMT
                formatter.setTimeZone( TimeZone.getTimeZone("GMT") );
                date = formatter.parse(dateString);
            } catch ( Exception e ) {
				// Can't parse the date, so treat it as not being a date
				ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_0);
            }
		}
		
		return date;
	}
	
	/**
	 * @param company
	 * @return SoapReturnStatus
	 */
	private SoapReturnStatus validateCompany(String company) {		
		try {
			organizationService.validateCompany(company);
			return null;
		} catch(TelviRoCompanyNotSpecifiedException e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_1);
			return SoapReturnStatus.COMPANY_REQUIRED;
		} catch(TelviRoCompanyUnrecognizedException e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_1);
			return SoapReturnStatus.COMPANY_DOES_NOT_EXIST;
		} catch(TelviRoCompanyInvalidStateException e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_1);
			TelviRoCompanyInvalidStateException ex = e;
			switch($SWITCH_TABLE$com$mitebex$apex$model$location$OrganizationStatus()[ex.getStatus().ordinal()]) {
			case 3:
				return SoapReturnStatus.COMPANY_UNDER_MAINTENANCE;
			case 4:
				return SoapReturnStatus.COMPANY_ASSIGNED;					
			case 5:
				return SoapReturnStatus.COMPANY_TERMINATED;
			default:
				return SoapReturnStatus.INVALID_COMPANY;
			}
		}
	}
	
	protected ValidateReturn validate( String user, String password, String clientTimestamp, String company ) throws ValidateException {
		try
		{
			ValidateReturn response = new ValidateReturn();
			
			SoapReturnStatus status = this.validateCompany(company);

			if(status != null) // Validation failure
			{
				throw new ValidateException(status);
			}
			
			response.org = organizationService.validateCompany(company);
			response.user = this.getAuthenticatedWebServiceUser(user, password, response.org.getName());
			
			if(response.user==null) // Authentication failure
				throw new ValidateException(SoapReturnStatus.AUTHENTICATION_ERROR);
			
			// Validate the date format
			response.clientTimestamp = getDateFromString(clientTimestamp);
			if (response.clientTimestamp==null && !StringUtility.isEmptyString(clientTimestamp)) // Invalid client timestamp
				throw new ValidateException(SoapReturnStatus.INVALID_CLIENT_TIMESTAMP, clientTimestamp);

			return response;

		} catch ( ValidateException e ) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_2);
			ValidateException ex = e; throw ex;
		} catch(Exception e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_2);
            Exception ex = e;
            throw new ValidateException(SoapReturnStatus.UNKNOWN_APPLICATION_ERROR, ex.getMessage());
		}
	}
	
	@Override
	public DeleteEventReturn DeleteEvent(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, Long eventIdentifier) {
		// Initialize our return and status variables
		SoapReturnStatus status = null;
		Date serverTimestamp = null;

		// Check to see if the company is legal, okay and exists.
		status = this.validateCompany( company.trim() );
		
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		
		// If we are clear from the company concerns, proceed with the rest
		if( status == null )
		{
			// If we need to use the default
			if(StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
				company = organizationService.getDefaultOrganization().getName();
			}
		
			webServiceUser = this.getAuthenticatedWebServiceUser(user, password, company);
		
			organization = organizationService.getOrganizationByName(company);
		}
				
		if(status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		
        if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_EVENT.getFormattedName())) {
        	status = SoapReturnStatus.SERVICE_DENIED;
        }
        
		Date clientTime = getDateFromString(clientTimestamp);
		if(!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
    	
		if(status == null) {
			try {
				Event event = eventService.getEvent(eventIdentifier);
				if(event == null) {
					status = SoapReturnStatus.UNKNOWN_EVENT;
				} else if(event.isTerminated()) {
					status = SoapReturnStatus.EVENT_ALREADY_DELETED;
				} else {
					eventService.sendDeleteEvent(eventIdentifier.longValue(), user);
					status = SoapReturnStatus.OK;
				}
			} catch (Exception e) {
				ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_3);
				status = SoapReturnStatus.UNKNOWN_EVENT;
			}
			
		}	   

		Long orgId = null;
		if (organization != null) 
			orgId = organization.getId();

		serverTimestamp = addNewWebServiceAuditEvent(user, "DeleteEvent", status, clientTime, clientIP, clientOSUser, orgId);
		return new DeleteEventReturn(serverTimestamp,status);
	}
	@Override
	public DeleteIncidentReturn DeleteIncident(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, String incidentIdentifier)  {
		// Initialize our return and status variables
		SoapReturnStatus status = null;
		Date serverTimestamp = null;
		ArrayList<Long> ids = new ArrayList<Long>();

		// Check to see if the company is legal, okay and exists.
		status = this.validateCompany( company.trim() );
		
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		
		if( status == null )
		{
			// If we need to use the default
			if(StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
				company = organizationService.getDefaultOrganization().getName();
			}
		
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
		
			organization = organizationService.getOrganizationByName(company);
		}
				
		if(status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		
        if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.DELETE_INCIDENT.getFormattedName())) {
        	status = SoapReturnStatus.SERVICE_DENIED;
        }

		Date clientTime = getDateFromString(clientTimestamp);
		if(!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
    	
		if(status == null) {
			try {
			   List events = eventService.getEventsByIncidentId(incidentIdentifier);
			   for(Iterator t=events.iterator();t.hasNext();)
			   {
				   Event event=(Event)t.next();
				   eventService.sendDeleteEvent(event);
				   if ((event.getStatus() == EventStatus.ACTIVE) || (event.getStatus() == EventStatus.SUSPENDED))
					   ids.add(event.getId());
			   }
			   if (ids != null && ids.size()>0) {
				   status = SoapReturnStatus.OK;
			   } else {
			       status = SoapReturnStatus.UNKNOWN_INCIDENT;
			   }

			} catch (Exception e) {
				ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_4);
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
			
		}	   

		Long orgId = null;
		if (organization != null) 
			orgId = organization.getId();

		serverTimestamp = addNewWebServiceAuditEvent(user, "DeleteIncident", status, clientTime, clientIP, clientOSUser, orgId);
		return new DeleteIncidentReturn(serverTimestamp, status, ids);
	}
	
	
	@Override
	public QueryEventReturn QueryEvent(String user, String password, String clientTimestamp, String clientIP, String clientOSUser, String company, Long eventIdentifier)  {
		// Initialize our return and status variables
		SoapReturnStatus status = null;
		Date serverTimestamp = null;
		Event event = null;
		List auditEvents = new ArrayList();

		// Check to see if the company is legal, okay and exists.
		status = this.validateCompany( company.trim() );
		
		WebServiceUser webServiceUser = null;
		Organization organization = null;
		
		if( status == null )
		{
			// If we need to use the default
			if(StringUtility.isEmptyString(company) && !licenseComponentRegistry.isMultiTenantLicense()) {
				company = organizationService.getDefaultOrganization().getName();
			}
		
			webServiceUser = getAuthenticatedWebServiceUser(user, password, company);
		
			organization = organizationService.getOrganizationByName(company);
		}
				
		if(status == null && webServiceUser == null) {
			status = SoapReturnStatus.AUTHENTICATION_ERROR;
		}
		
        if(status == null && webServiceUser.isWebserviceDenied(WebServiceRequest.QUERY_EVENT.getFormattedName())) {
        	status = SoapReturnStatus.SERVICE_DENIED;
        }

		Date clientTime = getDateFromString(clientTimestamp);
		if(!StringUtility.isEmptyString(clientTimestamp) && clientTime == null) {
			status = SoapReturnStatus.INVALID_CLIENT_TIMESTAMP;
		}
    	
		if(status == null) {
			try {
				event = archiveService.getEvent(eventIdentifier);
				if(event == null) 
					status = SoapReturnStatus.UNKNOWN_EVENT;
				else {
					// get the audit events for this message
					auditEvents = auditDAO.getProcessAuditEvents(event.getId());
					
				    status = SoapReturnStatus.OK;
				}
			} catch (Exception e) {
				ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_5);
				status = SoapReturnStatus.UNKNOWN_APPLICATION_ERROR;
			}
			
		}	   

		Long orgId = null;
		if (organization != null) 
			orgId = organization.getId();

		serverTimestamp = addNewWebServiceAuditEvent(user, "QueryEvent", status, clientTime, clientIP, clientOSUser, orgId);

		QueryEventReturn queryEventReturn = null;
		
		try {			
			queryEventReturn = new QueryEventReturn(serverTimestamp, status, event, auditEvents);
		} catch(HibernateSystemException e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_5);
			queryEventReturn = new QueryEventReturn(serverTimestamp, SoapReturnStatus.NOTIFICATION_IN_PROCESS, null, new ArrayList());
		} catch(org.hibernate.InstantiationException e) {
			ExceptionLogging.aspectOf().ajc$before$com_mitebex_foundation_log_ExceptionLogging$1$23f96d85(e, ajc$tjp_5);
			queryEventReturn = new QueryEventReturn(serverTimestamp, SoapReturnStatus.NOTIFICATION_IN_PROCESS, null, new ArrayList());			
		}
		return queryEventReturn;
	}
}
